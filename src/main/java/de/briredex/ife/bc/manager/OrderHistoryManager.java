/*
 * Stores received orders keyed by their OrderID and tracks the most recent order's id and status.
 * Adding an order also makes it current, and canceling clears only the current id and state, not
 * the stored history.
 */
package de.briredex.ife.bc.manager;

import de.briredex.ife.bc.logger.L;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderHistoryManager {

    private final HashMap<String, JSONObject> orders = new HashMap<String, JSONObject>();
    private String currentOrderId;
    private int orderState = 0;

    public JSONObject getOrderById(String id) {
        return orders.containsKey(id) ? orders.get(id) : null;
    }

    public boolean hasOrder(String id) {
        return orders.containsKey(id);
    }

    public void addOrderToHistory(JSONObject order) {
        // Orders without an OrderID field are ignored entirely.
        if (order.has("OrderID")) {
            try {
                this.setOrderId(order.getString("OrderID"));
                // optInt returns 0 when Status is missing or not numeric, matching the reset state
                // used by orderCanceled.
                this.setState(order.optInt("Status"));
                // A repeated OrderID replaces the earlier stored object.
                orders.put(order.getString("OrderID"), order);
            } catch (JSONException e) {
                L.w(this.getClass().getSimpleName(), "orderHistoryManager.addOrderToHistory JSONException:" + e.getMessage());
            }
        }
    }

    public String orderId() {
        return currentOrderId;
    }

    public void setOrderId(String orderId) {
        currentOrderId = orderId;
    }

    public int state() {
        return orderState;
    }

    public void setState(int state) {
        orderState = state;
    }

    public void orderCanceled() {
        setOrderId(null);
        setState(0);
    }

}
