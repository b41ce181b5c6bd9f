package com.lorrirel.dialect.model;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A total shown below a table: its name (the SQL alias) and its calculation (an SQL expression or
 * a sub-SELECT).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class TotalColumn implements Serializable {
    private String name;
    private String calculation;

    public TotalColumn() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCalculation() {
        return calculation;
    }

    public void setCalculation(String calculation) {
        this.calculation = calculation;
    }
}
