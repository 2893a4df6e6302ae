/*
 * Walks each union core's source tree depth-first, gathering aliases into one list shared across
 * all cores.
 */
package com.lorvotor.reportplus.datalayer.providers.composite.cql;

import java.util.ArrayList;

/**
 * Lists the table aliases a statement reads from, each once, in the order they first appear in
 * its FROM and JOIN parts.
 */
public class CqlComponentFinder {

    /**
     * Returns a raw list that holds only strings. An alias already found in an earlier union is
     * skipped, so a core joining a with b followed by one joining b with c gives [a, b, c].
     */
    public static ArrayList findComponents(CqlSelectStatementNode statement) {
        ArrayList<String> result = new ArrayList<String>();
        for (int i = 0; i < statement.getUnions().size(); i++) {
            CqlSelectCoreNode core = (CqlSelectCoreNode) statement.getUnions().get(i);
            addComponents(core.getSource(), result);
        }
        return result;
    }

    private static void addComponents(CqlSingleSourceNode source, ArrayList<String> result) {
        // A join source adds its base source before its joins, recursing into nested ones; any
        // other source must be a CqlTableAliasNode.
        if (source instanceof CqlJoinSourceNode) {
            CqlJoinSourceNode joinSource = (CqlJoinSourceNode) source;
            addComponents(joinSource.getSource(), result);
            for (int i = 0; i < joinSource.getJoins().size(); i++) {
                addComponents(joinSource.getJoins().get(i).getSource(), result);
            }
        } else {
            String alias = ((CqlTableAliasNode) source).getAlias();
            if (!result.contains(alias)) {
                result.add(alias);
            }
        }
    }
}
