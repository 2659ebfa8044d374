/*
 * Builds an EBookContentModel from an EBOOK content node, reading the file name and the page
 * count.
 */
package de.briredex.ife.bc.network.content;

import android.text.TextUtils;

import com.android.volley.Response;

import de.briredex.ife.bc.enums.EnumAtomType;
import de.briredex.ife.bc.helper.RawDataParser;
import de.briredex.ife.bc.model.content.EBookContentModel;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class EBookContentRequest extends BaseContentModelRequest<EBookContentModel> {

    public EBookContentRequest(String id, Response.Listener<EBookContentModel> listener, Response.ErrorListener errorListener) {
        super(id, EnumAtomType.EBOOK, listener, errorListener);
    }

    @Override
    protected void parseContentParameters(Node content) throws XPathExpressionException, ParserConfigurationException, SAXException, IOException, InterruptedException, ExecutionException, TimeoutException {
        model = new EBookContentModel();

        model.FileName = RawDataParser.getContentStringByTagName(content, "FileName");
        String pageAmount = RawDataParser.getContentStringByTagName(content, "PageAmount");

        // An empty or missing page count returns early and leaves PageAmount at its default, while
        // the model is still delivered.
        if (TextUtils.isEmpty(pageAmount)) {
            return;
        }

        // This parse has no guard: a value such as "12a" throws NumberFormatException, which the
        // base request turns into a ContentItemError for the whole entry.
        model.PageAmount = Integer.parseInt(pageAmount);
    }
}
