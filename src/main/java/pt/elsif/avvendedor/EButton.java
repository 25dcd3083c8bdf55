/*
 * Button that keeps its compound images sized to its height. onSizeChanged and _setAutoResizeImgs
 * both call AjustaImagens, which sets each image's bounds and then reapplies the whole set. Images
 * are only ever shrunk; smaller ones keep their own size.
 */
package pt.elsif.avvendedor;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button used on every screen. With auto-resize on (the default), the images beside the text
 * are scaled down to fit the button's height whenever its size changes.
 */
public class EButton extends Button {

	private boolean m_AutoResizeImgs = true;

	public EButton(Context context) {
		super(context);
	}

	public EButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Turns the fitting of the compound images to the button height on or off. Turning it off
	 * puts the images back at their own size.
	 */
	public void _setAutoResizeImgs(boolean autoresize) {
		m_AutoResizeImgs = autoresize;
		// Applied at once with the current height. Before the first layout that height is 0, so
		// the images get their own size until onSizeChanged runs.
		AjustaImagens(getHeight());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		AjustaImagens(h);
	}

	/**
	 * Sets the bounds of each compound image: its own size, or, with auto-resize on, scaled so
	 * that it is no taller than the space inside the vertical padding (aspect ratio kept).
	 */
	private void AjustaImagens(int altura) {
		Drawable[] imgs = getCompoundDrawables();
		boolean tem = false;
		// Room inside the vertical padding; for example, height 48 with padding 8 and 8 leaves 32.
		int maxalt = altura - getPaddingTop() - getPaddingBottom();
		for (Drawable d : imgs) {
			if (d == null) continue;
			tem = true;
			int w = d.getIntrinsicWidth();
			int h = d.getIntrinsicHeight();
			// Images with no intrinsic size keep whatever bounds they already had.
			if (w <= 0 || h <= 0) continue;
			if (m_AutoResizeImgs && maxalt > 0 && h > maxalt) {
				// The width scales by the same ratio, with a minimum of 1 pixel. A 64x48 image
				// with 32 free becomes 43x32 (64*32/48 = 42.67, rounded).
				w = Math.max(1, Math.round(w * (maxalt / (float) h)));
				h = maxalt;
			}
			d.setBounds(0, 0, w, h);
		}
		// Reapplied only when there is at least one image, since the new bounds take effect
		// through setCompoundDrawables.
		if (tem) {
			// setCompoundDrawables keeps the bounds just set
			super.setCompoundDrawables(imgs[0], imgs[1], imgs[2], imgs[3]);
		}
	}
}
