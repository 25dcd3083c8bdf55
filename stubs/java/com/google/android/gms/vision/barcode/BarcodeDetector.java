// Stand-in for com.google.android.gms.vision.barcode.BarcodeDetector of Google Play services
// vision (a camera barcode scanner, not available here). With no camera it detects nothing.
package com.google.android.gms.vision.barcode;

import android.content.Context;

import com.google.android.gms.vision.Detector;

/** Detects barcodes in camera frames. */
public class BarcodeDetector extends Detector<Barcode> {

	private BarcodeDetector() {
	}

	/** Builds a BarcodeDetector. */
	public static class Builder {

		public Builder(Context context) {
		}

		/** Formats to look for (a Barcode format mask); with no camera nothing is looked for. */
		public Builder setBarcodeFormats(int formats) {
			// The mask is discarded, whereas Google's Builder hands it on to the detector it
			// builds.
			return this;
		}

		public BarcodeDetector build() {
			return new BarcodeDetector();
		}
	}
}
