package de.briredex.ife.bc.loaders.content;

import android.content.Context;

import de.briredex.ife.bc.enums.EnumAtomType;
import de.briredex.ife.bc.helper.RawDataParser;
import de.briredex.ife.bc.model.content.AppContentModel;

import org.w3c.dom.Node;

/**
 * Loads an app content item; the model gets only the Parameter and Description strings from the
 * content node.
 */
public class AppContentLoader extends BaseContentLoader<AppContentModel> {

    /**
     * As the rest of the loaders this one also needs the application's context
     * to perform it's operations.
     *
     * @param context
     *         the application context as provided inside an activity or service
     */
    public AppContentLoader(Context context, String contentItemId, EnumAtomType contentType) {
        super(context, contentItemId, contentType);
    }

    @Override
    protected void parseContentParameters(Node contentNode) {
        // A fresh model per parse, so nothing from an earlier load carries over.
        this.model = new AppContentModel();

        this.model.Parameter = RawDataParser.getContentStringByTagName(contentNode, "Parameter");
        this.model.Description = RawDataParser.getContentStringByTagName(contentNode, "Description");
    }
}
