/*
 * Drives a space's database monitoring pages through three actions: listing activity, showing one
 * running query and terminating one. Each action resolves the space context and stops with an
 * action error when the connection details are missing or disabled or the user lacks admin
 * permission. It then runs its work through the connector in a transaction. Results land in fields
 * the view reads through getters, and the process id arrives through setId. Listing also needs the
 * dialect's monitoring capability and a PostgreSQL server of version 9.2 or later.
 */
package com.lorrirel.base.web;

import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.lorrirel.base.api.LorriRelPermissionManager;
import com.lorrirel.core.api.LorriRelConnector;
import com.lorrirel.core.api.Transaction;
import com.lorrirel.core.api.model.ConnectionDetails;
import com.lorrirel.core.api.model.Mode;
import com.lorrirel.core.api.model.OpenConnection;
import com.lorrirel.core.model.Context;
import com.lorrirel.dialect.api.DDLDialect;
import com.lorrirel.dialect.api.ResolvedDialect;
import com.lorrirel.dialect.model.monitoring.Cursor;
import com.lorrirel.dialect.model.monitoring.Lock;
import com.lorrirel.dialect.model.monitoring.RunningQuery;
import com.lorrirel.spi.models.Tuple;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Monitors the running queries, locks and cursors of the database of a space.
 */
@SuppressWarnings("serial")
public class MonitorIndexAction extends AbstractSpaceAction {

	protected static final Logger log = LoggerFactory.getLogger(MonitorIndexAction.class);

	private LorriRelConnector connector;
    private LorriRelPermissionManager lorriRelPermissionManager;

	/** Connection details of the current space */
	private ConnectionDetails details;

    /**
     * Filled by the actions for the view; each stays null until an action that sets it succeeds.
     */
    private List<RunningQuery> runningQueries;
    private List<Lock> locks;
    private List<Cursor> cursors;
    private RunningQuery runningQuery;
    /**
     * Process id from the request. doList and doDetailRunningQuery pass it to the activity query,
     * and doKillRunningQuery requires it.
     */
    private Long id;
    private List<Map<String, String>> blockingActivity;

    /**
	 * Lists the running queries, locks, cursors and blocking activity.
	 */
	public String doList() {
		

		// The context is by space
		Context context = context();
		// A missing connection and an explicitly disabled one are handled the same way.
		this.details = connector.getConnectionDetails(context);
		if (details == null || details.getType() == ConnectionDetails.Type.DISABLED) {
			addActionError("Play SQL is disabled on this space");
			return ERROR;
		}
        
		// If the monitoring capability is not set
		DDLDialect dialect = connector.getDialect(context);
        // Checked before permission, so a user whose dialect lacks monitoring sees the capability
        // error even without admin rights.
        if(!dialect.isCapabilityMonitoring()) {
            addActionError("The monitoring capability is not available for "+dialect.getDialectI18nName());
            return ERROR;
        }
        
    	// Admin permission on the space context is required by every monitoring action.
    	LorriRelPermissionManager.HasPermission perm = lorriRelPermissionManager.hasPermission(AuthenticatedUserThreadLocal.getUser(), context, LorriRelPermissionManager.Type.ADMIN);
    	if (!perm.hasPermission()) {
    		addActionError("You need administrative permissions to view the table index");
    		return ERROR;
    	}
        
		// Check that the PostgreSQL version is at least 9.2, or else it won't work
        // We could use "SHOW server_version_num" instead to compare, but instead we check
        // the major and minor separately
        final Pattern POSTGRES_VERSION = Pattern.compile("^([0-9]+)\\.([0-9]+)(|[^0-9].*)");
        // The version check runs inside the transaction so it queries the same connection the
        // monitoring calls then use.
        try {
            Tetruple<List<RunningQuery>, List<Lock>, List<Cursor>, List<Map<String,String>>> results = connector.execute(context, Mode.READ_ONLY, new Transaction<Tetruple<List<RunningQuery>, List<Lock>, List<Cursor>, List<Map<String,String>>>>() {
                @Override
                public Tetruple<List<RunningQuery>, List<Lock>, List<Cursor>, List<Map<String,String>>> call(OpenConnection cnx) throws Exception {
                    ResolvedDialect jdbc = cnx.jdbc();

                    // A null answer, or one the pattern cannot read, aborts with
                    // WrongVersionException, which is caught below and shown as an action error.
                    String version = cnx.jdbcWrapper().queryForOne("SHOW SERVER_VERSION", String.class);
                    if (version == null) {
                        throw new WrongVersionException("The PostgreSQL server didn't tell its version");
                    }
                    Matcher matcher = POSTGRES_VERSION.matcher(version);
                    if (!matcher.find()) {
                        throw new WrongVersionException("Couldn't parse PostgreSQL version number: "+version);
                    }
                    // The pattern takes the leading major and minor numbers and allows any
                    // non-digit suffix. "9.2.4" gives 9 and 2 and passes, "9.1" fails, "10.1"
                    // passes on its major alone, and "9.6beta1" reads as 9 and 6.
                    int major = Integer.parseInt(matcher.group(1));
                    int minor = Integer.parseInt(matcher.group(2));
                    // Version must be >= 9.2
                    if (major >= 9 && (major != 9 || minor >= 2)) {
                        // All four lists are read in one transaction and handed back together in a
                        // Tetruple, since call returns a single value.
                        List<RunningQuery> runningQueries = jdbc.getMonitoringActivity(id); // only get for current ID
                        List<Lock> locks = jdbc.getMonitoringLocks();
                        List<Cursor> cursors = jdbc.getMonitoringCursors();
                    	List<Map<String,String>> blockingActivity = jdbc.getMonitoringBlockingActivity();
                        return Tetruple.<List<RunningQuery>, List<Lock>, List<Cursor>, List<Map<String,String>>>of(runningQueries, locks, cursors, blockingActivity);
                    } else {
                        throw new WrongVersionException("Monitoring is only available from PostgreSQL 9.2 (published in Sept. 2012), and you have: " + version);
                    }
                }
            });

            // The fields are assigned only after the transaction returns, so on a version error
            // they keep their earlier values.
            runningQueries = results.first();
            locks = results.second();
            cursors = results.third();
            blockingActivity = results.fourth();
            
        } catch (WrongVersionException wve) {
            // Only version errors become action errors; other exceptions from execute are not
            // caught here.
            addActionError(wve.getMessage());
            return ERROR;
        }
        
		return INPUT;
	}
	
   /**
    * Marks an unsupported or unreadable server version; its message is the action error shown to
    * the user.
    */
   private static class WrongVersionException extends RuntimeException {
        public WrongVersionException(String message) {
            super(message);
        }
    }
	
	/**
	 * Shows one running query after the disabled and permission checks. Unlike doList, it checks
	 * neither the monitoring capability nor the server version.
	 */
	public String doDetailRunningQuery() {
		

		// The context is by space
		Context context = context();
		this.details = connector.getConnectionDetails(context);
		if (details == null || details.getType() == ConnectionDetails.Type.DISABLED) {
			addActionError("Play SQL is disabled on this space");
			return ERROR;
		}
    	LorriRelPermissionManager.HasPermission perm = lorriRelPermissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), context, LorriRelPermissionManager.Type.ADMIN);
    	if (!perm.hasPermission()) {
    		addActionError("You need Admin permissions on this space to view the table index");
    		return ERROR;
    	}
        
    	runningQuery = connector.execute(context, Mode.READ_ONLY, new Transaction<RunningQuery>() {
            @Override
            public RunningQuery call(OpenConnection cnx) throws Exception {
            	ResolvedDialect jdbc = cnx.jdbc();
            	runningQueries = jdbc.getMonitoringActivity(id); // only return the details for this id
            	// firstOf yields null for a null or empty list, so getRunningQuery returns null
            	// when the id matches no activity.
            	return firstOf(runningQueries);
            }
        });
    	
    	return INPUT;
	}
	
	private static <T> T firstOf(List<T> ts) {
	    if (ts != null && ts.size() > 0) {
	        return ts.get(0);
	    } else {
	        return null;
	    }
	}
	
    /**
     * Terminates the server process with the given id after the same disabled and permission
     * checks. The id check comes last, so a missing id is reported only to permitted users.
     */
    public String doKillRunningQuery() {
        Context context = context();
        
        this.details = connector.getConnectionDetails(context);
        if (details == null || details.getType() == ConnectionDetails.Type.DISABLED) {
            addActionError("Play SQL is disabled on this space");
            return ERROR;
        }
        LorriRelPermissionManager.HasPermission perm = lorriRelPermissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), context, LorriRelPermissionManager.Type.ADMIN);
        if (!perm.hasPermission()) {
            addActionError("You need Admin permissions on this space to kill queries");
            return ERROR;
        }
        if (id == null) {
        	addActionError("The ID of the process to kill wasn't provided");
        	return ERROR;
        }
        
        connector.execute(context, Mode.READ_ONLY, new Transaction<String>() {
            @Override
            public String call(OpenConnection cnx) throws Exception {
                ResolvedDialect jdbc = cnx.jdbc();
                return jdbc.monitoringTerminateBackend(id);
            }
        });

        return INPUT;
    }

	// -------- HELPER METHODS ----------
    
	/** Context on which we are currently viewing */
	private Context context() {
		// Built from the space key of the current space action, so every action works on the space
		// named in the request.
		return Context.bySpace(null, getSpaceKey());
	}
	
	public void setConnector(LorriRelConnector connector) {
		this.connector = connector;
	}

    public void setLorriRelPermissionManager(LorriRelPermissionManager lorriRelPermissionManager) {
        this.lorriRelPermissionManager = lorriRelPermissionManager;
    }

    public List<RunningQuery> getRunningQueries() {
        return runningQueries;
    }

    public RunningQuery getRunningQuery() {
    	return runningQuery;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public List<Lock> getLocks() {
        return locks;
    }
    
    /**
     * Extends the three-item tuple with a fourth item so doList can return its four monitoring
     * lists from one transaction.
     */
    public static class Tetruple<First, Second, Third, Fourth> extends Tuple.Truple<First, Second, Third> {
        private final Fourth fourth;

        private Tetruple(First first, Second second, Third third, Fourth fourth) {
            super(first, second, third);
            // The fourth item must be null, Serializable or a List; any other type is rejected. A
            // List passes whatever its implementation.
            if (fourth != null && !(fourth instanceof Serializable) && !(fourth instanceof List<?>)) {
                throw new IllegalArgumentException("Parameters must be serializable: " + fourth.getClass().getCanonicalName());
            }
            this.fourth = fourth;
        }

        /**
         * Static factory, because the constructor is private; the explicit type arguments at the
         * call site fix all four generic types.
         */
        public static <First, Second, Third, Fourth> Tetruple<First, Second, Third, Fourth> of(First first, Second second, Third third, Fourth fourth) {
            return new Tetruple<First, Second, Third, Fourth>(first, second, third, fourth);
        }

        /** @return the fourth item */
        public Fourth fourth() {
            return this.fourth;
        }
    }

    public List<Cursor> getCursors() {
        return cursors;
    }

    public void setCursors(List<Cursor> cursors) {
        this.cursors = cursors;
    }

    public List<Map<String, String>> getBlockingActivity() {
        return blockingActivity;
    }

    public void setBlockingActivity(List<Map<String, String>> blockingActivity) {
        this.blockingActivity = blockingActivity;
    }

    public Long getId(){
    	return id;
    }
}
