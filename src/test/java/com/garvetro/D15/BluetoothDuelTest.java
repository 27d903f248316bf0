/*
 * Drives DuelsLoader's Bluetooth calls against Robolectric's shadow adapter and sockets, both as
 * the host and as the joining device. The host test feeds length-prefixed frames into the peer
 * socket and reads back the bundles and session, then closes the stream. The joiner test picks a
 * device through BluetoothDeviceSelect, returns its result to the loader, and reads the frame it
 * writes.
 */
package com.garvetro.D15;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class BluetoothDuelTest
{
	private static final String PEER = "AA:BB:CC:DD:EE:01";
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

	private DuelsLoader start()
	{
		Host.setUp();
		return Robolectric.buildActivity(DuelsLoader.class).create().start().resume().visible().windowFocusChanged(true).get();
	}

	/**
	 * Polls for up to 5 seconds. Each pass idles the main looper so that callbacks posted there
	 * can run, then sleeps 10 ms.
	 */
	private static void await(BooleanSupplier done) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 5000;
		while (!done.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	@Test
	public void hostReceivesBundlesWithTheirSenderAndTheSessionApart() throws Exception
	{
		DuelsLoader a = start();
		shadowOf(adapter).setAddress("00:11:22:33:44:55");
		assertEquals("00:11:22:33:44:55", a.native_getLocalBluetoothAddress());

		a.native_openBluetoothSocket();
		assertEquals(1, a.native_getBluetoothStatus());
		// The loader's server socket is a private static field reached by reflection, so the test
		// can simulate a peer connecting.
		BluetoothServerSocket server = ReflectionHelpers.getField(ReflectionHelpers.getStaticField(DuelsLoader.class, "mBluetoothConnection"), "mServerSocket");
		BluetoothSocket peer = shadowOf(server).deviceConnected(adapter.getRemoteDevice(PEER));
		// The status goes from 1 after opening to 3 once the peer connects, and to 0 after the
		// peer leaves.
		await(() -> a.native_getBluetoothStatus() == 3);

		OutputStream feeder = shadowOf(peer).getInputStreamFeeder();
		// Each frame is a 4-byte big-endian length followed by that many bytes: {1, 2, 3} and {4}
		// arrive as two bundles.
		feeder.write(new byte[] {0, 0, 0, 3, 1, 2, 3, 0, 0, 0, 1, 4});
		// This frame has length 5 and its payload starts -1, -2, -3, -4. The assertions below
		// expect it as the session {9}, not as a bundle.
		feeder.write(new byte[] {0, 0, 0, 5, -1, -2, -3, -4, 9});
		await(() -> a.native_getBZSession() != null);
		assertArrayEquals(new byte[] {9}, a.native_getBZSession());
		assertTrue(a.native_bundlesAvailable());
		assertArrayEquals(new byte[] {1, 2, 3}, a.native_getBundleData());
		assertEquals(PEER, a.native_getBundleSender());
		a.native_clearLastBundle();
		// Clearing the head bundle brings the next one, {4}, to the front.
		assertArrayEquals(new byte[] {4}, a.native_getBundleData());

		// The peer leaves: the link is lost; cleaning up drops what it left
		feeder.close();
		await(() -> a.native_getBluetoothStatus() == 0);
		a.native_stopAndCleanupBluetoothConnection();
		assertFalse(a.native_bundlesAvailable());
		assertNull(a.native_getBZSession());
	}

	@Test
	public void joinerPicksADeviceConnectsAndSendsFramedBundles() throws Exception
	{
		DuelsLoader a = start();
		// The bonded device fills the first list row, so the discovered device must appear second.
		shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice("AA:BB:CC:DD:EE:02")));
		a.native_connectToBluetoothSocket();
		Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
		BluetoothDeviceSelect picker = Robolectric.buildActivity(BluetoothDeviceSelect.class, request).setup().get();
		assertTrue(adapter.isDiscovering());

		BluetoothDevice found = adapter.getRemoteDevice(PEER);
		shadowOf(found).setName("Bob");
		picker.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView)shadowOf(picker).getContentView();
		assertEquals(2, list.getCount());
		assertEquals("Bob\n" + PEER, list.getItemAtPosition(1));
		// Clicking a row must stop discovery.
		shadowOf(list).performItemClick(1);
		assertFalse(adapter.isDiscovering());

		// Robolectric's devices share one client socket; it connects when unblocked
		BluetoothSocket socket = found.createRfcommSocketToServiceRecord(null);
		shadowOf(socket).blockConnect();
		// Passes the picker's result to the loader; the status stays at 2 while the connect is
		// blocked.
		shadowOf(a).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertEquals(2, a.native_getBluetoothStatus());
		shadowOf(socket).unblockConnect();
		await(() -> a.native_getBluetoothStatus() == 3);
		a.native_sendBundle(new byte[] {7, 8});
		DataInputStream sink = new DataInputStream(shadowOf(socket).getOutputStreamSink());
		// sendBundle writes an int length of 2 followed by the two bytes.
		assertEquals(2, sink.readInt());
		assertEquals(7, sink.read());
		assertEquals(8, sink.read());

		a.native_stopAndCleanupBluetoothConnection();
		assertEquals(0, a.native_getBluetoothStatus());
		assertFalse(socket.isConnected());
	}
}
