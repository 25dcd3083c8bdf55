/*
 * Keeps a parsed list of key/text records and the index of the chosen one, shows that record's
 * text in a bordered label, and opens a single-choice dialog when the label is tapped. Every path
 * that changes the list or the index (_setLista, _setChave, a pick in the dialog) ends in
 * MostraSel, so the label always matches m_Sel. Only a pick in the dialog and _RaiseSelClick call
 * onClicou; _setLista and _setChave change the choice without raising anything.
 */
package pt.elsif.avvendedor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Single-choice selector. The choices come from one string of records "key:text;key:text;"
 * (the MainMod.Lista_* strings), or with other separators through _setLista(lista, sepfield,
 * sepreg), e.g. rows built with MainMod.Esel_SepField / Esel_SepReg. A record is split at its
 * first field separator; a record without one uses its key as text. The control shows the text of
 * the chosen record; a tap opens the list, and picking a record raises onClicou with it.
 */
public class Esel extends LinearLayout {

	/** One choice of the list. */
	public static class Record {
		public String key;
		public String text;

		Record(String key, String text) {
			this.key = key;
			this.text = text;
		}
	}

	private final ArrayList<Record> m_Registos = new ArrayList<Record>();
	/**
	 * Index into m_Registos, -1 for no choice; after _setLista it is -1 only when the new list is
	 * empty.
	 */
	private int m_Sel = -1;
	/**
	 * Kept apart from m_lblTitulo because the dialog uses the title even when the label above the
	 * control is hidden.
	 */
	private String m_Titulo = "";
	private TextView m_lblTitulo;
	private TextView m_lblTexto;
	private onClicouListener onClicou = null;

	public Esel(Context context, AttributeSet attrs) {
		super(context, attrs);
		Init(context);
	}

	private void Init(Context ctx) {
		setOrientation(VERTICAL);

		// The title label is added first so it sits above the value label in the vertical layout.
		m_lblTitulo = new TextView(ctx);
		m_lblTitulo.setVisibility(GONE);
		addView(m_lblTitulo, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		m_lblTexto = new TextView(ctx);
		m_lblTexto.setGravity(Gravity.CENTER_VERTICAL);
		m_lblTexto.setSingleLine(true);
		m_lblTexto.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		m_lblTexto.setTextColor(Color.BLACK);
		// 8 dp in pixels, e.g. density 2.0 gives 16 px of padding and a 4 px border; Math.max
		// keeps the border at least 1 px when pad is below 4.
		int pad = (int) (8 * ctx.getResources().getDisplayMetrics().density);
		m_lblTexto.setPadding(pad, pad, pad, pad);
		GradientDrawable fundo = new GradientDrawable();
		fundo.setColor(Color.WHITE);
		fundo.setStroke(Math.max(1, pad / 4), Color.GRAY);
		m_lblTexto.setBackground(fundo);
		m_lblTexto.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.arrow_down_float, 0);
		addView(m_lblTexto, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		m_lblTexto.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The list only opens while the control is enabled.
				if (isEnabled()) MostraLista();
			}
		});
	}

	public void setOnClicouListener(onClicouListener listener) {
		onClicou = listener;
	}

	/** Records "key:text;" (":" between key and text, ";" after each record). */
	public void _setLista(String lista) {
		_setLista(lista, ":", ";");
	}

	/**
	 * Replaces the choices. The chosen key is kept when the new list has it; otherwise the first
	 * record becomes the chosen one.
	 */
	public void _setLista(String lista, String sepfield, String sepreg) {
		// The old key and whether there was a choice are read before clear(), since _getChave
		// reads m_Registos.
		String chave = _getChave();
		boolean tinhasel = m_Sel >= 0;
		m_Registos.clear();
		if (lista != null && lista.length() > 0) {
			int ini = 0;
			while (ini < lista.length()) {
				// An empty record separator makes the whole string one record, e.g. ("1:Sim", ":",
				// "") gives one record with key "1".
				int fim = sepreg.length() == 0 ? -1 : lista.indexOf(sepreg, ini);
				if (fim < 0) fim = lista.length();
				String reg = lista.substring(ini, fim);
				// Skips past the separator; a trailing separator leaves ini at the end, so no
				// empty last record is made.
				ini = fim + sepreg.length();
				// Empty records, as between ";;", are dropped.
				if (reg.length() == 0) continue;
				// Only the first field separator splits, so "1:a:b" gives key "1" and text "a:b";
				// an empty field separator makes key and text the whole record.
				int p = sepfield.length() == 0 ? -1 : reg.indexOf(sepfield);
				if (p < 0) m_Registos.add(new Record(reg, reg));
				else m_Registos.add(new Record(reg.substring(0, p), reg.substring(p + sepfield.length())));
			}
		}
		// E.g. chosen key "2", new list "1:A;2:B;" gives m_Sel 1; new list "1:A;" finds no "2" and
		// falls to the first record, 0.
		m_Sel = tinhasel ? Procura(chave) : -1;
		if (m_Sel < 0 && m_Registos.size() > 0) m_Sel = 0;
		MostraSel();
	}

	/** Key of the chosen record, "" when there is none. */
	public String _getChave() {
		if (m_Sel < 0 || m_Sel >= m_Registos.size()) return "";
		return m_Registos.get(m_Sel).key;
	}

	/**
	 * Chooses the record with this key; a key the list does not have keeps the current choice
	 * (e.g. frmConfig's "-1" for a screen size never saved). Raises nothing.
	 */
	public void _setChave(String chave) {
		// Procura returns -1 for null or an unknown key, so m_Sel is left as it was.
		int n = Procura(chave);
		if (n >= 0) m_Sel = n;
		MostraSel();
	}

	/** Raises onClicou for the chosen record, as if the user had picked it. */
	public void _RaiseSelClick() {
		if (onClicou != null && m_Sel >= 0 && m_Sel < m_Registos.size()) {
			onClicou.onClicou(m_Registos.get(m_Sel));
		}
	}

	public void _setTextSize(float size) {
		m_lblTexto.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
	}

	/** Title of the choice dialog; with mostra it is also shown above the control. */
	public void _setTitle(String titulo, boolean mostra) {
		m_Titulo = titulo;
		m_lblTitulo.setText(titulo);
		m_lblTitulo.setVisibility(mostra ? VISIBLE : GONE);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		m_lblTexto.setEnabled(enabled);
		m_lblTexto.setTextColor(enabled ? Color.BLACK : Color.GRAY);
	}

	private int Procura(String chave) {
		if (chave == null) return -1;
		for (int i = 0; i < m_Registos.size(); i++) {
			// With duplicate keys the first record with that key is the one found.
			if (m_Registos.get(i).key.equals(chave)) return i;
		}
		return -1;
	}

	private void MostraSel() {
		m_lblTexto.setText(m_Sel >= 0 && m_Sel < m_Registos.size() ? m_Registos.get(m_Sel).text : "");
	}

	private void MostraLista() {
		// No dialog is shown for an empty list.
		if (m_Registos.size() == 0) return;
		String[] textos = new String[m_Registos.size()];
		for (int i = 0; i < textos.length; i++) textos[i] = m_Registos.get(i).text;
		AlertDialog.Builder b = new AlertDialog.Builder(getContext());
		if (m_Titulo.length() > 0) b.setTitle(m_Titulo);
		// m_Sel marks the checked row; -1 shows none checked.
		b.setSingleChoiceItems(textos, m_Sel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Guards against an index outside the list before it is stored in m_Sel.
				if (which < 0 || which >= m_Registos.size()) return;
				m_Sel = which;
				MostraSel();
				// Raised after m_Sel and the label are updated, so a listener that calls _getChave
				// already gets the new key.
				if (onClicou != null) onClicou.onClicou(m_Registos.get(which));
			}
		});
		b.setNegativeButton("Cancelar", null);
		b.create().show();
	}

	public interface onClicouListener {
		void onClicou(Esel.Record record);
	}
}
