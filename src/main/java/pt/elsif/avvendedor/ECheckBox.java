/*
 * Plain CheckBox subclass; its only constructor is the one used when inflating from XML.
 */
package pt.elsif.avvendedor;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * Check box used on the forms.
 */
public class ECheckBox extends CheckBox {

	public ECheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
