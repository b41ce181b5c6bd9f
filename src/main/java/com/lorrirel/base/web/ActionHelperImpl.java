/*
 * Builds editor links by putting the application's context path before a fixed plugin action path.
 * The context's space key and the item id are URL-encoded as query parameters.
 */
package com.lorrirel.base.web;

import com.atlassian.confluence.core.ContextPathHolder;
import com.atlassian.confluence.util.GeneralUtil;
import com.lorrirel.core.model.Context;

public class ActionHelperImpl implements ActionHelper {

    private final ContextPathHolder contextPathHolder;

    public ActionHelperImpl(ContextPathHolder contextPathHolder) {
        this.contextPathHolder = contextPathHolder;
    }

    @Override
    public String getSpreadsheetEditorUrl(Context context, String spreadsheetKey) {
        // For example, context path "/wiki", space key "DEV" and key "s1" give
        // "/wiki/lorrirel-base-plugin/spreadsheet-editor.action?key=DEV&spreadsheetId=s1".
        return contextPathHolder.getContextPath()+ "/lorrirel-base-plugin/spreadsheet-editor.action?key=" + GeneralUtil.urlEncode(context.getSpaceKey()) + "&spreadsheetId=" + GeneralUtil.urlEncode(spreadsheetKey);
    }

    @Override
    public String getQueryEditorUrl(Context context, String queryId) {
        return contextPathHolder.getContextPath() +"/lorrirel-base-plugin/query-editor.action?key=" + GeneralUtil.urlEncode(context.getSpaceKey()) + "&queryId=" + GeneralUtil.urlEncode(queryId);
    }
}
