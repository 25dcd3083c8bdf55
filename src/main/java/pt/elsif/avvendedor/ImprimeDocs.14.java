package pt.elsif.avvendedor;
import android.content.Context;
import java.util.Map;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

public class ImprimeDocs {

    private DB_Empresa mDbe = null;
    
    Context m_ctx;
    
    CPrestacaoContas m_cpc;
    private BluetoothPrinter zprinter;
    
    /**
     * Prints the account summary (prestacao de contas) for a 58mm printer from m_cpc and the date
     * and filter fields. It always returns true. zprinter and m_cpc must be set before the call.
     */
    private boolean ImprimePrestacaoContas58mm(){
        
        // Uses the shared connection if there is one, otherwise opens its own
        DB_Empresa mDbe = this.mDbe;
        if (mDbe == null){
            mDbe = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
            mDbe.open();
        }
        
        // The logo prints only when the setting is exactly 1.
        if(MainMod.config_ParamGeral.DocCliRapidImpLogo == 1) PrintLogo();
        
        zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4,1);

        zprinter.SetBold(2);
        
        // With a trade name, it prints in bold and the company name follows unbolded. Otherwise
        // the company name takes the bold line.
        if (MainMod.config_ParamGeral.DesignaComercial.trim().length() > 0){
            zprinter.L( zprinter.JustNaoCorta( Funcoes.string_TiraAcentos( MainMod.config_ParamGeral.DesignaComercial ) ));
            zprinter.NewLine();
            zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4,1);
            zprinter.SetBold(0);
            zprinter.L( zprinter.JustNaoCorta( Funcoes.string_TiraAcentos( MainMod.config_ParamGeral.NomeEmpresa ) ));
        } else {
            zprinter.L( zprinter.JustNaoCorta( Funcoes.string_TiraAcentos( MainMod.config_ParamGeral.NomeEmpresa ) ));
        }
        zprinter.NewLine();
        
        zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4,0);
        
        zprinter.SetBold(0);
        zprinter.L(   Funcoes.string_getString("=", zprinter.getPrintCols()) );
        zprinter.NewLine();

        zprinter.SetBold(1);
        
        zprinter.L( "Prestacao de Contas ");
        zprinter.NewLine();
        
        zprinter.SetBold(0);
        zprinter.L( "De " + Funcoes.string_gData( m_dataini ) + " ate " + Funcoes.string_gData( m_datafim ) );

        // Grupo
        String s = "";
        // An empty or blank filter means no filter, and the line shows the "all" label instead of
        // a code.
        if (m_grupo.trim().length() > 0){
            CTabDefault ctd = new CTabDefault();
            // If the group lookup fails, s keeps its initial "" and the group line prints blank.
            if (ctd._LoadDB(mDbe, "TabGrupoCli", m_grupo) == true){
                s   = ctd.Codigo +  " " + ctd.Descricao;
            }
        } else {
            s   = "Todos os Grupos";
        }
        zprinter.NewLine();
        zprinter.L("Grupo :");
        // Value starts at column 12 on the same line as its label.
        zprinter.L( Funcoes.string_TiraAcentos(s), 12 );
        
        // Familia
        if (m_familia.trim().length() > 0){
            CTabDefault ctd = new CTabDefault();
            if (ctd._LoadDB(mDbe, "TabFamCli", m_familia) == true){
                s   = ctd.Codigo +  " " + ctd.Descricao;
            } else {
                s   = "";
            }
        } else {
            s   = "Todas as Familias";
        }
        
        zprinter.NewLine();
        zprinter.L("Familia:");
        zprinter.L( Funcoes.string_TiraAcentos(s), 12 );
        
        // subfamilia
        if (m_subfamilia.trim().length() > 0){
            CTabDefault ctd = new CTabDefault();
            if (ctd._LoadDB(mDbe, "TabSubFamCli", m_subfamilia) == true){
                s   = ctd.Codigo +  " " + ctd.Descricao;
            } else {
                s   = "";
            }
            
        } else {
            s   = "Todas as Subfamilias";
        }
        zprinter.NewLine();
        zprinter.L("Subfamilia:");
        zprinter.L( Funcoes.string_TiraAcentos(s), 12 );
        zprinter.NewLine();
        
        zprinter.L( "Emissao:   ["+Funcoes.string_getCurrentDateTime()+"]");
        zprinter.NewLine();
        
        zprinter.L(   Funcoes.string_getString("=", zprinter.getPrintCols()) );
        zprinter.NewLine();
        
        zprinter.SetBold(0);
        zprinter.L( "TIPOS DE MOVIMENTO");
        zprinter.NewLine();
        zprinter.L( "do Nr.", 1 );
        zprinter.L( "ao Nr.", 11 );
        zprinter.R( "VALOR" );
        zprinter.NewLine();
        
        zprinter.L(   Funcoes.string_getString("=", zprinter.getPrintCols()) );
        
        // Looping de tipos de mov
        for (CPrestacaoContas.CTotTiposMov TipoMov:m_cpc.TotaisTipoMov){
            zprinter.NewLine();
            zprinter.L( Funcoes.string_TiraAcentos(TipoMov.TipoMov+" "+TipoMov.TipoMovDesc) );
            zprinter.NewLine();
            zprinter.L( TipoMov.NumeroIni, 1 );
            zprinter.L( TipoMov.NumeroFim, 11 );
            zprinter.R( Funcoes.string_FDNum(TipoMov.TotalMov, MainMod.config_ParamGeral.CasaDec) ) ;
        }
        zprinter.NewLine();
        zprinter.NewLine();
        zprinter.L(   Funcoes.string_getString("=", zprinter.getPrintCols()) );
        zprinter.NewLine();
        
        // Clientes totais
        zprinter.L( "CONTAGENS DE CLIENTES");
        zprinter.R( "TOTAL" );
        zprinter.NewLine();
        
        zprinter.L(   Funcoes.string_getString("=", zprinter.getPrintCols()) );
        for (CPrestacaoContas.CCountClientes ClientesEntry:m_cpc.TotaisClientes){
            zprinter.NewLine();
            zprinter.L( Funcoes.string_TiraAcentos(ClientesEntry.ItemDescAbrev) );
            // Client counts are whole numbers, so no decimals, unlike the money columns that use
            // CasaDec.
            zprinter.R( Funcoes.string_FDNum(ClientesEntry.Count, 0) );
        }
        zprinter.NewLine();
        zprinter.NewLine();
        zprinter.L(   Funcoes.string_getString("=", zprinter.getPrintCols()) );
        zprinter.NewLine();
        
        // Matriz de Iva
        zprinter.L("T.IVA");
        // The header offsets here must match the row offsets in the loop below, or the values
        // drift off their headings.
        zprinter.R( "TX", zprinter.getPrintCols() - 22 );
        zprinter.R( "INCIDENC.", zprinter.getPrintCols() - 10 );
        zprinter.R( "MONTANTE" );
        zprinter.NewLine();
        
        zprinter.L(   Funcoes.string_getString("=", zprinter.getPrintCols()) );
        
        double TotIncidencia     = 0.00;
        double TotValorIva       = 0.00;
        double TotIvaDescontoLin = 0.00;
        
        for (Map.Entry<String, CPrestacaoContas.CResIva> TotValorivaEntry:m_cpc.TotaisIva.entrySet()){
         
            zprinter.NewLine();
            zprinter.L( "(" + TotValorivaEntry.getValue().Codigo + ") " );
            zprinter.R( Funcoes.string_FDNum(TotValorivaEntry.getValue().Taxa, 2), zprinter.getPrintCols() - 22 );

            // Each row shows incidence net of its discount. The totals keep gross incidence and
            // discount apart and subtract them once at the end. For example, rows of 100 less 10
            // and 50 less 0 print 90 and 50, and the total prints 150 - 10 = 140.
            zprinter.R( Funcoes.string_FDNum((TotValorivaEntry.getValue().Incidencia - TotValorivaEntry.getValue().Desconto), MainMod.config_ParamGeral.CasaDec), zprinter.getPrintCols() - 10 );
            zprinter.R( Funcoes.string_FDNum(TotValorivaEntry.getValue().Valor, MainMod.config_ParamGeral.CasaDec) );
            TotIncidencia       += TotValorivaEntry.getValue().Incidencia;
            TotValorIva         += TotValorivaEntry.getValue().Valor;
            TotIvaDescontoLin   += TotValorivaEntry.getValue().Desconto;
        }
        
        zprinter.NewLine();
        zprinter.L(Funcoes.string_getString("-", zprinter.getPrintCols()));
        zprinter.NewLine();
        
        zprinter.SetBold(1);
        zprinter.L("TOTAIS");
        // Net incidence total, aligned under the row column at getPrintCols() - 10. The TX column
        // has no total.
        zprinter.R( Funcoes.string_FDNum(TotIncidencia - TotIvaDescontoLin, MainMod.config_ParamGeral.CasaDec), zprinter.getPrintCols() - 10 );
        zprinter.R( Funcoes.string_FDNum(TotValorIva, MainMod.config_ParamGeral.CasaDec) );
        zprinter.NewLine();
        zprinter.SetBold(0);
        
        zprinter.NewLine();
        zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
        zprinter.NewLine();
        
        zprinter.L( "FORMAS PAGAMENTO");
        zprinter.NewLine();
        zprinter.R( "PAGAMENTO", zprinter.getPrintCols()- 15 );
        zprinter.R( "RECEBIMENTO" );
        zprinter.NewLine();
        zprinter.L(   Funcoes.string_getString("=", zprinter.getPrintCols()) );

        for (Map.Entry<String, CPrestacaoContas.CResPagaComo> PagaComoEntry:m_cpc.TotaisPagaComo.entrySet()) {
            zprinter.NewLine();
            zprinter.L( "("+PagaComoEntry.getValue().Codigo+") "+ PagaComoEntry.getValue().Descricao );
            zprinter.NewLine();
            zprinter.R( Funcoes.string_FDNum(PagaComoEntry.getValue().Pag, MainMod.config_ParamGeral.CasaDec), zprinter.getPrintCols() - 16 );
            zprinter.R( Funcoes.string_FDNum(PagaComoEntry.getValue().Rec, MainMod.config_ParamGeral.CasaDec) );
        }

        zprinter.NewLine();
        zprinter.NewLine();
        zprinter.L(   Funcoes.string_getString("=", zprinter.getPrintCols()) );
        zprinter.NewLine();

        zprinter.L("PRODUTO/TIPO");
        zprinter.NewLine();
        zprinter.R( "LIQ.", zprinter.getPrintCols() - 22 );
        zprinter.R( "IVA", zprinter.getPrintCols() - 12 );
        zprinter.R( "TOTAL" );
        zprinter.NewLine();
        zprinter.L(   Funcoes.string_getString("=", zprinter.getPrintCols()) );

        for (Map.Entry<String, CPrestacaoContas.CResProd> TotProdEntry:m_cpc.TotaisProd.entrySet()){
            zprinter.NewLine();
            zprinter.L( "(" + TotProdEntry.getValue().Codigo + ") " + TotProdEntry.getValue().Descricao );

            for (Map.Entry<String, CPrestacaoContas.CResProdTipoMov> ProdTipEntry:TotProdEntry.getValue().TiposMov.entrySet()){
                zprinter.NewLine();
                zprinter.L( "(" + ProdTipEntry.getValue().Codigo + " - " + ProdTipEntry.getValue().Descricao + ")"  ) ;
                zprinter.NewLine();
                // Two right-aligned fields sit on this line: net value at cols - 22, then VAT at
                // cols - 12. Total follows flush right, so the call order sets the left-to-right
                // layout.
                zprinter.R( Funcoes.string_FDNum(ProdTipEntry.getValue().ValorIliq - ProdTipEntry.getValue().TotalDesc, MainMod.config_ParamGeral.CasaDec), zprinter.getPrintCols() - 22);                zprinter.R( Funcoes.string_FDNum(ProdTipEntry.getValue().ValIva, MainMod.config_ParamGeral.CasaDec), zprinter.getPrintCols() - 12 ) ;
                zprinter.R( Funcoes.string_FDNum(ProdTipEntry.getValue().Tot, MainMod.config_ParamGeral.CasaDec) );
            }
            zprinter.NewLine();
        }

        zprinter.NewLine();
        zprinter.NewLine();
        zprinter.NewLine();
        zprinter.NewLine();
        zprinter.NewLine();
        
        // Only closes the connection opened here
        if (this.mDbe == null){
            if (mDbe.Database().isOpen() == true) mDbe.close();
        }
        
        return true;
    }
    
    
    /**
     * Returns one row per document line, with every header, transport and VAT-exemption column
     * repeated on each row. It takes three positional parameters in the order Tipo, Numero, Ano.
     * Only lines with Sinal=1 are returned, ordered by NumRegisto. v_TabPostal and TabTipoMov are
     * inner joins, so a document with no matching postal code or movement type yields no rows at
     * all. The IfNull wrappers turn unmatched outer joins into '' and keep them from being null.
     * OutImpTotSIva is other-tax total minus its six VAT incidences, summed per document, and 0
     * when the document has no such rows.
     */
    private String getEncomendaSQL(){
        return "" +
        "Select ifnull(MovEnc.QRCode,'') as QRCode, ifnull(MovEnc.NumDocAT,'') as NumDocAT, IfNull(MovEnc.ATCUD,'') as ATCUD, MovEnc.NumRegisto, MovEnc.DataSys, MovEnc.Codigo, MovEnc.Descricao, MovEnc.Deferencia, " +
        "MovEnc.Morada,MovEnc.Local, MovEnc.CodPostal, v_TabPostal.Descricao as CodPostalDesc , MovEnc.Contribuinte,MovEnc.Data, MovEnc.Tipo, TabTipoMov.Descricao As TipoDesc, " +
        "TabTipoMov.TipoMovClassifica,TabTipoMov.AutoFacturacao, MovEnc.Numero,MovEnc.ValorIRS, MovEnc.TipoRetencao, MovEnc.TabIva1, MovEnc.TabIva2, MovEnc.TabIva3, " +
        "MovEnc.TabIva4, MovEnc.TabIva5, MovEnc.TabIva6,MovEnc.TaxIva1, MovEnc.TaxIva2, MovEnc.TaxIva3, MovEnc.TaxIva4, MovEnc.TaxIva5, MovEnc.TaxIva6," +
        "MovEnc.Valor1, MovEnc.Valor2, MovEnc.Valor3, MovEnc.Valor4, MovEnc.Valor5, MovEnc.Valor6,MovEnc.ValIva1, MovEnc.ValIva2, MovEnc.ValIva3, MovEnc.ValIva4, " +
        "MovEnc.ValIva5, MovEnc.ValIva6,MovEnc.Desconto1, MovEnc.Desconto2, MovEnc.Desconto3, MovEnc.Desconto4, MovEnc.Desconto5, MovEnc.Desconto6," +
        "IfNull(MotivoIse1.Mencao,'') as TabIva1MotivoIse," +
        "IfNull(MotivoIse2.Mencao,'') as TabIva2MotivoIse," +
        "IfNull(MotivoIse3.Mencao,'') as TabIva3MotivoIse," +
        "IfNull(MotivoIse4.Mencao,'') as TabIva4MotivoIse," +
        "IfNull(MotivoIse5.Mencao,'') as TabIva5MotivoIse," +
        "IfNull(MotivoIse6.Mencao,'') as TabIva6MotivoIse," +
        "MovEnc.Valor, MovEnc.Desconto, MovEnc.Iva, MovEnc.TotalDoc, MovEnc.NotaCertificacao, IfNull(TabVendedor.Descricao,'') as VendedorDesc,MovEnc.Observa, " +
        "TabTipoMov.IvaCaixa, TabTipoMov.TipoMovClassifica, IfNull(DadosTransporte.Carga_Morada,'') as Carga_Morada," +
        "IfNull(DadosTransporte.Carga_CodPostal,'') as Carga_CodPostal, IfNull(DadosTransporte.Carga_Localidade,'') as Carga_Localidade," +
        "IfNull(DadosTransporte.Data_Inicio,'') as Data_Inicio,IfNull(DadosTransporte.Hora_Inicio,'') as Hora_Inicio," +
        "IfNull(DadosTransporte.Descarga_Morada,'') as Descarga_Morada, IfNull(DadosTransporte.Descarga_CodPostal,'') as Descarga_CodPostal," +
        "IfNull(DadosTransporte.Descarga_Localidade,'') as Descarga_Localidade, IfNull(DadosTransporte.Data_Fim,'') as Data_Fim, IfNull(DadosTransporte.Hora_Fim,'') as Hora_Fim," +
        "MovEncLin.Codigo as Produto, MovEncLin.Descricao as ProdutoDesc, MovEncLin.QuantNormal, MovEncLin.PrecoAplicado," +
        "MovEncLin.Preco, MovEncLin.TotalDesconto as TotDescPro, MovEncLin.IvaTaxa, MovEncLin.ValorIva as ValorIvaPro," +
        "MovEncLin.ValorIliq , MovEncLin.IvaTabela, MovEncLin.ObsLinha,  MovEncLin.DescontoPer1, MovEncLin.DescontoPer2, MovEncLin.DescontoPer3, " +
        " IfNull(ImpDocImpostosMovProduto.StringImprime,'') as OutrosImpLinha, MovEncLin.Unidade, " +
        " IfNull((Select  Sum(IMTerc.Imposto - (IMTerc.IncidIVA1 + IMTerc.IncidIVA2 + IMTerc.IncidIVA3 + IMTerc.IncidIVA4+ IMTerc.IncidIVA5+ IMTerc.IncidIVA6)) " +
        "from ImpostosMovTerceiro as IMTerc Where IMTerc.Tipo = MovEnc.Tipo and IMTerc.Numero = MovEnc.Numero and IMTerc.Ano = MovEnc.Ano ),0) as OutImpTotSIva " +
        "From MovEnc Inner Join MovEncLin  on (MovEncLin.Tipo = MovEnc.Tipo and MovEncLin.Numero = MovEnc.Numero and MovEncLin.Data = MovEnc.Data)" +
        " Left Outer Join ImpDocImpostosMovProduto on ImpDocImpostosMovProduto.Tipo = MovEncLin.Tipo and ImpDocImpostosMovProduto.Numero = MovEncLin.Numero and ImpDocImpostosMovProduto.Ano = MovEncLin.Ano and ImpDocImpostosMovProduto.Identifica = MovEncLin.Identifica" +
        " Inner Join v_TabPostal on v_TabPostal.Codigo = MovEnc.CodPostal Inner Join TabTipoMov  on TabTipoMov.Codigo = MovEnc.Tipo " +
        "Left Outer Join DadosTransporte on DadosTransporte.Tipo = MovEnc.Tipo and DadosTransporte.Numero = MovEnc.Numero and DadosTransporte.Ano = MovEnc.Ano " +
        "Left Outer Join TabMotivosIseIva as MotivoIse1 on MotivoIse1.Codigo = MovEnc.TabIva1MotivoIse " +
        "Left Outer Join TabMotivosIseIva as MotivoIse2 on MotivoIse2.Codigo = MovEnc.TabIva2MotivoIse " +
        "Left Outer Join TabMotivosIseIva as MotivoIse3 on MotivoIse3.Codigo = MovEnc.TabIva3MotivoIse " +
        "Left Outer Join TabMotivosIseIva as MotivoIse4 on MotivoIse4.Codigo = MovEnc.TabIva4MotivoIse " +
        "Left Outer Join TabMotivosIseIva as MotivoIse5 on MotivoIse5.Codigo = MovEnc.TabIva5MotivoIse " +
        "Left Outer Join TabMotivosIseIva as MotivoIse6 on MotivoIse6.Codigo = MovEnc.TabIva6MotivoIse " +
        "Left Outer Join TabVendedor on TabVendedor.Codigo = MovEnc.Vendedor " +
        "Left Outer Join TabTipoMovSeriesAT on TabTipoMovSeriesAT.Tipo=MovEnc.Tipo and TabTipoMovSeriesAT.Ano=MovEnc.Ano " +

        " Where MovEnc.Tipo=? and MovEnc.Numero=? and MovEnc.Ano=? and MovEncLin.Sinal=1  " +
        " Order By MovEncLin.NumRegisto";
    }
    
    /**
     * These filter fields start as "" and not null, because the print method calls trim() on them.
     * An empty value means "all".
     */
    String m_dataini = "";
    String m_datafim = "";
    
    String m_grupo = "";
    String m_familia = "";
    String m_subfamilia = "";
    
}
