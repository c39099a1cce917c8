/*
 * Represents one profile from a profile-list JSON response, reading and writing the keys "id",
 * "uid", "name" and "avatar". It also resolves the avatar name to a drawable id through Theme.
 */
package se.calbedex.polyglutt.models;

import android.content.Context;
import android.util.Log;

import java.util.Locale;

import org.json.JSONObject;

import se.calbedex.polyglutt.utils.Theme;

public class UserProfile {

  // keys, values from json response when retrieving profiles
  public int profileId;
  public String profileUid;
  public String name;
  public String imageName;


  public UserProfile() {
    // Defaults are id 0 and empty strings, which the JSON constructor also starts from.
    this(0, "", "", "");
  }

  public UserProfile(int id, String uid, String name, String imageName) {
    this.profileId = id;
    this.profileUid = uid;
    this.name = name;
    this.imageName = imageName;
  }

  public UserProfile(JSONObject jsonObject) {
    this();
    // A null object or a missing key keeps the default from this(): for example, no "avatar" key
    // leaves imageName empty.
    if (jsonObject != null) {
      this.profileId = jsonObject.optInt("id", 0);
      this.profileUid = jsonObject.optString("uid", "");
      this.name = jsonObject.optString("name", "");
      this.imageName = jsonObject.optString("avatar", "");
    }
  }

  public int getResourceIdWithContext(Context context) {
    // Returns 0 without a lookup when context or imageName is null. Otherwise it appends imageName
    // to a fixed prefix (imageName "7" becomes "drawable_icon_profile7") and returns whatever
    // Theme.getDrawable gives for that name.
    if (context == null) {
      return 0;
    }
    if (this.imageName == null) {
      return 0;
    }
    String iconName = "drawable_icon_profile" + this.imageName;
    return Theme.getDrawable(context, iconName);
  }

  /**
  * Returns the model object as a json object
  * @return the json object representation of the model object
  */
  public JSONObject toJsonObject() {
    // Uses the same keys as the JSON constructor, so a round trip restores the fields. Errors from
    // put are logged and the partial object is returned.
    JSONObject retJsonObject = new JSONObject();

    try {
      retJsonObject.put("id", profileId);
      retJsonObject.put("uid", profileUid);
      retJsonObject.put("name", name);
      retJsonObject.put("avatar", imageName);
    } catch (Exception e) {
      debug_log(e.getMessage());
    }

    return retJsonObject;
  }

  @Override
  public String toString() {
    // Uses the default locale, so the digits of the id can differ from device to device.
    return String.format(Locale.getDefault(), "userProfile:(%d, %s, %s, %s)", profileId, profileUid, name, imageName);
  }

  private void debug_log(String msg) {
    String TAG = getClass().getSimpleName();
    Log.d(TAG, msg);
  }

}
