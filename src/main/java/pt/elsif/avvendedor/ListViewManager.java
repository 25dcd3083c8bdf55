/*
 * Builds the grid views in code and keeps every row in m_Linhas, which the adapter, the sort, the
 * loader and the getters all share. Changes to rows or to the selection end in Notifica, which
 * refreshes the adapter on the UI thread. Changes to columns or sizes end in MudouAspecto, which
 * also raises m_Versao so row views are rebuilt. _Load starts a Carrega task that reads the cursor
 * in the background and swaps the rows in only if it is still the latest load. The selection is a
 * row index, so inserts and sorts move it to follow the same row.
 */
package pt.elsif.avvendedor;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.TreeMap;

/**
 * Grid used by every list screen: a title row with the columns (ListViewColumn) over a ListView
 * of rows, inside a horizontal scroll when the columns are wider than the screen.
 * <p>
 * Rows come from an SQL statement run on the company database (_setSQLStatement,
 * _setSQLWherePars, _setDBEmpresa or _setDbName, then _Load, which runs in the background and
 * raises onLoadStarted / onLoadFinished), or are added in code (_addItem, _setColumnValue).
 * A row keeps every value it is given or every column of its query, shown or not; values are read
 * back by field name (case ignored) with the typed getters, as stored (a date stays "yyyy-MM-dd").
 * <p>
 * Rows may be added and changed from a background thread with notify false; the list shows them
 * after _notifyAdapter. A tap selects the row and raises onListClick(row, id), a long press raises
 * onListLongClick; with check boxes on, a tap on the box raises onListCheck(row, id, the row's
 * check state) and leaves the state to the listener (a tap on the box with no check listener is a
 * row tap). The id is the value of the field set with _setFieldForRecordID, else the id given to
 * _addItem, else the row index. With _setSorted(true) a tap on a column title sorts the rows by
 * that column (again: reverse order), ties kept in the order of the sort key field.
 */
public class ListViewManager extends LinearLayout {

	/**
	 * COR_FUNDO and COR_FUNDO_ALT alternate by row position to stripe the list; the selection
	 * colours apply only with the permanent selector on.
	 */
	private static final int COR_FUNDO = Color.WHITE;
	private static final int COR_FUNDO_ALT = Color.rgb(238, 238, 238);
	private static final int COR_TEXTO = Color.BLACK;
	private static final int COR_SEL_FUNDO = Color.rgb(51, 153, 255);
	private static final int COR_SEL_TEXTO = Color.WHITE;
	private static final int COR_CAB_FUNDO = Color.rgb(80, 80, 80);
	private static final int COR_CAB_TEXTO = Color.WHITE;

	/** One row: its values by field name, check state, colours and bold cells. */
	private static class Linha {
		/**
		 * Keys ignore case, so "ID" and "id" name the same value; this is what lets the getters
		 * and columns find fields regardless of the case the query used.
		 */
		final TreeMap<String, Object> valores = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
		/**
		 * Holds lower-cased field names; getView matches them against the lower-cased column
		 * field.
		 */
		final HashSet<String> bold = new HashSet<String>();
		boolean checked = false;
		/**
		 * The id given to _addItem; 0 means none, and IdLinha then falls back to the row position.
		 */
		long id = 0;
		/**
		 * null keeps the striped background or default text colour.
		 */
		Integer corFundo = null;
		Integer corTexto = null;
	}

	private Context m_ctx;
	private final ArrayList<ListViewColumn> m_Colunas = new ArrayList<ListViewColumn>();
	private final ArrayList<Linha> m_Linhas = new ArrayList<Linha>();
	/** Row count the adapter reports; follows m_Linhas only when the list is notified. */
	private int m_NumVisiveis = 0;
	private int m_Sel = -1;
	/** Raised whenever the columns or row look change, so recycled row views are rebuilt. */
	private int m_Versao = 0;

	private float m_TextSize = 16;
	private int m_RowHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
	private int m_CabHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
	private boolean m_PermanentSelector = false;
	private boolean m_CheckBoxes = false;
	private Bitmap m_ImgChecked = null;
	private Bitmap m_ImgUnchecked = null;
	private boolean m_Sorted = false;
	/**
	 * With no sort key, rows that tie keep their current order, because Collections.sort is
	 * stable.
	 */
	private String m_SortKey = "";
	/**
	 * Column of the last title tap; a second tap on the same column flips m_OrdemAsc instead of
	 * restarting ascending.
	 */
	private String m_ColunaOrdem = "";
	private boolean m_OrdemAsc = true;

	private String m_DbName = "";
	private DB_Empresa m_dbe = null;
	private String m_SQL = "";
	private String[] m_WherePars = null;
	private String m_FieldRecordID = "";
	/** Only the latest _Load may fill the list. */
	private int m_LoadID = 0;

	private HorizontalScrollView m_hsv;
	private LinearLayout m_loConteudo;
	private LinearLayout m_loCab;
	private ListView m_lvw;
	private Adaptador m_Adapter;
	private Handler m_Handler;

	private onListClickListener onListClick = null;
	private onListLongClickListener onListLongClick = null;
	private onListCheckListener onListCheck = null;
	private onLoadFinishedListener onLoadFinished = null;
	private onLoadStartedListener onLoadStarted = null;

	public ListViewManager(Context context) {
		super(context);
		Init(context);
	}

	public ListViewManager(Context context, AttributeSet attrs) {
		super(context, attrs);
		Init(context);
	}

	private void Init(Context ctx) {
		m_ctx = ctx;
		// Bound to the main looper so Notifica can hand a refresh from a background thread to the
		// UI thread.
		m_Handler = new Handler(Looper.getMainLooper());
		setOrientation(VERTICAL);

		m_hsv = new HorizontalScrollView(ctx);
		// fillViewport stretches the content to the screen width when the columns are narrower
		// than the screen.
		m_hsv.setFillViewport(true);
		addView(m_hsv, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		m_loConteudo = new LinearLayout(ctx);
		m_loConteudo.setOrientation(VERTICAL);
		// The content wraps its width, so columns wider than the screen scroll sideways with the
		// titles and rows together.
		m_hsv.addView(m_loConteudo, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

		m_loCab = new LinearLayout(ctx);
		m_loCab.setOrientation(HORIZONTAL);
		m_loCab.setBackgroundColor(COR_CAB_FUNDO);
		m_loConteudo.addView(m_loCab, new LayoutParams(LayoutParams.MATCH_PARENT, m_CabHeight));

		m_lvw = new ListView(ctx);
		m_lvw.setBackgroundColor(COR_FUNDO);
		m_lvw.setCacheColorHint(Color.TRANSPARENT);
		// Height 0 with weight 1 gives the list all the height left under the title row.
		m_loConteudo.addView(m_lvw, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

		m_lvw.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ClicouLinha(position);
			}
		});
		m_lvw.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Returning true consumes the long press, so no ordinary click follows it.
				if (position < 0 || position >= m_Linhas.size()) return false;
				m_Sel = position;
				Notifica();
				if (onListLongClick != null) onListLongClick.onListLongClick(position, IdLinha(position));
				return true;
			}
		});

		m_Adapter = new Adaptador();
		m_lvw.setAdapter(m_Adapter);
		ConstroiCabecalho();
	}

	//========================================================================
	//===========================  C o n f i g u r a c a o ===================

	public void _addColumn(ListViewColumn coluna) {
		m_Colunas.add(coluna);
		// A new column changes every row view, hence MudouAspecto rather than a plain refresh.
		MudouAspecto();
	}

	/** Text size (sp) of titles and rows. */
	public void _setTextSize(int size) {
		m_TextSize = size;
		MudouAspecto();
	}

	/** Row height in pixels. */
	public void _setRowHeight(int height) {
		m_RowHeight = height;
		MudouAspecto();
	}

	/** Height in pixels of the column title row. */
	public void _setCabHeight(int height) {
		m_CabHeight = height;
		MudouAspecto();
	}

	/** With true the selected row stays painted in the selection colour. */
	public void _setPermanentSelector(boolean permanent) {
		m_PermanentSelector = permanent;
		Notifica();
	}

	/** Shows a check box at the start of every row. */
	public void _setCheckBoxes(boolean checkboxes) {
		m_CheckBoxes = checkboxes;
		MudouAspecto();
	}

	/** Image of a ticked box (replaces the standard check box). */
	public void _setImgChecked(Bitmap img) {
		m_ImgChecked = img;
		MudouAspecto();
	}

	/** Image of an unticked box (replaces the standard check box). */
	public void _setImgUnchecked(Bitmap img) {
		m_ImgUnchecked = img;
		MudouAspecto();
	}

	/** With true a tap on a column title sorts the rows by that column. */
	public void _setSorted(boolean sorted) {
		// No refresh is needed: the title listeners read m_Sorted at tap time.
		m_Sorted = sorted;
	}

	/** Field that orders rows whose sort column values are equal. */
	public void _setSortkey(String sortkey) {
		m_SortKey = sortkey == null ? "" : sortkey;
	}

	/** Field whose value is the row id passed to the listeners. */
	public void _setFieldForRecordID(String field) {
		m_FieldRecordID = field == null ? "" : field;
	}

	/** Company database file opened by _Load when no DB_Empresa is given. */
	public void _setDbName(String dbname) {
		m_DbName = dbname == null ? "" : dbname;
	}

	/** Open company database used by _Load (it is not closed by the list). */
	public void _setDBEmpresa(DB_Empresa dbe) {
		m_dbe = dbe;
	}

	public void _setSQLStatement(String sql) {
		m_SQL = sql == null ? "" : sql;
	}

	/** Values for the "?" of the SQL statement, in order (null = none). */
	public void _setSQLWherePars(String[] pars) {
		m_WherePars = pars;
	}

	//========================================================================
	//===========================  D a d o s =================================

	/** Sets a new adapter on the list, with the current columns and rows. */
	public void _InitAdapter() {
		// The count is synced before setAdapter so the new adapter starts with every row,
		// including ones added with notify false; m_Versao rises so recycled views are rebuilt.
		ConstroiCabecalho();
		m_Versao++;
		m_Adapter = new Adaptador();
		m_NumVisiveis = m_Linhas.size();
		m_lvw.setAdapter(m_Adapter);
	}

	/** Shows on screen the rows added or changed with notify false. */
	public void _notifyAdapter() {
		Notifica();
	}

	/** Removes every row; no row is selected. */
	public void _clearRecords() {
		m_Linhas.clear();
		m_Sel = -1;
		Notifica();
	}

	/**
	 * Runs the SQL statement in the background and replaces the rows with its result. Raises
	 * onLoadStarted before and onLoadFinished(number of rows) after; no row is selected then.
	 */
	public void _Load() {
		// Raising the id makes any earlier, still running load discard its result in
		// onPostExecute.
		m_LoadID++;
		new Carrega(m_LoadID).execute();
	}

	/**
	 * Reads the row again from the SQL statement, found by the record id field, and shows the new
	 * values. With raiseclick, onListClick is then raised for it.
	 */
	public void _update1RecordFromDataSource(int index, boolean raiseclick) {
		// Without a record id field, a valid index and an id value in the row, nothing is read.
		if (index < 0 || index >= m_Linhas.size() || m_FieldRecordID.length() == 0) return;
		Object id = m_Linhas.get(index).valores.get(m_FieldRecordID);
		if (id == null) return;

		ArrayList<String> pars = new ArrayList<String>();
		// The statement's own parameters come first and the id goes last, filling the outer "?";
		// two where parameters plus the id give three values.
		if (m_WherePars != null) Collections.addAll(pars, m_WherePars);
		pars.add(String.valueOf(id));
		// Wrapping the statement as a subquery filters its result by the id column without
		// altering the statement itself.
		String sql = "Select * from (" + m_SQL + ") Where " + m_FieldRecordID + "=?";

		DB_Empresa dbe = AbreDB();
		try {
			// Unlike _Load, this query runs on the calling thread.
			Cursor c = dbe.Database().rawQuery(sql, pars.toArray(new String[0]));
			if (c != null) {
				try {
					if (c.moveToFirst()) {
						Linha nova = LinhaDoCursor(c);
						Linha l = m_Linhas.get(index);
						// Only the values are replaced; the check state, colours, bold cells and
						// id are kept. If no row matches, the row is left unchanged.
						l.valores.clear();
						l.valores.putAll(nova.valores);
					}
				} finally {
					c.close();
				}
			}
		} finally {
			// Only a connection opened here by AbreDB is closed; one given with _setDBEmpresa
			// stays open.
			if (dbe != m_dbe) dbe.close();
		}
		Notifica();
		if (raiseclick && onListClick != null) onListClick.onListClick(index, IdLinha(index));
	}

	/** Adds an empty row at the end and shows it. Returns its index. */
	public int _addItem() {
		return _addItem(0, -1, true);
	}

	/** Adds an empty row at the end; with notify false it shows after _notifyAdapter. */
	public int _addItem(boolean notify) {
		return _addItem(0, -1, notify);
	}

	/**
	 * Adds an empty row with this id at position (-1 = at the end). Returns its index.
	 */
	public int _addItem(long id, int position, boolean notify) {
		Linha l = new Linha();
		l.id = id;
		int idx;
		// Any position outside the rows, including -1, appends.
		if (position < 0 || position >= m_Linhas.size()) {
			m_Linhas.add(l);
			idx = m_Linhas.size() - 1;
		} else {
			m_Linhas.add(position, l);
			idx = position;
			// Keeps the same row selected: with selection 3, an insert at 2 moves it to 4.
			if (m_Sel >= position) m_Sel++;
		}
		if (notify) Notifica();
		return idx;
	}

	public void _setColumnValue(int index, String field, Object valor) {
		_setColumnValue(index, field, valor, true);
	}

	/** Stores a value of a row (the field need not be a column). */
	public void _setColumnValue(int index, String field, Object valor, boolean notify) {
		if (index < 0 || index >= m_Linhas.size()) return;
		// Replaces any earlier value of the field, whatever case it was stored with.
		m_Linhas.get(index).valores.put(field, valor);
		if (notify) Notifica();
	}

	public int _getRecordCount() {
		return m_Linhas.size();
	}

	/** Selected row, -1 when none. */
	public int _getSelectedRecordIndex() {
		return m_Sel;
	}

	/** Selects the row, scrolls to it and raises onListClick for it. */
	public void _setSelectedItemIndex(int index) {
		_setSelectedItemIndex(index, true);
	}

	/** Selects the row and scrolls to it; with raiseclick, onListClick is raised for it. */
	public void _setSelectedItemIndex(int index, boolean raiseclick) {
		if (index < 0 || index >= m_Linhas.size()) {
			// An index outside the rows clears the selection and raises no click.
			m_Sel = -1;
			Notifica();
			return;
		}
		m_Sel = index;
		Notifica();
		// setSelection scrolls the list so the row is in view.
		m_lvw.setSelection(index);
		if (raiseclick && onListClick != null) onListClick.onListClick(index, IdLinha(index));
	}

	/** Value as text ("" when not set) in the selected row. */
	public String _getStringColumnValue(String field) {
		return _getStringColumnValue(m_Sel, field);
	}

	/** Value as text, "" when the row or value does not exist. */
	public String _getStringColumnValue(int index, String field) {
		return Texto(Valor(index, field));
	}

	public double _getDoubleColumnValue(String field) {
		return _getDoubleColumnValue(m_Sel, field);
	}

	/** Value as a number, 0 when not set or not numeric. */
	public double _getDoubleColumnValue(int index, String field) {
		return Numero(Valor(index, field));
	}

	/** Value as a whole number, 0 when not set or not numeric. */
	public int _getIntColumnValue(int index, String field) {
		// The cast drops the fraction: text "3,9" reads as 3.9 and returns 3.
		return (int) Numero(Valor(index, field));
	}

	/** Text of one cell in bold or not. */
	public void _setBold(int index, String field, boolean bold) {
		if (index < 0 || index >= m_Linhas.size()) return;
		// Stored lower-cased so getView's lower-cased lookup finds it.
		if (bold) m_Linhas.get(index).bold.add(field.toLowerCase());
		else m_Linhas.get(index).bold.remove(field.toLowerCase());
		Notifica();
	}

	public void _setItemBackColor(int cor, int index) {
		if (index < 0 || index >= m_Linhas.size()) return;
		m_Linhas.get(index).corFundo = cor;
		Notifica();
	}

	public void _setItemForeColor(int cor, int index) {
		if (index < 0 || index >= m_Linhas.size()) return;
		m_Linhas.get(index).corTexto = cor;
		Notifica();
	}

	public boolean _getItemChecked(int index) {
		if (index < 0 || index >= m_Linhas.size()) return false;
		return m_Linhas.get(index).checked;
	}

	public void _setItemChecked(int index, boolean checked) {
		_setItemChecked(index, checked, false);
	}

	/** Ticks or unticks the row; with raisecheck, onListCheck is raised with the new state. */
	public void _setItemChecked(int index, boolean checked, boolean raisecheck) {
		if (index < 0 || index >= m_Linhas.size()) return;
		m_Linhas.get(index).checked = checked;
		Notifica();
		if (raisecheck && onListCheck != null) onListCheck.onListCheck(index, IdLinha(index), checked);
	}

	public int _getCheckedCount() {
		int n = 0;
		for (Linha l : m_Linhas) {
			if (l.checked) n++;
		}
		return n;
	}

	/** Ticks or unticks every row (no listener raised). */
	public void _checkTodos(boolean checked) {
		for (Linha l : m_Linhas) l.checked = checked;
		Notifica();
	}

	/**
	 * Ticks exactly the rows whose field value is one of the entries of lista (entries separated
	 * by sep), e.g. "V1§V2" with "§".
	 */
	public void _checkRecordsFromLista(String lista, String sep, String field) {
		HashSet<String> valores = new HashSet<String>();
		if (lista != null && lista.length() > 0) {
			// TextUtils.split takes a regular expression, so the separator is quoted to split on
			// characters such as "|" or "." literally.
			for (String s : TextUtils.split(lista, java.util.regex.Pattern.quote(sep))) {
				if (s.trim().length() > 0) valores.add(s.trim());
			}
		}
		for (int i = 0; i < m_Linhas.size(); i++) {
			// Rows whose value is not in the list are unticked; both sides are compared trimmed.
			m_Linhas.get(i).checked = valores.contains(_getStringColumnValue(i, field).trim());
		}
		Notifica();
	}

	/**
	 * The field values of the ticked rows joined by sep, e.g. "V1§V2". A non-empty incluir is
	 * always part of the list (first, when no ticked row has it).
	 */
	public String _getListaFromCheckedRecords(String field, String sep, String incluir) {
		ArrayList<String> valores = new ArrayList<String>();
		for (int i = 0; i < m_Linhas.size(); i++) {
			if (m_Linhas.get(i).checked) {
				String v = _getStringColumnValue(i, field).trim();
				// Empty and repeated values are dropped: ticked "A", "B", "A" with incluir "C" and
				// sep "§" give "C§A§B".
				if (v.length() > 0 && !valores.contains(v)) valores.add(v);
			}
		}
		if (incluir != null && incluir.trim().length() > 0 && !valores.contains(incluir.trim())) {
			valores.add(0, incluir.trim());
		}
		return TextUtils.join(sep, valores);
	}

	public ListView _getListView() {
		return m_lvw;
	}

	/**
	 * Sets the height of the control to show every row without scrolling (used when the list is
	 * inside a scrolling form).
	 */
	public void _setHeightBasedOnNumRecords() {
		int n = m_Linhas.size();
		int alturalinha = m_RowHeight;
		// A negative height means WRAP_CONTENT, so the first row's view is built and measured;
		// with no rows the row height is 0.
		if (alturalinha < 0) {
			alturalinha = 0;
			if (n > 0) {
				View v = m_Adapter.getView(0, null, m_lvw);
				v.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
						MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				alturalinha = v.getMeasuredHeight();
			}
		}
		int alturacab = m_CabHeight;
		if (alturacab < 0) {
			m_loCab.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			alturacab = m_loCab.getMeasuredHeight();
		}
		// With title 50, four rows of 60 and a divider of 1: 50 + 240 + 3 = 293 pixels plus
		// padding.
		int altura = alturacab + n * alturalinha + Math.max(0, n - 1) * m_lvw.getDividerHeight()
				+ getPaddingTop() + getPaddingBottom();
		ViewGroup.LayoutParams lp = getLayoutParams();
		if (lp != null) {
			// The height is applied only when the control already has layout params from its
			// parent.
			lp.height = altura;
			setLayoutParams(lp);
		}
	}

	//========================================================================
	//===========================  E v e n t o s =============================

	public void setOnListClickListener(onListClickListener listener) {
		onListClick = listener;
	}

	public void setOnLongListClickListener(onListLongClickListener listener) {
		onListLongClick = listener;
	}

	public void setOnCheckListener(onListCheckListener listener) {
		onListCheck = listener;
	}

	public void setOnLoadFinishedListener(onLoadFinishedListener listener) {
		onLoadFinished = listener;
	}

	public void setOnLoadStartedListener(onLoadStartedListener listener) {
		onLoadStarted = listener;
	}

	public interface onListClickListener {
		void onListClick(int position, long id);
	}

	public interface onListLongClickListener {
		void onListLongClick(int position, long id);
	}

	public interface onListCheckListener {
		void onListCheck(int position, long id, boolean checked);
	}

	public interface onLoadFinishedListener {
		void onLoadFinished(int numregistos);
	}

	public interface onLoadStartedListener {
		void onLoadStarted();
	}

	//========================================================================
	//===========================  I n t e r n o =============================

	private void ClicouLinha(int position) {
		if (position < 0 || position >= m_Linhas.size()) return;
		m_Sel = position;
		Notifica();
		if (onListClick != null) onListClick.onListClick(position, IdLinha(position));
	}

	private void ClicouCheck(int position) {
		if (position < 0 || position >= m_Linhas.size()) return;
		// Without a check listener, a tap on the box is treated as a tap on the row.
		if (onListCheck != null) {
			onListCheck.onListCheck(position, IdLinha(position), m_Linhas.get(position).checked);
		} else {
			ClicouLinha(position);
		}
	}

	/** Shows the current rows; from another thread the refresh is posted to the UI thread. */
	private void Notifica() {
		// On the UI thread the reported count is synced to the rows. From any other thread, the
		// same method is posted to run there instead.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			m_NumVisiveis = m_Linhas.size();
			m_Adapter.notifyDataSetChanged();
		} else {
			m_Handler.post(new Runnable() {
				@Override
				public void run() {
					Notifica();
				}
			});
		}
	}

	/** Columns, sizes or check boxes changed: rebuild titles and row views. */
	private void MudouAspecto() {
		m_Versao++;
		// The title row is rebuilt here only on the UI thread, since it touches views; m_Versao
		// rises either way, so row views are rebuilt on the next refresh.
		if (Looper.myLooper() == Looper.getMainLooper()) ConstroiCabecalho();
		Notifica();
	}

	private void ConstroiCabecalho() {
		m_loCab.removeAllViews();
		// m_loCab was added to a LinearLayout, so its params are LinearLayout params.
		LayoutParams lpcab = (LayoutParams) m_loCab.getLayoutParams();
		lpcab.height = m_CabHeight;
		m_loCab.setLayoutParams(lpcab);
		if (m_CheckBoxes) {
			// A blank spacer as wide as the check column keeps the titles aligned with the row
			// cells.
			m_loCab.addView(new View(m_ctx), new LayoutParams(LarguraCheck(), LayoutParams.MATCH_PARENT));
		}
		for (final ListViewColumn col : m_Colunas) {
			TextView tv = NovaCelula(col);
			tv.setText(col.m_Titulo);
			tv.setTextColor(COR_CAB_TEXTO);
			tv.setTypeface(Typeface.DEFAULT_BOLD);
			tv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (m_Sorted) Ordena(col.m_Field);
				}
			});
			m_loCab.addView(tv);
		}
	}

	private int LarguraCheck() {
		if (m_RowHeight > 0) return m_RowHeight;
		// With a fixed row height, the box column is square; otherwise it is 2.5 times the text
		// size, so 16 sp gives 40 sp converted to pixels.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, m_TextSize * 2.5f,
				getResources().getDisplayMetrics());
	}

	/** A cell of a column: width, alignment, padding and text size of the column. */
	private TextView NovaCelula(ListViewColumn col) {
		TextView tv = new TextView(m_ctx);
		tv.setSingleLine(true);
		tv.setEllipsize(TextUtils.TruncateAt.END);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, m_TextSize);
		int gr = col.m_Align == 1 ? Gravity.RIGHT : col.m_Align == 2 ? Gravity.CENTER_HORIZONTAL : Gravity.LEFT;
		tv.setGravity(gr | Gravity.CENTER_VERTICAL);
		// Each side gets at least 4 pixels so text never touches the next cell.
		tv.setPadding(Math.max(4, col.paddingLeft), 0, Math.max(4, col.paddingRight), 0);
		LayoutParams lp;
		// A weight overrides the fixed width; fillToEnd instead keeps m_Width as its start and
		// grows by weight 1 into the leftover width.
		if (col.fieldWeigth > 0) {
			lp = new LayoutParams(0, LayoutParams.MATCH_PARENT, col.fieldWeigth);
		} else if (col.fillToEnd) {
			lp = new LayoutParams(col.m_Width, LayoutParams.MATCH_PARENT, 1f);
		} else {
			lp = new LayoutParams(col.m_Width, LayoutParams.MATCH_PARENT);
		}
		tv.setLayoutParams(lp);
		// GONE rather than INVISIBLE, so a hidden column takes no space in titles or rows.
		if (!col.Visivel()) tv.setVisibility(GONE);
		return tv;
	}

	/** Sorts by the tapped column; the selected row stays selected. */
	private void Ordena(final String field) {
		if (field.equalsIgnoreCase(m_ColunaOrdem)) m_OrdemAsc = !m_OrdemAsc;
		else {
			m_ColunaOrdem = field;
			m_OrdemAsc = true;
		}
		// The selected row object is kept so its new index can be found after the sort.
		Linha sel = m_Sel >= 0 && m_Sel < m_Linhas.size() ? m_Linhas.get(m_Sel) : null;
		final int sentido = m_OrdemAsc ? 1 : -1;
		Collections.sort(m_Linhas, new Comparator<Linha>() {
			@Override
			public int compare(Linha a, Linha b) {
				int r = Compara(a.valores.get(field), b.valores.get(field));
				// The direction multiplies the combined result, so the sort key order reverses
				// together with the column order.
				if (r == 0 && m_SortKey.length() > 0) r = Compara(a.valores.get(m_SortKey), b.valores.get(m_SortKey));
				return r * sentido;
			}
		});
		m_Sel = sel == null ? -1 : m_Linhas.indexOf(sel);
		Notifica();
	}

	private static int Compara(Object a, Object b) {
		// A missing value sorts before any value in ascending order; two missing values tie.
		if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
		if (a instanceof Number && b instanceof Number) {
			// Two numbers compare by value; anything else compares as text ignoring case, where
			// "10" comes before "9".
			return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
		}
		return Texto(a).compareToIgnoreCase(Texto(b));
	}

	private Object Valor(int index, String field) {
		if (index < 0 || index >= m_Linhas.size() || field == null) return null;
		Linha l = m_Linhas.get(index);
		return l == null ? null : l.valores.get(field);
	}

	private static String Texto(Object v) {
		if (v == null) return "";
		return String.valueOf(v);
	}

	private static double Numero(Object v) {
		if (v == null) return 0;
		if (v instanceof Number) return ((Number) v).doubleValue();
		if (v instanceof Boolean) return ((Boolean) v) ? 1 : 0;
		// A decimal comma is accepted, so "3,5" gives 3.5; text that does not parse gives 0.
		String s = v.toString().trim().replace(',', '.');
		if (s.length() == 0) return 0;
		try {
			return Double.parseDouble(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private long IdLinha(int position) {
		// An index outside the rows is returned as its own id.
		if (position < 0 || position >= m_Linhas.size()) return position;
		Linha l = m_Linhas.get(position);
		if (m_FieldRecordID.length() > 0) {
			Object v = l.valores.get(m_FieldRecordID);
			if (v instanceof Number) return ((Number) v).longValue();
			if (v != null) {
				try {
					// Numeric text is accepted and truncated: "12.0" gives 12. Non-numeric text
					// falls through to the row id.
					return (long) Double.parseDouble(v.toString().trim());
				} catch (NumberFormatException e) {
					// id is not a number: use the next options
				}
			}
		}
		// A row with no id of its own returns its position, so row 4 with id 0 gives 4.
		return l.id != 0 ? l.id : position;
	}

	/** Text a cell shows for the column's type. */
	private static String TextoCelula(ListViewColumn col, Object v) {
		if (v == null) return "";
		switch (col.m_Tipo) {
			case 1: {
				String s = Texto(v).trim();
				// Only the first 10 characters are checked, so a trailing time is dropped:
				// "yyyy-MM-dd hh:mm" shows as dd/MM/yyyy. Other text is shown as is.
				if (s.length() >= 10 && s.substring(0, 10).matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) {
					return s.substring(8, 10) + "/" + s.substring(5, 7) + "/" + s.substring(0, 4);
				}
				return s;
			}
			case 2: {
				// Numbers, and text that parses as one, go through Funcoes.string_FDNum with the
				// column's decimals; other text is shown trimmed.
				if (v instanceof Number) return Funcoes.string_FDNum(((Number) v).doubleValue(), col.m_Decimais);
				String s = Texto(v).trim();
				try {
					return Funcoes.string_FDNum(Double.parseDouble(s.replace(',', '.')), col.m_Decimais);
				} catch (NumberFormatException e) {
					return s;
				}
			}
			case 3:
				return col.TextoLista(Texto(v));
			case 4:
				// The fraction is dropped: 3.7 shows as 3.
				if (v instanceof Number) return String.valueOf(((Number) v).longValue());
				return Texto(v);
			default:
				return Texto(v);
		}
	}

	/** A row of the cursor, every column by name with the type SQLite gives it. */
	private static Linha LinhaDoCursor(Cursor c) {
		Linha l = new Linha();
		for (int i = 0; i < c.getColumnCount(); i++) {
			Object v;
			switch (c.getType(i)) {
				case Cursor.FIELD_TYPE_NULL:
					v = null;
					break;
				case Cursor.FIELD_TYPE_INTEGER:
					// SQLite types are kept, so Compara sorts integer and real columns by value
					// rather than as text.
					v = c.getLong(i);
					break;
				case Cursor.FIELD_TYPE_FLOAT:
					v = c.getDouble(i);
					break;
				case Cursor.FIELD_TYPE_BLOB:
					v = c.getBlob(i);
					break;
				default:
					v = c.getString(i);
			}
			// The cursor column name becomes the key; a repeated name keeps the last column's
			// value.
			l.valores.put(c.getColumnName(i), v);
		}
		return l;
	}

	private DB_Empresa AbreDB() {
		if (m_dbe != null) return m_dbe;
		// With no name set, MainMod.DB_EmpresaName is opened; the caller must close a database it
		// did not get from m_dbe.
		DB_Empresa dbe = new DB_Empresa(m_ctx, m_DbName.length() > 0 ? m_DbName : MainMod.DB_EmpresaName);
		dbe.open();
		return dbe;
	}

	private class Carrega extends AsyncTask<Void, Void, ArrayList<Linha>> {
		private final int m_ID;
		/**
		 * The statement and parameters are captured when the task is created, so changes made
		 * after _Load do not affect this load.
		 */
		private final String m_SQLCarga = m_SQL;
		private final String[] m_ParsCarga = m_WherePars;

		Carrega(int id) {
			m_ID = id;
		}

		@Override
		protected void onPreExecute() {
			if (onLoadStarted != null) onLoadStarted.onLoadStarted();
		}

		@Override
		protected ArrayList<Linha> doInBackground(Void... params) {
			ArrayList<Linha> linhas = new ArrayList<Linha>();
			DB_Empresa dbe = null;
			Cursor c = null;
			try {
				dbe = AbreDB();
				c = dbe.Database().rawQuery(m_SQLCarga, m_ParsCarga);
				if (c != null) {
					while (c.moveToNext()) linhas.add(LinhaDoCursor(c));
				}
			} catch (Exception e) {
				// On an error, the rows read so far are returned, and onPostExecute still replaces
				// the list with them.
				e.printStackTrace();
			} finally {
				if (c != null) c.close();
				if (dbe != null && dbe != m_dbe) dbe.close();
			}
			return linhas;
		}

		@Override
		protected void onPostExecute(ArrayList<Linha> linhas) {
			// A newer _Load has started, so this result is dropped and no listener is raised.
			if (m_ID != m_LoadID) return;
			m_Linhas.clear();
			m_Linhas.addAll(linhas);
			m_Sel = -1;
			// Clearing the sort column makes the next title tap sort ascending, since the new rows
			// come in statement order.
			m_ColunaOrdem = "";
			Notifica();
			m_lvw.setSelection(0);
			if (onLoadFinished != null) onLoadFinished.onLoadFinished(m_Linhas.size());
		}
	}

	/** Views of one row, rebuilt when m_Versao changes. */
	private class Holder {
		int versao;
		/**
		 * Updated on every bind because the box listener is created once per view and the view is
		 * reused for other rows.
		 */
		int posicao;
		ImageView imgCheck;
		CheckBox chk;
		TextView[] celulas;
	}

	private class Adaptador extends BaseAdapter {

		@Override
		public int getCount() {
			// Reports m_NumVisiveis, not m_Linhas.size(), so rows added off the UI thread are
			// counted only after Notifica runs on it.
			return m_NumVisiveis;
		}

		@Override
		public Object getItem(int position) {
			return position < m_Linhas.size() ? m_Linhas.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return IdLinha(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder h = convertView == null ? null : (Holder) convertView.getTag();
			View v = convertView;
			// A view is rebuilt when it has no holder or was built for an older m_Versao, so
			// column or size changes reach recycled views.
			if (h == null || h.versao != m_Versao) {
				h = new Holder();
				v = NovaLinha(h);
			}
			h.posicao = position;
			Linha l = position < m_Linhas.size() ? m_Linhas.get(position) : null;
			// If the count runs ahead of the rows, an empty row is drawn so the cells show blank.
			if (l == null) l = new Linha();

			boolean sel = m_PermanentSelector && position == m_Sel;
			// The permanent selection wins over a row colour, and a row colour wins over the
			// stripe.
			int fundo = sel ? COR_SEL_FUNDO : l.corFundo != null ? l.corFundo : (position % 2 == 0 ? COR_FUNDO : COR_FUNDO_ALT);
			int texto = sel ? COR_SEL_TEXTO : l.corTexto != null ? l.corTexto : COR_TEXTO;
			v.setBackgroundColor(fundo);

			// The image view exists only when both images are set; otherwise the standard box is
			// used.
			if (h.imgCheck != null) h.imgCheck.setImageBitmap(l.checked ? m_ImgChecked : m_ImgUnchecked);
			if (h.chk != null) h.chk.setChecked(l.checked);

			// Bounded by both lengths, in case columns change before this view is rebuilt.
			for (int i = 0; i < h.celulas.length && i < m_Colunas.size(); i++) {
				ListViewColumn col = m_Colunas.get(i);
				TextView tv = h.celulas[i];
				tv.setText(TextoCelula(col, l.valores.get(col.m_Field)));
				tv.setTextColor(texto);
				boolean bold = col.m_Bold || l.bold.contains(col.m_Field.toLowerCase());
				tv.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
			}
			return v;
		}

		private View NovaLinha(final Holder h) {
			LinearLayout lo = new LinearLayout(m_ctx);
			lo.setOrientation(HORIZONTAL);
			// ListView children need AbsListView params; a negative m_RowHeight means
			// WRAP_CONTENT.
			lo.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, m_RowHeight));
			// also when the row is measured on its own (height of the list from its rows)
			if (m_RowHeight > 0) lo.setMinimumHeight(m_RowHeight);
			h.versao = m_Versao;
			if (m_CheckBoxes) {
				FrameLayout fr = new FrameLayout(m_ctx);
				if (m_ImgChecked != null && m_ImgUnchecked != null) {
					h.imgCheck = new ImageView(m_ctx);
					h.imgCheck.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					fr.addView(h.imgCheck, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				} else {
					h.chk = new CheckBox(m_ctx);
					// The box takes neither clicks nor focus, so the ListView still gets row taps
					// and the frame handles taps on the box.
					h.chk.setClickable(false);
					h.chk.setFocusable(false);
					fr.addView(h.chk, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
				}
				fr.setFocusable(false);
				fr.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						ClicouCheck(h.posicao);
					}
				});
				// The box column uses the same width as the title spacer so the cells line up
				// under their titles.
				lo.addView(fr, new LayoutParams(LarguraCheck(), LayoutParams.MATCH_PARENT));
			}
			h.celulas = new TextView[m_Colunas.size()];
			for (int i = 0; i < m_Colunas.size(); i++) {
				h.celulas[i] = NovaCelula(m_Colunas.get(i));
				lo.addView(h.celulas[i]);
			}
			lo.setTag(h);
			return lo;
		}
	}
}
