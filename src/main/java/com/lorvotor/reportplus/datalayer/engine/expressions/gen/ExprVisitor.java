package com.lorvotor.reportplus.datalayer.engine.expressions.gen;

import org.antlr.v4.runtime.tree.ParseTreeVisitor;

/**
 * This interface defines a complete generic visitor for a parse tree produced
 * by {@link ExprParser}.
 *
 * @param <T> The return type of the visit operation. Use {@link Void} for
 * operations with no return type.
 */
public interface ExprVisitor<T> extends ParseTreeVisitor<T> {
	/**
	 * Visit a parse tree produced by {@link ExprParser#expr}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExpr(ExprParser.ExprContext ctx);

	/**
	 * Visit a parse tree produced by {@link ExprParser#comparisonExpr}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitComparisonExpr(ExprParser.ComparisonExprContext ctx);

	/**
	 * Visit a parse tree produced by {@link ExprParser#comparisonTerm}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitComparisonTerm(ExprParser.ComparisonTermContext ctx);

	/**
	 * Visit a parse tree produced by {@link ExprParser#comparisonOperatorTerm}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitComparisonOperatorTerm(ExprParser.ComparisonOperatorTermContext ctx);

	/**
	 * Visit a parse tree produced by {@link ExprParser#numericExpr}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitNumericExpr(ExprParser.NumericExprContext ctx);

	/**
	 * Visit a parse tree produced by {@link ExprParser#term}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTerm(ExprParser.TermContext ctx);

	/**
	 * Visit a parse tree produced by {@link ExprParser#plusTerm}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitPlusTerm(ExprParser.PlusTermContext ctx);

	/**
	 * Visit a parse tree produced by {@link ExprParser#minusTerm}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitMinusTerm(ExprParser.MinusTermContext ctx);

	/**
	 * Visit a parse tree produced by {@link ExprParser#stringConcatTerm}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitStringConcatTerm(ExprParser.StringConcatTermContext ctx);

	/**
	 * Visit a parse tree produced by {@link ExprParser#factor}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFactor(ExprParser.FactorContext ctx);

	/**
	 * Visit a parse tree produced by {@link ExprParser#timesFactor}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTimesFactor(ExprParser.TimesFactorContext ctx);

	/**
	 * Visit a parse tree produced by {@link ExprParser#divFactor}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDivFactor(ExprParser.DivFactorContext ctx);

	/**
	 * Visit a parse tree produced by {@link ExprParser#exponentFactor}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExponentFactor(ExprParser.ExponentFactorContext ctx);

	/**
	 * Visit a parse tree produced by {@link ExprParser#phrase}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitPhrase(ExprParser.PhraseContext ctx);

	/**
	 * Visit a parse tree produced by {@link ExprParser#potentiallyNumericExpr}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitPotentiallyNumericExpr(ExprParser.PotentiallyNumericExprContext ctx);

	/**
	 * Visit a parse tree produced by {@link ExprParser#potentiallyNumericTermWithSign}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitPotentiallyNumericTermWithSign(ExprParser.PotentiallyNumericTermWithSignContext ctx);

	/**
	 * Visit a parse tree produced by {@link ExprParser#potentiallyNumericTerm}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitPotentiallyNumericTerm(ExprParser.PotentiallyNumericTermContext ctx);

	/**
	 * Visit a parse tree produced by {@link ExprParser#groupedNumericExpr}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitGroupedNumericExpr(ExprParser.GroupedNumericExprContext ctx);

	/**
	 * Visit a parse tree produced by {@link ExprParser#number}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitNumber(ExprParser.NumberContext ctx);

	/**
	 * Visit a parse tree produced by {@link ExprParser#colReference}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitColReference(ExprParser.ColReferenceContext ctx);

	/**
	 * Visit a parse tree produced by {@link ExprParser#function}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFunction(ExprParser.FunctionContext ctx);

	/**
	 * Visit a parse tree produced by {@link ExprParser#parameterList}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitParameterList(ExprParser.ParameterListContext ctx);

	/**
	 * Visit a parse tree produced by {@link ExprParser#parameter}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitParameter(ExprParser.ParameterContext ctx);

	/**
	 * Visit a parse tree produced by {@link ExprParser#parameterPlaceholder}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitParameterPlaceholder(ExprParser.ParameterPlaceholderContext ctx);

	/**
	 * Visit a parse tree produced by {@link ExprParser#comparisonOp}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitComparisonOp(ExprParser.ComparisonOpContext ctx);

	/**
	 * Visit a parse tree produced by {@link ExprParser#quotedString}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitQuotedString(ExprParser.QuotedStringContext ctx);
}
