package com.garvetro.D15.facebook;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells the listeners that wait for a Facebook login of its success or error.
 */
public class SessionEvents
{
	private static final List<AuthListener> mAuthListeners = new ArrayList<AuthListener>();

	public static interface AuthListener
	{
		void onAuthSucceed();
		void onAuthFail(String error);
	}

	public static void addAuthListener(AuthListener listener)
	{
		mAuthListeners.add(listener);
	}

	public static void onLoginSuccess()
	{
		for (AuthListener listener : takeAuthListeners())
			listener.onAuthSucceed();
	}

	public static void onLoginError(String error)
	{
		for (AuthListener listener : takeAuthListeners())
			listener.onAuthFail(error);
	}

	// Each listener waits for the login it was added for, so it is told once.
	private static List<AuthListener> takeAuthListeners()
	{
		List<AuthListener> listeners = new ArrayList<AuthListener>(mAuthListeners);
		mAuthListeners.clear();
		return listeners;
	}
}
