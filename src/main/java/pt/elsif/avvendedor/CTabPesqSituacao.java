/*
 * Fills the CTabPesqTabela hooks for TabSituacao and forwards setting and testing the selection to
 * the inner picker m_pesq. The listener receives whole CTabSituacao rows. CarregaLinha loads them
 * through the connection from _setDBEmpresa when one was set, or else through a new one from
 * m_ctx.
 */
package pt.elsif.avvendedor;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Picker of a client situation (TabSituacao). The title button, the clear button and the list
 * dialog are those of the CTabPesqDefault kept inside this view. The code chosen there is read
 * back as a whole CTabSituacao row.
 */
public class CTabPesqSituacao extends CTabPesqTabela<CTabSituacao> {
	// INTERFACES
	public interface onClicouListener extends CTabPesqTabela.onClicouLinha<CTabSituacao> {
		public void onClicou(CTabSituacao situacao);
	}

	public CTabPesqSituacao(Context ctx) {
		super(ctx);
	}
	public CTabPesqSituacao(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
	}

	public void _setDBEmpresa(DB_Empresa dbe) {
		DefineDBEmpresa(dbe);
	}

	public void setOnClicouListener(onClicouListener listener) {
		onClicou = listener;
	}

	/**
	 * Builds the title and clear buttons; it must run before the other methods.
	 */
	public void _Init(Context ctx, boolean inicialletras) {
		Inicia(ctx, "TabSituacao", "Situa\u00e7\u00f5es", inicialletras);
	}

	/**
	 * The connection given here serves this lookup in the inner picker; loads through CarregaLinha
	 * use the one from _setDBEmpresa.
	 */
	public void _setConteudo(DB_Empresa dbe, String codigo) {
		m_pesq._setConteudo(dbe, codigo);
	}

	/**
	 * The inner picker answers without loading a row, unlike _getConteudo.
	 */
	public boolean _isVazio() {
		return m_pesq._isVazio();
	}

	/**
	 * Never null: with nothing selected this is an empty CTabSituacao.
	 */
	public CTabSituacao _getConteudo() {
		return Selecionado();
	}

	@Override
	CTabSituacao NovaLinha() {
		return new CTabSituacao();
	}

	@Override
	String CodigoDe(CTabSituacao situacao) {
		return situacao.Codigo;
	}

	/**
	 * Reads the row from TabSituacao, on the shared connection when one was set.
	 */
	@Override
	void CarregaLinha(CTabSituacao situacao, String codigo) {
		if (mDbe == null)
			situacao.LoadDB(m_ctx, codigo);
		else
			situacao.LoadDB(mDbe, codigo);
	}
}
