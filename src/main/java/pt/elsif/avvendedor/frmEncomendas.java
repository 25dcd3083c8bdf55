/*
 * Lists customer orders from the company database and lets the user add, edit, delete, print and
 * cancel them. onCreate builds the filter controls and the list columns: the client search, the
 * employee combo, the date and hour picker, the search box and two saved checkboxes. Every filter
 * change calls CarregaEncomendas, which rebuilds one SQL statement and reloads lvwLista, and
 * SetCoresItems then colours the rows against the chosen date and hour slot. The button handlers
 * read the selected row's values by column name, so those names must match the aliases in the
 * query. m_dbe is opened in onCreate, onResume and onActivityResult and closed in onPause,
 * onBackPressed and by the close button; adding and editing go through frmEncomendas1, and
 * cancelling runs in the CancelaEncomenda background task.
 */
package pt.elsif.avvendedor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

public class frmEncomendas extends Activity {

    Context m_ctx;
    DB_Empresa m_dbe;
    /**
     * Set once in onCreate from the display check; it picks the tablet layout and the larger list
     * sizes.
     */
    boolean bigscr = false;
    /**
     * Progress dialog shared by deletion and printing. Each path shows it before the work starts
     * and dismisses it in that work's completion listener, so starting a new operation replaces
     * the reference that a pending one will dismiss.
     */
    ProgressDialog m_dlg_aguarde;
    /**
     * Document that the delete handler loads before asking for confirmation. It is kept in a field
     * so the confirmation callback can call Delete on the same instance.
     */
    Doc m_documento;

    CTabPesqClientes ctabCliente;
    ECombo cmbFuncionario;
    EncomendasListDatasHoras ehlistDatas;

    ETextBox txtPesquisa;
    EImageButton butPesquisa;
    ListViewManager lvwLista;

    ECheckBox chkVerApenasAbertos;
    ECheckBox chkVerPendentesAnt;

    EButton butFechar;
    EButton butAlterar;
    EButton butAdicionar;
    EButton butEliminar;
    EButton butImprimir;
    EButton butCancelar;

    /**
     * Stays true until the window first gains focus; onWindowFocusChanged clears it after firing
     * the one-time today click.
     */
    boolean m_firstLoad = true;

    @Override
    protected void onPause() {
        super.onPause();
        // Closing here pairs with the open in onResume, so the database is held only while this
        // screen is in the foreground.
        FuncoesDB.DbEmp_Close(m_dbe);
    }

    @Override
    protected void onResume() {
        super.onResume();
        m_dbe.open();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        FuncoesDB.DbEmp_Close(m_dbe);
    }

    /**
     * Builds the intent that starts this screen; the bundle is empty, so callers pass no
     * parameters.
     */
    public static Intent GetBaseIntent(Context ctx) {
        Intent intent = new Intent(ctx, frmEncomendas.class);
        Bundle bundle = new Bundle();
        intent.putExtras(bundle);
        return intent;
    }

    protected void onCreate(Bundle savedInstanceState) {
        m_ctx = this;
        // m_dbe must exist before the controls below receive it through their _setDBEmpresa calls.
        m_dbe = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
        this.setTitle("Encomendas de Clientes");

        bigscr = Funcoes.boolean_IsBigDisplay();
        // Large displays get the _tab layout; both layouts must define every id looked up below,
        // or findViewById returns null and the following calls fail.
        if (bigscr) {
            setContentView(R.layout.frmencomendas_tab);        }
        else {
            setContentView(R.layout.frmencomendas);
        }

        getIntent().getExtras();

        chkVerApenasAbertos = (ECheckBox) findViewById(R.id.frmencomendas_chkApenasAbertos);
        // The checkbox state survives restarts: it is stored as an int setting (0 or 1) under the
        // same key and converted back to a boolean here.
        chkVerApenasAbertos.setChecked(Funcoes.boolean_IntToBool(SaveSettings.getIntSetting(m_ctx,"chkVerApenasAbertos",0)));
        chkVerApenasAbertos.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ECheckBox ecb = (ECheckBox) v;
                // The new state is saved before reloading, so the stored setting and the query
                // built in CarregaEncomendas agree.
                SaveSettings.setIntSetting(m_ctx,"chkVerApenasAbertos",Funcoes.int_BoolToInt(ecb.isChecked()));
                CarregaEncomendas();
            }
        });

        chkVerPendentesAnt = (ECheckBox) findViewById(R.id.frmencomendas_chkVerPendentesAnt);
        chkVerPendentesAnt.setChecked(Funcoes.boolean_IntToBool(SaveSettings.getIntSetting(m_ctx,"chkVerPendentesAnt",0)));
        chkVerPendentesAnt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ECheckBox ecb = (ECheckBox) v;
                SaveSettings.setIntSetting(m_ctx,"chkVerPendentesAnt",Funcoes.int_BoolToInt(ecb.isChecked()));
                CarregaEncomendas();
            }
        });

        txtPesquisa = (ETextBox) findViewById(R.id.frmencomendas_txtPesquisa);

        butPesquisa = (EImageButton) findViewById(R.id.frmencomendas_butPesquisa);
        butPesquisa.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CarregaEncomendas();
            }
        });

        cmbFuncionario = (ECombo) findViewById(R.id.frmencomendas_cmbFuncionario);
        cmbFuncionario._addItem("Todos","Todos");
        cmbFuncionario._setChave("Todos");
        cmbFuncionario.setFocusable(false);
        cmbFuncionario.setOnClicouListener(new ECombo.onClicouListener() {
            public void onClicou(ComboRecord item) {
                CarregaEncomendas();
            }
        });


        lvwLista = (ListViewManager) findViewById(R.id.frmEncomendas_lvwLista);
        lvwLista._setCabHeight(50);

        // Header, text and row sizes for large and small displays; both branches overwrite the
        // header height set just above.
        if (bigscr) {
            lvwLista._setCabHeight(50);
            lvwLista._setTextSize(20);
            lvwLista._setRowHeight(50);
        }
        else {
            lvwLista._setCabHeight(30);
            lvwLista._setTextSize(16);
            lvwLista._setRowHeight(30);

        }

        ListViewColumn col;

        // The column names given here are the aliases produced by the query in CarregaEncomendas,
        // and the button handlers read them back by name (Tipo, Numero, Data, Codigo, EstadoEnc,
        // Estado, IDEnc). Renaming one here or in the query breaks those reads.
        col = new ListViewColumn("NumRegisto","NR",0,0,4,"",0);
        lvwLista._addColumn(col);

        col = new ListViewColumn("Tipo","Tipo",100,0,0,"",0);
        lvwLista._addColumn(col);

        col = new ListViewColumn("Numero","Número",120,0,0,"",0);
        lvwLista._addColumn(col);

        col = new ListViewColumn("Data","Data",120,0,1,"",0);
        lvwLista._addColumn(col);

        col = new ListViewColumn("Codigo","Cliente",150,0,0,"",0);
        lvwLista._addColumn(col);

        col = new ListViewColumn("Descricao","Nome",350,0,0,"",0);
        lvwLista._addColumn(col);

        col = new ListViewColumn("DataPrevEntrega","Data",120,0,1,"",0);
        lvwLista._addColumn(col);

        col = new ListViewColumn("HoraPrevEntrega","Hora",80,0,0,"",0);
        lvwLista._addColumn(col);

        col = new ListViewColumn("TotalDoc","Total",120,1,2,"",MainMod.config_ParamGeral.CasaDec);
        lvwLista._addColumn(col);

        // EstadoEnc comes from v_EstadoEncomenda. The delete and cancel handlers treat "3" as
        // already cancelled, and CancelaEncomenda also refuses 2, which its message calls fully
        // invoiced.
        col = new ListViewColumn("EstadoEnc","Estado",150,0,3,MainMod.Lista_Enc_Estado_Abrev,0);
        col.paddingLeft = 10;
        lvwLista._addColumn(col);

        col = new ListViewColumn("Tecnico","Funcionário",250,0,0,"",0);
        lvwLista._addColumn(col);

        col = new ListViewColumn("IDEnc","IDEnc",0,0,0,"",0);
        lvwLista._addColumn(col);

        // Estado holds the document status; the print and cancel handlers refuse rows whose Estado
        // is "A", which their messages call annulled.
        col = new ListViewColumn("Estado","Estado Anulação",180,0,3,MainMod.Lista_EstadoDoc,0);
        lvwLista._addColumn(col);

        lvwLista._setPermanentSelector(true);
        // NumRegisto identifies each row and is the initial sort key. Pseudo-rows from the second
        // part of the query all carry NumRegisto 0.
        lvwLista._setFieldForRecordID("NumRegisto");
        lvwLista._setSorted(true);
        lvwLista._setSortkey("NumRegisto");
        lvwLista._setCheckBoxes(false);
        lvwLista._setDbName(MainMod.DB_EmpresaName);
        lvwLista._setDBEmpresa(m_dbe);

        butAdicionar = (EButton) findViewById(R.id.frmEncomendas_butAdicionar);
        butAdicionar._setAutoResizeImgs(false);
        butAdicionar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                CTabTipoMov tipomov = new CTabTipoMov();
                // Loads the movement type configured for orders; an empty Codigo means none is
                // configured, and adding stops with a message.
                tipomov.LoadDB(m_dbe, MainMod.config_ExportVendedores.Encomenda);
                if (tipomov.Codigo.trim().length() == 0) {
                    VibraSounds.Play_Fail(m_ctx);
                    Alert alert1 = new Alert(m_ctx);
                    alert1.ShowInfoAlert("Atenção", "Não selecionou o tipo de movimento!", "Ok").show();
                    return;
                }

                // An empty client code means no client has been picked in the search control, and
                // a new order needs one.
                if (ctabCliente._getConteudo().Codigo.trim().length() == 0) {
                    VibraSounds.Play_Fail(m_ctx);
                    Alert alert1 = new Alert(m_ctx);
                    alert1.ShowInfoAlert("Atenção", "Não selecionou o cliente!", "Ok").show();
                    return;
                }


                //verificar se o cliente está bloqueado
                boolean blocked = FuncoesVerba.isClienteBloqueadoEncomendas(m_dbe,m_ctx,ctabCliente._getConteudo().Codigo,true);
                // When the client is blocked, the handler returns here without playing a sound or
                // showing an alert of its own.
                if (blocked) {
                    return;
                }

                // The selected date must pass VerDatas and then the series check for this movement
                // type on that date. Either failure shows the retMsg returned by the check.
                RetDiversos retdiv = FuncoesVerba.VerDatas(ehlistDatas._getSelectedKeyDatas());
                if (!retdiv.boolResult) {
                    VibraSounds.Play_Fail(m_ctx);
                    Alert alert1 = new Alert(m_ctx);
                    alert1.ShowInfoAlert("Atenção", retdiv.retMsg, "Ok").show();
                    return;
                }

                retdiv = FuncoesVerba.ValidaSeriesTabTipoMov(m_ctx,tipomov.Codigo,ehlistDatas._getSelectedKeyDatas(),false);
                if (!retdiv.boolResult) {
                    VibraSounds.Play_Fail(m_ctx);
                    Alert alert1 = new Alert(m_ctx);
                    alert1.ShowInfoAlert("Atenção", retdiv.retMsg, "Ok").show();
                    return;
                }

                // Opens the entry screen with the client, type, date and hour. The request code
                // MainMod.FRMENCOMENDAS1 routes its return to onActivityResult, which reloads the
                // list and may print the new document.
                Intent intent = frmEncomendas1.GetBaseIntent(m_ctx,ctabCliente._getConteudo().Codigo,tipomov.Codigo,ehlistDatas._getSelectedKeyDatas(),ehlistDatas._getSelectedKeyHoras());
                startActivityForResult(intent, MainMod.FRMENCOMENDAS1);

            }
        });

        butAlterar = (EButton) findViewById(R.id.frmEncomendas_butAlterar);
        butAlterar._setAutoResizeImgs(false);
        butAlterar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // A null Tipo is taken as the sign that no row is selected.
                String stipo = lvwLista._getStringColumnValue("Tipo");
                if (stipo == null) {
                    VibraSounds.Play_Fail(m_ctx);
                    Alert alert1 = new Alert(m_ctx);
                    alert1.ShowInfoAlert("Atenção", "Não selecionou nenhum registo para alterar !", "Ok").show();
                    return;
                }

                String snumero = lvwLista._getStringColumnValue("Numero");
                String sdataprev = lvwLista._getStringColumnValue("DataPrevEntrega");
                String shoraprev = lvwLista._getStringColumnValue("HoraPrevEntrega");
                String scodigo = lvwLista._getStringColumnValue("Codigo");

                // Only open orders, whose Numero is still empty, can be edited. The edit screen
                // gets the row's own client, type, date and hour rather than the current filter
                // values.
                if (snumero.trim().length() > 0) {
                    VibraSounds.Play_Fail(m_ctx);
                    Alert alert1 = new Alert(m_ctx);
                    alert1.ShowInfoAlert("Atenção", "Não pode alterar encomendas que não estejam em Aberto !", "Ok").show();
                    return;
                }

                Intent intent = frmEncomendas1.GetBaseIntent(m_ctx,scodigo,stipo,sdataprev,shoraprev);
                startActivityForResult(intent, MainMod.FRMENCOMENDAS1);

            }
        });

        butEliminar = (EButton) findViewById(R.id.frmEncomendas_butEliminar);
        butEliminar._setAutoResizeImgs(false);
        butEliminar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // An EliEncomendas value of 0 in the configuration denies deletion before any row
                // is checked.
                if (MainMod.config_ExportVendedores.EliEncomendas == 0) {
                    Alert alert = new Alert(m_ctx);
                    alert.ShowInfoAlert("Eliminação de Encomendas","Não dispõe de permissões para eliminar encomendas!","Ok");
                    return;
                }

                String stipo = lvwLista._getStringColumnValue("Tipo");
                if (stipo == null) {
                    VibraSounds.Play_Fail(m_ctx);
                    Alert alert = new Alert(m_ctx);
                    alert.ShowInfoAlert("Atenção", "Não selecionou nenhum registo para eliminar !", "Ok").show();
                    return;
                }

                String stateno = lvwLista._getStringColumnValue("EstadoEnc");
                // EstadoEnc "3" marks a cancelled order, which this handler refuses to delete.
                if (stateno.equals("3")) {
                    VibraSounds.Play_Fail(m_ctx);
                    Alert alert = new Alert(m_ctx);
                    alert.ShowInfoAlert("Atenção", "Não pode eliminar encomendas canceladas!", "Ok").show();
                    return;
                }

                String sdataprev = lvwLista._getStringColumnValue("DataPrevEntrega");
                String scodigo = lvwLista._getStringColumnValue("Codigo");
                // The client, movement type and document are loaded with mode "E" before the user
                // confirms, so the confirmation callback only has to call Delete.
                CTabClientes cliente = new CTabClientes();
                cliente.LoadDB(m_dbe,scodigo);
                CTabTipoMov tipomov = new CTabTipoMov();
                tipomov.LoadDB(m_dbe,stipo);
                m_documento = new Doc(tipomov,sdataprev,cliente);
                m_documento.setDBEmpresa(m_dbe);
                m_documento.LoadDoc(m_ctx, "E");

                // When the Doc deletion finishes, the list reloads and the progress dialog shown
                // at confirmation is closed.
                m_documento.setOnDeleteListener(new Doc.onDeleteListener() {
                    public void onDelete(boolean ok, boolean bgravou, long rowid) {
                        CarregaEncomendas();
                        m_dlg_aguarde.dismiss();
                    }
                });

                final Alert alert2 = new Alert(m_ctx);
                alert2.Show2ButtonAlert("Eliminar Encomenda","Tem a certeza que quer eliminar a encomenda ?","Sim","Não");
                alert2.setOnRetAlertListener(new Alert.RetAlertListener() {
                    public void RetAlert(Context ctx, int Button, String atag, String param2, String param3) {
                        if (Button == 1) {

                            // There are two deletion routes. An open order (empty Numero) is
                            // removed through the Doc loaded above, and a numbered one through
                            // DelDoc with document kind "EC". The row is read again here, so the
                            // values reflect the selection at the moment the user confirms.
                            if (lvwLista._getStringColumnValue("Numero").equals("")) {
                                m_dlg_aguarde = ProgressDialog.show(m_ctx, "Aguarde por favor", "Eliminando Encomenda", true);
                                m_documento.Delete(m_ctx, 0L, "E");
                            }
                            else {
                                DelDoc deldoc = new DelDoc(m_ctx);
                                deldoc.setDBEmpresa(m_dbe);

                                String sdoc = "EC";
                                String stipo = lvwLista._getStringColumnValue("Tipo");
                                String snumero = lvwLista._getStringColumnValue("Numero");
                                String sdata = lvwLista._getStringColumnValue("Data");
                                // The year for DelDoc is the first four characters of Data, so
                                // Data must begin with a four-digit year. For example, a Data in
                                // the yyyy-MM-dd form yields its yyyy part.
                                String sano = sdata.substring(0,4);

                                deldoc.DeleteDoc(sdoc,stipo,snumero,sano,0);
                                deldoc.setOnDeleteCompletedListener(new DelDoc.onDeleteCompletedListener() {
                                    public void onDeleteCompleted(boolean ok,String atipo,String anumero,String aano) {

                                        CarregaEncomendas();
                                    }
                                });

                            }

                        }
                    }
                });

            }
        });

        butImprimir = (EButton) findViewById(R.id.frmEncomendas_butImprimir);
        butImprimir._setAutoResizeImgs(false);
        butImprimir.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // The checks run in this order: a row is selected, it is not annulled (Estado
                // "A"), it has a type, and it has a number. Open orders have no number yet and
                // cannot be printed.
                if (lvwLista._getSelectedRecordIndex() < 0) {
                    Toast toast = Toast.makeText(m_ctx, "Não existe nunhuma encomenda selecionada para imprimir!", Toast.LENGTH_SHORT);
                    toast.show();
                    return;
                }

                String sestado = lvwLista._getStringColumnValue("Estado");
                if (sestado.equals("A")) {
                    VibraSounds.Play_Fail(m_ctx);
                    Alert alert1 = new Alert(m_ctx);
                    alert1.ShowInfoAlert("Atenção","Não pode imprimir encomendas que tenham sido anuladas!", "OK");
                    return;
                }

                String stipo = lvwLista._getStringColumnValue("Tipo");
                if (stipo == null) {
                    VibraSounds.Play_Fail(m_ctx);
                    Alert alert = new Alert(m_ctx);
                    alert.ShowInfoAlert("Atenção", "Não selecionou nenhum registo para imprimir !", "Ok").show();
                    return;
                }

                String snumero = lvwLista._getStringColumnValue("Numero");
                if (snumero.trim().length() == 0) {
                    VibraSounds.Play_Fail(m_ctx);
                    Alert alert1 = new Alert(m_ctx);
                    alert1.ShowInfoAlert("Atenção","Não pode imprimir encomendas em aberto!", "OK");
                    return;
                }

                // This uses the same year rule as deletion: the first four characters of Data.
                String sano = lvwLista._getStringColumnValue("Data").substring(0,4);

                // The dialog shown here is closed by the completion listener in either printer
                // branch.
                m_dlg_aguarde = ProgressDialog.show(m_ctx, "Aguarde por favor", "Imprimindo", true);

                // With the PDF printer model, the order is rendered to a file and handed to
                // another app through void_SendPDF2App. Otherwise it goes to the Bluetooth
                // printer, but only while Bluetooth is enabled.
                if (MainMod.config_PrinterModel == BluetoothPrinter.modPDFDocument) {
                    ImprimePDF impdoc = new ImprimePDF(m_ctx,m_dlg_aguarde);
                    impdoc.setDBEmpresa(m_dbe);
                    impdoc.setOnImprimiuListener(new ImprimePDF.onImprimiuListener() {
                        @Override
                        public void onImprimiu(String error, String filename) {

                            m_dlg_aguarde.dismiss();
                            // A non-empty error stops the hand-off and is shown to the user; the
                            // PDF is sent on only when the error is empty.
                            if (error.trim().length() > 0) {
                                VibraSounds.Play_Fail(m_ctx);
                                Alert alert1 = new Alert(m_ctx);
                                alert1.ShowInfoAlert("Atenção",error,"OK");
                                return;
                            }

                            Funcoes.void_SendPDF2App((Activity) m_ctx,"com.happy2print.premium",filename);
                        }
                    });
                    impdoc.ImprimeEncomenda(stipo,snumero,sano,0);
                }
                else {
                    if (Funcoes.CheckBluetoothEnabled((Activity) m_ctx)) {
                        ImprimeDocs impdoc = new ImprimeDocs(m_ctx,m_dlg_aguarde,false);
                        impdoc.setDBEmpresa(m_dbe);

                        impdoc.ImprimeEncomenda(stipo,snumero,sano,0);
                        impdoc.setOnImprimiuListener(new ImprimeDocs.onImprimiuListener() {
                            @Override
                            public void onImprimiu(String error) {
                                m_dlg_aguarde.dismiss();
                            }
                        });
                    }
                    else {
                        // When Bluetooth is off, the open dialog is passed to TostaBluetooth
                        // instead of being dismissed here.
                        Funcoes.TostaBluetooth(m_ctx,m_dlg_aguarde);
                    }
                }

            }
        });

        butCancelar = (EButton) findViewById(R.id.frmEncomendas_butCancelarEnc);
        butCancelar._setAutoResizeImgs(false);
        butCancelar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (lvwLista._getSelectedRecordIndex() < 0) {
                    VibraSounds.Play_Fail(m_ctx);
                    Alert alert = new Alert(m_ctx);
                    alert.ShowInfoAlert("Atenção",
                            "Não selecionou nenhuma encomenda para cancelar!",
                            "OK");
                    return;
                }

                // The index is captured now because the confirmation is answered later. The
                // callback reads the row at this index instead of whatever is selected by then.
                final int selpos = lvwLista._getSelectedRecordIndex();

                String snumero = lvwLista._getStringColumnValue("Numero");

                // These checks mirror the ones in CancelaEncomenda.onPreExecute: an open order
                // (empty Numero), an annulled one (Estado "A") or one already cancelled (EstadoEnc
                // "3") is refused here first.
                if (snumero.trim().length() == 0) {
                    VibraSounds.Play_Fail(m_ctx);
                    Alert alert = new Alert(m_ctx);
                    alert.ShowInfoAlert("Atenção",
                            "Não pode cancelar encomendas em aberto!",
                            "OK");
                    return;
                }

                String sestado = lvwLista._getStringColumnValue("Estado");
                if (sestado.equals("A")) {
                    VibraSounds.Play_Fail(m_ctx);
                    Alert alert = new Alert(m_ctx);
                    alert.ShowInfoAlert("Atenção",
                            "Não pode cancelar encomendas que tenham sido anuladas!",
                            "OK");
                    return;
                }

                sestado = lvwLista._getStringColumnValue("EstadoEnc");
                if (sestado.equals("3")) {
                    VibraSounds.Play_Fail(m_ctx);
                    Alert alert = new Alert(m_ctx);
                    alert.ShowInfoAlert("Atenção",
                            "Esta encomenda já foi cancelada!",
                            "Ok").show();
                    return;
                }

                Alert alert1 = new Alert(m_ctx);
                alert1.ShowOkCancelAlert("Cancelar Encomenda","Confirma o cancelamento da encomenda?");
                alert1.setOnRetAlertListener(new Alert.RetAlertListener() {
                    public void RetAlert(Context ctx, int Button, String atag, String param2, String param3) {
                        if (Button == 1) {

                            String idenc = lvwLista._getStringColumnValue(selpos,"IDEnc");
                            int iestado = lvwLista._getIntColumnValue(selpos,"EstadoEnc");
                            String snumero = lvwLista._getStringColumnValue(selpos,"Numero");
                            // IDEnc, the integer EstadoEnc and Numero of the captured row go to
                            // the task, which validates them again before writing.
                            CancelaEncomenda roll = new CancelaEncomenda(idenc,iestado,snumero);
                            roll.execute();

                        }
                    }
                });

            }
        });

        butFechar = (EButton) findViewById(R.id.frmEncomendas_butFechar);
        butFechar._setAutoResizeImgs(false);
        butFechar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The database is closed before finish so it is not left open.
                FuncoesDB.DbEmp_Close(m_dbe);
                finish();
            }
        });

        ctabCliente = (CTabPesqClientes) findViewById(R.id.frmencomendas_ctabCliente);
        ctabCliente._Init(m_ctx,true,true);
        ctabCliente._setDBEmpresa(m_dbe);
        ctabCliente._SetInicialText("Todos os Clientes");
        ctabCliente.setOnClicouListener(new CTabPesqClientes.onClicouListener() {
            public void onClicou(CTabClientes conteudo) {

                // For clients whose Diversos is "0", the taxpayer number is validated against the
                // country. A failure only warns: the list is reloaded for that client either way.
                if (conteudo.Diversos.equals("0")) {

                    //Validar o nº contibuinte
                    String serr = FuncoesVerba.ValidaContribuinte(conteudo.Pais,conteudo.Contribuinte);
                    if (serr.trim().length() > 0) {
                        VibraSounds.Play_Fail(m_ctx);
                        Alert alert1 = new Alert(m_ctx);
                        alert1.ShowInfoAlert("Atenção",serr,"Ok").show();
                    }

                }

                CarregaEncomendas();
            }
        });

        ehlistDatas = (EncomendasListDatasHoras) findViewById(R.id.frmencomendas_hlistDatas);
        ehlistDatas._Init(m_ctx,false);
        ehlistDatas.setonClicouListener(new EncomendasListDatasHoras.onClicouListener() {
            public void onClicou(int index,String keydata,String keyhora,boolean changed) {
                CarregaEncomendas();
            }
        });

        lvwLista.setOnLoadStartedListener(new ListViewManager.onLoadStartedListener() {
            @Override
            public void onLoadStarted() {

            }
        });

        lvwLista.setOnLoadFinishedListener(new ListViewManager.onLoadFinishedListener() {
            @Override
            public void onLoadFinished(int numrows) {
                boolean bigscr = frmEncomendas.this.bigscr;
                // On displaySize 2 or 0, the list height is fitted to its record count before the
                // rows are coloured.
                if (MainMod.displaySize == 2 || MainMod.displaySize == 0) {
                    lvwLista._setHeightBasedOnNumRecords();
                }
                SetCoresItems();
            }
        });

        m_dbe.open();
        CarregaEncomendas();

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        // The today click is deferred until the window first has focus and runs only once. If
        // focus is lost before that, m_firstLoad stays set and the click waits for the next gain.
        if (m_firstLoad) {
            if (hasFocus) {
                m_firstLoad = false;
                ehlistDatas.PerformTodayClick();
            }

        }

        super.onWindowFocusChanged(hasFocus);
    }

    private void CarregaEncomendas() {
        try {

            //carregar combo do Funcionário
            String st = "";
            cmbFuncionario._clear();
            cmbFuncionario._addItem("Todos", "Todos");
            st = "select distinct tecnico as descricao from movenc union all Select descricao from tabfuncionarios order by descricao";
            cmbFuncionario._LoadCombo(m_dbe, st, "descricao");

            StringBuilder sbsql = new StringBuilder();
            // The first select takes MovEnc headers whose RegistoServer is null or 0 and joins
            // v_EstadoEncomenda for EstadoEnc. EntregaOrder concatenates the delivery date and
            // hour, so sorting on it orders rows by date and then by hour.
            sbsql.append("Select MovEnc.NumRegisto as NumRegisto, MovEnc.Tipo as Tipo, ");
            sbsql.append("MovEnc.Data as Data, MovEnc.IDEnc as IDEnc, MovEnc.Numero as Numero, MovEnc.Codigo as Codigo, ");
            sbsql.append("MovEnc.Descricao as Descricao, MovEnc.TotalDoc as TotalDoc, MovEnc.DataPrevEntrega as DataPrevEntrega, ");
            sbsql.append("MovEnc.HoraPrevEntrega as HoraPrevEntrega, MovEnc.Tecnico as Tecnico, v_EstadoEncomenda.EstadoEnc as EstadoEnc, ");
            sbsql.append("MovEnc.Estado as Estado, MovEnc.DataPrevEntrega || MovEnc.HoraPrevEntrega as EntregaOrder from MovEnc Left Outer Join v_EstadoEncomenda on v_EstadoEncomenda.IDEnc = MovEnc.IDEnc ");
            sbsql.append("Where  IFNull(MovEnc.RegistoServer,0)=0 ");

            String skeydatas = ehlistDatas._getSelectedKeyDatas();
            String skeyhoras = ehlistDatas._getSelectedKeyHoras();
            // plicas duplicadas para não quebrar o SQL
            String scodigoint = ctabCliente._getConteudo().Codigo.replace("'", "''");
            String sfunc = cmbFuncionario._getChave().replace("'", "''");
            String spesq = txtPesquisa.getText().toString().replace("'", "''");

            // A non-empty search matches as a substring against the name, taxpayer number, both
            // phone fields, both notes fields and the number.
            if (spesq.trim().length() > 0) {
                sbsql.append(" and ");
                sbsql.append("( MovEnc.Descricao Like '%"+spesq+"%' or MovEnc.Contribuinte Like '%");
                sbsql.append(spesq+"%' or MovEnc.Telefone Like '%"+spesq+"%' or MovEnc.Telemovel Like '%"+spesq+"%' ");
                sbsql.append(" or MovEnc.Observa Like '%");
                sbsql.append(spesq+"%' or MovEnc.ObservaInt Like '%"+spesq+"%' or MovEnc.Numero Like '%"+spesq);
                sbsql.append("%' ");
                sbsql.append(" or MovEnc.Tipo + ' ' + MovEnc.Ano + '/' + MovEnc.Numero Like '%"+spesq+"%') ");
            }

            if (scodigoint.trim().length() > 0) {
                sbsql.append(" and MovEnc.Codigo='"+scodigoint+"'");
            }

            // Open orders are those whose Numero is still empty.
            if (chkVerApenasAbertos.isChecked()) {
                sbsql.append(" and MovEnc.Numero='' ");
            }

            if (!sfunc.trim().equals("Todos")) {
                sbsql.append(" and MovEnc.Tecnico='"+sfunc+"'");
            }

            // Rows must have the selected delivery date, or any earlier one when
            // chkVerPendentesAnt is checked. Dates are compared as strings, which gives date order
            // only for fixed-width, year-first values.
            sbsql.append(" and ((MovEnc.DataPrevEntrega='"+skeydatas+"') ");
            if (chkVerPendentesAnt.isChecked()) {
                sbsql.append(" or (MovEnc.DataPrevEntrega <'"+skeydatas+"') ");
            }
            sbsql.append(")");

            // The hour filter applies only when an hour slot is selected. Without the
            // earlier-pending option, only the selected date is present, so this reduces to
            // HoraPrevEntrega >= the slot; for example, with slot 14:00 a 13:30 order is dropped
            // and a 14:00 one kept. With the option checked, the bound is '00:00', and earlier
            // dates count as '23:59', so no row is dropped by hour.
            if (skeyhoras.trim().length() > 0) {

                if (chkVerPendentesAnt.isChecked()) {

                    sbsql.append(" and (Case ");
                    sbsql.append(" When MovEnc.DataPrevEntrega='" + skeydatas + "' Then MovEnc.HoraPrevEntrega ");
                    sbsql.append(" Else '23:59' End) >='00:00' ");

                }
                else {

                    sbsql.append(" and (Case ");
                    sbsql.append(" When MovEnc.DataPrevEntrega='"+skeydatas+"' Then MovEnc.HoraPrevEntrega ");
                    sbsql.append(" Else '23:59'");
                    sbsql.append(" End) >='"+skeyhoras+"' ");

                }

            }

            // The second select groups order lines that have no Numero and no IDEnc into one
            // pseudo-row per Tipo, Numero, Data and Terceiro, with NumRegisto 0, EstadoEnc -1 and
            // Estado 'N'. Its total sums net value minus discount plus VAT minus IRS. Only the
            // client filter applies to this part. A union takes its column names from the first
            // select, so Terceiro is read as Codigo, and UNION drops identical rows.
            sbsql.append(" union  ");
            sbsql.append(" Select distinct  0 as NumRegisto, movenclin.[Tipo] as Tipo,movenclin.Data as Data, ");
            sbsql.append(" movenclin.IDEnc as IDEnc, movenclin.Numero as Numero,movenclin.Terceiro as Terceiro,");
            sbsql.append(" Clientes.Descricao as Descricao , Sum(Valoriliq-TotalDesconto+ValorIva-ValorIRS) as TotalDoc, movenclin.Data as DataPrevEntrega, '' as HoraPrevEntrega,'' as Tecnico, ");
            sbsql.append(" -1 as EstadoEnc,'N' as Estado, movenclin.Data as EntregaOrder from movenclin ");
            sbsql.append(" Left Outer Join Clientes on Clientes.Codigo=movenclin.Terceiro ");
            sbsql.append(" Where movenclin.Numero='' and idenc='' and IFNull(movenclin.RegistoServer,0)=0 ");
            if (scodigoint.trim().length() > 0) {
                sbsql.append(" and movenclin.CliFor='C' and movenclin.Terceiro='" + scodigoint + "'");
            }
            sbsql.append(" Group by Tipo,Numero,Data,Terceiro ");

            // EntregaOrder puts rows in delivery date and hour order.
            sbsql.append(" Order By EntregaOrder, MovEnc.NumRegisto ");

            lvwLista._setSQLStatement(sbsql.toString());
            lvwLista._Load();

            // After each load, rows are coloured and those flagged by Estado are marked red
            // through PoeEliminadosAVermelho. On displaySize 2, the ListView height is fitted to
            // its children.
            lvwLista.setOnLoadFinishedListener(new ListViewManager.onLoadFinishedListener() {
                @Override
                public void onLoadFinished(int numrows) {
                    SetCoresItems();
                    MainMod.PoeEliminadosAVermelho(-1, lvwLista, "Estado", "Descricao");

                    if (MainMod.displaySize == 2) {
                        Funcoes.void_setListViewHeightBasedOnChildren(lvwLista._getListView());
                    }
                }
            });

        } catch (Exception ex) {
            // Any failure while building or loading is only printed to the log; the user sees no
            // message.
            ex.printStackTrace();
        }
    }

    private void SetCoresItems() {

        // Rows are coloured against the selected slot, which runs from its own key to the next
        // slot's key.
        String sdata = ehlistDatas._getSelectedKeyDatas();
        String shora = ehlistDatas._getSelectedKeyHoras();
        String shora2;
        int idxhoras = ehlistDatas._getSelectedIndexHoras();
        // The upper bound is the next slot's key, or "23:59" for the last slot. For example, with
        // slots 09:00, 12:00 and 15:00 and 12:00 selected, the bound is 15:00.
        if (idxhoras < ehlistDatas._getItemsHoras().size()-1) {
            EncomendasListDatasHoras.Registo reg = ehlistDatas._getItemsHoras().get(idxhoras+1);
            shora2 = reg.Key;
        }
        else {
            shora2 = "23:59";
        }

        String sdata2,shora3,sestado;
        for (int i = 0;i < lvwLista._getRecordCount();i++) {
            sdata2 = lvwLista._getStringColumnValue(i,"DataPrevEntrega");
            shora3 = lvwLista._getStringColumnValue(i,"HoraPrevEntrega");
            sestado = lvwLista._getStringColumnValue(i,"Estado");
            // Earlier dates get dark brown, later dates dark red, and rows on the selected date
            // get blue when their hour is within both bounds inclusive. In the example above,
            // 13:30 and 15:00 are blue, while 11:00 gets a black background with white text. The
            // comparisons are lexical, so the values must be fixed-width.
            if (sdata2.compareTo(sdata) < 0) {
                lvwLista._setItemBackColor(Color.rgb(128,64,64),i);
            }
            else if (sdata2.compareTo(sdata) > 0) {
                lvwLista._setItemBackColor(Color.rgb(128,0,0),i);
            }
            else {
                if ((shora3.compareTo(shora) >= 0) && (shora3.compareTo(shora2) <= 0)){
                    lvwLista._setItemBackColor(Color.rgb(22,59,255),i);
                }
                else {
                    lvwLista._setItemForeColor(Color.rgb(255,255,255),i);
                    lvwLista._setItemBackColor(Color.rgb(0,0,0),i);
                }
            }

            //verificar se está eliminada
            if (sestado.equals("A")) {
            }

        }

    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The database is reopened here because onActivityResult runs before onResume, and the
        // reload below needs it open.
        m_dbe.open();

        if (requestCode == MainMod.FRMENCOMENDAS1) {

            // The list reloads whatever the result code, so changes made in the entry screen show
            // up even when it is cancelled.
            CarregaEncomendas();

            if (data != null) {

                Bundle bundle = data.getExtras();
                final String snum, stipo, sano;
                if (bundle != null) {
                    // A TipoGerado extra marks a newly generated document. With the PDF printer
                    // model and config_ImpEncomenda set to 1, that document is printed at once
                    // using the returned type, number and year.
                    if (bundle.containsKey("TipoGerado")) {
                        snum = bundle.getString("NumGerado");
                        stipo = bundle.getString("TipoGerado");
                        sano = bundle.getString("AnoGerado");
                        if (MainMod.config_PrinterModel == BluetoothPrinter.modPDFDocument) {
                            if (MainMod.config_ImpEncomenda == 1) {
                                m_dlg_aguarde = ProgressDialog.show(m_ctx,"Imprimindo !","",true);
                                ImprimePDF impdoc = new ImprimePDF(m_ctx,m_dlg_aguarde);
                                impdoc.setOnImprimiuListener(new ImprimePDF.onImprimiuListener() {
                                    @Override
                                    public void onImprimiu(String error, String filename) {

                                        m_dlg_aguarde.dismiss();
                                        if (error.trim().length() > 0) {
                                            VibraSounds.Play_Fail(m_ctx);
                                            Alert alert1 = new Alert(m_ctx);
                                            alert1.ShowInfoAlert("Atenção",error,"OK");
                                            return;
                                        }

                                        Funcoes.void_SendPDF2App((Activity) m_ctx,"com.happy2print.premium",filename);
                                    }
                                });
                                impdoc.ImprimeEncomenda(stipo,snum,sano,1);
                            }

                        }
                    }
                }

            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Cancels an order by writing reversing copies of its lines. onPreExecute validates on the UI
     * thread, doInBackground does the inserts, and onPostExecute reports an error or reloads the
     * list.
     */
    private class CancelaEncomenda extends AsyncTask<Void, Void, Integer> {

        String m_lasterror = "";
        String m_idenc;
        int m_estadoenc;
        String m_numero;

        public CancelaEncomenda(String aidenc,int aestadoenc,String anumero) {
            m_idenc = aidenc;
            m_estadoenc = aestadoenc;
            m_numero = anumero;
        }

        @Override
        protected void onPreExecute()
        {
            Alert alert1 = new Alert(m_ctx);
            // An order without a number or an IDEnc is still open and cannot be cancelled;
            // EstadoEnc 2 and 3 are refused below.
            if (m_numero.trim().length() == 0 || m_idenc.trim().length() == 0) {
                VibraSounds.Play_Fail(m_ctx);
                alert1.ShowInfoAlert("Atenção","Não é possível cancelar encomendas em aberto!\nEncerre-a ou anule-a","OK");
                // A task cancelled with cancel(true) does not get onPostExecute under AsyncTask's
                // contract, so no reload or error alert follows; the alert shown here is the only
                // feedback.
                cancel(true);
                return;
            }

            if (m_estadoenc == 2) {
                VibraSounds.Play_Fail(m_ctx);
                alert1.ShowInfoAlert("Atenção","A encomenda encontra-se totalmente faturada!","OK");
                cancel(true);
                return;
            }
            else if (m_estadoenc == 3) {
                VibraSounds.Play_Fail(m_ctx);
                alert1.ShowInfoAlert("Atenção","A encomenda já foi cancelada!","OK");
                cancel(true);
                return;
            }

            super.onPreExecute();
        }

        protected Integer doInBackground(Void... unused) {

            // -1 means failure. Only reaching the end of the try block sets 1, so an exception on
            // any row leaves -1.
            int iresult = -1;
            Cursor cursor;

            try {

                ArrayList<String> alparams = new ArrayList<String>();
                alparams.add(m_idenc);
                String[] cparams = Funcoes.stringarray_ArrayList2Array(alparams);

                // IDEnc is bound as a query parameter. Only lines whose RegistoServer is null or 0
                // are copied.
                cursor = m_dbe.Database().rawQuery("Select * from MovEncLin Where IDEnc=? and IFNull(RegistoServer,0)=0 ",cparams);
                if (cursor != null) {
                    while (cursor.moveToNext()) {

                        // copia cada linha com sinal invertido e marcada como cancelada
                        ContentValues cv = new ContentValues();
                        DatabaseUtils.cursorRowToContentValues(cursor,cv);
                        // NumRegisto is removed so the copy is not inserted with the original's
                        // value. Sinal is set to -1 and Cancelada to 1, so a line with Sinal 1
                        // gains a copy with Sinal -1, while the original row is left as it was.
                        cv.remove("NumRegisto");
                        cv.remove("Sinal");
                        cv.remove("Cancelada");
                        cv.put("Sinal",-1);
                        cv.put("Cancelada",1);
                        // insertOrThrow throws when an insert fails. The catch then keeps the
                        // exception message in m_lasterror, and the remaining lines are not
                        // copied.
                        m_dbe.Database().insertOrThrow("MovEncLin",null,cv);

                    }
                    cursor.close();
                }

                iresult = 1;

            }
            catch (Exception e) {
                m_lasterror = e.getMessage();
            }

            return(iresult);
        }

        protected void onPostExecute(Integer iresult) {

            Alert alert1 = new Alert(m_ctx);
            // A negative result shows the stored error message. Success reloads the list so the
            // new EstadoEnc is shown.
            if (iresult < 0) {
                VibraSounds.Play_Fail(m_ctx);
                alert1.ShowInfoAlert("Atenção",m_lasterror,"OK");
            } else {
                CarregaEncomendas();
            }

            super.onPostExecute(iresult);
        }
    }

}
