/*
 * Wraps one JDBC connection with Spring's JdbcTemplate and turns every Spring DataAccessException
 * into a JdbcException that carries the failing SQL. The constructor turns auto-commit off, so
 * nothing is made permanent until commit is called, and every statement runs on that same
 * connection. The SQLStatement overloads of query and queryForOne unpack the SQL and an argument
 * array, then delegate to the string-based overloads. The timed query instead runs on a daemon
 * thread and waits on a FutureTask.
 */
package com.lorrirel.dialect.api;

import com.google.common.base.Throwables;
import com.lorrirel.dialect.exceptions.TimeoutException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ArgumentPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.SingleColumnRowMapper;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;

/**
 * One open JDBC connection, in a transaction (auto-commit off) that the owner commits or rolls
 * back. Every database error comes out as a JdbcException carrying the SQL.
 */
public class JdbcWrapper {
    /**
     * The same connection the template uses, so commit and rollback here end the work done through
     * the template.
     */
    private final Connection connection;
    private final JdbcTemplate template;

    public JdbcWrapper(Connection connection) {
        this.connection = connection;
        try {
            connection.setAutoCommit(false);
        } catch (SQLException e) {
            // No statement was running yet, so the SQL is null.
            throw new JdbcException(e.getMessage(), null, e);
        }
        // The true flag makes the data source hand out a proxy that ignores close, so the
        // template's close after each statement leaves the connection open for later statements
        // and for the final commit or rollback.
        this.template = new JdbcTemplate(new SingleConnectionDataSource(connection, true));
    }

    /** Runs a statement without arguments, typically DDL. */
    public void execute(String sql) {
        try {
            template.execute(sql);
        } catch (DataAccessException e) {
            throw translate(e, sql);
        }
    }

    /** Returns the number of rows changed. */
    public int update(String sql, Object... args) {
        try {
            return template.update(sql, args);
        } catch (DataAccessException e) {
            throw translate(e, sql);
        }
    }

    /** Runs an INSERT and returns the value generated for its "ID" column, or null. */
    public Object insert(final String sql, Object... args) {
        // Binds the args in order to the statement built below, as JdbcTemplate does for a plain
        // update.
        final ArgumentPreparedStatementSetter setter = new ArgumentPreparedStatementSetter(args);
        KeyHolder keys = new GeneratedKeyHolder();
        try {
            template.update(new PreparedStatementCreator() {
                @Override
                public PreparedStatement createPreparedStatement(Connection c) throws SQLException {
                    // Naming "ID" asks the driver to return that column's generated value into the
                    // key holder.
                    PreparedStatement statement = c.prepareStatement(sql, new String[] {"ID"});
                    setter.setValues(statement);
                    return statement;
                }
            }, keys);
        } catch (DataAccessException e) {
            throw translate(e, sql);
        }
        List<Map<String, Object>> list = keys.getKeyList();
        // Null when the driver returned no key row or an empty one; otherwise the first value of
        // the first row, so a key list [{ID=17}] gives 17.
        return list.isEmpty() || list.get(0).isEmpty() ? null : list.get(0).values().iterator().next();
    }

    /** Returns what the extractor returns. */
    @SuppressWarnings("unchecked")
    public <T> T query(String sql, ResultSetExtractor extractor, Object... args) {
        try {
            return (T) template.query(sql, extractor, args);
        } catch (DataAccessException e) {
            throw translate(e, sql);
        }
    }

    public <T> List<T> queryForList(String sql, RowMapper<T> mapper, Object... args) {
        try {
            return template.query(sql, mapper, args);
        } catch (DataAccessException e) {
            throw translate(e, sql);
        }
    }

    /**
     * Returns what the extractor returns. With a timeout (in seconds), the query runs in another
     * thread and is given the timeout as its query timeout; when the time is up, the thread is
     * interrupted and a TimeoutException thrown.
     */
    @SuppressWarnings("unchecked")
    public <T> T query(SQLStatement statement, final ResultSetExtractor extractor, final Long timeout) {
        final String sql = statement.sql();
        // A statement with null arguments runs with an empty array.
        final Object[] args = statement.getArguments() != null ? statement.getArguments().toArray() : new Object[0];
        // A null, zero or negative timeout means no limit, and the query runs on the calling
        // thread.
        if (timeout == null || timeout <= 0) {
            return query(sql, extractor, args);
        }

        FutureTask<T> task = new FutureTask<T>(new Callable<T>() {
            @Override
            public T call() {
                return (T) template.query(new PreparedStatementCreator() {
                    @Override
                    public PreparedStatement createPreparedStatement(Connection c) throws SQLException {
                        PreparedStatement prepared = c.prepareStatement(sql);
                        // The database-side timeout is the same number of seconds the caller waits
                        // below.
                        prepared.setQueryTimeout(timeout.intValue());
                        return prepared;
                    }
                }, new ArgumentPreparedStatementSetter(args), extractor);
            }
        });
        Thread thread = new Thread(task, "lorrirel-query");
        // A daemon thread does not keep the JVM alive if the query outlives its caller.
        thread.setDaemon(true);
        thread.start();
        try {
            // Blocks the caller for at most timeout seconds.
            return task.get(timeout, TimeUnit.SECONDS);
        } catch (java.util.concurrent.TimeoutException e) {
            // cancel(true) interrupts the worker thread. The exception thrown is the
            // com.lorrirel.dialect.exceptions one, wrapping the java.util.concurrent one.
            task.cancel(true);
            throw new TimeoutException(e);
        } catch (InterruptedException e) {
            task.cancel(true);
            // Restores the caller's interrupt flag, which catching InterruptedException cleared.
            Thread.currentThread().interrupt();
            throw new JdbcException("The query was interrupted", sql, e);
        } catch (ExecutionException e) {
            // A database error from the worker arrives wrapped in ExecutionException. Unwrapping
            // it gives callers the same JdbcException as the untimed path. Any other cause goes
            // through Throwables.propagate, which rethrows a RuntimeException or Error as is and
            // wraps anything else in a RuntimeException.
            if (e.getCause() instanceof DataAccessException) {
                throw translate((DataAccessException) e.getCause(), sql);
            }
            throw Throwables.propagate(e.getCause());
        }
    }

    /** The first column of the first row, or null if there is no row. */
    public <T> T queryForOne(SQLStatement statement, Class<T> type) {
        List<Object> args = statement.getArguments();
        return queryForOne(statement.sql(), type, args != null ? args.toArray() : new Object[0]);
    }

    /** The first column of the first row, or null if there is no row. */
    public <T> T queryForOne(String sql, Class<T> type, Object... args) {
        // Every row is mapped and only the first is kept. A result with more than one column fails
        // in the mapper and comes out as a JdbcException.
        List<T> list = queryForList(sql, new SingleColumnRowMapper<T>(type), args);
        return list.isEmpty() ? null : list.get(0);
    }

    public void commit() {
        try {
            connection.commit();
        } catch (SQLException e) {
            // "COMMIT" stands in the SQL field so the error shows which step failed.
            throw new JdbcException(e.getMessage(), "COMMIT", e);
        }
    }

    public void rollback() {
        try {
            connection.rollback();
        } catch (SQLException e) {
            throw new JdbcException(e.getMessage(), "ROLLBACK", e);
        }
    }

    private static JdbcException translate(DataAccessException e, String sql) {
        // Takes the message of the innermost cause (or of the exception itself when it has no
        // cause), so the user sees the underlying error text rather than Spring's wrapper message.
        return new JdbcException(e.getMostSpecificCause().getMessage(), sql, e);
    }
}
