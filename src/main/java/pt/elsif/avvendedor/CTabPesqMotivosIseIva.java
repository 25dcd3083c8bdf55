/*
 * Wraps the generic picker around a derived view of TabMotivosIseIva, passed to Inicia as TABELA
 * where a table name would go. Selection, clearing and enabling all go to m_pesq. CarregaLinha
 * loads the chosen code as a whole row, through the connection from _setDBEmpresa when one was
 * set, or else through a new one from m_ctx. This class declares no listener setter, so callers
 * read the choice with _getConteudo.
 */
package pt.elsif.avvendedor;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Picker of a VAT exemption reason (TabMotivosIseIva). The title button, the clear button and the
 * list dialog are those of the CTabPesqDefault kept inside this view; the list shows each reason's
 * Mencao as its description. The code chosen there is read back as a whole CTabMotivoIseIva row.
 */
public class CTabPesqMotivosIseIva extends CTabPesqTabela<CTabMotivoIseIva> {

	/**
	 * The table seen through the generic picker: TabMotivosIseIva has no Descricao column, so its
	 * Mencao (the text printed on documents) takes that place.
	 */
	private static final String TABELA = "(Select NumRegisto, Codigo, Mencao as Descricao from TabMotivosIseIva)";

	public CTabPesqMotivosIseIva(Context ctx) {
		super(ctx);
	}
	public CTabPesqMotivosIseIva(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
	}

	public void _setDBEmpresa(DB_Empresa dbe) {
		DefineDBEmpresa(dbe);
	}

	/**
	 * Builds the title and clear buttons; it must run before the other methods.
	 */
	public void _Init(Context ctx, boolean inicialletras) {
		Inicia(ctx, TABELA, "Motivos de Isen\u00e7\u00e3o de IVA", inicialletras);
	}

	public void _setConteudo(String codigo) {
		m_pesq._setConteudo(codigo);
	}

	public void _Clear() {
		m_pesq._Clear();
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Passed on because the title and clear buttons belong to the inner picker, and disabling
		// a parent view does not disable its children.
		m_pesq.setEnabled(enabled);
		super.setEnabled(enabled);
	}

	/**
	 * Never null: with nothing selected this is an empty CTabMotivoIseIva.
	 */
	public CTabMotivoIseIva _getConteudo() {
		return Selecionado();
	}

	@Override
	CTabMotivoIseIva NovaLinha() {
		return new CTabMotivoIseIva();
	}

	@Override
	String CodigoDe(CTabMotivoIseIva motivo) {
		return motivo.Codigo;
	}

	/**
	 * Reads the row from TabMotivosIseIva, on the shared connection when one was set.
	 */
	@Override
	void CarregaLinha(CTabMotivoIseIva motivo, String codigo) {
		if (mDbe == null)
			motivo.LoadDB(m_ctx, codigo);
		else
			motivo.LoadDB(mDbe, codigo);
	}
}
