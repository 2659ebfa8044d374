package de.briredex.ife.bc.enums;

/**
 * Enum describes the available navigation filters.
 * 
 */
public enum EnumNavigationFilterType {

  /**
   * Declaration order fixes ordinal() and the order of values().
   */
  ABCFILTER, CLASSIFICATIONFILTER, LANGUAGEFILTER

}
