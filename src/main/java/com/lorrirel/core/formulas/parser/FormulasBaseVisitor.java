/*
 * Gives every FormulasVisitor method the same default: visit the node's children and return
 * whatever ANTLR's AbstractParseTreeVisitor aggregates from them. A subclass overrides the node
 * kinds it evaluates. Inside those overrides it calls visit on the children it needs, in whatever
 * order it chooses. Node kinds left alone pass straight through to their children.
 */
package com.lorrirel.core.formulas.parser;

import org.antlr.v4.runtime.misc.NotNull;
import org.antlr.v4.runtime.tree.AbstractParseTreeVisitor;

/**
 * With the inherited defaultResult and aggregateResult, visitChildren starts from null and
 * replaces the running result with each child's result. A node with children A then B returns B's
 * result even when A's was non-null, and a node with no children returns null. A token child
 * counts too: its visitTerminal result is null.
 */
public class FormulasBaseVisitor<T> extends AbstractParseTreeVisitor<T> implements FormulasVisitor<T> {
	@Override
	public T visitValueAdd(@NotNull FormulasParser.ValueAddContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitValueCell(@NotNull FormulasParser.ValueCellContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitValueParen(@NotNull FormulasParser.ValueParenContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitValueMul(@NotNull FormulasParser.ValueMulContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitValueNot(@NotNull FormulasParser.ValueNotContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitValueFunction(@NotNull FormulasParser.ValueFunctionContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitValueRange(@NotNull FormulasParser.ValueRangeContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitValueLiteral(@NotNull FormulasParser.ValueLiteralContext ctx) {
		return visitChildren(ctx);
	}

	/**
	 * A node kind that is not overridden returns only its last child's result. An evaluator must
	 * therefore override every kind with more than one child that yields a value, or the earlier
	 * values are silently lost.
	 */
	@Override
	public T visitFunctionCall(@NotNull FormulasParser.FunctionCallContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitCellSameRow(@NotNull FormulasParser.CellSameRowContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitCellRowID(@NotNull FormulasParser.CellRowIDContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitRangeAll(@NotNull FormulasParser.RangeAllContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitRangeCondition(@NotNull FormulasParser.RangeConditionContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitConditionColumn(@NotNull FormulasParser.ConditionColumnContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitConditionValue(@NotNull FormulasParser.ConditionValueContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitLiteralValueNumber(@NotNull FormulasParser.LiteralValueNumberContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitLiteralConstant(@NotNull FormulasParser.LiteralConstantContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitLiteralValueString(@NotNull FormulasParser.LiteralValueStringContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitRowIdDigits(@NotNull FormulasParser.RowIdDigitsContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitColumnIdentifier(@NotNull FormulasParser.ColumnIdentifierContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitNumber(@NotNull FormulasParser.NumberContext ctx) {
		return visitChildren(ctx);
	}
}
