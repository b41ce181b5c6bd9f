/*
 * Wraps a saved Query and the user's parameter values as a dynamic table. getStatement builds a
 * fresh statement from the query SQL on each call and runs replaceUserParameters on it, so
 * substituted values never reach the Query itself. setSystemColumnsMode writes through to the
 * delegate, so every holder of the same Query object sees the new mode.
 */
package com.lorrirel.core.model.query;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.lorrirel.core.model.SystemColumnsMode;
import com.lorrirel.core.model.UserParameter;
import com.lorrirel.dialect.api.ResolvedDialect;
import com.lorrirel.dialect.api.SQLStatement;
import com.lorrirel.dialect.model.DDLTable;
import com.lorrirel.dialect.model.TablePerm;
import com.lorrirel.dialect.model.TotalColumn;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.NotImplementedException;

public class DTQuery extends AbstractDynamicTable {
    private final Query delegate;
    private final DDLTable ddl;
    private final List<UserParameter> userParameterValues;
    private final String tablename;

    public DTQuery(Query delegate, List<UserParameter> userParameterValues) {
        this.delegate = delegate;
        this.userParameterValues = userParameterValues;
        // A null key yields just "QUERY-"; key "42" gives "QUERY-42".
        this.tablename = "QUERY-" + Objects.firstNonNull(delegate.getKey(), "");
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
        SQLStatement statement = new SQLStatement(this.delegate.getSql());
        replaceUserParameters(statement, userParameterValues);
        return statement;
    }

    @Override
    public DDLTable getDDL() {
        return ddl;
    }

    @Override
    public String getLabel() {
        return this.delegate.getLabel();
    }

    @Override
    public String getTablename() {
        return this.tablename;
    }

    @Override
    public List<TotalColumn> getTotals() {
        return this.delegate.getTotals();
    }

    @Override
    public SystemColumnsMode getSystemColumnsMode() {
        return this.delegate.getSystemColumnsMode();
    }

    public void setSystemColumnsMode(SystemColumnsMode mode) {
        this.delegate.setSystemColumnsMode(mode);
    }

    @Override
    public List<UserParameter> getUserParameters() {
        return userParameterValues;
    }

    @Override
    public boolean isUseForm() {
        return this.delegate.isUseForm();
    }

    @Override
    public Long getTimeout() {
        return delegate.getTimeout();
    }

    @Override
    public boolean isCached() {
        return delegate.isUseCache();
    }

    public Query getDelegate() {
        return delegate;
    }

    /**
     * Replace all parameters in the form of $name or $!name in the string.
     *
     * <p>The former will escape with single quotes, and the latter won't.
     * A parameter named ? is added as a statement argument instead. Longer names are replaced
     * first, so that $a does not replace the start of $ab.</p>
     * @param statementBuilder the SQL with the parameters.
     * @param parameters the parameters to apply, may be null.
     */
    static public boolean replaceUserParameters(SQLStatement statementBuilder, List<UserParameter> parameters) {
        if (parameters == null) {
            return true;
        }
        String sql = statementBuilder.sql();

        // A built-in is named without its "$!" or "$"
        List<UserParameter> longestFirst = Lists.newArrayList(parameters);
        // Sorting a copy by effective length makes longer placeholders replace before their
        // prefixes. A built-in counts two extra characters because its name lacks the "$!" prefix:
        // built-in "user" ranks as 6, ahead of "$ab" at 3. The sort is stable, so "?" parameters
        // keep their given order, which is the order their arguments are added.
        Collections.sort(longestFirst, new Comparator<UserParameter>() {
            @Override
            public int compare(UserParameter o1, UserParameter o2) {
                return (o2.getName().length() + (o2.isBuiltIn() ? 2 : 0)) - (o1.getName().length() + (o1.isBuiltIn() ? 2 : 0));
            }
        });
        for (UserParameter p : longestFirst) {
            final String key = p.getName();
            String value = p.getValueOrDefault();
            // Parameters without value are left untouched, except built-in ones which become empty
            if (value == null) {
                if (!p.isBuiltIn()) {
                    continue;
                }
                value = "";
            }
            // A "?" value is bound as a statement argument rather than spliced into the text, so
            // it is not quote-escaped.
            if (key.equals("?")) {
                statementBuilder.addArgument(value);

            } else if (p.isBuiltIn()) {
                // The "$!" form is replaced before escaping, so it gets the raw value, while the
                // "$" form gets single quotes doubled (O'Brien becomes O''Brien). Pattern.quote
                // and Matcher.quoteReplacement keep "$" and backslashes literal on both sides.
                sql = sql.replaceAll(Pattern.quote("$!"+key), Matcher.quoteReplacement(value));
                value = value.replaceAll("'", "''");
                sql = sql.replaceAll(Pattern.quote("$" + key), Matcher.quoteReplacement(value));
            } else if (key.startsWith("$!")) {
                // This test must come before the "$" test, because a "$!" name also starts with
                // "$". The value goes in unescaped.
                sql = sql.replaceAll(Pattern.quote(key), Matcher.quoteReplacement(value));
            } else if (key.startsWith("$")) {
                value = value.replaceAll("'", "''");
                sql = sql.replaceAll(Pattern.quote(key), Matcher.quoteReplacement(value));
            } else {
                // Arguments already added for "?" parameters stay on the statement when this is
                // thrown. No text substitution is kept, because sql is stored only after the loop.
                throw new NotImplementedException("User Parameters can only be ? or start with $ or $!");
            }
        }
        statementBuilder.sql(sql);
        return true;
    }
}
