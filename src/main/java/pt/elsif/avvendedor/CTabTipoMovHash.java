/*
 * Loads the TipoMovHash row for a movement type and year (last hash, date and number) into this
 * object's fields through Funcoes.void_LoadCursor2Class. It opens and closes its own connection to
 * MainMod.DB_EmpresaName. Nothing is returned, so when no row matches the fields just keep their
 * previous values.
 */
package pt.elsif.avvendedor;

import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

public class CTabTipoMovHash implements Serializable {
    private static final long serialVersionUID = -2877297998118575081L;

    int NumRegisto = 0;

    String Tipo = "";
    String Ano = "";
    String UltHash = "";
    String UltData = "";
    String UltNum = "";

    public void LoadDB(Context PToContext, String PToTipo, String PToAno) {
        DB_Empresa DBEmp = new DB_Empresa(PToContext, MainMod.DB_EmpresaName);
        DBEmp.open();

        String[] targs = new String[2];

        targs[0] = PToTipo;
        targs[1] = PToAno;

        Cursor cursor = DBEmp.Database().rawQuery("Select * from TipoMovHash Where Tipo=? and Ano=? ", targs);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                Funcoes.void_LoadCursor2Class(this, cursor);
            }
            cursor.close();
        }
        DBEmp.close();
    }
}
