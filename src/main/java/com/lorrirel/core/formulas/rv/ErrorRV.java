package com.lorrirel.core.formulas.rv;

/**
 * Carries a parse error; getError returns the message given at construction.
 */
public class ErrorRV extends ReturnValue {
    final String errorMessage;

    public ErrorRV(String text, String errorMessage) {
        super(text);
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return "Error: \"" + errorMessage + "\"";
    }

    @Override
    public ReturnType getType() {
        // There is no type (NONE, which no typed parameter accepts) and no SQL output for an error node.
        return ReturnType.NONE;
    }

    @Override
    public String getError() {
        return errorMessage;
    }

    @Override
    public StringBuilder redeem(StringBuilder sb) {
        return null;
    }
}
