package pt.elsif.avvendedor;

import android.content.Context;
import android.database.Cursor;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

public class ImprimeDocs {
    Context m_ctx;
    private BluetoothPrinter zprinter;

    private String m_tipo;
    private String m_numero;
    private String m_ano;
    private int m_via;
    private DB_Empresa mDbe = null;

    private String m_lastError = "";

    /**
     * Prints an order document on the 80 mm layout from the rows returned by getEncomendaSQL() for
     * m_tipo, m_numero and m_ano. It always returns true when it finishes. Failures while querying
     * or printing are caught, and their message is kept in m_lastError, so callers must look there
     * rather than at the result.
     */
    private boolean ImprimeEnc80mm() {
        DocIva[] ldocIva;
        Cursor c_aux;
        int i;

        try {

            // Tax data is prepared before the document is read, using the shared connection when
            // one was given and the context otherwise.
            if(mDbe==null)
                MainMod.PrepImpDocImpostosMovProduto(m_ctx, "E", m_tipo, m_numero, m_ano);
            else
                MainMod.PrepImpDocImpostosMovProduto(mDbe, "E", m_tipo, m_numero, m_ano);


            DB_Empresa lDbe;

            // A connection is opened here only when no shared DB_Empresa was supplied. The finally
            // block closes only that one and leaves a shared connection open for its owner.
            if(mDbe==null) {
                lDbe = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
                lDbe.open();
            }else
                lDbe=mDbe;
            try {

                c_aux = lDbe.Database().rawQuery(getEncomendaSQL(),
                        new String[] { m_tipo, m_numero, m_ano });

                // Six slots match the TabIva1..TabIva6 column groups. All are created up front so
                // the summary loop never meets a null slot.
                ldocIva = new DocIva[6];

                ldocIva[0] = new DocIva();
                ldocIva[1] = new DocIva();
                ldocIva[2] = new DocIva();
                ldocIva[3] = new DocIva();
                ldocIva[4] = new DocIva();
                ldocIva[5] = new DocIva();

                // Any m_via outside 0..4 leaves the copy label empty, so a blank right-aligned
                // field is printed.
                String lvia = "";

                // Texto da via impressa no cabecalho
                if(m_via==0)
                    lvia="Segunda Via";
                else
                    if(m_via==1)
                        lvia="Original";
                    else
                    if(m_via==2)
                        lvia="Duplicado";
                    else
                    if(m_via==3)
                        lvia="Triplicado";
                    else
                    if(m_via==4)
                        lvia="Quadruplicado";


                // A null or empty cursor prints nothing and still returns true. Header fields come
                // from the first row, and that same row is also the first product line in the
                // do-while below. Do not advance the cursor before the loop.
                if (c_aux != null && c_aux.moveToFirst()) {

                    int autoFacturacao = FuncoesDB.ci(c_aux, "AutoFacturacao");

                    // The column suffixes are 1-based while the array is 0-based, so suffix i
                    // fills slot i-1.
                    for(i=1; i<=6; i++) {
                        ldocIva[i-1].Codigo=FuncoesDB.cs(c_aux,"TabIva"+String.valueOf(i));
                        ldocIva[i-1].Desconto=FuncoesDB.cd(c_aux,"Desconto"+String.valueOf(i));
                        ldocIva[i-1].Incidencia=FuncoesDB.cd(c_aux,"Valor"+String.valueOf(i));
                        ldocIva[i-1].Taxa=FuncoesDB.cd(c_aux,"TaxIva"+String.valueOf(i));
                        ldocIva[i-1].ValIva=FuncoesDB.cd(c_aux,"ValIva"+String.valueOf(i));
                        ldocIva[i-1].MotivoIse=FuncoesDB.cs(c_aux,"TabIva"+String.valueOf(i)+"MotivoIse");
                    }


                    double liQuidoLinha;

                    double tliq = FuncoesDB.cd(c_aux,"Valor");
                    double tdesc = FuncoesDB.cd(c_aux,"Desconto");
                    double tiva = FuncoesDB.cd(c_aux,"Iva");
                    double totimpiva = FuncoesDB.cd(c_aux,"OutImpTotSIva");
                    double ttotal = FuncoesDB.cd(c_aux,"TotalDoc");
                    double irs = FuncoesDB.cd(c_aux,"ValorIRS");
                    String irs_tipo = FuncoesDB.cs(c_aux,"TipoRetencao");

                    String qrcode = FuncoesDB.cs(c_aux,"QRCode");
                    String codigo = FuncoesDB.cs(c_aux,"Codigo");
                    String descricao = Funcoes.string_TiraAcentos(FuncoesDB.cs(c_aux,"Descricao"));
                    String morada = Funcoes.string_TiraAcentos(FuncoesDB.cs(c_aux,"Morada"));
                    String cod_post = FuncoesDB.cs(c_aux,"CodPostal");
                    String cod_post_desc = Funcoes.string_TiraAcentos(FuncoesDB.cs(c_aux,"CodPostalDesc"));
                    String contribuinte = FuncoesDB.cs(c_aux,"Contribuinte");
                    String documento = Funcoes.string_TiraAcentos(FuncoesDB.cs(c_aux,"TipoDesc"));
                    String users = Funcoes.string_TiraAcentos(FuncoesDB.cs(c_aux,"Deferencia"));
                    String data = FuncoesDB.cs(c_aux,"Data");
                    String notacertificacao = FuncoesDB.cs(c_aux,"NotaCertificacao");
                    String guia_tipomovclassifica = FuncoesDB.cs(c_aux,"TipoMovClassifica");

                    String guia_carga_morada = FuncoesDB.cs(c_aux,"Carga_Morada");
                    String guia_carga_codpostal = FuncoesDB.cs(c_aux,"Carga_CodPostal");
                    String guia_carga_local = FuncoesDB.cs(c_aux,"Carga_Localidade");
                    String guia_carga_data = FuncoesDB.cs(c_aux,"Data_Inicio");
                    String guia_carga_hora = FuncoesDB.cs(c_aux,"Hora_Inicio");

                    String guia_descarga_morada = FuncoesDB.cs(c_aux,"Descarga_Morada");
                    String guia_descarga_codpostal = FuncoesDB.cs(c_aux,"Descarga_CodPostal");
                    String guia_descarga_local = FuncoesDB.cs(c_aux,"Descarga_Localidade");
                    String guia_descarga_data = FuncoesDB.cs(c_aux,"Data_Fim");
                    String guia_descarga_hora = FuncoesDB.cs(c_aux,"Hora_Fim");
                    String obs = FuncoesDB.cs(c_aux,"Observa");

                    String atcud=FuncoesDB.cs(c_aux,"ATCUD");
                    // The prefix is added only to a non-empty ATCUD, so a missing value stays
                    // empty when handed to the QR printout.
                    if(atcud.trim().length()>0)
                        atcud="ATCUD:"+atcud;
                    String qr_only_id = FuncoesDB.cs(c_aux,"QRCode");

                    String auxstr;

                    if(MainMod.config_ParamGeral.DocCliRapidImpLogo == 1)
                        PrintLogo();

                    zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4,1);
                    zprinter.SetBold(2);
                    // With a commercial designation, that name is printed first in bold and the
                    // company name follows without bold. Otherwise only the company name is
                    // printed, still in bold.
                    if(MainMod.config_ParamGeral.DesignaComercial.trim().length()>0) {
                        zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.DesignaComercial)));
                        zprinter.NewLine();
                        zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4,1);
                        zprinter.SetBold(0);
                        zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.NomeEmpresa)));
                    } else
                        zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.NomeEmpresa)));

                    zprinter.NewLine();

                    zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4,0);
                    zprinter.SetBold(0);




                    // Training-mode documents carry this notice in the header.
                    if(MainMod.config_ParamGeral_Div.CtF==1) {
                        zprinter.L("DOCUMENTO EMITIDO");
                        zprinter.NewLine();
                        zprinter.L("PARA");
                        zprinter.NewLine();
                        zprinter.L("FINS DE FORMAÇÃO");
                    }

                    zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.MoradaEmpresa));
                    zprinter.NewLine();
                    zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.CodPostEmpresa + " " + MainMod.config_ParamGeral.LocalidadeEmpresa));
                    zprinter.NewLine();
                    zprinter.L("Contribuinte:" + MainMod.config_ParamGeral.ContribuinteEmpresa);

                    zprinter.NewLine();

                    if(MainMod.config_ParamGeral.ImpContactosEmpresaTalaoRapido==1) {
                        if (MainMod.config_ParamGeral.ContactosEmpresa.trim().length()>0) {
                            zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.ContactosEmpresa));
                            zprinter.NewLine();
                        }

                        if (MainMod.config_ParamGeral.ContactosEmpresa2.trim().length()>0) {
                            zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.ContactosEmpresa2));
                            zprinter.NewLine();
                        }
                    }



                        // The commercial registry line is skipped when it is empty or identical to
                        // the taxpayer number, which is already printed above.
                        if (MainMod.config_ParamGeral.RegistoComercial.trim().length()>0 && !MainMod.config_ParamGeral.RegistoComercial.equals(MainMod.config_ParamGeral.ContribuinteEmpresa)) {
                            zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.RegistoComercial));
                            zprinter.NewLine();
                        }

                        if(MainMod.config_ParamGeral.CapitalSocial != 0.0) {
                            zprinter.L("Capital Social: " + Funcoes.string_FDNum(MainMod.config_ParamGeral.CapitalSocial, 2));
                            zprinter.NewLine();
                        }


                    zprinter.SetBold(1);
                    zprinter.R(lvia);
                    zprinter.NewLine();
                    zprinter.SetBold(0);

                    zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));

                    zprinter.NewLine();

                    if(MainMod.config_ParamGeral.DocCliRapidImpDefere==1) {
                        zprinter.L(users);
                        zprinter.NewLine();
                    }

                    zprinter.SetBold(1);
                    zprinter.L("NOME :");
                    zprinter.L(descricao,11);
                    zprinter.NewLine();
                    zprinter.SetBold(0);

                    zprinter.L("Contrib.:");
                    zprinter.L(GetContribImpDocCliRapid(contribuinte),11);
                    zprinter.NewLine();

                    zprinter.L("Morada:");
                    zprinter.L(morada,11);

                    // A postal code of all zeros counts as absent and its line is skipped. The
                    // address line is then ended by the NewLine after this block.
                    if(!cod_post.equals("0000000000")) {
                        zprinter.NewLine();
                        zprinter.L("C.Post.:");
                        zprinter.L(cod_post + " " + cod_post_desc,11);
                    }

                    zprinter.NewLine();

                    zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));


                    zprinter.NewLine();

                    zprinter.L(Funcoes.string_TiraAcentos(FuncoesDB.cs(c_aux,"TipoDesc")));
                    zprinter.R(FuncoesDB.cs(c_aux,"NumDocAT"));
                    zprinter.NewLine();



                    auxstr=Funcoes.string_TiraAcentos(FuncoesDB.cs(c_aux,"VendedorDesc"));

                    // The seller name is cut to 25 characters so it shares the line with the
                    // right-aligned date.
                    if(auxstr.length()>25)
                        auxstr=auxstr.substring(0,25);

                    zprinter.L("Vend.:"+auxstr);

                    zprinter.R("Data: " + FuncoesDB.cs(c_aux,"Data"));
                    zprinter.NewLine();
                    zprinter.L("Emitido em: " + c_aux.getString(c_aux.getColumnIndex("DataSys")));
                    zprinter.NewLine();
                    zprinter.L("ESTE DOCUMENTO NAO SERVE DE FATURA");
                    zprinter.NewLine();

                    zprinter.SetBold(1);
                    zprinter.L(notacertificacao+ " - Verb@");
                    zprinter.NewLine();
                    zprinter.SetBold(0);


                    zprinter.L(Funcoes.string_getString("-", zprinter.getPrintCols()));
                    zprinter.NewLine();
                    zprinter.L("Produto");
                    zprinter.NewLine();
                    // These column offsets are measured back from the printer width. The product
                    // lines reuse the same offsets, so header and values must change together.
                    zprinter.R("Qt.",zprinter.getPrintCols()-39);
                    zprinter.L("Uni.",zprinter.getPrintCols()-37);
                    zprinter.R("P.U.",zprinter.getPrintCols()-24);
                    zprinter.R("Total",zprinter.getPrintCols()-11);
                    zprinter.R("IVA");
                    zprinter.NewLine();
                    zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));

                    // The do-while runs the first row before moveToNext. A cursor positioned by
                    // moveToFirst therefore prints every row, including the one the header was
                    // read from.
                    do
                    {
                        zprinter.NewLine();

                        zprinter.L(Funcoes.string_TiraAcentos(FuncoesDB.cs(c_aux,"ProdutoDesc")),0,zprinter.getPrintCols());
                        zprinter.NewLine();

                        zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(c_aux,"QuantNormal"), MainMod.config_ParamGeral.CasaDecQuant).trim(), zprinter.getPrintCols() - 39);
                        zprinter.L(FuncoesDB.cs(c_aux,"Unidade"), zprinter.getPrintCols() - 37);

                        zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(c_aux,"PrecoAplicado"), MainMod.config_ParamGeral.CasaDecPreco),zprinter.getPrintCols()-24);

                        // The line total includes discount and VAT. For example, ValorIliq 100,
                        // TotDescPro 10 and ValorIvaPro 20.70 print 110.70.
                        liQuidoLinha=(FuncoesDB.cd(c_aux,"ValorIliq") -
                                FuncoesDB.cd(c_aux,"TotDescPro")) +
                                FuncoesDB.cd(c_aux,"ValorIvaPro");

                        zprinter.R(Funcoes.string_FDNum(liQuidoLinha, MainMod.config_ParamGeral.CasaDecPreco), zprinter.getPrintCols()-11);


                        zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(c_aux,"IvaTaxa"),2)+"%["+FuncoesDB.cs(c_aux,"IvaTabela")+"]");

                        auxstr="";

                        // The discount line appears only when the three percentages do not sum to
                        // zero. Each non-zero percentage is formatted with two decimals.
                        if((c_aux.getDouble(c_aux.getColumnIndex("DescontoPer1")) + c_aux.getDouble(c_aux.getColumnIndex("DescontoPer2")) + c_aux.getDouble(c_aux.getColumnIndex("DescontoPer3")))!=0) {

                            if (c_aux.getDouble(c_aux.getColumnIndex("DescontoPer1")) != 0)
                                auxstr = Funcoes.string_FDNum(c_aux.getDouble(c_aux.getColumnIndex("DescontoPer1")), 2);

                            if (c_aux.getDouble(c_aux.getColumnIndex("DescontoPer2")) != 0) {
                                // A "+" is added only after an earlier value, so there is no
                                // leading plus when DescontoPer1 is zero.
                                if (auxstr.trim().length() > 0)
                                    auxstr = auxstr + "+";

                                auxstr = auxstr + Funcoes.string_FDNum(c_aux.getDouble(c_aux.getColumnIndex("DescontoPer2")), 2);
                            }

                            if (c_aux.getDouble(c_aux.getColumnIndex("DescontoPer3")) != 0) {
                                if (auxstr.trim().length() > 0)
                                    auxstr = auxstr + "+";

                                auxstr = auxstr + Funcoes.string_FDNum(c_aux.getDouble(c_aux.getColumnIndex("DescontoPer3")), 2);
                            }

                            auxstr="Desc. % "+auxstr;

                            zprinter.NewLine();
                            zprinter.L(auxstr,5);

                        }

                            if (FuncoesDB.cs(c_aux, "OutrosImpLinha").trim().length() > 0) {
                                zprinter.LMultiLine(Funcoes.string_TiraAcentos(FuncoesDB.cs(c_aux, "OutrosImpLinha")), true);
                            }

                            if(MainMod.config_ParamGeral.DocCliRapidImpObsLinha == 1 && FuncoesDB.cs(c_aux,"ObsLinha").trim().length()>0)
                            {
                                zprinter.LMultiLine(Funcoes.string_TiraAcentos(FuncoesDB.cs(c_aux, "ObsLinha")), true);
                            }



                    }while (c_aux.moveToNext());

                    zprinter.NewLine();
                    zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));
                    zprinter.NewLine();
                    zprinter.L("IVA");
                    zprinter.R("Taxa",zprinter.getPrintCols()-32);
                    zprinter.R("Incidencia",zprinter.getPrintCols()-16);
                    zprinter.R("Valor",zprinter.getPrintCols());

                    // Slots with an empty code are not used by this document and are skipped.
                    for (DocIva docIva : ldocIva) {
                        if (docIva.Codigo.trim().length() > 0) {
                            zprinter.NewLine();

                            zprinter.L("["+docIva.Codigo+"]");
                            zprinter.R(Funcoes.string_FDNum(docIva.Taxa, 2)+"%",zprinter.getPrintCols()-32);

                            // The taxable base is printed net of discount. For example, Incidencia
                            // 200 with Desconto 20 prints 180.
                            zprinter.R(Funcoes.string_FDNum(docIva.Incidencia-docIva.Desconto, MainMod.config_ParamGeral.CasaDec),zprinter.getPrintCols()-16);

                            zprinter.R(Funcoes.string_FDNum(docIva.ValIva, MainMod.config_ParamGeral.CasaDec));

                            // Motivo de isencao para taxas a zero
                            if(docIva.Taxa==0.0) {
                                if (docIva.MotivoIse.trim().length() > 0) {
                                    zprinter.NewLine();
                                    zprinter.L(" -" + docIva.MotivoIse);
                                }
                            }


                        }
                    }

                    zprinter.NewLine();

                    zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));



                    // The observations get their own block, closed by a separator, only when
                    // present.
                    if(obs.trim().length()>0) {
                        zprinter.NewLine();
                        zprinter.LMultiLine(Funcoes.string_TiraAcentos(obs),false);
                        zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
                    }

                    zprinter.NewLine();
                    zprinter.SetBold(1);
                    zprinter.L("Total Iliquido");
                    zprinter.R(Funcoes.string_FDNum(tliq, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));


                    zprinter.NewLine();
                    zprinter.L("Total Desconto");

                    zprinter.R(Funcoes.string_FDNum(tdesc, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));

                    zprinter.NewLine();
                    zprinter.L("Total Iva");

                    zprinter.R(Funcoes.string_FDNum(tiva, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));

                    // The line for other taxes not subject to VAT and the withholding line are
                    // printed only when their values are non-zero.
                    if(totimpiva!=0) {
                        zprinter.NewLine();
                        zprinter.L("Total Out. Imp. (n/ suj. IVA)");
                        zprinter.R(Funcoes.string_FDNum(totimpiva, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
                    }

                    if(irs!=0) {
                        zprinter.NewLine();
                        zprinter.L("Retenção de " + irs_tipo);
                        zprinter.R(Funcoes.string_FDNum(irs, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
                    }

                    zprinter.NewLine();
                    zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4,1);
                    zprinter.L("TOTAL GERAL");
                    zprinter.R(Funcoes.string_FDNum(ttotal, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));

                    zprinter.NewLine();

                    zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4,0);

                    zprinter.NewLine();

                    auxstr="Licenciado para :"+MainMod.config_ParamGeral.NomeEmpresa + " ("+MainMod.config_ParamGeral.ContribuinteEmpresa+")";


                    zprinter.NewLine();
                    zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(auxstr)));

                    zprinter.NewLine();



                    // Self-billing documents carry this notice after the license line.
                    if (autoFacturacao == 1) {


                        zprinter.NewLine();
                        zprinter.SetBold(0);
                        zprinter.L("Documento de Autofaturacao");
                        zprinter.NewLine();
                    }

                    if(MainMod.config_ParamGeral.DocCliRapidTextoFimDoc.trim().length()>0) {
                        zprinter.NewLine();
                        zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.DocCliRapidTextoFimDoc));
                    }

                    // Without a QR code, three blank lines feed the paper out. Otherwise the QR
                    // code is printed with the prefixed ATCUD as its text.
                    if(qrcode.trim().length()==0) {
                        zprinter.NewLine();
                        zprinter.NewLine();
                        zprinter.NewLine();
                    }
                    else {
                        zprinter.NewLine();

                        zprinter.printQRCode(qr_only_id,37,atcud);
                    }

                }


            } catch (Exception e) {
                // The exception is not rethrown, so the method still returns true. The message is
                // kept in m_lastError for the caller.
                e.printStackTrace();
                m_lastError = e.getMessage();
            } finally {
                // Only a connection opened by this method is closed, and only while it is still
                // open.
                if(mDbe==null && lDbe.Database().isOpen())
                    lDbe.close();
            }

        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
        return true;
    }
}
