/*
 * Builds a company database holding two sale VAT rates and points a VAT picker at it. It then
 * presses the title button and polls until the list dialog shows both rows. It checks that the
 * rows keep insertion order. Tapping the second row must reach the listener with the whole record
 * and also become the picker's own content.
 */
package pt.elsif.avvendedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * A VAT picker opens its list from the company database, shows the rates there and hands the one
 * chosen back, whole, through its listener.
 */
@RunWith(RobolectricTestRunner.class)
public class PickersTest {

	@Test
	public void PickerIvaListaTaxasEDevolveAEscolhida() throws Exception {
		// The activity is taken through setup so it has a window that the picker's view and its
		// dialog can attach to.
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		// MainMod fields are static and shared by every test, so they are set before the database
		// is opened.
		MainMod.Device_ID = "PickersTest";
		MainMod.DB_EmpresaName = "PickersTest.db";
		DB_Empresa dbe = new DB_Empresa(act, MainMod.DB_EmpresaName);
		dbe.open();
		// The table is created by hand with only the columns the picker reads; rows come from Iva
		// below.
		dbe.Database().execSQL("CREATE TABLE TabIva (NumRegisto integer primary key autoincrement, Codigo text, Descricao text, Taxa real, Incluido integer, CompraVenda text)");
		dbe.Database().insert("TabIva", null, Iva("NOR", "Taxa Normal", 23));
		dbe.Database().insert("TabIva", null, Iva("RED", "Taxa Reduzida", 6));

		// The database is handed to the picker before _Init, and the extra SQL is set after it, in
		// that order.
		CTabPesqIva pesq = new CTabPesqIva(act);
		act.setContentView(pesq, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		pesq._setDBEmpresa(dbe);
		pesq._Init(act, false);
		// The leading " and" shows the clause is joined onto the picker's own condition; both rows
		// carry CompraVenda 'V', so neither is filtered out.
		pesq._setAdditionalAndSQL(" and CompraVenda='V' ");
		// A one-element array lets the anonymous listener store a result, since captured locals
		// must be effectively final.
		final CTabIva[] escolhida = {null};
		pesq.setOnClicouListener(new CTabPesqIva.onClicouListener() {
			@Override
			public void onClicou(CTabIva iva) {
				escolhida[0] = iva;
			}
		});

		// The user taps the title button; the list dialog shows once the rows are loaded.
		((CTabPesqDefault) pesq.getChildAt(0)).butTitulo.performClick();
		// The loop makes up to 200 tries with a 10 ms sleep between them, about two seconds in
		// all. Each try idles the main looper and looks for a showing dialog.
		ListView lv = null;
		for (int i = 0; i < 200 && lv == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Dialog dlg = ShadowDialog.getLatestDialog();
			if (dlg != null && dlg.isShowing()) {
				ListView l = ((ListViewManager) dlg.findViewById(R.id.ctab_lvwtabela))._getListView();
				// getChildCount counts the row views laid out, so 2 means both rates are on
				// screen, not just that the dialog opened.
				if (l.getChildCount() == 2)
					lv = l;
			}
			if (lv == null)
				Thread.sleep(10);
		}
		assertNotNull("the list of rates was not shown", lv);
		ListViewManager lvw = (ListViewManager) ShadowDialog.getLatestDialog().findViewById(R.id.ctab_lvwtabela);
		// Row 0 is NOR and row 1 is RED, the order in which they were inserted.
		assertEquals("NOR", lvw._getStringColumnValue(0, "Codigo"));
		assertEquals("RED", lvw._getStringColumnValue(1, "Codigo"));

		// The user picks the reduced rate.
		assertTrue(lv.performItemClick(lv.getChildAt(1), 1, lv.getItemIdAtPosition(1)));
		// Idling lets anything the click posted run before the result is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(escolhida[0]);
		assertEquals("RED", escolhida[0].Codigo);
		// The delta of 0 demands that the stored 6 comes back exactly.
		assertEquals(6, escolhida[0].Taxa, 0);
		assertEquals("RED", pesq._getConteudo().Codigo);
		dbe.close();
	}

	/**
	 * Every row is a sale rate (CompraVenda 'V') with Incluido 0; only code, description and rate
	 * vary.
	 */
	private static ContentValues Iva(String codigo, String descricao, double taxa) {
		ContentValues cv = new ContentValues();
		cv.put("Codigo", codigo);
		cv.put("Descricao", descricao);
		cv.put("Taxa", taxa);
		cv.put("Incluido", 0);
		cv.put("CompraVenda", "V");
		return cv;
	}
}
