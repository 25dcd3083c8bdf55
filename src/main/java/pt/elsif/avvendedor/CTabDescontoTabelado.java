/*
 * Holds one row of TabDescontosTabelados, looked up by Codigo. The Context overload opens its own
 * DB_Empresa on MainMod.DB_EmpresaName, delegates to the DB_Empresa overload and then closes it.
 * The DB_Empresa overload works on a connection the caller has already opened and leaves it open.
 */
package pt.elsif.avvendedor;

import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

public class CTabDescontoTabelado implements Serializable {
    private static final long serialVersionUID = 3978848540223124455L;

    int NumRegisto = 0;
    String Codigo = "";
    String Descricao = "";
    double Desconto1 = 0;
    double Desconto2 = 0;
    double Desconto3 = 0;

    String Utilizador = "";
    String DataSys = "";

    public boolean LoadDB(Context ctx, String Codigo) {
        DB_Empresa mDbe;
        boolean blnOK;
        mDbe = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
        mDbe.open();
        blnOK = LoadDB(mDbe, Codigo);
        mDbe.close();
        return blnOK;
    }

    /**
     * Returns true only when a row matches; the first matching row and this object then go to
     * Funcoes.void_LoadCursor2Class. On no match the fields keep their previous values.
     */
    public boolean LoadDB(DB_Empresa mDbe, String Codigo) {
        String SQL;
        boolean blnOK = false;
        Cursor mCursor;
        SQL = "Select * from TabDescontosTabelados Where Codigo=? ";
        mCursor = mDbe.Database().rawQuery(SQL, new String[]{Codigo});
        if (null != mCursor) {
            if (mCursor.moveToFirst()) {
                Funcoes.void_LoadCursor2Class(this, mCursor);
                blnOK = true;
            }
            mCursor.close();
        }
        return blnOK;
    }
}
