// Stand-in for org.kobjects.base64.Base64 (bundled with ksoap2-android, not obtainable here):
// base64 decoding of the text replies of the back-office service.
package org.kobjects.base64;

/** Base64 decoding. */
public class Base64 {

	/** Decodes base64 text; line breaks and other characters outside the alphabet are skipped. */
	public static byte[] decode(String s) {
		return java.util.Base64.getMimeDecoder().decode(s);
	}
}
