/*
 * Turns the parser's syntax errors into translated messages while DefaultErrorStrategy still does
 * the recovery. Each report method builds a message from a key under PREFIX through
 * SpiUtils.getI18n and hands it to notifyErrorListeners, which passes it to the parser's error
 * listeners together with the offending token.
 */
package com.lorrirel.core.formulas;

import com.lorrirel.spi.SpiUtils;

import org.antlr.v4.runtime.DefaultErrorStrategy;
import org.antlr.v4.runtime.InputMismatchException;
import org.antlr.v4.runtime.NoViableAltException;
import org.antlr.v4.runtime.Parser;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.TokenStream;

/**
 * Recovers like the default strategy, so a broken formula still gives a tree, but words its
 * messages through the formula error keys.
 */
public class LorrirelErrorStrategy extends DefaultErrorStrategy {

    /**
     * Keys are PREFIX plus a suffix, so "missing" becomes "com.lorrirel.formulas.error.missing".
     */
    private static final String PREFIX = "com.lorrirel.formulas.error.";

    private final SpiUtils spiUtils;

    public LorrirelErrorStrategy(SpiUtils spiUtils) {
        this.spiUtils = spiUtils;
    }

    @Override
    protected void reportNoViableAlternative(Parser recognizer, NoViableAltException e) {
        TokenStream tokens = recognizer.getInputStream();
        String msg;
        // Without a token stream the offending text cannot be read, so a fixed message is used.
        if (tokens == null) {
            msg = spiUtils.getI18n(PREFIX + "no-viable-alt.unknown");
        } else if (e.getStartToken().getType() == Token.EOF) {
            msg = spiUtils.getI18n(PREFIX + "no-viable-alt.eof");
        } else {
            // The text from the start of the failed prediction to the offending token is escaped
            // and quoted, then passed as the message argument.
            String input = tokens.getText(e.getStartToken(), e.getOffendingToken());
            msg = spiUtils.getI18n(PREFIX + "no-viable-alt", escapeWSAndQuote(input));
        }
        recognizer.notifyErrorListeners(e.getOffendingToken(), msg, e);
    }

    @Override
    protected void reportInputMismatch(Parser recognizer, InputMismatchException e) {
        String msg = spiUtils.getI18n(PREFIX + "input-mismatch", getTokenErrorDisplay(e.getOffendingToken()),
                e.getExpectedTokens().toString(recognizer.getVocabulary()));
        recognizer.notifyErrorListeners(e.getOffendingToken(), msg, e);
    }

    @Override
    protected void reportUnwantedToken(Parser recognizer) {
        // Once an error condition has begun, later reports are dropped until recovery ends, so one
        // mistake gives one message; beginErrorCondition enters that state first.
        if (inErrorRecoveryMode(recognizer)) {
            return;
        }
        beginErrorCondition(recognizer);
        Token t = recognizer.getCurrentToken();
        String msg = spiUtils.getI18n(PREFIX + "extraneous", getTokenErrorDisplay(t),
                getExpectedTokens(recognizer).toString(recognizer.getVocabulary()));
        recognizer.notifyErrorListeners(t, msg, null);
    }

    @Override
    protected void reportMissingToken(Parser recognizer) {
        if (inErrorRecoveryMode(recognizer)) {
            return;
        }
        beginErrorCondition(recognizer);
        Token t = recognizer.getCurrentToken();
        // The arguments come in the reverse order of the extraneous case: expected tokens first,
        // then the token actually found.
        String msg = spiUtils.getI18n(PREFIX + "missing",
                getExpectedTokens(recognizer).toString(recognizer.getVocabulary()), getTokenErrorDisplay(t));
        recognizer.notifyErrorListeners(t, msg, null);
    }
}
