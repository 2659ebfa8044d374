/*
 * Runs the delivery step of the shop popup: a form for salutation, name, phone, e-mail, shipping
 * address and an optional separate billing address. onCreateView binds the widgets, fills the
 * salutation and country spinners from language resources and the country configuration, restores
 * entries from the shop manager's delivery bundle, and applies translated titles and theme
 * colours. onActivityCreated then lays any instance state over those values. Each pause, view
 * teardown and instance-state save writes the same keyed bundle back to the shop manager, so
 * entries survive leaving and re-entering the step. An inner adapter themes spinner rows and
 * highlights the row whose position the selection listeners last recorded.
 */
package de.briredex.ife.bc.fragment.shop;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.R;
import de.briredex.ife.bc.activity.ShopActivity;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.helper.UIUtils;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.ThemeManager;
import de.briredex.ife.bc.manager.UrlManager;
import de.briredex.ife.bc.model.CountryConfigurationModel;
import de.briredex.ife.bc.model.Scm;

import java.util.ArrayList;

/**
 * Serves as its own focus listener, showing or hiding the soft keyboard; its text watcher
 * callbacks take no action.
 */
public class ShopPopupDeliveryFragment extends ShopPopupBaseFragment implements View.OnFocusChangeListener, TextWatcher {
    /**
     * Argument key under which addToBundle stores a string array and getText reads it back.
     */
    public static final String KEY_TEXT = "ShopPopupDeliveryFragment.key.text";

    // keys of the name, contact and shipping values
    public static final String KEY_SALUTATION = "salutation";
    public static final String KEY_FIRSTNAME = "firstname";
    public static final String KEY_LASTNAME = "lastname";
    public static final String KEY_PHONE = "phone";
    public static final String KEY_EMAIL = "email";
    public static final String KEY_COUNTRY = "country";
    public static final String KEY_CITY = "city";
    public static final String KEY_ZIP = "zip";
    public static final String KEY_STREET = "street";
    public static final String KEY_STREET2 = "street2B";
    
    // keys of the billing values
    public static final String KEY_COUNTRYB = "countryB";
    public static final String KEY_CITYB = "cityB";
    public static final String KEY_ZIPB = "zipB";
    public static final String KEY_STREETB = "streetB";
    public static final String KEY_STREET2B = "street2";
    /**
     * Both save methods write the checkbox state under this key; fillFields reads nothing under
     * it.
     */
    public static final String KEY_CHECKED ="checked";

    /**
     * Bundle taken from the shop manager in onCreateView and passed to fillFields when it is not
     * null.
     */
    private Bundle saved = null;
    private Bundle savedInstance = null;
    /**
     * Set in onActivityCreated and used by onFocusChange; onDestroyView checks it for null before
     * hiding the keyboard.
     */
    private InputMethodManager imm;
    /**
     * Positions recorded by the spinner listeners and compared in
     * SpinnerItemsAdapter.getDropDownView to pick the highlighted row; they start at 0, so the
     * first row is highlighted until a selection is reported.
     */
    private int selectedSalutation = 0;
    private int selectedCountry = 0;
    private int selectedCountryB = 0;


    // name, contact and shipping input fields
    private EditText firstname;
    private EditText lastname;
    private EditText phone;
    private EditText email;
    private EditText street;
    private EditText street2;
    private EditText zip;
    private EditText city;
    private Spinner country;
    private Spinner salutation;
    /**
     * One adapter per spinner; the two country adapters share one name array but carry different
     * spinner types, so each highlights only its own spinner's selection.
     */
    private SpinnerItemsAdapter spinnerArrayAdapter;
    private SpinnerItemsAdapter countryArrayAdapter;
    private SpinnerItemsAdapter countryArrayAdapterB;


    // billing input fields
    private EditText streetB;
    private EditText street2B;
    private EditText zipB;
    private EditText cityB;
    private Spinner countryB;
    private CheckBox repeatAddress;
    /**
     * Visible only while the same-address checkbox is unchecked; onClick and onResume both switch
     * it.
     */
    private LinearLayout billingAddressArea;
    
    private TextView nameAreaTitle;
    private TextView salutationTitle;
    private TextView firstnameTitle;
    private TextView lastnameTitle;
    private TextView contactAreaTitle;
    private TextView phoneTitle;
    private TextView emailTitle;
    private TextView shippingAreaTitle;
    private TextView streetTitle;
    private TextView street2Title;
    private TextView zipTitle;
    private TextView cityTitle;
    private TextView countryTitle;
    private TextView billingAddressTitle;
    private TextView streetTitleB;
    private TextView street2TitleB;
    private TextView zipTitleB;
    private TextView cityTitleB;
    private TextView countryTitleB;
    
    //getter for country code
    public String getCountryCode( String countryName){
        // Compares names ignoring case against the configured country list and returns the
        // matching entry's code, or an empty string when no entry matches; on duplicate names the
        // first match wins.
        ArrayList<CountryConfigurationModel> countries = UrlManager.I.Scm().countries;
        for( int i = 0; i < countries.size(); i++){
            if( countries.get(i).name.equalsIgnoreCase( countryName ) ){
                return countries.get(i).code;
            }
        }
        return "";
    }
    
    /**
     * Returns null when there are no arguments or when no array is stored under KEY_TEXT.
     */
    public String[] getText() {
        if( getArguments() != null ) {
            if( getArguments().getStringArray(KEY_TEXT) != null ) {
                return getArguments().getStringArray(KEY_TEXT);
            }
        }
        return null;
    }

    // initialize the input fields with saved values
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onActivityCreated runs after onCreateView has filled the fields from the shop manager,
        // so values restored here replace those.
        if( savedInstanceState != null ) {
            fillFields( savedInstanceState );
        }
        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Keeps the soft keyboard closed when the step opens; onFocusChange shows it only when a
        // field gains focus.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        ((ShopActivity) getActivity()).showStep(1);
        
     // set icon for product
        ImageView iv = ((ShopActivity) getActivity()).popupProductIcon;
        // The product icon in the activity's popup header is set through the theme manager from
        // this tag, with the bundled drawable as the default.
        String tag = "postflight";
        int defaultID = R.drawable.theme_postflight;
        ThemeManager.setImageViewDrawable(getResources(), iv, tag, defaultID);
    }
    
    // layout and style all widgets
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class inflates the layout; every widget below is looked up in the view it
        // returns.
        View v = super.onCreateView(inflater, container, savedInstanceState);
        billingAddressArea = (LinearLayout) v.findViewById(R.id.shop_billing_address_area);
        salutation = (Spinner) v.findViewById(R.id.shop_salutation_input);
        countryB = (Spinner) v.findViewById(R.id.shop_country_input_billing);
        country = (Spinner) v.findViewById(R.id.shop_country_input_shipping);

        //style the spinners and remember their selected positions

        salutation.setBackgroundColor(ThemeManager.getColor(getResources(), "color.switch.details.bg", R.color.color_switch_details_bg));

        // Each listener only stores the new position; the adapter reads it the next time it draws
        // the drop-down list.
        salutation.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            	selectedSalutation = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        country.setBackgroundColor(ThemeManager.getColor(getResources(), "color.switch.details.bg", R.color.color_switch_details_bg));

        country.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            	selectedCountry = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        countryB.setBackgroundColor(ThemeManager.getColor(getResources(), "color.switch.details.bg", R.color.color_switch_details_bg));

        countryB.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            	selectedCountryB = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Adapters are attached before any saved bundle is applied, so the stored positions passed
        // to setSelection in fillFields index into populated lists.
        setSalutationValues();
        setCountryValues();

        firstname = (EditText) v.findViewById(R.id.shop_first_name_input);
        lastname = (EditText) v.findViewById(R.id.shop_last_name_input);
        phone = (EditText) v.findViewById(R.id.shop_phone_input);
        email = (EditText) v.findViewById(R.id.shop_ereceipt_input);
        street = (EditText) v.findViewById(R.id.shop_street_input_shipping);
        street2 = (EditText) v.findViewById(R.id.shop_street2_input_shipping);
        zip = (EditText) v.findViewById(R.id.shop_zip_input_shipping);
        city = (EditText) v.findViewById(R.id.shop_city_input_shipping);
        streetB = (EditText) v.findViewById(R.id.shop_street_input_billing);
        street2B = (EditText) v.findViewById(R.id.shop_street2_input_billing);
        zipB = (EditText) v.findViewById(R.id.shop_zip_input_billing);
        cityB = (EditText) v.findViewById(R.id.shop_city_input_billing);
        repeatAddress = (CheckBox) v.findViewById(R.id.shop_same_address_checkbox);


        // Restores the entries the shop manager kept from the last save; when nothing has been
        // saved yet the fields keep their layout defaults.
        saved = FE.shopManager.getDelivery();
        if( saved != null ){
            fillFields( saved );
        }
        
        nameAreaTitle = (TextView) v.findViewById(R.id.shop_name_area_title);
        salutationTitle = (TextView) v.findViewById(R.id.shop_name_salutation_title);
        firstnameTitle = (TextView) v.findViewById(R.id.shop_first_name_title);
        lastnameTitle = (TextView) v.findViewById(R.id.shop_last_name_title);
        contactAreaTitle = (TextView) v.findViewById(R.id.shop_contact_info_area_title);
        phoneTitle = (TextView) v.findViewById(R.id.shop_phone_title);
        emailTitle = (TextView) v.findViewById(R.id.shop_email_title);
        shippingAreaTitle = (TextView) v.findViewById(R.id.shop_shipping_address_area_title);
        streetTitle = (TextView) v.findViewById(R.id.shop_street_title_shipping);
        street2Title = (TextView) v.findViewById(R.id.shop_street2_title_shipping);
        zipTitle = (TextView) v.findViewById(R.id.shop_zip_title_shipping);
        cityTitle = (TextView) v.findViewById(R.id.shop_city_title_shipping);
        countryTitle = (TextView) v.findViewById(R.id.shop_country_title_shipping);
        billingAddressTitle = (TextView) v.findViewById(R.id.shop_billing_address_area_title);
        streetTitleB = (TextView) v.findViewById(R.id.shop_street_title_billing);
        street2TitleB = (TextView) v.findViewById(R.id.shop_street2_title_billing);
        zipTitleB = (TextView) v.findViewById(R.id.shop_zip_title_billing);
        cityTitleB = (TextView) v.findViewById(R.id.shop_city_title_billing);
        countryTitleB = (TextView) v.findViewById(R.id.shop_country_title_billing);
        
        // Each title is fetched by resource id together with a language key, using the same helper
        // as the checkbox label and the spinner entries.
        nameAreaTitle.setText(Helper.getLanguageResource(getActivity(), R.string.shop_delivery_name_area_title, "shop.delivery.name.area.title"));
        salutationTitle.setText(Helper.getLanguageResource(getActivity(), R.string.shop_delivery_salutation_title, "shop.delivery.salutation.title"));
        firstnameTitle.setText(Helper.getLanguageResource(getActivity(), R.string.shop_delivery_firstname_title, "shop.delivery.firstname.title"));
        lastnameTitle.setText(Helper.getLanguageResource(getActivity(), R.string.shop_delivery_lastname_title, "shop.delivery.lastname.title"));
        contactAreaTitle.setText(Helper.getLanguageResource(getActivity(), R.string.shop_delivery_contact_area_title, "shop.delivery.contact.area.title"));
        phoneTitle.setText(Helper.getLanguageResource(getActivity(), R.string.shop_delivery_phone_title, "shop.delivery.phone.title"));
        emailTitle.setText(Helper.getLanguageResource(getActivity(), R.string.shop_delivery_email_title, "shop.delivery.email.title"));
        shippingAreaTitle.setText(Helper.getLanguageResource(getActivity(), R.string.shop_shipping_address_area_title, "shop.shipping.address.area.title"));
        streetTitle.setText(Helper.getLanguageResource(getActivity(), R.string.shop_street_title, "shop.street.title"));
        street2Title.setText(Helper.getLanguageResource(getActivity(), R.string.shop_street2_title, "shop.street2.title"));
        zipTitle.setText(Helper.getLanguageResource(getActivity(), R.string.shop_zip_title, "shop.zip.title"));
        cityTitle.setText(Helper.getLanguageResource(getActivity(), R.string.shop_city_title, "shop.city.title"));
        countryTitle.setText(Helper.getLanguageResource(getActivity(), R.string.shop_country_title, "shop.country.title"));
        billingAddressTitle.setText(Helper.getLanguageResource(getActivity(), R.string.shop_billing_address_area_title, "shop.billing.address.area.title"));
        streetTitleB.setText(Helper.getLanguageResource(getActivity(), R.string.shop_street_title, "shop.street.title"));
        street2TitleB.setText(Helper.getLanguageResource(getActivity(), R.string.shop_street2_title, "shop.street2.title"));
        zipTitleB.setText(Helper.getLanguageResource(getActivity(), R.string.shop_zip_title, "shop.zip.title"));
        cityTitleB.setText(Helper.getLanguageResource(getActivity(), R.string.shop_city_title, "shop.city.title"));
        countryTitleB.setText(Helper.getLanguageResource(getActivity(), R.string.shop_country_title, "shop.country.title"));
        // Area headings use the gray text colour and the field labels use the payment text colour.
        int textColor = ThemeManager.getColor(getResources(), "shop.payment.text.color", R.color.color_shop_payment_text);
        int textColorGray = ThemeManager.getColor(getResources(), "color.base.gray.text", R.color.color_base_gray_text);
        nameAreaTitle.setTextColor(textColorGray);
        salutationTitle.setTextColor(textColor);
        firstnameTitle.setTextColor(textColor);
        lastnameTitle.setTextColor(textColor);
        phoneTitle.setTextColor(textColor);
        emailTitle.setTextColor(textColor);
        contactAreaTitle.setTextColor(textColorGray);
        shippingAreaTitle.setTextColor(textColorGray);
        streetTitle.setTextColor(textColor);
        street2Title.setTextColor(textColor);
        zipTitle.setTextColor(textColor);
        cityTitle.setTextColor(textColor);
        countryTitle.setTextColor(textColor);
        billingAddressTitle.setTextColor(textColorGray);
        streetTitleB.setTextColor(textColor);
        street2TitleB.setTextColor(textColor);
        zipTitleB.setTextColor(textColor);
        cityTitleB.setTextColor(textColor);
        countryTitleB.setTextColor(textColor);
        repeatAddress.setTextColor(textColor);

        setupInputField(firstname);
        setupInputField(lastname);
        setupInputField(phone);
        setupInputField(email);
        setupInputField(street);
        setupInputField(street2);
        setupInputField(zip);
        setupInputField(city);
        setupInputField(streetB);
        setupInputField(street2B);
        setupInputField(zipB);
        setupInputField(cityB);

        repeatAddress.setButtonDrawable(ThemeManager.getCheckBoxStateDrawableFromKeys(getResources(), R.drawable.theme_checkbox, "checkbox", R.drawable.theme_checkbox_check, "checkbox_check"));
        repeatAddress.setText(Helper.getLanguageResource(getActivity(), R.string.shop_billing_checkbox, "shop.billing.checkbox"));

        // The checkbox is set checked on every view creation, so the billing area starts hidden;
        // onResume applies the matching visibility.
        repeatAddress.setChecked(true);
        repeatAddress.setOnClickListener( new View.OnClickListener() {
            @Override
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
            public void onClick(View v) {
                // A CheckBox toggles itself before its click listener runs, so isChecked already
                // reports the new state; unchecking reveals the billing fields.
                if(!repeatAddress.isChecked()){
                    billingAddressArea.setVisibility(View.VISIBLE);
                    // setTextDirection needs API 17, which hasJellyBeanMR1 guards at run time; the
                    // TargetApi annotation only tells lint about that guard.
                    if( UIUtils.hasJellyBeanMR1() && FE.isRTL() ) {
                        L.i("Setting layout direction");
                        countryB.setTextDirection(View.TEXT_DIRECTION_RTL);
                        cityB.setTextDirection(View.TEXT_DIRECTION_RTL);
                        zipB.setTextDirection(View.TEXT_DIRECTION_RTL);
                        streetB.setTextDirection(View.TEXT_DIRECTION_RTL);
                        street2B.setTextDirection(View.TEXT_DIRECTION_ANY_RTL);
                    }
                } else if(repeatAddress.isChecked()){
                    billingAddressArea.setVisibility(View.GONE);
                }
            }
        });
        return v;
    }

    // fill the input fields with fetched string values
    public void fillFields( Bundle saved ) {
        salutation.setSelection (saved.getInt(KEY_SALUTATION));
        firstname.setText(saved.getString(KEY_FIRSTNAME));
        lastname.setText(saved.getString(KEY_LASTNAME));
        phone.setText(saved.getString(KEY_PHONE));
        email.setText(saved.getString(KEY_EMAIL));
        country.setSelection( saved.getInt(KEY_COUNTRY) );
        city.setText(saved.getString(KEY_CITY));
        zip.setText(saved.getString(KEY_ZIP));
        street.setText(saved.getString(KEY_STREET));
        street2.setText(saved.getString(KEY_STREET2));
        countryB.setSelection( saved.getInt(KEY_COUNTRYB) );
        cityB.setText(saved.getString(KEY_CITYB));
        zipB.setText(saved.getString(KEY_ZIPB));
        streetB.setText(saved.getString(KEY_STREETB));
        street2B.setText(saved.getString(KEY_STREET2B));
    }

    // check if billing is same as shipping address
    public String getRepeatAddress() {
        // Returns the checkbox state as the text "true" or "false"; isBillingSame gives the same
        // state as a boolean.
        if(repeatAddress.isChecked()){
            return "true";
        }
        else return "false";
    }

    public boolean isBillingSame(){
        return repeatAddress.isChecked();
    }

    // getter of the delivery entered information
    public String getFirstname() {
        return firstname.getText().toString();
    }

    public String getLastname() {
        return lastname.getText().toString();
    }

    public String getPhone() {
        return phone.getText().toString();
    }

    public String getEmail() {
        return email.getText().toString();
    }

    public String getStreet() {
        return street.getText().toString();
    }
    public String getStreet2() {
        return street2.getText().toString();
    }

    public String getZip() {
        return zip.getText().toString();
    }

    public String getCity() {
        return city.getText().toString();
    }

    public String getStreetB() {
        return streetB.getText().toString();
    }

    public String getStreet2B() {
        return street2B.getText().toString();
    }

    public String getZipB() {
        return zipB.getText().toString();
    }

    public String getCityB() {
        return cityB.getText().toString();
    }

    /**
     * Returns the selected position as decimal text, e.g. position 2 gives "2"; with no selection
     * getSelectedItemPosition returns INVALID_POSITION, which gives "-1". getCountry and
     * getCountryB work the same way.
     */
    public String getSalutation() {
        return ""+salutation.getSelectedItemPosition();
    }

    public String getCountry() {
        return ""+country.getSelectedItemPosition();
    }

    public String getCountryB() {
        return ""+countryB.getSelectedItemPosition();
    }

    //getting salutation values from resources
    public void setSalutationValues(){
        // Each id is prefixed with "Salutation." to form the language key, e.g. id X gives key
        // "Salutation.X", and entry i of the spinner holds the text for salutationIds[i].
        String[] salutationIds = Scm.salutationResourceIDs;
        String[] salutations = new String[salutationIds.length];
        for(int i = 0; i < salutationIds.length; i++) {
            L.i("Salutation", "salutations id " + "Salutation."+salutationIds[i]);
            salutations[i] = Helper.getLanguageResource("Salutation."+salutationIds[i]);
            L.i("Salutation", "salutations value " + salutations[i]);
        }
        L.i("Salutation", salutations[0]);
        // Spinner type 0 makes the adapter highlight the drop-down row matching
        // selectedSalutation.
        spinnerArrayAdapter = new SpinnerItemsAdapter(getActivity(), android.R.layout.simple_spinner_item, salutations,0);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        salutation.setAdapter(spinnerArrayAdapter);
    }

    //getting country values from the configuration
    public void setCountryValues(){
        // Names are built in the same order as the configured country list, so spinner position i
        // stands for countries.get(i); getCountryCode goes back from a displayed name to its code.
        ArrayList<CountryConfigurationModel> countries = UrlManager.I.Scm().countries;
        L.i("Country size " + countries.size());
        String[] countryNames = new String[countries.size() ];
            for (int i=0; i<countries.size(); i++) {
                countryNames[i] = Helper.getLanguageResource(countries.get(i).resourceId);
                L.i("Country id " + countries.get(i).resourceId);
                L.i("Country name " + countryNames[i]);
            }
        // Type 1 ties this adapter to selectedCountry and type 2 ties the billing adapter to
        // selectedCountryB.
        countryArrayAdapter = new SpinnerItemsAdapter(getActivity(), android.R.layout.simple_spinner_item, countryNames, 1);
        countryArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        country.setAdapter(countryArrayAdapter);
        countryArrayAdapterB = new SpinnerItemsAdapter(getActivity(), android.R.layout.simple_spinner_item, countryNames, 2);
        countryArrayAdapterB.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countryB.setAdapter(countryArrayAdapterB);
        L.i("Country first " + countryNames[0]);
    }

    // save the current entries when paused
    @Override
    public void onPause() {
        // Saving on every pause keeps the shop manager's delivery bundle current while the user
        // moves between steps.
        super.onPause();
        L.d("ShopPopupBaseFragment", "onPause");
        onSaveState();
    }

    // show the billing area only if it differs from the shipping address
    @Override
    public void onResume() {
        super.onResume();
        L.d("ShopPopupBaseFragment", "onResume");
        // Mirrors the checkbox click handler so the billing area matches the checkbox after the
        // fragment returns to the foreground.
        if(!repeatAddress.isChecked()){
            billingAddressArea.setVisibility(View.VISIBLE);
        } else if(repeatAddress.isChecked()){
            billingAddressArea.setVisibility(View.GONE);
        }
    }

    //destroy fragment
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (imm != null) {
            // Closes the keyboard with this view's window token before the entries are saved.
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }
        onSaveState();
        L.d("ShopPopupBaseFragment", "onDestroyView");
    }

    //show the keyboard when a field gains focus, hide it when focus is lost
    @Override
    public void onFocusChange(final View v, final boolean hasFocus) {
        // Posting to the view's queue runs the keyboard call after the focus change has finished
        // being dispatched.
        v.post(new Runnable() {
            @Override
            public void run() {
                if (hasFocus) {
                    imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
                    L.d("ShopPopupBaseFragment", "obtainedFocus");
                }
                else {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    L.d("ShopPopupBaseFragment", "lostFocus");
                }
            }
        });
    }

    //store the text in the fragment arguments
    public void addToBundle( String[] text ) {
        // Replaces any existing arguments with a fresh bundle that holds only this array under
        // KEY_TEXT.
        L.i("Adding to arguments", " delivery Adding to arguments " + text.length);
        Bundle args = new Bundle();
        args.putStringArray(KEY_TEXT, text);
        setArguments(args);
    }

    //save current entries into the instance state and the shop manager
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the same keys as onSaveState, and also hands this bundle to the shop manager
        // before the framework stores it.
        outState.putBoolean(KEY_CHECKED,repeatAddress.isChecked());
        outState.putInt(KEY_SALUTATION, salutation.getSelectedItemPosition());
        outState.putString(KEY_FIRSTNAME, firstname.getText().toString());
        outState.putString(KEY_LASTNAME, lastname.getText().toString());
        outState.putString(KEY_PHONE, phone.getText().toString());
        outState.putString(KEY_EMAIL, email.getText().toString());
        outState.putInt(KEY_COUNTRY, country.getSelectedItemPosition());
        outState.putString(KEY_CITY, city.getText().toString());
        outState.putString(KEY_ZIP, zip.getText().toString());
        outState.putString(KEY_STREET, street.getText().toString());
        outState.putString(KEY_STREET2, street2.getText().toString());
        outState.putInt(KEY_COUNTRYB, countryB.getSelectedItemPosition());
        outState.putString(KEY_CITYB, cityB.getText().toString());
        outState.putString(KEY_ZIPB, zipB.getText().toString());
        outState.putString(KEY_STREETB, streetB.getText().toString());
        outState.putString(KEY_STREET2B, street2B.getText().toString());
        FE.shopManager.setDelivery(outState);
        super.onSaveInstanceState(outState);
    }

    //save current entries
    public void onSaveState() {
        // Builds a fresh bundle on each call, so the shop manager receives a complete snapshot of
        // the form that replaces the earlier one.
        Bundle outState = new Bundle();
        outState.putBoolean(KEY_CHECKED,repeatAddress.isChecked());
        outState.putInt(KEY_SALUTATION, salutation.getSelectedItemPosition());
        outState.putString(KEY_FIRSTNAME, firstname.getText().toString());
        outState.putString(KEY_LASTNAME, lastname.getText().toString());
        outState.putString(KEY_PHONE, phone.getText().toString());
        outState.putString(KEY_EMAIL, email.getText().toString());
        outState.putInt(KEY_COUNTRY, country.getSelectedItemPosition());
        outState.putString(KEY_CITY, city.getText().toString());
        outState.putString(KEY_ZIP, zip.getText().toString());
        outState.putString(KEY_STREET, street.getText().toString());
        outState.putString(KEY_STREET2, street2.getText().toString());
        outState.putInt(KEY_COUNTRYB, countryB.getSelectedItemPosition());
        outState.putString(KEY_CITYB, cityB.getText().toString());
        outState.putString(KEY_ZIPB, zipB.getText().toString());
        outState.putString(KEY_STREETB, streetB.getText().toString());
        outState.putString(KEY_STREET2B, street2B.getText().toString());
        FE.shopManager.setDelivery(outState);
    }

    //additional function for text watcher
    @Override
    public void afterTextChanged(Editable s) {

    }
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Shared by all three spinners; spinnerType selects which recorded position marks the
     * highlighted drop-down row.
     */
    private class SpinnerItemsAdapter extends ArrayAdapter<String> {

        /**
         * Overwritten by the constructor with 0 for salutation, 1 for shipping country or 2 for
         * billing country; any other value gets plain row colours.
         */
        int openedSpinner = -1;

        public SpinnerItemsAdapter(Context context, int textViewResourceId, String[] objects, int spinnerType)
        {
            super(context, textViewResourceId, objects);
            openedSpinner = spinnerType;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Styles the closed spinner's face: setTextSize(16) sets 16 scaled pixels and the text
            // takes the edit-text colour.
            View v = super.getView(position, convertView, parent);
            ((TextView) v).setTextSize(16);
            // If the theme colour lookup throws, the exception is swallowed and the row keeps its
            // default text colour.
            try {
                ((TextView) v).setTextColor( ThemeManager.getColor(getResources(), "shop.payment.edittext.color", R.color.color_shop_payment_edittext) );
            }
            catch( Exception e ) {

            }
            return v;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // Highlights the row matching the recorded selection for this spinner type. For type 1
            // with selectedCountry 2, row 2 gets edit-text coloured text on the switch-details
            // background, while rows 0, 1 and 3 get the payment background and payment text
            // colour.
            View v = super.getDropDownView(position, convertView, parent);
            if( openedSpinner == 0 ) {
                if (position == selectedSalutation) {
                    ((TextView) v).setTextColor(ThemeManager.getColor(getResources(), "shop.payment.edittext.color", R.color.color_shop_payment_edittext));
                    v.setBackgroundColor(ThemeManager.getColor(getResources(), "color.switch.details.bg", R.color.color_switch_details_bg));
                } else {
                    v.setBackgroundColor(ThemeManager.getColor(getResources(), "shop.payment.background.color", R.color.color_shop_payment_background));
                    ((TextView) v).setTextColor(ThemeManager.getColor(getResources(), "shop.payment.text.color", R.color.color_shop_payment_text));
                }
            }
            else if( openedSpinner == 1 ) {
                if (position == selectedCountry) {
                    ((TextView) v).setTextColor(ThemeManager.getColor(getResources(), "shop.payment.edittext.color", R.color.color_shop_payment_edittext));
                    v.setBackgroundColor(ThemeManager.getColor(getResources(), "color.switch.details.bg", R.color.color_switch_details_bg));
                } else {
                    v.setBackgroundColor(ThemeManager.getColor(getResources(), "shop.payment.background.color", R.color.color_shop_payment_background));
                    ((TextView) v).setTextColor(ThemeManager.getColor(getResources(), "shop.payment.text.color", R.color.color_shop_payment_text));
                }
            }
            else if( openedSpinner == 2 ) {
                if (position == selectedCountryB) {
                    ((TextView) v).setTextColor(ThemeManager.getColor(getResources(), "shop.payment.edittext.color", R.color.color_shop_payment_edittext));
                    v.setBackgroundColor(ThemeManager.getColor(getResources(), "color.switch.details.bg", R.color.color_switch_details_bg));
                } else {
                    v.setBackgroundColor(ThemeManager.getColor(getResources(), "shop.payment.background.color", R.color.color_shop_payment_background));
                    ((TextView) v).setTextColor(ThemeManager.getColor(getResources(), "shop.payment.text.color", R.color.color_shop_payment_text));
                }
            }
            else {
                // Spinner types other than 0, 1 and 2 draw every row with the plain payment
                // colours.
                v.setBackgroundColor(ThemeManager.getColor(getResources(), "shop.payment.background.color", R.color.color_shop_payment_background));
                ((TextView) v).setTextColor(ThemeManager.getColor(getResources(), "shop.payment.text.color", R.color.color_shop_payment_text));
            }
            return v;
        }

    } // class SpinnerItemsAdapter end
}
