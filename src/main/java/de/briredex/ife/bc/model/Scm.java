/*
 * Holds service endpoint URLs and per-instance lists of UI languages, themes, cards and countries,
 * plus process-wide tuning values kept in public static fields. Each static tuning value uses -1
 * to mean "not configured", and the matching static getter then falls back to a built-in default
 * constant. Because these values are static, whoever sets them affects every caller of the
 * getters, not just one Scm instance. Configured timeouts are multiplied by MILLISECOND, so they
 * are read as seconds and returned in milliseconds.
 */
package de.briredex.ife.bc.model;

import android.text.TextUtils;

import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.UrlManager;

import java.util.ArrayList;

public class Scm extends BaseWebTransferModel {

	public int logLevel = 0;
	protected static final int RECEIVE_BUFFER_SIZE = 8192;
	protected static final int SEND_BUFFER_SIZE = 8192;
	/**
	 * The three connection timeout defaults are already in milliseconds (20 s), unlike configured
	 * values, which the getters multiply by MILLISECOND.
	 */
	protected static final int SEND_TIMEOUT = 20000;
	protected static final int RECEIVE_TIMEOUT = 20000;
	protected static final int OPEN_TIMEOUT = 20000;
	/**
	 * The ping and reconnect defaults are returned unconverted by their getters, so they share the
	 * unit of the configured values.
	 */
	protected static final int PING_INTERVAL = 10;
	protected static final int RECONNECT_INTERVAL = 3;
	protected static final int MAX_RECONNECT_RETRIES = 3;
	protected static final int MAX_RECONNECT_CYCLE_RETRIES = 3;
	/**
	 * Returned as is by getPostInterval, with no seconds-to-milliseconds conversion.
	 */
	protected static final int POST_INTERVAL = 10000;
	protected static final int CART_VALIDATION_MAX_RETRIES = 3;
	protected static final int PAYMENT_TIMEOUT = 180; // seconds
	protected static final double PAYMENT_LIMIT = 300;
	public static boolean volumeControlEnabled = true;
	public static boolean welcomeScreenOnly = false;
	public static boolean payInCashEnabled = false;

	public static final int MILLISECOND = 1000;

	/**
	 * -1 means not configured; a configured 0 is used as is, and a configured -1 cannot be told
	 * apart from unset.
	 */
	public static int atomServiceReceiveBufferSize = -1;
	public static int atomServiceSendBufferSize = -1;
	public static int atomServiceConnectionSendTimeout = -1;
	public static int atomServiceConnectionReceiveTimeout = -1;
	public static int atomServiceConnectionOpenTimeout = -1;
	public static int atomServiceConnectionPingInterval = -1;
	public static int atomServiceConnectionReconnectInterval = -1;
	public static int atomServiceConnectionMaxReconnectRetries = -1;

	public static int atomServiceReconnectCycleDetectionMaxPeriod = -1;
	public static int atomServiceReconnectCycleDetectionMaxReconnects = -1;
	public static int atomServiceTelemetryPostInterval = -1;
	public static int cardValidationMaxRetries = -1;
	public static int paymentTimeout = -1;
	/**
	 * Compared against -1 as a double, so only exactly -1.0 selects the default.
	 */
	public static double paymentLimit = -1;
	public static String emailValidationRegex;
	public static String phoneValidationRegex;
	public static String zipValidationRegex;
	public static int maximumCardLenght = -1;

	/**
	 * Salutation resource ids
	 */
	public static String[] salutationResourceIDs;

	public static int getReceiveBufferSize() {
		return atomServiceReceiveBufferSize != -1 ? atomServiceReceiveBufferSize : RECEIVE_BUFFER_SIZE;
	}

	public static int getSendBufferSize() {
		return atomServiceSendBufferSize != -1 ? atomServiceSendBufferSize : SEND_BUFFER_SIZE;
	}

	public static int getOpenTimeout() {
		// Example: a configured 15 gives 15 * 1000 = 15000 ms, while unset gives OPEN_TIMEOUT,
		// 20000; configured values above 2147483 overflow int after the multiplication.
		return atomServiceConnectionOpenTimeout != -1 ? atomServiceConnectionOpenTimeout * MILLISECOND : OPEN_TIMEOUT;
	}

	public static int getSendTimeout() {
		return atomServiceConnectionSendTimeout != -1 ? atomServiceConnectionSendTimeout * MILLISECOND : SEND_TIMEOUT;
	}

	public static int getReceiveTimeout() {
		return atomServiceConnectionReceiveTimeout != -1 ? atomServiceConnectionReceiveTimeout * MILLISECOND
				: RECEIVE_TIMEOUT;
	}

	public static int getPingInterval() {
		return atomServiceConnectionPingInterval != -1 ? atomServiceConnectionPingInterval : PING_INTERVAL;
	}

	public static int getReconnectInterval() {
		return atomServiceConnectionReconnectInterval != -1 ? atomServiceConnectionReconnectInterval
				: RECONNECT_INTERVAL;
	}

	public static int getMaxReconnectRetries() {
		return atomServiceConnectionMaxReconnectRetries != -1 ? atomServiceConnectionMaxReconnectRetries
				: MAX_RECONNECT_RETRIES;
	}

	public static int getReconnectCycleDetectionMaxReconnects() {
		return atomServiceReconnectCycleDetectionMaxReconnects != -1 ? atomServiceReconnectCycleDetectionMaxReconnects
				: MAX_RECONNECT_CYCLE_RETRIES;
	}

	public static int getReconnectCycleDetectionMaxPeriod() {
		// A configured period is multiplied by MILLISECOND; otherwise the period is the effective
		// receive timeout times the effective maximum reconnects, plus one second. With all
		// defaults that is 20000 * 3 + 1000 = 61000 ms; with a configured receive timeout of 30 it
		// is 30000 * 3 + 1000 = 91000 ms.
		return atomServiceReconnectCycleDetectionMaxPeriod != -1 ? atomServiceReconnectCycleDetectionMaxPeriod
				* MILLISECOND : ((getReceiveTimeout() * (getReconnectCycleDetectionMaxReconnects())) + MILLISECOND);
	}

	public String atomServiceUrl;
	public String atomServiceScmUrl;
	public String atomServiceCatalogUrl;
	public String atomServiceFrontendSettingsUrl;
	public String atomServiceFlightSessionSettingsUrl;
	public String atomServiceTelemetryUrl;
	public String atomServiceSearchUrl;
	public String atomServiceShopUrl;
	public String atomServiceChatUrl;
	public String atomServiceNewsUrl;
	public String atomServiceHtmlUrl;
	public String atomServiceHtmlResoucesUrl;
	public String atomServiceVideoUrl;
	public String atomServiceImageUrl;
	public String atomServiceDrmUrl;
	/**
	 * These instance lists start empty, so the lookups below can iterate them directly.
	 */
	public ArrayList<LanguageModel> uiLanguages = new ArrayList<LanguageModel>();
	public ArrayList<ThemeModel> themes = new ArrayList<ThemeModel>();
	public ArrayList<CardModel> cards = new ArrayList<CardModel>();
	public String domain;
	public ParentControlModel parentControlModule;
	public ArrayList<CountryConfigurationModel> countries = new ArrayList<CountryConfigurationModel>();

	public static int getPostInterval() {
		return atomServiceTelemetryPostInterval != -1 ? atomServiceTelemetryPostInterval : POST_INTERVAL;
	}

	public static int getPaymentTimeout() {
		// Both branches convert to milliseconds: unset gives 180 * 1000 = 180000 ms.
		return paymentTimeout != -1 ? paymentTimeout * MILLISECOND : PAYMENT_TIMEOUT * MILLISECOND;
	}

	public static double getPaymentLimit() {
		// Falls back to 300 when unset; the value is returned unconverted.
		return paymentLimit != -1 ? paymentLimit : PAYMENT_LIMIT;
	}

	public static int getCardValidationMaxRetries() {
		return cardValidationMaxRetries != -1 ? cardValidationMaxRetries : CART_VALIDATION_MAX_RETRIES;
	}

	@Override
	public String toString() {
		// Logs the raw static values, so unset ones show as -1 rather than the defaults the
		// getters return; salutation ids are logged only as a count.
		L.d(
				this.domain + " \n" + this.atomServiceUrl + " \n"
						+ this.atomServiceScmUrl + " \n" + this.atomServiceCatalogUrl
						+ " \n" + this.atomServiceFrontendSettingsUrl + " \n" + this.atomServiceFlightSessionSettingsUrl + " \n" + this.atomServiceTelemetryUrl
						+ " \n" + this.atomServiceSearchUrl + " \n" + this.atomServiceShopUrl
						+ " \n" + this.atomServiceChatUrl + " \n"
						+ this.atomServiceNewsUrl + " \n" + this.atomServiceHtmlUrl + " \n"
						+ this.atomServiceHtmlResoucesUrl + " \n" + atomServiceVideoUrl + " \n" + atomServiceImageUrl + " \n" + atomServiceDrmUrl + " \n Retries: " + atomServiceConnectionMaxReconnectRetries + " \n ReceiveBufferSize: "
						+ atomServiceReceiveBufferSize + " \n SendBufferSize: " + atomServiceSendBufferSize + " \n OpenTimeout: " + atomServiceConnectionOpenTimeout
						+ " \n SendTimeout: " + atomServiceConnectionSendTimeout + " \n ReceiveTimeout: " + atomServiceConnectionReceiveTimeout + " \n PingInterval: " + atomServiceConnectionPingInterval
						+ " \n ReconnectInterval: " + atomServiceConnectionReconnectInterval + " \n PostInterval: " + atomServiceTelemetryPostInterval + " \n CycleDetectionMaxPeriod: " + atomServiceReconnectCycleDetectionMaxPeriod + " \n CycleDetectionMaxReconnects: " + atomServiceReconnectCycleDetectionMaxReconnects
						+ " \n CardValidationMaxTrials: " + cardValidationMaxRetries + " \n PaymentTimeout: "
						+ paymentTimeout + " \n PaymentLimit: " + paymentLimit + " \n EmailValidationRegex: " + emailValidationRegex + " \n PhoneValidationRegex: " + phoneValidationRegex
						+ " \n ZipValidationRegex: " + zipValidationRegex + " \n SalutationResourceIDs: " + (salutationResourceIDs != null ? salutationResourceIDs.length : 0) + " \n PayInCashEnabled: " + payInCashEnabled);

		for (LanguageModel lang : this.uiLanguages) {
			// Called for its logging side effect; the returned string is discarded.
			lang.toString();
		}
		return super.toString();
	}

	public LanguageModel getLangByGui(String locale) {
		// Linear search that returns the first language whose guiLanguage equals locale ignoring
		// case, or null if none does; a null locale matches nothing because equalsIgnoreCase
		// returns false for null.
		for (int i = 0; i < uiLanguages.size(); i++) {
			if (uiLanguages.get(i).guiLanguage.equalsIgnoreCase(locale)) {
				return uiLanguages.get(i);
			}
		}
		return null;
	}

	/**
	 * Checks if particular language is in the current list of available UI languages
	 * 
	 * @param locale The locale of the language which should be checked for presence
	 * @return True if is available and false otherwise
	 */
	public boolean isLanguagePresent(String locale) {
		// Uses the same comparison as getLangByGui; an empty or null list gives false.
		if (uiLanguages != null && uiLanguages.size() > 0) {
			for (int i = 0; i < uiLanguages.size(); i++) {
				if (uiLanguages.get(i).guiLanguage.equalsIgnoreCase(locale)) {
					return true;
				}
			}
		} 
		return false;
	}
	
	/**
	 * Returns the resource folder of the theme with the given id
	 * @param themeId The id of the theme
	 * @return Theme path, or null if no theme has this id
	 */
	public String getPathForThemeId(String themeId){
		String ret = null;
		// TextUtils.isEmpty treats null and "" alike, so both return null; ids are compared
		// case-sensitively and the first match wins.
		if(!TextUtils.isEmpty(themeId) && themes != null && themes.size() > 0 ){
			for(ThemeModel t : themes){
				if(themeId.equals(t.id)){
					// The theme's path is resolved through UrlManager before it is returned.
					ret = UrlManager.I.getResourceFolder(t.path);
				break;
				}
			}
		}
		return ret;
	}
}
