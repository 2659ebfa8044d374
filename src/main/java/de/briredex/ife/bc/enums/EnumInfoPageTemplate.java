/*
 * Binds each info page template constant to a fixed template type string, exposed through
 * getType(). UNDEFINED serves as the starting value before a real template is known.
 */
package de.briredex.ife.bc.enums;

public enum EnumInfoPageTemplate {

  TEXT("Text_Template"),
  TEXTIMAGE("TextImage_Template"),
  TEXTLINKS("TextLinks_Template"),
  TEXTIMAGELINKS("TextImageLinks_Template"),
  FAQ("FAQ_Template"),
  /** Initial state of variable to check template type */
  UNDEFINED("Undefined_Template"); 
  
  /**
   * Set once per constant by the constructor.
   */
  private String type;
  
  private EnumInfoPageTemplate(String type) {
    this.type = type;
  }
  
  public String getType() {
    return type;
  }
  
}
