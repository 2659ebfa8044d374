package de.briredex.ife.bc.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Title and Description start as empty strings and FaqItems as an empty list.
 */
public class FaqModel {

    public String Title = "";                               // Title of FAQ Screen
    public String Description = "";                         // Description of FAQ Screen
    public List<FaqItemModel> FaqItems = new ArrayList<>(); // list of FaqItemModels

}
