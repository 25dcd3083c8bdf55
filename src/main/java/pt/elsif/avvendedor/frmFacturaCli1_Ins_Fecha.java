package pt.elsif.avvendedor;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

/**
 * Invoice closing screen: reads the intent extras, finds and wires the views,
 * sets up the value and address pickers, loads the document and applies the
 * enabled/visible rules from the configuration.
 * <p>
 * Confirms and closes a document, copies client data into the delivery section, and shows
 * or hides the tax-exemption reason fields.
 * <p>
 * Form for closing a client invoice, including the simplified-invoice limit dialog.
 * <p>
 * Background loaders of the invoice closing screen: one that fills the plate list,
 * one that reloads the customer data from the last movement, and one that loads
 * the taxpayer list for the search.
 */
public class frmFacturaCli1_Ins_Fecha extends Activity {

    /**
     * Wait dialog shown while the document loads and dismissed in the transport-preparation
     * callback; it is later replaced by the progress dialog created when the document is closed.
     */
    ProgressDialog m_dialog;

    /**
     * Client loaded from the "Cliente" extra. CarregaDadosUltMov may reload it with another client
     * code, and setDadosClienteFS points it at the document's own client object so the RGPD check
     * reads the data typed in the simplified-invoice dialog.
     */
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
    /**
     * Six code boxes and six reason pickers form six exemption rows, matched by position to the
     * lines of the document's tax summary: row 1 belongs to the first summary line, row 2 to the
     * second, and so on. The code box holds the tax code of its line and is the key
     * setMotivosIsencao2DOC uses to write the picked reason back.
     */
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
    private String mDataIniControlaMotivos = "2022-01-01";
    /**
     * Set after the ten-results notice of LoadContribuintes has been shown, so the notice appears
     * at most once per instance of this screen.
     */
    boolean m_msg10registos = false;
    CTabPesqPostal m_ctabPesqCodPostal;
    ETextBox m_txtDeferencia;
    ListViewManager m_lvwContribuintes;
    LinearLayout m_loSujPassivo;
    Edata m_edatData_Entrega;
    Edata m_edatData_Recepcao;
    Esel m_eselSujPassivo;
    CTabPesqDefault m_ctabPesqPais;
	
	/**
	 * Document total. It starts as the "TotalDoc" extra and is refreshed from the document after
	 * every total simulation; it feeds the payment selector, the default amount handed over and
	 * the change calculation.
	 */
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

	/**
	 * Guard between the two final-discount fields. Editing one of them zeroes the other while this
	 * is false, so the other field's change listener returns at once instead of starting a second
	 * simulation.
	 */
	private boolean mCalcTotais = true;
    Edata m_dataencerramento;
    boolean bigscr;
    EButton m_butInverter;
    EButton m_butSelecionar;

	/**
	 * True while a taxpayer search is running; a new LoadContribuintes started meanwhile cancels
	 * itself in onPreExecute, and the running task clears the flag in its onPostExecute.
	 */
	boolean m_isLoading = false;
    /**
     * Checked once per result row in LoadContribuintes; a true value stops adding rows to the
     * list.
     */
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
    /**
     * Client code chosen in the simplified-invoice dialog; set to the document client when the
     * dialog opens and replaced when the contributor typed there matches a stored client.
     */
    String CodCliFSUsar = "";
    TextView txtMsg_FS;
    ETextBox txtDeferencia_FS;
    double m_valoriliq;
    double m_valordesc;
    LinearLayout loCae;
    CTabPesqCAE cTabPesqCAE;
    /**
     * Kept as a field so the converter stays referenced while its asynchronous processing runs and
     * reports back through onFinished.
     */
    ProcessaFS pfs;
    VerticalScrollView m_vsbFS;

    /**
     * The activity itself, used as context by dialogs, alerts, pickers and the database helpers.
     */
    Context m_ctx;
    // <editor-fold defaultstate="collapsed" desc=" Inicialização de componentes ">
    DB_Empresa                  m_dbe;
    /**
     * Document being closed; shared by every listener and every step of the closing chain, which
     * copy screen values into it and read totals and tax lines back from it.
     */
    Doc m_documento;

    /**
     * Identity of the document as received in the extras; m_stipo and m_sdata select the movement
     * type and the numbering series valid on that date.
     */
    String m_stipo;
    String m_scliente;
    String m_snumero;
    String m_sdata;

    /**
     * Closes the company database before leaving; no result is set, so the caller receives
     * RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {
        FuncoesDB.DbEmp_Close(m_dbe);
        super.onBackPressed();
    }

    /**
     * Closes the database whenever the screen leaves the foreground; onResume reopens it, so code
     * running while the screen is visible can rely on an open handle.
     */
    @Override
    protected void onPause (){
        super.onPause();

        FuncoesDB.DbEmp_Close(m_dbe);
    }

    /**
     * Reopens the handle closed in onPause; it also runs right after onCreate on the first start.
     */
    @Override
    protected void onResume (){
        super.onResume();

        m_dbe.open();
    }

    /**
     * Builds the intent for this screen. The seven extra keys must match the ones onCreate reads:
     * for example a call with client "C1", type "FT" and number "12" puts those strings under
     * "Cliente", "Tipo" and "Numero", and the three amounts go as doubles under "TotalDoc",
     * "ValorIliq" and "ValorDesc".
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
        intent.putExtras(bundle);
        return intent;
    }
	
	/**
	 * Sets up the screen in a fixed order: extras, database, movement type, client and document
	 * first, then every view and listener, then the asynchronous document load, and last the
	 * configuration locks and the plate loader. All views used by the load callbacks are found
	 * before LoadDoc is called.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	
		m_ctx=this;
		
		// One database helper for the whole screen; it is handed to the pickers, the taxpayer list
		// and the document, and follows the activity lifecycle for open and close.
		m_dbe = new DB_Empresa(m_ctx,MainMod.DB_EmpresaName);

		// Large displays get the tablet layout; both layouts must define every view id looked up
		// below, since findViewById results are used without null checks.
		bigscr=Funcoes.boolean_IsBigDisplay();
		
		if (bigscr) {
			setContentView(R.layout.frmfacturacli1_ins_fecha_tab);
		}
		else
		{
			setContentView(R.layout.frmfacturacli1_ins_fecha);
		}
		
		// Each extra is optional: a missing key leaves its string null or its amount at 0.
		Bundle extras = getIntent().getExtras(); 
		if (extras != null) 
		{
			if (extras.containsKey("Cliente")==true) m_scliente = extras.getString("Cliente");
			if (extras.containsKey("Tipo")==true) m_stipo = extras.getString("Tipo");
			if (extras.containsKey("Numero")==true) m_snumero = extras.getString("Numero");
			if (extras.containsKey("Data")==true) m_sdata = extras.getString("Data");
			if (extras.containsKey("TotalDoc")==true) m_totaldoc = extras.getDouble("TotalDoc");
			if (extras.containsKey("ValorDesc")==true) m_valordesc = extras.getDouble("ValorDesc");
			if (extras.containsKey("ValorIliq")==true) m_valoriliq = extras.getDouble("ValorIliq");
			
			
		}
		
			
		// Must be open before the movement type and the client are read from it just below.
		m_dbe.open();
		
		// The movement type is loaded for the document date, so its next number and series belong
		// to that date; the closing-date listener repeats this load whenever the date changes.
		m_TipoMov = new CTabTipoMov();
		m_TipoMov.LoadDBForMov(m_dbe, m_stipo, m_sdata);
	
		m_Cliente = new CTabClientes();
		m_Cliente.LoadDB(m_dbe, m_scliente);
		
		// Built from the movement type and client just loaded; it needs the database set before
		// LoadDoc runs further down.
		m_documento=new Doc(m_TipoMov, m_sdata, m_Cliente);
		m_documento.setDBEmpresa(m_dbe);

		
		m_loMotivosIsencao=(LinearLayout)findViewById(R.id.frmFacturaCli1_Ins_Fecha_loMotivosIsencao);
		m_loFormaPag=(LinearLayout)findViewById(R.id.frmFacturaCli1_Ins_Fecha_loFormaPag);
		
		m_txtCodigoMotivo1=(ETextBox)findViewById(R.id.frmFacturaCli1_Ins_Fecha_txtCodIva1Motivo1);
		m_txtCodigoMotivo2=(ETextBox)findViewById(R.id.frmFacturaCli1_Ins_Fecha_txtCodIva1Motivo2);
		m_txtCodigoMotivo3=(ETextBox)findViewById(R.id.frmFacturaCli1_Ins_Fecha_txtCodIva1Motivo3);
		m_txtCodigoMotivo4=(ETextBox)findViewById(R.id.frmFacturaCli1_Ins_Fecha_txtCodIva1Motivo4);
		m_txtCodigoMotivo5=(ETextBox)findViewById(R.id.frmFacturaCli1_Ins_Fecha_txtCodIva1Motivo5);
		m_txtCodigoMotivo6=(ETextBox)findViewById(R.id.frmFacturaCli1_Ins_Fecha_txtCodIva1Motivo6);
		
		// Each reason picker gets the database before _Init, the same order used for the other
		// pickers that read tables.
		m_ctabPesqMotivo1=(CTabPesqMotivosIseIva)findViewById(R.id.frmFacturaCli1_Ins_Fecha_ctabPesqMotivo1);
		m_ctabPesqMotivo1._setDBEmpresa(m_dbe);
		m_ctabPesqMotivo1._Init(m_ctx, false);
		
		m_ctabPesqMotivo2=(CTabPesqMotivosIseIva)findViewById(R.id.frmFacturaCli1_Ins_Fecha_ctabPesqMotivo2);
		m_ctabPesqMotivo2._setDBEmpresa(m_dbe);
		m_ctabPesqMotivo2._Init(m_ctx, false);
		
		m_ctabPesqMotivo3=(CTabPesqMotivosIseIva)findViewById(R.id.frmFacturaCli1_Ins_Fecha_ctabPesqMotivo3);
		m_ctabPesqMotivo3._setDBEmpresa(m_dbe);
		m_ctabPesqMotivo3._Init(m_ctx, false);
		
		m_ctabPesqMotivo4=(CTabPesqMotivosIseIva)findViewById(R.id.frmFacturaCli1_Ins_Fecha_ctabPesqMotivo4);
		m_ctabPesqMotivo4._setDBEmpresa(m_dbe);
		m_ctabPesqMotivo4._Init(m_ctx, false);
		
		m_ctabPesqMotivo5=(CTabPesqMotivosIseIva)findViewById(R.id.frmFacturaCli1_Ins_Fecha_ctabPesqMotivo5);
		m_ctabPesqMotivo5._setDBEmpresa(m_dbe);
		m_ctabPesqMotivo5._Init(m_ctx, false);

		m_ctabPesqMotivo6=(CTabPesqMotivosIseIva)findViewById(R.id.frmFacturaCli1_Ins_Fecha_ctabPesqMotivo6);
		m_ctabPesqMotivo6._setDBEmpresa(m_dbe);
		m_ctabPesqMotivo6._Init(m_ctx, false);
		
		
		m_dataencerramento=(Edata)findViewById(R.id.frmFacturaCli1_Ins_Fecha_edatDataEncerramento);
		// Changing the closing date reloads the movement type for the new date, moves the document
		// to that date and shows the next number of the series valid on it.
		m_dataencerramento.setOnClicouListener(new Edata.onClicouListener() {
			
			@Override
			public void onClicou(String valor) {
				m_TipoMov.LoadDBForMov(m_dbe, m_stipo, valor);
				m_documento.setData(valor);
				m_txtNumero.setText(m_TipoMov.Mov_ProxNumero);
			}
		});
		
		m_lblTipo=(TextView)findViewById(R.id.frmFacturaCli1_Ins_Fecha_lblTipo);
		m_lblDescTipo=(TextView)findViewById(R.id.frmFacturaCli1_Ins_Fecha_lblDescTipo);
		
		m_txtNumero=(ETextBox)findViewById(R.id.frmFacturaCli1_Ins_Fecha_txtNumero);
		m_lblValorAAcumular=(TextView)findViewById(R.id.frmFacturaCli1_Ins_Fecha_lblValorAAcumular);
		m_lblValorAcumulado=(TextView)findViewById(R.id.frmFacturaCli1_Ins_Fecha_lblValorAcumulado);
		m_lblPontosMov=(TextView)findViewById(R.id.frmFacturaCli1_Ins_Fecha_lblPontosMov);
		m_lblPontosDisponiveis=(TextView)findViewById(R.id.frmFacturaCli1_Ins_Fecha_lblPontosDisponiveis);

		m_ctabPagaComoSel=(CTabFormasPagSel)findViewById(R.id.frmFacturaCli1_Ins_Fecha_ctabPagaComoSel);

		m_eintCondPag=(EMaisMenos)findViewById(R.id.frmFacturaCli1_Ins_Fecha_eintCondPag);
		m_evalDescFinalPerc=(EValor)findViewById(R.id.frmFacturaCli1_Ins_Fecha_evalDescFinalPerc);
		m_evalDescFinalVal=(EValor)findViewById(R.id.frmFacturaCli1_Ins_Fecha_evalDescFinalVal);
		m_evalTotalDocumento=(EValor)findViewById(R.id.frmFacturaCli1_Ins_Fecha_evalTotalDocumento);
		m_evalEntregou=(EValor)findViewById(R.id.frmFacturaCli1_Ins_Fecha_evalEntregou);
		m_evalTroco=(EValor)findViewById(R.id.frmFacturaCli1_Ins_Fecha_evalTroco);
		m_txtObsExtrato=(ETextBox)findViewById(R.id.frmFacturaCli1_Ins_Fecha_txtObsExtrato);
		m_txtObsGeral=(ETextBox)findViewById(R.id.frmFacturaCli1_Ins_Fecha_txtObsGeral);

		m_txtContribuinte=(ETextBox)findViewById(R.id.frmFacturaCli1_Ins_Fecha_txtContribuinte);
		// Locked until the document load finds a client whose Diversos flag is "1".
		m_txtContribuinte.setEnabled(false);
		m_txtNomePesquisa=(ETextBox)findViewById(R.id.frmFacturaCli1_Ins_Fecha_txtNomePesquisa);

		m_txtDeferencia=(ETextBox)findViewById(R.id.frmFacturaCli1_Ins_Fecha_txtDeferencia);
		m_txtNome=(ETextBox)findViewById(R.id.frmFacturaCli1_Ins_Fecha_txtNome);
		m_txtMorada=(ETextBox)findViewById(R.id.frmFacturaCli1_Ins_Fecha_txtMorada);
		m_txtLocal=(ETextBox)findViewById(R.id.frmFacturaCli1_Ins_Fecha_txtLocal);
		m_butPesqObsGeral=(ImageButton)findViewById(R.id.frmFacturaCli1_Ins_Fecha_butPesqObsGeral);
		m_butPesqContribs=(ImageButton)findViewById(R.id.frmFacturaCli1_Ins_Fecha_butPesqContribs);
		m_chkCarregaDadosUltMov=(ECheckBox)findViewById(R.id.frmFacturaCli1_Ins_Fecha_chkCarregaDadosUltMov);

		m_lvwContribuintes=(ListViewManager)findViewById(R.id.frmFacturaCli1_Ins_Fecha_lvwContribuintes);
		m_butSelecionar=(EButton)findViewById(R.id.frmFacturaCli1_Ins_Fecha_butSelecionar);
		
		// Billing-address picker for this client, opened with the "N" filter; the unloading picker
		// below uses "T". A chosen address is stored in the document and overwrites the billing
		// fields on screen.
		m_ctabPesqClientesMoradas_Fact=(CTabPesqClientesMoradas)findViewById(R.id.frmFacturaCli1_Ins_Fecha_ctabPesqClientesMoradas_Fact);
		m_ctabPesqClientesMoradas_Fact._Init(m_ctx,false, m_scliente, "N");
		m_ctabPesqClientesMoradas_Fact._setInicialText("Morada Alternativa de Faturação - Clique para selecionar");
		m_ctabPesqClientesMoradas_Fact.setOnClicouListener(new CTabPesqClientesMoradas.onClicouListener() {
			
			@Override
			public void onClicou(CTabClientesMoradas cSel) {
				m_documento.setM_ClientesMorada_Fact(cSel);
				m_txtDeferencia.setText(cSel.Deferencia);
				m_txtMorada.setText(cSel.Morada);
				m_txtLocal.setText(cSel.Local);
				// No database is passed here, unlike the postal-code calls elsewhere in the screen
				// that pass m_dbe.
				m_ctabPesqCodPostal._setConteudo(null, cSel.CodPost);
			}
		});
		
		m_ctabPesqClientesMoradas_Descarga=(CTabPesqClientesMoradas)findViewById(R.id.frmFacturaCli1_Ins_Fecha_ctabPesqClientesMoradas_Descarga);
		m_ctabPesqClientesMoradas_Descarga._Init(m_ctx,false, m_scliente, "T");
		m_ctabPesqClientesMoradas_Descarga._setInicialText("Morada Alternativa de Descarga - Clique para selecionar");
		m_ctabPesqClientesMoradas_Descarga.setOnClicouListener(new CTabPesqClientesMoradas.onClicouListener() {
			
			@Override
			public void onClicou(CTabClientesMoradas cSel) {
				// A blank code means no alternative address: the unloading fields are restored
				// from the document's transport data and the address link is cleared. Otherwise
				// street, door, address, locality and postal code come from the chosen address,
				// while warehouse, location, country and delivery ID keep the document's values.
				if (cSel.Codigo.trim().equals("")) {
					m_txtDescarga_ArmazemDescricao.setText(m_documento.getDadosTransp().Descarga_ArmazemDescricao);
					m_txtDescarga_Localizacao.setText(m_documento.getDadosTransp().Descarga_Localizacao);
					m_ctabDescarga_CodPostal._setConteudo(null, m_documento.getDadosTransp().Descarga_CodPostal);
					m_txtDescarga_Rua.setText(m_documento.getDadosTransp().Descarga_Rua);
					m_txtDescarga_Policia.setText(m_documento.getDadosTransp().Descarga_Policia);
					m_txtDescarga_Morada.setText(m_documento.getDadosTransp().Descarga_Morada);
					m_txtDescarga_Localidade.setText(m_documento.getDadosTransp().Descarga_Localidade);
					m_txtDescarga_Distrito.setText(m_documento.getDadosTransp().Descarga_Distrito);
					m_ctabDescarga_Pais._setConteudo(m_documento.getDadosTransp().Descarga_Pais);
					m_txtDescarga_EntregaID.setText(m_documento.getDadosTransp().Descarga_EntregaID);
					m_documento.setCodigoMoradaTransporte("");
				}
				else
				{
					m_txtDescarga_ArmazemDescricao.setText(m_documento.getDadosTransp().Descarga_ArmazemDescricao);
					m_txtDescarga_Localizacao.setText(m_documento.getDadosTransp().Descarga_Localizacao);
					m_ctabDescarga_CodPostal._setConteudo(null, cSel.CodPost);
					m_txtDescarga_Rua.setText(cSel.Rua);
					m_txtDescarga_Policia.setText(cSel.Policia);
					m_txtDescarga_Morada.setText(cSel.Morada);
					m_txtDescarga_Localidade.setText(cSel.Local);
					// Read after the postal picker was set a few lines above, so the district
					// belongs to the chosen address's postal code.
					m_txtDescarga_Distrito.setText(m_ctabDescarga_CodPostal._getConteudo().Distrito);
					m_ctabDescarga_Pais._setConteudo(m_documento.getDadosTransp().Descarga_Pais);
					m_txtDescarga_EntregaID.setText(m_documento.getDadosTransp().Descarga_EntregaID);
					// Links the document to the chosen address code; the blank branch above clears
					// this link.
					m_documento.setCodigoMoradaTransporte(cSel.Codigo);
					
				}
			}
		});
		
		m_butContinuar=(EButton)findViewById(R.id.frmFacturaCli1_Ins_Fecha_butContinuar);
		m_butCancelar=(EButton)findViewById(R.id.frmFacturaCli1_Ins_Fecha_butCancelar);

		m_ctabPesqCodPostal=(CTabPesqPostal)findViewById(R.id.frmFacturaCli1_Ins_Fecha_ctabPesqCodPostal);
		m_ctabPesqPais=(CTabPesqDefault)findViewById(R.id.frmFacturaCli1_Ins_Fecha_ctabPesqPais);
		
		m_vsbMain=(VerticalScrollView)findViewById(R.id.frmFacturaCli1_Ins_Fecha_vsbMain);

		m_loPontos1=(LinearLayout)findViewById(R.id.frmFacturaCli1_Ins_Fecha_loPontos1);
		m_loPontos2=(LinearLayout)findViewById(R.id.frmFacturaCli1_Ins_Fecha_loPontos2);

		m_loTroco=(LinearLayout)findViewById(R.id.frmFacturaCli1_Ins_Fecha_loTroco);
		m_loDadosCliente=(LinearLayout)findViewById(R.id.frmFacturaCli1_Ins_Fecha_loDadosCliente);
		m_loDadosTransporte=(LinearLayout)findViewById(R.id.frmFacturaCli1_Ins_Fecha_loDadosTransporte);
		
		m_loSujPassivo=(LinearLayout)findViewById(R.id.frmFacturaCli1_Ins_Fecha_loSujPassivo);
		m_eselSujPassivo=(Esel)findViewById(R.id.frmFacturaCli1_Ins_Fecha_eselSujPassivo);
		
		m_butInverter=(EButton)findViewById(R.id.frmFacturaCli1_Ins_Fecha_butInverter);
		m_butInverter._setAutoResizeImgs(false);
		
		m_chkVisualizarDadosTransporte=(ECheckBox)findViewById(R.id.frmFacturaCli1_Ins_Fecha_chkVerDadosTransporte);
		m_chkVerDadosCliente=(ECheckBox)findViewById(R.id.frmFacturaCli1_Ins_Fecha_chkVerDadosCliente);

		m_edatData_Inicio=(Edata)findViewById(R.id.frmFacturaCli1_Ins_Fecha_edatData_Inicio);
		m_edatData_Recepcao=(Edata)findViewById(R.id.frmFacturaCli1_Ins_Fecha_edatData_Recepcao);
		m_edatData_Fim=(Edata)findViewById(R.id.frmFacturaCli1_Ins_Fecha_edatData_Fim);
		m_edatData_Entrega=(Edata)findViewById(R.id.frmFacturaCli1_Ins_Fecha_edatData_Entrega);
		m_ehorHora_Inicio=(Ehora)findViewById(R.id.frmFacturaCli1_Ins_Fecha_ehorHora_Inicio);
		m_ehorHora_Fim=(Ehora)findViewById(R.id.frmFacturaCli1_Ins_Fecha_ehorHora_Fim);
		
		m_txtCarga_ArmazemDescricao=(ETextBox)findViewById(R.id.frmFacturaCli1_Ins_Fecha_txtCarga_ArmazemDescricao);
		m_txtCarga_Localizacao=(ETextBox)findViewById(R.id.frmFacturaCli1_Ins_Fecha_txtCarga_Localizacao);
		
		m_txtCarga_Rua=(ETextBox)findViewById(R.id.frmFacturaCli1_Ins_Fecha_txtCarga_Rua);
		m_txtCarga_Policia=(ETextBox)findViewById(R.id.frmFacturaCli1_Ins_Fecha_txtCarga_Policia);
		m_txtCarga_Morada=(ETextBox)findViewById(R.id.frmFacturaCli1_Ins_Fecha_txtCarga_Morada);
		m_txtCarga_Localidade=(ETextBox)findViewById(R.id.frmFacturaCli1_Ins_Fecha_txtCarga_Localidade);
		m_txtCarga_Distrito=(ETextBox)findViewById(R.id.frmFacturaCli1_Ins_Fecha_txtCarga_Distrito);
		
		// Loading and unloading pickers share one setup pattern: database first, then _Init, then
		// the hint text shown while empty.
		m_ctabCarga_CodPostal=(CTabPesqPostal)findViewById(R.id.frmFacturaCli1_Ins_Fecha_ctabCarga_CodPostal);
		m_ctabCarga_CodPostal._setDBEmpresa(m_dbe);
		m_ctabCarga_CodPostal._Init(m_ctx, false);
		
		m_ctabCarga_Pais=(CTabPesqDefault)findViewById(R.id.frmFacturaCli1_Ins_Fecha_ctabCarga_Pais);
		m_ctabCarga_Pais._setDBEmpresa(m_dbe);
		m_ctabCarga_Pais._Init(m_ctx, "TabPais", "Países", true);
		m_ctabCarga_Pais._setInicialText("País - Clique para selecionar");
		
		m_ctabCarga_Expedicao=(CTabPesqDefault)findViewById(R.id.frmFacturaCli1_Ins_Fecha_ctabCarga_Expedicao);
		m_ctabCarga_Expedicao._setDBEmpresa(m_dbe);
		m_ctabCarga_Expedicao._Init(m_ctx, "TabExpedicoes", "Expedições", true);
		m_ctabCarga_Expedicao._setInicialText("Expedição - Clique para selecionar");
		
		m_cmbCarga_Matricula=(ECombo)findViewById(R.id.frmFacturaCli1_Ins_Fecha_cmbCarga_Matricula);
		// Kept at 30 characters to agree with ContinuaGravar, which also cuts the plate to 30 when
		// it builds the delivery ID.
		m_cmbCarga_Matricula.setMaxLength(30);
		
		m_txtDescarga_ArmazemDescricao=(ETextBox)findViewById(R.id.frmFacturaCli1_Ins_Fecha_txtDescarga_ArmazemDescricao);
		m_txtDescarga_Localizacao=(ETextBox)findViewById(R.id.frmFacturaCli1_Ins_Fecha_txtDescarga_Localizacao);
		
		m_txtDescarga_Rua=(ETextBox)findViewById(R.id.frmFacturaCli1_Ins_Fecha_txtDescarga_Rua);
		m_txtDescarga_Policia=(ETextBox)findViewById(R.id.frmFacturaCli1_Ins_Fecha_txtDescarga_Policia);
		m_txtDescarga_Morada=(ETextBox)findViewById(R.id.frmFacturaCli1_Ins_Fecha_txtDescarga_Morada);
		m_txtDescarga_Localidade=(ETextBox)findViewById(R.id.frmFacturaCli1_Ins_Fecha_txtDescarga_Localidade);
		m_txtDescarga_Distrito=(ETextBox)findViewById(R.id.frmFacturaCli1_Ins_Fecha_txtDescarga_Distrito);
		
		m_txtDescarga_EntregaID=(ETextBox)findViewById(R.id.frmFacturaCli1_Ins_Fecha_txtDescarga_EntregaID);
		
		m_ctabDescarga_CodPostal=(CTabPesqPostal)findViewById(R.id.frmFacturaCli1_Ins_Fecha_ctabDescarga_CodPostal);
		m_ctabDescarga_CodPostal._Init(m_ctx, false);
		m_ctabDescarga_Pais=(CTabPesqDefault)findViewById(R.id.frmFacturaCli1_Ins_Fecha_ctabDescarga_Pais);
		m_ctabDescarga_Pais._setDBEmpresa(m_dbe);
		m_ctabDescarga_Pais._Init(m_ctx, "TabPais", "Países", true);
		m_ctabDescarga_Pais._setInicialText("País - Clique para selecionar");
		
		// The CAE row is shown only when AlteraCAE is non-zero and MainMod.CAEPrinc is not blank;
		// the second test can hide a row the first one showed, so AlteraCAE=1 with a blank
		// CAEPrinc ends GONE. The continue button requires a CAE only while this row is visible.
		cTabPesqCAE=(CTabPesqCAE)findViewById(R.id.frmFacturaCli1_Ins_Fecha_ctabCAE);
		loCae=(LinearLayout)findViewById(R.id.frmFacturaCli1_Ins_Fecha_loCAE);
		
		cTabPesqCAE._Init(m_ctx, false);
		cTabPesqCAE._setConteudo(m_documento.getCAE());
		
		if (MainMod.config_UtilConfGeral.AlteraCAE==0) 
		{
			loCae.setVisibility(View.GONE);
		}
		else
		{
			loCae.setVisibility(View.VISIBLE);
		}
		
		if (MainMod.CAEPrinc.trim().length()==0) 
		{
			loCae.setVisibility(View.GONE);
		}
		
		m_eselSujPassivo._setTitle("Sujeito Passivo", false);
		
		// Retail companies get a different taxable-person choice list; the chosen key is saved
		// into the client in ContinuaGravar and checked in VerificaCamposPreenchidos.
		if (MainMod.config_ParamGeral.Retalhista==1)
		{
			m_eselSujPassivo._setLista(MainMod.Lista_SujeitoPassivo_Retalhista);
		}	
		else 
		{
			m_eselSujPassivo._setLista(MainMod.Lista_SujeitoPassivo_NaoRetalhista);
		}
		
		
		// The taxable-person row is shown only for movement types flagged to ask for it.
		if (m_TipoMov.Mov_PedeSujPass == true) {
			m_loSujPassivo.setVisibility(View.VISIBLE);

		}
		else
		{
			m_loSujPassivo.setVisibility(View.GONE);
		}
		
		// Initial state of the transport section; the document load callback sets the checkbox
		// again from the loaded movement type.
		if (m_TipoMov.PedeDadosTransp==1)
		{
			m_loDadosTransporte.setVisibility(View.VISIBLE);
			m_chkVisualizarDadosTransporte.setChecked(true);
		}
		else
		{
			m_loDadosTransporte.setVisibility(View.GONE);
			m_chkVisualizarDadosTransporte.setChecked(false);
		}
		
		m_butCopiarDadosCliente2Descarga=(EButton)findViewById(R.id.frmFacturaCli1_Ins_Fecha_butCopiaDadosCliente2Descarga);
		m_butCopiarDadosCliente2Descarga.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Alert m_Alert=new Alert(m_ctx);
				m_Alert.Show2ButtonAlert("Atenção", "Confirma a cópia dos dados do cliente para o Local de Descarga?", "Sim", "Não");
				m_Alert.setOnRetAlertListener(new Alert.RetAlertListener() {
					
					@Override
					public void RetAlert(Context ctx,int Botao,String ID,String Desc,String Codigo) {
						// Button 1 is the first button, "Sim"; any other answer leaves the
						// unloading fields unchanged.
						if (Botao==1)
						{
							CopiaDadosCliente2Descarga();
						}
					}
				});
			}
		});
		
		
		m_vsbMain._setScrollableListviews(false);
		
		// The number can be focused and edited only when the movement type allows the number to be
		// changed.
		m_txtNumero.setFocusable(m_TipoMov.Mov_PodeMexerNumero);
		
		// The payment selector starts with the document total; its second argument is false for
		// movement types whose AfectaCaixa is "NA" and true for every other value.
		if (m_TipoMov.AfectaCaixa.equals("NA")) 
		{
			m_ctabPagaComoSel._Init(m_ctx, false, m_totaldoc);
		}
		else
		{
			m_ctabPagaComoSel._Init(m_ctx, true, m_totaldoc);
		}
		
		// Payment terms are whole numbers from 0 to 999.
		m_eintCondPag._setDecimais(0);
		m_eintCondPag._setMinMax(0, 999);
		m_eintCondPag._setTituloDialogEdit("Condição de Pagamento");
		
		// The total field starts read-only; the load callback enables it only when the
		// configuration chooses discount by total (paradescGeralTotal 1).
		m_evalTotalDocumento._setNumDec(MainMod.config_ParamGeral.CasaDec);
		m_evalTotalDocumento._setEditOnAlert(true);
		m_evalTotalDocumento.setFocusable(false);
		m_evalTotalDocumento._setTituloDialogEdit("Total Documento");
		m_evalTotalDocumento.setEnabled(false);
		m_evalTotalDocumento.setOnValorChangedListener(new EValor.onValorChangedListener() {

			@Override
			public void onValorChanged(View v) {
				// Editing the total asks the document to recompute its totals for the typed
				// amount, passed as the last argument of SimulaTotaisAssync with both discount
				// arguments at 0. The listener is registered before the simulation starts so its
				// result is received, and a simulation already running makes the edit return
				// without starting another.
				if (m_evalTotalDocumento.isEnabled())
				{
					if (m_documento.IsSimulandoTotais()) return;
					m_documento.setOnSimulaTotaisListener(new Doc.onSimulaTotaisCompletedListener() {
						
						@Override
						public void onSimulaTotais(boolean bOk, String Alerta) {
							// The total comes back from the document rather than from the field,
							// and the payment selector gets the same amount so the check in
							// ContinuaGravar comparing total and payments can pass.
							m_totaldoc=m_documento.getTotDoc();
							m_evalTotalDocumento._setValor(m_totaldoc);
							m_ctabPagaComoSel._setValor(m_totaldoc);
							// A non-blank warning from the simulation is shown but does not undo
							// the new totals.
							if (Alerta.trim().length()>0)
							{
								Alert m_Alert=new Alert(m_ctx);
								m_Alert.ShowInfoAlert("Atenção", Alerta, "Ok");
							}
						}
					});
					m_documento.SimulaTotaisAssync(m_ctx, 0, 0, m_evalTotalDocumento._getValor());
				}
			}
		});
		
		m_evalDescFinalPerc._setNumDec(2);
		m_evalDescFinalPerc._setEditOnAlert(true);
		m_evalDescFinalPerc.setFocusable(false);
		m_evalDescFinalPerc._setTituloDialogEdit("Desconto Final %");
		m_evalDescFinalPerc.setOnValorChangedListener(new EValor.onValorChangedListener() {
			
			@Override
			public void onValorChanged(View v) {
				// Three early exits: the field is disabled, a simulation is already running, or
				// the change came from the value field zeroing this one.
				if (m_evalDescFinalPerc.isEnabled()==false) return;
				if (m_documento.IsSimulandoTotais()) return;
				if (mCalcTotais==false) return;
				// Zeroes the value discount so only the percentage applies; with the guard false,
				// the value field's own listener returns at once. For example typing 5 here sets
				// the value field to 0 and simulates with 5 as percentage and no value discount.
				mCalcTotais=false;
				m_evalDescFinalVal._setValor(0);
				mCalcTotais=true;
				m_documento.setOnSimulaTotaisListener(new Doc.onSimulaTotaisCompletedListener() {
					
					@Override
					public void onSimulaTotais(boolean bOk, String Alerta) {
						m_totaldoc=m_documento.getTotDoc();
						m_evalTotalDocumento._setValor(m_totaldoc);
						// Shows the percentage read back from the document after the simulation,
						// not the typed one.
						m_evalDescFinalPerc._setValor(m_documento.getDescFinPer());
						m_ctabPagaComoSel._setValor(m_totaldoc);
						if (Alerta.trim().length()>0)
						{
							Alert m_Alert=new Alert(m_ctx);
							m_Alert.ShowInfoAlert("Atenção", Alerta, "Ok");
						}
						
					}
				});
				m_documento.SimulaTotaisAssync(m_ctx, m_evalDescFinalPerc._getValor(), 0, 0);
			}
		});
		
		// The value discount keeps four decimals; its listener mirrors the percentage one, zeroing
		// the percentage and simulating with the value as the discount-value argument of
		// SimulaTotaisAssync.
		m_evalDescFinalVal._setNumDec(4);
		m_evalDescFinalVal._setEditOnAlert(true);
		m_evalDescFinalVal.setFocusable(false);
		m_evalDescFinalVal._setTituloDialogEdit("Desconto Final Valor");
		m_evalDescFinalVal.setOnValorChangedListener(new EValor.onValorChangedListener() {
			
			@Override
			public void onValorChanged(View v) {
				if (m_evalDescFinalVal.isEnabled()==false) return;
				if (m_documento.IsSimulandoTotais()) return;
				if (mCalcTotais==false) return;
				mCalcTotais=false;
				m_evalDescFinalPerc._setValor(0);
				mCalcTotais=true;
				m_documento.setOnSimulaTotaisListener(new Doc.onSimulaTotaisCompletedListener() {
					
					@Override
					public void onSimulaTotais(boolean bOk, String Alerta) {
						m_totaldoc=m_documento.getTotDoc();
						m_evalTotalDocumento._setValor(m_totaldoc);
						m_evalDescFinalVal._setValor(m_documento.getDescFinVal());
						m_ctabPagaComoSel._setValor(m_totaldoc);
						if (Alerta.trim().length()>0)
						{
							Alert m_Alert=new Alert(m_ctx);
							m_Alert.ShowInfoAlert("Atenção", Alerta, "Ok");
						}
					}
				});
				m_documento.SimulaTotaisAssync(m_ctx, 0, m_evalDescFinalVal._getValor(), 0);
				}
		});
		
		// Amount handed over and change use the company's decimal places; change is never typed,
		// only computed by the handed-over listener below.
		m_evalEntregou._setNumDec(MainMod.config_ParamGeral.CasaDec);
		m_evalEntregou._setEditOnAlert(true);
		m_evalEntregou.setFocusable(false);
		m_evalEntregou._setTituloDialogEdit("Entregou");
		
		m_evalTroco._setNumDec(MainMod.config_ParamGeral.CasaDec);
		m_evalTroco.setFocusable(false);

		// The first argument of each column is the key later used by _getStringColumnValue in the
		// select button and by _setColumnValue in LoadContribuintes, so keys must stay in step
		// with both.
		m_lvwContribuintes._setCabHeight(40);
		m_lvwContribuintes._setRowHeight(40);
		m_lvwContribuintes._addColumn(new ListViewColumn("Contribuinte", "Contribuinte", 150,0,0,"",0));
		ListViewColumn colminhacoluna=new ListViewColumn("Nome", "Nome", 500,0,0,"",0);
		colminhacoluna.fillToEnd=false;
		m_lvwContribuintes._addColumn(colminhacoluna);
		m_lvwContribuintes._addColumn(new ListViewColumn("Morada", "Morada", 300,0,0,"",0));
		m_lvwContribuintes._addColumn(new ListViewColumn("Local", "Local", 300,0,0,"",0));
		m_lvwContribuintes._addColumn(new ListViewColumn("CodPost", "CodPost", 150,0,0,"",0));
		m_lvwContribuintes._addColumn(new ListViewColumn("Deferencia", "Deferencia", 100,0,0,"",0));
		m_lvwContribuintes._addColumn(new ListViewColumn("Pais", "Pais", 100,0,0,"",0));
		m_lvwContribuintes._setTextSize(18);
		
		// The list needs both the database name and the helper before _InitAdapter builds its
		// adapter.
		m_lvwContribuintes._setDbName(MainMod.DB_EmpresaName);
		m_lvwContribuintes._setDBEmpresa(m_dbe);
		m_lvwContribuintes._setPermanentSelector(true);
		m_lvwContribuintes._setCheckBoxes(false);
		m_lvwContribuintes._InitAdapter();
		
		m_butCancelar._setAutoResizeImgs(false);
		m_butContinuar._setAutoResizeImgs(false);
		
		m_ctabPesqCodPostal._Init(m_ctx,false);
		m_ctabPesqCodPostal._setDBEmpresa(m_dbe);
		
		m_ctabPesqPais._Init(m_ctx, "TabPais", "Países", true);
		m_ctabPesqPais._setDBEmpresa(m_dbe);
		m_ctabPesqPais._setInicialText("País - Clique para selecionar");

		// Loyalty point rows are hidden on this screen.
		m_loPontos1.setVisibility(View.GONE);
		m_loPontos2.setVisibility(View.GONE);
		
		// Starts equal to the total so the change begins at zero.
		m_evalEntregou._setValor(m_totaldoc);
		
		// The billing fields start from the client record; the address picker, the taxpayer search
		// and CarregaDadosUltMov may overwrite them before closing.
		m_txtContribuinte.setText(m_Cliente.Contribuinte);
		m_txtDeferencia.setText(m_Cliente.Deferencia);
		m_txtNome.setText(m_Cliente.Descricao);
		m_txtMorada.setText(m_Cliente.Morada);
		m_txtLocal.setText(m_Cliente.Local);
		m_ctabPesqCodPostal._setConteudo(m_dbe,m_Cliente.CodPost);
		m_ctabPesqPais._setConteudo(m_dbe, m_Cliente.Pais);

		m_dataencerramento._setDataAMD(m_sdata);
		m_lblTipo.setText(m_stipo);
		m_lblDescTipo.setText(m_TipoMov.Descricao);
		// Shows the next number of the series loaded for the "Data" extra; the closing-date
		// listener refreshes it when the date changes.
		m_txtNumero.setText(m_TipoMov.Mov_ProxNumero);
		m_eintCondPag._setValor(m_Cliente.CondPag);
		m_txtNumero.setEnabled(m_TipoMov.Mov_PodeMexerNumero);
		
		m_evalEntregou.setOnValorAlertListener(new EValor.onValorAlertListener() {
	
			@Override
			public void onValorAlert(double entregou) {
				// A smaller amount is refused and reset to the total. Otherwise the change is the
				// difference: a total of 12.50 with 20.00 handed over gives 7.50.
				if (m_evalEntregou._getValor()<m_totaldoc)
				{
					VibraSounds.Play_Fail(m_ctx);
					Alert m_Alert=new Alert(m_ctx);
					m_Alert.ShowInfoAlert("Atenção","Valor inferior ao do documento!","OK");
					m_evalEntregou._setValor(m_totaldoc);
				}
				else
				{
					m_evalTroco._setValor(Math.abs(m_totaldoc-entregou));
				}
			}
		});
		

		m_butSelecionar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Nothing happens with an empty list or with no row selected.
				if (m_lvwContribuintes._getRecordCount()<=0) return;
				if (m_lvwContribuintes._getSelectedRecordIndex()<0) return;
				
				// The chosen row overwrites the billing fields; its country goes to the unloading
				// country picker, while the billing country picker keeps its value.
				m_txtContribuinte.setText(m_lvwContribuintes._getStringColumnValue("Contribuinte"));
				m_txtNome.setText(m_lvwContribuintes._getStringColumnValue("Nome"));
				m_txtMorada.setText(m_lvwContribuintes._getStringColumnValue("Morada"));
				m_txtLocal.setText(m_lvwContribuintes._getStringColumnValue("Local"));
				m_txtDeferencia.setText(m_lvwContribuintes._getStringColumnValue("Deferencia"));
				m_ctabPesqCodPostal._setConteudo(m_dbe, m_lvwContribuintes._getStringColumnValue("CodPost"));
				m_ctabDescarga_Pais._setConteudo(m_dbe, m_lvwContribuintes._getStringColumnValue("Pais"));
				
				// The copy question is not awaited: CarregaDadosUltMov starts at once, and it
				// still runs only when its own checkbox, Diversos flag and contributor conditions
				// hold.
				Alert m_Alert=new Alert(m_ctx);
				m_Alert.Show2ButtonAlert("Atenção", "Quer copiar estes novos dados para o Local de Descarga?", "Sim", "Não");
				m_Alert.setOnRetAlertListener(new Alert.RetAlertListener() {
					
					@Override
					public void RetAlert(Context ctx,int Botao,String ID,String Desc,String Codigo) {
						if (Botao==1)
						{
							CopiaDadosCliente2Descarga();
						}
					}
				});
			
				new CarregaDadosUltMov().execute();
			
			}
		});
		
		// Shows or hides the transport section; showing it puts the focus on the loading warehouse
		// field.
		m_chkVisualizarDadosTransporte.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (m_chkVisualizarDadosTransporte.isChecked()==true)
				{
					m_loDadosTransporte.setVisibility(View.VISIBLE);
					m_txtCarga_ArmazemDescricao.requestFocus();		
					
				}	
				else
				{
					m_loDadosTransporte.setVisibility(View.GONE);
				}
			}
		});
		
		m_chkVerDadosCliente.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (m_chkVerDadosCliente.isChecked()==true)
				{
					m_loDadosCliente.setVisibility(View.VISIBLE);
				}	
				else
				{
					m_loDadosCliente.setVisibility(View.GONE);
				}
			}
		});
		

		
		m_butContinuar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				
				// CAE is required only while its row is visible; the picker's code is stored in
				// the document in both cases.
				if (loCae.getVisibility()==View.VISIBLE) 
				{
					if (cTabPesqCAE._getConteudo().Codigo.trim().length()==0) 
					{
						Alert m_AlertCli=new Alert(m_ctx);
						m_AlertCli.ShowInfoAlert("Selecção de CAE", "Não indicou o CAE","Voltar");
						return;
					}	
				}	

				m_documento.setCAE(cTabPesqCAE._getConteudo().Codigo);

				
				// Valida o número de dias permitido para emitir com data anterior
				RetDiversos m_RetDiversos=FuncoesVerba.CheckDiasEmissaoBloqueia(m_dataencerramento._getDataAMD());
				// A false result blocks closing and shows its message. A true result with a
				// message is a warning the user may accept with "Continuar"; a true result with no
				// message goes straight on to ContinuaGravar.
				if (m_RetDiversos.boolResult==false) 
				{
					VibraSounds.Play_Fail(m_ctx);
					Alert m_Alert=new Alert(m_ctx);
					
					m_Alert.ShowInfoAlert("Atenção",m_RetDiversos.retMsg,"OK");
					return;
				}
				
		
				if (m_RetDiversos.retMsg.trim().length()>0) {
					VibraSounds.Play_Fail(m_ctx);
					Alert m_Alert=new Alert(m_ctx);
					m_Alert.Show2ButtonAlert("Atenção",m_RetDiversos.retMsg,"Continuar","Cancelar");
					m_Alert.setOnRetAlertListener(new Alert.RetAlertListener() {
						
						@Override
						public void RetAlert(Context ctx,int Botao,String ID,String Desc,String Codigo) {
							if (Botao==1) 
							{
								ContinuaGravar();
								return;
							}
						}
					});
					
					return;
				}
				else
				{
					ContinuaGravar();
				}
			}
		});
		
		// Result code 0 is RESULT_CANCELED, so the caller sees the same outcome as a back press.
		m_butCancelar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FuncoesDB.DbEmp_Close(m_dbe);
				setResult(0);
				finish();				
			}
		});
		

		m_butInverter.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// All loading and unloading values are read into locals before any field is
				// written, so neither side is overwritten before it is copied. Postal codes and
				// countries move as picker codes and are looked up again with m_dbe; the delivery
				// ID and the expedition mode stay where they are.
				String descricaoPickup=m_txtDescarga_ArmazemDescricao.getText().toString();
				String localizacaoD=m_txtDescarga_Localizacao.getText().toString();
				String codPostalD=m_ctabDescarga_CodPostal._getConteudo().Codigo;
				String ruaD=m_txtDescarga_Rua.getText().toString();
				String policiaD=m_txtDescarga_Policia.getText().toString();
				String moradaD=m_txtDescarga_Morada.getText().toString();
				String localidadeD=m_txtDescarga_Localidade.getText().toString();
				String distritoD=m_txtDescarga_Distrito.getText().toString();
				String paisD=m_ctabDescarga_Pais._getConteudo().Codigo;
				
				String armazemC=m_txtCarga_ArmazemDescricao.getText().toString();
				String localizacaoC=m_txtCarga_Localizacao.getText().toString();
				String codPostalC=m_ctabCarga_CodPostal._getConteudo().Codigo;
				String ruaC=m_txtCarga_Rua.getText().toString();
				String policiaC=m_txtCarga_Policia.getText().toString();
				String moradaC=m_txtCarga_Morada.getText().toString();
				String localidadeC=m_txtCarga_Localidade.getText().toString();
				String distritoC=m_txtCarga_Distrito.getText().toString();
				String paisC=m_ctabCarga_Pais._getConteudo().Codigo;
				
				String txtEntregaId=m_txtDescarga_EntregaID.getText().toString();
				
				m_txtCarga_ArmazemDescricao.setText(descricaoPickup);
				m_txtCarga_Localizacao.setText(localizacaoD);
				m_ctabCarga_CodPostal._setConteudo(m_dbe,codPostalD);
				m_txtCarga_Rua.setText(ruaD);
				m_txtCarga_Policia.setText(policiaD);
				m_txtCarga_Morada.setText(moradaD);
				m_txtCarga_Localidade.setText(localidadeD);
				m_txtCarga_Distrito.setText(distritoD);
				m_ctabCarga_Pais._setConteudo(m_dbe,paisD);
				
				m_txtDescarga_ArmazemDescricao.setText(armazemC);
				m_txtDescarga_Localizacao.setText(localizacaoC);
				m_ctabDescarga_CodPostal._setConteudo(m_dbe,codPostalC);
				m_txtDescarga_Rua.setText(ruaC);
				m_txtDescarga_Policia.setText(policiaC);
				m_txtDescarga_Morada.setText(moradaC);
				m_txtDescarga_Localidade.setText(localidadeC);
				m_txtDescarga_Distrito.setText(distritoC);
				m_ctabDescarga_Pais._setConteudo(m_dbe,paisC);
				
			}
		});
		
		// Opens the observation history picker; a chosen entry replaces the general observation
		// text.
		m_butPesqObsGeral.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CTabPesqHistObs m_CTabPesqHistObs=new CTabPesqHistObs(m_ctx);
				m_CTabPesqHistObs._setDBEmpresa(m_dbe);
				m_CTabPesqHistObs._Init(m_ctx, false);
				m_CTabPesqHistObs.setOnClicouListener(new CTabPesqHistObs.onClicouListener() {
					
					@Override
					public void onClicou(CTabHistObs cSel) {
						m_txtObsGeral.setText(cSel.Observa);
					}
				});
				m_CTabPesqHistObs._ShowPesquisa();
				
			}
		});

		// Searches taxpayers with the contributor, search name and billing country currently on
		// screen; LoadContribuintes itself decides whether the input is long enough.
		m_butPesqContribs.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new LoadContribuintes().execute();
				
			}
		});
		
		// Carregamento assíncrono do documento
		m_documento.setOnLoadDocListener(new Doc.onLoadDocListener() {
			
			// Runs when LoadDoc finishes. On success it applies the rules that need the loaded
			// document and then starts PreparaDadosTransporte; on failure nothing further happens
			// here, and the wait dialog is dismissed only by the transport callback.
			@Override
			public void onLoadDoc(boolean bOk) {
				if (bOk==true)
				{
					m_eselSujPassivo._setChave(String.valueOf(m_documento.getCliente().SujeitoPassivo));
					
					// Payment methods are hidden for movement types whose AfectaCli starts with
					// "D"; VerificaCamposPreenchidos skips the payment requirement for the same
					// types.
					if (m_documento.getTipoMov().AfectaCli.startsWith("D")==false) {
						m_loFormaPag.setVisibility(View.VISIBLE);
					}
					else
					{
						m_loFormaPag.setVisibility(View.GONE);
					}
					
					// Change is offered only when AfectaCli is exactly "S+".
					if (m_documento.getTipoMov().AfectaCli.equals("S+")) {
						m_loTroco.setVisibility(View.VISIBLE);
					}
					else
					{
						m_loTroco.setVisibility(View.GONE);
					}
					
					// A Diversos client ("1") shows the client section and lets the contributor be
					// edited; any other client locks contributor, name and the search-select
					// button and hides the section.
					if (m_documento.getCliente().Diversos.equals("1"))
					{
						m_chkVerDadosCliente.setChecked(true);
						m_loDadosCliente.setVisibility(View.VISIBLE);
						m_txtContribuinte.setEnabled(true);
					}
					else
					{
						m_txtContribuinte.setEnabled(false);
						m_txtNome.setEnabled(false);
						m_butSelecionar.setEnabled(false);
						m_chkVerDadosCliente.setChecked(false);
						m_loDadosCliente.setVisibility(View.GONE);
					}
					
					// The checkbox stays visible either way; only its checked state follows
					// PedeDadosTransp. The section's own visibility was set earlier in onCreate.
					if (m_documento.getTipoMov().PedeDadosTransp==0)
					{
						m_chkVisualizarDadosTransporte.setChecked(false );
						m_chkVisualizarDadosTransporte.setVisibility(View.VISIBLE);
					}
					else
					{
						m_chkVisualizarDadosTransporte.setChecked(true);
						m_chkVisualizarDadosTransporte.setVisibility(View.VISIBLE);
					}
					
					// For movement types classified "FS" and a non-Diversos client whose
					// SujeitoPassivo is -1, the client section is opened when CheckSujeitoPassivo
					// returns false, which puts the taxable-person choice in view.
					if (m_documento.getTipoMov().TipoMovClassifica.equals("FS"))
					{
						if (!m_documento.getCliente().Diversos.equals("1"))
						{
							if (m_documento.getCliente().SujeitoPassivo==-1)
							{
								if (FuncoesVerba.CheckSujeitoPassivo(m_dbe, m_documento.getCliente().Codigo)==false)
								{
									m_chkVerDadosCliente.setChecked(true);
									m_loDadosCliente.setVisibility(View.VISIBLE);
								}
							}
						}
					}
				
					
					// A regular client ("0") with a contributor invalid for its country only gets
					// a warning; closing is not blocked here.
					if (m_documento.getCliente().Diversos.equals("0")) 
					{
						String erro=FuncoesVerba.ValidaContribuinte(m_documento.getCliente().Pais, m_documento.getCliente().Contribuinte);
						if (erro.trim().length()>0) 
						{
							VibraSounds.Play_Fail(m_ctx);
							Alert m_AlertContrib=new Alert(m_ctx);
							m_AlertContrib.ShowInfoAlert("Atenção",erro, "Ok").show();
						}
					}
					
					m_evalTotalDocumento._setValor(m_documento.getTotDoc());
					
					// Three discount modes: paradescGeralTotal 1 lets only the total be edited;
					// otherwise ParaDescGeral "1" enables both discount fields and presets the
					// percentage from the client's Desconto1, Desconto2 or Desconto3 as chosen by
					// DescGeral; any other setting locks all three fields.
					if (MainMod.config_UtilConfGeral.paradescGeralTotal==1)
					{
						m_evalTotalDocumento.setEnabled(true);
						m_evalDescFinalPerc.setEnabled(false);
						m_evalDescFinalVal.setEnabled(false);
						
					}
					else
					{
						if (MainMod.config_UtilConfGeral.ParaDescGeral.equals("1"))
						{
							m_evalTotalDocumento.setEnabled(false);
							m_evalDescFinalPerc.setEnabled(true);
							
							// A DescGeral other than "1", "2" or "3" leaves the percentage as it
							// is.
							if (MainMod.config_UtilConfGeral.DescGeral.equals("1")) 
							{
								m_evalDescFinalPerc._setValor(m_documento.getCliente().Desconto1);
							}
							else
							if (MainMod.config_UtilConfGeral.DescGeral.equals("2")) 
							{
								m_evalDescFinalPerc._setValor(m_documento.getCliente().Desconto2);
							}
							else
							if (MainMod.config_UtilConfGeral.DescGeral.equals("3")) 
							{
								m_evalDescFinalPerc._setValor(m_documento.getCliente().Desconto3);
							}
							
							m_evalDescFinalVal.setEnabled(true);
						}
						else
						{
							m_evalTotalDocumento.setEnabled(false);
							m_evalDescFinalPerc.setEnabled(false);
							m_evalDescFinalVal.setEnabled(false);
						}
					}	
					// The listener for this step is registered further down, after LoadDoc is
					// called; it has to be in place before this line runs.
					m_documento.PreparaDadosTransporte(m_ctx);
				}
			}
		});
		// Starts the asynchronous load; the wait dialog is shown right after the call.
		m_documento.LoadDoc(m_ctx,"F");

		// Not cancelable, so the user cannot act on the screen until the transport callback
		// dismisses it.
		m_dialog=new ProgressDialog(m_ctx);
		m_dialog.setCancelable(false);
		m_dialog.setTitle("Aguarde por favor");
		m_dialog.setMessage("Carregado dados do documento!");
		m_dialog.show();
		
		m_documento.setOnPreparaDadosTransporteListener(new Doc.onPreparaDadosTransporteListener() {
			
			@Override
			public void onPreparaDadosTransporte(boolean bOk) {
				// Dismissed before the result is checked, so a failed preparation also releases
				// the screen, but then no transport field is filled.
				m_dialog.dismiss();	
				if (bOk)
				{
					// Each transport field is filled from the document's transport data; postal
					// codes and countries are looked up with m_dbe.
					m_txtCarga_ArmazemDescricao.setText(m_documento.getDadosTransp().Carga_ArmazemDescricao);
					m_txtCarga_Localizacao.setText(m_documento.getDadosTransp().Carga_Localizacao);
					m_ctabCarga_CodPostal._setConteudo(m_dbe,m_documento.getDadosTransp().Carga_CodPostal);
					m_txtCarga_Rua.setText(m_documento.getDadosTransp().Carga_Rua);
					m_txtCarga_Policia.setText(m_documento.getDadosTransp().Carga_Policia);
					m_txtCarga_Morada.setText(m_documento.getDadosTransp().Carga_Morada);
					m_txtCarga_Localidade.setText(m_documento.getDadosTransp().Carga_Localidade);
					m_txtCarga_Distrito.setText(m_documento.getDadosTransp().Carga_Distrito);
					m_ctabCarga_Pais._setConteudo(m_dbe,m_documento.getDadosTransp().Carga_Pais);
					
					m_txtDescarga_ArmazemDescricao.setText(m_documento.getDadosTransp().Descarga_ArmazemDescricao);
					m_txtDescarga_Localizacao.setText(m_documento.getDadosTransp().Descarga_Localizacao);
					m_ctabDescarga_CodPostal._setConteudo(m_dbe,m_documento.getDadosTransp().Descarga_CodPostal);
					m_txtDescarga_Rua.setText(m_documento.getDadosTransp().Descarga_Rua);
					m_txtDescarga_Policia.setText(m_documento.getDadosTransp().Descarga_Policia);
					m_txtDescarga_Morada.setText(m_documento.getDadosTransp().Descarga_Morada);
					m_txtDescarga_Localidade.setText(m_documento.getDadosTransp().Descarga_Localidade);
					m_txtDescarga_Distrito.setText(m_documento.getDadosTransp().Descarga_Distrito);
					m_ctabDescarga_Pais._setConteudo(m_dbe,m_documento.getDadosTransp().Descarga_Pais);
					
					m_txtDescarga_EntregaID.setText(m_documento.getDadosTransp().Descarga_EntregaID);
					
					// Dates use the AMD form and hours HH:MM, the same forms read back in
					// ContinuaGravar and compared as text in VerificaCamposPreenchidos.
					m_edatData_Inicio._setDataAMD(m_documento.getDadosTransp().Data_Inicio);
					m_ehorHora_Inicio._setHoraHH_MM(m_documento.getDadosTransp().Hora_Inicio);
					m_edatData_Fim._setDataAMD(m_documento.getDadosTransp().Data_Fim);
					m_ehorHora_Fim._setHoraHH_MM(m_documento.getDadosTransp().Hora_Fim);
					
					m_edatData_Recepcao._setDataAMD(m_documento.getDadosTransp().Data_Recepcao);
					m_edatData_Entrega._setDataAMD(m_documento.getDadosTransp().Data_Entrega);
					

					// Preselects the client's usual payment method; unless ParaFormaPag is 1 the
					// selector is locked on that choice.
					m_ctabPagaComoSel._setSelected(m_documento.getCliente().PagaComo);
					
					if (MainMod.config_UtilConfGeral.ParaFormaPag!=1)
					{
						m_ctabPagaComoSel.setEnabled(false);
					}
					
					// i is the 1-based position of each summary line and selects its exemption
					// row. The section flag becomes 1 at the first coded line with a zero rate and
					// then stays 1, because the outer test stops further changes: rates 23 then 0
					// give 0 then 1, rates 0 then 23 give 1 and keep it. Lines past the sixth
					// match no row.
					int i=0;
					// Mostra os motivos de isenção quando a primeira taxa de IVA com código é zero
					int iIvaTaxaZero=0;
					for (DocIva m_DocIva : m_documento.getResIva()) 
					{
						i++;
						if (iIvaTaxaZero==0) 
						if (!m_DocIva.Codigo.trim().equals("")) 
						{
							if (m_DocIva.Taxa==0) iIvaTaxaZero=1;else iIvaTaxaZero=0;
						}
						MostraEscondeMotivoIseIva(m_dbe,i, m_DocIva.Codigo);
					}
					
			    	// Hidden when no coded line has a zero rate; VerificaCamposPreenchidos checks
			    	// the rows only while this section is visible.
			    	if (iIvaTaxaZero!=0) 
			    	{
			    		m_loMotivosIsencao.setVisibility(View.VISIBLE);
			    	}
			    	else
			    	{
			    		m_loMotivosIsencao.setVisibility(View.GONE);
			    	}
			    	
			    	// For movement types with AfectaStk "S+", a non-blank product list returned by
			    	// CheckGuiasDocumento is shown as a warning; closing is not blocked.
			    	String guias=FuncoesVerba.CheckGuiasDocumento(m_dbe, m_documento.getTipoMov().Codigo,"","",m_documento.getCliente().Codigo,MainMod.config_ExportVendedores.UtilAssoc);
			    	Log.w("setondadtranplis","fim");
			    	
			    	if (m_documento.getTipoMov().AfectaStk.equals("S+") && guias.trim().length()>0)
			    	{
						VibraSounds.Play_Fail(m_ctx);
						Alert m_Alert=new Alert(m_ctx);
						m_Alert.ShowInfoAlert("Atenção", "Foram encontrados produtos que não constam da última guia de transporte registada no equipamento:\n("+guias+").", "OK");
			    	}
			    	
				}
			}
		});
		
		
		
 		// ParaCargas "1" leaves the loading fields editable; any other value locks them together
 		// with the expedition picker.
 		if (MainMod.config_UtilConfGeral.ParaCargas.equals("1"))
		{
			
		}
		else
		{
			m_txtCarga_ArmazemDescricao.setEnabled(false);
			m_txtCarga_Localizacao.setEnabled(false);
			m_ctabCarga_CodPostal.setEnabled(false);
			m_txtCarga_Rua.setEnabled(false);
			m_txtCarga_Policia.setEnabled(false);
			m_txtCarga_Morada.setEnabled(false);
			m_txtCarga_Localidade.setEnabled(false);
			m_txtCarga_Distrito.setEnabled(false);
			m_ctabCarga_Pais.setEnabled(false);
			m_ctabCarga_Expedicao.setEnabled(false);
			
		}	
		
		// The same pattern follows for the plate, unloading fields, transport dates and hours,
		// closing date, payment terms and both observations: 1 (or "1") leaves the controls
		// editable, any other value locks them.
		if (MainMod.config_UtilConfGeral.ParaMatricula==1)
		{
			
		}
		else
		{
			m_cmbCarga_Matricula.setEnabled(false);
		}
		
		if (MainMod.config_UtilConfGeral.ParaDescargas==1)
		{
			
		}
		else
		{
			m_txtDescarga_ArmazemDescricao.setEnabled(false);
			m_txtDescarga_Localizacao.setEnabled(false);
			m_ctabDescarga_CodPostal.setEnabled(false);
			m_txtDescarga_Rua.setEnabled(false);
			m_txtDescarga_Policia.setEnabled(false);
			m_txtDescarga_Morada.setEnabled(false);
			m_txtDescarga_Localidade.setEnabled(false);
			m_txtDescarga_Distrito.setEnabled(false);
			m_ctabDescarga_Pais.setEnabled(false);
			m_txtDescarga_EntregaID.setEnabled(false);
		}
		
		
		if (MainMod.config_UtilConfGeral.ParaCargas_DH==1)
		{
			
		}
		else
		{
			m_edatData_Inicio.setEnabled(false);
			m_ehorHora_Inicio.setEnabled(false);
			m_edatData_Fim.setEnabled(false);
			m_ehorHora_Fim.setEnabled(false);
			m_edatData_Recepcao.setEnabled(false);
			m_edatData_Entrega.setEnabled(false);
		}
		
		if (MainMod.config_UtilConfGeral.ParaData.equals("1"))
		{
		}
		else
		{
			m_dataencerramento.setEnabled(false);
		}
		
		if (MainMod.config_UtilConfGeral.paraCondPag==1)
		{
			
		}
		else
		{
			m_eintCondPag.setEnabled(false);
		}
		
		if (MainMod.config_UtilConfGeral.ParaObsExtrato==1)
		{
			
		}
		else
		{
			m_txtObsExtrato.setEnabled(false);
		}
		
		if (MainMod.config_UtilConfGeral.ParaObsGerais==1)
		{
			
		}
		else
		{
			m_txtObsGeral.setEnabled(false);
			m_butPesqObsGeral.setEnabled(false);
		}
		
		// Without general discount editing the discount fields are locked; when total editing is
		// also off, the percentage is preset from the client's discount chosen by DescGeral, the
		// same choice the load callback makes.
		if (MainMod.config_UtilConfGeral.ParaDescGeral.equals("1"))
		{
		}
		else
		{
			m_evalDescFinalPerc.setEnabled(false);
			m_evalDescFinalVal.setEnabled(false);
			String descontogeral=MainMod.config_UtilConfGeral.DescGeral;
			
			if (MainMod.config_UtilConfGeral.paradescGeralTotal==0)
			{
				if (descontogeral.equals("1"))
				{
					m_evalDescFinalPerc._setValor(m_Cliente.Desconto1);
				}
				else
				if (descontogeral.equals("2"))
				{
					m_evalDescFinalPerc._setValor(m_Cliente.Desconto2);
				}
				else
				if (descontogeral.equals("3"))
				{
					m_evalDescFinalPerc._setValor(m_Cliente.Desconto3);
				}
			}
		}
		
	
		// The plate combo is passed to the task, which fills it in the background.
		new CarregaMatriculas().execute(m_cmbCarga_Matricula);
	}

    /**
     * Copies the screen into the document and validates it; it returns early on a series error, a
     * total that differs from the payments or a failed field check, and otherwise goes on to
     * FechaDocumento0, possibly after the address question.
     */
    private void ContinuaGravar()
    {
        // Writes the chosen exemption reasons into the tax lines before anything else reads them.
        setMotivosIsencao2DOC();

        // The series must be valid for the movement type on the closing date shown on screen.
        RetDiversos ret = FuncoesVerba.ValidaSeriesTabTipoMov(m_ctx, m_documento.getTipoMov().Codigo, m_dataencerramento._getDataAMD(), false);
        if (!ret.boolResult)
        {
            VibraSounds.Play_Fail(m_ctx);
            new Alert(m_ctx).ShowInfoAlert("Atenção", ret.retMsg, "Ok").show();
            return;
        }

        // The total and the sum of the selected payment amounts are compared as doubles and must
        // be exactly equal; 10.00 against 9.99 stops here.
        if (m_evalTotalDocumento._getValor() != m_ctabPagaComoSel._getValorSelecionados())
        {
            new Alert(m_ctx).ShowInfoAlert("Atenção:", "O total do documento não corresponde ao valor indicado nas várias formas de pagamento!", "Ok");
            return;
        }

        // From here on the screen values are copied into the document, because
        // VerificaCamposPreenchidos reads the document, not the fields.
        m_documento.setData(m_dataencerramento._getDataAMD());

        m_documento.getCliente().CondPag = m_eintCondPag._getValor();

        m_documento.setObservaExt(m_txtObsExtrato.getText().toString());
        m_documento.setObserva(m_txtObsGeral.getText().toString());

        m_documento.setPagaComo(m_ctabPagaComoSel._getSelecionados());

        // Must follow setPagaComo so the copy uses the payments just chosen.
        m_documento.CopiaPagaComoToRecFS();

        m_documento.setDescontoPP(m_documento.getCliente().DescontoPP);

        // Contributor, name and address typed on screen replace the values of the document's
        // client object.
        m_documento.getCliente().Contribuinte = m_txtContribuinte.getText().toString();

        m_documento.getCliente().Descricao = m_txtNome.getText().toString();

        m_documento.getCliente().Deferencia = m_txtDeferencia.getText().toString();
        m_documento.getCliente().Morada = m_txtMorada.getText().toString();
        m_documento.getCliente().Local = m_txtLocal.getText().toString();
        // The taxable-person key is text and is turned into an int by Funcoes.int_dr.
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
        m_documento.setMatricula(m_cmbCarga_Matricula._getText().toUpperCase());

        m_documento.setModoExpedicao(m_ctabCarga_Expedicao._getConteudo().Codigo);

        // Delivery ID: plate number (max 30 chars) followed by the shipping mode description
        String strTemp1 = m_cmbCarga_Matricula._getTexto().trim();
        // The plate is cut to 30 characters and joined with the expedition description; trim drops
        // the joining space when the description is blank, so plate "AB12CD" with no mode gives
        // "AB12CD".
        if (strTemp1.length() > 30) strTemp1 = strTemp1.substring(0, 30);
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

        // The handed-over amount goes to the document together with the other values.
        m_documento.setEntregou(m_evalEntregou._getValor());

        // A negative Number means a failed check; its Description is shown as a toast and nothing
        // is closed.
        Erro vrErro = VerificaCamposPreenchidos();
        if (vrErro.Number < 0)
        {
            Toast.makeText(m_ctx, vrErro.Description, Toast.LENGTH_LONG).show();
            return;
        }

        // With address, locality or country missing the user chooses to go back (0), fill address
        // and locality with "Desconhecido" and country "PT" (1), or continue as is (2). Cancel or
        // choice 0 stops without closing.
        if (m_documento.getCliente().Morada.trim().length() == 0 ||
            m_documento.getCliente().Local.trim().length() == 0 ||
            m_documento.getCliente().Pais.trim().length() == 0)
        {
            Alert al = new Alert(m_ctx);
            al.ShowSingleSelDialog("Tratamento do Documento\nNão preencheu todos os campos referentes à morada do cliente.\nEstes campos são obrigatórios para efeitos de exportação do SAF-T PT!", "OK", "Cancelar", "0:Voltar atrás e preencher os campos;1:Continuar preenchendo os campos em falta com 'Desconhecido';2:Continuar sem preencher os campos;", "0");
            al.setOnRetAlertListener(new Alert.RetAlertListener()
            {
                @Override
                public void RetAlert(Context context, int intButton, String strResult, String strResult1, String strResult2)
                {
                    if (intButton == 1)
                    {
                        // The values are written to the fields first and then read back into the
                        // document, so screen and document agree.
                        if (strResult.trim().equals("1"))
                        {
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
     * Copies billing address, locality, postal code, country and the postal code's district into
     * the unloading fields and blanks street and door number; warehouse, location and delivery ID
     * are left alone.
     */
    private void CopiaDadosCliente2Descarga()
    {
        m_txtDescarga_Morada.setText(m_txtMorada.getText().toString());
        m_txtDescarga_Localidade.setText(m_txtLocal.getText().toString());
        m_ctabDescarga_CodPostal._setConteudo(m_dbe, m_ctabPesqCodPostal._getConteudo().Codigo);
        m_ctabDescarga_Pais._setConteudo(m_dbe, m_ctabPesqPais._getConteudo().Codigo);
        m_txtDescarga_Distrito.setText(m_ctabPesqCodPostal._getConteudo().Distrito);
        m_txtDescarga_Rua.setText("");
        m_txtDescarga_Policia.setText("");
    }

    /**
     * For each tax line the first exemption row whose code box equals the line's code supplies the
     * reason, and only while that row's picker is visible; a hidden row leaves MotivoIse as it is.
     * The code boxes are filled by MostraEscondeMotivoIseIva, which must have run first.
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
     * Shows or hides exemption row numMotivo for one tax code: a code with a zero rate shows the
     * row; a blank code or a non-zero rate hides it. numMotivo outside 1 to 6 changes nothing. For
     * rows 1 to 6 the code box receives codigoIVA even when hidden, because setMotivosIsencao2DOC
     * matches rows by it.
     */
    private void MostraEscondeMotivoIseIva(DB_Empresa dbe, int numMotivo, String codigoIVA)
    {
        CTabIva iva = new CTabIva();

        // Exemption reason is only shown for zero-rate tax codes
        boolean boolIseIva = false;
        // A blank code skips the lookup, so boolIseIva stays false and the row is hidden.
        if (codigoIVA.trim().length() > 0)
        {
            iva.LoadDB(dbe, codigoIVA);
            if (iva.Taxa == 0.0)
                boolIseIva = true;
        }

        String strMsgInfo = "";
        if (numMotivo == 1)
        {
            if (boolIseIva)
            {
                m_txtCodigoMotivo1.setVisibility(ETextBox.VISIBLE);
                m_ctabPesqMotivo1.setVisibility(ETextBox.VISIBLE);
                // When the tax code has a default reason it is set and validated: a valid reason
                // locks the picker; an invalid one is cleared and its message collected. Without a
                // default the picker is cleared and left editable. Rows 2 to 6 below repeat this
                // with their own controls.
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
                    m_ctabPesqMotivo1._Clear();
                    m_ctabPesqMotivo1.setEnabled(true);
                }
            }
            else
            {
                m_txtCodigoMotivo1.setVisibility(ETextBox.GONE);
                m_ctabPesqMotivo1.setVisibility(ETextBox.GONE);
            }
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
        // The message is built within this call, so at most one row's problem is shown per call.
        if (strMsgInfo.trim().length() > 0)
            Toast.makeText(m_ctx, strMsgInfo, Toast.LENGTH_LONG).show();
    }
	
	/**
	 * First closing gate: the return-to-999999990 question, then the simplified-invoice limit
	 * check. An empty message from CheckLimiteFS goes straight to FechaDocumento; otherwise a
	 * dialog offers to convert the sale through ProcessaFS, and that path continues to
	 * FechaDocumento only when the conversion succeeds.
	 */
	private void FechaDocumento0() {
		// Applies to movement types with AfectaStk "S-", billing country "PT" and contributor
		// 999999990. Answering "Sim" calls FechaDocumento directly, so the limit check below is
		// not run on this path.
		if(m_documento.getTipoMov().AfectaStk.equals("S-") && m_ctabPesqPais._getConteudo().Codigo.equals("PT") && m_txtContribuinte.getText().toString().equals("999999990")) {
			Alert alert = new Alert(m_ctx);
    		
    		alert.Show2ButtonAlert("Atenção!", "Não deve efetuar uma devolução para um contribuinte 999999990!\nContinuar?", "Sim", "Não");
    		
    		alert.setOnRetAlertListener(new Alert.RetAlertListener()
    		{
				public void RetAlert(final Context context,final int indexButtonPressed, String returnString,String sParamsString,String extraString)
				{
					if (indexButtonPressed == 1) {
						FechaDocumento();
						return;
					}else {
						return;
					}
				}});
    		return;
		}
		
		// Up to six tax codes are taken from the summary by position; missing positions stay empty
		// strings.
		String chave= m_eselSujPassivo._getChave();
		String iva1="";
		String iva2="";
		String iva3="";
		String iva4="";
		String iva5="";
		String iva6="";
		if(m_documento.getResIva().size()>0) {
			iva1 = m_documento.getResIva().get(0).Codigo;
			if(m_documento.getResIva().size()>1) {
				iva2 = m_documento.getResIva().get(1).Codigo;
				if(m_documento.getResIva().size()>2) {
					iva3 = m_documento.getResIva().get(2).Codigo;
					if(m_documento.getResIva().size()>3) {
						iva4 = m_documento.getResIva().get(3).Codigo;
						if(m_documento.getResIva().size()>4) {
							iva5 = m_documento.getResIva().get(4).Codigo;
							if(m_documento.getResIva().size()>5) {
								iva6 = m_documento.getResIva().get(5).Codigo;
							}
						}
					}
				}
			}
		}
		// Resets the receipt conversion before each check so a value set during an earlier dialog
		// does not carry over.
		m_documento.setProcessaFSRecibo(false, "");
		// Checks the limit with the movement type, client, tax codes, totals and taxable-person
		// key; a non-blank message opens the dialog and is shown at its top.
		String msg = FuncoesVerba.CheckLimiteFS(m_dbe, m_TipoMov, m_Cliente, iva1, iva2, iva3, iva4, iva5, iva6, m_documento.getTotDoc(), m_documento.getTotIva(), chave);
		if(msg.trim().length()>0) {
			m_dialog_FS = new Dialog(m_ctx);
			m_dialog_FS.setTitle("Controlo de Faturas Simplificadas");
			
			// Centrar e aumentar o título do dialog
			TextView tvTitle = (TextView) m_dialog_FS.findViewById(android.R.id.title);
			// The title view is looked up by the platform id and may be null, in which case the
			// styling is skipped.
			if (tvTitle != null)
			{
				tvTitle.setGravity(Gravity.CENTER);
				tvTitle.setTextSize(25.0f);
			}
			
			m_dialog_FS.setContentView(R.layout.frmfacturacli1_ins_fsalteratipo);
			
			// Large displays size the dialog with the factors 0.75 and 0.9, other displays with
			// 0.95 and 1.
			if(this.bigscr) {
			
				Funcoes.void_SizeDialog_Perc(m_ctx, m_dialog_FS, 0.75f, 0.9f);
			}
			else {
				
				Funcoes.void_SizeDialog_Perc(m_ctx, m_dialog_FS, 0.95f, 1f);
			}    
			
			m_vsbFS = (VerticalScrollView) m_dialog_FS.findViewById(R.id.frmFacturaCli1_Ins_FSAlteraTipo_vsb);
			m_vsbFS._setScrollableListviews(false);
			txtMsg_FS = (TextView) m_dialog_FS.findViewById(R.id.frmFacturaCli1_Ins_FSAlteraTipo_txtMsg);
			
			txtContribuinte_FS = (ETextBox) m_dialog_FS.findViewById(R.id.frmFacturaCli1_Ins_FSAlteraTipo_txtContribuinte);
			
			// The watcher is registered now but the fields it fills are looked up further down; it
			// first fires when the contributor is set from the main screen, after those lookups,
			// so this order must be kept.
			txtContribuinte_FS.addTextChangedListener(new TextWatcher() {
			     public void afterTextChanged(Editable s) {
			    	 if(!txtContribuinte_FS.isEnabled()) {
			    		 return;
			    	 }
			    	 // Acts only for a Diversos document client and a contributor other than
			    	 // 999999990: a stored client with that contributor fills the dialog, becomes
			    	 // CodCliFSUsar and locks the fields; when none is found the fields stay
			    	 // editable.
			    	 if(m_documento.getCliente().Diversos.equals("1") && !s.toString().equals("999999990")) {
					   		
					   	      DB_Empresa dbe = m_dbe;
						      // Procurar cliente por contribuinte
						      CTabClientes ctabCliente = new CTabClientes();
						      // Runs a database lookup on the UI thread at each text change.
						      boolean encontrado = ctabCliente.LoadFromContrib(dbe, s.toString());
						      if(encontrado) {
						    	  VibraSounds.Play_Fail(m_ctx);
							      Toast.makeText(m_dialog_FS.getContext(), "Foi encontrado um cliente com o contribuinte introduzido!\nNeste caso será este o cliente a utilizar.", Toast.LENGTH_LONG).show();
							      
							      txtDeferencia_FS.setText(ctabCliente.Deferencia);
							      txtNome_FS.setText(ctabCliente.Descricao);
							      txtMorada_FS.setText(ctabCliente.Morada);
							      txtLocal_FS.setText(ctabCliente.Local);
							      ctabPesqPostal_FS._setConteudo(dbe, ctabCliente.CodPost);
							      ctabPesqPais_FS._setConteudo(dbe, ctabCliente.Pais);
							      
							      CodCliFSUsar = ctabCliente.Codigo;
						      }
						      
				    	     txtContribuinte_FS.setEnabled(!encontrado);
				    	     txtDeferencia_FS.setEnabled(!encontrado);
				    	     txtNome_FS.setEnabled(!encontrado);
				    	     txtMorada_FS.setEnabled(!encontrado);
				    	     txtLocal_FS.setEnabled(!encontrado);
				    	     ctabPesqPostal_FS.setEnabled(!encontrado);
				    	     ctabPesqPais_FS.setEnabled(!encontrado);
					    }
			     }
			     public void beforeTextChanged(CharSequence s, int start,
			       int count, int after) {       
			     }
			     public void onTextChanged(CharSequence s, int start,
			       int before, int count) {
			     }
			});
			
			// Default client for the dialog; the watcher may replace it when the contributor is
			// set below.
			CodCliFSUsar = m_documento.getCliente().Codigo;
			
			
			txtDeferencia_FS = (ETextBox) m_dialog_FS.findViewById(R.id.frmFacturaCli1_Ins_FSAlteraTipo_txtDeferencia);
			txtNome_FS = (ETextBox) m_dialog_FS.findViewById(R.id.frmFacturaCli1_Ins_FSAlteraTipo_txtNome);
			txtMorada_FS = (ETextBox) m_dialog_FS.findViewById(R.id.frmFacturaCli1_Ins_FSAlteraTipo_txtMorada);
			txtLocal_FS = (ETextBox) m_dialog_FS.findViewById(R.id.frmFacturaCli1_Ins_FSAlteraTipo_txtLocal);
			ctabPesqPostal_FS = (CTabPesqPostal) m_dialog_FS.findViewById(R.id.frmFacturaCli1_Ins_FSAlteraTipo_ctabPesqPostal);
			ctabPesqPostal_FS._setDBEmpresa(m_dbe);
			ctabPesqPostal_FS._Init(m_ctx, false);
			ctabPesqPais_FS = (CTabPesqDefault) m_dialog_FS.findViewById(R.id.frmFacturaCli1_Ins_FSAlteraTipo_ctabPesqPais);
			ctabPesqPais_FS._setDBEmpresa(m_dbe);
			ctabPesqPais_FS._Init(m_ctx, "TabPais", "Paises", false);
			ctabPesqTipoMovVenda_FS = (CTabPesqTipoMov) m_dialog_FS.findViewById(R.id.frmFacturaCli1_Ins_FSAlteraTipo_ctabPesqTipoMovVenda);
			ctabPesqTipoMovVenda_FS._setDBEmpresa(m_dbe);
			ctabPesqTipoMovVenda_FS._Init(m_ctx, false);
			// The sale type list is limited to the two configured credit-sale codes and excludes
			// types classified "FS"; the first non-blank configured code is preselected.
			String additionalANDSQL = " and (TabTipoMov.Codigo='" + MainMod.config_ExportVendedores.VendaCredito + "' or TabTipoMov.Codigo='"+ MainMod.config_ExportVendedores.VendaCreditoB +"') and TabTipoMov.TipoMovClassifica<>'FS'";
			ctabPesqTipoMovVenda_FS._setAdditionalAndSQL(additionalANDSQL);
			if(MainMod.config_ExportVendedores.VendaCredito.trim().length()>0) {
				ctabPesqTipoMovVenda_FS._setConteudo(MainMod.config_ExportVendedores.VendaCredito);
			}else {
				if(MainMod.config_ExportVendedores.VendaCreditoB.trim().length()>0) {
					ctabPesqTipoMovVenda_FS._setConteudo(MainMod.config_ExportVendedores.VendaCreditoB);
				}
			}
			ctabPesqTipoMovRecibo_FS = (CTabPesqTipoMov) m_dialog_FS.findViewById(R.id.frmFacturaCli1_Ins_FSAlteraTipo_ctabPesqTipoMovRecibo);
			ctabPesqTipoMovRecibo_FS._setDBEmpresa(m_dbe);
			ctabPesqTipoMovRecibo_FS._Init(m_ctx, false);
			// The receipt type list uses the two configured receipt codes and is preselected the
			// same way.
			additionalANDSQL = " and TabTipoMov.Codigo='" + MainMod.config_ExportVendedores.CredCli + "' or TabTipoMov.Codigo='"+ MainMod.config_ExportVendedores.CredCliB +"'";
			ctabPesqTipoMovRecibo_FS._setAdditionalAndSQL(additionalANDSQL);
			if(MainMod.config_ExportVendedores.CredCli.trim().length()>0) {
				ctabPesqTipoMovRecibo_FS._setConteudo(MainMod.config_ExportVendedores.CredCli);
			}else {
				if(MainMod.config_ExportVendedores.CredCliB.trim().length()>0) {
					ctabPesqTipoMovRecibo_FS._setConteudo(MainMod.config_ExportVendedores.CredCliB);
				}
			}
			DB_Empresa dbe = m_dbe;
			
			txtMsg_FS.setText(msg);
			
			// Setting the contributor fires the watcher above; for a Diversos client this can load
			// a stored client and lock the fields.
			txtContribuinte_FS.setText(m_txtContribuinte.getText().toString());
			txtDeferencia_FS.setText(m_txtDeferencia.getText().toString());
			txtNome_FS.setText(m_txtNome.getText().toString());
			txtMorada_FS.setText(m_txtMorada.getText().toString());
			txtLocal_FS.setText(m_txtLocal.getText().toString());
			ctabPesqPostal_FS._setConteudo(dbe, m_ctabPesqCodPostal._getConteudo().Codigo);
			ctabPesqPais_FS._setConteudo(dbe, m_ctabPesqPais._getConteudo().Codigo);
			// For a regular client the dialog shows the client's data read-only.
			if(!m_documento.getCliente().Diversos.equals("1")) {
				txtContribuinte_FS.setEnabled(false);
				txtDeferencia_FS.setEnabled(false);
				txtNome_FS.setEnabled(false);
				txtMorada_FS.setEnabled(false);
				txtLocal_FS.setEnabled(false);
				ctabPesqPostal_FS.setEnabled(false);
				ctabPesqPais_FS.setEnabled(false);
			}
			butProcessar_FS = (EButton) m_dialog_FS.findViewById(R.id.frmFacturaCli1_Ins_FSAlteraTipo_butProcessar);
			butProcessar_FS._setAutoResizeImgs(false);
			butProcessar_FS.setOnClickListener(new View.OnClickListener()
			{
				// Checks run in order: country, contributor for that country, sale type, receipt
				// type; the first failure stops with a message.
				public void onClick(View v)
				{	
		    		if(ctabPesqPais_FS._getConteudo().Codigo.trim().length()==0) {
		    			VibraSounds.Play_Fail(m_ctx);
		    			new Alert(m_ctx).ShowInfoAlert("Atenção", "Tem que indicar o País!", "OK");
		    			return;
		    		}
					
		    		String erroContrib = FuncoesVerba.ValidaContribuinte(ctabPesqPais_FS._getConteudo().Codigo, txtContribuinte_FS.getText().toString());
					if(erroContrib.trim().length()>0) {
						VibraSounds.Play_Fail(m_ctx);
						new Alert(m_ctx).ShowInfoAlert("Atenção", erroContrib, "OK");
						return;
					}
		    		
		    		if(ctabPesqTipoMovVenda_FS._getConteudo().Codigo.trim().length()==0) {
		    			VibraSounds.Play_Fail(m_ctx);
		    			new Alert(m_ctx).ShowInfoAlert("Atenção", "Tem que indicar Tipo de Movimento para a Venda!", "OK");
		    			return;
		    		}
		    		if(ctabPesqTipoMovRecibo_FS._getConteudo().Codigo.trim().length()==0) {
		    			VibraSounds.Play_Fail(m_ctx);
		    			new Alert(m_ctx).ShowInfoAlert("Atenção", "Tem que indicar Tipo de Movimento para o Recebimento!", "OK");
		    			return;
		    		}
		    		// Marks the document for receipt processing before the client checks below; a
		    		// return after this point leaves the mark set until the next FechaDocumento0
		    		// call resets it.
		    		m_documento.setProcessaFSRecibo(true, ctabPesqTipoMovRecibo_FS._getConteudo().Codigo);
		    		
					// Diversos clients need a name; a missing address, locality or postal code
					// asks whether to fill "Desconhecido", and only "Sim" continues to the
					// conversion.
					if(m_documento.getCliente().Diversos.equals("1")) {
						// ===== Obrigatório SAF-T PT =====
						if(txtNome_FS.getText().toString().length()==0) {
			    			VibraSounds.Play_Fail(m_ctx);
			    			new Alert(m_ctx).ShowInfoAlert("Atenção", "Tem que indicar o Nome do Cliente!", "OK");
			    			return;
						}
						if(txtMorada_FS.getText().toString().trim().length()==0 || txtLocal_FS.getText().toString().trim().length()==0 || ctabPesqPostal_FS._getConteudo().Codigo.trim().length()==0) {
							Alert alert = new Alert(m_ctx);
				    		
				    		alert.Show2ButtonAlert("Atenção", "Não preencheu todos os campos relevantes para SAF-T PT!\nPreencher com 'Desconhecido'?", "Sim", "Não");
				    		
				    		alert.setOnRetAlertListener(new Alert.RetAlertListener()
				    		{
								public void RetAlert(final Context context,final int indexButtonPressed, String returnString,String sParamsString,String extraString)
								{
									if (indexButtonPressed == 1) {
										
										txtMorada_FS.setText("Desconhecido");
										txtLocal_FS.setText("Desconhecido");
										// The postal code is set back to the document client's
										// code rather than left blank.
										ctabPesqPostal_FS._setConteudo(m_dbe, m_documento.getCliente().CodPost);
										// ProcessaFS gets the document, the document client's code
										// and the dialog's values; onFinished with success copies
										// the dialog data into the document and goes on to
										// FechaDocumento, otherwise it shows the error and leaves
										// the dialog open.
										pfs = new ProcessaFS(m_documento, m_ctx, m_documento.getCliente().Codigo, txtContribuinte_FS.getText().toString(), txtDeferencia_FS.getText().toString(), txtNome_FS.getText().toString(), txtMorada_FS.getText().toString(), txtLocal_FS.getText().toString(), ctabPesqPostal_FS._getConteudo().Codigo, ctabPesqPais_FS._getConteudo().Codigo, ctabPesqTipoMovVenda_FS._getConteudo().Codigo, ctabPesqTipoMovRecibo_FS._getConteudo().Codigo);
										pfs.setOnFinishedListener(new ProcessaFS.onFinishedListener() {
											@Override
											public void onFinished(boolean sucesso, String erro) {
												if(sucesso) {
													setDadosClienteFS();
													FechaDocumento();
													return;
												}else {
													VibraSounds.Play_Fail(m_ctx);
									    			new Alert(m_ctx).ShowInfoAlert("Atenção", erro, "OK");
									    			return;
												}
											}
										});
										pfs.Processa();
										return;
									} else {
										return;
									}
								}
							});
				    		return;
				    	}
					}else {
						// A regular client must be in a situation that allows movements; Movimenta
						// 0 blocks with the situation's block note.
						CTabSituacao tabSituacao = new CTabSituacao();
				    	tabSituacao.LoadDB(m_dbe, m_documento.getCliente().Situacao);
					    if (tabSituacao.Movimenta==0)
					    {
					    	VibraSounds.Play_Fail(m_ctx);
					    	new Alert(m_ctx).ShowInfoAlert("Atenção", "Cliente Bloqueado!" + "\n" + tabSituacao.NotaBloqueio, "OK");
					    	return;
					    }
					}
			    	
					pfs = new ProcessaFS(m_documento, m_ctx, m_documento.getCliente().Codigo, txtContribuinte_FS.getText().toString(), txtDeferencia_FS.getText().toString(), txtNome_FS.getText().toString(), txtMorada_FS.getText().toString(), txtLocal_FS.getText().toString(), ctabPesqPostal_FS._getConteudo().Codigo, ctabPesqPais_FS._getConteudo().Codigo, ctabPesqTipoMovVenda_FS._getConteudo().Codigo, ctabPesqTipoMovRecibo_FS._getConteudo().Codigo);
					pfs.setOnFinishedListener(new ProcessaFS.onFinishedListener() {
						@Override
						public void onFinished(boolean sucesso, String erro) {
							if(sucesso) {
								setDadosClienteFS();
								FechaDocumento();
								return;
							}else {
								VibraSounds.Play_Fail(m_ctx);
				    			new Alert(m_ctx).ShowInfoAlert("Atenção", erro, "OK");
				    			return;
							}
						}
					});
					pfs.Processa();
					return;
				}
			});
			butCancelar_FS = (EButton) m_dialog_FS.findViewById(R.id.frmFacturaCli1_Ins_FSAlteraTipo_butCancelar);
			butCancelar_FS._setAutoResizeImgs(false);
			butCancelar_FS.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{	
					// Closing the dialog returns to the screen without closing the document.
					m_dialog_FS.dismiss();
					return;
				}
				});
			
			//Forcar o fecho do teclado ao abrir o dialog
			Funcoes.void_FechaTeclado(m_ctx, txtContribuinte_FS);
			// Shown after the keyboard is closed; the method ends here and the chain resumes from
			// onFinished.
			m_dialog_FS.show();
			return;
		}else {
			// No limit message, so the document goes on to the normal closing steps.
			FechaDocumento();
			return;
		}
		
	}

    // </editor-fold>

    private void setDadosClienteFS(){
        // Copies the dialog's reference, address, locality, postal code and country into the
        // document client; contributor and name are not copied here. The unloading data is then
        // rebuilt from the same address with location, street and door blanked.
        m_documento.getCliente().Deferencia = txtDeferencia_FS.getText().toString();

        m_documento.getCliente().Morada     = txtMorada_FS.getText().toString();
        m_documento.getCliente().Local      = txtLocal_FS.getText().toString();
        m_documento.getCliente().CodPost    = ctabPesqPostal_FS._getConteudo().Codigo;
        m_documento.getCliente().Pais       = ctabPesqPais_FS._getConteudo().Codigo;

        m_documento.getDadosTransp().Descarga_Localizacao   = "";
        m_documento.getDadosTransp().Descarga_CodPostal     = m_documento.getCliente().CodPost;
        m_documento.getDadosTransp().Descarga_Rua           = "";
        m_documento.getDadosTransp().Descarga_Policia       = "";
        m_documento.getDadosTransp().Descarga_Morada        = m_documento.getCliente().Morada;
        m_documento.getDadosTransp().Descarga_Localidade    = m_documento.getCliente().Local;
        m_documento.getDadosTransp().Descarga_Distrito      = ctabPesqPostal_FS._getConteudo().Distrito;
        m_documento.getDadosTransp().Descarga_Pais          = m_documento.getCliente().Pais;        

        // From here m_Cliente and the document share the client object, so
        // FechaDocumento_CheckRGPD reads the updated data.
        m_Cliente = m_documento.getCliente();

        // The exemption reasons are written again into the tax lines after the conversion.
        setMotivosIsencao2DOC();
    }

    /**
     * Validates the document date for its movement type. ValidaData returns a message prefixed
     * "exp" to block or "ex1" to ask; the first four characters, the prefix and the character
     * after it, are cut before the text is shown. Any other return goes on to the RGPD check.
     */
    private void FechaDocumento(){
        String          Ret;
        // Validar a data do documento para o tipo de movimento.
        Ret = CTabTipoMov.ValidaData(m_dbe, m_documento.getTipoMov().Codigo, m_documento.getData());
        if(Ret.startsWith("exp")){
            VibraSounds.Play_Fail(m_ctx);
            new Alert(m_ctx).ShowInfoAlert("Atenção!", Ret.substring(4), "OK");
            return;
        }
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
     * A regular client (Diversos "0") with RGPD 0 is asked for consent when ClassificaRGPD_FT is
     * 1; the chosen key from Lista_RGPD_Fichas is turned into an int and passed on with
     * PerguntaRGPD true, and Cancel stops the chain. Other clients go on with false and 0.
     */
    private void FechaDocumento_CheckRGPD(){
        if(m_Cliente.RGPD == 0 && m_Cliente.Diversos.equals("0") && MainMod.config_ParamGeral_Div.ClassificaRGPD_FT == 1){
            Alert alert = new Alert(m_ctx);
            alert.setOnRetAlertListener(new Alert.RetAlertListener() {
                @Override
                public void RetAlert(Context ctx, int AlertResult, String Tag, String Tipo, String Msg) {
                    if(AlertResult == 1){
                        FechaDocumento_FechaMesmo0(true, Integer.valueOf(Tag));
                    }
                }
            });
            alert.ShowSingleSelDialog("Autorização de tratamento de dados - RGPD", "Ok", "Cancelar", MainMod.Lista_RGPD_Fichas, "0");
        } else {
            FechaDocumento_FechaMesmo0(false, 0);
        }
    }

    private void FechaDocumento_FechaMesmo0(boolean PerguntaRGPD, int Cli_RGPD){
        // Movement types with AfectaCaixa "R+" first go through the Dlg_PagMBWAY payment; only a
        // DefaultOK answer stores the transaction ID and continues, any other answer stops without
        // closing.
        if(m_documento.getTipoMov().AfectaCaixa.equals("R+")){          // Perguntar pagamento por MBWAY:
            Dlg_PagMBWAY dlgmbway = new Dlg_PagMBWAY(m_ctx, "", m_documento.getTotDoc(), m_documento.getPagaComo());
            dlgmbway.setOnPagMBWAYAlertListener(new Dlg_PagMBWAY.onPagamentoMBWAYListener() {
                @Override
                public void onPagamentoMBWAY_Alert(boolean DefaultOK, String transactionID, String EstadoPT) {
                    Alert alert = new Alert(m_ctx);
                    if(DefaultOK){
                        m_documento.setM_MBWAY_transactionID(transactionID);

                        FechaDocumento_FechaMesmo(PerguntaRGPD, Cli_RGPD);
                    }
                }
            });
            dlgmbway.Processa();
        } else
            FechaDocumento_FechaMesmo(PerguntaRGPD, Cli_RGPD);
    }

    /**
     * Shows a progress dialog, registers the close listener, then calls FechaDoc. Each path that
     * ends the screen closes the database, sets RESULT_OK with NumGerado, TipoGerado and
     * AnoGerado, and finishes.
     */
    private void FechaDocumento_FechaMesmo(boolean PerguntaRGPD, int Cli_RGPD){
        m_dialog = ProgressDialog.show(m_ctx, "Fechando Documento!", "", true);
        m_documento.setOnDocCloseListener(new Doc.onDocCloseListener() {
            @Override
            public void onDocClose(boolean Fechou, boolean _clicked_OK, final String NumGerado, String UltErro) {
                // A call with Fechou false only updates the progress text with UltErro; Fechou
                // true with _clicked_OK false shows the document's last error and keeps the screen
                // open.
                if(Fechou){
                    if(_clicked_OK){
                        // When the movement type may not be printed the result carries NaoImprime
                        // 1 and the screen closes without printing.
                        if(!MainMod.PodeImprimirDoc(m_ctx, m_documento.getTipoMov(), false)){
                                m_dialog.dismiss();

                                Intent intent = new Intent();
                                Bundle bundle = new Bundle();
                                bundle.putString("NumGerado",  NumGerado);
                                bundle.putString("TipoGerado", m_documento.getTipoMov().Codigo);
                                // AnoGerado is the first four characters of the AMD date, which is
                                // its year.
                                bundle.putString("AnoGerado",  m_documento.getData().substring(0, 4));
                                bundle.putInt("NaoImprime",     1);
                                intent.putExtras(bundle);
                                FuncoesDB.DbEmp_Close(m_dbe);
                                setResult(RESULT_OK, intent);
                                finish();
                                return;
                        }
                            // Types with AbreCaixa "1" open the cash drawer on the printer stored
                            // in the "zprinter" setting.
                            if(m_documento.getTipoMov().AbreCaixa.equals("1")){
                                BluetoothPrinter.OpenCaixa(m_ctx, SaveSettings.getStringSetting(m_ctx, "zprinter", ""), MainMod.config_PrinterModel);
                            }
                            // config_ImpFatura 1 means print; any other value takes the no-print
                            // branch at the end.
                            if(1 == MainMod.config_ImpFatura)    {
                                m_dialog.setMessage("Iniciando Impressão!");                           // <editor-fold defaultstate="collapsed" desc=" ---- PDF  --- ">
                                // With the PDF model nothing is printed here: the result carries
                                // NaoImprime 0 and the receipt number, type and year when all
                                // three are set, or three empty strings otherwise.
                                if(MainMod.config_PrinterModel == BluetoothPrinter.modPDFDocument){
                                        m_dialog.dismiss();

                                        Intent intent = new Intent();
                                        Bundle bundle = new Bundle();
                                        bundle.putString("NumGerado",  NumGerado);
                                        bundle.putString("TipoGerado", m_documento.getTipoMov().Codigo);
                                        bundle.putString("AnoGerado",  m_documento.getData().substring(0, 4));
                                        bundle.putInt("NaoImprime", 0);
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
                                    // Bluetooth printing reuses the progress dialog and ends the
                                    // screen in onImprimiu; the receipt type, number and year are
                                    // passed along with the invoice. With Bluetooth off,
                                    // TostaBluetooth is called and the screen stays open.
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
     * Returns Erro(-1, message) for the first group that fails, or Erro(0, "") when all pass.
     * Groups run in order: entity type for the movement, client fields, document date, tax-change
     * notice, exemption reasons and payments, transport dates and times, then loading and
     * unloading addresses.
     */
    private Erro VerificaCamposPreenchidos(){
        RetDiversos Ret;
        String           ret = "";

        Ret = FuncoesVerba.TipoEntidade_TipoMov(m_ctx, "C", m_Cliente.Codigo, m_TipoMov.Codigo);
        if(Ret.boolResult == false) return new Erro(-1, Ret.retMsg);

        // Only the first missing client field is reported. Its message is not returned yet: a
        // failed date check below returns first, and the tax-change notice or an exemption message
        // can replace it.
        if(m_documento.getData().trim().length() == 0)                                         ret = "Não preencheu a data do documento!";
        else if(m_documento.getCliente().Contribuinte.trim().length() == 0)                    ret = "Não preencheu o contribuinte!";
        else if(m_documento.getCliente().Pais.trim().length() == 0)                            ret = "Não preencheu o país!";
        else if(m_documento.getCliente().Descricao.trim().length() == 0)                       ret = "Não preencheu o nome do cliente!";
        else if(m_documento.getCliente().CodPost.trim().length() == 0)                         ret = "Não preencheu o código postal do cliente!";
        else if(MainMod.config_ParamGeral.Retalhista==1 && m_TipoMov.Mov_PedeSujPass &&
           m_eselSujPassivo._getChave().equals("-1"))                                          ret = "Tem que indicar se o cliente é ou não sujeito passivo de IVA!";

        // A failing date check returns at once, ahead of any message gathered above.
        Ret = FuncoesVerba.VerDatas(m_documento.getData());
        if(Ret.boolResult == false) return new Erro(-1, Ret.retMsg);
                                                    // When DataAltIva is set and the document date is on
                                                    // or after it, compared as text, the tax-change
                                                    // message replaces whatever ret held and blocks
                                                    // closing.
                                                    if(m_documento.getData().compareTo(MainMod.config_ExportVendedores.DataAltIva) >= 0 &&
                                                       MainMod.config_ExportVendedores.DataAltIva.trim().length() > 0){
                                                       ret = MainMod.getMsgIvaAlteracoes();
                                                    }
        // Motivos de isenção de IVA.
        if(m_loMotivosIsencao.getVisibility() == View.VISIBLE){
            // A visible row with no reason replaces ret with the missing-reason message; a chosen
            // reason that fails validation is appended on a new line unless ret already contains
            // it. Rows 2 to 6 repeat this.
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

        // Movement types whose AfectaCli does not start with "D" need at least one payment method.
        if(!m_documento.getTipoMov().AfectaCli.startsWith("D") &&
           m_ctabPagaComoSel._getSelecionados().size() == 0)                                   ret = "Não selecionou a(s) forma(s) de pagamento!";
        if(ret.trim().length() > 0) return new Erro(-1, ret);

        // ..........................................................................................................................................//
        // Validação dos dados de transporte.                                                                                                       //
        if(m_documento.getDadosTransp().Data_Inicio.trim().length() == 0)                          ret = "Data de início do transporte não definida !";
        else if(m_documento.getDadosTransp().Hora_Inicio.trim().length() == 0)                     ret = "Hora de início do transporte não definida !";
        // Start date and hour of transport are required for every document, whether or not the
        // transport section is shown.
        if(ret.trim().length() > 0) return new Erro(-1, ret);
        // End date and end hour must be both set or both empty.
        if(m_documento.getDadosTransp().Data_Fim.trim().length() == 0 &&
           m_documento.getDadosTransp().Hora_Fim.trim().length()  > 0)                             ret = "Data de fim do transporte não definida !";
        if(m_documento.getDadosTransp().Data_Fim.trim().length() > 0  &&
           m_documento.getDadosTransp().Hora_Fim.trim().length() == 0)                             ret = "Hora de fim do transporte não definida !";
        if(ret.trim().length() > 0) return new Erro(-1, ret);

        // Start and end are compared as joined date and hour text, which relies on year-month-day
        // dates and HH:MM hours sorting like time: on the same date, start 09:00 and end 08:00
        // compare greater and are refused.
        if(m_documento.getDadosTransp().Data_Fim.trim().length() > 0  &&
           m_documento.getDadosTransp().Hora_Fim.trim().length() > 0  &&
           (m_documento.getDadosTransp().Data_Inicio.trim() + m_documento.getDadosTransp().Hora_Inicio.trim()).compareTo(m_documento.getDadosTransp().Data_Fim.trim() + m_documento.getDadosTransp().Hora_Fim.trim()) > 0)       ret = "Data e hora final não pode ser inferior a inicial!";
        if(ret.trim().length() > 0) return new Erro(-1, ret);

        // Loading and unloading each need postal code, address, locality and country; only the
        // first missing one is reported.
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

	/**
	 * Reloads the billing fields for a contributor typed on a Diversos document, either from a
	 * stored client with that contributor, offering to move the document to that client, or from
	 * the latest movement with that contributor.
	 */
	class CarregaDadosUltMov extends AsyncTask<Void,Void,Void>
	{
		String mcontribuinte;
		String mdeferencia;
		String mnomecli;
		String mmorada;
		String mlocal;
		String mcodpost;
		String mpais;
		String msujpassivo;
		/**
		 * Code of the stored client found in doInBackground; transfmov becomes true when one was
		 * found.
		 */
		String newcliente;

		boolean transfmov = false;
		boolean mtransferecliente;

		/**
		 * The task cancels itself unless the checkbox is checked, the loaded client is Diversos
		 * "1" and a contributor is typed; a cancelled task does not reach onPostExecute.
		 */
		@Override
		protected void onPreExecute() {
			if (m_chkCarregaDadosUltMov.isChecked() == false)
			{
				cancel(true);
				return;
			}

			if (m_Cliente.Diversos.equals("1") == false)
			{
				cancel(true);
				return;
			}

			mcontribuinte = m_txtContribuinte.getText().toString();

			if (mcontribuinte.trim().length() == 0)
			{
				cancel(true);
				return;
			}

			super.onPreExecute();
		}

		/**
		 * Runs the queries off the UI thread and only stores results in fields; the screen is
		 * changed in onPostExecute. When the contributor is still the loaded client's own and no
		 * stored client matches, nothing is loaded.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			try
			{
				String sqlcli = "";
				ArrayList<String> arrcli = new ArrayList<String>();

				arrcli.add(mcontribuinte);

				//procurar ficha de cliente
				sqlcli = "Select Codigo,Descricao,Diversos from Clientes Where Contribuinte=? ";

				String xdiversos = "";
				String xcodigocli = "";

				// First looks for a client record with exactly this contributor; only the first
				// row is read.
				Cursor mcliente = m_dbe.Database().rawQuery(sqlcli, Funcoes.stringarray_ArrayList2Array(arrcli));
				if (mcliente!=null)
				{
					if (mcliente.moveToFirst())
					{
						xdiversos = FuncoesDB.ci(mcliente, "Diversos")+"";
						xcodigocli = FuncoesDB.cs(mcliente, "Codigo");
					}
					mcliente.close();
				}

				//uma ficha de diversos nao serve para transferir
				if (xdiversos.equals("1"))
				{
					// A Diversos match counts as no match.
					xcodigocli = "";
				}

				if (xcodigocli.trim().length() == 0)
				{
					// Without a usable client the newest movement for that contributor supplies
					// the data, if one exists.
					if (m_Cliente.Contribuinte.equals(mcontribuinte)==false)
					{
						//Procurar ultimos dados do contribuinte
						sqlcli = "Select Contribuinte,Deferencia,Descricao,Morada,Local,CodPostal,Pais, SujeitoPassivo" +
								" from MovCliente where Contribuinte=? Order by Data DESC Limit 1";
						Cursor movcliente = m_dbe.Database().rawQuery(sqlcli, Funcoes.stringarray_ArrayList2Array(arrcli));
						if (movcliente!=null)
						{
							if (movcliente.moveToFirst())
							{
								mcontribuinte = FuncoesDB.cs(movcliente, "Contribuinte");
								mdeferencia = FuncoesDB.cs(movcliente, "Deferencia");
								mnomecli = FuncoesDB.cs(movcliente, "Descricao");
								mmorada = FuncoesDB.cs(movcliente, "Morada");
								mlocal = FuncoesDB.cs(movcliente, "Local");
								mcodpost = FuncoesDB.cs(movcliente, "CodPostal");
								mpais = FuncoesDB.cs(movcliente, "Pais");
								msujpassivo = FuncoesDB.cs(movcliente, "SujeitoPassivo");
							}
							movcliente.close();
						}
					}
				}
				else {
					// A usable client was found: its code is kept for the transfer question and
					// its own record supplies the data.
					transfmov = true;
					newcliente = xcodigocli;

					ArrayList<String> arrcodigo = new ArrayList<String>();
					arrcodigo.add(xcodigocli);

					sqlcli = "Select Contribuinte, Pais, Deferencia, Descricao, Morada, Local, CodPost, Pais, SujeitoPassivo  From Clientes Where Codigo=? ";
					Cursor cli = m_dbe.Database().rawQuery(sqlcli, Funcoes.stringarray_ArrayList2Array(arrcodigo));

					if (cli!=null)
					{
						if (cli.moveToFirst())
						{
							mcontribuinte = FuncoesDB.cs(cli, "Contribuinte");
							mdeferencia = FuncoesDB.cs(cli, "Deferencia");
							mnomecli = FuncoesDB.cs(cli, "Descricao");
							mmorada = FuncoesDB.cs(cli, "Morada");
							mlocal = FuncoesDB.cs(cli, "Local");
							mcodpost = FuncoesDB.cs(cli, "CodPost");
							mpais = FuncoesDB.cs(cli, "Pais");
							msujpassivo = FuncoesDB.cs(cli, "SujeitoPassivo");
						}
						cli.close();
					}
				}

			}
			catch (Exception erro)
			{
				// Any error is logged and leaves the fields as far as they had been read.
				Log.e("CarregaDadosUltMov", erro.getMessage());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The checkbox is read again, since it can change while the task runs.
			if (m_chkCarregaDadosUltMov.isChecked())
			{
				if (transfmov)
				{
					Alert alerta = new Alert(m_ctx);
					alerta.Show2ButtonAlert("Fatura\u00e7\u00e3o de Clientes",
											"Foi encontrado um cliente com o contribuinte introduzido.\n" +
											"\u00c9 poss\u00edvel transferir os lan\u00e7amentos para essa ficha de cliente.\n\n" +
											"Pretende transferir os lan\u00e7amentos?", "Sim", "N\u00e3o");

					alerta.setOnRetAlertListener(new Alert.RetAlertListener() {
						@Override
						public void RetAlert(Context ctx, int BtnPressed, String valorEdit1, String valorEdit2, String opcaoSelect) {
							// Button 1 ("Sim") reloads m_Cliente with the found code and, when
							// that load succeeds, changes the document's client; the fields below
							// are filled without waiting for this answer.
							mtransferecliente = BtnPressed == 1;
							if (mtransferecliente)
							{
								if (m_Cliente.LoadDB(m_dbe, newcliente))
								{
									m_documento.ChangeClienteTipo(m_ctx,m_Cliente,m_TipoMov);
								}
							}
						}
					});
				}

                DB_Empresa dbe =m_dbe;

				// When no row was found, the other fields stay null and the screen fields are
				// left as they are.
				if (mnomecli != null)
				{
				m_txtContribuinte.setText(mcontribuinte);
				m_txtDeferencia.setText(mdeferencia);
				m_txtLocal.setText(mlocal);
				m_txtMorada.setText(mmorada);
				m_txtNome.setText(mnomecli);
				m_eselSujPassivo._setChave(msujpassivo);

                m_ctabPesqCodPostal._setConteudo(dbe,mcodpost);
                m_ctabPesqPais._setConteudo(dbe,mpais);
				}

			}

			super.onPostExecute(result);
		}
	}

	/**
	 * Searches previous movements and client records for taxpayers matching the typed contributor,
	 * search name and country, and lists at most ten distinct rows.
	 */
	class LoadContribuintes extends AsyncTask<Void, Void, Void>
        {

            ProgressDialog pgdialog;
            /**
             * Number of rows added; exactly 10 means the row limit was reached.
             */
            int conta = 0;
            StringBuilder sql;
            ArrayList<String> args;

            @Override
            protected void onPreExecute() {

               	m_lvwContribuintes._clearRecords();

                pgdialog = ProgressDialog.show(m_ctx, "Aguarde por Favor!", "Carregando Contribuintes ", true);

                String xpais = m_ctabPesqPais._getConteudo().Codigo;
                String xnumfiscal = m_txtContribuinte.getText().toString();
                String xnome = m_txtNomePesquisa.getText().toString();

                // At least three characters are needed in the contributor or in the search name;
                // otherwise the task cancels with an empty list.
                if (xnumfiscal.trim().length()<3)
                {
                    if (xnome.trim().length()<3) {
						m_lvwContribuintes._clearRecords();
                        pgdialog.dismiss();
                        cancel(true);
                        return;
                    }

                }

                // For "PT" with contributor 999999990 and no name the list is cleared here; the
                // search below still runs.
                if (xpais.trim().equals("PT"))
                {
					if (xnumfiscal.trim().equals("999999990"))
					{
						if (xnome.trim().length()==0)
						{
							//Fatura\u00e7\u00e3o a consumidor final
							// limpar lista de cliente
							m_lvwContribuintes._clearRecords();
						}
					}

                }

                //Nos espa\u00e7os colocamos %
                if (xnome.trim().length() > 0) xnome = xnome.replace(" ", "%");

                // One search at a time: a second one cancels itself while m_isLoading is true.
                if (m_isLoading) {
                    pgdialog.dismiss();
                    cancel(true);
                    return;
                }

                m_isLoading = true;

                sql = new StringBuilder();
                args = new ArrayList<String>();

                // The first half lists distinct movement data, taking the name from the newest
                // movement with the same country and contributor. Spaces in the name were turned
                // into %, so "ana silva" is searched as "%ana%silva%".
                sql.append("Select distinct MovCliente.Pais as Pais,MovCliente.Contribuinte as Contribuinte, MovCliente.Morada as Morada,MovCliente.Local as Local ,MovCliente.Deferencia as Deferencia ,MovCliente.CodPostal as CodPost,");

                sql.append(" (Select mv.Descricao from MovCliente as mv Where mv.Pais=MovCliente.Pais and mv.Contribuinte=MovCliente.Contribuinte order by mv.Data desc Limit 1) as Descricao");

                sql.append(" From MovCliente");

                sql.append(" Where MovCliente.NumRegisto>0 ");

                // Filters are appended together with their arguments so the argument list follows
                // the placeholders: country, contributor, name for each half. Contributor
                // 999999990 adds no contributor filter.
                if (xpais.trim().length() > 0) {
                    sql.append(" and MovCliente.Pais=?");
                    args.add(xpais);
                }
                if (xnumfiscal.trim().length() > 0) {
					if (xnumfiscal.trim().equals("999999990")==false) {
						sql.append(" and MovCliente.Contribuinte Like ?");
						args.add("%" + xnumfiscal + "%");
					}
                }
                if (xnome.trim().length() > 0) {
                    sql.append(" and MovCliente.Descricao Like ?");
                    args.add("%" + xnome + "%");
                }
                // UNION also removes rows that are identical in both halves.
                sql.append(" Union ");

                sql.append(" Select distinct Clientes.[Pais] as Pais,Clientes.[Contribuinte] as Contribuinte, Clientes.Morada as Morada,Clientes.Local as Local,Clientes.deferencia as Deferencia,Clientes.CodPost as CodPost,");

                // For client records the name is the record's own description when it has no
                // movements, otherwise the newest movement's description for its country and
                // contributor.
                sql.append(" (Case (Select Count(NumRegisto) from MovCliente  Where MovCliente.Codigo = Clientes.Codigo)");
                sql.append(" When 0 Then Clientes.Descricao");
                sql.append(" Else (Select Mv.Descricao from MovCliente as Mv  Where Mv.Pais = Clientes.Pais and Mv.Contribuinte = Clientes.Contribuinte Order By Mv.Data Desc Limit 1)");
                sql.append(" End) as Descricao");

                sql.append(" From Clientes");
                sql.append(" Where Clientes.NumRegisto>0 ");

                if (xpais.trim().length() > 0) {
                    sql.append(" and Clientes.Pais=?");
                    args.add(xpais);
                }
                if (xnumfiscal.trim().length() > 0) {
					if (xnumfiscal.trim().equals("999999990")==false) {
						sql.append(" and Clientes.Contribuinte Like ?");
						args.add("%" + xnumfiscal + "%");
					}
                }

                if (xnome.trim().length() > 0) {
                    sql.append(" and ");
                    sql.append(" (Case (Select Count(NumRegisto) from MovCliente Where MovCliente.Codigo = Clientes.Codigo) ");
                    sql.append(" When 0 Then Clientes.Descricao ");
                    sql.append(" Else (Select Mv.Descricao from MovCliente as Mv  Where Mv.Pais = Clientes.Pais and Mv.Contribuinte = Clientes.Contribuinte Order By Mv.Data Desc Limit 1)");
                    sql.append(" End) Like ?");
                    args.add("%" + xnome.trim() + "%");
                }

                // Results are ordered by country and contributor and capped at ten rows.
                sql.append(" Order By Pais, Contribuinte Limit 10");

                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... params) {
                Cursor movcliente;

                try {
                    // Adds one list row per result without notifying the adapter; onPostExecute
                    // refreshes it once. An exception ends the loop and keeps the rows added so
                    // far.
                    movcliente = m_dbe.Database().rawQuery(sql.toString(), Funcoes.stringarray_ArrayList2Array(args));

                    if (movcliente != null) {
                        while (movcliente.moveToNext()) {
                            if (m_stopLoad) break;
                            conta++;

                            int row = m_lvwContribuintes._addItem(false);
                            m_lvwContribuintes._setColumnValue(row, "Contribuinte", movcliente.getString(movcliente.getColumnIndex("Contribuinte")), false);
                            m_lvwContribuintes._setColumnValue(row, "Nome", movcliente.getString(movcliente.getColumnIndex("Descricao")), false);
                            m_lvwContribuintes._setColumnValue(row, "Morada", movcliente.getString(movcliente.getColumnIndex("Morada")), false);
                            m_lvwContribuintes._setColumnValue(row, "Local", movcliente.getString(movcliente.getColumnIndex("Local")), false);
                            m_lvwContribuintes._setColumnValue(row, "CodPost", movcliente.getString(movcliente.getColumnIndex("CodPost")), false);
                            m_lvwContribuintes._setColumnValue(row, "Pais", movcliente.getString(movcliente.getColumnIndex("Pais")), false);
                            m_lvwContribuintes._setColumnValue(row, "Deferencia", movcliente.getString(movcliente.getColumnIndex("Deferencia")), false);

                        }

                        movcliente.close();
                    }
                } catch (Exception erro) {

                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {

               	m_lvwContribuintes._notifyAdapter();
              	m_lvwContribuintes._setHeightBasedOnNumRecords();
                pgdialog.dismiss();

                // The notice is shown once per screen, on the first search that fills all ten
                // rows.
                if (conta == 10) {
                    if (m_msg10registos == false) {
                        Alert alerta = new Alert(m_ctx);
                        alerta.ShowInfoAlert("Aten\u00e7\u00e3o", "Foram apenas carregado 10 resultados na lista.\n" +
                                "Caso o que pretenda n\u00e3o esteja na lista, refine a pesquisa por favor!\n" +
                                "Esta mensagem n\u00e3o sera mais apresentada nesta sess\u00e3o de fecho deste documento.", "OK");
                        m_msg10registos = true;
                    }

                }

				// Cleared only here; the task's own early cancels happen before it is set or while
				// another task holds it.
				m_isLoading = false;

                super.onPostExecute(result);
            }
        }

	/**
	 * Fills the combo passed as its only parameter with the distinct plates found in movements, in
	 * sorted order; an error leaves the combo with the plates added so far.
	 */
	class CarregaMatriculas extends AsyncTask<ECombo, Void, Void>
	{
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}

		@Override
		protected Void doInBackground(ECombo... params) {

			DB_Empresa dbe = m_dbe;

			Cursor cx;
			try {
				cx = dbe.Database().rawQuery("Select Distinct Matricula from MovCliente Order By Matricula", null);

				if (cx != null) {
					while (cx.moveToNext()) {
                        String matricula = FuncoesDB.cs(cx, "Matricula");
						// Each plate is both the key and the text of its combo item.
						params[0]._addItem(matricula, matricula);
					}
					cx.close();
				}

			} catch (Exception erro) {

			}
			return null;
		}
	}

}
