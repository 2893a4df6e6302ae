/*
 * Collects the per-position columns found in JSON arrays that share a common path. Each row's
 * columns are merged into one list ordered by array index, and their types are widened as rows
 * arrive. consistentLength stays true only while every merged row has the same positions as the
 * group. join folds other array groups into this one by adding their row counts, columns, length
 * flags and paths.
 */
package com.lorvotor.reportplus.datalayer.providers.json;

import java.util.ArrayList;

public class ArrayGroup extends Group
{
	public ArrayList arrayColumns = new ArrayList();
	public boolean consistentLength = true;

	public ArrayGroup(int groupID, JsonPathList theCommonPath)
	{
		super(groupID, theCommonPath);
	}
	
	/**
	 * Merges the first arrayColumnInfoInstancePoolUsedCount pool entries, which must be in
	 * ascending index order, because arrayIndex only moves forward through the sorted
	 * arrayColumns. Example: existing indices [0, 1, 3] and a pool of [0, 1, 2] insert a new
	 * column 2 before 3; since the group already had rows, consistentLength becomes false.
	 */
	public void updateArrayColumns(ArrayList arrayColumnInfoInstancePool, int arrayColumnInfoInstancePoolUsedCount) {

        // Attempt to resolve array column types to one type. If we get two types, just go with Variant.
		
		boolean firstRowForGroup = this.arrayColumns.size() == 0;

        int arrayIndex = 0;
        for (int i = 0; i < arrayColumnInfoInstancePoolUsedCount; i++)
        {
            ArrayColumnInfo updatedColumn = (ArrayColumnInfo)arrayColumnInfoInstancePool.get(i);
            ArrayColumnInfo existingColumn = null;
            for (; arrayIndex < this.arrayColumns.size(); arrayIndex++)
            {
                ArrayColumnInfo arrayColumn = (ArrayColumnInfo)this.arrayColumns.get(arrayIndex);
                if (arrayColumn.index == updatedColumn.index)
                {
                    // found a match

                    existingColumn = arrayColumn;
                    break;
                }
                else if (arrayColumn.index > updatedColumn.index)
                {
                    // We didn't find a matching item;

                    break;
                }
            }
            if (existingColumn == null)
            {
                // We didn't find an existing column. So create one and add.
                existingColumn = new ArrayColumnInfo(updatedColumn.index);
                existingColumn.group = this;
				
                this.arrayColumns.add(arrayIndex, existingColumn);
				arrayIndex++;

                if (!firstRowForGroup)
                    this.consistentLength = false;
            }
            
              // A STRING1 value meeting a column already guessed as a date or time leaves that
              // column's type and format untouched. Otherwise the type is widened, and the format
              // is kept only when the result is still a guessed date or time, in which case it is
              // taken from the incoming column.
              if (updatedColumn.getJsonType() != JsonType.STRING1 || !ColumnInfo.isGuessedDateTime(existingColumn.getJsonType())) {   // Assume string trumps guessed datetime
            	existingColumn.updateJsonTypeToHoldNewType(updatedColumn.getJsonType());
            	existingColumn.guessedDateTimeFormat = ColumnInfo.isGuessedDateTime(existingColumn.getJsonType()) ? updatedColumn.guessedDateTimeFormat : null; }
        }
		// A row with fewer positions than the group also breaks consistency; for example, a pool
		// count of 2 against 3 known columns gives false.
		this.consistentLength = this.consistentLength && (arrayColumnInfoInstancePoolUsedCount == this.arrayColumns.size());
    }
	
	public boolean hasArrayColumnOfUnknownType(int index) {
		// Indices are distinct, non-negative and sorted, so index k can sit only at position k or
		// earlier; scanning back from there finds either the column or its insertion point. A
		// missing column counts as unknown, and an empty list returns true.
		int indexOfAdjacentColumn = Math.min(this.arrayColumns.size()-1, index);
		for (int i=indexOfAdjacentColumn;i >= 0;i--) {
			ArrayColumnInfo arrayColumn = (ArrayColumnInfo)this.arrayColumns.get(i);
			if (arrayColumn.index == index)
				return arrayColumn.getJsonType() == JsonType.UNKNOWN;
			else if (arrayColumn.index < index)   // Previous item has smaller index - insertion point will be here.
				return true;
		}
		return true;
	}
	
	/**
	 * Each joined group's columns are merged in full, and its length flag is ANDed into this
	 * group's.
	 */
	public void join(ArrayList groupsToJoin) {
		for (int i = 0; i < groupsToJoin.size(); i++) {
			ArrayGroup gArray = (ArrayGroup)groupsToJoin.get(i);
			this.rowCount += gArray.rowCount;
			this.updateArrayColumns(gArray.arrayColumns, gArray.arrayColumns.size());
			this.consistentLength = this.consistentLength && gArray.consistentLength;
			this.commonPathWithAnys.updateWithAnys(gArray.commonPathWithAnys);
		}
	}
}
