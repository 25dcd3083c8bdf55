/*
 * Button used as a date field. m_DataAMD is its only state, and every path that stores a date goes
 * through _setDataAMD, which also writes the shown text. The picker works with 0-based months: AMD
 * adds 1 and MostraCalendario subtracts 1, so the two conversions must stay paired.
 */
package pt.elsif.avvendedor;

import android.app.DatePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Locale;

/**
 * Date field. The date is kept as "yyyy-MM-dd" ("" = no date) and shown as "DD/MM/AAAA". A tap
 * opens a DatePickerDialog on the current date (today when empty); choosing a date stores it and
 * raises onClicou with the new "yyyy-MM-dd".
 */
public class Edata extends Button {

	private String m_DataAMD = "";
	private onClicouListener onClicou = null;

	public Edata(Context context, AttributeSet attrs) {
		super(context, attrs);
		Init();
	}

	private void Init() {
		setHint("dd/mm/aaaa");
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isEnabled()) MostraCalendario();
			}
		});
	}

	public void setOnClicouListener(onClicouListener listener) {
		onClicou = listener;
	}

	/** "yyyy-MM-dd", or "" when no date is set. */
	public String _getDataAMD() {
		return m_DataAMD;
	}

	/** Takes "yyyy-MM-dd" (a time after it is dropped; anything else clears the field). Raises no listener. */
	public void _setDataAMD(String dataamd) {
		String d = dataamd == null ? "" : dataamd.trim();
		// Only the shape is checked: four, two and two digits separated by dashes. Anything after
		// the first ten characters, such as a time, is dropped.
		if (d.length() >= 10 && d.substring(0, 10).matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) {
			m_DataAMD = d.substring(0, 10);
			// Fixed substring positions reorder the stored year-month-day into day/month/year for
			// display.
			setText(m_DataAMD.substring(8, 10) + "/" + m_DataAMD.substring(5, 7) + "/" + m_DataAMD.substring(0, 4));
		} else {
			m_DataAMD = "";
			setText("");
		}
	}

	/** Sets today's date. */
	public void _setDataNow() {
		Calendar c = Calendar.getInstance();
		// Calendar.MONTH is 0-based, which is what AMD expects.
		_setDataAMD(AMD(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)));
	}

	private void MostraCalendario() {
		Calendar c = Calendar.getInstance();
		int ano = c.get(Calendar.YEAR), mes = c.get(Calendar.MONTH), dia = c.get(Calendar.DAY_OF_MONTH);
		// Length 10 means a stored date, because _setDataAMD keeps either a ten-character date or
		// "".
		if (m_DataAMD.length() == 10) {
			ano = Integer.parseInt(m_DataAMD.substring(0, 4));
			mes = Integer.parseInt(m_DataAMD.substring(5, 7)) - 1;
			dia = Integer.parseInt(m_DataAMD.substring(8, 10));
		}
		DatePickerDialog dlg = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
				_setDataAMD(AMD(year, month, dayOfMonth));
				// Only a date chosen in the picker raises onClicou; cancelling the picker leaves
				// the date as it was and raises nothing.
				if (onClicou != null) onClicou.onClicou(m_DataAMD);
			}
		}, ano, mes, dia);
		dlg.show();
	}

	/** month is 0-based, as in Calendar. */
	private static String AMD(int ano, int mes, int dia) {
		return String.format(Locale.US, "%04d-%02d-%02d", ano, mes + 1, dia);
	}

	public interface onClicouListener {
		void onClicou(String dataamd);
	}
}
