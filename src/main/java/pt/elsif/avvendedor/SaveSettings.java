/*
 * Static helpers that open the preferences file on every call and read or write one key. Writes
 * use commit, which saves synchronously before returning, so a value is on disk once the setter
 * ends.
 */
package pt.elsif.avvendedor;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Per-device settings kept in the app's default SharedPreferences file (printer address
 * "zprinter", screen size "ecra", scanner flag, remembered filters…). A key that was never saved
 * reads back as the default the caller passes.
 */
public class SaveSettings {

	/** The app's default preferences file (the one PreferenceManager would open). */
	private static SharedPreferences Prefs(Context ctx) {
		return ctx.getSharedPreferences(ctx.getPackageName() + "_preferences", Context.MODE_PRIVATE);
	}

	/** Integer saved under Chave, or Defeito when the key is absent. */
	public static int getIntSetting(Context ctx, String Chave, int Defeito) {
		// SharedPreferences throws ClassCastException when the key holds a value of another type.
		return Prefs(ctx).getInt(Chave, Defeito);
	}

	/** Text saved under Chave, or Defeito when the key is absent. */
	public static String getStringSetting(Context ctx, String Chave, String Defeito) {
		// As with the integer getter, a key of another type throws ClassCastException.
		return Prefs(ctx).getString(Chave, Defeito);
	}

	/** Saves Valor under Chave. */
	public static void setIntSetting(Context ctx, String Chave, int Valor) {
		Prefs(ctx).edit().putInt(Chave, Valor).commit();
	}

	/** Saves Valor under Chave. */
	public static void setStringSetting(Context ctx, String Chave, String Valor) {
		Prefs(ctx).edit().putString(Chave, Valor).commit();
	}
}
