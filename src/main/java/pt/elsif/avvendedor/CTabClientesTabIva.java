package pt.elsif.avvendedor;

import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

/**
 * Classe responsavel por suportar a tab ClientesTabIVA da base de dados 
 */

public class CTabClientesTabIva implements Serializable {
	//------ Campos da aplicacao ------------
	
	
	private static final long serialVersionUID = 4706758253924601940L;
	
	int NumRegisto                         = 0;   // NumRegisto oracle(AT) Inteiro(4) R True 
	String Cliente                         = "";  // CTabClientes Alfanumerico(20)  PK True 
	String TabIva                          = "";  // TabIva Alfanumerico(10)  PK True 
	String TabIvaEquivalente               = "";  // TabIvaEquivalente Alfanumerico(10)   True 
	String Utilizador                      = "";  // Utilizador Alfanumerico(20) R True 
	String DataSys                         = "";  // DataSys Data/Hora(0) R True 
	
		
		/**
		 * Construtor
		 * 
		 */
		public CTabClientesTabIva() {
			

		}
		
		
		
		
		
		//
		//========================================================================
		//===========================  M e t o d o s =============================
		//========================================================================
		
		
			
		/**
		 * Carregar
		 * 
		 * @return            : se encontrou ficha (booleano)
		 */		
		public boolean  LoadDB(Context cn, String cliente, String tabiva ) {
			DB_Empresa mDB = new DB_Empresa(cn, MainMod.DB_EmpresaName); 
			mDB.open();
			
			boolean result = false;

			    // Argument order must follow the placeholders: client first, then VAT table.
			    String[] strArgs = {cliente, tabiva};
							
				Cursor c=mDB.Database().rawQuery("Select * from ClientesTabIVA Where CTabClientes=?  and TabIva=? ", strArgs);
				if (c != null){
					if (c.moveToFirst()) {
						Funcoes.void_LoadCursor2Class(this, c);
						result = true;
					}
					c.close();
				}
				
			    
			    
			
			mDB.close();
			
			return result;
		} 				

}
