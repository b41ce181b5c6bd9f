/*
 * Prepares the query editor page for one space. Request parameters reach the action through its
 * setters before doView runs. doView either builds a new query, when no id is given and create is
 * "true" and CRUD permission is held, or loads an existing one by id and type after a VIEW check.
 * For an existing query it derives a permission level from the strongest of CRUD, EDIT and VIEW.
 * It then reads the space's SQL dialect for its default case and autocomplete capability and
 * stores the context as a string. The page reads query, permLevel, redirectUrl and these dialect
 * settings afterward; subclasses can replace type and createEntity.
 */
package com.lorrirel.base.web;

import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.user.User;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableMap;
import com.lorrirel.base.api.LorriRelPermissionManager;
import com.lorrirel.core.api.LorriRelConnector;
import com.lorrirel.core.api.QueryPersistenceManager;
import com.lorrirel.core.model.Context;
import com.lorrirel.core.model.query.Query;
import com.lorrirel.dialect.api.CapabilityEntities;
import com.lorrirel.dialect.api.DDLDialect;
import com.lorrirel.dialect.api.DDLDialectMetadata;
import com.lorrirel.spi.utils.LorriRelUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;

public class QueryEditorAction extends AbstractSpaceAction {

   protected static final Logger log = LoggerFactory.getLogger(QueryEditorAction.class);
   
   protected QueryPersistenceManager queryPersistenceManager;
   protected LorriRelPermissionManager lorriRelPermissionManager;
   protected LorriRelConnector connector;
   /**
    * Passed to findById, so a subclass that changes it loads a different kind of entity through
    * the same flow.
    */
   protected CapabilityEntities.EntityType type = CapabilityEntities.EntityType.QUERY;
   protected Integer queryId;
   protected Query query;
   protected String create;
   protected String from;
   protected String redirectUrl;
   protected DDLDialectMetadata.CaseSensibility dsCase;
   protected String contextString;
   protected String permLevel;
   /**
    * Filled from the dialect in doView; the setter lets a request value be supplied, but doView
    * overwrites it whenever it reaches the dialect step.
    */
   protected boolean useAutocomplete;

   public String doView() {
      if (getSpace() == null) {
         addActionError("The space doesn't exist");
         return ERROR;
      }

      User currentUser = AuthenticatedUserThreadLocal.getUser();

      if(queryId == null) {
         // Boolean.valueOf yields true only for "true", ignoring case; a null create parameter or
         // any other value ends in the missing-id error.
         if(!Boolean.valueOf(create)) {
            addActionError(getText("com.lorrirel.lorrirel-base-plugin.query.editor.id.missing"));
            return ERROR;
         } else {
            // ID isn't set: a new query is created if the user has CRUD permission
            LorriRelPermissionManager.HasPermission perm = lorriRelPermissionManager.hasPermission(currentUser, context(), LorriRelPermissionManager.Type.CRUD);
            if(!perm.hasPermission()) {
               addActionError(getText("com.lorrirel.lorrirel-base-plugin.query.editor.forbidden", new String[] { perm.formattedMessage() }));
               // Sends a user without permission back to this space's index page; the space key is
               // URL-encoded so that it is safe to put in the query string.
               redirectUrl = "/lorrirel-base-plugin/index.action?key=" + GeneralUtil.urlEncode(getSpaceKey());
               return ERROR;
            } else {
            	if(!lorriRelPermissionManager.isSetupRequired()) {
            		addActionError(getText("com.lorrirel.lorrirel-base-plugin.query.editor.forbidden", 
            				new String[] { "The setup isn't finished for Play SQL. Please go to the Setup and finish the process." }));
            		redirectUrl = "/admin/plugins/com.lorrirel.lorrirel-base-plugin/setup.action";
            		return ERROR;
            	}
            	
               query = createEntity(currentUser);
               // A new query always gets the highest level, since CRUD permission was just
               // confirmed.
               permLevel = "Q_SAVE";
            }
         }
      } else {
         // All three permissions are fetched before any decision; only the absence of VIEW denies
         // access, and the other two only pick the level.
         LorriRelPermissionManager.HasPermission viewPermission = lorriRelPermissionManager.hasPermission(currentUser, context(), LorriRelPermissionManager.Type.VIEW);
         LorriRelPermissionManager.HasPermission updatePermission = lorriRelPermissionManager.hasPermission(currentUser, context(), LorriRelPermissionManager.Type.EDIT);
         LorriRelPermissionManager.HasPermission savePermission = lorriRelPermissionManager.hasPermission(currentUser, context(), LorriRelPermissionManager.Type.CRUD);
         if(!viewPermission.hasPermission()) {
            addActionError(getText("com.lorrirel.lorrirel-base-plugin.query.editor.forbidden", new String[] { viewPermission.formattedMessage() }));
            return ERROR;
         }
         
         // The checks run from strongest to weakest. Example: a user with VIEW and EDIT but not
         // CRUD gets Q_EDIT, and one with only VIEW gets Q_VIEW.
         if(savePermission.hasPermission()) {
            permLevel = "Q_SAVE";
         } else if(updatePermission.hasPermission()){
            permLevel = "Q_EDIT";
         } else {
            permLevel = "Q_VIEW";
         }
         
         query = queryPersistenceManager.findById(context(), type, queryId);
      }
      // Covers both branches: a lookup that finds nothing and a createEntity override that returns
      // null both end here.
      if(query == null) {
         addActionError(getText("com.lorrirel.lorrirel-base-plugin.query.editor.id.not.found"));
         return ERROR;
      }
      
      // The dialect is only consulted once a query exists, so the error paths above never touch
      // the connector.
      DDLDialect dialect = connector.getDialect(context());
      dsCase = dialect.getDefaultCase();
      useAutocomplete = dialect.isCapabilityAutocomplete();
      contextString = context().asString();
      
      return INPUT;
   }
   
   protected Query createEntity(User currentUser) {
      // The title falls back to "Anonymous" when no user is authenticated, since createEntity is
      // reached without a user when the permission manager grants CRUD.
      return new Query("Untitled query by " + (currentUser == null ? "Anonymous" : currentUser.getFullName()), generateSql(from), true);
   }

   private String generateSql(String from) {
      
      // Example: from = "orders" gives "SELECT *\nFROM orders\n-- WHERE (criteria)\n-- ORDER BY
      // (columns)"; a null from puts a commented placeholder after FROM instead.
      return "SELECT *\n" +
            "FROM " + Objects.firstNonNull(from, "-- (Write the table name here)") + "\n" + 
            "-- WHERE (criteria)\n" + 
            "-- ORDER BY (columns)";
   }

   protected Context context() {
      return Context.bySpace(null, getSpaceKey());
   }
   
   public void setQueryId(Integer queryId) {
      this.queryId = queryId;
   }
   
   public Integer getQueryId() {
      return this.queryId;
   }

   public Query getQuery() {
      return query;
   }
   
   public String getQueryAsJson() {
      // Gson turns a null query into JSON null, so this prints "null" when it is called before
      // doView has set a query.
      return LorriRelUtils.gson().toJsonTree(query).toString();
   }

   private ImmutableMap.Builder<String, Object> map() {
      return ImmutableMap.builder();
   }
   
   /**
    * The qualifier selects the bean named "query-persistence-manager" when the action's
    * dependencies are wired.
    */
   public void setPersistenceManager(@Qualifier("query-persistence-manager") QueryPersistenceManager queryPersistenceManager) {
      this.queryPersistenceManager = queryPersistenceManager;
   }
   
   public String getCreate() {
      return create;
   }
   
   public void setCreate(String create) {
      this.create = create;
   }

   public String getRedirectUrl() {
      return redirectUrl;
   }
   
   public String getHintLink() {
      // Returns the same value as getRedirectUrl.
      return redirectUrl;
   }
   
   public void setRedirectUrl(String redirectUrl) {
      this.redirectUrl = redirectUrl;
   }
   
   public void setLorriRelPermissionManager(LorriRelPermissionManager lorriRelPermissionManager) {
      this.lorriRelPermissionManager = lorriRelPermissionManager;
   }
   
   public void setConnector(LorriRelConnector connector) {
      this.connector = connector;
   }
   
   public DDLDialectMetadata.CaseSensibility getDsCase() {
      return dsCase;
   }
   
   public String getContextString() {
      return contextString;
   }
   
   public String getPermLevel() {
      return permLevel;
   }

   public String getFrom() {
      return from;
   }

   public void setFrom(String from) {
      this.from = from;
   }

	public boolean isUseAutocomplete() {
		return useAutocomplete;
	}

	public void setUseAutocomplete(boolean useAutocomplete) {
		this.useAutocomplete = useAutocomplete;
	}
   
}
