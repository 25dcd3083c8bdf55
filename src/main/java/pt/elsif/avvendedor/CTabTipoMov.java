/*
 * Represents one movement type from TabTipoMov together with its numbering state for each year,
 * kept in TipoMovHash as last hash, last date and last number. LoadDB0 does all the loading. It
 * reads the TabTipoMov row and, when a document date is given, also reads that type's TipoMovHash
 * row for the date's year to fill the Mov_ fields. The static ValidaData checks a proposed date
 * against that same row, and ActualizaUltMov writes the row, inserting it the first time a type is
 * used in a year.
 */
package pt.elsif.avvendedor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import java.io.Serializable;
import java.util.ArrayList;

public class CTabTipoMov implements Serializable {
    private static final long serialVersionUID = -5017961442115889171L;

    int NumRegisto = 0;

    String Codigo = "";
    String Descricao = "";
    String Modulo = "";
    int AfectaIva = 0;
    int Proforma = 0;
    int GuiaTransp = 0;
    String AfectaCli = "";
    String AfectaFor = "";
    String AfectaBan = "";
    String AfectaCaixa = "";
    String AfectaStk = "";
    String Observa = "";
    String Situacao = "";
    String Utilizador = "";
    String DataSys = "";
    String UltNumero = "";
    String ImpDoc = "";
    String AbreCaixa = "";
    int Vias = 0;
    int PermiteLancarStkZero = 0;
    int EfectuaReconciliacao = 0;
    int CopiaDocumentoOriginal = 0; // 0-Não | 1-Local | 2-Servidor
    int ControloHash = 0; // 0-Não | 1-Sim
    String TipoMovClassifica = "";
    int IncrementaMes = 0; // meses de facturação a acrescentar na data de
    // vencimento
    int CopiaDocumentoOriginal_Manual = 0; // 0-Não | 1-Sim, via
    // Auto
    byte[] Foto = null;

    String ELSIF = "";

    int Ordena = 0;

    int Adiantamento = 0;

    int AutoFacturacao = 0;

    String MotivoIseIva = "";

    String TipoSubstitui = "";

    int JaExistiaAntesEquivalencias = 0;

    int AutoFacturacaoPedeAtrib = 0;

    String ImpDoc2Via = "";

    int DocCopiaConfirmaEnvioWebS = 0;

    int PedeDadosTransp = 0;
    int DocTranspEnviaAT = 0;
    int PedeRefGuia = 0;

    int DocContaTerc = 0;

    String GtTipoCriar = "";

    int CopiaDocumentoOriginal_Integrado = 0;

    String IvaCaixaTipoCriar = "";

    int IVACaixa = 0;

    int Recibo = 0;

    // Variáveis de suporte, preenchidas a partir de TipoMovHash quando é
    // passada a data do documento
    String Mov_UltHash = "";
    String Mov_ProxNumero = "";
    String Mov_UltData = "";
    boolean Mov_PodeMexerNumero = false;
    boolean Mov_PedeSujPass = false;
    String Mov_DataLoad = "";

    String RecClassificaAnt2018 = "";

    String TipoDesconto = "";

    String CAE = "";

    /**
     * Returns an empty string when the date is accepted, and otherwise a message that keeps its
     * exp_ or ex1_ prefix. Ptodata must have at least four characters and begin with the year,
     * since the year check runs outside the try. Dates are compared as strings, so they need one
     * fixed-width, year-first format for the order to be right.
     */
    public static String ValidaData(DB_Empresa PToDBEmp, String Ptotipomov, String Ptodata) {
        String Result = "";
        Cursor cursor = null;
        String ARData = "";

        // The year prefix is compared as text with AnoCalculo, and an earlier year is refused
        // before the database is touched.
        if (Ptodata.substring(0, 4).compareTo(MainMod.config_ParamGeral.AnoCalculo) < 0) {
            Result = "exp_O Ano da data não pode ser inferior a " + MainMod.config_ParamGeral.AnoCalculo + "!";
            return Result;
        }

        // Any exception from here on is swallowed, and the method returns whatever message was set
        // before it, possibly none.
        try {
            String ARAnoData = Ptodata.substring(0, 4);
            ArrayList<String> targs = new ArrayList<String>();
            targs.add(Ptotipomov);
            targs.add(ARAnoData);

            // Vamos verificar se estamos a lancar dentro da data limite
            cursor = PToDBEmp.Database().rawQuery("Select UltData from TipoMovHash Where Tipo=? and Ano=? ", Funcoes.stringarray_ArrayList2Array(targs));
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    ARData = FuncoesDB.cs(cursor, "UltData");

                    // A date equal to UltData is allowed; only a strictly earlier one is refused.
                    if (Ptodata.compareTo(ARData) < 0) {
                        Result = "exp_Data Inválida!\nA data não pode ser anterior à data do último movimento efectuado!\nÚltima Data:" + Funcoes.string_gData(ARData);
                    }
                } else {
                    // Se não existe nenhum movimento, verifica se o
                    // utilizador está a fazer um movimento anterior à última
                    // importação de dados
                    if (Ptodata.compareTo(MainMod.config_ExportVendedores.DataUltExport) < 0) {
                        Result = "ex1_Atenção que está a fazer um movimento com data anterior à da última importação de dados que efectuou!";
                    }
                }
                cursor.close();
            }
        } catch (Exception Ex) {
            // Erro sem tratamento
        }

        return Result;
    }

    /**
     * Writes the TipoMovHash row keyed by type and year. It first checks whether the row exists,
     * then either updates UltHash, UltData and UltNum or inserts a full row. Returns true when the
     * write completes. An android SQLException is printed and gives false, while other exceptions
     * reach the caller.
     */
    public static boolean ActualizaUltMov(DB_Empresa PToDBEmp, String Ptotipomov, String PAno, String PUltHash, String PUltData, String PUltNum) {
        boolean Result = false;
        Cursor cursor;

        String[] targs0 = new String[2];

        targs0[0] = Ptotipomov;
        targs0[1] = PAno;

        try {
            cursor = PToDBEmp.Database().rawQuery("Select Tipo from TipoMovHash Where Tipo=?" + " and Ano=?", targs0);
            Boolean ARRegExiste = false;
            if (cursor != null) {
                ARRegExiste = cursor.moveToFirst();
                cursor.close();
            }

            ContentValues cv = new ContentValues();

            if (ARRegExiste) { // update
                cv.put("UltHash", PUltHash);
                cv.put("UltData", PUltData);
                cv.put("UltNum", PUltNum);

                String[] targs = new String[2];
                targs[0] = Ptotipomov;
                targs[1] = PAno;

                PToDBEmp.Database().update("TipoMovHash", cv, "Tipo=? and Ano=?", targs);
            } else { // insert
                cv.put("Tipo", Ptotipomov);
                cv.put("Ano", PAno);
                cv.put("UltHash", PUltHash);
                cv.put("UltData", PUltData);
                cv.put("UltNum", PUltNum);

                PToDBEmp.Database().insertOrThrow("TipoMovHash", null, cv);
            }

            Result = true;
        } catch (SQLException ex) {
            ex.printStackTrace();
        }

        return Result;
    }

    /**
     * Clears the Mov_ fields first so that a reused object never keeps numbering from an earlier
     * type or year, and records the passed date in Mov_DataLoad. Returns true only when the
     * TabTipoMov row was found. Errors after that are printed and do not change the result.
     */
    private boolean LoadDB0(DB_Empresa DBEmp, String PToCodigo, String PToDataDoc) {
        boolean Result = false;

        this.Mov_UltHash = "";
        this.Mov_ProxNumero = "";
        this.Mov_UltData = "";
        this.Mov_PedeSujPass = false;

        this.Mov_PodeMexerNumero = false;

        this.Mov_DataLoad = PToDataDoc;

        try {
            String[] targs = new String[1];

            targs[0] = PToCodigo;

            Cursor cursor = DBEmp.Database().rawQuery("Select * from TabTipoMov Where Codigo=? ",
                    targs);

            if (cursor.moveToFirst()) {
                Result = true;
                Funcoes.void_LoadCursor2Class(this, cursor);
            }

            cursor.close();

            // Se nao foi passada nenhuma data, podemos sair
            if (PToDataDoc.equals(""))
                return Result;

            this.Mov_PodeMexerNumero = false;
            // Uses this.Codigo as set from the loaded row, and the first four characters of
            // PToDataDoc as the year, so the date must start with the year.
            cursor = DBEmp.Database().rawQuery("Select UltHash,UltData,UltNum from TipoMovHash Where Tipo=? and Ano=? ", new String[]{this.Codigo, PToDataDoc.substring(0, 4)});
            if (cursor.moveToNext()) {
                // The next number is UltNum plus one, passed with width 8 to Funcoes.string_Zerar,
                // so UltNum 41 gives 42. A year with no row starts at 00000001.
                int vUlt = Funcoes.int_dr(cursor.getString(cursor.getColumnIndex("UltNum")));
                this.Mov_ProxNumero = Funcoes.string_Zerar(String.valueOf(vUlt + 1), 8);

                this.Mov_UltHash = cursor.getString(cursor.getColumnIndex("UltHash"));
                this.Mov_UltData = cursor.getString(cursor.getColumnIndex("UltData"));
            } else {
                this.Mov_ProxNumero = "00000001";
            }
            cursor.close();
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }

        // This check runs after the hash lookup or an exception, but not when no date was passed,
        // because that path returns early. So Mov_PedeSujPass can only become true on a load with
        // a date.
        if (((this.Modulo.equals("FC")) || (this.Modulo.equals("CL"))) && (this.TipoMovClassifica.equals("FS"))) {
            this.Mov_PedeSujPass=true;
        }

        return Result;
    }

    /**
     * Loads the type without numbering data. Any exception is printed and reported as false.
     */
    public boolean LoadDB(DB_Empresa DBEmp, String PToCodigo) {
        boolean ArResultTmp = false;

        try {
            ArResultTmp = LoadDB0(DBEmp, PToCodigo, "");
        } catch (Exception e) {
            e.printStackTrace();

            return false;
        }

        return ArResultTmp;
    }

    /**
     * The finally block closes the connection on both the return path and the exception path,
     * checking isOpen first.
     */
    public boolean LoadDB(Context PToContext, String PToCodigo) {
        DB_Empresa DBEmp = new DB_Empresa(PToContext, MainMod.DB_EmpresaName);
        try {
            DBEmp.open();

            return LoadDB0(DBEmp, PToCodigo, "");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (DBEmp.Database().isOpen())
                DBEmp.close();
        }

        return false;
    }

    public boolean LoadDBForMov(Context PToContext, String PToCodigo, String PToDataDoc) {
        DB_Empresa DBEmp = new DB_Empresa(PToContext, MainMod.DB_EmpresaName);
        try {
            DBEmp.open();

            return LoadDB0(DBEmp, PToCodigo, PToDataDoc);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (DBEmp.Database().isOpen())
                DBEmp.close();
        }

        return false;
    }

    /**
     * Uses the caller's open connection, which the caller must close. A non-empty PToDataDoc also
     * loads that year's numbering.
     */
    public boolean LoadDBForMov(DB_Empresa PToDBEmp, String PToCodigo, String PToDataDoc) {
        return LoadDB0(PToDBEmp, PToCodigo, PToDataDoc);
    }

}
