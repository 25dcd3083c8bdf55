/*
 * A form that collects the filters for a client account statement: a client, an optional seller, a
 * start and end date, and two options. It then opens a preview screen or prints the statement. One
 * company database connection is opened in onCreate and handed to both lookup fields; it is closed
 * on pause or back and reopened on resume or when the preview returns. ProcessaListagem validates
 * the inputs, builds an Afecta filter fragment and saves the period-balance option. It then calls
 * the preview activity, or the PDF or Bluetooth printing class chosen by
 * MainMod.config_PrinterModel.
 */
package pt.elsif.avvendedor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

public class frmImpExtratoCliente extends Activity {

	private boolean bigscr = false;

	// Contexto da janela
	Context m_ctx;

	// Utilizador atual
	CTabUtilizador m_utilizador;

	// Variavel que contem a base de dados da Empresa
	DB_Empresa m_dbe;

	// Widgets da janela
	EButton butVer, butImprimir, butCancelar;
	ECheckBox chkExcluirVendasPronto, chkImpSaldoPeriodo;
	Edata edatDataInicial, edatDataFinal;
	CTabPesqClientes ctabCliente;
	CTabPesqDefault ctabVendedor;

	ProgressDialog m_dialog;

	/**
	 * Extra filter text that starts with " and " and tests the Afecta column; it is rebuilt on
	 * every ProcessaListagem call and handed to the preview and to the printing classes.
	 */
	String sqlVendasPronto = "";

	// Evento que é chamado quando a janela não está visivel
	@Override
	protected void onPause() {
		super.onPause();
		// The lookup widgets hold this same m_dbe instance, so it has to be reopened in onResume
		// before they are used again.
		FuncoesDB.DbEmp_Close(m_dbe);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onResume also runs straight after onCreate, so on first display open is called on a
		// connection that onCreate already opened.
		m_dbe.open();
	}

	// Evento que é chamado quando o processamento de uma Activity retorna
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reopens the connection when the preview screen returns.
		m_dbe.open();
	}

	// Evento onBackPressed
	@Override
	public void onBackPressed() {
		// The connection is closed before super, because super finishes the activity.
		FuncoesDB.DbEmp_Close(m_dbe);
		super.onBackPressed();
	}

	// METODO AUXILIAR QUE FORNECE O INTENT PARA CHAMADA DO FORMULÁRIO
	public static Intent GetBaseIntent(Context ctx, CTabUtilizador utilizador) {
		Intent baseIntent = new Intent(ctx, frmImpExtratoCliente.class);
		Bundle extras = new Bundle();
		// The "utilizador" key is read back in onCreate; a caller that skips this intent leaves
		// m_utilizador null.
		extras.putSerializable("utilizador", utilizador);
		baseIntent.putExtras(extras);
		return baseIntent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		m_ctx = this;
		// The database must exist and be open before the lookup fields receive it through
		// _setDBEmpresa further down.
		m_dbe = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
		m_dbe.open();

		this.setTitle("Extrato de Conta");

		// Both layouts must hold the same view ids, because every findViewById cast below assumes
		// them.
		if (Funcoes.boolean_IsBigDisplay()) {
			bigscr = true;
			this.setContentView(R.layout.frm_imp_extratocli_tab);
		} else {
			bigscr = false;
			this.setContentView(R.layout.frm_imp_extratocli);
		}

		Bundle extras = getIntent().getExtras();
		// Verifica se foi passado o utilizador
		if (extras != null) {
			if (extras.containsKey("utilizador"))
				m_utilizador = (CTabUtilizador) extras.getSerializable("utilizador");
		}

		// Objecto do botão ver
		butVer = (EButton) this.findViewById(R.id.frmExtratoCli_butVer);
		butVer._setAutoResizeImgs(false);

		butVer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// "V" opens the preview and "P" prints; ProcessaListagem ignores any other mode
				// string.
				ProcessaListagem("V");
			}
		});

		// Objecto do botão imprimir
		butImprimir = (EButton) this.findViewById(R.id.frmExtratoCli_butImprimir);
		butImprimir._setAutoResizeImgs(false);

		butImprimir.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ProcessaListagem("P");
			}
		});

		// Objecto do botão cancelar
		butCancelar = (EButton) this.findViewById(R.id.frmExtratoCli_butCancelar);
		butCancelar._setAutoResizeImgs(false);

		butCancelar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		chkExcluirVendasPronto = (ECheckBox) this.findViewById(R.id.frmExtratoCli_chkExcluirVendasPronto);
		chkImpSaldoPeriodo = (ECheckBox) this.findViewById(R.id.frmExtratoCli_chkImpSaldoPeriodo);
		edatDataInicial = (Edata) this.findViewById(R.id.frmExtratoCli_edatDataInicial);
		edatDataFinal = (Edata) this.findViewById(R.id.frmExtratoCli_edatDataFinal);

		ctabCliente = (CTabPesqClientes) this.findViewById(R.id.frmExtratoCli_ctabCliente);
		ctabCliente._setDBEmpresa(m_dbe);
		ctabCliente._Init(m_ctx, true, false);
		ctabCliente._SetInicialText("Cliente - Clique para selecionar");

		ctabVendedor = (CTabPesqDefault) this.findViewById(R.id.frmExtratoCli_ctabVendedor);
		ctabVendedor._setDBEmpresa(m_dbe);
		ctabVendedor._Init(m_ctx, "TabVendedor", "", false);
		ctabVendedor._setInicialText("Todos os Vendedores");

		ctabVendedor.setOnClicouListener(new CTabPesqDefault.onClicouListener() {
			public void onClicou(CTabDefault campoPesquisa) {
				// Picking a seller limits the client lookup to clients of that seller. For code 03
				// the extra text is " and (Vendedor='03' or Vendedores like '%§03%') ". An empty
				// code clears the limit, and the client field is then validated again against the
				// new filter.
				if (campoPesquisa.Codigo.trim().length() > 0) {
					// Seleccionou um Vendedor
					ctabCliente._setAdditionalAndSQL(" and (Vendedor='" + campoPesquisa.Codigo
							+ "' or Vendedores like '%§" + campoPesquisa.Codigo + "%') ");
				} else {
					ctabCliente._setAdditionalAndSQL("");
				}
				ctabCliente._performValidate();
			}
		});

		// The start date comes from string_getDataIniFimParaMovs with "I" for the current year and
		// month; the end date defaults to today.
		edatDataInicial
				._setDataAMD(Funcoes.string_getDataIniFimParaMovs("I", Funcoes.int_getCurrentYear(), Funcoes.int_getCurrentMonth()));
		edatDataFinal._setDataNow();

		// Restores the option saved by ProcessaListagem; a missing setting reads as 0, which means
		// unchecked.
		chkImpSaldoPeriodo.setChecked(Funcoes.boolean_IntToBool(Funcoes.int_GetSettings(m_ctx, "chkImpSaldoPeriodo", 0)));

		super.onCreate(savedInstanceState);
	}

	private void ProcessaListagem(String modo) {
		// The checks run in order: start date, end date, then client. The first failure plays the
		// fail sound, shows an alert and stops. The seller is optional, so its code may be empty.
		if (edatDataInicial._getDataAMD().trim().length() == 0) {
			VibraSounds.Play_Fail(m_ctx);
			new Alert(m_ctx).ShowInfoAlert("Atenção", "Tem que selecionar a data inicial", "OK");
			return;
		} else if (edatDataFinal._getDataAMD().trim().length() == 0) {
			VibraSounds.Play_Fail(m_ctx);
			new Alert(m_ctx).ShowInfoAlert("Atenção", "Tem que selecionar a data final", "OK");
			return;
		} else if (ctabCliente._getConteudo().Codigo.trim().length() == 0) {
			VibraSounds.Play_Fail(m_ctx);
			new Alert(m_ctx).ShowInfoAlert("Atenção", "Tem que selecionar um cliente", "OK");
			return;
		} else {
			// Processa a Listagem neste momento

			// Se tiver o chkExcluirVendasPronto marcado exclui essas vendas todas
			if (chkExcluirVendasPronto.isChecked()) {
				// Checked: rows with Afecta S+, S- or NA are left out. Unchecked: only NA rows are
				// left out.
				sqlVendasPronto = " and (Afecta<>'S+' and Afecta<>'S-' and Afecta<>'NA') ";
			} else {
				// inclui todas as Afectações excepto as NA
				sqlVendasPronto = " and afecta<>'NA' ";
			}

			// Guarda o estado do checkbox
			Funcoes.void_SaveSetting_Int(m_ctx, "chkImpSaldoPeriodo", Funcoes.int_BoolToInt(chkImpSaldoPeriodo.isChecked()));

			if (modo.equals("V")) {
				// Vai ver para o ecrã

				startActivityForResult(frmImpExtratoClientePreview.GetBaseIntent(m_ctx, m_utilizador, ctabCliente._getConteudo().Codigo,
						ctabVendedor._getConteudo().Codigo, edatDataInicial._getDataAMD(), edatDataFinal._getDataAMD(), sqlVendasPronto,
						chkImpSaldoPeriodo.isChecked()), MainMod.FRMIMPEXTRATOCLIENTEPREVIEW);
			} else if (modo.equals("P")) {
				// Vai para a impressora
				m_dialog = ProgressDialog.show(m_ctx, "Imprimindo!", "Aguarde por Favor!", true);

				if (MainMod.config_PrinterModel == BluetoothPrinter.modPDFDocument) {
					// Imprime como PDF
					ImprimePDF imprime = new ImprimePDF(m_ctx, m_dialog);
					imprime.setDBEmpresa(m_dbe);
					imprime.setOnImprimiuListener(new ImprimePDF.onImprimiuListener() {
						public void onImprimiu(String ErrorMsg, String Filename) {
							m_dialog.dismiss();
							// A non-empty ErrorMsg means the PDF failed, so an alert is shown.
							// Otherwise the generated file is handed to another app.
							if (ErrorMsg.trim().length() > 0) {
								VibraSounds.Play_Fail(m_ctx);
								new Alert(m_ctx).ShowInfoAlert("Atenção", ErrorMsg, "OK");
							} else {
								Funcoes.void_SendPDF2App((Activity) m_ctx, "com.happy2print.premium", Filename);
							}
						}
					});

					imprime.ImprimeExtrato(ctabCliente._getConteudo().Codigo, ctabVendedor._getConteudo().Codigo,
							edatDataInicial._getDataAMD(), edatDataFinal._getDataAMD(), chkImpSaldoPeriodo.isChecked(), sqlVendasPronto);
				} else {
					// If Bluetooth is off, nothing is printed and the open dialog goes to
					// TostaBluetooth.
					if (Funcoes.CheckBluetoothEnabled((Activity) m_ctx)) {
						ImprimeDocs imprime = new ImprimeDocs(m_ctx, m_dialog, false);
						imprime.setDBEmpresa(m_dbe);
						imprime.setOnImprimiuListener(new ImprimeDocs.onImprimiuListener() {
							public void onImprimiu(String ErrorMsg) {
								// ErrorMsg is not shown here; the callback only closes the dialog.
								m_dialog.dismiss();
							}
						});

						imprime.ImprimeExtrato(ctabCliente._getConteudo().Codigo, ctabVendedor._getConteudo().Codigo,
								edatDataInicial._getDataAMD(), edatDataFinal._getDataAMD(), chkImpSaldoPeriodo.isChecked(), sqlVendasPronto);
					} else {
						Funcoes.TostaBluetooth(m_ctx, m_dialog);
					}
				}
			}
		}
	}
}
