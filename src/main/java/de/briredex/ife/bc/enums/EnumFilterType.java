package de.briredex.ife.bc.enums;

/**
 * Enum describes the available filters.
 * 
 */
public enum EnumFilterType {

  /**
   * Declaration order fixes ordinal() and the order of values().
   */
  ABC, GENRE, TAG, LANGUAGE

}
