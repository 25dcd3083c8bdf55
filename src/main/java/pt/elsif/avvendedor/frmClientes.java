/*
 * Shows the company database's client table as a list screen, with buttons to add, edit, search,
 * refresh and close. onCreate picks a layout by display size, wires the buttons, configures the
 * list with the base query and loads it. The search dialog swaps the list's SQL for a filtered
 * LIKE query, and refresh restores the unfiltered one. Add and edit open the client editor for a
 * result, and onActivityResult then either refreshes the selected row or reloads everything and
 * marks the last row for selection. One DB_Empresa handle is shared by the list and the lifecycle
 * methods: it is opened on create, resume and result, and closed on pause, back and close.
 */
package pt.elsif.avvendedor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

public class frmClientes extends Activity {
	/**
	 * Rebuilt on every search-button click; the per-column listeners reach it through this field
	 * to dismiss it after loading.
	 */
	Dialog m_dialog_pesquisa;
	
	Context m_ctx;
	/**
	 * Database handle shared with the list, which reads through it after _setDBEmpresa; it is
	 * opened before every _Load or row update in this class.
	 */
	DB_Empresa m_dbe;
	ListViewManager m_lvwTabela;
	private boolean bigscr=false;
	/**
	 * Base query ending in a space, so the search handlers can append a where clause directly;
	 * NumRegisto is fetched to serve as the record ID, not as a shown column.
	 */
	String m_SQL=
		  "Select NumRegisto,Codigo,Descricao,Contribuinte,Telefone,Telemovel,Fax,Email from Clientes ";
	/**
	 * Read by the load-finished listener to choose which row to select; onActivityResult resets it
	 * to false on every result.
	 */
	boolean selLast=false;
	
	EButton butFechar;
	EButton butRefresh;
	EButton butAdicionar;
	EButton butAlterar;
	EButton butPesquisar;
	
	EButton butPFechar;
	EButton butPCodigo;
	EButton butPDescricao;
	EButton butPContribuinte;
	EButton butPTelefone;
	EButton butPTelemovel;
	EButton butPFax;
	EButton butPSite;
	EButton butPEmail;
	EButton butPMorada;
	EButton butPLocal;
	EButton butPDescricaoAlternativa;
	
	/**
	 * Search box of the dialog now showing, read when one of its column buttons is pressed.
	 */
	EditText txtPesquisa;
	
	/**
	 * The database is closed whenever the screen pauses. onActivityResult and onResume reopen it
	 * before touching the list again.
	 */
	protected void onPause() {
		super.onPause();
		FuncoesDB.DbEmp_Close(m_dbe);
	}
	
	protected void onResume() {
		super.onResume();
		m_dbe.open();
	}
	
	public void onBackPressed() {
		super.onBackPressed();
		FuncoesDB.DbEmp_Close(m_dbe);
	}
	
	/**
	 * Builds the intent that opens this screen; the bundle is empty, so callers pass no
	 * parameters.
	 */
	public static Intent GetBaseIntent(Context ctx) {
		Intent intent=new Intent(ctx,frmClientes.class);
		Bundle bundle=new Bundle();
		intent.putExtras(bundle);
		return intent;
	}
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		m_ctx=this;
		setTitle("Ficha de Clientes");
		// Assigns and tests in one step, so bigscr keeps the display check and the list sizing
		// further down matches the chosen layout.
		if (bigscr=Funcoes.boolean_IsBigDisplay()) {
			setContentView(R.layout.frmclientes_tab);
		} else {
			setContentView(R.layout.frmclientes);
		}
		getIntent().getExtras();
		// Created here but opened only just before the first load, after the list has been wired
		// to it.
		m_dbe=new DB_Empresa(m_ctx,MainMod.DB_EmpresaName);
		
		butAdicionar=(EButton)findViewById(R.id.frmclientes_butAdicionar);
		butAdicionar._setAutoResizeImgs(false);
		butAdicionar.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					// Mode N with an empty code opens the editor for a new client.
					Intent intent=frmClientes_Ins.GetBaseIntent(m_ctx,"N","");
					startActivityForResult(intent,MainMod.FRMCLIENTES_INS);
				}
			}
		);
		
		butAlterar=(EButton)findViewById(R.id.frmclientes_butAlterar);
		butAlterar._setAutoResizeImgs(false);
		butAlterar.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					// Any value other than 1 in the exported seller config denies editing with a
					// fail sound and an alert, and no editor is started.
					if (MainMod.config_ExportVendedores.AcessoFichaCliente!=1) {
						VibraSounds.Play_Fail(m_ctx);
						new Alert(m_ctx).ShowInfoAlert("Atenção!","Acesso negado à ficha de cliente !","OK");
						return;
					}
					// Reads the Codigo of the selected row and opens the editor in mode A for that
					// code; the outcome comes back through onActivityResult.
					int n=m_lvwTabela._getSelectedRecordIndex();
					String cod=m_lvwTabela._getStringColumnValue(n,"Codigo");
					Intent intent=frmClientes_Ins.GetBaseIntent(m_ctx,"A",cod);
					startActivityForResult(intent,MainMod.FRMCLIENTES_INS);
				}
			}
		);
		
		butPesquisar=(EButton)findViewById(R.id.frmclientes_butPesquisar);
		butPesquisar._setAutoResizeImgs(false);
		butPesquisar.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					// A new dialog and new listeners are built on every press, so the fields below
					// always point at the dialog now showing.
					m_dialog_pesquisa=new Dialog(m_ctx);
					m_dialog_pesquisa.setTitle("Pesquisa de Registos");
					
					m_dialog_pesquisa.setContentView(R.layout.frmclientes_pesquisar_tab);
					
					txtPesquisa=(EditText)m_dialog_pesquisa.findViewById(R.id.frmclientes_pesquisar_txtPesquisa);
					butPCodigo=(EButton)m_dialog_pesquisa.findViewById(R.id.frmclientes_pesquisar_butCodigo);
					butPCodigo.setOnClickListener(
						new View.OnClickListener() {
							public void onClick(View view) {
								// Each column button follows the same pattern: set the statement,
								// bind the typed text wrapped in % wildcards to its one
								// placeholder, reload, and close the dialog. For text ab the bound
								// value is %ab%, which matches any code containing ab. Empty text
								// gives %%, which matches every non-null value in that column.
								m_lvwTabela._setSQLStatement(m_SQL+" where Codigo like ? ");
								
								String s=txtPesquisa.getText().toString();
								String[] parArray={"%"+s+"%"};
								m_lvwTabela._setSQLWherePars(parArray);
								
								m_lvwTabela._Load();
								m_dialog_pesquisa.dismiss();
							}
						}
					);
					
					butPDescricao=(EButton)m_dialog_pesquisa.findViewById(R.id.frmclientes_pesquisar_butDescricao);
					butPDescricao.setOnClickListener(
						new View.OnClickListener() {
							public void onClick(View view) {
								m_lvwTabela._setSQLStatement(m_SQL+" where Descricao like ? ");
								
								String s=txtPesquisa.getText().toString();
								String[] parArray={"%"+s+"%"};
								m_lvwTabela._setSQLWherePars(parArray);
								
								m_lvwTabela._Load();
								m_dialog_pesquisa.dismiss();
							}
						}
					);
					
					butPContribuinte=(EButton)m_dialog_pesquisa.findViewById(R.id.frmclientes_pesquisar_butContribuinte);
					butPContribuinte.setOnClickListener(
						new View.OnClickListener() {
							public void onClick(View view) {
								m_lvwTabela._setSQLStatement(m_SQL+" where Contribuinte like ? ");
								
								String s=txtPesquisa.getText().toString();
								String[] parArray={"%"+s+"%"};
								m_lvwTabela._setSQLWherePars(parArray);
								
								m_lvwTabela._Load();
								m_dialog_pesquisa.dismiss();
							}
						}
					);
					
					butPTelefone=(EButton)m_dialog_pesquisa.findViewById(R.id.frmclientes_pesquisar_butTelefone);
					butPTelefone.setOnClickListener(
						new View.OnClickListener() {
							public void onClick(View view) {
								m_lvwTabela._setSQLStatement(m_SQL+" where Telefone like ? ");
								
								String s=txtPesquisa.getText().toString();
								String[] parArray={"%"+s+"%"};
								m_lvwTabela._setSQLWherePars(parArray);
								
								m_lvwTabela._Load();
								m_dialog_pesquisa.dismiss();
							}
						}
					);
					
					butPTelemovel=(EButton)m_dialog_pesquisa.findViewById(R.id.frmclientes_pesquisar_butTelemovel);
					butPTelemovel.setOnClickListener(
						new View.OnClickListener() {
							public void onClick(View view) {
								m_lvwTabela._setSQLStatement(m_SQL+" where Telemovel like ? ");
								
								String s=txtPesquisa.getText().toString();
								String[] parArray={"%"+s+"%"};
								m_lvwTabela._setSQLWherePars(parArray);
								
								m_lvwTabela._Load();
								m_dialog_pesquisa.dismiss();
							}
						}
					);
					
					butPFax=(EButton)m_dialog_pesquisa.findViewById(R.id.frmclientes_pesquisar_butFax);
					butPFax.setOnClickListener(
						new View.OnClickListener() {
							public void onClick(View view) {
								m_lvwTabela._setSQLStatement(m_SQL+" where Fax like ? ");
								
								String s=txtPesquisa.getText().toString();
								String[] parArray={"%"+s+"%"};
								m_lvwTabela._setSQLWherePars(parArray);
								
								m_lvwTabela._Load();
								m_dialog_pesquisa.dismiss();
							}
						}
					);
					
					butPSite=(EButton)m_dialog_pesquisa.findViewById(R.id.frmclientes_pesquisar_butSite);
					butPSite.setOnClickListener(
						new View.OnClickListener() {
							public void onClick(View view) {
								// Site is not in the select list but can still be filtered on,
								// because a where clause may use columns that are not selected;
								// the same holds for the Morada, Local and DescricaoOutra buttons
								// below.
								m_lvwTabela._setSQLStatement(m_SQL+" where Site like ? ");
								
								String s=txtPesquisa.getText().toString();
								String[] parArray={"%"+s+"%"};
								m_lvwTabela._setSQLWherePars(parArray);
								
								m_lvwTabela._Load();
								m_dialog_pesquisa.dismiss();
							}
						}
					);
					
					butPEmail=(EButton)m_dialog_pesquisa.findViewById(R.id.frmclientes_pesquisar_butEmail);
					butPEmail.setOnClickListener(
						new View.OnClickListener() {
							public void onClick(View view) {
								m_lvwTabela._setSQLStatement(m_SQL+" where Email like ? ");
								
								String s=txtPesquisa.getText().toString();
								String[] parArray={"%"+s+"%"};
								m_lvwTabela._setSQLWherePars(parArray);
								
								m_lvwTabela._Load();
								m_dialog_pesquisa.dismiss();
							}
						}
					);
					
					butPMorada=(EButton)m_dialog_pesquisa.findViewById(R.id.frmclientes_pesquisar_butMorada);
					butPMorada.setOnClickListener(
						new View.OnClickListener() {
							public void onClick(View view) {
								m_lvwTabela._setSQLStatement(m_SQL+" where Morada like ? ");
								
								String s=txtPesquisa.getText().toString();
								String[] parArray={"%"+s+"%"};
								m_lvwTabela._setSQLWherePars(parArray);
								
								m_lvwTabela._Load();
								m_dialog_pesquisa.dismiss();
							}
						}
					);
					
					butPLocal=(EButton)m_dialog_pesquisa.findViewById(R.id.frmclientes_pesquisar_butLocal);
					butPLocal.setOnClickListener(
						new View.OnClickListener() {
							public void onClick(View view) {
								m_lvwTabela._setSQLStatement(m_SQL+" where Local like ? ");
								
								String s=txtPesquisa.getText().toString();
								String[] parArray={"%"+s+"%"};
								m_lvwTabela._setSQLWherePars(parArray);
								
								m_lvwTabela._Load();
								m_dialog_pesquisa.dismiss();
							}
						}
					);
					
					butPDescricaoAlternativa=(EButton)m_dialog_pesquisa.findViewById(R.id.frmclientes_pesquisar_butDescricaoAlternativa);
					butPDescricaoAlternativa.setOnClickListener(
						new View.OnClickListener() {
							public void onClick(View view) {
								m_lvwTabela._setSQLStatement(m_SQL+" where DescricaoOutra like ? ");
								
								String s=txtPesquisa.getText().toString();
								String[] parArray={"%"+s+"%"};
								m_lvwTabela._setSQLWherePars(parArray);
								
								m_lvwTabela._Load();
								m_dialog_pesquisa.dismiss();
							}
						}
					);
					
					butPFechar=(EButton)m_dialog_pesquisa.findViewById(R.id.frmclientes_pesquisar_butFechar);
					butPFechar.setCompoundDrawablesWithIntrinsicBounds(R.drawable.delete2_128,0,0,0);

					butPFechar.setOnClickListener(
						new View.OnClickListener() {
							public void onClick(View view) {
								m_dialog_pesquisa.dismiss();
							}
						}
					);
					
					// The list changes only when a column button is pressed; closing the dialog
					// leaves the current query as it was.
					m_dialog_pesquisa.show();
				}
			}
		);
		
		butRefresh=(EButton)findViewById(R.id.frmclientes_butRefresh);
		butRefresh._setAutoResizeImgs(false);
		butRefresh.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					// Clears the parameters before restoring the base statement, which has no
					// placeholder, so no leftover search value is bound to it.
					m_lvwTabela._setSQLWherePars(null);
					m_lvwTabela._setSQLStatement(m_SQL);
					m_lvwTabela._Load();
				}
			}
		);
		
		butFechar=(EButton)findViewById(R.id.frmclientes_butFechar);
		butFechar._setAutoResizeImgs(false);
		butFechar.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					// Closes the handle before finishing; onPause also runs as the screen goes
					// away.
					FuncoesDB.DbEmp_Close(m_dbe);
					finish();
				}
			}
		);

		// Text size and row height follow bigscr: the large layout gets size 20 with rows 50 high,
		// the other size 12 with rows 35 high.
		m_lvwTabela=(ListViewManager)findViewById(R.id.frmclientes_lvwTabela);
		m_lvwTabela._setCabHeight(50);
		if (bigscr) {
			m_lvwTabela._setTextSize(20);
			m_lvwTabela._setRowHeight(50);
		} else {
			m_lvwTabela._setTextSize(12);
			m_lvwTabela._setRowHeight(35);
		}
		// Each column's first argument names a field from m_SQL and the second is the header
		// shown; NumRegisto gets no column.
		m_lvwTabela._addColumn(new ListViewColumn("Codigo","Código",150,0,0,"",0));
		m_lvwTabela._addColumn(new ListViewColumn("Descricao","Descrição",450,0,0,"",0));
		m_lvwTabela._addColumn(new ListViewColumn("Contribuinte","Contribuinte",150,0,0,"",0));
		m_lvwTabela._addColumn(new ListViewColumn("Telefone","Telefone",150,0,0,"",0));
		m_lvwTabela._addColumn(new ListViewColumn("Telemovel","Telemóvel",150,0,0,"",0));
		m_lvwTabela._addColumn(new ListViewColumn("Fax","Fax",150,0,0,"",0));
		m_lvwTabela._addColumn(new ListViewColumn("Email","Email",150,0,0,"",0));
		
		// The statement, the sort on Codigo and the record ID field are all set before the first
		// _Load below, so that load already uses them.
		m_lvwTabela._setDBEmpresa(m_dbe);
		m_lvwTabela._setSQLStatement(m_SQL);
		m_lvwTabela._setSorted(true);
		m_lvwTabela._setSortkey("Codigo");
		m_lvwTabela._setFieldForRecordID("NumRegisto");
		m_lvwTabela.setOnLoadFinishedListener(
			new ListViewManager.onLoadFinishedListener() {
				public void onLoadFinished(int reccount) {
					// After adding a record, select the last row; otherwise the first
					if (reccount>0) {
						// With 40 rows and selLast true, the selection goes to index 39; an empty
						// result selects nothing.
						if (selLast) 
							m_lvwTabela._setSelectedItemIndex(reccount-1);
						else
							m_lvwTabela._setSelectedItemIndex(0);
					}
				}
			}
		);
		m_lvwTabela.setOnListClickListener(
			new ListViewManager.onListClickListener() {
				public void onListClick(int itemIndex,long itemIDx) {
				}
			}
		);
		
		// Opens the handle only now, right before the first load that reads through it.
		m_dbe.open();
		m_lvwTabela._Load();
		
        super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data) {
		// Clears the flag first, so a cancelled or unrelated result leads back to first-row
		// selection on the next load.
		selLast=false;
		if (requestCode==MainMod.FRMCLIENTES_INS)
		{
			// onActivityResult runs before onResume, and onPause closed the handle when the editor
			// opened, so it is reopened here before the list reads from it.
			m_dbe.open();
			if (resultCode==Activity.RESULT_OK) {
				// RESULT_OK refreshes only the selected row from the database and keeps the
				// current list position.
				m_lvwTabela._update1RecordFromDataSource(m_lvwTabela._getSelectedRecordIndex(),false);
			}
			else if (resultCode==1)
			{
				// Result code 1 reloads the whole list and then sets selLast, which the
				// load-finished listener reads to move the selection to the last row.
				m_lvwTabela._Load();
				selLast=true;
			}
		}
		super.onActivityResult(requestCode,resultCode,data);
	}
}
