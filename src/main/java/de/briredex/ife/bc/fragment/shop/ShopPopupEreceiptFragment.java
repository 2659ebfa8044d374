/*
 * Renders an HTML e-receipt of the current cart in a WebView. onCreateView inflates the base
 * layout and keeps the WebView. onActivityCreated then reads the raw receipt template and replaces
 * each {{...}} placeholder with localized titles, flight data and the shop manager's cart rows. It
 * loads the result as UTF-8 HTML. Each cart row is filled from a separate item template, and the
 * filled rows are joined into the product list.
 */
package de.briredex.ife.bc.fragment.shop;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.R;
import de.briredex.ife.bc.activity.ShopActivity;
import de.briredex.ife.bc.enums.EnumShopItemType;
import de.briredex.ife.bc.helper.FileHelper;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.helper.StringHelper;
import de.briredex.ife.bc.model.ShoppingCartRow;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ShopPopupEreceiptFragment extends ShopPopupBaseFragment {

	/**
	 * Set in onCreateView, which runs before onActivityCreated, where the HTML is loaded into it.
	 */
	private WebView webview;
	private static final String mime = "text/html";
	private static final String encoding = "utf-8";

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		((ShopActivity) getActivity()).popupPositive.setVisibility(View.VISIBLE);

		((ShopActivity) getActivity()).showStep(-1);

		String content = FileHelper.I.readTemplateFile(getActivity(), R.raw.ereceipt);
		content = content.replace("{{ereceipt_route_title}}",
			Helper.getLanguageResource(getActivity(), R.string.ereceipt_route_title, "ereceipt.route.title"));
		content = content.replace("{{ereceipt_flight_number}}", FE.flightNumber());
		content = content.replace("{{ereceipt_date_title}}", Helper.getLanguageResource(getActivity(), R.string.ereceipt_date_title, "ereceipt.date.title"));

		// Stays null when the stored flight date does not match the parse pattern, and the receipt
		// then shows an empty date instead of failing.
		Date flightDate = null;
		try {
			// Both the parse and the format below use Locale.US, so month and digit handling do
			// not change with the device language.
			flightDate = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss.SSS Z", Locale.US).parse(FE.flightDate());
		} catch (ParseException e) {
			//do nothing
		}

		if (flightDate != null) content = content.replace("{{ereceipt_date}}", new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(flightDate));
		else content = content.replace("{{ereceipt_date}}", "");

		content = content.replace("{{ereceipt_city_title}}", Helper.getLanguageResource(getActivity(), R.string.ereceipt_city_title, "ereceipt.city.title"));
		// Shows "origin - destination" only when both are non-empty; for example, X and Y give "X
		// - Y". If either is null or empty, the field is a single dash.
		content = content.replace("{{ereceipt_destination}}", ((FE.origin() != null && FE.origin().length() > 0)
			&& (FE.destination() != null && FE.destination().length() > 0) ? FE.origin() + " - " + FE.destination() : "-"));

		content = content.replace("{{ereceipt_seat_title}}", Helper.getLanguageResource(getActivity(), R.string.ereceipt_seat_title, "ereceipt.seat.title"));
		content = content.replace("{{ereceipt_seat_number}}", FE.shopManager.getSeatNumber());

		if (FE.shopManager.rowSize() < 1) {
			content = content.replace("{{product_items}}", "");
		} else {
			String productContent = "";
			// Each row gets its own copy of the item template, which is filled and appended to
			// productContent in cart order.
			for (int i = 0; i < FE.shopManager.rowSize(); i++) {
				String template = FileHelper.I.readTemplateFile(getActivity(), R.raw.ereceipt_item_template);

				ShoppingCartRow row = FE.shopManager.getShoppingCartRow(i);
				template = template.replace("{{product_count}}", String.valueOf(row.getCount()));
				String productTitle = row.getProductTitle();
				// a bundle is a set of products
				if (row.getProductType() == EnumShopItemType.BUNDLE.type() && row.getProductCount() > 0) {
					productTitle += " (";
					productTitle += StringHelper.joinStrings(row.getProductsTitles(), ", ");
					productTitle += ")";
				}
				template = template.replace("{{product_title}}", productTitle);

				// Mixtures appear as the localized "with" word, a colon and the mixture titles
				// joined by commas. When there are none, the placeholder is replaced with an empty
				// string so it never shows in the HTML.
				if (row.getMixturesCount() > 0) {
					template = template.replace("{{product_mixtures}}",
						Helper.getLanguageResource(getActivity(), R.string.shop_with, "shop.with").concat(": ")
							.concat(StringHelper.joinStrings(row.getMixturesTitles(), ", ")));
				} else {
					template = template.replace("{{product_mixtures}}", "");
				}

				// The unit price and the row subtotal both go through Helper.formatDouble, and so
				// does the cart total further down.
				template = template.replace("{{product_price}}", Helper.formatDouble(row.getPrice()));
				template = template.replace("{{product_total_price}}", Helper.formatDouble(row.getSubtotal()));
				productContent += template;
			}
			content = content.replace("{{product_items}}", productContent);
		}

		content = content.replace("{{ereceipt_total_price_title}}",
			Helper.getLanguageResource(getActivity(), R.string.ereceipt_total_price_title, "ereceipt.total_price.title"));

		content = content.replace("{{ereceipt_total_price}}", Helper.formatDouble(FE.shopManager.getCartTotal()));

		content = content.replace("{{ereceipt_fineprint}}", Helper.getLanguageResource(getActivity(), R.string.ereceipt_fineprint, "ereceipt.fineprint"));

		// The base URL and history URL are null, and the page is passed as text/html with utf-8
		// encoding.
		webview.loadDataWithBaseURL(null, content, mime, encoding, null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);

		webview = (WebView) v.findViewById(R.id.webview);
		webview.setBackgroundColor(Color.parseColor("#666666"));

		return v;
	}

}
