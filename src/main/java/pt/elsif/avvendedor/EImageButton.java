/*
 * Plain ImageButton subclass; its only constructor is the one used when inflating from XML.
 */
package pt.elsif.avvendedor;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * Image button used on the forms.
 */
public class EImageButton extends ImageButton {

	public EImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
