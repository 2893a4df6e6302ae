/*
 * Replaces a CURRENTTIMEZONE function node with a constant holding the user's time zone. The value
 * is read from the IRequestAttributes service each time a match is rewritten. Any other node
 * returns null, leaving it to other rewriters.
 */
package com.lorvotor.reveal.engine;

import com.lorvotor.reveal.core.Functions;
import com.lorvotor.reveal.core.IRequestAttributes;
import com.lorvotor.reveal.core.IServiceLocator;
import com.lorvotor.reveal.core.query.BaseTableNode;
import com.lorvotor.reveal.core.query.ConstantNode;
import com.lorvotor.reveal.core.query.FunctionNode;
import com.lorvotor.reveal.core.query.QueryNode;

import java.util.ArrayList;

public class CurrentTimeZoneRewriter implements IQueryRewriter
{

    @Override
    public BaseTableNode rewrite(IServiceLocator serviceLocator, ArrayList parentPath, QueryNode node) {
        // The name must match exactly, since String.equals is case-sensitive.
        if (node instanceof FunctionNode && ((FunctionNode) node).getFunctionName().equals(Functions.CURRENTTIMEZONE)) {
            return node.queryByReplacing(
                    new ConstantNode(((IRequestAttributes)serviceLocator.getService(IRequestAttributes.class)).getUserTimeZone()),
                    parentPath
            );
        }

        return null;
    }
}
