package com.lorvotor.reportplus.datalayer.providers.json;

//A JSONPathComponentMatcher of this type customizes
//the way JSON path predicates are navigated.
public interface IJSONPathComponentMatcher {
    /**
     * Returns an object from the specified JSON container object that matches the criteria of this
     * IJSONPathComponentMatcher
     */
    Object match(Object container);
}
