/*
 * Holds each application dialog's tag plus its message and button labels, each given both as a
 * resource id and as a locale key string; accessors return the stored fields unchanged.
 */
package de.briredex.ife.bc.enums;

import de.briredex.ife.bc.R;

/**
 * Holds the application dialogs with their resource ids and locale keys.
 * 
 */
public enum EnumDialogType {
    /**
     * Both AVOD constants share the tag AvodDialog, so the tag alone does not tell them apart;
     * negativeButtonResourceId returns -1 and negativeButtonKey null for both, so callers must
     * check before using either.
     */
    AVOD_ON("AvodDialog", R.string.avod_on, "avod.on", R.string.ok, "ok", -1, null), 
    AVOD_OFF("AvodDialog", R.string.avod_off, "avod.off", R.string.ok, "ok", -1, null);
    
    private String tag;
    private int messageResource;
    private String message;
    private int positiveResource;
    private String positive;
    private int negativeResource;
    private String negative;
    
    private EnumDialogType(final String dialogTag, final int messageResourceId, final String messageKey,
            final int positiveButtonResoureId, final String posKey, final int negativeButtonResourceId,
            final String negKey) {
        tag = dialogTag;
        messageResource = messageResourceId;
        message = messageKey;
        positiveResource = positiveButtonResoureId;
        positive = posKey;
        negativeResource = negativeButtonResourceId;
        negative = negKey;
    }
    
    public String tag() {
        return tag;
    }
    
    /**
     * Returns the resource id; messageKey returns the locale key for the same text.
     */
    public int messageResourceId() {
        return messageResource;
    }
    
    public int positiveButtonResourceId() {
        return positiveResource;
    }
    
    public int negativeButtonResourceId() {
        return negativeResource;
    }
    
    public String messageKey() {
        return message;
    }
    
    public String positiveButtonKey() {
        return positive;
    }
    
    public String negativeButtonKey() {
        return negative;
    }
}
