package com.lorvotor.reportplus.datalayer.providers.composite.cql;

import com.lorvotor.reportplus.datalayer.providers.composite.cql.gen.CQLBaseVisitor;
import com.lorvotor.reportplus.datalayer.providers.composite.cql.gen.CQLParser;

/**
 * Walks the CQL parse tree and has the delegate record one node per rule. Children are always
 * visited before the delegate call, so nodes are recorded in post-order and each node's evaluate
 * finds its operands already on the stack.
 */
public class CqlNativeVisitor extends CQLBaseVisitor<CqlNode> {
    private CqlVisitorDelegate visitor;

    public CqlNativeVisitor(CqlVisitorDelegate visitor) {
        this.visitor = visitor;
    }

    // Visit a parse tree produced by CQLParser#selectStatement.
    @Override
    public CqlNode visitSelectStatement(CQLParser.SelectStatementContext ctx) {
        // This must run before the delegate call, because recording the parent first would break
        // the post-order that evaluation pops in.
        visitChildren(ctx);
        return this.visitor.visitSelectStatement();
    }

    // Visit a parse tree produced by CQLParser#selectCore.
    @Override
    public CqlNode visitSelectCore(CQLParser.SelectCoreContext ctx) {
        visitChildren(ctx);
        return this.visitor.visitSelectCore();
    }

    // Visit a parse tree produced by CQLParser#joinSource.
    @Override
    public CqlNode visitJoinSource(CQLParser.JoinSourceContext ctx) {
        visitChildren(ctx);
        return this.visitor.visitJoinSource();
    }

    // Visit a parse tree produced by CQLParser#join.
    @Override
    public CqlNode visitJoin(CQLParser.JoinContext ctx) {
        visitChildren(ctx);
        return this.visitor.visitJoin();
    }

    // Visit a parse tree produced by CQLParser#joinConstraint.
    @Override
    public CqlNode visitJoinConstraint(CQLParser.JoinConstraintContext ctx) {
        visitChildren(ctx);
        return this.visitor.visitJoinConstraint();
    }

    // Visit a parse tree produced by CQLParser#eqCondition.
    @Override
    public CqlNode visitEqCondition(CQLParser.EqConditionContext ctx) {
        visitChildren(ctx);
        return this.visitor.visitEqCondition();
    }

    // Visit a parse tree produced by CQLParser#projection.
    @Override
    public CqlNode visitProjection(CQLParser.ProjectionContext ctx) {
        visitChildren(ctx);
        return this.visitor.visitProjection();
    }

    // Visit a parse tree produced by CQLParser#tableAttributeAlias.
    @Override
    public CqlNode visitTableAttributeAlias(CQLParser.TableAttributeAliasContext ctx) {
        visitChildren(ctx);

        String val = ctx.attribute().getText();
        // Drops one delimiter character at each end, so a 7-character text yields its 5 inner
        // characters. Text shorter than two characters makes substring throw.
        val = val.substring(1, val.length() - 1);

        return this.visitor.visitTableAttributeAlias(val);
    }

    // Visit a parse tree produced by CQLParser#tableAttribute.
    @Override
    public CqlNode visitTableAttribute(CQLParser.TableAttributeContext ctx) {
        visitChildren(ctx);

        String val = ctx.attribute().getText();
        // Same stripping as for an aliased attribute.
        val = val.substring(1, val.length() - 1);

        return this.visitor.visitTableAttribute(val);
    }

    // Visit a parse tree produced by CQLParser#tableAlias.
    @Override
    public CqlNode visitTableAlias(CQLParser.TableAliasContext ctx) {
        visitChildren(ctx);
        // The alias is passed on as written, with no stripping.
        return this.visitor.visitTableAlias(ctx.getText());
    }

    // Visit a parse tree produced by CQLParser#leftJoin.
    @Override
    public CqlNode visitLeftJoin(CQLParser.LeftJoinContext ctx) {
        visitChildren(ctx);
        return this.visitor.visitLeftJoin();
    }

    // Visit a parse tree produced by CQLParser#innerJoin.
    @Override
    public CqlNode visitInnerJoin(CQLParser.InnerJoinContext ctx) {
        visitChildren(ctx);
        return this.visitor.visitInnerJoin();
    }

    // Visit a parse tree produced by CQLParser#rightJoin.
    @Override
    public CqlNode visitRightJoin(CQLParser.RightJoinContext ctx) {
        visitChildren(ctx);
        return this.visitor.visitRightJoin();
    }

    // Visit a parse tree produced by CQLParser#fullOuterJoin.
    @Override
    public CqlNode visitFullOuterJoin(CQLParser.FullOuterJoinContext ctx) {
        visitChildren(ctx);
        return this.visitor.visitFullOuterJoin();
    }

}
