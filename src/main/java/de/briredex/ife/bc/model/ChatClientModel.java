package de.briredex.ife.bc.model;

import java.io.Serializable;

import de.briredex.ife.bc.logger.L;

/**
 * toString logs the username, frontend id and additional data, but not chatID.
 */
public class ChatClientModel implements Serializable {

    public String chatID;
    public String FrontendID;
    public String Username;
    public String AdditionalData;

    /**
     * @return the name of the class and its relevant values
     */
    @Override
    public String toString() {

        // log text to logcat
        String text = "ChatClient: \n";
        text += "Username[" + Username + "] \n";
        text += "FrontendID[" + FrontendID + "] \n";
        text += "AdditionalData[" + AdditionalData + "]";
        L.i(getClass().getSimpleName(), text);

        // The returned value is the default Object string, not the logged text.
        return super.toString();
    }

}
