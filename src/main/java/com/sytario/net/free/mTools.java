package com.sytario.net.free;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Shared helpers: XML and file work, downloads, store links and dialogs on the screen in front.
 */
class mTools {

	/**
	 * The screen in front; dialogs and store links use it.
	 */
	public static Context mContext;

	mTools(Context context) {
		mContext = context;
	}

	/**
	 * Counts the files in folder whose names start with prefix and end with ext; 0 when the folder is missing.
	 */
	public int getFileCount(String folder, String ext, String prefix) {
		int cnt = 0;
		String[] names = new File(folder).list();
		if (names != null) {
			for (String name : names) {
				if (name.startsWith(prefix) && name.endsWith(ext)) cnt++;
			}
		}
		return cnt;
	}

	/**
	 * Parses the XML at a "file:" or "http:" URL; null when it can't be read or parsed.
	 */
	public static Document getXMLDocument(String url) {
		try (InputStream is = new URL(url).openStream()) {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
		} catch (Exception e) {
			Log.v("myLogs", "getXMLDocument " + url + ": " + e);
			return null;
		}
	}

	/**
	 * The number in the first version element; -1 when the document or its version can't be read.
	 */
	public static int getXMLVersion(String url) {
		try (InputStream is = new URL(url).openStream()) {
			return getXMLVersion(is);
		} catch (IOException e) {
			return -1;
		}
	}

	public static int getXMLVersion(InputStream is) {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
			NodeList Nodes = doc.getElementsByTagName("version");
			return Integer.parseInt(Nodes.item(0).getTextContent().trim());
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Saves what url serves as folder/fileName. The data goes to a temporary file that replaces
	 * fileName only when the whole answer (HTTP 200) has arrived, so a failed fetch leaves no file.
	 */
	public static void DownloadFromURL(String url, String folder, String fileName) {
		File dir = new File(folder);
		dir.mkdirs();
		File tmp = new File(dir, fileName + ".part");
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(url).openConnection();
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + con.getResponseCode());
			InputStream in = con.getInputStream();
			OutputStream out = new FileOutputStream(tmp);
			byte[] buffer = new byte[8192];
			int read;
			try {
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
			} finally {
				out.close();
				in.close();
			}
			if (!tmp.renameTo(new File(dir, fileName)))
				throw new IOException("rename failed");
		} catch (Exception e) {
			Log.v("myLogs", "DownloadFromURL " + url + ": " + e);
			tmp.delete();
		} finally {
			if (con != null) con.disconnect();
		}
	}

	/**
	 * Unpacks zipFile into folder, making the folders its entries need.
	 */
	public static void unzip(String zipFile, String folder) {
		byte[] buffer = new byte[8192];
		try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile))) {
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				File f = new File(folder, entry.getName());
				if (entry.isDirectory()) {
					f.mkdirs();
					continue;
				}
				f.getParentFile().mkdirs();
				FileOutputStream fos = new FileOutputStream(f);
				int read;
				while ((read = zis.read(buffer)) > 0) {
					fos.write(buffer, 0, read);
				}
				fos.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes f and, for a folder, everything in it.
	 */
	public static void DeleteRecursive(File f) {
		if (f.isDirectory()) {
			for (File child : f.listFiles()) DeleteRecursive(child);
		}
		f.delete();
	}

	public static void SaveDocument(Document doc, String path) {
		try {
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(new File(path)));
		} catch (TransformerException e) {
			e.printStackTrace();
		}
	}

	public static boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * True when the series' listdata.xml is on the device and every lesson it lists has its icon.png.
	 */
	public static boolean isLoaded(int appID) {
		String appPath = Global.LocalPath + "/" + String.format("app%02d", appID);
		Document doc = getXMLDocument("file:" + appPath + "/" + UPD.xmlListFile);
		if (doc == null)
			return false;
		NodeList Nodes = doc.getDocumentElement().getElementsByTagName("lesson");
		for (int i = 0; i < Nodes.getLength(); i++) {
			int itemID = Integer.parseInt(((Element) Nodes.item(i)).getAttribute("id"));
			if (!new File(appPath + "/" + String.format("lesson%02d", itemID) + "/" + UPD.imgIconFile).exists())
				return false;
		}
		return true;
	}

	public static String getScreenSizeName() {
		switch (mContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
			case Configuration.SCREENLAYOUT_SIZE_SMALL:
				return "small";
			case Configuration.SCREENLAYOUT_SIZE_NORMAL:
				return "normal";
			case Configuration.SCREENLAYOUT_SIZE_LARGE:
				return "large";
			case Configuration.SCREENLAYOUT_SIZE_XLARGE:
				return "xlarge";
			default:
				return "undefined";
		}
	}

	public static String getMarketURI() {
		return "market://details?id=" + mContext.getPackageName();
	}

	public static void openRateApp() {
		openURI(getMarketURI());
	}

	public static void openMoreApps(String devName) {
		openURI("market://search?q=pub:" + devName);
	}

	/**
	 * Opens the store page of the paid edition: this package without its ".free".
	 */
	public static void openBuyApp() {
		openURI("market://details?id=" + mContext.getPackageName().replaceAll("\\.free$", ""));
	}

	private static void openURI(String uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		if (!(mContext instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}

	/**
	 * Shows a yes/no dialog and returns once it is answered, true for yes. The current thread's
	 * looper runs nested until a button throws through the handler to end it.
	 */
	public static boolean getYesNoWithExecutionStop(String title, String msg) {
		final boolean[] answer = new boolean[1];
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message m) {
				throw new RuntimeException();
			}
		};

		AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
		alert.setTitle(title);
		alert.setMessage(msg);
		alert.setCancelable(false);
		alert.setPositiveButton(mContext.getResources().getString(R.string.dlg_btn_yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				answer[0] = true;
				handler.sendMessage(handler.obtainMessage());
			}
		});
		alert.setNegativeButton(mContext.getResources().getString(R.string.dlg_btn_no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				answer[0] = false;
				handler.sendMessage(handler.obtainMessage());
			}
		});
		alert.show();

		try {
			Looper.loop();
		} catch (RuntimeException e) {
		}
		return answer[0];
	}

	/**
	 * Tells that loading is complete; yes restarts the series list so it reads the new data.
	 */
	public static void showLoadCompleteDialog() {
		final Context context = mContext;
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle(R.string.load_complete);
		alert.setMessage(R.string.load_restart);
		alert.setPositiveButton(context.getResources().getString(R.string.dlg_btn_yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// CLEAR_TOP without SINGLE_TOP ends the running MainActivity and everything above
				// it, and a new one reads maindata.xml again.
				Intent intent = new Intent(context, MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
				if (context instanceof Activity) ((Activity) context).finish();
			}
		});
		alert.setNegativeButton(context.getResources().getString(R.string.dlg_btn_no), null);
		alert.show();
	}
}
