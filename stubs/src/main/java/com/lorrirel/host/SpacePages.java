// Stand-in for the Confluence host that loads the plug-in: its plain pages. "/" lists the spaces;
// "/display/KEY" lists the plug-in's web-items whose conditions pass for the space (and the blueprints
// offered there); "/display/KEY/blueprint/BLUEPRINT" shows the blueprint's content template filled in.
package com.lorrirel.host;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.plugins.createcontent.api.contextproviders.AbstractBlueprintContextProvider;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.spaces.SpaceStatus;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.plugin.web.Condition;
import org.apache.commons.io.IOUtils;
import org.apache.velocity.VelocityContext;
import org.w3c.dom.Element;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers three kinds of path; any other path gives 404. The root lists the current spaces.
 * /display/KEY lists the enabled web-items in weight order, skipping those whose conditions fail;
 * each links through its Velocity-rendered link, or through its blueprintKey param when one is
 * given. /display/KEY/blueprint/B finds the enabled blueprint's content template, fills a context
 * from its context providers, and replaces each at:var with the HTML-encoded value.
 */
class SpacePages extends HttpServlet {
    private final Container container;
    private final HostPlugin plugin;

    SpacePages(Container container, HostPlugin plugin) {
        this.container = container;
        this.plugin = plugin;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String path = req.getServletPath() + (req.getPathInfo() == null ? "" : req.getPathInfo());
        SpaceManager spaceManager = container.get(SpaceManager.class);
        resp.setContentType("text/html; charset=utf-8");
        PrintWriter out = resp.getWriter();
        String[] parts = path.split("/");
        if (path.equals("/") || path.isEmpty()) {
            out.println("<html><body><h1>Spaces</h1><ul>");
            for (String key : spaceManager.getAllSpaceKeys(SpaceStatus.CURRENT)) {
                out.println("<li><a href=\"" + req.getContextPath() + "/display/" + GeneralUtil.urlEncode(key) + "\">"
                        + GeneralUtil.htmlEncode(spaceManager.getSpace(key).getName()) + "</a></li>");
            }
            out.println("</ul></body></html>");
            return;
        }
        Space space = parts.length >= 3 && parts[1].equals("display") ? spaceManager.getSpace(parts[2]) : null;
        if (space == null) {
            resp.sendError(404, "No such page");
        } else if (parts.length == 3) {
            Map<String, Object> ctx = new HashMap<String, Object>();
            ctx.put("space", space);
            List<Element> items = plugin.enabledElements("web-item");
            Collections.sort(items, new Comparator<Element>() {
                public int compare(Element a, Element b) { return weight(a) - weight(b); }
            });
            out.println("<html><body><h1>" + GeneralUtil.htmlEncode(space.getName()) + "</h1><ul>");
            for (Element item : items) {
                if (!passes(item, ctx)) continue;
                String label = "";
                for (Element l : Host.children(item, "label")) label = new ConfluenceActionSupport().getText(l.getAttribute("key"));
                String link = null;
                for (Element l : Host.children(item, "link")) link = req.getContextPath() + render(l.getTextContent().trim(), ctx);
                for (Element p : Host.children(item, "param")) {
                    if (p.getAttribute("name").equals("blueprintKey")) link = req.getContextPath() + "/display/" + space.getKey() + "/blueprint/" + p.getAttribute("value");
                }
                out.println("<li class=\"" + item.getAttribute("section") + "\" id=\"" + item.getAttribute("key") + "\">"
                        + (link == null ? "" : "<a href=\"" + GeneralUtil.htmlEncode(link) + "\">") + GeneralUtil.htmlEncode(label) + (link == null ? "" : "</a>") + "</li>");
            }
            out.println("</ul></body></html>");
        } else if (parts.length == 5 && parts[3].equals("blueprint")) {
            Element template = null;
            for (Element b : plugin.enabledElements("blueprint")) {
                if (!b.getAttribute("key").equals(parts[4])) continue;
                for (Element t : plugin.enabledElements("content-template")) {
                    if (t.getAttribute("key").equals(b.getAttribute("content-template-key"))) template = t;
                }
            }
            if (template == null) {
                resp.sendError(404, "No such blueprint");
                return;
            }
            Map<String, Object> ctx = new HashMap<String, Object>();
            for (Element p : Host.children(template, "context-provider")) {
                ctx.putAll(((AbstractBlueprintContextProvider) plugin.createModule(p.getAttribute("class"), null)).getContextMap());
            }
            String location = "";
            for (Element r : Host.children(template, "resource")) location = r.getAttribute("location");
            String body = IOUtils.toString(getClass().getClassLoader().getResourceAsStream(location), "UTF-8");
            // The content template's <at:var at:name="X"/> take the context's values
            body = body.replaceAll("(?s)<at:declarations>.*?</at:declarations>\\s*", "");
            Matcher m = Pattern.compile("<at:var at:name=\"([^\"]*)\"\\s*/>").matcher(body);
            StringBuffer sb = new StringBuffer();
            while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(GeneralUtil.htmlEncode(String.valueOf(ctx.get(m.group(1))))));
            m.appendTail(sb);
            out.println("<html><body>" + sb + "</body></html>");
        } else {
            resp.sendError(404, "No such page");
        }
    }

    private static int weight(Element e) {
        return Integer.parseInt(e.getAttribute("weight"));
    }

    /** Every <condition> of the element passes (init, then shouldDisplay). */
    private boolean passes(Element e, Map<String, Object> ctx) {
        for (Element c : Host.children(e, "condition")) {
            Condition condition = (Condition) plugin.createModule(c.getAttribute("class"), null);
            // Each condition is initialised with an empty map, so the param children of a
            // condition element never reach it; Confluence passes a condition its params in init.
            condition.init(new HashMap<String, String>());
            if (!condition.shouldDisplay(ctx)) return false;
        }
        return true;
    }

    private static String render(String template, Map<String, Object> ctx) {
        StringWriter writer = new StringWriter();
        VelocityUtils.getVelocityEngine().evaluate(new VelocityContext(new HashMap<String, Object>(ctx)), writer, "link", template);
        return writer.toString();
    }
}
