/*
 * getConnectionDetails resolves the details for each context, createArtifacts turns them into a
 * DataSource and a dialect, and the result is cached by context string until clearCache or a
 * DatasourceUpdatedEvent drops it. execute opens one connection per outermost call, runs the init
 * SQL and selects or creates the context's schema. It then publishes the connection in a
 * ThreadLocal, upgrades the system tables the first time a datasource is used, runs the
 * transaction, and commits or rolls back. Nested calls on the same thread reuse the outer
 * connection and leave commit and rollback to it. Checked exceptions leave as runtime exceptions.
 */
package com.lorrirel.core.core;

import com.lorrirel.core.api.ConfigurationPersister;
import com.lorrirel.core.api.ConnectorHelper;
import com.lorrirel.core.api.LorriRelConnector;
import com.lorrirel.core.api.Transaction;
import com.lorrirel.core.api.UpgradeManager;
import com.lorrirel.core.api.exception.DisabledForThisContextException;
import com.lorrirel.core.api.exception.LorriRelException;
import com.lorrirel.core.api.exception.NoSchemaForThisContextException;
import com.lorrirel.core.api.exception.ReadOnlyForThisContextException;
import com.lorrirel.core.api.exception.TransactionIsIncompatibleException;
import com.lorrirel.core.api.model.AbstractDatasourceArtifacts;
import com.lorrirel.core.api.model.ConnectionDetails;
import com.lorrirel.core.api.model.DatasourceArtifacts;
import com.lorrirel.core.api.model.Mode;
import com.lorrirel.core.api.model.OpenConnection;
import com.lorrirel.core.api.model.events.DatasourceUpdatedEvent;
import com.lorrirel.core.model.Context;
import com.lorrirel.dialect.api.DDLDialect;
import com.lorrirel.dialect.api.JdbcException;
import com.lorrirel.dialect.api.JdbcWrapper;
import com.lorrirel.spi.SpiUtils;

import java.io.File;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.datasource.SimpleDriverDataSource;

/**
 * Resolves the datasource of each context (its own, else the default context's, else the factory
 * settings) and runs transactions on one JDBC connection of it.
 */
public class LorriRelConnectorImpl implements LorriRelConnector {
    private static final Logger log = LoggerFactory.getLogger(LorriRelConnectorImpl.class);

    /**
     * Schema of each space in the factory database and in the global datasource set by hand, e.g.
     * SPACE_DEV, or SPACE_PERSONAL_JOHN for ~john.
     */
    public static final String FACTORY_SCHEMA = "SPACE_[PERSONAL_]$spaceKey";
    /**
     * Captures the text inside a bracket pair; e.g. in SPACE_[PERSONAL_]$spaceKey group 1 is
     * PERSONAL_.
     */
    private static final Pattern PERSONAL_PART = Pattern.compile("\\[([^\\]]*)\\]");

    /** The connection open on this thread, so that a nested call reuses it. */
    private static final ThreadLocal<OpenConnection> current = new ThreadLocal<OpenConnection>();

    private final ConfigurationPersister configurationPersister;
    private final ConnectorHelper connectorHelper;
    private final SpiUtils spiUtils;
    private final UpgradeManager upgradeManager;

    /** DataSource and dialect of each context, by Context.asString(). */
    private final ConcurrentMap<String, AbstractDatasourceArtifacts> artifacts = new ConcurrentHashMap<String, AbstractDatasourceArtifacts>();

    public LorriRelConnectorImpl(ConfigurationPersister configurationPersister, ConnectorHelper connectorHelper, SpiUtils spiUtils, UpgradeManager upgradeManager) {
        this.configurationPersister = configurationPersister;
        this.connectorHelper = connectorHelper;
        this.spiUtils = spiUtils;
        this.upgradeManager = upgradeManager;
    }

    /** The context of the transaction open on this thread, or null. */
    static Context currentContext() {
        // Null outside execute, and after the finally block of execute has removed the connection.
        OpenConnection cnx = current.get();
        return cnx != null ? cnx.context() : null;
    }

    @Override
    public ConnectionDetails getConnectionDetails(Context context) {
        context.check();
        ConnectionDetails own = configurationPersister.getConnection(context);
        // The factory settings return whatever is stored, even null; any other context whose own
        // details are not INHERIT uses them as they are.
        if (context.isFactorySettings() || (own != null && own.getType() != ConnectionDetails.Type.INHERIT)) {
            return own;
        }
        // A named context with nothing stored is disabled (a disabled named context is never stored)
        if (own == null && context.isByName()) {
            return ConnectionDetails.createDisabled(context);
        }

        // The default context never looks up itself and goes straight to the factory settings, as
        // does a context whose default is missing or INHERIT. E.g. space DEV stored as INHERIT
        // with a DIRECT default gets the default's details; with an INHERIT default it gets the
        // factory's.
        ConnectionDetails parent = context.isDefault() ? null : configurationPersister.getConnection(Context.DEFAULT_CONTEXT);
        if (parent == null || parent.getType() == ConnectionDetails.Type.INHERIT) {
            parent = configurationPersister.getConnection(Context.FACTORY_SETTINGS);
        }
        if (parent == null) {
            // Nothing is configured yet: store the factory settings, as the space admin page does
            initializeConfiguration();
            parent = configurationPersister.getConnection(Context.FACTORY_SETTINGS);
            if (parent == null) {
                // Still null after the store: no details, which createArtifacts turns into
                // DISABLED.
                return null;
            }
        }
        // The mode is read directly on the details by the callers, so it is copied from the parent
        ConnectionDetails inherit = ConnectionDetails.createInherit(context, parent);
        return new ConnectionDetails.ConnectionDetailsBuilder(inherit).set(parent.getMode()).build();
    }

    @Override
    public void initializeConfiguration() {
        // Nothing is done once factory settings exist, so repeated calls are harmless.
        if (configurationPersister.getConnection(Context.FACTORY_SETTINGS) != null) {
            return;
        }
        // The HSQLDB file database lives in lorrirel/factorydb under the home directory given by
        // spiUtils.
        String path = new File(new File(spiUtils.getConfluenceHome(), "lorrirel"), "factorydb").getAbsolutePath();
        // MVCC transaction control, and write_delay=false so each commit is written out at once.
        String url = "jdbc:hsqldb:file:" + path + ";hsqldb.tx=MVCC;hsqldb.write_delay=false";
        // FACTORY_SCHEMA is the schema template, so each space gets its own schema inside the one
        // file database, read-write.
        configurationPersister.updateConnectionDetails(ConnectionDetails.createDirect(Context.FACTORY_SETTINGS,
                "org.hsqldb.jdbcDriver", "com.lorrirel.jdbc.dialect.HsqlDDLDialect", url, "SA", "",
                null, FACTORY_SCHEMA, null, null, Mode.READ_WRITE));
    }

    @Override
    public DDLDialect getDialect(Context context) {
        AbstractDatasourceArtifacts source = getArtifacts(context);
        // DISABLED artifacts raise DisabledForThisContextException rather than returning a
        // dialect.
        if (!(source instanceof DatasourceArtifacts)) {
            throw new DisabledForThisContextException(context);
        }
        return ((DatasourceArtifacts) source).dialect();
    }

    @Override
    public void clearCache() {
        // The next getArtifacts for each context rebuilds its artifacts from the stored details.
        artifacts.clear();
    }

    @Override
    public void on(DatasourceUpdatedEvent event) {
        Context context = event.context;
        // Every inheriting context depends on the default context and on the factory settings
        if (context == null || context.isDefault() || context.isFactorySettings()) {
            artifacts.clear();
        } else {
            // Any other context drops only its own entry.
            artifacts.remove(context.asString());
        }
    }

    /**
     * A DISABLED result is cached like any other, so a context stays disabled until clearCache or
     * a matching DatasourceUpdatedEvent.
     */
    private AbstractDatasourceArtifacts getArtifacts(Context context) {
        context.check();
        String key = context.asString();
        AbstractDatasourceArtifacts source = artifacts.get(key);
        if (source == null) {
            source = createArtifacts(context);
            artifacts.put(key, source);
        }
        return source;
    }

    private AbstractDatasourceArtifacts createArtifacts(Context context) {
        // Null details, e.g. when no factory settings could be stored, give DISABLED.
        ConnectionDetails details = getConnectionDetails(context);
        if (details == null) {
            return AbstractDatasourceArtifacts.DISABLED;
        }
        // An inheriting context connects with its parent's datasource, but keeps its own context
        ConnectionDetails source = details.getType() == ConnectionDetails.Type.INHERIT ? details.getParent() : details;
        DDLDialect dialect;
        DataSource ds;
        String info;
        switch (source.getType()) {
            case DIRECT:
                dialect = connectorHelper.getDialect(source.getDialect());
                // A blank driver field falls back to the dialect's driver class.
                String driverName = StringUtils.isBlank(source.getDriver()) ? dialect.getDriverName() : source.getDriver();
                Driver driver;
                try {
                    // Loaded through spiUtils with this class as reference and built with its
                    // no-argument constructor; any of the three failures becomes a
                    // LorriRelException naming the driver.
                    driver = (Driver) spiUtils.loadClass(driverName, getClass()).newInstance();
                } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
                    throw new LorriRelException("The JDBC driver can't be loaded: " + driverName, e);
                }
                // Spring's SimpleDriverDataSource opens a new physical connection on each
                // getConnection, with no pooling.
                ds = new SimpleDriverDataSource(driver, source.getUrl(), source.getUsername(), source.getPassword());
                // info is a label: the URL for a direct connection, or "jndi:" plus the name.
                info = source.getUrl();
                break;
            case JNDI:
                dialect = connectorHelper.getDialect(source.getDialect());
                ds = connectorHelper.getJndiDatasource(source.getJndiName());
                info = "jndi:" + source.getJndiName();
                break;
            // Any type other than DIRECT or JNDI gives DISABLED.
            default:
                return AbstractDatasourceArtifacts.DISABLED;
        }
        return new DatasourceArtifacts(info, details, ds, dialect);
    }

    @Override
    public <T> T execute(Context context, Mode mode, Transaction<T> transaction) {
        // Set only while an outermost execute is running on this thread.
        OpenConnection outer = current.get();
        if (outer != null) {
            // Nested call: it runs in the transaction of the outer call, which commits or rolls back
            if (!Context.same(outer.context(), context) || (mode == Mode.READ_WRITE && outer.isOpenInReadOnlyMode())) {
                throw new TransactionIsIncompatibleException();
            }
            // Shares the outer source and wrapper and keeps the outer read-only flag; it is built
            // with true where the outermost connection gets false.
            OpenConnection nested = new OpenConnection(outer.source(), outer.jdbcWrapper(), context, true, outer.isOpenInReadOnlyMode());
            try {
                return transaction.call(nested);
            } catch (Exception e) {
                // No rollback happens here; the outer call's handling decides the fate of the
                // whole transaction.
                throw asRuntimeException(e);
            }
        }

        AbstractDatasourceArtifacts abstractSource = getArtifacts(context);
        if (!(abstractSource instanceof DatasourceArtifacts)) {
            throw new DisabledForThisContextException(context);
        }
        DatasourceArtifacts source = (DatasourceArtifacts) abstractSource;
        DDLDialect dialect = source.dialect();
        // Writes need both the datasource's mode and the dialect's capability; if either is
        // missing the call fails before any connection opens.
        if (mode == Mode.READ_WRITE && (!source.is(Mode.READ_WRITE) || !dialect.isCapabilityReadwrite())) {
            throw new ReadOnlyForThisContextException(context);
        }

        Connection connection = null;
        JdbcWrapper jdbc = null;
        try {
            // Each outermost call takes its own connection and closes it in finally.
            connection = source.ds().getConnection();
            // The wrapper turns auto-commit off: the transaction ends with commit or rollback below
            jdbc = new JdbcWrapper(connection);
            // The init SQL runs on every new connection, before the schema is selected.
            if (StringUtils.isNotBlank(source.initSQL())) {
                jdbc.execute(source.initSQL());
            }

            String schema = schemaName(source.schema(), context, dialect);
            if (schema != null) {
                // A missing schema is created only in READ_WRITE; a read-only call fails with
                // NoSchemaForThisContextException instead.
                if (!dialect.hasSchema(jdbc, schema)) {
                    if (mode != Mode.READ_WRITE) {
                        throw new NoSchemaForThisContextException(context, schema);
                    }
                    dialect.createSchema(jdbc, schema);
                }
                dialect.setDefaultSchema(jdbc, schema);
            }

            OpenConnection cnx = new OpenConnection(source, jdbc, context, false, mode == Mode.READ_ONLY);
            // Published only after the schema is ready, so nested calls see a fully set up
            // connection.
            current.set(cnx);

            // Creates or upgrades the system tables, once per datasource of a context
            if (source.getSchemaVersion() == null) {
                // Runs with the ThreadLocal set, so calls made during it nest. It is committed on
                // its own before the transaction, so a failing transaction does not undo it, and
                // the version is stored only after that commit, so a failed upgrade is retried on
                // the next call.
                UpgradeManager.SchemaVersion version = upgradeManager.upgrade(cnx);
                connection.commit();
                source.setSchemaVersion(version);
            }

            // A null result is returned after the commit, as TransactionVoid produces.
            T result = transaction.call(cnx);
            connection.commit();
            return result;
        } catch (Exception e) {
            // Rollback failures are only logged, so the original exception is the one rethrown.
            if (connection != null) {
                try {
                    connection.rollback();
                } catch (SQLException | RuntimeException re) {
                    log.warn("Rollback failed for " + context, re);
                }
            }
            throw asRuntimeException(e);
        } finally {
            // Cleared before the close SQL and the close, so the next call on this thread starts a
            // new outermost transaction even when closing fails.
            current.remove();
            if (connection != null) {
                // The close SQL runs only if the wrapper was built; a RuntimeException from it is
                // logged, and the connection is still closed.
                if (jdbc != null && StringUtils.isNotBlank(source.closeSQL())) {
                    try {
                        jdbc.execute(source.closeSQL());
                    } catch (RuntimeException e) {
                        log.warn("The close SQL failed for " + context, e);
                    }
                }
                try {
                    connection.close();
                } catch (SQLException e) {
                    log.warn("Closing the connection failed for " + context, e);
                }
            }
        }
    }

    /**
     * The schema of the context: "$spaceKey" is replaced with the space key (or the name of a
     * named context), and a part in brackets is kept only for personal spaces (~key). Null when no
     * schema is set, so the connection's default schema is used.
     */
    static String schemaName(String template, Context context, DDLDialect dialect) {
        if (StringUtils.isBlank(template)) {
            return null;
        }
        // Space contexts use the space key and others their name; a null key becomes empty.
        String key = StringUtils.defaultString(context.isBySpace() ? context.getSpaceKey() : context.getName());
        // E.g. with SPACE_[PERSONAL_]$spaceKey, key ~john gives SPACE_PERSONAL_john and key DEV
        // gives SPACE_DEV, before makeSchemaName applies the dialect's rules.
        boolean personal = key.startsWith("~");
        if (personal) {
            key = key.substring(1);
        }
        Matcher matcher = PERSONAL_PART.matcher(template);
        // Every bracket pair is handled: with "$1" its inner text stays, otherwise the whole
        // group, brackets included, is dropped.
        String name = matcher.replaceAll(personal ? "$1" : "");
        // String.replace is literal, not a regex, and replaces every occurrence.
        name = name.replace("$spaceKey", key);
        return dialect.makeSchemaName(name);
    }

    /**
     * RuntimeExceptions pass unchanged, an SQLException becomes a JdbcException keeping its
     * message and cause, and any other exception is wrapped in a LorriRelException.
     */
    private static RuntimeException asRuntimeException(Exception e) {
        if (e instanceof RuntimeException) {
            return (RuntimeException) e;
        }
        if (e instanceof SQLException) {
            return new JdbcException(e.getMessage(), null, e);
        }
        return new LorriRelException(e);
    }
}
