/*
 * Runs one SOAP call in an AsyncTask behind a modal progress dialog and reports the outcome on the
 * UI thread. VerificaRegisto turns every reply or exception into a boolean and m_msg, which
 * onPostExecute passes to the listener. The static ChamaServidor builds the call from MainMod's
 * settings at call time, so the web-service settings, the seller and Device_ID must be set before
 * Verifica.
 */
package pt.elsif.avvendedor;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Asks the back-office server (AVVendedor_DeviceRegistado) whether this device (MainMod.Device_ID)
 * is registered for the seller of the active company, and passes the answer to the listener once.
 * Only the reply "ok" counts as registered; "ex0_" (not registered), "exp_" (server error), any
 * other reply, a timeout or a connection failure give false with the message to show.
 */
public class VerificaDeviceReg {
	private Context m_ctx;
	public interface onVerifiedListener {
		public abstract void onVerified(boolean registado, String msg);
	}
	private onVerifiedListener onVerified = null;
	/**
	 * Lets the task reach the listener field; it is the same object as VerificaDeviceReg.this.
	 */
	VerificaDeviceReg thisInstance;

	public VerificaDeviceReg(Context _ctx) {
		super();
		m_ctx = _ctx;
		thisInstance = this;
	}

	public void setOnVerifiedListener(onVerifiedListener _onVerified) {
		onVerified = _onVerified;
	}

	public void Verifica() {
		// Each call starts a new task and dialog, and each task calls the listener once.
		new AT_VerificaDevice().execute();
	}

	private class AT_VerificaDevice extends AsyncTask<Void, Void, Boolean> {

		ProgressDialog dialog;
		String m_msg = "";

		@Override
		protected void onPreExecute() {
			// This overload gives an indeterminate dialog that cannot be cancelled. onPostExecute
			// dismisses it whatever the outcome.
			this.dialog = ProgressDialog.show(m_ctx, "Aguarde por Favor!",
					"Verificando Registo do Dispositivo", true);
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return VerificaRegisto();
		}

		@Override
		protected void onPostExecute(Boolean b) {
			// Dismissed before the listener runs, so a dialog the listener opens is not covered.
			// Without a listener the result is dropped.
			dialog.dismiss();
			if (thisInstance.onVerified != null)
				thisInstance.onVerified.onVerified(b, m_msg);
			super.onPostExecute(b);
		}

		private boolean VerificaRegisto() {
			// A blank ID is answered here, without contacting the server.
			if (MainMod.Device_ID == null || MainMod.Device_ID.trim().length() == 0) {
				m_msg = "O dispositivo não tem identificação. Não é possível verificar o seu registo no servidor!";
				return false;
			}

			try {
				String ret = ChamaServidor("AVVendedor_DeviceRegistado");

				// This is an exact, case-sensitive match after ChamaServidor's trim, so "OK" falls
				// to the unknown-reply branch.
				if (ret.equals("ok")) return true;

				// The prefixes are compared case-insensitively, so "EXP_" also counts as a server
				// error.
				if (ret.toLowerCase().startsWith("ex0_")) {
					m_msg = "O dispositivo não está registado para o vendedor " + MainMod.config_Vendedor + "!\n" + MainMod.FiltraMsgExcep(ret);
				} else if (ret.toLowerCase().startsWith("exp_")) {
					m_msg = "Ocorreu um erro ao verificar o registo do dispositivo no servidor!\n" + MainMod.FiltraMsgExcep(ret);
				} else {
					m_msg = "O servidor deu uma resposta desconhecida ao verificar o registo do dispositivo!";
				}
			} catch (SocketTimeoutException e) {
				m_msg = "O servidor não respondeu a tempo ao verificar o registo do dispositivo!";
			} catch (ConnectException e) {
				m_msg = "Não foi possível ligar ao servidor para verificar o registo do dispositivo!\n" + MainMod.FiltraMsgExcep(e.getMessage());
			} catch (Exception e) {
				e.printStackTrace();
				m_msg = "Ocorreu um erro ao verificar o registo do dispositivo!\n" + MainMod.FiltraMsgExcep(e.getMessage());
			}
			// Every path other than "ok" ends here with false and m_msg set.
			return false;
		}
	}

	/**
	 * Calls a device operation of the back-office server with the active company's connection, the
	 * seller and this device, and returns its reply trimmed ("" for none). GetDevK asks through it too.
	 */
	static String ChamaServidor(String metodo) throws Exception {
		SoapObject request = new SoapObject("http://tempuri.org/", metodo);
		// A null setting is sent as "" rather than left out.
		String[][] pars = {{"s", MainMod.WS_Service_SQLServer}, {"db", MainMod.WS_Service_SQLDataBase},
				{"u", MainMod.WS_Service_SQLLogin}, {"p", MainMod.WS_Service_SQLPassword},
				{"vendedor", MainMod.config_Vendedor}, {"deviceid", MainMod.Device_ID}};
		for (String[] par : pars) {
			PropertyInfo pi = new PropertyInfo();
			pi.setName(par[0]);
			pi.setValue(par[1] == null ? "" : par[1]);
			request.addProperty(pi);
		}

		// Turns off HTTP keep-alive for the whole process, so each call opens a new connection.
		System.setProperty("http.keepAlive", "false");
		SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		// dotNet true makes ksoap2 encode the request the way a .NET service expects.
		soapEnvelope.dotNet = true;
		soapEnvelope.setOutputSoapObject(request);

		// The timeout is in milliseconds.
		HttpTransportSE aht = new HttpTransportSE(MainMod.WS_Service_ServerAddress, 60000);
		// The SOAP action is the tempuri namespace, then the IAndroidImport contract, then the
		// operation name.
		aht.call("http://tempuri.org/IAndroidImport/" + metodo, soapEnvelope);
		Object resp = soapEnvelope.getResponse();
		try {
			// A failed disconnect is only logged, so it never hides a reply already read.
			aht.getConnection().disconnect();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// A null response becomes "", which VerificaRegisto treats as an unknown reply.
		return resp == null ? "" : resp.toString().trim();
	}
}
