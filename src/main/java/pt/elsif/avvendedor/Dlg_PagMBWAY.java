/*
 * Takes the payment split of a document, adds up the part to pay by MB WAY and, if that part is
 * positive, shows a dialog to request it from the customer's phone. Processa() is the entry point,
 * not show(), because it may report at once without showing anything. Each request runs in a
 * PedePagamento task that calls the service, stores an accepted transaction id and then either
 * reports success and closes the dialog or shows the error and lets the user try again.
 * mUltimaRecusa carries the last error into a later cancel, and Responde makes sure the listener
 * fires once.
 */
package pt.elsif.avvendedor;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * MB WAY payment of a document or receipt. Processa() looks at the payment methods chosen: only
 * those listed in ECU4_EPagamentos_Configura.Lista_PagaComo (codes split by ";" or ",") are paid
 * by MB WAY. Without any, it reports onPagamentoMBWAY_Alert(true, "", "") at once. Otherwise it
 * asks the customer's mobile number and asks the back office for the payment of their amount
 * (ServiceConnect.Pagamento_MBWAY). A transaction id reply is the payment: it is kept in
 * ECU4_EPagamentos_Transactions (the close of the document ties it to the document) and reported
 * as (true, id, ""). A refusal ("exp_") or a failure is shown and may be retried; Cancelar then
 * reports (false, "", the last refusal). The listener is called once.
 */
public class Dlg_PagMBWAY extends Dialog {

	private Context mctx;
	private String mTelemovel = "";
	private double mTotal = 0;
	private ArrayList<CTabFormasPagSelRec> mFormasPag;
	/**
	 * Set by Processa() and then used as the amount of every request and as the amount saved with
	 * the transaction.
	 */
	private double mValorMBWAY = 0;
	/**
	 * Holds the last failure text, empty until a request fails; Cancelar and the back key pass it
	 * to the listener.
	 */
	private String mUltimaRecusa = "";
	private boolean mRespondeu = false;

	private TextView txtValor;
	private ETextBox txtTelemovel;
	private TextView txtEstado;
	private EButton butPedir;

	public interface onPagamentoMBWAYListener {
		void onPagamentoMBWAY_Alert(boolean valido, String TransactionID, String ErrorMessage);
	}
	private onPagamentoMBWAYListener mListener = null;

	public Dlg_PagMBWAY(Context context, String telemovel, double total, ArrayList<CTabFormasPagSelRec> formasPag) {
		super(context);
		mctx = context;
		mTelemovel = telemovel == null ? "" : telemovel.trim();
		mTotal = total;
		mFormasPag = formasPag == null ? new ArrayList<CTabFormasPagSelRec>() : formasPag;

		setTitle("Pagamento MB WAY");
		setContentView(R.layout.dlg_pagmbway);
		setCanceledOnTouchOutside(false);

		txtValor = (TextView) findViewById(R.id.dlgPagMBWAY_txtValor);
		txtTelemovel = (ETextBox) findViewById(R.id.dlgPagMBWAY_txtTelemovel);
		txtTelemovel.setText(mTelemovel);
		txtEstado = (TextView) findViewById(R.id.dlgPagMBWAY_txtEstado);

		butPedir = (EButton) findViewById(R.id.dlgPagMBWAY_butPedir);
		butPedir._setAutoResizeImgs(false);
		butPedir.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String tel = txtTelemovel.getText().toString().trim();
				// Takes nine digits starting with 9: "912345678" passes, "+351912345678" or
				// "812345678" fails.
				if (!tel.matches("9[0-9]{8}")) {
					VibraSounds.Play_Fail(mctx);
					new Alert(mctx).ShowInfoAlert("Atenção", "Indique um número de telemóvel válido (9 dígitos)!", "OK");
					txtTelemovel.requestFocus();
					return;
				}
				// Each tap starts a new task; the button stays disabled while one is running.
				new PedePagamento(tel).execute();
			}
		});

		EButton butCancelar = (EButton) findViewById(R.id.dlgPagMBWAY_butCancelar);
		butCancelar._setAutoResizeImgs(false);
		butCancelar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Responde(false, "", mUltimaRecusa);
				dismiss();
			}
		});

		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Responde(false, "", mUltimaRecusa);
			}
		});
	}

	public void setOnPagMBWAYAlertListener(onPagamentoMBWAYListener listener) {
		mListener = listener;
	}

	/**
	 * Shows the dialog when part of the payment is by MB WAY; otherwise reports success with no
	 * transaction.
	 */
	public void Processa() {
		// Processa() resets the amount, so calling it again recomputes it from the payment list.
		String erro = "";
		mValorMBWAY = 0;
		DB_Empresa dbe = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
		try {
			dbe.open();
			String lista = "";
			Cursor c = dbe.Database().rawQuery("Select IfNull(Lista_PagaComo,'') as Lista_PagaComo from ECU4_EPagamentos_Configura Where Chave=''", null);
			if (c.moveToFirst()) lista = c.getString(c.getColumnIndex("Lista_PagaComo"));
			c.close();
			// Only positive amounts whose code is in the list count: with codes NU 10.00 and MBW
			// 15.50 and a list "MBW;CC", the sum is 15.50.
			for (CTabFormasPagSelRec rec : mFormasPag) {
				if (rec.getValor() > 0 && NaLista(lista, rec.getCodigo())) mValorMBWAY += rec.getValor();
			}
			// Rounded to cents before the test, so floating sums such as 0.1+0.2 compare and show
			// as 0.30.
			mValorMBWAY = Funcoes.double_Arredonda(mValorMBWAY, 2);
		} catch (Exception e) {
			e.printStackTrace();
			erro = "Não foi possível verificar as formas de pagamento MB WAY!\n" + e.getMessage();
		} finally {
			FuncoesDB.DbEmp_Close(dbe);
		}

		// A read failure reports false with the error text and never shows the dialog.
		if (erro.length() > 0) {
			Responde(false, "", erro);
			return;
		}
		// No MB WAY part means nothing to charge, so it reports success with an empty transaction
		// id and no dialog.
		if (mValorMBWAY <= 0) {
			Responde(true, "", "");
			return;
		}

		// The total line is added only when the MB WAY amount is less than the rounded total, that
		// is when other payment methods cover the rest.
		txtValor.setText("Valor a pagar por MB WAY: " + Funcoes.string_FDNum(mValorMBWAY, 2) + " €"
				+ (mValorMBWAY < Funcoes.double_Arredonda(mTotal, 2) ? "\n(Total: " + Funcoes.string_FDNum(mTotal, 2) + " €)" : ""));
		// The timeout note appears only when MainMod.MBWay_Timeout_Pagamento_Secs is positive.
		if (MainMod.MBWay_Timeout_Pagamento_Secs > 0)
			txtEstado.setText("O cliente terá " + MainMod.MBWay_Timeout_Pagamento_Secs + " segundos para aceitar o pagamento na aplicação MB WAY.");
		show();
	}

	/**
	 * Splits on ";" or ",", trims each piece and compares without case: list "CC; mbw ,NU" with
	 * code "MBW" gives true. A null or blank code gives false, and an empty list has no non-empty
	 * piece, so it also gives false.
	 */
	private static boolean NaLista(String lista, String codigo) {
		if (codigo == null || codigo.trim().length() == 0) return false;
		for (String c : lista.split("[;,]")) {
			if (c.trim().length() > 0 && c.trim().equalsIgnoreCase(codigo.trim())) return true;
		}
		return false;
	}

	private void Responde(boolean valido, String transactionID, String msg) {
		if (mRespondeu) return;
		mRespondeu = true;
		if (mListener != null) mListener.onPagamentoMBWAY_Alert(valido, transactionID, msg);
	}

	/**
	 * Asks the back office for the payment and waits for its answer (the customer accepting it in
	 * the MB WAY app, a refusal or the timeout).
	 */
	private class PedePagamento extends AsyncTask<Void, Void, String> {

		private String mTel;
		private String mErro = "";
		private ProgressDialog pg;

		PedePagamento(String tel) {
			mTel = tel;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Disabling the button stops a second request while the customer still has the first
			// one to answer.
			butPedir.setEnabled(false);
			pg = ProgressDialog.show(mctx, "Pagamento MB WAY", "Aguardando a confirmação do pagamento pelo cliente...", true);
		}

		@Override
		protected String doInBackground(Void... params) {
			// Passes the Activity when the context is one, and null otherwise.
			ServiceConnect svc = new ServiceConnect(mctx instanceof Activity ? (Activity) mctx : null, mctx, MainMod.WS_Service_ServerAddress);
			String resp = svc.Pagamento_MBWAY(mTel, mValorMBWAY);
			// A null reply is treated like an empty one and becomes the "no response" error below.
			resp = resp == null ? "" : resp.trim();
			if (resp.length() == 0) {
				mErro = "Não foi possível obter a resposta do servidor de pagamentos!";
				if (svc.lastErrorMsg != null && svc.lastErrorMsg.trim().length() > 0) mErro += "\n" + MainMod.FiltraMsgExcep(svc.lastErrorMsg);
				return "";
			}
			// Replies starting with "exp_" or "ex0_", in any case, count as a refusal; any other
			// non-empty reply is taken as the transaction id.
			if (resp.toLowerCase().startsWith("exp_") || resp.toLowerCase().startsWith("ex0_")) {
				mErro = "Pagamento MB WAY recusado: " + MainMod.FiltraMsgExcep(resp);
				return "";
			}

			// The row has empty Tipo, Numero and Ano because no document number exists yet; only
			// the id and the amount are known.
			DB_Empresa dbe = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
			try {
				dbe.open();
				ContentValues cv = new ContentValues();
				cv.put("Tipo", "");
				cv.put("Numero", "");
				cv.put("Ano", "");
				cv.put("TransactionID", resp);
				cv.put("Entidade", "");
				cv.put("Referencia", "");
				cv.put("Valor", mValorMBWAY);
				dbe.Database().insertOrThrow("ECU4_EPagamentos_Transactions", null, cv);
			} catch (Exception e) {
				e.printStackTrace();
				// An accepted payment that cannot be stored is returned as a failure with the id
				// in the message, so the dialog stays open and the listener is not told it
				// succeeded.
				mErro = "O pagamento MB WAY foi aceite (" + resp + ") mas não foi possível registá-lo!\n" + e.getMessage();
				return "";
			} finally {
				FuncoesDB.DbEmp_Close(dbe);
			}
			return resp;
		}

		@Override
		protected void onPostExecute(String transactionID) {
			super.onPostExecute(transactionID);
			// The progress dialog closes and the button is re-enabled on every outcome.
			pg.dismiss();
			butPedir.setEnabled(true);
			if (transactionID.length() > 0) {
				Responde(true, transactionID, "");
				dismiss();
				return;
			}
			// On failure the dialog stays open with the error shown, and the text is kept for a
			// later Cancelar.
			mUltimaRecusa = mErro;
			VibraSounds.Play_Fail(mctx);
			txtEstado.setText(mErro);
		}
	}
}
