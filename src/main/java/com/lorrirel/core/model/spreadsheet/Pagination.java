package com.lorrirel.core.model.spreadsheet;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Has no setters, so values are fixed at construction. Any of limit, offset or count may be null.
 * The private no-argument constructor exists for JAXB.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class Pagination implements Serializable {
    private Long limit;
    private Long offset;
    private Long count;

    private Pagination() {
    }

    public Pagination(Long limit, Long offset, Long count) {
        this.limit = limit;
        this.offset = offset;
        this.count = count;
    }

    public Long getLimit() {
        return limit;
    }

    public Long getOffset() {
        return offset;
    }

    public Long getCount() {
        return count;
    }
}
