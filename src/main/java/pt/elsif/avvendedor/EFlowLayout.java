/*
 * Flow layout measured and placed in two passes that must agree. onMeasure works out where lines
 * break in order to size the view; onLayout repeats the same break rule on the measured child
 * sizes to place the children. Children that are GONE take no space and add no gap.
 */
package pt.elsif.avvendedor;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Layout that places its children left to right and starts a new line when the next child
 * does not fit in the width left. Used for the A-Z letter buttons of the pickers.
 */
public class EFlowLayout extends ViewGroup {

	/** Space in pixels between children, across and down. */
	private int m_Espaco = 4;

	public EFlowLayout(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int largura = MeasureSpec.getSize(widthMeasureSpec);
		// With no width limit, all children stay on one line and the view's width becomes their
		// total.
		boolean semlimite = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED;
		int livre = largura - getPaddingLeft() - getPaddingRight();

		int x = 0, alturalinha = 0, altura = 0, larguramax = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View v = getChildAt(i);
			if (v.getVisibility() == GONE) continue;
			// Each child is measured against the free width, so a single child is never measured
			// wider than a line.
			measureChild(v, MeasureSpec.makeMeasureSpec(semlimite ? 0 : livre,
					semlimite ? MeasureSpec.UNSPECIFIED : MeasureSpec.AT_MOST), heightMeasureSpec);
			int w = v.getMeasuredWidth();
			int h = v.getMeasuredHeight();
			// A child wraps only when the line already holds something (x > 0), so a child wider
			// than the line sits alone on its own line. Example: free 100, gap 4, three children
			// 40 wide and 30 high. x goes 44, then 88; 88+40 exceeds 100, so the third wraps,
			// giving a height of 30+4+30 = 64 plus padding.
			if (!semlimite && x > 0 && x + w > livre) {
				// nova linha
				altura += alturalinha + m_Espaco;
				x = 0;
				alturalinha = 0;
			}
			x += w + m_Espaco;
			// x carries a trailing gap after each child, so the gap is taken off to get the line's
			// real width.
			larguramax = Math.max(larguramax, x - m_Espaco);
			alturalinha = Math.max(alturalinha, h);
		}
		altura += alturalinha + getPaddingTop() + getPaddingBottom();
		int larguraf = semlimite ? larguramax + getPaddingLeft() + getPaddingRight()
				: resolveSize(largura, widthMeasureSpec);
		setMeasuredDimension(larguraf, resolveSize(altura, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int livre = r - l - getPaddingRight();
		int x = getPaddingLeft(), y = getPaddingTop(), alturalinha = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View v = getChildAt(i);
			if (v.getVisibility() == GONE) continue;
			int w = v.getMeasuredWidth();
			int h = v.getMeasuredHeight();
			// The same test as in onMeasure, with both sides shifted by the left padding. Changing
			// one pass without the other makes children overlap or spill.
			if (x > getPaddingLeft() && x + w > livre) {
				x = getPaddingLeft();
				y += alturalinha + m_Espaco;
				alturalinha = 0;
			}
			v.layout(x, y, x + w, y + h);
			x += w + m_Espaco;
			alturalinha = Math.max(alturalinha, h);
		}
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		// Children added without layout params are measured at their own size.
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}
}
