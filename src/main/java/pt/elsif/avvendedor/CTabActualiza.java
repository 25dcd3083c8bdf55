package pt.elsif.avvendedor;

import android.database.Cursor;

import java.io.Serializable;

/**
 * Programa para contolar as actualizacoes da BD
 * 
 *
 */
public class CTabActualiza implements Serializable {


	private static final long serialVersionUID = 8414285578832068141L;
	
      int   NumRegisto             = 0;                   // NumRegisto oracle(AT) Inteiro(12) R True 
      String Versao                = "";                  // Versao Alfanumerico(50)   True 

    public CTabActualiza() {

    }


    /**
     * Copies only the first row of Actualiza into the fields. With an empty table the fields keep
     * 0 and "". The caller owns opening and closing mDB_Empresa.
     */
    public void  LoadDB(DB_Empresa mDB_Empresa) {
    	// load customer Data
    	Cursor c=mDB_Empresa.Database().rawQuery("Select * from Actualiza ", null);
		if (c != null){
			if  (c.moveToFirst()) {
				Funcoes.void_LoadCursor2Class(this, c);
			}
			c.close();
		}

    }



}
