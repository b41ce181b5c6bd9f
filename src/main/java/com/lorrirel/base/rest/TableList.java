/*
 * Holds either a list of table names or a message for a REST response; the list constructor leaves
 * the message empty and the message constructor leaves the list null.
 */
package com.lorrirel.base.rest;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.PROPERTY)
public class TableList {

    private List<String> tables;
    private String message;

    public TableList(List<String> tables) {
        this.tables = tables;
        this.message="";
    }

    public TableList(String message) {
        this.tables = null;
        this.message = message;
    }

    public TableList() {
        // Needed for the REST Stuff
    }

    public List<String> getTables() {
        return tables;
    }

    public void setTables(List<String> tables) {
        this.tables = tables;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
