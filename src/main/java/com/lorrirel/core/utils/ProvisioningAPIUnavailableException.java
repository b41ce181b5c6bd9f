/*
 * Reports a failed call to the provisioning API, built either from an HttpResponse with an
 * unexpected status or from a transport exception, and turns it into a 503 REST error.
 */
package com.lorrirel.core.utils;

import com.lorrirel.core.api.exception.RestErrorMessage;
import com.lorrirel.core.api.exception.RestFlowControlException;

import javax.ws.rs.core.Response;

/**
 * An exception that errors on the side of the provisioning API
 */
public class ProvisioningAPIUnavailableException extends RestFlowControlException {

    /**
     * Set only by the response constructor; null when the exception is built from a cause.
     */
    private HttpClient.HttpResponse httpResult;

    public ProvisioningAPIUnavailableException(HttpClient.HttpResponse result) {
        super("The provisioning API returned an unexpected result at "+result.url+" with HTTP-" + result.code);
        this.httpResult = result;
    }
    
    public ProvisioningAPIUnavailableException(Exception cause, String url) {
        // The cause's message is appended only when the cause and its message are non-null.
        super("The provisioning API returned an unexpected result for "+url+(cause!=null && cause.getMessage()!=null ? ": "+cause.getMessage() : ""), cause);
    }

    @Override
    public RestErrorMessage toRestErrorMessage() {
        // The anonymous subclass adds a public result field that carries the stored response
        // alongside the message.
        return new RestErrorMessage(Response.Status.SERVICE_UNAVAILABLE, RestErrorMessage.ErrorType.INTERNAL_SYSTEM_ERROR, this.getMessage(), null) {
            public final HttpClient.HttpResponse result = httpResult;
        };
    }
}
