package de.briredex.ife.bc.enums;

/**
 * This enumeration represents different types of settings modules which have different UI
 * 
 */
public enum EnumSettingType {

  /**
   * Declaration order fixes ordinal() and the order of values().
   */
  LIST, LANGUAGE, DOMAIN, LOGIN, PARENTAL

}
