/*
 * Lets the user pick product lines from earlier documents of one customer in the company database
 * and copy them into a new document for the customer, movement type and date passed in the intent.
 * onCreate opens the database, builds the grid, and loads the movement type, the customer and a
 * Doc. The Search button builds a filtered SQL query and loads it into the grid. The check boxes
 * and the quantity dialog set how much of each line moves across. The Process button runs a
 * background task that checks stock and return limits, then adds each checked line to the Doc. All
 * parts share the database handle m_dbe, which is closed on pause, back, close and after a clean
 * run, and reopened in onResume.
 */
package pt.elsif.avvendedor;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class frmFacturaCli1_Ins_ImpProf extends Activity {
    /**
     * Context used by every alert, dialog and database call; set to the activity itself in
     * onCreate.
     */
    Context m_ctx;
    /**
     * Client code, movement type code and document date taken from the intent extras. The first
     * two start as "" so they stay non-null when an extra is missing; m_data stays null if "Data"
     * is absent.
     */
    String m_scliente = "", m_stipomov = "", m_data;
    /**
     * Single company database handle shared by the grid, the type picker, the Doc, the product
     * lookups and the return checks.
     */
    DB_Empresa m_dbe;
    CTabTipoMov m_TipoMov;
    CTabClientes m_Cliente;
    /**
     * Target document that Processa fills through AddLinhaToDoc; it is built once in onCreate.
     */
    Doc m_documento;
    /**
     * Chooses grid text size and row height, and the fraction of the screen the quantity dialog
     * takes.
     */
    boolean bigscr;
    VerticalScrollView vsv_IP_Main;
    TextView lbl_IP_CodigoCliente, lbl_IP_NomeCliente;
    CTabPesqTipoMov ctab_IP_TipoMov;
    ETextBox txt_IP_NumeroIni, txt_IP_NumeroFim, txt_IP_CodDescPro;
    Edata edat_IP_DataIni, edat_IP_DataFim;
    EButton but_IP_Pesquisar, but_IP_Processar, but_IP_AltQuant, but_IP_Fechar;
    LinearLayout loSAFT_Reason;
    ETextBox txtSAFT_Reason;
    ProgressDialog m_dlg_aguarde;
    ListViewManager lvw_IP_Linhas;
    /**
     * Reassigned in the background task for each checked line that needs a stock check.
     */
    CTabProdutos m_produto;

    // funcionalidades de quantidades
    Dialog m_dialogQuant;
    /**
     * Controls of the quantity dialog; they are looked up again each time the dialog is created.
     */
    EValor evalQuantidadeBase, evalQuantidadeTransitar;
    EButton butCancelar, butGravar;

    /**
     * Closes the shared database before the default back handling finishes the activity.
     */
    @Override
    public void onBackPressed() {
        FuncoesDB.DbEmp_Close(m_dbe);
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The company database is also closed whenever the activity is paused, and reopened in onResume.
        FuncoesDB.DbEmp_Close(m_dbe);
    }

    /**
     * Reopens the connection closed in onPause; on first start this follows the open already done
     * in onCreate.
     */
    @Override
    protected void onResume() {
        super.onResume();
        m_dbe.open();
    }

    /**
     * Builds the intent that starts this screen; the keys "Cliente", "Tipo" and "Data" must match
     * the ones onCreate reads.
     */
    public static Intent GetBaseIntent(Context ctx, String cliente, String tipomov, String data) {
        Intent intent = new Intent(ctx, frmFacturaCli1_Ins_ImpProf.class);
        Bundle bParametros = new Bundle();
        bParametros.putString("Cliente", cliente);
        bParametros.putString("Tipo", tipomov);
        bParametros.putString("Data", data);
        intent.putExtras(bParametros);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        m_ctx = this;
        // Database is opened before any control is bound, because the type picker and the loads
        // further down use it at once.
        m_dbe = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
        m_dbe.open();
        this.setTitle("Importação de Produtos de documentos de Proformas e Outros");
        bigscr = Funcoes.boolean_IsBigDisplay();
        // Picks the layout by MainMod.displaySize: value 2 takes the _peq layout, and values 0 and
        // 1 share the standard one.
        if (MainMod.displaySize == 2) {
            setContentView(R.layout.frmfacturacli1_ins_importdocs_peq);
        } else if (MainMod.displaySize == 0) {
            setContentView(R.layout.frmfacturacli1_ins_importdocs);
        } else if (MainMod.displaySize == 1) {
            setContentView(R.layout.frmfacturacli1_ins_importdocs);
        }
        // Extras can be absent; each key is read only when present, so a missing key keeps the
        // field default.
        Bundle Dados = getIntent().getExtras();
        if (Dados != null) {
            if (Dados.containsKey("Cliente")) m_scliente = Dados.getString("Cliente");
            if (Dados.containsKey("Tipo")) m_stipomov = Dados.getString("Tipo");
            if (Dados.containsKey("Data")) m_data = Dados.getString("Data");
        }
        // Programar para que as listas dentro do scrollview principal possam ter scroll
        vsv_IP_Main = (VerticalScrollView) findViewById(R.id.frmFacturaCli1_Ins_ImportDocs_vsbMain);
        vsv_IP_Main._setScrollableListviews(true);
        lbl_IP_CodigoCliente = (TextView) findViewById(R.id.frmFacturaCli1_Ins_ImportDocs_txtCodigoCliente);
        lbl_IP_NomeCliente = (TextView) findViewById(R.id.frmFacturaCli1_Ins_ImportDocs_txtNomeCliente);
        ctab_IP_TipoMov = (CTabPesqTipoMov) findViewById(R.id.frmFacturaCli1_Ins_ImportDocs_ctabTipoMov);
        ctab_IP_TipoMov._setDBEmpresa(m_dbe);
        ctab_IP_TipoMov._Init(m_ctx, false);
        ctab_IP_TipoMov._setInicialText("Todos os Tipos de Movimento");
        txt_IP_NumeroIni = (ETextBox) findViewById(R.id.frmFacturaCli1_Ins_ImportDocs_txtNumeroInicial);
        txt_IP_NumeroFim = (ETextBox) findViewById(R.id.frmFacturaCli1_Ins_ImportDocs_txtNumeroFinal);
        txt_IP_CodDescPro = (ETextBox) findViewById(R.id.frmFacturaCli1_Ins_ImportDocs_txtCodDescPro);
        edat_IP_DataIni = (Edata) findViewById(R.id.frmFacturaCli1_Ins_ImportDocs_edatDataIni);
        edat_IP_DataFim = (Edata) findViewById(R.id.frmFacturaCli1_Ins_ImportDocs_edatDataFim);
        edat_IP_DataFim._setDataNow();
        // End date is today and start date is 30 days earlier, so the first search covers the last
        // month. The end date's AMD string is turned into a calendar, shifted by -30 days and
        // turned back to AMD.
        edat_IP_DataIni._setDataAMD(Funcoes.string_GetAMDFromCalendar(Funcoes.gregoriancalendar_DateAdd("d", -30, Funcoes.gregoriancalendar_GetCalendarFromDataAMD(edat_IP_DataFim._getDataAMD()))));
        lvw_IP_Linhas = (ListViewManager) findViewById(R.id.frmFacturaCli1_Ins_ImportDocs_lvwLinhas);
        // Header height is fixed; text size and row height follow the screen size flag.
        lvw_IP_Linhas._setCabHeight(30);
        if (bigscr) {
            lvw_IP_Linhas._setTextSize(18);
            lvw_IP_Linhas._setRowHeight(50);
        } else {
            lvw_IP_Linhas._setTextSize(12);
            lvw_IP_Linhas._setRowHeight(30);
        }
        // NumRegisto has width 0. It is still loaded because it is the record id and sort key set
        // below, and Processa reads it to load the source line.
        ListViewColumn column_NR = new ListViewColumn("NumRegisto", "NR", 0, 0, 4, "", 0);
        lvw_IP_Linhas._addColumn(column_NR);
        ListViewColumn column_Tipo = new ListViewColumn("Tipo", "Tipo", 80, 0, 0, "", 0);
        lvw_IP_Linhas._addColumn(column_Tipo);
        ListViewColumn column_Numero = new ListViewColumn("Numero", "Número", 140, 0, 0, "", 0);
        lvw_IP_Linhas._addColumn(column_Numero);
        ListViewColumn column_Data = new ListViewColumn("Data", "Data", 140, 0, 1, "", 0);
        lvw_IP_Linhas._addColumn(column_Data);
        ListViewColumn column_Codigo = new ListViewColumn("Codigo", "Produto", 200, 0, 0, "", 0);
        lvw_IP_Linhas._addColumn(column_Codigo);
        ListViewColumn column_Descricao = new ListViewColumn("Descricao", "Descrição", 250, 0, 0, "", 0);
        lvw_IP_Linhas._addColumn(column_Descricao);
        // Quantity columns take their decimal places from the general configuration; prices and
        // discounts use their own settings.
        ListViewColumn column_QuantNormal = new ListViewColumn("QuantNormal", "Qty Base", 100, 1, 2, "", MainMod.config_ParamGeral.CasaDecQuant);
        lvw_IP_Linhas._addColumn(column_QuantNormal);
        ListViewColumn column_QuantTransit = new ListViewColumn("QuantTransit", "Qty.Tran.", 100, 1, 2, "", MainMod.config_ParamGeral.CasaDecQuant);
        lvw_IP_Linhas._addColumn(column_QuantTransit);
        ListViewColumn column_Preco = new ListViewColumn("Preco", "Preço", 120, 1, 2, "", MainMod.config_ParamGeral.CasaDecPreco);
        lvw_IP_Linhas._addColumn(column_Preco);
        ListViewColumn column_Taxa = new ListViewColumn("IvaTaxa", "Iva%", 100, 1, 2, "", 2);
        lvw_IP_Linhas._addColumn(column_Taxa);
        ListViewColumn column_DescontoPer1 = new ListViewColumn("DescontoPer1", "Desc.1", 100, 1, 2, "", MainMod.config_ParamGeral.CasaDec);
        lvw_IP_Linhas._addColumn(column_DescontoPer1);
        ListViewColumn column_DescontoPer2 = new ListViewColumn("DescontoPer2", "Desc.2", 100, 1, 2, "", MainMod.config_ParamGeral.CasaDec);
        lvw_IP_Linhas._addColumn(column_DescontoPer2);
        ListViewColumn column_DescontoPer3 = new ListViewColumn("DescontoPer3", "Desc.3", 100, 1, 2, "", MainMod.config_ParamGeral.CasaDec);
        lvw_IP_Linhas._addColumn(column_DescontoPer3);
        ListViewColumn column_Localiz = new ListViewColumn("Localizacao", "Localização", 180, 0, 0, "", 0);
        column_Localiz.paddingLeft = 10;
        lvw_IP_Linhas._addColumn(column_Localiz);
        // Captions of the two reference columns come from configuration, not from fixed text.
        ListViewColumn column_Ref0 = new ListViewColumn("Ref0", MainMod.config_ParamGeral.DescRef0, 180, 0, 0, "", 0);
        lvw_IP_Linhas._addColumn(column_Ref0);
        ListViewColumn column_Ref1 = new ListViewColumn("Ref1", MainMod.config_ParamGeral.DescRef1, 180, 0, 0, "", 0);
        lvw_IP_Linhas._addColumn(column_Ref1);
        ListViewColumn column_RefDtValidade = new ListViewColumn("RefDtValidade", "Dt.Validade", 120, 0, 1, "", 0);
        lvw_IP_Linhas._addColumn(column_RefDtValidade);
        ListViewColumn column_SAFT_SerialNumber = new ListViewColumn("SAFT_SerialNumber", "SerialNumber", 120, 0, 0, "", 0, true);
        lvw_IP_Linhas._addColumn(column_SAFT_SerialNumber);
        ListViewColumn column_SAFT_ArcNo = new ListViewColumn("SAFT_ArcNo", "ArcNo", 120, 0, 0, "", 0, true);
        lvw_IP_Linhas._addColumn(column_SAFT_ArcNo);
        // Rows keep a visible selection, are identified and sorted by NumRegisto, and carry check
        // boxes that mark them for import.
        lvw_IP_Linhas._setPermanentSelector(true);
        lvw_IP_Linhas._setFieldForRecordID("NumRegisto");
        lvw_IP_Linhas._setSorted(true);
        lvw_IP_Linhas._setSortkey("NumRegisto");
        lvw_IP_Linhas._setCheckBoxes(true);
        // Checking a row copies QuantNormal into QuantTransit, so the whole base quantity moves;
        // unchecking sets it back to 0. For example, a base of 5 gives a transit quantity of 5
        // when checked and 0 when unchecked.
        lvw_IP_Linhas.setOnCheckListener(new ListViewManager.onListCheckListener() {
            @Override
            public void onListCheck(int recordnr, long idposition, boolean isChecked) {
                //Verifica qual o valor da checkbox que foi seleccionado
                if (isChecked) {
                    double quantnormal = lvw_IP_Linhas._getDoubleColumnValue(recordnr, "QuantNormal");
                    lvw_IP_Linhas._setColumnValue(recordnr, "QuantTransit", quantnormal);
                } else {
                    lvw_IP_Linhas._setColumnValue(recordnr, "QuantTransit", 0.0);
                }
            }
        });
        // Tapping anywhere on a row flips its check box, so the check listener above runs the same
        // quantity logic.
        lvw_IP_Linhas.setOnListClickListener(new ListViewManager.onListClickListener() {
            @Override
            public void onListClick(int recordnr, long idposition) {
                lvw_IP_Linhas._setItemChecked(recordnr, !lvw_IP_Linhas._getItemChecked(recordnr), true);
            }
        });
        // Opens a dialog to set a partial transit quantity for the selected row. It needs a loaded
        // grid and a selected row, and plays a fail sound and shows a message otherwise.
        but_IP_AltQuant = (EButton) findViewById(R.id.frmFacturaCli1_Ins_ImportDocs_butAltQuant);
        but_IP_AltQuant._setAutoResizeImgs(false);
        but_IP_AltQuant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (lvw_IP_Linhas._getRecordCount() == 0) {
                    VibraSounds.Play_Fail(m_ctx);
                    new Alert(m_ctx).ShowInfoAlert("Atenção!", "Não tem registos para alterar!", "OK");
                    return;
                }
                int cpos = lvw_IP_Linhas._getSelectedRecordIndex();
                if (cpos < 0) {
                    VibraSounds.Play_Fail(m_ctx);
                    new Alert(m_ctx).ShowInfoAlert("Atenção!", "Não tem registo selecionado para alterar!", "OK");
                    return;
                }
                // vamos assumir os valores acima e abrir o dialog para alterar quantidades
                m_dialogQuant = new Dialog(m_ctx);
                m_dialogQuant.setTitle("Alterar a Quantidade");
                // Title view may not exist in the dialog theme, so it is styled only when found.
                TextView titleView = (TextView) m_dialogQuant.findViewById(android.R.id.title);
                if (titleView != null) {
                    titleView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                    titleView.setTextSize(20);
                }
                m_dialogQuant.setContentView(R.layout.frmfacturacli1_ins_impprof_altquant);
                // Large screens give the dialog a smaller share of the screen (0.3 by 0.6) than
                // small ones (0.5 by 0.95).
                if (bigscr) Funcoes.void_SizeDialog_Perc(m_ctx, m_dialogQuant, 0.3f, 0.6f);
                else Funcoes.void_SizeDialog_Perc(m_ctx, m_dialogQuant, 0.5f, 0.95f);
                evalQuantidadeBase = (EValor) m_dialogQuant.findViewById(R.id.frmFacturaCli1_Ins_ImpProf_AltQuant_evalQuantidadeBase);
                // Base quantity is shown for reference only; it cannot take focus, so only the
                // transit quantity is edited.
                evalQuantidadeBase.setFocusable(false);
                evalQuantidadeTransitar = (EValor) m_dialogQuant.findViewById(R.id.frmFacturaCli1_Ins_ImpProf_AltQuant_evalQuantidadeTransitar);
                butCancelar = (EButton) m_dialogQuant.findViewById(R.id.frmFacturaCli1_Ins_ImpProf_AltQuant_butCancelar);
                butCancelar._setAutoResizeImgs(false);
                butCancelar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        m_dialogQuant.dismiss();
                    }
                });
                butGravar = (EButton) m_dialogQuant.findViewById(R.id.frmFacturaCli1_Ins_ImpProf_AltQuant_butGravar);
                butGravar._setAutoResizeImgs(false);
                butGravar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Negative values are rejected, but 0 is accepted; a checked row with 0 is
                        // then skipped by Processa, which acts only on quantities above 0.
                        if (evalQuantidadeTransitar._getValor() < 0) {
                            VibraSounds.Play_Fail(m_ctx);
                            new Alert(m_ctx).ShowInfoAlert("Atenção!", "Não introduzir quantidades negativas!", "OK");
                            return;
                        }
                        // Row is checked before the quantity is written. Checking copies
                        // QuantNormal through the listener, so writing afterwards keeps the typed
                        // value as the final one.
                        int cposlvw = lvw_IP_Linhas._getSelectedRecordIndex();
                        lvw_IP_Linhas._setItemChecked(cposlvw, true);
                        lvw_IP_Linhas._setColumnValue(cposlvw, "QuantTransit", evalQuantidadeTransitar._getValor());
                        m_dialogQuant.dismiss();
                    }
                });
                // Dialog starts with the grid's current base and transit quantities for the row.
                evalQuantidadeBase._setValor(lvw_IP_Linhas._getDoubleColumnValue("QuantNormal"));
                evalQuantidadeTransitar._setValor(lvw_IP_Linhas._getDoubleColumnValue("QuantTransit"));
                m_dialogQuant.show();
                // Called after show so the whole transit value is selected and typing replaces it.
                evalQuantidadeTransitar.selectAll();
            }
        });
        but_IP_Processar = (EButton) findViewById(R.id.frmFacturaCli1_Ins_ImportDocs_butProcessar);
        but_IP_Processar._setAutoResizeImgs(false);
        but_IP_Processar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Processing needs at least one checked row.
                if (lvw_IP_Linhas._getCheckedCount() == 0) {
                    VibraSounds.Play_Fail(m_ctx);
                    new Alert(m_ctx).ShowInfoAlert("Atenção!", "Não selecionou produtos!", "OK");
                    return;
                }
                //caso seja devolução necessitamos validar o texto da razão da devolução
                if (m_TipoMov.AfectaStk.equals("S-")) {
                    if (txtSAFT_Reason.getText().toString().trim().length() == 0) {
                        final Alert alert = new Alert(m_ctx);
                        alert.setOnRetAlertListener(new Alert.RetAlertListener() {
                            @Override
                            public void RetAlert(Context context, int resposta, String keyalerta,
                                                 String ModuloOrig, String err_text) {
                                if (resposta == 1) {
                                    new Processa().execute();
                                }
                            }
                        });
                        alert.Show2ButtonAlert("Atenção:",
                                "Não indicou o motivo da emissão do documento" + "\n" +
                                        "Este campo é referenciado no ficheiro SAF-T PT", "Continuar",
                                "Voltar");
                        return;
                    } else {
                        new Processa().execute();
                    }
                } else new Processa().execute();
            }
        });
        but_IP_Pesquisar = (EButton) findViewById(R.id.frmFacturaCli1_Ins_ImportDocs_butPesquisar);
        but_IP_Pesquisar._setAutoResizeImgs(false);
        but_IP_Pesquisar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Three query variants are chosen by the AfectaStk and AfectaCli codes of the
                // current type. Each selects 0 as QuantTransit, so every row loads with nothing to
                // move until it is checked. Serial and ArcNo fall back to '' when
                // MovProdutoOutrosDados has no matching row.
                StringBuilder sSQL = new StringBuilder();
                if (m_TipoMov.AfectaStk.equals("S+") ||
                        (m_TipoMov.AfectaStk.equals("S-") && m_TipoMov.AfectaCli.equals("NA"))) {
                    // First variant, for "S+" types or "S-" with AfectaCli "NA": valid lines of FC
                    // documents with a non-empty number and NumPontosTroca 0, whose stock code is
                    // NA or S+ and whose client code is NA, D+ or S+.
                    sSQL.append(" Select 0 as QuantTransit,MovProduto.*, " +
                            "IfNull(MovProdutoOutrosDados.SAFT_SerialNumber,'') as SAFT_SerialNumber, " +
                            "IfNull(MovProdutoOutrosDados.SAFT_ArcNo,'') as SAFT_ArcNo " +
                            "from MovProduto Inner Join TabTipoMov on TabTipoMov.Codigo = MovProduto.Tipo " +
                            "Left Outer Join MovProdutoOutrosDados on MovProdutoOutrosDados.IdentificaMP = MovProduto.Identifica ");
                    sSQL.append("Where ");
                    sSQL.append("MovProduto.NumRegisto>0 ");
                    sSQL.append("and length(MovProduto.numero)>0 ");
                    sSQL.append("and MovProduto.NumPontosTroca=0 ");
                    sSQL.append("and ifnull(MovProduto.Estado,'N')='N' ");
                    sSQL.append("and MovProduto.Aplic='FC' ");
                    sSQL.append("and (MovProduto.AfectaSTK='NA' or MovProduto.AfectaSTK='S+') ");
                    sSQL.append("and (MovProduto.AfectaCli='NA' or MovProduto.AfectaCli='D+' or MovProduto.AfectaCli='S+') ");
                } else if (m_TipoMov.AfectaCli.equals("D-") || m_TipoMov.AfectaCli.equals("S-") ||
                        (m_TipoMov.AfectaCli.equals("C+") && (m_TipoMov.AfectaStk.equals("S+") || m_TipoMov.AfectaStk.equals("NA")))) {
                    // Second variant, for client codes D- or S-, or C+ with stock S+ or NA: only
                    // source lines with stock S+ and client D+ or S+. It has no Aplic filter.
                    sSQL.append(" Select 0 as QuantTransit,MovProduto.*, " +
                            "IfNull(MovProdutoOutrosDados.SAFT_SerialNumber,'') as SAFT_SerialNumber, " +
                            "IfNull(MovProdutoOutrosDados.SAFT_ArcNo,'') as SAFT_ArcNo " +
                            "from MovProduto Inner Join TabTipoMov on TabTipoMov.Codigo = MovProduto.Tipo " +
                            "Left Outer Join MovProdutoOutrosDados on MovProdutoOutrosDados.IdentificaMP = MovProduto.Identifica ");
                    sSQL.append("Where ");
                    sSQL.append("MovProduto.NumRegisto>0 ");
                    sSQL.append("and length(MovProduto.numero)>0 ");
                    sSQL.append("and NumPontosTroca=0 ");
                    sSQL.append("and ifnull(MovProduto.Estado,'N')='N' ");
                    sSQL.append(" and MovProduto.AfectaSTK='S+' ");
                    sSQL.append("and ( MovProduto.AfectaCli='D+' or MovProduto.AfectaCli='S+') ");
                } else {
                    // Default variant: like the first, but without the number-length and
                    // NumPontosTroca conditions.
                    sSQL.append(" Select 0 as QuantTransit,MovProduto.*, " +
                            "IfNull(MovProdutoOutrosDados.SAFT_SerialNumber,'') as SAFT_SerialNumber, " +
                            "IfNull(MovProdutoOutrosDados.SAFT_ArcNo,'') as SAFT_ArcNo " +
                            "from MovProduto Inner Join TabTipoMov on TabTipoMov.Codigo = MovProduto.Tipo " +
                            "Left Outer Join MovProdutoOutrosDados on MovProdutoOutrosDados.IdentificaMP = MovProduto.Identifica ");
                    sSQL.append("Where ");
                    sSQL.append("MovProduto.NumRegisto>0 ");
                    sSQL.append("and ifnull(MovProduto.Estado,'N')='N' ");
                    sSQL.append("and MovProduto.Aplic='FC' ");
                    sSQL.append("and (MovProduto.AfectaSTK='NA' or MovProduto.AfectaSTK='S+') ");
                    sSQL.append("and (MovProduto.AfectaCli='NA' or MovProduto.AfectaCli='D+' or MovProduto.AfectaCli='S+') ");
                }
                // Parameters are added in the same order their ? placeholders are appended,
                // starting with the customer code, so the two must stay in step.
                ArrayList<Object> arraytabelastams = new ArrayList<>();
                arraytabelastams.add(m_documento.getCliente().Codigo);
                sSQL.append(" and MovProduto.Terceiro=? and clifor='C' ");
                // Each optional filter is added only when its control is not blank; empty fields
                // widen the search.
                if (ctab_IP_TipoMov._getConteudo().Codigo.trim().length() > 0) {
                    sSQL.append(" and MovProduto.Tipo=? ");
                    arraytabelastams.add(ctab_IP_TipoMov._getConteudo().Codigo.trim());
                }
                if (edat_IP_DataIni._getDataAMD().trim().length() > 0) {
                    sSQL.append(" and MovProduto.Data>=? ");
                    arraytabelastams.add(edat_IP_DataIni._getDataAMD().trim());
                }
                if (edat_IP_DataFim._getDataAMD().trim().length() > 0) {
                    sSQL.append(" and MovProduto.Data<=? ");
                    arraytabelastams.add(edat_IP_DataFim._getDataAMD().trim());
                }
                if (txt_IP_NumeroIni.getText().toString().trim().length() > 0) {
                    sSQL.append(" and MovProduto.Numero>=? ");
                    // Both number bounds go through Funcoes.string_Zerar with length 8 before
                    // being compared against MovProduto.Numero as text.
                    arraytabelastams.add(Funcoes.string_Zerar(txt_IP_NumeroIni.getText().toString().trim(), 8));
                }
                if (txt_IP_NumeroFim.getText().toString().trim().length() > 0) {
                    sSQL.append(" and MovProduto.Numero<=? ");
                    arraytabelastams.add(Funcoes.string_Zerar(txt_IP_NumeroFim.getText().toString().trim(), 8));
                }
                if (txt_IP_CodDescPro.getText().toString().trim().length() > 0) {
                    // Same %text% pattern is bound twice, once for the code placeholder and once
                    // for the description placeholder.
                    sSQL.append(" and (MovProduto.Codigo like ? or MovProduto.Descricao like ?)");
                    arraytabelastams.add("%" + txt_IP_CodDescPro.getText().toString().trim() + "%");
                    arraytabelastams.add("%" + txt_IP_CodDescPro.getText().toString().trim() + "%");
                }
                //limita os tipos de mov. por classificação
                if (m_TipoMov.TipoMovClassifica.equals("CC")) {
                    sSQL.append(" and TabTipoMov.TipoMovClassifica='FC' ");
                }
                // Sorting by type, date, number and record gives the grid a stable document order
                // before its own NumRegisto sort.
                sSQL.append(" order by MovProduto.Tipo, MovProduto.data, MovProduto.numero, MovProduto.numregisto ");
                lvw_IP_Linhas._setDbName(MainMod.DB_EmpresaName);
                lvw_IP_Linhas._setDBEmpresa(m_dbe);
                // Grid runs the query itself on the shared handle, using the statement and the
                // parameter array converted from the list.
                lvw_IP_Linhas._setSQLStatement(" " + sSQL.toString());
                lvw_IP_Linhas._setSQLWherePars(Funcoes.stringarray_ArrayList2Array(arraytabelastams));
                lvw_IP_Linhas._Load();
            }
        });
        but_IP_Fechar = (EButton) findViewById(R.id.frmFacturaCli1_Ins_ImportDocs_butFechar);
        but_IP_Fechar._setAutoResizeImgs(false);
        but_IP_Fechar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the shared database before finishing, the same as the back button.
                FuncoesDB.DbEmp_Close(m_dbe);
                finish();
            }
        });
        // Movement type is loaded here, after the listeners are attached but before any click can
        // fire, so they always see a loaded m_TipoMov. Its AfectaStk, AfectaCli and
        // TipoMovClassifica steer the search, the type picker, the reason panel and Processa.
        m_TipoMov = new CTabTipoMov();
        m_TipoMov.LoadDB(m_dbe, m_stipomov);
        // Filter for the type picker follows the same code groups as the search. Types outside
        // both groups get no extra filter apart from the CC rule.
        String addsql = "";
        //ajustamos ao tipo de movimento - devoluções de cliente podem ser importadas de vendas normais
        if (m_TipoMov.AfectaStk.equals("S+")) {
            addsql = " and modulo='FC' and ifnull(DocTranspEnviaAT,0)=0 " +
                    "and (AfectaSTK='NA' or AfectaSTK='S+') " +
                    "and (AfectaCli='NA' or AfectaCli='D+' or AfectaCli='S+')  ";
        } else if (m_TipoMov.AfectaCli.equals("D-") || m_TipoMov.AfectaCli.equals("S-") ||
                (m_TipoMov.AfectaCli.equals("C+") && (m_TipoMov.AfectaStk.equals("S+") || m_TipoMov.AfectaStk.equals("NA")))) {
            addsql = " and modulo='FC' and ifnull(DocTranspEnviaAT,0)=0 " +
                    "and AfectaSTK='S+' and ( AfectaCli='D+' or AfectaCli='S+') ";
        }
        //limita os tipos de mov. por classificação
        if (m_TipoMov.TipoMovClassifica.equals("CC")) {
            addsql += " and TabTipoMov.TipoMovClassifica='FC' ";
        }
        ctab_IP_TipoMov._setAdditionalAndSQL(addsql);
        m_Cliente = new CTabClientes();
        // Customer labels are filled only when the customer record loads.
        if (m_Cliente.LoadDB(m_dbe, m_scliente)) {
            lbl_IP_CodigoCliente.setText(m_Cliente.Codigo);
            lbl_IP_NomeCliente.setText(m_Cliente.Descricao);
        }
        // Document that receives the imported lines is built from the type, the date and the
        // customer; its load listener does nothing here.
        m_documento = new Doc(m_TipoMov, m_data, m_Cliente);
        m_documento.setDBEmpresa(m_dbe);
        m_documento.setOnLoadDocListener(new Doc.onLoadDocListener() {
            @Override
            public void onLoadDoc(boolean doc_loaded) {
            }
        });
        //caso seja um tipo de mov. de devolução mostrar o campo para o utilizador indicar a razão do documento
        loSAFT_Reason = (LinearLayout) findViewById(R.id.loSAFT_Reason);
        txtSAFT_Reason = (ETextBox) findViewById(R.id.txtSAFT_Reason);
        // SAF-T reason panel is shown only for "S-" types, the only case Process validates it for.
        if (!m_TipoMov.AfectaStk.equals("S-")) {
            loSAFT_Reason.setVisibility(View.GONE);
        }
        super.onCreate(savedInstanceState);
    }

    /**
     * Background task that turns the checked grid rows into lines of m_documento, in two passes
     * over the grid: a stock check, then the copy.
     */
    private class Processa extends AsyncTask<Void, Void, Erro> {
        /**
         * Last message from a return-limit failure or a failed AddLinhaToDoc; a later failure
         * overwrites an earlier one.
         */
        String lasterror = "";
        boolean isDevolucao = false;
        String Saft_Reason = "";
        /**
         * Grid positions of rows refused by the return check, painted red in onPostExecute.
         */
        ArrayList<Integer> listaVermelhos;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Reason text is read on the UI thread before the background work starts.
            Saft_Reason = txtSAFT_Reason.getText().toString();
        }

        @Override
        protected Erro doInBackground(Void... arg0) {
            listaVermelhos = new ArrayList<>();
            // Line counts as a return when AfectaStk is "S-", except when AfectaCli is "NA",
            // matching the first search variant's grouping.
            if (m_TipoMov.AfectaStk.equals("S-")) isDevolucao = true;
            if (m_TipoMov.AfectaStk.equals("S-") && m_TipoMov.AfectaCli.equals("NA"))
                isDevolucao = false;
            Erro erro = null;

            //verificar existências
            for (int linha = 0; linha < lvw_IP_Linhas._getRecordCount(); linha++) {

                if (lvw_IP_Linhas._getItemChecked(linha)) {
                    String codigo = lvw_IP_Linhas._getStringColumnValue(linha, "Codigo");
                    String ref0 = lvw_IP_Linhas._getStringColumnValue(linha, "Ref0");
                    String ref1 = lvw_IP_Linhas._getStringColumnValue(linha, "Ref1");
                    String refDtValidade = lvw_IP_Linhas._getStringColumnValue(linha, "RefDtValidade");
                    double quant = lvw_IP_Linhas._getDoubleColumnValue(linha, "QuantTransit");

                    if (!isDevolucao && quant > 0) {
                        m_produto = new CTabProdutos();
                        m_produto.LoadDB(m_dbe, codigo);

                        if (m_produto.CtrlExistencia.equals("1")) {
                            if (m_produto.get_Existencia(ref0, ref1, refDtValidade) < quant)
                                return new Erro(1, "O produto " + codigo + " não tem existência suficiente");
                        }
                    }
                }
            }

            // Second pass adds the lines; it is reached only when the stock check found no
            // shortfall.
            for (int linha = 0; linha < lvw_IP_Linhas._getRecordCount(); linha++) {
                if (lvw_IP_Linhas._getItemChecked(linha)) {
                    final double quant = lvw_IP_Linhas._getDoubleColumnValue(linha, "QuantTransit");
                    final int idregistro = lvw_IP_Linhas._getIntColumnValue(linha, "NumRegisto");
                    final String tipo = lvw_IP_Linhas._getStringColumnValue(linha, "Tipo");
                    final String numero = lvw_IP_Linhas._getStringColumnValue(linha, "Numero");
                    final String data = lvw_IP_Linhas._getStringColumnValue(linha, "Data");
                    // Year is the first four characters of Data, so Data must hold at least four
                    // characters.
                    final String ano = data.substring(0, 4);
                    final String codigo = lvw_IP_Linhas._getStringColumnValue(linha, "Codigo");
                    final String SAFT_SerialNumber = lvw_IP_Linhas._getStringColumnValue(linha, "SAFT_SerialNumber");
                    final String SAFT_ArcNo = lvw_IP_Linhas._getStringColumnValue(linha, "SAFT_ArcNo");
                    // Checked rows with a transit quantity of 0 are skipped without any message.
                    if (quant > 0) {
                        boolean controlOk = true;
                        if (isDevolucao) {
                            // For returns, the return limit is checked per source line. A refused
                            // line is recorded for red marking and not added, while the other
                            // lines still go ahead.
                            controlOk = FuncoesVerba.VerControloDevolucao(m_dbe, m_Cliente.Codigo, tipo, numero, ano, codigo, quant);
                            if (!controlOk) {
                                listaVermelhos.add(linha);
                                lasterror = "A quantidade máxima que é possível devolver já foi ultrapassada.\n" +
                                        "Não será registada devolução para o mesmo e foram marcadas a vermelho na grelha.";
                            }
                        }
                        if (controlOk) {
                            // Source line is loaded by its NumRegisto; the listener then reshapes
                            // it into a new line before adding it to the document.
                            final DocLinha linhadoc = new DocLinha();
                            linhadoc.setDBEmpresa(m_dbe);
                            linhadoc.CarregaLinha(m_ctx, "F", idregistro);
                            linhadoc.setonLoadLinhaListener(new DocLinha.onLoadLinhaListener() {
                                @Override
                                public void onLoadLinha(DocLinha doclinha, boolean fromonline, boolean fromcache) {
                                    // Quantity becomes the chosen transit amount. Identifica,
                                    // NumRegisto and the guide fields are cleared so the copy is
                                    // stored as a new line, and Localizacao comes from
                                    // configuration.
                                    doclinha.setQuantNormal(quant, true);
                                    doclinha.setIdentifica("");
                                    doclinha.setNumRegisto(0);
                                    doclinha.setTipoGuia("");
                                    doclinha.setNumGuia("");
                                    doclinha.setDataGuia("");
                                    doclinha.setLocalizacao(MainMod.config_ExportVendedores.Localizacao);
                                    doclinha.setFitoFarmaceutico_Aplicador("");
                                    doclinha.setSAFT_Reason(Saft_Reason);
                                    doclinha.setSAFT_SerialNumber(SAFT_SerialNumber);
                                    doclinha.setSAFT_ArcNo(SAFT_ArcNo);
                                    //Quando é devolução
                                    if (isDevolucao) {
                                        // Return key is type/number/year of the source document:
                                        // type FT and number 15 give FT/15/ followed by the first
                                        // four characters of Data. Non-returns get an empty key.
                                        doclinha.setChaveDevolucao(tipo + "/" + numero + "/" + ano);
                                        doclinha.setSAFT_Reason(Saft_Reason);
                                    } else
                                        doclinha.setChaveDevolucao("");
                                    // Result of 0 or less keeps the document's own error text for
                                    // display after the run.
                                    if (m_documento.AddLinhaToDoc("F", doclinha) <= 0)
                                        lasterror = m_documento.LastErrorMsg;
                                }
                            });
                        }
                    }
                }
            }

            // Only the stock check returns an error object, so this is reached with erro still
            // null.
            return erro;
        }

        @Override
        protected void onPostExecute(Erro erro) {
            // All check boxes are cleared after every run, whatever the result.
            for (int linha = 0; linha < lvw_IP_Linhas._getRecordCount(); linha++)
                lvw_IP_Linhas._setItemChecked(linha, false);
            if (erro != null) {
                // Only error number 1 from the stock check is shown.
                if (erro.Number == 1) {
                    VibraSounds.Play_Fail(m_ctx);
                    new Alert(m_ctx).ShowInfoAlert("Atenção!", erro.Description, "OK");
                }
            } else {
                // Messages left by the second pass are shown and the refused rows are painted
                // white on red. The screen stays open so the user can adjust and retry.
                if (lasterror.trim().length() > 0) {
                    VibraSounds.Play_Fail(m_ctx);
                    new Alert(m_ctx).ShowInfoAlert("Atenção!", lasterror, "OK");
                    //colocar a vermelho as marcadas
                    for (int cpos : listaVermelhos) {
                        lvw_IP_Linhas._setItemBackColor(Color.RED, cpos);
                        lvw_IP_Linhas._setItemForeColor(Color.WHITE, cpos);
                    }
                    lvw_IP_Linhas._notifyAdapter();
                } else {
                    // Clean run: once the user answers the alert, the database is closed, result 1
                    // goes back to the caller and the activity finishes.
                    Alert alert = new Alert(m_ctx);
                    alert.ShowInfoAlert("Atenção!", "Processamento concluído!", "OK");
                    alert.setOnRetAlertListener(new Alert.RetAlertListener() {
                        @Override
                        public void RetAlert(Context context, int resposta, String keyalerta,
                                             String ModuloOrig, String err_text) {
                            FuncoesDB.DbEmp_Close(m_dbe);
                            setResult(1);
                            finish();
                        }
                    });
                }
            }
            super.onPostExecute(erro);
        }

    }
}
