/*
 * Describes each chat screen state by a numeric index, the fragment class that shows it and its
 * layout resource; getChatStateByIndex turns an index back into a state.
 */
package de.briredex.ife.bc.enums;

import de.briredex.ife.bc.R;
import de.briredex.ife.bc.fragment.chat.ChatRoomFragment;
import de.briredex.ife.bc.fragment.chat.CreateMyChatRoomFragment;
import de.briredex.ife.bc.fragment.chat.DisclaimerChatRoomFragment;
import de.briredex.ife.bc.fragment.chat.JoinChatRoomFragment;
import de.briredex.ife.bc.fragment.chat.JoinMyChatRoomFragment;

/**
 * The different Chat UI states with their fragment classes and layouts.
 * 
 */
public enum EnumChatStates {
    DISCLAIMER(1, DisclaimerChatRoomFragment.class, R.layout.disclaimer_chatroom), 
    JOIN_CHAT(2,JoinChatRoomFragment.class, R.layout.join_chatroom), 
    /**
     * JOIN_CHAT, JOIN_MYCHAT and CREATE_MYCHAT share one layout and differ only in their fragment
     * class.
     */
    JOIN_MYCHAT(3,JoinMyChatRoomFragment.class, R.layout.join_chatroom), 
    CREATE_MYCHAT(4,CreateMyChatRoomFragment.class, R.layout.join_chatroom), 
    CHAT(5,ChatRoomFragment.class, R.layout.chatroom);
    
    private Class<?> className;
    private int layout;
    /**
     * Indices run 1 to 5 in declaration order, so they differ from ordinal(), which starts at 0.
     */
    private int index;
    
    private EnumChatStates(final int index, Class<?> clazzName, int layout) {
        className = clazzName;
        this.layout = layout;
        this.index = index;
    }
    
    public Class<?> getClassName() {
        return className;
    }
    
    public int getLayout() {
        return layout;
    }
    
    /**
     * Linear search over the five states; an index outside 1 to 5, such as 0, returns null, so
     * callers must check the result.
     */
    public static EnumChatStates getChatStateByIndex(final int index) {
        for (EnumChatStates e : EnumChatStates.values()) {
            if (index == e.index) {
                return e;
            }
        }
        return null;
    }
}
