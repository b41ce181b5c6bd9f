/*
 * Declares one enter and one exit callback for each kind of node in the formula parse tree, added
 * to ParseTreeListener's enterEveryRule, exitEveryRule, visitTerminal and visitErrorNode. When a
 * ParseTreeWalker reaches a context object, that object forwards to its matching pair. A listener
 * therefore reacts in a fixed depth-first order and cannot skip or reorder children. The callbacks
 * return nothing, so results must be kept in the implementing object's own state.
 */
package com.lorrirel.core.formulas.parser;

import org.antlr.v4.runtime.misc.NotNull;
import org.antlr.v4.runtime.tree.ParseTreeListener;

/**
 * A class implementing this directly must define every method. Adding a node kind means adding its
 * pair here and in FormulasBaseListener together, or FormulasBaseListener no longer compiles.
 */
public interface FormulasListener extends ParseTreeListener {
	/**
	 * The ctx argument is the node being entered or left, and its children and tokens can be read
	 * from it. The walker passes the same object to the matching exit call, so it can serve as a
	 * key for values stored on entry.
	 */
	void enterValueAdd(@NotNull FormulasParser.ValueAddContext ctx);

	void exitValueAdd(@NotNull FormulasParser.ValueAddContext ctx);

	void enterValueCell(@NotNull FormulasParser.ValueCellContext ctx);

	void exitValueCell(@NotNull FormulasParser.ValueCellContext ctx);

	void enterValueParen(@NotNull FormulasParser.ValueParenContext ctx);

	void exitValueParen(@NotNull FormulasParser.ValueParenContext ctx);

	void enterValueMul(@NotNull FormulasParser.ValueMulContext ctx);

	void exitValueMul(@NotNull FormulasParser.ValueMulContext ctx);

	void enterValueNot(@NotNull FormulasParser.ValueNotContext ctx);

	void exitValueNot(@NotNull FormulasParser.ValueNotContext ctx);

	void enterValueFunction(@NotNull FormulasParser.ValueFunctionContext ctx);

	void exitValueFunction(@NotNull FormulasParser.ValueFunctionContext ctx);

	void enterValueRange(@NotNull FormulasParser.ValueRangeContext ctx);

	void exitValueRange(@NotNull FormulasParser.ValueRangeContext ctx);

	void enterValueLiteral(@NotNull FormulasParser.ValueLiteralContext ctx);

	void exitValueLiteral(@NotNull FormulasParser.ValueLiteralContext ctx);

	void enterFunctionCall(@NotNull FormulasParser.FunctionCallContext ctx);

	void exitFunctionCall(@NotNull FormulasParser.FunctionCallContext ctx);

	/**
	 * The cell, range, condition and literal kinds follow the same pattern. The walker never calls
	 * exit for a node before exit has run for each of its children.
	 */
	void enterCellSameRow(@NotNull FormulasParser.CellSameRowContext ctx);

	void exitCellSameRow(@NotNull FormulasParser.CellSameRowContext ctx);

	void enterCellRowID(@NotNull FormulasParser.CellRowIDContext ctx);

	void exitCellRowID(@NotNull FormulasParser.CellRowIDContext ctx);

	void enterRangeAll(@NotNull FormulasParser.RangeAllContext ctx);

	void exitRangeAll(@NotNull FormulasParser.RangeAllContext ctx);

	void enterRangeCondition(@NotNull FormulasParser.RangeConditionContext ctx);

	void exitRangeCondition(@NotNull FormulasParser.RangeConditionContext ctx);

	void enterConditionColumn(@NotNull FormulasParser.ConditionColumnContext ctx);

	void exitConditionColumn(@NotNull FormulasParser.ConditionColumnContext ctx);

	void enterConditionValue(@NotNull FormulasParser.ConditionValueContext ctx);

	void exitConditionValue(@NotNull FormulasParser.ConditionValueContext ctx);

	void enterLiteralValueNumber(@NotNull FormulasParser.LiteralValueNumberContext ctx);

	void exitLiteralValueNumber(@NotNull FormulasParser.LiteralValueNumberContext ctx);

	void enterLiteralConstant(@NotNull FormulasParser.LiteralConstantContext ctx);

	void exitLiteralConstant(@NotNull FormulasParser.LiteralConstantContext ctx);

	void enterLiteralValueString(@NotNull FormulasParser.LiteralValueStringContext ctx);

	void exitLiteralValueString(@NotNull FormulasParser.LiteralValueStringContext ctx);

	void enterRowIdDigits(@NotNull FormulasParser.RowIdDigitsContext ctx);

	void exitRowIdDigits(@NotNull FormulasParser.RowIdDigitsContext ctx);

	void enterColumnIdentifier(@NotNull FormulasParser.ColumnIdentifierContext ctx);

	void exitColumnIdentifier(@NotNull FormulasParser.ColumnIdentifierContext ctx);

	void enterNumber(@NotNull FormulasParser.NumberContext ctx);

	void exitNumber(@NotNull FormulasParser.NumberContext ctx);
}
