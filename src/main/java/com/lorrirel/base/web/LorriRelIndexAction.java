/*
 * Builds the data for a space's index page of saved queries, spreadsheets and joint tables.
 * doListTables first checks that the space has enabled connection details and that the current
 * user has VIEW permission. It then records the license type, an ADMIN flag and a build-info
 * feature flag. In READ_ONLY mode only saved query names are loaded; otherwise, inside a read-only
 * transaction, query names are loaded and the module interface's entity names are split by type.
 * Caught failures become action errors or messages with emptied lists, and the page reads the
 * results through the getters after doListTables has run.
 */
package com.lorrirel.base.web;

import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.google.common.collect.Lists;
import com.lorrirel.base.api.LorriRelPermissionManager;
import com.lorrirel.base.core.LorriRelModuleInterfaceManager;
import com.lorrirel.core.api.LorriRelConnector;
import com.lorrirel.core.api.QueryPersistenceManager;
import com.lorrirel.core.api.Transaction;
import com.lorrirel.core.api.exception.NoSchemaForThisContextException;
import com.lorrirel.core.api.model.ConnectionDetails;
import com.lorrirel.core.api.model.Mode;
import com.lorrirel.core.api.model.OpenConnection;
import com.lorrirel.core.core.LorriRelBuildInfo;
import com.lorrirel.core.model.Context;
import com.lorrirel.dialect.api.CapabilityEntities;
import com.lorrirel.dialect.exceptions.FlowControlException;
import com.lorrirel.spi.models.Tuple;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;

public class LorriRelIndexAction extends AbstractSpaceAction {

   protected static final Logger log = LoggerFactory.getLogger(LorriRelIndexAction.class);
   
   private LorriRelConnector connector;
   private QueryPersistenceManager queryPersistenceManager;
   private LorriRelPermissionManager lorriRelPermissionManager;
   private LorriRelModuleInterfaceManager lorriRelModuleInterface;
   /**
    * These three lists hold (first, second) pairs. Depending on the path taken each can end up
    * null or empty, so the view has to handle both.
    */
   private List<Tuple<String, String>> queries; 
   private List<Tuple<String, String>> spreadsheets;
   private List<Tuple<String, String>> jointTables;
   private LorriRelPermissionManager.LicenseType licenseType;
   private boolean isCurrentUserAdministrator;
   
   /**
    * Only set by doListTables, and isSpreadsheetsEnabled dereferences it, so the getters that use
    * it are meaningful only after a successful pass through the connection check.
    */
   private ConnectionDetails details;

   @SuppressWarnings("deprecation")
   public String doListTables() {
	   
	   connector.initializeConfiguration();
	   
      Context context = context();
      this.details = connector.getConnectionDetails(context);
      // A missing configuration and an explicitly DISABLED one are treated alike, and both stop
      // the action before any permission is checked.
      if(details==null || details.getType()==ConnectionDetails.Type.DISABLED) {
         addActionError("Play SQL is disabled on this space");
         return ERROR;
      }
      
      // VIEW is the only permission that can refuse the page; the ADMIN check below only sets a
      // flag for the view and never returns ERROR.
      LorriRelPermissionManager.HasPermission perm = lorriRelPermissionManager.hasPermission(AuthenticatedUserThreadLocal.getUser(), context, LorriRelPermissionManager.Type.VIEW);
      if(!perm.hasPermission()){
    	  addActionError("You need View permissions on this space to view the table index");
          return ERROR;
      }
      
      licenseType = lorriRelPermissionManager.getLicenseType();
      
      isCurrentUserAdministrator = lorriRelPermissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), context, LorriRelPermissionManager.Type.ADMIN).hasPermission();

      darkFeature1 = LorriRelBuildInfo.INSTANCE.isDarkFeatureEnabled("avst");

      
      // In READ_ONLY mode no transaction is opened and spreadsheets and jointTables are never
      // assigned on success, so they stay null.
      if(this.details.getMode() == Mode.READ_ONLY) {
         // For queries, we simply need to fetch the saved queries.
         try {
            queries = queryPersistenceManager.findAllNames(context);
         } catch (FlowControlException ex) {
            log.error("Error while displaying Play SQL's index page for the space " + getSpaceKey(), ex);
            addActionError("An error occurred while retrieving the data for this page, therefore the list is empty. Please refer "
                  + "to the logs for more information: " +ex.getMessage());
            // The error path leaves queries as an empty list, and spreadsheets and jointTables as
            // null, matching the success path of this mode.
            queries = Lists.newArrayList();
            spreadsheets = null;
            jointTables = null;
         }
      } else {
         try {
         // For queries, fetch the saved queries
         connector.execute(context, Mode.READ_ONLY, new Transaction<Void>() {
            @Override
            public Void call(OpenConnection cnx) throws Exception {
               queries = queryPersistenceManager.findAllNames(context);
               // For builtin entities, call capabilityEntities
               List<Tuple.Truple<String, String, CapabilityEntities.EntityType>> entityNames = lorriRelModuleInterface.getEntityNames(context);
                  // Example: entity names [("a","A",SPREADSHEET), ("b","B",JOINT_TABLE)] give
                  // spreadsheets [("a","A")] and jointTables [("b","B")]; entries of any other
                  // type are dropped from both.
                  spreadsheets = filter(entityNames, CapabilityEntities.EntityType.SPREADSHEET);
                  jointTables = filter(entityNames, CapabilityEntities.EntityType.JOINT_TABLE);
                  // An empty joint-table list is replaced by null, while an empty spreadsheet list
                  // stays empty.
                  if (jointTables != null && jointTables.isEmpty()) {
                    	  jointTables=null;
                  }
               return null;
            }
         });
       
         } catch (NoSchemaForThisContextException ex) {
            // Nothing special to do here, let's display a warning message
            addActionMessage("There is no schema in the database for this space. Go ahead and create the first spreadsheet!");
            queries = Lists.newArrayList();
            spreadsheets = Lists.newArrayList();
         }catch (RuntimeException ex) {
            log.error("Error while displaying Play SQL's index page for the space " + getSpaceKey(), ex);
            addActionError("An error occurred while retrieving the data for this page, therefore the list is empty. Please refer "
                  + "to the logs for more information: "+ex.getMessage());
             queries = Lists.newArrayList();
             spreadsheets = Lists.newArrayList();
             jointTables = Lists.newArrayList();
         } 
      }
      // Every path that gets past the two early checks returns INPUT, including the caught-failure
      // paths, so the page is shown together with its messages.
      return INPUT;
   }


   /**
    * Returns a new list in the input order and never null: a null input gives an empty list. Enum
    * values are compared by identity, which is exact for enum constants.
    */
   private static List<Tuple<String, String>> filter(List<Tuple.Truple<String, String, CapabilityEntities.EntityType>> entityNames,
			CapabilityEntities.EntityType type) {
	   List<Tuple<String, String>> result = Lists.newArrayList();
	   // Without the premium plug-in there are no entity names: the list stays empty.
	   if (entityNames == null) return result;
	   
	   for (Tuple.Truple<String, String, CapabilityEntities.EntityType> entityName : entityNames) {
		   
		   if(entityName.third()==type){
			   result.add(Tuple.of(entityName.first(), entityName.second()));
		   }
	   }
	   
	   return result;
   }


private Context context() {
      // The context is derived from the space key alone, with null as the first argument; it is
      // rebuilt on every call.
      return Context.bySpace(null, getSpaceKey());
   }

   public boolean isSpreadsheetsEnabled() {
      return details.getMode() == Mode.READ_WRITE;
   }

   public boolean isSpreadsheetsCreationEnabled() {
      // Creation needs both READ_WRITE mode and the SPREADSHEETS license type, and it depends on
      // details and licenseType having been set by doListTables.
      return isSpreadsheetsEnabled() && licenseType == LorriRelPermissionManager.LicenseType.SPREADSHEETS;
   }

   public List<Tuple<String, String>> getQueries() {
      return queries;
   }

   public void setQueryPersistenceManager(@Qualifier("query-persistence-manager") QueryPersistenceManager queryPersistenceManager) {
      this.queryPersistenceManager = queryPersistenceManager;
   }

   public List<Tuple<String, String>> getSpreadsheets() {
      return spreadsheets;
   }

   public void setConnector(LorriRelConnector connector) {
      this.connector = connector;
   }

   public LorriRelPermissionManager.LicenseType getLicenseType() {
	   return licenseType;
   }

   public void setLorriRelPermissionManager(LorriRelPermissionManager lorriRelPermissionManager) {
      this.lorriRelPermissionManager = lorriRelPermissionManager;
   }

   public void setLorriRelModuleInterface(LorriRelModuleInterfaceManager lorriRelModuleInterface) {
      this.lorriRelModuleInterface = lorriRelModuleInterface;
   }

public boolean isCurrentUserAdministrator() {
	return isCurrentUserAdministrator;
}

public boolean isDarkFeature1() {
	return darkFeature1;
}

/**
 * Set from LorriRelBuildInfo during doListTables, and false until then.
 */
private boolean darkFeature1;

public List<Tuple<String, String>> getJointTables() {
	return jointTables;
}

}
