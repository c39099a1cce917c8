/*
 * Caches book resource URLs for the whole process, keyed by string uid in a HashMap and by int id
 * in a SparseArray, and stamps each entry with the time in seconds when it was stored. The
 * callback getters ask ILTAPI, store a non-empty reply, then post the reply to the caller's
 * Callback through a main-looper Handler. The plain getters and the has-checks only read the
 * cache. Age is checked on read against kValidityTime, less an optional margin. The maps are
 * created in getInstance(Context), so getInstance() returns null until that has run once.
 */
package se.calbedex.polyglutt.services;

import android.content.Context;
import android.os.Handler;
import android.util.SparseArray;

import java.util.HashMap;

public class ILTResourcesUrlManager
{
	/**
	 * Read outside the lock in getInstance and written inside it.
	 */
	private static volatile ILTResourcesUrlManager sharedInstance = null;
	private Context context;
	private Handler callbackMainHandler;
	private SparseArray<ILTResourcesUrlItem> resourcesUrlSparseArray;
	private HashMap<String,ILTResourcesUrlItem> resourcesUrlHashMap;
	/**
	 * All three constants are in seconds, to match getCurrentTime.
	 */
	public final static long kTime5min = 5*60; // 5*60 seconds
	public final static long kTime15min = 15*60; // 15*60 seconds
	/**
	 * 2*60*60 = 7200 seconds.
	 */
	public final static long kValidityTime = 2*60*60; // 2 hours

	private ILTResourcesUrlManager(Context context)
	{
		if(sharedInstance != null){
			throw new RuntimeException("ILTResourcesUrlManager: use getInstance() method to get the singleton instance of this class");
		}
		this.context = context;
		// Every result is posted through this handler, which is bound to the context's main
		// looper.
		if(this.callbackMainHandler == null) {
			this.callbackMainHandler = new Handler(context.getMainLooper());
		}
	}

	public static ILTResourcesUrlManager getInstance(Context context)
	{
		if(sharedInstance==null){
			synchronized (ILTResourcesUrlManager.class){
				if(sharedInstance==null){
					sharedInstance = new ILTResourcesUrlManager(context);
					sharedInstance.resourcesUrlSparseArray = new SparseArray<>();
					sharedInstance.resourcesUrlHashMap = new HashMap<>();
				}
			}
		}
		// A later call with a different non-null context replaces the stored one; a null context
		// leaves it as it is.
		if(context!=null && sharedInstance.context != context){
			sharedInstance.context = context;
		}
		return sharedInstance;
	}

	public static ILTResourcesUrlManager getInstance(){
		// used by the singleton to return the instance
		return sharedInstance;
	}

	protected ILTResourcesUrlManager readResolve() {
		// used by the singleton to return the instance
		if (sharedInstance != null) {
			throw new RuntimeException("ILTResourcesUrlManager: cannot be created through serialization");
		}
		return sharedInstance;
	}


	/** Resources Url cache by Uid  **/

	private ILTResourcesUrlItem getResourcesUrlItemForBookWithUid(String bookUid)
	{
		return resourcesUrlHashMap.get(bookUid);
	}

	/**
	 * Returns the stored URL without checking its age, so an expired URL is still returned; null
	 * means no entry.
	 */
	public String getResourcesUrlForBookWithUid(String bookUid)
	{
		ILTResourcesUrlItem resourcesItem = resourcesUrlHashMap.get(bookUid);
		if(resourcesItem == null){
			return null;
		}
		return resourcesItem.resourcesUrl;
	}

	/**
	 * Always asks ILTAPI and never reads the cache first. Only a non-empty URL is cached, but the
	 * callback receives null and empty results too.
	 */
	public void getResourcesUrlForBookWithUid(final String bookUid, final Callback resourcesUrlCallback)
	{
		ILTAPI.getInstance().getBookResourcesUrlWithUid(bookUid, new ILTAPI.Callback() {
			@Override
			public void stringValue(String bookResourcesUrl){
				// A null or empty reply leaves any earlier entry for this uid in place.
				if(bookResourcesUrl != null && bookResourcesUrl.length() > 0){
					// store item in the resources url hash map
					ILTResourcesUrlItem resourcesItem = new ILTResourcesUrlItem(bookResourcesUrl);
					resourcesUrlHashMap.put(bookUid, resourcesItem);
				}
				callResourcesUrlStringCallback(resourcesUrlCallback, bookResourcesUrl);
			}
		});
	}

	/**
	 * A margin of 0 means plain expiry at timestamp + kValidityTime.
	 */
	public boolean hasResourcesUrlForBookWithUid(String bookUid){
		return hasResourcesUrlForBookWithUid(bookUid, 0);
	}

	/**
	 * timeLeft asks that at least that many seconds of validity remain; an absent uid gives false.
	 */
	public boolean hasResourcesUrlForBookWithUid(String bookUid, long timeLeft)
	{
		ILTResourcesUrlItem item = resourcesUrlHashMap.get(bookUid);
		if(item!=null){
			return item.isValidWithTimeLeft(timeLeft);
		} else {
			return false;
		}
	}


	/** Resources Url cache by Id  **/

	private ILTResourcesUrlItem getResourcesUrlItemForBookWithId(int bookId)
	{
		return resourcesUrlSparseArray.get(bookId);
	}

	public String getResourcesUrlForBookWithId(int bookId)
	{
		ILTResourcesUrlItem resourcesItem = resourcesUrlSparseArray.get(bookId);
		if(resourcesItem == null){
			return null;
		}
		return resourcesItem.resourcesUrl;
	}

	/**
	 * Same flow as the uid version, but the reply is stored in the SparseArray under the int id;
	 * the cache is not read first.
	 */
	public void getResourcesUrlForBookWithId(final int bookId, final Callback resourcesUrlCallback)
	{
		ILTAPI.getInstance().getBookResourcesUrlWithId(bookId, new ILTAPI.Callback() {
			@Override
			public void stringValue(String bookResourcesUrl){
				if(bookResourcesUrl != null && bookResourcesUrl.length() > 0){
					// store in resources url sparse array
					ILTResourcesUrlItem resourcesItem = new ILTResourcesUrlItem(bookResourcesUrl);
					resourcesUrlSparseArray.put(bookId, resourcesItem);
				}
				callResourcesUrlStringCallback(resourcesUrlCallback, bookResourcesUrl);
			}
		});
	}

	public boolean hasResourcesUrlForBookWithId(int bookId){
		return hasResourcesUrlForBookWithId(bookId, 0);
	}

	/**
	 * Same check as the uid version, against the SparseArray.
	 */
	public boolean hasResourcesUrlForBookWithId(int bookId, long timeLeft)
	{
		ILTResourcesUrlItem item = resourcesUrlSparseArray.get(bookId);
		if(item!=null){
			return item.isValidWithTimeLeft(timeLeft);
		} else {
			return false;
		}
	}


	/** method to call the callback **/

	private void callResourcesUrlStringCallback(final Callback callback, final String resourcesUrlString)
	{
		// check that the callbackMainHandler and callback are initialized
		if(this.callbackMainHandler == null){
			// Without a handler or a callback the result is dropped silently, though it may
			// already be cached.
			return;
		}
		if(callback == null){
			return;
		}

		// call the callback on the main thread
		this.callbackMainHandler.post(new Runnable() {
			public void run() {
				// Runs on the main thread, so the callback may touch views.
				callback.resourcesUrlStringValue(resourcesUrlString);
			}
		});
	}


	/** get current and stored timestamp **/

	private long getCurrentTime()
	{
		// Whole seconds since the epoch; the division truncates.
		return (System.currentTimeMillis()/1000);
	}

	private long getTimeStamp()
	{
		return getCurrentTime();
	}


	/** ILTResourcesUrlItem **/

	private class ILTResourcesUrlItem
    {
		public String resourcesUrl;
		public long timestamp;

		public ILTResourcesUrlItem(String url)
		{
			this.resourcesUrl = url;
			// Stamped when the ILTAPI reply arrives, not when the request was made.
			this.timestamp = getTimeStamp();
		}

		public boolean isValidWithTimeLeft(long timeLeft)
		{
			// With timestamp 1000 and timeLeft 900 (kTime15min), this is true while now < 1000 -
			// 900 + 7200 = 7300, which is 15 minutes before plain expiry.
			return getCurrentTime() < (this.timestamp - timeLeft + kValidityTime);
		}

		public boolean isValid(){
			return isValidWithTimeLeft(0);
		}

		public boolean isValidWith15MinsLeft(){
			return isValidWithTimeLeft(kTime15min);
		}

		public boolean isValidWith5MinsLeft(){
			return isValidWithTimeLeft(kTime5min);
		}
	}


	/** ILTResourcesUrlManager.Callback **/

    public static class Callback {
	    /**
	     * Default does nothing; callers override it to receive the URL, which may be null or
	     * empty.
	     */
	    public void resourcesUrlStringValue(String resourcesUrlString){
	    	return;
		}
    }
}
