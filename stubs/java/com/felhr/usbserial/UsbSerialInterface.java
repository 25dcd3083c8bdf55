// Stand-in for com.felhr.usbserial.UsbSerialInterface of the felhr UsbSerial library (a USB
// serial device, not available here): only the read-callback interface the app implements.
package com.felhr.usbserial;

/** USB serial port interface. */
public interface UsbSerialInterface {

	/** Receives the bytes read from the port. */
	interface UsbReadCallback {
		void onReceivedData(byte[] data);
	}
}
