/*
 * The abstract base for transformations applied after data is loaded. fromJson acts as a factory:
 * it reads the "_type" string and builds the matching subclass from the same JSON map, or returns
 * null.
 */
package com.lorvotor.reportplus.dashboardmodel;

import java.util.HashMap;

public abstract class PostTransformation implements IJSONSerializable {
    protected PostTransformation() {
    }

    protected PostTransformation(PostTransformation other) {
    }

    protected PostTransformation(HashMap json) {
    }

    abstract public HashMap toJson();

    public static PostTransformation fromJson(HashMap json) {
        // A missing or null "_type" returns null. A value that is not a String would throw
        // ClassCastException at the cast.
        String instanceType = json.containsKey("_type") ? (String)json.get("_type") : null;
        if (instanceType == null) {
            return null;
        }

        // A new subclass can only be loaded from JSON if it has a branch here whose string matches
        // what it writes as its type.
        if (instanceType.equals("ForecastingTransformationType")) {
            return new ForecastingTransformation(json);
        }
        if (instanceType.equals("LinearRegressionTransformationType")) {
            return new LinearRegressionTransformation(json);
        }
        if (instanceType.equals("MLPostTransformationType")) {
            return new MLPostTransformation(json);
        }
        if (instanceType.equals("OutliersTransformationType")) {
            return new OutliersTransformation(json);
        }
        if (instanceType.equals("TimeSeriesTransformationType")) {
            return new TimeSeriesTransformation(json);
        }

        // An unrecognized type name also returns null, so callers must handle null for both this
        // case and a missing tag.
        return null;
    }

}
