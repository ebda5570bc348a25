/*
 * Wraps one Android GATT client connection: initialize fetches the adapter, connect opens or
 * reuses the client, and the shared mGattCallback receives the stack's events. Each event is
 * posted through one Handler and handed to whichever of the four listeners is set when the posted
 * task runs. A connection leads straight into service discovery, and only a successful discovery
 * reaches OnServiceDiscoverListener; reads, write acknowledgements and notifications go to
 * OnDataAvailableListener. Methods that need the client return false, null or nothing while
 * mBluetoothGatt is null.
 */
package com.alneria.Frgsys;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;
import java.util.UUID;

/**
 * BLE client over one GATT connection. The GATT callbacks arrive on a binder thread; they are
 * handed to the listeners on the main thread, in the order they came.
 */
public class BluetoothLeClass {
	private static final String TAG = BluetoothLeClass.class.getSimpleName();
	/** Client characteristic configuration descriptor, which turns notifications on. */
	static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	public interface OnConnectListener {
		void onConnect(BluetoothGatt gatt);
	}

	public interface OnDisconnectListener {
		void onDisconnect(BluetoothGatt gatt);
	}

	public interface OnServiceDiscoverListener {
		void onServiceDiscover(BluetoothGatt gatt);
	}

	public interface OnDataAvailableListener {
		void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

		void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);
	}

	private final Context mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Null before the first connect and after close; disconnect keeps it, so a later connect with
	 * the same address can reopen the same link.
	 */
	private BluetoothGatt mBluetoothGatt;
	/**
	 * Kept after close, so it alone does not mean a client is open; connect checks mBluetoothGatt
	 * as well.
	 */
	private String mBluetoothDeviceAddress;

	private OnConnectListener mOnConnectListener;
	private OnDisconnectListener mOnDisconnectListener;
	private OnServiceDiscoverListener mOnServiceDiscoverListener;
	private OnDataAvailableListener mOnDataAvailableListener;

	public BluetoothLeClass(Context context) {
		mContext = context;
	}

	public void setOnConnectListener(OnConnectListener l) {
		mOnConnectListener = l;
	}

	public void setOnDisconnectListener(OnDisconnectListener l) {
		mOnDisconnectListener = l;
	}

	public void setOnServiceDiscoverListener(OnServiceDiscoverListener l) {
		mOnServiceDiscoverListener = l;
	}

	public void setOnDataAvailableListener(OnDataAvailableListener l) {
		mOnDataAvailableListener = l;
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				Log.i(TAG, "Connected to GATT server.");
				// The listener runs before discovery is requested, so it sees the link before any
				// services are known.
				post(new Runnable() {
					@Override
					public void run() {
						if (mOnConnectListener != null) {
							mOnConnectListener.onConnect(gatt);
						}
						// Called inside the posted task, so discovery is requested from the main
						// thread; the boolean only says whether the request was accepted, and the
						// services arrive later in onServicesDiscovered.
						Log.i(TAG, "Starting service discovery: " + gatt.discoverServices());
					}
				});
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				Log.i(TAG, "Disconnected from GATT server.");
				post(new Runnable() {
					@Override
					public void run() {
						if (mOnDisconnectListener != null) {
							mOnDisconnectListener.onDisconnect(gatt);
						}
					}
				});
			}
		}

		@Override
		public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
			// On a failed discovery no listener is told, so a caller waiting for onServiceDiscover
			// hears nothing for this attempt.
			if (status != BluetoothGatt.GATT_SUCCESS) {
				Log.w(TAG, "onServicesDiscovered received: " + status);
				return;
			}
			post(new Runnable() {
				@Override
				public void run() {
					if (mOnServiceDiscoverListener != null) {
						mOnServiceDiscoverListener.onServiceDiscover(gatt);
					}
				}
			});
		}

		@Override
		public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
			// The status is passed on unchanged, so the listener must check for GATT_SUCCESS
			// itself.
			post(new Runnable() {
				@Override
				public void run() {
					if (mOnDataAvailableListener != null) {
						mOnDataAvailableListener.onCharacteristicRead(gatt, characteristic, status);
					}
				}
			});
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// Write acknowledgements and notifications both go through dataWritten, so
			// OnDataAvailableListener.onCharacteristicWrite receives both and must tell them apart
			// by the characteristic; the write status is not passed on.
			dataWritten(gatt, characteristic);
		}

		/** A notification: the device's reply on the characteristic. */
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			dataWritten(gatt, characteristic);
		}
	};

	/**
	 * The listener reads the characteristic's value only when the task runs on the main thread,
	 * not at the moment the event arrived.
	 */
	private void dataWritten(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
		post(new Runnable() {
			@Override
			public void run() {
				if (mOnDataAvailableListener != null) {
					mOnDataAvailableListener.onCharacteristicWrite(gatt, characteristic);
				}
			}
		});
	}

	private void post(Runnable r) {
		mHandler.post(r);
	}

	public boolean initialize() {
		// Must return true before connect is used, since connect returns false while
		// mBluetoothAdapter is null.
		BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
		if (manager == null) {
			Log.e(TAG, "Unable to initialize BluetoothManager.");
			return false;
		}
		mBluetoothAdapter = manager.getAdapter();
		if (mBluetoothAdapter == null) {
			Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}
		return true;
	}

	/**
	 * Reuses the GATT client while it is open for the same address; otherwise opens a new one.
	 */
	public boolean connect(final String address, boolean autoConnect) {
		if (mBluetoothAdapter == null || address == null) {
			Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
			return false;
		}
		// Same address with a client still held: reconnect it rather than open a second one. After
		// close the client is null, so this path is skipped and a fresh client is opened below.
		if (address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
			Log.d(TAG, "Trying to use an existing mBluetoothGatt for connection.");
			return mBluetoothGatt.connect();
		}
		final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		if (device == null) {
			Log.w(TAG, "Device not found.  Unable to connect.");
			return false;
		}
		// A client for another address is closed first, so only one GATT client is held at a time.
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
		}
		// connectGatt returns at once; the outcome arrives later in onConnectionStateChange, so
		// true here means only that the attempt started.
		mBluetoothGatt = device.connectGatt(mContext, autoConnect, mGattCallback);
		mBluetoothDeviceAddress = address;
		return true;
	}

	/**
	 * Leaves the client open: onDisconnect comes through the callback, and connect with the same
	 * address can reuse it. Call close to free it.
	 */
	public void disconnect() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.disconnect();
		}
	}

	public void close() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
	}

	public List<BluetoothGattService> getSupportedGattServices() {
		if (mBluetoothGatt == null) {
			return null;
		}
		return mBluetoothGatt.getServices();
	}

	public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (mBluetoothGatt == null) {
			return false;
		}
		// Sends the value already set on the characteristic; the acknowledgement reaches the
		// listener through dataWritten.
		return mBluetoothGatt.writeCharacteristic(characteristic);
	}

	/**
	 * Turns notifications of the characteristic on or off, on this side and, where the
	 * characteristic has a client configuration descriptor, on the device.
	 */
	public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
		if (mBluetoothGatt == null) {
			return;
		}
		// The local registration decides whether notifications are delivered to mGattCallback; the
		// descriptor write below asks the device to send them.
		mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
		if (descriptor != null) {
			descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
					: BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			// The write completes asynchronously, and none of the listeners here is told of its
			// outcome.
			mBluetoothGatt.writeDescriptor(descriptor);
		}
	}
}
