package com.lorvotor.reveal.core.sql;

import com.lorvotor.controls.Func__2;
import com.lorvotor.controls.NativeDictionaryUtility;
import com.lorvotor.reportplus.datalayer.engine.util.SqlIdentifierDelimiterType;
import com.lorvotor.reveal.core.Disabilities;
import com.lorvotor.reveal.core.Functions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Describes one database's SQL: quoting, paging, null ordering, literals, parameters and supported
 * functions. Every setter is private and only the constructor calls them, so the values are fixed
 * once built. The two function maps are held by reference, not copied.
 */
public class SqlDialect
{
	public SqlDialect(
		SqlIdentifierDelimiterType identifierDelimiter, 
		boolean nullsFirstLast, 
		NullSortingBehavior nullSortsFirst, 
		boolean ansiSqlLimit, 
		boolean supportsOffset, 
		boolean collate, 
		String offsetKeyword, 
		boolean supportsOrderByExpressions,
		String dateTimeLiteralFormat,
		Func__2<Calendar, String> getDateTimeLiteralFunc,
		Func__2<Calendar, String> getTimeLiteralFunc,
		Func__2<Calendar, Object> getTimeParameterValueFunc,
		boolean prefersOrdinals,
		HashMap functions,
		HashMap aggregationFunctions,
		boolean supportsCTE,
		SqlParameterPlaceholderType parameterPlaceholderType,
		boolean offsetBeforeLimit)
	{
		setIdentifierDelimiter(identifierDelimiter);
		setNullsFirstLast(nullsFirstLast);
		setNullSortingBehavior(nullSortsFirst);
		setAnsiSqlLimit(ansiSqlLimit);
		setSupportsOffset(supportsOffset);
		setCollate(collate);
		setOffsetKeyword(offsetKeyword);
		setSupportsOrderByExpressions(supportsOrderByExpressions);
		setDateTimeLiteralFormat(dateTimeLiteralFormat);
		setGetDateTimeLiteralFunc(getDateTimeLiteralFunc);
		setGetTimeLiteralFunc(getTimeLiteralFunc);
		setGetTimeParameterValueFunc(getTimeParameterValueFunc);
		setPrefersOrdinals(prefersOrdinals);
		setFunctions(functions);
		setAggregationFunctions(aggregationFunctions);
		setSupportsCTE(supportsCTE);
		setParameterPlaceholderType(parameterPlaceholderType);
		setOffsetBeforeLimit(offsetBeforeLimit);
	}
    
    /**
     * The constructor always overwrites this initializer, so a null argument leaves the field null
     * rather than __DEFAULT.
     */
    private SqlIdentifierDelimiterType _identifierDelimiter = SqlIdentifierDelimiterType.__DEFAULT;
        
    private SqlIdentifierDelimiterType setIdentifierDelimiter(SqlIdentifierDelimiterType value)
    {
        _identifierDelimiter = value;
        return value;
    }  
    
    /**
    * The SQL delimiter used to enclose identifiers like table or column names.
    */
    public SqlIdentifierDelimiterType getIdentifierDelimiter()
    {
        return _identifierDelimiter;
    }
    
    private boolean _nullsFirstLast;
        
    private boolean setNullsFirstLast(boolean value)
    {
        _nullsFirstLast = value;
        return value;
    }
    
    /**
    * Determines whether the NULLS FIRST and NULLS LAST keywords can be used.
    */
    public boolean getNullsFirstLast()
    {
        return _nullsFirstLast;
    }
    
	/**
	 * As with the delimiter, the constructor always overwrites this default.
	 */
	private NullSortingBehavior _nullSortingBehavior = NullSortingBehavior.__DEFAULT;
	
	private NullSortingBehavior setNullSortingBehavior(NullSortingBehavior value)
	{
		_nullSortingBehavior = value;
		return value;
	}
	
	/**
	 * Contains the NullSortingBehavior value describing SQL's default sort behavior for null values.
	*/
	public NullSortingBehavior getNullSortingBehavior()
	{
		return _nullSortingBehavior;
	}
    
    private boolean _ansiSqlLimit;
        
    private boolean setAnsiSqlLimit(boolean value)
    {
        _ansiSqlLimit = value;
        return value;
    }
    
    /**
    * Determines whether the LIMIT keyword of SQLs
    * will use the ANSI standard or be implemented differently.
    */
    public boolean getAnsiSqlLimit()
    {
        return _ansiSqlLimit;
    }
    
    private boolean _supportsOffset;
        
    private boolean setSupportsOffset(boolean value)
    {
        _supportsOffset = value;
        return value;
    }
    
    /**
    * Returns True, if SQL supports using OFFSET to skip an arbitrary number of rows.
    */
    public boolean getSupportsOffset()
    {
        return _supportsOffset;
    }
    
    private boolean _collate;
        
    private boolean setCollate(boolean value)
    {
        _collate = value;
        return value;
    }
    
    /**
    * Indicates whether SQL supports using COLLATE to compare case in-sensitive strings.
    */
    public boolean getCollate()
    {
        return _collate;
    }
    
    private String _offsetKeyword;

    private String setOffsetKeyword(String value)
    {
        _offsetKeyword = value;
        return value;
    }

    /**
    * Offset keyword to use by specific providers.
    */
    public String getOffsetKeyword()
    {
        return _offsetKeyword;
    }

    private boolean _supportsOrderByExpressions;

    private boolean setSupportsOrderByExpressions(boolean value)
    {
        _supportsOrderByExpressions = value;
        return value;
    }

    /**
    * Returns whether the given database supports arbitrary expressions in the ORDER BY clause.
    */
    public boolean getSupportsOrderByExpressions()
    {
        return _supportsOrderByExpressions;
    }

    private String _dateTimeLiteralFormat;

    private String setDateTimeLiteralFormat(String value)
    {
        _dateTimeLiteralFormat = value;
        return value;
    }

    /**
    * Format for date time literals in queries.
    */
    public String getDateTimeLiteralFormat()
    {
        return _dateTimeLiteralFormat;
    }

    /**
     * These closures may be null, because SqlDialectBuilder leaves them unset unless they are
     * supplied.
     */
    private Func__2<Calendar, String> _getDateTimeLiteralFunc;

    private Func__2<Calendar, String> setGetDateTimeLiteralFunc(Func__2<Calendar, String> value)
    {
        _getDateTimeLiteralFunc = value;
        return value;
    }

    /**
    * Custom closure which converts date time literals to queries which can be understood by underlying database.
    */
    public Func__2<Calendar, String> getGetDateTimeLiteralFunc()
    {
        return _getDateTimeLiteralFunc;
    }

    private Func__2<Calendar, String> _getTimeLiteralFunc;

    private Func__2<Calendar, String> setGetTimeLiteralFunc(Func__2<Calendar, String> value)
    {
        _getTimeLiteralFunc = value;
        return value;
    }

    /**
    * Custom closure which converts time literals to something which can be understood by underlying database.
    */
    public Func__2<Calendar, String> getGetTimeLiteralFunc()
    {
        return _getTimeLiteralFunc;
    }

    private Func__2<Calendar, Object> _getTimeParameterValueFunc;

    private Func__2<Calendar, Object> setGetTimeParameterValueFunc(Func__2<Calendar, Object> value)
    {
        _getTimeParameterValueFunc = value;
        return value;
    }

    /**
    * Custom closure which converts time parameter value to an object which can be used in the query parameters.
    */
    public Func__2<Calendar, Object> getGetTimeParameterValueFunc()
    {
        return _getTimeParameterValueFunc;
    }

    private boolean _prefersOrdinals;

    private boolean setPrefersOrdinals(boolean value)
    {
        _prefersOrdinals = value;
        return value;
    }

    /**
    * Indicates whether grouping and sorting by ordinal is the preferred way by a particular syntax.
    */
    public boolean getPrefersOrdinals()
    {
        return _prefersOrdinals;
    }

    /**
     * deriveDisabilities checks only whether a key is present, so a key mapped to null still
     * counts as supported here.
     */
    private HashMap _functions;

    private HashMap setFunctions(HashMap value)
    {
        _functions = value;
        return value;
    }

    /**
    * A dictionary of function names as keys and their implementations as values.
    * If the value is a string, it represents the SQL name of the function,
    * if the value is an ISqlExpressionGenerator, it represents a specialised code generator for the function.
    */
    public HashMap getFunctions()
    {
        return _functions;
    }

    /**
     * A key mapped to null marks that aggregation unsupported in deriveDisabilities. A key that
     * was never added is not disabled.
     */
    private HashMap _aggregationFunctions;

    private HashMap setAggregationFunctions(HashMap value)
    {
        _aggregationFunctions = value;
        return value;
    }

    /**
    * A dictionary of aggregation type keys and their implementations as values.
    */
    public HashMap getAggregationFunctions()
    {
        return _aggregationFunctions;
    }

    private boolean _supportsCTE;

    private boolean setSupportsCTE(boolean value)
    {
        _supportsCTE = value;
        return value;
    }

    /**
    * Indicates whether Common Table Expressions are supported.
    */
    public boolean getSupportsCTE()
    {
        return _supportsCTE;
    }

    /**
     * The constructor always overwrites this default as well. The builder supplies POSITIONAL
     * unless told otherwise.
     */
    private SqlParameterPlaceholderType _parameterPlaceholderType = SqlParameterPlaceholderType.__DEFAULT;

    private SqlParameterPlaceholderType setParameterPlaceholderType(SqlParameterPlaceholderType value)
    {
        _parameterPlaceholderType = value;
        return value;
    }

    /**
    * The appearance of query parameter placeholder.
    */
    public SqlParameterPlaceholderType getParameterPlaceholderType()
    {
        return _parameterPlaceholderType;
    }

    private boolean _offsetBeforeLimit;

    private boolean setOffsetBeforeLimit(boolean value)
    {
        _offsetBeforeLimit = value;
        return value;
    }

    /**
    * Gets a value indicating whether the OFFSET section appears before the LIMIT section.
    */
    public boolean getOffsetBeforeLimit()
    {
        return _offsetBeforeLimit;
    }

    /**
     * Builds the set of features this dialect cannot serve. Post-summarization filters are always
     * disabled, and case-insensitive collation is disabled when COLLATE is unsupported.
     */
    public HashMap deriveDisabilities()
    {
        HashMap disabilities = new HashMap();
        Disabilities.addDisability(disabilities, Disabilities.postSummarizationFilters);
        if (!this.getCollate())
        {
            Disabilities.addDisability(disabilities, Disabilities.noCaseCollation);
        }
        // Every known function missing from the functions map is disabled under its own name. For
        // example, if allFunctions holds three names and the map has one of them, two disabilities
        // are added.
        for (int i = 0; i < Functions.allFunctions.size(); i++)
        {
            String f = (String)Functions.allFunctions.get(i);
            if (!this.getFunctions().containsKey(f))
            {
                Disabilities.addDisability(disabilities, f);
            }
        }
        // Only keys present with a null value are disabled. Keys with any non-null value count as
        // supported.
        ArrayList aggregationFunctionKeys = NativeDictionaryUtility.getKeys(this.getAggregationFunctions());
        for (int i1 = 0; i1 < aggregationFunctionKeys.size(); i1++)
        {
            String key = (String)aggregationFunctionKeys.get(i1);
            Object value = this.getAggregationFunctions().get(key);
            if (value == null)
            {
                // The string key is converted to the dashboard aggregation type before it is
                // recorded.
                Disabilities.addAggregationTypeDisability(disabilities, Functions.getDashboardAggregationType(key));
            }
        }
        return disabilities;
    }
}
