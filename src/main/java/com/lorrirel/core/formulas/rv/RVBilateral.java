/*
 * Binary operator node of the formula tree. It checks that the two operand types fit the operator,
 * works out the result type and the SQL operator, then writes left, operator and right in that
 * order. getType, getError and redeem each call init first, which stores its results in
 * returnType, sqlOperator and error. For EQUALS, INEQUALS or PLUS, when one operand is a string
 * and the other is not, the mismatched operand is wrapped in an RVCast to STRING and the check
 * runs one more time.
 */
package com.lorrirel.core.formulas.rv;

import com.lorrirel.core.formulas.ColumnIdentifier;

import org.apache.commons.lang.NotImplementedException;

/** left and right should have the same types */
public class RVBilateral extends ReturnValue
{
    public enum Operator {PLUS, MINUS, DIV, MULT, OR, XOR, AND, EQUALS, INEQUALS, LESS_THAN, LESS_THAN_OR_EQUALS, GREATER_THAN, GREATER_THAN_OR_EQUALS }
    final Operator operator;
    ReturnValue left;
    ReturnValue right;
    ReturnType returnType;
    String error;

    String sqlOperator = null;

    public RVBilateral(String text, ReturnValue left, Operator operator, ReturnValue right)
    {
        super(text);
        this.left = left;
        this.right = right;
        this.operator = operator;
    }

    @Override
    public void setContext(ColumnIdentifier column)
    {
       // Only the left operand receives the context column; the right operand keeps whatever table
       // it already names.
       left.setContext(column);
    }

    private boolean init(boolean breakOnCast)
    {
        // The guard makes init do its work once: after a type or an error has been recorded, later
        // calls return straight away.
        if (returnType == null && error == null)
        {
            ReturnType leftType = left.getType();
            ReturnType rightType = right.getType();
            switch (operator)
            {
                case EQUALS:
                case INEQUALS:
                case PLUS:
                    // is treats ANY as matching everything but NONE, so ANY + 1 counts as
                    // same-typed. Example: 2 + 3 gives NUMBER, 'a' + 'b' gives STRING, and 'a' =
                    // 'b' gives BOOLEAN.
                    if (leftType.is(rightType))
                    {
                        if (operator == Operator.PLUS)
                            returnType = (leftType.is(ReturnType.NUMBER) && rightType.is(ReturnType.NUMBER)) ? ReturnType.NUMBER : ReturnType.STRING;
                        else
                            returnType = ReturnType.BOOLEAN;
                    }
                    else if (leftType.is(ReturnType.STRING) || rightType.is(ReturnType.STRING))
                    {
                        // Example: 'abc' = 3 has STRING and NUMBER, so the right side becomes
                        // CAST(3 AS TEXT), while the left side is already STRING and stays as it
                        // is.
                        return cast(breakOnCast, ReturnType.STRING, ReturnType.STRING);
                    }
                    break;

                case GREATER_THAN:
                case LESS_THAN:
                case GREATER_THAN_OR_EQUALS:
                case LESS_THAN_OR_EQUALS:
                    if (leftType.is(ReturnType.NUMBER) && rightType.is(ReturnType.NUMBER))
                        returnType = ReturnType.BOOLEAN;
                    break;
                case MINUS:
                case MULT:
                case DIV:
                    if (leftType.is(ReturnType.NUMBER) && rightType.is(ReturnType.NUMBER))
                        returnType = ReturnType.NUMBER;
                    break;
                case OR:
                case AND:
                case XOR:
                    if (leftType.is(ReturnType.BOOLEAN) && rightType.is(ReturnType.BOOLEAN))
                        returnType = ReturnType.BOOLEAN;
                    break;
                default:
                    throw new NotImplementedException(operator.toString());
            }

            if (returnType == null)
            {
                // Reached for example with 'x' < 5 or TRUE * 2; the message names both operand
                // texts and their types.
                error = String.format("'%s' is %s, '%s' is %s", left.getText(), leftType, right.getText(), rightType, operator);
                return false;
            }

            switch (operator)
            {
                case EQUALS:
                    sqlOperator = " = ";
                    break;
                case INEQUALS:
                    sqlOperator = " <> ";
                    break;
                case PLUS:
                    // PLUS on strings becomes SQL concatenation, so 'a' + 'b' is written as 'a' ||
                    // 'b'.
                    if (returnType.is(ReturnType.STRING))
                        sqlOperator = " || ";
                    else if (returnType.is(ReturnType.NUMBER))
                        sqlOperator = " + ";
                    break;
                case GREATER_THAN:
                    sqlOperator = " > ";
                    break;
                case LESS_THAN:
                    sqlOperator = " < ";
                    break;
                case MINUS:
                    sqlOperator = " - ";
                    break;
                case MULT:
                    sqlOperator = " * ";
                    break;
                case DIV:
                    sqlOperator = " / ";
                    break;
                case OR:
                    sqlOperator = " OR ";
                    break;
                case AND:
                    sqlOperator = " AND ";
                    break;
                case XOR:
                    // For two booleans, inequality is true exactly when one side is true, which is
                    // XOR.
                    sqlOperator = " <> ";
                    break;
                case LESS_THAN_OR_EQUALS:
                    sqlOperator = " <= ";
                    break;
                case GREATER_THAN_OR_EQUALS:
                    sqlOperator = " >= ";
                    break;
            }

            if (sqlOperator == null)
                throw new NotImplementedException(operator.toString());
        }
        return true;
    }

    private boolean cast(boolean breakOnCast, ReturnType leftType, ReturnType rightType)
    {
        // breakOnCast is true only on the retry that follows a cast, so a failing pair is never
        // wrapped a second time.
        if (breakOnCast)
        {
            error = "Can't cast the arguments: " + left.getText() + " and " + right.getText();
            return false;
        }

        // Only an operand whose type differs from the target is wrapped, so a STRING operand is
        // written without a CAST.
        if (leftType != null && leftType != left.getType())
            left = new RVCast(left.getText(), left, leftType);
        if (rightType != null && rightType != right.getType())
            right = new RVCast(right.getText(), right, rightType);

        return init(true);
    }

    @Override
    public ReturnType getType()
    {
        init(false);
        return returnType;
    }

    @Override
    public String getError() {
        // Errors from the operands are reported before this node's own type error, so the
        // innermost problem is shown first.
        if (left.getError() != null)
            return left.getError();
        if (right.getError() != null)
            return right.getError();
        init(false);
        return error;
    }

    @Override
    public StringBuilder redeem(StringBuilder sb)
    {
        init(false);

        left.redeem(sb);
        sb.append(sqlOperator);
        right.redeem(sb);
        return sb;
    }
}
