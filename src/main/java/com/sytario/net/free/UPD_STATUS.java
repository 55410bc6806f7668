/*
 * Four named string constants grouped as status values.
 */
package com.sytario.net.free;

class UPD_STATUS {
	public static final String appHIDE				= "hide";
	public static final String appNEW				= "new";
	public static final String appUPD				= "upd";
	public static final String appSAME				= ""; 
}
