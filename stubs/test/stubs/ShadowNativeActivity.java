package stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for the host's NativeActivity: its onCreate loads the native library through a dex
 * class loader, which Robolectric's class loader is not, so here onCreate runs only
 * Activity.onCreate, then sets a plain focusable content view that holds the focus, as
 * NativeActivity does with its own.
 */
@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity
{
	@RealObject
	private NativeActivity realActivity;

	@Implementation
	protected void onCreate(Bundle savedInstanceState)
	{
		reflector(ActivityReflector.class, realActivity).onCreate(savedInstanceState);
		View content = new View(realActivity);
		content.setFocusable(true);
		content.setFocusableInTouchMode(true);
		realActivity.setContentView(content);
		content.requestFocus();
		// ShadowActivity answers getCurrentFocus with the view that it is given.
		setCurrentFocus(content);
	}

	@ForType(Activity.class)
	interface ActivityReflector
	{
		@Direct
		void onCreate(Bundle savedInstanceState);
	}
}
