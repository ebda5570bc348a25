/*
 * Tests drive BluetoothUtils and MainActivityGPS against Robolectric's Bluetooth shadows, with one
 * device per test. Socket devices get their replies queued in the shadow socket's input feeder,
 * before or while the app reads, and the app's commands are read back from its output sink. GATT
 * devices get a service offered on connection, and their replies are pushed through the app's own
 * GATT callback. Results are checked as the calls NativeEngine records, or as the latest alert
 * dialog's text read after idling the main looper. Two tests run a second thread as the device to
 * time its answers against the app's blocking calls.
 */
package com.alneria.Frgsys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import com.alneria.host.NativeEngine;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;

/**
 * activity and awaitCall come from AppTestBase; awaitCall takes a call prefix and a timeout in
 * milliseconds, and a miss shows up as null in assertNotNull.
 */
public class BluetoothTest extends AppTestBase {
	/**
	 * Every test uses this one address, so the device the app finds, its socket and the GATT
	 * connection notified in connectGatt all belong to the same remote device.
	 */
	private static final String ADDRESS = "00:11:22:33:44:55";
	/**
	 * Primary service that offer puts the test's characteristic into; only the characteristic UUID
	 * changes between the GATT tests.
	 */
	private static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");

	/**
	 * Enables the shadow adapter on every call, so Bluetooth is on whichever helper or test asks
	 * first.
	 */
	private BluetoothAdapter adapter() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		return adapter;
	}

	/**
	 * Replaces the bonded set with just this device, so the app finds exactly one paired device,
	 * carrying the given name.
	 */
	private BluetoothDevice bonded(String name) {
		BluetoothDevice device = adapter().getRemoteDevice(ADDRESS);
		shadowOf(device).setName(name);
		shadowOf(adapter()).setBondedDevices(new HashSet<BluetoothDevice>(Arrays.asList(device)));
		return device;
	}

	/**
	 * The tests rely on the shadow device giving back the same socket whatever UUID is asked for:
	 * data fed through it here must reach the socket the app opens later.
	 */
	private static ShadowBluetoothSocket socketOf(BluetoothDevice device) throws Exception {
		BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
		return shadowOf(socket);
	}

	/**
	 * Takes exactly n bytes in order; a -1 from an ended stream is stored as (byte) -1 and shows
	 * up as a mismatch in the array comparison.
	 */
	private static byte[] read(InputStream in, int n) throws Exception {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) {
			b[i] = (byte) in.read();
		}
		return b;
	}

	/**
	 * Idling the main looper first lets dialogs posted by the app's background work appear before
	 * the latest one is taken.
	 */
	private static String latestDialogMessage() {
		ShadowLooper.idleMainLooper();
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void openBluetoothSendsGpsCommandsAndReadsItsPositions() throws Exception {
		BluetoothDevice gps = bonded("GPS-1");
		ShadowBluetoothSocket socket = socketOf(gps);
		// Both sentences are queued before the app connects, so they are waiting as soon as it
		// starts reading.
		socket.getInputStreamFeeder().write(("$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47\r\n"
				+ "$GPGGA,123520,2232.500,S,04312.000,W,1,08,0.9,10.0,M,,M,*48\r\n").getBytes(StandardCharsets.US_ASCII));

		BluetoothUtils.openBluetooth();

		// The app's writes collect in this sink and are read in order; both 19-byte commands must
		// match exactly before any position is awaited.
		InputStream sent = socket.getOutputStreamSink();
		assertArrayEquals(new byte[] {2, 0, 100, 13, 0, 0, 0, 3, 0, 1, 0, 7, 4, (byte) 255, 0, 0, 0, 127, 3}, read(sent, 19));
		assertArrayEquals(new byte[] {2, 0, 100, 13, 0, 0, 0, 3, 0, 1, 0, 7, 4, 38, 0, 3, 0, -87, 3}, read(sent, 19));
		String fix = awaitCall("onGpsLocationChanged", 5000);
		assertNotNull(fix);
		// v[0] is the call name, then latitude, longitude and altitude: 4807.038 N is 48 + 7.038 /
		// 60 = 48.1173, and 01131.000 E is 11 + 31 / 60 = 11.516667.
		String[] v = fix.split(" ");
		assertEquals(48.1173, Double.parseDouble(v[1]), 1e-6);
		assertEquals(11.516667, Double.parseDouble(v[2]), 1e-6);
		assertEquals(545.4, Double.parseDouble(v[3]), 1e-9);

		// A later, shorter burst: only its own fix reaches native code, nothing left from the first.
		assertNotNull(awaitCall("onGpsLocationChanged -22.54", 5000));
		// The second sentence, 2232.500 S, gave -(22 + 32.5 / 60) = -22.5417, matched by its
		// prefix; clearing the record here leaves only what the next sentence causes.
		NativeEngine.reset();
		// 5130.000 N is 51 + 30 / 60 = 51.5, and 00007.500 W is -(7.5 / 60) = -0.125.
		socket.getInputStreamFeeder().write("$GPGGA,1,5130.000,N,00007.500,W,1,05,,11*53\r\n".getBytes(StandardCharsets.US_ASCII));
		assertNotNull(awaitCall("onGpsLocationChanged 51.5 -0.125", 5000));
		// The pause gives the app time to make any further call from leftover bytes; a single
		// recorded call means this sentence was reported once, with nothing from the longer
		// earlier ones.
		Thread.sleep(1500);
		assertEquals(1, NativeEngine.calls().size());
	}

	@Test
	public void openBluetoothShowsWhatTheTotalStationSends() throws Exception {
		BluetoothDevice station = bonded("TotalStation");
		ShadowBluetoothSocket socket = socketOf(station);
		socket.getInputStreamFeeder().write("HD 45.1230 VD 90.0000\r\n".getBytes(StandardCharsets.US_ASCII));

		BluetoothUtils.openBluetooth();
		// The dialog shows the received text unchanged, line end included.
		assertEquals("HD 45.1230 VD 90.0000\r\n", awaitDialog("HD 45.1230"));

		// A later, shorter reading shows alone, with nothing left from the first.
		socket.getInputStreamFeeder().write("HD 46.0000".getBytes(StandardCharsets.US_ASCII));
		// Sent without a line end, yet shown whole and without the tail of the longer first
		// reading.
		assertEquals("HD 46.0000", awaitDialog("HD 46.0000"));
	}

	@Test
	public void openBluetoothEndsDiscoveryBeforeItConnects() throws Exception {
		final BluetoothAdapter adapter = adapter();
		final BluetoothDevice station = bonded("TotalStation");
		final ShadowBluetoothSocket socket = socketOf(station);
		// Holds the app inside connect until unblockConnect, giving the second thread a moment
		// when the app is known to be connecting.
		socket.blockConnect();
		final Thread app = Thread.currentThread();
		final boolean[] discoveringWhileConnecting = new boolean[1];
		Thread device = new Thread() {
			@Override
			public void run() {
				try {
					// The app waits in connect: its socket is connecting and its thread parked.
					while (!station.createRfcommSocketToServiceRecord(UUID.randomUUID()).isConnected()
							|| app.getState() != Thread.State.WAITING) {
						Thread.sleep(5);
					}
					// Read only while the app is parked in connect, so it records the adapter's
					// state during the connection attempt itself.
					discoveringWhileConnecting[0] = adapter.isDiscovering();
					// Without this, the app's connect never returns and device.join below waits
					// forever.
					socket.unblockConnect();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		};
		device.start();

		BluetoothUtils.openBluetooth();
		device.join();
		assertFalse(discoveringWhileConnecting[0]);
	}

	/**
	 * Polls every 50 ms for up to 5 s and returns the latest message even on timeout, so a miss
	 * fails the caller's assertEquals with the text actually shown.
	 */
	private static String awaitDialog(String prefix) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (!latestDialogMessage().startsWith(prefix) && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		return latestDialogMessage();
	}

	@Test
	public void irxonReturnsItsFirstPacket() throws Exception {
		BluetoothDevice irxon = bonded("irxon");
		ShadowBluetoothSocket socket = socketOf(irxon);
		// Queued before the call, so the first packet the app reads is the data itself.
		socket.getInputStreamFeeder().write("P 1.234".getBytes(StandardCharsets.US_ASCII));

		assertEquals("P 1.234", BluetoothUtils.connectBluetoothAndReturn());
		// The sink holds the app's seven-byte command, compared byte for byte.
		assertArrayEquals(new byte[] {67, 48, 54, 55, 3, 0x0d, 0x0a}, read(socket.getOutputStreamSink(), 7));
	}

	@Test
	public void irxonReturnsTheSecondPacketAfterAStatusAcknowledgement() throws Exception {
		BluetoothDevice irxon = bonded("irxon");
		final ShadowBluetoothSocket socket = socketOf(irxon);
		Thread device = new Thread() {
			@Override
			public void run() {
				try {
					// Waits for the app's seven-byte command, so the acknowledgement answers it
					// rather than arriving before it.
					while (socket.getOutputStreamSink().available() < 7) {
						Thread.sleep(10);
					}
					socket.getInputStreamFeeder().write(new byte[] {0x06, 0x30, 0x30, 0x36, 0x3, 0x0d, 0x0a});
					socket.getInputStreamFeeder().flush();
					// The app reads the acknowledgement 2 s after its command and the data 1 s later.
					Thread.sleep(2500);
					// 2.5 s falls between the two reads timed in the comment above: after the
					// acknowledgement is taken and before the data read.
					socket.getInputStreamFeeder().write("P 5.678".getBytes(StandardCharsets.US_ASCII));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		};
		device.start();

		// The acknowledgement is not returned; only the packet after it is.
		assertEquals("P 5.678", BluetoothUtils.connectBluetoothAndReturn());
		device.join();
	}

	/** A GATT service holding the characteristic, as the device offers it once connected. */
	private static BluetoothGattCharacteristic offer(BluetoothDevice device, String uuid) {
		final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		final BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(UUID.fromString(uuid),
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_WRITE);
		// The client configuration descriptor lets the app enable notifications, which the HID
		// test checks through the bytes written last.
		ch.addDescriptor(new BluetoothGattDescriptor(BluetoothLeClass.CLIENT_CHARACTERISTIC_CONFIG,
				BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(ch);
		// Runs when the app opens a GATT connection to this device, so the service is
		// discoverable, and notification allowed, only on the app's own connection.
		shadowOf(device).setGattConnectionInterceptor(gatt -> {
			shadowOf(gatt).addDiscoverableService(service);
			shadowOf(gatt).allowCharacteristicNotification(ch);
		});
		return ch;
	}

	private static BluetoothGatt connectGatt(BluetoothDevice device) {
		// Idling lets the app's connectGatt run; exactly one connection must exist.
		ShadowLooper.idleMainLooper();
		assertEquals(1, shadowOf(device).getBluetoothGatts().size());
		BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
		// Reports the connection as made, then idles again so the app's service discovery and
		// descriptor write happen before returning.
		shadowOf(gatt).notifyConnection(ADDRESS);
		ShadowLooper.idleMainLooper();
		return gatt;
	}

	private static void notify(BluetoothGatt gatt, BluetoothGattCharacteristic ch, String reply) {
		// Set first because the app reads the value from the characteristic inside the callback.
		ch.setValue(reply);
		ShadowBluetoothGatt shadow = shadowOf(gatt);
		// Calls the app's own callback directly, then idles so any work it posts runs before the
		// test checks.
		shadow.getGattCallback().onCharacteristicChanged(gatt, ch);
		ShadowLooper.idleMainLooper();
	}

	private static String written(BluetoothGatt gatt) {
		return new String(shadowOf(gatt).getLatestWrittenBytes(), StandardCharsets.US_ASCII);
	}

	@Test
	public void hidRemoteSendsBothCommandsAndReportsTheLength() {
		BluetoothDevice remote = bonded("Hid Remote");
		BluetoothGattCharacteristic ch = offer(remote, "0000fff4-0000-1000-8000-00805f9b34fb");

		BluetoothUtils.connectBluetoothHidRemote();
		BluetoothGatt gatt = connectGatt(remote);
		assertEquals(Arrays.asList("onBluetoothStatusChanged on"), NativeEngine.calls());
		// The last write after connecting is the notification-enable value to the descriptor.
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());

		BluetoothUtils.getBluetoothHidRemoteData();
		// The first command is written at once, the second only after the looper is idled, so it
		// goes out from posted work.
		assertEquals("<sAo>", written(gatt));
		ShadowLooper.idleMainLooper();
		assertEquals("<sAg>", written(gatt));

		// D12.345m comes back as 12.345: the leading letter and the unit are dropped.
		notify(gatt, ch, "D12.345m");
		assertEquals("onRidRemoteDataChanged 12.345", NativeEngine.calls().get(1));

		// The second command went out once: a later echo of the first sends nothing more.
		notify(gatt, ch, "<sAo>");
		// The characteristic still holds the echo, so nothing was written into it after the echo
		// arrived.
		assertEquals("<sAo>", ch.getStringValue(0));
		assertEquals(2, NativeEngine.calls().size());
	}

	@Test
	public void hidRemoteFoundByDiscoveryIsConnected() {
		BluetoothDevice remote = adapter().getRemoteDevice(ADDRESS);
		shadowOf(remote).setName("Hid Remote");
		offer(remote, "0000fff4-0000-1000-8000-00805f9b34fb");

		BluetoothUtils.connectBluetoothHidRemote();
		// With no bonded device, the app searches and shows a dialog naming the device it looks
		// for.
		assertTrue(latestDialogMessage().contains("Hid Remote"));

		// A discovery broadcast carrying the device leads the app to open GATT, which connectGatt
		// then finds.
		Intent found = new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, remote);
		activity.sendBroadcast(found);
		connectGatt(remote);
		assertEquals(Arrays.asList("onBluetoothStatusChanged on"), NativeEngine.calls());
	}

	@Test
	public void t7ReportsMillimetresAndIgnoresTextThatIsNoNumber() {
		BluetoothDevice t7 = bonded("T7");
		BluetoothGattCharacteristic ch = offer(t7, "0000ffb2-0000-1000-8000-00805f9b34fb");

		BluetoothUtils.connectBluetoothT7();
		BluetoothGatt gatt = connectGatt(t7);

		// Er01 is not a number and records nothing; 2.5m is 2.5 × 1000 = 2500 millimetres.
		notify(gatt, ch, "Er01");
		notify(gatt, ch, "2.5m");
		assertEquals(Arrays.asList("onBluetoothStatusChanged on", "onRidRemoteDataChanged 2500"), NativeEngine.calls());
	}

	@Test
	public void closeBluetoothEndsTheConnectionAndLaterRequestsAreRefused() {
		BluetoothDevice remote = bonded("Hid Remote");
		offer(remote, "0000fff4-0000-1000-8000-00805f9b34fb");
		BluetoothUtils.connectBluetoothHidRemote();
		BluetoothGatt gatt = connectGatt(remote);

		BluetoothUtils.closeBluetooth();
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("onBluetoothStatusChanged on", "onBluetoothStatusChanged off"), NativeEngine.calls());
		assertTrue(shadowOf(gatt).isClosed());

		BluetoothUtils.getBluetoothHidRemoteData();
		// After closing, a data request shows the disconnected message instead of writing.
		assertEquals("连接已断开，请重新连接！", latestDialogMessage());
	}

	@Test
	public void gpsSentencesWithABadChecksumOrNoFixAreSkipped() throws Exception {
		MainActivityGPS.enableBluetooth();
		// Only one of the five pieces is reported: a fragment without a sentence start, a GGA with
		// fix quality 0, two sentences differing only in checksum (at most one can match), and one
		// cut short by zero bytes.
		MainActivityGPS.parseData("0,M,,*47\r\n"
				+ "$GPGGA,080001,3351.000,S,15112.000,W,0,00,,,M,,M,,*59\r\n"
				+ "$GNGGA,080000,3351.000,S,15112.000,W,1,07,1.0,12.5,M,,M,,*76\r\n"
				+ "$GNGGA,080000,3351.000,S,15112.000,W,1,07,1.0,12.5,M,,M,,*77\r\n"
				+ "$GPGGA,0800\0\0\0");
		assertEquals(1, NativeEngine.calls().size());
		String[] v = NativeEngine.calls().get(0).split(" ");
		// 3351.000 S is -(33 + 51 / 60) = -33.85, and 15112.000 W is -(151 + 12 / 60) = -151.2.
		assertEquals(-33.85, Double.parseDouble(v[1]), 1e-9);
		assertEquals(-151.2, Double.parseDouble(v[2]), 1e-9);
		assertEquals(12.5, Double.parseDouble(v[3]), 1e-9);
		// The accepted sentence's empty fields must not turn into NaN in the call.
		assertFalse(NativeEngine.calls().get(0).contains("NaN"));
	}
}
