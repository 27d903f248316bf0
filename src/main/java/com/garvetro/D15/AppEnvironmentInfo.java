package com.garvetro.D15;

/**
 * What the device and the app's folders are, filled by DuelsLoader.onCreate and read by the
 * native game.
 */
public class AppEnvironmentInfo
{
	public static long availableRAM;
	public static String appOBBDataDirectory;
	public static String appOBBDirectory;
	public static String deviceModel;
	public static String appExternalStoragePath;
	public static String appInternalDataPath;
	public static String deviceID;
}
