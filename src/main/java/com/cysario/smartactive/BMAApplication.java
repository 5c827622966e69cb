package com.cysario.smartactive;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import java.lang.ref.WeakReference;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formUri = "http://crashreports.example/")
public class BMAApplication extends Application {

	public static boolean appServicesStarted = false;
	public static boolean isAppInForeground = false;

	public static WeakReference<MainActivity> mainActivityRef = null;
	public static WeakReference<VideoInstructionsActivity> videoInstructionsActivityRef = null;

	/**
	 * Returns the main activity while its reference is still alive; otherwise the video
	 * instructions activity, or null when neither is open.
	 */
	public static Activity getCurrentActivity() {
		if (mainActivityRef != null && mainActivityRef.get() != null) {
			return mainActivityRef.get();
		}
		return videoInstructionsActivityRef != null ? videoInstructionsActivityRef.get() : null;
	}

	/**
	 * Static context for anything that needs it with no access to onCreate's
	 * context.
	 */
	protected static Context appContext;

	/**
	 * Static access to Application Context. For use by classes that have no
	 * access to onCreate's Context
	 * 
	 * @return Application Context
	 */
	public static Context getAppContext() {
		// Null until onCreate has run, so callers that run before application startup get null
		// here.
		return BMAApplication.appContext;
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// ACRA is initialised here rather than in onCreate so that crashes in the rest of
		// application startup are reported too.
		ACRA.init(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		/*
		 * Make static application context available.
		 */
		BMAApplication.appContext = getApplicationContext();
	}

}
