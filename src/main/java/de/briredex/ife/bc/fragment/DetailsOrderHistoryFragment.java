/*
 * Shows the user's order history in a grid, with a close-tab button when an open tab exists.
 * onActivityCreated queues an OrderHistoryRequest; a non-null list replaces orderHistory,
 * refreshes the adapter and switches between the empty message and, on tablets, the column titles.
 * A null list or a network error shows the activity's unexpected-error dialog, whose positive
 * button sends the activity back. Each row shows title, count, formatted price and an optional
 * "with" line built from nested OrderItemRow lists. Requests still pending are cancelled by tag in
 * onDestroy.
 */
package de.briredex.ife.bc.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.R;
import de.briredex.ife.bc.activity.AbstractBase;
import de.briredex.ife.bc.enums.EnumShopItemType;
import de.briredex.ife.bc.fragment.dialog.UnexpectedDialog;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.helper.StringHelper;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.ThemeManager;
import de.briredex.ife.bc.network.OrderHistoryRequest;

import java.util.ArrayList;
import java.util.List;

public class DetailsOrderHistoryFragment extends BaseFragment implements
    View.OnClickListener {
  /**
   * One order line; its nested mixtures and products lists hold sub-rows whose titles feed the
   * "with" line.
   */
  public static class OrderItemRow {
    public String id;
    public double price;
    public int count = 0;
    public int productType = EnumShopItemType.PRODUCT.type();
    public String title;

    /**
     * Null and empty titles are skipped; for titles "Milk", "", null, "Sugar" only "Milk" and
     * "Sugar" are passed to StringHelper.joinStrings with ", ".
     */
    public String getMixtureTitles() {
      List<String> mixtureTitles = new ArrayList<String>();
      for (OrderItemRow mixture : mixtures) {
        if (mixture.title != null && mixture.title.length() > 0) {
          mixtureTitles.add(mixture.title);
        }
      }
      return StringHelper.joinStrings(mixtureTitles, ", ");
    }

    public String getProductTitles() {
      List<String> productTitles = new ArrayList<String>();
      for (OrderItemRow product : products) {
        if (product.title != null && product.title.length() > 0) {
          productTitles.add(product.title);
        }
      }
      // The logged number is the size of products, counting rows whose titles were skipped.
      L.i(TAG, "productTitles: " + products.size());

      return StringHelper.joinStrings(productTitles, ", ");
    }

    /**
     * Both lists start empty, so the title getters can iterate them without a null check.
     */
    public List<OrderItemRow> mixtures = new ArrayList<OrderItemRow>();
    public List<OrderItemRow> products = new ArrayList<OrderItemRow>();
  }

  private static final String TAG = "DetailsOrderHistoryFragment";

  /**
   * Retaining the instance keeps orderHistory across configuration changes, but onActivityCreated
   * still runs for each new activity and queues a fresh request.
   */
  public static DetailsOrderHistoryFragment newInstance() {
    final DetailsOrderHistoryFragment f = new DetailsOrderHistoryFragment();
    final Bundle args = new Bundle();
    f.setRetainInstance(true);
    f.setArguments(args);
    return f;
  }

  /**
   * Backing list of the adapter; it is refilled in place so the adapter always sees the same
   * instance.
   */
  private List<OrderItemRow> orderHistory = new ArrayList<OrderItemRow>();
  private TextView emptyMessage;
  private GridView orderHistoryGrid;
  private HistoryItemsAdapter orderHistoryAdapter;
  private TextView priceTitle;
  private TextView quantityTitle;
  private LinearLayout tabButtonArea;
  private LinearLayout tableTitles;

  private Button closeTab;

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    L.i(TAG, "onActivityCreated");
    super.onActivityCreated(savedInstanceState);

    // Queued here, after onCreateView has created the adapter, so onSuccessResponse can notify it.
    Request<?> request = FE.getApplicationQueue().add(
        new OrderHistoryRequest(
            new Response.Listener<List<OrderItemRow>>() {

              @Override
              public void onResponse(List<OrderItemRow> response) {
                if (response != null) {
                  onSuccessResponse(response);
                }
                else {
                  onErrorResposne();
                }

              }
            },
            new Response.ErrorListener() {

              @Override
              public void onErrorResponse(VolleyError error) {
                onErrorResposne();
              }
            }));
    request.setTag(TAG);

  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    FE.getApplicationQueue().cancelAll(TAG);
  }

  /**
   * Requires the host activity to be an AbstractBase.
   */
  protected void onErrorResposne() {
    ((AbstractBase) getActivity()).showUnexpectedErrorDialog();
  }

  /**
   * An empty list counts as success and shows the empty message rather than an error.
   */
  protected void onSuccessResponse(List<OrderItemRow> response) {
    L.i("Platform responds to app with " + response.size());
    if (orderHistory.size() > 0)
      orderHistory.clear();
    orderHistory.addAll(response);
    orderHistoryAdapter.notifyDataSetChanged();
    if (orderHistory.size() == 0) {
      // tableTitles is assigned only on tablets, which is why every use is guarded by
      // FE.isTablet().
      if (FE.isTablet()) tableTitles.setVisibility(View.GONE);
      emptyMessage.setVisibility(View.VISIBLE);
    } else {
      emptyMessage.setVisibility(View.GONE);
      if (FE.isTablet()) tableTitles.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    L.i(TAG, "onCreateView");

    final View v = inflater.inflate(R.layout.order_history, container, false);

    tabButtonArea = (LinearLayout) v.findViewById(R.id.shop_order_history_tab_button_area);
    orderHistoryGrid = (GridView) v.findViewById(R.id.shop_grid_cart_items);
    orderHistoryGrid.setVerticalFadingEdgeEnabled(false);
    orderHistoryAdapter = new HistoryItemsAdapter(getActivity());
    orderHistoryGrid.setAdapter(orderHistoryAdapter);
    emptyMessage = (TextView) v.findViewById(R.id.shop_cart_empty);
    closeTab = (Button) v.findViewById(R.id.shop_order_history_close_tab);
    int text_dark_color = ThemeManager.getColor(getResources(), "color.base.dark.text", R.color.color_base_dark_text);

    if (FE.isTablet()) {
      quantityTitle = (TextView) v.findViewById(R.id.product_quantity);
      priceTitle = (TextView) v.findViewById(R.id.product_price);
      tableTitles = (LinearLayout) v.findViewById(R.id.table_title_area);
      priceTitle.setText(Helper.getLanguageResource(getActivity(), R.string.shop_cart_price_title, "shop.cart.price.title"));
      quantityTitle.setText(Helper.getLanguageResource(getActivity(), R.string.shop_cart_quantity_title, "shop.cart.quantity.title"));
      priceTitle.setTextColor(text_dark_color);
      quantityTitle.setTextColor(text_dark_color);
    }

    emptyMessage.setText(Helper.getLanguageResource(getActivity(), R.string.order_history_empty, "order.history.empty"));
    emptyMessage.setTextColor(text_dark_color);

    // Called here, in onResume and after closing a tab, so the button area always follows
    // FE.openTabManager.
    updateTab();
    return v;
  }

  @SuppressLint("NewApi")
  private class HistoryItemsAdapter extends BaseAdapter {

    private int itemLayout = R.layout.order_history_grid_item;
    private LayoutInflater inflater;

    private String withText;

    public HistoryItemsAdapter(Context cx) {
      super();
      inflater = (LayoutInflater) cx
          .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

      // Built once per adapter as the localized label plus ": ", so a "with" label and mixtures
      // "Milk" and "Sugar" give "with: Milk, Sugar".
      withText = Helper.getLanguageResource(getActivity(),
          R.string.shop_with, "shop.with").concat(": ");
    }

    @Override
    public int getCount() {
      return orderHistory.size();
    }

    @Override
    public OrderItemRow getItem(int pos) {
      return orderHistory.get(pos);
    }

    @Override
    public long getItemId(int pos) {
      return pos;
    }

    @Override
    public View getView(int pos, View recycledView, ViewGroup parent) {
      View v = recycledView;
      Holder holder;
      if (v == null) {

        v = inflater.inflate(itemLayout, null, false);
        holder = new Holder();
        holder.amount = (TextView) v.findViewById(R.id.shop_cart_item_amount);
        holder.price = (TextView) v.findViewById(R.id.shop_cart_item_price);
        holder.title = (TextView) v.findViewById(R.id.shop_cart_item_title);
        holder.mixtures = (TextView) v
            .findViewById(R.id.shop_cart_item_mixtures_list);
        v.setTag(holder);
      } else {
        holder = (Holder) v.getTag();
      }

      final OrderItemRow item = getItem(pos);
      if (item != null) {
        final String title = item.title;
        String price;

        L.i(TAG, "ProductType = " + item.productType);

        // A productType of 3 lists the product titles; otherwise mixture titles are listed when
        // there are any.
        if (item.productType == 3
            && item.productType > 0) {

          holder.mixtures.setText(withText.concat(item.getProductTitles()));
          holder.mixtures.setVisibility(View.VISIBLE);

        } else if (item.mixtures.size() > 0) {

          holder.mixtures.setText(withText.concat(item.getMixtureTitles()));
          holder.mixtures.setVisibility(View.VISIBLE);

        } else {

          // Cells are recycled, so the line is cleared and hidden; otherwise text from an earlier
          // row would remain.
          holder.mixtures.setText("");
          holder.mixtures.setVisibility(View.GONE);
        }

        holder.title.setText(title);
        holder.amount.setText(String.valueOf(item.count));
        try {
          price = Helper.formatDouble(item.price);
          holder.price.setText(price);
        } catch (Exception e) {
        }

      }

      return v;
    }
  }

  /**
   * Caches the views of one grid cell in the cell's tag.
   */
  private static class Holder {
    public TextView amount;
    public TextView mixtures;
    public TextView price;
    public TextView title;
  }

  /**
   * The button is styled and labelled each time the area is shown; with no open tab the whole area
   * is hidden.
   */
  private void updateTab() {
    if (FE.openTabManager.hasOpenTab()) {

      tabButtonArea.setVisibility(View.VISIBLE);
      ThemeManager.setBackground(getResources(), closeTab, "button.9", R.drawable.theme_button);
      closeTab.setTextColor(ThemeManager.getColor(getResources(), "color.base.light.text", R.color.color_base_light_text));
      closeTab.setText(Helper.getLanguageResource(getActivity(), R.string.shop_close_tab, "shop.close.tab"));
    } else {
      tabButtonArea.setVisibility(View.GONE);
    }
  }

  /**
   * The listener is attached on resume and removed on pause, so the button does nothing while
   * paused.
   */
  private void initListeners() {
    closeTab.setOnClickListener(this);
  }

  private void clearListeners() {
    closeTab.setOnClickListener(null);
  }

  @Override
  public void onPause() {
    L.i(TAG, "onPause");
    clearListeners();
    super.onPause();
  }

  @Override
  public void onResume() {
    L.i(TAG, "onResume");
    initListeners();
    updateTab();
    // Reapplies the empty-message state from the current list on each resume; before any rows have
    // loaded the message is shown.
    if (orderHistory.size() == 0) {
      if (FE.isTablet()) tableTitles.setVisibility(View.GONE);
      emptyMessage.setVisibility(View.VISIBLE);
    } else {
      emptyMessage.setVisibility(View.GONE);
    }

    super.onResume();
  }

  @Override
  public void onDialogPositiveClick(DialogFragment dialog) {
    super.onDialogPositiveClick(dialog);
    // After a failed load the user's confirmation leaves the screen through the activity's back
    // handling.
    if (dialog instanceof UnexpectedDialog) {
      getActivity().onBackPressed();
    }
  }

  /**
   * Only the close-tab button registers this listener, so every click closes the tab; updateTab
   * then hides the area once no tab is open.
   */
  @Override
  public void onClick(View v) {
    FE.openTabManager.closeTab();
    updateTab();
  }
}
