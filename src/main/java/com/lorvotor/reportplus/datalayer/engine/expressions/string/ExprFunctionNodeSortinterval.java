/*
 * Places a number into a band defined by boundary arguments. It pops the boundaries, then the
 * value, builds the intervals, finds the first interval holding the value and pushes a label of
 * the band's 1-based index followed by its bracketed bounds. Missing arguments, a value that does
 * not convert to a number or a value that no interval holds gives a wrapped null. The type pass
 * reports a string.
 */
package com.lorvotor.reportplus.datalayer.engine.expressions.string;

import com.lorvotor.controls.Caster;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.NumberFormattingSpec;
import com.lorvotor.reportplus.datalayer.IFormattingService;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprEvaluationContext;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprFunctionNode;

import java.util.ArrayDeque;
import java.util.ArrayList;

public class ExprFunctionNodeSortinterval extends ExprFunctionNode {
    @Override
    public void evaluate(ExprEvaluationContext context, ArrayDeque stack) {
        // At least one boundary must follow the value.
        if (this.getParameterCount() <= 1) { stack.push(NativeDataLayerUtility.wrapNull(null)); return; }

        ArrayList intervalBoundaries = new ArrayList();
        // Inserting each popped boundary at index 0 restores argument order, since the last
        // boundary is on top.
        for (int i = 0; i < this.getParameterCount() - 1; i++)
            intervalBoundaries.add(0, NativeDataLayerUtility.unwrapNull(stack.pop()));
        // The value is the first argument, so it lies beneath the boundaries and comes off last.
        double parsedValue = NativeDataLayerUtility.toDouble(NativeDataLayerUtility.unwrapNull(stack.pop()));
        if (Double.isNaN(parsedValue)) { stack.push(NativeDataLayerUtility.wrapNull(null)); return; }
        // Boundaries 10 and 20 give three intervals: up to 10, over 10 through 20, and over 20.
        ArrayList intervals = buildIntervals(intervalBoundaries);
        int intervalIndex = -1;
        // The first interval that holds the value wins. For the value 15 with boundaries 10 and
        // 20, the value falls in index 1 and is labelled 2. A pair whose low end exceeds its high
        // end is invalid and never matches.
        for (int i = 0; i < intervals.size(); i++)
            if (((Interval)intervals.get(i)).isPointInside(parsedValue)) { intervalIndex = i; break;  }

        if (intervalIndex < 0) { stack.push(NativeDataLayerUtility.wrapNull(null)); return; }

        stack.push(formatOutput(intervalIndex, (Interval)intervals.get(intervalIndex), context.getDataLayerContext().getFormatting()));
    }

    @Override
    public void evaluateResultType(ExprEvaluationContext context, ArrayDeque stack) {
        popAllParameters(stack);
        stack.push(DashboardDataType.STRING1);
    }

    private ArrayList buildIntervals(ArrayList intervalBoundaries) {
        // evaluate always passes at least one boundary, so this null return is not reached from
        // there.
        if (intervalBoundaries.size() < 1) return null;

        ArrayList result = new ArrayList();

        // The true flag makes the first interval run up to the first boundary with no lower end.
        result.add(new Interval(intervalBoundaries.get(0), true));

        if (intervalBoundaries.size() > 1) {
            for (int i = 0; i < intervalBoundaries.size() - 1; i++)
                result.add(new Interval(intervalBoundaries.get(i), intervalBoundaries.get(i + 1)));
        }

        result.add(new Interval(intervalBoundaries.get(intervalBoundaries.size() - 1), false));

        return result;
    }

    private String formatOutput(int intervalIndex, Interval interval, IFormattingService formattingService) {
        if (formattingService != null) {
            NumberFormattingSpec defaultFormatting = Caster.dynamicCast(formattingService.getDefaultFormattingSpec(DashboardDataType.NUMBER), NumberFormattingSpec.class);

            // The index is formatted with the service's default number spec, so its exact text
            // depends on that service.
            return formattingService.formatNumber(intervalIndex + 1.0, defaultFormatting, true) + " "
                + interval.getStringRepresentation(formattingService);
        } else {
            // Without a formatting service, 15 with boundaries 10 and 20 gives "2 [10.0, 20.0]",
            // because the bounds fall back to Double.toString.
            return (intervalIndex + 1) + " " + interval.getStringRepresentation(formattingService);
        }
    }
}
