/*
 * Processa starts a Verifica task. Its background step opens the company database and checks the
 * sale type, the receipt type, the receipt's payment methods and any customer that should replace
 * the generic one. It returns an error text, or "" when all checks pass. On the UI thread,
 * onPostExecute either reports that error or marks the receipt and calls Doc.ChangeClienteTipo,
 * listening for its progress. The final callback either undoes the mark or writes the customer
 * data. Termina is the single exit to the listener.
 */
package pt.elsif.avvendedor;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

/**
 * Turns an open simplified invoice (FS) over the legal limit into a credit-sale invoice plus its
 * receipt (J22). The closing screen has already copied the payment methods for the receipt
 * (Doc.CopiaPagaComoToRecFS). Processa() checks both types, marks the receipt of that type on the
 * document (Doc.setProcessaFSRecibo) and moves the document's open lines to the sale type (and,
 * for the generic customer, to the customer whose NIF was given, when there is one) with
 * Doc.ChangeClienteTipo; then the customer data given goes on the document's customer.
 * onFinished(true, "") means the document can be closed; onFinished(false, message) leaves the
 * type as it was.
 */
public class ProcessaFS {

	/**
	 * Shared with the caller and changed in place: receipt flag, type, customer and customer
	 * fields.
	 */
	private Doc m_documento;
	private Context m_ctx;
	/**
	 * Code of the customer already on the document; a NIF lookup that finds this same code does
	 * not count as a replacement.
	 */
	private String m_codCli = "";
	private String m_contribuinte = "";
	private String m_deferencia = "";
	private String m_nome = "";
	private String m_morada = "";
	private String m_local = "";
	private String m_codPostal = "";
	private String m_pais = "";
	private String m_tipoVenda = "";
	private String m_tipoRecibo = "";

	public interface onFinishedListener {
		void onFinished(boolean sucesso, String erro);
	}
	/**
	 * Called once per Processa, either from onPostExecute or from the document's final change
	 * callback.
	 */
	private onFinishedListener onFinished = null;

	public ProcessaFS(Doc documento, Context ctx, String codCli, String contribuinte, String deferencia, String nome,
			String morada, String local, String codPostal, String pais, String tipoVenda, String tipoRecibo) {
		m_documento = documento;
		m_ctx = ctx;
		// Every input is made non-null and trimmed, so the length and equals checks in the task
		// never meet null.
		m_codCli = Texto(codCli);
		m_contribuinte = Texto(contribuinte);
		m_deferencia = Texto(deferencia);
		m_nome = Texto(nome);
		m_morada = Texto(morada);
		m_local = Texto(local);
		m_codPostal = Texto(codPostal);
		m_pais = Texto(pais);
		m_tipoVenda = Texto(tipoVenda);
		m_tipoRecibo = Texto(tipoRecibo);
	}

	public void setOnFinishedListener(onFinishedListener listener) {
		onFinished = listener;
	}

	public void Processa() {
		// A new task is created on each call; AsyncTask requires execute to be called on the UI
		// thread.
		new Verifica().execute();
	}

	private void Termina(boolean sucesso, String erro) {
		// Without a listener the result is lost, but the document changes still happen.
		if (onFinished != null) onFinished.onFinished(sucesso, erro);
	}

	/**
	 * Loads and checks the two types and the customer to use, off the UI thread; then the
	 * document is moved to them.
	 */
	private class Verifica extends AsyncTask<Void, Void, String> {

		private ProgressDialog pg;
		private CTabTipoMov mTipoVenda = new CTabTipoMov();
		/**
		 * Stays null to keep the current customer; ChangeClienteTipo receives it as it is.
		 */
		private CTabClientes mNovoCliente = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Indeterminate; it is dismissed on every path, in onPostExecute or in the final
			// change callback.
			pg = ProgressDialog.show(m_ctx, "Aguarde por Favor!", "Convertendo a Fatura Simplificada", true);
		}

		@Override
		protected String doInBackground(Void... params) {
			// Checked before the database is opened, so this early return leaves nothing to close.
			if (m_documento.getTipoMov() == null || m_documento.getCliente() == null)
				return "O documento não está carregado!";

			DB_Empresa dbe = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
			try {
				dbe.open();

				// A failed load and an empty Codigo both count as a missing type.
				if (!mTipoVenda.LoadDB(dbe, m_tipoVenda) || mTipoVenda.Codigo.length() == 0)
					return "O tipo de movimento " + m_tipoVenda + " não existe!";
				if (mTipoVenda.TipoMovClassifica.equals("FS"))
					return "O tipo de movimento " + m_tipoVenda + " é de Fatura Simplificada!";
				// The invoice goes to the customer's account so that the receipt can settle it.
				if (!mTipoVenda.AfectaCli.equals("D+"))
					return "O tipo de movimento " + m_tipoVenda + " não é de venda a crédito!";

				CTabTipoMov tipoRec = new CTabTipoMov();
				if (!tipoRec.LoadDB(dbe, m_tipoRecibo) || tipoRec.Codigo.length() == 0)
					return "O tipo de movimento " + m_tipoRecibo + " não existe!";
				// A Recibo of 0 marks a type that cannot issue the receipt.
				if (tipoRec.Recibo == 0)
					return "O tipo de movimento " + m_tipoRecibo + " não é de recibo!";
				// Without these payment methods the close could not issue the receipt, so the
				// conversion stops here.
				if (m_documento.getPagaComoRecFS() == null || m_documento.getPagaComoRecFS().size() == 0)
					return "Não estão definidas as formas de pagamento do recibo!";

				// The generic customer is replaced by the customer of that NIF, when there is one.
				if (m_documento.getCliente().Diversos.equals("1") && m_contribuinte.length() > 0 && !m_contribuinte.equals("999999990")) {
					CTabClientes cli = new CTabClientes();
					// A lookup that finds nothing, or finds the current customer, leaves
					// mNovoCliente null.
					if (cli.LoadFromContrib(dbe, m_contribuinte) && !cli.Codigo.equals(m_codCli)) mNovoCliente = cli;
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Nothing on the document has changed yet, so a failure here leaves it as it was.
				return "Ocorreu um erro ao converter a Fatura Simplificada!\n" + e.getMessage();
			} finally {
				// Closes on every path, including the early returns inside the try.
				FuncoesDB.DbEmp_Close(dbe);
			}
			// The empty text tells onPostExecute that every check passed.
			return "";
		}

		@Override
		protected void onPostExecute(String erro) {
			super.onPostExecute(erro);
			// Any non-empty text is a failure, reported before the document is touched.
			if (erro.length() > 0) {
				pg.dismiss();
				Termina(false, erro);
				return;
			}

			// The close issues the receipt of this type for the invoice.
			m_documento.setProcessaFSRecibo(true, m_tipoRecibo);
			// The listener is attached before ChangeClienteTipo so that neither the progress calls
			// nor the final call are missed.
			m_documento.setOnChangeClienteTipoMovListener(new Doc.onChangeClienteTipoMovListener() {
				@Override
				public void onChangeClienteTipoMov(boolean terminou, boolean sucesso, String msg) {
					// Calls with terminou false only carry progress text for the dialog.
					if (!terminou) {
						pg.setMessage(msg);
						return;
					}
					// Detached so that later ChangeClienteTipo calls on this document do not run
					// this code again.
					m_documento.setOnChangeClienteTipoMovListener(null);
					pg.dismiss();
					// Success alone is not enough: the document's type must now also be the sale
					// type, otherwise the receipt mark is undone.
					if (!sucesso || !m_documento.getTipoMov().Codigo.equals(mTipoVenda.Codigo)) {
						m_documento.setProcessaFSRecibo(false, "");
						Termina(false, "Não foi possível alterar o tipo do documento para " + mTipoVenda.Codigo + "!\n" + msg);
						return;
					}
					// Written after the change, so the data lands on whichever customer the
					// document ended with.
					PoeDadosCliente();
					Termina(true, "");
				}
			});
			// With mNovoCliente null the customer is kept and only the type changes.
			m_documento.ChangeClienteTipo(m_ctx, mNovoCliente, mTipoVenda);
		}
	}

	/** The customer data given goes on the document's customer, which the invoice is issued to. */
	private void PoeDadosCliente() {
		// Every field is overwritten, even with empty values.
		CTabClientes cli = m_documento.getCliente();
		cli.Contribuinte = m_contribuinte;
		cli.Deferencia = m_deferencia;
		cli.Descricao = m_nome;
		cli.Morada = m_morada;
		cli.Local = m_local;
		cli.CodPost = m_codPostal;
		cli.Pais = m_pais;
	}

	private static String Texto(String s) {
		// For example, " 123 " becomes "123" and null becomes "".
		return s == null ? "" : s.trim();
	}
}
