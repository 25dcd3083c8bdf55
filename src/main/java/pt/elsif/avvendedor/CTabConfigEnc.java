package pt.elsif.avvendedor;

import android.database.Cursor;

import java.io.Serializable;

/**
 * Classe responsavel por suportar a tab ConfigEnc da base de dados 
 */


public class CTabConfigEnc  implements Serializable {
	
	private static final long serialVersionUID = 7640654594172100787L;

	//========================================================================
	//===========================  D e c l a r a c o e s ======================
	//========================================================================

	
		  int  NumRegisto               = 0;          // NumRegisto oracle(AT) Inteiro(12) R True 
	      String ModeloDefault          = "";         // ModeloDefault Alfanumerico(20)   True 
	      int  IntervaloVerPendentes    = 0;          // IntervaloVerPendentes Inteiro(12)   True 
	      int  MinAntesHoraEntrega      = 0;          // MinAntesHoraEntrega Inteiro(12)   True 
	      String ListaUtilAvisos        = "";         // ListaUtilAvisos Memo(0)   True 
	      int  NumMinutosConsideraCozinha = 0;        // Num. Minutos de indicação 'Na cozinha' Inteiro(12)   True 
	      int  EliminaDocEliminaSatizfaz  = 0;        // Elimina doc. na opção para satisfazer Booleano(1)   True 

  public CTabConfigEnc() {}


  
		//========================================================================
		//===========================  M e t o d o s =============================
		//========================================================================
		
		
		/**
		 * Carregar da base de dados
		 * 
		 * @param  mDB        : base de dados
		 * @return            : se encontrou ficha (booleano)
		 */		
		public boolean  LoadDB(DB_Empresa mDB) {
			boolean Result = false;
			

						
				Cursor c=mDB.Database().rawQuery("Select * from ConfigEnc ", null);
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
