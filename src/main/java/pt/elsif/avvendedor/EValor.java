/*
 * EditText that holds a number as formatted text, with no separate numeric field: _getValor always
 * parses the current text. m_TextoInicial records the text of the last accepted value. FimEdicao
 * runs on focus loss and on Done, Next or Enter, and compares the text with m_TextoInicial to
 * decide whether to reformat and raise onValorChanged. The dialog path skips that comparison and
 * raises its listeners on every OK. Both paths reformat through _setValor, so each accepted edit
 * ends showing m_NumDec decimals.
 */
package pt.elsif.avvendedor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Numeric field. The value is shown with a fixed number of decimals ("." as separator) and read
 * back with _getValor. With edit-on-alert on, a tap opens a dialog to type the new value.
 * A value changed by the user (typed or through the dialog) raises onValorChanged; the dialog
 * also raises onValorAlert and onValorAlertWithTag. _setValor raises nothing.
 */
public class EValor extends EditText {

	private int m_NumDec = 2;
	private boolean m_EditOnAlert = false;
	private String m_TituloDialogEdit = "";
	/** Text when the field last took a value, to see whether typing changed it. */
	private String m_TextoInicial = "";

	private onValorChangedListener onValorChanged = null;
	private onValorAlertListener onValorAlert = null;
	private onValorAlertWithTagListener onValorAlertWithTag = null;

	public EValor(Context context) {
		super(context);
		Init();
	}

	public EValor(Context context, AttributeSet attrs) {
		super(context, attrs);
		Init();
	}

	private void Init() {
		setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
		setSingleLine(true);
		setSelectAllOnFocus(true);
		// Sets the starting text before any listener exists; with the default 2 decimals that text
		// is "0.00".
		_setValor(0);

		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without edit-on-alert, a tap only places the cursor, and the typed text is
				// handled later by FimEdicao.
				if (m_EditOnAlert && isEnabled()) MostraDialogEdit();
			}
		});
		setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) FimEdicao();
			}
		});
		setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					FimEdicao();
				}
				// Returning false leaves the default action, such as moving to the next field, in
				// place. FimEdicao may then run again on focus loss; it does nothing because the
				// text now equals m_TextoInicial.
				return false;
			}
		});
	}

	public void _setNumDec(int numdec) {
		m_NumDec = Math.max(0, numdec);
		// Reformats the current value with the new count; "1.50" with 0 decimals shows "2".
		_setValor(_getValor());
	}

	public void _setEditOnAlert(boolean editonalert) {
		m_EditOnAlert = editonalert;
	}

	public void _setTituloDialogEdit(String titulo) {
		m_TituloDialogEdit = titulo;
	}

	/** Shows the value rounded (half up) to the field's decimals. Raises no listener. */
	public void _setValor(double valor) {
		// Recorded before setText, so the comparison in FimEdicao matches the reformatted text.
		m_TextoInicial = Formata(valor);
		setText(m_TextoInicial);
	}

	/** The value in the field; text that is not a number reads as 0. Accepts "," or ".". */
	public double _getValor() {
		return Le(getText().toString());
	}

	public void setOnValorChangedListener(onValorChangedListener listener) {
		onValorChanged = listener;
	}

	public void setOnValorAlertListener(onValorAlertListener listener) {
		onValorAlert = listener;
	}

	public void setOnValorAlertWithTagListener(onValorAlertWithTagListener listener) {
		onValorAlertWithTag = listener;
	}

	/** Typing finished: reformats the value and reports it when it differs from before. */
	private void FimEdicao() {
		String texto = getText().toString();
		// Only the text is compared. "0" typed over "0.00" still counts as a change, even though
		// the number is the same.
		if (texto.equals(m_TextoInicial)) return;
		double valor = Le(texto);
		// Reformatted before raising, so the listener reads the rounded value through _getValor.
		_setValor(valor);
		if (onValorChanged != null) onValorChanged.onValorChanged(this);
	}

	private void MostraDialogEdit() {
		final EditText txt = new EditText(getContext());
		txt.setInputType(getInputType());
		txt.setSingleLine(true);
		// Starts from the field's current text, not m_TextoInicial, so unfinished typing carries
		// into the dialog.
		txt.setText(getText().toString());
		txt.setSelectAllOnFocus(true);

		AlertDialog.Builder b = new AlertDialog.Builder(getContext());
		b.setTitle(m_TituloDialogEdit);
		b.setView(txt);
		b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				double valor = Le(txt.getText().toString());
				_setValor(valor);
				// Read back after formatting, so listeners get the rounded number; with 2
				// decimals, a typed 1.005 reports 1.01.
				valor = _getValor();
				if (onValorAlert != null) onValorAlert.onValorAlert(valor);
				if (onValorAlertWithTag != null) onValorAlertWithTag.onValorAlertWithTag(valor, getTag());
				// All three listeners fire on every OK, even when the value did not change.
				if (onValorChanged != null) onValorChanged.onValorChanged(EValor.this);
			}
		});
		b.setNegativeButton("Cancelar", null);
		AlertDialog dlg = b.create();
		dlg.show();
		txt.requestFocus();
	}

	private String Formata(double valor) {
		// BigDecimal cannot represent NaN or infinity, so they show as 0.
		if (Double.isNaN(valor) || Double.isInfinite(valor)) valor = 0;
		return new BigDecimal(Double.toString(valor)).setScale(m_NumDec, RoundingMode.HALF_UP).toPlainString();
	}

	private static double Le(String texto) {
		// Spaces are removed and a comma becomes the decimal point, so "1 234,5" reads as 1234.5.
		// "1.234,5" turns into two dots, fails to parse and reads 0.
		String t = texto.trim().replace(" ", "").replace(',', '.');
		if (t.length() == 0) return 0;
		try {
			return Double.parseDouble(t);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public interface onValorChangedListener {
		void onValorChanged(View view);
	}

	public interface onValorAlertListener {
		void onValorAlert(double valor);
	}

	public interface onValorAlertWithTagListener {
		void onValorAlertWithTag(double valor, Object tag);
	}
}
