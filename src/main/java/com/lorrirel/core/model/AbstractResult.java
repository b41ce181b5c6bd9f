/*
 * Carries one result set together with what was used to build and show it: row data, totals,
 * pagination, column metadata, user parameters, order-by clause, error message, system-column mode
 * and a form flag. The constructor stores each argument by reference, and the getters hand back
 * the same objects, so callers share the lists and can change them. Only getTableDef and
 * isUseCache reach into the source table, so both need a non-null original.
 */
package com.lorrirel.core.model;

import com.lorrirel.core.model.query.AbstractDynamicTable;
import com.lorrirel.core.model.spreadsheet.Pagination;
import com.lorrirel.dialect.model.DDLColumn;
import com.lorrirel.dialect.model.DDLTable;
import com.lorrirel.spi.models.Tuple;

import java.io.Serializable;
import java.util.List;

public class AbstractResult implements Serializable {
    final AbstractDynamicTable original;
    /**
     * Each element is an array of string lists, not a flat row of strings.
     */
    final List<List<String>[]> data;
    final List<Tuple.Truple<Integer, String, String>> totals;
    final Pagination pagination;
    final List<DDLColumn> metadata;
    final List<UserParameter> userParameters;
    final String orderByClause;
    final String errorMessage;
    final SystemColumnsMode systemColumnsMode;
    final boolean useForm;


    /**
     * The parameter order differs from the field order: useForm sits between userParameters and
     * orderByClause.
     */
    public AbstractResult(AbstractDynamicTable original, List<List<String>[]> data, List<Tuple.Truple<Integer, String, String>> totals, Pagination pagination,
                          List<DDLColumn> metadata, List<UserParameter> userParameters, boolean useForm, String orderByClause, String errorMessage,
                          SystemColumnsMode systemColumnsMode) {
        this.original = original;
        this.data = data;
        this.totals = totals;
        this.pagination = pagination;
        this.metadata = metadata;
        this.userParameters = userParameters;
        this.useForm = useForm;
        this.orderByClause = orderByClause;
        this.errorMessage = errorMessage;
        this.systemColumnsMode = systemColumnsMode;
    }

    public List<List<String>[]> getData() {
        return data;
    }

    public List<DDLColumn> getMetadata() {
        return metadata;
    }

    public List<Tuple.Truple<Integer, String, String>> getTotals() {
        return totals;
    }

    public Pagination getPagination() {
        return pagination;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public SystemColumnsMode getSystemColumnsMode() {
        return systemColumnsMode;
    }

    public List<UserParameter> getUserParameters() {
        return userParameters;
    }

    /**
     * Calls setColumns on the DDLTable that getDDL returns, so whether the original's definition
     * changes too depends on whether getDDL hands out a shared instance.
     */
    public DDLTable getTableDef() {
        DDLTable ddl = original.getDDL();

        // The result's columns replace those of the original definition
        ddl.setColumns(metadata);
        return ddl;
    }


    public String getOrderByClause() {
        return orderByClause;
    }

    public boolean isUseForm() {
        return useForm;
    }

    public boolean isUseCache() {
        return original.isCached();
    }
}
