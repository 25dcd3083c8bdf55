package pt.elsif.avvendedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.BackOffice;

/**
 * Billing documents on the classic screens: a document started from the menu, a line added and
 * edited, an open document resumed, a return validated against its invoice.
 */
@RunWith(RobolectricTestRunner.class)
public class FaturacaoLinhasTest {

	private WMenu m_menu;
	/** The intent of the last screen opened, to hand its result back. */
	private Intent m_pedido;

	@After
	public void Termina() {
		BackOffice.stop();
	}

	/**
	 * J14: from the menu, the seller's types are offered and the generic client comes chosen; no
	 * type, or a current-account type for the generic client, is refused; a cash sale opens its
	 * document and is offered first next time.
	 */
	@Test
	public void DocumentoIniciadoDoMenuComTipoClienteEData() throws Exception {
		m_menu = AppTeste.Importa();
		m_menu.findViewById(R.id.WMenu_butFaturas).performClick();
		ActivityController<frmFacturaCli0> c0 = Abre(m_menu, frmFacturaCli0.class);
		frmFacturaCli0 f0 = c0.get();
		AppTeste.Corre(3);
		assertEquals("FT1-Fatura", Texto(f0, R.id.frmFacturaCli0_optVendaCredito1).getText().toString());
		assertEquals("FR1-Fatura-Recibo", Texto(f0, R.id.frmFacturaCli0_optVendaPronto1).getText().toString());
		assertEquals("NC1-Nota de Crédito", Texto(f0, R.id.frmFacturaCli0_optDevVendaCredito1).getText().toString());
		assertEquals("GR1-Guia de Remessa", Texto(f0, R.id.frmFacturaCli0_optGuiaRemessa).getText().toString());
		assertEquals(View.GONE, f0.findViewById(R.id.frmFacturaCli0_optVendaCredito2).getVisibility());
		assertEquals("1000 - Consumidor Final", f0.m_cliente.butTitulo.getText().toString());

		f0.findViewById(R.id.frmFacturaCli0_butLancamentos).performClick();
		assertEquals("Não definiu o tipo de movimento!", Alerta());
		f0.findViewById(R.id.frmFacturaCli0_optVendaCredito1).performClick();
		f0.findViewById(R.id.frmFacturaCli0_butLancamentos).performClick();
		assertEquals("O tipo de movimento FT1 movimenta a conta corrente e não pode ser usado com o cliente diversos 1000!", Alerta());
		assertNull(shadowOf(f0).peekNextStartedActivityForResult());

		f0.findViewById(R.id.frmFacturaCli0_optVendaPronto1).performClick();
		f0.findViewById(R.id.frmFacturaCli0_butLancamentos).performClick();
		AppTeste.Corre(1);
		Intent doc = shadowOf(f0).getNextStartedActivityForResult().intent;
		assertEquals(frmFacturaCli1.class.getName(), doc.getComponent().getClassName());
		assertEquals("1000", doc.getStringExtra("Cliente"));
		assertEquals("FR1", doc.getStringExtra("Tipo"));
		assertEquals(Funcoes.string_getCurrentDateAMD(), doc.getStringExtra("Data"));
		frmFacturaCli1 f1 = Robolectric.buildActivity(frmFacturaCli1.class, doc).setup().get();
		AppTeste.Corre(3);
		assertEquals("(FR1) Fatura-Recibo", Texto(f1, R.id.frmFacturaCli1_txtTipoMovimento).getText().toString());
		assertEquals("(1000) Consumidor Final", Texto(f1, R.id.frmFacturaCli1_txtCliente).getText().toString());

		frmFacturaCli0 outra = Robolectric.buildActivity(frmFacturaCli0.class, frmFacturaCli0.GetBaseIntent(m_menu)).setup().get();
		AppTeste.Corre(3);
		assertTrue(((RadioButton) outra.findViewById(R.id.frmFacturaCli0_optVendaPronto1)).isChecked());
	}

	/**
	 * J16: the line takes the client's price list and discount and the product's VAT, which the
	 * VAT picker shows among the sale rates; editing it moves the stock by the difference.
	 */
	@Test
	public void LinhaComPrecoEDescontoDoClienteEEdicaoAcertaOStock() throws Exception {
		m_menu = AppTeste.Importa();
		Sql("Update Clientes Set Desconto1=5 Where Codigo='1003'");
		String hoje = Funcoes.string_getCurrentDateAMD();
		ActivityController<frmFacturaCli1> c1 = Robolectric.buildActivity(frmFacturaCli1.class,
				frmFacturaCli1.GetBaseIntent(m_menu, "1003", "FT1", hoje)).setup();
		frmFacturaCli1 f1 = c1.get();
		AppTeste.Corre(3);

		f1.findViewById(R.id.frmFacturaCli1_butAdicionarProdutos).performClick();
		frmFacturaCli1_Ins ins = Abre(c1, frmFacturaCli1_Ins.class).get();
		Texto(ins, R.id.frmFacturaCli1_Ins_txtProduto).setText("P003");
		ins.findViewById(R.id.frmFacturaCli1_Ins_butVerProduto).performClick();
		AppTeste.Corre(5);
		// price list 2 of client 1003, the client's 5 % discount, the product's 23 % VAT, the van's stock
		assertEquals("3.00", Texto(ins, R.id.frmFacturaCli1_Ins_evalPreco).getText().toString());
		assertEquals("5.00", Texto(ins, R.id.frmFacturaCli1_Ins_evalDesc1).getText().toString());
		assertEquals("20.00", Texto(ins, R.id.frmFacturaCli1_Ins_lblExistenciaTotal).getText().toString());
		assertEquals("4 - Taxa normal", ins.m_ctabPesqIva.m_pesq.butTitulo.getText().toString());
		Escreve(((ViewGroup) ins.findViewById(R.id.frmFacturaCli1_Ins_evalQuantidade)).getChildAt(1), "4");
		assertEquals("14.02", Texto(ins, R.id.frmFacturaCli1_Ins_lblLinTotal).getText().toString());
		ins.findViewById(R.id.frmFacturaCli1_Ins_butLancar).performClick();
		AppTeste.Corre(2);

		Cursor c = Linha("Select * from MovProduto Where Tipo='FT1' and Terceiro='1003' and Fechado='N'");
		int numReg = c.getInt(c.getColumnIndex("NumRegisto"));
		assertEquals("P003", Txt(c, "Codigo"));
		assertEquals(4, Num(c, "QuantNormal"), 1e-6);
		assertEquals(3.0, Num(c, "Preco"), 1e-6);
		assertEquals("2", Txt(c, "PVPAplicado"));
		assertEquals(12.0, Num(c, "ValorIliq"), 1e-6);
		assertEquals(5.0, Num(c, "DescontoPer1"), 1e-6);
		assertEquals(0.6, Num(c, "TotalDesconto"), 1e-6);
		assertEquals("4", Txt(c, "IvaTabela"));
		assertEquals(2.62, Num(c, "ValorIva"), 1e-6);
		assertEquals("V01", Txt(c, "Localizacao"));
		assertEquals("VEND01", Txt(c, "Utilizador"));
		assertEquals("01", Txt(c, "Vendedor"));
		c.close();
		assertEquals(16, Stock("P003"), 1e-6);

		ins.findViewById(R.id.frmFacturaCli1_Ins_butVoltar).performClick();
		Volta(c1, 1);
		assertEquals("14.02", Texto(f1, R.id.frmFacturaCli1_lblValorTotal).getText().toString());
		assertEquals("2.62", Texto(f1, R.id.frmFacturaCli1_lblTotalIva).getText().toString());
		assertEquals("4", Texto(f1, R.id.frmFacturaCli1_incidencias_lblIva1).getText().toString());
		assertEquals("11.40", Texto(f1, R.id.frmFacturaCli1_incidencias_lblIncidencias1).getText().toString());

		// The user picks the line and changes its quantity to 6.
		ListView lv = f1.lvwLista._getListView();
		lv.performItemClick(lv.getChildAt(0), 0, lv.getItemIdAtPosition(0));
		f1.findViewById(R.id.frmFacturaCli1_butAltProdutos).performClick();
		ActivityController<frmFacturaCli1_Ins> ca = Abre(c1, frmFacturaCli1_Ins.class);
		ins = ca.get();
		AppTeste.Corre(5);
		assertEquals("P003", Texto(ins, R.id.frmFacturaCli1_Ins_txtProduto).getText().toString());
		Escreve(((ViewGroup) ins.findViewById(R.id.frmFacturaCli1_Ins_evalQuantidade)).getChildAt(1), "6");
		ins.findViewById(R.id.frmFacturaCli1_Ins_butLancar).performClick();
		AppTeste.Corre(2);
		assertTrue(ins.isFinishing());
		c = Linha("Select * from MovProduto Where Tipo='FT1' and Terceiro='1003' and Fechado='N'");
		assertEquals(numReg, c.getInt(c.getColumnIndex("NumRegisto")));
		assertEquals(6, Num(c, "QuantNormal"), 1e-6);
		assertEquals(5.0, Num(c, "DescontoPer1"), 1e-6);
		assertEquals(3.93, Num(c, "ValorIva"), 1e-6);
		assertFalse(c.moveToNext());
		c.close();
		// the 4 taken before come back to the van before the 6 are taken
		assertEquals(14, Stock("P003"), 1e-6);
		Volta(c1, 1);
		assertEquals("21.03", Texto(f1, R.id.frmFacturaCli1_lblValorTotal).getText().toString());
	}

	/**
	 * A product with a composition asks for its components when launched; back on that dialog
	 * enters nothing and closes the dialog's database, as its Cancel does.
	 */
	@Test
	public void ComposicaoDeixadaComVoltar() throws Exception {
		m_menu = AppTeste.Importa();
		Sql("Insert Into Composicao (Produto, ProdutoComp, Quantidade) Values ('P001', 'P002', 1)");
		frmFacturaCli1 f1 = AppTeste.AbreDocumento(m_menu, "FT1", "1001");
		f1.butAdicionarProdutos.performClick();
		frmFacturaCli1_Ins ins = Robolectric.buildActivity(frmFacturaCli1_Ins.class,
				shadowOf(f1).getNextStartedActivityForResult().intent).setup().get();
		AppTeste.Corre(3);
		ins.m_txtProduto.setText("P001");
		ins.m_butVerProduto.performClick();
		AppTeste.Corre(5);
		ins.m_butLancar.performClick();
		AppTeste.Corre(5);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof frmFacturaTouch_DlgComp);
		d.onBackPressed();
		AppTeste.Corre(1);
		assertFalse(d.isShowing());
		java.lang.reflect.Field dlgDb = frmFacturaTouch_DlgComp.class.getDeclaredField("m_dbe");
		java.lang.reflect.Field aberta = DB_EmpresaBase.class.getDeclaredField("mDb");
		dlgDb.setAccessible(true);
		aberta.setAccessible(true);
		assertFalse(((net.sqlcipher.database.SQLiteDatabase) aberta.get(dlgDb.get(d))).isOpen());
		assertEquals("0", AppTeste.Consulta(m_menu, "Select Count(*) from MovProduto Where Tipo='FT1' and Fechado='N'"));
	}

	/**
	 * J15: a document left open an earlier day is listed for its user (closed guides are not)
	 * and, once picked, reopens with its client, type, date and line.
	 */
	@Test
	public void DocumentoEmAbertoRetomadoComASuaData() throws Exception {
		m_menu = AppTeste.Importa();
		String ontem = Funcoes.string_GetAMDFromCalendar(Funcoes.gregoriancalendar_DateAdd("d", -1, Funcoes.string_getCurrentDateAMD()));
		ActivityController<frmFacturaCli1> c1 = Robolectric.buildActivity(frmFacturaCli1.class,
				frmFacturaCli1.GetBaseIntent(m_menu, "1002", "FT1", ontem)).setup();
		AppTeste.Corre(3);
		c1.get().findViewById(R.id.frmFacturaCli1_butAdicionarProdutos).performClick();
		frmFacturaCli1_Ins ins = Abre(c1, frmFacturaCli1_Ins.class).get();
		Texto(ins, R.id.frmFacturaCli1_Ins_txtProduto).setText("P001");
		ins.findViewById(R.id.frmFacturaCli1_Ins_butVerProduto).performClick();
		AppTeste.Corre(5);
		Escreve(((ViewGroup) ins.findViewById(R.id.frmFacturaCli1_Ins_evalQuantidade)).getChildAt(1), "3");
		ins.findViewById(R.id.frmFacturaCli1_Ins_butLancar).performClick();
		AppTeste.Corre(2);
		c1.pause().stop().destroy();

		m_menu.findViewById(R.id.WMenu_butFaturas).performClick();
		ActivityController<frmFacturaCli0> c0 = Abre(m_menu, frmFacturaCli0.class);
		AppTeste.Corre(3);
		c0.get().findViewById(R.id.frmFacturaCli0_butDocAbertos).performClick();
		AppTeste.Corre(3);
		frmFacturaDlgDocAberto dlg = (frmFacturaDlgDocAberto) ShadowDialog.getLatestDialog();
		ListViewManager lvw = dlg.m_lvwDocsAbertos;
		assertEquals(1, lvw._getRecordCount());
		assertEquals("1002", lvw._getStringColumnValue(0, "Terceiro"));
		assertEquals("Café Avenida", lvw._getStringColumnValue(0, "CliNome"));
		dlg.findViewById(R.id.frmfacturacli0_verdocabertos_butSelecionar).performClick();
		assertEquals("Não selecionou nenhum documento!", Alerta());
		ListView lv = lvw._getListView();
		lv.performItemClick(lv.getChildAt(0), 0, lv.getItemIdAtPosition(0));
		dlg.findViewById(R.id.frmfacturacli0_verdocabertos_butSelecionar).performClick();
		AppTeste.Corre(3);

		Intent doc = shadowOf(c0.get()).getNextStartedActivityForResult().intent;
		assertEquals("1002", doc.getStringExtra("Cliente"));
		assertEquals("FT1", doc.getStringExtra("Tipo"));
		assertEquals(ontem, doc.getStringExtra("Data"));
		frmFacturaCli1 f1 = Robolectric.buildActivity(frmFacturaCli1.class, doc).setup().get();
		AppTeste.Corre(5);
		assertEquals(1, f1.lvwLista._getRecordCount());
		assertEquals("P001", f1.lvwLista._getStringColumnValue(0, "Produto"));
		assertEquals(3, f1.lvwLista._getDoubleColumnValue(0, "QuantNormal"), 1e-6);
		assertEquals("1.43", Texto(f1, R.id.frmFacturaCli1_lblValorTotal).getText().toString());
	}

	/**
	 * J17: a return line of a credit note is saved only once tied to the invoice it returns, and
	 * only up to what that invoice sold less what was already returned against it; a product the
	 * invoice has no line of is refused.
	 */
	@Test
	public void DevolucaoValidadaContraAFaturaDeOrigem() throws Exception {
		m_menu = AppTeste.Importa();
		String ano = LinhasDaFatura7(m_menu);
		ActivityController<frmFacturaCli1> c1 = Robolectric.buildActivity(frmFacturaCli1.class,
				frmFacturaCli1.GetBaseIntent(m_menu, "1001", "NC1", Funcoes.string_getCurrentDateAMD())).setup();
		AppTeste.Corre(3);
		c1.get().findViewById(R.id.frmFacturaCli1_butAdicionarProdutos).performClick();
		frmFacturaCli1_Ins ins = Abre(c1, frmFacturaCli1_Ins.class).get();
		assertEquals(View.VISIBLE, ins.findViewById(R.id.frmFacturaCli1_Ins_loDevolucoes).getVisibility());

		Produto(ins, "P003", "10");
		ins.findViewById(R.id.frmFacturaCli1_Ins_butLancar).performClick();
		assertEquals("Esta devolução não está validada com o documento de faturação a que se refere!", Alerta());
		DocumentoDevolvido(ins, "ft1", "7", ano);
		assertEquals("FT1", Texto(ins, R.id.frmFacturaCli1_Ins_txtTipoDevolucao).getText().toString());
		assertEquals("00000007", Texto(ins, R.id.frmFacturaCli1_Ins_txtNumeroDevolucao).getText().toString());
		assertNull(Alerta());
		Texto(ins, R.id.frmFacturaCli1_Ins_txtSAFT_Reason).setText("Embalagens danificadas");
		ins.findViewById(R.id.frmFacturaCli1_Ins_butLancar).performClick();
		AppTeste.Corre(2);
		Cursor c = Linha("Select MovProduto.*, SAFT_Reason from MovProduto Left Join MovProdutoOutrosDados on IdentificaMP=Identifica Where MovProduto.Tipo='NC1'");
		assertEquals("FT1/00000007/" + ano, Txt(c, "ChaveDevolucao"));
		assertEquals("Embalagens danificadas", Txt(c, "SAFT_Reason"));
		assertEquals(10, Num(c, "QuantNormal"), 1e-6);
		assertFalse(c.moveToNext());
		c.close();
		// the return puts the goods back in the van
		assertEquals(30, Stock("P003"), 1e-6);

		// 15 sold, 10 already returned: 6 more are refused, and more than the invoice line too
		Produto(ins, "P003", "6");
		DocumentoDevolvido(ins, "FT1", "7", ano);
		assertEquals("Não tem quantidade suficiente faturada neste documento para efectuar esta devolução!\nNo máximo pode devolver 5.0", Alerta());
		assertEquals("", Texto(ins, R.id.frmFacturaCli1_Ins_txtTipoDevolucao).getText().toString());
		Escreve(((ViewGroup) ins.findViewById(R.id.frmFacturaCli1_Ins_evalQuantidade)).getChildAt(1), "16");
		DocumentoDevolvido(ins, "FT1", "7", ano);
		assertEquals("O documento de facturação não tem quantidade suficiente para esta devolução!", Alerta());
		// Nor is a product the invoice has no line of
		Produto(ins, "P001", "1");
		DocumentoDevolvido(ins, "FT1", "7", ano);
		assertEquals("O documento de facturação não tem quantidade suficiente para esta devolução!", Alerta());
		Texto(ins, R.id.frmFacturaCli1_Ins_txtSAFT_Reason).setText("Embalagens danificadas");
		ins.findViewById(R.id.frmFacturaCli1_Ins_butLancar).performClick();
		assertEquals("Esta devolução não está validada com o documento de faturação a que se refere!", Alerta());
		c = Linha("Select Count(*) from MovProduto Where Tipo='NC1'");
		assertEquals(1, c.getInt(0));
		c.close();
	}

	/**
	 * J17 through the import of invoice lines into a credit note (FuncoesVerba.VerControloDevolucao):
	 * an invoice line is returned only up to what it sold less what was already returned.
	 */
	@Test
	public void ImportacaoParaNotaDeCreditoSoDevolveOQueAFaturaVendeu() throws Exception {
		m_menu = AppTeste.Importa();
		String ano = LinhasDaFatura7(m_menu);
		ActivityController<frmFacturaCli1> c1 = Robolectric.buildActivity(frmFacturaCli1.class,
				frmFacturaCli1.GetBaseIntent(m_menu, "1001", "NC1", Funcoes.string_getCurrentDateAMD())).setup();
		AppTeste.Corre(3);

		// 10 of the 15 coffees come back first
		frmFacturaCli1_Ins_ImpProf imp = Importacao(c1);
		int cafe = Linha(imp.lvw_IP_Linhas, "P003");
		imp.findViewById(R.id.frmFacturaCli1_Ins_ImportDocs_butAltQuant).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((TextView) d.findViewById(R.id.frmFacturaCli1_Ins_ImpProf_AltQuant_evalQuantidadeTransitar)).setText("10");
		d.findViewById(R.id.frmFacturaCli1_Ins_ImpProf_AltQuant_butGravar).performClick();
		assertEquals(10, imp.lvw_IP_Linhas._getDoubleColumnValue(cafe, "QuantTransit"), 1e-6);
		Texto(imp, R.id.txtSAFT_Reason).setText("Fora de validade");
		imp.findViewById(R.id.frmFacturaCli1_Ins_ImportDocs_butProcessar).performClick();
		AppTeste.Confirma(10);
		assertTrue(imp.isFinishing());
		Volta(c1, 1);

		// then all 15 coffees and the 80 colas: the coffees are over what is left
		imp = Importacao(c1);
		cafe = Linha(imp.lvw_IP_Linhas, "P003");
		Linha(imp.lvw_IP_Linhas, "P002");
		Texto(imp, R.id.txtSAFT_Reason).setText("Fora de validade");
		imp.findViewById(R.id.frmFacturaCli1_Ins_ImportDocs_butProcessar).performClick();
		AppTeste.Corre(10);
		assertEquals("A quantidade máxima que é possível devolver já foi ultrapassada.\n"
				+ "Não será registada devolução para o mesmo e foram marcadas a vermelho na grelha.", Alerta());
		Cursor c = Linha("Select Group_Concat(Codigo||':'||QuantNormal||':'||ChaveDevolucao, ' ') from "
				+ "(Select * from MovProduto Where Tipo='NC1' and Terceiro='1001' and Fechado='N' Order by Codigo)");
		assertEquals("P002:80.0:FT1/00000007/" + ano + " P003:10.0:FT1/00000007/" + ano, c.getString(0));
		c.close();
	}

	// ------------------------------------------------------------------

	/** Opens the import of lines from the document screen and searches the client's documents. */
	private frmFacturaCli1_Ins_ImpProf Importacao(ActivityController<frmFacturaCli1> c1) throws Exception {
		c1.get().findViewById(R.id.frmFacturaCli1_butImpProf).performClick();
		frmFacturaCli1_Ins_ImpProf imp = Abre(c1, frmFacturaCli1_Ins_ImpProf.class).get();
		imp.findViewById(R.id.frmFacturaCli1_Ins_ImportDocs_butPesquisar).performClick();
		AppTeste.Corre(3);
		return imp;
	}

	/** Taps (checks) the row of that product in the list; its index. */
	private static int Linha(ListViewManager lvw, String produto) {
		for (int i = 0; i < lvw._getRecordCount(); i++)
			if (produto.equals(lvw._getStringColumnValue(i, "Codigo"))) {
				ListView lv = lvw._getListView();
				lv.performItemClick(lv.getChildAt(i), i, lv.getItemIdAtPosition(i));
				assertTrue(lvw._getItemChecked(i));
				return i;
			}
		throw new AssertionError(produto + " não listado");
	}

	/** Lines of the open invoice FT1/00000007 of client 1001: 15 x P003 and 80 x P002. Its year. */
	static String LinhasDaFatura7(Context ctx) {
		DB_Empresa db = AppTeste.BaseEmpresa(ctx);
		for (String[] l : new String[][] {{"P003", "Café Torrado Moído 250g", "15", "3.20", "48.00"}, {"P002", "Refrigerante Cola 33cl", "80", "0.65", "52.00"}})
			db.Database().execSQL("Insert Into MovProduto (Tipo, Numero, Ano, Data, DataSys, Codigo, Descricao, Terceiro, CliFor, QuantNormal, Preco, PrecoAplicado, IvaTabela, IvaTaxa, "
					+ "ValorIliq, Unidade, Localizacao, Vendedor, Estado, Fechado, AfectaSTK, AfectaCli, Aplic, Identifica, Utilizador, RegistoServer) "
					+ "Select Tipo, Numero, Ano, Data, DataSys, ?, ?, Codigo, 'C', ?, ?, ?, '4', 23, ?, 'UN', 'V01', '01', 'N', 'S', 'S+', 'D+', 'FC', ?, 'VEND01', 1 "
					+ "from MovCliente Where Tipo='FT1' and Numero='00000007'", new Object[] {l[0], l[1], l[2], l[3], l[3], l[4], "FT1-7-" + l[0]});
		String ano = AppTeste.Valor(db, "Select Ano from MovCliente Where Tipo='FT1' and Numero='00000007'");
		db.close();
		return ano;
	}

	/** Looks the product up on the line screen and types the quantity. */
	private static void Produto(frmFacturaCli1_Ins ins, String codigo, String quant) throws Exception {
		Texto(ins, R.id.frmFacturaCli1_Ins_txtProduto).setText(codigo);
		ins.findViewById(R.id.frmFacturaCli1_Ins_butVerProduto).performClick();
		AppTeste.Corre(5);
		Escreve(((ViewGroup) ins.findViewById(R.id.frmFacturaCli1_Ins_evalQuantidade)).getChildAt(1), quant);
	}

	/** Types the returned document in the dialog the return fields open, and waits for its check. */
	private static void DocumentoDevolvido(frmFacturaCli1_Ins ins, String tipo, String numero, String ano) throws Exception {
		ins.findViewById(R.id.frmFacturaCli1_Ins_txtTipoDevolucao).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((TextView) d.findViewById(R.id.frmFacturaCli1_Ins_DocDevolve_txtTipo)).setText(tipo);
		((TextView) d.findViewById(R.id.frmFacturaCli1_Ins_DocDevolve_txtNumero)).setText(numero);
		((TextView) d.findViewById(R.id.frmFacturaCli1_Ins_DocDevolve_txtAno)).setText(ano);
		d.findViewById(R.id.frmFacturaCli1_Ins_DocDevolve_butSelecionar).performClick();
		AppTeste.Corre(3);
	}

	/** The screen the activity started, created with the intent it built. */
	private <T extends Activity> ActivityController<T> Abre(Activity de, Class<T> cls) {
		m_pedido = shadowOf(de).getNextStartedActivityForResult().intent;
		assertEquals(cls.getName(), m_pedido.getComponent().getClassName());
		return Robolectric.buildActivity(cls, m_pedido).setup();
	}


	/** The screen the activity started, created with the intent it built; the caller pauses. */
	private <T extends Activity> ActivityController<T> Abre(ActivityController<? extends Activity> de, Class<T> cls) {
		ActivityController<T> c = Abre(de.get(), cls);
		de.pause();
		return c;
	}

	/** The started screen closed with this result: the caller gets it back and resumes. */
	private void Volta(ActivityController<? extends Activity> de, int resultado) throws Exception {
		shadowOf(de.get()).receiveResult(m_pedido, resultado, null);
		de.resume();
		AppTeste.Corre(5);
	}

	/** Types a value in the edit dialog a field opens when tapped. */
	static void Escreve(View campo, String valor) throws Exception {
		campo.performClick();
		AppTeste.Corre(1);
		AlertDialog ad = ShadowAlertDialog.getLatestAlertDialog();
		Procura(ad.getWindow().getDecorView(), EditText.class).setText(valor);
		ad.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppTeste.Corre(1);
	}

	static <V> V Procura(View v, Class<V> cls) {
		if (cls.isInstance(v)) return cls.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				V r = Procura(((ViewGroup) v).getChildAt(i), cls);
				if (r != null) return r;
			}
		return null;
	}

	static TextView Texto(Activity a, int id) {
		return (TextView) a.findViewById(id);
	}

	/** The message of the alert on screen, or null. */
	static String Alerta() {
		AlertDialog ad = ShadowAlertDialog.getLatestAlertDialog();
		if (ad == null || !ad.isShowing()) return null;
		String m = String.valueOf(shadowOf(ad).getMessage());
		ad.dismiss();
		return m;
	}

	private void Sql(String sql, Object... args) {
		DB_Empresa db = new DB_Empresa(m_menu, MainMod.DB_EmpresaName);
		db.open();
		db.Database().execSQL(sql, args);
		db.close();
	}

	/** First row of the query, already on it; the caller closes it. */
	private Cursor Linha(String sql, String... args) {
		DB_Empresa db = new DB_Empresa(m_menu, MainMod.DB_EmpresaName);
		db.open();
		Cursor c = db.Database().rawQuery(sql, args);
		assertTrue(sql, c.moveToFirst());
		return c;
	}

	private double Stock(String produto) {
		Cursor c = Linha("Select Sum(QuantExiste) from ProdutosExistencias Where Codigo=? and Localizacao='V01'", produto);
		double q = c.getDouble(0);
		c.close();
		return q;
	}

	private static String Txt(Cursor c, String col) {
		return c.getString(c.getColumnIndex(col));
	}

	private static double Num(Cursor c, String col) {
		return c.getDouble(c.getColumnIndex(col));
	}
}
