package pt.elsif.avvendedor;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Picker of a VAT exemption reason (TabMotivosIseIva). The title button, the clear button and the
 * list dialog are those of the CTabPesqDefault kept inside this view; the list shows each reason's
 * Mencao as its description. The code chosen there is read back as a whole CTabMotivoIseIva row.
 */
public class CTabPesqMotivosIseIva extends RelativeLayout {

	/**
	 * The table seen through the generic picker: TabMotivosIseIva has no Descricao column, so its
	 * Mencao (the text printed on documents) takes that place.
	 */
	private static final String TABELA = "(Select NumRegisto, Codigo, Mencao as Descricao from TabMotivosIseIva)";

	//CONTROLOS
	private CTabPesqDefault m_pesq;

	//VARIAVEIS
	private Context m_ctx;
	private DB_Empresa mDbe = null;
	// The last row read. It is kept only while its code is still the one selected.
	private CTabMotivoIseIva m_Selecionado = null;

	public CTabPesqMotivosIseIva(Context ctx) {
		super(ctx);
		DesignView(ctx);
	}
	public CTabPesqMotivosIseIva(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		DesignView(ctx);
	}

	private void DesignView(Context ctx) {
		m_ctx = ctx;
		m_pesq = new CTabPesqDefault(ctx);
		addView(m_pesq, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void _setDBEmpresa(DB_Empresa dbe) {
		mDbe = dbe;
		m_pesq._setDBEmpresa(dbe);
	}

	/**
	 * Builds the title and clear buttons; it must run before the other methods.
	 */
	public void _Init(Context ctx, boolean inicialletras) {
		m_ctx = ctx;
		m_pesq._Init(ctx, TABELA, "Motivos de Isen\u00e7\u00e3o de IVA", inicialletras);
	}

	public void _setConteudo(String codigo) {
		m_pesq._setConteudo(codigo);
	}

	public void _Clear() {
		m_pesq._Clear();
	}

	@Override
	public void setEnabled(boolean enabled) {
		m_pesq.setEnabled(enabled);
		super.setEnabled(enabled);
	}

	/**
	 * Never null: with nothing selected this is an empty CTabMotivoIseIva.
	 */
	public CTabMotivoIseIva _getConteudo() {
		String codigo = m_pesq._getConteudo().Codigo;
		if (m_Selecionado == null || !m_Selecionado.Codigo.equals(codigo)) {
			m_Selecionado = new CTabMotivoIseIva();
			if (codigo.trim().length() > 0) {
				if (mDbe == null)
					m_Selecionado.LoadDB(m_ctx, codigo);
				else
					m_Selecionado.LoadDB(mDbe, codigo);
			}
		}
		return m_Selecionado;
	}
}
