/*
 * Holds the settings for one JSON-over-HTTP data load: data source, URL, pagination object,
 * iteration depth and field schema. Values are set only through the constructor, since the setters
 * are private, so a request keeps the values it was built with, and the getters return the stored
 * references.
 */
package com.lorvotor.reveal.http;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.Field;

import java.util.ArrayList;

public class HttpJsonDataLoadRequest {

    private BaseDataSource _dataSource;

    private BaseDataSource setDataSource(BaseDataSource value) {
        _dataSource = value;
        return value;
    }

    public BaseDataSource getDataSource() {
        return _dataSource;
    }

    private String _url;

    private String setUrl(String value) {
        _url = value;
        return value;
    }

    public String getUrl() {
        return _url;
    }

    private Object _pagination;

    private Object setPagination(Object value) {
        _pagination = value;
        return value;
    }

    public Object getPagination() {
        return _pagination;
    }

    /**
     * No range check is made here, so zero or negative depths reach the consumer unchanged.
     */
    private int _iterationDepth;

    private int setIterationDepth(int value) {
        _iterationDepth = value;
        return value;
    }

    public int getIterationDepth() {
        return _iterationDepth;
    }

    /**
     * A null schema is stored as given, and DefaultHttpJsonDataClient rejects it when loading.
     */
    private ArrayList<Field> _schema;

    private ArrayList<Field> setSchema(ArrayList<Field> value) {
        _schema = value;
        return value;
    }

    public ArrayList<Field> getSchema() {
        return _schema;
    }

    public HttpJsonDataLoadRequest(BaseDataSource dataSource, String url, Object pagination, int iterationDepth, ArrayList<Field> schema) {
        setDataSource(dataSource);
        setUrl(url);
        setPagination(pagination);
        setIterationDepth(iterationDepth);
        setSchema(schema);
    }
}
