/*
 * Runs the create-or-update step for a spreadsheet table inside a connection opened by the caller.
 * It first checks the submitted definition's name and requires it to match the URL name. Then it
 * branches on whether the table already exists. A new table has its columns validated and its
 * ID/POSITION columns put in place, and is then created. An existing table is changed only when
 * confirm is "update", and only for the fields named in fieldList. Both branches write an
 * audit-trail entry and publish an event. Both then compute totals for the resulting definition
 * and return the definition paired with the totals outcome.
 */
package com.lorrirel.spreadsheet.rest;

import com.google.common.base.Objects;
import com.lorrirel.core.api.Transaction;
import com.lorrirel.core.api.exception.RestErrorMessage;
import com.lorrirel.core.api.model.OpenConnection;
import com.lorrirel.core.api.model.events.TableCreatedEvent;
import com.lorrirel.core.api.model.events.TableStructureChangeEvent;
import com.lorrirel.core.model.query.AbstractDynamicTable;
import com.lorrirel.dialect.api.JdbcException;
import com.lorrirel.dialect.model.DDLColumn;
import com.lorrirel.dialect.model.DDLTable;
import com.lorrirel.dialect.model.audittrail.Stamp;
import com.lorrirel.spi.models.Tuple;

import java.util.List;

import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;

/**
 * The result pairs the stored table definition with the totals outcome. In that outcome, the first
 * element is the error raised while computing totals, or null, and the second is the list of total
 * rows.
 */
class CreateOrUpdateTransaction extends Transaction<Tuple<DDLTable, Tuple<JdbcException, List<Tuple.Truple<Integer, String, String>>>>> {

    final DDLTable sheet;
    final String tablename;
    /**
     * Only the exact string "update" lets an existing table be changed. Any other value, including
     * null or the "" passed by RootResource.create, leads to a 409 CONFLICT.
     */
    final String confirm;
    /**
     * Names of the fields to copy onto an existing table; "*" selects both label and totals.
     */
    final List fieldList;
    final Stamp stamp;
    final String contextString;
    final RootResource rootResource;

    CreateOrUpdateTransaction(RootResource rootResource, DDLTable sheet, String tablename, String confirm, List fieldList, Stamp stamp, String contextString) {
        super();
        this.rootResource = rootResource;
        this.sheet = sheet;
        this.tablename = tablename;
        this.confirm = confirm;
        this.fieldList = fieldList;
        this.stamp = stamp;
        this.contextString = contextString;
    }

    @Override
    public Tuple<DDLTable, Tuple<JdbcException, List<Tuple.Truple<Integer, String, String>>>> call(OpenConnection cnx) throws Exception {
        // The name is validated before it is compared with the URL, so a bad name is reported as
        // such rather than as a mismatch.
        AbstractSpreadsheetResource.checkEntityName(cnx, sheet.getName(), "a table name", true);

        // Objects.equal treats two nulls as equal and never throws on null.
        if (!Objects.equal(sheet.getName(), tablename)) {
            throw new RestErrorMessage(Response.Status.BAD_REQUEST, RestErrorMessage.ErrorType.CONFIG_ERROR, "The table name in the url must be the same as in the json").asWAE();
        }
        if (StringUtils.isBlank(sheet.getLabel())) {
            sheet.setLabel(sheet.getName());
        }
        DDLTable result;
        DDLTable existing = cnx.dialect().resolve(cnx.jdbcWrapper()).readTableDefinition(sheet.getName(), false);
        if (existing != null) {
            if (!Objects.equal("update", confirm)) {
                throw new RestErrorMessage(Response.Status.CONFLICT, RestErrorMessage.ErrorType.CONFIG_ERROR,
                        String.format("Spreadsheet with key %s is already defined, with the title %s", existing.getName(), existing.getLabel())).asWAE();
            } else {
                // Keep the existing definition and apply only the fields listed in "fieldList"
                result = existing.copy(null);
                // With fieldList ["*"], both label and totals are copied; with ["label"], the
                // stored totals stay untouched.
                if (fieldList.contains("*") || fieldList.contains("label")) {
                    result.setLabel(sheet.getLabel());
                }
                if (fieldList.contains("*") || fieldList.contains("totals")) {
                    result.setTotals(sheet.getTotals());
                }
                // The audit entry receives the untouched existing definition as "before" and the
                // modified copy as "after". It is written before the database update.
                rootResource.auditTrailManager.saveChangeTableMetadata(cnx, stamp, existing, result);
                cnx.jdbc().updateTable(result);
                rootResource.eventPublisher.publish(new TableStructureChangeEvent(contextString, sheet.getName()));
            }
        } else {
            // Every column is checked before anything is written, so one bad column name aborts
            // the whole creation.
            for (DDLColumn col : sheet.getColumns()) {
                AbstractSpreadsheetResource.checkEntityName(cnx, col.getName(), "a column name", true);
                rootResource.checkColumnConfig(cnx, col);
            }
            // This may insert ID and POSITION into the sheet's column list. It runs before the
            // audit entry and createTable so that both see the final columns.
            rootResource.checkMetacolumns(cnx, sheet);
            rootResource.auditTrailManager.saveCreateTable(cnx, stamp, sheet);
            cnx.dialect().resolve(cnx.jdbcWrapper()).createTable(sheet);
            rootResource.eventPublisher.publish(new TableCreatedEvent(contextString, sheet.getName()));
            // The definition is read back after creation, so the caller receives the stored form
            // rather than the submitted object.
            result = cnx.dialect().resolve(cnx.jdbcWrapper()).readTableDefinition(sheet.getName(), false);
        }
        AbstractDynamicTable abstractDynamicTable = rootResource.dynamicTableManager.getAbstractSpreadsheet(result);
        // A totals failure is carried in the returned tuple rather than thrown. The table change
        // above therefore still stands, and callers report the error alongside the data.
        Tuple<JdbcException, List<Tuple.Truple<Integer, String, String>>> totals = rootResource.formulaManager.getTotals(cnx.jdbc(), abstractDynamicTable);

        return Tuple.of(result, totals);
    }
}
