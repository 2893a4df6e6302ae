/*
 * Finds rectangular blocks of non-empty cells in a sheet and picks one of them as a suggested data
 * range. findTablesInContext scans down for a band of consecutive non-empty rows and splits it
 * into runs of columns that have content. It recurses into each run when there are several, then
 * recurses on the rows below the band, shifting every sub-result back into the caller's
 * coordinates. getDataRangesInSheet trims leading title rows from each block, and
 * getSuggestedRangeFromSheet ranks the blocks by size and position.
 */
package com.lorvotor.reportplus.datalayer;

import java.util.ArrayList;

public class FindTablesTool
{
	 /**
	  * Returns the blocks in sheet coordinates in the order they are found: the top band first,
	  * with its column runs left to right, then the blocks below it.
	  */
	 public static ArrayList getDataRangesInSheet(IRawData sheet) //System.Collections.Generic.List<FindTablesCellsRange>
     {
         FindTablesContext context = new FindTablesContext(sheet);
         findTablesInContext(context);
         
         ArrayList processedRanges = new ArrayList(); //System.Collections.Generic.List<FindTablesCellsRange>

         int foundRangesCount = context.getFoundRanges().size();
         for (int i = 0; i < foundRangesCount; i++)
         {
        	FindTablesCellsRange biRange = (FindTablesCellsRange)context.getFoundRanges().get(i);
        	InMemorySubTable td = new InMemorySubTable(sheet, biRange);
        	// removeTitles works in the block's own coordinates, so its result is offset by the
        	// block's top-left. A null result means nothing was trimmed, and the block is kept as
        	// it is.
        	FindTablesCellsRange newRange = removeTitles(td);
        	if (newRange != null)
            {
        		processedRanges.add(new FindTablesCellsRange(biRange.getTopLeft().getX() + newRange.getTopLeft().getX(),
                                     biRange.getTopLeft().getY() + newRange.getTopLeft().getY(),
                                     newRange.getWidth(),
                                     newRange.getHeight()));
            }
            else
            {
            	processedRanges.add(biRange);
            }
         }
         
         return processedRanges;
     }

     public static FindTablesCellsRange getSuggestedRangeFromSheet(IRawData sheet, int scanLimit)
     {
         // Uses the whole sheet as the dimensions, from (0,0) across its column and row counts.
         FindTablesCellsRange sheetDimensions = new FindTablesCellsRange(0, 0, sheet.getColumnCount(), sheet.getRowCount());
         return getSuggestedRangeFromSheet(sheet, scanLimit, sheetDimensions);
     }

     /**
      * Returns null when no block is found. Tie-breaking example: of two 12-cell blocks at (0,5)
      * and (3,1), the second wins because 3 + 1 is less than 0 + 5; at equal distance, the block
      * further left wins.
      */
     public static FindTablesCellsRange getSuggestedRangeFromSheet(IRawData sheet, int scanLimit, FindTablesCellsRange sheetDimensions)
     {
    	 ArrayList tablesFound = getDataRangesInSheet(sheet); //System.Collections.Generic.List<FindTablesCellsRange>
         if (tablesFound.size() > 0)
         {
        	 // Starts from a zero-size range, so the first block with any cells becomes preferred.
        	 FindTablesCellsRange preferred = new FindTablesCellsRange(0, 0, 0, 0);
             FindTablesCellsRange upToLimit = null;

             int tablesFoundCount = tablesFound.size();
             for (int i = 0; i < tablesFoundCount; i++)
             {
            	 FindTablesCellsRange biRange = (FindTablesCellsRange)tablesFound.get(i);

                 int sizeDiff = biRange.getSize() - preferred.getSize();
                 if (sizeDiff > 0)
                 {
                     preferred = biRange;
                 }
                 else if (sizeDiff == 0)
                 {
                     // Negated so that a positive value means the candidate is closer to the
                     // origin.
                     int distanceDiff = -(biRange.getDistanceFromOrigin() - preferred.getDistanceFromOrigin());
                     if (distanceDiff > 0)
                     {
                         preferred = biRange;
                     }
                     else if (distanceDiff == 0)
                     {
                         if (biRange.getTopLeft().getX() < preferred.getTopLeft().getX())
                         {
                             preferred = biRange;
                         }
                     }
                 }

                 // Blocks whose last row is scanLimit - 1 are tracked separately, keeping the
                 // largest one, or on a size tie the one closer to the origin.
                 if (biRange.getLastY() == scanLimit - 1)
                 {
                     if (upToLimit == null ||
                         biRange.getSize() > upToLimit.getSize() ||
                         (biRange.getSize() == upToLimit.getSize() && biRange.getDistanceFromOrigin() < upToLimit.getDistanceFromOrigin()))
                     {
                         upToLimit = biRange;
                     }
                 }
             }

             if (upToLimit != null)
             {
            	 // Estimates the block's size if it kept its width down to the sheet's height.
            	 // Width 3, 30 cells, sheet height 100 and scanLimit 50 give 30 + 3 * 50 = 180,
            	 // which beats a 100-cell preferred block.
            	 int possibleSizeOfLimitingBlock = upToLimit.getSize() + upToLimit.getWidth() * (sheetDimensions.getHeight() - scanLimit);
                 if (possibleSizeOfLimitingBlock > preferred.getSize())
                 {
                     preferred = upToLimit;
                 }
             }

             // A preferred block that ends at the scan limit is stretched down to the last row of
             // sheetDimensions, keeping its columns.
             if (preferred.getLastY() == scanLimit - 1)
             {
            	 preferred = new FindTablesCellsRange(new FindTablesPair(preferred.getTopLeft().getX(), preferred.getTopLeft().getY()), new FindTablesPair(preferred.getLastX(), sheetDimensions.getLastY()));
             }

             // Shifts the result by the top-left of sheetDimensions.
             return new FindTablesCellsRange(preferred.getTopLeft().getX() + sheetDimensions.getTopLeft().getX(),
                                  preferred.getTopLeft().getY() + sheetDimensions.getTopLeft().getY(),
                                  preferred.getWidth(), preferred.getHeight());
         }
         return null;
     }

     /**
      * Adds every block in the context's data to the context's found-range list, in the context's
      * own coordinates.
      */
     private static void findTablesInContext(FindTablesContext context)
     {
         int colCount = context.getColumnCount();
         ArrayList stateRow = new ArrayList();  //System.Collections.Generic.List<int> 
         
         for(int c = 0; c < colCount; c++)
         {
        	 // -1 means no content has been seen in that column; after the band, each entry holds
        	 // the last row index where that column had content.
        	 stateRow.add(-1);
         }

         // Skips leading empty rows; if the data runs out first, there is nothing to find.
         iterateUntilNonEmptyRow(context);
         if (context.getEof())
         {
             return;
         }

         FindTablesNsRange rowsRange = new FindTablesNsRange();
         rowsRange.setLocation(context.getRowIndex());
         iterateUntilEmptyRow(context, stateRow);
         // The cursor ends on the first empty row or one past the last row, so the difference is
         // the band's height: rows 2 to 4 filled and row 5 empty give location 2 and length 3.
         rowsRange.setLength(context.getRowIndex() - rowsRange.getLocation());

         ArrayList colsRanges = findContiguousBlocks(stateRow, rowsRange.getLocation()); //System.Collections.Generic.List<FindTablesNsRange> 

         // With no column run, nothing is recorded and the rows below are not scanned.
         if (colsRanges.size() == 0)
         {
             return;
         }
         else if (colsRanges.size() == 1)
         {
        	 FindTablesNsRange colRange = (FindTablesNsRange)colsRanges.get(0);
             
             // A single run means the whole band is one block spanning that run's columns.
             context.getFoundRanges().add(new FindTablesCellsRange(colRange.getLocation(), rowsRange.getLocation(), colRange.getLength(), rowsRange.getLength()));
         }
         else
         {
             // Recursive call for each range.
        	 int colsRangesCount = colsRanges.size();
             for (int i = 0; i < colsRangesCount; i++)
             {
            	 FindTablesNsRange colRange1 = (FindTablesNsRange)colsRanges.get(i);
            	 FindTablesCellsRange biRange = new FindTablesCellsRange(colRange1.getLocation(), rowsRange.getLocation(), colRange1.getLength(), rowsRange.getLength());
                 // With several runs, each run's part of the band is searched again on its own,
                 // because empty rows inside one run can split it into smaller blocks.
                 FindTablesContext colSubContext = context.subContextWithRange(biRange);
                 findTablesInContext(colSubContext);

                 int colFoundRangesCount = colSubContext.getFoundRanges().size();
                 for (int j = 0; j < colFoundRangesCount; j++)
                 {
                	 FindTablesCellsRange table = (FindTablesCellsRange)colSubContext.getFoundRanges().get(j);
                     // Sub-results are relative to the run's corner, so the run's column and the
                     // band's first row are added back.
                     context.getFoundRanges().add(new FindTablesCellsRange(colRange1.getLocation() + table.getTopLeft().getX(),
                                                   rowsRange.getLocation() + table.getTopLeft().getY(),
                                                   table.getWidth(),
                                                   table.getHeight()));
                 }
             }
         }
         
         // Searches everything below the band, across all columns.
         FindTablesContext subContext = context.subContextFromRow(rowsRange.getLocation() + rowsRange.getLength());
         findTablesInContext(subContext);
         
         int subFoundRangesCount = subContext.getFoundRanges().size();
         for (int i = 0; i < subFoundRangesCount; i++)
         {
        	 FindTablesCellsRange table = (FindTablesCellsRange)subContext.getFoundRanges().get(i);
             // Only a row offset is added, because the context below the band starts at column 0.
             context.getFoundRanges().add(new FindTablesCellsRange(table.getTopLeft().getX(), rowsRange.getLocation() + rowsRange.getLength() + table.getTopLeft().getY(), table.getWidth(), table.getHeight()));
         }
     }

     // Iterate the context until the current row is not empty
     private static void iterateUntilNonEmptyRow(FindTablesContext context)
     {
         while (context.moveNext())
         {
             if (!context.isEmptyRow())
             {
                 break;
             }
         }
     }

     // Iterate the context until the current row is empty, feeding stateRow
     private static void iterateUntilEmptyRow(FindTablesContext context, ArrayList stateRow)
     {
         // Stops on the first row with no content, leaving the cursor there, or at Eof.
         while (!context.getEof())
         {
             boolean empty = true;
             for(int c = 0; c < context.getColumnCount(); c++)
             {
                 if (!context.isEmptyAt(c))
                 {
                	 // Each hit overwrites the entry, so it ends as the column's last non-empty
                	 // row in the band.
                	 stateRow.set(c, context.getRowIndex());
                     empty = false;
                 }
             }
             if (empty)
             {
                 break;
             }
             context.moveNext();
         }
     }

     /**
      * Example: stateRow [-1, 2, 3, -1, 4] with fromRow 2 gives the runs (location 1, length 2)
      * and (location 4, length 1).
      */
     private static ArrayList findContiguousBlocks(ArrayList stateRow, int fromRow)
     {
    	 ArrayList colsRanges = new ArrayList(); //System.Collections.Generic.List<FindTablesNsRange> 

    	 FindTablesNsRange range = new FindTablesNsRange();
         range.setLocation(-1);
         
         for (int i = 0; i < stateRow.size(); i++)
         {
        	 int lastRowNonEmpty = (Integer)stateRow.get(i);
             // A column counts as empty when its last content row is before fromRow, which covers
             // the initial -1.
             boolean empty = lastRowNonEmpty < fromRow;

             if (empty && range.getLocation() >= 0)
             {
                 range.setLength(i - range.getLocation());
                 colsRanges.add(new FindTablesNsRange(range));
                 range.setLocation(-1);
             }
             else if (!empty && range.getLocation() == -1)
             {
                 range.setLocation(i);
             }
         }

         // Closes a run that reaches the last column.
         if (range.getLocation() >= 0)
         {
             range.setLength(stateRow.size() - range.getLocation());
             colsRanges.add(new FindTablesNsRange(range));
         }
         return colsRanges;
     }

     /**
      * Returns the block without its leading title rows, in the block's coordinates. It returns
      * null when nothing is removed or when the block has one row or fewer.
      */
     private static FindTablesCellsRange removeTitles(IRawData data)
     {
         FindTablesCellsRange range = null;

         if (data.getRowCount() > 1)
         {
        	 int lastColumn = data.getColumnCount() - 1;
             int firstNonTitleRow = -1;

             for (int i = 0; i < data.getRowCount(); i++)
             {
                 // A row whose last column has content ends the title rows.
                 if (!data.isEmptyCell(i, lastColumn))
                 {
                     firstNonTitleRow = i;
                     break;
                 }
                 else
                 {
                	 boolean hasAnotherEmptyRow = false;

                     // A row with an empty last column still counts as data when every other
                     // column is filled; one more empty cell marks it as a title row.
                     for (int j = 0; j < data.getColumnCount() - 1; j++)
                     {
                         if (data.isEmptyCell(i, j))
                         {
                             hasAnotherEmptyRow = true;
                             break;
                         }
                     }

                     if (!hasAnotherEmptyRow)
                     {
                         firstNonTitleRow = i;
                         break;
                     }
                 }
             }

             // Example: in a 4-column block whose row 0 holds only a heading in column 0 and whose
             // row 1 fills the last column, this is 1, and the block loses its first row. With one
             // column the inner loop never runs, so the first row always ends the scan and the
             // result is null.
             if (firstNonTitleRow > 0)
             {
                 range = new FindTablesCellsRange(0, firstNonTitleRow, data.getColumnCount(), data.getRowCount() - firstNonTitleRow);
             }
         }

         return range;
     }
}
