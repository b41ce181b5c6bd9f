/*
 * Stores saved SQL queries in Confluence's Bandana key-value store as one JSON string per key,
 * named PREFIX plus a numeric id. When the context's connection is in READ_WRITE mode, it also
 * reads and writes queries and joint tables as entities through the connector's database dialect.
 * Lookups merge both sources: Bandana entries come first through the lazy getQueries iterable,
 * then database rows are appended inside a read-only transaction. saveQuery picks the storage for
 * a new query from the current mode and records it in the query's persist-in-DB flag, which later
 * saves and deleteQuery follow. Bandana ids come from a counter kept in each Bandana context and
 * guarded by a JVM-wide lock, and fillStats walks every current space's Bandana queries to fill
 * usage statistics.
 */
package com.lorrirel.base.persistence.bandana;

import com.atlassian.bandana.BandanaContext;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.spaces.SpaceStatus;
import com.atlassian.extras.common.log.Logger;
import com.atlassian.util.concurrent.NotNull;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.gson.JsonSyntaxException;
import com.lorrirel.base.persistence.StatisticablePersistenceManager;
import com.lorrirel.base.web.UsageService;
import com.lorrirel.core.api.LorriRelConnector;
import com.lorrirel.core.api.QueryPersistenceManager;
import com.lorrirel.core.api.Transaction;
import com.lorrirel.core.api.model.ConnectionDetails;
import com.lorrirel.core.api.model.Mode;
import com.lorrirel.core.api.model.OpenConnection;
import com.lorrirel.core.model.Context;
import com.lorrirel.core.model.joints.JointTable;
import com.lorrirel.core.model.query.Query;
import com.lorrirel.core.model.query.Query.UserParameter;
import com.lorrirel.dialect.api.CapabilityEntities.EntityType;
import com.lorrirel.spi.models.Tuple;
import com.lorrirel.spi.models.Tuple.Truple;
import com.lorrirel.spi.utils.LorriRelUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang.StringUtils;

public class QueryPersistenceManagerBandanaImpl implements QueryPersistenceManager, StatisticablePersistenceManager {

    protected static final Logger.Log log = Logger.getInstance(QueryPersistenceManagerBandanaImpl.class);

    /**
     * Key prefix for each stored query. getQueries keeps only keys starting with it, so COUNTER,
     * which continues with "-count" instead of ".", is never read as a query.
     */
    public static final String PREFIX = "com.lorrirel.lorrirel-base-plugin.query-list.";
    /**
     * Bandana key holding the last id handed out by generateId within a context.
     */
    public static final String COUNTER= "com.lorrirel.lorrirel-base-plugin.query-list-count";

    /**
     * Format of the lastModified strings written by the save methods and parsed back in fillStats;
     * it keeps only the day, not the time.
     */
    protected final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    protected final BandanaManager bandanaManager;
    
    protected final SpaceManager spaceManager;
    protected final LorriRelConnector connector;

    public QueryPersistenceManagerBandanaImpl(BandanaManager bandanaManager, SpaceManager spaceManager, LorriRelConnector connector) {
        this.bandanaManager = bandanaManager;
        this.spaceManager = spaceManager;
        this.connector = connector;
    }

    @Override
    public void fillStats(UsageService.UsageStats stats) {
        // Only Bandana-stored queries of current spaces are counted here; database rows are not
        // read.
        int queryCount = 0;
        int queriesModifiedInTheLastMonth = 0;
        int userParametersCount = 0;
        int maxUserParametersCountPerQuery = 0;
        int timeoutCount = 0;
        int nonParseableCount = 0;
        
        // This keeps the current time of day, while a parsed lastModified is midnight, so a query
        // last modified exactly one calendar month ago does not count as recent.
        Calendar oneMonthAgo = Calendar.getInstance();
        oneMonthAgo.add(Calendar.MONTH, -1);

        try {
            // Counts the queries stored in Bandana, space by space.
            for (String spaceKey : spaceManager.getAllSpaceKeys(SpaceStatus.CURRENT)) {
                for (Query query : getQueries(Context.bySpace(spaceKey))) {

                    queryCount++;                

                    // Blank dates are neither counted as recent nor as unparseable.
                    if (StringUtils.isNotBlank(query.getLastModified())) {
                        try {
                            Date lastModificationDate = this.dateFormat.parse(query.getLastModified());
                            if (lastModificationDate.after(oneMonthAgo.getTime())) {
                                queriesModifiedInTheLastMonth ++;
                            }
                        } catch (RuntimeException e) {
                            nonParseableCount++;
                        } catch (ParseException e) {
                            nonParseableCount++;
                        }
                    }

                    List<UserParameter> userParameters = query.getUserParameters();
                    // A null parameter list counts as zero; for example, queries with 0, 3 and 2
                    // parameters give a total of 5 and a maximum of 3.
                    int userParamSize = userParameters != null ? userParameters.size() : 0;
                    userParametersCount += userParamSize;
                    maxUserParametersCountPerQuery = Math.max(maxUserParametersCountPerQuery, userParamSize);

                    if (query.getTimeout() != null) {
                        timeoutCount ++;
                    }
                }
            }
        } catch (RuntimeException ex) {
            log.info("Error while counting Play SQL queries ", ex);
            nonParseableCount += 10000;
        }
        
        stats.setQueryCount(queryCount);
        stats.setQueriesModifiedInTheLastMonth(queriesModifiedInTheLastMonth);
        stats.setUserParametersCount(userParametersCount);
        stats.setMaxUserParametersCountPerQuery(maxUserParametersCountPerQuery);
        stats.setTimeoutCount(timeoutCount);
        stats.setNonParseableQueries(nonParseableCount);
    }
    
    /**
     * Space contexts map to the space's Bandana context, and default and factory settings share
     * the global one. Any other context gets its own "lorrirel-" prefixed context.
     */
    private BandanaContext getBandanaContext(Context context) {
        if (context.isBySpace()) {
            return new ConfluenceBandanaContext(context.getSpaceKey());
        }
        if (context.isDefault() || context.isFactorySettings()) {
            return ConfluenceBandanaContext.GLOBAL_CONTEXT;
        }
        return new ConfluenceBandanaContext("lorrirel-" + context.asString());
    }

    /**
     * Key names are collected when this is called, but each value is read and parsed from Bandana
     * only while the result is iterated.
     */
    private Iterable<Query> getQueries(final Context context) {
        final BandanaContext bandanaContext = getBandanaContext(context);

        List<String> queryKeys = Lists.newArrayList();
        for (String key : bandanaManager.getKeys(bandanaContext)) {
            if (key.startsWith(PREFIX)) {
                queryKeys.add(key);
            }
        }

        return new Iterable<Query>() {

            @Override
            public Iterator<Query> iterator() {
                // Each iterator call starts a fresh pass over the same key snapshot, so the
                // iterable can be walked more than once.
                final Iterator<String> keys = queryKeys.iterator();

                return new Iterator<Query>() {
                    private Query next = null;

                    // Advances past keys whose value is blank or invalid JSON, since from returns
                    // null for those. It stores the next parsed query for next(), so callers must
                    // call hasNext before each next.
                    @Override
                    public boolean hasNext() {
                        while (keys.hasNext()) {
                            // The id is passed as null, so the query keeps the id stored inside
                            // its JSON, which saveQuery's Bandana branch writes before
                            // serializing.
                            next = from(null, EntityType.QUERY, getFromBandana(bandanaContext, keys.next()));
                            if (next != null) {
                                return true;
                            }
                        }
                        return false;
                    }

                    @Override
                    public Query next() {
                        // Returns the query found by the last hasNext call without advancing; it
                        // is null if hasNext was never called.
                        return next;
                    }

                    @Override
                    public void remove() {
                        throw new NotImplementedException();
                    }
                };
            }
        };
    }

    /**
     * Takes a bare id and adds PREFIX; getFromBandana below expects a key that already has it.
     * Both turn a blank value into null.
     */
    private String getFromBandanaByKey(BandanaContext context, String key) {
        String value = (String) bandanaManager.getValue(context, PREFIX + key);
        if (StringUtils.isNotBlank(value)) {
            return value;
        }
        return null;
    }

    
    private String getFromBandana(BandanaContext context, String key) {
        String value = (String) bandanaManager.getValue(context, key);
        if (StringUtils.isNotBlank(value)) {
            return value;
        }
        return null;
    }

    @Override
    public List<Query> findAll(final Context context) {
        List<Query> queries = Lists.newArrayList();
        for (Query query : getQueries(context)) {
            queries.add(query);
        }

        if (getMode(context) == Mode.READ_WRITE) {
            // A read-only transaction is enough because rows are only listed; the Transaction
            // result is ignored and rows are added straight to the outer list.
            connector.execute(context, Mode.READ_ONLY, new Transaction<Query>() {
                @Override
                public Query call(OpenConnection cnx) throws Exception {
                    List<Truple<Integer, String, String>> queryList = cnx.dialect().getEntities(cnx.jdbcWrapper(), EntityType.QUERY);
                    if (queryList == null) {
                        return null;
                    }

                    // Only finds all the rows that were in DB.
                    for (Truple<Integer, String, String> queryItem : queryList) {
                        // The row's first element is the database id and its third is the JSON
                        // body.
                        int id = queryItem.first();
                        Query query = QueryPersistenceManagerBandanaImpl.this.from(id, EntityType.QUERY, queryItem.third());
                        // A row with blank or invalid JSON is skipped, as in getQueries.
                        if (query == null) {
                            continue;
                        }
                        // from already sets this id; it is set again on the returned query.
                        query.setId(id);
                        queries.add(query);
                    }
                    return null;
                }
            });
        }
        return queries;
    }

    /**
     * A context without connection details yields null, which never equals READ_WRITE, so callers
     * then skip the database.
     */
    private Mode getMode(Context context) {
        ConnectionDetails details = connector.getConnectionDetails(context);
        if (details == null) {
            return null;
        }
        return details.getMode();
    }

    @Override
    public Query findById(final Context context, final EntityType type, final int id) {
        Query query = null;
        if (getMode(context) == Mode.READ_WRITE) {
            query = connector.execute(context, Mode.READ_ONLY, new Transaction<Query>() {
                @Override
                public Query call(OpenConnection cnx) throws Exception {
                    Truple<Integer, EntityType, String> idAndJson = cnx.dialect().getEntity(cnx.jdbcWrapper(), type, id);
                    if (idAndJson == null) {
                        return null;
                    }
                    Query query = QueryPersistenceManagerBandanaImpl.this.from(idAndJson.first(), type, idAndJson.third());
                    if (query == null) {
                        return null;
                    }
                    query.setId(idAndJson.first());
                    return query;
                }
            });
        }
        if (query == null) {
            String key = String.valueOf(id);
            // For JOINT_TABLE, the Bandana JSON is parsed as a joint table, and its key is set to
            // the id as text.
            query = QueryPersistenceManagerBandanaImpl.this.from(id, type, getFromBandanaByKey(getBandanaContext(context), key));
        }
        return query;
    }

    @Override
    public List<Tuple<String, String>> findAllNames(Context context) {
        final List<Tuple<String, String>> queryNames = Lists.newArrayList();
        for (Query query : getQueries(context)) {
            queryNames.add(new Tuple<String, String>(query.getKey(), query.getLabel()));
        }

        if (getMode(context) == Mode.READ_WRITE) {
            connector.execute(context, Mode.READ_ONLY, new Transaction<Query>() {
                @Override
                public Query call(OpenConnection cnx) throws Exception {
                    List<Truple<Integer, String, String>> entities = cnx.dialect().getEntities(cnx.jdbcWrapper(), EntityType.QUERY);
                    if (entities == null) {
                        return null;
                    }
                    for (Tuple<Integer, String> entity : entities) {
                        queryNames.add(new Tuple<String, String>(String.valueOf(entity.first()), entity.second()));
                    }
                    return null;
                }
            });
        }
        return queryNames;
    }


    @Override
    public Query saveQuery(Context context, final Query query, boolean updateMetadata) {
        // update the "last modified" date 
        if (updateMetadata) {
            // The date is set before serializing, so the stored JSON carries it.
            query.setLastModified(dateFormat.format(new Date()));
        }

        if (query.getId() == null) {
            query.setPersistInDb(getMode(context) == Mode.READ_WRITE);
        }

        if (query.isPersistInDb()) {
            connector.execute(context, Mode.READ_WRITE, new Transaction<Void>() {
                @Override
                public Void call(OpenConnection cnx) throws Exception {
                    // The dialect is told to insert when there is no id yet and to update
                    // otherwise.
                    boolean create = query.getId() == null;

                    // On create, the JSON is built before the dialect assigns an id, so it holds a
                    // null id; readers put the row id back through from.
                    String serializedQuery = QueryPersistenceManagerBandanaImpl.from(query);

                    // Persist in DB. The id is returned by the dialect.
                    int result = cnx.dialect().saveEntity(cnx.jdbcWrapper(), EntityType.QUERY,
                            query.getId(), query.getKey(), query.getLabel(),
                            query.getLastModified(), query.getSql(), serializedQuery, create);

                    // The id the dialect returns replaces any previous one, so the caller's query
                    // object carries the database id after saving.
                    query.setId(result);

                    return null;
                }
            });
        } else {
            BandanaContext bandanaContext = getBandanaContext(context);

            // In Bandana the id is assigned before serializing, because getQueries parses entries
            // with a null id and relies on the id inside the JSON.
            if (query.getId() == null) {
                int id = generateId(bandanaContext);

                query.setId(id);

                String serializedQuery = QueryPersistenceManagerBandanaImpl.from(query);

                // persist the whole query.
                bandanaManager.setValue(bandanaContext, PREFIX + id, serializedQuery);
            } else {
                int id = query.getId();
                String serializedQuery = QueryPersistenceManagerBandanaImpl.from(query);

                // An existing id overwrites its entry in place.
                bandanaManager.setValue(bandanaContext, PREFIX + id, serializedQuery);
            }
        }

        return query;
    }

    /**
     * One lock shared by every instance in the JVM, so two saves cannot take the same id from the
     * counter.
     */
    private static enum BANDANA_GENERATE_ID_LOCK {
        INSTANCE;
        // single element enum is the simplest singleton design pattern in Java
    };

    /**
     * Returns 0 when the context has no counter yet, otherwise the stored value plus one, then
     * skips any id already used by a query key. For example, with a counter of 4 and keys for 5
     * and 6 present, it returns and stores 7.
     */
    private int generateId(BandanaContext bandanaContext) {
        synchronized (BANDANA_GENERATE_ID_LOCK.INSTANCE) {
            Integer lastInserted = (Integer) bandanaManager.getValue(bandanaContext, COUNTER);

            if (lastInserted == null) {
                lastInserted = 0;
            } else {
                lastInserted++;
            }

            // skip ids that are already taken, to avoid collisions
            while (bandanaManager.getValue(bandanaContext, PREFIX + (lastInserted)) != null) {
                lastInserted ++;
            }

            bandanaManager.setValue(bandanaContext, COUNTER, lastInserted);
            return lastInserted;
        }
    }

    @Override
    public void deleteQuery(final Context context, final Query query) {
        if (query.isPersistInDb()) {
            connector.execute(context, Mode.READ_WRITE, new Transaction<Void>() {
                @Override
                public Void call(OpenConnection cnx) throws Exception {
                    cnx.dialect().deleteEntity(cnx.jdbcWrapper(), EntityType.QUERY, query.getId());
                    return null;
                }
            });
        } else {
            BandanaContext bandanaContext = getBandanaContext(context);
            int id = query.getId();
            bandanaManager.removeValue(bandanaContext, PREFIX + id);
        }
    }

    @Override
    public <T> T from(Integer id, EntityType type, @NotNull String serialized) {
        if (StringUtils.isBlank(serialized)) {
            return null;
        }
        try {
            Query result;
            switch (type) {
            case QUERY:
                result = LorriRelUtils.gson().fromJson(serialized, Query.class);
                if (id != null) {
                    result.setId(id);
                }
                break;
            case JOINT_TABLE:
                result = LorriRelUtils.gson().fromJson(serialized, JointTable.class);
                if (id != null) {
                    result.setId(id);
                    ((JointTable) result).setKey(Integer.toString(id));
                }
                break;
            default:
                throw new NotImplementedException(type.toString());
            }
            // The unchecked cast lets callers receive a Query or a JointTable; the joint table
            // fits in result because it is assignable to Query.
            return (T) result;
        } catch (JsonSyntaxException jsonse) {
            log.info("Entity has invalid content: Query#" + id + "\n" + serialized, jsonse);
            return null;
        }
    }

    public static String from(@NotNull Query query) {
        // Serializes through a JSON tree and its string form; from above reads this text back.
        return LorriRelUtils.gson().toJsonTree(query).toString();
    }

    @Override
    public List<Tuple<String, String>> findAllNamesJointTable(OpenConnection cnx) {
        if (cnx.source().is(Mode.READ_WRITE)) {
            List<Truple<Integer, String, String>> entities = cnx.dialect().getEntities(cnx.jdbcWrapper(), EntityType.JOINT_TABLE);
            // Lists.transform returns a lazy view that maps each row to its id as text and second
            // element whenever an item is read.
            return Lists.transform(entities, new Function<Truple<Integer, String, String>, Tuple<String, String>>() {
                @Override
                public Tuple<String, String> apply(Truple<Integer, String, String> item) {
                    return Tuple.of(item.first().toString(), item.second());
                }
            });
        }
        return Lists.newArrayList();
    }

    @Override
    public Query saveJointTable(OpenConnection cnx, JointTable jointTable, boolean updateMetadata) {
        // update the "last modified" date 
        if (updateMetadata) {
            jointTable.setLastModified(dateFormat.format(new Date()));
        }

        boolean create = jointTable.getId() == null;
        // The JSON is built before the id is assigned, so on create it holds a null id; from
        // restores the id when it is read.
        String serializedQuery = QueryPersistenceManagerBandanaImpl.from(jointTable);

        // Persist in DB. The id is returned by the dialect.
        int result = cnx.dialect().saveEntity(cnx.jdbcWrapper(), EntityType.JOINT_TABLE, 
                jointTable.getId(), jointTable.getKey(), jointTable.getLabel(),
                jointTable.getLastModified(), jointTable.getSql(), serializedQuery, create);

        jointTable.setId(result);

        return null;
    }

    @Override
    public void deleteJointTable(OpenConnection cnx, JointTable jointTable) {
        // Deletes by the joint table's id through the caller's connection; no Bandana copy is
        // touched.
        cnx.dialect().deleteEntity(cnx.jdbcWrapper(), EntityType.JOINT_TABLE, jointTable.getId());
    }
}
