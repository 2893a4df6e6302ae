/*
 * Builds and inspects request URLs and host names for web resources. One shared regex finds URL
 * placeholders written as {text}. getURLPlaceHolders parses each placeholder into a
 * WebResourceParameterInfo. addURLParameters encodes supplied values as path or query text, and
 * replaceURLPlaceholders then substitutes them by parameter name. Other helpers copy parameters
 * between HashMap and NativeTypedDictionary, hand a local file to a resource callback, split
 * key=value text, and classify hosts as private or unreachable.
 */
package com.lorvotor.reportplus.datalayer.providers.webresource;

import com.lorvotor.controls.CPRegex;
import com.lorvotor.controls.CPRegexGroup;
import com.lorvotor.controls.CPRegexMatch;
import com.lorvotor.controls.CPRegexMatchEvaluator;
import com.lorvotor.controls.CPStringUtility;
import com.lorvotor.controls.ILogger;
import com.lorvotor.controls.NativeDateUtility;
import com.lorvotor.controls.NativeDictionaryUtility;
import com.lorvotor.controls.NativeFileUtility;
import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.controls.StringHelper;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerResourceSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.NativeTypedDictionary;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.RequestContext;
import com.lorvotor.reportplus.datalayer.ResourceInfo;
import com.lorvotor.reportplus.datalayer.api.PropertyDescriptorType;
import com.lorvotor.reportplus.datalayer.engine.NativeStreamableResource;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class WebResourceUtils {

    /**
     * Group 1 captures the text between a pair of braces when that text holds no brace itself, so
     * "{id}" yields "id" and nested braces never match as one placeholder.
     */
    private static CPRegex _placeholdersRegex = new CPRegex("\\{([^\\{\\}]+)\\}");

    /// <summary>
    /// Gets the descriptors for the placeholders defined on the URL
    /// </summary>
    public static ArrayList getURLPlaceHolders(String url) {
        // Gives one descriptor per match, so a name used twice appears twice, and a URL without
        // braces gives an empty list.
        ArrayList matches = _placeholdersRegex.matches(url);
        ArrayList result = new ArrayList();
        for (int i = 0; i < matches.size(); i++) {
            CPRegexMatch match = (CPRegexMatch) matches.get(i);
            String placeholderValue = ((CPRegexGroup) match.getGroups().get(1)).getValue(); // group 0 is the entire value, we are only interested in group 1
            WebResourceParameterInfo parameter = WebResourceParameterInfo.parseParameterInfo(placeholderValue);
            result.add(parameter);
        }
        return result;
    }

    /// <summary>
    /// Replaces all the path or query parameters contained in the url with those obtained from the parameters collection
    /// </summary>
    public static String replaceURLPlaceholders(String url, final HashMap capturedValues) {
        return _placeholdersRegex.replace(url, new CPRegexMatchEvaluator() {

            // Each match is parsed the same way as in getURLPlaceHolders and looked up by the
            // parsed name, not by the raw brace text. If "id" parses to the name id,
            // "/items/{id}?q={term}" with only id=5 becomes "/items/5?q={term}".
            public String invoke(CPRegexMatch m) {
                String placeholder = ((CPRegexGroup) m.getGroups().get(1)).getValue();
                WebResourceParameterInfo parameter = WebResourceParameterInfo.parseParameterInfo(placeholder);
                Object replacement = capturedValues.get(parameter.getName());
                if (replacement != null) {
                    return WebResourceUtils.getStringValueForParameter(parameter, replacement);
                } else {
                    // return the entire matching value so it is not replaced
                    return m.getValue();
                }
            }
        });
    }

    /**
     * Dates, times and date-times given as a Calendar are formatted with the parameter's date
     * format, or with yyyy-MM-dd when that format is blank. Any other value uses toString, and
     * null becomes an empty string.
     */
    private static String getStringValueForParameter(WebResourceParameterInfo parameter, Object value) {

        PropertyDescriptorType dataType = parameter.getDataType();
        if ((dataType == PropertyDescriptorType.DATE || dataType == PropertyDescriptorType.TIME || dataType == PropertyDescriptorType.DATE_TIME) && (value instanceof Calendar)) {
            String format = CPStringUtility.isBlank(parameter.getDateFormat()) ? "yyyy-MM-dd" : parameter.getDateFormat();
            return NativeDateUtility.getStringForDate((Calendar) value, format, true);
        } else {
            return value == null ? "" : value.toString();
        }
    }

    /**
     * Writes every key of source into target with setObjectValue and leaves keys already in target
     * that source lacks.
     */
    public static void copyParameters(NativeTypedDictionary target, HashMap source) {
        ArrayList keys = NativeDictionaryUtility.getKeys(source);
        int count = keys.size();
        for (int i = 0; i < count; i++) {
            String key = (String) keys.get(i);
            target.setObjectValue(key, source.get(key));
        }
    }

    /**
     * Works in the reverse direction of copyParameters: builds a new HashMap holding every key of
     * the typed dictionary.
     */
    public static HashMap getParametersAsDictionary(NativeTypedDictionary parameters) {
        ArrayList<String> keys = parameters.getAllKeys();
        HashMap result = new HashMap<String, Object>();
        for (String key : keys) {
            result.put(key, parameters.getObjectValue(key));
        }
        return result;
    }

    /**
     * A null or empty map returns the url unchanged. Only String values are encoded here; other
     * values pass through and become text later in getStringValueForParameter, so a Calendar still
     * gets its date format.
     */
    public static String addURLParameters(String url, HashMap parameters) {
        if (parameters != null && parameters.size() > 0) {
            int questionMarkIndex = NativeStringUtility.indexOf(url, "?");
            ArrayList parameterNames = NativeDictionaryUtility.getKeys(parameters);
            HashMap newParameters = new HashMap();
            for (int i = 0; i < parameterNames.size(); i++) {
                String key = (String) parameterNames.get(i);
                // A key counts as a path parameter when its name first appears before the '?', or
                // when the url has no '?' at all. Path values get path-segment encoding and the
                // rest get query encoding.
                boolean isPathParam = isPathParameter(url, key, questionMarkIndex);
                Object parameterValue = parameters.get(key);
                if (parameterValue instanceof String) {
                    parameterValue = isPathParam ? NativeStringUtility.encodeURIPathSegment((String) parameterValue) : NativeStringUtility.encodeURIQueryParam((String) parameterValue);
                }
                newParameters.put(key, parameterValue);
            }

            // replace the placeholders with the encoded values
            url = replaceURLPlaceholders(url, newParameters);
        }
        return url;
    }

    /**
     * Opens filePath as a streamable resource, and any failure reported to the block is logged and
     * forwarded to errorHandler. Only when a resource is returned is the file size recorded as the
     * download size, and this happens before handler runs so the size is already set when the
     * handler reads it.
     */
    public static void invokeLoadResourceCallback(IDataLayerContext context, RequestContext requestContext, final ILogger logger, DataLayerResourceSuccessBlock handler, final DataLayerErrorBlock errorHandler, final String filePath, ResourceInfo resourceInfo) {
        NativeStreamableResource streamableResource = NativeStreamableResource.create(filePath, true, new DataLayerErrorBlock() {

            @Override
            public void invoke(ReportPlusError error) {
                logger.info("Open file to load resource failed: {}", error);
                errorHandler.invoke(error);
            }
        });
        if (streamableResource != null) {
            requestContext.getExecutionInfo().setDownloadSize(NativeFileUtility.getFileSize(filePath));
            handler.invoke(resourceInfo, streamableResource);
        }
    }

    /**
     * questionMarkIndex is the caller's precomputed '?' position, or -1 when there is none. For
     * example, in "/a/{id}?q={term}" the key "term" is found after the '?' and is treated as a
     * query parameter.
     */
    private static boolean isPathParameter(String url, String param, int questionMarkIndex) {
        if (questionMarkIndex == -1) {
            return true;
        } else {
            int location = NativeStringUtility.indexOf(url, param);
            return location < questionMarkIndex;
        }
    }

    /**
     * Splits at the first '=' only: "a=b=c" gives ["a", "b=c"], "=x" gives ["", "x"], and text
     * without '=' gives null, which callers must check.
     */
    public static String[] splitParameter(String stringToSplit) {
        int equalSignIndex = NativeStringUtility.indexOf(stringToSplit, "=");
        if (equalSignIndex == -1) {
            return null;
        } else {
            String[] result = new String[2];
            result[0] = NativeDataLayerUtility.stringSubstring(stringToSplit, 0, equalSignIndex);
            result[1] = NativeDataLayerUtility.stringSubstring(stringToSplit, equalSignIndex + 1);
            return result;
        }
    }

    /**
     * Null-safe test that the host contains ".crm" and ends with one fixed domain suffix, with or
     * without a single trailing slash.
     */
    public static boolean isDynamicsOnline(String hostName) {
        return hostName != null && NativeStringUtility.contains(hostName, ".crm") && (NativeStringUtility.endsWith(hostName, ".dynamics.com") || NativeStringUtility.endsWith(hostName, ".dynamics.com/"));
    }

    /**
     * Null is tested first and counts as unreachable, so the helpers below never receive null.
     */
    public static boolean isOnPremUnreachableHost(String host) {
        return (host == null) || isSimpleHostName(host) || isLocalDomain(host) || isInternalIpAddress(host);
    }

    /**
     * True when the host has at most one dot: "server" and "server.corp" pass, while "a.b.c" does
     * not.
     */
    private static boolean isSimpleHostName(String host) {
        int dotIndex = NativeDataLayerUtility.stringIndexOf(host, ".");
        if (dotIndex >= 0) {
            String s = NativeDataLayerUtility.stringSubstring(host, dotIndex + 1);
            return NativeDataLayerUtility.stringIndexOf(s, ".") < 0;
        } else {
            return true;
        }
    }

    /// Returns whether the host belongs to the reserved ".local" domain.
    private static boolean isLocalDomain(String host) {
        // Lower-cased first so the suffix test ignores case; for example, "NAS.LOCAL" matches.
        host = StringHelper.toLowerCaseInvariant(host);
        return NativeStringUtility.endsWith(host, ".local");
    }

    /// Returns whether the host is a private network IP address
    private static boolean isInternalIpAddress(String host) {
        // the ranges 10.*.*.* and 192.168.*.* are simple to check:
        boolean isTenRange = host.startsWith("10.");
        if (isTenRange || host.startsWith("192.168.")) {
            return true;
        }

        // the range 172.[16-31].*.* needs the second component to be parsed:
        boolean isOneSeventyTwoRange = host.startsWith("172.");
        if (isOneSeventyTwoRange) {
            host = NativeDataLayerUtility.stringSubstring(host, 4);
            int dotIndex = NativeDataLayerUtility.stringIndexOf(host, ".");
            // dotIndex > 0 also rejects an empty component such as the one in "172..1". A host
            // with no further dot is not treated as private.
            if (dotIndex > 0) {
                String component = NativeDataLayerUtility.stringSubstring(host, 0, dotIndex);
                if (NativeStringUtility.isNumeric(component)) {
                    double n = NativeStringUtility.parseNumber(component);
                    return (n >= 16 && n <= 31);
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
}
