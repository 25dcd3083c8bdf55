package pt.elsif.avvendedor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

public class frmEncomendas1_Ins_Fecha extends Activity{
	
	/**
	 * Document total from the launch extras; passed to the payment selector in onCreate.
	 */
	double m_totaldoc;
	String	m_scliente,
			m_stipo,
			m_snumero,
			m_sdata,
			m_shora;
	Context m_ctx;
	/**
	 * m_msg10registos keeps the ten-result warning of LoadContribuintes to one showing per screen;
	 * m_isLoading blocks a second contributor search while one runs; m_stopLoad is tested on each
	 * row of that search; bigscr picks the tablet layout.
	 */
	boolean m_msg10registos=false,m_isLoading=false,m_stopLoad=false,bigscr;
	double m_valordesc,m_valoriliq;

	DB_Empresa m_dbe;
	Doc m_documento;
	CTabTipoMov m_TipoMov;
	CTabClientes m_Cliente;
	Edata	m_dataencerramento,m_edatData_Inicio,m_edatData_Fim,m_edatData_EntregaEnc,
			m_edatData_Entrega,m_edatData_Recepcao;
	Ehora m_ehorHora_Inicio,m_ehorHora_Fim,m_ehorHora_EntregaEnc;

	TextView m_lblTipo,m_lblDescTipo;
	ETextBox 	m_txtNumero,m_txtObsInterna,m_txtObsGeral,m_txtContribuinte,m_txtNomePesquisa,
				m_txtDeferencia,m_txtTelefone,m_txtTelemovel,m_txtNome,
				m_txtMorada,m_txtLocal,m_txtCarga_ArmazemDescricao,m_txtCarga_Localizacao,
				m_txtCarga_EntregaID,m_txtCarga_Rua, m_txtCarga_Policia,m_txtCarga_Morada,
				m_txtCarga_Localidade,m_txtCarga_Distrito,m_txtDescarga_ArmazemDescricao,
				m_txtDescarga_Localizacao, m_txtDescarga_Rua,m_txtDescarga_Policia,
				m_txtDescarga_Morada,m_txtDescarga_Localidade,m_txtDescarga_Distrito,
				m_txtDescarga_EntregaID,m_txtCodigoMotivo1,m_txtCodigoMotivo2,
				m_txtCodigoMotivo3, m_txtCodigoMotivo4,m_txtCodigoMotivo5,m_txtCodigoMotivo6;
	ECombo 	m_cmbCarga_Matricula,m_cmbFuncionario;
	CTabFormasPagSel m_ctabPagaComoSel;
	CTabPesqCAE cTabPesqCAE;
	CTabPesqPostal m_ctabPesqCodPostal,m_ctabCarga_CodPostal,m_ctabDescarga_CodPostal;
	CTabPesqDefault m_ctabPesqPais,m_ctabCarga_Pais,m_ctabDescarga_Pais,m_ctabCarga_Expedicao;
	EButton m_butSelecionar,m_butContinuar,m_butCancelar,m_butInverter,m_butCopiarDadosCliente2Descarga;
	ImageButton m_butPesqObsGeral,m_butPesqContribs;
	ECheckBox m_chkCarregaDadosUltMov, m_chkVisualizarDadosTransporte;
	ProgressDialog m_dialog;
	VerticalScrollView m_vsbMain;
	ListViewManager m_lvwContribuintes;
	LinearLayout m_loDadosTransporte,m_loMotivosIsencao,loCae;
	CTabPesqMotivosIseIva m_ctabPesqMotivo1,m_ctabPesqMotivo2,m_ctabPesqMotivo3,
						  m_ctabPesqMotivo4,m_ctabPesqMotivo5,m_ctabPesqMotivo6;
	CTabPesqClientesMoradas m_ctabPesqClientesMoradas_Fact,m_ctabPesqClientesMoradas_Descarga;
	/**
	 * Set just before Doc.FechaDoc is called and cleared only when the upload fails, so the
	 * Continue button does nothing while a close is in progress.
	 */
	private boolean m_isFechandoDoc = false;

	/**
	 * Closes the shared company database each time the screen leaves the foreground, so nothing
	 * keeps it open while another screen runs.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		FuncoesDB.DbEmp_Close(m_dbe);
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		FuncoesDB.DbEmp_Close(m_dbe);
	}
	/**
	 * Builds the intent that opens this screen; the bundle keys must match the containsKey reads
	 * in onCreate, e.g. NumDocOrig goes under "Numero" and HoraEnc under "Hora".
	 */
	public static Intent GetBaseIntent(Context ctx,String Cliente,String Tipo,String NumDocOrig,String Data,
										String HoraEnc, double TotalDoc,double ValorIliq,double ValorDesc){
		Intent i=new Intent(ctx,frmEncomendas1_Ins_Fecha.class);
    	Bundle params=new Bundle();
    	params.putString("Cliente",Cliente);
    	params.putString("Tipo",Tipo);
    	params.putString("Numero",NumDocOrig);
    	params.putString("Data",Data);
    	params.putString("Hora",HoraEnc);
		params.putDouble("TotalDoc",TotalDoc);
		params.putDouble("ValorIliq",ValorIliq);
		params.putDouble("ValorDesc",ValorDesc);
    	i.putExtras(params);
		return i;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_ctx=this;
		m_dbe=new DB_Empresa(m_ctx,MainMod.DB_EmpresaName);
		// Both layouts are read with the same view ids below, so any id added to one layout must
		// be added to the other as well.
		bigscr=Funcoes.boolean_IsBigDisplay();
		if (bigscr)
			setContentView(R.layout.frmencomendas1_ins_fecha_tab);
		else
			setContentView(R.layout.frmencomendas1_ins_fecha);
		// When extras are missing, the string fields stay null and the totals stay 0.
		final Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("Cliente"))
				m_scliente = extras.getString("Cliente");
			if (extras.containsKey("Tipo"))
				m_stipo = extras.getString("Tipo");
			if (extras.containsKey("Numero"))
				m_snumero = extras.getString("Numero");
			if (extras.containsKey("Data"))
				m_sdata = extras.getString("Data");
			if (extras.containsKey("Hora"))
				m_shora = extras.getString("Hora");
			if (extras.containsKey("TotalDoc"))
				m_totaldoc = extras.getDouble("TotalDoc");
			if (extras.containsKey("ValorDesc"))
				m_valordesc = extras.getDouble("ValorDesc");
			if (extras.containsKey("ValorIliq"))
				m_valoriliq = extras.getDouble("ValorIliq");
		}
		// The database must be open before the movement type and client lookups just below, and
		// before any selector is given m_dbe.
		m_dbe.open();
		m_TipoMov=new CTabTipoMov();
		// The movement type is loaded for the given type code and date; its PedeDadosTransp,
		// Mov_PodeMexerNumero, Mov_ProxNumero and Descricao drive parts of the form further down.
		m_TipoMov.LoadDBForMov(m_dbe, m_stipo,m_sdata);
		m_Cliente=new CTabClientes();
		m_Cliente.LoadDB(m_dbe, m_scliente);
		m_loMotivosIsencao=(LinearLayout)findViewById(R.id.frmEncomendas1_Ins_Fecha_loMotivosIsencao);
		m_txtCodigoMotivo1=(ETextBox)findViewById(R.id.frmEncomendas1_Ins_Fecha_txtCodIva1Motivo1);
		m_txtCodigoMotivo2=(ETextBox)findViewById(R.id.frmEncomendas1_Ins_Fecha_txtCodIva1Motivo2);
		m_txtCodigoMotivo3=(ETextBox)findViewById(R.id.frmEncomendas1_Ins_Fecha_txtCodIva1Motivo3);
		m_txtCodigoMotivo4=(ETextBox)findViewById(R.id.frmEncomendas1_Ins_Fecha_txtCodIva1Motivo4);
		m_txtCodigoMotivo5=(ETextBox)findViewById(R.id.frmEncomendas1_Ins_Fecha_txtCodIva1Motivo5);
		m_txtCodigoMotivo6=(ETextBox)findViewById(R.id.frmEncomendas1_Ins_Fecha_txtCodIva1Motivo6);
		// Each of the six VAT exemption selectors receives the database before _Init;
		// MostraEscondeMotivoIseIva later maps VAT rows 1 to 6 onto these selectors and their code
		// fields.
		m_ctabPesqMotivo1=(CTabPesqMotivosIseIva)findViewById(R.id.frmEncomendas1_Ins_Fecha_ctabPesqMotivo1);
		m_ctabPesqMotivo1._setDBEmpresa(m_dbe);
		m_ctabPesqMotivo1._Init(m_ctx, false);
		m_ctabPesqMotivo2=(CTabPesqMotivosIseIva)findViewById(R.id.frmEncomendas1_Ins_Fecha_ctabPesqMotivo2);
		m_ctabPesqMotivo2._setDBEmpresa(m_dbe);
		m_ctabPesqMotivo2._Init(m_ctx, false);
		m_ctabPesqMotivo3=(CTabPesqMotivosIseIva)findViewById(R.id.frmEncomendas1_Ins_Fecha_ctabPesqMotivo3);
		m_ctabPesqMotivo3._setDBEmpresa(m_dbe);
		m_ctabPesqMotivo3._Init(m_ctx, false);
		m_ctabPesqMotivo4=(CTabPesqMotivosIseIva)findViewById(R.id.frmEncomendas1_Ins_Fecha_ctabPesqMotivo4);
		m_ctabPesqMotivo4._setDBEmpresa(m_dbe);
		m_ctabPesqMotivo4._Init(m_ctx, false);
		m_ctabPesqMotivo5=(CTabPesqMotivosIseIva)findViewById(R.id.frmEncomendas1_Ins_Fecha_ctabPesqMotivo5);
		m_ctabPesqMotivo5._setDBEmpresa(m_dbe);
		m_ctabPesqMotivo5._Init(m_ctx, false);
		m_ctabPesqMotivo6=(CTabPesqMotivosIseIva)findViewById(R.id.frmEncomendas1_Ins_Fecha_ctabPesqMotivo6);
		m_ctabPesqMotivo6._setDBEmpresa(m_dbe);
		m_ctabPesqMotivo6._Init(m_ctx, false);
		m_dataencerramento=(Edata)findViewById(R.id.frmEncomendas1_Ins_Fecha_edatDataEncerramento);
		m_lblTipo=(TextView)findViewById(R.id.frmEncomendas1_Ins_Fecha_lblTipo);
		m_lblDescTipo=(TextView)findViewById(R.id.frmEncomendas1_Ins_Fecha_lblDescTipo);
		m_txtNumero=(ETextBox)findViewById(R.id.frmEncomendas1_Ins_Fecha_txtNumero);
		m_ctabPagaComoSel=(CTabFormasPagSel)findViewById(R.id.frmEncomendas1_Ins_Fecha_ctabPagaComoSel);
		m_ctabPagaComoSel._setDBEmpresa(m_dbe);
		m_txtObsInterna=(ETextBox)findViewById(R.id.frmEncomendas1_Ins_Fecha_txtObsInterna);
		m_txtObsGeral=(ETextBox)findViewById(R.id.frmEncomendas1_Ins_Fecha_txtObsGeral);
		m_txtContribuinte=(ETextBox)findViewById(R.id.frmEncomendas1_Ins_Fecha_txtContribuinte);
		// The contributor box cannot be typed in; it is filled from the client record, from a row
		// of the contributor list, or from CarregaDadosUltMov.
		m_txtContribuinte.setEnabled(false);
		m_txtNomePesquisa=(ETextBox)findViewById(R.id.frmEncomendas1_Ins_Fecha_txtNomePesquisa);
		m_txtDeferencia=(ETextBox)findViewById(R.id.frmEncomendas1_Ins_Fecha_txtDeferencia);
		m_txtTelefone=(ETextBox)findViewById(R.id.frmEncomendas1_Ins_Fecha_txtTelefone);
		m_txtTelemovel=(ETextBox)findViewById(R.id.frmEncomendas1_Ins_Fecha_txtTelemovel);
		m_txtNome=(ETextBox)findViewById(R.id.frmEncomendas1_Ins_Fecha_txtNome);
		m_txtMorada=(ETextBox)findViewById(R.id.frmEncomendas1_Ins_Fecha_txtMorada);
		m_txtLocal=(ETextBox)findViewById(R.id.frmEncomendas1_Ins_Fecha_txtLocal);
		m_butPesqObsGeral=(ImageButton)findViewById(R.id.frmEncomendas1_Ins_Fecha_butPesqObsGeral);
		m_butPesqContribs=(ImageButton)findViewById(R.id.frmEncomendas1_Ins_Fecha_butPesqContribs);
		m_chkCarregaDadosUltMov=(ECheckBox)findViewById(R.id.frmEncomendas1_Ins_Fecha_chkCarregaDadosUltMov);
		m_lvwContribuintes=(ListViewManager)findViewById(R.id.frmEncomendas1_Ins_Fecha_lvwContribuintes);
		m_butSelecionar=(EButton)findViewById(R.id.frmEncomendas1_Ins_Fecha_butSelecionar);
		m_butContinuar=(EButton)findViewById(R.id.frmEncomendas1_Ins_Fecha_butContinuar);
		m_butCancelar=(EButton)findViewById(R.id.frmEncomendas1_Ins_Fecha_butCancelar);
		m_ctabPesqCodPostal=(CTabPesqPostal)findViewById(R.id.frmEncomendas1_Ins_Fecha_ctabPesqCodPostal);
		m_ctabPesqCodPostal._setDBEmpresa(m_dbe);
		m_ctabPesqPais=(CTabPesqDefault)findViewById(R.id.frmEncomendas1_Ins_Fecha_ctabPesqPais);
		m_ctabPesqPais._setDBEmpresa(m_dbe);
		m_vsbMain=(VerticalScrollView)findViewById(R.id.frmEncomendas1_Ins_Fecha_vsbMain);
		m_loDadosTransporte=(LinearLayout)findViewById(R.id.frmEncomendas1_Ins_Fecha_loDadosTransporte);
		m_butInverter=(EButton)findViewById(R.id.frmEncomendas1_Ins_Fecha_butInverter);
		m_edatData_EntregaEnc=(Edata)findViewById(R.id.frmEncomendas1_Ins_Fecha_edatDataEntregaEnc);
		m_ehorHora_EntregaEnc=(Ehora)findViewById(R.id.frmEncomendas1_Ins_Fecha_ehorHoraEntregaEnc);
		m_chkVisualizarDadosTransporte=(ECheckBox)findViewById(R.id.frmEncomendas1_Ins_Fecha_chkVerDadosTransporte);
		m_edatData_Inicio=(Edata)findViewById(R.id.frmEncomendas1_Ins_Fecha_edatData_Inicio);
		m_edatData_Recepcao=(Edata)findViewById(R.id.frmEncomendas1_Ins_Fecha_edatData_Recepcao);
		m_edatData_Fim=(Edata)findViewById(R.id.frmEncomendas1_Ins_Fecha_edatData_Fim);
		m_edatData_Entrega=(Edata)findViewById(R.id.frmEncomendas1_Ins_Fecha_edatData_Entrega);
		m_ehorHora_Inicio=(Ehora)findViewById(R.id.frmEncomendas1_Ins_Fecha_ehorHora_Inicio);
		m_ehorHora_Fim=(Ehora)findViewById(R.id.frmEncomendas1_Ins_Fecha_ehorHora_Fim);
		m_txtCarga_ArmazemDescricao=(ETextBox)findViewById(R.id.frmEncomendas1_Ins_Fecha_txtCarga_ArmazemDescricao);
		m_txtCarga_Localizacao=(ETextBox)findViewById(R.id.frmEncomendas1_Ins_Fecha_txtCarga_Localizacao);
		m_txtCarga_Rua=(ETextBox)findViewById(R.id.frmEncomendas1_Ins_Fecha_txtCarga_Rua);
		m_txtCarga_Policia=(ETextBox)findViewById(R.id.frmEncomendas1_Ins_Fecha_txtCarga_Policia);
		m_txtCarga_Morada=(ETextBox)findViewById(R.id.frmEncomendas1_Ins_Fecha_txtCarga_Morada);
		m_txtCarga_Localidade=(ETextBox)findViewById(R.id.frmEncomendas1_Ins_Fecha_txtCarga_Localidade);
		m_txtCarga_Distrito=(ETextBox)findViewById(R.id.frmEncomendas1_Ins_Fecha_txtCarga_Distrito);
		m_txtCarga_EntregaID=(ETextBox)findViewById(R.id.frmEncomendas1_Ins_Fecha_txtCarga_EntregaID);
		m_ctabCarga_CodPostal=(CTabPesqPostal)findViewById(R.id.frmEncomendas1_Ins_Fecha_ctabCarga_CodPostal);
		m_ctabCarga_CodPostal._setDBEmpresa(m_dbe);
		m_ctabCarga_CodPostal._Init(m_ctx, false);
		m_ctabCarga_Pais=(CTabPesqDefault)findViewById(R.id.frmEncomendas1_Ins_Fecha_ctabCarga_Pais);
		m_ctabCarga_Pais._setDBEmpresa(m_dbe);
		// The loading and unloading country selectors both read the "TabPais" table, and the
		// shipping selector reads "TabExpedicoes"; each shows a placeholder until something is
		// chosen.
		m_ctabCarga_Pais._Init(m_ctx, "TabPais", "Países",true);
		m_ctabCarga_Pais._setInicialText("País - Clique para selecionar");
		m_ctabCarga_Expedicao=(CTabPesqDefault)findViewById(R.id.frmEncomendas1_Ins_Fecha_ctabCarga_Expedicao);
		m_ctabCarga_Expedicao._setDBEmpresa(m_dbe);
		m_ctabCarga_Expedicao._Init(m_ctx, "TabExpedicoes", "Expedições",true);
		m_ctabCarga_Expedicao._setInicialText("Expedição - Clique para selecionar");
		m_cmbCarga_Matricula=(ECombo)findViewById(R.id.frmEncomendas1_Ins_Fecha_cmbCarga_Matricula);
		m_cmbFuncionario=(ECombo)findViewById(R.id.frmEncomendas1_Ins_Fecha_cmbFuncionario);
		m_cmbFuncionario._setTitle("Funcionário", false);
		// The plate text is capped at 30 characters; ContinuarGravar stores it uppercased.
		m_cmbCarga_Matricula.setMaxLength(30);
		m_cmbCarga_Matricula._setTitle("Matricula",false);
		m_txtDescarga_ArmazemDescricao=(ETextBox)findViewById(R.id.frmEncomendas1_Ins_Fecha_txtDescarga_ArmazemDescricao);
		m_txtDescarga_Localizacao=(ETextBox)findViewById(R.id.frmEncomendas1_Ins_Fecha_txtDescarga_Localizacao);
		m_txtDescarga_Rua=(ETextBox)findViewById(R.id.frmEncomendas1_Ins_Fecha_txtDescarga_Rua);
		m_txtDescarga_Policia=(ETextBox)findViewById(R.id.frmEncomendas1_Ins_Fecha_txtDescarga_Policia);
		m_txtDescarga_Morada=(ETextBox)findViewById(R.id.frmEncomendas1_Ins_Fecha_txtDescarga_Morada);
		m_txtDescarga_Localidade=(ETextBox)findViewById(R.id.frmEncomendas1_Ins_Fecha_txtDescarga_Localidade);
		m_txtDescarga_Distrito=(ETextBox)findViewById(R.id.frmEncomendas1_Ins_Fecha_txtDescarga_Distrito);
		m_txtDescarga_EntregaID=(ETextBox)findViewById(R.id.frmEncomendas1_Ins_Fecha_txtDescarga_EntregaID);
		m_ctabDescarga_CodPostal=(CTabPesqPostal)findViewById(R.id.frmEncomendas1_Ins_Fecha_ctabDescarga_CodPostal);
		m_ctabDescarga_CodPostal._setDBEmpresa(m_dbe);
		m_ctabDescarga_CodPostal._Init(m_ctx, false);
		m_ctabDescarga_Pais=(CTabPesqDefault)findViewById(R.id.frmEncomendas1_Ins_Fecha_ctabDescarga_Pais);
		m_ctabDescarga_Pais._setDBEmpresa(m_dbe);
		m_ctabDescarga_Pais._Init(m_ctx, "TabPais", "Países",true);
		m_ctabDescarga_Pais._setInicialText("País - Clique para selecionar");
		m_butCopiarDadosCliente2Descarga=(EButton)findViewById(R.id.frmEncomendas1_Ins_Fecha_butCopiaDadosCliente2Descarga);
		m_butCopiarDadosCliente2Descarga.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The copy only happens after the user confirms; button 1 is the first button,
				// "Sim".
				Alert al = new Alert(m_ctx);
				al.Show2ButtonAlert("Atenção", "Confirma a cópia dos dados do cliente para o Local de Descarga?", "Sim", "Não");
				al.setOnRetAlertListener(new Alert.RetAlertListener() {
								   @Override
								   public void RetAlert(Context context, int bt, String retVal, String extra2, String extra3) {
									   if (bt == 1)
											   CopiaDadosCliente2Descarga();
								   }
							   }
				);
			}
		});
		// Movement types that require transport data open the transport section with its checkbox
		// ticked; the load callback can hide that checkbox afterwards.
		if (m_TipoMov.PedeDadosTransp==1){
			m_loDadosTransporte.setVisibility(LinearLayout.VISIBLE);
			m_chkVisualizarDadosTransporte.setChecked(true);
		}
		else{
			m_loDadosTransporte.setVisibility(LinearLayout.GONE);
			m_chkVisualizarDadosTransporte.setChecked(false);
		}
		// On large screens, lists inside the main scroll view are not scrolled on their own.
		if (bigscr)
			m_vsbMain._setScrollableListviews(false);
		// The document number can be focused (and, below, edited) only when the movement type
		// allows it.
		m_txtNumero.setFocusable(m_TipoMov.Mov_PodeMexerNumero);
		m_ctabPesqClientesMoradas_Fact=(CTabPesqClientesMoradas)findViewById(R.id.ctabPesqClientesMoradas_Fact);
		// The billing address picker is built for this client with the filter "N", and the
		// unloading picker below with "T"; both pickers hold only the client code, not the
		// database.
		m_ctabPesqClientesMoradas_Fact._Init(m_ctx,false,m_scliente,"N");
		m_ctabPesqClientesMoradas_Fact._setInicialText("Morada Alternativa de Faturação - Clique para selecionar");
		m_ctabPesqClientesMoradas_Fact.setOnClicouListener(new CTabPesqClientesMoradas.onClicouListener() {

			@Override
			public void onClicou(CTabClientesMoradas ClientesMoradas) {
				// m_documento is created further down in onCreate, and this callback only runs on
				// a later user tap, so the document already exists when it is called.
				m_documento.setM_ClientesMorada_Fact(ClientesMoradas);
			}
		});

		m_ctabPesqClientesMoradas_Descarga=(CTabPesqClientesMoradas)findViewById(R.id.ctabPesqClientesMoradas_Descarga);
		m_ctabPesqClientesMoradas_Descarga._Init(m_ctx,false,m_scliente,"T");
		m_ctabPesqClientesMoradas_Descarga._setInicialText("Morada Alternativa de Descarga - Clique para selecionar");
		m_ctabPesqClientesMoradas_Descarga.setOnClicouListener(new CTabPesqClientesMoradas.onClicouListener() {

			@Override
			public void onClicou(CTabClientesMoradas ClientesMoradas) {
				// A blank address code restores the unloading fields from the document's transport
				// data. Otherwise street, door number, address, locality and postcode come from
				// the chosen address, and the district is read from the postcode selector after
				// its postcode is set, so those two lines must stay in this order. Warehouse,
				// location, country and EntregaID keep the document's values in both branches.
				if (ClientesMoradas.Codigo.trim().equals("")){
					m_txtDescarga_ArmazemDescricao.setText(m_documento.getDadosTransp().Descarga_ArmazemDescricao);
					m_txtDescarga_Localizacao.setText(m_documento.getDadosTransp().Descarga_Localizacao);
					m_ctabDescarga_CodPostal._setConteudo(null,m_documento.getDadosTransp().Descarga_CodPostal);
					m_txtDescarga_Rua.setText(m_documento.getDadosTransp().Descarga_Rua);
					m_txtDescarga_Policia.setText(m_documento.getDadosTransp().Descarga_Policia);
					m_txtDescarga_Morada.setText(m_documento.getDadosTransp().Descarga_Morada);
					m_txtDescarga_Localidade.setText(m_documento.getDadosTransp().Descarga_Localidade);
					m_txtDescarga_Distrito.setText(m_documento.getDadosTransp().Descarga_Distrito);
					m_ctabDescarga_Pais._setConteudo(m_documento.getDadosTransp().Descarga_Pais);
					m_txtDescarga_EntregaID.setText(m_documento.getDadosTransp().Descarga_EntregaID);
				}else {
					m_txtDescarga_ArmazemDescricao.setText(m_documento.getDadosTransp().Descarga_ArmazemDescricao);
					m_txtDescarga_Localizacao.setText(m_documento.getDadosTransp().Descarga_Localizacao);
					m_ctabDescarga_CodPostal._setConteudo(null, ClientesMoradas.CodPost);
					m_txtDescarga_Rua.setText(ClientesMoradas.Rua);
					m_txtDescarga_Policia.setText(ClientesMoradas.Policia);
					m_txtDescarga_Morada.setText(ClientesMoradas.Morada);
					m_txtDescarga_Localidade.setText(ClientesMoradas.Local);
					m_txtDescarga_Distrito.setText(m_ctabDescarga_CodPostal._getConteudo().Distrito);
					m_ctabDescarga_Pais._setConteudo(m_documento.getDadosTransp().Descarga_Pais);
					m_txtDescarga_EntregaID.setText(m_documento.getDadosTransp().Descarga_EntregaID);
				}
			}
		});
		m_ctabPagaComoSel._setDBEmpresa(m_dbe);
		// The payment selector is given the document total so it can work with that amount.
		m_ctabPagaComoSel._Init(m_ctx, false,m_totaldoc);
		m_lvwContribuintes._setCabHeight(40);
		m_lvwContribuintes._setRowHeight(40);
		// The column keys given here ("Contribuinte", "Nome", "Morada", "Local", "CodPost",
		// "Deferencia", "Pais") are the same strings used by _getStringColumnValue in the Select
		// button and by _setColumnValue in LoadContribuintes; renaming one breaks both.
		m_lvwContribuintes._addColumn(new ListViewColumn("Contribuinte", "Contribuinte", 150,0, 0, "", 0));
		ListViewColumn col;
		col=new ListViewColumn("Nome", "Nome", 500,0, 0, "", 0);
		m_lvwContribuintes._addColumn(col);
		col=new ListViewColumn("Morada", "Morada", 300,0, 0, "", 0);
		m_lvwContribuintes._addColumn(col);
		col=new ListViewColumn("Local", "Local", 300,0, 0, "", 0);
		m_lvwContribuintes._addColumn(col);
		col=new ListViewColumn("CodPost", "CodPost", 150,0, 0, "", 0);
		m_lvwContribuintes._addColumn(col);
		col=new ListViewColumn("Deferencia", "Deferencia", 100,0, 0, "", 0);
		m_lvwContribuintes._addColumn(col);
		col=new ListViewColumn("Pais", "Pais", 100,0, 0, "", 0);
		m_lvwContribuintes._addColumn(col);
		m_lvwContribuintes._setTextSize(18);
		m_lvwContribuintes._setDbName(MainMod.DB_EmpresaName);
		m_lvwContribuintes._setDBEmpresa(m_dbe);
		m_lvwContribuintes._setPermanentSelector(true);
		m_lvwContribuintes._setCheckBoxes(false);
		// The adapter is built after every column is added.
		m_lvwContribuintes._InitAdapter();
		m_butCancelar._setAutoResizeImgs(false);
		m_butContinuar._setAutoResizeImgs(false);
		m_ctabPesqCodPostal._Init(m_ctx, false);
		m_ctabPesqPais._Init(m_ctx, "TabPais", "Países",true);
		m_ctabPesqPais._setInicialText("País - Clique para selecionar");
		// The form starts with the stored client data; ContinuarGravar later writes the edited
		// values back into the document's client.
		m_txtContribuinte.setText(m_Cliente.Contribuinte);
		m_txtDeferencia.setText(m_Cliente.Deferencia);
		m_txtNome.setText(m_Cliente.Descricao);
		m_txtMorada.setText(m_Cliente.Morada);
		m_txtLocal.setText(m_Cliente.Local);
		m_ctabPesqCodPostal._setConteudo(m_dbe, m_Cliente.CodPost);
		m_txtTelefone.setText(m_Cliente.Telefone);
		m_txtTelemovel.setText(m_Cliente.Telemovel);
		m_ctabPesqPais._setConteudo(m_Cliente.Pais);
		// The closing date starts as today in year-month-day form, and the Doc is built with that
		// date; ContinuarGravar copies the date field into the document again, so a user edit
		// still counts.
		m_dataencerramento._setDataAMD(Funcoes.string_getCurrentDateAMD());
		m_documento=new Doc(m_TipoMov,m_dataencerramento._getDataAMD(),m_Cliente);
		m_documento.setDBEmpresa(m_dbe);
		m_lblTipo.setText(m_stipo);
		m_lblDescTipo.setText(m_TipoMov.Descricao);
		m_txtNumero.setText(m_TipoMov.Mov_ProxNumero);
		m_txtNumero.setEnabled(m_TipoMov.Mov_PodeMexerNumero);
		// The order's delivery date and time come from the launch extras "Data" and "Hora".
		m_edatData_EntregaEnc._setDataAMD(m_sdata);
		m_ehorHora_EntregaEnc._setHoraHH_MM(m_shora);
		cTabPesqCAE=(CTabPesqCAE)findViewById(R.id.frmEncomendas1_Ins_Fecha_ctabCAE);
		loCae=(LinearLayout)findViewById(R.id.frmEncomendas1_Ins_Fecha_loCAE);
		cTabPesqCAE._Init(m_ctx,false);
		cTabPesqCAE._setConteudo(m_documento.getCAE());
		// The CAE row is shown only when AlteraCAE is nonzero and the main CAE is not blank; the
		// second test runs last and can override the first. For example, AlteraCAE=1 with a blank
		// CAEPrinc leaves the row hidden.
		if (MainMod.config_UtilConfGeral.AlteraCAE==0)
			loCae.setVisibility(LinearLayout.GONE);
			else loCae.setVisibility(LinearLayout.VISIBLE);
		if (MainMod.CAEPrinc.trim().length()==0)
			loCae.setVisibility(LinearLayout.GONE);
		// Copies the selected row of the contributor list into the client fields. An empty list or
		// a missing selection does nothing.
		m_butSelecionar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (m_lvwContribuintes._getRecordCount() <= 0)
					return;
				if (m_lvwContribuintes._getSelectedRecordIndex() < 0){
					return;
				}
				m_txtContribuinte.setText(m_lvwContribuintes._getStringColumnValue("Contribuinte"));
				m_txtNome.setText(m_lvwContribuintes._getStringColumnValue("Nome"));
				m_txtMorada.setText(m_lvwContribuintes._getStringColumnValue("Morada"));
				m_txtLocal.setText(m_lvwContribuintes._getStringColumnValue("Local"));
				m_txtDeferencia.setText(m_lvwContribuintes._getStringColumnValue("Deferencia"));
				m_ctabPesqCodPostal._setConteudo(m_dbe,m_lvwContribuintes._getStringColumnValue("CodPost"));
				Alert al = new Alert(m_ctx);
				// The question about copying to the unloading location is answered in a callback,
				// so CarregaDadosUltMov below starts right away, whatever the answer is.
				al.Show2ButtonAlert("Atenção", "Quer copiar estes novos dados para o Local de Descarga?", "Sim", "Não");
				al.setOnRetAlertListener(new Alert.RetAlertListener() {
											 @Override
											 public void RetAlert(Context context, int bt, String retVal, String extra2, String extra3) {
												 if (bt == 1)
													CopiaDadosCliente2Descarga();
											 }
										 }
				);
				new CarregaDadosUltMov().execute();
			}

		});
		m_chkVisualizarDadosTransporte.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Ticking the checkbox shows the transport section and moves focus to its first
				// loading field; unticking it only hides the section.
				if (m_chkVisualizarDadosTransporte.isChecked()){
					m_loDadosTransporte.setVisibility(LinearLayout.VISIBLE);
					m_txtCarga_ArmazemDescricao.requestFocus();
				}else
					m_loDadosTransporte.setVisibility(LinearLayout.GONE);
			}
		});
		m_butContinuar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// m_isFechandoDoc ignores taps while a close is running.
				if (m_isFechandoDoc) {return;}
				// A CAE is required only while its row is visible; the chosen code is then stored
				// in the document before the emission-day check.
				if (loCae.getVisibility()==LinearLayout.VISIBLE && cTabPesqCAE._getConteudo().Codigo.trim().length()==0){
					new Alert(m_ctx).ShowInfoAlert("Seleção de CAE","Não indicou o CAE","Voltar");
					return;
				}
				m_documento.setCAE(cTabPesqCAE._getConteudo().Codigo);
				// The emission-day check has three outcomes: a false result blocks with its
				// message, a true result with a non-blank message asks Continuar or Cancelar, and
				// a true result with a blank message goes on to save.
				RetDiversos ret = FuncoesVerba.CheckDiasEmissaoBloqueia(m_dataencerramento._getDataAMD());
				if (!ret.boolResult){
					VibraSounds.Play_Fail(m_ctx);
					new Alert(m_ctx).ShowInfoAlert("Atenção",ret.retMsg,"OK");
					return;
				}
				if (ret.retMsg.trim().length() > 0) {
					VibraSounds.Play_Fail(m_ctx);
					Alert al = new Alert(m_ctx);
					al.Show2ButtonAlert("Atenção", ret.retMsg, "Continuar", "Cancelar");
					al.setOnRetAlertListener(new Alert.RetAlertListener() {
								   @Override
								   public void RetAlert(Context context, int bt, String retVal, String extra2, String extra3) {
									   if (bt == 1) {
										   ContinuarGravar();
									   }
								   }
							   }
					);
				}else
					ContinuarGravar();
			}

		});
		// Leaving without closing the document releases the database and reports RESULT_CANCELED
		// to the caller.
		m_butCancelar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				FuncoesDB.DbEmp_Close(m_dbe);
				setResult(RESULT_CANCELED);
				finish();

			}
		});

		m_butInverter._setAutoResizeImgs(false);
		// Swaps the loading and unloading blocks. All twenty values are read before any is
		// written, because writing one side first would overwrite the values the other side still
		// needs.
		m_butInverter.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				String ca_ArmaDesc=m_txtCarga_ArmazemDescricao.getText().toString();
				String ca_ArmaLoc=m_txtCarga_Localizacao.getText().toString();
				String ca_CodPos=m_ctabCarga_CodPostal._getConteudo().Codigo;
				String ca_rua=m_txtCarga_Rua.getText().toString();
				String ca_policia=m_txtCarga_Policia.getText().toString();
				String ca_morada=m_txtCarga_Morada.getText().toString();
				String ca_local=m_txtCarga_Localidade.getText().toString();
				String ca_dist=m_txtCarga_Distrito.getText().toString();
				String ca_pais=m_ctabCarga_Pais._getConteudo().Codigo;
				String ca_entrega=m_txtCarga_EntregaID.getText().toString();
				String da_ArmaDesc=m_txtDescarga_ArmazemDescricao.getText().toString();
				String da_ArmaLoc=m_txtDescarga_Localizacao.getText().toString();
				String da_CodPos=m_ctabDescarga_CodPostal._getConteudo().Codigo;
				String da_rua=m_txtDescarga_Rua.getText().toString();
				String da_policia=m_txtDescarga_Policia.getText().toString();
				String da_morada=m_txtDescarga_Morada.getText().toString();
				String da_local=m_txtDescarga_Localidade.getText().toString();
				String da_dist=m_txtDescarga_Distrito.getText().toString();
				String da_pais=m_ctabDescarga_Pais._getConteudo().Codigo;
				String da_entrega=m_txtDescarga_EntregaID.getText().toString();
				m_txtCarga_ArmazemDescricao.setText(da_ArmaDesc);
				m_txtCarga_Localizacao.setText(da_ArmaLoc);
				m_ctabCarga_CodPostal._setConteudo(m_dbe,da_CodPos);
				m_txtCarga_Rua.setText(da_rua);
				m_txtCarga_Policia.setText(da_policia);
				m_txtCarga_Morada.setText(da_morada);
				m_txtCarga_Localidade.setText(da_local);
				m_txtCarga_Distrito.setText(da_dist);
				m_ctabCarga_Pais._setConteudo(da_pais);
				m_txtCarga_EntregaID.setText(da_entrega);
				m_txtDescarga_ArmazemDescricao.setText(ca_ArmaDesc);
				m_txtDescarga_Localizacao.setText(ca_ArmaLoc);
				m_ctabDescarga_CodPostal._setConteudo(m_dbe,ca_CodPos);
				m_txtDescarga_Rua.setText(ca_rua);
				m_txtDescarga_Policia.setText(ca_policia);
				m_txtDescarga_Morada.setText(ca_morada);
				m_txtDescarga_Localidade.setText(ca_local);
				m_txtDescarga_Distrito.setText(ca_dist);
				m_ctabDescarga_Pais._setConteudo(m_dbe, ca_pais);
				m_txtDescarga_EntregaID.setText(ca_entrega);
			}

		});
		m_butPesqObsGeral.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick( View arg0) {
				// Opens a search over stored observations; picking one replaces the general
				// observation text.
				CTabPesqHistObs pesq=new CTabPesqHistObs(m_ctx);
				pesq._setDBEmpresa(m_dbe);
				pesq._Init(m_ctx, false);
				pesq.setOnClicouListener(new CTabPesqHistObs.onClicouListener() {

					@Override
					public void onClicou( CTabHistObs ftab) {
						m_txtObsGeral.setText(ftab.Observa);
					}
				});
				pesq._ShowPesquisa();
			}

		});
		m_butPesqContribs.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick( View arg0) {
				new LoadContribuintes().execute();
			}

		});
		// After a successful load, movement types that require transport data hide the transport
		// checkbox and untick it, while the section keeps the visibility set earlier; other types
		// show the checkbox. Transport data is then prepared, and its callback is registered just
		// below.
		m_documento.setOnLoadDocListener(new Doc.onLoadDocListener() {
			@Override
			public void onLoadDoc(boolean result) {
				if (result) {
					if (m_documento.getTipoMov().PedeDadosTransp == 1) {
						m_chkVisualizarDadosTransporte.setChecked(false);
						m_chkVisualizarDadosTransporte.setVisibility(View.GONE);
					}
					else
						m_chkVisualizarDadosTransporte.setVisibility(View.VISIBLE);
					m_documento.PreparaDadosTransporte(m_ctx);
				}
			}
		});

		m_documento.LoadDoc(m_ctx,"E");
		// This dialog cannot be cancelled by the user; it is dismissed at the start of the
		// transport-data callback, whatever the result.
		m_dialog = new ProgressDialog(m_ctx);
		m_dialog.setCancelable(false);
		m_dialog.setTitle("Aguarde por favor");
		m_dialog.setMessage("Carregado dados do documento!");
		m_dialog.show();
		m_documento.setOnPreparaDadosTransporteListener(new Doc.onPreparaDadosTransporteListener() {
			@Override
			public void onPreparaDadosTransporte(boolean result) {
				m_dialog.dismiss();
				if (result) {
					m_txtCarga_ArmazemDescricao.setText(m_documento.getDadosTransp().Carga_ArmazemDescricao);
					m_txtCarga_Localizacao.setText(m_documento.getDadosTransp().Carga_Localizacao);
					m_ctabCarga_CodPostal._setConteudo(m_dbe, m_documento.getDadosTransp().Carga_CodPostal);
					m_txtCarga_Rua.setText(m_documento.getDadosTransp().Carga_Rua);
					m_txtCarga_Policia.setText(m_documento.getDadosTransp().Carga_Policia);
					m_txtCarga_Morada.setText(m_documento.getDadosTransp().Carga_Morada);
					m_txtCarga_Localidade.setText(m_documento.getDadosTransp().Carga_Localidade);
					m_txtCarga_Distrito.setText(m_documento.getDadosTransp().Carga_Distrito);
					m_ctabCarga_Pais._setConteudo(m_documento.getDadosTransp().Carga_Pais);
					m_txtCarga_EntregaID.setText(m_documento.getDadosTransp().Carga_EntregaID);
					m_txtDescarga_ArmazemDescricao.setText(m_documento.getDadosTransp().Descarga_ArmazemDescricao);
					m_txtDescarga_Localizacao.setText(m_documento.getDadosTransp().Descarga_Localizacao);
					m_ctabDescarga_CodPostal._setConteudo(m_dbe, m_documento.getDadosTransp().Descarga_CodPostal);
					m_txtDescarga_Rua.setText(m_documento.getDadosTransp().Descarga_Rua);
					m_txtDescarga_Policia.setText(m_documento.getDadosTransp().Descarga_Policia);
					m_txtDescarga_Morada.setText(m_documento.getDadosTransp().Descarga_Morada);
					m_txtDescarga_Localidade.setText(m_documento.getDadosTransp().Descarga_Localidade);
					m_txtDescarga_Distrito.setText(m_documento.getDadosTransp().Descarga_Distrito);
					m_ctabDescarga_Pais._setConteudo(m_documento.getDadosTransp().Descarga_Pais);
					m_txtDescarga_EntregaID.setText(m_documento.getDadosTransp().Descarga_EntregaID);
					m_edatData_Inicio._setDataAMD(m_documento.getDadosTransp().Data_Inicio);
					m_ehorHora_Inicio._setHoraHH_MM(m_documento.getDadosTransp().Hora_Inicio);
					m_edatData_Fim._setDataAMD(m_documento.getDadosTransp().Data_Fim);
					m_ehorHora_Fim._setHoraHH_MM(m_documento.getDadosTransp().Hora_Fim);
					m_edatData_Recepcao._setDataAMD(m_documento.getDadosTransp().Data_Recepcao);
					m_edatData_Entrega._setDataAMD(m_documento.getDadosTransp().Data_Entrega);
					// The payment selector selects the client's PagaComo value.
					m_ctabPagaComoSel._setSelected(m_documento.getCliente().PagaComo);
					// i numbers the VAT summary rows from 1, and each row is passed to
					// MostraEscondeMotivoIseIva, which handles positions 1 to 6. ise becomes true
					// at the first row with a non-blank code and a zero rate, and is not tested
					// again after that. For example, rates 23, 0, 6 make ise true at the second
					// row, so the exemption section is shown.
					int i = 0;
					boolean ise=false;
					for (DocIva iva : m_documento.getResIva()) {
						++i;
						if (!ise && iva.Codigo.trim().length()>0){
							if (iva.Taxa==0)
								ise=true;
							else ise=false;
						}
						MostraEscondeMotivoIseIva(i,iva.Codigo);
					}
					if (ise)
						m_loMotivosIsencao.setVisibility(LinearLayout.VISIBLE);
						else
						m_loMotivosIsencao.setVisibility(LinearLayout.GONE);
				}
			}
		});
		// Company settings lock groups of fields: loading fields unless ParaCargas is "1", the
		// plate unless ParaMatricula is 1, unloading fields unless ParaDescargas is 1, and
		// transport dates and times unless ParaCargas_DH is 1. The fields keep their values and
		// are still copied into the document.
		if (!MainMod.config_UtilConfGeral.ParaCargas.equals("1")) {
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
			m_txtCarga_EntregaID.setEnabled(false);
		}
		if (MainMod.config_UtilConfGeral.ParaMatricula!=1) {
			m_cmbCarga_Matricula.setEnabled(false);
		}

		if (MainMod.config_UtilConfGeral.ParaDescargas!=1) {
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
		if (MainMod.config_UtilConfGeral.ParaCargas_DH!=1) {
			m_edatData_Inicio.setEnabled(false);
			m_ehorHora_Inicio.setEnabled(false);
			m_edatData_Fim.setEnabled(false);
			m_ehorHora_Fim.setEnabled(false);
			m_edatData_Recepcao.setEnabled(false);
			m_edatData_Entrega.setEnabled(false);
		}
		// Fills the plate combo; when that task ends it starts the employee task, so the two
		// queries never overlap on m_dbe.
		new CarregaMatriculas().execute(m_cmbCarga_Matricula);

	}

	/**
	 * Copies every form value into the document (exemption reasons, dates, observations, employee,
	 * client and transport data) before any check runs. A failed check therefore leaves the
	 * document already updated, and the next attempt overwrites it again.
	 */
	private void ContinuarGravar(){
		setMotivosIsencao2DOC();
		m_documento.setData(m_dataencerramento._getDataAMD());
		m_documento.setEnc_ObservaInt(m_txtObsInterna.getText().toString());
		m_documento.setEnc_DataEntrega(m_edatData_EntregaEnc._getDataAMD());
		m_documento.setEnc_HoraEntrega(m_ehorHora_EntregaEnc._getHoraHH_MM());
		m_documento.setEnc_Tecnico(m_cmbFuncionario._getTexto());
		m_documento.setObserva(m_txtObsGeral.getText().toString());
		m_documento.getCliente().Contribuinte=m_txtContribuinte.getText().toString();
		m_documento.getCliente().Descricao=m_txtNome.getText().toString();
		m_documento.getCliente().Deferencia=m_txtDeferencia.getText().toString();
		m_documento.getCliente().Telefone=m_txtTelefone.getText().toString();
		m_documento.getCliente().Telemovel=m_txtTelemovel.getText().toString();
		m_documento.getCliente().Morada=m_txtMorada.getText().toString();
		m_documento.getCliente().Local=m_txtLocal.getText().toString();
		m_documento.getCliente().CodPost=m_ctabPesqCodPostal._getConteudo().Codigo;
		m_documento.getCliente().Pais=m_ctabPesqPais._getConteudo().Codigo;
		m_documento.getDadosTransp().Data_Inicio=m_edatData_Inicio._getDataAMD();
		m_documento.getDadosTransp().Hora_Inicio=m_ehorHora_Inicio._getHoraHH_MM();
		m_documento.getDadosTransp().Data_Recepcao=m_edatData_Recepcao._getDataAMD();
		m_documento.getDadosTransp().Data_Fim=m_edatData_Fim._getDataAMD();
		m_documento.getDadosTransp().Hora_Fim=m_ehorHora_Fim._getHoraHH_MM();
		m_documento.getDadosTransp().Data_Entrega=m_edatData_Entrega._getDataAMD();
		m_documento.getDadosTransp().Carga_ArmazemDescricao=m_txtCarga_ArmazemDescricao.getText().toString();
		m_documento.getDadosTransp().Carga_Localizacao=m_txtCarga_Localizacao.getText().toString();
		m_documento.getDadosTransp().Carga_CodPostal=m_ctabCarga_CodPostal._getConteudo().Codigo;
		m_documento.getDadosTransp().Carga_Rua=m_txtCarga_Rua.getText().toString();
		m_documento.getDadosTransp().Carga_Policia=m_txtCarga_Policia.getText().toString();
		m_documento.getDadosTransp().Carga_Morada=m_txtCarga_Morada.getText().toString();
		m_documento.getDadosTransp().Carga_Localidade=m_txtCarga_Localidade.getText().toString();
		m_documento.getDadosTransp().Carga_Distrito=m_txtCarga_Distrito.getText().toString();
		m_documento.getDadosTransp().Carga_Pais=m_ctabCarga_Pais._getConteudo().Codigo;
		// The plate is stored uppercased, and the shipping mode is stored as the selector's code.
		m_documento.setMatricula(m_cmbCarga_Matricula._getText().toUpperCase());
		m_documento.setModoExpedicao(m_ctabCarga_Expedicao._getConteudo().Codigo);
		m_documento.getDadosTransp().Carga_EntregaID=m_txtCarga_EntregaID.getText().toString();
		m_documento.getDadosTransp().Descarga_ArmazemDescricao=m_txtDescarga_ArmazemDescricao.getText().toString();
		m_documento.getDadosTransp().Descarga_Localizacao=m_txtDescarga_Localizacao.getText().toString();
		m_documento.getDadosTransp().Descarga_CodPostal=m_ctabDescarga_CodPostal._getConteudo().Codigo;
		m_documento.getDadosTransp().Descarga_Rua=m_txtDescarga_Rua.getText().toString();
		m_documento.getDadosTransp().Descarga_Policia=m_txtDescarga_Policia.getText().toString();
		m_documento.getDadosTransp().Descarga_Morada=m_txtDescarga_Morada.getText().toString();
		m_documento.getDadosTransp().Descarga_Localidade=m_txtDescarga_Localidade.getText().toString();
		m_documento.getDadosTransp().Descarga_Distrito=m_txtDescarga_Distrito.getText().toString();
		m_documento.getDadosTransp().Descarga_Pais=m_ctabDescarga_Pais._getConteudo().Codigo;
		m_documento.getDadosTransp().Descarga_EntregaID=m_txtDescarga_EntregaID.getText().toString();

		// A negative Erro number stops here with a toast; the document stays open for edits.
		Erro err = VerificaCamposPreenchidos();
		if (err.Number < 0) {
			Toast.makeText(m_ctx, err.Description, Toast.LENGTH_LONG).show();
			return;
		}
		RetDiversos ret;
		// Validates the document series for this movement type and document date before the
		// address prompt.
		ret = FuncoesVerba.ValidaSeriesTabTipoMov(m_ctx, m_documento.getTipoMov().Codigo, m_documento.getData(), false);
		if (!ret.boolResult) {
			VibraSounds.Play_Fail(m_ctx);
			new Alert(m_ctx).ShowInfoAlert("Atenção", ret.retMsg, "Ok").show();
			return;
		}
		// A blank address, locality or country opens a three-option dialog with "0" preselected.
		// Only the OK button (1) acts: option 1 fills "Desconhecido" and country "PT" into both
		// form and document, then closes; option 2 closes as is; option 0 or Cancel leaves the
		// screen open.
		if (m_documento.getCliente().Morada.trim().length() == 0 || m_documento.getCliente().Local.trim().length() == 0 ||
				m_documento.getCliente().Pais.trim().length() == 0) {
			Alert al;
			al = new Alert(m_ctx);
			al.ShowSingleSelDialog("Tratamento do Documento\n" +
							"Não preencheu todos os campos referentes à morada do cliente.\n" +
							"Estes campos são obrigatórios para efeitos de exportação do SAF-T PT!"
					, "OK", "Cancelar", "0:Voltar atrás e preencher os campos;1:Continuar preenchendo os campos em falta com 'Desconhecido';2:Continuar sem preencher os campos;", "0");
			al.setOnRetAlertListener(new Alert.RetAlertListener() {
							   @Override
							   public void RetAlert(Context context, int bt, String retVal, String extra2, String extra3) {
								   if (bt == 1) {
									   if (retVal.trim().equals("1")) {
										   m_txtMorada.setText("Desconhecido");
										   m_txtLocal.setText("Desconhecido");
										   m_ctabPesqPais._setConteudo("PT");
										   m_documento.getCliente().Morada = m_txtMorada.getText().toString();
										   m_documento.getCliente().Local = m_txtLocal.getText().toString();
										   m_documento.getCliente().Pais = m_ctabPesqPais._getConteudo().Codigo;
										   FechaDocumento();
									   }else if (retVal.trim().equals("2"))
											   FechaDocumento();
								   }
							   }
						   }
			);
		} else
			FechaDocumento();
	}
	/**
	 * Copies only the client's address, locality, postcode, country and the postcode's district
	 * into the unloading block; street, door number, warehouse, location and EntregaID are left
	 * unchanged.
	 */
	private void CopiaDadosCliente2Descarga(){
		m_txtDescarga_Morada.setText(m_txtMorada.getText().toString());
		m_txtDescarga_Localidade.setText(m_txtLocal.getText().toString());
		m_ctabDescarga_CodPostal._setConteudo(m_dbe,m_ctabPesqCodPostal._getConteudo().Codigo);
		m_ctabDescarga_Pais._setConteudo(m_dbe,m_ctabPesqPais._getConteudo().Codigo);
		m_txtDescarga_Distrito.setText(m_ctabPesqCodPostal._getConteudo().Distrito);
	}

	/**
	 * Stores the chosen exemption reason on each VAT row. The row's code is compared with the six
	 * code fields in order, and the first field with equal text wins, even when its selector is
	 * hidden; continue stops the search there. Rows that match no field keep their MotivoIse.
	 * Because MostraEscondeMotivoIseIva writes row k's code into field k, row k normally matches
	 * field k, but two rows with the same code both take field 1's selection.
	 */
	private void setMotivosIsencao2DOC(){
		for(DocIva iva : m_documento.getResIva()){
			if (iva.Codigo.equals(m_txtCodigoMotivo1.getText().toString())){
				if (m_ctabPesqMotivo1.getVisibility()==LinearLayout.VISIBLE)
					iva.MotivoIse=m_ctabPesqMotivo1._getConteudo().Codigo;
				continue;
			}
			if (iva.Codigo.equals(m_txtCodigoMotivo2.getText().toString())){
				if (m_ctabPesqMotivo2.getVisibility()==LinearLayout.VISIBLE)
					iva.MotivoIse=m_ctabPesqMotivo2._getConteudo().Codigo;
				continue;
			}
			if (iva.Codigo.equals(m_txtCodigoMotivo3.getText().toString())){
				if (m_ctabPesqMotivo3.getVisibility()==LinearLayout.VISIBLE)
					iva.MotivoIse=m_ctabPesqMotivo3._getConteudo().Codigo;
				continue;
			}
			if (iva.Codigo.equals(m_txtCodigoMotivo4.getText().toString())){
				if (m_ctabPesqMotivo4.getVisibility()==LinearLayout.VISIBLE)
					iva.MotivoIse=m_ctabPesqMotivo4._getConteudo().Codigo;
				continue;
			}
			if (iva.Codigo.equals(m_txtCodigoMotivo5.getText().toString())){
				if (m_ctabPesqMotivo5.getVisibility()==LinearLayout.VISIBLE)
					iva.MotivoIse=m_ctabPesqMotivo5._getConteudo().Codigo;
				continue;
			}
			if (iva.Codigo.equals(m_txtCodigoMotivo6.getText().toString())){
				if (m_ctabPesqMotivo6.getVisibility()==LinearLayout.VISIBLE)
					iva.MotivoIse = m_ctabPesqMotivo6._getConteudo().Codigo;
				continue;
			}
		}
	}
	/**
	 * Sets up exemption slot motivo (1 to 6) for one VAT code. A code counts as exempt when its
	 * CTabIva rate is 0, and a blank code counts as not exempt. An exempt slot is shown: a default
	 * reason from the VAT table is preset and validated, then kept and locked when valid or
	 * cleared with its message collected when not. Without a default the slot is cleared and left
	 * editable. A non-exempt slot is hidden. The code text is set in every case so
	 * setMotivosIsencao2DOC can match it; any other motivo changes nothing.
	 */
	private void MostraEscondeMotivoIseIva(int motivo,String codigoiva){
		CTabIva iva;
		boolean ise=false;
		iva=new CTabIva();
		if (codigoiva.trim().length()>0){
			iva.LoadDB(m_dbe, codigoiva);
			if (iva.Taxa==0)
				ise=true;
		}
		// erro is local to one call, so repeated messages are removed only within a slot, and each
		// call shows its own toast.
		String erro="";
		if (motivo==1){
			if (ise){
				m_txtCodigoMotivo1.setVisibility(LinearLayout.VISIBLE);
				m_ctabPesqMotivo1.setVisibility(LinearLayout.VISIBLE);
				if (iva.MotivoIseIva.trim().length()>0) {
					m_ctabPesqMotivo1._setConteudo(iva.MotivoIseIva);
					String msgerro=Funcoes.ValidaMotivoIseIva(m_ctabPesqMotivo1,true);
					if (msgerro.length()>0) {
						m_ctabPesqMotivo1._Clear();
						if (msgerro.trim().length()>0 && !erro.contains(msgerro))
							erro +=msgerro;
					}else m_ctabPesqMotivo1.setEnabled(false);
				}
				else {
					m_ctabPesqMotivo1._Clear();
					m_ctabPesqMotivo1.setEnabled(true);
				}
			}
			else {
				m_txtCodigoMotivo1.setVisibility(LinearLayout.GONE);
				m_ctabPesqMotivo1.setVisibility(LinearLayout.GONE);
			}
			m_txtCodigoMotivo1.setText(codigoiva);
		}else if (motivo==2){
			if (ise){
				m_txtCodigoMotivo2.setVisibility(LinearLayout.VISIBLE);
				m_ctabPesqMotivo2.setVisibility(LinearLayout.VISIBLE);
				if (iva.MotivoIseIva.trim().length()>0) {
					m_ctabPesqMotivo2._setConteudo(iva.MotivoIseIva);
					String msgerro=Funcoes.ValidaMotivoIseIva(m_ctabPesqMotivo2,true);
					if (msgerro.length()>0) {
						m_ctabPesqMotivo2._Clear();
						if (msgerro.trim().length()>0 && !erro.contains(msgerro))
							erro +=msgerro;
					}else m_ctabPesqMotivo2.setEnabled(false);
				}
				else {
					m_ctabPesqMotivo2._Clear();
					m_ctabPesqMotivo2.setEnabled(true);
				}
			}
			else {
				m_txtCodigoMotivo2.setVisibility(LinearLayout.GONE);
				m_ctabPesqMotivo2.setVisibility(LinearLayout.GONE);
			}
			m_txtCodigoMotivo2.setText(codigoiva);
		}else if (motivo==3){
			if (ise){
				m_txtCodigoMotivo3.setVisibility(LinearLayout.VISIBLE);
				m_ctabPesqMotivo3.setVisibility(LinearLayout.VISIBLE);
				if (iva.MotivoIseIva.trim().length()>0) {
					m_ctabPesqMotivo3._setConteudo(iva.MotivoIseIva);
					String msgerro=Funcoes.ValidaMotivoIseIva(m_ctabPesqMotivo3,true);
					if (msgerro.length()>0) {
						m_ctabPesqMotivo3._Clear();
						if (msgerro.trim().length()>0 && !erro.contains(msgerro))
							erro +=msgerro;
					}else m_ctabPesqMotivo3.setEnabled(false);
				}
				else {
					m_ctabPesqMotivo3._Clear();
					m_ctabPesqMotivo3.setEnabled(true);
				}
			}
			else {
				m_txtCodigoMotivo3.setVisibility(LinearLayout.GONE);
				m_ctabPesqMotivo3.setVisibility(LinearLayout.GONE);
			}
			m_txtCodigoMotivo3.setText(codigoiva);
		}else if (motivo==4){
			if (ise){
				m_txtCodigoMotivo4.setVisibility(LinearLayout.VISIBLE);
				m_ctabPesqMotivo4.setVisibility(LinearLayout.VISIBLE);
				if (iva.MotivoIseIva.trim().length()>0) {
					m_ctabPesqMotivo4._setConteudo(iva.MotivoIseIva);
					String msgerro=Funcoes.ValidaMotivoIseIva(m_ctabPesqMotivo4,true);
					if (msgerro.length()>0) {
						m_ctabPesqMotivo4._Clear();
						if (msgerro.trim().length()>0 && !erro.contains(msgerro))
							erro +=msgerro;
					}else m_ctabPesqMotivo4.setEnabled(false);
				}
				else {
					m_ctabPesqMotivo4._Clear();
					m_ctabPesqMotivo4.setEnabled(true);
				}
			}
			else {
				m_txtCodigoMotivo4.setVisibility(LinearLayout.GONE);
				m_ctabPesqMotivo4.setVisibility(LinearLayout.GONE);
			}
			m_txtCodigoMotivo4.setText(codigoiva);
		}else if (motivo==5){
			if (ise){
				m_txtCodigoMotivo5.setVisibility(LinearLayout.VISIBLE);
				m_ctabPesqMotivo5.setVisibility(LinearLayout.VISIBLE);
				if (iva.MotivoIseIva.trim().length()>0) {
					m_ctabPesqMotivo5._setConteudo(iva.MotivoIseIva);
					String msgerro=Funcoes.ValidaMotivoIseIva(m_ctabPesqMotivo5,true);
					if (msgerro.length()>0) {
						m_ctabPesqMotivo5._Clear();
						if (msgerro.trim().length()>0 && !erro.contains(msgerro))
							erro +=msgerro;
					}else m_ctabPesqMotivo5.setEnabled(false);
				}
				else {
					m_ctabPesqMotivo5._Clear();
					m_ctabPesqMotivo5.setEnabled(true);
				}
			}
			else {
				m_txtCodigoMotivo5.setVisibility(LinearLayout.GONE);
				m_ctabPesqMotivo5.setVisibility(LinearLayout.GONE);
			}
			m_txtCodigoMotivo5.setText(codigoiva);
		}else if (motivo==6){
			if (ise){
				m_txtCodigoMotivo6.setVisibility(LinearLayout.VISIBLE);
				m_ctabPesqMotivo6.setVisibility(LinearLayout.VISIBLE);
				if (iva.MotivoIseIva.trim().length()>0) {
					m_ctabPesqMotivo6._setConteudo(iva.MotivoIseIva);
					String msgerro=Funcoes.ValidaMotivoIseIva(m_ctabPesqMotivo6,true);
					if (msgerro.length()>0) {
						m_ctabPesqMotivo6._Clear();
						if (msgerro.trim().length()>0 && !erro.contains(msgerro))
							erro +=msgerro;
					}else m_ctabPesqMotivo6.setEnabled(false);
				}
				else {
					m_ctabPesqMotivo6._Clear();
					m_ctabPesqMotivo6.setEnabled(true);
				}
			}
			else {
				m_txtCodigoMotivo6.setVisibility(LinearLayout.GONE);
				m_ctabPesqMotivo6.setVisibility(LinearLayout.GONE);
			}
			m_txtCodigoMotivo6.setText(codigoiva);
		}
		if (erro.trim().length()>0)
			Toast.makeText(m_ctx,erro,Toast.LENGTH_LONG).show();
	}

	/**
	 * ValidaData returns a string: one that starts with "exp" blocks closing, one that starts with
	 * "ex1" asks for confirmation, and any other value goes straight on. substring(4) drops the
	 * three-letter prefix and the character after it, leaving the text shown to the user.
	 */
	private void FechaDocumento(){
		String validacao=CTabTipoMov.ValidaData(m_dbe,m_documento.getTipoMov().Codigo,m_documento.getData());
		if (validacao.startsWith("exp")){
			VibraSounds.Play_Fail(m_ctx);
			new Alert(m_ctx).ShowInfoAlert("Atenção!",validacao.substring(4),"OK");
			return;
		}else if (validacao.startsWith("ex1")){
			Alert al=new Alert(m_ctx);
			al.Show2ButtonAlert("Atenção!",validacao.substring(4)+"\nContinuar?","Sim","Não");
			al.setOnRetAlertListener(new Alert.RetAlertListener() {
				@Override
				public void RetAlert(Context context, int bt, String retVal, String extra2, String extra3) {
					if (bt==1)
						FechaDocumento_CheckRGPD();
				}
			});
			return;
		}
		FechaDocumento_CheckRGPD();
	}
	/**
	 * The RGPD consent choice is asked only when the client has RGPD 0, Diversos "0" and the
	 * ClassificaRGPD_FT setting is 1. OK passes true with the selected list id parsed as an
	 * integer; Cancel does nothing. Every other client closes with false and 0.
	 */
	private void FechaDocumento_CheckRGPD(){
		if (m_Cliente.RGPD==0 &&  m_Cliente.Diversos.equals("0") &&  MainMod.config_ParamGeral_Div.ClassificaRGPD_FT==1){
			Alert al = new Alert(m_ctx);
			al.setOnRetAlertListener(new Alert.RetAlertListener() {
											 @Override
											 public void RetAlert(Context context, int button, String mstrSelIdRGPD, String String2, String String3) {
												 if (button == 1)
													 FechaDocumento_FechaMesmo(true,Integer.valueOf(mstrSelIdRGPD));
											 }
										 }
			);
			al.ShowSingleSelDialog("Autorização de tratamento de dados - RGPD", "Ok", "Cancelar", MainMod.Lista_RGPD_Fichas, "0");
		}else
			FechaDocumento_FechaMesmo(false,0);
	}
	/**
	 * The close listener is registered before the flag is set and FechaDoc is called, so the
	 * result cannot arrive before a listener exists.
	 */
	private void FechaDocumento_FechaMesmo(boolean ClienteBreveSemContribuinte,int ficharegidRGPD){
		m_dialog=ProgressDialog.show(m_ctx, "Fechando Documento!", "",true);
		m_documento.setOnDocCloseListener(new Doc.onDocCloseListener() {
			@Override
			public void onDocClose(boolean result, boolean uploadresult, final String NumGerado, String uploadmsg) {
				// Outcomes: a saved and uploaded document returns RESULT_OK with NumGerado
				// (printed first when order printing is on); a failed upload shows the document's
				// LastErrorMsg and clears m_isFechandoDoc so Continue can retry; a false result
				// only shows uploadmsg in the open dialog and leaves the flag set.
				if (result) {
					if (uploadresult) {
						if (MainMod.config_ImpEncomenda == 1) {
							// With the PDF printer model nothing is printed here; the caller also
							// gets the type code and the year, which is the first four characters
							// of the year-month-day document date.
							if (MainMod.config_PrinterModel==BluetoothPrinter.modPDFDocument){
								m_dialog.dismiss();
								Intent intent = new Intent();
								Bundle params = new Bundle();
								params.putString("NumGerado", NumGerado);
								params.putString("TipoGerado", m_documento.getTipoMov().Codigo);
								params.putString("AnoGerado",m_documento.getData().substring(0,4));
								intent.putExtras(params);
								FuncoesDB.DbEmp_Close(m_dbe);
								setResult(RESULT_OK, intent);
								finish();
								return;
							}
							// Bluetooth printing returns to the caller only after the print
							// callback runs; when Bluetooth is off, TostaBluetooth gets the dialog
							// and the screen stays open.
							if (Funcoes.CheckBluetoothEnabled((Activity) m_ctx)){
								ImprimeDocs imp = new ImprimeDocs(m_ctx, m_dialog,false);
								imp.setOnImprimiuListener(new ImprimeDocs.onImprimiuListener() {
								@Override
								public void onImprimiu(String result) {
									m_dialog.dismiss();
									Intent intent = new Intent();
									Bundle params = new Bundle();
									params.putString("NumGerado", NumGerado);
									intent.putExtras(params);
									FuncoesDB.DbEmp_Close(m_dbe);
									setResult(RESULT_OK, intent);
									finish();
								}
							});
								imp.ImprimeEncomenda(m_documento.getTipoMov().Codigo, NumGerado,m_documento.getData().substring(0, 4), 1);
							}else
								Funcoes.TostaBluetooth(m_ctx,m_dialog);
						} else {
							m_dialog.dismiss();
							Intent intent = new Intent();
							Bundle params = new Bundle();
							params.putString("NumGerado", NumGerado);
							intent.putExtras(params);
							FuncoesDB.DbEmp_Close(m_dbe);
							setResult(RESULT_OK, intent);
							finish();
						}
					} else {
						m_dialog.dismiss();
						VibraSounds.Play_Fail(m_ctx);
						new Alert(m_ctx).ShowInfoAlert("Atenção!", m_documento.LastErrorMsg, "OK");
						m_isFechandoDoc = false;
					}
				} else {
					m_dialog.setMessage(uploadmsg);
				}
			}
		});
		m_isFechandoDoc = true;
		m_documento.FechaDoc(m_ctx,ClienteBreveSemContribuinte,ficharegidRGPD);
	}
	/**
	 * Returns Erro(-1, message) for the first group of checks that fails, or Erro(0, "") when all
	 * pass, and reads only the document, which ContinuarGravar has just filled.
	 */
	private Erro VerificaCamposPreenchidos() {
		String erro = "";
		// This else-if chain reports just the first missing field among date, contributor,
		// country, name and postcode.
		if (m_documento.getData().trim().length() == 0)
			erro = "Não preencheu a data do documento!";
		else if (m_documento.getCliente().Contribuinte.trim().length() == 0)
			erro = "Não preencheu o contribuinte!";
		else if (m_documento.getCliente().Pais.trim().length() == 0)
			erro = "Não preencheu o país!";
		else if (m_documento.getCliente().Descricao.trim().length() == 0)
			erro = "Não preencheu o nome do cliente!";
		else if (m_documento.getCliente().CodPost.trim().length() == 0)
			erro = "Não preencheu o código postal do cliente!";
		// Dates are compared as year-month-day strings, whose text order is also their date order.
		// A document dated on or after a non-blank DataAltIva gets the VAT-change message, which
		// replaces any earlier message.
		if (m_documento.getData().compareTo(MainMod.config_ExportVendedores.DataAltIva)>=0 && MainMod.config_ExportVendedores.DataAltIva.trim().length()>0)
			erro= MainMod.getMsgIvaAlteracoes();
		RetDiversos ret = FuncoesVerba.VerDatas(m_documento.getData());
		// A failed date check returns at once with its own message and takes priority over
		// anything collected so far.
		if (!ret.boolResult)
			return new Erro(-1, ret.retMsg);
		if (m_loMotivosIsencao.getVisibility()==LinearLayout.VISIBLE) {
			// For each visible exemption slot, an empty selection sets the missing-reason message
			// and replaces earlier text. A filled one is validated, and a new message is appended
			// on its own CRLF line unless erro already contains it.
			if (m_txtCodigoMotivo1.getVisibility()==LinearLayout.VISIBLE) {
				if (m_ctabPesqMotivo1._getConteudo().Codigo.trim().length()==0)
					erro = "Não preencheu o motivo de isenção do IVA!";
				else {
					String msgerro = Funcoes.ValidaMotivoIseIva(m_ctabPesqMotivo1, false);
					if (msgerro.trim().length() > 0 && !erro.contains(msgerro)) {
						if (erro.length() > 0) erro += "\r\n";
						erro += msgerro;
					}
				}
			}
			if (m_txtCodigoMotivo2.getVisibility()==LinearLayout.VISIBLE) {
				if (m_ctabPesqMotivo2._getConteudo().Codigo.trim().length()==0)
					erro = "Não preencheu o motivo de isenção do IVA!";
				else {
					String msgerro = Funcoes.ValidaMotivoIseIva(m_ctabPesqMotivo2, false);
					if (msgerro.trim().length() > 0 && !erro.contains(msgerro)) {
						if (erro.length() > 0) erro += "\r\n";
						erro += msgerro;
					}
				}
			}
			if (m_txtCodigoMotivo3.getVisibility()==LinearLayout.VISIBLE) {
				if (m_ctabPesqMotivo3._getConteudo().Codigo.trim().length()==0)
					erro = "Não preencheu o motivo de isenção do IVA!";
				else {
					String msgerro = Funcoes.ValidaMotivoIseIva(m_ctabPesqMotivo3, false);
					if (msgerro.trim().length() > 0 && !erro.contains(msgerro)) {
						if (erro.length() > 0) erro += "\r\n";
						erro += msgerro;
					}
				}
			}
			if (m_txtCodigoMotivo4.getVisibility()==LinearLayout.VISIBLE) {
				if (m_ctabPesqMotivo4._getConteudo().Codigo.trim().length()==0)
					erro = "Não preencheu o motivo de isenção do IVA!";
				else {
					String msgerro = Funcoes.ValidaMotivoIseIva(m_ctabPesqMotivo4, false);
					if (msgerro.trim().length() > 0 && !erro.contains(msgerro)) {
						if (erro.length() > 0) erro += "\r\n";
						erro += msgerro;
					}
				}
			}
			if (m_txtCodigoMotivo5.getVisibility()==LinearLayout.VISIBLE) {
				if (m_ctabPesqMotivo5._getConteudo().Codigo.trim().length()==0)
					erro = "Não preencheu o motivo de isenção do IVA!";
				else {
					String msgerro = Funcoes.ValidaMotivoIseIva(m_ctabPesqMotivo5, false);
					if (msgerro.trim().length() > 0 && !erro.contains(msgerro)) {
						if (erro.length() > 0) erro += "\r\n";
						erro += msgerro;
					}
				}
			}
			if (m_txtCodigoMotivo6.getVisibility()==LinearLayout.VISIBLE) {
				if (m_ctabPesqMotivo6._getConteudo().Codigo.trim().length()==0)
					erro = "Não preencheu o motivo de isenção do IVA!";
				else {
					String msgerro = Funcoes.ValidaMotivoIseIva(m_ctabPesqMotivo6, false);
					if (msgerro.trim().length() > 0 && !erro.contains(msgerro)) {
						if (erro.length() > 0) erro += "\r\n";
						erro += msgerro;
					}
				}
			}
		}
		if (erro.trim().length() > 0)
			return new Erro(-1, erro);
		// The transport start date, then the start time, are required.
		if (m_documento.getDadosTransp().Data_Inicio.trim().length()==0)
			erro="Data de início do transporte não definida !";
		else if (m_documento.getDadosTransp().Hora_Inicio.trim().length()==0)
			erro="Hora de início do transporte não definida !";
		if (erro.trim().length() > 0)
			return new Erro(-1, erro);
		// The end date and end time must be given together or left out together.
		if (m_documento.getDadosTransp().Data_Fim.trim().length()==0 && m_documento.getDadosTransp().Hora_Fim.trim().length()>0)
			erro="Data de fim do transporte não definida !";
		if (m_documento.getDadosTransp().Data_Fim.trim().length()>0 && m_documento.getDadosTransp().Hora_Fim.trim().length()==0)
			erro="Hora de fim do transporte não definida !";
		if (erro.trim().length() > 0)
			return new Erro(-1, erro);
		// Start and end are compared as date text plus time text. An earlier day always sorts
		// first, and on the same day the times decide, as long as both values use the same
		// fixed-width formats.
		if (m_documento.getDadosTransp().Data_Fim.trim().length()>0 && m_documento.getDadosTransp().Hora_Fim.trim().length()>0) {
			if ((m_documento.getDadosTransp().Data_Inicio.trim()+m_documento.getDadosTransp().Hora_Inicio.trim()).compareTo(
							m_documento.getDadosTransp().Data_Fim.trim() + m_documento.getDadosTransp().Hora_Fim.trim()) > 0) {
				erro = "Data e hora final não pode ser inferior a inicial!";
			}
		}
		if (erro.trim().length() > 0)
			return new Erro(-1, erro);
		// The loading block, then the unloading block, must each have a postcode, address,
		// locality and country; only the first missing one is reported.
		if (m_documento.getDadosTransp().Carga_CodPostal.trim().length()==0)
			erro="Codigo postal de carga não definido !";
		else if (m_documento.getDadosTransp().Carga_CodPostal.trim().length()==0)
			erro="Codigo postal de carga não definido !";
		else if (m_documento.getDadosTransp().Carga_Morada.trim().length()==0)
			erro="Morada de carga não definida !";
		else if (m_documento.getDadosTransp().Carga_Localidade.trim().length()==0)
			erro="Localidade de carga não definida !";
		else if (m_documento.getDadosTransp().Carga_Pais.trim().length()==0)
			erro="País de carga não definido !";
		else if (m_documento.getDadosTransp().Descarga_CodPostal.trim().length()==0)
			erro="Codigo postal de descarga não definido !";
		else if (m_documento.getDadosTransp().Descarga_CodPostal.trim().length()==0)
			erro="Codigo postal de descarga não definido !";
		else if (m_documento.getDadosTransp().Descarga_Morada.trim().length()==0)
			erro="Morada de descarga não definida !";
		else if (m_documento.getDadosTransp().Descarga_Localidade.trim().length()==0)
			erro="Localidade de descarga não definida !";
		else if (m_documento.getDadosTransp().Descarga_Pais.trim().length()==0)
			erro="País de descarga não definido !";
		if (erro.trim().length() > 0)
			return new Erro(-1, erro);
		return new Erro(0, "");
	}

	/**
	 * Fills the combo passed as p[0] with every distinct plate found in MovCliente, using the
	 * value as both key and text. An exception ends the loop silently and can leave the combo
	 * partly filled.
	 */
	class CarregaMatriculas extends AsyncTask<ECombo, Void, Void> {

		@Override
		protected void onPostExecute( Void result) {
			// Starting the employee query only after this task ends keeps the two background
			// queries on m_dbe from running at the same time.
			new CarregaFuncionarios().execute(m_cmbFuncionario);
			super.onPostExecute(result);
		}

		@Override
		protected Void doInBackground( ECombo... p) {
			try {
			Cursor cur;
			String m;
			cur=m_dbe.Database().rawQuery("Select Distinct Matricula from MovCliente Order By Matricula",null);
			if(cur!=null){
				while(cur.moveToNext()){
					m=FuncoesDB.cs(cur,"Matricula");
					p[0]._addItem(m,m);
				}
				cur.close();
			}
			} catch (Exception e) {

			}
			return null;
		}
	}
	/**
	 * Fills the employee combo with technician names from movenc followed by employee names from
	 * tabfuncionarios. UNION ALL keeps duplicates, so a name found in both tables appears twice,
	 * and the ORDER BY sorts the whole combined list.
	 */
	class CarregaFuncionarios extends AsyncTask<ECombo, Void, Void> {

		@Override
		protected void onPostExecute( Void result) {
			super.onPostExecute(result);
		}

		@Override
		protected Void doInBackground( ECombo... p) {
			try {
			Cursor cur;
			String m;
			cur=m_dbe.Database().rawQuery("select distinct tecnico as descricao from movenc " +
					"union all Select descricao from tabfuncionarios order by descricao",null);
			if(cur!=null){
				while(cur.moveToNext()){
					m=FuncoesDB.cs(cur,"descricao");
					p[0]._addItem(m,m);
				}
				cur.close();
			}
			} catch (Exception e) {

			}
			return null;
		}
	}
	/**
	 * After a contributor is picked from the list, looks that contributor up to fill the client
	 * fields. It can also offer to move the document to an existing client record. The fields hold
	 * what doInBackground reads for onPostExecute, and newcliente is the code of the matching
	 * client.
	 */
	class CarregaDadosUltMov extends AsyncTask<Void,Void,Void>{

		String mcontribuinte,mdeferencia,mnomecli,mmorada,mlocal,mcodpost,mpais,mtelefone,mtelemovel,newcliente;
		boolean transfmov=false,mtransferecliente;
		@Override
		protected void onPreExecute() {
			// The task is cancelled, so onPostExecute applies nothing, when the checkbox is
			// unticked, when the current client is not a Diversos "1" client, or when the
			// contributor box is blank.
			if (!m_chkCarregaDadosUltMov.isChecked()){
				cancel(true);
				return;
			}
			if (!m_Cliente.Diversos.equals("1")){
				cancel(true);
				return;
			}
			mcontribuinte=m_txtContribuinte.getText().toString();
			if (mcontribuinte.trim().length()==0){
				cancel(true);
				return;
			}
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try{
				Cursor cur;
				ArrayList<String> args;
				String codigocli="";
				args=new ArrayList<String>();
				args.add(mcontribuinte);
				boolean Diversos=false;
				// Only the first Clientes row with this contributor is read. Its code is kept only
				// when that client is not itself Diversos, so a Diversos match is handled like no
				// match.
				cur=m_dbe.Database().rawQuery("Select Codigo,Descricao,Diversos from Clientes Where Contribuinte=? ",Funcoes.stringarray_ArrayList2Array(args));
				if (cur!=null){
					if (cur.moveToFirst()){
							int tt=FuncoesDB.ci(cur,"Diversos");
							Diversos=tt==1;
						codigocli=FuncoesDB.cs(cur,"Codigo");
					}
					cur.close();
				}

				if (Diversos){
					codigocli="";
				}
				// With no usable client, the newest MovEnc row for the contributor supplies the
				// data, but only when that contributor differs from the loaded client's. If it is
				// the same, nothing is read and mnomecli stays null.
				if (codigocli.trim().length()==0){
					if (!m_Cliente.Contribuinte.equals(mcontribuinte)){
						args=new ArrayList<String>();
						args.add(mcontribuinte);
						cur=m_dbe.Database().rawQuery("Select Contribuinte,Deferencia,Descricao,Morada,Local,CodPostal,Pais,Telefone,Telemovel from MovEnc where Contribuinte=?" +
								" Order by Data DESC Limit 1",Funcoes.stringarray_ArrayList2Array(args));
						if (cur!=null){
							if (cur.moveToFirst()){
								mcontribuinte=FuncoesDB.cs(cur,"Contribuinte");
								mdeferencia=FuncoesDB.cs(cur,"Deferencia");
								mnomecli=FuncoesDB.cs(cur,"Descricao");
								mmorada=FuncoesDB.cs(cur,"Morada");
								mlocal=FuncoesDB.cs(cur,"Local");
								mcodpost=FuncoesDB.cs(cur,"CodPostal");
								mpais=FuncoesDB.cs(cur,"Pais");
								mtelefone=FuncoesDB.cs(cur,"Telefone");
								mtelemovel=FuncoesDB.cs(cur,"Telemovel");
							}
							cur.close();
						}
					}
				}else{
					// A matching regular client sets transfmov, and its stored data is read into
					// the same fields for the form.
					transfmov=true;
					newcliente=codigocli;
					args=new ArrayList<String>();
					args.add(codigocli);
					cur=m_dbe.Database().rawQuery("Select Contribuinte, Pais, Deferencia, Descricao, Morada, Local, CodPost, Pais, Telefone, Telemovel From Clientes Where Codigo=? "
							,Funcoes.stringarray_ArrayList2Array(args));
					if (cur!=null){
						if (cur.moveToFirst()){
							mcontribuinte=FuncoesDB.cs(cur,"Contribuinte");
							mdeferencia=FuncoesDB.cs(cur,"Deferencia");
							mnomecli=FuncoesDB.cs(cur,"Descricao");
							mmorada=FuncoesDB.cs(cur,"Morada");
							mlocal=FuncoesDB.cs(cur,"Local");
							mcodpost=FuncoesDB.cs(cur,"CodPost");
							mpais=FuncoesDB.cs(cur,"Pais");
							mtelefone=FuncoesDB.cs(cur,"Telefone");
							mtelemovel=FuncoesDB.cs(cur,"Telemovel");
						}
						cur.close();
					}

				}

			}catch (Exception ex){
				Log.e("CarregaDadosUltMov",ex.getMessage());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The checkbox is checked again here, since it may have been unticked while the query
			// ran.
			if (m_chkCarregaDadosUltMov.isChecked()) {
				if (transfmov) {
					Alert al = new Alert(m_ctx);
					al.Show2ButtonAlert("Faturação de Clientes", "Foi encontrado um cliente com o contribuinte introduzido.\n" +
							"É possível transferir os lançamentos para essa ficha de cliente.\n\n" +
							"Pretende transferir os lançamentos?", "Sim", "Não");
					al.setOnRetAlertListener(new Alert.RetAlertListener() {
						@Override
						public void RetAlert(Context context, int bt, String retval, String extra2, String extra3) {
							// Saying yes reloads m_Cliente with the found code and, only if that
							// load succeeds, moves the document to that client with the same
							// movement type.
							mtransferecliente = bt == 1;
							if (mtransferecliente) {
								if (m_Cliente.LoadDB(m_dbe, newcliente))
									m_documento.ChangeClienteTipo(m_ctx,m_Cliente,m_TipoMov);
							}
						}
					});
				}
				// mnomecli is non-null only when a row was read, so the form is overwritten only
				// after a successful lookup.
				if (mnomecli != null) {
					m_txtContribuinte.setText(mcontribuinte);
					m_txtDeferencia.setText(mdeferencia);
					m_txtLocal.setText(mlocal);
					m_txtMorada.setText(mmorada);
					m_txtNome.setText(mnomecli);
					m_txtTelefone.setText(mtelefone);
					m_txtTelemovel.setText(mtelemovel);
					m_ctabPesqCodPostal._setConteudo(m_dbe, mcodpost);
					m_ctabPesqPais._setConteudo(m_dbe, mpais);
				}
			}
			super.onPostExecute(result);
		}
	}
	/**
	 * Fills the contributor list with up to ten rows matching the country, contributor and name
	 * fields, taken from MovCliente and from Clientes. sql and args are built on the UI thread in
	 * onPreExecute and read in doInBackground.
	 */
	class LoadContribuintes extends AsyncTask<Void, Void, Void> {
		StringBuilder sql;
		ArrayList<String> args;
		int conta = 0;
		ProgressDialog pgdialog;

		@Override
		protected void onPreExecute() {
			pgdialog = ProgressDialog.show(m_ctx, "Aguarde por Favor!",
					"Carregando Contribuintes ", true);
			String pais=m_ctabPesqPais._getConteudo().Codigo;
			String cont = m_txtContribuinte.getText().toString();
			String nom = m_txtNomePesquisa.getText().toString();
			// A search needs at least three non-blank characters in the contributor or in the
			// name; otherwise the list is cleared and the task stops.
			if (cont.trim().length() < 3 && nom.trim().length() < 3) {
				m_lvwContribuintes._clearRecords();
				pgdialog.dismiss();
				this.cancel(true);
				return;
			}
			if (pais.trim().equals("PT") && cont.trim().equals("999999990") && nom.trim().length()==0)
				m_lvwContribuintes._clearRecords();
			if (nom.trim().length() > 0) {
				// Spaces in the name become LIKE wildcards, so "a b" searches "%a%b%" and matches
				// names with text between the two words.
				nom=nom.replace(" ","%");
			}
			// A search already running makes this one stop, so two tasks never add rows to the
			// list at once.
			if (m_isLoading) {
				pgdialog.dismiss();
				this.cancel(true);
				return;
			}
			m_isLoading = true;
			m_lvwContribuintes._clearRecords();
			sql = new StringBuilder();
			args = new ArrayList<String>();
			// The first half reads MovCliente. Its name is the Descricao of the newest MovCliente
			// row with the same country and contributor, so an entity always shows its latest
			// name.
			sql.append("Select distinct MovCliente.Pais as Pais,MovCliente.Contribuinte as Contribuinte, MovCliente.Morada as Morada,MovCliente.Local as Local ,MovCliente.Deferencia as Deferencia ,MovCliente.CodPostal as CodPost,");
			sql.append(" (Select mv.Descricao from MovCliente as mv Where mv.Pais=MovCliente.Pais and mv.Contribuinte=MovCliente.Contribuinte order by mv.Data desc Limit 1) as Descricao");
			sql.append(" From MovCliente");
			sql.append(" Where MovCliente.NumRegisto>0 ");
			if (pais.trim().length()>0){
				sql.append(" and MovCliente.Pais=?");
				args.add(pais);
			}
			// The contributor value 999999990 is never used as a filter; it then lists rows by
			// country and name only.
			if (cont.trim().length() > 0 && !cont.trim().equals("999999990")) {
				sql.append(" and MovCliente.Contribuinte Like ?");
				args.add("%" + cont + "%");
			}
			if (nom.trim().length() > 0) {
				sql.append(" and MovCliente.Descricao Like ?");
				args.add("%" + nom + "%");
			}
			sql.append(" Union ");
			sql.append(" Select distinct Clientes.[Pais] as Pais,Clientes.[Contribuinte] as Contribuinte,Clientes.Morada as Morada,Clientes.Local as Local,Clientes.deferencia as Deferencia,Clientes.CodPost as CodPost,");
			// In the Clientes half, a client with no MovCliente rows shows its own Descricao, and
			// any other client shows the newest MovCliente name for its country and contributor.
			// The name filter below repeats this same expression so it matches what is displayed.
			sql.append(" (Case (Select Count(NumRegisto) from MovCliente  Where MovCliente.Codigo = Clientes.Codigo)");
			sql.append(" When 0 Then Clientes.Descricao");
			sql.append(" Else (Select Mv.Descricao from MovCliente as Mv  Where Mv.Pais = Clientes.Pais and Mv.Contribuinte = Clientes.Contribuinte Order By Mv.Data Desc Limit 1)");
			sql.append(" End) as Descricao");
			sql.append(" From Clientes");
			sql.append(" Where Clientes.NumRegisto>0 ");
			if (pais.trim().length()>0){
				sql.append(" and Clientes.Pais=?");
				args.add(pais);
			}
			if (cont.trim().length() > 0 && !cont.trim().equals("999999990")) {
				sql.append(" and Clientes.Contribuinte Like ?");
				args.add("%" + cont + "%");
			}
			if (nom.trim().length() > 0) {
				sql.append(" and ");
				sql.append(" (Case (Select Count(NumRegisto) from MovCliente Where MovCliente.Codigo = Clientes.Codigo) ");
				sql.append(" When 0 Then Clientes.Descricao ");
				sql.append(" Else (Select Mv.Descricao from MovCliente as Mv  Where Mv.Pais = Clientes.Pais and Mv.Contribuinte = Clientes.Contribuinte Order By Mv.Data Desc Limit 1)");
				sql.append(" End) Like ?");
				args.add("%" + nom.trim() + "%");
			}
			// Placeholders are filled in order (country, contributor, name for each half), so args
			// must be appended in the same order as the clauses. Limit 10 applies to the combined
			// result.
			sql.append(" Order By Pais, Contribuinte Limit 10");
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				Cursor cur = m_dbe.Database().rawQuery(sql.toString(), Funcoes.stringarray_ArrayList2Array(args));
				int i;
				if (cur != null) {
					// Rows are added without refreshing the list; onPostExecute refreshes it once.
					// conta counts the rows added, and the loop also stops when m_stopLoad is
					// true.
					while (cur.moveToNext() && !m_stopLoad) {
						conta++;
						i = m_lvwContribuintes._addItem(false);
						m_lvwContribuintes._setColumnValue(i, "Contribuinte", cur.getString(cur.getColumnIndex("Contribuinte")), false);
						m_lvwContribuintes._setColumnValue(i, "Nome", cur.getString(cur.getColumnIndex("Descricao")), false);
						m_lvwContribuintes._setColumnValue(i, "Morada", cur.getString(cur.getColumnIndex("Morada")), false);
						m_lvwContribuintes._setColumnValue(i, "Local", cur.getString(cur.getColumnIndex("Local")), false);
						m_lvwContribuintes._setColumnValue(i, "CodPost", cur.getString(cur.getColumnIndex("CodPost")), false);
						m_lvwContribuintes._setColumnValue(i, "Pais", cur.getString(cur.getColumnIndex("Pais")), false);
						m_lvwContribuintes._setColumnValue(i, "Deferencia", cur.getString(cur.getColumnIndex("Deferencia")), false);

						}
					cur.close();
				}

			} catch (Exception ex) {

			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			m_lvwContribuintes._notifyAdapter();
			m_lvwContribuintes._setHeightBasedOnNumRecords();
			// Exactly ten rows means the limit was probably reached. The warning to refine the
			// search appears once per screen because m_msg10registos then stays true.
			if (conta == 10) {
				if (!m_msg10registos) {
					new Alert(m_ctx).ShowInfoAlert("Atenção", 	"Foram apenas carregado 10 resultados na lista.\n"
									+ "Caso o que pretenda não esteja na lista, refine a pesquisa por favor!\n"
									+ "Esta mensagem não sera mais apresentada nesta sessão de fecho deste documento."

							, "OK");

					m_msg10registos = true;
				}
			}
			pgdialog.dismiss();
			// Clearing m_isLoading here allows the next search; it is cleared only when the task
			// reaches onPostExecute.
			m_isLoading = false;
			super.onPostExecute(result);
		}
	}

}
