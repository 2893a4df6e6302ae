/*
 * Parses path strings into segment lists and compares and derives paths. It offers prefix and
 * common-length checks and wildcard matching in which ANY covers any segment except PROP. Other
 * methods return new expressions with segments replaced, added or truncated. Derived paths are
 * made either by editing a segment list and regenerating the string through JSONPathBuilder, or by
 * building a string and parsing it back. Apart from setJSONPath, the public methods leave the
 * expression they are called on unchanged.
 */
package com.lorvotor.reportplus.datalayer.providers.json.cfgeditor;

import com.lorvotor.controls.ArrayUtility;
import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.ArrayList;

/**
 * Parsed form of a restricted JSONPath: '$' followed by [n], ['key'] or [*] segments, optionally
 * ending in '~'. Segments are wrapped ints, Strings, or the ANY and PROP markers, and the string
 * and list are kept in sync.
 */
public class JSONPathExpression
{
    /**
     * Markers are matched by identity in segmentContains and commonPathLength; as plain Objects
     * their equals is identity as well.
     */
    public static Object ANY = new Object();
    public static Object PROP = new Object();
    private String _jsonPath;
    private ArrayList _segments;
    /**
     * Throws RuntimeException on malformed text; the character at index 0 is never examined, so
     * the leading "$" is assumed, not checked.
     */
    public static JSONPathExpression parse(String jsonPath){
        JSONPathExpression r = new JSONPathExpression();

        r.setJSONPath(jsonPath);

        return r;
    }

    public String setJSONPath(String value)
    {
        _jsonPath = value;
        createComponentsFromPathStr();
        return value;
    }

    public String getJSONPath()
    {
        return _jsonPath;
    }

    /**
     * Counts leading segments that match one for one: numbers by their int value, strings by
     * equals, markers by identity. ANY is not a wildcard here, so $[0]['a'][*] against
     * $[0]['a'][1] gives 2.
     */
    public int commonPathLength(JSONPathExpression other){
        int len = 0;
        int minLen = Math.min(_segments.size(), other._segments.size());
        for (int i = 0; i < minLen; i++){
            Object ol = _segments.get(i);
            Object or = other._segments.get(i);
            if (NativeDataLayerUtility.isNumber(ol)){
                if (!NativeDataLayerUtility.isNumber(or) || NativeDataLayerUtility.unwrapInt((Number)ol) != NativeDataLayerUtility.unwrapInt((Number)or))
                {
                    break;
                }
            } else if (ol instanceof String){
                if(!ol.equals(or))
                    break;
            } else if (ol != or){
                break;
            }

            len++;
        }
        return len;
    }

    public int getDepth(){
        return _segments.size();
    }

    public int getLastAnyDepth(){
        // Scans from the end and returns the index of the rightmost ANY, or -1; for
        // $['a'][*][0][*] the result is 3.
        for (int i = _segments.size() - 1; i >= 0; i--){
            if (_segments.get(i).equals(ANY)){
                return i;
            }
        }
        return -1;
    }

    public Object getLastSegment(){
        if (_segments.size() == 0){
            return null;
        }
        // Returns null for the root path, which has no segments.
        return _segments.get(_segments.size() - 1);
    }

    public int getSegmentsCount(){
        return _segments.size();
    }

    public boolean getIsRoot(){
        return _segments.size() == 0;
    }

    public Object segment(int i){
        return _segments.get(i);
    }

    /**
     * Turns numeric segments at indexes 0 through upToDepth, inclusive, into [*] and keeps the
     * rest. For $[2]['a'][5], upToDepth 1 gives $[*]['a'][5] and upToDepth 2 gives $[*]['a'][*].
     */
    public JSONPathExpression pathBySelectingAllIndexes(int upToDepth){
        JSONPathBuilder pathBuilder = JSONPathBuilder.root();
        for (int i = 0; i < _segments.size(); i++){
            Object comp = _segments.get(i);
            if (i <= upToDepth && NativeDataLayerUtility.isNumber(comp)){
                pathBuilder.any();
            }
            else  {
                pathBuilder.child(comp);
            }
        }

        return JSONPathExpression.parse(pathBuilder.getPath());
    }

    /**
     * Keeps the first depth segments: depth 0 yields $, and a depth above the segment count throws
     * from the list lookup.
     */
    public JSONPathExpression pathTruncatedAtDepth(int depth){
        JSONPathBuilder pathBuilder = JSONPathBuilder.root();
        for (int i = 0; i < depth; i++)
        {
            pathBuilder.child(_segments.get(i));
        }

        return JSONPathExpression.parse(pathBuilder.getPath());
    }

    /**
     * Segments are compared with equals, so ANY in other matches only ANY here and wildcards are
     * not expanded.
     */
    public boolean hasPrefix(JSONPathExpression other){
        if (_segments.size() < other._segments.size())
        {
            return false;
        }

        for (int i = 0; i < other._segments.size(); i++)
        {
            if (!_segments.get(i).equals(other._segments.get(i)))
            {
                return false;
            }
        }

        return true;
    }

    /**
     * True only when both paths have the same depth and each segment here covers the other's.
     * $[*]['a'] contains $[3]['a'], but $[*] does not contain $~ because ANY never covers PROP.
     */
    public boolean contains(JSONPathExpression other){
        if (_segments.size() != other._segments.size())
        {
            return false;
        }

        for (int i = 0; i < _segments.size(); i++)
        {
            Object s = _segments.get(i);
            Object o = other._segments.get(i);
            if (!segmentContains(s, o))
            {
                return false;
            }
        }

        return true;
    }

    private static boolean segmentContains(Object segment, Object other)
    {
        // A non-ANY segment must equal the other exactly, so an index here never covers ANY in the
        // other path.
        if (segment != ANY)
        {
            return segment.equals(other);
        }

        return other != PROP;
    }

    /**
     * depth is one-based: depth 1 replaces the first segment. The copy is parsed from this path's
     * string, so this expression's list is not touched.
     */
    public JSONPathExpression pathByReplacingSegmentWithAny(int depth)
    {
        JSONPathExpression copy = JSONPathExpression.parse(getJSONPath());
        copy._segments.set(depth - 1, ANY);
        copy.createPathStrFromComponents();
        return copy;
    }

    private void createComponentsFromPathStr()
    {
        _segments = new ArrayList();

        // small state-machine parser for the subset of JSONPath supported here

        int stateCode = 0;
        int startBracketPos = -1;

        for (int i = 1; i < _jsonPath.length(); i++)
        {
            char c = NativeStringUtility.charAt(_jsonPath, i);
            if (stateCode == 0)
            {
                if (c == '~')
                {
                    // Parsing stops at '~', so PROP can only be the last segment and any
                    // characters after it are ignored.
                    _segments.add(JSONPathExpression.PROP);
                    return;
                }
                if (c == '[')
                {
                    stateCode = 1;
                    startBracketPos = i;
                }
                else
                {
                    throw new RuntimeException("Unexpected character at " + i + " '" + c + "'");
                }
            }
            else if (stateCode == 1)
            {
                if (c >= '0' && c <= '9')
                {
                    // we have a number
                    stateCode = 2;
                }
                else if (c == '\'')
                {
                    stateCode = 3;
                }
                else if (c == '*')
                {
                    stateCode = 5;
                }
                else
                {
                    throw new RuntimeException("Unexpected char " + c + " inside [] at " + startBracketPos);
                }
            }
            else if (stateCode == 2) // a number
            {
                if (c == ']')
                {
                    stateCode = 0;
                    // The digits run from just after '[' up to the ']' at i; in $[12] with '[' at
                    // 1 and ']' at 4 that is "12".
                    _segments.add(NativeDataLayerUtility.wrapInt(
                        NativeStringUtility.convertToInt(NativeStringUtility.substringToIndex(_jsonPath, startBracketPos + 1, i), -1)));
                }
                else if (c >= '0' && c <= '9')
                {
                }
                else
                {
                    throw new RuntimeException("Expected digits or ] at " + i);
                }
            }
            else if (stateCode == 3) // single quote
            {
                // Inside a key, only a quote or a backslash changes state; every other character,
                // ']' included, belongs to the key.
                if (c == '\'')
                {
                    stateCode = 4;
                }
                else if (c == '\\')
                {
                    stateCode = 31; // escape sequence
                }
            }
            else if (stateCode == 31) // 31 = after a slash
            {
                if (c == '\'' || c == '\\')
                {
                    // this is a valid escape sequence, go back to 3
                    stateCode = 3;
                }
                else
                {
                    // not a valid escape sequence
                    throw  new RuntimeException("Invalid escape sequence " + '\\' + c);
                }
            }
            else if (stateCode == 4) // last closing quote
            {
                if (c == ']')
                {
                    stateCode = 0;
                    // The start skips '[' and the opening quote, and the end i - 1 drops the
                    // closing quote. In $['a'] with '[' at 1 and ']' at 5, characters 3 to 4 give
                    // the key a.
                    String str = NativeStringUtility.substringToIndex(_jsonPath, startBracketPos + 2, i - 1);
                    // replace escape sequences
                    str = str.replace("\\\\", "\\").replace("\\\'", "\'");
                    _segments.add(str);
                }
                else
                {
                    // bad
                    throw new RuntimeException("expected ] at position " + i + " but found " + c);
                }
            }
            else if (stateCode == 5) // a star
            {
                if (c == ']')
                {
                    stateCode = 0;
                    // If the text ends before a segment's closing ']', the loop just ends and that
                    // segment is never added.
                    _segments.add(ANY);
                }
                else
                {
                    // bad
                    throw new RuntimeException("expected ] at position " + i + " but found " + c);
                }
            }
        }

    }

    /**
     * Rebuilds the string from the segment list so the two agree again after the list has been
     * edited.
     */
    private void createPathStrFromComponents(){
        JSONPathBuilder pathBuilder = JSONPathBuilder.root();
        for (int i = 0; i < _segments.size(); i++){
            pathBuilder.child(_segments.get(i));
        }

        _jsonPath = pathBuilder.getPath();
    }

    public JSONPathExpression pathByReplacingSegmentWithValue(int depth, Object include)
    {
        // Only String or Integer values are accepted; anything else returns null. depth is
        // one-based as in pathByReplacingSegmentWithAny.
        if ((include instanceof String || include instanceof Integer))
        {
            JSONPathExpression copy = JSONPathExpression.parse(getJSONPath());
            copy._segments.set(depth - 1, include);
            copy.createPathStrFromComponents();
            return copy;
        }

        return null;
    }

    /**
     * Returns the longest leading part of this path whose segments cover the other's. $[*]['a'][0]
     * against $[4]['b'] gives $[*], since ANY covers 4 but 'a' differs from 'b'.
     */
    public JSONPathExpression prefixContaining(JSONPathExpression other){
        int lastMatchingSegmentIndex = -1;

        for (int i = 0; i < Math.min(_segments.size(), other._segments.size()); i++)
        {
            Object s = segment(i);
            Object o = other.segment(i);

            if (!segmentContains(s, o))
            {
                break;
            }

            lastMatchingSegmentIndex++;
        }

        return pathTruncatedAtDepth(lastMatchingSegmentIndex + 1);
    }

    /**
     * Takes all of prefix, then this path's segments from prefix's length on. $[*]['a'][0] with
     * prefix $[2] gives $[2]['a'][0]; a prefix at least as long as this path is returned as it is.
     */
    public JSONPathExpression pathByReplacingPrefix(JSONPathExpression prefix){
        JSONPathExpression path = new JSONPathExpression();
        path._segments = new ArrayList();
        for (int i = 0; i < prefix.getSegmentsCount(); i++){
            path._segments.add(prefix._segments.get(i));
        }

        for (int j = prefix.getSegmentsCount(); j < getSegmentsCount(); j++){
            path._segments.add(_segments.get(j));
        }

        path.createPathStrFromComponents();

        return path;
    }

    public JSONPathExpression pathByAddingSegmentWithValue(Object v){
        // Only String or Integer values are accepted; anything else returns null instead of a
        // path.
        if ((v instanceof String || v instanceof Integer))
        {
            JSONPathExpression path = new JSONPathExpression();
            path._segments = ArrayUtility.copyCPList(_segments);
            path._segments.add(v);
            path.createPathStrFromComponents();

            return path;
        }

        return null;
    }

    public JSONPathExpression pathByAddingSegmentWithAny(){
        JSONPathExpression path = new JSONPathExpression();
        path._segments = ArrayUtility.copyCPList(_segments);
        path._segments.add(ANY);
        path.createPathStrFromComponents();
        return path;
    }

    public JSONPathExpression pathByAddingSegmentWithProp(){
        JSONPathExpression path = new JSONPathExpression();
        path._segments = ArrayUtility.copyCPList(_segments);
        path._segments.add(PROP);
        path.createPathStrFromComponents();
        return path;
    }

    public String toString(){
        return _jsonPath;
    }

    /**
     * Keeps only the last segment and turns every earlier one into [*]. $['a'][0]['b'] becomes
     * $[*][*]['b'], and the root stays $.
     */
    public JSONPathExpression pathByReplacingMiddleSegmentsWithAny(){
        JSONPathBuilder pathBuilder = JSONPathBuilder.root();

        for (int i = 0; i < _segments.size() - 1; i++){
            pathBuilder.any();
        }

        if (_segments.size() > 0){
            pathBuilder.child(getLastSegment());
        }

        return JSONPathExpression.parse(pathBuilder.getPath());
    }
}
