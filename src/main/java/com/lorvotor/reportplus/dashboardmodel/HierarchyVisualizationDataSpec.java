/*
 * Holds the row dimensions of a hierarchy visualization, plus a nullable count of leading ad-hoc
 * (date) levels and a list of expanded cell paths. The JSON constructor loads these fields, and
 * wiringComplete then migrates specs whose format version is below 2 by reshaping their expanded
 * paths. Column add, insert and remove calls keep the level count consistent with the rows. Expand
 * and contract calls add or remove a path built from the current drill-down path followed by a
 * cell path. Rows, the level count and the expanded list are shared state that most methods read
 * and rewrite.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.controls.NativeNullableUtility;
import com.lorvotor.reportplus.datalayer.DashboardModelUtils;
import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class HierarchyVisualizationDataSpec extends VisualizationDataSpec
{
	/**
	 * Clearing expansions here goes through the tabular clear, which only empties the
	 * expanded-element list.
	 */
	@Override
	protected void removeExpandedElementsExt()
	{
		this.removeExpandedElements_Tabular();
	}

	/**
	 * Null stands for one level: migration and cleanExpansion unwrap null as 1,
	 * isSingleLevelDateHierarchy unwraps it as 0, and a value of 1 or 2 collapsing to a single
	 * level is stored back as null.
	 */
	private Number _adHocFields;
	public Number setAdHocFields(Number value)
	{
		_adHocFields = value;

		return value;
	}
	public Number getAdHocFields()
	{
		return _adHocFields;
	}

	/**
	 * New instances start at the current version, but JSON without the key loads as 0, so loaded
	 * specs are migrated by wiringComplete.
	 */
	private int _formatVersion;
	public int setFormatVersion(int value)
	{
		_formatVersion = value;

		return value;
	}
	public int getFormatVersion()
	{
		return _formatVersion;
	}

	/**
	 * Each element's path is the drill-down path followed by the cell path that was expanded.
	 */
	private ArrayList<AdHocExpandedElement> _adHocExpandedElements;
	public ArrayList<AdHocExpandedElement> setAdHocExpandedElements(ArrayList<AdHocExpandedElement> value)
	{
		_adHocExpandedElements = value;

		return value;
	}
	public ArrayList<AdHocExpandedElement> getAdHocExpandedElements()
	{
		return _adHocExpandedElements;
	}

	private ArrayList<DimensionColumnSpec> _rows;
	public ArrayList<DimensionColumnSpec> setRows(ArrayList<DimensionColumnSpec> value)
	{
		_rows = value;

		return value;
	}
	public ArrayList<DimensionColumnSpec> getRows()
	{
		return _rows;
	}

	protected HierarchyVisualizationDataSpec()
	{
		this.setAdHocExpandedElements(new ArrayList<AdHocExpandedElement>());
		this.setRows(new ArrayList<DimensionColumnSpec>());
		this.setFormatVersion(HV_FORMAT_VERSION_CURRENT);
	}

	/**
	 * Both lists are rebuilt through CloneListUtils into new lists, so list edits on the copy do
	 * not reach the source.
	 */
	protected HierarchyVisualizationDataSpec(HierarchyVisualizationDataSpec other)
	{
		super(other);

		this.setAdHocFields(other.getAdHocFields());
		this.setFormatVersion(other.getFormatVersion());
		this.setAdHocExpandedElements(CloneListUtils.<AdHocExpandedElement, AdHocExpandedElement>cloneList(other.getAdHocExpandedElements(), new ArrayList<AdHocExpandedElement>()));
		this.setRows(CloneListUtils.<DimensionColumnSpec, DimensionColumnSpec>cloneList(other.getRows(), new ArrayList<DimensionColumnSpec>()));
	}

	/**
	 * Missing list keys leave empty lists rather than null, so the getters are safe to iterate
	 * after loading.
	 */
	protected HierarchyVisualizationDataSpec(HashMap json)
	{
		super(json);

		this.setAdHocFields(JsonUtility.loadOptionalInt(json, "AdHocFields"));
		this.setFormatVersion(JsonUtility.loadInt(json, "FormatVersion", 0));
		this.setAdHocExpandedElements(new ArrayList<AdHocExpandedElement>());
		if (JsonUtility.containsKey(json, "AdHocExpandedElements"))
		{
			ArrayList jsonAdHocExpandedElements = NativeDataLayerUtility.<HashMap>getJsonList(json, "AdHocExpandedElements");
			int jsonListSize = jsonAdHocExpandedElements.size();
			for (int i = 0; i < jsonListSize; i++)
			{
				this.getAdHocExpandedElements().add(new AdHocExpandedElement(NativeDataLayerUtility.<HashMap>getJsonObject(jsonAdHocExpandedElements.get(i))));
			}
		}
		this.setRows(new ArrayList<DimensionColumnSpec>());
		if (JsonUtility.containsKey(json, "Rows"))
		{
			ArrayList jsonRows = NativeDataLayerUtility.<HashMap>getJsonList(json, "Rows");
			int jsonListSize1 = jsonRows.size();
			for (int i1 = 0; i1 < jsonListSize1; i1++)
			{
				this.getRows().add(new DimensionColumnSpec(NativeDataLayerUtility.<HashMap>getJsonObject(jsonRows.get(i1))));
			}
		}
	}

	/**
	 * Setting the version to 2 after migrating makes repeated calls do nothing.
	 */
	public void wiringComplete()
	{
		if (this.getFormatVersion() < HV_FORMAT_VERSION_2)
		{
			this.migrateToVersion2();
			this.setFormatVersion(HV_FORMAT_VERSION_2);
		}
	}

	private static final int HV_FORMAT_VERSION_1 = 1;
	private static final int HV_FORMAT_VERSION_2 = 2;
	private static final int HV_FORMAT_VERSION_CURRENT = HV_FORMAT_VERSION_2;
	/**
	 * Only tabular specs are rewritten. Example: AdHocFields 3 with drill-down path ["2020"] has 1
	 * ≤ 2 drill-downs, so each stored path is rebuilt with "2020" in front; a three-element
	 * drill-down path would exceed 2 and drop all drill-downs and expansions.
	 */
	private void migrateToVersion2()
	{
		if (!this.getIsTabular())
		{
			return;
		}
		// A level count of 1 is normalized to null, the form the rest of the class uses for one
		// level.
		if (!NativeNullableUtility.isNullInt(this.getAdHocFields()) && NativeNullableUtility.unwrapInt(this.getAdHocFields()) == 1)
		{
			this.setAdHocFields(null);
		}
		ArrayList<String> ddElems = this.getDrillDownPath_Tabular();
		if (ddElems.size() > 0)
		{
			int unwrappedAdHocFields = NativeNullableUtility.isNullInt(this.getAdHocFields()) ? 1 : NativeNullableUtility.unwrapInt(this.getAdHocFields());
			if (this.isSingleLevelDateHierarchy())
			{
				this.removeExpandedElements_Tabular();
			}
			else if (ddElems.size() > unwrappedAdHocFields - 1)
			{
				// If there are more drilldowns than there is one-less levels in the ad-hoc group, we have a problem.  These aren't
				// re-sortable to pivot with the concepts we have today so we'll have to get rid of them.
				this.removeDrillDownsAndExpansions();
			}
			else
			{
				// Each stored path is treated as a cell path, so the current drill-down path is
				// prefixed to it.
				for (int i = 0; i < this.getAdHocExpandedElements().size(); i++)
				{
					AdHocExpandedElement ee = this.getAdHocExpandedElements().get(i);
					this.getAdHocExpandedElements().set(i, this.createAdHocExpandedElementForCellPath_Tabular(ee.getPath()));
				}
			}
		}
		// Runs even with no drill-down, so old expansion lists are always pruned to the reachable
		// ones.
		this.cleanExpansion();
	}

	/**
	 * Rebuilds the expansion list depth-first from the drill-down path, working on a clone so the
	 * live list is replaced only at the end.
	 */
	private void cleanExpansion()
	{
		int unwrappedAdHocFields = NativeNullableUtility.isNullInt(this.getAdHocFields()) ? 1 : NativeNullableUtility.unwrapInt(this.getAdHocFields());
		ArrayList<AdHocExpandedElement> cleanedList = new ArrayList<AdHocExpandedElement>();
		addExpandedElementsWithPrefix(cleanedList,
			CloneListUtils.<AdHocExpandedElement, AdHocExpandedElement>cloneList(this.getAdHocExpandedElements(), new ArrayList<AdHocExpandedElement>()),
			this.getDrillDownPath_Tabular(),
			unwrappedAdHocFields);
		this.setAdHocExpandedElements(cleanedList);
	}

	/**
	 * Moves the elements that isParent matches to the prefix out of remainingList, drops duplicate
	 * paths, and recurses under each, so parents precede their children and each element is taken
	 * once. Example: maxLength 3 recurses with an empty prefix (0+1<3) but stops at a two-element
	 * prefix (2+1>=3).
	 */
	private static void addExpandedElementsWithPrefix(ArrayList<AdHocExpandedElement> cleanedList, ArrayList<AdHocExpandedElement> remainingList, ArrayList<String> prefix, int maxLength)
	{
		if (prefix.size() + 1 >= maxLength)
		{
			return;
		}
		ArrayList<AdHocExpandedElement> tmpList = new ArrayList<AdHocExpandedElement>();
		int i;
		// The index only advances when nothing is removed, because remove shifts the next element
		// into slot i.
		for (i = 0; i < remainingList.size(); )
		{
			AdHocExpandedElement e = remainingList.get(i);
			if (AdHocExpandedElement.isParent(e.getPath(), prefix))
			{
				// The isParent logic is designed for paths that represent a detail row, but we're dealing here with
				// rows that have a level higher than that.  If we find identical matching rows, that will represent a
				// differing detail row matching the prefix, so we don't want duplicates in our output
				if (!AdHocExpandedElement.isPathInList(tmpList, e))
				{
					tmpList.add(e);
				}
				remainingList.remove(i);
			}
			else
			{
				i++;
			}
		}
		for (i = 0; i < tmpList.size(); i++)
		{
			AdHocExpandedElement e = tmpList.get(i);
			cleanedList.add(e);
			addExpandedElementsWithPrefix(cleanedList, remainingList, e.getPath(), maxLength);
		}
	}

	/**
	 * Null AdHocFields unwraps as 0 here, so a date first row with null or 1 level counts as
	 * single-level.
	 */
	public boolean isSingleLevelDateHierarchy()
	{
		return this.getIsDateAdHocField() && NativeDataLayerUtility.unwrapInt(this.getAdHocFields(), 0) <= 1;
	}

	public abstract HashMap toJson();

	public boolean getIsEmpty()
	{
		return this.getRows() == null || this.getRows().size() == 0;
	}

	/**
	 * No rows counts as tabular; otherwise the first row decides, by whether it has a
	 * summarization field.
	 */
	public boolean getIsTabular()
	{
		return this.getRows().size() == 0 ? true : this.getRows().get(0).getSummarizationField() != null;
	}

	public ArrayList getAllColumns()
	{
		ArrayList list = new ArrayList();
		this.addDimensionColumns(list, this.getRows(), this.rowsSection);
		return list;
	}

	public ArrayList getSections(DataSpec dataSpec, VisualizationSettings settings)
	{
		ArrayList list = new ArrayList();
		list.add(new VisualizationEditorSectionInfo(this.rowsSection, -1, false, dataSpec.getIsTabular(), false, true, dataSpec.getIsXmla()));
		return list;
	}

	/**
	 * Passing -1 leaves AdHocFields unchanged, so appending never alters the level count.
	 */
	public void addColumn(String section, BaseColumnSpec column)
	{
		this.getRows().add((DimensionColumnSpec)column);
		this.updateAdHocFields(-1);
	}

	/**
	 * Shrinks the level count when the removed row lay inside the ad-hoc levels. Example: count 3,
	 * removed at 1 gives 2; count 2, removed at 0 gives null; removed at 3 with count 3 leaves it.
	 * A negative position or a null count changes nothing.
	 */
	protected void updateAdHocFields(int removedPosition)
	{
		if (!(removedPosition >= 0 && !NativeDataLayerUtility.isNullInt(this.getAdHocFields())))
		{
			return ;
		}
		int af = NativeDataLayerUtility.unwrapInt(this.getAdHocFields());
		if (removedPosition < af)
		{
			this.setAdHocFields(af <= 2 ? null : NativeDataLayerUtility.wrapInt(af - 1));
		}
	}

	public void insertColumn(String section, int position, BaseColumnSpec column)
	{
		// A position outside 0..size appends at the end.
		this.getRows().add(position >= 0 && position <= this.getRows().size() ? position : this.getRows().size(), (DimensionColumnSpec)column);
		this.updateAdHocFields(-1);
	}

	/**
	 * A negative returned position leaves AdHocFields untouched.
	 */
	public int removeColumn(String section, String identifier)
	{
		int result = removeFromDimensions(this.getRows(), identifier);
		this.updateAdHocFields(result);
		return result;
	}

	public int removeColumn(String section, String identifier, DashboardDateAggregationType dateAggregation)
	{
		// Sections other than rows and label are rejected with -1 and no change.
		if (!section.equals(this.rowsSection) && !section.equals(this.labelSection))
		{
			return -1;
		}
		int result = removeFromDimensions(this.getRows(), identifier, dateAggregation);
		this.updateAdHocFields(result);
		return result;
	}

	/**
	 * Rows, label and date section columns all go into the rows; grid columns are taken only when
	 * rows are still empty, and the level count is recomputed last.
	 */
	protected ArrayList loadFromColumns(ArrayList columns)
	{
		columns = this.addSectionColumns(this.rowsSection, columns, this.rowsSection);
		columns = this.addSectionColumns(this.rowsSection, columns, this.labelSection);
		columns = this.addSectionColumns(this.rowsSection, columns, this.dateSection);
		if (this.getRows().size() == 0)
		{
			columns = this.addSectionColumns(this.rowsSection, columns, this.gridColumnsSection, 1);
		}
		this.setRows(this.fixHierarchy(this.getRows()));
		return columns;
	}

	private static boolean isDateHierarchy(ArrayList<DimensionColumnSpec> columns)
	{
		return columns.size() > 0 && DashboardModelUtils.isDateBasedDataType(columns.get(0).getType());
	}

	// Counts the leading columns that share the first column's identifier
	private static int getDateHierarchyDepth(ArrayList<DimensionColumnSpec> columns)
	{
		// Requires a non-empty list. Example: identifiers Date, Date, Date, Region give 3.
		int depth = 1;

		String fieldName = columns.get(0).getIdentifier();
		int count = columns.size();
		for (int i = 1; i < count; ++i)
		{
			DimensionColumnSpec col = columns.get(i);
			if (!col.getIdentifier().equals(fieldName))
			{
				break;
			}
			++depth;
		}

		return depth;
	}

	/**
	 * A non-date first row leaves AdHocFields as it was; depth 1 is stored as null.
	 */
	protected ArrayList<DimensionColumnSpec> fixHierarchy(ArrayList<DimensionColumnSpec> columns)
	{
		if (isDateHierarchy(columns))
		{
			int dateCount = getDateHierarchyDepth(columns);
			if (dateCount > 1)
			{
				this.setAdHocFields(NativeDataLayerUtility.wrapInt(dateCount));
			}
			else
			{
				this.setAdHocFields(null);
			}
		}
		return columns;
	}

	/**
	 * An already-expanded path is not added twice.
	 */
	public void expandElementWithCellPath_Tabular(ArrayList<String> cellPath)
	{
		AdHocExpandedElement adhocElem = this.createAdHocExpandedElementForCellPath_Tabular(cellPath);
		int index = this.findAdHocExpandedElement(adhocElem);
		if (index >= 0)
		{
			return;
		}
		this.getAdHocExpandedElements().add(adhocElem);
	}

	/**
	 * Removes only the first matching path; an absent path is a no-op.
	 */
	public void contractElementWithCellPath_Tabular(ArrayList<String> cellPath)
	{
		AdHocExpandedElement adhocElem = this.createAdHocExpandedElementForCellPath_Tabular(cellPath);
		int index = this.findAdHocExpandedElement(adhocElem);
		if (index < 0)
		{
			return;
		}
		this.getAdHocExpandedElements().remove(index);
	}

	private int findAdHocExpandedElement(AdHocExpandedElement elem)
	{
		for (int i = 0; i < this.getAdHocExpandedElements().size(); i++)
		{
			AdHocExpandedElement expandedElement = this.getAdHocExpandedElements().get(i);
			if (areAdHocExpandedElementsEqual(expandedElement, elem))
			{
				return i;
			}
		}
		return -1;
	}

	public void removeExpandedElements_Tabular()
	{
		if (this.getAdHocExpandedElements() != null)
		{
			this.getAdHocExpandedElements().clear();
		}
	}

	/**
	 * Paths match when they have the same length and equal strings in order.
	 */
	private static boolean areAdHocExpandedElementsEqual(AdHocExpandedElement first, AdHocExpandedElement second)
	{
		if (first.getPath().size() != second.getPath().size())
		{
			return false;
		}
		for (int i = 0; i < first.getPath().size(); i++)
		{
			if (!first.getPath().get(i).equals(second.getPath().get(i)))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * getDrillDownPath_Tabular returns a new list, so appending the cell path leaves the rows'
	 * drill-down lists intact. Example: drill-down ["2020"] and cell ["Q1"] give ["2020","Q1"].
	 */
	private AdHocExpandedElement createAdHocExpandedElementForCellPath_Tabular(ArrayList<String> cellPath)
	{
		ArrayList<String> path = this.getDrillDownPath_Tabular();
		for (int i = 0; i < cellPath.size(); i++)
		{
			path.add(cellPath.get(i));
		}
		AdHocExpandedElement elem = new AdHocExpandedElement();
		elem.setPath(path);
		return elem;
	}

	/**
	 * A date hierarchy copies the first row's whole drill-down list; otherwise each row adds its
	 * first drill-down element until a row has none. Example: rows with [A], [B], [], [C] give [A,
	 * B].
	 */
	private ArrayList<String> getDrillDownPath_Tabular()
	{
		if (isDateHierarchy(this.getRows()))
		{
			ArrayList<String> elems = this.getRows().get(0).getSummarizationField().getDrillDownElements();
			return elems != null ? CloneListUtils.<String, String>cloneList(elems, new ArrayList<String>()) : new ArrayList<String>();
		}
		else
		{
			ArrayList<String> path = new ArrayList<String>();
			for (int i = 0; i < this.getRows().size(); i++)
			{
				ArrayList<String> drillDownElements = this.getRows().get(i).getSummarizationField().getDrillDownElements();
				if (drillDownElements == null || drillDownElements.size() <= 0)
				{
					break;
				}
				path.add(drillDownElements.get(0));
			}
			return path;
		}
	}

	public void removeDrillDownsAndExpansions()
	{
		int dimCount = this.getRows().size();
		if (this.getIsTabular())
		{
			for (int i = 0; i < dimCount; i++)
			{
				this.getRows().get(i).getSummarizationField().setDrillDownElements(new ArrayList<String>());
			}
			this.removeExpandedElements_Tabular();
		}
		else
		{
			// Non-tabular rows reset both XMLA drill-down members and expanded items, but only
			// where drill-down members exist.
			for (int col = 0; col < dimCount; col++)
			{
				XmlaDimensionElement dimElement = this.getRows().get(col).getXmlaElement();
				if (dimElement.getDrillDownMembers() != null && dimElement.getDrillDownMembers().size() > 0)
				{
					dimElement.setDrillDownMembers(new ArrayList<>());
					dimElement.setExpandedItems(new ArrayList<>());
				}
			}
		}
	}

	/**
	 * For a date ad-hoc field every column maps to the first row's field; an index past the rows,
	 * or a non-tabular spec, gives null.
	 */
	public SummarizationDimensionField getSummarizationField(int column)
	{
		if (this.getIsTabular())
		{
			if (this.getIsDateAdHocField())
			{
				return this.getRows().get(0).getSummarizationField();
			}
			if (column >= this.getRows().size())
			{
				return null;
			}
			return this.getRows().get(column).getSummarizationField();
		}
		return null;
	}

	/**
	 * True only when the first row of a tabular spec has a date summarization field and a
	 * date-based data type.
	 */
	public boolean getIsDateAdHocField()
	{
		if (this.getIsTabular() && this.getRows().size() > 0)
		{
			DimensionColumnSpec dim = this.getRows().get(0);
			if (dim.getSummarizationField() instanceof SummarizationDateField)
			{
				return DashboardModelUtils.isDateBasedDataType(dim.getType());
			}
		}
		return false;
	}
}
