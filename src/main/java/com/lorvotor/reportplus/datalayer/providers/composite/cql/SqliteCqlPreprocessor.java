/*
 * Rewrites a parsed CQL select statement so that none of its select cores uses a FULL OUTER JOIN
 * or RIGHT JOIN. Each core in the union list is searched depth-first for the first such join. A
 * right join is turned around into a left join with the sides swapped. A full outer join splits
 * the core into a left-join core and a swapped core that keeps only unmatched rows through IS NULL
 * checks. Converted cores are searched again until none are left, and the results replace the
 * union list.
 */
package com.lorvotor.reportplus.datalayer.providers.composite.cql;

import java.util.ArrayList;

public class SqliteCqlPreprocessor {
    /**
     * Mutates the given node: its union list is replaced by the expanded list, and the same node
     * is returned. A core split by a full outer join contributes its two cores in its own place,
     * in order.
     */
    public static CqlSelectStatementNode preprocess(CqlSelectStatementNode node) {
        ArrayList<CqlSelectCoreNode> unions = new ArrayList<CqlSelectCoreNode>();

        for (int i = 0; i < node.getUnions().size(); i++) {
            unions.addAll(preprocessCqlSelectCore((CqlSelectCoreNode) node.getUnions().get(i)));
        }

        node.setUnions(unions);

        return node;
    }

    /**
     * Returns the cores that together stand for node. A core with no offending join comes back as
     * the only entry, as the same object.
     */
    protected static ArrayList preprocessCqlSelectCore(CqlSelectCoreNode node) {
        ArrayList<CqlSelectCoreNode> result = new ArrayList<CqlSelectCoreNode>();

        JoinSourceData offendingJoin = firstOffendingJoinInSelectCore(node);

        if (offendingJoin == null) {
            result.add(node);
        } else {
            ArrayList<CqlSelectCoreNode> convertedCores = convertSelectCoreToAvoidFirstOffendingJoin(node, offendingJoin);

            for (int i = 0; i < convertedCores.size(); i++) {
                //a converted core may still contain further offending joins, so process it again
                result.addAll(preprocessCqlSelectCore(convertedCores.get(i)));
            }
        }

        return result;
    }

    private static JoinSourceData firstOffendingJoinInSelectCore(CqlSelectCoreNode core) {
        return firstOffendingJoinInJoinSource(core.getSource());
    }

    private static JoinSourceData firstOffendingJoinInSingleSource(CqlSingleSourceNode singleSource) {
        if (singleSource instanceof CqlJoinSourceNode) {
            return firstOffendingJoinInJoinSource((CqlJoinSourceNode)singleSource);
        }

        return null;
    }

    /**
     * Search order is depth-first and left to right. The base source's nested joins are searched
     * before this level's joins, and each join's own type is checked before its nested source. The
     * result holds the join source and the index of the join within it, which the converters use
     * to rebuild that level.
     */
    private static JoinSourceData firstOffendingJoinInJoinSource(CqlJoinSourceNode source) {
        JoinSourceData joinSource = firstOffendingJoinInSingleSource(source.getSource());

        if (joinSource != null) {
            return joinSource;
        }

        for (int i = 0; i < source.getJoins().size(); i++) {
            CqlJoinNode join = source.getJoins().get(i);

            if (join.getType() == CqlJoinType.FULL_OUTER_JOIN || join.getType() == CqlJoinType.RIGHT_JOIN) {
                return new JoinSourceData(source, i);
            }

            JoinSourceData offJoin = firstOffendingJoinInSingleSource(join.getSource());

            if (offJoin != null) {
                return offJoin;
            }
        }

        return null;
    }

    private static boolean definesTableAlias(CqlTableAliasNode table, String alias) {
        return alias.equals(table.getAlias());
    }

    /**
     * Any single source that is not a join source is cast to a table alias and compared by its
     * alias.
     */
    private static boolean definesTableAliasSingle(CqlSingleSourceNode ss, String alias) {

        if (ss instanceof CqlJoinSourceNode) {
            return definesTableAliasJoin((CqlJoinSourceNode)ss, alias);
        }

        return definesTableAlias((CqlTableAliasNode)ss, alias);
    }

    /**
     * True when alias is defined anywhere under source, including nested join sources. A null join
     * list is replaced in place by an empty one before the scan.
     */
    private static boolean definesTableAliasJoin(CqlJoinSourceNode source, String alias) {
        if (definesTableAliasSingle(source.getSource(), alias)) {
            return true;
        }
        
        if (source.getJoins() == null) {
            source.setJoins(new ArrayList<>());
        }

        for (int i = 0; i < source.getJoins().size(); i++) {
            CqlJoinNode join = source.getJoins().get(i);

            if (definesTableAliasSingle(join.getSource(), alias)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A right join always yields exactly one core, wrapped in a list so that both branches return
     * the same type.
     */
    private static ArrayList convertSelectCoreToAvoidFirstOffendingJoin(CqlSelectCoreNode core, JoinSourceData joinData) {
        CqlJoinType joinType = joinData.getJoinSource().getJoins().get(joinData.getJoinPosition()).getType();

        if (joinType == CqlJoinType.FULL_OUTER_JOIN) {
            return convertSelectCoreToAvoidFullOuterJoin(core);
        }

        ArrayList<CqlSelectCoreNode> result = new ArrayList<CqlSelectCoreNode>();
        result.add(convertSelectCoreToAvoidRightJoin(core, joinData));
        return result;
    }

    /**
     * Swaps the sides of the right join at the given position. For A JOIN B RIGHT JOIN C ON cond
     * LEFT JOIN D, with the right join at position 1, the level becomes C LEFT JOIN (A JOIN B) ON
     * cond LEFT JOIN D. At position 0, A RIGHT JOIN C becomes C LEFT JOIN A. joinData must point
     * into core, not into the returned copy.
     */
    private static CqlSelectCoreNode convertSelectCoreToAvoidRightJoin(CqlSelectCoreNode core, JoinSourceData joinData) {
        CqlSelectCoreNode cloneR = core.clone();
        CqlJoinNode joinR = joinData.getJoinSource().getJoins().get(joinData.getJoinPosition()).clone();
       
        CqlSingleSourceNode nestedSingleSource;

        // With no joins before the right join, the left side is the base source alone; otherwise
        // the base and all earlier joins are grouped into a new nested join source.
        if (joinData.getJoinPosition() == 0) {
            nestedSingleSource = joinData.getJoinSource().getSource();
        } else {
            CqlJoinSourceNode joinS = new CqlJoinSourceNode();
            joinS.setSource(joinData.getJoinSource().getSource());
            joinS.setJoins(new ArrayList<>());

            for (int i = 0; i < joinData.getJoinPosition(); i++) {
                joinS.getJoins().add(joinData.getJoinSource().getJoins().get(i).clone());
            }

            nestedSingleSource = joinS;
        }

        CqlJoinSourceNode replacementJoinSource = new CqlJoinSourceNode();
        replacementJoinSource.setSource(joinR.getSource());
        ArrayList<CqlJoinNode> replacementJoinSourceJoins = new ArrayList<>();
        
        CqlJoinNode join = new CqlJoinNode();
        join.setSource(nestedSingleSource.clone());
        join.setType(CqlJoinType.LEFT_JOIN);
        join.setJoinCondition(joinR.getJoinCondition().clone());
        replacementJoinSourceJoins.add(join);

        for (int i = joinData.getJoinPosition() + 1; i < joinData.getJoinSource().getJoins().size(); i++) {
            replacementJoinSourceJoins.add(joinData.getJoinSource().getJoins().get(i).clone());
        }

        replacementJoinSource.setJoins(replacementJoinSourceJoins);

        // The copy is searched the same way, so the matching join source is rewritten in place,
        // at whatever depth it sits.
        JoinSourceData targetData = firstOffendingJoinInSelectCore(cloneR);
        targetData.getJoinSource().setSource(replacementJoinSource.getSource());
        targetData.getJoinSource().setJoins(replacementJoinSource.getJoins());

        return cloneR;
    }

    /**
     * For A FULL OUTER JOIN B ON A.id = B.id this yields A LEFT JOIN B ON A.id = B.id, plus B LEFT
     * JOIN A ON A.id = B.id WHERE A.id IS NULL, which adds only the rows of B that have no match.
     */
    private static ArrayList convertSelectCoreToAvoidFullOuterJoin(CqlSelectCoreNode core) {
        //L part - just replace join with left join
        CqlSelectCoreNode cloneL = core.clone();
        JoinSourceData joinDataL = firstOffendingJoinInSelectCore(cloneL);
        CqlJoinNode joinL = joinDataL.getJoinSource().getJoins().get(joinDataL.getJoinPosition());
        joinL.setType(CqlJoinType.LEFT_JOIN);

        //R part - treat current join as a right join and add an IS NULL condition for each
        //equality condition in the context of the current join
        CqlSelectCoreNode cloneR = core.clone();
        JoinSourceData joinDataR = firstOffendingJoinInSelectCore(cloneR);
        // The join is a copy, so setting its type leaves cloneR unchanged. It is read only for its
        // source and conditions.
        CqlJoinNode joinR = joinDataR.getJoinSource().getJoins().get(joinDataR.getJoinPosition()).clone();
        joinR.setType(CqlJoinType.RIGHT_JOIN);

        ArrayList<CqlTableAttributeNode> isNullConditions = new ArrayList<>();

        for (int i = 0; i < joinR.getJoinCondition().getEqConditions().size(); i++) {
            CqlEqConditionNode cond = joinR.getJoinCondition().getEqConditions().get(i);
            CqlTableAttributeNode attributeToCheckForNull;

            // The attribute from the join's left side is picked. If attribute1's table is defined
            // within the join's right source, attribute2 is taken; otherwise attribute1 is taken.
            if (definesTableAliasSingle(joinR.getSource(), cond.getAttribute1().getTableAlias().getAlias())) {
                attributeToCheckForNull = cond.getAttribute2();
            } else {
                attributeToCheckForNull = cond.getAttribute1();
            }

            isNullConditions.add(attributeToCheckForNull);
        }

        if (cloneR.getWhere() == null) {
            cloneR.setWhere(new CqlWhereNode());
        }
        cloneR.getWhere().getIsNullConditionsAttributes().addAll(isNullConditions);

        //now convert this query without full outer join to avoid right join
        cloneR = convertSelectCoreToAvoidRightJoin(cloneR, joinDataR);

        ArrayList<CqlSelectCoreNode> result = new ArrayList<CqlSelectCoreNode>();
        result.add(cloneL);
        result.add(cloneR);
        return result;
    }
}
