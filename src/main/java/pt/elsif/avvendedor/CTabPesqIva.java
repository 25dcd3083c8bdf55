/*
 * Fills the CTabPesqTabela hooks for TabIva and forwards list conditions, selection and clearing
 * to the inner picker m_pesq. One _setConteudo overload leaves the lookup to the inner picker, and
 * the other hands it a connection to use. CarregaLinha reads the chosen row through the connection
 * from _setDBEmpresa when one was set, or else through a new one from m_ctx.
 */
package pt.elsif.avvendedor;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Picker of a VAT rate (TabIva). The title button, the clear button and the list dialog are those
 * of the CTabPesqDefault kept inside this view. The code chosen there is read back as a whole
 * CTabIva row.
 */
public class CTabPesqIva extends CTabPesqTabela<CTabIva> {
	// INTERFACES
	public interface onClicouListener extends CTabPesqTabela.onClicouLinha<CTabIva> {
		public void onClicou(CTabIva iva);
	}

	public CTabPesqIva(Context ctx) {
		super(ctx);
	}
	public CTabPesqIva(Context ctx, AttributeSet attrs) {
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
		Inicia(ctx, "TabIva", "Taxas de IVA", inicialletras);
	}

	/**
	 * Extra conditions for the list and for every code set, e.g. " and CompraVenda='V' ".
	 */
	public void _setAdditionalAndSQL(String andSQL) {
		m_pesq._setAdditionalAndSQL(andSQL);
	}

	public void _setConteudo(String codigo) {
		m_pesq._setConteudo(codigo);
	}

	public void _setConteudo(DB_Empresa dbe, String codigo) {
		m_pesq._setConteudo(dbe, codigo);
	}

	public void _Clear() {
		m_pesq._Clear();
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Forwarded because the title and clear buttons belong to the inner picker, and disabling
		// a parent view does not disable its children.
		m_pesq.setEnabled(enabled);
		super.setEnabled(enabled);
	}

	/**
	 * Never null: with nothing selected this is an empty CTabIva.
	 */
	public CTabIva _getConteudo() {
		return Selecionado();
	}

	@Override
	CTabIva NovaLinha() {
		return new CTabIva();
	}

	@Override
	String CodigoDe(CTabIva iva) {
		return iva.Codigo;
	}

	/**
	 * Reads the row from TabIva, on the shared connection when one was set.
	 */
	@Override
	void CarregaLinha(CTabIva iva, String codigo) {
		if (mDbe == null)
			iva.LoadDB(m_ctx, codigo);
		else
			iva.LoadDB(mDbe, codigo);
	}
}
