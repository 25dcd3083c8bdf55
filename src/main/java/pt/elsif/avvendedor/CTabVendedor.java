/*
 * Holds a salesman's Codigo and Descricao, which LoadDB fills from the TabVendedor row with that
 * code.
 */
package pt.elsif.avvendedor;

import android.database.Cursor;

import java.io.Serializable;

/**
 * Salesman record from TabVendedor, looked up by Codigo.
 */
public class CTabVendedor implements Serializable {

	private static final long serialVersionUID = -5137723087262113458L;

	String Codigo = "";

	String Descricao = "";

	/**
	 * True only when a row with this Codigo exists. Otherwise the fields keep their previous
	 * values. The connection belongs to the caller and stays open.
	 */
	public boolean LoadDB(DB_Empresa DBEmpresa, String InputCodigo) {
		boolean BoolResult = false;
		Cursor c = DBEmpresa.Database().rawQuery("Select * from TabVendedor Where Codigo=? ", new String[] {InputCodigo});
		if (c != null) {
			// Only the first row is copied. With none, BoolResult stays false and Codigo and
			// Descricao keep what they held, "" on a new object.
			if (c.moveToFirst()) {
				Funcoes.void_LoadCursor2Class(this, c);
				BoolResult = true;
			}
			c.close();
		}

		return BoolResult;
	}
}
