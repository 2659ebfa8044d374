package de.briredex.ife.bc.loaders.content;

import android.content.Context;
import android.text.TextUtils;

import de.briredex.ife.bc.enums.EnumAtomType;
import de.briredex.ife.bc.helper.RawDataParser;
import de.briredex.ife.bc.model.content.EBookContentModel;

import org.w3c.dom.Node;

/**
 * Loads an ebook item, always with the EBOOK content type.
 */
@Deprecated
public class EbookContentLoader extends BaseContentLoader<EBookContentModel> {

    /**
     * As the rest of the loaders this one also needs the application's context
     * to perform it's operations.
     *
     * @param context
     *         the application context as provided inside an activity or service
     */
    public EbookContentLoader(Context context, String contentItemId) {
        super(context, contentItemId, EnumAtomType.EBOOK);
    }

    @Override
    protected void parseContentParameters(Node contentNode) {
        this.model = new EBookContentModel();

        this.model.FileName = RawDataParser.getContentStringByTagName(contentNode, "FileName");
        String pageAmount = RawDataParser.getContentStringByTagName(contentNode, "PageAmount");
        // A missing or empty page amount leaves PageAmount at the model default instead of failing
        // the parse.
        if (TextUtils.isEmpty(pageAmount)) {
            return;
        }
        // A non-numeric value throws NumberFormatException here; the base loader catches it and
        // records it as an error.
        this.model.PageAmount = Integer.parseInt(pageAmount);
    }
}
