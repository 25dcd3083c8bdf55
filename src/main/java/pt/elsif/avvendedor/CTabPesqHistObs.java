/*
 * Wraps the generic picker around a derived view of HistoricoObs, passed to Inicia as TABELA where
 * a table name would go. The inner picker lists and searches that view. CarregaLinha loads the
 * chosen code, through the connection from _setDBEmpresa when one was set, or else through a new
 * one from m_ctx.
 */
package pt.elsif.avvendedor;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Picker of a previously used observation text (HistoricoObs). It is mostly built in code and
 * opened at once with _ShowPesquisa. The list dialog is that of the CTabPesqDefault kept inside
 * this view, and the code chosen there is read back as a whole CTabHistObs row.
 */
public class CTabPesqHistObs extends CTabPesqTabela<CTabHistObs> {
	// INTERFACES
	public interface onClicouListener extends CTabPesqTabela.onClicouLinha<CTabHistObs> {
		public void onClicou(CTabHistObs obs);
	}

	/**
	 * The table seen through the generic picker: HistoricoObs has no Descricao column, so the
	 * observation text takes that place.
	 */
	private static final String TABELA = "(Select NumRegisto, Codigo, Observa as Descricao from HistoricoObs)";

	public CTabPesqHistObs(Context ctx) {
		super(ctx);
	}
	public CTabPesqHistObs(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
	}

	public void _setDBEmpresa(DB_Empresa dbe) {
		DefineDBEmpresa(dbe);
	}

	/**
	 * Closing the list without a pick also reaches the listener, with an empty CTabHistObs.
	 */
	public void setOnClicouListener(onClicouListener listener) {
		onClicou = listener;
	}

	/**
	 * Builds the inner buttons; it must run before _ShowPesquisa.
	 */
	public void _Init(Context ctx, boolean inicialletras) {
		Inicia(ctx, TABELA, "Observa\u00e7\u00f5es", inicialletras);
	}

	/**
	 * Opens the list dialog at once; the context given to _Init must be an Activity.
	 */
	public void _ShowPesquisa() {
		m_pesq._ShowPesquisa();
	}

	@Override
	CTabHistObs NovaLinha() {
		return new CTabHistObs();
	}

	@Override
	String CodigoDe(CTabHistObs obs) {
		return obs.Codigo;
	}

	/**
	 * Reads the row from HistoricoObs, on the shared connection when one was set.
	 */
	@Override
	void CarregaLinha(CTabHistObs obs, String codigo) {
		// mDbe is read on every load, so a connection set later with _setDBEmpresa still applies.
		if (mDbe == null)
			obs.LoadDB(m_ctx, codigo);
		else
			obs.LoadDB(mDbe, codigo);
	}
}
