package pt.elsif.avvendedor;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Picker of an economic activity code (TabCAE). The title button, the clear button and the list
 * dialog are those of the CTabPesqDefault kept inside this view, which opens its own connection
 * for each lookup. The code chosen there is read back as a whole CTabCAE row.
 */
public class CTabPesqCAE extends RelativeLayout {

	//CONTROLOS
	private CTabPesqDefault m_pesq;

	//VARIAVEIS
	private Context m_ctx;
	// The last row read. It is kept only while its code is still the one selected.
	private CTabCAE m_Selecionado = null;

	public CTabPesqCAE(Context ctx) {
		super(ctx);
		DesignView(ctx);
	}
	public CTabPesqCAE(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		DesignView(ctx);
	}

	private void DesignView(Context ctx) {
		m_ctx = ctx;
		m_pesq = new CTabPesqDefault(ctx);
		addView(m_pesq, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Builds the title and clear buttons; it must run before the other methods.
	 */
	public void _Init(Context ctx, boolean inicialletras) {
		m_ctx = ctx;
		m_pesq._Init(ctx, "TabCAE", "CAE", inicialletras);
	}

	public void _setConteudo(String codigo) {
		m_pesq._setConteudo(codigo);
	}

	/**
	 * Never null: with nothing selected this is an empty CTabCAE.
	 */
	public CTabCAE _getConteudo() {
		String codigo = m_pesq._getConteudo().Codigo;
		if (m_Selecionado == null || !m_Selecionado.Codigo.equals(codigo)) {
			m_Selecionado = new CTabCAE();
			if (codigo.trim().length() > 0)
				m_Selecionado.LoadDB(m_ctx, codigo);
		}
		return m_Selecionado;
	}
}
