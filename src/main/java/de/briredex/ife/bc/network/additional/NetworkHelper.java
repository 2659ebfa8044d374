/*
 * Builds the JSON payloads the client sends to its server: key/value property arrays for payment,
 * order, receipt, seat and address requests, and complete chat messages. Each property is an
 * object with a "Key" and a "Value", appended to a JSONArray in a fixed order. The chat builders
 * pass their properties to getMessage, which adds recipients, message path, timestamps and an ID.
 * The other builders return bare arrays for callers to wrap. Several builders read shared state
 * from FE: the client ID, the current order ID, the open tab and the shopping cart.
 */
package de.briredex.ife.bc.network.additional;

import android.text.TextUtils;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.enums.EnumChatAPI;
import de.briredex.ife.bc.enums.EnumShopItemType;
import de.briredex.ife.bc.helper.Crypter;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.EventManager;
import de.briredex.ife.bc.model.AdressModel;
import de.briredex.ife.bc.model.ClientData;
import de.briredex.ife.bc.model.ShoppingCartRow;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single-constant enum; every member is static, so callers use NetworkHelper.getX(...) without
 * going through I.
 */
public enum NetworkHelper {
    I;

    /**
     * One shared empty array, used as the Mixtures and Products value of every nested cart entry
     * that generateJsonForProduct builds.
     */
    private static final JSONArray EMPTY_JSON_ARRAY = new JSONArray();


    /**
     * Wraps a property array into a full message addressed to FE.clientId() under the given path.
     * Both timestamps come from separate Helper.timeStamp() calls, and the ID comes from
     * EventManager.getId(). If any put fails the method logs a warning and returns null, and the
     * chat builders below pass that null on to their callers.
     */
    public static JSONObject getMessage(String messagePath, JSONArray properties) {
        JSONObject message = new JSONObject();

        try {
            L.d("proccess order getMessage()");
            message.put("Recipients", FE.clientId());
            message.put("MessagePath", messagePath);
            message.put("CreatorTimestamp", Helper.timeStamp());
            message.put("ReceiverTimestamp", Helper.timeStamp());
            message.put("ID", EventManager.getId());
            // A null properties argument is replaced by an empty array, so the message always
            // carries a Properties key.
            message.put("Properties", properties != null ? properties : new JSONArray());
            // Logs the whole message, indented two spaces per nesting level, before returning it.
            L.i(message.toString(2));
            return message;
        } catch (JSONException e) {
            L.w("Json Fail: " + e.getMessage());
        }

        return null;
    }

    /**
     * Builds the credit-card payment properties from the card data stored on the open tab instead
     * of fresh input. When no tab is open it logs a warning and returns null. Entry order is
     * OrderID, PaymentType, CCToken, CardValidDate, CardValidDateMonth, CardValidDateYear,
     * CardHolderName, with no TabID entry.
     */
    public static JSONArray getPropertiesForPaymentSetRequestWithTab() throws JSONException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
        if (FE.openTabManager.hasOpenTab()) {
            JSONArray properties = new JSONArray();
            JSONObject orderIdObj = new JSONObject();
            orderIdObj.put("Key", "OrderID");
            orderIdObj.put("Value", FE.orderHistoryManager.orderId());
            properties.put(orderIdObj);
            JSONObject paymentType_cardObj = new JSONObject();
            paymentType_cardObj.put("Key", "PaymentType");
            paymentType_cardObj.put("Value", "CreditCard");
            properties.put(paymentType_cardObj);
            JSONObject cCTokenObj = new JSONObject();
            cCTokenObj.put("Key", "CCToken");
            cCTokenObj.put("Value", FE.openTabManager.getTab().CCToken);
            properties.put(cCTokenObj);
            JSONObject cardValidDateObj = new JSONObject();
            cardValidDateObj.put("Key", "CardValidDate");
            // Combined date is month, slash, year: a CCDateMonth of 05 and a CCDateYear of 27 give
            // 05/27. Both parts are also sent separately in the next two entries.
            cardValidDateObj.put("Value", FE.openTabManager.getTab().CCDateMonth + "/" + FE.openTabManager.getTab().CCDateYear);
            properties.put(cardValidDateObj);
            JSONObject cardValidDateMonthObj = new JSONObject();
            cardValidDateMonthObj.put("Key", "CardValidDateMonth");
            cardValidDateMonthObj.put("Value", FE.openTabManager.getTab().CCDateMonth);
            properties.put(cardValidDateMonthObj);
            JSONObject cardValidDateYearObj = new JSONObject();
            cardValidDateYearObj.put("Key", "CardValidDateYear");
            cardValidDateYearObj.put("Value", FE.openTabManager.getTab().CCDateYear);
            properties.put(cardValidDateYearObj);
            JSONObject cardHolderNameObj = new JSONObject();
            cardHolderNameObj.put("Key", "CardHolderName");
            cardHolderNameObj.put("Value", FE.openTabManager.getTab().CCName);
            properties.put(cardHolderNameObj);
            return properties;
        }
        L.w("getPropertiesForPaymentSetRequestWithTab failed to create properties object because where is no openTab");
        return null;
    }

    /**
     * Builds the credit-card payment properties from card data the caller passes in. Unlike the
     * tab variant, it ends with a TabID entry. The crypto exceptions in the signature can come
     * from Crypter.RSA.encryptData.
     */
    public static JSONArray getPropertiesForPaymentSetRequest(String cardHolderName, String validDateMonth, String validDateYear, String cCHolderLastName, String cCHolderFirstName) throws JSONException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
        JSONArray properties = new JSONArray();
        JSONObject orderIdObj = new JSONObject();
        orderIdObj.put("Key", "OrderID");
        orderIdObj.put("Value", FE.orderHistoryManager.orderId());
        properties.put(orderIdObj);
        JSONObject paymentType_cardObj = new JSONObject();
        paymentType_cardObj.put("Key", "PaymentType");
        paymentType_cardObj.put("Value", "CreditCard");
        properties.put(paymentType_cardObj);
        JSONObject cCTokenObj = new JSONObject();
        cCTokenObj.put("Key", "CCToken");
        // CCToken holds the RSA encryption of the first and last name joined by one space: first
        // name X and last name Y are encrypted as the text "X Y".
        String textHolder = String.format("%s %s", cCHolderFirstName, cCHolderLastName);
        cCTokenObj.put("Value", Crypter.RSA.encryptData(textHolder));
        properties.put(cCTokenObj);
        JSONObject cardValidDateObj = new JSONObject();
        cardValidDateObj.put("Key", "CardValidDate");
        cardValidDateObj.put("Value", validDateMonth + "/" + validDateYear);
        properties.put(cardValidDateObj);
        JSONObject cardValidDateMonthObj = new JSONObject();
        cardValidDateMonthObj.put("Key", "CardValidDateMonth");
        cardValidDateMonthObj.put("Value", validDateMonth);
        properties.put(cardValidDateMonthObj);
        JSONObject cardValidDateYearObj = new JSONObject();
        cardValidDateYearObj.put("Key", "CardValidDateYear");
        cardValidDateYearObj.put("Value", validDateYear);
        properties.put(cardValidDateYearObj);
        JSONObject cardHolderNameObj = new JSONObject();
        cardHolderNameObj.put("Key", "CardHolderName");
        cardHolderNameObj.put("Value", cardHolderName);
        properties.put(cardHolderNameObj);
        JSONObject tabIdObj = new JSONObject();
        // TabID is JSON null when a tab is already open or the open-tab option was not clicked.
        // Only a click with no existing tab sends a freshly generated UUID.
        if (FE.openTabManager.hasOpenTab() || !FE.openTabManager.openTabClicked) {
            tabIdObj.put("Key", "TabID");
            tabIdObj.put("Value", JSONObject.NULL);
        } else {
            tabIdObj.put("Key", "TabID");
            tabIdObj.put("Value", UUID.randomUUID().toString());
        }
        properties.put(tabIdObj);
        return properties;
    }


    /**
     * A cash payment carries only the current order ID and the PaymentType Cash.
     */
    public static JSONArray getPropertiesForPaymentWithCashRequest() throws JSONException {
        JSONArray properties = new JSONArray();
        JSONObject orderIdObj = new JSONObject();
        orderIdObj.put("Key", "OrderID");
        orderIdObj.put("Value", FE.orderHistoryManager.orderId());
        properties.put(orderIdObj);
        JSONObject paymentTypeObj = new JSONObject();
        paymentTypeObj.put("Key", "PaymentType");
        paymentTypeObj.put("Value", "Cash");
        properties.put(paymentTypeObj);
        return properties;
    }

    /**
     * The token itself is not put in the array; only the result of
     * Crypter.RSA.generateSHA256(token) goes under the key Hash.
     */
    public static JSONArray getPropertiesForCardValidationRequest(String token) throws JSONException {
        JSONArray properties = new JSONArray();
        JSONObject hashObj = new JSONObject();
        hashObj.put("Key", "Hash");
        hashObj.put("Value", Crypter.RSA.generateSHA256(token));
        properties.put(hashObj);
        return properties;
    }

    /**
     * If building the entry throws a JSONException, the array is returned empty instead of the
     * exception propagating.
     */
    public static JSONArray getPropertiesForIsOrderedRequest(String itemId) {
        JSONArray array = new JSONArray();

        try {
            JSONObject itemIdObj = new JSONObject();

            itemIdObj.put("Key", "ItemID");
            itemIdObj.put("Value", itemId);
            array.put(itemIdObj);
        } catch (JSONException e) {
        }

        return array;
    }

    /**
     * Wraps the current order ID from FE.orderHistoryManager; if any exception occurs, the array
     * is returned empty.
     */
    public static JSONArray getOrderObjectRequest() {
        JSONArray properties = new JSONArray();

        try {
            JSONObject orderIdObj = new JSONObject();

            orderIdObj.put("Key", "OrderID");
            orderIdObj.put("Value", FE.orderHistoryManager.orderId());
            properties.put(orderIdObj);
        } catch (Exception e) {
        }

        return properties;
    }

    /**
     * Builds the add-order request from the whole shopping cart. The Order entry comes first,
     * followed by WithReceipt with the string value "true". Each call generates a new OrderID
     * UUID. If anything throws, the properties gathered so far are returned, and that array can be
     * empty.
     */
    public static JSONArray getOrderAddRequest(boolean openTab) {
        JSONArray properties = new JSONArray();

        try {
            JSONObject orderObj = new JSONObject();

            orderObj.put("Key", "Order");

            JSONObject order = new JSONObject();
            order.put("CreationDate", JSONObject.NULL);
            order.put("ReceiptEmail", JSONObject.NULL);
            // The total comes from the cart manager as a whole; each row's subtotal is sent
            // separately inside OrderItems.
            order.put("TotalPrice", FE.shopManager.getCartTotal());
            order.put("OrderID", UUID.randomUUID().toString());
            order.put("Status", 0);
            order.put("Seat", JSONObject.NULL);
            order.put("BillingAddress", JSONObject.NULL);
            order.put("ShippingAddress", JSONObject.NULL);
            order.put("ShippingCosts", 0);
            order.put("TaxPercentage", 0);
            order.put("CCHolderName", JSONObject.NULL);
            order.put("CCToken", JSONObject.NULL);
            order.put("CCValidDate", JSONObject.NULL);

            // TabID choice: the existing tab's ID takes priority; with no tab, openTab true
            // creates a new UUID and openTab false sends JSON null.
            if (FE.openTabManager.hasOpenTab()) {
                order.put("TabID", FE.openTabManager.getTab().getTabId());
            } else {
                if (openTab) {
                    order.put("TabID", UUID.randomUUID().toString());
                } else {
                    order.put("TabID", JSONObject.NULL);
                }
            }

            order.put("CCToken", JSONObject.NULL);
            order.put("ClientID", FE.clientId());
            JSONArray orderItems = new JSONArray();

            // Adds one OrderItems entry per cart row, in cart index order from 0 to rowSize() - 1.
            for (int i = 0; i < FE.shopManager.rowSize(); i++) {
                orderItems.put(generateJsonForProduct(FE.shopManager.getShoppingCartRow(i)));
            }

            order.put("OrderItems", orderItems);

            // toString() embeds the order as JSON text, so the Order Value is a string holding
            // JSON, not a nested object.
            orderObj.put("Value", order.toString());
            properties.put(orderObj);

            JSONObject withReceiptObj = new JSONObject();
            withReceiptObj.put("Key", "WithReceipt");
            withReceiptObj.put("Value", "true");
            properties.put(withReceiptObj);
        } catch (Exception e) {
        }

        return properties;
    }

    /**
     * Converts one cart row into an order-item object. It gets a random Key UUID plus the row's
     * id, count, type, unit price and subtotal. Each mixture and product of the row becomes a
     * child entry with Amount 1, ItemType PRODUCT, both prices 0 and empty child lists, so the
     * price figures sit on the parent row.
     */
    private static JSONObject generateJsonForProduct(ShoppingCartRow row) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("Key", UUID.randomUUID().toString());
        json.put("ItemID", row.getId());
        json.put("Amount", row.getCount());
        json.put("ItemType", row.getProductType());
        json.put("ItemPrice", row.getPrice());
        json.put("TotalPrice", row.getSubtotal());

        JSONArray mixtures = new JSONArray();

        // Children are read by index from 0 to getMixturesCount() - 1; a row with no mixtures
        // yields an empty Mixtures array.
        for (int j = 0; j < row.getMixturesCount(); ++j) {
            JSONObject mixtureObj = new JSONObject();

            mixtureObj.put("Key", UUID.randomUUID().toString());
            mixtureObj.put("ItemID", row.getMixtureIdAtIndex(j));
            mixtureObj.put("Mixtures", EMPTY_JSON_ARRAY);
            mixtureObj.put("Products", EMPTY_JSON_ARRAY);
            mixtureObj.put("Amount", 1);
            mixtureObj.put("ItemType", EnumShopItemType.PRODUCT.type());
            mixtureObj.put("ItemPrice", 0);
            mixtureObj.put("TotalPrice", 0);

            mixtures.put(mixtureObj);
        }

        json.put("Mixtures", mixtures);

        JSONArray products = new JSONArray();

        // Same shape as the mixture entries, filled with the row's product ids.
        for (int j = 0; j < row.getProductCount(); ++j) {
            JSONObject productObj = new JSONObject();

            productObj.put("Key", UUID.randomUUID().toString());
            productObj.put("ItemID", row.getProductIdAtIndex(j));
            productObj.put("Mixtures", EMPTY_JSON_ARRAY);
            productObj.put("Products", EMPTY_JSON_ARRAY);
            productObj.put("Amount", 1);
            productObj.put("ItemType", EnumShopItemType.PRODUCT.type());
            productObj.put("ItemPrice", 0);
            productObj.put("TotalPrice", 0);

            products.put(productObj);
        }

        json.put("Products", products);

        return json;
    }

    /**
     * Same single ItemID entry as the is-ordered request, but here a JSONException propagates to
     * the caller instead of being swallowed.
     */
    public static JSONArray getPropertiesForGetAmountRequest(String id) throws JSONException {
        JSONArray array = new JSONArray();
        JSONObject idObj = new JSONObject();
        idObj.put("Key", "ItemID");
        idObj.put("Value", id);
        array.put(idObj);
        return array;
    }

    /**
     * Pairs an order ID with the receipt e-mail. Both values are put exactly as given, with no
     * checks.
     */
    public static JSONArray getPropertiesForUpdateReceiptRequest(String orderId, String eMail) throws JSONException {
        JSONArray properties = new JSONArray();
        JSONObject orderIdObj = new JSONObject();
        orderIdObj.put("Key", "OrderID");
        orderIdObj.put("Value", orderId);
        properties.put(orderIdObj);
        JSONObject eMailObj = new JSONObject();
        eMailObj.put("Key", "Email");
        eMailObj.put("Value", eMail);
        properties.put(eMailObj);
        return properties;
    }

    /**
     * Same layout as the receipt request, with SeatNr in place of Email.
     */
    public static JSONArray getPropertiesForUpdateOrderSeatRequest(String orderId, String newSeatNr) throws JSONException {
        JSONArray properties = new JSONArray();
        JSONObject orderIdObj = new JSONObject();
        orderIdObj.put("Key", "OrderID");
        orderIdObj.put("Value", orderId);
        properties.put(orderIdObj);
        JSONObject seatNrObj = new JSONObject();
        seatNrObj.put("Key", "SeatNr");
        seatNrObj.put("Value", newSeatNr);
        properties.put(seatNrObj);
        return properties;
    }

    /**
     * Combines the seat and receipt updates in one array: OrderID, SeatNr, then Email.
     */
    public static JSONArray getPropertiesForUpdateOrderOnBoardRequest(String orderId, String newSeatNr, String eMail) throws JSONException {
        JSONArray properties = new JSONArray();
        JSONObject orderIdObj = new JSONObject();
        orderIdObj.put("Key", "OrderID");
        orderIdObj.put("Value", orderId);
        properties.put(orderIdObj);
        JSONObject seatNrObj = new JSONObject();
        seatNrObj.put("Key", "SeatNr");
        seatNrObj.put("Value", newSeatNr);
        properties.put(seatNrObj);
        JSONObject eMailObj = new JSONObject();
        eMailObj.put("Key", "Email");
        eMailObj.put("Value", eMail);
        properties.put(eMailObj);
        return properties;
    }

    /**
     * Sends the shipping address, billing address and client data as their serialize() output. All
     * three objects must be non-null because serialize() is called on each. The finished array is
     * logged with two-space indentation.
     */
    public static JSONArray getPropertiesForUpdateAdressRequest(String orderId, ClientData pendingClientData, AdressModel shippingAddress, AdressModel billingAddress) throws JSONException {
        JSONArray properties = new JSONArray();
        JSONObject orderIdObj = new JSONObject();
        orderIdObj.put("Key", "OrderID");
        orderIdObj.put("Value", orderId);
        properties.put(orderIdObj);
        JSONObject shippingAddressObj = new JSONObject();
        shippingAddressObj.put("Key", "ShippingAddress");
        shippingAddressObj.put("Value", shippingAddress.serialize());
        properties.put(shippingAddressObj);
        JSONObject billingAddressObj = new JSONObject();
        billingAddressObj.put("Key", "BillingAddress");
        billingAddressObj.put("Value", billingAddress.serialize());
        properties.put(billingAddressObj);
        JSONObject clientDataObj = new JSONObject();
        clientDataObj.put("Key", "ClientData");
        clientDataObj.put("Value", pendingClientData.serialize());
        properties.put(clientDataObj);
        L.i(properties.toString(2));
        return properties;
    }

    /**
     * The chat builders share one pattern. They put ChatID and any other fields, ignore put
     * failures, and hand the array to getMessage with the matching EnumChatAPI path. The result is
     * therefore null only when getMessage fails.
     */
    public static JSONObject getChatClientCountObject(String chatId) {
        JSONArray properties = new JSONArray();

        try {
            JSONObject chatIdObj = new JSONObject();
            chatIdObj.put("Key", "ChatID");
            chatIdObj.put("Value", chatId);
            properties.put(chatIdObj);
        } catch (Exception e) {
        }

        return getMessage(EnumChatAPI.GET_CHAT_CLIENTS_COUNT.getMessagePath(), properties);
    }

    public static JSONObject getChatLeaveObject(String chatId) {
        JSONArray properties = new JSONArray();

        try {
            JSONObject chatIdObj = new JSONObject();
            chatIdObj.put("Key", "ChatID");
            chatIdObj.put("Value", chatId);
            properties.put(chatIdObj);
        } catch (Exception e) {
        }

        return getMessage(EnumChatAPI.LEAVE.getMessagePath(), properties);
    }

    /**
     * Join request with no comment for the owner; it delegates with a null comment.
     */
    public static JSONObject getChatJoinForChatRoomObject(String chatId, String username) {
        return getChatJoinForMyChatRoomObject(chatId, username, null);
    }

    public static JSONObject getChatJoinForMyChatRoomObject(String chatId, String username, String comment) {
        JSONArray properties = new JSONArray();

        try {
            JSONObject chatIdObj = new JSONObject();
            chatIdObj.put("Key", "ChatID");
            chatIdObj.put("Value", chatId);
            properties.put(chatIdObj);
            JSONObject usernameObj = new JSONObject();
            usernameObj.put("Key", "Username");
            usernameObj.put("Value", username);
            properties.put(usernameObj);
            // TextUtils.isEmpty is true for null and for an empty string, so CommentForOwner is
            // added only for a non-empty comment.
            if (!TextUtils.isEmpty(comment)) {
                JSONObject commentObj = new JSONObject();
                commentObj.put("Key", "CommentForOwner");
                commentObj.put("Value", comment);
                properties.put(commentObj);
            }
        } catch (Exception e) {
        }

        return getMessage(EnumChatAPI.JOIN.getMessagePath(), properties);
    }

    /**
     * Both answers send the same ChatID and ClientID properties. Only the message path differs:
     * CONFIRM_JOIN when isConfirm is true, DENY_JOIN otherwise.
     */
    public static JSONObject getChatJoinConfirmObject(String chatId, String clientId, boolean isConfirm) {
        JSONArray properties = new JSONArray();

        try {
            JSONObject chatIdObj = new JSONObject();
            chatIdObj.put("Key", "ChatID");
            chatIdObj.put("Value", chatId);
            properties.put(chatIdObj);
            JSONObject clientIdObj = new JSONObject();
            clientIdObj.put("Key", "ClientID");
            clientIdObj.put("Value", clientId);
            properties.put(clientIdObj);
        } catch (Exception e) {
        }

        EnumChatAPI api = isConfirm ? EnumChatAPI.CONFIRM_JOIN : EnumChatAPI.DENY_JOIN;

        return getMessage(api.getMessagePath(), properties);
    }

    /**
     * Targets one client of a chat, identified by ChatID and ClientID.
     */
    public static JSONObject getChatKickObject(String chatId, String clientId) {
        JSONArray properties = new JSONArray();

        try {
            JSONObject chatIdObj = new JSONObject();
            chatIdObj.put("Key", "ChatID");
            chatIdObj.put("Value", chatId);
            properties.put(chatIdObj);
            JSONObject clientIdObj = new JSONObject();
            clientIdObj.put("Key", "ClientID");
            clientIdObj.put("Value", clientId);
            properties.put(clientIdObj);
        } catch (Exception e) {
        }

        return getMessage(EnumChatAPI.KICK.getMessagePath(), properties);
    }

    /**
     * A create request has no ChatID; its properties are Name, Description and Username, in that
     * order.
     */
    public static JSONObject getChatCreateObject(String name, String desc, String username) {
        JSONArray properties = new JSONArray();

        try {
            JSONObject nameObj = new JSONObject();
            nameObj.put("Key", "Name");
            nameObj.put("Value", name);
            properties.put(nameObj);
            JSONObject descObj = new JSONObject();
            descObj.put("Key", "Description");
            descObj.put("Value", desc);
            properties.put(descObj);
            JSONObject usernameObj = new JSONObject();
            usernameObj.put("Key", "Username");
            usernameObj.put("Value", username);
            properties.put(usernameObj);
        } catch (Exception e) {
        }

        return getMessage(EnumChatAPI.CREATE.getMessagePath(), properties);
    }

    public static JSONObject getChatLockObject(String chatId) {
        JSONArray properties = new JSONArray();

        try {
            JSONObject chatIdObj = new JSONObject();
            chatIdObj.put("Key", "ChatID");
            chatIdObj.put("Value", chatId);
            properties.put(chatIdObj);
        } catch (Exception e) {
        }

        return getMessage(EnumChatAPI.LOCK.getMessagePath(), properties);
    }

    public static JSONObject getChatUnlockObject(String chatId) {
        JSONArray properties = new JSONArray();

        try {
            JSONObject chatIdObj = new JSONObject();
            chatIdObj.put("Key", "ChatID");
            chatIdObj.put("Value", chatId);
            properties.put(chatIdObj);
        } catch (Exception e) {
        }

        return getMessage(EnumChatAPI.UNLOCK.getMessagePath(), properties);
    }

    public static JSONObject getChatCloseObject(String chatId) {
        JSONArray properties = new JSONArray();

        try {
            JSONObject chatIdObj = new JSONObject();
            chatIdObj.put("Key", "ChatID");
            chatIdObj.put("Value", chatId);
            properties.put(chatIdObj);
        } catch (Exception e) {
        }

        return getMessage(EnumChatAPI.CLOSE.getMessagePath(), properties);
    }

    /**
     * MessageText follows ChatID and is sent exactly as given.
     */
    public static JSONObject getChatSendMessageObject(String chatId, String message) {
        JSONArray properties = new JSONArray();

        try {
            JSONObject chatIdObj = new JSONObject();
            chatIdObj.put("Key", "ChatID");
            chatIdObj.put("Value", chatId);
            properties.put(chatIdObj);
            JSONObject messageObj = new JSONObject();
            messageObj.put("Key", "MessageText");
            messageObj.put("Value", message);
            properties.put(messageObj);
        } catch (Exception e) {
        }

        return getMessage(EnumChatAPI.SEND_MESSAGE.getMessagePath(), properties);
    }

    public static JSONObject getMyChatRoomObject(String chatId) {
        JSONArray properties = new JSONArray();

        try {
            JSONObject chatIdObj = new JSONObject();
            chatIdObj.put("Key", "ChatID");
            chatIdObj.put("Value", chatId);
            properties.put(chatIdObj);
        } catch (Exception e) {
        }

        return getMessage(EnumChatAPI.GET_MY_CHAT_ROOM.getMessagePath(), properties);
    }

    public static JSONObject getChatClientsObject(String chatId) {
        JSONArray properties = new JSONArray();

        try {
            JSONObject chatIdObj = new JSONObject();
            chatIdObj.put("Key", "ChatID");
            chatIdObj.put("Value", chatId);
            properties.put(chatIdObj);
        } catch (Exception e) {
        }

        return getMessage(EnumChatAPI.GET_CHAT_CLIENTS.getMessagePath(), properties);
    }

    /**
     * Same ChatID plus ClientID pair as the kick request, sent under the GET_CHAT_CLIENT path.
     */
    public static JSONObject getChatClientObject(String chatId, String clientId) {
        JSONArray properties = new JSONArray();

        try {
            JSONObject chatIdObj = new JSONObject();
            chatIdObj.put("Key", "ChatID");
            chatIdObj.put("Value", chatId);
            properties.put(chatIdObj);
            JSONObject clientIdObj = new JSONObject();
            clientIdObj.put("Key", "ClientID");
            clientIdObj.put("Value", clientId);
            properties.put(clientIdObj);
        } catch (Exception e) {
        }

        return getMessage(EnumChatAPI.GET_CHAT_CLIENT.getMessagePath(), properties);
    }

    /**
     * Listing chats needs no properties, so an empty array is passed.
     */
    public static JSONObject getChatListObject() {
        return getMessage(EnumChatAPI.LIST.getMessagePath(), new JSONArray());
    }
}
