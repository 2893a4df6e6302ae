/*
 * Holds one conditional formatting setup: optional minimum and maximum bounds, a rule input type,
 * a formatting style and a list of rule definitions. Instances come from the default constructor,
 * from the copy constructor that clone uses, or from a JSON map through the map constructor and
 * fromJson, and toJson writes the same keys back. The map constructor also accepts an older layout
 * under a "Bands" key and turns its bands into numeric rules through resolveRuleFromBand. The rule
 * input type is read before the definitions because it decides which definition subclass each
 * saved entry becomes.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.ArrayList;
import java.util.HashMap;

@JavaCSEManaged
public class ConditionalFormattingSpec implements IDashboardModelObject {
	private Bound _minimum;
	/**
	 * @return the minimum
	 */
	@CSEManagedGetter("Minimum")
	public Bound setMinimum(Bound value)
	{
		// Each setter stores the value and also returns it, so a call can sit inside an
		// expression.
		return _minimum = value;
	}
	public Bound getMinimum()
	{
			return _minimum;
	}
	private Bound _maximum;
	/**
	 * @return the maximum
	 */
	@CSEManagedGetter("Maximum")
	public Bound setMaximum(Bound value)
	{
		return _maximum = value;
	}
	public Bound getMaximum()
	{
			return _maximum;
	}
	private ConditionalFormattingInputType _ruleInputType = ConditionalFormattingInputType.__DEFAULT;
	/**
	 * @return the conditionalFormattingInputType
	 */
	@CSEManagedGetter("RuleInputType")
	public ConditionalFormattingInputType setRuleInputType(ConditionalFormattingInputType value)
	{
		return _ruleInputType = value;
	}
	public ConditionalFormattingInputType getRuleInputType()
	{
			return _ruleInputType;
	}
	/**
	 * The default and JSON constructors both install an empty list before adding anything, so
	 * those paths never leave it null; the copy constructor stores whatever CloneListUtils
	 * returns.
	 */
	private ArrayList<ConditionalFormattingDefinition> _definitions;
	/**
	 * @return the definitions
	 */
	@CSEManagedGetter("Definitions")
	public ArrayList<ConditionalFormattingDefinition> setDefinitions(ArrayList<ConditionalFormattingDefinition> value)
	{
		return _definitions = value;
	}
	public ArrayList<ConditionalFormattingDefinition> getDefinitions()
	{
			return _definitions;
	}
	/**
	 * Starts as __DEFAULT (NONE), and the default constructor leaves it there; the JSON
	 * constructor always replaces it, with RULES on the legacy path.
	 */
	private ConditionalFormattingStyle _formattingStyle = ConditionalFormattingStyle.__DEFAULT;
	/**
	 * @return the formattingStyle
	 */
	@CSEManagedGetter("FormattingStyle")
	public ConditionalFormattingStyle setFormattingStyle(ConditionalFormattingStyle value)
	{
		return _formattingStyle = value;
	}
	public ConditionalFormattingStyle getFormattingStyle()
	{
			return _formattingStyle;
	}
	
	// Legacy bands as the XML reader finds them.
	private ArrayList<ConditionalFormattingBand> _bands = new ArrayList<ConditionalFormattingBand>();
	/**
	 * Starts empty on each instance and returns the field itself, so callers that add to it change
	 * this spec.
	 */
	public ArrayList<ConditionalFormattingBand> getBands()
	{
			return _bands;
	}
	
	@JavaCSEManaged
	public ConditionalFormattingSpec() 
	{
		// Minimum and maximum stay null and the style stays NONE; only the list and the input type
		// are set here.
		setDefinitions(new ArrayList<ConditionalFormattingDefinition>());
		setRuleInputType(ConditionalFormattingInputType.PERCENTAGE);
	}	
	
	@JavaCSEManaged
	public ConditionalFormattingSpec(ConditionalFormattingSpec other)
	{
		// Bounds go through CloneUtils and the definitions through CloneListUtils, while the two
		// enum values are copied as they are.
		setMinimum((Bound) CloneUtils.cloneObject(other.getMinimum()));
		setMaximum((Bound) CloneUtils.cloneObject(other.getMaximum()));
		setRuleInputType(other.getRuleInputType());
		setFormattingStyle(other.getFormattingStyle());
		
		setDefinitions((ArrayList<ConditionalFormattingDefinition>) CloneListUtils.cloneList(other.getDefinitions(), new ArrayList<ConditionalFormattingDefinition>()));
	}
	
	@JavaCSEManaged
	public ConditionalFormattingSpec(HashMap json)
	{	
		if (JsonUtility.containsKey(json, "Minimum"))
		{
			setMinimum(new Bound(NativeDataLayerUtility.getJsonObject(json.get("Minimum"))));
		}
		if (JsonUtility.containsKey(json, "Maximum"))
		{
			setMaximum(new Bound(NativeDataLayerUtility.getJsonObject(json.get("Maximum"))));
		}
		// Read first because the definitions loop below picks a subclass from it; the legacy Bands
		// path overwrites it afterwards.
		setRuleInputType(DashboardEnumDeserialization.readConditionalFormattingInputType(JsonUtility.loadString(json, "RuleInputType")));
		
		//Legacy - CustomBands
		if (JsonUtility.containsKey(json, "Bands"))
		{
			ArrayList jsonBands = NativeDataLayerUtility.getJsonList(json, "Bands");
			// Legacy data always becomes RULES with a fresh list, whatever FormattingStyle the map
			// also holds.
			setFormattingStyle(ConditionalFormattingStyle.RULES);
			setDefinitions(new ArrayList<ConditionalFormattingDefinition>());
			if (jsonBands.size() > 0)
			{
				//Legacy - Map from old CustomBands
				ConditionalFormattingBand band1 = new ConditionalFormattingBand(NativeDataLayerUtility.getJsonObject(jsonBands.get(0)));
				ConditionalFormattingBand band2 = new ConditionalFormattingBand(NativeDataLayerUtility.getJsonObject(jsonBands.get(1)));
				ConditionalFormattingBand band3 = new ConditionalFormattingBand(NativeDataLayerUtility.getJsonObject(jsonBands.get(2)));
				
				// Only the first band decides the input type: PERCENTAGE maps to PERCENTAGE, and
				// any other band type maps to NUMBER_VALUE.
				setRuleInputType(band1.getType() == DashboardBandType.PERCENTAGE ? ConditionalFormattingInputType.PERCENTAGE : ConditionalFormattingInputType.NUMBER_VALUE);
				// Example: band values 70 and 30 give value >= 70 with band1's shape and color,
				// value >= 30 with band2's, and value < 30 with band3's, so the last two rules
				// meet at 30.
				getDefinitions().add(resolveRuleFromBand(band1, DashboardNumericRuleOperator.GREATER_THAN_OR_EQUAL, band1.getValue()));
				getDefinitions().add(resolveRuleFromBand(band2, DashboardNumericRuleOperator.GREATER_THAN_OR_EQUAL, band2.getValue()));
				getDefinitions().add(resolveRuleFromBand(band3, DashboardNumericRuleOperator.LESS_THAN, band2.getValue()));
			}
			else
			{
				setRuleInputType(ConditionalFormattingInputType.NUMBER_VALUE);
			}
		}
		else
		{
			// The saved FormattingStyle is kept; a spec saved without one reads as RULES.
			setFormattingStyle(DashboardEnumDeserialization.readConditionalFormattingStyle(JsonUtility.loadString(json, "FormattingStyle", "Rules")));
			// Reset here so that a map without a Definitions key still yields an empty list rather
			// than null.
			setDefinitions(new ArrayList<ConditionalFormattingDefinition>());
			if (JsonUtility.containsKey(json, "Definitions"))
			{
				ArrayList jsonDefinitions = NativeDataLayerUtility.getJsonList(json, "Definitions");
				int jsonListSize = jsonDefinitions.size();
				for (int i = 0; i < jsonListSize; i++)
				{
					// Only the RULES style keeps entries; with NONE, SCALES or BARS every saved
					// definition is skipped and the list stays empty.
					if (getFormattingStyle() == ConditionalFormattingStyle.RULES)
					{
						if (getRuleInputType() == ConditionalFormattingInputType.STRING_VALUE)
						{
							getDefinitions().add(new ConditionalFormattingStringRuleDefinition(NativeDataLayerUtility.getJsonObject(jsonDefinitions.get(i))));
						}
						else if (getRuleInputType() == ConditionalFormattingInputType.DATE_VALUE)
						{
							getDefinitions().add(new ConditionalFormattingDateRuleDefinition(NativeDataLayerUtility.getJsonObject(jsonDefinitions.get(i))));						
						}
						else
						{
							// Every other input type, such as PERCENTAGE or NUMBER_VALUE, is read
							// as a numeric rule.
							getDefinitions().add(new ConditionalFormattingNumberRuleDefinition(NativeDataLayerUtility.getJsonObject(jsonDefinitions.get(i))));
						}
					}
				}
			}
		}
	}
	
	@JavaCSEManaged
	public Object clone()
	{
		return new ConditionalFormattingSpec(this);
	}
	
	@JavaCSEManaged
	public HashMap toJson()
	{
		HashMap json = new HashMap();
		JsonUtility.saveJsonObject(json, "Minimum", getMinimum());
		JsonUtility.saveJsonObject(json, "Maximum", getMaximum());
		JsonUtility.saveObject(json, "RuleInputType", DashboardEnumSerialization.writeConditionalFormattingInputType(getRuleInputType()));
		JsonUtility.saveObject(json, "FormattingStyle", DashboardEnumSerialization.writeConditionalFormattingStyle(getFormattingStyle()));
		// No Bands key is written, so a spec loaded from legacy bands is read back next time
		// through the Definitions path, with style RULES and numeric rules.
		JsonUtility.saveContainer(json, "Definitions", getDefinitions());
		
		return json;
	}
	
	public static ConditionalFormattingSpec fromJson(HashMap json)
	{
		return new ConditionalFormattingSpec(json);
	}
	
	/**
	 * Builds one numeric rule from a band, using the given operator and value, the band's shape as
	 * the icon, and the band's color as the legacy band color type; because the value is a
	 * separate argument, a rule can compare against another band's threshold.
	 */
	public static ConditionalFormattingNumberRuleDefinition resolveRuleFromBand(ConditionalFormattingBand band, DashboardNumericRuleOperator ruleOperator, Number bandValue)
	{
		ConditionalFormattingNumberRuleDefinition ruleDefinition = new ConditionalFormattingNumberRuleDefinition();
		ruleDefinition.setValue(bandValue);
		ruleDefinition.setIcon(band.getShape());
		ruleDefinition.setComparisonOperator(ruleOperator);
		ruleDefinition.setLegacyBandColorType(band.getColor());
		return ruleDefinition;
	}	

}
