/*
 * Button used as a time field. m_Hora is its only state, and every store goes through
 * _setHoraHH_MM, which either normalizes to a two-digit hour and minute or clears the field. It
 * has no change listener, so callers read _getHoraHH_MM when they need the value.
 */
package pt.elsif.avvendedor;

import android.app.TimePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Locale;

/**
 * Time field. The time is kept and shown as "HH:MM" ("" = no time). A tap opens a 24-hour
 * TimePickerDialog on the current value (now when empty).
 */
public class Ehora extends Button {

	private String m_Hora = "";

	public Ehora(Context context, AttributeSet attrs) {
		super(context, attrs);
		Init();
	}

	private void Init() {
		setHint("hh:mm");
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isEnabled()) MostraRelogio();
			}
		});
	}

	/** "HH:MM", or "" when no time is set. */
	public String _getHoraHH_MM() {
		return m_Hora;
	}

	/** Takes "HH:MM" (also "H:MM"); anything else clears the field. */
	public void _setHoraHH_MM(String hora) {
		String h = hora == null ? "" : hora.trim();
		// Anything may follow the minutes: "9:05:30" splits into "9" and "05" and is stored as
		// "09:05".
		if (h.matches("[0-9]{1,2}:[0-9]{2}.*")) {
			String[] p = h.split(":");
			int hh = Integer.parseInt(p[0]);
			// Only the first two characters of the minute part count, which drops seconds or other
			// trailing text.
			int mm = Integer.parseInt(p[1].substring(0, 2));
			// Out-of-range values clear the field; "25:00" becomes "".
			if (hh < 24 && mm < 60) {
				m_Hora = HHMM(hh, mm);
				setText(m_Hora);
				return;
			}
		}
		m_Hora = "";
		setText("");
	}

	private void MostraRelogio() {
		Calendar c = Calendar.getInstance();
		int hh = c.get(Calendar.HOUR_OF_DAY), mm = c.get(Calendar.MINUTE);
		// A stored time is always five characters, so it can be parsed at fixed positions.
		if (m_Hora.length() == 5) {
			hh = Integer.parseInt(m_Hora.substring(0, 2));
			mm = Integer.parseInt(m_Hora.substring(3, 5));
		}
		TimePickerDialog dlg = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				// Goes through the setter so the chosen time is normalized like any other input.
				_setHoraHH_MM(HHMM(hourOfDay, minute));
			}
		}, hh, mm, true);
		dlg.show();
	}

	private static String HHMM(int hh, int mm) {
		return String.format(Locale.US, "%02d:%02d", hh, mm);
	}
}
