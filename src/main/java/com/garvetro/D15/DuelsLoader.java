/*
 * Main activity of a native game, built on NativeActivity. At class load it loads the audio and
 * game libraries. onCreate picks a billing store and an expansion-data manager from the market
 * setting, fills AppEnvironmentInfo with paths and device data, and sets up social, billing,
 * Bluetooth, a wake lock and optional Google Play services. The game thread stays paused until the
 * expansion data is in place, which the IExpansionDeliverable progress callbacks report. Lifecycle
 * callbacks drive FMOD audio, the wake lock and native foreground/background notices. The many
 * native_-prefixed methods delegate to these helpers, often posting to the UI thread with
 * runOnUiThread.
 */
package com.garvetro.D15;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NativeActivity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.garvetro.D15.expansiondatamanager.ExpansionDataManager;
import com.garvetro.D15.expansiondatamanager.ExpansionDataManagerAmazon;
import com.garvetro.D15.expansiondatamanager.ExpansionDataManagerGoogle;
import com.garvetro.D15.expansiondatamanager.IExpansionDeliverable;
import com.garvetro.D15.facebook.FacebookConnector;
import com.garvetro.D15.facebook.SessionEvents;
import com.garvetro.D15.google.GooglePlay;
import com.garvetro.D15.inappbilling.IInappBillingWrapper;
import com.garvetro.D15.inappbilling.SkuDetails;
import com.garvetro.D15.inappbilling.amazon.InappBillingWrapperAmazon;
import com.garvetro.D15.inappbilling.googleplay.InappBillingWrapperGoogle;
import com.garvetro.D15.inappbilling.googleplay.Security;
import com.garvetro.D15.twitter.PrepareRequestTokenActivity;
import com.garvetro.D15.twitter.TwitterUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Locale;

import org.fmod.FMODAudioDevice;

public class DuelsLoader
extends NativeActivity
implements IExpansionDeliverable
{
	private static final String TAG = "DuelsLoader";
	
	/**
	 * Static and mutable, with GOOGLE as the default. onCreate overwrites it from the native
	 * market define, and then, in non-public builds, from the config file. It is read once in
	 * onCreate's switch, so changes after that have no effect on the wrapper chosen.
	 */
	public static EInappBillingServiceName kInappBillingServiceName = EInappBillingServiceName.E_INAPPBILLING_SERVICE_NAME_GOOGLE;
	/**
	 * Dialog ids handled by onCreateDialog. They are a separate number space from the request
	 * codes declared further down, so the shared value 1 does not collide.
	 */
	public static final int DIALOG_CANNOT_CONNECT_ID = 1;
	public static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
	public static final int DIALOG_SUBSCRIPTIONS_NOT_SUPPORTED_ID = 3;
	public static final int DIALOG_BILLING_OPERATION_IN_PROGRESS = 5;
	public static final int DIALOG_ITEM_ALREADY_OWNED = 6;
	public static final int MULTIPLAYER_SEARCH_TIMEOUT = 7;
	public static final int NOT_ENOUGH_DISK_SPACE = 4;

	/**
	 * Ordinals matter: setMarketDefinitionFromCDefines indexes values() with the native market
	 * define, so 0 is GOOGLE, 1 is AMAZON and 2 is COUNT.
	 */
	public static enum EInappBillingServiceName
	{
		E_INAPPBILLING_SERVICE_NAME_GOOGLE,
		E_INAPPBILLING_SERVICE_NAME_AMAZON,
		E_INAPPBILLING_SERVICE_NAME_COUNT,
	}
	
	/**
	 * Maps each dialog id to a warning dialog built by createDialog. An unknown id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
		case DIALOG_BILLING_NOT_SUPPORTED_ID:
			dialog = createDialog(R.string.billing_not_supported_title, R.string.billing_not_supported_message);
			break;

		case DIALOG_SUBSCRIPTIONS_NOT_SUPPORTED_ID:
			dialog = createDialog(R.string.subscriptions_not_supported_title, R.string.subscriptions_not_supported_message);
			break;

		case DIALOG_CANNOT_CONNECT_ID:
			dialog = createDialog(R.string.cannot_connect_title, R.string.cannot_connect_message);
			break;

		// Only this dialog ends the app: dismissing it, through either button, runs
		// killApplication.
		case NOT_ENOUGH_DISK_SPACE:
			dialog = createDialog(R.string.not_enough_space_title, R.string.not_enough_space_message);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					killApplication();
				}
			});
			break;
			
		// The in-progress and already-owned dialogs reuse the billing-not-supported title and
		// change only the message.
		case DIALOG_BILLING_OPERATION_IN_PROGRESS:
			dialog = createDialog(R.string.billing_not_supported_title, R.string.billing_operation_in_progress);
			break;
			
		case DIALOG_ITEM_ALREADY_OWNED:
			dialog = createDialog(R.string.billing_not_supported_title, R.string.dialog_item_already_owned);
			break;
			
		case MULTIPLAYER_SEARCH_TIMEOUT:
			dialog = createDialog(R.string.multiplayer_search_timeout_title, R.string.multiplayer_search_timeout);
			break;

		default:
			dialog = null;
		}
		
		return dialog;
	}
	
	/**
	 * Builds a non-cancelable warning dialog. OK simply dismisses it because it has no listener.
	 * "Learn more" opens the help URL in a viewer, after the locale placeholders are filled in.
	 * Non-public builds also log that URL.
	 */
	private Dialog createDialog(int titleId, int messageId)
	{
		String helpUrl = replaceLanguageAndRegion(getString(R.string.help_url));
		if(NativeFunctions.getPublicBuildDefine() == 0)
			Log.i(TAG, helpUrl);
		final Uri helpUri = Uri.parse(helpUrl);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(titleId)
			.setIcon(android.R.drawable.stat_sys_warning)
			.setMessage(messageId)
			.setCancelable(false)
			.setPositiveButton(android.R.string.ok, null)
			.setNegativeButton(R.string.learn_more, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which)
				{
					Intent intent = new Intent(Intent.ACTION_VIEW, helpUri);
					startActivity(intent);
				}
			});
		
		return builder.create();
	}

	/**
	 * Lowercases both locale parts before substituting them. For example, with a default locale of
	 * en_US, "%lang%" becomes "en" and "%region%" becomes "us". Text with neither placeholder is
	 * returned unchanged.
	 */
	private String replaceLanguageAndRegion(String text)
	{
		// Substitute language and or region if present in string
		if (text.contains("%lang%") || text.contains("%region%"))
		{
			Locale locale = Locale.getDefault();
			text = text.replace("%lang%", locale.getLanguage().toLowerCase());
			text = text.replace("%region%", locale.getCountry().toLowerCase());
		}
		
		return text;
	}
	
	/**
	 * Request codes for startActivityForResult, dispatched in onActivityResult. Any other code
	 * falls through to the Facebook callback there.
	 */
	private static final int REQUEST_CONNECT_DEVICE = 1;
	private static final int REQUEST_ENABLE_BT = 2;
	
	/**
	 * ERROR takes ordinal 0, so each market is one higher than in EInappBillingServiceName.
	 * onCreate adds 1 to the native define before comparing.
	 */
	public static enum E_MARKET_DEFINITION
	{
		E_MARKET_DEFINITION_ERROR,
		E_MARKET_DEFINITION_GOOGLE,
		E_MARKET_DEFINITION_AMAZON,
	};
	
	private static final int REQUEST_PURCHASE = 3;
	
	private BluetoothAdapter mBluetoothAdapter;

	
    /**
     * native_performPublish turns an int into this enum with values()[n], so 0 is Facebook, 1 is
     * Twitter and 2 is COUNT.
     */
    public enum ESocialNetworkName
    {
    	E_SOCIAL_NETWORK_NAME_FACEBOOK,
    	E_SOCIAL_NETWORK_NAME_TWITTER,
    	E_SOCIAL_NETWORK_NAME_COUNT,
    };
    
    /**
     * Handed to Security.setPublicKey early in onCreate. Because it is a public static field, any
     * change to it must happen before onCreate runs to take effect.
     */
    public static String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA+1GhuJZK0nS4q1AlEA7eDUnB7tqpuPRJFLjEnZy2bmcb4t6jpdD9MPsj4oWT1/chFC5gLo5iq0yUXkosTs3wLUvLUM2KQGcbh+Ho/rXjh08KthXKaADj1/belbkCe8XXKLjthiytBnbK7BuSCrf2Znp6TVIrdVEgpqGAhicsTuOl6M5cZWfz+eXuPnG8ZvAdzBXXEqTwW1FRkoDNrTt6Dv6Rnxvb7efUX3KHnGDica+tZy1gyNqO5VCiqFFVr9Nny+gXhRSBq3jz8HMYPiXNoRnuAlQDrLLlsfcFyK31WvbX1Uf1obEprH1rvngV5FY6DtFu8qcOg8gHkQon+D7+SwIDAQAB";
    
    /**
     * Set only while parsing the config file, which happens only in non-public builds; otherwise
     * it stays false.
     */
    boolean mEnableFakeTransactions;
    IInappBillingWrapper mInappBillingWrapper;
    public IInappBillingWrapper getInappBillingWrapper() { return mInappBillingWrapper; }
    
    public boolean isEnableFakeTransactions() { return mEnableFakeTransactions; }
    
    /**
     * Assigned only for the GOOGLE and AMAZON services. It is used in onCreate only when
     * mFlushData is true.
     */
    ExpansionDataManager mExpansionDataManager;
    
	/**
	 * Posted to mTwitterHandler after each successful tweet, so its body runs on the thread that
	 * created the activity, not on the tweet thread.
	 */
	final Runnable mUpdateTwitterNotification = new Runnable()
	{    
		public void run()
		{
		}
	};
 
    /**
     * Set in onCreate. getInstance returns null until then, and returns the newest activity if
     * onCreate runs again.
     */
    private static DuelsLoader mInstance = null;
	private static String FACEBOOK_APPID;
	private static final String FACEBOOK_PERMISSION = "publish_stream";
	/**
	 * Runs once, when the class is initialized, so the three libraries are loaded before onCreate.
	 */
	static
	{
		System.loadLibrary("fmodex"); 
		System.loadLibrary("fmodevent"); 
		System.loadLibrary("Duels");
	}
    private FacebookConnector mFacebookConnector;
	private PowerManager.WakeLock mWake_lock;
	/**
	 * Started and stopped only through TestForFMODRestart and onStop. mFMOD_running tracks its
	 * state.
	 */
	private FMODAudioDevice mFMODAudioDevice = new FMODAudioDevice();
	/**
	 * Starts true. The GOOGLE service clears it, and parseConfigFile resets it. When it is true,
	 * onCreate copies expansion data before unpausing the game thread.
	 */
	private boolean mFlushData = true;
	/**
	 * Created only when onCreate starts placing the package. The delivery callbacks use it, so
	 * they rely on that path having run.
	 */
	private ProgressDialog mProgressDialog;

	
	/**
	 * The three lifecycle flags start true, so the first focus or start callback can start audio.
	 * TestForFMODRestart needs all three to be true.
	 */
	private boolean mApplication_started = true;
	private boolean mApplication_resumed = true;
	private boolean mApplication_focused = true;
	private boolean mFMOD_running = false;
	/**
	 * Static and replaced on each onCreate. Every Bluetooth native_ method delegates to it.
	 */
	private static BluetoothConnection mBluetoothConnection;

	private String mFacebookUserName;
	/**
	 * Once set to true by a setter, these flags stay true for the life of the activity.
	 */
	private boolean mFacebookUserNameValid;
	private String mTwitterUserName;
	private boolean mTwitterUserNameValid;
	
	/**
	 * Placeholder that fillMissingData replaces with the stored user name of the chosen network.
	 */
	private final static String USER_NAME_WILDCARD = "$USER_NAME$";
    private final static String FACEBOOK_USER_NAME_KEY = "facebook_user_name_key";
	private final static String TWITTER_USER_NAME_KEY = "twitter_user_name_key";
	public static final String TWITTER_PREFERENCES_ID = "TWITTER_PREFS_ID";

	/**
	 * Built during construction, so posts to it run on the thread that created the activity.
	 */
	private final android.os.Handler mTwitterHandler = new android.os.Handler();
	
	/**
	 * Non-null only when onCreate finds the Google market define. Every Google Play method checks
	 * it first.
	 */
	private GooglePlay mGooglePlay;
	private SwrveWrapper mSwrveWrapper;
	
	public static DuelsLoader getInstance()
	{
		return mInstance;
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The game thread is paused before anything else runs. It is resumed later in onCreate, or
		// in onDeliverFinish once expansion data has been copied.
		NativeFunctions.pauseGameThread(true);
    	super.onCreate(savedInstanceState);
    	
    	mEnableFakeTransactions = false;

    	// The native define sets the market first so that the config file, read next, can override
    	// it.
    	setMarketDefinitionFromCDefines();

    	if(NativeFunctions.getPublicBuildDefine() == 0)
    		parseConfigFile();

    	// Must run before the billing wrapper is created below.
    	Security.setPublicKey(PUBLIC_KEY);
    	
    	// Folder under <external root>/Android/. AMAZON switches it to "data", which changes both
    	// the data directory and the expansion file path below.
    	String obbOrDataFolder = "obb";
    	
    	// Only GOOGLE and AMAZON assign mInappBillingWrapper and mExpansionDataManager. The rest of
    	// onCreate calls both without a null check, so the service name must be one of those two
    	// here.
    	switch(kInappBillingServiceName)
    	{
    	case E_INAPPBILLING_SERVICE_NAME_GOOGLE:
    		mFlushData = false;
    		mInappBillingWrapper = new InappBillingWrapperGoogle();
    		mExpansionDataManager = new ExpansionDataManagerGoogle(this, this);
    		break;

    	case E_INAPPBILLING_SERVICE_NAME_AMAZON:
    		obbOrDataFolder = "data";
    		mInappBillingWrapper = new InappBillingWrapperAmazon();
    		mExpansionDataManager = new ExpansionDataManagerAmazon(this, this);
    		break;
    		
    	case E_INAPPBILLING_SERVICE_NAME_COUNT:
    		break;
    	}

    	mInstance = this;

    	Log.d("Duels", "DuelsLoader.onCreate");

    	ActivityManager.MemoryInfo meminfo = new ActivityManager.MemoryInfo();
    	ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
    	activityManager.getMemoryInfo(meminfo);

    	Log.d("Duels", "Available memory : " + meminfo.availMem);
    	// The RAM, path, model and device-id values stored in AppEnvironmentInfo are taken once,
    	// here.
    	AppEnvironmentInfo.availableRAM = meminfo.availMem;

    	File root = Environment.getExternalStorageDirectory();
    	AppEnvironmentInfo.appOBBDataDirectory = root.toString() + "/Android/" + obbOrDataFolder + "/" + getPackageName();
    	
		String expansionVersion = "1";
		
		try
		{
			// The expansion file name carries this version code. If the lookup fails, it falls
			// back to "1".
			int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			expansionVersion = "" + versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
    	// For example, versionCode 12 on Google gives <external
    	// root>/Android/obb/com.garvetro.D15/main.12.com.garvetro.D15.obb. Amazon uses
    	// "data" in place of "obb". If the package lookup fails, the version "1" is used.
    	File expPath = new File(root.toString() + "/Android/" + obbOrDataFolder + "/" + getPackageName()
    			+ "/main." + expansionVersion + "." + getPackageName() + ".obb");

    	AppEnvironmentInfo.appOBBDirectory = expPath.getAbsolutePath();
    	Log.d("bz_debug", "OBB: " + expPath.toString());
    	
    	DisplayMetrics metrics = new DisplayMetrics();
    	getWindowManager().getDefaultDisplay().getMetrics(metrics);

    	Log.d("Duels", "widthPixels : " + metrics.widthPixels);
    	Log.d("Duels", "heightPixels : " + metrics.heightPixels);
    	Log.d("Duels", "densityDpi : " + metrics.densityDpi);
    	Log.d("Duels", "xdpi : " + metrics.xdpi);
    	Log.d("Duels", "ydpi : " + metrics.ydpi);
    	
    	AppEnvironmentInfo.deviceModel = android.os.Build.MODEL;
    	Log.d("Duels", "Device Model : " + AppEnvironmentInfo.deviceModel);
    	AppEnvironmentInfo.appExternalStoragePath = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
    	Log.d("Duels", "external data path : " + AppEnvironmentInfo.appExternalStoragePath);
    	AppEnvironmentInfo.appInternalDataPath = getFilesDir().getAbsolutePath();
    	Log.d("Duels", "internal data path : " + AppEnvironmentInfo.appInternalDataPath);

    	AppEnvironmentInfo.deviceID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    	
    	// The user-name strings start empty, so fillMissingData and the preference saves never see
    	// null names.
    	initFacebook();
    	initTwitter();
    	initSwrve();

    	// Needs a non-null wrapper, which only the GOOGLE and AMAZON cases provide.
    	mInappBillingWrapper.onCreateActivity(this);
    	
    	 //Get local Bluetooth adapter
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        
        mBluetoothConnection = new BluetoothConnection();
        
        Log.d(TAG, "onCreate mFlushData " + mFlushData);
        // Example: a public AMAZON build never parses the config, so mFlushData stays true. If the
        // package is missing, it is copied and the game stays paused until onDeliverFinish. GOOGLE
        // always takes the else branch and resumes the game thread right away.
        if(mFlushData)
        {
        	if(!mExpansionDataManager.isPackageAlreadyInPlace())
        	{
                Log.d(TAG, "onCreate we try to flush the data into the data folder ");
        		// The dialog must exist before placePackage, because its progress callbacks call
        		// setMax, show and incrementProgressBy on it.
        		mProgressDialog = new ProgressDialog(this);
        		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        		mProgressDialog.setCancelable(false);
        		mProgressDialog.setIndeterminate(false);
                
        		mExpansionDataManager.placePackage();
        	}
        	else
        	{
                NativeFunctions.pauseGameThread(false);
        	}
        }
        else
        {
        	NativeFunctions.pauseGameThread(false);
        }
        
        PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE); 
        // The dim wake lock is acquired in onCreate and on each resume, released on each pause, and
        // keeps the screen from sleeping while it is held.
        mWake_lock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "WakeLock");
        // Because the lock is not reference counted, the acquires in onCreate and then onResume
        // need only the single release in onPause.
        mWake_lock.setReferenceCounted(false);
        mWake_lock.acquire();
        
        // A define of 0 gives 0 + 1 == 1, the GOOGLE ordinal, so Google Play is set up. A define
        // of 1, which means Amazon, gives 2 and skips it.
        if(NativeFunctions.getMarketDefine() + 1 == E_MARKET_DEFINITION.E_MARKET_DEFINITION_GOOGLE.ordinal())
        {
        	mGooglePlay = new GooglePlay();
        	mGooglePlay.onCreate(savedInstanceState);
        }
	}
	
	/**
	 * Reads config.txt from the external storage root, or MarketDefinition.txt if config.txt is
	 * absent. Each non-comment line can set the market, the fake-transaction flag or the delivery
	 * flag. Later lines override earlier ones. If neither file exists, mFlushData is simply left
	 * false.
	 */
	private void parseConfigFile()
	{
    	mFlushData = false; // Default value
    	File externalStorageFile = new File(Environment.getExternalStorageDirectory() + "/config.txt");
    	if(!externalStorageFile.exists())
    		externalStorageFile = new File(Environment.getExternalStorageDirectory() + "/MarketDefinition.txt");
    	if(externalStorageFile.exists())
    	{
    		try
    		{
                FileReader externalStorageFileReader = new FileReader(externalStorageFile);
    			BufferedReader externalStorageBuffReader = new BufferedReader(externalStorageFileReader);
    			
    			String strLine;
    			while ((strLine = externalStorageBuffReader.readLine()) != null)
    			{
    				System.out.println(strLine);
    				strLine = strLine.trim();
    				// Only lines that start with "###" after trimming are skipped; a "###" later
    				// in the line does not make it a comment.
    				int commentPosition = strLine.indexOf("###");
    				if(commentPosition != 0)
    				{
    					// The branches are an else-if chain, so a line with "useMarket" is never
    					// checked for "obbFile.deliverObb". "enableFakeTransactions" on a
    					// useMarket line is honored only next to Google.
    					if(strLine.contains("useMarket"))
    					{
    						int googlePosition = strLine.indexOf("useMarket.Google");
    						int amazonPosition = strLine.indexOf("useMarket.Amazon");
    						if(googlePosition != -1)
    						{
    				        	kInappBillingServiceName = EInappBillingServiceName.E_INAPPBILLING_SERVICE_NAME_GOOGLE;
    				        	Log.d(TAG, "Initializing the market from the config file " + kInappBillingServiceName);
    				        	int fakeTransactionsPosition = strLine.indexOf("enableFakeTransactions");
    				        	if(fakeTransactionsPosition != -1)
    				        		mEnableFakeTransactions = true;
    						}
    						else if(amazonPosition != -1)
    						{
    							kInappBillingServiceName = EInappBillingServiceName.E_INAPPBILLING_SERVICE_NAME_AMAZON;
    				        	Log.d(TAG, "Initializing the market from the config file " + kInappBillingServiceName);
    						}
    						else
    						{
    							// A useMarket line that names neither store restores the native
    							// define's market.
    							setMarketDefinitionFromCDefines();
    						}
    					}
    					else if(strLine.contains("obbFile.deliverObb"))
    					{
    		                // Example: the lines "useMarket.Amazon" and then "obbFile.deliverObb"
    		                // give AMAZON with mFlushData true. The GOOGLE case in onCreate would
    		                // force mFlushData back to false.
    		                mFlushData = true;
    					}
    					else if(strLine.contains("enableFakeTransactions"))
    					{
    		                mEnableFakeTransactions = true;
    					}
    				}
    			}
    			
    			externalStorageBuffReader.close();
    		}
    		catch (FileNotFoundException e)
    		{
    			e.printStackTrace();
    		}
    		catch (IOException e)
    		{
    			e.printStackTrace();
    		}
    	}
	}
	
	/**
	 * A define of 0 or more indexes EInappBillingServiceName.values(). A value of 3 or more is
	 * outside that array and throws. A negative define leaves kInappBillingServiceName unchanged
	 * and only prints a stack trace.
	 */
	private void setMarketDefinitionFromCDefines()
	{
    	int marketDefinition = NativeFunctions.getMarketDefine();

    	if(marketDefinition >= 0)
    	{
        	kInappBillingServiceName = EInappBillingServiceName.values()[marketDefinition];
        	Log.d(TAG, "Initializing the market from C Define " + kInappBillingServiceName);
    	}
    	else
    	{
    		try
    		{
    			throw new Exception("Market id not valid!!!");
    		}
    		catch (Exception e)
    		{
    			e.printStackTrace();
    		}
    	}
	}
	
	/**
	 * The connector is built with the app id supplied by the native side and the single permission
	 * FACEBOOK_PERMISSION.
	 */
	private void initFacebook()
	{
    	mFacebookUserName = new String();

    	FACEBOOK_APPID = NativeFunctions.getFacebookAppId();
    	
    	mFacebookConnector = new FacebookConnector(FACEBOOK_APPID,
    			this, getApplicationContext(), new String[] {
    			FACEBOOK_PERMISSION });
	}
	
	private void initTwitter()
	{
    	mTwitterUserName = new String();
	}

	private void initSwrve()
	{
       	mSwrveWrapper = new SwrveWrapper();
	}

    /**
     * The back key is consumed and forwarded to the native side as button 0. The down event sends
     * true and the up event sends false. Other keys go to the default handling.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        boolean handled = true;
        switch(keyCode)
        {
        	case KeyEvent.KEYCODE_BACK:
        		NativeFunctions.onButtonEvent(0, false);
        		break;
        	default:
        		handled = super.onKeyUp(keyCode, event);
        		break;
        }
        
        return handled;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean handled = true;
        switch(keyCode)
        {
        	case KeyEvent.KEYCODE_BACK:
        		NativeFunctions.onButtonEvent(0, true);
        		break;
        	default:
        		handled = super.onKeyDown(keyCode, event);
        		break;
        }
        
        return handled;
    }
	
    /**
     * Every result reaches GooglePlay first, when it exists, and is then routed by request code.
     * Codes other than the three defined ones go to the Facebook authorize callback.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        
		
		if(mGooglePlay != null)
			mGooglePlay.onActivityResult(requestCode, resultCode, data);
    	
        switch (requestCode)
        {
        	// Only RESULT_OK is acted on. The selected address comes from the
        	// BluetoothDeviceSelect extra and is opened as a client socket, so a cancelled pick
        	// does nothing.
        	case REQUEST_CONNECT_DEVICE:
        		// When BluetoothDeviceSelect returns with a device to connect
        		if (resultCode == Activity.RESULT_OK) {
        			// Get the device MAC address
        			String address = data.getExtras().getString(BluetoothDeviceSelect.EXTRA_DEVICE_ADDRESS);
        			// Get the BluetoothDevice object
        			BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        			// Attempt to connect to the device
        			mBluetoothConnection.openClientSocket(device);
        		}
        		
        		break;
        	case REQUEST_ENABLE_BT:
        		break;
        		
        	case REQUEST_PURCHASE:
        		if(mInappBillingWrapper != null)
        			mInappBillingWrapper.onActivityResult(requestCode, resultCode, data);
        		break;
        		
        	default:
        		mFacebookConnector.getFacebook().authorizeCallback(requestCode, resultCode, data);
        }
    }
    
	/**
	 * Audio starts only when the activity is started, resumed and focused, and only once:
	 * mFMOD_running stops a second start. Losing focus or pausing clears a flag but does not stop
	 * audio; only onStop does.
	 */
	protected void TestForFMODRestart()
	{
		if (mApplication_started && mApplication_resumed && mApplication_focused)
		{
	        if (!mFMOD_running)
	        {
	        	mFMODAudioDevice.start();
	        	mFMOD_running = true;
	        }
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		mApplication_focused = hasFocus;
		TestForFMODRestart();
	}
	
    @Override
    protected void onStart()
    {
    	super.onStart();
    	mApplication_started = true;
		TestForFMODRestart();
		
		if(mGooglePlay != null)
			mGooglePlay.onStart();
    }

    /**
     * The billing teardown is called here directly because System.exit ends the process right
     * after finish() is scheduled.
     */
    private void killApplication()
    {
		Log.d(TAG, "killApplication");
		
		mInappBillingWrapper.onDestroyActivity();

    	finish();

        System.runFinalization();
        System.exit(0);
    }

    /**
     * Reacquires the wake lock released in onPause and tells the native side that the app is in
     * the foreground.
     */
    @Override
    protected void onResume()
    {
    	super.onResume();
    	mApplication_resumed = true;
    	TestForFMODRestart();
    	mWake_lock.acquire();
    	
    	NativeFunctions.onAppToForeground();
    	
    	updateLoginStatus();
    	
    	if(mSwrveWrapper != null)
    		mSwrveWrapper.Resume();
    }

    /**
     * The only place where audio stops. Clearing mFMOD_running lets a later TestForFMODRestart
     * start it again.
     */
    @Override
    protected void onStop()
    {
    	super.onStop();
    	mFMOD_running = false;
    	mApplication_started = false;
    	mFMODAudioDevice.stop();
    	
    	if(mGooglePlay != null)
    		mGooglePlay.onStop();
    }

	public void OpenBrowser(String url)
	{
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}
	
	/**
	 * Opening the browser starts an activity, so the work is moved to the UI thread.
	 */
	public void native_openBrowserAtPage(final String url)
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				OpenBrowser(url);
			}
		});
	}
	
	public void updateLoginStatus()
	{
	}
	
	/**
	 * Example: a socialNetwork of 1 publishes on Twitter with only the message. A value of 0 or
	 * less publishes on Facebook with all fields. A value of 2 matches nothing, and a value of 3
	 * or more is outside values() and throws.
	 */
	public void native_performPublish(final String msg, int socialNetwork, final int unlockTypeId, final String imageCaption, final String imageUrl, final String title, final String titleUrl)
	{
		if(socialNetwork > 0)
		{
			ESocialNetworkName socialNetworkEnum = ESocialNetworkName.values()[socialNetwork];
			switch(socialNetworkEnum)
			{
			case E_SOCIAL_NETWORK_NAME_FACEBOOK:
				performPublishOnFacebook( msg,  unlockTypeId,  imageCaption,  imageUrl,  title,  titleUrl);
				break;
			case E_SOCIAL_NETWORK_NAME_TWITTER:
				performPublishOnTwitter( msg);
			case E_SOCIAL_NETWORK_NAME_COUNT:
			default:
				break;
			}
		}
		else
			performPublishOnFacebook( msg,  unlockTypeId,  imageCaption,  imageUrl,  title,  titleUrl);
	}

	private void performPublishOnTwitter(String msg)
	{

		// With stored Twitter credentials the tweet goes out at once. Otherwise
		// PrepareRequestTokenActivity is started, carrying the message as an extra.
		if(TwitterUtils.isAuthenticated(getSharedPreferences(TWITTER_PREFERENCES_ID, Context.MODE_PRIVATE)))
		{
			//We send the tweet on a separate thread.
			sendTweet(msg);
		}
		else
		{
			Intent i = new Intent(getApplicationContext(), PrepareRequestTokenActivity.class);
			i.putExtra("com.garvetro.D15.tweet_msg", msg);
			startActivity(i);
		}
	}

    /**
     * The send runs on a new thread each call. Any exception is printed and the notification
     * runnable is not posted.
     */
    private void sendTweet(final String msg)
    {
        Thread t = new Thread()
        {
            public void run()
            {
                try
                {
                    TwitterUtils.sendTweet(getSharedPreferences(TWITTER_PREFERENCES_ID, Context.MODE_PRIVATE), msg);
                    mTwitterHandler.post(mUpdateTwitterNotification);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        };

        t.start();
    }
    
	/**
	 * Runs on the UI thread. A valid session posts at once. Otherwise an auth listener is
	 * registered and login starts; posting happens only if authentication succeeds, and a failure
	 * drops the message.
	 */
	private void performPublishOnFacebook(final String msg, final int unlockTypeId, final String imageCaption, final String imageUrl, final String title, final String titleUrl)
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (mFacebookConnector.getFacebook().isSessionValid())
				{
					postMessageInThread(msg, unlockTypeId, imageCaption, imageUrl, title, titleUrl);
				}
				else
				{
			        SessionEvents.AuthListener listener = new SessionEvents.AuthListener()
			        {
			            public void onAuthSucceed() {
			            	postMessageInThread(msg, unlockTypeId, imageCaption, imageUrl, title, titleUrl);
			            }
			        
			            public void onAuthFail(String error) {
			            }
			        };
			        SessionEvents.addAuthListener(listener);
			        mFacebookConnector.login();
				}
			}
		});
	}

	/**
	 * Runs on the calling thread, which is the UI thread when reached through
	 * performPublishOnFacebook. The session is checked again, and errors while posting are only
	 * logged.
	 */
	private void postMessageInThread(final String msg, int unlockTypeId, final String imageCaption, final String imageUrl, final String title, final String titleUrl)
	{
		if (mFacebookConnector.getFacebook().isSessionValid())
		{
			try 
			{
				mFacebookConnector.postMessageOnWall(msg, imageCaption, imageUrl, title, titleUrl);
			}
			catch (Exception ex)
			{
				Log.e(TAG, "Error sending msg", ex);
			}
		}
	}

	/**
	 * Example: "Hi $USER_NAME$" with a stored Twitter name of "player1" becomes "Hi player1". A
	 * null msg returns "". The COUNT network returns an empty string, not the original message.
	 */
	public String fillMissingData(final String msg, ESocialNetworkName socialNetwork)
	{
		if(msg == null)
		{
			Log.e(TAG, "fillMissingData msg is null!!! This means there is a bug in the message creation probably in c++");
			return "";
		}

		String modifiedMsg = new String();
		switch(socialNetwork)
		{
		case E_SOCIAL_NETWORK_NAME_FACEBOOK:
			modifiedMsg = msg.replace(USER_NAME_WILDCARD, mFacebookUserName);
			break;
		case E_SOCIAL_NETWORK_NAME_TWITTER:
			modifiedMsg = msg.replace(USER_NAME_WILDCARD, mTwitterUserName);
			break;
		case E_SOCIAL_NETWORK_NAME_COUNT:
		default:
			break;
		}
		
		return modifiedMsg;
	}

	/**
	 * The wake lock is released here and acquired again in onResume. onAppToBackground reports
	 * whether a duel is in progress. The user names are saved on every pause.
	 */
	@Override
    public void onPause()
	{
        super.onPause();
        mApplication_resumed = false;
        mWake_lock.release();
        boolean inDuel = NativeFunctions.onAppToBackground();
        
       	saveFacebookPreferences();
       	saveTwitterPreferences();
       	
    	if(mSwrveWrapper != null)
    		mSwrveWrapper.Pause();
       	
        // On KFTT devices the app is killed when paused during a duel
        if(inDuel && android.os.Build.MODEL.equals("KFTT"))
        {
        	killApplication();
        }
    }

	/**
	 * onRestart comes before onStart and onResume, so a return from the stopped state calls
	 * onAppToForeground here and again in onResume.
	 */
	@Override
    public void onRestart() {
        super.onRestart();

        NativeFunctions.onAppToForeground();
	}

    /**
     * Writes to the activity's own preferences, not to TWITTER_PREFERENCES_ID. commit writes
     * synchronously, before onPause returns.
     */
    private void saveFacebookPreferences()
    {
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(FACEBOOK_USER_NAME_KEY, mFacebookUserName);
        editor.commit();
    }
    
    private void saveTwitterPreferences()
    {
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(TWITTER_USER_NAME_KEY, mTwitterUserName);
        editor.commit();
    }

	public void FacebookPostSuccessfull()
    {
		NativeFunctions.FacebookPostSuccessfull();
    }

	public void TwitterPostSuccessfull()
    {
		NativeFunctions.TwitterPostSuccessfull();
    }

	/**
	 * Billing is torn down before super.onDestroy, and mSwrveWrapper is destroyed after it.
	 */
	@Override
	public void onDestroy()
	{
		mInappBillingWrapper.onDestroyActivity();
		
		super.onDestroy();
		
		if(mSwrveWrapper != null)
			mSwrveWrapper.Destroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	// Back presses are ignored here; the back key is forwarded to the native side from onKeyDown/onKeyUp.
	@Override
	public void onBackPressed()
	{
	}

	public void setFacebookUserName( String userName )
	{
		mFacebookUserNameValid = true;
		mFacebookUserName = userName;
	}
	
	public void setTwitterUserName( String userName )
	{
		mTwitterUserNameValid = true;
		mTwitterUserName = userName;
	}
	
	public boolean isFacebookUserNameValid()
	{
		return mFacebookUserNameValid;
	}
	
	public boolean isTwitterUserNameValid()
	{
		return mTwitterUserNameValid;
	}
	
	/**
	 * Logout runs on the UI thread.
	 */
	public void native_clearFacebookCredentials()
	{
		 runOnUiThread(new Runnable() {
			    public void run() {
					mFacebookConnector.logout();
			    }
			}); 
	}
	
	public void native_quitToDashboard() {
		System.exit(0);
		Log.d(TAG, "quit_to_dasboard");
	}
	
	/**
	 * The server side of a Bluetooth duel. native_connectToBluetoothSocket is the client side,
	 * finished in onActivityResult.
	 */
	public void native_openBluetoothSocket()
	{
		mBluetoothConnection.openServerSocket();
	}
	
	public void native_connectToBluetoothSocket()
	{
        // Launch the BluetoothDeviceSelect to see devices and do scan
        Intent serverIntent = new Intent(this, BluetoothDeviceSelect.class);
        startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
	}
	
	public void native_stopAndCleanupBluetoothConnection()
	{
		mBluetoothConnection.stopAndCleanup();
	}
	
	public boolean native_checkBluetoothSupport()
	{
		return getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH);
	}
	
	/**
	 * Does nothing on a device without an adapter. If Bluetooth is off, it asks the user to enable
	 * it; the REQUEST_ENABLE_BT result is ignored.
	 */
	public void native_startBluetooth()
	{
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            // No Bluetooth adapter on this device
            return;
        }

        if(!mBluetoothAdapter.isEnabled())
        {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }
	}
	
	/**
	 * Needs mBluetoothAdapter to be non-null. It asks for 300 seconds of discoverability only when
	 * the device is not already discoverable.
	 */
	public void native_enableBluetoothDiscovery()
	{
		if(mBluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE)
		{
			//turn on device discoverability
			Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
			startActivity(discoverableIntent);
		}
	}
	
	/**
	 * The bundle methods read the connection's receive queue: check availability, then read data
	 * and sender, then clear the last bundle.
	 */
	public boolean native_bundlesAvailable()
	{
		return mBluetoothConnection.receiveBundle_bundlesAvailable();
	}
	
	public byte[] native_getBundleData()
	{
		return mBluetoothConnection.receiveBundle_data();
	}
	
	public String native_getBundleSender()
	{
		return mBluetoothConnection.receiveBundle_senderAddress();
	}

	public void native_clearLastBundle()
	{
		mBluetoothConnection.receiveBundle_clearLast();
	}
	
	public String native_getLocalBluetoothAddress()
	{
		return mBluetoothConnection.GetLocalBluetoothMACAddress();
	}
	
	public void native_sendBundle(byte[] pBytes)
	{
		mBluetoothConnection.sendMessage(pBytes);
	}
	
	public int native_getBluetoothStatus()
	{
		return mBluetoothConnection.getStatus();
	}
	
	public byte[] native_getBZSession()
	{
		return mBluetoothConnection.getBZSession();
	}
	
	/**
	 * Checks the Wi-Fi network only. isNetworkConnected accepts any active network.
	 */
	public boolean native_getWifiConnectivity()
	{
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		 NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		 return wifi.isConnected();
	}
	
	public void hideVirtualKeyboard(IBinder windowToken)
	{
	    ((InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(windowToken, 0);
	}

	/**
	 * The credentials removed here are the ones TwitterUtils.isAuthenticated reads from the same
	 * preference file.
	 */
	public void native_clearTwitterCredentials()
	{
		SharedPreferences prefs = getSharedPreferences(TWITTER_PREFERENCES_ID, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		// Only the two OAuth entries are removed from the Twitter preferences.
		edit.remove("oauth_token");
		edit.remove("oauth_token_secret");
		edit.commit();
	}
	
	/**
	 * toggleSoftInput flips the current state, so calling this while the keyboard is shown can
	 * hide it.
	 */
	public void native_showVirtualKeyboard()
	{
		 InputMethodManager keyboard = (InputMethodManager)
		         getSystemService(Context.INPUT_METHOD_SERVICE);
		 keyboard.toggleSoftInput(InputMethodManager.SHOW_FORCED, 
		         InputMethodManager.HIDE_IMPLICIT_ONLY);
	}
	
	/**
	 * Needs a focused view; getCurrentFocus supplies the window token.
	 */
	public void native_hideVirtualKeyboard()
	{
		hideVirtualKeyboard(getCurrentFocus().getWindowToken());
	}
	
	/**
	 * The dialog is built on the UI thread with getInstance() as its owner. Enter is disabled, and
	 * modality is applied only when requested.
	 */
	public void native_showInputDialog(final String title, final String hint, final boolean modal)
	{
		 runOnUiThread(new Runnable() {
			    public void run() {
					DataInputDialog inputDialog = new DataInputDialog(getInstance(), title, hint);
					inputDialog.disableEnter();
					if(modal)
					{
						inputDialog.setModal(true);
					}
					inputDialog.show();
			    }
			}); 
	}
	
	/**
	 * The purchase request is posted to the UI thread and handed to the billing wrapper.
	 */
	public void native_requestPurchaseItem(final String itemSku, final int intItemType)
	{
		 runOnUiThread(new Runnable() {
			    public void run() {
			        mInappBillingWrapper.onPurchaseRequested(itemSku, intItemType);
			    }
			}); 
	}
	
	/**
	 * Exposed so that code starting the purchase flow uses the same code that onActivityResult
	 * routes back to the billing wrapper.
	 */
	public static int getRequestPurchaseCode() { return REQUEST_PURCHASE; }

	public void native_forceRestorePurchases()
	{
		mInappBillingWrapper.forceRestorePurchases();
	}
	
	/**
	 * These lookups return "" when billing is unsupported or the SKU has no details.
	 */
	public String native_getItemPrice(String itemSku)
	{
		if(mInappBillingWrapper.isBillingSupported())
		{
			SkuDetails skuDet = mInappBillingWrapper.getItemDetails(itemSku);
			if(skuDet != null)
				return skuDet.getPrice();
		}
		
		return "";
	}
	
	public String native_getItemDescription(String itemSku)
	{
		if(mInappBillingWrapper.isBillingSupported())
		{
			SkuDetails skuDet = mInappBillingWrapper.getItemDetails(itemSku);
			if(skuDet != null)
				return skuDet.getDescription();
		}
		
		return "";
	}
	
	public String native_getItemTitle(String itemSku)
	{
		if(mInappBillingWrapper.isBillingSupported())
		{
			SkuDetails skuDet = mInappBillingWrapper.getItemDetails(itemSku);
			if(skuDet != null)
				return skuDet.getTitle();
		}
		
		return "";
	}

	/**
	 * The delivery callbacks can arrive on any thread, so each one posts its dialog update to the
	 * UI thread.
	 */
	@Override
	public void onMaxRangeCalculated(final int maxNumOfBytes)
	{
		runOnUiThread(new Runnable() {
		    public void run() {
				mProgressDialog.setMax(maxNumOfBytes);
				mProgressDialog.show();
		    }
		});
	}

	/**
	 * Adds a byte delta to the bar. onProgress sets the absolute byte count instead.
	 */
	@Override
	public void onProgressIncremented(final int progressInBytes)
	{
		runOnUiThread(new Runnable() {
		    public void run()
		    {
				Log.d(TAG, "increaseProgressBy : " + progressInBytes);
				mProgressDialog.incrementProgressBy(progressInBytes);
		    }
		});
	}
	
	@Override
	public void onProgress(final int overallProgressInBytes)
	{
		runOnUiThread(new Runnable() {
		    public void run()
		    {
				Log.d(TAG, "increaseProgressBy : " + overallProgressInBytes);
				mProgressDialog.setProgress(overallProgressInBytes);
		    }
		});
	}

	/**
	 * Unpauses the game thread at once on the calling thread. Only hiding the progress dialog is
	 * posted to the UI thread.
	 */
	@Override
	public void onDeliverFinish()
	{
        NativeFunctions.pauseGameThread(false);
        runOnUiThread(new Runnable() {
		    public void run()
		    {
		    	mProgressDialog.hide();
		    }
		});
	}

	public void native_openAppStoreAtAppPage()
	{
		mInappBillingWrapper.openAppStoreAtAppPage();
	}
	
	/**
	 * Returns false when there is no active network; otherwise it reports whether that network is
	 * connected.
	 */
	public boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni == null) {
			// There are no active networks.
			return false;
		} else {
			return ni.isConnected();
		}
	}
	
	public boolean native_isNetworkConnected()
	{
		return isNetworkConnected();
	}

	/**
	 * The Google Play methods do nothing, or return false or null, when mGooglePlay was not
	 * created in onCreate.
	 */
	public boolean native_IsSignedInToGoogle()
	{
		return mGooglePlay != null ? mGooglePlay.GetIsSignedInToGoogle() : false;
	}
	
	/**
	 * Toggles sign-in on the UI thread: a signed-in user is signed out, and otherwise sign-in
	 * starts.
	 */
	public void native_RequestGoogleSignInOut()
	{
		if(mGooglePlay != null)
		{
			runOnUiThread(new Runnable() {
			    public void run()
			    {
					if(mGooglePlay.GetIsSignedInToGoogle())
						mGooglePlay.onSignOutButtonClicked();
					else
						mGooglePlay.onSignInButtonClicked();
			    }
			});
		}
	}
	
	public void native_StartGooglePlayQuickGame()
	{
		if(mGooglePlay != null)
			mGooglePlay.OnStartQuickGame();
	}

	public void native_InviteGooglePlayPlayers()
	{
		if(mGooglePlay != null)
			mGooglePlay.OnInvitePlayers();
	}

	public void native_ShowGooglePlayInvitations()
	{
		if(mGooglePlay != null)
			mGooglePlay.OnDisplayInvitationInbox();
	}

	public void native_DismissGooglePlayInvitation()
	{
		if(mGooglePlay != null)
			mGooglePlay.OnInvitationDismissed();
	}

	public void native_ShowAchievements()
	{
		if(mGooglePlay != null)
			mGooglePlay.ShowAchievements();
	}
	
	public void native_ShowLeaderboards()
	{
		if(mGooglePlay != null)
			mGooglePlay.ShowLeaderboards();
	}

	public void native_SendGooglePlayBundle(byte[] pBytes)
	{
		if(mGooglePlay != null)
			mGooglePlay.SendBundle(pBytes);
	}

	public boolean native_AreGooglePlayBundlesAvailable()
	{
		return mGooglePlay != null ? mGooglePlay.AreGooglePlayBundlesAvailable() : false;
	}

	public byte[] native_GetGooglePlayBundleData()
	{
		return mGooglePlay != null ? mGooglePlay.GetGooglePlayBundleData() : null;
	}

	public void native_ClearLastGooglePlayBundle()
	{
		if(mGooglePlay != null)
			mGooglePlay.ClearLastGooglePlayBundle();
	}

	public byte[] native_GetGooglePlayBZSession()
	{
		return mGooglePlay != null ? mGooglePlay.GetBZSession() : null;
	}

	/**
	 * Any UnknownHostException from GooglePlay reaches the caller.
	 */
	public String native_GetGooglePlayLocalAddress() throws UnknownHostException
	{
		return mGooglePlay != null ? mGooglePlay.GetLocalAddress() : null;
	}

	public String native_GetGooglePlaySenderAddress()
	{
		return mGooglePlay != null? mGooglePlay.GetSenderAddress() : null;
	}

	public void native_StopAndCleanUpGooglePlay()
	{
		if(mGooglePlay != null)
			mGooglePlay.StopAndCleanUp();
	}

	public void native_UnlockAchievement(int achievementID)
	{
		if(mGooglePlay != null)
			mGooglePlay.UnlockAchievement(achievementID);
	}

	public void native_LoadAchievements()
	{
		if(mGooglePlay != null)
			mGooglePlay.LoadAchievements();
	}

	/**
	 * Scores are loaded only when signed in. The int scope indexes
	 * GooglePlay.LB_SCORE_SCOPE.values(), so it must fall within that enum's range.
	 */
	public void native_LoadLeaderboarScores(final int lbID, final int scope, final int startPosition, final int numberOfScores)
	{
		if(mGooglePlay != null)
		{
			runOnUiThread(new Runnable() {
			    public void run()
			    {
			    	if(mGooglePlay.GetIsSignedInToGoogle())
			    		mGooglePlay.LoadLeaderboarScores(lbID, GooglePlay.LB_SCORE_SCOPE.values()[scope], startPosition, numberOfScores);
			    }
			});
		}
	}

	public void native_PostScoreToLeaderboard(int id, long score)
	{
		if(mGooglePlay != null)
			mGooglePlay.PostScoreToLeaderboard(id, score);
	}

	/**
	 * Does nothing when no billing wrapper was created.
	 */
	public void SetupInappBilling()
	{
        if(mInappBillingWrapper != null)
        	mInappBillingWrapper.setup();
	}

	public GooglePlay GetGoogleSignIn()
	{
		return mGooglePlay;
	}
}
