/*
 * Pairs each chat event name with a dotted action string; event() returns the first and key() the
 * second.
 */
package de.briredex.ife.bc.enums;

public enum EnumChatMessageEvents {
    
    MESSAGE_RECEIVED("MessageReceived", "de.briredex.ifeaction.chat.message.received"),
    CLIENT_JOINED("ClientJoined", "de.briredex.ifeaction.chat.client.joined"),
    CLIENT_LEFT("ClientLeft", "de.briredex.ifeaction.chat.client.left"), 
    CLIENT_REQUESTED_JOIN("ClientRequestedJoin", "de.briredex.ifeaction.chat.client.requested.join"),
    CLIENT_JOIN_DENIED("ClientJoinDenied", "de.briredex.ifeaction.chat.client.join.denied"),
    CLIENT_JOIN_CONFIRMED("ClientJoinConfirmed", "de.briredex.ifeaction.chat.client.join.confirmed"),
    CLIENT_KICKED("ClientKicked", "de.briredex.ifeaction.chat.client.kicked"),
    CHAT_CLOSED("ChatClosed", "de.briredex.ifeaction.chat.closed");
    
    private String event;
    /**
     * Despite the accessor name key(), this holds the dotted action string, e.g. CHAT_CLOSED
     * yields de.briredex.ifeaction.chat.closed.
     */
    private String action;
    
    private EnumChatMessageEvents(final String event, final String action) {
        this.event = event;
        this.action = action;
    }
    
    public String event() {
        return event;
    }
    
    /**
     * Returns the action field, not a separate key value.
     */
    public String key() {
        return action;
    }
}
