/*
 * Converts a scanned or typed code into a product code. Converte starts an AsyncTask whose
 * doInBackground tries the lookups through Existe on the caller's connection, and onPostExecute
 * hands the result to the listener. The listener should be set before Converte, and mDbe must stay
 * open until the result arrives.
 */
package pt.elsif.avvendedor;

import android.database.Cursor;
import android.database.SQLException;
import android.os.AsyncTask;

/**
 * Turns a scanned or typed code into a product code, off the main thread. The code is kept when
 * it is already a product's Codigo; otherwise it is looked up, in this order, as a barcode
 * (ProdutosCodigosBarras.CodigoBarras), as an alternative code of a product's lot
 * (ProdutosChaves.CodigoAlt) and as an equivalent code (ProdutosEquivalentes.CodigoEquivalente).
 * A code found nowhere is handed back as it was, so the caller's lookup (and the cuts of weighed
 * articles' barcodes) still sees it.
 */
public class ConverteCodigoProduto {
	// INTERFACES
	public interface onTerminouListener {
		public void onTerminou(String codigo);
	}

	private DB_Empresa mDbe;
	private String m_codigo;
	private onTerminouListener onTerminou = null;

	public ConverteCodigoProduto(DB_Empresa dbe, String codigo) {
		mDbe = dbe;
		m_codigo = codigo;
	}

	public void setOnTerminouListener(onTerminouListener listener) {
		onTerminou = listener;
	}

	/**
	 * Starts the conversion; the listener gets the product code on the main thread.
	 */
	public void Converte() {
		// Each call creates a new AsyncTask, since one task runs only once. The code converted is
		// always the one given to the constructor.
		new Converter().execute(m_codigo);
	}

	private class Converter extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			String codigo = params[0];
			if (Existe("Select Codigo from Produtos Where Codigo=?", codigo) != null)
				return codigo;
			// For example, "5601234567893", which is not a product Codigo but is a barcode of
			// product "P1", gives "P1". The first table that finds the code wins.
			String rlt = Existe("Select Codigo from ProdutosCodigosBarras Where CodigoBarras=?", codigo);
			if (rlt == null)
				rlt = Existe("Select Codigo from ProdutosChaves Where CodigoAlt=?", codigo);
			if (rlt == null)
				rlt = Existe("Select Codigo from ProdutosEquivalentes Where CodigoEquivalente=?", codigo);
			return rlt == null ? codigo : rlt;
		}

		@Override
		protected void onPostExecute(String result) {
			if (onTerminou != null)
				onTerminou.onTerminou(result);
			super.onPostExecute(result);
		}
	}

	/**
	 * The Codigo of the first row the query finds for the code, or null. A company database
	 * without that table or column finds nothing there.
	 */
	private String Existe(String sql, String codigo) {
		String rlt = null;
		try {
			Cursor c = mDbe.Database().rawQuery(sql, new String[] {codigo});
			if (c != null) {
				if (c.moveToFirst())
					rlt = c.getString(c.getColumnIndex("Codigo"));
				c.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return rlt;
	}
}
