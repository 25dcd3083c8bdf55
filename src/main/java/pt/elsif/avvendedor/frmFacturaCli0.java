/*
 * Starts a customer invoicing document: the user picks a customer, a movement date and one of up
 * to nine configured movement types, then opens the entry screen frmFacturaCli1. onCreate opens
 * the company database m_dbe, wires the controls and starts LoadDescTipos, which reads the nine
 * types off the UI thread, then labels, hides or pre-checks the options from the last type saved
 * by ContinuaLancamentos. The launch button runs a chain of checks, each ending in a beep and an
 * alert, before ShowLancamentos and ContinuaLancamentos. When frmFacturaCli1 returns,
 * onActivityResult resets the customer and may open the tobacco screen or print a PDF.
 */
package pt.elsif.avvendedor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

public class frmFacturaCli0 extends Activity {
	
	Context m_ctx;

	/**
	 * Company database handle. It is opened in onCreate, reopened in onActivityResult, and closed
	 * in onDestroy, on Back and by the close button. Every query in this screen, including those
	 * in the background task, goes through it.
	 */
	DB_Empresa m_dbe;
	
	/**
	 * Movement date control. Its _getDataAMD string is checked, compared and passed on to
	 * frmFacturaCli1.
	 */
	Edata edatData;
	
	CTabPesqClientes m_cliente;
	
	/**
	 * Each of the nine options stands for one movement-type code read from
	 * MainMod.config_ExportVendedores. An option is hidden when its configured type has an empty
	 * code.
	 */
	ERadioButton optVendaCredito1;
	ERadioButton optVendaCredito2;
	ERadioButton optVendaPronto1;
	ERadioButton optVendaPronto2;
	ERadioButton optDevVendaCredito1;
	ERadioButton optDevVendaCredito2;
	ERadioButton optDevVendaPronto1;
	ERadioButton optDevVendaPronto2;
	ERadioButton optGuiaRemessa;
	
	EButton butLancamentos;
	EButton butDocsAbertos;
	EButton butFechar;
	
	/**
	 * Progress dialog shown while a PDF is being produced. The print callback dismisses it.
	 */
	ProgressDialog m_pgDialog;

    boolean bigscr;
	
	@Override
	protected void onPause() {
		super.onPause();
		// The handle stays open across pauses and is closed in onDestroy.
	}

	@Override
	protected void onDestroy() {
		// Closing here covers every way out of the activity. The back and close paths also close
		// the handle before this runs.
		FuncoesDB.DbEmp_Close(m_dbe);
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Leaving by Back closes the handle too, after the base class has begun finishing the
		// activity.
		FuncoesDB.DbEmp_Close(m_dbe);
	}
	 
	/**
	 * Builds the launch intent. No parameters are passed; the bundle is empty.
	 */
	public static Intent GetBaseIntent(Context context) {

		Intent myIntent = new Intent(context, frmFacturaCli0.class);
	
		Bundle extras = new Bundle();

		myIntent.putExtras(extras);

		return myIntent;
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		m_ctx = (Context)this;
		
		// The handle is opened before any control is wired, since the customer control and the
		// background task both read from it.
		m_dbe = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
		m_dbe.open();

		setTitle("Faturação de Clientes");

        bigscr = Funcoes.boolean_IsBigDisplay();

        // A displaySize of 2 selects the small layout, and 0 and 1 share the tab layout.
        if (MainMod.displaySize == 2) {
            setContentView(R.layout.frmfacturacli0_peq);
        }
        else if (MainMod.displaySize == 0) {
            setContentView(R.layout.frmfacturacli0_tab);
        }
        else if (MainMod.displaySize == 1) {
            setContentView(R.layout.frmfacturacli0_tab);
        }
		

		// Ler os parâmetros do Intent
		Intent intentThis = getIntent(); 
		Bundle bundleThis = intentThis.getExtras();

		m_cliente = (CTabPesqClientes) findViewById(R.id.frmFacturaCli0_ctabCliente);			
		// The control gets the database handle before _Init, so it works on the same handle that
		// this activity opens and closes.
		m_cliente._setDBEmpresa(m_dbe);
		m_cliente._Init(m_ctx, true, true);

		m_cliente.setOnClicouListener(new CTabPesqClientes.onClicouListener() {
			
			@Override
			public void onClicou(CTabClientes m_cliente2) {

				// The tax number is validated only for a customer whose Diversos flag is "0". A
				// non-empty message from ValidaContribuinte means it failed. The user is only
				// warned; the selection is kept.
				if(m_cliente2.Diversos.equals("0")) {
					String valida= FuncoesVerba.ValidaContribuinte(m_cliente2.Pais, m_cliente2.Contribuinte);
					if(valida.trim().length()>0) {
						VibraSounds.Play_Fail(m_ctx);
						Alert myAlert = new Alert(m_ctx);
				    	myAlert.ShowInfoAlert("Atenção", valida, "Ok").show();
					}
				}
		  }

		});

		optVendaCredito1 = (ERadioButton) findViewById(R.id.frmFacturaCli0_optVendaCredito1);
		optVendaCredito2 = (ERadioButton) findViewById(R.id.frmFacturaCli0_optVendaCredito2);
		optVendaPronto1 = (ERadioButton) findViewById(R.id.frmFacturaCli0_optVendaPronto1);
		optVendaPronto2 = (ERadioButton) findViewById(R.id.frmFacturaCli0_optVendaPronto2);
		optDevVendaCredito1 = (ERadioButton) findViewById(R.id.frmFacturaCli0_optDevVendaCredito1);
		optDevVendaCredito2 = (ERadioButton) findViewById(R.id.frmFacturaCli0_optDevVendaCredito2);
		optDevVendaPronto1 = (ERadioButton) findViewById(R.id.frmFacturaCli0_optDevVendaPronto1);
		optDevVendaPronto2 = (ERadioButton) findViewById(R.id.frmFacturaCli0_optDevVendaPronto2);
		optGuiaRemessa = (ERadioButton) findViewById(R.id.frmFacturaCli0_optGuiaRemessa);

    	edatData = (Edata) findViewById(R.id.frmFacturaCli0_edatDataMov);
    	// The date starts as today. It can be edited only when ParaData is "1", so otherwise
    	// documents are always dated today.
    	edatData._setDataNow();
        if(! MainMod.config_UtilConfGeral.ParaData.equals("1")) edatData.setEnabled(false);

		butLancamentos = (EButton) findViewById(R.id.frmFacturaCli0_butLancamentos);
		butLancamentos._setAutoResizeImgs(false);
		butLancamentos.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
				final CTabTipoMov tempTipo = new CTabTipoMov();
				// Options are tested in this fixed order and the first checked one decides the
				// type. If none is checked, no LoadDB runs, and the empty-code check below stops
				// the launch.
				if(optVendaCredito1.isChecked()) tempTipo.LoadDB(m_dbe, MainMod.config_ExportVendedores.VendaCredito);
				else if(optVendaCredito2.isChecked()) tempTipo.LoadDB(m_dbe, MainMod.config_ExportVendedores.VendaCreditoB);
				else if(optVendaPronto1.isChecked()) tempTipo.LoadDB(m_dbe, MainMod.config_ExportVendedores.VendaPronto);
				else if(optVendaPronto2.isChecked()) tempTipo.LoadDB(m_dbe, MainMod.config_ExportVendedores.VendaProntoB);
				else if(optDevVendaCredito1.isChecked()) tempTipo.LoadDB(m_dbe, MainMod.config_ExportVendedores.DVendaCredito);
				else if(optDevVendaCredito2.isChecked()) tempTipo.LoadDB(m_dbe, MainMod.config_ExportVendedores.DVendaCreditoB);
				else if(optDevVendaPronto1.isChecked()) tempTipo.LoadDB(m_dbe, MainMod.config_ExportVendedores.DVendaPronto);
				else if(optDevVendaPronto2.isChecked()) tempTipo.LoadDB(m_dbe, MainMod.config_ExportVendedores.DVendaProntoB);
				else if(optGuiaRemessa.isChecked()) tempTipo.LoadDB(m_dbe, MainMod.config_ExportVendedores.GuiaRemessa);

				// Each check below follows the same pattern: on failure it beeps, shows an alert
				// and returns, so later checks and the launch never run. Their order sets which
				// message the user sees first.
				if(tempTipo.Codigo.trim().length() == 0) {

					VibraSounds.Play_Fail(m_ctx);
					Alert myAlert = new Alert(m_ctx);
			    	myAlert.ShowInfoAlert("Atenção", "Não definiu o tipo de movimento!", "Ok").show();
					
					return;
				}
								
				if(m_cliente._getConteudo().Codigo.trim().length() == 0) {

					VibraSounds.Play_Fail(m_ctx);
					Alert myAlert = new Alert(m_ctx);
			    	myAlert.ShowInfoAlert("Atenção", "Não definiu o cliente!", "Ok").show();
					
					return;
				}
				
				if(edatData._getDataAMD().trim().length() == 0) {

					VibraSounds.Play_Fail(m_ctx);
					Alert myAlert = new Alert(m_ctx);
			    	myAlert.ShowInfoAlert("Atenção", "Não definiu a data do movimento!", "Ok").show();
					
					return;
				}
				

				RetDiversos retVerDatas;
				
				// Asks whether a customer ("C") with this code may use this movement type. On
				// refusal, retMsg holds the reason shown.
				RetDiversos retVerTipoEntidade = FuncoesVerba.TipoEntidade_TipoMov(m_ctx, "C", m_cliente._getConteudo().Codigo, tempTipo.Codigo);
				if(!retVerTipoEntidade.boolResult) {
					
					VibraSounds.Play_Fail(m_ctx);

					Alert myAlert = new Alert(m_ctx);
			    	myAlert.ShowInfoAlert("Atenção", retVerTipoEntidade.retMsg, "Ok").show();
					
					return;
				}

				
				// Validates the type's document series for the chosen date. The false argument is
				// passed through unchanged.
				RetDiversos retVerSeries = FuncoesVerba.ValidaSeriesTabTipoMov(m_ctx, tempTipo.Codigo,edatData._getDataAMD(),false);
				if(!retVerSeries.boolResult) {
					
					VibraSounds.Play_Fail(m_ctx);

					Alert myAlert = new Alert(m_ctx);
			    	myAlert.ShowInfoAlert("Atenção", retVerSeries.retMsg, "Ok").show();
					
					return;
				}
				
				// The dates are compared as strings, so both must use the same fixed-width format.
				// The length test matters: an empty DataAltIva compares at or below any date and
				// would block every launch.
				if(edatData._getDataAMD().compareTo(MainMod.config_ExportVendedores.DataAltIva) >= 0 && MainMod.config_ExportVendedores.DataAltIva.trim().length()>0) {
					
					String retMsg= MainMod.getMsgIvaAlteracoes();
					
					VibraSounds.Play_Fail(m_ctx);
					
					Alert myAlert = new Alert(m_ctx);
			    	myAlert.ShowInfoAlert("Atenção", retMsg, "Ok").show();
					
					return;
				}
				
				retVerDatas = FuncoesVerba.VerDatas(edatData._getDataAMD());
				if(!retVerDatas.boolResult) {
					
					VibraSounds.Play_Fail(m_ctx);
					
					Alert myAlert = new Alert(m_ctx);
			    	myAlert.ShowInfoAlert("Atenção", retVerDatas.retMsg, "Ok").show();
					
					return;
				}        
				
				
				// The balance is taken at the current date, not the movement date.
				double saldo = m_cliente._getConteudo()._getSaldo(m_dbe, m_cliente._getConteudo().Codigo, Funcoes.string_getCurrentDateAMD());
				
				// Caso o tipo seja Venda a Crédito e limite de crédito atingido
				if( tempTipo.AfectaCli.equals("D+") &&  saldo > m_cliente._getConteudo().LimiteCredito ) {
					if(MainMod.config_UtilConfGeral.MensagCli.equals("1")) {
						VibraSounds.Play_Fail(m_ctx);
						Toast.makeText(m_ctx, "O cliente selecionado já atingiu o seu Limite de Crédito!", Toast.LENGTH_LONG).show();
					}
					if (MainMod.config_UtilConfGeral.BloqueiaCliente == 1) {
						return;
					}
				} 
				// Overdue-document control. An empty retMsg launches at once, whatever boolResult
				// holds. A non-empty retMsg shows an alert, and when it is dismissed the launch
				// goes on only if boolResult is true, so the message can be a warning or a block.
				final RetDiversos retval = FuncoesVerba.Controlo_Doc_Vencidos(m_dbe,m_cliente._getConteudo().Codigo,tempTipo.Codigo);
				if(retval.retMsg.trim().length() > 0) {
					Alert myAlert = new Alert(m_ctx);
					VibraSounds.Play_Fail(m_ctx);
					myAlert.ShowInfoAlert("Atenção", retval.retMsg, "Ok").show();
					myAlert.setOnRetAlertListener(new Alert.RetAlertListener() {
						@Override
						public void RetAlert(Context context, int retval1,
								String retMsg1, String extra1,
								String extra2) {
							if(!retval.boolResult)
								return;
							ShowLancamentos(tempTipo);
							
						}
					});
					
				} else {
					ShowLancamentos(tempTipo);
				}
				
			}
			
		});

		butDocsAbertos = (EButton) findViewById(R.id.frmFacturaCli0_butDocAbertos);
		butDocsAbertos._setAutoResizeImgs(false);
		butDocsAbertos.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				// The dialog lists open documents for the chosen date. A selection reopens one in
				// frmFacturaCli1 under the same request code as a new launch, so onActivityResult
				// handles both alike.
				final frmFacturaDlgDocAberto frmDialogDocAberto = new frmFacturaDlgDocAberto(m_ctx, edatData._getDataAMD());
				
				frmDialogDocAberto.SetOnSelectListener(new frmFacturaDlgDocAberto.onSelectListener() {
					
					@Override
					public void onSelect(String documento, String tipodoc, String ano) {
						 
						Intent myIntent = frmFacturaCli1.GetBaseIntent(m_ctx, documento, tipodoc, ano);

						startActivityForResult(myIntent, MainMod.FRMFACTURACLI1);
					}
				});
				
				frmDialogDocAberto.show();
				
			}
		});

		butFechar = (EButton) findViewById(R.id.frmFacturaCli0_butFechar);
		butFechar._setAutoResizeImgs(false);
		butFechar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The database is closed before finishing. onDestroy will close it again.
				FuncoesDB.DbEmp_Close(m_dbe);
				finish();
			}
		});
		
		// Pre-fills the generic customer code from the general parameters, both here and after
		// each generated document in onActivityResult.
		if (MainMod.config_UtilConfGeral.MostraCliDiverso == 1) {
			String codigocli = MainMod.config_ParamGeral.CliDiversos;
			m_cliente._setConteudo(codigocli);
		}

		// Option labels and the pre-checked option appear only when this task finishes. Until then
		// the options keep their layout state.
		LoadDescTipos task = new LoadDescTipos();
		task.execute();

	}
	
	/**
	 * A type counts as classified when Recibo is non-zero, or when TipoMovClassifica is neither
	 * empty nor "@@@". An unclassified type needs the user to confirm the two-button alert, and
	 * only a return value of 1 continues. A classified type continues at once.
	 */
	private void ShowLancamentos(CTabTipoMov tempTipo) {				
		// Verificar tipo Movimento para SAFPT
		boolean alerta = false;

		if(tempTipo.Recibo!=0 || (!tempTipo.TipoMovClassifica.equals("") && !tempTipo.TipoMovClassifica.equals("@@@"))) {
			alerta = true;
		}
		if(!alerta) {
			Alert myAlert1 = new Alert(m_ctx);
			myAlert1.setOnRetAlertListener(new Alert.RetAlertListener() {
				@Override
				public void RetAlert(Context context, int retval, String retMsg,
						String extra1, String extra2) {
					if(retval == 1) ContinuaLancamentos(tempTipo);
				}
			});
			myAlert1.Show2ButtonAlert(
					"Controlo de Impressão de documentos",
					"Este documento não tem classificação para SAF-T PT e, como tal, não poderá ser impresso!",
					"Ok", "Voltar");
		}else{
			ContinuaLancamentos(tempTipo);
		}
	}
	
	private void ContinuaLancamentos(CTabTipoMov tempTipo)
	{
		// The key is prefixed with the service database name, so each database remembers its own
		// last type. LoadDescTipos.onPostExecute reads it to pre-check the matching option.
		SaveSettings.setStringSetting(m_ctx, MainMod.WS_Service_SQLDataBase+"UltTipoFac", tempTipo.Codigo);
		
		// The intent carries the customer code, the type code and the movement date. The result
		// comes back to onActivityResult under FRMFACTURACLI1.
		Intent myIntent1 = frmFacturaCli1.GetBaseIntent(m_ctx,  m_cliente._getConteudo().Codigo, tempTipo.Codigo, edatData._getDataAMD());
	
		startActivityForResult(myIntent1, MainMod.FRMFACTURACLI1);
	}
	/**
	 * Holds the code and display text of each of the nine types between the background and UI
	 * steps. Fields start as "" so that an untouched field reads as "no type".
	 */
	class ResultLoadTiposDesc {
		String CodigoVP1 = "";
		String CodigoVP2 = "";
		String CodigoVC1 = "";
		String CodigoVC2 = "";
		String CodigoDVC1 = "";
		String CodigoDVC2 = "";
		String CodigoDVP1 = "";
		String CodigoDVP2 = "";
		String CodigoGuiaRemessa = "";
		String DescricaoVP1 = "";
		String DescricaoVP2 = "";
		String DescricaoVC1 = "";
		String DescricaoVC2 = "";
		String DescricaoDVC1 = "";
		String DescricaoDVC2 = "";
		String DescricaoDVP1 = "";
		String DescricaoDVP2 = "";
		String DescricaoGuiaRemessa = "";
	}

	class LoadDescTipos extends AsyncTask<Void, Void, ResultLoadTiposDesc> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected ResultLoadTiposDesc doInBackground(Void... params) {
			
			// Runs on a worker thread and reads only the database, never the views. Views are
			// changed in onPostExecute on the UI thread.
			ResultLoadTiposDesc result = new ResultLoadTiposDesc();
			
			// Each block loads one configured type into its own slot. When Observa is non-empty it
			// is added on a new line in parentheses; for example, Descricao "Fatura" with Observa
			// "A" gives "Fatura\n(A)".
			final CTabTipoMov tipVendaPronto = new CTabTipoMov();
			tipVendaPronto.LoadDB(m_dbe, MainMod.config_ExportVendedores.VendaPronto);
			result.CodigoVP1 = tipVendaPronto.Codigo;
			result.DescricaoVP1 = tipVendaPronto.Descricao;
			if(tipVendaPronto.Observa.trim().length()>0) {
				result.DescricaoVP1= tipVendaPronto.Descricao + "\n(" + tipVendaPronto.Observa + ")";
			}
			
			final CTabTipoMov tipVendaPronto2 = new CTabTipoMov();
			tipVendaPronto2.LoadDB(m_dbe, MainMod.config_ExportVendedores.VendaProntoB);		
			result.CodigoVP2 = tipVendaPronto2.Codigo;
			result.DescricaoVP2 = tipVendaPronto2.Descricao;
			if(tipVendaPronto2.Observa.trim().length()>0) {
				result.DescricaoVP2 = tipVendaPronto2.Descricao + "\n(" + tipVendaPronto2.Observa + ")";
			}
			
			final CTabTipoMov tipVendaCredito = new CTabTipoMov();
			tipVendaCredito.LoadDB(m_dbe, MainMod.config_ExportVendedores.VendaCredito);
			result.CodigoVC1 = tipVendaCredito.Codigo;
			result.DescricaoVC1 = tipVendaCredito.Descricao;
			if(tipVendaCredito.Observa.trim().length()>0) {
				result.DescricaoVC1= tipVendaCredito.Descricao + "\n(" + tipVendaCredito.Observa + ")";
			}
			
			final CTabTipoMov tipVendaCredito2 = new CTabTipoMov();
			tipVendaCredito2.LoadDB(m_dbe, MainMod.config_ExportVendedores.VendaCreditoB);
			result.CodigoVC2 = tipVendaCredito2.Codigo;
			result.DescricaoVC2 = tipVendaCredito2.Descricao;
			if(tipVendaCredito2.Observa.trim().length()>0) {
				result.DescricaoVC2= tipVendaCredito2.Descricao + "\n(" + tipVendaCredito2.Observa + ")";
			}
			
			final CTabTipoMov tipDevVendaCredito = new CTabTipoMov();
			// The local variable name does not match the slot: DVendaPronto fills the DVP1 fields,
			// and the slot, not the variable name, decides which option shows it.
			tipDevVendaCredito.LoadDB(m_dbe, MainMod.config_ExportVendedores.DVendaPronto);
			result.CodigoDVP1 = tipDevVendaCredito.Codigo;
			result.DescricaoDVP1 = tipDevVendaCredito.Descricao;
			if(tipDevVendaCredito.Observa.trim().length()>0) {
				result.DescricaoDVP1= tipDevVendaCredito.Descricao + "\n(" + tipDevVendaCredito.Observa + ")";
			}
			
			final CTabTipoMov tipDevVendaCredito2 = new CTabTipoMov();
			tipDevVendaCredito2.LoadDB(m_dbe, MainMod.config_ExportVendedores.DVendaProntoB);
			result.CodigoDVP2 = tipDevVendaCredito2.Codigo;
			result.DescricaoDVP2 = tipDevVendaCredito2.Descricao;
			if(tipDevVendaCredito2.Observa.trim().length()>0) {
				result.DescricaoDVP2= tipDevVendaCredito2.Descricao + "\n(" + tipDevVendaCredito2.Observa + ")";
			}

			final CTabTipoMov tipDevVendaPronto = new CTabTipoMov();
			// Likewise, DVendaCredito fills the DVC1 fields shown on optDevVendaCredito1.
			tipDevVendaPronto.LoadDB(m_dbe, MainMod.config_ExportVendedores.DVendaCredito);
			result.CodigoDVC1 = tipDevVendaPronto.Codigo;
			result.DescricaoDVC1 = tipDevVendaPronto.Descricao;
			if(tipDevVendaPronto.Observa.trim().length()>0) {
				result.DescricaoDVC1= tipDevVendaPronto.Descricao + "\n(" + tipDevVendaPronto.Observa + ")";
			}
			
			final CTabTipoMov tipDevVendaPronto2 = new CTabTipoMov();
			tipDevVendaPronto2.LoadDB(m_dbe, MainMod.config_ExportVendedores.DVendaCreditoB);
			result.CodigoDVC2 = tipDevVendaPronto2.Codigo;
			result.DescricaoDVC2 = tipDevVendaPronto2.Descricao;
			if(tipDevVendaPronto2.Observa.trim().length()>0) {
				result.DescricaoDVC2 = tipDevVendaPronto2.Descricao + "\n(" + tipDevVendaPronto2.Observa + ")";
			}

			final CTabTipoMov tipGuiaRemessa = new CTabTipoMov();
			tipGuiaRemessa.LoadDB(m_dbe, MainMod.config_ExportVendedores.GuiaRemessa);
			result.CodigoGuiaRemessa = tipGuiaRemessa.Codigo;
			result.DescricaoGuiaRemessa = tipGuiaRemessa.Descricao;
			if(tipGuiaRemessa.Observa.trim().length()>0) {
				result.DescricaoGuiaRemessa = tipGuiaRemessa.Descricao + "\n(" + tipGuiaRemessa.Observa + ")";
			}

			return result;

		}

		@Override
		protected void onPostExecute(ResultLoadTiposDesc result) {
			
			// An empty default means that when no type has been saved yet, no non-empty code
			// matches and nothing is pre-checked.
			String ultTipoFact = SaveSettings.getStringSetting(m_ctx, MainMod.WS_Service_SQLDataBase+"UltTipoFac", "");

			// Each block follows the same pattern: an empty code hides the option; otherwise the
			// option shows "code-description" and is checked when the code equals the saved last
			// type. Example: a saved "FT" equal to CodigoVC1 checks optVendaCredito1.
			if(result.CodigoVP1.trim().length()>0)
			{
				if(ultTipoFact.equals(result.CodigoVP1))
				{
					optVendaPronto1.setChecked(true);
				}
				optVendaPronto1.setVisibility(View.VISIBLE);
				optVendaPronto1.setText(result.CodigoVP1 + "-" + result.DescricaoVP1);
			}
			else
				optVendaPronto1.setVisibility(View.GONE);

			if(result.CodigoVP2.trim().length()>0)
			{
				if(ultTipoFact.equals(result.CodigoVP2))
				{
					optVendaPronto2.setChecked(true);
				}
				optVendaPronto2.setVisibility(View.VISIBLE);
				optVendaPronto2.setText(result.CodigoVP2 + "-" + result.DescricaoVP2);
			}
			else
				optVendaPronto2.setVisibility(View.GONE);

			if(result.CodigoVC1.trim().length()>0)
			{
				if(ultTipoFact.equals(result.CodigoVC1))
				{
					optVendaCredito1.setChecked(true);
				}
				optVendaCredito1.setVisibility(View.VISIBLE);
				optVendaCredito1.setText(result.CodigoVC1 + "-" + result.DescricaoVC1);
			}
			else
				optVendaCredito1.setVisibility(View.GONE);

			if(result.CodigoVC2.trim().length()>0)
			{
				if(ultTipoFact.equals(result.CodigoVC2))
				{
					optVendaCredito2.setChecked(true);
				}
				optVendaCredito2.setVisibility(View.VISIBLE);
				optVendaCredito2.setText(result.CodigoVC2 + "-" + result.DescricaoVC2);
			}
			else
				optVendaCredito2.setVisibility(View.GONE);
			
			if(result.CodigoDVP1.trim().length()>0)
			{
				if(ultTipoFact.equals(result.CodigoDVP1))
				{
					optDevVendaPronto1.setChecked(true);
				}
				optDevVendaPronto1.setVisibility(View.VISIBLE);
				optDevVendaPronto1.setText(result.CodigoDVP1 + "-" + result.DescricaoDVP1);
			}
			else
				optDevVendaPronto1.setVisibility(View.GONE);

			if(result.CodigoDVP2.trim().length()>0)
			{
				if(ultTipoFact.equals(result.CodigoDVP2))
				{
					optDevVendaPronto2.setChecked(true);
				}
				optDevVendaPronto2.setVisibility(View.VISIBLE);
				optDevVendaPronto2.setText(result.CodigoDVP2 + "-" + result.DescricaoDVP2);
			}
			else
				optDevVendaPronto2.setVisibility(View.GONE);

			if(result.CodigoDVC1.trim().length()>0)
			{
				if(ultTipoFact.equals(result.CodigoDVC1))
				{
					optDevVendaCredito1.setChecked(true);
				}
				optDevVendaCredito1.setVisibility(View.VISIBLE);
				optDevVendaCredito1.setText(result.CodigoDVC1 + "-" + result.DescricaoDVC1);
			}
			else
				optDevVendaCredito1.setVisibility(View.GONE);

			if(result.CodigoDVC2.trim().length()>0)
			{
				if(ultTipoFact.equals(result.CodigoDVC2))
				{
					optDevVendaCredito2.setChecked(true);
				}
				optDevVendaCredito2.setVisibility(View.VISIBLE);
				optDevVendaCredito2.setText(result.CodigoDVC2 + "-" + result.DescricaoDVC2);
			}
			else
				optDevVendaCredito2.setVisibility(View.GONE);

			if(result.CodigoGuiaRemessa.trim().length()>0)
			{
				if(ultTipoFact.equals(result.CodigoGuiaRemessa))
				{
					optGuiaRemessa.setChecked(true);
				}
				optGuiaRemessa.setVisibility(View.VISIBLE);
				optGuiaRemessa.setText(result.CodigoGuiaRemessa + "-" + result.DescricaoGuiaRemessa);
			}
			else
				optGuiaRemessa.setVisibility(View.GONE);

			super.onPostExecute(result);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		//Reabrir a Base de Dados
		m_dbe.open();
		
		if (requestCode == MainMod.FRMFACTURACLI1) {
				if (data != null) {
					Bundle extras = data.getExtras();
					if (extras != null) {
						
						if (extras.containsKey("NumGerado")) {
							// A non-empty NumGerado means a document was created. The customer is
							// then cleared, or reset to the generic customer, ready for the next
							// document.
							if (extras.getString("NumGerado").trim().length() > 0) {
								
								m_cliente._Clear();
								
								if (MainMod.config_UtilConfGeral.MostraCliDiverso == 1) {
									String codediverso = MainMod.config_ParamGeral.CliDiversos;
									m_cliente._setConteudo(codediverso);
								}

							}
						}
						
						if (extras.containsKey("TipoGerado")) {
							
							String NumGerado = extras.getString("NumGerado");
							String TipoGerado = extras.getString("TipoGerado");
							String AnoGerado = extras.getString("AnoGerado");
							String NumGeradoRECFS = "";
							String TipoGeradoRECFS = "";
							String AnoGeradoRECFS = "";
							
							// Missing extras become "" so the tobacco and print calls below never
							// receive null for these three.
							if(TipoGerado == null) TipoGerado = "";
							if(NumGerado == null) NumGerado = "";
							if(AnoGerado == null) AnoGerado = "";
							
							int NaoImprime = 0;

							if (extras.containsKey("NaoImprime")) {
								NaoImprime = extras.getInt("NaoImprime");
							}
							
							
							// NaoImprime 1 means no printing. The tobacco screen opens whenever
							// the type has a tobacco record, without the customer check. The early
							// return calls super itself, so the call at the end of the method is
							// skipped.
							if (NaoImprime == 1) {
								
								if ( MainMod.config_ActivaTabaco == 1 ) {
									
									CTabacoTabTipoMov TabacoTipoMov = new CTabacoTabTipoMov();
							    	
									if(TabacoTipoMov.LoadDB(m_ctx, TipoGerado)) {	
								    	Intent myTabacoIntent = frmTabaco.GetBaseIntent(m_ctx, TipoGerado, NumGerado, AnoGerado, TabacoTipoMov.Evento1,TabacoTipoMov.Evento2);
								    	startActivityForResult(myTabacoIntent, MainMod.FRMTABACO);
									}
								}
								
								super.onActivityResult(requestCode, resultCode, data);
								
								return;
							}else{
								
								// The second generated document's identifiers are taken as they
								// come and may be null. They are passed through to ImprimeFatura.
								NumGeradoRECFS = extras.getString("NumGeradoRECFS");
								TipoGeradoRECFS = extras.getString("TipoGeradoRECFS");
								AnoGeradoRECFS = extras.getString("AnoGeradoRECFS");
								
								if ( MainMod.config_ActivaTabaco == 1 ) {
									CTabacoTabTipoMov TabacoTipoMov = new CTabacoTabTipoMov();
									if(TabacoTipoMov.LoadDB(m_ctx, TipoGerado)) {
										// Without NaoImprime, the tobacco screen opens only when
										// CheckCliente also accepts this document.
										if(TabacoTipoMov.CheckCliente(m_ctx, TipoGerado, NumGerado, AnoGerado)) {
											Intent myTabacoIntent = frmTabaco.GetBaseIntent(m_ctx, TipoGerado, NumGerado, AnoGerado, TabacoTipoMov.Evento1, TabacoTipoMov.Evento2);
											startActivityForResult(myTabacoIntent, MainMod.FRMTABACO);
										}
									}
								}
							}
							
							// PDF printing runs only for the PDF printer model with invoice
							// printing enabled. The progress dialog stays up until the listener is
							// called.
							if (MainMod.config_PrinterModel == BluetoothPrinter.modPDFDocument && MainMod.config_ImpFatura == 1) {

								// Mostrar ecra a indicar que esta a imprimir
			                    m_pgDialog = ProgressDialog.show(m_ctx, "Imprimindo !", "", true);
			
			                    ImprimePDF vImp = new ImprimePDF(m_ctx, m_pgDialog);
			                    
			                    vImp.setDBEmpresa(m_dbe);
			                    vImp.setOnImprimiuListener(new ImprimePDF.onImprimiuListener() {
									
			    					@Override
			    					public void onImprimiu(String retmsg, String caminhoPDF) {
			    						
			    						m_pgDialog.dismiss();
			    						
			    						// A non-empty retmsg reports a print failure. On success
			    						// the PDF at caminhoPDF is handed to an external app named
			    						// by its package.
			    						if(retmsg.trim().length()>0) {
			    							
			    							VibraSounds.Play_Fail(m_ctx);
			    							
			    							Alert myAlert = new Alert(m_ctx);
		    						    	myAlert.ShowInfoAlert("Atenção", retmsg, "OK");
			    							
			    						}
			    						else {
										
			    							//--------------------------------==
											// 				Imprimir
			    							//--------------------------------==
											Funcoes.void_SendPDF2App((Activity)m_ctx, "com.happy2print.premium", caminhoPDF);
	
			    						}
			    						
			    					}   
			                    });
			                    
			    				// The arguments are the generated document's type, number and
			    				// year, then 1, then the second document's type, number and year.
			    				vImp.ImprimeFatura(TipoGerado, NumGerado, AnoGerado, 1,TipoGeradoRECFS,NumGeradoRECFS,AnoGeradoRECFS);  
							}
													
						}

					}
				}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	
}
