package com.lorrirel.dialect.exceptions;

import com.lorrirel.dialect.model.formulas.Endpoint;

/**
 * A formula depends, directly or not, on its own cell.
 */
public class CircularFormulaException extends FlowControlException {
    private final Endpoint endpoint;

    public CircularFormulaException(String message, Endpoint endpoint) {
        super(message);
        this.endpoint = endpoint;
    }

    /** The cell met a second time on the chain of dependencies. */
    public Endpoint getEndpoint() {
        return endpoint;
    }
}
