/*
 * Manages one Bluetooth RFCOMM link between two players with three worker threads: an accept
 * thread waits for a peer, a connect thread dials a chosen device, and a connected thread reads
 * and writes the socket. The synchronized methods start, connect, connected and stop cancel the
 * threads they replace, start new ones and then move the state. Each state change, peer name, read
 * and error is posted to the caller's handler rather than returned. A failed attempt or a lost
 * link shows a toast and falls back to listening.
 */
package com.game.android.colorex;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * The link to the other player: listens for, or makes, one RFCOMM connection and then reads and
 * writes text over it. Everything it learns goes to the handler as messages: state changes
 * (STATE_NONE, STATE_LISTEN, STATE_CONNECTING, STATE_CONNECTED in arg1), the other device's name,
 * the bytes read and toasts.
 */
public class BluetoothService {
	/**
	 * Connection states; each change reaches the handler as arg1 of a MESSAGE_STATE_CHANGE.
	 */
	public static final int STATE_NONE = 0;
	public static final int STATE_LISTEN = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	/**
	 * Values of Message.what: arg1 carries the new state for MESSAGE_STATE_CHANGE and the byte
	 * count for MESSAGE_READ, and obj carries the device name, the copied bytes or the toast text.
	 */
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;

	private static final String TAG = "BluetoothService";
	private static final String NAME = "ColorExGame";
	/**
	 * Both sides must use this UUID: the listener registers it and the connecting side looks it up
	 * on the remote device.
	 */
	public static final UUID SERVICE_UUID = UUID.fromString("5b1c5a0e-3f7d-4c2e-9a61-2d8f0c7e4b93");

	private final BluetoothAdapter adapter;
	private final Handler handler;
	private AcceptThread acceptThread;
	private ConnectThread connectThread;
	private ConnectedThread connectedThread;
	/**
	 * Guarded by this object's monitor; other threads read it only through getState or inside a
	 * synchronized block.
	 */
	private int state;

	public BluetoothService(Context context, Handler handler) {
		this.adapter = BluetoothAdapter.getDefaultAdapter();
		this.handler = handler;
		this.state = STATE_NONE;
	}

	/**
	 * Posts one MESSAGE_STATE_CHANGE per call, even when the state does not change.
	 */
	private synchronized void setState(int newState) {
		Log.d(TAG, "setState " + state + " -> " + newState);
		state = newState;
		handler.obtainMessage(MESSAGE_STATE_CHANGE, newState, -1).sendToTarget();
	}

	public synchronized int getState() {
		return state;
	}

	/** Drops any connection and listens for the other player. */
	public synchronized void start() {
		// False keeps a listener that is already running, so calling start twice still leaves a
		// single accept thread.
		cancelThreads(false);
		if (acceptThread == null) {
			acceptThread = new AcceptThread();
			acceptThread.start();
		}
		setState(STATE_LISTEN);
	}

	public synchronized void connect(BluetoothDevice device, boolean secure) {
		// The listener is left running, so an incoming connection can still win while this attempt
		// dials; AcceptThread accepts in STATE_CONNECTING as well.
		cancelThreads(false);
		connectThread = new ConnectThread(device, secure);
		connectThread.start();
		setState(STATE_CONNECTING);
	}

	private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
		// Once a link is up, the listener goes too, which closes its server socket so that no
		// second peer can join.
		cancelThreads(true);
		connectedThread = new ConnectedThread(socket);
		connectedThread.start();
		// The name marks the link as up (FlexiTetMain.pendingText), so a nameless device gives its address.
		String name = device.getName();
		handler.obtainMessage(MESSAGE_DEVICE_NAME, name != null ? name : device.getAddress()).sendToTarget();
		setState(STATE_CONNECTED);
	}

	public synchronized void stop() {
		cancelThreads(true);
		setState(STATE_NONE);
	}

	/**
	 * Callers hold the monitor. Each cancel closes that thread's socket, which makes its blocking
	 * accept, connect or read throw so that the thread ends.
	 */
	private void cancelThreads(boolean andListener) {
		if (connectThread != null) {
			connectThread.cancel();
			connectThread = null;
		}
		if (connectedThread != null) {
			connectedThread.cancel();
			connectedThread = null;
		}
		if (andListener && acceptThread != null) {
			acceptThread.cancel();
			acceptThread = null;
		}
	}

	/** Sends the bytes when connected; otherwise they are dropped. */
	public void write(byte[] out) {
		// The thread is taken under the lock but written to outside it, so a slow write does not
		// hold up state changes.
		ConnectedThread thread;
		synchronized (this) {
			if (state != STATE_CONNECTED) {
				return;
			}
			thread = connectedThread;
		}
		thread.write(out);
	}

	/**
	 * Runs on a worker thread. After the references are cleared, start() opens a new listener if
	 * none remains, so the handler sees STATE_NONE and then STATE_LISTEN.
	 */
	private void failed(String text) {
		handler.obtainMessage(MESSAGE_TOAST, text).sendToTarget();
		synchronized (this) {
			connectThread = null;
			connectedThread = null;
		}
		setState(STATE_NONE);
		start();
	}

	private class AcceptThread extends Thread {
		private final BluetoothServerSocket serverSocket;

		AcceptThread() {
			BluetoothServerSocket socket = null;
			try {
				socket = adapter.listenUsingRfcommWithServiceRecord(NAME, SERVICE_UUID);
			} catch (IOException e) {
				Log.e(TAG, "listen failed", e);
			}
			serverSocket = socket;
		}

		public void run() {
			// A null server socket means listening failed, so the thread ends at once; accept
			// blocks until a peer arrives or cancel closes the socket.
			while (serverSocket != null) {
				BluetoothSocket socket;
				try {
					socket = serverSocket.accept();
				} catch (IOException e) {
					break;
				}
				synchronized (BluetoothService.this) {
					// Only a listening or dialling service takes the socket; when it is already
					// connected or stopped, the socket is closed and the loop waits for the next
					// one.
					if (state == STATE_LISTEN || state == STATE_CONNECTING) {
						connected(socket, socket.getRemoteDevice());
						return;
					}
				}
				try {
					socket.close();
				} catch (IOException e) {
					Log.e(TAG, "close failed", e);
				}
			}
		}

		void cancel() {
			try {
				if (serverSocket != null) serverSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "close failed", e);
			}
		}
	}

	private class ConnectThread extends Thread {
		private final BluetoothSocket socket;
		private final BluetoothDevice device;

		ConnectThread(BluetoothDevice device, boolean secure) {
			this.device = device;
			BluetoothSocket created = null;
			try {
				created = secure ? device.createRfcommSocketToServiceRecord(SERVICE_UUID)
						: device.createInsecureRfcommSocketToServiceRecord(SERVICE_UUID);
			} catch (IOException e) {
				Log.e(TAG, "create failed", e);
			}
			socket = created;
		}

		public void run() {
			// Discovery is stopped first because it slows a connection; connect then blocks until
			// it succeeds or throws.
			adapter.cancelDiscovery();
			try {
				socket.connect();
			} catch (IOException e) {
				cancel();
				failed("Unable to connect device");
				return;
			}
			// connectThread is cleared first so that connected() does not cancel this thread and
			// close the socket it is handing over.
			synchronized (BluetoothService.this) {
				connectThread = null;
				connected(socket, device);
			}
		}

		void cancel() {
			try {
				socket.close();
			} catch (IOException e) {
				Log.e(TAG, "close failed", e);
			}
		}
	}

	private class ConnectedThread extends Thread {
		private final BluetoothSocket socket;
		private InputStream input;
		private OutputStream output;

		ConnectedThread(BluetoothSocket socket) {
			this.socket = socket;
			try {
				input = socket.getInputStream();
				output = socket.getOutputStream();
			} catch (IOException e) {
				Log.e(TAG, "streams failed", e);
			}
		}

		public void run() {
			// Each successful read becomes one message, and the copy keeps the next read from
			// overwriting the bytes the handler still holds.
			byte[] buffer = new byte[1024];
			while (true) {
				try {
					int bytes = input.read(buffer);
					if (bytes < 0) {
						throw new IOException("end of stream");
					}
					handler.obtainMessage(MESSAGE_READ, bytes, -1, Arrays.copyOf(buffer, bytes)).sendToTarget();
				} catch (IOException e) {
					// a link closed by stop() or a new connection is not lost
					boolean current;
					synchronized (BluetoothService.this) {
						// After cancelThreads, the field is null or holds a newer thread, so only
						// the current link reports a loss.
						current = connectedThread == this;
					}
					if (current) {
						failed("Device connection was lost");
					}
					return;
				}
			}
		}

		void write(byte[] out) {
			try {
				output.write(out);
			} catch (IOException e) {
				Log.e(TAG, "write failed", e);
			}
		}

		void cancel() {
			try {
				socket.close();
			} catch (IOException e) {
				Log.e(TAG, "close failed", e);
			}
		}
	}
}
