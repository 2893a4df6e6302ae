/*
 * Holds a chart data spec made of the inherited label columns, one category dimension, a list of
 * measure values and a list of fixed lines, and moves it between object, JSON and editor form. The
 * JSON constructor and toJson mirror each other key for key. The copy constructor deep-copies each
 * part through CloneUtils and CloneListUtils. Editor operations route by section name: the label
 * section goes to the base class, values and category are handled here, and fixed lines have their
 * own add, insert and remove methods. getAllColumns lists ordinary columns, while
 * getAllSectionItems also turns fixed lines into measure columns.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.DashboardModelUtils;
import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.ArrayList;
import java.util.HashMap;

public class CategoryVisualizationDataSpec extends LabelsVisualizationDataSpec implements IDashboardModelObject
{

    /**
     * Single dimension column that stays null until set; adding or inserting into the category
     * section replaces it instead of appending.
     */
    private DimensionColumnSpec _category;
    
    public DimensionColumnSpec setCategory(DimensionColumnSpec value)
    {
        _category = value;
        return value;
    }
    public DimensionColumnSpec getCategory()
    {
        return _category;
    }


    /**
     * Reference-line definitions of several concrete kinds; the default and JSON constructors both
     * start it as an empty list, so callers can add without a null check.
     */
    private ArrayList<IFixedLine> _fixedLines;
    
    public ArrayList<IFixedLine> setFixedLines(ArrayList<IFixedLine> value)
    {
        _fixedLines = value;
        return value;
    }
    public ArrayList<IFixedLine> getFixedLines()
    {
        return _fixedLines;
    }


    private ArrayList<MeasureColumnSpec> _values;
    
    public ArrayList<MeasureColumnSpec> setValues(ArrayList<MeasureColumnSpec> value)
    {
        _values = value;
        return value;
    }
    public ArrayList<MeasureColumnSpec> getValues()
    {
        return _values;
    }


    /**
     * Category stays null while both lists start empty, so a new spec reports itself empty through
     * getIsEmpty until a visible measure is added.
     */
    public CategoryVisualizationDataSpec()    
    {
        super();
        
        this.setValues(new ArrayList<MeasureColumnSpec>());
        this.setFixedLines(new ArrayList<IFixedLine>());
    }




    public CategoryVisualizationDataSpec(CategoryVisualizationDataSpec other)    
    {
        super(other);

    
        // cloneObject returns null for a null category, so a spec without one copies as a spec
        // without one.
        this.setCategory((DimensionColumnSpec)CloneUtils.cloneObject(other.getCategory()));
 
        // If the source list is null, cloneList returns null rather than the empty target, so the
        // copy keeps a null list too.
        this.setValues((ArrayList<MeasureColumnSpec>)CloneListUtils.cloneList(other.getValues(), new ArrayList()));
 
        this.setFixedLines((ArrayList<IFixedLine>)CloneListUtils.cloneList(other.getFixedLines(), new ArrayList()));
    }


    public CategoryVisualizationDataSpec(HashMap json)
    {
        super(json);

    
        // Category is only set when the key exists; otherwise it keeps its null default.
        if (com.lorvotor.reportplus.datalayer.JsonUtility.containsKey(json, "Category")) this.setCategory(new com.lorvotor.reportplus.dashboardmodel.DimensionColumnSpec(NativeDataLayerUtility.<HashMap>getJsonObject(json.get("Category"))));
    
        // Values is reset to an empty list before reading, so a missing "Values" key gives an
        // empty list, not null.
        this.setValues(new ArrayList<MeasureColumnSpec>());
        if (com.lorvotor.reportplus.datalayer.JsonUtility.containsKey(json, "Values")) 
        {
            ArrayList jsonValues = NativeDataLayerUtility.getJsonList(json, "Values");
            for (int i = 0, jsonListSize = jsonValues.size(); i < jsonListSize; i++)
                this.getValues().add(new com.lorvotor.reportplus.dashboardmodel.MeasureColumnSpec(NativeDataLayerUtility.<HashMap>getJsonObject(jsonValues.get(i))));
        }
    
        this.setFixedLines(new ArrayList<IFixedLine>());
        if (com.lorvotor.reportplus.datalayer.JsonUtility.containsKey(json, "FixedLines")) 
        {
            ArrayList jsonFixedLines = NativeDataLayerUtility.getJsonList(json, "FixedLines");
            // The concrete fixed line class is chosen from each entry's "LineType" string; for
            // example, an entry whose type reads as HIGHEST becomes a FixedLineHighest built from
            // the same map. A type matching none of the five branches is skipped, so that entry is
            // dropped.
            for (int fixedLineIndex = 0, fixedLinesCount = jsonFixedLines.size(); fixedLineIndex < fixedLinesCount; fixedLineIndex++)
            {
                HashMap jsonObject = NativeDataLayerUtility.<HashMap>getJsonObject(jsonFixedLines.get(fixedLineIndex));
                DashboardChartLineType lineType = DashboardEnumDeserialization.readDashboardChartLineType(JsonUtility.loadString(jsonObject, "LineType"));
                if (lineType == DashboardChartLineType.DATA)
                {
                    this.getFixedLines().add(new com.lorvotor.reportplus.dashboardmodel.FixedLineData(jsonObject));
                }
                else if (lineType == DashboardChartLineType.FIXED_VALUE)
                {
                    this.getFixedLines().add(new com.lorvotor.reportplus.dashboardmodel.FixedLineFixedValue(jsonObject));
                }
                else if (lineType == DashboardChartLineType.HIGHEST)
                {
                    this.getFixedLines().add(new com.lorvotor.reportplus.dashboardmodel.FixedLineHighest(jsonObject));
                }
                else if (lineType == DashboardChartLineType.LOWEST)
                {
                    this.getFixedLines().add(new com.lorvotor.reportplus.dashboardmodel.FixedLineLowest(jsonObject));
                }
                else if (lineType == DashboardChartLineType.AVERAGE)
                {
                    this.getFixedLines().add(new com.lorvotor.reportplus.dashboardmodel.FixedLineAverage(jsonObject));
                }
            }
        }
    }


    public Object clone()
    {
        return new CategoryVisualizationDataSpec(this);
    }

    /**
     * Writes the inherited fields plus Category, Values and FixedLines under the same keys the
     * JSON constructor reads, with "_type" holding the runtime class name.
     */
    public HashMap toJson()
    {
        HashMap json = new HashMap();

        
        JsonUtility.saveObject(json, "_type", JsonUtility.getClassTypeName(this));
        

        JsonUtility.saveOptionalInt(json, "AdHocFields", this.getAdHocFields());

        JsonUtility.saveInt(json, "FormatVersion", this.getFormatVersion());

        JsonUtility.saveContainer(json, "AdHocExpandedElements", this.getAdHocExpandedElements());

        JsonUtility.saveContainer(json, "Rows", this.getRows());

        JsonUtility.saveJsonObject(json, "Category", this.getCategory());

        JsonUtility.saveContainer(json, "Values", this.getValues());

        JsonUtility.saveContainer(json, "FixedLines", this.getFixedLines());

        return json;
    }

    @Override
    public ArrayList getAllColumns() 
    {
        // Columns come back in order: the inherited ones, then each value under the values
        // section, then the category under the category section; fixed lines are not included
        // here.
        ArrayList list = super.getAllColumns();
        addMeasureColumns(list, this.getValues(), valuesSection);
        addDimensionColumn(list, this.getCategory(), categorySection);
        return list;
    }

    @Override
    public ArrayList getAllSectionItems(){
        // Starts from getAllColumns and adds one measure column per fixed line, so fixed lines
        // appear only in this wider listing.
        ArrayList list= this.getAllColumns();
        addFixedLineColumns(list, this.getFixedLines());
        return list;
    }
    
    @Override
    public ArrayList getSections(DataSpec dataSpec, VisualizationSettings settings)
    {
        // The values, category and fixed lines sections are appended in that order after the
        // inherited ones.
        ArrayList list = super.getSections(dataSpec, settings);
        list.add(new com.lorvotor.reportplus.dashboardmodel.VisualizationEditorSectionInfo(valuesSection, -1, true, false, false, false, dataSpec.getIsXmla()));
        list.add(new com.lorvotor.reportplus.dashboardmodel.VisualizationEditorSectionInfo(categorySection, 1, false, false, false, true, dataSpec.getIsXmla()));
        list.add(new com.lorvotor.reportplus.dashboardmodel.VisualizationEditorSectionInfo(fixedLinesSection, -1, true, false, false, false, dataSpec.getIsXmla()));
        return list;
    }

    @Override
    public boolean getIsEmpty()
    {
        // Values that are all hidden still count as empty: two measures, both invisible, give a
        // visible count of 0 and make this true even when the base check is false.
        return super.getIsEmpty() || (getVisibleMeasureCount(getValues()) == 0);
    }

    @Override
    public void addColumn(String section, BaseColumnSpec column) 
    {
        // Sections other than label, values and category are ignored, including the fixed lines
        // section, which goes through addFixedLine instead. The casts throw ClassCastException if
        // a column of the wrong kind is passed for values or category.
        if(section.equals(labelSection))
        {
            super.addColumn(section, column);
        }
        else if(section.equals(valuesSection))
        {
            getValues().add((MeasureColumnSpec)column);
        }
        else if(section.equals(categorySection))
        {
            this.setCategory((DimensionColumnSpec)column);
        }
    }

    public void addFixedLine(String section, IFixedLine fixedLine) {
        // Any other section name is ignored and the line is not stored.
        if (!section.equals(fixedLinesSection)){
            return;
        }
        getFixedLines().add(fixedLine);
    }
    

    private static void addFixedLineColumns(ArrayList list, ArrayList<IFixedLine> lines) {
        // Each known fixed line kind is cast to its concrete class before the call, so the
        // matching createMeasureColumnSpecFromFixedLine overload is picked; lines of any other
        // class add nothing.
        for(int i=0,colCount=lines.size(); i < colCount; i++ ){
            if(lines.get(i) instanceof FixedLineFixedValue ){
                list.add(DashboardModelUtils.createMeasureColumnSpecFromFixedLine((FixedLineFixedValue)lines.get(i)));
            }else if(lines.get(i) instanceof FixedLineAverage ){
                list.add(DashboardModelUtils.createMeasureColumnSpecFromFixedLine((FixedLineAverage)lines.get(i)));
            }else if(lines.get(i) instanceof FixedLineHighest ){
                list.add(DashboardModelUtils.createMeasureColumnSpecFromFixedLine((FixedLineHighest)lines.get(i)));
            }else if(lines.get(i) instanceof FixedLineLowest ){
                list.add(DashboardModelUtils.createMeasureColumnSpecFromFixedLine((FixedLineLowest)lines.get(i)));
            }else if(lines.get(i) instanceof FixedLineData ){
                list.add(DashboardModelUtils.createMeasureColumnSpecFromFixedLine((FixedLineData)lines.get(i)));
            }
        }
    }

    public static boolean hasFixedLineDataFields(VisualizationDataSpec vizSpec) {
        // Specs of other kinds report false; otherwise the first line of type DATA ends the scan
        // with true.
        if (!(vizSpec instanceof CategoryVisualizationDataSpec))
        {
            return false;
        }

        CategoryVisualizationDataSpec catVizSpec = (CategoryVisualizationDataSpec)vizSpec;

        for (int i = 0; i < catVizSpec.getFixedLines().size();i++)
        {
            IFixedLine fixedLine = catVizSpec.getFixedLines().get(i);
            if (fixedLine.getLineType() == DashboardChartLineType.DATA)
            {
                return true;
            }
        }

        return false;
    }
    
    @Override
    public void insertColumn(String section, int position, BaseColumnSpec column)
    {
        if (section.equals(labelSection)){
            super.insertColumn(section, position, column);
        }else if (section.equals(VisualizationDataSpec.valuesSection)){
            // ArrayList.add(int, E) accepts positions 0 through the current size; anything outside
            // that range throws IndexOutOfBoundsException.
            getValues().add(position, (MeasureColumnSpec)column);    
        }else if(section.equals(VisualizationDataSpec.categorySection)){
            // The category holds one column, so position is ignored and any existing category is
            // replaced.
            this.setCategory((DimensionColumnSpec)column);
        }
    }
    
    public void insertFixedLine(String section, int position, IFixedLine fixedLine)
    {
        // Outside the fixed lines section the call does nothing.
        if (section.equals(VisualizationDataSpec.fixedLinesSection)){
            getFixedLines().add(position,fixedLine);    
        }
    }
    
    @Override
    public int removeColumn(String section, String identifier)
    {
        if (section.equals(labelSection)){
            return super.removeColumn(section, identifier);
        }
        if (section.equals(valuesSection)){
            return removeFromMeasures(getValues(),identifier);
        }
        if(section.equals(categorySection)){
            // The identifier is not compared here: the category is cleared, and the result is 0 if
            // one existed or -1 if it was already null.
            int index = getCategory()==null?-1:0;
            this.setCategory(null);
            return index;
        }           
        if (section.equals(fixedLinesSection)){
            return removeFixedLine(section, identifier);    
        }
        // Unknown section names leave the spec unchanged and report -1.
        return -1;
    }
    
    public int removeFixedLine(String section, String identifier)
    {
        if (section.equals(fixedLinesSection)){
            return removeFromFixedLines(getFixedLines(), identifier);    
        }
        return -1;
    }
    
    /**
     * Removes the first line whose identifier equals the given one and returns its former index,
     * or -1 when nothing matches. The scan also stops with -1 at the first element that is not an
     * IFixedLine.
     */
    public int removeFromFixedLines(ArrayList<IFixedLine> list, String identifier) {
        for (int i = 0, count=list.size(); i < count; i++) {
            Object lineObject= (Object)list.get(i);
            if(!(lineObject instanceof IFixedLine)){
                return -1;
            }
            IFixedLine fixedLine = (IFixedLine)lineObject;
            if (fixedLine.getIdentifier().equals(identifier)) {
                // Removing inside the loop is fine because the method returns at once, so the
                // cached count is never used after the list shrinks.
                list.remove(i);
                return i;
            }
        }
        return -1;
    }
    
    @Override
    public boolean isAggregationDisabledForColumn(BaseColumnSpec column, String section){    
        // Only fixed lines section columns whose name carries the fixed line prefix have
        // aggregation turned off; every other section reports false.
        if (!section.equals(fixedLinesSection)){
            return false;
        }
        return FixedLine.containsFixedLinePrefix(column.getName());
    }

    @Override
    protected ArrayList loadFromColumns(ArrayList columns)
    {
        // Each step receives the list the previous step returned: the base sections are filled
        // first, then numeric columns go to values, then the category section is filled.
        columns = super.loadFromColumns(columns);
        columns = addNumericColumns(valuesSection, columns);
        columns = addSectionColumns(categorySection, columns, categorySection,1);
        return columns;
    }

    @Override
    protected void loadAdditionalSettings(VisualizationDataSpec otherSpec) {
        // Fixed lines are carried over only from another category spec that has at least one. In
        // that case the current lines are cleared and replaced by each source line's clone(),
        // added through addFixedLine.
        if (otherSpec instanceof CategoryVisualizationDataSpec){
            CategoryVisualizationDataSpec catVizSpec = (CategoryVisualizationDataSpec)otherSpec;
            if (catVizSpec.getFixedLines().size()==0){
                return;
            }
            getFixedLines().clear();    
            for(int i = 0; i < catVizSpec.getFixedLines().size(); i++){
                IFixedLine fixedLine = catVizSpec.getFixedLines().get(i);
                addFixedLine(fixedLinesSection, (IFixedLine)fixedLine.clone());
            }
        }
    }

    @Override        
    public boolean canDropColumnInSection(String colName, boolean isDataModelMeasure, String section){
        // Traced cases: a data model measure on the fixed lines section gives false; a prefixed
        // name on the values section gives false; the same prefixed name on the fixed lines
        // section, when it is not a data model measure, gives true. A null section counts as not
        // being the fixed lines section.
        boolean isFixedLineSection = section != null && section.equals(VisualizationDataSpec.fixedLinesSection);
        if (isFixedLineSection && isDataModelMeasure){
            return false;
        }
        // columns carrying the fixed line prefix may only be dropped in the fixed lines section
        if(section == null){
            return !FixedLine.containsFixedLinePrefix(colName);
        }
        return !FixedLine.containsFixedLinePrefix(colName) || isFixedLineSection;
    }
}
