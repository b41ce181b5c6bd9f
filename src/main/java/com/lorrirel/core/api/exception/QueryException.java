/*
 * Checked exception that keeps the SQL involved, either as given or built from an SQLStatement
 * with its bound arguments; the no-argument constructor leaves it null.
 */
package com.lorrirel.core.api.exception;

import com.lorrirel.dialect.api.SQLStatement;

public class QueryException extends Exception
{
    private final String sql;
    public QueryException()
    {
        sql = null;
        
    }
    public QueryException(String message, Throwable cause, String sql)
    {
        super(message, cause);
        this.sql = sql;
    }

    public QueryException(String message, String sql)
    {
        super(message);
        this.sql = sql;
    }

    public QueryException(String message, SQLStatement sql)
    {
        super(message);
        this.sql = asString(sql);
    }

    private static String asString(SQLStatement sql)
    {
        // For sql "select * from t where a=? and b=?" with arguments 5 and null this gives
        // "[select * from t where a=? and b=?, ?=5, ?=null]"; a null argument list gives only the
        // SQL in brackets.
        StringBuilder sb = new StringBuilder("[");
        sb.append(sql.sql());
        if (sql.getArguments() != null) for (Object arg : sql.getArguments())
        {
            if (arg == null) sb.append(", ?=null");
            else sb.append(", ?=").append(arg.toString());
        }
        sb.append("]");
        return sb.toString();
    }

    public QueryException(Throwable cause, String sql)
    {
        super(cause);
        this.sql = sql;
    }

    public QueryException(SQLStatement sql, Throwable cause)
    {
        super(cause);
        this.sql = asString(sql);
    }

    public String getSql()
    {
        return sql;
    }
}
