/*
 * Combo built in code: a hidden title label above a row holding an EditText and a drop-down
 * ImageButton. Every read or write of the item list holds the list's own lock, and MostraLista
 * works on a copy. Three paths keep the key m_Chave in step with the text: picking from the list,
 * _setChave, and the text watcher, which maps typed text back to an item key. m_aMudarTexto stops
 * the watcher from overwriting a key that is being set in code.
 */
package pt.elsif.avvendedor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Combo: a text field with a button that opens the list of items (key/text). Picking an item
 * puts its text in the field and raises onClicou. Unless the combo is made not focusable, the
 * user may also type a value that is not in the list; the key is then the typed text.
 * Items may be added from a background thread.
 */
public class ECombo extends LinearLayout {

	/**
	 * Its own monitor guards every access, because _addItem may run off the UI thread while the UI
	 * reads the list.
	 */
	private final ArrayList<ComboRecord> m_Itens = new ArrayList<ComboRecord>();
	/**
	 * Empty until a key is chosen or text is typed. When the text matches no item, it holds the
	 * text itself.
	 */
	private String m_Chave = "";
	private String m_Titulo = "";
	/** True while the field text is set in code, so the text watcher leaves the key alone. */
	private boolean m_aMudarTexto = false;

	private TextView m_lblTitulo;
	private EditText m_txtTexto;
	private ImageButton m_butLista;
	private onClicouListener onClicou = null;

	public ECombo(Context context, AttributeSet attrs) {
		super(context, attrs);
		Init(context);
	}

	private void Init(Context ctx) {
		setOrientation(VERTICAL);

		m_lblTitulo = new TextView(ctx);
		m_lblTitulo.setVisibility(GONE);
		addView(m_lblTitulo, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		LinearLayout linha = new LinearLayout(ctx);
		linha.setOrientation(HORIZONTAL);
		addView(linha, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		m_txtTexto = new EditText(ctx);
		m_txtTexto.setSingleLine(true);
		linha.addView(m_txtTexto, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

		m_butLista = new ImageButton(ctx);
		m_butLista.setImageResource(android.R.drawable.arrow_down_float);
		linha.addView(m_butLista, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

		m_txtTexto.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The first item with equal text wins. For example, items (A, Lisboa) and (B,
				// Lisboa) give key A for "Lisboa". Text that matches no item becomes the key
				// unchanged.
				if (!m_aMudarTexto) m_Chave = ChavePorTexto(s.toString());
			}
		});

		m_butLista.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isEnabled()) MostraLista();
			}
		});
		m_txtTexto.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// not typeable: a tap on the text opens the list
				if (isEnabled() && !m_txtTexto.isFocusable()) MostraLista();
			}
		});
	}

	public void setOnClicouListener(onClicouListener listener) {
		onClicou = listener;
	}

	/** Adds an item. May run off the UI thread. */
	public void _addItem(String key, String text) {
		// Duplicates are not checked here; only _LoadCombo skips keys that are already present.
		synchronized (m_Itens) {
			m_Itens.add(new ComboRecord(key, text));
		}
	}

	/** Removes every item; the chosen key and the text stay. */
	public void _clear() {
		synchronized (m_Itens) {
			m_Itens.clear();
		}
	}

	/**
	 * Adds one item per row of the query (no arguments), key and text both from campo. A value
	 * already in the list is not added again.
	 */
	public void _LoadCombo(DB_Empresa dbe, String sql, String campo) {
		Cursor c = dbe.Database().rawQuery(sql, null);
		if (c == null) return;
		try {
			// Looked up once for all rows; campo must name a column of the query result.
			int col = c.getColumnIndex(campo);
			while (c.moveToNext()) {
				// A NULL value becomes an item whose key and text are both empty.
				String v = c.isNull(col) ? "" : c.getString(col);
				// The duplicate check scans the whole list for each row. A value repeated in the
				// query, or added earlier, therefore appears once.
				if (ProcuraChave(v) == null) _addItem(v, v);
			}
		} finally {
			// Closed in finally, so an exception while reading still releases the cursor.
			c.close();
		}
	}

	/** Key of the chosen item, or the typed text when it matches no item. */
	public String _getChave() {
		return m_Chave;
	}

	/** Chooses the item with this key and shows its text (the key itself when no item has it). */
	public void _setChave(String key) {
		ComboRecord r = ProcuraChave(key);
		// Written through PoeTexto, so the watcher does not recompute the key from the shown text.
		PoeTexto(r != null ? r.text : key);
		// Assigned after the text, so the given key holds even when another item shares the shown
		// text.
		m_Chave = key;
	}

	/** Text in the field. */
	public String _getText() {
		return m_txtTexto.getText().toString();
	}

	/** Text in the field (the chosen item's text, or what was typed). */
	public String _getTexto() {
		return _getText();
	}

	/** Title of the list dialog; with mostra it is also shown above the control. */
	public void _setTitle(String titulo, boolean mostra) {
		m_Titulo = titulo;
		m_lblTitulo.setText(titulo);
		// The title is kept for the list dialog even while the label stays hidden.
		m_lblTitulo.setVisibility(mostra ? VISIBLE : GONE);
	}

	public void setMaxLength(int maxlength) {
		// Replaces any input filters already on the field.
		m_txtTexto.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxlength)});
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		m_txtTexto.setEnabled(enabled);
		m_butLista.setEnabled(enabled);
	}

	/** Not focusable: the text cannot be typed, only chosen from the list. */
	@Override
	public void setFocusable(boolean focusable) {
		super.setFocusable(focusable);
		// m_txtTexto is null until Init runs, so a call before then only changes the container.
		if (m_txtTexto != null) {
			m_txtTexto.setFocusable(focusable);
			// Both flags are cleared so a touch cannot focus the field either. The tap then goes
			// to the click listener, which opens the list.
			m_txtTexto.setFocusableInTouchMode(focusable);
		}
	}

	private void PoeTexto(String texto) {
		// setText fires afterTextChanged during the call, so the flag must be up around it.
		// Without it, the watcher would replace the key being set.
		m_aMudarTexto = true;
		m_txtTexto.setText(texto);
		m_aMudarTexto = false;
	}

	private ComboRecord ProcuraChave(String key) {
		synchronized (m_Itens) {
			for (ComboRecord r : m_Itens) {
				// Keys are compared exactly, and the first match wins.
				if (r.key.equals(key)) return r;
			}
		}
		return null;
	}

	private String ChavePorTexto(String texto) {
		synchronized (m_Itens) {
			for (ComboRecord r : m_Itens) {
				if (r.text.equals(texto)) return r.key;
			}
		}
		return texto;
	}

	private void MostraLista() {
		final ComboRecord[] itens;
		synchronized (m_Itens) {
			// Copied under the lock, so items added while the dialog is open cannot shift the
			// indexes the click handler uses.
			itens = m_Itens.toArray(new ComboRecord[0]);
		}
		// With no items, no dialog opens and the tap does nothing.
		if (itens.length == 0) return;
		String[] textos = new String[itens.length];
		int sel = -1;
		for (int i = 0; i < itens.length; i++) {
			textos[i] = itens[i].text;
			// Checks the first item whose key is the current key; -1 leaves every item unchecked.
			if (sel < 0 && itens[i].key.equals(m_Chave)) sel = i;
		}
		AlertDialog.Builder b = new AlertDialog.Builder(getContext());
		if (m_Titulo.length() > 0) b.setTitle(m_Titulo);
		b.setSingleChoiceItems(textos, sel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// which indexes the copy, so it matches the texts that were shown even if the list
				// has changed since.
				if (which < 0 || which >= itens.length) return;
				// Text is set first under the flag, then the key. This order stops the watcher
				// from swapping in another item's key with the same text, and the listener sees
				// the finished state.
				PoeTexto(itens[which].text);
				m_Chave = itens[which].key;
				if (onClicou != null) onClicou.onClicou(itens[which]);
			}
		});
		// Cancelar closes the list without changing the key or the text, and without raising
		// onClicou.
		b.setNegativeButton("Cancelar", null);
		b.create().show();
	}

	public interface onClicouListener {
		void onClicou(ComboRecord item);
	}
}
