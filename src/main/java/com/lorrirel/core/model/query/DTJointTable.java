/*
 * Adapts a joint-table definition so DynamicTableInstance can read it. Most getters forward live
 * to the JointTable, while the DDL table is built once, here in the constructor. The SQL is passed
 * on verbatim, with no parameter substitution.
 */
package com.lorrirel.core.model.query;

import com.lorrirel.core.model.SystemColumnsMode;
import com.lorrirel.core.model.UserParameter;
import com.lorrirel.core.model.joints.JointTable;
import com.lorrirel.dialect.api.ResolvedDialect;
import com.lorrirel.dialect.api.SQLStatement;
import com.lorrirel.dialect.model.DDLTable;
import com.lorrirel.dialect.model.TablePerm;
import com.lorrirel.dialect.model.TotalColumn;

import java.util.List;

public class DTJointTable extends AbstractDynamicTable {
    private final JointTable delegate;
    private final String tablename;
    private final DDLTable ddl;

    /**
     * The table name is the joint table's key with no prefix, and the DDL carries only the save
     * permission. Columns are copied only when the delegate already defines them; otherwise the
     * DDL stays empty until a preflight fills it.
     */
    public DTJointTable(JointTable delegate) {
        this.delegate = delegate;
        this.tablename = delegate.getKey();
        this.ddl = new DDLTable(false, tablename, delegate.getLabel())
                .withPerms(TablePerm.Q_SAVE)
                .withCustomEmptyMessage(delegate.getCustomEmptyMessage());
        if (delegate.getDdlCols() != null) {
            ddl.setColumns(delegate.getDdlCols());
        }
        ddl.setTotals(delegate.getTotals());
    }

    @Override
    public DynamicTableInstance createInstance(boolean includeFormulas) {
        return new DynamicTableInstance(this, includeFormulas);
    }

    @Override
    public SQLStatement getStatement(ResolvedDialect jdbc) {
        return new SQLStatement(this.delegate.getSql());
    }

    public JointTable getDelegate() {
        return delegate;
    }

    public DDLTable getDDL() {
        return ddl;
    }

    @Override
    public String getLabel() {
        return delegate.getLabel();
    }

    @Override
    public String getTablename() {
        return tablename;
    }

    @Override
    public List<TotalColumn> getTotals() {
        return delegate.getTotals();
    }

    @Override
    public SystemColumnsMode getSystemColumnsMode() {
        return delegate.getSystemColumnsMode();
    }

    @Override
    public Long getTimeout() {
        return delegate.getTimeout();
    }

    @Override
    public List<UserParameter> getUserParameters() {
        // There are no user parameters, so the hashCode in DynamicTableInstance adds nothing for
        // them.
        return null;
    }

    @Override
    public boolean isUseForm() {
        return delegate.isUseForm();
    }

    @Override
    public boolean isCached() {
        return delegate.isUseCache();
    }
}
