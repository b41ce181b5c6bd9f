/*
 * The formula language of column and cell formulas, without the leading "=".
 * Examples: SUM(price[qty > 1]), customers.name[customer], price[12], price[],
 * users|u1.name, IF(true, 'value if true', 'value if false').
 *
 * FormulasLexer and FormulasParser are generated from this file by the ANTLR 4.5.3 tool run with
 * -visitor -listener -package com.lorrirel.core.formulas.parser; the visitor and listener of that
 * run are the ones checked in beside them.
 */
grammar Formulas;

// Entry rule. No EOF: trailing input is reported by the error strategy.
// Alternatives listed first bind tighter: * / , then + - , then comparisons, then NOT, AND, OR XOR.
value
    : value ('*' | '/') value                       # ValueMul
    | value ('+' | '-') value                       # ValueAdd
    | value ('=' | '!=' | '<>' | '<' | '>') value   # ValueAdd
    | NOT value                                     # ValueNot
    | value AND value                               # ValueAdd
    | value (OR | XOR) value                        # ValueAdd
    | cell                                          # ValueCell
    | '(' value ')'                                 # ValueParen
    | range                                         # ValueRange
    | functionCall                                  # ValueFunction
    | literal                                       # ValueLiteral
    ;

functionCall
    : functionName=Identifier '(' (value (',' value)*)? ')'
    ;

// column, or column[12] for the row with ID 12
cell
    : columnIdentifier                              # CellSameRow
    | columnIdentifier '[' rowId ']'                # CellRowID
    ;

// column[] for all the rows, column[condition] for the rows matching it
range
    : columnIdentifier '[' ']'                      # RangeAll
    | columnIdentifier '[' condition ']'            # RangeCondition
    ;

// A bare column means: ID of the range's table = that column of the current row
condition
    : columnIdentifier                              # ConditionColumn
    | value                                         # ConditionValue
    ;

literal
    : number                                        # LiteralValueNumber
    | (TRUE | FALSE)                                # LiteralConstant
    | StringLiteral                                 # LiteralValueString
    ;

rowId
    : Digits                                        # RowIdDigits
    ;

// column, table.column or table|alias.column
columnIdentifier
    : (tableName=Identifier ('|' tableAlias=Identifier)? '.')? columnName=Identifier
    ;

number
    : '-'? Digits ('.' Digits)?
    ;

NOT : 'NOT' ;
AND : 'AND' ;
OR : 'OR' ;
XOR : 'XOR' ;
TRUE : [Tt][Rr][Uu][Ee] ;
FALSE : [Ff][Aa][Ll][Ss][Ee] ;

Identifier : [a-zA-Z_] [a-zA-Z0-9_]* ;

Digits : [0-9]+ ;

// 'text', with backslash escapes such as \' and \n
StringLiteral : '\'' ( ~['\\] | '\\' . )* '\'' ;

WS : [ \t\r\n]+ -> channel(HIDDEN) ;
