package pt.elsif.avvendedor;

import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

/**
 * Classe responsavel por suportar a tab TabCAE da base de dados 
 */


public class CTabCAE  implements Serializable {
	
	private static final long serialVersionUID = 2712728511241007671L;
	
	  //========================================================================
	  //===========================  D e c l a r a c o e s ======================
	  //========================================================================
	  
	
      int  NumRegisto               = 0;          // NumRegisto oracle(AT) Inteiro(4) R True 
      String Codigo                 = "";         // Código Alfanumerico(5)  PK True 
      String Descricao              = "";         // Descrição Alfanumerico(300) R True 
      int      CAEPrinc                 = 0;          // CAEPrinc Booleano(1) R True 
      String DataSys                = "";         // DataSys Data/Hora(0) R True 
      String Utilizador             = "";         // Utilizador Alfanumerico(20) R True 


  public CTabCAE() {}


  
  	   //========================================================================
       //===========================  M e t o d o s ==============================
       //========================================================================
  
  
	/**
	 * Tabela CAE
	 * 
	 * Carregar da base de dados
	 * 
	 * @param  cn         : contexto
	 * @param  Codigo     : Campo PK da tabela
	 * @return            : se encontrou ficha (booleano)
	 */
	public boolean  LoadDB(Context cn, String Codigo) {
		boolean Result = false;
		
		DB_Empresa mDB = new DB_Empresa(cn, MainMod.DB_EmpresaName);
		mDB.open();
		// load customer Data
		String[] strArgs = {Codigo};
		
		// Codigo is bound as a parameter, so quotes in the code need no escaping.
		Cursor c=mDB.Database().rawQuery("Select * from TabCAE Where Codigo=? ", strArgs);
		if (c != null){
			if (c.moveToFirst()) {
				Funcoes.void_LoadCursor2Class(this, c);
				Result = true;
			}
			c.close();
		}

		mDB.close();

		return Result;
	}
  
  
  
  
}
