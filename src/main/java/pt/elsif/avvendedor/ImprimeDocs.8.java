package pt.elsif.avvendedor;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

public class ImprimeDocs {
  private BluetoothPrinter zprinter;
  private DB_Empresa mDbe = null;
  private String m_lastError = "";
  Context m_ctx;
  String m_cliente = "";
  String m_vendedor = "";
  String m_dataini = "";
  String m_datafim = "";
  boolean m_impsalper = false;
  String m_sqlexcvendpront = "";

  private String GetContribImpDocCliRapid(String contrib) {
    // The replacement text is used only when the flag is 1, the number matches "999999990"
    // exactly, and the text is not blank.
    if (MainMod.config_ParamGeral.DocCliRapidSubsContribDiv == 1 && contrib.equals("999999990") && MainMod.config_ParamGeral.DocCliRapidSubsContribDiv_TxtImp.trim().length() > 0)
      return MainMod.config_ParamGeral.DocCliRapidSubsContribDiv_TxtImp;
    else
      return contrib;
  }

  // ----------------------
  // Extratos
  // ----------------------

  private Cursor getExtratoCursorSQL(DB_Empresa dbe) {
    // The inner join drops any movement whose CodPostal has no row in v_TabPostal.
    String sql = "Select MovCliente.Estado,MovCliente.Data,MovCliente.Tipo,MovCliente.Numero,MovCliente.ObservaExt,MovCliente.TotalDoc,MovCliente.Afecta, TabTipoMov.Descricao as TipoDesc, MovCliente.CodPostal, v_TabPostal.Descricao as CodPostalDesc " +
      " from MovCliente " +
      " Left Outer Join TabTipoMov on MovCliente.Tipo=TabTipoMov.Codigo " +
      " Inner Join v_TabPostal " +
      " on v_TabPostal.Codigo = MovCliente.CodPostal " +
      " Where MovCliente.Codigo=? and MovCliente.Data>=? and MovCliente.Data<=? and MovCliente.Afecta<>'NA' and IFNull(MovCliente.SoParaAtrib,0)=0 ";
    // The extra filter is appended as raw SQL before the optional vendor clause. It must be empty
    // or start with " and". It must add no placeholders, because the parameters are bound in
    // order: cliente, dataini, datafim, then vendedor.
    sql += m_sqlexcvendpront;

    ArrayList<String> param = new ArrayList<String>();
    param.add(m_cliente);
    param.add(m_dataini);
    param.add(m_datafim);

    // The vendor filter is added only when a vendor is set; otherwise all vendors are listed.
    if (m_vendedor.trim().length() > 0) {
      sql += " and MovCliente.Vendedor=?";
      param.add(m_vendedor);
    }

    sql += " Order By MovCliente.Data, MovCliente.DataSys";

    return dbe.Database().rawQuery(sql, Funcoes.stringarray_ArrayList2Array(param));
  }

  /**
   * Prints the client statement on the Bluetooth printer. r becomes true once the first row is
   * read; no rows or a null cursor give false. Exception messages are kept in m_lastError.
   */
  private boolean ImprimeExtrato80mm() {
    try {
      // These are the start columns for Tipo and Numero, shared by the header and each row.
      final int ZX_COL1 = 12;
      final int ZX_COL2 = 16;
      boolean r = false;
      DB_Empresa dbe_ = null;
      if (mDbe == null) {
        dbe_ = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
        dbe_.open();
      } else
        dbe_ = mDbe;

      try {
        Cursor cTrans = getExtratoCursorSQL(dbe_);
        // This return still passes through finally, so a locally opened database is closed.
        if (cTrans == null)
          return false;

        double saldo = 0;
        double saldo_per = 0;
        if (cTrans.moveToFirst()) {
          //--------------------------
          // Tem Informacao
          //--------------------------
          r = true;

          // The postal code printed under the client comes from the first movement row, not from
          // the client record.
          String codpost = FuncoesDB.cs(cTrans, "CodPostal");
          String codpostdesc = FuncoesDB.cs(cTrans, "CodPostalDesc");
          codpostdesc = Funcoes.string_TiraAcentos(codpostdesc);

          CTabClientes tabCli = new CTabClientes();
          tabCli.LoadDB(dbe_, m_cliente);
          CTabVendedor tabVend = new CTabVendedor();
          tabVend.LoadDB(dbe_, m_vendedor);

          // Saldo Anterior
          SaldoAnt santerior = FuncoesVerba.CalcSaldoAnt(m_ctx, m_cliente, m_dataini, m_datafim, m_sqlexcvendpront);
          // saldo continues from the opening balance. saldo_per starts at zero, so it holds only
          // the movements in the period.
          saldo = santerior.Saldo;
          double saldo_cre = santerior.CA;
          double saldo_deb = santerior.DA;

          // Se imprime logotipo
          if (MainMod.config_ParamGeral.DocCliRapidImpLogo == 1) {
            PrintLogo();
          }

          this.zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
          this.zprinter.SetBold(2);
          if (MainMod.config_ParamGeral.DesignaComercial.trim().length() > 0) {
            this.zprinter.L(this.zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.DesignaComercial)));
            this.zprinter.NewLine();
            this.zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
            this.zprinter.SetBold(0);
            this.zprinter.L(this.zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.NomeEmpresa)));
          } else
            this.zprinter.L(this.zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.NomeEmpresa)));
          this.zprinter.NewLine();
          this.zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);

          this.zprinter.SetBold(0);

          this.zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.MoradaEmpresa));
          this.zprinter.NewLine();

          this.zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.CodPostEmpresa + " " + MainMod.config_ParamGeral.LocalidadeEmpresa));
          this.zprinter.NewLine();

          this.zprinter.L("Contribuinte:" + MainMod.config_ParamGeral.ContribuinteEmpresa);
          this.zprinter.NewLine();

          // Imprime Contactos
          boolean bFlag_ImpDadosRodape = false;
          if (MainMod.config_ParamGeral.ImpContactosEmpresaTalaoRapido == 1) {
            if (MainMod.config_ParamGeral.ContactosEmpresa.trim().length() > 0) {
              bFlag_ImpDadosRodape = true;
              this.zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.ContactosEmpresa));
              this.zprinter.NewLine();
            }
            if (MainMod.config_ParamGeral.ContactosEmpresa2.trim().length() > 0) {
              bFlag_ImpDadosRodape = true;
              this.zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.ContactosEmpresa2));
              this.zprinter.NewLine();
            }
            // The call notes appear only if at least one contact line was printed.
            if (bFlag_ImpDadosRodape) {
              this.zprinter.L("<Chamada para a rede fixa nacional>");
              this.zprinter.NewLine();
              this.zprinter.L("<Chamada para rede m\u00f3vel nacional>");
              this.zprinter.NewLine();
            }
          }
          // Registo Comercial
          if (MainMod.config_ParamGeral.RegistoComercial.trim().length() > 0 && !MainMod.config_ParamGeral.RegistoComercial.equals(MainMod.config_ParamGeral.ContribuinteEmpresa)) {
            this.zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.RegistoComercial));
            this.zprinter.NewLine();
          }
          // Capital Social
          if (MainMod.config_ParamGeral.CapitalSocial != 0) {
            this.zprinter.L("Capital Social: " + Funcoes.string_FDNum(MainMod.config_ParamGeral.CapitalSocial, 2));
            this.zprinter.NewLine();
          }
          this.zprinter.SetBold(0);
          this.zprinter.L(Funcoes.string_getString("=", this.zprinter.getPrintCols()));
          this.zprinter.NewLine();
          if (MainMod.config_ParamGeral.DocCliRapidImpDefere == 1) {
            this.zprinter.L(tabCli.Deferencia);
            this.zprinter.NewLine();
          }
          this.zprinter.SetBold(1);
          this.zprinter.L("NOME :");
          this.zprinter.L(tabCli.Descricao, 11);
          this.zprinter.NewLine();
          this.zprinter.SetBold(0);

          this.zprinter.L("Contrib.:");
          this.zprinter.L(GetContribImpDocCliRapid(tabCli.Contribuinte), 11);
          this.zprinter.NewLine();

          this.zprinter.L("Morada:");
          this.zprinter.L(tabCli.Morada, 11);
          // The postal line is skipped when the client's own CodPost is "0000000000", even though
          // the text printed comes from the movement.
          if (!tabCli.CodPost.equals("0000000000")) {
            this.zprinter.NewLine();
            this.zprinter.L("C.Post.:");
            this.zprinter.L(codpost + " " + codpostdesc, 11);
          }
          this.zprinter.NewLine();
          this.zprinter.L(Funcoes.string_getString("=", this.zprinter.getPrintCols()));

          // Separador
          this.zprinter.NewLine();
          this.zprinter.L("Extrato de Conta de Clientes");
          this.zprinter.NewLine();

          // Periodo e data de emissao
          this.zprinter.L("De " + Funcoes.string_gData(m_dataini) + " ate " + Funcoes.string_gData(m_datafim));
          this.zprinter.NewLine();
          this.zprinter.L("Data de emissao :[" + Funcoes.string_getCurrentDateTime() + "]");
          this.zprinter.NewLine();

          // Linha Divisoria
          this.zprinter.L(Funcoes.string_getString("=", this.zprinter.getPrintCols()));
          this.zprinter.NewLine();
          this.zprinter.L("Data");
          this.zprinter.L("Tp.", ZX_COL1);
          this.zprinter.L("Numero", ZX_COL2);
          // Valor is right-aligned to end 11 columns before the edge, which leaves 11 columns for
          // Saldo. With 48 columns, it ends at column 37.
          this.zprinter.R("Valor", this.zprinter.getPrintCols() - 11);
          this.zprinter.R("Saldo");
          this.zprinter.NewLine();
          this.zprinter.L(Funcoes.string_getString("=", this.zprinter.getPrintCols()));

          // Primeira Linha: Saldo Anterior
          double sinal = 0;
          this.zprinter.NewLine();
          this.zprinter.SetBold(1);
          this.zprinter.L("Saldo anterior");
          this.zprinter.R(Funcoes.string_FDNum(saldo, MainMod.config_ParamGeral.CasaDec));

          do {
            this.zprinter.NewLine();
            this.zprinter.L(Funcoes.string_gData(FuncoesDB.cs(cTrans, "Data")));
            this.zprinter.L(FuncoesDB.cs(cTrans, "Tipo"), ZX_COL1);
            this.zprinter.L(FuncoesDB.cs(cTrans, "Numero"), ZX_COL2);

            // The amount is zeroed only for the balance when Estado is "A". The printed value
            // below re-reads TotalDoc, so such a document still shows its amount but never moves
            // saldo or saldo_per.
            double valor = cTrans.getDouble(cTrans.getColumnIndex("TotalDoc"));
            if (FuncoesDB.cs(cTrans, "Estado").equals("A"))
              valor = 0;
            String afecta = cTrans.getString(cTrans.getColumnIndex("Afecta"));
            sinal = 0;
            // The balance sign comes from the last character of Afecta. Any other ending leaves
            // sinal at 0, so the row adds nothing. For example, "D+" with 100 adds 100 to saldo,
            // and "C+" with 50 subtracts 50.
            if (afecta.endsWith("+"))
              sinal = 1;
            else if (afecta.endsWith("-"))
              sinal = -1;
            valor = valor * sinal;
            if (afecta.startsWith("D")) {
              saldo += valor;
              saldo_per += valor;
            } else if (afecta.startsWith("C")) {
              saldo -= valor;
              saldo_per -= valor;
            } else if (afecta.startsWith("S")) {
              // Movimentos do tipo S nao alteram o saldo
            }

            // Valor do Documento
            sinal = 0;
            // The printed sign comes from the first two characters. "D+", "C-" and "S+" print
            // positive, while "C+", "D-" and "S-" print negative. For example, "C+" 50 prints -50,
            // and "S+" prints its amount even though it never changes saldo.
            if (afecta.startsWith("D+") || afecta.startsWith("C-") || afecta.startsWith("S+"))
              sinal = 1;
            else if (afecta.startsWith("C+") || afecta.startsWith("D-") || afecta.startsWith("S-"))
              sinal = -1;
            valor = cTrans.getDouble(cTrans.getColumnIndex("TotalDoc")) * sinal;

            this.zprinter.R(Funcoes.string_FDNum(valor, MainMod.config_ParamGeral.CasaDec), this.zprinter.getPrintCols() - 11);
            this.zprinter.R(Funcoes.string_FDNum(saldo, MainMod.config_ParamGeral.CasaDec));

            // moveToFirst already positioned the first row, so the loop advances only after
            // printing it.
            if (!cTrans.moveToNext())
              break;

          } while (true);

          // Saldo Final
          if (r) {
            this.zprinter.NewLine();
            this.zprinter.SetBold(1);
            this.zprinter.NewLine();
            this.zprinter.L("Saldo Final");
            this.zprinter.R(Funcoes.string_FDNum(saldo, MainMod.config_ParamGeral.CasaDec));
            if (m_impsalper) {
              this.zprinter.NewLine();
              this.zprinter.L("Saldo do Periodo");
              this.zprinter.R(Funcoes.string_FDNum(saldo_per, MainMod.config_ParamGeral.CasaDec));
            }
          }
        }
        cTrans.close();

        // Blank lines feed paper only when a statement was printed.
        if (r) {
          this.zprinter.NewLine();
          this.zprinter.SetBold(0);
          this.zprinter.NewLine();
          this.zprinter.NewLine();
          this.zprinter.NewLine();
          this.zprinter.NewLine();
        }
      } catch (Exception e) {
        e.printStackTrace();
        m_lastError = e.getMessage();
      } finally {
        // --------------------------
        // Fecha dbe
        // --------------------------
        if (this.mDbe == null && dbe_.Database().isOpen()) {
          dbe_.close();
        }
      }

      return r;
    } catch (Throwable undeclared$) {
      throw rethrow$(undeclared$);
    }
  }


}
