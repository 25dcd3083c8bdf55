/*
 * Fills the CTabPesqTabela hooks for TabDescontosTabelados and forwards everything else to the
 * inner picker m_pesq. _setDBEmpresa stores a connection the caller already holds, and
 * CarregaLinha then loads the chosen row through it instead of opening a new one from m_ctx. The
 * listener receives whole CTabDescontoTabelado rows.
 */
package pt.elsif.avvendedor;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Picker of a tabulated discount (TabDescontosTabelados). The title button, the clear button and
 * the list dialog are those of the CTabPesqDefault kept inside this view. The code chosen there is
 * read back as a whole CTabDescontoTabelado row.
 */
public class CTabPesqDescontosTabelados extends CTabPesqTabela<CTabDescontoTabelado> {
	// INTERFACES
	public interface onClicouListener extends CTabPesqTabela.onClicouLinha<CTabDescontoTabelado> {
		public void onClicou(CTabDescontoTabelado desconto);
	}

	public CTabPesqDescontosTabelados(Context ctx) {
		super(ctx);
	}
	public CTabPesqDescontosTabelados(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
	}

	/**
	 * The caller keeps owning this connection; while it is set, every load goes through it, so it
	 * must stay open for as long as this picker reads rows.
	 */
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
		Inicia(ctx, "TabDescontosTabelados", "Descontos Tabelados", inicialletras);
	}

	/**
	 * The connection given here serves this lookup in the inner picker, apart from the one set
	 * with _setDBEmpresa.
	 */
	public void _setConteudo(DB_Empresa dbe, String codigo) {
		m_pesq._setConteudo(dbe, codigo);
	}

	/**
	 * Also drops the selection and tells the listener, with an empty CTabDescontoTabelado.
	 */
	public void _setInicialText(String texto) {
		m_pesq._setInicialText(texto);
	}

	/**
	 * Never null: with nothing selected this is an empty CTabDescontoTabelado.
	 */
	public CTabDescontoTabelado _getConteudo() {
		return Selecionado();
	}

	@Override
	CTabDescontoTabelado NovaLinha() {
		return new CTabDescontoTabelado();
	}

	@Override
	String CodigoDe(CTabDescontoTabelado desconto) {
		return desconto.Codigo;
	}

	/**
	 * Reads the row from TabDescontosTabelados, on the shared connection when one was set.
	 */
	@Override
	void CarregaLinha(CTabDescontoTabelado desconto, String codigo) {
		if (mDbe == null)
			desconto.LoadDB(m_ctx, codigo);
		else
			desconto.LoadDB(mDbe, codigo);
	}
}
