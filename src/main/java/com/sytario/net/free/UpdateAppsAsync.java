/*
 * Runs a background check that compares the server's main catalogue version with the local one
 * and, when the server's is newer, syncs each listed app folder and then saves the server
 * catalogue over the local one. doInBackground takes the server base URL as its only parameter. It
 * first reads an optional server element that can replace Global.UpdateURL, then calls SyncApp for
 * each app element and writes the returned status back into the document. onPreExecute must run
 * first to set the log tag and local path, and onPostExecute shows the completion dialog based on
 * needRestart.
 */
package com.sytario.net.free;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UpdateAppsAsync extends AsyncTask<String, String, Void>
{	
	String LOG_TAG;
    /**
     * Copied from Global.LocalPath in onPreExecute, so it stays null until the task starts; every
     * local file and folder path is built from it.
     */
    String locPath;	
    /**
     * Cleared when no update is attempted or the server's document can't be read, so any
     * attempted sync shows the dialog.
     */
    Boolean needRestart = true;
    
    Context context;
    Activity activity;
    
    // Constructor
    public UpdateAppsAsync(Context c, Activity a)
    {
    	context = c;
    	activity = a;
    }
    
    @Override
	protected void onPreExecute()
    {
	    LOG_TAG = "myLogs";
        locPath = Global.LocalPath;
        
        Log.v(LOG_TAG, "Checking for update...");	    	  
	}
	
	@Override
	protected Void doInBackground(String... params) // param - server URL
	{
        // Check APP_main_version
		int verServer = mTools.getXMLVersion(params[0] + "/" + "maindata2.xml");
        int verClient = mTools.getXMLVersion("file:" + locPath + "/" + "maindata.xml");
        Log.v(LOG_TAG, "verServer: " + verServer + " verClient: " + verClient);
        
        // if local version is older than the server one
        if(verClient < verServer)
        {
        	// Being newer than the client is not enough: with a client value of -1 and a server
        	// value of 0, the code still takes the server-error branch.
        	if(verServer > 0)
        	{
        		// Read XML document           	
              	Document doc = mTools.getXMLDocument(params[0] + "/" + "maindata2.xml");
              	if(doc == null)
              	{
              		needRestart = false;
              		return null;
              	}
	            doc.getDocumentElement().normalize();    					
		        Element root = doc.getDocumentElement();
	              	 
	            try 
	            {
	            	// read server address
	            	String updURL ="";
	            	// Only the first server element's first child text is used, and an empty value
	            	// leaves Global.UpdateURL unchanged; a DOMException is only logged, so the app
	            	// list is still processed.
	            	NodeList Nodes = root.getElementsByTagName("server");
	            	if (Nodes.getLength() > 0) 
	            		updURL = Nodes.item(0).getFirstChild().getNodeValue();
	            	
            		// commit new URL
	            	if(updURL.length() > 0)
	            		Global.UpdateURL = updURL;
	            } catch (DOMException e) {			
					e.printStackTrace();
				}
	            	
	            // read app list
	            NodeList Nodes = root.getElementsByTagName("app");
	            int arAppIds[] = new int[Nodes.getLength()];
	            String arAppName[] = new String[Nodes.getLength()];
	            	
		        // collecting app IDs from XML
	            for (int i = 0; i < Nodes.getLength(); i++) 
			    {			        	
	            	Node app = Nodes.item(i);				   				   
				    
				    if (app.getNodeType() == Node.ELEMENT_NODE) 
				    {				   
				    	Element eElement = (Element) app;
				    	// A missing or non-numeric id makes parseInt throw NumberFormatException,
				    	// which is not caught in this method.
				    	arAppIds[i]  = Integer.parseInt(eElement.getAttribute("id"));
				    	arAppName[i] = eElement.getElementsByTagName("name").item(0).getTextContent();			   
				    }				    
			    }
	            	
		        for(int j = 0; j < Nodes.getLength(); j++)
		        {
		            // Apps are synced in document order, and each status ("new", "upd", "hide" or
		            // empty) is written back only when a local catalogue was found with a version
		            // above zero.
		            String retStatus = SyncApp(arAppIds[j], params[0]);
		            	
		            // change status in maindata.xml
		            if(verClient > 0)
		            {
		              	Element appNode = (Element) Nodes.item(j);
		              	appNode.setAttribute("status", retStatus);
		            }
		        }
		            
		        // Save maindata.xml            
		        mTools.SaveDocument(doc, locPath + "/" + "maindata.xml");
		            
		        Log.v(LOG_TAG, "Sync completed");  
        	}
        	else
        	{
        		needRestart = false;
        		Log.v(LOG_TAG, "Server error");
        	}
        }
        else
        {
    		needRestart = false;
    		Log.v(LOG_TAG, "Main version already synced");
        }	
   
        return null;
	}
	
    /**
     * Runs on the UI thread after doInBackground returns, which is why the dialog is shown here.
     */
    @Override
	protected void onPostExecute(Void result)
	{   
		// Restart application if necessary
		if(needRestart)
		{
			// Show the dialog
	    	mTools.showLoadCompleteDialog();
			Log.v(LOG_TAG, "Update downloaded SUCSESSFULLY");
		}
		else
			Log.v(LOG_TAG, "UPDATE not found");
	}
	 
	/**
	 * Returns "" whenever the local listdata is not older than the server's, even if the folder
	 * was just created. Otherwise it returns "new" for a missing folder or a local version of -1,
	 * "upd" for an older copy, and "hide" when the server listdata can't be read or parsed.
	 */
	private String SyncApp(int appID, String url)
	{
		String retVal = "upd";
		
		// For example, appID 7 gives app07, while ids of 100 or more give three digits.
		String appFolder = String.format("app%02d", appID); 	
		File f = new File(locPath + File.separator + appFolder);
		if(!f.isDirectory())
        {
        	Log.v(LOG_TAG, appFolder + " not found. Syncing..");
        	f.mkdir();
        	retVal = "new";
        }            	
		
		String fname = "file:" + locPath + "/" + appFolder.toLowerCase() +"/listdata.xml";
	  	String furl = url + "/" + appFolder + "/";
	  		
	  	// Check listdata version
	  	int verServer = mTools.getXMLVersion(furl + "listdata.xml");
	  	int verClient = mTools.getXMLVersion(fname);
	  	Log.v(LOG_TAG, "app: " + appID + " verServer : " + verServer  + " verClient: " + verClient);
  	
	  	if(verClient == -1)
          	retVal = "new";
      
	  	// If client version less server
	  	if(verClient < verServer)
	  	{	  		
	  		boolean isDelAll = false;
          
	  		// Read XML document           	
	  		Document doc = mTools.getXMLDocument(furl + "listdata.xml"); 
  		
	  		// XML not found
	  		if(doc == null)
	  		{            		
	  			// hide app up to next checking
	  			retVal = "hide";  
	  		}
	  		else
	  		{
	  			doc.getDocumentElement().normalize();    					
	  			Element root = doc.getDocumentElement();
	              	 
	  			// First read XML section "version"
	  			NodeList Nodes = root.getElementsByTagName("version");
	  			if (Nodes.getLength() > 0) 
	  			{
	  				// try to parse server version settings
	  				try 
	  				{
	  					Element element = (Element) Nodes.item(0);
	  					// getAttribute gives an empty string when delete is absent, and
	  					// Boolean.valueOf turns anything but a case-insensitive "true" into false.
	  					isDelAll = Boolean.valueOf(element.getAttribute("delete"));
	  				} 
	  				catch(Exception e) 
	  				{
	  					e.getStackTrace();
	  					Log.e(LOG_TAG, "App: " + appID + " xml error");
	  					// Returning here skips the folder wipe and all downloads, so the app keeps
	  					// its current files.
	  					return "hide";
	  				}
	  			}
              	
	  			// if delete all - cleaning folder
	  			if(isDelAll)
	  			{
	  				// delete app folder
	  				mTools.DeleteRecursive(f);            				
	  				// create folder again
	  				f.mkdir();            				
	  			}            			
              	
	  			// download app icon
	  			fname = "icon.png";
	  			mTools.DownloadFromURL(furl + fname, locPath + "/" + appFolder, fname);
                
	  			// download app background image (optinal)
	  			fname = "bg.png";
	  			mTools.DownloadFromURL(furl + fname, locPath + "/" + appFolder, fname);
              	
	  			// download listdata.xml again
	  			fname = "listdata.xml";
	  			// listdata.xml is fetched last, so the local version read on the next check
	  			// advances only after both image downloads have been issued.
	  			mTools.DownloadFromURL(furl + fname, locPath + "/" + appFolder, fname);
	  		}
	  	}
	  	else
	  	{
	  		retVal = "";
	  	}
	  	
	  	return retVal;
	}
}
