/*
 * Lexes and parses with one shared listener that records the first reported problem. If none was
 * seen, it walks the tree with CqlNativeVisitor into a CqlVisitorDelegate, whose node list becomes
 * the result.
 */
package com.lorvotor.reportplus.datalayer.providers.composite.cql;

import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprParsedExpression;
import com.lorvotor.reportplus.datalayer.providers.composite.cql.gen.CQLLexer;
import com.lorvotor.reportplus.datalayer.providers.composite.cql.gen.CQLParser;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;

/**
 * Parses CQL text into the post-order node list that CqlEvaluator runs. On a syntax error the
 * result holds the first error and no nodes.
 */
public class CqlExprParser {

    public static ExprParsedExpression parse(String cql) {
        // A one-element array lets the anonymous listener write to a captured local.
        final String[] firstError = new String[1];
        BaseErrorListener errorListener = new BaseErrorListener() {
            @Override
            public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line, int charPositionInLine,
                    String msg, RecognitionException e) {
                if (firstError[0] == null) {
                    firstError[0] = "CQL syntax error at " + line + ":" + charPositionInLine + ": " + msg;
                }
            }
        };

        // Null text is parsed as empty input.
        CQLLexer lexer = new CQLLexer(CharStreams.fromString(cql == null ? "" : cql));
        // Default console listeners are removed, and lexer and parser share one listener, so
        // whichever error either reports first is the one kept.
        lexer.removeErrorListeners();
        lexer.addErrorListener(errorListener);
        CQLParser parser = new CQLParser(new CommonTokenStream(lexer));
        parser.removeErrorListeners();
        parser.addErrorListener(errorListener);

        CQLParser.CqlContext tree = parser.cql();

        // ANTLR recovers and still returns a tree, so this check alone keeps a broken tree from
        // the visitor.
        if (firstError[0] != null) {
            return new ExprParsedExpression(new ReportPlusError(firstError[0]));
        }

        CqlVisitorDelegate delegate = new CqlVisitorDelegate();
        tree.accept(new CqlNativeVisitor(delegate));
        return new ExprParsedExpression(delegate.getNodes());
    }
}
