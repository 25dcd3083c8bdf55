package pt.elsif.avvendedor;

import android.content.Context;
import android.database.Cursor;

/**
 * Classe responsavel por suportar a tab ClientesMoradas da base de dados 
 */

public class CTabClientesMoradas {
	//------ Campos da aplicacao ------------
	   
	

		
	  int NumRegisto                = 0; // NumRegisto oracle(AT)  Inteiro(12) R True 
	  String Cliente                 = ""; // Cliente Alfanumerico(30)  PK True 
	  String Codigo                  = ""; // Codigo Alfanumerico(15)  PK True 
	  String Descricao               = ""; // Descrição Alfanumerico(100) R True 
	  String Deferencia              = ""; // Deferencia Alfanumerico(50)   True 
	  String Morada                  = ""; // Morada Alfanumerico(50)   True 
	  String Local                   = ""; // Local Alfanumerico(50)   True 
	  String CodPost                 = ""; // CodPost Alfanumerico(8)   True 
	  String Telefone                = ""; // Telefone Alfanumerico(20)   True 
	  String Fax                     = ""; // Fax Alfanumerico(20)   True 
	  String Utilizador              = ""; // Utilizador Alfanumerico(20) R True 
	  String DataSys                 = ""; // DataSys Data/Hora(0) R True 
	  String Observa                 = ""; // Observações Memo(0)   True 
	  String Telemovel               = ""; // Telemovel Alfanumerico(20)   True 
	  String Rua                     = ""; // Rua Alfanumerico(400)   True 
	  String Policia                 = ""; // Policia Alfanumerico(100)   True 
	  String Latitude                = ""; // Latitude Alfanumerico(20)   True 
	  String Longitude               = ""; // Longitude Alfanumerico(20)   True 
	  String Altitude                = ""; // Altitude Alfanumerico(20)   True 
	  String TipoMorada              = ""; // Tipo de Morada Alfanumerico(20)   True 
	

		/**
		 * Construtor
		 * 
		 */
		public CTabClientesMoradas() {
			

		}
		


		
		//
		//========================================================================
		//===========================  M e t o d o s =============================
		//========================================================================

			
		/**
		 * Carregar 
		 * @param  cn         : contexto
		 * @param  cliente    : Cliente
		 * @param  codigo     : Codigo de Morada
		 * @param  tipoMorada : Tipo de Morada
		 * @return            : se encontrou ficha (booleano)
		 */		
		public boolean  LoadDB(Context cn, String cliente, String codigo ,String tipoMorada) {
			DB_Empresa mDB = new DB_Empresa(cn, MainMod.DB_EmpresaName); 
			mDB.open();
			
			// load customer Data
			String[] strArgs = {cliente, codigo, tipoMorada};
			boolean Result = false;
			Cursor c=mDB.Database().rawQuery("Select * from ClientesMoradas Where Cliente=? and Codigo=? and TipoMorada=?", strArgs);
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
