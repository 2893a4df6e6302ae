package com.lorvotor.reveal.core;

import com.lorvotor.reportplus.dashboardmodel.DashboardAggregationType;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.DashboardEnumDeserialization;
import com.lorvotor.reportplus.dashboardmodel.DashboardEnumSerialization;
import com.lorvotor.reveal.core.query.IDashboardDataTypeInferable;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Catalogue of the function names known to query expressions, with the return type of each.
 */
public class Functions {
  /**
   * Aggregate names are taken from the enum serializer, so they use the same spelling as
   * serialized aggregation types.
   */
  public static String aGG_COUNT = DashboardEnumSerialization.writeAggregationType(DashboardAggregationType.COUNT_ROWS);
  public static String aGG_COUNT_NON_EMPTY = DashboardEnumSerialization.writeAggregationType(DashboardAggregationType.COUNT_NON_EMPTY);
  public static String aGG_COUNT_DISTINCT = DashboardEnumSerialization.writeAggregationType(DashboardAggregationType.COUNT_DISTINCT);
  public static String aGG_MIN = DashboardEnumSerialization.writeAggregationType(DashboardAggregationType.MIN);
  public static String aGG_MAX = DashboardEnumSerialization.writeAggregationType(DashboardAggregationType.MAX);
  public static String aGG_SUM = DashboardEnumSerialization.writeAggregationType(DashboardAggregationType.SUM);
  public static String aGG_AVERAGE = DashboardEnumSerialization.writeAggregationType(DashboardAggregationType.AVG);
  public static String aGG_STD_DEV = DashboardEnumSerialization.writeAggregationType(DashboardAggregationType.ST_DEV);
  public static String aGG_VARIANCE = DashboardEnumSerialization.writeAggregationType(DashboardAggregationType.VARIANCE);
  
  /**
   * This is built once at class load. It must stay below the aGG_ fields: static initializers run
   * in text order, and an earlier position would fill the list with nulls.
   */
  private static ArrayList<String> aGGREGATE_FUNCTIONS = new Object()
  {
    public ArrayList<String> invoke()
    {
      ArrayList<String> functions = new ArrayList<String>();
          
      functions.add(aGG_COUNT);
      functions.add(aGG_COUNT_NON_EMPTY);
      functions.add(aGG_COUNT_DISTINCT);
      functions.add(aGG_MIN);
			functions.add(aGG_MAX);
			functions.add(aGG_SUM);
			functions.add(aGG_AVERAGE);
			functions.add(aGG_STD_DEV);
      functions.add(aGG_VARIANCE);

      return functions;
    }
  }.invoke();	
  
  public static String tRUE = "TRUE";
  public static String fALSE = "FALSE";
  
  public static String iF = "IF";
  public static String nOT = "NOT";
  public static String aND = "AND";
  public static String oR = "OR";
  
  public static String dATETRUNC = "DATETRUNC";
  public static String dATEDIFF = "DATEDIFF";
  public static String dATEADD = "DATEADD";
  public static String eNDOFMONTH = "ENDOFMONTH";
  public static String dATE = "DATE";
  public static String tIME = "TIME";
  public static String hOUR = "HOUR";
  public static String mINUTE = "MINUTE";
  public static String sECOND = "SECOND";
  public static String mILLISECOND = "MILLISECOND";
  public static String dAY = "DAY";
  public static String mONTH = "MONTH";
  public static String yEAR = "YEAR";
  public static String qUARTER = "QUARTER";
  public static String sEMESTER = "SEMESTER";
  public static String wEEKDAY = "WEEKDAY"; // DAYOFWEEK
  public static String wEEKNUM = "WEEKNUM"; // WEEKOFYEAR
  public static String nOW = "NOW";
  public static String tODAY = "TODAY";
  
  public static String fYEAR = "FYEAR";
  public static String fYEAR2 = "FYEAR2";
  public static String fQUARTER = "FQUARTER";
  public static String fSEMESTER = "FSEMESTER";
  public static String fMONTH2 = "FMONTH2";
  public static String mONTHNAME = "MONTHNAME";
  public static String mONTHSHORTNAME = "MONTHSHORTNAME";
  
  public static String aPPLYTIMEZONE = "APPLYTIMEZONE";
  public static String cURRENTTIMEZONE = "CURRENTTIMEZONE";
  public static String dATEVALUE = "DATEVALUE";
  public static String fORMATDATE = "FORMATDATE";
  public static String dATETIMEFROMUNIXTS = "DATETIMEFROMUNIXTS";
  
  public static String eMPTY = "EMPTY";
  public static String iSEMPTY = "ISEMPTY";
  public static String iSDATETIME = "ISDATETIME";
  public static String iSDATE = "ISDATE";
  public static String iSTIME = "ISTIME";
  public static String iSNUMBER = "ISNUMBER";
  public static String iSTEXT = "ISTEXT";
  
  public static String tRIM = "TRIM";
  public static String uPPER = "UPPER";
  public static String lOWER = "LOWER";
  public static String lEN = "LEN";
  public static String fIND = "FIND";
  public static String mID = "MID";
  public static String rEPLACE = "REPLACE";
  public static String cONCATENATE = "CONCATENATE";
  public static String sORTINTERVAL = "SORTINTERVAL";
  
  public static String aBS = "ABS";
  public static String eXP = "EXP";
  public static String lOG = "LOG";
  public static String lOG10 = "LOG10";
  public static String sIGN = "SIGN";
  public static String sQRT = "SQRT";
  public static String tRUNC = "TRUNC";
  public static String mOD = "MOD";
  public static String rAND = "RAND";
  public static String rANDBETWEEN = "RANDBETWEEN";
  
  /**
   * Filled by registerFunction in registration order. Aggregate names are not added here.
   */
  public static ArrayList allFunctions = new ArrayList();
  
  /**
   * Maps a function name to a DashboardDataType, to null, or to an IDashboardDataTypeInferable.
   */
  private static HashMap functionRegistry = new HashMap();
  
  /**
   * Date part names are lower case, unlike the upper-case function names.
   */
  public static String dATE_TRUNC_DATE_PART_YEAR = "year";
  public static String dATE_TRUNC_DATE_PART_SEMESTER = "semester";
  public static String dATE_TRUNC_DATE_PART_QUARTER = "quarter";
  public static String dATE_TRUNC_DATE_PART_MONTH = "month";
  public static String dATE_TRUNC_DATE_PART_WEEK = "week";
  public static String dATE_TRUNC_DATE_PART_DAY = "day";
  public static String dATE_TRUNC_DATE_PART_HOUR = "hour";
  public static String dATE_TRUNC_DATE_PART_MINUTE = "minute";
  
  /**
   * This block must stay below allFunctions and functionRegistry. Otherwise it runs before they
   * are created and fails on null collections.
   */
  static
  {
    registerFunction(aBS, DashboardDataType.NUMBER);
    registerFunction(aND, DashboardDataType.BOOLEAN1);
    registerFunction(aPPLYTIMEZONE, DashboardDataType.DATE_TIME);
    registerFunction(cURRENTTIMEZONE, DashboardDataType.STRING1);
    registerFunction(cONCATENATE, DashboardDataType.STRING1);
    registerFunction(dATE, DashboardDataType.DATE_TIME);
    registerFunction(dATEADD, DashboardDataType.DATE_TIME);
    registerFunction(dATEDIFF, DashboardDataType.NUMBER);
    registerFunction(dATETIMEFROMUNIXTS, DashboardDataType.DATE_TIME);
    registerFunction(dATETRUNC, DashboardDataType.DATE_TIME);
    registerFunction(dATEVALUE, DashboardDataType.DATE_TIME);
    registerFunction(dAY, DashboardDataType.NUMBER);
    // The cast selects the DashboardDataType overload; a bare null would be ambiguous between the
    // two registerFunction overloads. EMPTY has no fixed type, so a lookup for it returns null,
    // just as for an unknown name.
    registerFunction(eMPTY, (DashboardDataType) null);
    registerFunction(eNDOFMONTH, DashboardDataType.DATE_TIME);
    registerFunction(eXP, DashboardDataType.NUMBER);
    registerFunction(fALSE, DashboardDataType.BOOLEAN1);
    registerFunction(fIND, DashboardDataType.NUMBER);
    registerFunction(fMONTH2, DashboardDataType.NUMBER);
    registerFunction(fORMATDATE, DashboardDataType.STRING1);
    registerFunction(fQUARTER, DashboardDataType.NUMBER);
    registerFunction(fSEMESTER, DashboardDataType.NUMBER);
    registerFunction(fYEAR, DashboardDataType.STRING1);
    registerFunction(fYEAR2, DashboardDataType.NUMBER);
    registerFunction(hOUR, DashboardDataType.NUMBER);
    registerFunction(iSEMPTY, DashboardDataType.BOOLEAN1);
    // IF has no fixed type; its helper works the type out from the two branches.
    registerFunction(iF, new IfDataTypeInferenceHelper());
    registerFunction(iSDATE, DashboardDataType.BOOLEAN1);
    registerFunction(iSDATETIME, DashboardDataType.BOOLEAN1);
    registerFunction(iSNUMBER, DashboardDataType.BOOLEAN1);
    registerFunction(iSTEXT, DashboardDataType.BOOLEAN1);
    registerFunction(iSTIME, DashboardDataType.BOOLEAN1);
    registerFunction(lEN, DashboardDataType.NUMBER);
    registerFunction(lOG, DashboardDataType.NUMBER);
    registerFunction(lOG10, DashboardDataType.NUMBER);
    registerFunction(lOWER, DashboardDataType.STRING1);
    registerFunction(mID, DashboardDataType.STRING1);
    registerFunction(mILLISECOND, DashboardDataType.NUMBER);
    registerFunction(mINUTE, DashboardDataType.NUMBER);
    registerFunction(mOD, DashboardDataType.NUMBER);
    registerFunction(mONTH, DashboardDataType.NUMBER);
    registerFunction(mONTHNAME, DashboardDataType.STRING1);
    registerFunction(mONTHSHORTNAME, DashboardDataType.STRING1);
    registerFunction(nOT, DashboardDataType.BOOLEAN1);
    registerFunction(nOW, DashboardDataType.DATE_TIME);
    registerFunction(oR, DashboardDataType.BOOLEAN1);
    registerFunction(qUARTER, DashboardDataType.NUMBER);
    registerFunction(rAND, DashboardDataType.NUMBER);
    registerFunction(rANDBETWEEN, DashboardDataType.NUMBER);
    registerFunction(rEPLACE, DashboardDataType.STRING1);
    registerFunction(sECOND, DashboardDataType.NUMBER);
    registerFunction(sEMESTER, DashboardDataType.NUMBER);
    registerFunction(sIGN, DashboardDataType.NUMBER);
    registerFunction(sORTINTERVAL, DashboardDataType.STRING1);
    registerFunction(sQRT, DashboardDataType.NUMBER);
    registerFunction(tIME, DashboardDataType.TIME);
    registerFunction(tODAY, DashboardDataType.DATE);
    registerFunction(tRIM, DashboardDataType.STRING1);
    registerFunction(tRUE, DashboardDataType.BOOLEAN1);
    registerFunction(tRUNC, DashboardDataType.NUMBER);
    registerFunction(uPPER, DashboardDataType.STRING1);
    registerFunction(wEEKDAY, DashboardDataType.NUMBER);
    registerFunction(wEEKNUM, DashboardDataType.NUMBER);
    registerFunction(yEAR, DashboardDataType.NUMBER);
  }
  
  private static void registerFunction(String functionName, IDashboardDataTypeInferable typeInferenceHelper)
  {
    // Registering the same name twice puts it in allFunctions twice, while the map keeps only the
    // last mapping.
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
   * Only the nine listed types are accepted; any other value throws. A null argument throws
   * NullPointerException at the switch.
   */
  public static String getAggregateFunction(DashboardAggregationType aggregationType)
  {
    switch (aggregationType)
    {
      case COUNT_ROWS: return aGG_COUNT;
      case COUNT_NON_EMPTY: return aGG_COUNT_NON_EMPTY;
      case COUNT_DISTINCT: return aGG_COUNT_DISTINCT;
      case MIN: return aGG_MIN;
      case MAX: return aGG_MAX;
      case SUM: return aGG_SUM;
      case AVG: return aGG_AVERAGE;
      case ST_DEV: return aGG_STD_DEV;
      case VARIANCE: return aGG_VARIANCE;
      default: 
        throw new RuntimeException("Unknown aggregation type " + aggregationType);
    }
  }
  
  public static DashboardAggregationType getDashboardAggregationType(String function)
  {
    return DashboardEnumDeserialization.readAggregationType(function);
  }
  
  /**
   * The match is exact and case sensitive, using a linear scan over the nine aggregate names.
   */
  public static boolean isAggregateFunction(String name)
  {
    return aGGREGATE_FUNCTIONS.indexOf(name) >= 0;
  }
  
  /**
  * This can be either a {DashboardDataType} or an instance of
  * an {IDashboardDataTypeInferable} class.
  * @param functionName 
  * @return null if unknown function or no fixed return type.
  */
  public static Object getFunctionReturnTypeMapping(String functionName)
  {
    // A null result cannot tell an unknown name from EMPTY; check allFunctions to see whether the
    // name is registered.
    return functionRegistry.get(functionName);
  }
}
