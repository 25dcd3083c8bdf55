/*
 * Loads an RSA key pair from the NK_CRY table of the config database and uses it to encrypt and
 * decrypt Base64 text and to sign text. The eight key parts are static, so every instance shares
 * them. The first constructor call that finds any part empty reads the table and decrypts each
 * part with CryptBlowFish, keyed by MainMod.Device_ID. Later instances reuse the cached parts
 * until ClearKeys empties them. Each call to getPrivate and getPublic rebuilds the key from these
 * Base64 strings, so construction must come before any encrypt, decrypt or sign call.
 */
package pt.elsif.avvendedor;

import android.content.Context;
import android.database.Cursor;
import android.util.Base64;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class CEncripta {
    /**
     * Static cache of the key parts as Base64 text: modulus, public exponent, primes P and Q, the
     * two CRT exponents, the CRT coefficient and the private exponent.
     */
    private static String m_mod = "";
    private static String m_exponent = "";
    private static String m_P = "";
    private static String m_Q = "";
    private static String m_DP = "";
    private static String m_DQ = "";
    private static String m_InverseQ = "";
    private static String m_D = "";
    
    public CEncripta(Context ctx) {
    		 
	     // A reload happens when any one of the eight parts is empty, so after ClearKeys the next
	     // construction reads the table again. Any exception in the load is swallowed.
	     if ((m_mod.equals("")) || (m_exponent.equals("")) ||
	    	 (m_P.equals("")) || (m_Q.equals("")) ||
	    	 (m_DP.equals("")) || (m_DQ.equals("")) ||
	    	 (m_InverseQ.equals("")) || (m_D.equals(""))) {
	    	 
	    	try { 
				DB_Config dbconfig3 = new DB_Config(ctx, MainMod.DB_ConfigName);
				dbconfig3.open();
				Cursor csr = dbconfig3.Query("Select par1, par2, par3, par4, par5, par6, par7, par8 from NK_CRY");
				// Only the first row is read. With no row every part stays "", and the check below
				// skips the decrypt step.
				if (csr.moveToNext()) {
					m_mod = csr.getString(csr.getColumnIndex("par1"));
					m_exponent = csr.getString(csr.getColumnIndex("par2"));
					m_P = csr.getString(csr.getColumnIndex("par3"));
					m_Q = csr.getString(csr.getColumnIndex("par4"));
					m_DP = csr.getString(csr.getColumnIndex("par5"));
					m_DQ = csr.getString(csr.getColumnIndex("par6"));
					m_InverseQ = csr.getString(csr.getColumnIndex("par7"));
					m_D = csr.getString(csr.getColumnIndex("par8"));
				}
				csr.close();
				dbconfig3.close();
				
				String keyhex = MainMod.Device_ID;
				
				// Decryption runs only when all eight stored values are non-empty. Otherwise the
				// fields keep the raw text read from the table.
				if ((m_mod.length() != 0) && (m_exponent.length() != 0) &&
						(m_P.length() != 0) && (m_Q.length() != 0) &&
						(m_DP.length() != 0) && (m_DQ.length() != 0) &&
						(m_InverseQ.length() != 0) && (m_D.length() != 0)) {
					
					m_mod = CryptBlowFish.decrypt(m_mod, keyhex);
					m_exponent = CryptBlowFish.decrypt(m_exponent, keyhex);
					m_P = CryptBlowFish.decrypt(m_P, keyhex);
					m_Q = CryptBlowFish.decrypt(m_Q, keyhex);
					m_DP = CryptBlowFish.decrypt(m_DP, keyhex);
					m_DQ = CryptBlowFish.decrypt(m_DQ, keyhex);
					m_InverseQ = CryptBlowFish.decrypt(m_InverseQ, keyhex);
					m_D = CryptBlowFish.decrypt(m_D, keyhex);
				}
	    	}
	    	catch (Exception e) {;}
	    }	 
    }
    
    private PrivateKey getPrivate() throws Exception {
    	    	
    	BigInteger mod = null;
		BigInteger exponent = null;
		BigInteger P = null;
		BigInteger Q = null;
		BigInteger DP = null;
		BigInteger DQ = null;
		BigInteger InverseQ = null;
		BigInteger D = null;
		byte[] data2 = null;
		byte[] data3 = null;
		byte[] data4 = null;
		byte[] data5 = null;
		byte[] data6 = null;
		byte[] data7 = null;
		byte[] data8 = null;
		byte[] data9 = null;
		
		KeyFactory factory = null;
	    	 
	    	try {
	    		data2 = Base64.decode(m_mod, Base64.DEFAULT);
	    		data3 = Base64.decode(m_exponent, Base64.DEFAULT);
	    		data4 = Base64.decode(m_P, Base64.DEFAULT);
	    		data5 = Base64.decode(m_Q, Base64.DEFAULT);
	    		data6 = Base64.decode(m_DP, Base64.DEFAULT);
	    		data7 = Base64.decode(m_DQ, Base64.DEFAULT);
	    		data8 = Base64.decode(m_InverseQ, Base64.DEFAULT);
	    		data9 = Base64.decode(m_D, Base64.DEFAULT);
	      }
	    	catch (Exception e) {
	    		throw e;
	      }   
	    	 
	    	  // The signum of 1 reads the bytes as an unsigned magnitude. A leading byte 0x80
	    	  // gives 128 instead of a negative number.
	    	  mod = new BigInteger(1, data2);
	    	  exponent = new BigInteger(1, data3);
	    	  P = new BigInteger(1, data4);
	    	  Q = new BigInteger(1, data5);
	    	  DP = new BigInteger(1, data6);
	    	  DQ = new BigInteger(1, data7);
	    	  InverseQ = new BigInteger(1, data8);
	    	  D = new BigInteger(1, data9);
	    	  
	    	  factory = KeyFactory.getInstance("RSA");
	   
	    	  // RSAPrivateCrtKeySpec takes modulus, public exponent, private exponent, P, Q, the
	    	  // two CRT exponents and then the coefficient, so the argument order matters.
	    	  RSAPrivateCrtKeySpec keySpec = new RSAPrivateCrtKeySpec (mod, exponent, D, P, Q, DP, DQ, InverseQ);	
		
	    	  return factory.generatePrivate(keySpec);
    }
    
    private PublicKey getPublic() throws NoSuchAlgorithmException, InvalidKeySpecException { 
    	
    	BigInteger mod;
		BigInteger exponent;
	    byte[] data2 = null;
	    byte[] data3 = null;
	    
	    try {
	    	data2 = Base64.decode(m_mod, Base64.DEFAULT);
	    	data3 = Base64.decode(m_exponent, Base64.DEFAULT);
	    } 
	    catch (Exception e) {
		      // A Base64 failure returns null. Encrypt then fails at cipher.init, and its catch
		      // returns "".
		      return null;
	    }
	    
	    mod = new BigInteger(1, data2);
	    exponent = new BigInteger(1, data3);
	    KeyFactory factory = KeyFactory.getInstance("RSA");
	    RSAPublicKeySpec keySpec = new RSAPublicKeySpec(mod, exponent);
	    
	    return factory.generatePublic(keySpec);	    
    }
    
    /**
     * Returns the plain text, or "" when decryption fails, because Decrypt itself turns any
     * exception into "".
     */
    public String Desencripta(String dados){
     	try {
			return Decrypt(dados);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		}
    	 return "";
    }
    
    /**
     * Passes any checked exception from Decrypt straight to the caller instead of printing it.
     */
    public String Desencripta_Throw(String dados) throws Exception{
     	try {
			return Decrypt(dados);
		} catch (NoSuchAlgorithmException e) {
			throw e;
		} catch (NoSuchPaddingException e) {
			throw e;
		} catch (InvalidKeyException e) {
			throw e;
		} catch (IllegalBlockSizeException e) {
			throw e;
		} catch (BadPaddingException e) {
			throw e;
		}
    }
    
    /**
     * Returns Base64 ciphertext, or "" on failure.
     */
    public String Encripta(String dados){
     	try {
			return Encrypt(dados);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		}
    	 return "";
    }
    
    /**
     * Signs the text (UTF-8) with the private key, RSA with SHA-1, and returns the signature in
     * Base64 without line breaks. Unlike the methods above it throws when the key is missing or
     * unusable, so a document is never left with an empty signature.
     */
    public String Assina(String dados) throws Exception {
    	// Only five of the eight parts are checked here. A missing CRT part shows up later as an
    	// exception from getPrivate or initSign.
    	if ((m_mod.length() == 0) || (m_exponent.length() == 0) || (m_D.length() == 0) ||
    		(m_P.length() == 0) || (m_Q.length() == 0))
    		throw new Exception("Não existe chave de assinatura no equipamento.");
    	Signature sig = Signature.getInstance("SHA1withRSA");
    	sig.initSign(getPrivate());
    	sig.update(dados.getBytes("UTF-8"));
    	return Base64.encodeToString(sig.sign(), Base64.NO_WRAP);
    }

    /**
     * Empties the shared cache, so the next CEncripta constructor reloads and decrypts the key
     * from the database.
     */
    public static void ClearKeys() {
    	m_mod = "";
		m_exponent = "";
		m_P = "";
		m_Q = "";
		m_DP = "";
		m_DQ = "";
		m_InverseQ = "";
		m_D = "";
    }
    
 private String Encrypt(String text) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
        IllegalBlockSizeException, BadPaddingException {
	 
	  String str = "";
	  try {
	      byte[] cipherText = null;
	      PublicKey pk = getPublic();
	      // PKCS#1 v1.5 padding caps the plain text at the modulus size minus 11 bytes. A 1024-bit
	      // key allows 117 bytes, and longer text makes doFinal throw, which the catch turns into
	      // "".
	      final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
	      cipher.init(Cipher.ENCRYPT_MODE, pk);
	      cipherText = cipher.doFinal(text.getBytes());
	      // Base64.DEFAULT output can contain line breaks. Decrypt decodes with the same flag, so
	      // it accepts them.
	      return Base64.encodeToString(cipherText, Base64.DEFAULT);
	  }
	  catch (Exception e) {
		  e.printStackTrace();
		  return str; 
	  }
   }
    
 
 
    private String Decrypt(String encryptedText) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
        IllegalBlockSizeException, BadPaddingException {
    	String str = "";
    	try {
        	PrivateKey pk = getPrivate();
            final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, pk);
            // The input must be Base64 of exactly one RSA block. Anything else throws, and the
            // catch returns "".
            byte[] data = Base64.decode(encryptedText, Base64.DEFAULT);
            byte[] decryptedData = cipher.doFinal(data);
            String str2 = new String(decryptedData, "UTF-8"); // for UTF-8 encoding
            return str2;
    	}
		  catch (Exception e) {
			  e.printStackTrace();
			  return str; 
		  }
        
    }
    
}
