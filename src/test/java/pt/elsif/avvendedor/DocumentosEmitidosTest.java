/*
 * Exercises the second-copies screen, receipt annulment and tobacco readings on the imported data.
 * Invoices are closed directly through Doc in FechaFatura, not through the invoice screen.
 * Abre2Vias then opens the second-copies form into m_frm and its list into m_lista. Linha finds a
 * document's row and Seleciona clicks it, so both need m_lista set first, either by Abre2Vias or
 * by hand as the receipt test does. m_menu is set at the start of every test, by AppTeste.Importa
 * or the local Importa, and every helper that opens the database or a screen reads it.
 */
package pt.elsif.avvendedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.text.PDFTextStripper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import stubs.server.BackOffice;

/**
 * Issued documents (J24 second copies, J25 annulment) and tobacco readings (J26) on the data
 * imported from the back office, with invoices closed by the app's own Doc code.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentosEmitidosTest {

	/**
	 * The main menu of the current test. FechaFatura uses it as the database context, and
	 * Abre2Vias starts the second copies from it.
	 */
	private WMenu m_menu;
	private frmFacturaCli_2Via m_frm;
	/**
	 * The list that Linha and Seleciona work on. It points at the second copies or, in the receipt
	 * test, at the receipts list.
	 */
	private ListViewManager m_lista;

	@After
	public void Fim() {
		BackOffice.stop();
	}

	@Test
	public void SegundaViaDaFaturaEmPDF() throws Exception {
		m_menu = AppTeste.Importa();
		// Two of P003 for customer 1002. The totals asserted below rest on these two units.
		String num = FechaFatura("1002", "P003", 2);
		// The year is the first four characters of today's date in year-month-day form. It appears
		// in the PDF's file name and in the document label.
		String ano = Funcoes.string_getCurrentDateAMD().substring(0, 4);

		Abre2Vias();
		Seleciona(Linha(num));
		m_frm.findViewById(R.id.frmFacturaCli_2via_butImprimir).performClick();
		// Original or 2nd copy: the 2nd copy comes chosen.
		AppTeste.Confirma(30);
		// Printing ends by starting a viewer intent for the PDF, which is expected to target the
		// package named here.
		Intent pdf = shadowOf(m_frm).getNextStartedActivity();
		assertNotNull(pdf);
		assertEquals("com.happy2print.premium", pdf.getPackage());
		// The file lives under the app's files/PDF folder as Fatura_FT1_<year>_<number>.pdf, and
		// the intent's data must end with that name.
		File f = new File(new File(m_frm.getFilesDir(), "PDF"), "Fatura_FT1_" + ano + "_" + num + ".pdf");
		assertTrue(pdf.getData().toString().endsWith(f.getName()));
		String texto = AppTeste.TextoPDF(f);
		assertTrue(texto, texto.contains("Segunda Via"));
		assertTrue(texto, texto.contains("FT1 " + ano + "/" + num));
		assertTrue(texto, texto.contains("Cafe Avenida"));
		assertTrue(texto, texto.contains("Cafe Torrado Moido 250g"));
		// The VAT summary line of the invoice's rate: [4] 23% on 6.40 is 1.47.
		assertTrue(texto, texto.matches("(?s).*\\[4\\] +23\\.00% +6\\.40 +1\\.47.*"));
		// 6.40 plus 1.47 of VAT gives the total of 7.87.
		assertTrue(texto, texto.contains("TOTAL GERAL 7.87"));
		// The QR code was made for the print and kept.
		assertTrue(AppTeste.Consulta(m_menu, "Select QRCode from MovCliente Where Tipo='FT1' and Numero=?", num).startsWith("A:500000000*B:507654323"));
	}

	/** J25: a printed invoice annulled with a reason gives its stock back, not while its QR code can't be made. */
	@Test
	public void AnulaFaturaComMotivoERepoeStock() throws Exception {
		m_menu = AppTeste.Importa();
		// Stock of P003 before the invoice. The invoice takes 2 off and a successful annulment
		// must put them back.
		double stock = AppTeste.Numero(m_menu, "Select QuantExiste from ProdutosExistencias Where Codigo='P003'");
		String num = FechaFatura("1002", "P003", 2);
		assertEquals(stock - 2, AppTeste.Numero(m_menu, "Select QuantExiste from ProdutosExistencias Where Codigo='P003'"), 0.001);

		Abre2Vias();
		int pos = Linha(num);
		Seleciona(pos);
		// Printed first, so it keeps a QR code of a normal document.
		m_frm.findViewById(R.id.frmFacturaCli_2via_butImprimir).performClick();
		AppTeste.Confirma(30);
		// The printed document's QR code carries E:N, the state of a normal document.
		assertTrue(AppTeste.Consulta(m_menu, "Select QRCode from MovCliente Where Tipo='FT1' and Numero=?", num).contains("*E:N*"));
		// Without the company's tax number the QR code can't be made, so the annulment
		// is rolled back and the screen says so.
		String nif = MainMod.config_ParamGeral.ContribuinteEmpresa;
		// The company's number is kept in nif and restored before the second attempt.
		MainMod.config_ParamGeral.ContribuinteEmpresa = "";
		Anula("Preço errado");
		String erro = "Ocorreu uma excepção na eliminação do documento\nNão foi possível gerar o código QR do documento.";
		// The toast may take several rounds to appear, so up to 100 are waited for. The assert
		// after the loop then fails with whatever toast was last shown.
		for (int i = 0; i < 100 && !erro.equals(ShadowToast.getTextOfLatestToast()); i++) AppTeste.Corre(1);
		assertEquals(erro, ShadowToast.getTextOfLatestToast());
		// A failed annulment leaves the state at N, in both the list and the database, and the
		// stock still 2 short.
		assertEquals("N", m_lista._getStringColumnValue(pos, "Estado"));
		assertEquals("N", AppTeste.Consulta(m_menu, "Select Estado from MovCliente Where Tipo='FT1' and Numero=?", num));
		assertEquals(stock - 2, AppTeste.Numero(m_menu, "Select QuantExiste from ProdutosExistencias Where Codigo='P003'"), 0.001);

		MainMod.config_ParamGeral.ContribuinteEmpresa = nif;
		Anula("Preço errado");
		// Waits up to 100 rounds for the list row to turn to A, which marks the end of the
		// annulment.
		for (int i = 0; i < 100 && !"A".equals(m_lista._getStringColumnValue(pos, "Estado")); i++) AppTeste.Corre(1);
		assertEquals("A", m_lista._getStringColumnValue(pos, "Estado"));

		// The annulment keeps its reason and the user, VEND01, on the document.
		assertEquals("A|Preço errado|VEND01", AppTeste.Consulta(m_menu, "Select Estado || '|' || Estado_Motivo || '|' || Estado_Utilizador from MovCliente Where Tipo='FT1' and Numero=?", num));
		// The QR check ran inside the annulment's own transaction (no lock): it read the
		// annulled row and kept its code, made again as the printed one said "normal".
		assertTrue(AppTeste.Consulta(m_menu, "Select QRCode from MovCliente Where Tipo='FT1' and Numero=?", num).contains("*E:A*"));
		// The document's product lines are annulled with the same reason.
		assertEquals("A|Preço errado", AppTeste.Consulta(m_menu, "Select Estado || '|' || Estado_Motivo from MovProduto Where Tipo='FT1' and Numero=?", num));
		// The 2 units are back, so stock is as it was before the invoice.
		assertEquals(stock, AppTeste.Numero(m_menu, "Select QuantExiste from ProdutosExistencias Where Codigo='P003'"), 0.001);

		// Neither annulled again nor printed.
		m_frm.findViewById(R.id.frmFacturaCli_2via_butEliminar).performClick();
		// Once annulled, the document refuses a second annulment, and then printing, each with its
		// own message.
		assertEquals("Este documento já foi anulado!", AppTeste.Mensagem());
		m_frm.findViewById(R.id.frmFacturaCli_2via_butImprimir).performClick();
		assertEquals("Não pode imprimir documentos anulados!", AppTeste.Mensagem());
	}

	/** J25 on a receipt, one of two paying an invoice: only its amount and attribution go back. */
	@Test
	public void AnulaReciboEDevolveOSaldoAFatura() throws Exception {
		m_menu = AppTeste.Importa();
		String ano = Funcoes.string_getCurrentDateAMD().substring(0, 4);
		// Two receipts of the open FT1/00000007 (123.00), issued in the receipts screen: 100.00
		// typed in the allocation dialog, then the 23.00 left.
		frmRecibos rec = RecibosTest.AbreRecibos(m_menu);
		frmRecibos_Ins ins = RecibosTest.NovoRecibo(rec);
		RecibosTest.EscolheCliente(ins.ctabCliente, "1001");
		AppTeste.Corre(5);
		ListView lv = ins.lvwLista._getListView();
		// Long-clicking the first open document calls the listener directly with no view. It opens
		// the allocation dialog, where 100 is typed.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, lv.getItemIdAtPosition(0));
		Dialog atrib = ShadowDialog.getLatestDialog();
		RecibosTest.Escreve((EValor) atrib.findViewById(R.id.frmRecibos_Ins_Atrib_evalAAtribuir), "100");
		atrib.findViewById(R.id.frmRecibos_Ins_Atrib_butGravar).performClick();
		AppTeste.Corre(3);
		ins.butGravar.performClick();
		// Waits up to 100 rounds for the first receipt's form to finish before the second one is
		// opened.
		for (int i = 0; i < 100 && !ins.isFinishing(); i++) AppTeste.Corre(1);
		ins = RecibosTest.NovoRecibo(rec);
		RecibosTest.EscolheCliente(ins.ctabCliente, "1001");
		AppTeste.Corre(5);
		// Clicking FT1/00000007 on the second receipt allocates what is still owed on it.
		RecibosTest.ClicaLinha(ins.lvwLista, "Numero", "00000007");
		AppTeste.Corre(3);
		ins.butGravar.performClick();
		for (int i = 0; i < 100 && !ins.isFinishing(); i++) AppTeste.Corre(1);
		// Only the second receipt's result is handed back to the receipts screen, using the intent
		// RecibosTest kept for that form.
		shadowOf(rec).receiveResult(RecibosTest.s_pedido, shadowOf(ins).getResultCode(), shadowOf(ins).getResultIntent());
		AppTeste.Corre(5);
		// 123.00 - 100.00 - 23.00 = 0, so the invoice is settled.
		assertEquals(0, AppTeste.Numero(m_menu, "Select SaldoDoc from MovCliente Where Tipo='FT1' and Numero='00000007'"), 0.001);

		// From here Linha and Seleciona work on the receipts list. The first receipt issued is
		// numbered 00000001.
		m_lista = rec.m_lvwLista;
		int pos = Linha(m_lista, "Numero", "00000001");
		Seleciona(pos);
		rec.findViewById(R.id.frmRecibos_butEliminar).performClick();
		AppTeste.Corre(5);
		// The delete confirmation is the latest dialog, and it must be a Dlg_AlertDelete.
		Dlg_AlertDelete dlg = (Dlg_AlertDelete) ShadowDialog.getLatestDialog();
		((TextView) dlg.findViewById(R.id.dlgAlertDelete_txtMotivo)).setText("Cheque devolvido");
		dlg.findViewById(R.id.dlgAlertDelete_butConfirmar).performClick();
		for (int i = 0; i < 100 && !"A".equals(m_lista._getStringColumnValue(pos, "Estado")); i++) AppTeste.Corre(1);
		assertEquals("A", m_lista._getStringColumnValue(pos, "Estado"));

		// The receipt, its cash and its attribution annulled; the invoice owes its 100.00 again.
		// The other receipt's attribution to the invoice stands.
		assertEquals("A|Cheque devolvido", AppTeste.Consulta(m_menu, "Select Estado || '|' || Estado_Motivo from MovCliente Where Tipo='RE1' and Numero='00000001' and Ano=?", ano));
		assertEquals("A", AppTeste.Consulta(m_menu, "Select Estado from MovCaixa Where Tipo='RE1' and Numero='00000001'"));
		assertEquals("A", AppTeste.Consulta(m_menu, "Select Estado from Atribui Where Tipo0='RE1' and Num0='00000001'"));
		assertEquals("N", AppTeste.Consulta(m_menu, "Select Estado from Atribui Where Tipo0='RE1' and Num0='00000002'"));
		// 123.00 - 23.00 = 100.00: only the annulled receipt's allocation comes back to the
		// invoice.
		assertEquals(100.0, AppTeste.Numero(m_menu, "Select SaldoDoc from MovCliente Where Tipo='FT1' and Numero='00000007'"), 0.001);
	}

	@Test
	public void AnulacaoRecusadaComTodosOsMotivos() throws Exception {
		m_menu = AppTeste.Importa();
		String num = FechaFatura("1002", "P003", 1);
		// As if issued by a version before the hash chain and already reported to the AT.
		AppTeste.Executa(m_menu, "Update MovCliente Set VersaoApp='000100000120', CtrlTFS=1 Where Tipo='FT1' and Numero='" + num + "'");

		Abre2Vias();
		Seleciona(Linha(num));
		m_frm.findViewById(R.id.frmFacturaCli_2via_butEliminar).performClick();
		AppTeste.Corre(5);
		// Both refusal reasons come in one message, joined by a line break.
		assertEquals("O documento já foi reportado à AT\nNão pode eliminar documentos produzidos em versões anteriores à versão 1.0.133", AppTeste.Mensagem());
		// The refusal must come before the delete dialog, so the latest dialog is not a
		// Dlg_AlertDelete.
		assertTrue(!(ShadowDialog.getLatestDialog() instanceof Dlg_AlertDelete));
		// The refused document stays normal.
		assertEquals("N", AppTeste.Consulta(m_menu, "Select Estado from MovCliente Where Tipo='FT1' and Numero=?", num));
	}

	@Test
	public void TabacoDoMenuEDaSegundaVia() throws Exception {
		// A back office with tobacco traceability: events, FT1's events and customer 1002 as a
		// registered economic operator.
		Importa("Update Tbc_Config Set ActivaTabaco=1",
				"Insert Into TBC_EventType (Codigo, Descricao) Values ('EUD', 'Expedição'), ('EUE', 'Chegada')",
				"Insert Into TBC_TabTipoMov (Tipo, Evento1, Evento2) Values ('FT1', 'EUD', 'EUE')",
				"Insert Into TBC_RegistosEO (Cliente, EO_ID) Values ('1002', 'EO123')");

		// From the menu: readings without a document, the event chosen by the user.
		View butTabaco = m_menu.findViewById(R.id.WMenu_butTabaco);
		// With ActivaTabaco set in the back office, the menu shows the tobacco button.
		assertEquals(View.VISIBLE, butTabaco.getVisibility());
		butTabaco.performClick();
		Intent it = shadowOf(m_menu).getNextStartedActivityForResult().intent;
		frmTabaco tab = Robolectric.buildActivity(frmTabaco.class, it).setup().get();
		Esel evento = (Esel) tab.findViewById(R.id.frmTabaco_eselEvento);
		// The selector's second child opens its list. Item 1 is expected to carry the key EUE.
		evento.getChildAt(1).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("EUE", evento._getChave());
		((TextView) tab.findViewById(R.id.frmTabaco_txtLeitura)).setText("0105601234567893\u001D21XYZ9");
		tab.findViewById(R.id.frmTabaco_butRegistar).performClick();
		AppTeste.Corre(2);
		// A reading from the menu has no document, so Tipo, Numero and EO_ID are empty. This is
		// the only row in Tbc_Movimentos at this point, so the query needs no filter.
		assertEquals("EUE||||5601234567893", AppTeste.Consulta(m_menu, "Select Evento || '|' || Tipo || '|' || Numero || '|' || EO_ID || '|' || EAN from Tbc_Movimentos"));

		// From the 2nd copies: an invoice to an operator opens with its type's events.
		String semEO = FechaFatura("1001", "P001", 1);
		String num = FechaFatura("1002", "P001", 1);
		String ano = Funcoes.string_getCurrentDateAMD().substring(0, 4);
		Abre2Vias();
		View but = m_frm.findViewById(R.id.frmFacturaCli_2via_butTabaco);
		assertEquals(View.VISIBLE, but.getVisibility());
		Seleciona(Linha(semEO));
		but.performClick();
		assertNull(shadowOf(m_frm).getNextStartedActivityForResult());
		Seleciona(Linha(num));
		but.performClick();
		it = shadowOf(m_frm).getNextStartedActivityForResult().intent;
		// The form is told the document's type, number and year, and the two events that FT1 maps
		// to.
		assertEquals("FT1|" + num + "|" + ano + "|EUD|EUE", it.getStringExtra("Tipo") + "|" + it.getStringExtra("Numero") + "|"
				+ it.getStringExtra("Ano") + "|" + it.getStringExtra("Evento1") + "|" + it.getStringExtra("Evento2"));
	}

	// ------------------------------------------------------------------

	/** As AppTeste.Importa, with the back office changed first by the statements given. */
	private void Importa(String... sql) throws Exception {
		// AppTeste.Empresa sets up the company, and its Application is used to build the launcher
		// intent.
		Application app = AppTeste.Empresa();
		// The statements go straight into the stub's SQLite file through JDBC, before the menu
		// starts, so the import that follows reads the changed data.
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + new File(BackOffice.pasta(), "backoffice.db").getAbsolutePath());
				Statement s = c.createStatement()) {
			for (String x : sql) s.executeUpdate(x);
		}
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		m_menu = Robolectric.buildActivity(WMenu.class, launcher).setup().get();
		// Same wait as AppTeste.Importa, up to 80 rounds, answering confirmations as they come.
		AppTeste.Confirma(80);
	}

	/** The 2nd copies screen, from the main menu. */
	private void Abre2Vias() throws Exception {
		// The menu only records the start, so the form is built from the captured intent. The list
		// is taken from the form once its data has loaded.
		m_menu.findViewById(R.id.WMenu_but2Vias).performClick();
		Intent it = shadowOf(m_menu).getNextStartedActivityForResult().intent;
		m_frm = Robolectric.buildActivity(frmFacturaCli_2Via.class, it).setup().get();
		AppTeste.Corre(5);
		m_lista = (ListViewManager) m_frm.findViewById(R.id.frmFacturaCli_2via_lvwLista);
	}

	/** Eliminar on the selected document: FT1 keeps a hash, so it is annulled with the reason. */
	private void Anula(String motivo) throws Exception {
		m_frm.findViewById(R.id.frmFacturaCli_2via_butEliminar).performClick();
		AppTeste.Corre(5);
		// Reads the confirm button's text: for FT1 it must say Anular, not a deletion.
		Dlg_AlertDelete dlg = (Dlg_AlertDelete) ShadowDialog.getLatestDialog();
		assertEquals("Anular", ((TextView) dlg.findViewById(R.id.dlgAlertDelete_butConfirmar)).getText().toString());
		((TextView) dlg.findViewById(R.id.dlgAlertDelete_txtMotivo)).setText(motivo);
		// Only presses confirm. Callers wait on the list or a toast for the outcome.
		dlg.findViewById(R.id.dlgAlertDelete_butConfirmar).performClick();
	}

	/**
	 * Finds an FT1 row by its number. A missing document fails with its number rather than
	 * returning -1.
	 */
	private int Linha(String num) {
		for (int i = 0; i < m_lista._getRecordCount(); i++)
			if ("FT1".equals(m_lista._getStringColumnValue(i, "Tipo")) && num.equals(m_lista._getStringColumnValue(i, "Numero"))) return i;
		throw new AssertionError("FT1 " + num + " fora da lista");
	}

	/**
	 * Matches any column by its text and fails the same way when no row matches.
	 */
	private static int Linha(ListViewManager lvw, String campo, String valor) {
		for (int i = 0; i < lvw._getRecordCount(); i++)
			if (valor.equals(lvw._getStringColumnValue(i, campo))) return i;
		throw new AssertionError(campo + "=" + valor + " fora da lista");
	}

	private void Seleciona(int pos) {
		// Clicks the row by position, with no view and id 0, which triggers the list's item
		// listener.
		m_lista._getListView().performItemClick(null, pos, 0);
	}

	/** An FT1 closed today as the app closes one: a line through Doc, then FechaDocDirecto. */
	private String FechaFatura(String cliente, String produto, double quant) {
		DB_Empresa db = new DB_Empresa(m_menu, MainMod.DB_EmpresaName);
		db.open();
		try {
			String data = Funcoes.string_getCurrentDateAMD();
			CTabClientes cli = new CTabClientes();
			assertTrue(cli.LoadDB(db, cliente));
			CTabTipoMov tm = new CTabTipoMov();
			assertTrue(tm.LoadDB(db, "FT1"));
			Doc doc = new Doc(tm, data, cli);
			doc.setDBEmpresa(db);
			DocLinha linha = AppTeste.LinhaProduto(db, cli, produto, quant, data);
			assertTrue(doc.LastErrorMsg, doc.AddLinhaToDoc("F", linha, true, true) > 0);
			String num = doc.FechaDocDirecto(m_menu, db);
			assertTrue(doc.LastErrorMsg, num.length() > 0);
			return num;
		} finally {
			db.close();
		}
	}
}
