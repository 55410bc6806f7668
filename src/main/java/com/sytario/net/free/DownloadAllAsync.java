/*
 * Downloads every lesson that is missing on the device, using a local master XML index of apps and
 * each app's own lesson list, while an ongoing status-bar notification shows progress.
 * onPreExecute posts the notification, doInBackground reads the index and calls LoadApp once per
 * app, publishing percentages that onProgressUpdate pushes into the notification, and
 * onPostExecute removes it and shows a completion dialog. Global supplies the local root path and
 * receives any server URL found in the index. Each new instance replaces the static loader
 * reference.
 */
package com.sytario.net.free;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.File;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DownloadAllAsync extends AsyncTask <String, Integer, Void> {
	
	public static DownloadAllAsync loader = null;  
	Context context;
	Activity activity;
	
	public DownloadAllAsync(Context context, Activity activity) {
		this.context = context;
		this.activity = activity;
		mNotificationHelper = new NotificationHelper(context);
		loader = this;
	}
	
    private final String LOG_TAG="myLogs";
    
	float ProgressValue = 0;
	float ProgressCount = 0;

	NotificationHelper mNotificationHelper; 
	
    /**
     * createNotification must run before progressUpdate or completed, because it is what assigns
     * the manager and notification those methods use.
     */
    private class NotificationHelper
    {
    	/**
    	 * Every call posts or cancels under this one id, so each progress update replaces the same
    	 * notification instead of adding another.
    	 */
    	private int NOTIFICATION_ID = 1; 
        private Notification mNotification;
        private NotificationManager mNotificationManager;
        private PendingIntent mContentIntent;
        private CharSequence mContentTitle;
        private Context mContext;
        
    	public NotificationHelper(Context context)
    	{ 
    		this.mContext = context;
    	}

        public void createNotification() 
        {
            // Get the notification manager service.
            mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            
            int icon = android.R.drawable.stat_sys_download;
            CharSequence tickerText = mContext.getString(R.string.notification_load);
            long when = System.currentTimeMillis();

            mNotification = new Notification(icon, tickerText, when);
            
            // Set the title of the notification drop down list.
            mContentTitle = mContext.getString(R.string.notification_load);
            
            // Tapping the notification opens CancelActivity.
            Intent notificationIntent = new Intent(mContext, CancelActivity.class);
            mContentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, 0 );

            // Set the intent that will pop up if this notification is chosen.
            mNotification.contentIntent  = mContentIntent;

            RemoteViews downloadView = 
                new RemoteViews(activity.getPackageName(), R.layout.notification_download);
            
            // Set the title of the notification drop down list.
            downloadView.setTextViewText(R.id.notification_title, mContentTitle);
            downloadView.setTextColor(R.id.notification_title, Color.WHITE);

            // Set the progress bar style of the notification drop down list. The
            // initial value is 0% with false indeterminate bar.
            downloadView.setProgressBar(R.id.notification_progressbar, 100, 0, false);

            // Set the content of the notification drop down list.
            mNotification.contentView = downloadView;

            // The ongoing flag keeps the notification from being swiped away while downloads run.
            mNotification.flags = Notification.FLAG_ONGOING_EVENT;
            mNotificationManager.notify(NOTIFICATION_ID, mNotification);
        }

	    public void progressUpdate(int percentageComplete)
	    {
	        // The bar's maximum is 100, so percentageComplete is read as a percent.
	        mNotification.contentView.setProgressBar(R.id.notification_progressbar, 100, percentageComplete, false);
	        mNotificationManager.notify(NOTIFICATION_ID, mNotification);
	    }

	    public void completed()
	    {
	        mNotificationManager.cancel(NOTIFICATION_ID);
	    }
    }
	
    
    @Override
	protected void onPreExecute() {
		// onPreExecute runs on the UI thread before doInBackground, so the notification exists
		// before the first progress update.
		mNotificationHelper.createNotification();
	}

	@Override
	protected Void doInBackground(String... urls) {

		// The master index is read from the local root, not from the server URL passed in urls[0].
		String xmlFile = "maindata.xml";
		String parsingfile = "file:" + Global.LocalPath + "/" + xmlFile;
		Document doc = mTools.getXMLDocument(parsingfile);
		if (doc == null) {
			mNotificationHelper.completed();
			// After cancel, AsyncTask skips onPostExecute, so the notification is removed here
			// first.
			cancel(false);
			return null;
		}
		doc.getDocumentElement().normalize();
		Element root = doc.getDocumentElement();
		
		publishProgress(10);
		try{
            String updURL = "";
            // Only the first server element is read; an empty value leaves Global.UpdateURL
            // unchanged.
            NodeList Nodes = root.getElementsByTagName("server");
            if (Nodes.getLength()>0) {
                Node Node = Nodes.item(0);
                updURL = Node.getFirstChild().getNodeValue();
            }
            if (updURL.length()>0) Global.UpdateURL = updURL;
		} catch (DOMException e) {
			e.printStackTrace();
		}
				
		NodeList Nodes = root.getElementsByTagName("app");
		
		int[] arAppIds = new int[Nodes.getLength()];
		int[] arAppLessonsCnt = new int[Nodes.getLength()];
		String[] arAppName = new String[Nodes.getLength()];
				
		for (int i=0; i<Nodes.getLength(); i++) {
			Node node = Nodes.item(i);
		    if (node.getNodeType() == Node.ELEMENT_NODE) {
		    	Element eElement = (Element) node;
				arAppIds[i] = Integer.parseInt(eElement.getAttribute("id"));
				arAppLessonsCnt[i] = Integer.parseInt(eElement.getElementsByTagName("lessons").item(0).getTextContent());
				arAppName[i] = eElement.getElementsByTagName("name").item(0).getTextContent();
				// ProgressCount sums the lesson counts declared in the index, giving the
				// denominator for the 10 to 100 percent range.
				ProgressCount += arAppLessonsCnt[i];
		    }
		}
		
		Log.v(LOG_TAG, "Total files: " + ProgressCount);
		
		int cnt = 0;
		for (int i=0; i<Nodes.getLength(); i++) {
			// A cancelled task never reaches onPostExecute, so the notification is removed here
			// before leaving the loop.
			if(isCancelled()){
				mNotificationHelper.completed();
				break;
			}
		 	LoadApp(arAppIds[i], urls[0]);
			cnt += arAppLessonsCnt[i];
			// Progress moves by declared lesson counts, not by files actually fetched; with apps
			// of 3 and 7 lessons, ProgressCount is 10, giving 10+3*90/10 = 37 and then 100. If
			// every count is 0, 0/0.0 gives NaN, which casts to 0, so 10 is published.
			publishProgress((int)(10 + cnt*90/ProgressCount));

		}
		
		Log.v(LOG_TAG, "Download completed");
		
		return null;
	}

	@Override
	protected void onPostExecute(Void unused) {
        mNotificationHelper.completed();
		mTools.showLoadCompleteDialog();
	}

    @Override
    protected void onProgressUpdate(Integer... values) {
    	Log.v(LOG_TAG, String.valueOf(values[0]));
        mNotificationHelper.progressUpdate(values[0]);
    }
    
	/**
	 * Returns how many lessons were downloaded and unzipped, or -1 when the app's lesson list
	 * cannot be read; it stops early once the task is cancelled.
	 */
	private int LoadApp(int appID, String url) {
		int cnt = 0;
		String xmlFile = "listdata.xml";
		// appID 5 gives folder "app05", so files are fetched from url/app05/.
		String appFolder = String.format("app%02d", appID);
		String furl = url + "/" + appFolder + "/";
		String parsingfile = "file:" + Global.LocalPath + "/" + appFolder.toLowerCase() + "/" + xmlFile;
		Document doc = mTools.getXMLDocument(parsingfile);
		if (doc==null) return -1;
		doc.getDocumentElement().normalize();
		NodeList Nodes = doc.getDocumentElement().getElementsByTagName("lesson");
		for (int i=0; i<Nodes.getLength() && !isCancelled(); i++) {
			Node item = Nodes.item(i);			
		    if (item.getNodeType() == Node.ELEMENT_NODE) {
		        Element eElement = (Element) item;
		        int itemID = Integer.parseInt(eElement.getAttribute("id"));
		        boolean isDel = false;
		        try{
		        	// Boolean.valueOf is true only for "true" in any case; a missing attribute
		        	// yields "" and so false.
		        	isDel = Boolean.valueOf(eElement.getAttribute("delete"));
		        }
		        catch(Exception e){
		        	e.getStackTrace();
		        }
		    	
				// Lesson id 3 gives "lesson03", used both as the zip name and the extracted folder
				// name.
				String fname = String.format("lesson%02d", itemID).toLowerCase();
				String fzip = Global.LocalPath + "/" + appFolder + "/" +  fname + ".zip";
				String itemFolder = Global.LocalPath + "/" + appFolder + "/" +  fname;
				File f = new File(itemFolder);
				if (isDel) {
					Log.v(LOG_TAG, "app: " + appID + " lesson " + itemID + " tag delete=ON, deleting " + f.getAbsolutePath() + "...");
					mTools.DeleteRecursive(f);
					// After the folder is removed, the check below finds no directory and
					// downloads the lesson again.
					f.delete();
				}

				if (!f.isDirectory()){
					Log.v(LOG_TAG, itemFolder + " folder not found. Downloading...");
					mTools.DownloadFromURL(furl + fname + ".zip", Global.LocalPath + "/" + appFolder, fname + ".zip");
					// A lesson whose zip did not arrive is skipped and not counted, and no empty
					// folder is created for it.
					if (!new File(fzip).exists()) continue;
					f.mkdir();
					Log.v(LOG_TAG, "Unzipping... zip: " + fzip + " to folder: " + itemFolder);
					mTools.unzip(fzip, itemFolder + "/"); 
					File f1 = new File(fzip);
					// The zip is deleted after extraction, so only the unpacked folder marks the
					// lesson as present.
					f1.delete();
					cnt++;
				}
				
		    }
		}
		return cnt;
	}

}
