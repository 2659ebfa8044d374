/*
 * Describes one payment card type by its prefix and length lists and checks card numbers against
 * them. The instance factory rejects null or empty inputs by logging, registering an error message
 * and throwing; validate splits both lists through StringHelper on each use.
 */
package de.briredex.ife.bc.model;

import de.briredex.ife.bc.helper.StringHelper;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.EventManager;

import java.security.InvalidParameterException;

public class CardModel {

    public String validPrefixes;
    public String validLengths;
    public String cardType;


    public static CardModel instance(String type, String prefixes, String lenghts)
    {
        boolean isCardValid = type != null && type.length() > 0 && prefixes != null && prefixes.length() > 0 && lenghts != null && lenghts.length() > 0;

        if(isCardValid)
        {
            return new CardModel(type, prefixes, lenghts);
        }

        String message = "Payment card invalid or missing required params type[" + type + "] | prefixes[" + prefixes + "] | lenghts[" + lenghts + "]";
        L.w(CardModel.class.getSimpleName(), message);
        EventManager.I.registerErrorLogWithMessage(message);
        throw new InvalidParameterException(message);
    }

    public CardModel(String _type, String _prefixes, String _lengths)
    {
        cardType = _type;
        validPrefixes = _prefixes;
        validLengths = _lengths;
    }

    public String[] prefixes(){
        return StringHelper.splitByComma(validPrefixes);
    }

    public String[] lenghts(){
        return StringHelper.splitByComma(validLengths);
    }

    /**
     * A number passes when its length equals any listed length and it starts with any listed
     * prefix, e.g. lengths "16" and prefixes "4" accept a 16-digit number starting with 4. Any
     * exception thrown here, such as one from a non-numeric length entry, is logged and yields
     * false.
     */
    public boolean validate(String cardNumber){

        try {
            for (int i=0;i<lenghts().length;i++){
                if ( Integer.parseInt(lenghts()[i]) == cardNumber.length() ){
                    // validate prefixes
                    for (int j=0;j< prefixes().length;j++){
                        if ( cardNumber.startsWith(prefixes()[j])){
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e){
            L.w(getClass().getSimpleName(), ""+e.getClass().getSimpleName()+": "+e.getMessage());
        }

        return false;
    }

}
