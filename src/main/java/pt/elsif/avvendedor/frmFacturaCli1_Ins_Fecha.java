package pt.elsif.avvendedor;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public class frmFacturaCli1_Ins_Fecha extends Activity {

    ProgressDialog m_dialog;

    CTabClientes m_Cliente;
    ETextBox m_txtContribuinte;
    ETextBox m_txtNome;
    ETextBox m_txtMorada;
    ETextBox m_txtLocal;
    ECheckBox m_chkVerDadosCliente;
    LinearLayout m_loDadosCliente;
    LinearLayout m_loDadosTransporte;
    ETextBox m_txtCarga_Morada;
    CTabPesqPostal m_ctabCarga_CodPostal;
    ETextBox m_txtCarga_Localizacao;
    ETextBox m_txtCarga_ArmazemDescricao;
    ETextBox m_txtCarga_Localidade;
    ETextBox m_txtCarga_Distrito;
    ETextBox m_txtCarga_Policia;
    ETextBox m_txtCarga_Rua;
    ECombo m_cmbCarga_Matricula;
    CTabPesqDefault m_ctabCarga_Pais;
    CTabPesqDefault m_ctabCarga_Expedicao;
    ETextBox m_txtNomePesquisa;
    ETextBox m_txtNumero;
    ETextBox m_txtDescarga_Morada;
    ETextBox m_txtDescarga_Localizacao;
    ETextBox m_txtDescarga_ArmazemDescricao;
    ETextBox m_txtDescarga_Localidade;
    ETextBox m_txtDescarga_Rua;
    CTabPesqPostal m_ctabDescarga_CodPostal;
    CTabPesqDefault m_ctabDescarga_Pais;
    ETextBox m_txtDescarga_Policia;
    ETextBox m_txtDescarga_Distrito;
    ETextBox m_txtDescarga_EntregaID;
    CTabTipoMov m_TipoMov;
    EMaisMenos m_eintCondPag;
    LinearLayout m_loFormaPag;
    CTabFormasPagSel m_ctabPagaComoSel;
    EValor m_evalTotalDocumento;
    LinearLayout m_loTroco;
    EValor m_evalEntregou;
    EValor m_evalTroco;
    ETextBox m_txtObsExtrato;
    EButton m_butContinuar;
    VerticalScrollView m_vsbMain;
    EButton m_butCancelar;
    CTabPesqClientesMoradas m_ctabPesqClientesMoradas_Fact;
    CTabPesqClientesMoradas m_ctabPesqClientesMoradas_Descarga;
    EButton m_butCopiarDadosCliente2Descarga;
    ETextBox m_txtObsGeral;
    ImageButton m_butPesqObsGeral;
    ImageButton m_butPesqContribs;
    LinearLayout m_loMotivosIsencao;
    ETextBox m_txtCodigoMotivo1;
    CTabPesqMotivosIseIva m_ctabPesqMotivo1;
    ETextBox m_txtCodigoMotivo2;
    CTabPesqMotivosIseIva m_ctabPesqMotivo2;
    ETextBox m_txtCodigoMotivo3;
    CTabPesqMotivosIseIva m_ctabPesqMotivo3;
    ETextBox m_txtCodigoMotivo4;
    CTabPesqMotivosIseIva m_ctabPesqMotivo4;
    ETextBox m_txtCodigoMotivo5;
    CTabPesqMotivosIseIva m_ctabPesqMotivo5;
    ETextBox m_txtCodigoMotivo6;
    CTabPesqMotivosIseIva m_ctabPesqMotivo6;
    Edata m_edatData_Inicio;
    Edata m_edatData_Fim;
    Ehora m_ehorHora_Inicio;
    Ehora m_ehorHora_Fim;
    /**
     * Held as text in yyyy-MM-dd form, so any comparison against it needs dates in the same
     * format.
     */
    private String mDataIniControlaMotivos = "2022-01-01";
    boolean m_msg10registos = false;
    CTabPesqPostal m_ctabPesqCodPostal;
    ETextBox m_txtDeferencia;
    ListViewManager m_lvwContribuintes;
    LinearLayout m_loSujPassivo;
    Edata m_edatData_Entrega;
    Edata m_edatData_Recepcao;
    Esel m_eselSujPassivo;
    CTabPesqDefault m_ctabPesqPais;
    double m_totaldoc;
    LinearLayout m_loPontos1;
    LinearLayout m_loPontos2;
    TextView m_lblPontosDisponiveis;
    TextView m_lblPontosMov;
    TextView m_lblValorAAcumular;
    TextView m_lblValorAcumulado;
    ECheckBox m_chkCarregaDadosUltMov;
    ECheckBox m_chkVisualizarDadosTransporte;
    EValor m_evalDescFinalPerc;
    EValor m_evalDescFinalVal;
    TextView m_lblTipo;
    TextView m_lblDescTipo;
    private boolean mCalcTotais = true;
    Edata m_dataencerramento;
    boolean bigscr;
    EButton m_butInverter;
    EButton m_butSelecionar;
    boolean m_isLoading = false;
    boolean m_stopLoad = false;
    CTabPesqTipoMov ctabPesqTipoMovVenda_FS;
    CTabPesqTipoMov ctabPesqTipoMovRecibo_FS;
    ETextBox txtNome_FS;
    ETextBox txtMorada_FS;
    ETextBox txtLocal_FS;
    ETextBox txtContribuinte_FS;
    CTabPesqDefault ctabPesqPais_FS;
    CTabPesqPostal ctabPesqPostal_FS;
    Dialog m_dialog_FS;
    EButton butCancelar_FS;
    EButton butProcessar_FS;
    String CodCliFSUsar = "";
    TextView txtMsg_FS;
    ETextBox txtDeferencia_FS;
    double m_valoriliq;
    double m_valordesc;
    LinearLayout loCae;
    CTabPesqCAE cTabPesqCAE;
    ProcessaFS pfs;
    VerticalScrollView m_vsbFS;


    Context m_ctx;
    DB_Empresa m_dbe;
    Doc m_documento;

    String m_stipo;
    String m_scliente;
    String m_snumero;
    String m_sdata;

    /**
     * The database handle is closed before the superclass call, which finishes the activity. That
     * finish also passes through onPause, so the close is reached a second time on this path.
     */
    @Override
    public void onBackPressed() {
        FuncoesDB.DbEmp_Close(m_dbe);
        super.onBackPressed();
    }

    /**
     * m_dbe is closed on every pause, including when another activity opens on top of this one.
     * Any code that runs after the screen resumes has to reopen it rather than assume it is still
     * open.
     */
    @Override
    protected void onPause (){
        super.onPause();

        FuncoesDB.DbEmp_Close(m_dbe);
    }

    /**
     * Builds the only launch intent shown for this screen. The extra keys are a contract with the
     * side that reads them: a renamed key is not an error, it just reads back as null for the
     * strings and 0.0 for the doubles.
     */
    public static Intent GetBaseIntent(Context a_ctx, String a_scodcli, String a_stipo, String a_snum, String a_sdata, double a_totaldoc, double a_valoriliq, double a_valordesc) {
        Intent intent = new Intent(a_ctx, frmFacturaCli1_Ins_Fecha.class);

        Bundle bundle = new Bundle();
        bundle.putString("Cliente", a_scodcli);
        bundle.putString("Tipo", a_stipo);
        bundle.putString("Numero", a_snum);
        bundle.putString("Data", a_sdata);
        bundle.putDouble("TotalDoc", a_totaldoc);
        bundle.putDouble("ValorIliq", a_valoriliq);
        bundle.putDouble("ValorDesc", a_valordesc);
        // putExtras copies the bundle's entries into the intent, so changing the bundle after this
        // line would not reach the activity.
        intent.putExtras(bundle);
        return intent;
    }


}
