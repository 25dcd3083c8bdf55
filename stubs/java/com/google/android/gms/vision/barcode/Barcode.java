// Stand-in for com.google.android.gms.vision.barcode.Barcode of Google Play services vision (a
// camera barcode scanner, not available here): one detected code.
package com.google.android.gms.vision.barcode;

/** One detected barcode. */
public class Barcode {

	/** Format mask: every barcode format. */
	public static final int ALL_FORMATS = 0;

	/** The barcode's value as text. */
	public String displayValue;
}
