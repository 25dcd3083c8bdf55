/*
 * Shows a version label and an update button, and runs the update download off the UI thread.
 * InitUpdateClient must run first: it stores the activity and server address that BeginUpdate and
 * the background task read. The task polls the server, saves the package to the cache in Base64
 * chunks while a progress dialog shows the percentage, and then alerts the user or passes the file
 * to Instala. The worker hands its result to the UI thread as one string, and an "exp_" prefix
 * marks an error.
 */
package pt.elsif.avvendedor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;

/**
 * App update on the main menu: shows the app version and an update button, whose tap goes to the
 * listener set with setButUpdateClickedListener (which checks that an update may run and then
 * calls BeginUpdate).
 * <p>
 * BeginUpdate asks the back-office server for a newer package through the file operations of
 * ServiceConnect. The request name is "UPD_&lt;package&gt;_&lt;current version&gt;":
 * CheckFile_New answers one character while the server is still preparing (asked again every
 * 2 s), "&lt;file&gt;|&lt;size&gt;" for a newer package, "&lt;file&gt;|0" when there is none newer,
 * or an "exp_" error. The package is then read with GetFileSize (of the request name) and
 * GetFileChunk_New (of the file, Base64 chunks of MainMod.FileGet_ChunkSize) into the app cache,
 * and handed to Android's installer (ACTION_VIEW, through the FileProvider
 * "&lt;package&gt;.fileprovider" from Android 7 on).
 */
public class UpdateClient extends LinearLayout {

	/**
	 * Used for the dialogs, the cache directory and the install intent. It stays null until
	 * InitUpdateClient runs, and BeginUpdate checks for that.
	 */
	private Activity m_act;
	private String m_ServerAddress = "";
	private String m_AppName = "";
	private String m_AppPackage = "";
	private String m_AppVersion = "";

	private TextView m_lblVersao;
	private Button m_butUpdate;
	private ButUpdateClickedListener onButUpdate = null;

	public UpdateClient(Context context, AttributeSet attrs) {
		super(context, attrs);
		Init(context);
	}

	/**
	 * The label gets width 0 with weight 1, so it takes the spare width and the button keeps its
	 * natural size at the right.
	 */
	private void Init(Context ctx) {
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);

		m_lblVersao = new TextView(ctx);
		addView(m_lblVersao, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

		m_butUpdate = new Button(ctx);
		m_butUpdate.setText("Actualizar");
		addView(m_butUpdate, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		m_butUpdate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps are ignored while no listener is set. The listener gets the view's context,
				// not m_act.
				if (onButUpdate != null) onButUpdate.onButUpdate(getContext());
			}
		});
	}

	public void setButUpdateClickedListener(ButUpdateClickedListener listener) {
		onButUpdate = listener;
	}

	/** Keeps the server address and the app's name, package and version; the SQL settings are not used. */
	public void InitUpdateClient(Activity act, String serveraddress, String sqlserver, String sqllogin,
								 String sqlpassword, String sqldatabase, String appname, String apppackage,
								 String appversion) {
		m_act = act;
		m_ServerAddress = serveraddress;
		m_AppName = appname;
		m_AppPackage = apppackage;
		m_AppVersion = appversion;
		m_lblVersao.setText(m_AppName + " " + m_AppVersion);
	}

	/** Looks for a newer version on the server and installs it (see the class comment). */
	public void BeginUpdate() {
		// With no activity there is nowhere to show the dialog, so an update asked for before
		// InitUpdateClient is dropped without a message.
		if (m_act == null) return;
		new Actualiza().execute();
	}

	private class Actualiza extends AsyncTask<Void, Integer, String> {
		/**
		 * Not cancelable, so the back key cannot dismiss it while the task runs.
		 */
		private ProgressDialog m_dlg;
		/** Set when the server has no newer version. */
		private boolean m_SemNova = false;

		@Override
		protected void onPreExecute() {
			m_dlg = new ProgressDialog(m_act);
			m_dlg.setTitle("Actualização");
			m_dlg.setMessage("A procurar nova versão...");
			m_dlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// Progress is published as a percentage, hence the maximum of 100.
			m_dlg.setMax(100);
			m_dlg.setCancelable(false);
			m_dlg.show();
		}

		/** Returns the downloaded file, "" when there is none newer, or "exp_" + error. */
		@Override
		protected String doInBackground(Void... params) {
			ServiceConnect sc = new ServiceConnect(m_act, m_act, m_ServerAddress);
			// For example, package pt.elsif.avvendedor at version 1.2 gives
			// "UPD_pt.elsif.avvendedor_1.2".
			String pedido = "UPD_" + m_AppPackage + "_" + m_AppVersion;
			String ret;
			try {
				while (true) {
					ret = sc.CheckFile(pedido);
					// An empty reply means the call itself failed. The connection's last error
					// text is preferred to the generic message.
					if (ret.length() == 0) {
						return "exp_" + (sc.lastErrorMsg != null && sc.lastErrorMsg.length() > 0 ? sc.lastErrorMsg
								: "Não foi possível contactar o servidor.");
					}
					// A one-character reply means the server is still preparing, so the loop
					// sleeps 2 s and asks again, with no limit on the number of tries.
					if (ret.length() > 1) break;
					Thread.sleep(2000);
				}
				// The reply is split at the last '|'. A result of p <= 0 covers both a missing
				// separator and an empty name. E.g. "upd/app.apk|123456" gives the name
				// "upd/app.apk" and the size 123456; a size that does not parse throws and becomes
				// an exp_ result.
				int p = ret.lastIndexOf('|');
				if (p <= 0) return "exp_Resposta inválida do servidor: " + ret;
				String nome = ret.substring(0, p);
				long tamanho = Long.parseLong(ret.substring(p + 1).trim());
				// m_SemNova lets onPostExecute show the information alert instead of treating ""
				// as a file path.
				if (tamanho <= 0) {
					m_SemNova = true;
					return "";
				}
				// The byte count to download comes from GetFileSize of the request name. The size
				// in the reply only decides whether there is an update.
				long total = sc.GetFileSize(pedido);
				if (total <= 0) {
					return "exp_" + (sc.lastErrorMsg != null && sc.lastErrorMsg.length() > 0 ? sc.lastErrorMsg
							: "Não foi possível obter o tamanho da actualização.");
				}

				File dir = new File(m_act.getCacheDir(), "updates");
				if (!dir.isDirectory() && !dir.mkdirs()) return "exp_Não foi possível criar " + dir.getPath();
				// Only the last path part of the server's name is kept, so the file lands directly
				// in cache/updates. A file of the same name is overwritten.
				File f = new File(dir, new File(nome).getName());
				FileOutputStream fos = new FileOutputStream(f);
				try {
					long offset = 0;
					int falhas = 0;
					// offset is always the number of bytes written so far. E.g. with 250000 bytes
					// and a chunk size of 100000, the requests are for 100000, 100000 and then
					// 50000 bytes.
					while (offset < total) {
						long len = Math.min((long) MainMod.FileGet_ChunkSize, total - offset);
						String chunk = sc.GetFileChuk(nome, offset, len);
						// An error chunk leaves offset unchanged, so the same range is asked for
						// again. falhas is never reset, so a fourth error anywhere in the download
						// ends it with that error.
						if (chunk.trim().startsWith("exp_")) {
							falhas++;
							if (falhas > 3) return chunk.trim();
							continue;
						}
						byte[] dados = Base64.decode(chunk, Base64.DEFAULT);
						// An empty decode would leave offset unchanged and loop forever, so it
						// ends the download instead.
						if (dados.length == 0) return "exp_O servidor não enviou a actualização completa.";
						fos.write(dados);
						// offset advances by the bytes actually decoded, so after a short chunk
						// the next request starts where that chunk stopped.
						offset += dados.length;
						// The sum is done in long so offset * 100 cannot overflow. E.g. 125000 of
						// 250000 gives 50.
						publishProgress((int) (offset * 100 / total));
					}
				} finally {
					// The stream is closed on every path, including the early returns inside the
					// loop. In those cases the partial file stays in the cache.
					fos.close();
				}
				return f.getPath();
			} catch (Exception e) {
				// Any failure, such as network, size parsing, writing or an interrupted sleep,
				// becomes an exp_ result, so onPostExecute always gets a string.
				return "exp_" + e.getMessage();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// The first progress update changes the message from searching to downloading.
			m_dlg.setMessage("A transferir a nova versão...");
			m_dlg.setProgress(values[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			if (m_dlg.isShowing()) m_dlg.dismiss();
			// This is checked before the exp_ test because the no-update case returns an empty
			// string.
			if (m_SemNova) {
				new Alert(m_act).ShowInfoAlert("Actualização", "Não existe uma versão mais recente do que a instalada (" + m_AppVersion + ").", "OK");
				return;
			}
			if (result.startsWith("exp_")) {
				VibraSounds.Play_Fail(m_act);
				// substring(4) drops the "exp_" prefix before the message is shown.
				new Alert(m_act).ShowInfoAlert("Atenção", "A actualização falhou:\n" + result.substring(4), "OK");
				return;
			}
			Instala(new File(result));
		}
	}

	/** Hands the package to Android's installer. */
	private void Instala(File f) {
		try {
			Intent it = new Intent(Intent.ACTION_VIEW);
			Uri uri;
			// From API 24 a file URI cannot be handed to another app, so a content URI is made and
			// the installer gets read permission. getUriForFile throws if no provider with this
			// authority covers the cache folder, and the catch below then shows the error.
			if (Build.VERSION.SDK_INT >= 24) {
				uri = FileProvider.getUriForFile(m_act, m_act.getPackageName() + ".fileprovider", f);
				it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			} else {
				uri = Uri.fromFile(f);
			}
			it.setDataAndType(uri, "application/vnd.android.package-archive");
			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			m_act.startActivity(it);
		} catch (Exception e) {
			VibraSounds.Play_Fail(m_act);
			new Alert(m_act).ShowInfoAlert("Atenção", "Não foi possível instalar a actualização:\n" + e.getMessage(), "OK");
		}
	}

	public interface ButUpdateClickedListener {
		void onButUpdate(Context ctx);
	}
}
