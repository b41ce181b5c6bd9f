/*
 * Turns a formula into HTML in which each parse-tree rule is wrapped in a span whose CSS classes
 * name the rule and its context, and reports which function calls enclose the caret. apply strips
 * a leading =, parses with its own error listener and strategy, and walks the tree with
 * HtmlHighlighterListener. The listener queues opening spans per start token and closing tags
 * after each stop token in a TokenStreamRewriter subclass. When asked for text, that rewriter
 * restores source text the token stream lacks, escapes token text for HTML, and renders
 * everything.
 */
package com.lorrirel.core.formulas;

import com.google.api.client.util.Lists;
import com.lorrirel.core.api.exception.FormulaParsingException;
import com.lorrirel.core.formulas.parser.FormulasBaseListener;
import com.lorrirel.core.formulas.parser.FormulasBaseVisitor;
import com.lorrirel.core.formulas.parser.FormulasLexer;
import com.lorrirel.core.formulas.parser.FormulasParser;
import com.lorrirel.spi.SpiUtils;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.antlr.v4.runtime.ANTLRErrorStrategy;
import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.TokenStreamRewriter;
import org.antlr.v4.runtime.WritableToken;
import org.antlr.v4.runtime.misc.NotNull;
import org.antlr.v4.runtime.tree.ParseTreeWalker;
import org.antlr.v4.runtime.tree.TerminalNode;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

public class HtmlHighligherParser extends FormulasBaseVisitor<String> {

    private final AbstractTableAccessor tableAccessor;
    private final SpiUtils spiUtils;

    public HtmlHighligherParser(AbstractTableAccessor tableAccessor, SpiUtils spiUtils) {
        this.tableAccessor = tableAccessor;
        this.spiUtils = spiUtils;
    }


    /**
     * formula is the expression without its leading =, and markup is the highlighted HTML.
     * currentFunctions lists the calls around the caret from outermost to innermost, because an
     * enclosing call is entered before the calls nested in it. errorMessage is the first reported
     * error, or null.
     */
    public static class HtmlHighlighting {
        public final String formula;
        public final String markup;
        public final String errorMessage;
        public final List<String> currentFunctions;

        public HtmlHighlighting(String formula, String markup, List<String> currentFunctions, String errorMessage) {
            this.currentFunctions = currentFunctions;
            this.errorMessage = errorMessage;
            this.formula = formula;
            this.markup = markup;
        }
    }

    /**
     * The caret is shifted along with the stripped =, so it still indexes the expression: =SUM(A)
     * with caret 5 becomes SUM(A) with caret 4.
     */
    public static HtmlHighlighting apply(AbstractTableAccessor tableAccessor, SpiUtils spiUtils, String formula, int position) {
        if (StringUtils.isBlank(formula)) {
            throw new FormulaParsingException("Formula is empty");
        }


        String expression = formula;
        if (expression.startsWith("=")) {
            expression = expression.substring(1);
            position--;
        }
        ANTLRErrorStrategy errorStrategy = new LorrirelErrorStrategy(spiUtils);

        SafetyNetErrorListener errorListener = new SafetyNetErrorListener(spiUtils);

        // ANTLR's default console listeners are removed from both lexer and parser, so errors are
        // only collected by the one shared SafetyNetErrorListener.
        FormulasLexer lexer = new FormulasLexer(new ANTLRInputStream(expression));
        lexer.removeErrorListeners();
        lexer.addErrorListener(errorListener);

        CommonTokenStream tokens = new CommonTokenStream(lexer);
        FormulasParser parser = new FormulasParser(tokens);
        parser.removeErrorListeners();
        parser.addErrorListener(errorListener);
        parser.setErrorHandler(errorStrategy);
        FormulasParser.ValueContext tree = parser.value();


        ParseTreeWalker walker = new ParseTreeWalker();
        HtmlHighlighterListener listener = new HtmlHighlighterListener(parser, tokens, position);

        walker.walk(listener, tree);

        String html = listener.getTranslatedText(expression);


        // In this mode, we are permissive : if the formula is broken, just return the error message
        return new HtmlHighlighting(expression, html, listener.currentFunctions, Objects.toString(firstOf(errorListener.getErrors()),null));
    }

    private static <T> T firstOf(List<T> list) {
        if (list != null && list.size() > 0) {
            return list.get(0);
        } else {
            return null;
        }
    }

    /**
     * Must be walked over the tree before getTranslatedText is called. During the walk it only
     * records span operations and caret hits; no text is produced until then.
     */
    public static class HtmlHighlighterListener extends FormulasBaseListener {

        private final MyTokenStreamRewriter rewriter;
        private FormulasParser parser;
        private int position;
        private List<String> currentFunctions = Lists.newArrayList();

        public HtmlHighlighterListener(FormulasParser parser, CommonTokenStream tokens, int position) {
            this.parser = parser;
            this.position = position;
            this.rewriter = new MyTokenStreamRewriter(tokens);
        }

        /**
         * Gap text is restored before escaping because it is found by comparing raw token text
         * with the original. Escaping first would make a token such as < no longer match its
         * source character.
         */
        public String getTranslatedText(String original) {
            rewriter.addMissingText(original);
            rewriter.escapeTokenText();
            return rewriter.getText();
        }

        @Override
        public void enterEveryRule(@NotNull ParserRuleContext ctx) {
            // When the parent has a single child that starts at the parent's first token, the CSS
            // classes are merged into the parent's span instead of opening a new one.

            ParserRuleContext parent = ctx.getParent();

            // E.g. a ValueMulContext in a rule named value gives subrule-value-mul rule-value.
            String contextName = "subrule-" + toHyphenatedCase(truncate(ctx.getClass().getSimpleName(), "Context"));
            String ruleName = "rule-" + toHyphenatedCase(parser.getRuleNames()[ctx.getRuleIndex()]) ;

            String css = contextName + " " + ruleName;
            // A single child that starts at its parent's first token, where the parent already
            // queued a span, merges into that span. After a deleted token it starts further on.
            if (parent !=null && parent.getChildCount() == 1 && parent.getStart() == ctx.getStart()) {
                // exitEveryRule tests the same condition, so a merged child opens and closes no
                // span of its own and the tags stay balanced.
                rewriter.appendSpanCss(ctx.getStart(), css);
            } else {
                rewriter.insertSpanStart(ctx.getStart(), css);
            }
        }

        @Override
        public void enterFunctionCall(@NotNull FormulasParser.FunctionCallContext ctx) {
            // The caret counts as inside a call from just after the first character of the name
            // through the last character of the call. In SUM(A) that is positions 1 to 5; position
            // 0, before the S, and 6, after the bracket, do not count.
            Token functionNameToken = ctx.getStart();
            int startOfFunctionNameToken = functionNameToken.getStartIndex();
            int endOfArgumentList = ctx.getStop().getStopIndex();
            if (position > startOfFunctionNameToken && position <= endOfArgumentList) {
                currentFunctions.add(functionNameToken.getText());
            }
        }


        @Override
        public void exitEveryRule(@NotNull ParserRuleContext ctx) {

            ParserRuleContext parent = ctx.getParent();
            // The closing tag goes after the stop token, so the span covers every token of the
            // rule.
            if (parent == null || parent.getChildCount() != 1 || parent.getStart() != ctx.getStart()) {
                rewriter.insertAfter(ctx.getStop(), "</span>");
            }
        }

        private class MyTokenStreamRewriter extends TokenStreamRewriter {
            public MyTokenStreamRewriter(CommonTokenStream tokens) {
                super(tokens);
            }

            /**
             * Text the stream does not carry, such as characters a lexer drops, is inserted
             * HTML-escaped before the next token. E.g. for A + B with only the tokens A, + and B:
             * at index 1 the + does not match the space, is found at 2, so a space is inserted
             * before + and the index moves to 3. The same happens before B.
             */
            public void addMissingText(String originalText) {
                // go to underlying tokens, compare each token.
                // When we find that the token is not identical with the text at the current position, print the text until the end of the token found.
                // Once we are out of tokens, print the rest of the formula.

                int originalIndex = 0;
                for (int i = 0; i < tokens.size(); i++) {
                    Token token = tokens.get(i);
                    // These tokens have no matching source text to align with.
                    if (token.getType() == Token.EOF || token.getType() == Token.INVALID_TYPE) {
                        continue;
                    }
                    String tokenText = token.getText();
                    int tokenLength = tokenText.length();

                    // When the remaining source is shorter than the token, no comparison is made
                    // and the index simply advances by the token length.
                    if (originalIndex + tokenLength <= originalText.length() && !tokenText.equals(originalText.substring(originalIndex, originalIndex + tokenLength))) {

                        int offset = originalText.indexOf(tokenText, originalIndex);
                        // When the token cannot be found, the index is pushed to the end, after
                        // which no later gap or tail text is restored.
                        if (offset == -1) {
                            // The token is not in the formula. It was added by the parser.
                            originalIndex = originalText.length();
                        } else {
                            String textToInsert = originalText.substring(originalIndex, offset);
                            insertBefore(token, StringEscapeUtils.escapeHtml4(textToInsert));
                            originalIndex = offset;
                        }
                    }
                    originalIndex += tokenLength;
                }

                // Source left after the last matched token is inserted past the last token index,
                // so it is emitted at the very end.
                if (originalIndex < originalText.length()) {
                    String textToInsert = originalText.substring(originalIndex);
                    insertBefore(tokens.size(), StringEscapeUtils.escapeHtml4(textToInsert));
                }
            }

            /**
             * Changes the tokens themselves instead of queuing operations, so getText then emits
             * escaped text. EOF and tokens that are not writable are left untouched.
             */
            public void escapeTokenText() {
                for (int i = 0; i < tokens.size(); i++) {
                    Token token = tokens.get(i);
                    if (token.getType() != Token.EOF && token instanceof WritableToken && token.getText() != null) {
                        ((WritableToken) token).setText(StringEscapeUtils.escapeHtml4(token.getText()));
                    }
                }
            }

            /**
             * Runs while getText reduces the queued operations. Only here do the collected span
             * starts become insertBefore operations, one combined string per token index.
             */
            @Override
            protected Map<Integer, RewriteOperation> reduceToSingleOperationPerIndex(List<RewriteOperation> rewrites) {
                // First, insert the spans operations (at the beginning of a token)

                for (CustomRewrite op : customRewrites) {
                    insertBefore(op.index, op.text());
                }

                return super.reduceToSingleOperationPerIndex(rewrites);
            }

            /**
             * Span starts queued for one token index, where each list entry becomes one opening
             * span. add nests a further span, and append merges classes into the last one: add a
             * then append b gives one span with class a b, while add a then add b gives two nested
             * spans.
             */
            class CustomRewrite {
                public List<String> cssClasses = Lists.newArrayList();
                public int index;

                public CustomRewrite(int index, String cssClass) {
                    this.cssClasses.add(cssClass);
                    this.index = index;
                }

                public void add(String text) {
                    this.cssClasses.add(text);
                }

                public void append(String text) {
                    cssClasses.add(cssClasses.remove(cssClasses.size() -1) + " " + text);

                }

                public String text() {
                    StringBuilder sb = new StringBuilder();
                    for (String item : cssClasses) {
                        sb.append("<span class=\"");
                        sb.append(item);
                        sb.append( "\">");
                    }
                    return sb.toString();
                }
            }
            private List<CustomRewrite> customRewrites = Lists.newArrayList();

            /**
             * Linear scan that returns null when no span is queued at that index.
             */
            private CustomRewrite getRewriteAtIndex(int index) {
                for (CustomRewrite op : customRewrites) {
                    if (op.index == index) {
                        return op;
                    }
                }
                return null;
            }

            /**
             * Relies on a span already queued at this token, which the parent's enterEveryRule
             * provides when the parent starts at the same token.
             */
            public void appendSpanCss(Token beforeToken, String cssClass) {
                int index = beforeToken.getTokenIndex();
                CustomRewrite op = getRewriteAtIndex(index);
                op.append(cssClass);
            }

            /**
             * Keeps one CustomRewrite per token index. Another rule starting at the same token
             * adds a nested span to it instead of a second operation.
             */
            public void insertSpanStart(Token beforeToken, String cssClass) {
                int index = beforeToken.getTokenIndex();
                CustomRewrite op = getRewriteAtIndex(index);
                if (op != null) {
                    op.add(cssClass);
                } else {
                    op = new CustomRewrite(index, cssClass);
                    customRewrites.add(op);
                }
            }
        }
    }

    /**
     * E.g. ValueMulContext with suffix Context gives ValueMul. Text without the suffix is returned
     * as is.
     */
    private static String truncate(String text, String suffix) {
        if (text.endsWith(suffix)) {
            return text.substring(0, text.length()-suffix.length());
        }
        return text;
    }

    /**
     * ValueMul becomes value-mul. The English locale keeps lowercasing independent of the default
     * locale, whose rules can differ for some letters.
     */
    private static String toHyphenatedCase(String name) {
        return StringUtils.join(StringUtils.splitByCharacterTypeCamelCase(name), "-").toLowerCase(Locale.ENGLISH);
    }

    @Override
    public String visitValueMul(@NotNull FormulasParser.ValueMulContext ctx) {
        return super.visitValueMul(ctx);
    }

    @Override
    public String visitTerminal(TerminalNode node) {
        return node.getText();
    }



    /**
     * Concatenates child results in order and drops a null on either side, so visiting a subtree
     * yields the text of its terminals joined without separators.
     */
    @Override
    protected String aggregateResult(String aggregate, String nextResult) {
        if (aggregate == null && nextResult != null) {
            return nextResult;
        } else if (aggregate != null && nextResult == null) {
            return aggregate;
        } else {
            return aggregate + nextResult;
        }
    }
}
