/*
 * Translates a formula that starts with "=" into an SQL expression string. The static apply method
 * lexes and parses the text with ANTLR, then walks the parse tree with a visitor whose visit
 * methods build a tree of ReturnValue nodes; each node keeps the source text of its parse node.
 * Nodes that need column, string or type information share the visitor's table accessor. After the
 * walk, grammar errors gathered by the listener are reported before any error carried by the
 * ReturnValue tree, and the root is wrapped in a cast when its type is not the one the accessor
 * expects. SQL text is produced last, when redeem appends into one StringBuilder.
 */
package com.lorrirel.core.formulas;

import com.google.api.client.util.Lists;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.lorrirel.core.api.exception.FormulaGrammarException;
import com.lorrirel.core.api.exception.FormulaParsingException;
import com.lorrirel.core.formulas.parser.CharSupport;
import com.lorrirel.core.formulas.parser.FormulasBaseVisitor;
import com.lorrirel.core.formulas.parser.FormulasLexer;
import com.lorrirel.core.formulas.parser.FormulasParser;
import com.lorrirel.core.formulas.rv.CompositeRV;
import com.lorrirel.core.formulas.rv.ErrorRV;
import com.lorrirel.core.formulas.rv.RVBilateral;
import com.lorrirel.core.formulas.rv.RVCast;
import com.lorrirel.core.formulas.rv.RVCellRef;
import com.lorrirel.core.formulas.rv.RVConditionColumn;
import com.lorrirel.core.formulas.rv.RVFunctionCall;
import com.lorrirel.core.formulas.rv.RVNot;
import com.lorrirel.core.formulas.rv.RVNumber;
import com.lorrirel.core.formulas.rv.RVParen;
import com.lorrirel.core.formulas.rv.RVRangeRef;
import com.lorrirel.core.formulas.rv.RVString;
import com.lorrirel.core.formulas.rv.ReturnValue;
import com.lorrirel.spi.SpiUtils;

import javax.annotation.Nullable;

import org.antlr.v4.runtime.ANTLRErrorStrategy;
import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.misc.NotNull;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.RuleNode;
import org.apache.commons.lang3.StringUtils;

/**
 * Produit du SQL à partir d'une formule.
 * Si les types de retour ne matchent pas, on inclut un CAST du résultat complet
 */
public class ToSqlVisitor extends FormulasBaseVisitor<ReturnValue> {
	/**
	 * Passed to every cell, range, condition, string and function node, and used by apply for the
	 * expected return type.
	 */
	private final AbstractTableAccessor tableAccessor;
	private final SpiUtils spiUtils;

	public ToSqlVisitor(AbstractTableAccessor tableAccessor, SpiUtils spiUtils) {
		this.tableAccessor = tableAccessor;
		this.spiUtils = spiUtils;
	}

	/**
	 * Returns the SQL text, or throws FormulaParsingException for bad input or semantic errors and
	 * FormulaGrammarException for lexer or parser errors.
	 */
	public static String apply(AbstractTableAccessor tableAccessor, SpiUtils spiUtils, String formula) {
		// Check input
		if (StringUtils.isBlank(formula) || !(formula.startsWith("="))) {
			throw new FormulaParsingException("Formula is empty");
		}
		// The grammar only sees the text after "=", so "=1+2" is parsed as "1+2".
		formula = formula.substring(1); // Skip leading =

		// Create parser
		ANTLRErrorStrategy errorStrategy = new LorrirelErrorStrategy(spiUtils);
		SafetyNetErrorListener errorListener = new SafetyNetErrorListener(spiUtils);
		FormulasLexer lexer = new FormulasLexer(new ANTLRInputStream(formula));
		// The default console listeners are removed so that lexer errors go into the shared
		// listener, which is checked after the walk.
		lexer.removeErrorListeners();
		lexer.addErrorListener(errorListener);
		CommonTokenStream tokens = new CommonTokenStream(lexer);
		FormulasParser parser = new FormulasParser(tokens);
		// The parser reports into the same listener as the lexer, so one check covers both stages.
		parser.removeErrorListeners();
		parser.addErrorListener(errorListener);
		parser.setErrorHandler(errorStrategy);

		// Parsing starts at the value rule, the root of every formula.
		FormulasParser.ValueContext tree = parser.value();
		// The tree is visited before the error check, so it may hold nodes rebuilt by error
		// recovery; visitChildren turns empty results into ErrorRV instead of null.
		ReturnValue returnValue = new ToSqlVisitor(tableAccessor, spiUtils).visit(tree);
		// The first grammar error becomes the message, and the full list is attached to the
		// exception.
		if (!errorListener.getErrors().isEmpty()) {
			throw new FormulaGrammarException(errorListener.getErrors().get(0).toString(), errorListener.getErrors());
		}
		String error = returnValue.getError();
		if (error != null) {
			throw new FormulaParsingException(error);
		}

		ReturnValue.ReturnType type = returnValue.getType();
		// The cast is built over the finished root, so any conversion error it reports stops apply
		// before SQL is produced.
		if (!tableAccessor.isSame(type)) {
			returnValue = new RVCast(returnValue.getText(), returnValue, tableAccessor.getExpectedReturnType());
			error = returnValue.getError();
			if (error != null) {
				throw new FormulaParsingException(error);
			}
		}

		// Each node appends its SQL into this single builder.
		return returnValue.redeem(new StringBuilder()).toString();
	}

	@Override
	protected ReturnValue aggregateResult(ReturnValue aggregate, ReturnValue nextResult) {
		if (aggregate == null) {
			return nextResult;
		} else if (nextResult == null) {
			return aggregate;
		} else {
			return new CompositeRV(aggregate.getText() + nextResult.getText(), aggregate, nextResult);
		}
	}

	@Override
	public ReturnValue visitChildren(RuleNode node) {
		// A node whose children all yield null, such as one with only tokens, gets an ErrorRV
		// carrying its text, so callers of visitChildren never receive null.
		ReturnValue result = super.visitChildren(node);
		if (result == null) {
			return new ErrorRV(node.getText(), "Node is null");
		} else {
			return result;
		}
	}

		/*
	Regles ANTLR :

	rule1: child2 'a' child2;
	child2 : ('b' | 'c');

	==> ANTLR va générer des rule1Context, child2Context, et deux TerminalNode.

	rule1: child1 ('a' | 'b' | 'c');

	==> Les objets seront un rule1Context, child1Context et un TerminalNode

	*/

	@Override
	public ReturnValue visitValueAdd(@NotNull FormulasParser.ValueAddContext ctx) {
		// The rule has the form value operator value, so the operands are the two value children
		// and the operator token is child 1.
		FormulasParser.ValueContext left = ctx.value(0);
		ParseTree operatorNode = ctx.getChild(1);
		FormulasParser.ValueContext right = ctx.value(1);

		return getOperation(ctx, left, operatorNode, right);
	}

	@Override
	public ReturnValue visitValueMul(@NotNull FormulasParser.ValueMulContext ctx) {
		FormulasParser.ValueContext left = ctx.value(0);
		ParseTree operatorNode = ctx.getChild(1);
		FormulasParser.ValueContext right = ctx.value(1);

		return getOperation(ctx, left, operatorNode, right);
	}

	/**
	 * The operator is matched on its exact token text; "!=" and "<>" both give INEQUALS. An
	 * unmatched token returns an ErrorRV for the whole expression without visiting either operand.
	 */
	private ReturnValue getOperation(FormulasParser.ValueContext ctx, FormulasParser.ValueContext left, ParseTree operatorNode, FormulasParser.ValueContext right) {
		RVBilateral.Operator operator;
		switch (operatorNode.getText()) {
			case "+": operator = RVBilateral.Operator.PLUS;					break;
			case "-": operator = RVBilateral.Operator.MINUS; break;
			case "/": operator = RVBilateral.Operator.DIV; break;
			case "*": operator = RVBilateral.Operator.MULT; break;
			case "AND": operator = RVBilateral.Operator.AND; break;
			case "OR": operator = RVBilateral.Operator.OR; break;
			case "XOR": operator = RVBilateral.Operator.XOR; break;
			case "=": operator = RVBilateral.Operator.EQUALS; break;
			case "!=": operator = RVBilateral.Operator.INEQUALS; break;
			case "<>": operator = RVBilateral.Operator.INEQUALS; break;
			case "<": operator = RVBilateral.Operator.LESS_THAN; break;
			case ">": operator = RVBilateral.Operator.GREATER_THAN; break;
			default: return new ErrorRV(ctx.getText(), "Operator unknown: "+operatorNode.getText());
		}
		// The left operand is visited before the right one.
		return new RVBilateral(ctx.getText(), visit(left), operator, visit(right));
	}

	@Override
	public ReturnValue visitValueParen(@NotNull FormulasParser.ValueParenContext ctx) {
		return new RVParen(ctx.getText(), visit(ctx.value()));
	}

	@Override
	public ReturnValue visitValueNot(@NotNull FormulasParser.ValueNotContext ctx) {
		return new RVNot(ctx.getText(), visit(ctx.value()));
	}



	@Override
	public ReturnValue visitFunctionCall(@NotNull FormulasParser.FunctionCallContext ctx) {
		// Iterables.transform is lazy; Lists.newArrayList forces it here, so each argument is
		// visited once, in source order, before RVFunctionCall is built.
		return new RVFunctionCall(ctx.getText(), tableAccessor,
				ctx.functionName.getText(),
				Lists.newArrayList(
						Iterables.transform(ctx.value(), new Function<FormulasParser.ValueContext, ReturnValue>() {
							@Override
							public ReturnValue apply(@Nullable FormulasParser.ValueContext input) {
								return visit(input);
							}
						})
		));
	}


	@Override
	public ReturnValue visitCellSameRow(@NotNull FormulasParser.CellSameRowContext ctx) {
		// A null row id marks a reference to the column on the current row; unlike the other
		// references, no aliases are created.
		return new RVCellRef(tableAccessor, ctx.getText(), AbstractTableAccessor.read(ctx.columnIdentifier()), null);
	}

	@Override
	public ReturnValue visitCellRowID(@NotNull FormulasParser.CellRowIDContext ctx) {
		// Long.valueOf throws NumberFormatException when the row id text does not fit in a long.
		RVCellRef cellRef = new RVCellRef(tableAccessor, ctx.getText(),
				AbstractTableAccessor.read(ctx.columnIdentifier()), Long.valueOf(ctx.rowId().getText()));
		cellRef.createAliasForTableNames();
		return cellRef;
	}

	@Override
	public ReturnValue visitRangeAll(@NotNull FormulasParser.RangeAllContext ctx) {
		// A null condition means the range covers the whole column.
		RVRangeRef rangeRef = new RVRangeRef(tableAccessor, ctx.getText(), AbstractTableAccessor.read(ctx.columnIdentifier()), null);
		rangeRef.createAliasForTableNames();
		return rangeRef;
	}

	@Override
	public ReturnValue visitRangeCondition(@NotNull FormulasParser.RangeConditionContext ctx) {
		// The condition subtree is turned into SQL nodes first and kept inside the range
		// reference.
		ReturnValue condition = visit(ctx.condition());
		RVRangeRef rangeRef = new RVRangeRef(tableAccessor, ctx.getText(), AbstractTableAccessor.read(ctx.columnIdentifier()), condition);
		rangeRef.createAliasForTableNames();
		return rangeRef;
	}

	@Override
	public ReturnValue visitConditionColumn(@NotNull FormulasParser.ConditionColumnContext ctx) {
		return new RVConditionColumn(tableAccessor, ctx.getText(), AbstractTableAccessor.read(ctx.columnIdentifier()));
	}

	@Override
	public ReturnValue visitConditionValue(@NotNull FormulasParser.ConditionValueContext ctx) {
		// A plain value used as a condition is its own node, with no wrapper.
		return visit(ctx.value());
	}

	@Override
	public ReturnValue visitLiteralValueNumber(@NotNull FormulasParser.LiteralValueNumberContext ctx) {
		// The number keeps the exact text written in the formula.
		return new RVNumber(ctx.getText());
	}

	@Override
	public ReturnValue visitLiteralValueString(@NotNull FormulasParser.LiteralValueStringContext ctx) {
		String originalText = ctx.StringLiteral().getText();
		// The token text still holds the grammar's literal syntax; CharSupport yields the string
		// content, while RVString also keeps the raw node text.
		String text = CharSupport.getStringFromGrammarStringLiteral(originalText);
		return new RVString(tableAccessor, ctx.getText(), text);
	}

	@Override
	public ReturnValue visitLiteralConstant(@NotNull FormulasParser.LiteralConstantContext ctx) {
		final String constant = ctx.getText();
		// Boolean constants become SQL predicates. "TRUE" in any case is true, and any
		// other constant renders as false.
		return new ReturnValue(ctx.getText()) {
			@Override
			public ReturnType getType() {
				return ReturnType.BOOLEAN;
			}

			@Override
			public String getError() {
				// A constant never carries an error, so apply goes straight on to the type check.
				return null;
			}

			@Override
			public StringBuilder redeem(StringBuilder sb) {
				if (constant.equalsIgnoreCase("TRUE")) {
					sb.append("(1=1)");
				} else {
					sb.append("(1=0)");
				}
				return sb;
			}
		};
	}
}
