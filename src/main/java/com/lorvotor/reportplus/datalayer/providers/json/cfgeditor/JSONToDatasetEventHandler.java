/*
 * Turns a stream of JSON parse events into dataset rows: one row per scalar, and one row per array
 * or object. Each row holds its path, its parent's path, its key, its index within the parent, its
 * child count, a type code and its value. The push parser calls the did* methods in document
 * order, and three stacks of equal depth track each open collection. Scalars are written at once,
 * but a collection's row is written only when it closes and its child count is known. So a
 * collection's children reach the loader before the collection itself, between beginLoading and
 * endLoading.
 */
package com.lorvotor.reportplus.datalayer.providers.json.cfgeditor;

import com.lorvotor.controls.JsonPushEventHandler;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.IDataRow;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.engine.IDbDatasetStorage;
import com.lorvotor.reportplus.datalayer.providers.json.JSONTreeNodeDataRow;

import java.util.ArrayList;

public class JSONToDatasetEventHandler implements JsonPushEventHandler
{
	/**
	 * Path of each open collection, with the outermost at the bottom; it is pushed and popped
	 * together with the count stack.
	 */
	ArrayList _nodePathStack = new ArrayList();
	/**
	 * Number of children already written under each open collection, which is also the index the
	 * next child gets.
	 */
	ArrayList _nodeChildCountStack = new ArrayList();
	/**
	 * Key under which each open collection sits in its parent, wrapped so that a null key (array
	 * element or root) can be stored.
	 */
	ArrayList _collectionKeyStack = new ArrayList();
	/**
	 * Key from the latest didMapKey, used by the next value; when null, the value is treated as an
	 * array element and its index becomes the path segment.
	 */
	String _lastKey;

	IDbDatasetStorage _loader;
	IDataRow _row;
	DataLayerErrorBlock _errorHandler;

	public JSONToDatasetEventHandler(IDbDatasetStorage loader, IDataRow row, DataLayerErrorBlock errorHandler)
	{
		_errorHandler = errorHandler;
		_row = row;
		_loader = loader;
	}

	//region state monitoring/maintenance

	private JSONPathExpression getLastNodePath()
	{
		// Returns null when no collection is open, which addCollection uses to detect the root.
		return _nodePathStack.size() > 0 ? (JSONPathExpression)_nodePathStack.get(_nodePathStack.size() - 1) : null;
	}

	private int getLastNodeChildCount()
	{
		return _nodeChildCountStack.size() > 0 ? (Integer)_nodeChildCountStack.get(_nodeChildCountStack.size() - 1) : 0;
	}

	private String getLastCollectionKey()
	{
		if (_collectionKeyStack.size() > 0)
		{
			Object objKey = NativeDataLayerUtility.unwrapNull(_collectionKeyStack.get(_collectionKeyStack.size() - 1));
			if (objKey != null)
				return (String)objKey;
		}

		return null;
	}

	private JSONPathExpression getCurrentNodePath()
	{
		// With no pending key the segment is the parent's current child count; for example, after
		// elements 0 and 1 the third element gets segment 2.
		if (_lastKey == null)
		{
			Object oIndex = this.getLastNodeChildCount();
			return getLastNodePath().pathByAddingSegmentWithValue(oIndex);
		}
		else
		{
			return getLastNodePath().pathByAddingSegmentWithValue(_lastKey);
		}
	}

	//endregion

	//region dataset generation helpers

	private void addChildLeaf()
	{
		// Path and index are both read from the parent's count before it is incremented.
		_row = _loader.createRow();
		_row.setStringValue(JSONTreeNodeDataRow.pathIndex, getCurrentNodePath().getJSONPath());
		_row.setStringValue(JSONTreeNodeDataRow.parentIndex, getLastNodePath().getJSONPath());
		_row.setNumericValue(JSONTreeNodeDataRow.childCountIndex, 0);

		if (_lastKey != null)
		{
			_row.setStringValue(JSONTreeNodeDataRow.keyIndex, _lastKey);
		}
		else
		{
			_row.setNullValue(JSONTreeNodeDataRow.keyIndex);
		}

		_row.setNumericValue(JSONTreeNodeDataRow.indexIndex, getLastNodeChildCount());

		// The increment must come last, or this node's path and index would be one too high.
		_nodeChildCountStack.set(_nodeChildCountStack.size() - 1, getLastNodeChildCount() + 1);
	}

	//endregion
	
	//region JsonPushEventHandler

	DataLayerErrorBlock _appendRowErrorHandler = new DataLayerErrorBlock()
	{
		// Errors passed to this block by rowFinished for single rows are discarded; only
		// document-level loader calls report to _errorHandler.
		@Override
		public void invoke(ReportPlusError e)
		{
		}
	};

	@Override
	public void didAddBoolean(boolean value)
	{
		this.addChildLeaf();

		_row.setNumericValue(JSONTreeNodeDataRow.dataTypeIndex, JSONTreeNodeDataRow.jsonDataTypeBoolean);

		// A boolean is stored in the numeric column as 1 or 0, marked by the boolean type code.
		int numValue = value ? 1 : 0;
		_row.setNumericValue(JSONTreeNodeDataRow.numberValueIndex, numValue);

		_row.setNullValue(JSONTreeNodeDataRow.stringValueIndex);

		_loader.rowFinished(_row, _appendRowErrorHandler);
	}

	@Override
	public void didAddFloat(double value)
	{
		this.addChildLeaf();

		_row.setNumericValue(JSONTreeNodeDataRow.dataTypeIndex, JSONTreeNodeDataRow.jsonDataTypeNumber);
		_row.setNumericValue(JSONTreeNodeDataRow.numberValueIndex, value);
		_row.setNullValue(JSONTreeNodeDataRow.stringValueIndex);

		_loader.rowFinished(_row, _appendRowErrorHandler);
	}

	@Override
	public void didAddInteger(long value)
	{
		this.addChildLeaf();

		_row.setNumericValue(JSONTreeNodeDataRow.dataTypeIndex, JSONTreeNodeDataRow.jsonDataTypeNumber);
		// The numeric column holds doubles, so integers are converted.
		_row.setNumericValue(JSONTreeNodeDataRow.numberValueIndex, NativeDataLayerUtility.toDouble(value));
		_row.setNullValue(JSONTreeNodeDataRow.stringValueIndex);

		_loader.rowFinished(_row, _appendRowErrorHandler);
	}

	@Override
	public void didAddNull()
	{
		this.addChildLeaf();

		_row.setNumericValue(JSONTreeNodeDataRow.dataTypeIndex, JSONTreeNodeDataRow.jsonDataTypeNull);

		_row.setNullValue(JSONTreeNodeDataRow.stringValueIndex);
		_row.setNullValue(JSONTreeNodeDataRow.numberValueIndex);

		_loader.rowFinished(_row, _appendRowErrorHandler);
	}

	@Override
	public void didAddString(String value)
	{
		this.addChildLeaf();

		_row.setNumericValue(JSONTreeNodeDataRow.dataTypeIndex, JSONTreeNodeDataRow.jsonDataTypeString);
		_row.setStringValue(JSONTreeNodeDataRow.stringValueIndex, value);

		_row.setNullValue(JSONTreeNodeDataRow.numberValueIndex);

		_loader.rowFinished(_row, _appendRowErrorHandler);
	}

	private void addCollection()
	{
		// The first collection opened becomes the root, with the root path and no key.
		if (getLastNodePath() == null)
		{
			_nodePathStack.add(JSONPathBuilder.root().getPathExpression());
			_nodeChildCountStack.add(0);
			_collectionKeyStack.add(NativeDataLayerUtility.wrapNull(null));
		}
		else
		{
			// The child path must be computed before the parent's count is incremented, because it
			// may use that count as its segment; the collection counts as one child of its parent.
			_nodePathStack.add(getCurrentNodePath());
			_nodeChildCountStack.set(this._nodeChildCountStack.size() - 1, getLastNodeChildCount() + 1);
			_nodeChildCountStack.add(0);
			_collectionKeyStack.add(NativeDataLayerUtility.wrapNull(_lastKey));
			// Cleared so that array elements inside the new collection are not keyed by the
			// collection's own key.
			_lastKey = null;
		}
	}

	private void endCollection(double type)
	{
		// The row is built only at close, when the child count is final.
		_row = _loader.createRow();

		_row.setNumericValue(JSONTreeNodeDataRow.dataTypeIndex, type);

		_row.setNullValue(JSONTreeNodeDataRow.stringValueIndex);
		_row.setNullValue(JSONTreeNodeDataRow.numberValueIndex);

		_row.setStringValue(JSONTreeNodeDataRow.pathIndex, getLastNodePath().getJSONPath());
		_row.setNumericValue(JSONTreeNodeDataRow.childCountIndex, getLastNodeChildCount());

		// step back
		_nodePathStack.remove(_nodePathStack.size() - 1);
		_nodeChildCountStack.remove(_nodeChildCountStack.size() - 1);

		// An empty stack means the root just closed, so it gets index 0 and no key or parent.
		if (getLastNodePath() == null)
		{
			_row.setNumericValue(JSONTreeNodeDataRow.indexIndex, 0);
			_row.setNullValue(JSONTreeNodeDataRow.keyIndex);
			_row.setNullValue(JSONTreeNodeDataRow.parentIndex);
		}
		else
		{
			_row.setStringValue(JSONTreeNodeDataRow.parentIndex, getLastNodePath().getJSONPath());
			// The parent's count was incremented when this collection opened and has not changed
			// since, so count − 1 is its index: with two earlier siblings it got index 2 and the
			// count became 3.
			_row.setNumericValue(JSONTreeNodeDataRow.indexIndex, getLastNodeChildCount() - 1);

			if (getLastCollectionKey() != null)
			{
				_row.setStringValue(JSONTreeNodeDataRow.keyIndex, getLastCollectionKey());
			}
			else
			{
				_row.setNullValue(JSONTreeNodeDataRow.keyIndex);
			}
		}

		_collectionKeyStack.remove(_collectionKeyStack.size() - 1);
		_lastKey = null;

		_loader.rowFinished(_row, _appendRowErrorHandler);
	}

	@Override
	public void didStartArray()
	{
		this.addCollection();
	}

	@Override
	public void didEndArray()
	{
		this.endCollection(JSONTreeNodeDataRow.jsonDataTypeArray);
	}

	@Override
	public void didStartDictionary()
	{
		this.addCollection();
	}

	@Override
	public void didMapKey(String key)
	{
		_lastKey = key;
	}

	@Override
	public void didEndDictionary()
	{
		this.endCollection(JSONTreeNodeDataRow.jsonDataTypeDictionary);
	}

	@Override
	public void didStartDocument()
	{
		// The loader's loading session is opened here and closed in didEndDocument, with rows
		// written in between.
		_loader.beginLoading(_errorHandler);
	}

	@Override
	public void didEndDocument()
	{
		_loader.endLoading(_errorHandler);
	}

	//endregion
}
