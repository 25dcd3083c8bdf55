/*
 * Exercises the customer-order screens under Robolectric, driving real activities by clicks and
 * handing each started activity's result back to its caller by hand, since nothing launches them
 * on its own. Abre imports the back-office data and opens frmEncomendas from the main menu,
 * keeping the menu, the list form and its list in fields that every helper reads. Encomenda builds
 * one order through frmEncomendas1, its line-entry screen and, when closing, its closing screen,
 * and returns the generated number. Linha and Seleciona then find and select a list row by that
 * number. Every test must call Abre before any helper, and Fim stops the stub back office after
 * each test.
 */
package pt.elsif.avvendedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.text.PDFTextStripper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * Customer orders (J27-J31) on the data imported from the back office: an order entered line by
 * line in frmEncomendas1_Ins and closed in frmEncomendas1_Ins_Fecha, the order list and its
 * filters, and deleting, cancelling and printing orders from the list.
 */
@RunWith(RobolectricTestRunner.class)
public class EncomendasTest {

	/**
	 * Set by Abre at the start of each test; Encomenda, Linha and Seleciona read them, so none of
	 * them may run before Abre.
	 */
	private WMenu m_menu;
	private frmEncomendas m_frm;
	private ListViewManager m_lista;

	@After
	public void Fim() {
		// Runs after every test, passed or failed, so no test leaves the stub back office running.
		stubs.server.BackOffice.stop();
	}

	@Test
	public void NovaEncomendaLancadaEFechada() throws Exception {
		Abre();
		// Read before the order so the same query afterwards can show that closing the order left
		// it unchanged.
		double stock = AppTeste.Numero(m_menu, "Select QuantExiste from ProdutosExistencias Where Codigo='P004'");
		// mais is 2, so the line's quantity is the default 1 plus two taps on +, which is 3.
		String num = Encomenda("1002", "P004", 2, true);
		// The first four characters of the date string are the year, which the header query needs
		// beside the number.
		String ano = Funcoes.string_getCurrentDateAMD().substring(0, 4);
		// On freshly imported data the first closed EC1 takes number 1, written as eight
		// zero-padded digits.
		assertEquals("00000001", num);

		// The header: numbered, the customer's data, delivery today, the line's total with 13% VAT.
		assertEquals("1002|Café Avenida|3.22|" + Funcoes.string_getCurrentDateAMD() + "|N",
				AppTeste.Consulta(m_menu, "Select Codigo || '|' || Descricao || '|' || TotalDoc || '|' || DataPrevEntrega || '|' || Estado from MovEnc Where Tipo='EC1' and Numero=? and Ano=?", num, ano));
		// The header's IDEnc must also be on its line, which the next check proves.
		String idenc = AppTeste.Consulta(m_menu, "Select IDEnc from MovEnc Where Tipo='EC1' and Numero=?", num);
		assertTrue(idenc.length() > 0);
		// The line typed in: P004 at the customer's price, quantity 1 (default) + 2, now numbered.
		assertEquals("P004|3.0|0.95|1002|" + idenc, AppTeste.Consulta(m_menu, "Select Codigo || '|' || QuantNormal || '|' || Preco || '|' || Terceiro || '|' || IDEnc "
				+ "from MovEncLin Where Tipo='EC1' and Numero=?", num));
		// Counts the whole table, not only this order, so exactly one line exists.
		assertEquals(1, AppTeste.Numero(m_menu, "Select Count(*) from MovEncLin"), 0);
		// An order moves no stock.
		assertEquals(stock, AppTeste.Numero(m_menu, "Select QuantExiste from ProdutosExistencias Where Codigo='P004'"), 0.001);

		// Back in the list, pending.
		int pos = Linha(num);
		// A closed, pending order shows EstadoEnc "0"; the other tests see "-1" for an open one
		// and "3" for a cancelled one.
		assertEquals("0", m_lista._getStringColumnValue(pos, "EstadoEnc"));
		// 3 x 0.95 is 2.85; adding 13% gives 3.2205, stored as 3.22.
		assertEquals(3.22, m_lista._getDoubleColumnValue(pos, "TotalDoc"), 0.001);
	}

	@Test
	public void ListaFiltraAbertasECliente() throws Exception {
		Abre();
		// mais 0 keeps the default quantity of 1.
		String num = Encomenda("1002", "P004", 0, true);
		// An order left open gets no number, so Encomenda returns "".
		assertEquals("", Encomenda("1001", "P002", 0, false));
		assertEquals(2, m_lista._getRecordCount());
		// The open order is the only row with an empty Numero, so Linha("") finds it.
		int aberta = Linha("");
		assertEquals("-1", m_lista._getStringColumnValue(aberta, "EstadoEnc"));
		assertEquals("1001", m_lista._getStringColumnValue(aberta, "Codigo"));

		// Only open orders: the numbered one goes; the choice is kept for the next time.
		m_frm.findViewById(R.id.frmencomendas_chkApenasAbertos).performClick();
		// The list is read only after AppTeste.Corre has run, both here and after every later
		// click.
		AppTeste.Corre(3);
		assertEquals(1, m_lista._getRecordCount());
		assertEquals("", m_lista._getStringColumnValue(0, "Numero"));
		// Ticking stores chkVerApenasAbertos as 1; the second click unticks it, and both rows show
		// again.
		assertEquals(1, SaveSettings.getIntSetting(m_frm, "chkVerApenasAbertos", 0));
		m_frm.findViewById(R.id.frmencomendas_chkApenasAbertos).performClick();
		AppTeste.Corre(3);
		assertEquals(2, m_lista._getRecordCount());

		// One customer: only his orders, open or not.
		((CTabPesqClientes) m_frm.findViewById(R.id.frmencomendas_ctabCliente))._setConteudo("1002");
		// Setting the customer is not enough: the list filters by customer only after the search
		// button is clicked.
		m_frm.findViewById(R.id.frmencomendas_butPesquisa).performClick();
		AppTeste.Corre(3);
		assertEquals(1, m_lista._getRecordCount());
		assertEquals(num, m_lista._getStringColumnValue(0, "Numero"));
	}

	@Test
	public void EliminaEncomendaAbertaENumerada() throws Exception {
		Abre();
		String num = Encomenda("1002", "P004", 0, true);
		// mais 1 gives this open order a line of quantity 2.
		Encomenda("1001", "P002", 1, false);
		// One line per order at this point: P004 for 1002 and P002 for 1001.
		assertEquals(2, AppTeste.Numero(m_menu, "Select Count(*) from MovEncLin"), 0);

		// The open one: its lines go after the confirmation.
		Seleciona(Linha(""));
		m_frm.findViewById(R.id.frmEncomendas_butEliminar).performClick();
		// Confirma(10) answers the confirmation that the delete asks for.
		AppTeste.Confirma(10);
		assertEquals(0, AppTeste.Numero(m_menu, "Select Count(*) from MovEncLin Where Terceiro='1001'"), 0);
		assertEquals(1, m_lista._getRecordCount());

		// The numbered one: EC1 keeps no hash nor original copy, so DelDoc deletes it for good.
		Seleciona(Linha(num));
		m_frm.findViewById(R.id.frmEncomendas_butEliminar).performClick();
		// The first confirmation is followed by a Dlg_AlertDelete, which needs its own button
		// click.
		AppTeste.Confirma(5);
		Dlg_AlertDelete dlg = (Dlg_AlertDelete) ShadowDialog.getLatestDialog();
		assertEquals("Eliminar", ((TextView) dlg.findViewById(R.id.dlgAlertDelete_butConfirmar)).getText().toString());
		dlg.findViewById(R.id.dlgAlertDelete_butConfirmar).performClick();
		// Polls up to 100 rounds, because the row disappears only after more work runs following
		// the click.
		for (int i = 0; i < 100 && m_lista._getRecordCount() > 0; i++) AppTeste.Corre(1);
		assertEquals(0, m_lista._getRecordCount());
		assertEquals(0, AppTeste.Numero(m_menu, "Select Count(*) from MovEnc"), 0);
		assertEquals(0, AppTeste.Numero(m_menu, "Select Count(*) from MovEncLin"), 0);
	}

	@Test
	public void CancelaOQueFaltaEntregarUmaSoVez() throws Exception {
		Abre();
		String aberta = Encomenda("1001", "P002", 0, false);
		// mais 4 gives a line of quantity 5, the figure the cancellation copies back.
		String num = Encomenda("1002", "P004", 4, true);

		// An open order cannot be cancelled.
		Seleciona(Linha(aberta));
		m_frm.findViewById(R.id.frmEncomendas_butCancelarEnc).performClick();
		// AppTeste.Mensagem returns the message the last refused click showed.
		assertEquals("Não pode cancelar encomendas em aberto!", AppTeste.Mensagem());

		Seleciona(Linha(num));
		m_frm.findViewById(R.id.frmEncomendas_butCancelarEnc).performClick();
		AppTeste.Confirma(10);
		// The remainder (the whole line: nothing was invoiced) is copied back with the sign
		// reversed and marked cancelled; the order shows as cancelled.
		assertEquals("5.0|-1|1|EC1|" + num, AppTeste.Consulta(m_menu, "Select QuantNormal || '|' || Sinal || '|' || Cancelada || '|' || Tipo || '|' || Numero "
				+ "from MovEncLin Where IfNull(Cancelada,0)=1"));
		int pos = Linha(num);
		// EstadoEnc "3" marks a cancelled order.
		assertEquals("3", m_lista._getStringColumnValue(pos, "EstadoEnc"));

		// A second time is refused and copies nothing.
		Seleciona(pos);
		m_frm.findViewById(R.id.frmEncomendas_butCancelarEnc).performClick();
		assertEquals("Esta encomenda já foi cancelada!", AppTeste.Mensagem());
		// Runs pending work before counting, so a late second copy would be caught.
		AppTeste.Corre(3);
		assertEquals(1, AppTeste.Numero(m_menu, "Select Count(*) from MovEncLin Where IfNull(Cancelada,0)=1"), 0);
	}

	@Test
	public void ImprimeEncomendaEmPDF() throws Exception {
		Abre();
		String aberta = Encomenda("1001", "P002", 0, false);
		// mais 1 gives 2 x 0.95 = 1.90; adding 13% gives 2.147, printed as 2.15.
		String num = Encomenda("1002", "P004", 1, true);
		String ano = Funcoes.string_getCurrentDateAMD().substring(0, 4);

		Seleciona(Linha(aberta));
		m_frm.findViewById(R.id.frmEncomendas_butImprimir).performClick();
		assertEquals("Não pode imprimir encomendas em aberto!", AppTeste.Mensagem());

		Seleciona(Linha(num));
		m_frm.findViewById(R.id.frmEncomendas_butImprimir).performClick();
		AppTeste.Confirma(20);
		// Printing ends by starting an activity for the PDF written under the files directory.
		Intent pdf = shadowOf(m_frm).getNextStartedActivity();
		assertNotNull(pdf);
		assertEquals("application/pdf", pdf.getType());
		assertEquals("com.happy2print.premium", pdf.getPackage());
		// The name is Encomenda_EC1_<year>_<number>.pdf, inside the PDF folder of the files
		// directory.
		File f = new File(new File(m_frm.getFilesDir(), "PDF"), "Encomenda_EC1_" + ano + "_" + num + ".pdf");
		assertTrue(pdf.getData().toString().endsWith(f.getName()));
		String texto = AppTeste.TextoPDF(f);
		assertTrue(texto, texto.contains("EC1 " + ano + "/" + num));
		// The PDF text is checked without the accent that the database value carries.
		assertTrue(texto, texto.contains("Cafe Avenida"));
		assertTrue(texto, texto.contains("Bolacha Maria 200g"));
		assertTrue(texto, texto.contains("2.15"));
	}

	@Test
	public void NovaEncomendaRecusadaSemClienteOuComClienteBloqueado() throws Exception {
		Abre();
		m_frm.findViewById(R.id.frmEncomendas_butAdicionar).performClick();
		// No customer is picked yet, so Adicionar refuses before opening anything.
		assertEquals("Não selecionou o cliente!", AppTeste.Mensagem());

		// A customer the back office blocked for orders, with its reason.
		AppTeste.Executa(m_menu, "Insert Into ConfigEncBloqCli (Cliente, CTabClientes, ObsBloqueio) Values ('1003', '1003', 'Pagamentos em atraso')");
		((CTabPesqClientes) m_frm.findViewById(R.id.frmencomendas_ctabCliente))._setConteudo("1003");
		m_frm.findViewById(R.id.frmEncomendas_butAdicionar).performClick();
		assertEquals("O cliente 1003 está bloqueado para encomendas!\nPagamentos em atraso", AppTeste.Mensagem());
		// The refusal starts no order screen.
		assertEquals(null, shadowOf(m_frm).getNextStartedActivityForResult());
	}

	// ------------------------------------------------------------------

	/** The app after the import, and the order list opened from the main menu. */
	private void Abre() throws Exception {
		m_menu = AppTeste.Importa();
		m_menu.findViewById(R.id.WMenu_butEncomendas).performClick();
		// The menu starts frmEncomendas for a result; the test builds the activity itself from
		// that intent.
		Intent it = shadowOf(m_menu).getNextStartedActivityForResult().intent;
		assertEquals(frmEncomendas.class.getName(), it.getComponent().getClassName());
		m_frm = Robolectric.buildActivity(frmEncomendas.class, it).setup().get();
		// Window focus is reported by hand, and the list is read only after this call and a few
		// rounds of Corre.
		m_frm.onWindowFocusChanged(true);
		AppTeste.Corre(5);
		m_lista = (ListViewManager) m_frm.findViewById(R.id.frmEncomendas_lvwLista);
	}

	/**
	 * As the user does: picks the customer, Adicionar, one line of produto (the default quantity
	 * and mais taps on +), then closes the order (Fechar documento, Continuar) or leaves it open.
	 * Returns the order's number, "" when left open; the list is back in front.
	 */
	private String Encomenda(String cliente, String produto, int mais, boolean fecha) throws Exception {
		((CTabPesqClientes) m_frm.findViewById(R.id.frmencomendas_ctabCliente))._setConteudo(cliente);
		m_frm.findViewById(R.id.frmEncomendas_butAdicionar).performClick();
		ShadowActivity.IntentForResult itEnc = shadowOf(m_frm).getNextStartedActivityForResult();
		// If Adicionar refused, no activity was started, and the assertion fails with the message
		// the form showed.
		assertNotNull(AppTeste.Mensagem(), itEnc);
		frmEncomendas1 enc = Robolectric.buildActivity(frmEncomendas1.class, itEnc.intent).setup().get();
		AppTeste.Corre(3);

		enc.findViewById(R.id.frmEncomendas1_butAdicionarProdutos).performClick();
		ShadowActivity.IntentForResult it = shadowOf(enc).getNextStartedActivityForResult();
		frmEncomendas1_Ins ins = Robolectric.buildActivity(frmEncomendas1_Ins.class, it.intent).setup().get();
		((TextView) ins.findViewById(R.id.frmEncomendas1_Ins_txtProduto)).setText(produto);
		// Looks up the product typed in the code field before any quantity is changed.
		ins.findViewById(R.id.frmEncomendas1_Ins_butVerProduto).performClick();
		AppTeste.Corre(3);
		ViewGroup quant = (ViewGroup) ins.findViewById(R.id.frmEncomendas1_Ins_evalQuantidade);
		// Child 2 of the quantity control is the + button; each tap adds one to the default of 1.
		for (int i = 0; i < mais; i++) quant.getChildAt(2).performClick();
		ins.findViewById(R.id.frmEncomendas1_Ins_butLancar).performClick();
		AppTeste.Corre(2);
		// Voltar finishes the entry screen; its result is then delivered to frmEncomendas1 by
		// hand.
		ins.findViewById(R.id.frmEncomendas1_Ins_butVoltar).performClick();
		assertTrue(ins.isFinishing());
		shadowOf(enc).receiveResult(it.intent, shadowOf(ins).getResultCode(), shadowOf(ins).getResultIntent());
		AppTeste.Corre(3);
		// The order must now hold exactly the one line just entered.
		assertEquals(1, ((ListViewManager) enc.findViewById(R.id.frmEncomendas1_lvwLista))._getRecordCount());

		// Opens the document-handling dialog, where the order is either closed or left open.
		enc.findViewById(R.id.frmEncomendas1_butTrataDoc).performClick();
		Dialog trata = ShadowDialog.getLatestDialog();
		String num = "";
		if (fecha) {
			trata.findViewById(R.id.frmtrataDoc_FechaDoc).performClick();
			it = shadowOf(enc).getNextStartedActivityForResult();
			frmEncomendas1_Ins_Fecha fim = Robolectric.buildActivity(frmEncomendas1_Ins_Fecha.class, it.intent).setup().get();
			AppTeste.Corre(5);
			fim.findViewById(R.id.frmEncomendas1_Ins_Fecha_butContinuar).performClick();
			// Answers up to 100 dialogs, one at a time, until the closing screen finishes.
			for (int i = 0; i < 100 && !fim.isFinishing(); i++) AppTeste.Confirma(1);
			assertEquals(Activity.RESULT_OK, shadowOf(fim).getResultCode());
			shadowOf(enc).receiveResult(it.intent, shadowOf(fim).getResultCode(), shadowOf(fim).getResultIntent());
			// The closing screen returns the new number in its NumGerado extra.
			num = shadowOf(fim).getResultIntent().getStringExtra("NumGerado");
		} else {
			// Leaving the order open returns no number, so num stays "".
			trata.findViewById(R.id.frmtrataDoc_DocAberto).performClick();
		}
		assertTrue(enc.isFinishing());
		// frmEncomendas1 has finished; its result goes back to the list form, which started it.
		shadowOf(m_frm).receiveResult(itEnc.intent, shadowOf(enc).getResultCode(), shadowOf(enc).getResultIntent());
		// The customer picked stays as the list's filter: cleared, all orders show again.
		((CTabPesqClientes) m_frm.findViewById(R.id.frmencomendas_ctabCliente))._Clear();
		AppTeste.Corre(3);
		return num;
	}

	/** The list row of the order with that number ("" = the open one). */
	private int Linha(String num) {
		for (int i = 0; i < m_lista._getRecordCount(); i++)
			if (num.equals(m_lista._getStringColumnValue(i, "Numero"))) return i;
		// Fails the test with the number that was looked for when no row matches.
		throw new AssertionError("encomenda '" + num + "' fora da lista");
	}

	private void Seleciona(int pos) {
		// Clicks the row with a null view and id 0; only the position matters to the list's
		// listener.
		m_lista._getListView().performItemClick(null, pos, 0);
	}
}
