/*
 * Holds the single row of the ConfiguraExportVendedores table and turns its movement-type codes
 * into an SQL filter. LoadDB fills the fields from the first row the query returns. sqlTiposMov
 * then reads those fields, so until LoadDB has run every field is empty and the filter falls back
 * to matching an empty column. The class is Serializable, so a loaded copy can be passed along
 * whole.
 */
package pt.elsif.avvendedor;

import android.database.Cursor;

import java.io.Serializable;

public class CTabConfiguraExportVendedores implements Serializable {
    private static final long serialVersionUID = -5885534798267508922L;

    String Vendedor = "";

    String ChaveEquipamento = "";
    String Localizacao = "";
    /**
     * sqlTiposMov ORs together these eight sale codes from VendaPronto to DVendaCreditoB, plus
     * GuiaRemessa and DocConf; the other text fields such as CredCli, CredCliB and Encomenda play
     * no part in it.
     */
    String VendaPronto = "";
    String VendaProntoB = "";
    String VendaCredito = "";
    String VendaCreditoB = "";
    String DVendaPronto = "";
    String DVendaProntoB = "";
    String DVendaCredito = "";
    String DVendaCreditoB = "";
    String GuiaRemessa = "";
    String CredCli = "";
    String CredCliB = "";
    String DescPP = "";
    String Encomenda = "";
    String UtilAssoc = "";
    int BloqMovDepoisTransf = 0;

    String DataUltExport = "";
    String HoraUltExport = "";

    String LastGuiaTipo = "";
    String LastGuiaNum = "";
    String LastGuiaAno = "";
    String LastGuiaATDocCodeID = "";

    String DataAltIva = "";

    String DocConf = "";

    String ClienteGuia = "";
    String TipoGuia = "";

    int AcessoFichaCliente = 0;

    int EliFacturas = 0;
    int EliRecibos = 0;
    int EliEncomendas = 0;
    String PwdTaloesProdutos = "";

    /**
     * The query has no WHERE clause and only the first row is used: that row and this object are
     * passed to Funcoes.void_LoadCursor2Class. On an empty table the fields keep their defaults,
     * and the cursor is closed in both cases.
     */
    public void LoadDB(DB_Empresa mDbe) {
        String SQL;
        Cursor mCursor;
        SQL = "Select * from ConfiguraExportVendedores ";
        mCursor = mDbe.Database().rawQuery(SQL, null);
        if (mCursor != null) {
            if (mCursor.moveToFirst()) {
                Funcoes.void_LoadCursor2Class(this, mCursor);
            }
            mCursor.close();
        }

    }

    /**
     * Builds a fragment meant to be appended after an existing WHERE condition, since it starts
     * with " and ". For example, with tab "M", campo "Tipo", VendaPronto "FA" and GuiaRemessa
     * "GR", the result is " and (M.Tipo='FA' or M.Tipo='GR') ".
     */
    public String sqlTiposMov(String tab, String campo) {
        StringBuilder s = new StringBuilder();
        // A field that is blank after trimming is skipped, but a non-blank value is inserted
        // untrimmed, so any surrounding spaces become part of the compared literal.
        if (VendaPronto.trim().length() > 0) {
            s.append(tab + "." + campo + "='" + VendaPronto + "'");
        }
        if (VendaProntoB.trim().length() > 0) {
            // " or " is added only when something is already in the builder, so the first code
            // found never gets a leading separator, whichever field it comes from.
            if (s.length() > 0) {
                s.append(" or ");
            }
            s.append(tab + "." + campo + "='" + VendaProntoB + "'");
        }
        if (VendaCredito.trim().length() > 0) {
            if (s.length() > 0) {
                s.append(" or ");
            }
            s.append(tab + "." + campo + "='" + VendaCredito + "'");
        }
        if (VendaCreditoB.trim().length() > 0) {
            if (s.length() > 0) {
                s.append(" or ");
            }
            s.append(tab + "." + campo + "='" + VendaCreditoB + "'");
        }
        if (DVendaPronto.trim().length() > 0) {
            if (s.length() > 0) {
                s.append(" or ");
            }
            s.append(tab + "." + campo + "='" + DVendaPronto + "'");
        }
        if (DVendaProntoB.trim().length() > 0) {
            if (s.length() > 0) {
                s.append(" or ");
            }
            s.append(tab + "." + campo + "='" + DVendaProntoB + "'");
        }
        if (DVendaCredito.trim().length() > 0) {
            if (s.length() > 0) {
                s.append(" or ");
            }
            s.append(tab + "." + campo + "='" + DVendaCredito + "'");
        }
        if (DVendaCreditoB.trim().length() > 0) {
            if (s.length() > 0) {
                s.append(" or ");
            }
            s.append(tab + "." + campo + "='" + DVendaCreditoB + "'");
        }
        if (GuiaRemessa.trim().length() > 0) {
            if (s.length() > 0) {
                s.append(" or ");
            }
            s.append(tab + "." + campo + "='" + GuiaRemessa + "'");
        }

        if (DocConf.trim().length() > 0) {
            if (s.length() > 0) {
                s.append(" or ");
            }
            s.append(tab + "." + campo + "='" + DocConf + "'");
        }

        // With no code configured, the fallback does not drop the filter: it keeps only rows whose
        // column equals the empty string.
        if (s.toString().trim().length() > 0) {
            return " and (" + s.toString() + ") ";
        } else {
            return " and " + tab + "." + campo + "='' ";
        }

    }

}
