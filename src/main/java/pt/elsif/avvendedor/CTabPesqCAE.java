/*
 * Fills the CTabPesqTabela hooks for TabCAE: NovaLinha gives the empty row, CodigoDe gives its key
 * and CarregaLinha loads a chosen code. Unlike the other pickers, this class declares no
 * _setDBEmpresa or listener setter, so every load opens a connection through the context.
 */
package pt.elsif.avvendedor;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Picker of an economic activity code (TabCAE). The title button, the clear button and the list
 * dialog are those of the CTabPesqDefault kept inside this view, which opens its own connection
 * for each lookup. The code chosen there is read back as a whole CTabCAE row.
 */
public class CTabPesqCAE extends CTabPesqTabela<CTabCAE> {

	public CTabPesqCAE(Context ctx) {
		super(ctx);
	}
	public CTabPesqCAE(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
	}

	/**
	 * Builds the title and clear buttons; it must run before the other methods.
	 */
	public void _Init(Context ctx, boolean inicialletras) {
		Inicia(ctx, "TabCAE", "CAE", inicialletras);
	}

	/**
	 * Sets the selection by code through the inner picker; _getConteudo then reads that code back
	 * as a whole row.
	 */
	public void _setConteudo(String codigo) {
		m_pesq._setConteudo(codigo);
	}

	/**
	 * Never null: with nothing selected this is an empty CTabCAE.
	 */
	public CTabCAE _getConteudo() {
		return Selecionado();
	}

	@Override
	CTabCAE NovaLinha() {
		return new CTabCAE();
	}

	@Override
	String CodigoDe(CTabCAE cae) {
		return cae.Codigo;
	}

	/**
	 * Reads the row from TabCAE, on a connection of its own.
	 */
	@Override
	void CarregaLinha(CTabCAE cae, String codigo) {
		cae.LoadDB(m_ctx, codigo);
	}
}
