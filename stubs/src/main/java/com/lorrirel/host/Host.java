// Stand-in for the Confluence host that loads the plug-in: reads the host's settings and the plug-in's
// atlassian-plugin.xml, makes the host services and the plug-in's components, and serves on 127.0.0.1
// its REST resources, XWork actions, servlets and plain space pages, the user coming from HTTP Basic
// authentication (name only) or anonymous.
// Start: mvn -q compile exec:java   (then open the printed URL; users "admin" and "user", any password)
package com.lorrirel.host;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.cache.CacheManager;
import com.atlassian.confluence.core.ConfluenceSidManager;
import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.core.ContextPathHolder;
import com.atlassian.confluence.license.LicenseService;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.core.task.MultiQueueTaskManager;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.lorrirel.provisioning.ProvisioningServer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.hsqldb.jdbc.JDBCDataSource;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumSet;
import java.util.List;
import java.util.Properties;

public class Host {
    private final Server server;
    private final Container container;
    private final HostPlugin plugin;

    /** Starts the host with the settings of host.properties (-Dhost.port and -Dconfluence.home override the port and the home), until killed. */
    public static void main(String[] args) throws Exception {
        Properties overrides = new Properties();
        if (System.getProperty("host.port") != null) overrides.setProperty("port", System.getProperty("host.port"));
        if (System.getProperty("confluence.home") != null) overrides.setProperty("confluence.home", System.getProperty("confluence.home"));
        Host host = start(overrides);
        System.out.println("Host started at " + host.getBaseUrl() + "/ (HTTP Basic user admin or user, any password)");
        host.server.join();
    }

    /** Starts the host in this JVM; the overrides replace settings of host.properties (port 0 takes a free port). */
    public static Host start(Properties overrides) throws Exception {
        return new Host(overrides);
    }

    private Host(Properties overrides) throws Exception {
        BootstrapManager boot = new BootstrapManager(overrides);
        container = new Container();
        container.add(boot);
        for (Class<?> service : new Class<?>[] {SpaceManager.class, PageManager.class, ContentEntityManager.class, UserAccessor.class,
                PermissionManager.class, LicenseService.class, ConfluenceSidManager.class, ApplicationProperties.class, ContextPathHolder.class,
                MultiQueueTaskManager.class, BandanaManager.class, CacheManager.class, PluginSettingsFactory.class, EventPublisher.class}) {
            container.declare(service);
        }
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(Host.class.getResourceAsStream("/atlassian-plugin.xml")).getDocumentElement();
        plugin = new HostPlugin(container, root);
        container.getAll(Object.class);

        JDBCDataSource dataSource = new JDBCDataSource();
        dataSource.setUrl(boot.getProperty("jndi.url"));
        dataSource.setUser(boot.getProperty("jndi.username"));
        dataSource.setPassword(boot.getProperty("jndi.password"));
        Jndi.bind(boot.getProperty("jndi.name"), dataSource);

        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(Integer.parseInt(boot.getProperty("port")));
        server.addConnector(connector);
        String contextPath = boot.getProperty("context.path");
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath(contextPath.isEmpty() ? "/" : contextPath);
        context.addFilter(new FilterHolder(new Users(container.get(UserAccessor.class))), "/*", EnumSet.of(DispatcherType.REQUEST));
        for (Element rest : plugin.enabledElements("rest")) {
            List<String> packages = new ArrayList<String>();
            for (Element p : children(rest, "package")) packages.add(p.getTextContent().trim());
            String path = "/rest" + rest.getAttribute("path") + "/" + rest.getAttribute("version") + "/*";
            context.addServlet(new ServletHolder(new Rest(container, packages.toArray(new String[0]))), path);
        }
        context.addServlet(new ServletHolder(new Actions(container, plugin.enabledElements("xwork"))), "*.action");
        for (Element servlet : plugin.enabledElements("servlet")) {
            for (Element p : children(servlet, "url-pattern")) {
                Servlet instance = (Servlet) plugin.createModule(servlet.getAttribute("class"), null);
                context.addServlet(new ServletHolder(instance), "/plugins/servlet" + p.getTextContent().trim());
            }
        }
        context.addServlet(new ServletHolder(new SpacePages(container, plugin)), "/");
        server.setHandler(context);
        server.start();
        // Writing the bound port back means a port of 0 in the settings becomes the port actually
        // taken, which getBaseUrl then reports.
        boot.setProperty("port", String.valueOf(connector.getLocalPort()));
        // The code's own setting -Dlorrirel.dev-mode=true points the provisioning API at localhost:9000
        if (Boolean.getBoolean("lorrirel.dev-mode")) ProvisioningServer.start(9000);
    }

    public String getBaseUrl() {
        return container.get(ApplicationProperties.class).getBaseUrl(UrlMode.CANONICAL);
    }

    public Container getContainer() {
        return container;
    }

    /** The plug-in system; tests register a module of another plug-in with addModule. */
    public HostPlugin getPluginAccessor() {
        return plugin;
    }

    /** The child elements of this name (all of them for null). */
    static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (name == null || ((Element) n).getTagName().equals(name))) result.add((Element) n);
        }
        return result;
    }

    /** Sets the request's user from HTTP Basic authentication (the name only; the password is not checked). */
    private static class Users implements Filter {
        private final UserAccessor userAccessor;

        Users(UserAccessor userAccessor) {
            this.userAccessor = userAccessor;
        }

        /**
         * With no Authorization header, or one that does not start with "Basic ", the request runs
         * as anonymous. Confluence also keeps a login in the HTTP session and offers a login form;
         * this filter does neither.
         */
        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
            String header = ((HttpServletRequest) request).getHeader("Authorization");
            ConfluenceUser user = null;
            if (header != null && header.startsWith("Basic ")) {
                String name = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2)[0];
                user = userAccessor.getUserByName(name);
                if (user == null) {
                    ((HttpServletResponse) response).setHeader("WWW-Authenticate", "Basic realm=\"host\"");
                    ((HttpServletResponse) response).sendError(401, "Unknown user " + name);
                    return;
                }
            }
            AuthenticatedUserThreadLocal.set(user);
            try {
                chain.doFilter(request, response);
            } finally {
                AuthenticatedUserThreadLocal.set(null);
            }
        }

        public void init(FilterConfig filterConfig) { }

        public void destroy() { }
    }
}
