/*
 * Collects dialect settings through chained setters, starting from defaults, and passes them all
 * to the SqlDialect constructor in build(). The constructor preloads nine standard aggregation
 * mappings, but the function map starts empty, so SqlDialect.deriveDisabilities marks every
 * function in Functions.allFunctions as disabled until supportsFunction registers it. Both maps go
 * to the dialect by reference, so builder calls made after build() still change a dialect that is
 * already built.
 */
package com.lorvotor.reveal.core.sql;

import com.lorvotor.controls.Func__2;
import com.lorvotor.reportplus.datalayer.engine.util.SqlIdentifierDelimiterType;
import com.lorvotor.reveal.core.Functions;

import java.util.Calendar;
import java.util.HashMap;

/**
 * This builder is used to help creating the Sql Dialect class it is determining the default values for the fields.
 * */
public class SqlDialectBuilder 
{
    /**
     * These defaults apply when a setter is never called: double-quote identifiers, UNKNOWN null
     * ordering, no OFFSET support even though the keyword is preset to OFFSET, ORDER BY
     * expressions allowed and positional placeholders; the other flags stay false, and the literal
     * format and the converter callbacks stay null.
     */
    private SqlIdentifierDelimiterType _identifierDelimiter = SqlIdentifierDelimiterType.DOUBLE_QUOTE;
    private boolean _nullsFirstLast;
	private NullSortingBehavior _nullSortingBehavior = NullSortingBehavior.UNKNOWN;
    private boolean _ansiSqlLimit;
    private boolean _supportsOffset;
    private boolean _collate;
    private String _offsetKeyword = "OFFSET";
    private boolean _supportsOrderByExpressions = true;
    private String _dateTimeLiteralFormat;
    private Func__2<Calendar, String> _getDateTimeLiteralFunc;
    private Func__2<Calendar, String> _getTimeLiteralFunc;
    private Func__2<Calendar, Object> _getTimeParameterValueFunc;
    private boolean _prefersOrdinals = false;
    private HashMap _functions = new HashMap();
    private HashMap _aggregationFunctions = new HashMap();
    private boolean _supportsCTE;
    private SqlParameterPlaceholderType _parameterPlaceholderType = SqlParameterPlaceholderType.POSITIONAL;
    private boolean _offsetBeforeLimit;

    /**
     * All three counting variants map to plain COUNT, so the SQL name alone does not tell distinct
     * or non-empty counting apart; a later mapAggregationFunction call with the same key replaces
     * the entry.
     */
    public SqlDialectBuilder() {
        this.mapAggregationFunction(Functions.AGG_AVERAGE, "AVG");
        this.mapAggregationFunction(Functions.AGG_COUNT, "COUNT");
        this.mapAggregationFunction(Functions.AGG_COUNT_DISTINCT, "COUNT");
        this.mapAggregationFunction(Functions.AGG_COUNT_NON_EMPTY, "COUNT");
        this.mapAggregationFunction(Functions.AGG_MAX, "MAX");
        this.mapAggregationFunction(Functions.AGG_MIN, "MIN");
        this.mapAggregationFunction(Functions.AGG_SUM, "SUM");
        this.mapAggregationFunction(Functions.AGG_STD_DEV, "STDDEV_SAMP");
        this.mapAggregationFunction(Functions.AGG_VARIANCE, "VAR_SAMP");
    }

    public SqlDialectBuilder setIdentifierDelimiter(SqlIdentifierDelimiterType identifierDelimiter) {
        this._identifierDelimiter = identifierDelimiter;
        return this;
    }

    public SqlDialectBuilder setNullsFirstLast(boolean nullsFirstLast) {
        this._nullsFirstLast = nullsFirstLast;
        return this;
    }

    public SqlDialectBuilder setNullSortingBehavior(NullSortingBehavior value) {
        this._nullSortingBehavior = value;
        return this;
    }

    public SqlDialectBuilder setAnsiSqlLimit(boolean ansiSqlLimit) {
        this._ansiSqlLimit = ansiSqlLimit;
        return this;
    }

    public SqlDialectBuilder setSupportsOffset(boolean supports) {
        this._supportsOffset = supports;
        return this;
    }

    public SqlDialectBuilder setCollate(boolean collate) {
        this._collate = collate;
        return this;
    }

    /**
     * Setting a keyword also turns OFFSET support on; a later call to setSupportsOffset(false)
     * turns it off again, so the order of these two calls decides the result.
     */
    public SqlDialectBuilder setOffsetKeyword(String offsetKeyword) {
        this._offsetKeyword = offsetKeyword;
        this._supportsOffset = true;
        return this;
    }

    public SqlDialectBuilder setSupportsOrderByExpressions(boolean supportsOrderByExpressions) {
        this._supportsOrderByExpressions = supportsOrderByExpressions;
        return this;
    }

    public SqlDialectBuilder setDateTimeLiteralFormat(String dateTimeLiteralFormat) {
        this._dateTimeLiteralFormat = dateTimeLiteralFormat;
        return this;
    }

    public SqlDialectBuilder setGetDateTimeLiteralFunc(Func__2<Calendar, String> func) {
        this._getDateTimeLiteralFunc = func;
        return this;
    }

    public SqlDialectBuilder setGetTimeLiteralFunc(Func__2<Calendar, String> getTimeLiteralFunc) {
        this._getTimeLiteralFunc = getTimeLiteralFunc;
        return this;
    }

    public SqlDialectBuilder setGetTimeParameterValueFunc(Func__2<Calendar, Object> getTimeParameterValueFunc) {
        this._getTimeParameterValueFunc = getTimeParameterValueFunc;
        return this;
    }

    public SqlDialectBuilder setPrefersOrdinals(boolean prefersOrdinals) {
        this._prefersOrdinals = prefersOrdinals;
        return this;
    }

    /**
     * Registers the function under its own name, so a name X maps to the SQL name X.
     */
    public SqlDialectBuilder supportsFunction(String name) {
        return supportsFunction(name, name);
    }

    /**
     * Registering the same name a second time replaces the first entry, whether that entry was a
     * string or a generator.
     */
    public SqlDialectBuilder supportsFunction(String name, String customName) {
        this._functions.put(name, customName);
        return this;
    }

    /**
     * Stores a generator object instead of a name, so the function map holds values of both types
     * and readers must check which one they get.
     */
    public SqlDialectBuilder supportsFunction(String name, ISqlExpressionGenerator function) {
        this._functions.put(name, function);
        return this;
    }

    /**
     * A null customName keeps the key in the map, but deriveDisabilities then reports that
     * aggregation type as disabled.
     */
    public SqlDialectBuilder mapAggregationFunction(String name, String customName) {
        this._aggregationFunctions.put(name, customName);
        return this;
    }

    public SqlDialectBuilder setSupportsCTE(boolean supports) {
        this._supportsCTE = supports;
        return this;
    }

    public SqlDialectBuilder setParameterPlaceholderType(SqlParameterPlaceholderType parameterPlaceholderType) {
        this._parameterPlaceholderType = parameterPlaceholderType;
        return this;
    }

    public SqlDialectBuilder setOffsetBeforeLimit(boolean offsetBeforeLimit) {
        this._offsetBeforeLimit = offsetBeforeLimit;
        return this;
    }

    /**
     * Each call creates a new dialect, but all of them share this builder's function and
     * aggregation maps, so later registrations show up in every dialect built from it.
     */
    public SqlDialect build() {
        return new SqlDialect(_identifierDelimiter, _nullsFirstLast,_nullSortingBehavior, _ansiSqlLimit, _supportsOffset,
                _collate, _offsetKeyword, _supportsOrderByExpressions, _dateTimeLiteralFormat, _getDateTimeLiteralFunc, _getTimeLiteralFunc,
                _getTimeParameterValueFunc, _prefersOrdinals, _functions, _aggregationFunctions,
                this._supportsCTE, this._parameterPlaceholderType, this._offsetBeforeLimit);
    }
}
