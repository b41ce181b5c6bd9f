package com.lorrirel.core.model.query;

import com.lorrirel.core.model.SystemColumnsMode;
import com.lorrirel.core.model.UserParameter;
import com.lorrirel.dialect.api.ResolvedDialect;
import com.lorrirel.dialect.api.SQLStatement;
import com.lorrirel.dialect.model.DDLTable;
import com.lorrirel.dialect.model.TotalColumn;

import java.io.Serializable;
import java.util.List;

/**
 * Only table definition. Does not contain instances parameters such as maxRows.
 * <p>The parent can be one of :</p>
 * <ul>
 *     <li>{@code JointTable}</li>
 *     <li>{@code Query}</li>
 *     <li>{@code Spreadsheet}</li>
 * </ul>
 */
public abstract class AbstractDynamicTable implements Serializable {

    public abstract SQLStatement getStatement(ResolvedDialect jdbc);

    public abstract DDLTable getDDL();

    public abstract String getLabel();

    public abstract String getTablename();

    public abstract List<TotalColumn> getTotals();

    public abstract SystemColumnsMode getSystemColumnsMode();

    public abstract Long getTimeout();

    public abstract DynamicTableInstance createInstance(boolean includeFormulas);

    public abstract List<UserParameter> getUserParameters();

    public abstract boolean isUseForm();

    public abstract boolean isCached();
}
