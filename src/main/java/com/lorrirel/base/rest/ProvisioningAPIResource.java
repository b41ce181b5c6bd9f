/*
 * Exposes administrator REST endpoints that drive a remote provisioning API: opening an account,
 * requesting and disconnecting a database, transferring ownership, and relaying synchronisation
 * and messages. Every endpoint reads a fresh ProvisioningApiStatus from config, changes it in
 * memory and writes it back with config.save, so that object is the shared state between calls.
 * Most endpoints require an existing account, so /open must succeed before /createdb,
 * /request-ownership or /disconnect-db will contact the remote API. Outgoing calls go through
 * HttpClient, and after the account exists they authenticate with the Basic authorization header
 * derived from the stored status.
 */
package com.lorrirel.base.rest;

import com.atlassian.confluence.license.LicenseService;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.extras.api.confluence.ConfluenceLicense;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.google.api.client.util.Lists;
import com.lorrirel.base.api.LorriRelPermissionManager;
import com.lorrirel.base.core.ConfigurationPersisterImpl;
import com.lorrirel.base.core.LorriRelModuleInterfaceManager;
import com.lorrirel.base.core.ProvisioningAPIService;
import com.lorrirel.base.deprecated.TableManager;
import com.lorrirel.core.api.ConfigurationPersister;
import com.lorrirel.core.api.LorriRelConnector;
import com.lorrirel.core.api.model.ConnectionDetails;
import com.lorrirel.core.core.provisioningapi.ProvisioningApiStatus;
import com.lorrirel.core.model.Context;
import com.lorrirel.core.utils.HttpClient;
import com.lorrirel.core.utils.ProvisioningAPIUnavailableException;

import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.security.SecureRandom;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.lorrirel.base.api.LorriRelPermissionManager.Type.ADMIN;
import static com.lorrirel.base.core.ProvisioningAPIService.PROVISIONING_API_PREFIX;
import static com.lorrirel.base.core.ProvisioningAPIService.PROVISIONING_API_URL;

@Path("/provisioning")
@AnonymousAllowed
public class ProvisioningAPIResource extends AbstractLorriRelResource {

    /**
     * Used for info-level records of failed provisioning calls.
     */
    protected static final Logger log = LoggerFactory.getLogger(ProvisioningAPIResource.class);

    

    /**
     * Holds the persisted ProvisioningApiStatus; every change must be followed by save or it is
     * lost when the request ends.
     */
    private final ConfigurationPersister config;

    /**
     * Supplies the server ID sent as serverKey, and on reset the SEN and server key echoed back to
     * the caller.
     */
    private final LicenseService licenseService;

    /**
     * Delegate for the /syncdb and /messages endpoints.
     */
    private final ProvisioningAPIService service;
    /**
     * In this class only reset uses it, checking Confluence administrator rights directly instead
     * of the plugin's ADMIN check.
     */
    private final PermissionManager permissionManager;
    /**
     * Source of the SEN sent when opening an account; the license's own SEN is used only in the
     * reset reply.
     */
    private final LorriRelModuleInterfaceManager lorriRelModuleInterfaceManager;


    /**
     * The table manager, plugin permission manager and connector go to the base class; the rest
     * are kept here.
     */
    public ProvisioningAPIResource(TableManager tableManager, LorriRelPermissionManager lorriRelPermissionManager, LorriRelConnector connector, ConfigurationPersisterImpl config,
                                   LicenseService licenseService, ProvisioningAPIService service, PermissionManager permissionManager, LorriRelModuleInterfaceManager lorriRelModuleInterfaceManager) {
        super(tableManager, lorriRelPermissionManager, connector);
        this.config = config;
        this.licenseService = licenseService;
        this.service = service;
        this.permissionManager = permissionManager;
        this.lorriRelModuleInterfaceManager = lorriRelModuleInterfaceManager;
    }


    /**
     * Requires ADMIN. The last error is whatever an earlier /open or failed /disconnect-db stored;
     * if none was stored, string concatenation prints "null".
     */
    @GET
    public Response getStatus() {
        lorriRelPermissionManager.checkPermissionForRest(null, ADMIN);
        ProvisioningApiStatus status = config.getProvisioningApiStatus();
        String result = "Provisioning API"
                + "\nToken:" + (status.hasToken() ? "Yes" : "No")
                + "\nAccount:" + (status.hasAccount() ? "Yes" : "No")
                + "\nLast error message: " + status.getLastErrorMessage();
        return Response.ok(result).header("Content-Type", "text/plain").build();

    }

    @POST
    @Path("/reset")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response reset() throws Exception {
        // Unlike the other endpoints, a failed check here returns a 403 response instead of
        // raising an error through the plugin permission manager.
        if (!permissionManager.isConfluenceAdministrator(AuthenticatedUserThreadLocal.get())) {
            return Response.status(Response.Status.FORBIDDEN).entity("Requires administrator permissions").build();
        }

        ProvisioningApiStatus status = config.getProvisioningApiStatus();
        // Clears the status in memory; the following save is what makes the reset persistent.
        status.reset();
        config.save(status);
        config.save(Lists.newArrayList());
        // Send the license information back to the caller
        ConfluenceLicense license = licenseService.retrieve();
        // Without a license the reset still succeeds, but only a short acknowledgment is returned.
        if (license != null) {
            return Response.ok("OK"
                       + "\nSEN=" + license.getSupportEntitlementNumber()
                       + "\nServer Key=" + license.getServerId()
                ).header("Content-Type", "text/plain").build();
        } else {
            return Response.ok("Ok, reset").header("Content-Type", "text/plain").build();
        }
    }

    /**
     * Registers this server with the provisioning API: it generates a private token once, saves
     * it, posts the server details and records either success or the error text.
     */
    @POST
    @Path("/open")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response openAccount(Map<String, String> form) throws Exception {
        lorriRelPermissionManager.checkPermissionForRest(null, ADMIN);
        ProvisioningApiStatus status = config.getProvisioningApiStatus();
        // Opening an account twice is harmless: an existing account returns 200 "Not modified"
        // with no remote call.
        if (status.hasAccount()) {
            return Response.ok("Not modified").header("Content-Type", "text/plain").build();
        }

        SecureRandom random = new SecureRandom();

        ConfluenceLicense license = licenseService.retrieve();
        if (license == null) {
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("Could not retrieve the Confluence license").header("Content-Type", "text/plain").build();
        } else {
            // A blank SEN is replaced by the literal text "null" so the parameter is still sent,
            // whereas a blank server ID stops the request with a 500.
            String sen = lorriRelModuleInterfaceManager.getSEN();
            String serverKey = license.getServerId();
            if (StringUtils.isBlank(sen)) {
                sen = "null";
            }
            if (StringUtils.isBlank(serverKey)) {
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("Could not retrieve the Server ID (SID)").header("Content-Type", "text/plain").build();
            }

            ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();
            if (confluenceUser == null) {
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("Could not retrieve the current user").header("Content-Type", "text/plain").build();
            } else {
                // For example, full name "A B" and username "ab" give "A B (ab)".
                String authorUser = confluenceUser.getFullName() + " (" + confluenceUser.getName() + ")";
                String authorEmail = confluenceUser.getEmail();

                // A missing body is rejected with 400; a body whose email is blank falls back to
                // the current user's email below.
                if (form == null) {
                    return Response.status(Response.Status.BAD_REQUEST).entity("The email is required").header("Content-Type", "text/plain").build();
                }
                String contactEmail = form.get("email");

                // Allow to fallback on the current user's email
                if (StringUtils.isBlank(contactEmail)) {
                    contactEmail = authorEmail;
                }
                // The contact email is set before the first save, so it is kept even if the remote
                // call then fails.
                status.setContactEmail(contactEmail);



                // The token is generated only when none exists, so a retry after a failed call
                // reuses the saved token. It is a random 130-bit number in base 32, at most 26
                // digits since each digit carries 5 bits, appended to the prefix.
                if (!status.hasToken()) {
                    status.setAccountRequested(serverKey,
                            PROVISIONING_API_PREFIX + new BigInteger(130, random).toString(32),
                            authorUser, authorEmail);
                }
                // Saving before the request persists the token even if send throws.
                config.save(status);
                HttpClient request = HttpClient.target(PROVISIONING_API_URL)
                            .header("Content-Type", "application/x-www-form-urlencoded")
                            .header("Accept", "application/json")
                            .method("POST")
                            .form()
                            .param("serverKey", serverKey)
                            .param("privateToken", status.getToken())
                            .param("sen", sen)
                            .param("email", status.getContactEmail())
                            .param("author", authorUser)
                            .param("authorEmail", authorEmail)
                        .endForm();
                HttpClient.HttpResponse result = request.send();

                // Only 303 See Other counts as success; any other code, including 200, is stored
                // as the last error and answered with 500.
                if (result.code == HttpURLConnection.HTTP_SEE_OTHER) {
                    status.setAccountCreated();
                    config.save(status);
                    return Response.ok("Success").header("Content-Type", "text/plain").build();
                } else {
                    status.setLastErrorMessage(result.result);
                    config.save(status);
                    return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(status.getLastErrorMessage()).header("Content-Type", "text/plain").build();
                }
            }
        }
    }


    /**
     * Requires ADMIN and an account; asks the remote API by PUT to create a database and, on 200,
     * records the request in the status.
     */
    @POST
    @Path("/createdb")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response createDb() throws Exception {
        lorriRelPermissionManager.checkPermissionForRest(null, ADMIN);
        ProvisioningApiStatus status = config.getProvisioningApiStatus();
        // This 400 reply sets no Content-Type header, unlike the success and failure replies.
        if (!status.hasAccount()) {
            return Response.status(Response.Status.BAD_REQUEST).entity("Please create the account first").build();
        }

        HttpClient request = HttpClient.target(PROVISIONING_API_URL + "/server/db")
                .header("Accept", "application/json")
                .header("Authorization", status.getBasicAuthorization())
                .method("PUT");
        HttpClient.HttpResponse result = request.send();
        if (result.code == HttpURLConnection.HTTP_OK) {
            status.setDbRequested();
            config.save(status);
            return Response.ok("Creating the db...").header("Content-Type", "application/json").build();
        } else {
            log.info("Couldn't contact the Provisioning API: " + result.toString());
            return Response.status(Response.Status.SERVICE_UNAVAILABLE)
                    .header("Content-Type", "text/plain")
                    .entity("The Play SQL Provisioning API returned: " + result.toString()).build();
        }
    }

    /**
     * Asks the remote API to transfer the database to the user named by the form's "email" value;
     * a missing form or key sends that parameter as null. The status is not changed here.
     */
    @POST
    @Path("/request-ownership")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response requestOwnership(Map<String, String> form) throws Exception {
        lorriRelPermissionManager.checkPermissionForRest(null, ADMIN);
        String herokuUsername = (form != null ? form.get("email") : null);
        ProvisioningApiStatus status = config.getProvisioningApiStatus();
        if (!status.hasAccount()) {
            return Response.status(Response.Status.BAD_REQUEST).entity("Please create the account first").build();
        }

        // Request the transfer of the database to the given Heroku user
        HttpClient request = HttpClient.target(PROVISIONING_API_URL + "/server/transfer")
                .header("Accept", "application/json")
                .header("Authorization", status.getBasicAuthorization())
                .method("POST")
                    .form()
                       .param("heroku_user", herokuUsername)
                    .endForm();
        HttpClient.HttpResponse result = request.send();

        if (result.code == HttpURLConnection.HTTP_OK) {
            return Response.ok("Transfer requested").header("Content-Type", "application/json").build();
        } else {
            log.info("Couldn't contact the Provisioning API: " + result.toString());
            return Response.status(Response.Status.SERVICE_UNAVAILABLE)
                    .header("Content-Type", "text/plain")
                    .entity("The Play SQL Provisioning API returned: " + result.toString()).build();
        }
    }

    /**
     * Requires ADMIN, a non-blank email in the form, an account and a live database, then deletes
     * the server on the remote side. The email is only checked for presence; the DELETE request
     * carries no form.
     */
    @POST
    @Path("/disconnect-db")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response disconnectDb(Map<String, String> form) throws Exception {
        lorriRelPermissionManager.checkPermissionForRest(null, ADMIN);
        String email = (form != null ? form.get("email") : null);
        // A blank or missing email is answered with 503 before any status is read.
        if (StringUtils.isBlank(email)) {
            return Response.status(Response.Status.SERVICE_UNAVAILABLE)
                    .header("Content-Type", "text/plain")
                    .entity("The Play SQL Provisioning API returned: " + email).build();
        }

        ProvisioningApiStatus status = config.getProvisioningApiStatus();
        if (!status.hasAccount()) {
            return Response.status(Response.Status.BAD_REQUEST).entity("Please create the account first").build();
        }

        // Disconnecting only applies while the online database is in use.
        if (!status.hasLiveDb()) {
            return Response.status(Response.Status.BAD_REQUEST).entity("The online database is not being used").build();
        }

        try {
            HttpClient request = HttpClient.target(PROVISIONING_API_URL + "/server")
                    .header("Accept", "application/json")
                    .header("Authorization", status.getBasicAuthorization())
                    .method("DELETE");

            HttpClient.HttpResponse result = request.send();

            // Mark as uninstalled whatever the API answered
            status.setUninstalled("Uninstalled by user");
            // Saved before the response code is inspected, so the uninstalled state persists on
            // both branches.
            config.save(status);

            // Only a 200 replaces the connection details with a disabled connection for the
            // default context; otherwise the stored details stay as they were while the status
            // already says uninstalled.
            if (result.code == HttpURLConnection.HTTP_OK) {
                config.updateConnectionDetails(ConnectionDetails.createDisabled(Context.DEFAULT_CONTEXT));
                return Response.ok("Database disconnected.").header("Content-Type", "application/json").build();
            } else {
                log.info("Couldn't contact the Provisioning API: " + result.toString());
                return Response.ok("The database couldn't be reached, but we disconnected from it anyway.").header("Content-Type", "application/json").build();
            }
        } catch (ProvisioningAPIUnavailableException papiue) {
            // When the API cannot be reached, nothing is disconnected: the message is kept for
            // getStatus and the exception answers 503.
            status.setLastErrorMessage(papiue.getMessage());
            config.save(status);
            log.info("Couldn't contact the Provisioning API: " + papiue.getMessage());
            // Rethrown after saving so the error both reaches the caller and stays visible through
            // getStatus.
            throw papiue;
        }
    }

    /**
     * Requires ADMIN; the email is optional and may be null. The service's result becomes the
     * response entity.
     */
    @POST
    @Path("/syncdb")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response synchronizeDatabase(Map<String, String> form) throws Exception {
        lorriRelPermissionManager.checkPermissionForRest(null, ADMIN);
        String email = (form != null ? form.get("email") : null);
        return Response.ok(service.synchronizeDb(email)).header("Content-Type", "application/json").build();
    }

    /**
     * Requires ADMIN; messages are synchronised for the currently authenticated user.
     */
    @GET
    @Path("/messages")
    public Response getMessages() throws Exception {
        lorriRelPermissionManager.checkPermissionForRest(null, ADMIN);
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        return Response.ok(service.syncMessages(user)).header("Content-Type", "application/json").build();
    }



}
