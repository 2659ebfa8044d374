/*
 * Fetches a chat room entry and keeps only its Description.
 */
package de.briredex.ife.bc.network.content;

import com.android.volley.Response;

import de.briredex.ife.bc.enums.EnumAtomType;
import de.briredex.ife.bc.helper.RawDataParser;
import de.briredex.ife.bc.model.content.ChatRoomContentModel;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class ChatContentRequest extends BaseContentModelRequest<ChatRoomContentModel> {

    /**
     * The atom type is chosen from the id: an id containing MYCHAT_ROOM's contains marker uses
     * MYCHAT_ROOM, and any other id uses CHAT_ROOM. That type picks the XML element the base class
     * looks for. Because the check runs inside the super call, a null id throws
     * NullPointerException here.
     */
    public ChatContentRequest(String id, Response.Listener<ChatRoomContentModel> listener, Response.ErrorListener errorListener) {
        super(id, id.contains(EnumAtomType.MYCHAT_ROOM.getTypeForContains()) ? EnumAtomType.MYCHAT_ROOM : EnumAtomType.CHAT_ROOM, listener, errorListener);
    }

    @Override
    protected void parseContentParameters(Node content) throws XPathExpressionException, ParserConfigurationException, SAXException, IOException, InterruptedException, ExecutionException, TimeoutException {
        model = new ChatRoomContentModel();
        model.Description = RawDataParser.getContentStringByTagName(content, "Description");
    }

}
