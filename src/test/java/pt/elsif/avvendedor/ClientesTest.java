/*
 * Drives the customer screens under Robolectric against the stub back office. Each test imports
 * the data from the menu, opens the customer list and, from it, the customer form, then checks
 * what the screens show and what is written to the company database. Robolectric starts no
 * activity by itself, so AbreClientes and Ficha click the button, take the intent it queued and
 * build the activity from it. Ficha also keeps that intent in s_pedido, so a test can hand the
 * form's result back to the list with receiveResult. Escolhe and Botao work the lookup pickers by
 * finding their title button and then the row with the wanted code.
 */
package pt.elsif.avvendedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.BackOffice;

/**
 * Customers (J34-J38): the list and its search, a new customer with the taxpayer check, editing
 * and viewing, contacting, and adding a postal code from the picker.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientesTest {

	/**
	 * Runs after every test, pass or fail, so no test leaves the stub back office running for the
	 * next one.
	 */
	@After
	public void Para() {
		BackOffice.stop();
	}

	/** J34: the menu opens the customer list; a search by name narrows it and Refresh undoes it. */
	@Test
	public void ListaEPesquisaClientes() throws Exception {
		WMenu menu = AppTeste.Importa();
		frmClientes lista = AbreClientes(menu);
		// The unfiltered count is kept so the refresh at the end can be checked against it; more
		// than two rows are needed so each single-row search below really narrows the list.
		int todos = lista.m_lvwTabela._getRecordCount();
		assertTrue(todos > 2);
		assertEquals(0, lista.m_lvwTabela._getSelectedRecordIndex());
		// The description search for this word leaves one row, customer 1002; the taxpayer search
		// after it leaves only 1003, so each search runs over the whole table and not over the
		// previous result.
		Pesquisa(lista, "avenida", R.id.frmclientes_pesquisar_butDescricao);
		assertEquals(1, lista.m_lvwTabela._getRecordCount());
		assertEquals("1002", lista.m_lvwTabela._getStringColumnValue(0, "Codigo"));
		Pesquisa(lista, "5101", R.id.frmclientes_pesquisar_butContribuinte);
		assertEquals(1, lista.m_lvwTabela._getRecordCount());
		assertEquals("1003", lista.m_lvwTabela._getStringColumnValue(0, "Codigo"));
		// Refresh drops the filter: the count goes back to the one taken at the start.
		lista.findViewById(R.id.frmclientes_butRefresh).performClick();
		AppTeste.Corre(3);
		assertEquals(todos, lista.m_lvwTabela._getRecordCount());
	}

	/**
	 * Opens the search dialog, types the text and presses the chosen field's button (description
	 * or taxpayer); the dialog has to be closed once the search has run.
	 */
	private static void Pesquisa(frmClientes lista, String texto, int botao) throws Exception {
		lista.findViewById(R.id.frmclientes_butPesquisar).performClick();
		// The latest dialog is the search dialog only because the click above was the last to open
		// one.
		Dialog d = ShadowDialog.getLatestDialog();
		((TextView) d.findViewById(R.id.frmclientes_pesquisar_txtPesquisa)).setText(texto);
		d.findViewById(botao).performClick();
		AppTeste.Corre(3);
		assertFalse(d.isShowing());
	}

	/**
	 * J35: a new customer gets the next NOVO code; a wrong taxpayer number is caught first.
	 * Without a template it computes with the company's 2 decimals: its invoice keeps the cents.
	 */
	@Test
	public void CriaCliente() throws Exception {
		WMenu menu = AppTeste.Importa();
		frmClientes lista = AbreClientes(menu);
		frmClientes_Ins ins = Ficha(lista, R.id.frmclientes_butAdicionar);
		// The proposed code is the NOVO prefix with its counter padded to seven digits, here at 1.
		assertEquals("NOVO0000001", ins.txtCodigo.getText().toString());
		// The company's 2 decimals and Normal rounding in every pair.
		for (EMaisMenos dec : new EMaisMenos[]{ins.eintDecValor, ins.eintDecIva, ins.eintDecDesc, ins.eintDecMerLin, ins.eintDecDescLin,
				ins.eintDecIvaLin, ins.eintDecMerGeral, ins.eintDecDescGeral, ins.eintDecIvaGeral, ins.eintDecTotalGeral})
			assertEquals(2, dec._getValor(), 0);
		for (Esel arre : new Esel[]{ins.eselArreValor, ins.eselArreIva, ins.eselArreDesc, ins.eselArreMerLin, ins.eselArreDescLin,
				ins.eseLArreIvaLin, ins.eselArreMerGeral, ins.eselArreDescGeral, ins.eselArreIvaGeral, ins.eselArreTotalGeral})
			assertEquals("0", arre._getChave());
		ins.txtDescricao.setText("Minimercado Estrela");
		ins.txtContribuinte.setText("123456780");
		// Escolhe picks by code in the lookup's list; choosing the postal code also brings its
		// locality, which the database check below reads as Porto.
		Escolhe(ins.ctabPostal, "4000-001");
		ins.txtRua.setText("Rua das Estrelas");
		ins.txtPolicia.setText("12");
		ins.txtMorada.setText("Rua das Estrelas, 12");
		Escolhe(ins.ctabSituacao, "A");
		Escolhe(ins.ctabGrupo, "RET");
		Escolhe(ins.ctabFamilia, "GER");
		Escolhe(ins.ctabSubFamilia, "GER");
		Escolhe(ins.ctabVendedor, "01");
		// The first save has to stop on the taxpayer check: 123456780 fails its check digit, as
		// the message says, while 123456789 below passes.
		ins.butGravar.performClick();
		AppTeste.Corre(2);
		assertEquals("O número de contribuinte 123456780 é inválido (dígito de controlo).", RecibosTest.Mensagem());
		// The negative button closes the warning and leaves the form open for the correction, as
		// isFinishing shows.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppTeste.Corre(2);
		assertFalse(ins.isFinishing());
		ins.txtContribuinte.setText("123456789");
		ins.butGravar.performClick();
		AppTeste.Corre(5);
		assertTrue(ins.isFinishing());
		// A successful save ends the form with result code 1, and the same code goes back to the
		// list with the intent Ficha kept, so the list reloads and selects the new row.
		assertEquals(1, shadowOf(ins).getResultCode());
		shadowOf(lista).receiveResult(s_pedido, 1, null);
		AppTeste.Corre(3);

		DB_Empresa dbe = RecibosTest.Abre(lista);
		// IfNull maps a missing RegistoServer to 0, so the last column reads "0" both when it is
		// null and when it is zero.
		String[] c = RecibosTest.Linha(dbe, "Select Descricao, Contribuinte, CodPost, Local, Vendedor, Diversos, IfNull(RegistoServer,0) From Clientes Where Codigo='NOVO0000001'");
		dbe.close();
		assertNotNull(c);
		assertEquals("Minimercado Estrela", c[0]);
		assertEquals("123456789", c[1]);
		assertEquals("4000-001", c[2]);
		assertEquals("Porto", c[3]);
		assertEquals("01", c[4]);
		assertEquals("0", c[5]);
		assertEquals("0", c[6]);
		// After the reload, the row the list has selected is the new customer.
		int n = lista.m_lvwTabela._getSelectedRecordIndex();
		assertEquals("NOVO0000001", lista.m_lvwTabela._getStringColumnValue(n, "Codigo"));
		// 5 x 3.20 + 23 % VAT, in cents
		String num = AppTeste.FechaDocumento(menu, "FT1", "NOVO0000001", "P003", 5);
		// 5 × 3.20 is 16.00 and 23 % of it is 3.68, giving 19.68; with 2 decimals nothing is cut
		// from the cents.
		assertEquals("19.68", AppTeste.Consulta(menu, "Select TotalDoc from MovCliente Where Tipo='FT1' and Numero=?", num));
	}

	/**
	 * J36: a customer from the back office opens for viewing only, its taxpayer number locked as
	 * it has movements; one made on the device is edited and saved. Without access to the file no
	 * customer opens.
	 */
	@Test
	public void AlteraOuConsultaCliente() throws Exception {
		WMenu menu = AppTeste.Importa();
		MainMod.MsgAvisoAlteraClientesServer = false;
		frmClientes lista = AbreClientes(menu);
		// Customer 1001 comes from the imported back-office data, so its form opens for viewing: a
		// warning, Save hidden and the taxpayer field disabled.
		RecibosTest.ClicaLinha(lista.m_lvwTabela, "Codigo", "1001");
		frmClientes_Ins ins = Ficha(lista, R.id.frmclientes_butAlterar);
		assertEquals("Mercearia Central, Lda.", ins.txtDescricao.getText().toString());
		assertTrue(RecibosTest.Mensagem().startsWith("Apenas pode alterar clientes criados no dispositivo"));
		assertEquals(View.INVISIBLE, ins.butGravar.getVisibility());
		assertFalse(ins.txtContribuinte.isEnabled());
		// Cancel closes this form before the device-made customer is inserted.
		ins.butCancelar.performClick();

		DB_Empresa dbe = RecibosTest.Abre(lista);
		// The inserted row stands for a customer made on the device, with a NOVO code and
		// RegistoServer 0; the list shows it only after the Refresh below.
		dbe.Database().execSQL("Insert Into Clientes (Codigo, Descricao, Morada, Rua, Policia, Local, CodPost, Distrito, Pais, Contribuinte, Telefone,"
				+ " Situacao, Grupo, Familia, SubFamilia, Vendedor, PagaComo, Diversos, RGPD, RegistoServer, DataCriacao) Values ('NOVO0000001', 'Quiosque Central',"
				+ " 'Praça Nova, 1', 'Praça Nova', '1', 'Lisboa', '1000-001', 'Lisboa', 'PT', '123456789', '210000009', 'A', 'RET', 'GER', 'GER', '01', 'NU', '0', 0, 0, '2025-03-01')");
		dbe.close();
		lista.findViewById(R.id.frmclientes_butRefresh).performClick();
		AppTeste.Corre(3);
		RecibosTest.ClicaLinha(lista.m_lvwTabela, "Codigo", "NOVO0000001");
		ins = Ficha(lista, R.id.frmclientes_butAlterar);
		assertEquals(View.VISIBLE, ins.butGravar.getVisibility());
		assertTrue(ins.txtContribuinte.isEnabled());
		ins.txtTelefone.setText("219999999");
		// Only the phone changes; the count query afterwards shows that the save kept the
		// description and the creation date.
		ins.butGravar.performClick();
		AppTeste.Corre(5);
		assertTrue(ins.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(ins).getResultCode());
		// RESULT_OK goes back with the intent Ficha kept, so the list reloads and keeps the edited
		// customer selected, now with the new phone.
		shadowOf(lista).receiveResult(s_pedido, Activity.RESULT_OK, null);
		AppTeste.Corre(2);
		int n = lista.m_lvwTabela._getSelectedRecordIndex();
		assertEquals("NOVO0000001", lista.m_lvwTabela._getStringColumnValue(n, "Codigo"));
		assertEquals("219999999", lista.m_lvwTabela._getStringColumnValue(n, "Telefone"));
		dbe = RecibosTest.Abre(lista);
		assertEquals("1", RecibosTest.Linha(dbe, "Select Count(*) From Clientes Where Codigo='NOVO0000001' and Telefone='219999999' and Descricao='Quiosque Central' and DataCriacao='2025-03-01'")[0]);
		dbe.close();

		// With AcessoFichaCliente at 0, the edit button only shows the denial message and starts
		// no activity, which the null next-started intent confirms.
		MainMod.config_ExportVendedores.AcessoFichaCliente = 0;
		lista.findViewById(R.id.frmclientes_butAlterar).performClick();
		assertEquals("Acesso negado à ficha de cliente !", RecibosTest.Mensagem());
		assertEquals(null, shadowOf(lista).getNextStartedActivityForResult());
	}

	/** J37: from the customer's file the site opens in a browser and an e-mail goes to the customer. */
	@Test
	public void ContactaCliente() throws Exception {
		WMenu menu = AppTeste.Importa();
		frmClientes lista = AbreClientes(menu);
		RecibosTest.ClicaLinha(lista.m_lvwTabela, "Codigo", "1001");
		frmClientes_Ins ins = Ficha(lista, R.id.frmclientes_butAlterar);
		ins.txtSite.setText("www.mercearia-central.pt");
		ins.butSite.performClick();
		Intent site = shadowOf(ins).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals("https://www.mercearia-central.pt", site.getDataString());
		// The e-mail goes through a chooser: the ACTION_SEND intent is wrapped in EXTRA_INTENT,
		// and its first recipient is the customer's stored address.
		ins.butEmail.performClick();
		Intent escolha = shadowOf(ins).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, escolha.getAction());
		Intent mail = escolha.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("mercearia@exemplo.pt", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	/**
	 * J38: a postal code missing from the list is added from the picker (not without its name),
	 * becomes the chosen one and fills the empty address fields.
	 */
	@Test
	public void AdicionaCodigoPostal() throws Exception {
		WMenu menu = AppTeste.Importa();
		frmClientes lista = AbreClientes(menu);
		frmClientes_Ins ins = Ficha(lista, R.id.frmclientes_butAdicionar);
		// Botao finds the postal picker's title button; the add button in the picker then opens
		// the new-code dialog.
		Botao(ins.ctabPostal).performClick();
		AppTeste.Corre(3);
		ShadowDialog.getLatestDialog().findViewById(R.id.ctab_adicionar).performClick();
		Dialog add = ShadowDialog.getLatestDialog();
		((TextView) add.findViewById(R.id.ctabPostal_txtCodigo)).setText("2000-001");
		// A code with no description is refused with a message, and the dialog stays open for the
		// other fields.
		add.findViewById(R.id.ctabPostal_butGravar).performClick();
		assertEquals("Tem que preencher a descrição!", RecibosTest.Mensagem());
		((TextView) add.findViewById(R.id.ctabPostal_txtDescricao)).setText("Santarém");
		((TextView) add.findViewById(R.id.ctabPostal_txtRua)).setText("Largo do Município");
		((TextView) add.findViewById(R.id.ctabPostal_txtDistrito)).setText("Santarém");
		add.findViewById(R.id.ctabPostal_butGravar).performClick();
		assertEquals("Confirma a criação do código postal?", RecibosTest.Mensagem());
		// Confirma accepts the creation question; the dialog then closes and the new code becomes
		// the picker's choice, filling the locality, street and district of the still empty form.
		AppTeste.Confirma(2);
		assertFalse(add.isShowing());
		assertEquals("2000-001", ins.ctabPostal._getConteudo().Codigo);
		assertEquals("Santarém", ins.txtLocal.getText().toString());
		assertEquals("Largo do Município", ins.txtRua.getText().toString());
		assertEquals("Santarém", ins.txtDistrito.getText().toString());
		DB_Empresa dbe = RecibosTest.Abre(lista);
		String[] p = RecibosTest.Linha(dbe, "Select Descricao, Rua, Distrito, Utilizador From TabPostal Where Codigo='2000-001'");
		dbe.close();
		assertEquals("Santarém", p[0]);
		assertEquals("Largo do Município", p[1]);
		// The new row records the user who created it, VEND01.
		assertEquals("VEND01", p[3]);
	}

	/**
	 * Clicks the menu's Customers button and builds the list activity from the intent that click
	 * queued.
	 */
	static frmClientes AbreClientes(WMenu menu) throws Exception {
		menu.findViewById(R.id.WMenu_butClientes).performClick();
		Intent i = shadowOf(menu).getNextStartedActivityForResult().intent;
		frmClientes lista = Robolectric.buildActivity(frmClientes.class, i).setup().get();
		AppTeste.Corre(3);
		return lista;
	}

	/**
	 * The intent of the last form Ficha opened; it is shared by all tests and must be used before
	 * another Ficha call replaces it.
	 */
	static Intent s_pedido;

	/**
	 * Opens the form through the given list button (Adicionar or Alterar), keeps its intent in
	 * s_pedido for a later receiveResult, and gives it AppTeste.Corre(3) before returning.
	 */
	static frmClientes_Ins Ficha(frmClientes lista, int botao) throws Exception {
		lista.findViewById(botao).performClick();
		s_pedido = shadowOf(lista).getNextStartedActivityForResult().intent;
		frmClientes_Ins ins = Robolectric.buildActivity(frmClientes_Ins.class, s_pedido).setup().get();
		AppTeste.Corre(3);
		return ins;
	}

	/** Taps a picker, goes to its full list when it opens on the letters, and taps the code's row. */
	static void Escolhe(View pesq, String codigo) throws Exception {
		Botao((ViewGroup) pesq).performClick();
		AppTeste.Corre(3);
		Dialog d = ShadowDialog.getLatestDialog();
		View back = d.findViewById(R.id.ctab_back);
		// A visible back button means the picker opened on its letters; the null check covers
		// pickers that have no such button.
		if (back != null && back.getVisibility() == View.VISIBLE) {
			back.performClick();
			AppTeste.Corre(3);
		}
		// The latest dialog is fetched again after the optional back click, and the row whose
		// Codigo equals the code is clicked.
		RecibosTest.ClicaLinha((ListViewManager) ShadowDialog.getLatestDialog().findViewById(R.id.ctab_lvwtabela), "Codigo", codigo);
		AppTeste.Corre(1);
	}

	/** The picker's title button: the first button inside it. */
	private static View Botao(ViewGroup g) {
		// Searches the children depth-first: the first EButton found at any depth is returned, and
		// null when the group holds none.
		for (int k = 0; k < g.getChildCount(); k++) {
			View v = g.getChildAt(k);
			if (v instanceof EButton) return v;
			if (v instanceof ViewGroup) {
				View b = Botao((ViewGroup) v);
				if (b != null) return b;
			}
		}
		return null;
	}
}
