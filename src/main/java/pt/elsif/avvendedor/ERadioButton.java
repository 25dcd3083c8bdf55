/*
 * Plain RadioButton subclass; its only constructor is the one used when inflating from XML.
 */
package pt.elsif.avvendedor;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

/**
 * Radio button used on the forms.
 */
public class ERadioButton extends RadioButton {

	public ERadioButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
