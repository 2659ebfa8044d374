package de.briredex.ife.bc.model;

/**
 * Holds one selectable answer: its id, its display text and whether it is selected.
 */
public class AnswerModel {

    public boolean isSelected = false;

    public String Id;

    public String text;

    public AnswerModel(String id){
        Id = id;
    }
}
