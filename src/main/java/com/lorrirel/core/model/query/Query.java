/*
 * Holds a saved query for XML exchange: its SQL text and order clause, optional timeout, row and
 * page limits, display flags, column definitions, user parameters and totals. The id, label,
 * last-modified stamp, entity type and persistInDb come from Entity. The two argument-taking
 * constructors set the type to QUERY, while the no-argument one leaves every field for
 * deserialisation to fill. Everything else is plain get/set state, except getColumnByName, which
 * searches ddlCols. Two nested value types describe a display column and a user-supplied
 * parameter.
 */
package com.lorrirel.core.model.query;

import com.google.common.base.Objects;
import com.lorrirel.core.model.SystemColumnsMode;
import com.lorrirel.dialect.api.CapabilityEntities;
import com.lorrirel.dialect.model.DDLColumn;
import com.lorrirel.dialect.model.TotalColumn;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class Query extends Entity
{
    /**
     * Raw SQL text; nothing in this class parses, checks or combines it with orderby.
     */
    protected String sql;
    /**
     * Nullable; a QueryInstance built with a null timeout takes this value instead.
     */
    protected Long timeout;
    /**
     * Boxed so that null can mean unset; QueryInstance does not copy this value but keeps its own
     * Integer maxRows.
     */
    protected Long maxRows;
    protected Long pageSize;
    protected boolean useCache;
    protected boolean useForm;
    protected String customEmptyMessage;
    /**
     * Nullable; the three-argument constructor leaves it null.
     */
    protected SystemColumnsMode systemColumnsMode;
    /**
     * Kept apart from sql; nothing in this class merges the two.
     */
    protected String orderby ;

    /**
     * Typed as Object and bound to the "columns" element, yet no constructor, getter or setter
     * here reads or writes it.
     */
    @XmlElement(name = "columns")
    protected Object columns;

    /**
     * Nullable list that getColumnByName scans in order; the short constructors leave it null.
     */
    @XmlElement(name = "ddlCols")
    protected List<DDLColumn> ddlCols;
    /**
     * Nullable; the three-argument and no-argument constructors leave it null.
     */
    @XmlElement(name = "userParameters")
    protected List<UserParameter> userParameters;
    @XmlElement(name = "totals")
    protected List<TotalColumn> totals;

    protected boolean builtInParameters;

    /**
     * Fills every persisted field from its arguments except columns, and stores the list arguments
     * as passed, so later changes to those lists show through the getters.
     */
    public Query(Integer id, String lastModified, String label, String sql, String orderby, Long timeout, Long maxRows, Long pageSize,
                 String customEmptyMessage, boolean useCache, boolean useForm, SystemColumnsMode systemColumnsMode,
                 List<DDLColumn> ddlCols, List<UserParameter> userParameters, List<TotalColumn> totals, boolean builtInParameters, boolean persistInDb)
    {
        // Only the two argument-taking constructors fix the type; an instance built with the
        // no-argument constructor has whatever type deserialisation assigns.
        this.type = CapabilityEntities.EntityType.QUERY;
        this.id = id;
        this.lastModified = lastModified;
        this.label = label;
        this.sql = sql;
        this.orderby = orderby;
        this.timeout = timeout;
        this.maxRows = maxRows;
        this.pageSize = pageSize;
        this.useCache = useCache;
        this.useForm = useForm;
        this.systemColumnsMode = systemColumnsMode;
        this.ddlCols = ddlCols;
        this.userParameters = userParameters;
        this.totals = totals;
        this.builtInParameters = builtInParameters;
        this.customEmptyMessage = customEmptyMessage;
        this.persistInDb = persistInDb;
    }

    public Query()
    {
        // For deserialisation
    }

    /**
     * Sets only type, label, sql and useForm; id, limits and the lists stay null, and the other
     * boolean flags in this class stay false.
     */
    public Query(String label, String sql, boolean useForm)
    {
        this.type = CapabilityEntities.EntityType.QUERY;
        this.label = label;
        this.sql = sql;
        this.useForm = useForm;
    }

    public String getSql()
    {
        return sql;
    }

    public void setSql(String sql)
    {
        this.sql = sql;
    }

    public Long getTimeout()
    {
        return timeout;
    }

    public void setTimeout(Long timeout)
    {
        this.timeout = timeout;
    }

    public Long getMaxRows()
    {
        return maxRows;
    }

    public void setMaxRows(Long maxRows)
    {
        this.maxRows = maxRows;
    }

    public Long getPageSize()
    {
        return pageSize;
    }

    public void setPageSize(Long pageSize)
    {
        this.pageSize = pageSize;
    }

    public List<DDLColumn> getDdlCols()
    {
        return ddlCols;
    }

    public void setDdlCols(List<DDLColumn> ddlCols)
    {
        this.ddlCols = ddlCols;
    }

    public List<UserParameter> getUserParameters()
    {
        return userParameters;
    }

    public void setUserParameters(List<UserParameter> userParameters)
    {
        this.userParameters = userParameters;
    }

    public List<TotalColumn> getTotals()
    {
        return totals;
    }

    public void setTotals(List<TotalColumn> totals)
    {
        this.totals = totals;
    }

    public boolean isBuiltInParameters()
    {
        return builtInParameters;
    }

    public void setBuiltInParameters(boolean builtInParameters)
    {
        this.builtInParameters = builtInParameters;
    }

    public boolean isUseCache()
    {
        return useCache;
    }

    public boolean isUseForm()
    {
        return useForm;
    }

    public void setUseForm(boolean useForm)
    {
        this.useForm = useForm;
    }

    public void setUseCache(boolean useCache)
    {
        this.useCache = useCache;
    }

    public String getOrderby()
    {
        return orderby;
    }

    public void setOrderby(String orderby)
    {
        this.orderby = orderby;
    }

    public SystemColumnsMode getSystemColumnsMode()
    {
        return systemColumnsMode;
    }

    public void setSystemColumnsMode(SystemColumnsMode systemColumnsMode)
    {
        this.systemColumnsMode = systemColumnsMode;
    }

    public boolean isPersistInDb()
    {
        return persistInDb;
    }

    public void setPersistInDb(boolean persistInDb)
    {
        this.persistInDb = persistInDb;
    }

    /**
     * Returns the first ddlCols entry whose name equals the argument; with duplicate names the
     * earlier entry wins. Returns null when ddlCols is null or nothing matches.
     */
    public DDLColumn getColumnByName(String name)
    {
        if (ddlCols != null) {
            for (DDLColumn column : ddlCols) {
                // Objects.equal is null-safe, so a null name matches a column whose name is null
                // instead of throwing.
                if (Objects.equal(name, column.getName())) {
                    return column;
                }
            }
        }
        return null;
    }

    /**
     * Readable alias of DDLColumn with fewer properties.
     */
    @XmlRootElement
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Column
    {
        // What full name in the original database we need to ask for.
        private String sqlName;
        // What is the human-readable label of the column
        private String label;
        // What is the underlying data type of this column
        private int type;
        // How was this column rendered. Should match a renderer key
        private String renderer;

        public Column()
        {
            // For deserialisation
        }

        /**
         * Plain copy of the four values; the constructor does not check that renderer matches any
         * renderer key.
         */
        public Column(String sqlName, String label, int type, String renderer)
        {
            this.sqlName = sqlName;
            this.label = label;
            this.type = type;
            this.renderer = renderer;
        }

        public String getSqlName()
        {
            return sqlName;
        }

        public void setSqlName(String sqlName)
        {
            this.sqlName = sqlName;
        }

        public String getLabel()
        {
            return label;
        }

        public void setLabel(String label)
        {
            this.label = label;
        }

        public int getType()
        {
            return type;
        }

        public void setType(int type)
        {
            this.type = type;
        }

        public String getRenderer()
        {
            return renderer;
        }

        public void setRenderer(String renderer)
        {
            this.renderer = renderer;
        }
    }

    /**
     * Describes one parameter a user may supply; it is Serializable as well as JAXB-bound, and it
     * has a no-argument constructor for deserialisation.
     */
    @XmlRootElement
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class UserParameter implements java.io.Serializable
    {
        private String name;
        private String label;
        private int type;
        /**
         * Kept as text whatever type says; no conversion happens here.
         */
        private String defaultValue;

        public UserParameter()
        {
            // For deserialisation
        }

        public UserParameter(String name, String label, int type, String defaultValue)
        {
            this.name = name;
            this.label = label;
            this.type = type;
            this.defaultValue = defaultValue;
        }

        public String getName()
        {
            return name;
        }

        public void setName(String name)
        {
            this.name = name;
        }

        public String getLabel()
        {
            return label;
        }

        public void setLabel(String label)
        {
            this.label = label;
        }

        public int getType()
        {
            return type;
        }

        public void setType(int type)
        {
            this.type = type;
        }

        public String getDefaultValue()
        {
            return defaultValue;
        }

        public void setDefaultValue(String defaultValue)
        {
            this.defaultValue = defaultValue;
        }
    }

    public String getCustomEmptyMessage() {
        return customEmptyMessage;
    }

    public void setCustomEmptyMessage(String customEmptyMessage) {
        this.customEmptyMessage = customEmptyMessage;
    }

    /**
     * Prints only pageSize, id, lastModified, label, sql, timeout and maxRows, and includes the
     * full SQL text.
     */
    @Override
    public String toString()
    {
        return "Query{" +
                "pageSize=" + pageSize +
                ", id=" + id +
                ", lastModified='" + lastModified + '\'' +
                ", label='" + label + '\'' +
                ", sql='" + sql + '\'' +
                ", timeout=" + timeout +
                ", maxRows=" + maxRows +
                '}';
    }
}
