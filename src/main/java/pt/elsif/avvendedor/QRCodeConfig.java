/*
 * Init fills a map with lowercased keys and sets m_valido; getValue reads from it. Init must run
 * before getValue, and each Init call starts again from empty.
 */
package pt.elsif.avvendedor;

import java.util.HashMap;

/**
 * Connection settings read from a configuration QR code (frmConfig's QR button).
 * <p>
 * Format of the scanned text: records separated by ";" or by line breaks. The first record is the
 * tag given to the constructor (e.g. "Verba", case ignored); every other record is "key=value",
 * split at its first "=" (keys case ignored, spaces around keys and values removed). Empty records
 * are skipped. Example:
 * <pre>
 * Verba;WS_Address=servidor;WS_Port=8080;WS_SQLServer=SRV\SQL;WS_SQLLogin=sa;WS_SQLPassword=pw;WS_SQLDB=VerbaEmp
 * </pre>
 * A value can hold "=" but neither ";" nor a line break.
 */
public class QRCodeConfig {

	private String m_tag = "";
	/**
	 * True only after Init has found the tag as the first non-empty record.
	 */
	private boolean m_valido = false;
	private HashMap<String, String> m_valores = new HashMap<String, String>();

	public QRCodeConfig(String tag) {
		m_tag = tag == null ? "" : tag.trim();
	}

	/**
	 * Reads the scanned text. A text that is empty or does not start with the tag leaves no values,
	 * and every getValue then throws.
	 */
	public void Init(String texto) {
		m_valores.clear();
		m_valido = false;
		if (texto == null) return;

		// Each ";", CR or LF splits on its own, so "\r\n" leaves an empty record, which is skipped
		// below.
		String[] registos = texto.split("[;\\r\\n]");
		boolean primeiro = true;
		for (String reg : registos) {
			if (reg.trim().length() == 0) continue;
			if (primeiro) {
				// The tag must be the first record, or the code is not a configuration of ours.
				if (!reg.trim().equalsIgnoreCase(m_tag)) return;
				primeiro = false;
				continue;
			}
			int pos = reg.indexOf("=");
			// Records with no "=" or an empty key, such as "abc" or "=x", are skipped.
			if (pos <= 0) continue;
			// A repeated key keeps its last value; "k = a=b" stores "a=b" under "k".
			m_valores.put(reg.substring(0, pos).trim().toLowerCase(), reg.substring(pos + 1).trim());
		}
		// A text holding only the tag is valid, with no values.
		m_valido = !primeiro;
	}

	/**
	 * Value of a key. Throws IllegalStateException when the text was not a configuration with the
	 * tag, and IllegalArgumentException when the key is not in it.
	 */
	public String getValue(String chave) {
		if (!m_valido) throw new IllegalStateException("O QRCode não é uma configuração " + m_tag);
		// A null key is looked up as "", which no stored key can match.
		String valor = m_valores.get(chave == null ? "" : chave.trim().toLowerCase());
		if (valor == null) throw new IllegalArgumentException("O QRCode não tem o valor " + chave);
		return valor;
	}
}
