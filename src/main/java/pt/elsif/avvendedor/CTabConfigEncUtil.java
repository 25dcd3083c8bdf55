package pt.elsif.avvendedor;

import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

/**
 * Classe responsavel por suportar a tab ConfigEncUtil da base de dados 
 */

public class CTabConfigEncUtil implements Serializable {
	//------ Campos da aplicacao ------------
	
	
	private static final long serialVersionUID = 6024364694605492466L;

	int NumRegisto                         = 0;   // NumRegisto oracle(AT) Inteiro(4) R True 
	String Utilizador                      = "";  // Utilizador Alfanumerico(20)   True 
	String Modelo                          = "";  // Modelo Alfanumerico(20)   True 

		
		/**
		 * Construtor
		 * 
		 */
		public CTabConfigEncUtil() {
			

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
		public boolean  LoadDB(Context cn, String utilizador) {
			DB_Empresa mDB = new DB_Empresa(cn, MainMod.DB_EmpresaName); 
			mDB.open();
			
			boolean result = false;

			    String[] strArgs = {utilizador};
							
				Cursor c=mDB.Database().rawQuery("Select * from ConfigEncUtil Where Utilizador=? ", strArgs);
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
