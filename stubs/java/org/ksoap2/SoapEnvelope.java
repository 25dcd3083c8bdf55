// Stand-in for org.ksoap2.SoapEnvelope of ksoap2-android (not obtainable here): only the SOAP
// version constant the app uses.
package org.ksoap2;

/** SOAP envelope versions. */
public class SoapEnvelope {

	/** SOAP 1.1, the only version the app sends. */
	public static final int VER11 = 110;
}
