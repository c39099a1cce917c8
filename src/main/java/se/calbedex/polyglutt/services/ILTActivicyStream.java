/*
 * Collects activity-stream events as JSON strings in an in-memory list owned by one lazily created
 * shared instance, saves that list to a per-profile cache file with Java object serialization, and
 * posts it to the server in batches. Each static event builder reads the current session id,
 * stamps a UTC ISO 8601 time, wraps its payload in an envelope from eventObject, and appends the
 * string through logEvent. Only ContentSessionStartedEventV1 starts a session when none exists;
 * the other builders log nothing until one does. logEvent never touches disk; the file is
 * rewritten by writeEventsToFile, which a successful upload also calls after removing the sent
 * events.
 */
package se.calbedex.polyglutt.services;

import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import se.calbedex.polyglutt.ILTApplication;

/*
A module for accumulating activity stream data, persisting to disk, and uploading to the server
 */
public class ILTActivicyStream {
    /**
     * Tag that debug_log passes to Log.d.
     */
    public static String TAG = "ILTActivicyStream";
    /**
     * Declared volatile so that a thread passing the unlocked null check in getInstance also sees
     * the list loaded before the reference was published.
     */
    private static volatile ILTActivicyStream sharedInstance;
    /**
     * Queue of serialized JSON events, oldest first: logEvent appends at the end and a successful
     * upload removes from the front. readEventsFromFile sets it to the loaded list or to an empty
     * ArrayList.
     */
    private List<String> eventList;
    /**
     * Created on the first call to getISO8601DateTime and reused by later calls.
     */
    private static SimpleDateFormat simpleDateFormat;
    /**
     * Set before a batch is posted and cleared in its callback, so at most one batch from this
     * instance is pending at a time.
     */
    private boolean currentlyUploading;
    /**
     * Stays null until a startNewSession overload runs; while it is null, every event builder
     * except ContentSessionStartedEventV1 returns without logging.
     */
    private String currentSessionID;

    /**
     * Throws once a shared instance exists, so getInstance is the normal way to get one.
     */
    private ILTActivicyStream() {
        if (sharedInstance != null) {
            throw new RuntimeException("ILTActivicyStream: use getInstance() method to get the singleton instance of this class");
        }
    }

    /**
     * Double-checked locking: the outer check skips the lock on the common path, and the inner
     * check stops two threads that both saw null from each building an instance. Events are loaded
     * before the reference is published, so callers never see a null eventList.
     */
    public static ILTActivicyStream getInstance() {
        if (sharedInstance == null) {
            synchronized (ILTActivicyStream.class) {
                if (sharedInstance == null) {
                    ILTActivicyStream instance = new ILTActivicyStream();
                    instance.readEventsFromFile();
                    sharedInstance = instance;
                }

            }
        }
        return sharedInstance;
    }

    /**
     * The next getInstance builds a fresh instance that reads the events file of the profile
     * selected at that time. This call does not write the old instance's in-memory events.
     */
    public static void clearSharedInstance() {
        sharedInstance = null;
    }

    protected ILTActivicyStream readResolve() {
        if (sharedInstance != null) {
            throw new RuntimeException("ILTActivicyStream: cannot be created through serialization");
        } else {
            return sharedInstance;
        }
    }

    /**
     * This method does not create the directory; if it is missing, opening the file in
     * writeEventsToFile fails and the failure is only logged.
     */
    public static File getCacheRootDir() {
        return new File(ILTApplication.getApp().getCacheDir(), "epubCache");
    }

    /**
     * One file per profile: a profile uid "p1" gives "p1_activitystreamevents.data", and with no
     * selected profile the name starts with "unknown".
     */
    public static File getEventsFile() {
        String fileName = getUserProfileUID() + "_activitystreamevents.data";
        return new File(getCacheRootDir(), fileName);
    }

    /**
     * Serializes the whole list and replaces the previous file contents. A null list or null file
     * returns without writing, and any I/O failure is only logged, so the caller cannot tell the
     * write failed.
     */
    private void writeEventsToFile(File f) {
        if (eventList == null)
            return;
        if (f == null)
            return;
        try (FileOutputStream fileOutputStream = new FileOutputStream(f);
             ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream)) {
            objectOutputStream.writeObject(eventList);
            objectOutputStream.close();
            fileOutputStream.close();
        } catch (Exception e) {
            debug_log(e.getMessage());
        }
    }

    /**
     * Returns the deserialized list, or null when the file is null, missing, unreadable or not a
     * serialized object; failures are only logged.
     */
    private List<String> readEventsFromFile(File f) {
        List<String> list = null;
        if (f == null)
            return null;
        try (FileInputStream fileInputStream = new FileInputStream(f);
             ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream)) {
            list = (List<String>)objectInputStream.readObject();
            objectInputStream.close();
            fileInputStream.close();
        } catch (Exception e) {
            debug_log(e.getMessage());
        }
        return list;
    }

    public void writeEventsToFile() {
        writeEventsToFile(getEventsFile());
    }

    /**
     * Replaces the in-memory list with the file contents, discarding events not yet written. The
     * empty-list fallback keeps eventList non-null afterwards.
     */
    public void readEventsFromFile() {
        List<String> list = readEventsFromFile(getEventsFile());
        eventList = list != null ? list : new ArrayList<String>();
    }

    public static String newSessionId() {
        return ILTApplication.newSessionId();
    }

    /**
     * Replaces any current session id; events logged afterwards carry the new id.
     */
    public void startNewSession() {
        currentSessionID = newSessionId();
    }

    /**
     * Adopts the caller's id as is; passing null makes the session-bound builders log nothing.
     */
    public void startNewSession(String sessionId) {
        currentSessionID = sessionId;
    }

    public String getCurrentSessionID() {
        return currentSessionID;
    }

    /**
     * Returns without posting when there are no events, a batch is already pending, or no service
     * is selected. Otherwise it sends the oldest events, up to 1000. With 2500 queued, one call
     * sends 1000 and a success leaves 1500, which need two more calls.
     */
    public void uploadEventsToServer() {
        debug_log("uploadEventsToServer called");
        if (eventList == null)
            return;
        if (eventList.size() == 0)
            return;
        if (currentlyUploading)
            return;
        if (ILTApplication.selectedService == null)
            return;
        currentlyUploading = true;
        List<String> finalEventsUploadList;
        if (eventList.size() > 1000) {
            // Copying separates the batch from eventList, because appending to the list while the
            // request is pending would make a subList view unusable.
            finalEventsUploadList = new ArrayList<String>(eventList.subList(0, 1000));
        }
        else {
            finalEventsUploadList = new ArrayList<String>(eventList);
        }
        debug_log("uploadEventsToServer:uploading events count = " + Integer.toString(finalEventsUploadList.size()) );
        ILTAPI.getInstance().postToActivityStream(finalEventsUploadList, new ILTAPI.Callback() {
            @Override
            public void booleanValue(boolean state) {
                if(state){
                    //remove uploaded events in case success callback
                    eventList.subList(0, finalEventsUploadList.size()).clear();
                    debug_log("uploadEventsToServer:upload:successful:remaining events count = " + Integer.toString(eventList.size()));
                    // Rewrites the file so the sent events are not loaded again at the next
                    // readEventsFromFile.
                    writeEventsToFile();
                }
                else{
                    // The list is left unchanged, so the same events are sent again on the next
                    // call.
                    debug_log("uploadEventsToServer:upload:not successful:");
                }
                // Cleared on both outcomes so that the next call can post again.
                currentlyUploading = false;
            }
        });
    }

    static public String getUserUID() {
        return ILTOpenId.getInstance().accessToken_sub;
    }

    /**
     * Copies the account role strings in order into the array placed under "roles" in
     * userIdentity.
     */
    static public JSONArray getUserIdentityRoles() {
        List<String> roles = ILTApplication.getAccountRoles();
        JSONArray jsonArray = new JSONArray();
        for(String role : roles)
            jsonArray.put(role);
        return jsonArray;
    }

    static public String getUserProfileUID() {
        // The "unknown" fallback is used both in the user identity and in the events file name.
        return ILTApplication.selectedUserProfile != null ? ILTApplication.selectedUserProfile.profileUid : "unknown";
    }

    static public String getSubscriptionType() {
        // Returns an empty string rather than null so the "service" key is still written, since
        // JSONObject.put with a null value removes the key.
        if (ILTApplication.selectedSubscription == null)
            return "";
        return ILTApplication.selectedSubscription.subscriptionType;
    }

    static public String getSourceApplication() {
        if (ILTApplication.selectedService == null)
            return "";
        return ILTApplication.selectedService.activityStreamSourceApplicationIdentifier;
    }

    static public String getAppInfoType() {
        return "Android";
    }

    static public String getAppInfoVersion() {
        return "1.6.53";
    }

    static public String getDeviceInfoType() {
        // The sw600dp check decides the label, so a large phone can report "Tablet".
        if (ILTApplication.deviceSupportsSw600Dp())
            return "Tablet";
        else
            return "Mobile";
    }

    static public String getDeviceInfoName() {
        return android.os.Build.MODEL;
    }

    static public String getDeviceInfoVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    static public String getAppInfoLanguage() {
        // Locale.toString gives language and country joined by an underscore, for example "en_US"
        // for English in the United States.
        return Locale.getDefault().toString();
    }

    /**
     * The 'Z' in the pattern is a literal, which matches the time only because the formatter's
     * zone is set to UTC. Output includes milliseconds.
     */
    static public String getISO8601DateTime() {
        if (simpleDateFormat == null) {
            simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        return simpleDateFormat.format(new Date(System.currentTimeMillis()));
    }

    /**
     * Ignores null and empty strings. The event is only held in memory until a write or an upload
     * rewrites the file.
     */
    public void logEvent(String eventJSONString) {
        if (eventJSONString == null)
            return;
        if (eventJSONString.length() == 0)
            return;
        eventList.add(eventJSONString);
    }

    /**
     * The session id passed as partitionKey puts every event of a session under one key. The
     * payload key is left out when payload is null.
     */
    private static JSONObject eventObject(String partitionKey, String timestamp, String type, JSONObject payload) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("partitionKey", partitionKey);
            jsonObject.put("sourceApplication", getSourceApplication());
            jsonObject.put("type", type);
            if (payload != null)
                jsonObject.put("payload", payload);
        } catch (Exception e) {
            debug_log(e.getMessage());
        }
        return jsonObject;
    }

    private static JSONObject contentReference(String contentId) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", "Book");
            jsonObject.put("id", contentId);
        } catch (Exception e) {
            debug_log(e.getMessage());
        }
        return jsonObject;
    }

    /**
     * "organisations" is always an empty array here.
     */
    private static JSONObject userIdentity() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", "User");
            jsonObject.put("id", getUserUID());
            jsonObject.put("profileId", getUserProfileUID());
            jsonObject.put("roles", getUserIdentityRoles());
            jsonObject.put("organisations", new JSONArray());
        } catch (Exception e) {
            debug_log(e.getMessage());
        }
        return jsonObject;
    }

    private static JSONObject deviceInfo() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", getDeviceInfoType());
            jsonObject.put("name", getDeviceInfoName());
            jsonObject.put("version", getDeviceInfoVersion());
        } catch (Exception e) {
            debug_log(e.getMessage());
        }
        return jsonObject;
    }

    private static JSONObject appInfo() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", getAppInfoType());
            jsonObject.put("version", getAppInfoVersion());
            jsonObject.put("language", getAppInfoLanguage());
        } catch (Exception e) {
            debug_log(e.getMessage());
        }
        return jsonObject;
    }

    /**
     * Starts a session if none exists, so this event is always logged with an id. It is the only
     * event whose payload carries content, user, device, app and service details; the others carry
     * just the session id, timestamp and their own fields.
     */
    public static void ContentSessionStartedEventV1(String contentId) {
        String sessionId = getInstance().getCurrentSessionID();
        if (sessionId == null) {
            getInstance().startNewSession();
            sessionId = getInstance().getCurrentSessionID();
        }
        String isoDate = getISO8601DateTime();
        String eventJSON = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("sessionId", sessionId);
            jsonObject.put("timestamp", isoDate);
            jsonObject.put("contentReference", contentReference(contentId));
            jsonObject.put("userIdentity", userIdentity());
            jsonObject.put("deviceInfo", deviceInfo());
            jsonObject.put("appInfo", appInfo());
            jsonObject.put("service", getSubscriptionType());
            eventJSON = eventObject(sessionId, isoDate, "ContentSessionStartedEventV1", jsonObject).toString();
        } catch (Exception e) {
            debug_log(e.getMessage());
        }
        // eventJSON stays null only when building the JSON threw, and then nothing is logged.
        if (eventJSON != null)
            getInstance().logEvent(eventJSON);
    }

    /**
     * Does not clear currentSessionID, so later events keep using the ended session's id until a
     * new one is started.
     */
    public static void ContentSessionEndedEventV1() {
        String sessionId = getInstance().getCurrentSessionID();
        if (sessionId == null) {
            return;
        }
        String isoDate = getISO8601DateTime();
        String eventJSON = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("sessionId", sessionId);
            jsonObject.put("timestamp", isoDate);
            eventJSON = eventObject(sessionId, isoDate, "ContentSessionEndedEventV1", jsonObject).toString();
        } catch (Exception e) {
            debug_log(e.getMessage());
        }
        if (eventJSON != null)
            getInstance().logEvent(eventJSON);
    }

    /**
     * The language value is stored as passed; a null lang leaves the "lang" key out.
     */
    public static void AudioLanguageChangedEventV1(String lang) {
        String sessionId = getInstance().getCurrentSessionID();
        if (sessionId == null) {
            return;
        }
        String isoDate = getISO8601DateTime();
        String eventJSON = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("sessionId", sessionId);
            jsonObject.put("timestamp", isoDate);
            jsonObject.put("lang", lang);
            eventJSON = eventObject(sessionId, isoDate, "AudioLanguageChangedEventV1", jsonObject).toString();
        } catch (Exception e) {
            debug_log(e.getMessage());
        }
        if (eventJSON != null)
            getInstance().logEvent(eventJSON);
    }

    /**
     * Builds the location object shared by PageTurnedEventV1 and GoToLocationEventV1.
     */
    private static JSONObject location(int page, String position, String locationType) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", locationType);
            jsonObject.put("page", page);
            jsonObject.put("position", position);
        } catch (Exception e) {
            debug_log(e.getMessage());
        }
        return jsonObject;
    }

    /**
     * direction and method are stored as given; isFlow is written under "isFlowLayout".
     */
    public static void PageTurnedEventV1(int page, String position, String locationType, String direction, String method, boolean isFlow) {
        String sessionId = getInstance().getCurrentSessionID();
        if (sessionId == null) {
            return;
        }
        String isoDate = getISO8601DateTime();
        String eventJSON = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("sessionId", sessionId);
            jsonObject.put("timestamp", isoDate);
            jsonObject.put("direction", direction);
            jsonObject.put("method", method);
            jsonObject.put("location", location(page, position, locationType));
            jsonObject.put("isFlowLayout", isFlow);
            eventJSON = eventObject(sessionId, isoDate, "PageTurnedEventV1", jsonObject).toString();
        } catch (Exception e) {
            debug_log(e.getMessage());
        }
        if (eventJSON != null)
            getInstance().logEvent(eventJSON);
    }

    public static void AudioStartedEventV1() {
        String sessionId = getInstance().getCurrentSessionID();
        if (sessionId == null) {
            return;
        }
        String isoDate = getISO8601DateTime();
        String eventJSON = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("sessionId", sessionId);
            jsonObject.put("timestamp", isoDate);
            eventJSON = eventObject(sessionId, isoDate, "AudioStartedEventV1", jsonObject).toString();
        } catch (Exception e) {
            debug_log(e.getMessage());
        }
        if (eventJSON != null)
            getInstance().logEvent(eventJSON);
    }

    public static void AudioPausedEventV1() {
        String sessionId = getInstance().getCurrentSessionID();
        if (sessionId == null) {
            return;
        }
        String isoDate = getISO8601DateTime();
        String eventJSON = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("sessionId", sessionId);
            jsonObject.put("timestamp", isoDate);
            eventJSON = eventObject(sessionId, isoDate, "AudioPausedEventV1", jsonObject).toString();
        } catch (Exception e) {
            debug_log(e.getMessage());
        }
        if (eventJSON != null)
            getInstance().logEvent(eventJSON);
    }

    /**
     * Records a jump to a location, using the same location shape as a page turn.
     */
    public static void GoToLocationEventV1(int page, String position, String locationType) {
        String sessionId = getInstance().getCurrentSessionID();
        if (sessionId == null) {
            return;
        }
        String isoDate = getISO8601DateTime();
        String eventJSON = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("sessionId", sessionId);
            jsonObject.put("timestamp", isoDate);
            jsonObject.put("location", location(page, position, locationType));
            eventJSON = eventObject(sessionId, isoDate, "GoToLocationEventV1", jsonObject).toString();
        } catch (Exception e) {
            debug_log(e.getMessage());
        }
        if (eventJSON != null)
            getInstance().logEvent(eventJSON);
    }

    /**
     * The float is widened to double by JSONObject.put; NaN or an infinite rate throws
     * JSONException, which is caught, and the event is dropped.
     */
    public static void AudioRateSetEventV1(float rate) {
        String sessionId = getInstance().getCurrentSessionID();
        if (sessionId == null) {
            return;
        }
        String isoDate = getISO8601DateTime();
        String eventJSON = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("sessionId", sessionId);
            jsonObject.put("timestamp", isoDate);
            jsonObject.put("rate", rate);
            eventJSON = eventObject(sessionId, isoDate, "AudioRateSetEventV1", jsonObject).toString();
        } catch (Exception e) {
            debug_log(e.getMessage());
        }
        if (eventJSON != null)
            getInstance().logEvent(eventJSON);
    }

    /**
     * Only logs the computed device, app and time values; nothing is asserted.
     */
    public static void runTests() {
        debug_log("ILTActivityStream:ISO8601 time: " + getISO8601DateTime());
        debug_log("ILTActivityStream:DeviceInfoName: " + getDeviceInfoName());
        debug_log("ILTActivityStream:DeviceInfoVersion: " + getDeviceInfoVersion());
        debug_log("ILTActivityStream:AppInfoVersion: " + getAppInfoVersion());
        debug_log("ILTActivityStream:AppInfoLanguage: " + getAppInfoLanguage());
    }

    /**
     * Logs at debug level under TAG.
     */
    static private void debug_log(String msg) {
        Log.d(TAG, msg);
    }
}
