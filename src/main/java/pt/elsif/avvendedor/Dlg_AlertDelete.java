/*
 * Builds and shows a confirmation dialog for removing one document, with wording, button text and
 * the reason rule switched by eliminaMesmo. The constructor fills the document line and the
 * message, then calls show(). The caller attaches the listener right afterwards, which works
 * because Responde runs only from user actions. Confirmar checks the reason and reports; Cancelar
 * and the back key report false with an empty reason; Responde makes sure there is a single
 * callback.
 */
package pt.elsif.avvendedor;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

/**
 * Last confirmation before a closed document is annulled (or, when eliminaMesmo, physically
 * deleted): shows the document, the customer and the warnings gathered by DelDoc, and asks the
 * reason. It shows itself on construction. Confirming reports onDeleteAlert(true, tipo, numero,
 * ano, motivo); Cancelar or the back key report false. An annulment needs a reason, because it is
 * stored on the annulled rows.
 */
public class Dlg_AlertDelete extends Dialog {

	private Context mctx;
	private String mTipo = "";
	private String mNumero = "";
	private String mAno = "";
	private boolean mEliminaMesmo = false;
	private ETextBox txtMotivo;
	/**
	 * Guards Responde so that Cancelar followed by the dialog's own cancel event reports only
	 * once.
	 */
	private boolean mRespondeu = false;

	public interface onDeleteAlertListener {
		void onDeleteAlert(boolean result, String tipo, String numero, String ano, String motivo);
	}
	private onDeleteAlertListener mListener = null;

	public Dlg_AlertDelete(Context context, String tipo, String numero, String ano, String nomeEntidade, String mensagem, boolean eliminaMesmo) {
		super(context);
		mctx = context;
		mTipo = tipo;
		mNumero = numero;
		mAno = ano;
		mEliminaMesmo = eliminaMesmo;

		setTitle(mEliminaMesmo ? "Eliminar Documento" : "Anular Documento");
		setContentView(R.layout.dlg_alertdelete);
		// Touches outside do not close the dialog, so only the two buttons or the back key end it.
		setCanceledOnTouchOutside(false);

		TextView txtDocumento = (TextView) findViewById(R.id.dlgAlertDelete_txtDocumento);
		// The first line is the type, a space, then year/number; the entity name goes on a second
		// line, and a null name leaves that line empty.
		txtDocumento.setText(tipo + " " + ano + "/" + numero + "\n" + (nomeEntidade == null ? "" : nomeEntidade));

		TextView txtMensagem = (TextView) findViewById(R.id.dlgAlertDelete_txtMensagem);
		String msg = mensagem == null ? "" : mensagem.trim();
		// The newline separates the DelDoc warnings from the question; with no warnings the
		// question stands alone.
		if (msg.length() > 0) msg += "\n";
		msg += mEliminaMesmo ? "Confirma a eliminação do documento?" : "Confirma a anulação do documento?";
		txtMensagem.setText(msg);

		TextView lblMotivo = (TextView) findViewById(R.id.dlgAlertDelete_lblMotivo);
		lblMotivo.setText(mEliminaMesmo ? "Motivo (opcional)" : "Motivo da anulação");
		txtMotivo = (ETextBox) findViewById(R.id.dlgAlertDelete_txtMotivo);

		EButton butConfirmar = (EButton) findViewById(R.id.dlgAlertDelete_butConfirmar);
		butConfirmar._setAutoResizeImgs(false);
		butConfirmar.setText(mEliminaMesmo ? "Eliminar" : "Anular");
		butConfirmar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String motivo = txtMotivo.getText().toString().trim();
				// With eliminaMesmo the reason may be empty; with an annulment an empty or blank
				// reason keeps the dialog open.
				if (!mEliminaMesmo && motivo.length() == 0) {
					VibraSounds.Play_Fail(mctx);
					new Alert(mctx).ShowInfoAlert("Atenção", "Tem que indicar o motivo da anulação!", "OK");
					txtMotivo.requestFocus();
					return;
				}
				// The reason is passed trimmed, so "  x " reaches the listener as "x".
				Responde(true, motivo);
				dismiss();
			}
		});

		EButton butCancelar = (EButton) findViewById(R.id.dlgAlertDelete_butCancelar);
		butCancelar._setAutoResizeImgs(false);
		butCancelar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Responde(false, "");
				dismiss();
			}
		});

		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Responde(false, "");
			}
		});

		show();
	}

	public void setOnDeleteAlertListener(onDeleteAlertListener listener) {
		mListener = listener;
	}

	/**
	 * Tipo, numero and ano are always the constructor's values, so the listener can find the
	 * document without keeping its own state.
	 */
	private void Responde(boolean result, String motivo) {
		if (mRespondeu) return;
		mRespondeu = true;
		if (mListener != null) mListener.onDeleteAlert(result, mTipo, mNumero, mAno, motivo);
	}
}
