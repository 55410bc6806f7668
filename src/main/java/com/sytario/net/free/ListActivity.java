/*
 * Shows the lesson list for one app package: onCreate reads listdata.xml from that package's local
 * folder into parallel arrays, turns each lesson into a row map, sorts the rows by their order
 * value and binds them to the ListView through SimplestAdapter. A click branches on the row's lock
 * code to open CanvasActivity, ask for a rating, offer a purchase or start a Pollfish survey. The
 * click handler, the adapter and the Pollfish callbacks share mapLocks, isSurveyAvailable and
 * nCurrentSurvey. A completed survey sets its lesson's lock to 0 and redraws the list. The
 * callbacks use lstMain, which is set only in onCreate.
 */
package com.sytario.net.free;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.pollfish.constants.Position;
import com.pollfish.interfaces.PollfishClosedListener;
import com.pollfish.interfaces.PollfishSurveyCompletedListener;
import com.pollfish.interfaces.PollfishSurveyReceivedListener;
import com.pollfish.main.PollFish;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ListActivity extends Activity implements PollfishSurveyCompletedListener, PollfishClosedListener, PollfishSurveyReceivedListener {

	/**
	 * Static handle to the current instance, set in onCreate only after a valid app id has been
	 * read.
	 */
	public static ListActivity activity;
	final String ATTRIBUTE_NAME_TEXT = "text";
	final String ATTRIBUTE_NAME_TEXT2 = "text2";
	final String ATTRIBUTE_NAME_IMAGE = "image";
	final String ATTRIBUTE_NAME_RATE = "rate";
	final String ATTRIBUTE_NAME_RATE2 = "ratedescr";      // description
	final String ATTRIBUTE_NAME_LOCK = "lock";            // 0 - just open, 1 - free trial, 2 - buy app, 3 - show poll
	final String ATTRIBUTE_NAME_ORDER = "order";          
	final String ATTRIBUTE_NAME_ID = "id";
	
	final String LOG_TAG = "myLogs";
	private int AppID;
	ListView lstMain;
	
	/**
	 * Parallel arrays indexed by lesson position in the XML, before sorting; arID[i] belongs to
	 * the same lesson as arTitle[i].
	 */
	int arID[];
	String arTitle[];
	int arSteps[];
	int arRate[];
	int arLock[];
	int arOrder[];
	String arImg[]; 
	/**
	 * Static, so the count of clicked rows is shared by every instance of this activity in the
	 * process.
	 */
	static int nViewLessons = 0;

	/**
	 * Indexed by rate minus one, so a lesson's rate must be 1 to 5; rate 3 picks rate3.
	 */
	int RateImage[] = {R.drawable.rate1, R.drawable.rate2, R.drawable.rate3, R.drawable.rate4, R.drawable.rate5 };
	/**
	 * Lesson id to its current lock code, seeded from the XML in onCreate. Only lock code 3 is
	 * read back from here, by the click handler and by the adapter, so a lesson whose entry
	 * becomes 0 counts as unlocked there.
	 */
	Map<Integer, Integer> mapLocks = new HashMap<Integer, Integer>();
	
	/**
	 * Set when Pollfish reports a survey and cleared on completion; without it, poll-locked
	 * lessons open directly and show no lock icon.
	 */
	private boolean isSurveyAvailable = false;
	/**
	 * Id of the lesson whose survey the user accepted, or -1 when no survey was started from a
	 * click.
	 */
	private int nCurrentSurvey = -1;

	@Override
	public void onPollfishSurveyCompleted() {
		Log.d("Pollfish", "onPollfishSurveyCompleted");
		Log.d("Pollfish", "init(complete)");
		// Pollfish is set up again after every completion and then hidden, so its panel only
		// appears when a click forces it.
		PollFish.init( this, getResources().getString(R.string.key_pollfish), Position.BOTTOM_LEFT, 0);
		PollFish.hide();
		isSurveyAvailable = false;
		
		// A completion with no survey started from a row changes no lock.
		if (nCurrentSurvey >= 0){
			if (mapLocks.containsKey(nCurrentSurvey)){
				
				mapLocks.remove(nCurrentSurvey);
			}
			
			// The lesson now maps to 0, so the next click opens it and the adapter drops its poll
			// icon.
			mapLocks.put(nCurrentSurvey, 0);
			nCurrentSurvey = -1;
		}
		
		// Redraws visible rows so the changed lock state and icon alpha take effect.
		lstMain.invalidateViews();
		Global.SaveSettings();
	}
	
	@Override
	public void onPollfishClosed() {
		Log.d("Pollfish", "onPollfishClosed");
		Log.d("Pollfish", "init(close)");
		PollFish.init( this, getResources().getString(R.string.key_pollfish), Position.BOTTOM_LEFT, 0);
		PollFish.hide();
	}
	@Override
	public void onPollfishSurveyReceived() {
		Log.d("Pollfish", "onPollfishSurveyReceived");
		// Redraw so rows with lock code 3 whose mapLocks value is still 3 show the poll lock icon.
		isSurveyAvailable = true;
		PollFish.hide();
		lstMain.invalidateViews();
	}

	
	
	
	@Override	  
	public void onResume() {
		Log.v(LOG_TAG, "ListActivity onResume");
		mTools.mContext = this;
		super.onResume();

		Log.d("Pollfish", "init (resume)");
		// Pollfish is set up on every resume, not only in onCreate, and hidden until a click
		// forces it.
		PollFish.init( this, getResources().getString(R.string.key_pollfish), Position.BOTTOM_LEFT, 0);
		PollFish.hide();
		
	}

	/**
	 * Looks a drawable up by name in this package; Resources.getIdentifier returns 0 when no such
	 * drawable exists.
	 */
	public static int getImageId(Context context, String imageName) {
	    return context.getResources().getIdentifier("drawable/" + imageName, null, context.getPackageName());
	}


	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event){

	    // A Home key-down cancels MainActivity's loads and is consumed; every other key goes to
	    // the default handling.
	    if (event.getKeyCode() == KeyEvent.KEYCODE_HOME){
	        switch(event.getAction()){
	            case KeyEvent.ACTION_DOWN:
	            	MainActivity.activity.cancelLoads();
	                return true;
	        }  
	    }

	    return super.onKeyDown(keyCode, event);
	}
	
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);

		
		Bundle b = getIntent().getExtras();
		// getInt returns 0 when the extra is absent, so 0 means no app was chosen and the activity
		// closes.
		AppID = b.getInt("appid"); 
		if (AppID == 0) {
			this.finish();
			return;
		}
		// The folder name is zero-padded to two digits: app id 7 gives "app07", 12 gives "app12".
		String locPath = Global.LocalPath + "/" + (String.format("app%02d", AppID)).toLowerCase();
		Log.v(LOG_TAG, "List locPath: " + locPath);

		activity = this;
		MainActivity main = MainActivity.activity;
		LinearLayout list = (LinearLayout)findViewById(R.id.bglist);
		// Both operands are evaluated, but the ad view is attached only when the layout and
		// MainActivity both exist.
		if (list != null & main != null)
			main.setAdView(list);
		
		Document doc = mTools.getXMLDocument("file:"+locPath+"/listdata.xml");
		
		doc.getDocumentElement().normalize();
		Element root = doc.getDocumentElement();
		NodeList Nodes = root.getElementsByTagName("lesson");
			
		int cntList = Nodes.getLength();
		Log.v(LOG_TAG, "lessons: "+cntList);
		
		arID = new int[cntList];
		arTitle = new String[cntList];
		arSteps = new int[cntList];
		arRate = new int[cntList];
		arLock = new int[cntList];
		arOrder = new int[cntList];
		
		for (int i = 0; i < Nodes.getLength(); i++) {

			Node node = Nodes.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {

				Element eElement = (Element) node;
				// The id comes from a child id element; when that is missing, item(0) is null, the
				// call throws, and the id attribute is used instead.
				try{
					arID[i] = Integer.parseInt( eElement.getElementsByTagName("id").item(0).getTextContent());
				}  catch (NullPointerException e) {
					arID[i] = Integer.parseInt( eElement.getAttribute("id"));
				}
				arTitle[i] = eElement.getElementsByTagName("name").item(0).getTextContent().toString();
				// Turns the two-character sequence backslash-n written in the XML into a real line
				// break.
				arTitle[i] = arTitle[i].replace("\\n", System.getProperty("line.separator"));
				
				arSteps[i] = Integer.parseInt( eElement.getElementsByTagName("steps").item(0).getTextContent());
				arRate[i] = Integer.parseInt( eElement.getElementsByTagName("rate").item(0).getTextContent());
				arLock[i] = Integer.parseInt( eElement.getElementsByTagName("lock").item(0).getTextContent());
				arOrder[i] = Integer.parseInt( eElement.getElementsByTagName("order").item(0).getTextContent());
			}
		}
		
		String arImg[] = new String[cntList]; 
		for (int i = 0;i < cntList; i++){
			// Icon path per lesson id, e.g. id 3 gives locPath/lesson03/icon.png.
			arImg[i] = locPath +"/"+ String.format("lesson%02d/icon.png", arID[i]);
		}
		
		String sSeries = getResources().getString(R.string.app_series); 
		String sName = getResources().getString(R.string.app_category);
		// getElementsByTagName searches all descendants of root, so series and name take the first
		// match in document order; the resource strings are used only when no match exists.
		Nodes = root.getElementsByTagName("series");

		if (Nodes.getLength()>0) sSeries = Nodes.item(0).getFirstChild().getNodeValue();
		Nodes = root.getElementsByTagName("name");
		if (Nodes.getLength()>0) sName = Nodes.item(0).getFirstChild().getNodeValue();

		Log.v(LOG_TAG, "title: "+ sSeries + ": "+sName);
		setTitle(sSeries +": "+sName);
	
		File f = new File(locPath +"/"+ "bg.png");
		if (f.exists()) {   
			LinearLayout l = (LinearLayout) findViewById(R.id.bglist);
			
			 int sdk = Build.VERSION.SDK_INT;
			 // setBackground exists from Jelly Bean on; older devices use setBackgroundDrawable.
			 if(sdk < Build.VERSION_CODES.JELLY_BEAN) {
				 l.setBackgroundDrawable(Drawable.createFromPath(f.getAbsolutePath()));
			    } else {
			        l.setBackground(Drawable.createFromPath(f.getAbsolutePath()));
			    }
		} 
		
		lstMain = (ListView) findViewById(R.id.list);
		
		String RateDescr[] = getResources().getStringArray(R.array.diflevels);
		String arRatesText[] = new String[cntList];
		// The rate picks its description the same way as its image: rate 1 gives the first
		// diflevels entry.
		for (int i = 0; i < cntList; i++) arRatesText[i] = RateDescr[arRate[i]-1];
		int arRatesImg[] = new int[cntList];
		for (int i = 0; i < cntList; i++) arRatesImg[i] = RateImage[arRate[i]-1];
		
		// Final so the click listener can read it; after sorting, an index into data equals the
		// ListView position.
		final ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>(
				cntList);
	
		Map<String, Object> m;
		for (int i = 0; i < cntList; i++) {
			m = new HashMap<String, Object>();
			m.put(ATTRIBUTE_NAME_TEXT, arTitle[i]);
			m.put(ATTRIBUTE_NAME_TEXT2, arSteps[i]+" "+ getResources().getString(R.string.steps));
			m.put(ATTRIBUTE_NAME_IMAGE, arImg[i]);
			m.put(ATTRIBUTE_NAME_RATE, arRatesImg[i]);
			m.put(ATTRIBUTE_NAME_RATE2, arRatesText[i]);
			m.put(ATTRIBUTE_NAME_LOCK, arLock[i]);
			m.put(ATTRIBUTE_NAME_ORDER, arOrder[i]);
			m.put(ATTRIBUTE_NAME_ID, arID[i]);
			data.add(m);
		}

		// если новый список, то заносим его в общий   
		for (int i = 0; i < data.size(); i++) {
			int LockID = Integer.parseInt(data.get(i).get(ATTRIBUTE_NAME_LOCK).toString());
			int ID = Integer.parseInt(data.get(i).get(ATTRIBUTE_NAME_ID).toString());
			if (!mapLocks.containsKey(ID)){
				mapLocks.put(ID, LockID);
			}
		}
		
		// Ascending by order value, e.g. a row with order 2 comes before one with order 5; the XML
		// order does not matter.
		Collections.sort(data, new Comparator<Map<String, Object>>() {
	        public int compare(Map<String, Object> o1, Map<String, Object> o2) {
	        	return Integer.parseInt(o1.get(ATTRIBUTE_NAME_ORDER).toString()) - Integer.parseInt(o2.get(ATTRIBUTE_NAME_ORDER).toString());
	        }
	    });
		// массив имен атрибутов, из которых будут читаться данные
		String[] from = { ATTRIBUTE_NAME_TEXT, ATTRIBUTE_NAME_TEXT2, ATTRIBUTE_NAME_IMAGE, ATTRIBUTE_NAME_RATE,  ATTRIBUTE_NAME_RATE2,
				ATTRIBUTE_NAME_LOCK, ATTRIBUTE_NAME_ORDER,  ATTRIBUTE_NAME_ID};
		// массив ID View-компонентов, в которые будут вставлять данные
		SimplestAdapter sAdapter = new SimplestAdapter(this, data,
				R.layout.li, from, new int[] { R.id.txtTitle, R.id.txtDescr, R.id.imgIco, R.id.imgRate,  R.id.txtRate});
    
		// устанавливаем адаптер
		lstMain.setAdapter(sAdapter);
		
		lstMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		 
			@Override
				public void onItemClick(AdapterView<?> parent, View view,	int position, long id) {
				
					nViewLessons++;  // счетчик просмотренных позиций 
			
					// The switch uses the row's lock code from the XML; only case 3 also consults
					// mapLocks for the current state.
					int LockID = Integer.parseInt(data.get(position).get(ATTRIBUTE_NAME_LOCK).toString());
					int ID = Integer.parseInt(data.get(position).get(ATTRIBUTE_NAME_ID).toString());
					String Title = data.get(position).get(ATTRIBUTE_NAME_TEXT).toString();
					String dlg_title, dlg_msg;
					
					boolean bShowLesson = true;
					switch(LockID){
						case 0:
							break;
					
						case 1: // если показывается как осылательная -- открываем сайт...
							// Only while Global.isLocked is a prompt shown. A yes clears the flag,
							// saves it, opens the rating page and does not open the lesson; a no
							// opens it. Without the flag the lesson opens directly.
							if (Global.isLocked){
									
								dlg_title = getApplicationContext().getResources().getString( R.string.dlg_unlock_title);
								dlg_msg = getApplicationContext().getResources().getString( R.string.dlg_unlock_msg);
								
								bShowLesson = !mTools.getYesNoWithExecutionStop(dlg_title, dlg_msg);
								if (!bShowLesson){
									if (Global.isLocked){
										Global.isLocked = false;
										Global.SaveSettings();
									}
									mTools.openRateApp();
									lstMain.invalidateViews();
								}
								
							}
							break;                             								
						
						case 2: // если показывается как рекл. -- открываем плей...
							dlg_title = getApplicationContext().getResources().getString( R.string.dlg_buypro_title);
							dlg_msg = getApplicationContext().getResources().getString( R.string.dlg_buypro_msg );
							
							// Either answer leaves bShowLesson false, so a lock code 2 lesson
							// never opens here; a yes also opens the purchase page.
							bShowLesson =  mTools.getYesNoWithExecutionStop(dlg_title, dlg_msg);
							if (bShowLesson){
								mTools.openBuyApp();
								lstMain.invalidateViews();
								bShowLesson = false;
							}
							break;
						
						case 3: // показываем опрос
							// The lesson counts as locked only while mapLocks holds 3 for its id.
							// Example: id 9 maps to 3 and a survey is available; a yes stores 9 in
							// nCurrentSurvey and forces the survey, and after completion 9 maps to
							// 0 so the next click opens the lesson. A no keeps it closed.
							bShowLesson = true;
							if (mapLocks.containsKey(ID)) {
								bShowLesson = mapLocks.get(ID) != 3;
							}							
							
							if (isSurveyAvailable && !bShowLesson) {

								dlg_title = getApplicationContext().getResources()
										.getString(R.string.dlg_poll_title);
								dlg_msg = getApplicationContext().getResources()
										.getString(R.string.dlg_poll_msg);

								bShowLesson = mTools.getYesNoWithExecutionStop(dlg_title, dlg_msg);

								if (bShowLesson){
									nCurrentSurvey = ID;
									
									PollFish.show_forced_slide();
									bShowLesson = false;
								}

							} else {
								bShowLesson = true;
							}
							break;
							
					} // switch
					
					
					
					// CanvasActivity receives the app id, the lesson id and the title with line
					// breaks already replaced.
					if (bShowLesson){
						Intent intent = new Intent(ListActivity.this, CanvasActivity.class);
						intent.putExtra("appid", AppID);
						intent.putExtra("lessonid", ID);
						intent.putExtra("title", Title);
						startActivity(intent);
					}
					
			}
		});
		
		// Selection events, from keyboard or trackball focus, are only logged.
		lstMain.setOnItemSelectedListener(new  AdapterView.OnItemSelectedListener() {

	            @Override
	            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	                Log.d(LOG_TAG, "itemSelect: position = " + position + ", id = " + id);
	            }

	            @Override
	            public void onNothingSelected(AdapterView<?> arg0) {
	            	Log.d(LOG_TAG, "itemSelect: nothing");
	            }
	        });
	}

	
	
	public boolean onCreateOptionsMenu(Menu menu) {
	    getMenuInflater().inflate(R.menu.menu, menu);
	    // The menu is shared with other screens; download-all is hidden in this list.
	    menu.findItem(R.id.menu_download_all).setVisible(false);
	    return super.onCreateOptionsMenu(menu);
	  }

	  public boolean onOptionsItemSelected(MenuItem item) {
	    int id = item.getItemId();
	    String devName;
	    
	    switch(id){
	    	case R.id.menu_more_apps:
	    		devName = getResources().getString(R.string.dev_name);
	    		mTools.openMoreApps(devName);
	    		break;
	    		
	    		
	    	case R.id.menu_rate_app:
	    		// Same effect as answering yes to the lock code 1 prompt: the flag is cleared and
	    		// saved before the rating page opens.
	    		if (Global.isLocked){
	    			Global.isLocked = false;
	    			Global.SaveSettings();
	    		}
	    		mTools.openRateApp();
	    		break;
	    		
	    	case R.id.menu_download_all:
	    			
            	    // The loader gets MainActivity's static instance.
            	    DownloadAllAsync loader = new DownloadAllAsync(getApplicationContext(), MainActivity.activity);
            	    loader.execute(Global.UpdateURL);
            	    
	    			break; 
	    	default: break;
	    }
	    	    
	    
	    return super.onOptionsItemSelected(item);
	  }
	
	/**
	 * Keeps its own reference to the row list so getView can read each row's lock code and id,
	 * which are not bound to any view.
	 */
	public class SimplestAdapter extends SimpleAdapter{
		private List<? extends Map<String, ?>> mData;
		public SimplestAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
			mData = data;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View itemView = super.getView(position, convertView, parent);
			
			int LockID = Integer.parseInt(mData.get(position).get(ATTRIBUTE_NAME_LOCK).toString());
			int ID = Integer.parseInt(mData.get(position).get(ATTRIBUTE_NAME_ID).toString());
			
			ImageView imageView = (ImageView) itemView.findViewById(R.id.imgIco);
			ImageView imageLock = (ImageView)itemView.findViewById(R.id.imgLock);
			// Rows are recycled through convertView, so the lock icon is hidden first; otherwise a
			// reused row could keep another lesson's icon.
			imageLock.setVisibility(View.GONE);
			// The icon gets alfaOn only when a lock icon is shown, otherwise alfaOff.
			int alfa = UPD.alfaOff;
			
			switch(LockID){
				case 0:
					break;
			
				case 1:
						break;                  								
				
				case 2: // lesson for sale: show the buy lock icon
					imageLock.setImageResource(R.drawable.ico_lock_buy);
					imageLock.setVisibility(View.VISIBLE);
					alfa = UPD.alfaOn;
					
					break;
				
				case 3: // lesson behind a poll: show the poll lock icon
					
					// The poll icon needs both an available survey and a mapLocks value still
					// equal to 3 for this id.
					if (isSurveyAvailable && mapLocks.containsKey(ID)) {
								// получим состояние 
								if (mapLocks.get(ID) == 3){
									
									imageLock.setImageResource(R.drawable.ico_lock_poll);
									imageLock.setVisibility(View.VISIBLE);
									alfa = UPD.alfaOn;
								}
							
					}
					
					break;
			} // switch
			
			
			
			File imgFile = new File(mData.get(position).get(ATTRIBUTE_NAME_IMAGE).toString());
			
			// The icon is decoded from disk on every getView call; a missing file gets the default
			// icon with the same alpha.
			if (imgFile.exists()){
			    Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
			    imageView.setImageBitmap(myBitmap);
			    imageView.setAlpha(alfa);
			    
						    
			} else {
				Log.d("myLogs", "File not found: " + mData.get(position).get(ATTRIBUTE_NAME_IMAGE).toString());
				imageView.setImageResource(R.drawable.icon_default);
				imageView.setAlpha(alfa);
			}
		    
		    return itemView;
		}
	}
}
