package de.briredex.ife.bc.loaders.content;

import android.content.Context;
import android.text.TextUtils;

import de.briredex.ife.bc.enums.EnumAtomType;
import de.briredex.ife.bc.helper.RawDataParser;
import de.briredex.ife.bc.model.content.DocumentReaderContentModel;

import org.w3c.dom.Node;

/**
 * Loads a document reader item, always with the DOCUMENT_READER content type.
 */
@Deprecated
public class DocumentReaderContentLoader extends BaseContentLoader<DocumentReaderContentModel> {

    /**
     * As the rest of the loaders this one also needs the application's context
     * to perform it's operations.
     *
     * @param context
     *         the application context as provided inside an activity or service
     */
    public DocumentReaderContentLoader(Context context, String contentItemId) {
        super(context, contentItemId, EnumAtomType.DOCUMENT_READER);
    }

    @Override
    protected void parseContentParameters(Node contentNode) {
        this.model = new DocumentReaderContentModel();

        this.model.Parameter = RawDataParser.getContentStringByTagName(contentNode, "Parameter");
        // The document counts as external exactly when Parameter is non-empty; null or empty means
        // internal.
        this.model.isExternal = !TextUtils.isEmpty(this.model.Parameter);
        this.model.Description = RawDataParser.getContentStringByTagName(contentNode, "Description");

    }
}
