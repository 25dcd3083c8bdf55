package pt.elsif.avvendedor;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Picker of a previously used observation text (HistoricoObs). It is mostly built in code and
 * opened at once with _ShowPesquisa. The list dialog is that of the CTabPesqDefault kept inside
 * this view, and the code chosen there is read back as a whole CTabHistObs row.
 */
public class CTabPesqHistObs extends RelativeLayout {
	// INTERFACES
	public interface onClicouListener {
		public void onClicou(CTabHistObs obs);
	}

	/**
	 * The table seen through the generic picker: HistoricoObs has no Descricao column, so the
	 * observation text takes that place.
	 */
	private static final String TABELA = "(Select NumRegisto, Codigo, Observa as Descricao from HistoricoObs)";

	//CONTROLOS
	private CTabPesqDefault m_pesq;

	//VARIAVEIS
	private Context m_ctx;
	private DB_Empresa mDbe = null;
	private onClicouListener onClicou = null;

	public CTabPesqHistObs(Context ctx) {
		super(ctx);
		DesignView(ctx);
	}
	public CTabPesqHistObs(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		DesignView(ctx);
	}

	private void DesignView(Context ctx) {
		m_ctx = ctx;
		m_pesq = new CTabPesqDefault(ctx);
		addView(m_pesq, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// Closing the list without a pick also reaches the listener, with an empty CTabHistObs.
		m_pesq.setOnClicouListener(new CTabPesqDefault.onClicouListener() {
			@Override
			public void onClicou(CTabDefault ctd) {
				if (onClicou != null)
					onClicou.onClicou(CarregaHistObs(ctd.Codigo));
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
	 * Builds the inner buttons; it must run before _ShowPesquisa.
	 */
	public void _Init(Context ctx, boolean inicialletras) {
		m_ctx = ctx;
		m_pesq._Init(ctx, TABELA, "Observa\u00e7\u00f5es", inicialletras);
	}

	/**
	 * Opens the list dialog at once; the context given to _Init must be an Activity.
	 */
	public void _ShowPesquisa() {
		m_pesq._ShowPesquisa();
	}

	/**
	 * Reads the row of this code from HistoricoObs, on the shared connection when one was set.
	 */
	private CTabHistObs CarregaHistObs(String codigo) {
		CTabHistObs obs = new CTabHistObs();
		if (codigo.trim().length() > 0) {
			if (mDbe == null)
				obs.LoadDB(m_ctx, codigo);
			else
				obs.LoadDB(mDbe, codigo);
		}
		return obs;
	}
}
