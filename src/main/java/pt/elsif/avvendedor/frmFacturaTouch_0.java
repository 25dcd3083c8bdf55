/*
 * Takes one touch document at a time through a fixed sequence: pick a customer, pick and check a
 * type, enter products on another screen, then close. The state is m_Cliente, m_TipoMov and
 * m_data. MostraSelecao enables each button only when the earlier steps are done. LinhasAbertas
 * counts the saved open lines, so while lines remain the customer or type cannot change and the
 * screen cannot simply close. onActivityResult chains product entry into closing, and a generated
 * number into DocumentoFechado. m_dbe is closed in onPause and reopened before each use.
 */
package pt.elsif.avvendedor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

/**
 * First screen of touch invoicing (J23). The customer is picked with
 * frmFacturaTouch_DlgSelClientes and the document type with frmFacturaTouch_DlgSelTipos, checked
 * as frmFacturaCli0 checks them; the products are entered in frmFacturaTouch_SelPro, which saves
 * them as the open lines of that customer and type dated today; the document is then closed in
 * frmFacturaCli1_Ins_Fecha, as frmFacturaCli1 does, and its result handled as in frmFacturaCli0
 * (tobacco readings, PDF printing).
 */
public class frmFacturaTouch_0 extends Activity {

	Context m_ctx;
	DB_Empresa m_dbe;
	/**
	 * One dialog field serves loading, deleting and printing. Each callback dismisses the dialog
	 * shown last.
	 */
	ProgressDialog m_pgDialog;

	/** Customer and type of the document being made; null until picked. */
	CTabClientes m_Cliente = null;
	/**
	 * Set only after every check in ValidaTipo and ConfirmaClassificacao passes, and reset to null
	 * whenever a new customer is picked.
	 */
	CTabTipoMov m_TipoMov = null;
	/**
	 * Year-month-day text, compared as text with DataAltIva in ValidaTipo.
	 */
	String m_data = "";
	/**
	 * Rebuilt by each FechaDocumento and AnulaDocumento; their callbacks read it back.
	 */
	Doc m_documento;

	TextView txtCliente;
	TextView txtTipo;
	EButton butCliente;
	EButton butTipo;
	EButton butProdutos;
	EButton butFecharDoc;
	EButton butSair;

	/**
	 * The empty bundle means the started screen finds a non-null extras bundle.
	 */
	public static Intent getBaseIntent(Context ctx) {
		Intent intent = new Intent(ctx, frmFacturaTouch_0.class);
		Bundle extras = new Bundle();
		intent.putExtras(extras);
		return intent;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Closed whenever the screen leaves the foreground, including while the product and
		// closing screens run. onActivityResult and the database methods reopen it.
		FuncoesDB.DbEmp_Close(m_dbe);
	}

	@Override
	public void onBackPressed() {
		// The back key goes through the same open-lines check as the exit button.
		Sair();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_ctx = this;
		m_dbe = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
		m_dbe.open();

		setTitle("Faturação Touch");
		setContentView(R.layout.frmfacturatouch_0);

		// The product screen dates the lines today, so the document is of today.
		m_data = Funcoes.string_getCurrentDateAMD();

		txtCliente = (TextView) findViewById(R.id.frmFacturaTouch_0_txtCliente);
		txtTipo = (TextView) findViewById(R.id.frmFacturaTouch_0_txtTipo);

		butCliente = (EButton) findViewById(R.id.frmFacturaTouch_0_butCliente);
		butCliente._setAutoResizeImgs(false);
		butCliente.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SelecionaCliente();
			}
		});

		butTipo = (EButton) findViewById(R.id.frmFacturaTouch_0_butTipo);
		butTipo._setAutoResizeImgs(false);
		butTipo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SelecionaTipo();
			}
		});

		butProdutos = (EButton) findViewById(R.id.frmFacturaTouch_0_butProdutos);
		butProdutos._setAutoResizeImgs(false);
		butProdutos.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LancaProdutos();
			}
		});

		butFecharDoc = (EButton) findViewById(R.id.frmFacturaTouch_0_butFecharDoc);
		butFecharDoc._setAutoResizeImgs(false);
		butFecharDoc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FechaDocumento();
			}
		});

		butSair = (EButton) findViewById(R.id.frmFacturaTouch_0_butSair);
		butSair._setAutoResizeImgs(false);
		butSair.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Sair();
			}
		});

		// Runs before any selection, so only the customer and exit buttons start enabled.
		MostraSelecao();

		// A new document starts with the customer.
		if (savedInstanceState == null) SelecionaCliente();
	}

	/**
	 * Reopens m_dbe, closed by onPause. The product screen's OK means lines were saved, so the
	 * document goes on to closing; a closing screen that returns a number ends the document.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		m_dbe.open();
		if (requestCode == MainMod.FRMFACTURACLI1_INS) {
			// Cancelling the product screen leaves the lines as they are and skips the closing
			// step.
			if (resultCode == RESULT_OK) FechaDocumento();
		} else if (requestCode == MainMod.FRMFACTURACLI1_INS_FECHA) {
			if (data != null && data.getExtras() != null) {
				Bundle extras = data.getExtras();
				String num = extras.getString("NumGerado");
				// A closing screen that returns no number, e.g. one that was cancelled, keeps the
				// current customer and type.
				if (num != null && num.trim().length() > 0) DocumentoFechado(extras);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void MostraSelecao() {
		txtCliente.setText(m_Cliente == null ? "Cliente: (não escolhido)" : "Cliente: (" + m_Cliente.Codigo + ") " + m_Cliente.Descricao);
		txtTipo.setText(m_TipoMov == null ? "Documento: (não escolhido)" : "Documento: " + m_TipoMov.Codigo + " - " + m_TipoMov.Descricao);
		// The type needs a customer, and products and closing need both. The customer and exit
		// buttons are never disabled here.
		butTipo.setEnabled(m_Cliente != null);
		butProdutos.setEnabled(m_Cliente != null && m_TipoMov != null);
		butFecharDoc.setEnabled(m_Cliente != null && m_TipoMov != null);
	}

	private void Falha(String msg) {
		VibraSounds.Play_Fail(m_ctx);
		new Alert(m_ctx).ShowInfoAlert("Atenção", msg, "Ok");
	}

	/** Lines of the current document saved and not yet closed. */
	private int LinhasAbertas() {
		// With no document chosen there is nothing open, so a change is always allowed.
		if (m_Cliente == null || m_TipoMov == null) return 0;
		int n = 0;
		m_dbe.open();
		// Counts this user's open lines (Fechado 'N') for the customer and type on any date, not
		// only m_data.
		Cursor c = m_dbe.Database().rawQuery("Select Count(NumRegisto) as Contagem from MovProduto "
				+ "Where Terceiro=? and CliFor='C' and Tipo=? and Utilizador=? and Fechado='N'",
				new String[] {m_Cliente.Codigo, m_TipoMov.Codigo, MainMod.config_ExportVendedores.UtilAssoc});
		if (c.moveToFirst()) n = c.getInt(c.getColumnIndex("Contagem"));
		c.close();
		return n;
	}

	/** The document with lines must be closed (or left open, when allowed) before another starts. */
	private boolean PodeMudarDocumento() {
		if (LinhasAbertas() > 0) {
			Falha("O documento atual tem produtos lançados.\nFeche o documento antes de escolher outro cliente ou tipo.");
			return false;
		}
		return true;
	}

	private void SelecionaCliente() {
		// Checked before the dialog opens, so a document with lines keeps its customer.
		if (!PodeMudarDocumento()) return;
		frmFacturaTouch_DlgSelClientes dlg = new frmFacturaTouch_DlgSelClientes(m_ctx);
		dlg.setOnSelClienteResultListner(new frmFacturaTouch_DlgSelClientes.onSelClienteResultListener() {
			@Override
			public void OnSelCliente(String cliCod) {
				m_dbe.open();
				CTabClientes cli = new CTabClientes();
				if (!cli.LoadDB(m_dbe, cliCod)) {
					Falha("O cliente " + cliCod + " não existe!");
					return;
				}
				// As in frmFacturaCli0 the taxpayer number of a named customer is only warned
				// about.
				if (cli.Diversos.equals("0")) {
					String valida = FuncoesVerba.ValidaContribuinte(cli.Pais, cli.Contribuinte);
					if (valida.trim().length() > 0) Falha(valida);
				}
				m_Cliente = cli;
				// A new customer clears the type, whose checks depend on the customer, and the
				// type dialog follows at once.
				m_TipoMov = null;
				MostraSelecao();
				SelecionaTipo();
			}
		});
		dlg.show();
	}

	private void SelecionaTipo() {
		if (m_Cliente == null) {
			Falha("Não definiu o cliente!");
			return;
		}
		// Checked again here because the type button can be pressed directly while lines are open.
		if (!PodeMudarDocumento()) return;
		// The dialog is passed 1 when the customer's Diversos is "1", and 0 otherwise.
		frmFacturaTouch_DlgSelTipos dlg = new frmFacturaTouch_DlgSelTipos(m_ctx, m_Cliente.Diversos.equals("1") ? 1 : 0);
		dlg.setOnSelTipoResultListner(new frmFacturaTouch_DlgSelTipos.onSelTipoResultListener() {
			@Override
			public void OnSelTipo(String tipoCod) {
				m_dbe.open();
				CTabTipoMov tipo = new CTabTipoMov();
				// A loaded type with an empty Codigo also counts as not existing.
				if (!tipo.LoadDB(m_dbe, tipoCod) || tipo.Codigo.length() == 0) {
					Falha("O tipo de movimento " + tipoCod + " não existe!");
					return;
				}
				// m_TipoMov is not set yet; it changes only if every check passes.
				ValidaTipo(tipo);
			}
		});
		dlg.show();
	}

	/**
	 * frmFacturaCli0's checks of customer, type and date, in its order; the products follow when
	 * they pass.
	 */
	private void ValidaTipo(final CTabTipoMov tipo) {
		// Each failed check shows its message and stops, so a later check runs only when the
		// earlier ones pass.
		RetDiversos ret = FuncoesVerba.TipoEntidade_TipoMov(m_ctx, "C", m_Cliente.Codigo, tipo.Codigo);
		if (!ret.boolResult) {
			Falha(ret.retMsg);
			return;
		}
		ret = FuncoesVerba.ValidaSeriesTabTipoMov(m_ctx, tipo.Codigo, m_data, false);
		if (!ret.boolResult) {
			Falha(ret.retMsg);
			return;
		}
		// A document dated on or after DataAltIva is stopped. An empty DataAltIva turns the check
		// off.
		if (MainMod.config_ExportVendedores.DataAltIva.trim().length() > 0 && m_data.compareTo(MainMod.config_ExportVendedores.DataAltIva) >= 0) {
			Falha(MainMod.getMsgIvaAlteracoes());
			return;
		}
		ret = FuncoesVerba.VerDatas(m_data);
		if (!ret.boolResult) {
			Falha(ret.retMsg);
			return;
		}

		// Credit limit of credit sales: a warning, and a block when the user's settings say so.
		double saldo = m_Cliente._getSaldo(m_dbe, m_Cliente.Codigo, Funcoes.string_getCurrentDateAMD());
		// Only types with AfectaCli "D+" are checked, and only a balance strictly above the limit
		// counts. With BloqueiaCliente 1 the selection then ends, with no alert beyond the
		// optional toast.
		if (tipo.AfectaCli.equals("D+") && saldo > m_Cliente.LimiteCredito) {
			if (MainMod.config_UtilConfGeral.MensagCli.equals("1")) {
				VibraSounds.Play_Fail(m_ctx);
				Toast.makeText(m_ctx, "O cliente selecionado já atingiu o seu Limite de Crédito!", Toast.LENGTH_LONG).show();
			}
			if (MainMod.config_UtilConfGeral.BloqueiaCliente == 1) return;
		}

		// A non-empty retMsg is shown, and after OK the flow goes on only when boolResult is true.
		// An empty retMsg goes on at once, whatever boolResult is.
		final RetDiversos retval = FuncoesVerba.Controlo_Doc_Vencidos(m_dbe, m_Cliente.Codigo, tipo.Codigo);
		if (retval.retMsg.trim().length() > 0) {
			Alert alert = new Alert(m_ctx);
			VibraSounds.Play_Fail(m_ctx);
			alert.setOnRetAlertListener(new Alert.RetAlertListener() {
				@Override
				public void RetAlert(Context ctx, int which, String seloption, String seltext, String mselchecked) {
					if (retval.boolResult) ConfirmaClassificacao(tipo);
				}
			});
			alert.ShowInfoAlert("Atenção", retval.retMsg, "Ok");
		} else {
			ConfirmaClassificacao(tipo);
		}
	}

	/** A type without SAF-T classification can't be printed: the user confirms, as in frmFacturaCli0. */
	private void ConfirmaClassificacao(final CTabTipoMov tipo) {
		// A type with Recibo not 0, or with a classification other than "" and "@@@", goes
		// straight on.
		if (tipo.Recibo != 0 || (!tipo.TipoMovClassifica.equals("") && !tipo.TipoMovClassifica.equals("@@@"))) {
			IniciaDocumento(tipo);
			return;
		}
		Alert alert = new Alert(m_ctx);
		alert.setOnRetAlertListener(new Alert.RetAlertListener() {
			@Override
			public void RetAlert(Context ctx, int which, String seloption, String seltext, String mselchecked) {
				// Only the first button (which 1) goes on; the other leaves the document
				// unchanged.
				if (which == 1) IniciaDocumento(tipo);
			}
		});
		alert.Show2ButtonAlert("Controlo de Impressão de documentos",
				"Este documento não tem classificação para SAF-T PT e, como tal, não poderá ser impresso!", "Ok", "Voltar");
	}

	private void IniciaDocumento(CTabTipoMov tipo) {
		m_TipoMov = tipo;
		MostraSelecao();
		// Choosing a type leads straight to product entry.
		LancaProdutos();
	}

	private void LancaProdutos() {
		if (m_Cliente == null || m_TipoMov == null) {
			Falha("Escolha primeiro o cliente e o tipo de documento!");
			return;
		}
		// The product screen gets the customer, the type and the type's AfectaStk. Its OK result
		// leads to FechaDocumento.
		Intent intent = frmFacturaTouch_SelPro.getBaseIntent(m_ctx, m_Cliente.Codigo, m_TipoMov.Codigo, m_TipoMov.AfectaStk);
		startActivityForResult(intent, MainMod.FRMFACTURACLI1_INS);
	}

	/**
	 * Loads the open lines of the document for their totals and opens the closing screen, after
	 * the debit-limit check frmFacturaCli1 makes.
	 */
	private void FechaDocumento() {
		if (m_Cliente == null || m_TipoMov == null) {
			Falha("Escolha primeiro o cliente e o tipo de documento!");
			return;
		}
		m_dbe.open();
		// A new Doc each time, so the totals reflect the lines saved by the latest product entry.
		m_documento = new Doc(m_TipoMov, m_data, m_Cliente);
		m_documento.setDBEmpresa(m_dbe);
		m_pgDialog = ProgressDialog.show(m_ctx, "Aguarde por Favor!", "Carregando Documento", true);
		m_documento.setOnLoadDocListener(new Doc.onLoadDocListener() {
			@Override
			public void onLoadDoc(boolean carregado) {
				// A callback with carregado false is ignored and leaves the dialog up; only a
				// finished load dismisses it.
				if (!carregado) return;
				m_pgDialog.dismiss();
				// A document with no lines cannot be closed.
				if (m_documento.getLinhas().size() == 0) {
					Falha("O documento não tem produtos lançados!");
					return;
				}
				// A non-empty message from the debit limit check blocks closing.
				String msg = FuncoesVerba.LimiteDebito_Cliente_bln(m_dbe, m_documento.getCliente().Codigo, m_documento.getTipoMov().Codigo, m_documento.getTotDoc());
				if (msg.trim().length() > 0) {
					Falha(msg);
					return;
				}
				Intent intent = frmFacturaCli1_Ins_Fecha.GetBaseIntent(m_ctx, m_documento.getCliente().Codigo, m_documento.getTipoMov().Codigo, "",
						m_documento.getData(), m_documento.getTotDoc(), m_documento.getTotIliq(), m_documento.getTotDesc());
				startActivityForResult(intent, MainMod.FRMFACTURACLI1_INS_FECHA);
			}
		});
		m_documento.LoadDoc(m_ctx, "F");
	}

	/**
	 * A document was closed: as frmFacturaCli0 does, the tobacco screen opens for types with
	 * tobacco settings, and with the PDF printer the document is printed here. The screen is
	 * then ready for the next document.
	 */
	private void DocumentoFechado(Bundle extras) {
		String NumGerado = Texto(extras.getString("NumGerado"));
		String TipoGerado = Texto(extras.getString("TipoGerado"));
		String AnoGerado = Texto(extras.getString("AnoGerado"));
		String NumGeradoRECFS = Texto(extras.getString("NumGeradoRECFS"));
		String TipoGeradoRECFS = Texto(extras.getString("TipoGeradoRECFS"));
		String AnoGeradoRECFS = Texto(extras.getString("AnoGeradoRECFS"));
		// A missing NaoImprime counts as 0, which means print.
		int NaoImprime = extras.containsKey("NaoImprime") ? extras.getInt("NaoImprime") : 0;

		// The selection is cleared before the follow-up screens, so the next document starts from
		// the customer.
		m_Cliente = null;
		m_TipoMov = null;
		MostraSelecao();
		Toast.makeText(m_ctx, "Documento " + TipoGerado + " " + AnoGerado + "/" + NumGerado + " gerado.", Toast.LENGTH_LONG).show();

		// Without printing the tobacco screen opens for any type with tobacco settings; with
		// printing only when the customer takes tobacco events.
		if (MainMod.config_ActivaTabaco == 1) {
			CTabacoTabTipoMov tabaco = new CTabacoTabTipoMov();
			if (tabaco.LoadDB(m_ctx, TipoGerado)) {
				if (NaoImprime == 1 || tabaco.CheckCliente(m_ctx, TipoGerado, NumGerado, AnoGerado)) {
					Intent intent = frmTabaco.GetBaseIntent(m_ctx, TipoGerado, NumGerado, AnoGerado, tabaco.Evento1, tabaco.Evento2);
					startActivityForResult(intent, MainMod.FRMTABACO);
				}
			}
		}
		// Nothing is printed here when the closing screen asked for no printing.
		if (NaoImprime == 1) return;

		// This screen prints only with the PDF printer model and invoice printing turned on; other
		// printers are not handled here.
		if (MainMod.config_PrinterModel == BluetoothPrinter.modPDFDocument && MainMod.config_ImpFatura == 1) {
			m_pgDialog = ProgressDialog.show(m_ctx, "Imprimindo !", "", true);
			ImprimePDF imp = new ImprimePDF(m_ctx, m_pgDialog);
			imp.setDBEmpresa(m_dbe);
			imp.setOnImprimiuListener(new ImprimePDF.onImprimiuListener() {
				@Override
				public void onImprimiu(String erro, String ficheiro) {
					m_pgDialog.dismiss();
					if (erro.trim().length() > 0) {
						Falha(erro);
						return;
					}
					// The PDF is handed to the external printing app named by its package.
					Funcoes.void_SendPDF2App((Activity) m_ctx, "com.happy2print.premium", ficheiro);
				}
			});
			// The RECFS values are passed on as returned, with "" when they were absent.
			imp.ImprimeFatura(TipoGerado, NumGerado, AnoGerado, 1, TipoGeradoRECFS, NumGeradoRECFS, AnoGeradoRECFS);
		}
	}

	/**
	 * Leaving with lines not yet closed is only allowed when documents may stay open
	 * (UtilConfGeral.DocAberto "1"); otherwise the document is closed or annulled first, as in
	 * frmFacturaCli1.
	 */
	private void Sair() {
		// With DocAberto "1" the user may leave with lines open; they stay in the database as open
		// lines.
		if (!MainMod.config_UtilConfGeral.DocAberto.equals("1") && LinhasAbertas() > 0) {
			Alert alert = new Alert(m_ctx);
			alert.setOnRetAlertListener(new Alert.RetAlertListener() {
				@Override
				public void RetAlert(Context ctx, int which, String seloption, String seltext, String mselchecked) {
					// Button 1 closes the document and button 2 deletes its lines; any other
					// answer stays on the screen.
					if (which == 1) FechaDocumento();
					else if (which == 2) AnulaDocumento();
				}
			});
			alert.Show2ButtonAlert("Tratamento do Documento", "O documento tem produtos lançados e não pode ficar em aberto.",
					"Fechar Documento", "Anular Documento");
			return;
		}
		// Also closed here, before finish, besides in onPause.
		FuncoesDB.DbEmp_Close(m_dbe);
		finish();
	}

	/** Deletes the open lines of the document, after confirmation, and leaves. */
	private void AnulaDocumento() {
		Alert alert = new Alert(m_ctx);
		alert.setOnRetAlertListener(new Alert.RetAlertListener() {
			@Override
			public void RetAlert(Context ctx, int which, String seloption, String seltext, String mselchecked) {
				// Only the first button ("Sim") deletes.
				if (which != 1) return;
				m_dbe.open();
				m_documento = new Doc(m_TipoMov, m_data, m_Cliente);
				m_documento.setDBEmpresa(m_dbe);
				m_documento.setOnDeleteListener(new Doc.onDeleteListener() {
					@Override
					public void onDelete(boolean terminou, boolean eliminou, long numreg) {
						// Callbacks before the end are ignored; the dialog is dismissed only when
						// the delete finishes.
						if (!terminou) return;
						m_pgDialog.dismiss();
						if (!eliminou) {
							Falha("Não foi possível eliminar os produtos lançados!\n" + m_documento.LastErrorMsg);
							return;
						}
						FuncoesDB.DbEmp_Close(m_dbe);
						finish();
					}
				});
				// Shown after the listener is set and before Delete starts, so onDelete always has
				// a dialog to dismiss.
				m_pgDialog = ProgressDialog.show(m_ctx, "Aguarde por favor", "Eliminando Produtos", true);
				// Record 0 deletes every open line of this customer, type and user.
				m_documento.Delete(m_ctx, 0, "F");
			}
		});
		alert.Show2ButtonAlert("Atenção", "Confirma a eliminação dos produtos lançados?", "Sim", "Não");
	}

	/**
	 * A null extra becomes "", so the messages and later calls always get text.
	 */
	private static String Texto(String s) {
		return s == null ? "" : s;
	}
}
