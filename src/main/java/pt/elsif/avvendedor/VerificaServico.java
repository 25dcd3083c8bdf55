/*
 * Tests whether the SOAP web service at MainMod.WS_Service_ServerAddress answers, showing a
 * progress dialog while it waits. Verifica starts a background task that calls the service's Teste
 * operation. The task dismisses the dialog and passes true to the listener only when the reply is
 * the text ok; any failure gives false.
 */
package pt.elsif.avvendedor;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.ConnectException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class VerificaServico {
	ProgressDialog dialog;
	private Context m_ctx;
	public interface onVerifiedListener{
		  public abstract void onVerified(boolean changedWSIAddress);
	}
	private onVerifiedListener onVerified= null;
	VerificaServico thisInstance;


	public VerificaServico(Context _ctx) {
		super();
		m_ctx = _ctx;
		thisInstance = this;
	}

	public void setOnVerifiedListener(onVerifiedListener _onVerified){
		onVerified = _onVerified;
	}

	/**
	 * Each call creates a new task, since an AsyncTask runs only once.
	 */
	public void Verifica(){
		new AT_TestaSrv().execute();
	}

	private class AT_TestaSrv extends AsyncTask<Void, Void, Boolean>{

		ProgressDialog dialog = new ProgressDialog(m_ctx);

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean ligado = TestaSrv();
			return ligado;

		}

		@Override
		protected void onPreExecute() {
			this.dialog = ProgressDialog.show(m_ctx, "Aguarde por Favor!",
					"Verificando Serviço ", true);
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Boolean b) {
			dialog.dismiss();
			if(thisInstance.onVerified!=null)
				thisInstance.onVerified.onVerified(b);
			super.onPostExecute(b);
		}

		/**
		 * Sends Teste with a single parameter aa set to ok and expects the string ok back,
		 * ignoring surrounding whitespace.
		 */
		private boolean TestaSrv(){ // método teste de ligação ao servidor
			boolean ligado = false;
			final String NAMESPACE = "http://tempuri.org/";	
			final String METHOD_NAME ="Teste";
			final String SOAP_ACTION = "http://tempuri.org/IAndroidImport/Teste";

			String URL = MainMod.WS_Service_ServerAddress;

			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

			//Passagem de Parâmetros
			PropertyInfo pa = new PropertyInfo();
			pa.setName("aa");
			pa.setValue("ok");
			request.addProperty(pa);


			//Formatar Envelope
			System.setProperty("http.keepAlive", "false");

			// SOAP 1.1 with dotNet set suits the tempuri.org namespace and SOAPAction used above.
			// The keepAlive property set just before applies to the whole process.
			SoapSerializationEnvelope soapEnvelope =
					new SoapSerializationEnvelope(SoapEnvelope.VER11);
			soapEnvelope.dotNet = true;
			soapEnvelope.setOutputSoapObject(request);
			soapEnvelope.implicitTypes = true;  


			// Waits up to 60000 ms, one minute, for the call.
			HttpTransportSE aht = 
					new HttpTransportSE(URL, 60000 );

			//invocar a chamada
			try {
				MarshalBase64 mm= new MarshalBase64();
				// Registers Base64 marshalling so byte arrays can be serialized in this envelope.
				mm.register(soapEnvelope);
				aht.debug=true;
				aht.call(SOAP_ACTION, soapEnvelope);

				Object objSoapRetn = soapEnvelope.getResponse();

				// A null response throws here and falls to the generic catch, giving false.
				boolean respostaOk = objSoapRetn.toString().trim().equals("ok");

				try {
					// Failures to close the connection are only printed and do not change the
					// result.
					aht.getConnection().disconnect();
				} catch (IOException e) {
					e.printStackTrace();
				}

				ligado = respostaOk;
			} catch (ConnectException e){

			} catch (Exception e1) {
				e1.printStackTrace();
			} 

			// A refused connection is caught silently and other exceptions are printed; in both
			// cases ligado stays false.
			return ligado;
		}

	}
}
