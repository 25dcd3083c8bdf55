/*
 * Loads one PagaComo row, matched on Codigo, into this object. The Context overload opens and
 * closes the company database around the DB_Empresa overload. Both overloads report true only when
 * a row was found.
 */
package pt.elsif.avvendedor;

import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

public class CTabPagaComo implements Serializable {

	private static final long serialVersionUID = 3623996625428311997L;

	int NumRegisto = 0;

	String Codigo = "";

	String Descricao = "";

	String Utilizador = "";

	String DataSys = "";

	/**
	 * Foto alone starts as null rather than an empty value, so it remains null when no row is
	 * loaded.
	 */
	byte[] Foto = null;

	String ClassificaSaft = "";

	int Reembolso = 0;

	
	
	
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

		c = DBEmpresa.Database().rawQuery("Select * from PagaComo Where Codigo=? ", new String[] {Nipc});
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
