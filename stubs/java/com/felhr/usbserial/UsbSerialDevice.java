// Stand-in for com.felhr.usbserial.UsbSerialDevice of the felhr UsbSerial library (a USB serial
// device, not available here). No serial chip driver exists on this host, so no device is
// supported and createUsbSerialDevice gives none.
package com.felhr.usbserial;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

/** A serial port on a USB device. */
public abstract class UsbSerialDevice implements UsbSerialInterface {

	/** The serial port of the device, or null when no driver supports it. */
	public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
		return null;
	}

	/** Whether a driver supports the device. */
	public static boolean isSupported(UsbDevice device) {
		// Always false here, whereas the library's isSupported checks the device against the
		// serial chips it drives.
		return false;
	}

	public abstract boolean open();
	public abstract void close();
	public abstract void setBaudRate(int baudRate);
	public abstract void setDataBits(int dataBits);
	public abstract void setStopBits(int stopBits);
	public abstract void setParity(int parity);
	public abstract void setFlowControl(int flowControl);
	public abstract int read(UsbReadCallback callback);
}
