// Generated from Formulas.g4 by ANTLR 4.5.3
package com.lorrirel.core.formulas.parser;
import org.antlr.v4.runtime.atn.*;
import org.antlr.v4.runtime.dfa.DFA;
import org.antlr.v4.runtime.*;
import org.antlr.v4.runtime.misc.*;
import org.antlr.v4.runtime.tree.*;
import java.util.List;
import java.util.Iterator;
import java.util.ArrayList;

/**
 * Parses formulas with value as the entry rule. Each rule method returns a context whose subclass
 * names the alternative taken, such as ValueMulContext or CellRowIDContext, and listeners and
 * visitors dispatch on that subclass. Every rule catches RecognitionException, reports it through
 * _errHandler and recovers, so it returns a possibly partial context instead of propagating the
 * error.
 */
@SuppressWarnings({"all", "warnings", "unchecked", "unused", "cast"})
public class FormulasParser extends Parser {
	static { RuntimeMetaData.checkVersion("4.5.3", RuntimeMetaData.VERSION); }

	// One DFA per parser decision, static so that predictions learned while parsing one formula
	// speed up every later FormulasParser instance.
	protected static final DFA[] _decisionToDFA;
	protected static final PredictionContextCache _sharedContextCache =
		new PredictionContextCache();
	// These must equal the lexer's token types, because match and the lookahead tests compare the
	// lexer's output with them. T__n take their text from _LITERAL_NAMES: T__9 is '(', T__10 ')',
	// T__11 ',', T__12 '[', T__13 ']', T__14 '|', T__15 '.', and T__3 is '-'.
	public static final int
		T__0=1, T__1=2, T__2=3, T__3=4, T__4=5, T__5=6, T__6=7, T__7=8, T__8=9, 
		T__9=10, T__10=11, T__11=12, T__12=13, T__13=14, T__14=15, T__15=16, NOT=17, 
		AND=18, OR=19, XOR=20, TRUE=21, FALSE=22, Identifier=23, Digits=24, StringLiteral=25, 
		WS=26;
	// Rule indices, passed to enterRule, returned by getRuleIndex and used to index ruleNames;
	// sempred switches on index 0 for value.
	public static final int
		RULE_value = 0, RULE_functionCall = 1, RULE_cell = 2, RULE_range = 3, 
		RULE_condition = 4, RULE_literal = 5, RULE_rowId = 6, RULE_columnIdentifier = 7, 
		RULE_number = 8;
	public static final String[] ruleNames = {
		"value", "functionCall", "cell", "range", "condition", "literal", "rowId", 
		"columnIdentifier", "number"
	};

	private static final String[] _LITERAL_NAMES = {
		null, "'*'", "'/'", "'+'", "'-'", "'='", "'!='", "'<>'", "'<'", "'>'", 
		"'('", "')'", "','", "'['", "']'", "'|'", "'.'", "'NOT'", "'AND'", "'OR'", 
		"'XOR'"
	};
	private static final String[] _SYMBOLIC_NAMES = {
		null, null, null, null, null, null, null, null, null, null, null, null, 
		null, null, null, null, null, "NOT", "AND", "OR", "XOR", "TRUE", "FALSE", 
		"Identifier", "Digits", "StringLiteral", "WS"
	};
	// LorrirelErrorStrategy uses this vocabulary to print the sets of expected tokens, so the
	// quoted literal names are what users see, for example ')'.
	public static final Vocabulary VOCABULARY = new VocabularyImpl(_LITERAL_NAMES, _SYMBOLIC_NAMES);

	/**
	 * @deprecated Use {@link #VOCABULARY} instead.
	 */
	@Deprecated
	public static final String[] tokenNames;
	static {
		// Same table as the lexer's: literal name, else symbolic name, else "<INVALID>".
		tokenNames = new String[_SYMBOLIC_NAMES.length];
		for (int i = 0; i < tokenNames.length; i++) {
			tokenNames[i] = VOCABULARY.getLiteralName(i);
			if (tokenNames[i] == null) {
				tokenNames[i] = VOCABULARY.getSymbolicName(i);
			}

			if (tokenNames[i] == null) {
				tokenNames[i] = "<INVALID>";
			}
		}
	}

	@Override
	@Deprecated
	public String[] getTokenNames() {
		return tokenNames;
	}

	@Override

	public Vocabulary getVocabulary() {
		return VOCABULARY;
	}

	@Override
	public String getGrammarFileName() { return "Formulas.g4"; }

	@Override
	public String[] getRuleNames() { return ruleNames; }

	@Override
	public String getSerializedATN() { return _serializedATN; }

	@Override
	public ATN getATN() { return _ATN; }

	// The simulator is per instance, but it works over the static ATN, DFA array and context
	// cache.
	public FormulasParser(TokenStream input) {
		super(input);
		_interp = new ParserATNSimulator(this,_ATN,_decisionToDFA,_sharedContextCache);
	}
	// A plain ValueContext exists only until prediction picks an alternative. It is then replaced
	// by a labeled subclass, which copyFrom fills from the base context's position in the tree and
	// its tokens.
	public static class ValueContext extends ParserRuleContext {
		public ValueContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_value; }
	 
		public ValueContext() { }
		public void copyFrom(ValueContext ctx) {
			super.copyFrom(ctx);
		}
	}
	// A range used as a value, such as amount[] or amount[status = 'open'].
	public static class ValueRangeContext extends ValueContext {
		public RangeContext range() {
			return getRuleContext(RangeContext.class,0);
		}
		public ValueRangeContext(ValueContext ctx) { copyFrom(ctx); }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof FormulasListener ) ((FormulasListener)listener).enterValueRange(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof FormulasListener ) ((FormulasListener)listener).exitValueRange(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof FormulasVisitor ) return ((FormulasVisitor<? extends T>)visitor).visitValueRange(this);
			else return visitor.visitChildren(this);
		}
	}
	// A function call used as a value, such as SUM(amount[]).
	public static class ValueFunctionContext extends ValueContext {
		public FunctionCallContext functionCall() {
			return getRuleContext(FunctionCallContext.class,0);
		}
		public ValueFunctionContext(ValueContext ctx) { copyFrom(ctx); }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof FormulasListener ) ((FormulasListener)listener).enterValueFunction(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof FormulasListener ) ((FormulasListener)listener).exitValueFunction(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof FormulasVisitor ) return ((FormulasVisitor<? extends T>)visitor).visitValueFunction(this);
			else return visitor.visitChildren(this);
		}
	}
	// A single cell used as a value, with or without an explicit row id.
	public static class ValueCellContext extends ValueContext {
		public CellContext cell() {
			return getRuleContext(CellContext.class,0);
		}
		public ValueCellContext(ValueContext ctx) { copyFrom(ctx); }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof FormulasListener ) ((FormulasListener)listener).enterValueCell(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof FormulasListener ) ((FormulasListener)listener).exitValueCell(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof FormulasVisitor ) return ((FormulasVisitor<? extends T>)visitor).visitValueCell(this);
			else return visitor.visitChildren(this);
		}
	}
	// A parenthesized value; it stays a separate node, so the grouping the user wrote is visible
	// to listeners and visitors.
	public static class ValueParenContext extends ValueContext {
		public ValueContext value() {
			return getRuleContext(ValueContext.class,0);
		}
		public ValueParenContext(ValueContext ctx) { copyFrom(ctx); }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof FormulasListener ) ((FormulasListener)listener).enterValueParen(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof FormulasListener ) ((FormulasListener)listener).exitValueParen(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof FormulasVisitor ) return ((FormulasVisitor<? extends T>)visitor).visitValueParen(this);
			else return visitor.visitChildren(this);
		}
	}
	// A number, string or TRUE/FALSE constant used as a value.
	public static class ValueLiteralContext extends ValueContext {
		public LiteralContext literal() {
			return getRuleContext(LiteralContext.class,0);
		}
		public ValueLiteralContext(ValueContext ctx) { copyFrom(ctx); }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof FormulasListener ) ((FormulasListener)listener).enterValueLiteral(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof FormulasListener ) ((FormulasListener)listener).exitValueLiteral(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof FormulasVisitor ) return ((FormulasVisitor<? extends T>)visitor).visitValueLiteral(this);
			else return visitor.visitChildren(this);
		}
	}
	// Labels every binary operator other than '*' and '/': '+', '-', the five comparisons, AND, OR
	// and XOR. The children are left operand, operator token and right operand, so the operator is
	// the middle child.
	public static class ValueAddContext extends ValueContext {
		public List<ValueContext> value() {
			return getRuleContexts(ValueContext.class);
		}
		public ValueContext value(int i) {
			return getRuleContext(ValueContext.class,i);
		}
		/**
		 * Each of these returns null unless that keyword is the operator; '+', '-' and the
		 * comparisons have no accessor, and their token must be read from the middle child.
		 */
		public TerminalNode AND() { return getToken(FormulasParser.AND, 0); }
		public TerminalNode OR() { return getToken(FormulasParser.OR, 0); }
		public TerminalNode XOR() { return getToken(FormulasParser.XOR, 0); }
		public ValueAddContext(ValueContext ctx) { copyFrom(ctx); }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof FormulasListener ) ((FormulasListener)listener).enterValueAdd(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof FormulasListener ) ((FormulasListener)listener).exitValueAdd(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof FormulasVisitor ) return ((FormulasVisitor<? extends T>)visitor).visitValueAdd(this);
			else return visitor.visitChildren(this);
		}
	}
	// NOT followed by its operand, which is parsed at precedence 8.
	public static class ValueNotContext extends ValueContext {
		public TerminalNode NOT() { return getToken(FormulasParser.NOT, 0); }
		public ValueContext value() {
			return getRuleContext(ValueContext.class,0);
		}
		public ValueNotContext(ValueContext ctx) { copyFrom(ctx); }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof FormulasListener ) ((FormulasListener)listener).enterValueNot(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof FormulasListener ) ((FormulasListener)listener).exitValueNot(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof FormulasVisitor ) return ((FormulasVisitor<? extends T>)visitor).visitValueNot(this);
			else return visitor.visitChildren(this);
		}
	}
	// '*' or '/' between two operands; neither operator has an accessor, so read it from the
	// middle child.
	public static class ValueMulContext extends ValueContext {
		public List<ValueContext> value() {
			return getRuleContexts(ValueContext.class);
		}
		public ValueContext value(int i) {
			return getRuleContext(ValueContext.class,i);
		}
		public ValueMulContext(ValueContext ctx) { copyFrom(ctx); }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof FormulasListener ) ((FormulasListener)listener).enterValueMul(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof FormulasListener ) ((FormulasListener)listener).exitValueMul(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof FormulasVisitor ) return ((FormulasVisitor<? extends T>)visitor).visitValueMul(this);
			else return visitor.visitChildren(this);
		}
	}

	// Starts at precedence 0, so every operator is allowed at the top level.
	public final ValueContext value() throws RecognitionException {
		return value(0);
	}

	// Parses one operand, then keeps absorbing operators whose precedence is at least _p, building
	// the tree left to right. Levels are 11 for '*' '/', 10 for '+' '-', 9 for comparisons, 7 for
	// AND and 6 for OR and XOR; the right operand is parsed with one level more, which makes each
	// operator left-associative.
	private ValueContext value(int _p) throws RecognitionException {
		ParserRuleContext _parentctx = _ctx;
		int _parentState = getState();
		ValueContext _localctx = new ValueContext(_ctx, _parentState);
		ValueContext _prevctx = _localctx;
		int _startState = 0;
		// Records _p and this context as the root of a left-recursive invocation;
		// unrollRecursionContexts undoes this in the finally block.
		enterRecursionRule(_localctx, 0, RULE_value, _p);
		int _la;
		try {
			int _alt;
			enterOuterAlt(_localctx, 1);
			{
			setState(29);
			_errHandler.sync(this);
			// Decision 0 chooses the operand form among six alternatives: NOT, cell, parentheses,
			// range, function call and literal. A leading '-' can only start a number literal
			// here.
			switch ( getInterpreter().adaptivePredict(_input,0,_ctx) ) {
			case 1:
				{
				_localctx = new ValueNotContext(_localctx);
				_ctx = _localctx;
				_prevctx = _localctx;

				setState(19);
				match(NOT);
				setState(20);
				// Precedence 8 lets the operand take comparisons and arithmetic but not AND or OR:
				// NOT a = b AND c parses as (NOT (a = b)) AND c.
				value(8);
				}
				break;
			case 2:
				{
				_localctx = new ValueCellContext(_localctx);
				_ctx = _localctx;
				_prevctx = _localctx;
				setState(21);
				cell();
				}
				break;
			case 3:
				{
				_localctx = new ValueParenContext(_localctx);
				_ctx = _localctx;
				_prevctx = _localctx;
				setState(22);
				match(T__9);
				setState(23);
				// Inside parentheses the precedence restarts at 0, so any operator is accepted
				// again.
				value(0);
				setState(24);
				match(T__10);
				}
				break;
			case 4:
				{
				_localctx = new ValueRangeContext(_localctx);
				_ctx = _localctx;
				_prevctx = _localctx;
				setState(26);
				range();
				}
				break;
			case 5:
				{
				_localctx = new ValueFunctionContext(_localctx);
				_ctx = _localctx;
				_prevctx = _localctx;
				setState(27);
				functionCall();
				}
				break;
			case 6:
				{
				_localctx = new ValueLiteralContext(_localctx);
				_ctx = _localctx;
				_prevctx = _localctx;
				setState(28);
				literal();
				}
				break;
			}
			// Fixes the stop token of the operand before the loop, which may wrap it in operator
			// contexts.
			_ctx.stop = _input.LT(-1);
			setState(48);
			_errHandler.sync(this);
			// Decision 2 returns 1 while another operator should join this expression, and 2, or
			// no valid alternative, when the expression ends.
			_alt = getInterpreter().adaptivePredict(_input,2,_ctx);
			while ( _alt!=2 && _alt!=org.antlr.v4.runtime.atn.ATN.INVALID_ALT_NUMBER ) {
				if ( _alt==1 ) {
					// Tells parse listeners that the operand's context is complete before it
					// becomes the left child of a new operator context.
					if ( _parseListeners!=null ) triggerExitRuleEvent();
					_prevctx = _localctx;
					{
					setState(46);
					_errHandler.sync(this);
					switch ( getInterpreter().adaptivePredict(_input,1,_ctx) ) {
					case 1:
						{
						// The new context gets the original parent; pushNewRecursionContext then
						// makes the tree built so far its first child.
						_localctx = new ValueMulContext(new ValueContext(_parentctx, _parentState));
						pushNewRecursionContext(_localctx, _startState, RULE_value);
						setState(31);
						// An operator of level 11 is only allowed when 11 >= _p; a failure becomes
						// a RecognitionException and is handled by the catch block below.
						if (!(precpred(_ctx, 11))) throw new FailedPredicateException(this, "precpred(_ctx, 11)");
						setState(32);
						_la = _input.LA(1);
						// The token must be '*' or '/'; otherwise the error strategy tries inline
						// recovery, which can report the mismatch.
						if ( !(_la==T__0 || _la==T__1) ) {
						_errHandler.recoverInline(this);
						} else {
							consume();
						}
						setState(33);
						// Right operand at level 12, so a * b * c becomes (a * b) * c because the
						// inner call cannot take a second '*'.
						value(12);
						}
						break;
					case 2:
						{
						_localctx = new ValueAddContext(new ValueContext(_parentctx, _parentState));
						pushNewRecursionContext(_localctx, _startState, RULE_value);
						setState(34);
						if (!(precpred(_ctx, 10))) throw new FailedPredicateException(this, "precpred(_ctx, 10)");
						setState(35);
						_la = _input.LA(1);
						if ( !(_la==T__2 || _la==T__3) ) {
						_errHandler.recoverInline(this);
						} else {
							consume();
						}
						setState(36);
						// Level 11 still admits '*', so a + b * c becomes a + (b * c), while a - b
						// - c becomes (a - b) - c.
						value(11);
						}
						break;
					case 3:
						{
						_localctx = new ValueAddContext(new ValueContext(_parentctx, _parentState));
						pushNewRecursionContext(_localctx, _startState, RULE_value);
						setState(37);
						if (!(precpred(_ctx, 9))) throw new FailedPredicateException(this, "precpred(_ctx, 9)");
						setState(38);
						_la = _input.LA(1);
						// A bit test over the five comparison tokens '=', '!=', '<>', '<' and '>'.
						// The first clause keeps the shift within a long by requiring a token type
						// below 64. No '<=' or '>=' token exists.
						if ( !((((_la) & ~0x3f) == 0 && ((1L << _la) & ((1L << T__4) | (1L << T__5) | (1L << T__6) | (1L << T__7) | (1L << T__8))) != 0)) ) {
						_errHandler.recoverInline(this);
						} else {
							consume();
						}
						setState(39);
						// Level 10 rejects a second comparison inside the right side, so a < b < c
						// becomes (a < b) < c.
						value(10);
						}
						break;
					case 4:
						{
						_localctx = new ValueAddContext(new ValueContext(_parentctx, _parentState));
						pushNewRecursionContext(_localctx, _startState, RULE_value);
						setState(40);
						if (!(precpred(_ctx, 7))) throw new FailedPredicateException(this, "precpred(_ctx, 7)");
						setState(41);
						match(AND);
						setState(42);
						// AND (7) binds tighter than OR and XOR (6): a OR b AND c becomes a OR (b
						// AND c).
						value(8);
						}
						break;
					case 5:
						{
						_localctx = new ValueAddContext(new ValueContext(_parentctx, _parentState));
						pushNewRecursionContext(_localctx, _startState, RULE_value);
						setState(43);
						if (!(precpred(_ctx, 6))) throw new FailedPredicateException(this, "precpred(_ctx, 6)");
						setState(44);
						_la = _input.LA(1);
						// OR and XOR share a level and associate to the left: a OR b XOR c becomes
						// (a OR b) XOR c.
						if ( !(_la==OR || _la==XOR) ) {
						_errHandler.recoverInline(this);
						} else {
							consume();
						}
						setState(45);
						value(7);
						}
						break;
					}
					} 
				}
				setState(50);
				_errHandler.sync(this);
				_alt = getInterpreter().adaptivePredict(_input,2,_ctx);
			}
			}
		}
		catch (RecognitionException re) {
			// The exception is kept on the context, reported through the installed error strategy,
			// and then recover skips tokens until parsing can resume, so the caller still receives
			// a tree.
			_localctx.exception = re;
			_errHandler.reportError(this, re);
			_errHandler.recover(this, re);
		}
		finally {
			// Restores _ctx to the caller's context and attaches the outermost context built here;
			// this runs even after an error.
			unrollRecursionContexts(_parentctx);
		}
		return _localctx;
	}

	// functionName is the Identifier before '(', and value() lists the arguments in written order,
	// empty for a call like NOW().
	public static class FunctionCallContext extends ParserRuleContext {
		public Token functionName;
		public TerminalNode Identifier() { return getToken(FormulasParser.Identifier, 0); }
		public List<ValueContext> value() {
			return getRuleContexts(ValueContext.class);
		}
		public ValueContext value(int i) {
			return getRuleContext(ValueContext.class,i);
		}
		public FunctionCallContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_functionCall; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof FormulasListener ) ((FormulasListener)listener).enterFunctionCall(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof FormulasListener ) ((FormulasListener)listener).exitFunctionCall(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof FormulasVisitor ) return ((FormulasVisitor<? extends T>)visitor).visitFunctionCall(this);
			else return visitor.visitChildren(this);
		}
	}

	// Parses Identifier '(' arguments ')', with the arguments separated by commas and optional.
	public final FunctionCallContext functionCall() throws RecognitionException {
		FunctionCallContext _localctx = new FunctionCallContext(_ctx, getState());
		enterRule(_localctx, 2, RULE_functionCall);
		int _la;
		try {
			enterOuterAlt(_localctx, 1);
			{
			setState(51);
			((FunctionCallContext)_localctx).functionName = match(Identifier);
			setState(52);
			match(T__9);
			setState(61);
			_la = _input.LA(1);
			// Arguments are parsed only if the next token can start a value: '-', '(', NOT, TRUE,
			// FALSE, Identifier, Digits or StringLiteral. Otherwise the call has no arguments and
			// ')' must follow.
			if ((((_la) & ~0x3f) == 0 && ((1L << _la) & ((1L << T__3) | (1L << T__9) | (1L << NOT) | (1L << TRUE) | (1L << FALSE) | (1L << Identifier) | (1L << Digits) | (1L << StringLiteral))) != 0)) {
				{
				setState(53);
				value(0);
				setState(58);
				// sync lets the error strategy drop a stray token before the loop decision, which
				// can lead to an extraneous-token report.
				_errHandler.sync(this);
				_la = _input.LA(1);
				// Each ',' adds one more argument, so f(a, b, c) yields three values.
				while (_la==T__11) {
					{
					{
					setState(54);
					match(T__11);
					setState(55);
					value(0);
					}
					}
					setState(60);
					_errHandler.sync(this);
					_la = _input.LA(1);
				}
				}
			}

			setState(63);
			// If ')' is missing, match lets the error strategy try single-token recovery, which
			// can report the missing token.
			match(T__10);
			}
		}
		catch (RecognitionException re) {
			_localctx.exception = re;
			_errHandler.reportError(this, re);
			_errHandler.recover(this, re);
		}
		finally {
			exitRule();
		}
		return _localctx;
	}

	public static class CellContext extends ParserRuleContext {
		public CellContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_cell; }
	 
		public CellContext() { }
		public void copyFrom(CellContext ctx) {
			super.copyFrom(ctx);
		}
	}
	// A cell in an explicit row: column '[' Digits ']', such as price[42].
	public static class CellRowIDContext extends CellContext {
		public ColumnIdentifierContext columnIdentifier() {
			return getRuleContext(ColumnIdentifierContext.class,0);
		}
		public RowIdContext rowId() {
			return getRuleContext(RowIdContext.class,0);
		}
		public CellRowIDContext(CellContext ctx) { copyFrom(ctx); }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof FormulasListener ) ((FormulasListener)listener).enterCellRowID(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof FormulasListener ) ((FormulasListener)listener).exitCellRowID(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof FormulasVisitor ) return ((FormulasVisitor<? extends T>)visitor).visitCellRowID(this);
			else return visitor.visitChildren(this);
		}
	}
	// A bare column, such as price, with no row given.
	public static class CellSameRowContext extends CellContext {
		public ColumnIdentifierContext columnIdentifier() {
			return getRuleContext(ColumnIdentifierContext.class,0);
		}
		public CellSameRowContext(CellContext ctx) { copyFrom(ctx); }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof FormulasListener ) ((FormulasListener)listener).enterCellSameRow(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof FormulasListener ) ((FormulasListener)listener).exitCellSameRow(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof FormulasVisitor ) return ((FormulasVisitor<? extends T>)visitor).visitCellSameRow(this);
			else return visitor.visitChildren(this);
		}
	}

	// Both alternatives start with a column identifier, so decision 5 looks past it for '[' to
	// tell price from price[42].
	public final CellContext cell() throws RecognitionException {
		CellContext _localctx = new CellContext(_ctx, getState());
		enterRule(_localctx, 4, RULE_cell);
		try {
			setState(71);
			_errHandler.sync(this);
			switch ( getInterpreter().adaptivePredict(_input,5,_ctx) ) {
			case 1:
				_localctx = new CellSameRowContext(_localctx);
				enterOuterAlt(_localctx, 1);
				{
				setState(65);
				columnIdentifier();
				}
				break;
			case 2:
				_localctx = new CellRowIDContext(_localctx);
				enterOuterAlt(_localctx, 2);
				{
				setState(66);
				columnIdentifier();
				setState(67);
				match(T__12);
				setState(68);
				rowId();
				setState(69);
				match(T__13);
				}
				break;
			}
		}
		catch (RecognitionException re) {
			_localctx.exception = re;
			_errHandler.reportError(this, re);
			_errHandler.recover(this, re);
		}
		finally {
			exitRule();
		}
		return _localctx;
	}

	public static class RangeContext extends ParserRuleContext {
		public RangeContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_range; }
	 
		public RangeContext() { }
		public void copyFrom(RangeContext ctx) {
			super.copyFrom(ctx);
		}
	}
	// column '[' condition ']', such as amount[status = 'open'].
	public static class RangeConditionContext extends RangeContext {
		public ColumnIdentifierContext columnIdentifier() {
			return getRuleContext(ColumnIdentifierContext.class,0);
		}
		public ConditionContext condition() {
			return getRuleContext(ConditionContext.class,0);
		}
		public RangeConditionContext(RangeContext ctx) { copyFrom(ctx); }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof FormulasListener ) ((FormulasListener)listener).enterRangeCondition(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof FormulasListener ) ((FormulasListener)listener).exitRangeCondition(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof FormulasVisitor ) return ((FormulasVisitor<? extends T>)visitor).visitRangeCondition(this);
			else return visitor.visitChildren(this);
		}
	}
	// Empty brackets, as in amount[], which takes the column with no condition.
	public static class RangeAllContext extends RangeContext {
		public ColumnIdentifierContext columnIdentifier() {
			return getRuleContext(ColumnIdentifierContext.class,0);
		}
		public RangeAllContext(RangeContext ctx) { copyFrom(ctx); }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof FormulasListener ) ((FormulasListener)listener).enterRangeAll(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof FormulasListener ) ((FormulasListener)listener).exitRangeAll(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof FormulasVisitor ) return ((FormulasVisitor<? extends T>)visitor).visitRangeAll(this);
			else return visitor.visitChildren(this);
		}
	}

	// Decision 6 separates amount[] from amount[condition] by what follows '['.
	public final RangeContext range() throws RecognitionException {
		RangeContext _localctx = new RangeContext(_ctx, getState());
		enterRule(_localctx, 6, RULE_range);
		try {
			setState(82);
			_errHandler.sync(this);
			switch ( getInterpreter().adaptivePredict(_input,6,_ctx) ) {
			case 1:
				_localctx = new RangeAllContext(_localctx);
				enterOuterAlt(_localctx, 1);
				{
				setState(73);
				columnIdentifier();
				setState(74);
				match(T__12);
				setState(75);
				match(T__13);
				}
				break;
			case 2:
				_localctx = new RangeConditionContext(_localctx);
				enterOuterAlt(_localctx, 2);
				{
				setState(77);
				columnIdentifier();
				setState(78);
				match(T__12);
				setState(79);
				condition();
				setState(80);
				match(T__13);
				}
				break;
			}
		}
		catch (RecognitionException re) {
			_localctx.exception = re;
			_errHandler.reportError(this, re);
			_errHandler.recover(this, re);
		}
		finally {
			exitRule();
		}
		return _localctx;
	}

	public static class ConditionContext extends ParserRuleContext {
		public ConditionContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_condition; }
	 
		public ConditionContext() { }
		public void copyFrom(ConditionContext ctx) {
			super.copyFrom(ctx);
		}
	}
	// A condition that is only a column identifier.
	public static class ConditionColumnContext extends ConditionContext {
		public ColumnIdentifierContext columnIdentifier() {
			return getRuleContext(ColumnIdentifierContext.class,0);
		}
		public ConditionColumnContext(ConditionContext ctx) { copyFrom(ctx); }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof FormulasListener ) ((FormulasListener)listener).enterConditionColumn(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof FormulasListener ) ((FormulasListener)listener).exitConditionColumn(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof FormulasVisitor ) return ((FormulasVisitor<? extends T>)visitor).visitConditionColumn(this);
			else return visitor.visitChildren(this);
		}
	}
	// A condition that is any value, comparisons and logic included.
	public static class ConditionValueContext extends ConditionContext {
		public ValueContext value() {
			return getRuleContext(ValueContext.class,0);
		}
		public ConditionValueContext(ConditionContext ctx) { copyFrom(ctx); }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof FormulasListener ) ((FormulasListener)listener).enterConditionValue(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof FormulasListener ) ((FormulasListener)listener).exitConditionValue(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof FormulasVisitor ) return ((FormulasVisitor<? extends T>)visitor).visitConditionValue(this);
			else return visitor.visitChildren(this);
		}
	}

	// A bare column also parses as a value, through the cell alternative, so decision 7 alone
	// settles which context is built.
	public final ConditionContext condition() throws RecognitionException {
		ConditionContext _localctx = new ConditionContext(_ctx, getState());
		enterRule(_localctx, 8, RULE_condition);
		try {
			setState(86);
			_errHandler.sync(this);
			switch ( getInterpreter().adaptivePredict(_input,7,_ctx) ) {
			case 1:
				_localctx = new ConditionColumnContext(_localctx);
				enterOuterAlt(_localctx, 1);
				{
				setState(84);
				columnIdentifier();
				}
				break;
			case 2:
				_localctx = new ConditionValueContext(_localctx);
				enterOuterAlt(_localctx, 2);
				{
				setState(85);
				value(0);
				}
				break;
			}
		}
		catch (RecognitionException re) {
			_localctx.exception = re;
			_errHandler.reportError(this, re);
			_errHandler.recover(this, re);
		}
		finally {
			exitRule();
		}
		return _localctx;
	}

	public static class LiteralContext extends ParserRuleContext {
		public LiteralContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_literal; }
	 
		public LiteralContext() { }
		public void copyFrom(LiteralContext ctx) {
			super.copyFrom(ctx);
		}
	}
	public static class LiteralValueNumberContext extends LiteralContext {
		public NumberContext number() {
			return getRuleContext(NumberContext.class,0);
		}
		public LiteralValueNumberContext(LiteralContext ctx) { copyFrom(ctx); }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof FormulasListener ) ((FormulasListener)listener).enterLiteralValueNumber(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof FormulasListener ) ((FormulasListener)listener).exitLiteralValueNumber(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof FormulasVisitor ) return ((FormulasVisitor<? extends T>)visitor).visitLiteralValueNumber(this);
			else return visitor.visitChildren(this);
		}
	}
	// The StringLiteral token text is what CharSupport.getStringFromGrammarStringLiteral reads.
	public static class LiteralValueStringContext extends LiteralContext {
		public TerminalNode StringLiteral() { return getToken(FormulasParser.StringLiteral, 0); }
		public LiteralValueStringContext(LiteralContext ctx) { copyFrom(ctx); }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof FormulasListener ) ((FormulasListener)listener).enterLiteralValueString(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof FormulasListener ) ((FormulasListener)listener).exitLiteralValueString(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof FormulasVisitor ) return ((FormulasVisitor<? extends T>)visitor).visitLiteralValueString(this);
			else return visitor.visitChildren(this);
		}
	}
	// Exactly one of TRUE() and FALSE() returns a node; the other returns null.
	public static class LiteralConstantContext extends LiteralContext {
		public TerminalNode TRUE() { return getToken(FormulasParser.TRUE, 0); }
		public TerminalNode FALSE() { return getToken(FormulasParser.FALSE, 0); }
		public LiteralConstantContext(LiteralContext ctx) { copyFrom(ctx); }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof FormulasListener ) ((FormulasListener)listener).enterLiteralConstant(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof FormulasListener ) ((FormulasListener)listener).exitLiteralConstant(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof FormulasVisitor ) return ((FormulasVisitor<? extends T>)visitor).visitLiteralConstant(this);
			else return visitor.visitChildren(this);
		}
	}

	// Chooses the alternative from one token of lookahead, without adaptivePredict: '-' or Digits
	// start a number, TRUE or FALSE a constant, and StringLiteral a string.
	public final LiteralContext literal() throws RecognitionException {
		LiteralContext _localctx = new LiteralContext(_ctx, getState());
		enterRule(_localctx, 10, RULE_literal);
		int _la;
		try {
			setState(91);
			switch (_input.LA(1)) {
			case T__3:
			case Digits:
				_localctx = new LiteralValueNumberContext(_localctx);
				enterOuterAlt(_localctx, 1);
				{
				setState(88);
				number();
				}
				break;
			case TRUE:
			case FALSE:
				_localctx = new LiteralConstantContext(_localctx);
				enterOuterAlt(_localctx, 2);
				{
				setState(89);
				_la = _input.LA(1);
				if ( !(_la==TRUE || _la==FALSE) ) {
				_errHandler.recoverInline(this);
				} else {
					consume();
				}
				}
				break;
			case StringLiteral:
				_localctx = new LiteralValueStringContext(_localctx);
				enterOuterAlt(_localctx, 3);
				{
				setState(90);
				match(StringLiteral);
				}
				break;
			default:
				// Any other token reaches here, and the exception is handled by the catch block of
				// this method.
				throw new NoViableAltException(this);
			}
		}
		catch (RecognitionException re) {
			_localctx.exception = re;
			_errHandler.reportError(this, re);
			_errHandler.recover(this, re);
		}
		finally {
			exitRule();
		}
		return _localctx;
	}

	public static class RowIdContext extends ParserRuleContext {
		public RowIdContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_rowId; }
	 
		public RowIdContext() { }
		public void copyFrom(RowIdContext ctx) {
			super.copyFrom(ctx);
		}
	}
	// A row id is a single Digits token, with no sign and no fraction.
	public static class RowIdDigitsContext extends RowIdContext {
		public TerminalNode Digits() { return getToken(FormulasParser.Digits, 0); }
		public RowIdDigitsContext(RowIdContext ctx) { copyFrom(ctx); }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof FormulasListener ) ((FormulasListener)listener).enterRowIdDigits(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof FormulasListener ) ((FormulasListener)listener).exitRowIdDigits(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof FormulasVisitor ) return ((FormulasVisitor<? extends T>)visitor).visitRowIdDigits(this);
			else return visitor.visitChildren(this);
		}
	}

	public final RowIdContext rowId() throws RecognitionException {
		RowIdContext _localctx = new RowIdContext(_ctx, getState());
		enterRule(_localctx, 12, RULE_rowId);
		try {
			_localctx = new RowIdDigitsContext(_localctx);
			enterOuterAlt(_localctx, 1);
			{
			setState(93);
			match(Digits);
			}
		}
		catch (RecognitionException re) {
			_localctx.exception = re;
			_errHandler.reportError(this, re);
			_errHandler.recover(this, re);
		}
		finally {
			exitRule();
		}
		return _localctx;
	}

	// tableName, tableAlias and columnName are the labeled Identifier tokens. A part that is not
	// written stays null: in price only columnName is set.
	public static class ColumnIdentifierContext extends ParserRuleContext {
		public Token tableName;
		public Token tableAlias;
		public Token columnName;
		public List<TerminalNode> Identifier() { return getTokens(FormulasParser.Identifier); }
		public TerminalNode Identifier(int i) {
			return getToken(FormulasParser.Identifier, i);
		}
		public ColumnIdentifierContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_columnIdentifier; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof FormulasListener ) ((FormulasListener)listener).enterColumnIdentifier(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof FormulasListener ) ((FormulasListener)listener).exitColumnIdentifier(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof FormulasVisitor ) return ((FormulasVisitor<? extends T>)visitor).visitColumnIdentifier(this);
			else return visitor.visitChildren(this);
		}
	}

	// Parses an optional qualifier, tableName with an optional '|' tableAlias followed by '.', and
	// then columnName. For example, orders|o.total sets tableName to orders, tableAlias to o and
	// columnName to total.
	public final ColumnIdentifierContext columnIdentifier() throws RecognitionException {
		ColumnIdentifierContext _localctx = new ColumnIdentifierContext(_ctx, getState());
		enterRule(_localctx, 14, RULE_columnIdentifier);
		int _la;
		try {
			enterOuterAlt(_localctx, 1);
			{
			setState(101);
			_errHandler.sync(this);
			// Decision 10 looks ahead to see whether the first Identifier is followed by '|' or
			// '.', which makes it a table name.
			switch ( getInterpreter().adaptivePredict(_input,10,_ctx) ) {
			case 1:
				{
				setState(95);
				((ColumnIdentifierContext)_localctx).tableName = match(Identifier);
				setState(98);
				_la = _input.LA(1);
				if (_la==T__14) {
					{
					setState(96);
					match(T__14);
					setState(97);
					((ColumnIdentifierContext)_localctx).tableAlias = match(Identifier);
					}
				}

				setState(100);
				match(T__15);
				}
				break;
			}
			// In every case the identifier matched last is the column name.
			setState(103);
			((ColumnIdentifierContext)_localctx).columnName = match(Identifier);
			}
		}
		catch (RecognitionException re) {
			_localctx.exception = re;
			_errHandler.reportError(this, re);
			_errHandler.recover(this, re);
		}
		finally {
			exitRule();
		}
		return _localctx;
	}

	// Digits(0) is the integer part and Digits(1), when present, the fraction; a leading '-' is a
	// separate terminal child. So -3.5 is '-', 3, '.', 5.
	public static class NumberContext extends ParserRuleContext {
		public List<TerminalNode> Digits() { return getTokens(FormulasParser.Digits); }
		public TerminalNode Digits(int i) {
			return getToken(FormulasParser.Digits, i);
		}
		public NumberContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_number; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof FormulasListener ) ((FormulasListener)listener).enterNumber(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof FormulasListener ) ((FormulasListener)listener).exitNumber(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof FormulasVisitor ) return ((FormulasVisitor<? extends T>)visitor).visitNumber(this);
			else return visitor.visitChildren(this);
		}
	}

	public final NumberContext number() throws RecognitionException {
		NumberContext _localctx = new NumberContext(_ctx, getState());
		enterRule(_localctx, 16, RULE_number);
		int _la;
		try {
			enterOuterAlt(_localctx, 1);
			{
			setState(106);
			_la = _input.LA(1);
			// The '-' is optional and belongs to the number itself.
			if (_la==T__3) {
				{
				setState(105);
				match(T__3);
				}
			}

			setState(108);
			match(Digits);
			setState(111);
			_errHandler.sync(this);
			// Decision 12 takes '.' Digits as the fraction only when prediction chooses it.
			switch ( getInterpreter().adaptivePredict(_input,12,_ctx) ) {
			case 1:
				{
				setState(109);
				match(T__15);
				setState(110);
				match(Digits);
				}
				break;
			}
			}
		}
		catch (RecognitionException re) {
			_localctx.exception = re;
			_errHandler.reportError(this, re);
			_errHandler.recover(this, re);
		}
		finally {
			exitRule();
		}
		return _localctx;
	}

	// The simulator calls this during prediction to test the precedence predicates; only rule 0,
	// value, has any, and all other rules pass.
	public boolean sempred(RuleContext _localctx, int ruleIndex, int predIndex) {
		switch (ruleIndex) {
		case 0:
			return value_sempred((ValueContext)_localctx, predIndex);
		}
		return true;
	}
	// The predicate indices follow the operator alternatives in order: 0 for '*' '/' (11), 1 for
	// '+' '-' (10), 2 for comparisons (9), 3 for AND (7) and 4 for OR and XOR (6).
	private boolean value_sempred(ValueContext _localctx, int predIndex) {
		switch (predIndex) {
		case 0:
			return precpred(_ctx, 11);
		case 1:
			return precpred(_ctx, 10);
		case 2:
			return precpred(_ctx, 9);
		case 3:
			return precpred(_ctx, 7);
		case 4:
			return precpred(_ctx, 6);
		}
		return true;
	}

	// The parser's state machine in serialized form, decoded once into _ATN when the class loads
	// and also returned by getSerializedATN.
	public static final String _serializedATN =
		"\3\u0430\ud6d1\u8206\uad2d\u4417\uaef1\u8d80\uaadd\3\34t\4\2\t\2\4\3\t"+
		"\3\4\4\t\4\4\5\t\5\4\6\t\6\4\7\t\7\4\b\t\b\4\t\t\t\4\n\t\n\3\2\3\2\3\2"+
		"\3\2\3\2\3\2\3\2\3\2\3\2\3\2\3\2\5\2 \n\2\3\2\3\2\3\2\3\2\3\2\3\2\3\2"+
		"\3\2\3\2\3\2\3\2\3\2\3\2\3\2\3\2\7\2\61\n\2\f\2\16\2\64\13\2\3\3\3\3\3"+
		"\3\3\3\3\3\7\3;\n\3\f\3\16\3>\13\3\5\3@\n\3\3\3\3\3\3\4\3\4\3\4\3\4\3"+
		"\4\3\4\5\4J\n\4\3\5\3\5\3\5\3\5\3\5\3\5\3\5\3\5\3\5\5\5U\n\5\3\6\3\6\5"+
		"\6Y\n\6\3\7\3\7\3\7\5\7^\n\7\3\b\3\b\3\t\3\t\3\t\5\te\n\t\3\t\5\th\n\t"+
		"\3\t\3\t\3\n\5\nm\n\n\3\n\3\n\3\n\5\nr\n\n\3\n\2\3\2\13\2\4\6\b\n\f\16"+
		"\20\22\2\7\3\2\3\4\3\2\5\6\3\2\7\13\3\2\25\26\3\2\27\30\177\2\37\3\2\2"+
		"\2\4\65\3\2\2\2\6I\3\2\2\2\bT\3\2\2\2\nX\3\2\2\2\f]\3\2\2\2\16_\3\2\2"+
		"\2\20g\3\2\2\2\22l\3\2\2\2\24\25\b\2\1\2\25\26\7\23\2\2\26 \5\2\2\n\27"+
		" \5\6\4\2\30\31\7\f\2\2\31\32\5\2\2\2\32\33\7\r\2\2\33 \3\2\2\2\34 \5"+
		"\b\5\2\35 \5\4\3\2\36 \5\f\7\2\37\24\3\2\2\2\37\27\3\2\2\2\37\30\3\2\2"+
		"\2\37\34\3\2\2\2\37\35\3\2\2\2\37\36\3\2\2\2 \62\3\2\2\2!\"\f\r\2\2\""+
		"#\t\2\2\2#\61\5\2\2\16$%\f\f\2\2%&\t\3\2\2&\61\5\2\2\r\'(\f\13\2\2()\t"+
		"\4\2\2)\61\5\2\2\f*+\f\t\2\2+,\7\24\2\2,\61\5\2\2\n-.\f\b\2\2./\t\5\2"+
		"\2/\61\5\2\2\t\60!\3\2\2\2\60$\3\2\2\2\60\'\3\2\2\2\60*\3\2\2\2\60-\3"+
		"\2\2\2\61\64\3\2\2\2\62\60\3\2\2\2\62\63\3\2\2\2\63\3\3\2\2\2\64\62\3"+
		"\2\2\2\65\66\7\31\2\2\66?\7\f\2\2\67<\5\2\2\289\7\16\2\29;\5\2\2\2:8\3"+
		"\2\2\2;>\3\2\2\2<:\3\2\2\2<=\3\2\2\2=@\3\2\2\2><\3\2\2\2?\67\3\2\2\2?"+
		"@\3\2\2\2@A\3\2\2\2AB\7\r\2\2B\5\3\2\2\2CJ\5\20\t\2DE\5\20\t\2EF\7\17"+
		"\2\2FG\5\16\b\2GH\7\20\2\2HJ\3\2\2\2IC\3\2\2\2ID\3\2\2\2J\7\3\2\2\2KL"+
		"\5\20\t\2LM\7\17\2\2MN\7\20\2\2NU\3\2\2\2OP\5\20\t\2PQ\7\17\2\2QR\5\n"+
		"\6\2RS\7\20\2\2SU\3\2\2\2TK\3\2\2\2TO\3\2\2\2U\t\3\2\2\2VY\5\20\t\2WY"+
		"\5\2\2\2XV\3\2\2\2XW\3\2\2\2Y\13\3\2\2\2Z^\5\22\n\2[^\t\6\2\2\\^\7\33"+
		"\2\2]Z\3\2\2\2][\3\2\2\2]\\\3\2\2\2^\r\3\2\2\2_`\7\32\2\2`\17\3\2\2\2"+
		"ad\7\31\2\2bc\7\21\2\2ce\7\31\2\2db\3\2\2\2de\3\2\2\2ef\3\2\2\2fh\7\22"+
		"\2\2ga\3\2\2\2gh\3\2\2\2hi\3\2\2\2ij\7\31\2\2j\21\3\2\2\2km\7\6\2\2lk"+
		"\3\2\2\2lm\3\2\2\2mn\3\2\2\2nq\7\32\2\2op\7\22\2\2pr\7\32\2\2qo\3\2\2"+
		"\2qr\3\2\2\2r\23\3\2\2\2\17\37\60\62<?ITX]dglq";
	public static final ATN _ATN =
		new ATNDeserializer().deserialize(_serializedATN.toCharArray());
	static {
		// One DFA per decision of the ATN, empty at first and filled as formulas are parsed.
		_decisionToDFA = new DFA[_ATN.getNumberOfDecisions()];
		for (int i = 0; i < _ATN.getNumberOfDecisions(); i++) {
			_decisionToDFA[i] = new DFA(_ATN.getDecisionState(i), i);
		}
	}
}
