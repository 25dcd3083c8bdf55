// Stand-in for org.ksoap2.serialization.SoapObject of ksoap2-android (not obtainable here):
// the operation element of a request, with its parameters in the order they were added.
package org.ksoap2.serialization;

import java.util.ArrayList;

/** The operation element of a SOAP request. */
public class SoapObject {

	final String m_namespace;
	final String m_name;
	final ArrayList<PropertyInfo> m_propriedades = new ArrayList<PropertyInfo>();

	public SoapObject(String namespace, String name) {
		m_namespace = namespace;
		m_name = name;
	}

	public void addProperty(PropertyInfo propertyInfo) {
		m_propriedades.add(propertyInfo);
	}
}
