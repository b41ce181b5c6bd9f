// Stand-in for the Confluence host that loads the plug-in: its XWork dispatch for the plug-in's
// <xwork> modules (a new action per request, setters by type and from the request, the method, the result).
package com.lorrirel.host;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.xwork.RequireSecurityToken;
import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.xwork.ActionContext;
import org.w3c.dom.Element;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Dispatches the plug-in's XWork actions: a new action per request, autowired, filled from the
 * request, checked with isPermitted and the atl_token, then redirected to or rendered through
 * Velocity. Unlike Confluence, no interceptor stack runs, and the XSRF token is kept per user name
 * in a map that lives as long as the servlet, not in the HTTP session.
 */
class Actions extends HttpServlet {
    private final Container container;
    /** "namespace/name" to its <action> element. */
    private final Map<String, Element> actions = new HashMap<String, Element>();
    /** One XSRF token per user (the anonymous user is ""). */
    private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();

    Actions(Container container, Iterable<Element> xworkModules) {
        this.container = container;
        for (Element xwork : xworkModules) {
            for (Element pkg : Host.children(xwork, "package")) {
                for (Element action : Host.children(pkg, "action")) {
                    actions.put(pkg.getAttribute("namespace") + "/" + action.getAttribute("name"), action);
                }
            }
        }
    }

    String token(String user) {
        String key = user == null ? "" : user;
        if (!tokens.containsKey(key)) tokens.put(key, UUID.randomUUID().toString());
        return tokens.get(key);
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String path = req.getServletPath();
        Element config = actions.get(path.substring(0, path.length() - ".action".length()));
        if (config == null) {
            resp.sendError(404, "No action at " + path);
            return;
        }
        ServletActionContext.setRequest(req);
        ActionContext.setContext(new ActionContext(req.getParameterMap()));
        try {
            Object action = Class.forName(config.getAttribute("class")).newInstance();
            container.autowire(action);
            for (Map.Entry<String, String[]> p : req.getParameterMap().entrySet()) setParameter(action, p.getKey(), p.getValue());
            if (action instanceof ConfluenceActionSupport && !((ConfluenceActionSupport) action).isPermitted()) {
                resp.sendError(403, "Not permitted");
                return;
            }
            Method method = action.getClass().getMethod(config.getAttribute("method"));
            RequireSecurityToken xsrf = method.getAnnotation(RequireSecurityToken.class);
            String token = token(AuthenticatedUserThreadLocal.getUsername());
            if (xsrf != null && xsrf.value() && !token.equals(req.getParameter("atl_token"))) {
                resp.sendError(403, "Missing or wrong atl_token");
                return;
            }
            String resultName = (String) method.invoke(action);
            Element result = null;
            for (Element r : Host.children(config, "result")) if (r.getAttribute("name").equals(resultName)) result = r;
            if (result == null) {
                resp.sendError(500, "No result '" + resultName + "' for " + path);
            } else if ("redirect".equals(result.getAttribute("type"))) {
                resp.sendRedirect(expand(result.getTextContent().trim(), action));
            } else {
                Map<String, Object> ctx = MacroUtils.defaultVelocityContext();
                ctx.put("action", action);
                ctx.put("req", req);
                ctx.put("atl_token", token);
                resp.setContentType("text/html; charset=utf-8");
                resp.getWriter().write(VelocityUtils.getRenderedTemplate(result.getTextContent().trim().replaceFirst("^/", ""), ctx));
            }
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(path + " failed", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(path + " failed", e);
        } finally {
            ServletActionContext.setRequest(null);
            ActionContext.setContext(null);
        }
    }

    /** Expands ${property} from the action's getters. */
    private static String expand(String location, Object action) throws ReflectiveOperationException {
        Matcher m = Pattern.compile("\\$\\{(\\w+)\\}").matcher(location);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String name = m.group(1);
            Object value = action.getClass().getMethod("get" + Character.toUpperCase(name.charAt(0)) + name.substring(1)).invoke(action);
            m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? "" : value.toString()));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** Sets a request parameter through a setter taking a String, boolean, int or long (or boxed). */
    private static void setParameter(Object action, String name, String[] values) throws ReflectiveOperationException {
        if (name.isEmpty()) return;
        String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (Method m : action.getClass().getMethods()) {
            if (!m.getName().equals(setter) || m.getParameterTypes().length != 1) continue;
            Class<?> t = m.getParameterTypes()[0];
            String v = values.length == 0 ? null : values[0];
            Object arg;
            try {
                if (t == String.class) arg = v;
                else if (t == boolean.class || t == Boolean.class) arg = Boolean.valueOf("true".equalsIgnoreCase(v) || "on".equalsIgnoreCase(v));
                else if (t == int.class || t == Integer.class) arg = v == null || v.trim().isEmpty() ? null : Integer.valueOf(v.trim());
                else if (t == long.class || t == Long.class) arg = v == null || v.trim().isEmpty() ? null : Long.valueOf(v.trim());
                else continue;
            } catch (NumberFormatException e) {
                continue;
            }
            if (arg == null && t.isPrimitive()) continue;
            m.invoke(action, arg);
            return;
        }
    }
}
