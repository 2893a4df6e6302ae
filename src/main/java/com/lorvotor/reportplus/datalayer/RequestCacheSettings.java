/*
 * Holds per-request cache options: skip flags, a refresh flag, a not-older-than bound and the
 * resource's last modified time, with JSON load and save. Both timestamps are stored with
 * milliseconds truncated. getNotOlderThan combines them into one effective bound instead of
 * returning the field. Instances come from the JSON constructor or the two static factories, since
 * the no-argument constructor is private.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.controls.NativeNullableUtility;
import com.lorvotor.reportplus.datalayer.api.DataLayerUtility;

import java.util.Calendar;
import java.util.HashMap;

public class RequestCacheSettings
{
    public boolean setRefresh(boolean value)
    {
        _refresh = value;
        return value;
    }

    public boolean getRefresh()
    {
        return _refresh;
    }

    private boolean _refresh;

    public boolean setSkipCache(boolean value)
    {
        _skipCache = value;
        return value;
    }

    public boolean getSkipCache()
    {
        return _skipCache;
    }

    private boolean _skipCache;

    public boolean setSkipDatasetCache(boolean value)
    {
        _skipDatasetCache = value;
        return value;
    }

    public boolean getSkipDatasetCache()
    {
        return _skipDatasetCache;
    }

    private boolean _skipDatasetCache;

    public boolean setSkipDataCache(boolean value)
    {
        _skipDataCache = value;
        return value;
    }

    public boolean getSkipDataCache()
    {
        return _skipDataCache;
    }

    private boolean _skipDataCache;

    public boolean setSkipResourceCache(boolean value)
    {
        _skipResourceCache = value;
        return value;
    }

    public boolean getSkipResourceCache()
    {
        return _skipResourceCache;
    }

    private boolean _skipResourceCache;

    /**
     * Stores the millisecond-truncated value but returns the argument as passed, so the return
     * value can still carry milliseconds.
     */
    public Calendar setNotOlderThan(Calendar value)
    {
        _notOlderThan = truncateMillis(value);
        return value;
    }

    /**
     * Picks between the bound and the last modified time. If either is null, the other is returned
     * (null when both are). Otherwise the last modified time wins when compareCacheDates puts the
     * bound below it, so a bound of 09:00 with a last modified time of 10:00 yields 10:00.
     */
    public Calendar getNotOlderThan()
    {
        boolean isLastModifiedDateTimeNull = NativeNullableUtility.isNullDateTime(_resourceLastModified);
        boolean isNotOlderThanNull = NativeNullableUtility.isNullDateTime(_notOlderThan);

        if(isLastModifiedDateTimeNull || isNotOlderThanNull)
        {
            return isNotOlderThanNull ? _resourceLastModified : _notOlderThan;
        }
        else
        {
            Calendar utcNotOlderThan = NativeNullableUtility.unwrapDateTime(_notOlderThan);

            Calendar utcResourceLastModified = NativeNullableUtility.unwrapDateTime(_resourceLastModified);

            return DataLayerUtility.compareCacheDates(utcNotOlderThan, utcResourceLastModified) < 0 ? _resourceLastModified : _notOlderThan;
        }
    }

    private Calendar _notOlderThan;

    public Calendar setResourceLastModified(Calendar value)
    {
        _resourceLastModified = truncateMillis(value);
        return value;
    }

    public Calendar getResourceLastModified()
    {
        return _resourceLastModified;
    }
    private Calendar _resourceLastModified;

    /**
     * A null date value passes through as null; any other value is unwrapped and has its
     * milliseconds truncated by NativeDataLayerUtility.
     */
    private static Calendar truncateMillis(Calendar inDateTime)
    {
        return NativeNullableUtility.isNullDateTime(inDateTime) ? null :
            NativeDataLayerUtility.truncateMilliseconds(NativeNullableUtility.unwrapDateTime(inDateTime));
    }

    /**
     * Private, so outside code gets instances only from the JSON constructor or the factories;
     * here every flag starts false and both dates start null.
     */
    private RequestCacheSettings()
    {
    }

    public RequestCacheSettings(HashMap json)
    {
        setSkipCache(JsonUtility.loadBool(json, "SkipCache"));
        setSkipDataCache(JsonUtility.loadBool(json, "SkipDataCache"));
        setSkipDatasetCache(JsonUtility.loadBool(json, "SkipDatasetCache"));
        setSkipResourceCache(JsonUtility.loadBool(json, "SkipResourceCache"));
        setNotOlderThan(JsonUtility.loadDateTime(json, "NotOlderThan"));
        _resourceLastModified = JsonUtility.loadDateTime(json, "ResourceLastModified");
        setRefresh(JsonUtility.loadBool(json, "Refresh"));
    }

    public HashMap toJson()
    {
        HashMap json = new HashMap();
        JsonUtility.saveBool(json, "SkipCache", getSkipCache());
        JsonUtility.saveBool(json, "SkipDataCache", getSkipDataCache());
        JsonUtility.saveBool(json, "SkipDatasetCache", getSkipDatasetCache());
        JsonUtility.saveBool(json, "SkipResourceCache", getSkipResourceCache());
        // Writes the effective bound from getNotOlderThan rather than the raw field, so reading
        // this JSON back can raise NotOlderThan to the resource's last modified time.
        JsonUtility.saveObject(json, "NotOlderThan", getNotOlderThan());
        JsonUtility.saveObject(json, "ResourceLastModified", getResourceLastModified());
        JsonUtility.saveObject(json, "Refresh", getRefresh());
        return json;
    }

    public static RequestCacheSettings createSkipCacheSettings()
    {
        final RequestCacheSettings rcs = new RequestCacheSettings();
        rcs.setSkipCache(true);
        return rcs;
    }

    /**
     * Sets only the not-older-than bound; the skip flags stay false, and setSkipCache(false)
     * restates that default.
     */
    public static RequestCacheSettings createNotOlderThanSettings(Calendar notOlder)
    {
        final RequestCacheSettings rcs = new RequestCacheSettings();
        rcs.setNotOlderThan(notOlder);
        rcs.setSkipCache(false);
        return rcs;
    }
}
