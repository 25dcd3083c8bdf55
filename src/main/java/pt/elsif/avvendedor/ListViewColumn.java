/*
 * Describes one grid column and turns a type 3 key list into a lookup table once, in the
 * constructor. The two shorter constructors pass false for bold and fillToEnd to the full one.
 * ListViewManager reads the package fields to build cells and calls TextoLista and Visivel when it
 * draws them.
 */
package pt.elsif.avvendedor;

import java.util.HashMap;

/**
 * Column of a ListViewManager.
 * <ul>
 * <li>field: name of the value in each row (the cursor column when loaded from SQL);</li>
 * <li>width: pixels; 0 hides the column unless fieldWeigth or fillToEnd is set;</li>
 * <li>align: 0 left, 1 right, 2 centre;</li>
 * <li>type: 0 text, 1 date "yyyy-MM-dd" (shown DD/MM/AAAA), 2 number shown with decimals,
 * 3 key shown through lista ("key:text;key:text;", the MainMod.Lista_* format), 4 whole number;</li>
 * <li>bold: the whole column in bold; fillToEnd: the column takes the width left over.</li>
 * </ul>
 */
public class ListViewColumn {

	/** When above 0 the column width is this share of the row instead of a fixed width. */
	public float fieldWeigth = 0;
	public boolean fillToEnd = false;
	public int paddingLeft = 0;
	public int paddingRight = 0;

	String m_Field;
	String m_Titulo;
	int m_Width;
	int m_Align;
	int m_Tipo;
	int m_Decimais;
	boolean m_Bold;
	private final HashMap<String, String> m_Lista = new HashMap<String, String>();

	public ListViewColumn(String field, String titulo, int width, int align, int tipo, String lista, int decimais) {
		this(field, titulo, width, align, tipo, lista, decimais, false, false);
	}

	public ListViewColumn(String field, String titulo, int width, int align, int tipo, String lista, int decimais, boolean bold) {
		this(field, titulo, width, align, tipo, lista, decimais, bold, false);
	}

	public ListViewColumn(String field, String titulo, int width, int align, int tipo, String lista, int decimais, boolean bold, boolean filltoend) {
		m_Field = field;
		// A null title becomes "" so the title cell never gets null text.
		m_Titulo = titulo == null ? "" : titulo;
		m_Width = width;
		m_Align = align;
		m_Tipo = tipo;
		m_Decimais = decimais;
		m_Bold = bold;
		fillToEnd = filltoend;
		if (lista != null) {
			// Each entry is split at its first colon, so the text may contain colons: "a:x:y"
			// gives key "a" and text "x:y". Entries without a colon, such as the empty one after a
			// trailing ';', are skipped. A repeated key keeps the last text.
			for (String reg : lista.split(";")) {
				int p = reg.indexOf(':');
				if (p >= 0) m_Lista.put(reg.substring(0, p), reg.substring(p + 1));
			}
		}
	}

	/** Text for a key of a type 3 column; the key itself when the list does not have it. */
	String TextoLista(String chave) {
		String t = m_Lista.get(chave);
		return t == null ? chave : t;
	}

	boolean Visivel() {
		// A fixed width, a weight or fillToEnd each make the column shown; NovaCelula sets a
		// column that has none of these to GONE.
		return m_Width > 0 || fieldWeigth > 0 || fillToEnd;
	}
}
