/*
 * Dialog that checks a password. The constructor builds the layout and wires OK, Cancelar and the
 * cancel event, and every exit goes through Responde. OK compares the typed text with
 * MainMod.config_ExportVendedores.PwdTaloesProdutos. On a mismatch it plays a fail sound and shows
 * an alert, and the dialog still closes. Set the listener before showing the dialog: a result
 * reported while no listener is set is lost and never repeated.
 */
package pt.elsif.avvendedor;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

/**
 * Asks the password that protects second copies of the product tickets
 * (ConfiguraExportVendedores.PwdTaloesProdutos). OK with the exact password reports true; a
 * wrong password, Cancelar or the back key report false. The listener is called once.
 */
public class Dlg_ValidaPassword extends Dialog {

	private Context mctx;
	private ETextBox txtPassword;
	/**
	 * Set by the first Responde call, so OK, Cancelar and the cancel event together can report at
	 * most once.
	 */
	private boolean mRespondeu = false;

	public interface onValidouPasswordListener {
		void OnValidouPassword(boolean result);
	}
	private onValidouPasswordListener mListener = null;

	/**
	 * An empty titulo or mensagem gets the default text of the product-ticket password.
	 */
	public Dlg_ValidaPassword(Context context, String titulo, String mensagem) {
		super(context);
		mctx = context;

		setTitle(titulo == null || titulo.trim().length() == 0 ? "Password" : titulo);
		setContentView(R.layout.dlg_validapassword);

		TextView txtMensagem = (TextView) findViewById(R.id.dlgValidaPassword_txtMensagem);
		txtMensagem.setText(mensagem == null || mensagem.trim().length() == 0 ? "Indique a password para imprimir os talões de produtos:" : mensagem);

		txtPassword = (ETextBox) findViewById(R.id.dlgValidaPassword_txtPassword);

		EButton butOK = (EButton) findViewById(R.id.dlgValidaPassword_butOK);
		butOK._setAutoResizeImgs(false);
		butOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Read on every click, so a password changed in the configuration applies to a
				// dialog that is already built.
				String pwd = MainMod.config_ExportVendedores.PwdTaloesProdutos;
				// No password configured means nothing can match.
				boolean valida = pwd != null && pwd.length() > 0 && txtPassword.getText().toString().equals(pwd);
				// The match is exact, so case and surrounding spaces count. A failed check still
				// reaches Responde(false) and dismiss below; it only adds the sound and the alert.
				if (!valida) {
					VibraSounds.Play_Fail(mctx);
					new Alert(mctx).ShowInfoAlert("Atenção", "Password inválida!", "OK");
				}
				// Responde runs before dismiss, so the listener has the answer before the dialog
				// goes away.
				Responde(valida);
				dismiss();
			}
		});

		EButton butCancelar = (EButton) findViewById(R.id.dlgValidaPassword_butCancelar);
		butCancelar._setAutoResizeImgs(false);
		butCancelar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Responde(false);
				dismiss();
			}
		});

		// Covers the back key and any other cancel of the dialog. OK and Cancelar call dismiss
		// instead, so they report through their own handlers.
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Responde(false);
			}
		});
	}

	public void setOnValidouPasswordListener(onValidouPasswordListener listener) {
		mListener = listener;
	}

	/**
	 * The first call wins. With no listener set, the result is dropped but still counts as the one
	 * answer.
	 */
	private void Responde(boolean valida) {
		if (mRespondeu) return;
		mRespondeu = true;
		if (mListener != null) mListener.OnValidouPassword(valida);
	}
}
