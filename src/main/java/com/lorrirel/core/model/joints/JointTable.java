/*
 * Holds a key plus leftKey and rightKey as a Query subtype of type JOINT_TABLE, bound to XML
 * through its fields. The simplified constructor fixes persistInDb to true and builtInParameters
 * to false by writing the fields directly. The overridden setters throw, so those values cannot be
 * changed afterwards. The nested JointDDLColumn records where each column came from and derives
 * its name from that origin.
 */
package com.lorrirel.core.model.joints;

import com.lorrirel.core.model.query.Query;
import com.lorrirel.dialect.api.CapabilityEntities;
import com.lorrirel.dialect.model.DDLColumn;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class JointTable extends Query {
    protected String key;

    protected String leftKey;
    protected String rightKey;


    public JointTable() {
    }

    /**
     * Simplified constructor
     */
    public JointTable(Integer id, String key, String label) {
        type = CapabilityEntities.EntityType.JOINT_TABLE;
        this.id = id;
        this.key = key;
        this.label = label;
        persistInDb = true;
        builtInParameters = false;
    }

    /**
     * Throws unconditionally; XML binding with FIELD access fills the field directly and does not
     * go through this setter.
     */
    @Override
    public void setPersistInDb(boolean persistInDb) {
        throw new IllegalStateException();
    }

    @Override
    public void setBuiltInParameters(boolean builtInParameters) {
        throw new IllegalStateException();
    }

    public String getLeftKey() {
        return leftKey;
    }

    public String getRightKey() {
        return rightKey;
    }

    @Override
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setLeftKey(String leftKey) {
        this.leftKey = leftKey;
    }

    public void setRightKey(String rightKey) {
        this.rightKey = rightKey;
    }

    public static class JointDDLColumn extends DDLColumn {
        private boolean present;
        private String originTable;
        private String originColumn;

        @Override
        public <T extends DDLColumn> T copy(T result) {
            // A null target is replaced by a fresh JointDDLColumn before the base fields are
            // copied into it.
            result = (T) super.copy(result != null ? result : new JointDDLColumn());

            // Only joint columns get present and origin; setOrigin also rebuilds the name,
            // overriding whatever name super.copy set.
            if (result instanceof JointTable.JointDDLColumn) {
                ((JointDDLColumn) result).present = present;
                ((JointDDLColumn) result).setOrigin(originTable, originColumn);
            }
            return result;
        }

        public boolean isPresent() {
            return present;
        }

        public void setPresent(boolean present) {
            this.present = present;
        }

        public String getOriginColumn() {
            return originColumn;
        }

        /**
         * The name is always rebuilt as originTable_originColumn, so (orders, id) names the column
         * orders_id, and a null part appears as the text null.
         */
        public void setOrigin(String originTable, String originColumn) {
            this.originTable = originTable;
            this.originColumn = originColumn;
            setName(this.originTable + "_" + this.originColumn);
        }

        public String getOriginTable() {
            return originTable;
        }

        /**
         * True only for the BIG_INTEGER, INTEGER and NUMERIC column types.
         */
        public boolean isPkCandidate() {
            return getType() == DDLColumn.DataType.BIG_INTEGER
                    || getType() == DDLColumn.DataType.INTEGER
                    || getType() == DDLColumn.DataType.NUMERIC;
        }
    }

    @Override
    public String toString() {
        // With key k, leftKey a and rightKey b, this prints JointTable{key='k', 'a'x'b'}.
        return "JointTable{" +
                "key='" + key + '\'' +
                ", '" + leftKey + "'" +
                "x" +
                "'" + rightKey + '\'' +
                '}';
    }
}
