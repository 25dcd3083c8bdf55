package pt.elsif.avvendedor;
import android.content.Context;
import android.database.Cursor;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

/**
 * Prints a client receipt on a Bluetooth printer. m_tipo, m_ano and m_numero identify the
 * document, and m_via chooses the copy label printed under the header.
 */
public class ImprimeDocs
{
    private DB_Empresa mDbe = null;
    
    private BluetoothPrinter zprinter;

    private String m_lastError = "";

    // Tipo de documento
    private String m_tipo;
    // Ano
    private String m_ano;
    // Numero
    private String m_numero;

    //Via do documento
    private int m_via;

    Context m_ctx;

    private String getReciboIVACaixaSQL()
    {
       return getReciboIVACaixaSQL();
    }
    
    /**
     * Prints the receipt whose key is m_tipo/m_numero/m_ano and always returns true. Failures show
     * only through m_lastError, so callers must check that field rather than the return value.
     */
    private boolean ImprimeRecibo80mm()
    {
      // Usa a base de dados da classe ou abre uma propria
      DB_Empresa mDbe = this.mDbe;
      // The local mDbe hides the field. It opens its own database only when the field is null, and
      // the finally block closes it only in that case.
      if (mDbe == null)
      {
         mDbe = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
         mDbe.open();
      }

      try
      {
        // The bind arguments go in the order tipo, numero, ano. getReciboSQL must use its
        // placeholders in that same order.
        Cursor row = mDbe.Database().rawQuery(getReciboSQL(), new String[]{m_tipo, m_numero, m_ano});

        // String para o tipo da via
        String via_tipo = "";
        // Any m_via outside 0..4 leaves via_tipo empty, so a blank right-aligned label is printed.
        switch (m_via)
        {
           case 0: via_tipo = "Segunda Via"; break;
           case 1: via_tipo = "Original";    break;
           case 2: via_tipo = "Duplicado";   break;
           case 3: via_tipo = "Triplicado";  break;
           case 4: via_tipo = "Quadruplicado";  break;
        }
      
        // These defaults are used when the first query returns no rows. The payment block, a TOTAL
        // GERAL of 0 and the footer are still printed.
        double m_totaldoc = 0;
        String m_qrcode = "";
        double m_desconto = 0;
        String m_codcli = "";
        String m_deferencia = "";
        int m_autoFacturacao = 0;
        String m_afecta = "";
        String m_tipomovClassifica = "";
        int m_ivacaixa = 0;
        String m_pagacomodesc = "";
        String m_atcud = "";
        String m_atribuicoes = "";
        String notacertificacao = "";

        // Obter o linha
        String linha = "";

        // Leaving here still runs the finally block, so a database opened by this method is
        // closed.
        if (row == null)
           return true;

        // Obter os dados do documento
        if (row.moveToFirst())
        { 
            // Observacoes
            String notasintroducao = FuncoesDB.cs(row, "Observa");
            // QRCODE
            m_qrcode = FuncoesDB.cs(row, "QRCode");
            // Afecta
            m_afecta = FuncoesDB.cs(row, "Afecta");
            // Descricao da forma de pagamento
            m_pagacomodesc = Funcoes.string_TiraAcentos(FuncoesDB.cs(row, "PagaComoDesc"));
            // Total do documento
            m_totaldoc = FuncoesDB.cd(row, "TotalDoc");
            // Desconto
            m_desconto = FuncoesDB.cd(row, "Desconto");
            // CodCli
            m_codcli = FuncoesDB.cs(row, "Codigo");
            
            // Nota certificacao
            notacertificacao = FuncoesDB.cs(row, "NotaCertificacao");

            // Descricao do cliente
            String m_cliendesc = Funcoes.string_TiraAcentos(FuncoesDB.cs(row, "Descricao"));
            
            // Morada
            String morada = Funcoes.string_TiraAcentos(FuncoesDB.cs(row, "Morada"));

            // Cod Postal
            String codpossdesc   = FuncoesDB.cs(row, "CodPostal");
            String desclocdescpo = Funcoes.string_TiraAcentos(FuncoesDB.cs(row, "CodPostalDesc"));
            // Contribuinte e descricao do tipo de documento
            String cli =  FuncoesDB.cs(row, "Contribuinte"); 
            String desccli =  Funcoes.string_TiraAcentos(FuncoesDB.cs(row, "TipoDesc")); 
            
            // Defeferencia
            m_deferencia = Funcoes.string_TiraAcentos(FuncoesDB.cs(row, "Deferencia"));
            
            // Data
            String data_doc = FuncoesDB.cs(row, "Data");
            
            // Autofacturacao
            m_autoFacturacao = FuncoesDB.ci(row, "AutoFacturacao");
            
            // Atribuicoes
            m_atribuicoes = FuncoesDB.cs(row, "Atribuicoes");

            // Registo do servidor
            int registoServer = FuncoesDB.ci(row, "RegistoServer");

            // Recibo registado no servidor sem atribuicoes nao pode ser impresso
            if ((registoServer == 1) && MainMod.config_UtilConfGeral.ActivaAtribuicoes.equals("1") && (m_via == 0) && (m_atribuicoes.trim().length() == 0))
            {
               // Nothing is printed in this case and the method still returns true. The caller has
               // to read m_lastError to know why.
               m_lastError = "Não pode imprimir o recibo porque o mesmo não tem atribuições definidas! ";
               row.close();
               mDbe.close();
               return true;
            }
            
            // IVAcaixa
            m_ivacaixa = FuncoesDB.ci(row, "IVACaixa");
            
            // TipoMov de criterio de IVA
            m_tipomovClassifica = FuncoesDB.cs(row, "TipoMovClassifica");
            
            
            // ATCUD
            String m_atcud_aux = FuncoesDB.cs(row, "ATCUD");
            
            // The prefix is added only to a non-blank value. For example "X-1" becomes
            // "ATCUD:X-1", and a blank value stays as it is.
            if (m_atcud_aux.trim().length() > 0)
               m_atcud = "ATCUD:" + m_atcud_aux;
            else
               m_atcud = m_atcud_aux;

            //Saldo corrente
            double m_saldo = 0;
            boolean goteSaldo = false;
            if (MainMod.config_ParamGeral.DocCliRapidImpSaldoCli == 1)
            {
              // The balance is skipped when Afecta starts with "S" or equals "NA". That is the
              // same condition that prints "Pago no acto da emissao" further down.
              if ((!m_afecta.startsWith("S")) && (!m_afecta.equals("NA")))
              {
                // Saldo do cliente
                m_saldo = new CTabClientes()._getSaldo(mDbe, m_codcli, data_doc);
                goteSaldo = true;
              }
            }
            
            // Logotipo
            if (MainMod.config_ParamGeral.DocCliRapidImpLogo == 1)
            {
               PrintLogo();
            }
            
            // The company name uses font size 1 in bold. Size and bold are reset to 0 for the
            // address lines.
            zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
            zprinter.SetBold(2);
            
            // Empresa
            if (MainMod.config_ParamGeral.DesignaComercial.trim().length() > 0)
            {
               zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.DesignaComercial)));
               zprinter.NewLine();
               zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
               zprinter.SetBold(0);
               zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.NomeEmpresa)));
            }
            else
               zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.NomeEmpresa)));
            zprinter.NewLine();
            zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
            zprinter.SetBold(0);
            // When CtF is 1, the training-use banner goes between the company name and the
            // address.
            if (MainMod.config_ParamGeral_Div.CtF == 1)
            {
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
            if (MainMod.config_ParamGeral.ImpContactosEmpresaTalaoRapido == 1)
            {
               if (MainMod.config_ParamGeral.ContactosEmpresa.trim().length() > 0)
               {
                  zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.ContactosEmpresa));
                  zprinter.NewLine();
               }
               if (MainMod.config_ParamGeral.ContactosEmpresa2.trim().length() > 0)
               {
                  zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.ContactosEmpresa2));
                  zprinter.NewLine();
               }
            }
            // The commercial registry line is skipped when it only repeats the taxpayer number.
            if ((MainMod.config_ParamGeral.RegistoComercial.trim().length() > 0) && (!MainMod.config_ParamGeral.RegistoComercial.equals(MainMod.config_ParamGeral.ContribuinteEmpresa)))
            {
               zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.RegistoComercial));
               zprinter.NewLine();
            }
            // Share capital always uses 2 decimals, whatever DocCliRapidNumDecTotal is set to.
            if (MainMod.config_ParamGeral.CapitalSocial != 0)
            {
               zprinter.L("Capital Social: " + Funcoes.string_FDNum(MainMod.config_ParamGeral.CapitalSocial,2));
               zprinter.NewLine();
            }
                        
            // Imprime o tipo de documento
            zprinter.SetBold(1);
            zprinter.R(via_tipo);
            zprinter.NewLine();
                
            zprinter.SetBold(0);
            
            // This is a separator as wide as the printer line. For example, 48 columns give 48 "="
            // characters.
            linha = Funcoes.string_getString("=", zprinter.getPrintCols());
            zprinter.L(linha);
            zprinter.NewLine();
            
            // Defererencia
            if (MainMod.config_ParamGeral.DocCliRapidImpDefere == 1)
            {
               zprinter.L(m_deferencia);
               zprinter.NewLine();
            }
            
            // The client code line is printed only for codes of at most 10 characters. The value
            // starts at column 11 after the label, as do the name, taxpayer, address and postal
            // code values.
            if (m_codcli.length() <= 10)
            {
               zprinter.SetBold(1);
               zprinter.L("Código :");
               zprinter.L(m_codcli,11);
               zprinter.NewLine();
            }
                
            // Imprime o cabecalho do cliente/fornecedor
            zprinter.SetBold(1);
            zprinter.L("NOME :");
            zprinter.L(m_cliendesc,11);
            zprinter.NewLine();
            
            
            zprinter.SetBold(0);
            
            zprinter.L( "Contrib.:");
            zprinter.L(GetContribImpDocCliRapid(cli),11);
            zprinter.NewLine();
            
            zprinter.L("Morada:");
            zprinter.L(morada,11);
            
            // The postal code line, with its leading NewLine, is left out when the code is exactly
            // "0000000000".
            if (!codpossdesc.equals("0000000000"))
            {
               zprinter.NewLine();
               zprinter.L("C.Post.:");
               zprinter.L(codpossdesc + " " + desclocdescpo,11);
            }
            
            if (goteSaldo)
            {
              zprinter.NewLine();
              zprinter.L("Saldo do Cliente (a Data):" );
         
              // Linha de informacao do saldo
              zprinter.R(Funcoes.string_FDNum(m_saldo, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
            }
            
            zprinter.NewLine();
            
            
            linha = Funcoes.string_getString("=", zprinter.getPrintCols());
            zprinter.L(linha);
             zprinter.NewLine();
             zprinter.L(desccli);
             zprinter.R(FuncoesDB.cs(row,"NumDocAT"));
            zprinter.NewLine();
            
            String m_vendedor_desc = Funcoes.string_TiraAcentos(FuncoesDB.cs(row, "VendedorDesc"));
            // The seller name is cut to 25 characters to leave room for the right-aligned date.
            // For example, a 30-character name keeps its first 25.
            if (m_vendedor_desc.length() > 25)
               m_vendedor_desc = m_vendedor_desc.substring(0,25);
            
            zprinter.L("Vend.:" + m_vendedor_desc);
            zprinter.R("Data: " + FuncoesDB.cs(row, "Data"));
            zprinter.NewLine();
            linha = Funcoes.string_getString("-", zprinter.getPrintCols());
            zprinter.L(linha);
            
            // Montante por extenso
            String dezfreEsxtenso = "Recebemos de V. Exas. o montante de " + Funcoes.string_Extenso(m_totaldoc, "EUROS", "M");
            zprinter.NewLine();
            zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(dezfreEsxtenso)));
            zprinter.NewLine();
            linha = Funcoes.string_getString("=", zprinter.getPrintCols());
            zprinter.L(linha);
            
            // Imprime as observacoes
            
            if (notasintroducao.trim().length() > 0)
            {
               zprinter.NewLine();
               zprinter.LMultiLine(Funcoes.string_TiraAcentos(notasintroducao), false);
               zprinter.NewLine();

               linha = Funcoes.string_getString("=", zprinter.getPrintCols());
               zprinter.L(linha);
            }
            
            // The complement of the balance condition above applies here. Documents paid on issue
            // show this note instead of a balance.
            if ((m_afecta.startsWith("S")) || (m_afecta.equals("NA")))
            {
               zprinter.SetBold(1);
               zprinter.NewLine();
               zprinter.L("Pago no acto da emissao");
            }
        }
        row.close();
        
        zprinter.NewLine();
        zprinter.SetBold(0);
        
        // Prepara query para determinar as formas de pagamento do documento
        row = mDbe.Database().rawQuery(getReciboPagaComoSQL(), new String[]{m_tipo, m_numero, m_ano});
        if (row != null)
        {
           // Each payment row prints its description and its amount, rounded to
           // DocCliRapidNumDecTotal decimals.
           if (row.moveToFirst())
           {
              zprinter.L("Pagamento :");
             
              do
              {
                zprinter.L(FuncoesDB.cs(row,"Descricao"),15);
                zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(row,"ValorTotal"), MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
                zprinter.NewLine();
                 
             } while (row.moveToNext());
           }
           else if ((m_afecta.startsWith("S")) || (m_afecta.equals("NA")))
           {
              zprinter.L("Pagamento :");

              zprinter.L(m_pagacomodesc,15);
              zprinter.R(Funcoes.string_FDNum(m_totaldoc, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
              zprinter.NewLine();
           }
           row.close();
        }
         
        
        linha = Funcoes.string_getString("-", zprinter.getPrintCols());
        zprinter.L(linha);
        zprinter.NewLine();
        
        zprinter.SetBold(1);
        zprinter.L(notacertificacao + " - Verb@");
        zprinter.NewLine();
        String m_linlicencpor = "Licenciado para :" + MainMod.config_ParamGeral.NomeEmpresa + " (" + MainMod.config_ParamGeral.ContribuinteEmpresa + ")";
        zprinter.NewLine();
        zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(m_linlicencpor)));
        
        // The discount block appears for any non-zero value, negative ones included.
        if (m_desconto != 0)
        {
           zprinter.NewLine();
           
           zprinter.NewLine();
          
           zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
           zprinter.L("Desconto PP");
           zprinter.R(Funcoes.string_FDNum(m_desconto, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
        }
        
        zprinter.NewLine();
        zprinter.NewLine();
        zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
        zprinter.L("TOTAL GERAL");
        zprinter.R(Funcoes.string_FDNum(m_totaldoc, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
        
        
        if (m_autoFacturacao == 1)
        {
           zprinter.NewLine();
           zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
           zprinter.SetBold(0);
           zprinter.L("Documento de Autofaturacao");
        }
        
        if (m_atribuicoes.trim().length() > 0)
        {
           zprinter.NewLine();
           zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
           zprinter.SetBold(0);
           zprinter.L("Referente a :" + m_atribuicoes);
           zprinter.NewLine();
        }

        
        // The cash-accounting VAT note is printed whenever IVACaixa is 1. The VAT breakdown table
        // is added only when TipoMovClassifica is "RC" and the query returns rows.
        if (m_ivacaixa == 1)
        {
           zprinter.NewLine();
           zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
           zprinter.SetBold(0);
           zprinter.L("IVA - regime de caixa");
           
           if (m_tipomovClassifica.equals("RC"))
           {
              // This uses the same bind order as the receipt query: tipo, numero, ano.
              Cursor row_iva = mDbe.Database().rawQuery(getReciboIVACaixaSQL(), new String[]{m_tipo, m_numero, m_ano});
              if (row_iva != null)
              {
                 if (row_iva.moveToFirst())
                 {
                    zprinter.NewLine();
                    zprinter.SetBold(0);
              
                    linha = Funcoes.string_getString("=", zprinter.getPrintCols());
                    zprinter.L(linha);
                    zprinter.NewLine();
              
                    // Cabecalho
                    zprinter.R("IVA", zprinter.getPrintCols()-32);
                    // Columns are right-aligned at fixed offsets from the line width. With 48
                    // columns, IVA ends at 16, Incidencia at 32 and Valor at 48, so the line needs
                    // at least 32 columns.
                    zprinter.R("Incidencia", zprinter.getPrintCols()-16);
                    zprinter.R("Valor", zprinter.getPrintCols());
              
              
                    do
                    {
                       zprinter.NewLine();
                       // The VAT rate always uses 2 decimals. Base and amount follow CasaDec.
                       zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(row_iva, "TaxIva"), 2), zprinter.getPrintCols() - 32);
                       zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(row_iva, "Incidencia"),MainMod.config_ParamGeral.CasaDec), zprinter.getPrintCols() - 16);
                       zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(row_iva, "Montante"),MainMod.config_ParamGeral.CasaDec),  zprinter.getPrintCols());
                    } while (row_iva.moveToNext());
              
                    zprinter.NewLine();
                    linha = Funcoes.string_getString("=", zprinter.getPrintCols());
                    zprinter.L(linha);
                 }
                 row_iva.close();
              }
             
           }
           
           
        }
        
        // texto fim do documento
        if (MainMod.config_ParamGeral.DocCliRapidTextoFimDoc.trim().length() > 0)
        {
           zprinter.NewLine();
           zprinter.NewLine();
           zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
           zprinter.SetBold(0);
           zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.DocCliRapidTextoFimDoc));
        }
        
        // Sem QRCode deixa espaço no fim do documento
        if (m_qrcode.trim().length() == 0)
        {
           // Exactly one of these two blocks runs: four blank lines when there is no QR code, or
           // the QR code with the ATCUD text.
           zprinter.NewLine();
           zprinter.NewLine();
           zprinter.NewLine();
           zprinter.NewLine();
        }

        if (m_qrcode.trim().length() > 0)
           zprinter.printQRCode(m_qrcode, 37, m_atcud);
        
        
      }
      catch (Exception e)
      {
         // Any exception stops the printout partway through. Its message replaces m_lastError and
         // the method still returns true.
         e.printStackTrace();
         m_lastError = e.getMessage();
      }
      finally
      {
        // Fecha apenas a base de dados aberta por este metodo
        if (this.mDbe == null && mDbe.Database().isOpen())
           mDbe.close();
      }

      // This is reached after success and after a caught exception alike, so the result never
      // signals failure.
      return true;
    }
}
