/*
 * Holds one TabIva row, selected by its Codigo column, as package-visible fields that start empty
 * or zero. The Context overload opens a DB_Empresa named by MainMod.DB_EmpresaName, calls the
 * DB_Empresa overload and closes the database afterwards. A caller that already holds an open
 * database can call the second overload directly and avoid a second open.
 */
package pt.elsif.avvendedor;

import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

public class CTabIva implements Serializable {

	private static final long serialVersionUID = -328107655836063025L;

	int NumRegisto = 0;

	String Codigo = "";

	String Descricao = "";

	double Taxa = 0;

	String Zona = "";

	int Incluido = 0;

	String CompraVenda = "";

	String Utilizador = "";

	String DataSys = "";

	String IvaServicos = "";

	String IvaPortes = "";

	double TaxaInerente = 0;

	String Situacao = "";
	
	String Saft_TipoImpostoDescricao = "";
	
	String Saft_TipoTaxa = "";
	
	String Saft_TipoTaxaDescricao = "";

	String Saft_TipoImposto = "";

	String Saft_TaxCountryRegion = "";

	String Saft_TaxExpirationDate = "";

	String Saft_TaxType = "";

	String Saft_TaxCode = "";

	String Saft_Description = "";

	String Saft_TaxExemptionReason = "";

	String Equivalencia = "";

	String ELSIF = "";

	String MotivoIseIva = "";
	


	public boolean LoadDB( Context acontext,String InputCodigo) {
		DB_Empresa DBEmpresa;
		boolean BoolResult = false;;

		DBEmpresa = new DB_Empresa(acontext, MainMod.DB_EmpresaName);
		DBEmpresa.open();
		BoolResult = LoadDB(DBEmpresa, InputCodigo);
		DBEmpresa.close();		
		
		return BoolResult;
	}
	
	

	
	
	public boolean LoadDB( DB_Empresa DBEmpresa, String InputCodigo ) {
		Cursor c;
		boolean BoolResult = false;;

		c = DBEmpresa.Database().rawQuery("Select * from TabIva Where Codigo=? ", new String[] {InputCodigo});
		if (c != null){
			BoolResult = true;

			// Only the first matching row reaches Funcoes.void_LoadCursor2Class. With no match the
			// fields keep whatever they held and the method returns false. The cursor is closed in
			// both cases.
			if (c.moveToFirst())
				Funcoes.void_LoadCursor2Class(this, c);
			else
				BoolResult = false;
			
			c.close();
		}
		
		return BoolResult;
	}
	
}
