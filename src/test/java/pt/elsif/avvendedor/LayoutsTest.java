/*
 * Inflates every layout id in the generated R.layout class into a FrameLayout parent without
 * attaching it, so each layout's custom widgets are built from their XML.
 */
package pt.elsif.avvendedor;

import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Every layout inflates, with the app's own widgets and pickers built from their XML. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

	@Test
	public void TodosOsLayoutsInflam() throws Exception {
		Context ctx = Robolectric.buildActivity(android.app.Activity.class).setup().get();
		FrameLayout raiz = new FrameLayout(ctx);
		// Each public static field of R.layout is a layout id, read with getInt(null).
		for (Field f : R.layout.class.getFields()) {
			try {
				View v = LayoutInflater.from(ctx).inflate(f.getInt(null), raiz, false);
				assertNotNull(f.getName(), v);
			} catch (RuntimeException e) {
				// Rewraps the failure with the field name, so the layout that failed is named.
				throw new AssertionError("layout " + f.getName(), e);
			}
		}
	}
}
