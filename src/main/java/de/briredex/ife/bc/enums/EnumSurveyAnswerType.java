/*
 * Turns survey answer type strings into constants. instantiate compares the input against three
 * fixed strings and falls back to UNKNOWN.
 */
package de.briredex.ife.bc.enums;

public enum EnumSurveyAnswerType {

  UNKNOWN, CHECKBOX, RADIO, TEXTFIELD;

  private static final String ANSWERTYPE_CHECKBOX = "Checkbox";
  private static final String ANSWERTYPE_RADIOBUTTON = "Radiobutton";
  private static final String ANSWERTYPE_TEXTFIELD = "Freetext";

  /**
   * Matching is exact and case-sensitive, so "Radiobutton" gives RADIO but "radiobutton" gives
   * UNKNOWN. The input must not be null, because equals is called on it directly.
   */
  public static EnumSurveyAnswerType instantiate(String answerType) {
    if (answerType.equals(ANSWERTYPE_TEXTFIELD)) {
      return TEXTFIELD;
    }

    if (answerType.equals(ANSWERTYPE_RADIOBUTTON)) {
      return RADIO;
    }

    if (answerType.equals(ANSWERTYPE_CHECKBOX)) {
      return CHECKBOX;
    }

    return UNKNOWN;
  }

}
