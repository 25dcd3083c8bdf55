/*
 * Fetches this device's key parts from the server in the background and stores them.
 * doInBackground does nothing without a server address and device id, and accepts only a reply of
 * exactly eight non-blank ';'-separated parts. GravaChave then swaps the single NK_CRY row and
 * makes CEncripta reload it. Every refusal returns before the database is touched.
 */
package pt.elsif.avvendedor;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

/**
 * Fetches from the back-office server (AVVendedor_GetDevK) this device's key parts for CEncripta
 * and keeps them in NK_CRY of the config database. The server sends them already encrypted for
 * the device (CryptBlowFish, keyed by MainMod.Device_ID); nothing is decrypted or made here.
 * Runs in the background after each load of the menu; on any refusal or error NK_CRY is left as
 * it was.
 */
public class GetDevK extends AsyncTask<Context, Void, Void> {

	@Override
	protected Void doInBackground(Context... params) {
		// The caller must pass the Context as the only execute argument; params[0] is read without
		// a length check.
		Context ctx = params[0];
		// Without an active company or a device id there is nobody to ask for the key.
		if (MainMod.WS_Service_ServerAddress == null || MainMod.WS_Service_ServerAddress.trim().length() == 0) return null;
		if (MainMod.Device_ID == null || MainMod.Device_ID.trim().length() == 0) return null;

		String ret = PedeChave();
		if (ret.length() == 0) return null;

		// par1..par8: modulus, exponent, P, Q, DP, DQ, InverseQ, D, in the order CEncripta reads.
		String[] partes = ret.split(";", -1);
		// The -1 limit keeps trailing empty fields, so a reply like "a;b;" counts them and the
		// blank check below rejects it instead of dropping them silently.
		if (partes.length != 8) return null;
		for (String p : partes) {
			if (p.trim().length() == 0) return null;
		}

		GravaChave(ctx, partes);
		return null;
	}

	/** The server's reply, or "" when it refused, failed or did not answer. */
	private String PedeChave() {
		try {
			String ret = VerificaDeviceReg.ChamaServidor("AVVendedor_GetDevK");
			// A reply starting with exp_ or ex0_, in any case, is the server's refusal: it is
			// logged and treated like no answer.
			if (ret.toLowerCase().startsWith("exp_") || ret.toLowerCase().startsWith("ex0_")) {
				System.out.println("GetDevK: " + ret);
				return "";
			}
			return ret;
		} catch (Exception e) {
			System.out.println("GetDevK: " + e.getMessage());
			return "";
		}
	}

	/**
	 * Replaces the NK_CRY row in one transaction and makes CEncripta load the new parts on its
	 * next use.
	 */
	private void GravaChave(Context ctx, String[] partes) {
		DB_Config db = new DB_Config(ctx, MainMod.DB_ConfigName);
		try {
			db.open();
			db.Database().beginTransaction();
			try {
				// If insertOrThrow throws, setTransactionSuccessful is skipped, endTransaction
				// rolls the delete back and the old row stays; the exception then skips ClearKeys.
				db.Database().delete("NK_CRY", null, null);
				ContentValues cv = new ContentValues();
				for (int i = 0; i < 8; i++) {
					cv.put("par" + (i + 1), partes[i].trim());
				}
				db.Database().insertOrThrow("NK_CRY", null, cv);
				db.Database().setTransactionSuccessful();
			} finally {
				db.Database().endTransaction();
			}
			CEncripta.ClearKeys();
		} catch (Exception e) {
			System.out.println("GetDevK: " + e.getMessage());
		} finally {
			try { db.close(); } catch (Exception e) {}
		}
	}
}
