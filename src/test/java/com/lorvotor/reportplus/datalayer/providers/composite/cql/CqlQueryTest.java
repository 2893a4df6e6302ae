/*
 * Parses CQL join queries with CqlExprParser, evaluates the parsed nodes into a select statement,
 * and checks the resulting tree, the component names found in it, and the text three generators
 * write from it. The plain generator gives back the input text. The SQLite generator rewrites FULL
 * OUTER and RIGHT joins into LEFT joins and adds ".dataset" to each source. The SQL Server
 * generator brackets each dataset name.
 */
package com.lorvotor.reportplus.datalayer.providers.composite.cql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.lorvotor.reportplus.datalayer.engine.expressions.ExprParsedExpression;

import org.junit.jupiter.api.Test;

public class CqlQueryTest {

	/**
	 * Asserts that the parse has no error before evaluating, so a syntax fault fails here and not
	 * later as a cast error; the evaluator's result is then cast to a select statement.
	 */
	private static CqlSelectStatementNode parse(String cql) {
		ExprParsedExpression parsed = CqlExprParser.parse(cql);
		assertEquals(null, parsed.getError());
		return (CqlSelectStatementNode) new CqlEvaluator(new CqlEvaluationContext(), parsed.getNodes()).evaluate();
	}

	@Test
	public void parsesInnerAndLeftJoinsIntoSqliteAndSqlServerQueries() {
		String cql = "SELECT a.[Name] as [Name], b.[Total] as [Sum], c.[City] as [City] FROM a"
				+ " INNER JOIN b ON a.[Id] = b.[Id] LEFT JOIN c ON a.[Id] = c.[Id] AND b.[Code] = c.[Code]";

		CqlSelectStatementNode statement = parse(cql);
		CqlSelectCoreNode core = (CqlSelectCoreNode) statement.getUnions().get(0);
		assertEquals(3, core.getProjection().getColumns().size());
		assertEquals(CqlJoinType.INNER_JOIN, core.getSource().getJoins().get(0).getType());
		assertEquals(CqlJoinType.LEFT_JOIN, core.getSource().getJoins().get(1).getType());
		// Both ON equalities of the second join, joined by AND, are kept as two separate equality
		// conditions.
		assertEquals(2, core.getSource().getJoins().get(1).getJoinCondition().getEqConditions().size());
		// Each source alias appears once, in the order it occurs in the FROM clause.
		assertEquals(java.util.Arrays.asList("a", "b", "c"), CqlComponentFinder.findComponents(statement));

		// What the builders write is what the parser reads.
		assertEquals(cql, new CqlQueryGenerator().buildQuery(statement));

		assertEquals("SELECT a.[Name] as [Name], b.[Total] as [Sum], c.[City] as [City] FROM a.dataset as a"
				+ " INNER JOIN b.dataset as b ON a.[Id] = b.[Id] LEFT JOIN c.dataset as c ON a.[Id] = c.[Id] AND b.[Code] = c.[Code]",
				new SqliteCqlQueryGenerator().buildQuery(parse(cql)));
		assertEquals("SELECT a.[Name] as [Name], b.[Total] as [Sum], c.[City] as [City] FROM [a.dataset] as a"
				+ " INNER JOIN [b.dataset] as b ON a.[Id] = b.[Id] LEFT JOIN [c.dataset] as c ON a.[Id] = c.[Id] AND b.[Code] = c.[Code]",
				new MsSqlCqlQueryGenerator().buildQuery(parse(cql)));
	}

	@Test
	public void sqliteWritesAFullOuterJoinAsTwoLeftJoinsUnited() {
		CqlSelectStatementNode statement = parse("SELECT a.[X] as [X], b.[Y] as [Y] FROM a FULL OUTER JOIN b ON a.[Id] = b.[Id]");
		// The first half is a LEFT JOIN from a. The second half is a LEFT JOIN from b that keeps
		// only rows where a's key is null, so rows that matched are not counted twice.
		assertEquals("SELECT a.[X] as [X], b.[Y] as [Y] FROM a.dataset as a LEFT JOIN b.dataset as b ON a.[Id] = b.[Id]"
				+ " UNION ALL "
				+ "SELECT a.[X] as [X], b.[Y] as [Y] FROM b.dataset as b LEFT JOIN a.dataset as a ON a.[Id] = b.[Id] WHERE a.[Id] IS NULL",
				new SqliteCqlQueryGenerator().buildQuery(statement));
	}

	@Test
	public void sqliteWritesARightJoinAfterAnotherJoinAsALeftJoinOfTheJoinsBeforeIt() {
		CqlSelectStatementNode statement = parse("SELECT a.[X] as [X], c.[Z] as [Z] FROM a INNER JOIN b ON a.[Id] = b.[Id] RIGHT JOIN c ON b.[K] = c.[K]");
		// The join before the RIGHT JOIN is wrapped in parentheses and becomes the right side of a
		// LEFT JOIN from c, under the same ON condition.
		assertEquals("SELECT a.[X] as [X], c.[Z] as [Z] FROM c.dataset as c"
				+ " LEFT JOIN (a.dataset as a INNER JOIN b.dataset as b ON a.[Id] = b.[Id]) ON b.[K] = c.[K]",
				new SqliteCqlQueryGenerator().buildQuery(statement));
	}

	@Test
	public void reportsASyntaxError() {
		// This query differs from the ones above only in having no "as" alias on its column, and
		// it is enough for a parse error.
		assertNotNull(CqlExprParser.parse("SELECT a.[X] FROM a").getError());
	}
}
