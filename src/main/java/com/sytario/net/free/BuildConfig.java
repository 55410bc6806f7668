package com.sytario.net.free;

public final class BuildConfig {
	public final static boolean DEBUG = Boolean.parseBoolean("true");
}
