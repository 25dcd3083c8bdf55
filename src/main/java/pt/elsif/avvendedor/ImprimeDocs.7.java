package pt.elsif.avvendedor;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

/**
 * Prints documents on a BluetoothPrinter. ImprimeEnc58mm lays out one document, read from the rows
 * of a single query, for a narrow paper roll.
 */
public class ImprimeDocs {

    Context m_ctx;
    /**
     * Selects the copy label: 0 to 4 map to a named copy, and any other value prints an empty
     * label.
     */
    private int m_via;
    private BluetoothPrinter zprinter;
    /**
     * These three values are the query parameters, in this order, and are also passed to the tax
     * preparation step.
     */
    private String m_tipo, m_numero, m_ano;

    // this is used because another class has a db already opened......
    // so we don't want to open another connection and close the main one
    private DB_Empresa mDbe = null;

    /**
     * Holds the message of the last exception caught while building the printout. It stays empty
     * if none was caught.
     */
    private String m_lastError = "";

    /// Imprime documento em almenta 58mm
    private boolean ImprimeEnc58mm() {
        try {

            // Preparation must run before the query so the tax figures it reads are ready. The
            // shared connection is reused when one is set.
            if (mDbe == null){
                MainMod.PrepImpDocImpostosMovProduto(m_ctx, "E", m_tipo, m_numero, m_ano);
            } else {
                MainMod.PrepImpDocImpostosMovProduto(mDbe, "E", m_tipo, m_numero, m_ano);
            }

            // A connection is opened here only when no shared one exists. The finally block below
            // closes only that one.
            DB_Empresa dbe;
            if (mDbe != null)
                dbe = mDbe;
            else {
                dbe = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
                dbe.open();
            }

            try {
                Cursor c = dbe.Database().rawQuery(getEncomendaSQL(), new String[] {m_tipo, m_numero, m_ano});

                // Six slots, one per TabIva1..TabIva6 column group. They must exist before the
                // loop, which fills them by index with get().
                ArrayList<DocIva> docIva = new ArrayList<>();
                docIva.add(new DocIva());
                docIva.add(new DocIva());
                docIva.add(new DocIva());
                docIva.add(new DocIva());
                docIva.add(new DocIva());
                docIva.add(new DocIva());

                String sigla = "";
                // The copy label is printed right-aligned under the company header.
                switch (m_via) {
                    case 0:
                        sigla = "Segunda Via";
                        break;

                    case 1:
                        sigla = "Original";
                        break;

                    case 2:
                        sigla = "Duplicado";
                        break;

                    case 3:
                        sigla = "Triplicado";
                        break;

                    case 4:
                        sigla = "Quadruplicado";
                        break;

                    default:
                        sigla = "";
                        break;
                }

                // Stays 0 when the cursor is null or has no rows. In that case nothing is printed
                // and the method still returns true.
                int autoFacturacao = 0;

                if (c != null) {
                    if (c.moveToFirst()) {
                        autoFacturacao = FuncoesDB.ci(c, "AutoFacturacao");

                        // Maps column suffix 1..6 to list index 0..5. For example, i1 = 3 reads
                        // TabIva3, Desconto3, Valor3, TaxIva3, ValIva3 and TabIva3MotivoIse into
                        // docIva.get(2).
                        for (int i1 = 1; i1 <= 6; i1++) {
                            int i2 = i1 -1;
                            docIva.get(i2).Codigo = FuncoesDB.cs(c, "TabIva" + String.valueOf(i1));
                            docIva.get(i2).Desconto = FuncoesDB.cd(c, "Desconto" + String.valueOf(i1));
                            docIva.get(i2).Incidencia = FuncoesDB.cd(c, "Valor" + String.valueOf(i1));
                            docIva.get(i2).Taxa = FuncoesDB.cd(c, "TaxIva" + String.valueOf(i1));
                            docIva.get(i2).ValIva = FuncoesDB.cd(c, "ValIva" + String.valueOf(i1));
                            docIva.get(i2).MotivoIse = FuncoesDB.cs(c, "TabIva" + String.valueOf(i1) + "MotivoIse");
                        }

                        // Header, totals and tax fields are all read from the first row. The
                        // do/while below starts on that same row, so it is also the first product
                        // line.
                        double totIliquido = FuncoesDB.cd(c, "Valor");
                        double totDesconto = FuncoesDB.cd(c, "Desconto");
                        double totIva = FuncoesDB.cd(c, "Iva");
                        double totOutImp = FuncoesDB.cd(c, "OutImpTotSIva");
                        double totGeral = FuncoesDB.cd(c, "TotalDoc");
                        double ValRetIRS = FuncoesDB.cd(c, "ValorIRS");
                        String tipoRetencao = FuncoesDB.cs(c, "TipoRetencao");

                        String qrCode = FuncoesDB.cs(c, "QRCode");
                        String codigo = FuncoesDB.cs(c, "Codigo");
                        String descricao = Funcoes.string_TiraAcentos(FuncoesDB.cs(c, "Descricao"));
                        String morada = Funcoes.string_TiraAcentos(FuncoesDB.cs(c, "Morada"));
                        String codPostal = FuncoesDB.cs(c, "CodPostal");
                        String codPostalDesc = Funcoes.string_TiraAcentos(FuncoesDB.cs(c, "CodPostalDesc"));
                        String contribuinte = FuncoesDB.cs(c, "Contribuinte");
                        String tipoDesc = Funcoes.string_TiraAcentos(FuncoesDB.cs(c, "TipoDesc"));
                        String deferencia = Funcoes.string_TiraAcentos(FuncoesDB.cs(c, "Deferencia"));
                        String data = FuncoesDB.cs(c, "Data");
                        String NotaCertificacao = FuncoesDB.cs(c, "NotaCertificacao");
                        String tipoMovClassifica = FuncoesDB.cs(c, "TipoMovClassifica");
                        String carga_Morada = FuncoesDB.cs(c, "Carga_Morada");
                        String carga_CodPostal = FuncoesDB.cs(c, "Carga_CodPostal");
                        String carga_Localidade = FuncoesDB.cs(c, "Carga_Localidade");
                        String data_Inicio = FuncoesDB.cs(c, "Data_Inicio");
                        String hora_Inicio = FuncoesDB.cs(c, "Hora_Inicio");
                        String descarga_Morada = FuncoesDB.cs(c, "Descarga_Morada");
                        String descarga_CodPostal = FuncoesDB.cs(c, "Descarga_CodPostal");
                        String descarga_Localidade = FuncoesDB.cs(c, "Descarga_Localidade");
                        String data_Fim = FuncoesDB.cs(c, "Data_Fim");
                        String hora_Fim = FuncoesDB.cs(c, "Hora_Fim");
                        String observa = FuncoesDB.cs(c, "Observa");
                        String AT_ATCUD = FuncoesDB.cs(c, "ATCUD");
                        // The prefix is added only when there is an ATCUD value. Otherwise an
                        // empty string goes to printQRCode.
                        if (AT_ATCUD.trim().length() > 0)
                            AT_ATCUD = "ATCUD:" + AT_ATCUD;


                        String QrTexto = FuncoesDB.cs(c, "QRCode");



                        // The logo, when enabled, must come before the company heading.
                        if (MainMod.config_ParamGeral.DocCliRapidImpLogo == 1) {
                            PrintLogo();
                        }

                        zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);




                        zprinter.SetBold(2);

                        // With a trade name set, the trade name prints bold and the company name
                        // follows without bold. Without one, the company name itself prints bold.
                        if (MainMod.config_ParamGeral.DesignaComercial.trim().length() > 0) {
                            zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.DesignaComercial)));
                            zprinter.NewLine();

                            zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);

                            zprinter.SetBold(0);
                            zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.NomeEmpresa)));
                        }
                        else {
                            zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.NomeEmpresa)));
                        }
                        zprinter.NewLine();

                        // After the heading, small font and no bold apply until the totals.
                        zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);

                        zprinter.SetBold(0);

                        // Adds a training-use notice when CtF is 1.
                        if (MainMod.config_ParamGeral_Div.CtF == 1) {
                            zprinter.L("DOCUMENTO EMITIDO");
                            zprinter.NewLine();
                            zprinter.L("PARA");
                            zprinter.NewLine();
                            zprinter.L("FINS DE FORMAÇÃO");
                        }

                        zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.MoradaEmpresa));
                        zprinter.NewLine();
                        zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.CodPostEmpresa + " " +
                                MainMod.config_ParamGeral.LocalidadeEmpresa));
                        zprinter.NewLine();
                        zprinter.L("Contribuinte:" + MainMod.config_ParamGeral.ContribuinteEmpresa);
                        zprinter.NewLine();

                        if (MainMod.config_ParamGeral.ImpContactosEmpresaTalaoRapido == 1) {
                            if (MainMod.config_ParamGeral.ContactosEmpresa.trim().length() > 0) {
                                zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.ContactosEmpresa) );
                                zprinter.NewLine();
                            }
                            if (MainMod.config_ParamGeral.ContactosEmpresa2.trim().length() > 0) {
                                zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.ContactosEmpresa2) );
                                zprinter.NewLine();
                            }
                        }

                        // The registry text is skipped when it is blank or identical to the
                        // taxpayer number, so the same value never prints twice.
                        if ((MainMod.config_ParamGeral.RegistoComercial.trim().length() > 0) &&
                                (!MainMod.config_ParamGeral.RegistoComercial.equals(MainMod.config_ParamGeral.ContribuinteEmpresa))) {
                            zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.RegistoComercial));
                            zprinter.NewLine();
                        }

                        // Capital Social appears only when it is non-zero.
                        if (MainMod.config_ParamGeral.CapitalSocial != 0){
                            zprinter.L("Capital Social: " + Funcoes.string_FDNum(MainMod.config_ParamGeral.CapitalSocial, 2));
                            zprinter.NewLine();
                        }


                        zprinter.SetBold(1);
                        zprinter.R(sigla);
                        zprinter.NewLine();

                        zprinter.SetBold(0);
                        zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
                        zprinter.NewLine();

                        if (MainMod.config_ParamGeral.DocCliRapidImpDefere == 1) {
                            zprinter.L(deferencia);
                            zprinter.NewLine();
                        }

                        zprinter.SetBold(1);
                        zprinter.L("NOME :");
                        zprinter.L(descricao, 11);
                        zprinter.NewLine();

                        zprinter.SetBold(0);
                        zprinter.L("Contrib.:");
                        zprinter.L(GetContribImpDocCliRapid( contribuinte), 11);
                        zprinter.NewLine();

                        zprinter.L("Morada:");
                        zprinter.L(morada, 11);

                        // The postal line is skipped when the stored code is exactly ten zeros.
                        if (!codPostal.equals("0000000000")) {
                            zprinter.NewLine();
                            zprinter.L("C.Post.:");
                            zprinter.L(codPostal + " " + codPostalDesc, 11);
                        }

                        zprinter.NewLine();
                        zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
                        zprinter.NewLine();

                        zprinter.L(Funcoes.string_TiraAcentos(FuncoesDB.cs(c, "TipoDesc")));
                        zprinter.NewLine();
                        zprinter.L(FuncoesDB.cs(c, "NumDocAT"));
                        zprinter.NewLine();

                        String vendedorDesc;
                        vendedorDesc = Funcoes.string_TiraAcentos(FuncoesDB.cs(c, "VendedorDesc"));
                        // The name is cut to 25 characters, so with the "Vend.:" prefix the line
                        // is at most 31 characters.
                        if (vendedorDesc.length() > 25)
                            vendedorDesc = vendedorDesc.substring(0, 25);
                        zprinter.L("Vend.:" + vendedorDesc);

                        zprinter.NewLine();



                        zprinter.L("Data: " + FuncoesDB.cs(c, "Data"));
                        zprinter.NewLine();

                        zprinter.L("Emitido em: " + c.getString(c.getColumnIndex("DataSys")));
                        zprinter.NewLine();


                        zprinter.L("ESTE DOCUMENTO NAO SERVE DE FATURA");
                        zprinter.NewLine();

                        zprinter.SetBold(1);

                        zprinter.L(NotaCertificacao + " - Verb@");
                        zprinter.NewLine();

                        zprinter.SetBold(0);
                        zprinter.L(Funcoes.string_getString("-", zprinter.getPrintCols()));
                        zprinter.NewLine();



                        // These header positions match the product lines: the total ends at
                        // getPrintCols() - 5, and the bracketed tax code takes the last columns.
                        zprinter.L("Produto");
                        zprinter.R("Total", zprinter.getPrintCols() - 5);
                        zprinter.R("IVA");
                        zprinter.NewLine();

                        zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));

                        // Each row prints one product line, plus optional quantity, discount,
                        // other-tax and note lines.
                        do {

                            String unidade = Funcoes.string_TiraAcentos(FuncoesDB.cs(c, "Unidade"));
                            // The unit is cut to 4 characters to fit between the quantity and
                            // "Prc:" columns.
                            if (unidade.length() > 4)
                                unidade = unidade.substring(0, 4);


                            zprinter.NewLine();
                            // The description is confined to the first getPrintCols() - 18 columns
                            // so it stays clear of the total.
                            zprinter.L(Funcoes.string_TiraAcentos(FuncoesDB.cs(c, "ProdutoDesc")),    0,        zprinter.getPrintCols() - 18);

                            // The line total includes tax. For example, ValorIliq 10.00,
                            // TotDescPro 1.00 and ValorIvaPro 2.07 give 11.07.
                            zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(c, "ValorIliq") - FuncoesDB.cd(c, "TotDescPro") + FuncoesDB.cd(c, "ValorIvaPro"), MainMod.config_ParamGeral.CasaDecPreco), zprinter.getPrintCols() - 5);

                            zprinter.R( "[" + FuncoesDB.cs(c, "IvaTabela") + "]" );



                            // The quantity and price line appears only when the quantity is not
                            // exactly 1.
                            if (FuncoesDB.cd(c, "QuantNormal") != 1) {
                                zprinter.NewLine();
                                zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(c, "QuantNormal"), MainMod.config_ParamGeral.CasaDecQuant).trim(), 8);

                                zprinter.L(unidade, 10);
                                zprinter.L("Prc:", 15);
                                zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(c, "PrecoAplicado"), MainMod.config_ParamGeral.CasaDecPreco), zprinter.getPrintCols() - 5);
                            }



                            // Only non-zero percentages are listed, joined by "+". For example,
                            // 10, 0 and 5 print the first and third values with one "+".
                            if ((c.getDouble(c.getColumnIndex("DescontoPer1")) + c.getDouble(c.getColumnIndex("DescontoPer2")) + c.getDouble(c.getColumnIndex("DescontoPer3"))) != 0) {
                                String linhaDesc = "";
                                if (c.getDouble(c.getColumnIndex("DescontoPer1")) != 0) {
                                    linhaDesc = Funcoes.string_FDNum(c.getDouble(c.getColumnIndex("DescontoPer1")), 2);
                                }
                                if (c.getDouble(c.getColumnIndex("DescontoPer2")) != 0) {
                                    if (linhaDesc.trim().length() > 0)
                                        linhaDesc += "+";
                                    linhaDesc += Funcoes.string_FDNum(c.getDouble(c.getColumnIndex("DescontoPer2")), 2);
                                }
                                if (c.getDouble(c.getColumnIndex("DescontoPer3")) != 0) {
                                    if (linhaDesc.trim().length() > 0)
                                        linhaDesc += "+";
                                    linhaDesc += Funcoes.string_FDNum(c.getDouble(c.getColumnIndex("DescontoPer3")), 2);
                                }

                                linhaDesc = "Desc. % " + linhaDesc;

                                zprinter.NewLine();
                                zprinter.L(linhaDesc, 5);

                            }



                            // The other-taxes text is printed whenever present. Line notes also
                            // need DocCliRapidImpObsLinha set to 1.
                            if (FuncoesDB.cs(c, "OutrosImpLinha").trim().length() > 0) {

                                zprinter.LMultiLine(Funcoes.string_TiraAcentos(FuncoesDB.cs(c, "OutrosImpLinha")), true);

                            }

                            if ((MainMod.config_ParamGeral.DocCliRapidImpObsLinha == 1) && (FuncoesDB.cs(c, "ObsLinha").trim().length() > 0)) {

                                zprinter.LMultiLine(Funcoes.string_TiraAcentos(FuncoesDB.cs(c, "ObsLinha")), true);

                            }

                        } while (c.moveToNext());

                        zprinter.NewLine();
                        zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
                        zprinter.NewLine();

                        // These column positions match the value rows printed in the loop below.
                        zprinter.L("IVA");
                        zprinter.R("Taxa", zprinter.getPrintCols() - 21);
                        zprinter.R("Incidencia", zprinter.getPrintCols() - 9);
                        zprinter.R("Valor", zprinter.getPrintCols());


                        for (DocIva lDocIva : docIva) {
                            // A slot with a blank code is skipped, so only the tax groups in use
                            // are listed.
                            if (lDocIva.Codigo.trim().length() > 0) {
                                zprinter.NewLine();
                                zprinter.L("[" + lDocIva.Codigo + "]");
                                zprinter.R(Funcoes.string_FDNum(lDocIva.Taxa, 2) + "%", zprinter.getPrintCols() - 21);
                                // The base is shown net of that group's discount. For example,
                                // Valor 100 and Desconto 10 print 90.
                                zprinter.R(Funcoes.string_FDNum(lDocIva.Incidencia - lDocIva.Desconto, MainMod.config_ParamGeral.CasaDec), zprinter.getPrintCols() - 9);
                                zprinter.R(Funcoes.string_FDNum(lDocIva.ValIva, MainMod.config_ParamGeral.CasaDec));


                                // An exemption reason is printed only for a zero rate that has
                                // one.
                                if ((lDocIva.Taxa == 0) && (lDocIva.MotivoIse.trim().length() > 0)){
                                    zprinter.NewLine(); zprinter.L(" -" + lDocIva.MotivoIse);
                                }

                            }
                        }

                        zprinter.NewLine();
                        zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));

                        //rodape
                        if (observa.trim().length() > 0) {
                            zprinter.NewLine();
                            zprinter.LMultiLine(Funcoes.string_TiraAcentos(observa), false);
                            zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
                        }


                        zprinter.NewLine();
                        zprinter.SetBold(1);
                        zprinter.L("Total Iliquido");
                        zprinter.R(Funcoes.string_FDNum(totIliquido, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));

                        zprinter.NewLine();
                        zprinter.L("Total Desconto");
                        zprinter.R(Funcoes.string_FDNum(totDesconto, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));

                        zprinter.NewLine();
                        zprinter.L("Total Iva");
                        zprinter.R(Funcoes.string_FDNum(totIva, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));

                        if (totOutImp != 0) {
                            zprinter.NewLine();
                            zprinter.L("Total Out. Imp. (n/ suj. IVA)");
                            zprinter.R(Funcoes.string_FDNum(totOutImp, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
                        }

                        if (ValRetIRS != 0) {
                            zprinter.NewLine();
                            zprinter.L("Retenção de " + tipoRetencao);
                            zprinter.R(Funcoes.string_FDNum(ValRetIRS, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
                        }

                        zprinter.NewLine();
                        // Only TOTAL GERAL uses the larger font. The font is reset right after it.
                        zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
                        zprinter.L("TOTAL GERAL");
                        zprinter.R(Funcoes.string_FDNum(totGeral, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));




                        zprinter.NewLine();
                        zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);

                        zprinter.NewLine();

                        String oStr = "Licenciado para :" + MainMod.config_ParamGeral.NomeEmpresa +
                                " (" + MainMod.config_ParamGeral.ContribuinteEmpresa + ")";

                        zprinter.NewLine();
                        zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(oStr)));
                        zprinter.NewLine();
                        // The flag is taken from the first row.
                        if (autoFacturacao == 1){
                            zprinter.NewLine();
                            zprinter.SetBold(0);
                            zprinter.L("Documento de Autofaturacao");
                            zprinter.NewLine();
                        }

                        if (MainMod.config_ParamGeral.DocCliRapidTextoFimDoc.trim().length() > 0){
                            zprinter.NewLine();
                            zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.DocCliRapidTextoFimDoc));
                        }


                        // Without QR text, three blank lines take the place of the code.
                        if (QrTexto.trim().length() == 0) {
                            zprinter.NewLine();
                            zprinter.NewLine();
                            zprinter.NewLine();
                        } else {
                            zprinter.NewLine();
                            zprinter.printQRCode(QrTexto, 37, AT_ATCUD);
                        }

                        zprinter.NewLine();
                        zprinter.NewLine();
                        zprinter.NewLine();

                    }
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                m_lastError = ex.getMessage();

            } finally {
                // only close the connection opened here, never the shared one
                if (mDbe == null && dbe.Database().isOpen())
                    dbe.close();
            }

            // Failures inside the inner try are caught and kept in m_lastError, so they still end
            // here and return true.
            return true;
        }
        catch(Throwable ex){
            throw rethrow$(ex);
        }
    }


    /**
     * Shortens two words of a text. replace() acts on every substring, so "por" inside a longer
     * word is shortened too. A null str throws NullPointerException.
     */
    private String ShrinkNotaCert(String str) {

        String novoString = str;

        novoString = novoString.replace("Processado", "Proc.");
        novoString = novoString.replace("por", "p/");

        return novoString;
    }

}
