package pt.elsif.avvendedor;
import android.content.Context;
import android.database.Cursor;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

public class ImprimeDocs 
{
    Context m_ctx;
        private BluetoothPrinter zprinter;
        private DB_Empresa mDbe = null;
        private String m_lastError = "";
        String m_datafim = "";
        String m_grupo = "";
        String m_familia = "";
        String m_subfamilia = "";
        String m_produto = "";

        /**
         * Prints the stock report for the current filters in the 58mm layout, and returns true
         * when the cursor had at least one row.
         */
        private boolean ImprimeExistencias58mm() {
            boolean isOnceOpen = true;
            Cursor wcursor;
            // This local shadows the field; when no shared connection is set, a connection is
            // opened here and closed in the finally block.
            DB_Empresa mDbe = this.mDbe;
            if (mDbe == null) {
                mDbe = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
                mDbe.open();
            }
            try {
                try {
                    // A null cursor returns false without setting m_lastError.
                    wcursor = getExistenciasCursorSQL(mDbe);
                    if (wcursor == null)
                        return (false);
                    // An empty result leaves isOnceOpen false, so nothing is printed (no header
                    // and no trailing feed) and the method returns false.
                    isOnceOpen = wcursor.moveToFirst();
                } catch (Exception e) {
                    e.printStackTrace();
                    m_lastError = e.getMessage();
                    return (false);
                }
                try {
                    if (isOnceOpen) {
                        if ((MainMod.config_ParamGeral.DocCliRapidImpLogo == 1))
                            PrintLogo();
                        this.zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
                        this.zprinter.SetBold(2);
                        // With a commercial name set, it is printed in bold above the plain
                        // company name; otherwise only the company name is printed, in bold.
                        if ((MainMod.config_ParamGeral.DesignaComercial.trim().length()) <= 0) {
                            this.zprinter.L(this.zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.NomeEmpresa)));
                        } else {
                            this.zprinter.L(this.zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.DesignaComercial)));
                            this.zprinter.NewLine();
                            this.zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
                            this.zprinter.SetBold(0);
                            this.zprinter.L(this.zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.NomeEmpresa)));
                        }
                        this.zprinter.NewLine();
                        this.zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
                        this.zprinter.SetBold(0);
                        this.zprinter.L(Funcoes.string_getString("=", this.zprinter.getPrintCols()));
                        this.zprinter.NewLine();
                        this.zprinter.SetBold(1);
                        this.zprinter.L("Existencias em Stock ");
                        this.zprinter.NewLine();
                        this.zprinter.SetBold(0);
                        this.zprinter.L("Vendas ate " + Funcoes.string_gData(m_datafim));
                        this.zprinter.NewLine();
                        // Each filter that is left blank prints an "all" line instead of a
                        // description looked up in its table.
                        if (m_produto.trim().length() != 0) {
                            CTabProdutos ctd = new CTabProdutos();
                            ctd.LoadDB(mDbe, m_produto);
                            this.zprinter.L("Produto:" + ctd.Descricao);
                        } else
                            this.zprinter.L("Todos os Produtos");
                        this.zprinter.NewLine();

                        if (m_grupo.trim().length() != 0) {
                            CTabDefault ctd =new CTabDefault();
                            ctd._LoadDB(mDbe,"TabGrupoPro",m_grupo);
                            this.zprinter.L("Grupo:" + ctd.Descricao);
                        } else
                            this.zprinter.L("Todos os Grupos");

                        this.zprinter.NewLine();
                        if(m_familia.trim().length() != 0)
                        {
                            CTabDefault ctd =new CTabDefault();
                            ctd._LoadDB(mDbe,"TabFamPro",m_familia);
                            this.zprinter.L("Familia:" + ctd.Descricao);
                        }
                        else
                            this.zprinter.L("Todas as Familias");

                        this.zprinter.NewLine();
                        if(m_subfamilia.trim().length() != 0)
                        {
                            CTabDefault ctd =new CTabDefault();
                            ctd._LoadDB(mDbe,"TabSubFamPro",m_subfamilia);
                            this.zprinter.L("Subfamilia:" + ctd.Descricao);
                        }
                        else
                            this.zprinter.L("Todas as Subfamilias");

                        this.zprinter.NewLine();
                        this.zprinter.L("Data de emissao :["+Funcoes.string_getCurrentDateTime()+"]");
                        this.zprinter.NewLine();
                        this.zprinter.L(Funcoes.string_getString("=", this.zprinter.getPrintCols()));
                        this.zprinter.NewLine();
                        this.zprinter.L("Codigo");
                        // Descriptions start at column 17, in both the header and the rows.
                        this.zprinter.L("Descricao", 17);
                        this.zprinter.NewLine();
                        // These offsets must match the row values below: the columns end at
                        // getPrintCols()-20, getPrintCols()-10 and the line end, e.g. 12, 22 and
                        // 32 with 32 columns.
                        this.zprinter.R("Entradas", this.zprinter.getPrintCols() - 20);
                        this.zprinter.R("Saidas", this.zprinter.getPrintCols() - 10);
                        this.zprinter.R("Exist.");
                        this.zprinter.NewLine();
                        this.zprinter.L(Funcoes.string_getString("=", this.zprinter.getPrintCols()));


                        // In a do-while, the continue below jumps to the moveToNext() condition,
                        // so skipped rows still advance the cursor and the loop ends after the
                        // last row.
                        do {

                            String zCodigo= FuncoesDB.cs(wcursor,"Codigo");

                            // Sales are computed per cursor row, passing that row's Ref0, Ref1 and
                            // RefDtValidade together with the product code.
                            double zQtdSaida=FuncoesVerba.CalcSaidasAteData(mDbe,zCodigo,m_datafim,
                                    FuncoesDB.cs(wcursor,"Ref0"),
                                    FuncoesDB.cs(wcursor,"Ref1"),
                                    FuncoesDB.cs(wcursor,"RefDtValidade"));

                            // skip products with no stock and no sales up to the end date
                            if((FuncoesDB.cd(wcursor,"QuantExiste") ==0) && (zQtdSaida==0))
                                continue;

                            this.zprinter.NewLine();
                            this.zprinter.L(zCodigo);

                            String s= FuncoesDB.cs(wcursor,"Descricao");
                            s= Funcoes.string_TiraAcentos(s);
                            this.zprinter.L(s, 17);


                            // Reference lines are printed only for products with ControloRef equal
                            // to 1, and only for the references that are not blank.
                            if(FuncoesDB.ci(wcursor,"ControloRef")==1) {
                                if(FuncoesDB.cs(wcursor,"Ref0").trim().length() > 0) {
                                    this.zprinter.NewLine();
                                    s = MainMod.config_ParamGeral.DescRef0 + ": " + FuncoesDB.cs(wcursor, "Ref0");
                                    s = Funcoes.string_TiraAcentos(s);
                                    this.zprinter.L(s, 17);
                                }
                                if(FuncoesDB.cs(wcursor,"Ref1").trim().length() > 0) {
                                    this.zprinter.NewLine();
                                    s = MainMod.config_ParamGeral.DescRef1 + ": " + FuncoesDB.cs(wcursor, "Ref1");
                                    s = Funcoes.string_TiraAcentos(s);
                                    this.zprinter.L(s, 17);
                                }
                                if(FuncoesDB.cs(wcursor,"RefDtValidade").trim().length() > 0) {
                                    this.zprinter.NewLine();
                                    String v=FuncoesDB.cs(wcursor,"RefDtValidade");
                                    s = "Dt. Validade:" + Funcoes.string_gData(v);
                                    this.zprinter.L(s, 17);
                                }
                            }




                            this.zprinter.NewLine();

                            // The first quantity column prints QuantIni, and the last column is
                            // QuantIni minus sales up to m_datafim; e.g. QuantIni 10 and sales 3
                            // print 10, 3 and 7.
                            double zQtdExiste = FuncoesDB.cd(wcursor, "QuantIni");

                            this.zprinter.R(Funcoes.string_FDNum(zQtdExiste, MainMod.config_ParamGeral.CasaDecQuant),
                                    this.zprinter.getPrintCols()-20);
                            this.zprinter.R(Funcoes.string_FDNum(zQtdSaida,
                                                    MainMod.config_ParamGeral.CasaDecQuant),
                                            this.zprinter.getPrintCols()-10);

                            this.zprinter.R(Funcoes.string_FDNum((zQtdExiste - zQtdSaida),
                                            MainMod.config_ParamGeral.CasaDecQuant));

                            this.zprinter.NewLine();

                            // A dashed separator is printed after every row except the cursor's
                            // last one.
                            if (!(wcursor.isLast()))
                                this.zprinter.L(Funcoes.string_getString("-", this.zprinter.getPrintCols()));

                        } while (wcursor.moveToNext());


                        this.zprinter.NewLine();
                        this.zprinter.L(Funcoes.string_getString("=", this.zprinter.getPrintCols()));
                        this.zprinter.SetBold(1);
                        this.zprinter.NewLine();


                        isOnceOpen = true;
                    }

                    wcursor.close();

                    // The closing feed and the bold reset run only when a report was printed.
                    if(isOnceOpen)
                    {
                        this.zprinter.NewLine();
                        this.zprinter.SetBold(0);
                        this.zprinter.NewLine();
                        this.zprinter.NewLine();
                        this.zprinter.NewLine();
                        this.zprinter.NewLine();
                    }

                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    m_lastError = e.getMessage();
                }
                return isOnceOpen;
            } finally {
                // close the database only when it was opened here
                if (((this.mDbe == null) && (mDbe.Database().isOpen())))
                    mDbe.close();
            }
        }




}
