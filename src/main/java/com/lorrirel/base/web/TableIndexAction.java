/*
 * Lists the tables reached by a space's database connection, along with the session user, the
 * schema, a shortened JDBC URL and row counts. After a VIEW check, doListTables runs a read-only
 * transaction that fills these fields and sets the status to SUCCESS. Disabled, schema-less and
 * read-only contexts set NO_CNX, and other runtime exceptions set ERROR. Row counts come from
 * fetchTableSizes, which uses a cache keyed by space and table and counts at most
 * MAX_FETCHED_TABLES uncached tables per request, so with many tables the counts fill in over
 * repeated page loads.
 */
package com.lorrirel.base.web;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.google.common.collect.Maps;
import com.lorrirel.base.api.LorriRelPermissionManager;
import com.lorrirel.core.api.LorriRelConnector;
import com.lorrirel.core.api.Transaction;
import com.lorrirel.core.api.exception.DisabledForThisContextException;
import com.lorrirel.core.api.exception.NoSchemaForThisContextException;
import com.lorrirel.core.api.exception.ReadOnlyForThisContextException;
import com.lorrirel.core.api.model.Mode;
import com.lorrirel.core.api.model.OpenConnection;
import com.lorrirel.core.model.Context;
import com.lorrirel.dialect.api.CurrentSessionInformation;
import com.lorrirel.dialect.api.JdbcException;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("deprecation")
public class TableIndexAction extends AbstractSpaceAction {

   protected static final Logger log = LoggerFactory.getLogger(TableIndexAction.class);

   /**
    * The cache name is specific to this class. Entries are keyed by space and table name, since
    * two spaces can reach different databases holding tables of the same name.
    */
   private static final String SIZE_CACHE_NAME = TableIndexAction.class.getCanonicalName()+"-sizes";

   /** Limits the number of uncached row counts performed for 
    * the size display of tables in this page */
   private static final int MAX_FETCHED_TABLES = 8;

   private CacheManager cacheManager;
   private LorriRelConnector connector;
   private LorriRelPermissionManager lorriRelPermissionManager;

   private List<String> tables;
   private String lorriRelUser;
   private String lorriRelSchema;
   
   private Map<String, Integer> sizes;
   private String jdbcUrl;
   private Status status;

   public String doListTables() {
      Context context = context();
      LorriRelPermissionManager.HasPermission perm = lorriRelPermissionManager.hasPermission(AuthenticatedUserThreadLocal.getUser(), context, LorriRelPermissionManager.Type.VIEW);
      if(!perm.hasPermission()){
         addActionError(getText("com.lorrirel.lorrirel-base-plugin.query.editor.forbidden", new String[] { perm.formattedMessage() }));
         return ERROR;
      }
      try {
         return connector.execute(context, Mode.READ_ONLY, new Transaction<String>() {
            @Override
            public String call(OpenConnection cnx) throws Exception {

               CurrentSessionInformation sessionInfo = cnx.dialect().getCurrentUserAndSchema(cnx.jdbcWrapper());
               lorriRelUser = sessionInfo.getUser();
               lorriRelSchema = sessionInfo.getSchema();
               
               // This has to run before fetchTableSizes, which iterates over tables.
               tables = cnx.dialect().listTables(cnx.jdbcWrapper(), null, null, false);
               sizes = fetchTableSizes(cnx);
               jdbcUrl = cnx.source().info();
               if(jdbcUrl!=null) {
                  int semicolonPosition = jdbcUrl.indexOf(";");
                  // Parameters after the first semicolon are hidden. Example:
                  // "jdbc:h2:x;MODE=MySQL" has its semicolon at index 9 and becomes
                  // "jdbc:h2:x;...". A URL without a semicolon, or with one only as its last
                  // character, is left unchanged.
                  if(semicolonPosition != -1 && semicolonPosition != jdbcUrl.length() - 1) {
                     // there are parameters (ie jdbc:h2:attachdb:dir/db;MODE=MySQL;TRACE_LEVEL_SYSTEM_OUT=4), which are not displayed
                     jdbcUrl = jdbcUrl.substring(0, semicolonPosition+1) + "...";
                  }
               }
               status = Status.SUCCESS;
               return INPUT;
            }
         });
      } catch(DisabledForThisContextException disabledEx) {
         status = Status.NO_CNX;
         return ERROR;
      } catch(NoSchemaForThisContextException ex){
         status = Status.NO_CNX;
         return ERROR;
      } catch(ReadOnlyForThisContextException ex){
         status = Status.NO_CNX;
         return ERROR;
      } catch(RuntimeException runtimeException) {
         log.warn("Exception while displaying table-index.action", runtimeException);
         // Only tables is cleared; user, schema, sizes and URL keep any values assigned before the
         // failure.
         tables = null;
         status = Status.ERROR;
         return ERROR;
      }
   }

   private Context context() {
      return Context.bySpace(null, getSpaceKey());
   }
   
   private Map<String, Integer> fetchTableSizes(OpenConnection cnx) {

      // The cache is looked up by a fixed name, so entries outlive this action instance and are
      // shared by all requests.
      Cache cache = cacheManager.getCache(SIZE_CACHE_NAME);
      
      Map<String, Integer> sizes = Maps.newHashMap();
      int countUncachedValues = 0;
      for(String tableName : tables) {
         // Example key: space "DOC" and table "orders" give "DOC/orders", so equally named tables
         // in different spaces never share an entry.
         String cacheKey = getSpaceKey() + "/" + tableName;
         Integer size = (Integer) cache.get(cacheKey);
         if(size==null) {
            // The counter rises only on cache misses. Example: with 10 tables and none cached, 8
            // are counted, and the ninth miss returns early, so the map has 8 entries and the
            // later tables have no key at all.
            if(++countUncachedValues>MAX_FETCHED_TABLES) {
               return sizes;
            }
            try{
               size = cnx.dialect().resolve(cnx.jdbcWrapper()).countUpTo101(tableName);
               // Only successful counts are cached, so a table whose count fails is tried again on
               // the next load and uses up one of that request's counting slots again.
               cache.put(cacheKey, size);
            } catch(JdbcException je) {
               // Can't count rows for that table; its size will not be displayed in the page and this is what the 
               // null placed into the map will stand for.
               log.debug("Can't count rows for table "+tableName,je);
            }
         }
         // size can be null because the query couldn't be executed.
         sizes.put(tableName, size);
      }
      // we didn't exceed the threshold and so have put an entry for each table
      return sizes;
   }
   
   public String getLorriRelUser() {
      return lorriRelUser;
   }
   
   public String getLorriRelSchema() {
      return lorriRelSchema;
   }

   public List<String> getTables() {
      return tables;
   }
   public Map<String, Integer> getSizes() {
      return sizes;
   }
   public void setCacheManager(CacheManager cacheManager) {
      this.cacheManager = cacheManager;
   }
   
   public String getJdbcUrl() {
      return jdbcUrl;
   }
   
   public void setJdbcUrl(String jdbcUrl) {
      this.jdbcUrl = jdbcUrl;
   }
   
   public Status getStatus() {
      return status;
   }
   
   public void setConnector(LorriRelConnector connector) {
      this.connector = connector;
   }
   
   public void setLorriRelPermissionManager(LorriRelPermissionManager lorriRelPermissionManager) {
      this.lorriRelPermissionManager = lorriRelPermissionManager;
   }

   /**
    * The page reads this through getStatus to choose between the table list, a no-connection
    * notice and an error display.
    */
   private enum Status {
      NO_CNX, ERROR, SUCCESS
   }
}
