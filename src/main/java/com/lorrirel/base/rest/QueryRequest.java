/*
 * Holds the body of a query request bound by JAXB through property access: a context string, SQL
 * text, timeout, group-by settings, user parameters, a built-in-parameters flag and ceoId. Space
 * key and context name are not stored but parsed from the context string on each call through
 * ContextString.
 */
package com.lorrirel.base.rest;

import com.lorrirel.base.deprecated.GroupByParameter;
import com.lorrirel.core.model.UserParameter;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.PROPERTY)
public class QueryRequest {


    /**
     * Either a plain context string or one prefixed with "name:", which isContextNamed detects.
     */
    String context;
    String sql;
    /**
     * Kept as text; nothing in this class parses it.
     */
    String timeout;
    @XmlElement(name = "ceoId")
    Long ceoId;

    @XmlElement(name = "groupby")
    GroupByParameter groupby;
    @XmlElement(name = "user-parameters")
    List<UserParameter> parameters;
    /**
     * Primitive, so it is false whenever the element is absent.
     */
    @XmlElement(name = "built-in-parameters")
    boolean builtInParameters;


    /**
     * For example "name:sales" gives true, while "sales" or null give false.
     */
    public boolean isContextNamed() {
        return context != null && context.startsWith("name:");
    }

    public String getContext() {
        return context;
    }

    public String getSpaceKey() {
        return ContextString.getSpaceKey(context);
    }

    public String getContextName() {
        return ContextString.getContextName(context);
    }

    public void setContext(String context) {
        this.context = context;
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public String getTimeout() {
        return timeout;
    }

    public void setTimeout(String timeout) {
        this.timeout = timeout;
    }

    public GroupByParameter getGroupby() {
        return groupby;
    }

    public void setGroupby(GroupByParameter groupby) {
        this.groupby = groupby;
    }

    public List<UserParameter> getParameters() {
        return parameters;
    }

    public void setParameters(List<UserParameter> parameters) {
        this.parameters = parameters;
    }

    public boolean isBuiltInParameters() {
        return builtInParameters;
    }

    public void setBuiltInParameters(boolean builtInParameters) {
        this.builtInParameters = builtInParameters;
    }

    /**
     * This getter/setter pair uses the field name instead of get/set, so it does not form a bean
     * property; the element is mapped through the annotated field.
     */
    public Long ceoId() {
        return ceoId;
    }

    public void ceoId(Long ceoId) {
        this.ceoId = ceoId;
    }

}
