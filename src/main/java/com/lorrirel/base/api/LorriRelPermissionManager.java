/*
 * Declares the app's permission, license and setup checks. It also defines HasPermission, a result
 * with final fields that holds either a grant or a denial, where a denial carries an ErrorType and
 * a String.format message with its arguments. Callers get a HasPermission from hasPermission and
 * can inspect it. They can also pass it to checkForRest, which turns a denial into a REST error
 * whose HTTP status comes from the ErrorType.
 */
package com.lorrirel.base.api;

import com.atlassian.user.User;
import com.lorrirel.core.api.exception.RestErrorMessage;
import com.lorrirel.core.model.Context;

import javax.ws.rs.core.Response;

public interface LorriRelPermissionManager {
    public static class HasPermission {
        /**
         * The cast passes a null array rather than wrapping null in a one-element varargs array,
         * so arguments() returns null and message() returns null for a grant.
         */
        public static HasPermission yep() {
            return new HasPermission(true, null, null, (Object[]) null);
        }

        /**
         * The message is a String.format pattern that is filled from the arguments only when
         * formattedMessage is called.
         */
        public static HasPermission nope(ErrorType errorType, String message, Object... arguments) {
            return new HasPermission(false, errorType, message, arguments);
        }

        private final boolean hasPermission;
        private final String message;
        private final Object[] arguments;
        private final ErrorType errorType;

        private HasPermission(boolean hasPermission, ErrorType errorType, String message, Object... arguments) {
            this.hasPermission = hasPermission;
            this.errorType = errorType;
            this.message = message;
            this.arguments = arguments;
        }

        public ErrorType errorType() {
            return errorType;
        }

        public boolean hasPermission() {
            return hasPermission;
        }

        public String message() {
            return message;
        }

        public Object[] arguments() {
            return arguments;
        }

        /**
         * Example: nope(NOT_FOUND, "Space %s not found", "ABC") formats to "Space ABC not found".
         */
        public String formattedMessage() {
            return String.format(message, arguments);
        }

        /** Check the permission, and throw an exception that can be captured in mappers and translated into a format usable by clients (browser or other rest API) */
        public static void checkForRest(HasPermission toCheck) {
            // A granted result returns quietly; only a denial reaches the switch below.
            if (toCheck.hasPermission()) return;
            Response.Status status;
            // Each of the four ErrorType constants maps to the HTTP status of the same name.
            switch (toCheck.errorType()) {
                case BAD_REQUEST:
                    status = Response.Status.BAD_REQUEST;
                    break;
                case FORBIDDEN:
                    status = Response.Status.FORBIDDEN;
                    break;
                case NOT_FOUND:
                    status = Response.Status.NOT_FOUND;
                    break;
                case UNAUTHORIZED:
                    status = Response.Status.UNAUTHORIZED;
                    break;
                default:
                    status = Response.Status.INTERNAL_SERVER_ERROR;
            }
            // Every denial is reported with the CONFIG_ERROR error type; only the HTTP status and
            // the message differ between denials.
            throw new RestErrorMessage(status, RestErrorMessage.ErrorType.CONFIG_ERROR, toCheck.formattedMessage()).asWAE();		}
    }

    /**
     * The description texts are not used by checkForRest, which maps on the constant alone.
     */
    public enum ErrorType {
        NOT_FOUND("Could not find the resource"),
        BAD_REQUEST("The data isn't correct"),
        UNAUTHORIZED("No user give (or user unknown)"),
        FORBIDDEN("The user has no permission to perform the action");

        private String description;

        public String description() {
            return description;
        }

        ErrorType(String description) {
            this.description = description;
        }
    }
    
    /** The type of license available in the app */
    public enum LicenseType {READ_ONLY, SPREADSHEETS, ERROR};

    public static enum Type { VIEW, EDIT, CRUD, ADMIN }

    /**
     * Returns a result instead of throwing, so the caller decides whether to branch on it or pass
     * it to checkForRest.
     */
    public HasPermission hasPermission(User userProfile, Context context, Type type);

    public void checkPermissionForRest(Context context, Type type);
    public void checkLicenseValidForRest(String dbName, LicenseType license);
    public void checkIsSetupRequiredForRest();

    public boolean isSetupRequired();

    /** The type of license available in the app */
    public LicenseType getLicenseType();
}
