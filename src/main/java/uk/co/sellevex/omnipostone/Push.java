/*
 * Runs one background poll loop that posts device, user and GPS details plus any queued commands
 * to a URL every few seconds, and keeps the last JSON reply as mailbox job data. Init makes a new
 * instance and calls Start, which starts InitCommunication once on a pool thread. UI actions add
 * pipe-delimited commands to the shared CommandList and edit the cached job data at once, setting
 * IgnoreNextUpdate so the next reply does not undo that edit. A reply that parses drops the sent
 * commands from the queue, and a changed reply raises a notification. The handler hears online and
 * offline only when the state flips.
 */
package uk.co.sellevex.omnipostone;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.Location;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Vibrator;
import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Push
{
	
	/**
	 * Set by Start and used for requests, notifications and system services; it is static, so it
	 * outlives each instance Init replaces.
	 */
	private static Context mContext;
	/**
	 * Read by GetGPS on each poll; while it is null the loop sends 0 for both coordinates.
	 */
	public static Location lastKnownLocation;

	//Commands queued for sending with the next request, by the UI thread and the poll loop alike
	private static List<String> CommandList = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Flipped only through PushOnline and PushOffline, which call the handler just on a change.
	 */
	private static Boolean PushOnline = false;
	/**
	 * The loop checks this after each sleep and ends when it is false; Start uses it to avoid a
	 * second loop.
	 */
	private static Boolean IsRunning = false;
	/**
	 * Set on the loop thread before InitCommunication, so a later task that gets this far returns
	 * at once.
	 */
	private static Boolean IsCommsInit = false;

	private static WebConnect WC = new WebConnect() {};
	private static String PushURL;
	/**
	 * Holds the last non-empty AllocatedBookingKey response header; Login and both self-allocate
	 * commands clear it.
	 */
	private static String AllocatedBookingKey = "";
	private static String SiteName = "";
	private static String UserID = "";
	private static String UserName = "";

	//Ignore the next update
	private static Boolean IgnoreNextUpdate = false;
	
	/**
	 * The last accepted reply. Each mailbox ("Inbox", "Accepted", "Messages") holds a Rows array,
	 * and the key is read from the Value of each row's first cell.
	 */
	private static JSONObject JobData;
	private static Push Instance;
	/**
	 * Raised before each notification, so each gets a new id and none replaces an earlier one.
	 */
	private static int NotificationID;

	//Wait between connects, in milliseconds
	private static int ConnectionLoopDelay = 5000; 
    static PushHandler NotificationHandler;

	/**
	 * Counts the commands sent with the current request; once the reply parses, that many are
	 * removed from the head of CommandList.
	 */
	private int CommandCounter = 0;

	/**
	 * Rows stays null when the mailbox or its Rows is missing; RowIndex stays -1 when no row
	 * matches.
	 */
	private class MailBoxItem
	{
		int RowIndex;
		JSONArray Rows;
	}
	
	/**
	 * SendCommand writes one of these codes first in each command string.
	 */
	static class CommandTypes
	{		
		public static int Login = 1;
		public static int AcceptJob = 2;
		public static int StartJob = 3;
		public static int CompleteJob = 4;
		public static int MeetInTransit = 5;
		public static int GreetInTransit = 6;
		public static int CancelJob = 7;
		public static int Handover = 8;
		public static int SelfAllocateReturn = 9;
		public static int SelfAllocateDeparture = 10;
		public static int MessageSent = 11;
		public static int MessageRead = 12;
	}	
	
	public static String[] GetGPS(Context context)
	{
		if (lastKnownLocation == null)
		{
			return new String[] { "0", "0"};
		}
		else
		{
			return new String[] { Double.toString(lastKnownLocation.getLatitude()), Double.toString(lastKnownLocation.getLongitude()) };
		}
	}	
	
	public static Push GetInstance()
	{
		return Instance;
	}
	
	/**
	 * Because the fields are static, calling this while the loop runs only updates the URL,
	 * handler and context, which the loop reads on its next pass.
	 */
	public static Push Init(Context context, String url, PushHandler notificationHandler)
	{
		if (Instance != null)
		{
			Instance.Dispose();
			Instance = null;
		}
		
		Instance = new Push();
		Instance.Start(context, url, notificationHandler);
		return Instance;
	}
	
	public void Start(Context context, String url, PushHandler notificationHandler)
	{
		PushURL = url;
		NotificationHandler = notificationHandler;
		mContext = context;
		PushOnline = false;
		
		// An existing loop keeps running with the values just set, so no second one starts.
		if (IsRunning)
		{
			return;
		}
		
		IsRunning = true;
		PushOnline = false;
		NotificationHandler.onOffline(this);
	
		AsyncTask<Object, Object, Object> task;
		
		task = new PriorityAsyncTask<Object, Object, Object>()
		{
			@Override
			protected Object doInBackground(Object... params)
			{
				if (IsCommsInit) { return null; }
				IsCommsInit = true;
				InitCommunication();
				return null;
			}
			
			protected int getPriority() { return 2; }
		};
		
		// From Honeycomb on, execute() runs tasks one at a time on a shared serial executor, where
		// this endless loop would hold up other AsyncTasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else
		{
			task.execute();
		}
	}
	
	public void Login(String userName, String userID, String siteName)
	{
		//reset the allocated booking key
		AllocatedBookingKey = "";
		UserID = userID;
		UserName = userName;
		SiteName = siteName;
	}
	
	/**
	 * With UserID empty, DataArrivalNotification stops alerting; polling carries on with empty
	 * user fields.
	 */
	public void Logout()
	{
		UserID = "";
		UserName = "";
		SiteName = "";
	}
	
	/**
	 * Strips hyphens and spaces, so "My Phone-1" becomes "MyPhone1"; returns "" when the device
	 * has no Bluetooth adapter.
	 */
	public static String GetDeviceName()
	{
		BluetoothAdapter myDevice = BluetoothAdapter.getDefaultAdapter();
		if (myDevice == null) { return ""; }
		String deviceName = myDevice.getName();
		deviceName = deviceName.replaceAll(Pattern.quote("-"),"");
		deviceName = deviceName.replaceAll(Pattern.quote(" "),"");
		return deviceName;
	}
	
	/**
	 * Each pass builds the form, sends it synchronously, handles the reply and sleeps
	 * ConnectionLoopDelay, so it must run off the UI thread.
	 */
	private void InitCommunication()
	{
		while (true)
		{
			CommandCounter = 0;
			ArrayList<NameValuePair> headers = new ArrayList<NameValuePair>();
			ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
		
			nvps.add(new BasicNameValuePair("DeviceName", GetDeviceName()));
			nvps.add(new BasicNameValuePair("DeviceID", android.os.Build.SERIAL));
			nvps.add(new BasicNameValuePair("SerialNo", android.os.Build.SERIAL));
			nvps.add(new BasicNameValuePair("UserID", UserID));
			nvps.add(new BasicNameValuePair("UserName", UserName));
			nvps.add(new BasicNameValuePair("Battery", "100"));
			nvps.add(new BasicNameValuePair("LAT", GetGPS(mContext)[0]));
			nvps.add(new BasicNameValuePair("LNG", GetGPS(mContext)[1]));
			nvps.add(new BasicNameValuePair("OSVersion", android.os.Build.PRODUCT));
			nvps.add(new BasicNameValuePair("SoftwareVersion", "1.0"));
			nvps.add(new BasicNameValuePair("OS", "ANDROID"));
			nvps.add(new BasicNameValuePair("Site", SiteName));
			
			if (CommandList.size() > 0)
			{
				// The size is read on each pass, so a command added during this loop still goes
				// out and is counted; three commands become CMD0, CMD1 and CMD2.
				for (int c = 0; c < CommandList.size(); c++)
				{
					nvps.add(new BasicNameValuePair("CMD" + c, CommandList.get(c)));
					CommandCounter++;
				}
			}
			
			String iResponse = WC.RequestStringSync(mContext, PushURL, headers, nvps);
			
			// The queue is left as is, so the same commands go out again on the next pass.
			if (iResponse == null)
			{
				PushOffline();
			}
			else
			{
				String k = WC.GetResponseHeader("AllocatedBookingKey");
				
				if (!"".equals(k))
				{
					AllocatedBookingKey = k;
					NotificationHandler.onBookingAllocated(this, AllocatedBookingKey);
				}
				
				try
				{
					// This parse acts only as a check: if either header is not a number, parseInt
					// throws and the previous delay stays. A delay of "3" gives 3000 ms.
					Integer.parseInt(WC.GetResponseHeader("timeout"));
					ConnectionLoopDelay = Integer.parseInt(WC.GetResponseHeader("delay")) * 1000;
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
				
				HandleResponseWithDataString(iResponse);
			}
			
            // An interrupted sleep just goes on; the loop ends only through the IsRunning check
            // after it.
            try
			{
				Thread.sleep(ConnectionLoopDelay);
			} 
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			
			if (!IsRunning)
			{
				break;
			}
		}
	}
	
	/**
	 * Joins the args with "|" after the code: AcceptJob with key "K1" queues "2|K1", and null args
	 * give "2|".
	 */
	private void SendCommand(int cmdType, String[] args)
	{
		String a = "";

		if (args != null)
		{
			for (int i = 0; i < args.length; i++)
			{
				if (a.length() > 0)
				{
					a = a + "|" + args[i];
				}
				else
				{
					a = a + args[i];
				}
			}
		}
		
		String cmd = cmdType + "|" + a;
		CommandList.add(cmd);
	}
	
	public void SelfAllocateReturn(String plate)
	{
		AllocatedBookingKey = "";
		SendCommand(CommandTypes.SelfAllocateReturn, new String[] {plate});
	}
	
	public void SelfAllocateDeparture(String plate)
	{
		AllocatedBookingKey = "";
		SendCommand(CommandTypes.SelfAllocateDeparture, new String[] {plate});
	}
	
	public void AcceptJob(String bookingKey)
	{
		SendCommand(CommandTypes.AcceptJob, new String[] {bookingKey});
		MoveJob("Inbox", "Accepted", bookingKey);
		IgnoreNextUpdate = true;
	}
	
	public void StartJob(String bookingKey)
	{
		SendCommand(CommandTypes.StartJob, new String[] {bookingKey});
		RemoveJob("Inbox", bookingKey);
		RemoveJob("Accepted", bookingKey);
		IgnoreNextUpdate = true;
	}
	
	public void CancelJob(String bookingKey)
	{
		SendCommand(CommandTypes.CancelJob, new String[] {bookingKey});
		RemoveJob("Inbox", bookingKey);
		RemoveJob("Accepted", bookingKey);
		IgnoreNextUpdate = true;
	}
	
	public void CompleteJob(String bookingKey)
	{
		SendCommand(CommandTypes.CompleteJob, new String[] {bookingKey});
		RemoveJob("Inbox", bookingKey);
		RemoveJob("Accepted", bookingKey);
		IgnoreNextUpdate = true;
	}
	
	public void MeetInTransit(String bookingKey)
	{
		SendCommand(CommandTypes.MeetInTransit, new String[] {bookingKey});
		IgnoreNextUpdate = true;
	}
	
	public void GreetInTransit(String bookingKey)
	{
		SendCommand(CommandTypes.GreetInTransit, new String[] {bookingKey});
		IgnoreNextUpdate = true;
	}
	
	public void DeleteMessage(String messageKey)
	{
		SendCommand(CommandTypes.MessageSent, new String[] {messageKey});
		SendCommand(CommandTypes.MessageRead, new String[] {messageKey});
		RemoveJob("Messages", messageKey);
		IgnoreNextUpdate = true;
	}
	
	/**
	 * Appends the matched row to the end of the target's Rows, then RemoveJob looks up the key
	 * again and deletes it from the source. Nothing moves if either mailbox is missing or the key
	 * is not found.
	 */
	private void MoveJob(String FromMailBox, String ToMailBox, String ByBookingKey)
	{			
		if (JobData == null) { return; }
		MailBoxItem FromObj = GetMailBoxItemByID(FromMailBox, ByBookingKey);
		MailBoxItem ToObj = GetMailBoxItemByID(ToMailBox, ByBookingKey);
		
		if (FromObj.Rows == null) { return; }
		if (ToObj.Rows == null) { return; }
		if (FromObj.RowIndex == -1) { return; }
		
		try 
		{
			JSONObject job = (JSONObject) FromObj.Rows.get(FromObj.RowIndex);
			// Locked on Push.class, as the reply comparison is, so the array never changes while
			// that comparison serializes it.
			synchronized (Push.class) { ToObj.Rows.put(job); }
			RemoveJob(FromMailBox, ByBookingKey);
		} 
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void RemoveJob(String MailBox, String ByBookingKey)
	{	
		if (JobData == null) { return; }
		MailBoxItem FromObj = GetMailBoxItemByID(MailBox, ByBookingKey);
		if (FromObj != null && FromObj.Rows != null)
		{
			synchronized (Push.class) { FromObj.Rows.remove(FromObj.RowIndex); }
		}
	}
	
	/**
	 * Needs JobData to be non-null, which both callers check first. A lookup error is printed and
	 * treated as not found.
	 */
	private MailBoxItem GetMailBoxItemByID(String MailBox, String ByBookingKey)
	{
		MailBoxItem rv = new MailBoxItem();
		rv.RowIndex = -1;
		
		JSONObject obj =  null;
		JSONArray rows = null;

		try 
		{
			obj = JobData.getJSONObject(MailBox);
			rows = obj.getJSONArray("Rows");
		} 
		catch (JSONException e1)
		{
			e1.printStackTrace();
		}
		
		if (obj == null) { return rv; }
		if (rows == null) { return rv; }
		
		rv.Rows = rows;
		
		JSONArray cells = null;
		
		for (int i = 0; i < rows.length(); i++)
		{
			JSONObject row = null;
		
			try
			{
				row = rows.getJSONObject(i);
			}
			catch (JSONException e1) {
				e1.printStackTrace();
			}

			if (row == null) { continue; }
		
			try 
			{
				cells = row.getJSONArray("Cells");
			}
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
			
			if (cells == null) { continue; }
			
			String value = "";
			try
			{
				JSONObject item = cells.getJSONObject(0);
				value = item.getString("Value");
			} 
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			
			if (value == null) { continue; }
			
			// The key match ignores case, so "abc1" finds a row holding "ABC1".
			if (value.equalsIgnoreCase(ByBookingKey))
			{				
				rv.RowIndex = i;
				return rv;
			}
		}
		
		return rv;
	}
	
	/**
	 * Commands are only dropped after the reply parses, so a reply that fails to parse leaves them
	 * queued to be sent again.
	 */
	private void HandleResponseWithDataString(String data)
	{			
		JSONObject newData = null;
		
		try
		{
			newData = new JSONObject(data);
		}
		catch (JSONException e)
		{
			//Failed to decode to JSON, critical error
			e.printStackTrace();
		}
		
		if (newData == null) 
		{
			PushOffline();
			return; 
		}
		
		//Remove any commands that have been sent from offline queue
		while (CommandCounter != 0)
		{
			if (CommandList.size() == 0)
			{
				break;
			}
			
			CommandList.remove(0);
			CommandCounter--;
			
			if (CommandCounter <= 0)
			{
				break;
			}				
		}

		// The whole reply is thrown away and the local edit stays; only one reply is skipped,
		// since the flag is cleared here.
		if (IgnoreNextUpdate)
		{
			IgnoreNextUpdate = false;
			PushOnline();
			return;
		}
		
		Boolean diff = false;
		
		// The first response always counts as new; after that the serialized text is compared,
		// ignoring case, while no mailbox edit runs.
		synchronized (Push.class)
		{
			if (JobData == null)
			{
				diff = true;
			}
			else if (!JobData.toString().equalsIgnoreCase(newData.toString()))
			{
				diff = true;
			}
		}
		
		if (diff)
		{
			DataArrivalNotification(JobData, newData);
		}
		
		// Stored even when unchanged, so later local edits work on the newest reply.
		JobData = newData;
		
		PushOnline();
	}
	
	private void DataArrivalNotification(JSONObject oldData, JSONObject newData)
	{
		// Without a logged-in user there is no alert and onDataArrival is not called, though the
		// data is still stored.
		if ("".equals(UserID)) { return; }

	    NotificationCompat.Builder mBuilder =
					    new NotificationCompat.Builder(mContext)
					    .setSmallIcon(R.mipmap.ic_launcher)
					    .setContentTitle("Park-IT")
					    .setContentText("You have new items in your inbox.");
		// Gets an instance of the NotificationManager service
		
		NotificationID++;
		
		NotificationManager mNotifyMgr =
		        (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// Builds the notification and issues it.
		mNotifyMgr.notify(NotificationID, mBuilder.build());

		try 
		{
			Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			Ringtone r = RingtoneManager.getRingtone(mContext.getApplicationContext(), notification);
			r.play();
		} 
		catch (Exception e) 
		{
		    e.printStackTrace();
		}
		
		// Sound and vibration failures are caught, so the handler below is still called.
		try
		{
			((Vibrator)mContext.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(800);
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		// Called on the poll thread, so a handler that touches views must move the work to the UI
		// thread.
		NotificationHandler.onDataArrival(this, oldData, newData);
	}
	
	public Boolean isOnline()
	{
		return PushOnline;
	}
	
	/**
	 * Returns the cached object itself, not a copy, so changes made by a caller change the stored
	 * data.
	 */
	public JSONObject GetJobData()
	{
		if (JobData == null)
		{
			return new JSONObject();
		}
		else
		{
			return JobData;
		}
	}

	private void PushOnline()
	{
		if (!PushOnline)
		{
			PushOnline = true;
			NotificationHandler.onOnline(this);
		}
	}

	private void PushOffline()
	{
		if (PushOnline)
		{
			PushOnline = false;
			NotificationHandler.onOffline(this);
		}
	}

	interface PushHandler
	{
		public void onDataArrival(Push push, JSONObject oldData, JSONObject newData);
		public void onOnline(Push push);
		public void onOffline(Push push);
		public void onBookingAllocated(Push push, String allocatedBookingKey);
	}
	
	private void Dispose()
	{
		
	}
}
