package com.lorvotor.reportplus.datalayer;

/**
 * ILocalizationResolver translates a keys used in the data layer that then are displayed somewhere in the UI.
 */
public interface ILocalizationResolver {

  /**
   * The key is resolved together with a class, not on its own.
   */
  String localize(String key, Class<?> cls);

  /**
   * Same lookup as above, with a fallback message supplied by the caller.
   */
  String localize(String key, Class<?> cls, String defaultMessage);
}
