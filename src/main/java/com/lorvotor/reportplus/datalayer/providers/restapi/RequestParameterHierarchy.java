/*
 * Chooses which level of a configured hierarchy a REST request asks for and writes that level's
 * name into the URL parameters under "level". The constructor reads an ordered "levels" list and a
 * "dedupFieldNames" map from the JSON entry. process calls maxLevel, which finds the deepest level
 * among the fields being fetched. For pivot table source data requests, maxLevel also runs
 * validateFieldsAndLevel, which may report an error through the error block and make process
 * return false.
 */
package com.lorvotor.reportplus.datalayer.providers.restapi;

import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerLocalizeUtil;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.ReportPlusErrorCode;

import java.util.ArrayList;
import java.util.HashMap;

public class RequestParameterHierarchy extends RestApiRequestParameter implements RestApiRequestParameterFactory
{
	public RequestParameterHierarchy()
	{
		
	}
	
	/**
	 * Builds the parameter from its JSON entry by copying each key of "dedupFieldNames" into a new
	 * map, keeping the values as stored.
	 */
	public RequestParameterHierarchy(HashMap entry)
	{
			super(entry);
			setLevels(JsonUtility.loadStringList(entry, "levels"));
			setLevelDeduplicationFieldName(new HashMap());
			HashMap dedupJson = (HashMap)JsonUtility.loadObject(entry, "dedupFieldNames");
			for(String k : (ArrayList<String>)(ArrayList)NativeDataLayerUtility.getJsonKeysList(dedupJson))
			{
				getLevelDeduplicationFieldName().put(k, dedupJson.get(k));
			}
	}
	
	/**
	 * Order matters: a level's index is its depth, and index 0 is never written to the URL.
	 */
	private ArrayList<String> _levels;
	private ArrayList<String> setLevels(ArrayList<String> value)
	{
			_levels = value;
			return value;
	}
	private ArrayList<String> getLevels()
	{
			return _levels;
	}
	
	/**
	 * Maps a level name to the field name that validateFieldsAndLevel looks for among the fetched
	 * fields, and reports in its error message, for that level.
	 */
	private HashMap _levelDeduplicationFieldName;
	private HashMap setLevelDeduplicationFieldName(HashMap value)
	{
			_levelDeduplicationFieldName = value;
			return value;
	}
	private HashMap getLevelDeduplicationFieldName()
	{
			return _levelDeduplicationFieldName;
	}

	/**
	 * Example: with levels [a, b, c] and the deepest fetched field at level b, maxLevel is 1, so
	 * "level" is set to "b" and true is returned.
	 */
	public boolean process(BuildUrlContext buildUrlContext,DataLayerErrorBlock errorHandler)
	{
		String PTS_REQ = "pivotTableSourceDataRequest";
		int maxLevel = maxLevel(buildUrlContext.getNamesOfFieldsToFetch(), buildUrlContext.getConfiguration(), buildUrlContext.getDataSourceItem().getParameters().getBoolValue(PTS_REQ, false), errorHandler);
		// At level 0 no "level" parameter is added, but the call still succeeds.
		if (maxLevel > 0)
		{
			buildUrlContext.getUrlParameterValues().put("level", getLevels().get(maxLevel));
		}
		// Only a failed validation, signalled by -1, makes this false.
		return (maxLevel >= 0);
	}
	
	/**
	 * Returns the highest index of any fetched field's level, 0 when no field has a level found in
	 * the list, or -1 when validation was asked for and failed.
	 */
	public int maxLevel(ArrayList<String> namesOfFieldsToFetch, RestApiConfiguration configuration, boolean validate, DataLayerErrorBlock errorHandler)
	{
		int maxLevel = 0;
		for(String fieldName : namesOfFieldsToFetch)
		{
			RestApiProviderField apiField = configuration.field(fieldName);
			String fieldLevelName = apiField.getLevel();
			// Fields with no level, or with a level missing from the list, leave the result
			// unchanged.
			if (fieldLevelName == null) continue;
			int fieldLevelIndex = getLevels().indexOf(fieldLevelName);
			if (fieldLevelIndex >= 0)
				if (fieldLevelIndex > maxLevel) maxLevel = fieldLevelIndex;
		}
	
		// Validation is skipped at level 0 and when the caller passes validate as false.
		if (maxLevel > 0 && validate)
		{
			String requestedLevel = getLevels().get(maxLevel);
			return validateFieldsAndLevel(namesOfFieldsToFetch, requestedLevel, configuration, errorHandler) ? maxLevel : -1;
		}
		else
			return maxLevel;
	}
	
	private boolean validateFieldsAndLevel(ArrayList<String> namesOfFieldsToFetch, String requestedLevel, RestApiConfiguration configuration, DataLayerErrorBlock errorHandler)
	{
		// Fetching the level's own required field is enough to pass.
		String requestedLevelRequiredFieldName = (String)getLevelDeduplicationFieldName().get(requestedLevel);
		if (namesOfFieldsToFetch.indexOf(requestedLevelRequiredFieldName) >= 0) return true;
		boolean allAggregatable = true;
		// Otherwise the request passes only if no fetched field is a measure that cannot be
		// aggregated.
		for(String fieldName : namesOfFieldsToFetch)
		{
			RestApiProviderField apiField = configuration.field(fieldName);
			if (apiField.getIsMeasure() && !apiField.getAggregatable())
			{
				allAggregatable = false;
				break;
			}
		}
		if (allAggregatable)
			return true;
	
	    // Lists, in quotes, the required field of the requested level and of every deeper level.
	    // Example: levels [a, b, c] with b requested gives "'fb', 'fc'".
	    String replacement = "";                  
	    int levelIndex = getLevels().indexOf(requestedLevel);                    
	    for (int i = levelIndex; i < getLevels().size(); i++)
	    {
	    	String fieldNameForLevel = (String)getLevelDeduplicationFieldName().get(getLevels().get(i));
	        replacement += "'" + fieldNameForLevel + "'";
	        if (i < getLevels().size() - 1)
	        {
	            replacement += ", ";
	        }
	    }
		
		// Uses the "Many" text when more than one field is listed and the "One" text when the
		// requested level is the last.
		String followingMsg = levelIndex < getLevels().size() - 1 ? NativeStringUtility.replace(NativeDataLayerLocalizeUtil.localize("ToShowTheseDimensionsOtherIsRequiredPart2_Many"), "%@", replacement) : NativeStringUtility.replace(NativeDataLayerLocalizeUtil.localize("ToShowTheseDimensionsOtherIsRequiredPart2_One"), "%@", replacement);
		ReportPlusError error = new ReportPlusError(ReportPlusErrorCode.AGGREGATION_OF_NON_AGGREGATABLE_MEASURE, NativeStringUtility.replace(NativeDataLayerLocalizeUtil.localize("ToShowTheseDimensionsOtherIsRequiredPart1"), "%@", followingMsg), null);
		// levelIndex was found from requestedLevel, so this is that level's required field,
		// attached to the error for the caller.
		String tupleIdFieldName = (String)getLevelDeduplicationFieldName().get(getLevels().get(levelIndex));
		error.addAdditionalInfo(ReportPlusError.ADDITIONAL_INFO_TUPLE_IDENTITY_FIELD_NAME, tupleIdFieldName);
		errorHandler.invoke(error);
		return false;
	}
	
	/**
	 * Factory method that builds a hierarchy parameter from its JSON.
	 */
	public RestApiRequestParameter restApiRequestParameter(HashMap json) {
		return new RequestParameterHierarchy(json);
	}

}
