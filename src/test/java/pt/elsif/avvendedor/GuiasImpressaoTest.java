/*
 * Drives WMenu's options menu the way a user does, after AppTeste.Importa has loaded the seller's
 * data, and checks the guide and printing jobs. It checks the PDFs written under the app's PDF
 * folder, the dialog and alert messages, and the rows in the company database. Menu picks an item
 * by title, Alerta reads and closes the latest alert, Valor queries the company database in a
 * fresh connection, and Pdf extracts a printed file's text. Each test starts its own import, and
 * the back office is stopped after each test.
 */
package pt.elsif.avvendedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.MenuItem;
import android.widget.TextView;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.text.PDFTextStripper;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.BackOffice;

/**
 * The jobs of WMenu's options menu on guides and printing: the van's transport guide printed, a
 * manual guide registered, the QR code print test. The company prints as PDF.
 */
@RunWith(RobolectricTestRunner.class)
public class GuiasImpressaoTest {

	private WMenu m_menu;

	@After
	public void Termina() {
		BackOffice.stop();
	}

	/** J11: the guide that loaded the van, with its lines, totals and QR code, goes to the PDF app. */
	@Test
	public void GuiaGlobalImpressaComAsLinhasDaViatura() throws Exception {
		m_menu = AppTeste.Importa();
		// The guide's year is read from the imported configuration, so the expected file name and
		// number follow the data rather than a fixed year.
		String ano = MainMod.config_ExportVendedores.LastGuiaAno;
		assertEquals("GT1", MainMod.config_ExportVendedores.LastGuiaTipo);
		Menu("Impressão da Guia Global");
		// Original or 2nd copy: the user goes ahead with the copy offered.
		AppTeste.Confirma(20);

		String texto = Pdf("Fatura_GT1_" + ano + "_00000001.pdf");
		assertTrue(texto, texto.contains("GT1 " + ano + "/00000001"));
		assertTrue(texto, texto.contains("Cód. Cliente: TRANSF"));
		// 48 x 0.45 = 21.60 and 40 x 1.29 = 51.60; the other lines make up the rest of the 151.60.
		assertTrue(texto, texto.contains("48.00  UN       0.45        21.60"));
		assertTrue(texto, texto.contains("40.00  UN       1.29        51.60"));
		assertTrue(texto, texto.contains("TOTAL GERAL 151.60"));
		// Its QR code is drawn: the image reads back as the guide's kept QR text.
		String qr = Valor("Select QRCode from MovCliente Where Tipo='GT1' and Numero='00000001' and Ano='" + ano + "'");
		assertTrue(qr, qr.contains("*G:GT1 " + ano + "/00000001*"));
		// Exactly one QR code must be found in the PDF, and it must decode to the text kept on the
		// guide's row.
		assertEquals(Arrays.asList(qr), AppTeste.QRCodesPDF(new File(new File(m_menu.getFilesDir(), "PDF"), "Fatura_GT1_" + ano + "_00000001.pdf")));
		// Printing ends by opening the PDF with an ACTION_VIEW intent of type application/pdf.
		Intent pdf = shadowOf(m_menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, pdf.getAction());
		assertEquals("application/pdf", pdf.getType());
	}

	/**
	 * J12: the manual guide typed in the dialog is kept for the seller and shown on the menu; a
	 * year that is not one is refused. That guide is not on the device, so the global guide
	 * print (J11) refuses to print.
	 */
	@Test
	public void GuiaManualGravadaEMostradaNoMenu() throws Exception {
		m_menu = AppTeste.Importa();
		Menu("Guia Manual");
		DlgGuiaManual dlg = (DlgGuiaManual) ShadowDialog.getLatestDialog();
		// The dialog opens filled with the current guide's type and number.
		assertEquals("GT1", Campo(dlg, R.id.dlgGuiaManual_txtTipo).getText().toString());
		assertEquals("00000001", Campo(dlg, R.id.dlgGuiaManual_txtNumero).getText().toString());
		Campo(dlg, R.id.dlgGuiaManual_txtNumero).setText("57");
		Campo(dlg, R.id.dlgGuiaManual_txtATCode).setText("AT-98765");
		Campo(dlg, R.id.dlgGuiaManual_txtAno).setText("24");
		dlg.findViewById(R.id.dlgGuiaManual_butGravar).performClick();
		assertEquals("O ano da guia tem que ter 4 dígitos!", Alerta());
		assertTrue(dlg.isShowing());
		// After the refused year, the stored guide number is still the old one, so nothing was
		// saved.
		assertEquals("00000001", Valor("Select LastGuiaNum from ConfiguraExportVendedores"));

		Campo(dlg, R.id.dlgGuiaManual_txtAno).setText("2024");
		dlg.findViewById(R.id.dlgGuiaManual_butGravar).performClick();
		AppTeste.Corre(20);
		assertFalse(dlg.isShowing());
		// The number is kept as typed, 57, without the zero padding of device-made numbers.
		assertEquals("GT1|57|2024|AT-98765", Valor("Select LastGuiaTipo||'|'||LastGuiaNum||'|'||LastGuiaAno||'|'||LastGuiaATDocCodeID from ConfiguraExportVendedores"));
		assertEquals("Guia de Transporte : GT1 2024/57\nRegisto AT: AT-98765", ((TextView) m_menu.findViewById(R.id.WMenu_txtGuia)).getText().toString());

		Menu("Impressão da Guia Global");
		AppTeste.Corre(5);
		// GT1 2024/57 has no MovCliente row, so printing is refused with this message.
		assertEquals("A Impressão da guia não é possível por a mesma não se encontrar no equipamento ou a mesma se encontrar no estado anulado!", Alerta());
		// listFiles returns null because the PDF folder was never created, so no file was written.
		assertNull(new File(m_menu.getFilesDir(), "PDF").listFiles());
	}

	/** J13: the test page shows the sample QR code's text and the code drawn as an image. */
	@Test
	public void TesteQRCodeImprimeOTextoEOCodigo() throws Exception {
		m_menu = AppTeste.Importa();
		Menu("Teste Impressão QRCode");
		AppTeste.Corre(20);
		File f = new File(new File(m_menu.getFilesDir(), "PDF"), "TesteQRCode.pdf");
		String texto = Pdf(f.getName());
		assertTrue(texto, texto.contains("representado pelo QR-Code"));
		// Whitespace is removed on both sides because text extraction can break the sample text
		// across lines.
		assertTrue(texto, texto.replaceAll("\\s", "").contains(MainMod.String_Teste_QRCode.replaceAll("\\s", "")));
		// the PDF printer draws the code (it reads back as the sample text) above its caption
		assertEquals(Arrays.asList(MainMod.String_Teste_QRCode), AppTeste.QRCodesPDF(f));
		assertTrue(texto, texto.contains("ATCUD 1234567"));
		assertNotNull(shadowOf(m_menu).getNextStartedActivity());
	}

	// ------------------------------------------------------------------

	/** Picks the options menu item with that title, as the user does. */
	private void Menu(String titulo) {
		// A fresh menu is built on each call, so items are found as onCreateOptionsMenu makes them
		// at that moment.
		RoboMenu m = new RoboMenu(m_menu);
		m_menu.onCreateOptionsMenu(m);
		for (int i = 0; i < m.size(); i++) {
			MenuItem it = m.getItem(i);
			// contentEquals is used because getTitle returns a CharSequence, not a String.
			if (titulo.contentEquals(it.getTitle())) {
				m_menu.onOptionsItemSelected(it);
				return;
			}
		}
		throw new AssertionError("sem o item " + titulo);
	}

	private static TextView Campo(DlgGuiaManual dlg, int id) {
		return (TextView) dlg.findViewById(id);
	}

	/** The message of the alert on screen (closed), or null. */
	private static String Alerta() {
		AlertDialog ad = ShadowAlertDialog.getLatestAlertDialog();
		// A dismissed or missing alert counts as none, so an earlier, closed alert is never
		// reported twice.
		if (ad == null || !ad.isShowing()) return null;
		String m = String.valueOf(shadowOf(ad).getMessage());
		// Closing the alert lets a later call see only a new one.
		ad.dismiss();
		return m;
	}

	private String Valor(String sql) {
		// A new connection is opened and closed for each query, using the activity as context; no
		// row gives null.
		DB_Empresa db = new DB_Empresa(m_menu, MainMod.DB_EmpresaName);
		db.open();
		Cursor c = db.Database().rawQuery(sql, null);
		String v = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		db.close();
		return v;
	}

	/** The text of a PDF the app printed. */
	private String Pdf(String nome) throws Exception {
		File f = new File(new File(m_menu.getFilesDir(), "PDF"), nome);
		assertTrue(f.getPath(), f.isFile());
		// PDFBox's resource loader must be set up with a context before a PDF can be loaded on
		// Android.
		PDFBoxResourceLoader.init(m_menu);
		PDDocument doc = PDDocument.load(f);
		try {
			return new PDFTextStripper().getText(doc);
		} finally {
			doc.close();
		}
	}
}
