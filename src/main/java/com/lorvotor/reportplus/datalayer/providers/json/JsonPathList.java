package com.lorvotor.reportplus.datalayer.providers.json;

import com.lorvotor.controls.ArrayListHelper;

import java.util.ArrayList;

/**
 * A list of JsonPathListEntry-s.
 */
public class JsonPathList {

    /**
     * Entries are kept when the path shrinks and are recycled by addDictionary and addArray, so
     * _entries can be longer than the path. Only the first _count entries are live.
     */
    private ArrayList _entries = new ArrayList();

    private int _count = 0;

    /**
     * Adds a dictionary entry to the list. No key is supplied because we're about to walk over all the dictionary's values.
     */
    public void addDictionary() {
        // Grows the path by one. The slot at the new end is reused if one exists, otherwise a new
        // entry is allocated. A recycled entry comes back with index -1 and a null key.
        _count++;

        if (_count > _entries.size()) {
            JsonPathListEntry entry = JsonPathListEntry.dictionary();
            _entries.add(entry);
        } else {
            JsonPathListEntry entry = (JsonPathListEntry) _entries.get(_count - 1);
            entry.recycleDictionary();
        }
    }

    public void addArray() {
        _count++;

        if (_count > _entries.size()) {
            JsonPathListEntry entry = JsonPathListEntry.array();
            _entries.add(entry);
        } else {
            JsonPathListEntry entry = (JsonPathListEntry) _entries.get(_count - 1);
            entry.recycleArray();
        }
    }

    public JsonPathListEntry get(int index) {

        return (JsonPathListEntry)_entries.get(index);
    }

    /**
     * Returns null on an empty path.
     */
    public JsonPathListEntry getLast() {
        return _count > 0 ? (JsonPathListEntry)_entries.get(_count - 1) : null ;
    }

    public int getCount() {

        return _count;
    }

    /**
     * Truncates the list to the requested path length.
     *
     * @param i
     */
    public void truncateAt(int i) {
        // Unlike removeLast, this also drops the spare entries, so the count ends up equal to i.
        ArrayListHelper.removeRange(_entries, i, _entries.size() - i);

        _count = _entries.size();
    }

    public void removeLast() {
        // Only the count drops. The entry stays in place for the next add to reuse.
        _count--;
    }

    /**
     * Truncates this list at the first entry that is missing from or differs from the provided list.
     */
    public void update(JsonPathList other) {
        // Truncate on the first divergent (not just different, but divergent
        // node in the paths. The nodes have to:
        //  * Have the same parent
        //  * The same index (for arrays) or the same key (for dictionaries)
        //  * If both are dictionaries with the same parent and a different keys
        //		then they are not equal. We assume arrays do not have the same indices
        //		and if they do, each nodes' children happen to be children of other
        //		nodes. A rare case, that's just not interesting
        for (int i = 0; i < _count; i++) {
            JsonPathListEntry selfEntry = (JsonPathListEntry) _entries.get(i);

            // A shorter other list also counts as a divergence, so only the shared prefix is kept.
            if (i >= other._count || !selfEntry.areEqual((JsonPathListEntry)other._entries.get(i))) {
                truncateAt(i);
                break;
            }
        }
    }

    /**
     * Replaces all items that are different with "anys"
     *
     * @param other
     */
    public void updateWithAnys(JsonPathList other) {
        // An entry that differs keeps its container kind but loses its key and index. It then
        // compares equal to any other such entry of the same kind.
        for (int i = 0; i < _count; i++) {
            JsonPathListEntry selfEntry = (JsonPathListEntry)_entries.get(i);
            JsonPathListEntry otherEntry = (JsonPathListEntry)other._entries.get(i);

            if (!selfEntry.areEqual(otherEntry)) {
                selfEntry.setAsAny();
            }
        }
    }

    public boolean sameDictionaryKeys(JsonPathList other) {
        // Walks to the longer of the two paths. Array positions are ignored. Every dictionary
        // position must be a dictionary with the same key in both lists, so a dictionary level
        // present in only one list fails.
        for (int i = 0; i < Math.max(_count, other._count); i++) {
            JsonPathListEntry selfEntry = i < _count ? (JsonPathListEntry) _entries.get(i) : null;
            JsonPathListEntry otherEntry = i < other._count ? (JsonPathListEntry) other._entries.get(i) : null;

            // a or b
            JsonPathListEntry aNonNull = (selfEntry != null ? selfEntry : otherEntry);
            JsonPathListEntry b = selfEntry != null ? otherEntry : null;

            if (aNonNull.isDictionary) {
                if ((b == null || !b.isDictionary)) {
                    return false;
                } else if (!aNonNull.key.equals(b.key)) {
                    return false;
                }
            }
        }

        return true;
    }

    public JsonPathList deepClone() {
        JsonPathList instance = new JsonPathList();

        // Only live entries are copied, so the clone starts with no spare slots.
        for (int i = 0; i < _count; i++) {
            JsonPathListEntry entry = (JsonPathListEntry) _entries.get(i);

            instance._entries.add(entry.clonedMe());
        }

        instance._count = _count;
        return instance;
    }

    public void setCount(int n) {
        _count = n;
    }


    /**
     * @param other
     * @return true if I am not longer than other and all of my elements are equal to the corresponding elements in other. false otherwise
     */
    public boolean ancestorOf(JsonPathList other) {
        // A path counts as an ancestor of an equal path.
        if (_count > other._count)
            return false;

        for (int i = 0; i < _count; i++) {
            JsonPathListEntry myEntry = get(i);
            JsonPathListEntry othersEntry = other.get(i);

            if (!myEntry.areEqual(othersEntry))
                return false;
        }

        return true;

    }
}
