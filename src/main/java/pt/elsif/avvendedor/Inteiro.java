/*
 * Shows a whole number between a minus and a plus button and keeps it between a minimum and a
 * maximum. Every change, whether from a tap or from a setter, goes through _setValor. _setValor
 * clamps the value and then calls Mostra, which refreshes the label and disables a button once its
 * limit is reached.
 */
package pt.elsif.avvendedor;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Whole number with a minus and a plus button ([-] value [+]), kept between a minimum and a
 * maximum.
 */
public class Inteiro extends LinearLayout {

	/**
	 * The defaults span the whole int range, so the value has no limit until _setMinimo or
	 * _setMaximo is called.
	 */
	private int m_Valor = 0;
	private int m_Minimo = Integer.MIN_VALUE;
	private int m_Maximo = Integer.MAX_VALUE;

	private Button m_butMenos, m_butMais;
	private TextView m_lblValor;

	public Inteiro(Context context, AttributeSet attrs) {
		super(context, attrs);
		Init(context);
	}

	private void Init(Context ctx) {
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);

		m_butMenos = new Button(ctx);
		m_butMenos.setText("-");
		addView(m_butMenos, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		m_lblValor = new TextView(ctx);
		m_lblValor.setGravity(Gravity.CENTER);
		m_lblValor.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		// Width 0 with weight 1 lets the label take all the space left between the two buttons.
		addView(m_lblValor, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

		m_butMais = new Button(ctx);
		m_butMais.setText("+");
		addView(m_butMais, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		m_butMenos.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The guard stops a step below the minimum even if a tap arrives while the button
				// is still enabled.
				if (m_Valor > m_Minimo) _setValor(m_Valor - 1);
			}
		});
		m_butMais.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (m_Valor < m_Maximo) _setValor(m_Valor + 1);
			}
		});
		Mostra();
	}

	public void _setMinimo(int minimo) {
		m_Minimo = minimo;
		// Re-applies the clamp so the current value moves inside the new limit; for example, value
		// 7 after _setMaximo(5) becomes 5.
		_setValor(m_Valor);
	}

	public void _setMaximo(int maximo) {
		m_Maximo = maximo;
		_setValor(m_Valor);
	}

	/** Sets the value, brought inside minimum/maximum. */
	public void _setValor(int valor) {
		// If the minimum is above the maximum, the minimum wins: with min 10, max 5 and value 7,
		// min(5,7)=5, then max(10,5)=10.
		m_Valor = Math.max(m_Minimo, Math.min(m_Maximo, valor));
		Mostra();
	}

	public int _getValor() {
		return m_Valor;
	}

	private void Mostra() {
		m_lblValor.setText(String.valueOf(m_Valor));
		m_butMenos.setEnabled(m_Valor > m_Minimo);
		m_butMais.setEnabled(m_Valor < m_Maximo);
	}
}
