package pt.elsif.avvendedor;

import android.database.Cursor;

import java.io.Serializable;

/**
 * Classe responsavel por trabalhar com a tab ConfigEncModelos
 */

public class CTabConfigEncModelos implements Serializable {
	private static final long serialVersionUID = -6308804891729223882L;
	int NumRegisto                        = 0;  // NumRegisto oracle(AT) Inteiro(12) R True 
	String Codigo                         = ""; // Código Alfanumerico(20) R True 
	String Descricao                      = ""; // Descrição Alfanumerico(50)   True 
	int DiasVerMarca                      = 0;  // VerMarcaDiasAnt Inteiro(12)   True 
	int VePendentesDiasAnt                = 0;  // VePendentesDiasAnt Inteiro(12)   True 
	int VeGrelhaHoras                     = 0;  // VeGrelhaHoras Inteiro(12)   True 
	int PermiteCliDiv                     = 0;  // PermiteCliDiv Inteiro(12)   True 
	int NumMaxPedidosIntervalo            = 0;  // NumMaxPedidosIntervalo Inteiro(12)   True 
	int PropoeCliDiv                      = 0;  // Propõe cliente diverso Booleano(1)   True 
	int LancaTouch                        = 0;  // Modo Touch Booleano(1)   True 
	String TipoDef                        = ""; // TipoDef Alfanumerico(100)   True 
	int FTParc                            = 0;  // FTParc Inteiro(12)   True 
	String ListaPerTrab                   = ""; // ListaPerTrab Memo(0)   True 
	int IntervaloVerMarca                 = 0;  // IntervaloVerMarca Inteiro(12)   True 
	int EncerraDoc                        = 0;  // EncerraDoc Inteiro(12)   True 
	int MsgEncomendasPendentesFact        = 0;  // MsgEncomendasPendentesFact Inteiro(12)   True 
	int MsgEncomendasPendentesEnc         = 0;  // MsgEncomendasPendentesEnc Inteiro(12)   True 

	String DataSys                        = ""; // DataSys Data/Hora(0) R True 
	String Utilizador                     = ""; // Utilizador Alfanumerico(20) R True 
	/**
	 * Construtor
	 * 
	 */
	public CTabConfigEncModelos() {}
	

	/**
	 * Tabela ConfigEncModelos
	 * 
	 * carreg dados
	 * 
	 * @param  mDB        : base de dados
	 * @param  codigo     : Campo PK da tabela
	 * @return            : se encontrou ficha (booleano)
	 */		
	public boolean  LoadDB(DB_Empresa mDB, String codigo) {
		String[] strArgs = {codigo};
		
		boolean result = false;

					
			Cursor c=mDB.Database().rawQuery("Select * from ConfigEncModelos Where Codigo=? ", strArgs);
			if (c != null){
				if (c.moveToFirst()) {
					Funcoes.void_LoadCursor2Class(this, c);
					result = true;
				}
				c.close();
			}
			
		    
		    
		
		
		return result;
	} 	
	
	
	
	

}
