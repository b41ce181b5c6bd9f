/*
 * Serves REST endpoints under /query to list, create, read, update and delete stored queries per
 * context, to render query results as HTML and to purge cached results. Each endpoint first parses
 * the context path segment into a Context, answering 400 when it cannot be parsed, then checks
 * VIEW, EDIT or CRUD permission before using persistence or the cache manager. Rendering goes
 * through getResponse, which builds a QueryInstance, fills its user parameters from the URL query
 * string and built-in context values, optionally purges the cache and lets the table manager
 * produce the HTML. Writes purge the cached results of the affected query so later renders start
 * fresh.
 */
package com.lorrirel.base.rest;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.atlassian.user.User;
import com.google.common.base.Function;
import com.google.common.collect.Maps;
import com.google.gson.JsonElement;
import com.lorrirel.base.api.LorriRelPermissionManager;
import com.lorrirel.base.deprecated.TableManager;
import com.lorrirel.base.spi.ConfluenceBridgeSpi2;
import com.lorrirel.core.api.QueryCacheManager;
import com.lorrirel.core.api.QueryPersistenceManager;
import com.lorrirel.core.api.exception.RestErrorMessage;
import com.lorrirel.core.model.Context;
import com.lorrirel.core.model.query.DynamicTableInstance;
import com.lorrirel.core.model.query.Query;
import com.lorrirel.core.model.query.QueryInstance;
import com.lorrirel.core.utils.LorriRelCoreUtils;
import com.lorrirel.dialect.api.CapabilityEntities;
import com.lorrirel.spi.models.Tuple;
import com.lorrirel.spi.utils.LorriRelUtils;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;

import static com.lorrirel.base.api.LorriRelPermissionManager.Type.CRUD;
import static com.lorrirel.base.api.LorriRelPermissionManager.Type.EDIT;
import static com.lorrirel.base.api.LorriRelPermissionManager.Type.VIEW;
import static com.lorrirel.core.utils.LorriRelCoreUtils.BUILT_IN_USER_PARAMETERS;

@Path("/query")
@AnonymousAllowed
public class QueryResource {

    /**
     * Only used at debug level for context strings that fail to parse.
     */
    protected static final Logger log = LoggerFactory.getLogger(QueryResource.class);

    private final QueryPersistenceManager persistence;
    private final TableManager tableManager;
    private final LorriRelPermissionManager lorriRelPermissionManager;
    private final SpaceManager spaceManager;
    /**
     * Purged after updates and deletes and before rendering, so stale results are not served.
     */
    private final QueryCacheManager queryCacheManager;



    public QueryResource(@Qualifier("query-persistence-manager") QueryPersistenceManager persistence,
                         TableManager tableManager, LorriRelPermissionManager lorriRelPermissionManager, SpaceManager spaceManager,
                         QueryCacheManager queryCacheManager) {
        this.persistence = persistence;
        this.tableManager = tableManager;
        this.lorriRelPermissionManager = lorriRelPermissionManager;
        this.spaceManager = spaceManager;
        this.queryCacheManager = queryCacheManager;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{context}")
    public Response getQueryNamesList(@PathParam("context") String contextString) {
        Context context = getContext(contextString);
        lorriRelPermissionManager.checkPermissionForRest(getContext(contextString), VIEW);
        List<Tuple<String, String>> names = persistence.findAllNames(context);

        JsonElement json = LorriRelUtils.gson().toJsonTree(Tuple.asMap(names));
        return Response.ok(json.toString()).build();
    }

    /**
     * PURGE is a non-standard HTTP method. Only VIEW is needed, and the context is used only for
     * the permission check; purge receives a null instance rather than a specific query.
     */
    @PURGE
    @Produces(MediaType.TEXT_HTML)
    @Path("/{context}")
    public Response purgeAllCaches(@PathParam("context") String contextString)
    {
        Context context = getContext(contextString);
        lorriRelPermissionManager.checkPermissionForRest(context, VIEW);

        DynamicTableInstance tableInstance = null;
        queryCacheManager.purge(tableInstance);

        return Response.ok("purged").build();
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("/{context}")
    public Response create(@PathParam("context") String contextString, Query query) {
        lorriRelPermissionManager.checkLicenseValidForRest(null, null);
        Context context = getContext(contextString);
        lorriRelPermissionManager.checkPermissionForRest(getContext(contextString), CRUD);
        lorriRelPermissionManager.checkIsSetupRequiredForRest();

        query = persistence.saveQuery(context, query, true);

        JsonElement json = LorriRelUtils.gson().toJsonTree(query);
        return Response.status(Response.Status.CREATED).entity(json.toString()).build();
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{context}/{id}")
    public Response getById(@PathParam("context") String contextString, @PathParam("id") Integer queryId) {
        lorriRelPermissionManager.checkPermissionForRest(getContext(contextString), VIEW);

        Query query = getQuery(contextString, queryId);

        JsonElement json = LorriRelUtils.gson().toJsonTree(query);
        return Response.ok(json.toString()).build();
    }


    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{context}/{id}")
    public Response delete(@PathParam("context") String contextString, @PathParam("id") Integer queryId) {
        Context context = getContext(contextString);
        lorriRelPermissionManager.checkPermissionForRest(getContext(contextString), CRUD);

        Query query = persistence.findById(context, CapabilityEntities.EntityType.QUERY, queryId);
        persistence.deleteQuery(getContext(contextString), query);
        queryCacheManager.purge(query);
        return Response.ok().build();
    }


    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("/{context}/{id}")
    public Response update(@PathParam("context") String contextString, @PathParam("id") Integer queryId, Query query) {
        lorriRelPermissionManager.checkLicenseValidForRest(null, null);
        Context context = getContext(contextString);
        lorriRelPermissionManager.checkPermissionForRest(getContext(contextString), EDIT);

        query.setId(queryId);
        persistence.saveQuery(context, query, true);
        queryCacheManager.purge(query);

        JsonElement json = LorriRelUtils.gson().toJsonTree(query);
        return Response.ok(json.toString()).build();
    }






    /**
     * Turns a missing query into a 404 web application exception, so callers never get null back.
     */
    private Query getQuery(String contextString, Integer queryId) {
        Context context = getContext(contextString);
        Query query = persistence.findById(context, CapabilityEntities.EntityType.QUERY, queryId);
        if (query == null) {
            throw new RestErrorMessage(Response.Status.NOT_FOUND, RestErrorMessage.ErrorType.CONFIG_ERROR, "Can't find query "+ queryId).asWAE();
        }
        return query;
    }

    /**
     * Converts a parse failure into a 400 web application exception and logs the cause at debug
     * level only.
     */
    private Context getContext(String contextString) {
        try {
            return Context.fromString(contextString);
        } catch (IllegalArgumentException iae) {
            log.debug("Context couldn't be parsed: "+contextString, iae);
            throw new RestErrorMessage(Response.Status.BAD_REQUEST, RestErrorMessage.ErrorType.CONFIG_ERROR, "The context string is wrong" + contextString).asWAE();
        }
    }
    /**
     * Renders the query sent in the body rather than a stored one, with caching disallowed, so
     * edited drafts are never answered from the cache. Needs EDIT.
     */
    @POST
    @Produces(MediaType.TEXT_HTML)
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("/{context}/{id}/results")
    public Response getResultsForDraft(@PathParam("context") String contextString,
                                       @PathParam("id") String queryId,
                                       @javax.ws.rs.core.Context UriInfo uriInfo,
                                       Query query) {

        Context context = getContext(contextString);

        lorriRelPermissionManager.checkPermissionForRest(getContext(contextString), EDIT);

        return getResponse(uriInfo, query, context, false);
    }


    /**
     * With allowCaching false the query's cache is purged just before rendering.
     */
    private Response getResponse(UriInfo uriInfo, Query query, Context context, boolean allowCaching) {

        QueryInstance instance = new QueryInstance(query, null, null, false, false);

        // transformValues gives a lazy view, so the single-value check runs when values are read;
        // a URL such as ?a=1&a=2 throws IllegalArgumentException while parameter values are being
        // set.
        Map<String, String> macroParameters = Maps.transformValues(uriInfo.getQueryParameters(),
                new Function<List<String>, String>() {
                    @Override
                    public String apply(@Nullable List<String> strings) {
                        if (strings.size() != 1) {
                            throw new IllegalArgumentException("More than one value for a query parameter");
                        }
                        return strings.get(0);
                    }
                });


        // Values come from the URL parameters, the query's declared user parameters, its built-in
        // flag and the context data built below.
        LorriRelCoreUtils.setUserParameterValues(instance.getUserParameterValues(), macroParameters, instance.query().getUserParameters(), instance.query().isBuiltInParameters(), getContextData(context));
        if (!allowCaching) {
            queryCacheManager.purge(instance.query());
        }

        // Get and return the content in HTML

        String html = tableManager.renderQuery(context, instance);

        return Response.ok(html).build();
    }



    /**
     * Builds the built-in parameter values: each key first maps to a placeholder, for example
     * "user" to "[=user]", and the bridge's values then overwrite the keys it returns.
     */
    private Map<String, String> getContextData(Context context) {

        Page page = null;

        Map<String, String> result = Maps.newHashMap();
        for (String key : BUILT_IN_USER_PARAMETERS) {
            // Default value for each built-in parameter: its name
            result.put(key, "[="+key+"]");
        }

        User user = AuthenticatedUserThreadLocal.getUser();

        Space space = null;

        // If the query is associated to a space and no page
        if (context.isBySpace()) {
            space = spaceManager.getSpace(context.getSpaceKey());
            // page is still null at this point, so a space context always uses the space's home
            // page.
            if (page == null) {
                page = space.getHomePage();
            }
        }

        // Keys the bridge does not return keep their "[=key]" placeholder.
        result.putAll(ConfluenceBridgeSpi2.getBuiltInVariables(user, space, page));
        return result;
    }

    @PURGE
    @Produces(MediaType.TEXT_HTML)
    @Path("/{context}/{id}/results")
    public Response purgeCache (@PathParam("context") String contextString, @PathParam("id") Integer queryId) {

        Context context = getContext(contextString);

        lorriRelPermissionManager.checkPermissionForRest(context, VIEW);
        Query query = getQuery(contextString, queryId);

        queryCacheManager.purge(query);

        return Response.ok("purged").build();
    }



    @GET
    @Produces(MediaType.TEXT_HTML)
    @Path("/{context}/{id}/results")
    public Response getResults(@PathParam("context") String contextString,
                               @PathParam("id") Integer queryId,
                               @javax.ws.rs.core.Context UriInfo uriInfo) {

        Context context = getContext(contextString);

        lorriRelPermissionManager.checkPermissionForRest(context, VIEW);
        Query query = getQuery(contextString, queryId);

        queryCacheManager.purge(query);

        return getResponse(uriInfo, query, context, true);
    }



}
