/*
 * Pairs a widget with its data table result. Both fields are plain mutable references with no
 * checks, and each setter returns what it stored.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.dashboardmodel.Widget;

public class WidgetDataResult {

    private Widget _widget;
    public Widget setWidget(Widget value) { return _widget = value; }
    public Widget getWidget() { return _widget; }

    private IDataTableResult _result;
    public IDataTableResult setResult(IDataTableResult value) { return _result = value; }
    public IDataTableResult getResult() { return _result; }
}
