package com.bralevia.punjabi.softkeyboard;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
