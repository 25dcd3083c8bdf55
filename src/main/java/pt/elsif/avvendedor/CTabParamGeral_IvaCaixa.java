/*
 * Loads a ParamGeral_IvaCaixa row whose DataInicial compares less than or equal to the given date
 * string. The Context overload opens and closes the company database around the DB_Empresa
 * overload. Neither overload returns whether a row was found.
 */
package pt.elsif.avvendedor;

import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

public class CTabParamGeral_IvaCaixa implements Serializable {

	private static final long serialVersionUID = 520852032563200795L;

	int NumRegisto = 0;

	String DataInicial = "";

	String DataFinal = "";

	int NumMesesLiquidacao = 0;

	
	
	
	public void LoadDB( Context acontext, String _Data ) {
		DB_Empresa DBEmpresa;

		DBEmpresa = new DB_Empresa(acontext, MainMod.DB_EmpresaName);
		DBEmpresa.open();
		LoadDB(DBEmpresa, _Data);
		DBEmpresa.close();		
		
	}
	
	

	
	
	public void LoadDB( DB_Empresa DBEmpresa, String _Data ) {
		Cursor c;

		// With no ORDER BY, the database decides which of several matching rows comes first and
		// gets loaded.
		c = DBEmpresa.Database().rawQuery("Select * from ParamGeral_IvaCaixa Where DataInicial <=?", new String[] {_Data});
		if (c != null){

			if (c.moveToFirst())
				Funcoes.void_LoadCursor2Class(this, c);
			
			c.close();
		}
		
	}
	
	
}
