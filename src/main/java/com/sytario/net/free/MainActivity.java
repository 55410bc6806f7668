/*
 * Builds the main list of lesson packages from a local maindata.xml, showing each package as a row
 * with its icon, lesson count, status badge and download state. A tap on a row leads to one of
 * three outcomes: a locked or paid row starts a purchase or rate prompt, a package not yet on the
 * device starts a background download, and a downloaded package opens ListActivity. onCreate
 * parses the XML into parallel arrays and copies each app whose icon file exists into a row map.
 * It then sorts the rows by order and binds them through SimplestAdapter. The row maps are shared
 * with LoaderAsync, which writes the loading, progress and loaded keys and then redraws the list.
 * When amazonVersion is true, purchase callbacks store a boolean per SKU in the activity's private
 * preferences, and the adapter and the click handler read those values back.
 */
package com.sytario.net.free;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MainActivity extends Activity implements AppPurchasingObserverListener {

	/**
	 * Single download-all task; the menu handler starts one only while this is null.
	 */
	private DownloadAllAsync loaderAll;
	/**
	 * Per-row download tasks started from taps; cancelLoads cancels and empties this list when the
	 * user exits.
	 */
	private ArrayList<LoaderAsync> loaders;
	/**
	 * Set to the current instance in onCreate and handed to DownloadAllAsync.
	 */
	public static MainActivity	activity;
	/**
	 * Incremented on every row tap, whatever the tap then does.
	 */
	static int nViewLessons = 0;
	
	/**
	 * Keys of each row map; the adapter binds TEXT, TEXT2, IMAGE, IMAGE_STATUS and LOADED to
	 * views, while the click handler and getView read the other keys directly.
	 */
	final String ATTRIBUTE_NAME_TEXT = "text";
	final String ATTRIBUTE_NAME_TEXT2 = "text2";
	final String ATTRIBUTE_NAME_IMAGE = "image";
	final String ATTRIBUTE_NAME_IMAGE_LOCK = "image2";
	final String ATTRIBUTE_NAME_LOCK = "lock";
	final String ATTRIBUTE_NAME_SKU = "sku";
	final String ATTRIBUTE_NAME_ORDER = "order";
	final String ATTRIBUTE_NAME_ID = "id";
	final String ATTRIBUTE_NAME_IMAGE_STATUS = "status";
	final String ATTRIBUTE_NAME_LOADED = "loaded";
	final String ATTRIBUTE_NAME_LOADING = "loading";
	final String ATTRIBUTE_NAME_PROGRESS = "progress";
	final String LOG_TAG = "myLogs";

	private ListView lstMain;
	private static final int	PERIOD = 2000;
	private long 				lastPressedTime;
	
	
	/**
	 * Parallel arrays indexed by the position of each app element in maindata.xml, not by list
	 * row; after filtering and sorting, each row carries its own copy of these values in its map.
	 */
	boolean[] isLoading;
	int[] arAppID;
	String[] arTitle;
	String[] arSku;
	int[] arSteps;
	int[] arOrder;
	int[] arProgress;
	
	String[] arImg;
	int[] arLoaded;
	int[] arLock;
	int[] arStatusImg;
	
	/**
	 * Gates the whole purchase flow: the buy-all row, the lock overlay, the paid-row check on tap
	 * and the purchase observer setup.
	 */
	boolean amazonVersion = false;
	/**
	 * Index 0 is used for status "new" and index 1 for status "upd".
	 */
	int[] StatusImage = new int[] { R.drawable.ico_list_new, R.drawable.ico_list_upd };
	
	
	//in-Apps
	private Handler 						guiThreadHandler;
    /**
     * Created only in setupIAPOnCreate; onBuyAccessToLevel2Click and the user-id callback rely on
     * it existing.
     */
    private AppPurchasingObserver.PurchaseDataStorage 			purchaseDataStorage;
    /**
     * Holds every sku read from maindata.xml; entitlement grants and revokes write preferences
     * only for SKUs in this set.
     */
    private Set<String> 					sku_set = new HashSet<String>();
    /**
     * Loaded from the "PuchasedAll" preference in onCreate and set by enableEntitlementForSKU when
     * the buy-all SKU is granted; it overrides per-SKU checks on tap and in getView.
     */
    private boolean purchasedAll=false;

	
	/**
	 * Looks a drawable up by its name in this package; Resources.getIdentifier returns 0 when no
	 * such drawable exists.
	 */
	public static int getImageId(Context context, String imageName) { 
	    return context.getResources().getIdentifier("drawable/" + imageName, null, context.getPackageName());
	}

	
	protected void onStart()
	{
		super.onStart();
	}



	/**
	 * Points mTools at this activity again on every return, and in the store build re-requests the
	 * user id and item data so entitlement callbacks can refresh the rows.
	 */
	protected void onResume() 
	{
        Log.v(LOG_TAG, "MainActivity onResume");
        mTools.mContext=this;
        super.onResume();
        
		if(amazonVersion)
		{
	        PurchasingManager.initiateGetUserIdRequest();
	        PurchasingManager.initiateItemDataRequest(sku_set);        
			lstMain.invalidateViews();
		}
	}

	/**
	 * Persists Global settings whenever the activity leaves the screen.
	 */
	protected void onStop()
	{
		super.onStop();
		Global.SaveSettings();
	}
	
	/**
	 * Exit confirmation that cannot be dismissed by tapping outside it. While Global.isLocked is
	 * set, it shows the rate-inviting message and a neutral Rate button, which unlocks, saves and
	 * opens the rating page.
	 */
	public void onBackPressed() 
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getResources().getString(R.string.dlg_exit_title));
		alert.setIcon(R.drawable.ic_launcher);
		alert.setCancelable(false);
		if(Global.isLocked)
			alert.setMessage(getResources().getString(R.string.dlg_exit_msg));
		else
			alert.setMessage(getResources().getString(R.string.dlg_exit_msg_norate));

		
		alert.setPositiveButton(getResources().getString(R.string.dlg_btn_yes), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				 GlobalUnload();
			}
		});
		
		if(Global.isLocked)
		{
			alert.setNeutralButton(getResources().getString(R.string.dlg_btn_rate), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					Global.isLocked = false;
					Global.SaveSettings();
					mTools.openRateApp();
				}
			});
		}
		
		alert.setNegativeButton(getResources().getString(R.string.dlg_btn_no), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
			}
		});
		
	    alert.show();
	}
	
	/**
	 * Cancels every per-row download before finishing; the download-all task is not touched here.
	 */
	private void GlobalUnload()
	{	
		Log.i("myLogs", "GLobal unload");
		cancelLoads();
        finish();
	}
	
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_list);

        // The same activity-private preferences later hold one boolean per purchased SKU.
        SharedPreferences settings = getPreferences(Activity.MODE_PRIVATE);
        purchasedAll = settings.getBoolean("PuchasedAll", false);
        
        mTools.mContext=this;
        activity=this;
        
    	// The ad banner is added only when the layout contains the bglist container.
    	LinearLayout list = (LinearLayout) findViewById(R.id.bglist);
    	if(list!=null)
    		setAdView(list);
        
    	// Runs the update check 10000 ms (10 seconds) after creation, through UpdateAppsAsync
    	// against Global.UpdateURL.
    	Handler h = new Handler();
    	Runnable runUpdate=new Runnable()
    	{
			@Override
			public void run() 
			{
				UpdateAppsAsync updater = new UpdateAppsAsync(MainActivity.this.getApplicationContext(), MainActivity.this);
	        	updater.execute(Global.UpdateURL);
			}
    	};
    	h.postDelayed(runUpdate, 10000);
    	
        loaders = new ArrayList<LoaderAsync>();
        this.setTitle(getResources().getString(R.string.app_name_full));
        Log.i("myLogs", "Screen size: " + mTools.getScreenSizeName());
        
        Global.LaunchCounter++;
        
		// A .nomedia file tells the Android media scanner to skip the folder; if it cannot be
		// created, the failure is only printed.
		File f = new File(Global.LocalPath + "/" + ".nomedia");
		if(!f.exists())
		{
			try {
				f.createNewFile();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}

		String locPath = Global.LocalPath;
		
		Log.v(LOG_TAG, "MainList locPath: " + locPath);
		
        // The package list comes from maindata.xml in Global.LocalPath, opened through a file:
        // URL.
        Document doc = mTools.getXMLDocument("file:" +locPath + "/maindata.xml");
        doc.getDocumentElement().normalize();
    	Element root = doc.getDocumentElement();
    	
        NodeList Nodes=root.getElementsByTagName("app");
    	
   	 	// кол-во элементов 
   	 	int cntList = Nodes.getLength();

   	 	Log.v(LOG_TAG, "MainList cntList : " + cntList);

   	 	arAppID = new int[cntList];
   	 	arTitle = new String[cntList];
   	 	arSku = new String[cntList];
   	 	arSteps = new int[cntList];
   	 	arLock = new int[cntList];
   	 	arOrder = new int[cntList];
   	 	
   	 	arStatusImg = new int[cntList];
   	 	isLoading = new boolean[cntList];
   	 	arProgress = new int[cntList];
   	 	

   	 	// Array index i follows node index i, so every array slot lines up with the same app
   	 	// element.
   	 	for(int i=0; i<Nodes.getLength(); i++)
   	 	{
   	 		Node app = Nodes.item(i);
   	 		if (app.getNodeType() == Node.ELEMENT_NODE) 
   	 		{
   	 			Element eElement = (Element) app;
   	 			
   	 			try{
   	 				// getAttribute returns an empty string when the attribute is absent, which
   	 				// makes parseInt throw; the handler then reads a child id element instead.
   	 				// Example: <app id="3"> gives 3 directly, while <app><id>3</id></app> reaches
   	 				// 3 through the fallback.
   	 				arAppID[i]=Integer.parseInt(eElement.getAttribute("id"));
   	 			}catch ( NumberFormatException e )
   	 			{
  	 				arAppID[i]=Integer.parseInt(eElement.getElementsByTagName("id").item(0).getTextContent());
   	 			}
   	 				 			
   	 			arTitle[i]=eElement.getElementsByTagName("name").item(0).getTextContent().toString();
   	 			// Turns the two-character sequence backslash-n in a name into a real line break.
   	 			arTitle[i] = arTitle[i].replace("\\n", System.getProperty("line.separator"));
   	 			arSku[i]=eElement.getElementsByTagName("sku").item(0).getTextContent();
   	 			sku_set.add(arSku[i]);
   	 			arSteps[i]=Integer.parseInt(eElement.getElementsByTagName("lessons").item(0).getTextContent());
   	 			arLock[i]=Integer.parseInt(eElement.getElementsByTagName("lock").item(0).getTextContent());
   	 			arOrder[i]=Integer.parseInt(eElement.getElementsByTagName("order").item(0).getTextContent());
   	 			isLoading[i]=false;
   	 			arProgress[i]=0;
   	 			
   	 			// 0 means no status badge; only the exact values "new" and "upd" pick an icon.
   	 			arStatusImg[i]=0;
   	 			
   	 			try
   	 			{
   	 				String status = eElement.getAttribute("status").toString();
   	 				if(status.equals("new")) arStatusImg[i]=StatusImage[0];
   	 				if(status.equals("upd")) arStatusImg[i]=StatusImage[1];
   	 			}catch ( NullPointerException e )
   	 			{}
   	 		}
   	 	}        
        
        
   	 	lstMain = (ListView)findViewById(R.id.list);

		arImg = new String[cntList];
		arLoaded = new int[cntList];
		
        for(int i=0; i<cntList;i++)
        {
        	// Stays 0 (no badge) for packages already on the device; otherwise shows the
        	// not-loaded icon.
        	if(!mTools.isLoaded(arAppID[i]))
        		arLoaded[i] = R.drawable.ico_not_loaded;
        	
        	// Example: id 7 gives locPath/app07/icon.png, and id 123 gives app123/icon.png because
        	// %02d only pads to two digits.
        	arImg[i]=locPath+"/"+String.format("app%02d/icon.png", arAppID[i]);
        	
        }
 		
        // Only apps whose icon file exists get a row, so after this loop list positions no longer
        // match array indices.
        ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>(cntList + 1); 
        Map<String, Object> m;
        
        for (int i=0; i<cntList;i++)
        {
        	if(checkAppIntegrity(i))
        	{
        	m = new HashMap<String, Object>();
            m.put(ATTRIBUTE_NAME_TEXT, arTitle[i]);
            m.put(ATTRIBUTE_NAME_TEXT2, arSteps[i]+" "+getResources().getString(R.string.lessons));
            m.put(ATTRIBUTE_NAME_IMAGE, arImg[i]);
            m.put(ATTRIBUTE_NAME_SKU, arSku[i]);
            m.put(ATTRIBUTE_NAME_LOCK, arLock[i]);
            m.put(ATTRIBUTE_NAME_ID, arAppID[i]);
            m.put(ATTRIBUTE_NAME_ORDER, arOrder[i]);
            m.put(ATTRIBUTE_NAME_IMAGE_STATUS, arStatusImg[i]);
            m.put(ATTRIBUTE_NAME_LOADED, arLoaded[i]);
            m.put(ATTRIBUTE_NAME_LOADING, isLoading[i]);
            m.put(ATTRIBUTE_NAME_PROGRESS, arProgress[i]);
            data.add(m);
        	}
        	else
        	{
        		Log.v(LOG_TAG, "Integrity check failed: "+i);
        	}
        }
        
        
        // Buy-all row: lock value 100 marks it as a purchase row for the click handler. It has no
        // progress, status or loaded keys, and its loading flag is false.
        if(amazonVersion)
		{
            m = new HashMap<String, Object>();
            m.put(ATTRIBUTE_NAME_TEXT, getResources().getString(R.string.list_buy_all));
            m.put(ATTRIBUTE_NAME_TEXT2, getResources().getString(R.string.list_buy_all_descr));
            m.put(ATTRIBUTE_NAME_SKU, getResources().getString(R.string.sku));
            m.put(ATTRIBUTE_NAME_IMAGE, R.drawable.amazon_purchase_all);
            m.put(ATTRIBUTE_NAME_LOCK, 100);
            m.put(ATTRIBUTE_NAME_ORDER, 1);
            m.put(ATTRIBUTE_NAME_LOADING, false);
            m.put(ATTRIBUTE_NAME_ID, 10000);
            data.add(m);
		}
        // Ascending by order value; Collections.sort is stable, so rows with equal order keep
        // their insertion order. Example: orders 3, 1, 2 become 1, 2, 3.
        Collections.sort(data, new Comparator<Map<String, Object>>() 
        {
			@Override
			public int compare(Map<String, Object> lhs, Map<String, Object> rhs) 
			{
					return Integer.parseInt(lhs.get(ATTRIBUTE_NAME_ORDER).toString())-Integer.parseInt(rhs.get(ATTRIBUTE_NAME_ORDER).toString());
			}
		});
      
        
        String[] from = { ATTRIBUTE_NAME_TEXT, ATTRIBUTE_NAME_TEXT2, ATTRIBUTE_NAME_IMAGE, ATTRIBUTE_NAME_IMAGE_STATUS, ATTRIBUTE_NAME_LOADED };
        int[] to = { R.id.txtTitle, R.id.txtDescr, R.id.imgIco, R.id.imgStatus, R.id.imgLoaded };
        
        SimplestAdapter sAdapter = new SimplestAdapter(this, data, R.layout.li_main, from, to);
        
        lstMain.setAdapter(sAdapter); 
    	
        // Row values are read from the map at the tapped position, that is after sorting, never
        // from the parallel arrays.
        lstMain.setOnItemClickListener
        (
            new AdapterView.OnItemClickListener() 
            { 
            	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
            	{ 
            		nViewLessons++;
            		
            		boolean bShowLesson=false;
            		
            		int AppID = Integer.parseInt(data.get(position).get(ATTRIBUTE_NAME_ID).toString());
            		int LockID = Integer.parseInt(data.get(position).get(ATTRIBUTE_NAME_LOCK).toString());
            		String SKU = data.get(position).get(ATTRIBUTE_NAME_SKU).toString();
            		
            		// Если пользователь нажал на покупку
                	if(LockID==100)
                	{
                		onBuyAccessToLevel2Click(view, SKU);
                	}
                	else
                	{            		
        			// Lock 1 is rate-to-unlock. While locked, a blocking yes/no dialog appears:
        			// yes unlocks, saves, opens the rating page and redraws without opening the
        			// lesson, while no opens the lesson anyway. The download check below can still
        			// clear bShowLesson.
        			if(LockID==1)
        			{
                		if(Global.isLocked)
                		{
                			String dlg_title=MainActivity.this.getApplicationContext().getResources().getString(R.string.dlg_unlock_title);
                			String dlg_msg=MainActivity.this.getApplicationContext().getResources().getString(R.string.dlg_unlock_msg);
                    	
                    		if(mTools.getYesNoWithExecutionStop(dlg_title, dlg_msg))
                    		{
                    			if(Global.isLocked)
                    			{
                    				Global.isLocked=false;
                    				Global.SaveSettings();
                    			}
                    			mTools.openRateApp();
                    			lstMain.invalidateViews();
                    		}
                    		else
                    			bShowLesson=true;
                		}
                		else
                		{
                			bShowLesson=true;
                		}
        			}
                	// если урок еще загружается, не позволять трогать
        			boolean loading = Boolean.parseBoolean(data.get(position).get(ATTRIBUTE_NAME_LOADING).toString());
        			
        			// Если пользователь заплатил
                	boolean purchased = true;
                	// purchased defaults to true; only lock-2 rows in the store build consult the
                	// per-SKU preference. Both operands are booleans, so & gives the same result
                	// as &&.
                	if ((LockID==2) & amazonVersion)  
                	{
                		SharedPreferences settings = getPreferences(Activity.MODE_PRIVATE);
                		purchased=settings.getBoolean(SKU, false);
                		
                	}
                	                	
                	// Если пользователь не купил и не купил все
        			if( purchased==false && purchasedAll==false)
        			{
        				Log.w(LOG_TAG, "sku = "+SKU);
                		onBuyAccessToLevel2Click(view, SKU);
        			}
        			// Если пользователь заплатил и урок не закачан
        			else if(!mTools.isLoaded(AppID)) 
        			{
        				bShowLesson=false;
        				if(mTools.isOnline())
        				{
        					if(!loading)
        					{
        						// The task gets the shared row list and this position so it can
        						// mark the row loading and advance its progress bar.
        						LoaderAsync loader = new LoaderAsync(view.getContext(), AppID, data, lstMain, position);
        						loaders.add(loader);
        						loader.execute(Global.UpdateURL);
        						Toast toast = Toast.makeText(view.getContext(), R.string.load_start_toast, Toast.LENGTH_SHORT);
        						toast.show();
        					}
        					else
        					{
        						Toast toast = Toast.makeText(view.getContext(), R.string.load_wait_toast, Toast.LENGTH_SHORT);
        						toast.show();
        					}
        					
        				}
        				else
        				{
        					Toast toast = Toast.makeText(view.getContext(), R.string.check_network, Toast.LENGTH_SHORT);
        					toast.show();
        				}
        			}
        			// Если пользователь заплатил и урок серживается
        			else
        			{
        				bShowLesson=true;
        			}
        			
        			// Если пользователь заплатил и урок серживается
        			if(bShowLesson==true)
        			{
        				// ListActivity receives the package id under the "appid" extra.
        				Intent intent = new Intent(MainActivity.this, ListActivity.class);
        				intent.putExtra("appid", AppID);
        				startActivity(intent);
        			}

                	}
            	}
          }); 

        // Selection events are only logged.
        lstMain.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
        { 
          public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { 
          	Log.d("myLogs", "itemSelect: position = " + position + ", id = "                            + id); 
          } 

          public void onNothingSelected(AdapterView<?> parent) 
          { 
            Log.d("myLogs", "itemSelect: nothing"); 
          } 

        });
        
		if(amazonVersion)
		{
			// This handler is created on the UI thread; purchase callbacks post list redraws to
			// it. It exists only in the store build, the same build in which those callbacks are
			// registered.
			guiThreadHandler = new Handler();
			setupIAPOnCreate();
		}
		
    }

	/**
	 * True only when the row's icon path is an existing regular file; it reads arImg, so arImg
	 * must be filled first.
	 */
	private boolean checkAppIntegrity(int i) 
	{
		boolean retval = false;
		
		File f = new File(arImg[i]);
		
		if(f.isFile())
			retval=true;
		
		return retval;
	}

	/**
	 * The menu is inflated only when a market URI is available, and the download-all item is
	 * always hidden.
	 */
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		if(mTools.getMarketURI().length()>0)
		{
			getMenuInflater().inflate(R.menu.menu, menu);
			menu.findItem(R.id.menu_download_all).setVisible(false);
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Every case falls through to the superclass call afterwards.
	 */
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    // Handle item selection
    	switch (item.getItemId()) 
    	{
    	case R.id.menu_more_apps:
		{
    		String devName = getResources().getString(R.string.dev_name);
			mTools.openMoreApps(devName);      	
	      break;
		}			      

    	case R.id.menu_rate_app:
		{
			if(Global.isLocked)
			{
				Global.isLocked = false;
				Global.SaveSettings();
			}
			mTools.openRateApp();
	      break;
		}			      

		// Если пользователь нажал "Скачать все уроки"
    	case R.id.menu_download_all:
		{
	    	// Starts only if no download-all task has ever been created in this activity.
	    	if(loaderAll==null)
	        {
	        	if(mTools.isOnline())
	        	{
	        		loaderAll = new DownloadAllAsync(getApplicationContext(), activity);
	        		loaderAll.execute(Global.UpdateURL);
	        		Toast toast = Toast.makeText(getApplicationContext(), R.string.load_start_toast, Toast.LENGTH_SHORT);
					toast.show();
	        	}
	        	else
	        	{
	        		Toast toast = Toast.makeText(getApplicationContext(), R.string.check_network, Toast.LENGTH_SHORT);
					toast.show();
	        	}
	        	
	        }
			break;
		}			      
      }
	
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Precondition: a download-all task must already have been started, since loaderAll is
	 * dereferenced directly.
	 */
	public void cancelLoad()
	{
		loaderAll.cancel(true);
	}
	
	
	/**
	 * cancel(true) also interrupts a running background thread; clearing the list drops every
	 * reference to the cancelled tasks.
	 */
	public void cancelLoads()
	{
		for (LoaderAsync async : loaders) 
		{
			  async.cancel(true);
		}
		
		loaders.clear();
	}
	
	 /**
	  * Creates the purchase storage, wires an observer that reports back to this activity and
	  * registers it with PurchasingManager. This must run before any purchase request, because
	  * onBuyAccessToLevel2Click writes into purchaseDataStorage.
	  */
	 private void setupIAPOnCreate() 
	 {
	        purchaseDataStorage = new AppPurchasingObserver.PurchaseDataStorage(this);
	        AppPurchasingObserver purchasingObserver = new AppPurchasingObserver(
	                this, purchaseDataStorage);
	        purchasingObserver.setListener(this);
	        PurchasingManager.registerObserver(purchasingObserver);
	 }

	    /**
	     * Stores the request id returned by the purchase request so the observer can match the
	     * later response to it.
	     */
	    public void onBuyAccessToLevel2Click(View view, String sku) 
	    {
	        String requestId = PurchasingManager.initiatePurchaseRequest(sku);
	        purchaseDataStorage.newPurchaseData(requestId);
	    }

	    /**
	     * When the store user changes, every per-SKU grant is wiped first. Stored requests not in
	     * the sent state are then replayed: an unfulfilled token is granted and marked fulfilled,
	     * while an already fulfilled token is granted again only if the storage says its SKU
	     * should be fulfilled.
	     */
	    @Override
	    public void onGetUserIdResponseSuccessful(String userId, boolean userChanged) 
	    {
	        if (userChanged) 
	        {
	        	disableAllLessons();
	        	
	            Set<String> requestIds = purchaseDataStorage.getAllRequestIds();
	            for (String requestId : requestIds) 
	            {
	                AppPurchasingObserver.PurchaseData purchaseData = purchaseDataStorage.getPurchaseData(requestId);
	                if (purchaseData != null
	                        && !purchaseDataStorage.isRequestStateSent(requestId)) {
	                    String purchaseToken = purchaseData.getPurchaseToken();
	                    String sku = purchaseData.getSKU();
	                    if (!purchaseData.isPurchaseTokenFulfilled())
	                    {
	                        onPurchaseResponseSuccess(userId, sku, purchaseToken);
	                        purchaseDataStorage.setPurchaseTokenFulfilled(purchaseToken);
	                        purchaseDataStorage.setRequestStateFulfilled(requestId);
	                    }
	                    else
	                    {
	                        boolean shouldFulfillSKU = purchaseDataStorage.shouldFulfillSKU(sku);
	                        if (shouldFulfillSKU)
	                        {
	                            onPurchaseUpdatesResponseSuccess(userId, sku, purchaseToken);
	                        }
	                    }
	                }
	            }
	        }
	    }
	    
	    /**
	     * Sets every known SKU to false with a synchronous commit. It then posts the redraw to the
	     * UI-thread handler so the lock overlays reappear.
	     */
	    private void disableAllLessons()
		{
			SharedPreferences settings = getPreferences(Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			
			for(String sku : sku_set)
			{
				editor.putBoolean(sku, false);
			}
			
			editor.commit();
			
			guiThreadHandler.post(new Runnable() {
		        @Override
		        public void run() {
		        	lstMain.invalidateViews();
		        }
		    });			
		}

	    /**
	     * A new purchase, an already-entitled response and a purchase update all grant access the
	     * same way.
	     */
	    @Override
	    public void onPurchaseResponseSuccess(String userId, String sku, String purchaseToken)
	    {
	    	enableEntitlementForSKU(sku);
	    }
	    
	    @Override
	    public void onPurchaseResponseAlreadyEntitled(String userId, String sku)
	    {
	    	enableEntitlementForSKU(sku);
	    }

	    @Override
	    public void onPurchaseUpdatesResponseSuccess(String userId, String sku, String purchaseToken)
	    {
	    	enableEntitlementForSKU(sku);
	    	Log.v("12",sku);
	    }

	    /**
	     * Only SKUs listed in maindata.xml are cleared; the list is redrawn either way.
	     */
	    @Override
	    public void onPurchaseUpdatesResponseSuccessRevokedSku(String userId, String revokedSku) 
	    {
	        if (sku_set.contains(revokedSku)) 
	        {
				SharedPreferences settings = getPreferences(Activity.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean(revokedSku, false);
		        editor.commit();
	        }

	        guiThreadHandler.post(new Runnable() 
	        {
	            @Override
	            public void run() 
	            {
	            	lstMain.invalidateViews();
	            }
	        });
	    }
	    
	    // Отмечает SKU как купленный; SKU "купить все" открывает все уроки
	    private void enableEntitlementForSKU(String sku)
	    {
	        // The per-SKU flag is the one that getView and the click handler look up by the row's
	        // SKU.
	        if (sku_set.contains(sku)) 
	        {
				SharedPreferences settings = getPreferences(Activity.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean(sku, true);
		        editor.commit();
	        }
	        
	        // The buy-all SKU from the sku string resource sets both the field and its preference,
	        // so the unlock survives a restart. The two checks are independent, so one SKU can
	        // trigger both branches.
	        if (sku.equals(getResources().getString(R.string.sku)))
	        {
	        	purchasedAll=true;
				SharedPreferences settings = getPreferences(Activity.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("PuchasedAll", true);
		        editor.commit();
	        }

	        guiThreadHandler.post(new Runnable() 
	        {
	            @Override
	            public void run() 
	            {
	            	lstMain.invalidateViews();
	            }
	        });
	    }
	    
		/**
		 * Extends SimpleAdapter to draw the lock overlay, the icon and the download progress on
		 * each row. mData is the same list given to super, so changes that LoaderAsync makes to a
		 * map appear on the next invalidate.
		 */
		public class SimplestAdapter extends SimpleAdapter
		{
			private ArrayList<Map<String, Object>> mData;

			public SimplestAdapter(Context context, ArrayList<Map<String, Object>> data, int resource, String[] from, int[] to) 
			{ 
				super(context, data, resource, from, to);
				mData=data;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				View itemView = super.getView(position, convertView, parent);
				
        		int LockID = Integer.parseInt(mData.get(position).get(ATTRIBUTE_NAME_LOCK).toString());
        		
        		ImageView imageView = (ImageView) itemView.findViewById(R.id.imgIco);
        		File imgFile = new  File(mData.get(position).get(ATTRIBUTE_NAME_IMAGE).toString());
        		String SKU = mData.get(position).get(ATTRIBUTE_NAME_SKU).toString();
            	
            	boolean purchased = false;
        		// Read on every bind, so a purchase that changes this preference shows once the
        		// list is invalidated.
        		SharedPreferences settings = getPreferences(Activity.MODE_PRIVATE);
        		purchased=settings.getBoolean(SKU, false);
        		
            	 // A row is dimmed when it is paid (lock 2) and its SKU is not bought. The lock
            	 // badge shows only when the row is also not covered by buy-all and this is the
            	 // store build.
            	 boolean dim=(LockID==2) & (!purchased);
            	
                if(!purchasedAll & dim & amazonVersion)
                {
                	ImageView lockView = (ImageView) itemView.findViewById(R.id.imgLock);
                	imageView.setImageResource(R.drawable.ico_lock_buy);
					lockView.setVisibility(View.VISIBLE);
                }
                else
                {
                	ImageView lockView = (ImageView) itemView.findViewById(R.id.imgLock);
                	imageView.setImageResource(R.drawable.ico_lock_buy);
					lockView.setVisibility(View.GONE);
                }

                // Изображение скачивается
                if(imgFile.exists())
                {
                    Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                    imageView.setImageBitmap(myBitmap);
                }
                else if((position==0) & amazonVersion)
                {
                	imageView.setImageResource(R.drawable.amazon_purchase_all);
                	ImageView status = (ImageView)itemView.findViewById(R.id.imgStatus);
                	ImageView loaded = (ImageView)itemView.findViewById(R.id.imgLoaded);
					status.setVisibility(View.GONE);
					loaded.setVisibility(View.GONE);
                }
                else
                {
        			imageView.setImageResource(R.drawable.icon_default);
                }
        		

				// The bar shows only while the row's loading flag is true, so the buy-all row,
				// which has no progress key, never reaches the progress read.
				ProgressBar bar = (ProgressBar) itemView.findViewById(R.id.load_progress);
				
				if(Boolean.parseBoolean(mData.get(position).get(ATTRIBUTE_NAME_LOADING).toString()))
				{
					bar.setVisibility(View.VISIBLE);
					bar.setProgress(Integer.parseInt(mData.get(position).get(ATTRIBUTE_NAME_PROGRESS).toString()));
				}
				else
				{
					bar.setVisibility(View.GONE);
				}
				
				return itemView;
			}
		}
		
		// Загружает на устройство урок
		private class LoaderAsync extends AsyncTask<String, Integer, Void>
		{
	    	ArrayList<Map<String, Object>> data;
	    	ListView lstMain;
			int AppID;
			/**
			 * Written by LoadApp in the background and read in onPostExecute after the background
			 * work finishes.
			 */
			boolean retVal=false;
			int position;
			
			public LoaderAsync(Context context, int AppID, ArrayList<Map<String, Object>> data, ListView lstMain, int position)
			{
				this.lstMain=lstMain;
				this.AppID=AppID;
				this.data=data;
				this.position=position;
			}
			
			@Override
			protected void onPreExecute()
			{
				// Runs on the UI thread before the background work starts, so a tap arriving
				// during the download already sees loading set; the bar starts at 5.
				data.get(position).put(ATTRIBUTE_NAME_LOADING, true);
				this.publishProgress(5);
				lstMain.invalidateViews();
			}
			
			@Override
			protected Void doInBackground(String... urls) 
			{
				retVal = LoadApp(AppID, urls[0]);

				return null;
			}

			@Override
			protected void onPostExecute(Void result) 
			{
				// AsyncTask calls onCancelled instead of this method after cancel, so this runs
				// only for a download that ran to its end. The toast template has #APPNAME#
				// replaced by the row title.
				data.get(position).put(ATTRIBUTE_NAME_LOADING, false);
				
				if(retVal)
				{
					data.get(position).put(ATTRIBUTE_NAME_LOADED, R.drawable.ico_loaded);
					lstMain.invalidateViews();
					String text = getString(R.string.load_result_ok);
					text=text.replace("#APPNAME#", data.get(position).get(ATTRIBUTE_NAME_TEXT).toString());
					Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT);
					toast.show();
				}
				else
				{
					lstMain.invalidateViews();
					String text = getString(R.string.load_result_fail);
					text=text.replace("#APPNAME#", data.get(position).get(ATTRIBUTE_NAME_TEXT).toString());
					Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT);
					toast.show();
				}
			}
			
			@Override
			protected void onProgressUpdate(Integer... values)
			{
				super.onProgressUpdate(values);
				// The percentage goes into the row map; getView turns it into the bar value on the
				// redraw.
				data.get(position).put(ATTRIBUTE_NAME_PROGRESS, values[0]);
				lstMain.invalidateViews();
			}
			
			/**
			 * Downloads listdata.xml into the package folder and parses it, returning false if
			 * parsing yields no document. For each lesson it fetches lessonNN.zip when the
			 * lesson's icon.png is missing, unzips it into the lesson folder and deletes the zip.
			 * The final result comes from mTools.isLoaded, not from the loop.
			 */
			private boolean LoadApp(int appID, String url)
			{
				String appFolder = String.format("app%02d", appID);
		    	String furl =url+"/"+appFolder+"/";
		    	String fname;
		    	
		    	
		    	fname=	"file:"+Global.LocalPath + "/" + appFolder.toLowerCase()+ "/listdata.xml";
				mTools.DownloadFromURL(furl+"listdata.xml", Global.LocalPath + "/" + appFolder.toLowerCase(), "listdata.xml");
				
				Document doc = mTools.getXMLDocument(fname);
				
				if(doc==null)
					return false;
				
				doc.getDocumentElement().normalize();
		    	Element root = doc.getDocumentElement();
		    	
		    	this.publishProgress(10);
		        NodeList Nodes = root.getElementsByTagName("lesson");
		        
		        // Cancellation is checked before each lesson, and losing the network ends the load
		        // with false.
		        for(int i=0; (i<Nodes.getLength()) & !isCancelled(); i++)
		        {
					if(!mTools.isOnline())
						return false;
					
		   	 		Node item = Nodes.item(i);
		   	 		if (item.getNodeType() == Node.ELEMENT_NODE) 
		   	 		{
		   	 			Element eElement = (Element) item;
		   	 			int itemID=Integer.parseInt(eElement.getAttribute("id"));

						boolean isDel = false;

						try
						{
							// Boolean.valueOf is true only for "true" in any letter case; an
							// absent attribute is an empty string, which gives false.
							isDel = Boolean.valueOf(eElement.getAttribute("delete"));
						}catch ( Exception e )
						{
							e.getStackTrace();
						}

		   	 			fname = String.format("lesson%02d", itemID).toLowerCase();
		   	 			String fzip = Global.LocalPath + "/" + appFolder + "/" + fname + ".zip";
		   	 			String itemFolder = Global.LocalPath + "/" + appFolder + "/" + fname;
		   	 			File f = new File(itemFolder);
		   	 			File iconFile = new File(itemFolder + "/" + "icon.png");
		   	 			
						// A deleted lesson folder no longer has icon.png, so the block below
						// downloads the lesson again in the same pass.
						if(isDel)
						{
							Log.v("myLogs", "app: " + appID + " lesson "+itemID + " tag delete=ON, deleting " + f.getAbsolutePath() + "...");
							mTools.DeleteRecursive(f);
							f.delete();
						}

		   	 			
		   	 			if(!iconFile.exists())
		   	 			{
		   	 				mTools.DownloadFromURL(furl+fname+".zip", Global.LocalPath + "/" + appFolder, fname+".zip");
		   	 				// If the zip did not arrive, the lesson is skipped and no progress is
		   	 				// published for it.
		   	 				if(!new File(fzip).exists())
		   	 					continue;
		   	 				f.mkdir();
		   	 				Log.v("myLogs", "Unzipping..."+fzip);
		   	 				mTools.unzip(fzip, itemFolder+"/");
		   	 				File f1 = new File(fzip);
		   	 				f1.delete(); 
		   	 			}
		                
		   	 					// Example: with 10 lessons, i=0 publishes 10 and i=9 publishes
		   	 					// 10+90=100.
		   	 					this.publishProgress((int)(10.0 + 100.0 * i / Nodes.getLength()));
		   	 	
		   	 		}
		        }
		        
		        return mTools.isLoaded(appID);
			}
			
		}
		
		public void showAdFullscreen()
		{
		}
		
	/**
	 * Builds a smart banner with the AdMob key from resources and a black background, attaches it
	 * to the given layout, then loads an ad request.
	 */
	public void setAdView(LinearLayout v)
	{
		AdView adView = new AdView(this, AdSize.SMART_BANNER, getString(R.string.key_admob));

		adView.setBackgroundColor(Color.BLACK);
		AdRequest adRequest = new AdRequest();
		
		v.addView(adView);
		adView.loadAd(adRequest);
	}

        
}
