/*
 * Builds the totals row for a dynamic table and rewrites user formulas into SQL expressions. The
 * getTotals overloads all end in the three-argument version. That version wraps the table's total
 * columns, its statement and a count in a TotalsApplier, then hands it to queryForTotals.
 * queryForTotals turns each column calculation into an aliased select expression and runs them
 * through the dialect. The result comes back as a Tuple holding any JdbcException first and the
 * rows or an HTML stub second. developFormula works on its own: it turns an "=" formula into a
 * scalar subquery or a TO_URL CASE expression, and falls back to an error literal or NULL.
 */
package com.lorrirel.base.core;

import com.google.common.collect.Lists;
import com.lorrirel.base.deprecated.TotalsApplier;
import com.lorrirel.base.renderer.RendererManager;
import com.lorrirel.core.api.FormulaManager2;
import com.lorrirel.core.model.query.AbstractDynamicTable;
import com.lorrirel.dialect.api.JdbcException;
import com.lorrirel.dialect.api.ResolvedDialect;
import com.lorrirel.dialect.model.DDLColumn;
import com.lorrirel.dialect.model.TotalColumn;
import com.lorrirel.spi.models.Tuple;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FormulaManager2Impl implements FormulaManager2 {
    private final RendererManager rendererManager;
    static final Logger log = LoggerFactory.getLogger(FormulaManager2Impl.class.getCanonicalName());

    public FormulaManager2Impl(RendererManager rendererManager) {
        this.rendererManager = rendererManager;
    }

    @Override
    public Tuple<JdbcException, List<Tuple.Truple<Integer, String, String>>> getTotals(ResolvedDialect jdbc, AbstractDynamicTable abstractDynamicTable, int count) {
        List<TotalColumn> newTotals = abstractDynamicTable.getTotals();

        Tuple<JdbcException, List<Tuple.Truple<Integer, String, String>>> totals = null;
        // With no total columns both elements of the Tuple are null, so callers see neither an
        // error nor rows.
        if (newTotals != null && !newTotals.isEmpty()) {
            TotalsApplier totalsApplier = new TotalsApplier(rendererManager, newTotals, abstractDynamicTable.getStatement(jdbc), count);

            totals = queryForTotals(jdbc, totalsApplier);
        } else {
            totals = Tuple.of(null, null);
        }

        return totals;
    }

    /**
     * Public because FormulaManagerImpl also sends its totals through this method.
     */
    public Tuple<JdbcException, List<Tuple.Truple<Integer, String, String>>> queryForTotals(ResolvedDialect jdbc, TotalsApplier applier) {
        List<String> fieldList = Lists.newArrayList();

        // Find all calculations
        for (TotalColumn column : applier.getColumns()) {
            String calculation = column.getCalculation();

            // A blank calculation becomes the literal '' so its column still appears in the select
            // list.
            if (StringUtils.isBlank(calculation)) {
                calculation = "''";
            }
            // A subquery is parenthesised so it is valid as a select-list expression, e.g. "select
            // max(x) from t" becomes "(select max(x) from t)".
            if (StringUtils.startsWithIgnoreCase(calculation, "SELECT")) {
                calculation = "(" + calculation + ")";
            }
            // wrapping the name in quotation marks
            fieldList.add(calculation + " \"" + column.getName() + "\"");
        }

        // The list is empty only when the applier has no columns; that case gets a null stub,
        // while failures below get an empty-string stub.
        if (fieldList.isEmpty()) {
            return Tuple.of(null, applier.getHtmlStub(null));
        }
        List<Tuple.Truple<Integer, String, String>> result;
        try {
            result = jdbc.queryForTotals(fieldList, applier.getOriginalQuery().sql(), applier.getOriginalQuery().getArguments(), applier);
        } catch (JdbcException e) {
            return Tuple.of(e, applier.getHtmlStub(""));
        }

        if (result == null) {
            return Tuple.of(null, applier.getHtmlStub(""));
        }

        return Tuple.of(null, result);
    }

    @Override
    public Tuple<JdbcException, List<Tuple.Truple<Integer, String, String>>> getTotals(ResolvedDialect jdbc, AbstractDynamicTable abstractDynamicTable) {
        return getTotals(jdbc, abstractDynamicTable, -1);
    }

    @Override
    public Tuple<JdbcException, List<Tuple.Truple<Integer, String, String>>> getTotals(ResolvedDialect jdbc, AbstractDynamicTable abstractDynamicTable, List<String> columnNames) {
        // The count is the index of the last name, e.g. 5 names give 4; a null list gives -1, the
        // same as the two-argument overload, and so does an empty list.
        int length = columnNames != null  ?  columnNames.size() - 1  :  -1;
        return getTotals(jdbc, abstractDynamicTable, length);
    }

    @Override
    public String developFormula(DDLColumn column, String formula) {
        if (StringUtils.isBlank(formula)) {
            return formula;
        }
        // Only text starting with "=" is treated as a formula; anything else is returned unchanged
        // as a plain value.
        if (!formula.startsWith("=")) {
            return formula;
        }
        // The split is case-sensitive and needs spaces around WHERE; exactly two parts means a
        // single WHERE clause.
        String[] whereClause = formula.split(" WHERE ");
        int toUrlIndex = formula.indexOf("TO_URL");
        // A WHERE clause and TO_URL together are rejected: text columns get a visible error
        // string, other types NULL.
        if (whereClause.length == 2 && toUrlIndex != -1) {
            // can't handle both TO_URL and query
            if (column != null
                    && (column.getType() == DDLColumn.DataType.VARCHAR || column.getType() == DDLColumn.DataType.TEXT)) {
                return "'#ERROR Only one formula can be used'";
            } else {
                return "NULL";
            }
        }
        if (whereClause.length == 2) {
            // substring(1) drops the leading "=".
            String pre = whereClause[0].substring(1).trim();
            String post = whereClause[1].trim();
            // Matches table.column, where each side is a bare word or a double-quoted word, e.g.
            // orders.total or "Orders"."Total".
            final String regex = "(fieldName1|fieldName2)\\.(fieldName1|fieldName2)"
                    .replace("fieldName1", "\\b[\\w]+\\b")
                    .replace("fieldName2", "\"\\b[\\w]+\\b\"");
            final Pattern tableAndColumn = Pattern.compile(regex);
            Matcher matcher = tableAndColumn.matcher(pre);
            if (matcher.find()) {
                // Example: "=orders.total WHERE id = 3" yields "(SELECT orders.total FROM orders
                // WHERE id = 3)"; without a table.column match, control falls through to the
                // unrecognised-formula result.
                String table = matcher.group(1);
                return "(SELECT $1 FROM $2 WHERE $3)".replace("$1", pre).replace("$2", table).replace("$3", post);
            }
        }
        if (toUrlIndex != -1) {
            // The greedy group takes everything from the first "(" after TO_URL up to the last
            // ")".
            Pattern regex = Pattern.compile("=[\\s]*TO_URL[\\s]*\\((.*)\\)");
            final Matcher matcher = regex.matcher(formula);
            if (matcher.find()) {
                // A plain comma split also breaks commas inside quotes or calls, so the loop below
                // rejoins them.
                String[] args = matcher.group(1).split(",");
                // Merging only runs when the split gave more than three pieces. A piece with an
                // odd count of single quotes, or more "(" than ")", is joined to the next one.
                // Example: " CONCAT(a" and " b)" rejoin to " CONCAT(a, b)", which brings 4 pieces
                // down to 3.
                boolean canReduce = args.length > 3;
                while (canReduce) {
                    canReduce = false;
                    for (int i = 0; i < args.length - 1; i++) {
                        if (org.apache.commons.lang3.StringUtils.countMatches(args[i], "'") % 2 == 1
                                || org.apache.commons.lang3.StringUtils.countMatches(args[i], "(")
                                - org.apache.commons.lang3.StringUtils.countMatches(args[i], ")") > 0) {
                            args[i] = args[i] + "," + args[i + 1];
                            args = ArrayUtils.remove(args, i + 1);
                            canReduce = args.length > 3;
                        }
                    }
                }
                // Only a URL plus a field, with an optional label, produce output; any other count
                // falls to the error result.
                if (args.length >= 2 && args.length <= 3) {
                    String result = "CASE WHEN $field IS NULL THEN NULL WHEN $field = '' THEN NULL ELSE REPLACE($url, '%s', REPLACE($field, ' ', '%20')) $label END"
                            .replace("$url", args[0].trim())
                            .replace("$field", args[1].trim());
                    if (args.length == 3) {
                        result = result.replace(" $label", " || ' ' || " + args[2]);
                    } else {
                        result = result.replace(" $label", "");
                    }
                    return result;
                }
            }
        }

        // Unrecognised formulas get a visible error string only in VARCHAR or TEXT columns; other
        // types get NULL.
        if (column != null
                && (column.getType() == DDLColumn.DataType.VARCHAR || column.getType() == DDLColumn.DataType.TEXT)) {
            return "'#ERROR Formula not recognized'";
        } else {
            return "NULL";
        }
    }
}
