/*
 * A base view for pickers of one table row: it wraps a CTabPesqDefault and turns the code that
 * control holds into a row of type T through the subclass's NovaLinha, CodigoDe and CarregaLinha.
 * Selecionado and the click listener both go through Carrega. Carrega keeps one cached row and
 * reads a new one only when the code changes, so both hand out the same object for the same code.
 * Inicia passes the table to the inner control, and DefineDBEmpresa passes the connection.
 */
package pt.elsif.avvendedor;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Shared part of the pickers of one table row of type T (CTabPesqIva, CTabPesqTipoMov, ...). The
 * title button, the clear button and the list dialog are those of the CTabPesqDefault kept inside
 * this view; the code chosen there is read back as a whole row. Each picker declares the public
 * members its screens use and reads its own rows.
 */
abstract class CTabPesqTabela<T> extends RelativeLayout {
	// INTERFACES
	/**
	 * Each picker's onClicouListener extends this one with its own row type.
	 */
	interface onClicouLinha<T> {
		public void onClicou(T linha);
	}

	//CONTROLOS
	CTabPesqDefault m_pesq;

	//VARIAVEIS
	Context m_ctx;
	/**
	 * When null, CTabPesqTipoMov reads rows through m_ctx instead; DefineDBEmpresa sets it.
	 */
	DB_Empresa mDbe = null;
	onClicouLinha<T> onClicou = null;
	// The last row read. It is kept only while its code is still the one selected.
	private T m_Selecionado = null;

	CTabPesqTabela(Context ctx) {
		super(ctx);
		DesignView(ctx);
	}
	CTabPesqTabela(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		DesignView(ctx);
	}

	private void DesignView(Context ctx) {
		m_ctx = ctx;
		m_pesq = new CTabPesqDefault(ctx);
		addView(m_pesq, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// A pick, a clear and closing the list all reach the picker's listener, when it has one.
		// The last two carry an empty row, never null.
		m_pesq.setOnClicouListener(new CTabPesqDefault.onClicouListener() {
			@Override
			public void onClicou(CTabDefault ctd) {
				if (onClicou != null)
					onClicou.onClicou(Carrega(ctd.Codigo));
			}
		});
	}

	/**
	 * Rows are then read on this connection, and so is the list.
	 */
	void DefineDBEmpresa(DB_Empresa dbe) {
		mDbe = dbe;
		m_pesq._setDBEmpresa(dbe);
	}

	/**
	 * Builds the title and clear buttons of the list of this table (or sub-query).
	 */
	void Inicia(Context ctx, String tabela, String titulo, boolean inicialletras) {
		m_ctx = ctx;
		m_pesq._Init(ctx, tabela, titulo, inicialletras);
	}

	/**
	 * Never null: with nothing selected this is an empty row.
	 */
	T Selecionado() {
		return Carrega(m_pesq._getConteudo().Codigo);
	}

	private T Carrega(String codigo) {
		// A row is read again only when the code differs from the cached row's. For example, two
		// calls with code "5" return the same object, so callers see each other's changes to it.
		if (m_Selecionado == null || !CodigoDe(m_Selecionado).equals(codigo)) {
			m_Selecionado = NovaLinha();
			if (codigo.trim().length() > 0)
				CarregaLinha(m_Selecionado, codigo);
		}
		return m_Selecionado;
	}

	/**
	 * A new, empty row.
	 */
	abstract T NovaLinha();

	abstract String CodigoDe(T linha);

	/**
	 * Reads the row of this code (never blank) into linha.
	 */
	abstract void CarregaLinha(T linha, String codigo);
}
