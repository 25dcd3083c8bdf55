// Stand-in for org.ksoap2.transport.HttpTransportSE of ksoap2-android (not obtainable here):
// POSTs the envelope's SOAP 1.1 request over HttpURLConnection and hands the reply back to it.
package org.ksoap2.transport;

import org.ksoap2.serialization.SoapSerializationEnvelope;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** SOAP over HTTP POST to one URL, with a connect and read timeout in milliseconds. */
public class HttpTransportSE {

	/** Accepted; this stand-in keeps no request/response dumps. */
	public boolean debug;

	private final String m_url;
	private final int m_timeout;
	private HttpURLConnection m_ligacao;

	public HttpTransportSE(String url, int timeout) {
		m_url = url;
		m_timeout = timeout;
	}

	/**
	 * Sends the request and parses the reply into the envelope. A connection failure, an HTTP
	 * error or a SOAP Fault is thrown as an IOException (ConnectException, SocketTimeoutException ...).
	 */
	public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException {
		ByteArrayOutputStream pedido = new ByteArrayOutputStream();
		envelope.write(pedido);
		byte[] dados = pedido.toByteArray();

		HttpURLConnection con = (HttpURLConnection) new URL(m_url).openConnection();
		m_ligacao = con;
		con.setConnectTimeout(m_timeout);
		con.setReadTimeout(m_timeout);
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		con.setRequestProperty("SOAPAction", soapAction);
		con.setFixedLengthStreamingMode(dados.length);
		try (OutputStream out = con.getOutputStream()) {
			out.write(dados);
		}

		int codigo = con.getResponseCode();
		InputStream in = codigo >= 400 ? con.getErrorStream() : con.getInputStream();
		String tipo = con.getContentType();
		// An error status without an XML body (so no SOAP Fault to read) is an HTTP error.
		if (in == null || (codigo >= 300 && (tipo == null || !tipo.contains("xml"))))
			throw new IOException("HTTP " + codigo + " " + con.getResponseMessage());
		try {
			envelope.parse(in);
		} finally {
			in.close();
		}
		if (codigo >= 300)
			throw new IOException("HTTP " + codigo + " " + con.getResponseMessage());
	}

	/** The connection of the last call. */
	public ServiceConnection getConnection() {
		final HttpURLConnection con = m_ligacao;
		return new ServiceConnection() {
			@Override
			public void disconnect() {
				if (con != null)
					con.disconnect();
			}
		};
	}
}
