package de.briredex.ife.bc.loaders.content;

import android.content.Context;

import de.briredex.ife.bc.enums.EnumAtomType;
import de.briredex.ife.bc.helper.RawDataParser;
import de.briredex.ife.bc.model.content.ChatRoomContentModel;

import org.w3c.dom.Node;

/**
 * Loads a chat room item; only the Description string is read into the model.
 */
@Deprecated
public class ChatContentLoader extends BaseContentLoader<ChatRoomContentModel> {

    /**
     * As the rest of the loaders this one also needs the application's context
     * to perform it's operations.
     *
     * @param context
     *         the application context as provided inside an activity or service
     */
    public ChatContentLoader(Context context, String contentItemId, EnumAtomType contentType) {
        super(context, contentItemId, contentType);
    }

    @Override
    protected void parseContentParameters(Node contentNode) {
        // A new model per parse, so values from an earlier load never remain.
        this.model = new ChatRoomContentModel();

        this.model.Description = RawDataParser.getContentStringByTagName(contentNode, "Description");
    }
}
