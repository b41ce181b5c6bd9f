/*
 * Before any test runs, two named contexts are stored on one in-memory HSQLDB URL: a read-write
 * one, and a read-only one whose schema does not exist. After the tests, both are replaced with
 * disabled details. The tests reach the shared static connector through run and expect. They check
 * which exception each context and mode raises, that a nested call reuses the outer connection,
 * that a failed transaction is rolled back, and that a space with nothing stored falls through to
 * the factory datasource.
 */
package com.lorrirel.core.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.lorrirel.HostTestSupport;
import com.lorrirel.core.api.ConfigurationPersister;
import com.lorrirel.core.api.LorriRelConnector;
import com.lorrirel.core.api.Transaction;
import com.lorrirel.core.api.exception.DisabledForThisContextException;
import com.lorrirel.core.api.exception.NoSchemaForThisContextException;
import com.lorrirel.core.api.exception.ReadOnlyForThisContextException;
import com.lorrirel.core.api.exception.TransactionIsIncompatibleException;
import com.lorrirel.core.api.model.ConnectionDetails;
import com.lorrirel.core.api.model.Mode;
import com.lorrirel.core.api.model.OpenConnection;
import com.lorrirel.core.model.Context;

/** The connector's rules on named contexts backed by an in-memory HSQLDB. */
public class ConnectorRulesTest extends HostTestSupport {
    /**
     * The dialect is given as a class name string, in the same way as the driver.
     */
    private static final String HSQL = "com.lorrirel.jdbc.dialect.HsqlDDLDialect";
    private static final String URL = "jdbc:hsqldb:mem:connector-rules";
    private static final Context RW = Context.byName("connector-rw");
    private static final Context RO = Context.byName("connector-ro");
    /**
     * Stays null until datasources runs, so every test depends on the class setup having run
     * first.
     */
    private static LorriRelConnector connector;

    @BeforeClass
    public static void datasources() throws Exception {
        ConfigurationPersister persister = host().getContainer().get(ConfigurationPersister.class);
        persister.updateConnectionDetails(ConnectionDetails.createDirect(RW, "org.hsqldb.jdbcDriver", HSQL, URL, "SA", "", null, null, null, null, Mode.READ_WRITE));
        // Naming a schema that does not exist is what makes a read-only call on RO fail with
        // NoSchemaForThisContextException.
        persister.updateConnectionDetails(ConnectionDetails.createDirect(RO, "org.hsqldb.jdbcDriver", HSQL, URL, "SA", "", null, "NO_SUCH_SCHEMA", null, null, Mode.READ_ONLY));
        connector = host().getContainer().get(LorriRelConnector.class);
    }

    /** A disabled named context is not stored: the two datasources are gone. */
    @AfterClass
    public static void removeDatasources() throws Exception {
        // Storing disabled details is how a named context is removed.
        host().getContainer().get(ConfigurationPersister.class).updateConnectionDetails(ConnectionDetails.createDisabled(RW));
        host().getContainer().get(ConfigurationPersister.class).updateConnectionDetails(ConnectionDetails.createDisabled(RO));
    }

    private static <T> T run(Context context, Mode mode, Transaction<T> tx) {
        return connector.execute(context, mode, tx);
    }

    /**
     * Runs a transaction that does nothing and requires it to throw exactly the given class,
     * because assertEquals on getClass rejects subclasses. fail throws an AssertionError, which is
     * not a RuntimeException, so a call that succeeds escapes the catch and fails the test.
     */
    private static void expect(Class<? extends Exception> type, Context context, Mode mode) {
        try {
            run(context, mode, new Transaction<Object>() {
                @Override
                public Object call(OpenConnection cnx) {
                    return null;
                }
            });
            fail(type.getSimpleName() + " expected");
        } catch (RuntimeException e) {
            assertEquals(type, e.getClass());
        }
    }

    /** The default context inherits too, so the new personal space ~t6 gets the factory datasource and its own schema. */
    @Test
    public void aSpaceWithNothingStoredInheritsTheFactoryDatasourceAndGetsItsSchemaOnTheFirstWrite() throws Exception {
        ConfigurationPersister persister = host().getContainer().get(ConfigurationPersister.class);
        // The current default details are saved so the finally block can put them back.
        ConnectionDetails global = persister.getConnection(Context.DEFAULT_CONTEXT);
        // With the default context set to inherit too, the space has nothing of its own to use
        // above the factory settings.
        persister.updateConnectionDetails(ConnectionDetails.createInherit(Context.DEFAULT_CONTEXT, null));
        try {
            Context space = Context.bySpace("~t6");
            ConnectionDetails details = connector.getConnectionDetails(space);
            assertEquals(ConnectionDetails.Type.INHERIT, details.getType());
            assertEquals(Mode.READ_WRITE, details.getMode());
            assertTrue(details.getParent().getContext().isFactorySettings() && details.getParent().getUrl().contains("factorydb"));
            // A read-only call made before any write fails, because reading does not create the
            // space's schema.
            expect(NoSchemaForThisContextException.class, space, Mode.READ_ONLY);
            Transaction<String> schema = new Transaction<String>() {
                @Override
                public String call(OpenConnection cnx) {
                    return cnx.jdbcWrapper().queryForOne("SELECT CURRENT_SCHEMA FROM (VALUES(0))", String.class);
                }
            };
            // The first read-write call creates SPACE_PERSONAL_t6 and makes it current. The
            // read-only call after it then finds the same schema.
            assertEquals("SPACE_PERSONAL_t6", run(space, Mode.READ_WRITE, schema));
            assertEquals("SPACE_PERSONAL_t6", run(space, Mode.READ_ONLY, schema));
        } finally {
            // If nothing had been stored for the default context, an inherit entry is written in
            // its place.
            persister.updateConnectionDetails(global != null ? global : ConnectionDetails.createInherit(Context.DEFAULT_CONTEXT, null));
        }
    }

    @Test
    public void disabledReadOnlyAndSchemalessContextsAreRefused() {
        // A name that was never stored counts as disabled.
        expect(DisabledForThisContextException.class, Context.byName("connector-nothing-stored"), Mode.READ_ONLY);
        expect(ReadOnlyForThisContextException.class, RO, Mode.READ_WRITE);
        expect(NoSchemaForThisContextException.class, RO, Mode.READ_ONLY);
    }

    @Test
    public void aNestedCallReusesTheConnectionUnlessItIsIncompatible() {
        run(RW, Mode.READ_ONLY, new Transaction<Void>() {
            @Override
            public Void call(final OpenConnection outer) {
                // The inner call on the same context and a compatible mode gets back the outer
                // call's wrapper instance itself.
                assertSame(outer.jdbcWrapper(), run(RW, Mode.READ_ONLY, new Transaction<Object>() {
                    @Override
                    public Object call(OpenConnection inner) {
                        return inner.jdbcWrapper();
                    }
                }));
                // Inside a read-only transaction, asking for read-write on the same context is
                // refused, and so is asking for another context (147).
                expect(TransactionIsIncompatibleException.class, RW, Mode.READ_WRITE);
                expect(TransactionIsIncompatibleException.class, RO, Mode.READ_ONLY);
                return null;
            }
        });
    }

    @Test
    public void aFailingTransactionRollsBackAndRethrows() {
        run(RW, Mode.READ_WRITE, new Transaction<Void>() {
            @Override
            public Void call(OpenConnection cnx) {
                // The table is created in its own transaction, which commits, so it is still there
                // after the failing insert below is rolled back.
                cnx.jdbcWrapper().execute("CREATE TABLE ROLLED_BACK (ID INT)");
                return null;
            }
        });
        final IllegalStateException failure = new IllegalStateException("fails");
        try {
            run(RW, Mode.READ_WRITE, new Transaction<Void>() {
                @Override
                public Void call(OpenConnection cnx) {
                    cnx.jdbcWrapper().update("INSERT INTO ROLLED_BACK VALUES (?)", 1);
                    // The same instance must come back out of execute, and assertSame checks that
                    // it was not wrapped.
                    throw failure;
                }
            });
            fail();
        } catch (IllegalStateException e) {
            assertSame(failure, e);
        }
        // A count of 0 shows that the insert made before the throw was rolled back.
        assertEquals(Long.valueOf(0), run(RW, Mode.READ_ONLY, new Transaction<Long>() {
            @Override
            public Long call(OpenConnection cnx) {
                return cnx.jdbcWrapper().queryForOne("SELECT COUNT(*) FROM ROLLED_BACK", Long.class);
            }
        }));
    }
}
