/*
 * Gives each navigation depth an int, from INVALID at -1 through HOME at 0 up to SUBSUBCATALOG at
 * 3.
 */
package de.briredex.ife.bc.enums;

public enum EnumNavigationLevel {

  INVALID(-1), 
  HOME(0), 
  CATALOG(1), 
  SUBCATALOG(2),
  SUBSUBCATALOG(3);
  
  private int type;
  
  private EnumNavigationLevel(int type) {
    this.type = type;
  }
  
  public int getType() {
    return type;
  }
  
}
