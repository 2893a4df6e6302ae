/*
 * Hands out shared formatting-default objects: userInstance() creates its object on first call and
 * appInstance() starts with one already built, but while an object passed to setSdkInstance is
 * non-null, both return that object instead. getFixedFormattingDefaultsSettings ignores all three
 * and builds a new object on every call.
 */
package com.lorvotor.reportplus.datalayer;

public class FormattingDefaultSettings
{
    static FormattingDefaultSettingsBase userInstance;
    static FormattingDefaultSettingsBase appInstance = new RevealFormattingDefaultSettings();
    static FormattingDefaultSettingsBase sdkInstance;
    public static FormattingDefaultSettingsBase userInstance()
    {
        // Passing null to setSdkInstance brings back the separate user and app objects, because
        // neither of their fields is touched here.
        if (sdkInstance != null) return sdkInstance;
        if (userInstance == null) userInstance = new RevealFormattingDefaultSettings();
        return userInstance;
    }

    public static FormattingDefaultSettingsBase appInstance()
    {
        if (sdkInstance != null) return sdkInstance;
        if (appInstance == null) appInstance = new RevealFormattingDefaultSettings();
            return appInstance;
    }

    public static void setSdkInstance(FormattingDefaultSettingsBase fs)
    {
        sdkInstance = fs;
    }


    public static FormattingDefaultSettingsBase getFixedFormattingDefaultsSettings()
    {
        return new RevealFormattingDefaultSettings();
    }
}
