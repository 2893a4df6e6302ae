/*
 * Builds the catalogue of expression functions known to the query layer and the type each returns.
 * Aggregate names come from the aggregation enum's serialized form, so they match what the
 * deserializer reads back; the other names are literal strings. A static initializer registers
 * each non-aggregate function in both allFunctions, in registration order, and functionRegistry.
 * The registry maps a name to a fixed DashboardDataType, to null, or to an
 * IDashboardDataTypeInferable that computes the type from the call. Lookups then go through
 * isAggregateFunction, getAggregateFunction, getDashboardAggregationType and
 * getFunctionReturnTypeMapping.
 */
package com.lorvotor.reveal.core;

import com.lorvotor.reportplus.dashboardmodel.DashboardAggregationType;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.DashboardEnumDeserialization;
import com.lorvotor.reportplus.dashboardmodel.DashboardEnumSerialization;
import com.lorvotor.reveal.core.query.IDashboardDataTypeInferable;

import java.util.ArrayList;
import java.util.HashMap;

public class Functions {
  public static String AGG_COUNT = DashboardEnumSerialization.writeAggregationType(DashboardAggregationType.COUNT_ROWS);
  public static String AGG_COUNT_NON_EMPTY = DashboardEnumSerialization.writeAggregationType(DashboardAggregationType.COUNT_NON_EMPTY);
  public static String AGG_COUNT_DISTINCT = DashboardEnumSerialization.writeAggregationType(DashboardAggregationType.COUNT_DISTINCT);
  public static String AGG_MIN = DashboardEnumSerialization.writeAggregationType(DashboardAggregationType.MIN);
  public static String AGG_MAX = DashboardEnumSerialization.writeAggregationType(DashboardAggregationType.MAX);
  public static String AGG_SUM = DashboardEnumSerialization.writeAggregationType(DashboardAggregationType.SUM);
  public static String AGG_AVERAGE = DashboardEnumSerialization.writeAggregationType(DashboardAggregationType.AVG);
  public static String AGG_STD_DEV = DashboardEnumSerialization.writeAggregationType(DashboardAggregationType.ST_DEV);
  public static String AGG_VARIANCE = DashboardEnumSerialization.writeAggregationType(DashboardAggregationType.VARIANCE);
  
  /**
   * Built once by an anonymous class invoked inline. It reads the AGG_ constants, which are
   * already set only because they appear above it in the source; moving this field higher would
   * fill the list with nulls. Aggregate names are kept here and not in functionRegistry, so
   * getFunctionReturnTypeMapping returns null for them.
   */
  private static ArrayList<String> AGGREGATE_FUNCTIONS = new Object()
  {
    public ArrayList<String> invoke()
    {
      ArrayList<String> functions = new ArrayList<String>();
          
      functions.add(AGG_COUNT);
      functions.add(AGG_COUNT_NON_EMPTY);
      functions.add(AGG_COUNT_DISTINCT);
      functions.add(AGG_MIN);
			functions.add(AGG_MAX);
			functions.add(AGG_SUM);
			functions.add(AGG_AVERAGE);
			functions.add(AGG_STD_DEV);
      functions.add(AGG_VARIANCE);

      return functions;
    }
  }.invoke();	
  
  public static String TRUE = "TRUE";
  public static String FALSE = "FALSE";
  
  public static String IF = "IF";
  public static String NOT = "NOT";
  public static String AND = "AND";
  public static String OR = "OR";
  
  public static String DATETRUNC = "DATETRUNC";
  public static String DATEDIFF = "DATEDIFF";
  public static String DATEADD = "DATEADD";
  public static String ENDOFMONTH = "ENDOFMONTH";
  public static String DATE = "DATE";
  public static String TIME = "TIME";
  public static String HOUR = "HOUR";
  public static String MINUTE = "MINUTE";
  public static String SECOND = "SECOND";
  public static String MILLISECOND = "MILLISECOND";
  public static String DAY = "DAY";
  public static String MONTH = "MONTH";
  public static String YEAR = "YEAR";
  public static String QUARTER = "QUARTER";
  public static String SEMESTER = "SEMESTER";
  public static String WEEKDAY = "WEEKDAY"; // DAYOFWEEK
  public static String WEEKNUM = "WEEKNUM"; // WEEKOFYEAR
  public static String NOW = "NOW";
  public static String TODAY = "TODAY";
  
  public static String FYEAR = "FYEAR";
  public static String FYEAR2 = "FYEAR2";
  public static String FQUARTER = "FQUARTER";
  public static String FSEMESTER = "FSEMESTER";
  public static String FMONTH2 = "FMONTH2";
  public static String MONTHNAME = "MONTHNAME";
  public static String MONTHSHORTNAME = "MONTHSHORTNAME";
  
  public static String APPLYTIMEZONE = "APPLYTIMEZONE";
  public static String CURRENTTIMEZONE = "CURRENTTIMEZONE";
  public static String DATEVALUE = "DATEVALUE";
  public static String FORMATDATE = "FORMATDATE";
  public static String DATETIMEFROMUNIXTS = "DATETIMEFROMUNIXTS";
  
  public static String EMPTY = "EMPTY";
  public static String ISEMPTY = "ISEMPTY";
  public static String ISDATETIME = "ISDATETIME";
  public static String ISDATE = "ISDATE";
  public static String ISTIME = "ISTIME";
  public static String ISNUMBER = "ISNUMBER";
  public static String ISTEXT = "ISTEXT";
  
  public static String TRIM = "TRIM";
  public static String UPPER = "UPPER";
  public static String LOWER = "LOWER";
  public static String LEN = "LEN";
  public static String FIND = "FIND";
  public static String MID = "MID";
  public static String REPLACE = "REPLACE";
  public static String CONCATENATE = "CONCATENATE";
  public static String SORTINTERVAL = "SORTINTERVAL";
  
  public static String ABS = "ABS";
  public static String EXP = "EXP";
  public static String LOG = "LOG";
  public static String LOG10 = "LOG10";
  public static String SIGN = "SIGN";
  public static String SQRT = "SQRT";
  public static String TRUNC = "TRUNC";
  public static String MOD = "MOD";
  public static String RAND = "RAND";
  public static String RANDBETWEEN = "RANDBETWEEN";
  
  /**
   * Filled only by registerFunction, in the order of the static block below, so it never holds the
   * aggregate names.
   */
  public static ArrayList allFunctions = new ArrayList();
  
  /**
   * Values are a DashboardDataType, null, or an IDashboardDataTypeInferable, so readers must check
   * the value's type. It is declared above the static block so that the map exists before the
   * registrations run.
   */
  private static HashMap functionRegistry = new HashMap();
  
  /**
   * Lowercase date-part names, separate from the uppercase function names and not entered in the
   * registry.
   */
  public static String DATE_TRUNC_DATE_PART_YEAR = "year";
  public static String DATE_TRUNC_DATE_PART_SEMESTER = "semester";
  public static String DATE_TRUNC_DATE_PART_QUARTER = "quarter";
  public static String DATE_TRUNC_DATE_PART_MONTH = "month";
  public static String DATE_TRUNC_DATE_PART_WEEK = "week";
  public static String DATE_TRUNC_DATE_PART_DAY = "day";
  public static String DATE_TRUNC_DATE_PART_HOUR = "hour";
  public static String DATE_TRUNC_DATE_PART_MINUTE = "minute";
  
  /**
   * Runs once at class load, after every field above it is set. The order of the calls fixes the
   * order of allFunctions. A name registered twice would appear twice in allFunctions, while the
   * map would keep only the later mapping.
   */
  static
  {
    registerFunction(ABS, DashboardDataType.NUMBER);
    registerFunction(AND, DashboardDataType.BOOLEAN1);
    registerFunction(APPLYTIMEZONE, DashboardDataType.DATE_TIME);
    registerFunction(CURRENTTIMEZONE, DashboardDataType.STRING1);
    registerFunction(CONCATENATE, DashboardDataType.STRING1);
    registerFunction(DATE, DashboardDataType.DATE_TIME);
    registerFunction(DATEADD, DashboardDataType.DATE_TIME);
    registerFunction(DATEDIFF, DashboardDataType.NUMBER);
    registerFunction(DATETIMEFROMUNIXTS, DashboardDataType.DATE_TIME);
    registerFunction(DATETRUNC, DashboardDataType.DATE_TIME);
    registerFunction(DATEVALUE, DashboardDataType.DATE_TIME);
    registerFunction(DAY, DashboardDataType.NUMBER);
    // The cast selects the DashboardDataType overload, since a bare null matches both
    // registerFunction signatures and would not compile. EMPTY therefore maps to null and has no
    // fixed type.
    registerFunction(EMPTY, (DashboardDataType) null);
    registerFunction(ENDOFMONTH, DashboardDataType.DATE_TIME);
    registerFunction(EXP, DashboardDataType.NUMBER);
    registerFunction(FALSE, DashboardDataType.BOOLEAN1);
    registerFunction(FIND, DashboardDataType.NUMBER);
    registerFunction(FMONTH2, DashboardDataType.NUMBER);
    registerFunction(FORMATDATE, DashboardDataType.STRING1);
    registerFunction(FQUARTER, DashboardDataType.NUMBER);
    registerFunction(FSEMESTER, DashboardDataType.NUMBER);
    registerFunction(FYEAR, DashboardDataType.STRING1);
    registerFunction(FYEAR2, DashboardDataType.NUMBER);
    registerFunction(HOUR, DashboardDataType.NUMBER);
    registerFunction(ISEMPTY, DashboardDataType.BOOLEAN1);
    // IF has no fixed return type; the helper derives it from the true and false branches each
    // time it is asked.
    registerFunction(IF, new IfDataTypeInferenceHelper());
    registerFunction(ISDATE, DashboardDataType.BOOLEAN1);
    registerFunction(ISDATETIME, DashboardDataType.BOOLEAN1);
    registerFunction(ISNUMBER, DashboardDataType.BOOLEAN1);
    registerFunction(ISTEXT, DashboardDataType.BOOLEAN1);
    registerFunction(ISTIME, DashboardDataType.BOOLEAN1);
    registerFunction(LEN, DashboardDataType.NUMBER);
    registerFunction(LOG, DashboardDataType.NUMBER);
    registerFunction(LOG10, DashboardDataType.NUMBER);
    registerFunction(LOWER, DashboardDataType.STRING1);
    registerFunction(MID, DashboardDataType.STRING1);
    registerFunction(MILLISECOND, DashboardDataType.NUMBER);
    registerFunction(MINUTE, DashboardDataType.NUMBER);
    registerFunction(MOD, DashboardDataType.NUMBER);
    registerFunction(MONTH, DashboardDataType.NUMBER);
    registerFunction(MONTHNAME, DashboardDataType.STRING1);
    registerFunction(MONTHSHORTNAME, DashboardDataType.STRING1);
    registerFunction(NOT, DashboardDataType.BOOLEAN1);
    registerFunction(NOW, DashboardDataType.DATE_TIME);
    registerFunction(OR, DashboardDataType.BOOLEAN1);
    registerFunction(QUARTER, DashboardDataType.NUMBER);
    registerFunction(RAND, DashboardDataType.NUMBER);
    registerFunction(RANDBETWEEN, DashboardDataType.NUMBER);
    registerFunction(REPLACE, DashboardDataType.STRING1);
    registerFunction(SECOND, DashboardDataType.NUMBER);
    registerFunction(SEMESTER, DashboardDataType.NUMBER);
    registerFunction(SIGN, DashboardDataType.NUMBER);
    registerFunction(SORTINTERVAL, DashboardDataType.STRING1);
    registerFunction(SQRT, DashboardDataType.NUMBER);
    registerFunction(TIME, DashboardDataType.TIME);
    registerFunction(TODAY, DashboardDataType.DATE);
    registerFunction(TRIM, DashboardDataType.STRING1);
    registerFunction(TRUE, DashboardDataType.BOOLEAN1);
    registerFunction(TRUNC, DashboardDataType.NUMBER);
    registerFunction(UPPER, DashboardDataType.STRING1);
    registerFunction(WEEKDAY, DashboardDataType.NUMBER);
    registerFunction(WEEKNUM, DashboardDataType.NUMBER);
    registerFunction(YEAR, DashboardDataType.NUMBER);
  }
  
  /**
   * Stores a helper instance as the mapping, so callers of getFunctionReturnTypeMapping get an
   * object to call inferType on instead of a type.
   */
  private static void registerFunction(String functionName, IDashboardDataTypeInferable typeInferenceHelper)
  {
    allFunctions.add(functionName);
    functionRegistry.put(functionName, typeInferenceHelper);
  }
  
  /**
   * @param returnType {DashboardDataType} or null
   */
  private static void registerFunction(String functionName, DashboardDataType returnType)
  {
    allFunctions.add(functionName);
    functionRegistry.put(functionName, returnType);
  }
  
  
  /**
   * Maps an enum constant to the same serialized string held in the AGG_ fields; for example SUM
   * returns AGG_SUM. Any constant not listed throws a RuntimeException, and a null argument throws
   * NullPointerException in the switch. A new aggregation type therefore needs a case here and an
   * entry in AGGREGATE_FUNCTIONS.
   */
  public static String getAggregateFunction(DashboardAggregationType aggregationType)
  {
    switch (aggregationType)
    {
      case COUNT_ROWS: return AGG_COUNT;
      case COUNT_NON_EMPTY: return AGG_COUNT_NON_EMPTY;
      case COUNT_DISTINCT: return AGG_COUNT_DISTINCT;
      case MIN: return AGG_MIN;
      case MAX: return AGG_MAX;
      case SUM: return AGG_SUM;
      case AVG: return AGG_AVERAGE;
      case ST_DEV: return AGG_STD_DEV;
      case VARIANCE: return AGG_VARIANCE;
      default: 
        throw new RuntimeException("Unknown aggregation type " + aggregationType);
    }
  }
  
  /**
   * Delegates to the enum deserializer; what happens for a name that is not an aggregate is
   * decided there, not here.
   */
  public static DashboardAggregationType getDashboardAggregationType(String function)
  {
    return DashboardEnumDeserialization.readAggregationType(function);
  }
  
  /**
   * Linear search over the nine aggregate names using String.equals, so the match is case
   * sensitive and only the exact serialized form counts. A null name returns false.
   */
  public static boolean isAggregateFunction(String name)
  {
    return AGGREGATE_FUNCTIONS.indexOf(name) >= 0;
  }
  
  /**
  * This can be either a {DashboardDataType} or an instance of
  * an {IDashboardDataTypeInferable} class.
  * @param functionName 
  * @return null if unknown function or no fixed return type.
  */
  public static Object getFunctionReturnTypeMapping(String functionName)
  {
    // Returns null for an unknown name, for EMPTY, whose stored mapping is null, and for aggregate
    // names, which are never registered. A null result therefore cannot tell these cases apart.
    return functionRegistry.get(functionName);
  }
}
