/*
 * Looks up one HistoricoObs row whose Codigo column equals the value passed as Nipc and loads it
 * into this object. The Context overload opens a DB_Empresa on MainMod.DB_EmpresaName, delegates
 * to the DB_Empresa overload and closes it again. Both overloads return true only when the query
 * returned at least one row.
 */
package pt.elsif.avvendedor;

import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

public class CTabHistObs implements Serializable {

	private static final long serialVersionUID = -6253905172963555166L;

	int NumRegisto = 0;

	String Codigo = "";

	String Observa = "";


	
	
	
	public boolean LoadDB( DB_Empresa DBEmpresa, String Nipc ) {
		Cursor c;
		boolean BoolResult = false;;

		c = DBEmpresa.Database().rawQuery("Select * from HistoricoObs Where Codigo=? ", new String[] {Nipc});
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
