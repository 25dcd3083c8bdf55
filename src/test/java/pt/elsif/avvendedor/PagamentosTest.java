/*
 * Closes invoices whose payment goes through the back office and checks both sides of it.
 * MBWAYNoFechoSoFechaPago pays a cash sale by phone: the back office first refuses, then accepts
 * after definePago(true). ReferenciaMBNoFechoImpressaNoTalao asks a Multibanco reference for an
 * FT1 and prints it on a ticket written to a file. Results are read from the device's database
 * through AppTeste and from the back office's SQLite file through Sede. Fim stops the back office
 * and puts back the two MainMod print settings the second test changes.
 */
package pt.elsif.avvendedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.BackOffice;

/**
 * Electronic payments on closing an invoice: MB WAY asked by the closing screen for the payment
 * methods listed in ECU4_EPagamentos_Configura, and the Multibanco reference the back office
 * gives the types listed there, printed on the ticket.
 */
@RunWith(RobolectricTestRunner.class)
public class PagamentosTest {

	/**
	 * The menu from AppTeste.Importa, whose company database every check reads.
	 */
	private WMenu m_menu;

	@After
	public void Fim() {
		BackOffice.stop();
		// MainMod's fields are static, so the printing settings changed by the ticket test are set
		// back here for the tests that follow.
		MainMod.config_ImpFatura = 0;
		MainMod.config_PrinterModel = pt.elsif.bluetoothprinterlib.BluetoothPrinter.modPDFDocument;
	}

	/**
	 * FR1 affects cash (R+) and MW is in Lista_PagaComo (data set): the close asks MB WAY. Refused,
	 * the document stays open; paid, the transaction is bound to the document here and in the back office.
	 */
	@Test
	public void MBWAYNoFechoSoFechaPago() throws Exception {
		m_menu = AppTeste.Importa();
		frmFacturaCli1 f1 = AppTeste.AbreDocumento(m_menu, "FR1", "1001");
		AppTeste.LancaLinha(f1, "P002", 2);
		f1.butTratamentoDoc.performClick();
		Intent iFecha = shadowOf(f1).getNextStartedActivityForResult().intent;
		frmFacturaCli1_Ins_Fecha fecha = Robolectric.buildActivity(frmFacturaCli1_Ins_Fecha.class, iFecha).setup().get();
		AppTeste.Corre(10);
		// MW is picked as the payment method so that Continuar opens the phone payment dialog.
		fecha.m_ctabPagaComoSel._setSelected("MW");

		// Not paid: the refusal is shown; Cancelar leaves the document open.
		Dialog dlg = PedeMBWAY(fecha);
		// With definePago not yet called, the first request is refused and the dialog shows why.
		String estado = ((TextView) dlg.findViewById(R.id.dlgPagMBWAY_txtEstado)).getText().toString();
		assertTrue(estado, estado.contains("recusado") && estado.contains("não foi autorizado"));
		dlg.findViewById(R.id.dlgPagMBWAY_butCancelar).performClick();
		AppTeste.Corre(5);
		// Cancelar keeps the closing screen open, and nothing is written: no document header, the
		// line still open (Fechado N), no transaction.
		assertFalse(fecha.isFinishing());
		DB_Empresa db = AppTeste.BaseEmpresa(m_menu);
		assertEquals("0", AppTeste.Valor(db, "Select Count(*) from MovCliente Where Tipo='FR1'"));
		assertEquals("1", AppTeste.Valor(db, "Select Count(*) from MovProduto Where Tipo='FR1' and Fechado='N'"));
		assertEquals("0", AppTeste.Valor(db, "Select Count(*) from ECU4_EPagamentos_Transactions"));

		// Paid: the id comes back, the document closes and the payment is its own.
		BackOffice.definePago(true);
		dlg = PedeMBWAY(fecha);
		AppTeste.Confirma(30);
		// An accepted payment closes the dialog and ends the closing screen with the new
		// document's type, number and year.
		assertFalse(dlg.isShowing());
		assertEquals(Activity.RESULT_OK, shadowOf(fecha).getResultCode());
		Intent ret = shadowOf(fecha).getResultIntent();
		String num = ret.getStringExtra("NumGerado"), ano = ret.getStringExtra("AnoGerado");
		assertEquals("FR1", ret.getStringExtra("TipoGerado"));
		String total = AppTeste.Valor(db, "Select printf('%.2f', TotalDoc) from MovCliente Where Tipo='FR1' and Numero=? and Ano=?", num, ano);
		Cursor c = db.Database().rawQuery("Select Tipo, Numero, Ano, TransactionID, printf('%.2f', Valor) from ECU4_EPagamentos_Transactions", null);
		assertTrue(c.moveToFirst());
		// The single transaction row is bound to the new document and carries its full total.
		assertEquals("FR1|" + num + "|" + ano + "|" + total, c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2) + "|" + c.getString(4));
		String id = c.getString(3);
		assertTrue(id, id.startsWith("MBW"));
		assertFalse(c.moveToNext());
		c.close();
		db.close();
		// In the back office the same transaction id holds the document, state P, the phone typed
		// in PedeMBWAY and the same amount.
		assertEquals("FR1|" + num + "|" + ano + "|P|912000001|" + total,
				Sede("Select Tipo||'|'||Numero||'|'||Ano||'|'||Estado||'|'||Telemovel||'|'||printf('%.2f', Valor) from PagamentosMBWAY Where TransactionID='" + id + "'"));
	}

	/** Fills the phone on the MB WAY dialog Continuar opens and asks the payment. */
	private Dialog PedeMBWAY(frmFacturaCli1_Ins_Fecha fecha) throws Exception {
		fecha.m_butContinuar.performClick();
		AppTeste.Corre(5);
		Dialog dlg = ShadowDialog.getLatestDialog();
		// Continuar must have opened the phone payment dialog, not any other.
		assertTrue(String.valueOf(dlg), dlg instanceof Dlg_PagMBWAY && dlg.isShowing());
		((TextView) dlg.findViewById(R.id.dlgPagMBWAY_txtTelemovel)).setText("912000001");
		// Corre(15) gives the request time to reach the back office and the dialog time to show
		// its answer.
		dlg.findViewById(R.id.dlgPagMBWAY_butPedir).performClick();
		AppTeste.Corre(15);
		return dlg;
	}

	/**
	 * FT1 in Lista_TipoMov: the close asks a Multibanco reference. Refused, the invoice closes
	 * without one; given, it is kept and printed on the ticket with amount and validity.
	 */
	@Test
	public void ReferenciaMBNoFechoImpressaNoTalao() throws Exception {
		m_menu = AppTeste.Importa();
		DB_Empresa db = AppTeste.BaseEmpresa(m_menu);
		// The configuration row with an empty key lists FT1, which makes closing an FT1 ask for a
		// reference.
		db.Database().execSQL("Update ECU4_EPagamentos_Configura Set Lista_TipoMov=? Where Chave=''", new Object[] {"FT1"});
		// These settings print the invoice on closing to a Bluetooth printer; the saved address
		// and an enabled adapter let the print proceed.
		MainMod.config_ImpFatura = 1;
		MainMod.config_PrinterModel = 0;
		SaveSettings.setStringSetting(m_menu, "zprinter", "00:11:22:33:44:55");
		shadowOf(((android.bluetooth.BluetoothManager) m_menu.getSystemService(android.content.Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
		// The print is read back from this file.
		File talao = new File(m_menu.getFilesDir(), "bluetoothprinter.txt");

		String num = AppTeste.FechaDocumento(m_menu, "FT1", "1001", "P003", 2);
		assertEquals("0", AppTeste.Valor(db, "Select Count(*) from ECU4_EPagamentos_Transactions"));
		assertEquals("1", AppTeste.Valor(db, "Select Count(*) from MovCliente Where Tipo='FT1' and Numero=?", num));
		// Closed while the back office refuses: the invoice exists, no transaction is kept, and
		// the ticket has no payment block.
		String imp = new String(java.nio.file.Files.readAllBytes(talao.toPath()), "UTF-8");
		assertTrue(imp, imp.contains("FT1 ") && imp.contains("/" + num));
		assertFalse(imp, imp.contains("Multibanco"));
		// Deleted so the next read sees only the second ticket.
		talao.delete();

		BackOffice.definePago(true);
		num = AppTeste.FechaDocumento(m_menu, "FT1", "1001", "P003", 2);
		Cursor c = db.Database().rawQuery("Select M.Ano, printf('%.2f', M.TotalDoc), M.DataVenc, E.Entidade, E.Referencia, printf('%.2f', E.Valor)"
				+ " from ECU4_EPagamentos_Transactions E, MovCliente M Where M.Tipo=E.Tipo and M.Numero=E.Numero and M.Ano=E.Ano and E.Tipo='FT1' and E.Numero=?",
				new String[] {num});
		assertTrue(c.moveToFirst());
		String ano = c.getString(0), total = c.getString(1), venc = c.getString(2), entidade = c.getString(3), ref = c.getString(4);
		// The reference amount equals the document total.
		assertEquals(total, c.getString(5));
		c.close();
		db.close();
		assertEquals("99999", entidade);
		// Nine digits, and the same reference is stored in the back office against the same
		// document.
		assertTrue(ref, ref.matches("\\d{9}"));
		assertEquals(ref, Sede("Select Referencia from ReferenciasMB Where Tipo='FT1' and Numero='" + num + "'"));
		imp = new String(java.nio.file.Files.readAllBytes(talao.toPath()), "UTF-8");
		assertTrue(imp, imp.contains("FT1 " + ano + "/" + num));
		assertTrue(imp, imp.contains("Pagamento por Multibanco"));
		// (?s) lets .* cross lines. The labels must appear in this order with the back office's
		// entity, the reference, the total with its dot escaped, and DataVenc formatted by
		// Funcoes.string_gData.
		assertTrue(imp, imp.matches("(?s).*Entidade : *99999.*Referência : *" + ref + ".*Montante : *" + total.replace(".", "\\.") + ".*Validade : *"
				+ java.util.regex.Pattern.quote(Funcoes.string_gData(venc)) + ".*"));
	}

	/** A value from the back office's own database. */
	private static String Sede(String sql) throws Exception {
		// Opens the back office's SQLite file directly over JDBC; both the connection and the
		// result set are closed on return.
		try (java.sql.Connection c = java.sql.DriverManager.getConnection("jdbc:sqlite:" + new File(BackOffice.pasta(), "backoffice.db"));
				java.sql.ResultSet rs = c.createStatement().executeQuery(sql)) {
			// Only the first column of the first row is returned, and an empty string when there
			// is no row.
			return rs.next() ? rs.getString(1) : "";
		}
	}
}
