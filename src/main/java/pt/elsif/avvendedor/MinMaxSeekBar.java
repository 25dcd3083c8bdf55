/*
 * Wraps a SeekBar whose progress always runs from 0 to m_Max minus m_Min, so the value shown and
 * returned is m_Min plus the progress. Every change of progress, range or text rewrites the label
 * through Mostra.
 */
package pt.elsif.avvendedor;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * SeekBar between a minimum and a maximum, with a line of text above it showing
 * "<text before> <value> <text after>".
 */
public class MinMaxSeekBar extends LinearLayout {

	private int m_Min = 0;
	private int m_Max = 100;
	private String m_TextoAntes = "";
	private String m_TextoDepois = "";

	private TextView m_lblTexto;
	private SeekBar m_seekBar;

	public MinMaxSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		Init(context);
	}

	private void Init(Context ctx) {
		setOrientation(VERTICAL);
		m_lblTexto = new TextView(ctx);
		addView(m_lblTexto, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		m_seekBar = new SeekBar(ctx);
		// With the default range 0 to 100 the progress runs from 0 to 100.
		m_seekBar.setMax(m_Max - m_Min);
		addView(m_seekBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		m_seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Also fires when code sets the progress, so the label follows _setValue and
				// _setMinMax.
				Mostra();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		Mostra();
	}

	/** Range of the bar; the current value is kept when it is still inside. */
	public void _setMinMax(int minimo, int maximo) {
		// Read before m_Min changes, since afterwards m_Min plus the old progress would give
		// another number. For example, from range 0 to 100 with value 30 to range 20 to 50,
		// progress becomes 10 and the value stays 30.
		int valor = _getValue();
		m_Min = minimo;
		// A maximum below the minimum collapses the range to the single value minimo.
		m_Max = Math.max(minimo, maximo);
		m_seekBar.setMax(m_Max - m_Min);
		_setValue(valor);
	}

	public void _setTexto(String antes, String depois) {
		m_TextoAntes = antes;
		m_TextoDepois = depois;
		Mostra();
	}

	/** Sets the value, brought inside the range. */
	public void _setValue(int valor) {
		// Clamped to the range, then made relative to m_Min: with range 10 to 20, valor 25 becomes
		// 20, which is progress 10.
		m_seekBar.setProgress(Math.max(m_Min, Math.min(m_Max, valor)) - m_Min);
		Mostra();
	}

	public int _getValue() {
		return m_Min + m_seekBar.getProgress();
	}

	private void Mostra() {
		// Trim drops the spaces left by an empty text: "" and "kg" with value 5 give "5 kg".
		m_lblTexto.setText((m_TextoAntes + " " + _getValue() + " " + m_TextoDepois).trim());
	}
}
