/*
 * Builds the JSON bodies sent to the backend for payment, order, receipt, seat, address and chat
 * requests. Payment and order builders return a JSONArray of properties in a fixed order, each
 * property an object with a "Key" and a "Value". Chat builders fill such an array and pass it,
 * together with an EnumChatAPI message path, to getMessage. getMessage wraps the array in an
 * envelope carrying the client id, timestamps and an event id. Order ids and tab data are read
 * from the shared FE managers when a method is called, so results reflect the order and tab
 * current at that moment.
 */
package de.briredex.ife.bc.network;

import android.text.TextUtils;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.enums.EnumChatAPI;
import de.briredex.ife.bc.helper.Crypter;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.EventManager;
import de.briredex.ife.bc.model.AdressModel;
import de.briredex.ife.bc.model.ClientData;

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

public enum NetworkHelper {
    I;


    /**
     * Wraps a property array in the message envelope. Recipients is this client's id from FE, both
     * timestamps come from Helper.timeStamp() at build time, and ID comes from
     * EventManager.getId(). A null properties argument becomes an empty array, so the Properties
     * key is always present. Returns null when a put throws, so each chat builder below can also
     * return null.
     */
    public static JSONObject getMessage(String messagePath, JSONArray properties)
    {
        JSONObject message = new JSONObject();
        try
        {
            message.put("Recipients", FE.clientId());
            message.put("MessagePath", messagePath);
            message.put("CreatorTimestamp", Helper.timeStamp());
            message.put("ReceiverTimestamp", Helper.timeStamp());
            message.put("ID", EventManager.getId());
            message.put("Properties", properties == null ? new JSONArray() : properties);

            return message;
        }
        catch (JSONException e)
        {
            L.w("Json Fail: " + e.getMessage());
            return null;
        }
    }

    /**
     * Builds the credit-card payment properties from the currently open tab instead of fresh card
     * input. The CCToken stored on the tab is sent as it is, and the expiry and holder name come
     * from the same tab. Returns null when no tab is open, so callers have to check before
     * sending. Unlike getPropertiesForPaymentSetRequest, it adds no TabID property.
     */
    public static JSONArray getPropertiesForPaymentSetRequestWithTab() throws JSONException, InvalidKeyException,
            NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException,
            IllegalBlockSizeException, BadPaddingException {

        if (FE.openTabManager.hasOpenTab())
        {
            JSONArray properties = new JSONArray();

            JSONObject orderID = new JSONObject();
            orderID.put("Key", "OrderID");
            orderID.put("Value", FE.orderHistoryManager.orderId());
            properties.put(orderID);

            JSONObject paymentType = new JSONObject();
            paymentType.put("Key", "PaymentType");
            paymentType.put("Value", "CreditCard");
            properties.put(paymentType);

            JSONObject ccToken = new JSONObject();
            ccToken.put("Key", "CCToken");
            ccToken.put("Value", FE.openTabManager.getTab().CCToken);
            properties.put(ccToken);

            JSONObject cardValidDate = new JSONObject();
            cardValidDate.put("Key", "CardValidDate");
            // CardValidDate joins month and year with a slash, e.g. month M and year Y give "M/Y".
            // The two parts are also sent separately in the next two properties.
            cardValidDate.put("Value", FE.openTabManager.getTab().CCDateMonth + "/"
                    + FE.openTabManager.getTab().CCDateYear);
            properties.put(cardValidDate);

            JSONObject cardValidDateMonth = new JSONObject();
            cardValidDateMonth.put("Key", "CardValidDateMonth");
            cardValidDateMonth.put("Value", FE.openTabManager.getTab().CCDateMonth);
            properties.put(cardValidDateMonth);

            JSONObject cardValidDateYear = new JSONObject();
            cardValidDateYear.put("Key", "CardValidDateYear");
            cardValidDateYear.put("Value", FE.openTabManager.getTab().CCDateYear);
            properties.put(cardValidDateYear);

            JSONObject name = new JSONObject();
            name.put("Key", "CardHolderName");
            name.put("Value", FE.openTabManager.getTab().CCName);
            properties.put(name);

            return properties;
        }
        else {
            L.w("getPropertiesForPaymentSetRequestWithTab failed to create properties object because where is no openTab");
            return null;
        }
    }


    /**
     * Builds credit-card payment properties from card input. There are eight properties in this
     * order: OrderID, PaymentType, CCToken, CardValidDate, CardValidDateMonth, CardValidDateYear,
     * CardHolderName and TabID. The order id is read from the order history manager, not passed
     * in.
     */
    public static JSONArray getPropertiesForPaymentSetRequest(final String cardHolderName,
                                                              final String cardValidDateMonth, final String cardValidDateYear,
                                                              final String creditCardNumberLastName, final String creditCardNumberFirstName) throws JSONException,
            InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException,
            IllegalBlockSizeException, BadPaddingException {

        JSONArray properties = new JSONArray();

        JSONObject orderID = new JSONObject();
        orderID.put("Key", "OrderID");
        orderID.put("Value", FE.orderHistoryManager.orderId());
        properties.put(orderID);

        JSONObject paymentType = new JSONObject();
        paymentType.put("Key", "PaymentType");
        paymentType.put("Value", "CreditCard");
        properties.put(paymentType);

        // The two card-number parts are joined as first part, a space, then last part (e.g. "1111"
        // and "2222" give "1111 2222"). Only the string returned by Crypter.RSA.encryptData goes
        // into CCToken, and the raw parts are not put into any property.
        String encrypted = Crypter.RSA.encryptData(String.format("%s %s", creditCardNumberFirstName, creditCardNumberLastName));
        JSONObject ccToken = new JSONObject();
        ccToken.put("Key", "CCToken");
        ccToken.put("Value", encrypted);
        properties.put(ccToken);

        JSONObject cardValidDate = new JSONObject();
        cardValidDate.put("Key", "CardValidDate");
        cardValidDate.put("Value", cardValidDateMonth + "/" + cardValidDateYear);
        properties.put(cardValidDate);

        JSONObject cardValidDateMonthObject = new JSONObject();
        cardValidDateMonthObject.put("Key", "CardValidDateMonth");
        cardValidDateMonthObject.put("Value", cardValidDateMonth);
        properties.put(cardValidDateMonthObject);

        JSONObject cardValidDateYearObject = new JSONObject();
        cardValidDateYearObject.put("Key", "CardValidDateYear");
        cardValidDateYearObject.put("Value", cardValidDateYear);
        properties.put(cardValidDateYearObject);

        JSONObject name = new JSONObject();
        name.put("Key", "CardHolderName");
        name.put("Value", cardHolderName);
        properties.put(name);

        JSONObject tabId = new JSONObject();
        // A new random TabID is generated only when the user chose to open a tab and none is open
        // yet; otherwise TabID is sent with a JSON null value. JSONObject.NULL is used because
        // org.json's put with a plain null removes the Value key instead of sending it.
        if (!FE.openTabManager.hasOpenTab() && FE.openTabManager.openTabClicked)
        {
                tabId.put("Key", "TabID");
                tabId.put("Value", UUID.randomUUID().toString());
        }
        else
        {
            tabId.put("Key", "TabID");
            tabId.put("Value", JSONObject.NULL);
        }
    properties.put(tabId);

        return properties;
    }

    /**
     * A cash payment needs only the current order id and a PaymentType of "Cash", with no card or
     * tab fields.
     */
    public static JSONArray getPropertiesForPaymentWithCashRequest() throws JSONException
    {

        JSONArray properties = new JSONArray();

        JSONObject orderID = new JSONObject();
        orderID.put("Key", "OrderID");
        orderID.put("Value", FE.orderHistoryManager.orderId());
        properties.put(orderID);

        JSONObject paymentType = new JSONObject();
        paymentType.put("Key", "PaymentType");
        paymentType.put("Value", "Cash");
        properties.put(paymentType);

        return properties;
    }

    /**
     * The card number itself is not sent. Only the value returned by Crypter.RSA.generateSHA256
     * goes out, under the key "Hash".
     */
    public static JSONArray getPropertiesForCardValidationRequest(String cardNumber)
            throws JSONException{
        JSONArray properties = new JSONArray();

        String encrypted = Crypter.RSA.generateSHA256(cardNumber);

        JSONObject hash = new JSONObject();
        hash.put("Key", "Hash");
        hash.put("Value", encrypted);
        properties.put(hash);

        return properties;
    }

    /**
     * The only failure here is swallowed, so the caller gets an empty array instead of an
     * exception.
     */
    public static JSONArray getOrderObjectRequest(){
        final String orderIdKey = "OrderID";

        JSONArray properties = new JSONArray();
        try
        {
            JSONObject orderID = new JSONObject();
            orderID.put("Key", orderIdKey);
            orderID.put("Value", FE.orderHistoryManager.orderId());
            properties.put(orderID);
        }
        catch (Exception ex)
        {
            // ok
        }
        return properties;
    }

    /**
     * Unlike getOrderObjectRequest, the order id comes from the caller rather than the order
     * history manager, and JSON errors propagate to the caller.
     */
    public static JSONArray getPropertiesForUpdateReceiptRequest(final String orderID,
                                                                 final String userEmail)
            throws JSONException
    {
        final String orderIdKey = "OrderID";
        final String emailKey = "Email";

        JSONArray properties = new JSONArray();

        JSONObject orderIDObject = new JSONObject();
        orderIDObject.put("Key", orderIdKey);
        orderIDObject.put("Value", orderID);
        properties.put(orderIDObject);

        JSONObject emailObject = new JSONObject();
        emailObject.put("Key", emailKey);
        emailObject.put("Value", userEmail);
        properties.put(emailObject);

        return properties;
    }

    /**
     * Sends OrderID and then SeatNr, both taken unchanged from the arguments.
     */
    public static JSONArray getPropertiesForUpdateOrderSeatRequest (final String orderID,
                                                                    final String seatNR)
            throws JSONException
    {
        final String orderIdKey = "OrderID";
        final String seatNrKey = "SeatNr";

        JSONArray properties = new JSONArray();

            JSONObject orderIDObject = new JSONObject();
            orderIDObject.put("Key", orderIdKey);
            orderIDObject.put("Value", orderID);
            properties.put(orderIDObject);

            JSONObject seatNROject = new JSONObject();
            seatNROject.put("Key", seatNrKey);
            seatNROject.put("Value", seatNR);
            properties.put(seatNROject);

        return properties;

    }

    /**
     * Same as the seat update, plus Email as a third property.
     */
    public static JSONArray getPropertiesForUpdateOrderOnBoardRequest (final String orderID,
                                                                       final String seatNR,
                                                                       final String email)
            throws JSONException
    {
        final String orderIdKey = "OrderID";
        final String seatNrKey = "SeatNr";
        final String emailKey = "Email";

        JSONArray properties = new JSONArray();

        JSONObject orderIDObject = new JSONObject();
        orderIDObject.put("Key", orderIdKey);
        orderIDObject.put("Value", orderID);
        properties.put(orderIDObject);

        JSONObject seatNROject = new JSONObject();
        seatNROject.put("Key", seatNrKey);
        seatNROject.put("Value", seatNR);
        properties.put(seatNROject);

        JSONObject emailObject = new JSONObject();
        emailObject.put("Key", emailKey);
        emailObject.put("Value", email);
        properties.put(emailObject);

        return properties;

    }

    /**
     * Each address and the client data go in as the result of its serialize() call, so none of the
     * three objects may be null without a NullPointerException. The finished array is logged with
     * two-space indentation before it is returned, and that toString(2) call can also throw
     * JSONException.
     */
    public static JSONArray getPropertiesForUpdateAdressRequest (final String orderID,
                                                                 ClientData clientData,
                                                                 AdressModel shippingAdress,
                                                                 AdressModel billingAdress)
            throws JSONException
    {
        final String orderIdKey = "OrderID";
        final String shippingKey = "ShippingAddress";
        final String billingKey = "BillingAddress";

        final String clientDataKey = "ClientData";

        JSONArray properties = new JSONArray();

        JSONObject orderIDObject = new JSONObject();
        orderIDObject.put("Key", orderIdKey);
        orderIDObject.put("Value", orderID);
        properties.put(orderIDObject);

        JSONObject shippingObject = new JSONObject();
        shippingObject.put("Key", shippingKey);
        shippingObject.put("Value", shippingAdress.serialize());
        properties.put(shippingObject);

        JSONObject billingObject = new JSONObject();
        billingObject.put("Key", billingKey);
        billingObject.put("Value", billingAdress.serialize());
        properties.put(billingObject);

        JSONObject clientDataObject = new JSONObject();
        clientDataObject.put("Key", clientDataKey);
        clientDataObject.put("Value", clientData.serialize());
        properties.put(clientDataObject);

        L.i(properties.toString(2));
        return properties;
    }

    /**
     * The chat builders share one pattern: a ChatID property plus any extra ones, then getMessage
     * with the matching EnumChatAPI path. Put errors are swallowed, so a partly filled array can
     * still be wrapped and sent. A null argument value leaves its property without a Value key,
     * since org.json's put removes the mapping for null. This builder asks for the number of
     * clients in a chat.
     */
    public static JSONObject getChatClientCountObject(String chatId){
        JSONArray properties = new JSONArray();
        try
        {
            JSONObject chatIdProperty = new JSONObject();
            chatIdProperty.put("Key", "ChatID");
            chatIdProperty.put("Value", chatId);
            properties.put(chatIdProperty);
        }
        catch (Exception e)
        {
            // ok
        }
        return getMessage(EnumChatAPI.GET_CHAT_CLIENTS_COUNT.getMessagePath(), properties);
    }

    /**
     * Leave request for the given chat, which needs only its ChatID.
     */
    public static JSONObject getChatLeaveObject(String chatId){
        JSONArray properties = new JSONArray();
        try
        {
            JSONObject chatIdProperty = new JSONObject();
            chatIdProperty.put("Key", "ChatID");
            chatIdProperty.put("Value", chatId);
            properties.put(chatIdProperty);

        }
        catch (Exception e)
        {
            // ok
        }
        return getMessage(EnumChatAPI.LEAVE.getMessagePath(), properties);
    }

    /**
     * Joining a room from the list passes a null comment. TextUtils.isEmpty treats null as empty,
     * so no CommentForOwner property is sent.
     */
    public static JSONObject getChatJoinForChatRoomObject(String chatId, String username){
        return getChatJoinForMyChatRoomObject(chatId, username, null);
    }

    /**
     * ChatID and Username are always added first. CommentForOwner is appended only when it is
     * non-empty, so the array normally has two or three entries.
     */
    public static JSONObject getChatJoinForMyChatRoomObject(String chatId, String username, String commentForOwner){
        JSONArray properties = new JSONArray();
        try
        {
            JSONObject chatIdProperty = new JSONObject();
            chatIdProperty.put("Key", "ChatID");
            chatIdProperty.put("Value", chatId);
            properties.put(chatIdProperty);

            JSONObject usernameProperty = new JSONObject();
            usernameProperty.put("Key", "Username");
            usernameProperty.put("Value", username);
            properties.put(usernameProperty);

            if (!TextUtils.isEmpty(commentForOwner)) {
                JSONObject commentForOwnerProperty = new JSONObject();
                commentForOwnerProperty.put("Key", "CommentForOwner");
                commentForOwnerProperty.put("Value", commentForOwner);
                properties.put(commentForOwnerProperty);
            }
        }
        catch (Exception e)
        {
            // ok
        }
        return getMessage(EnumChatAPI.JOIN.getMessagePath(), properties);
    }

    /**
     * Both outcomes send the same two properties. hasToConfirm alone chooses the CONFIRM_JOIN or
     * DENY_JOIN path, e.g. false sends a deny for that client in that chat.
     */
    public static JSONObject getChatJoinConfirmObject(String chatId, String clientId, boolean hasToConfirm){
        JSONArray properties = new JSONArray();
        try
        {
            JSONObject chatIdProperty = new JSONObject();
            chatIdProperty.put("Key", "ChatID");
            chatIdProperty.put("Value", chatId);
            properties.put(chatIdProperty);

            JSONObject clientIdProperty = new JSONObject();
            clientIdProperty.put("Key", "ClientID");
            clientIdProperty.put("Value", clientId);
            properties.put(clientIdProperty);
        }
        catch (Exception e)
        {
            // ok
        }

        return getMessage(hasToConfirm ? EnumChatAPI.CONFIRM_JOIN.getMessagePath() : EnumChatAPI.DENY_JOIN.getMessagePath(), properties);
    }

    /**
     * A kick names one client in one chat by ChatID and ClientID.
     */
    public static JSONObject getChatKickObject(String chatId, String clientId){
        JSONArray properties = new JSONArray();
        try
        {
            JSONObject chatIdProperty = new JSONObject();
            chatIdProperty.put("Key", "ChatID");
            chatIdProperty.put("Value", chatId);
            properties.put(chatIdProperty);

            JSONObject clientIdProperty = new JSONObject();
            clientIdProperty.put("Key", "ClientID");
            clientIdProperty.put("Value", clientId);
            properties.put(clientIdProperty);
        }
        catch (Exception e)
        {
            // ok
        }

        return getMessage(EnumChatAPI.KICK.getMessagePath(), properties);
    }

    /**
     * Creating a chat sends no ChatID. The room is described by Name, taken from the title
     * argument, then Description and Username.
     */
    public static JSONObject getChatCreateObject(String title, String description, String username){
        JSONArray properties = new JSONArray();
        try
        {
            JSONObject nameProperty = new JSONObject();
            nameProperty.put("Key", "Name");
            nameProperty.put("Value", title);
            properties.put(nameProperty);

            JSONObject descriptionProperty = new JSONObject();
            descriptionProperty.put("Key", "Description");
            descriptionProperty.put("Value", description);
            properties.put(descriptionProperty);

            JSONObject usernameProperty = new JSONObject();
            usernameProperty.put("Key", "Username");
            usernameProperty.put("Value", username);
            properties.put(usernameProperty);
        }
        catch (Exception e)
        {
            // ok
        }

        return getMessage(EnumChatAPI.CREATE.getMessagePath(), properties);
    }

    /**
     * Lock request for one chat, identified only by its ChatID.
     */
    public static JSONObject getChatLockObject(String chatId){
        JSONArray properties = new JSONArray();
        try
        {
            JSONObject chatIdProperty = new JSONObject();
            chatIdProperty.put("Key", "ChatID");
            chatIdProperty.put("Value", chatId);
            properties.put(chatIdProperty);
        }
        catch (Exception e)
        {
            // ok
        }
        return getMessage(EnumChatAPI.LOCK.getMessagePath(), properties);
    }

    /**
     * Unlock request for one chat; its properties match the lock request, and only the message
     * path differs.
     */
    public static JSONObject getChatUnlockObject(String chatId){
        JSONArray properties = new JSONArray();
        try
        {
            JSONObject chatIdProperty = new JSONObject();
            chatIdProperty.put("Key", "ChatID");
            chatIdProperty.put("Value", chatId);
            properties.put(chatIdProperty);
        }
        catch (Exception e)
        {
            // ok
        }
        return getMessage(EnumChatAPI.UNLOCK.getMessagePath(), properties);
    }


    /**
     * Close request for one chat, again carrying only its ChatID.
     */
    public static JSONObject getChatCloseObject(String chatId){
        JSONArray properties = new JSONArray();
        try
        {
            JSONObject chatIdProperty = new JSONObject();
            chatIdProperty.put("Key", "ChatID");
            chatIdProperty.put("Value", chatId);
            properties.put(chatIdProperty);
        }
        catch (Exception e)
        {
            // ok
        }
        return getMessage(EnumChatAPI.CLOSE.getMessagePath(), properties);
    }

    /**
     * MessageText follows ChatID and is sent as given, with no trimming or length check here.
     */
    public static JSONObject getChatSendMessageObject(String chatId, String messageText){
        JSONArray properties = new JSONArray();
        try
        {
            JSONObject chatIdProperty = new JSONObject();
            chatIdProperty.put("Key", "ChatID");
            chatIdProperty.put("Value", chatId);
            properties.put(chatIdProperty);

            JSONObject messageProperty = new JSONObject();
            messageProperty.put("Key", "MessageText");
            messageProperty.put("Value", messageText);
            properties.put(messageProperty);
        }
        catch (Exception e)
        {
            // ok
        }

        return getMessage(EnumChatAPI.SEND_MESSAGE.getMessagePath(), properties);
    }

    /**
     * Asks for this client's own chat room by ChatID, using the GET_MY_CHAT_ROOM path.
     */
    public static JSONObject getMyChatRoomObject(String chatId){
        JSONArray properties = new JSONArray();
        try
        {
            JSONObject chatIdProperty = new JSONObject();
            chatIdProperty.put("Key", "ChatID");
            chatIdProperty.put("Value", chatId);
            properties.put(chatIdProperty);
        }
        catch (Exception e)
        {
            // ok
        }
        return getMessage(EnumChatAPI.GET_MY_CHAT_ROOM.getMessagePath(), properties);
    }

    /**
     * Asks for the full client list of a chat, unlike the count-only request above.
     */
    public static JSONObject getChatClientsObject(String chatId){
        JSONArray properties = new JSONArray();
        try
        {
            JSONObject chatIdProperty = new JSONObject();
            chatIdProperty.put("Key", "ChatID");
            chatIdProperty.put("Value", chatId);
            properties.put(chatIdProperty);
        }
        catch (Exception e)
        {
            // ok
        }
        return getMessage(EnumChatAPI.GET_CHAT_CLIENTS.getMessagePath(), properties);
    }

    /**
     * Asks for the details of one client in a chat, named by ChatID and ClientID.
     */
    public static JSONObject getChatClientObject(String chatId, String clientId){
        JSONArray properties = new JSONArray();
        try
        {
            JSONObject chatIdProperty = new JSONObject();
            chatIdProperty.put("Key", "ChatID");
            chatIdProperty.put("Value", chatId);
            properties.put(chatIdProperty);

            JSONObject clientIdProperty = new JSONObject();
            clientIdProperty.put("Key", "ClientID");
            clientIdProperty.put("Value", clientId);
            properties.put(clientIdProperty);

        }
        catch (Exception e)
        {
            // ok
        }

        return getMessage(EnumChatAPI.GET_CHAT_CLIENT.getMessagePath(), properties);
    }

    /**
     * Listing chats needs no properties, so an empty array is passed.
     */
    public static JSONObject getChatListObject(){
        JSONArray properties = new JSONArray();
        return getMessage(EnumChatAPI.LIST.getMessagePath(), properties);
    }

}
