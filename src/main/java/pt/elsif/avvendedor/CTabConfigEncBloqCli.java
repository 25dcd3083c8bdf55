package pt.elsif.avvendedor;

import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

/**
 * Classe responsavel por suportar a tab ConfigEncBloqCli da base de dados 
 */

public class CTabConfigEncBloqCli implements Serializable {
	
	private static final long serialVersionUID = -3675662883382442418L;
	
	int NumRegisto        = 0;   // NumRegisto oracle(AT) Inteiro(12) R True 
	String Cliente        = "";  // CTabClientes Alfanumerico(20) R True 
	String ObsBloqueio    = "";  // Obs.Bloqueio Memo(0)   True 

		
		/**
		 * Construtor
		 * 
		 */
		public CTabConfigEncBloqCli() {
			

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
		public boolean  LoadDB(Context cn, String cliente) {
			DB_Empresa mDB = new DB_Empresa(cn, MainMod.DB_EmpresaName); 
			mDB.open();
			
			boolean result = false;

			    String[] strArgs = {cliente};
							
				Cursor c=mDB.Database().rawQuery("Select * from ConfigEncBloqCli Where CTabClientes=? ", strArgs);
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
