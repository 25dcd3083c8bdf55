package pt.elsif.avvendedor;

import android.content.Context;
import android.database.Cursor;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

public class ImprimeDocs {
    private String m_lastError = "";
    Context m_ctx;
    private int m_via;
    private String m_tipo;
    private String m_numero;
    private String m_ano;
    private BluetoothPrinter zprinter;
    private DB_Empresa mDbe = null;

    /**
     * Prints the receipt for the document identified by m_tipo, m_numero and m_ano. It always
     * returns true, even on an error. Failures show up only in m_lastError, so callers must check
     * that field, not the return value.
     */
    private boolean ImprimeRecibo58mm() {
        // Uses the shared connection when there is one; otherwise opens a local one that is closed at the end
        DB_Empresa mDbe = this.mDbe;
        if (mDbe == null) {
            mDbe = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
            mDbe.open();
        }
        Cursor cursorDoc;
        Cursor cursorPagamentos;
        try {
            cursorDoc = mDbe.Database().rawQuery(getReciboSQL(), new String[]{m_tipo, m_numero, m_ano});
            String wvia = "";
            // m_via selects the copy label printed under the header: 0 is a reprint and 1 to 4 are
            // the original and its copies. Any other value prints an empty label.
            switch (m_via) {
                case 0: {
                    wvia = "Segunda Via";
                    break;
                }
                case 1: {
                    wvia = "Original";
                    break;
                }
                case 2: {
                    wvia = "Duplicado";
                    break;
                }
                case 3: {
                    wvia = "Triplicado";
                    break;
                }
                case 4: {
                    wvia = "Quadruplicado";
                    break;
                }

            }
            if (cursorDoc != null) {
                int autoFacturacao = 0;
                String afecta = "";
                String qrCode = "";
                double totalDoc = 0;
                double desconto = 0;
                String notaCertificacao = "";
                String pagaComoDesc = "";
                String Atribuicoes = "";
                int RegistoServer = 0;
                int IvaCaixa = 0;
                String tipoMovClassifica = "";
                String atcud = "";
                if (cursorDoc.moveToFirst()) {
                    autoFacturacao = FuncoesDB.ci(cursorDoc, "AutoFacturacao");
                    Atribuicoes = FuncoesDB.cs(cursorDoc, "Atribuicoes");
                    RegistoServer = FuncoesDB.ci(cursorDoc, "RegistoServer");
                    // Reprints (via 0) are refused only when the document is registered on the
                    // server, attributions are active and the document has none. In that case
                    // nothing is printed and the reason is left in m_lastError.
                    if ((RegistoServer == 1) && (MainMod.config_UtilConfGeral.ActivaAtribuicoes.equals("1"))) {
                        if (m_via == 0) {
                            if (Atribuicoes.trim().length() == 0) {
                                m_lastError = "Não pode imprimir o recibo porque o mesmo não tem atribuições definidas! ";
                                cursorDoc.close();
                                mDbe.close();
                                return true;
                            }
                        }
                    }
                    qrCode = FuncoesDB.cs(cursorDoc, "QRCode");
                    afecta = FuncoesDB.cs(cursorDoc, "Afecta");
                    pagaComoDesc = Funcoes.string_TiraAcentos(FuncoesDB.cs(cursorDoc, "PagaComoDesc"));
                    totalDoc = FuncoesDB.cd(cursorDoc, "TotalDoc");
                    desconto = FuncoesDB.cd(cursorDoc, "Desconto");
                    String codigo = FuncoesDB.cs(cursorDoc, "Codigo");
                    String descricao = Funcoes.string_TiraAcentos(FuncoesDB.cs(cursorDoc, "Descricao"));
                    String morada = Funcoes.string_TiraAcentos(FuncoesDB.cs(cursorDoc, "Morada"));
                    String codPostal = FuncoesDB.cs(cursorDoc, "CodPostal");
                    String codPostalDesc = Funcoes.string_TiraAcentos(FuncoesDB.cs(cursorDoc, "CodPostalDesc"));
                    String contribuinte = FuncoesDB.cs(cursorDoc, "Contribuinte");
                    String tipoDesc = Funcoes.string_TiraAcentos(FuncoesDB.cs(cursorDoc, "TipoDesc"));
                    String deferencia = Funcoes.string_TiraAcentos(FuncoesDB.cs(cursorDoc, "Deferencia"));
                    String data = FuncoesDB.cs(cursorDoc, "Data");
                    int imprimeSaldo = 0;
                    double dsaldo = 0;
                    notaCertificacao = FuncoesDB.cs(cursorDoc, "NotaCertificacao");
                    IvaCaixa = FuncoesDB.ci(cursorDoc, "IVACaixa");
                    tipoMovClassifica = FuncoesDB.cs(cursorDoc, "TipoMovClassifica");
                    String observa = FuncoesDB.cs(cursorDoc, "Observa");
                    atcud = FuncoesDB.cs(cursorDoc, "ATCUD");

                    // The prefix is added only to a non-empty value, so an empty ATCUD stays empty
                    // when it is handed to printQRCode.
                    if (atcud.trim().length() > 0) {
                        atcud = "ATCUD:" + atcud;
                    }
                    // Imprime Saldo
                    if (MainMod.config_ParamGeral.DocCliRapidImpSaldoCli == 1) {
                        // Documents whose Afecta starts with "S" or equals "NA" count as paid on
                        // issue. For them no customer balance is looked up, and the "paid on
                        // issue" line and the fallback payment line are printed.
                        if ((afecta.startsWith("S")) || (afecta.equals("NA"))) {
                            dsaldo = 0;
                        } else {
                            imprimeSaldo = 1;
                            CTabClientes ct = new CTabClientes();
                            dsaldo = ct._getSaldo(mDbe, codigo, data);
                        }
                    }
                    if (MainMod.config_ParamGeral.DocCliRapidImpLogo == 1) {
                        PrintLogo();
                    }
                    zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
                    zprinter.SetBold(2);
                    if (MainMod.config_ParamGeral.DesignaComercial.trim().length() > 0) {
                        zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.DesignaComercial)));
                        zprinter.NewLine();
                        zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
                        zprinter.SetBold(0);
                        zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.NomeEmpresa)));
                    } else {
                        zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.NomeEmpresa)));
                    }
                    zprinter.NewLine();
                    zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
                    zprinter.SetBold(0);
                    if (MainMod.config_ParamGeral_Div.CtF == 1) {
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
                    if (MainMod.config_ParamGeral.ImpContactosEmpresaTalaoRapido == 1) {
                        if (MainMod.config_ParamGeral.ContactosEmpresa.trim().length() > 0) {
                            zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.ContactosEmpresa));
                            zprinter.NewLine();
                        }
                        if (MainMod.config_ParamGeral.ContactosEmpresa2.trim().length() > 0) {
                            zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.ContactosEmpresa2));
                            zprinter.NewLine();
                        }
                    }
                    // The commercial registration is skipped when it equals the taxpayer number,
                    // which is already printed above.
                    if ((MainMod.config_ParamGeral.RegistoComercial.trim().length() > 0) && (!MainMod.config_ParamGeral.RegistoComercial.equals(MainMod.config_ParamGeral.ContribuinteEmpresa))) {
                        zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.RegistoComercial));
                        zprinter.NewLine();
                    }
                    if (MainMod.config_ParamGeral.CapitalSocial != 0) {
                        zprinter.L("Capital Social: " + Funcoes.string_FDNum(MainMod.config_ParamGeral.CapitalSocial, 2));
                        zprinter.NewLine();
                    }
                    zprinter.SetBold(1);
                    zprinter.R(wvia);
                    zprinter.NewLine();
                    zprinter.SetBold(0);
                    zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
                    zprinter.NewLine();
                    if (MainMod.config_ParamGeral.DocCliRapidImpDefere == 1) {
                        zprinter.L(deferencia);
                        zprinter.NewLine();
                    }
                    // Codes longer than 10 characters are left out entirely rather than shortened.
                    if (codigo.length() <= 10) {
                        zprinter.SetBold(1);
                        zprinter.L("Código :");
                        zprinter.L(codigo, 11);
                        zprinter.NewLine();
                    }
                    zprinter.SetBold(1);
                    zprinter.L("NOME :");
                    zprinter.L(descricao, 11);
                    zprinter.NewLine();
                    zprinter.SetBold(0);
                    zprinter.L("Contrib.:");
                    zprinter.L(GetContribImpDocCliRapid(contribuinte), 11);
                    zprinter.NewLine();
                    zprinter.L("Morada:");
                    zprinter.L(morada, 11);
                    // A postal code of ten zeros is not printed. The Morada line is then ended by
                    // the NewLine that follows.
                    if (!codPostal.equals("0000000000")) {
                        zprinter.NewLine();
                        zprinter.L("C.Post.:");
                        zprinter.L(codPostal + " " + codPostalDesc, 11);
                    }
                    if (imprimeSaldo != 0) {
                        zprinter.NewLine();
                        zprinter.L("Saldo do Cliente (a Data):");
                        zprinter.R(Funcoes.string_FDNum(dsaldo, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
                    }
                    zprinter.NewLine();
                    zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
                    zprinter.NewLine();
                    zprinter.L(tipoDesc);
                    zprinter.NewLine();
                    zprinter.L(FuncoesDB.cs(cursorDoc, "NumDocAT"));
                    zprinter.NewLine();
                    String vend = Funcoes.string_TiraAcentos(FuncoesDB.cs(cursorDoc, "VendedorDesc"));
                    // The vendor name is cut to 25 characters after accents are removed, e.g. a
                    // 30-character name prints its first 25.
                    if (vend.length() > 25) {
                        vend = vend.substring(0, 25);
                    }
                    zprinter.L("Vend.:" + vend);
                    zprinter.NewLine();
                    zprinter.L("Data: " + FuncoesDB.cs(cursorDoc, "Data"));
                    zprinter.NewLine();
                    zprinter.L(Funcoes.string_getString("-", zprinter.getPrintCols()));
                    // The total is written out in words before accents are stripped and the text
                    // is wrapped to the print width.
                    String recebemos = "Recebemos de V. Exas. o montante de " + Funcoes.string_Extenso(totalDoc, "EUROS", "M");
                    zprinter.NewLine();
                    zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(recebemos)));
                    zprinter.NewLine();
                    zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
                    if (observa.trim().length() > 0) {
                        zprinter.NewLine();
                        zprinter.LMultiLine(Funcoes.string_TiraAcentos(observa), false);
                        zprinter.NewLine();
                        zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
                    }
                    if ((afecta.startsWith("S")) || (afecta.equals("NA"))) {
                        zprinter.SetBold(1);
                        zprinter.NewLine();
                        zprinter.L("Pago no acto da emissao");
                    }
                }
                // The document cursor is closed before the payment query. Everything needed
                // afterwards was already copied into locals. If no document row was found, those
                // locals keep their defaults (0 or empty), and the footer and totals still print
                // with them.
                cursorDoc.close();
                zprinter.NewLine();
                zprinter.SetBold(0);
                // Payments come from a separate query with the same three parameters. When it
                // returns rows, each one is printed. When it is empty, a single line built from
                // PagaComoDesc and the document total is printed, but only for documents paid on
                // issue.
                cursorPagamentos = mDbe.Database().rawQuery(getReciboPagaComoSQL(), new String[]{m_tipo, m_numero, m_ano});
                if (cursorPagamentos != null) {
                    if (cursorPagamentos.moveToFirst()) {
                        zprinter.L("Pagamento :");
                        // moveToFirst has already placed the cursor on the first row, so the body
                        // runs once before the first moveToNext. Every row is printed, and the
                        // loop stops after the last one.
                        while (true) {
                            zprinter.L(FuncoesDB.cs(cursorPagamentos, "Descricao"), 15);
                            zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(cursorPagamentos, "ValorTotal"), MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
                            zprinter.NewLine();
                            if (!cursorPagamentos.moveToNext()) break;
                        }
                    } else {
                        if ((afecta.startsWith("S")) || (afecta.equals("NA"))) {
                            zprinter.L("Pagamento :");
                            zprinter.L(pagaComoDesc, 15);
                            zprinter.R(Funcoes.string_FDNum(totalDoc, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
                            zprinter.NewLine();
                        }
                    }
                    cursorPagamentos.close();
                }
                zprinter.L(Funcoes.string_getString("-", zprinter.getPrintCols()));
                zprinter.NewLine();
                zprinter.SetBold(1);
                zprinter.L(notaCertificacao + " - Verb@");
                zprinter.NewLine();
                String ll = "Licenciado para :" + MainMod.config_ParamGeral.NomeEmpresa + " (" + MainMod.config_ParamGeral.ContribuinteEmpresa + ")";
                zprinter.NewLine();
                zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(ll)));
                // The early-payment discount line appears only when the discount is non-zero.
                if (desconto != 0) {
                    zprinter.NewLine();
                    zprinter.NewLine();
                    zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
                    zprinter.L("Desconto PP");
                    zprinter.R(Funcoes.string_FDNum(desconto, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
                }
                zprinter.NewLine();
                zprinter.NewLine();
                zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
                zprinter.L("TOTAL GERAL");
                zprinter.R(Funcoes.string_FDNum(totalDoc, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
                if (autoFacturacao == 1)  {
                    zprinter.NewLine();
                    zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
                    zprinter.SetBold(0);
                    String acutofac = "Documento de Autofaturacao";
                    zprinter.L(acutofac);

                }
                // Attributions are printed whenever they are present, whatever the copy type.
                if (Atribuicoes.trim().length() > 0) {
                    zprinter.NewLine();
                    zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
                    zprinter.SetBold(0);
                    String acutofac = "Referente a :"+Atribuicoes;
                    zprinter.L(acutofac);
                    zprinter.NewLine();

                }


                if (IvaCaixa == 1){
                    zprinter.NewLine();
                    zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
                    zprinter.SetBold(0);
                    zprinter.L("IVA - regime de caixa");
                    // The VAT breakdown is printed only for cash-VAT documents whose
                    // TipoMovClassifica is "RC". Each column position is 16 to the left of the
                    // next; with a print width of 48 they are 16, 32 and 48. The width must be at
                    // least 32 for the first position to stay non-negative.
                    if (tipoMovClassifica.equals("RC")) {
                        Cursor cTodosMv_IvaCaixa = mDbe.Database().rawQuery(getReciboIVACaixaSQL(), new String[]{m_tipo, m_numero, m_ano});
                        if (cTodosMv_IvaCaixa != null) {
                            if (cTodosMv_IvaCaixa.moveToFirst()) {
                                zprinter.NewLine();
                                zprinter.SetBold(0);
                                zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
                                zprinter.NewLine();
                                zprinter.R("IVA", zprinter.getPrintCols() - 32);
                                zprinter.R("Incidencia", zprinter.getPrintCols() - 16);
                                zprinter.R("Valor", zprinter.getPrintCols());
                                while (true) {
                                    zprinter.NewLine();
                                    zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(cTodosMv_IvaCaixa, "TaxIva"), 2), zprinter.getPrintCols() - 32);
                                    zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(cTodosMv_IvaCaixa, "Incidencia"), MainMod.config_ParamGeral.CasaDec), zprinter.getPrintCols() - 16);
                                    zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(cTodosMv_IvaCaixa, "Montante"), MainMod.config_ParamGeral.CasaDec), zprinter.getPrintCols());
                                    if (!cTodosMv_IvaCaixa.moveToNext()) break;
                                }
                                zprinter.NewLine();
                                zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));

                            }
                            cTodosMv_IvaCaixa.close();
                        }
                    }
                }
                // Rodape
                if (MainMod.config_ParamGeral.DocCliRapidTextoFimDoc.trim().length() > 0) {
                    zprinter.NewLine();
                    zprinter.NewLine();
                    zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
                    zprinter.SetBold(0);
                    zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.DocCliRapidTextoFimDoc));
                }
                // Without a QR code, four blank lines pad the bottom of the slip instead.
                if (qrCode.trim().length() == 0) {
                    zprinter.NewLine();
                    zprinter.NewLine();
                    zprinter.NewLine();
                    zprinter.NewLine();
                }
                if (qrCode.trim().length() > 0) {
                    // The ATCUD text, prefixed above, is passed along with the QR code.
                    zprinter.printQRCode(qrCode,37,atcud);
                }
                zprinter.NewLine();
                zprinter.NewLine();
                zprinter.NewLine();

            }
        } catch (Exception e) {
            e.printStackTrace();
            m_lastError = e.getMessage();
        } finally {
            // Closes the connection only when this method opened it; a shared this.mDbe is left
            // open for the caller. The isOpen check matters after the early return above, which
            // has already closed the connection before this block runs.
            if ((this.mDbe == null) && (mDbe.Database().isOpen())) {
                mDbe.close();
            }
        }
        return true;
    }

}
