package com.pelmera.explore;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
