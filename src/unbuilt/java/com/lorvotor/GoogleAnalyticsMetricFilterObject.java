/*
 * Describes a filter on one metric. The base class keeps the negation flag, comparison operator,
 * filter value and case sensitivity, and this class adds only the metric name it applies to.
 */
package com.lorvotor;

    public class GoogleAnalyticsMetricFilterObject extends GoogleAnalyticsFilterObjectBase
    {
        private String _metricName;
        public String setMetricName(String value) { _metricName = value; return value; }
        public String getMetricName() { return _metricName; }

        public GoogleAnalyticsMetricFilterObject(String metric, boolean notOperator, String comparisonOperator, String filter, boolean caseSensitiveFilter)
        {
            super(notOperator, comparisonOperator, filter, caseSensitiveFilter);
            this.setMetricName(metric);
        }
    }
