package pt.elsif.avvendedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;
import android.widget.TextView;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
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

import stubs.server.BackOffice;

/**
 * Receipts (J32, J33): from the menu a receipt settles client 1001's open invoice, is chained
 * into the type's hash and printed; it can be printed again; the allocation rules hold.
 */
@RunWith(RobolectricTestRunner.class)
public class RecibosTest {

	@After
	public void Para() {
		BackOffice.stop();
	}

	/** J32: the receipt for the whole of FT1/00000007, paid in cash, printed as PDF. */
	@Test
	public void EmiteReciboDaFaturaEmAberto() throws Exception {
		WMenu menu = AppTeste.Importa();
		MainMod.config_ImpRecibo = 1;
		frmRecibos rec = AbreRecibos(menu);
		frmRecibos_Ins ins = NovoRecibo(rec);
		assertEquals("RE1", ins.ctabTipoMov._getConteudo().Codigo);
		EscolheCliente(ins.ctabCliente, "1001");
		AppTeste.Corre(5);
		assertEquals(1, ins.lvwLista._getRecordCount());
		assertEquals(123.0, ins.evalSaldo._getValor(), 0.001);
		ClicaLinha(ins.lvwLista, "Numero", "00000007");
		AppTeste.Corre(3);
		assertEquals(123.0, ins.evalTotalRecibo._getValor(), 0.001);
		// A client picked before the payment methods have loaded: his method is selected once
		// they have, as picking one does on this screen.
		CTabFormasPagSel fp = new CTabFormasPagSel(ins);
		fp._Init(ins, true, 50);
		fp._LimpaValores();
		fp._setSelected("MB");
		AppTeste.Corre(3);
		assertEquals("MB", fp._getSelecionados().get(0).getCodigo());
		ins.butGravar.performClick();
		AppTeste.Corre(20);
		assertTrue(ins.isFinishing());
		shadowOf(rec).receiveResult(s_pedido, shadowOf(ins).getResultCode(), shadowOf(ins).getResultIntent());
		AppTeste.Corre(20);

		String ano = Ano(rec);
		DB_Empresa dbe = Abre(rec);
		String[] r = Linha(dbe, "Select TotalDoc, SaldoDoc, Hash, Atribuicoes, Codigo From MovCliente Where Tipo='RE1' and Numero='00000001' and Ano=?", ano);
		assertEquals(123.0, Double.parseDouble(r[0]), 0.001);
		assertEquals("1001", r[4]);
		assertEquals("FT1 " + ano + "/00000007", r[3]);
		assertTrue(r[2].length() > 0);
		// The type's chain now ends at this receipt.
		assertEquals(r[2], Linha(dbe, "Select UltHash From TipoMovHash Where Tipo='RE1' and Ano=?", ano)[0]);
		assertEquals(0.0, Double.parseDouble(Linha(dbe, "Select SaldoDoc From MovCliente Where Tipo='FT1' and Numero='00000007'")[0]), 0.001);
		assertEquals(123.0, Double.parseDouble(Linha(dbe, "Select Avalor From Atribui Where Tipo0='RE1' and Tipo1='FT1' and Num1='00000007'")[0]), 0.001);
		assertEquals("NU", Linha(dbe, "Select PagaComo From MovCaixa Where Tipo='RE1' and ValorTotal=123")[0]);
		dbe.close();

		// Printed at once and handed to the print app; the list shows the new receipt.
		Intent envio = shadowOf(rec).getNextStartedActivity();
		assertEquals("com.happy2print.premium", envio.getPackage());
		String pdf = Texto(new File(new File(rec.getFilesDir(), "PDF"), "Recibo_RE1_" + ano + "_00000001.pdf"));
		assertTrue(pdf, pdf.contains("RE1 " + ano + "/00000001"));
		assertTrue(pdf, pdf.contains("Mercearia Central"));
		assertTrue(pdf, pdf.contains("FT1 " + ano + "/00000007"));
		assertTrue(pdf, pdf.contains("123.00"));
		assertEquals(1, rec.m_lvwLista._getRecordCount());
		assertEquals("00000001", rec.m_lvwLista._getStringColumnValue(0, "Numero"));
		String hoje = Funcoes.string_getCurrentDateAMD();
		android.view.ViewGroup linha = (android.view.ViewGroup) rec.m_lvwLista._getListView().getChildAt(0);
		assertEquals(hoje.substring(8, 10) + "/" + hoje.substring(5, 7) + "/" + ano, ((TextView) linha.getChildAt(6)).getText().toString());
	}

	/**
	 * J33: the receipt printed again on the Bluetooth printer as a second copy. Its type is under
	 * cash-basis VAT, so the copy lists the VAT the receipt settles. With no printer address the
	 * printer's error is shown and nothing is printed.
	 */
	@Test
	public void ReimprimeReciboDeIvaDeCaixa() throws Exception {
		WMenu menu = AppTeste.Importa();
		MainMod.config_ImpRecibo = 0;
		frmRecibos rec = AbreRecibos(menu);
		frmRecibos_Ins ins = NovoRecibo(rec);
		EscolheCliente(ins.ctabCliente, "1001");
		AppTeste.Corre(5);
		ClicaLinha(ins.lvwLista, "Numero", "00000007");
		AppTeste.Corre(3);
		ins.butGravar.performClick();
		AppTeste.Corre(20);
		assertTrue(ins.isFinishing());
		shadowOf(rec).receiveResult(s_pedido, shadowOf(ins).getResultCode(), shadowOf(ins).getResultIntent());
		AppTeste.Corre(5);

		String ano = Ano(rec);
		DB_Empresa dbe = Abre(rec);
		dbe.Database().execSQL("Update TabTipoMov Set IvaCaixa=1 Where Codigo='RE1'");
		dbe.Database().execSQL("Insert Into V_AtribuiIvaCaixa_Resumo (Tipo0, Num0, Ano0, TabIva, TaxIva, Incidencia, Montante)"
				+ " Values ('RE1', '00000001', ?, '4', 23, 100, 23)", new Object[] {ano});
		dbe.close();
		MainMod.config_PrinterModel = 0;
		shadowOf(((android.bluetooth.BluetoothManager) rec.getSystemService(android.content.Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
		ClicaLinha(rec.m_lvwLista, "Numero", "00000001");
		File talao = new File(rec.getFilesDir(), "bluetoothprinter.txt");

		// No printer chosen yet, the printer's error is shown and nothing printed
		rec.findViewById(R.id.frmRecibos_butImprimir).performClick();
		AppTeste.Confirma(20);
		assertEquals("Não foi possível inicializar a impressora\nNão foi indicado o endereço da impressora.", ShadowToast.getTextOfLatestToast());
		assertFalse(talao.exists());

		SaveSettings.setStringSetting(rec, "zprinter", "00:11:22:33:44:55");
		rec.findViewById(R.id.frmRecibos_butImprimir).performClick();
		AppTeste.Confirma(20);
		String imp = new String(java.nio.file.Files.readAllBytes(talao.toPath()), "UTF-8");
		assertTrue(imp, imp.contains("Segunda Via"));
		assertTrue(imp, imp.contains("RE1 " + ano + "/00000001"));
		assertTrue(imp, imp.contains("IVA - regime de caixa"));
		assertTrue(imp, imp.matches("(?s).*23\\.00 +100\\.00 +23\\.00.*"));
	}

	/**
	 * J32 allocation rules: the document dialog refuses more than the invoice's balance and keeps
	 * a part payment, which leaves the rest open; the automatic allocation gives a typed amount to
	 * the open documents and no more than they owe.
	 */
	@Test
	public void AtribuicaoNaoPassaDoSaldo() throws Exception {
		WMenu menu = AppTeste.Importa();
		MainMod.config_ImpRecibo = 0;
		frmRecibos rec = AbreRecibos(menu);
		frmRecibos_Ins ins = NovoRecibo(rec);
		EscolheCliente(ins.ctabCliente, "1001");
		AppTeste.Corre(5);
		ListView lv = ins.lvwLista._getListView();
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, lv.getItemIdAtPosition(0));
		Dialog atrib = ShadowDialog.getLatestDialog();
		Escreve((EValor) atrib.findViewById(R.id.frmRecibos_Ins_Atrib_evalAAtribuir), "130");
		atrib.findViewById(R.id.frmRecibos_Ins_Atrib_butGravar).performClick();
		assertEquals("Não pode atribuir valor superior ao saldo do documento!", Mensagem());
		assertTrue(atrib.isShowing());
		Escreve((EValor) atrib.findViewById(R.id.frmRecibos_Ins_Atrib_evalAAtribuir), "100");
		atrib.findViewById(R.id.frmRecibos_Ins_Atrib_butGravar).performClick();
		AppTeste.Corre(3);
		assertFalse(atrib.isShowing());
		assertEquals(100.0, ins.evalTotalRecibo._getValor(), 0.001);
		ins.butGravar.performClick();
		AppTeste.Corre(20);
		assertTrue(ins.isFinishing());

		ins = NovoRecibo(rec);
		EscolheCliente(ins.ctabCliente, "1001");
		AppTeste.Corre(5);
		assertEquals(23.0, ins.lvwLista._getDoubleColumnValue(0, "PorAtribuir"), 0.001);
		Escreve(ins.evalTotalRecibo, "200");
		AppTeste.Corre(3);
		ins.butAtribAuto.performClick();
		AppTeste.Corre(5);
		assertEquals(23.0, ins.lvwLista._getDoubleColumnValue(0, "AAtribuir"), 0.001);
		assertEquals(23.0, ins.evalTotalRecibo._getValor(), 0.001);
		ins.butGravar.performClick();
		AppTeste.Corre(20);
		assertTrue(ins.isFinishing());

		String ano = Ano(rec);
		DB_Empresa dbe = Abre(rec);
		assertEquals(100.0, Double.parseDouble(Linha(dbe, "Select TotalDoc From MovCliente Where Tipo='RE1' and Numero='00000001' and Ano=?", ano)[0]), 0.001);
		assertEquals(23.0, Double.parseDouble(Linha(dbe, "Select TotalDoc From MovCliente Where Tipo='RE1' and Numero='00000002' and Ano=?", ano)[0]), 0.001);
		assertEquals(0.0, Double.parseDouble(Linha(dbe, "Select SaldoDoc From MovCliente Where Tipo='FT1' and Numero='00000007'")[0]), 0.001);
		assertEquals("2", Linha(dbe, "Select Count(*) From Atribui Where Tipo1='FT1' and Num1='00000007'")[0]);
		dbe.close();
	}

	/**
	 * J32 offsets: with an open credit note beside the invoice, the receipt is for the difference;
	 * the credit note settles its part of the invoice and the receipt the rest, and both close.
	 */
	@Test
	public void NotaDeCreditoAbateAFatura() throws Exception {
		WMenu menu = AppTeste.Importa();
		MainMod.config_ImpRecibo = 0;
		String ano = Ano(menu);
		DB_Empresa dbe = Abre(menu);
		dbe.Database().execSQL("Insert Into MovCliente (Tipo, Numero, Ano, Data, DataSys, DataVenc, Codigo, Descricao, Afecta, Modulo, TipoMovClassifica,"
				+ " Estado, Vendedor, Valor, TotalDoc, SaldoDoc, NumDocAT, RegistoServer) Values ('NC1', '00000003', ?, ?, ?, ?, '1001',"
				+ " 'Mercearia Central, Lda.', 'C+', 'FC', 'NC', 'N', '01', 18.7, 23, 23, ?, 1)",
				new Object[] {ano, Funcoes.string_getCurrentDateAMD(), Funcoes.string_getCurrentDateTime(), Funcoes.string_getCurrentDateAMD(), "NC1 " + ano + "/00000003"});
		dbe.close();
		frmRecibos rec = AbreRecibos(menu);
		frmRecibos_Ins ins = NovoRecibo(rec);
		EscolheCliente(ins.ctabCliente, "1001");
		AppTeste.Corre(5);
		assertEquals(2, ins.lvwLista._getRecordCount());
		ClicaLinha(ins.lvwLista, "Numero", "00000007");
		AppTeste.Corre(2);
		ClicaLinha(ins.lvwLista, "Numero", "00000003");
		AppTeste.Corre(2);
		assertEquals(100.0, ins.evalTotalRecibo._getValor(), 0.001);
		ins.butGravar.performClick();
		AppTeste.Corre(20);
		assertTrue(ins.isFinishing());

		dbe = Abre(menu);
		assertEquals(100.0, Double.parseDouble(Linha(dbe, "Select TotalDoc From MovCliente Where Tipo='RE1' and Numero='00000001' and Ano=?", ano)[0]), 0.001);
		assertEquals(23.0, Double.parseDouble(Linha(dbe, "Select Avalor From Atribui Where Tipo0='NC1' and Tipo1='FT1'")[0]), 0.001);
		assertEquals(100.0, Double.parseDouble(Linha(dbe, "Select Avalor From Atribui Where Tipo0='RE1' and Tipo1='FT1'")[0]), 0.001);
		assertEquals("0", Linha(dbe, "Select Count(*) From Atribui Where Tipo0='RE1' and Tipo1='NC1'")[0]);
		assertEquals(0.0, Double.parseDouble(Linha(dbe, "Select SaldoDoc From MovCliente Where Tipo='FT1' and Numero='00000007'")[0]), 0.001);
		assertEquals(0.0, Double.parseDouble(Linha(dbe, "Select SaldoDoc From MovCliente Where Tipo='NC1' and Numero='00000003'")[0]), 0.001);
		dbe.close();
	}

	/** Types a value into a field that is edited in a dialog, and confirms it. */
	static void Escreve(EValor campo, String valor) throws Exception {
		campo.performClick();
		AlertDialog ad = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) shadowOf(ad).getView()).setText(valor);
		ad.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppTeste.Corre(1);
	}

	static frmRecibos AbreRecibos(WMenu menu) throws Exception {
		menu.findViewById(R.id.WMenu_butRecibos).performClick();
		Intent i = shadowOf(menu).getNextStartedActivityForResult().intent;
		frmRecibos rec = Robolectric.buildActivity(frmRecibos.class, i).setup().get();
		AppTeste.Corre(3);
		return rec;
	}

	/** The intent of the last screen a test opened for a result. */
	static Intent s_pedido;

	static frmRecibos_Ins NovoRecibo(frmRecibos rec) throws Exception {
		rec.findViewById(R.id.frmRecibos_butAdicionar).performClick();
		s_pedido = shadowOf(rec).getNextStartedActivityForResult().intent;
		frmRecibos_Ins ins = Robolectric.buildActivity(frmRecibos_Ins.class, s_pedido).setup().get();
		AppTeste.Corre(3);
		return ins;
	}

	/** Opens a customer picker, goes to its full list and taps the customer's row. */
	static void EscolheCliente(CTabPesqClientes pesq, String codigo) throws Exception {
		pesq.butTitulo.performClick();
		AppTeste.Corre(3);
		ShadowDialog.getLatestDialog().findViewById(R.id.ctab_back).performClick();
		AppTeste.Corre(3);
		ClicaLinha((ListViewManager) ShadowDialog.getLatestDialog().findViewById(R.id.ctab_lvwtabela), "Codigo", codigo);
	}

	/** Taps the row of a list whose field holds the value. */
	static void ClicaLinha(ListViewManager lvw, String campo, String valor) {
		for (int k = 0; k < lvw._getRecordCount(); k++) {
			if (valor.equals(lvw._getStringColumnValue(k, campo))) {
				ListView lv = lvw._getListView();
				lv.performItemClick(null, k, lv.getItemIdAtPosition(k));
				return;
			}
		}
		fail("no row " + campo + "=" + valor);
	}

	/** The message of the alert on screen. */
	static String Mensagem() {
		AlertDialog ad = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(ad);
		return ((TextView) ad.findViewById(android.R.id.message)).getText().toString();
	}

	static DB_Empresa Abre(android.content.Context ctx) {
		DB_Empresa dbe = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
		dbe.open();
		return dbe;
	}

	/** The first row of a query, each column as text (null when there is none). */
	static String[] Linha(DB_Empresa dbe, String sql, String... pars) {
		Cursor c = dbe.Database().rawQuery(sql, pars);
		try {
			if (!c.moveToFirst()) return null;
			String[] r = new String[c.getColumnCount()];
			for (int k = 0; k < r.length; k++) r[k] = c.getString(k);
			return r;
		} finally {
			c.close();
		}
	}

	static String Ano(android.content.Context ctx) {
		return Funcoes.string_getCurrentDateAMD().substring(0, 4);
	}

	static String Texto(File f) throws Exception {
		assertTrue(f.getPath(), f.isFile());
		PDFBoxResourceLoader.init(org.robolectric.RuntimeEnvironment.getApplication());
		PDDocument doc = PDDocument.load(f);
		try {
			return new PDFTextStripper().getText(doc);
		} finally {
			doc.close();
		}
	}
}
