package de.briredex.ife.bc.model;

/**
 * BaseWebTransferModel is used as a base class for transfering web data.
 */
public class BaseWebTransferModel {
    public boolean didSuccess;          // whether web request did success, or not
    public boolean hasException;
    public String exceptionMessage;
    public int responseCode = -1;
}
