package pt.elsif.avvendedor;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

// Confirms and closes a document, copies client data into the delivery section, and shows
// or hides the tax-exemption reason fields.
public class frmFacturaCli1_Ins_Fecha extends Activity
{
    EValor      m_evalTotalDocumento;
    ETextBox    m_txtNome;
    ETextBox    m_txtMorada;
    ETextBox    m_txtLocal;
    ETextBox    m_txtContribuinte;
    ETextBox    m_txtObsExtrato;
    ETextBox    m_txtObsGeral;

    EMaisMenos      m_eintCondPag;

    ETextBox        m_txtDeferencia;

    CTabPesqPostal  m_ctabPesqCodPostal;
    CTabPesqDefault m_ctabPesqPais;

    CTabPesqMotivosIseIva m_ctabPesqMotivo1;
    CTabPesqMotivosIseIva m_ctabPesqMotivo2;
    CTabPesqMotivosIseIva m_ctabPesqMotivo3;
    CTabPesqMotivosIseIva m_ctabPesqMotivo4;
    CTabPesqMotivosIseIva m_ctabPesqMotivo5;
    CTabPesqMotivosIseIva m_ctabPesqMotivo6;

    ETextBox        m_txtCodigoMotivo1;
    ETextBox        m_txtCodigoMotivo2;
    ETextBox        m_txtCodigoMotivo3;
    ETextBox        m_txtCodigoMotivo4;
    ETextBox        m_txtCodigoMotivo5;
    ETextBox        m_txtCodigoMotivo6;

    ECombo          m_cmbCarga_Matricula;

    ETextBox        m_txtCarga_ArmazemDescricao;
    ETextBox        m_txtCarga_Localizacao;
    CTabPesqPostal  m_ctabCarga_CodPostal;
    ETextBox        m_txtCarga_Rua;
    ETextBox        m_txtCarga_Policia;
    ETextBox        m_txtCarga_Morada;
    ETextBox        m_txtCarga_Localidade;
    ETextBox        m_txtCarga_Distrito;
    CTabPesqDefault m_ctabCarga_Pais;
    CTabPesqDefault m_ctabCarga_Expedicao;

    ETextBox        m_txtDescarga_ArmazemDescricao;
    ETextBox        m_txtDescarga_Localizacao;
    CTabPesqPostal  m_ctabDescarga_CodPostal;
    ETextBox        m_txtDescarga_Rua;
    ETextBox        m_txtDescarga_Policia;
    ETextBox        m_txtDescarga_Morada;
    ETextBox        m_txtDescarga_Localidade;
    ETextBox        m_txtDescarga_Distrito;
    CTabPesqDefault m_ctabDescarga_Pais;
    ETextBox        m_txtDescarga_EntregaID;

    EValor      m_evalEntregou;
    Edata       m_edatData_Inicio;
    Ehora       m_ehorHora_Inicio;
    Edata       m_edatData_Fim;
    Ehora       m_ehorHora_Fim;
    Edata       m_edatData_Recepcao;
    Edata       m_edatData_Entrega;

    Esel        m_eselSujPassivo;

    DB_Empresa  m_dbe;
    Doc         m_documento;
    Context     m_ctx;
    Edata       m_dataencerramento;

    CTabFormasPagSel    m_ctabPagaComoSel;


    /**
     * Saves the form into the document and closes it. Writing the reasons, validating the series
     * and checking the payment total all happen before any field is copied. The required-field
     * check and the address check come after, and closing happens either directly or from the
     * address dialog.
     */
    private void ContinuaGravar()
    {
        // This runs before any validation, so the exemption reasons are written into the tax lines
        // even when a later check stops the save.
        setMotivosIsencao2DOC();

        // Series for the movement type are validated against the closing date, which is the same
        // date later written as the document date.
        RetDiversos ret = FuncoesVerba.ValidaSeriesTabTipoMov(m_ctx, m_documento.getTipoMov().Codigo, m_dataencerramento._getDataAMD(), false);
        if (!ret.boolResult)
        {
            VibraSounds.Play_Fail(m_ctx);
            new Alert(m_ctx).ShowInfoAlert("Atenção", ret.retMsg, "Ok").show();
            return;
        }

        // The sum of the selected payment forms must equal the document total exactly before
        // closing goes on.
        if (m_evalTotalDocumento._getValor() != m_ctabPagaComoSel._getValorSelecionados())
        {
            new Alert(m_ctx).ShowInfoAlert("Atenção:", "O total do documento não corresponde ao valor indicado nas várias formas de pagamento!", "Ok");
            return;
        }

        m_documento.setData(m_dataencerramento._getDataAMD());

        m_documento.getCliente().CondPag = m_eintCondPag._getValor();

        m_documento.setObservaExt(m_txtObsExtrato.getText().toString());
        m_documento.setObserva(m_txtObsGeral.getText().toString());

        m_documento.setPagaComo(m_ctabPagaComoSel._getSelecionados());

        // This must follow setPagaComo so the copy uses the payment forms just selected.
        m_documento.CopiaPagaComoToRecFS();

        // The early-payment discount is taken from the client record, not from any field on this
        // screen.
        m_documento.setDescontoPP(m_documento.getCliente().DescontoPP);

        m_documento.getCliente().Contribuinte = m_txtContribuinte.getText().toString();

        m_documento.getCliente().Descricao = m_txtNome.getText().toString();

        m_documento.getCliente().Deferencia = m_txtDeferencia.getText().toString();
        m_documento.getCliente().Morada = m_txtMorada.getText().toString();
        m_documento.getCliente().Local = m_txtLocal.getText().toString();
        m_documento.getCliente().SujeitoPassivo = Funcoes.int_dr(m_eselSujPassivo._getChave());
        m_documento.getCliente().CodPost = m_ctabPesqCodPostal._getConteudo().Codigo;
        m_documento.getCliente().Pais = m_ctabPesqPais._getConteudo().Codigo;

        m_documento.getDadosTransp().Data_Inicio        = m_edatData_Inicio._getDataAMD();
        m_documento.getDadosTransp().Hora_Inicio        = m_ehorHora_Inicio._getHoraHH_MM();
        m_documento.getDadosTransp().Data_Recepcao      = m_edatData_Recepcao._getDataAMD();

        m_documento.getDadosTransp().Data_Fim           = m_edatData_Fim._getDataAMD();
        m_documento.getDadosTransp().Hora_Fim           = m_ehorHora_Fim._getHoraHH_MM();
        m_documento.getDadosTransp().Data_Entrega       = m_edatData_Entrega._getDataAMD();

        m_documento.getDadosTransp().Carga_ArmazemDescricao  = m_txtCarga_ArmazemDescricao.getText().toString();
        m_documento.getDadosTransp().Carga_Localizacao      = m_txtCarga_Localizacao.getText().toString();
        m_documento.getDadosTransp().Carga_CodPostal    = m_ctabCarga_CodPostal._getConteudo().Codigo;
        m_documento.getDadosTransp().Carga_Rua          = m_txtCarga_Rua.getText().toString();
        m_documento.getDadosTransp().Carga_Policia      = m_txtCarga_Policia.getText().toString();
        m_documento.getDadosTransp().Carga_Morada       = m_txtCarga_Morada.getText().toString();
        m_documento.getDadosTransp().Carga_Localidade   = m_txtCarga_Localidade.getText().toString();
        m_documento.getDadosTransp().Carga_Distrito     = m_txtCarga_Distrito.getText().toString();
        m_documento.getDadosTransp().Carga_Pais         = m_ctabCarga_Pais._getConteudo().Codigo;
        // The plate number is stored upper-cased.
        m_documento.setMatricula(m_cmbCarga_Matricula._getText().toUpperCase());

        m_documento.setModoExpedicao(m_ctabCarga_Expedicao._getConteudo().Codigo);

        // Delivery ID: plate number (max 30 chars) followed by the shipping mode description
        String strTemp1 = m_cmbCarga_Matricula._getTexto().trim();
        if (strTemp1.length() > 30) strTemp1 = strTemp1.substring(0, 30);
        // Example: a 35-character plate keeps its first 30 characters, and with shipping
        // description "X" the ID becomes those 30 characters, a space and "X". With an empty
        // plate, the trim drops the leading space and only the description remains.
        m_documento.getDadosTransp().Carga_EntregaID = (strTemp1 + " " + m_ctabCarga_Expedicao._getConteudo().Descricao).trim();

        m_documento.getDadosTransp().Descarga_ArmazemDescricao   = m_txtDescarga_ArmazemDescricao.getText().toString();
        m_documento.getDadosTransp().Descarga_Localizacao = m_txtDescarga_Localizacao.getText().toString();
        m_documento.getDadosTransp().Descarga_CodPostal   = m_ctabDescarga_CodPostal._getConteudo().Codigo;
        m_documento.getDadosTransp().Descarga_Rua         = m_txtDescarga_Rua.getText().toString();
        m_documento.getDadosTransp().Descarga_Policia     = m_txtDescarga_Policia.getText().toString();
        m_documento.getDadosTransp().Descarga_Morada      = m_txtDescarga_Morada.getText().toString();
        m_documento.getDadosTransp().Descarga_Localidade  = m_txtDescarga_Localidade.getText().toString();
        m_documento.getDadosTransp().Descarga_Distrito    = m_txtDescarga_Distrito.getText().toString();
        m_documento.getDadosTransp().Descarga_Pais        = m_ctabDescarga_Pais._getConteudo().Codigo;
        m_documento.getDadosTransp().Descarga_EntregaID   = m_txtDescarga_EntregaID.getText().toString();

        m_documento.setEntregou(m_evalEntregou._getValor());

        // This check runs after every form field has been copied into m_documento, so returning
        // here leaves the document holding the edited values without closing it.
        Erro vrErro = VerificaCamposPreenchidos();
        if (vrErro.Number < 0)
        {
            Toast.makeText(m_ctx, vrErro.Description, Toast.LENGTH_LONG).show();
            return;
        }

        // SAF-T PT export needs the client's address, locality and country. When any of them is
        // blank, this method returns before the user answers the dialog, and closing then happens
        // only from the callback.
        if (m_documento.getCliente().Morada.trim().length() == 0 ||
            m_documento.getCliente().Local.trim().length() == 0 ||
            m_documento.getCliente().Pais.trim().length() == 0)
        {
            Alert al = new Alert(m_ctx);
            // Option keys: 0 goes back to fill the fields, 1 fills address and locality with
            // "Desconhecido" and country with "PT", and 2 closes with the fields still blank. "0"
            // is preselected.
            al.ShowSingleSelDialog("Tratamento do Documento\nNão preencheu todos os campos referentes à morada do cliente.\nEstes campos são obrigatórios para efeitos de exportação do SAF-T PT!", "OK", "Cancelar", "0:Voltar atrás e preencher os campos;1:Continuar preenchendo os campos em falta com 'Desconhecido';2:Continuar sem preencher os campos;", "0");
            al.setOnRetAlertListener(new Alert.RetAlertListener()
            {
                @Override
                public void RetAlert(Context context, int intButton, String strResult, String strResult1, String strResult2)
                {
                    // Only intButton 1 acts. Any other button, or choosing option 0, leaves the
                    // document open and the blank fields untouched.
                    if (intButton == 1)
                    {
                        if (strResult.trim().equals("1"))
                        {
                            // The screen fields are set first and then read back into the client,
                            // so the form and the document end up with the same values.
                            m_txtMorada.setText("Desconhecido");
                            m_txtLocal.setText("Desconhecido");
                            m_ctabPesqPais._setConteudo("PT");
                            m_documento.getCliente().Morada = m_txtMorada.getText().toString();
                            m_documento.getCliente().Local = m_txtLocal.getText().toString();
                            m_documento.getCliente().Pais = m_ctabPesqPais._getConteudo().Codigo;
                            FechaDocumento0();
                        }
                        else if (strResult.trim().equals("2"))
                            FechaDocumento0();
                    }
                }
            });
        }
        else
        {
            FechaDocumento0();
        }
    }

    /**
     * Fills the delivery destination from the client's address, locality, postal code, country and
     * the postal code's district. Street and door number are always cleared.
     */
    private void CopiaDadosCliente2Descarga()
    {
        m_txtDescarga_Morada.setText(m_txtMorada.getText().toString());
        m_txtDescarga_Localidade.setText(m_txtLocal.getText().toString());
        m_ctabDescarga_CodPostal._setConteudo(m_dbe, m_ctabPesqCodPostal._getConteudo().Codigo);
        m_ctabDescarga_Pais._setConteudo(m_dbe, m_ctabPesqPais._getConteudo().Codigo);
        // The district comes from the client's postal-code lookup, not from a text field.
        m_txtDescarga_Distrito.setText(m_ctabPesqCodPostal._getConteudo().Distrito);
        m_txtDescarga_Rua.setText("");
        m_txtDescarga_Policia.setText("");
    }

    /**
     * Matches each tax summary line to one of six reason slots by tax code. Because of the else-if
     * chain, the first slot with an equal code wins. A reason is written only while that slot's
     * lookup is visible. Lines with no matching slot keep their current MotivoIse.
     */
    private void setMotivosIsencao2DOC()
    {
        for (DocIva docIva : m_documento.getResIva())
        {
            if (docIva.Codigo.equals(m_txtCodigoMotivo1.getText().toString()))
            {
                if (m_ctabPesqMotivo1.getVisibility() == ETextBox.VISIBLE)
                    docIva.MotivoIse = m_ctabPesqMotivo1._getConteudo().Codigo;
            }
            else if (docIva.Codigo.equals(m_txtCodigoMotivo2.getText().toString()))
            {
                if (m_ctabPesqMotivo2.getVisibility() == ETextBox.VISIBLE)
                    docIva.MotivoIse = m_ctabPesqMotivo2._getConteudo().Codigo;
            }
            else if (docIva.Codigo.equals(m_txtCodigoMotivo3.getText().toString()))
            {
                if (m_ctabPesqMotivo3.getVisibility() == ETextBox.VISIBLE)
                    docIva.MotivoIse = m_ctabPesqMotivo3._getConteudo().Codigo;
            }
            else if (docIva.Codigo.equals(m_txtCodigoMotivo4.getText().toString()))
            {
                if (m_ctabPesqMotivo4.getVisibility() == ETextBox.VISIBLE)
                    docIva.MotivoIse = m_ctabPesqMotivo4._getConteudo().Codigo;
            }
            else if (docIva.Codigo.equals(m_txtCodigoMotivo5.getText().toString()))
            {
                if (m_ctabPesqMotivo5.getVisibility() == ETextBox.VISIBLE)
                    docIva.MotivoIse = m_ctabPesqMotivo5._getConteudo().Codigo;
            }
            else if (docIva.Codigo.equals(m_txtCodigoMotivo6.getText().toString()))
            {
                if (m_ctabPesqMotivo6.getVisibility() == ETextBox.VISIBLE)
                    docIva.MotivoIse = m_ctabPesqMotivo6._getConteudo().Codigo;
            }
        }
    }

    /**
     * numMotivo picks slot 1 to 6. Any other value still loads the tax code but changes no field
     * and shows no message.
     */
    private void MostraEscondeMotivoIseIva(DB_Empresa dbe, int numMotivo, String codigoIVA)
    {
        CTabIva iva = new CTabIva();

        // Exemption reason is only shown for zero-rate tax codes
        boolean boolIseIva = false;
        // An empty tax code skips the database lookup and leaves boolIseIva false, which hides the
        // slot.
        if (codigoIVA.trim().length() > 0)
        {
            iva.LoadDB(dbe, codigoIVA);
            if (iva.Taxa == 0.0)
                boolIseIva = true;
        }

        // Each call handles a single slot, so this collects at most one message. The contains
        // check keeps the same text from being added twice.
        String strMsgInfo = "";
        if (numMotivo == 1)
        {
            if (boolIseIva)
            {
                m_txtCodigoMotivo1.setVisibility(ETextBox.VISIBLE);
                m_ctabPesqMotivo1.setVisibility(ETextBox.VISIBLE);
                // A reason preset on the tax code is validated. When validation returns no message
                // the lookup is locked. When it returns a message the lookup is cleared and the
                // message is kept for the toast.
                if (iva.MotivoIseIva.trim().length() > 0)
                {
                    m_ctabPesqMotivo1._setConteudo(iva.MotivoIseIva);
                    String strResult = Funcoes.ValidaMotivoIseIva(m_ctabPesqMotivo1, true);
                    if (strResult.length() > 0)
                    {
                        m_ctabPesqMotivo1._Clear();
                        if (strResult.trim().length() > 0 && !strMsgInfo.contains(strResult))
                            strMsgInfo = strMsgInfo + strResult;
                    }
                    else
                        m_ctabPesqMotivo1.setEnabled(false);
                }
                else
                {
                    // With no preset reason, the lookup is cleared and left enabled so the user
                    // must pick one.
                    m_ctabPesqMotivo1._Clear();
                    m_ctabPesqMotivo1.setEnabled(true);
                }
            }
            else
            {
                m_txtCodigoMotivo1.setVisibility(ETextBox.GONE);
                m_ctabPesqMotivo1.setVisibility(ETextBox.GONE);
            }
            // The code text is set whether the slot is shown or hidden, so the slot always names
            // the tax code it stands for when reasons are matched at save time.
            m_txtCodigoMotivo1.setText(codigoIVA);
        }
        else if (numMotivo == 2)
        {
            if (boolIseIva)
            {
                m_txtCodigoMotivo2.setVisibility(ETextBox.VISIBLE);
                m_ctabPesqMotivo2.setVisibility(ETextBox.VISIBLE);
                if (iva.MotivoIseIva.trim().length() > 0)
                {
                    m_ctabPesqMotivo2._setConteudo(iva.MotivoIseIva);
                    String strResult = Funcoes.ValidaMotivoIseIva(m_ctabPesqMotivo2, true);
                    if (strResult.length() > 0)
                    {
                        m_ctabPesqMotivo2._Clear();
                        if (strResult.trim().length() > 0 && !strMsgInfo.contains(strResult))
                            strMsgInfo = strMsgInfo + strResult;
                    }
                    else
                        m_ctabPesqMotivo2.setEnabled(false);
                }
                else
                {
                    m_ctabPesqMotivo2._Clear();
                    m_ctabPesqMotivo2.setEnabled(true);
                }
            }
            else
            {
                m_txtCodigoMotivo2.setVisibility(ETextBox.GONE);
                m_ctabPesqMotivo2.setVisibility(ETextBox.GONE);
            }
            m_txtCodigoMotivo2.setText(codigoIVA);
        }
        else if (numMotivo == 3)
        {
            if (boolIseIva)
            {
                m_txtCodigoMotivo3.setVisibility(ETextBox.VISIBLE);
                m_ctabPesqMotivo3.setVisibility(ETextBox.VISIBLE);
                if (iva.MotivoIseIva.trim().length() > 0)
                {
                    m_ctabPesqMotivo3._setConteudo(iva.MotivoIseIva);
                    String strResult = Funcoes.ValidaMotivoIseIva(m_ctabPesqMotivo3, true);
                    if (strResult.length() > 0)
                    {
                        m_ctabPesqMotivo3._Clear();
                        if (strResult.trim().length() > 0 && !strMsgInfo.contains(strResult))
                            strMsgInfo = strMsgInfo + strResult;
                    }
                    else
                        m_ctabPesqMotivo3.setEnabled(false);
                }
                else
                {
                    m_ctabPesqMotivo3._Clear();
                    m_ctabPesqMotivo3.setEnabled(true);
                }
            }
            else
            {
                m_txtCodigoMotivo3.setVisibility(ETextBox.GONE);
                m_ctabPesqMotivo3.setVisibility(ETextBox.GONE);
            }
            m_txtCodigoMotivo3.setText(codigoIVA);
        }
        else if (numMotivo == 4)
        {
            if (boolIseIva)
            {
                m_txtCodigoMotivo4.setVisibility(ETextBox.VISIBLE);
                m_ctabPesqMotivo4.setVisibility(ETextBox.VISIBLE);
                if (iva.MotivoIseIva.trim().length() > 0)
                {
                    m_ctabPesqMotivo4._setConteudo(iva.MotivoIseIva);
                    String strResult = Funcoes.ValidaMotivoIseIva(m_ctabPesqMotivo4, true);
                    if (strResult.length() > 0)
                    {
                        m_ctabPesqMotivo4._Clear();
                        if (strResult.trim().length() > 0 && !strMsgInfo.contains(strResult))
                            strMsgInfo = strMsgInfo + strResult;
                    }
                    else
                        m_ctabPesqMotivo4.setEnabled(false);
                }
                else
                {
                    m_ctabPesqMotivo4._Clear();
                    m_ctabPesqMotivo4.setEnabled(true);
                }
            }
            else
            {
                m_txtCodigoMotivo4.setVisibility(ETextBox.GONE);
                m_ctabPesqMotivo4.setVisibility(ETextBox.GONE);
            }
            m_txtCodigoMotivo4.setText(codigoIVA);
        }
        else if (numMotivo == 5)
        {
            if (boolIseIva)
            {
                m_txtCodigoMotivo5.setVisibility(ETextBox.VISIBLE);
                m_ctabPesqMotivo5.setVisibility(ETextBox.VISIBLE);
                if (iva.MotivoIseIva.trim().length() > 0)
                {
                    m_ctabPesqMotivo5._setConteudo(iva.MotivoIseIva);
                    String strResult = Funcoes.ValidaMotivoIseIva(m_ctabPesqMotivo5, true);
                    if (strResult.length() > 0)
                    {
                        m_ctabPesqMotivo5._Clear();
                        if (strResult.trim().length() > 0 && !strMsgInfo.contains(strResult))
                            strMsgInfo = strMsgInfo + strResult;
                    }
                    else
                        m_ctabPesqMotivo5.setEnabled(false);
                }
                else
                {
                    m_ctabPesqMotivo5._Clear();
                    m_ctabPesqMotivo5.setEnabled(true);
                }
            }
            else
            {
                m_txtCodigoMotivo5.setVisibility(ETextBox.GONE);
                m_ctabPesqMotivo5.setVisibility(ETextBox.GONE);
            }
            m_txtCodigoMotivo5.setText(codigoIVA);
        }
        else if (numMotivo == 6)
        {
            if (boolIseIva)
            {
                m_txtCodigoMotivo6.setVisibility(ETextBox.VISIBLE);
                m_ctabPesqMotivo6.setVisibility(ETextBox.VISIBLE);
                if (iva.MotivoIseIva.trim().length() > 0)
                {
                    m_ctabPesqMotivo6._setConteudo(iva.MotivoIseIva);
                    String strResult = Funcoes.ValidaMotivoIseIva(m_ctabPesqMotivo6, true);
                    if (strResult.length() > 0)
                    {
                        m_ctabPesqMotivo6._Clear();
                        if (strResult.trim().length() > 0 && !strMsgInfo.contains(strResult))
                            strMsgInfo = strMsgInfo + strResult;
                    }
                    else
                        m_ctabPesqMotivo6.setEnabled(false);
                }
                else
                {
                    m_ctabPesqMotivo6._Clear();
                    m_ctabPesqMotivo6.setEnabled(true);
                }
            }
            else
            {
                m_txtCodigoMotivo6.setVisibility(ETextBox.GONE);
                m_ctabPesqMotivo6.setVisibility(ETextBox.GONE);
            }
            m_txtCodigoMotivo6.setText(codigoIVA);
        }
        // The toast appears only when a preset reason failed validation with a non-blank message.
        if (strMsgInfo.trim().length() > 0)
            Toast.makeText(m_ctx, strMsgInfo, Toast.LENGTH_LONG).show();
    }

}
