/*
 * Holds one reading event, with user, profile, device, subscription, session, book and page plus a
 * timestamp, as public fields that callers fill in. It turns the event into a JSON object for
 * sending or into a one-line text form for logging.
 */
package se.calbedex.polyglutt.models;

import android.util.Log;

import java.io.Serializable;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Model class for UsageLog object
 *
 */

public class UsageLog implements Serializable {

  public String userId;
  public String userUid;
  public int profileId;
  public String profileUid;
  public String deviceId;
  public String subscriptionType;
  public String sessionId;
  public int bookId;
  public String bookUid;
  public int pageNumber;
  public long timestamp;



  /**
   * Some keys differ from the field names: subscriptionType is written as "subscription" and
   * pageNumber as "pagenumber". If a put throws, the error is logged and the object is returned
   * holding only the keys put so far.
   */
  public JSONObject toJsonObject() {
    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put("user_id", userId);
      jsonObject.put("user_uid", userUid);
      jsonObject.put("profile_id", profileId);
      jsonObject.put("profile_uid", profileUid);
      jsonObject.put("device_id", deviceId);
      jsonObject.put("subscription", subscriptionType);
      jsonObject.put("session_id", sessionId);
      jsonObject.put("book_id", bookId);
      jsonObject.put("book_uid", bookUid);
      jsonObject.put("pagenumber", pageNumber);
      jsonObject.put("timestamp", timestamp);
    } catch (Exception e) {
      debug_log(e.getMessage());
    }
    return jsonObject;
  }

  public String toString() {
    // Locale.ENGLISH keeps the numbers in ASCII digits whatever the device locale is. profileId
    // and bookId are left out of this text.
    String returnString =
        String.format(
            Locale.ENGLISH,
            "Usagelog: userId:%s userUid:%s deviceId:%s profileUid:%s subscriptionType:%s sessionId:%s timestamp:%d bookUid:%s pageNumber:%d",
            userId,
            userUid,
            deviceId,
            profileUid,
            subscriptionType,
            sessionId,
            timestamp,
            bookUid,
            pageNumber
        );
    return returnString;
  }

  /*
   Debug related
   */
  private void debug_log(String msg) {
    String TAG = getClass().getSimpleName();
    Log.d(TAG, msg);
  }


}
