/*
 * Holds one book's id, uid, title and cover fields, read from and written back to the same JSON
 * keys ("id", "uid", "title", "cover_size", "cover_url"). Equality is decided by the numeric id
 * alone.
 */
package se.calbedex.polyglutt.models;

import android.util.Log;

import java.io.Serializable;
import java.util.Locale;

import org.json.JSONObject;

public class
	Book
	implements Serializable
{
	public enum BookSide
	{
		LEFT,
		RIGHT;
	}
	
	public enum BookStage
	{
		FIRST,
		MIDDLE,
		LAST
	}
	
	public int bookId;
	public String uid;
	public String title;
	public String coverSize;
	public String coverUrl;
	/**
	 * Not read from or written to JSON by this class.
	 */
	public String preferredLanguage;              // this is the preferred language to use with this book
	
	public
	Book() { }
	
	/**
	 * A missing "id" leaves bookId at 0, and missing text keys become empty strings because
	 * optString returns "" rather than null. A null object leaves every field at its Java default.
	 */
	public
	Book(JSONObject incoming_objectDict)
	{
		this();
		
		if (incoming_objectDict != null)
		{
			bookId      = incoming_objectDict.optInt("id", 0);
			uid         = incoming_objectDict.optString("uid");
			title       = incoming_objectDict.optString("title");
			coverSize   = incoming_objectDict.optString("cover_size");
			coverUrl    = incoming_objectDict.optString("cover_url");
		}
	}
	
	/**
	 * A JSONException from put is logged, and the fields written before it are still returned.
	 */
	public JSONObject
	toJsonObject()
	{
		JSONObject result = new JSONObject();
		
		try
		{
			result.put("id", bookId);
			result.put("uid", uid);
			result.put("title", title);
			result.put("cover_size", coverSize);
			result.put("cover_url", coverUrl);
		}
		catch (Exception e)
		{
			debug_log(e.getMessage());
		}
		
		return result;
	}
	
	/**
	 * Two books are equal when their bookId matches, even if uid, title or cover differ.
	 */
	@Override
	public boolean
	equals(Object incomingObject)
	{
		if (incomingObject instanceof Book)
		{
			Book incomingBook = (Book)incomingObject;
			
			return (this.bookId == incomingBook.bookId);
		}
		
		return false;
	}
	
	@Override
	public String
	toString()
	{
		return String.format(Locale.getDefault(),
		                     "book:(%s, %s, %s, %s)", this.uid, this.title, this.coverSize, this.coverUrl);
	}
	
	private void
	debug_log(String incoming_message)
	{
		Log.d(this.getClass().getSimpleName(), incoming_message);
	}
}
