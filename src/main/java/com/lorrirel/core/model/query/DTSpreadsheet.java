/*
 * A mutable dynamic table whose label, table name, SQL and DDL come from outside, through either
 * the full constructor or the setters. It has no parameters, form, cache or timeout, and its SQL
 * is returned verbatim.
 */
package com.lorrirel.core.model.query;

import com.lorrirel.core.model.SystemColumnsMode;
import com.lorrirel.core.model.UserParameter;
import com.lorrirel.dialect.api.ResolvedDialect;
import com.lorrirel.dialect.api.SQLStatement;
import com.lorrirel.dialect.model.DDLTable;
import com.lorrirel.dialect.model.TotalColumn;

import java.util.List;

public class DTSpreadsheet extends AbstractDynamicTable {
    private String label;
    private String tablename;
    private String sql;
    private DDLTable ddl;

    public DTSpreadsheet(String label, String tablename, String sql, DDLTable ddl) {
        this.label = label;
        this.tablename = tablename;
        this.sql = sql;
        this.ddl = ddl;
    }

    public DTSpreadsheet() {
    }

    @Override
    public SQLStatement getStatement(ResolvedDialect jdbc) {
        return new SQLStatement(sql);
    }

    @Override
    public DynamicTableInstance createInstance(boolean includeFormulas) {
        return new DynamicTableInstance(this, includeFormulas);
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getTablename() {
        return tablename;
    }

    @Override
    public Long getTimeout() {
        return null;
    }

    public void setTablename(String tablename) {
        this.tablename = tablename;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    @Override
    public DDLTable getDDL() {
        return ddl;
    }

    public void setDDL(DDLTable ddl) {
        this.ddl = ddl;
    }

    @Override
    public List<TotalColumn> getTotals() {
        // Totals come from the DDL table, so a non-null DDL must be set before this is called.
        return ddl.getTotals();
    }

    @Override
    public SystemColumnsMode getSystemColumnsMode() {
        // Fixed at JUST_USE, so DynamicTableInstance never adds the LORRIREL_ID and
        // LORRIREL_POSITION aliases for a spreadsheet. It can select "*" whenever there are no
        // formulas.
        return SystemColumnsMode.JUST_USE;
    }

    @Override
    public List<UserParameter> getUserParameters() {
        return null;
    }

    @Override
    public boolean isUseForm() {
        return false;
    }

    @Override
    public boolean isCached() {
        return false;
    }
}
