/*
 * Loads one TabPostal row into this object by matching its Codigo column against the argument
 * named Nipc. The Context overload opens a DB_Empresa on MainMod.DB_EmpresaName, delegates, closes
 * it again and returns the same result.
 */
package pt.elsif.avvendedor;

import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

public class CTabPostal implements Serializable{

	private static final long serialVersionUID = -5223294415408566598L;
	
	int NumRegisto = 0;

	String Codigo = "";

	String Descricao = "";

	String Utilizador = "";

	String DataSys = "";

	String Rua = "";

	String Distrito = "";

	
	
	
	public boolean LoadDB( Context acontext,String Nipc ) {
		DB_Empresa DBEmpresa;
		boolean BoolResult = false;;

		DBEmpresa = new DB_Empresa(acontext, MainMod.DB_EmpresaName);
		DBEmpresa.open();
		BoolResult = LoadDB(DBEmpresa, Nipc);
		DBEmpresa.close();		
		
		return BoolResult;
	}
	
	
	
	
	public boolean LoadDB( DB_Empresa DBEmpresa, String Nipc ) {
		Cursor c;
		boolean BoolResult = false;;

		c = DBEmpresa.Database().rawQuery("Select * from TabPostal Where Codigo=? ", new String[] {Nipc});
		// BoolResult turns true as soon as a cursor exists and drops back to false when it holds
		// no rows, so true means a row was loaded.
		if (c != null){
			BoolResult = true;

			if (c.moveToFirst())
				Funcoes.void_LoadCursor2Class(this, c);
			else
				BoolResult = false;
			
			c.close();
		}
		
		return BoolResult;
	}
}
