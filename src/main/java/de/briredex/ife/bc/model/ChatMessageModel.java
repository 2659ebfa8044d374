package de.briredex.ife.bc.model;

/**
 * Both flags start false and describe the chat's state, not the message.
 */
public class ChatMessageModel {

    public boolean isChatLeft = false;      // flag which indicates the chat was left
    public boolean isChatClosed = false;    // flag which indicates the chat was closed

    public String chatId;                   // id of the chat
    public String clientId;                 // client id
    public String username;                 // username
    public String message;                  // message
    public String time;                     // time of the message

}
