package com.garvetro.D15.expansiondatamanager;

import android.app.Activity;
import android.os.StatFs;
import android.util.Log;

import com.garvetro.D15.AppEnvironmentInfo;
import com.garvetro.D15.DuelsLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Amazon has no expansion files, so the data ships inside the APK as the asset main.obb (stored
 * uncompressed) and is copied out to AppEnvironmentInfo.appOBBDirectory.
 */
public class ExpansionDataManagerAmazon extends ExpansionDataManager
{
	private static final String TAG = "ExpansionDataManagerAmazon";
	private static final String PACKAGE_ASSET = "main.obb";
	private static final int CHUNK_SIZE = 64 * 1024;

	public ExpansionDataManagerAmazon(Activity activity, IExpansionDeliverable deliverable)
	{
		super(activity, deliverable);
	}

	@Override
	public boolean isPackageAlreadyInPlace()
	{
		File destination = new File(AppEnvironmentInfo.appOBBDirectory);
		return destination.exists() && destination.length() == getPackageSize();
	}

	/** Copies the asset on a thread of its own. */
	@Override
	public void placePackage()
	{
		new Thread(new Runnable() {
			public void run()
			{
				copyPackage();
			}
		}).start();
	}

	/** The asset's length, or -1 when it cannot be opened. */
	private int getPackageSize()
	{
		try
		{
			// An asset's stream tells its whole remaining length.
			InputStream in = mActivity.getAssets().open(PACKAGE_ASSET);
			int size = in.available();
			in.close();
			return size;
		}
		catch (IOException e)
		{
			Log.e(TAG, "Cannot open the asset " + PACKAGE_ASSET, e);
			return -1;
		}
	}

	private void copyPackage()
	{
		File destination = new File(AppEnvironmentInfo.appOBBDirectory);
		destination.getParentFile().mkdirs();
		int size = getPackageSize();

		StatFs stat = new StatFs(destination.getParent());
		if ((long) stat.getAvailableBlocks() * stat.getBlockSize() < size)
		{
			showNotEnoughSpace();
			return;
		}

		mDeliverable.onMaxRangeCalculated(size);
		try
		{
			InputStream in = mActivity.getAssets().open(PACKAGE_ASSET);
			OutputStream out = new FileOutputStream(destination);
			byte[] buffer = new byte[CHUNK_SIZE];
			int count;
			while ((count = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, count);
				mDeliverable.onProgressIncremented(count);
			}
			out.close();
			in.close();
		}
		catch (IOException e)
		{
			// A failed write most likely means the disk filled up; the dialog ends the app.
			Log.e(TAG, "Cannot copy " + PACKAGE_ASSET + " to " + destination, e);
			showNotEnoughSpace();
			return;
		}
		mDeliverable.onProgress(size);
		mDeliverable.onDeliverFinish();
	}

	private void showNotEnoughSpace()
	{
		mActivity.runOnUiThread(new Runnable() {
			public void run()
			{
				mActivity.showDialog(DuelsLoader.NOT_ENOUGH_DISK_SPACE);
			}
		});
	}
}
