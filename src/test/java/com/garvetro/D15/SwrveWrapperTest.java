/*
 * Runs DuelsLoader through its whole lifecycle and checks that SwrveSDK's recorded events follow
 * it in order: session start with the app id, resume, pause, then session end.
 */
package com.garvetro.D15;

import static org.junit.Assert.assertEquals;

import com.swrve.sdk.SwrveSDK;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class SwrveWrapperTest
{
	@Test
	public void sessionFollowsTheActivity()
	{
		// The event list is static, so it is cleared first to hold only this run's events.
		SwrveSDK.events.clear();
		Host.setUp();
		Robolectric.buildActivity(DuelsLoader.class).create().start().resume().pause().stop().destroy();
		assertEquals(Arrays.asList("session_start YOUR_APP_ID", "resume", "pause", "session_end"), SwrveSDK.events);
	}
}
