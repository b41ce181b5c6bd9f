/*
 * JAXB binding of a dialect's query file: unmarshalling adds one Query to the list for each query
 * element, taking its name attribute as the name and its text body as the template. With field
 * access, JAXB reads and writes the fields directly and needs no setters.
 */
package com.lorrirel.dialect.model.xml;

import com.google.common.collect.Lists;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

/**
 * A dialect's query file: {@code <dialect><query name="...">velocity template</query>...</dialect>}.
 */
@XmlRootElement(name = "dialect")
@XmlAccessorType(XmlAccessType.FIELD)
public class DialectConfig {
    /**
     * Starts empty, so a file without query elements gives an empty list rather than null.
     */
    @XmlElement(name = "query")
    private List<Query> queries = Lists.newArrayList();

    public List<Query> getQueries() {
        return queries;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Query {
        @XmlAttribute
        private String name;
        @XmlValue
        private String template;

        public String getName() {
            return name;
        }

        public String getTemplate() {
            return template;
        }
    }
}
