package pt.elsif.avvendedor;

import android.content.Context;
import java.util.Map;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

public class ImprimeDocs {

    Context m_ctx;
    private BluetoothPrinter zprinter;
    private DB_Empresa mDbe = null;

    String m_dataini = "";
    String m_datafim = "";
    String m_grupo = "";
    String m_familia = "";
    String m_subfamilia = "";

    CPrestacaoContas m_cpc;

    /**
     * Prints the account report for an 80 mm printer on zprinter. The sections always come in the
     * same order: header, movement types, client counts, VAT, payment methods, products, then
     * paper feed. It always returns true.
     */
    private boolean  ImprimePrestacaoContas80mm()
    {
        // uses the shared connection when there is one, otherwise opens a local one
        DB_Empresa mDbe = this.mDbe;
        // A shared connection in the field takes priority. Only when it is null is a local one
        // opened, and only that one is closed at the end.
        if (mDbe == null) {
            mDbe = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
            mDbe.open();
        }

        if (MainMod.config_ParamGeral.DocCliRapidImpLogo==1) {
            PrintLogo();
        }

        zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4,1);
        zprinter.SetBold(2);

        // With a trade name, it is printed bold and the company name follows in normal weight.
        // Without one, the company name keeps the bold set above.
        if (MainMod.config_ParamGeral.DesignaComercial.trim().length()>0) {
            zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.DesignaComercial)));
            zprinter.NewLine();
            zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
            zprinter.SetBold(0);
            zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.NomeEmpresa)));
        } else {
            zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.NomeEmpresa)));
        }
        zprinter.NewLine();
        zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4,0);

        zprinter.SetBold(0);
        // The separator is exactly getPrintCols() characters wide, so it spans the line at any
        // printer width.
        zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()) );

        zprinter.NewLine();
        zprinter.SetBold(1);
        zprinter.L("Prestacao de Contas ");
        zprinter.NewLine();
        zprinter.SetBold(0);
        zprinter.L("De "+Funcoes.string_gData(m_dataini)+" ate "+Funcoes.string_gData(m_datafim));

        /*GRUPO*/
        String strgrp = "";
        if (m_grupo.trim().length()>0) {
            CTabDefault tab = new CTabDefault();
            // If the code is not found, the label stays empty and only "Grupo :" is printed. An
            // empty filter prints the "all" text instead.
            if (tab._LoadDB(mDbe, "TabGrupoCli", m_grupo)) {
                strgrp = tab.Codigo + " " + tab.Descricao;
            }
        } else {
            strgrp = "Todos os Grupos";
        }
        zprinter.NewLine();
        zprinter.L("Grupo :");
        // Descriptions start at column 15 so the three filter lines line up.
        zprinter.L(Funcoes.string_TiraAcentos(strgrp), 15);

        /*FAMILIA*/
        String strfam = "";
        if (m_familia.trim().length()>0) {
            CTabDefault tab = new CTabDefault();
            if (tab._LoadDB(mDbe, "TabFamCli", m_familia)) {
                strfam = tab.Codigo + " " + tab.Descricao;
            }
        } else {
            strfam = "Todas as Familias";
        }
        zprinter.NewLine();
        zprinter.L("Familia:");
        zprinter.L(Funcoes.string_TiraAcentos(strfam), 15);

        /*SUBFAMILIA*/
        String strsubfam = "";
        if (m_subfamilia.trim().length()>0) {
            CTabDefault tab = new CTabDefault();
            if (tab._LoadDB(mDbe, "TabSubFamCli", m_subfamilia)) {
                strsubfam = tab.Codigo + " " + tab.Descricao;
            }
        } else {
            strsubfam = "Todas as Subfamilias";
        }
        zprinter.NewLine();
        zprinter.L("Subfamilia:");
        zprinter.L(Funcoes.string_TiraAcentos(strsubfam), 15);

        zprinter.NewLine();

        zprinter.L("Data de emissao :["+  Funcoes.string_getCurrentDateTime() + "]");


        zprinter.NewLine();
        zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));


        /*TIPOS DE MOVIMENTO REGISTADO*/
        zprinter.NewLine();
        zprinter.SetBold(0);
        zprinter.L("TIPOS DE MOVIMENTO");
        // Columns are placed at fixed offsets from getPrintCols(). At 48 columns that is 26 and
        // 36, with VALOR at the edge. Rows must reuse the same offsets to stay under their
        // headings.
        zprinter.R("do Nr.", zprinter.getPrintCols() - 22);
        zprinter.R("ao Nr.", zprinter.getPrintCols() - 12);
        zprinter.R("VALOR");
        zprinter.NewLine();
        zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
        for (CPrestacaoContas.CTotTiposMov totmov :  m_cpc.TotaisTipoMov)
        {
            zprinter.NewLine();
            zprinter.L(Funcoes.string_TiraAcentos(totmov.TipoMov+" "+totmov.TipoMovDesc));
            zprinter.NewLine();

            zprinter.R(totmov.NumeroIni, zprinter.getPrintCols() - 22);
            zprinter.R(totmov.NumeroFim, zprinter.getPrintCols() - 12);
            zprinter.R(Funcoes.string_FDNum(totmov.TotalMov, MainMod.config_ParamGeral.CasaDec));

        }

        /*CONTAGENS DE CLIENTES*/
        zprinter.NewLine();
        zprinter.NewLine();
        zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
        zprinter.NewLine();
        zprinter.L("CONTAGENS DE CLIENTES");
        zprinter.R("TOTAL");
        zprinter.NewLine();
        zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
        for (CPrestacaoContas.CCountClientes totcli : m_cpc.TotaisClientes )
        {
            zprinter.NewLine();
            zprinter.L(Funcoes.string_TiraAcentos(totcli.ItemDesc));
            // Counts are integers, so they are printed with zero decimals, unlike the money
            // columns, which use CasaDec.
            zprinter.R(Funcoes.string_FDNum(totcli.Count,0));

        }

        /*TOTAIS POR TAXA IVA */
        zprinter.NewLine();
        zprinter.NewLine();
        zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
        zprinter.NewLine();
        zprinter.L("T.IVA");
        zprinter.R("TX",zprinter.getPrintCols()-30);
        zprinter.R("DESCONTO",zprinter.getPrintCols()-20);
        zprinter.R("INCIDENC.",zprinter.getPrintCols()-10);
        zprinter.R("MONTANTE");
        zprinter.NewLine();
        zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));

        // The totals add the same values printed on each row, so the TOTAIS line matches the
        // column sums.
        double ttdesc = 0;
        double ttincid = 0;
        double ttivadent = 0;
        for(Map.Entry<String, CPrestacaoContas.CResIva> entry : m_cpc.TotaisIva.entrySet() )
        {
            zprinter.NewLine();
            zprinter.L("(" + entry.getValue().Codigo +") ");
            // The rate always uses 2 decimals, independent of CasaDec.
            zprinter.R(Funcoes.string_FDNum(entry.getValue().Taxa,2),zprinter.getPrintCols()-30);
            zprinter.R(Funcoes.string_FDNum(entry.getValue().Desconto, MainMod.config_ParamGeral.CasaDec),zprinter.getPrintCols()-20);
            zprinter.R(Funcoes.string_FDNum(entry.getValue().Incidencia, MainMod.config_ParamGeral.CasaDec),zprinter.getPrintCols()-10);
            zprinter.R(Funcoes.string_FDNum(entry.getValue().Valor, MainMod.config_ParamGeral.CasaDec));

            ttincid += entry.getValue().Incidencia;
            ttivadent += entry.getValue().Valor;
            ttdesc += entry.getValue().Desconto;
        }
        zprinter.NewLine();
        zprinter.L(Funcoes.string_getString("-",zprinter.getPrintCols()) );
        zprinter.NewLine();
        zprinter.SetBold(1);
        zprinter.L("TOTAIS");
        // The TX column at offset -30 has no total. The -20 and -10 offsets must match the
        // DESCONTO and INCIDENC. headings.
        zprinter.R(Funcoes.string_FDNum(ttdesc,MainMod.config_ParamGeral.CasaDec),zprinter.getPrintCols()-20);
        zprinter.R(Funcoes.string_FDNum(ttincid,MainMod.config_ParamGeral.CasaDec),zprinter.getPrintCols()-10);
        zprinter.R(Funcoes.string_FDNum(ttivadent,MainMod.config_ParamGeral.CasaDec));
        zprinter.NewLine();
        zprinter.SetBold(0);

        /*TOTAIS POR FORMAS DE PAGAMENTO */
        zprinter.NewLine();
        zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
        zprinter.NewLine();
        zprinter.L("FORMAS PAGAMENTO");
        zprinter.R("PAGAMENTO",zprinter.getPrintCols()-12);
        zprinter.R("RECEBIMENTO");
        zprinter.NewLine();
        zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
        for(Map.Entry<String, CPrestacaoContas.CResPagaComo> entry : m_cpc.TotaisPagaComo.entrySet() )
        {
            zprinter.NewLine();
            zprinter.L("(" + entry.getValue().Codigo +") "+entry.getValue().Descricao);
            zprinter.R(Funcoes.string_FDNum(entry.getValue().Pag,MainMod.config_ParamGeral.CasaDec),zprinter.getPrintCols()-12);
            zprinter.R(Funcoes.string_FDNum(entry.getValue().Rec,MainMod.config_ParamGeral.CasaDec));
        }

        /*TOTAIS POR PRODUTO*/
        zprinter.NewLine();
        zprinter.NewLine();
        zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
        zprinter.NewLine();
        zprinter.L("PRODUTO/TIPO");
        zprinter.R("ILIQ.",zprinter.getPrintCols()-30);
        zprinter.R("DESC.",zprinter.getPrintCols()-20);
        zprinter.R("IVA",zprinter.getPrintCols()-10);
        zprinter.R("TOTAL");
        zprinter.NewLine();
        zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
        for(Map.Entry<String, CPrestacaoContas.CResProd> entry : m_cpc.TotaisProd.entrySet() )
        {
            zprinter.NewLine();

            zprinter.L("(" + entry.getValue().Codigo +") "+entry.getValue().Descricao);

            // Under each product, one line is printed per movement type with its own amounts. The
            // NewLine after the inner loop separates products.
            for (Map.Entry<String, CPrestacaoContas.CResProdTipoMov> entry2 : entry.getValue().TiposMov.entrySet() )
            {
                zprinter.NewLine();
                zprinter.L("(" + entry2.getValue().Codigo +")");
                zprinter.R( Funcoes.string_FDNum(entry2.getValue().ValorIliq,MainMod.config_ParamGeral.CasaDec) , zprinter.getPrintCols()-30);
                zprinter.R( Funcoes.string_FDNum(entry2.getValue().TotalDesc,MainMod.config_ParamGeral.CasaDec),zprinter.getPrintCols()-20);
                zprinter.R( Funcoes.string_FDNum(entry2.getValue().ValIva,MainMod.config_ParamGeral.CasaDec),zprinter.getPrintCols()-10);
                zprinter.R( Funcoes.string_FDNum(entry2.getValue().Tot,MainMod.config_ParamGeral.CasaDec));
            }
            zprinter.NewLine();
        }

        /*AVANCO DE PAPEL*/
        zprinter.NewLine();
        zprinter.NewLine();
        zprinter.NewLine();
        zprinter.NewLine();
        zprinter.NewLine();

        // only the locally opened connection is closed
        if ((this.mDbe==null)&&(mDbe.Database().isOpen()))
        {
            // This close runs only if every print step above returns normally; nothing closes the
            // local connection on an exception.
            mDbe.close();
        }

        return true;
    }
}
