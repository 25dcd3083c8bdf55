/*
 * Each test starts a JDK HttpServer on a free local port whose handler records the request body
 * and SOAPAction header. It answers with a success envelope, or with a SOAP fault and HTTP 500
 * when the action ends in /Falha. Chama builds a request holding a string that needs escaping and
 * a byte array and sends it through the ksoap2 client. The tests then check both the wire text and
 * how the reply or fault comes back.
 */
package pt.elsif.avvendedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/** The ksoap2 stand-in sends a request to a local HTTP server and reads its reply or fault. */
public class StubsSoapTest {

	private HttpServer m_srv;
	/**
	 * Set on the server's handler thread and read by the test once call has returned.
	 */
	private String m_pedido;
	private String m_soapAction;

	@Before
	public void Inicia() throws IOException {
		// Port 0 lets the system pick a free port, which Chama reads back from getAddress().
		m_srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		m_srv.createContext("/", ex -> {
			m_pedido = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			m_soapAction = ex.getRequestHeaders().getFirst("SOAPAction");
			boolean falha = m_soapAction.endsWith("/Falha");
			String corpo = falha
					? "<s:Fault><faultcode>s:Client</faultcode><faultstring>sem acesso</faultstring></s:Fault>"
					: "<TesteResponse xmlns=\"http://tempuri.org/\"><TesteResult>ok &amp; bem</TesteResult></TesteResponse>";
			byte[] b = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
					+ corpo + "</s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			ex.sendResponseHeaders(falha ? 500 : 200, b.length);
			try (OutputStream o = ex.getResponseBody()) {
				o.write(b);
			}
		});
		m_srv.start();
	}

	@After
	public void Termina() {
		m_srv.stop(0);
	}

	private SoapSerializationEnvelope Chama(String op) throws IOException {
		SoapObject request = new SoapObject("http://tempuri.org/", op);
		PropertyInfo pi = new PropertyInfo();
		pi.setName("aa");
		pi.setValue("a<b");
		request.addProperty(pi);
		pi = new PropertyInfo();
		pi.setName("data");
		// The bytes 1, 2, 3 are the 24 bits 000000 010000 001000 000011, which Base64 writes as
		// AQID.
		pi.setValue(new byte[] { 1, 2, 3 });
		request.addProperty(pi);
		SoapSerializationEnvelope env = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		env.dotNet = true;
		env.setOutputSoapObject(request);
		// Gives byte[] values a marshaller, so the data property goes out typed as base64Binary.
		new MarshalBase64().register(env);
		new HttpTransportSE("http://127.0.0.1:" + m_srv.getAddress().getPort() + "/AndroidImportService", 10000)
				.call("http://tempuri.org/IAndroidImport/" + op, env);
		return env;
	}

	@Test
	public void RespostaChegaAoGetResponse() throws IOException {
		SoapSerializationEnvelope env = Chama("Teste");
		assertEquals("ok & bem", env.getResponse().toString());
		assertEquals("http://tempuri.org/IAndroidImport/Teste", m_soapAction);
		assertTrue(m_pedido, m_pedido.contains("<Teste xmlns=\"http://tempuri.org/\""));
		assertTrue(m_pedido, m_pedido.contains("<aa i:type=\"d:string\">a&lt;b</aa>"));
		assertTrue(m_pedido, m_pedido.contains("<data i:type=\"d:base64Binary\">AQID</data>"));
	}

	@Test
	public void FaultLancaExcepcao() {
		try {
			Chama("Falha");
			fail("sem excepção");
		} catch (IOException e) {
			// The fault's faultstring becomes the exception message.
			assertEquals("sem acesso", e.getMessage());
		}
	}
}
