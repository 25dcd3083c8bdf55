/*
 * Records scanned tobacco codes in Tbc_Movimentos and lists those already recorded for the same
 * document. onCreate reads the document and events from the intent extras, then sets up the event
 * selector, the reading field and the list. The list query is filtered by the same Tipo, Numero
 * and Ano used when inserting. RegistaLeitura normalises the scan with Separa, resolves the event,
 * rejects duplicates, inserts the row with the customer's EO_ID and reloads the list, whose load
 * listener updates the count. The DB_Empresa in m_dbe is opened in onCreate and onResume and
 * closed in onPause, and every query runs on it.
 */
package pt.elsif.avvendedor;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

/**
 * Tobacco traceability readings (EU TPD): each code read by the scanner (or typed) is recorded in
 * Tbc_Movimentos with the event, for the document given (Tipo, Numero, Ano) or, from the main
 * menu, without a document. A document brings its events from its type's tobacco settings
 * (Evento1, and Evento2 kept in ProcVend_Evento2); without one the event is chosen from
 * TBC_EventType. The readings already recorded are listed below. The export sends them and
 * deleting the document deletes them.
 */
public class frmTabaco extends Activity {

	/**
	 * Marker that Separa puts in place of control characters; it is removed again to get the bare
	 * code.
	 */
	private static final String SEPARADOR = "<|>";

	Context m_ctx;
	DB_Empresa m_dbe;
	boolean bigscr;

	/**
	 * Never null (see Texto). Empty Tipo, Numero and Ano mean no document, and they are stored and
	 * matched as empty strings.
	 */
	String m_tipo = "";
	String m_numero = "";
	String m_ano = "";
	/**
	 * A non-empty m_evento1 fixes the event; otherwise the selector's key is used. m_evento2 is
	 * only shown and stored, never checked.
	 */
	String m_evento1 = "";
	String m_evento2 = "";

	TextView txtDocumento;
	Esel eselEvento;
	TextView txtEvento2;
	ETextBox txtLeitura;
	EButton butRegistar;
	TextView txtContagem;
	ListViewManager m_lvwLeituras;
	EButton butSair;

	/**
	 * The extra keys must match those read in onCreate. Empty values mean readings without a
	 * document (from the main menu).
	 */
	public static Intent GetBaseIntent(Context ctx, String tipo, String numero, String ano, String evento1, String evento2) {
		Intent intent = new Intent(ctx, frmTabaco.class);
		Bundle b = new Bundle();
		b.putString("Tipo", tipo);
		b.putString("Numero", numero);
		b.putString("Ano", ano);
		b.putString("Evento1", evento1);
		b.putString("Evento2", evento2);
		intent.putExtras(b);
		return intent;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Closed whenever the screen leaves the foreground and reopened in onResume, so the list
		// and RegistaLeitura find it open again on return.
		FuncoesDB.DbEmp_Close(m_dbe);
	}

	@Override
	protected void onResume() {
		super.onResume();
		m_dbe.open();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_ctx = this;
		m_dbe = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
		// Opened here as well, because the list load at the end of onCreate runs before the first
		// onResume.
		m_dbe.open();
		bigscr = Funcoes.boolean_IsBigDisplay();

		setTitle("Rastreabilidade do Tabaco");
		setContentView(R.layout.frmtabaco);

		Bundle extras = getIntent().getExtras();
		// Without extras every field keeps its empty default, which gives readings without a
		// document.
		if (extras != null) {
			m_tipo = Texto(extras.getString("Tipo"));
			m_numero = Texto(extras.getString("Numero"));
			m_ano = Texto(extras.getString("Ano"));
			m_evento1 = Texto(extras.getString("Evento1"));
			m_evento2 = Texto(extras.getString("Evento2"));
		}

		txtDocumento = (TextView) findViewById(R.id.frmTabaco_txtDocumento);
		if (m_tipo.length() > 0)
			txtDocumento.setText("Documento: " + m_tipo + " " + m_ano + "/" + m_numero);
		else
			txtDocumento.setText("Leituras sem documento");

		eselEvento = (Esel) findViewById(R.id.frmTabaco_eselEvento);
		eselEvento._setTitle("Evento", true);
		eselEvento._setLista(MainMod.Lista_EventosTabaco);
		// A document's events come from its type and cannot be changed here.
		if (m_evento1.length() > 0) {
			eselEvento._setChave(m_evento1);
			eselEvento.setEnabled(false);
		}

		txtEvento2 = (TextView) findViewById(R.id.frmTabaco_txtEvento2);
		// The fixed event is written out as text when the selector has no key after being set to
		// it, so the user still sees which event applies.
		if (m_evento1.length() > 0 && eselEvento._getChave().length() == 0)
			txtEvento2.setText("Evento: " + m_evento1);
		// The second event goes on its own line, or becomes the first line when nothing was
		// written above it.
		if (m_evento2.length() > 0)
			txtEvento2.setText(txtEvento2.getText() + (txtEvento2.getText().length() > 0 ? "\n" : "") + "2º Evento: " + m_evento2);

		txtLeitura = (ETextBox) findViewById(R.id.frmTabaco_txtLeitura);
		// Scanners end the code with Enter, which records it at once.
		txtLeitura.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Both the IME Done action and an Enter key-down record the code. Only ACTION_DOWN
				// is matched, so releasing the key doesn't record it again. Returning true
				// consumes the action.
				if (actionId == EditorInfo.IME_ACTION_DONE
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
					RegistaLeitura();
					return true;
				}
				return false;
			}
		});

		butRegistar = (EButton) findViewById(R.id.frmTabaco_butRegistar);
		butRegistar._setAutoResizeImgs(false);
		butRegistar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RegistaLeitura();
			}
		});

		txtContagem = (TextView) findViewById(R.id.frmTabaco_txtContagem);

		m_lvwLeituras = (ListViewManager) findViewById(R.id.frmTabaco_lvwLeituras);
		m_lvwLeituras._setCabHeight(50);
		if (bigscr) {
			m_lvwLeituras._setTextSize(18);
			m_lvwLeituras._setRowHeight(50);
		} else {
			m_lvwLeituras._setTextSize(14);
			m_lvwLeituras._setRowHeight(40);
		}
		m_lvwLeituras._addColumn(new ListViewColumn("Evento", "Evento", 110, 0, 0, "", 0));
		m_lvwLeituras._addColumn(new ListViewColumn("EAN", "EAN", 180, 0, 0, "", 0));
		m_lvwLeituras._addColumn(new ListViewColumn("DataSys", "Data", 200, 0, 0, "", 0));
		m_lvwLeituras._addColumn(new ListViewColumn("Code", "Código Lido", 400, 0, 0, "", 0, false, true));
		m_lvwLeituras._setPermanentSelector(true);
		m_lvwLeituras._setCheckBoxes(false);
		m_lvwLeituras._setSorted(false);
		m_lvwLeituras._setFieldForRecordID("NumRegisto");
		m_lvwLeituras._setDBEmpresa(m_dbe);
		// Uses the same IfNull comparison as the duplicate check in RegistaLeitura, so rows stored
		// with null or empty document fields both show for readings without a document. The newest
		// rows come first.
		m_lvwLeituras._setSQLStatement("Select NumRegisto, Evento, EAN, DataSys, Code from Tbc_Movimentos "
				+ "Where IfNull(Tipo,'')=? and IfNull(Numero,'')=? and IfNull(Ano,'')=? Order By NumRegisto Desc");
		m_lvwLeituras._setSQLWherePars(new String[] {m_tipo, m_numero, m_ano});
		m_lvwLeituras.setOnLoadFinishedListener(new ListViewManager.onLoadFinishedListener() {
			@Override
			public void onLoadFinished(int numregistos) {
				// Runs after every _Load, so the count follows each new reading.
				txtContagem.setText("Leituras registadas: " + numregistos);
			}
		});
		m_lvwLeituras._InitAdapter();

		butSair = (EButton) findViewById(R.id.frmTabaco_butSair);
		butSair._setAutoResizeImgs(false);
		butSair.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closed before finishing; onPause calls DbEmp_Close again as the activity goes
				// away.
				FuncoesDB.DbEmp_Close(m_dbe);
				finish();
			}
		});

		// The first load runs only after _InitAdapter, with the where parameters already set.
		m_lvwLeituras._Load();
	}

	/**
	 * Records the code in the reading field, unless it is empty, has no event or was already
	 * recorded with the same event for the same document. The field is cleared for the next one.
	 */
	private void RegistaLeitura() {
		String lido = txtLeitura.getText().toString();
		// Example: a scan of "A", GS, GS, "B" becomes "<|>A<|>B" as leitura and "AB" as codigo. An
		// empty field becomes "<|>" with codigo "", which stops at the check below.
		String leitura = Separa(lido);
		String codigo = leitura.replace(SEPARADOR, "").trim();
		if (codigo.length() == 0) {
			VibraSounds.Play_Fail(m_ctx);
			new Alert(m_ctx).ShowInfoAlert("Atenção", "Não foi lido nenhum código!", "OK");
			return;
		}

		// The event fixed by the document takes precedence over the selector. Only a blank event
		// is rejected, and the untrimmed value is the one stored and compared.
		String evento = m_evento1.length() > 0 ? m_evento1 : eselEvento._getChave();
		if (evento.trim().length() == 0) {
			VibraSounds.Play_Fail(m_ctx);
			new Alert(m_ctx).ShowInfoAlert("Atenção", "Tem que indicar o evento!", "OK");
			return;
		}

		// Built from the separated reading, markers included; it supplies the m_ean stored in the
		// row.
		CTabacoLeituras tl = new CTabacoLeituras(m_ctx, leitura);

		try {
			// The count query, EO_IDCliente and the insert all run inside this try, so a failure
			// in any of them ends in the alert below.
			m_dbe.open();
			// A duplicate is the same document, the same event and the same bare code; the same
			// code under another event is still recorded.
			Cursor c = m_dbe.Database().rawQuery("Select Count(NumRegisto) as Contagem from Tbc_Movimentos "
					+ "Where IfNull(Tipo,'')=? and IfNull(Numero,'')=? and IfNull(Ano,'')=? and Evento=? and Code=?",
					new String[] {m_tipo, m_numero, m_ano, evento, codigo});
			int existe = 0;
			if (c.moveToFirst()) existe = c.getInt(c.getColumnIndex("Contagem"));
			c.close();
			if (existe > 0) {
				VibraSounds.Play_Fail(m_ctx);
				new Alert(m_ctx).ShowInfoAlert("Atenção", "Este código já foi registado!", "OK");
				// A duplicate clears the field so the next scan starts empty. An empty reading or
				// a missing event returns earlier and leaves the field as it was.
				LimpaLeitura();
				return;
			}

			ContentValues cv = new ContentValues();
			cv.put("Tipo", m_tipo);
			cv.put("Numero", m_numero);
			cv.put("Ano", m_ano);
			cv.put("Evento", evento);
			cv.put("ProcVend_Evento2", m_evento2);
			cv.put("Code", codigo);
			cv.put("Leitura", leitura);
			cv.put("EAN", tl.m_ean);
			cv.put("EO_ID", EO_IDCliente());
			// New rows start with Estado "N" and both server flags at 0.
			cv.put("Estado", "N");
			cv.put("Utilizador", MainMod.config_ExportVendedores.UtilAssoc);
			cv.put("DataSys", Funcoes.string_getCurrentDateTime());
			cv.put("EnviadoServer", 0);
			cv.put("RegistoServer", 0);
			// insertOrThrow raises an exception instead of returning -1, so a failed insert
			// reaches the catch and the field keeps the code for another try.
			m_dbe.Database().insertOrThrow("Tbc_Movimentos", null, cv);
		} catch (Exception e) {
			e.printStackTrace();
			VibraSounds.Play_Fail(m_ctx);
			new Alert(m_ctx).ShowInfoAlert("Atenção", "Não foi possível registar a leitura!\n" + e.getMessage(), "OK");
			return;
		}

		LimpaLeitura();
		// The reload shows the new row at the top and refreshes the count.
		m_lvwLeituras._Load();
	}

	private void LimpaLeitura() {
		txtLeitura.setText("");
		// Focus returns to the field so the next scan lands in it.
		txtLeitura.requestFocus();
	}

	/**
	 * Economic operator id of the document's customer (TBC_RegistosEO), "" without a document or
	 * registration.
	 */
	private String EO_IDCliente() {
		// Without a document there is no customer, so no query is made.
		if (m_tipo.length() == 0) return "";
		String eo = "";
		// When the customer has several registrations only the first row read is used; with no
		// match, "" is stored as EO_ID.
		Cursor c = m_dbe.Database().rawQuery("Select TBC_RegistosEO.EO_ID as EO_ID from MovCliente "
				+ "Inner Join TBC_RegistosEO on TBC_RegistosEO.Cliente=MovCliente.Codigo "
				+ "Where MovCliente.Tipo=? and MovCliente.Numero=? and MovCliente.Ano=?",
				new String[] {m_tipo, m_numero, m_ano});
		if (c.moveToFirst()) eo = FuncoesDB.cs(c, "EO_ID");
		c.close();
		return eo;
	}

	/**
	 * The reading in the form CTabacoLeituras takes (as frmFacturaCli1_Ins builds it from the
	 * serial scanner): every run of control characters, such as the GS1 group separator, becomes
	 * one "<|>", with "<|>" always in front.
	 */
	private String Separa(String lido) {
		StringBuilder sb = new StringBuilder();
		boolean separou = false;
		// separou stays true until a printable character arrives, so a run of control characters
		// yields one marker. DEL (0x7F) counts as a control character too.
		for (int i = 0; i < lido.length(); i++) {
			char c = lido.charAt(i);
			if (c < 0x20 || c == 0x7F) {
				if (!separou) sb.append(SEPARADOR);
				separou = true;
			} else {
				sb.append(c);
				separou = false;
			}
		}
		// A leading control character has already produced the marker, so it isn't doubled: GS
		// followed by "A" gives "<|>A".
		if (!sb.toString().startsWith(SEPARADOR)) sb.insert(0, SEPARADOR);
		return sb.toString();
	}

	private static String Texto(String s) {
		// Makes every extra non-null and trimmed, so the length checks and the query
		// where-arguments never receive null.
		return s == null ? "" : s.trim();
	}
}
