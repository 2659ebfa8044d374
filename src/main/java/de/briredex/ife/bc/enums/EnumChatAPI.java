/*
 * Lists the chat operations as relative message paths of the form Chat/Operation, each read back
 * through getMessagePath.
 */
package de.briredex.ife.bc.enums;

public enum EnumChatAPI {
    LIST("Chat/List"),
    JOIN("Chat/Join"),
    LEAVE("Chat/Leave"),
    CONFIRM_JOIN("Chat/ConfirmJoin"),
    DENY_JOIN("Chat/DenyJoin"),
    KICK("Chat/Kick"),
    CREATE("Chat/Create"),
    LOCK("Chat/Lock"),
    UNLOCK("Chat/Unlock"),
    CLOSE("Chat/Close"),
    SEND_MESSAGE("Chat/SendMessage"),
    GET_MY_CHAT_ROOM("Chat/GetMyChatRoom"),
    GET_CHAT_CLIENTS("Chat/GetChatClients"),
    GET_CHAT_CLIENTS_COUNT("Chat/GetChatClientsCount"),
    GET_CHAT_CLIENT("Chat/GetChatClient");
    
    /**
     * Fixed per constant; getMessagePath returns it as is, with no leading or trailing slash
     * added.
     */
    private String path;
    
    private EnumChatAPI(final String path) {
        this.path = path;
    }
    
    public String getMessagePath() {
        return path;
    }
}
