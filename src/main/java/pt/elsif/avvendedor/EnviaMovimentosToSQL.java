/*
 * Uploads the company database to a server and then asks a SOAP service to integrate its
 * movements, running three AsyncTask stages in a chain. StartEnvio launches EnviaDBTOSrv, which
 * copies and decrypts the database, strips tables and rows already marked as sent, and streams the
 * copy in chunks. Only if that ends with no error does it start AVVendedor_DeviceToSQL, which
 * makes the SOAP call and parses the reply. On success, ActualizaRegistosComoEnviados renumbers
 * new clients and marks local rows as sent. The stages share lastErrorMsg and the progress dialog,
 * and each failure path ends by calling the registered listener.
 */
package pt.elsif.avvendedor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.net.ConnectException;

import org.kobjects.base64.Base64;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class EnviaMovimentosToSQL {

	/**
	 * Every stage casts this to Activity to set or clear the keep-screen-on flag, so it must be an
	 * Activity.
	 */
	private Context m_ctx;
	/**
	 * Created by the upload stage and dismissed by the integration stage, so it stays on screen
	 * across the first two tasks.
	 */
	private ProgressDialog m_dialog;

	/**
	 * Error text shared by all stages, written on background threads and read in onPostExecute.
	 * The upload checks treat a trimmed length of 0 or 1 as success.
	 */
	public String lastErrorMsg = "";
	/**
	 * Read only when a stage finishes. It gets one call from whichever stage ends the run, whether
	 * that is a failure or the final update.
	 */
	private onTerminouListener onTerminou = null;
	/**
	 * Lets the inner task classes reach the listener of the object that started the run.
	 */
	EnviaMovimentosToSQL thisInstance;



	// Construtor do objecto...
	public EnviaMovimentosToSQL(Context ctx) {
		// The context must be an Activity, because the tasks cast it to reach its window.
		m_ctx = ctx;
		thisInstance = this;
	}

	/**
	 * Must be set before the last stage finishes, or the result is not reported.
	 */
	public void setOnTerminouListener(onTerminouListener listener) {
		onTerminou = listener;
	}

	/**
	 * The company database name becomes db_filename[0]. It is used as the local database file name
	 * and as the name sent to the service.
	 */
	public void StartEnvio() {
		new EnviaDBTOSrv().execute(MainMod.DB_EmpresaName);
	}


	/**
	 * On failure, errorMsg holds the failing stage's text. The final stage passes an empty string
	 * when it succeeds.
	 */
	public static interface onTerminouListener {
		public void onTerminou(boolean success, String errorMsg);
	}

	/**
	 * Stage one: builds a reduced, decrypted copy of the database and uploads it in chunks.
	 */
	private class EnviaDBTOSrv extends AsyncTask<String, String, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			//Bloquear o Screen
			((Activity) m_ctx).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			// The dialog cannot be cancelled, so the user waits until stage two dismisses it or
			// stage one fails.
			m_dialog = new ProgressDialog(m_ctx);
			m_dialog.setTitle("Enviando DB (" + MainMod.config_ParamGeral.NomeEmpresa +")");
			m_dialog.setMessage("Enviando Informação");
			m_dialog.setCancelable(false);
			m_dialog.show();
		}

		@Override
		protected Void doInBackground(String... db_filename) {
			String logName;
			// Closes the shared company connection before the database file is copied.
			if (MainMod.dbEmp_IsOpen()){
				MainMod.dbEmp.close();
			}
			ServiceConnect Serv = new ServiceConnect((Activity) m_ctx,m_ctx, MainMod.WS_Service_ServerAddress);
			// The same name is given to KillFile and to every SendFileChuk call.
			logName = db_filename[0];

			Serv.KillFile(logName);

			publishProgress("Preparando dados para enviar");
			DB_Decrypted sourceDB	;

			String dbNameOrg = m_ctx.getDatabasePath(logName).getPath();
			// The working copy sits next to the original with a "_seg" suffix, so the original
			// file is not decrypted or altered.
			String dbNameDst = dbNameOrg + "_seg";

			File orignalFile = new File(dbNameOrg);
			// The decrypt call uses logName+"_seg" and the open uses DB_EmpresaName+"_seg". Both
			// name the copy only because StartEnvio passes DB_EmpresaName as logName.
			try {

				//Fazer uma cópia de segurança....
				Funcoes.boolean_CopyFile(m_ctx, dbNameOrg, dbNameDst);

				//fazer decrypt
				FuncoesDB.decryptDB(m_ctx, logName+"_seg", MainMod.Device_ID);

				//Abrir a DB.
				sourceDB = new DB_Decrypted(m_ctx, MainMod.DB_EmpresaName+"_seg");
				try {
					sourceDB.open();

					// Empty byte arrays replace the image columns on every row of Produtos.
					ContentValues V = new ContentValues();
					V.put("Img", new byte[0]);
					V.put("ImgHi", new byte[0]);
					sourceDB.Database().update("Produtos", V, null, null);

					sourceDB.Database().delete("ImgAux", null, null);

					// Tables filtered on registoserver=1 lose only rows already marked as sent,
					// which keeps the rows stage three will mark. Tables deleted with a null
					// filter are emptied completely.
					sourceDB.Database().delete("ClienteProdutoValores", "registoserver=?", new String[]{"1"});
					sourceDB.Database().delete("Clientes", "registoserver=?", new String[]{"1"});
					sourceDB.Database().delete("ClientesMoradas", null, null);
					sourceDB.Database().delete("ClientesTabIva", null, null);
					sourceDB.Database().delete("composicao", null, null);
					sourceDB.Database().delete("ConfigEnc", null, null);
					sourceDB.Database().delete("ConfigSibs", null, null);
					sourceDB.Database().delete("DadosTransporte", "registoserver=?", new String[]{"1"});
					sourceDB.Database().delete("DocTranspAtret", null, null);
					sourceDB.Database().delete("ECU4_ePagamentos_Configura", null, null);
					sourceDB.Database().delete("HistoricoGuias", "registoserver=?", new String[]{"1"});
					sourceDB.Database().delete("HistoricoObs", null, null);
					sourceDB.Database().delete("ImgAux", null, null);
					sourceDB.Database().delete("ImpDocImpostosMovProduto", null, null);
					sourceDB.Database().delete("ImpostosMovProduto", "registoserver=?", new String[]{"1"});
					sourceDB.Database().delete("ImpostosMovTerceiro", "registoserver=?", new String[]{"1"});
					sourceDB.Database().delete("LinRec", "registoserver=?", new String[]{"1"});
					sourceDB.Database().delete("MovBanco", "registoserver=?", new String[]{"1"});
					sourceDB.Database().delete("MovCaixa", "registoserver=?", new String[]{"1"});
					sourceDB.Database().delete("MovCliente", "registoserver=?", new String[]{"1"});
					sourceDB.Database().delete("MovEnc", "registoserver=?", new String[]{"1"});
					sourceDB.Database().delete("MovEncLin", "registoserver=?", new String[]{"1"});
					sourceDB.Database().delete("MovProduto", "registoserver=?", new String[]{"1"});
					sourceDB.Database().delete("MovProdutoOutrosDados", "registoserver=?", new String[]{"1"});
					sourceDB.Database().delete("MovProduto_Ligacoes", "registoserver=?", new String[]{"1"});
					sourceDB.Database().delete("OutUnidades", null, null);
					sourceDB.Database().delete("OutUnidadesConverte", null, null);
					sourceDB.Database().delete("PagaComo", null, null);
					sourceDB.Database().delete("Produtos", null, null);
					sourceDB.Database().delete("ProdutosCliente", null, null);
					sourceDB.Database().delete("ProdutosCodigosBarras", null, null);
					sourceDB.Database().delete("ProdutosEquivalentes", null, null);
					sourceDB.Database().delete("ProdutosExistencias", null, null);
					sourceDB.Database().delete("ProdutosImpostos", null, null);
					sourceDB.Database().delete("TabCae", null, null);
					sourceDB.Database().delete("TabDescontos", null, null);
					sourceDB.Database().delete("TabDescontosTabelados", null, null);
					sourceDB.Database().delete("TabDescProQuant", null, null);
					sourceDB.Database().delete("TabExpedicoes", null, null);
					sourceDB.Database().delete("TabFamCli", null, null);
					sourceDB.Database().delete("TabFamPro", null, null);
					sourceDB.Database().delete("TabGrupoCli", null, null);
					sourceDB.Database().delete("TabGrupoPro", null, null);
					sourceDB.Database().delete("TabIva", null, null);
					sourceDB.Database().delete("TabIva_Alteracoes", null, null);
					sourceDB.Database().delete("TabmotivosIseIva", null, null);
					sourceDB.Database().delete("TabPais", null, null);
					sourceDB.Database().delete("TabPostal", "registoserver=?", new String[]{"1"});
					sourceDB.Database().delete("TabSituacao", null, null);
					sourceDB.Database().delete("TabSubFamCli", null, null);
					sourceDB.Database().delete("TabSubFamPro", null, null);
					sourceDB.Database().delete("TabTipBanConta", null, null);
					sourceDB.Database().delete("TabTipoMov", null, null);
					sourceDB.Database().delete("TabTipoMovSeriesAT", null, null);
					sourceDB.Database().delete("TabUnidades", null, null);
					sourceDB.Database().delete("TabVendedor", null, null);
					sourceDB.Database().delete("TabVendedorProduto", null, null);
					sourceDB.Database().delete("TabVendedorTipos", null, null);
					sourceDB.Database().delete("TBC_Config", null, null);
					sourceDB.Database().delete("TBC_EventType", null, null);
					sourceDB.Database().delete("TBC_Movimentos", "registoserver=?", new String[]{"1"});
					sourceDB.Database().delete("TBC_RegistosEO", null, null);
					sourceDB.Database().delete("TBC_Registosinst", null, null);
					sourceDB.Database().delete("TBC_TabTipoMov", null, null);

					// VACUUM rebuilds the file so pages freed by the deletes are dropped before
					// the upload.
					sourceDB.Database().execSQL ("VACUUM");
				}  catch (Exception ex) {
					// Any failure while opening or stripping the copy records the message and
					// returns before the upload. The finally block still closes the copy.
					ex.printStackTrace();
					lastErrorMsg = DBCrypt.MensagemDe(ex);
					return null;
				} finally {
					// Runs on success and on error, so the copy is not left open before it is read
					// as a file.
					if (sourceDB.Database().isOpen()){
						sourceDB.Database().close();
					}
				}
			} catch (Exception ex) {
				// Covers failures in the copy or decrypt steps. The upload is skipped, and the
				// copy is left in place.
				ex.printStackTrace();
				lastErrorMsg = DBCrypt.MensagemDe(ex);
				return null;
			}

			// The same path as dbNameDst: the stripped copy, not the original database.
			File DstFile = new File(dbNameOrg+ "_seg");

			try {
				long pos = 0;
				FileInputStream s2 = new FileInputStream(DstFile);
				long fileLen = DstFile.length();
				// The buffer is a tenth of FileGet_ChunkSize, or the file length if the file is
				// smaller. For example, a chunk size of 100000 gives 10000 bytes, but a 4000-byte
				// file gives 4000.
				byte[] bufferTmp = new byte[MainMod.FileGet_ChunkSize/10 > DstFile.length() ? (int) DstFile.length():MainMod.FileGet_ChunkSize /10];
				int Len = 10;

				// Each read fills at most the buffer. Len is the number of bytes actually read and
				// is the count sent with the chunk.
				while ((Len = s2.read(bufferTmp)) != -1) {
					// The channel position is the offset after the read, so pos - Len is where
					// this chunk starts. Reading 10000 bytes from offset 0 gives pos 10000 and a
					// start offset of 0.
					pos = s2.getChannel().position();
					// The percentage is computed in long arithmetic before conversion. For
					// example, pos 5000 of fileLen 20000 gives 25, shown as "25.0%".
					double pPos = (pos*100) / fileLen;
					publishProgress("Enviando (" + pPos + "%)");
					lastErrorMsg = Serv.SendFileChuk(logName, pos - Len, Len, bufferTmp);
					// The service's returned text doubles as the error. The first reply longer
					// than one non-blank character stops the upload, and that text stays in
					// lastErrorMsg.
					if (lastErrorMsg.trim().length() > 1) {
						break;
					}
				}
				s2.close();
			} catch (Exception ex) {
				lastErrorMsg = DBCrypt.MensagemDe(ex);
			} finally {
				// The copy is deleted whether the upload succeeded or not.
				try {
					publishProgress("Concluíndo processo de envio!");
					DstFile.delete();
				} catch (Exception ex) {
					lastErrorMsg = DBCrypt.MensagemDe(ex);
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			// Shows the dialog again before updating its message with the first published value.
			m_dialog.show();
			m_dialog.setMessage(values[0]);
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			//Desbloquear o screen
			((Activity) m_ctx).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			// On error, the dialog is dismissed and the listener is notified. Otherwise the dialog
			// stays open with a new message, and stage two starts.
			if (lastErrorMsg.trim().length() > 1) {
				m_dialog.dismiss();
				if (thisInstance.onTerminou != null) {
					thisInstance.onTerminou.onTerminou(false, lastErrorMsg);
				}
				return;
			}
			m_dialog.setMessage("Integrando movimentos.");
			new AVVendedor_DeviceToSQL().execute();
		}

	}


	/**
	 *
	 * Integra os Movimentos efectuados na Base de dados SQL.
	 *
	 */
	private class AVVendedor_DeviceToSQL extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Filled by parsing the SOAP reply, then handed to stage three.
		 */
		String listaNovosClientes = "";
		String listaErrosAtrib = "";
			
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			//Bloquear o screen
			((Activity) m_ctx).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// The Boolean returned here decides in onPostExecute whether stage three runs or the
			// listener gets a failure.
			return AVVendedor_DeviceToSQL1();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			//Desbloquear o screen
			((Activity) m_ctx).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			try {
				m_dialog.dismiss();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// A false result reports whatever lastErrorMsg the SOAP call set.
			if (!result) {
				if (thisInstance.onTerminou != null) {
					thisInstance.onTerminou.onTerminou(false, lastErrorMsg);
				}
			} else {
				new ActualizaRegistosComoEnviados(listaNovosClientes,listaErrosAtrib).execute();
			}
		}

		/**
		 * Sends one SOAP request naming the uploaded file, seller and device. The method returns
		 * true for "ok" or a reply starting with "clientes" or "atribuic", and false otherwise.
		 */
		private boolean AVVendedor_DeviceToSQL1() {

			listaNovosClientes = "";
			listaErrosAtrib = "";

			final String SOAP_ACTION = "http://tempuri.org/IAndroidImport/AVVendedor_DeviceToSQL";
			final String OPERATION_NAME = "AVVendedor_DeviceToSQL";
			final String WSDL_TARGET_NAMESPACE = "http://tempuri.org/";
			String SOAP_ADDRESS = MainMod.WS_Service_ServerAddress;

			SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME);

			PropertyInfo pi = new PropertyInfo();
			pi.setName("pp");
			pi.setValue(451263);

			request.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("assembly");
			pi.setValue(new String(MainMod.AssemblyKeyP));
			request.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("s");
			pi.setValue(MainMod.WS_Service_SQLServer);
			request.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("db");
			pi.setValue(MainMod.WS_Service_SQLDataBase);
			request.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("u");
			pi.setValue(MainMod.WS_Service_SQLLogin);
			request.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("p");
			pi.setValue(MainMod.WS_Service_SQLPassword);
			request.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("db_filename");
			pi.setValue(MainMod.DB_EmpresaName);
			request.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("vendedor");
			pi.setValue(MainMod.config_ExportVendedores.Vendedor);
			request.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("deviceid");
			pi.setValue(MainMod.Device_ID);
			request.addProperty(pi);


			// Turns off HTTP connection reuse for the JVM's URL connections before the call.
			System.setProperty("http.keepAlive", "false");

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			// Tells ksoap2 to use the encoding style expected by a .NET service.
			envelope.dotNet = true;

			envelope.setOutputSoapObject(request);

			// The timeout is 600000 ms, which is ten minutes, to allow for a long server-side
			// integration.
			HttpTransportSE androidHttpTransport = new HttpTransportSE(SOAP_ADDRESS, 600000);

			try {
				androidHttpTransport.call(SOAP_ACTION, envelope);
				
				String tmpResult = envelope.getResponse().toString();
				
				if (tmpResult.trim().equals("ok")){
					return true;
				} else {
					if (tmpResult.trim().startsWith("clientes") || tmpResult.trim().startsWith("atribuic") ){
						// Splitting on the marker separates the client list from the assignment
						// errors. For example, "atribuicXYZ" splits into "" and "XYZ", so the
						// client list ends up empty.
						String[] aResult = tmpResult.split("atribuic");
						if (aResult[0].length()>0){
							// substring(8) removes the 8-character "clientes" prefix before Base64
							// decoding.
							byte[] listaArray = Base64.decode(aResult[0].substring(8));
							listaNovosClientes = new String(listaArray);
						} else {
							listaNovosClientes = "";
						}

						// With no "atribuic" part in the reply, listaErrosAtrib stays at the empty
						// value set at the start.
						if (aResult.length>1){
							if (aResult[1].length()>0){
								byte[] listaRArray = Base64.decode(aResult[1]);
								listaErrosAtrib = new String(listaRArray);
							} else {
								listaErrosAtrib = "";
							}
						}


						return true;
					} else {
						// Any other reply is taken as the server's error message.
						lastErrorMsg = tmpResult;
					}
				}
				

			} catch (ConnectException ce) {
				// Refused connections get a fixed message about server parameters. Other
				// exceptions report their own message.
				lastErrorMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
			} catch (Exception e) {
				lastErrorMsg = e.getMessage();
				e.printStackTrace();
			}
			return false;

		}

	}
		
	/**
	 * Stage three: applies the server's client-code changes locally and marks unsent rows as sent,
	 * all in one transaction.
	 */
	private class ActualizaRegistosComoEnviados extends AsyncTask<Void, Void, Void> {

		String m_listaNovosClientes, m_listaErrosAtrib;
		/**
		 * Set when the database update throws. It decides the success flag passed to the listener.
		 */
		boolean m_falhou = false;

		public ActualizaRegistosComoEnviados(String listaNovosClientes, String listaErrosAtrib){
			m_listaNovosClientes = listaNovosClientes;
			m_listaErrosAtrib = listaErrosAtrib;
		}
				
		@Override
		protected Void doInBackground(Void... params) {
			String SQL = "";
			// Clears the last assignment report. onPostExecute writes it again if the server
			// returned errors.
			SaveSettings.setStringSetting(m_ctx,
					"UltRelAtrib",""	);

			SaveSettings.setStringSetting(m_ctx,
					"UltRelAtribData", ""	);
			
			DB_Empresa  dbEmp = new  DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
			try {
				dbEmp.open();
				// Every rename and mark below commits together or not at all.
				dbEmp.Database().beginTransaction();

				if (m_listaNovosClientes.trim().length()>0){
					// The decoded list is expected as "old,new;old,new". Entries of one character
					// or less are skipped.
					String[] listagem = m_listaNovosClientes.split(";");

					for (String dados : listagem) {
						if (dados.trim().length()>1) {
							String[] DadosCliente = dados.split(",");

							String codigoOrg = DadosCliente[0];
							String codigoNovo = DadosCliente[1];
							// The array holds the new code first and the old code second, matching
							// the Set ?, Where ? order of each update.
							Object[] codigos = new Object[]{codigoNovo, codigoOrg};

							// Only rows not yet sent (RegistoServer 0 or null) are renamed.
							// Movement tables are limited to client rows with CliFor 'C'.
							SQL = "Update Clientes Set Codigo=? Where Codigo=? and  ifnull(RegistoServer, 0)=0 ";
							dbEmp.Database().execSQL(""+SQL, codigos);
							SQL = "Update Atribui Set Terceiro=? Where Terceiro=? and  ifnull(RegistoServer, 0)=0 and CliFor='C' ";
							dbEmp.Database().execSQL(""+SQL, codigos);
							SQL = "Update DadosTransporte Set Terceiro=? Where Terceiro=? and  ifnull(RegistoServer, 0)=0 and CliFor='C' ";
							dbEmp.Database().execSQL(""+SQL, codigos);
							SQL = "Update HistoricoGuias Set Terceiro=? Where Terceiro=? and  ifnull(RegistoServer, 0)=0 and CliFor='C'  ";
							dbEmp.Database().execSQL(""+SQL, codigos);
							SQL = "Update ImpostosMovProduto Set Terceiro=? Where Terceiro=? and  ifnull(RegistoServer, 0)=0 and CliFor='C' ";
							dbEmp.Database().execSQL(""+SQL, codigos);
							SQL = "Update ImpostosMovTerceiro Set Terceiro=? Where Terceiro=? and  ifnull(RegistoServer, 0)=0 and CliFor='C' ";
							dbEmp.Database().execSQL(""+SQL, codigos);
							SQL = "Update MovBanco Set Terceiro=? Where Terceiro=? and  ifnull(RegistoServer, 0)=0 and CliFor='C' ";
							dbEmp.Database().execSQL(""+SQL, codigos);
							SQL = "Update MovCliente Set Codigo=? Where Codigo=? and  ifnull(RegistoServer, 0)=0 ";
							dbEmp.Database().execSQL(""+SQL, codigos);
							SQL = "Update MovEnc Set Codigo=? Where Codigo=? and  ifnull(RegistoServer, 0)=0 and Clifor='C'  ";
							dbEmp.Database().execSQL(""+SQL, codigos);
							SQL = "Update MovEncLin Set Terceiro=? Where Terceiro=? and  ifnull(RegistoServer, 0)=0 and Clifor='C'  ";
							dbEmp.Database().execSQL(""+SQL, codigos);
							SQL = "Update MovProduto Set Terceiro=? Where Terceiro=? and  ifnull(RegistoServer, 0)=0 and CliFor='C' ";
							dbEmp.Database().execSQL(""+SQL, codigos);
						}
					}
				}

				// Every row still at 0 or null becomes 1, so the next upload's registoserver=1
				// deletes drop it from the copy.
				SQL = "Update Clientes Set RegistoServer=1 Where ifnull(RegistoServer, 0)=0 ";
				dbEmp.Database().execSQL(""+SQL);
				SQL = "Update MovCliente Set RegistoServer=1  Where ifnull(RegistoServer, 0)=0 ";
				dbEmp.Database().execSQL(""+SQL);
				SQL = "Update MovProduto Set RegistoServer=1 Where ifnull(RegistoServer, 0)=0 ";
				dbEmp.Database().execSQL(""+SQL);
				SQL = "Update MovEnc Set RegistoServer=1 Where ifnull(RegistoServer, 0)=0 ";
				dbEmp.Database().execSQL(""+SQL);
				SQL = "Update MovEncLin Set RegistoServer=1 Where ifnull(RegistoServer, 0)=0 ";
				dbEmp.Database().execSQL(""+SQL);
				SQL = "Update MovBanco Set RegistoServer=1 Where ifnull(RegistoServer, 0)=0 ";
				dbEmp.Database().execSQL(""+SQL);
				SQL = "Update MovCaixa Set RegistoServer=1 Where ifnull(RegistoServer, 0)=0 ";
				dbEmp.Database().execSQL(""+SQL);
				SQL = "Update MovProduto_Ligacoes Set RegistoServer=1 Where ifnull(RegistoServer, 0)=0 ";
				dbEmp.Database().execSQL(""+SQL);
				SQL = "Update DadosTransporte Set RegistoServer=1 Where ifnull(RegistoServer, 0)=0 ";
				dbEmp.Database().execSQL(""+SQL);
				SQL = "Update HistoricoGuias Set RegistoServer=1 Where ifnull(RegistoServer, 0)=0 ";
				dbEmp.Database().execSQL(""+SQL);
				SQL = "Update ImpostosMovTerceiro Set RegistoServer=1 Where ifnull(RegistoServer, 0)=0 ";
				dbEmp.Database().execSQL(""+SQL);
				SQL = "Update ImpostosMovProduto Set RegistoServer=1 Where ifnull(RegistoServer, 0)=0 ";
				dbEmp.Database().execSQL(""+SQL);
				SQL = "Update MovProdutoOutrosDados Set RegistoServer=1 Where ifnull(RegistoServer, 0)=0 ";
				dbEmp.Database().execSQL(""+SQL);
				SQL = "Update Atribui Set RegistoServer=1 Where ifnull(RegistoServer, 0)=0 ";
				dbEmp.Database().execSQL(""+SQL);
				SQL = "Update Tbc_Movimentos Set RegistoServer=1 Where ifnull(RegistoServer, 0)=0 ";
				dbEmp.Database().execSQL(""+SQL);

				//Remover movimentos de caixa com importação a zeros.
				SQL = "Delete from Tbc_Movimentos Where length(tipo)=0 and length(numero)=0 and length(ano)=0 ";
				// Only rows where all three fields are empty strings are deleted. A NULL in any of
				// them is kept, since length(NULL) is NULL.
				dbEmp.Database().execSQL("" + SQL);
				// Without this call, endTransaction in the finally block rolls every change back.
				dbEmp.Database().setTransactionSuccessful();

			} catch (Exception ex)	{
				ex.printStackTrace();
				m_falhou = true;
				lastErrorMsg = DBCrypt.MensagemDe(ex);
			} finally {
				// endTransaction runs on success and on failure, committing only if
				// setTransactionSuccessful was reached.
				if (dbEmp.Database().isOpen()){
					if (dbEmp.Database().inTransaction()) dbEmp.Database().endTransaction();
					dbEmp.close();
				}
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// A non-empty error list triggers an alert and sound, and is saved with the current
			// date and time for the assignment report.
			if (m_listaErrosAtrib.length()>0){
				//Mostrar Mensagem de erro...
				Alert al = new Alert(m_ctx);
				VibraSounds.Play_Fail(m_ctx);
				al.ShowInfoAlert("Atenção!", "Foram registadas falhas na transferência de atribuições de recibos.\n" +
						"Consulte o relatório de passagem de atribuições!", "OK");

				SaveSettings.setStringSetting(m_ctx,
						"UltRelAtrib", m_listaErrosAtrib	);

				SaveSettings.setStringSetting(m_ctx,
						"UltRelAtribData", Funcoes.string_getCurrentDateTime()	);
				
			} else {
				SaveSettings.setStringSetting(m_ctx,
						"UltRelAtrib", ""	);

				SaveSettings.setStringSetting(m_ctx,
						"UltRelAtribData", ""	);
			}
			
			if (thisInstance.onTerminou != null) {
				// Success is reported even when assignment errors were shown, since m_falhou
				// reflects only the local database update.
				thisInstance.onTerminou.onTerminou(!m_falhou, m_falhou ? lastErrorMsg : "");
			}
			super.onPostExecute(result);
		}

	}

}
