package com.lorvotor.reportplus.datalayer.providers.composite.cql.gen;

import org.antlr.v4.runtime.tree.ParseTreeListener;

/**
 * This interface defines a complete listener for a parse tree produced by
 * {@link CQLParser}.
 */
public interface CQLListener extends ParseTreeListener {
	/**
	 * Enter a parse tree produced by {@link CQLParser#cql}.
	 * @param ctx the parse tree
	 */
	void enterCql(CQLParser.CqlContext ctx);
	/**
	 * Exit a parse tree produced by {@link CQLParser#cql}.
	 * @param ctx the parse tree
	 */
	void exitCql(CQLParser.CqlContext ctx);
	/**
	 * Enter a parse tree produced by {@link CQLParser#selectStatement}.
	 * @param ctx the parse tree
	 */
	void enterSelectStatement(CQLParser.SelectStatementContext ctx);
	/**
	 * Exit a parse tree produced by {@link CQLParser#selectStatement}.
	 * @param ctx the parse tree
	 */
	void exitSelectStatement(CQLParser.SelectStatementContext ctx);
	/**
	 * Enter a parse tree produced by {@link CQLParser#selectCore}.
	 * @param ctx the parse tree
	 */
	void enterSelectCore(CQLParser.SelectCoreContext ctx);
	/**
	 * Exit a parse tree produced by {@link CQLParser#selectCore}.
	 * @param ctx the parse tree
	 */
	void exitSelectCore(CQLParser.SelectCoreContext ctx);
	/**
	 * Enter a parse tree produced by {@link CQLParser#joinSource}.
	 * @param ctx the parse tree
	 */
	void enterJoinSource(CQLParser.JoinSourceContext ctx);
	/**
	 * Exit a parse tree produced by {@link CQLParser#joinSource}.
	 * @param ctx the parse tree
	 */
	void exitJoinSource(CQLParser.JoinSourceContext ctx);
	/**
	 * Enter a parse tree produced by {@link CQLParser#join}.
	 * @param ctx the parse tree
	 */
	void enterJoin(CQLParser.JoinContext ctx);
	/**
	 * Exit a parse tree produced by {@link CQLParser#join}.
	 * @param ctx the parse tree
	 */
	void exitJoin(CQLParser.JoinContext ctx);
	/**
	 * Enter a parse tree produced by {@link CQLParser#singleSource}.
	 * @param ctx the parse tree
	 */
	void enterSingleSource(CQLParser.SingleSourceContext ctx);
	/**
	 * Exit a parse tree produced by {@link CQLParser#singleSource}.
	 * @param ctx the parse tree
	 */
	void exitSingleSource(CQLParser.SingleSourceContext ctx);
	/**
	 * Enter a parse tree produced by {@link CQLParser#joinConstraint}.
	 * @param ctx the parse tree
	 */
	void enterJoinConstraint(CQLParser.JoinConstraintContext ctx);
	/**
	 * Exit a parse tree produced by {@link CQLParser#joinConstraint}.
	 * @param ctx the parse tree
	 */
	void exitJoinConstraint(CQLParser.JoinConstraintContext ctx);
	/**
	 * Enter a parse tree produced by {@link CQLParser#eqConditions}.
	 * @param ctx the parse tree
	 */
	void enterEqConditions(CQLParser.EqConditionsContext ctx);
	/**
	 * Exit a parse tree produced by {@link CQLParser#eqConditions}.
	 * @param ctx the parse tree
	 */
	void exitEqConditions(CQLParser.EqConditionsContext ctx);
	/**
	 * Enter a parse tree produced by {@link CQLParser#eqCondition}.
	 * @param ctx the parse tree
	 */
	void enterEqCondition(CQLParser.EqConditionContext ctx);
	/**
	 * Exit a parse tree produced by {@link CQLParser#eqCondition}.
	 * @param ctx the parse tree
	 */
	void exitEqCondition(CQLParser.EqConditionContext ctx);
	/**
	 * Enter a parse tree produced by {@link CQLParser#projection}.
	 * @param ctx the parse tree
	 */
	void enterProjection(CQLParser.ProjectionContext ctx);
	/**
	 * Exit a parse tree produced by {@link CQLParser#projection}.
	 * @param ctx the parse tree
	 */
	void exitProjection(CQLParser.ProjectionContext ctx);
	/**
	 * Enter a parse tree produced by {@link CQLParser#tableAttributeAlias}.
	 * @param ctx the parse tree
	 */
	void enterTableAttributeAlias(CQLParser.TableAttributeAliasContext ctx);
	/**
	 * Exit a parse tree produced by {@link CQLParser#tableAttributeAlias}.
	 * @param ctx the parse tree
	 */
	void exitTableAttributeAlias(CQLParser.TableAttributeAliasContext ctx);
	/**
	 * Enter a parse tree produced by {@link CQLParser#tableAttribute}.
	 * @param ctx the parse tree
	 */
	void enterTableAttribute(CQLParser.TableAttributeContext ctx);
	/**
	 * Exit a parse tree produced by {@link CQLParser#tableAttribute}.
	 * @param ctx the parse tree
	 */
	void exitTableAttribute(CQLParser.TableAttributeContext ctx);
	/**
	 * Enter a parse tree produced by {@link CQLParser#tableAlias}.
	 * @param ctx the parse tree
	 */
	void enterTableAlias(CQLParser.TableAliasContext ctx);
	/**
	 * Exit a parse tree produced by {@link CQLParser#tableAlias}.
	 * @param ctx the parse tree
	 */
	void exitTableAlias(CQLParser.TableAliasContext ctx);
	/**
	 * Enter a parse tree produced by {@link CQLParser#attribute}.
	 * @param ctx the parse tree
	 */
	void enterAttribute(CQLParser.AttributeContext ctx);
	/**
	 * Exit a parse tree produced by {@link CQLParser#attribute}.
	 * @param ctx the parse tree
	 */
	void exitAttribute(CQLParser.AttributeContext ctx);
	/**
	 * Enter a parse tree produced by {@link CQLParser#joinOp}.
	 * @param ctx the parse tree
	 */
	void enterJoinOp(CQLParser.JoinOpContext ctx);
	/**
	 * Exit a parse tree produced by {@link CQLParser#joinOp}.
	 * @param ctx the parse tree
	 */
	void exitJoinOp(CQLParser.JoinOpContext ctx);
	/**
	 * Enter a parse tree produced by {@link CQLParser#leftJoin}.
	 * @param ctx the parse tree
	 */
	void enterLeftJoin(CQLParser.LeftJoinContext ctx);
	/**
	 * Exit a parse tree produced by {@link CQLParser#leftJoin}.
	 * @param ctx the parse tree
	 */
	void exitLeftJoin(CQLParser.LeftJoinContext ctx);
	/**
	 * Enter a parse tree produced by {@link CQLParser#innerJoin}.
	 * @param ctx the parse tree
	 */
	void enterInnerJoin(CQLParser.InnerJoinContext ctx);
	/**
	 * Exit a parse tree produced by {@link CQLParser#innerJoin}.
	 * @param ctx the parse tree
	 */
	void exitInnerJoin(CQLParser.InnerJoinContext ctx);
	/**
	 * Enter a parse tree produced by {@link CQLParser#rightJoin}.
	 * @param ctx the parse tree
	 */
	void enterRightJoin(CQLParser.RightJoinContext ctx);
	/**
	 * Exit a parse tree produced by {@link CQLParser#rightJoin}.
	 * @param ctx the parse tree
	 */
	void exitRightJoin(CQLParser.RightJoinContext ctx);
	/**
	 * Enter a parse tree produced by {@link CQLParser#fullOuterJoin}.
	 * @param ctx the parse tree
	 */
	void enterFullOuterJoin(CQLParser.FullOuterJoinContext ctx);
	/**
	 * Exit a parse tree produced by {@link CQLParser#fullOuterJoin}.
	 * @param ctx the parse tree
	 */
	void exitFullOuterJoin(CQLParser.FullOuterJoinContext ctx);
}
