/*
 * Identifies a context either by a name or by a space key, and is written to XML with both as
 * attributes. Factory methods set just one of the two, DEFAULT_CONTEXT has neither, and
 * FACTORY_SETTINGS is a reserved name that isByName excludes. equals and hashCode compare both
 * fields exactly, while same compares names first and compares spaceKeys only when both names are
 * null. asString and fromString convert to and from a prefixed string such as space:KEY.
 */
package com.lorrirel.core.model;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.StringUtils;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class Context implements Serializable {
    public final static Context DEFAULT_CONTEXT = new Context(null, null);

    public final static Context FACTORY_SETTINGS = new Context("Factory Settings", null);

    @XmlAttribute
    private String spaceKey;
    @XmlAttribute
    private String name;

    /**
     * Gives XML binding the no-argument constructor it needs; both fields start null.
     */
    private Context() {
    }

    private Context(String name, String spaceKey) {
        this.spaceKey = spaceKey;
        this.name = name;
    }

    /**
     * Turns blank values into null, which matters because equals is exact: byName("") is not
     * default until check runs, and after that isDefault is true.
     */
    public void check() {
        if (StringUtils.isBlank(spaceKey)) spaceKey = null;
        if (StringUtils.isBlank(name)) name = null;
    }

    public static Context bySpace(String spaceKey) {
        return new Context(null, spaceKey);
    }

    /**
     * The instance id is ignored.
     */
    public static Context bySpace(String instanceId, String spaceKey) {
        return bySpace(spaceKey);
    }

    public static Context byName(String name) {
        return new Context(name, null);
    }

    public String getSpaceKey() {
        return spaceKey;
    }

    public String getName() {
        return name;
    }

    /**
     * Unlike equals, a non-null name decides alone, so two contexts named X with different space
     * keys count as the same here; if only one of them has a name, the result is false.
     */
    public static boolean same(Context a, Context b) {
        if (a == null || b == null) return a == null && b == null;

        if (a.name != null) {
            return a.name.equals(b.name);
        } else if (b.name != null) {
            return b.name.equals(a.name);
        } else if (a.spaceKey == null) {
            if (b.spaceKey != null) return false;
        } else if (!a.spaceKey.equals(b.spaceKey)) {
            return false;
        }
        return true;
    }


    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((spaceKey == null) ? 0 : spaceKey.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        Context other = (Context) obj;
        if (name == null) {
            if (other.name != null) {
                return false;
            }
        } else if (!name.equals(other.name)) {
            return false;
        }
        if (spaceKey == null) {
            if (other.spaceKey != null) {
                return false;
            }
        } else if (!spaceKey.equals(other.spaceKey)) {
            return false;
        }
        return true;
    }

    public String toString() {
        if (name != null) {
            return "Context [name=" + name + "]";
        } else {
            return "Context [spaceKey=" + spaceKey + "]";
        }
    }

    public boolean isBySpace() {
        return StringUtils.isNotBlank(spaceKey);
    }

    public boolean isByName() {
        return StringUtils.isNotBlank(name) && !equals(FACTORY_SETTINGS); // This is a special named context
    }

    public boolean isFactorySettings() {
        return equals(FACTORY_SETTINGS);
    }

    public boolean isDefault() {
        return equals(DEFAULT_CONTEXT);
    }


    /**
     * The prefixes are 6 and 5 characters long, so "space:ABC" yields spaceKey ABC; a null
     * argument fails on startsWith with a NullPointerException.
     */
    public static Context fromString(String contextString) {
        if (contextString.startsWith("space:")) {
            return bySpace(null, contextString.substring(6));
        } else if (contextString.startsWith("name:")) {
            return byName(contextString.substring(5));
        }
        throw new IllegalArgumentException("Illegal string for a context: " + contextString);
    }

    /**
     * A non-blank spaceKey wins over the name, so a context with both set is written as a space.
     */
    public String asString() {
        if (isBySpace()) {
            return "space:" + spaceKey;
        } else {
            return "name:" + name;
        }
    }
}
