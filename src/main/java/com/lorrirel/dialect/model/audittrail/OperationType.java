/*
 * Kinds of row, table and column changes recorded in audit trail items.
 */
package com.lorrirel.dialect.model.audittrail;

public enum OperationType {
	ACTIVATION, UPDATE, INSERT, DELETE, TABLE_CREATE, 
    TABLE_METADATA, TABLE_DROP, COL_ADD, COL_NAME, COL_TYPE, COL_METADATA, COL_METADATA_FORMATS, COL_DROP;
}
