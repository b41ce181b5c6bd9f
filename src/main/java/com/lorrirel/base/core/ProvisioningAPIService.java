/*
 * Keeps the local provisioning configuration in step with a remote provisioning service over HTTP.
 * syncMessages fetches the server's messages, deletes each unseen one on the server, stores them
 * ahead of the saved ones and mails them to the contact. synchronizeDb pushes a changed contact
 * e-mail, reads the database state, records it, and then rewrites or disables the default
 * connection. Both read the ProvisioningApiStatus from the ConfigurationPersister first and throw
 * when no account is recorded. The enabled state of the trigger plugin module is made to follow
 * whether a live database exists.
 */
package com.lorrirel.base.core;

import com.atlassian.confluence.mail.template.ConfluenceMailQueueItem;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.core.task.MultiQueueTaskManager;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginController;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.google.api.client.util.Lists;
import com.google.api.client.util.Maps;
import com.google.common.base.Objects;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lorrirel.core.api.ConfigurationPersister;
import com.lorrirel.core.api.model.ConnectionDetails;
import com.lorrirel.core.api.model.Mode;
import com.lorrirel.core.core.provisioningapi.ProvisioningApiStatus;
import com.lorrirel.core.model.Context;
import com.lorrirel.core.utils.HttpClient;
import com.lorrirel.core.utils.ProvisioningAPINoAccountException;
import com.lorrirel.core.utils.ProvisioningAPIUnavailableException;
import com.lorrirel.spi.utils.LorriRelUtils;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProvisioningAPIService {
    private static final Logger log = LoggerFactory.getLogger(ProvisioningAPIService.class);

    /**
     * Chosen once, when the class loads, from the lorrirel.dev-mode system property; the local
     * endpoint is used only when that property is set to true.
     */
    public static final String PROVISIONING_API_URL = Boolean.getBoolean("lorrirel.dev-mode") ?
            "http://localhost:9000/lifecycle" :
            "https://provisioning-service.example/lifecycle";

    /**
     * Key of the plugin module that setJobStatus enables or disables.
     */
    public static final String PROVISIONING_JOB_TRIGGER_MODULE_KEY = "com.lorrirel.lorrirel-base-plugin:provisioning-api-trigger";

    public static final String PROVISIONING_API_PREFIX = "87f9d732r";

    private final ConfigurationPersister config;
    private final MultiQueueTaskManager taskManager;
    private final ApplicationProperties applicationProperties;
    private final PluginAccessor pluginAccessor;
    private final PluginController pluginController;

    public ProvisioningAPIService(ConfigurationPersister config,
                                  MultiQueueTaskManager taskManager,
                                  ApplicationProperties applicationProperties,
                                  PluginAccessor pluginAccessor,
                                  PluginController pluginController) {
        this.config = config;
        this.taskManager = taskManager;
        this.applicationProperties = applicationProperties;
        this.pluginAccessor = pluginAccessor;
        this.pluginController = pluginController;
    }

    /**
     * Load all the messages stored on Heroku, merge them with the current ones, and save this
     * new set of messages locally.
     *
     * If there are new messages, send a mail to the admin contact
     *
     * @return the current set of messages
     */
    public List<ConfigurationPersister.HerokuMessage> syncMessages(ConfluenceUser user) {
        ProvisioningApiStatus status = config.getProvisioningApiStatus();
        if (!status.hasAccount()) {
            throw new ProvisioningAPINoAccountException();
        }
        // The reader name falls back from the given user to the stored author, then to an empty
        // string; a non-null user whose getName() is null gives the empty string, not the author.
        String readByUsername = ObjectUtils.firstNonNull(user != null ? user.getName() : status.getAuthor(), "");
        // This list is the base for comparison and also the value returned, and new messages are
        // inserted into it in place.
        List<ConfigurationPersister.HerokuMessage> messages = config.getProvisioningApiMessages();
        
        List<ConfigurationPersister.HerokuMessage> newMessages = Lists.newArrayList();
        HttpClient request = HttpClient.target(PROVISIONING_API_URL + "/server/messages")
            .header("Accept", "application/json")
            .header("Authorization", status.getBasicAuthorization())
            .method("GET");
        HttpClient.HttpResponse result;
        try {
            // A transport failure or a non-200 reply returns the stored messages untouched.
            result = request.send();
        } catch (RuntimeException re) {
            log.info("Couldn't contact the Provisioning API", re);
            return messages;
        }
        if (result.code != HttpURLConnection.HTTP_OK) {
            log.info("Couldn't contact the Provisioning API: " + result.toString());
            return messages;
        }
        try {
            // Dates in the payload are parsed as ISO-8601 timestamps with a zone offset after the
            // seconds.
            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssX").create();
            ConfigurationPersister.HerokuMessage[] fetchedMessages = gson.fromJson(result.result, ConfigurationPersister.HerokuMessage[].class);

            for (ConfigurationPersister.HerokuMessage message : fetchedMessages) {
                // contains relies on HerokuMessage equality; only messages not already stored are
                // kept and deleted on the server, so a saved message is neither deleted again nor
                // mailed again.
                if(!messages.contains(message)) {
                    // Inserting at index 0 reverses the fetched order: fetched A then B gives
                    // newMessages [B, A].
                    newMessages.add(0, message);

                    // delete it after having extracted
                    HttpClient.target(PROVISIONING_API_URL + "/server/messages/" + message.id)
                            .header("Accept", "application/json")
                            .header("Authorization", status.getBasicAuthorization())
                            .method("DELETE")
                            .form()
                                .param("readByUsername", readByUsername)
                                .param("readByEmail", status.getContactEmail())
                            .endForm()
                            .send();
                }
            }
        } catch (RuntimeException re) {
            // Reached on a parse error or a failed DELETE. The finally block runs before this
            // return, so messages collected before the failure are still saved, mailed and
            // included in the returned list, while the remaining fetched messages are left
            // unprocessed.
            log.info("Couldn't contact the Provisioning API: " + result.toString(), re);
            return messages;
        } finally {
            // Because this runs in finally, the merge, save and mail happen on both the normal and
            // the error path, but only when at least one unseen message was found.
            if (!newMessages.isEmpty()) {
                // New messages go before the stored ones: stored [X] with newMessages [B, A]
                // becomes [B, A, X].
                messages.addAll(0, newMessages);
                config.save(messages);
                List<String> messageStrings = Lists.newArrayList();
                for(ConfigurationPersister.HerokuMessage message : newMessages) {
                    messageStrings.add(message.getMessage());
                }
                // The mail goes to the provisioning contact address, not to the user passed in.
                sendProvisioningMail(status.getContactEmail(), status.getAuthor(), status.getAuthorEmail(), messageStrings);
            }
        }
        return messages;
    }

    /**
     * Send an e-mail with the new Heroku messages
     *
     * @param email provisioning contact
     * @param messages message sent by the provisioning service
     */
    private void sendProvisioningMail(String email, String author, String authorEmail, List<String> messages) {
        // Builds the Velocity context for the message-list template and queues the rendered HTML
        // on the task manager's "mail" queue, so delivery happens later, outside this call.
        Map<String, Object> context = Maps.newHashMap();
        context.put("url", applicationProperties.getBaseUrl(UrlMode.CANONICAL) + "/admin/plugins/com.lorrirel.lorrirel-base-plugin/setup.action?activeTab=setup-heroku");
        context.put("messages", messages);
        // Helper object for the Velocity template
        context.put("generalUtil", new GeneralUtil());
        // The author lines are offered to the template only when both the name and the address are
        // present; otherwise neither key exists in the context.
        if (StringUtils.isNotBlank(author) && StringUtils.isNotBlank(authorEmail)) {
            context.put("author", author);
            context.put("authorEmail", authorEmail);
        }
        String html = VelocityUtils.getRenderedTemplate("emails/provisioning-api-messages.vm", context);
        taskManager.addTask("mail", new ConfluenceMailQueueItem(
                email, "Your Play SQL database", html, "text/html"
        ));
    }

    /**
     * Load a fresh status of the Heroku db, and update our local configuration.
     * Also updates the contact e-mail used by Heroku if it doesn't match what it should be.
     *
     * @param email the desired contact e-mail
     * @return the status reported by the provisioning service
     */
    public HerokuStatus synchronizeDb(final String email) {
        ProvisioningApiStatus status = config.getProvisioningApiStatus();
        // Without an account, the trigger module is switched off before the exception is thrown.
        if (!status.hasAccount()) {
            setJobStatus(false);
            throw new ProvisioningAPINoAccountException();
        }

        // Update the contact e-mail if necessary
        if (StringUtils.isNotBlank(email) && !Objects.equal(status.getContactEmail(), email)) {
            HttpClient request = HttpClient.target(PROVISIONING_API_URL + "/server")
                    .header("Accept", "application/json")
                    .header("Authorization", status.getBasicAuthorization())
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .method("POST")
                    .form()
                    .param("email", email)
                    .endForm();
            HttpClient.HttpResponse result = request.send();
            if (result.code == HttpURLConnection.HTTP_OK) {
                status.setContactEmail(email);
                config.save(status);
            }
        }


        // Load the data from Provisioning
        HttpClient request = HttpClient.target(PROVISIONING_API_URL + "/server/db")
            .header("Accept", "application/json")
            .header("Authorization", status.getBasicAuthorization())
            .method("GET");
        HttpClient.HttpResponse result = request.send();
        // Only a 200 reply is parsed; any other code is logged and raised as
        // ProvisioningAPIUnavailableException carrying the response.
        if (result.code == HttpURLConnection.HTTP_OK) {
            HerokuStatus herokuStatus = LorriRelUtils.gson().fromJson(result.result, HerokuStatus.class);
            HerokuCredentials creds = herokuStatus.creds;
            // Each case's setter returns the flag that decides whether the status is saved and the
            // connection rewritten; a false result skips both.
            boolean updateConnection = false;
            switch (herokuStatus.status) {
                case NOT_YET:
                    updateConnection = status.setDbPending();
                    break;
                case PROVISIONED:
                    // Without credentials the stored ones are cleared, so the connection is
                    // disabled below.
                    updateConnection = creds == null ? status.setDbCreated(null, null, null, null, null, null)
                            : status.setDbCreated(creds.server, creds.port, creds.username, creds.password, creds.dbname, creds.params);
                    break;
                case TRANSFERRED:
                case UNINSTALLED:
                    // Transferred and uninstalled are handled alike, and the service's message is
                    // kept.
                    updateConnection = status.setUninstalled(herokuStatus.message);
                    break;
            }
            if (updateConnection) {
                config.save(status);
                // The connection is rewritten only while a live database is recorded. With
                // credentials it points at the PostgreSQL URL built from the stored status;
                // otherwise the default context's connection is disabled.
                if (status.hasLiveDb()) {
                    if (creds != null) {
                        String url = status.getPostgresUrl();
                        // The table prefix pattern and the READ_WRITE mode are fixed; the username
                        // and password come from the saved status rather than from creds directly.
                        ConnectionDetails cnx = ConnectionDetails.createDirect(
                                Context.DEFAULT_CONTEXT,
                                "org.postgresql.Driver",
                                "com.lorrirel.jdbc.dialect.PostgreSQLDDLDialect",
                                url,
                                status.getDbUsername(),
                                status.getDbPassword(),
                                null,   // no ds name
                                "SPACE_[PERSONAL_]$spaceKey",   // prefix
                                null,   // no before
                                null,   // no after connect
                                Mode.READ_WRITE
                        );
                        config.updateConnectionDetails(cnx);
                    } else {
                        config.updateConnectionDetails(ConnectionDetails.createDisabled(Context.DEFAULT_CONTEXT));
                    }
                }
            }

            // Runs on every 200 reply, even when nothing was saved, so on this path the trigger
            // module ends in step with hasLiveDb.
            setJobStatus(status.hasLiveDb());

            return herokuStatus;
        } else {
            log.info("Couldn't contact the Provisioning API: " + result.toString());
            throw new ProvisioningAPIUnavailableException(result);
        }
    }

    /**
     * Calls the plugin controller only when the module's enabled state differs from the requested
     * one, so repeated calls with the same value change nothing.
     */
    private void setJobStatus(boolean active) {
        final boolean enabled = pluginAccessor.isPluginModuleEnabled(PROVISIONING_JOB_TRIGGER_MODULE_KEY);
        if (enabled != active) {
            if (active) {
                pluginController.enablePluginModule(PROVISIONING_JOB_TRIGGER_MODULE_KEY);
            } else {
                pluginController.disablePluginModule(PROVISIONING_JOB_TRIGGER_MODULE_KEY);
            }
        }
    }

    /**
     * Shape of the /server/db JSON reply; Gson fills the final fields by reflection, even though
     * the no-arg constructor sets them to null.
     */
    public static class HerokuStatus {
        public final Status status;
        public final String message;
        public final HerokuCredentials creds;
        public enum Status {
            NOT_YET,
            PROVISIONED,
            UNINSTALLED,
            TRANSFERRED
        }

        public HerokuStatus() {
            status = null;
            message = null;
            creds = null;
        }

        public HerokuStatus(Status status, String message) {
            this.status = status;
            this.message = message;
            this.creds = null;
        }

        /**
         * Builds a provisioned status labelled "Created" around the given credentials.
         */
        public HerokuStatus(HerokuCredentials creds) {
            this.status = Status.PROVISIONED;
            this.message = "Created";
            this.creds = creds;
        }
    }

    /**
     * Connection fields as sent by the service, all held as strings including the port; params is
     * passed unchanged to setDbCreated.
     */
    public static class HerokuCredentials {
        public String server;
        public String port;
        public String dbname;
        public String username;
        public String password;
        public String params;
    }
}
