/*
 * Gives each shop item kind a numeric code from 1 to 5 and the matching EnumAtomType.
 * getTypeByAtom scans the constants for a given atom and returns its code, with 0 when none
 * matches. isSameType compares a raw int code against this constant's code.
 */
package de.briredex.ife.bc.enums;

public enum EnumShopItemType {

  PRODUCT(EnumAtomType.PRODUCT, 1), 
  VIDEO(EnumAtomType.VIDEO, 2), 
  BUNDLE(EnumAtomType.BUNDLE, 3),
  COUPON(EnumAtomType.COUPON, 4), 
  POSTFLIGHTPRODUCT(EnumAtomType.POSTFLIGHTPRODUCT, 5);
  
  private int type;
  private EnumAtomType atom;
  
  private EnumShopItemType(EnumAtomType atom, int type) {
    this.type = type;
    this.atom = atom;
  }
  
  public int type() {
    return type;
  }
  
  public EnumAtomType atom() {
    return atom;
  }
  
  public boolean isSameType(int type) {
    return this.type == type;
  }
  
  /**
   * Converts the string through EnumAtomType.getByType, then reuses the scan in the overload
   * below.
   */
  public static int getTypeByAtom(String atom) {
    return getTypeByAtom(EnumAtomType.getByType(atom));
  }
  
  /**
   * Linear scan in declaration order. A null atom matches no constant, since equals(null) is
   * false, so the result is 0. That value is never used as a real code: for example, an atom with
   * no shop item returns 0, while EnumAtomType.BUNDLE returns 3.
   */
  public static int getTypeByAtom(EnumAtomType atom) {
    for (EnumShopItemType shopItemType : values()) {
      if (shopItemType.atom.equals(atom)) {
        return shopItemType.type;
      }
    }
    return 0;
  }

}
