/*
 * Renames a table or column inside the text of a formula. apply validates and splits the old and
 * new qualified names, and sets the parts that do not change to null. It then walks the parse tree
 * with this listener, whose exitColumnIdentifier queues token replacements in a
 * TokenStreamRewriter. The rewritten text is returned with the = restored, and a null newTable or
 * newColumn means that part is left alone.
 */
package com.lorrirel.core.formulas;

import com.google.common.base.Objects;
import com.lorrirel.core.api.exception.FormulaException;
import com.lorrirel.core.formulas.parser.FormulasBaseListener;
import com.lorrirel.core.formulas.parser.FormulasLexer;
import com.lorrirel.core.formulas.parser.FormulasParser;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.TokenStreamRewriter;
import org.antlr.v4.runtime.misc.NotNull;
import org.antlr.v4.runtime.tree.ParseTreeWalker;
import org.apache.commons.lang3.StringUtils;

/**
 * Rewrites references to a renamed table or column within a formula.
 */
public class RewriteColumnNameVisitor extends FormulasBaseListener {

    private final String contextTable;
    private final String oldTable;
    private final String newTable;

    private final String oldColumn;
    private final String newColumn;

    private final TokenStreamRewriter rewriter;


    public RewriteColumnNameVisitor(String contextTable, String oldTable, String newTable, String oldColumn, String newColumn, CommonTokenStream tokens) {
        this.contextTable = contextTable;
        this.oldTable = oldTable;
        this.newTable = newTable;
        this.oldColumn = oldColumn;
        this.newColumn = newColumn;
        this.rewriter = new TokenStreamRewriter(tokens);
    }

    /**
     * Both names must contain a dot, are split at the first one, and a trailing dot means a table
     * rename. E.g. ORDERS.PRICE to ORDERS.COST gives newTable null and newColumn COST, while
     * ORDERS. to SALES. gives no column rename and newTable SALES.
     */
    public static String apply(String contextTable, String formula, String columnNameWithTable, String newColumnNameWithTable) {
        if (!formula.startsWith("=")) {
            throw new FormulaException("Formula is empty: " + formula);
        }

        formula = formula.substring(1);

        if (!columnNameWithTable.contains(".")) {
            throw new IllegalArgumentException("The full column name with the table should be provided: " + columnNameWithTable);
        }

        if (!newColumnNameWithTable.contains(".")) {
            throw new IllegalArgumentException("The full column name with the table should be provided: " + newColumnNameWithTable);
        }

        FormulasLexer lexer = new FormulasLexer(new ANTLRInputStream(formula));
        CommonTokenStream tokens = new CommonTokenStream(lexer);
        FormulasParser.ValueContext tree = new FormulasParser(tokens).value();

        ParseTreeWalker walker = new ParseTreeWalker();

        // Identify the old table and column names
        String oldTable = columnNameWithTable.substring(0, columnNameWithTable.indexOf("."));
        String newTable = newColumnNameWithTable.substring(0, newColumnNameWithTable.indexOf("."));

        String oldColumn = columnNameWithTable.substring( columnNameWithTable.indexOf(".") + 1);
        String newColumn = newColumnNameWithTable.substring( newColumnNameWithTable.indexOf(".") + 1);

        if (StringUtils.isBlank(oldColumn) || StringUtils.isBlank(newColumn)) {
            // We should rewrite a table. No columns to rewrite.
            oldColumn = null;
            newColumn = null;
        } else if (Objects.equal(oldColumn, newColumn)) {
            newColumn = null;
        }

        if (Objects.equal(oldTable, newTable)) {
            newTable = null;
        }

        RewriteColumnNameVisitor listener = new RewriteColumnNameVisitor(contextTable, oldTable, newTable, oldColumn, newColumn, tokens);
        walker.walk(listener, tree);
        return "=" + listener.getRewrittenFormula();
    }

    /**
     * Meaningful only after the walk in apply has queued the replacements.
     */
    public String getRewrittenFormula() {
        return rewriter.getText();
    }

    @Override
    public void exitColumnIdentifier(@NotNull FormulasParser.ColumnIdentifierContext ctx) {
        // The ColumnIdentifier can be either tableName.columnName
        // or just columnName or tableName. handle all cases independently

        boolean update;
        String columnName = ctx.columnName != null ? ctx.columnName.getText() : null;
        String tableName = ctx.tableName != null ? ctx.tableName.getText() : null;

        // A bare column name counts as the old column only when the formula belongs to the old
        // table, and a qualified one only when its table matches. E.g. in a formula of ORDERS,
        // PRICE becomes COST, while elsewhere only ORDERS.PRICE does. Names are compared exactly,
        // case included.
        if (newColumn != null && Objects.equal(columnName, oldColumn)) {
            update = false;

            if (tableName == null && Objects.equal(contextTable, oldTable)) {
                update = true;
            } else if (Objects.equal(tableName, oldTable)) {
                update = true;
            }

            if (update) {
                rewriter.replace(ctx.columnName, newColumn);
            }
        }
        // Checked independently of the column rewrite, so ORDERS.PRICE can become SALES.COST in a
        // single pass.
        if (newTable != null && Objects.equal(tableName, oldTable)) {
            rewriter.replace(ctx.tableName, newTable);
        }
    }


}
