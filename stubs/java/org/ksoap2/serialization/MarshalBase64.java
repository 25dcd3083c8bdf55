// Stand-in for org.ksoap2.serialization.MarshalBase64 of ksoap2-android (not obtainable here):
// registering it lets an envelope send byte[] values as base64Binary.
package org.ksoap2.serialization;

/** Lets an envelope serialize byte[] values as base64. */
public class MarshalBase64 {

	public void register(SoapSerializationEnvelope envelope) {
		// In this stub, registering only lets write() send byte[] values. The ksoap2 register also
		// maps base64Binary to byte[], so that replies of that type are read back as byte arrays.
		envelope.m_base64 = true;
	}
}
