/*
 * Connects the app to Bluetooth instruments through one shared instance whose static entry points
 * forward to it, so init must supply the activity before any of them run. Classic devices are
 * reached over RFCOMM sockets: one path sends a command and returns the reply as a string, and the
 * others keep a polling thread that shows or parses incoming text. BLE devices go through
 * BluetoothLeClass: a bonded device with the wanted name is connected directly, otherwise
 * discovery runs and the broadcast receiver connects a found device whose name matches
 * serviceName. Once services are discovered the matching characteristic is kept in mBC, and write
 * callbacks turn its values into readings passed to native code, with serviceName choosing the
 * parsing.
 */
package com.alneria.Frgsys;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BluetoothUtils {
	/**
	 * Socket of the latest classic connect made through connect(); each attempt overwrites it, and
	 * onCloseBluetooth closes it only while it is connected.
	 */
	static public BluetoothSocket btSocket;
	/**
	 * Service UUID used for every RFCOMM socket created here.
	 */
	static final String SPP_UUID = "00001101-0000-1000-8000-00805F9B34FB";
	/**
	 * Lowercase UUID of the GATT characteristic that connectGattServices looks for; the HID remote
	 * and T7 paths each set it before connecting, and it is compared with UUID.toString(), which
	 * also gives lowercase hex.
	 */
	private String characteristicUUID = "0000fff4-0000-1000-8000-00805f9b34fb";
	List<String> lstDevices = new ArrayList<String>();
	/**
	 * Name of the device currently sought; each connect entry point sets it, it is matched against
	 * bonded and discovered device names, and the write callback reads it to pick how incoming
	 * values are parsed.
	 */
	private String serviceName = "";

	private static BluetoothUtils instance = null;
	/**
	 * Set by init; dialogs, system services and receiver registration all go through it, so init
	 * must run before the entry points.
	 */
	private static  MainActivity activity = null;
	private static  Context context = null;
	BluetoothAdapter mBleAdapter;
	private boolean mScanning = false;
	private static final String TAG = BluetoothUtils.class.getSimpleName();
	/**
	 * Separate socket for the IRXON path, kept between calls so connectIRXON_BT reconnects only
	 * when it is null or disconnected.
	 */
	public static BluetoothSocket btSocketIrxon = null;
     

	/**
	 * Created on the first connectServiceDevice call and reused for every later BLE connect.
	 */
	BluetoothLeClass mBLE = null;
	/**
	 * Creates the instance on the first call; later calls return the same one.
	 */
	public static BluetoothUtils getInstance() {
		if (instance == null) {
			instance = new BluetoothUtils();
		}
		return instance;
	}

	public void init(MainActivity _activity, Context _context) {
		activity = _activity;
		context = _context;
	}

	/**
	 * Implemented in native code; receives the decoded readings from the write callback.
	 */
	public static native void onRidRemoteDataChanged(String sValue);
	/**
	 * Receives "on" or "off" from the BLE connect and disconnect listeners.
	 */
	public static native void onBluetoothStatusChanged(String status);

	public static void openBluetooth() {
		getInstance().onOpenBluetooth();
	}

	/**
	 * Returns the IRXON reply, or an empty string when no bonded device named irxon exists or the
	 * exchange fails.
	 */
	public static String connectBluetoothAndReturn() {
		return getInstance().onConnectBluetoothAndReturn();
	};
	public static void connectBluetoothHidRemote() {getInstance().onConnectBluetoothHidRemote();};
	public static void getBluetoothHidRemoteData() {getInstance().onGetHidRemoteData();};
	public static void connectBluetoothT7() {getInstance().onConnectBluetoothT7();};
	public static void closeBluetooth() {getInstance().onCloseBluetooth();};

    /**
     * Returns the bonded device whose name equals serviceName, or null after showing a dialog. The
     * loop breaks on a match, so i equals the device count only when none matched: with three
     * bonded devices and none named T7, i ends at 3 and device, which still holds the last device
     * tried, is reset to null. A disabled adapter is turned on without prompting.
     */
    public BluetoothDevice getBuletoothDevice() {
		BluetoothManager mBluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
		if (mBleAdapter == null) {
			mBleAdapter = mBluetoothManager.getAdapter();
		}

		if(mBleAdapter.isEnabled()==false)  	{
			mBleAdapter.enable();
		}

		// 判断蓝牙是否已配对
		int i;
		BluetoothDevice device=null;
		Object[] lstDevice = mBleAdapter.getBondedDevices().toArray();
		for (i = 0; i < lstDevice.length; i++) {
			device = (BluetoothDevice) lstDevice[i];
			if (serviceName.equals(device.getName())) {
				break;
			}
		}
		if(i==lstDevice.length){
			activity.showDialog("Bluetooth", "未找到配对" + serviceName + "设备!将尝试扫描。。。");
			device = null;
		}

		return device;
	}

	/**
	 * Unlike the BLE paths, this one does not start discovery when no bonded device matches; it
	 * just returns an empty string.
	 */
	public String onConnectBluetoothAndReturn() {
		serviceName = "irxon";
		BluetoothDevice device = getBuletoothDevice();
		if (device != null) {
			return connectIRXON_BT(device);
		} else {
			return "";
		}
	}

	//蓝牙连接
	public void onConnectBluetoothHidRemote(){
		// A bonded HID remote is connected over GATT at once; otherwise discovery starts and
		// searchDevices connects a found device with this name. The receiver is registered even
		// when startDiscovery fails, after the dialog.
		serviceName = "Hid Remote";
		characteristicUUID = "0000fff4-0000-1000-8000-00805f9b34fb";
		BluetoothDevice device = getBuletoothDevice();
		if (device != null) {
			connectServiceDevice(device);
		} else {
			boolean bStartFlag = mBleAdapter.startDiscovery();
			if (bStartFlag == false) {
				activity.showDialog("onConnectBluetoothHidRemote", "失败------------");
			}

			IntentFilter filter = new IntentFilter();
			filter.addAction(BluetoothDevice.ACTION_FOUND);
			filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
			filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
			filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
			activity.registerReceiver(searchDevices, filter);
		}
	}

	//蓝牙连接
	public void onConnectBluetoothT7(){
		// Same flow as the HID remote path, but targets devices named T7 and a different
		// characteristic, whose written values are parsed as numbers.
		serviceName = "T7";
		characteristicUUID = "0000ffb2-0000-1000-8000-00805f9b34fb";
		BluetoothDevice device = getBuletoothDevice();
		if (device != null) {
			connectServiceDevice(device);
		} else {
			boolean bStartFlag = mBleAdapter.startDiscovery();
			if (bStartFlag == false) {
				activity.showDialog("onConnectBluetoothT7", "失败------------");
			}

			IntentFilter filter = new IntentFilter();
			filter.addAction(BluetoothDevice.ACTION_FOUND);
			filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
			filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
			filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
			activity.registerReceiver(searchDevices, filter);
		}
	}

	//蓝牙连接
	public void onOpenBluetooth(){
		// Tries to start discovery up to ten times, three seconds apart, blocking the calling
		// thread; bonded devices are connected over RFCOMM only when one attempt succeeds.
		mBleAdapter = BluetoothAdapter.getDefaultAdapter();
		if(mBleAdapter.isEnabled()==false)  	{
			activity.showDialog("onOpenBluetooth", "isEnabled------------");
			Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			activity.startActivity(enabler);
			mBleAdapter.enable();
		}

		// 最多尝试10次启动搜索
		int i = 0;
		// If every try fails, i reaches 10 after ten sleeps, about 30 seconds in all; a success
		// breaks with i below 10, which the check after the loop relies on.
		for (i = 0; i < 10; i++) {
			if (mBleAdapter.startDiscovery() == false) {
				System.out.println("BlueTooth, 尝试失败");
				activity.showDialog("onOpenBluetooth", "失败------------");
			} else {
				break;
			}
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if(i!=10){
			Object[] lstDevice = mBleAdapter.getBondedDevices().toArray();
			BluetoothDevice device = null;
			// Discovery slows RFCOMM connects down or makes them fail, so it ends before them.
			mBleAdapter.cancelDiscovery();
			// Each bonded device is tried in turn, and each classic connect overwrites btSocket,
			// so it ends up referring to the last device attempted.
			for (i = 0; i < lstDevice.length; i++) {
				device = (BluetoothDevice) lstDevice[i];
				connect(device);
			}

			IntentFilter filter = new IntentFilter();
			filter.addAction(BluetoothDevice.ACTION_FOUND);
			filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
			filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
			filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
			activity.registerReceiver(searchDevices, filter);

		}else{
			activity.showDialog("onOpenBluetooth", "搜索失败------------");
		}
	}

	//蓝牙断开
	public void onCloseBluetooth(){
		// Clearing mBC first makes onGetHidRemoteData refuse requests; a close failure on the
		// socket is shown but does not stop the BLE disconnect that follows.
		mBC = null;

		if (btSocket != null && btSocket.isConnected()) {
			try {
				btSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
				activity.showDialog("断开蓝牙", "失败: " + e.toString());
			}
		}

		if (mBLE != null) {
			mBLE.disconnect();
			mBLE.close();
		}

	}

	private BluetoothAdapter.LeScanCallback mLeScanCallback =
			new BluetoothAdapter.LeScanCallback() {
				@Override
				public void onLeScan(final BluetoothDevice device, int rssi,
									 byte[] scanRecord) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mLeDeviceListAdapter.addDevice(device);
							String name = device.getName();
							if (name.equals(serviceName)) {
								connectServiceDevice(device);
							}

							mLeDeviceListAdapter.notifyDataSetChanged();
						}
					});
				}
			};
	private LeDeviceListAdapter mLeDeviceListAdapter;

	/**
	 * Creates BluetoothLeClass and registers its four listeners only on the first call; every call
	 * then connects by address. The chain continues in the listeners: onConnect reports on,
	 * service discovery calls connectGattServices, and that sets mBC.
	 */
	private void connectServiceDevice(BluetoothDevice device) {

		if (mBLE == null) {
			mLeDeviceListAdapter = new LeDeviceListAdapter(activity);
			mBLE = new BluetoothLeClass(context);
			if (!mBLE.initialize()) {
				Log.e(TAG, "Unable to initialize Bluetooth");
				return;
			}

			mBLE.setOnServiceDiscoverListener(mOnServiceDiscover);
			mBLE.setOnDataAvailableListener(mOnDataAvailable);
			mBLE.setOnConnectListener(mOnServiceConnect);
			mBLE.setOnDisconnectListener(mOnServiceDisconnect);
		}
		mBLE.connect(device.getAddress(), false);
	}

	/**
	 * Does nothing unless the current target is the HID remote. Writes the first command and
	 * leaves the second to onCharacteristicWrite; it needs mBC, which exists only after service
	 * discovery found the characteristic.
	 */
	public  void onGetHidRemoteData() {
		if (serviceName.equals("Hid Remote")) {
			if (mBC == null || mBLE == null) {
				activity.showDialog("终端服务", "连接已断开，请重新连接！");
				return;
			}
			mBC.setValue("<sAo>");
			// Queued before the write, whose callback may come at once and sends it.
			mNextCommand = "<sAg>";
			mBLE.writeCharacteristic(mBC);
		}
	}

	/**
	 * Scans services in order and keeps the first characteristic whose UUID equals
	 * characteristicUUID, enabling notifications on it; the inner break plus the mBC check stop
	 * both loops at that match. mBC is cleared first, so a service list without the characteristic
	 * leaves it null.
	 */
	private void connectGattServices(List<BluetoothGattService> gattServices) {
		if (gattServices == null)
			return;
		mBC = null;
		for (BluetoothGattService gattService : gattServices) {
			//-----Service的字段信息-----//
			gattService.getType();
			Log.e(TAG, "-->service uuid:" + gattService.getUuid());
			//-----Characteristics的字段信息-----//
			List<BluetoothGattCharacteristic> gattCharacteristics =gattService.getCharacteristics();
			for (BluetoothGattCharacteristic  gattCharacteristic: gattCharacteristics) {
				Log.e(TAG, "---->char uuid:" + gattCharacteristic.getUuid());
				int property = gattCharacteristic.getProperties();
				Log.e(TAG, "---->char property:" + Utils.getCharPropertie(property));
				if (gattCharacteristic.getUuid().toString().equals(characteristicUUID)) {
					mBLE.setCharacteristicNotification(gattCharacteristic, true);
					mBC = gattCharacteristic;
					break;
				}
			}
			if (mBC != null) {
				break;
			}
		}
	}

	/**
	 * Devices named TotalStation take the HXD path; every other device, including one with a null
	 * name, takes the ZHD GPS path.
	 */
	private void connect(BluetoothDevice device) {
		if (device == null) {
			return;
		} else {
			if ("TotalStation".equals(device.getName())) {
				connectHXD_ATS_BT(device);
			} else {
				connectZHD_GPS_BT(device);
			}
		}
	}


	/**
	 * Sends a start command over RFCOMM and returns the reply text, or an empty string on failure
	 * or when nothing has arrived.
	 */
	private String connectIRXON_BT(BluetoothDevice device)
	  {
		byte[] buffer = new byte[1024];
		String data = "";
		String compareStr = "";
	    try
	    {
	    	if (btSocketIrxon == null || (!btSocketIrxon.isConnected())) {
	    		// Up to five connect tries, half a second apart; count reaches 0 only when no try
	    		// reported a connection. A connect that throws ends in the catch below instead.
	    		int count = 5;
		    	UUID uuid = UUID.fromString(SPP_UUID);
		      	btSocketIrxon = device.createRfcommSocketToServiceRecord(uuid);
		      	while (count > 0) {
		      		btSocketIrxon.connect();
		      		//总要停留一会
		      		try {
		      			Thread.sleep(500, 0);
		      		}
		      		catch (InterruptedException e) {
		      			e.printStackTrace();
		      			return "";
		      		}
		      		if (btSocketIrxon.isConnected()) {
		      			break;
		      		}
		      		count--;
		      	}
		      	if (count == 0) {
		      		return "";
		      	}
	    	}

	    	//发送指令(C067 03 0D 0A)
	    	InputStream input_ble = btSocketIrxon.getInputStream();
	    	OutputStream output_ble = btSocketIrxon.getOutputStream();
	    	if (output_ble != null) {
	    		byte[] start_cmd = {67,48,54,55,3,0x0d,0x0a};
	      		byte[] bs = {90,49,48,48,57,49,3,0x0d,0x0a};
	      		output_ble.write(start_cmd);
	      				//总要停留一会
	  	    	try {
	  	        		// Fixed wait before reading, because available() is checked only once and
	  	        		// an empty stream leaves the result empty.
	  	        		Thread.sleep(2000, 0);
	  	        	} catch (InterruptedException e) {
	  	        		e.printStackTrace();
	  	        	}
	      		//read status(06 30 30 36 03 0D 0A )(0x30 0x30 0x36)
	      		buffer = new byte[1024];
	      		compareStr = new String(new byte[]{0x06, 0x30, 0x30, 0x36,0x3,0x0d, 0x0a});
	      		// 读取蓝牙串口中的数据
	      		if(input_ble.available() > 0) { // 不能阻塞。
	      			int retLength = input_ble.read(buffer);
	      			String buf = new String(buffer, 0, retLength);	// 去掉后面保存上次数据的部分。
	      			// A first packet equal to the status reply means the data follows in a second
	      			// packet, read after another second; any other first packet is itself the
	      			// result.
	      			if (buf.compareTo(compareStr) == 0) {
		  				// 总要停留一会
		  	  	    	try {
		  	  	        	Thread.sleep(1000, 0);
		  	  	        } catch (InterruptedException e) {
		  	  	        	e.printStackTrace();
		  	  	        }
		  	  			//收到状态应答后，去读第二个包
		  		  		if(input_ble.available() > 0) { // 不能阻塞。
		  		  			retLength = input_ble.read(buffer);
		  		  			data = new String(buffer, 0, retLength);	// 去掉后面保存上次数据的部分。
		  		  		}
			      	} else {
			      		data = buf;
			      	}
		    	}
	    	}
	    }
	    catch (IOException e)
	    {
	      e.printStackTrace();
	      activity.showDialog("连接IRXON蓝牙", "失败: " + e.toString());
	      data = "";
	      // Only a socket that failed to connect is closed; the null-or-disconnected check above
	      // then makes the next call create a fresh one.
	      closeUnconnected(btSocketIrxon);
	    }
	    return data;
	  }


	/** Releases a socket whose connect failed; a connected one, of this or another device, stays. */
	private static void closeUnconnected(BluetoothSocket socket) {
		if (socket != null && !socket.isConnected()) {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Connects over RFCOMM and, once connected, starts a thread that shows each received chunk in
	 * a dialog.
	 */
	private void connectHXD_ATS_BT(BluetoothDevice device)
	  {
	    try
	    {
	    	UUID uuid = UUID.fromString(SPP_UUID);
	      btSocket = device.createRfcommSocketToServiceRecord(uuid);
	      btSocket.connect();
	      if (btSocket.isConnected()) {
	    	  activity.showDialog("连接蓝牙(HXD_ATS)", "连接: " + device.getName() + "成功");


	    	    InputStream input_ble = btSocket.getInputStream();
	    	    OutputStream output_ble = btSocket.getOutputStream(); 

	    	    if(output_ble!=null)
	    	    {
	    	    	// 启动蓝牙接受线程
	    	    	Thread bleThread = new Thread()
	    	    	{
	                    // Polls once a second and reads at most 256 bytes per pass, decoded as
	                    // GB2312; any exception, such as a read on a closed socket, ends the
	                    // thread after a dialog.
	                    public void run()
	                    {
	                    	byte[] buffer = new byte[256];
	        				String data;
	                		while(true) {
	                			try {
									if(input_ble.available() > 0) {
										int retLength = input_ble.read(buffer);
										data = new String(buffer, 0, retLength, "GB2312");
										if(data.isEmpty() == false) {
											activity.showDialog("蓝牙数据", data);
										}
									}
	                				Thread.sleep(1000, 0);
	                			}
	                			catch(Exception e) {
	                				activity.showDialog("断开蓝牙", "成功");
	                				break;
	                			}
	                		}
	                    }
	    	    	};
	    	    	bleThread.start();
	    	    }
	      }
	    }
	    catch (IOException e)
	    {
	      e.printStackTrace();
	      activity.showDialog("连接蓝牙", "失败: " + e.toString());
	      closeUnconnected(btSocket);
	    }
	  }
	
	/**
	 * Connects over RFCOMM, tells MainActivityGPS that Bluetooth is available, writes two commands
	 * 300 ms apart, then polls the replies into MainActivityGPS.parseData.
	 */
	private void connectZHD_GPS_BT(BluetoothDevice device)
	  {
	    try
	    {
	    	UUID uuid = UUID.fromString(SPP_UUID);
	      btSocket = device.createRfcommSocketToServiceRecord(uuid);
	      btSocket.connect();
	      if (btSocket.isConnected()) {
	    	  activity.showDialog("连接蓝牙(ZHD_GPS)", "连接: " + device.getName() + "成功");
	    	  MainActivityGPS.enableBluetooth();

	    	    InputStream input_ble = btSocket.getInputStream();
	    	    OutputStream output_ble = btSocket.getOutputStream(); 

	    	    if(output_ble!=null)
	    	    {
	    	    	// 发送指令
	    	    	byte[] close_cmd = {2,0,100,13,0,0,0,3,0,1,0,7,4,(byte)255,0,0,0,127,3};
	    	    	byte[] request_cmd = {2,0,100,13,0,0,0,3,0,1,0,7,4,38,0,3,0,-87,3};
	    	    	output_ble.write(close_cmd);
	    	    	try {
	    	    		Thread.sleep(300, 0);
	    	    	} catch (InterruptedException e) {
	    	    		e.printStackTrace();
	    	    	}
	    	    	output_ble.write(request_cmd);
	    	    	
	    	    	// 启动蓝牙接受线程
	    	    	Thread bleThread = new Thread()
	    	    	{
	                    // Same polling as the HXD thread, but each chunk goes to the parser
	                    // instead of a dialog.
	                    public void run()
	                    {
	                    	byte[] buffer = new byte[256];
	        				String data;
	                		while(true) {
	                			try {
									if(input_ble.available() > 0) {
										int retLength = input_ble.read(buffer);
										data = new String(buffer, 0, retLength, "GB2312");
										MainActivityGPS.parseData(data);
									}
	                				Thread.sleep(1000, 0);
	                			}
	                			catch(Exception e) {
	                				activity.showDialog("断开蓝牙", "成功");
	                				break;
	                			}
	                		}
	                    }
	    	    	};
	    	    	bleThread.start();
	    	    }
	      }
	    }
	    catch (IOException e)
	    {
	      e.printStackTrace();
	      activity.showDialog("连接蓝牙", "失败: " + e.toString());
	      closeUnconnected(btSocket);
	    }
	  }

	private BluetoothLeClass.OnServiceDiscoverListener mOnServiceDiscover = new BluetoothLeClass.OnServiceDiscoverListener() {
		@Override
		public void onServiceDiscover(BluetoothGatt gatt) {
			// Runs after BluetoothLeClass has discovered services; this is the step that sets mBC.
			connectGattServices(mBLE.getSupportedGattServices());
		}
	};
	private BluetoothLeClass.OnConnectListener mOnServiceConnect = new BluetoothLeClass.OnConnectListener() {
		@Override
		public void onConnect(BluetoothGatt gatt) {
			onBluetoothStatusChanged("on");
			activity.showDialog("终端服务", "连接成功！");
			// mBC stays null until service discovery sets it again, so requests made between
			// connect and discovery are refused.
			mBC = null;
		}
	};
	private BluetoothLeClass.OnDisconnectListener mOnServiceDisconnect = new BluetoothLeClass.OnDisconnectListener() {
		@Override
		public void onDisconnect(BluetoothGatt gatt) {
			onBluetoothStatusChanged("off");
			activity.showDialog("终端服务", "连接断开！");
			// With mBC cleared, onGetHidRemoteData reports the lost connection instead of writing.
			mBC = null;
		}
	};

	private BluetoothLeClass.OnDataAvailableListener mOnDataAvailable = new BluetoothLeClass.OnDataAvailableListener() {
		/**
		 * BLE终端数据被读的事件
		 */
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
										 BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
			    // Reads are only logged as hex; readings reach native code through the write
			    // callback instead.
			    String sValue = Utils.bytesToHexString(characteristic.getValue());
				Log.e(TAG,
						"onCharRead " + gatt.getDevice().getName()
								+ " read "
								+ characteristic.getUuid().toString() + " -> "
								+ sValue);
			}
		}

		/**
		 * BLE终端数据被写的事件
		 */
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
										  BluetoothGattCharacteristic characteristic) {
			// Turns the value just written into a reading, chosen by serviceName.
			String sValue = new String(characteristic.getValue());
			if (serviceName.equals("Hid Remote")) {
				// For the HID remote, a non-empty result is passed on; an empty one lets the
				// queued second command be sent, and only once, because mNextCommand is cleared
				// afterwards.
				String sDI = Utils.getLengthFromRawData(sValue);
				if (sDI.length() > 0) {
					onRidRemoteDataChanged(sDI);
				} else if (mNextCommand.length() > 0) {
					if (mBC == null || mBLE == null) { return;};

					mBC.setValue(mNextCommand);
					mBLE.writeCharacteristic(mBC);
					mNextCommand = "";
				}
			} else if (serviceName.equals("T7")) {
				String sDI = "";
				// T7 values are split on m and the first part is scaled by 1000: 2.5m gives 2.5,
				// then 2500. The int cast truncates, a non-numeric first part leaves sDI empty so
				// nothing is sent, and a value made only of m characters splits into no parts.
				String[] sData = sValue.split("m");
				if (sData.length > 0) {
					double dNumber = 0;
					try {
						dNumber = Double.valueOf(sData[0]);
						sDI = String.format("%d", (int)(dNumber * 1000));
					} catch (NumberFormatException e) {}

					if (!sDI.isEmpty()) {
						onRidRemoteDataChanged(sDI);
					}
				}
			}
		}
	};

	/**
	 * Handles discovery broadcasts: a found device named serviceName stops discovery and is
	 * connected on the UI thread, while bond state changes are received but not acted on.
	 * Exceptions are logged and dropped.
	 */
	private BroadcastReceiver searchDevices = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = null;
			if(intent==null)return;
			action = intent.getAction();
			try {
				final BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (device != null) {
					if (BluetoothDevice.ACTION_FOUND.equals(action)) {
						String sN = device.getName();
						if (sN != null && sN.isEmpty() == false
								&& sN.equals(serviceName)) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mBleAdapter.cancelDiscovery();
									connectServiceDevice(device);
								}
							});
						}
					} else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED
							.equals(action)) {
						switch (device.getBondState()) {
							case BluetoothDevice.BOND_BONDING:
							case BluetoothDevice.BOND_BONDED:
							case BluetoothDevice.BOND_NONE:
							default:
								break;
						}
					}
				}
			} catch (Exception e) {
				Log.i(TAG, e.getMessage());
			}
		}
	};

	/**
	 * Characteristic used for writes; null until service discovery, and cleared on connect,
	 * disconnect and close.
	 */
	private BluetoothGattCharacteristic mBC = null;
	/**
	 * Second HID command, queued by onGetHidRemoteData and sent by the write callback; empty when
	 * none is pending.
	 */
	private String mNextCommand = "";
}
