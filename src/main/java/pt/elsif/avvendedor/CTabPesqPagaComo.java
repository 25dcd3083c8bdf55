package pt.elsif.avvendedor;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Picker of a payment method (PagaComo). The title button, the clear button and the list dialog
 * are those of the CTabPesqDefault kept inside this view. The code chosen there is read back as a
 * whole CTabPagaComo row.
 */
public class CTabPesqPagaComo extends RelativeLayout {
	// INTERFACES
	public interface onClicouListener {
		public void onClicou(CTabPagaComo pagacomo);
	}

	//CONTROLOS
	private CTabPesqDefault m_pesq;

	//VARIAVEIS
	private Context m_ctx;
	private DB_Empresa mDbe = null;
	private onClicouListener onClicou = null;
	// The last row read. It is kept only while its code is still the one selected.
	private CTabPagaComo m_Selecionado = null;

	public CTabPesqPagaComo(Context ctx) {
		super(ctx);
		DesignView(ctx);
	}
	public CTabPesqPagaComo(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		DesignView(ctx);
	}

	private void DesignView(Context ctx) {
		m_ctx = ctx;
		m_pesq = new CTabPesqDefault(ctx);
		addView(m_pesq, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// A pick, a clear and closing the list all reach the listener. The last two carry an
		// empty CTabPagaComo, never null.
		m_pesq.setOnClicouListener(new CTabPesqDefault.onClicouListener() {
			@Override
			public void onClicou(CTabDefault ctd) {
				if (onClicou != null)
					onClicou.onClicou(CarregaPagaComo(ctd.Codigo));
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
	 * Builds the title and clear buttons; it must run before the other methods. With
	 * filtraReembolso the list pages leave out the refund methods (Reembolso=1), as
	 * CTabPesqClientes leaves out blocked clients: a code set through _setConteudo is still found.
	 */
	public void _Init(Context ctx, boolean inicialletras, boolean filtraReembolso) {
		m_ctx = ctx;
		m_pesq._Init(ctx, "PagaComo", "Formas de Pagamento", inicialletras);
		if (filtraReembolso) {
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
		return CarregaPagaComo(m_pesq._getConteudo().Codigo);
	}

	/**
	 * Reads the row of this code from PagaComo, on the shared connection when one was set.
	 */
	private CTabPagaComo CarregaPagaComo(String codigo) {
		if (m_Selecionado == null || !m_Selecionado.Codigo.equals(codigo)) {
			m_Selecionado = new CTabPagaComo();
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
