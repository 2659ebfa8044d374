/*
 * Runs the shop screen: a cart fragment sits in the main container, and a checkout popup swaps its
 * fragment in the popup container while three shared buttons (positive, negative, extra) and a
 * close image change meaning with that fragment's type. onClick routes each press by the popup
 * type through terms or open tab, seat, delivery, card entry, review, payment and confirmation
 * screens. Most steps queue a Volley request and switch fragments from its listener, often through
 * handler.post. Card checks share the static retry counter validationFailed, which startPayment
 * resets. newTabID and shouldOpenTab carry tab state from order creation to payment.
 */
package de.briredex.ife.bc.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;
import android.text.Html;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.R;
import de.briredex.ife.bc.enums.EnumAnalyticsEventType;
import de.briredex.ife.bc.enums.EnumShopFragmentType;
import de.briredex.ife.bc.enums.EnumShopOrderStatus;
import de.briredex.ife.bc.fragment.dialog.AreYouSureDialog;
import de.briredex.ife.bc.fragment.dialog.ConfirmCancelDialog;
import de.briredex.ife.bc.fragment.dialog.PaymentTimeoutDialogFragment;
import de.briredex.ife.bc.fragment.dialog.ShopTryAgainDialog;
import de.briredex.ife.bc.fragment.dialog.UnexpectedDialog;
import de.briredex.ife.bc.fragment.shop.ShopPopupBaseFragment;
import de.briredex.ife.bc.fragment.shop.ShopPopupDeliveryFragment;
import de.briredex.ife.bc.fragment.shop.ShopPopupEreceiptFragment;
import de.briredex.ife.bc.fragment.shop.ShopPopupGetEReceiptFragment;
import de.briredex.ife.bc.fragment.shop.ShopPopupOrderConfirmationFragment;
import de.briredex.ife.bc.fragment.shop.ShopPopupOrderReviewFragment;
import de.briredex.ife.bc.fragment.shop.ShopPopupPayWithCCFragment;
import de.briredex.ife.bc.fragment.shop.ShopPopupProductEditFragment;
import de.briredex.ife.bc.fragment.shop.ShopPopupSeatFragment;
import de.briredex.ife.bc.fragment.shop.ShopPopupTermsAndCondFragment;
import de.briredex.ife.bc.fragment.shop.ShoppingCartFragment;
import de.briredex.ife.bc.helper.CCValidator;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.helper.UIUtils;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.EventManager;
import de.briredex.ife.bc.manager.ThemeManager;
import de.briredex.ife.bc.manager.UrlManager;
import de.briredex.ife.bc.model.AdressModel;
import de.briredex.ife.bc.model.CardModel;
import de.briredex.ife.bc.model.ClientData;
import de.briredex.ife.bc.model.DataModel;
import de.briredex.ife.bc.model.ManifestModel;
import de.briredex.ife.bc.model.Scm;
import de.briredex.ife.bc.model.VideoStateModel;
import de.briredex.ife.bc.network.CountryConfigurationRequest;
import de.briredex.ife.bc.network.OrderAddRequest;
import de.briredex.ife.bc.network.VideoManifestRequest;
import de.briredex.ife.bc.network.additional.NetworkHelper;
import de.briredex.ife.bc.network.shop.ShopOrderCancelRequest;
import de.briredex.ife.bc.network.shop.ShopOrderObjectRequest;
import de.briredex.ife.bc.network.shop.ShopPaymentSetRequest;
import de.briredex.ife.bc.network.shop.ShopUpdateAddressRequest;
import de.briredex.ife.bc.network.shop.ShopUpdateOrderOnBoardRequest;
import de.briredex.ife.bc.network.shop.ShopUpdateOrderSeatRequest;
import de.briredex.ife.bc.network.shop.ShopUpdateReceiptRequest;
import de.briredex.ife.bc.network.shop.ShopValidateCardRequest;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener so the popup buttons and the close image share one dispatcher,
 * onClick. The handler field, the dialog callbacks and the SHOP_ON, SHOP_OFF, AVOD_ON and AVOD_OFF
 * hooks come from AbstractBase or its ancestors, since they are used or overridden here without
 * being declared.
 */
public class ShopActivity extends AbstractBase implements OnClickListener
{

	/**
	 * Used both as the log tag and as the tag passed to FE.addRequestToQueueWithTag for some of
	 * the requests.
	 */
	private static final String TAG = "ShopActivity";

	/**
	 * The main container holds the cart fragment; getShopCartFragment looks it up by this id.
	 */
	private int mainFragmentId = R.id.main_fragment;
	/**
	 * The popup container holds the current checkout step; every step change is a replace
	 * transaction on this id, and getPopupFragment reads it back.
	 */
	private int popupFragmentId = R.id.popup_fragment;

	/**
	 * Number of validation attempts left for the card. startPayment sets it to
	 * Scm.getCardValidationMaxRetries(), and each failed check lowers it by one and shows a
	 * try-again dialog. When a check fails while it is already 1, the order is cancelled instead.
	 * With a maximum of 3 the steps are 3 to 2 (retry), 2 to 1 (retry), then a failure at 1
	 * cancels. Being static, it outlives a single activity instance.
	 */
	private static int validationFailed = 0;

	/**
	 * View references bound in onCreate and drawHidableItems. Listener, save-state and step
	 * methods use them without null checks, so they must only run after onCreate.
	 */
	public FrameLayout popupFragmentContainer;
	public LinearLayout shopPopupFrame;
	public TextView popupTitle;
	public Button popupPositive, popupNegative, extraButton;
	public TextView mandatoryField;
	public ImageView popupCancelImage, popupProductIcon;
	public ImageView popupStep1, popupStep2, popupStep3, popupStep4;
	public TextView popupStep;
	public LinearLayout popupStepFrame, mandatoryFrame, buttonFrame;
	/**
	 * Tab id taken from the order-add response or the payment response. It is cleared by
	 * cancelPayment and after each successful payment.
	 */
	private String newTabID;
	/**
	 * Set from processOrder's argument. setPayment also sets it to true when openTabClicked is
	 * set, and then decides whether to open a tab with newTabID.
	 */
	private boolean shouldOpenTab = false;

	/**
	 * Ids under which response listeners destroy any loader still registered, on the main thread
	 * through handler.post.
	 */
	private static final int MANIFEST_LOADER_ID = 876;
	private static final int UPDATE_RECEIPT_LOADER_ID = 2322;
	private static final int ORDER_CANCEL_LOADER_ID = 2324;

	/**
	 * Guard that makes drawHidableItems bind and theme its views once, even though the layout
	 * listener calls it on every layout pass with no keyboard.
	 */
	private boolean isViewInitialized = false;

	/**
	 * Exposes the inherited handler so other code can post work onto the same queue this activity
	 * uses.
	 */
	public Handler getHandler() {return handler;}

	/**
	 * Binds the step, mandatory-info and button views and applies theme backgrounds, text colours
	 * and the mandatory-info text. It only does work the first time; later calls return at once
	 * because isViewInitialized is true.
	 */
	public void drawHidableItems() {
		if (!isViewInitialized) {
			popupPositive = (Button) findViewById(R.id.shop_button_positive);
			popupNegative = (Button) findViewById(R.id.shop_button_negative);
			extraButton = (Button) findViewById(R.id.shop_extra_button);
			popupStep = (TextView) findViewById(R.id.popup_step_text);
			
			popupStepFrame = (LinearLayout) findViewById(R.id.popup_step_frame);
			mandatoryFrame = (LinearLayout) findViewById(R.id.popup_mandatory_frame);
			mandatoryField = (TextView) findViewById(R.id.popup_mandatory_field_info);
			buttonFrame = (LinearLayout) findViewById(R.id.popup_button_frame);
			
			
			popupStep1 = (ImageView) findViewById(R.id.popup_step1);
			popupStep2 = (ImageView) findViewById(R.id.popup_step2);
			popupStep3 = (ImageView) findViewById(R.id.popup_step3);
			popupStep4 = (ImageView) findViewById(R.id.popup_step4);
			
			// The positive button gets the filled theme button; the negative and extra buttons
			// both get the trailer style and the dark text colour.
			ThemeManager.setBackground(getResources(), popupPositive, "button.9", R.drawable.theme_button);
			popupPositive.setTextColor(ThemeManager.getColor(getResources(), "color.base.light.text", R.color.color_base_light_text));
		
			ThemeManager.setBackground(getResources(), popupNegative, "button_trailer.9", R.drawable.theme_button_trailer);
			popupNegative.setTextColor(ThemeManager.getColor(getResources(), "color.base.dark.text", R.color.color_base_dark_text));
		
			ThemeManager.setBackground(getResources(), extraButton, "button_trailer.9", R.drawable.theme_button_trailer);
			extraButton.setTextColor(ThemeManager.getColor(getResources(), "color.base.dark.text", R.color.color_base_dark_text));
			
			mandatoryField.setText(Helper.getLanguageResource(this, R.string.popup_mandatory_info, "popup.mandatory.info"));
			mandatoryField.setTextColor(ThemeManager.getColor(getResources(), "shop.payment.text.color", R.color.color_shop_payment_text));
			popupStep.setTextColor(ThemeManager.getColor(getResources(), "shop.payment.text.color", R.color.color_shop_payment_text));
			isViewInitialized = true;
		}
	}
	
	/**
	 * The button texts and visibilities are set in code for each checkout step and would fall back
	 * to layout defaults when the activity is recreated. They are saved here and restored in
	 * onCreate. popupPositive, popupNegative and extraButton must already be bound, which onCreate
	 * guarantees.
	 */
	@Override
	public void onSaveInstanceState (Bundle outState) {
		outState.putInt("positiveButtonState",popupPositive.getVisibility());
		outState.putInt("negativeButtonState",popupNegative.getVisibility());
		outState.putInt("extraButtonState",extraButton.getVisibility());
		outState.putString("positiveButtonText", popupPositive.getText().toString());
		outState.putString("negativeButtonText", popupNegative.getText().toString());
		outState.putString("extraButtonText", extraButton.getText().toString());
		super.onSaveInstanceState(outState);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Both the layout and the cart fragment are set up before any view is looked up, because
		// the popup views below live in shop_activity.
		super.onCreate(savedInstanceState);

		L.i(TAG, "onCreate");

		setContentView(R.layout.shop_activity);
		// On first creation this adds a new cart fragment. On recreation the fragment manager
		// already holds one, so nothing is added.
		getShopCartFragment();

		popupFragmentContainer = (FrameLayout) findViewById(R.id.popup_fragment_container);
		shopPopupFrame = (LinearLayout) findViewById(R.id.shop_popup_frame);

        // Runs on every global layout of the popup frame, including keyboard show and hide, and
        // toggles the step, mandatory and button frames.
        shopPopupFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // a large height difference means the soft keyboard is shown
                int heightDiff = shopPopupFrame.getRootView().getHeight() - shopPopupFrame.getHeight();
                // The threshold is 400 pixels of difference between the root and the popup frame.
                // For example, a root of 1920 and a frame of 1200 gives 720, so the frames are
                // hidden. The button frame is hidden only when FE.isTablet() is false.
                if (heightDiff > 400) {
                    popupStepFrame.setVisibility(View.GONE);
                    mandatoryFrame.setVisibility(View.GONE);
                    if (!FE.isTablet()) {
                    	buttonFrame.setVisibility(View.GONE);
					}
                }
                else {
                	// Binds the views if they are not bound yet; otherwise this returns
                	// immediately.
                	drawHidableItems();
                	buttonFrame.setVisibility(View.VISIBLE);
                	// The step frame comes back for every popup except product edit. The
                	// mandatory-info frame comes back for those popups except order review and
                	// order confirmation. With no popup fragment, only the button frame is shown
                	// again.
                	if (getPopupFragment() != null && getPopupFragment().getType() != EnumShopFragmentType.PRODUCTEDIT) {
                		popupStepFrame.setVisibility(View.VISIBLE);
                		if (getPopupFragment() != null && getPopupFragment().getType() != EnumShopFragmentType.ORDERREVEW
                				&& getPopupFragment().getType() != EnumShopFragmentType.ORDERCONFIRMATION) {
                			mandatoryFrame.setVisibility(View.VISIBLE);
                		}
                	}
                }
            }
        });

		popupTitle = (TextView) findViewById(R.id.shop_popup_title);
		// Must run before the restore block, which uses the three buttons bound here.
		drawHidableItems();
		
		// Bundle.getInt returns 0 for a missing key, and 0 is View.VISIBLE, so a bundle without
		// these keys would make all three buttons visible.
		if (savedInstanceState != null) {
			popupPositive.setVisibility(savedInstanceState.getInt("positiveButtonState"));
			popupNegative.setVisibility(savedInstanceState.getInt("negativeButtonState"));
			extraButton.setVisibility(savedInstanceState.getInt("extraButtonState"));
			popupPositive.setText(savedInstanceState.getString("positiveButtonText"));
			popupNegative.setText(savedInstanceState.getString("negativeButtonText"));
			extraButton.setText(savedInstanceState.getString("extraButtonText"));
		}

		popupCancelImage = (ImageView) findViewById(R.id.shop_popup_close_image);
		popupProductIcon = (ImageView) findViewById(R.id.shop_popup_product_icon);
		
		ThemeManager.setImageViewDrawable(getResources(), popupCancelImage, "close", R.drawable.theme_close);
		
		// The popup background is a drawable built from the themed payment colour, with rounded
		// corners when the should_have_rounds boolean resource is true.
		UIUtils.setBackground(shopPopupFrame, ThemeManager.getBackgroundFromColor(getApplicationContext(), ThemeManager.getColor(getResources(), "shop.payment.background.color", R.color.color_shop_payment_background), getResources().getBoolean(R.bool.should_have_rounds)));
		popupTitle.setTextColor(ThemeManager.getColor(getResources(), "shop.payment.text.color", R.color.color_shop_payment_text));

		// The action bar title is set only when Helper.isHoneycomb() is true. The language
		// resource is parsed as HTML, so markup in it is rendered.
		if (Helper.isHoneycomb())
		{
			getActionBar().setDisplayShowTitleEnabled(true);
			getActionBar().setTitle(Html.fromHtml(Helper.getLanguageResource(getApplicationContext(), R.string.shop_cart_title, "shop.cart.title")));
		}

		setupPublicAnnouncementView();
	}

	/**
	 * Returns the fragment in the main container. If the container is empty, it creates a new cart
	 * fragment, commits an add and returns that instance. If the container holds a fragment of
	 * another type, the result is null.
	 */
	public ShoppingCartFragment getShopCartFragment()
	{
		ShoppingCartFragment fragment = null;
		Fragment tmp = getSupportFragmentManager().findFragmentById(mainFragmentId);

		if (tmp == null)
		{
			fragment = ShoppingCartFragment.newInstance();
			getSupportFragmentManager().beginTransaction().add(mainFragmentId, fragment).commit();
		}
		if (tmp instanceof ShoppingCartFragment)
		{
			fragment = (ShoppingCartFragment) tmp;
		}

		return fragment;
	}

	/**
	 * While a popup fragment is visible, every options item is consumed here, so action bar
	 * navigation does nothing during checkout.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{

		if (getPopupFragment() != null && getPopupFragment().isVisible()) return true;

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Looked up again on each call instead of cached, because every step swaps the fragment with
	 * replace. Returns null when the container is empty or holds a fragment that is not a
	 * ShopPopupBaseFragment.
	 */
	public ShopPopupBaseFragment getPopupFragment()
	{
		ShopPopupBaseFragment fragment = null;
		Fragment tmp = getSupportFragmentManager().findFragmentById(popupFragmentId);

		if (tmp instanceof ShopPopupBaseFragment)
		{
			fragment = (ShopPopupBaseFragment) tmp;
		}

		return fragment;
	}

	/**
	 * Detaches the button and container listeners so clicks do nothing while paused;
	 * onResumeFragments attaches them again.
	 */
	@Override
	protected void onPause()
	{
		L.i(TAG, "onPause");

		super.onPause();

		clearListeners();

	}

	@Override
	protected void onResume()
	{
		L.i(TAG, "onResume");

		super.onResume();

	}

	/**
	 * Runs after the fragments have resumed, so getPopupFragment reflects any restored popup.
	 * Listeners are attached first, the popup container is reopened if a popup fragment survived
	 * recreation, and then the buttons are enabled or disabled from the current Shop_ON flag.
	 */
	@Override
	protected void onResumeFragments () {

		L.i(TAG, "onResumeFragments");

		super.onResumeFragments();
		
		initListeners();

		if (getPopupFragment() != null) {
			showPaymentProcess();
		}

		// handleShopState overrides the plain listeners attached above, so with the flag off the
		// buttons end up disabled with no listener.
		handleShopState(FE.Shop_ON);

	}

	/**
	 * Shows the popup container only when it is hidden, and invalidates the options menu so it is
	 * rebuilt for the new state.
	 */
	private void showPaymentProcess()
	{
		if (!isPaymentProcessVisible())
		{
			popupFragmentContainer.setVisibility(View.VISIBLE);
			invalidateOptionsMenu();
		}
	}

	/**
	 * Does nothing unless the popup is visible, so repeated calls are harmless. showStep(-1) takes
	 * the default branch and hides the step and mandatory frames. The popup fragment is removed
	 * and the title and button texts are cleared, so the next step starts blank.
	 */
	private void hidePaymentProcess()
	{
		if (isPaymentProcessVisible())
		{
			popupFragmentContainer.setVisibility(View.GONE);
			showStep(-1);
			invalidateOptionsMenu();
			if (getPopupFragment() != null)
			{
				getSupportFragmentManager().beginTransaction().remove(getPopupFragment()).commit();
			}
			popupTitle.setText("");
			popupPositive.setText("");
			popupNegative.setText("");
		}
	}

	/**
	 * The visibility of the popup container is the single marker for whether checkout is on
	 * screen; show, hide and onBackPressed all test it.
	 */
	private boolean isPaymentProcessVisible()
	{
		return popupFragmentContainer.getVisibility() == View.VISIBLE;
	}

	/**
	 * setOnClickListener makes the container clickable, so taps on it are consumed and do not
	 * reach the cart behind it, even though the listener body is empty. The touch listener returns
	 * false, so normal touch handling still runs.
	 */
	private void initListeners()
	{
		popupFragmentContainer.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View view)
			{
			}
		});

		popupFragmentContainer.setOnTouchListener(new OnTouchListener()
		{

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				return false;
			}
		});

		popupPositive.setOnClickListener(this);
		popupNegative.setOnClickListener(this);
		extraButton.setOnClickListener(this);
		popupCancelImage.setOnClickListener(this);
	}

	/**
	 * Mirror of initListeners. Every listener set there is removed here.
	 */
	private void clearListeners()
	{
		popupFragmentContainer.setOnClickListener(null);
		popupFragmentContainer.setOnTouchListener(null);
		popupPositive.setOnClickListener(null);
		popupNegative.setOnClickListener(null);
		extraButton.setOnClickListener(null);
		popupCancelImage.setOnClickListener(null);
	}

	/**
	 * Dispatches by the id of the clicked view and then by the popup fragment's type. The
	 * instanceof test also fails when no popup fragment exists, so the three buttons do nothing
	 * then. The close image is handled after this block, whatever the popup state.
	 */
	@Override
	public void onClick(View v) {
		// default listeners
		if (getPopupFragment() instanceof ShopPopupBaseFragment) {
			if (v.getId() == R.id.shop_button_positive) {
				// order flow start
				if (getPopupFragment().getType() == EnumShopFragmentType.ERECEIPT) {
					// From the e-receipt offer, the positive button moves to the screen that asks
					// for an e-mail address.
					openEreceiptRequest(); 
				} else if (getPopupFragment().getType() == EnumShopFragmentType.GETERECEIPT) {
					// The address is checked locally with Helper.checkEmail before any request is
					// sent. An invalid address is shown back to the user, followed by the
					// localized invalid-email text.
					String email = ((ShopPopupGetEReceiptFragment)getPopupFragment()).getText();
					if (Helper.checkEmail(email)) {
						updateReceipt(email);
					} else {
						showShopTextMessageDialogFragment(email 
							+ " " + Helper.getLanguageResource(this, R.string.shop_is_invalid_email, "shop.is.invalid.email"));
					}
				} else if (getPopupFragment().getType() == EnumShopFragmentType.OPENTAB) {
						// An empty cart makes the open-tab confirmation do nothing. Otherwise the
						// order is created with the tab flag through an asynchronous request, and
						// the next step opens without waiting for its response.
						if (FE.shopManager.size() == 0) return;
							processOrder(true);
						// order flow
						if (FE.shopManager.hasPhysicalGoods()) {
							openSeatRequest();
						} else {
							if(FE.openTabManager.hasOpenTab()) {
								setPayment();
							} else {
								handler.post(new Runnable()
								{
	
									@Override
									public void run()
									{
										openCC();
									}
								});
							}
						}
						// order flow end
				} else if (getPopupFragment().getType() == EnumShopFragmentType.ORDERREVEW) {
					// From order review, the positive button submits the payment.
					setPayment();
				} else if (getPopupFragment().getType() == EnumShopFragmentType.PAYWITHCREDIT) {
					// false starts at the card-number checks. checkCCNumber re-enters
					// payWithCreditCard with true only after the server accepts the card.
					payWithCreditCard(false);
				} else if (getPopupFragment().getType() == EnumShopFragmentType.TERMS) {
					// order flow start
						processOrder(false);
					// order flow
					if (FE.shopManager.hasPhysicalGoods()) {
							openSeatRequest();
					} else {
						if(FE.openTabManager.hasOpenTab()) {
							setPayment();
						} else {
							handler.post(new Runnable()
							{

								@Override
								public void run()
								{
									openCC();
								}
							});
						}
					}
					// order flow end
				} else if (getPopupFragment().getType() == EnumShopFragmentType.PRODUCTEDIT) {
					((ShopPopupProductEditFragment)getPopupFragment()).tryToApplyChanges();
				} else if (getPopupFragment().getType() == EnumShopFragmentType.SEAT) {
					// The seat screen sends the seat first and the e-mail afterwards; see
					// updateSeat.
					updateSeat();
				} else if (getPopupFragment().getType() == EnumShopFragmentType.DELIVERY) {
					// The delivery screen validates its fields locally and then sends the address
					// update.
					updateDelivery();
				} else if (getPopupFragment().getType() == EnumShopFragmentType.ORDERCONFIRMATION) {
					// On confirmation, the positive button clears the shop state and closes the
					// activity.
					finishCompletedPayment();
				}
			} else if (v.getId() == R.id.shop_button_negative) {
				if (getPopupFragment().getType() == EnumShopFragmentType.ERECEIPT) {
					// Declining the e-receipt skips it and goes to the confirmation screen.
					completePayment();
				} else if (getPopupFragment().getType() == EnumShopFragmentType.GETERECEIPT) {
					finishCompletedPayment();
				} else if (getPopupFragment().getType() == EnumShopFragmentType.OPENTAB) {
					// Declining the open tab closes any tab and hides the popup. The order created
					// by processOrder(true) is not cancelled here.
					FE.openTabManager.closeTab();
					hidePaymentProcess();
				} else if (getPopupFragment().getType() == EnumShopFragmentType.TERMS) {
					hidePaymentProcess();
				} else if (getPopupFragment().getType() == EnumShopFragmentType.ORDERREVEW) {
					// From review, the negative button restarts the payment flow when a tab is
					// open, or returns to card entry when none is.
					if (FE.openTabManager.hasOpenTab())
						startPayment(true);
					else
						openCC();
				} else if (getPopupFragment().getType() == EnumShopFragmentType.PAYWITHCREDIT) {
					// startPayment also resets the retry counter, so going back from card entry
					// gives a full set of attempts again.
					startPayment(true);
				} else if (getPopupFragment().getType() == EnumShopFragmentType.PRODUCTEDIT) {
					((ShopPopupProductEditFragment)getPopupFragment()).removeShoppingCartRow();
				} else if (getPopupFragment().getType() == EnumShopFragmentType.SEAT) {
					// Leaving the seat or delivery step cancels the order on the server and closes
					// the popup.
					cancelPayment();
					hidePaymentProcess();
				} else if (getPopupFragment().getType() == EnumShopFragmentType.DELIVERY) {
					cancelPayment();
					hidePaymentProcess();
				} else if (getPopupFragment().getType() == EnumShopFragmentType.ORDERCONFIRMATION) {
					// On confirmation, completePayment labels the negative button "open tab" when
					// a tab exists; otherwise it can be the coupon download button. The download
					// needs the cached coupon model and a non-empty "enclosure"/"AttachedFile"
					// href. Any exception is swallowed, and in that case the activity stays open.
					if(FE.openTabManager.hasOpenTab ()) {
						FE.openTabManager.closeTab();
						finishCompletedPayment();
						hidePaymentProcess();
					} else {
						DataModel dataModel = FE.getDataModelFromCache(FE.shopManager.getCoupon());
						if(dataModel != null) { 
							try {
								String couponImageHref = dataModel.getHrefByRelAndTitle("enclosure", "AttachedFile");
								if(couponImageHref!=null&&couponImageHref.length()>0) {
									// Shop state is reset and the activity finished before the
									// viewer intent starts; the href has already been read, so the
									// reset does not affect it.
									finishCompletedPayment();
									startActivity(new Intent(Intent.ACTION_VIEW,
											Uri.parse(UrlManager.I.getImageUrl(couponImageHref))));
								}
							} catch (Exception e) {
							}
						}
						
					}
				}
			} else if (v.getId() == R.id.shop_extra_button) {
				// The extra button on card entry is the pay-in-cash option set by openCC. It marks
				// cash payment and goes straight to review, skipping every card check.
				if (getPopupFragment().getType() == EnumShopFragmentType.PAYWITHCREDIT) {
					extraButton.setVisibility(View.GONE);
					FE.shopManager.setPayedWithCash(true);
					openReview();
				} else if (getPopupFragment().getType() == EnumShopFragmentType.ORDERCONFIRMATION) {
					// The extra button on confirmation is watch movie or coupon download. With no
					// videos and exactly one coupon in the cart, it opens the coupon image. With
					// more than one video, each id is added to myMedia and the details screen
					// opens for myMedia's model. With exactly one video, the details screen opens
					// for that id.
					List<String> videoIds = FE.shopManager.getVideoIds();
					if(videoIds!=null) {
						if(videoIds.isEmpty()&&  FE.shopManager.getCouponCountInShoppingCart ()==1) {
							DataModel dataModel = FE.getDataModelFromCache(FE.shopManager.getCoupon());
							if(dataModel != null) { 
								try {
									String couponImageHref = dataModel.getHrefByRelAndTitle("enclosure", "AttachedFile");
									if(couponImageHref!=null&&couponImageHref.length()>0) {
										finishCompletedPayment();
										startActivity(new Intent(Intent.ACTION_VIEW,
												Uri.parse(UrlManager.I.getImageUrl(couponImageHref))));
									}
								} catch (Exception e) {
								}
							}
							
						} else if(videoIds.size() > 1) {
							// The video ids were read before finishCompletedPayment resets the
							// shop, so this loop and the intents below still see them.
							for (String id : videoIds) 
							{
								FE.myMedia.addOrReturnItemForId(id);
							}
							if(FE.myMedia.notEmpty()) {
								Intent intent = new Intent(getApplicationContext(),Details.class);
								intent.putExtra("de.briredex.ife.keys.extra.navigation.id",FE.myMedia.getDataModel().getId());
								intent.putExtra("de.briredex.ife.keys.extra.omit.parent.title", true);
								finishCompletedPayment();
								startActivity(intent);
							}
						} else if(videoIds.size() ==1) {
							L.i("Video id 123: "+videoIds.get(0));
							Intent intent = new Intent(getApplicationContext(),Details.class);
							intent.putExtra("de.briredex.ife.keys.extra.navigation.id",videoIds.get(0));
							intent.putExtra("de.briredex.ife.keys.extra.omit.parent.title", true);
							finishCompletedPayment();
							startActivity(intent);
						}
					}
					
				}
			}
		}
		
		// This branch is outside the popup check, so it runs even without a popup; instanceof is
		// false for null, so nothing happens then.
		if (v.getId() == R.id.shop_popup_close_image) {
			// Before payment completes, closing marks the order ERROR and cancels it on the
			// server.
			if (getPopupFragment() instanceof ShopPopupPayWithCCFragment
				|| getPopupFragment() instanceof ShopPopupSeatFragment
				|| getPopupFragment() instanceof ShopPopupDeliveryFragment
				|| getPopupFragment() instanceof ShopPopupOrderReviewFragment) {
				FE.shopManager.setOrderStatus(EnumShopOrderStatus.ERROR);
				cancelPayment();
				hidePaymentProcess();
			} else if (getPopupFragment() instanceof ShopPopupOrderConfirmationFragment
				|| getPopupFragment() instanceof ShopPopupEreceiptFragment
				|| getPopupFragment() instanceof ShopPopupGetEReceiptFragment) {
				FE.shopManager.setOrderStatus(EnumShopOrderStatus.COMPLETED);
				finishCompletedPayment();
			} else if (getPopupFragment() instanceof ShopPopupTermsAndCondFragment
					|| getPopupFragment() instanceof ShopPopupProductEditFragment) {
				hidePaymentProcess();
			}
		}
	}
	
	/**
	 * Sends client data and both addresses for the current order id. A response moves on to review
	 * when a tab is open, or to card entry otherwise. An error marks the order ERROR and shows the
	 * fill-in message. A JSONException while building the request is caught, so nothing is sent
	 * and the user stays on the delivery step.
	 */
	private void updateDeliveryInfo(ClientData clientData, AdressModel delivery, AdressModel billing) {
			try {
				Request<?> shopUpdateAddressRequest = new ShopUpdateAddressRequest(FE.orderHistoryManager.orderId(), clientData, delivery, billing,
								new Listener<JSONObject>() {
									@Override
									public void onResponse(JSONObject object) {
										try {
											object.toString(2);
										} catch (JSONException e) {
											e.printStackTrace();
										}
										
										if (object != null) {
											if(FE.openTabManager.hasOpenTab()) {
												openReview();
											} else {
												openCC();
											}
										}
									}
								}, new ErrorListener() {

									@Override
									public void onErrorResponse(VolleyError error) {
										FE.shopManager.setOrderStatus(EnumShopOrderStatus.ERROR);

										String message = Helper.getLanguageResource(ShopActivity.this, R.string.shop_please_fill_in, "shop.please.fill.in");
										
										L.i("Load final amount1: "+error);

										showShopTextMessageDialogFragment(message);

									}
								});
				
				FE.getApplicationQueue().add(shopUpdateAddressRequest);
			} catch (JSONException e) {
				e.printStackTrace();
			}
	}
	
	/**
	 * Checks run in this order: required fields, phone pattern, e-mail pattern, zip pattern, then
	 * billing fields and billing zip when billing differs. The first failure shows its message and
	 * returns, so the request is only built once every check passes.
	 */
	private void updateDelivery() {

		if (isDeliveryEmpty())
		{
			String message = Helper.getLanguageResource(this, R.string.shop_please_fill_in, "shop.please.fill.in");

			showShopTextMessageDialogFragment(message);

			return;
		}
		
		// replace("\\\\", "\\") turns each doubled backslash in the configured pattern into a
		// single one. A pattern stored as two backslashes followed by d{5} becomes \d{5}. The
		// e-mail pattern is used unchanged.
		if (!Helper.makeValidation(((ShopPopupDeliveryFragment)getPopupFragment()).getPhone(), Scm.phoneValidationRegex.replace("\\\\", "\\"))) {
			String message = Helper.getLanguageResource(this, R.string.shop_please_fill_in_valid_phone_number, "shop.please.fill.in.valid.phone.number");
			showShopTextMessageDialogFragment(message);
			return;
		}
		
		if (!Helper.makeValidation(((ShopPopupDeliveryFragment)getPopupFragment()).getEmail(), Scm.emailValidationRegex)) {
			String message = Helper.getLanguageResource(this, R.string.shop_please_fill_in_valid_email, "shop.please.fill.in.valid.email");
			showShopTextMessageDialogFragment(message);
			return;
		}
		
		if (!Helper.makeValidation(((ShopPopupDeliveryFragment)getPopupFragment()).getZip(), Scm.zipValidationRegex.replace("\\\\", "\\"))) {
			String message = Helper.getLanguageResource(this, R.string.shop_please_fill_in_valid_zip, "shop.please.fill.in.valid.zip");
			showShopTextMessageDialogFragment(message);
			return;
		}
		
		if (!((ShopPopupDeliveryFragment)getPopupFragment()).isBillingSame()) {
			if (isDeliveryBillingEmpty()) {
				String message = Helper.getLanguageResource(this, R.string.shop_please_fill_in, "shop.please.fill.in");
				showShopTextMessageDialogFragment(message);
				return;
			}
			
			if (!Helper.makeValidation(((ShopPopupDeliveryFragment)getPopupFragment()).getZipB(), Scm.zipValidationRegex.replace("\\\\", "\\"))) {
				String message = Helper.getLanguageResource(this, R.string.shop_please_fill_in_valid_zip, "shop.please.fill.in.valid.zip");
				showShopTextMessageDialogFragment(message);
				return;
			}
		} 
		ClientData clientData = new ClientData();
		// The fragment returns the salutation and country choices as index strings, which pick
		// entries from Scm.salutationResourceIDs and the configured countries list. A non-numeric
		// value throws NumberFormatException, and an index outside the array or list throws as
		// well.
		clientData.Salutation = Scm.salutationResourceIDs[Integer.parseInt(((ShopPopupDeliveryFragment)getPopupFragment()).getSalutation())];
		clientData.FirstName = ((ShopPopupDeliveryFragment)getPopupFragment()).getFirstname();
		clientData.LastName = ((ShopPopupDeliveryFragment)getPopupFragment()).getLastname();
		clientData.Phone = ((ShopPopupDeliveryFragment)getPopupFragment()).getPhone();
		clientData.Email = ((ShopPopupDeliveryFragment)getPopupFragment()).getEmail();
		AdressModel delivery = new AdressModel();
		delivery.country = UrlManager.I.Scm().countries.get(Integer.parseInt(((ShopPopupDeliveryFragment)getPopupFragment()).getCountry())).name;
		delivery.city = ((ShopPopupDeliveryFragment)getPopupFragment()).getCity();
		delivery.postcode = ((ShopPopupDeliveryFragment)getPopupFragment()).getZip();
		delivery.address1 = ((ShopPopupDeliveryFragment)getPopupFragment()).getStreet();
		delivery.address2 = ((ShopPopupDeliveryFragment)getPopupFragment()).getStreet2();
		// The country code is looked up by the country name chosen just above, so both must be set
		// in this order.
		delivery.countryCode = ((ShopPopupDeliveryFragment)getPopupFragment()).getCountryCode(delivery.country);
		AdressModel billing = new AdressModel();
		// When billing equals delivery, billing refers to the same AdressModel object rather than
		// a copy.
		if (((ShopPopupDeliveryFragment) getPopupFragment()).isBillingSame()) {
			billing = delivery;
		} else {
			billing.country = UrlManager.I.Scm().countries.get(Integer.parseInt(((ShopPopupDeliveryFragment)getPopupFragment()).getCountryB())).name;
			billing.city = ((ShopPopupDeliveryFragment)getPopupFragment()).getCityB();
			billing.postcode = ((ShopPopupDeliveryFragment)getPopupFragment()).getZipB();
			billing.address1 = ((ShopPopupDeliveryFragment)getPopupFragment()).getStreetB();
			billing.address2 = ((ShopPopupDeliveryFragment)getPopupFragment()).getStreet2();
			billing.countryCode = ((ShopPopupDeliveryFragment)getPopupFragment()).getCountryCode(billing.country);
		}
		// The request is only queued here; onSaveState runs right after, before any response
		// arrives.
		updateDeliveryInfo(clientData, delivery, billing);
		
		((ShopPopupDeliveryFragment)getPopupFragment()).onSaveState();
	}

	
	/**
	 * Builds the player intent with the URL, item id and omit-parent-title flag. DRM token and
	 * data are added only when the manifest is marked protected. The video state for itemId must
	 * already hold a manifest, or the dereference throws.
	 */
	protected void resumePlayingVideo(String videoUrl,String itemId) {
		VideoStateModel videoState = FE.getVideoStateModelForId(itemId);
		Intent intent = new Intent();
		intent.putExtra("de.briredex.ife.keys.extra.video.url", videoUrl);
		intent.putExtra("de.briredex.ife.keys.extra.navigation.id", itemId);
		intent.putExtra("de.briredex.ife.keys.extra.omit.parent.title",true);
		
		if(videoState.videoPlayerManifest.IsProtected) {
			intent.putExtra("de.briredex.ife.keys.extra.video.is.protected", true);
			intent.putExtra("de.briredex.ife.keys.extra.video.drm.token", videoState.videoPlayerManifest.DRMToken);
			intent.putExtra("de.briredex.ife.keys.extra.video.drm.data", videoState.videoPlayerManifest.DRMData);
		}
		intent.setClass(this, SingleVideoPlayerActivity.class);
		startActivityForResult(intent,3321);
	}

	/**
	 * Builds the stream URL from the cached model's "enclosure"/"SL" href. If the manifest is
	 * missing, it is fetched first and playback starts from the response. If there is no cached
	 * model or no URL, the myMedia entry is marked not present. Every path sets the order to
	 * COMPLETED, the manifest path from its listener.
	 */
	private void resumeVideoPlayback(final String videoEid) {
		DataModel model = FE.getDataModelFromCache(videoEid);
		String videoUrl = null;

		if (model != null) {
			try {
				String oldVideoUrl = model.getHrefByRelAndTitle("enclosure", "SL");

				if (oldVideoUrl != null && oldVideoUrl.length() > 0) {
					videoUrl = UrlManager.I.getVideoUrl(oldVideoUrl);
				}
			} catch (Exception ex) {
			}

			if (videoUrl != null) {
				VideoStateModel videoState = FE.getVideoStateModelForId(videoEid);

				// Without a manifest, resumePlayingVideo would fail on its protection check, so
				// the manifest request must finish first.
				if (videoState.videoPlayerManifest == null) {
					L.i("Video state = null. url= " + videoUrl);

					final String finalVideoUrl = videoUrl;
					VideoManifestRequest request = new VideoManifestRequest (videoUrl, 
						new Listener<ManifestModel>() {

							@Override
							public void onResponse(ManifestModel model) {
								L.i(TAG, 
									 "onResponse. Manifest is null: " + Boolean.toString(model == null));
	
								L.d(TAG, "VideoManifestLoader loading complete with result[" + model + "]");
	
								if (model != null) {
									// The manifest is stored in the shared video state before
									// playback, so resumePlayingVideo can read it.
									FE.getVideoStateModelForId(videoEid).videoPlayerManifest = model;
									resumePlayingVideo(finalVideoUrl, videoEid);
								} else {
									L.w(TAG, "Some problems with item id: "+ videoEid);
								}
	
								handler.post(new Runnable() {
									@Override
									public void run() {
										Loader<ManifestModel> loader = getSupportLoaderManager().getLoader(MANIFEST_LOADER_ID);
	
										if (loader != null) {
											getSupportLoaderManager().destroyLoader(MANIFEST_LOADER_ID);
										}
									}
								});
	
								FE.shopManager.setOrderStatus(EnumShopOrderStatus.COMPLETED);
							}
						}, new ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {}
						});
					
						FE.addRequestToQueueWithTag(FE.getApplicationQueue(), request, TAG);

					// the order status is completed by the manifest response
					return;
				} else {
					resumePlayingVideo(videoUrl, model.getId());
				}
			} else {
				FE.myMedia.addOrReturnItemForId(videoEid).present = false;
			}
		} else {
			FE.myMedia.addOrReturnItemForId(videoEid).present = false;
		}

		FE.shopManager.setOrderStatus(EnumShopOrderStatus.COMPLETED);
	}

	
	/**
	 * Posted to the handler so it runs after the current callback, such as a dialog click, has
	 * returned. It hides the container directly instead of calling hidePaymentProcess, so the step
	 * frame and the button texts are left as they were.
	 */
	public void removePopupFragmentAndUpdateShopCartFragment() 
	{
        handler.post(new Runnable() {
			@Override
			public void run() {
                popupFragmentContainer.setVisibility(View.GONE);

                if (getPopupFragment() != null) {
                    getSupportFragmentManager().beginTransaction().remove(getPopupFragment()).commit();
                }

                getShopCartFragment().update();
			}
		});
    }

    /**
     * Sends the e-mail for the current order id. A response stores the address with the shop
     * manager and moves to confirmation. An error shows the address followed by the invalid-email
     * text, posted to the main thread.
     */
    private void updateReceipt(final String email) {
        JSONArray properties = null;
        try {
            properties = NetworkHelper.getPropertiesForUpdateReceiptRequest(FE.orderHistoryManager.orderId(), email);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Listener<JSONObject> responseListener = new Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject object) {
            	
            	handler.post(new Runnable() {
					@Override
					public void run() {
		            	Loader<JSONArray> loader = getSupportLoaderManager().getLoader(UPDATE_RECEIPT_LOADER_ID);
	
		                if (loader != null) {
		                    getSupportLoaderManager().destroyLoader(UPDATE_RECEIPT_LOADER_ID);
		                }
					}
				});
            	
                FE.shopManager.setEmail(getApplicationContext(), email);
                completePayment();
            }
        };

        ErrorListener errorListener = new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            	handler.post(new Runnable() {
					@Override
					public void run() {
                        String message = email + " " + Helper.getLanguageResource(ShopActivity.this, R.string.shop_is_invalid_email, "shop.is.invalid.email");

						showShopTextMessageDialogFragment(message);
					}
				});
            }
        };


        // Queued with TAG, like the other tagged requests in this activity.
        ShopUpdateReceiptRequest shopUpdateReceiptRequest = new ShopUpdateReceiptRequest(properties, responseListener, errorListener);

		FE.addRequestToQueueWithTag(FE.getApplicationQueue(), shopUpdateReceiptRequest, TAG);
    }

	/**
	 * Stores the tab flag and queues order creation. The response's first element carries a
	 * "Value" string that is itself JSON with OrderID and, optionally, TabID. A parsed TabID is
	 * kept in newTabID, and the order becomes PENDING. Exceptions are only logged, so a malformed
	 * reply leaves the status and the tab id unchanged.
	 */
	private void processOrder(boolean openTab) {
		shouldOpenTab = openTab;
		JSONArray properties = NetworkHelper.getOrderAddRequest(openTab);

		L.i("proccess order properties: " + properties);

		OrderAddRequest orderAddRequest = new OrderAddRequest(properties,
			new Listener<JSONArray>() {
				@Override
				public void onResponse(JSONArray object) {
					L.d(TAG, "proccess order onResponse()");

					String tabID = null;
					
					if (object != null) {
	
						L.d(TAG, "OrderAddLoader finished loading with JSON:");
	
						try {
							JSONObject orderID = new JSONObject(((JSONObject)object.get(0)).optString("Value"));
							
							L.d(TAG,FE.orderHistoryManager.getOrderById(orderID.getString("OrderID")).toString(2));
							
							if (orderID.has("TabID") && !orderID.getString("TabID").equals(JSONObject.NULL))
								tabID = orderID.optString("TabID"); 

							FE.shopManager.setOrderStatus(EnumShopOrderStatus.PENDING);
						
						} catch (Exception e) {
							L.w(TAG, "OrderAddLoader.onLoadFinished with exception: " + e.getMessage());
						}
	
						if (tabID != null) {
							newTabID = tabID;
						}
					} else {
						L.d(TAG, "OrderAddLoader finished loading with error");
					}
				}
			}, new ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					L.d(TAG, "OrderAddLoader finished loading with errorResponse");
				}
			});

		FE.getApplicationQueue().add(orderAddRequest);
	}

	/**
	 * Runs in two phases. With false, it checks that no field is empty and then hands off to
	 * checkCCNumber. That method calls back with true after server approval, which repeats the
	 * empty check and goes on to month, year, expiry, name and CVV. Every failure follows the same
	 * rule: at counter 1 it cancels the order, hides the popup and shows the message with the
	 * cancelled suffix; otherwise it decrements the counter and shows a try-again dialog.
	 */
	private void payWithCreditCard(boolean facevalued)
	{
		if (isEmpty())
		{
			if (validationFailed == 1)
			{
				String message = Helper.getLanguageResource(this, R.string.shop_please_fill_in, "shop.please.fill.in") + Helper.getLanguageResource(this, R.string.shop_please_fill_in_cancelled, "shop.please.fill.in.cancelled");
				cancelPayment();
				hidePaymentProcess();
				showShopTextMessageDialogFragment(message);
			}
			else
			{

				validationFailed--;
				showShopTryAgainDialog(Helper.getLanguageResource(this, R.string.shop_please_fill_in, "shop.please.fill.in"));
			}

			return;
		}

		if (!facevalued)
		{
			checkCCNumber();

			return;
		}

		// The validator returns -1 for a bad value; any other result is passed on to the expiry
		// check.
		int result = CCValidator.MONTH.validate(((ShopPopupPayWithCCFragment) getPopupFragment()).getCardValidUntilMonth());

		if (result == -1)
		{
			if (validationFailed == 1)
			{
				String message = Helper.getLanguageResource(this, R.string.shop_please_fill_in_valid_month, "shop.please.fill.in.valid.month") + Helper.getLanguageResource(this, R.string.shop_please_fill_in_cancelled, "shop.please.fill.in.cancelled");
				cancelPayment();
				hidePaymentProcess();
				showShopTextMessageDialogFragment(message);
			}
			else
			{
				validationFailed--;
				showShopTryAgainDialog(Helper.getLanguageResource(this, R.string.shop_please_fill_in_valid_month, "shop.please.fill.in.valid.month"));
			}

			return;
		}

		int result2 = CCValidator.YEAR.validate(((ShopPopupPayWithCCFragment) getPopupFragment()).getCardValidUntilYear());

		if (result2 == -1)
		{
			if (validationFailed == 1)
			{
				String message = Helper.getLanguageResource(this, R.string.shop_please_fill_in_valid_year, "shop.please.fill.in.valid.year") + Helper.getLanguageResource(this, R.string.shop_please_fill_in_cancelled, "shop.please.fill.in.cancelled");
				cancelPayment();
				hidePaymentProcess();
				showShopTextMessageDialogFragment(message);
			}
			else
			{
				validationFailed--;
				showShopTryAgainDialog(Helper.getLanguageResource(this, R.string.shop_please_fill_in_valid_year, "shop.please.fill.in.valid.year"));
			}

			return;
		}

		try {
			// Month and year are compared against FE.flightDate(). An exception in the comparison
			// counts as an expired date, so the two branches below do the same thing.
			if (!CCValidator.validateCCDateAgainstCurrentFlightDate(result, result2, FE.flightDate())) {
				if (validationFailed == 1) {
					String message = Helper.getLanguageResource(this, R.string.shop_please_fill_in_valid_date_expired, "shop.please.fill.in.valid.date.expired") + Helper.getLanguageResource(this, R.string.shop_please_fill_in_cancelled, "shop.please.fill.in.cancelled");

					cancelPayment();
					hidePaymentProcess();
					showShopTextMessageDialogFragment(message);
				} else {
					validationFailed--;
					showShopTryAgainDialog(Helper.getLanguageResource(this, R.string.shop_please_fill_in_valid_date_expired,"shop.please.fill.in.valid.date.expired"));
				}

				return;
			}
		} catch (Exception e) {
			if (validationFailed == 1) {
				String message = Helper.getLanguageResource(this, R.string.shop_please_fill_in_valid_date_expired, "shop.please.fill.in.valid.date.expired") + Helper.getLanguageResource(this, R.string.shop_please_fill_in_cancelled, "shop.please.fill.in.cancelled");

				cancelPayment();
				hidePaymentProcess();
				showShopTextMessageDialogFragment(message);
			} else {
				validationFailed--;
				showShopTryAgainDialog(Helper.getLanguageResource(this, R.string.shop_please_fill_in_valid_date_expired,"shop.please.fill.in.valid.date.expired"));
			}

			return;
		}
		
		// checkCCName returns true when the holder name is blank, so true here means failure.
		if (checkCCName())
		{
			if (validationFailed == 1)
			{
				String message = Helper.getLanguageResource(this, R.string.shop_please_fill_in_valid_name, "shop.please.fill.in.valid.name") + Helper.getLanguageResource(this, R.string.shop_please_fill_in_cancelled, "shop.please.fill.in.cancelled");
				cancelPayment();
				hidePaymentProcess();
				showShopTextMessageDialogFragment(message);
			}
			else
			{

				validationFailed--;
				showShopTryAgainDialog(Helper.getLanguageResource(this, R.string.shop_please_fill_in_valid_name, "shop.please.fill.in.valid.name"));
			}

			return;
		}

		String cvv = ((ShopPopupPayWithCCFragment) getPopupFragment()).getCardCVV();

		// Only 3 or 4 characters pass; for example "12" and "12345" both fail.
		if (cvv.length() < 3 || cvv.length() > 4)
		{
			if (validationFailed == 1)
			{
				String message = Helper.getLanguageResource(this, R.string.shop_please_fill_in_blacklist, "shop.please.fill.in.blacklist") + Helper.getLanguageResource(this, R.string.shop_please_fill_in_cancelled, "shop.please.fill.in.cancelled");
				cancelPayment();
				hidePaymentProcess();
				showShopTextMessageDialogFragment(message);
			}
			else
			{
				validationFailed--;
				showShopTryAgainDialog(Helper.getLanguageResource(this, R.string.shop_please_fill_in_valid_cvv, "shop.please.fill.in.valid.cvv"));
			}

			return;
		}
		
		// Copies the fragment's open-tab choice into openTabClicked, which setPayment reads after
		// the payment response.
		if(((ShopPopupPayWithCCFragment) getPopupFragment()).getOpenTabState()){
			FE.openTabManager.openTabClicked = true;
		}else{
			FE.openTabManager.openTabClicked = false;
		}
		
		// With no open tab, the card fields are packed into the payment properties; with a tab,
		// the tab's properties are used. Either way they are kept on openTabManager for
		// setPayment. A failure clears them and keeps the user on card entry with the fill-in
		// message.
		try {
			if(!FE.openTabManager.hasOpenTab()){
				FE.openTabManager.properties=NetworkHelper.getPropertiesForPaymentSetRequest(
						((ShopPopupPayWithCCFragment) getPopupFragment()).getCardHolderName(),
						((ShopPopupPayWithCCFragment) getPopupFragment()).getCardValidUntilMonth(),
						((ShopPopupPayWithCCFragment) getPopupFragment()).getCardValidUntilYear(),
						((ShopPopupPayWithCCFragment) getPopupFragment()).getCardCVV(),
						((ShopPopupPayWithCCFragment) getPopupFragment()).getCardNumber());
			} else {
				FE.openTabManager.properties=NetworkHelper.getPropertiesForPaymentSetRequestWithTab();
			}
		} catch (Exception e) {
			FE.openTabManager.properties = null;
			L.w(TAG, e.getClass().getSimpleName() + ": " + e.getMessage());
			showShopTextMessageDialogFragment(Helper.getLanguageResource(this, R.string.shop_please_fill_in, "shop.please.fill.in"));
			return;
		}
		
		// The pay-in-cash button is hidden before review, so it cannot show on the next screen.
		extraButton.setVisibility(View.GONE);	
		openReview();
	}

	/**
	 * Returns true when any card field is empty. The holder name is trimmed first, so a name made
	 * only of spaces counts as empty. getCardHolderName must not return null, or trim throws.
	 */
	private boolean isEmpty()
	{
		if ((TextUtils.isEmpty(((ShopPopupPayWithCCFragment) getPopupFragment()).getCardNumber())
				|| TextUtils.isEmpty(((ShopPopupPayWithCCFragment) getPopupFragment()).getCardValidUntilMonth())
				|| TextUtils.isEmpty(((ShopPopupPayWithCCFragment) getPopupFragment()).getCardValidUntilYear())
				|| TextUtils.isEmpty(((ShopPopupPayWithCCFragment) getPopupFragment()).getCardCVV()) || TextUtils.isEmpty(((ShopPopupPayWithCCFragment) getPopupFragment())
					.getCardHolderName().trim())) == false)
		{
			return false;
		}
		else
		{
			return true;
		}
	}
	
	/**
	 * Seven fields are required; the second street line is not checked and may stay empty.
	 */
	private boolean isDeliveryEmpty()
	{
		if ((TextUtils.isEmpty(((ShopPopupDeliveryFragment) getPopupFragment()).getFirstname())
				|| TextUtils.isEmpty(((ShopPopupDeliveryFragment) getPopupFragment()).getLastname())
				|| TextUtils.isEmpty(((ShopPopupDeliveryFragment) getPopupFragment()).getPhone())
				|| TextUtils.isEmpty(((ShopPopupDeliveryFragment) getPopupFragment()).getEmail())
				|| TextUtils.isEmpty(((ShopPopupDeliveryFragment) getPopupFragment()).getCity())
				|| TextUtils.isEmpty(((ShopPopupDeliveryFragment) getPopupFragment()).getZip())
				|| TextUtils.isEmpty(((ShopPopupDeliveryFragment) getPopupFragment()).getStreet())) == false)
		{
			return false;
		}
		else
		{
			return true;
		}
	}

	/**
	 * Only city, zip and street are checked for billing; the billing country is chosen by index
	 * and is not tested.
	 */
	private boolean isDeliveryBillingEmpty() {
		if ((TextUtils.isEmpty(((ShopPopupDeliveryFragment) getPopupFragment()).getCityB())
				|| TextUtils.isEmpty(((ShopPopupDeliveryFragment) getPopupFragment()).getZipB())
				|| TextUtils.isEmpty(((ShopPopupDeliveryFragment) getPopupFragment()).getStreetB())) == false)
		{
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * The trimmed number must pass Helper.isLuhn, then match at least one configured card type,
	 * then be accepted by the server request. Each failure uses the shared retry rule and records
	 * a SHOP_CARD_FAILURE analytics event with the order id.
	 */
	private void checkCCNumber()
	{
		final String ccn = ((ShopPopupPayWithCCFragment) getPopupFragment()).getCardNumber().trim();

		if (Helper.isLuhn(ccn) == false)
		{
			if (validationFailed == 1)
			{
				String message = Helper.getLanguageResource(this, R.string.shop_please_fill_in_valid_ccn, "shop.please.fill.in.valid.ccn") + Helper.getLanguageResource(this, R.string.shop_please_fill_in_cancelled, "shop.please.fill.in.cancelled");
				cancelPayment();
				hidePaymentProcess();
				showShopTextMessageDialogFragment(message);
			}
			else
			{

				validationFailed--;
				showShopTryAgainDialog(Helper.getLanguageResource(this, R.string.shop_please_fill_in_valid_ccn, "shop.please.fill.in.valid.ccn"));
			}

			EventManager.I.eventRegisterAnalytics(FE.orderHistoryManager.orderId() + ", not luhn number", EnumAnalyticsEventType.SHOP_CARD_FAILURE);

			return;
		}
		else
		{
			boolean found = false;

			// An empty cards list leaves found false, so every number is reported as an
			// unsupported type.
			for (CardModel card : UrlManager.I.Scm().cards)
			{
				if (card.validate(ccn))
				{
					found = true;
					break;
				}
			}

			if (!found)
			{
				if (validationFailed == 1)
				{
					String message = Helper.getLanguageResource(this, R.string.shop_please_fill_in_cctype, "shop.please.fill.in.cctype") + Helper.getLanguageResource(this, R.string.shop_please_fill_in_cancelled, "shop.please.fill.in.cancelled");
					cancelPayment();
					hidePaymentProcess();
					showShopTextMessageDialogFragment(message);
				}
				else
				{

					validationFailed--;
					showShopTryAgainDialog(Helper.getLanguageResource(this, R.string.shop_please_fill_in_cctype, "shop.please.fill.in.cctype"));
				}

				EventManager.I.eventRegisterAnalytics(FE.orderHistoryManager.orderId() + ", not supported credit card type", EnumAnalyticsEventType.SHOP_CARD_FAILURE);

				return;
			}
			else
			{
				try {
					
					FE.getApplicationQueue().add(
					 	new ShopValidateCardRequest(
							NetworkHelper.getPropertiesForCardValidationRequest(ccn),
							 new Listener<Boolean>() {

							 	@Override
						
								public void onResponse(Boolean response)
								{
									// Server approval re-enters payWithCreditCard in its second
									// phase; false is treated as a blacklisted card.
									if (((boolean) response) == true)
									{
										payWithCreditCard(true);
									}
									else
									{
										if (validationFailed == 1)
										{
											String message = Helper.getLanguageResource(ShopActivity.this, R.string.shop_please_fill_in_blacklist, "shop.please.fill.in.blacklist") + Helper.getLanguageResource(ShopActivity.this, R.string.shop_please_fill_in_cancelled, "shop.please.fill.in.cancelled");
											cancelPayment();
											hidePaymentProcess();
											showShopTextMessageDialogFragment(message);
										}
										else
										{
											String message = Helper.getLanguageResource(ShopActivity.this, R.string.shop_please_fill_in_blacklist, "shop.please.fill.in.blacklist");
											validationFailed--;
											showShopTryAgainDialog(message);
										}

										EventManager.I.eventRegisterAnalytics(FE.orderHistoryManager.orderId() + ", entered credit card is in blacklist", EnumAnalyticsEventType.SHOP_CARD_FAILURE);
									}
								}
						
							}, new ErrorListener() {
						
								@Override
						
								public void onErrorResponse(VolleyError error) {
						
									if (validationFailed == 1)
									{
										String message = Helper.getLanguageResource(ShopActivity.this, R.string.shop_please_fill_in_valid_ccn, "shop.please.fill.in.valid.ccn") + Helper.getLanguageResource(ShopActivity.this, R.string.shop_please_fill_in_cancelled, "shop.please.fill.in.cancelled");
								
										cancelPayment();
										hidePaymentProcess();
										showShopTextMessageDialogFragment(message);
									}
									else
									{
										String message = Helper.getLanguageResource(ShopActivity.this, R.string.shop_please_fill_in_valid_ccn, "shop.please.fill.in.valid.ccn");
										validationFailed--;
									
										showShopTryAgainDialog(message);
									}

									EventManager.I.eventRegisterAnalytics(FE.orderHistoryManager.orderId() + ", credit card validation against blacklist failed due server error. Request error: " + error.getMessage(), EnumAnalyticsEventType.SHOP_CARD_FAILURE);
								}
							}
						)
					);

					// Returning here means the trailing failure block below only runs when
					// building the request threw JSONException, and that case is reported as an
					// invalid number.
					return;
				} catch (JSONException e) {
				
					L.w(TAG, e.getClass().getSimpleName() + ": " + e.getMessage());
				}
			}
		}

		if (validationFailed == 1)
		{
			String message = Helper.getLanguageResource(this, R.string.shop_please_fill_in_valid_ccn, "shop.please.fill.in.valid.ccn") + Helper.getLanguageResource(this, R.string.shop_please_fill_in_cancelled, "shop.please.fill.in.cancelled");
			
			cancelPayment();
			hidePaymentProcess();
			showShopTextMessageDialogFragment(message);
		}
		else
		{

			validationFailed--;
			showShopTryAgainDialog(Helper.getLanguageResource(this, R.string.shop_please_fill_in_valid_ccn, "shop.please.fill.in.valid.ccn"));
		}

		EventManager.I.eventRegisterAnalytics(FE.orderHistoryManager.orderId() + ", not luhn number", EnumAnalyticsEventType.SHOP_CARD_FAILURE);
	}

	/**
	 * Returns true when the trimmed holder name is empty, meaning the name check failed.
	 */
	private boolean checkCCName()
	{
		if (TextUtils.isEmpty(((ShopPopupPayWithCCFragment) getPopupFragment()).getCardHolderName().trim()) == false)
		{
			return false;
		}
		else
		{
			return true;
		}
	}
	
	/**
	 * super runs first. A confirmed removal dialog drops that cart row and refreshes the cart.
	 * Timeout and unexpected-error dialogs cancel the order and close the popup. The
	 * confirm-cancel dialog closes the tab and refreshes the cart.
	 */
	@Override
	public void onDialogPositiveClick(DialogFragment dialog)
	{
		super.onDialogPositiveClick(dialog);

		if (dialog instanceof AreYouSureDialog)
		{

			FE.shopManager.removeShoppingCartRowByIndex(((AreYouSureDialog) dialog).getPosition(), 1);
			
			removePopupFragmentAndUpdateShopCartFragment();
		}
		else if (dialog instanceof PaymentTimeoutDialogFragment)
		{
			cancelPayment();
			hidePaymentProcess();
		}
		else if (dialog instanceof UnexpectedDialog)
		{
			cancelPayment();
			hidePaymentProcess();
		}
		else if (dialog instanceof ConfirmCancelDialog)
		{
			FE.openTabManager.closeTab();
			getShopCartFragment().update();
		}
	}

	/**
	 * Declining a try-again dialog ends the attempt: the order is cancelled and the popup closed.
	 * The negative button of any other dialog only reaches super.
	 */
	@Override
	public void onDialogNegativeClick(DialogFragment dialog)
	{
		super.onDialogNegativeClick(dialog);

		if (dialog instanceof ShopTryAgainDialog)
		{
			cancelPayment();
			hidePaymentProcess();
		}
	}

	/**
	 * With the flag on, the negative and extra buttons are enabled. The positive button is enabled
	 * too, unless the popup is order review while FE.AVoD_ON is false. With the flag off, all
	 * three are dimmed to 0.5 alpha, disabled and lose their listeners. The same state is then
	 * passed to the cart fragment.
	 */
	private void handleShopState(boolean Shop_ON)
	{
		if (Shop_ON)
		{
			if (FE.AVoD_ON||! ( getPopupFragment() instanceof ShopPopupOrderReviewFragment))
			{
				L.i("AVoD ON is true");
				popupPositive.setAlpha(1f);
				popupPositive.setEnabled(true);
				popupPositive.setOnClickListener(this);
			}
			
			popupNegative.setAlpha(1f);
			popupNegative.setEnabled(true);
			popupNegative.setOnClickListener(this);
			extraButton.setAlpha(1f);
			extraButton.setEnabled(true);
			extraButton.setOnClickListener(this);
		}
		else
		{
			popupPositive.setAlpha(0.5f);
			popupPositive.setEnabled(false);
			popupPositive.setOnClickListener(null);
			popupNegative.setAlpha(0.5f);
			popupNegative.setEnabled(false);
			popupNegative.setOnClickListener(null);
			extraButton.setAlpha(0.5f);
			extraButton.setEnabled(false);
			extraButton.setOnClickListener(null);
		}
		
		// Applied after both branches, so review with AVoD off keeps the positive button disabled
		// even when the shop flag is on.
		if(!FE.AVoD_ON &&getPopupFragment() instanceof ShopPopupOrderReviewFragment) {
			popupPositive.setAlpha(0.5f);
			popupPositive.setEnabled(false);
			popupPositive.setOnClickListener(null);
		}

		
		
		getShopCartFragment().handleShopState(Shop_ON);
	}

	@Override
	public void onBackPressed()
	{
		// Back is ignored while the popup is visible, so checkout can only be left through its
		// buttons or the close image.
		if (isPaymentProcessVisible() == false)
		{
			super.onBackPressed();
		}
	}

	/**
	 * Resets the retry counter to the configured maximum. The posted task creates the order
	 * without the tab flag, opens the seat step for physical goods or the delivery step otherwise,
	 * and shows the popup container.
	 */
	public void startPayment(final boolean createOrder) {
		
		validationFailed = Scm.getCardValidationMaxRetries();

		handler.post(new Runnable() {
			@Override
			public void run() {
				processOrder(false);
				
				if (FE.shopManager.hasPhysicalGoods())
					openSeatRequest();
				else
					openDeliveryRequest();
				
				showPaymentProcess();
			}
		});
	}

	/**
	 * Opens product edit for the cart row at position. The container is shown directly, and the
	 * extra button is hidden because product edit does not use it.
	 */
	public void startEditProduct(int position)
	{
		ShopPopupProductEditFragment fragment = (ShopPopupProductEditFragment) ShopPopupBaseFragment.newInstance(EnumShopFragmentType.PRODUCTEDIT, this);

		fragment.setIndex(position);

		getSupportFragmentManager().beginTransaction().replace(popupFragmentId, fragment).commit();

		popupFragmentContainer.setVisibility(View.VISIBLE);
		extraButton.setVisibility(View.GONE);
	}

	/**
	 * The local tab state is cleared before the request is queued, so it stays cleared even when
	 * the cancel request fails. The response only destroys any loader under
	 * ORDER_CANCEL_LOADER_ID.
	 */
	private void cancelPayment() {

		shouldOpenTab = false;
		newTabID = null;

		Listener<Boolean> responseListener = new Listener<Boolean>() {
			@Override
			public void onResponse(Boolean response) {
            	
            	handler.post(new Runnable() {
					@Override
					public void run() {
		            	Loader<Boolean> loader = getSupportLoaderManager().getLoader(ORDER_CANCEL_LOADER_ID);
	
		                if (loader != null) {
		                    getSupportLoaderManager().destroyLoader(ORDER_CANCEL_LOADER_ID);
		                }
					}
				});

				L.i(TAG, "OrderCancelLoader.onLoadFinished");
				L.d(TAG, "OrderCancelLoader order canceled");
            }
        };

        ErrorListener errorListener = new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
				L.d(TAG, "OrderCancelLoader not canceled because of error");
            }
        };
		
		ShopOrderCancelRequest shopOrderCancelRequest = new ShopOrderCancelRequest(responseListener, errorListener);

		FE.getApplicationQueue().add(shopOrderCancelRequest);
	}

	/**
	 * Sets COMPLETED, then posts the swap to confirmation and sets up the buttons. The positive
	 * button shows when FE.isTablet() is true; otherwise it shows only where no other action is
	 * offered. For example, with no tab, no videos, one coupon and FE.isPED() true, the extra
	 * button becomes coupon download, the negative button is hidden, and the positive button
	 * shows.
	 */
	private void completePayment() {
		FE.shopManager.setOrderStatus(EnumShopOrderStatus.COMPLETED);

		L.i(TAG, "processOrderStatus.COMPLETED");

		handler.post(new Runnable() {
			@Override
			public void run() {

							ShopPopupBaseFragment fragment = ShopPopupBaseFragment.newInstance(EnumShopFragmentType.ORDERCONFIRMATION, ShopActivity.this);
							

							getSupportFragmentManager().beginTransaction().replace(popupFragmentId, fragment).commit();
							
							
							List<String> videoIds = FE.shopManager.getVideoIds();
							int couponCount = FE.shopManager.getCouponCount();
							boolean openTabAvailable = FE.openTabManager.hasOpenTab();
							
							L.i("shopping cart has coupons: "+couponCount);
							L.i("shopping cart has videos: "+videoIds.size());
							
							if (FE.isTablet()) {
								popupPositive.setVisibility(View.VISIBLE);
							} else {
								popupPositive.setVisibility(View.GONE);
							}
							
							// With a tab, the negative button is "open tab", and the extra button
							// offers watch movie, then coupon download, else nothing.
							if(openTabAvailable) {
								popupNegative.setVisibility(View.VISIBLE);
								popupNegative.setText(Helper.getLanguageResource(ShopActivity.this, R.string.shop_open_tab, "shop.open.tab"));
								
								if(!videoIds.isEmpty()) {
									extraButton.setVisibility(View.VISIBLE);
									extraButton.setText(Helper.getLanguageResource(ShopActivity.this, R.string.shop_watch_movie, "shop.watch.movie"));
								} else if (couponCount==1 && FE.isPED()) {
									L.i("shopping cart has videos: "+couponCount+"==1???");
									extraButton.setVisibility(View.VISIBLE);
									extraButton.setText(Helper.getLanguageResource(ShopActivity.this, R.string.coupon_download, "coupon.download"));
								} else {
									L.i("shopping cart has videos: "+couponCount+"!=1???");
									extraButton.setVisibility(View.GONE);
									if (!FE.isTablet()) {
										popupPositive.setVisibility(View.VISIBLE);
									}
								}	
							} else {
								// Without a tab, videos take the extra button and a single coupon
								// takes the negative button. With no videos, the coupon takes the
								// extra button. With neither, both are hidden, and the placeholder
								// shows when FE.isTablet() is false.
								if(!videoIds.isEmpty()) {
									extraButton.setVisibility(View.VISIBLE);
									extraButton.setText(Helper.getLanguageResource(ShopActivity.this, R.string.shop_watch_movie, "shop.watch.movie"));
									
									if (couponCount == 1 && FE.isPED()) {
										popupNegative.setVisibility(View.VISIBLE);
										popupNegative.setText(Helper.getLanguageResource(ShopActivity.this, R.string.coupon_download, "coupon.download"));
									} else {
										popupNegative.setVisibility(View.GONE);
										if (!FE.isTablet()) {
											popupPositive.setVisibility(View.VISIBLE);
										}
									}
								} else if (couponCount == 1 && FE.isPED()) {
									extraButton.setVisibility(View.VISIBLE);
									extraButton.setText(Helper.getLanguageResource(ShopActivity.this, R.string.coupon_download, "coupon.download"));
									popupNegative.setVisibility(View.GONE);
									if (!FE.isTablet()) {
										popupPositive.setVisibility(View.VISIBLE);
									}
								} else {
									popupNegative.setVisibility(View.GONE);
									extraButton.setVisibility(View.GONE);
									if (!FE.isTablet()) {
										popupPositive.setVisibility(View.VISIBLE);
									}
									if (!FE.isTablet()) {
										LinearLayout buttonPlaceholder = (LinearLayout) findViewById(R.id.popup_button_placeholder);
										buttonPlaceholder.setVisibility(View.VISIBLE);
									}
								}
							}
			}
		});
	}

	/**
	 * The shop manager is reset before finish. Callers that start another activity read video or
	 * coupon data before calling this.
	 */
	private void finishCompletedPayment() {
		FE.shopManager.reset();

		finish();
	}

	protected void openEreceiptRequest() {
		ShopPopupBaseFragment fragment = ShopPopupBaseFragment.newInstance(EnumShopFragmentType.GETERECEIPT, this);

		getSupportFragmentManager().beginTransaction().replace(popupFragmentId, fragment).commit();
	}

	/**
	 * The extra button is hidden because the seat step has no extra action.
	 */
	protected void openSeatRequest() {
		ShopPopupBaseFragment fragment = ShopPopupBaseFragment.newInstance(EnumShopFragmentType.SEAT, this);

		getSupportFragmentManager().beginTransaction().replace(popupFragmentId, fragment).commit();

		extraButton.setVisibility(View.GONE);	
	}

	/**
	 * updateDelivery picks countries by index, so the country list must be loaded first. If it is
	 * empty, the country configuration is requested and the delivery screen opens on any response,
	 * whatever its Boolean value. An error shows a message instead.
	 */
	protected void openDeliveryRequest() {
		
		extraButton.setVisibility(View.GONE);	
		
		if (UrlManager.I.Scm().countries.isEmpty()) {
	
			Request<?> countryConfigurationRequest = new CountryConfigurationRequest(
					new Listener<Boolean>() {
						@Override
						public void onResponse(Boolean object) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									ShopPopupBaseFragment fragment = ShopPopupBaseFragment.newInstance(EnumShopFragmentType.DELIVERY, ShopActivity.this);
									getSupportFragmentManager().beginTransaction().replace(popupFragmentId, fragment).commit();
								}
							});
						}
					}, new ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									String message = Helper.getLanguageResource(ShopActivity.this, R.string.shop_is_invalid_email, "shop.is.invalid.email");
			
									showShopTextMessageDialogFragment(message);
								}
							});
						}
					});
			FE.getApplicationQueue().add(countryConfigurationRequest);
		} else {
			ShopPopupBaseFragment fragment = ShopPopupBaseFragment.newInstance(EnumShopFragmentType.DELIVERY, ShopActivity.this);
			getSupportFragmentManager().beginTransaction().replace(popupFragmentId, fragment).commit();
		}		
	}

	/**
	 * Sends seat and e-mail for the current order id. A true response moves to review with a tab,
	 * or to card entry without one; false does nothing. properties is null-checked only after the
	 * request has been queued.
	 */
	private void updateSeatNumberAndEmail(String seatNumber, String email) {
        JSONArray properties = null;
        try {
            properties = NetworkHelper.getPropertiesForUpdateOrderOnBoardRequest(FE.orderHistoryManager.orderId(), seatNumber, email);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        FE.getApplicationQueue().add(new ShopUpdateOrderOnBoardRequest(properties, new Listener<Boolean>() {
			
			@Override
			public void onResponse(Boolean response) {
				if (response) {
					if(FE.openTabManager.hasOpenTab()) {
						openReview();
					} else {
						openCC();
					}
				}
			}
		},new ErrorListener() {
			
			@Override
			public void onErrorResponse(VolleyError error) {

				FE.shopManager.setOrderStatus(EnumShopOrderStatus.ERROR);

				String message = Helper.getLanguageResource(ShopActivity.this, R.string.shop_please_fill_in, "shop.please.fill.in");
				
				L.i("Load final amount: "+error);

				showShopTextMessageDialogFragment(message);
				
			}
		})); 
        
        if(properties==null) {
        	L.i("Load final amount: properties == null");
        }
	}
	
	
	/**
	 * Only an order of virtual goods with both seat and e-mail empty skips the server, going
	 * straight to review or card entry. Otherwise the seat alone is sent first, and only a true
	 * reply goes on to check the e-mail and send seat and e-mail together. For example, virtual
	 * goods with seat "12C" still make the request.
	 */
	private void updateSeat() {

        final String seatNumber = ((ShopPopupSeatFragment)getPopupFragment()).getSeatNumber();
        final String email = ((ShopPopupSeatFragment)getPopupFragment()).getEmail();

		// virtual goods without seat and email skip the seat update
		if (!FE.shopManager.hasOnlyVirtualGoods() || (seatNumber.length() != 0 || email.length() != 0)) {

            JSONArray properties = null;
            try {
                properties = NetworkHelper.getPropertiesForUpdateOrderSeatRequest(FE.orderHistoryManager.orderId(), seatNumber);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Listener<Boolean> responseListener = new Listener<Boolean>() {

           		@Override
                public void onResponse(Boolean object) {
           			
            		if (object) {
            			if (email.length() != 0) {
            				// validateEmail accepts an empty string, so the e-mail stays optional;
            				// a non-empty invalid address stops the flow with a message.
            				if (!validateEmail(email)) {
            					handler.post(new Runnable() {
        							@Override
        							public void run() {
        		                        String message = email + " " + Helper.getLanguageResource(ShopActivity.this, R.string.shop_is_invalid_email, "shop.is.invalid.email");
        		
        								showShopTextMessageDialogFragment(message);
        							}
        						});
            				} else {
            					updateSeatNumberAndEmail(seatNumber, email);
            				}
            			} else {
            				updateSeatNumberAndEmail(seatNumber, email);
            			}
	                }
            	}
            };

            // A failed seat update shows the invalid-seat message on the main thread; the user
            // stays on the seat step.
            ErrorListener errorListener = new ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                	handler.post(new Runnable() {
        				@Override
        				public void run() {
                            String message = Helper.getLanguageResource(ShopActivity.this, R.string.shop_is_invalid_seat, "shop.is.invalid.seat");

        					showShopTextMessageDialogFragment(message);
        				}
        			});
                }
            };


            ShopUpdateOrderSeatRequest shopUpdateOrderSeatRequest = new ShopUpdateOrderSeatRequest(properties, responseListener, errorListener);
    		FE.addRequestToQueueWithTag(FE.getApplicationQueue(), shopUpdateOrderSeatRequest, TAG);
		} else {
			if (FE.openTabManager.hasOpenTab()) {
				openReview();
			} else {
				openCC();
			}
		}
	}
	
	/**
	 * Empty counts as valid, so an e-mail is optional wherever this check is used.
	 */
	protected boolean validateEmail(String email) {
		if (email.length() == 0)
			return true;
		else	
			return Helper.checkEmail(email); 
	}

	/**
	 * Shows card entry. When Scm.payInCashEnabled is set, the extra button becomes the pay-in-cash
	 * option handled in onClick; otherwise the extra button keeps its current visibility.
	 */
	protected void openCC() {
		ShopPopupBaseFragment fragment = ShopPopupBaseFragment.newInstance(EnumShopFragmentType.PAYWITHCREDIT, this);
		getSupportFragmentManager().beginTransaction().replace(popupFragmentId, fragment).commit();

		if(Scm.payInCashEnabled)
		{
			extraButton.setVisibility(View.VISIBLE);
			extraButton.setText(Helper.getLanguageResource(this, R.string.shop_skip_and_pay_in_cash, "shop.skip.and.pay.in.cash"));
		}
	}

	/**
	 * Fetches the order object for review. A non-null response is stored on the cart fragment with
	 * setReviewInfo before the swap to the review fragment is posted. An error marks the order
	 * ERROR and shows the fill-in message.
	 */
	protected void openReview() {
		
	    JSONArray properties = NetworkHelper.getOrderObjectRequest();
	    if(properties==null) {
        	L.i("Load final amount: properties == null");
        }
	    
	    FE.getApplicationQueue().add(new ShopOrderObjectRequest(properties, new com.android.volley.Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject object) {
				try {
					L.i("Load final amount: " + object.toString(2));
				} catch (JSONException e) {
					e.printStackTrace();
					L.i("Load final amount: JSON exception");
				}
				
				if (object != null) {
					
					getShopCartFragment().setReviewInfo(object);
					
					handler.post(new Runnable() {
						@Override
						public void run() {
							ShopPopupBaseFragment fragment = ShopPopupBaseFragment.newInstance(EnumShopFragmentType.ORDERREVEW, ShopActivity.this);
							getSupportFragmentManager().beginTransaction().replace(popupFragmentId, fragment).commit();
						}
					});
				}
			}
		},new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				FE.shopManager.setOrderStatus(EnumShopOrderStatus.ERROR);

				String message = Helper.getLanguageResource(ShopActivity.this, R.string.shop_please_fill_in, "shop.please.fill.in");
				
				L.i("Load final amount: onErrorResponce");

				showShopTextMessageDialogFragment(message);
			}
		}));
	}

	/**
	 * Cash payment sends the cash properties and, on success, clears the tab flags and the cash
	 * flag before confirmation. Card or tab payment uses the properties saved by
	 * payWithCreditCard, or tab properties when none are saved. It opens a tab only when a tab was
	 * requested and the reply carries a non-empty TabID.
	 */
	protected void setPayment() {
		if (FE.shopManager.isPayedWithCash()) {
		    JSONArray properties = null;
		    try {
		        properties = NetworkHelper.getPropertiesForPaymentWithCashRequest();
		    } catch (JSONException e) {
		    	e.printStackTrace();
		    }

			if(properties==null) 
			{
				FE.shopManager.setOrderStatus(EnumShopOrderStatus.ERROR);
				showShopTextMessageDialogFragment(Helper.getLanguageResource(this, R.string.shop_please_fill_in, "shop.please.fill.in"));
			}

			if (FE.openTabManager.openTabClicked)
			{
				L.i("Clicked is still clicked");
			}

            FE.getApplicationQueue().add(new ShopPaymentSetRequest(properties, new Listener<JSONArray>() {
				@Override
				public void onResponse(JSONArray object) {

	                try {
						object.toString(2);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					FE.openTabManager.openTabClicked = false;
					shouldOpenTab = false;
					newTabID = null;
					FE.shopManager.setPayedWithCash(false);
					completePayment();
				}
            },
            new ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
				
					FE.shopManager.setOrderStatus(EnumShopOrderStatus.ERROR);

					String message = Helper.getLanguageResource(ShopActivity.this, R.string.shop_please_fill_in, "shop.please.fill.in");
			
					L.i("setPayment", "reaches 6 for some reason");

					showShopTextMessageDialogFragment(message);
				}
            }));
		} else {
			try
			{
				L.i("setPayment", "Reaches here with opentab");
				// Saved by payWithCreditCard; tab properties are built here only when nothing was
				// saved.
				JSONArray properties = FE.openTabManager.properties;
				
				if(properties == null){
					properties = NetworkHelper.getPropertiesForPaymentSetRequestWithTab();
				}
				
				FE.getApplicationQueue().add(
					new ShopPaymentSetRequest(properties, 
						new Listener<JSONArray>() {

							@Override
							public void onResponse(JSONArray object) {

								L.i("setPayment", "reaches 1");
								
								// Every element is scanned, and a later TabID entry overwrites an
								// earlier one.
								for (int i = 0; i < object.length(); i++)
								{
									JSONObject element = object.optJSONObject(i);
									if(element.optString("Key","").equals("TabID")){
										newTabID = element.optString("Value");
										L.i(newTabID);
									}
								}
		
								if(FE.openTabManager.openTabClicked){
									shouldOpenTab = true;
								}
		
								// openTabClicked from card entry, or the shouldOpenTab flag set by
								// processOrder, together with a non-empty id decides whether a tab
								// is opened.
								if (shouldOpenTab && newTabID != null && newTabID.length() > 0)
								{
									L.i("setPayment", "reaches 2");
									FE.openTabManager.openTab(newTabID);
									L.i("setPayment", "reaches 3");
								
									if (object != null)
									{
										L.i("setPayment", "reaches 4");
										for (int i = 0; i < object.length(); i++)
										{
											L.i("setPayment", "reaches 5");
											JSONObject element = object.optJSONObject(i);
											if (element != null)
											{
												// Each matching key updates one tab field, passing
												// null for the other three. CCToken, CardHolderName,
												// CardValidDateMonth and CardValidDateYear each take
												// their own updateTab call.
												if (element.optString("Key", "").equals("CCToken"))
												{
													FE.openTabManager.updateTab(newTabID, element.optString("Value", null), null,null,null);
												} else if (element.optString("Key", "").equals("CardHolderName")){
													FE.openTabManager.updateTab(newTabID, null, element.optString("Value", null),null,null);
												} else if (element.optString("Key", "").equals("CardValidDateMonth")){
													FE.openTabManager.updateTab(newTabID, null, null,element.optString("Value", null),null);
												} else if (element.optString("Key", "").equals("CardValidDateYear")){
													FE.openTabManager.updateTab(newTabID, null, null,null,element.optString("Value", null));
												}
											}
										}
									}
								}
								// The flags and tab id are cleared after each successful payment,
								// so the next order starts without tab state.
								FE.openTabManager.openTabClicked = false;
								shouldOpenTab = false;
								newTabID = null;
								
								completePayment();
							}
						}, new ErrorListener() {
						
							@Override
						
							public void onErrorResponse(VolleyError error) {
								FE.shopManager.setOrderStatus(EnumShopOrderStatus.ERROR);

								String message = Helper.getLanguageResource(ShopActivity.this, R.string.shop_please_fill_in, "shop.please.fill.in");
						
								L.i("setPayment", "reaches 6 for some reason");

								showShopTextMessageDialogFragment(message);
							}  
						}
					));
			}
			catch (Exception e)
			{
				// A failure whose message contains the RSA size text gets an extra warning under
				// its own tag; every exception ends with the fill-in message.
				if(e.getMessage().contains("input too large for RSA cipher")) {
					L.w("CertificateRequest", "Failed to encrypt card data " + e.getClass().getSimpleName() + ": " + e.getMessage());
				}
				
				L.w(TAG, e.getClass().getSimpleName() + ": " + e.getMessage());
				showShopTextMessageDialogFragment(Helper.getLanguageResource(this, R.string.shop_please_fill_in, "shop.please.fill.in"));
			}
		}
	}

	@Override
	protected void SHOP_ON()
	{
		// Re-applies the button state when the shop is switched on.
		handleShopState(FE.Shop_ON);
	}

	@Override
	protected void SHOP_OFF()
	{
		L.i(TAG, "SHOP_OFF");

		// Any tab is closed and the cart refreshed. On the confirmation screen the payment is
		// already done, so the activity finishes. Otherwise the order is marked ERROR and
		// cancelled, and then the popup is hidden and the buttons updated from the current flag.
		FE.openTabManager.closeTab();
		getShopCartFragment().update();

		if (getPopupFragment() != null && getPopupFragment().getType() == EnumShopFragmentType.ORDERCONFIRMATION) {
			finishCompletedPayment();
		} else {
			FE.shopManager.setOrderStatus(EnumShopOrderStatus.ERROR);
			cancelPayment();
		}
		
		hidePaymentProcess();

		handleShopState(FE.Shop_ON);
	}

	@Override
	protected void AVOD_ON()
	{
		// Re-enables the extra button only on confirmation and only while FE.Shop_ON is true,
		// since there it can be the watch-movie action.
		if (getPopupFragment() != null
				&& getPopupFragment().getType() == EnumShopFragmentType.ORDERCONFIRMATION
				&& FE.Shop_ON) {
			extraButton.setAlpha(1f);
			extraButton.setEnabled(true);
			extraButton.setOnClickListener(this);
		}

	}

	@Override
	protected void AVOD_OFF()
	{
		// Disables the extra button on confirmation only when the cart holds videos; a coupon-only
		// extra button stays usable.
		if (getPopupFragment() != null
				&& getPopupFragment().getType() == EnumShopFragmentType.ORDERCONFIRMATION
				&& FE.shopManager.getVideoCountInShoppingCart() > 0) {
			extraButton.setAlpha(0.5f);
			extraButton.setEnabled(false);
			extraButton.setOnClickListener(null);
		}
	}
	
	/**
	 * Formats the step text with step and a total of 4, then highlights one of four indicators.
	 * Steps 1 and 2 also show the mandatory-info frame, while steps 3 and 4 hide it. Any other
	 * value, such as the -1 sent by hidePaymentProcess, hides both frames. For example,
	 * showStep(3) fills indicator 3, empties the other three and hides mandatory info.
	 */
	public void showStep(int step) {
		// The text is set before the switch, so values outside 1 to 4 still format it, though
		// their frame is hidden.
		popupStep.setText(String.format(Helper.getLanguageResource(this, R.string.shop_step_text, "shop.step.text"), step, 4));
		switch (step)
		{
			case 1:
			{
				popupStep.setText(String.format(Helper.getLanguageResource(this, R.string.shop_step_text, "shop.step.text"), step, 4));
				ThemeManager.setImageViewDrawable(getResources(), popupStep1, "step_image", R.drawable.theme_step_image);
				ThemeManager.setImageViewDrawable(getResources(), popupStep2, "step_image_empty", R.drawable.theme_step_image_empty);
				ThemeManager.setImageViewDrawable(getResources(), popupStep3, "step_image_empty", R.drawable.theme_step_image_empty);
				ThemeManager.setImageViewDrawable(getResources(), popupStep4, "step_image_empty", R.drawable.theme_step_image_empty);
				popupStepFrame.setVisibility(View.VISIBLE);
				mandatoryFrame.setVisibility(View.VISIBLE);
				break;
			}

			case 2:
			{
				popupStep.setText(String.format(Helper.getLanguageResource(this, R.string.shop_step_text, "shop.step.text"), step, 4));
				ThemeManager.setImageViewDrawable(getResources(), popupStep1, "step_image_empty", R.drawable.theme_step_image_empty);
				ThemeManager.setImageViewDrawable(getResources(), popupStep2, "step_image", R.drawable.theme_step_image);
				ThemeManager.setImageViewDrawable(getResources(), popupStep3, "step_image_empty", R.drawable.theme_step_image_empty);
				ThemeManager.setImageViewDrawable(getResources(), popupStep4, "step_image_empty", R.drawable.theme_step_image_empty);
				popupStepFrame.setVisibility(View.VISIBLE);
				mandatoryFrame.setVisibility(View.VISIBLE);
				break;
			}

			case 3:
			{
				popupStep.setText(String.format(Helper.getLanguageResource(this, R.string.shop_step_text, "shop.step.text"), step, 4));
				ThemeManager.setImageViewDrawable(getResources(), popupStep1, "step_image_empty", R.drawable.theme_step_image_empty);
				ThemeManager.setImageViewDrawable(getResources(), popupStep2, "step_image_empty", R.drawable.theme_step_image_empty);
				ThemeManager.setImageViewDrawable(getResources(), popupStep3, "step_image", R.drawable.theme_step_image);
				ThemeManager.setImageViewDrawable(getResources(), popupStep4, "step_image_empty", R.drawable.theme_step_image_empty);
				popupStepFrame.setVisibility(View.VISIBLE);
				mandatoryFrame.setVisibility(View.GONE);
				break;
			}

			case 4:
			{
				popupStep.setText(String.format(Helper.getLanguageResource(this, R.string.shop_step_text, "shop.step.text"), step, 4));
				ThemeManager.setImageViewDrawable(getResources(), popupStep1, "step_image_empty", R.drawable.theme_step_image_empty);
				ThemeManager.setImageViewDrawable(getResources(), popupStep2, "step_image_empty", R.drawable.theme_step_image_empty);
				ThemeManager.setImageViewDrawable(getResources(), popupStep3, "step_image_empty", R.drawable.theme_step_image_empty);
				ThemeManager.setImageViewDrawable(getResources(), popupStep4, "step_image", R.drawable.theme_step_image);
				popupStepFrame.setVisibility(View.VISIBLE);
				mandatoryFrame.setVisibility(View.GONE);
				break;
			}

			default:
			{
				popupStepFrame.setVisibility(View.GONE);
				mandatoryFrame.setVisibility(View.GONE);
				break;
			}
		}
	}

}
