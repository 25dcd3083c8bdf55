package pt.elsif.avvendedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Calendar;

import stubs.server.BackOffice;

/**
 * The seller's reports (J39-J42), as the menu's Listagens dialog opens them: filters chosen on the
 * screen, the preview and the PDF.
 */
@RunWith(RobolectricTestRunner.class)
public class ListagensTest {

	@After
	public void Para() {
		BackOffice.stop();
	}

	/**
	 * J39: client 1001's statement over the last two months lists its open invoice and the
	 * balance it leaves, and a cash sale closed today as debit and credit alike, settled; a
	 * long press on the invoice lists its lines; it prints from the preview. A
	 * period starting after the invoice carries it in the opening balance, and "Excluir vendas a
	 * pronto" leaves the cash sale out.
	 */
	@Test
	public void ExtratoDeContaDoCliente() throws Exception {
		WMenu menu = AppTeste.Importa();
		String fr = AppTeste.FechaDocumento(menu, "FR1", "1001", "P001", 10);
		assertEquals("4.77|0.0", AppTeste.Consulta(menu, "Select TotalDoc||'|'||SaldoDoc from MovCliente Where Tipo='FR1' and Numero=?", fr));
		frmImpExtratoCliente ext = (frmImpExtratoCliente) Abre(menu, R.id.frmmenuListagens_Extrato, frmImpExtratoCliente.class);
		ext.butVer.performClick();
		assertEquals("Tem que selecionar um cliente", RecibosTest.Mensagem());
		RecibosTest.EscolheCliente(ext.ctabCliente, "1001");
		Data(ext.edatDataInicial, -60);
		ext.butVer.performClick();
		frmImpExtratoClientePreview pv = (frmImpExtratoClientePreview) Seguinte(ext, frmImpExtratoClientePreview.class);
		AppTeste.Corre(3);
		String l = Linhas(pv.m_lvwTabela, "Tipo", "Numero", "Observacoes", "Debito", "Credito", "Saldo");
		assertEquals(l, "||Saldo Anterior|0.0|0.0|0.0|\n"
				+ "FT1 Fatura|00000007||123.0||123.0|\n"
				+ "FR1 Fatura-Recibo|" + fr + "||4.77|4.77|123.0|\n"
				+ "||Saldo Final|127.77|4.77|123.0|\n", l);
		// A long press on the invoice opens its lines
		FaturacaoLinhasTest.LinhasDaFatura7(pv);
		ListView lv = pv.m_lvwTabela._getListView();
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 1, lv.getItemIdAtPosition(1));
		Dialog d = ShadowDialog.getLatestDialog();
		l = Linhas((ListViewManager) d.findViewById(R.id.frmImpExtratoCliDiscriminado_lvwTabela), "Codigo", "QuantNormal");
		assertEquals(l, "P003|15.0|\nP002|80.0|\n", l);
		d.dismiss();
		pv.butImprimir.performClick();
		AppTeste.Corre(10);
		String pdf = PDF(pv, "Extrato_1001");
		assertTrue(pdf, pdf.contains("Mercearia Central"));
		assertTrue(pdf, pdf.contains("00000007"));
		assertEquals("com.happy2print.premium", shadowOf(pv).getNextStartedActivity().getPackage());

		Data(ext.edatDataInicial, -10);
		ext.chkExcluirVendasPronto.setChecked(true);
		ext.butVer.performClick();
		pv = (frmImpExtratoClientePreview) Seguinte(ext, frmImpExtratoClientePreview.class);
		AppTeste.Corre(3);
		l = Linhas(pv.m_lvwTabela, "Tipo", "Numero", "Observacoes", "Debito", "Credito", "Saldo");
		assertEquals(l, "||Saldo Anterior|123.0|0.0|123.0|\n"
				+ "||Saldo Final|123.0|0.0|123.0|\n", l);

		// With seller 01 chosen and "Mercearia" in the picker's name filter, only 1001 is listed.
		ClientesTest.Escolhe(ext.ctabVendedor, "01");
		ext.ctabCliente.m_filtroDescricao = "Mercearia";
		RecibosTest.EscolheCliente(ext.ctabCliente, "1001");
		l = Linhas((ListViewManager) ShadowDialog.getLatestDialog().findViewById(R.id.ctab_lvwtabela), "Codigo");
		assertEquals(l, "1001|\n", l);
	}

	/**
	 * J40: the van's stock by family: what it was loaded with, what the sale took and what is
	 * left; printed as PDF.
	 */
	@Test
	public void MapaDeExistencias() throws Exception {
		WMenu menu = AppTeste.Importa();
		Dispositivo(menu);
		frmImpMapaExisteStk stk = (frmImpMapaExisteStk) Abre(menu, R.id.frmmenuListagens_ExisteStk, frmImpMapaExisteStk.class);
		ClientesTest.Escolhe(stk.ctabFamPro, "BEB");
		stk.butVer.performClick();
		frmImpMapaExisteStkPreview pv = (frmImpMapaExisteStkPreview) Seguinte(stk, frmImpMapaExisteStkPreview.class);
		AppTeste.Corre(3);
		String l = Linhas(pv.m_lvwTabela, "Codigo", "Entradas", "Saidas", "Existencia");
		assertEquals(l, "P001|48.0|0.0|48.0|\nP002|72.0|10.0|62.0|\n", l);
		stk.butImprimir.performClick();
		AppTeste.Corre(10);
		String pdf = PDF(stk, "Existencias");
		assertTrue(pdf, pdf.contains("P002"));
		assertTrue(pdf, pdf.contains("62.00"));
		assertFalse(pdf, pdf.contains("P003"));
	}

	/**
	 * J41: the journal of the documents issued on the device this month, for the type chosen,
	 * with the type's total; printed as PDF.
	 */
	@Test
	public void DiarioDeMovimentos() throws Exception {
		WMenu menu = AppTeste.Importa();
		Dispositivo(menu);
		frmImpDiarioMov dia = (frmImpDiarioMov) Abre(menu, R.id.frmmenuListagens_DiarioMov, frmImpDiarioMov.class);
		ClientesTest.Escolhe(dia.ctabTipoMov, "FT1");
		dia.butVer.performClick();
		frmImpDiarioMovPreview pv = (frmImpDiarioMovPreview) Seguinte(dia, frmImpDiarioMovPreview.class);
		AppTeste.Corre(3);
		String l = Linhas(pv.m_lvwTabela, "Tipo", "Numero", "ClienteDesc", "ILiquido", "Iva", "TotalDoc");
		assertEquals(l, "FT1|00000008|Café Avenida|10.0|2.3|12.3|\n||TOTAL de (FT1) Fatura|10.0|2.3|12.3|\n", l);
		dia.butImprimir.performClick();
		AppTeste.Corre(10);
		String pdf = PDF(dia, "Diario");
		assertTrue(pdf, pdf.contains("00000008"));
		assertTrue(pdf, pdf.contains("12.30"));
	}

	/**
	 * J42: the accountability map starts at the oldest document not yet sent and sums the
	 * seller's documents by type, VAT rate and product, a cash sale's VAT too; printed as PDF.
	 */
	@Test
	public void PrestacaoDeContas() throws Exception {
		WMenu menu = AppTeste.Importa();
		Dispositivo(menu);
		AppTeste.FechaDocumento(menu, "FR1", "1001", "P001", 10);
		frmImpMapaPrestacaoContas pc = (frmImpMapaPrestacaoContas) Abre(menu, R.id.frmmenuListagens_PrestCont, frmImpMapaPrestacaoContas.class);
		assertEquals(Funcoes.string_getCurrentDateAMD(), pc.edatDataInicial._getDataAMD());
		pc.butVer.performClick();
		frmImpMapaPrestacaoContasPreview pv = (frmImpMapaPrestacaoContasPreview) Seguinte(pc, frmImpMapaPrestacaoContasPreview.class);
		AppTeste.Corre(3);
		String l = Linhas(pv.m_lvwTabela, "Col1", "Col2", "Col3", "Col4", "Col5");
		assertTrue(l, l.contains("FT1 Fatura|00000008|00000008||12.30|"));
		assertTrue(l, l.contains("Nº Tot. de Clientes com Documentos Emitidos||||2|"));
		assertTrue(l, l.contains("[4] Taxa normal|23.00|0.00|10.00|2.30|"));
		assertTrue(l, l.contains("[FT1] Fatura|10.00|0.00|2.30|12.30|"));
		assertTrue(l, l.contains("[2] Taxa reduzida|6.00|0.00|4.50|0.27|"));
		pc.butImprimir.performClick();
		AppTeste.Corre(10);
		String pdf = PDF(pc, "PrestacaoContas");
		assertTrue(pdf, pdf.contains("FT1"));
		assertTrue(pdf, pdf.contains("12.30"));
	}

	/** The text of the PDF the report wrote, whose name starts so. */
	static String PDF(Activity act, String nome) throws Exception {
		File[] fs = new File(act.getFilesDir(), "PDF").listFiles();
		assertTrue(fs != null);
		for (File f : fs)
			if (f.getName().startsWith(nome)) return RecibosTest.Texto(f);
		throw new AssertionError("no PDF " + nome);
	}

	/** A sale the seller made today on the device, not yet sent: FT1/00000008 to 1002, 10.00 + 23% VAT. */
	static void Dispositivo(Activity act) {
		String hoje = Funcoes.string_getCurrentDateAMD();
		String ano = hoje.substring(0, 4);
		DB_Empresa dbe = RecibosTest.Abre(act);
		dbe.Database().execSQL("Insert Into MovCliente (Tipo, Numero, Ano, Data, DataSys, DataVenc, Codigo, Descricao, Morada, Local, CodPostal, Contribuinte, Pais,"
				+ " Afecta, Modulo, TipoMovClassifica, Estado, Vendedor, Utilizador, PagaComo, Valor, Valor1, TabIva1, TaxIva1, ValIva1, Iva, Desconto,"
				+ " DescontoFinanceiro, TotalDoc, TotalDocPrint, SaldoDoc, NumDocAT, RegistoServer) Values ('FT1', '00000008', ?, ?, ?, ?, '1002',"
				+ " 'Café Avenida', 'Avenida da Liberdade, 20', 'Lisboa', '1000-001', '507654323', 'PT', 'D+', 'FC', 'FT', 'N', '01', 'VEND01', 'NU',"
				+ " 10, 10, '4', 23, 2.3, 2.3, 0, 0, 12.3, 12.3, 12.3, ?, 0)", new Object[] {ano, hoje, hoje + " 10:00:00", hoje, "FT1 " + ano + "/00000008"});
		dbe.Database().execSQL("Insert Into MovProduto (Tipo, Numero, Ano, Data, DataSys, Codigo, Descricao, Terceiro, CliFor, QuantNormal, Preco, PrecoAplicado,"
				+ " IvaTabela, IvaTaxa, ValorIliq, ValorIva, Unidade, Localizacao, Vendedor, Estado, Fechado, AfectaStk, AfectaCli, Identifica, Utilizador, RegistoServer)"
				+ " Values ('FT1', '00000008', ?, ?, ?, 'P002', 'Refrigerante Cola 33cl', '1002', 'C', 10, 1, 1, '4', 23, 10, 2.3, 'UN', 'V01', '01', 'N', 'S',"
				+ " 'S+', 'D+', 'FT1-8-1', 'VEND01', 0)", new Object[] {ano, hoje, hoje + " 10:00:00"});
		dbe.close();
	}

	/** Opens the menu's Listagens dialog and one of its reports. */
	static Activity Abre(WMenu menu, int botao, Class<? extends Activity> cls) throws Exception {
		menu.findViewById(R.id.WMenu_butListagens).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(botao).performClick();
		Activity a = Seguinte(menu, cls);
		d.dismiss();
		return a;
	}

	static Activity Seguinte(Activity de, Class<? extends Activity> cls) throws Exception {
		Intent i = shadowOf(de).getNextStartedActivityForResult().intent;
		assertEquals(cls.getName(), i.getComponent().getClassName());
		Activity a = Robolectric.buildActivity(cls, i).setup().get();
		AppTeste.Corre(3);
		return a;
	}

	/** Picks a date so many days from today in the field's calendar. */
	static void Data(Edata campo, int dias) throws Exception {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, dias);
		campo.performClick();
		DatePickerDialog dp = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dp.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		dp.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		AppTeste.Corre(1);
	}

	/** The rows of a list as text, one "a|b|c" per row. */
	static String Linhas(ListViewManager lvw, String... campos) {
		StringBuilder sb = new StringBuilder();
		for (int k = 0; k < lvw._getRecordCount(); k++) {
			for (String c : campos) sb.append(lvw._getStringColumnValue(k, c)).append('|');
			sb.append('\n');
		}
		return sb.toString();
	}
}
