package com.lorvotor.reportplus.datalayer.api;

import com.lorvotor.controls.Action__1;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerXmlaDimensionElementListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerXmlaDimensionListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerXmlaHierarchyListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerXmlaLevelListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerXmlaMeasureGroupListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerXmlaMeasureListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerXmlaSetListSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;

/**
 * @interface
 * @hideconstructor
 * @description
 * This interface provides capabilities to assist with XMLA-based data source operations.
*/
public interface IXmlaEditorSupport
{
	/** Reads relevant information for a specified item. */
TaskHandle getCubeInfo(IDataLayerContext context,  BaseXmlaEditorRequest request,  Action__1<XmlaCubeInfo> successBlock,  DataLayerErrorBlock errorBlock);
	/** Gets the list of dimensions in the current cube. */
TaskHandle getDimensions(IDataLayerContext context,  BaseXmlaEditorRequest request,  DataLayerXmlaDimensionListSuccessBlock successBlock,  DataLayerErrorBlock errorBlock);
	/** Gets the list of measure groups in the current cube. */
TaskHandle getMeasureGroups(IDataLayerContext context,  XmlaEditorMeasureGroupsRequest request,  DataLayerXmlaMeasureGroupListSuccessBlock successBlock,  DataLayerErrorBlock errorBlock);
	/** Gets the list of measures in the current cube. */
TaskHandle getMeasures(IDataLayerContext context,  XmlaEditorMeasuresRequest request,  DataLayerXmlaMeasureListSuccessBlock successBlock,  DataLayerErrorBlock errorBlock);
	/** Gets the list of hierarchies for the current dimension and cube. */
TaskHandle getHierarchies(IDataLayerContext context,  XmlaEditorHierarchiesRequest request,  DataLayerXmlaHierarchyListSuccessBlock successBlock,  DataLayerErrorBlock errorBlock);
	/** Gets the list of sets in the current cube. */
TaskHandle getSets(IDataLayerContext context,  XmlaEditorSetsRequest request,  DataLayerXmlaSetListSuccessBlock successBlock,  DataLayerErrorBlock errorBlock);
	/** Gets the list of hierarchy levels for the current hierarchy */
TaskHandle getHierarchyLevels(IDataLayerContext context,  XmlaEditorHierarchyLevelsRequest request,  DataLayerXmlaLevelListSuccessBlock successBlock,  DataLayerErrorBlock errorBlock);
	/**
 Performs a search within a particular cube/dimension/hierarchy level for members of that dimension.
Lets you retrieve a list of available dimension members corresponding to the search criteria
 */
TaskHandle searchDimensionElements(IDataLayerContext context,  XmlaEditorSearchRequest request,  DataLayerObjectSuccessBlock successBlock,  DataLayerErrorBlock errorBlock);
	/**
	 * Results come only through successBlock or errorBlock, with a TaskHandle returned. Unlike
	 * searchDimensionElements, whose callback takes a plain object, this callback is typed to a
	 * list of dimension elements.
	 */
	TaskHandle getDimensionElementPath(IDataLayerContext context,  XmlaEditorElementPathRequest request,  DataLayerXmlaDimensionElementListSuccessBlock successBlock,  DataLayerErrorBlock errorBlock);
}
