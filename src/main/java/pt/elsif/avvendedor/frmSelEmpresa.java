/*
 * Lists the companies configured in the config database and lets the user make one active, add one
 * or change one. onCreate builds the list columns and the buttons, then CarregaEmpresas reads
 * Configura and preselects the active row. The buttons read the selected row's NumRegisto back
 * from the list. Selecionar calls ActivaEmpresa and closes with RESULT_OK only when that succeeds,
 * while Adicionar and Alterar start frmConfig under FRMCONFIG, and onActivityResult reloads the
 * list when it returns. Each database step opens its own DB_Config and closes it in a finally
 * block, so no connection is held between calls.
 */
package pt.elsif.avvendedor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Companies set up on the device (Configura of the config database). Selecionar makes the chosen
 * one the active company (Activo=1, every other 0, the previous active one kept in LastActivo,
 * as frmConfig does); Adicionar and Alterar open frmConfig in mode "N" or "A". WMenu starts it
 * with FRMSELEMPRESAS and reloads the active company whatever the result.
 */
public class frmSelEmpresa extends Activity {

	/**
	 * Request code for frmConfig; onActivityResult reloads the list only when a result carries
	 * this code.
	 */
	private static final int FRMCONFIG = 1;

	Context m_ctx;
	ListViewManager m_lvwEmpresas;
	TextView txtInfo;
	EButton butSelecionar;
	EButton butAdicionar;
	EButton butAlterar;
	EButton butSair;
	/**
	 * Set once in onCreate; it chooses between the larger and the smaller text size and row height
	 * for the list.
	 */
	boolean bigscr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_ctx = this;
		setTitle("Manutenção de Empresas");
		setContentView(R.layout.frmselempresa);
		bigscr = Funcoes.boolean_IsBigDisplay();

		txtInfo = (TextView) findViewById(R.id.frmSelEmpresa_txtInfo);

		m_lvwEmpresas = (ListViewManager) findViewById(R.id.frmSelEmpresa_lvwEmpresas);
		m_lvwEmpresas._setCabHeight(50);
		if (bigscr) {
			m_lvwEmpresas._setTextSize(20);
			m_lvwEmpresas._setRowHeight(60);
		} else {
			m_lvwEmpresas._setTextSize(15);
			m_lvwEmpresas._setRowHeight(45);
		}
		// Columns are keyed by field name, and CarregaEmpresas fills them under the same names;
		// Activo receives the text "0" or "1".
		m_lvwEmpresas._addColumn(new ListViewColumn("Activo", "Activa", 90, 2, 3, "0:;1:Sim;", 0));
		m_lvwEmpresas._addColumn(new ListViewColumn("NomeEmpresa", "Empresa", 300, 0, 0, "", 0));
		m_lvwEmpresas._addColumn(new ListViewColumn("SQLDatabase", "Base de Dados", 200, 0, 0, "", 0));
		m_lvwEmpresas._addColumn(new ListViewColumn("SQLServer", "Servidor", 200, 0, 0, "", 0));
		m_lvwEmpresas._addColumn(new ListViewColumn("Vendedor", "Vendedor", 120, 0, 0, "", 0, false, true));
		m_lvwEmpresas._setPermanentSelector(true);
		m_lvwEmpresas._setCheckBoxes(false);
		m_lvwEmpresas._setSorted(false);
		// NumRegisto has no visible column, but CarregaEmpresas stores it in each row and the
		// buttons read it back to identify the company.
		m_lvwEmpresas._setFieldForRecordID("NumRegisto");
		m_lvwEmpresas._InitAdapter();

		butSelecionar = (EButton) findViewById(R.id.frmSelEmpresa_butSelecionar);
		butSelecionar._setAutoResizeImgs(false);
		butSelecionar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A negative index means no row is selected; the alert returns before any database
				// work.
				int n = m_lvwEmpresas._getSelectedRecordIndex();
				if (n < 0) {
					VibraSounds.Play_Fail(m_ctx);
					new Alert(m_ctx).ShowInfoAlert("Atenção", "Não selecionou nenhuma empresa!", "OK");
					return;
				}
				// ActivaEmpresa shows its own alert on failure, so on false the screen simply
				// stays open for another try.
				if (ActivaEmpresa(m_lvwEmpresas._getIntColumnValue(n, "NumRegisto"))) {
					setResult(RESULT_OK);
					finish();
				}
			}
		});

		butAdicionar = (EButton) findViewById(R.id.frmSelEmpresa_butAdicionar);
		butAdicionar._setAutoResizeImgs(false);
		butAdicionar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Mode "N" with record 0 asks frmConfig for a new company.
				Intent intent = frmConfig.GetBaseIntent(m_ctx, "N", 0);
				startActivityForResult(intent, FRMCONFIG);
			}
		});

		butAlterar = (EButton) findViewById(R.id.frmSelEmpresa_butAlterar);
		butAlterar._setAutoResizeImgs(false);
		butAlterar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int n = m_lvwEmpresas._getSelectedRecordIndex();
				if (n < 0) {
					VibraSounds.Play_Fail(m_ctx);
					new Alert(m_ctx).ShowInfoAlert("Atenção", "Não selecionou nenhuma empresa!", "OK");
					return;
				}
				// Mode "A" edits the selected company, identified by the NumRegisto stored in its
				// row.
				Intent intent = frmConfig.GetBaseIntent(m_ctx, "A", m_lvwEmpresas._getIntColumnValue(n, "NumRegisto"));
				startActivityForResult(intent, FRMCONFIG);
			}
		});

		butSair = (EButton) findViewById(R.id.frmSelEmpresa_butSair);
		butSair._setAutoResizeImgs(false);
		butSair.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// The first load comes after every control exists, because CarregaEmpresas also writes
		// txtInfo.
		CarregaEmpresas();
	}

	/**
	 * frmConfig saves (and makes active) the company it created or changed, so the list is read
	 * again whatever it returns.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The reload runs whatever resultCode is, including a cancel.
		if (requestCode == FRMCONFIG) CarregaEmpresas();
	}

	/** Fills the list from Configura and selects the active company. */
	private void CarregaEmpresas() {
		// Cleared first, so a reload after frmConfig doesn't append copies of rows already shown.
		m_lvwEmpresas._clearRecords();
		// Index of the row to preselect; it stays -1 when no company has Activo=1.
		int activa = -1;
		DB_Config db = new DB_Config(m_ctx, MainMod.DB_ConfigName);
		try {
			db.open();
			// IfNull turns a missing Activo into 0, so such rows count as inactive. Ordering by
			// NumRegisto makes the preselected row the lowest-numbered active one when several
			// have Activo=1.
			Cursor c = db.Database().rawQuery("Select NumRegisto, NomeEmpresa, SQLServer, SQLDatabase, Vendedor, IfNull(Activo,0) as Activo from Configura Order By NumRegisto", null);
			while (c.moveToNext()) {
				int n = m_lvwEmpresas._addItem(false);
				m_lvwEmpresas._setColumnValue(n, "NumRegisto", c.getInt(c.getColumnIndex("NumRegisto")), false);
				m_lvwEmpresas._setColumnValue(n, "NomeEmpresa", FuncoesDB.cs(c, "NomeEmpresa"), false);
				m_lvwEmpresas._setColumnValue(n, "SQLServer", FuncoesDB.cs(c, "SQLServer"), false);
				m_lvwEmpresas._setColumnValue(n, "SQLDatabase", FuncoesDB.cs(c, "SQLDatabase"), false);
				m_lvwEmpresas._setColumnValue(n, "Vendedor", FuncoesDB.cs(c, "Vendedor"), false);
				m_lvwEmpresas._setColumnValue(n, "Activo", String.valueOf(c.getInt(c.getColumnIndex("Activo"))), false);
				// Only the first active row is kept: with rows 1 and 3 both at Activo 1, activa is
				// the index of row 1.
				if (c.getInt(c.getColumnIndex("Activo")) == 1 && activa < 0) activa = n;
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try { db.close(); } catch (Exception e) {}
		}
		// The adapter is notified once, after all rows are added, and the selection is set only
		// after that.
		m_lvwEmpresas._notifyAdapter();
		if (activa >= 0) m_lvwEmpresas._setSelectedItemIndex(activa, false);

		// An empty table gets a hint to use Adicionar instead of the selection prompt.
		if (m_lvwEmpresas._getRecordCount() == 0)
			txtInfo.setText("Não existem empresas configuradas no dispositivo. Use Adicionar para criar uma.");
		else
			txtInfo.setText("Selecione a empresa com que pretende trabalhar.");
	}

	/**
	 * Makes the company active in one transaction, in frmConfig's order: LastActivo takes the old
	 * Activo, every Activo is cleared, then the chosen row gets Activo=1.
	 */
	private boolean ActivaEmpresa(int numregisto) {
		// Stays false unless every statement ran; the caller closes the screen only on true.
		boolean ok = false;
		DB_Config db = new DB_Config(m_ctx, MainMod.DB_ConfigName);
		try {
			db.open();
			// If any update throws, setTransactionSuccessful is skipped and endTransaction rolls
			// back all four updates, so the old Activo values remain.
			db.Database().beginTransaction();
			try {
				// Example: with rows 1 (Activo 1) and 2 (Activo 0), choosing 2 leaves LastActivo
				// at 1 and 0 and Activo at 0 and 1. A NumRegisto that matches no row still commits
				// and leaves every Activo at 0.
				db.Database().execSQL("Update Configura Set LastActivo=0");
				// LastActivo must be copied before Activo is cleared; in the other order it would
				// copy only zeros.
				db.Database().execSQL("Update Configura Set LastActivo=Activo");
				db.Database().execSQL("Update Configura Set Activo=0");
				db.Database().execSQL("Update Configura Set Activo=1 Where NumRegisto=?", new Object[] {numregisto});
				db.Database().setTransactionSuccessful();
				ok = true;
			} finally {
				db.Database().endTransaction();
			}
		} catch (Exception e) {
			e.printStackTrace();
			VibraSounds.Play_Fail(m_ctx);
			new Alert(m_ctx).ShowInfoAlert("Atenção", "Não foi possível activar a empresa!\n" + e.getMessage(), "OK");
		} finally {
			// A failure to close is ignored, so it cannot change the result already in ok.
			try { db.close(); } catch (Exception e) {}
		}
		return ok;
	}
}
