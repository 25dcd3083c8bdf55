package pt.elsif.avvendedor;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Picker of a client situation (TabSituacao). The title button, the clear button and the list
 * dialog are those of the CTabPesqDefault kept inside this view. The code chosen there is read
 * back as a whole CTabSituacao row.
 */
public class CTabPesqSituacao extends RelativeLayout {
	// INTERFACES
	public interface onClicouListener {
		public void onClicou(CTabSituacao situacao);
	}

	//CONTROLOS
	private CTabPesqDefault m_pesq;

	//VARIAVEIS
	private Context m_ctx;
	private DB_Empresa mDbe = null;
	private onClicouListener onClicou = null;
	// The last row read. It is kept only while its code is still the one selected.
	private CTabSituacao m_Selecionado = null;

	public CTabPesqSituacao(Context ctx) {
		super(ctx);
		DesignView(ctx);
	}
	public CTabPesqSituacao(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		DesignView(ctx);
	}

	private void DesignView(Context ctx) {
		m_ctx = ctx;
		m_pesq = new CTabPesqDefault(ctx);
		addView(m_pesq, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// A pick, a clear and closing the list all reach the listener. The last two carry an
		// empty CTabSituacao, never null.
		m_pesq.setOnClicouListener(new CTabPesqDefault.onClicouListener() {
			@Override
			public void onClicou(CTabDefault ctd) {
				if (onClicou != null)
					onClicou.onClicou(CarregaSituacao(ctd.Codigo));
			}
		});
	}

	public void _setDBEmpresa(DB_Empresa dbe) {
		mDbe = dbe;
		m_pesq._setDBEmpresa(dbe);
	}

	public void setOnClicouListener(onClicouListener listener) {
		onClicou = listener;
	}

	/**
	 * Builds the title and clear buttons; it must run before the other methods.
	 */
	public void _Init(Context ctx, boolean inicialletras) {
		m_ctx = ctx;
		m_pesq._Init(ctx, "TabSituacao", "Situa\u00e7\u00f5es", inicialletras);
	}

	public void _setConteudo(DB_Empresa dbe, String codigo) {
		m_pesq._setConteudo(dbe, codigo);
	}

	public boolean _isVazio() {
		return m_pesq._isVazio();
	}

	/**
	 * Never null: with nothing selected this is an empty CTabSituacao.
	 */
	public CTabSituacao _getConteudo() {
		return CarregaSituacao(m_pesq._getConteudo().Codigo);
	}

	/**
	 * Reads the row of this code from TabSituacao, on the shared connection when one was set.
	 */
	private CTabSituacao CarregaSituacao(String codigo) {
		if (m_Selecionado == null || !m_Selecionado.Codigo.equals(codigo)) {
			m_Selecionado = new CTabSituacao();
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
