/*
 * Declares the browsing calls over an XMLA cube: cube info, dimensions, hierarchies, levels,
 * measure groups, measures and sets, plus a search over dimension elements. Each call takes the
 * data layer context and its own editor request type and returns a TaskHandle. Results go to a
 * typed success block and failures go to the shared error block.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.controls.Action__1;
import com.lorvotor.reportplus.datalayer.api.BaseXmlaEditorRequest;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.api.XmlaCubeInfo;
import com.lorvotor.reportplus.datalayer.api.XmlaEditorHierarchiesRequest;
import com.lorvotor.reportplus.datalayer.api.XmlaEditorHierarchyLevelsRequest;
import com.lorvotor.reportplus.datalayer.api.XmlaEditorMeasureGroupsRequest;
import com.lorvotor.reportplus.datalayer.api.XmlaEditorMeasuresRequest;
import com.lorvotor.reportplus.datalayer.api.XmlaEditorSearchRequest;
import com.lorvotor.reportplus.datalayer.api.XmlaEditorSetsRequest;

public interface IXmlaDimensionsAndMeasures
{
	/**
	 * Cube info is answered through a generic Action__1 callback rather than a dedicated success
	 * block type.
	 */
	TaskHandle getCubeInfo(IDataLayerContext context, BaseXmlaEditorRequest request, Action__1<XmlaCubeInfo> success, DataLayerErrorBlock error);
	/**
	 * Every list call here except the search takes an iterateAll flag alongside its request.
	 */
	TaskHandle getDimensions(IDataLayerContext context, BaseXmlaEditorRequest request, boolean iterateAll, DataLayerXmlaDimensionListSuccessBlock success, DataLayerErrorBlock error);
	TaskHandle getHierarchies(IDataLayerContext context, XmlaEditorHierarchiesRequest request, boolean iterateAll, DataLayerXmlaHierarchyListSuccessBlock success, DataLayerErrorBlock error);
	TaskHandle getHierarchyLevels(IDataLayerContext context, XmlaEditorHierarchyLevelsRequest request, boolean iterateAll, DataLayerXmlaLevelListSuccessBlock success, DataLayerErrorBlock error);
	/**
	 * Search takes a useUserFriendlyNames flag instead of iterateAll and answers through a generic
	 * object success block.
	 */
	TaskHandle searchDimensionElements(IDataLayerContext context, XmlaEditorSearchRequest request, boolean useUserFriendlyNames, DataLayerObjectSuccessBlock success, DataLayerErrorBlock error);
	TaskHandle getMeasureGroups(IDataLayerContext context, XmlaEditorMeasureGroupsRequest request, boolean iterateAll, DataLayerXmlaMeasureGroupListSuccessBlock success, DataLayerErrorBlock error);
	TaskHandle getMeasures(IDataLayerContext context, XmlaEditorMeasuresRequest request, boolean iterateAll, DataLayerXmlaMeasureListSuccessBlock success, DataLayerErrorBlock error);
	TaskHandle getSets(IDataLayerContext context, XmlaEditorSetsRequest request, boolean iterateAll, DataLayerXmlaSetListSuccessBlock success, DataLayerErrorBlock error);
}
