/*
 * Contract for building editor links to spreadsheets and queries in a context.
 */
package com.lorrirel.base.web;

import com.lorrirel.core.model.Context;

public interface ActionHelper {

    String getSpreadsheetEditorUrl(Context context, String spreadsheetKey);

    String getQueryEditorUrl(Context context, String queryId);

}
