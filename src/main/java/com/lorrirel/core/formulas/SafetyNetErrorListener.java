package com.lorrirel.core.formulas;

import com.google.common.collect.Lists;
import com.lorrirel.spi.SpiUtils;

import java.util.List;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;

/**
 * Collects the lexer's and the parser's syntax errors, in the order they come, and never throws:
 * callers parse and walk first, then read getErrors().
 */
public class SafetyNetErrorListener extends BaseErrorListener {

    private final List<SyntaxError> errors = Lists.newArrayList();

    /** The parser's messages are already translated by LorrirelErrorStrategy. */
    public SafetyNetErrorListener(SpiUtils spiUtils) {
    }

    @Override
    public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line, int charPositionInLine, String msg, RecognitionException e) {
        errors.add(new SyntaxError(line, charPositionInLine, msg));
    }

    public List<SyntaxError> getErrors() {
        return errors;
    }

    public static class SyntaxError {
        private final int line;
        private final int position;
        private final String message;

        public SyntaxError(int line, int position, String message) {
            this.line = line;
            this.position = position;
            this.message = message;
        }

        public int getLine() {
            return line;
        }

        public int getPosition() {
            return position;
        }

        public String getMessage() {
            return message;
        }

        /** The message alone: it is what the user sees. */
        @Override
        public String toString() {
            return message;
        }
    }
}
