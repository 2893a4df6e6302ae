/*
 * CQL: the join statements of composite data sources, as CqlQueryGenerator writes them, e.g.
 *   SELECT t1.[Name] as [Name], t2.[Total] as [Total] FROM t1 LEFT JOIN t2 ON t1.[Id] = t2.[Id]
 * Table aliases are plain identifiers and attributes are bracketed names.
 */
grammar CQL;

options { caseInsensitive = true; contextSuperClass = CqlRuleContext; }

/*
 * The parser is generated without a visitor, so that the committed CQLVisitor stands; this base of
 * every rule context hands a CQLVisitor the visit method of the context's rule.
 */
@parser::members {
	public static class CqlRuleContext extends ParserRuleContext {
		public CqlRuleContext() {
		}

		public CqlRuleContext(ParserRuleContext parent, int invokingStateNumber) {
			super(parent, invokingStateNumber);
		}

		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if (!(visitor instanceof CQLVisitor)) {
				return visitor.visitChildren(this);
			}
			CQLVisitor<? extends T> v = (CQLVisitor<? extends T>) visitor;
			switch (getRuleIndex()) {
			case RULE_cql: return v.visitCql((CqlContext) this);
			case RULE_selectStatement: return v.visitSelectStatement((SelectStatementContext) this);
			case RULE_selectCore: return v.visitSelectCore((SelectCoreContext) this);
			case RULE_joinSource: return v.visitJoinSource((JoinSourceContext) this);
			case RULE_join: return v.visitJoin((JoinContext) this);
			case RULE_singleSource: return v.visitSingleSource((SingleSourceContext) this);
			case RULE_joinConstraint: return v.visitJoinConstraint((JoinConstraintContext) this);
			case RULE_eqConditions: return v.visitEqConditions((EqConditionsContext) this);
			case RULE_eqCondition: return v.visitEqCondition((EqConditionContext) this);
			case RULE_projection: return v.visitProjection((ProjectionContext) this);
			case RULE_tableAttributeAlias: return v.visitTableAttributeAlias((TableAttributeAliasContext) this);
			case RULE_tableAttribute: return v.visitTableAttribute((TableAttributeContext) this);
			case RULE_tableAlias: return v.visitTableAlias((TableAliasContext) this);
			case RULE_attribute: return v.visitAttribute((AttributeContext) this);
			case RULE_joinOp: return v.visitJoinOp((JoinOpContext) this);
			case RULE_leftJoin: return v.visitLeftJoin((LeftJoinContext) this);
			case RULE_innerJoin: return v.visitInnerJoin((InnerJoinContext) this);
			case RULE_rightJoin: return v.visitRightJoin((RightJoinContext) this);
			case RULE_fullOuterJoin: return v.visitFullOuterJoin((FullOuterJoinContext) this);
			default: return v.visitChildren(this);
			}
		}
	}
}

cql
    : selectStatement EOF
    ;

selectStatement
    : selectCore ( K_UNION K_ALL? selectCore )*
    ;

selectCore
    : K_SELECT projection K_FROM joinSource
    ;

joinSource
    : singleSource join*
    ;

join
    : joinOp singleSource joinConstraint
    ;

singleSource
    : tableAlias
    | '(' joinSource ')'
    ;

joinConstraint
    : K_ON eqConditions
    ;

eqConditions
    : eqCondition ( K_AND eqCondition )*
    ;

eqCondition
    : tableAttribute '=' tableAttribute
    ;

projection
    : tableAttributeAlias ( ',' tableAttributeAlias )*
    ;

tableAttributeAlias
    : tableAttribute K_AS attribute
    ;

tableAttribute
    : tableAlias '.' attribute
    ;

tableAlias
    : IDENTIFIER
    ;

attribute
    : BRACKETED_NAME
    ;

joinOp
    : leftJoin
    | innerJoin
    | rightJoin
    | fullOuterJoin
    ;

leftJoin
    : K_LEFT K_JOIN
    ;

innerJoin
    : K_INNER K_JOIN
    ;

rightJoin
    : K_RIGHT K_JOIN
    ;

fullOuterJoin
    : K_FULL K_OUTER K_JOIN
    ;

K_ALL : 'ALL' ;
K_AND : 'AND' ;
K_AS : 'AS' ;
K_FROM : 'FROM' ;
K_FULL : 'FULL' ;
K_INNER : 'INNER' ;
K_JOIN : 'JOIN' ;
K_LEFT : 'LEFT' ;
K_ON : 'ON' ;
K_OUTER : 'OUTER' ;
K_RIGHT : 'RIGHT' ;
K_SELECT : 'SELECT' ;
K_UNION : 'UNION' ;

IDENTIFIER : [A-Z_0-9]+ ;

// The name between the brackets is taken as written; it cannot hold a ']'.
BRACKETED_NAME : '[' ~[\]]* ']' ;

WS : [ \t\r\n]+ -> skip ;
