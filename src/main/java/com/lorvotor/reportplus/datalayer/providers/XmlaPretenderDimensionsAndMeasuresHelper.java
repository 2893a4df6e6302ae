/*
 * Serves an XMLA-style editor's metadata requests (dimensions, hierarchies, levels, measures and
 * search) by mapping a cube from the injected metadata provider. The dimension list is built from
 * the root-name list given to the constructor. Hierarchies, levels and measures each fetch the
 * cube through getCube and map its attributes inside the success callback. Search chains two cube
 * fetches: it collects matching hierarchies first, then adds matching levels to the same map
 * before calling the handler. Results are delivered through the handler blocks.
 */
package com.lorvotor.reportplus.datalayer.providers;

import com.lorvotor.controls.NativeNullableUtility;
import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.controls.ObjectBlock;
import com.lorvotor.controls.StringHelper;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.DashboardDateAggregationType;
import com.lorvotor.reportplus.dashboardmodel.DashboardXmlaDimensionEnumType;
import com.lorvotor.reportplus.dashboardmodel.XmlaDimension;
import com.lorvotor.reportplus.dashboardmodel.XmlaHierarchy;
import com.lorvotor.reportplus.dashboardmodel.XmlaHierarchyLevel;
import com.lorvotor.reportplus.dashboardmodel.XmlaMeasure;
import com.lorvotor.reportplus.datalayer.DataLayerAsyncBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerXmlaDimensionListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerXmlaHierarchyListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerXmlaLevelListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerXmlaMeasureListSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.api.BaseXmlaEditorRequest;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.api.XmlaEditorHierarchiesRequest;
import com.lorvotor.reportplus.datalayer.api.XmlaEditorHierarchyLevelsRequest;
import com.lorvotor.reportplus.datalayer.api.XmlaEditorMeasuresRequest;
import com.lorvotor.reportplus.datalayer.api.XmlaEditorSearchRequest;
import com.lorvotor.reveal.core.mdm.Attribute;
import com.lorvotor.reveal.core.mdm.Cube;
import com.lorvotor.reveal.core.mdm.Dimension;
import com.lorvotor.reveal.core.mdm.IMdmMetadataProvider;
import com.lorvotor.reveal.core.mdm.Measure;

import java.util.ArrayList;
import java.util.HashMap;

public class XmlaPretenderDimensionsAndMeasuresHelper
{
	/**
	 * Root names that become the top-level dimension list. It may be null, which yields an empty
	 * list, and each element is cast to String when read.
	 */
	private ArrayList allDimensionRootsNames;
	/**
	 * Supplies the cube whose attributes feed every request except getDimensions.
	 */
	private IMdmMetadataProvider mdmMetadataProvider;

	public XmlaPretenderDimensionsAndMeasuresHelper(ArrayList allDimensionRootsNames, IMdmMetadataProvider mdmMetadataProvider)
	{
		this.allDimensionRootsNames = allDimensionRootsNames;
		this.mdmMetadataProvider = mdmMetadataProvider;
	}

	/**
	 * Builds one non-queryable REGULAR dimension per root name on the task executor, using the
	 * name as both caption and unique name, without touching the cube. The returned TaskHandle is
	 * newly created and is not passed to the executor.
	 */
	public TaskHandle getDimensions(IDataLayerContext context, final BaseXmlaEditorRequest request, boolean skipCache, final DataLayerXmlaDimensionListSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		final DataLayerXmlaDimensionListSuccessBlock capturedHandler = handler;

		context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock()
		{
			@Override
			public void invoke()
			{
				ArrayList<XmlaDimension> list = new ArrayList<XmlaDimension>();
				if (XmlaPretenderDimensionsAndMeasuresHelper.this.allDimensionRootsNames != null)
				{
					for (int i = 0; i < XmlaPretenderDimensionsAndMeasuresHelper.this.allDimensionRootsNames.size(); i++)
					{
						String rootName = (String)XmlaPretenderDimensionsAndMeasuresHelper.this.allDimensionRootsNames.get(i);
						XmlaDimension dim = new XmlaDimension();
						dim.setCaption(rootName);
						dim.setUniqueName(rootName);
						dim.setDimensionType(DashboardXmlaDimensionEnumType.REGULAR);
						dim.setNotQueryable(true);
						list.add(dim);
					}
				}
				// Reached even when the root list is null, so the handler always gets a list,
				// possibly empty.
				capturedHandler.invoke(list);
			}
		}, errorHandler);

		return new TaskHandle();
	}

	/**
	 * Passes a null search term, so only the dimension filter applies.
	 */
	public TaskHandle getHierarchies(IDataLayerContext context, XmlaEditorHierarchiesRequest request, boolean skipCache, final DataLayerXmlaHierarchyListSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		return getHierarchiesInternal(context, request.getContext(), request.getDataSource(), request.getDataSourceItem(), request.getDimensionUniqueName(), null, handler, errorHandler);
	}

	/**
	 * Shared by getHierarchies and searchDimensionElements. It builds a service locator for this
	 * request, fetches the cube and maps it in the callback. A null dimensionUniqueName means all
	 * dimensions, and a null searchTerm means no name filter.
	 */
	private TaskHandle getHierarchiesInternal(IDataLayerContext context, final IDataLayerRequestContext requestContext, final BaseDataSource dataSource, final BaseDataSourceItem dataSourceItem, final String dimensionUniqueName, final String searchTerm, final DataLayerXmlaHierarchyListSuccessBlock handler, final DataLayerErrorBlock errorHandler)
	{
		final DataLayerXmlaHierarchyListSuccessBlock capturedHandler = handler;
		IMdmMetadataProvider mdmProvider = mdmMetadataProvider;
		return mdmProvider.getCube(context.getServiceLocatorFactory().create(context, requestContext), dataSource, dataSourceItem, new ObjectBlock()
		{
			@Override
			public void invoke(Object cubeObject)
			{
				capturedHandler.invoke(XmlaPretenderDimensionsAndMeasuresHelper.getXmlaHierarchies((Cube)cubeObject, dimensionUniqueName, searchTerm));
			}
		}, errorHandler);
	}

	/**
	 * Keeps only Dimension attributes whose category equals the requested dimension and, when
	 * searching, whose lowercased display name contains the lowercased term. Example: the term
	 * "Cal" becomes "cal" and matches the display name "Fiscal Calendar" through "fiscal
	 * calendar".
	 */
	private static ArrayList<XmlaHierarchy> getXmlaHierarchies(Cube oc, String dimensionUniqueName, String searchTerm)
	{
		ArrayList<XmlaHierarchy> list = new ArrayList<XmlaHierarchy>();
		ArrayList<Attribute> attrs = oc.getAttributes();
		String searchTermLower = searchTerm != null ? StringHelper.toLowerCaseInvariant(searchTerm) : null;
		for (int i = 0; i < attrs.size(); i++)
		{
			Attribute attr = attrs.get(i);
			if (attr instanceof Dimension)
			{
				Dimension dim = (Dimension)attr;
				// A dimension's category serves as its owning dimension's unique name, the same
				// value createXmlaHierarchy stores with setDimensionUniqueName.
				if (dimensionUniqueName == null || dim.getCategory().equals(dimensionUniqueName))
				{
					if (searchTerm == null || NativeStringUtility.contains(StringHelper.toLowerCaseInvariant(dim.getDisplayName()), searchTermLower))
					{
						list.add(createXmlaHierarchy(dim));
					}
				}
			}
		}
		return list;
	}

	private static XmlaHierarchy createXmlaHierarchy(Dimension dim)
	{
		XmlaHierarchy h = new XmlaHierarchy();
		h.setCaption(dim.getDisplayName());
		h.setUniqueName(dim.getId());
		h.setDimensionType(dim.getDimensionType());
		// formatAsDate has three states. Unset leaves the date aggregation alone, true gives DAY
		// and false gives MINUTE.
		if (!NativeNullableUtility.isNull(dim.getFormatAsDate()))
		{
			if (NativeNullableUtility.unwrapBool(dim.getFormatAsDate()))
				h.setDateAggregationType(DashboardDateAggregationType.DAY);
			else
				h.setDateAggregationType(DashboardDateAggregationType.MINUTE);
		}

		h.setDimensionUniqueName(dim.getCategory());
		// Origin is set to 1 only for dimensions that have hierarchy levels.
		if (dim.getHasHierarchy())
			h.setOrigin(1);
		h.setDescription(dim.getDescription());

		return h;
	}

	/**
	 * Passes a null search term, so all levels of the named hierarchy are returned.
	 */
	public TaskHandle getHierarchyLevels(IDataLayerContext context, XmlaEditorHierarchyLevelsRequest request, boolean skipCache, final DataLayerXmlaLevelListSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		return getHierarchyLevelsInternal(context, request.getContext(), request.getDataSource(), request.getDataSourceItem(), request.getHierarchyUniqueName(), null, handler, errorHandler);
	}

	/**
	 * Works like getHierarchiesInternal but maps the cube to levels. A null hierarchyUniqueName
	 * returns the levels of every dimension that has a hierarchy.
	 */
	private TaskHandle getHierarchyLevelsInternal(IDataLayerContext context, final IDataLayerRequestContext requestContext,
			final BaseDataSource dataSource, final BaseDataSourceItem dataSourceItem, final String hierarchyUniqueName, final String searchTerm,
			final DataLayerXmlaLevelListSuccessBlock handler, final DataLayerErrorBlock errorHandler)
	{
		final DataLayerXmlaLevelListSuccessBlock capturedHandler = handler;
		IMdmMetadataProvider mdmProvider = mdmMetadataProvider;
		final BaseDataSourceItem capturedDataSourceItem = dataSourceItem;
		return mdmProvider.getCube(context.getServiceLocatorFactory().create(context, requestContext), dataSource, dataSourceItem, new ObjectBlock()
		{
			@Override
			public void invoke(Object cubeObject)
			{
				capturedHandler.invoke(XmlaPretenderDimensionsAndMeasuresHelper.this.getXmlaHierarchyLevels((Cube)cubeObject, hierarchyUniqueName, searchTerm, capturedDataSourceItem));
			}
		}, errorHandler);
	}

	/**
	 * Only dimensions whose getHasHierarchy is true contribute. Each of their level Dimensions is
	 * emitted with the parent's id as its hierarchy unique name. The search term filters the
	 * levels, not the parent, so a parent whose name matches but whose levels do not adds nothing
	 * here.
	 */
	private ArrayList<XmlaHierarchyLevel> getXmlaHierarchyLevels(Cube cube, String hierarchyUniqueName, String searchTerm, BaseDataSourceItem dsItem)
	{
		ArrayList<XmlaHierarchyLevel> list = new ArrayList<XmlaHierarchyLevel>();
		ArrayList<Attribute> allAttributes = cube.getAttributes();
		String searchTermLower = searchTerm != null ? StringHelper.toLowerCaseInvariant(searchTerm) : null;
		for (Attribute attr : allAttributes)
		{
			if (attr instanceof Dimension)
			{
				Dimension dim = (Dimension)attr;
				if (dim.getHasHierarchy())
				{
					if (hierarchyUniqueName == null || dim.getId().equals(hierarchyUniqueName))
					{
						ArrayList<Dimension> levels = dim.getHierarchyLevels();
						for (int i = 0; i < levels.size(); i++)
						{
							Dimension level = levels.get(i);
							if (searchTerm == null || NativeStringUtility.contains(StringHelper.toLowerCaseInvariant(level.getDisplayName()), searchTermLower))
							{
								list.add(createXmlaHierarchyLevel(level, dim.getId()));
							}
						}
					}
				}
			}
		}
		return list;
	}

	/**
	 * The date aggregation is found by looking up the level id in the map built from the hierarchy
	 * id. Example: for hierarchy "OrderDate", the level id "OrderDate.month" gives MONTH. Every
	 * level is marked not filterable.
	 */
	private XmlaHierarchyLevel createXmlaHierarchyLevel(Dimension level, String hierarchyUniqueName)
	{
		XmlaHierarchyLevel hl = new XmlaHierarchyLevel();
		hl.setCaption(level.getDisplayName());
		hl.setUniqueName(level.getId());
		hl.setHierarchyUniqueName(hierarchyUniqueName);
		hl.setDimensionType(level.getDimensionType());
		hl.setDateAggregationType(XmlaPretenderUtils.dateAggregation(XmlaPretenderUtils.fieldNameToAggregation(hierarchyUniqueName), level.getId()));
		hl.setDimensionUniqueName(level.getCategory());
		hl.setNotFilterable(true);

		return hl;
	}

	/**
	 * Collects the unique names of hierarchies and levels whose display names match the search
	 * term, plus their owning dimensions and hierarchies, through two sequential cube fetches. The
	 * returned handle belongs to the first fetch only.
	 */
	public TaskHandle searchDimensionElements(final IDataLayerContext context, final XmlaEditorSearchRequest request, boolean skipCache, final DataLayerObjectSuccessBlock handler, final DataLayerErrorBlock errorHandler)
	{
		final IDataLayerContext capturedContext = context;
		final XmlaEditorSearchRequest capturedRequest = request;
		final DataLayerObjectSuccessBlock capturedHandler = handler;
		final DataLayerErrorBlock capturedErrorHandler = errorHandler;
		return getHierarchiesInternal(capturedContext, capturedRequest.getContext(), capturedRequest.getDataSource(), capturedRequest.getDataSourceItem(), null, capturedRequest.getSearchTerm(), new DataLayerXmlaHierarchyListSuccessBlock()
		{
			@Override
			public void invoke(ArrayList<XmlaHierarchy> hlist)
			{
				XmlaPretenderDimensionsAndMeasuresHelper.this.processSearchDimensionElementsResult(capturedContext, capturedRequest.getContext(), capturedRequest.getDataSource(), capturedRequest.getDataSourceItem(), capturedRequest.getSearchTerm(), capturedHandler, capturedErrorHandler, hlist);
			}
		}, capturedErrorHandler);
	}

	private void processSearchDimensionElementsResult(IDataLayerContext context, final IDataLayerRequestContext requestContext,
			final BaseDataSource dataSource, final BaseDataSourceItem dataSourceItem, final String searchTerm,
			final DataLayerObjectSuccessBlock handler, final DataLayerErrorBlock errorHandler, ArrayList<XmlaHierarchy> hlist)

	{
		final DataLayerObjectSuccessBlock capturedHandler = handler;

		// Used as a set: the keys are unique names and every value is an empty string, so names
		// found both by the hierarchy pass and by the level pass collapse into one key. Example: a
		// matching hierarchy H in dimension D plus a matching level L of H yields the keys H, D
		// and L.
		final HashMap capturedResult = new HashMap();

		for (XmlaHierarchy h : hlist)
		{
			capturedResult.put(h.getUniqueName(), "");
			capturedResult.put(h.getDimensionUniqueName(), "");
		}

		// The handle of this second fetch is discarded and its errors go to errorHandler. The
		// handler runs only after the levels arrive, so the map holds both passes.
		getHierarchyLevelsInternal(context, requestContext, dataSource, dataSourceItem, null, searchTerm, new DataLayerXmlaLevelListSuccessBlock()
		{
			@Override
			public void invoke(ArrayList<XmlaHierarchyLevel> hLevelList)
			{
				for (int i = 0; i < hLevelList.size(); i++)
				{
					XmlaHierarchyLevel hl = hLevelList.get(i);
					capturedResult.put(hl.getUniqueName(), "");
					capturedResult.put(hl.getHierarchyUniqueName(), "");
					capturedResult.put(hl.getDimensionUniqueName(), "");
				}
				capturedHandler.invoke(capturedResult);
			}
		}, errorHandler);
	}

	/**
	 * Fetches the cube and returns every Measure attribute, with no filtering by the request.
	 */
	public TaskHandle getMeasures(IDataLayerContext context, XmlaEditorMeasuresRequest request, boolean skipCache, final DataLayerXmlaMeasureListSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		final DataLayerXmlaMeasureListSuccessBlock capturedHandler = handler;
		IMdmMetadataProvider mdmProvider = mdmMetadataProvider;
		return mdmProvider.getCube(context.getServiceLocatorFactory().create(context, request.getContext()), request.getDataSource(), request.getDataSourceItem(), new ObjectBlock()
		{
			@Override
			public void invoke(Object cubeObject)
			{
				capturedHandler.invoke(XmlaPretenderDimensionsAndMeasuresHelper.createXmlaMeasures((Cube)cubeObject));
			}
		}, errorHandler);
	}

	/**
	 * Maps each Measure attribute, taking id as unique name, display name as caption and category
	 * as measure group name. Other attributes are skipped, and attribute order is kept.
	 */
	private static ArrayList<XmlaMeasure> createXmlaMeasures(Cube oc)
	{
		ArrayList<XmlaMeasure> list = new ArrayList<XmlaMeasure>();
		ArrayList<Attribute> attrs = oc.getAttributes();
		for (int i = 0; i < attrs.size(); i++)
		{
			Attribute attr = attrs.get(i);
			if (attr instanceof Measure)
			{
				XmlaMeasure m = new XmlaMeasure();
				m.setUniqueName(attr.getId());
				m.setCaption(attr.getDisplayName());
				m.setMeasureGroupName(attr.getCategory());
				m.setDescription(attr.getDescription());

				list.add(m);
			}
		}
		return list;
	}
}
