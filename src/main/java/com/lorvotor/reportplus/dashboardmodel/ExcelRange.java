package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.HashMap;

/**
 * Rectangular block of workbook cells. X is the column axis and Y the row axis, each with a start
 * location and a length.
 */
public class ExcelRange implements IDashboardModelObject
{
    /**
     Represents the X coordinate of the left-most column of the workbook
     range that holds the data table.
     *
     */
    private int _locationX;

    public int setLocationX(int value)
    {
        _locationX = value;
        return value;
    }

    public int getLocationX()
    {
        return _locationX;
    }

    /**
     Represents the length of the workbook range along the X axis.
     *
     */
    private int _lengthX;

    public int setLengthX(int value)
    {
        _lengthX = value;
        return value;
    }

    public int getLengthX()
    {
        return _lengthX;
    }

    /**
     Represents the Y coordinate of the top-most row of the workbook range
     that holds the data table.
     *
     */
    private int _locationY;

    public int setLocationY(int value)
    {
        _locationY = value;
        return value;
    }

    public int getLocationY()
    {
        return _locationY;
    }

    /**
     Represents the length of the workbook range along the Y axis.
     *
     */
    private int _lengthY;

    public int setLengthY(int value)
    {
        _lengthY = value;
        return value;
    }

    public int getLengthY()
    {
        return _lengthY;
    }

    /**
     * All four values start at 0, the Java default for int fields.
     */
    public  ExcelRange()
    {
    }

    public ExcelRange(ExcelRange  other)
    {
        setLocationX(other.getLocationX());
        setLengthX(other.getLengthX());
        setLocationY(other.getLocationY());
        setLengthY(other.getLengthY());
    }

    public ExcelRange(HashMap jobject)
    {
        setLocationX(JsonUtility.loadInt(jobject, "LocationX"));
        setLengthX(JsonUtility.loadInt(jobject, "LengthX"));
        setLocationY(JsonUtility.loadInt(jobject, "LocationY"));
        setLengthY(JsonUtility.loadInt(jobject, "LengthY"));
    }

    public Object clone()
    {
        return new ExcelRange(this);
    }

    public HashMap toJson()
    {
        HashMap jobject = new HashMap();
        JsonUtility.saveInt(jobject, "LocationX", getLocationX());
        JsonUtility.saveInt(jobject, "LengthX", getLengthX());
        JsonUtility.saveInt(jobject, "LocationY", getLocationY());
        JsonUtility.saveInt(jobject, "LengthY", getLengthY());
        return jobject;
    }

    public static ExcelRange fromJson(HashMap jobject)
    {
        return new ExcelRange(jobject);
    }

    /**
     * Returns a new range with the X and Y axes exchanged; this range is left unchanged. For
     * example, location (2, 5) with lengths (3, 10) becomes location (5, 2) with lengths (10, 3).
     * Calling swap twice gives back equal values.
     */
    public ExcelRange swap()
    {
        ExcelRange result = new ExcelRange();
        result.setLocationX(getLocationY());
        result.setLocationY(getLocationX());
        result.setLengthX(getLengthY());
        result.setLengthY(getLengthX());

        return result;
    }

}
