package com.lorrirel.core.api;

import com.lorrirel.core.model.DialectInfo;
import com.lorrirel.dialect.api.DDLDialect;

import javax.naming.NamingException;
import javax.sql.DataSource;
import java.util.List;
import java.util.Map;

/** The dialects installed, and the JNDI datasources of the host. */
public interface ConnectorHelper {

    /** The dialect with this key; throws if the key is null or unknown. */
    DDLDialect getDialect(String dialectKey);

    List<DialectInfo> getDialectInfos();

    DataSource getJndiDatasource(String jndi);

    Map<String, Map<String, String>> listJndiEntries(String context) throws NamingException;
}
