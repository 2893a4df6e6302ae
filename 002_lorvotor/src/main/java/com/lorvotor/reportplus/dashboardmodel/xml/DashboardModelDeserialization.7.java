package com.lorvotor.reportplus.dashboardmodel.xml;

import com.lorvotor.controls.CPMKFormattingType;
import com.lorvotor.reportplus.dashboardmodel.DashboardEnumDeserialization;
import com.lorvotor.reportplus.dashboardmodel.LinearGaugeVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.LinearRegressionTransformation;
import com.lorvotor.reportplus.dashboardmodel.MLPostTransformation;
import com.lorvotor.reportplus.dashboardmodel.MapBaseVisualizationSettings;
import com.lorvotor.reportplus.dashboardmodel.MapVisualizationSettings;
import com.lorvotor.reportplus.dashboardmodel.MeasureColumnSpec;
import com.lorvotor.reportplus.dashboardmodel.NumberFilter;
import com.lorvotor.reportplus.dashboardmodel.NumberFormattingSpec;
import com.lorvotor.reportplus.dashboardmodel.OutliersTransformation;
import com.lorvotor.reportplus.dashboardmodel.ParameterBasedHierarchyGlobalFilter;
import com.lorvotor.reportplus.dashboardmodel.ParameterBindingSource;
import com.lorvotor.reportplus.dashboardmodel.ParameterMapping;
import com.lorvotor.reportplus.dashboardmodel.ParentChildHierarchyGlobalFilter;
import com.lorvotor.reportplus.dashboardmodel.PivotVisualizationDataSpec;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Static readers that build dashboard model objects from DOM nodes. Each reader takes the node for
 * one element plus a resolver object, which it hands unchanged to the NativeXmlUtility XPath
 * helpers. Child elements are located by name, so the order of setter calls inside a reader does
 * not depend on element order in the document.
 */
public class DashboardModelDeserialization {
	

	private static LinearGaugeVisualizationDataSpec readLinearGaugeVisualizationDataSpecType(Node nav, Object nsResolver)
	{
		// A null node yields null. This lets callers pass the result of selectSingleNode straight
		// in and treat a missing child element as a null property. The readers below follow the
		// same rule.
		if (nav == null) return null;
		LinearGaugeVisualizationDataSpec linearGaugeVisualizationDataSpec = new LinearGaugeVisualizationDataSpec();
		// AdHocFields is nullable, so a missing element stays null and can be told apart from 0.
		// FormatVersion is not nullable and falls back to 0.
		linearGaugeVisualizationDataSpec.setAdHocFields(NativeXmlUtility.readIntNullable(NativeXmlUtility.evaluateXPath(nav, nsResolver, "AdHocFields", null)));
		linearGaugeVisualizationDataSpec.setFormatVersion(NativeXmlUtility.readInt(NativeXmlUtility.evaluateXPath(nav, nsResolver, "FormatVersion", null), 0));
		{
			// List items are appended in document order to the collection the new object already
			// exposes, so duplicates are kept and nothing is sorted.
			NodeList adHocExpandedElementsValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "AdHocExpandedElements", "AdHocExpandedElement");
			int adHocExpandedElementsCount = adHocExpandedElementsValues.getLength();
			for (int i = 0; i < adHocExpandedElementsCount; ++i)
			{
				Node nodeNav = adHocExpandedElementsValues.item(i);
				linearGaugeVisualizationDataSpec.getAdHocExpandedElements().add(readAdHocExpandedElementType(nodeNav, nsResolver));
			}
		}
		{
			NodeList rowsValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "Rows", "Row");
			int rowsCount = rowsValues.getLength();
			for (int i = 0; i < rowsCount; ++i)
			{
				Node nodeNav = rowsValues.item(i);
				linearGaugeVisualizationDataSpec.getRows().add(readDimensionColumnSpecType(nodeNav, nsResolver));
			}
		}
		{
			// Both the wrapper and its items are named Value. The single measure still arrives as
			// a list, so the list can hold zero or several entries.
			NodeList valueValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "Value", "Value");
			int valueCount = valueValues.getLength();
			for (int i = 0; i < valueCount; ++i)
			{
				Node nodeNav = valueValues.item(i);
				linearGaugeVisualizationDataSpec.getValue().add(readMeasureColumnSpecType(nodeNav, nsResolver));
			}
		}
		{
			// Target reuses the Value item name under its own wrapper. Both lists are read as
			// measures but fill separate collections.
			NodeList targetValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "Target", "Value");
			int targetCount = targetValues.getLength();
			for (int i = 0; i < targetCount; ++i)
			{
				Node nodeNav = targetValues.item(i);
				linearGaugeVisualizationDataSpec.getTarget().add(readMeasureColumnSpecType(nodeNav, nsResolver));
			}
		}
		return linearGaugeVisualizationDataSpec;
	}

	private static LinearRegressionTransformation readLinearRegressionTransformationType(Node nav, Object nsResolver)
	{
		if (nav == null) return null;
		LinearRegressionTransformation linearRegressionTransformation = new LinearRegressionTransformation();
		linearRegressionTransformation.setPeriodsToForecast(NativeXmlUtility.readInt(NativeXmlUtility.evaluateXPath(nav, nsResolver, "PeriodsToForecast", null), 0));
		linearRegressionTransformation.setIncludeBounds(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "IncludeBounds", null)));
		linearRegressionTransformation.setDisplayR2(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "DisplayR2", null)));
		return linearRegressionTransformation;
	}

	private static MapBaseVisualizationSettings readMapBaseVisualizationSettingsType(Node nav, Object nsResolver)
	{
		if (nav == null) return null;
		String instanceType = NativeXmlUtility.getXsiType(nav, nsResolver);
		// The concrete reader is chosen by the element's xsi:type name, and the match is exact and
		// case-sensitive. A new map settings subtype needs its own branch here, or documents that
		// use it will fail to load.
		if (instanceType.equals("HeatMapVisualizationSettingsType"))
		{
			return readHeatMapVisualizationSettingsType(nav, nsResolver);
		}
		else if (instanceType.equals("MapVisualizationSettingsType"))
		{
			return readMapVisualizationSettingsType(nav, nsResolver);
		}
		else
		{
			// An unrecognized type stops the whole read with an exception instead of returning
			// null. This keeps a settings type this class cannot map from silently dropping out of
			// the dashboard.
			throw new RuntimeException("Invalid element type: " + instanceType);
		}
	}

	private static MapVisualizationSettings readMapVisualizationSettingsType(Node nav, Object nsResolver)
	{
		if (nav == null) return null;
		MapVisualizationSettings mapVisualizationSettings = new MapVisualizationSettings();
		mapVisualizationSettings.setVisualizationType(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "VisualizationType", null)));
		mapVisualizationSettings.setMapType(DashboardEnumDeserialization.readMapVisualizationType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "MapType", null)));
		mapVisualizationSettings.setLatitudeColumnName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "LatitudeColumnName", null)));
		mapVisualizationSettings.setLongitudeColumnName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "LongitudeColumnName", null)));
		mapVisualizationSettings.setLatitudeLongitudeColumnName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "LatitudeLongitudeColumnName", null)));
		mapVisualizationSettings.setDisplayColumnName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "DisplayColumnName", null)));
		mapVisualizationSettings.setDisplayValueColumnName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "DisplayValueColumnName", null)));
		mapVisualizationSettings.setDisplayValueColor(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "DisplayValueColor", null)));
		mapVisualizationSettings.setLocationType(DashboardEnumDeserialization.readMapLocationType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "LocationType", null)));
		mapVisualizationSettings.setGeolocationColumnName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "GeolocationColumnName", null)));
		return mapVisualizationSettings;
	}

	/**
	 * A measure can carry a summarization field, an XMLA measure, or both. Each is read
	 * independently, and an absent child leaves that property null.
	 */
	private static MeasureColumnSpec readMeasureColumnSpecType(Node nav, Object nsResolver)
	{
		if (nav == null) return null;
		MeasureColumnSpec measureColumnSpec = new MeasureColumnSpec();
		measureColumnSpec.setSummarizationField(readSummarizationValueFieldType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "SummarizationField"), nsResolver));
		measureColumnSpec.setXmlaMeasure(readXmlaMeasureType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "XmlaMeasure"), nsResolver));
		return measureColumnSpec;
	}

	private static MLPostTransformation readMLPostTransformationType(Node nav, Object nsResolver)
	{
		if (nav == null) return null;
		MLPostTransformation mLPostTransformation = new MLPostTransformation();
		mLPostTransformation.setDataProcessingTask(readDataProcessingTaskType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "DataProcessingTask"), nsResolver));
		// AppendResults is false when absent. The default is passed explicitly, unlike the other
		// flags in this class.
		mLPostTransformation.setAppendResults(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "AppendResults", null), false));
		return mLPostTransformation;
	}

	private static NumberFilter readNumberFilterType(Node nav, Object nsResolver)
	{
		if (nav == null) return null;
		NumberFilter numberFilter = new NumberFilter();
		numberFilter.setFilterType(DashboardEnumDeserialization.readFilterEnumType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "FilterType", null)));
		{
			NodeList selectedValuesValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "SelectedValues", "FilterValue");
			int selectedValuesCount = selectedValuesValues.getLength();
			for (int i = 0; i < selectedValuesCount; ++i)
			{
				Node nodeNav = selectedValuesValues.item(i);
				numberFilter.getSelectedValues().add(readFilterValueType(nodeNav, nsResolver));
			}
		}
		numberFilter.setRuleType(DashboardEnumDeserialization.readNumberRuleType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "RuleType", null)));
		// Value is nullable, so a rule with no Value element keeps null instead of 0.
		numberFilter.setValue(NativeXmlUtility.readDoubleNullable(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Value", null)));
		return numberFilter;
	}

	private static NumberFormattingSpec readNumberFormattingSpecType(Node nav, Object nsResolver)
	{
		if (nav == null) return null;
		NumberFormattingSpec numberFormattingSpec = new NumberFormattingSpec();
		numberFormattingSpec.setFormatType(DashboardEnumDeserialization.readNumberFormattingType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "FormatType", null)));
		// A missing DecimalDigits element gives two decimal places, not zero. This is the only
		// numeric default in this class other than 0.
		numberFormattingSpec.setDecimalDigits(NativeXmlUtility.readInt(NativeXmlUtility.evaluateXPath(nav, nsResolver, "DecimalDigits", null), 2));
		numberFormattingSpec.setShowGroupingSeparator(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "ShowGroupingSeparator", null)));
		numberFormattingSpec.setCurrencySymbol(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "CurrencySymbol", null)));
		numberFormattingSpec.setNegativeFormat(DashboardEnumDeserialization.readNegativeFormatType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "NegativeFormat", null)));
		// ApplyMkFormat is a plain flag in the XML but becomes an enum on the model. True maps to
		// AUTO. False leaves MKFormat at whatever the new spec already holds, so setMKFormat is
		// never called with a "no format" value.
		boolean applyMkFormat = NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "ApplyMkFormat", null));
		if (applyMkFormat)
			numberFormattingSpec.setMKFormat(CPMKFormattingType.AUTO);
			
		return numberFormattingSpec;
	}

	/**
	 * This transformation has no child values, so only the presence of the node matters. A
	 * non-null node always yields a fresh instance.
	 */
	private static OutliersTransformation readOutliersTransformationType(Node nav, Object nsResolver)
	{
		if (nav == null) return null;
		OutliersTransformation outliersTransformation = new OutliersTransformation();
		return outliersTransformation;
	}

	/**
	 * The opening fields (Id through SelectedFieldName) match
	 * readParentChildHierarchyGlobalFilterType. A change to one reader's common fields needs the
	 * same change in the other.
	 */
	private static ParameterBasedHierarchyGlobalFilter readParameterBasedHierarchyGlobalFilterType(Node nav, Object nsResolver)
	{
		if (nav == null) return null;
		ParameterBasedHierarchyGlobalFilter parameterBasedHierarchyGlobalFilter = new ParameterBasedHierarchyGlobalFilter();
		parameterBasedHierarchyGlobalFilter.setId(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Id", null)));
		parameterBasedHierarchyGlobalFilter.setTitle(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Title", null)));
		parameterBasedHierarchyGlobalFilter.setIsDynamic(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "IsDynamic", null)));
		parameterBasedHierarchyGlobalFilter.setAllowMultipleSelection(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "AllowMultipleSelection", null)));
		parameterBasedHierarchyGlobalFilter.setAllowEmptySelection(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "AllowEmptySelection", null)));
		// SortByLabel defaults to true when absent. The other flags in this filter use the
		// one-argument readBool, so keep this default when copying code between the hierarchy
		// filter readers.
		parameterBasedHierarchyGlobalFilter.setSortByLabel(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "SortByLabel", null), true));
		{
			// No item element name is passed, so the selection rests on the SelectedItem name
			// alone. Every other list in this class uses a wrapper-and-item pair.
			NodeList selectedItemValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "SelectedItem", null);
			int selectedItemCount = selectedItemValues.getLength();
			for (int i = 0; i < selectedItemCount; ++i)
			{
				Node nodeNav = selectedItemValues.item(i);
				parameterBasedHierarchyGlobalFilter.getSelectedItems().add(readGlobalFilterSelectedItemType(nodeNav, nsResolver));
			}
		}
		parameterBasedHierarchyGlobalFilter.setDataSpec(readTabularDataSpecType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "DataSpec"), nsResolver));
		parameterBasedHierarchyGlobalFilter.setSelectedFieldName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "SelectedFieldName", null)));
		{
			NodeList expansionParametersValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "ExpansionParameters", "ParameterMapping");
			int expansionParametersCount = expansionParametersValues.getLength();
			for (int i = 0; i < expansionParametersCount; ++i)
			{
				Node nodeNav = expansionParametersValues.item(i);
				parameterBasedHierarchyGlobalFilter.getExpansionParameters().add(readParameterMappingType(nodeNav, nsResolver));
			}
		}
		return parameterBasedHierarchyGlobalFilter;
	}

	private static ParameterBindingSource readParameterBindingSourceType(Node nav, Object nsResolver)
	{
		if (nav == null) return null;
		ParameterBindingSource parameterBindingSource = new ParameterBindingSource();
		parameterBindingSource.setParameterName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "ParameterName", null)));
		return parameterBindingSource;
	}

	private static ParameterMapping readParameterMappingType(Node nav, Object nsResolver)
	{
		if (nav == null) return null;
		ParameterMapping parameterMapping = new ParameterMapping();
		parameterMapping.setParameterName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "ParameterName", null)));
		parameterMapping.setFieldName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "FieldName", null)));
		// FixedValue is read through readObject, so its type comes from the XML rather than being
		// fixed to a string.
		parameterMapping.setFixedValue(readObject(NativeXmlUtility.selectSingleNode(nav, nsResolver, "FixedValue"), nsResolver));
		return parameterMapping;
	}

	private static ParentChildHierarchyGlobalFilter readParentChildHierarchyGlobalFilterType(Node nav, Object nsResolver)
	{
		if (nav == null) return null;
		ParentChildHierarchyGlobalFilter parentChildHierarchyGlobalFilter = new ParentChildHierarchyGlobalFilter();
		parentChildHierarchyGlobalFilter.setId(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Id", null)));
		parentChildHierarchyGlobalFilter.setTitle(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Title", null)));
		parentChildHierarchyGlobalFilter.setIsDynamic(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "IsDynamic", null)));
		parentChildHierarchyGlobalFilter.setAllowMultipleSelection(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "AllowMultipleSelection", null)));
		parentChildHierarchyGlobalFilter.setAllowEmptySelection(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "AllowEmptySelection", null)));
		// SortByLabel defaults to true here as well, matching the parameter-based filter reader.
		parentChildHierarchyGlobalFilter.setSortByLabel(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "SortByLabel", null), true));
		{
			// This uses the same single-name selection as the parameter-based filter. The two
			// readers should change together.
			NodeList selectedItemValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "SelectedItem", null);
			int selectedItemCount = selectedItemValues.getLength();
			for (int i = 0; i < selectedItemCount; ++i)
			{
				Node nodeNav = selectedItemValues.item(i);
				parentChildHierarchyGlobalFilter.getSelectedItems().add(readGlobalFilterSelectedItemType(nodeNav, nsResolver));
			}
		}
		parentChildHierarchyGlobalFilter.setDataSpec(readTabularDataSpecType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "DataSpec"), nsResolver));
		parentChildHierarchyGlobalFilter.setSelectedFieldName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "SelectedFieldName", null)));
		parentChildHierarchyGlobalFilter.setParentFieldName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "ParentFieldName", null)));
		parentChildHierarchyGlobalFilter.setChildFieldName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "ChildFieldName", null)));
		// RootParentValue is read as an untyped object, like FixedValue in parameter mappings.
		// This lets the root value match parent field values of any type.
		parentChildHierarchyGlobalFilter.setRootParentValue(readObject(NativeXmlUtility.selectSingleNode(nav, nsResolver, "RootParentValue"), nsResolver));
		return parentChildHierarchyGlobalFilter;
	}

	private static PivotVisualizationDataSpec readPivotVisualizationDataSpecType(Node nav, Object nsResolver)
	{
		if (nav == null) return null;
		PivotVisualizationDataSpec pivotVisualizationDataSpec = new PivotVisualizationDataSpec();
		// As in the linear gauge reader, AdHocFields keeps null for a missing element, while
		// FormatVersion falls back to 0.
		pivotVisualizationDataSpec.setAdHocFields(NativeXmlUtility.readIntNullable(NativeXmlUtility.evaluateXPath(nav, nsResolver, "AdHocFields", null)));
		pivotVisualizationDataSpec.setFormatVersion(NativeXmlUtility.readInt(NativeXmlUtility.evaluateXPath(nav, nsResolver, "FormatVersion", null), 0));
		{
			NodeList adHocExpandedElementsValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "AdHocExpandedElements", "AdHocExpandedElement");
			int adHocExpandedElementsCount = adHocExpandedElementsValues.getLength();
			for (int i = 0; i < adHocExpandedElementsCount; ++i)
			{
				Node nodeNav = adHocExpandedElementsValues.item(i);
				pivotVisualizationDataSpec.getAdHocExpandedElements().add(readAdHocExpandedElementType(nodeNav, nsResolver));
			}
		}
		{
			NodeList rowsValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "Rows", "Row");
			int rowsCount = rowsValues.getLength();
			for (int i = 0; i < rowsCount; ++i)
			{
				Node nodeNav = rowsValues.item(i);
				pivotVisualizationDataSpec.getRows().add(readDimensionColumnSpecType(nodeNav, nsResolver));
			}
		}
		{
			// Columns are read with the same dimension reader as Rows. Only the wrapper and item
			// names tell the two axes apart.
			NodeList columnsValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "Columns", "Column");
			int columnsCount = columnsValues.getLength();
			for (int i = 0; i < columnsCount; ++i)
			{
				Node nodeNav = columnsValues.item(i);
				pivotVisualizationDataSpec.getColumns().add(readDimensionColumnSpecType(nodeNav, nsResolver));
			}
		}
		{
			NodeList valuesValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "Values", "Value");
			int valuesCount = valuesValues.getLength();
			for (int i = 0; i < valuesCount; ++i)
			{
				Node nodeNav = valuesValues.item(i);
				pivotVisualizationDataSpec.getValues().add(readMeasureColumnSpecType(nodeNav, nsResolver));
			}
		}
		pivotVisualizationDataSpec.setShowGrandTotals(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "ShowGrandTotals", null)));
		return pivotVisualizationDataSpec;
	}

}
