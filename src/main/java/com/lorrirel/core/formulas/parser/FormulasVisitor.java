/*
 * Declares one visit method per kind of formula parse-tree node, each returning a value of the
 * implementer's chosen type T. ANTLR's visit(tree) calls tree.accept, and each context dispatches
 * to its matching method here. Unlike a listener, an implementation decides which children to
 * visit, and when, by calling visit on them itself.
 */
package com.lorrirel.core.formulas.parser;

import org.antlr.v4.runtime.misc.NotNull;
import org.antlr.v4.runtime.tree.ParseTreeVisitor;

/**
 * Implementers must supply every method here plus ParseTreeVisitor's own; extending
 * FormulasBaseVisitor avoids that. A new node kind needs its method added here and in
 * FormulasBaseVisitor at the same time.
 */
public interface FormulasVisitor<T> extends ParseTreeVisitor<T> {
	T visitValueAdd(@NotNull FormulasParser.ValueAddContext ctx);

	T visitValueCell(@NotNull FormulasParser.ValueCellContext ctx);

	T visitValueParen(@NotNull FormulasParser.ValueParenContext ctx);

	T visitValueMul(@NotNull FormulasParser.ValueMulContext ctx);

	T visitValueNot(@NotNull FormulasParser.ValueNotContext ctx);

	T visitValueFunction(@NotNull FormulasParser.ValueFunctionContext ctx);

	T visitValueRange(@NotNull FormulasParser.ValueRangeContext ctx);

	T visitValueLiteral(@NotNull FormulasParser.ValueLiteralContext ctx);

	T visitFunctionCall(@NotNull FormulasParser.FunctionCallContext ctx);

	T visitCellSameRow(@NotNull FormulasParser.CellSameRowContext ctx);

	T visitCellRowID(@NotNull FormulasParser.CellRowIDContext ctx);

	T visitRangeAll(@NotNull FormulasParser.RangeAllContext ctx);

	T visitRangeCondition(@NotNull FormulasParser.RangeConditionContext ctx);

	T visitConditionColumn(@NotNull FormulasParser.ConditionColumnContext ctx);

	T visitConditionValue(@NotNull FormulasParser.ConditionValueContext ctx);

	T visitLiteralValueNumber(@NotNull FormulasParser.LiteralValueNumberContext ctx);

	T visitLiteralConstant(@NotNull FormulasParser.LiteralConstantContext ctx);

	T visitLiteralValueString(@NotNull FormulasParser.LiteralValueStringContext ctx);

	T visitRowIdDigits(@NotNull FormulasParser.RowIdDigitsContext ctx);

	T visitColumnIdentifier(@NotNull FormulasParser.ColumnIdentifierContext ctx);

	T visitNumber(@NotNull FormulasParser.NumberContext ctx);
}
