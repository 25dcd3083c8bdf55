/*
 * Stepper built in code: a minus button, a clickable value label and a plus button. Every user
 * change goes through Altera, which clamps with Limita, ignores a change that leaves the value
 * equal, redraws with Mostra and only then raises the listener. _setValor and _setMinMax clamp and
 * redraw without raising anything. The value is a double: the buttons step by exactly 1, while the
 * shown text and the dialog input are rounded to m_Decimais.
 */
package pt.elsif.avvendedor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Quantity with a minus and a plus button ([-] value [+]). Each button moves the value by 1
 * inside the min/max range; a tap on the value opens a dialog to type it. A change by the user
 * raises onMaisMenos(value, changed by a button, changed through the dialog).
 */
public class EMaisMenos extends LinearLayout {

	private double m_Valor = 0;
	private int m_Decimais = 0;
	/**
	 * Until _setMinMax is called, the range defaults to the int range.
	 */
	private double m_Min = Integer.MIN_VALUE;
	private double m_Max = Integer.MAX_VALUE;
	private String m_TituloDialogEdit = "";

	private Button m_butMenos, m_butMais;
	private TextView m_lblValor;
	private onMaisMenosListener onMaisMenos = null;

	public EMaisMenos(Context context, AttributeSet attrs) {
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
		m_lblValor.setClickable(true);
		addView(m_lblValor, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

		m_butMais = new Button(ctx);
		m_butMais.setText("+");
		addView(m_butMais, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		m_butMenos.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The step is always 1, whatever m_Decimais is; for example, 2.5 becomes 1.5.
				Altera(m_Valor - 1, true, false);
			}
		});
		m_butMais.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Altera(m_Valor + 1, true, false);
			}
		});
		m_lblValor.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isEnabled()) MostraDialogEdit();
			}
		});
		Mostra();
	}

	public void setOnMaisMenosListener(onMaisMenosListener listener) {
		onMaisMenos = listener;
	}

	public void _setDecimais(int decimais) {
		// A negative count becomes 0. Only the display changes; m_Valor keeps its full value.
		m_Decimais = Math.max(0, decimais);
		Mostra();
	}

	/** Range of the value; the current value is brought inside it. */
	public void _setMinMax(int minimo, int maximo) {
		m_Min = minimo;
		m_Max = maximo;
		// The stored value is clamped at once and silently: value 12 with range 0..10 becomes 10,
		// and no listener is raised.
		m_Valor = Limita(m_Valor);
		Mostra();
	}

	public void _setTituloDialogEdit(String titulo) {
		m_TituloDialogEdit = titulo;
	}

	/** Sets the value (kept inside min/max). Raises nothing. */
	public void _setValor(double valor) {
		m_Valor = Limita(valor);
		Mostra();
	}

	public double _getValor() {
		return m_Valor;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		m_butMenos.setEnabled(enabled);
		m_butMais.setEnabled(enabled);
		m_lblValor.setEnabled(enabled);
	}

	private void Altera(double valor, boolean porbotao, boolean viadialog) {
		double novo = Limita(valor);
		// The comparison is exact, so a step past a limit (+ at the maximum) clamps back to the
		// same value and raises nothing.
		if (novo == m_Valor) return;
		m_Valor = novo;
		Mostra();
		if (onMaisMenos != null) onMaisMenos.onMaisMenos(m_Valor, porbotao, viadialog);
	}

	private double Limita(double valor) {
		// With range 0..10, -3 gives 0 and 7 gives 7.
		return Math.max(m_Min, Math.min(m_Max, valor));
	}

	private String Formata(double valor) {
		// Going through Double.toString avoids the double's binary expansion. With 2 decimals,
		// 2.675 rounds to 2.68, whereas new BigDecimal(2.675) would give 2.67.
		return new BigDecimal(Double.toString(valor)).setScale(m_Decimais, RoundingMode.HALF_UP).toPlainString();
	}

	private void Mostra() {
		m_lblValor.setText(Formata(m_Valor));
	}

	private void MostraDialogEdit() {
		final EditText txt = new EditText(getContext());
		// Signed so negative values can be typed; the decimal flag is added only when the control
		// shows decimals.
		int tipo = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;
		if (m_Decimais > 0) tipo |= InputType.TYPE_NUMBER_FLAG_DECIMAL;
		txt.setInputType(tipo);
		txt.setSingleLine(true);
		txt.setText(Formata(m_Valor));
		txt.setSelectAllOnFocus(true);

		AlertDialog.Builder b = new AlertDialog.Builder(getContext());
		b.setTitle(m_TituloDialogEdit);
		b.setView(txt);
		b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Trimmed, with the comma turned into a dot, so either decimal separator parses.
				String t = txt.getText().toString().trim().replace(',', '.');
				double v;
				try {
					// An empty field counts as 0, which Altera then clamps.
					v = t.length() == 0 ? 0 : Double.parseDouble(t);
				} catch (NumberFormatException e) {
					// Text that does not parse closes the dialog with the value unchanged and no
					// event.
					return;
				}
				// arredonda às casas decimais do controlo
				v = new BigDecimal(Double.toString(v)).setScale(m_Decimais, RoundingMode.HALF_UP).doubleValue();
				// Reported as a dialog change, not a button one. The value was rounded first so it
				// matches what will be shown; with 0 decimals, 2.5 becomes 3.
				Altera(v, false, true);
			}
		});
		b.setNegativeButton("Cancelar", null);
		b.create().show();
		// Focus is requested after show, so select-all-on-focus marks the current value for
		// overwriting.
		txt.requestFocus();
	}

	public interface onMaisMenosListener {
		void onMaisMenos(double valor, boolean pormaismenos, boolean viadialog);
	}
}
