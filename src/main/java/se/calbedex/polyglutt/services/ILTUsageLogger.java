/*
 * Gathers UsageLog records in memory, fills in their missing fields from the current user, device,
 * profile, subscription and session, and sends them to ILTAPI in batches of up to 1000. The list
 * is saved with Java serialization to a file in the cache directory that is named after the
 * selected service. getInstance(Context) loads the saved list when it creates the instance, and
 * logUsage ignores records until that list exists. A currentlyUploading flag makes a new upload
 * call return while one is still pending. A successful upload removes the sent records from the
 * front of the list and rewrites the file; after a failure they stay for the next call.
 */
package se.calbedex.polyglutt.services;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import se.calbedex.polyglutt.ILTApplication;
import se.calbedex.polyglutt.models.Subscription;
import se.calbedex.polyglutt.models.UsageLog;
import se.calbedex.polyglutt.models.UserProfile;

public class ILTUsageLogger
{
	private static volatile ILTUsageLogger sharedInstance = null;
	private Context context;
	private List<UsageLog> usageLogList;
	private String currentSessionID;
	/**
	 * Set when an upload starts and cleared only when ILTAPI's callback runs.
	 */
	private boolean currentlyUploading;

	private ILTUsageLogger(Context context)
	{
		if(sharedInstance != null){
			throw new RuntimeException("ILTUsageLogger: use getInstance() method to get the singleton instance of this class");
		}
		this.context = context;
	}

	public static ILTUsageLogger getInstance(Context context)
	{
		// The load takes its file name from the service selected at this moment, while
		// writeLogsToFile works the name out again on each write.
		if(sharedInstance == null){
			synchronized (ILTUsageLogger.class){
				if(sharedInstance == null){
					sharedInstance = new ILTUsageLogger(context);
				}
				// read file contents as the first thing
				sharedInstance.readLogsFromFile();
			}
		}
		// A different non-null context replaces the stored one, and getDeviceID and
		// getCacheRootDir then use it.
		if(context!=null && sharedInstance.context != context){
			sharedInstance.context = context;
		}
		return sharedInstance;
	}

	/**
	 * The next getInstance(Context) builds a new instance and reloads from the file, so records
	 * that were held only in memory are not carried over.
	 */
	public static void clearSharedInstance(){
	    sharedInstance = null;
    }

	protected ILTUsageLogger readResolve() {
		// used by the singleton to return the instance
		if (sharedInstance != null) {
			throw new RuntimeException("ILTUsageLogger: cannot be created through serialization");
		}
		return sharedInstance;
	}

	/** methods used by ILTUsageLogger **/
	public String getUserID()
	{
		return ILTOpenId.getInstance().idToken_sub;
	}

	public static String getUserUID()
	{
		return ILTOpenId.getInstance().accessToken_sub;
	}

	public String getDeviceID()
	{
		return ILTApplication.getInstanceId(this.context);
	}

	/**
	 * Returns 0 when no profile is selected; logUsage treats 0 as unset.
	 */
	public int getProfileId(){
		UserProfile userProfile = ILTApplication.selectedUserProfile;
		if(userProfile == null){
			return 0;
		} else {
			return userProfile.profileId;
		}
	}

	/**
	 * Returns an empty string rather than null when no profile is selected.
	 */
	public String getProfileUid(){
        UserProfile userProfile = ILTApplication.selectedUserProfile;
        if(userProfile == null){
            return "";
        } else {
            return userProfile.profileUid;
        }
	}

	public String getSubscriptionType(){
		Subscription subscription = ILTApplication.selectedSubscription;
		if(subscription == null){
			return "";
		} else {
			return subscription.subscriptionType;
		}
	}

	public String newSessionId()
	{
		return ILTApplication.newSessionId();
	}

	/**
	 * Seconds, the unit stored in UsageLog.timestamp.
	 */
	private long getCurrentTime()
	{
		return (System.currentTimeMillis()/1000);
	}

	public long getTimeStamp()
	{
		return getCurrentTime();
	}

    /** write logs to file **/
    public File getCacheRootDir() {
        // Files under getCacheDir may be removed by the system when storage is low, so saved logs
        // can be lost.
        File dir = new File(this.context.getCacheDir(), "epubCache");
        return dir;
    }

	public File getLogsFile(){
        // the file name is prefixed with the selected service id
        String usageLogsFileName = ((ILTApplication.selectedService!=null)?ILTApplication.selectedService.serviceId:"")+"_usagelogs.data";
        // With no service selected the name is just "_usagelogs.data".
        File saveFile = new File(getCacheRootDir(), usageLogsFileName);
        return saveFile;
    }

    private void writeLogsToFile(File saveFile)
    {
        // With no list, nothing is written and any existing file is left as it is.
        if(usageLogList == null){
            return;
        }
        if(saveFile == null) {
            return;
        }
        try {
            // Opening the stream truncates the file, so it holds only the current list. Any
            // failure is logged and not thrown.
            FileOutputStream fileOut = new FileOutputStream(saveFile);
            ObjectOutputStream out = new ObjectOutputStream(fileOut);
            out.writeObject(this.usageLogList);
            out.close();
            fileOut.close();
        } catch (Exception e){
            debug_log(e.getMessage());
        }
    }

    private List<UsageLog> readLogsFromFile(File saveFile)
    {
        List<UsageLog> readData = null;
        if(saveFile == null) {
            return null;
        }
        // A missing file, a corrupt stream or a failed cast is logged and leaves readData null.
        try (FileInputStream fileIn = new FileInputStream(saveFile)) {
            ObjectInputStream in = new ObjectInputStream(fileIn);
            readData = (List<UsageLog>) in.readObject();
            in.close();
            fileIn.close();
        } catch (Exception e) {
            debug_log(e.getMessage());
        }
        return readData;
    }

    public void writeLogsToFile(){
       // write this.usageLogList contents to file
       writeLogsToFile(getLogsFile());
    }

    /**
     * Replaces the in-memory list, so records not yet written are lost; a null read starts with an
     * empty list.
     */
    public void readLogsFromFile(){
       // read file contents to this.usageLogList
       List<UsageLog> readData = readLogsFromFile(getLogsFile());
       if(readData == null){
           this.usageLogList = new ArrayList<UsageLog>();
       } else {
           this.usageLogList = readData;
       }
    }


	/** new session methods **/

	public void startNewSession(){
		// Logs that arrive later without a sessionId receive this ID.
		this.currentSessionID = newSessionId();
	}

	public String getCurrentSessionID(){
		return this.currentSessionID;
	}


	/** usage log methods **/

	public void logUsage(UsageLog usageLog)
	{
		// Fills in only the fields that are unset, so values set by the caller are kept; for
		// profileId and timestamp, 0 counts as unset.
		if(usageLog == null){return;}
		if(this.usageLogList == null){return;}
		// A session starts on demand for the first log if startNewSession was not called.
		if(this.currentSessionID == null){
			startNewSession();
		}
		if(usageLog.userId == null){
			usageLog.userId = getUserID();
		}
		if(usageLog.userUid == null){
			usageLog.userUid = getUserUID();
		}
		if(usageLog.deviceId == null){
			usageLog.deviceId = getDeviceID();
		}
		if(usageLog.profileId == 0){
			usageLog.profileId = getProfileId();
		}
		if(usageLog.profileUid == null){
			usageLog.profileUid = getProfileUid();
		}
		if(usageLog.bookUid == null){
			usageLog.bookUid = "";
		}
		if(usageLog.subscriptionType == null){
			usageLog.subscriptionType = getSubscriptionType();
		}
		if(usageLog.sessionId == null){
			usageLog.sessionId = this.currentSessionID;
		}
		if(usageLog.timestamp == 0){
			usageLog.timestamp = getTimeStamp();
		}
		// A negative page number is stored as 0.
		if(usageLog.pageNumber <= 0){
			usageLog.pageNumber = 0;
		}
		// The record is held in memory only; it reaches the file after the next successful upload
		// or an explicit writeLogsToFile.
		this.usageLogList.add(usageLog);
	}

	public void uploadLogsToServer()
	{
		debug_log("uploadLogsToServer called");

		if(this.usageLogList == null){return;}
		if(this.usageLogList.size() == 0){return;}
		// A call made while an upload is pending returns at once; it is not queued.
		if(this.currentlyUploading){return;}
		// Without a selected service nothing is sent, and the logs stay in the list.
		if(ILTApplication.selectedService == null){return;}

		// lock so we don't do another parallel upload
		this.currentlyUploading = true;

		// if length exceeds 1000, use subList
		final List<UsageLog> logsUploadList;
		// A copy of the first 1000 entries is sent, and exactly that many are removed from the front
		// of usageLogList after upload. With 1500 logs, 1000 are sent and 500 remain for the next call.
		if(this.usageLogList.size()>1000){
			logsUploadList = new ArrayList<UsageLog>(this.usageLogList.subList(0, 1000));
		} else {
			// Here a copy of the whole list is sent; logs added meanwhile stay in usageLogList.
			logsUploadList = new ArrayList<UsageLog>(this.usageLogList);
		}

		debug_log("uploadLogsToServer:uploading logs count = "+Integer.toString(logsUploadList.size()));

		final List<UsageLog> finalLogsUploadList = logsUploadList;
		ILTAPI.getInstance().addUsageLogs(logsUploadList, new ILTAPI.Callback() {
			@Override
			public void booleanValue(boolean hasSucceeded) {
				// Removes as many records from the front as were sent. This matches the sent batch
				// because logUsage only appends to the end.
				if(hasSucceeded){
					// clear the part that is uploaded
					usageLogList.subList(0, finalLogsUploadList.size()).clear();
					debug_log("uploadLogsToServer:upload:successful:remaining logs count = "+Integer.toString(usageLogList.size()));
					// write changes to file
					writeLogsToFile();
				} else {
					// The flag is cleared on both outcomes, and after a failure the same records
					// are sent again on the next call.
					debug_log("uploadLogsToServer:upload:not successful:");
				}
				// release lock for this method
				currentlyUploading = false;
			}
		});
	}


	/** debugging **/

	private void debug_log(String mesg){
		// Uses the class's simple name as the log tag.
		Log.d(getClass().getSimpleName(), mesg);
	}
}
