package se.calbedex.polyglutt.models;

import android.util.Log;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONObject;

public class SmilAudioText implements Serializable {
    String id;
    public String textSrc;
    String audioSrc;
    public long audioClipBeginMillis;
    public long audioClipEndMillis;
    String basePath;

    public String getAudioSrc() {
        return audioSrc;
    }

    SmilAudioText() {}

    public String getTextSrcFileUrl() {
        if( basePath == null )
            return null;

        String textSrcFilename = filenameOfTextSrcString();
        String textSrcFile = FilenameUtils.concat(basePath, textSrcFilename);
        return "file://" + textSrcFile;
    }

    /**
     * Does the same join for audioSrc but adds no scheme, so the result is a plain file path.
     */
    public String getAudioSrcUrl() {
        if( basePath == null )
            return null;

        return FilenameUtils.concat(basePath, audioSrc);
    }

    /**
     * Missing keys become empty strings and zero times; a null object leaves every field at its
     * default.
     */
    public SmilAudioText(JSONObject jsonObject) {
        this();
        if( jsonObject == null )
            return;

        id = jsonObject.optString("id", "");
        textSrc = jsonObject.optString("textSrc", "");
        basePath = jsonObject.optString("basePath", "");
        audioSrc = jsonObject.optString("audioSrc", "");
        audioClipBeginMillis = jsonObject.optLong("audioClipBeginMillis", 0);
        audioClipEndMillis = jsonObject.optLong("audioClipEndMillis", 0);
    }
    public JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", id);
            jsonObject.put("textSrc", textSrc);
            jsonObject.put("basePath", basePath);
            jsonObject.put("audioSrc", audioSrc);
            jsonObject.put("audioClipBeginMillis", audioClipBeginMillis);
            jsonObject.put("audioClipEndMillis", audioClipEndMillis);
        } catch( Exception ex ) {
            debug_log(ex.getMessage());
        }
        return jsonObject;
    }

    public String getTextTag() {
        return tagOfTextSrcString();
    }

    /**
     * Returns the part before the first "#", so "p1.xhtml#w3" gives "p1.xhtml". Without "#" it
     * returns the whole string, and null or empty input gives "".
     */
    private String filenameOfTextSrcString() {
        if (textSrc == null)
            return "";
        if (textSrc.isEmpty())
            return "";
        if (!textSrc.contains("#"))
            return textSrc;
        String[] textSrcParts = textSrc.split("#");
        return textSrcParts[0];
    }

    /**
     * Returns the part after the last "#", so "p1.xhtml#w3" gives "w3". Without "#" it returns ""
     * rather than the whole string.
     */
    private String tagOfTextSrcString() {
        if (textSrc == null)
            return "";
        if (textSrc.isEmpty())
            return "";
        if (!textSrc.contains("#"))
            return "";
        String[] textSrcParts = textSrc.split("#");
        return textSrcParts[textSrcParts.length - 1];
    }

    /**
     * Unit suffixes are tested before clock syntax, and "ms" before "s" because "5ms" also
     * contains "s". NumberFormat.parse reads the leading number and ignores the suffix, so "30s"
     * parses as 30 and yields 30000.
     */
    static long smilTimeToMillis(String value) {
        if (value == null)
            return 0;
        if (value.length() == 0)
            return 0;

        if (value.contains("ms")) {
            try {
                // longValue drops any fraction, so "1.5ms" gives 1.
                return NumberFormat.getInstance(Locale.US).parse(value).longValue();
            } catch(Exception e) {
                class_debug_log(e.getMessage());
            }
            return 0;
        }

        if (value.contains("s")) {
            double seconds = 0;
            try {
                seconds = NumberFormat.getInstance(Locale.US).parse(value).doubleValue();
            } catch(Exception e) {
                class_debug_log(e.getMessage());
            }
            return (long)(seconds * 1000.0D);
        }

        // "45min" contains no "s", so it reaches this branch: 45 × 60000 = 2700000.
        if (value.contains("min")) {
            double minutes = 0;
            try {
                minutes = NumberFormat.getInstance(Locale.US).parse(value).doubleValue();
            } catch(Exception e) {
                class_debug_log(e.getMessage());
            }
            return (long)(minutes * 60000.0D);
        }

        // "3.2h" gives 3.2 × 3600000 = 11520000.
        if (value.contains("h")) {
            double hours = 0;
            try {
                hours = NumberFormat.getInstance(Locale.US).parse(value).doubleValue();
            } catch(Exception e) {
                class_debug_log(e.getMessage());
            }
            return (long)(hours * 3600000.0D);
        }

        // In clock form, three parts are h:m:s, two are m:s and one is plain seconds. "02:30:03"
        // gives 7200000 + 1800000 + 3000 = 9003000, and "12.467" gives 12467. Any other part count
        // leaves all values at 0.
        String[] components = value.split(":");
        int hours = 0;
        int minutes = 0;
        double seconds = 0;

        try {
            if (components.length == 3) {
                hours = NumberFormat.getInstance(Locale.US).parse(components[0]).intValue();
                minutes = NumberFormat.getInstance(Locale.US).parse(components[1]).intValue();
                seconds = NumberFormat.getInstance(Locale.US).parse(components[2]).doubleValue();
            } else if (components.length == 2) {
                minutes = NumberFormat.getInstance(Locale.US).parse(components[0]).intValue();
                seconds = NumberFormat.getInstance(Locale.US).parse(components[1]).doubleValue();
            } else if (components.length == 1) {
                seconds = NumberFormat.getInstance(Locale.US).parse(components[0]).doubleValue();
            }
        } catch(Exception e) {
            // A part that fails to parse keeps the values read before it, and the rest stay 0.
            class_debug_log(e.getMessage());
        }

        // The sum is done in double, so large hour counts do not overflow int: "50:00:10.25" gives
        // 180000000 + 10250 = 180010250. The cast drops fractions of a millisecond.
        return (long)(hours * 3600000.0D + minutes * 60000.0D + seconds * 1000.0D);
    }

    private void debug_log(String s) {
        Log.d(getClass().getSimpleName(), s);
    }
    /**
     * Static so the static parser can log; debug_log is the instance version.
     */
    static void class_debug_log(String s) {
        Log.d("SmilAudioText", s);
    }
    /**
     * Only logs each result; nothing is compared against an expected value.
     */
    public static void runTests() {
        class_debug_log("SmilAudioText:runTests:02:30:03 = " + Long.toString(smilTimeToMillis("02:30:03")) + " millis");
        class_debug_log("SmilAudioText:runTests:50:00:10.25 = " + Long.toString(smilTimeToMillis("50:00:10.25")) + " millis");
        class_debug_log("SmilAudioText:runTests:02:33 = " + Long.toString(smilTimeToMillis("02:33")) + " millis");
        class_debug_log("SmilAudioText:runTests:00:10.5 = " + Long.toString(smilTimeToMillis("00:10.5")) + " millis");
        class_debug_log("SmilAudioText:runTests:3.2h = " + Long.toString(smilTimeToMillis("3.2h")) + " millis");
        class_debug_log("SmilAudioText:runTests:45min = " + Long.toString(smilTimeToMillis("45min")) + " millis");
        class_debug_log("SmilAudioText:runTests:30s = " + Long.toString(smilTimeToMillis("30s")) + " millis");
        class_debug_log("SmilAudioText:runTests:5ms = " + Long.toString(smilTimeToMillis("5ms")) + " millis");
        class_debug_log("SmilAudioText:runTests:12.467 = " + Long.toString(smilTimeToMillis("12.467")) + " millis");
        class_debug_log("SmilAudioText:runTests:00:00:06.320 = " + Long.toString(smilTimeToMillis("00:00:06.320")) + " millis");
        class_debug_log("SmilAudioText:runTests:00:00:25.920 = " + Long.toString(smilTimeToMillis("00:00:25.920")) + " millis");
    }
}
