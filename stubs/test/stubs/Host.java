package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.Settings;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.android.vending.billing.InAppBillingService;
import com.facebook.AppEventsLogger;
import com.facebook.android.Facebook;
import com.google.android.gms.games.Games;

import java.util.HashSet;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part for every stand-in, done once before DuelsLoader starts, by the start and by
 * the tests: what the device, the stores and the services' servers would otherwise provide.
 */
public class Host
{
	public static void setUp()
	{
		// Robolectric resets no state of the project's own shadows and stand-ins between tests.
		ShadowNativeFunctions.reset();
		// The device's shared storage, where the config file and the game's files go.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, 262144, 262144);
		// The device's id and its memory.
		Application app = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "3f8a61c2d0b7e945");
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		memory.totalMem = 2048L << 20;
		memory.availMem = 768L << 20;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
		// A Bluetooth adapter that is paired with nothing yet.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<BluetoothDevice>());
		billing();
		amazon();
		social();
		games();
	}

	/** The Google Play billing service stand-in that billing() registers. */
	public static InAppBillingService billingService;

	/** Registers the Google Play billing service stand-in for bindService, with the app's items. */
	static void billing()
	{
		Application app = RuntimeEnvironment.getApplication();
		billingService = new InAppBillingService(app);
		billingService.addItem("gold.small", "inapp", "\u00a30.79", "A pouch of gold", "100 gold coins");
		billingService.addItem("gold.large", "inapp", "1,99 \u20ac", "A chest of gold", "1000 gold coins");
		billingService.addItem("membership.gold", "subs", "\u00a31.49", "Gold membership", "Gold every month");
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", InAppBillingService.class.getName()), billingService);
	}

	/** Sets the Amazon user, in a store that sells nothing yet and has entitled nobody. */
	static void amazon()
	{
		PurchasingManager.userId = "amazon-user";
		PurchasingManager.catalogue.clear();
		PurchasingManager.entitlements.clear();
		PurchasingManager.revokedSkus.clear();
	}

	/** Starts the loopback server of the social services and points Twitter and Facebook at it. */
	static void social()
	{
		String base = SocialServer.start("Ann Example");
		// twitter4j reads its configuration from the system properties once, on first use.
		System.setProperty("twitter4j.restBaseURL", base + "1.1/");
		System.setProperty("twitter4j.oauth.requestTokenURL", base + "oauth/request_token");
		System.setProperty("twitter4j.oauth.authorizationURL", base + "oauth/authorize");
		System.setProperty("twitter4j.oauth.accessTokenURL", base + "oauth/access_token");
		ReflectionHelpers.setStaticField(Facebook.class, "GRAPH_BASE_URL", base);
		ReflectionHelpers.setStaticField(Facebook.class, "RESTSERVER_URL", base + "restserver.php");
		// The SDK's own event log goes only where it is flushed by hand, never.
		AppEventsLogger.setFlushBehavior(AppEventsLogger.FlushBehavior.EXPLICIT_ONLY);
	}

	/** Sets the Google Play player and Wi-Fi connected. */
	static void games()
	{
		Games.setUp();
		Games.setPlayer("Ann", "112233445566778899");
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}
}
