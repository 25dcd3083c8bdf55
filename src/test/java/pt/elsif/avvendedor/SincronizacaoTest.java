/*
 * Drives the app's main menu under Robolectric against a BackOffice server that keeps its data in
 * an SQLite file, then checks both sides. Each test starts with AppTeste.Importa or a
 * launcher-started WMenu, works on the device's company database through short-lived DB_Empresa
 * handles, and reads or changes the back office's data through JDBC. Menu items are clicked
 * through the activity shadow. Dialog messages and visible texts are collected for the assertions,
 * so ShadowDialog.reset() before a click keeps older alerts out of Mensagens(). The helpers at the
 * end issue invoices, clients and receipts the way the app's screens would.
 */
package pt.elsif.avvendedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.text.PDFTextStripper;

import stubs.server.BackOffice;

/**
 * Server synchronisation through the main menu, against the back-office stand-in: the full import
 * (J07), sending the device's documents (J09), the stock top-up (J08) and the report of the
 * attributions the back office could not settle (J10).
 */
@RunWith(RobolectricTestRunner.class)
public class SincronizacaoTest {

	/**
	 * Option-menu item ids passed to shadowOf(menu).clickMenuItem to start the import, the send
	 * and the top-up.
	 */
	private static final int MENU_IMPORTA = 2, MENU_ENVIA = 3, MENU_REFORCO = 4;

	/**
	 * Runs after every test; the reforço test has already stopped the server itself, so stop is
	 * reached a second time there.
	 */
	@After
	public void Termina() {
		// MainMod.dbEmp is the app's shared company handle, which the menu code may leave open;
		// the helpers below only open and close their own DB_Empresa.
		if (MainMod.dbEmp_IsOpen()) MainMod.dbEmp.close();
		BackOffice.stop();
	}

	/** J07: the device's company database holds the seller's data of the back office. */
	@Test
	public void ImportacaoEncheAEmpresaComOsDadosDoVendedor() throws Exception {
		// Importa leaves the company database filled and the menu activity returned for clicking.
		WMenu menu = AppTeste.Importa();
		// The guide's year comes from the back office so the expected menu label can be built from
		// it.
		String ano = Sede("Select Ano from MovCliente Where Tipo='GT1'");

		assertEquals("Distribuidora Exemplo, Lda.", Config("Select NomeEmpresa from Configura Where Activo=1"));
		assertEquals("01", Empresa("Select Vendedor from ConfiguraExportVendedores"));
		// the seller's own and unassigned clients, not those of seller 02
		assertEquals("1000,1001,1002,1003,TPL1,TRANSF", Empresa("Select group_concat(Codigo) from (Select Codigo from Clientes Order by Codigo)"));
		// the van's stock as the back office has it
		assertEquals(Sede("Select group_concat(Codigo||':'||QuantIni||'/'||QuantExiste) from (Select * from ProdutosExistencias Where Localizacao='V01' Order by Codigo)"),
				Empresa("Select group_concat(Codigo||':'||QuantIni||'/'||QuantExiste) from (Select * from ProdutosExistencias Order by Codigo)"));
		// Invoice 00000007 keeps its open balance of 123; the ||'' turns the number into text,
		// giving "123.0".
		assertEquals("123.0", Empresa("Select SaldoDoc||'' from MovCliente Where Tipo='FT1' and Numero='00000007'"));
		// The first guide arrives with its five product lines.
		assertEquals("5", Empresa("Select count(*) from MovProduto Where Tipo='GT1' and Numero='00000001'"));
		// what came from the back office is not sent back
		assertEquals("0", Empresa("Select (Select count(*) from MovCliente Where IfNull(RegistoServer,0)<>1)"
				+ " + (Select count(*) from MovProduto Where IfNull(RegistoServer,0)<>1) + (Select count(*) from Clientes Where IfNull(RegistoServer,0)<>1)"));
		// The collected texts double as the failure message, so a mismatch shows what the menu
		// displayed.
		assertTrue(Textos(menu), Textos(menu).contains("Guia de Transporte : GT1 " + ano + "/00000001"));
		// the back office recorded the import of this device
		assertEquals("1", Sede("Select count(*) from SessoesVendedor Where Operacao='I' and DeviceID='" + MainMod.Device_ID + "'"));
	}

	/**
	 * J07 gates: a device the back office does not know for the seller gets no data; the import
	 * is refused while documents issued on the device have not been sent.
	 */
	@Test
	public void ImportacaoRecusadaAEquipamentoDesconhecidoEComDocumentosPorEnviar() throws Exception {
		// The app has no company database yet, which is why launching the menu below leads into
		// the import.
		Application app = AppTeste.Empresa();
		// With no device registered for any seller, the back office must refuse this one.
		SedeExecuta("Delete from DispositivosVendedor");
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Setting up the launcher activity starts the first import; the later ExisteEmpresa checks
		// are what show whether it got through.
		Robolectric.buildActivity(WMenu.class, launcher).setup();
		AppTeste.Confirma(40);
		assertTrue(Mensagens().toString(), Contem(Mensagens(), "não está registado"));
		assertFalse(MainMod.ExisteEmpresa(app));
		// A refused import leaves no import session behind.
		assertEquals("0", Sede("Select count(*) from SessoesVendedor Where Operacao='I'"));

		// Registering the device for seller 01 lets the second launch complete the import.
		BackOffice.registaDevice("01", MainMod.Device_ID);
		WMenu menu = Robolectric.buildActivity(WMenu.class, launcher).setup().get();
		AppTeste.Confirma(80);
		assertTrue(MainMod.ExisteEmpresa(app));

		// An invoice issued on the device and not sent yet is what blocks the next import.
		String num = Factura("1001", "P003", 3);
		ShadowDialog.reset();
		shadowOf(menu).clickMenuItem(MENU_IMPORTA);
		AppTeste.Confirma(40);
		assertTrue(Mensagens().toString(), Contem(Mensagens(), "Não pode Importar"));
		// The refused import must not wipe the unsent invoice.
		assertEquals("1", Empresa("Select count(*) from MovCliente Where Tipo='FT1' and Numero='" + num + "'"));
		// Only the session from the successful second launch exists, so the refused attempt
		// recorded nothing.
		assertEquals("1", Sede("Select count(*) from SessoesVendedor Where Operacao='I'"));
	}

	/**
	 * J07 warning: the seller's data were last imported on another device that has sent nothing
	 * since; going ahead replaces the device's data with the back office's again.
	 */
	@Test
	public void ReimportacaoAvisaDeOutroEquipamentoESubstituiOsDados() throws Exception {
		WMenu menu = AppTeste.Importa();
		// A local change that only a real replacement of the data can undo.
		Empresa("Update Produtos Set Descricao='alterado' Where Codigo='P001'");
		// A newer import by another device, with no sends after it, triggers the warning.
		SedeExecuta("Insert Into SessoesVendedor (Vendedor, DeviceID, Operacao, DataSys) Values ('01', 'OUTRO0001', 'I', datetime('now'))");
		ShadowDialog.reset();
		shadowOf(menu).clickMenuItem(MENU_IMPORTA);
		AppTeste.Confirma(80);
		assertTrue(Mensagens().toString(), Contem(Mensagens(), "no equipamento OUTRO0001, que ainda não enviou movimentos"));
		// The back office's description is back, which proves the data were replaced.
		assertEquals("Água Mineral 1,5L", Empresa("Select Descricao from Produtos Where Codigo='P001'"));
		// Two sessions for this device: the one from Importa and this reimport.
		assertEquals("2", Sede("Select count(*) from SessoesVendedor Where Operacao='I' and DeviceID='" + MainMod.Device_ID + "'"));
	}

	/**
	 * J09: an invoice issued on the device for a client created there reaches the back office,
	 * the client gets the back office's code on the device and everything is marked sent.
	 */
	@Test
	public void EnvioIntegraDocumentoEClienteNovoEMarcaComoEnviados() throws Exception {
		WMenu menu = AppTeste.Importa();
		// The client gets a provisional code from the device, and the invoice below refers to it.
		String novo = ClienteNovo("Cliente Novo");
		String num = Factura(novo, "P003", 3);
		String ano = Empresa("Select Ano from MovCliente Where Tipo='FT1' and Numero='" + num + "'");
		// The hash is read before sending to check that the back office stores it unchanged.
		String hash = Empresa("Select Hash from MovCliente Where Tipo='FT1' and Numero='" + num + "'");
		assertTrue(hash.length() > 0);

		shadowOf(menu).clickMenuItem(MENU_ENVIA);
		AppTeste.Confirma(60);
		assertTrue(Mensagens().toString(), Contem(Mensagens(), "Envio dos dados concluído com sucesso"));

		String doc = " Where Tipo='FT1' and Numero='" + num + "' and Ano='" + ano + "'";
		// The back office gives the new client its own code, 1005.
		assertEquals("Cliente Novo", Sede("Select Descricao from Clientes Where Codigo='1005'"));
		// The invoice arrives with the client's new code and the device's hash.
		assertEquals("1005|" + hash, Sede("Select Codigo||'|'||Hash from MovCliente" + doc));
		// The lines' Terceiro is also rewritten to 1005.
		assertEquals("P003:3.0:1005", Sede("Select group_concat(Codigo||':'||QuantNormal||':'||Terceiro) from MovProduto" + doc));
		// The van's stock at the back office drops by the sale: 20 − 3 = 17.
		assertEquals("17.0", Sede("Select QuantExiste from ProdutosExistencias Where Codigo='P003' and Localizacao='V01'"));
		// The back office's hash chain for FT1 in that year now ends at this invoice.
		assertEquals(num, Sede("Select UltNum from TipoMovHash Where Tipo='FT1' and Ano='" + ano + "'"));

		// The device takes over the back office's code for the client.
		assertEquals("1005", Empresa("Select Codigo from Clientes Where Descricao='Cliente Novo'"));
		// The header is marked sent (RegistoServer 1) under the new code.
		assertEquals("1005:1", Empresa("Select Codigo||':'||RegistoServer from MovCliente" + doc));
		assertEquals("1005:1", Empresa("Select group_concat(Terceiro||':'||RegistoServer) from MovProduto" + doc));
		// No client is left with a code beginning with NOVO.
		assertEquals("0", Empresa("Select count(*) from Clientes Where Codigo Like 'NOVO%'"));

		// nothing is left to send
		ShadowDialog.reset();
		shadowOf(menu).clickMenuItem(MENU_ENVIA);
		AppTeste.Confirma(20);
		// A second send finds nothing left with RegistoServer other than 1.
		assertTrue(Mensagens().toString(), Contem(Mensagens(), "Não tem nenhum movimento para enviar"));
	}

	/**
	 * J09 rules: an open document blocks the send; what the back office refuses stays unsent on
	 * the device; with the company's lock option a send leaves only the import on the menu.
	 */
	@Test
	public void EnvioRecusadoNaoMarcaNadaEBloqueiaMovimentosDepois() throws Exception {
		WMenu menu = AppTeste.Importa();
		String num = Factura("1002", "P001", 2);
		// A document is built through Doc on its own handle and left unclosed so that it counts as
		// open.
		DB_Empresa db = AbreEmpresa();
		CTabClientes cli = new CTabClientes();
		assertTrue(cli.LoadDB(db, "1002"));
		CTabTipoMov tipo = new CTabTipoMov();
		assertTrue(tipo.LoadDB(db, "FT1"));
		Doc aberto = new Doc(tipo, LocalDate.now().toString(), cli);
		aberto.setDBEmpresa(db);
		// The line is added but the document is not closed, which is what the send must detect.
		assertTrue(aberto.LastErrorMsg, aberto.AddLinhaToDoc("F", AppTeste.LinhaProduto(db, cli, "P002", 1, LocalDate.now().toString()), true, true) > 0);

		shadowOf(menu).clickMenuItem(MENU_ENVIA);
		AppTeste.Confirma(20);
		assertTrue(Mensagens().toString(), Contem(Mensagens(), "tem documentos em aberto"));
		// Closing it now gives a second invoice, num2, which goes into the refused send.
		String num2 = aberto.FechaDocDirecto(menu, db);
		assertTrue(aberto.LastErrorMsg, num2.length() > 0);
		// The handle is closed before the menu sends.
		db.close();

		// the company's lock option, read again by the menu after each send
		Empresa("Update ConfiguraExportVendedores Set BloqMovDepoisTransf=1");
		// A back-office trigger that aborts every MovCliente insert, so the whole send is refused
		// with this text.
		SedeExecuta("Create Trigger Recusa Before Insert On MovCliente Begin Select Raise(Abort, 'Documento recusado pela sede'); End");
		ShadowDialog.reset();
		shadowOf(menu).clickMenuItem(MENU_ENVIA);
		AppTeste.Confirma(60);
		assertTrue(Mensagens().toString(), Contem(Mensagens(), "Documento recusado pela sede"));
		// Neither invoice reached the back office.
		assertEquals("0", Sede("Select count(*) from MovCliente Where Tipo='FT1' and Numero in ('" + num + "','" + num2 + "')"));
		// Both stay unsent on the device; group_concat with ':' gives "0:0".
		assertEquals("0:0", Empresa("Select group_concat(IfNull(RegistoServer,0),':') from MovCliente Where Tipo='FT1' and Numero in ('" + num + "','" + num2 + "')"));
		// The back office's P001 stock is untouched at 48.
		assertEquals("48.0", Sede("Select QuantExiste||'' from ProdutosExistencias Where Codigo='P001' and Localizacao='V01'"));

		// With the trigger gone, the same send goes through.
		SedeExecuta("Drop Trigger Recusa");
		ShadowDialog.reset();
		shadowOf(menu).clickMenuItem(MENU_ENVIA);
		AppTeste.Confirma(60);
		// The lock option adds its message after a successful send.
		assertTrue(Mensagens().toString(), Contem(Mensagens(), MainMod.MsgBloqMovDepoisTransf));
		assertEquals("2", Sede("Select count(*) from MovCliente Where Tipo='FT1' and Numero in ('" + num + "','" + num2 + "')"));
		// Only num sold P001: 48 − 2 = 46; num2 was for P002.
		assertEquals("46.0", Sede("Select QuantExiste||'' from ProdutosExistencias Where Codigo='P001' and Localizacao='V01'"));
		// After the send the option holds -1, which leaves only the import available.
		assertEquals("-1", Empresa("Select BloqMovDepoisTransf from ConfiguraExportVendedores"));
		assertTrue(menu.findViewById(R.id.WMenu_butImportarDados).isShown());
		// The invoicing button is hidden and the import button shows.
		assertFalse(menu.findViewById(R.id.WMenu_butFaturas).isShown());
	}

	/**
	 * J08: what was sold comes back to the van with a new guide; the initial and current
	 * quantities go up by it, and the documents issued on the device stay. After the warning that
	 * another device took the seller's data, Continuar asks with no sales file.
	 */
	@Test
	public void ReforcoSomaAsQuantidadesDaNovaGuia() throws Exception {
		WMenu menu = AppTeste.Importa();
		String num = Factura("1001", "P003", 3);
		// The device starts at 20 for P003; selling 3 lowers only the current quantity.
		assertEquals("20.0/17.0", Empresa("Select QuantIni||'/'||QuantExiste from ProdutosExistencias Where Codigo='P003'"));

		shadowOf(menu).clickMenuItem(MENU_REFORCO);
		AppTeste.Confirma(60);

		// The top-up is guide 00000002, issued by the back office; its year is read there.
		String ano = Sede("Select Ano from MovCliente Where Tipo='GT1' and Numero='00000002'");
		// The guide carries exactly the 3 sold.
		assertEquals("P003:3.0", Sede("Select group_concat(Codigo||':'||QuantNormal) from MovProduto Where Tipo='GT1' and Numero='00000002'"));
		// Both quantities rise by 3: 20 + 3 = 23 and 17 + 3 = 20.
		assertEquals("23.0/20.0", Empresa("Select QuantIni||'/'||QuantExiste from ProdutosExistencias Where Codigo='P003'"));
		// P001 had no sales and stays at 48/48.
		assertEquals("48.0/48.0", Empresa("Select QuantIni||'/'||QuantExiste from ProdutosExistencias Where Codigo='P001'"));
		// The guide's lines arrive on the device already marked as coming from the server.
		assertEquals("P003:3.0:1", Empresa("Select group_concat(Codigo||':'||QuantNormal||':'||RegistoServer) from MovProduto "
				+ "Where Tipo='GT1' and Numero='00000002' and Ano='" + ano + "'"));
		assertEquals("1", Empresa("Select count(*) from MovCliente Where Tipo='GT1' and Numero='00000002' and Ano='" + ano + "'"));
		// The device records the new guide as the last one.
		assertEquals("GT1|00000002|" + ano, Empresa("Select LastGuiaTipo||'|'||LastGuiaNum||'|'||LastGuiaAno from ConfiguraExportVendedores"));
		assertTrue(Textos(menu), Textos(menu).contains("Guia de Transporte : GT1 " + ano + "/00000002"));
		// The top-up leaves the invoice unsent; only the send marks it.
		assertEquals("0", Empresa("Select IfNull(RegistoServer,0) from MovCliente Where Tipo='FT1' and Numero='" + num + "'"));

		// The back office's warning that another device took the seller's data is gone
		// past with no sales file, so it has nothing to top up
		Factura("1002", "P001", 2);
		// A newer import by another device brings back the warning during the top-up.
		SedeExecuta("Insert Into SessoesVendedor (Vendedor, DeviceID, Operacao, DataSys) Values ('01', 'OUTRO0001', 'I', datetime('now'))");
		ShadowDialog.reset();
		shadowOf(menu).clickMenuItem(MENU_REFORCO);
		AppTeste.Confirma(60);
		assertTrue(Mensagens().toString(), Contem(Mensagens(), "no equipamento OUTRO0001"));
		// After the warning the request goes with no sales file, so the back office has nothing to
		// replace.
		assertTrue(Mensagens().toString(), Contem(Mensagens(), "Não há quantidades vendidas que o armazém central possa repor."));
		// No third guide was issued.
		assertEquals("0", Sede("Select count(*) from MovCliente Where Tipo='GT1' and Numero='00000003'"));

		// the next top-up brings only what was sold since: the device still counts the first sale
		SedeExecuta("Delete from SessoesVendedor Where DeviceID='OUTRO0001'");
		shadowOf(menu).clickMenuItem(MENU_REFORCO);
		AppTeste.Confirma(60);
		// Guide 3 brings only the P001 sold since; P003 was settled by guide 2.
		assertEquals("P001:2.0", Sede("Select group_concat(Codigo||':'||QuantNormal) from MovProduto Where Tipo='GT1' and Numero='00000003'"));
		assertEquals("23.0/20.0", Empresa("Select QuantIni||'/'||QuantExiste from ProdutosExistencias Where Codigo='P003'"));
		// P001 goes up by 2: 48 + 2 = 50 and 46 + 2 = 48.
		assertEquals("50.0/48.0", Empresa("Select QuantIni||'/'||QuantExiste from ProdutosExistencias Where Codigo='P001'"));

		// without the service nothing is asked for
		BackOffice.stop();
		ShadowDialog.reset();
		shadowOf(menu).clickMenuItem(MENU_REFORCO);
		AppTeste.Confirma(20);
		assertTrue(Mensagens().toString(), Contem(Mensagens(), "Verifique os parâmetros de Ligação ao servidor"));
		// A failed top-up leaves the quantities as they were.
		assertEquals("23.0/20.0", Empresa("Select QuantIni||'/'||QuantExiste from ProdutosExistencias Where Codigo='P003'"));
	}

	/**
	 * J10: receipts settling more than the back office still has open come back in the send's
	 * report, one line each, which the menu then offers to print.
	 */
	@Test
	public void RelatorioDeAtribuicoesIncompletasImpressoEmPDF() throws Exception {
		WMenu menu = AppTeste.Importa();
		// The invoice's year is needed to target it at the back office and in the receipts.
		String ano = Empresa("Select Ano from MovCliente Where Tipo='FT1' and Numero='00000007'");
		// the office took 103.00 of the invoice meanwhile
		SedeExecuta("Update MovCliente Set SaldoDoc=20 Where Tipo='FT1' and Numero='00000007'");
		// Receipts take the current year, which the expected report lines also use.
		String anoRec = LocalDate.now().toString().substring(0, 4);
		// Two receipts settle 23 and 100, which together clear the device's 123; each is more than
		// the 20 left at the back office.
		Recibo("00000001", anoRec, "1001", "FT1", "00000007", ano, 23);
		Recibo("00000002", anoRec, "1001", "FT1", "00000007", ano, 100);
		// Before any report exists the print button is hidden.
		assertFalse(menu.findViewById(R.id.WMenu_butImpRelatorioAtrib).isShown());

		shadowOf(menu).clickMenuItem(MENU_ENVIA);
		AppTeste.Confirma(60);
		assertTrue(Mensagens().toString(), Contem(Mensagens(), "Consulte o relatório de passagem de atribuições"));
		String[] linhas = {"RE1 " + anoRec + "/00000001: FT1 " + ano + "/00000007 tem saldo 20.00 inferior ao atribuído 23.00",
				"RE1 " + anoRec + "/00000002: FT1 " + ano + "/00000007 tem saldo 20.00 inferior ao atribuído 100.00"};
		// The report is kept in settings as its lines joined by ';'.
		assertEquals(linhas[0] + ";" + linhas[1], SaveSettings.getStringSetting(menu, "UltRelAtrib", ""));
		// The report's date, later expected on the button and in the PDF.
		String data = SaveSettings.getStringSetting(menu, "UltRelAtribData", "");
		// The back office's balance stays at 20, so neither settlement was applied there.
		assertEquals("20.0", Sede("Select SaldoDoc||'' from MovCliente Where Tipo='FT1' and Numero='00000007'"));
		// Even so, both settlement rows are marked sent on the device.
		assertEquals("1:1", Empresa("Select group_concat(RegistoServer,':') from Atribui Where Tipo0='RE1'"));

		EButton but = (EButton) menu.findViewById(R.id.WMenu_butImpRelatorioAtrib);
		assertTrue(but.isShown());
		// The button's caption ends with the report's date.
		assertTrue(but.getText().toString(), but.getText().toString().endsWith(data));
		File pasta = new File(menu.getFilesDir(), "PDF");
		// The files already there are listed so that the PDF made by the click can be told apart.
		List<File> antes = pasta.exists() ? java.util.Arrays.asList(pasta.listFiles()) : new ArrayList<File>();
		but.performClick();
		AppTeste.Corre(30);
		File pdf = null;
		for (File f : pasta.listFiles())
			if (!antes.contains(f)) pdf = f;
		assertNotNull("PDF", pdf);
		// PDFBox needs its resources loaded with a Context before a document can be parsed.
		PDFBoxResourceLoader.init(menu);
		try (PDDocument d = PDDocument.load(pdf)) {
			String texto = new PDFTextStripper().getText(d);
			assertTrue(texto, texto.contains("De " + data));
			// the printer breaks lines at its width, inside words too
			String corrido = texto.replaceAll("\\s+", "");
			// Each expected line is searched with its spaces removed, and the first must come
			// before the second.
			int a = corrido.indexOf(linhas[0].replace(" ", "")), b = corrido.indexOf(linhas[1].replace(" ", ""));
			assertTrue(texto, a >= 0 && b > a);
		}

		// the next full import starts afresh
		shadowOf(menu).clickMenuItem(MENU_IMPORTA);
		// A full import clears the stored report, and the button hides again.
		AppTeste.Confirma(80);
		assertEquals("", SaveSettings.getStringSetting(menu, "UltRelAtrib", ""));
		assertFalse(but.isShown());
	}

	// ------------------------------------------------------------------

	/** Closes an invoice (FT1) of one product line through Doc, as the invoicing screens do. */
	private String Factura(String cliente, String produto, double quant) {
		// Each call opens its own handle and closes it in finally, including when an assertion
		// fails.
		DB_Empresa db = AbreEmpresa();
		try {
			CTabClientes cli = new CTabClientes();
			assertTrue(cli.LoadDB(db, cliente));
			CTabTipoMov tipo = new CTabTipoMov();
			assertTrue(tipo.LoadDB(db, "FT1"));
			Doc doc = new Doc(tipo, LocalDate.now().toString(), cli);
			doc.setDBEmpresa(db);
			// AddLinhaToDoc returns a positive value on success; otherwise LastErrorMsg explains
			// the failure.
			assertTrue(doc.LastErrorMsg, doc.AddLinhaToDoc("F", AppTeste.LinhaProduto(db, cli, produto, quant, LocalDate.now().toString()), true, true) > 0);
			// Closing through FechaDocDirecto gives the invoice number, and an empty string
			// signals failure.
			String num = doc.FechaDocDirecto(RuntimeEnvironment.getApplication(), db);
			assertTrue(doc.LastErrorMsg, num.length() > 0);
			return num;
		} finally {
			db.close();
		}
	}

	/** A client made on the device: provisional code, the template's settings, not yet sent. */
	private String ClienteNovo(String nome) {
		DB_Empresa db = AbreEmpresa();
		try {
			// The next provisional code comes from CTabClientes, so it follows the device's own
			// numbering.
			String codigo = new CTabClientes()._getProximoCodigo(db);
			// Written straight into the table with RegistoServer 0, so the next send picks the
			// client up.
			db.Database().execSQL("Insert Into Clientes (Codigo, Descricao, Contribuinte, Pais, Situacao, Vendedor, PrecoStock, Diversos, DecValor, DecIva, "
					+ "DecDesc, DecMerLin, DecDescLin, DecIvaLin, DecMerGeral, DecDescGeral, DecIvaGeral, DecTotalGeral, RegistoServer) "
					+ "Values (?, ?, '', 'PT', 'A', '01', '1', '', 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 0)", new Object[] {codigo, nome});
			return codigo;
		} finally {
			db.close();
		}
	}

	/** A receipt as frmRecibos_Ins saves it: its header and the settlement of one document. */
	private void Recibo(String num, String ano, String cliente, String tipo1, String num1, String ano1, double valor) {
		DB_Empresa db = AbreEmpresa();
		try {
			String data = LocalDate.now().toString();
			ContentValues v = new ContentValues();
			String tipo = "RE1";
			v.put("Tipo", tipo); v.put("Numero", num); v.put("Ano", ano); v.put("Data", data); v.put("Codigo", cliente);
			// The header carries SaldoDoc 0 and RegistoServer 0, so only the send takes it to the
			// back office.
			v.put("Afecta", "C+"); v.put("Modulo", "CL"); v.put("TipoMovClassifica", "RC"); v.put("Estado", "N");
			v.put("TotalDoc", valor); v.put("SaldoDoc", 0); v.put("Vendedor", "01"); v.put("RegistoServer", 0);
			db.Database().insertOrThrow("MovCliente", null, v);
			v = new ContentValues();
			// The Atribui row links the receipt (Tipo0/Num0/Ano0) to the settled document
			// (Tipo1/Num1/Ano1) for the amount Avalor.
			v.put("Tipo0", tipo); v.put("Num0", num); v.put("Ano0", ano); v.put("Data0", data); v.put("TotalDoc0", valor);
			v.put("Tipo1", tipo1); v.put("Num1", num1); v.put("Ano1", ano1); v.put("TotalDoc1", valor); v.put("SaldoDoc1", valor);
			v.put("Avalor", valor); v.put("CliFor", "C"); v.put("Terceiro", cliente); v.put("Estado", "N"); v.put("RegistoServer", 0);
			db.Database().insertOrThrow("Atribui", null, v);
			// Lowers the settled document's device balance, e.g. 123 − 23 − 100 = 0 after both
			// receipts of the report test.
			db.Database().execSQL("Update MovCliente Set SaldoDoc=SaldoDoc-? Where Tipo=? and Numero=? and Ano=?", new Object[] {valor, tipo1, num1, ano1});
		} finally {
			db.close();
		}
	}

	/**
	 * A new open handle on the company database each call; the caller must close it.
	 */
	private static DB_Empresa AbreEmpresa() {
		DB_Empresa db = new DB_Empresa(RuntimeEnvironment.getApplication(), MainMod.DB_EmpresaName);
		db.open();
		return db;
	}

	/** One value of the device's company database (or runs the statement). */
	private static String Empresa(String sql) {
		DB_Empresa db = AbreEmpresa();
		try {
			if (!sql.startsWith("Select")) {
				db.Database().execSQL(sql);
				return "";
			}
			Cursor c = db.Database().rawQuery(sql, null);
			// Returns the first column of the first row, or null when there are no rows.
			String v = c.moveToFirst() ? c.getString(0) : null;
			c.close();
			return v;
		} finally {
			db.close();
		}
	}

	/**
	 * Reads one value from the app's configuration database in the same way as Empresa.
	 */
	private static String Config(String sql) {
		DB_Config db = new DB_Config(RuntimeEnvironment.getApplication(), MainMod.DB_ConfigName);
		db.open();
		try {
			Cursor c = db.Database().rawQuery(sql, null);
			String v = c.moveToFirst() ? c.getString(0) : null;
			c.close();
			return v;
		} finally {
			db.close();
		}
	}

	/** One value of the back office's database. */
	private static String Sede(String sql) throws Exception {
		// Each call opens a new JDBC connection to backoffice.db in the server's folder, and
		// try-with-resources closes it.
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + new File(BackOffice.pasta(), "backoffice.db").getAbsolutePath());
				Statement s = c.createStatement(); ResultSet r = s.executeQuery(sql)) {
			// Null when the query returns no rows.
			return r.next() ? r.getString(1) : null;
		}
	}

	/**
	 * Runs an update or DDL statement against the back office's database on a connection of its
	 * own.
	 */
	private static void SedeExecuta(String sql) throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + new File(BackOffice.pasta(), "backoffice.db").getAbsolutePath());
				Statement s = c.createStatement()) {
			s.executeUpdate(sql);
		}
	}

	/** Messages of every alert shown since the last ShadowDialog.reset(). */
	private static List<String> Mensagens() {
		List<String> l = new ArrayList<String>();
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog) l.add(String.valueOf(shadowOf((AlertDialog) d).getMessage()));
		return l;
	}

	/**
	 * True when any message contains the text as a substring.
	 */
	private static boolean Contem(List<String> l, String texto) {
		for (String s : l)
			if (s.contains(texto)) return true;
		return false;
	}

	/**
	 * Collects the text of every visible TextView under the window's decor view, one per line.
	 */
	private static String Textos(WMenu menu) {
		StringBuilder sb = new StringBuilder();
		Textos(menu.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void Textos(View v, StringBuilder sb) {
		// An invisible or gone view ends the walk, so its whole subtree is left out.
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) Textos(((android.view.ViewGroup) v).getChildAt(i), sb);
	}
}
