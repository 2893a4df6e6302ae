/*
 * Extracts one display string (text, title or name, picked by the configured variable) from a
 * creative's JSON payload. convert looks under the payload's data map for each known
 * creative-variables object in a fixed order and hands the first one found to a per-kind helper.
 * Simple kinds read one key directly. Nested kinds choose a key path from shared static arrays and
 * resolve it through CoreUtils.valueForKeyPath. Every instance reads the same path arrays.
 */
package com.lorvotor.reportplus.datalayer.providers.linkedin;

import com.lorvotor.controls.CoreUtils;
import com.lorvotor.controls.NativeNullableUtility;
import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.providers.json.ValueConverter;
import com.lorvotor.reportplus.datalayer.providers.restapi.IConfigurationObjectFactory;

import java.util.HashMap;

public class LinkedInCreativeVariableValueConverter implements ValueConverter, IConfigurationObjectFactory {
    /**
     * Which value to pull: "text", "title" or "name". Any other value makes each helper that
     * checks it return null. Only the json constructor sets it, from the "variable" entry.
     */
    private String variable;
    /**
     * Follow-company paths: "text" resolves headline.string, while "title" and "name" both resolve
     * description.string.
     */
    private static Object[] followCompanyCreativeVariablesText = new Object[]{"headline", "string"};
    private static Object[] followCompanyCreativeVariablesTitle = new Object[]{"description", "string"};

    /**
     * Sponsored-update paths all start at the "share~" map; for example "title" walks share~, then
     * content, then title.
     */
    private static Object[] sponsoredUpdateTextKeyPath = new Object[]{"share~", "text", "text"};
    private static Object[] sponsoredUpdateTitleKeyPath = new Object[]{"share~", "content", "title"};
    private static Object[] sponsoredUpdateNameKeyPath = new Object[]{"share~", "subject"};

    private static Object[] sponsoredVideoTextVariable = new Object[]{
            "userGeneratedContentPost~",
            "specificContent",
            "com.linkedin.ugc.ShareContent",
            "shareCommentary",
            "text"
    };
    /**
     * The wrapped 0 is an index step between the "media" key and "title", so this path mixes map
     * keys with a position. Both "title" and "name" resolve through it.
     */
    private static Object[] sponsoredVideoTitleVariable = new Object[]{
            "userGeneratedContentPost~",
            "specificContent", "com.linkedin.ugc.ShareContent",
            "media",
            NativeNullableUtility.wrapInt(0),
            "title",
            "text"
    };

    /**
     * Builds a converter configured from json; the receiving instance's own state is not used.
     */
    public Object create(HashMap json) {
        return new LinkedInCreativeVariableValueConverter(json);
    }

    public LinkedInCreativeVariableValueConverter(){
    }

    public LinkedInCreativeVariableValueConverter(HashMap json){
        this.variable = JsonUtility.loadString(json, "variable");
    }

    public Object convert(Object v){
        // Anything that is not a map, or a map with no "data" map, yields null.
        if (!(v instanceof HashMap)) {
            return null;
        }
        HashMap dict = (HashMap)v;
        HashMap data = (HashMap)dict.get("data");
        if (data == null) return null;

        // Kinds are tried in this order, and the first one present decides the result. A payload
        // carrying two kinds is therefore read as the earlier one.
        HashMap creativeVariables = (HashMap)data.get("com.linkedin.ads.SponsoredUpdateCreativeVariables");
        if (creativeVariables != null) {
            return sponsoredUpdateCreativeVariable(creativeVariables, this.variable);
        }
        creativeVariables = (HashMap)data.get("com.linkedin.ads.SponsoredInMailCreativeVariables");
        if (creativeVariables != null) {
            return sponsoredInMailCreativeVariables(creativeVariables);
        }
        creativeVariables = (HashMap)data.get("com.linkedin.ads.SponsoredVideoCreativeVariables");
        if (creativeVariables != null) {
            return sponsoredVideoCreativeVariables(creativeVariables, variable);
        }
        creativeVariables = (HashMap)data.get("com.linkedin.ads.TextAdCreativeVariables");
        if (creativeVariables != null) {
            return textAdCreativeVariables(creativeVariables, variable);
        }
        creativeVariables = (HashMap)data.get("com.linkedin.ads.FollowCompanyCreativeVariablesV2");
        if (creativeVariables != null) {
            return followCompanyCreativeVariables(creativeVariables, variable);
        }
        creativeVariables = (HashMap)data.get("com.linkedin.ads.SpotlightCreativeVariablesV2");
        if (creativeVariables != null) {
            return spotlightCreativeVariables(creativeVariables, variable);
        }

        return null;
    }

    /**
     * Spotlight creatives use plain keys: name reads forumName, title reads headline and text
     * reads description.
     */
    private Object spotlightCreativeVariables(HashMap creativeVariables, String variable) {
        if (variable.equals("name")) {
            return creativeVariables.get("forumName");
        }
        if (variable.equals("title")) {
            return creativeVariables.get("headline");
        }
        if (variable.equals("text")) {
            return creativeVariables.get("description");
        }
        return null;
    }

    private static Object followCompanyCreativeVariables(HashMap creativeVariables, String variable) {
        if (variable.equals("text")) {
            return CoreUtils.valueForKeyPath(creativeVariables, LinkedInCreativeVariableValueConverter.followCompanyCreativeVariablesText);
        }
        if (variable.equals("title") || variable.equals("name")) {
            return CoreUtils.valueForKeyPath(creativeVariables, LinkedInCreativeVariableValueConverter.followCompanyCreativeVariablesTitle);
        }
        return null;
    }

    /**
     * Text ads have no separate name key, so "name" reuses the title entry; "text" and "title"
     * read keys of the same name.
     */
    private static Object textAdCreativeVariables(HashMap creativeVariables, String variable) {
        if (variable.equals("text") || variable.equals("title")) {
            return creativeVariables.get(variable);
        }
        if (variable.equals("name")) {
            return creativeVariables.get("title");
        }
        return null;
    }

    /**
     * InMail creatives return the content entry whatever variable is configured. The cast throws
     * ClassCastException if content holds a non-string.
     */
    private static Object sponsoredInMailCreativeVariables(HashMap dict) {
        return (String)dict.get("content");
    }

    /**
     * Returns null for an unknown variable before touching the map. Otherwise it resolves the
     * chosen path; for example "name" gives share~.subject.
     */
    private static Object sponsoredUpdateCreativeVariable(HashMap dict, String variable) {
        Object[] kp = LinkedInCreativeVariableValueConverter.keyPathForUpdateVariable(variable);
        if (kp == null) return null;
        return CoreUtils.valueForKeyPath(dict, kp);
    }

    private static Object sponsoredVideoCreativeVariables(HashMap dict, String variable) {
        Object[] kp = LinkedInCreativeVariableValueConverter.keyPathForVideoVariable(variable);
        if (kp == null) return null;
        return CoreUtils.valueForKeyPath(dict, kp);
    }

    private static Object[] keyPathForUpdateVariable(String variable) {
        if (variable.equals("text")) {
            return LinkedInCreativeVariableValueConverter.sponsoredUpdateTextKeyPath;
        }
        if (variable.equals("title")) {
            return LinkedInCreativeVariableValueConverter.sponsoredUpdateTitleKeyPath;
        }
        if (variable.equals("name")) {
            return LinkedInCreativeVariableValueConverter.sponsoredUpdateNameKeyPath;
        }
        return null;
    }

    /**
     * "title" and "name" share the video title path, so both yield the same value for video
     * creatives.
     */
    private static Object[] keyPathForVideoVariable(String variable) {
        if (variable.equals("text")) {
            return LinkedInCreativeVariableValueConverter.sponsoredVideoTextVariable;
        }
        if (variable.equals("title") || variable.equals("name")) {
            return LinkedInCreativeVariableValueConverter.sponsoredVideoTitleVariable;
        }
        return null;
    }


}
