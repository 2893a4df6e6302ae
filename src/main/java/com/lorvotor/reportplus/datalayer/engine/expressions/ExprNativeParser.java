/*
 * Turns expression text into a sequence of calls on an ExprVisitorDelegate. An ANTLR lexer and
 * parser build the tree, and one listener keeps the first syntax error from either. If there is no
 * error, a visitor walks the tree and reports operands before the operator or function that uses
 * them. For dynamic evaluation functions, each parameter is instead captured as its own expression
 * between begin and end calls. The result is false on a syntax error or on any error the delegate
 * recorded during the walk.
 */
package com.lorvotor.reportplus.datalayer.engine.expressions;

import com.lorvotor.reportplus.datalayer.engine.expressions.gen.ExprBaseVisitor;
import com.lorvotor.reportplus.datalayer.engine.expressions.gen.ExprLexer;
import com.lorvotor.reportplus.datalayer.engine.expressions.gen.ExprParser;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.tree.ParseTree;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses an expression with the ANTLR Expr grammar and walks the tree, telling a delegate what it
 * finds in postfix order.
 */
public class ExprNativeParser
{
	/**
	 * False when the expression has a syntax error or the delegate reported one; the delegate then
	 * holds the first error and its location.
	 */
	public static boolean visitParsedExpression(String expression, ExprVisitorDelegate delegate)
	{
		// One listener serves both lexer and parser, so the first error from either one is the one
		// reported.
		SyntaxErrorListener errorListener = new SyntaxErrorListener();

		ExprLexer lexer = new ExprLexer(CharStreams.fromString(expression));
		// ANTLR's default listener prints to the console; removing it leaves errors only in the
		// captured message.
		lexer.removeErrorListeners();
		lexer.addErrorListener(errorListener);

		ExprParser parser = new ExprParser(new CommonTokenStream(lexer));
		parser.removeErrorListeners();
		parser.addErrorListener(errorListener);

		// ANTLR recovers and returns a tree even after errors, so the error is checked only after
		// parsing.
		ExprParser.ExprContext tree = parser.expr();

		if (errorListener.message != null)
		{
			delegate.setError("Syntax error at line " + errorListener.line + ", position " + errorListener.charPositionInLine + ": " + errorListener.message);
			return false;
		}

		new NativeVisitor(delegate).visit(tree);

		// Errors the delegate sets during the walk do not stop it; they are only detected here.
		return delegate.getErrorMessage() == null;
	}

	private static ParsingErrorLocation location(Token token)
	{
		return new ParsingErrorLocation(token.getLine(), token.getCharPositionInLine());
	}

	/**
	 * Keeps the first error of the lexer or the parser.
	 */
	private static class SyntaxErrorListener extends BaseErrorListener
	{
		String message;
		int line;
		int charPositionInLine;

		@Override
		public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line, int charPositionInLine, String msg, RecognitionException e)
		{
			// Only the first error is kept; later calls return at once.
			if (message != null)
				return;

			this.message = msg;
			this.line = line;
			this.charPositionInLine = charPositionInLine;
		}
	}

	/**
	 * Children are visited before the delegate is told about their parent.
	 */
	private static class NativeVisitor extends ExprBaseVisitor<Object>
	{
		private ExprVisitorDelegate delegate;

		NativeVisitor(ExprVisitorDelegate delegate)
		{
			this.delegate = delegate;
		}

		@Override
		public Object visitComparisonOperatorTerm(ExprParser.ComparisonOperatorTermContext ctx)
		{
			visit(ctx.comparisonTerm());

			// spelled as SQL: == != =< => become = <> <= >=
			String operation = ctx.comparisonOp().getText();
			// For example, a == b reaches the delegate as "=", the spelling ExprComparisonNode
			// tests for.
			if (operation.equals("=="))
				operation = "=";
			else if (operation.equals("!="))
				operation = "<>";
			else if (operation.equals("=<"))
				operation = "<=";
			else if (operation.equals("=>"))
				operation = ">=";

			delegate.visitComparison(operation);
			return null;
		}

		@Override
		public Object visitPlusTerm(ExprParser.PlusTermContext ctx)
		{
			return binaryOperation(ctx.term(), "+");
		}

		@Override
		public Object visitMinusTerm(ExprParser.MinusTermContext ctx)
		{
			return binaryOperation(ctx.term(), "-");
		}

		@Override
		public Object visitStringConcatTerm(ExprParser.StringConcatTermContext ctx)
		{
			return binaryOperation(ctx.term(), "&");
		}

		@Override
		public Object visitTimesFactor(ExprParser.TimesFactorContext ctx)
		{
			return binaryOperation(ctx.factor(), "*");
		}

		@Override
		public Object visitDivFactor(ExprParser.DivFactorContext ctx)
		{
			return binaryOperation(ctx.factor(), "/");
		}

		@Override
		public Object visitExponentFactor(ExprParser.ExponentFactorContext ctx)
		{
			return binaryOperation(ctx.phrase(), "^");
		}

		/**
		 * The right operand, then the operation (the left one was visited before).
		 */
		private Object binaryOperation(ParseTree operand, String operation)
		{
			visit(operand);
			delegate.visitBinaryOperation(operation);
			return null;
		}

		@Override
		public Object visitPotentiallyNumericTermWithSign(ExprParser.PotentiallyNumericTermWithSignContext ctx)
		{
			boolean negative = ctx.MINUS() != null;
			ExprParser.PotentiallyNumericTermContext term = ctx.potentiallyNumericTerm();

			// A minus on a number literal is folded into it, so -5 is reported as the number "-5".
			// Other terms get a unary minus after them.
			if (negative && term.number() != null)
			{
				delegate.visitNumber("-" + term.number().getText());
				return null;
			}

			visit(term);
			if (negative)
				delegate.visitUnaryOperation("-");
			return null;
		}

		@Override
		public Object visitNumber(ExprParser.NumberContext ctx)
		{
			delegate.visitNumber(ctx.NUMBER().getText());
			return null;
		}

		@Override
		public Object visitQuotedString(ExprParser.QuotedStringContext ctx)
		{
			String text = ctx.STRING().getText();
			// Strips the surrounding quotes and undoes doubled quotes, so the literal "say ""hi"""
			// yields say "hi".
			delegate.visitString(text.substring(1, text.length() - 1).replace("\"\"", "\""));
			return null;
		}

		@Override
		public Object visitColReference(ExprParser.ColReferenceContext ctx)
		{
			Token token = ctx.COLREF().getSymbol();
			String text = token.getText();
			// Strips the brackets and turns ]] back into ]. Start and stop are inclusive indexes
			// into the CharStreams input, which counts code points;
			// ColumnReferenceReplacerVisitorDelegate relies on this when splicing.
			delegate.visitColumnReference(text.substring(1, text.length() - 1).replace("]]", "]"), token.getStartIndex(), token.getStopIndex());
			return null;
		}

		@Override
		public Object visitFunction(ExprParser.FunctionContext ctx)
		{
			String functionName = ctx.ID().getText();
			// With no parameter list the function still reports zero parameters instead of
			// failing.
			List<ExprParser.ParameterContext> parameters = ctx.parameterList() == null ?
				new ArrayList<ExprParser.ParameterContext>() :
				ctx.parameterList().parameter();

			ArrayList parameterExpressions = null;
			// These parameters are not reported inline. Each one is bracketed by begin and end
			// calls, so the delegate can keep it as a separate expression.
			if (ExprFunctionFactory.isDynamicEvaluationFunction(functionName))
			{
				parameterExpressions = new ArrayList();
				for (ExprParser.ParameterContext parameter : parameters)
				{
					delegate.beginParameterExpression();
					visit(parameter);
					// last parameter first
					parameterExpressions.add(0, delegate.endParameterExpression());
				}
			}
			else
			{
				for (ExprParser.ParameterContext parameter : parameters)
				{
					visit(parameter);
				}
			}

			// For ordinary functions parameterExpressions stays null; their values were already
			// reported in order. The location points at the function name.
			delegate.visitFunction(functionName, parameters.size(), parameterExpressions, location(ctx.ID().getSymbol()));
			return null;
		}

		@Override
		public Object visitParameterPlaceholder(ExprParser.ParameterPlaceholderContext ctx)
		{
			// The location of the placeholder name lets the delegate report an unknown parameter
			// at its place in the text.
			delegate.visitParameterPlaceholder(ctx.ID().getText(), location(ctx.ID().getSymbol()));
			return null;
		}
	}
}
