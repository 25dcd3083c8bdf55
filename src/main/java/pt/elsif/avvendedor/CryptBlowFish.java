/*
 * Decrypts hex-encoded Blowfish ciphertext with a hex key through the platform's javax.crypto
 * provider. HexParaBytes turns both hex strings into bytes.
 */
package pt.elsif.avvendedor;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Blowfish decryption of the device's key parts (NK_CRY), keyed by the device id.
 */
public class CryptBlowFish {

	/**
	 * Decrypts data, hex text of Blowfish/ECB/PKCS5Padding ciphertext, with the key given as hex
	 * text (MainMod.Device_ID), and returns the plain text (UTF-8). A key or data that is not hex,
	 * an empty key, or a wrong key (bad padding) throws; nothing is returned in their place.
	 */
	public static String decrypt(String data, String keyhex) throws GeneralSecurityException {
		byte[] chave = HexParaBytes(keyhex);
		// An empty key is refused here, so callers get a GeneralSecurityException rather than the
		// IllegalArgumentException that SecretKeySpec throws for an empty key.
		if (chave.length == 0) throw new GeneralSecurityException("Chave vazia");
		Cipher cipher = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(chave, "Blowfish"));
		byte[] texto = cipher.doFinal(HexParaBytes(data));
		return new String(texto, StandardCharsets.UTF_8);
	}

	private static byte[] HexParaBytes(String hex) {
		String h = hex.trim();
		// Hex errors are thrown as IllegalArgumentException, which decrypt does not declare; for
		// example, "abc" fails here.
		if (h.length() % 2 != 0) throw new IllegalArgumentException("Texto hexadecimal com número ímpar de dígitos");
		byte[] b = new byte[h.length() / 2];
		for (int i = 0; i < b.length; i++) {
			int alto = Character.digit(h.charAt(2 * i), 16);
			int baixo = Character.digit(h.charAt(2 * i + 1), 16);
			if (alto < 0 || baixo < 0) throw new IllegalArgumentException("Texto hexadecimal inválido");
			// Two digits make one byte, high nibble first: "0aFF" gives 0x0A and 0xFF, and both
			// upper and lower case work.
			b[i] = (byte) ((alto << 4) | baixo);
		}
		return b;
	}
}
