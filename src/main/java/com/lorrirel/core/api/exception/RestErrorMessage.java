/*
 * Error entity sent in REST responses: exceptions build one from an error kind, a message and
 * optional SQL, and asWAE wraps it in a WebApplicationException whose response carries it as the
 * body. The HTTP status travels with the object but stays out of the serialized fields. Anonymous
 * subclasses add extra fields for particular errors.
 */
package com.lorrirel.core.api.exception;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the response entity returned in the WebApplicationException if things go wrong.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class RestErrorMessage
{
    final static Logger log = LoggerFactory.getLogger(RestErrorMessage.class.getCanonicalName());
    private final ErrorType type;
    private final String message;
    private final String sql;

    /**
     * Kept out of serialization; it only chooses the response status in asWAE().
     */
    @XmlTransient
    private final Response.Status httpStatus;

    public enum ErrorType
    {
        INTERNAL_SYSTEM_ERROR,
        FORMULA_ERROR,
        CONFIG_ERROR,
        SQL_SYNTAX,
        FILL_USER_PARAMETERS,
        TIMEOUT,
        BAD_NAME,
        PROVISIONING_API_NO_ACCOUNT
    }

    /**
     * JAXB needs a no-argument constructor to unmarshal; every field stays null.
     */
    public RestErrorMessage()
    {
        httpStatus = null;
        type = null;
        message = null;
        sql = null;
    }

    /**
     * Any exception maps to an internal system error with its message, no SQL and no status; the
     * exception itself is only logged at debug level.
     */
    public RestErrorMessage(final Exception ex)
    {
        this(ErrorType.INTERNAL_SYSTEM_ERROR, ex.getMessage(), null);
        log.debug("Converting exception to REST result: ", ex);
    }

    public RestErrorMessage(Response.Status httpStatus, ErrorType type, String message)
    {
        this.httpStatus = httpStatus;
        this.type = type;
        this.message = message;
        this.sql = null;
    }

    public RestErrorMessage(Response.Status httpStatus, ErrorType type, String message, String sql)
    {
        this.httpStatus = httpStatus;
        this.type = type;
        this.message = message;
        this.sql = sql;
    }

    public RestErrorMessage(ErrorType type, String message)
    {
        this.type = type;
        this.message = message;
        this.sql = null;
        this.httpStatus = null;
    }

    public RestErrorMessage(ErrorType type, String message, String sql)
    {
        this.type = type;
        this.message = message;
        this.sql = sql;
        this.httpStatus = null;
    }


    /**
     * The given status is used instead of httpStatus, and no media type is set on the response.
     */
    public WebApplicationException asWAE(Response.Status status)
    {
        return new WebApplicationException(Response.status(status).entity(this).build());
    }

    /**
     * @return WebApplicationException for this RestErrorMessage, using its own HTTP status.
     */
    public WebApplicationException asWAE()
    {
        // Needs a non-null httpStatus, which only the constructors taking a Response.Status can
        // set; the body is declared as JSON.
        return new WebApplicationException(Response.status(httpStatus).entity(this).type(MediaType.APPLICATION_JSON).build());
    }

    public ErrorType getType()
    {
        return type;
    }

    public String getMessage()
    {
        return message;
    }

    public String getSql()
    {
        return sql;
    }

    public Response.Status getHttpStatus() {
        return httpStatus;
    }
}
