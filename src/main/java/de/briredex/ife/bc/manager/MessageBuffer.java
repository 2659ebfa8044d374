/*
 * Thread-safe list of message strings addressed by index, with bounds-checked reads and removals.
 * Every method locks on the MessageBuffer class object rather than the instance, so all instances
 * share one lock.
 */
package de.briredex.ife.bc.manager;

import java.util.ArrayList;
import java.util.List;

public class MessageBuffer {

    private List<String> messageBuffer = new ArrayList<String>();

    public int size() {
        synchronized (MessageBuffer.class) {
            return messageBuffer.size();
        }
    }

    public void addMessage(String message) {
        synchronized (MessageBuffer.class) {
            messageBuffer.add(message);
        }
    }

    /**
     * List.remove(Object) removes only the first equal entry, so one call removes one copy of a
     * duplicate.
     */
    public void removeMessage(String message) {
        synchronized (MessageBuffer.class) {
            if (messageBuffer.contains(message)) {
                messageBuffer.remove(message);
            }
        }
    }

    public void removeMessageByIndex(int index) {
        synchronized (MessageBuffer.class) {
            // Indexes outside 0..size-1 are silently ignored.
            if (index >= 0 && index < messageBuffer.size()) {
                messageBuffer.remove(index);
            }
        }
    }

    public String getMessageByIndex(int index) {
        synchronized (MessageBuffer.class) {
            // Returns null for an index outside 0..size-1, which callers cannot tell apart from a
            // stored null message.
            if (index >= 0 && index < messageBuffer.size()) {
                return messageBuffer.get(index);
            } else {
                return null;
            }
        }
    }

    public void removeAllMessages() {
        synchronized (MessageBuffer.class) {
            messageBuffer.clear();
        }
    }

}
