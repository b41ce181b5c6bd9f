/*
 * Turns a RestFlowControlException into a JSON response whose body is the exception's
 * RestErrorMessage; @Provider registers it with JAX-RS.
 */
package com.lorrirel.base.rest;

import com.lorrirel.core.api.exception.RestErrorMessage;
import com.lorrirel.core.api.exception.RestFlowControlException;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * Answers a RestFlowControlException that a resource lets through with its RestErrorMessage, with
 * the message's status, else 400.
 */
@Provider
public class RestFlowControlExceptionMapper implements ExceptionMapper<RestFlowControlException> {

    @Override
    public Response toResponse(RestFlowControlException exception) {
        // The message is built once and supplies both the status and the body.
        RestErrorMessage message = exception.toRestErrorMessage();
        Response.Status status = message.getHttpStatus() != null ? message.getHttpStatus() : Response.Status.BAD_REQUEST;
        // The content type is set explicitly, so the message is written as JSON.
        return Response.status(status).entity(message).type(MediaType.APPLICATION_JSON).build();
    }
}
