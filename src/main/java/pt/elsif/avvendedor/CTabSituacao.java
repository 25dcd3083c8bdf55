/*
 * Loads one TabSituacao row, looked up by Codigo, into this object's fields through
 * Funcoes.void_LoadCursor2Class. LoadDB returns true only if the row exists; otherwise it leaves
 * the fields unchanged. The Context overload opens its own connection to MainMod.DB_EmpresaName
 * around the lookup and closes it afterwards, while the other overload uses a DB_Empresa that is
 * already open.
 */
package pt.elsif.avvendedor;

import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

public class CTabSituacao implements Serializable {
    private static final long serialVersionUID = 3159796340147862803L;

    int NumRegisto = 0;

    String Codigo = "";
    String Descricao = "";
    int Movimenta = 0;
    String Utilizador = "";
    String DataSys = "";
    String NotaBloqueio = "";
    String Observa = "";

    public boolean LoadDB(Context PToContext, String PToCodigo) {
        DB_Empresa DBEmp = new DB_Empresa(PToContext, MainMod.DB_EmpresaName);
        DBEmp.open();

        boolean ArResult = LoadDB(DBEmp, PToCodigo);

        DBEmp.close();

        return ArResult;
    }

    public boolean LoadDB(DB_Empresa DBEmp, String PToCodigo) {
        boolean ArresultTmp = false;

        String[] targs = new String[1];

        targs[0] = PToCodigo;

        Cursor cursor = DBEmp.Database().rawQuery("Select * from TabSituacao Where Codigo=? ", targs);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                Funcoes.void_LoadCursor2Class(this, cursor);
                ArresultTmp = true;
            }

            cursor.close();
        }

        return ArresultTmp;
    }

}
