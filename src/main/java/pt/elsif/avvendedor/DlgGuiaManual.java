/*
 * Shows a dialog, built in the constructor, that asks for a manual guide and is shown by the
 * caller. The constructor fills the fields from the given values, with null treated as an empty
 * string. Gravar checks the typed values in order (type, number, year), writes them to every
 * export configuration row of the company database, then reports and closes. Each check failure or
 * database error beeps, shows an alert and keeps the dialog open so the user can correct it.
 * Responde guards the listener, so Cancelar followed by the cancel event still gives one callback.
 */
package pt.elsif.avvendedor;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Manual transport guide: the seller types the type, number, AT code and year of the guide that
 * covers the stock in the van. Gravar saves them in ConfiguraExportVendedores (LastGuiaTipo,
 * LastGuiaNum, LastGuiaATDocCodeID, LastGuiaAno) and reports onGuiaManual(true, ...); Cancelar or
 * the back key report false with the values given to the constructor. The listener is called
 * once.
 */
public class DlgGuiaManual extends Dialog {

	private Context mctx;
	private String mTipo = "";
	private String mNum = "";
	private String mATCode = "";
	private String mAno = "";
	/**
	 * Set on the first response; later calls from Cancelar, the back key or Gravar do nothing.
	 */
	private boolean mRespondeu = false;

	private ETextBox txtTipo;
	private ETextBox txtNumero;
	private ETextBox txtATCode;
	private ETextBox txtAno;

	public interface onGuiaManualDialogListener {
		void onGuiaManual(boolean Guardada, String Tipo, String Num, String Ano, String ATCode);
	}
	private onGuiaManualDialogListener mListener = null;

	public DlgGuiaManual(Context context, String tipo, String num, String atcode, String ano) {
		super(context);
		mctx = context;
		// The stored values are the ones Cancelar and the back key report, so they must not be
		// null.
		mTipo = tipo == null ? "" : tipo;
		mNum = num == null ? "" : num;
		mATCode = atcode == null ? "" : atcode;
		mAno = ano == null ? "" : ano;

		setTitle("Guia Manual");
		setContentView(R.layout.dlgguiamanual);

		txtTipo = (ETextBox) findViewById(R.id.dlgGuiaManual_txtTipo);
		txtNumero = (ETextBox) findViewById(R.id.dlgGuiaManual_txtNumero);
		txtATCode = (ETextBox) findViewById(R.id.dlgGuiaManual_txtATCode);
		txtAno = (ETextBox) findViewById(R.id.dlgGuiaManual_txtAno);

		txtTipo.setText(mTipo);
		txtNumero.setText(mNum);
		txtATCode.setText(mATCode);
		// A guide without a year gets the current one.
		txtAno.setText(mAno.trim().length() > 0 ? mAno : String.valueOf(Funcoes.int_getCurrentYear()));

		EButton butGravar = (EButton) findViewById(R.id.dlgGuiaManual_butGravar);
		butGravar._setAutoResizeImgs(false);
		butGravar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Gravar();
			}
		});

		EButton butCancelar = (EButton) findViewById(R.id.dlgGuiaManual_butCancelar);
		butCancelar._setAutoResizeImgs(false);
		butCancelar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancelar reports the constructor's values, not the edited text, so a caller
				// keeps its old guide.
				Responde(false, mTipo, mNum, mAno, mATCode);
				dismiss();
			}
		});

		// The back key fires onCancel but not the Cancelar click, so it needs its own response
		// path.
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Responde(false, mTipo, mNum, mAno, mATCode);
			}
		});
	}

	public void setOnGuiaManualListener(onGuiaManualDialogListener listener) {
		mListener = listener;
	}

	private void Gravar() {
		String tipo = txtTipo.getText().toString().trim();
		String num = txtNumero.getText().toString().trim();
		String atcode = txtATCode.getText().toString().trim();
		String ano = txtAno.getText().toString().trim();

		if (tipo.length() == 0) {
			Falha("Tem que indicar o tipo da guia!");
			txtTipo.requestFocus();
			return;
		}
		// Only digits pass: "0012" is accepted as typed with its leading zeros, while "12A" or an
		// empty field fails.
		if (!num.matches("[0-9]+")) {
			Falha("Tem que indicar o número da guia!");
			txtNumero.requestFocus();
			return;
		}
		// Exactly four digits: "2025" passes, "25" or "02025" fails. The AT code is not checked
		// and may be empty.
		if (!ano.matches("[0-9]{4}")) {
			Falha("O ano da guia tem que ter 4 dígitos!");
			txtAno.requestFocus();
			return;
		}

		DB_Empresa dbe = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
		try {
			dbe.open();
			// Because the condition is NumRegisto>0, every row of ConfiguraExportVendedores gets
			// the same guide.
			dbe.Database().execSQL("Update ConfiguraExportVendedores Set LastGuiaTipo=?, LastGuiaNum=?, LastGuiaATDocCodeID=?, LastGuiaAno=? Where NumRegisto>?",
					new Object[] {tipo, num, atcode, ano, 0});
		} catch (Exception e) {
			e.printStackTrace();
			Falha("Não foi possível gravar a guia!\n" + e.getMessage());
			return;
		} finally {
			// Runs on success and on the error return, so the company database is always closed
			// here.
			FuncoesDB.DbEmp_Close(dbe);
		}

		// Reports the trimmed values that were saved, not the constructor's values.
		Responde(true, tipo, num, ano, atcode);
		dismiss();
	}

	private void Falha(String msg) {
		VibraSounds.Play_Fail(mctx);
		new Alert(mctx).ShowInfoAlert("Atenção", msg, "OK");
	}

	private void Responde(boolean guardada, String tipo, String num, String ano, String atcode) {
		if (mRespondeu) return;
		mRespondeu = true;
		if (mListener != null) mListener.onGuiaManual(guardada, tipo, num, ano, atcode);
	}
}
