/*
 * Runs as a bound service whose lifetime spans one scanner connection. onCreate registers a
 * receiver and searches for a device. The receiver reacts to the permission answer and to attach
 * and detach events, and onDestroy closes the port and unregisters. ProcuraDispositivo, AbrePorta
 * and FechaPorta share the device, connection and serialPort fields, and AbrePorta first closes
 * any previous port, so at most one port is open. The screen learns the state only from the
 * package-restricted broadcasts sent by Avisa.
 */
package pt.elsif.avvendedor;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;

/**
 * Reads the USB serial barcode scanner (setting "UsaScannerCom" = 1) for the invoice line
 * screen, through the felhr UsbSerial library. It looks for a supported USB serial device, asks
 * Android for permission to use it, opens it (9600 baud, 8N1, no flow control) and hands every
 * block of bytes read to the handler set by the bound screen as message what 0 with the byte[]
 * as obj. The state goes out as the broadcasts "com.felhr.usbservice.*" the screen listens to.
 */
public class UsbService extends Service {

	/**
	 * The screen must filter on these exact action strings.
	 */
	private static final String ACTION_USB_PERMISSION_GRANTED = "com.felhr.usbservice.USB_PERMISSION_GRANTED";
	private static final String ACTION_USB_PERMISSION_NOT_GRANTED = "com.felhr.usbservice.USB_PERMISSION_NOT_GRANTED";
	private static final String ACTION_NO_USB = "com.felhr.usbservice.NO_USB";
	private static final String ACTION_USB_DISCONNECTED = "com.felhr.usbservice.USB_DISCONNECTED";
	private static final String ACTION_USB_NOT_SUPPORTED = "com.felhr.usbservice.USB_NOT_SUPPORTED";
	/**
	 * Internal action for the permission answer. It comes back to usbReceiver through the
	 * PendingIntent made in ProcuraDispositivo.
	 */
	private static final String ACTION_USB_PERMISSION = "pt.elsif.avvendedor.USB_PERMISSION";
	private static final int BAUD_RATE = 9600;

	/** True while the service is running, so the screen starts it only once. */
	public static boolean SERVICE_CONNECTED = false;

	private final IBinder binder = new UsbBinder();

	private UsbManager usbManager;
	private UsbDevice device;
	private UsbDeviceConnection connection;
	private UsbSerialDevice serialPort;
	/**
	 * Read by mCallback on the library's reading side and written by setHandler. It is null until
	 * the bound screen sets it, and bytes read before then are dropped.
	 */
	private Handler mHandler;

	/** What the bound screen gets back from bindService. */
	public class UsbBinder extends Binder {
		public UsbService getService() {
			return UsbService.this;
		}
	}

	/** The bytes read go to this handler (message 0, obj = byte[]). */
	public void setHandler(Handler handler) {
		mHandler = handler;
	}

	private final UsbSerialInterface.UsbReadCallback mCallback = new UsbSerialInterface.UsbReadCallback() {
		@Override
		public void onReceivedData(byte[] data) {
			// Copied to a local so the null check and the send use the same handler even if
			// setHandler changes it in between.
			Handler h = mHandler;
			if (h != null && data != null && data.length > 0)
				h.obtainMessage(0, data).sendToTarget();
		}
	};

	private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			String accao = intent.getAction();
			if (ACTION_USB_PERMISSION.equals(accao)) {
				boolean concedida = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
				// The answer counts only while a device is remembered. ProcuraDispositivo resets
				// device to null when it finds none.
				if (concedida && device != null) {
					Avisa(ACTION_USB_PERMISSION_GRANTED);
					AbrePorta();
				} else {
					Avisa(ACTION_USB_PERMISSION_NOT_GRANTED);
				}
			} else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(accao)) {
				// A new device is looked for only when no port is open, so plugging in another
				// device does not replace a working one.
				if (serialPort == null) ProcuraDispositivo();
			} else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(accao)) {
				// Any USB detach, not only the scanner's, reports a disconnection and closes the
				// port.
				Avisa(ACTION_USB_DISCONNECTED);
				FechaPorta();
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before the search, so the service counts as running even when no device is found.
		SERVICE_CONNECTED = true;
		usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);

		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_USB_PERMISSION);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		// From Android 13 a runtime receiver must state whether it is exported. Not exported still
		// receives the system's attach and detach broadcasts and this package's own permission
		// answer.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(usbReceiver, filter);

		// Searches at once, so a scanner plugged in before the service started is found.
		ProcuraDispositivo();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The system does not restart the service after killing it; binding keeps it alive.
		return Service.START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The port is closed before the receiver goes. The empty catch ignores the exception
		// unregisterReceiver throws for a receiver that is not registered.
		FechaPorta();
		try {
			unregisterReceiver(usbReceiver);
		} catch (Exception e) {
		}
		SERVICE_CONNECTED = false;
	}

	/**
	 * Takes the first attached device the library supports and asks permission to use it; says
	 * NO_USB when there is none.
	 */
	private void ProcuraDispositivo() {
		// Reset first, so a device from an earlier search never survives a search that finds none.
		device = null;
		if (usbManager != null) {
			// getDeviceList is a map with no set order, so with several supported devices the one
			// taken is not fixed.
			for (UsbDevice d : usbManager.getDeviceList().values()) {
				if (UsbSerialDevice.isSupported(d)) {
					device = d;
					break;
				}
			}
		}
		if (device == null) {
			Avisa(ACTION_NO_USB);
			return;
		}
		// With permission already held the port opens at once, without a round trip through
		// usbReceiver.
		if (usbManager.hasPermission(device)) {
			Avisa(ACTION_USB_PERMISSION_GRANTED);
			AbrePorta();
			return;
		}
		Intent pedido = new Intent(ACTION_USB_PERMISSION);
		pedido.setPackage(getPackageName());
		// The system adds the answer to the intent, so it must stay mutable.
		int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
		// The answer arrives later in usbReceiver as ACTION_USB_PERMISSION with
		// EXTRA_PERMISSION_GRANTED.
		usbManager.requestPermission(device, PendingIntent.getBroadcast(this, 0, pedido, flags));
	}

	/** Opens the device and starts reading; says USB_NOT_SUPPORTED when it cannot be opened. */
	private void AbrePorta() {
		// Closes any open port first, so reopening never leaves an earlier connection open.
		FechaPorta();
		connection = usbManager.openDevice(device);
		serialPort = connection == null ? null : UsbSerialDevice.createUsbSerialDevice(device, connection);
		// A device the library cannot drive and an open() that fails are handled alike: everything
		// is released and USB_NOT_SUPPORTED is sent.
		if (serialPort == null || !serialPort.open()) {
			serialPort = null;
			if (connection != null) connection.close();
			connection = null;
			Avisa(ACTION_USB_NOT_SUPPORTED);
			return;
		}
		serialPort.setBaudRate(BAUD_RATE);
		serialPort.setDataBits(UsbSerialInterface.DATA_BITS_8);
		serialPort.setStopBits(UsbSerialInterface.STOP_BITS_1);
		serialPort.setParity(UsbSerialInterface.PARITY_NONE);
		serialPort.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF);
		// Starts reading in the background; every block goes through mCallback.
		serialPort.read(mCallback);
	}

	/**
	 * Both fields are cleared, so calling it again does nothing.
	 */
	private void FechaPorta() {
		if (serialPort != null) {
			serialPort.close();
			serialPort = null;
		}
		if (connection != null) {
			connection.close();
			connection = null;
		}
	}

	private void Avisa(String accao) {
		Intent intent = new Intent(accao);
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}
}
