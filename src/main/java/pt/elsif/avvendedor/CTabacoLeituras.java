/*
 * Turns one scanner reading of a tobacco code into the EAN of its item. The constructor splits the
 * reading at "<|>", and LeGTIN looks in each element for AI 01, with SoDigitos checking the 14
 * digits. GTINParaEAN strips the zero padding from the first GTIN found. ComprimentoFixo tells
 * LeGTIN how far to jump over each fixed-length AI in front of the GTIN.
 */
package pt.elsif.avvendedor;

import android.content.Context;

import java.util.regex.Pattern;

/**
 * One reading of a tobacco pack or case code from the serial scanner, as frmFacturaCli1_Ins
 * passes it: the scanner's printable characters, with every run of other bytes (the GS1 group
 * separator, FNC1) turned into "<|>", and "<|>" always in front. Unit and case codes in GS1
 * format carry the item's GTIN in application identifier 01; m_ean is that GTIN in the form the
 * EAN barcode of the pack shows, or "" when the reading has none.
 */
public class CTabacoLeituras {

	private static final String SEPARADOR = "<|>";

	/** The EAN read from the code, or "" when the reading carries no GTIN. */
	String m_ean = "";

	public CTabacoLeituras(Context ctx, String leitura) {
		// The leading "<|>" makes the first element empty, and an empty element yields no GTIN. A
		// reading with no GTIN anywhere leaves m_ean at "".
		for (String elemento : leitura.split(Pattern.quote(SEPARADOR))) {
			String gtin = LeGTIN(elemento.trim());
			if (gtin.length() > 0) {
				m_ean = GTINParaEAN(gtin);
				// Only the first element with a GTIN counts.
				break;
			}
		}
	}

	/**
	 * The 14-digit GTIN of one element string, or "". The GS1 data starts after a symbology
	 * identifier such as "]d2", if the scanner sends one. Printed readings "(01)..." are read
	 * too. Otherwise the fixed-length AIs in front are stepped over, since a GS separator is only
	 * needed after a variable-length one; e.g. "17270131010560123456789321ABC" gives
	 * "05601234567893".
	 */
	private static String LeGTIN(String elemento) {
		String s = elemento;
		// For example, "]d20105601234567893" becomes "0105601234567893" before the AI search.
		if (s.startsWith("]") && s.length() >= 3)
			s = s.substring(3);
		int i = s.indexOf("(01)");
		// The printed form needs no AI stepping: "(01)05601234567893" gives the 14 digits after
		// the parenthesis.
		if (i >= 0)
			return SoDigitos(s, i + 4, 14);
		int pos = 0;
		// A string shorter than two characters, or one that ends exactly after fixed-length AIs,
		// leaves the loop and gives "".
		while (pos + 2 <= s.length()) {
			String ai = s.substring(pos, pos + 2);
			if (ai.equals("01"))
				return SoDigitos(s, pos + 2, 14);
			int comprimento = ComprimentoFixo(ai);
			// An AI of variable length runs to the end of the element, so no GTIN follows it.
			if (comprimento == 0)
				return "";
			pos += comprimento;
		}
		return "";
	}

	/**
	 * Whole length, AI included, of the GS1 element strings of fixed length, by the first two
	 * digits of the AI; 0 for the others.
	 */
	private static int ComprimentoFixo(String ai) {
		switch (ai) {
			case "00":
				return 20;
			case "02":
			case "03":
			case "41":
				return 16;
			case "04":
				return 18;
			case "11": case "12": case "13": case "14": case "15": case "16": case "17": case "18": case "19":
				return 8;
			case "20":
				return 4;
			case "31": case "32": case "33": case "34": case "35": case "36":
				return 10;
			default:
				return 0;
		}
	}

	/**
	 * The n characters at ini when all are digits, otherwise "".
	 */
	private static String SoDigitos(String s, int ini, int n) {
		if (ini + n > s.length())
			return "";
		String r = s.substring(ini, ini + n);
		for (int j = 0; j < n; j++) {
			if (!Character.isDigit(r.charAt(j)))
				return "";
		}
		return r;
	}

	/**
	 * A GTIN-14 padded with zeros back to the barcode printed on the pack: six zeros in front
	 * mark an EAN-8, one zero an EAN-13 (or a UPC-A shown as EAN-13). A GTIN-14 with a packaging
	 * indicator stays as it is.
	 */
	private static String GTINParaEAN(String gtin) {
		// For example, "00000012345670" gives the EAN-8 "12345670" and "05601234567893" gives the
		// EAN-13 "5601234567893"; "15601234567890" is kept whole.
		if (gtin.startsWith("000000"))
			return gtin.substring(6);
		if (gtin.startsWith("0"))
			return gtin.substring(1);
		return gtin;
	}
}
