/*
 * Holds the fields shared by stored records (numeric id, last-modified text, label, entity type
 * and a persist flag) and implements the DTORecord accessors over them. Because the fields are
 * protected, subclasses can read and set them directly. With FIELD access, XML binding maps these
 * fields themselves rather than the getters.
 */
package com.lorrirel.core.model.query;

import com.lorrirel.core.model.persistence.DTORecord;
import com.lorrirel.dialect.api.CapabilityEntities;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import java.io.Serializable;

/** A record stored as an entity (a saved query or a joint table). */
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class Entity implements DTORecord, Serializable
{
    /**
     * getKey derives its text key from this field, so id 42 gives the key "42".
     */
    protected Integer id;
    protected String lastModified;
    protected String label;
    protected CapabilityEntities.EntityType type;
    protected boolean persistInDb;

    public Integer getId()
    {
        return id;
    }

    @Override
    public void setId(Integer id)
    {
        this.id = id;
    }

    /** The id as text, or null when not stored yet. */
    @Override
    public String getKey()
    {
        return id == null ? null : id.toString();
    }

    @Override
    public String getLastModified()
    {
        return lastModified;
    }

    @Override
    public void setLastModified(String lastModified)
    {
        this.lastModified = lastModified;
    }

    @Override
    public String getLabel()
    {
        return label;
    }

    @Override
    public void setLabel(String label)
    {
        this.label = label;
    }
}
