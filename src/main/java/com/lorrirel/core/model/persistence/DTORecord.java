/*
 * The id is set-only and the key read-only here, while label and the String lastModified have both
 * accessors.
 */
package com.lorrirel.core.model.persistence;

/**
 * Common accessors shared by persisted records.
 */
public interface DTORecord {
    public void setId(Integer id);

    public String getKey();

    public void setLastModified(String lastModified);

    public String getLastModified();

    public String getLabel();

    public void setLabel(String label);

}
