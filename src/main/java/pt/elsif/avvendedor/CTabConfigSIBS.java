package pt.elsif.avvendedor;

import android.database.Cursor;

import java.io.Serializable;

/**
 * Classe responsavel por suportar a tab ConfigSIBS da base de dados 
 */

public class CTabConfigSIBS  implements Serializable {
	
	private static final long serialVersionUID = 8110764732296851616L;
	
	 //========================================================================
	//===========================  D e c l a r a c o e s ======================
	//========================================================================
	
	      int  NumRegisto               = 0;           // NumRegisto oracle(AT) Inteiro(12) R True 
	      String Entidade               = "";          // Entidade Alfanumerico(10)   True 
	      String SubEntidade            = "";          // SubEntidade Alfanumerico(10)   True 
	      int  CortaNumero              = 0;           // CortaNumero Inteiro(12)   True 
	      /**
	       * CortaAno starts at 2 rather than 0, and that value is kept when ConfigSIBS has no row.
	       */
	      int  CortaAno                 = 2;           // CortaAno Inteiro(12)   True 
	      String DataSys                = "";          // DataSys Data/Hora(0) R True 
	      


  public CTabConfigSIBS() {

  }


  
		//========================================================================
		//===========================  M e t o d o s =============================
		//========================================================================
		
		
		/**
		 * Tabela ConfigSIBS
		 * 
		 * Carregar da base de dados
		 * 
		 * @param  mDB        : base de dados
		 * @return            : se encontrou ficha (booleano)
		 */		
		public boolean  LoadDB(DB_Empresa mDB) {
			boolean Result = false;
					
				Cursor c=mDB.Database().rawQuery("Select * from ConfigSIBS", null);
				if (c != null){
					if (c.moveToFirst()) {
						Funcoes.void_LoadCursor2Class(this, c);
						Result = true;
					}
					c.close();
				}			    
							
			return Result;
		} 	
		
  
}
