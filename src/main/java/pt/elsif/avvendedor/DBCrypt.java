/*
 * An AsyncTask that shows a non-cancellable progress dialog, runs the database check in
 * doInBackground and reports the result in onPostExecute. mErro carries the reason from the
 * background thread to the listener. Processa can run once per object, because an AsyncTask
 * executes only once.
 */
package pt.elsif.avvendedor;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

/**
 * Start-up check of the databases (WMenu.CheckBaseDados): the config database and the active
 * company's database must open with the key MainMod.Device_ID (a plain file is encrypted with it
 * on the way, see CipherConvertDB). onTerminou(true, "") only when they do; otherwise
 * onTerminou(false, reason).
 */
public class DBCrypt extends AsyncTask<Void, Void, Boolean> {

	private final Context mctx;
	private ProgressDialog pgDial;
	/**
	 * Stays "" on success, so the listener gets an empty reason along with true.
	 */
	private String mErro = "";
	private onTerminouListener onTerminou = null;

	public DBCrypt(Context ctx) {
		mctx = ctx;
	}

	public void setOnTerminouListener(onTerminouListener listener) {
		onTerminou = listener;
	}

	/** Runs the check off the main thread. */
	public void Processa() {
		execute();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		pgDial = new ProgressDialog(mctx);
		pgDial.setIndeterminate(true);
		pgDial.setCancelable(false);
		pgDial.setTitle("Aguarde por Favor");
		pgDial.setMessage("Verificando as bases de dados");
		pgDial.show();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		// Without a device id there is no key to use, so the check fails before any file is
		// opened.
		if (MainMod.Device_ID == null || MainMod.Device_ID.trim().length() == 0) {
			mErro = "O identificador do dispositivo não está definido.";
			return false;
		}

		String ficheiro = "";
		DB_Config cfg = new DB_Config(mctx, MainMod.DB_ConfigName);
		try {
			cfg.open();
			// The first active row by NumRegisto names the company file; with no active row the
			// name stays blank.
			Cursor c = cfg.Database().rawQuery("Select FileName from Configura Where Activo=? Order by NumRegisto", new String[] {"1"});
			if (c.moveToFirst()) ficheiro = FuncoesDB.cs(c, "FileName");
			c.close();
			cfg.close();
		} catch (Exception e) {
			e.printStackTrace();
			// The reason names the database that failed: the config one here, the company one
			// below.
			mErro = "Base de dados de configuração: " + MensagemDe(e);
			return false;
		}

		// An active company whose file is not on the device yet has nothing to check: it is
		// imported next.
		if (ficheiro.trim().length() == 0 || !mctx.getDatabasePath(ficheiro).exists())
			return true;

		DB_Empresa dbe = new DB_Empresa(mctx, ficheiro);
		try {
			dbe.open();
			// Reading the schema makes SQLCipher use the key on the file's pages.
			Cursor c = dbe.Database().rawQuery("Select Count(*) as Contagem from sqlite_master", null);
			c.moveToFirst();
			c.close();
			dbe.close();
		} catch (Exception e) {
			e.printStackTrace();
			mErro = "Base de dados da empresa: " + MensagemDe(e);
			return false;
		}
		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		// The dialog closes before the listener runs, so the listener can show its own message.
		pgDial.dismiss();
		if (onTerminou != null) onTerminou.onTerminou(result, mErro);
	}

	static String MensagemDe(Exception e) {
		// Some exceptions have no message; their toString still names the class.
		return e.getMessage() != null ? e.getMessage() : e.toString();
	}

	public interface onTerminouListener {
		void onTerminou(boolean sucesso, String erro);
	}
}
