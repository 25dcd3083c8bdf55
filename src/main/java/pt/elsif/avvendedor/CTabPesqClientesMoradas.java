/*
 * Lets the user pick one alternative address of a given client and address type, and reports it
 * through onClicouListener. _Init stores the client and type and builds two buttons: a title
 * button that opens the list and a clear button that resets it. The constructor draws nothing
 * outside the layout editor, so _Init must come first; otherwise butTitulo and butClear are null.
 * ShowLista builds a new dialog, fills a ListViewManager with m_SQL_ShowLista bound to the stored
 * client and type, and shows the dialog only when the load ends. A pick reloads the whole row and
 * updates the title, while clearing or closing sends an empty address.
 */
package pt.elsif.avvendedor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Picker of one of a client's alternative addresses (ClientesMoradas) of one address type. Like
 * CTabPesqDefault it shows a title button and a clear button; tapping the title opens a dialog
 * listing the addresses of that client and type. The client's addresses are few, so the list is
 * always shown whole, without letter pages or filters.
 */
public class CTabPesqClientesMoradas extends RelativeLayout {
	// INTERFACES
	public interface onClicouListener {
		public void onClicou(CTabClientesMoradas morada);
	}

	//CONSTANTES/RECURSOS/TEXTOS
	String m_initialText = "Moradas Alternativas - Clique para selecionar";
	String m_Titulo = "Sele\u00e7\u00e3o de Morada Alternativa";
	/**
	 * ShowLista binds the two ? in order to m_cliente and m_tipoMorada; NumRegisto is the row id
	 * for the list and Codigo is the key read back on a pick.
	 */
	String m_SQL_ShowLista =
			"Select NumRegisto, Codigo, Descricao, Morada, Local from ClientesMoradas Where Cliente=? and TipoMorada=? Order by Descricao";
	int m_height = 50;
	/**
	 * Chooses the larger title text, the ctab_tab layout and the smaller dialog share; _Init sets
	 * it from Funcoes.boolean_IsBigDisplay.
	 */
	boolean m_bigscr = true;

	//CONTROLOS
	EButton butTitulo;
	EButton butClear;
	ListViewManager m_listview;

	//VARIAVEIS
	private Dialog m_dialog;
	private Context m_ctx; // usado depois para casting (Activity)
	private String m_cliente = "";
	private String m_tipoMorada = "";
	private onClicouListener onClicou = null;

	/**
	 * The constructor only draws an edit-mode placeholder. _Init must run before any other
	 * method.
	 */
	public CTabPesqClientesMoradas(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		m_ctx = ctx;
		DesignView();
	}

	private void DesignView() {
		if (isInEditMode()) {
			Button b = new Button(m_ctx);
			b.setText("CTabPesqClientesMoradas " + getId() + " " + getTag());
			addView(b, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}

	public void setOnClicouListener(onClicouListener listener) {
		onClicou = listener;
	}

	/**
	 * Changing the text also clears the selection and calls the listener, so _Init must run first.
	 */
	public void _setInicialText(String value) {
		m_initialText = value;
		_Clear();
	}

	/**
	 * Drops the selection; the listener gets an empty CTabClientesMoradas, never null.
	 */
	public void _Clear() {
		// The clear button is disabled because nothing is left to clear; a pick enables it again.
		butTitulo.setText(m_initialText);
		butClear.setEnabled(false);
		if (onClicou != null)
			onClicou.onClicou(new CTabClientesMoradas());
	}

	/**
	 * Builds the title and clear buttons for the addresses of this client and address type. The
	 * list has no letter pages, so inicialletras changes nothing here.
	 */
	public void _Init(Context ctx, boolean inicialletras, String cliente, String tipoMorada) {
		// This context replaces the constructor's; ShowLista casts it to Activity, so it must be
		// one.
		m_ctx = ctx;
		m_cliente = cliente;
		m_tipoMorada = tipoMorada;
		m_bigscr = Funcoes.boolean_IsBigDisplay();

		setGravity(Gravity.CENTER_VERTICAL);
		ViewID vid = new ViewID();
		butTitulo = new EButton(m_ctx);
		butTitulo.setText(m_initialText);
		butTitulo.setHeight(MainMod.Medidas_Densi(m_height));
		if (m_bigscr)
			butTitulo.setTextSize(22);
		else
			butTitulo.setTextSize(14);
		butTitulo.setId(vid.getUniqueId());
		butTitulo.setGravity(Gravity.CENTER_VERTICAL);
		RelativeLayout.LayoutParams lpTitulo = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lpTitulo.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		addView(butTitulo, lpTitulo);

		butClear = new EButton(m_ctx);
		butClear._setAutoResizeImgs(false);
		butClear.setCompoundDrawablesWithIntrinsicBounds(R.drawable.borracha_64, 0, 0, 0);
		butClear.setHeight(MainMod.Medidas_Densi(m_height));
		butClear.setId(vid.getUniqueId());
		RelativeLayout.LayoutParams lpClear = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lpClear.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lpClear.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		addView(butClear, lpClear);
		butClear.setEnabled(false);
		// The title sits left of the clear button; the rule needs the id given just above.
		lpTitulo.addRule(RelativeLayout.LEFT_OF, butClear.getId());
		butTitulo.setLayoutParams(lpTitulo);

		butTitulo.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				ShowLista();
			}
		});
		butClear.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				_Clear();
			}
		});
	}

	/**
	 * A new dialog is built on every open; it is shown once the list has loaded.
	 */
	private void ShowLista() {
		// The field is replaced on every open, so each tap runs the query again and shows any
		// address added since the last one.
		m_dialog = new Dialog(m_ctx);
		m_dialog.setTitle(m_Titulo);
		if (m_bigscr)
			m_dialog.setContentView(R.layout.ctab_tab);
		else
			m_dialog.setContentView(R.layout.ctab);
		TextView tx = (TextView) m_dialog.findViewById(android.R.id.title);
		// The title view may be absent, so it is styled only when found.
		if (tx != null) {
			tx.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			tx.setTextSize(25);
		}
		// The dialog takes its size from the Activity's window, as CTabPesqDefault does.
		Rect displayRectangle = new Rect();
		Window window = ((Activity) m_ctx).getWindow();
		window.getDecorView().getDrawingRect(displayRectangle);
		WindowManager.LayoutParams lp = m_dialog.getWindow().getAttributes();
		// Example: a 1000x800 window gives a 900x560 dialog on a big screen and a 1000x760 one on
		// a small screen.
		if (m_bigscr) {
			lp.height = (int) (displayRectangle.height() * 0.7f);
			lp.width = (int) (displayRectangle.width() * 0.9f);
		} else {
			lp.height = (int) (displayRectangle.height() * 0.95f);
			lp.width = displayRectangle.width();
		}
		m_dialog.getWindow().setAttributes(lp);

		// Only the close button is used: the page has no letters, filters or going back.
		m_dialog.findViewById(R.id.ctab_back).setVisibility(View.GONE);
		m_dialog.findViewById(R.id.ctab_az).setVisibility(View.GONE);
		m_dialog.findViewById(R.id.ctab_filtros).setVisibility(View.GONE);
		ImageButton butClose = (ImageButton) m_dialog.findViewById(R.id.ctab_close);
		butClose.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Closing reports an empty address; the title stays as it was.
				if (onClicou != null)
					onClicou.onClicou(new CTabClientesMoradas());
				m_dialog.dismiss();
			}
		});

		// The list view comes from the dialog's layout, so it is also new on every open.
		m_listview = (ListViewManager) m_dialog.findViewById(R.id.ctab_lvwtabela);
		m_listview._setTextSize(20);
		m_listview._setRowHeight(50);
		m_listview._setCabHeight(50);
		m_listview._setPermanentSelector(false);
		// Codigo must stay among the columns, because the click handler reads the chosen code from
		// it by name.
		ListViewColumn cod = new ListViewColumn("Codigo", "C\u00f3digo", 130, 0, 0, "", 0);
		cod.paddingLeft = 10;
		m_listview._addColumn(cod);
		m_listview._addColumn(new ListViewColumn("Descricao", "Descri\u00e7\u00e3o", 400, 0, 0, "", 0));
		m_listview._addColumn(new ListViewColumn("Morada", "Morada", 400, 0, 0, "", 0));
		m_listview._addColumn(new ListViewColumn("Local", "Local", 250, 0, 0, "", 0));
		m_listview._setDbName(MainMod.DB_EmpresaName);
		m_listview._setSQLStatement(m_SQL_ShowLista);
		// The values follow the order of the ? in m_SQL_ShowLista: the client first, then the
		// address type.
		m_listview._setSQLWherePars(new String[]{m_cliente, m_tipoMorada});
		m_listview._setFieldForRecordID("NumRegisto");
		m_listview.setOnListClickListener(new ListViewManager.onListClickListener() {
			@Override
			public void onListClick(int position, long id) {
				// Only the code is taken from the list row; the client and address type come from
				// the values stored by _Init.
				String codigo = m_listview._getStringColumnValue(position, "Codigo");
				CTabClientesMoradas morada = new CTabClientesMoradas();
				// The row is read whole by its key; a row gone meanwhile leaves the pick as it was.
				if (morada.LoadDB(m_ctx, m_cliente, codigo, m_tipoMorada)) {
					butTitulo.setText(morada.Codigo + " - " + morada.Descricao);
					// The clear button follows the title's enabled state, so a disabled picker
					// does not offer clearing.
					butClear.setEnabled(butTitulo.isEnabled());
					if (onClicou != null)
						onClicou.onClicou(morada);
				}
				m_dialog.dismiss();
			}
		});
		m_listview.setOnLoadFinishedListener(new ListViewManager.onLoadFinishedListener() {
			@Override
			public void onLoadFinished(int TotalLinhas) {
				// Showing waits for the end of the load, so the dialog does not open on a list
				// that is still being filled.
				m_dialog.show();
			}
		});
		// The load starts last, after both listeners are set, so neither event can be missed.
		m_listview._Load();
	}
}
