/*
 * Renders the browser popup as a servlet. doGet reads the SQL, space, macro, context and option
 * parameters from the request and replaces missing ones with defaults. It builds a context string
 * the same way BrowserAction does and writes the rendered Velocity template as UTF-8 HTML. The
 * servlet puts itself into the template context as "helper", which is how the template reaches
 * getBreadcrumbs.
 */
package com.lorrirel.base.web;

import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.util.breadcrumbs.Breadcrumb;
import com.atlassian.confluence.util.breadcrumbs.DashboardBreadcrumb;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.google.common.base.Objects;
import com.lorrirel.base.deprecated.TableManager;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

/** Browser for Confluence, deployed as a Java Servlet. */
@SuppressWarnings("serial")
public class BrowserServlet extends HttpServlet {

	private final TableManager tableManager;

	/** Construct a browser servlet */
	public BrowserServlet(TableManager tableManager) {
		super();
		this.tableManager = tableManager;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected void doGet(HttpServletRequest aRequest, HttpServletResponse aResponse) throws ServletException, IOException {
		// Render the page as UTF-8
		aResponse.setContentType("text/html; charset=utf-8");
		// Any of these request values may be null; each is replaced by a default below before it
		// reaches the template.
		final String sql = aRequest.getParameter("sql");
		final String spaceKey = aRequest.getParameter("spaceKey");
		final String macroId = aRequest.getParameter("macroId");
		final String readonly = aRequest.getParameter("readonly");
		final String contextName = aRequest.getParameter("contextName");
		final String timeout = aRequest.getParameter("timeout");
		final String ceoId = aRequest.getParameter("ceoId");
		
		// A non-blank contextName wins, giving for example "name:sales". Otherwise the space key
		// is used, and a missing key gives just "space:".
		String contextString = StringUtils.isBlank(contextName) ?  "space:"+Objects.firstNonNull(spaceKey, ""): "name:"+contextName ;
		// Starts from Confluence's default macro Velocity context and adds this page's values on
		// top of it.
		Map<String, Object> contextMap= MacroUtils.defaultVelocityContext();
		contextMap.put("helper", this);
		contextMap.put("sql", Objects.firstNonNull(sql, ""));
		contextMap.put("spaceKey", Objects.firstNonNull(spaceKey, ""));
		contextMap.put("macroId", Objects.firstNonNull(macroId, "0"));
		contextMap.put("timeout", Objects.firstNonNull(timeout, ""));
		contextMap.put("readonly", Objects.firstNonNull(readonly, "true"));
		contextMap.put("openBrowser", Objects.firstNonNull(readonly, "true"));
		contextMap.put("groupby", "");
		contextMap.put("orderby", "");
		contextMap.put("userParametersText", "");
		contextMap.put("ceoId", Objects.firstNonNull(ceoId, ""));
		contextMap.put("contextString", contextString);
		
		// The content type was set before getWriter, so the writer encodes the rendered page as
		// UTF-8.
		aResponse.getWriter().write(VelocityUtils.getRenderedTemplate("templates/browser-popup.vm", contextMap));
	}

	/* Must not be deleted, accessed from velocity
	 */
	public List<Breadcrumb> getBreadcrumbs() {
        // The trail always starts from the dashboard, whatever spaceKey the request named.
        return DashboardBreadcrumb.getInstance().getBreadcrumbsTrail();
	}
	
}
