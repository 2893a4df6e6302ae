/*
 * Holds one node of an in-memory JSON tree: its JSON type, a scalar value or an ordered list of
 * children, its key or index within the parent, and date-time formats guessed from non-empty
 * string values and keys. Trees are grown one value at a time through the addChild family, which
 * numbers children and links parents, or rebuilt recursively from maps that toJson produced. A
 * container may declare a child count larger than what is loaded, and singleNodeRelative then
 * reports a possibly missing node through a flag rather than a plain miss. Path, nesting height
 * and the key lookup map are computed on demand and cached on the node.
 */
package com.lorvotor.reportplus.datalayer.providers.json.cfgeditor;

import com.lorvotor.controls.CPStringUtility;
import com.lorvotor.controls.NativeJSONUtility;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.IJSONTreeNode;
import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.providers.json.DateTimeFormatMatcher;
import com.lorvotor.reportplus.datalayer.providers.json.TabularDataSourceConfig;

import java.util.ArrayList;
import java.util.HashMap;

public class JSONTreeNode implements IJSONTreeNode
{
	
	private static String PROP_INDEX = "Index";
	private static String PROP_KEY = "Key";
	private static String PROP_DATA_TYPE = "DataType";
	private static String PROP_VALUE = "Value";
	private static String PROP_CHILDREN = "Children";
	private static String PROP_CHILD_COUNT_LAZY_LOAD = "ChildCountLazyLoad";
	private static String PROP_GUESSED_DATETIME_FORMAT_FOR_VALUE = "GuessedDateTimeFormatForValue";
	private static String PROP_GUESSED_DATETIME_DATA_TYPE_FOR_VALUE = "GuessedDateTimeDataTypeForValue";
	private static String PROP_GUESSED_DATETIME_FORMAT_FOR_KEY = "GuessedDateTimeFormatForKey";
	private static String PROP_GUESSED_DATETIME_DATA_TYPE_FOR_KEY = "GuessedDateTimeDataTypeForKey";
	/**
	 * Position within the parent; -1 until addChildInternal or deserializeChildren assigns it.
	 */
	private int _index = -1;
	private JSONTreeNode _parent;
	private JSONDataType _jsonDataType = JSONDataType.__DEFAULT;
	private Object _value;
	/**
	 * Cache for getPath, filled on the first call for non-root nodes.
	 */
	private JSONPathExpression _lazyPath;
	/**
	 * Cache for getCHeight; -1 means not computed yet, and addChildren resets it on this node and
	 * all its ancestors.
	 */
	private int _lazyPartialCHeight = -1;
	// -1 means the child count is not lazily known and the loaded entries are used instead
	private int _childCountLazyLoad = -1;
	
	private String _guessedDateTimeFormatForKey;
	
	/**
	 * Children in insertion order; null for scalar and null nodes, which getLoadedChildCount and
	 * getChildCount count as zero.
	 */
	private ArrayList _orderedEntries;
	private String _key;
	
	private String _guessedDateTimeFormatForValue;
	private DashboardDataType _guessedDateTimeDataTypeForValue = DashboardDataType.__DEFAULT;
	private DashboardDataType _guessedDateTimeDataTypeForKey = DashboardDataType.__DEFAULT;
	/**
	 * Key-to-child map built on the first entryWithKey call on a dictionary; addChildNode adds to
	 * it once it exists.
	 */
	private HashMap _lazyEntriesByKey;
	/**
	 * Caller-owned data that toJson does not write.
	 */
	private Object _userInfo;
	
	JSONTreeNode()
	{
	}
	
	/**
	 * For non-empty string values the date-time format matcher is asked once here; when it returns
	 * a format, both the format and its dashboard data type are stored, otherwise the null format
	 * and __DEFAULT type stay.
	 */
	private static JSONTreeNode node(Object value, JSONDataType dataType)
	{
		JSONTreeNode n = new JSONTreeNode();
		n._value = value;
		n._jsonDataType = dataType;
		if (dataType == JSONDataType.STRING1)
		{
			if (!CPStringUtility.isNullOrEmpty(n.getStringValue()))
			{
				String format = DateTimeFormatMatcher.formatForDateTime(n.getStringValue());
				if (format != null)
				{
					n._guessedDateTimeFormatForValue = format;
					n._guessedDateTimeDataTypeForValue = DateTimeFormatMatcher.dashboardTypeTypeForDateTimeFormat(format);
				}
				
			}
			
		}
		
		return n;
	}
	
	private static JSONTreeNode jsonTreeNodeNull()
	{
		JSONTreeNode n = new JSONTreeNode();
		n._jsonDataType = JSONDataType.NULL;
		return n;
	}
	
	/**
	 * The empty list lets children be appended right away; the lazy count stays -1, so the node
	 * counts as fully loaded.
	 */
	public static JSONTreeNode arrayNode()
	{
		JSONTreeNode n = new JSONTreeNode();
		n._jsonDataType = JSONDataType.ARRAY;
		n._orderedEntries = new ArrayList();
		return n;
	}
	/**
	 * Declares a child count that may exceed the loaded children, e.g. 50 declared while 10 are
	 * loaded.
	 */
	public static JSONTreeNode arrayNode(int childCountLazyLoad)
	{
		JSONTreeNode n = JSONTreeNode.arrayNode();
		n._childCountLazyLoad = childCountLazyLoad;
		return n;
	}
	public static JSONTreeNode dictionaryNode()
	{
		JSONTreeNode n = new JSONTreeNode();
		n._jsonDataType = JSONDataType.DICTIONARY;
		n._orderedEntries = new ArrayList();
		return n;
	}
	public static JSONTreeNode dictionaryNode(int childCountLazyLoad)
	{
		JSONTreeNode n = JSONTreeNode.dictionaryNode();
		n._childCountLazyLoad = childCountLazyLoad;
		return n;
	}
	

	/**
	 * Rebuilds a node from a map written by toJson. DataType must be present, since
	 * deserializeDataType calls equals on it. Children come back through deserializeChildren,
	 * which sets each child's index to its list position and its parent to this node. The guessed
	 * data types are read only when the matching format entry exists.
	 */
	public JSONTreeNode(HashMap json)
	{
		this._index = JsonUtility.loadInt(json, PROP_INDEX);
		if (JsonUtility.containsKey(json, PROP_KEY))
			this._key = (String)json.get(PROP_KEY);
		if (JsonUtility.containsKey(json, PROP_VALUE))
			this._value = json.get(PROP_VALUE);
		this._jsonDataType = JSONTreeNode.deserializeDataType((String)json.get(PROP_DATA_TYPE));
		this._orderedEntries = JSONTreeNode.deserializeChildren(NativeJSONUtility.convertJsonArrayToList(NativeDataLayerUtility.getJsonList(json, PROP_CHILDREN)), this);
		if (JsonUtility.containsKey(json, PROP_CHILD_COUNT_LAZY_LOAD))
			this._childCountLazyLoad = JsonUtility.loadInt(json, PROP_CHILD_COUNT_LAZY_LOAD);
		if (JsonUtility.containsKey(json, PROP_GUESSED_DATETIME_FORMAT_FOR_VALUE))
		{
			this._guessedDateTimeFormatForValue = (String)json.get(PROP_GUESSED_DATETIME_FORMAT_FOR_VALUE);
			this._guessedDateTimeDataTypeForValue = TabularDataSourceConfig.intToDashboardDataType(JsonUtility.loadInt(json, PROP_GUESSED_DATETIME_DATA_TYPE_FOR_VALUE));
			
		}
		if (JsonUtility.containsKey(json, PROP_GUESSED_DATETIME_FORMAT_FOR_KEY))
		{
			this._guessedDateTimeFormatForKey = (String)json.get(PROP_GUESSED_DATETIME_FORMAT_FOR_KEY);
			this._guessedDateTimeDataTypeForKey = TabularDataSourceConfig.intToDashboardDataType(JsonUtility.loadInt(json, PROP_GUESSED_DATETIME_DATA_TYPE_FOR_KEY));
		}
		
	}
	
	public int getChildCount()
	{
		// A declared lazy count wins over the loaded list: with 50 declared and 10 loaded this
		// returns 50; with no declared count it returns the list size, or 0 for nodes without a
		// list.
		return this._childCountLazyLoad != -1 ? this._childCountLazyLoad : (this._orderedEntries != null ? this._orderedEntries.size() : 0);
	}
	
	private boolean getIsFullyLoaded()
	{
		// With 50 declared and 10 loaded this is false; with -1 it is true whatever the list
		// holds. A node with a declared count needs a non-null list here.
		return this._childCountLazyLoad == -1 || this._childCountLazyLoad <= this._orderedEntries.size();
	}
	
	public ArrayList getOrderedChildren()
	{
		return this._orderedEntries;
	}
	
	public JSONPathExpression getPath()
	{
		// A cached path is reused; only non-root paths are ever cached, so the root parses a fresh
		// root expression on each call.
		if (this._lazyPath != null)
			return this._lazyPath;
		//generate the path from the root
		if (this._parent == null)
		{
			return JSONPathExpression.parse(JSONPathBuilder.root().getPath());
		}
		// The key is used when present, otherwise the boxed index: a dictionary child keyed "name"
		// extends the parent path by "name", an array child at position 2 by 2.
		Object oIndex = Integer.valueOf(this._index);
		this._lazyPath = this._parent.getPath().pathByAddingSegmentWithValue(this._key != null ? this._key : oIndex);
		return this._lazyPath;
		
	}
	public boolean getIsContainer()
	{
		return this._jsonDataType == JSONDataType.DICTIONARY || this._jsonDataType == JSONDataType.ARRAY;
	}
	public boolean getIsArray()
	{
		return this._jsonDataType == JSONDataType.ARRAY;
	}
	public boolean getIsDictionary()
	{
		return this._jsonDataType == JSONDataType.DICTIONARY;
	}
	public JSONDataType getDataType()
	{
		return this._jsonDataType;
	}
	public double getNumberValue()
	{
		// The value must be a Double, as addChild(double) stores; another type throws
		// ClassCastException and a null value throws NullPointerException.
		return ((Double)this._value).doubleValue();
	}
	public String getStringValue()
	{
		return (String)this._value;
	}
	public boolean getValueIsNull()
	{
		return this._jsonDataType == JSONDataType.NULL;
	}
	public boolean getBoolValue()
	{
		return ((Boolean)this._value).booleanValue();
	}
	public Object getValue()
	{
		return this._value;
	}
	public Object setUserInfo(Object value)
	{
		this._userInfo = value;
		return value;
	}
	public Object getUserInfo()
	{
		return this._userInfo;
	}
	public JSONTreeNode getParent()
	{
		return this._parent;
	}
	public int getLoadedChildCount()
	{
		return this._orderedEntries != null ? this._orderedEntries.size() : 0;
	}

	public JSONTreeNode child(int index)
	{
		return (JSONTreeNode)this._orderedEntries.get(index);
	}

	public JSONTreeNode childForSegment(Object segment)
	{
		// String segments are dictionary keys; any other segment must be an Integer index into the
		// loaded children.
		return segment instanceof String ? entryWithKey((String)segment) : child((Integer)segment);
	}
	public void replaceChild(int index, JSONTreeNode loadedChildNode)
	{
		// The replacement is linked to this node as its parent; the slot index must already exist
		// in the loaded list.
		loadedChildNode._parent = this;
		this._orderedEntries.set(index, loadedChildNode);
	}
	public int getIndex()
	{
		return this._index;
	}
	
	public String getKey()
	{
		return this._key;
	}
	// Nesting depth of containers below this node; -1 for non-containers, 0 for containers without nested containers
	public int getCHeight()
	{
		if (this._lazyPartialCHeight == -1)
		{
			int cHeight = 0;
			if (!this.getIsContainer())
			{
				cHeight = -1;
			}
			else
			{
				// Starting at -1 means a container without container children ends at 0 after the
				// increment; for a dictionary holding an array of scalars, the array gets 0 and
				// the dictionary 1.
				cHeight = -1;
				if (this._orderedEntries != null)
				{
					for (int i = 0; i < this._orderedEntries.size(); i++)
					{
						com.lorvotor.reportplus.datalayer.providers.json.cfgeditor.JSONTreeNode node = (com.lorvotor.reportplus.datalayer.providers.json.cfgeditor.JSONTreeNode)this._orderedEntries.get(i);
						if (node.getIsContainer() && cHeight < node.getCHeight())
							cHeight = node.getCHeight();
						
					}
					
				}
				cHeight++;
			}
			// Kept until addChildren clears it.
			this._lazyPartialCHeight = cHeight;
		}
		return this._lazyPartialCHeight;
	}
	public String getGuessedDateTimeFormatForValue()
	{
		return this._guessedDateTimeFormatForValue;
	}
	public DashboardDataType getGuessedDateTimeDataTypeForValue()
	{
		return this._guessedDateTimeDataTypeForValue;
	}
	
	public String getGuessedDateTimeFormatForKey()
	{
		return this._guessedDateTimeFormatForKey;
	}
	public DashboardDataType getGuessedDateTimeDataTypeForKey()
	{
		return this._guessedDateTimeDataTypeForKey;
	}
	
	/**
	 * Follows path from segment startingDepth and returns the node reached, or null. missingNodes
	 * is set when the answer may lie among children not loaded yet, so null with the flag set
	 * means unknown rather than absent.
	 */
	public JSONTreeNode singleNodeRelative(final JSONPathExpression path, int startingDepth, BOOLWrapper missingNodes)
	{
		if (startingDepth == path.getDepth())
			return this;
		
		final Object segment = path.segment(startingDepth);
		// ANY tries each loaded child depth-first and returns the first full match; the flag is
		// set only when no loaded child matched and this node is partially loaded.
		if (segment == JSONPathExpression.ANY)
		{
			if (this.getIsContainer())
			{
				for (int i = 0; i < this._orderedEntries.size(); i++)
				{
					JSONTreeNode child = (JSONTreeNode)this._orderedEntries.get(i);
					JSONTreeNode match = child.singleNodeRelative(path, startingDepth + 1, missingNodes);
					if (match != null)
						return match;
					
				}
				
				if (!this.getIsFullyLoaded())
					BOOLWrapper.nullSafeSetTrue(missingNodes);
				
			}
			
			return null;
		}
		
		// PROP ends the walk at this node, ignoring any later segments.
		if (segment == JSONPathExpression.PROP)
			return this;
		
		JSONTreeNode matched = null;
		if (segment instanceof String)
		{
			matched = entryWithKey((String)segment);
			// A missing key counts as possibly unloaded only in a partially loaded dictionary; in
			// a fully loaded one it is a plain miss.
			if (matched == null && getIsDictionary() && !getIsFullyLoaded())
				BOOLWrapper.nullSafeSetTrue(missingNodes);
			
		}
		else
		{
			// Integer segments match only in arrays. With 10 loaded of 50 declared, index 3
			// descends into the loaded child, 20 sets the flag and returns null, and 60 returns
			// null without the flag.
			if (this._jsonDataType == JSONDataType.ARRAY)
			{
				int index = (Integer)segment;
				if (index >= 0 && index < this._orderedEntries.size())
				{
					matched = (JSONTreeNode)this._orderedEntries.get(index);
				}
				else if (index >= 0 && index < _childCountLazyLoad)
				{
					BOOLWrapper.nullSafeSetTrue(missingNodes);
				}
			}
		}
				
		return matched != null ? matched.singleNodeRelative(path, startingDepth + 1, missingNodes) : null;	
	}
	
	
	/**
	 * Non-dictionaries return null without building a map. When keys repeat, the map keeps the
	 * later child.
	 */
	private JSONTreeNode entryWithKey(String key)
	{
		if (this._lazyEntriesByKey == null)
		{
			if (this._jsonDataType != JSONDataType.DICTIONARY)
			{
				return null;
			}
			HashMap entries = new HashMap();
			for (int i = 0; i < this._orderedEntries.size(); i++)
			{
				JSONTreeNode node = (JSONTreeNode)this._orderedEntries.get(i);
				entries.put(node.getKey(), node);
			}
				
			this._lazyEntriesByKey = entries;
		}
		return (JSONTreeNode)this._lazyEntriesByKey.get(key);
	}
	
	/**
	 * Prebuilt nodes keep the index and key they already carry. Heights are reset from this node
	 * up to the root, because a new subtree can raise the height of every ancestor.
	 */
	public void addChildren(ArrayList children)
	{
		if (children != null)
		{
			for (int i = 0; i < children.size(); i++)
				addChildNode((JSONTreeNode)children.get(i));
		}
		JSONTreeNode node = this;
		do
		{
			node._lazyPartialCHeight = -1;
			node = node.getParent();
		}while(node != null);
	}
	
	private void addChildNode(JSONTreeNode child)
	{
		this._orderedEntries.add(child);
		child._parent = this;
		if (this._lazyEntriesByKey != null)
			this._lazyEntriesByKey.put(child.getKey(), child);
	}
	
	//region simple children
	private void addChildInternal(JSONTreeNode child, String key)
	{
		child._key = key;
		child._index = this._orderedEntries.size();
		this._orderedEntries.add(child);
		child._parent = this;
		if (!CPStringUtility.isNullOrEmpty(key))
		{
			String format = DateTimeFormatMatcher.formatForDateTime(key);
			if (format != null)
			{
				child._guessedDateTimeFormatForKey = format;
				child._guessedDateTimeDataTypeForKey = DateTimeFormatMatcher.dashboardTypeTypeForDateTimeFormat(format);
			}
			
		}
	}
	public void addChild(String value, String key)
	{
		this.addChildInternal(JSONTreeNode.node(value, JSONDataType.STRING1), key);
	}
	public void addChild(double value, String key)
	{
		this.addChildInternal(JSONTreeNode.node(Double.valueOf(value), JSONDataType.NUMBER), key);
	}
	public void addChild(boolean value, String key)
	{
		this.addChildInternal(JSONTreeNode.node(value, JSONDataType.BOOLEAN1), key);
	}
	public void addChildNull(String key)
	{
		this.addChildInternal(JSONTreeNode.jsonTreeNodeNull(), key);
	}
	
	/**
	 * The lazy count is set after linking; callers pass -1 when all children will be added.
	 */
	public JSONTreeNode addArrayChild(String key, int _childCountLazyLoad)
	{
		JSONTreeNode n = JSONTreeNode.arrayNode();
		
		this.addChildInternal(n, key);
		n._childCountLazyLoad = _childCountLazyLoad;
		return n;
	}
	
	public JSONTreeNode addDictionaryChild(String key, int _childCountLazyLoad)
	{
		JSONTreeNode n = JSONTreeNode.dictionaryNode();
		
		this.addChildInternal(n, key);
		n._childCountLazyLoad = _childCountLazyLoad;
		return n;
	}

	//endregion
	
	//region IJSONTreeNode
	
	@Override
	public HashMap toJson()
	{
		HashMap json = new HashMap();
		
		
		json.put(PROP_INDEX, this._index);
		if (this._key != null)
			json.put(PROP_KEY, this._key);
		json.put(PROP_DATA_TYPE, JSONTreeNode.serializeDataType(this._jsonDataType));
		if (this._value != null)
			json.put(PROP_VALUE, this._value);
		if (this._orderedEntries != null)
			json.put(PROP_CHILDREN, JSONTreeNode.serializeChildren(this._orderedEntries));
		if (this._childCountLazyLoad != -1)
			json.put(PROP_CHILD_COUNT_LAZY_LOAD, this._childCountLazyLoad);
		if (this._guessedDateTimeFormatForValue != null)
		{
			json.put(PROP_GUESSED_DATETIME_FORMAT_FOR_VALUE, this._guessedDateTimeFormatForValue);
			json.put(PROP_GUESSED_DATETIME_DATA_TYPE_FOR_VALUE, Integer.valueOf(TabularDataSourceConfig.dashboardDataTypeToInt(this._guessedDateTimeDataTypeForValue)));
			
		}
		if (this._guessedDateTimeFormatForKey != null)
		{
			json.put(PROP_GUESSED_DATETIME_FORMAT_FOR_KEY, this._guessedDateTimeFormatForKey);
			json.put(PROP_GUESSED_DATETIME_DATA_TYPE_FOR_KEY, Integer.valueOf(TabularDataSourceConfig.dashboardDataTypeToInt(this._guessedDateTimeDataTypeForKey)));
			
		}
		
		return json;
	}
	
	/**
	 * Any other constant, such as __DEFAULT, gives null.
	 */
	private static String serializeDataType(JSONDataType jsonDataType)
	{
		switch (jsonDataType)
		{
			
			case ARRAY:
				return "Array";
			
			case BOOLEAN1:
				return "Boolean";
			
			case DICTIONARY:
				return "Dictionary";
				
			case NULL:
				return "Null";
				
			case NUMBER:
				return "Number";
				
			case STRING1:
				return "String";
		}
		return null;
		
	}
	
	private static JSONDataType deserializeDataType(String typeName)
	{
		if (typeName.equals("Array"))
			return JSONDataType.ARRAY;
		
		if (typeName.equals("Boolean"))
			return JSONDataType.BOOLEAN1;
		
		if (typeName.equals("Dictionary"))
			return JSONDataType.DICTIONARY;
		
		if (typeName.equals("Null"))
			return JSONDataType.NULL;
		
		if (typeName.equals("Number"))
			return JSONDataType.NUMBER;
		
		if (typeName.equals("String"))
			return JSONDataType.STRING1;
		
		// Unknown type names fall back to NULL.
		return JSONDataType.NULL;
		
	}
	
	private static ArrayList serializeChildren(ArrayList children)
	{
		if (children == null)
			return null;
		
		ArrayList array = new ArrayList();
		for (int i = 0; i < children.size(); i++)
		{
			JSONTreeNode child = (JSONTreeNode)children.get(i);
			array.add(child.toJson());
		}
		return array;
		
	}
	
	/**
	 * Each child's index becomes its position in the array, replacing any stored Index value, and
	 * its parent is the node being built.
	 */
	private static ArrayList deserializeChildren(ArrayList array, JSONTreeNode parent)
	{
		if (array == null)
			return null;
		
		ArrayList list = new ArrayList();
		for (int i = 0; i < array.size(); i++)
		{
			HashMap map = NativeDataLayerUtility.getJsonObject(array.get(i));
			JSONTreeNode child = new JSONTreeNode(map);
			child._index = i;
			child._parent = parent;
			list.add(child);
		}
		return list;
		
	}
	
	//endregion
}
