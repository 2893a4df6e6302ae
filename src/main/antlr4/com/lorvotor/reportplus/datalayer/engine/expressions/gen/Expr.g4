/*
 * Expression language of calculated fields and expression filters:
 * [Column] references, numbers, "quoted strings", + - * / ^ &, comparisons and function calls.
 * Precedence, loosest first: comparisons; + - &; * /; ^; sign.
 */
grammar Expr;

options { contextSuperClass = ExprRuleContext; }

/*
 * The parser is generated without a visitor, so that the committed ExprVisitor stands; this base of
 * every rule context hands an ExprVisitor the visit method of the context's rule.
 */
@parser::members {
	public static class ExprRuleContext extends ParserRuleContext {
		public ExprRuleContext() {
		}

		public ExprRuleContext(ParserRuleContext parent, int invokingStateNumber) {
			super(parent, invokingStateNumber);
		}

		@Override
		@SuppressWarnings("unchecked")
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if (!(visitor instanceof ExprVisitor)) {
				return visitor.visitChildren(this);
			}
			ExprVisitor<? extends T> v = (ExprVisitor<? extends T>) visitor;
			switch (getRuleIndex()) {
			case RULE_expr: return v.visitExpr((ExprContext) this);
			case RULE_comparisonExpr: return v.visitComparisonExpr((ComparisonExprContext) this);
			case RULE_comparisonTerm: return v.visitComparisonTerm((ComparisonTermContext) this);
			case RULE_comparisonOperatorTerm: return v.visitComparisonOperatorTerm((ComparisonOperatorTermContext) this);
			case RULE_numericExpr: return v.visitNumericExpr((NumericExprContext) this);
			case RULE_term: return v.visitTerm((TermContext) this);
			case RULE_plusTerm: return v.visitPlusTerm((PlusTermContext) this);
			case RULE_minusTerm: return v.visitMinusTerm((MinusTermContext) this);
			case RULE_stringConcatTerm: return v.visitStringConcatTerm((StringConcatTermContext) this);
			case RULE_factor: return v.visitFactor((FactorContext) this);
			case RULE_timesFactor: return v.visitTimesFactor((TimesFactorContext) this);
			case RULE_divFactor: return v.visitDivFactor((DivFactorContext) this);
			case RULE_exponentFactor: return v.visitExponentFactor((ExponentFactorContext) this);
			case RULE_phrase: return v.visitPhrase((PhraseContext) this);
			case RULE_potentiallyNumericExpr: return v.visitPotentiallyNumericExpr((PotentiallyNumericExprContext) this);
			case RULE_potentiallyNumericTermWithSign: return v.visitPotentiallyNumericTermWithSign((PotentiallyNumericTermWithSignContext) this);
			case RULE_potentiallyNumericTerm: return v.visitPotentiallyNumericTerm((PotentiallyNumericTermContext) this);
			case RULE_groupedNumericExpr: return v.visitGroupedNumericExpr((GroupedNumericExprContext) this);
			case RULE_number: return v.visitNumber((NumberContext) this);
			case RULE_colReference: return v.visitColReference((ColReferenceContext) this);
			case RULE_function: return v.visitFunction((FunctionContext) this);
			case RULE_parameterList: return v.visitParameterList((ParameterListContext) this);
			case RULE_parameter: return v.visitParameter((ParameterContext) this);
			case RULE_parameterPlaceholder: return v.visitParameterPlaceholder((ParameterPlaceholderContext) this);
			case RULE_comparisonOp: return v.visitComparisonOp((ComparisonOpContext) this);
			case RULE_quotedString: return v.visitQuotedString((QuotedStringContext) this);
			default: return v.visitChildren(this);
			}
		}
	}
}

expr
	: comparisonExpr EOF
	;

comparisonExpr
	: comparisonTerm comparisonOperatorTerm*
	;

comparisonTerm
	: numericExpr
	;

comparisonOperatorTerm
	: comparisonOp comparisonTerm
	;

numericExpr
	: term (plusTerm | minusTerm | stringConcatTerm)*
	;

term
	: factor (timesFactor | divFactor)*
	;

plusTerm
	: PLUS term
	;

minusTerm
	: MINUS term
	;

stringConcatTerm
	: AMPERSAND term
	;

factor
	: phrase exponentFactor*
	;

timesFactor
	: TIMES factor
	;

divFactor
	: DIV factor
	;

exponentFactor
	: POW phrase
	;

phrase
	: potentiallyNumericExpr
	| quotedString
	;

potentiallyNumericExpr
	: potentiallyNumericTermWithSign
	| potentiallyNumericTerm
	;

potentiallyNumericTermWithSign
	: (PLUS | MINUS) potentiallyNumericTerm
	;

potentiallyNumericTerm
	: number
	| colReference
	| function
	| groupedNumericExpr
	;

groupedNumericExpr
	: LPAREN comparisonExpr RPAREN
	;

number
	: NUMBER
	;

colReference
	: COLREF
	;

function
	: ID LPAREN parameterList? RPAREN
	;

parameterList
	: parameter (COMMA parameter)*
	;

parameter
	: comparisonExpr
	| parameterPlaceholder
	;

// a parameter name left in place of a value, as the editor inserts it
parameterPlaceholder
	: ID
	;

comparisonOp
	: EQ | NEQ | LT | LTE | GT | GTE
	;

quotedString
	: STRING
	;

PLUS      : '+' ;
MINUS     : '-' ;
TIMES     : '*' ;
DIV       : '/' ;
POW       : '^' ;
AMPERSAND : '&' ;
LPAREN    : '(' ;
RPAREN    : ')' ;
COMMA     : ',' ;

EQ  : '=' | '==' ;
NEQ : '<>' | '!=' ;
LTE : '<=' | '=<' ;
GTE : '>=' | '=>' ;
LT  : '<' ;
GT  : '>' ;

NUMBER
	: ([0-9]+ ('.' [0-9]*)? | '.' [0-9]+) ([eE] [+-]? [0-9]+)?
	;

// "" inside a string stands for one "
STRING
	: '"' (~'"' | '""')* '"'
	;

// ]] inside a reference stands for one ]
COLREF
	: '[' (~']' | ']]')* ']'
	;

ID
	: [a-zA-Z_] [a-zA-Z_0-9]*
	;

WS
	: [ \t\r\n]+ -> skip
	;
