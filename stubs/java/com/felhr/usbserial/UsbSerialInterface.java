// Stand-in for com.felhr.usbserial.UsbSerialInterface of the felhr UsbSerial library (a USB
// serial device, not available here): the line settings and the read-callback interface the app uses.
package com.felhr.usbserial;

/** USB serial port interface. */
public interface UsbSerialInterface {
	int DATA_BITS_8 = 8;
	int STOP_BITS_1 = 1;
	int PARITY_NONE = 0;
	int FLOW_CONTROL_OFF = 0;

	/** Receives the bytes read from the port. */
	interface UsbReadCallback {
		void onReceivedData(byte[] data);
	}
}
