/*
 * Lets the user enter a new customer-order line, or edit an existing one, for a given customer,
 * movement type and date, and add it to a Doc. A product code can be typed, scanned or picked from
 * a search. It is converted, and then a VerProduto task loads the product into the current
 * DocLinha and fills in the price, VAT, unit, discount and observation widgets. Each widget
 * listener writes its edits back into m_linhadocumento, whose update listener refreshes the five
 * total labels. The Lancar button validates the line with PodeGravarLancamento and saves it
 * through AddLinhaToDoc. The DB_Empresa connection is opened in onCreate, onResume and
 * onActivityResult, and closed on pause and on every exit path.
 */
package pt.elsif.avvendedor;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;

public class frmEncomendas1_Ins extends Activity {

    /**
     * m_modo gets no default value and onCreate calls equals on it, so the launching intent must
     * carry the Modo extra; "N" means a new line, and "A" loads the existing line identified by
     * m_numregisto.
     */
    String m_scliente = "", m_sdata = "", m_stipo = "", m_modo;
    /**
     * m_retorno is the result code given to setResult by the Voltar button; it starts at 0 and
     * becomes 1 once GravaLancamento passes validation.
     */
    int m_numregisto = 0, m_retorno = 0;
    /**
     * Quantity of the line as loaded in edit mode; the stock checks add it back to the available
     * stock, so the line's own earlier quantity is not counted against it.
     */
    double m_quantinicial_altera = 0;
    String m_ref0_alteracao = "", m_ref1_alteracao = "", m_refdtvalidade_alteracao = "";

    DB_Empresa m_dbe;
    Context m_ctx;
    CTabClientes m_cliente;
    CTabTipoMov m_tipomov;
    CTabPesqIva m_ctabPesqIva;
    CTabProdutos m_produto;
    CTabPesqDefault m_ctabPesqUnidades;
    Doc m_documento;
    /**
     * Current line being built; Limpatudo replaces it with a new DocLinha, and the listeners read
     * the field each time, so they always act on the latest instance.
     */
    DocLinha m_linhadocumento;
    ProgressDialog m_dlg_aguarde;
    Esel m_eselPrecos;
    TextView lblIliquido, lblDesconto, lblLiquido, lblIva, lblTotal, m_lblTipoMovimento, m_lblCliente;
    TextView m_lblPromocao, m_lblExistenciaTotal, m_lblCapExistenciaTotal;
    Dialog m_dialog_ref, m_dialogPesqDev;
    VerticalScrollView m_vsv;
    ETextBox m_txtObsLinha, m_txtObsLinhaInt, m_txtDescricaoProduto, m_txtProduto;
    EButton m_butLancar, m_butVoltar;
    ImageButton m_butPesqObsLin, m_butPesqObsLinInt, m_butPesqProduto, m_butVerProduto, m_butScanner;
    EValor m_evalDesc1, m_evalDesc2, m_evalDesc3, m_evalPreco;
    EMaisMenos m_evalQuantidade;

    boolean bigscr;

    /**
     * Packs the launch arguments under the keys that onCreate reads back ("Cliente", "Tipo",
     * "Data", "Modo", "NumRegisto"), so the two places must keep the same keys.
     */
    static public Intent GetBaseIntent(Context ctx, String modo, String cliente, String tipo, String data, int numregisto) {
        Intent it = new Intent(ctx, frmEncomendas1_Ins.class);
        Bundle bun = new Bundle();
        bun.putString("Cliente", cliente);
        bun.putString("Tipo", tipo);
        bun.putString("Data", data);
        bun.putString("Modo", modo);
        bun.putInt("NumRegisto", numregisto);
        it.putExtras(bun);
        return it;
    }

    /**
     * The connection is closed whenever the activity pauses, for example when the scanner activity
     * covers it, and onResume reopens it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        FuncoesDB.DbEmp_Close(m_dbe);
    }

    @Override
    protected void onResume() {
        super.onResume();
        m_dbe.open();
    }

    /**
     * Back always returns result 1, whether or not a line was saved, whereas Voltar returns
     * m_retorno.
     */
    @Override
    public void onBackPressed() {
        FuncoesDB.DbEmp_Close(m_dbe);
        setResult(1);
        super.onBackPressed();
    }

    /**
     * The database is reopened before anything else because onPause closed it while the scanner
     * was showing. A successful scan puts the barcode into the code field and clicks the
     * view-product button, so a scanned code goes through the same conversion and lookup as a
     * typed one. Any exception, such as missing extras, is logged under the tag "Scan".
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        m_dbe.open();
        if (resultCode == RESULT_OK) {
            try {
                if (requestCode == MainMod.FRMSCANNER) {
                    Bundle extras = data.getExtras();
                    String barcode = extras.getString("barcode");
                    m_txtProduto.setText(barcode);

                    m_txtProduto.requestFocus();
                    m_butVerProduto.performClick();
                }
            } catch (Exception e) {
                Log.e("Scan", e.getMessage(), e);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    protected void onCreate(Bundle savedInstanceState) {
        m_ctx = this;
        m_dbe = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);

        bigscr = Funcoes.boolean_IsBigDisplay();

        // One of three layouts is chosen by MainMod.displaySize (2, 0 or 1); every one of them
        // must contain all the view ids looked up below.
        if (MainMod.displaySize == 2) {
            setContentView(R.layout.frmencomendas1_ins_peq);
        } else if (MainMod.displaySize == 0) {
            setContentView(R.layout.frmencomendas1_ins);
        } else if (MainMod.displaySize == 1) {
            setContentView(R.layout.frmencomendas1_ins_tab);
        }

        Bundle extras = getIntent().getExtras();
        // Each extra is optional; a missing key keeps the field's initial value.
        if (extras != null) {
            if (extras.containsKey("Cliente")) {
                m_scliente = extras.getString("Cliente");
            }
            if (extras.containsKey("Tipo")) {
                m_stipo = extras.getString("Tipo");
            }
            if (extras.containsKey("Data")) {
                m_sdata = extras.getString("Data");
            }
            if (extras.containsKey("Modo")) {
                m_modo = extras.getString("Modo");
            }
            if (extras.containsKey("NumRegisto")) {
                m_numregisto = extras.getInt("NumRegisto");
            }
        }
        // New mode forces the record number to 0, whatever was passed in the intent.
        if (m_modo.equals("N")) {
            setTitle("Encomendas de Clientes (Inserir)");
            m_numregisto = 0;
        } else {
            setTitle("Encomendas de Clientes (Editar)");
        }
        // The database must be open, and the customer and movement type loaded by code, before the
        // Doc is built, because the two labels below read their code and description from it.
        m_dbe.open();
        m_cliente = new CTabClientes();
        m_cliente.LoadDB(m_dbe, m_scliente);

        m_tipomov = new CTabTipoMov();
        m_tipomov.LoadDB(m_dbe, m_stipo);
        m_documento = new Doc(m_tipomov, m_sdata, m_cliente);

        m_documento.setDBEmpresa(m_dbe);

        m_vsv = (VerticalScrollView) findViewById(R.id.frmEncomendas1_Ins_vscrollview1);

        m_txtDescricaoProduto = (ETextBox) findViewById(R.id.frmEncomendas1_Ins_txtDescricaoProduto);
        // The description box is display only; VerProduto fills it from the loaded product.
        m_txtDescricaoProduto.setFocusable(false);
        m_lblExistenciaTotal = (TextView) findViewById(R.id.frmEncomendas1_Ins_lblExistenciaTotal);
        m_lblCapExistenciaTotal = (TextView) findViewById(R.id.frmEncomendas1_Ins_lblCapExistenciaTotal);
        m_lblCapExistenciaTotal.setText("Existência");

        m_lblCliente = (TextView) findViewById(R.id.frmEncomendas1_Ins_txtCliente);
        m_lblCliente.setText("(" + m_documento.getCliente().Codigo + ") " + m_documento.getCliente().Descricao);

        m_lblTipoMovimento = (TextView) findViewById(R.id.frmEncomendas1_Ins_txtTipoMovimento);
        m_lblTipoMovimento.setText("(" + m_documento.getTipoMov().Codigo + ") " + m_documento.getTipoMov().Descricao);

        lblIliquido = (TextView) findViewById(R.id.frmEncomendas1_Ins_lblLinIliquido);
        lblDesconto = (TextView) findViewById(R.id.frmEncomendas1_Ins_lblLinDesconto);
        lblLiquido = (TextView) findViewById(R.id.frmEncomendas1_Ins_lblLinLiquido);
        lblIva = (TextView) findViewById(R.id.frmEncomendas1_Ins_lblLinIva);
        lblTotal = (TextView) findViewById(R.id.frmEncomendas1_Ins_lblLinTotal);

        m_butLancar = (EButton) findViewById(R.id.frmEncomendas1_Ins_butLancar);
        m_butLancar._setAutoResizeImgs(false);
        // Saving needs a product and a non-zero quantity. A zero price is allowed only after
        // confirmation, and GravaLancamento runs only when the alert reports request code 1. Every
        // other case goes straight to GravaLancamento, which does the full validation.
        m_butLancar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String s;
                if (m_linhadocumento.getProduto() == null) {
                    s = "Ainda não selecionou o produto!";
                    VibraSounds.Play_Fail(m_ctx);
                    new Alert(m_ctx).ShowInfoAlert("Encomendas de Clientes", s, "OK");
                } else if (m_linhadocumento.getQuantNormal() == 0) {
                    s = "Não pode fazer lançamentos com quantidade zero!";
                    VibraSounds.Play_Fail(m_ctx);
                    new Alert(m_ctx).ShowInfoAlert("Encomendas de Clientes", s, "OK");
                } else if (m_linhadocumento.getPreco() == 0) {
                    Alert al = new Alert(m_ctx);
                    al.Show2ButtonAlert("Encomendas de Clientes", "Está a efetuar um lançamento com o preço a zero.\nQuer continuar?", "Sim", "Não");
                    al.setOnRetAlertListener(new Alert.RetAlertListener() {
                        @Override
                        public void RetAlert(Context context, int requestCode, String title, String text, String btnPressed) {
                            if (requestCode == 1) {
                                GravaLancamento();
                            }
                        }
                    });
                } else {
                    GravaLancamento();
                }

            }
        });

        m_butScanner = (ImageButton) findViewById(R.id.frmEncomendas1_Ins_butPesqScanner);
        // Opens the scanner for a result; the barcode comes back through onActivityResult under
        // MainMod.FRMSCANNER.
        m_butScanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = frmScanner.GetBaseIntent(m_ctx, "Scan");
                startActivityForResult(it, MainMod.FRMSCANNER);

            }
        });

        m_butVoltar = (EButton) findViewById(R.id.frmEncomendas1_Ins_butVoltar);
        m_butVoltar._setAutoResizeImgs(false);
        // Closes the connection and returns m_retorno: 0 if nothing passed validation in this
        // session, 1 otherwise.
        m_butVoltar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FuncoesDB.DbEmp_Close(m_dbe);
                setResult(m_retorno);
                finish();
            }
        });

        m_butVerProduto = (ImageButton) findViewById(R.id.frmEncomendas1_Ins_butVerProduto);
        // An empty or blank code does nothing. Otherwise ConverteCodigoProduto maps the typed text
        // to a product code, and its onTerminou listener starts a VerProduto task with the
        // converted code.
        m_butVerProduto.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String s = m_txtProduto.getText().toString().trim();
                if (s.trim().length() == 0) {
                    return;
                }

                ConverteCodigoProduto ccp = new ConverteCodigoProduto(m_dbe, s);
                ccp.setOnTerminouListener(new ConverteCodigoProduto.onTerminouListener() {

                    @Override
                    public void onTerminou(String result) {
                        VerProduto vp = new VerProduto();
                        vp.execute(result);
                    }
                });
                ccp.Converte();

            }
        });

        m_butPesqProduto = (ImageButton) findViewById(R.id.frmEncomendas1_Ins_butPesqProduto);
        // Opens the product search; a selected product with a non-blank code is loaded through
        // VerProduto, skipping code conversion.
        m_butPesqProduto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                CTabPesqProdutos f = new CTabPesqProdutos(m_ctx);
                f._setDBEmpresa(m_dbe);
                f._Init(m_ctx, true, false, true);
                f.setOnClicouListener(new CTabPesqProdutos.onClicouListener() {

                    @Override
                    public void onClicou(CTabProdutos prod) {
                        if (prod.Codigo.trim().length() > 0) {
                            VerProduto vp = new VerProduto();
                            vp.execute(prod.Codigo);
                        }
                    }
                });
                f._ShowPesquisa();
            }
        });

        m_txtProduto = (ETextBox) findViewById(R.id.frmEncomendas1_Ins_txtProduto);
        // Touching the code field discards the current line, clears the code, description and
        // quantity, and disables the edit controls, so no fields from an earlier product stay
        // editable. Returning false lets the field handle the touch normally.
        m_txtProduto.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                Limpatudo(true);
                EnableControls(false);

                return false;
            }
        });

        // An editor action, such as Enter, starts a fresh line but keeps the typed code
        // (Limpatudo(false)), then runs the same lookup as the view-product button. Returning true
        // consumes the action.
        m_txtProduto.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                Limpatudo(false);

                m_txtProduto.setText(view.getText());
                m_butVerProduto.performClick();

                return true;
            }
        });

        m_txtDescricaoProduto = (ETextBox) findViewById(R.id.frmEncomendas1_Ins_txtDescricaoProduto);

        m_evalQuantidade = (EMaisMenos) findViewById(R.id.frmEncomendas1_Ins_evalQuantidade);
        // The quantity uses the configured number of decimals and cannot go below 0.
        m_evalQuantidade._setDecimais(MainMod.config_ParamGeral.CasaDecQuant);
        m_evalQuantidade._setMinMax(0, Integer.MAX_VALUE);
        m_evalQuantidade._setTituloDialogEdit("Quantidade:");
        // Every quantity change is written into the line, which then recalculates, and the
        // quantity-discount bands are applied again for the new quantity.
        m_evalQuantidade.setOnMaisMenosListener(new EMaisMenos.onMaisMenosListener() {

            @Override
            public void onMaisMenos(double value, boolean fromPlus, boolean fromEdit) {
                m_linhadocumento.setQuantNormal(value, true);
                CheckDescProQuant();
            }
        });

        m_evalPreco = (EValor) findViewById(R.id.frmEncomendas1_Ins_evalPreco);
        m_evalPreco._setTituloDialogEdit("Preço:");
        m_evalPreco._setEditOnAlert(true);
        m_evalPreco.setFocusable(false);
        // A negative price is rejected with an alert and the line keeps its previous price.
        // Otherwise, if the value differs from the product's sale price for the selected list key
        // "1" to "4", PVPAplicado is set to "D". For example, with key "2" and PrecoVenda2 10.00,
        // entering 9.50 marks "D" and applies 9.50. For the promotion key "P" no marking is done.
        // An exception before setPrecoAplicado leaves the line's price unchanged.
        m_evalPreco.setOnValorChangedListener(new EValor.onValorChangedListener() {
            @Override
            public void onValorChanged(View view) {
                try {
                    if (m_evalPreco._getValor() < 0) {
                        VibraSounds.Play_Fail(m_ctx);

                        new Alert(m_ctx).ShowInfoAlert("Atenção", "O Preço não pode ser negativo !", "Ok").show();
                        m_evalPreco.requestFocus();
                        return;
                    }
                    EValor ev = (EValor) view;

                    if (m_eselPrecos._getChave().equals("1")) {
                        if (ev._getValor() != m_linhadocumento.getProduto().PrecoVenda1) {
                            m_linhadocumento.setPVPAplicado("D");
                        }
                    } else if (m_eselPrecos._getChave().equals("2")) {
                        if (ev._getValor() != m_linhadocumento.getProduto().PrecoVenda2) {
                            m_linhadocumento.setPVPAplicado("D");
                        }
                    } else if (m_eselPrecos._getChave().equals("3")) {
                        if (ev._getValor() != m_linhadocumento.getProduto().PrecoVenda3) {
                            m_linhadocumento.setPVPAplicado("D");
                        }
                    } else if (m_eselPrecos._getChave().equals("4")) {
                        if (ev._getValor() != m_linhadocumento.getProduto().PrecoVenda4) {
                            m_linhadocumento.setPVPAplicado("D");
                        }
                    }

                    m_linhadocumento.setPrecoAplicado(ev._getValor(), true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        });

        m_evalDesc1 = (EValor) findViewById(R.id.frmEncomendas1_Ins_evalDesc1);
        m_evalDesc1._setTituloDialogEdit("Desconto 1:");
        m_evalDesc1._setEditOnAlert(true);
        m_evalDesc1.setFocusable(false);
        m_evalDesc1._setNumDec(2);
        // Discounts are percentages with 2 decimals, accepted only in 0..100; a value outside that
        // range raises an alert and is not applied to the line.
        m_evalDesc1.setOnValorChangedListener(new EValor.onValorChangedListener() {
            @Override
            public void onValorChanged(View view) {
                try {
                    if (m_evalDesc1._getValor() < 0 || m_evalDesc1._getValor() > 100) {
                        VibraSounds.Play_Fail(m_ctx);
                        new Alert(m_ctx).ShowInfoAlert("Atenção",
                                "O desconto 1 não pode ser negativo ou maior que 100", "Ok").show();
                        m_evalDesc1.requestFocus();
                        return;
                    }
                    EValor ev = (EValor) view;
                    m_linhadocumento.setDescPer1(ev._getValor(), true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        });

        m_evalDesc2 = (EValor) findViewById(R.id.frmEncomendas1_Ins_evalDesc2);
        m_evalDesc2._setTituloDialogEdit("Desconto 2:");
        m_evalDesc2._setEditOnAlert(true);
        m_evalDesc2.setFocusable(false);
        m_evalDesc2._setNumDec(2);
        m_evalDesc2.setOnValorChangedListener(new EValor.onValorChangedListener() {
            @Override
            public void onValorChanged(View view) {
                if (m_evalDesc2._getValor() < 0 || m_evalDesc2._getValor() > 100) {
                    VibraSounds.Play_Fail(m_ctx);
                    new Alert(m_ctx).ShowInfoAlert("Atenção",
                            "O desconto 2 não pode ser negativo ou maior que 100", "Ok").show();
                    m_evalDesc2.requestFocus();
                    return;
                }
                try {
                    EValor ev = (EValor) view;
                    m_linhadocumento.setDescPer2(ev._getValor(), true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        });

        m_evalDesc3 = (EValor) findViewById(R.id.frmEncomendas1_Ins_evalDesc3);
        m_evalDesc3._setTituloDialogEdit("Desconto 3:");
        m_evalDesc3._setEditOnAlert(true);
        m_evalDesc3.setFocusable(false);
        m_evalDesc3._setNumDec(2);
        m_evalDesc3.setOnValorChangedListener(new EValor.onValorChangedListener() {
            @Override
            public void onValorChanged(View view) {
                try {
                    if (m_evalDesc3._getValor() < 0 || m_evalDesc3._getValor() > 100) {
                        VibraSounds.Play_Fail(m_ctx);
                        new Alert(m_ctx).ShowInfoAlert("Atenção",
                                "O desconto 3 não pode ser negativo ou maior que 100", "Ok").show();
                        m_evalDesc3.requestFocus();
                        return;
                    }
                    EValor ev = (EValor) view;
                    m_linhadocumento.setDescPer3(ev._getValor(), true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        });

        m_txtObsLinha = (ETextBox) findViewById(R.id.frmEncomendas1_Ins_txtObsLinha);
        m_butPesqObsLin = (ImageButton) findViewById(R.id.frmEncomendas1_Ins_butPesqObsLinha);
        // Fills the line observation from a chosen historic observation text.
        m_butPesqObsLin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CTabPesqHistObs c;
                c = new CTabPesqHistObs(m_ctx);
                c._Init(m_ctx, false);
                c.setOnClicouListener(new CTabPesqHistObs.onClicouListener() {

                    @Override
                    public void onClicou(CTabHistObs obs) {
                        m_txtObsLinha.setText(obs.Observa);
                    }
                });
                c._ShowPesquisa();
            }
        });

        m_txtObsLinhaInt = (ETextBox) findViewById(R.id.frmEncomendas1_Ins_txtObsLinhaInt);
        m_butPesqObsLinInt = (ImageButton) findViewById(R.id.frmEncomendas1_Ins_butPesqObsLinhaInt);
        // Same search as above, but it fills the internal observation field.
        m_butPesqObsLinInt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CTabPesqHistObs c;
                c = new CTabPesqHistObs(m_ctx);
                c._Init(m_ctx, false);
                c.setOnClicouListener(new CTabPesqHistObs.onClicouListener() {

                    @Override
                    public void onClicou(CTabHistObs obs) {
                        m_txtObsLinhaInt.setText(obs.Observa);
                    }
                });
                c._ShowPesquisa();
            }
        });

        m_eselPrecos = (Esel) findViewById(R.id.frmEncomendas1_Ins_eselPreco);
        m_eselPrecos._setTextSize(18.0F);
        m_eselPrecos._setTitle("Preço Venda", false);
        m_eselPrecos._setLista(MainMod.Lista_PrecoStock);
        // Choosing key "1" to "4" copies the matching product sale price into the price field; any
        // other key, such as the promotion entry "P", leaves the price as it is. A product must
        // already be loaded on the line.
        m_eselPrecos.setOnClicouListener(new Esel.onClicouListener() {

            @Override
            public void onClicou(Esel.Record selectedRecord) {
                if (selectedRecord.key.equals("1")) {
                    m_evalPreco._setValor(m_linhadocumento.getProduto().PrecoVenda1);
                } else if (selectedRecord.key.equals("2")) {
                    m_evalPreco._setValor(m_linhadocumento.getProduto().PrecoVenda2);
                } else if (selectedRecord.key.equals("3")) {
                    m_evalPreco._setValor(m_linhadocumento.getProduto().PrecoVenda3);
                } else if (selectedRecord.key.equals("4")) {
                    m_evalPreco._setValor(m_linhadocumento.getProduto().PrecoVenda4);
                }

            }
        });

        m_ctabPesqIva = (CTabPesqIva) findViewById(R.id.frmEncomendas1_Ins_ctabPesqIva);
        m_ctabPesqIva._setDBEmpresa(m_dbe);
        m_ctabPesqIva._Init(m_ctx, false);
        m_ctabPesqIva.setOnClicouListener(new CTabPesqIva.onClicouListener() {
            @Override
            public void onClicou(CTabIva iva) {
                m_linhadocumento.setIvaTab(iva, true);
            }
        });

        m_ctabPesqUnidades = (CTabPesqDefault) findViewById(R.id.frmEncomendas1_Ins_ctabPesqUnidade);
        m_ctabPesqUnidades._setDBEmpresa(m_dbe);
        // Units come from the TabUnidades table; only the selected code is stored on the line.
        m_ctabPesqUnidades._Init(m_ctx, "TabUnidades", "Unidades", false);
        m_ctabPesqUnidades._setInicialText("Unidade - Clique para selecionar.");
        m_ctabPesqUnidades.setOnClicouListener(new CTabPesqDefault.onClicouListener() {

            @Override
            public void onClicou(CTabDefault tabdef) {
                m_linhadocumento.setUnidade(tabdef.Codigo);
            }
        });

        // Creates the first DocLinha. It must run after every widget above has been looked up,
        // because it resets them, and before any listener can touch m_linhadocumento.
        Limpatudo(true);

        // In edit mode the existing line (type "E") is loaded by record number. Once the load
        // reports closed and result both true, the customer's price surcharges are applied again
        // and the starting quantity and references are saved for the stock checks. VerProduto then
        // runs with the loaded product code; in this mode it only reloads the quantity discounts
        // before filling the widgets.
        if (m_modo.equals("A")) {
            m_linhadocumento.CarregaLinha(m_ctx, "E", m_numregisto);
            m_linhadocumento.setonLoadLinhaListener(new DocLinha.onLoadLinhaListener() {

                @Override
                public void onLoadLinha(DocLinha doclinha, boolean closed, boolean result) {
                    if (closed && result) {
                        (m_linhadocumento.getProduto()).setAgravamentoPrecos(m_documento.getCliente());
                        m_quantinicial_altera = m_linhadocumento.getQuantNormal();

                        m_ref0_alteracao = m_linhadocumento.getRef0();
                        m_ref1_alteracao = m_linhadocumento.getRef1();
                        m_refdtvalidade_alteracao = m_linhadocumento.getRefDtValidade();

                        VerProduto vp = new VerProduto();
                        vp.execute(m_linhadocumento.getProduto().Codigo);
                    }
                }
            });
        }

        // Edit controls stay disabled until a product has loaded successfully.
        EnableControls(false);

        super.onCreate(savedInstanceState);
    }

    private void GravaLancamento() {
        // Seller, both observations and an empty return key are copied into the line before
        // validation, because PodeGravarLancamento checks the seller.
        m_linhadocumento.setVendedor(MainMod.config_ExportVendedores.Vendedor);
        m_linhadocumento.setObsLinha(m_txtObsLinha.getText().toString());
        m_linhadocumento.setObsLinhaInt(m_txtObsLinhaInt.getText().toString());
        m_linhadocumento.setChaveDevolucao("");

        String mensvalida = PodeGravarLancamento();
        // An empty message means the line is valid. m_retorno is set to 1 before AddLinhaToDoc, so
        // Voltar returns 1 even if the add then fails. A result above 0 counts as success.
        if (mensvalida.trim().length() == 0) {
            m_retorno = 1;
            if (m_documento.AddLinhaToDoc("E", m_linhadocumento) > 0) {
                // An edited line closes the screen. In new mode the form is cleared for the next
                // line and focus and keyboard go to the code field.
                if (m_modo.equals("A")) {
                    FuncoesDB.DbEmp_Close(m_dbe);
                    setResult(m_retorno);
                    finish();
                } else {
                    Limpatudo(true);
                    EnableControls(false);
                    m_txtProduto.requestFocus();
                    Funcoes.void_MostraTeclado(m_ctx, m_txtProduto);
                }
            } else {
                VibraSounds.Play_Fail(m_ctx);
                new Alert(m_ctx).ShowInfoAlert("Atenção", m_documento.LastErrorMsg, "OK").show();
            }
        } else {
            VibraSounds.Play_Fail(m_ctx);
            new Alert(m_ctx).ShowInfoAlert("Atenção", mensvalida, "OK").show();
        }
    }

    /**
     * Retorna -1 se não encontrar
     */
    private int ProcuraLvwRefs(ListViewManager lvw_lista_refs, String ref0, String ref1, String refdtvalidade) {
        // Linear search in the reference list: it returns the first row whose Ref0, Ref1 and
        // RefDtValidade match the trimmed arguments, or -1. Only the arguments are trimmed, not
        // the stored column values.
        for (int i = 0; i < lvw_lista_refs._getRecordCount(); i++) {
            if (ref0.trim().equals(lvw_lista_refs._getStringColumnValue(i, "Ref0"))
                    && ref1.trim().equals(lvw_lista_refs._getStringColumnValue(i, "Ref1"))
                    && refdtvalidade.trim().equals(lvw_lista_refs._getStringColumnValue(i, "RefDtValidade"))) {

                return i;
            }
        }

        return -1;
    }

    /**
     * Se apenascomexistencia = true, vai ignorar os registos sem existencia
     */
    private void CarregaLvwReferencias1(ListViewManager lvw_lista_refs, boolean apenascomexistencia, boolean verificardatavalidade,
                                        boolean ordenarporvalidade, String codprod, String ref0, String ref1, String refdtvalidade) {
        // Fills the list with the product's stock rows from ProdutosExistencias, after resetting
        // its adapter and records. In edit mode the row for the current line's references is
        // preselected.
        lvw_lista_refs._InitAdapter();
        DB_Empresa dbe = m_dbe;
        Cursor cr = null;
        try {
            ArrayList<String> params = new ArrayList<String>();

            StringBuilder sql = new StringBuilder("Select * from ProdutosExistencias Where Codigo=? ");
            params.add(codprod);

            // The validity filter applies only when ordering by validity. For example,
            // ordenarporvalidade false with verificardatavalidade true gives neither a date filter
            // nor an ORDER BY. When active, it keeps rows whose RefDtValidade is on or after the
            // document date.
            if (ordenarporvalidade) {
                if (verificardatavalidade) {
                    sql.append(" and RefDtValidade>=?");
                    params.add(m_documento.getData());
                }
                sql.append(" Order by RefDtValidade ");
            }

            lvw_lista_refs._clearRecords();

            cr = dbe.Database().rawQuery(sql.toString(), Funcoes.stringarray_ArrayList2Array(params));
            if (cr != null) {
                while (cr.moveToNext()) {
                    double quantexiste = FuncoesDB.cd(cr, "QuantExiste");
                    // When editing, the row that matches the line's reference and validity gets
                    // the line's original quantity added back. For example, QuantExiste 0 with an
                    // original quantity of 4 shows 4, so the row survives the stock-only filter
                    // below.
                    if (m_modo.equals("A")) {
                        //Se tiver a mesma referencia e validade
                        if (FuncoesDB.cs(cr, "Ref0").equals(m_linhadocumento.getRef0())
                                && FuncoesDB.cs(cr, "Ref1").equals(m_linhadocumento.getRef1())
                                && FuncoesDB.cs(cr, "RefDtValidade").equals(m_linhadocumento.getRefDtValidade())) {
                            quantexiste += m_quantinicial_altera;
                        }
                    }

                    // With apenascomexistencia, rows with zero or negative available quantity are
                    // skipped.
                    if (apenascomexistencia && quantexiste <= 0) {
                        continue;
                    }

                    int i = lvw_lista_refs._addItem();

                    lvw_lista_refs._setColumnValue(i, "Ref0", FuncoesDB.cs(cr, "Ref0"));
                    lvw_lista_refs._setColumnValue(i, "Ref1", FuncoesDB.cs(cr, "Ref1"));
                    lvw_lista_refs._setColumnValue(i, "RefDtValidade", FuncoesDB.cs(cr, "RefDtValidade"));
                    lvw_lista_refs._setColumnValue(i, "QuantExiste", Double.valueOf(quantexiste));

                }
                // The cursor is closed only on the normal path. Any exception ends loading
                // silently and can leave the list partly filled.
                cr.close();

                if (m_modo.equals("A")) {
                    int i = ProcuraLvwRefs(lvw_lista_refs, m_linhadocumento.getRef0(), m_linhadocumento.getRef1(), m_linhadocumento.getRefDtValidade());
                    if (i >= 0) {
                        lvw_lista_refs._setSelectedItemIndex(i, false);
                    }
                }
            }
        } catch (Exception e) {
        }

    }

    private void CheckDescProQuant() {
        // Runs only when the line allows discount changes. GetDescProQuant returns the discount
        // band for the current quantity, and a blank ChaveDescricao means no band applies, so the
        // discounts stay as they are. Only the last setter is passed true, the flag the
        // single-field listeners use, so the three new percentages are set before it. The widgets
        // are then updated to match.
        if (m_linhadocumento.Promocao_PodeAlterarDescontos) {
            CTabDescProQuant dpq = m_linhadocumento.getProduto().GetDescProQuant(m_evalQuantidade._getValor());
            if (dpq.ChaveDescricao.trim().length() > 0) {
                m_linhadocumento.setDescPer1(dpq.PerDesc1, false);
                m_linhadocumento.setDescPer2(dpq.PerDesc2, false);
                m_linhadocumento.setDescPer3(dpq.PerDesc3, true);

                m_evalDesc1._setValor(dpq.PerDesc1);
                m_evalDesc2._setValor(dpq.PerDesc2);
                m_evalDesc3._setValor(dpq.PerDesc3);
            }
        }
    }

    private void Limpatudo(boolean limpacodprod) {
        // Every call starts a brand-new DocLinha and attaches the listener that formats gross,
        // discount, net, VAT and total with CasaDec decimals. With limpacodprod false, the code,
        // description and quantity widgets keep their contents. The price list goes back to key
        // "1", and the labels are zeroed because the new line has not fired an update yet.
        m_linhadocumento = new DocLinha();
        m_linhadocumento.setOnLinhaUpdateListener(new DocLinha.onLinhaUpdateListener() {
            @Override
            public void onLinhaUpdate() {
                lblIliquido.setText(Funcoes.string_FDNum(m_linhadocumento.getValorIliq(), MainMod.config_ParamGeral.CasaDec));
                lblDesconto.setText(Funcoes.string_FDNum(m_linhadocumento.getDescTotal(), MainMod.config_ParamGeral.CasaDec));
                lblLiquido.setText(Funcoes.string_FDNum(m_linhadocumento.getValorLiquido(), MainMod.config_ParamGeral.CasaDec));
                lblIva.setText(Funcoes.string_FDNum(m_linhadocumento.getIvaVal(), MainMod.config_ParamGeral.CasaDec));
                lblTotal.setText(Funcoes.string_FDNum(m_linhadocumento.getTotalLinha(), MainMod.config_ParamGeral.CasaDec));

            }
        });
        if (limpacodprod) {
            m_txtProduto.setText("");
            m_txtDescricaoProduto.setText("");
            m_evalQuantidade._setValor(0.0);
        }
        m_ctabPesqIva._Clear();
        m_ctabPesqUnidades._Clear();

        m_evalPreco._setValor(0.0);

        m_eselPrecos._setChave("1");

        m_evalDesc1._setValor(0.0);
        m_evalDesc2._setValor(0.0);
        m_evalDesc3._setValor(0.0);

        m_txtObsLinha.setText("");

        lblIliquido.setText(Funcoes.string_FDNum(0.0, MainMod.config_ParamGeral.CasaDec));
        lblDesconto.setText(Funcoes.string_FDNum(0.0, MainMod.config_ParamGeral.CasaDec));
        lblLiquido.setText(Funcoes.string_FDNum(0.0, MainMod.config_ParamGeral.CasaDec));
        lblIva.setText(Funcoes.string_FDNum(0.0, MainMod.config_ParamGeral.CasaDec));
        lblTotal.setText(Funcoes.string_FDNum(0.0, MainMod.config_ParamGeral.CasaDec));
    }

    private void EnableControls(boolean val) {
        // Every edit control is first set to val. When enabling, each one is then narrowed by its
        // configuration flag, where "1" means editable. For example, with ParaPreco "0" the price
        // and price list stay disabled even after a product loads. The line observation uses
        // ParaObsLin through IntToBool; the internal observation and both observation search
        // buttons follow val only. The code field is never changed here.
        m_evalQuantidade.setEnabled(val);
        m_ctabPesqIva.setEnabled(val);
        m_ctabPesqUnidades.setEnabled(val);
        m_evalPreco.setEnabled(val);
        m_eselPrecos.setEnabled(val);
        m_evalDesc1.setEnabled(val);
        m_evalDesc2.setEnabled(val);
        m_evalDesc3.setEnabled(val);
        m_txtObsLinha.setEnabled(val);
        m_butPesqObsLin.setEnabled(val);
        m_txtObsLinhaInt.setEnabled(val);
        m_butPesqObsLinInt.setEnabled(val);

        if (val) {
            m_evalQuantidade.setEnabled(MainMod.config_UtilConfGeral.ParaQuant.equals("1"));
            m_ctabPesqIva.setEnabled(MainMod.config_UtilConfGeral.ParaIva.equals("1"));
            m_ctabPesqUnidades.setEnabled(MainMod.config_UtilConfGeral.ParaUniVenda.equals("1"));
            m_evalPreco.setEnabled(MainMod.config_UtilConfGeral.ParaPreco.equals("1"));
            m_eselPrecos.setEnabled(MainMod.config_UtilConfGeral.ParaPreco.equals("1"));
            m_evalDesc1.setEnabled(MainMod.config_UtilConfGeral.ParaDesc1.equals("1"));
            m_evalDesc2.setEnabled(MainMod.config_UtilConfGeral.ParaDesc2.equals("1"));
            m_evalDesc3.setEnabled(MainMod.config_UtilConfGeral.ParaDesc3.equals("1"));
            m_txtObsLinha.setEnabled(Funcoes.boolean_IntToBool(MainMod.config_UtilConfGeral.ParaObsLin));

            m_lblCapExistenciaTotal.setVisibility(View.VISIBLE);
            m_lblExistenciaTotal.setVisibility(View.VISIBLE);
        } else {
            m_lblCapExistenciaTotal.setVisibility(View.INVISIBLE);
            m_lblExistenciaTotal.setVisibility(View.INVISIBLE);
        }
    }

    private String PodeGravarLancamento() {
        String s;

        // Checks run in order and the first failure gives the message; an empty string means the
        // line passed.
        if (m_linhadocumento.getProduto() == null) {
            s = "Não tem o produto selecionado!";
        } else if (m_linhadocumento.getIvaTab().trim().length() == 0) {
            s = "Não selecionou o código do IVA!";
        } else if (m_linhadocumento.getPreco() < 0) {
            s = "Não pode lançar preços negativos!";
        } else if (m_linhadocumento.getDescPer1() < 0 || m_linhadocumento.getDescPer2() < 0 || m_linhadocumento.getDescPer3() < 0) {
            s = "Não pode lançar descontos menores ou iguais a Zero!";
        } else if (m_linhadocumento.getUnidade().trim().length() == 0) {
            s = "Não selecionou a unidade !";
        } else if (m_linhadocumento.getVendedor().trim().length() == 0) {
            s = "Não selecionou o vendedor !";
        } else if (m_linhadocumento.getProduto().OutUnidades == 1 && m_linhadocumento.getOutUniCod().trim().length() == 0) {
            s = "Tem que selecionar as outras unidades!";
        } else if (m_linhadocumento.getProduto().OutUnidades == 1 && m_linhadocumento.getOutUniQuant() <= 0) {
            s = "Tem que selecionar a quantidade das outras unidades!";
        } else {
            s = "";
        }

        // For movement types whose AfectaStk is "S+" and products with CtrlExistencia "1", the
        // product is loaded again by the code in the text box to read current stock for the line's
        // references, and this check replaces any earlier message. In edit mode the original
        // quantity is added back. For example, stock 2, original 3 and new quantity 6 gives 5,
        // which is less than 6, so the message reports (5.0).
        if (m_documento.getTipoMov().AfectaStk.equals("S+")) {
            if (m_linhadocumento.getProduto().CtrlExistencia.equals("1")) {
                m_produto = new CTabProdutos();
                m_produto.LoadDB(m_dbe, m_txtProduto.getText().toString()); //Obriga recarregar o produto
                double existencia = m_produto.get_Existencia(m_linhadocumento.getRef0(), m_linhadocumento.getRef1(), m_linhadocumento.getRefDtValidade());
                if (m_modo.equals("A")) {
                    existencia += m_quantinicial_altera;
                }
                if (m_linhadocumento.getQuantNormal() > existencia) {
                    s = "O produto não tem existência suficiente (" + existencia + ")!";
                }
            }
        }

        return s;
    }

    /**
     * Loads the product off the UI thread and then fills the form in onPostExecute. The argument
     * is the product code, and the result is false only when a new-mode lookup finds nothing.
     */
    class VerProduto extends AsyncTask<String, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... strings) {

            // New mode loads the product by code, loads its quantity discounts for this customer,
            // puts it on the line, applies the customer's price surcharges, and lets the line take
            // its default values for customer, date and movement type. In any other mode the
            // product is already on the line, so only the quantity discounts are reloaded.
            if (m_modo.equals("N")) {
                CTabProdutos produtoaux = new CTabProdutos();
                if (produtoaux.LoadDB(m_dbe, strings[0])) {
                    produtoaux.LoadDescProQuant(m_dbe, m_cliente.Codigo);
                    m_linhadocumento.setProduto(produtoaux);

                    m_linhadocumento.getProduto().setAgravamentoPrecos(m_documento.getCliente());

                    m_linhadocumento.LoadValoresProduto(m_dbe, m_documento.getCliente(),
                            m_documento.getData(), m_documento.getTipoMov().Codigo);
                    return true;
                } else {
                    return false;
                }
            } else {
                m_linhadocumento.getProduto().LoadDescProQuant(m_dbe, m_cliente.Codigo);
                return true;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {

            try {
                if (result) {
                    // MovimentaProdutoCliente decides whether this customer may use this product;
                    // if not, the code is cleared and the controls stay disabled.
                    if (MainMod.MovimentaProdutoCliente(m_dbe, m_documento.getCliente().Codigo, m_linhadocumento.getProduto().Codigo)) {
                        m_txtProduto.setText(m_linhadocumento.getProduto().Codigo);
                        m_txtDescricaoProduto.setText(m_linhadocumento.getProduto().Descricao);
                        // The VAT picker is limited to sale codes ('V') that match the product's
                        // Portes and Servico values, and is then set to the line's VAT code.
                        m_ctabPesqIva._setAdditionalAndSQL(" and CompraVenda='V' and IvaPortes='" + m_linhadocumento.getProduto().Portes
                                + "' and IvaServicos='" + m_linhadocumento.getProduto().Servico + "'");
                        m_ctabPesqIva._setConteudo(m_linhadocumento.getIvaTab());

                        m_ctabPesqUnidades._setConteudo(m_linhadocumento.getUnidade());
                        m_evalPreco._setValor(m_linhadocumento.getPrecoAplicado());
                        m_evalDesc1._setValor(m_linhadocumento.getDescPer1());
                        m_evalDesc2._setValor(m_linhadocumento.getDescPer2());
                        m_evalDesc3._setValor(m_linhadocumento.getDescPer3());
                        m_txtObsLinha.setText(m_linhadocumento.getObsLinha());
                        m_txtObsLinhaInt.setText(m_linhadocumento.getObsLinhaInt());

                        // Enabling comes before the promotion branch, so the promotion rules below
                        // can disable controls that the configuration allowed.
                        EnableControls(true);

                        // A promoted line gets a "P" entry put first in the price list, which is
                        // selected and locked. Price and discount editing then follow the
                        // promotion's own flags.
                        if (!m_linhadocumento.getPromocao().equals("")) {
                            m_eselPrecos.setEnabled(false);
                            m_eselPrecos._setLista("P:Promoção(" + m_linhadocumento.getPromocaoDatas() + ");" + MainMod.Lista_PrecoStock);
                            m_eselPrecos._setChave("P");
                            m_evalPreco.setEnabled(m_linhadocumento.Promocao_PodeAlterarPreco);
                            m_evalDesc1.setEnabled(m_linhadocumento.Promocao_PodeAlterarDescontos);
                            m_evalDesc2.setEnabled(m_linhadocumento.Promocao_PodeAlterarDescontos);
                            m_evalDesc3.setEnabled(m_linhadocumento.Promocao_PodeAlterarDescontos);
                        } else {
                            m_eselPrecos._setLista(MainMod.Lista_PrecoStock);
                            // In new mode, unless PVPAplicado is "D", raising the selection click
                            // copies the price for the current list key into the price field.
                            if (!m_linhadocumento.getPVPAplicado().equals("D") && m_modo.equals("N")) {
                                m_eselPrecos._RaiseSelClick();
                            }
                        }

                        // New lines start at the configured default quantity, and its discount
                        // band is applied; edited lines show their loaded quantity. Either way,
                        // the quantity is then written back into the line so the totals are
                        // recalculated.
                        if (m_modo.equals("N")) {
                            m_evalQuantidade._setValor(MainMod.config_UtilConfGeral.QuantDef);
                            CheckDescProQuant();
                        } else {
                            m_evalQuantidade._setValor(m_linhadocumento.getQuantNormal());
                        }
                        m_evalQuantidade.requestFocus();
                        m_linhadocumento.setQuantNormal(m_evalQuantidade._getValor(), true);

                        // While editing, the product code is locked, so the edited line keeps the
                        // same product.
                        if (m_modo.equals("A")) {
                            m_txtProduto.setEnabled(false);
                        }

                    } else {
                        EnableControls(false);
                        VibraSounds.Play_Fail(m_ctx);
                        new Alert(m_ctx).ShowInfoAlert("Atenção", "Não pode movimentar este produto para este cliente!!", "OK").show();
                        m_txtProduto.setText("");
                        m_txtProduto.requestFocus();
                    }
                } else {
                    // When the product is not found, the typed code is left in place for
                    // correction, unlike the rejected-product case above, which clears it. Any
                    // exception in this method is silently ignored.
                    EnableControls(false);
                    VibraSounds.Play_Fail(m_ctx);
                    new Alert(m_ctx).ShowInfoAlert("Atenção", "Produto Inexistente!", "OK").show();
                    m_txtProduto.requestFocus();
                }
            } catch (Exception e) {
            }

            super.onPostExecute(result);
        }

    }
}
