/*
 * Gives each grammar rule a visit method that descends into the node's children, so a subclass
 * overrides only the rules whose value it computes. Unlike the listener, a visitor drives
 * recursion itself: an override must call visit or visitChildren on the nodes it wants evaluated,
 * or that subtree is skipped. Results flow back up as return values of type T.
 */
package com.lorvotor.reportplus.datalayer.engine.expressions.gen;

import org.antlr.v4.runtime.tree.AbstractParseTreeVisitor;

/**
 * This class provides an empty implementation of {@link ExprVisitor},
 * which can be extended to create a visitor which only needs to handle a subset
 * of the available methods.
 *
 * @param <T> The return type of the visit operation. Use {@link Void} for
 * operations with no return type.
 */
public class ExprBaseVisitor<T> extends AbstractParseTreeVisitor<T> implements ExprVisitor<T> {
	/**
	 * visitChildren starts from defaultResult, which is null, visits each child in order and by
	 * default keeps only the last child's result; children yielding a, b and c give c.
	 */
	@Override public T visitExpr(ExprParser.ExprContext ctx) { return visitChildren(ctx); }
	@Override public T visitComparisonExpr(ExprParser.ComparisonExprContext ctx) { return visitChildren(ctx); }
	@Override public T visitComparisonTerm(ExprParser.ComparisonTermContext ctx) { return visitChildren(ctx); }
	@Override public T visitComparisonOperatorTerm(ExprParser.ComparisonOperatorTermContext ctx) { return visitChildren(ctx); }
	@Override public T visitNumericExpr(ExprParser.NumericExprContext ctx) { return visitChildren(ctx); }
	@Override public T visitTerm(ExprParser.TermContext ctx) { return visitChildren(ctx); }
	@Override public T visitPlusTerm(ExprParser.PlusTermContext ctx) { return visitChildren(ctx); }
	@Override public T visitMinusTerm(ExprParser.MinusTermContext ctx) { return visitChildren(ctx); }
	@Override public T visitStringConcatTerm(ExprParser.StringConcatTermContext ctx) { return visitChildren(ctx); }
	@Override public T visitFactor(ExprParser.FactorContext ctx) { return visitChildren(ctx); }
	@Override public T visitTimesFactor(ExprParser.TimesFactorContext ctx) { return visitChildren(ctx); }
	@Override public T visitDivFactor(ExprParser.DivFactorContext ctx) { return visitChildren(ctx); }
	@Override public T visitExponentFactor(ExprParser.ExponentFactorContext ctx) { return visitChildren(ctx); }
	/**
	 * Tokens reach visitTerminal, which by default returns null, so a rule whose last child is a
	 * token yields null unless one of them is overridden.
	 */
	@Override public T visitPhrase(ExprParser.PhraseContext ctx) { return visitChildren(ctx); }
	@Override public T visitPotentiallyNumericExpr(ExprParser.PotentiallyNumericExprContext ctx) { return visitChildren(ctx); }
	@Override public T visitPotentiallyNumericTermWithSign(ExprParser.PotentiallyNumericTermWithSignContext ctx) { return visitChildren(ctx); }
	@Override public T visitPotentiallyNumericTerm(ExprParser.PotentiallyNumericTermContext ctx) { return visitChildren(ctx); }
	@Override public T visitGroupedNumericExpr(ExprParser.GroupedNumericExprContext ctx) { return visitChildren(ctx); }
	@Override public T visitNumber(ExprParser.NumberContext ctx) { return visitChildren(ctx); }
	@Override public T visitColReference(ExprParser.ColReferenceContext ctx) { return visitChildren(ctx); }
	@Override public T visitFunction(ExprParser.FunctionContext ctx) { return visitChildren(ctx); }
	@Override public T visitParameterList(ExprParser.ParameterListContext ctx) { return visitChildren(ctx); }
	@Override public T visitParameter(ExprParser.ParameterContext ctx) { return visitChildren(ctx); }
	@Override public T visitParameterPlaceholder(ExprParser.ParameterPlaceholderContext ctx) { return visitChildren(ctx); }
	@Override public T visitComparisonOp(ExprParser.ComparisonOpContext ctx) { return visitChildren(ctx); }
	/**
	 * A node with no children yields null, and a wrapper with one child passes that child's value
	 * through unchanged.
	 */
	@Override public T visitQuotedString(ExprParser.QuotedStringContext ctx) { return visitChildren(ctx); }
}
