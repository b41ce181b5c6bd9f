package com.lorrirel.core.formulas.parser;

/**
 * Reads the StringLiteral token of the formula grammar.
 */
public class CharSupport {

    /**
     * Drops the surrounding quotes and decodes the escapes \n \r \t \b \f \' \" \\ and \\uXXXX.
     * Any other escape, such as \1 in a regular expression replacement, is kept as written.
     */
    public static String getStringFromGrammarStringLiteral(String literal) {
        String text = literal.substring(1, literal.length() - 1);
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c != '\\' || i + 1 >= text.length()) {
                sb.append(c);
                i++;
                continue;
            }
            char next = text.charAt(i + 1);
            switch (next) {
                case 'n': sb.append('\n'); break;
                case 'r': sb.append('\r'); break;
                case 't': sb.append('\t'); break;
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case '\'': sb.append('\''); break;
                case '"': sb.append('"'); break;
                case '\\': sb.append('\\'); break;
                case 'u':
                    if (i + 6 <= text.length() && text.substring(i + 2, i + 6).matches("[0-9a-fA-F]{4}")) {
                        sb.append((char) Integer.parseInt(text.substring(i + 2, i + 6), 16));
                        i += 6;
                        continue;
                    }
                    sb.append(c).append(next);
                    break;
                default:
                    sb.append(c).append(next);
            }
            i += 2;
        }
        return sb.toString();
    }
}
