/*
 * Holds a Codigo and Descricao pair read from any table that has those two columns. The table name
 * is given on each call to _LoadDB, which fills the pair from the first row matching the code.
 */
package pt.elsif.avvendedor;

import android.database.Cursor;

import java.io.Serializable;

public class CTabDefault implements Serializable {

    private static final long serialVersionUID = 8292278774012873879L;
    String Codigo = "";
    String Descricao = "";

    /**
     * Tabela goes into the SQL text, while the Codigo parameter is bound. The parameter shadows
     * the field, hence this.Codigo. Returns false on no match, leaving earlier values in place.
     */
    public boolean _LoadDB(DB_Empresa mDbe, String Tabela, String Codigo) {
        String SQL;
        Cursor mCursor;
        boolean blnOK = false;
        SQL = "Select * from " + Tabela + " Where Codigo=? ";
        mCursor = mDbe.Database().rawQuery(SQL, new String[]{Codigo});
        if (null != mCursor) {
            if (mCursor.moveToFirst()) {
                this.Codigo = mCursor.getString(mCursor.getColumnIndex("Codigo"));
                this.Descricao = mCursor.getString(mCursor.getColumnIndex("Descricao"));
                blnOK = true;
            }
            mCursor.close();
        }
        return blnOK;
    }
}
