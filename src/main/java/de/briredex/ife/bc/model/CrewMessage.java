/*
 * Plain data holder for a message text, link and numeric type.
 */
package de.briredex.ife.bc.model;

public class CrewMessage {

    public String MessageText;
    public String Link;
    public int Type;

}
