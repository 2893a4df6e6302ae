package com.lorvotor.reportplus.datalayer.providers.composite.cql.gen;

import org.antlr.v4.runtime.tree.ParseTreeVisitor;

/**
 * This interface defines a complete generic visitor for a parse tree produced
 * by {@link CQLParser}.
 *
 * @param <T> The return type of the visit operation. Use {@link Void} for
 * operations with no return type.
 */
public interface CQLVisitor<T> extends ParseTreeVisitor<T> {
	/**
	 * Visit a parse tree produced by {@link CQLParser#cql}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitCql(CQLParser.CqlContext ctx);
	/**
	 * Visit a parse tree produced by {@link CQLParser#selectStatement}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSelectStatement(CQLParser.SelectStatementContext ctx);
	/**
	 * Visit a parse tree produced by {@link CQLParser#selectCore}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSelectCore(CQLParser.SelectCoreContext ctx);
	/**
	 * Visit a parse tree produced by {@link CQLParser#joinSource}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitJoinSource(CQLParser.JoinSourceContext ctx);
	/**
	 * Visit a parse tree produced by {@link CQLParser#join}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitJoin(CQLParser.JoinContext ctx);
	/**
	 * Visit a parse tree produced by {@link CQLParser#singleSource}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSingleSource(CQLParser.SingleSourceContext ctx);
	/**
	 * Visit a parse tree produced by {@link CQLParser#joinConstraint}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitJoinConstraint(CQLParser.JoinConstraintContext ctx);
	/**
	 * Visit a parse tree produced by {@link CQLParser#eqConditions}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitEqConditions(CQLParser.EqConditionsContext ctx);
	/**
	 * Visit a parse tree produced by {@link CQLParser#eqCondition}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitEqCondition(CQLParser.EqConditionContext ctx);
	/**
	 * Visit a parse tree produced by {@link CQLParser#projection}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitProjection(CQLParser.ProjectionContext ctx);
	/**
	 * Visit a parse tree produced by {@link CQLParser#tableAttributeAlias}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTableAttributeAlias(CQLParser.TableAttributeAliasContext ctx);
	/**
	 * Visit a parse tree produced by {@link CQLParser#tableAttribute}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTableAttribute(CQLParser.TableAttributeContext ctx);
	/**
	 * Visit a parse tree produced by {@link CQLParser#tableAlias}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTableAlias(CQLParser.TableAliasContext ctx);
	/**
	 * Visit a parse tree produced by {@link CQLParser#attribute}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitAttribute(CQLParser.AttributeContext ctx);
	/**
	 * Visit a parse tree produced by {@link CQLParser#joinOp}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitJoinOp(CQLParser.JoinOpContext ctx);
	/**
	 * Visit a parse tree produced by {@link CQLParser#leftJoin}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLeftJoin(CQLParser.LeftJoinContext ctx);
	/**
	 * Visit a parse tree produced by {@link CQLParser#innerJoin}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitInnerJoin(CQLParser.InnerJoinContext ctx);
	/**
	 * Visit a parse tree produced by {@link CQLParser#rightJoin}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitRightJoin(CQLParser.RightJoinContext ctx);
	/**
	 * Visit a parse tree produced by {@link CQLParser#fullOuterJoin}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFullOuterJoin(CQLParser.FullOuterJoinContext ctx);
}
