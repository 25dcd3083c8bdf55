/*
 * Drives the invoicing screens end to end under Robolectric. Each test imports from the stub back
 * office, opens a document type for a customer through AppTeste and enters lines. It then checks
 * the screens, the company database and, where printing is on, the PDF the app writes.
 * AbreDocumento keeps the type screen and the lines screen's intent in fields, and Fecha needs
 * both: it works the closing screen and passes results by hand from the closing screen to the
 * lines screen and on to the type screen, which prints. Fim stops the back office and resets the
 * static settings the tests change.
 */
package pt.elsif.avvendedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.BackOffice;

/**
 * The classic invoicing screens after the document's lines are in: discounts on all lines,
 * lines imported from other documents, discarding, closing (number, signature, PDF), the
 * simplified-invoice limit, and the touch-screen invoicing.
 */
@RunWith(RobolectricTestRunner.class)
public class FaturacaoDocTest {

	/**
	 * The menu each test starts from; UltimoPDF looks for PDFs in its files folder.
	 */
	private WMenu m_menu;
	/**
	 * Set by AbreDocumento; Fecha sends the lines screen's result back to it.
	 */
	private frmFacturaCli0 m_f0;
	/**
	 * The intent the lines screen was built from; Fecha gives it back to m_f0 with receiveResult.
	 */
	private Intent m_iF1;

	@After
	public void Fim() {
		// The static MainMod settings outlive a test in the same JVM, hence the resets below.
		BackOffice.stop();
		// Settings some tests change in memory, back as a fresh start has them.
		MainMod.config_UtilConfGeral = new CTabUtilConfGeral();
		MainMod.config_ImpFatura = 0;
	}

	@Test
	public void FechoDaFaturaNumeraAssinaEImprimePDF() throws Exception {
		m_menu = AppTeste.Importa();
		// Configurações: "Imprimir faturas" ticked (Configura.ImpFatura, as WMenu loads it).
		MainMod.config_ImpFatura = 1;
		frmFacturaCli1 f1 = AbreDocumento("FT1", "1001");
		AppTeste.LancaLinha(f1, "P002", 3);
		AppTeste.LancaLinha(f1, "P003", 2);
		assertEquals(2, f1.lvwLista._getCheckedCount());

		// With null, Fecha presses Continuar straight away; it returns the closing screen's result
		// intent, which holds the generated type, number and year.
		Intent ret = Fecha(f1, null);
		String num = ret.getStringExtra("NumGerado");
		String ano = ret.getStringExtra("AnoGerado");
		assertEquals("FT1", ret.getStringExtra("TipoGerado"));

		// The next number of the series, the customer, the lines' total, all lines closed.
		DB_Empresa db = AppTeste.BaseEmpresa(m_menu);
		// The hash of the series' previous document in the same year, which the new signature must
		// be chained to; IfNull turns a missing hash into an empty string.
		String anterior = AppTeste.Valor(db, "Select IfNull(Hash,'') from MovCliente Where Tipo='FT1' and Ano=? and Numero<? Order By Numero Desc Limit 1", ano, num);
		Cursor c = db.Database().rawQuery("Select * from MovCliente Where Tipo='FT1' and Numero=? and Ano=?", new String[] {num, ano});
		assertTrue(c.moveToFirst());
		// The highest of the other numbers must equal num - 1 padded to 8 digits, so the new
		// number follows directly: num 00000007 needs 00000006 as the previous highest.
		assertEquals(AppTeste.Valor(db, "Select printf('%08d', Max(Numero)) from MovCliente Where Tipo='FT1' and Ano=? and Numero<>?", ano, num),
				String.format("%08d", Integer.parseInt(num) - 1));
		assertEquals("1001", Txt(c, "Codigo"));
		// 3 × 0.65 + 2 × 3.20 is 8.35 net, and 23 % VAT on both lines makes 10.2705, so 10.27.
		assertEquals(10.27, Num(c, "TotalDoc"), 0.001);
		String hash = Txt(c, "Hash");
		String qr = Txt(c, "QRCode");
		// Signed with the back office's key (the one GetDevK brought), chained to the series' last hash.
		assertTrue(Verifica(ChavePublicaSede(), Txt(c, "Data") + ";" + Txt(c, "DataSys").replace(' ', 'T') + ";" + Txt(c, "NumDocAT") + ";"
				+ String.format(java.util.Locale.US, "%.2f", Num(c, "TotalDoc") + Num(c, "ValorIRS")) + ";" + anterior, hash));
		// The certification note starts with the hash's characters at positions 0, 10, 20 and 30.
		assertEquals("" + hash.charAt(0) + hash.charAt(10) + hash.charAt(20) + hash.charAt(30) + "-Processado por programa certificado n.º 9999/AT",
				Txt(c, "NotaCertificacao"));
		c.close();
		// No FT1 line is left open, and the two lines entered here now belong to the closed
		// document.
		assertEquals("0", AppTeste.Valor(db, "Select Count(*) from MovProduto Where Tipo='FT1' and Fechado='N'"));
		assertEquals("2", AppTeste.Valor(db, "Select Count(*) from MovProduto Where Tipo='FT1' and Numero=? and Ano=? and Fechado='S'", num, ano));
		db.close();

		// frmFacturaCli0 printed it with the PDF model.
		String pdf = TextoPDF();
		// The printed title is the type followed by year/number.
		assertTrue(pdf, pdf.contains("FT1 " + ano + "/" + num));
		assertTrue(pdf, pdf.contains("Mercearia Central, Lda."));
		assertTrue(pdf, pdf.contains("Refrigerante Cola 33cl"));
		assertTrue(pdf, pdf.contains("Cafe Torrado Moido 250g"));
		assertTrue(pdf, pdf.contains("10.27"));
		// Its QR code is drawn: the image reads back as the QR text kept for the invoice.
		assertEquals(Arrays.asList(qr), AppTeste.QRCodesPDF(UltimoPDF()));
	}

	/** 1 x 1.05 + 23 % (1.2915) is 1.30 "Por excesso" and 1.29 "Por defeito". */
	@Test
	public void TotalArredondadoComoOClienteIndica() throws Exception {
		m_menu = AppTeste.Importa();
		AppTeste.Executa(m_menu, "Update Produtos Set PrecoVenda1=1.05 Where Codigo='P002'");
		// Every pair of 1001 "Por excesso", of 1002 "Por defeito".
		String arre = "Update Clientes Set ArreValor=%1$d, ArreIva=%1$d, ArreDesc=%1$d, ArreMerLin=%1$d, ArreDescLin=%1$d, ArreIvaLin=%1$d,"
				+ " ArreMerGeral=%1$d, ArreDescGeral=%1$d, ArreIvaGeral=%1$d, ArreTotalGeral=%1$d Where Codigo='%2$s'";
		AppTeste.Executa(m_menu, String.format(arre, 1, "1001"));
		AppTeste.Executa(m_menu, String.format(arre, 2, "1002"));
		// FechaDocumento runs a whole one-line document and returns its number, which the TotalDoc
		// query then reads back.
		String num = AppTeste.FechaDocumento(m_menu, "FT1", "1001", "P002", 1);
		assertEquals(1.30, AppTeste.Numero(m_menu, "Select TotalDoc from MovCliente Where Tipo='FT1' and Numero=?", num), 0.001);
		num = AppTeste.FechaDocumento(m_menu, "FT1", "1002", "P002", 1);
		assertEquals(1.29, AppTeste.Numero(m_menu, "Select TotalDoc from MovCliente Where Tipo='FT1' and Numero=?", num), 0.001);
	}

	/**
	 * The final consumer's invoice-receipt, the NIF of customer 1001 picked in the taxpayer search with
	 * "Carregar dados" ticked: when the seller agrees to move the lines, the document is 1001's.
	 */
	@Test
	public void FaturaPassaParaOClienteDoContribuinteEscolhido() throws Exception {
		m_menu = AppTeste.Importa();
		frmFacturaCli1 f1 = AbreDocumento("FR1", "1000");
		AppTeste.LancaLinha(f1, "P002", 1);
		// The Ecra runs on the closing screen in place of a plain Continuar.
		Intent ret = Fecha(f1, new Ecra() {
			public void Faz(frmFacturaCli1_Ins_Fecha fecha) throws Exception {
				fecha.m_chkCarregaDadosUltMov.setChecked(true);
				// The NIF is searched with "Carregar dados" ticked, and the first match is
				// selected.
				fecha.m_txtContribuinte.setText("501234560");
				fecha.m_butPesqContribs.performClick();
				AppTeste.Corre(5);
				// performItemClick on position 0 picks the first row of the taxpayer results.
				fecha.m_lvwContribuintes._getListView().performItemClick(null, 0, 0);
				fecha.m_butSelecionar.performClick();
				// Copy to the unloading place, and move the lines to that customer: yes to both.
				AppTeste.Confirma(10);
				// After both confirmations, the name field shows customer 1001's name, loaded from
				// the NIF.
				assertEquals("Mercearia Central, Lda.", fecha.m_txtNome.getText().toString());
				fecha.m_butCopiarDadosCliente2Descarga.performClick();
				AppTeste.Confirma(2);
				fecha.m_butContinuar.performClick();
			}
		});
		// The saved document's customer is 1001 and not 1000, so the lines moved.
		assertEquals("1001", AppTeste.Consulta(m_menu, "Select Codigo from MovCliente Where Tipo='FR1' and Numero=?", ret.getStringExtra("NumGerado")));
	}

	/** From the menu's Faturação button: type option, customer, Lançamentos. */
	private frmFacturaCli1 AbreDocumento(String tipo, String cliente) throws Exception {
		// Keeps the type screen and the lines screen's intent in fields; Fecha needs both, so a
		// document closed with Fecha has to be opened here.
		m_f0 = AppTeste.EscolheDocumento(m_menu, tipo, cliente);
		frmFacturaCli1 f1 = AppTeste.AbreLancamentos(m_f0);
		m_iF1 = f1.getIntent();
		return f1;
	}

	@Test
	public void DescontosIguaisEmTodasAsLinhasSoNosPermitidos() throws Exception {
		m_menu = AppTeste.Importa();
		frmFacturaCli1 f1 = AbreDocumento("FT1", "1001");
		AppTeste.LancaLinha(f1, "P002", 3);
		AppTeste.LancaLinha(f1, "P003", 2);

		// Opens the dialog that applies the same discounts to every open line.
		f1.butDescValor.performClick();
		// VEND01 may change discounts 1 and 2, not 3 (UtilConfGeral.ParaDesc1..3).
		assertTrue(f1.evalDesc1.isEnabled());
		assertTrue(f1.evalDesc2.isEnabled());
		assertFalse(f1.evalDesc3.isEnabled());
		View processar = f1.m_dialog_desclin.findViewById(R.id.frmFacturaCli1_Ins_DescLin_butProcessar);
		// Processing 120 % and confirming leaves no open line with a discount 1.
		f1.evalDesc1._setValor(120);
		processar.performClick();
		AppTeste.Confirma(3);
		assertEquals("0", AppTeste.Valor(f1.m_dbe, "Select Count(*) from MovProduto Where Tipo='FT1' and Fechado='N' and DescontoPer1<>0"));

		f1.evalDesc1._setValor(10);
		f1.evalDesc2._setValor(5);
		processar.performClick();
		AppTeste.Corre(10);
		// Each line: 10% then 5% on what is left, VAT on the net value; the screen's totals follow.
		DB_Empresa db = AppTeste.BaseEmpresa(m_menu);
		Cursor c = db.Database().rawQuery("Select * from MovProduto Where Tipo='FT1' and Fechado='N' Order By Codigo", null);
		// For P002 (3 × 0.65 = 1.95), 10 % is 0.195 and then 5 % of 1.755 is 0.088, together 0.28;
		// VAT on the net 1.67 is 0.38. For P003 (6.40), 0.64 + 0.288 make 0.93, and VAT on 5.47 is
		// 1.26.
		double[][] esperado = {{0.28, 0.38}, {0.93, 1.26}};
		for (double[] e : esperado) {
			assertTrue(c.moveToNext());
			assertEquals(10, Num(c, "DescontoPer1"), 0.001);
			assertEquals(5, Num(c, "DescontoPer2"), 0.001);
			assertEquals(0, Num(c, "DescontoPer3"), 0.001);
			assertEquals(e[0], Num(c, "TotalDesconto"), 0.001);
			assertEquals(e[1], Num(c, "ValorIva"), 0.001);
		}
		c.close();
		db.close();
		// Discounts are 0.28 + 0.93 = 1.21; the net 7.14 plus VAT 1.64 gives 8.78.
		assertEquals("1.21", f1.lblTotalDesc.getText().toString());
		assertEquals("8.78", f1.lblValorTotal.getText().toString());

		// A line with a discount 1 of its own: that field is left out, and Process keeps each
		// line's discount 1.
		AppTeste.Executa(m_menu, "Update MovProduto Set DescontoPer1=20 Where Tipo='FT1' and Fechado='N' and Codigo='P003'");
		AppTeste.LancaLinha(f1, "P001", 1);
		f1.butDescValor.performClick();
		assertFalse(f1.evalDesc1.isEnabled());
		f1.m_dialog_desclin.findViewById(R.id.frmFacturaCli1_Ins_DescLin_butProcessar).performClick();
		AppTeste.Corre(10);
		// Ordered by code: P001 keeps 0, P002 its earlier 10 and P003 its own 20, so Processar did
		// not overwrite them.
		assertEquals("0.0|10.0|20.0", AppTeste.Consulta(m_menu, "Select Group_Concat(DescontoPer1, '|') from (Select DescontoPer1 from MovProduto Where Tipo='FT1' and Fechado='N' Order By Codigo)"));
	}

	@Test
	public void EliminaLinhaRepoeStockEAnulaOuDeixaAberto() throws Exception {
		m_menu = AppTeste.Importa();
		frmFacturaCli1 f1 = AbreDocumento("FT1", "1001");
		AppTeste.LancaLinha(f1, "P002", 3);
		AppTeste.LancaLinha(f1, "P003", 2);
		DB_Empresa db = AppTeste.BaseEmpresa(m_menu);
		// This is P002's stock with 3 taken by the line; deleting the line brings it back to 72.
		assertEquals(69, Existe(db, "P002"), 0.001);

		// Selects the P002 row, since the delete button acts on the selection.
		for (int i = 0; i < f1.lvwLista._getRecordCount(); i++)
			if (f1.lvwLista._getStringColumnValue(i, "Produto").equals("P002")) f1.lvwLista._setSelectedItemIndex(i);
		f1.butEliminarProd.performClick();
		AppTeste.Confirma(10);
		assertEquals(1, f1.lvwLista._getRecordCount());
		assertEquals("P003", AppTeste.Valor(db, "Select Group_Concat(Codigo) from MovProduto Where Tipo='FT1' and Fechado='N'"));
		assertEquals(72, Existe(db, "P002"), 0.001);

		// Leaving is through "Tratamento do Documento" (DocAberto 0); with PedeConfirmaDoc 1 it asks.
		MainMod.config_UtilConfGeral.PedeConfirmaDoc = 1;
		f1.onBackPressed();
		android.app.Dialog trata = ShadowDialog.getLatestDialog();
		assertTrue(trata.isShowing());
		// With DocAberto at 0 the leave-open option is disabled; cancelling the document removes
		// its open lines, after which P003's quantity reads 20.
		assertFalse(trata.findViewById(R.id.frmtrataDoc_DocAberto).isEnabled());
		trata.findViewById(R.id.frmtrataDoc_AnulaDoc).performClick();
		AppTeste.Confirma(10);
		assertTrue(f1.isFinishing());
		assertEquals("0", AppTeste.Valor(db, "Select Count(*) from MovProduto Where Tipo='FT1' and Fechado='N'"));
		assertEquals(20, Existe(db, "P003"), 0.001);

		// With DocAberto 1 the document may be left open: its lines stay for later.
		MainMod.config_UtilConfGeral.DocAberto = "1";
		frmFacturaCli1 f2 = AbreDocumento("FT1", "1001");
		AppTeste.LancaLinha(f2, "P001", 4);
		f2.butTratamentoDoc.performClick();
		trata = ShadowDialog.getLatestDialog();
		assertTrue(trata.findViewById(R.id.frmtrataDoc_DocAberto).isEnabled());
		// Leaving the document open finishes the screen at once, and P001's line stays open for
		// later.
		trata.findViewById(R.id.frmtrataDoc_DocAberto).performClick();
		assertTrue(f2.isFinishing());
		assertEquals("P001", AppTeste.Valor(db, "Select Group_Concat(Codigo) from MovProduto Where Tipo='FT1' and Fechado='N'"));
		db.close();
	}

	@Test
	public void NotaDeCreditoImportaLinhasDaFaturaAteAoDevolvivel() throws Exception {
		m_menu = AppTeste.Importa();
		frmFacturaCli1 f1 = AbreDocumento("FT1", "1001");
		AppTeste.LancaLinha(f1, "P002", 3);
		AppTeste.LancaLinha(f1, "P003", 2);
		Intent ft = Fecha(f1, null);
		// The key that credit-note lines carry in ChaveDevolucao: the invoice's type/number/year.
		String chave = "FT1/" + ft.getStringExtra("NumGerado") + "/" + ft.getStringExtra("AnoGerado");

		frmFacturaCli1 nc = AbreDocumento("NC1", "1001");
		frmFacturaCli1_Ins_ImpProf ip = AbreImportacao(nc);
		assertEquals(2, ip.lvw_IP_Linhas._getRecordCount());
		// The test does not rely on the import list's row order; it finds P002's index here and
		// reuses it on the second visit.
		int p002 = ip.lvw_IP_Linhas._getStringColumnValue(0, "Codigo").equals("P002") ? 0 : 1;
		// Tick the line (its whole quantity), then change the quantity to 2.
		ip.lvw_IP_Linhas._setSelectedItemIndex(p002);
		ip.lvw_IP_Linhas._setItemChecked(p002, true, true);
		assertEquals(3, ip.lvw_IP_Linhas._getDoubleColumnValue(p002, "QuantTransit"), 0.001);
		ip.but_IP_AltQuant.performClick();
		// The quantity to return becomes 2 before it is saved.
		ip.evalQuantidadeTransitar._setValor(2);
		ip.butGravar.performClick();
		ip.txtSAFT_Reason.setText("Embalagens danificadas");
		ip.but_IP_Processar.performClick();
		AppTeste.Confirma(10);
		assertTrue(ip.isFinishing());
		// The import screen's result goes back to the credit note by hand, with the intent the
		// credit note queued.
		shadowOf(nc).receiveResult(shadowOf(nc).getNextStartedActivityForResult().intent, shadowOf(ip).getResultCode(), null);
		AppTeste.Corre(5);
		assertEquals(1, nc.lvwLista._getRecordCount());

		DB_Empresa db = AppTeste.BaseEmpresa(m_menu);
		Cursor c = db.Database().rawQuery("Select * from MovProduto Where Tipo='NC1' and Fechado='N'", null);
		assertTrue(c.moveToFirst());
		assertEquals("P002", Txt(c, "Codigo"));
		assertEquals(2, Num(c, "QuantNormal"), 0.001);
		// The price comes from the invoice line, 0.65.
		assertEquals(0.65, Num(c, "Preco"), 0.001);
		assertEquals(chave, Txt(c, "ChaveDevolucao"));
		c.close();
		// The return puts the 2 back in the van: 72 - 3 + 2.
		assertEquals(71, Existe(db, "P002"), 0.001);

		// Only 1 of the 3 is still returnable: asking 3 again adds nothing and marks the row.
		ip = AbreImportacao(nc);
		// Ticking again proposes the full 3 while only 1 is returnable, so processing warns, the
		// screen stays open and no line is added.
		ip.lvw_IP_Linhas._setItemChecked(p002, true, true);
		ip.txtSAFT_Reason.setText("Embalagens danificadas");
		ip.but_IP_Processar.performClick();
		AppTeste.Corre(5);
		assertFalse(ip.isFinishing());
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("quantidade máxima"));
		assertEquals("1", AppTeste.Valor(db, "Select Count(*) from MovProduto Where Tipo='NC1' and Fechado='N'"));
		db.close();
	}

	@Test
	public void FaturaSimplificadaAcimaDoLimiteViraFaturaMaisRecibo() throws Exception {
		// The back office classifies FR1 as a simplified invoice, limited to 5.00 without VAT.
		AppTeste.Empresa();
		// The back office's SQLite database is changed directly over JDBC before the menu is
		// built.
		try (java.sql.Connection c = java.sql.DriverManager.getConnection("jdbc:sqlite:" + new File(BackOffice.pasta(), "backoffice.db"))) {
			c.createStatement().executeUpdate("Update TabTipoMov Set TipoMovClassifica='FS' Where Codigo='FR1'");
			c.createStatement().executeUpdate("Update ParamGeral Set FS_AplicaLimites=1, FS_LimiteBensServicos=5");
		}
		// The menu is built from the app's launcher intent, as a start from the home screen would
		// build it.
		Intent launcher = m_ctxApp().getPackageManager().getLaunchIntentForPackage(m_ctxApp().getPackageName());
		m_menu = Robolectric.buildActivity(WMenu.class, launcher).setup().get();
		AppTeste.Confirma(80);
		MainMod.config_ImpFatura = 1;

		frmFacturaCli1 f1 = AbreDocumento("FR1", "1000");
		// 2 × 3.20 = 6.40 without VAT, which is over the 5.00 limit.
		AppTeste.LancaLinha(f1, "P003", 2);
		Intent ret = Fecha(f1, new Ecra() {
			public void Faz(frmFacturaCli1_Ins_Fecha fecha) throws Exception {
				// The final consumer's address, as the seller types it.
				fecha.m_txtMorada.setText("Rua do Ouro, 1");
				fecha.m_txtLocal.setText("Lisboa");
				fecha.m_ctabPesqCodPostal._setConteudo(fecha.m_dbe, "1000-001");
				fecha.m_butCopiarDadosCliente2Descarga.performClick();
				AppTeste.Confirma(2);
				fecha.m_butContinuar.performClick();
				AppTeste.Corre(3);
				// Continuar stops on the simplified-invoice dialog with the limit message instead
				// of closing the document.
				assertTrue(fecha.m_dialog_FS.isShowing());
				assertTrue(fecha.txtMsg_FS.getText().toString(), fecha.txtMsg_FS.getText().toString().contains("ultrapassa o limite"));
				// The NIF of a known customer: the document goes to that customer.
				fecha.txtContribuinte_FS.setText("501234560");
				assertEquals("Mercearia Central, Lda.", fecha.txtNome_FS.getText().toString());
				fecha.butProcessar_FS.performClick();
			}
		});
		String num = ret.getStringExtra("NumGerado"), ano = ret.getStringExtra("AnoGerado");
		assertEquals("FT1", ret.getStringExtra("TipoGerado"));
		assertEquals("RE1", ret.getStringExtra("TipoGeradoRECFS"));
		String rec = ret.getStringExtra("NumGeradoRECFS");

		DB_Empresa db = AppTeste.BaseEmpresa(m_menu);
		// 6.40 × 1.23 = 7.872, so both the FT1 and the RE1 that settles it come to 7.87; the
		// invoice's SaldoDoc is 0 and no FR1 was saved.
		assertEquals("1001|7.87|0.0", AppTeste.Valor(db, "Select Codigo||'|'||TotalDoc||'|'||SaldoDoc from MovCliente Where Tipo='FT1' and Numero=? and Ano=?", num, ano));
		assertEquals("1001|7.87", AppTeste.Valor(db, "Select Codigo||'|'||TotalDoc from MovCliente Where Tipo='RE1' and Numero=? and Ano=?", rec, ret.getStringExtra("AnoGeradoRECFS")));
		assertEquals("0", AppTeste.Valor(db, "Select Count(*) from MovCliente Where Tipo='FR1'"));
		db.close();
		// Both printed: the invoice and the receipt that settles it.
		String pdf = TextoPDF();
		assertTrue(pdf, pdf.contains("FT1 " + ano + "/" + num));
		assertTrue(pdf, pdf.contains("RE1 " + ret.getStringExtra("AnoGeradoRECFS") + "/" + rec));
		assertTrue(pdf, pdf.contains("Referente a :FT1 " + ano + "/" + num));
	}

	@Test
	public void FaturacaoTouchDoClienteAoPDF() throws Exception {
		// Configurações: "Importar imagens" ticked before the import, so the touch screens have pictures.
		AppTeste.Empresa();
		// The settings are written to the config database before the menu is built, so WMenu
		// starts with images and printing on.
		DB_Config cfg = new DB_Config(m_ctxApp(), MainMod.DB_ConfigName);
		cfg.open();
		cfg.Database().execSQL("Update Configura Set ImportaImagens=1, ImpFatura=1");
		cfg.close();
		Intent launcher = m_ctxApp().getPackageManager().getLaunchIntentForPackage(m_ctxApp().getPackageName());
		m_menu = Robolectric.buildActivity(WMenu.class, launcher).setup().get();
		AppTeste.Confirma(80);

		View touch = m_menu.findViewById(R.id.WMenu_butFaturasTouch);
		assertTrue(touch.isShown());
		touch.performClick();
		Intent i0 = shadowOf(m_menu).getNextStartedActivityForResult().intent;
		frmFacturaTouch_0 t0 = Robolectric.buildActivity(frmFacturaTouch_0.class, i0).setup().get();
		AppTeste.Corre(5);

		// The customer, searched by the list button, then the type's button.
		frmFacturaTouch_DlgSelClientes dc = (frmFacturaTouch_DlgSelClientes) ShadowDialog.getLatestDialog();
		dc.findViewById(R.id.butPesqCli).performClick();
		AppTeste.Corre(3);
		// ctab_back leaves the picker's letters for its full list.
		ShadowDialog.getLatestDialog().findViewById(R.id.ctab_back).performClick();
		AppTeste.Corre(3);
		ListViewManager lc = (ListViewManager) ShadowDialog.getLatestDialog().findViewById(R.id.ctab_lvwtabela);
		for (int k = 0; k < lc._getRecordCount(); k++)
			if (lc._getStringColumnValue(k, "Codigo").equals("1002")) lc._setSelectedItemIndex(k, true);
		AppTeste.Corre(3);
		android.app.Dialog dt = ShadowDialog.getLatestDialog();
		assertTrue(dt instanceof frmFacturaTouch_DlgSelTipos);
		android.view.ViewGroup tipos = dt.findViewById(R.id.loSelTipo);
		// The FT1 button is found by its tag among the type buttons.
		for (int k = 0; k < tipos.getChildCount(); k++)
			if ("FT1".equals(tipos.getChildAt(k).getTag())) tipos.getChildAt(k).performClick();
		AppTeste.Corre(3);

		// The products: Café twice and Bolacha once, then back saves the lines.
		ShadowActivity.IntentForResult rp = shadowOf(t0).getNextStartedActivityForResult();
		assertNotNull(rp);
		frmFacturaTouch_SelPro sp = Robolectric.buildActivity(frmFacturaTouch_SelPro.class, rp.intent).setup().get();
		AppTeste.Corre(10);
		android.view.ViewGroup familias = sp.findViewById(R.id.radFamilias);
		CT_ButListView produtos = sp.findViewById(R.id.lvProdutos);
		// The MER family's radio button is checked so its products are listed before the taps.
		for (int k = 0; k < familias.getChildCount(); k++)
			if ("MER".equals(familias.getChildAt(k).getTag())) ((android.widget.RadioButton) familias.getChildAt(k)).setChecked(true);
		AppTeste.Corre(5);
		Toca(produtos, "P003");
		Toca(produtos, "P003");
		Toca(produtos, "P004");
		// The back key saves the lines and finishes the product screen.
		sp.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		AppTeste.Corre(5);
		assertTrue(sp.isFinishing());
		DB_Empresa db = AppTeste.BaseEmpresa(m_menu);
		assertEquals("P003:2.0,P004:1.0", AppTeste.Valor(db, "Select Group_Concat(Codigo||':'||QuantNormal) from MovProduto Where Tipo='FT1' and Terceiro='1002' and Fechado='N' Order By Codigo"));

		// Back on the first screen the lines go to the closing screen.
		shadowOf(t0).receiveResult(rp.intent, Activity.RESULT_OK, null);
		AppTeste.Corre(5);
		ShadowActivity.IntentForResult rf = shadowOf(t0).getNextStartedActivityForResult();
		// The first screen's next step is the classic closing screen, built here from the intent
		// it queued.
		assertEquals(frmFacturaCli1_Ins_Fecha.class.getName(), rf.intent.getComponent().getClassName());
		frmFacturaCli1_Ins_Fecha fecha = Robolectric.buildActivity(frmFacturaCli1_Ins_Fecha.class, rf.intent).setup().get();
		AppTeste.Corre(10);
		fecha.m_butContinuar.performClick();
		AppTeste.Confirma(30);
		Intent ret = shadowOf(fecha).getResultIntent();
		String num = ret.getStringExtra("NumGerado"), ano = ret.getStringExtra("AnoGerado");
		// The closing result goes back to the touch screen, which prints and gets ready for the
		// next document.
		shadowOf(t0).receiveResult(rf.intent, Activity.RESULT_OK, ret);
		AppTeste.Corre(20);

		// 2 x 3.20 + 0.95, VAT 23% and 13%.
		assertEquals("1002|8.94", AppTeste.Valor(db, "Select Codigo||'|'||TotalDoc from MovCliente Where Tipo='FT1' and Numero=? and Ano=?", num, ano));
		db.close();
		String pdf = TextoPDF();
		assertTrue(pdf, pdf.contains("FT1 " + ano + "/" + num));
		assertTrue(pdf, pdf.contains("Cafe Avenida"));
		assertTrue(pdf, pdf.contains("Bolacha Maria 200g"));
		assertTrue(pdf, pdf.contains("8.94"));
		// Ready for the next document.
		assertFalse(t0.findViewById(R.id.frmFacturaTouch_0_butProdutos).isEnabled());
	}

	/** Taps the product's picture on the touch product screen. */
	private static void Toca(CT_ButListView produtos, String codigo) throws Exception {
		// Adapter items are matched through their private key field, read by reflection; each item
		// whose key equals the code is clicked.
		for (int k = 0; k < produtos.getAdapter().getCount(); k++) {
			Object it = produtos.getAdapter().getItem(k);
			java.lang.reflect.Field f = it.getClass().getDeclaredField("key");
			f.setAccessible(true);
			if (codigo.equals(f.get(it))) produtos.performItemClick(null, k, k);
		}
		AppTeste.Corre(2);
	}

	@Test
	public void LoteAvisadoSoDentroDosMesesDoUtilizador() throws Exception {
		// The user's settings as the import leaves them: UtilConfGeral of the company script.
		MainMod.Device_ID = "00112233445566778899AABBCCDDEEFF";
		// A separate database file keeps this test apart from the imported company data.
		MainMod.DB_EmpresaName = "ValidadeLote.db";
		DB_Empresa db = new DB_Empresa(m_ctxApp(), MainMod.DB_EmpresaName);
		db.open();
		String sql = new String(getClass().getResourceAsStream("/stubs/server/empresa.sql").readAllBytes(), StandardCharsets.UTF_8);
		// Only the UtilConfGeral table is created: its CREATE statement is cut from empresa.sql up
		// to the first ");" after it, and the + 2 keeps those two characters.
		int a = sql.indexOf("CREATE TABLE IF NOT EXISTS UtilConfGeral (");
		db.Database().execSQL(sql.substring(a, sql.indexOf(");", a) + 2));
		// U1 allows 3 months and U2 0; each user's settings are loaded before the database is
		// closed.
		db.Database().execSQL("Insert Into UtilConfGeral (Utilizador, ControloDataRefNumMeses) Values ('U1', 3), ('U2', 0)");
		CTabUtilConfGeral u1 = new CTabUtilConfGeral(), u2 = new CTabUtilConfGeral();
		u1.LoadDB(db, "U1");
		u2.LoadDB(db, "U2");
		db.close();

		java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US);
		java.util.GregorianCalendar dois = new java.util.GregorianCalendar(), quatro = new java.util.GregorianCalendar();
		// Dates 2 and 4 months from today, formatted as yyyy-MM-dd.
		dois.add(java.util.Calendar.MONTH, 2);
		quatro.add(java.util.Calendar.MONTH, 4);
		// A lot dated within U1's 3 months is refused with a message naming the lot and the 3
		// months; one 4 months out passes, and for U2, with 0, even the 2-month date passes.
		RetDiversos r = FuncoesVerba.ControloDataRefNumMeses(u1, "L01", "", f.format(dois.getTime()));
		assertFalse(r.boolResult);
		assertTrue(r.retMsg, r.retMsg.contains("L01") && r.retMsg.contains("3 meses"));
		assertTrue(FuncoesVerba.ControloDataRefNumMeses(u1, "L02", "", f.format(quatro.getTime())).boolResult);
		assertTrue(FuncoesVerba.ControloDataRefNumMeses(u2, "L01", "", f.format(dois.getTime())).boolResult);
	}

	private frmFacturaCli1_Ins_ImpProf AbreImportacao(frmFacturaCli1 f1) throws Exception {
		f1.butImpProf.performClick();
		// Peeking leaves the intent queued, so a later getNextStartedActivityForResult still finds
		// it, as the credit-note test needs for receiveResult.
		Intent i = shadowOf(f1).peekNextStartedActivityForResult().intent;
		frmFacturaCli1_Ins_ImpProf ip = Robolectric.buildActivity(frmFacturaCli1_Ins_ImpProf.class, i).setup().get();
		// The search runs at once, so the invoice lines are listed when the screen is returned.
		ip.but_IP_Pesquisar.performClick();
		AppTeste.Corre(5);
		return ip;
	}

	private static android.app.Application m_ctxApp() {
		return org.robolectric.RuntimeEnvironment.getApplication();
	}

	private static double Existe(DB_Empresa db, String produto) {
		// The product's stock on hand, parsed from ProdutosExistencias.QuantExiste.
		return Double.parseDouble(AppTeste.Valor(db, "Select QuantExiste from ProdutosExistencias Where Codigo=?", produto));
	}

	private static String Txt(Cursor c, String col) {
		return c.getString(c.getColumnIndex(col));
	}

	private static double Num(Cursor c, String col) {
		return c.getDouble(c.getColumnIndex(col));
	}

	/** The public part of the back office's signing key, from its own database. */
	private static PublicKey ChavePublicaSede() throws Exception {
		try (java.sql.Connection c = java.sql.DriverManager.getConnection("jdbc:sqlite:" + new File(BackOffice.pasta(), "backoffice.db"));
				java.sql.ResultSet rs = c.createStatement().executeQuery("Select Modulo, Expoente from ChaveAssinatura Order By NumRegisto Desc")) {
			assertTrue(rs.next());
			// The modulus and exponent are Base64 magnitudes, and signum 1 keeps them positive
			// whatever their top bit; the newest key by NumRegisto is used.
			return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
					new BigInteger(1, java.util.Base64.getDecoder().decode(rs.getString(1))),
					new BigInteger(1, java.util.Base64.getDecoder().decode(rs.getString(2)))));
		}
	}

	private static boolean Verifica(PublicKey chave, String mensagem, String hash) throws Exception {
		// Checks a SHA1withRSA signature over the UTF-8 bytes of the message, with the stored hash
		// as the Base64 signature.
		Signature s = Signature.getInstance("SHA1withRSA");
		s.initVerify(chave);
		s.update(mensagem.getBytes(StandardCharsets.UTF_8));
		return s.verify(java.util.Base64.getDecoder().decode(hash));
	}

	/** The text of the newest PDF the app wrote. */
	private String TextoPDF() throws Exception {
		return AppTeste.TextoPDF(UltimoPDF());
	}

	/** The newest PDF the app wrote. */
	private File UltimoPDF() {
		File[] fs = new File(m_menu.getFilesDir(), "PDF").listFiles();
		assertTrue("sem PDF", fs != null && fs.length > 0);
		File f = fs[0];
		// fs[0] is only the starting point; >= lets a later file with the same time win.
		for (File x : fs) if (x.lastModified() >= f.lastModified()) f = x;
		return f;
	}

	/**
	 * Closes through "Tratamento do Documento" (straight to the closing screen: PedeConfirmaDoc 0)
	 * and Continuar; antes runs on the closing screen first. The result goes back to
	 * frmFacturaCli1 and from it to frmFacturaCli0, which prints; returns the closing screen's result.
	 */
	private Intent Fecha(frmFacturaCli1 f1, Ecra antes) throws Exception {
		f1.butTratamentoDoc.performClick();
		Intent iFecha = shadowOf(f1).getNextStartedActivityForResult().intent;
		frmFacturaCli1_Ins_Fecha fecha = Robolectric.buildActivity(frmFacturaCli1_Ins_Fecha.class, iFecha).setup().get();
		AppTeste.Corre(10);
		if (antes != null) antes.Faz(fecha);
		else fecha.m_butContinuar.performClick();
		// Confirma accepts what closing asks, and the closing screen must then have ended with
		// RESULT_OK.
		AppTeste.Confirma(30);
		assertEquals(Activity.RESULT_OK, shadowOf(fecha).getResultCode());
		Intent ret = shadowOf(fecha).getResultIntent();
		// The lines screen gets the closing result and must finish; its own result goes on to the
		// type screen with the intent AbreDocumento kept, and the type screen prints.
		shadowOf(f1).receiveResult(iFecha, Activity.RESULT_OK, ret);
		assertTrue(f1.isFinishing());
		shadowOf(m_f0).receiveResult(m_iF1, Activity.RESULT_OK, shadowOf(f1).getResultIntent());
		AppTeste.Corre(20);
		return ret;
	}

	/**
	 * The steps a test runs on the closing screen in place of the plain Continuar; they must end
	 * in a press that closes it, since Fecha then requires RESULT_OK.
	 */
	private interface Ecra {
		void Faz(frmFacturaCli1_Ins_Fecha fecha) throws Exception;
	}
}
