// Generated from Formulas.g4 by ANTLR 4.5.3
package com.lorrirel.core.formulas.parser;
import org.antlr.v4.runtime.Lexer;
import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.TokenStream;
import org.antlr.v4.runtime.*;
import org.antlr.v4.runtime.atn.*;
import org.antlr.v4.runtime.dfa.DFA;
import org.antlr.v4.runtime.misc.*;

/**
 * Splits formula text into the token types numbered below. The matching runs in LexerATNSimulator
 * over the state machine held in _serializedATN; this class supplies that machine together with
 * the names and tables the runtime and error messages use.
 */
@SuppressWarnings({"all", "warnings", "unchecked", "unused", "cast"})
public class FormulasLexer extends Lexer {
	static { RuntimeMetaData.checkVersion("4.5.3", RuntimeMetaData.VERSION); }

	// One DFA per lexer decision, static so that every FormulasLexer instance reuses the
	// transitions the others have learned; the static block at the end fills it.
	protected static final DFA[] _decisionToDFA;
	// Shared by the simulators of all instances so that equal prediction contexts are stored only
	// once.
	protected static final PredictionContextCache _sharedContextCache =
		new PredictionContextCache();
	// The parser declares the same numbers, and they have to agree because the parser compares the
	// lexer's token types with its own constants. T__n are the operators and punctuation whose
	// text sits in _LITERAL_NAMES at the same index; for example T__0, type 1, is '*'.
	public static final int
		T__0=1, T__1=2, T__2=3, T__3=4, T__4=5, T__5=6, T__6=7, T__7=8, T__8=9, 
		T__9=10, T__10=11, T__11=12, T__12=13, T__13=14, T__14=15, T__15=16, NOT=17, 
		AND=18, OR=19, XOR=20, TRUE=21, FALSE=22, Identifier=23, Digits=24, StringLiteral=25, 
		WS=26;
	// The lexer has only the default mode.
	public static String[] modeNames = {
		"DEFAULT_MODE"
	};

	// Indexed by rule number, here one rule per token type in the same order as the constants.
	public static final String[] ruleNames = {
		"T__0", "T__1", "T__2", "T__3", "T__4", "T__5", "T__6", "T__7", "T__8", 
		"T__9", "T__10", "T__11", "T__12", "T__13", "T__14", "T__15", "NOT", "AND", 
		"OR", "XOR", "TRUE", "FALSE", "Identifier", "Digits", "StringLiteral", 
		"WS"
	};

	// Indexed by token type, with index 0 null because type 0 is never a real token. TRUE, FALSE,
	// Identifier, Digits, StringLiteral and WS fall past the end of this array, so messages name
	// them by their symbolic names.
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
	public static final Vocabulary VOCABULARY = new VocabularyImpl(_LITERAL_NAMES, _SYMBOLIC_NAMES);

	/**
	 * @deprecated Use {@link #VOCABULARY} instead.
	 */
	@Deprecated
	public static final String[] tokenNames;
	static {
		// For each token type, uses the literal name, else the symbolic name, else "<INVALID>":
		// type 1 gives "'*'", type 23 gives "Identifier" and type 0 gives "<INVALID>".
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


	// Each lexer gets its own simulator, but the ATN, the DFA array and the context cache are
	// static and shared.
	public FormulasLexer(CharStream input) {
		super(input);
		_interp = new LexerATNSimulator(this,_ATN,_decisionToDFA,_sharedContextCache);
	}

	@Override
	public String getGrammarFileName() { return "Formulas.g4"; }

	@Override
	public String[] getRuleNames() { return ruleNames; }

	@Override
	public String getSerializedATN() { return _serializedATN; }

	@Override
	public String[] getModeNames() { return modeNames; }

	@Override
	public ATN getATN() { return _ATN; }

	// The lexer's state machine in serialized form; ATNDeserializer reads it once, when the class
	// loads, and getSerializedATN returns the same string.
	public static final String _serializedATN =
		"\3\u0430\ud6d1\u8206\uad2d\u4417\uaef1\u8d80\uaadd\2\34\u0091\b\1\4\2"+
		"\t\2\4\3\t\3\4\4\t\4\4\5\t\5\4\6\t\6\4\7\t\7\4\b\t\b\4\t\t\t\4\n\t\n\4"+
		"\13\t\13\4\f\t\f\4\r\t\r\4\16\t\16\4\17\t\17\4\20\t\20\4\21\t\21\4\22"+
		"\t\22\4\23\t\23\4\24\t\24\4\25\t\25\4\26\t\26\4\27\t\27\4\30\t\30\4\31"+
		"\t\31\4\32\t\32\4\33\t\33\3\2\3\2\3\3\3\3\3\4\3\4\3\5\3\5\3\6\3\6\3\7"+
		"\3\7\3\7\3\b\3\b\3\b\3\t\3\t\3\n\3\n\3\13\3\13\3\f\3\f\3\r\3\r\3\16\3"+
		"\16\3\17\3\17\3\20\3\20\3\21\3\21\3\22\3\22\3\22\3\22\3\23\3\23\3\23\3"+
		"\23\3\24\3\24\3\24\3\25\3\25\3\25\3\25\3\26\3\26\3\26\3\26\3\26\3\27\3"+
		"\27\3\27\3\27\3\27\3\27\3\30\3\30\7\30v\n\30\f\30\16\30y\13\30\3\31\6"+
		"\31|\n\31\r\31\16\31}\3\32\3\32\3\32\3\32\7\32\u0084\n\32\f\32\16\32\u0087"+
		"\13\32\3\32\3\32\3\33\6\33\u008c\n\33\r\33\16\33\u008d\3\33\3\33\2\2\34"+
		"\3\3\5\4\7\5\t\6\13\7\r\b\17\t\21\n\23\13\25\f\27\r\31\16\33\17\35\20"+
		"\37\21!\22#\23%\24\'\25)\26+\27-\30/\31\61\32\63\33\65\34\3\2\17\4\2V"+
		"Vvv\4\2TTtt\4\2WWww\4\2GGgg\4\2HHhh\4\2CCcc\4\2NNnn\4\2UUuu\5\2C\\aac"+
		"|\6\2\62;C\\aac|\3\2\62;\4\2))^^\5\2\13\f\17\17\"\"\u0095\2\3\3\2\2\2"+
		"\2\5\3\2\2\2\2\7\3\2\2\2\2\t\3\2\2\2\2\13\3\2\2\2\2\r\3\2\2\2\2\17\3\2"+
		"\2\2\2\21\3\2\2\2\2\23\3\2\2\2\2\25\3\2\2\2\2\27\3\2\2\2\2\31\3\2\2\2"+
		"\2\33\3\2\2\2\2\35\3\2\2\2\2\37\3\2\2\2\2!\3\2\2\2\2#\3\2\2\2\2%\3\2\2"+
		"\2\2\'\3\2\2\2\2)\3\2\2\2\2+\3\2\2\2\2-\3\2\2\2\2/\3\2\2\2\2\61\3\2\2"+
		"\2\2\63\3\2\2\2\2\65\3\2\2\2\3\67\3\2\2\2\59\3\2\2\2\7;\3\2\2\2\t=\3\2"+
		"\2\2\13?\3\2\2\2\rA\3\2\2\2\17D\3\2\2\2\21G\3\2\2\2\23I\3\2\2\2\25K\3"+
		"\2\2\2\27M\3\2\2\2\31O\3\2\2\2\33Q\3\2\2\2\35S\3\2\2\2\37U\3\2\2\2!W\3"+
		"\2\2\2#Y\3\2\2\2%]\3\2\2\2\'a\3\2\2\2)d\3\2\2\2+h\3\2\2\2-m\3\2\2\2/s"+
		"\3\2\2\2\61{\3\2\2\2\63\177\3\2\2\2\65\u008b\3\2\2\2\678\7,\2\28\4\3\2"+
		"\2\29:\7\61\2\2:\6\3\2\2\2;<\7-\2\2<\b\3\2\2\2=>\7/\2\2>\n\3\2\2\2?@\7"+
		"?\2\2@\f\3\2\2\2AB\7#\2\2BC\7?\2\2C\16\3\2\2\2DE\7>\2\2EF\7@\2\2F\20\3"+
		"\2\2\2GH\7>\2\2H\22\3\2\2\2IJ\7@\2\2J\24\3\2\2\2KL\7*\2\2L\26\3\2\2\2"+
		"MN\7+\2\2N\30\3\2\2\2OP\7.\2\2P\32\3\2\2\2QR\7]\2\2R\34\3\2\2\2ST\7_\2"+
		"\2T\36\3\2\2\2UV\7~\2\2V \3\2\2\2WX\7\60\2\2X\"\3\2\2\2YZ\7P\2\2Z[\7Q"+
		"\2\2[\\\7V\2\2\\$\3\2\2\2]^\7C\2\2^_\7P\2\2_`\7F\2\2`&\3\2\2\2ab\7Q\2"+
		"\2bc\7T\2\2c(\3\2\2\2de\7Z\2\2ef\7Q\2\2fg\7T\2\2g*\3\2\2\2hi\t\2\2\2i"+
		"j\t\3\2\2jk\t\4\2\2kl\t\5\2\2l,\3\2\2\2mn\t\6\2\2no\t\7\2\2op\t\b\2\2"+
		"pq\t\t\2\2qr\t\5\2\2r.\3\2\2\2sw\t\n\2\2tv\t\13\2\2ut\3\2\2\2vy\3\2\2"+
		"\2wu\3\2\2\2wx\3\2\2\2x\60\3\2\2\2yw\3\2\2\2z|\t\f\2\2{z\3\2\2\2|}\3\2"+
		"\2\2}{\3\2\2\2}~\3\2\2\2~\62\3\2\2\2\177\u0085\7)\2\2\u0080\u0084\n\r"+
		"\2\2\u0081\u0082\7^\2\2\u0082\u0084\13\2\2\2\u0083\u0080\3\2\2\2\u0083"+
		"\u0081\3\2\2\2\u0084\u0087\3\2\2\2\u0085\u0083\3\2\2\2\u0085\u0086\3\2"+
		"\2\2\u0086\u0088\3\2\2\2\u0087\u0085\3\2\2\2\u0088\u0089\7)\2\2\u0089"+
		"\64\3\2\2\2\u008a\u008c\t\16\2\2\u008b\u008a\3\2\2\2\u008c\u008d\3\2\2"+
		"\2\u008d\u008b\3\2\2\2\u008d\u008e\3\2\2\2\u008e\u008f\3\2\2\2\u008f\u0090"+
		"\b\33\2\2\u0090\66\3\2\2\2\b\2w}\u0083\u0085\u008d\3\2\3\2";
	// The decoded state machine shared by every lexer instance.
	public static final ATN _ATN =
		new ATNDeserializer().deserialize(_serializedATN.toCharArray());
	static {
		// Creates one empty DFA per decision state, and each one fills as input is lexed.
		_decisionToDFA = new DFA[_ATN.getNumberOfDecisions()];
		for (int i = 0; i < _ATN.getNumberOfDecisions(); i++) {
			_decisionToDFA[i] = new DFA(_ATN.getDecisionState(i), i);
		}
	}
}
