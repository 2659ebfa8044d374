package de.briredex.ife.bc.manager;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.enums.EnumAnalyticsEventType;
import de.briredex.ife.bc.enums.EnumAtomType;
import de.briredex.ife.bc.enums.EnumShopItemType;
import de.briredex.ife.bc.enums.EnumShopOrderStatus;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.model.BundleProductModel;
import de.briredex.ife.bc.model.DataModel;
import de.briredex.ife.bc.model.ShoppingCartRow;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * For storing shop data.
 *
 */
public class ShopManager {

    /**
     * Running quantity per id across all rows; keys are product ids, mixture ids and ids of
     * products inside bundles. Values can reach zero or below and the key stays until
     * removeProductFromItemsAmountInCart or reset.
     */
    private Map<String, Integer> itemsAmountsInCart = new HashMap<String, Integer>();

    /**
     * One entry per cart row; the same product id can appear in several rows when they carry
     * different mixtures.
     */
    private List<ShoppingCartRow> itemsInCart = new ArrayList<ShoppingCartRow>();

    /**
     * reset() puts this back to INIT but leaves seat, email, delivery, payedWithCash and
     * finalTotal untouched.
     */
    private EnumShopOrderStatus orderStatus = EnumShopOrderStatus.INIT;
    private String seat = null;
    private String email = null;
    private Bundle delivery = null;
    private boolean payedWithCash = false;
    private float finalTotal = 0;

    public void setFinalTotal(float total) {
        this.finalTotal = total;
    }
    public float getFinalTotal() {
        return this.finalTotal;
    }
    public boolean isPayedWithCash() {
        return payedWithCash;
    }

    public void setPayedWithCash(boolean payedWithCash) {
        this.payedWithCash = payedWithCash;
    }

    public void removeProductFromItemsAmountInCart(String id) {
        itemsAmountsInCart.remove(id);
    }


    public void reset(){
        L.i(getClass().getSimpleName(), "ShopManager.shoppingcart reset");
        orderStatus = EnumShopOrderStatus.INIT;
        itemsAmountsInCart.clear();
        itemsInCart.clear();
    }

    public void setSeatNumber(String seatNumber){
        this.seat = seatNumber;
    }

    public String getSeatNumber(){
        // An explicitly set seat wins over the personalized seat, which is read fresh on every
        // call and never cached here.
        if(seat != null) {
            return this.seat;
        }
        else if(FE.client().isPersonalized()){
            return FE.client().EPD.Seatnumber;
        }
        else{
            return "";
        }
    }

    public void setEmail(String email){
        this.email = email;
    }

    public String getEmail(){
        if(email != null){
            return this.email;
        }
        else{
            return "";
        }
    }

    public void setDelivery(Bundle deliveryData){
        this.delivery = deliveryData;
    }

    public Bundle getDelivery(){
        return this.delivery;
    }

    public String[] getAllProductIdsInCart(){
        // Includes ids whose count has dropped to zero or below, because decreasing never removes
        // the key.
        return itemsAmountsInCart.keySet().toArray(new String[itemsAmountsInCart.keySet().size()]);
    }

    public String[] getAllProductIdsWithBundleIds(){
        ArrayList<String> ids = new ArrayList<String>();
        for (ShoppingCartRow row : itemsInCart) {
            // Bundle rows are recognised by the id path here, not by productType, so a bundle row
            // adds its contained product ids instead of its own id.
            if (row.getId().contains("/Bundle/")) {

                List<BundleProductModel> bundleProducts = FE.getProductListByBundleId(row.getId());

                for(BundleProductModel product : bundleProducts){
                    ids.add(product.id);
                }
            } else {
                ids.add(row.getId());
            }
        }

        return ids.toArray(new String[ids.size()]);
    }


    /**
     * Get the total product cost sum of the whole shopping cart, rounded to two decimals
     */
    public double getCartTotal(){
        double total = 0;
        for (ShoppingCartRow row : itemsInCart) {
            total += row.getSubtotal();
        }

        try {
            // Round to at most two decimals, e.g. 12.345 formats as "12.35" (HALF_EVEN by default)
            // and 10.0 as "10". The round trip through text fails if the default locale uses a
            // comma as decimal separator, in which case the unrounded sum is returned.
            DecimalFormat df = new DecimalFormat("#.##");
            total = Double.parseDouble(df.format(total));
        } catch (Exception e){
            L.w(getClass().getSimpleName(), "cant parse total for shopping cart: " + e.getMessage());
        }
        return total;
    }

    /**
     * Get the product count of all shoppingCart rows, including the mixtures of each row
     * Does NOT have to be the same as the row count because each row can include a different amount of products
     */
    public int size(){
        int size = 0;
        for (ShoppingCartRow row : itemsInCart) {

            // Each unit of a row counts once for the product and once per mixture, e.g. count 3
            // with 2 mixtures gives 3 + 6 = 9.
            size += row.getCount() + (row.getCount() * row.getMixturesCount());
        }
        return size;
    }

    /**
     * Get the row count (without counting multiple products in each row)
     */
    public int rowSize(){
        return itemsInCart.size();
    }

    public ShoppingCartRow getShoppingCartRow(int position) {
        return itemsInCart.get(position);
    }

    public int getTotalProductCountInCart(String productId) {
        if(itemsAmountsInCart.containsKey(productId)){
            // The stored value may be zero or negative after decreases.
            return itemsAmountsInCart.get(productId);
        }
        else{
            return 0;
        }
    }


    public void increaseProductCountInCart(String productId, int count) {
        if(itemsAmountsInCart.containsKey(productId)){
            int currentValue = itemsAmountsInCart.get(productId);
            itemsAmountsInCart.put(productId, currentValue + count);
        }
        else{
            itemsAmountsInCart.put(productId, count);
        }
    }

    public void decreaseProductCountInCart(String productId, int count) {
        if(itemsAmountsInCart.containsKey(productId)){
            int currentValue = itemsAmountsInCart.get(productId);
            itemsAmountsInCart.put(productId, currentValue - count);
        }
        else{
            // An unknown id is stored with the positive count, not minus count, so decreasing an
            // absent id behaves like an increase.
            itemsAmountsInCart.put(productId, count);
        }
    }

    /**
     * Add shopping cart row with quantity
     */
    public void addShoppingCartRowWithQuantity(String productId, List<String> mixtures, int count) {

        DataModel product = FE.getDataModelFromCache(productId);
        // Products not yet cached or not loaded are ignored silently, with no analytics event and
        // no cart change.
        if( product == null || !product.isLoaded()){
            return;
        }

        EventManager.I.eventRegisterAnalytics(String.format("%s, %s, %s, %d", productId, product.getModelType(), product.getTitle(), count), EnumAnalyticsEventType.SHOP_CART_ADD);

        boolean rowFound = false;

        // if product is already in cart, we only increase the product instances
        for(int intPosition = 0; intPosition < itemsInCart.size(); intPosition++){
            ShoppingCartRow row = itemsInCart.get(intPosition);

            // Only the first row with this id and without mixtures gets the count added.
            if(productId.equals(row.id)){
                // if there is a productRow already without mixture, we increase the quantity
                //if there is only a row with a mixture, we create a new row.
                //If there are no mixtures and no no_mixture row, we create a new row.

                if (mixtures == null && (row.mixtures == null || row.mixtures.size() == 0)){

                    row.setCount(row.getCount() + count);

                    //Increase the product count for a simple product
                    FE.shopManager.increaseProductCountInCart(productId, count);

                    //for bundles we also increase the product count for every product which is part of the bundle
                    if (productId.contains("/Bundle/") && FE.getProductListByBundleId(productId).size() > 0) {

                        for (BundleProductModel bundleProduct : FE.getProductListByBundleId(productId)) {
                            FE.shopManager.increaseProductCountInCart(bundleProduct.id, count);
                        }
                    }

                    rowFound = true;
                    break;
                }

            }
        }

        if (!rowFound){

            // Adds with mixtures always create a new row, even if an identical combination exists.
            itemsInCart.add(new ShoppingCartRow(productId, mixtures, count));

            //Increase the total product count for this product
            this.increaseProductCountInCart(productId, count);

            if(mixtures != null && mixtures.size() > 0){
                for(String mixture : mixtures){
                    //Increase the total mixture count for every mixture in this row
                    FE.shopManager.increaseProductCountInCart(mixture, count);
                }
            }

            //for bundles we also increase the product count for every product which is part of the bundle
            if(productId.contains("/Bundle/") && FE.getProductListByBundleId(productId).size() > 0){

                for(BundleProductModel bundleProduct : FE.getProductListByBundleId(productId)){
                    FE.shopManager.increaseProductCountInCart(bundleProduct.id, count);
                }

            }
        }
    }

    /**
     * Determine if the given video is already in the cart
     */
    public boolean isVideoInCart(String productId) {
        DataModel product = FE.getDataModelFromCache(productId);
        // Only true for cached, loaded video models; a video id that is in the cart but not loaded
        // reports false.
        if(product != null && product.isLoaded() && product.getModelType().equalsIgnoreCase(EnumAtomType.VIDEO.getType())){
            for (ShoppingCartRow row : itemsInCart) {
                if(row.id.equals(productId)){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Determine if the given coupon is already in the cart
     */
    public boolean isCouponInCart(String productId) {
        DataModel product = FE.getDataModelFromCache(productId);
        if(product != null && product.isLoaded()) {
            if (product.getModelType().equalsIgnoreCase(EnumAtomType.COUPON.getType())) {
                for (ShoppingCartRow row : itemsInCart) {
                    if (row.id.equals(productId)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * remove Shopping cart row
     */
    public void removeShoppingCartRowByIndex(int position, int quantity) {

        // List.get throws on an out-of-range position, so the null check only covers a null entry.
        ShoppingCartRow row = itemsInCart.get(position);
        if(row != null){


            String type = "Product";
            if(row.productType == EnumShopItemType.VIDEO.type()) type = "Video";
            if(row.productType == EnumShopItemType.COUPON.type()) type = "Coupon";
            // The event logs the row's full count even though only quantity is subtracted below.
            EventManager.I.eventRegisterAnalytics(String.format("%s, %s, %s, %d", row.id, type, row.getProductTitle(), row.count), EnumAnalyticsEventType.SHOP_CART_REMOVE);

            //Decrease the product count for a simple product
            this.decreaseProductCountInCart(row.getId(), quantity);

            if(row.mixtures != null && row.mixtures.size() > 0 ){
                for(String mixture : row.mixtures){
                    //Decrease the total mixture count for every mixture in this row
                    FE.shopManager.decreaseProductCountInCart(mixture, quantity);
                }
            }

            //for bundles we also decrease the product count for every product which is part of the bundle
            if(row.productType == EnumShopItemType.BUNDLE.type() && FE.getProductListByBundleId(row.id).size() > 0){

                for(BundleProductModel bundleProduct : FE.getProductListByBundleId(row.id)){
                    FE.shopManager.decreaseProductCountInCart(bundleProduct.id, quantity);
                }
            }

            itemsInCart.remove(row);

        }
    }

    /**
     * Remove shopping cart row (without quantity)
     */
    public void removeShoppingCartRowByIndexWithoutQuantity(int position) {

        ShoppingCartRow row = itemsInCart.get(position);
        if(row != null){


            String type = "Product";
            if(row.productType == EnumShopItemType.VIDEO.type()) type = "Video";
            if(row.productType == EnumShopItemType.COUPON.type()) type = "Coupon";
            EventManager.I.eventRegisterAnalytics(String.format("%s, %s, %s, %d", row.id, type, row.getProductTitle(), row.count), EnumAnalyticsEventType.SHOP_CART_REMOVE);

            //Decrease the product count for a simple product by the row count
            this.decreaseProductCountInCart(row.getId(), row.getCount());

            if(row.mixtures != null && row.mixtures.size() > 0 ){
                for(String mixture : row.mixtures){
                    //Decrease the total mixture count for every mixture in this row
                    this.decreaseProductCountInCart(mixture, row.getCount());
                }
            }

            //for bundles we also decrease the product count for every product which is part of the bundle
            if(row.productType == EnumShopItemType.BUNDLE.type() && FE.getProductListByBundleId(row.id).size() > 0){

                for(BundleProductModel bundleProduct : FE.getProductListByBundleId(row.id)){
                    this.decreaseProductCountInCart(bundleProduct.id, row.getCount());
                }
            }

            itemsInCart.remove(row);

        }
    }

    public int getCouponCountInShoppingCart() {
        //counts coupons, stopping as soon as more than one is found
        if (itemsInCart.size() < 1) return 0;
        int couponCount = 0;

        for (ShoppingCartRow row : itemsInCart) {
            if (row.productType == EnumShopItemType.COUPON.type()) {

                couponCount += 1;
                if (couponCount > 1) return couponCount;
            }
        }
        return couponCount;
    }

    public int getVideoCountInShoppingCart() {
        //counts videos, stopping as soon as more than one is found
        if (itemsInCart.size() < 1) return 0;
        int videoCount = 0;

        for (ShoppingCartRow row : itemsInCart) {
            if (row.productType == EnumShopItemType.VIDEO.type()) {

                videoCount += 1;
                if (videoCount > 1) return videoCount;
            }
        }
        return videoCount;
    }

    /*
    Returns the id of the first coupon which is found in the shopping cart. If there is no coupon this method returns null.
     */
    public String getCoupon() {

        if (itemsInCart.size() < 1) return null;

        for (ShoppingCartRow row : itemsInCart) {
            // Rows are scanned in insertion order, so this is the coupon added first.
            if (row.productType == EnumShopItemType.COUPON.type())
            {
                return row.getId();
            }
        }

        return null;
    }

    public int getCouponCount(){
        if (itemsInCart.size() < 1) return 0;

        int couponCount = 0;
        for (ShoppingCartRow row : itemsInCart) {
            if (row.productType == EnumShopItemType.COUPON.type())
            {
                couponCount += 1;
            }
        }

        return couponCount;
    }

    /*
    Returns a list of Strings containing the product ids of all videos which are currently in the shopping cart
     */
    public List<String> getVideoIds() {

        // An empty cart gives null, but a non-empty cart without videos gives an empty list, so
        // callers must handle both.
        if (itemsInCart.size() < 1) return null;

        List<String> videoIds = new ArrayList<String>();
        for (ShoppingCartRow row : itemsInCart) {
            if (row.productType == EnumShopItemType.VIDEO.type())
            {
                videoIds.add(row.getId());
            }
            else if(row.productType == EnumShopItemType.BUNDLE.type()) {

                List<BundleProductModel> bundleProducts = FE.getProductListByBundleId(row.getId());
                for(BundleProductModel bundleProduct : bundleProducts){

                    // Videos inside bundles are detected by id path, while top-level videos are
                    // detected by productType.
                    if(bundleProduct.id.contains("/Video/")){
                        videoIds.add(bundleProduct.id);
                    }
                }
            }
        }

        return videoIds;
    }

    public boolean hasPhysicalGoods() {
        if (itemsInCart.size() < 1) return false;

        for (ShoppingCartRow row : itemsInCart) {
            // Despite the name, video and coupon rows count here too; only rows of other types,
            // such as post-flight products, are skipped.
            if (row.productType == EnumShopItemType.PRODUCT.type() ||
                    row.productType == EnumShopItemType.BUNDLE.type() ||
                    row.productType == EnumShopItemType.COUPON.type()||
                    row.productType == EnumShopItemType.VIDEO.type())
            {
                return true;
            }
        }

        return false;
    }

    public boolean hasOnlyVirtualGoods(){
        // An empty cart is not "only virtual".
        if (itemsInCart.size() < 1) return false;

        for(ShoppingCartRow row : itemsInCart){
            L.i("Check for seat values: product id = " + row.getId());
            if ((row.productType == EnumShopItemType.PRODUCT.type()) ||
                row.productType == EnumShopItemType.POSTFLIGHTPRODUCT.type())
            {
                return false;
            }else if(row.productType == EnumShopItemType.BUNDLE.type()) {
                List<BundleProductModel> bundleProducts = FE.getProductListByBundleId(row.getId());
                for(BundleProductModel bundleProduct : bundleProducts){
                    // Bundle contents are classified by id path segments rather than by type.
                    if(bundleProduct.id.contains("/Product/") || bundleProduct.id.contains("/PostFlightProducts/") ){
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Get the stored E-Mail address, if it is valid
     */
    public String email(Context context) {

        // The preference is read twice, once to validate it and once to return it; invalid stored
        // addresses yield null.
        if (hasEmail(context) && Helper.checkEmail(Helper.getPref(context).getString("de.briredex.ife.keys.pref.email", null) )) {
            return Helper.getPref(context).getString("de.briredex.ife.keys.pref.email", null);
        }

        return null;
    }

    /**
     * Store the E-Mail address, or remove it when empty
     */
    public void setEmail(Context context, String email) {

        // Empty or null removes the key so that hasEmail turns false.
        if (TextUtils.isEmpty(email)) {
            Helper.RemovePrefEntry(context, "de.briredex.ife.keys.pref.email");
        } else {
            Helper.SetPrefValue(context, "de.briredex.ife.keys.pref.email", email);
        }

    }

    /**
     * Check whether an E-Mail address is stored
     */
    public boolean hasEmail(Context context) {
        // Checks for a non-null string value, so a key that holds null counts as having no email.
        return Helper.getPref(context).contains("de.briredex.ife.keys.pref.email") && Helper.getPref(context).getString("de.briredex.ife.keys.pref.email", null) != null;
    }

    public EnumShopOrderStatus getOrderStatus() {
        return orderStatus;
    }
    public void setOrderStatus(EnumShopOrderStatus orderStatus) {
        this.orderStatus = orderStatus;
    }

    public boolean hasInFlightProducts() {
        if (rowSize() > 0) {

            // Only the first row decides; the other rows' types are not checked.
            ShoppingCartRow row = itemsInCart.get(0);
            if (EnumShopItemType.PRODUCT.isSameType(row.productType) ||
                    EnumShopItemType.BUNDLE.isSameType(row.productType) ||
                    EnumShopItemType.COUPON.isSameType(row.productType) ||
                    EnumShopItemType.VIDEO.isSameType(row.productType)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasPostFlightProducts() {
        // Like hasInFlightProducts, this looks at the first row only.
        return (rowSize() > 0 && EnumShopItemType.POSTFLIGHTPRODUCT.isSameType(itemsInCart.get(0).productType));
    }
}
