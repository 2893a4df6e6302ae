/*
 * Supplies no-op callbacks for every rule of the expression grammar, so a subclass overrides only
 * the enter and exit methods it needs. When an ANTLR ParseTreeWalker walks a tree with this
 * listener, it calls enterEveryRule and then the rule-specific enter method on the way down. On
 * the way back up it calls the rule-specific exit method and then exitEveryRule. Tokens reach
 * visitTerminal and error-recovery nodes reach visitErrorNode; the class holds no state of its
 * own.
 */
package com.lorvotor.reportplus.datalayer.engine.expressions.gen;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ErrorNode;
import org.antlr.v4.runtime.tree.TerminalNode;

/**
 * This class provides an empty implementation of {@link ExprListener},
 * which can be extended to create a listener which only needs to handle a subset
 * of the available methods.
 */
public class ExprBaseListener implements ExprListener {
	/**
	 * The walker enters an expr node before any of its children and exits it after all of them, so
	 * an exit override sees whatever the children's callbacks already recorded.
	 */
	@Override public void enterExpr(ExprParser.ExprContext ctx) { }
	@Override public void exitExpr(ExprParser.ExprContext ctx) { }
	/**
	 * The walker pairs each enter with an exit for the same context object, so a subclass can
	 * track nesting depth by counting between them.
	 */
	@Override public void enterComparisonExpr(ExprParser.ComparisonExprContext ctx) { }
	@Override public void exitComparisonExpr(ExprParser.ComparisonExprContext ctx) { }
	@Override public void enterComparisonTerm(ExprParser.ComparisonTermContext ctx) { }
	@Override public void exitComparisonTerm(ExprParser.ComparisonTermContext ctx) { }
	@Override public void enterComparisonOperatorTerm(ExprParser.ComparisonOperatorTermContext ctx) { }
	@Override public void exitComparisonOperatorTerm(ExprParser.ComparisonOperatorTermContext ctx) { }
	@Override public void enterNumericExpr(ExprParser.NumericExprContext ctx) { }
	@Override public void exitNumericExpr(ExprParser.NumericExprContext ctx) { }
	@Override public void enterTerm(ExprParser.TermContext ctx) { }
	@Override public void exitTerm(ExprParser.TermContext ctx) { }
	@Override public void enterPlusTerm(ExprParser.PlusTermContext ctx) { }
	@Override public void exitPlusTerm(ExprParser.PlusTermContext ctx) { }
	@Override public void enterMinusTerm(ExprParser.MinusTermContext ctx) { }
	@Override public void exitMinusTerm(ExprParser.MinusTermContext ctx) { }
	@Override public void enterStringConcatTerm(ExprParser.StringConcatTermContext ctx) { }
	@Override public void exitStringConcatTerm(ExprParser.StringConcatTermContext ctx) { }
	@Override public void enterFactor(ExprParser.FactorContext ctx) { }
	@Override public void exitFactor(ExprParser.FactorContext ctx) { }
	@Override public void enterTimesFactor(ExprParser.TimesFactorContext ctx) { }
	@Override public void exitTimesFactor(ExprParser.TimesFactorContext ctx) { }
	@Override public void enterDivFactor(ExprParser.DivFactorContext ctx) { }
	@Override public void exitDivFactor(ExprParser.DivFactorContext ctx) { }
	@Override public void enterExponentFactor(ExprParser.ExponentFactorContext ctx) { }
	@Override public void exitExponentFactor(ExprParser.ExponentFactorContext ctx) { }
	@Override public void enterPhrase(ExprParser.PhraseContext ctx) { }
	@Override public void exitPhrase(ExprParser.PhraseContext ctx) { }
	@Override public void enterPotentiallyNumericExpr(ExprParser.PotentiallyNumericExprContext ctx) { }
	@Override public void exitPotentiallyNumericExpr(ExprParser.PotentiallyNumericExprContext ctx) { }
	@Override public void enterPotentiallyNumericTermWithSign(ExprParser.PotentiallyNumericTermWithSignContext ctx) { }
	@Override public void exitPotentiallyNumericTermWithSign(ExprParser.PotentiallyNumericTermWithSignContext ctx) { }
	@Override public void enterPotentiallyNumericTerm(ExprParser.PotentiallyNumericTermContext ctx) { }
	@Override public void exitPotentiallyNumericTerm(ExprParser.PotentiallyNumericTermContext ctx) { }
	@Override public void enterGroupedNumericExpr(ExprParser.GroupedNumericExprContext ctx) { }
	@Override public void exitGroupedNumericExpr(ExprParser.GroupedNumericExprContext ctx) { }
	@Override public void enterNumber(ExprParser.NumberContext ctx) { }
	@Override public void exitNumber(ExprParser.NumberContext ctx) { }
	@Override public void enterColReference(ExprParser.ColReferenceContext ctx) { }
	@Override public void exitColReference(ExprParser.ColReferenceContext ctx) { }
	@Override public void enterFunction(ExprParser.FunctionContext ctx) { }
	@Override public void exitFunction(ExprParser.FunctionContext ctx) { }
	@Override public void enterParameterList(ExprParser.ParameterListContext ctx) { }
	@Override public void exitParameterList(ExprParser.ParameterListContext ctx) { }
	@Override public void enterParameter(ExprParser.ParameterContext ctx) { }
	@Override public void exitParameter(ExprParser.ParameterContext ctx) { }
	@Override public void enterParameterPlaceholder(ExprParser.ParameterPlaceholderContext ctx) { }
	@Override public void exitParameterPlaceholder(ExprParser.ParameterPlaceholderContext ctx) { }
	@Override public void enterComparisonOp(ExprParser.ComparisonOpContext ctx) { }
	@Override public void exitComparisonOp(ExprParser.ComparisonOpContext ctx) { }
	@Override public void enterQuotedString(ExprParser.QuotedStringContext ctx) { }
	@Override public void exitQuotedString(ExprParser.QuotedStringContext ctx) { }

	/**
	 * Runs before the rule-specific enter method of every rule node, so an override sees each node
	 * whatever its type, for example to trace the walk.
	 */
	@Override public void enterEveryRule(ParserRuleContext ctx) { }
	/**
	 * Runs after the rule-specific exit method of every rule node, making it the last callback for
	 * that node.
	 */
	@Override public void exitEveryRule(ParserRuleContext ctx) { }
	/**
	 * Runs for each token leaf, such as an operator or literal, between the enter and exit
	 * callbacks of its parent rule.
	 */
	@Override public void visitTerminal(TerminalNode node) { }
	/**
	 * Runs instead of visitTerminal for tokens the parser marked during error recovery, so leaving
	 * it empty quietly ignores such input.
	 */
	@Override public void visitErrorNode(ErrorNode node) { }
}
