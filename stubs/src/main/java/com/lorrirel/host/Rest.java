// Stand-in for the Confluence host that loads the plug-in: its REST layer (Jersey 1.x) for the
// plug-in's <rest> modules; resources built per request by constructor injection, JSON by Jackson.
package com.lorrirel.host;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.sun.jersey.api.core.PackagesResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.api.json.JSONConfiguration;
import com.sun.jersey.api.model.AbstractMethod;
import com.sun.jersey.core.spi.component.ComponentContext;
import com.sun.jersey.core.spi.component.ioc.IoCComponentProvider;
import com.sun.jersey.core.spi.component.ioc.IoCComponentProviderFactory;
import com.sun.jersey.core.spi.component.ioc.IoCInstantiatedComponentProvider;
import com.sun.jersey.json.impl.provider.entity.JacksonProviderProxy;
import com.sun.jersey.spi.container.ContainerRequest;
import com.sun.jersey.spi.container.ContainerRequestFilter;
import com.sun.jersey.spi.container.ContainerResponseFilter;
import com.sun.jersey.spi.container.ResourceFilter;
import com.sun.jersey.spi.container.ResourceFilterFactory;
import com.sun.jersey.spi.container.WebApplication;
import com.sun.jersey.spi.container.servlet.ServletContainer;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;

/**
 * Runs Jersey over the given packages with Jackson POJO mapping, the EmptyJson reader and the
 * AnonymousCheck filter. Classes in those packages are made by container.create whenever Jersey
 * asks for an instance. For any other class the factory returns null, which leaves that class to
 * Jersey.
 */
class Rest extends ServletContainer {
    private final Container container;
    private final String[] packages;

    Rest(final Container container, String[] packages) {
        super(config(packages));
        this.container = container;
        this.packages = packages;
    }

    private static ResourceConfig config(String[] packages) {
        ResourceConfig rc = new PackagesResourceConfig(packages);
        rc.getFeatures().put(JSONConfiguration.FEATURE_POJO_MAPPING, Boolean.TRUE);
        rc.getProperties().put(ResourceConfig.PROPERTY_RESOURCE_FILTER_FACTORIES, Collections.singletonList(new AnonymousCheck()));
        rc.getClasses().add(EmptyJson.class);
        return rc;
    }

    @Override
    protected void initiate(ResourceConfig rc, WebApplication wa) {
        wa.initiate(rc, new IoCComponentProviderFactory() {
            public IoCComponentProvider getComponentProvider(Class<?> c) {
                return getComponentProvider(null, c);
            }

            public IoCComponentProvider getComponentProvider(ComponentContext cc, final Class<?> c) {
                for (String p : packages) {
                    if (c.getName().startsWith(p + ".")) return new IoCInstantiatedComponentProvider() {
                        public Object getInstance() { return container.create(c); }
                        public Object getInjectableInstance(Object o) { return o; }
                    };
                }
                return null;
            }
        });
    }

    /** An empty JSON body reaches the resource as null (ProvisioningAPIResource.openAccount answers it with 400). */
    @Consumes("application/json")
    @Produces("application/json")
    public static class EmptyJson extends JacksonProviderProxy {
        @Override
        public Object readFrom(Class<Object> type, Type genericType, Annotation[] annotations, MediaType mediaType,
                               MultivaluedMap<String, String> headers, InputStream entity) throws IOException {
            PushbackInputStream body = new PushbackInputStream(entity);
            int first = body.read();
            if (first < 0) return null;
            body.unread(first);
            return super.readFrom(type, genericType, annotations, mediaType, headers, body);
        }
    }

    /** A resource without @AnonymousAllowed refuses an anonymous user with 401. */
    static class AnonymousCheck implements ResourceFilterFactory {
        public List<ResourceFilter> create(AbstractMethod am) {
            if (am.isAnnotationPresent(AnonymousAllowed.class) || am.getResource().isAnnotationPresent(AnonymousAllowed.class)) return null;
            ResourceFilter filter = new ResourceFilter() {
                public ContainerRequestFilter getRequestFilter() {
                    return new ContainerRequestFilter() {
                        public ContainerRequest filter(ContainerRequest request) {
                            if (AuthenticatedUserThreadLocal.getUser() == null) {
                                throw new WebApplicationException(Response.status(401).header("WWW-Authenticate", "Basic realm=\"host\"").build());
                            }
                            return request;
                        }
                    };
                }
                public ContainerResponseFilter getResponseFilter() { return null; }
            };
            return Collections.singletonList(filter);
        }
    }
}
