/*
 * Queues telemetry messages (survey answers, analytics events, device details and log lines gated
 * by level) as hand-built JSON strings in a shared static buffer, then sends them in batches from
 * a Handler-driven poster. Each register method takes a new ID from getId, formats a message with
 * the client id and timestamps, and passes it to executeTaskWithData, which appends it and posts
 * the poster. The poster sends at most once per Scm.getPostInterval() milliseconds and joins the
 * buffer into one payload; when not yet due, it checks again a second later. Acknowledgements skip
 * the buffer and go straight to the subscribe URL.
 */
package de.briredex.ife.bc.manager;

import android.os.Handler;

import de.briredex.ife.bc.EventsAsiHttpClientRequest;
import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.enums.EnumAnalyticsEventType;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.model.Scm;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

public enum EventManager {
    /**
     * The single enum constant: instance methods are reached through EventManager.I, while the
     * buffer, counter and handler stay static.
     */
    I;

    public static final String TAG = "EventManager";

    /**
     * The last ID handed out, so the first call to getId returns 1.
     */
    private static int counter = 0;
    /**
     * Created without a Looper argument, so it runs its tasks on the Looper of the thread that
     * first initializes this enum; Android requires that thread to have one.
     */
    private static final Handler handler = new Handler();

    /**
     * Time in milliseconds of the last batch sent; starting at 0 lets the first batch go out at
     * once.
     */
    private static long lastSend = 0;
    /**
     * Pending JSON messages in arrival order, guarded by synchronizing on this list itself.
     */
    private static List<String> messageBuffer = new ArrayList<String>();

    /**
     * Increments under the class lock and returns the new value, giving each message a rising ID.
     */
    public static int getId() {
        synchronized (EventManager.class) {
            counter += 1;
        }
        return counter;
    }

    // Sends the buffered messages once the post interval has elapsed, otherwise re-checks every second
    private static Runnable poster = new Runnable() {
        @Override
        public void run() {
            // Drops any pending copies of this runnable, both the one-second retry and extra posts
            // from executeTaskWithData, so at most one retry is queued at a time.
            handler.removeCallbacks(poster);
            Calendar cal = Calendar.getInstance();
            // Worked example: with an interval of 5000 ms and lastSend at 10000, a run at 12000
            // tests 15000 < 12000, which is false, so it retries a second later; a run at 16000
            // sends.
            if (lastSend + Scm.getPostInterval() < cal.getTimeInMillis()) {
                lastSend = cal.getTimeInMillis();

                final int sentCount;
                String jsonMessage;
                synchronized (messageBuffer) {
                    // The count is taken under the same lock as the payload, so only these
                    // messages are removed afterwards; messages added while the request runs stay
                    // for the next batch.
                    sentCount = messageBuffer.size();
                    jsonMessage = prepairJSONArray();
                }
                // An empty string means the buffer held nothing.
                if (jsonMessage.equals("")) {
                    return;
                }

                try {
                    // Without an Scm the request is skipped, and exceptions from sending are
                    // swallowed; in both cases the batch is still removed below.
                    if (UrlManager.I.Scm() != null) {
                        new EventsAsiHttpClientRequest().send(UrlManager.I.getTelemetryUrl(), jsonMessage);
                    }
                } catch (Exception ex) {
                }

                synchronized (messageBuffer) {
                    messageBuffer.subList(0, sentCount).clear();
                }
            } else {
                // Not yet due, so check again in one second.
                handler.postDelayed(poster, 1000);
            }
        }
    };

    public void eventRegisterSurveyQuestionRespondOnServer(final String surveyID, final String questionId, final String answerIds) {
        L.i(TAG, "Event manager get result from survey: " + surveyID + " question: " + questionId + " answers: " + answerIds);
        final int mid = getId();
        // JSONObject.quote adds its own surrounding quotes and escapes, so the AnswerIDs
        // placeholder has no quotes; surveyID and questionId go in as they are, between literal
        // quotes. Timestamp and CreatorTimestamp both come from Helper.timeStamp.
        final String json = String.format("{\"Recipients\":\"%s\",\"MessagePath\":\"%s/Survey\",\"Properties\":"
                        + "[{\"Key\":\"SurveyID\",\"Value\":\"%s\"},"
                        + "{\"Key\":\"QuestionID\",\"Value\":\"%s\"},"
                        + "{\"Key\":\"AnswerIDs\",\"Value\":%s},"
                        + "{\"Key\":\"Timestamp\",\"Value\":\"%s\"}],"
                        + "\"CreatorTimestamp\":\"%s\",\"ID\":%s}",
                FE.clientId(), FE.FRONTEND_AGENT,
                surveyID, questionId, JSONObject.quote(answerIds),
                Helper.timeStamp(), Helper.timeStamp(), String.valueOf(mid));

        executeTaskWithData(json);
    }

    public void eventRegisterAcknowledge(final String messagePath, final String properties, final String creatorTimestamp, final String replyToId) {
        final int mid = getId();
        // properties is placed raw inside the brackets, so the caller passes comma-separated JSON
        // objects; replyToId is inserted without quotes, so it must already be a JSON literal such
        // as a number.
        final String json = String.format("{\"Recipients\":\"%s\",\"MessagePath\":\"%s\",\"Properties\":[%s], "
                        + "\"CreatorTimestamp\":\"%s\", \"ReceiverTimestamp\":\"%s\",\"ID\":%s, \"ReplyToID\":%s}",
                FE.clientId(), messagePath, properties, creatorTimestamp, Helper.timeStamp(), String.valueOf(mid), replyToId);

        try {
            // Goes straight to the subscribe URL on the handler thread rather than through the
            // buffer, so the post interval never delays it. The catch covers only the posting of
            // the runnable, not the send inside it.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (UrlManager.I.Scm() != null) {
                        new EventsAsiHttpClientRequest().send(UrlManager.I.getSubscribeUrl(), json);
                    }
                }
            });
        } catch (Exception ex) {
            L.w(TAG, "error sending eventRegisterAcknowledge with data: " + json + " error: " + ex.getMessage());
        }
    }

    public void eventRegisterAnalytics(final String data, final EnumAnalyticsEventType eet) {
        // Uses the enum's type string as the event name.
        eventRegisterAnalytics(data, eet.getType());
    }

    public void eventRegisterAnalytics(final String data, final String eventFriendlyName) {
        final int mid = getId();
        // Same message shape as the other analytics calls, under the Analytics/event path; data is
        // quoted and escaped, but eventFriendlyName is not.
        final String json = String.format("{\"Recipients\":\"%s\",\"MessagePath\":\"%s/Analytics/event\",\"Properties\":"
                        + "[{\"Key\":\"IP\",\"Value\":\"%s\"},"
                        + "{\"Key\":\"Timestamp\",\"Value\":\"%s\"},"
                        + "{\"Key\":\"EventType\",\"Value\":\"%s\"},"
                        + "{\"Key\":\"Data\",\"Value\":%s}],"
                        + "\"CreatorTimestamp\":\"%s\",\"ID\":%s}",
                FE.clientId(),
                FE.FRONTEND_AGENT,
                findIpAdress(),
                Helper.timeStamp(),
                eventFriendlyName,
                JSONObject.quote(data),
                Helper.timeStamp(),
                String.valueOf(mid));
        executeTaskWithData(json);
    }


    private void registerLogWithMessage(final String message, int mode) {
        int mid = getId();

        // The property key is the numeric mode itself (0 error, 1 warning, 2 trace, 3 info, as the
        // callers below pass it), and the message is quoted and escaped.
        String json = String.format("{\"Recipients\":\"%s\",\"MessagePath\":\"%s/Log\",\"Properties\":"
                        + "[{\"Key\":\"Timestamp\",\"Value\":\"%s\"},"
                        + "{\"Key\":\"%s\",\"Value\":%s}],"
                        + "\"CreatorTimestamp\":\"%s\",\"ID\":%s}",
                FE.clientId(), FE.FRONTEND_AGENT,
                Helper.timeStamp(), mode, JSONObject.quote(message),
                Helper.timeStamp(), String.valueOf(mid));

        executeTaskWithData(json);
    }

    public void registerErrorLogWithMessage(final String message) {
        int logLevel = 0;
        try {
            // If Scm() is null or reading it fails, the level stays 0, so only errors are sent.
            logLevel = UrlManager.I.Scm().logLevel;
        } catch (Exception ex) {
        }
        // Sent at every level from 0 upward; with logLevel 2, for example, error, warning and
        // trace messages go out but info does not.
        if (logLevel > -1) {
            registerLogWithMessage(message, 0);
        }
    }


    public void registerWarningLogWithMessage(final String message) {
        int logLevel = 0;
        try {
            logLevel = UrlManager.I.Scm().logLevel;
        } catch (Exception ex) {
        }
        // Needs level 1 or higher.
        if (logLevel > 0) {
            registerLogWithMessage(message, 1);
        }
    }

    public void registerTraceLogWithMessage(final String message) {
        int logLevel = 0;
        try {
            logLevel = UrlManager.I.Scm().logLevel;
        } catch (Exception ex) {
        }
        // Needs level 2 or higher.
        if (logLevel > 1) {
            registerLogWithMessage(message, 2);
        }

    }

    public void registerInfoLogWithMessage(final String message) {
        int logLevel = 0;
        try {
            logLevel = UrlManager.I.Scm().logLevel;
        } catch (Exception ex) {
        }
        // Needs level 3 or higher, one step above trace.
        if (logLevel > 2) {
            registerLogWithMessage(message, 3);
        }
    }

    public void eventRegisterManager() {
        final int mid = getId();
        // Device description message: the OS entry combines the release string with SDK_INT,
        // Browser is always empty, and Client Type carries Build.MODEL.
        final String json = String.format("{\"Recipients\":\"%s\",\"MessagePath\":\"%s/Analytics\",\"Properties\":"
                        + "[{\"Key\":\"IP\",\"Value\":\"%s\"},"
                        + "{\"Key\":\"OS\",\"Value\":\"Android %s (API %s)\"},"
                        + "{\"Key\":\"Browser\",\"Value\":\"\"},"
                        + "{\"Key\":\"Client Type\",\"Value\":\"%s\"},"
                        + "{\"Key\":\"Screen resolution\",\"Value\":\"%s\"}],"
                        + "\"CreatorTimestamp\":\"%s\",\"ID\":%s}",
                FE.clientId(),
                FE.FRONTEND_AGENT,
                findIpAdress(),
                android.os.Build.VERSION.RELEASE,
                android.os.Build.VERSION.SDK_INT,
                android.os.Build.MODEL,
                FE.FRONTEND_DEVICE_DISPLAY_SIZE,
                Helper.timeStamp(),
                String.valueOf(mid));

        executeTaskWithData(json);
    }


    private String findIpAdress() {
        String ip = null;
        try {
            // Local host address as InetAddress reports it; any failure is logged and turned into
            // an empty string below, so the JSON never gets the text null.
            ip = InetAddress.getLocalHost().getHostAddress();
        } catch (Exception ex) {
            L.w(TAG, "Ip adress not available =" + ex.getMessage());
        }
        if (ip == null) {
            ip = "";
        }
        return ip;
    }

    /**
     * Called from any thread. Access to the list is synchronized on the list, as poster reads and
     * clears it on the handler thread.
     */
    private void executeTaskWithData(String json) {
        synchronized (messageBuffer) {
            messageBuffer.add(json);
        }
        // Posted on every call; the poster decides whether the interval allows sending now.
        handler.post(poster);
    }

    // Single message as is, several messages as a JSON array
    private static String prepairJSONArray() {
        String json = "";
        // Must be called while holding the messageBuffer lock, as poster does. Example: buffered
        // {a} and {b} give [{a},{b}], a lone {a} stays {a}, and an empty buffer gives the empty
        // string.
        if (!messageBuffer.isEmpty()) {
            if (messageBuffer.size() > 1) {
                json = "[";
                for (int i = 0; i < messageBuffer.size(); i++) {
                    json += messageBuffer.get(i);
                    if (i != messageBuffer.size() - 1) {
                        json += ",";
                    }
                }
                json += "]";
            } else {
                json = messageBuffer.get(0);
            }
        }


        return json;
    }
}
