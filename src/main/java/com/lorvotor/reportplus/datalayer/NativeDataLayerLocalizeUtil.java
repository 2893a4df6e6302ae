/*
 * Looks up localized strings through a replaceable ILocalizationResolver and falls back to the key
 * itself when no text is found. The static helpers take the class argument from a context object's
 * runtime class, pass an optional language, and run MessageFormat over the result for one or two
 * arguments. The default resolver caches one ResourceBundle per language or per class and
 * language, trying Chinese bundles, then class-loader bundles, then a locale bundle, then the
 * default bundle.
 */
package com.lorvotor.reportplus.datalayer;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

public class NativeDataLayerLocalizeUtil {
    
    public static class DefaultLocalizationResolver implements ILocalizationResolver {

        /**
         * Loaded once at class initialization for the JVM default locale; ResourceBundle.getBundle
         * throws MissingResourceException if no bundle with this base name exists.
         */
        private static ResourceBundle defaultBundle = ResourceBundle.getBundle("LocalizableDataLayer");
        /**
         * Guarded by synchronizing on the map itself, since several threads may share one
         * resolver.
         */
        private Map<String, ResourceBundle> bundleMap = new HashMap<String, ResourceBundle>();
        
        public String localize(String key, Class<?> type, String language) {
            
            Locale locale = Locale.getDefault();
            String defaultLanguage = locale.getLanguage();
            // Example: with an English default locale and no language, mapKey is "en"; with
            // language "fr" it is "fr".
            String mapKey = defaultLanguage;
            
            if (language != null && language.length() > 0) {
                locale = new Locale(language);
                mapKey = language;
            }
            
            if (type != null) {
                // The requested language text is appended as it is, so a class named a.B with "de"
                // gives "a.Bde", and a null language appends "null".
                mapKey = type.getCanonicalName() + language;
            }
            
            ResourceBundle bundle;
            
            synchronized (bundleMap) {
                bundle = bundleMap.get(mapKey);
                
                if (bundle == null) {
                    // The Chinese codes are checked before the class, so zh-cn and zh-tw never
                    // reach the class-loader bundles; they select bundle names rather than a
                    // Locale.
                    if ("zh-cn".equals(language)) {
                        bundle = getChineseBundle("zh_Hans");
                    } else if ("zh-tw".equals(language)) {
                        bundle = getChineseBundle("zh_Hant");
                    } else if (type != null) {
                        bundle = getBundleForClass(type, locale);
                    } else if (!locale.getLanguage().equals(defaultLanguage)) {
                        // The standard lookup tries this locale, then the default locale, then the
                        // base bundle.
                        bundle = ResourceBundle.getBundle("LocalizableDataLayer", locale);
                    } else {
                        bundle = defaultBundle;
                    }
                    
                    // A null bundle is stored as well, but get returns null for it again, so the
                    // lookup repeats on the next call.
                    bundleMap.put(mapKey, bundle);
                }
            }
            
            try {
                // getString throws MissingResourceException for an unknown key, and a null bundle
                // throws NullPointerException.
                return bundle.getString(key);
            }
            catch (Exception exc) {
                // key missing or no bundle available
            }
            
            return null;
        }
        
        public String localize(String key, Class<?> type) {
            // A null language means the JVM default locale's language is used.
            return localize(key, type, null);
        }
           
        /**
         * The language code is folded into the base name; getBundle throws instead of returning
         * null when a bundle is missing, so the result is null only when both attempts fail.
         */
        private ResourceBundle getChineseBundle(String language) {
            
            ResourceBundle bundle = null;
            
            try {
                bundle = ResourceBundle.getBundle("LocalizableDataLayer_" + language);
            }
            catch (Exception exc) {
                // should get here just when something is wrong in resource bundle
                exc.printStackTrace();
            }
            
            if (bundle != null) {
                return bundle;
            }
        
            try {
                bundle = ResourceBundle.getBundle("LocalizableConnectors_" + language);
            }
            catch (Exception exc) {
                // should get here just when something is wrong in resource bundle
                exc.printStackTrace();
            }
            
            return bundle;
        }
        
        /**
         * The class's own loader finds bundles packaged beside that class; connector text wins
         * over data-layer text, and the result is null when neither loads.
         */
        private ResourceBundle getBundleForClass(Class<?> classType, Locale locale) {
            
            ResourceBundle bundle = null;
            
            try {
                bundle = ResourceBundle.getBundle("LocalizableConnectors", locale, classType.getClassLoader());
            }
            catch (Exception exc) {
                // should get here just when something is wrong in resource bundle
                exc.printStackTrace();
            }
            
            if (bundle != null) {
                return bundle;
            }
            
            try {
                bundle = ResourceBundle.getBundle("LocalizableDataLayer", locale, classType.getClassLoader());
            }
            catch (Exception exc) {
                // should get here just when something is wrong in resource bundle
                exc.printStackTrace();
            }
            
            return bundle;
        }
    }
    
    private static ILocalizationResolver localizationResolver = new DefaultLocalizationResolver();
    
    /**
     * Affects all later lookups in the process; passing null makes every lookup return its key.
     */
    public static void setLocalizationResolver(ILocalizationResolver locResolver) {
        localizationResolver = locResolver;
    }
    
    public static String localize(String key) {
        return getLocalizedMessage(key, null);
    }
    
    public static String localizeToLanguage(String key, String language) {
        return getLocalizedMessage(key, null, language);
    }
    
    public static String localizeToLanguage(String key, String language, String arg0, String arg1) {
        String message = getLocalizedMessage(key, null, language);
        
        // MessageFormat fills {0} and {1} and treats single quotes as escapes, so a literal
        // apostrophe needs ''; when the key is returned as the message, its text is formatted the
        // same way. Example: "Cannot open {0}" with "a.csv" gives "Cannot open a.csv".
        return MessageFormat.format(message, arg0, arg1);
    }
    
    public static String localize(String key, String arg0) {
        String message = getLocalizedMessage(key, null);
        
        return MessageFormat.format(message, arg0);
    }
    
    public static String localize(String key, String arg0, String arg1) {
        String message = getLocalizedMessage(key, null);
        
        return MessageFormat.format(message, arg0, arg1);
    }
    
    public static String localizeWithContext(Object context, String key) {
        // The runtime class of context selects the class-loader bundles; a null context behaves
        // like localize(key).
        return getLocalizedMessage(key, context == null ? null : context.getClass());
    }
    
    public static String localizeWithContext(Object context, String key, String arg0) {
        String message = getLocalizedMessage(key, context == null ? null : context.getClass());
        
        return MessageFormat.format(message, arg0);
    }
    
    public static String localizeWithContext(Object context, String key, String arg0, String arg1) {
        String message = getLocalizedMessage(key, context == null ? null : context.getClass());
        
        return MessageFormat.format(message, arg0, arg1);
    }
    
    private static String getLocalizedMessage(String key, Class<?> type) {
        return getLocalizedMessage(key, type, null);
    }
    
    private static String getLocalizedMessage(String key, Class<?> type, String language) {
        String value = localizationResolver != null ? localizationResolver.localize(key, type, language) : null;
        
        // For a non-null key this never returns null, because missing text yields the key itself.
        return value != null ? value : key;
    }
}
