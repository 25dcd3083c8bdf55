/*
 * Picker of a TabTipoMov row built on CTabPesqTabela. _Init fixes the table and title, and the
 * public _set methods forward to the inner CTabPesqDefault. _getConteudo and the listener get
 * CTabTipoMov rows that CarregaLinha reads on demand, on the set connection or else through the
 * context.
 */
package pt.elsif.avvendedor;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Picker of a document type (TabTipoMov). The title button, the clear button and the list dialog
 * are those of the CTabPesqDefault kept inside this view. The code chosen there is read back as a
 * whole CTabTipoMov row, without the Mov_ numbering fields.
 */
public class CTabPesqTipoMov extends CTabPesqTabela<CTabTipoMov> {
	// INTERFACES
	public interface onClicouListener extends CTabPesqTabela.onClicouLinha<CTabTipoMov> {
		public void onClicou(CTabTipoMov tipomov);
	}

	public CTabPesqTipoMov(Context ctx) {
		super(ctx);
	}
	public CTabPesqTipoMov(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
	}

	public void _setDBEmpresa(DB_Empresa dbe) {
		DefineDBEmpresa(dbe);
	}

	public void setOnClicouListener(onClicouListener listener) {
		// onClicouListener extends onClicouLinha<CTabTipoMov>, so it fits the base class field
		// that the inner control's clicks reach.
		onClicou = listener;
	}

	/**
	 * Builds the title and clear buttons; it must run before the other methods.
	 */
	public void _Init(Context ctx, boolean inicialletras) {
		Inicia(ctx, "TabTipoMov", "Tipos de Movimento", inicialletras);
	}

	/**
	 * Extra conditions for the list and for every code set. The table is not aliased, so they may
	 * name it, e.g. " and TabTipoMov.Recibo=1 ".
	 */
	public void _setAdditionalAndSQL(String andSQL) {
		m_pesq._setAdditionalAndSQL(andSQL);
	}

	public void _setConteudo(String codigo) {
		// Only the code changes here; the row is read later, on the next _getConteudo or click.
		m_pesq._setConteudo(codigo);
	}

	/**
	 * Also drops the selection and tells the listener, with an empty CTabTipoMov.
	 */
	public void _setInicialText(String texto) {
		m_pesq._setInicialText(texto);
	}

	/**
	 * Never null: with nothing selected this is an empty CTabTipoMov.
	 */
	public CTabTipoMov _getConteudo() {
		return Selecionado();
	}

	@Override
	CTabTipoMov NovaLinha() {
		return new CTabTipoMov();
	}

	@Override
	String CodigoDe(CTabTipoMov tipomov) {
		return tipomov.Codigo;
	}

	/**
	 * Reads the row from TabTipoMov, on the shared connection when one was set.
	 */
	@Override
	void CarregaLinha(CTabTipoMov tipomov, String codigo) {
		// Without _setDBEmpresa the row is read through m_ctx, the context last given to the
		// constructor or to _Init.
		if (mDbe == null)
			tipomov.LoadDB(m_ctx, codigo);
		else
			tipomov.LoadDB(mDbe, codigo);
	}
}
