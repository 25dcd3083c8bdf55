/*
 * Loads a Utilizadores row into this object by code, on a connection it opens for this one call.
 */
package pt.elsif.avvendedor;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import java.io.Serializable;

/**
 * User record from Utilizadores, looked up by Codigo. It is handed to the listing screens in the
 * Intent, hence Serializable.
 */
public class CTabUtilizador implements Serializable {

	private static final long serialVersionUID = 4417930256301884321L;

	/**
	 * Opens and closes its own DB_Empresa. True only when a row with this Codigo exists;
	 * otherwise, or when the table is missing, the fields keep their previous values.
	 */
	public boolean LoadDB(Context acontext, String InputCodigo) {
		boolean BoolResult = false;
		DB_Empresa DBEmpresa = new DB_Empresa(acontext, MainMod.DB_EmpresaName);
		// Only android.database.SQLException is caught; after it the connection is still closed
		// and the result stays false.
		DBEmpresa.open();
		try {
			Cursor c = DBEmpresa.Database().rawQuery("Select * from Utilizadores Where Codigo=? ", new String[] {InputCodigo});
			if (c != null) {
				// Only the first matching row is copied.
				if (c.moveToFirst()) {
					Funcoes.void_LoadCursor2Class(this, c);
					BoolResult = true;
				}
				c.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		DBEmpresa.close();

		return BoolResult;
	}
}
