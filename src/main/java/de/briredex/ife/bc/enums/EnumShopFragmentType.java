/*
 * Describes each shop popup fragment type as seven values: a string resource id and a string key
 * for the yes button, the no button and the title, plus a layout resource id. These are public
 * final fields set once by the private constructor, with no accessors or lookup logic. For SEAT,
 * DELIVERY, PAYWITHCREDIT, ORDERREVEW and ORDERCONFIRMATION, the layout is picked by FE.isTablet()
 * while the enum class initializes. Each such layout then stays fixed for the rest of the process,
 * even if that method would later answer differently.
 */
package de.briredex.ife.bc.enums;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.R;

public enum EnumShopFragmentType {

  /**
   * OPENTAB and TERMS use the same terms agreement layout and differ only in their button and
   * title resources and keys.
   */
  OPENTAB(
          R.string.shop_accept, 
          "shop.accept",
          R.string.shop_decline, 
          "shop.decline", 
          R.string.shop_agreement_opentab_title,
          "shop.agreement.opentab.title",
          R.layout.shop_popup_fragment_terms_agreement),
  
  TERMS(
          R.string.shop_ok, 
          "shop.ok",
          R.string.shop_cancel, 
          "shop.cancel", 
          R.string.shop_agreement_terms_title,
          "shop.agreement.terms.title",
          R.layout.shop_popup_fragment_terms_agreement),
  
  SEAT(
          R.string.shop_shipping_details_continue,
          "shop.shipping.details.continue",
          R.string.shop_shipping_details_back,
          "shop.shipping.details.back",
          R.string.shop_seat_title,
          "shop.seat.title",
          FE.isTablet() ? R.layout.shop_popup_fragment_seat_tablet : R.layout.shop_popup_fragment_seat_phone),
  
  DELIVERY(
          R.string.shop_shipping_details_continue,
          "shop.shipping.details.continue",
          R.string.shop_shipping_details_back,
          "shop.shipping.details.back",
          R.string.shop_delivery_popup_postflight,
          "shop.delivery.popup.postflight",
          FE.isTablet() ? R.layout.shop_popup_fragment_delivery_tablet : R.layout.shop_popup_fragment_delivery_phone),
  
  ERECEIPT(
          R.string.shop_get_e_receipt,
          "shop.get.e.receipt",
          R.string.shop_back,
          "shop.back",
          R.string.shop_e_receipt,
          "shop.e.receipt",
          R.layout.shop_popup_fragment_ereceipt),
  
  /**
   * The no button reuses the survey quit string and key. The title uses the same resource and key
   * that ERECEIPT uses for its yes button.
   */
  GETERECEIPT(
          R.string.shop_request_e_receipt,
          "shop.request.e.receipt",
          R.string.survey_button_quit,
          "survey.button.quit",
          R.string.shop_get_e_receipt,
          "shop.get.e.receipt",
          R.layout.shop_popup_fragment_get_ereceipt),
  
  PAYWITHCREDIT(
          R.string.shop_buy,
          "shop.buy",
          R.string.shop_shipping_details_back,
          "shop.shipping.details.back",
          R.string.pay_with_credit_card,
          "shop.pay.with.credit.card", 
          FE.isTablet() ? R.layout.shop_popup_fragment_pay_with_credit_card_tablet : R.layout.shop_popup_fragment_pay_with_credit_card_phone),
        
  ORDERREVEW(
          R.string.shop_accept,
          "shop.accept",
          R.string.shop_back,
          "shop.back",
          R.string.shop_order_review_terms_title,
          "shop.order.review.terms.title",
          FE.isTablet() ? R.layout.shop_popup_fragment_review_order_tablet : R.layout.shop_popup_fragment_review_order_phone),
  
  /**
   * Its titleKey is null, unlike every other constant, so any code reading titleKey must handle
   * null.
   */
  PRODUCTEDIT(
          R.string.shop_apply_changes,
          "shop.apply.changes",
          R.string.shop_remove_from_cart,
          "shop.remove.from.cart",
          R.string.very_long_string,
          null,
          R.layout.shop_popup_fragment_edit_product),
  
  ORDERCONFIRMATION(
          R.string.shop_quit,
          "shop.quit",
          R.string.shop_close_tab,
          "shop.close.tab",
          R.string.shop_order_confirmation_title,
          "shop.order.confirmation.title",
          FE.isTablet() ? R.layout.shop_popup_fragment_order_confirmation_tablet : R.layout.shop_popup_fragment_order_confirmation_phone);

  
  public final int defaultYesKey; // default YES button text
  public final String agreementYesKey; // agreement YES button key
  public final int defaultNoKey; // default NO button text
  public final String agreementNoKey; // agreement NO button key
  public final int defaultTitleKey; // default title text
  public final String titleKey; // agreement title key
  /**
   * R.layout resource id for the popup view; it holds a phone or tablet variant only where the
   * constant chose one.
   */
  public final int layout;
  
  /**
   * Argument order is yes id, yes key, no id, no key, title id, title key, layout. All ids and the
   * layout are plain ints, so swapping two of them still compiles.
   */
  private EnumShopFragmentType(  int defaultYesKey, 
                                 String agreementYesKey, 
                                 int defaultNoKey, 
                                 String agreementNoKey,
                                 int defaultTitleKey, 
                                 String titleKey,
                                 int layout) {
    this.defaultYesKey = defaultYesKey;
    this.agreementYesKey = agreementYesKey;
    this.defaultNoKey = defaultNoKey;
    this.agreementNoKey = agreementNoKey;
    this.defaultTitleKey = defaultTitleKey;
    this.titleKey = titleKey;
    this.layout = layout;
  }
}
