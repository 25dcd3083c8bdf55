/*
 * Builds a dialog that keeps the company database open while it is on screen, loads the given
 * movement type and hands the same connection to the reason picker. The type's saved reason is
 * preselected when it has one. The caller sets the listener and calls ShowDialog(). The connection
 * is closed in onDismiss, which runs after OK, Cancelar and the back key alike.
 */
package pt.elsif.avvendedor;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

/**
 * Asks the VAT exemption reason of the prompt-payment discount document a receipt issues
 * (type ConfiguraExportVendedores.DescPP). The type's own reason (TabTipoMov.MotivoIseIva) comes
 * selected. OK with a reason reports onSelMotivoIse(true, code); Cancelar or the back key report
 * (false, ""). The listener is called once.
 */
public class Dlg_MotivoIse_DescPP extends Dialog {

	private Context mctx;
	/**
	 * Opened in the constructor and shared with ctabMotivo, which uses it for its lookups; it must
	 * stay open until dismiss.
	 */
	private DB_Empresa m_dbe;
	private CTabPesqMotivosIseIva ctabMotivo;
	private boolean mRespondeu = false;

	public interface onSelMotivoIseListener {
		void onSelMotivoIse(boolean selOK, String motivo);
	}
	private onSelMotivoIseListener mListener = null;

	public Dlg_MotivoIse_DescPP(Context context, String tipoDescPP) {
		super(context);
		mctx = context;
		// Open while the dialog is, for the picker; closed when it is dismissed.
		m_dbe = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
		m_dbe.open();

		setTitle("Motivo de Isenção do Desconto");
		setContentView(R.layout.dlg_motivoise_descpp);
		setCanceledOnTouchOutside(false);

		CTabTipoMov tipo = new CTabTipoMov();
		// A null type becomes an empty string, so LoadDB receives text and the text below omits
		// the type part.
		tipo.LoadDB(m_dbe, tipoDescPP == null ? "" : tipoDescPP);

		TextView txtMensagem = (TextView) findViewById(R.id.dlgMotivoIseDescPP_txtMensagem);
		// The code and description in brackets appear only when the type was found, judged by a
		// non-empty Codigo.
		txtMensagem.setText("Indique o motivo de isenção de IVA do documento de desconto de pronto pagamento"
				+ (tipo.Codigo.length() > 0 ? " (" + tipo.Codigo + " - " + tipo.Descricao + ")" : "") + ":");

		ctabMotivo = (CTabPesqMotivosIseIva) findViewById(R.id.dlgMotivoIseDescPP_ctabMotivo);
		ctabMotivo._setDBEmpresa(m_dbe);
		ctabMotivo._Init(mctx, Funcoes.boolean_IsBigDisplay());
		// Preselects only a non-blank reason; otherwise the picker keeps whatever _Init left in
		// it.
		if (tipo.MotivoIseIva.trim().length() > 0) ctabMotivo._setConteudo(tipo.MotivoIseIva.trim());

		EButton butOK = (EButton) findViewById(R.id.dlgMotivoIseDescPP_butOK);
		butOK._setAutoResizeImgs(false);
		butOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the code of the picker's current entry, which may be the preselected one
				// or one the user chose.
				String motivo = ctabMotivo._getConteudo().Codigo;
				if (motivo.trim().length() == 0) {
					VibraSounds.Play_Fail(mctx);
					new Alert(mctx).ShowInfoAlert("Atenção", "Tem que indicar o motivo de isenção!", "OK");
					return;
				}
				Responde(true, motivo);
				dismiss();
			}
		});

		EButton butCancelar = (EButton) findViewById(R.id.dlgMotivoIseDescPP_butCancelar);
		butCancelar._setAutoResizeImgs(false);
		butCancelar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Responde(false, "");
				dismiss();
			}
		});

		// The back key reports false here; the dismiss that follows still closes the database.
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Responde(false, "");
			}
		});

		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				FuncoesDB.DbEmp_Close(m_dbe);
			}
		});
	}

	public void setOnSelMotivoIseListener(onSelMotivoIseListener listener) {
		mListener = listener;
	}

	/**
	 * Shows the dialog; the listener has to be set first, because the OK and Cancelar handlers
	 * read mListener when they run.
	 */
	public void ShowDialog() {
		show();
	}

	private void Responde(boolean ok, String motivo) {
		if (mRespondeu) return;
		mRespondeu = true;
		if (mListener != null) mListener.onSelMotivoIse(ok, motivo);
	}
}
