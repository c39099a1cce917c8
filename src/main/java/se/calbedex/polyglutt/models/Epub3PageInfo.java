/*
 * Identifies one rendered page of an EPUB 3 book by chapter index and page within that chapter,
 * carries the SMIL audio/text clips for it, and converts to and from JSON. The chapter index also
 * serves as a marker: 0 is an empty page and -1 a blank page, and the factory methods and
 * is-checks agree on this. It also names the thumbnail file for the page.
 */
package se.calbedex.polyglutt.models;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Epub3PageInfo implements Serializable {

    public int chapterIndex;
    public int chapterPageNumber;
    public List<SmilAudioText> smilList;

    public Epub3PageInfo(int sectionIndex, int pageNumber, List<SmilAudioText> smilTextArray) {
        chapterIndex = sectionIndex;
        chapterPageNumber = pageNumber;
        smilList = smilTextArray;
    }
    public Epub3PageInfo() {
        this(0, 0, null);
    }
    public static Epub3PageInfo createEmptyPage() {
        return new Epub3PageInfo(0, 0, null);
    }
    public static Epub3PageInfo createBlankPage() {
        return new Epub3PageInfo(-1, 0, null);
    }
    public static Epub3PageInfo createFirstPage() {
        return new Epub3PageInfo(1, 0, null);
    }
    /**
     * Page numbers above 0 are appended: (3, 2) gives "3-2.png", while (3, 0) gives "3.png".
     * Locale.US keeps the digits ASCII.
     */
    public static String thumbnailFilename(int chapterIndex, int chapterPageNumber) {
        if( chapterPageNumber > 0 )
            return String.format(Locale.US, "%d-%d.png", chapterIndex, chapterPageNumber );
        else
            return String.format(Locale.US, "%d.png", chapterIndex );
    }

    public String thumbnailFilename() {
        return thumbnailFilename(chapterIndex, chapterPageNumber);
    }

    public boolean isEmptyPage() {
        return chapterIndex == 0;
    }
    public boolean isBlankPage() {
        return chapterIndex == -1;
    }

    /**
     * Missing keys fall back to 0. Unlike the no-arg constructor, which leaves smilList null, this
     * one always sets a list, which is empty when smilList is absent. An entry that is not an
     * object becomes an empty SmilAudioText, because optJSONObject gives null for it.
     */
    public Epub3PageInfo(JSONObject jsonObject) {
        this();

        if( jsonObject == null ) {
            return;
        }

        chapterIndex = jsonObject.optInt("chapterIndex", 0);
        chapterPageNumber = jsonObject.optInt("chapterPageNumber", 0);
        JSONArray sl = jsonObject.optJSONArray("smilList");

        List<SmilAudioText> smilTextList = new ArrayList<>();
        int slsz = 0;
        if( sl != null )
            slsz = sl.length();

        for(int i=0;i<slsz;i++){
            JSONObject ob = sl.optJSONObject(i);
            SmilAudioText smil = new SmilAudioText(ob);
            smilTextList.add(smil);
        }

        smilList = smilTextList;
    }

    /**
     * A null smilList is written as an empty array, so reading it back gives an empty list rather
     * than null. A JSON error is logged and the partly filled object is still returned.
     */
    public JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("chapterIndex", chapterIndex);
            jsonObject.put("chapterPageNumber", chapterPageNumber);

            JSONArray sl = new JSONArray();
            if( smilList != null ) {
                for( int i=0; i < smilList.size(); i+=1 ) {
                    SmilAudioText smil = smilList.get(i);
                    JSONObject ob = smil.toJsonObject();
                    sl.put(ob);
                }
            }
            jsonObject.put("smilList", sl);
        } catch( Exception ex ) {
            debug_log(ex.getMessage());
        }
        return jsonObject;
    }

    private void debug_log(String s) {
        Log.d(getClass().getSimpleName(), s);
    }
}
