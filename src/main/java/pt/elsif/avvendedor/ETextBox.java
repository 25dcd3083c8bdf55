/*
 * Plain EditText subclass that adds no behaviour. Its two constructors allow it to be created in
 * code or inflated from XML.
 */
package pt.elsif.avvendedor;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Text input used on every screen.
 */
public class ETextBox extends EditText {

	public ETextBox(Context context) {
		super(context);
	}

	public ETextBox(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
