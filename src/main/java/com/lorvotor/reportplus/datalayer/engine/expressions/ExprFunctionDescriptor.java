/*
 * Describes one expression function: its category, name, parameter names and how many arguments it
 * accepts. Both the value constructors and the JSON constructor lowercase each parameter name and
 * localize it once, at construction. isParameterCountValid checks an argument count against the
 * minimum, and against the parameter list length unless unlimited arguments are allowed. toJson
 * writes the raw fields along with localized texts computed at call time.
 */
package com.lorvotor.reportplus.datalayer.engine.expressions;

import com.lorvotor.controls.StringHelper;
import com.lorvotor.reportplus.dashboardmodel.IDashboardModelObject;
import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerLocalizeUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class ExprFunctionDescriptor implements IDashboardModelObject
{
	private String category;
	private String functionName;
	/**
	 * Held by reference, not copied, so a caller that later adds to the list it passed also
	 * changes getMaxParameterCount; null counts as zero parameters.
	 */
	private ArrayList<String> parameterNames;
	private int minParameters;
	private ArrayList<String> localizedParameterNames;
	/**
	 * When true, the parameter list length stops being an upper bound and only minParameters is
	 * checked.
	 */
	private boolean allowUnlimitedParameters = false;
	private boolean _isEnabled;
	
	public ExprFunctionDescriptor(String category, String functionName, ArrayList<String> parameterNames, int minParameters, boolean allowUnlimitedParameters)
	{
		// The four-argument constructor runs first and leaves the flag false, so it must be
		// assigned after the delegation.
		this(category, functionName, parameterNames, minParameters);
		this.allowUnlimitedParameters = allowUnlimitedParameters;
	}
	
	public ExprFunctionDescriptor(String category, String functionName, ArrayList<String> parameterNames, int minParameters)
	{
		this.category = category;
		this.functionName = functionName;
		this.parameterNames = parameterNames;
		this.minParameters = minParameters;
		
		this.localizedParameterNames = new ArrayList<String>();

		if (parameterNames != null)
		{
			for (int i = 0; i < parameterNames.size(); i++)
			{
				String param = parameterNames.get(i);
				// The name is lowercased before the lookup, so names in any case share one
				// localization key; the result keeps the order and length of parameterNames.
				this.localizedParameterNames.add(NativeDataLayerLocalizeUtil.localize(StringHelper.toLowerCaseInvariant(param)));
			}
		}
		
		this.setIsEnabled(true);
	}
	
	@SuppressWarnings("rawtypes")
	public ExprFunctionDescriptor(HashMap json)
	{
		this.category = JsonUtility.loadString(json, "categoryName");
		this.functionName = JsonUtility.loadString(json, "name");
		this.parameterNames = JsonUtility.loadStringList(json, "parameterNames");
		this.minParameters = JsonUtility.loadInt(json, "minParameterCount");
		this.allowUnlimitedParameters = JsonUtility.loadBool(json, "allowUnlimitedParameters");
		
		this.localizedParameterNames = new ArrayList<String>();

		if (parameterNames != null)
		{
			for (int i = 0; i < parameterNames.size(); i++)
			{
				String param = parameterNames.get(i);
				this.localizedParameterNames.add(NativeDataLayerLocalizeUtil.localize(StringHelper.toLowerCaseInvariant(param)));
			}
		}
		
		this.setIsEnabled(true);		
	}
	
	

	public String getName() 
	{
		return this.functionName;
	}
	
	private int getMinParameterCount()
	{
		return minParameters;
	}

	@SuppressWarnings("unused")
	private int getMaxParameterCount()
	{
		// The upper bound is just the number of named parameters, so a null list and an empty list
		// both give 0.
		return this.parameterNames == null ? 0 : parameterNames.size();
	}
	
	public String getFunctionDescription()
	{
		// The localization key is "ExpHelp" joined to functionName after
		// NativeExprUtility.toUpperFirst, so it follows the function name rather than any stored
		// text.
		return NativeDataLayerLocalizeUtil.localize("ExpHelp" + NativeExprUtility.toUpperFirst(functionName));
	}
	
	public ArrayList<String> getLocalizedParameterNames()
	{
		return this.localizedParameterNames;
	}
	
	public String getCategoryName()
	{
		return this.category;
	}
	
	public String getLocalizedCategoryName()
	{
		return NativeDataLayerLocalizeUtil.localize("ExpCategory" + NativeExprUtility.toUpperFirst(this.category));
	}
	
	public boolean setIsEnabled(boolean value)
	{
		_isEnabled = value;
		return value;
	}
	
	public boolean getIsEnabled()
	{
		return _isEnabled;
	}

	/**
	 * Examples: three parameters with minimum 3 accept only 3; two parameters with minimum 2 and
	 * unlimited arguments accept 2 or 7 but not 1; a null list with minimum 0 accepts only 0.
	 */
	public boolean isParameterCountValid(int parameterCount)
	{
		if (parameterCount >= this.getMinParameterCount() && (parameterCount <= this.getMaxParameterCount() || this.allowUnlimitedParameters))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	@Override
	public Object clone() {
		ExprFunctionDescriptor dup = new ExprFunctionDescriptor(
			this.category, this.functionName, this.parameterNames, this.minParameters, this.allowUnlimitedParameters
		);
		return dup;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public HashMap toJson() {
		HashMap json = new HashMap();
		JsonUtility.saveObject(json, "_type", JsonUtility.getClassTypeName(this));
		JsonUtility.saveObject(json, "categoryName", this.getCategoryName());
		JsonUtility.saveObject(json, "localizedCategoryName", this.getLocalizedCategoryName());
		JsonUtility.saveObject(json, "name", this.getName());
		JsonUtility.saveObject(json, "functionDescription", this.getFunctionDescription());
		JsonUtility.saveStringList(json, "parameterNames", this.parameterNames);
		JsonUtility.saveInt(json, "minParameterCount", this.getMinParameterCount());
		JsonUtility.saveInt(json, "maxParameterCount", this.getMaxParameterCount());
		JsonUtility.saveStringList(json, "localizedParameterNames", this.getLocalizedParameterNames());
		JsonUtility.saveBool(json, "allowUnlimitedParameters", this.allowUnlimitedParameters);
		return json;
	}
}
