package com.lorrirel.core.formulas.rv;

import com.lorrirel.core.formulas.ColumnIdentifier;

public abstract class ReturnValue
{
    public enum ReturnType {STRING, NUMBER, DATE, BOOLEAN, ANY, NONE;

        /** Returned true if this type is assignable to the type given as an argument */
        public boolean is(ReturnType type) {
            if (type == this)
                return true;
            if (type == ANY)
                return this != NONE;
            if (type == NONE)
                return false;
            // other direction: other type can accept or not
            if (this == ANY)
                return true;

            return false;
        }
    }

    private final String text;

    protected ReturnValue(String text)
    {
        this.text = text;
    }

    /** Identifies the type of value that will be returned by the ReturnValue */
    public abstract ReturnType getType();

    /** Returns null if the ReturnValue is correct, an error otherwise */
    public abstract String getError();

    /**
     * Appends this value's SQL to sb and returns sb so calls can be chained.
     */
    public abstract StringBuilder redeem(StringBuilder sb);

    public String getText() {
        return text;
    }

    public String toString() {
        return getClass().getSimpleName() + "{" + text +  '}';
    }

    /** Sets the column the expression is evaluated against; does nothing by default. */
    public void setContext(ColumnIdentifier column)
    {
    }
}
