// Stand-in for org.ksoap2.serialization.PropertyInfo of ksoap2-android (not obtainable here):
// one named parameter of a SOAP request.
package org.ksoap2.serialization;

/** One named parameter of a SoapObject. */
public class PropertyInfo {

	String m_name;
	Object m_value;

	public void setName(String name) { m_name = name; }

	public void setValue(Object value) { m_value = value; }
}
