/*
 * Turns formula function calls into SQL fragments. call() receives a function name and
 * already-built argument values, picks a public method annotated with that FunctionDef name whose
 * parameter count, Java classes and ParamDef types fit the arguments, and invokes it by
 * reflection. Each such method returns a ReturnValue with three roles: getType reports the result
 * type, getError surfaces the first argument error or a type mismatch, and redeem appends SQL to a
 * shared StringBuilder while redeeming its arguments in place. Range arguments are written in four
 * numbered parts, so an aggregate or a LIMIT 1 can be placed between them. LOOKUP alone reads the
 * table accessor stored by setTableAccessor, and listFunctions reads the same annotations to list
 * the visible definitions.
 */
package com.lorrirel.core.formulas.functions;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.lorrirel.core.formulas.AbstractTableAccessor;
import com.lorrirel.core.formulas.rv.ErrorRV;
import com.lorrirel.core.formulas.rv.RVBilateral;
import com.lorrirel.core.formulas.rv.RVCellRef;
import com.lorrirel.core.formulas.rv.RVRangeRef;
import com.lorrirel.core.formulas.rv.RVString;
import com.lorrirel.core.formulas.rv.ReturnValue;
import com.lorrirel.core.formulas.rv.ReturnValue.ReturnType;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;

/**
 * The bridge between the Abstract Syntax Tree and the actual functions.
 * This is where every function that the user can use is defined.
 * Functions are executed with a list of {@link ReturnValue}, and they return another.
 */
public class Functions {

    /**
     * Starts null and is read only by LOOKUP, which passes it to the range it builds.
     * setTableAccessor must run before a LOOKUP formula is dispatched, or that range receives
     * null.
     */
    private AbstractTableAccessor tableAccessor = null;

    /**
     * The result type is NUMBER whatever the range holds, and getError defers to the range alone.
     * No SQL is produced here: redeem writes it later, so the returned value stays tied to the
     * range argument.
     */
    @FunctionDef(value = "SUM", keywords = {"add", "addition", "plus"}, description = "Returns the sum of the range")
    public ReturnValue sum(@ParamDef(value = ReturnType.NUMBER, javadocName = "range", javadocDescription = "The range of cells to sum")
                           final RVRangeRef range)
    {
        return new ReturnValue(null) {

            @Override
            public ReturnType getType() {
                return ReturnType.NUMBER;
            }

            @Override
            public String getError() {
                return ifError(range);
            }

            @Override
            public StringBuilder redeem(StringBuilder sb) {
                // The range writes its SQL in four numbered parts into the same builder, and SUM(
                // ... ) wraps only part 1. Reordering these calls or moving the parentheses would
                // change what is summed. AVG, MIN, MAX and COUNT below repeat this exact layout.
                range.redeem(0, sb);
                sb.append("SUM(");
                range.redeem(1, sb);
                sb.append(")");
                range.redeem(2, sb);
                range.redeem(3, sb);
                return sb;
            }
        };
    }

    /**
     * Same shape as SUM: a fixed NUMBER type, errors taken from the range, and SQL AVG around part
     * 1 of the range.
     */
    @FunctionDef(value = "AVG", keywords = {"average", "medium", "middle"}, description = "Returns the average of the range")
    public ReturnValue avg(@ParamDef(value = ReturnType.NUMBER, javadocName = "range", javadocDescription = "The range of cells to average")
                           final RVRangeRef range)
    {
        return new ReturnValue(null) {

            @Override
            public ReturnType getType() {
                return ReturnType.NUMBER;
            }

            @Override
            public String getError() {
                return ifError(range);
            }

            @Override
            public StringBuilder redeem(StringBuilder sb) {
                range.redeem(0, sb);
                sb.append("AVG(");
                range.redeem(1, sb);
                sb.append(")");
                range.redeem(2, sb);
                range.redeem(3, sb);
                return sb;
            }
        };
    }

    /**
     * Unlike SUM and AVG, the type follows the range's own type, so MIN over a text range reports
     * that text type. The ParamDef here names no explicit type.
     */
    @FunctionDef(value = "MIN", keywords = {"min", "minimum"}, description = "Returns the minimum of the range")
    public ReturnValue min(@ParamDef(javadocName = "range", javadocDescription = "A range of numbers, or any other type.")
                           final RVRangeRef range)
    {
        return new ReturnValue(null) {

            @Override
            public ReturnType getType() {
                return range.getType();
            }

            @Override
            public String getError() {
                return ifError(range);
            }

            @Override
            public StringBuilder redeem(StringBuilder sb) {
                range.redeem(0, sb);
                sb.append("MIN(");
                range.redeem(1, sb);
                sb.append(")");
                range.redeem(2, sb);
                range.redeem(3, sb);
                return sb;
            }
        };
    }

    /**
     * Mirrors MIN: the type follows the range, and SQL MAX wraps part 1 of the range.
     */
    @FunctionDef(value = "MAX", keywords = {"max", "maximum"}, description = "Returns the maximum of the range")
    public ReturnValue max(@ParamDef(javadocName = "range", javadocDescription = "A range of numbers, or any other type.")
                           final RVRangeRef range)
    {
        return new ReturnValue(null) {

            @Override
            public ReturnType getType() {
                return range.getType();
            }

            @Override
            public String getError() {
                return ifError(range);
            }

            @Override
            public StringBuilder redeem(StringBuilder sb) {
                range.redeem(0, sb);
                sb.append("MAX(");
                range.redeem(1, sb);
                sb.append(")");
                range.redeem(2, sb);
                range.redeem(3, sb);
                return sb;
            }
        };
    }

    /**
     * The type is NUMBER whatever the range holds. The counting itself is left to SQL COUNT around
     * part 1 of the range.
     */
    @FunctionDef(value = "COUNT", keywords = {"number", "nb"}, description = "Returns the number of records")
    public ReturnValue count(@ParamDef(javadocName = "range", javadocDescription = "A range of cells. Only non-null values will be counted.")
                             final RVRangeRef range)
    {
        return new ReturnValue(null) {

            @Override
            public ReturnType getType() {
                return ReturnType.NUMBER;
            }

            @Override
            public String getError() {
                return ifError(range);
            }

            @Override
            public StringBuilder redeem(StringBuilder sb) {
                range.redeem(0, sb);
                sb.append("COUNT(");
                range.redeem(1, sb);
                sb.append(")");
                range.redeem(2, sb);
                range.redeem(3, sb);
                return sb;
            }
        };
    }

    /**
     * Delegates to PostgresFunction, which emits ABS(<value>) and reports the error of value, if
     * any.
     */
    @FunctionDef(value = "ABS", keywords = {"absolute", "negative", "positive"}, description = "Returns the absolute value")
    public ReturnValue abs(@ParamDef(value = ReturnType.NUMBER, javadocName = "value")
                           ReturnValue value)
    {
        return new PostgresFunction(ReturnType.NUMBER, "ABS", value);
    }

    /**
     * Hidden from listFunctions, but call() still finds it, because matching ignores
     * visibleInAutocomplete. A one-argument TRUNC(x) lands here, while TRUNC(x, 2) matches the
     * overload below.
     */
    @FunctionDef(value = "TRUNC", visibleInAutocomplete = false)
    public ReturnValue trunc(@ParamDef(value = ReturnType.NUMBER, javadocName = "value")
                             ReturnValue value)
    {
        return new PostgresFunction(ReturnType.NUMBER, "TRUNC", value);
    }

    /**
     * Emits TRUNC(<value>, <decimals>), with both arguments redeemed in order and separated by a
     * comma.
     */
    @FunctionDef(value = "TRUNC", keywords = "truncate", description = "Returns the rounded-down value")
    public ReturnValue trunc(@ParamDef(value = ReturnType.NUMBER, javadocName = "value")
                             ReturnValue value,
                             @ParamDef(value = ReturnType.NUMBER, javadocName = "decimals")
                             ReturnValue decimals)
    {
        return new PostgresFunction(ReturnType.NUMBER, "TRUNC", value, decimals);
    }

    /**
     * Hidden one-argument form, reached through call() exactly as the one-argument TRUNC is;
     * ROUND(x, 1) goes to the overload below instead.
     */
    @FunctionDef(value = "ROUND", visibleInAutocomplete = false)
    public ReturnValue round(@ParamDef(value = ReturnType.NUMBER, javadocName = "value")
                             ReturnValue value)
    {
        return new PostgresFunction(ReturnType.NUMBER, "ROUND", value);
    }

    @FunctionDef(value = "ROUND", keywords = "round", description = "Returns the rounded value (to the closest)")
    public ReturnValue round(@ParamDef(value = ReturnType.NUMBER, javadocName = "value")
                             ReturnValue value,
                             @ParamDef(value = ReturnType.NUMBER, javadocName = "decimals")
                             ReturnValue decimals)
    {
        return new PostgresFunction(ReturnType.NUMBER, "ROUND", value, decimals);
    }



    /**
     * The type follows the range. No aggregate wraps the range here; instead, the output is
     * limited to one row.
     */
    @FunctionDef(value = "FIRST", description = "If given a range, will return the first value.")
    public ReturnValue first(@ParamDef(javadocName = "range") final RVRangeRef range) {
        return new ReturnValue(null) {

            @Override
            public ReturnType getType() {
                return range.getType();
            }

            @Override
            public String getError() {
                return ifError(range);
            }

            @Override
            public StringBuilder redeem(StringBuilder sb) {
                range.redeem(0, sb);
                // Specific job here: we now want to set the range into a 'single' state
                range.redeem(1, sb);
                range.redeem(2, sb);
                // The limit must go after part 2 and before part 3, because the parts are written
                // into one builder in order. Appending it after part 3 would put it after whatever
                // that last part writes.
                sb.append(" LIMIT 1"); // Added here
                range.redeem(3, sb);
                return sb;
            }

        };
    }

    // MATCH CASE
    @FunctionDef(value = "FIND", keywords = {"search", "contains", "seek"}, description = "Returns the 1-based position of a substring in the text, or 0 if not found")
    public ReturnValue find(@ParamDef(value = ReturnType.STRING, javadocName = "substring", javadocDescription = "The substring to search")
                            final ReturnValue substring,
                            @ParamDef(value = ReturnType.STRING, javadocName = "text")
                            final ReturnValue text)
    {
        // Returns a NUMBER. For example, FIND('lo', 'hello') redeems to POSITION(<'lo'> in
        // <'hello'>), which evaluates to 4, and an absent substring gives 0.
        return new ReturnValue(null) {

            @Override
            public ReturnType getType() {
                return ReturnType.NUMBER;
            }

            @Override
            public String getError() {
                // Text is checked before substring, so when both carry errors the text's error is
                // reported, even though substring comes first in the parameter list. CONTAINS and
                // STARTS_WITH check in the same order.
                return ifError(text, substring);
            }

            @Override
            public StringBuilder redeem(StringBuilder sb) {
                // The user's argument order (substring, text) already matches SQL
                // POSITION(substring in text), so no swap is needed.
                sb.append("POSITION(");
                substring.redeem(sb);
                sb.append(" in ");
                text.redeem(sb);
                sb.append(")");
                return sb;
            }
        };
    }

    @FunctionDef(value = "CONTAINS", description = "Checks whether the text contains the substring")
    public ReturnValue contains(@ParamDef(value = ReturnType.STRING, javadocName = "substring", javadocDescription = "The substring to search")
                                final ReturnValue substring,
                                @ParamDef(value = ReturnType.STRING, javadocName = "text")
                                final ReturnValue text)
    {
        // Uses the same POSITION expression as FIND, made BOOLEAN by comparing it with 0.
        // POSITION('lo' in 'hello') is 4, so the result is true; an absent substring gives 0 and
        // false.
        return new ReturnValue(null) {

            @Override
            public ReturnType getType() {
                return ReturnType.BOOLEAN;
            }

            @Override
            public String getError() {
                return ifError(text, substring);
            }

            @Override
            public StringBuilder redeem(StringBuilder sb) {
                sb.append("POSITION(");
                substring.redeem(sb);
                sb.append(" in ");
                text.redeem(sb);
                sb.append(") != 0");
                return sb;
            }
        };
    }

    @FunctionDef(value = "STARTS_WITH", keywords = "search", description = "Checks whether the text starts with the substring")
    public ReturnValue startsWith(@ParamDef(value = ReturnType.STRING, javadocName = "substring", javadocDescription = "The substring to search")
                                  final ReturnValue substring,
                                  @ParamDef(value = ReturnType.STRING, javadocName = "text")
                                  final ReturnValue text) {
        return new ReturnValue(null) {
            @Override
            public ReturnType getType() {
                return ReturnType.BOOLEAN;
            }

            @Override
            public String getError() {
                return ifError(text, substring);
            }

            @Override
            public StringBuilder redeem(StringBuilder sb) {
                sb.append("POSITION(");
                substring.redeem(sb);
                sb.append(" in ");
                text.redeem(sb);
                // A position of exactly 1 means the substring sits at the start: 'he' in 'hello'
                // gives 1 and true, while 'lo' gives 4 and false.
                sb.append(") = 1");
                return sb;
            }
        };
    }

    /**
     * The type follows the first value, and the back-up must be compatible with it according to
     * ReturnType.is.
     */
    @FunctionDef(value = "NVL", keywords = {"null", "non-null", "coalesce"}, description = "Provides a backup value if the first one is null")
    public ReturnValue nvl(@ParamDef(value = ReturnType.ANY, javadocName = "value")
                           final ReturnValue value,
                           @ParamDef(value = ReturnType.ANY, javadocName = "back-up value", javadocDescription = "If the value is null, the back-up value is displayed")
                           final ReturnValue backUpValue)
    {
        return new ReturnValue(null) {

            @Override
            public ReturnType getType() {
                return value.getType();
            }

            @Override
            public String getError() {
                // Argument errors take priority over the type check, so a broken argument is
                // reported through its own error rather than as a type mismatch.
                String error = ifError(value, backUpValue);

                if (error != null) {
                    return error;
                }

                if (!value.getType().is(backUpValue.getType())) {
                    return "The same type is required: NVL(" + value.getType() + ", " + backUpValue.getType() + ")";
                }
                // error is null at this point, so a consistent pair reports no error.
                return error;
            }

            @Override
            public StringBuilder redeem(StringBuilder sb) {
                // Maps to SQL COALESCE, which yields the first non-null of the two expressions.
                sb.append("COALESCE(");
                value.redeem(sb);
                sb.append(", ");
                backUpValue.redeem(sb);
                sb.append(")");

                return sb;
            }

        };
    }

    /**
     * Hidden variant for a back-up that is a range, such as the result of LOOKUP. This overload
     * matches only when the second argument is an RVRangeRef. The range is limited to one row, so
     * COALESCE receives a single value.
     */
    @FunctionDef(value = "NVL", visibleInAutocomplete = false)
    public ReturnValue nvl(@ParamDef(value = ReturnType.ANY, javadocName = "value")
                           final ReturnValue value,
                           @ParamDef(value = ReturnType.ANY, javadocName = "back-up value", javadocDescription = "If the value is null, the back-up value is displayed")
                           final RVRangeRef range)
    {
        return new ReturnValue(null) {

            @Override
            public ReturnType getType() {
                return value.getType();
            }

            @Override
            public String getError() {
                String error = ifError(value, range);

                if (error != null) {
                    return error;
                }

                // The range's type is compared the same way as the plain back-up value in the
                // other overload.
                if (!value.getType().is(range.getType())) {
                    return "The same type is required: NVL(" + value.getType() + ", " + range.getType() + ")";
                }
                return error;
            }

            @Override
            public StringBuilder redeem(StringBuilder sb) {
                sb.append("COALESCE(");
                value.redeem(sb);
                sb.append(", ");

                // Same as "first" above
                range.redeem(0, sb);
                range.redeem(1, sb);
                range.redeem(2, sb);
                sb.append(" LIMIT 1"); // Added here
                range.redeem(3, sb);

                // COALESCE is closed only after all four range parts, so the whole limited range
                // becomes its second argument.
                sb.append(")");

                return sb;
            }

        };
    }


    /**
     * Variant with only two parameters (start and no length of substr)
     */
    @FunctionDef(value = "SUBSTR", visibleInAutocomplete = false)
    public ReturnValue substr(@ParamDef(value = ReturnType.STRING, javadocName = "text") ReturnValue text,
                              @ParamDef(value = ReturnType.NUMBER, javadocName = "startAt") ReturnValue startAt)
    {
        // Passes null for length, which the three-argument form tolerates: ifError skips null
        // arguments, and redeem omits the FOR clause. SUBSTR(text, 3) therefore becomes
        // SUBSTRING(<text> FROM <3>).
        return substr(text, startAt, null);
    }

    @FunctionDef(value = "SUBSTR", keywords = {"substr", "substring", "extract"}, description = "Extracts characters from a string")
    public ReturnValue substr(
            @ParamDef(value = ReturnType.STRING, javadocName = "text")
            final ReturnValue text,
            @ParamDef(value = ReturnType.NUMBER, javadocName = "startAt")
            final ReturnValue startAt,
            @ParamDef(value = ReturnType.NUMBER, javadocName = "length", javadocDescription = "Optional.")
            final ReturnValue length)
    {
        return new ReturnValue(null) {

            @Override
            public ReturnType getType() {
                return ReturnType.STRING;
            }

            @Override
            public String getError() {
                return ifError(text, startAt, length);
            }

            @Override
            public StringBuilder redeem(StringBuilder sb) {
                sb.append("SUBSTRING(");
                text.redeem(sb);
                sb.append(" FROM ");
                startAt.redeem(sb);
                // length is null only when reached through the two-argument overload. Otherwise
                // SUBSTR(text, 2, 3) yields SUBSTRING(<text> FROM <2> FOR <3>), which is the 3
                // characters starting at the 2nd.
                if (length != null) {
                    sb.append(" FOR ");
                    length.redeem(sb);
                }
                sb.append(")");
                return sb;
            }
        };
    }

    /**
     * Emits REPLACE(<text>, <searchString>, <replacement>) in the same argument order as the SQL
     * function.
     */
    @FunctionDef(value = "REPLACE", keywords = {"substr", "substring", "substitute"}, description = "Replace an expression with another")
    public ReturnValue replace(@ParamDef(value = ReturnType.STRING, javadocName = "text")
                               ReturnValue text,
                               @ParamDef(value = ReturnType.STRING, javadocName = "substring")
                               ReturnValue searchString,
                               @ParamDef(value = ReturnType.STRING, javadocName = "replacement")
                               ReturnValue replacement)
    {
        return new PostgresFunction(ReturnType.STRING, "REPLACE", text, searchString, replacement);
    }

    /**
     * Hidden three-argument form. Both REGEX overloads emit REGEXP_REPLACE; this one passes no
     * flags.
     */
    @FunctionDef(value = "REGEX", visibleInAutocomplete = false,
            example = "REGEX('my main string', '(ma.*)', 'The captured word is: \\1')")
    public ReturnValue regex(@ParamDef(value = ReturnType.STRING, javadocName = "text")
                             ReturnValue text,
                             @ParamDef(value = ReturnType.STRING, javadocName = "pattern", javadocDescription = "The substring to lookup")
                             ReturnValue pattern,
                             @ParamDef(value = ReturnType.STRING, javadocName = "replacement", javadocDescription = "The replacement string. You may use \\1 to insert substrings which were captured using parenthesis.")
                             ReturnValue replacement)
    {
        return new PostgresFunction(ReturnType.STRING, "REGEXP_REPLACE", text, pattern, replacement);
    }

    @FunctionDef(value = "REGEX", keywords = {"regular", "expression", "regexp"}, description = "Replace an expression using Regular Expressions",
            example = "REGEX('my main string', '(ma.*)', 'The captured word is: \\1')")
    public ReturnValue regex(@ParamDef(value = ReturnType.STRING, javadocName = "text")
                             ReturnValue text,
                             @ParamDef(value = ReturnType.STRING, javadocName = "pattern", javadocDescription = "The substring to lookup")
                             ReturnValue pattern,
                             @ParamDef(value = ReturnType.STRING, javadocName = "replacement", javadocDescription = "The replacement string. You may use \\1 to insert substrings which were captured using parenthesis.")
                             ReturnValue replacement,
                             @ParamDef(value = ReturnType.STRING, javadocName = "flags")
                             ReturnValue flags)
    {
        // The fourth argument is passed straight through as the flags argument of REGEXP_REPLACE.
        return new PostgresFunction(ReturnType.STRING, "REGEXP_REPLACE", text, pattern, replacement, flags);
    }

    /**
     * Hidden converter that casts the string to numeric in SQL. getError reports only argument
     * errors, so text that does not parse is rejected by the database when the query runs.
     */
    @FunctionDef(value = "VALUE", visibleInAutocomplete = false)
    public ReturnValue value(@ParamDef(value = ReturnType.STRING, javadocName = "string")
                             final ReturnValue string)
    {
        return new ReturnValue(null) {

            @Override
            public ReturnType getType() {
                return ReturnType.NUMBER;
            }

            @Override
            public String getError() {
                return ifError(string);
            }

            @Override
            public StringBuilder redeem(StringBuilder sb) {
                // The parentheses make the cast apply to the whole argument expression; without
                // them, a + b::numeric would cast only b.
                sb.append("(");
                string.redeem(sb);
                sb.append(")::numeric");
                return sb;
            }
        };
    }

    @FunctionDef(value = "LOWER", keywords = "case", description = "Returns the lower-case value of the string")
    public ReturnValue lower(@ParamDef(value = ReturnType.STRING, javadocName = "string")
                             ReturnValue string)
    {
        // Maps directly to SQL LOWER with a single string argument.
        return new PostgresFunction(ReturnType.STRING, "LOWER", string);
    }

    @FunctionDef(value = "UPPER", keywords = {"case", "capital"}, description = "Returns the upper-case value of the string")
    public ReturnValue upper(@ParamDef(value = ReturnType.STRING, javadocName = "string")
                             ReturnValue string)
    {
        // Maps directly to SQL UPPER with a single string argument.
        return new PostgresFunction(ReturnType.STRING, "UPPER", string);
    }

    /**
     * The user-facing name CAPITALIZE and the emitted SQL name INITCAP differ here, which is why
     * the name is passed explicitly.
     */
    @FunctionDef(value = "CAPITALIZE", keywords = {"initcap", "capital", "case", "capitalize"}, description = "Returns a string where all first letters are uppercase")
    public ReturnValue capitalize(@ParamDef(value = ReturnType.STRING, javadocName = "string")
                                  ReturnValue string)
    {
        return new PostgresFunction(ReturnType.STRING, "INITCAP", string);
    }

    /**
     * The parameter is declared as RVString, so matches() accepts only an argument of that class.
     * A computed value such as UPPER('x'), built as a PostgresFunction, is not an RVString and
     * does not match.
     */
    @FunctionDef(value = "SQL", keywords = {"raw", "direct"}, description = "Runs arbitrary SQL", example = "If you need to use SQL, it may be because some functions are missing. Please tell us at help@formulas.example !")
    public ReturnValue sql(@ParamDef(value = ReturnValue.ReturnType.STRING, javadocName = "sql")
                           final RVString sql) {
        return new ReturnValue(null) {
            @Override
            public ReturnType getType() {
                // Reports ANY because the type of the raw SQL result cannot be derived from the
                // string.
                return ReturnType.ANY;
            }

            @Override
            public String getError() {
                return ifError(sql);
            }

            @Override
            public StringBuilder redeem(StringBuilder sb) {
                sb.append("(");
                // The string's content is appended as is through getString rather than redeemed,
                // so it enters the query verbatim inside the parentheses.
                sb.append(sql.getString());
                sb.append(")");
                return sb;
            }
        };
    }


    ///////////
    // VARIOUS
    ///////////

    @FunctionDef(value = "ISNULL", description = "Returns true if the cell is null", example = "IF( ISNULL(column3), 'the cell is null', 'the cell is: ' + column3). In many situations the function ISEMPTY() is more suitable, because it also checks for empty strings.",
        keywords = {"null", "empty", "void"})
    public ReturnValue isNull(@ParamDef(value = ReturnType.ANY, javadocName = "value")
                              final ReturnValue value) {
        // Accepts any type and always yields BOOLEAN. The parentheses around the argument make IS
        // NULL apply to the whole expression.
        return new ReturnValue(null) {

            @Override
            public ReturnType getType() {
                return ReturnType.BOOLEAN;
            }

            @Override
            public String getError() {
                return ifError(value);
            }

            @Override
            public StringBuilder redeem(StringBuilder sb) {
                sb.append("(");
                value.redeem(sb);
                sb.append(") IS NULL");
                return sb;
            }
        };
    }

    @FunctionDef(value = "ISEMPTY", description = "Returns true if the cell is null or empty ('')",
        example = "IF( ISEMPTY(column3), 'the cell is empty', 'the cell is: ' + column3)",
        keywords = {"null", "empty", "void"})
    public ReturnValue isEmpty(@ParamDef(value = ReturnType.STRING, javadocName = "string")
                               final ReturnValue string) {
        // The argument is redeemed twice, so its SQL text appears twice in the output: once for
        // the null test and once for the comparison with the empty string. A column holding ''
        // gives false for the first test and true for the second, so the result is true.
        return new ReturnValue(null) {

            @Override
            public ReturnType getType() {
                return ReturnType.BOOLEAN;
            }

            @Override
            public String getError() {
                return ifError(string);
            }

            @Override
            public StringBuilder redeem(StringBuilder sb) {
                sb.append("(");
                string.redeem(sb);
                sb.append(") IS NULL OR (");
                string.redeem(sb);
                sb.append(") = ''");
                return sb;
            }
        };
    }

    @FunctionDef(value = "LENGTH", description = "Returns the length of a string", example = "LENGTH('a string') returns 8", keywords = "size")
    public ReturnValue length(@ParamDef(value = ReturnType.STRING, javadocName = "string")
                              final ReturnValue string) {
        // Counts characters with SQL LENGTH; LENGTH('a string') is 8, because the space is
        // counted.
        return new PostgresFunction(ReturnType.NUMBER, "LENGTH", string);
    }

    @FunctionDef(value = "IF", visibleInAutocomplete = false)
    public ReturnValue ifFunctionWithoutElse(@ParamDef(value = ReturnType.BOOLEAN, javadocName = "condition")
                             final ReturnValue condition,
                             @ParamDef(value = ReturnType.ANY, javadocName = "valueIfTrue")
                             final ReturnValue valueIfTrue
                             ){
        // Passing null for valueIfFalse is allowed: ifError skips it, the type comparison is
        // skipped, and redeem drops the ELSE branch. A false condition then yields SQL NULL, since
        // a CASE without ELSE returns NULL.
        return ifFunction(condition, valueIfTrue, null);
    }

    @FunctionDef(value = "IF", description = "Depending on a condition, returns one argument or the other", example = "IF(true, 'value if true', 'value if false')", keywords = "condition")
    public ReturnValue ifFunction(@ParamDef(value = ReturnType.BOOLEAN, javadocName = "condition")
                                  final ReturnValue condition,
                                  @ParamDef(value = ReturnType.ANY, javadocName = "valueIfTrue")
                                  final ReturnValue valueIfTrue,
                                  @ParamDef(value = ReturnType.ANY, javadocName = "valueIfFalse", javadocDescription = "Optional.")
                                  final ReturnValue valueIfFalse) {
        return new ReturnValue(null) {

            @Override
            public ReturnType getType() {
                // The result type follows valueIfTrue; valueIfFalse only has to be compatible with
                // it according to ReturnType.is.
                return valueIfTrue.getType();
            }

            @Override
            public String getError() {
                String error = ifError(condition, valueIfTrue, valueIfFalse);
                if (error != null) {
                    return error;
                }

                if (valueIfFalse != null && !valueIfTrue.getType().is(valueIfFalse.getType())) {
                    return "The same type is required: IF(" + valueIfTrue.getType() + ", " + valueIfFalse.getType() + ")";
                }
                return error;
            }

            @Override
            public StringBuilder redeem(StringBuilder sb) {
                // Each part is parenthesised, so IF(a, b, c) becomes CASE WHEN (<a>) THEN (<b>)
                // ELSE (<c>) END. The parenthesis appended after the branches closes either THEN
                // or ELSE.
                sb.append("CASE WHEN (");
                condition.redeem(sb);
                sb.append(") THEN (");
                valueIfTrue.redeem(sb);
                if (valueIfFalse != null) {
                    sb.append(") ELSE (");
                    valueIfFalse.redeem(sb);
                }
                sb.append(") END");
                return sb;
            }
        };
    }

    /**
     * Unlike the other functions, LOOKUP checks its arguments eagerly here. It returns either an
     * ErrorRV or a range built from the arguments, rather than an anonymous value.
     */
    @FunctionDef(value = "LOOKUP", description = "Search a table for a record.",
            example = "The syntax 'table.column[ID=3]' is preferable because column types are\n" +
            " checked and names are updated if the columns are renamed. Equivalent to "
            + "LOOKUP(5, table3.ID, table3.name).",
            keywords = {"vlookup", "recherchev", "search", "join", "joint", "find", "match", "index", "fk", "foreign key", "foreign table"}
    )
    public ReturnValue lookup(@ParamDef(value = ReturnType.ANY, javadocName = "value", javadocDescription = "The value to lookup")
                                  final ReturnValue value,
                              @ParamDef(value = ReturnType.ANY, javadocName = "lookupColumn", javadocDescription = "The ID column, which should match the value. No quotes necessary, just write the table and column name: table3.column3. Mandatory.")
                                  final ReturnValue lookupColumn,
                              @ParamDef(value = ReturnType.ANY, javadocName = "resultColumn", javadocDescription = "The column to display. E.g.: table3.name")
                                  final ReturnValue resultColumn)
    {
        // The display text is rebuilt from each argument's own text, so the same string serves
        // both the error messages and the range.
        String text = "LOOKUP(" + value.getText() + ", " + lookupColumn.getText() + ", " + resultColumn.getText() + ")";

        // Only a direct column reference can name the column to match or the column to return.
        // Anything else, such as a literal or an expression, yields an ErrorRV built from the
        // rebuilt text and a message.
        if (!(lookupColumn instanceof RVCellRef)) {
            return new ErrorRV(text, "The second argument is invalid. A column name is expected, such as 'table3.column2'.");
        }

        if (!(resultColumn instanceof RVCellRef)) {
            return new ErrorRV(text, "The third argument is invalid. A column name is expected, such as 'table3.column2'.");
        }

        RVCellRef lookupCellRef = (RVCellRef) lookupColumn;
        RVCellRef resultCellRef = (RVCellRef) resultColumn;

        // The range returns the result column for the records where lookupColumn = value
        ReturnValue condition = new RVBilateral(
                lookupCellRef.getColumnName().toString() + " = " + value.getText(),
                lookupColumn, RVBilateral.Operator.EQUALS, value);

        // For LOOKUP(5, table3.ID, table3.name), the condition text reads <lookup column name> =
        // 5. The range selects the result column's name from the records where the RVBilateral
        // EQUALS between table3.ID and 5 holds.
        RVRangeRef rangeRef = new RVRangeRef(tableAccessor, text, resultCellRef.getColumnName(), condition);

        // We create a duplicate to avoid name conflicts when mixing multiple LOOKUP
        rangeRef.createAliasForTableNames();

        // Returned as a range, so the caller can wrap it in FIRST, in NVL's range form or in an
        // aggregate, and that wrapper decides how the rows are used.
        return rangeRef;
    }

    /**
     * Only the first character decides, case-insensitively: 'yes' gives 'Y' and TRUE, 'false'
     * gives 'F' and FALSE, '1' gives TRUE and '0' gives FALSE. Anything else, including an empty
     * string or NULL, falls to ELSE NULL.
     */
    @FunctionDef(value = "AS_BOOLEAN", visibleInAutocomplete = false)
    public ReturnValue asBoolean(@ParamDef(value = ReturnType.STRING) ReturnValue value) {
        return new ReturnValue(null) {

            @Override
            public ReturnType getType() {
                return ReturnType.BOOLEAN;
            }

            @Override
            public String getError() {
                return ifError(value);
            }

            @Override
            public StringBuilder redeem(StringBuilder sb) {
                sb.append("CASE UPPER(SUBSTRING(");
                value.redeem(sb);
                sb.append(" FROM 1 FOR 1)) WHEN 'T' THEN TRUE WHEN 'Y' THEN TRUE WHEN '1' THEN TRUE WHEN '0' THEN FALSE WHEN 'F' THEN FALSE WHEN 'N' THEN FALSE ELSE NULL END");
                return sb;
            }
        };
    }



    ////////////////////////////
    // GENERIC UTILITY METHODS
    ////////////////////////////

    /**
     * Looks in the args to see if there is an error.
     * Returns null if no error is found.
     */
    public static String ifError(ReturnValue... args) {
        // Returns the first non-null error in argument order. A null array and null entries are
        // skipped, which is how optional parameters such as SUBSTR's length or IF's valueIfFalse
        // pass. For example, ifError(null, a, b) with only b in error returns b's error.
        if (args != null) {
            for (ReturnValue arg : args) {
                if (arg != null) {
                    String error = arg.getError();
                    if (error != null) {
                        return error;
                    }
                }
            }
        }
        return null;
    }

    /**
     * List the functions that are usable in a formula, by looking at all the methods of the current class that are @FunctionDef(visibleInAutocomplete=true);
     */
    public List<FunctionDefinition> listFunctions() {
        // Hidden overloads are skipped, so TRUNC is listed once through its two-argument form even
        // though call() accepts both forms. getMethods returns only public methods, so a function
        // method must be public to be listed here or reached by call().
        List<FunctionDefinition> list = Lists.newArrayList();

        for (Method method : getClass().getMethods()) {
            FunctionDef functionDef = method.getAnnotation(FunctionDef.class);
            if (functionDef != null && functionDef.visibleInAutocomplete()) {
                list.add(new FunctionDefinition(functionDef, method));
            }
        }

        return list;
    }

    /**
     * Resolves and runs one formula function in four steps: collect every method carrying the
     * requested name, take the first whose signature fits, return an argument's error if the
     * chosen parameter does not accept errors, then invoke the method. The name comparison uses
     * equals, so it is case-sensitive.
     */
    public ReturnValue call(String functionName, List<ReturnValue> arguments) {
        // 1. Find the method
        List<Method> methods = Lists.newArrayList();
        for (Method method : getClass().getMethods()) {
            FunctionDef functionDef = method.getAnnotation(FunctionDef.class);
            // Visibility is not checked here, so hidden overloads are found too.
            if (functionDef != null && functionDef.value().equals(functionName)) {
                methods.add(method);
            }
        }


        // 2. Try them all: see which match (no error must be propagated in those parameters!)
        if (methods.isEmpty()) {
            // An unknown name yields an ErrorRV, created with null as its first argument, rather
            // than an exception.
            return new ErrorRV(null, "No function found with name " + functionName);
        }

        Method correctMethod = null;

        StringBuilder signatures = new StringBuilder();
        // Candidates are tried in the order getMethods returns them, which Java leaves
        // unspecified, and the first fit wins. When two overloads both fit, such as the two NVL
        // forms given a range back-up, either one may run.
        for (Method method : methods) {
            if (matches(method, arguments)) {
                correctMethod = method;
                break;
            } else {
                // Each rejected signature is collected for the message below; once a match is
                // found, signatures is no longer used.
                signatures.append("\n");
                signatures.append(getMethodSignature(method));
            }
        }

        // 2.5. If we found NO MATCHING method, we must be ready to display a nice error message!
        if (correctMethod == null) {
            // The message lists every expected signature, one per line, then the provided types. A
            // failing SUBSTR call with one argument lists both SUBSTR signatures, then Provided:
            // SUBSTR( followed by that argument's type label ).
            signatures.append("\nProvided: ").append(functionName).append("(");
            signatures.append(StringUtils.join(getMethodSignature(arguments), ", "));
            signatures.append(")");
            String message = "The provided arguments don't match the expected parameters: " + signatures.toString();

            // Errors carried by the arguments are appended as well, since an erroneous argument
            // may be the one whose type failed to match.
            for (ReturnValue argument : arguments) {
                String additionalError = argument.getError();
                if (additionalError != null) {
                    message += "\n" + additionalError;
                }
            }


            return new ErrorRV(null, message);
        }

        // 3. Manage Errors: if a parameter has an error, let's return it
        for (int i = 0; i < arguments.size(); i++) {
            ParamDef paramDef = getParamAnnotation(correctMethod, i, ParamDef.class);
            // If the function accepts an error, it may do something in specific
            if (paramDef == null || !paramDef.acceptError()) {
                String error = arguments.get(i).getError();
                if (error != null) {
                    // The erroneous argument itself is returned, not wrapped, so its error and
                    // text reach the caller as they are.
                    return arguments.get(i);
                }
            }
        }

        // 4. Execute the method on the arguments
        try {
            // Arguments are spread positionally into the method's parameters. matches() has
            // already checked their classes, so invoke receives values of the declared parameter
            // types.
            return (ReturnValue) correctMethod.invoke(this, arguments.toArray());
        }
        catch (IllegalAccessException e) {
            throw new RuntimeException("Access exception while executing a function", e);
        }
        catch (InvocationTargetException e) {
            // An exception thrown inside a function method arrives wrapped in
            // InvocationTargetException and is rethrown as an unchecked exception, with that
            // wrapper as its cause.
            throw new RuntimeException("Exception while executing a function", e);
        }
        catch (ClassCastException e) {
            throw new RuntimeException("Cast exception while executing a function", e);
        }
    }

    private List<String> getMethodSignature(List<ReturnValue> arguments) {
        // Produces one type label per argument for the mismatch message, adding [] for ranges to
        // match the expected-signature format. Lists.transform returns a lazy view, so the labels
        // are computed when StringUtils.join iterates it, and Objects.toString turns a null type
        // into "null".
        return Lists.transform(arguments, new Function<ReturnValue, String>() {
            @Override
            public String apply(ReturnValue input) {
                String type = Objects.toString(input.getType());
                if (input instanceof RVRangeRef) {
                    type += "[]";
                }
                return type;
            }
        });
    }

    /**
     * A method fits when the counts agree and, at each position, the argument's runtime class is
     * assignable to the Java parameter type. If the parameter has a ParamDef, the argument's
     * ReturnType must also pass is(paramDef.value()). For example, FIRST requires an RVRangeRef,
     * so any other value fails the class check.
     */
    private static boolean matches(Method method, List<ReturnValue> arguments) {
        // Lets the later invoke in call() run without a Java access check.
        method.setAccessible(true);
        Class<?>[] types = method.getParameterTypes();

        // 1. Check length
        if (arguments.size() != types.length) {
            return false;
        }

        // 2. Check types
        for (int i = 0; i < types.length; i++) {
            // The class check comes first, so a range-only parameter rejects other values before
            // their ReturnType is consulted.
            if (!types[i].isAssignableFrom(arguments.get(i).getClass())) {
                return false;
            }

            ParamDef paramDef = getParamAnnotation(method, i, ParamDef.class);
            if (paramDef != null && !arguments.get(i).getType().is(paramDef.value())) {
                return false;
            }
        }

        return true;
    }

    /**
     * Renders an expected signature from the annotations: the FunctionDef name, each ParamDef
     * type, ? for a parameter without ParamDef, and [] for range parameters. For sum this gives
     * SUM(NUMBER[]), with the type printed by its toString. The method must carry FunctionDef,
     * which holds for every candidate that call() passes in.
     */
    static String getMethodSignature(Method method) {
        StringBuilder sb = new StringBuilder();
        FunctionDef functionDef = method.getAnnotation(FunctionDef.class);
        sb.append(functionDef.value()).append("(");
        Class<?>[] types = method.getParameterTypes();

        for (int i = 0; i < types.length; i++) {

            if (i != 0) {
                sb.append(", ");
            }

            ParamDef paramDef = getParamAnnotation(method, i, ParamDef.class);
            if (paramDef != null) {
                sb.append(paramDef.value());
            } else {
                sb.append("?");
            }

            if (RVRangeRef.class.isAssignableFrom(types[i])) {
                sb.append("[]");
            }
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * Reads the annotations of parameter i and returns the first one that is an instance of the
     * requested annotation type, or null if none is. i must be below the parameter count, or the
     * array access throws. The isAssignableFrom test works on the runtime annotation object
     * because that object implements the annotation interface.
     */
    static <T extends Annotation> T getParamAnnotation(Method method, int i, Class<T> annotationClass) {
        Annotation[] paramAnnotations = method.getParameterAnnotations()[i];
        for (Annotation paramAnnotation : paramAnnotations) {
            if (annotationClass.isAssignableFrom(paramAnnotation.getClass())) {
                return (T) paramAnnotation;
            }
        }
        return null;
    }

    /**
     * Stores the accessor that later LOOKUP calls pass to their ranges; nothing else in this class
     * reads it.
     */
    public void setTableAccessor(AbstractTableAccessor tableAccessor) {
        this.tableAccessor = tableAccessor;
    }



    /**
     * If you're writing a function which calls a postgres function with the same name.
     */
    private static class PostgresFunction extends ReturnValue {

        /**
         * The arguments, emitted in order as the SQL function's arguments; this array is non-null
         * after construction.
         */
        private final ReturnValue[] values;
        /**
         * Written verbatim before the opening parenthesis, so it must be the exact SQL function
         * name, such as REGEXP_REPLACE for REGEX.
         */
        private final String postgresqlFunctionName;
        private ReturnType type;

        public PostgresFunction(ReturnType type, String postgresqlFunctionName, ReturnValue ... values) {
            super(null);
            this.postgresqlFunctionName = postgresqlFunctionName;
            this.type = type;
            // A null varargs array becomes an empty one, in which case redeem emits NAME() and
            // getError finds nothing.
            this.values = values != null ? values : new ReturnValue[0];
        }

        @Override
        public ReturnType getType() {
            return type;
        }

        @Override
        public String getError() {
            // Reports the first error among the arguments, in order, skipping null entries.
            return ifError(values);
        }

        @Override
        public StringBuilder redeem(StringBuilder sb) {
            sb.append(postgresqlFunctionName);
            sb.append("(");

            // Separates the arguments with commas: ROUND with value and decimals becomes
            // ROUND(<value>, <decimals>).
            for (int i = 0; i < values.length; i++) {
                if (i != 0) {
                    sb.append(", ");
                }
                values[i].redeem(sb);
            }

            sb.append(")");
            return sb;
        }
    }
}
