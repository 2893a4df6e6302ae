/*
 * Keeps an editable model of how arbitrary JSON is flattened into a table. The model has an
 * iteration path that picks which nested containers become rows, and a list of projections whose
 * paths pick each column's values. Columns enter through addColumn, addColumnWithRowExpansion or
 * addColumnToCurrentRows; each checks a candidate path against the iteration path and the existing
 * projections, then the private storing addColumn records it and may move the iteration path and
 * re-prefix every projection. Row filters put concrete keys or indexes into the iteration path and
 * into every projection that shares that segment. jsonEditorModelForConfiguration reads a
 * flattener configuration map and flattenerConfiguration writes one back, with PROP segments
 * written as "~" in both directions; the optional JSONTree is consulted for common ancestors, node
 * types and guessed date formats.
 */
package com.lorvotor.reportplus.datalayer.providers.json.cfgeditor;

import com.lorvotor.controls.CPStringUtility;
import com.lorvotor.controls.ILogger;
import com.lorvotor.controls.LoggerFactory;
import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.providers.json.JSONMetadataEntry;
import com.lorvotor.reportplus.datalayer.providers.json.TabularDataSourceConfig;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Imitates the UI that reveals the data model of arbitrary JSON data to the user.
 */
public class JSONEditorModel {
    
    /**
     * Shared by all instances and set once in the static initializer; used for debug traces of the
     * public mutators and for the error logged in flattenerConfiguration.
     */
    private static ILogger _logger;
    
    /**
     * Optional sample data; when null, tree-based checks return false or fall back to rules that
     * look only at the paths.
     */
    private JSONTree _tree;

    //region - State
    private JSONPathExpression _iterationPath;
    /**
     * Raw list of JSONProjectionInfo, one per column in column order, so list positions are the
     * columnIndex arguments of the setters and the results of getColumnIndex; _iterationPath is
     * null while no level iterates, which getIterationDepth reports as -1.
     */
    private ArrayList _projectionInfos;
    //endregion

    //region - Constructor
    public JSONEditorModel() {
        // This constructor leaves _tree null, so every tree-dependent step takes its null branch.
        _projectionInfos = new ArrayList();
        _guessDates = false;
    }

    static {
        _logger = LoggerFactory.getInstance().getLogger("JSONEditorModel");
    }

    public JSONEditorModel(JSONTree tree) {
        _projectionInfos = new ArrayList();
        _tree = tree;
        _guessDates = false;
    }
    //endregion

    private boolean _guessDates;
    
    /**
     * Returns the value just assigned (the value of the assignment expression), not the previous
     * setting.
     */
    public boolean setGuessDates(boolean value) {
        return _guessDates = value;
    }
    
    public boolean getGuessDates() {
        return _guessDates;
    }

    /**
     * Used by clone: the tree is rebuilt from its own JSON text, and each projection is passed
     * through its clone() into a new list, while the iteration path reference is kept as is;
     * projectionInfos must not be null.
     */
    private JSONEditorModel(JSONTree tree, ArrayList projectionInfos, JSONPathExpression iterationPath, boolean guessDT) {
        _tree = tree == null ? null : new JSONTree(tree.toJson());
        _projectionInfos = new ArrayList();
        
        for (int i = 0; i < projectionInfos.size(); i++)
        {
            JSONProjectionInfo projectionInfo = (JSONProjectionInfo)projectionInfos.get(i);
            
            _projectionInfos.add(projectionInfo.clone());
        }
        
        _iterationPath = iterationPath;
        
        setGuessDates(guessDT);
    }

    public JSONEditorModel clone() {
        return new JSONEditorModel(_tree, _projectionInfos, _iterationPath, this.getGuessDates());
    }

    //region - FlattenerConfiguration
    public static JSONEditorModel jsonEditorModelForConfiguration(HashMap flattenerConfiguration, JSONTree tree) {
        // Builds a model from a stored flattener configuration: the iteration path comes from
        // iterationDepth and iterationLevelConfig, and each column entry becomes a projection
        // whose path is that iteration path cut at the entry's effective depth, followed by the
        // entry's key components.
        JSONEditorModel model = new JSONEditorModel(tree);
        TabularDataSourceConfig cfg = new TabularDataSourceConfig(flattenerConfiguration);
        JSONPathExpression iterationPathOrRoot = iterationPathOrRoot(cfg);
        // A root-only iteration path is stored as null, so getIterationDepth gives -1 just as for
        // a model with no iteration.
        model._iterationPath = iterationPathOrRoot.getIsRoot() ? null : iterationPathOrRoot;

        ArrayList columnsConfig = cfg.getColumnsConfig();
        
        for (int i = 0; i < columnsConfig.size(); ++i) {
            JSONMetadataEntry entry = (JSONMetadataEntry) columnsConfig.get(i);
            
            JSONProjectionInfo projection = new JSONProjectionInfo();
            // Type and date format are copied from the entry; the type goes through the same
            // integer codes that flattenerConfiguration writes out under "type".
            projection.columnType = TabularDataSourceConfig.dashboardDataTypeToInt(entry.getType());
            projection.format = entry.getDateFormat();
            projection.path = _pathExpression(entry, iterationPathOrRoot, cfg.getIterationDepth());
            // A label is kept only when uniqueName differs from key, so only explicit renames
            // survive and flattenerConfiguration writes them back as tentative names.
            projection.label = entry.getKey().equals(entry.getUniqueName()) ? null : entry.getUniqueName();

            model._projectionInfos.add(projection);
        }

        return model;
    }

    /**
     * Appends iterationDepth + 1 segments under the root, each being that level's configured
     * include value, or ANY when there is no level config, the list is too short, or the entry is
     * a null marker. Example: iterationDepth 1 with no level config gives root/ANY/ANY;
     * iterationDepth -1 runs the loop zero times and returns the root, which
     * jsonEditorModelForConfiguration turns into null.
     */
    public static JSONPathExpression iterationPathOrRoot(TabularDataSourceConfig cfg) {
        JSONPathBuilder iterationPathBuilder = JSONPathBuilder.root();
        ArrayList iterationLevelConfig = cfg.getIterationLevelConfig();
        int iterationDepth = cfg.getIterationDepth();

        for (int i = 0; i <= iterationDepth; ++i) {
            Object s = JSONPathExpression.ANY;
            
            if (iterationLevelConfig != null && i < iterationLevelConfig.size()) {
                Object include = iterationLevelConfig.get(i);
                
                if (!NativeDataLayerUtility.isNull(include)) {
                    s = include;
                }
            }
            
            iterationPathBuilder.child(s);
        }

        JSONPathExpression iterationPathOrRoot = iterationPathBuilder.getPathExpression();
        return iterationPathOrRoot;
    }

    private static JSONPathExpression _pathExpression(JSONMetadataEntry entry, JSONPathExpression iterationPathOrRoot, int iterationDepth) {
        // The column starts from the iteration path cut at the entry's effective depth, so it
        // inherits that prefix's ANY and filter segments.
        JSONPathExpression path = iterationPathOrRoot.pathTruncatedAtDepth(entry.getEffectiveDepth(iterationDepth));
        
        for (int i = 0; i < entry.getKeyComponents().size(); ++i) {
            Object kc = entry.getKeyComponents().get(i);
            
            // "~" is how segmentToString writes a PROP segment, so keys produced by
            // flattenerConfiguration parse back into the same path.
            if (kc instanceof String && ((String) kc).equals("~"))
                path = path.pathByAddingSegmentWithProp();
            else
                path = path.pathByAddingSegmentWithValue(entry.getKeyComponents().get(i));
        }

        return path;
    }
    //endregion

    public int getIterationDepth() {
        // Segment count minus one, so a one-segment iteration path has depth 0 and no iteration
        // path gives -1.
        return _iterationPath == null ? -1 : _iterationPath.getSegmentsCount() - 1;
    }

    //region - Projection
    public boolean addColumnWithRowExpansion(JSONPathExpression path) {
        // The public variant logs and stores; canAddColumnWithRowExpansion runs the same steps
        // with validateOnly true, so it changes nothing.
        _logger.debug("AddColumnWithRowExpansion: {}", path);
        return addColumnWithRowExpansion(path, false);
    }

    public boolean canAddColumnWithRowExpansion(JSONPathExpression path) {
        return addColumnWithRowExpansion(path, true);
    }

    /**
     * Tries to widen the clicked path with an ANY so the column adds a row level, then accepts it
     * only if it validates and its last ANY lies below the current iteration depth.
     */
    private boolean addColumnWithRowExpansion(JSONPathExpression path, boolean validateOnly) {
        JSONPathExpression originalPath = path;
        path = pathPrefixedByIterationPathIfApplies(path, null);
        
        if (_iterationPath == null) {
            // Asks for a variant selecting all indexes two levels above the path's depth; if that
            // variant has no ANY at all, pathOnAnyParent is tried instead.
            JSONPathExpression pathWithAny = path.pathBySelectingAllIndexes(path.getDepth() - 2);
            
            if (pathWithAny.getLastAnyDepth() == -1) {
                pathWithAny = pathOnAnyParent(path);
            }
            
            // The widened candidate replaces the path only if it validates; otherwise the prefixed
            // path goes on to the final checks unchanged.
            if (pathWithAny != null) {
                if (validateProjectionPath(pathWithAny)) {
                    path = pathWithAny;
                }
            }
        } else {
            // With an iteration path the pathOnAnyParent step is required; a path of one segment
            // yields null and the column is refused.
            path = pathOnAnyParent(path);
            
            if (path == null) {
                return false;
            }
            
            JSONPathExpression pathWithAny = path.pathBySelectingAllIndexes(path.getDepth() - 2);
            
            if (validateProjectionPath(pathWithAny)) {
                path = pathWithAny;
            }
        }
        
        if (!validateProjectionPath(path)) {
            return false;
        }
        
        // The column must add a row level: its last ANY must be deeper than the iteration depth.
        // Example: iteration depth 1 and a path whose last ANY is at depth 1 returns false; a path
        // without any ANY gives -1 and is always refused here.
        if (path.getLastAnyDepth() <= getIterationDepth()) {
            return false;
        }

        if (validateOnly) {
            return true;
        }

        // Stores the widened path but passes the clicked path, so type detection reads the node
        // the user actually picked.
        addColumn(path, originalPath);
        
        return true;
    }

    public boolean addColumnToCurrentRows(JSONPathExpression path) {
        _logger.debug("AddColumnToCurrentRows: {}", path);
        return addColumnToCurrentRows(path, false);
    }

    public boolean canAddColumnToCurrentRows(JSONPathExpression path) {
        return addColumnToCurrentRows(path, true);
    }

    /**
     * Adds a column without adding row levels, bending the path onto the iteration path so it
     * yields one value per existing row.
     */
    private boolean addColumnToCurrentRows(JSONPathExpression path, boolean validateOnly) {
        JSONPathExpression originalPath = path;

        // for columns referencing the object (P) instead of a property value
        if (path.getLastSegment() == JSONPathExpression.PROP) {
            // A column that refers to the object itself (ending in PROP) needs rows to exist, so
            // it is refused without an iteration path.
            if (_iterationPath == null) {
                return false;
            }

            // A PROP column is accepted only when the iteration path covers every segment of the
            // path except the final PROP.
            if (_iterationPath.prefixContaining(path).getDepth() != path.getDepth() - 1) {
                return false;
            }

            // The prefix above the final PROP is replaced with the iteration path cut to the same
            // depth, so the column carries the iteration's ANY and filter segments.
            path = path.pathByReplacingPrefix(_iterationPath.pathTruncatedAtDepth(path.getDepth() - 1));
        } else {
            // missingNodes is set when the tree cannot resolve the path (always when there is no
            // tree); in that case path-only rules compete with the tree-based result.
            BOOLWrapper missingNodes = new BOOLWrapper();
            JSONPathExpression _prefixedPath = pathPrefixedByIterationPathIfApplies(path, missingNodes);

            if (missingNodes._value) {
                JSONPathExpression structuredPath;

                if (_isInIterationPath(path)) {
                    structuredPath = path.pathByReplacingPrefix(_iterationPath);
                } else {
                    structuredPath = pathByAssumingSameJSONStructureUnderArrayContainers(path);
                }

                // Whichever candidate shares more leading segments with the iteration path wins,
                // and ties keep the tree-prefixed path. Example: prefixed shares 1 segment,
                // structured shares 2, so the structured path is used.
                int prefixedLength = _iterationPath != null ? _iterationPath.commonPathLength(_prefixedPath) : 0;
                int structuredLength = _iterationPath != null ? _iterationPath.commonPathLength(structuredPath) : 0;

                path = structuredLength > prefixedLength ? structuredPath : _prefixedPath;
            } else {
                path = _prefixedPath;
            }
        }

        // Validation rejects paths that branch away from the iteration path above their last ANY,
        // and paths already covered by an existing projection.
        boolean isValid = validateProjectionPath(path);

        if (!validateOnly && isValid) {
            addColumn(path, originalPath);
            return true;
        }

        return isValid;

    }

    public boolean isColumn(JSONPathExpression path) {
        // True when any projection's path contains the given path.
        return projectionContainingPath(path) != null;
    }

    public int getColumnIndex(JSONPathExpression path) {
        // Returns the index of the first projection whose path contains the argument, or -1;
        // earlier columns win when several match.
        for (int i = 0; i < _projectionInfos.size(); ++i) {
            JSONProjectionInfo projectionInfo = (JSONProjectionInfo) _projectionInfos.get(i);
            
            if (projectionInfo.path.contains(path)) {
                return i;
            }
        }
        
        return -1;
    }
    //endregion

    //region - Rows
    public Object getIncludeRowFilter(int depth) {
        // Depth d reads segment d - 1 of the iteration path. Example: depth 2 reads segment index
        // 1. ANY, out-of-range depths and a missing iteration path all return null, so "no filter"
        // and "no such level" look the same to callers.
        int segmentIndex = depth - 1;

        if (_iterationPath != null && segmentIndex >= 0 && segmentIndex < _iterationPath.getSegmentsCount()) {
            Object segment = _iterationPath.segment(segmentIndex);
            return segment == JSONPathExpression.ANY ? null : segment;
        }

        return null;
    }

    /**
     * Checks, writes the filter into the iteration path and every sharing projection, then
     * rebuilds the iteration path from the projections, which can change its depth; the
     * KeepingIterationDepth variant skips that rebuild.
     */
    public boolean setIncludeRowFilter(int depth, Object include) {
        _logger.debug("SetIncludeRowFilter depth: {}, include: {}", depth, include);

        if (!canSetIncludeRowFilterKeepingIterationDepth(depth, include)) {
            return false;
        }

        setIncludeRowFilterInAllPaths(depth, include);

        calculateIterationPathFromProjection();
        
        return true;
    }

    public boolean setIncludeRowFilterKeepingIterationDepth(int depth, Object include) {
        _logger.debug("SetIncludeRowFilterKeepingIterationDepth depth: {}, include: {}", depth, include);

        if (!canSetIncludeRowFilterKeepingIterationDepth(depth, include)) {
            return false;
        }

        setIncludeRowFilterInAllPaths(depth, include);

        return true;
    }

    public boolean setIncludeRowFilterKeepingIterationDepth(JSONPathExpression pathToContainer) {
        // The container's depth and its last segment become the filter, so picking a container
        // element filters that level to that key or index.
        return setIncludeRowFilterKeepingIterationDepth(pathToContainer.getDepth(), pathToContainer.getLastSegment());
    }

    public boolean rowsFoundInPath(JSONPathExpression pathToContainer) {
        // True only when the container passes the filters, lies no deeper than iteration depth +
        // 1, a tree exists, and the node's subtree reaches past the iteration depth. Example:
        // iteration depth 2 with a container at depth 1 whose node has CHeight 1: 1 + 1 = 2 is not
        // greater than 2, so false.
        if (!this.isPassingRowFilters(pathToContainer)) {
            return false;
        }

        if (pathToContainer.getDepth() > getIterationDepth() + 1) {
            return false;
        }

        if (_tree == null) {
            return false;
        }

        JSONTreeNode node = _tree.singleNode(pathToContainer, null);
        return node.getCHeight() + pathToContainer.getDepth() > getIterationDepth();
    }

    public boolean isLastSegmentIncludeRowFilter(JSONPathExpression pathToContainer) {
        Object depthFilter = getIncludeRowFilter(pathToContainer.getDepth());

        // True only when a concrete filter is set at the container's depth and equals the
        // container's last segment.
        return depthFilter != null && jsFriendlyEquals(depthFilter, pathToContainer.getLastSegment());
    }

    private boolean jsFriendlyEquals(Object first, Object second) {
        // Plain equals, so first must be non-null, and a String key never equals an Integer index
        // of the same digits.
        return first.equals(second);
    }

    public boolean removeRowFilterAtDepth(int depth) {
        // Clearing fails when there is no iteration path, the depth is past its segments, or that
        // level is already ANY.
        _logger.debug("RemoveRowFilterAtDepth depth: {}", depth);

        if (_iterationPath == null || depth > _iterationPath.getSegmentsCount()
                || _iterationPath.segment(depth - 1) == JSONPathExpression.ANY) {
            return false;
        }

        // Every projection sharing the filtered segment gets ANY there before the iteration path
        // itself changes, because sharing is judged against the iteration path as it was.
        for (int i = 0; i < _projectionInfos.size(); ++i) {
            JSONProjectionInfo projectionInfo = (JSONProjectionInfo) _projectionInfos.get(i);
            JSONPathExpression path = projectionInfo.path;

            if (isSegmentSharedWithIterationPath(path, depth)) {
                projectionInfo.path = path.pathByReplacingSegmentWithAny(depth);
            }
        }

        _iterationPath = _iterationPath.pathByReplacingSegmentWithAny(depth);

        // Projections lying under the iteration path but not prefixed by it are re-prefixed; if
        // that gives a JSON path another projection already has (count includes the entry itself),
        // the re-prefixed one is queued and removed after the loop so the loop's indexes stay
        // valid.
        ArrayList toRemove = new ArrayList();

        for (int i = 0; i < _projectionInfos.size(); ++i) {
            JSONProjectionInfo projectionInfo = (JSONProjectionInfo) _projectionInfos.get(i);
            JSONPathExpression path = projectionInfo.path;
            if (_isInIterationPath(path)) {
                if (_iterationPath != null) {
                    if (!path.hasPrefix(_iterationPath)) {
                        projectionInfo.path = path.pathByReplacingPrefix(_iterationPath);

                        int count = countProjections(_projectionInfos, projectionInfo.path);
                        if (count > 1) {
                            toRemove.add(projectionInfo);
                        }
                    }
                }
            }
        }

        _projectionInfos.removeAll(toRemove);

        return true;

    }

    /// <summary>
    /// Check if a path is passing the current filters (and would be included in the data source).
    /// </summary>
    public boolean isPassingRowFilters(JSONPathExpression path) {
        // With no iteration path every path passes.
        if (_iterationPath == null) {
            return true;
        }

        // Only the shorter of the two lengths is compared, and ANY levels match anything. Example:
        // iteration segments "items", ANY; a path "items", 5, "name" passes, while "other", 5
        // fails at the first segment.
        for (int i = 0; i < Math.min(_iterationPath.getSegmentsCount(), path.getSegmentsCount()); ++i) {
            Object SIP = _iterationPath.segment(i);

            if (SIP != JSONPathExpression.ANY) {
                Object sRow = path.segment(i);
                if (!jsFriendlyEquals(sRow, SIP)) {
                    return false;
                }
            }
        }

        return true;
    }
    //endregion

    public boolean removeColumn(JSONPathExpression path) {
        // Removes the first projection containing the path, then drops trailing iteration levels
        // one by one until some remaining projection lies under the iteration path.
        _logger.debug("RemoveColumn: {}", path);

        JSONProjectionInfo projectionInfo = projectionContainingPath(path);
        if (projectionInfo == null) {
            return false;
        }

        _projectionInfos.remove(projectionInfo);

        while (_iterationPath != null) {
            JSONProjectionInfo first = firstProjectionContainedByPrefix(_iterationPath);

            if (first != null) {
                break;
            }

            // One level is removed per pass; reaching zero segments clears the iteration path,
            // which also ends the loop.
            _iterationPath = _iterationPath.pathTruncatedAtDepth(_iterationPath.getDepth() - 1);
            
            if (_iterationPath.getSegmentsCount() == 0) {
                _iterationPath = null;
            }
        }

        return true;
    }

    public JSONPathExpression columnRelativePath(JSONPathExpression pathOriginal) {
        // The path is first bent onto the iteration path so the segments kept afterwards line up
        // with iteration levels.
        JSONPathExpression pathPrefixed = pathPrefixedByIterationPathIfApplies(pathOriginal, null);
        JSONPathBuilder pathBuilder = JSONPathBuilder.root();

        // Keeps only the segments below the iteration levels. Example: iteration depth 1 and
        // prefixed segments "a", ANY, "name" give the relative path "name".
        for (int i = getIterationDepth() + 1; i < pathPrefixed.getSegmentsCount(); ++i) {
            pathBuilder.child(pathPrefixed.segment(i));
        }

        return pathBuilder.getPathExpression();
    }

    public String columnRelativePathString(JSONPathExpression path) {
        // The relative path already starts below the iteration path, so every segment is kept.
        int startingSegment = 0;
        // Joined with dots and no leading dot, e.g. "address.city", with a PROP segment written as
        // "~".
        return stringPath(columnRelativePath(path), startingSegment, ".", false);
    }

    public boolean columnIsRestricted(JSONPathExpression path) {
        // Decides whether the column's branch, where it leaves the iteration path, is overshadowed
        // by a sibling that comes earlier in the tree; every early return is "not restricted".
        if (_iterationPath == null) {
            return false;
        }
        if (_tree == null) {
            return false;
        }

        JSONProjectionInfo projectionInfo = projectionContainingPath(path);
        if (projectionInfo == null) {
            return false;
        }

        int commonPathLength = _iterationPath.commonPathLength(projectionInfo.path);

        // A column lying under the whole iteration path is never restricted.
        if (commonPathLength == _iterationPath.getSegmentsCount()) {
            return false;
        }

        // a projection ending on P right after the common prefix is not restricted
        if (commonPathLength == projectionInfo.path.getSegmentsCount() - 1
                && projectionInfo.path.getLastSegment() == JSONPathExpression.PROP) {
            return false;
        }

        // The tree node one level below the point where the column leaves the iteration path,
        // taken along the clicked path.
        JSONTreeNode iterationPathChildNode = _tree.singleNode(path.pathTruncatedAtDepth(commonPathLength + 1), null);
        if (iterationPathChildNode == null) {
            return false;
        }

        Object iterationPathSegment = _iterationPath.segment(commonPathLength);
        // At an ANY level, any earlier sibling holding a node at the iteration path's PROP
        // position marks the column as restricted.
        if (iterationPathSegment == JSONPathExpression.ANY) {
            JSONPathExpression iterationPathProp = _iterationPath.pathByAddingSegmentWithProp();

            // For an ANY level, the column is restricted if an earlier sibling of its branch has a
            // node at the iteration path's PROP position.
            for (int i = 0; i < iterationPathChildNode.getIndex(); ++i) {
                JSONTreeNode sibling = iterationPathChildNode.getParent().child(i);
                if (sibling.singleNodeRelative(iterationPathProp, commonPathLength + 1, null) != null) {
                    return true;
                }
            }
        } else {
            // At a concrete filter level, the column is restricted when the filtered sibling comes
            // before the column's branch. Example: filter on the child at index 0 and the column
            // under index 2 gives 0 < 2, so true.
            JSONTreeNode segmentSibling = iterationPathChildNode.getParent().childForSegment(iterationPathSegment);

            if (segmentSibling == null) {
                return false;
            }

            return segmentSibling.getIndex() < iterationPathChildNode.getIndex();
        }

        return false;
    }

    /**
     * These setters index the list directly, so an out-of-range columnIndex throws
     * IndexOutOfBoundsException from ArrayList.
     */
    public void setExplicitColumnLabel(int columnIndex, String label) {
        ((JSONProjectionInfo) _projectionInfos.get(columnIndex)).label = label;
    }

    public void setColumnDateFormat(int columnIndex, String format) {
        ((JSONProjectionInfo) _projectionInfos.get(columnIndex)).setDateFormat(format);
    }

    public void setColumnDateTimeFormat(int columnIndex, String format) {
        ((JSONProjectionInfo) _projectionInfos.get(columnIndex)).setDateTimeFormat(format);
    }

    public void setColumnTimeFormat(int columnIndex, String format) {
        ((JSONProjectionInfo) _projectionInfos.get(columnIndex)).setTimeFormat(format);
    }

    /**
     * Code 1 is the same code columnConfigType gives booleans and numbers.
     */
    public void setColumnTypeToNumber(int columnIndex) {
        ((JSONProjectionInfo) _projectionInfos.get(columnIndex)).columnType = 1;
    }

    public DashboardDataType getColumnType(int columnIndex) {
        return TabularDataSourceConfig.intToDashboardDataType(((JSONProjectionInfo) _projectionInfos.get(columnIndex)).columnType);
    }

    public String getColumnFormat(int columnIndex) {
        return ((JSONProjectionInfo) _projectionInfos.get(columnIndex)).format;
    }

    public void resetColumnType(int columnIndex) {
        JSONProjectionInfo projectionInfo = (JSONProjectionInfo) _projectionInfos.get(columnIndex);
        // Only codes 2 to 4 are reset, to 0 with the format cleared; any other code is left as it
        // is.
        if (projectionInfo.columnType >= 2 && projectionInfo.columnType <= 4) {
            projectionInfo.columnType = 0;
            projectionInfo.format = null;
        }
    }

    private boolean addColumn(JSONPathExpression path, boolean validateOnly) {
        JSONPathExpression originalPath = path;

        // With no columns yet, the first column is accepted only for a path ending in PROP; later
        // columns go through the current-rows logic.
        if (_projectionInfos.size() == 0) {
            // The first column is accepted only for a path ending in PROP.
            if (path.getLastSegment() != JSONPathExpression.PROP)
                return false;
            if (validateOnly) {
                return true;
            } else {
                // selected columns of a root array shouldn't include the index, so middle segments become any
                addColumn(path.pathByReplacingMiddleSegmentsWithAny(), originalPath);
                return true;
            }
        } else if (validateOnly) {
            return canAddColumnToCurrentRows(path);
        } else {
            return addColumnToCurrentRows(path);
        }
    }

    public boolean addColumn(JSONPathExpression path) {
        return addColumn(path, false);
    }

    public boolean canAddColumn(JSONPathExpression path) {
        return addColumn(path, true);
    }

    //region - Private methods
    private JSONPathExpression pathPrefixedByIterationPathIfApplies(JSONPathExpression path, BOOLWrapper missingNodes) {
        // Without a tree the path is returned unchanged and missingNodes, when given, is set to
        // true.
        if (_tree == null) {
            BOOLWrapper.nullSafeSetTrue(missingNodes);
            return path;
        }

        if (_iterationPath != null) {
            // The tree gives the depth of the common ancestor of both paths; when it is not -1 the
            // path's leading part becomes the iteration path cut to that depth, so it inherits the
            // iteration's ANY and filter segments.
            int cad = _tree.commonAncestorDepth(path, _iterationPath, missingNodes);
            if (cad > -1) {
                path = path.pathByReplacingPrefix(_iterationPath.pathTruncatedAtDepth(cad));
            }
        }

        return path;
    }

    private JSONPathExpression pathOnAnyParent(JSONPathExpression path) {
        // Paths of one segment or fewer give null, which callers treat as "cannot widen".
        return path.getSegmentsCount() > 1 ? path.pathByReplacingSegmentWithAny(path.getSegmentsCount() - 1) : null;
    }

    /**
     * Without an iteration path every candidate is valid, including duplicates of existing
     * columns.
     */
    private boolean validateProjectionPath(JSONPathExpression pathToValidate) {
        if (_iterationPath == null) {
            return true;
        }

        if (pathToValidate.getLastAnyDepth() != -1) {
            // The part up to the last ANY must lie on the iteration path's line, one being a
            // prefix of the other. Example: iteration "a", ANY with candidate "a", ANY, "b", ANY
            // passes; "b", ANY fails.
            JSONPathExpression truncatedPath = pathToValidate.pathTruncatedAtDepth(pathToValidate.getLastAnyDepth() + 1);
            if (!_iterationPath.hasPrefix(truncatedPath) && !truncatedPath.hasPrefix(_iterationPath)) {
                return false;
            }
        }
        
        // A path already covered by a projection is refused so the same column is not added twice.
        JSONProjectionInfo containingProjection = projectionContainingPath(pathToValidate);
        if (containingProjection != null) {
            return false;
        }

        return true;
    }

    private void addColumn(JSONPathExpression path, JSONPathExpression clickedPath) {
        // The column extends the iteration path when there is none yet, or when it shares the
        // whole iteration path and its last ANY is deeper. Example: iteration depth 1 (two
        // segments), common length 2 and last ANY at depth 3 extends it.
        boolean extendsIterationPath = _iterationPath == null
                || ((_iterationPath.commonPathLength(path) - 1 == getIterationDepth())
                && path.getLastAnyDepth() > getIterationDepth());
        // A projection whose path the new path contains is reused, so widening a column updates it
        // in place and keeps its label, type and format.
        JSONProjectionInfo projectionInfo = getProjectionToReplace(path);
        
        if (projectionInfo == null) {
            projectionInfo = new JSONProjectionInfo();
            
            // PROP columns are string-typed; other columns take the tree node's type, or string
            // when there is no tree or node.
            if (clickedPath.getLastSegment() == JSONPathExpression.PROP) {
                projectionInfo.columnType = columnConfigType(JSONDataType.STRING1);
            } else {
                JSONTreeNode node = null;

                if (_tree != null) {
                    node = _tree.singleNode(clickedPath, null);
                }

                projectionInfo.columnType = columnConfigType(node != null ? node.getDataType() : JSONDataType.STRING1);
                
                // When guessing is on and the node guessed a format, that format and its date or
                // time type override the plain type.
                if (this.getGuessDates() && node != null && node.getGuessedDateTimeFormatForValue() != null) {
                    projectionInfo.format = node.getGuessedDateTimeFormatForValue();
                    projectionInfo.columnType = TabularDataSourceConfig.dashboardDataTypeToInt(node.getGuessedDateTimeDataTypeForValue());
                }
            }

            _projectionInfos.add(projectionInfo);
        }

        projectionInfo.path = path;

        if (extendsIterationPath) {
            // The new iteration path runs through the column's last ANY; if this leaves zero
            // segments the model returns to having no iteration path, and the projections are
            // re-prefixed afterwards.
            _iterationPath = path.pathTruncatedAtDepth(path.getLastAnyDepth() + 1);
            if (_iterationPath.getSegmentsCount() == 0) {
                _iterationPath = null;
            }
            updateProjectionPrefixesByIterationPath();
        }
    }

    private JSONProjectionInfo projectionContainingPath(JSONPathExpression path) {
        // The first match in list order wins, which getColumnIndex also relies on.
        for (int i = 0; i < _projectionInfos.size(); ++i) {
            JSONProjectionInfo projectionInfo = (JSONProjectionInfo) _projectionInfos.get(i);
            if (projectionInfo.path.contains(path)) {
                return projectionInfo;
            }
        }
        
        return null;
    }

    private boolean canSetIncludeRowFilterKeepingIterationDepth(int depth, Object include) {
        // Filters accept only String keys or Integer indexes, and only at depths within the
        // iteration path.
        if (!(include instanceof String) && !(include instanceof Integer)) {
            return false;
        }

        if (_iterationPath == null || _iterationPath.getDepth() < depth) {
            return false;
        }

        return true;
    }

    private void setIncludeRowFilterInAllPaths(int depth, Object include) {
        // Projections that share the segment at this depth get the value before the iteration path
        // changes, since sharing is judged against the current iteration path.
        for (int i = 0; i < _projectionInfos.size(); ++i) {
            JSONProjectionInfo projectionInfo = (JSONProjectionInfo) _projectionInfos.get(i);
            JSONPathExpression path = projectionInfo.path;
            if (isSegmentSharedWithIterationPath(path, depth)) {
                projectionInfo.path = path.pathByReplacingSegmentWithValue(depth, include);
            }
        }

        _iterationPath = _iterationPath.pathByReplacingSegmentWithValue(depth, include);
    }

    private JSONProjectionInfo getProjectionToReplace(JSONPathExpression newPath) {
        // The reverse test of projectionContainingPath: the new path must contain the existing
        // one.
        for (int i = 0; i < _projectionInfos.size(); ++i) {
            JSONProjectionInfo projectionInfo = (JSONProjectionInfo) _projectionInfos.get(i);
            JSONPathExpression existingPath = projectionInfo.path;
            if (newPath.contains(existingPath)) {
                return projectionInfo;
            }
        }
        
        return null;
    }

    private void calculateIterationPathFromProjection() {
        // Rebuilds from scratch: the projection with the deepest last ANY defines the iteration
        // path, cut just after that ANY. Example: last ANY depths 1 and 3 give an iteration path
        // cut at depth 4; with no ANY anywhere it stays null.
        _iterationPath = null;

        for (int i = 0; i < _projectionInfos.size(); ++i) {
            JSONProjectionInfo projectionInfo = (JSONProjectionInfo) _projectionInfos.get(i);
            JSONPathExpression path = projectionInfo.path;
            int lastAnyDepth = path.getLastAnyDepth();

            if (lastAnyDepth > -1 && _iterationPath == null || lastAnyDepth > getIterationDepth()) {
                _iterationPath = path.pathTruncatedAtDepth(lastAnyDepth + 1);
            }
        }

        updateProjectionPrefixesByIterationPath();
    }

    private void updateProjectionPrefixesByIterationPath() {
        // Re-prefixing uses the tree when present, otherwise prefix replacement for paths under
        // the iteration path, otherwise the array-structure rule.
        if (_iterationPath != null) {
            for (int i = 0; i < _projectionInfos.size(); ++i) {
                JSONProjectionInfo projectionInfo = (JSONProjectionInfo) _projectionInfos.get(i);

                if (_tree != null) {
                    projectionInfo.path = pathPrefixedByIterationPathIfApplies(projectionInfo.path, null);
                } else if (_isInIterationPath(projectionInfo.path)) {
                    projectionInfo.path = projectionInfo.path.pathByReplacingPrefix(_iterationPath);
                } else {
                    projectionInfo.path = pathByAssumingSameJSONStructureUnderArrayContainers(projectionInfo.path);
                }
            }
        }
    }

    private boolean isSegmentSharedWithIterationPath(JSONPathExpression path, int depth) {
        // Depth counts from 1 against the common length, so depth 2 is shared when the first two
        // segments match.
        int commonPathLength = _iterationPath.commonPathLength(path);
        return depth <= commonPathLength;
    }

    private boolean _isInIterationPath(JSONPathExpression path) {
        if (_iterationPath == null) {
            return false;
        }

        // True only when the path is strictly deeper than the iteration path and the whole
        // iteration path matches its leading part.
        if (_iterationPath.getDepth() >= path.getDepth()) {
            return false;
        }

        return _iterationPath.prefixContaining(path).getDepth() == _iterationPath.getDepth();
    }

    private JSONProjectionInfo firstProjectionContainedByPrefix(JSONPathExpression prefix) {
        // With a null prefix this returns the first projection, if any; otherwise the first
        // projection lying under the current iteration path.
        if (prefix == null) {
            return _projectionInfos.size() > 0 ? (JSONProjectionInfo) _projectionInfos.get(0) : null;
        } else {
            for (int i = 0; i < _projectionInfos.size(); ++i) {
                JSONProjectionInfo projectionInfo = (JSONProjectionInfo) _projectionInfos.get(i);

                if (_isInIterationPath(projectionInfo.path)) {
                    return projectionInfo;
                }
            }
        }

        return null;
    }

    private JSONPathExpression pathByAssumingSameJSONStructureUnderArrayContainers(JSONPathExpression path) {
        if (_iterationPath == null) {
            return path;
        }

        JSONPathExpression newPath = path;

        // Walks leading Integer segments while the iteration path has ANY at the same index,
        // turning each into ANY; the last segment is never changed. Example: path 0, "name" with
        // iteration ANY, … gives ANY, "name".
        for (int i = 0; i < path.getSegmentsCount() - 1 && i < _iterationPath.getSegmentsCount(); ++i) {
            Object pathSegment = path.segment(i);
            if (!(pathSegment instanceof Integer)) {
                break;
            }

            Object iterPathSegment = _iterationPath.segment(i);
            if (iterPathSegment != JSONPathExpression.ANY) {
                break;
            }

            newPath = newPath.pathByReplacingSegmentWithAny(i + 1);
        }

        return newPath;
    }

    private static int countProjections(ArrayList projectionInfos, JSONPathExpression path) {
        int count = 0;
        
        for (int i = 0; i < projectionInfos.size(); ++i) {
            // Paths are compared by their getJSONPath strings, not by object identity.
            if (path.getJSONPath().equals(((JSONProjectionInfo) projectionInfos.get(i)).path.getJSONPath())) {
                count++;
            }
        }
        
        return count;
    }
    //endregion

    /**
     * Generates a flattener configuration based on current iteration and projection.
     */
    public HashMap flattenerConfiguration() {
        // The map holds iterationDepth, columnsConfig and, when there is an iteration path,
        // iterationLevelConfig, matching what jsonEditorModelForConfiguration reads.
        HashMap config = new HashMap();

        ArrayList columnsConfig = new ArrayList();

        int iterationDepth = getIterationDepth();
        
        config.put("iterationDepth", NativeDataLayerUtility.wrapInt(iterationDepth));
        config.put("columnsConfig", columnsConfig);

        for (int i = 0; i < _projectionInfos.size(); ++i) {
            JSONProjectionInfo projectionInfo = (JSONProjectionInfo) _projectionInfos.get(i);
            JSONPathExpression path = projectionInfo.path;
                
            // Without an iteration path the common length is 0 and iterationDepth is -1, so every
            // column takes the first branch.
            int commonPathLength = _iterationPath == null ? 0 : _iterationPath.commonPathLength(path);
            HashMap columnConfig = new HashMap();
            
            // The column lies under the whole iteration path; a deeper column gets a leading-slash
            // key and a dotted uniqueName, otherwise its key is its last segment.
            if (commonPathLength - 1 == iterationDepth) {
                if (path.getDepth() - 1 > iterationDepth + 1) {
                    columnConfig.put("key", stringPathToDescendant(path, "/", true));
                    columnConfig.put("uniqueName", stringPathToDescendant(path, ".", false));
                } else {
                    columnConfig.put("key", segmentToString(path, path.getSegmentsCount() - 1));
                    
                    if (path.getLastSegment() == JSONPathExpression.PROP) {
                        // A PROP column directly under the iteration path is named after its
                        // level, e.g. "Level 2".
                        columnConfig.put("uniqueName", uniqueNameForRowIdSegment(commonPathLength));
                    }
                }
            } else if (commonPathLength - 1 < iterationDepth) {
                // The column branches off above the iteration depth, so its key climbs with one
                // "../" per level. Example: iteration depth 2 and common length 1 give "../../"
                // followed by segments from index 1.
                columnConfig.put("key", slashPathToAncestor(path, commonPathLength, iterationDepth + 1 - commonPathLength));

                ArrayList uniqueNameContainer = new ArrayList();
                // The name is wrapped in a one-element list to mark it tentative; checkUniqueNames
                // later unwraps it or swaps in the key.
                uniqueNameContainer.add(columnConfigUniqueNameForAncestorProperty(path, commonPathLength));
                columnConfig.put("uniqueName", uniqueNameContainer); 
            } else {
                _logger.error("commonPathLength is greater than it should be");
            }
            
            // A non-empty explicit label overrides any generated name, also as a tentative name.
            if (projectionInfo.label != null && projectionInfo.label.length() > 0) {
                ArrayList labelContainer = new ArrayList();
                labelContainer.add(projectionInfo.label);
                columnConfig.put("uniqueName", labelContainer); 
            }

            columnConfig.put("type", projectionInfo.columnType);
            
            if (projectionInfo.format != null) {
                columnConfig.put("dateFormat", projectionInfo.format);
            }
            
            columnsConfig.add(columnConfig);
        }
        
        // De-duplicate unique names, setting them to default if necessary
        checkUniqueNames(columnsConfig);
        
        // Level config is written only when an iteration path exists.
        ArrayList iterationLevelConfig = calculateIterationLevelConfig();
        
        if (iterationLevelConfig != null) {
            config.put("iterationLevelConfig", iterationLevelConfig);
        }

        return config;
    }
    
    /// De-duplicate unique names
    private static void checkUniqueNames(ArrayList columnsConfig) {
        // Plain string names are collected first and always kept; each tentative list name is then
        // kept if not yet taken, otherwise replaced by the column's key. Example: plain "name"
        // exists and a label ["name"] follows, so that column's uniqueName becomes its key.
        ArrayList uniqueNames = new ArrayList();
        
        for (int i = 0; i < columnsConfig.size(); ++i) {
            HashMap cfg = (HashMap) columnsConfig.get(i);
            Object uniqueNameObj = JsonUtility.loadObject(cfg, "uniqueName");
            
            if (uniqueNameObj instanceof String) {
                String uniqueName = (String)uniqueNameObj;
                uniqueNames.add(uniqueName);
            }
        }
        
        for (int j = 0; j < columnsConfig.size(); ++j) {
            HashMap columnCfg = (HashMap) columnsConfig.get(j);
            Object uniqueNameObj = JsonUtility.loadObject(columnCfg, "uniqueName");
            
            if (uniqueNameObj instanceof ArrayList) {
                Object uniqueNameTentative = ((ArrayList) uniqueNameObj).get(0);
                
                if (uniqueNames.contains(uniqueNameTentative)) {
                    _logger.debug("Found duplicate column name {}, replacing with default.", uniqueNameTentative);
                    columnCfg.put("uniqueName", columnCfg.get("key"));
                } else {
                    columnCfg.put("uniqueName", uniqueNameTentative);
                    uniqueNames.add(uniqueNameTentative);
                }
            }
        }
    }

    private static String uniqueNameForRowIdSegment(int level) {
        // Example: level 2 gives "Level 2".
        return "Level " + String.valueOf(level);
    }

    private String columnConfigUniqueNameForAncestorProperty(JSONPathExpression path, int commonPathLength) {
        // A PROP segment right after the common prefix gets a level name; anything else gets the
        // dotted path from the point of divergence.
        if (commonPathLength == path.getSegmentsCount() - 1 && path.getLastSegment() == JSONPathExpression.PROP) {
            return uniqueNameForRowIdSegment(commonPathLength);
        } else {
            return stringPath(path, commonPathLength, ".", false);
        }
    }

    private ArrayList calculateIterationLevelConfig() {
        if (_iterationPath == null) {
            return null;
        }

        ArrayList iterationLevelConfig = new ArrayList();

        // One entry per iteration segment: {"include": value} for a key or index, a wrapped null
        // for any other segment such as ANY.
        for (int i = 0; i < _iterationPath.getSegmentsCount(); ++i) {
            Object s = _iterationPath.segment(i);
            if ((s instanceof String) || (s instanceof Integer)) {
                HashMap rule = new HashMap();
                rule.put("include", s);
                iterationLevelConfig.add(rule);
            } else {
                iterationLevelConfig.add(NativeDataLayerUtility.wrapNull(null));
            }
        }

        return iterationLevelConfig;
    }

    private static String slashPathToAncestor(JSONPathExpression pathReader, int commonPathLength, int depthDelta) {
        // Example: depthDelta 2 with segments "a", "b" from commonPathLength gives "../../a/b".
        String path = CPStringUtility.repeat("../", depthDelta);

        for (int i = commonPathLength; i < pathReader.getSegmentsCount(); ++i) {
            if (i > commonPathLength) {
                path += "/";
            }
            path += segmentToString(pathReader, i);
        }

        return path;
    }

    private String stringPathToDescendant(JSONPathExpression path, String separator, boolean startWithSeparator) {
        // Starts right after the iteration levels, at segment getIterationDepth() + 1.
        return stringPath(path, this.getIterationDepth() + 1, separator, startWithSeparator);
    }

    private static String stringPath(JSONPathExpression path, int startingSegment, String separator, boolean startWithSeparator) {
        String pathStr = "";

        for (int i = startingSegment; i < path.getSegmentsCount(); ++i) {
            // The separator goes before every segment except the first, unless startWithSeparator.
            // Example: "a", "b" gives "/a/b" with "/" and true, "a.b" with "." and false.
            pathStr += (i <= startingSegment && !startWithSeparator ? "" : separator) + segmentToString(path, i);
        }

        return pathStr;
    }

    private static String segmentToString(JSONPathExpression path, int segmentIndex) {
        Object s = path.segment(segmentIndex);
        
        if (s == JSONPathExpression.PROP) {
            // Written as "~" because _pathExpression turns a "~" key component back into a PROP
            // segment.
            s = "~";
        }
        
        return NativeStringUtility.toString(s);
    }
    
    private static int columnConfigType(JSONDataType dataType) {
        // Booleans and numbers map to 1, every other type to 0; date codes are set only through
        // the guessed-date path or the format setters.
        if (dataType == JSONDataType.BOOLEAN1 || dataType == JSONDataType.NUMBER) {
            return 1;
        }

        return 0;
    }
}
