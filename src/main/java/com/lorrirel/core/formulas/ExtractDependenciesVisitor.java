/*
 * Parses a formula and walks its tree to list every cell or column range the formula reads, as
 * Endpoint values of table, column, row and formula text. A null row marks a read of any row in
 * that column, and an unqualified reference takes the formula's own table. The rangeTable field
 * carries context downward: it is set while the condition of a range is visited and restored
 * afterwards, so same-row references inside the condition widen to whole columns. Results gather
 * in a set, and getDependencies copies them out.
 */
package com.lorrirel.core.formulas;

import com.google.api.client.util.Lists;
import com.google.api.client.util.Sets;
import com.lorrirel.core.api.exception.FormulaParsingException;
import com.lorrirel.core.formulas.parser.FormulasBaseVisitor;
import com.lorrirel.core.formulas.parser.FormulasLexer;
import com.lorrirel.core.formulas.parser.FormulasParser;
import com.lorrirel.dialect.model.formulas.Endpoint;
import com.lorrirel.spi.SpiUtils;

import java.util.List;
import java.util.Set;

import org.antlr.v4.runtime.ANTLRErrorStrategy;
import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.misc.NotNull;
import org.apache.commons.lang3.StringUtils;

public class ExtractDependenciesVisitor extends FormulasBaseVisitor<Void> {

    /**
     * A hash set, so repeated references collapse as far as Endpoint's equality allows, and the
     * order of getDependencies follows no rule.
     */
    private Set<Endpoint> dependencies = Sets.newHashSet();
    private final String formula;
    private final String tableName;
    private final Long rowId;
    /** Inside a range's condition, whose cells are read on every row of the range: the range's table; null elsewhere. */
    private String rangeTable = null;


    public ExtractDependenciesVisitor(String formula, String tableName, Long rowId) {
        this.formula = formula;
        this.tableName = tableName;
        this.rowId = rowId;
    }

    public static List<Endpoint> apply(String formula, String tableName, String columnName, Long rowId, SpiUtils spiUtils) {
        // A blank text and a text without a leading = are both rejected with the same message.
        if (StringUtils.isBlank(formula) || !formula.startsWith("=")) {
            throw new FormulaParsingException("Formula is empty");
        }
        // The = is dropped before lexing, and this stripped text is what each Endpoint records:
        // "=a+b" is stored as "a+b".
        formula = formula.substring(1);
        FormulasLexer lexer = new FormulasLexer(new ANTLRInputStream(formula));
        CommonTokenStream tokens = new CommonTokenStream(lexer);
        FormulasParser parser = new FormulasParser(tokens);
        // Replaces ANTLR's default error strategy and adds a listener alongside the parser's
        // existing ones.
        ANTLRErrorStrategy errorStrategy = new LorrirelErrorStrategy(spiUtils);
        parser.setErrorHandler(errorStrategy);
        SafetyNetErrorListener errorListener = new SafetyNetErrorListener(spiUtils);
        parser.addErrorListener(errorListener);

        FormulasParser.ValueContext tree = parser.value();
        ExtractDependenciesVisitor visitor = new ExtractDependenciesVisitor(formula, tableName, rowId);
        visitor.visit(tree);
        return visitor.getDependencies();
    }

    public List<Endpoint> getDependencies() {
        // Returns a fresh list on each call; the set itself is not exposed.
        return Lists.newArrayList(dependencies);
    }

    @Override public Void visitRangeAll(@NotNull FormulasParser.RangeAllContext ctx) {
        FormulasParser.ColumnIdentifierContext identifier = ctx.columnIdentifier();
        String columnName = identifier.columnName != null ? identifier.columnName.getText() : null;
        String specifiedTableName = identifier.tableName != null ? identifier.tableName.getText() : null;
        String localTableName = specifiedTableName != null ? specifiedTableName : this.tableName;
        // A whole-column read carries a null row.
        dependencies.add(new Endpoint(localTableName, columnName, null, formula));
        return super.visitRangeAll(ctx);
    }

    @Override public Void visitCellSameRow(@NotNull FormulasParser.CellSameRowContext ctx) {
        FormulasParser.ColumnIdentifierContext identifier = ctx.columnIdentifier();
        String columnName = identifier.columnName != null ? identifier.columnName.getText() : null;
        String specifiedTableName = identifier.tableName != null ? identifier.tableName.getText() : null;
        String localTableName = specifiedTableName != null ? specifiedTableName : this.tableName;
        // A same-row reference takes the row of the formula being analysed, or any row in a condition.
        dependencies.add(new Endpoint(localTableName, columnName, rangeTable != null ? null : this.rowId, formula));
        // The SQL reads the condition's left operand on the range's table (RVRangeRef.createAliasForTableNames)
        if (rangeTable != null && specifiedTableName == null) {
            dependencies.add(new Endpoint(rangeTable, columnName, null, formula));
        }
        return super.visitCellSameRow(ctx);
    }

    @Override public Void visitCellRowID(@NotNull FormulasParser.CellRowIDContext ctx) {
        FormulasParser.ColumnIdentifierContext identifier = ctx.columnIdentifier();
        String columnName = identifier.columnName != null ? identifier.columnName.getText() : null;
        String specifiedTableName = identifier.tableName != null ? identifier.tableName.getText() : null;
        String localTableName = specifiedTableName != null ? specifiedTableName : this.tableName;
        // The row number comes from the formula text; a value outside the long range makes
        // parseLong throw NumberFormatException.
        Long localRowId = Long.parseLong(ctx.rowId().getText());
        dependencies.add(new Endpoint(localTableName, columnName, localRowId, formula));
        return super.visitCellRowID(ctx);
    }

    @Override public Void visitRangeCondition(@NotNull FormulasParser.RangeConditionContext ctx) {
        FormulasParser.ColumnIdentifierContext identifier = ctx.columnIdentifier();
        String columnName = identifier.columnName != null ? identifier.columnName.getText() : null;
        String specifiedTableName = identifier.tableName != null ? identifier.tableName.getText() : null;
        String localTableName = specifiedTableName != null ? specifiedTableName : this.tableName;
        // The range's own column is read on all rows.
        dependencies.add(new Endpoint(localTableName, columnName, null, formula));
        // Saving and restoring the outer value keeps nested ranges right: after an inner range's
        // condition, references belong again to the enclosing range's table.
        String outerRangeTable = rangeTable;
        rangeTable = localTableName;
        super.visitRangeCondition(ctx);
        rangeTable = outerRangeTable;
        // Returns null instead of super's result, which carries nothing for a Void visitor.
        return null;
    }

    /** In customers.name[customer], the column customer is read on the formula's own row. */
    @Override public Void visitConditionColumn(@NotNull FormulasParser.ConditionColumnContext ctx) {
        FormulasParser.ColumnIdentifierContext identifier = ctx.columnIdentifier();
        String specifiedTableName = identifier.tableName != null ? identifier.tableName.getText() : null;
        String localTableName = specifiedTableName != null ? specifiedTableName : this.tableName;
        // Unlike a same-row reference inside a condition, this keeps the formula's own row even
        // while rangeTable is set.
        dependencies.add(new Endpoint(localTableName, identifier.columnName.getText(), this.rowId, formula));
        return super.visitConditionColumn(ctx);
    }
}
