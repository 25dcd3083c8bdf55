/*
 * Fills the CTabPesqTabela hooks for PagaComo and can narrow the inner picker's list queries after
 * Inicia has prepared them. The listener receives whole CTabPagaComo rows. CarregaLinha loads them
 * through the connection from _setDBEmpresa when one was set, or else through a new one from
 * m_ctx.
 */
package pt.elsif.avvendedor;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Picker of a payment method (PagaComo). The title button, the clear button and the list dialog
 * are those of the CTabPesqDefault kept inside this view. The code chosen there is read back as a
 * whole CTabPagaComo row.
 */
public class CTabPesqPagaComo extends CTabPesqTabela<CTabPagaComo> {
	// INTERFACES
	public interface onClicouListener extends CTabPesqTabela.onClicouLinha<CTabPagaComo> {
		public void onClicou(CTabPagaComo pagacomo);
	}

	public CTabPesqPagaComo(Context ctx) {
		super(ctx);
	}
	public CTabPesqPagaComo(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
	}

	public void _setDBEmpresa(DB_Empresa dbe) {
		DefineDBEmpresa(dbe);
	}

	public void setOnClicouListener(onClicouListener listener) {
		onClicou = listener;
	}

	/**
	 * Builds the title and clear buttons; it must run before the other methods. With
	 * filtraReembolso the list pages leave out the refund methods (Reembolso=1), as
	 * CTabPesqClientes leaves out blocked clients: a code set through _setConteudo is still found.
	 */
	public void _Init(Context ctx, boolean inicialletras, boolean filtraReembolso) {
		Inicia(ctx, "PagaComo", "Formas de Pagamento", inicialletras);
		if (filtraReembolso) {
			// Appended after Inicia, so the queries it prepared gain the condition; each must end
			// where an and can follow. ifnull treats a NULL Reembolso as 0, so such methods stay
			// listed.
			m_pesq.m_SQL_ShowLista += " and ifnull(Reembolso,0)=0 ";
			m_pesq.m_SQL_ShowAZ += " and ifnull(Reembolso,0)=0 ";
			m_pesq.m_SQL_ShowAAZZ += " and ifnull(Reembolso,0)=0 ";
		}
	}

	public void _setConteudo(DB_Empresa dbe, String codigo) {
		m_pesq._setConteudo(dbe, codigo);
	}

	/**
	 * Never null: with nothing selected this is an empty CTabPagaComo.
	 */
	public CTabPagaComo _getConteudo() {
		return Selecionado();
	}

	@Override
	CTabPagaComo NovaLinha() {
		return new CTabPagaComo();
	}

	@Override
	String CodigoDe(CTabPagaComo pagacomo) {
		return pagacomo.Codigo;
	}

	/**
	 * Reads the row from PagaComo, on the shared connection when one was set.
	 */
	@Override
	void CarregaLinha(CTabPagaComo pagacomo, String codigo) {
		if (mDbe == null)
			pagacomo.LoadDB(m_ctx, codigo);
		else
			pagacomo.LoadDB(mDbe, codigo);
	}
}
