/*
 * Runs one Bluetooth RFCOMM link at a time. openServerSocket hosts it and openClientSocket joins
 * one. Each open starts a link thread that accepts or connects, then hands the socket to
 * connected, which starts a reader thread. The reader stores each frame it reads as the session
 * struct or queues it for the receiveBundle_ calls. Threads report failures to lost, and only the
 * current link or reader thread resets the state. Socket and thread fields change only while the
 * object's lock is held.
 */
package com.garvetro.D15;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

/**
 * The Bluetooth duel link: one RFCOMM connection, hosted or joined, that carries bundles framed as
 * a 4-byte big-endian length and the bundle's bytes.
 */
public class BluetoothConnection
{
	private static final String TAG = "BluetoothConnection";
	private static final String SERVICE_NAME = "DuelsBluetooth";
	/**
	 * Both devices must use this same UUID, because the host's service record and the joiner's
	 * socket are both found by it.
	 */
	private static final UUID SERVICE_UUID = UUID.fromString("c86e6325-bb12-456b-a36c-89535f106019");

	// Values of getStatus
	public static final int STATE_NONE = 0;
	public static final int STATE_LISTENING = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	private class ReceivedBundle
	{
		byte[] mBytes;
		String mSenderAddress;
	}

	private final BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
	private BluetoothServerSocket mServerSocket;
	private BluetoothSocket mSocket;
	private OutputStream mOutput;
	// Accepts or connects; once connected, the reader thread receives
	private Thread mLinkThread;
	private Thread mReaderThread;
	private volatile int mStatus = STATE_NONE;
	private volatile byte[] mBznetstruct;

	/**
	 * The reader thread fills this list and the game's thread empties it, so the list is
	 * synchronized; bundles stay in arrival order.
	 */
	private final List<ReceivedBundle> mQueuedBundles = Collections.synchronizedList(new ArrayList<ReceivedBundle>());

	public synchronized void openServerSocket()
	{
		try {
			mServerSocket = mAdapter.listenUsingRfcommWithServiceRecord(SERVICE_NAME, SERVICE_UUID);
		} catch (IOException e) {
			Log.e(TAG, "Can't listen", e);
			return;
		}
		mStatus = STATE_LISTENING;
		// The thread keeps its own reference, so close nulling the field cannot change which
		// socket it waits on.
		final BluetoothServerSocket serverSocket = mServerSocket;
		mLinkThread = new Thread() {
			public void run()
			{
				try {
					BluetoothSocket socket = serverSocket.accept();
					connected(this, socket, socket.getRemoteDevice().getAddress());
				} catch (IOException e) {
					lost(this, e);
				}
			}
		};
		mLinkThread.start();
	}

	public synchronized void openClientSocket(final BluetoothDevice device)
	{
		try {
			mSocket = device.createRfcommSocketToServiceRecord(SERVICE_UUID);
		} catch (IOException e) {
			Log.e(TAG, "Can't create the socket", e);
			return;
		}
		mStatus = STATE_CONNECTING;
		final BluetoothSocket socket = mSocket;
		mLinkThread = new Thread() {
			public void run()
			{
				try {
					socket.connect();
					connected(this, socket, device.getAddress());
				} catch (IOException e) {
					lost(this, e);
				}
			}
		};
		mLinkThread.start();
	}

	private synchronized void connected(Thread linkThread, final BluetoothSocket socket, final String address) throws IOException
	{
		// A link stopped meanwhile is not taken up
		if (linkThread != mLinkThread)
		{
			socket.close();
			return;
		}
		// Closing the server socket stops it accepting more links, so a host serves a single
		// joiner.
		if (mServerSocket != null)
			mServerSocket.close();
		mServerSocket = null;
		mSocket = socket;
		mOutput = socket.getOutputStream();
		mReaderThread = new Thread() {
			public void run()
			{
				try {
					DataInputStream in = new DataInputStream(socket.getInputStream());
					while (true)
					{
						// A frame is a 4-byte big-endian length, read by readInt, followed by that
						// many bytes. readFully blocks until all of them arrive, and end of stream
						// throws EOFException, which ends the link through lost.
						byte[] buf = new byte[in.readInt()];
						in.readFully(buf);
						received(buf, address);
					}
				} catch (IOException e) {
					lost(this, e);
				}
			}
		};
		// The lock is still held here, so a reader that fails at once waits in lost until the
		// status is CONNECTED, then sets it to STATE_NONE.
		mStatus = STATE_CONNECTED;
		mReaderThread.start();
	}

	/**
	 * Runs on the reader thread without the lock. For example, a 10-byte bundle starting with the
	 * marker leaves its last 6 bytes as the session struct, replacing any earlier one, and is not
	 * queued.
	 */
	private void received(byte[] buf, String address)
	{
		// Bundles starting with FF FE FD FC carry the session struct
		if (buf.length >= 4 && buf[0] == (byte)0xFF && buf[1] == (byte)0xFE && buf[2] == (byte)0xFD && buf[3] == (byte)0xFC)
		{
			mBznetstruct = Arrays.copyOfRange(buf, 4, buf.length);
		}
		else
		{
			ReceivedBundle bundle = new ReceivedBundle();
			bundle.mBytes = buf;
			bundle.mSenderAddress = address;
			mQueuedBundles.add(bundle);
		}
	}

	/** A failed or lost link of the current threads goes back to STATE_NONE. */
	private synchronized void lost(Thread thread, IOException e)
	{
		if (thread == mLinkThread || thread == mReaderThread)
		{
			Log.e(TAG, "Link failed or lost", e);
			close();
			mStatus = STATE_NONE;
		}
	}

	/**
	 * Callers hold the object's lock. Every field is nulled afterwards, so a thread that fails
	 * later no longer matches in lost and is ignored.
	 */
	private void close()
	{
		// Interrupting ends a thread blocked on the sockets as closing them does
		if (mLinkThread != null)
			mLinkThread.interrupt();
		if (mReaderThread != null)
			mReaderThread.interrupt();
		try {
			if (mServerSocket != null)
				mServerSocket.close();
			if (mSocket != null)
				mSocket.close();
		} catch (IOException e) {
			Log.e(TAG, "Can't close", e);
		}
		mLinkThread = null;
		mReaderThread = null;
		mServerSocket = null;
		mSocket = null;
		mOutput = null;
	}

	public synchronized void stopAndCleanup()
	{
		close();
		mQueuedBundles.clear();
		mBznetstruct = null;
		mStatus = STATE_NONE;
	}

	public boolean receiveBundle_bundlesAvailable()
	{
		return mQueuedBundles.size() > 0;
	}

	// The receiveBundle_ calls read the head of the queue, which receiveBundle_clearLast drops.
	public byte[] receiveBundle_data()
	{
		// The queue must not be empty, which receiveBundle_bundlesAvailable checks; on an empty
		// queue get(0) throws IndexOutOfBoundsException.
		return mQueuedBundles.get(0).mBytes;
	}

	public String receiveBundle_senderAddress()
	{
		return mQueuedBundles.get(0).mSenderAddress;
	}

	public void receiveBundle_clearLast()
	{
		mQueuedBundles.remove(0);
	}

	public String GetLocalBluetoothMACAddress()
	{
		return mAdapter.getAddress();
	}

	public synchronized void sendMessage(byte[] bytes)
	{
		if (mOutput == null)
			return;
		try {
			// Frames the bytes as the reader expects, in one write: a 3-byte message goes out as
			// 00 00 00 03 followed by the 3 bytes. The method's lock keeps frames from different
			// threads whole.
			mOutput.write(ByteBuffer.allocate(4 + bytes.length).putInt(bytes.length).put(bytes).array());
			mOutput.flush();
		} catch (IOException e) {
			Log.e(TAG, "Link lost", e);
			close();
			mStatus = STATE_NONE;
		}
	}

	public int getStatus()
	{
		return mStatus;
	}

	public byte[] getBZSession()
	{
		return mBznetstruct;
	}
}
