package pt.elsif.avvendedor;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Map;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

/**
 * Prints the client account statement and the movement journal on zprinter. The caller sets the
 * filter fields, m_ctx and zprinter first; mDbe is an optional shared database handle.
 */
public class ImprimeDocs {

    private String m_tipo;
    private DB_Empresa mDbe = null;
    private String m_lastError = "";
    String m_cliente = "";
    String m_vendedor = "";
    String m_dataini = "";
    String m_datafim = "";
    boolean m_impsalper = false;
    String m_sqlexcvendpront = "";
    Context m_ctx;
    private BluetoothPrinter zprinter;

    private boolean ImprimeExtrato58mm() {
        boolean Impress = false;
        Cursor cursor_rc = null;
        DB_Empresa dbHandle;

        // A handle in mDbe is reused. Otherwise a private one is opened here and closed in
        // finally.
        if (this.mDbe != null) {
            dbHandle = this.mDbe;
        } else {
            dbHandle = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
            dbHandle.open();
        }

        try {
            cursor_rc = getExtratoCursorSQL(dbHandle);
            if (cursor_rc != null) {
                // With no rows, the method returns false before anything is sent to the printer,
                // so no header is printed either.
                if (cursor_rc.moveToFirst()) {
                    Impress = true;
                }
            }
            if (!Impress) {
                if (cursor_rc != null) {
                    cursor_rc.close();
                }
                return false;
            }

            String avl_PostCod;
            String avl_PostDesc;
            SaldoAnt avl_SaldoAnt;
            String descr_doc;
            String data_doc;
            String desft_doc;
            String fun_doc;
            double avl_TotalDoc;
            double total_doc = 0;
            CTabClientes clientesRec = new CTabClientes();
            // These fields are read from the first row, so they must be read before the loop moves
            // the cursor.
            avl_PostCod = FuncoesDB.cs(cursor_rc, "CodPostal");
            avl_PostDesc = Funcoes.string_TiraAcentos(FuncoesDB.cs(cursor_rc, "CodPostalDesc"));
            clientesRec.LoadDB(dbHandle,m_cliente);
            CTabVendedor vendedor = new CTabVendedor();
            vendedor.LoadDB(dbHandle, m_vendedor);

            avl_SaldoAnt = FuncoesVerba.CalcSaldoAnt(m_ctx, m_cliente, m_dataini, m_datafim, m_sqlexcvendpront);

            if(MainMod.config_ParamGeral.DocCliRapidImpLogo==1){
                PrintLogo();
            }
            //sNegrito
            zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4,1);
            zprinter.SetBold(2);
            if(MainMod.config_ParamGeral.DesignaComercial.trim().length()>0){
                zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.DesignaComercial)));
                zprinter.NewLine();
                zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4,1);
                zprinter.SetBold(0);
                zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.NomeEmpresa)));
            }else{
                zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.NomeEmpresa)));
            }
            zprinter.NewLine();
            zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4,0);
            zprinter.SetBold(0);
            zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.MoradaEmpresa));
            zprinter.NewLine();
            zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.CodPostEmpresa + " " + MainMod.config_ParamGeral.LocalidadeEmpresa));
            zprinter.NewLine();
            zprinter.L("Contribuinte:" + MainMod.config_ParamGeral.ContribuinteEmpresa);
            zprinter.NewLine();

            boolean contacts = false;
            if(MainMod.config_ParamGeral.ImpContactosEmpresaTalaoRapido ==1){
                if (MainMod.config_ParamGeral.ContactosEmpresa.trim().length() > 0) {
                    zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.ContactosEmpresa));
                    zprinter.NewLine();
                    contacts = true;
                }
                if (MainMod.config_ParamGeral.ContactosEmpresa2.trim().length() > 0) {
                    zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.ContactosEmpresa2));
                    zprinter.NewLine();
                    contacts = true;
                }

                // The call-cost notices appear only if at least one contact line was printed.
                if (contacts) {
                    zprinter.L("<Chamada para a rede fixa nacional>");
                    zprinter.NewLine();
                    zprinter.L("<Chamada para rede móvel nacional>");
                    zprinter.NewLine();
                }
            }
            // The commercial registration is printed only when it is present and differs from the
            // taxpayer number, so the same number does not appear twice.
            if(MainMod.config_ParamGeral.RegistoComercial.trim().length()>0 && !MainMod.config_ParamGeral.RegistoComercial.equals(MainMod.config_ParamGeral.ContribuinteEmpresa)){
                zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.RegistoComercial));
                zprinter.NewLine();
            }
            if(MainMod.config_ParamGeral.CapitalSocial !=0){
                zprinter.L("Capital Social: "+ Funcoes.string_FDNum(MainMod.config_ParamGeral.CapitalSocial, 2));
                zprinter.NewLine();
            }

            zprinter.SetBold(0);
            zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
            zprinter.NewLine();

            if(MainMod.config_ParamGeral.DocCliRapidImpDefere ==1){
                zprinter.L(clientesRec.Deferencia);
                zprinter.NewLine();
            }

            zprinter.SetBold(1);
            zprinter.L("NOME :");
            zprinter.L(clientesRec.Descricao, 11);
            zprinter.NewLine();
            zprinter.SetBold(0);
            zprinter.L("Contrib.:");
            zprinter.L(GetContribImpDocCliRapid(clientesRec.Contribuinte), 11);
            zprinter.NewLine();

            zprinter.L("Morada:");
            zprinter.L(clientesRec.Morada, 11);

            // The postal line is skipped when the client's CodPost is exactly "0000000000".
            if(!clientesRec.CodPost.equals("0000000000")) {
                zprinter.NewLine();
                zprinter.L("C.Post.:");
                zprinter.L(avl_PostCod + " " + avl_PostDesc, 11);
            }
            zprinter.NewLine();
            zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
            zprinter.NewLine();
            zprinter.L("Extrato de Conta de Clientes");
            zprinter.NewLine();
            zprinter.L("De " + Funcoes.string_gData(m_dataini) + " ate " + Funcoes.string_gData(m_datafim));
            zprinter.NewLine();
            data_doc = Funcoes.string_getCurrentDateTime();
            zprinter.L("Emissao a: [" + data_doc+"]");
            zprinter.NewLine();

            zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
            zprinter.NewLine();
            zprinter.L("Data");
            // These column offsets, 10 and 14, must match the ones used for each row in the loop.
            zprinter.L("Tp.", 10);
            zprinter.L("Numero", 14);
            zprinter.R("Valor");
            zprinter.NewLine();
            zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));

            // The running balance starts from the previous balance, while the period balance
            // starts from zero.
            double saldoanterior = avl_SaldoAnt.Saldo;
            double documento = saldoanterior;
            double doc_ca = avl_SaldoAnt.CA;
            double doc_da = avl_SaldoAnt.DA;
            double perioddoc = 0;

            zprinter.NewLine();
            zprinter.SetBold(1);
            zprinter.L("Saldo anterior");
            zprinter.R(Funcoes.string_FDNum(saldoanterior, MainMod.config_ParamGeral.CasaDec));

            // A do/while loop is valid here because moveToFirst already succeeded.
            do{
                zprinter.NewLine();
                data_doc=FuncoesDB.cs(cursor_rc, "Data");
                zprinter.L(Funcoes.string_gDataAno2(data_doc));
                descr_doc=FuncoesDB.cs(cursor_rc, "Tipo");
                zprinter.L(descr_doc,10);
                desft_doc = FuncoesDB.cs(cursor_rc, "Numero");
                zprinter.L(desft_doc,14);
                total_doc=cursor_rc.getDouble(cursor_rc.getColumnIndex("TotalDoc"));
                fun_doc=FuncoesDB.cs(cursor_rc, "Estado");
                // A document with Estado "A" counts as zero towards the balances.
                if(fun_doc.equals("A")){
                    avl_TotalDoc=0;
                }else{
                    avl_TotalDoc=total_doc;
                }
                // calcula a afectação...
                fun_doc=cursor_rc.getString(cursor_rc.getColumnIndex("Afecta"));
                // The sign comes only from the last character of Afecta: "+" gives 1, "-" gives
                // -1, and anything else gives 0, so that document adds nothing to either balance.
                int tmp_fac=0;
                if (fun_doc.endsWith("+")) {
                    tmp_fac = 1;
                }
                else if (fun_doc.endsWith("-")) {
                    tmp_fac = -1;
                }
                avl_TotalDoc = avl_TotalDoc * tmp_fac;
                // Acumula
                if (fun_doc.startsWith("D")) {
                    documento = documento + avl_TotalDoc;
                    perioddoc = perioddoc + avl_TotalDoc;
                }
                else if (fun_doc.startsWith("C")) {
                    documento = documento - avl_TotalDoc;
                    perioddoc = perioddoc - avl_TotalDoc;
                }
                else if (fun_doc.startsWith("S")) {
                }
                // Corrige para impressão
                if (fun_doc.startsWith("D+")
                        || fun_doc.startsWith("C-")
                        || fun_doc.startsWith("S+"))
                    tmp_fac = 1;
                else if (fun_doc.startsWith("C+")
                        || fun_doc.startsWith("D-")
                        || fun_doc.startsWith("S-"))
                    tmp_fac = -1;
                else
                    tmp_fac = 0;
                // The printed sign is worked out again from both Afecta characters and applied to
                // the raw total, not the zeroed one. "D+", "C-" and "S+" print positive, "C+",
                // "D-" and "S-" print negative, and any other code prints 0. For example, "C+" 50
                // prints -50.
                avl_TotalDoc = total_doc * tmp_fac;
                // The value goes on its own line, right aligned, below the date, type and number.
                zprinter.NewLine();
                zprinter.R(Funcoes.string_FDNum(avl_TotalDoc, MainMod.config_ParamGeral.CasaDec));

                if (!cursor_rc.moveToNext()) {
                    break;
                }
            }while(true);

            zprinter.NewLine();
            zprinter.SetBold(1);

            zprinter.NewLine();
            zprinter.L("Saldo Final");
            zprinter.R(Funcoes.string_FDNum(documento, MainMod.config_ParamGeral.CasaDec));

            // The period balance line is printed only when m_impsalper is set.
            if(m_impsalper) {
                zprinter.NewLine();
                zprinter.L("Saldo do Periodo");
                zprinter.R(Funcoes.string_FDNum(perioddoc, MainMod.config_ParamGeral.CasaDec));
            }

            cursor_rc.close();
            zprinter.NewLine();
            zprinter.SetBold(0);
            zprinter.NewLine();
            zprinter.NewLine();
            zprinter.NewLine();
            zprinter.NewLine();

        } catch (Exception e) {
            e.printStackTrace();
            m_lastError=e.getMessage();
        } finally {
            // Only a handle opened by this method is closed; a handle supplied in mDbe stays open
            // for its owner.
            if (this.mDbe == null && dbHandle.Database().isOpen()) {
                dbHandle.close();
            }

        }
        // The result is true once at least one row was found, even if an exception was caught
        // later while printing. Callers read m_lastError to tell these cases apart.
        return Impress;
    }

    /**
     * Both date bounds are inclusive and bound as parameters. An empty m_tipo selects every type.
     * The query leaves out rows already registered on the server and rows with Estado 'A'. The
     * inner join also drops movements whose Tipo has no TabTipoMov row. Rows come ordered by date,
     * type and number.
     */
    private Cursor getDiarioCursorSQL(DB_Empresa dbeHandle) {
        ArrayList<String> slValues = new ArrayList<>();

        StringBuilder sb04 = new StringBuilder();
        sb04.append("Select MovCliente.*,  TabTipoMov.Descricao as TipoDesc " +
                " from MovCliente " +
                " Inner Join TabTipoMov on TabTipoMov.Codigo=MovCliente.Tipo " +
                " Where MovCliente.Data>=? and MovCliente.Data<=? ");

        slValues.add(m_dataini);
        slValues.add(m_datafim);

        if (m_tipo.trim().length() > 0) {
            sb04.append(" and MovCliente.Tipo=?");
            slValues.add(m_tipo);
        }

        sb04.append(" and ifnull(MovCliente.RegistoServer,0)=0 and MovCliente.Estado<>'A' ");
        sb04.append(" Order by MovCliente.Data, MovCliente.Tipo,MovCliente.Numero ");

        return dbeHandle.Database().rawQuery(sb04.toString(), Funcoes.stringarray_ArrayList2Array(slValues));
    }

    /**
     * Same flow as the statement: no rows returns false, and the database handle is closed in
     * finally only if it was opened here.
     */
    private boolean ImprimeDiario80mm() {
        boolean Impress = false;
        Cursor cursor_rc = null;

        DB_Empresa dbHandle;
        if (this.mDbe != null) {
            dbHandle = this.mDbe;
        } else {
            dbHandle = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
            dbHandle.open();
        }

        try {
            CTotalizador totalizador = new CTotalizador();
            cursor_rc = getDiarioCursorSQL(dbHandle);
            if (cursor_rc != null) {
                if (cursor_rc.moveToFirst()) {
                    Impress = true;
                }
            }
            if (!Impress) {
                if (cursor_rc != null) {
                    cursor_rc.close();
                }
                return false;
            }

            String descr_doc;
            String data_doc;
            String desft_doc;
            String fun_doc;
            double avl_TotalDoc;
            double total_doc = 0;

            if(MainMod.config_ParamGeral.DocCliRapidImpLogo==1){
                PrintLogo();
            }
            //sNegrito
            zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4,1);
            zprinter.SetBold(2);
            if(MainMod.config_ParamGeral.DesignaComercial.trim().length()>0){
                zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.DesignaComercial)));
                zprinter.NewLine();
                zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4,1);
                zprinter.SetBold(0);
                zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.NomeEmpresa)));
            }else{
                zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.NomeEmpresa)));
            }
            zprinter.NewLine();
            zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4,0);
            zprinter.SetBold(0);

            zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
            zprinter.NewLine();
            zprinter.SetBold(1);
            zprinter.L("Diario de Movimentos ");
            zprinter.NewLine();
            zprinter.SetBold(0);
            zprinter.L("De " + Funcoes.string_gData(m_dataini) + " ate " + Funcoes.string_gData(m_datafim));
            zprinter.NewLine();
            data_doc = Funcoes.string_getCurrentDateTime();
            zprinter.L("Data de emissao :[" + data_doc+"]");
            zprinter.NewLine();

            zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
            zprinter.NewLine();
            zprinter.L("Data");
            // Offsets 12, 17 and 26 must match the ones used for each row in the loop below.
            zprinter.L("Tipo",12);  // Tipo de documento
            zprinter.L("Numero", 17);   // Numero de doc
            zprinter.L("Cliente",26); // Codigo do cliente
            zprinter.R("Total");
            zprinter.NewLine();
            zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));

            do{
                zprinter.NewLine();
                data_doc=FuncoesDB.cs(cursor_rc, "Data");
                zprinter.L(Funcoes.string_gData(data_doc));  // Data de emissão
                descr_doc=FuncoesDB.cs(cursor_rc, "Tipo");
                zprinter.L(descr_doc,12);  // Tipo de documento
                desft_doc = FuncoesDB.cs(cursor_rc, "Numero");
                zprinter.L(desft_doc,17);   // Numero de doc
                desft_doc = FuncoesDB.cs(cursor_rc, "Codigo");
                zprinter.L(desft_doc,26); // Codigo do cliente

                total_doc=cursor_rc.getDouble(cursor_rc.getColumnIndex("TotalDoc"));
                // Documentos anulados são impressos com total zero.
                fun_doc=FuncoesDB.cs(cursor_rc, "Estado");
                if(fun_doc.equals("A")){
                    avl_TotalDoc=0;
                }else{
                    avl_TotalDoc=total_doc;
                }
                zprinter.R(Funcoes.string_FDNum(avl_TotalDoc, MainMod.config_ParamGeral.CasaDec));

                // Acumula total geral.
                String strTempNome = cursor_rc.getString(cursor_rc.getColumnIndex("Tipo"));
                String strTempChave = "TOTAL de (" + cursor_rc.getString(cursor_rc.getColumnIndex("Tipo")) + ") " + cursor_rc.getString(cursor_rc.getColumnIndex("TipoDesc"));
                totalizador.setValue(strTempNome, strTempChave, cursor_rc.getDouble(cursor_rc.getColumnIndex("TotalDoc")), "total");

                if (!cursor_rc.moveToNext()) {
                   break;
                }

            }while(true);

            zprinter.NewLine();
            zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
            zprinter.SetBold(1);
            zprinter.NewLine();
            for (Map.Entry<String, Map<String, Double>> entry : totalizador.values().entrySet()) {
                zprinter.L(totalizador.getDesc(entry.getKey()));
                zprinter.R(Funcoes.string_FDNum(entry.getValue().get("total"), MainMod.config_ParamGeral.CasaDec));
                zprinter.NewLine();
            }

            cursor_rc.close();
            zprinter.NewLine();
            zprinter.SetBold(0);
            zprinter.NewLine();
            zprinter.NewLine();
            zprinter.NewLine();
            zprinter.NewLine();

        } catch (Exception e) {
            e.printStackTrace();
            m_lastError=e.getMessage();
        } finally {
            if (this.mDbe == null && dbHandle.Database().isOpen()) {
                dbHandle.close();
            }
        }
        return Impress;
    }

}
