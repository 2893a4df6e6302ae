/*
 * Rebuilds table rows from a stream of JSON push events. Each container start pushes an entry on a
 * path stack and raises the current depth: a key slot for a dictionary, an index for an array.
 * Containers nested below the configured iteration depth are also rebuilt into HashMap and
 * ArrayList values on a container stack. When such a container closes back at the iteration depth,
 * its rebuilt value goes to buildAndReportRowWithContainer, which fills the shared loaderRow
 * column by column and then either fires rowFinished or clears the row. Values for columns that
 * live at or above the iteration depth are captured per depth as the parser passes them and
 * dropped when their container closes, so they apply to every row under that container. Path
 * listeners record the last value seen at an exact path, read later through getCollectedInfo.
 */
package com.lorvotor.reportplus.datalayer.providers.json;

import com.lorvotor.controls.Caster;
import com.lorvotor.controls.ExecutionBlock;
import com.lorvotor.controls.ILogger;
import com.lorvotor.controls.LoggerFactory;
import com.lorvotor.reportplus.datalayer.IDataRow;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 Accepts a sequence of event notifications like 'dictionary start', 'array start',
 'map key', 'dictionary end' and reports back recreated values for
 JSON paths of interest
 */
public class JSONFlattener implements JSONPushEventHandlerWithInfo {

    private static ILogger logger = LoggerFactory.getInstance().getLogger("JSONFlattener");

    /**
     * Shared output row: each column is written in place for the current row, then rowFinished is
     * invoked or the row is cleared.
     */
    private IDataRow loaderRow;
    /**
     * Called once per emitted row, after loaderRow is filled; may be null, in which case rows are
     * filled but not announced.
     */
    private ExecutionBlock rowFinished;
    /**
     * Must be non-null, since didEndDocument invokes it without a check.
     */
    private ExecutionBlock documentFinished;

    /**
     * While true, a non-null row id value (a '~' key) counts as data when deciding whether to emit
     * a row.
     */
    private boolean _showRowsWithOnlyRowIdValues = true;

    /**
     Defines what is considered one iteration
     */
    private int iterationDepth;

    /**
     If true, array elements and map values will be used to report back a row as well.
     These are values after the specified iterationDepth
     */
    private boolean generateRowsWithAnything;

    /**
     * Creates a flattener configured from the given data source settings.
     * @param flattenSettings
     * @param loaderRow
     * @param rowFinished
     * @param documentFinished
     */
    public JSONFlattener(TabularDataSourceConfig flattenSettings, IDataRow loaderRow, ExecutionBlock rowFinished, ExecutionBlock documentFinished) {
        // Unpacks the settings object into the full constructor.
        this(flattenSettings.getIterationDepth(), flattenSettings.getGenerateRowsWithAnything(), flattenSettings.getColumnsConfig(), flattenSettings.getIterationLevelConfig(), loaderRow, rowFinished, documentFinished);
    }

    private ArrayList columnsSpec;
    private ArrayList iterationLevelConfig;
    /**
     @param columnsSpec An array whose indexes and values are synchronized with the 'columns' array of the JSON response.
     */
    public JSONFlattener(int iterationDepth, boolean generateRowsWithAnything, ArrayList columnsSpec, ArrayList iterationLevelConfig,
                         IDataRow loaderRow, ExecutionBlock rowFinished, ExecutionBlock documentFinished)
    {
        this.loaderRow = loaderRow;
        this.rowFinished = rowFinished;
        this.documentFinished = documentFinished;

        // -1 means no container is open yet; the root container becomes depth 0, and matchingDepth
        // follows it there.
        parseState_currentIterationDepth = -1;
        matchingDepth = -1;
        parseState_currentPath = new ArrayList();
        parseState_currentContainersStack = new ArrayList();

        this.iterationDepth = iterationDepth;
        this.generateRowsWithAnything = generateRowsWithAnything;
        this.columnsSpec = columnsSpec;
        // The rule list is changed in place, not copied.
        this.iterationLevelConfig = sanitize(iterationLevelConfig);


        // One list of column entries per depth from 0 to iterationDepth inclusive, hence the <=
        // bound.
        entriesByDepth = new ArrayList();
        // Holds one map per open container at or above the iteration depth, pushed and popped by
        // incIterationDepth and decIterationDepth.
        parseState_entryValuesByDepth = new ArrayList();
        for (int i = 0 ; i <= iterationDepth ; i++) {
            entriesByDepth.add(new ArrayList());
        }

        ancestorAccessEntriesByDepth = new ArrayList();
        for (int i = 0; i < columnsSpec.size(); i++) {
            JSONMetadataEntry entry = (JSONMetadataEntry)columnsSpec.get(i);
            int effectiveDepth = entry.getEffectiveDepth(iterationDepth);
            // only entries at or above the iteration depth are tracked by depth
            if (effectiveDepth < entriesByDepth.size()) {
                ArrayList entries = (ArrayList)entriesByDepth.get(effectiveDepth);
                entries.add(entry);

                // Depth of the container that directly holds the entry's last key: an entry at
                // depth 1 with keys ["a","b"] lands at 1 + 2 - 1 = 2, so it is checked when atoms
                // are added inside depth 2.
                int propDepth = effectiveDepth + entry.getKeyComponents().size() - 1;
                // Pads with null slots so propDepth is a valid index; slots for depths with no
                // entries stay null, and readers skip them.
                ArrayList current = (ArrayList)ensureListIndex(ancestorAccessEntriesByDepth, propDepth);
                if (current == null) {
                    current = new ArrayList();
                    ancestorAccessEntriesByDepth.set(propDepth, current);
                }

                current.add(entry);
            }
        }


        // Starts with an empty listener list; callers add JSONPathValueListener objects through
        // getPathListeners().
        this.setPathListeners(new ArrayList());
    }

    /**
     * Converts Double and Float rules to int, because array indices on the path are Integer and
     * Integer.equals(Double) is false; strings and nulls pass through. A rule of 2.0 becomes 2 and
     * then matches the third array element.
     */
    private ArrayList sanitize(ArrayList iterationLevelConfig) {
        if (iterationLevelConfig == null) {
            return null;
        }
        for (int i = 0; i < iterationLevelConfig.size(); i++) {
            Object o = iterationLevelConfig.get(i);
            if (o instanceof Double || o instanceof Float) {
                iterationLevelConfig.set(i, (NativeDataLayerUtility.toInt(o, 0)));
            }
        }
        return iterationLevelConfig;
    }

    /**
     * Grows the list with wrapped nulls until index is valid and returns the unwrapped element;
     * with size 2 and index 4, count is 3 and three slots are added.
     */
    private static Object ensureListIndex(ArrayList list, int index) {
        int count = (index - list.size() + 1);
        for (int i = 0; i < count; i++) {
            list.add(NativeDataLayerUtility.wrapNull(null));
        }
        return NativeDataLayerUtility.unwrapNull(list.get(index));
    }

    private ArrayList _pathListeners;
    private ArrayList setPathListeners(ArrayList value) {
        _pathListeners = value;
        return value;
    }
    public ArrayList getPathListeners() {
        return _pathListeners;
    }


    /**
     * Column entries grouped by effective depth, built in the constructor.
     */
    private ArrayList entriesByDepth;

    /**
     * Ancestor column values, one map per open level up to iterationDepth, keyed by entry key.
     */
    private ArrayList parseState_entryValuesByDepth;

    /**
     * Rebuilt containers for open levels deeper than iterationDepth; the top one is the container
     * currently receiving values.
     */
    private ArrayList parseState_currentContainersStack;
    /**
     * One component per open container: the current key for a dictionary (null before its first
     * key), or the current element index for an array (starting at -1).
     */
    private ArrayList parseState_currentPath;
    /**
     * Deepest open level whose path still satisfies iterationLevelConfig; values below it are
     * neither rebuilt nor recorded, and no row is reported from a container outside it.
     */
    private int matchingDepth;
    /**
     * Column entries indexed by the depth of the container that holds their value; null slots mean
     * no entries.
     */
    private ArrayList ancestorAccessEntriesByDepth;
    /**
     * Depth of the innermost open container, -1 before the root opens.
     */
    private int parseState_currentIterationDepth;
    /**
     * Built lazily by getCollectedInfo and cached afterwards.
     */
    private HashMap collectedInfo;
    private HashMap collectedInfo2;

    /**
     * Last value passed to buildAndReportRowWithContainer, exposed through getLastContainer.
     */
    private Object _lastContainer;
    private Object setLastContainer(Object value) {
        _lastContainer = value;
        return value;
    }

    @Override
    public Object getLastContainer() {
        return _lastContainer;
    }

    @Override
    public void didStartDocument() {
    }

    @Override
    public void didEndDocument() {
        documentFinished.invoke();
    }
    @Override
    public void didStartDictionary() {
        // A container that is an array element first advances the parent's index, so the level
        // rule match and the '~' capture in incIterationDepth see the new index.
        incCurrentPathArrayIndexIfNeeded();

        incIterationDepth();

        // Only levels deeper than the iteration depth are rebuilt as values.
        if (parseState_currentIterationDepth > iterationDepth) {
            parseState_currentContainersStack.add(new HashMap());
        }
        // Key slot, filled by didMapKey.
        parseState_currentPath.add(NativeDataLayerUtility.wrapNull(null));
    }
    @Override
    public void didEndDictionary() {
        didEndContainer();
    }
    @Override
    public void didStartArray() {
        incCurrentPathArrayIndexIfNeeded();

        incIterationDepth();

        if (parseState_currentIterationDepth > iterationDepth) {
            parseState_currentContainersStack.add(new ArrayList());
        }
        // Starts at -1 so the increment before the first element yields index 0.
        parseState_currentPath.add(NativeDataLayerUtility.wrapInt(-1));
    }

    /**
     Checks if the levelIncludeRule allows 'currentPathComponent' into the path.

     Returns true if there is no rule or if the rule equals the path component
     */
    private static boolean matchesLevelIncludeRule(Object levelIncludeRule, Object currentPathComponent) {
        if (levelIncludeRule == null) {
            return true;
        }
        return levelIncludeRule.equals(currentPathComponent);
    }

    /**
     * Matching only extends when every open level so far has matched. The root always matches; a
     * deeper level needs the rule for the current depth to equal the path component under which
     * the new container sits. With rules ["data"], opening the root's "data" value raises
     * matchingDepth from 0 to 1, while opening its "meta" value leaves it at 0.
     */
    private void incIterationDepth() {
        if (matchingDepth == parseState_currentIterationDepth) {
            if (matchingDepth == -1) {
                matchingDepth++;
            }
            else {
                Object levelIncludeRule = null;
                if ((iterationLevelConfig != null) &&
                        (parseState_currentIterationDepth >= 0) &&
                        (parseState_currentIterationDepth < iterationLevelConfig.size())) {
                    levelIncludeRule = NativeDataLayerUtility.unwrapNull(iterationLevelConfig.get(parseState_currentIterationDepth));
                }
                if (matchesLevelIncludeRule(levelIncludeRule, parseState_currentPath.get(parseState_currentIterationDepth))) {
                    matchingDepth++;
                }
            }
        }
        parseState_currentIterationDepth++;
        // Each level up to and including iterationDepth gets a fresh map for ancestor column
        // values.
        if (parseState_currentIterationDepth <= iterationDepth) {
            parseState_entryValuesByDepth.add(new HashMap());
        }
        // Records single '~' entries at this depth: the value is the key or index of the newly
        // opened container in its parent, stored in the map of the entry's depth.
        if (parseState_currentIterationDepth < ancestorAccessEntriesByDepth.size()) {

            ArrayList ancestorAccessEntries = (ArrayList)NativeDataLayerUtility.unwrapNull(ancestorAccessEntriesByDepth.get(parseState_currentIterationDepth));

            for (int i = 0; ancestorAccessEntries != null && i < ancestorAccessEntries.size(); i++) {
                JSONMetadataEntry ancestorAccessEntry = (JSONMetadataEntry)ancestorAccessEntries.get(i);

                int depth = ancestorAccessEntry.getEffectiveDepth(iterationDepth);
                if ((depth <= matchingDepth)) {

                    if ((ancestorAccessEntry.getKeyComponents().size() <= 1) && (ancestorAccessEntry.getKeyComponents().get(0).equals("~"))) {
                        HashMap entryValues = (HashMap)parseState_entryValuesByDepth.get(depth);
                        entryValues.put(ancestorAccessEntry.getKey(), parseState_currentPath.get(parseState_currentPath.size() - 1));
                        metric_values_mapped++;
                    }
                }
            }
        }
    }
    /**
     * Undoes incIterationDepth; matchingDepth only shrinks when it was at the level being closed,
     * and the per-depth map is dropped so ancestor values do not reach the next sibling.
     */
    private void decIterationDepth() {
        if (matchingDepth == parseState_currentIterationDepth) {
            matchingDepth--;
        }
        if (parseState_currentIterationDepth <= iterationDepth) {
            parseState_entryValuesByDepth.remove(parseState_entryValuesByDepth.size() - 1);
        }
        parseState_currentIterationDepth--;
    }
    @Override
    public void didEndArray() {
        didEndContainer();
    }
    @Override
    public void didMapKey(String key) {
        // Overwrites the current container's path slot, so the path names the key of the value
        // about to be read.
        parseState_currentPath.set(parseState_currentIterationDepth, key);
    }
    /**
     * Handles an atom: advance the array index, then store the atom. With
     * generateRowsWithAnything, an atom directly inside an iteration-level container becomes its
     * own row.
     */
    private void didAdd(Object value) {
        incCurrentPathArrayIndexIfNeeded();
        didAddAtomOrContainer(value);

        if (generateRowsWithAnything) {
            if (parseState_currentIterationDepth == iterationDepth) {
                buildAndReportRowWithContainer(value);
            }
        }
    }
    private void incCurrentPathArrayIndexIfNeeded() {
        // An empty path means the root itself is being opened.
        if (parseState_currentPath.size() == 0) {
            return;
        }

        Object currentIndexWrapper = parseState_currentPath.get(parseState_currentPath.size() - 1);

        // Only array slots hold Integer, so dictionary keys are left alone.
        if (currentIndexWrapper instanceof Integer) {
            parseState_currentPath.set(parseState_currentPath.size() - 1, ((Integer)currentIndexWrapper).intValue() + 1);
        }
    }

    /**
     @param value An atom value, or the finished dictionary or array of a container
     */
    private void didAddAtomOrContainer(Object value) {
        // Stores into the rebuilt parent only inside a rebuilt level that still matches the level
        // rules.
        if ((parseState_currentIterationDepth > iterationDepth) &&
                (parseState_currentIterationDepth <= matchingDepth)) {
            Object lastContainer = parseState_currentContainersStack.get(parseState_currentContainersStack.size() - 1);
            if (lastContainer instanceof HashMap) {
                ((HashMap)lastContainer).put((String)parseState_currentPath.get(parseState_currentPath.size() - 1), NativeDataLayerUtility.wrapNull(value));
                metric_values_mapped++;
            }
            else if (lastContainer instanceof ArrayList) {
                ((ArrayList)lastContainer).add(NativeDataLayerUtility.wrapNull(value));
                metric_values_mapped++;
            }
            else {
                logger.error("Logic error. Last container: {}", lastContainer);
            }
        }
        // Ancestor column values come only from atoms; the entry must sit at a matched depth, and
        // its key list must equal the tail of the current path.
        if (!(value instanceof HashMap) && !(value instanceof ArrayList)) {
            if (parseState_currentIterationDepth < ancestorAccessEntriesByDepth.size()) {

                ArrayList ancestorAccessEntries = (ArrayList)NativeDataLayerUtility.unwrapNull(ancestorAccessEntriesByDepth.get(parseState_currentIterationDepth));
                for (int i = 0; ancestorAccessEntries != null && i < ancestorAccessEntries.size(); i++) {
                    JSONMetadataEntry ancestorAccessEntry = (JSONMetadataEntry)ancestorAccessEntries.get(i);

                    int depth = ancestorAccessEntry.getEffectiveDepth(iterationDepth);
                    if (depth <= matchingDepth) {
                        if (matchesCurrentPath(ancestorAccessEntry.getKeyComponents())) {
                            HashMap entryValues = (HashMap)parseState_entryValuesByDepth.get(depth);
                            entryValues.put(ancestorAccessEntry.getKey(), NativeDataLayerUtility.wrapNull(value));
                            metric_values_mapped++;
                        }
                    }
                }
            }
        }

        // A listener gets the value only when its components equal the whole current path element
        // by element; the last matching value wins.
        for (int i = 0; i < getPathListeners().size(); i++) {
            JSONPathValueListener pc = (JSONPathValueListener)getPathListeners().get(i);
            Object[] kc = pc.getPathComponents();
            if (kc.length == parseState_currentPath.size()) {
                for (int j = 0; ; j++) {
                    if (!kc[j].equals(parseState_currentPath.get(j))) {
                        break;
                    }
                    if (j == kc.length - 1) {
                        pc.setLastValue(value);
                    }
                    if (j >= kc.length - 1) {
                        break;
                    }
                }

            }
        }
    }

    /**
     * Compares keyComponents with the same number of trailing path components, from the end: path
     * ["root","meta","total"] matches ["meta","total"].
     */
    private boolean matchesCurrentPath(ArrayList keyComponents) {
        int pathStartIndex = parseState_currentPath.size() - keyComponents.size();
        for (int i = keyComponents.size() - 1; i >= 0; i--) {
            Object kc = keyComponents.get(i);
            Object pc = parseState_currentPath.get(pathStartIndex + i);
            if (!kc.equals(pc)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Pops the rebuilt container and the path slot before lowering the depth. The matchingDepth
     * read before decIterationDepth tells whether the closed container was inside matched levels.
     * If the depth is now iterationDepth, the container becomes a row; if it is still deeper, the
     * container is added to its parent. With iterationDepth 1 and {"rows":[{"a":1},{"a":2}]}, each
     * inner dictionary is at depth 2, and closing it reports one row.
     */
    private void didEndContainer() {
        Object finishedContainer = null;
        if (parseState_currentIterationDepth > iterationDepth) {
            finishedContainer = parseState_currentContainersStack.get(parseState_currentContainersStack.size() - 1);
            parseState_currentContainersStack.remove(parseState_currentContainersStack.size() - 1);
        }
        parseState_currentPath.remove(parseState_currentPath.size() - 1);

        int prevMatchingDepth = matchingDepth;
        decIterationDepth();
        if (parseState_currentIterationDepth == iterationDepth) {
            if (prevMatchingDepth > parseState_currentIterationDepth) {
                buildAndReportRowWithContainer(finishedContainer);
            }
        }
        else if (parseState_currentIterationDepth > iterationDepth) {
            didAddAtomOrContainer(finishedContainer);
        }
    }

    /**
     * Count of values stored into rebuilt containers or ancestor maps.
     */
    private int metric_values_mapped = 0;

    /**
     * Fills every column of loaderRow from the finished row value and the captured ancestor
     * values, then emits or clears the row.
     */
    private void buildAndReportRowWithContainer(Object lastValue) {
        setLastContainer(lastValue);

        int countRowIdColumns = 0;
        boolean hasNonNullValueInIterationDepth = false;

        for (int i = 0; i < this.columnsSpec.size(); i++) {
            boolean valueInIterationDepth = false;
            boolean valueIsRowIdComponent = false;
            JSONMetadataEntry entry = (JSONMetadataEntry)columnsSpec.get(i);

            Object current = null;

            int entryDepth = entry.getEffectiveDepth(iterationDepth);
            // Path columns below the iteration level are walked from the row value; those at or
            // above it read what was captured while parsing ancestors.
            if (entry.getMappingType() == JSONMappingType.JSONMAPPING_TYPE_PATH) {

                if (entryDepth > iterationDepth) {
                    valueInIterationDepth = true;
                    current = lastValue;

                    for (int kci = 0; kci < entry.getKeyComponents().size(); kci++) {
                        if (current == null) {
                            break;
                        }

                        Object keyComponent = entry.getKeyComponents().get(kci);
                        // '~' yields a row id and ends the walk: alone, it is the row's key or
                        // index in the iteration container; otherwise it is the key component just
                        // before '~'.
                        if (keyComponent.equals("~")) {
                            countRowIdColumns++;
                            valueIsRowIdComponent = true;
                            if (entry.getKeyComponents().size() == 1) {
                                current = parseState_currentPath.get(parseState_currentPath.size() - 1);
                            }
                            else {
                                current = entry.getKeyComponents().get(entry.getKeyComponents().size() - 2);
                            }
                            break;
                        }
                        else if ((current instanceof HashMap) && (keyComponent instanceof String)) {
                            current = ((HashMap)current).get((String)keyComponent);
                        }
                        else if ((current instanceof HashMap) && (keyComponent instanceof Integer)) {
                            current = ((HashMap)current).get(keyComponent.toString());
                        }
                        else if ((current instanceof ArrayList) && (keyComponent instanceof Integer)) {
                            int index = ((Integer)keyComponent).intValue();
                            ArrayList array = (ArrayList)current;
                            // Out-of-range indices give null rather than failing.
                            if ((index >= 0) && (index < array.size())) {
                                current = array.get(index);
                            }
                            else {
                                current = null;
                            }
                        }
                        else if (keyComponent instanceof IJSONPathComponentMatcher) {
                            current = ((IJSONPathComponentMatcher)keyComponent).match(current);
                        }
                        else {
                            current = null;
                        }
                    }

                }
                else {
                    current = ((HashMap)parseState_entryValuesByDepth.get(entryDepth)).get(entry.getKey());
                }
            }
            else {
                // Key and value mappings apply only to columns one level under the iteration
                // depth; other cases, including expression mappings, stay null.
                if (entryDepth == (iterationDepth + 1)) {
                    if (entry.getMappingType() == JSONMappingType.JSONMAPPING_TYPE_DICTIONARY_KEY) {
                        current = parseState_currentPath.get(parseState_currentPath.size() - 1);
                        valueInIterationDepth = true;
                    }
                    else if (entry.getMappingType() == JSONMappingType.JSONMAPPING_TYPE_DICTIONARY_VALUE) {
                        current = lastValue;
                        valueInIterationDepth = true;
                    }
                }
            }


            current = NativeDataLayerUtility.unwrapNull(current);

            Object value = null;
            if (current != null) {
                value = entry.getConvertedAndMappedValueFrom(current);
            }

            // Only columns taken from the row itself decide whether the row has data; ancestor
            // values alone do not.
            if (value != null &&
                    valueInIterationDepth) {
                if (_showRowsWithOnlyRowIdValues || !valueIsRowIdComponent) {
                    hasNonNullValueInIterationDepth = true;
                }
            }

            if (value == null) {
                loaderRow.setNullValue(i);
            }
            else if (value instanceof String) {
                loaderRow.setStringValue(i, Caster.dynamicCast(value, String.class));
            }
            else if (value instanceof Calendar) {
                loaderRow.setDateValue(i, (Calendar)value);
            }
            else if (value instanceof Double) {
                loaderRow.setNumericValue(i, ((Double)value).doubleValue());
            }
            else if (value instanceof Long) {
                loaderRow.setNumericValue(i, ((Long)value).longValue());
            }
            else if (value instanceof Integer) {
                loaderRow.setNumericValue(i, ((Integer)value).intValue());
            }
            else if (value instanceof Boolean) {
                // Booleans are stored as 1 or 0.
                loaderRow.setNumericValue(i, ((Boolean)value).booleanValue() ? 1 : 0);
            }
        }

        // Emits when the row has data or every column is a row id column; otherwise the partly
        // filled row is cleared.
        if (hasNonNullValueInIterationDepth || countRowIdColumns == this.columnsSpec.size()) {
            if (rowFinished != null) {
                rowFinished.invoke();
            }
        }
        else {
            loaderRow.clear();
        }
    }
    @Override
    public void didAddBoolean(boolean value) {
        didAdd(value);
    }
    @Override
    public void didAddFloat(double value) {
        didAdd(value);
    }
    @Override
    public void didAddInteger(long value) {
        didAdd(value);
    }
    @Override
    public void didAddNull() {
        // A JSON null goes through the same path as any atom.
        didAdd(null);
    }
    @Override
    public void didAddString(String value) {
        didAdd(value);
    }


    @Override
    public HashMap getCollectedInfo() {
        // Built on first call and cached, so listener values that change after that call are not
        // reflected.
        if (collectedInfo == null) {
            collectedInfo = createDictionaryWithPathListeners(getPathListeners());
        }
        return collectedInfo;
    }

    @Override
    public HashMap getCollectedInfo2() {
        if (collectedInfo2 == null) {
            collectedInfo2 = createDictionaryWithPathListeners2(getPathListeners());
        }
        return collectedInfo2;
    }

    /**
     * Keys by the first path component only; listeners with no value or an empty path are skipped,
     * and a later listener with the same first component overwrites an earlier one.
     */
    private static HashMap createDictionaryWithPathListeners(ArrayList pathListeners) {
        if (pathListeners == null) {
            return null;
        }
        HashMap d = new HashMap();
        for (int i = 0; i < pathListeners.size(); i++) {
            JSONPathValueListener l = (JSONPathValueListener)pathListeners.get(i);
            if ((l.getLastValue() != null) && (l.getPathComponents().length > 0)) {
                d.put((String)l.getPathComponents()[0], l.getLastValue());
            }
        }
        return d;
    }

    /**
     * Keys by all path components joined with dots, so ["meta","total"] gives "meta.total".
     */
    private static HashMap createDictionaryWithPathListeners2(ArrayList pathListeners) {
        if (pathListeners == null) {
            return null;
        }
        HashMap d = new HashMap();
        for (int i = 0; i < pathListeners.size(); i++) {
            JSONPathValueListener l = (JSONPathValueListener)pathListeners.get(i);

            if ((l.getLastValue() != null) && (l.getPathComponents().length > 0)) {
                String key = (String)l.getPathComponents()[0];
                for (int j = 1; j < l.getPathComponents().length; j++) {
                    key += "." + ((String)l.getPathComponents()[j]);
                }

                d.put(key, l.getLastValue());
            }
        }
        return d;
    }


}
