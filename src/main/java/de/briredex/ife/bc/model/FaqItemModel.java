package de.briredex.ife.bc.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Links starts empty, never null.
 */
public class FaqItemModel {

    public String Question;                                     // question inside the faq
    public String Answer;                                       // answer to the question
    public List<FaqLinkModel> Links = new ArrayList<>();        // data which is related to the faq

}
