package pt.elsif.avvendedor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

/*
 * Invoice closing screen: reads the intent extras, finds and wires the views,
 * sets up the value and address pickers, loads the document and applies the
 * enabled/visible rules from the configuration.
 */
public class frmFacturaCli1_Ins_Fecha extends Activity {


	/**
	 * Re-entry guard for the two final-discount fields. While it is false, a change to either
	 * field is ignored. Clearing the other discount field therefore does not start a second
	 * simulation.
	 */
	private boolean mCalcTotais = true;
	boolean bigscr=false;
	
	Context m_ctx;
	
	DB_Empresa m_dbe;

	TextView m_lblTipo;
	TextView m_lblDescTipo;
	
	ETextBox m_txtNumero;
	TextView m_lblValorAAcumular;
	TextView m_lblValorAcumulado;
	TextView m_lblPontosMov;
	TextView m_lblPontosDisponiveis;
	
	CTabPesqMotivosIseIva m_ctabPesqMotivo1;
	CTabPesqMotivosIseIva m_ctabPesqMotivo2;
	CTabPesqMotivosIseIva m_ctabPesqMotivo3;
	CTabPesqMotivosIseIva m_ctabPesqMotivo4;
	CTabPesqMotivosIseIva m_ctabPesqMotivo5;
	CTabPesqMotivosIseIva m_ctabPesqMotivo6;
	ETextBox m_txtCodigoMotivo1;
	ETextBox m_txtCodigoMotivo2;
	ETextBox m_txtCodigoMotivo3;
	ETextBox m_txtCodigoMotivo4;
	ETextBox m_txtCodigoMotivo5;
	ETextBox m_txtCodigoMotivo6;
	
	EMaisMenos m_eintCondPag;
	Edata m_dataencerramento;
	EValor m_evalDescFinalPerc; 
	EValor m_evalDescFinalVal; 
	EValor m_evalTotalDocumento;
	EValor m_evalEntregou;
	EValor m_evalTroco;
	ETextBox m_txtObsExtrato;
	ETextBox m_txtObsGeral;
	
	double m_valordesc;
	double m_valoriliq;
	
	ImageButton m_butPesqObsGeral;	
	ImageButton m_butPesqContribs;
	
	ETextBox m_txtNomePesquisa;
	ECheckBox m_chkCarregaDadosUltMov;
	ListViewManager m_lvwContribuintes;
	EButton m_butSelecionar;
	
	EButton m_butContinuar;
	EButton m_butCancelar;
	
	CTabPesqPostal m_ctabCarga_CodPostal;
	CTabPesqDefault m_ctabCarga_Pais;
	CTabPesqDefault m_ctabCarga_Expedicao;
	ECombo m_cmbCarga_Matricula;
	ETextBox m_txtCarga_Localizacao;
	ETextBox m_txtCarga_ArmazemDescricao;
	CTabPesqPostal m_ctabDescarga_CodPostal;
	CTabPesqDefault m_ctabDescarga_Pais;
	ETextBox m_txtDescarga_Morada;
	ETextBox m_txtDescarga_Localizacao;
	ETextBox m_txtDescarga_EntregaID;
	ETextBox m_txtDescarga_ArmazemDescricao;
	ETextBox m_txtCarga_Morada;

	CTabPesqDefault m_ctabPesqPais;

	LinearLayout m_loPontos1;

	LinearLayout m_loPontos2;

	LinearLayout m_loTroco;

	LinearLayout m_loDadosCliente;

	LinearLayout m_loDadosTransporte;
	
	CTabPesqCAE cTabPesqCAE;
	LinearLayout loCae;
	
	LinearLayout m_loSujPassivo;
	Esel m_eselSujPassivo;
	
	LinearLayout m_loFormaPag;
	
	EButton m_butInverter;
	
	CTabPesqClientesMoradas m_ctabPesqClientesMoradas_Fact;
	CTabPesqClientesMoradas m_ctabPesqClientesMoradas_Descarga;
	
	LinearLayout m_loMotivosIsencao;
	
	ECheckBox m_chkVisualizarDadosTransporte;
	ECheckBox m_chkVerDadosCliente;
	
	VerticalScrollView m_vsbMain;
	ETextBox m_txtContribuinte;
	ETextBox m_txtNome;
	ETextBox m_txtMorada;
	ETextBox m_txtLocal;
	ETextBox m_txtDeferencia;
	
	ETextBox m_txtCarga_Rua;
	ETextBox m_txtCarga_Policia;
	ETextBox m_txtCarga_Localidade;
	ETextBox m_txtCarga_Distrito;
	
	ETextBox m_txtDescarga_Rua;
	ETextBox m_txtDescarga_Policia;
	ETextBox m_txtDescarga_Distrito;
	ETextBox m_txtDescarga_Localidade;
	EButton m_butCopiarDadosCliente2Descarga;
	
	CTabPesqPostal m_ctabPesqCodPostal;
	
	String m_scliente;
	String m_stipo;
	String m_snumero;
	String m_sdata;
	
	CTabTipoMov m_TipoMov;
	CTabClientes m_Cliente;
	CTabFormasPagSel m_ctabPagaComoSel;
	Edata m_edatData_Inicio;
	Edata m_edatData_Recepcao;
	Edata m_edatData_Fim;
	Edata m_edatData_Entrega;
	Ehora m_ehorHora_Inicio;
	Ehora m_ehorHora_Fim;
	
	/**
	 * Document total. It starts from the "TotalDoc" extra and is overwritten after every totals
	 * simulation. The amount-tendered and change checks compare against this value.
	 */
	double m_totaldoc;
	
	Doc m_documento;
	
	ProgressDialog m_dialog;
	
	/**
	 * Everything is wired in one pass. The document load at the end is asynchronous, so the fields
	 * it fills and the enable rules it applies replace the defaults set earlier in this method.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	
		m_ctx=this;
		
		m_dbe = new DB_Empresa(m_ctx,MainMod.DB_EmpresaName);

		bigscr=Funcoes.boolean_IsBigDisplay();
		
		// Both layouts must declare every id looked up below, or findViewById returns null and the
		// casts and calls fail.
		if (bigscr) {
			setContentView(R.layout.frmfacturacli1_ins_fecha_tab);
		}
		else
		{
			setContentView(R.layout.frmfacturacli1_ins_fecha);
		}
		
		// A missing key leaves its string field null and its double field 0.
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
		
			
		// The company database stays open for the whole screen. Cancel closes it; the pickers and
		// list below all share this same instance.
		m_dbe.open();
		
		m_TipoMov = new CTabTipoMov();
		m_TipoMov.LoadDBForMov(m_dbe, m_stipo, m_sdata);
	
		m_Cliente = new CTabClientes();
		m_Cliente.LoadDB(m_dbe, m_scliente);
		
		// Must follow both loads above, since the document is built from the loaded movement type
		// and client.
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
		// Picking a new closing date reloads the movement type for that date and shows the next
		// number it reports. The number shown always matches the chosen date.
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
		
		m_ctabPesqClientesMoradas_Fact=(CTabPesqClientesMoradas)findViewById(R.id.frmFacturaCli1_Ins_Fecha_ctabPesqClientesMoradas_Fact);
		// The last argument differs between the two address pickers: "N" for billing here, "T" for
		// unloading below.
		m_ctabPesqClientesMoradas_Fact._Init(m_ctx,false, m_scliente, "N");
		m_ctabPesqClientesMoradas_Fact._setInicialText("Morada Alternativa de Faturação - Clique para selecionar");
		m_ctabPesqClientesMoradas_Fact.setOnClicouListener(new CTabPesqClientesMoradas.onClicouListener() {
			
			@Override
			public void onClicou(CTabClientesMoradas cSel) {
				m_documento.setM_ClientesMorada_Fact(cSel);
				m_txtDeferencia.setText(cSel.Deferencia);
				m_txtMorada.setText(cSel.Morada);
				m_txtLocal.setText(cSel.Local);
				m_ctabPesqCodPostal._setConteudo(null, cSel.CodPost);
			}
		});
		
		m_ctabPesqClientesMoradas_Descarga=(CTabPesqClientesMoradas)findViewById(R.id.frmFacturaCli1_Ins_Fecha_ctabPesqClientesMoradas_Descarga);
		m_ctabPesqClientesMoradas_Descarga._Init(m_ctx,false, m_scliente, "T");
		m_ctabPesqClientesMoradas_Descarga._setInicialText("Morada Alternativa de Descarga - Clique para selecionar");
		m_ctabPesqClientesMoradas_Descarga.setOnClicouListener(new CTabPesqClientesMoradas.onClicouListener() {
			
			@Override
			public void onClicou(CTabClientesMoradas cSel) {
				// A blank code means no alternative address was chosen. The unloading fields go
				// back to the document's own transport data, and the transport address code is
				// cleared.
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
					// Must stay after the postal code is set on the picker, because the district
					// is read back from the picker's current content.
					m_txtDescarga_Distrito.setText(m_ctabDescarga_CodPostal._getConteudo().Distrito);
					m_ctabDescarga_Pais._setConteudo(m_documento.getDadosTransp().Descarga_Pais);
					m_txtDescarga_EntregaID.setText(m_documento.getDadosTransp().Descarga_EntregaID);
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
		
		cTabPesqCAE=(CTabPesqCAE)findViewById(R.id.frmFacturaCli1_Ins_Fecha_ctabCAE);
		loCae=(LinearLayout)findViewById(R.id.frmFacturaCli1_Ins_Fecha_loCAE);
		
		cTabPesqCAE._Init(m_ctx, false);
		cTabPesqCAE._setConteudo(m_documento.getCAE());
		
		// AlteraCAE decides visibility first. A blank main CAE then hides the panel whatever
		// AlteraCAE says. Continue only checks the CAE when the panel is visible.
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
		
		if (MainMod.config_ParamGeral.Retalhista==1)
		{
			m_eselSujPassivo._setLista(MainMod.Lista_SujeitoPassivo_Retalhista);
		}	
		else 
		{
			m_eselSujPassivo._setLista(MainMod.Lista_SujeitoPassivo_NaoRetalhista);
		}
		
		
		// The taxable-person selector is shown only when the movement type asks for it.
		if (m_TipoMov.Mov_PedeSujPass == true) {
			m_loSujPassivo.setVisibility(View.VISIBLE);

		}
		else
		{
			m_loSujPassivo.setVisibility(View.GONE);
		}
		
		// Initial transport panel state. After load, only the checkbox is reset; the panel keeps
		// the visibility set here.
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
						if (Botao==1)
						{
							CopiaDadosCliente2Descarga();
						}
					}
				});
			}
		});
		
		
		m_vsbMain._setScrollableListviews(false);
		
		// The number can be edited only when the movement type allows it. The same flag also
		// drives setEnabled below.
		m_txtNumero.setFocusable(m_TipoMov.Mov_PodeMexerNumero);
		
		// The payment selector gets false only when AfectaCaixa is exactly "NA". Any other value,
		// including a different case, passes true.
		if (m_TipoMov.AfectaCaixa.equals("NA")) 
		{
			m_ctabPagaComoSel._Init(m_ctx, false, m_totaldoc);
		}
		else
		{
			m_ctabPagaComoSel._Init(m_ctx, true, m_totaldoc);
		}
		
		m_eintCondPag._setDecimais(0);
		// Payment condition is a whole number from 0 to 999.
		m_eintCondPag._setMinMax(0, 999);
		m_eintCondPag._setTituloDialogEdit("Condição de Pagamento");
		
		m_evalTotalDocumento._setNumDec(MainMod.config_ParamGeral.CasaDec);
		m_evalTotalDocumento._setEditOnAlert(true);
		m_evalTotalDocumento.setFocusable(false);
		m_evalTotalDocumento._setTituloDialogEdit("Total Documento");
		m_evalTotalDocumento.setEnabled(false);
		m_evalTotalDocumento.setOnValorChangedListener(new EValor.onValorChangedListener() {

			@Override
			public void onValorChanged(View v) {
				// The total drives a simulation only while the field is enabled. After load that
				// happens only when paradescGeralTotal is 1. Both discounts are passed as 0, so
				// the simulation works from the typed total alone.
				if (m_evalTotalDocumento.isEnabled())
				{
					// Changes that arrive while a simulation is already running are dropped.
					if (m_documento.IsSimulandoTotais()) return;
					// The completion listener is set before each simulation. It decides which
					// fields the result writes back to.
					m_documento.setOnSimulaTotaisListener(new Doc.onSimulaTotaisCompletedListener() {
						
						@Override
						public void onSimulaTotais(boolean bOk, String Alerta) {
							m_totaldoc=m_documento.getTotDoc();
							m_evalTotalDocumento._setValor(m_totaldoc);
							m_ctabPagaComoSel._setValor(m_totaldoc);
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
		
		// Percentage has 2 decimals, amount has 4, and total and tendered follow CasaDec.
		m_evalDescFinalPerc._setNumDec(2);
		m_evalDescFinalPerc._setEditOnAlert(true);
		m_evalDescFinalPerc.setFocusable(false);
		m_evalDescFinalPerc._setTituloDialogEdit("Desconto Final %");
		m_evalDescFinalPerc.setOnValorChangedListener(new EValor.onValorChangedListener() {
			
			@Override
			public void onValorChanged(View v) {
				if (m_evalDescFinalPerc.isEnabled()==false) return;
				if (m_documento.IsSimulandoTotais()) return;
				// The percentage and the amount exclude each other. Typing 10 in the percentage
				// zeroes the amount with the guard off, so the amount listener returns early. The
				// simulation then runs with (10, 0, 0).
				if (mCalcTotais==false) return;
				mCalcTotais=false;
				m_evalDescFinalVal._setValor(0);
				mCalcTotais=true;
				m_documento.setOnSimulaTotaisListener(new Doc.onSimulaTotaisCompletedListener() {
					
					@Override
					public void onSimulaTotais(boolean bOk, String Alerta) {
						m_totaldoc=m_documento.getTotDoc();
						m_evalTotalDocumento._setValor(m_totaldoc);
						m_evalDescFinalPerc._setValor(m_documento.getDescFinPer());
						m_ctabPagaComoSel._setValor(m_totaldoc);
						if (Alerta.trim().length()>0)
						{
							Alert m_Alert=new Alert(m_ctx);
							m_Alert.ShowInfoAlert("Atenção", Alerta, "Ok");
						}
						
					}
				});
				// Only the percentage is passed; the amount and the total go as 0.
				m_documento.SimulaTotaisAssync(m_ctx, m_evalDescFinalPerc._getValor(), 0, 0);
			}
		});
		
		m_evalDescFinalVal._setNumDec(4);
		m_evalDescFinalVal._setEditOnAlert(true);
		m_evalDescFinalVal.setFocusable(false);
		m_evalDescFinalVal._setTituloDialogEdit("Desconto Final Valor");
		m_evalDescFinalVal.setOnValorChangedListener(new EValor.onValorChangedListener() {
			
			@Override
			public void onValorChanged(View v) {
				if (m_evalDescFinalVal.isEnabled()==false) return;
				if (m_documento.IsSimulandoTotais()) return;
				// Mirror of the percentage listener. The percentage is zeroed under the guard, and
				// the simulation gets only the amount.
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
		
		m_evalEntregou._setNumDec(MainMod.config_ParamGeral.CasaDec);
		m_evalEntregou._setEditOnAlert(true);
		m_evalEntregou.setFocusable(false);
		m_evalEntregou._setTituloDialogEdit("Entregou");
		
		m_evalTroco._setNumDec(MainMod.config_ParamGeral.CasaDec);
		m_evalTroco.setFocusable(false);

		// Column keys must match the names read back by the Select button.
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

		m_loPontos1.setVisibility(View.GONE);
		m_loPontos2.setVisibility(View.GONE);
		
		// Amount tendered starts equal to the total, so change starts at zero.
		m_evalEntregou._setValor(m_totaldoc);
		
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
		m_txtNumero.setText(m_TipoMov.Mov_ProxNumero);
		m_eintCondPag._setValor(m_Cliente.CondPag);
		m_txtNumero.setEnabled(m_TipoMov.Mov_PodeMexerNumero);
		
		m_evalEntregou.setOnValorAlertListener(new EValor.onValorAlertListener() {
	
			@Override
			public void onValorAlert(double entregou) {
				// An amount below the total is refused and reset to the total. Otherwise change is
				// the difference; for example, total 12.50 and tendered 20.00 gives 7.50. The abs
				// only matters if the two values disagree.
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
				
				// Needs at least one row and a selected row. Otherwise nothing is copied.
				if (m_lvwContribuintes._getRecordCount()<=0) return;
				if (m_lvwContribuintes._getSelectedRecordIndex()<0) return;
				
				m_txtContribuinte.setText(m_lvwContribuintes._getStringColumnValue("Contribuinte"));
				m_txtNome.setText(m_lvwContribuintes._getStringColumnValue("Nome"));
				m_txtMorada.setText(m_lvwContribuintes._getStringColumnValue("Morada"));
				m_txtLocal.setText(m_lvwContribuintes._getStringColumnValue("Local"));
				m_txtDeferencia.setText(m_lvwContribuintes._getStringColumnValue("Deferencia"));
				m_ctabPesqCodPostal._setConteudo(m_dbe, m_lvwContribuintes._getStringColumnValue("CodPost"));
				m_ctabDescarga_Pais._setConteudo(m_dbe, m_lvwContribuintes._getStringColumnValue("Pais"));
				
				// The copy question does not block. The last-movement data load below starts at
				// once, whatever the user answers.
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
				
				
				// The CAE is required only when its panel is visible. It is still written to the
				// document when the panel is hidden.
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
				// A false result blocks saving. A true result with a message is only a warning
				// that the user may accept.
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
					
					// Returns so that saving happens only from the Continue answer of the warning,
					// never twice.
					return;
				}
				else
				{
					ContinuaGravar();
				}
			}
		});
		
		m_butCancelar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Result 0 tells the caller nothing was saved.
				FuncoesDB.DbEmp_Close(m_dbe);
				setResult(0);
				finish();				
			}
		});
		

		m_butInverter.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Every load and unloading value is read before any field is written. Writing
				// first would copy one side onto both.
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

		m_butPesqContribs.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new LoadContribuintes().execute();
				
			}
		});
		
		// Carregamento assíncrono do documento
		m_documento.setOnLoadDocListener(new Doc.onLoadDocListener() {
			
			@Override
			public void onLoadDoc(boolean bOk) {
				if (bOk==true)
				{
					m_eselSujPassivo._setChave(String.valueOf(m_documento.getCliente().SujeitoPassivo));
					
					// Payment method is hidden when AfectaCli starts with "D". Change is shown
					// only for exactly "S+".
					if (m_documento.getTipoMov().AfectaCli.startsWith("D")==false) {
						m_loFormaPag.setVisibility(View.VISIBLE);
					}
					else
					{
						m_loFormaPag.setVisibility(View.GONE);
					}
					
					if (m_documento.getTipoMov().AfectaCli.equals("S+")) {
						m_loTroco.setVisibility(View.VISIBLE);
					}
					else
					{
						m_loTroco.setVisibility(View.GONE);
					}
					
					// Client data can be edited only when the client's Diversos flag is "1". For
					// any other client, the tax number, name and Select button are locked.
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
					
					// This sets only the checkbox; it does not change the transport panel's
					// visibility.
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
					
					// For "FS" types, a regular client whose taxable-person value is -1 and who
					// fails the check gets the client data panel opened, so the data can be
					// reviewed.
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
				
					
					// The tax number is validated only for Diversos "0". A problem only raises an
					// alert; it does not block saving.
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
					
					// Only one total-editing mode applies. With paradescGeralTotal 1, only the
					// total is editable. Otherwise, with ParaDescGeral "1", both discounts are
					// editable and the percentage is preset from the client's discount 1, 2 or 3
					// chosen by DescGeral. In every other case all three are locked.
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
					// Transport data is prepared only after a successful load. Its listener fills
					// the transport fields and dismisses the progress dialog.
					m_documento.PreparaDadosTransporte(m_ctx);
				}
			}
		});
		m_documento.LoadDoc(m_ctx,"F");

		// The dialog cannot be cancelled. It is dismissed only in the transport-data callback,
		// which is reached only through a successful load.
		m_dialog=new ProgressDialog(m_ctx);
		m_dialog.setCancelable(false);
		m_dialog.setTitle("Aguarde por favor");
		m_dialog.setMessage("Carregado dados do documento!");
		m_dialog.show();
		
		// Set before the asynchronous load can reach PreparaDadosTransporte.
		m_documento.setOnPreparaDadosTransporteListener(new Doc.onPreparaDadosTransporteListener() {
			
			@Override
			public void onPreparaDadosTransporte(boolean bOk) {
				m_dialog.dismiss();	
				if (bOk)
				{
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
					
					m_edatData_Inicio._setDataAMD(m_documento.getDadosTransp().Data_Inicio);
					m_ehorHora_Inicio._setHoraHH_MM(m_documento.getDadosTransp().Hora_Inicio);
					m_edatData_Fim._setDataAMD(m_documento.getDadosTransp().Data_Fim);
					m_ehorHora_Fim._setHoraHH_MM(m_documento.getDadosTransp().Hora_Fim);
					
					m_edatData_Recepcao._setDataAMD(m_documento.getDadosTransp().Data_Recepcao);
					m_edatData_Entrega._setDataAMD(m_documento.getDadosTransp().Data_Entrega);
					

					// Payment method is preselected from the client. It stays editable only when
					// ParaFormaPag is 1.
					m_ctabPagaComoSel._setSelected(m_documento.getCliente().PagaComo);
					
					if (MainMod.config_UtilConfGeral.ParaFormaPag!=1)
					{
						m_ctabPagaComoSel.setEnabled(false);
					}
					
					// i is the 1-based position of each IVA summary entry, passed for every entry
					// including those with blank codes. Once a coded entry with rate 0 is found,
					// the flag stays 1 and later entries are not rechecked. Rates 23, 0, 6 give 1
					// at the second entry, so the panel shows when any coded rate is zero.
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
					
			    	if (iIvaTaxaZero!=0) 
			    	{
			    		m_loMotivosIsencao.setVisibility(View.VISIBLE);
			    	}
			    	else
			    	{
			    		m_loMotivosIsencao.setVisibility(View.GONE);
			    	}
			    	
			    	String guias=FuncoesVerba.CheckGuiasDocumento(m_dbe, m_documento.getTipoMov().Codigo,"","",m_documento.getCliente().Codigo,MainMod.config_ExportVendedores.UtilAssoc);
			    	Log.w("setondadtranplis","fim");
			    	
			    	// Only for types with AfectaStk "S+". Products missing from the last transport
			    	// guide raise a warning but do not stop saving.
			    	if (m_documento.getTipoMov().AfectaStk.equals("S+") && guias.trim().length()>0)
			    	{
						VibraSounds.Play_Fail(m_ctx);
						Alert m_Alert=new Alert(m_ctx);
						m_Alert.ShowInfoAlert("Atenção", "Foram encontrados produtos que não constam da última guia de transporte registada no equipamento:\n("+guias+").", "OK");
			    	}
			    	
				}
			}
		});
		
		
		
 		// Empty branches leave the field as the layout defines it. Only the off setting changes
 		// anything, by disabling the fields.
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
		
		// Applied at creation, before the document loads. When discounts are not editable and the
		// total mode is off, the percentage still shows the client's configured discount,
		// read-only.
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
		
	
		// Licence plates load in the background into the combo limited to 30 characters.
		new CarregaMatriculas().execute(m_cmbCarga_Matricula);
	}

}
