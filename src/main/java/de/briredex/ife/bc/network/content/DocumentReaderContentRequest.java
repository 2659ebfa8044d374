/*
 * Builds a DocumentReaderContentModel from a DOCUMENT_READER content node, reading Parameter and
 * Description.
 */
package de.briredex.ife.bc.network.content;

import android.text.TextUtils;

import com.android.volley.Response;

import de.briredex.ife.bc.enums.EnumAtomType;
import de.briredex.ife.bc.helper.RawDataParser;
import de.briredex.ife.bc.model.content.DocumentReaderContentModel;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class DocumentReaderContentRequest extends BaseContentModelRequest<DocumentReaderContentModel> {

    public DocumentReaderContentRequest(String id, Response.Listener<DocumentReaderContentModel> listener,
            Response.ErrorListener errorListener) {
        super(id, EnumAtomType.DOCUMENT_READER, listener, errorListener);
    }

    @Override
    protected void parseContentParameters(Node content) throws XPathExpressionException,
            ParserConfigurationException, SAXException, IOException, InterruptedException,
            ExecutionException, TimeoutException {

        // A new model is created on every parse, so the base request reports success even when
        // both tags are missing.
        model = new DocumentReaderContentModel();

        // Parameter must be read before isExternal, which is derived from it. Any non-empty value,
        // such as "a.pdf", marks the document as external, while a null or empty value leaves it
        // internal.
        model.Parameter = RawDataParser.getContentStringByTagName(content, "Parameter");
        model.isExternal = !TextUtils.isEmpty(model.Parameter);
        model.Description = RawDataParser.getContentStringByTagName(content, "Description");
    }
}
