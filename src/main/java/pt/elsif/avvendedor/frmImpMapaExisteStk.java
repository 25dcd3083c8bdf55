/*
 * A form that collects filters for a stock-on-hand report: an end date, an optional product,
 * group, family, subfamily and seller, a sort key, and two checkboxes. It then previews or prints
 * the report. The company database follows the same lifecycle as the statement form: it is opened
 * in onCreate, shared with every lookup field, closed on pause, back or cancel, and reopened on
 * resume or when the preview returns. The two checkboxes are saved to settings on each click and
 * restored on create. ProcessaListagem requires only the end date and passes every filter to the
 * preview or to the PDF or Bluetooth printer.
 */
package pt.elsif.avvendedor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

public class frmImpMapaExisteStk extends Activity {

	private boolean bigscr = false;

	// Contexto da janela
	Context m_ctx;

	// Utilizador atual
	CTabUtilizador m_utilizador;

	// Variavel que contem a base de dados da Empresa
	DB_Empresa m_dbe;

	// Widgets da janela
	Esel eselOrdenacao;
	EButton butVer, butImprimir, butCancelar;
	ECheckBox chkPortes, chkServicos;
	Edata edatDataFinal;
	CTabPesqProdutos ctabProduto;
	CTabPesqDefault ctabGrupoPro, ctabFamPro, ctabSubFamPro, ctabVendedor;

	ProgressDialog m_dialog;

	// Evento que é chamado quando a janela não está visivel
	@Override
	protected void onPause() {
		super.onPause();
		// Every lookup field holds this same m_dbe, so onResume must reopen it before they query
		// again.
		FuncoesDB.DbEmp_Close(m_dbe);
	}

	// Evento que é chamado quando a janela volta a estar visivel
	@Override
	protected void onResume() {
		super.onResume();
		m_dbe.open();
	}

	// Evento que é chamado quando o processamento de uma Activity retorna
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reopens the connection after the preview activity returns.
		m_dbe.open();
	}

	// Evento onBackPressed
	@Override
	public void onBackPressed() {
		FuncoesDB.DbEmp_Close(m_dbe);
		super.onBackPressed();
	}

	// METODO AUXILIAR QUE FORNECE O INTENT PARA CHAMADA DO FORMULÁRIO
	public static Intent GetBaseIntent(Context ctx, CTabUtilizador utilizador) {
		Intent baseIntent = new Intent(ctx, frmImpMapaExisteStk.class);
		Bundle extras = new Bundle();
		// onCreate reads this key back; if it is absent, m_utilizador stays null and is passed to
		// the preview as null.
		extras.putSerializable("utilizador", utilizador);
		baseIntent.putExtras(extras);
		return baseIntent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		m_ctx = this;
		// The database is opened before the lookup fields get it through _setDBEmpresa.
		m_dbe = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
		m_dbe.open();

		this.setTitle("Mapa de Existências em Stock");

		// Both layouts must contain every frmMapaExisteStk id, because the casts below rely on
		// them.
		if (Funcoes.boolean_IsBigDisplay()) {
			bigscr = true;
			this.setContentView(R.layout.frm_imp_mapaexistestk_tab);
		} else {
			bigscr = false;
			this.setContentView(R.layout.frm_imp_mapaexistestk);
		}

		Bundle extras = getIntent().getExtras();
		// Verifica se foi passado o utilizador
		if (extras != null) {
			if (extras.containsKey("utilizador"))
				m_utilizador = (CTabUtilizador) extras.getSerializable("utilizador");
		}

		// Objecto do botão ver
		butVer = (EButton) this.findViewById(R.id.frmMapaExisteStk_butVer);
		butVer._setAutoResizeImgs(false);

		butVer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ProcessaListagem("V");
			}
		});

		// Objecto do botão imprimir
		butImprimir = (EButton) this.findViewById(R.id.frmMapaExisteStk_butImprimir);
		butImprimir._setAutoResizeImgs(false);

		butImprimir.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Printing here uses mode "I"; ProcessaListagem acts only on "V" and "I".
				ProcessaListagem("I");
			}
		});

		// Objecto do botão cancelar
		butCancelar = (EButton) this.findViewById(R.id.frmMapaExisteStk_butCancelar);
		butCancelar._setAutoResizeImgs(false);

		butCancelar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// onPause still runs after finish, so DbEmp_Close is reached a second time.
				FuncoesDB.DbEmp_Close(m_dbe);
				finish();
			}
		});

		eselOrdenacao = (Esel) this.findViewById(R.id.frmMapaExisteStk_eselOrdenacao);
		eselOrdenacao._setTitle("Ordenação dos Produtos", false);
		// Entries are written as key:label pairs ending with ';'. The chosen key, Codigo or
		// Descricao, is read with _getChave and becomes the sort argument.
		eselOrdenacao._setLista("Codigo:Por Código;Descricao:Por Descrição;");

		edatDataFinal = (Edata) this.findViewById(R.id.frmMapaExisteStk_edatDataFinal);

		ctabProduto = (CTabPesqProdutos) this.findViewById(R.id.frmMapaExisteStk_ctabProduto);
		ctabProduto._setDBEmpresa(m_dbe);
		ctabProduto._Init(m_ctx, true, false, false);
		// Until a product is picked, the field shows the "all products" text, and its current
		// Codigo is passed to the report unchanged; the four lookups below work the same way.
		ctabProduto._setInicialText("Todos os Produtos - Clique para selecionar");

		ctabGrupoPro = (CTabPesqDefault) this.findViewById(R.id.frmMapaExisteStk_ctabGrupoPro);
		ctabGrupoPro._setDBEmpresa(m_dbe);
		ctabGrupoPro._Init(m_ctx, "TabGrupoPro", "", false);
		ctabGrupoPro._setInicialText("Todos os Grupos - Clique para selecionar");

		ctabFamPro = (CTabPesqDefault) this.findViewById(R.id.frmMapaExisteStk_ctabFamPro);
		ctabFamPro._setDBEmpresa(m_dbe);
		ctabFamPro._Init(m_ctx, "TabFamPro", "", false);
		ctabFamPro._setInicialText("Todas as Famílias - Clique para selecionar");

		ctabSubFamPro = (CTabPesqDefault) this.findViewById(R.id.frmMapaExisteStk_ctabSubFamPro);
		ctabSubFamPro._setDBEmpresa(m_dbe);
		ctabSubFamPro._Init(m_ctx, "TabSubFamPro", "", false);
		ctabSubFamPro._setInicialText("Todas as Subfamílias - Clique para selecionar");

		ctabVendedor = (CTabPesqDefault) this.findViewById(R.id.frmMapaExisteStk_ctabVendedor);
		ctabVendedor._setDBEmpresa(m_dbe);
		ctabVendedor._Init(m_ctx, "TabVendedor", "", false);
		ctabVendedor._setInicialText("Todos os Vendedores - Clique para selecionar");

		chkPortes = (ECheckBox) this.findViewById(R.id.frmMapaExisteStk_chkPortes);
		// The state is saved on every click, so it persists even if no report is run. setChecked
		// below restores it without firing this click listener, so restoring does not write the
		// setting back.
		chkPortes.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SaveSettings.setIntSetting(m_ctx, "chkPortes", Funcoes.int_BoolToInt(chkPortes.isChecked()));
			}
		});
		// A missing setting reads as 0, which means unchecked.
		chkPortes.setChecked(Funcoes.boolean_IntToBool(SaveSettings.getIntSetting(m_ctx, "chkPortes", 0)));

		chkServicos = (ECheckBox) this.findViewById(R.id.frmMapaExisteStk_chkServicos);
		chkServicos.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SaveSettings.setIntSetting(m_ctx, "chkServicos", Funcoes.int_BoolToInt(chkServicos.isChecked()));
			}
		});
		chkServicos.setChecked(Funcoes.boolean_IntToBool(SaveSettings.getIntSetting(m_ctx, "chkServicos", 0)));

		// The end date defaults to today and is the only required field.
		edatDataFinal._setDataNow();

		super.onCreate(savedInstanceState);
	}

	private void ProcessaListagem(String modo) {
		// Only the end date is validated; every other filter and the sort key may be left empty.
		if (edatDataFinal._getDataAMD().trim().length() == 0) {
			VibraSounds.Play_Fail(m_ctx);
			new Alert(m_ctx).ShowInfoAlert("Atenção", "Tem que selecionar a data final", "OK");
			return;
		} else {
			// Processa a Listagem neste momento
			if ((modo.equals("V"))) {
				// Vai ver para o ecrã
				startActivityForResult(
						frmImpMapaExisteStkPreview.GetBaseIntent(m_ctx, m_utilizador, edatDataFinal._getDataAMD(),
								ctabProduto._getConteudo().Codigo, ctabGrupoPro._getConteudo().Codigo, ctabFamPro
										._getConteudo().Codigo, ctabSubFamPro._getConteudo().Codigo, ctabVendedor
										._getConteudo().Codigo, eselOrdenacao._getChave(), Funcoes
										.int_BoolToInt(chkPortes.isChecked()), Funcoes.int_BoolToInt(chkServicos
										.isChecked())), MainMod.FRMIMPMAPAEXISTESTKPREVIEW);
			} else if (modo.equals("I")) {
				// Vai para a impressora
				m_dialog = ProgressDialog.show(m_ctx, "Imprimindo!", "Aguarde por Favor!", true);

				if (MainMod.config_PrinterModel == BluetoothPrinter.modPDFDocument) {
					ImprimePDF imprime = new ImprimePDF(m_ctx, m_dialog);
					imprime.setDBEmpresa(m_dbe);
					imprime.setOnImprimiuListener(new ImprimePDF.onImprimiuListener() {
						public void onImprimiu(String ErrorMsg, String Filename) {
							m_dialog.dismiss();
							// A non-empty ErrorMsg is shown as an alert; otherwise the PDF file is
							// handed to another app.
							if (ErrorMsg.trim().length() > 0) {
								VibraSounds.Play_Fail(m_ctx);
								new Alert(m_ctx).ShowInfoAlert("Atenção", ErrorMsg, "OK");
							} else {
								Funcoes.void_SendPDF2App((Activity) m_ctx, "com.happy2print.premium", Filename);
							}
						}
					});

					// The arguments go in the same order as the preview intent: date, product,
					// group, family, subfamily, seller, sort key, portes flag, services flag.
					imprime.ImprimeExistencias(edatDataFinal._getDataAMD(), ctabProduto._getConteudo().Codigo,
							ctabGrupoPro._getConteudo().Codigo, ctabFamPro._getConteudo().Codigo, ctabSubFamPro
									._getConteudo().Codigo, ctabVendedor._getConteudo().Codigo, eselOrdenacao
									._getChave(), Funcoes.int_BoolToInt(chkPortes.isChecked()), Funcoes
									.int_BoolToInt(chkServicos.isChecked()));

				} else {
					// If Bluetooth is off, nothing is printed and the open dialog goes to
					// TostaBluetooth.
					if (Funcoes.CheckBluetoothEnabled((Activity) m_ctx)) {
						ImprimeDocs imprime = new ImprimeDocs(m_ctx, m_dialog, false);
						imprime.setDBEmpresa(m_dbe);
						imprime.setOnImprimiuListener(new ImprimeDocs.onImprimiuListener() {
							public void onImprimiu(String ErrorMsg) {
								// ErrorMsg is ignored; the callback only closes the dialog.
								m_dialog.dismiss();
							}
						});
						imprime.ImprimeExistencias(edatDataFinal._getDataAMD(), ctabProduto._getConteudo().Codigo,
								ctabGrupoPro._getConteudo().Codigo, ctabFamPro._getConteudo().Codigo, ctabSubFamPro
										._getConteudo().Codigo, ctabVendedor._getConteudo().Codigo, eselOrdenacao
										._getChave(), Funcoes.int_BoolToInt(chkPortes.isChecked()), Funcoes
										.int_BoolToInt(chkServicos.isChecked()));
					} else {
						Funcoes.TostaBluetooth(m_ctx, m_dialog);
					}
				}
			}
		}
	}
}
