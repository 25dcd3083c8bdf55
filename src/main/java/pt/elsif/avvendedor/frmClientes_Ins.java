/*
 * Activity that edits one row of the Clientes table through a form and writes it back. In mode "A"
 * the LoadCliente task reads the row named by the "Cliente" extra into m_cliente_altera, and
 * onPostExecute copies it into the widgets. In any other mode the form proposes the next code,
 * applies defaults from MainMod.config_ParamGeral and offers template rows through LoadTemplates;
 * picking one copies that row into the widgets. Saving runs in this order: butGravar checks for a
 * duplicate Contribuinte, then gravacliente0 validates the number, then GravaCliente validates the
 * form, collects ContentValues, inserts or updates, and finishes. Every widget and task shares the
 * one m_dbe handle, which is reopened before queries and closed on pause, back, cancel and after a
 * successful save.
 */
package pt.elsif.avvendedor;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;

public class frmClientes_Ins extends Activity {

	/**
	 * Set to the activity itself at the start of onCreate; used as the context for alerts, sounds
	 * and row loads in the listeners and tasks.
	 */
	Context m_ctx;

	/**
	 * Row loaded when a template is picked in eselTemplate. It stays null until then, and the
	 * load-finished listeners of both checklists test it in new mode before ticking rows from it.
	 */
	CTabClientes cli_template;
	/**
	 * Read from the "Modo" extra. The branches test for "A" (edit). An empty value, which is what
	 * remains when the intent carries no extra, takes the new-row paths.
	 */
	String m_modo = "";
	/**
	 * True on a big display; chooses the tablet layout and the button icon sizes.
	 */
	boolean m_bigscr = false;
	
	ETextBox txtCodigo, txtDescricao, txtContribuinte;
	ETextBox txtDescricaoOutra;
	Edata edatDataNascimento;
	ETextBox txtDeferencia;

	ETextBox txtRua, txtPolicia, txtMorada, txtLocal, txtDistrito;
	/**
	 * Lookup widgets whose chosen row's Codigo is read at save time through _getConteudo().
	 */
	CTabPesqPostal ctabPostal;
	CTabPesqDefault ctabPais;

	ETextBox txtTelefone, txtTelemovel, txtFax, txtSite, txtEmail, txtObserva;

	CTabPesqSituacao ctabSituacao;
	CTabPesqDefault ctabGrupo, ctabFamilia, ctabSubFamilia;
	CTabPesqDefault ctabVendedor;
	CTabPesqPagaComo ctabPagaComo;

	/**
	 * CondPag is kept with 0 decimals and LimiteCredito with 2; both are saved as Double.
	 */
	EValor evalCondpag, evalLimiteCredito;

	Esel eselTipoCli;
	Esel eselPrecoStock;
	EValor evalDesconto1, evalDesconto2, evalDesconto3, evalTaxaAgravamento;
	CTabPesqDescontosTabelados ctabDescontoTabelado;
	EValor evalDescontoPP;
	Esel eselSujeitoPassivo;
	Esel eselIvaCaixa;
	Esel eselTemplate;

	ECheckBox chkDiversos, chkTemplate;
	ETextBox txtTemplateDescricao;
	
	ECheckBox chkClienteIRS;
	Esel eselTipoRetencao;
	ETextBox txtMotivoRetencao;

	ECheckBox chkCliVendedor;
	/**
	 * Checkbox list over TabVendedor. The Codigo values of its ticked rows are saved, joined by
	 * "§", into the Vendedores column.
	 */
	ListViewManager lvwListaVend;

	/**
	 * Checkbox list over ImpostosConfig. The ticked Codigo values are saved, joined by "§", into
	 * the Impostos column.
	 */
	ListViewManager lvwImpostos;
	
	/**
	 * Each Arre selector takes its key from MainMod.Lista_TipoArred and is paired with an
	 * EMaisMenos decimal count limited to 0..4. Both are saved as numbers in the matching Arre/Dec
	 * columns.
	 */
	Esel eselArreValor, eselArreIva, eselArreDesc, eselArreMerLin;
	EMaisMenos eintDecValor, eintDecIva, eintDecDesc, eintDecMerLin;
	Esel eselArreDescLin, eseLArreIvaLin;
	EMaisMenos eintDecDescLin, eintDecIvaLin;
	Esel eselArreMerGeral, eselArreDescGeral, eselArreIvaGeral, eselArreTotalGeral;
	EMaisMenos eintDecMerGeral, eintDecDescGeral, eintDecIvaGeral, eintDecTotalGeral;
	Esel eselFormulaCalcIVA;
	
	Esel eselRGPD;
	
	EButton butGravar, butCancelar;
	EButton butSite;
	EButton butEmail;
	VerticalScrollView vscv;

	CTabUtilizador m_utilizador;
	/**
	 * Single database handle passed to every lookup and list widget. Code paths call open() before
	 * querying because onPause, onBackPressed, butCancelar and a successful save close it.
	 */
	DB_Empresa m_dbe;

	/**
	 * Key chosen in the missing-address dialog inside GravaCliente. Null or "0" keeps the address
	 * check active. "1" fills the blanks and saves at once. "2" is only stored, so the next press
	 * of Gravar skips the check.
	 */
	String m_opcaoselecionadaeselmoradas;
	
	/**
	 * Volatile because LoadCliente.doInBackground writes it on a worker thread while onPostExecute
	 * and the list load listeners read it on the UI thread.
	 */
	volatile CTabClientes m_cliente_altera;

	@Override
	protected void onPause() {
		// Closing here means later handlers must reopen m_dbe themselves, which is why each query
		// path starts with m_dbe.open().
		super.onPause();
		FuncoesDB.DbEmp_Close(m_dbe);
	}

	@Override
	public void onBackPressed() {
		// super finishes the activity without setting a result, so the caller receives the default
		// RESULT_CANCELED; the handle is closed as well.
		super.onBackPressed();
		FuncoesDB.DbEmp_Close(m_dbe);
	}

	// Modo -> N=Novo; A=Alterar
	public static Intent GetBaseIntent(Context ctx, String modo, String cliente) {
		// Packs the "Modo" and "Cliente" extras that onCreate reads back. "Cliente" is only used
		// when modo is "A"; it is the code passed to LoadCliente.
		Intent i = new Intent(ctx, frmClientes_Ins.class);
		Bundle extras = new Bundle();
		extras.putString("Modo", modo);
		extras.putString("Cliente", cliente);
		i.putExtras(extras);
		return i;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters here: the context and m_dbe are set first, because every widget set-up
		// below receives them. The layout and widgets are wired next, then the database is opened
		// and the mode branch starts loading. The checklist load listeners are attached just
		// before each _Load so that the first load result already applies ticks.
		m_ctx = this;
		m_dbe = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);

		setTitle("Ficha de Clientes");

		// A big display gets the frmclientes_ins_tab layout; other screens get frmclientes_ins.
		// Both layouts must provide every id looked up below.
		m_bigscr = Funcoes.boolean_IsBigDisplay();
		if (m_bigscr == true) {
			setContentView(R.layout.frmclientes_ins_tab);
		} else {
			setContentView(R.layout.frmclientes_ins);
		}

		// getExtras() can return null. In that case m_modo stays "" and the form opens as a new
		// row.
		Bundle bParam = getIntent().getExtras();
		if (bParam != null) {
			if (bParam.containsKey("Utilizador"))
				m_utilizador = (CTabUtilizador) bParam.getSerializable("Utilizador");
			if (bParam.containsKey("Modo"))
				m_modo = bParam.getString("Modo");
		}

		vscv = (VerticalScrollView) findViewById(R.id.frmclientes_ins_vscrollview1);
		// The inner lists do not scroll on their own, which is why the load listeners below resize
		// each list to its row count.
		vscv._setScrollableListviews(false);

		eselTemplate = (Esel) findViewById(R.id.frmclientes_ins_eselTemplate);
		// The listener runs only after the user picks an entry, so the fields it uses may be
		// assigned further down in onCreate.
		eselTemplate.setOnClicouListener(new Esel.onClicouListener() {
			@Override
			public void onClicou(Esel.Record record) {
				// The first entry built by LoadTemplates has an empty key, so choosing it does
				// nothing and the form keeps what it already shows.
				if (record.key.trim().length() > 0) {
					m_dbe.open();
					cli_template = new CTabClientes();
					// Only when a row with that code exists are its values copied. Codigo is not
					// among them, so the proposed code stays, and RGPD, Template and
					// TemplateDescricao are not copied either.
					if (cli_template.LoadDB(m_ctx, record.key) == true) {
						txtDescricao.setText(cli_template.Descricao);
						txtDescricaoOutra.setText(cli_template.DescricaoOutra);
						txtContribuinte.setText(cli_template.Contribuinte);
						edatDataNascimento._setDataAMD(cli_template.DataNascimento);
						txtDeferencia.setText(cli_template.Deferencia);

						ctabPostal._setConteudo(m_dbe, cli_template.CodPost);
						txtRua.setText(cli_template.Rua);
						txtPolicia.setText(cli_template.Policia);
						txtMorada.setText(cli_template.Morada);
						txtLocal.setText(cli_template.Local);
						txtDistrito.setText(cli_template.Distrito);
						ctabPais._setConteudo(m_dbe, cli_template.Pais);

						txtTelefone.setText(cli_template.Telefone);
						txtTelemovel.setText(cli_template.Telemovel);
						txtFax.setText(cli_template.Fax);
						txtSite.setText(cli_template.Site);
						txtEmail.setText(cli_template.Email);
						txtObserva.setText(cli_template.Observa);

						ctabSituacao._setConteudo(m_dbe, cli_template.Situacao);
						ctabGrupo._setConteudo(m_dbe, cli_template.Grupo);
						ctabFamilia._setConteudo(m_dbe, cli_template.Familia);
						ctabSubFamilia._setConteudo(m_dbe, cli_template.Subfamilia);
						ctabVendedor._setConteudo(m_dbe, cli_template.Vendedor);
						ctabPagaComo._setConteudo(m_dbe, cli_template.PagaComo);

						evalCondpag._setValor(cli_template.CondPag);
						evalLimiteCredito._setValor(cli_template.LimiteCredito);

						eselTipoCli._setChave(cli_template.TipoCli);
						eselPrecoStock._setChave(cli_template.PrecoStock);
						evalDesconto1._setValor(cli_template.Desconto1);
						evalDesconto2._setValor(cli_template.Desconto2);
						evalDesconto3._setValor(cli_template.Desconto3);
						evalTaxaAgravamento._setValor(cli_template.TaxaAgravamento);
						ctabDescontoTabelado._setConteudo(m_dbe, cli_template.DescontoTabelado);
						evalDescontoPP._setValor(cli_template.DescontoPP);

						// The "" + prefix turns the numeric columns into the string keys that
						// Esel._setChave takes.
						eselSujeitoPassivo._setChave("" + cli_template.SujeitoPassivo);
						eselIvaCaixa._setChave("" + cli_template.IVACaixa);

						// The value is turned into an int by Funcoes.int_dr and then into the
						// checked state.
						chkDiversos.setChecked(Funcoes.boolean_IntToBool(Funcoes.int_dr(cli_template.Diversos)));

						chkClienteIRS.setChecked(Funcoes.boolean_IntToBool(Funcoes.int_dr(cli_template.ClienteIRS)));
						eselTipoRetencao._setChave(cli_template.TipoRetencao);
						txtMotivoRetencao.setText(cli_template.MotivoRetencao);
												
						eselArreValor._setChave("" + cli_template.ArreValor);
						eintDecValor._setValor(cli_template.DecValor);
						eselArreIva._setChave("" + cli_template.ArreIva);
						eintDecIva._setValor(cli_template.DecIva);

						eselArreDesc._setChave("" + cli_template.ArreDesc);
						eintDecDesc._setValor(cli_template.DecDesc);
						eselArreMerLin._setChave("" + cli_template.ArreMerLin);
						eintDecMerLin._setValor(cli_template.DecMerLin);

						eselArreDescLin._setChave("" + cli_template.ArreDescLin);
						eintDecDescLin._setValor(cli_template.DecDescLin);
						eseLArreIvaLin._setChave("" + cli_template.ArreIvaLin);
						eintDecIvaLin._setValor(cli_template.DecIvaLin);

						eselArreMerGeral._setChave("" + cli_template.ArreMerGeral);
						eintDecMerGeral._setValor(cli_template.DecMerGeral);

						eselArreDescGeral._setChave("" + cli_template.ArreDescGeral);
						eintDecDescGeral._setValor(cli_template.DecDescGeral);

						eselArreIvaGeral._setChave("" + cli_template.ArreIvaGeral);
						eintDecIvaGeral._setValor(cli_template.DecIvaGeral);

						eselArreTotalGeral._setChave("" + cli_template.ArreTotalGeral);
						eintDecTotalGeral._setValor(cli_template.DecTotalGeral);

						eselFormulaCalcIVA._setChave("" + cli_template.FormulaIVA);
						
						// A non-blank extra-vendor list shows the checklist. The list query
						// excludes the template's main Vendedor, and doubling any single quote
						// keeps the code a valid SQL literal, e.g. O'X becomes 'O''X'. The list is
						// then reloaded so that its load listener ticks cli_template.Vendedores.
						if (cli_template.Vendedores.trim().length() > 0) {
							chkCliVendedor.setChecked(true);
							lvwListaVend.setVisibility(View.VISIBLE);

							lvwListaVend._setSQLStatement("Select * from TabVendedor Where Codigo<>'" + cli_template.Vendedor.replace("'", "''") + "'");
							lvwListaVend._Load();
						} else {
							chkCliVendedor.setChecked(false);
							lvwListaVend.setVisibility(View.GONE);
						}
						
						// The list is reloaded so that its load-finished listener ticks the
						// template's Impostos codes.
						if (cli_template.Impostos.trim().length()>0) {
							lvwImpostos._Load();
						}
					}
				}
			}
		});
		// -------------------------------------------------------
		butSite = (EButton) findViewById(R.id.frmclientes_ins_butSite);
		butSite._setAutoResizeImgs(false);
		butSite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Uri uri;
				if (txtSite.getText().toString().startsWith("http://") == false && txtSite.getText().toString().startsWith("https://") == false) {
					uri = Uri.parse("https://" + txtSite.getText().toString());
				} else {
					uri = Uri.parse(txtSite.getText().toString());
				}
				Intent i = new Intent(Intent.ACTION_VIEW, uri);
				try {
					startActivity(i);
				} catch (Exception e) {
					Alert alert = new Alert(m_ctx);
					alert.ShowInfoAlert("Atenção", "Endereço Inválido!", "OK");
					e.printStackTrace();
				}
			}
		});
		// -----------
		butEmail = (EButton) findViewById(R.id.frmclientes_ins_butEmail);
		butEmail._setAutoResizeImgs(false);
		butEmail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens a chooser for ACTION_SEND with the typed address as the only EXTRA_EMAIL
				// recipient; the chooser title is empty.
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("plain/text");
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { txtEmail.getText().toString() });
				startActivity(Intent.createChooser(emailIntent, ""));
			}
		});
		// ------------
		butGravar = (EButton) findViewById(R.id.frmclientes_ins_butGravar);
		butGravar._setAutoResizeImgs(false);
		// Big screens get the 64 px save icon and small screens the 48 px one.
		if (m_bigscr == true) {
			butGravar.setCompoundDrawablesWithIntrinsicBounds(R.drawable.save_as_64, 0, 0, 0);
		} else {
			butGravar.setCompoundDrawablesWithIntrinsicBounds(R.drawable.save_as_48, 0, 0, 0);
		}
		butGravar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Verifico se já existe um cliente com o mesmo contribuinte
				boolean fgOK = false;
				try {
					// The query is parameterised with the typed Contribuinte. Unless the mode is
					// "N", the own Codigo is also excluded, so when editing row 0001 whose number
					// only 0001 has, no row comes back and the save goes straight on.
					String strSQL = "Select Contribuinte from Clientes Where Contribuinte=?";
					
					ArrayList<String> aldados = new ArrayList<String>();
					aldados.add(txtContribuinte.getText().toString());
					
					if (!m_modo.equals("N")) {
						strSQL += " and Codigo<>? ";
						aldados.add(txtCodigo.getText().toString());
					}
					
					m_dbe.open();
					// fgOK is true only if the cursor has a first row. Any exception leaves it
					// false, so the save goes on as if no duplicate existed.
					Cursor c = m_dbe.Database().rawQuery(strSQL, Funcoes.stringarray_ArrayList2Array(aldados));
					if (c != null) {
						fgOK = c.moveToFirst();
						c.close();
					}
				} catch (Exception e) {}
				// On a duplicate, button 1 ("Continuar") goes on to gravacliente0; "Cancelar"
				// leaves the form unchanged.
				if (fgOK == true) {
					VibraSounds.Play_Fail(m_ctx);
					Alert alert = new Alert(m_ctx);
					alert.Show2ButtonAlert("Atenção", "Já existe este contribuinte!", "Continuar", "Cancelar");
					alert.setOnRetAlertListener(new Alert.RetAlertListener() {
						@Override
						public void RetAlert(Context ctx, int NumButton, String Titulo, String Descricao, String btnClicked) {
							if (NumButton == 1)
								gravacliente0();
						}
					});
				} else 
					gravacliente0();
			}
		});
		// -------------
		butCancelar = (EButton) findViewById(R.id.frmclientes_ins_butCancelar);
		butCancelar._setAutoResizeImgs(false);
		if (m_bigscr == true) {
			butCancelar.setCompoundDrawablesWithIntrinsicBounds(R.drawable.delete2_48, 0, 0, 0);
		} else {
			butCancelar.setCompoundDrawablesWithIntrinsicBounds(R.drawable.delete2_64, 0, 0, 0);
		}
		butCancelar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishes without setResult, so the caller gets RESULT_CANCELED.
				FuncoesDB.DbEmp_Close(m_dbe);
				finish();
			}
		});
		// -------------
		txtCodigo = (ETextBox) findViewById(R.id.frmclientes_ins_txtCodigo);
		// The code cannot be typed. It comes from _getProximoCodigo for a new row or from the
		// loaded row when editing.
		txtCodigo.setEnabled(false);
		txtDescricao = (ETextBox) findViewById(R.id.frmclientes_ins_txtDescricao);
		txtDescricaoOutra = (ETextBox) findViewById(R.id.frmclientes_ins_txtOutraDescricao);
		txtContribuinte = (ETextBox) findViewById(R.id.frmclientes_ins_txtContribuinte);
		edatDataNascimento = (Edata) findViewById(R.id.frmclientes_ins_edatDataNasc);
		txtDeferencia = (ETextBox) findViewById(R.id.frmclientes_ins_txtDeferencia);

		ctabPostal = (CTabPesqPostal) findViewById(R.id.frmclientes_ins_ctabPostal);
		// Choosing a postal code fills only the address fields that are still empty. The postal
		// Rua goes to both txtRua and txtMorada, Descricao goes to txtLocal and Distrito goes to
		// txtDistrito, so text the user already typed is kept.
		ctabPostal._Init(m_ctx, true);
		ctabPostal._setDBEmpresa(m_dbe);
		ctabPostal.setOnClicouListener(new CTabPesqPostal.onClicouListener() {
			@Override
			public void onClicou(CTabPostal postal) {
				if (txtRua.getText().toString().length() == 0)
					txtRua.setText(postal.Rua);
				if (txtMorada.getText().toString().length() == 0)
					txtMorada.setText(postal.Rua);
				if (txtLocal.getText().toString().length() == 0)
					txtLocal.setText(postal.Descricao);
				if (txtDistrito.getText().toString().length() == 0)
					txtDistrito.setText(postal.Distrito);
			}
		});

		txtRua = (ETextBox) findViewById(R.id.frmclientes_ins_txtRua);
		txtPolicia = (ETextBox) findViewById(R.id.frmclientes_ins_txtPolicia);
		txtMorada = (ETextBox) findViewById(R.id.frmclientes_ins_txtMorada);
		txtLocal = (ETextBox) findViewById(R.id.frmclientes_ins_txtLocal);
		txtDistrito = (ETextBox) findViewById(R.id.frmclientes_ins_txtDistrito);

		ctabPais = (CTabPesqDefault) findViewById(R.id.frmclientes_ins_ctabPais);
		ctabPais._setDBEmpresa(m_dbe);
		// Lookup over TabPais; in new mode it is preset to "PT" further down. The selected Codigo
		// is also what gravacliente0 passes to ValidaContribuinte.
		ctabPais._Init(m_ctx, "TabPais", "Países", false);
		ctabPais._setInicialText("País");
		ctabPais.setOnClicouListener(new CTabPesqDefault.onClicouListener() {
			@Override
			public void onClicou(CTabDefault base) {
			}
		});

		txtTelefone = (ETextBox) findViewById(R.id.frmclientes_ins_txtTelefone);
		txtTelemovel = (ETextBox) findViewById(R.id.frmclientes_ins_txtTeleMovel);
		txtFax = (ETextBox) findViewById(R.id.frmclientes_ins_txtFax);
		txtSite = (ETextBox) findViewById(R.id.frmclientes_ins_txtSite);
		// The hints only show the expected format; butSite adds the scheme itself when it is
		// missing.
		txtSite.setHint("ex: http://www.site.com");
		txtEmail = (ETextBox) findViewById(R.id.frmclientes_ins_txtEmail);
		txtEmail.setHint("ex: nome@site.com");
		txtObserva = (ETextBox) findViewById(R.id.frmclientes_ins_txtObserva);

		ctabSituacao = (CTabPesqSituacao) findViewById(R.id.frmclientes_ins_ctabSituacao);
		ctabSituacao._setDBEmpresa(m_dbe);
		ctabSituacao._Init(m_ctx, false);
		ctabSituacao._setDBEmpresa(m_dbe);
		ctabSituacao.setOnClicouListener(new CTabPesqSituacao.onClicouListener() {
			@Override
			public void onClicou(CTabSituacao situacao) {
			}
		});

		ctabGrupo = (CTabPesqDefault) findViewById(R.id.frmclientes_ins_ctabGrupo);
		ctabGrupo._setDBEmpresa(m_dbe);
		// The group, family, subfamily and vendor lookups share CTabPesqDefault over different
		// tables. Their listeners do nothing, because the selection is only read when GravaCliente
		// collects values.
		ctabGrupo._Init(m_ctx, "TabGrupoCli", "Grupo de Clientes", false);
		ctabGrupo._setInicialText("Grupo - Clique para selecionar");
		ctabGrupo.setOnClicouListener(new CTabPesqDefault.onClicouListener() {
			@Override
			public void onClicou(CTabDefault base) {
			}
		});

		ctabFamilia = (CTabPesqDefault) findViewById(R.id.frmclientes_ins_ctabFamilia);
		ctabFamilia._setDBEmpresa(m_dbe);
		ctabFamilia._Init(m_ctx, "TabFamCli", "Família de Clientes", false);
		ctabFamilia._setInicialText("Família - Clique para selecionar");
		ctabFamilia.setOnClicouListener(new CTabPesqDefault.onClicouListener() {
			@Override
			public void onClicou(CTabDefault base) {
			}
		});

		ctabSubFamilia = (CTabPesqDefault) findViewById(R.id.frmclientes_ins_ctabSubFamilia);
		ctabSubFamilia._setDBEmpresa(m_dbe);
		ctabSubFamilia._Init(m_ctx, "TabSubFamCli", "Subfamília de Clientes", false);
		ctabSubFamilia._setInicialText("Subfamília - Clique para selecionar");
		ctabSubFamilia.setOnClicouListener(new CTabPesqDefault.onClicouListener() {
			@Override
			public void onClicou(CTabDefault base) {
			}
		});

		ctabVendedor = (CTabPesqDefault) findViewById(R.id.frmclientes_ins_ctabVendedor);
		ctabVendedor._setDBEmpresa(m_dbe);
		ctabVendedor._Init(m_ctx, "TabVendedor", "Vendedor", false);
		ctabVendedor._setInicialText("Vendedor - Clique para selecionar");
		ctabVendedor.setOnClicouListener(new CTabPesqDefault.onClicouListener() {
			@Override
			public void onClicou(CTabDefault base) {
			}
		});

		ctabPagaComo = (CTabPesqPagaComo) findViewById(R.id.frmclientes_ins_ctabPagaComo);
		ctabPagaComo._setDBEmpresa(m_dbe);
		ctabPagaComo._Init(m_ctx, false, true);
		ctabPagaComo.setOnClicouListener(new CTabPesqPagaComo.onClicouListener() {
			@Override
			public void onClicou(CTabPagaComo pagacomo) {
			}
		});

		evalCondpag = (EValor) findViewById(R.id.frmclientes_ins_evalCondpag);
		// CondPag is a whole number; discount, surcharge and credit values below use 2 decimals.
		evalCondpag._setNumDec(0);
		evalLimiteCredito = (EValor) findViewById(R.id.frmclientes_ins_evalLimiteCredito);
		evalLimiteCredito._setNumDec(2);

		eselTipoCli = (Esel) findViewById(R.id.frmclientes_ins_eselTipoCli);
		eselTipoCli._setTitle("Tipo de CTabClientes", false);
		eselTipoCli._setLista(MainMod.Lista_TipoCli);

		eselPrecoStock = (Esel) findViewById(R.id.frmclientes_ins_eselPrecoStock);
		eselPrecoStock._setLista(MainMod.Lista_PrecoStock);
		eselPrecoStock._setTitle("Preçário", false);

		evalDesconto1 = (EValor) findViewById(R.id.frmclientes_ins_evalDesconto1);
		evalDesconto1._setNumDec(2);
		evalDesconto2 = (EValor) findViewById(R.id.frmclientes_ins_evalDesconto2);
		evalDesconto2._setNumDec(2);
		evalDesconto3 = (EValor) findViewById(R.id.frmclientes_ins_evalDesconto3);
		evalDesconto3._setNumDec(2);

		evalTaxaAgravamento = (EValor) findViewById(R.id.frmclientes_ins_evalTaxaAgravamento);
		evalTaxaAgravamento._setNumDec(2);

		evalDescontoPP = (EValor) findViewById(R.id.frmclientes_ins_evalDescontoPP);
		evalDescontoPP._setNumDec(2);

		ctabDescontoTabelado = (CTabPesqDescontosTabelados) findViewById(R.id.frmclientes_ins_ctabDescontoTabelado);
		ctabDescontoTabelado._setDBEmpresa(m_dbe);
		ctabDescontoTabelado._Init(m_ctx, false);
		ctabDescontoTabelado._setInicialText("Descontos Tabelados - Clique para selecionar");
		ctabDescontoTabelado.setOnClicouListener(new CTabPesqDescontosTabelados.onClicouListener() {
			@Override
			public void onClicou(CTabDescontoTabelado desctab) {
			}
		});

		eselSujeitoPassivo = (Esel) findViewById(R.id.frmclientes_ins_eselSujeitoPassivo);
		eselSujeitoPassivo._setTitle("Sujeito Passivo", false);
		// With Retalhista equal to 1 the selector gets the retail list, otherwise the non-retail
		// list. GravaCliente treats the key "-1" as "not chosen".
		if (MainMod.config_ParamGeral.Retalhista == 1)
			eselSujeitoPassivo._setLista(MainMod.Lista_SujeitoPassivo_Retalhista);
		else
			eselSujeitoPassivo._setLista(MainMod.Lista_SujeitoPassivo_NaoRetalhista);

		eselIvaCaixa = (Esel) findViewById(R.id.frmclientes_ins_eselIvaCaixa);
		eselIvaCaixa._setTitle("CTabIva Caixa", false);
		eselIvaCaixa._setLista(MainMod.Lista_NaoSim);

		chkDiversos = (ECheckBox) findViewById(R.id.frmclientes_ins_chkDiversos);

		chkTemplate = (ECheckBox) findViewById(R.id.frmclientes_ins_chkTemplate);
		// chkTemplate and txtTemplateDescricao are filled only in edit mode. The save writes fixed
		// values for Template and TemplateDescricao.
		txtTemplateDescricao = (ETextBox) findViewById(R.id.frmclientes_ins_txtTemplateDescricao);
		
		chkClienteIRS = (ECheckBox) findViewById(R.id.frmclientes_ins_chkClienteIRS);
		eselTipoRetencao = (Esel) findViewById(R.id.frmclientes_ins_eselTipoRetencao);
		eselTipoRetencao._setTitle("Tipo de Retenção", false);
		eselTipoRetencao._setLista(MainMod.Lista_TipoRetencao);
		
		txtMotivoRetencao = (ETextBox) findViewById(R.id.frmclientes_ins_txtMotivoRetencao);
		
		chkCliVendedor = (ECheckBox) findViewById(R.id.frmclientes_ins_chkCliVendedor);
		// The box only shows or hides the vendor list. GravaCliente reads the ticked rows of
		// lvwListaVend whatever its visibility.
		chkCliVendedor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (chkCliVendedor.isChecked())
					lvwListaVend.setVisibility(View.VISIBLE);
				else
					lvwListaVend.setVisibility(View.GONE);
			}
		});
		lvwListaVend = (ListViewManager) findViewById(R.id.frmclientes_ins_lvwListaVend);
		// Two columns, Codigo and Descricao; the second is marked fillToEnd.
		// _checkRecordsFromLista and _getListaFromCheckedRecords match rows by the Codigo column.
		lvwListaVend._addColumn(new ListViewColumn("Codigo", "Cód.", 70, 0, 0, "", 0));
		ListViewColumn col = new ListViewColumn("Descricao", "Descrição", 600, 0, 0, "", 0);
		col.fillToEnd = true;
		lvwListaVend._addColumn(col);
		lvwListaVend._setTextSize(18);
		lvwListaVend._setDBEmpresa(m_dbe);
		lvwListaVend._setSQLStatement("Select * from TabVendedor");
		lvwListaVend._setPermanentSelector(false);
		lvwListaVend._setImgChecked(BitmapFactory.decodeResource(this.getResources(), R.drawable.checkbox_64));
		lvwListaVend._setImgUnchecked(BitmapFactory.decodeResource(this.getResources(), R.drawable.checkbox_unchecked_64));
		lvwListaVend._setCheckBoxes(true);
		// Tapping a row flips its tick, so no separate checkbox tap is needed.
		lvwListaVend.setOnListClickListener(new ListViewManager.onListClickListener() {
			@Override
			public void onListClick(int position, long id) {
				boolean chk = lvwListaVend._getItemChecked(position);
				lvwListaVend._setItemChecked(position, !chk);
			}
		});
		
		lvwImpostos = (ListViewManager) findViewById(R.id.frmclientes_ins_lvwImpostos);
		lvwImpostos._addColumn(new ListViewColumn("Codigo", "Cód.", 70, 0, 0, "", 0));
		ListViewColumn col2 = new ListViewColumn("Descricao", "Descrição", 600, 0, 0, "", 0);
		col2.fillToEnd = true;
		lvwImpostos._addColumn(col2);
		lvwImpostos._setTextSize(18);
		lvwImpostos._setPermanentSelector(false);
		lvwImpostos._setDBEmpresa(m_dbe);
		lvwImpostos._setSQLStatement("Select * from ImpostosConfig ");
		lvwImpostos._setImgChecked(BitmapFactory.decodeResource(this.getResources(), R.drawable.checkbox_64));
		lvwImpostos._setImgUnchecked(BitmapFactory.decodeResource(this.getResources(), R.drawable.checkbox_unchecked_64));
		lvwImpostos._setCheckBoxes(true);
		// Same tap-to-toggle behaviour as the vendor list.
		lvwImpostos.setOnListClickListener(new ListViewManager.onListClickListener() {
			@Override
			public void onListClick(int position, long id) {
				boolean chk = lvwImpostos._getItemChecked(position);
				lvwImpostos._setItemChecked(position, !chk);
			}
		});

		eselArreValor = (Esel) findViewById(R.id.frmclientes_ins_eselArreValor);
		eselArreValor._setLista(MainMod.Lista_TipoArred);
		eintDecValor = (EMaisMenos) findViewById(R.id.frmclientes_ins_eintDecValor);
		// The decimal count can only range from 0 to 4, and the same limit is applied to every Dec
		// widget below.
		eintDecValor._setMinMax(0, 4);

		eselArreIva = (Esel) findViewById(R.id.frmclientes_ins_eselArreIva);
		eselArreIva._setLista(MainMod.Lista_TipoArred);
		eintDecIva = (EMaisMenos) findViewById(R.id.frmclientes_ins_eintDecIva);
		eintDecIva._setMinMax(0, 4);
		
		eselArreDesc = (Esel) findViewById(R.id.frmclientes_ins_eselArreDesc);
		eselArreDesc._setLista(MainMod.Lista_TipoArred);
		eintDecDesc = (EMaisMenos) findViewById(R.id.frmclientes_ins_eintDecDesc);
		eintDecDesc._setMinMax(0, 4);
		
		eselArreMerLin = (Esel) findViewById(R.id.frmclientes_ins_eselArreMerLin);
		eselArreMerLin._setLista(MainMod.Lista_TipoArred);
		eintDecMerLin = (EMaisMenos) findViewById(R.id.frmclientes_ins_eintDecMerLin);
		eintDecMerLin._setMinMax(0, 4);
		
		eselArreDescLin = (Esel) findViewById(R.id.frmclientes_ins_eselArreDescLin);
		eselArreDescLin._setLista(MainMod.Lista_TipoArred);
		eintDecDescLin = (EMaisMenos) findViewById(R.id.frmclientes_ins_eintDecDescLin);
		eintDecDescLin._setMinMax(0, 4);
		
		eseLArreIvaLin = (Esel) findViewById(R.id.frmclientes_ins_eseLArreIvaLin);
		eseLArreIvaLin._setLista(MainMod.Lista_TipoArred);
		eintDecIvaLin = (EMaisMenos) findViewById(R.id.frmclientes_ins_eintDecIvaLin);
		eintDecIvaLin._setMinMax(0, 4);

		eselArreMerGeral = (Esel) findViewById(R.id.frmclientes_ins_eselArreMerGeral);
		eselArreMerGeral._setLista(MainMod.Lista_TipoArred);
		eintDecMerGeral = (EMaisMenos) findViewById(R.id.frmclientes_ins_eintDecMerGeral);
		eintDecMerGeral._setMinMax(0, 4);

		eselArreDescGeral = (Esel) findViewById(R.id.frmclientes_ins_eselArreDescGeral);
		eselArreDescGeral._setLista(MainMod.Lista_TipoArred);
		eintDecDescGeral = (EMaisMenos) findViewById(R.id.frmclientes_ins_eintDecDescGeral);
		eintDecDescGeral._setMinMax(0, 4);

		eselArreIvaGeral = (Esel) findViewById(R.id.frmclientes_ins_eselArreIvaGeral);
		eselArreIvaGeral._setLista(MainMod.Lista_TipoArred);
		eintDecIvaGeral = (EMaisMenos) findViewById(R.id.frmclientes_ins_eintDecIvaGeral);
		eintDecIvaGeral._setMinMax(0, 4);

		eselArreTotalGeral = (Esel) findViewById(R.id.frmclientes_ins_eselArreTotalGeral);
		eselArreTotalGeral._setLista(MainMod.Lista_TipoArred);
		eintDecTotalGeral = (EMaisMenos) findViewById(R.id.frmclientes_ins_eintDecTotalGeral);
		eintDecTotalGeral._setMinMax(0, 4);

		eselFormulaCalcIVA = (Esel) findViewById(R.id.frmclientes_ins_eselFormulaCalcIVA);
		eselFormulaCalcIVA._setLista(MainMod.Lista_FormulaCalcIva);
			
		eselRGPD = (Esel) findViewById(R.id.frmclientes_ins_eselRGPD);
		eselRGPD._setLista(MainMod.Lista_RGPD_Fichas);
		// ---------------------------------------------------
		m_dbe.open();

		// Edit mode hides the template picker and loads the row on a background thread. bParam
		// cannot be null here, because m_modo can only be "A" if the extras held "Modo".
		if (m_modo.equals("A")) {
			eselTemplate.setVisibility(View.GONE);
			String cliente = (String) bParam.getString("Cliente");
			new LoadCliente().execute(cliente);
		} else {
			CTabClientes ctemp = new CTabClientes();

			// The proposed next code is read through m_dbe, which was opened just above.
			txtCodigo.setText(ctemp._getProximoCodigo(m_dbe));

			txtDescricao.requestFocus();
			
			eselTemplate.setVisibility(View.VISIBLE);
			
			// defaults
			ctabPais._setConteudo(m_dbe, "PT");
			// The defaults below apply only to new rows; choosing a template overwrites them.
			txtDeferencia.setText("Exmº. Senhor");
			
			// A credit limit of 999999999 is the starting value for a new row.
			evalLimiteCredito._setValor(999999999);
			
			// Rounding types and decimal counts start from the Cli* fields of
			// MainMod.config_ParamGeral, turned into selector keys with String.valueOf.
			eselArreValor._setChave(String.valueOf(MainMod.config_ParamGeral.CliArreValor));
			eintDecValor._setValor(MainMod.config_ParamGeral.CliDecValor);
			eselArreIva._setChave(String.valueOf(MainMod.config_ParamGeral.CliArreIva));
			eintDecIva._setValor(MainMod.config_ParamGeral.CliDecIva);
			eselArreDesc._setChave(String.valueOf(MainMod.config_ParamGeral.CliArreDesc));
			eintDecDesc._setValor(MainMod.config_ParamGeral.CliDecDesc);
			eselArreMerLin._setChave(String.valueOf(MainMod.config_ParamGeral.CliArreMerLin));
			eintDecMerLin._setValor(MainMod.config_ParamGeral.CliDecMerLin);
			eselArreDescLin._setChave(String.valueOf(MainMod.config_ParamGeral.CliArreDescLin));
			eintDecDescLin._setValor(MainMod.config_ParamGeral.CliDecDescLin);
			eseLArreIvaLin._setChave(String.valueOf(MainMod.config_ParamGeral.CliArreIvaLin));
			eintDecIvaLin._setValor(MainMod.config_ParamGeral.CliDecIvaLin);
			eselArreMerGeral._setChave(String.valueOf(MainMod.config_ParamGeral.CliArreMerGeral));
			eintDecMerGeral._setValor(MainMod.config_ParamGeral.CliDecMerGeral);
			eselArreDescGeral._setChave(String.valueOf(MainMod.config_ParamGeral.CliArreDescGeral));
			eintDecDescGeral._setValor(MainMod.config_ParamGeral.CliDecDescGeral);
			eselArreIvaGeral._setChave(String.valueOf(MainMod.config_ParamGeral.CliArreIvaGeral));
			eintDecIvaGeral._setValor(MainMod.config_ParamGeral.CliDecIvaGeral);
			eselArreTotalGeral._setChave(String.valueOf(MainMod.config_ParamGeral.CliArreTotalGeral));
			eintDecTotalGeral._setValor(MainMod.config_ParamGeral.CliDecTotalGeral);
			eselFormulaCalcIVA._setChave(String.valueOf(MainMod.config_ParamGeral.FormulaIVACli));

			// Template rows are offered only for new rows; the list arrives asynchronously in
			// LoadTemplates.onPostExecute.
			new LoadTemplates().execute();
		}

		// In edit mode the first load may finish before LoadCliente has set m_cliente_altera,
		// hence the null test. LoadCliente.onPostExecute reloads the list so the ticks are applied
		// once the row is known. New mode ticks from cli_template after a template has been
		// picked.
		lvwImpostos.setOnLoadFinishedListener(new ListViewManager.onLoadFinishedListener() {
			@Override
			public void onLoadFinished(int numrecords) {
				lvwImpostos._setHeightBasedOnNumRecords();
				if (m_modo.equals("A")) {
					if (m_cliente_altera != null && m_cliente_altera.Impostos.trim().length() > 0) {
						// The separator "§" and the Codigo column are the same ones GravaCliente
						// uses with _getListaFromCheckedRecords, so a saved list ticks the same
						// rows again.
						lvwImpostos._checkRecordsFromLista(m_cliente_altera.Impostos, "§", "Codigo");
					}
				} else {
					if (cli_template != null) {
						if (cli_template.Impostos.trim().length() > 0) {
							lvwImpostos._checkRecordsFromLista(cli_template.Impostos, "§", "Codigo");
						}
					}
				}
			}
		});
		lvwImpostos._Load();

		lvwListaVend.setOnLoadFinishedListener(new ListViewManager.onLoadFinishedListener() {
			@Override
			public void onLoadFinished(int numrecords) {
				// The list is sized to its rows because it sits inside the outer scroll view with
				// its own scrolling turned off.
				lvwListaVend._setHeightBasedOnNumRecords();
				if (m_modo.equals("A")) {
					// Only this edit branch guards against Vendedores being null before trimming
					// it.
					if (m_cliente_altera != null && m_cliente_altera.Vendedores != null) {
						if (m_cliente_altera.Vendedores.trim().length() > 0)
							lvwListaVend._checkRecordsFromLista(m_cliente_altera.Vendedores, "§", "Codigo");
					}
				} else {
					if (cli_template != null) {
						if (cli_template.Vendedores.trim().length() > 0)
							lvwListaVend._checkRecordsFromLista(cli_template.Vendedores, "§", "Codigo");
					}
				}
			}
		});
		lvwListaVend._Load();

		super.onCreate(savedInstanceState);
	}

	// ----------------------------------------------------------------------------------
	class LoadCliente extends AsyncTask<String, Void, Void> {

		/**
		 * LoadCliente reads the row in doInBackground into m_cliente_altera, and onPostExecute on
		 * the UI thread copies it into every widget and sets the save and Contribuinte
		 * restrictions; onPreExecute adds nothing.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Void result) {
			// Encho os campos da tela com o conteúdo da tabela
			txtCodigo.setText(m_cliente_altera.Codigo);
			// The code stays read-only when editing, since GravaCliente does not put Codigo into
			// the update values.
			txtCodigo.setEnabled(false);
			txtDescricao.setText(m_cliente_altera.Descricao);
			txtDescricaoOutra.setText(m_cliente_altera.DescricaoOutra);
			txtContribuinte.setText(m_cliente_altera.Contribuinte);
			edatDataNascimento._setDataAMD(m_cliente_altera.DataNascimento);
			txtDeferencia.setText(m_cliente_altera.Deferencia);

			ctabPostal._setConteudo(m_dbe, m_cliente_altera.CodPost);
			txtRua.setText(m_cliente_altera.Rua);
			txtPolicia.setText(m_cliente_altera.Policia);
			txtMorada.setText(m_cliente_altera.Morada);
			txtLocal.setText(m_cliente_altera.Local);
			txtDistrito.setText(m_cliente_altera.Distrito);
			ctabPais._setConteudo(m_dbe, m_cliente_altera.Pais);

			txtTelefone.setText(m_cliente_altera.Telefone);
			txtTelemovel.setText(m_cliente_altera.Telemovel);
			txtFax.setText(m_cliente_altera.Fax);
			txtSite.setText(m_cliente_altera.Site);
			txtEmail.setText(m_cliente_altera.Email);
			txtObserva.setText(m_cliente_altera.Observa);

			ctabSituacao._setConteudo(m_dbe, m_cliente_altera.Situacao);
			ctabGrupo._setConteudo(m_dbe, m_cliente_altera.Grupo);
			ctabFamilia._setConteudo(m_dbe, m_cliente_altera.Familia);
			ctabSubFamilia._setConteudo(m_dbe, m_cliente_altera.Subfamilia);
			ctabVendedor._setConteudo(m_dbe, m_cliente_altera.Vendedor);
			ctabPagaComo._setConteudo(m_dbe, m_cliente_altera.PagaComo);

			evalCondpag._setValor(m_cliente_altera.CondPag);
			evalLimiteCredito._setValor(m_cliente_altera.LimiteCredito);

			eselTipoCli._setChave(m_cliente_altera.TipoCli);
			eselPrecoStock._setChave(m_cliente_altera.PrecoStock);
			evalDesconto1._setValor(m_cliente_altera.Desconto1);
			evalDesconto2._setValor(m_cliente_altera.Desconto2);
			evalDesconto3._setValor(m_cliente_altera.Desconto3);
			evalTaxaAgravamento._setValor(m_cliente_altera.TaxaAgravamento);
			ctabDescontoTabelado._setConteudo(m_dbe, m_cliente_altera.DescontoTabelado);
			evalDescontoPP._setValor(m_cliente_altera.DescontoPP);
			eselSujeitoPassivo._setChave("" + m_cliente_altera.SujeitoPassivo);
			eselIvaCaixa._setChave("" + m_cliente_altera.IVACaixa);
			chkDiversos.setChecked(Funcoes.boolean_IntToBool(Funcoes.int_dr(m_cliente_altera.Diversos)));
			
			// Only edit mode shows the template flag and its description; the save writes fixed
			// values for both.
			chkTemplate.setChecked(Funcoes.boolean_IntToBool(Funcoes.int_dr(m_cliente_altera.Template)));
			txtTemplateDescricao.setText(m_cliente_altera.TemplateDescricao);
			
			chkClienteIRS.setChecked(Funcoes.boolean_IntToBool(Funcoes.int_dr(m_cliente_altera.ClienteIRS)));
			eselTipoRetencao._setChave(m_cliente_altera.TipoRetencao);
			txtMotivoRetencao.setText(m_cliente_altera.MotivoRetencao);
			
			eselArreValor._setChave("" + m_cliente_altera.ArreValor);
			eintDecValor._setValor(m_cliente_altera.DecValor);
			eselArreIva._setChave("" + m_cliente_altera.ArreIva);
			eintDecIva._setValor(m_cliente_altera.DecIva);

			eselArreDesc._setChave("" + m_cliente_altera.ArreDesc);
			eintDecDesc._setValor(m_cliente_altera.DecDesc);
			eselArreMerLin._setChave("" + m_cliente_altera.ArreMerLin);
			eintDecMerLin._setValor(m_cliente_altera.DecMerLin);

			eselArreDescLin._setChave("" + m_cliente_altera.ArreDescLin);
			eintDecDescLin._setValor(m_cliente_altera.DecDescLin);
			eseLArreIvaLin._setChave("" + m_cliente_altera.ArreIvaLin);
			eintDecIvaLin._setValor(m_cliente_altera.DecIvaLin);

			eselArreMerGeral._setChave("" + m_cliente_altera.ArreMerGeral);
			eintDecMerGeral._setValor(m_cliente_altera.DecMerGeral);

			eselArreDescGeral._setChave("" + m_cliente_altera.ArreDescGeral);
			eintDecDescGeral._setValor(m_cliente_altera.DecDescGeral);

			eselArreIvaGeral._setChave("" + m_cliente_altera.ArreIvaGeral);
			eintDecIvaGeral._setValor(m_cliente_altera.DecIvaGeral);

			eselArreTotalGeral._setChave("" + m_cliente_altera.ArreTotalGeral);
			eintDecTotalGeral._setValor(m_cliente_altera.DecTotalGeral);
			
			eselFormulaCalcIVA._setChave("" + m_cliente_altera.FormulaIVA);

			// This branch mirrors the one in the template listener: show the vendor list without
			// the main Vendedor and reload it so that the load listener ticks
			// m_cliente_altera.Vendedores.
			if (m_cliente_altera.Vendedores.trim().length() > 0) {
				chkCliVendedor.setChecked(true);
				lvwListaVend.setVisibility(View.VISIBLE);

				lvwListaVend._setSQLStatement("Select * from TabVendedor Where Codigo<>'" + m_cliente_altera.Vendedor.replace("'", "''") + "'");
				lvwListaVend._Load();
			} else {
				chkCliVendedor.setChecked(false);
				lvwListaVend.setVisibility(View.GONE);
			}

			// The reload runs the load-finished listener again, now with m_cliente_altera set, so
			// the stored Impostos codes are ticked.
			if (m_cliente_altera.Impostos.trim().length() > 0) {
				lvwImpostos._Load();
			}

			// When RegistoServer is 1 the save button is hidden and the row can only be viewed.
			// The alert appears only while MainMod.MsgAvisoAlteraClientesServer is false; setting
			// it true here means rows opened later skip it.
			if (m_cliente_altera.RegistoServer == 1) {
				if (MainMod.MsgAvisoAlteraClientesServer == false) {
					MainMod.MsgAvisoAlteraClientesServer = true;
					VibraSounds.Play_Fail(m_ctx);
					Alert alert = new Alert(m_ctx);
					alert.ShowInfoAlert("Atenção!", "Apenas pode alterar clientes criados no dispositivo e não enviados.\n"
									+ "Todos os restantes só podem ser consultados.",
							"OK");
				}
				butGravar.setVisibility(View.INVISIBLE);
			} else
				butGravar.setVisibility(View.VISIBLE);

			// The Contribuinte field is locked when FuncoesVerba.ClienteComMovCliente returns true
			// for this code, and left editable otherwise.
			if (FuncoesVerba.ClienteComMovCliente(m_dbe, m_cliente_altera.Codigo) == true)
				txtContribuinte.setEnabled(false);
			else
				txtContribuinte.setEnabled(true);
			
			// RGPD
			eselRGPD._setChave(String.valueOf(m_cliente_altera.RGPD));
			
			super.onPostExecute(result);
		}

		@Override
		protected Void doInBackground(String... cliente) {
			// The boolean returned by LoadDB is not checked, so m_cliente_altera is replaced by
			// the new object whether or not a row with that code was found.
			String codigo = cliente[0];
			CTabClientes ctemp = new CTabClientes();
			ctemp.LoadDB(m_dbe, codigo);
			m_cliente_altera = ctemp;
			return null;
		}

	}

	// ----------------------------------------------------------------------------------
	private class LoadTemplates extends AsyncTask<Void, Void, String> {
	    /**
	     * Builds the Esel list text: first a record with an empty key and the text "Não usar
	     * Templates", then one record per Clientes row with Template=1, keyed by Codigo and
	     * showing TemplateDescricao. Fields are joined by Esel_SepField and records end with
	     * Esel_SepReg. An exception keeps whatever was appended so far.
	     */
	    @Override
	    protected String doInBackground(Void... param) {
	    	StringBuilder sb = new StringBuilder();
	    	sb.append(MainMod.Esel_SepField);
	    	sb.append("Não usar Templates");
	    	sb.append(MainMod.Esel_SepReg);
	    	
	    	try
	    	{
		    	m_dbe.open();
		    	String strSQL = "Select Codigo,TemplateDescricao from Clientes Where Template=1 ";
		    	Cursor c = m_dbe.Database().rawQuery(strSQL, null);
		    	if (c!=null)
		        {
		        	while(c.moveToNext()) {
				    	sb.append(FuncoesDB.cs(c,"Codigo"));
				    	sb.append(MainMod.Esel_SepField);
				    	sb.append(FuncoesDB.cs(c,"TemplateDescricao"));
				    	sb.append(MainMod.Esel_SepReg);
		        	}
		        	c.close();
		        }
	    	}
	    	catch (Exception e) {}
	        return sb.toString();
	    }

	    @Override
	    protected void onPostExecute(String result)
	    {
			// Runs on the UI thread, so the selector can be given the title and parsed list here,
			// splitting on the same two separators used to build it.
			eselTemplate._setTitle("Templates de Criação", false);
		    eselTemplate._setLista(result, MainMod.Esel_SepField, MainMod.Esel_SepReg);
	    	super.onPostExecute(result);
	    }
	    
	}
	
	// ----------------------------------------------------------------------------------
	class GravaCliente extends AsyncTask<String, Void, CTabClientes> {
		/**
		 * Column values gathered from the widgets on the UI thread in onPreExecute and written in
		 * doInBackground.
		 */
		ContentValues m_cliente_grava;
		/**
		 * An empty string means success; otherwise it holds the exception message from the insert
		 * or update.
		 */
		String m_error = "";

		/**
		 * Checks run in a fixed order and stop at the first failure with an alert and
		 * cancel(true). Cancelling before the task reaches its executor means doInBackground and
		 * onPostExecute do not run, so nothing is written.
		 */
		protected void onPreExecute() {
			m_cliente_grava = new ContentValues();

			// Verificações antes de gravar.
			Alert alert = new Alert(m_ctx);

			if (txtCodigo.getText().toString().length() == 0) {
				VibraSounds.Play_Fail(m_ctx);
				alert.ShowInfoAlert("Atenção", "Tem que preencher o código do cliente!", "OK").show();
				cancel(true);
				return;
			}

			// For a new row, an existing code is replaced by _getProximoCodigo and the save is
			// cancelled, so the user has to press Gravar again with the new code.
			if (!m_modo.equals("A")) {
				// novo cliente -> preciso verificar se já existe um com o mesmo código.
				CTabClientes ctemp = new CTabClientes();
				if (ctemp.LoadDB(m_dbe, txtCodigo.getText().toString()) == true) {
					VibraSounds.Play_Fail(m_ctx);
					alert.ShowInfoAlert("Atenção", "Este Código de Cliente Já Existe!\nSerá proposto o próximo código", "OK").show();
					txtCodigo.setText(ctemp._getProximoCodigo(m_ctx));
					cancel(true);
					return;
				}
			}

			if (txtDescricao.getText().toString().length() == 0) {
				VibraSounds.Play_Fail(m_ctx);
				alert.ShowInfoAlert("Atenção", "Tem que preencher a descrição do cliente!", "OK").show();
				cancel(true);
				return;
			}

			if (txtContribuinte.getText().toString().length() == 0) {
				VibraSounds.Play_Fail(m_ctx);
				alert.ShowInfoAlert("Atenção", "Tem que preencher o contribuinte do cliente!", "OK").show();
				cancel(true);
				return;
			}

			if (ctabPais._isVazio()) {
				VibraSounds.Play_Fail(m_ctx);
				alert.ShowInfoAlert("Atenção", "Tem que preencher o país!", "OK").show();
				cancel(true);
				return;
			}

			if (ctabPostal._isVazio()) {
				VibraSounds.Play_Fail(m_ctx);
				alert.ShowInfoAlert("Atenção", "Tem que preencher o código postal!", "OK").show();
				cancel(true);
				return;
			}

			if (ctabSituacao._isVazio()) {
				VibraSounds.Play_Fail(m_ctx);
				alert.ShowInfoAlert("Atenção", "Tem que preencher a situação!", "OK").show();
				cancel(true);
				return;
			}

			if (ctabGrupo._isVazio()) {
				VibraSounds.Play_Fail(m_ctx);
				alert.ShowInfoAlert("Atenção", "Tem que preencher o grupo de cliente!", "OK").show();
				cancel(true);
				return;
			}

			if (ctabFamilia._isVazio()) {
				VibraSounds.Play_Fail(m_ctx);
				alert.ShowInfoAlert("Atenção", "Tem que preencher a família!", "OK").show();
				cancel(true);
				return;
			}

			if (ctabSubFamilia._isVazio()) {
				VibraSounds.Play_Fail(m_ctx);
				alert.ShowInfoAlert("Atenção", "Tem que preencher a Subfamília!", "OK").show();
				cancel(true);
				return;
			}

			if (ctabVendedor._isVazio()) {
				VibraSounds.Play_Fail(m_ctx);
				alert.ShowInfoAlert("Atenção", "Tem que preencher o vendedor!", "OK").show();
				cancel(true);
				return;
			}

			// The check applies when Retalhista or ObrigaSujPassivo is 1 and the key is "-1". With
			// ObrigaSujPassivo 1 the save is blocked. With only Retalhista 1 a toast warns and the
			// save goes on, e.g. Retalhista=1, ObrigaSujPassivo=0, key -1 gives the toast and the
			// row is written.
			if (((MainMod.config_ParamGeral.Retalhista == 1) || (MainMod.config_ParamGeral.ObrigaSujPassivo == 1))
					&& (eselSujeitoPassivo._getChave().equals("-1"))) {
				if (MainMod.config_ParamGeral.ObrigaSujPassivo == 1) {
					VibraSounds.Play_Fail(m_ctx);
					alert.ShowInfoAlert("Atenção",
							"Não indicou se o cliente é ou não considerado sujeito passivo em termos de IVA.\n"
									+ "De acordo com as configurações em uso, esta definição é obrigatória!",
							"OK").show();
					cancel(true);
					return;
				} else
					Toast.makeText(
							m_ctx,
							"Não indicou se o cliente é ou não considerado sujeito passivo em termos de IVA.\n"
									+ "Esta definição é importante tendo em conta os limites máximos para emissão de Faturas Simplificadas!",
							Toast.LENGTH_LONG).show();
			}
			
			// verifico se deixou campos da morada vazios
			if ((m_opcaoselecionadaeselmoradas == null) || (m_opcaoselecionadaeselmoradas.equals("0"))) {
				// Any blank address field shows a notice, then a three-option dialog, and this
				// task is cancelled. The values put below are not written for this attempt.
				if ((txtRua.getText().toString().length() == 0) || (txtPolicia.getText().toString().length() == 0)
					|| (txtMorada.getText().toString().length() == 0)	|| (txtLocal.getText().toString().length() == 0)
					|| (txtDistrito.getText().toString().length() == 0)) 	{
				
					alert.ShowInfoAlert("Ficha de Clientes - Campos em Falta",
							"Não preencheu todos os campos referentes à morada do cliente.\n"
							+ "Estes campos são obrigatórios para efeitos de exportação do SAF-T PT!", "OK").show();
					alert.setOnRetAlertListener(new Alert.RetAlertListener() {
						@Override
						public void RetAlert(Context appCtx, int numButton, String txt, String data, String objecttag) {
							
							Alert alist = new Alert(m_ctx);
							alist.ShowSingleSelDialog("Indique a ação a tomar:", "Selecionar", "Cancelar",
									"0:Voltar atrás e preencher os campos;"+
									"1:Continuar preenchendo os campos em falta com 'Desconhecido';"+
									"2:Continuar sem preencher os campos;", "0");
							alist.setOnRetAlertListener(new Alert.RetAlertListener() {
								@Override
								public void RetAlert(Context appCtx, int numButton, String txt, String data, String objecttag) {
									// The chosen key is kept in m_opcaoselecionadaeselmoradas.
									// With "1" the blanks become "Desconhecido", an empty country
									// becomes "PT", and a new GravaCliente starts directly, so the
									// duplicate-Contribuinte query and gravacliente0 are not run
									// for that attempt.
									m_opcaoselecionadaeselmoradas = txt;
									if (txt.equals("1")) {
										if (txtRua.getText().toString().trim().length()==0)
											txtRua.setText("Desconhecido");
										if (txtPolicia.getText().toString().trim().length()==0)
											txtPolicia.setText("Desconhecido");
										if (txtMorada.getText().toString().trim().length()==0)
											txtMorada.setText("Desconhecido");
										if (txtLocal.getText().toString().trim().length()==0)
											txtLocal.setText("Desconhecido");
										if (txtDistrito.getText().toString().trim().length()==0)
											txtDistrito.setText("Desconhecido");
										if (ctabPais._isVazio())
											ctabPais._setConteudo("PT");
										
										// volto a chamar o procedimento de 'gravar cliente'
										new GravaCliente().execute();
									}
								}
							});
						}
					});
					cancel(true);
				}	
			}
			// -------------------
			if (!m_modo.equals("A")) {
				// Codigo is only put for a new row. With ZerarClientes 1 it first passes through
				// Funcoes.string_Zerar with length 10. An update leaves the stored code as it is.
				if (MainMod.config_ParamGeral.ZerarClientes==1)
					m_cliente_grava.put("Codigo", Funcoes.string_Zerar(txtCodigo.getText().toString(), 10));
				else
					m_cliente_grava.put("Codigo", txtCodigo.getText().toString());
			}

			m_cliente_grava.put("Descricao", txtDescricao.getText().toString());
			m_cliente_grava.put("DescricaoOutra", txtDescricaoOutra.getText().toString());
			m_cliente_grava.put("Contribuinte", txtContribuinte.getText().toString());
			m_cliente_grava.put("DataNascimento", edatDataNascimento._getDataAMD());
			m_cliente_grava.put("Deferencia", txtDeferencia.getText().toString());
			// Postal, country, status, group, family, subfamily and vendor were checked non-empty
			// above; PagaComo and DescontoTabelado are read without such a check.
			m_cliente_grava.put("CodPost", ctabPostal._getConteudo().Codigo);
			m_cliente_grava.put("Rua", txtRua.getText().toString());
			m_cliente_grava.put("Policia", txtPolicia.getText().toString());
			m_cliente_grava.put("Morada", txtMorada.getText().toString());
			m_cliente_grava.put("Local", txtLocal.getText().toString());
			m_cliente_grava.put("Distrito", txtDistrito.getText().toString());
			m_cliente_grava.put("Pais", ctabPais._getConteudo().Codigo);
			m_cliente_grava.put("Telefone", txtTelefone.getText().toString());
			m_cliente_grava.put("Telemovel", txtTelemovel.getText().toString());
			m_cliente_grava.put("Fax", txtFax.getText().toString());
			m_cliente_grava.put("Site", txtSite.getText().toString());
			m_cliente_grava.put("Email", txtEmail.getText().toString());
			m_cliente_grava.put("Observa", txtObserva.getText().toString());
			m_cliente_grava.put("Situacao", ctabSituacao._getConteudo().Codigo);
			m_cliente_grava.put("Grupo", ctabGrupo._getConteudo().Codigo);
			m_cliente_grava.put("Familia", ctabFamilia._getConteudo().Codigo);
			m_cliente_grava.put("Subfamilia", ctabSubFamilia._getConteudo().Codigo);
			m_cliente_grava.put("Vendedor", ctabVendedor._getConteudo().Codigo);
			m_cliente_grava.put("PagaComo", ctabPagaComo._getConteudo().Codigo);
			// EValor and EMaisMenos values are boxed as Double, while selector keys are turned
			// into ints by Funcoes.int_dr.
			m_cliente_grava.put("CondPag", Double.valueOf(evalCondpag._getValor()));
			m_cliente_grava.put("LimiteCredito", Double.valueOf(evalLimiteCredito._getValor()));
			m_cliente_grava.put("TipoCli", eselTipoCli._getChave());
			m_cliente_grava.put("PrecoStock", eselPrecoStock._getChave());
			m_cliente_grava.put("Desconto1", Double.valueOf(evalDesconto1._getValor()));
			m_cliente_grava.put("Desconto2", Double.valueOf(evalDesconto2._getValor()));
			m_cliente_grava.put("Desconto3", Double.valueOf(evalDesconto3._getValor()));
			m_cliente_grava.put("TaxaAgravamento", Double.valueOf(evalTaxaAgravamento._getValor()));
			m_cliente_grava.put("DescontoTabelado", ctabDescontoTabelado._getConteudo().Codigo);
			m_cliente_grava.put("DescontoPP", Double.valueOf(evalDescontoPP._getValor()));
			m_cliente_grava.put("SujeitoPassivo", Funcoes.int_dr(eselSujeitoPassivo._getChave()));
			m_cliente_grava.put("IVACaixa", Funcoes.int_dr(eselIvaCaixa._getChave()));
			// These columns get fixed values on every save whatever the widgets show. Because
			// Template is written as 0, a saved row no longer matches the Template=1 query in
			// LoadTemplates.
			m_cliente_grava.put("Diversos", 0);
			
			m_cliente_grava.put("Template", 0);
			m_cliente_grava.put("TemplateDescricao", "");
			
			m_cliente_grava.put("ClienteIRS", Funcoes.int_BoolToInt(chkClienteIRS.isChecked()));
			m_cliente_grava.put("TipoRetencao", eselTipoRetencao._getChave());
			m_cliente_grava.put("MotivoRetencao", txtMotivoRetencao.getText().toString());
			m_cliente_grava.put("NaoUsaPontos", 0);
			m_cliente_grava.put("CartaoPontos", "");
			
			m_cliente_grava.put("ArreValor", Funcoes.int_dr(eselArreValor._getChave()));
			m_cliente_grava.put("DecValor", Double.valueOf(eintDecValor._getValor()));
			m_cliente_grava.put("ArreIva", Funcoes.int_dr(eselArreIva._getChave()));
			m_cliente_grava.put("DecIva", Double.valueOf(eintDecIva._getValor()));
			
			m_cliente_grava.put("ArreDesc", Funcoes.int_dr(eselArreDesc._getChave()));
			m_cliente_grava.put("DecDesc", Double.valueOf(eintDecDesc._getValor()));
			m_cliente_grava.put("ArreMerLin", Funcoes.int_dr(eselArreMerLin._getChave()));
			m_cliente_grava.put("DecMerLin", Double.valueOf(eintDecMerLin._getValor()));

			m_cliente_grava.put("ArreDescLin", Funcoes.int_dr(eselArreDescLin._getChave()));
			m_cliente_grava.put("DecDescLin", Double.valueOf(eintDecDescLin._getValor()));
			m_cliente_grava.put("ArreIvaLin", Funcoes.int_dr(eseLArreIvaLin._getChave()));
			m_cliente_grava.put("DecIvaLin", Double.valueOf(eintDecIvaLin._getValor()));

			m_cliente_grava.put("ArreMerGeral", Funcoes.int_dr(eselArreMerGeral._getChave()));
			m_cliente_grava.put("DecMerGeral", Double.valueOf(eintDecMerGeral._getValor()));

			m_cliente_grava.put("ArreDescGeral", Funcoes.int_dr(eselArreDescGeral._getChave()));
			m_cliente_grava.put("DecDescGeral", Double.valueOf(eintDecDescGeral._getValor()));

			m_cliente_grava.put("ArreIvaGeral", Funcoes.int_dr(eselArreIvaGeral._getChave()));
			m_cliente_grava.put("DecIvaGeral", Double.valueOf(eintDecIvaGeral._getValor()));

			m_cliente_grava.put("ArreTotalGeral", Funcoes.int_dr(eselArreTotalGeral._getChave()));
			m_cliente_grava.put("DecTotalGeral", Double.valueOf(eintDecTotalGeral._getValor()));
			
			m_cliente_grava.put("FormulaIVA", Funcoes.int_dr(eselFormulaCalcIVA._getChave()));
			
			// Ticked vendor codes are joined by "§". The main vendor's code goes in as the third
			// argument, whereas the Impostos list passes an empty string there.
			m_cliente_grava.put("Vendedores", lvwListaVend._getListaFromCheckedRecords("Codigo", "§", ctabVendedor._getConteudo().Codigo));
			m_cliente_grava.put("Impostos", lvwImpostos._getListaFromCheckedRecords("Codigo", "§", ""));

			// DataSys takes the current date on every save; DataCriacao only when the client is new.
			m_cliente_grava.put("DataSys", Funcoes.string_getCurrentDateTime());
			// The user column comes from MainMod.config_ExportVendedores.UtilAssoc, not from any
			// widget.
			m_cliente_grava.put("Utilizador", MainMod.config_ExportVendedores.UtilAssoc);
			m_cliente_grava.put("CliVendedor", 0);
			
			// Every DocVenc column is written as 0 on each save, edit included.
			m_cliente_grava.put("DocVencDiasControlo", 0);
			m_cliente_grava.put("DocVencRecebeAviso", 0);
			m_cliente_grava.put("DocVencBloqueiaFacturas", 0);
			m_cliente_grava.put("DocVencBloqueiaDevolucoes", 0);
			m_cliente_grava.put("DocVencVPronto_NA", 0);
			m_cliente_grava.put("DocVencRecebimentos", 0);
			m_cliente_grava.put("DocVencUtilizador", 0);
			m_cliente_grava.put("DocVencBloqueiaGuias", 0);
			
			if (!m_modo.equals("A")) {
				m_cliente_grava.put("DataCriacao", Funcoes.string_getCurrentDateAMD());
			}
			m_cliente_grava.put("DescontoFinanceiroPerc", 0);
			
			m_cliente_grava.put("IgnoraSendMail", 0);
			m_cliente_grava.put("IgnoraSendSMS", 0);
			
			// GDPR
			m_cliente_grava.put("RGPD", Integer.valueOf(eselRGPD._getChave()));
			
			// Pontos de adesao a campanhas
			m_cliente_grava.put("DataAdesaoPontos", "");

			super.onPreExecute();
		}

		@Override
		protected CTabClientes doInBackground(String... cliente) {
			// The handle is reopened because onPause may have closed it. Edit mode updates the row
			// identified by m_cliente_altera.NumRegisto; new mode uses insertOrThrow so a failed
			// insert raises an exception. Any exception is caught and its message kept in m_error.
			m_dbe.open();
			try {
				if (m_modo.equals("A"))
					m_dbe.Update("Clientes", m_cliente_grava, m_cliente_altera.NumRegisto);
				else
					m_dbe.Database().insertOrThrow("Clientes", null, m_cliente_grava);
			} catch (Exception e) {
				m_error = e.getMessage();
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(CTabClientes result) {
			// On error the message is shown and the form stays open for correction. On success
			// edit mode returns RESULT_OK and new mode returns 1 (RESULT_FIRST_USER), so the
			// caller can tell a created row from an edited one; the handle is then closed and the
			// activity finishes.
			if (m_error.trim().length() > 0) {
				Alert alert = new Alert(m_ctx);
				VibraSounds.Play_Fail(m_ctx);
				alert.ShowInfoAlert("Atenção", m_error, "OK").show();
			} else {
				if (m_modo.equals("A"))
					setResult(RESULT_OK);
				else
					setResult(1);
				FuncoesDB.DbEmp_Close(m_dbe);
				finish();
			}

			super.onPostExecute(result);
		}
	}

	// ---------------------------------------------------------------------
	private void gravacliente0() {
		// FuncoesVerba.ValidaContribuinte receives the selected country code and the typed number
		// and returns a message. A blank message saves at once; otherwise the message is shown and
		// only button 1 ("Continuar") starts GravaCliente.
		String msg = FuncoesVerba.ValidaContribuinte(ctabPais._getConteudo().Codigo, txtContribuinte.getText().toString());
		if (msg.trim().length() > 0) {
			VibraSounds.Play_Fail(m_ctx);
			Alert alert = new Alert(m_ctx);
			alert.Show2ButtonAlert("Atenção", msg, "Continuar", "Cancelar");
			alert.setOnRetAlertListener(new Alert.RetAlertListener() {
				@Override
				public void RetAlert(Context appCtx, int numButton, String txt, String data, String objecttag) {
					if (numButton == 1)
						new GravaCliente().execute();
				}
			});
		} else
			new GravaCliente().execute();
	}
}
