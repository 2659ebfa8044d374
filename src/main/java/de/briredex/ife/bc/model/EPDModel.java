package de.briredex.ife.bc.model;

/**
 * Passenger record; AuthenticationModel needs Name, Seatnumber and Surname non-empty to count as
 * personalized.
 */
public class EPDModel {

    public String Name;                 // name of the passenger
    public String Seatnumber;           // assigned seat number
    public String Surname;              // surname of the passenger
    public String FQTV;                 // if available frequent flyer
    public String RecordLocator;        // record locator
    public String SSR;                  // special service request

}
