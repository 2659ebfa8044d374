package de.briredex.ife.bc.model;

/**
 * Every field is a plain string that may be null.
 */
public class FaqLinkModel {

    public String Description;                   // description of the faq
    public String Headline;                      // headline of the faq
    public String Target;                        // target of the faq
    public String TargetType;                    // target type of the faq

}
