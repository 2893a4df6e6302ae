/*
 * Base for global filters whose choices come from a data source. It keeps selection flags, a
 * metadata id and the list of currently selected items, where each item maps field names to
 * values. The JSON and copy constructors fill these on top of what GlobalFilter handles, and the
 * add, delete and read helpers edit the selection list in place. XmlaGlobalFilter instances store
 * selections under the fixed keys MEMBER_UNIQUE_NAME and MEMBER_CAPTION instead of the caller's
 * field name. Subclasses supply the data source item, the display field name and toJson.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class DataSourceBasedGlobalFilter extends GlobalFilter {
  private boolean _isDynamic;
  public boolean setIsDynamic(boolean value) { _isDynamic = value; return value; }
  public boolean getIsDynamic() { return _isDynamic; }
  private boolean _allowMultipleSelection;
  public boolean setAllowMultipleSelection(boolean value) { _allowMultipleSelection = value; return value; }
  public boolean getAllowMultipleSelection() { return _allowMultipleSelection; }
  private boolean _allowEmptySelection;
  public boolean setAllowEmptySelection(boolean value) { _allowEmptySelection = value; return value; }
  public boolean getAllowEmptySelection() { return _allowEmptySelection; }
  private boolean _sortByLabel;
  public boolean setSortByLabel(boolean value) { _sortByLabel = value; return value; }
  public boolean getSortByLabel() { return _sortByLabel; }
  private ArrayList<GlobalFilterSelectedItem> _selectedItems;
  public ArrayList<GlobalFilterSelectedItem> setSelectedItems(ArrayList<GlobalFilterSelectedItem> value) { _selectedItems = value; return value; }
  public ArrayList<GlobalFilterSelectedItem> getSelectedItems() { return _selectedItems; }
  private String _metadataId;
  public String setMetadataId(String value) { _metadataId = value; return value; }
  public String getMetadataId() { return _metadataId; }

  /**
   * Label sorting is on by default here, which matches the true default used when "SortByLabel" is
   * missing from JSON.
   */
  protected DataSourceBasedGlobalFilter()
  {
    setSelectedItems(new ArrayList<GlobalFilterSelectedItem>());
    setSortByLabel(true);
  }

  protected DataSourceBasedGlobalFilter(DataSourceBasedGlobalFilter other)
  {
    super(other);
    setIsDynamic(other.getIsDynamic());
    setAllowMultipleSelection(other.getAllowMultipleSelection());
    setAllowEmptySelection(other.getAllowEmptySelection());
    setSortByLabel(other.getSortByLabel());
    setIsReadOnly(other.getIsReadOnly());
    setSelectedItems(CloneListUtils.<GlobalFilterSelectedItem, ArrayList<GlobalFilterSelectedItem>>cloneList(other.getSelectedItems(), new ArrayList<GlobalFilterSelectedItem>()));
    setMetadataId(other.getMetadataId());
  }

  protected DataSourceBasedGlobalFilter(HashMap json)
  {
    super(json);

    setIsDynamic(JsonUtility.loadBool(json, "IsDynamic"));
    setAllowMultipleSelection(JsonUtility.loadBool(json, "AllowMultipleSelection"));
    setAllowEmptySelection(JsonUtility.loadBool(json, "AllowEmptySelection"));
    // Only SortByLabel and IsReadOnly carry explicit defaults here; the other flags use whatever
    // the two-argument loadBool returns for a missing key.
    setSortByLabel(JsonUtility.loadBool(json, "SortByLabel", true));
    setIsReadOnly(JsonUtility.loadBool(json, "IsReadOnly", false));
    // The list starts empty, so an absent "SelectedItems" key leaves an empty list; entries keep
    // their JSON order.
    setSelectedItems(new ArrayList<GlobalFilterSelectedItem>());
    if (JsonUtility.containsKey(json, "SelectedItems")) {
      ArrayList jsonSelectedItems = NativeDataLayerUtility.getJsonList(json, "SelectedItems");

      int jsonListSize = jsonSelectedItems.size();
      for (int i = 0; i < jsonListSize; i++) {
        getSelectedItems().add(new GlobalFilterSelectedItem(NativeDataLayerUtility.getJsonObject(jsonSelectedItems.get(i))));
      }
    }

    setMetadataId(JsonUtility.loadString(json, "MetadataId"));
  }

  public abstract HashMap toJson();

  public void copyCommonProperties(DataSourceBasedGlobalFilter to)
  {
    to.setAllowMultipleSelection(getAllowMultipleSelection());
    to.setAllowEmptySelection(getAllowEmptySelection());
    to.setId(getId());
    to.setIsDynamic(getIsDynamic());
    to.setTitle(getTitle());
    // The target receives this filter's own list object, not a copy, so later adds or deletes on
    // either filter show up in both.
    to.setSelectedItems(getSelectedItems());
    to.setCrossFilteringSourceWidgetId(getCrossFilteringSourceWidgetId());
    to.setIsReadOnly(getIsReadOnly());
    to.setIsHidden(getIsHidden());
  }

  public abstract BaseDataSourceItem setDataSourceItemX(BaseDataSourceItem value);
  public abstract BaseDataSourceItem getDataSourceItemX();
  public void addSelectedItemFieldValue(String field, Object value, boolean isXmlaPretender)
  {
    GlobalFilterSelectedItem gfItem = new GlobalFilterSelectedItem();

    // For example, an XmlaGlobalFilter with isXmlaPretender false, field "[A].[B]" and value "B"
    // gets an item with MEMBER_UNIQUE_NAME "[A].[B]" and MEMBER_CAPTION "B". Every other case gets
    // a single entry keyed by field. No duplicate check is made, so the same value can be added
    // twice.
    if ((this instanceof XmlaGlobalFilter) && !isXmlaPretender) {
      gfItem.getFieldValues().setObjectValue("MEMBER_UNIQUE_NAME", field);
      gfItem.getFieldValues().setObjectValue("MEMBER_CAPTION", value);
    } else {
      gfItem.getFieldValues().setObjectValue(field, value);
    }
    getSelectedItems().add(gfItem);
  }

  public void deleteSelectedItemFieldValue(String field, Object value)
  {
    GlobalFilterSelectedItem itemToDelete = null;
    // For an XmlaGlobalFilter the field argument is ignored and values are matched against
    // MEMBER_CAPTION, whatever the pretender flag was when the item was added.
    boolean isXmla = this instanceof XmlaGlobalFilter;
    for (int i = 0; i < getSelectedItems().size(); i++)
    {
      GlobalFilterSelectedItem selectedItem = getSelectedItems().get(i);
      Object itemValue = selectedItem.getFieldValues().getObjectValue(isXmla? "MEMBER_CAPTION" : field);
      // The match calls value.equals, so value must not be null; only the first match is removed,
      // so one call clears only one duplicate.
      if (value.equals(itemValue)) {
        itemToDelete = selectedItem;
        break;
      }
    }
    if (itemToDelete != null) {
      getSelectedItems().remove(itemToDelete);
    }
  }

  public ArrayList getSelectedValuesFromFilter()
  {
    ArrayList values = new ArrayList();

    // Returns one entry per selected item, in list order, each read under the subclass's display
    // field name.
    String fieldName = getDisplayFieldName();
    for (int i = 0; i < getSelectedItems().size(); i++)
    {
      GlobalFilterSelectedItem filterValues = getSelectedItems().get(i);
      values.add(filterValues.getFieldValues().getObjectValue(fieldName));
    }

    return values;
  }

  protected abstract String getDisplayFieldName();

}
