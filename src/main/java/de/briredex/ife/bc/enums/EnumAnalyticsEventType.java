/*
 * Maps each analytics event kind to the lowercase string used as its type, read through getType.
 */
package de.briredex.ife.bc.enums;

public enum EnumAnalyticsEventType {
    
    CONNECTION_START("connection_start"),
    CONNECTION_END("connection_end"),
    CLIENT_EXCEPTION("client_exception"),
    CONTENTITEM_SHOW("contentitem_show"),
    CONTENTITEM_START("contentitem_start"),
    CONTENTITEM_STOP("contentitem_stop"),
    CONTENTITEM_ERROR("contentitem_error"),
    CONTENTITEM_SEEK("contentitem_seek"),
    /**
     * The favorites constants drop the contentitem_ prefix in their string values, so the string
     * cannot be derived from the constant name.
     */
    CONTENTITEM_FAVORITES_ADD("favorites_add"),
    CONTENTITEM_FAVORITES_REMOVE("favorites_remove"),
    SHOP_CART_ADD("shop_cart_add"),
    SHOP_CART_REMOVE("shop_cart_remove"),
    PA_ON("pa_on"),
    PA_OFF("pa_off"),
    SHOP_CARD_FAILURE("shop_card_failure");
    
    /**
     * Starts as empty, but every constant passes a literal to the constructor, so getType never
     * returns the empty default.
     */
    private String type ="";
    
    private EnumAnalyticsEventType(final String type1) {
        type = type1;
    }
    
    /**
     * @return the type
     */
    public String getType() {
        return type;
    }
}
