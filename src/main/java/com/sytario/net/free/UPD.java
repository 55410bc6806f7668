/*
 * Shared file names, name prefixes and numbers. LoaderActivity uses xmlDataFile for version checks
 * and copying, zipAssets as the bundled archive, and namePxLesson to spot nested lesson archives.
 */
package com.sytario.net.free;

class UPD {
	public static final String xmlDataFile			= "maindata.xml";				
	public static final String xmlDataFile2			= "maindata2.xml";
	// local listdata XML 
	public static final String xmlListFile 		= "listdata.xml";
	// nomedia 
	public static final String nameNoMedia 		= ".nomedia";
	// Constants
	public static final String namePxApp		= "app";
	public static final String namePxLesson		= "lesson";
	public static final String namePxStep		= "step_"; 
	public static final String imgBackgroundFile = "bg.png";
	public static final String imgIconFile 		= "icon.png";
	public static final String imgLoadedFile 	= "icon_loaded.png";
	public static final String imgIconLockFile 	= "icon_lock.png";
	public static final String imgExt 			= ".png";
	
	public static final String zipAssets		= "assets.zip"; 
	
	public static final int alfaOn					= 100;
	public static final int alfaOff					= 255;
	
}
