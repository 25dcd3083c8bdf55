/*
 * Static helpers that drive the app under Robolectric. Empresa writes the one active company into
 * Configura, grants the manifest's permissions and registers the device with the back office;
 * Importa then launches WMenu from the launcher intent and waits for the import. The query helpers
 * open the company database on each call, so they need the import to have run first. The document
 * helpers follow the screens in order: EscolheDocumento, AbreLancamentos, LancaLinha, then the
 * closing screen in FechaDocumento. Between steps, each one pumps the main looper with Corre or
 * Confirma.
 */
package pt.elsif.avvendedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDResources;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;
import com.tom_roush.pdfbox.text.PDFTextStripper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;
import stubs.server.BackOffice;

/**
 * Test helper: the device as a user leaves it before a job. The back-office stand-in runs on a
 * loopback port, the device has a company pointing at it (PDF printer, every access) and is
 * registered for seller 01, and WMenu imports the company's data as the app does on its first start.
 */
public class AppTeste {

	/** Starts the back office and sets up the company; call BackOffice.stop() after the test. */
	public static Application Empresa() throws Exception {
		// The port returned here goes into ServerAddress below, so the import reaches this back
		// office.
		int porta = BackOffice.start(0);
		Application app = RuntimeEnvironment.getApplication();
		PackageManager pm = app.getPackageManager();
		PackageInfo info = pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
		// Grants every permission the manifest requests, so the app's permission checks pass under
		// Robolectric.
		shadowOf(app).grantPermissions(info.requestedPermissions);
		MainMod.SQLCipherLoadLibs = false;
		// Opened and closed once, before MainMod.Device_ID is read at the end for registaDevice.
		DB_DeviceID d = new DB_DeviceID(app);
		d.open();
		d.close();
		DB_Config cfg = new DB_Config(app, MainMod.DB_ConfigName);
		cfg.open();
		ContentValues v = new ContentValues();
		v.put("FileName", "AVVendedorTeste.db");
		v.put("ServerAddress", "http://127.0.0.1:" + porta + "/AndroidImportService");
		v.put("SQLServer", "localhost");
		v.put("SQLDatabase", "VerbaDemo");
		v.put("SQLLogin", "avvendedor");
		v.put("SQLPassword", "demo2024");
		v.put("Vendedor", "01");
		// Activo and LastActivo at 1 make this the only company and the active one, as
		// frmSelEmpresa would leave it.
		v.put("Activo", 1);
		v.put("LastActivo", 1);
		for (String a : new String[] {"Acc_Fact", "Acc_Enc", "Acc_Rec", "Acc_Fic", "Acc_SegVia", "Acc_ListDiv"})
			v.put(a, 1);
		v.put("PrinterModel", BluetoothPrinter.modPDFDocument);
		cfg.Database().insert("Configura", null, v);
		cfg.close();
		// Registered last, once Configura already holds seller 01.
		BackOffice.registaDevice("01", MainMod.Device_ID);
		return app;
	}

	/** Starts the app, which imports the data on its first start, and returns the menu. */
	public static WMenu Importa() throws Exception {
		Application app = Empresa();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup runs create, start and resume, and WMenu's first start begins the import.
		WMenu menu = Robolectric.buildActivity(WMenu.class, launcher).setup().get();
		// Eighty rounds give the import about eight seconds, with every alert it raises answered
		// with the positive button.
		Confirma(80);
		return menu;
	}

	/** Lets the app's tasks run for about n tenths of a second. */
	public static void Corre(int n) throws Exception {
		for (int i = 0; i < n; i++) {
			// idle runs the tasks queued on the main thread, and the sleep gives background
			// threads real time. Corre(5) is five rounds: about half a second plus the time the
			// tasks themselves take.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
	}

	/** As Corre, answering each alert with its positive button, as a user going ahead does. */
	public static void Confirma(int n) throws Exception {
		for (int i = 0; i < n; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
			// Checked after every round, so a chain of alerts is answered one per round. An alert
			// without a positive button stays open, and the idle after the click lets the click
			// handler's follow-up run.
			AlertDialog ad = ShadowAlertDialog.getLatestAlertDialog();
			if (ad != null && ad.isShowing()) {
				Button b = ad.getButton(AlertDialog.BUTTON_POSITIVE);
				if (b != null) b.performClick();
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
	}

	/** The message of the alert on screen ("" if none), closing it. */
	public static String Mensagem() {
		AlertDialog ad = ShadowAlertDialog.getLatestAlertDialog();
		if (ad == null || !ad.isShowing()) return "";
		String m = shadowOf(ad).getMessage().toString();
		// Dismissed so that a later Mensagem or Confirma doesn't read the same alert again.
		ad.dismiss();
		return m;
	}

	/** The first column of the first row of a query on the company database (null if no row). */
	public static String Consulta(Context ctx, String sql, String... args) {
		DB_Empresa db = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
		db.open();
		try {
			Cursor c = db.Database().rawQuery(sql, args);
			try {
				// Reads column 0 as a string; the finally blocks close the cursor and the database
				// even on return.
				return c.moveToFirst() ? c.getString(0) : null;
			} finally {
				c.close();
			}
		} finally {
			db.close();
		}
	}

	/** As Consulta, read as a number. */
	public static double Numero(Context ctx, String sql, String... args) {
		// A query with no row makes Consulta return null, and Double.parseDouble then throws
		// NullPointerException, failing the test.
		return Double.parseDouble(Consulta(ctx, sql, args));
	}

	/** Runs a statement on the company database. */
	public static void Executa(Context ctx, String sql) {
		DB_Empresa db = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
		db.open();
		// Takes no arguments, so the caller writes the whole statement, values included.
		db.Database().execSQL(sql);
		db.close();
	}

	/** Opens the company database; the caller closes it. */
	public static DB_Empresa BaseEmpresa(Context ctx) {
		DB_Empresa db = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
		db.open();
		return db;
	}

	/** The first column of the first row of a query on an open database ("" if no row). */
	public static String Valor(DB_Empresa db, String sql, String... args) {
		Cursor c = db.Database().rawQuery(sql, args);
		// Returns "" where Consulta returns null, so a missing row compares as an empty string.
		String v = c.moveToFirst() ? c.getString(0) : "";
		c.close();
		return v;
	}

	/** The text of a PDF file. */
	public static String TextoPDF(File f) throws Exception {
		PDDocument doc = PDDocument.load(f);
		try {
			return new PDFTextStripper().getText(doc);
		} finally {
			doc.close();
		}
	}

	/**
	 * The texts zxing reads from the PDF's images, page by page; images that are no QR code are left out.
	 * Each image is a code as drawn, upright with its quiet zone, so it is read as a pure barcode: the
	 * finder-pattern search misses some valid codes (about 1 in 70 invoices' texts at this size).
	 */
	public static List<String> QRCodesPDF(File f) throws Exception {
		List<String> r = new ArrayList<String>();
		PDDocument doc = PDDocument.load(f);
		try {
			for (PDPage p : doc.getPages()) {
				PDResources res = p.getResources();
				// Only the page's own resources are visited; images nested inside form XObjects
				// are not read.
				for (COSName n : res.getXObjectNames()) {
					if (!(res.getXObject(n) instanceof PDImageXObject))
						continue;
					Bitmap b = ((PDImageXObject) res.getXObject(n)).getImage();
					int[] px = new int[b.getWidth() * b.getHeight()];
					// getPixels fills the array row by row with a stride equal to the width, which
					// is the ARGB layout RGBLuminanceSource takes.
					b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
					try {
						// A new reader decodes each image with the PURE_BARCODE hint, and the
						// results are added in page order.
						r.add(new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
								new RGBLuminanceSource(b.getWidth(), b.getHeight(), px))),
								Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText());
					} catch (ReaderException e) {
						// not a QR code (a logo)
					}
				}
			}
		} finally {
			doc.close();
		}
		return r;
	}

	/** A document line of quant of the product for the client, priced as on that date at 10:00. */
	public static DocLinha LinhaProduto(DB_Empresa db, CTabClientes cli, String produto, double quant, String data) {
		CTabProdutos pro = new CTabProdutos();
		// The test fails at once if the product isn't found, instead of building a line with no
		// product.
		assertTrue(pro.LoadDB(db, produto));
		DocLinha linha = new DocLinha();
		linha.setDBEmpresa(db);
		linha.setProduto(pro);
		linha.setQuantNormal(quant, false);
		// The database, the product and the quantity are set before the prices are loaded for the
		// date, and ActValoresLinha is called last, after them.
		linha.LoadValoresProduto(db, cli, data, "10:00");
		linha.ActValoresLinha();
		return linha;
	}

	/** From the menu's Faturação button: picks the type option and customer and presses Lançamentos. */
	public static frmFacturaCli0 EscolheDocumento(WMenu menu, String tipo, String cliente) throws Exception {
		menu.findViewById(R.id.WMenu_butFaturas).performClick();
		// Robolectric only records started activities, so the test takes the intent WMenu asked
		// for and builds the screen from it.
		Intent i = shadowOf(menu).getNextStartedActivityForResult().intent;
		frmFacturaCli0 f0 = Robolectric.buildActivity(frmFacturaCli0.class, i).setup().get();
		Corre(5);
		// Every option whose label starts with tipo followed by "-" is checked; when none matches,
		// the screen's own default option stays.
		ERadioButton[] opts = {f0.optVendaCredito1, f0.optVendaPronto1, f0.optDevVendaCredito1, f0.optGuiaRemessa};
		for (ERadioButton o : opts)
			if (o.getText().toString().startsWith(tipo + "-")) o.setChecked(true);
		f0.m_cliente._setConteudo(cliente);
		f0.butLancamentos.performClick();
		Corre(3);
		return f0;
	}

	/** The lines screen that Lançamentos started from f0. */
	public static frmFacturaCli1 AbreLancamentos(frmFacturaCli0 f0) throws Exception {
		ShadowActivity.IntentForResult r = shadowOf(f0).getNextStartedActivityForResult();
		// Fails the test with this message if Lançamentos started nothing.
		assertNotNull("frmFacturaCli1 não abriu", r);
		frmFacturaCli1 f1 = Robolectric.buildActivity(frmFacturaCli1.class, r.intent).setup().get();
		Corre(5);
		return f1;
	}

	/** From the menu's Faturação button: type option, customer, Lançamentos. */
	public static frmFacturaCli1 AbreDocumento(WMenu menu, String tipo, String cliente) throws Exception {
		return AbreLancamentos(EscolheDocumento(menu, tipo, cliente));
	}

	/** Adds a line through the line screen, as the Adicionar button does. */
	public static void LancaLinha(frmFacturaCli1 f1, String produto, int quant) throws Exception {
		f1.butAdicionarProdutos.performClick();
		Intent i = shadowOf(f1).getNextStartedActivityForResult().intent;
		ActivityController<frmFacturaCli1_Ins> ctl = Robolectric.buildActivity(frmFacturaCli1_Ins.class, i).setup();
		frmFacturaCli1_Ins ins = ctl.get();
		Corre(3);
		ins.m_txtProduto.setText(produto);
		// The product is looked up with m_butVerProduto before the quantity is set, and Corre lets
		// the lookup finish.
		ins.m_butVerProduto.performClick();
		Corre(5);
		// The value is set to quant - 1 and the control's third child is clicked after it. The
		// line launched carries whatever quantity the control holds after that click.
		ins.m_evalQuantidade._setValor(quant - 1);
		((ViewGroup) ins.m_evalQuantidade).getChildAt(2).performClick();
		ins.m_butLancar.performClick();
		Corre(5);
		ins.m_butVoltar.performClick();
		// Hands ins's result code back to f1 as the result of request i, so f1's onActivityResult
		// runs as it would on a real return.
		shadowOf(f1).receiveResult(i, shadowOf(ins).getResultCode(), null);
		Corre(5);
	}

	/** A one-line document of that type for the client, closed through its screens; its number. */
	public static String FechaDocumento(WMenu menu, String tipo, String cliente, String produto, int quant) throws Exception {
		frmFacturaCli1 f1 = AbreDocumento(menu, tipo, cliente);
		LancaLinha(f1, produto, quant);
		f1.butTratamentoDoc.performClick();
		// The closing screen that butTratamentoDoc asked for, built from its intent.
		Intent iFecha = shadowOf(f1).getNextStartedActivityForResult().intent;
		frmFacturaCli1_Ins_Fecha fecha = Robolectric.buildActivity(frmFacturaCli1_Ins_Fecha.class, iFecha).setup().get();
		Corre(10);
		fecha.m_butContinuar.performClick();
		// Answers the closing alerts; the assertion then fails the test if the screen did not end
		// with RESULT_OK.
		Confirma(40);
		assertEquals(Activity.RESULT_OK, shadowOf(fecha).getResultCode());
		// The number comes from the NumGerado extra; getStringExtra gives null if the screen
		// didn't set it.
		return shadowOf(fecha).getResultIntent().getStringExtra("NumGerado");
	}
}
