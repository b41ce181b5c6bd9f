package com.lorrirel.dialect.model.formulas;

/**
 * The formula of the destination cell reads the origin (a cell or a whole column).
 */
public class FormulaDependency {
    private final Endpoint origin;
    private final Endpoint destination;

    public FormulaDependency(Endpoint origin, Endpoint destination) {
        this.origin = origin;
        this.destination = destination;
    }

    public Endpoint getOrigin() {
        return origin;
    }

    /** Carries the formula, with its leading "=". */
    public Endpoint getDestination() {
        return destination;
    }

    public enum EndpointRole {
        ORIGIN, DESTINATION
    }
}
