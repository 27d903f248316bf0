/*
 * Starts DuelsLoader as an Amazon, non-public build whose config file asks for OBB delivery, then
 * checks the main OBB file at its path under external storage. Free space is set through
 * ShadowStatFs. With enough room, a 100-byte copy is replaced by the full 8192-byte asset under a
 * progress dialog. With too little room, dialog NOT_ENOUGH_DISK_SPACE is shown and no file is
 * written. A file that is already full size is left byte for byte. The game thread is released
 * with pauseGameThread(false) in the first and last cases and not when space runs short.
 */
package com.garvetro.D15.expansiondatamanager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.os.Environment;
import android.os.Looper;

import com.garvetro.D15.DuelsLoader;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import stubs.Host;
import stubs.ShadowNativeFunctions;

/** Amazon market on a non-public build whose config file asks for the data to be delivered. */
@RunWith(RobolectricTestRunner.class)
public class ExpansionDataManagerAmazonTest
{
	private File mRoot = Environment.getExternalStorageDirectory();
	private File mData = new File(mRoot, "Android/data/com.garvetro.D15/main.1.com.garvetro.D15.obb");

	@Before
	public void setUp() throws Exception
	{
		Host.setUp();
		// Market define 1 is the Amazon market, and public-build define 0 marks a non-public
		// build, matching the class comment.
		ShadowNativeFunctions.marketDefine = 1;
		ShadowNativeFunctions.publicBuildDefine = 0;
		mRoot.mkdirs();
		// The config is read when the activity starts, so it is written in @Before, ahead of any
		// activity.
		Files.write(new File(mRoot, "config.txt").toPath(), "useMarket.Amazon\nobbFile.deliverObb\n".getBytes());
		// Only the directory is made; each test decides whether the data file exists and what it
		// holds.
		mData.getParentFile().mkdirs();
	}

	private DuelsLoader start()
	{
		return Robolectric.buildActivity(DuelsLoader.class).create().start().resume().get();
	}

	/** Runs the main looper until the condition holds, for at most 10 s. */
	private void await(BooleanSupplier condition) throws InterruptedException
	{
		// The wait is capped at 10 s, after which the assertion below fails with "timed out".
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Sleeping before each drain gives the copying work time to post its progress updates.
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void replacesAShortCopyWithProgressThenReleasesTheGame() throws Exception
	{
		Files.write(mData.toPath(), new byte[100]);
		// Two blocks of 4096 bytes: just the asset's size.
		ShadowStatFs.registerStats(mRoot.getPath(), 2, 2, 2);
		start();
		// The progress dialog is hidden last.
		await(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
		assertTrue(ShadowNativeFunctions.called("pauseGameThread(false)"));
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// Max and progress both equal 8192, so progress counts bytes and reached the end of the
		// asset.
		assertEquals(8192, progress.getMax());
		assertEquals(8192, progress.getProgress());
		assertEquals(8192, mData.length());
	}

	@Test
	public void tooLittleSpaceShowsDialog4AndCopiesNothing() throws Exception
	{
		// One free block of 4096 bytes is less than the 8192-byte asset.
		ShadowStatFs.registerStats(mRoot.getPath(), 2, 1, 1);
		DuelsLoader activity = start();
		await(() -> shadowOf(activity).getLastShownDialogId() != null);
		assertEquals(DuelsLoader.NOT_ENOUGH_DISK_SPACE, (int) shadowOf(activity).getLastShownDialogId());
		// The file is never created, not even as a partial copy.
		assertFalse(mData.exists());
		assertFalse(ShadowNativeFunctions.called("pauseGameThread(false)"));
	}

	@Test
	public void dataInPlaceIsLeftAsItIs() throws Exception
	{
		byte[] data = new byte[8192];
		Arrays.fill(data, (byte) 1);
		Files.write(mData.toPath(), data);
		start();
		assertTrue(ShadowNativeFunctions.called("pauseGameThread(false)"));
		// With an 8192-byte file already in place, no dialog appears, and its bytes, all set to 1,
		// are unchanged.
		assertNull(ShadowDialog.getLatestDialog());
		assertArrayEquals(data, Files.readAllBytes(mData.toPath()));
	}
}
