/*
 * Loads a TabMotivosIseIva row into this object, matching the Codigo column against the value
 * passed as Nipc. The Context overload wraps the DB_Empresa overload with its own open and close
 * of the company database.
 */
package pt.elsif.avvendedor;

import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

public class CTabMotivoIseIva implements Serializable {

	private static final long serialVersionUID = -2594395759279373275L;

	int NumRegisto = 0;

	String Codigo = "";

	String Mencao = "";

	String MotivoOficial = "";

	String Norma = "";

	String DataSys = "";

	String Utilizador = "";

	
	
	
	public boolean LoadDB( DB_Empresa DBEmpresa, String Nipc ) {
		Cursor c;
		boolean BoolResult = false;;

		c = DBEmpresa.Database().rawQuery("Select * from TabMotivosIseIva Where Codigo=? ", new String[] {Nipc});
		if (c != null){
			BoolResult = true;

			// A lookup that finds no row returns false and leaves every field at its prior value.
			if (c.moveToFirst())
				Funcoes.void_LoadCursor2Class(this, c);
			else
				BoolResult = false;
			
			c.close();
		}
		
		return BoolResult;
	}
	
	public boolean LoadDB( Context acontext,String Nipc ) {
		DB_Empresa DBEmpresa;
		boolean BoolResult = false;;

		DBEmpresa = new DB_Empresa(acontext, MainMod.DB_EmpresaName);
		DBEmpresa.open();
		BoolResult = LoadDB(DBEmpresa, Nipc);
		DBEmpresa.close();		
		
		return BoolResult;
	}

}
