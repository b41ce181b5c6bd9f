package com.lorrirel.core.api;

import com.google.common.base.Objects;
import com.lorrirel.core.api.model.ConfigurationParameters;
import com.lorrirel.core.api.model.ConnectionDetails;
import com.lorrirel.core.core.provisioningapi.ProvisioningApiStatus;
import com.lorrirel.core.model.Context;

import java.util.Date;
import java.util.List;
import java.util.Map;

/** The plug-in's stored configuration: global parameters, datasources, provisioning state and usage counters. */
public interface ConfigurationPersister {

    boolean isLoggedUserSQLAuthorized(Context context);

    ConfigurationParameters loadConfig();

    void usageIncrement(String key);

    Map<String, Integer> resetUsage(boolean erase, String... keys);

    void save(ConfigurationParameters config);

    void save(ProvisioningApiStatus status);

    ProvisioningApiStatus getProvisioningApiStatus();

    List<HerokuMessage> getProvisioningApiMessages();

    void save(List<HerokuMessage> messages);

    List<String> getPermittedGroups();

    void updateConnectionDetails(ConnectionDetails details);

    /** The details stored for this very context, or null. */
    ConnectionDetails getConnection(Context context);

    List<ConnectionDetails> getConnectionList();

    /** A message of the provisioning API. Two messages are equal when their ids are. */
    class HerokuMessage {
        public String id;
        private String message;
        private Date date;

        public String getId() { return id; }
        public String getMessage() { return message; }
        public Date getDate() { return date; }

        @Override
        public boolean equals(Object o) {
            return o instanceof HerokuMessage && Objects.equal(id, ((HerokuMessage) o).id);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(id);
        }
    }
}
