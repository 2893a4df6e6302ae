/*
 * Collects the settings for one analytics report request and serialises them into a reportRequests
 * JSON body. Callers fill the view id, the date range map and the dimension, metric, segment,
 * filter and sort lists, which the constructor starts empty with a page size of "1000".
 * dataObjectToJSON then calls the private parse helpers to turn each non-empty list into its JSON
 * array. Filters are split into dimension and metric clauses by their class, and segments force a
 * "ga:segment" dimension. parseDimensions also rewrites the userIncludedSegment flag, so after
 * serialisation it reflects the last call.
 */
package com.lorvotor.reportplus.datalayer.providers.googleanalytics;

import com.lorvotor.controls.CPJSONObject;

import java.util.ArrayList;
import java.util.HashMap;

public class GoogleAnalyticsDataObject
{
    private String _viewId;

    public String setViewId(String value) { _viewId = value; return value; }
    public String getViewId() { return _viewId; }

    /**
     * Expected to hold the "startDate" and "endDate" keys that parseDateRanges reads.
     */
    private HashMap _dateRanges;

    public HashMap setDateRanges(HashMap value) { _dateRanges = value; return value; }
    public HashMap getDateRanges() { return _dateRanges; }

    private ArrayList _dimensions;

    public ArrayList setDimensions(ArrayList value) { _dimensions = value; return value; }
    public ArrayList getDimensions() { return _dimensions; }

    private ArrayList _metrics;

    public ArrayList setMetrics(ArrayList value) { _metrics = value; return value; }
    public ArrayList getMetrics() { return _metrics; }

    private ArrayList _segments;

    public ArrayList setSegments(ArrayList value) { _segments = value; return value; }
    public ArrayList getSegments() { return _segments; }

    /**
     * Mixed list of GoogleAnalyticsDimensionFilterObject and GoogleAnalyticsMetricFilterObject
     * items; elements of other types are skipped when serialising.
     */
    private ArrayList _filters;

    public ArrayList setFilters(ArrayList value) { _filters = value; return value; }
    public ArrayList getFilters() { return _filters; }

    private ArrayList _sorts;

    public ArrayList setSorts(ArrayList value) { _sorts = value; return value; }
    public ArrayList getSorts() { return _sorts; }

    /**
     * Page size and page token are strings and are written to the JSON as given.
     */
    private String _pageSize;

    public String setPageSize(String value) { _pageSize = value; return value; }
    public String getPageSize() { return _pageSize; }

    private String _pageToken;

    public String setPageToken(String value) { _pageToken = value; return value; }
    public String getPageToken() { return _pageToken; }

    /**
     * The constructor replaces this __DEFAULT initial value with REPORT.
     */
    private GoogleAnalyticsResourceType _resource = GoogleAnalyticsResourceType.__DEFAULT;

    public GoogleAnalyticsResourceType setResource(GoogleAnalyticsResourceType value) { _resource = value; return value; }
    public GoogleAnalyticsResourceType getResource() { return _resource; }

    private boolean _userIncludedSegment;

    public boolean setUserIncludedSegment(boolean value) { _userIncludedSegment = value; return value; }
    public boolean getUserIncludedSegment() { return _userIncludedSegment; }

    /**
     * Empty collections let dataObjectToJSON call size() on each without null checks; passing null
     * to a collection setter would break that.
     */
    public GoogleAnalyticsDataObject() {

        setDateRanges(new HashMap());
        setDimensions(new ArrayList());
        setMetrics(new ArrayList());
        setSegments(new ArrayList());
        setFilters(new ArrayList());
        setSorts(new ArrayList());
        setPageSize("1000");
        setUserIncludedSegment(false);
        setResource( GoogleAnalyticsResourceType.REPORT );
    }

    /**
     * Builds one report request inside a one-element reportRequests list and returns the
     * serialised body. A key is written only when its source holds data, except viewId, which is
     * set unconditionally.
     */
    public String dataObjectToJSON() {

        CPJSONObject jsonBody = new CPJSONObject();
        CPJSONObject jsonRequests = new CPJSONObject();

        // The request map goes into the list before any of its keys are set, so this order depends
        // on getJSONObject returning the live map that the later setValueForKey calls fill.
        ArrayList requestList = new ArrayList();
        requestList.add(jsonRequests.getJSONObject());
        jsonBody.setValueForKey( "reportRequests", requestList );

        jsonRequests.setValueForKey( "viewId", getViewId() );

        // Only a map with exactly two entries is sent; a map with just "startDate", or with an
        // extra key, is dropped silently.
        if (getDateRanges().size() == 2)
            jsonRequests.setValueForKey( "dateRanges", parseDateRanges() );

        if (getMetrics().size() > 0)
            jsonRequests.setValueForKey( "metrics", parseMetrics() );

        // Segments alone still produce a dimensions array, because parseDimensions appends a
        // ga:segment entry whenever segments exist; no dimensions and one segment gives [{name:
        // ga:segment}].
        if (getDimensions().size() > 0 || getSegments().size() > 0)
            jsonRequests.setValueForKey( "dimensions", parseDimensions() );

        if (getSegments().size() > 0)
            jsonRequests.setValueForKey("segments", parseSegments());

        // The filter list is scanned twice, once per kind. Each call returns null when no filter
        // of its kind exists, so a key is written only for the kinds present.
        if (getFilters().size() > 0) {
            ArrayList dimensionFilters = parseFilters(false);
            if (dimensionFilters != null && dimensionFilters.size() > 0)
                jsonRequests.setValueForKey( "dimensionFilterClauses", dimensionFilters );

            ArrayList metricsFilters = parseFilters(true);
            if (metricsFilters != null && metricsFilters.size() > 0)
                jsonRequests.setValueForKey( "metricFilterClauses", metricsFilters );
        }

        // Sorts are written as orderBys entries in list order.
        if (getSorts().size() > 0)
            jsonRequests.setValueForKey( "orderBys", parseSorts() );

        // A null or empty page size or token is left out.
        if (getPageSize() != null && getPageSize().length() > 0)
            jsonRequests.setValueForKey( "pageSize", getPageSize() );

        if (getPageToken() != null && getPageToken().length() > 0)
            jsonRequests.setValueForKey( "pageToken", getPageToken() );

        return jsonBody.convertToString();
    }

    /**
     * Wraps the two dates in a single range object inside a one-element list, again adding the map
     * to the list before filling it.
     */
    private ArrayList parseDateRanges() {

        CPJSONObject jsonRangeObject = new CPJSONObject();
        ArrayList dateRangesList = new ArrayList();

        dateRangesList.add(jsonRangeObject.getJSONObject());
        jsonRangeObject.setValueForKey("startDate", getDateRanges().get("startDate"));
        jsonRangeObject.setValueForKey("endDate", getDateRanges().get("endDate"));

        return dateRangesList;
    }

    /**
     * This first resets userIncludedSegment to false, then sets it to true if a listed dimension
     * is "ga:segment". When that flag is false and segments exist, one "ga:segment" entry is
     * appended, so it never appears twice.
     */
    private ArrayList parseDimensions() {

        ArrayList dimensionsList = new ArrayList();
        setUserIncludedSegment(false);

        // Each dimension must be a String and becomes {name: value}. For dimensions [ga:country,
        // ga:segment] and one segment, the second entry sets the flag and no extra entry is added.
        for (int i = 0; i < getDimensions().size(); i++) {
            CPJSONObject jsonDimensionsObject = new CPJSONObject();
            jsonDimensionsObject.setValueForKey( "name", (String)(getDimensions().get(i)));
            dimensionsList.add(jsonDimensionsObject.getJSONObject());

            if( ((String)(getDimensions().get(i))).equals("ga:segment") )
                setUserIncludedSegment(true);
        }

        if( getSegments().size() > 0 && !getUserIncludedSegment() ) {
            CPJSONObject jsonDimensionsObject = new CPJSONObject();
            jsonDimensionsObject.setValueForKey( "name", "ga:segment" );
            dimensionsList.add(jsonDimensionsObject.getJSONObject());
        }

        return dimensionsList;
    }

    /**
     * Each metric string becomes {expression: value}, keeping list order.
     */
    private ArrayList parseMetrics() {
        ArrayList metricsList = new ArrayList();

        for (int i = 0; i < getMetrics().size(); i++) {
            CPJSONObject jsonMetricObject = new CPJSONObject();
            jsonMetricObject.setValueForKey( "expression", (String)(getMetrics().get(i)));
            metricsList.add(jsonMetricObject.getJSONObject());
        }

        return metricsList;
    }

    /**
     * Each segment id string becomes {segmentId: value}, keeping list order.
     */
    private ArrayList parseSegments() {

        ArrayList segmentsList = new ArrayList();

        for (int i = 0; i < getSegments().size(); i++) {
            CPJSONObject jsonSegmentsObject = new CPJSONObject();
            jsonSegmentsObject.setValueForKey( "segmentId", (String)(getSegments().get(i)));
            segmentsList.add(jsonSegmentsObject.getJSONObject());
        }

        return segmentsList;
    }

    /**
     * Returns one clause per filter of the requested kind, with the filter first and its OR
     * filters after it. For example, a dimension filter with two OR filters yields one clause of
     * three filters in the dimension pass and nothing in the metric pass.
     */
    private ArrayList parseFilters(boolean parseMetricFilters) {
        boolean hasFilters = false;
        ArrayList columnFiltersList = new ArrayList();

        for ( int i = 0; i < getFilters().size(); i++) {

            ArrayList filtersList = new ArrayList();
            Object filterObject = getFilters().get(i);

            // Filters of the other kind hit continue before hasFilters is set, so a pass that
            // finds none of its kind returns null rather than an empty list.
            if (filterObject instanceof GoogleAnalyticsDimensionFilterObject) {
                if (parseMetricFilters)
                    continue;

                hasFilters = true;
                GoogleAnalyticsDimensionFilterObject dimensionFilterObject = (GoogleAnalyticsDimensionFilterObject)(filterObject);
                filtersList.add(createJsonFilterObject(filterObject, true).getJSONObject());

                // OR filters are serialised as the same kind as their parent, so they must be
                // instances of that class or the cast in createJsonFilterObject fails.
                for (int j = 0; j < dimensionFilterObject.getOrFilters().size(); j++)
                    filtersList.add(createJsonFilterObject(dimensionFilterObject.getOrFilters().get(j), true).getJSONObject());
            }
            else if(filterObject instanceof GoogleAnalyticsMetricFilterObject) {
                if (!parseMetricFilters)
                    continue;

                hasFilters = true;
                GoogleAnalyticsMetricFilterObject metricFilterObject = (GoogleAnalyticsMetricFilterObject)(filterObject);
                filtersList.add(createJsonFilterObject(filterObject, false).getJSONObject());

                for (int j = 0; j < metricFilterObject.getOrFilters().size(); j++)
                    filtersList.add(createJsonFilterObject(metricFilterObject.getOrFilters().get(j), false).getJSONObject());
            }
            else
                continue;

            // Reached only for a filter of the requested kind, because every other branch
            // continues.
            CPJSONObject jsonColumnFilterObject = new CPJSONObject();
            jsonColumnFilterObject.setValueForKey( "filters", filtersList );
            columnFiltersList.add(jsonColumnFilterObject.getJSONObject());
        }

        if( !hasFilters )
            return null;

        return columnFiltersList;
    }

    /**
     * isDimension selects which class the object is cast to, so it must match the object's real
     * type.
     */
    private CPJSONObject createJsonFilterObject(Object filterObject, boolean isDimension) {
        CPJSONObject jsonFiltersObject = new CPJSONObject();

        if (isDimension) {
            GoogleAnalyticsDimensionFilterObject dimensionFilterObject = (GoogleAnalyticsDimensionFilterObject)(filterObject);

            jsonFiltersObject.setValueForKey( "dimensionName", dimensionFilterObject.getDimensionName());
            jsonFiltersObject.setValueForKey( "operator", dimensionFilterObject.getOperator());

            // A dimension filter's single value is wrapped in a one-element expressions list. A
            // metric filter instead sends its value as a scalar comparisonValue and has no
            // caseSensitive key.
            ArrayList expressionList = new ArrayList();
            expressionList.add(dimensionFilterObject.getFilterValue());

            jsonFiltersObject.setValueForKey( "expressions", expressionList );
            jsonFiltersObject.setValueForKey( "not", dimensionFilterObject.getNot());
            jsonFiltersObject.setValueForKey( "caseSensitive", dimensionFilterObject.getCaseSensitive());
        }
        else {
            GoogleAnalyticsMetricFilterObject metricFilterObject = (GoogleAnalyticsMetricFilterObject)(filterObject);

            jsonFiltersObject.setValueForKey( "metricName", metricFilterObject.getMetricName());
            jsonFiltersObject.setValueForKey( "operator", metricFilterObject.getOperator());
            jsonFiltersObject.setValueForKey( "comparisonValue", metricFilterObject.getFilterValue());
            jsonFiltersObject.setValueForKey( "not", metricFilterObject.getNot());
        }

        return jsonFiltersObject;
    }

    private ArrayList parseSorts() {

        ArrayList sortsList = new ArrayList();

        for (int i = 0; i < getSorts().size(); i++) {
            CPJSONObject jsonSortsObject = new CPJSONObject();
            // Every sort entry must be a GoogleAnalyticsSortingObject, or the cast throws
            // ClassCastException.
            GoogleAnalyticsSortingObject sortObject = (GoogleAnalyticsSortingObject)(( getSorts()).get(i));

            jsonSortsObject.setValueForKey( "fieldName", sortObject.getFieldName());

            // NONE omits sortOrder; any direction other than ASCENDING and NONE is written as
            // DESCENDING.
            if (sortObject.getSortDirection() != GoogleAnalyticsSortDirection.NONE) {
                String sortOrder = (sortObject.getSortDirection() == GoogleAnalyticsSortDirection.ASCENDING) ? "ASCENDING" : "DESCENDING";
                jsonSortsObject.setValueForKey( "sortOrder", sortOrder );
            }

            sortsList.add(jsonSortsObject.getJSONObject());
        }

        return sortsList;
    }
}
