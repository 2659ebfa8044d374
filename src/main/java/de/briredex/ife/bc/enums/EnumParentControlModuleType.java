/*
 * Associates each parental control module type with a dotted string key returned by getType().
 * UNKNOWN is the only constant whose key is not a ParentalControl name.
 */
package de.briredex.ife.bc.enums;

public enum EnumParentControlModuleType {

  UNKNOWN(""),
  STARTING_CHOICE("ParentalControl.Starting.Choice"),
  STARTING_CODE("ParentalControl.Starting.Code"),
  PIN("ParentalControl.Pin"),
  MASTER_PIN("ParentalControl.MasterPin"),
  NO_PIN("ParentalControl.NoPin");
  
  private String type;
  
  private EnumParentControlModuleType(String type) {
    this.type = type;
  }
  
  public String getType() {
    return type;
  }
  
}
