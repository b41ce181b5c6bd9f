/*
 * Supplies an empty implementation of every FormulasListener callback, so a listener that extends
 * it overrides only the node kinds it needs. An ANTLR ParseTreeWalker drives it. For each rule
 * node it calls enterEveryRule and then that node's own enter method, walks the children, and then
 * calls the node's own exit method and exitEveryRule. Nothing is stored here; any result a
 * subclass builds lives in its own fields.
 */
package com.lorrirel.core.formulas.parser;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.misc.NotNull;
import org.antlr.v4.runtime.tree.ErrorNode;
import org.antlr.v4.runtime.tree.TerminalNode;

/**
 * Every callback returns without acting, so walking a tree with a plain instance of this class has
 * no effect; all behaviour comes from overrides in subclasses.
 */
public class FormulasBaseListener implements FormulasListener {
	/**
	 * The enter method fires before any child of the node is walked and the exit method after all
	 * of them. A subclass that computes a value from a node's children should therefore do it in
	 * the exit method, once every child has been handled.
	 */
	@Override public void enterValueAdd(@NotNull FormulasParser.ValueAddContext ctx) { }
	@Override public void exitValueAdd(@NotNull FormulasParser.ValueAddContext ctx) { }

	@Override public void enterValueCell(@NotNull FormulasParser.ValueCellContext ctx) { }
	@Override public void exitValueCell(@NotNull FormulasParser.ValueCellContext ctx) { }

	@Override public void enterValueParen(@NotNull FormulasParser.ValueParenContext ctx) { }
	@Override public void exitValueParen(@NotNull FormulasParser.ValueParenContext ctx) { }

	@Override public void enterValueMul(@NotNull FormulasParser.ValueMulContext ctx) { }
	@Override public void exitValueMul(@NotNull FormulasParser.ValueMulContext ctx) { }

	@Override public void enterValueNot(@NotNull FormulasParser.ValueNotContext ctx) { }
	@Override public void exitValueNot(@NotNull FormulasParser.ValueNotContext ctx) { }

	@Override public void enterValueFunction(@NotNull FormulasParser.ValueFunctionContext ctx) { }
	@Override public void exitValueFunction(@NotNull FormulasParser.ValueFunctionContext ctx) { }

	@Override public void enterValueRange(@NotNull FormulasParser.ValueRangeContext ctx) { }
	@Override public void exitValueRange(@NotNull FormulasParser.ValueRangeContext ctx) { }

	@Override public void enterValueLiteral(@NotNull FormulasParser.ValueLiteralContext ctx) { }
	@Override public void exitValueLiteral(@NotNull FormulasParser.ValueLiteralContext ctx) { }

	@Override public void enterFunctionCall(@NotNull FormulasParser.FunctionCallContext ctx) { }
	@Override public void exitFunctionCall(@NotNull FormulasParser.FunctionCallContext ctx) { }

	/**
	 * Overriding only one method of a pair is fine, since the other stays empty. For example, a
	 * subclass that only collects cell references can override enterCellSameRow and enterCellRowID
	 * and leave the rest alone.
	 */
	@Override public void enterCellSameRow(@NotNull FormulasParser.CellSameRowContext ctx) { }
	@Override public void exitCellSameRow(@NotNull FormulasParser.CellSameRowContext ctx) { }

	@Override public void enterCellRowID(@NotNull FormulasParser.CellRowIDContext ctx) { }
	@Override public void exitCellRowID(@NotNull FormulasParser.CellRowIDContext ctx) { }

	@Override public void enterRangeAll(@NotNull FormulasParser.RangeAllContext ctx) { }
	@Override public void exitRangeAll(@NotNull FormulasParser.RangeAllContext ctx) { }

	@Override public void enterRangeCondition(@NotNull FormulasParser.RangeConditionContext ctx) { }
	@Override public void exitRangeCondition(@NotNull FormulasParser.RangeConditionContext ctx) { }

	@Override public void enterConditionColumn(@NotNull FormulasParser.ConditionColumnContext ctx) { }
	@Override public void exitConditionColumn(@NotNull FormulasParser.ConditionColumnContext ctx) { }

	@Override public void enterConditionValue(@NotNull FormulasParser.ConditionValueContext ctx) { }
	@Override public void exitConditionValue(@NotNull FormulasParser.ConditionValueContext ctx) { }

	@Override public void enterLiteralValueNumber(@NotNull FormulasParser.LiteralValueNumberContext ctx) { }
	@Override public void exitLiteralValueNumber(@NotNull FormulasParser.LiteralValueNumberContext ctx) { }

	@Override public void enterLiteralConstant(@NotNull FormulasParser.LiteralConstantContext ctx) { }
	@Override public void exitLiteralConstant(@NotNull FormulasParser.LiteralConstantContext ctx) { }

	@Override public void enterLiteralValueString(@NotNull FormulasParser.LiteralValueStringContext ctx) { }
	@Override public void exitLiteralValueString(@NotNull FormulasParser.LiteralValueStringContext ctx) { }

	@Override public void enterRowIdDigits(@NotNull FormulasParser.RowIdDigitsContext ctx) { }
	@Override public void exitRowIdDigits(@NotNull FormulasParser.RowIdDigitsContext ctx) { }

	@Override public void enterColumnIdentifier(@NotNull FormulasParser.ColumnIdentifierContext ctx) { }
	@Override public void exitColumnIdentifier(@NotNull FormulasParser.ColumnIdentifierContext ctx) { }

	@Override public void enterNumber(@NotNull FormulasParser.NumberContext ctx) { }
	@Override public void exitNumber(@NotNull FormulasParser.NumberContext ctx) { }

	/**
	 * enterEveryRule runs just before the specific enter method of each rule node, and
	 * exitEveryRule just after the specific exit method. That makes them the place for work shared
	 * by all node kinds, such as tracking depth.
	 */
	@Override public void enterEveryRule(@NotNull ParserRuleContext ctx) { }
	@Override public void exitEveryRule(@NotNull ParserRuleContext ctx) { }
	/**
	 * visitTerminal receives each token leaf, and visitErrorNode receives tokens the parser
	 * produced while recovering from a syntax error. Neither of these has an enter/exit pair, and
	 * neither is reached through enterEveryRule.
	 */
	@Override public void visitTerminal(@NotNull TerminalNode node) { }
	@Override public void visitErrorNode(@NotNull ErrorNode node) { }
}
