/*
 * Numeric literal parsed once into a BigDecimal; text that fails to parse is kept as an error
 * message instead of throwing.
 */
package com.lorrirel.core.formulas.rv;

import java.math.BigDecimal;

public class RVNumber extends ReturnValue {
    final BigDecimal number;
    final String error;

    public RVNumber(String number)
    {
        super(number);

        BigDecimal parsedNumber = null;
        try {
            parsedNumber = new BigDecimal(number);
        } catch (NumberFormatException e) {
        }

        if (parsedNumber != null)
        {
            this.number = parsedNumber;
            this.error = null;
        }
        else
        {
            this.error = number + " is not a valid number";
            this.number = null;
        }
    }

    @Override
    public ReturnType getType() {
        // The type is NUMBER even when parsing failed; the failure shows only through getError.
        return ReturnType.NUMBER;
    }

    @Override
    public String getError() {
        return error;
    }

    @Override
    public StringBuilder redeem(StringBuilder sb) {
        // BigDecimal's toString is written, so '1e3' appears as 1E+3.
        return sb.append(number);
    }
}
