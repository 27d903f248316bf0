package com.garvetro.D15;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stubs.Host;
import stubs.ShadowNativeFunctions;

/**
 * The start: runs DuelsLoader through create, start, resume and window focus with the stand-ins
 * in place, and prints the app's log and the calls that it made to the native game. It asserts
 * nothing, and the plain test run leaves it out: mvn -q test -Dtest=StartDuels
 */
@RunWith(RobolectricTestRunner.class)
public class StartDuels
{
	@Test
	public void start()
	{
		ShadowLog.stream = System.out;
		Host.setUp();
		Robolectric.buildActivity(DuelsLoader.class).create().start().resume().visible().windowFocusChanged(true);
		System.out.println("Calls to the native game:");
		for (String call : ShadowNativeFunctions.calls)
			System.out.println("  " + call);
	}
}
