/*
 * Builds an end-of-period accounts summary from the local company database on a background thread.
 * It fills five public result collections: totals per movement type, customer counts, VAT totals
 * per rate table, product totals per movement type, and payment or receipt totals per payment
 * method. Callers construct it with date and customer-classification filters, may inject an open
 * DB_Empresa and a listener, then execute it. doInBackground runs five independent SQL blocks in
 * sequence, and each block appends to its own collection. The listener gets false from
 * onPreExecute before the work starts and true from onPostExecute after it ends, so results should
 * be read only after the true callback.
 */
package pt.elsif.avvendedor;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The task takes no arguments or progress and returns nothing, so results reach callers only
 * through the public collections. Those collections are never cleared, and an AsyncTask instance
 * can be executed only once, so each report needs a new instance.
 */
public class CPrestacaoContas extends AsyncTask<Void,Void,Void> {

    /**
     * Receives false just before the background work starts and true once it has finished. True is
     * sent even when a SQLException ended the queries early, because doInBackground catches that
     * exception itself.
     */
    public interface onPrestacaoContasListener {
        void onPrestacaoContasFinished(boolean success);
    }

    /**
     * One row per movement type from the union over MovCliente and MovEnc. Contagem, NumeroIni and
     * NumeroFim cover all unsynced documents of the type regardless of dates, while TotalMov sums
     * only documents inside the date range whose Estado is 'N'.
     */
    public class CTotTiposMov {
        public String TipoMov="";
        public String TipoMovDesc="";
        public int Contagem = 0;
        public String NumeroIni="";
        public String NumeroFim="";
        public String Afecta="";
        public String Modulo="";
        public double TotalMov = 0;
    }

    /**
     * Per-product, per-movement-type accumulator; for each row, Tot adds ValorIliq minus TotalDesc
     * plus ValIva.
     */
    public class CResProdTipoMov {
        String Codigo="";
        String Descricao="";
        double ValorIliq = 0;
        double TotalDesc = 0;
        double ValIva = 0;
        double Tot = 0;
    }

    /**
     * Product entry keyed by product code in TotaisProd; TiposMov keeps movement types in the
     * order they were first seen for that product.
     */
    public class CResProd {
        String Codigo="";
        String Descricao="";
        public LinkedHashMap<String, CResProdTipoMov> TiposMov = new LinkedHashMap<String, CResProdTipoMov>();
    }

    /**
     * Per payment-method totals from MovCaixa; the Afecta code of each cash row decides whether
     * Pag, Rec or both move, and in which direction.
     */
    public class CResPagaComo {
        String Codigo = "";
        String Descricao="";
        double Pag = 0;
        double Rec = 0;
    }

    /**
     * One labelled customer count; Chave is the fixed code that says which of the four counts the
     * entry carries.
     */
    public class CCountClientes {
        public String Chave = "";
        public String ItemDesc="";
        public String ItemDescAbrev="";
        public int Count = 0;
    }


    /**
     * VAT accumulator keyed by the VAT table code. Taxa and Descricao come from the first row seen
     * for the code, while Incidencia, Desconto and Valor are signed sums over all its rows.
     */
    public class CResIva {
        public String Codigo = "";
        public String Descricao = "";
        public double Taxa = 0;
        public double Incidencia = 0;
        public double Desconto = 0;
        public double Valor = 0;
    }

    /**
     * Holds this, so the callbacks can reach the listener through it; using the fields directly
     * would have the same effect.
     */
    private CPrestacaoContas thisInstance;
    private Context mctx;
    /**
     * Optional connection owned by the caller; when it is null, doInBackground opens its own
     * connection and closes it again.
     */
    private DB_Empresa mDbe = null;
    private onPrestacaoContasListener mListener;

    // variaveis passadas por parametro
    private String mDataIni;
    /**
     * The dates are bound as string parameters in Data comparisons, so their format must match how
     * Data is stored for the >= and <= tests to select the intended range. A blank value drops
     * that bound entirely.
     */
    private String mDataFim;
    /**
     * Customer classification filters, used only by the customer-count block, where a blank value
     * means no filter on that column. Every filter and date string is trimmed before use, so all
     * of them must be non-null.
     */
    private String mCliGrupo;
    private String mCliFam;
    private String mCliSubFam;

    // variaveis publicas a disponibilizar
    public ArrayList<CTotTiposMov>            TotaisTipoMov  = new ArrayList<CTotTiposMov>();
    public ArrayList<CCountClientes>          TotaisClientes = new ArrayList<CCountClientes>();
    /**
     * LinkedHashMap keeps keys in first-insertion order, which follows each query's Order By.
     * Iterating the maps therefore gives VAT tables ordered by rate, products by code and payment
     * methods by code.
     */
    public LinkedHashMap<String, CResIva>     TotaisIva      = new LinkedHashMap<String, CResIva>();
    public LinkedHashMap<String, CResProd>    TotaisProd     = new LinkedHashMap<String, CResProd>();
    public LinkedHashMap<String, CResPagaComo>TotaisPagaComo = new LinkedHashMap<String, CResPagaComo>();

    /**
     * Must be called before execute for doInBackground to use this connection. The task then never
     * closes it, leaving its lifetime to the caller.
     */
    public void _setDBEmpresa(DB_Empresa dbe) {
        mDbe = dbe;
    }
    public DB_Empresa _getDBEmpresa() {
        return mDbe;
    }

    public void setonPrestacaoContasListener(onPrestacaoContasListener listener) {
        mListener = listener;
    }

    /**
     * Only stores the filters and does no validation. A null in any of the five strings makes
     * doInBackground throw NullPointerException on the background thread, because each string is
     * trimmed there.
     */
    public CPrestacaoContas(Context ctx, String dataIni, String dataFim, String cliGrupo, String cliFamilia, String cliSubFamilia) {
        mctx = ctx;
        mDataIni = dataIni;
        mDataFim = dataFim;
        mCliGrupo = cliGrupo;
        mCliFam = cliFamilia;
        mCliSubFam = cliSubFamilia;
        thisInstance = this;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Runs on the UI thread before any query, telling the listener that the report is not yet
        // available.
        if (thisInstance.mListener != null)
            thisInstance.mListener.onPrestacaoContasFinished(false);
    }

    @Override
    protected Void doInBackground(Void... args) {
        // Reuses the injected connection if there is one; otherwise it opens a private one, which
        // the finally block closes.
        DB_Empresa dbEmp = mDbe;
        if (dbEmp == null) {
            dbEmp = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
            dbEmp.open();
        }

        // The five blocks run in order inside one try. A SQLException in any block skips the
        // blocks after it, leaving their collections empty while earlier collections stay filled.
        try {
            {
                // Totais por Tipo de Movimento
                ArrayList<String> params = new ArrayList<String>();
                // Each half of the union lists the distinct types found among unsynced documents
                // in the date range. Correlated subqueries give the count and the min and max
                // Numero over all unsynced documents of that type, ignoring dates. TotalMov sums
                // TotalDoc inside the dates for Estado 'N', and IfNull turns an empty sum into 0.
                String sql = "Select distinct MovCliente.Tipo as Tipo, TabTipoMov.Descricao as Descricao, TabTipoMov.Modulo as Modulo, TabTipoMov.AfectaCli as Afecta, " +
                        " (Select count(MCli.NumRegisto) from MovCliente as MCli Where MCli.Tipo = MovCliente.Tipo and IfNull(RegistoServer,0)=0) as Contagem, " +
                        "(Select min(MCli.Numero) from MovCliente as MCli Where MCli.Tipo = MovCliente.Tipo and IfNull(RegistoServer,0)=0 ) as MinNumero, " +
                        "(Select max(MCli.Numero) from MovCliente as MCli Where MCli.Tipo = MovCliente.Tipo and IfNull(RegistoServer,0)=0 ) as MaxNumero, " +
                        "IfNull((Select Sum(MCli.TotalDoc) from MovCliente as MCli Where MCli.Tipo = MovCliente.Tipo ";
                // Parameters must be appended in the same order as the placeholders appear in the
                // text. The subquery's date placeholders come before the outer Where's, so moving
                // either piece of text means moving its params.add calls too. With both dates set,
                // this block binds ini, fim, ini, fim for MovCliente and the same four again for
                // MovEnc, eight values in all.
                if (mDataIni.trim().length() > 0) {
                    sql += " and MCli.Data >=? ";
                    params.add(mDataIni);
                }
                if (mDataFim.trim().length() > 0) {
                    sql += " and MCli.Data <=? ";
                    params.add(mDataFim);
                }
                sql += "and IfNull(MCli.RegistoServer,0)=0 and MCli.Estado='N' ),0) as TotalMov ";

                sql += "from MovCliente Inner Join TabTipoMov on TabTipoMov.Codigo = MovCliente.Tipo Where IfNull(MovCliente.RegistoServer,0) = 0 ";

                if (mDataIni.trim().length() > 0) {
                    sql += "and MovCliente.Data >=? ";
                    params.add(mDataIni);
                }
                if (mDataFim.trim().length() > 0) {
                    sql += "and MovCliente.Data <=? ";
                    params.add(mDataFim);
                }

                // Union removes duplicate result rows across the two halves; a type present in
                // both tables with different figures still produces two rows.
                sql += "\nUnion\n";

                // The MovEnc half also drops orders whose v_EstadoEncomenda.EstadoEnc is 3 from
                // TotalMov. Because that test sits in the Where clause, an order with no matching
                // view row has a null state and is excluded as well.
                sql += "Select distinct MovEnc.Tipo as Tipo, TabTipoMov.Descricao as Descricao, TabTipoMov.Modulo as Modulo, TabTipoMov.AfectaCli as Afecta, " +
                        " (Select count(MEnc.NumRegisto) from MovEnc as MEnc Where MEnc.Tipo = MovEnc.Tipo and IfNull(RegistoServer,0)=0) as Contagem, " +
                        "(Select min(MEnc.Numero) from MovEnc as MEnc Where MEnc.Tipo = MovEnc.Tipo and IfNull(RegistoServer,0)=0 ) as MinNumero, " +
                        "(Select max(MEnc.Numero) from MovEnc as MEnc Where MEnc.Tipo = MovEnc.Tipo and IfNull(RegistoServer,0)=0 ) as MaxNumero, " +
                        "IfNull((Select Sum(MEnc.TotalDoc) from MovEnc as MEnc " +
                        "   Left Outer Join v_EstadoEncomenda on v_EstadoEncomenda.IDEnc = MEnc.IDEnc " +
                        " Where MEnc.Tipo = MovEnc.Tipo and v_EstadoEncomenda.EstadoEnc<>3 ";
                if (mDataIni.trim().length() > 0) {
                    sql += " and MEnc.Data >=? ";
                    params.add(mDataIni);
                }
                if (mDataFim.trim().length() > 0) {
                    sql += " and MEnc.Data <=? ";
                    params.add(mDataFim);
                }
                sql += "and IfNull(MEnc.RegistoServer,0)=0 and MEnc.Estado='N' ),0) as TotalMov ";

                sql += "from MovEnc Inner Join TabTipoMov on TabTipoMov.Codigo = MovEnc.Tipo Where IfNull(MovEnc.RegistoServer,0) = 0 ";

                if (mDataIni.trim().length() > 0) {
                    sql += "and MovEnc.Data >=? ";
                    params.add(mDataIni);
                }
                if (mDataFim.trim().length() > 0) {
                    sql += "and MovEnc.Data <=? ";
                    params.add(mDataFim);
                }

                // This Order By applies to the combined union result, so TotaisTipoMov comes out
                // sorted by type code.
                sql += "Order By Tipo";

                Cursor crs = dbEmp.Database().rawQuery(sql, params.toArray(new String[params.size()]));
                while (crs.moveToNext()) {
                    CTotTiposMov ttm = new CTotTiposMov();
                    // Columns are read by their aliases; text columns such as MinNumero or Afecta
                    // may come back null.
                    ttm.TipoMov         = crs.getString(crs.getColumnIndex("Tipo"));
                    ttm.TipoMovDesc     = crs.getString(crs.getColumnIndex("Descricao"));
                    ttm.Contagem        = crs.getInt(crs.getColumnIndex("Contagem"));
                    ttm.NumeroIni       = crs.getString(crs.getColumnIndex("MinNumero"));
                    ttm.NumeroFim       = crs.getString(crs.getColumnIndex("MaxNumero"));
                    ttm.Afecta          = crs.getString(crs.getColumnIndex("Afecta"));
                    ttm.Modulo          = crs.getString(crs.getColumnIndex("Modulo"));
                    ttm.TotalMov        = crs.getDouble(crs.getColumnIndex("TotalMov"));

                    TotaisTipoMov.add(ttm);
                }
                crs.close();
            }

            {
                // totais de Clientes
                ArrayList<String> params = new ArrayList<String>();
                // Produces a single row of four scalar subqueries over customers whose Diversos is
                // '0'. TotClientes applies no filter, and TotClientesFiltro applies the
                // classification filters. The last two count distinct customer codes with at least
                // one unsynced, Estado 'N' document in MovCliente or in MovEnc, applying both the
                // classification and the date filters.
                String sql = "Select " +
                        "(Select Count(NumRegisto) from Clientes Where Diversos='0') as TotClientes, " +
                        "(Select Count(NumRegisto) from Clientes Where Diversos='0' ";
                // Each subquery adds its classification placeholders before its date placeholders.
                // For example, with only the group and the start date set, the bound values are
                // group, group, start date, group, start date.
                if (mCliGrupo.trim().length() != 0) {
                    sql += " and Clientes.Grupo=? ";
                    params.add(mCliGrupo);
                }
                if (mCliFam.trim().length() != 0) {
                    sql += " and Clientes.Familia=? ";
                    params.add(mCliFam);
                }
                if (mCliSubFam.trim().length() != 0) {
                    sql += " and Clientes.SubFamilia=? ";
                    params.add(mCliSubFam);
                }
                sql += ") as TotClientesFiltro, ";

                sql += "(Select Count(distinct MovCliente.Codigo) from MovCliente " +
                        "Inner Join Clientes on Clientes.Codigo = MovCliente.Codigo " +
                        "Where IfNull(MovCliente.RegistoServer,0) = 0 and Clientes.Diversos='0' and IfNull(MovCliente.Estado,'N') = 'N' ";
                if (mCliGrupo.trim().length() != 0) {
                    sql += " and Clientes.Grupo=? ";
                    params.add(mCliGrupo);
                }
                if (mCliFam.trim().length() != 0) {
                    sql += " and Clientes.Familia=? ";
                    params.add(mCliFam);
                }
                if (mCliSubFam.trim().length() != 0) {
                    sql += " and Clientes.SubFamilia=? ";
                    params.add(mCliSubFam);
                }
                if (mDataIni.trim().length() > 0) {
                    sql += " and MovCliente.Data>=? ";
                    params.add(mDataIni);
                }
                if (mDataFim.trim().length() > 0) {
                    sql += " and MovCliente.Data<=? ";
                    params.add(mDataFim);
                }
                sql += ") as TotCliMovCli, ";

                sql += "(Select Count(distinct MovEnc.Codigo) from MovEnc " +
                        "Inner Join Clientes on Clientes.Codigo = MovEnc.Codigo " +
                        "Where IfNull(MovEnc.RegistoServer,0) = 0 and Clientes.Diversos='0' and IfNull(MovEnc.Estado,'N') = 'N'";
                if (mCliGrupo.trim().length() != 0) {
                    sql += " and Clientes.Grupo=? ";
                    params.add(mCliGrupo);
                }
                if (mCliFam.trim().length() != 0) {
                    sql += " and Clientes.Familia=? ";
                    params.add(mCliFam);
                }
                if (mCliSubFam.trim().length() != 0) {
                    sql += " and Clientes.SubFamilia=? ";
                    params.add(mCliSubFam);
                }
                if (mDataIni.trim().length() > 0) {
                    sql += " and MovEnc.Data>=? ";
                    params.add(mDataIni);
                }
                if (mDataFim.trim().length() > 0) {
                    sql += " and MovEnc.Data<=? ";
                    params.add(mDataFim);
                }
                sql += ") as TotCliMovEnc ";

                Cursor crs = dbEmp.Database().rawQuery(sql, params.toArray(new String[params.size()]));
                // A Select made only of scalar subqueries always returns one row, so the four
                // entries are added in a fixed order: all customers, filtered customers, customers
                // with documents, customers with orders.
                if (crs.moveToNext()) {
                    CCountClientes cc = new CCountClientes();
                    // Chave is the stable code for the entry; ItemDesc and ItemDescAbrev are its
                    // long and short display labels.
                    cc.Chave = "TotCli";
                    cc.ItemDesc = "Nº Tot. de Clientes";
                    cc.ItemDescAbrev = "Tot. de Cli.";
                    cc.Count = crs.getInt(crs.getColumnIndex("TotClientes"));
                    TotaisClientes.add(cc);

                    cc = new CCountClientes();
                    cc.Chave = "TotCliFiltro";
                    cc.ItemDesc = "Nº Tot. de Clientes do Filtro";
                    cc.ItemDescAbrev = "Tot. Cli. do Filtro";
                    cc.Count = crs.getInt(crs.getColumnIndex("TotClientesFiltro"));
                    TotaisClientes.add(cc);

                    cc = new CCountClientes();
                    cc.Chave = "TotCliMovCli";
                    cc.ItemDesc = "Nº Tot. de Clientes com Documentos Emitidos";
                    cc.ItemDescAbrev = "Tot. Cli. c/ Doc. Emi";
                    cc.Count = crs.getInt(crs.getColumnIndex("TotCliMovCli"));
                    TotaisClientes.add(cc);

                    cc = new CCountClientes();
                    cc.Chave = "TotCliMovEnc";
                    cc.ItemDesc = "Nº Tot. de Clientes com Encomendas Efetuadas";
                    cc.ItemDescAbrev = "Tot. Cli. c/ Enc. Efet.";
                    cc.Count = crs.getInt(crs.getColumnIndex("TotCliMovEnc"));
                    TotaisClientes.add(cc);
                }
                crs.close();
            }

            {
                // totais de IVA
                ArrayList<String> params = new ArrayList<String>();
                // Each document carries six VAT slots (TabIvaN, TaxIvaN, ValorN, DescontoN,
                // ValIvaN). Six near-identical selects, one per slot, turn them into one row per
                // used slot and skip slots with an empty table code. Incidencia is ValorN minus
                // DescontoN. Because NumRegisto differs, rows from different documents stay
                // distinct under Union's duplicate removal.
                String sql = "Select MovCliente.Afecta as Afecta, MovCliente.NumRegisto, MovCliente.TabIva1 as TabIva, MovCliente.TaxIva1 as TaxIva, TabIva.Descricao as TabIvaDesc, " +
                        "MovCliente.Valor1-MovCliente.Desconto1  as Incidencia, MovCliente.Desconto1 as Desconto, MovCliente.ValIva1 as ValIva "+
                        "From MovCliente Inner Join TabIva on TabIva.Codigo = MovCliente.TabIva1 " +
                        "Where IfNull(RegistoServer, 0) = 0 and IfNull(MovCliente.Estado,'N') = 'N' and MovCliente.TabIva1 <> '' ";
                // Each of the six selects appends its own date values, so with both dates set this
                // block binds twelve values: start then end date for each select.
                if (mDataIni.trim().length()!=0) {
                    sql += " and MovCliente.Data >=?";
                    params.add(mDataIni);
                }
                if (mDataFim.trim().length()!=0) {
                    sql += " and MovCliente.Data <=?";
                    params.add(mDataFim);
                }

                sql += "\nUnion ";
                sql += "\nSelect MovCliente.Afecta as Afecta," +
                        "MovCliente.NumRegisto, MovCliente.TabIva2 as TabIva, MovCliente.TaxIva2 as TaxIva, TabIva.Descricao as TabIvaDesc, " +
                        "MovCliente.Valor2-MovCliente.Desconto2 as Incidencia, MovCliente.Desconto2 as Desconto, MovCliente.ValIva2 as ValIva "+
                        "From MovCliente Inner Join TabIva on TabIva.Codigo = MovCliente.TabIva2 " +
                        "Where IfNull(RegistoServer, 0) = 0 and IfNull(MovCliente.Estado,'N') = 'N' and MovCliente.TabIva2 <> '' ";
                if (mDataIni.trim().length()!=0) {
                    sql += " and MovCliente.Data >=?";
                    params.add(mDataIni);
                }
                if (mDataFim.trim().length()!=0) {
                    sql += " and MovCliente.Data <=?";
                    params.add(mDataFim);
                }

                sql += "\nUnion ";
                sql += "\nSelect MovCliente.Afecta as Afecta," +
                        "MovCliente.NumRegisto, MovCliente.TabIva3 as TabIva, MovCliente.TaxIva3 as TaxIva, TabIva.Descricao as TabIvaDesc, " +
                        "MovCliente.Valor3-MovCliente.Desconto3 as Incidencia, MovCliente.Desconto3 as Desconto, MovCliente.ValIva3 as ValIva "+
                        "From MovCliente Inner Join TabIva on TabIva.Codigo = MovCliente.TabIva3 " +
                        "Where IfNull(RegistoServer, 0) = 0 and IfNull(MovCliente.Estado,'N') = 'N' and MovCliente.TabIva3 <> '' ";
                if (mDataIni.trim().length()!=0) {
                    sql += " and MovCliente.Data >=?";
                    params.add(mDataIni);
                }
                if (mDataFim.trim().length()!=0) {
                    sql += " and MovCliente.Data <=?";
                    params.add(mDataFim);
                }

                sql += "\nUnion ";
                sql += "\nSelect MovCliente.Afecta as Afecta, " +
                        "MovCliente.NumRegisto, MovCliente.TabIva4 as TabIva, MovCliente.TaxIva4 as TaxIva, TabIva.Descricao as TabIvaDesc, " +
                        "MovCliente.Valor4-MovCliente.Desconto4 as Incidencia, MovCliente.Desconto4 as Desconto, MovCliente.ValIva4 as ValIva "+
                        "From MovCliente Inner Join TabIva on TabIva.Codigo = MovCliente.TabIva4 " +
                        "Where IfNull(RegistoServer, 0) = 0 and IfNull(MovCliente.Estado,'N') = 'N' and MovCliente.TabIva4 <> '' ";
                if (mDataIni.trim().length()!=0) {
                    sql += " and MovCliente.Data >=?";
                    params.add(mDataIni);
                }
                if (mDataFim.trim().length()!=0) {
                    sql += " and MovCliente.Data <=?";
                    params.add(mDataFim);
                }

                sql += "\nUnion ";
                sql += "\nSelect MovCliente.Afecta as Afecta, " +
                        "MovCliente.NumRegisto, MovCliente.TabIva5 as TabIva, MovCliente.TaxIva5 as TaxIva, TabIva.Descricao as TabIvaDesc, " +
                        "MovCliente.Valor5-MovCliente.Desconto5 as Incidencia, MovCliente.Desconto5 as Desconto, MovCliente.ValIva5 as ValIva "+
                        "From MovCliente Inner Join TabIva on TabIva.Codigo = MovCliente.TabIva5 " +
                        "Where IfNull(RegistoServer, 0) = 0 and IfNull(MovCliente.Estado,'N') = 'N' and MovCliente.TabIva5 <> '' ";
                if (mDataIni.trim().length()!=0) {
                    sql += " and MovCliente.Data >=?";
                    params.add(mDataIni);
                }
                if (mDataFim.trim().length()!=0) {
                    sql += " and MovCliente.Data <=?";
                    params.add(mDataFim);
                }

                sql += "\nUnion ";
                sql += "\nSelect MovCliente.Afecta as Afecta, " +
                        "MovCliente.NumRegisto, MovCliente.TabIva6 as TabIva, MovCliente.TaxIva6 as TaxIva, TabIva.Descricao as TabIvaDesc, " +
                        "MovCliente.Valor6-MovCliente.Desconto6 as Incidencia, MovCliente.Desconto6 as Desconto, MovCliente.ValIva6 as ValIva "+
                        "From MovCliente Inner Join TabIva on TabIva.Codigo = MovCliente.TabIva6 " +
                        "Where IfNull(RegistoServer, 0) = 0 and IfNull(MovCliente.Estado,'N') = 'N' and MovCliente.TabIva6 <> '' ";
                if (mDataIni.trim().length()!=0) {
                    sql += " and MovCliente.Data >=?";
                    params.add(mDataIni);
                }
                if (mDataFim.trim().length()!=0) {
                    sql += " and MovCliente.Data <=?";
                    params.add(mDataFim);
                }

                // Sorting by rate and then by table fixes the insertion order, and so the
                // iteration order, of TotaisIva.
                sql += "\nOrder By TaxIva, TabIva";

                Cursor crs = dbEmp.Database().rawQuery(sql, params.toArray(new String[params.size()]));
                while (crs.moveToNext()) {
                    // Afecta sets the sign: S+, D+ and C- add, S-, D- and C+ subtract, NA
                    // contributes nothing, and any other code keeps the default of +1. For
                    // example, a slot with Afecta C+ and Incidencia 100 lowers its table's
                    // Incidencia by 100.
                    int tmpSinal = 1;

                    String tabIva = crs.getString(crs.getColumnIndex("TabIva"));
                    String tmpTipoMov = crs.getString(crs.getColumnIndex("Afecta"));
                    if (tmpTipoMov.equals("S+") || tmpTipoMov.equals("D+") || tmpTipoMov.equals("C-"))
                        tmpSinal = 1;
                    else if (tmpTipoMov.equals("S-") || tmpTipoMov.equals("D-") || tmpTipoMov.equals("C+"))
                        tmpSinal = -1;
                    else if (tmpTipoMov.equals("NA"))
                        tmpSinal = 0;


                    // The first row for a table code fixes Taxa and Descricao. Later rows with the
                    // same code but another rate still add into that same entry.
                    CResIva iva;
                    if (TotaisIva.containsKey(tabIva) == true) {
                        iva = TotaisIva.get(tabIva);
                    } else {
                        iva = new CResIva();
                        iva.Codigo = tabIva;
                        iva.Descricao = crs.getString(crs.getColumnIndex("TabIvaDesc"));
                        iva.Taxa = crs.getDouble(crs.getColumnIndex("TaxIva"));
                        TotaisIva.put(tabIva, iva);
                    }

                    // Example: an S+ row with Incidencia 200 and a D- row with 50 in the same
                    // table leave Incidencia at 150. Desconto and Valor follow the same sign.
                    iva.Incidencia += (crs.getDouble(crs.getColumnIndex("Incidencia"))*tmpSinal);
                    iva.Desconto += (crs.getDouble(crs.getColumnIndex("Desconto"))*tmpSinal);
                    iva.Valor += (crs.getDouble(crs.getColumnIndex("ValIva"))*tmpSinal);
                }
                crs.close();
            }
            {
                // totais por produto
                ArrayList<String> params = new ArrayList<String>();
                // Reads closed (Fechado 'S'), unsynced product lines whose Estado is 'N' (null
                // counts as 'N') inside the dates. The inner joins drop lines whose product or
                // movement type is missing from Produtos or TabTipoMov. Unlike the VAT block, no
                // sign is applied: amounts add as stored whatever the movement type.
                String sql = "Select MovProduto.Codigo, Produtos.Descricao, MovProduto.Tipo, TabTipoMov.Descricao as TipoDesc, MovProduto.ValorIliq, MovProduto.TotalDesconto, MovProduto.ValorIva " +
                        "From MovProduto " +
                        "Inner Join Produtos on Produtos.Codigo = MovProduto.Codigo " +
                        "Inner Join TabTipoMov on TabTipoMov.Codigo = MovProduto.Tipo " +
                        "Where IfNull(MovProduto.RegistoServer,0) = 0 and IfNull(MovProduto.Estado,'N') = 'N' and MovProduto.Fechado='S' ";
                if (mDataIni.trim().length()!=0) {
                    sql += " and MovProduto.Data >=? ";
                    params.add(mDataIni);
                }
                if (mDataFim.trim().length()!=0) {
                    sql += " and MovProduto.Data <=? ";
                    params.add(mDataFim);
                }
                sql += "Order By Produtos.Codigo ";

                Cursor crs = dbEmp.Database().rawQuery(sql, params.toArray(new String[params.size()]));
                while (crs.moveToNext()) {
                    String codigo = crs.getString(crs.getColumnIndex("Codigo"));
                    CResProd prod;
                    // Rows come sorted by product code, so TotaisProd keeps that order; the same
                    // product and type seen again keeps accumulating into the existing entries.
                    if (TotaisProd.containsKey(codigo) == true) {
                        prod = TotaisProd.get(codigo);
                    } else{
                        prod = new CResProd();
                        prod.Codigo = codigo;
                        prod.Descricao = crs.getString(crs.getColumnIndex("Descricao"));
                        TotaisProd.put(codigo, prod);
                    }

                    String tipoMov = crs.getString(crs.getColumnIndex("Tipo"));
                    CResProdTipoMov tm;
                    if (prod.TiposMov.containsKey(tipoMov)) {
                        tm = prod.TiposMov.get(tipoMov);
                    } else {
                        tm = new CResProdTipoMov();
                        tm.Codigo = tipoMov;
                        tm.Descricao = crs.getString(crs.getColumnIndex("TipoDesc"));
                        prod.TiposMov.put(tipoMov, tm);
                    }

                    tm.ValorIliq += crs.getDouble(crs.getColumnIndex("ValorIliq"));
                    tm.TotalDesc += crs.getDouble(crs.getColumnIndex("TotalDesconto"));
                    tm.ValIva += crs.getDouble(crs.getColumnIndex("ValorIva"));
                    // Example: a line with ValorIliq 100, TotalDesconto 10 and ValorIva 20.7 adds
                    // 110.7 to Tot.
                    tm.Tot += crs.getDouble(crs.getColumnIndex("ValorIliq")) - crs.getDouble(crs.getColumnIndex("TotalDesconto")) + crs.getDouble(crs.getColumnIndex("ValorIva"));
                }
                crs.close();
            }


            {
                // Totais por Paga Como
                ArrayList<String> params = new ArrayList<String>();
                // Reads unsynced cash rows whose Estado is 'N' inside the dates. The inner join
                // keeps only rows whose PagaComo code exists in the PagaComo table, and results
                // are sorted by that code.
                String sql = "Select MovCaixa.PagaComo as PagaComo, PagaComo.Descricao as Descricao, MovCaixa.ValorTotal, MovCaixa.Afecta from " +
                        "MovCaixa Inner Join PagaComo on PagaComo.Codigo = MovCaixa.PagaComo Where IfNull(RegistoServer,0) = 0 and IfNull(MovCaixa.Estado,'N') = 'N' ";

                if (mDataIni.trim().length()>0) {
                    sql += " and MovCaixa.Data >=?";
                    params.add(mDataIni);
                }

                if (mDataFim.trim().length()>0) {
                    sql += " and MovCaixa.Data <=?";
                    params.add(mDataFim);
                }

                sql += " Order By PagaComo";

                Cursor crs = dbEmp.Database().rawQuery(sql, params.toArray(new String[params.size()]));
                while (crs.moveToNext()) {
                    String pc = crs.getString(crs.getColumnIndex("PagaComo"));

                    CResPagaComo tot;
                    if (TotaisPagaComo.containsKey(pc)) {
                        tot = TotaisPagaComo.get(pc);
                    } else {
                        tot = new CResPagaComo();
                        tot.Codigo = pc;
                        tot.Descricao = crs.getString(crs.getColumnIndex("Descricao"));
                        TotaisPagaComo.put(pc, tot);
                    }

                    String afecta = crs.getString(crs.getColumnIndex("Afecta"));
                    double vlrAux = crs.getDouble(crs.getColumnIndex("ValorTotal"));

                    // P codes move only Pag, R codes only Rec, and S codes move both; any other
                    // code still creates the entry but leaves its totals unchanged. For example,
                    // an R+ row of 50 followed by an S- row of 20 leaves Pag at -20 and Rec at 30.
                    if (afecta.equals("P+"))
                        tot.Pag += vlrAux;
                    else if (afecta.equals("P-"))
                        tot.Pag -= vlrAux;
                    else if (afecta.equals("R+"))
                        tot.Rec += vlrAux;
                    else if (afecta.equals("R-"))
                        tot.Rec -= vlrAux;
                    else if (afecta.equals("S+")) {
                        tot.Pag += vlrAux;
                        tot.Rec += vlrAux;
                    } else if (afecta.equals("S-")) {
                        tot.Pag -= vlrAux;
                        tot.Rec -= vlrAux;
                    }
                }
                crs.close();
            }
        } catch (SQLException sqle) {
            // The error is only printed; the task still completes normally, and the listener then
            // receives true along with whatever results were gathered up to that point.
            sqle.printStackTrace();
        } finally {
            // so fecha a base de dados se foi aberta aqui
            if ((mDbe == null) && (dbEmp.Database().isOpen())) {
                // Closes the connection only when it was opened in this method; an injected
                // connection is left open for its owner.
                dbEmp.close();
            }
        }
        // The return value is unused; all results are passed on through the public collections.
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        // Runs on the UI thread after doInBackground has returned, so a listener reading the
        // public collections here sees their finished contents.
        if (thisInstance.mListener != null)
            thisInstance.mListener.onPrestacaoContasFinished(true);
    }
}
