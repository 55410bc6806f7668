/*
 * Runs at launch: it loads settings, settles the local data folder, and compares the version of
 * maindata.xml bundled in assets with the copy already in that folder. If the bundled copy is
 * newer, an AsyncTask unpacks assets.zip into the folder behind a progress dialog, expands nested
 * lesson archives, then copies maindata.xml. Otherwise, or once unpacking ends, MainActivity is
 * started and this activity finishes. The dialog is an activity field that the task creates in its
 * constructor and drives from its callbacks.
 */
package com.sytario.net.free;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class LoaderActivity extends Activity {
	
	private UpdaterAsync updater;
	/**
	 * Stays null unless an update starts; created by the UpdaterAsync constructor.
	 */
	private ProgressDialog mProgressDialog;
	
	public int verClient = 0; 
	
	public String urlPath = "";
	public String locPath = "";
	
	private final String LOG_TAG = "myLogs";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		Global.mContext = getApplicationContext();
        Global.LoadSettings();
        
        mTools.mContext = getApplicationContext();
		String url = mTools.getMarketURI();
		
		// An empty market URI clears the lock flag; a non-empty one leaves it as LoadSettings set
		// it.
		if (url.length() == 0)
	        Global.isLocked= false;
        
		urlPath = Global.UpdateURL;
		locPath = Global.LocalPath;
		
		// With no stored path, external storage is used when mounted, else the app's internal
		// files dir, with a lower-cased folder name appended.
		if (locPath.length()==0){
			if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
				// Create a path where we will place our private file on external
				// storage.
					locPath =	Environment.getExternalStorageDirectory()
							.getAbsolutePath();
			} else {
				locPath =	getFilesDir().getAbsolutePath();
			}
			locPath += File.separator+"H2DALL".toLowerCase();
		}
		
		// Written back so the background task, which reads Global.LocalPath rather than locPath,
		// uses the resolved folder.
		Global.LocalPath= locPath; 
		Log.v("myLogs", "Global locpath: "+Global.LocalPath);
		Log.v("myLogs", "Global urlPath: "+Global.UpdateURL);
		
		int verAssets = 0;
		try {
			// If the bundled XML cannot be opened, verAssets stays 0.
			verAssets = mTools.getXMLVersion(getAssets().open(UPD.xmlDataFile));
		} catch (IOException e1) {
			e1.printStackTrace();
			FinishActivity();
		}
    	
		int verClient = mTools.getXMLVersion("file:"+Global.LocalPath+"/"+UPD.xmlDataFile);
		
		Log.v("myLogs", "verAssets: "+verAssets+ " verClient: "+verClient);
	  
    	// Only a strictly newer bundled version unpacks: assets 5 and local 4 updates, while 5 and
    	// 5 goes straight on.
    	if (verAssets > verClient){
    		updater = new UpdaterAsync(this);	
        	// begin update
            updater.execute(urlPath);
    	}else{
        	// finish splash 
    		FinishActivity();
        }   
	}
	
	private void FinishActivity(){
		Intent intent = new Intent(getApplicationContext(), MainActivity.class);  
		startActivity(intent); 
		// finish() drops this activity from the back stack, so Back from MainActivity does not
		// return here.
		finish(); 
	}
	
	private class UpdaterAsync extends AsyncTask<String, Integer, Void> {
		float ProgressValue = 0;
		@SuppressLint("NewApi")
		public UpdaterAsync(Context context){
			// make progress dialog  
			mProgressDialog = new ProgressDialog(context);
			mProgressDialog.setMessage(getResources().getString(R.string.dlg_progress_assets));
			mProgressDialog.setIndeterminate(false);
			mProgressDialog.setTitle(R.string.app_name_full);
			mProgressDialog.setIcon(R.drawable.ic_launcher);
			mProgressDialog.setMax(100);
			// Not cancelable, so the user cannot dismiss it mid-unpack.
			mProgressDialog.setCancelable(false);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		}
		
		@SuppressLint("NewApi")
		@Override
		protected void onPreExecute() {
			mProgressDialog.show();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// A null format hides the "current/max" text; the call is only made on API 11 and
				// later.
				mProgressDialog.setProgressNumberFormat(null);
			}
		}

		@Override
		protected Void doInBackground(String... params) {
			// copy maindata.xml 
			// maindata.xml is written only after a whole unzip, so a process killed or an error
			// mid-unzip leaves the old version on disk and the next launch unpacks again.
			if (unzipAssets())
				copyFileFromAssets(UPD.xmlDataFile, Global.LocalPath);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void unused)
		{
			// Runs on the UI thread after doInBackground, whether or not unzipping succeeded.
			mProgressDialog.dismiss();
			// unpacking is over, go to main menu again
        	FinishActivity();
		}
		
		protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // progress[0] is the running total of compressed bytes from unzipFromAssets.
            mProgressDialog.setProgress(progress[0]);
        }

		private boolean unzipAssets(){
			String fnzip = UPD.zipAssets;
			String fnzip2 = Global.LocalPath+"/"+UPD.zipAssets;

			File fl = new File(Global.LocalPath+"/");
			if (!fl.exists()){
				// mkdir creates only the last folder, so its parent must already exist.
				fl.mkdir();
			}
			return unzipFromAssets(fnzip, Global.LocalPath+"/");
		}

		// Copy a file from assets into outPath
		private void copyFileFromAssets(String filename, String outPath) {

			AssetManager assetManager = getAssets();
			String newFileName = null;

			try {

				Log.i(LOG_TAG, "copyFile: " + filename);
				InputStream in = assetManager.open(filename);
				File outFile = new File(outPath, filename);
				OutputStream out = new FileOutputStream(outFile);

				// Transfer bytes from in to out
				byte[] buffer = new byte[1024];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
				in.close();
				in = null;
				out.flush();
				out.close();
				out = null;

			} catch (Exception e) {

				Log.e(LOG_TAG, "Exception in copyFile() of " + newFileName);
				Log.e(LOG_TAG, "Exception in copyFile() " + e.toString());

			}

		}
		
		/**
		 * Returns false on any IOException, leaving the entries already written on disk, and true
		 * after every entry is processed.
		 */
		private boolean unzipFromAssets(String zipFile, String destinationPath) {
		    final int BUFFER = 1024;
		    try 
		    {
		    	String fname = "";
		        byte data[] = new byte[BUFFER];
		        
		        // openFd needs the asset stored uncompressed in the APK; otherwise it throws and
		        // the method returns false.
		        AssetFileDescriptor f = getAssets().openFd(zipFile);
		        long fsize = f.getLength();
		        f.close();
		        
		        // Progress counts bytes. The max is the stored archive length, and each entry adds
		        // its getCompressedSize(), so entries stored in 100 and 300 bytes report 100, then 400.
		        mProgressDialog.setMax((int) fsize);
		        publishProgress(0);
		        int fsum = 0;

		        ZipInputStream zis = new ZipInputStream(getAssets().open(zipFile));
		        ZipEntry entry;
		        while((entry = zis.getNextEntry()) != null)
		        {
		            String entryName = destinationPath + entry.getName();
		            if(!entry.isDirectory())
		            {
		            	String entryName2 = destinationPath + entry.getName();
		            	File outPath = new File(entryName2);
		            	// Canonicalising resolves "." and ".." segments before the path is split
		            	// at its last '/'; dest "/d/" and entry "a/b.png" give folder "/d/a" and
		            	// file "b.png".
		            	entryName2 = outPath.getCanonicalPath();
		            	String fn = entryName2.substring(entryName2.lastIndexOf("/")+1);
		            	entryName2 = entryName2.substring(0, entryName2.lastIndexOf("/"));
		            	File fl = new File(entryName2);
		            	// mkdirs creates any missing parents, so a file entry can arrive before
		            	// its folder's entry.
		            	fl.mkdirs();
		            	fl = new File(entryName2, fn);
		            	fl.createNewFile();
		            	
		                FileOutputStream fos = new FileOutputStream(fl);
		                // Remembers the file just written, for the nested lesson unzip below.
		                fname = entryName2+"/"+fn;
		                int numread = 0;
		                // zis.read returns data of the current entry only and stops at its end.
		                while ((numread = zis.read(data)) > 0) {
		                	fos.write(data, 0, numread);
		                }
		                fos.close();
		            }
		            else
		            {
		                File dir = new File(entryName);
		                dir.mkdir();
		            }
		            fsum += entry.getCompressedSize();
		            publishProgress(fsum);
		            // lesson archives inside the assets zip are unpacked into their own folder
		            if (entry.getName().endsWith(".zip") && entry.getName().contains(UPD.namePxLesson)){
						String fname2 = fname.replace(".zip", "");
						File fl = new File(fname2);
						fl.mkdir();
						mTools.unzip(fname, fname2+"/");
						File fl2 = new File(fname);
						fl2.delete();
					}
		        }
		        zis.close();
		    } 
		    catch(IOException ioe)
		    {
		        ioe.printStackTrace();
		        return false;
		    }
		    return true;
		}
	
	}
	
}
