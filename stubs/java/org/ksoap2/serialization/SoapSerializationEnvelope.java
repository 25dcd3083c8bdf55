// Stand-in for org.ksoap2.serialization.SoapSerializationEnvelope of ksoap2-android (not
// obtainable here): writes the SOAP 1.1 request of a SoapObject and reads the result of the reply.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * SOAP 1.1 envelope. HttpTransportSE writes the request with write() and hands the reply to
 * parse(); getResponse() then gives the text of the result element.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {

	private static final String NS_ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	/** Operation element in a default namespace, as .NET services expect. */
	public boolean dotNet;
	/** Parameters are written without i:type attributes. */
	public boolean implicitTypes;

	// Set by MarshalBase64.register: byte[] values may be sent as base64Binary.
	boolean m_base64;
	private SoapObject m_pedido;
	private Object m_resposta;

	/** Only SOAP 1.1 (VER11) is written, whatever the version given. */
	public SoapSerializationEnvelope(int version) {
	}

	public void setOutputSoapObject(SoapObject soapObject) {
		m_pedido = soapObject;
	}

	/** Text of the result element of the last reply, or null when the reply had none. */
	public Object getResponse() {
		// This stub gives the result's text content as a plain String, and a Fault has already
		// been thrown as an IOException by parse(). ksoap2's getResponse instead gives a
		// SoapPrimitive or SoapObject (a Vector when there are several results), and throws a
		// received SoapFault from here rather than during the call.
		return m_resposta;
	}

	/** Writes the request as UTF-8 XML. */
	public void write(OutputStream out) throws IOException {
		Writer w = new OutputStreamWriter(out, StandardCharsets.UTF_8);
		w.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		w.write("<v:Envelope xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:d=\"http://www.w3.org/2001/XMLSchema\""
				+ " xmlns:c=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:v=\"" + NS_ENV + "\">");
		w.write("<v:Header /><v:Body>");
		String op = dotNet ? m_pedido.m_name : "n0:" + m_pedido.m_name;
		w.write("<" + op + (dotNet ? " xmlns=\"" : " xmlns:n0=\"") + Escapa(m_pedido.m_namespace) + "\" id=\"o0\" c:root=\"1\">");
		for (PropertyInfo p : m_pedido.m_propriedades) {
			Object v = p.m_value;
			if (v == null) {
				w.write("<" + p.m_name + " i:nil=\"true\" />");
				continue;
			}
			String tipo;
			String texto;
			if (v instanceof String) {
				tipo = "d:string";
				texto = Escapa((String) v);
			} else if (v instanceof Integer) {
				tipo = "d:int";
				texto = v.toString();
			} else if (v instanceof Long) {
				tipo = "d:long";
				texto = v.toString();
			} else if (v instanceof byte[] && m_base64) {
				tipo = "d:base64Binary";
				texto = Base64.getEncoder().encodeToString((byte[]) v);
			} else {
				throw new RuntimeException("Cannot serialize: " + v);
			}
			w.write("<" + p.m_name + (implicitTypes ? "" : " i:type=\"" + tipo + "\"") + ">" + texto + "</" + p.m_name + ">");
		}
		w.write("</" + op + "></v:Body></v:Envelope>");
		w.flush();
	}

	/**
	 * Reads a reply. The result is the first child of the first element in Body; a Fault there
	 * is thrown as an IOException carrying its faultstring.
	 */
	public void parse(InputStream in) throws IOException {
		Element raiz;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newDefaultInstance();
			f.setNamespaceAware(true);
			raiz = f.newDocumentBuilder().parse(in).getDocumentElement();
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e.getMessage(), e);
		}
		m_resposta = null;
		Element body = Filho(raiz, "Body");
		Element op = body == null ? null : Filho(body, null);
		if (op == null)
			throw new IOException("Resposta SOAP sem Body");
		if ("Fault".equals(op.getLocalName()) && NS_ENV.equals(op.getNamespaceURI())) {
			Element fs = Filho(op, "faultstring");
			throw new IOException(fs != null ? fs.getTextContent() : op.getTextContent());
		}
		Element resultado = Filho(op, null);
		if (resultado != null)
			m_resposta = resultado.getTextContent();
	}

	// First child element with that local name (any name when null).
	private static Element Filho(Element pai, String nome) {
		for (Node n = pai.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE && (nome == null || nome.equals(n.getLocalName())))
				return (Element) n;
		return null;
	}

	private static String Escapa(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
