package pt.elsif.avvendedor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

public class frmFacturaCli1_Ins_Fecha extends Activity {
    // <editor-fold defaultstate="collapsed" desc=" Inicialização de componentes ">
    DB_Empresa                  m_dbe;
    CTabTipoMov                 m_TipoMov;
    Doc                         m_documento;
    CTabClientes                m_Cliente;
    CTabFormasPagSel            m_ctabPagaComoSel;
    CTabPesqDefault             ctabPesqPais_FS;
    CTabPesqPostal              ctabPesqPostal_FS;
    CTabPesqMotivosIseIva m_ctabPesqMotivo1;
    CTabPesqMotivosIseIva m_ctabPesqMotivo2;
    CTabPesqMotivosIseIva m_ctabPesqMotivo3;
    CTabPesqMotivosIseIva m_ctabPesqMotivo4;
    CTabPesqMotivosIseIva m_ctabPesqMotivo5;
    CTabPesqMotivosIseIva m_ctabPesqMotivo6;    

    Context           m_ctx;
    Esel              m_eselSujPassivo;
    ProgressDialog    m_dialog = null;

    LinearLayout      m_loMotivosIsencao;
    ETextBox          m_txtCodigoMotivo1, m_txtCodigoMotivo2, m_txtCodigoMotivo3, m_txtCodigoMotivo4, m_txtCodigoMotivo5, m_txtCodigoMotivo6;
    ETextBox    txtMorada_FS, txtLocal_FS, txtDeferencia_FS;
    // </editor-fold>

    private void setDadosClienteFS(){
        // Copies the edited client fields into the document's client. The unload (descarga)
        // address then mirrors that client address.
        m_documento.getCliente().Deferencia = txtDeferencia_FS.getText().toString();

        m_documento.getCliente().Morada     = txtMorada_FS.getText().toString();
        m_documento.getCliente().Local      = txtLocal_FS.getText().toString();
        m_documento.getCliente().CodPost    = ctabPesqPostal_FS._getConteudo().Codigo;
        m_documento.getCliente().Pais       = ctabPesqPais_FS._getConteudo().Codigo;


        // Location, street and door number of the unload address are cleared, not copied.
        m_documento.getDadosTransp().Descarga_Localizacao   = "";
        m_documento.getDadosTransp().Descarga_CodPostal     = m_documento.getCliente().CodPost;
        m_documento.getDadosTransp().Descarga_Rua           = "";
        m_documento.getDadosTransp().Descarga_Policia       = "";
        m_documento.getDadosTransp().Descarga_Morada        = m_documento.getCliente().Morada;
        m_documento.getDadosTransp().Descarga_Localidade    = m_documento.getCliente().Local;
        m_documento.getDadosTransp().Descarga_Distrito      = ctabPesqPostal_FS._getConteudo().Distrito;
        m_documento.getDadosTransp().Descarga_Pais          = m_documento.getCliente().Pais;        

        // m_Cliente is pointed at the document's client, so the RGPD and code checks see the
        // edited data.
        m_Cliente = m_documento.getCliente();

        setMotivosIsencao2DOC();
    }


    /**
     * Closing runs as a chain: date check, RGPD consent, MB WAY payment, then the actual close.
     * Each asynchronous step moves on only when its dialog returns a positive answer; otherwise
     * the document stays open.
     */
    private void FechaDocumento(){
        String          Ret;
        // Validar a data do documento para o tipo de movimento.
        Ret = CTabTipoMov.ValidaData(m_dbe, m_documento.getTipoMov().Codigo, m_documento.getData());
        // A result starting with "exp" blocks the close. substring(4) drops the three-letter tag
        // and the separator after it.
        if(Ret.startsWith("exp")){
            VibraSounds.Play_Fail(m_ctx);
            new Alert(m_ctx).ShowInfoAlert("Atenção!", Ret.substring(4), "OK");
            return;
        }
        // A result starting with "ex1" is only a warning; the close continues only if the user
        // answers "Sim" (result 1).
        if(Ret.startsWith("ex1")){
            Alert alert = new Alert(m_ctx);
            alert.Show2ButtonAlert("Atenção!", Ret.substring(4) + "\nContinuar?", "Sim", "Não");
            alert.setOnRetAlertListener(new Alert.RetAlertListener() {
                @Override
                public void RetAlert(Context ctx, int AlertResult, String Tag, String Tipo, String Msg) {
                    if(AlertResult == 1){
                        FechaDocumento_CheckRGPD();
                    }
                }
            });
            return;
        }

        FechaDocumento_CheckRGPD();
    }


    /**
     * The consent dialog appears only when the client has no RGPD classification, Diversos is "0"
     * and the ClassificaRGPD_FT setting is 1. In every other case the close goes on with no RGPD
     * answer.
     */
    private void FechaDocumento_CheckRGPD(){
        if(m_Cliente.RGPD == 0 && m_Cliente.Diversos.equals("0") && MainMod.config_ParamGeral_Div.ClassificaRGPD_FT == 1){
            Alert alert = new Alert(m_ctx);
            alert.setOnRetAlertListener(new Alert.RetAlertListener() {
                @Override
                public void RetAlert(Context ctx, int AlertResult, String Tag, String Tipo, String Msg) {
                    if(AlertResult == 1){
                        // Tag holds the chosen entry of Lista_RGPD_Fichas. Integer.valueOf throws
                        // if that tag is not numeric.
                        FechaDocumento_FechaMesmo0(true, Integer.valueOf(Tag));
                    }
                }
            });
            // "0" is the entry selected when the dialog opens. The listener is attached before the
            // dialog is shown.
            alert.ShowSingleSelDialog("Autorização de tratamento de dados - RGPD", "Ok", "Cancelar", MainMod.Lista_RGPD_Fichas, "0");
        } else {
            FechaDocumento_FechaMesmo0(false, 0);
        }
    }



    private void FechaDocumento_FechaMesmo0(boolean PerguntaRGPD, int Cli_RGPD){
        // Only movement types that add to the cash register ("R+") ask for MB WAY payment first.
        if(m_documento.getTipoMov().AfectaCaixa.equals("R+")){          // Perguntar pagamento por MBWAY:
            Dlg_PagMBWAY dlgmbway = new Dlg_PagMBWAY(m_ctx, "", m_documento.getTotDoc(), m_documento.getPagaComo());
            dlgmbway.setOnPagMBWAYAlertListener(new Dlg_PagMBWAY.onPagamentoMBWAYListener() {
                @Override
                public void onPagamentoMBWAY_Alert(boolean DefaultOK, String transactionID, String EstadoPT) {
                    Alert alert = new Alert(m_ctx);
                    // The close goes ahead only when the payment dialog reports success. Any other
                    // outcome leaves the document open and the activity running.
                    if(DefaultOK){
                        // The transaction id is stored on the document before FechaDoc is called.
                        m_documento.setM_MBWAY_transactionID(transactionID);

                        FechaDocumento_FechaMesmo(PerguntaRGPD, Cli_RGPD);
                    }
                }
            });
            dlgmbway.Processa();
        } else
            FechaDocumento_FechaMesmo(PerguntaRGPD, Cli_RGPD);
    }

    private void FechaDocumento_FechaMesmo(boolean PerguntaRGPD, int Cli_RGPD){
        // The progress dialog stays up until one of the result paths dismisses it. While Fechou is
        // false, it only shows the latest message.
        m_dialog = ProgressDialog.show(m_ctx, "Fechando Documento!", "", true);
        // The listener must be registered before FechaDoc runs so that the close result is caught.
        m_documento.setOnDocCloseListener(new Doc.onDocCloseListener() {
            @Override
            public void onDocClose(boolean Fechou, boolean _clicked_OK, final String NumGerado, String UltErro) {
                // Fechou false is an intermediate report: UltErro is shown as progress and nothing
                // else happens. Fechou true with _clicked_OK false is a failed close.
                if(Fechou){
                    if(_clicked_OK){
                        // Movement types that may not be printed return at once with NaoImprime =
                        // 1.
                        if(!MainMod.PodeImprimirDoc(m_ctx, m_documento.getTipoMov(), false)){
                                m_dialog.dismiss();

                                Intent intent = new Intent();
                                Bundle bundle = new Bundle();
                                bundle.putString("NumGerado",  NumGerado);
                                bundle.putString("TipoGerado", m_documento.getTipoMov().Codigo);
                                // AnoGerado is the first four characters of the document date. The
                                // date string is assumed to start with the year.
                                bundle.putString("AnoGerado",  m_documento.getData().substring(0, 4));
                                bundle.putInt("NaoImprime",     1);
                                intent.putExtras(bundle);
                                // The company database is closed on every exit path, before
                                // setResult and finish.
                                FuncoesDB.DbEmp_Close(m_dbe);
                                setResult(RESULT_OK, intent);
                                finish();
                                return;
                        }
                            // The cash drawer is opened through the printer saved under "zprinter"
                            // before any printing starts.
                            if(m_documento.getTipoMov().AbreCaixa.equals("1")){
                                BluetoothPrinter.OpenCaixa(m_ctx, SaveSettings.getStringSetting(m_ctx, "zprinter", ""), MainMod.config_PrinterModel);
                            }
                            if(1 == MainMod.config_ImpFatura)    {
                                m_dialog.setMessage("Iniciando Impressão!");                           // <editor-fold defaultstate="collapsed" desc=" ---- PDF  --- ">
                                // With the PDF model nothing is printed here. The caller gets
                                // NaoImprime = 0 and the receipt identifiers.
                                if(MainMod.config_PrinterModel == BluetoothPrinter.modPDFDocument){
                                        m_dialog.dismiss();

                                        Intent intent = new Intent();
                                        Bundle bundle = new Bundle();
                                        bundle.putString("NumGerado",  NumGerado);
                                        bundle.putString("TipoGerado", m_documento.getTipoMov().Codigo);
                                        bundle.putString("AnoGerado",  m_documento.getData().substring(0, 4));
                                        bundle.putInt("NaoImprime", 0);
                                        // Receipt identifiers are passed only when number, type
                                        // and year are all non-blank. Otherwise all three are sent
                                        // empty.
                                        if(m_documento.getNumReciboFS().trim().length()  > 0 &&
                                           m_documento.getTipoReciboFS().trim().length() > 0 &&
                                           m_documento.getAnoReciboFS().trim().length()  > 0){
                                           bundle.putString("NumGeradoRECFS",  m_documento.getNumReciboFS());
                                           bundle.putString("TipoGeradoRECFS", m_documento.getTipoReciboFS());
                                           bundle.putString("AnoGeradoRECFS",  m_documento.getAnoReciboFS());
                                        } else {
                                            bundle.putString("NumGeradoRECFS",  "");
                                            bundle.putString("TipoGeradoRECFS", "");
                                            bundle.putString("AnoGeradoRECFS",  "");
                                        }

                                        intent.putExtras(bundle);
                                        FuncoesDB.DbEmp_Close(m_dbe);
                                        setResult(RESULT_OK, intent);
                                        finish();

                                } else if(Funcoes.CheckBluetoothEnabled((Activity)m_ctx)){
                                    ImprimeDocs imp = new ImprimeDocs(m_ctx, m_dialog, false);
                                    imp.setDBEmpresa(m_dbe);
                                    imp.setOnImprimiuListener(new ImprimeDocs.onImprimiuListener() {
                                        @Override
                                        public void onImprimiu(String Rets) {
                                            m_dialog.dismiss();

                                            Intent intent = new Intent();
                                            Bundle bundle = new Bundle();
                                            bundle.putString("NumGerado",  NumGerado);
                                            bundle.putString("TipoGerado", m_documento.getTipoMov().Codigo);
                                            bundle.putString("AnoGerado",  m_documento.getData().substring(0, 4));
                                            intent.putExtras(bundle);
                                            FuncoesDB.DbEmp_Close(m_dbe);
                                            setResult(RESULT_OK, intent);
                                            finish();
                                        }
                                    });

                                    // The 1 and the receipt identifiers go to ImprimeFaturacao.
                                    // The result is returned only from onImprimiu, after printing.
                                    imp.ImprimeFaturacao(m_documento.getTipoMov().Codigo, NumGerado,
                                                         m_documento.getData().substring(0, 4), 1,
                                                         m_documento.getTipoReciboFS(),
                                                         m_documento.getNumReciboFS(),
                                                         m_documento.getAnoReciboFS());
                                } else
                                    Funcoes.TostaBluetooth(m_ctx, m_dialog);                        // </editor-fold>
                            } else {    // <editor-fold defaultstate="collapsed" desc=" ---- Prefere não imprimir ---- ">
                                m_dialog.dismiss();

                                Intent intent = new Intent();
                                Bundle bundle = new Bundle();
                                bundle.putString("NumGerado",  NumGerado);
                                bundle.putString("TipoGerado", m_documento.getTipoMov().Codigo);
                                bundle.putString("AnoGerado",  m_documento.getData().substring(0, 4));
                                intent.putExtras(bundle);
                                FuncoesDB.DbEmp_Close(m_dbe);
                                setResult(RESULT_OK, intent);
                                finish();                                                               // </editor-fold>
                            }

                    } else {
                        m_dialog.dismiss();
                        VibraSounds.Play_Fail(m_ctx);

                        new Alert(m_ctx).ShowInfoAlert("Atenção!", m_documento.LastErrorMsg, "OK");
                    }
                } else
                    m_dialog.setMessage(UltErro);
            }
        });

        m_documento.FechaDoc(m_ctx, PerguntaRGPD, Cli_RGPD);
    }


    /**
     * Returns Erro(-1, message) for the first failing group of checks, or Erro(0, "") when
     * everything passes.
     */
    private Erro VerificaCamposPreenchidos(){
        RetDiversos Ret;
        String           ret = "";

        // The entity and movement type check returns immediately, before any field check.
        Ret = FuncoesVerba.TipoEntidade_TipoMov(m_ctx, "C", m_Cliente.Codigo, m_TipoMov.Codigo);
        if(Ret.boolResult == false) return new Erro(-1, Ret.retMsg);


        // Only the first empty required field is reported, in this order.
        if(m_documento.getData().trim().length() == 0)                                         ret = "Não preencheu a data do documento!";
        else if(m_documento.getCliente().Contribuinte.trim().length() == 0)                    ret = "Não preencheu o contribuinte!";
        else if(m_documento.getCliente().Pais.trim().length() == 0)                            ret = "Não preencheu o país!";
        else if(m_documento.getCliente().Descricao.trim().length() == 0)                       ret = "Não preencheu o nome do cliente!";
        else if(m_documento.getCliente().CodPost.trim().length() == 0)                         ret = "Não preencheu o código postal do cliente!";
        else if(MainMod.config_ParamGeral.Retalhista==1 && m_TipoMov.Mov_PedeSujPass &&
           m_eselSujPassivo._getChave().equals("-1"))                                          ret = "Tem que indicar se o cliente é ou não sujeito passivo de IVA!";

        // VerDatas failing returns at once and drops any message collected above.
        Ret = FuncoesVerba.VerDatas(m_documento.getData());
        if(Ret.boolResult == false) return new Erro(-1, Ret.retMsg);
                                                    // Dates are compared as strings, so DataAltIva and
                                                    // the document date must share the same fixed-width
                                                    // format. This assignment replaces any message set
                                                    // above.
                                                    if(m_documento.getData().compareTo(MainMod.config_ExportVendedores.DataAltIva) >= 0 &&
                                                       MainMod.config_ExportVendedores.DataAltIva.trim().length() > 0){
                                                       ret = MainMod.getMsgIvaAlteracoes();
                                                    }
        // Motivos de isenção de IVA.
        if(m_loMotivosIsencao.getVisibility() == View.VISIBLE){
            if(m_txtCodigoMotivo1.getVisibility() == View.VISIBLE){
                if(m_ctabPesqMotivo1._getConteudo().Codigo.trim().length() == 0){
                    ret = "Não preencheu o motivo de isenção do IVA!";
                } else {
                    String vret = Funcoes.ValidaMotivoIseIva(m_ctabPesqMotivo1, false);
                    if(vret.trim().length() > 0 && !ret.contains(vret)){
                        if(ret.length() > 0) ret += "\r\n";
                        ret += vret;
                    }
                }
            }
            if(m_txtCodigoMotivo2.getVisibility() == View.VISIBLE){
                if(m_ctabPesqMotivo2._getConteudo().Codigo.trim().length() == 0){
                    ret = "Não preencheu o motivo de isenção do IVA!";
                } else {
                    String vret = Funcoes.ValidaMotivoIseIva(m_ctabPesqMotivo2, false);
                    if(vret.trim().length() > 0 && !ret.contains(vret)){
                        if(ret.length() > 0) ret += "\r\n";
                        ret += vret;
                    }
                }
            }
            if(m_txtCodigoMotivo3.getVisibility() == View.VISIBLE){
                if(m_ctabPesqMotivo3._getConteudo().Codigo.trim().length() == 0){
                    ret = "Não preencheu o motivo de isenção do IVA!";
                } else {
                    String vret = Funcoes.ValidaMotivoIseIva(m_ctabPesqMotivo3, false);
                    if(vret.trim().length() > 0 && !ret.contains(vret)){
                        if(ret.length() > 0) ret += "\r\n";
                        ret += vret;
                    }
                }
            }
            if(m_txtCodigoMotivo4.getVisibility() == View.VISIBLE){
                if(m_ctabPesqMotivo4._getConteudo().Codigo.trim().length() == 0){
                    ret = "Não preencheu o motivo de isenção do IVA!";
                } else {
                    String vret = Funcoes.ValidaMotivoIseIva(m_ctabPesqMotivo4, false);
                    if(vret.trim().length() > 0 && !ret.contains(vret)){
                        if(ret.length() > 0) ret += "\r\n";
                        ret += vret;
                    }
                }
            }
            if(m_txtCodigoMotivo5.getVisibility() == View.VISIBLE){
                if(m_ctabPesqMotivo5._getConteudo().Codigo.trim().length() == 0){
                    ret = "Não preencheu o motivo de isenção do IVA!";
                } else {
                    String vret = Funcoes.ValidaMotivoIseIva(m_ctabPesqMotivo5, false);
                    if(vret.trim().length() > 0 && !ret.contains(vret)){
                        if(ret.length() > 0) ret += "\r\n";
                        ret += vret;
                    }
                }
            }
            if(m_txtCodigoMotivo6.getVisibility() == View.VISIBLE){
                if(m_ctabPesqMotivo6._getConteudo().Codigo.trim().length() == 0){
                    ret = "Não preencheu o motivo de isenção do IVA!";
                } else {
                    String vret = Funcoes.ValidaMotivoIseIva(m_ctabPesqMotivo6, false);
                    if(vret.trim().length() > 0 && !ret.contains(vret)){
                        if(ret.length() > 0) ret += "\r\n";
                        ret += vret;
                    }
                }
            }
        }

        // Movement types whose AfectaCli starts with "D" need no payment form.
        if(!m_documento.getTipoMov().AfectaCli.startsWith("D") &&
           m_ctabPagaComoSel._getSelecionados().size() == 0)                                   ret = "Não selecionou a(s) forma(s) de pagamento!";
        if(ret.trim().length() > 0) return new Erro(-1, ret);

        // ..........................................................................................................................................//
        // Validação dos dados de transporte.                                                                                                       //
        if(m_documento.getDadosTransp().Data_Inicio.trim().length() == 0)                          ret = "Data de início do transporte não definida !";
        else if(m_documento.getDadosTransp().Hora_Inicio.trim().length() == 0)                     ret = "Hora de início do transporte não definida !";
        if(ret.trim().length() > 0) return new Erro(-1, ret);
        // The end date and end time must be both filled or both empty.
        if(m_documento.getDadosTransp().Data_Fim.trim().length() == 0 &&
           m_documento.getDadosTransp().Hora_Fim.trim().length()  > 0)                             ret = "Data de fim do transporte não definida !";
        if(m_documento.getDadosTransp().Data_Fim.trim().length() > 0  &&
           m_documento.getDadosTransp().Hora_Fim.trim().length() == 0)                             ret = "Hora de fim do transporte não definida !";
        if(ret.trim().length() > 0) return new Erro(-1, ret);

        // Start and end are compared as concatenated date+time strings. This ordering holds only
        // if both parts use fixed-width formats.
        if(m_documento.getDadosTransp().Data_Fim.trim().length() > 0  &&
           m_documento.getDadosTransp().Hora_Fim.trim().length() > 0  &&
           (m_documento.getDadosTransp().Data_Inicio.trim() + m_documento.getDadosTransp().Hora_Inicio.trim()).compareTo(m_documento.getDadosTransp().Data_Fim.trim() + m_documento.getDadosTransp().Hora_Fim.trim()) > 0)       ret = "Data e hora final não pode ser inferior a inicial!";
        if(ret.trim().length() > 0) return new Erro(-1, ret);

        // Load address first, then unload address; only the first missing field is reported.
        if(m_documento.getDadosTransp().Carga_CodPostal.trim().length() == 0 ||
           m_documento.getDadosTransp().Carga_CodPostal.trim().length() == 0)                        ret = "Codigo postal de carga não definido !";
        else if(m_documento.getDadosTransp().Carga_Morada.trim().length() == 0 )                    ret = "Morada de carga não definida !";
        else if(m_documento.getDadosTransp().Carga_Localidade.trim().length() == 0)                 ret = "Localidade de carga não definida !";
        else if(m_documento.getDadosTransp().Carga_Pais.trim().length() == 0)                       ret = "País de carga não definido !";
        else if(m_documento.getDadosTransp().Descarga_CodPostal.trim().length() == 0 ||
           m_documento.getDadosTransp().Descarga_CodPostal.trim().length() == 0)                    ret = "Codigo postal de descarga não definido !";
        else if(m_documento.getDadosTransp().Descarga_Morada.trim().length() == 0 )                 ret = "Morada de descarga não definida !";
        else if(m_documento.getDadosTransp().Descarga_Localidade.trim().length() == 0)              ret = "Localidade de descarga não definida !";
        else if(m_documento.getDadosTransp().Descarga_Pais.trim().length() == 0)                    ret = "País de descarga não definido !";
        if(ret.trim().length() > 0) return new Erro(-1, ret);
        // ..........................................................................................................................................//

        return new Erro(0, "");
    }

}
