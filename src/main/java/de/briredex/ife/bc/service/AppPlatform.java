/*
 * Keeps one long-lived HTTP connection open to a settings source and turns each message it
 * receives into changes to the shared FE state and into broadcasts for the app. onCreate creates
 * the binder and starts SocketPersistentThread. That thread's run loop connects and reads frames,
 * each a four-byte little-endian length followed by a UTF-8 JSON body, and passes every body other
 * than the ping to parseMessage. parseMessage deserializes the body with a lazily built shared
 * ObjectMapper and dispatches on each property key; chat notifications also go to
 * parseChatMessage. onTaskRemoved and onDestroy stop the loop by clearing the thread's isRunning
 * flag, and the thread stops the service itself when it gives up. Music playback is paused and
 * resumed around public announcements through the static flag shouldMusicServiceContinuePlaying.
 */
package de.briredex.ife.bc.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.R;
import de.briredex.ife.bc.activity.App;
import de.briredex.ife.bc.enums.EnumAnalyticsEventType;
import de.briredex.ife.bc.enums.EnumChatMessageEvents;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.EventManager;
import de.briredex.ife.bc.manager.UrlManager;
import de.briredex.ife.bc.model.AppPlaformMessage;
import de.briredex.ife.bc.model.ChatClientModel;
import de.briredex.ife.bc.model.ChatMessageModel;
import de.briredex.ife.bc.model.CrewMessage;
import de.briredex.ife.bc.model.KeyValuePair;
import de.briredex.ife.bc.model.Scm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bound clients reach the running instance through AppPlatformBinder. All message handling is
 * static and is called from the socket thread, so the FE fields it writes change on that thread,
 * not on the main thread.
 */
public class AppPlatform extends Service {
	private static final String TAG = "AppPlatform";
	
    /**
     * Number of bytes in the length prefix of each frame; run reads exactly this many bytes and
     * combines them as a little-endian integer.
     */
    protected static final int LENGTH_BUFFER_SIZE = 4;
    
    /**
     * The only reader thread. It is created in onCreate and set to null once onTaskRemoved or
     * onDestroy has asked it to stop.
     */
    private SocketPersistentThread mThread;
    
	/**
	 * connect compares these status lines against the whole header block with a substring test.
	 * Only 200 counts as success, 401 and 403 ask for new authentication, and every other response
	 * gives result 3.
	 */
	private static final String RESPONSE_CODE_200 = "HTTP/1.1 200 OK";
    private static final String RESPONSE_CODE_401 = "HTTP/1.1 401 Unauthorized";
    private static final String RESPONSE_CODE_403 = "HTTP/1.1 403 Forbidden";
    private static final String RESPONSE_CODE_404 = "HTTP/1.1 404 Not Found";
    private static final String RESPONSE_CODE_503 = "HTTP/1.1 503 Service Unavailable";
    private static final String RESPONSE_CODE_500 = "HTTP/1.1 500 Internal Server Error";
	
	public static final String EXTRA_VALUE="AppPlatform.extra";
    
	private AppPlatformBinder mBinder = null;
	/**
	 * One shared mapper, created on first use by getMapper and reused for message bodies and for
	 * the nested CrewMessage JSON.
	 */
	private static ObjectMapper mapper;	
	
	/**
	 * Set only when a PA pauses music that was playing or preparing, so the end of that PA resumes
	 * playback only in that case; it is cleared once the PA end has been handled.
	 */
	private static boolean shouldMusicServiceContinuePlaying;
	
	@Override
	public void onCreate() {
		super.onCreate();

		L.d("AppPlatform service created");
		
		mBinder = new AppPlatformBinder();
		
		// The connection thread starts when the service is created, whether it was started or only
		// bound, so binding alone opens the socket.
		setupSocketThread();
	}

	private void setupSocketThread() {
		mThread = new SocketPersistentThread(this);
		mThread.start();		
	}

	/** The service is starting, due to a call to startService() */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Uses the default restart behaviour and ignores the intent; the connection already
		// started in onCreate.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		L.i("AppPlatform onTaskRemoved");
		
		super.onTaskRemoved(rootIntent);
		
		// stop the thread
		if(mThread != null && mThread.isRunning){
			if(mThread.isConnected){
				mThread.disconnect();
			}
			mThread.isRunning = false;
			mThread = null;
		}
		// stopSelf leads to onDestroy. By then mThread is already null, so the thread cleanup
		// there is skipped.
		stopSelf();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		L.i("AppPlatform onDestroy called");
		
		// stop the thread
		if(mThread != null && mThread.isRunning){
			if(mThread.isConnected){
				mThread.disconnect();
			}
			mThread.isRunning = false;
			mThread = null;
		}
		mBinder = null; // release binder for gc
		
		super.onDestroy();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Returns null once onDestroy has released the binder.
		return mBinder;
	}

	/**
	 * Hands in-process clients the service object itself, so they can call it directly without
	 * IPC.
	 */
	public class AppPlatformBinder extends Binder {
		public AppPlatform getService() {
			return AppPlatform.this;
		}
	}
	
	/**
	 * Creates the mapper on first use. It ignores JSON fields the model classes lack, treats an
	 * empty string as null for object targets, and maps JSON arrays to Lists rather than Java
	 * arrays.
	 */
	private static ObjectMapper getMapper()	{
		if(mapper == null){
			mapper = new ObjectMapper();
			mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);		
			mapper.configure(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT, true);
			mapper.configure(DeserializationFeature.USE_JAVA_ARRAY_FOR_JSON_ARRAY, false);
		}
		return mapper;
	}	

    @SuppressLint("NewApi")
	protected static void parseMessage(Context context, final String message)
                                                        throws JSONException,
                                                               JsonParseException,
                                                               JsonMappingException,
                                                               IOException
    {
    	long startTime = System.nanoTime();
    	
    	// A malformed body throws JsonParseException or JsonMappingException. Both are
    	// IOExceptions, so run's loop catches and logs them and then goes on reading.
    	AppPlaformMessage messageObj = getMapper().readValue(message,AppPlaformMessage.class);
    	L.i(message);

    	long objectParsingElapsedTime = System.nanoTime() - startTime;			
    	L.d("LoadingTime", "message object parsing completed in " + String.valueOf(TimeUnit.MILLISECONDS.convert(objectParsingElapsedTime, TimeUnit.NANOSECONDS)));	
    	
    	L.i("Message", "messageObj = " + messageObj + " messageObj.Recipients[" + messageObj.Recipients + "] == FE.clientId()[" + FE.clientId() + " || Global]");
    	
		// A message is handled when its Recipients equals this client's id or "Global"; both
		// comparisons ignore case.
		if(messageObj != null && messageObj.Recipients.equalsIgnoreCase(FE.clientId()) || messageObj.Recipients.equalsIgnoreCase("Global") ) {
			if(messageObj.Properties != null && messageObj.Properties.size() > 0) {
				// Chat notifications go to parseChatMessage first. Their properties then still
				// pass through the key loop below, where keys that match no branch have no effect.
				if("Chat/Notification".equalsIgnoreCase(messageObj.MessagePath)) {
					L.d(TAG, "chat message received. Will be parsed soon.");
					parseChatMessage(context, messageObj.Properties);
				}
				
				// Each key is tested against every branch in turn with separate ifs. A property
				// therefore runs only the block whose key it matches, and properties take effect
				// in list order.
				for (KeyValuePair property : messageObj.Properties) {
					///						AVoD						///
					
					L.i("KeyValuePair = " + property);
					
					// Any case of "On" turns AVoD on and any other value turns it off. The
					// timestamp, the music stop and the broadcast happen only on a real change, so
					// a repeated state is ignored.
					if("AVoD".equals(property.Key)) {
						boolean on = "On".equalsIgnoreCase(property.Value);
						
						L.d(TAG, "AVoD: "+String.valueOf(on));
						
						if(FE.AVoD_ON != on){

							// Store the timestamp of the AVoD state change
							FE.AvodChangeReceiveTimestamp = System.currentTimeMillis();
							
							FE.AVoD_ON = on;
							// stop MusicService if needs
							stopMusicService(FE.AVoD_ON, context);
							
							LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("de.briredex.ife.action.avod.state.changed"));	
						}
					}
					
					///						AC-TYPE-ID					///
					
					if("AC-TYPE-ID".equals(property.Key)) {
						String value = property.Value;
						
						L.d(TAG, "AC-TYPE-ID: "+value);
						
						// For these plain string settings the setter runs only when the value
						// differs, so repeated values cause no writes.
						if (!FE.AcTypeId().equals(value)) {
							FE.setAcTypeId(value);
						}
					}
					
					///						AC-TAIL-NUMBER				///
					
					if("AC-TAIL-NUMBER".equals(property.Key)) {
						String value = property.Value;
						
						L.d(TAG, "AC-TAIL-NUMBER: "+value);
						
						if (!FE.AcTileNumber().equals(value)) {
							FE.setAcTileNumber(value);
						}	
					}
										
					///						PHASE-OF-FLIGHT				///
					
					if("PHASE-OF-FLIGHT".equals(property.Key)) {
						String value = property.Value;
						
						L.d(TAG, "PHASE-OF-FLIGHT: "+value);
						
						if (!FE.PhaseOfFlight().equals(value)) {
							FE.setPhaseOfFlight(value);
						}
					}
					
					///						ORIGIN						///
					
					if("ORIGIN".equals(property.Key)) {
						String value = property.Value;
						
						L.d(TAG, "ORIGIN: "+value);
						
						if (!FE.origin().equals(value)) {
							FE.setOrigin(value);
						}
					}
					
					///						DESTINATION					///
					
					if("DESTINATION".equals(property.Key)) {
						String value = property.Value;
						
						L.d(TAG, "DESTINATION: "+value);
						
						if (!FE.destination().equals(value)) {
							FE.setDestination(value);
						}
					}
											
					///						BoardConnect						///
					
					if("BoardConnect".equals(property.Key)) {
						boolean newState = "On".equalsIgnoreCase(property.Value);
						
						L.d(TAG, "BoardConnect: "+String.valueOf(newState));
						
						if(FE.boardConnect_ON != newState){
							FE.boardConnect_ON = newState;
							
							// stop MusicService if needs
							stopMusicService(FE.boardConnect_ON, context);	

							// Notify the App about the state change
							context.sendBroadcast(new Intent(FE.ACTION_BOARDCONNECT_ON_OFF_CHANGED));
						}
					}
					
					///						SESSION-ID						///
					
					if("SESSION-ID".equals(property.Key)) {
						String value = property.Value;
						
						L.d(TAG, "SESSION-ID: "+value);
						
						if (!FE.flightSessionId().equals(value)) {
							FE.setFlightSessionId(value);
						}
					}					
					
					///						FLIGHT-NUMBER						///
					
					if("FLIGHT-NUMBER".equals(property.Key)) {
						String value = property.Value;
						
						L.d(TAG, "FLIGHT-NUMBER: "+value);
						
						if (!FE.flightNumber().equals(value)) {
							FE.setFlightNumber(value);
						}
					}
					
					///						CurrentFlightDay						///
					
					if("DATE".equals(property.Key)) {
						String value = property.Value;
						
						L.d(TAG, "CurrentFlightDay: "+value);
						
						if (!FE.flightDate().equals(value)) {
							FE.setFlightDate(value);
						}
					}

					///						Shopping						///
					
					if("Shopping".equals(property.Key)) {
						
						// Store the timestamp of the shop state change
						FE.ShopChangeReceiveTimestamp = System.currentTimeMillis();
						
						FE.Shop_ON = "On".equalsIgnoreCase(property.Value);
						
						// Close shop tab
						if(!FE.Shop_ON && FE.openTabManager.hasOpenTab()) {
							FE.openTabManager.closeTab();		
						}
						
						LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("de.briredex.ife.action.shop.state.changed"));
						
						L.d(TAG, "Shopping: "+String.valueOf(FE.Shop_ON));
					}	
										
					///						News						///
					
					if("News".equals(property.Key)) {
						FE.News_ON = "On".equalsIgnoreCase(property.Value);
						
						LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("de.briredex.ife.action.news.state.changed"));
						
						L.d(TAG, "News: "+property.Value);
					}	
														
					///						Chat						///
					
					if("Chat".equals(property.Key)) {
						FE.ChatChangeReceiveTimestamp = System.currentTimeMillis();
						
						FE.Chat_ON = "On".equalsIgnoreCase(property.Value);									
						
						LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("de.briredex.ife.action.chat.state.changed"));
						
						L.d(TAG, "Chat: "+property.Value);
					}	
														
					///						PA						///
					
					if("PA".equals(property.Key)) {
						// "on" is matched ignoring case. An acknowledgement goes out for every PA
						// property before the change check, so repeated states are still
						// acknowledged.
						boolean pa = "on".equalsIgnoreCase(property.Value);						
												
						EventManager.I.eventRegisterAcknowledge(messageObj.MessagePath, property.toString(), messageObj.CreatorTimestamp, messageObj.ID);
						
						if(FE.PublicAnnouncementInProgress != pa){
							FE.PublicAnnouncementInProgress = pa;
							
							//do pause if needs 
							togglePlayPauseMusicService(context);	
							
							LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(new Intent("de.briredex.ife.action.pa.state.changed"));
							
							// The analytics event is recorded only on a real PA change, with PA_ON
							// or PA_OFF taken from the new state.
							EventManager.I.eventRegisterAnalytics(Helper.timeStamp(), FE.PublicAnnouncementInProgress ? EnumAnalyticsEventType.PA_ON : EnumAnalyticsEventType.PA_OFF);
						}
						
						L.d(TAG, "PA state: "+property.Value+" IFE.state: "+FE.PublicAnnouncementInProgress);
					}	
					
					///						CurrentTheme						///
					
					if("CurrentTheme".equals(property.Key)) {								
						L.d(TAG, "Theme name recieved : "+property.Value+" / "+FE.themeName()+" IFE.IsThemeNameRecieved: " + FE.IsThemeNameRecieved);
						
			            EventManager.I.eventRegisterAcknowledge(messageObj.MessagePath, property.toString(), messageObj.CreatorTimestamp, messageObj.ID);

						// When the first theme name arrives, the received and wait flags are set
						// without a broadcast. Later names that differ send ACTION_THEME_CHANGED.
						// If the first name already equals FE.themeName(), neither flag is
						// touched.
						if(!FE.themeName().equals(property.Value)){
							FE.setThemeName(property.Value);
						
							// Notify the App about the theme change if a theme name was already received
							if(FE.IsThemeNameRecieved) {
								FE.IsThemeNameRecieved = true;
								
								context.sendBroadcast(new Intent(FE.ACTION_THEME_CHANGED));
							} else {	
								FE.waitForThemeName = false;
								FE.IsThemeNameRecieved = true;
								
								L.d(TAG, "Theme name recieved : "+property.Value+" IFE.IsThemeNameRecieved: " + FE.IsThemeNameRecieved);							
							}
						}
					}	
					
					///						CurrentInstance/CatalogInstance						///
					
					if("CurrentInstance".equals(property.Key) || "CatalogInstance".equals(property.Key)) {						
						if(!FE.receivedInstanceName().equals(property.Value)){
							FE.setReceivedInstanceName(property.Value);
							
							L.i("FE.setReceivedInstanceName(value) = " + property.Value + " in AppPlatform");
						}
						
						FE.IsInstanceNameRecieved = true;
						
						L.i("FE.IsInstanceNameRecieved = " + FE.IsInstanceNameRecieved + " in AppPlatform");
						
						LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(new Intent(FE.ACTION_INSTANCE_NAME_RECIEVED));	
					}	
					
					///						SESSION-START						///
					
					if("SESSION-START".equals(property.Key)) {						
						context.sendBroadcast(new Intent(FE.ACTION_NEW_SESSION_START));
					}
										
					///						HasEPD						///
					
					if("HasEPD".equals(property.Key)) {								
						// HasEPD is taken only while FE.waitForHasEPD is set and is ignored
						// afterwards. Here "On" is case-sensitive, and the broadcast is sent only
						// if a language has already been selected.
						if(FE.waitForHasEPD) {					
							FE.hasEPD = "On".equals(property.Value);	
							FE.IsHasEPDRecieved = true;
							FE.waitForHasEPD = false;
							
							if(FE.IsLanguageSelected) {
								LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(new Intent(FE.ACTION_HAS_EPD_RECIEVED));	
							}
						}
						
						L.d(TAG, "HasEPD recieved : "+property.Value+" and we are" + (FE.waitForHasEPD ? "" : " not ") +" waiting for it");
					}
					
					///						IfeUri						///
					
					if("IfeUri".equals(property.Key)) {						
						// IfeUri and ForcedShopOrder are acted on only while the app shows
						// navigation. Otherwise they are dropped, and IfeUri is not acknowledged.
						if(FE.applicationState == App.AppState.NAVIGATION_SHOW) {
							EventManager.I.eventRegisterAcknowledge(messageObj.MessagePath, property.toString(), messageObj.CreatorTimestamp, messageObj.ID);
							
							FE.IfeItemReceiveTimestamp = System.currentTimeMillis();
							
							FE.IfeItemLink = Helper.getIfeItemProperURI(property.Value);						
							
							LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(FE.ACTION_IFE_ITEM_CHANGED));
						}
					}
										
					///						ForcedShopOrder						///
					
					if("ForcedShopOrder".equals(property.Key)) {			
						if(FE.applicationState == App.AppState.NAVIGATION_SHOW) {
							
							LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(FE.ACTION_CREW_INITIAL_ORDER));	
						}		
					}
							
					///						CrewMessage						///
												
					if("CrewMessage".equals(property.Key)) {				
						
						// The acknowledgement JSON is built by hand. JSONObject.quote turns the
						// value into an escaped JSON string literal, so a value such as {"Type":1}
						// is embedded as "{\"Type\":1}" and its quotes do not break the payload.
						EventManager.I.eventRegisterAcknowledge(messageObj.MessagePath, "{\"Key\":\""+property.Key+"\", \"Value\":" + JSONObject.quote(property.Value) + "}", messageObj.CreatorTimestamp, messageObj.ID);
						
						// The property value is itself JSON and is read into a CrewMessage with
						// the same mapper.
						CrewMessage crewMessage	= getMapper().readValue(property.Value,CrewMessage.class);
						
						if(crewMessage != null) {
							// A link that is empty or the literal text "null" is stored as null.
							FE.LiveTickerLink = TextUtils.isEmpty(crewMessage.Link) || "null".equalsIgnoreCase(crewMessage.Link) ? null : crewMessage.Link;
							
							// An empty message text returns from parseMessage itself, so
							// properties after this one in the same message are not processed.
							if(TextUtils.isEmpty(crewMessage.MessageText)){ 
								return;
							}
							
							// Type 0 drives the live ticker and type 1 queues a text message.
							// Other types change nothing beyond the link set above and the log
							// line.
							switch(crewMessage.Type) {

							case 0:

								// The literal text "null" clears the ticker, its message and its
								// link, and the same ticker broadcast tells the app.
								if("null".equalsIgnoreCase(crewMessage.MessageText)) {

									FE.LiveTickerInProgress = false;
									FE.LiveTickerMessage = null;
									FE.LiveTickerLink = null;

									Intent intent = new Intent("de.briredex.ife.action.live.ticker.recieved");
									LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);

								} else {

									FE.LiveTickerInProgress = true;

									// Text that starts with "CrewMessages." is looked up as a key
									// in FE.CurrentTexts and replaced by the matching text. If the
									// key is not there, the key itself is shown.
									if(crewMessage.MessageText.startsWith("CrewMessages.")) {
										if(FE.CurrentTexts.containsKey(crewMessage.MessageText)) {
											crewMessage.MessageText = FE.CurrentTexts.get(crewMessage.MessageText);
										}
									}

									FE.LiveTickerMessage = crewMessage.MessageText;

									Intent intent = new Intent("de.briredex.ife.action.live.ticker.recieved");
									LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
								}

								break;
								
							case 1:	

								 Intent intent = new Intent("de.briredex.ife.action.text.message.recieved");
							
								// Queue the text for the notification popup
								FE.messageBuffer.addMessage(crewMessage.MessageText);
								
								// Notify the App about the new text message
								LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
					
								break;
							}
															
							L.d(TAG, "Crew message recieved: "+crewMessage.MessageText + " type: "+crewMessage.Type);
						}
					}
					
					///						ForcedMediaID						///
					
					if("ForcedMediaID".equals(property.Key)) {	
						L.i(TAG, "AppPlatform. ForcedMediaID. value is boolean null: " + String.valueOf(property.Value == null));
						L.i(TAG, "AppPlatform. ForcedMediaID. value is string null: " + String.valueOf("null".equalsIgnoreCase(property.Value)));
						
						// An empty value, a null value or the literal "null" ends forced playback;
						// the timestamp -1 then marks that there is none. The broadcast is sent in
						// both cases.
						if(!TextUtils.isEmpty(property.Value) && !"null".equalsIgnoreCase(property.Value)) {
							
							L.i(TAG, "AppPlatform. ForcedMediaID. Setting value to new value: " + property.Value); 
							
							FE.ForcedVideoPlaybackInProgress = true;		
							
							FE.ForcedVideoItemId = property.Value;
							FE.ForcedVideoReceiveTimestamp = System.currentTimeMillis();
						} else {

							L.i(TAG, "AppPlatform. ForcedMediaID. Setting value to null"); 
							
							FE.ForcedVideoPlaybackInProgress = false;		
							
							FE.ForcedVideoItemId = null;
							FE.ForcedVideoReceiveTimestamp = -1L;
						}	
												
						// Receivers must match this action string exactly as written.
						LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(new Intent("de.briredex.ifeaction.forced.video.playback"));	
					}						
					
					///						Map						///
					
					if("Map".equals(property.Key)) {
						// Map, Games and eJournals store the flag and broadcast on every property,
						// even when the state is unchanged.
						boolean map_ON = "On".equalsIgnoreCase(property.Value);
						
						if(FE.map_ON != map_ON)
							FE.map_ON = map_ON;
						
						LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(new Intent("de.briredex.ifeaction.html.app.map.state.changed"));
					}	
					
					///						Games						///
					
					if("Games".equals(property.Key)) {
						boolean games_ON = "On".equalsIgnoreCase(property.Value);
						
						if(FE.games_ON != games_ON)
							FE.games_ON = games_ON;
						
						LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(new Intent("de.briredex.ifeaction.html.app.games.state.changed"));
					}
					
					///						eJournals						///
					
					if("eJournals".equals(property.Key)) {
						boolean eJournals_ON = "On".equalsIgnoreCase(property.Value);
						
						if(FE.eJournals_ON != eJournals_ON)
							FE.eJournals_ON = eJournals_ON;
						
						LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(new Intent("de.briredex.ifeaction.html.app.ejournals.state.changed"));
					}
				}//end for
			}
		} else {
			L.w(TAG, "Message object wasn't parsed correctly!!!");
		}
	}
	
	/**
	 * Flattens the properties into a map, where a repeated key keeps its last value, and then
	 * picks one branch by the "Event" value; an unknown event does nothing. Messages built here
	 * carry the local time formatted as HH:mm.
	 */
	private static void parseChatMessage(Context context, List<KeyValuePair> properties) throws JSONException {
		Map<String, String> parsedProperties = new HashMap<String, String>();
		for (KeyValuePair property : properties) {
			parsedProperties.put(property.Key, property.Value);
		}
		
		String event = parsedProperties.get("Event");
		
		String chatId = null, clientId = null;
		
		// A join notice is stored for the chat in any case, but the broadcast is sent only when
		// that chat is the active room.
		if(EnumChatMessageEvents.CLIENT_JOINED.event().equals(event)){
			chatId = parsedProperties.get("ChatID");
			
			ChatMessageModel msg = new ChatMessageModel();
			msg.chatId = chatId;
			msg.isChatLeft = true;
			msg.isChatClosed = false;
			msg.message = Helper.getLanguageResource(context, R.string.chat_client_joined, "chat.client.joined");
			msg.time = new SimpleDateFormat("HH:mm", Locale.US).format(new Date(System.currentTimeMillis()));
			clientId = parsedProperties.get("ClientID");
			msg.clientId = clientId;
			
			FE.chatManager.addMessageForChat(msg);
			
			if(chatId.equals(FE.chatManager.activeChatRoomId()))				
				LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(EnumChatMessageEvents.CLIENT_JOINED.key()));
			
		} else if(EnumChatMessageEvents.CHAT_CLOSED.event().equals(event)) {
			chatId = parsedProperties.get("ChatID");
			
			ChatMessageModel msg = new ChatMessageModel();
			msg.chatId = chatId;
			msg.isChatLeft = true;
			msg.isChatClosed = true;
			msg.message = Helper.getLanguageResource(context, R.string.chat_closed_message, "chat.closed.message");
			msg.time = new SimpleDateFormat("HH:mm", Locale.US).format(new Date(System.currentTimeMillis()));
			
			if(chatId.equals(FE.chatManager.activeChatRoomId())){
				FE.chatManager.addMessageForChat(msg);
				LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(EnumChatMessageEvents.CHAT_CLOSED.key()));
			}
			
		} else if(EnumChatMessageEvents.CLIENT_JOIN_CONFIRMED.event().equals(event)) {
			chatId = parsedProperties.get("ChatID");
			clientId = parsedProperties.get("ClientID");
			
			// Only confirmations for this client's own id are handled. The room is joined before
			// the active-room check, so the join is recorded even when no broadcast is sent.
			if(FE.clientId().equals(clientId)){						
				FE.chatManager.joinChatRoom(chatId);
								
				if(chatId.equals(FE.chatManager.activeChatRoomId()))
					LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(EnumChatMessageEvents.CLIENT_JOIN_CONFIRMED.key()));				
			}
		} else if(EnumChatMessageEvents.CLIENT_JOIN_DENIED.event().equals(event)) {
			chatId = parsedProperties.get("ChatID");
			clientId = parsedProperties.get("ClientID");
			
			if(FE.clientId().equals(clientId)){
				L.d(TAG, "chat CLIENT_JOIN_DENIED event received for FE clientId");	
								
				LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(EnumChatMessageEvents.CLIENT_JOIN_DENIED.key()));				
			}
		} else if(EnumChatMessageEvents.CLIENT_KICKED.event().equals(event)) {
			chatId = parsedProperties.get("ChatID");
			clientId = parsedProperties.get("ClientID");
			
			// A kick is handled only when it targets this client in the active room; the room is
			// left first and then the app is told.
			if(chatId.equals(FE.chatManager.activeChatRoomId())){
				if(FE.clientId().equals(clientId)){
					FE.chatManager.leaveChatRoom(chatId);					
					
					LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(EnumChatMessageEvents.CLIENT_KICKED.key()));				
				}
			}
		} else if(EnumChatMessageEvents.CLIENT_LEFT.event().equals(event)) {

			clientId = parsedProperties.get("ClientID");
			chatId = parsedProperties.get("ChatID");
			
			// Only chats this client has joined get a leave notice. The username is looked up
			// through the active room, and the broadcast is CLIENT_LEFT for the active room or
			// ACTION_CHAT_NOTIFICATION_CHANGED for other rooms.
			if(!TextUtils.isEmpty(chatId) && FE.chatManager.isJoined(chatId)) {
			
				ChatMessageModel msg = new ChatMessageModel();
				msg.chatId = chatId;
				msg.clientId = clientId;
				msg.isChatLeft = true;
				
				if(FE.chatManager.activeChatRoom() != null)					
					msg.username = FE.chatManager.activeChatRoom().getUsernameByClientID(msg.clientId);
				
				msg.message = Helper.getLanguageResource(context, R.string.chat_client_left, "chat.client.left");
				msg.time = new SimpleDateFormat("HH:mm", Locale.US).format(new Date(System.currentTimeMillis()));
				
				FE.chatManager.addMessageForChat(msg);
				
				if(chatId.equals(FE.chatManager.activeChatRoomId()))
					LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(EnumChatMessageEvents.CLIENT_LEFT.key()));
				else
					LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(FE.ACTION_CHAT_NOTIFICATION_CHANGED));
			}
			
		} else if(EnumChatMessageEvents.CLIENT_REQUESTED_JOIN.event().equals(event)) {
			
			// For join requests, ClientData becomes the username and Data the additional data. The
			// request is queued on the awaiting list whether or not this client has joined that
			// chat.
			ChatClientModel client = new ChatClientModel();			
			client.chatID = parsedProperties.get("ChatID");
			client.FrontendID = parsedProperties.get("ClientID");
			client.Username = parsedProperties.get("ClientData");
			client.AdditionalData = parsedProperties.get("Data");
			
			FE.chatManager.addClientToAwaitingList(client.chatID, client);
			
			if(client.chatID.equals(FE.chatManager.activeChatRoomId()))
				LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(EnumChatMessageEvents.CLIENT_REQUESTED_JOIN.key()));
			else
				LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(FE.ACTION_CHAT_NOTIFICATION_CHANGED));
			
			
		} else if(EnumChatMessageEvents.MESSAGE_RECEIVED.event().equals(event)) {
			
			clientId = parsedProperties.get("ClientID");
			chatId = parsedProperties.get("ChatID");
			String data = parsedProperties.get("Data");
			
			// Messages for joined chats are stored with addMessageForChat when the chat is the
			// active room, and with addNewMessageForChat plus the notification-changed broadcast
			// for other rooms.
			if(!TextUtils.isEmpty(chatId) && FE.chatManager.isJoined(chatId)) {
			
				ChatMessageModel msg = new ChatMessageModel();
				msg.chatId = chatId;
				msg.clientId = clientId;
				msg.message = data;
				msg.time = new SimpleDateFormat("HH:mm", Locale.US).format(new Date(System.currentTimeMillis()));
				
				if(chatId.equals(FE.chatManager.activeChatRoomId())) {	
					
					FE.chatManager.addMessageForChat(msg);
					
					LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(EnumChatMessageEvents.MESSAGE_RECEIVED.key()));
				} else {						
					FE.chatManager.addNewMessageForChat(msg);
					
					LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(FE.ACTION_CHAT_NOTIFICATION_CHANGED));
				}
			}
		}
		
		parsedProperties.clear();
	}
	
	/**
	 * Sends ACTION_STOP to MusicService only when featureOn is false. For example, AVoD switching
	 * off stops playback, while switching on does nothing here.
	 */
	protected static void stopMusicService(boolean featureOn, Context context) {
		
		// Stop MusicService if needs
		if(featureOn==false){					
			Intent stop = new Intent(context, MusicService.class);
			
			stop.setAction(MusicService.ACTION_STOP);
			
			context.startService(stop);
		}
	}	
	
	/**
	 * When a PA starts while music is playing or preparing, playback is paused and the flag is
	 * remembered. When the PA ends, ACTION_TOGGLE_PLAYBACK resumes playback only if it is still
	 * paused. The flag is cleared either way, so music the user paused during the PA stays paused.
	 */
	protected static void togglePlayPauseMusicService(Context context) {	

		if(FE.PublicAnnouncementInProgress) {
			if(FE.audioPlayerState() == MusicService.State.Playing || FE.audioPlayerState() == MusicService.State.Preparing) {
	
				shouldMusicServiceContinuePlaying = true;
				
				Intent intent=new Intent(context, MusicService.class);
				
				intent.setAction(MusicService.ACTION_PAUSE);
				
				context.startService(intent);
			}
		} else if(shouldMusicServiceContinuePlaying) {
			
			if(FE.audioPlayerState() == MusicService.State.Paused){
				
				Intent intent=new Intent(context, MusicService.class);
				
				intent.setAction(MusicService.ACTION_TOGGLE_PLAYBACK);
							
				context.startService(intent);
			}
			
			shouldMusicServiceContinuePlaying = false;
		}	
	}
	
	/**
	 * This thread keeps the persistent socket connection and receives its messages
	 */
	private static class SocketPersistentThread extends Thread {
		
		/**
		 * The service context, used to send broadcasts, start activities and stop the service from
		 * this thread.
		 */
		private Context mContext;
		
		private Socket mSocket;
		/**
		 * Scratch byte used by skipTillLinebreak.
		 */
		private int ch;		
		/**
		 * Raw socket stream from which all frame bytes are read; the reader below is used only for
		 * its ready() check.
		 */
		private InputStream mInputStream;
		private InputStreamReader mInputStreamReader;
		
		/**
		 * Both flags are read and written by this thread and by the service callbacks that stop
		 * it.
		 */
		private boolean isRunning = false;
		private boolean isConnected;
		/**
		 * Incremented on every failed connect and reset to 0 whenever a frame is ready to be read.
		 */
		private int retryCount = 0;		
		/**
		 * Time of the last frame or connect attempt. While it is 0, the silence check in run is
		 * skipped.
		 */
		private long lastMessageTime = 0;
		
		/**
		 * Start time of the current reconnect window, 0 when no window is open;
		 * isReconnectMaxCycleReached sets it and run clears it once the detection period has
		 * passed.
		 */
		private long mFirstReconnectTime = 0;
		/**
		 * Starts at -1 so that the first connect raises it to 0 and is not counted as a reconnect.
		 */
		private int mReconnectionCycleCount = -1;
		
		private static final char N = '\n';
		private static final char R = '\r';
				
		public SocketPersistentThread(Context context){
			mContext = context;
			// Marked running at construction so that the loop in run executes once start is
			// called.
			isRunning = true;
			isConnected = false;
		}

		/**
		 * Try to establish the connection
		 * @return 0 on success, 1 on an unknown host, 2 on other connection errors,
		 *         3 if not authenticated, on a security error or on an error response,
		 *         4 if a new authentication is required
		 */
		public int connect(){	
			// Without authentication no socket is opened. This returns 3 and does not count as a
			// retry.
			if(!FE.IsAuthenticated())
				return 3;
			
			// Default result, so timeouts, other IOExceptions and null-pointer failures all return
			// 2.
			int rval = 2;
			
			try {				
				// The host is "api." followed by the configured domain, reached over plain TCP on
				// port 80.
				InetAddress deviceIpAddress = InetAddress.getByName("api." + UrlManager.I.Scm().domain);
				InetSocketAddress serviceSocketAddress = new InetSocketAddress(deviceIpAddress, 80);
				
				mSocket = new Socket();

				// Applies to every blocking read on this socket; a read that waits longer throws
				// SocketTimeoutException, which is an InterruptedIOException.
				mSocket.setSoTimeout(Scm.getReceiveTimeout());
				mSocket.setKeepAlive(true);
				mSocket.setTcpNoDelay(true); 

				mSocket.setReceiveBufferSize(Scm.getReceiveBufferSize());
				mSocket.setSendBufferSize(Scm.getSendBufferSize());	
				
				L.i(TAG, "mSocket. Receive Buffer Size: " + Scm.getReceiveBufferSize());
				L.i(TAG, "mSocket. Send Buffer Size: " + Scm.getSendBufferSize());	

				L.i(TAG, "mSocket. Receive timeout: " + Scm.getReceiveTimeout());
				L.i(TAG, "mSocket. Open timeout: " + Scm.getOpenTimeout());
				
				// The open timeout limits only how long establishing the connection may take.
				mSocket.connect(serviceSocketAddress, Scm.getOpenTimeout());
				
				final String api = "ife-manager-frontend-settings-source";
				
				// The auth token is sent as the _au query parameter of the request line.
				String top = "GET /"+api+"?_au="+FE.Token()+" HTTP/1.1";
				top += "\r\n";
				String userAgent = "User-Agent: Mozilla/5.0 (Linux; U; Android " + Build.VERSION.SDK_INT + "; en-us; " + Build.MODEL + " Build/HMJ37) AppleWebKit/534.13 (KHTML, like Gecko) Version/4.0 Safari/534.13\r\n";
				
				String host = "Host: api." + UrlManager.I.Scm().domain + "\r\n";

				OutputStreamWriter out = new OutputStreamWriter(mSocket.getOutputStream(),"UTF-8");
				
				// Construct the http request
				String request = top +
								userAgent +
								host +
								"\r\n" +
								"Connection: Keep-Alive\r\n";
				
				out.write(request);
				out.flush();
				
				// Both objects wrap the same socket input. run reads bytes only from mInputStream
				// and uses the reader just to ask whether data is ready.
				mInputStreamReader = new InputStreamReader(mSocket.getInputStream());	
				mInputStream = mSocket.getInputStream();
				
				// Marked connected before the status is known; the checks below clear the flag for
				// every non-200 response.
				if(mInputStream!=null) {
					isConnected = true;
				} else {
					L.e("error", "Input buffer pointer was null!");
				}

				ByteArrayOutputStream headersBytes = new ByteArrayOutputStream();
				
				//read all http response headers
				int read2=-1;
				// Reads one byte at a time until CR LF CR LF, so no byte after the header block is
				// consumed. For example, "...200 OK\r\n\r\n" stops at the second LF. If the stream
				// ends first, the partial headers match no status and the result is 3.
				while ((read2 = mInputStream.read()) != -1) {
					headersBytes.write(read2);
					if(read2 == R){
						read2 = mInputStream.read();
						headersBytes.write(read2);
						if(read2 == N){
							read2 = mInputStream.read();
							headersBytes.write(read2);
							if(read2 == R){
								read2 = mInputStream.read();
								headersBytes.write(read2);
								if(read2 == N){
									//char '\n' is last byte!
									break;
								}
							}
						}
					}
				}
				
				String headers = new String(headersBytes.toByteArray(), "UTF8");
				
				// The status line is matched anywhere in the header text, not only on its first
				// line.
				if(headers.contains(RESPONSE_CODE_200)) {
					L.d(TAG, "headers: " + headers);

					rval = 0;
				} else if(headers.contains(RESPONSE_CODE_401)) {
					isConnected = false;
					L.w(TAG, "New authentication is required, respose return 401 error with headers: " + headers);

					// notify user with event
					mContext.sendBroadcast(new Intent(FE.ACTION_REQUIRED_AUTHENTICATION_REQUEST_WITH_NEW_GUID));	
					
					// Returns before the retry counter below is updated; run stops the service
					// when it gets 4.
					return 4;
				} else if(headers.contains(RESPONSE_CODE_403)) {
					isConnected = false;
					L.w(TAG, "New authentication is required, respose return 403 error with headers: " + headers);

					// notify user with event
					mContext.sendBroadcast(new Intent(FE.ACTION_REQUIRED_AUTHENTICATION_REQUEST_WITH_NEW_GUID));	
					
					return 4;
				} else if(headers.contains(RESPONSE_CODE_404)) {
					isConnected = false;
					L.w(TAG, "Service unavailable, respose return 404 error with headers: " + headers);
					rval = 3;
				} else if(headers.contains(RESPONSE_CODE_503)) {
					isConnected = false;
					L.w(TAG, "Service unavailable, respose return 503 error with headers: " + headers);
					rval = 3;
				} else if(headers.contains(RESPONSE_CODE_500)) {
					isConnected = false;
					L.w(TAG, "Service unavailable, respose return 500 error with headers: " + headers);
					rval = 3;
				} else {
					isConnected = false;
					L.w(TAG, "headers: " + headers);
					rval = 3;
				}

			} catch (UnknownHostException e) {
				L.i(TAG, "unknown host message e when connecting:" + e);
				
				e.printStackTrace();
				isConnected = false;
				rval = 1;
				
			} catch (InterruptedIOException e){
				L.i(TAG, "InterruptedIOException socket timeout");
				isConnected = false;

			} catch (IOException e) {
				L.i(TAG, "unknown IOException e when connecting:" + e);
				
				e.printStackTrace();
				isConnected = false;
				
			} catch (SecurityException e) {
				L.i(TAG, "Need to set a security setting somewhere");
				isConnected = false;
				
				rval = 3;
				
			} catch (NullPointerException e) {
				L.w(TAG, "NullPointerException on open connection: " + e.getMessage());
				
				isConnected = false;
			}
			
			L.i(TAG, "Rval returned with " + rval);
			
			// Every failed attempt counts toward retryCount, including those ending with result 3.
			if(!isConnected){
				retryCount++;
			}
			
			return rval;
		}	
		
		/**
		 * Try to disconnect the connection
		 */
		public void disconnect(){
			// Closing the socket also makes any read that is blocked on it fail; an IOException
			// from close is ignored.
			try {
				mSocket.close();
				isConnected = false;

				mInputStreamReader = null;
				mInputStream = null;
				
			} catch (IOException e) {
			}
		}
		
		@Override
		public void run() {			
			// Each pass connects if needed, checks the reconnect window, reads at most one frame
			// or runs the silence check, and then decides whether to retry or give up.
			while (isRunning) {
				if (!isConnected && isRunning) {
					int connectResult = connect();
					
					// Result 4 (auth refused) and result 1 (unknown host) end the loop and the
					// service at once, with no retry.
					if(connectResult == 4 || connectResult == 1) {
						isConnected = false;
						isRunning = false;
						
						L.w(TAG, "401 or 403 received. App platform exit.");
						
						mContext.stopService(new Intent(mContext, AppPlatform.class));
						
						return;
					} else {
						// Count the reconnection attempt
						mReconnectionCycleCount++;
						
						// Starting the silence timer at the connect attempt means a connection
						// that never delivers a frame is still dropped after the receive timeout.
						lastMessageTime = Calendar.getInstance().getTimeInMillis();
						
						// Example with a maximum of 3: successive connects bring the counter to 0,
						// 1, 2, 3, so the fourth connect shows the retry screen, unless the
						// detection period has passed since the first reconnect and the counter
						// was reset to 0.
						if(isReconnectMaxCycleReached()) {
							L.d(TAG, "Max reconnect cycle reached! Disconnecting and showing retry screen.");
							
							disconnect();
							
							stopAndShowRetryScreen();
							
							return;
						}
					}
				}
				
				// Reset system to detect reconnect cycle?
				if (mFirstReconnectTime > 0) {
					long currentTime = Calendar.getInstance().getTimeInMillis();
					long maxPeriod = Scm.getReconnectCycleDetectionMaxPeriod();
					
					L.d(TAG, "Time passed = " + (currentTime - mFirstReconnectTime) + 
											"  VS   MaxPeriod = " + maxPeriod);
					
					if (currentTime - mFirstReconnectTime >= maxPeriod) {
						L.d(TAG, "Resetting reconnect cycle handling system.");
						
						// Reinit
						mFirstReconnectTime = 0;
						mReconnectionCycleCount = 0;
					}
				}
				
				if (isConnected){
					try {
						// Polls every 500 ms and checks ready() rather than blocking in read, so
						// the loop can also run the silence check and see isRunning.
						Thread.sleep(500);
						
						if(mInputStreamReader != null && mInputStreamReader.ready()) {
							
							//string stream is ready, starting to reading it now				
							String stringMessage = null;
							byte[] messageBody;
							// Data arriving proves the link is working, so the failed-connect
							// counter starts over.
							retryCount = 0;
							
							byte[] lengthBuffer = new byte[LENGTH_BUFFER_SIZE];
							int readCount = 0;
							
							//skip the line break before the message length
							skipTillLinebreak(); 
							
							// read the length of the message 
							while (readCount < lengthBuffer.length) {
								// Repeats until all four length bytes are in; a read of 0 or -1
								// means the stream has ended.
								int bytesRead = mInputStream.read(lengthBuffer, readCount, lengthBuffer.length - readCount);
								readCount += bytesRead;
								if (bytesRead <= 0) {
									L.w(TAG, "Receive stream cannot read: end of the stream has been reached while reading message length");
									mContext.sendBroadcast(new Intent(FE.ACTION_REQUIRED_AUTHENTICATION_REQUEST_WITH_NEW_GUID));
									return;
								}
							}		              
							
							// message length is little endian!!!
							long messageLengthLong = (lengthBuffer[0] & 0xff) + ((lengthBuffer[1] & 0xff) << 8) + ((lengthBuffer[2] & 0xff) << 16) +  ((lengthBuffer[3] & 0xff) << 24);
							int messageLength = (int) messageLengthLong;
							
							// A zero length, or one outside 1..10,000,000 bytes, is logged and the
							// loop goes on to its next pass.
							if(messageLength == 0){
								L.w(TAG, "message lenght == " + messageLength);								
								continue;
							} else if(messageLength < 0 || messageLength > 10000000){
								L.w(TAG, "Received unsupported message length over 10MB - closing stream " + messageLength);
								continue;
							}
							
							messageBody = new byte[messageLength];
							readCount = 0;
							// read the message body 
							while (readCount < messageLength) {
								int bytesRead = mInputStream.read(messageBody, readCount, messageLength - readCount);
								readCount += bytesRead;
								if (bytesRead <= 0) {
									L.w(TAG, "Receive stream cannot read: end of the stream has been reached while reading message length");
									mContext.sendBroadcast(new Intent(FE.ACTION_REQUIRED_AUTHENTICATION_REQUEST_WITH_NEW_GUID));
									return;
								}
							}	
							
							
							// The body is decoded as UTF-8 JSON text.
							stringMessage = new String(messageBody, "UTF8");
							
							// Every frame, ping included, refreshes the silence timer, so pings
							// alone keep the connection open.
							lastMessageTime = Calendar.getInstance().getTimeInMillis();
							
							// "ping!" is a heartbeat body and is not passed to parseMessage.
							if(!stringMessage.equals("ping!"))
								parseMessage(mContext, stringMessage);
							
							skipTillLinebreak(); //skip trailing line break
						}else if(lastMessageTime > 0) {
							long silence = Calendar.getInstance().getTimeInMillis() - lastMessageTime;
							
							if(silence > Scm.getReceiveTimeout()){
								L.d(TAG, "last message was received more then " + Scm.getReceiveTimeout() + " seconds ago...");
								disconnect();
								
								// Below the retry limit the socket is closed and the next pass
								// reconnects. At the limit the app is asked for new authentication
								// and run returns.
								if(retryCount < Scm.getMaxReconnectRetries()) {
									L.w(TAG, "Retry count: " + retryCount + " shedule reconnect");
									isConnected = false;
									continue;
								} else {
									L.w(TAG, "Retry count reach limits with count : " + retryCount + " notify user with error screen");
									
									// notify user with event
									mContext.sendBroadcast(new Intent(FE.ACTION_REQUIRED_AUTHENTICATION_REQUEST_WITH_NEW_GUID));
									
									return;
								}
							}
						}
					} catch (InterruptedIOException e){
						L.i(TAG, "InterruptedIOException socket timeout");
					
					} catch (IOException e){
						L.i(TAG, "IO Exception in thread main loop, e was: " + e);
						
					} catch (JSONException je) {
						L.w(TAG, "failed to parse JSON message.");
					} catch (InterruptedException e) {
						L.w(TAG, "InterruptedException: " + e.getMessage());
					} catch(NullPointerException ee){
						L.w(TAG, "NullPointerException: " + ee.getMessage());
					}
				}

				// If the failed-connect count has reached exactly the limit while disconnected,
				// the service gives up and asks for new authentication; otherwise it waits the
				// reconnect interval before trying again.
				if (this.retryCount == Scm.getMaxReconnectRetries() && isRunning && !isConnected) {
					stopAndRequestAuthWithNewGUID();					
					return;
				} else if(isRunning && !isConnected){
					try {
						Thread.sleep(Scm.getReconnectInterval());
					} catch (InterruptedException e) {
						L.w(TAG, "InterruptedException("+e.getMessage()+") while tryed to reconnect");
					} 
				}
			}
			
			// Reached once isRunning has been cleared from outside; the service is stopped from
			// this thread as well.
			L.d(TAG, "exits from AppPlatform");
			mContext.stopService(new Intent(mContext, AppPlatform.class));
		}
		
		/**
		 * Resets the reconnect window, asks the app for new authentication and stops the service.
		 */
		private void stopAndRequestAuthWithNewGUID() {
			isConnected = false;
			isRunning = false;
			
			mFirstReconnectTime = 0;
			mReconnectionCycleCount = -1;
			
			L.w(TAG, "retry count reached. App platform exit.");
			
			mContext.sendBroadcast(new Intent(FE.ACTION_REQUIRED_AUTHENTICATION_REQUEST_WITH_NEW_GUID));
			
			mContext.stopService(new Intent(mContext, AppPlatform.class));
		}

		/**
		 * Opens App with the retry-screen action in a new task, clearing the old one. The service
		 * itself is not stopped here, and run returns right after this call.
		 */
		private void stopAndShowRetryScreen() {
			isConnected = false;
			isRunning = false;
			
			mFirstReconnectTime = 0;
			mReconnectionCycleCount = -1;
			
			Intent ni = new Intent(mContext.getApplicationContext(), App.class);
			
			ni.setAction(FE.ACTION_REQUIRED_SHOW_RETRY_SCREEN);
			
			ni.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

			mContext.startActivity(ni);
		}
		
		/**
		 * A count of 0 or less never trips the limit. The first count below the limit records when
		 * the window began, and reaching the configured maximum returns true.
		 */
		private boolean isReconnectMaxCycleReached() {
			L.d(TAG, "Checking Is Reconnect Max Cycle Reached, mReconnectionCycleCount = " + mReconnectionCycleCount +
									" VS MaxReconnects = " + Scm.getReconnectCycleDetectionMaxReconnects());
			
			if (mReconnectionCycleCount <= 0) {
				return false;
			} else if (mReconnectionCycleCount >= Scm.getReconnectCycleDetectionMaxReconnects()) {
				return true;
			} else {
				// Remember when the reconnect cycle started
				long currentTime = Calendar.getInstance().getTimeInMillis();
				
				if (mFirstReconnectTime == 0) {
					mFirstReconnectTime = currentTime;
				}
				
				return false;
			}
		}

		/**
		 * ignore all content in the stream till next line break
		 * @throws IOException
		 */
		private void skipTillLinebreak() throws IOException{
			// Before the first connect there is no stream, and nothing is skipped.
			if(mInputStream == null){
				return;
			}
			
			// Discards bytes until CR is directly followed by LF, or until the stream ends.
			while ((ch = mInputStream.read()) != -1) {
				if(ch == R){
					ch = mInputStream.read();
					if(ch == N){
						break;
					}
				}
			}
		}
	}
}
