/*
 * Puts a ListViewManager on screen, defines two visible columns and a record-id field, and fills
 * three rows. It then checks what the underlying ListView shows and what the click listener and
 * the selection accessors report after a tap on the second row.
 */
package pt.elsif.avvendedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A ListViewManager filled with rows shows them and reports the row the user taps. */
@RunWith(RobolectricTestRunner.class)
public class ListViewManagerTest {

	@Test
	public void MostraLinhasEReportaLinhaClicada() {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		final ListViewManager lvw = new ListViewManager(act);
		act.setContentView(lvw, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// The child-count check below relies on all three rows being laid out at this height.
		lvw._setRowHeight(40);
		lvw._setPermanentSelector(true);
		lvw._addColumn(new ListViewColumn("Codigo", "Código", 100, 0, 0, "", 0));
		lvw._addColumn(new ListViewColumn("Descricao", "Descrição", 200, 0, 0, "", 0));
		// NumRegisto gets a value per row but no column, so it feeds only the record id: row i
		// carries 10 + i.
		lvw._setFieldForRecordID("NumRegisto");
		for (int i = 0; i < 3; i++) {
			int r = lvw._addItem();
			lvw._setColumnValue(r, "NumRegisto", 10 + i);
			lvw._setColumnValue(r, "Codigo", "C" + i);
			lvw._setColumnValue(r, "Descricao", "Cliente " + i);
		}
		final int[] clicada = {-1};
		final long[] id = {-1};
		lvw.setOnListClickListener(new ListViewManager.onListClickListener() {
			@Override
			public void onListClick(int position, long recid) {
				clicada[0] = position;
				id[0] = recid;
			}
		});
		// Idling the main looper lets the list lay out its rows before they are read.
		shadowOf(Looper.getMainLooper()).idle();

		// the three rows are on screen, in order
		ListView lv = lvw._getListView();
		assertEquals(3, lv.getChildCount());
		for (int i = 0; i < 3; i++) {
			ViewGroup linha = (ViewGroup) lv.getChildAt(i);
			assertEquals("C" + i, ((TextView) linha.getChildAt(0)).getText().toString());
			assertEquals("Cliente " + i, ((TextView) linha.getChildAt(1)).getText().toString());
		}

		// the user taps the second row
		View linha1 = lv.getChildAt(1);
		// performItemClick returns true only when a click listener handled it; the second row has
		// position 1 and record id 10 + 1 = 11.
		assertTrue(lv.performItemClick(linha1, 1, lv.getItemIdAtPosition(1)));
		assertEquals(1, clicada[0]);
		assertEquals(11, id[0]);
		// The click also moves the manager's selection to row 1, so the one-argument column read
		// returns that row's value.
		assertEquals(1, lvw._getSelectedRecordIndex());
		assertEquals("Cliente 1", lvw._getStringColumnValue("Descricao"));
	}
}
