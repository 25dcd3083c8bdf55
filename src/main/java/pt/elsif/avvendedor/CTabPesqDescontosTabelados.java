package pt.elsif.avvendedor;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Picker of a tabulated discount (TabDescontosTabelados). The title button, the clear button and
 * the list dialog are those of the CTabPesqDefault kept inside this view. The code chosen there is
 * read back as a whole CTabDescontoTabelado row.
 */
public class CTabPesqDescontosTabelados extends RelativeLayout {
	// INTERFACES
	public interface onClicouListener {
		public void onClicou(CTabDescontoTabelado desconto);
	}

	//CONTROLOS
	private CTabPesqDefault m_pesq;

	//VARIAVEIS
	private Context m_ctx;
	private DB_Empresa mDbe = null;
	private onClicouListener onClicou = null;
	// The last row read. It is kept only while its code is still the one selected.
	private CTabDescontoTabelado m_Selecionado = null;

	public CTabPesqDescontosTabelados(Context ctx) {
		super(ctx);
		DesignView(ctx);
	}
	public CTabPesqDescontosTabelados(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		DesignView(ctx);
	}

	private void DesignView(Context ctx) {
		m_ctx = ctx;
		m_pesq = new CTabPesqDefault(ctx);
		addView(m_pesq, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// A pick, a clear and closing the list all reach the listener. The last two carry an
		// empty CTabDescontoTabelado, never null.
		m_pesq.setOnClicouListener(new CTabPesqDefault.onClicouListener() {
			@Override
			public void onClicou(CTabDefault ctd) {
				if (onClicou != null)
					onClicou.onClicou(CarregaDesconto(ctd.Codigo));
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
		m_pesq._Init(ctx, "TabDescontosTabelados", "Descontos Tabelados", inicialletras);
	}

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
		return CarregaDesconto(m_pesq._getConteudo().Codigo);
	}

	/**
	 * Reads the row of this code from TabDescontosTabelados, on the shared connection when one
	 * was set.
	 */
	private CTabDescontoTabelado CarregaDesconto(String codigo) {
		if (m_Selecionado == null || !m_Selecionado.Codigo.equals(codigo)) {
			m_Selecionado = new CTabDescontoTabelado();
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
