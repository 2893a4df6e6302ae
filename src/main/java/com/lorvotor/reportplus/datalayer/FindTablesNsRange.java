/*
 * A mutable start index and length along one axis. FindTablesTool uses it for row bands and column
 * runs, with a location of -1 meaning that no run is open.
 */
package com.lorvotor.reportplus.datalayer;

class FindTablesNsRange
{
	 private int _location;
     private int _length;

     public FindTablesNsRange()
     {
     }

     public FindTablesNsRange(FindTablesNsRange range)
     {
         setLocation(range.getLocation());
         setLength(range.getLength());
     }

     public int setLocation(int value)
     {
    	 _location = value;
    	 return value;
     }
     public int getLocation()
     {
     	return _location;
     }

     public int setLength(int value)
     {
    	 _length = value;
    	 return value;
     }
     public int getLength()
     {
     	return _length;
     }
}
