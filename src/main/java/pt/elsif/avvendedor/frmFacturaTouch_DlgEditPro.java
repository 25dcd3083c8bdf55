/*
 * Edits one document line (DocLinha) in a full-screen dialog. InitDialog loads the layout, copies
 * the line's quantity, price, discounts, VAT, unit, date and notes into widgets, and enables each
 * one from global configuration and the line's promotion flags. The show listener then adds the
 * product-specific steps, such as reference selection, loading quantity discounts and the client
 * discount table. OK validates every field in a fixed order, writes the values back into the same
 * line object and reports true to the close listener; Cancel restores the initial references and
 * reports false. For stock-reducing documents, a return panel links the line to an earlier
 * invoice, and VerificaBalancoDevolucao checks in the background that enough quantity remains to
 * return. The company database opened in InitDialog is shared by the lookups and background tasks
 * and is closed by either button.
 */
package pt.elsif.avvendedor;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * The caller constructs the dialog, optionally sets the close listener and calls show().
 * Everything below works on the DocLinha passed in, which is changed in place rather than copied
 * inside this class.
 */
public class frmFacturaTouch_DlgEditPro extends Dialog {
    private Context mctx;

    /**
     * Set once in InitDialog; it selects the tablet layout and the _64 status drawables instead of
     * the _32 ones.
     */
    private boolean mBigDisplay=false;
    private EMaisMenos evalQuant;
    private EValor evalPreco;
    private EValor evalDesc1;
    private EValor evalDesc2;
    private EValor evalDesc3;
    private LinearLayout loPreco;
    private LinearLayout loQuant;
    private LinearLayout loIva;
    private LinearLayout loUnidade;
    private LinearLayout loDescontos;
    private LinearLayout loFitoFarm;
    private LinearLayout loObsLinha;

    /**
     * Return panel: the three text fields hold type, number and year of the invoice being returned
     * against, and the validate button shows the document_ok or document_stop image depending on
     * the last check.
     */
    private LinearLayout m_loDevolucoes;
    private EditText m_txtTipoDev;
    private EditText m_txtNumeroDev;
    private EditText m_txtAnoDev;
    private ImageButton m_butPesqDev;
    private ImageButton m_butValidDevolucao;
    private ETextBox txtSAFT_Reason;

    private LinearLayout loSerialNumber;
    private ETextBox txtSAFT_SerialNumber;

    /**
     * True only after VerificaBalancoDevolucao accepted the current return document and quantity.
     * A quantity change or a failed check resets it, and OK refuses to save while the return panel
     * is visible and this is false.
     */
    private boolean m_validoudevolucao=false;

    private LinearLayout m_loOutUnidades;
    /**
     * Other units panel: a unit lookup plus a quantity, written to the line on OK only while the
     * panel is visible.
     */
    private CTabPesqDefault m_ctabPesqOutrasUnidades;
    private EMaisMenos m_evalOutUniQuant;

    /**
     * mTipoAfStk is compared with "S+" (stock check on OK) and "S-" (shows the return panel).
     * mModo "A" marks editing an existing line and "N" a new one, which changes how stock and
     * already returned quantities are counted.
     */
    private String mTipo="";
    private String mTipoAfStk="";
    private String mTipoAfCli="";
    private String mModo="";
    private String mCliente="";
    /**
     * Kept in fields so the listeners inside each dialog can dismiss it.
     */
    private Dialog m_dialogDevMan;

    private Dialog m_dialogPesqDev;

    /**
     * Created in VerificaBalancoDevolucao.onPreExecute, only after the empty-field checks pass,
     * and dismissed in its onPostExecute.
     */
    private ProgressDialog m_dlg_aguarde;

    /**
     * Each flag makes its SAF-T prompt appear at most once per dialog; neither is reset, so once
     * the user has been asked, later OK clicks save without asking.
     */
    private boolean m_JaPerguntouReason=false;
    private boolean m_JaPerguntouSerial=false;

    /**
     * References and expiry as they were when the dialog was shown. Cancel writes them back, and
     * the stock check on OK adds the line's own quantity back only while the current references
     * still equal these.
     */
    private String mRef0Ini="";
    private String mRef1Ini="";
    private String mRefDtValidadeIni="";

    /**
     * Built at the end of InitDialog from the window's own attributes, with width and height set
     * to MATCH_PARENT, and applied in the show listener.
     */
    private WindowManager.LayoutParams mLayPars;

    private DocLinha mLinha;

    private TextView tvCodPro;
    private EditText txtDescPro;
    private CTabPesqIva pesqIva;
    private CTabPesqDefault pesqUnidade;
    private EditText txtObsLinha;

    private EButton butOk;
    private EButton butCancelar;

    private Edata edatDataDisponibilizacao;
    private Esel eselPreco;

    private EditText txtFitoFarmaceutico_Aplicador;

    /**
     * Optional; both buttons check it for null before calling it.
     */
    private onCloseDlgEditProListener mCloseDlg=null;

    private ScrollView scrParent;

    /**
     * Opened in InitDialog and closed by OK or Cancel; every query in this class goes through it.
     */
    private DB_Empresa m_dbe;

    /**
     * Stores the arguments, creates the company database handle and builds the whole view in
     * InitDialog before registering the show listener, so every widget field is already set when
     * onShow runs. The client code passed here is the one used in the return searches and checks.
     */
    public frmFacturaTouch_DlgEditPro(Context context,DocLinha linha,String tipo,String tipo_afstk,String modo,String cliente,String tipo_afcli) {
        super(context);

        mctx=context;

        m_dbe=new DB_Empresa(mctx, MainMod.DB_EmpresaName);

        mLinha=linha;
        mTipo=tipo;
        mTipoAfStk=tipo_afstk;
        mTipoAfCli=tipo_afcli;
        mModo=modo;
        mCliente=cliente;

        InitDialog();
        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Makes the dialog fill the screen using the parameters prepared at the end of
                // InitDialog.
                getWindow().setAttributes(mLayPars);
                txtObsLinha.setInputType(131072 ); //InputType.TYPE_TEXT_FLAG_MULTI_LINE
                Funcoes.void_FechaTeclado(mctx,txtObsLinha); // Fechar o teclado
                evalQuant.requestFocus();

                // onPreExecute runs at once: it focuses the applicator field and scrolls to the
                // bottom. After a 200 ms pause in the background, the view scrolls back to the
                // top, so the dialog opens at its first row.
                new SetScrollTo0().execute();

                // Captured here, after InitDialog, so they hold the line's values from before the
                // reference dialog below can change them.
                mRef0Ini=mLinha.getRef0();
                mRef1Ini=mLinha.getRef1();
                mRefDtValidadeIni=mLinha.getRefDtValidade();

                // Products with reference control (ControloRef 1) get a reference selection dialog
                // over this one. If it reports failure, the edit is cancelled through the Cancel
                // button, so the initial references are restored and the listener is told false.
                if (mLinha.getProduto().ControloRef==1) {
                    frmFacturaDlgSelRef dlgSelRef=new frmFacturaDlgSelRef(mctx,mLinha,mModo,mTipoAfStk,Funcoes.string_getCurrentDateAMD());
                    dlgSelRef.SetOnSelectListener(new frmFacturaDlgSelRef.onSelectListener() {
                        @Override
                        public void onSelect(boolean success, DocLinha linha, double outUniQuant) {
                            if (success==false) {
                                butCancelar.performClick();
                            }
                        }
                    });
                    dlgSelRef.show();
                }


                // Outras Unidades
                if (mModo.equals("A")) {
                    // Editing ("A") shows the line's stored quantity in other units. Any other
                    // mode starts from 0, which OK refuses while the panel is visible, so a new
                    // line needs a quantity entered.
                    m_evalOutUniQuant._setValor(mLinha.getOutUniQuant());
                } else {
                    m_evalOutUniQuant._setValor(0);
                }

                // Desconto por quantidades
                if (mLinha.getProduto().m_DescProQuant.size()==0) new LoadDescQuant().execute();

                // Activar/Desactivar os descontos, preço etc caso o cliente tenha tabela de descontos
                VerTabDescontos vtd=new VerTabDescontos(mctx,MainMod.DB_EmpresaName,mLinha.getCliente(),mLinha.getProduto(), Funcoes.string_getCurrentDateAMD(),mTipo, Funcoes.string_getCurrentTime().substring(0,4));

                // PrecoValor comes from the client discount table, looked up with today's date,
                // the document type and the first four characters of the current time. "T" locks
                // discounts and price, "D" only the three discounts, and "P" only price and price
                // list. This runs after InitDialog's enabling, so it can only disable fields
                // further, never re-enable them.
                if((vtd.PrecoValor.equals("T")) || (vtd.PrecoValor.equals("D"))) {
                    evalDesc1.setEnabled(false);
                    evalDesc2.setEnabled(false);
                    evalDesc3.setEnabled(false);
                }
                if((vtd.PrecoValor.equals("T")) || (vtd.PrecoValor.equals("P"))) {
                    evalPreco.setEnabled(false);
                    eselPreco.setEnabled(false);
                }

            }
        });

    }

    /**
     * Both buttons check for null, so the dialog also closes cleanly when no listener was set.
     */
    public void setOnCloseDlgEditProListener(onCloseDlgEditProListener closeDlgEditPro){
        mCloseDlg=closeDlgEditPro;
    }

    /**
     * Order matters here. The layout is set first so findViewById works, the database is opened
     * before anything queries it, and mLayPars is copied from the window after setContentView.
     * Field enabling combines the configuration flags with the line's promotion flags, and the
     * show listener can later disable more.
     */
    private void InitDialog() {

        mBigDisplay=Funcoes.boolean_IsBigDisplay();
        // The tablet and phone layouts must both define every id looked up below.
        if (mBigDisplay) setContentView(R.layout.frmfacturatouch_dlgeditpro_tab); else setContentView(R.layout.frmfacturatouch_dlgeditpro);

        // Opened once here and closed only by OK or Cancel. The document search, return
        // validation, other units lookup and LoadDescQuant all use this connection.
        m_dbe.open();

        // Products flagged "S" by CheckProdutoDiversos can have their description edited and
        // always get an editable price, whatever ParaPreco says.
        boolean paraPermitirEditarDescNome=FuncoesVerba.CheckProdutoDiversos(mLinha.getProduto().Codigo).equals("S");

        // Each configuration flag is an int turned into a boolean by boolean_IntToBool, and each
        // enables or disables the matching fields further down.
        boolean paraPreco=(Funcoes.boolean_IntToBool(MainMod.config_UtilConfGeral.ParaPreco)) || (paraPermitirEditarDescNome);
        boolean paraQuant=Funcoes.boolean_IntToBool(MainMod.config_UtilConfGeral.ParaQuant);
        boolean paraObsLin=Funcoes.boolean_IntToBool(MainMod.config_UtilConfGeral.ParaObsLin);
        boolean paraIVA=Funcoes.boolean_IntToBool(MainMod.config_UtilConfGeral.ParaIva);
        boolean paraUnidade=Funcoes.boolean_IntToBool(MainMod.config_UtilConfGeral.ParaUniVenda);
        boolean paraDesc1=Funcoes.boolean_IntToBool(MainMod.config_UtilConfGeral.ParaDesc1);
        boolean paraDesc2=Funcoes.boolean_IntToBool(MainMod.config_UtilConfGeral.ParaDesc2);
        boolean paraDesc3=Funcoes.boolean_IntToBool(MainMod.config_UtilConfGeral.ParaDesc3);

        scrParent=(ScrollView) findViewById(R.id.scrParent);

        tvCodPro=(TextView) findViewById(R.id.tvCodPro);
        txtDescPro=(EditText) findViewById(R.id.txtDescPro);

        if (paraPermitirEditarDescNome==true) { // Produto diversos: permitir alterar a descrição
            txtDescPro.setEnabled(true);
        } else {
            txtDescPro.setEnabled(false);
            // Disabled and not focusable, so the description can be neither edited nor reached
            // with focus.
            txtDescPro.setFocusable(false);
        }

        butCancelar=(EButton) findViewById(R.id.butCancelar);
        // Restores the references captured on show, which the reference selection dialog may have
        // changed, closes the database, reports false with the line and dismisses the dialog.
        butCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mLinha.setRef0(mRef0Ini);
                mLinha.setRef1(mRef1Ini);
                mLinha.setRefDtValidade(mRefDtValidadeIni);

                FuncoesDB.DbEmp_Close(m_dbe);

                if (mCloseDlg!=null) {
                    mCloseDlg.onCloseDlgEditPro(false,mLinha);
                }
                dismiss();
            }
        });


        butOk=(EButton) findViewById(R.id.butOk);

        // Validation runs from top to bottom, and the first failure shows a toast or alert and
        // returns without closing. Only when every check passes are the widget values written into
        // mLinha, the listener told true and the database closed. Some steps write to the line
        // before later checks can still return: the return key and reason, and the other units
        // code and quantity.
        butOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The quantity must be strictly greater than zero.
                if (evalQuant._getValor()<=0) {
                    Toast.makeText(mctx,"A quantidade não pode ser menor ou igual que zero!",Toast.LENGTH_SHORT).show();
                    return;
                }

                // Each discount must lie within 0 to 100 inclusive; this is checked before the
                // optional per-discount limits further down.
                if (evalDesc1._getValor()<0) {
                    Toast.makeText(mctx,"O Desconto 1 não pode ser menor que zero!",Toast.LENGTH_SHORT).show();
                    return;
                }

                if (evalDesc1._getValor()>100) {
                    Toast.makeText(mctx,"O Desconto 1 não pode ser superior a 100%",Toast.LENGTH_SHORT).show();
                    return;
                }

                if (evalDesc2._getValor()<0) {
                    Toast.makeText(mctx,"O Desconto 2 não pode ser menor que zero!",Toast.LENGTH_SHORT).show();
                    return;
                }

                if (evalDesc2._getValor()>100) {
                    Toast.makeText(mctx,"O Desconto 2 não pode ser superior a 100%",Toast.LENGTH_SHORT).show();
                    return;
                }

                if (evalDesc3._getValor()<0) {
                    Toast.makeText(mctx,"O Desconto 3 não pode ser menor que zero!",Toast.LENGTH_SHORT).show();
                    return;
                }

                if (evalDesc3._getValor()>100) {
                    Toast.makeText(mctx,"O Desconto 3 não pode ser superior a 100%",Toast.LENGTH_SHORT).show();
                    return;
                }

                // A price of zero is accepted; only negative prices are refused.
                if (evalPreco._getValor()<0) {
                    Toast.makeText(mctx,"Não pode lançar com preços negativos!",Toast.LENGTH_SHORT).show();
                    return;
                }

                // Stock is checked only for products with CtrlExistencia "1" on documents whose
                // stock type is "S+". With reference control, the stock of the chosen reference
                // and expiry is used; otherwise the product total is used.
                if (mLinha.getProduto().CtrlExistencia.equals("1")) {
                    if (mTipoAfStk.equals("S+")) {

                        double stk=0;
                        if (mLinha.getProduto().ControloRef==1) {
                            stk=mLinha.getProduto().get_Existencia(mLinha.getRef0(),mLinha.getRef1(),mLinha.getRefDtValidade());
                        } else {
                            stk=mLinha.getProduto().get_ExistenciaTotal();
                        }

                        // When editing, the line's own quantity is already counted out of stock,
                        // so it is added back if the references are unchanged. Example: stock 5,
                        // line quantity 3, same references gives 8 available, so 8 passes and 9 is
                        // refused; after switching references, only 5 would be available.
                        if (mModo.equals("A")) {
                            if ((mLinha.getRef0().equals(mRef0Ini)) && (mLinha.getRef1().equals(mRef1Ini)) && (mLinha.getRefDtValidade().equals(mRefDtValidadeIni))) {
                                stk+=mLinha.getQuantNormal();
                            }
                        }

                        if (stk<evalQuant._getValor()) {
                            Toast.makeText(mctx,"Produto sem existência!",Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                }

                // Configured caps apply only when LimitaDescontos is 1. Example: with LimitDesc1
                // at 10, a first discount of 12 is refused even though it passed the 0 to 100
                // check, and the toast shows the limit with two decimals.
                if (MainMod.config_UtilConfGeral.LimitaDescontos==1) {
                    if (evalDesc1._getValor()>MainMod.config_UtilConfGeral.LimitDesc1) {
                        Toast.makeText(mctx,"O desconto 1 não pode ser superior a "+Funcoes.string_FDNum(MainMod.config_UtilConfGeral.LimitDesc1,2)+"%!",Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (evalDesc2._getValor()>MainMod.config_UtilConfGeral.LimitDesc2) {
                        Toast.makeText(mctx,"O desconto 2 não pode ser superior a "+Funcoes.string_FDNum(MainMod.config_UtilConfGeral.LimitDesc2,2)+"%!",Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (evalDesc3._getValor()>MainMod.config_UtilConfGeral.LimitDesc3) {
                        Toast.makeText(mctx,"O desconto 3 não pode ser superior a "+Funcoes.string_FDNum(MainMod.config_UtilConfGeral.LimitDesc3,2)+"%!",Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                // An empty VAT or unit code stops the save and moves focus to that lookup field.
                if ("".equals(pesqIva._getConteudo().Codigo)) {
                    Toast.makeText(mctx,"A Tabela de IVA não pode ser vazia!",Toast.LENGTH_SHORT).show();
                    pesqIva.requestFocus();
                    return;
                }

                if ("".equals(pesqUnidade._getConteudo().Codigo)) {
                    Toast.makeText(mctx,"A Unidade de Venda não pode ser vazia!",Toast.LENGTH_SHORT).show();
                    pesqUnidade.requestFocus();
                    return;
                }

                // Verificar se com a substituição da Tabela do IVA não ultrapassa o máximo de apenas 6 tabelas do IVA por documento
                if (!FuncoesVerba.Check6Ivas(mctx,mTipo,mLinha.getCliente().Codigo,pesqIva._getConteudo().Codigo,"F")) {
                    Toast.makeText(mctx,"Com a tabela do IVA selecionada seria ultrapassado o número máximo de taxas do IVA permitidas no Documento!\nAltere a Taxa de IVA para poder continuar",Toast.LENGTH_SHORT).show();
                    pesqIva.requestFocus();
                    return;
                }


                // Obrigar a indicar os Campos do FitoFarmaceutico
                if ((mLinha.getProduto().FitoFarmaceutico==1)) {
                    // The applicator number is trimmed before its length is checked, so blanks
                    // alone count as empty. The field is shown only for products with this flag.
                    if ( (!( txtFitoFarmaceutico_Aplicador.getText().toString().trim().length()>0 )) ) {
                        Toast.makeText(mctx,"Não pode continuar sem indicar o número do Aplicador!",Toast.LENGTH_SHORT).show();
                        txtFitoFarmaceutico_Aplicador.requestFocus();
                        return;
                    }
                }

                // Obrigar a indicar os Campos das devoluções
                if (m_loDevolucoes.getVisibility()==View.VISIBLE) {
                    // The return panel appears only for "S-" documents. A visible panel requires a
                    // successful VerificaBalancoDevolucao since the last quantity change.
                    if (m_validoudevolucao==false) {
                        Toast.makeText(mctx,"Não validou a quantidade da devolução!",Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // The return key is stored as TYPE/NUMBER/YEAR, with the type upper-cased and
                    // all parts trimmed. VerificaBalancoDevolucao builds the same key to sum
                    // earlier returns, and InitDialog splits it back at fixed positions.
                    mLinha.setChaveDevolucao(m_txtTipoDev.getText().toString().trim().toUpperCase()+"/"+m_txtNumeroDev.getText().toString().trim()+"/"+m_txtAnoDev.getText().toString().trim());
                    mLinha.setSAFT_Reason(txtSAFT_Reason.getText().toString());

                    // An empty reason prompts once. Continuar clicks OK again, and since
                    // m_JaPerguntouReason is now true, that second pass skips this prompt and
                    // saves the empty reason; Voltar puts focus on the field instead.
                    if ( (txtSAFT_Reason.getText().toString().trim().length()==0) && (m_JaPerguntouReason==false) ) {
                        m_JaPerguntouReason=true;

                        Alert dlg=new Alert(mctx);
                        dlg.setOnRetAlertListener(new Alert.RetAlertListener() {
                            @Override
                            public void RetAlert(Context context, int btnID, String sMod, String NumReg, String Ret) {
                                if (btnID==1) {
                                    butOk.performClick();
                                } else {
                                    txtSAFT_Reason.requestFocus();
                                }
                            }
                        });
                        dlg.Show2ButtonAlert("Não indicou o Motivo da devolução","Este campo é referenciado no ficheiro SAF-T!","Continuar","Voltar");

                        return;
                    }
                }

                // Outras unidades
                if (m_loOutUnidades.getVisibility()==View.VISIBLE) {
                    // With the panel visible, both an other unit code (non-blank after trimming)
                    // and a non-zero quantity are required before they are copied to the line.
                    if (m_ctabPesqOutrasUnidades._getConteudo().Codigo.trim().length()==0) {
                        Toast.makeText(mctx,"Tem que indicar a outra unidade!",Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Only exactly zero is refused here; the field itself is configured in
                    // InitDialog with 0 as its minimum.
                    if (m_evalOutUniQuant._getValor()==0) {
                        Toast.makeText(mctx,"A quantidade em outras unidades tem que ser diferente de zero!",Toast.LENGTH_SHORT).show();
                        return;
                    }

                    mLinha.setOutUniCod(m_ctabPesqOutrasUnidades._getConteudo().Codigo);
                    mLinha.setOutUniQuant(m_evalOutUniQuant._getValor());
                }

                // Forçar indicar o Serial Number caso isto esteja activo nas opções do Produto
                String pars_snserial=mLinha.getProduto().SAFT_SerialNumber.toUpperCase();
                // The product's SAFT_SerialNumber setting, upper-cased, decides the line's serial.
                // "NOLANCA" takes the typed text after a one-time prompt when it is empty, with
                // the same Continuar/Voltar flow as the reason. "FIXO" copies the product's
                // SAFT_SerialNumberT, "REF0" and "REF1" copy the chosen references, and any other
                // value leaves the line's serial untouched.
                if (pars_snserial.equals("NOLANCA")) {
                    if (( (txtSAFT_SerialNumber.getText().toString().trim().length()==0) && (m_JaPerguntouSerial==false))) {
                        m_JaPerguntouSerial=true;

                        Alert dlg=new Alert(mctx);
                        dlg.setOnRetAlertListener(new Alert.RetAlertListener() {
                            @Override
                            public void RetAlert(Context context, int btnID, String sMod, String NumReg, String Ret) {
                                if (btnID==1) {
                                    butOk.performClick();
                                } else {
                                    txtSAFT_SerialNumber.requestFocus();
                                }
                            }
                        });
                        dlg.Show2ButtonAlert("Não indicou o Número de série","Este campo é referenciado no ficheiro SAF-T!","Continuar","Voltar");

                        return;
                    } else {
                        mLinha.setSAFT_SerialNumber(txtSAFT_SerialNumber.getText().toString());
                    }
                } else {
                    if (pars_snserial.equals("FIXO")) {
                        mLinha.setSAFT_SerialNumber(mLinha.getProduto().SAFT_SerialNumberT);
                    } else {
                        if (pars_snserial.equals("REF0")) {
                            mLinha.setSAFT_SerialNumber(mLinha.getRef0());
                        } else {
                            if (pars_snserial.equals("REF1")) mLinha.setSAFT_SerialNumber(mLinha.getRef1());
                        }
                    }
                }

                // SAFT_ArcNo a partir da referência, conforme as opções do Produto
                String pars_arcno=mLinha.getProduto().SAFT_ArcNo.toUpperCase();
                // ArcNo follows the same REF0/REF1 choice; any other setting leaves it unchanged.
                if (pars_arcno.equals("REF0")) {
                    mLinha.setSAFT_ArcNo(mLinha.getRef0());
                } else {
                    if (pars_arcno.equals("REF1")) mLinha.setSAFT_ArcNo(mLinha.getRef1());
                }

                // This runs while m_dbe is still open; the connection is closed only after the
                // close listener has been called.
                mLinha.loadConfigImpostos(m_dbe); // Recarregar os impostos

                // Gravar
                mLinha.setQuantNormal(evalQuant._getValor(),true);
                // Values are written in a fixed order: quantity, the three discounts, VAT before
                // unit as noted below, then date and texts, with the price last. Only quantity and
                // price pass true as the second argument.
                mLinha.setDescPer1(evalDesc1._getValor(),false);
                mLinha.setDescPer2(evalDesc2._getValor(),false);
                mLinha.setDescPer3(evalDesc3._getValor(),false);
                // Iva antes da unidade
                mLinha.setIvaTab(pesqIva._getConteudo(),false);
                mLinha.setUnidade(pesqUnidade._getConteudo().Codigo);
                mLinha.setDataDisposicao(edatDataDisponibilizacao._getDataAMD());
                mLinha.setFitoFarmaceutico_Aplicador(txtFitoFarmaceutico_Aplicador.getText().toString());
                mLinha.setObsLinha(txtObsLinha.getText().toString());
                mLinha.setPrecoAplicado(evalPreco._getValor(),true);

                // The listener gets the same line object that was just updated.
                if (mCloseDlg!=null) {
                    mCloseDlg.onCloseDlgEditPro(true,mLinha);
                }

                FuncoesDB.DbEmp_Close(m_dbe);
                dismiss();
            }
        });

        loQuant=(LinearLayout) findViewById(R.id.loQuant);
        loPreco=(LinearLayout) findViewById(R.id.loPreco);
        loDescontos=(LinearLayout) findViewById(R.id.loDescontos);
        loIva=(LinearLayout) findViewById(R.id.loIva);
        loUnidade=(LinearLayout) findViewById(R.id.loUnidade);
        loFitoFarm=(LinearLayout) findViewById(R.id.loFitoFarm);
        loObsLinha=(LinearLayout) findViewById(R.id.loObsLinha);

        tvCodPro.setText(mLinha.getProduto().Codigo);
        txtDescPro.setText(mLinha.getProduto().Descricao);
        evalQuant=(EMaisMenos) findViewById(R.id.evalQuant);

        // Any quantity change invalidates the return check and swaps the icon to the stop image.
        // The check reruns by itself when any of the three return fields holds text, so the OK
        // flag follows the new quantity.
        evalQuant.setOnMaisMenosListener(new EMaisMenos.onMaisMenosListener() {
            @Override
            public void onMaisMenos(double valor, boolean Mais, boolean Menos) {
                // Caso altere a quantidade tem que validar de novo a devolução
                m_validoudevolucao=false;
                if (mBigDisplay) {
                    m_butValidDevolucao.setImageResource(R.drawable.document_stop_64);
                } else {
                    m_butValidDevolucao.setImageResource(R.drawable.document_stop_32);
                }

                // The summed lengths exceed zero as soon as any one field has non-blank text;
                // VerificaBalancoDevolucao then reports whichever field is still empty.
                if (    ( m_txtTipoDev.getText().toString().trim().length()+
                        m_txtNumeroDev.getText().toString().trim().length()+
                        m_txtAnoDev.getText().toString().trim().length()     )>0) {
                    new VerificaBalancoDevolucao().execute();
                }

                // Alterar os descontos em caso de serem por escalão
                if (mLinha.Promocao_PodeAlterarDescontos) {
                    // When the promotion allows discount changes, the tier that the product's
                    // quantity discounts give for the new quantity replaces the three discounts. A
                    // tier with a blank ChaveDescricao leaves them as they are. LoadDescQuant
                    // fills the tier list on show when it is empty.
                    CTabDescProQuant cDesc=mLinha.getProduto().GetDescProQuant(valor);
                    if (cDesc.ChaveDescricao.trim().length()>0) {
                        evalDesc1._setValor(cDesc.PerDesc1);
                        evalDesc2._setValor(cDesc.PerDesc2);
                        evalDesc3._setValor(cDesc.PerDesc3);
                    }
                }
            }
        });


        evalPreco=(EValor) findViewById(R.id.evalPreco);
        evalDesc1=(EValor) findViewById(R.id.evalDesc1);
        evalDesc2=(EValor) findViewById(R.id.evalDesc2);
        evalDesc3=(EValor) findViewById(R.id.evalDesc3);
        pesqIva=(CTabPesqIva) findViewById(R.id.pesqIva);
        pesqIva._Init(mctx,false);
        // Limits the VAT lookup to sales rows (CompraVenda 'V') whose portes and services flags
        // equal the product's Portes and Servico values.
        pesqIva._setAdditionalAndSQL(" and CompraVenda='V' and IvaPortes='"+mLinha.getProduto().Portes+"' and IvaServicos='"+mLinha.getProduto().Servico+"'");
        pesqUnidade=(CTabPesqDefault) findViewById(R.id.pesqUnidade);
        pesqUnidade._Init(mctx,"TabUnidades","Tabela de Unidades",false);

        edatDataDisponibilizacao=(Edata) findViewById(R.id.edatDataDisponibilizacao);
        txtObsLinha=(EditText) findViewById(R.id.txtObsLinha);
        eselPreco=(Esel) findViewById(R.id.eselPreco);
        // The price list offers the keys handled by the listener below.
        eselPreco._setLista(MainMod.Lista_PrecosFacturacao);
        txtFitoFarmaceutico_Aplicador=(EditText) findViewById(R.id.txtFitoFarmaceutico_Aplicador);
        // The fito panel stays visible only for products whose FitoFarmaceutico flag is 1.
        if (mLinha.getProduto().FitoFarmaceutico!=1) {
            loFitoFarm.setVisibility(View.GONE);
        }

        // Each panel and its editor share one flag; the discount panel is enabled when any of the
        // three discounts is.
        loPreco.setEnabled(paraPreco);
        evalPreco.setEnabled(paraPreco);
        loQuant.setEnabled(paraQuant);
        evalQuant.setEnabled(paraQuant);
        loIva.setEnabled(paraIVA);
        pesqIva.setEnabled(paraIVA);
        loUnidade.setEnabled(paraUnidade);
        pesqUnidade.setEnabled(paraUnidade);
        loDescontos.setEnabled((paraDesc1) || (paraDesc2) || (paraDesc3));
        evalDesc1.setEnabled(paraDesc1);
        evalDesc2.setEnabled(paraDesc2);
        evalDesc3.setEnabled(paraDesc3);
        // Promotions that forbid discount changes override the configuration flags.
        if (!mLinha.Promocao_PodeAlterarDescontos) {
            evalDesc1.setEnabled(false);
            evalDesc2.setEnabled(false);
            evalDesc3.setEnabled(false);
        }
        loObsLinha.setEnabled(paraObsLin);
        txtObsLinha.setEnabled(paraObsLin);


        // Decimal places for quantity and price come from the general parameters; discounts below
        // always use two.
        evalQuant._setDecimais(MainMod.config_ParamGeral.CasaDecQuant);
        evalQuant._setValor(mLinha.getQuantNormal());

        evalPreco._setNumDec(MainMod.config_ParamGeral.CasaDecPreco);
        evalPreco._setValor(mLinha.getPrecoAplicado());

        // The price list key starts from the line's applied PVP. Choosing "1" to "4" loads
        // PrecoVenda1 to PrecoVenda4 into the price field, and any other key leaves the price as
        // typed.
        eselPreco._setChave(mLinha.getPVPAplicado());
        eselPreco.setOnClicouListener(new Esel.onClicouListener() {
            @Override
            public void onClicou(Esel.Record record) {
                String tmppvp=eselPreco._getChave();
                if (tmppvp.equals("1")) {
                    evalPreco._setValor(mLinha.getProduto().PrecoVenda1);
                } else {
                    if (tmppvp.equals("2")) {
                        evalPreco._setValor(mLinha.getProduto().PrecoVenda2);
                    } else {
                        if (tmppvp.equals("3")) {
                            evalPreco._setValor(mLinha.getProduto().PrecoVenda3);
                        } else {
                            if (tmppvp.equals("4")) {
                                evalPreco._setValor(mLinha.getProduto().PrecoVenda4);
                            }
                        }
                    }
                }
            }
        });

        // A promotion that forbids price changes locks both the price and the list.
        if (!mLinha.Promocao_PodeAlterarPreco) {
            evalPreco.setEnabled(false);
            eselPreco.setEnabled(false);
        }

        evalDesc1._setNumDec(2);
        evalDesc1._setValor(mLinha.getDescPer1());
        evalDesc2._setNumDec(2);
        evalDesc2._setValor(mLinha.getDescPer2());
        evalDesc3._setNumDec(2);
        evalDesc3._setValor(mLinha.getDescPer3());
        // The VAT and unit lookups start from the line's current values, which OK then requires to
        // be non-empty.
        pesqIva._setConteudo(mLinha.getIvaTab());
        pesqUnidade._setConteudo(mLinha.getUnidade());
        edatDataDisponibilizacao._setDataAMD(mLinha.getDataDisposicao());
        txtObsLinha.setText(mLinha.getObsLinha());

        butCancelar._setAutoResizeImgs(false);
        butOk._setAutoResizeImgs(false);

        // Ocupar toda a largura e altura
        mLayPars=new WindowManager.LayoutParams();
        // Copied after setContentView so the other window attributes are kept and only the size
        // changes.
        mLayPars.copyFrom(getWindow().getAttributes());
        mLayPars.width=WindowManager.LayoutParams.MATCH_PARENT;
        mLayPars.height=WindowManager.LayoutParams.MATCH_PARENT;

        // Devoluções
        m_loDevolucoes=(LinearLayout) findViewById(R.id.loDevolucoes);
        // Shown only when the document takes stock out ("S-") and the client type is not "NA";
        // while it is hidden, the return checks on OK are skipped.
        if ( (mTipoAfStk.equals("S-")) && (!(mTipoAfCli.equals("NA"))) ) {
            m_loDevolucoes.setVisibility(View.VISIBLE);
        } else {
            m_loDevolucoes.setVisibility(View.GONE);
        }

        m_txtTipoDev=(ETextBox) findViewById(R.id.frmFacturaCli1_Ins_txtTipoDevolucao);
        // The three return fields are not focusable, so a tap goes to the click listener, which
        // opens DevDocManual to type the document.
        m_txtTipoDev.setFocusable(false);
        m_txtTipoDev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DevDocManual();
            }
        });

        m_txtNumeroDev=(ETextBox) findViewById(R.id.frmFacturaCli1_Ins_txtNumeroDevolucao);
        m_txtNumeroDev.setFocusable(false);
        m_txtNumeroDev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DevDocManual();
            }
        });

        m_txtAnoDev=(ETextBox) findViewById(R.id.frmFacturaCli1_Ins_txtAnoDevolucao);
        m_txtAnoDev.setFocusable(false);
        m_txtAnoDev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DevDocManual();
            }
        });

        // An existing key is split at fixed positions 0, 4 and 13, which fit a three-character
        // type and an eight-character number separated by slashes. An exception from a shorter key
        // is ignored and stops the split at the part that failed.
        if (mLinha.getChaveDevolucao().trim().length()!=0) {
            try {
                m_txtTipoDev.setText(Funcoes.string_cSubString(mLinha.getChaveDevolucao(),0,3,false));
                m_txtNumeroDev.setText(Funcoes.string_cSubString(mLinha.getChaveDevolucao(),4,8,false));
                m_txtAnoDev.setText(Funcoes.string_cSubString(mLinha.getChaveDevolucao(),13,4,false));
            } catch (Exception e) {}
        }


        m_butPesqDev=(ImageButton) findViewById(R.id.frmFacturaCli1_Ins_butPesqDevolucao);
        // Builds a list of this client's earlier sale documents that contain the product, sized by
        // void_SizeDialog_Perc with 0.6 and 0.95, and runs the search once before showing it.
        m_butPesqDev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_dialogPesqDev=new Dialog(mctx);
                m_dialogPesqDev.setTitle("Documentos de Faturação");

                // Cabeçalho do Dialog
                TextView tvTitulo=(TextView) m_dialogPesqDev.findViewById(android.R.id.title);
                if (tvTitulo!=null) {
                    tvTitulo.setGravity(Gravity.CENTER);
                    tvTitulo.setTextSize(25);
                }

                m_dialogPesqDev.setContentView(R.layout.frmfacturacli1_ins_pesqdocdevol);
                Funcoes.void_SizeDialog_Perc(mctx,m_dialogPesqDev,0.6f,0.95f);

                EButton butCancelar=(EButton) m_dialogPesqDev.findViewById(R.id.frmFacturaCli1_Ins_PesqDocDevol_butCancelar);
                butCancelar._setAutoResizeImgs(false);
                butCancelar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        m_dialogPesqDev.dismiss();
                    }
                });

                final ListViewManager lvwLista=(ListViewManager) m_dialogPesqDev.findViewById(R.id.frmFacturaCli1_Ins_PesqDocDevol_lvwLista);
                lvwLista._setCabHeight(50);
                if (mBigDisplay) {
                    lvwLista._setTextSize(20);
                    lvwLista._setRowHeight(50);
                } else {
                    lvwLista._setTextSize(12);
                }

                // Column names match the aliases of the query below; selecting a row reads Tipo,
                // Numero, Data and QuantNormal back by these names.
                ListViewColumn column1 = new ListViewColumn("Tipo", "Tipo", 100, 0, 0,"",0);
                column1.fieldWeigth = 1;
                lvwLista._addColumn(column1);

                ListViewColumn column2 = new ListViewColumn("Numero", "Número", 100, 0, 0,"",0);
                column2.fieldWeigth = 2.5f;
                lvwLista._addColumn(column2);

                ListViewColumn column3 = new ListViewColumn("Data", "Data", 150, 0, 1,"",0);
                column3.fieldWeigth = 2.5f;
                lvwLista._addColumn(column3);

                ListViewColumn column4 = new ListViewColumn("Terceiro", "Cliente", 150, 0, 0,"",0);
                column4.fieldWeigth = 2;
                lvwLista._addColumn(column4);

                ListViewColumn column5 = new ListViewColumn("QuantNormal", "Qty", 150, 1, 2,"",MainMod.config_ParamGeral.CasaDecQuant);
                column5.fieldWeigth = 2;
                lvwLista._addColumn(column5);

                lvwLista._setDBEmpresa(m_dbe);
                lvwLista._setDbName(MainMod.DB_EmpresaName);
                lvwLista._setPermanentSelector(true);
                // Rows are identified by NumRegisto, which the query selects first.
                lvwLista._setFieldForRecordID("NumRegisto");
                lvwLista._setSorted(true);

                final Edata edatIni=(Edata) m_dialogPesqDev.findViewById(R.id.frmFacturaCli1_Ins_PesqDocDevol_edatDataIni);
                // The default range runs from 20 days before today up to today.
                edatIni._setDataAMD(Funcoes.string_GetAMDFromCalendar(Funcoes.gregoriancalendar_DateAdd("d",-20,Funcoes.string_getCurrentDateAMD())));
                final Edata edatFim=(Edata) m_dialogPesqDev.findViewById(R.id.frmFacturaCli1_Ins_PesqDocDevol_edatDataFim);
                edatFim._setDataNow();

                // Sums QuantNormal per document for this product and client. It skips cancelled
                // client documents (Estado 'A'), blank or '@@@' classifications and a fixed list
                // of other classification codes, and keeps only the seller's configured types
                // whose stock type is "S+" when any of them match.
                final StringBuilder sql=new StringBuilder();
                sql.append("Select MovProduto.NumRegisto,MovProduto.Tipo,MovProduto.Numero,MovProduto.Data,MovProduto.Terceiro,Sum(MovProduto.QuantNormal) as QuantNormal ");
                sql.append(" from  MovProduto Inner Join MovCliente on MovCliente.Tipo=MovProduto.Tipo and MovCliente.Numero=MovProduto.Numero and MovCliente.Ano=MovProduto.Ano ");
                sql.append(" Inner Join TabTipoMov on TabTipoMov.Codigo=MovProduto.Tipo ");
                sql.append(" Where MovProduto.Codigo=? and MovCliente.Codigo=?  and MovProduto.Data>=? and MovProduto.Data<=? and MovProduto.CliFor='C' and MovCliente.Estado<>'A'");
                sql.append(" and (TabTipoMov.TipoMovClassifica <> '' and TabTipoMov.TipoMovClassifica <> '@@@' and TabTipoMov.TipoMovClassifica <> 'GR' and TabTipoMov.TipoMovClassifica <> 'GT' and TabTipoMov.TipoMovClassifica <> 'GA' and TabTipoMov.TipoMovClassifica <> 'GC' and TabTipoMov.TipoMovClassifica <> 'GD' and TabTipoMov.TipoMovClassifica <> 'DC' and TabTipoMov.TipoMovClassifica <> 'RC' and TabTipoMov.TipoMovClassifica <> 'RG' and TabTipomov.TipoMovClassifica <> 'NC' and TabTipoMov.TipoMovClassifica <> 'DA' and TabTipoMov.TipoMovClassifica <> 'TD' ) ");
                sql.append(SQLTiposDocumentosVendedor("MovProduto","S+"));
                sql.append(" Group By MovProduto.Tipo,MovProduto.Numero,MovProduto.Data,MovProduto.Terceiro Order By MovProduto.Data,MovProduto.Tipo");

                EButton butPesqDev=(EButton) m_dialogPesqDev.findViewById(R.id.frmFacturaCli1_Ins_PesqDocDevol_butPesquisar);
                butPesqDev._setAutoResizeImgs(false);
                butPesqDev.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Parameter order matches the four placeholders: product code, client,
                        // start date, end date.
                        String tmpPars[]=new String[4];
                        tmpPars[0]=mLinha.getProduto().Codigo;
                        tmpPars[1]=mCliente;
                        tmpPars[2]=edatIni._getDataAMD();
                        tmpPars[3]=edatFim._getDataAMD();

                        lvwLista._setSQLStatement(sql.toString());
                        lvwLista._setSQLWherePars(tmpPars);
                        lvwLista._Load();
                    }
                });


                EButton butSel=(EButton) m_dialogPesqDev.findViewById(R.id.frmFacturaCli1_Ins_PesqDocDevol_butSelecionar);
                butSel._setAutoResizeImgs(false);
                butSel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Refuses a document whose summed quantity is below the line's stored
                        // quantity, not the value currently typed. The full check against earlier
                        // returns runs in VerificaBalancoDevolucao after selection.
                        if (lvwLista._getDoubleColumnValue("QuantNormal")<mLinha.getQuantNormal()) {
                            Alert dlg=new Alert(mctx);
                            VibraSounds.Play_Fail(mctx);
                            dlg.ShowInfoAlert("Atenção!","O documento de facturação não tem quantidade suficiente para esta devolução!","OK");
                            return;
                        }

                        m_txtTipoDev.setText(lvwLista._getStringColumnValue("Tipo"));
                        m_txtNumeroDev.setText(lvwLista._getStringColumnValue("Numero"));
                        // The year is taken as the first four characters of the Data column.
                        m_txtAnoDev.setText(lvwLista._getStringColumnValue("Data").substring(0,4));
                        m_dialogPesqDev.dismiss();

                        //Validar documento
                        new VerificaBalancoDevolucao().execute();
                    }
                });

                // Runs the search right away with the default dates, so the list is filled when
                // the dialog appears.
                butPesqDev.performClick();
                m_dialogPesqDev.show();
            }
        });

        m_butValidDevolucao=(ImageButton) findViewById(R.id.frmFacturaCli1_Ins_butValidDevolucao);
        // Lets the user rerun the return check by hand, for example after editing the document
        // fields.
        m_butValidDevolucao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new VerificaBalancoDevolucao().execute();
            }
        });

        // Outras Unidades
        m_loOutUnidades=(LinearLayout) findViewById(R.id.loOutrasUnidades);

        // The database is set before _Init so the lookup of OutUnidades uses the shared
        // connection.
        m_ctabPesqOutrasUnidades=(CTabPesqDefault) findViewById(R.id.ctabPesqOutrasUnidades);
        m_ctabPesqOutrasUnidades._setDBEmpresa(m_dbe);
        m_ctabPesqOutrasUnidades._Init(mctx,"OutUnidades","Outras Unidades",false);
        m_ctabPesqOutrasUnidades._setInicialText("Outra Unidade");

        m_evalOutUniQuant=(EMaisMenos) findViewById(R.id.evalOutUniQuant);
        m_evalOutUniQuant._setDecimais(MainMod.config_ParamGeral.CasaDecQuant);
        m_evalOutUniQuant._setTituloDialogEdit("Quantidade:");
        // Quantities in other units range from 0 up to Integer.MAX_VALUE.
        m_evalOutUniQuant._setMinMax(0,Integer.MAX_VALUE);

        // The panel appears only for products with OutUnidades 1; while it is hidden, OK writes no
        // other unit data.
        if (mLinha.getProduto().OutUnidades==1) {
            m_loOutUnidades.setVisibility(View.VISIBLE);
            m_ctabPesqOutrasUnidades._setConteudo(mLinha.getOutUniCod());
            m_evalOutUniQuant._setValor(mLinha.getOutUniQuant());
        } else {
            m_loOutUnidades.setVisibility(View.GONE);
        }


        // Número de série
        loSerialNumber=(LinearLayout) findViewById(R.id.loSerialNumber);

        txtSAFT_SerialNumber=(ETextBox) findViewById(R.id.txtSAFT_SerialNumber);
        // The serial field shows only for the exact, case-sensitive setting "NOLANCA"; OK compares
        // the upper-cased setting.
        if (mLinha.getProduto().SAFT_SerialNumber.equals("NOLANCA")) {
            txtSAFT_SerialNumber.setText(mLinha.getSAFT_SerialNumber());
        } else {
            loSerialNumber.setVisibility(View.GONE);
        }

        // The reason is always prefilled from the line, even when the return panel is hidden.
        txtSAFT_Reason=(ETextBox) findViewById(R.id.frmFacturaCli1_Ins_txtSAFT_Reason);
        txtSAFT_Reason.setText(mLinha.getSAFT_Reason());

        // Título do Dialog
        setTitle("Alteração dos Dados da Linha");
    }

    /**
     * Lets the user type the return document by hand in a small dialog prefilled from the three
     * return fields. After the empty-field and digits-only year checks, it looks the document up
     * in MovCliente; if it is found, the values are copied back at once, otherwise a
     * Continuar/Cancelar alert lets the user keep them anyway. In both accepting paths the type is
     * upper-cased, the number is passed through string_Zerar with 8, the dialog is closed and
     * VerificaBalancoDevolucao is started.
     */
    private void DevDocManual() {
        m_dialogDevMan=new Dialog(mctx);

        m_dialogDevMan.setTitle("Documento de Faturação");

        // Cabeçalho do Dialog
        TextView tvTitulo=(TextView) m_dialogDevMan.findViewById(android.R.id.title);
        if (tvTitulo!=null) {
            tvTitulo.setGravity(Gravity.CENTER);
            tvTitulo.setTextSize(25);
        }

        m_dialogDevMan.setContentView(R.layout.frmfacturacli1_ins_docdevolve);

        Funcoes.void_SizeDialog_Perc(mctx,m_dialogDevMan,0.3f,0.6f);

        EButton butCancelar=(EButton) m_dialogDevMan.findViewById(R.id.frmFacturaCli1_Ins_DocDevolve_butCancelar);
        butCancelar._setAutoResizeImgs(false);
        butCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_dialogDevMan.dismiss();
            }
        });

        final ETextBox txtTipo=(ETextBox) m_dialogDevMan.findViewById(R.id.frmFacturaCli1_Ins_DocDevolve_txtTipo);
        txtTipo.setText(m_txtTipoDev.getText().toString());

        final ETextBox txtNumero=(ETextBox) m_dialogDevMan.findViewById(R.id.frmFacturaCli1_Ins_DocDevolve_txtNumero);
        txtNumero.setText(m_txtNumeroDev.getText().toString());

        final ETextBox txtAno=(ETextBox) m_dialogDevMan.findViewById(R.id.frmFacturaCli1_Ins_DocDevolve_txtAno);
        txtAno.setText(m_txtAnoDev.getText().toString());

        EButton butSelecionar=(EButton) m_dialogDevMan.findViewById(R.id.frmFacturaCli1_Ins_DocDevolve_butSelecionar);
        butSelecionar._setAutoResizeImgs(false);
        butSelecionar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Type, number and year are checked in that order, and only the first empty one is
                // reported.
                if (txtTipo.getText().toString().trim().length()==0) {
                    Alert dlg=new Alert(mctx);
                    VibraSounds.Play_Fail(mctx);
                    dlg.ShowInfoAlert("Atenção!","O tipo tem que ser preenchido!","OK");
                    return;
                }

                if (txtNumero.getText().toString().trim().length()==0) {
                    Alert dlg=new Alert(mctx);
                    VibraSounds.Play_Fail(mctx);
                    dlg.ShowInfoAlert("Atenção!","O número tem que ser preenchido!","OK");
                    return;
                }

                if (txtAno.getText().toString().trim().length()==0) {
                    Alert dlg=new Alert(mctx);
                    VibraSounds.Play_Fail(mctx);
                    dlg.ShowInfoAlert("Atenção!","O ano tem que ser preenchido!","OK");
                    return;
                }

                // matches requires the whole text to be digits, so a year such as "20 24" is
                // refused and the field cleared; its length is not checked.
                if (txtAno.getText().toString().matches("[0-9]+")==false) {
                    Alert dlg=new Alert(mctx);
                    VibraSounds.Play_Fail(mctx);
                    dlg.ShowInfoAlert("Atenção!","Ano Inválido","OK");
                    txtAno.setText("");
                    return;
                }

                DB_Empresa dbe=m_dbe;
                Cursor cZ = null;
                boolean existe=false;
                // Any query error is swallowed and leaves existe false, which leads to the
                // not-found prompt. The lookup uses the typed values untrimmed.
                try {
                    ArrayList<String> pars=new ArrayList<String>();

                    String strSql="Select NumRegisto from MovCliente Where Tipo=? and Numero=? and Ano=?";

                    pars.add(txtTipo.getText().toString());
                    pars.add(txtNumero.getText().toString());
                    pars.add(txtAno.getText().toString());

                    cZ = dbe.Database().rawQuery(strSql, Funcoes.stringarray_ArrayList2Array(pars));

                    if (cZ != null) {
                        existe=cZ.moveToFirst();
                    }
                } catch (Exception e) {} finally {
                    if (cZ !=null) {
                        try {
                            cZ.close();
                        } catch (Exception ey) {}
                    }
                }

                // Choosing Continuar accepts a document that is not in the local database;
                // VerificaBalancoDevolucao then gets -2 for it and marks it as validated.
                if (existe==false) {
                    Alert dlg=new Alert(mctx);
                    VibraSounds.Play_Fail(mctx);
                    dlg.Show2ButtonAlert("Atenção","Este documento não existe na base de dados!","Continuar","Cancelar");
                    dlg.setOnRetAlertListener(new Alert.RetAlertListener() {
                        @Override
                        public void RetAlert(Context context, int resposta, String tipoAlert, String pVal1, String pVal2) {
                            if (resposta == 1) {
                                m_txtTipoDev.setText(txtTipo.getText().toString().toUpperCase());
                                m_txtNumeroDev.setText(Funcoes.string_Zerar(txtNumero.getText().toString(), 8));
                                m_txtAnoDev.setText(txtAno.getText().toString());

                                m_dialogDevMan.dismiss();

                                //Validar documento
                                new VerificaBalancoDevolucao().execute();
                            }
                        }
                    });
                } else {
                    m_txtTipoDev.setText(txtTipo.getText().toString().toUpperCase());
                    m_txtNumeroDev.setText(Funcoes.string_Zerar(txtNumero.getText().toString(), 8));
                    m_txtAnoDev.setText(txtAno.getText().toString());

                    m_dialogDevMan.dismiss();

                    //Validar documento
                    new VerificaBalancoDevolucao().execute();
                }
            }
        });

        m_dialogDevMan.show();
    }


    /**
     * Checks that the return document has enough unreturned quantity of this product for the
     * quantity typed, and sets m_validoudevolucao and the status icon. onPreExecute refuses empty
     * fields, doInBackground queries the company database and returns an Erro whose Number, Value
     * and returned quantity carry the outcome, and onPostExecute turns that into the flag, alerts
     * and field clearing.
     */
    private class VerificaBalancoDevolucao extends AsyncTask<Void,Void,Erro> {
        /**
         * Read on the UI thread in onPreExecute, so the background queries and onPostExecute
         * compare against the same snapshot.
         */
        private double quantValidar=0.0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Each empty field resets the flag, shows the stop icon and an alert, then cancels the
            // task. AsyncTask does not call onPostExecute for a cancelled task, which matters here
            // because the progress dialog it dismisses is created only after these checks.
            if (m_txtTipoDev.getText().toString().length()==0) {
                VibraSounds.Play_Fail(mctx);
                Alert dlg=new Alert(mctx);
                m_validoudevolucao=false;
                if (mBigDisplay) {
                    m_butValidDevolucao.setImageResource(R.drawable.document_stop_64);
                } else {
                    m_butValidDevolucao.setImageResource(R.drawable.document_stop_32);
                }
                dlg.ShowInfoAlert("Faturação de Clientes","Não pode continuar sem indicar o tipo do documento de faturação referente a devolução!","OK");
                cancel(true);
                return;
            }

            if (m_txtNumeroDev.getText().toString().length()==0) {
                Alert dlg=new Alert(mctx);
                VibraSounds.Play_Fail(mctx);
                m_validoudevolucao=false;
                if (mBigDisplay) {
                    m_butValidDevolucao.setImageResource(R.drawable.document_stop_64);
                } else {
                    m_butValidDevolucao.setImageResource(R.drawable.document_stop_32);
                }
                dlg.ShowInfoAlert("Faturação de Clientes","Não pode continuar sem indicar o número do documento de faturação referente a devolução!","OK");
                cancel(true);
                return;
            }

            if (m_txtAnoDev.getText().toString().length()==0) {
                Alert dlg=new Alert(mctx);
                VibraSounds.Play_Fail(mctx);
                m_validoudevolucao=false;
                if (mBigDisplay) {
                    m_butValidDevolucao.setImageResource(R.drawable.document_stop_64);
                } else {
                    m_butValidDevolucao.setImageResource(R.drawable.document_stop_32);
                }
                dlg.ShowInfoAlert("Faturação de Clientes","Não pode continuar sem indicar o ano do documento de faturação referente a devolução!","OK");
                cancel(true);
                return;
            }

            m_dlg_aguarde= ProgressDialog.show(mctx,"Aguarde por favor","Validando devolução!",true);
            quantValidar=evalQuant._getValor();
        }

        @Override
        protected Erro doInBackground(Void... voids) {
            // Outcome codes: -2 when the document is not in MovCliente, and -1 when its largest
            // single line of this product for this client is below the typed quantity. Otherwise
            // Number stays 0, Value holds the invoiced quantity minus the quantity already
            // returned, and quant_dev holds the returned sum. Exceptions are swallowed, returning
            // whatever ret held so far.
            Cursor cZ = null;
            Erro ret=new Erro(0,"");

            DB_Empresa dbe=m_dbe;

            try {
                ArrayList<String> pars=new ArrayList<String>();

                String strSql=  "Select NumRegisto from MovCliente Where Tipo=? and Numero=? and Ano=? ";

                pars.add(m_txtTipoDev.getText().toString().trim());
                pars.add(m_txtNumeroDev.getText().toString().trim());
                pars.add(m_txtAnoDev.getText().toString().trim());

                cZ = dbe.Database().rawQuery(strSql, Funcoes.stringarray_ArrayList2Array(pars));

                if (cZ != null) {
                    // A document absent from MovCliente ends the check early with -2 and no
                    // quantities.
                    if (cZ.moveToFirst()==false) {
                        cZ.close();

                        ret.Number=-2;
                        return ret;
                    }

                    cZ.close();
                }


                // Quantidade Faturada
                pars=new ArrayList<String>();

                // Takes only the largest single line for the product in that document (descending
                // order, limit 1), not a sum; when no row is found, quant stays 0.
                strSql="Select QuantNormal from MovProduto Where Codigo=? and Tipo=? and Numero=? and Ano=? and Terceiro=? and CliFor='C'  Order by QuantNormal Desc Limit 1";

                pars.add(mLinha.getProduto().Codigo);
                pars.add(m_txtTipoDev.getText().toString().trim());
                pars.add(m_txtNumeroDev.getText().toString().trim());
                pars.add(m_txtAnoDev.getText().toString().trim());
                pars.add(mCliente);

                cZ = dbe.Database().rawQuery(strSql, Funcoes.stringarray_ArrayList2Array(pars));

                double quant=0;
                if (cZ != null) {

                    if (cZ.moveToFirst()) {
                        quant=FuncoesDB.cd(cZ,"QuantNormal");

                        // Example: the largest invoiced line is 5 and 6 is typed, so -1 is
                        // returned and the fields are cleared in onPostExecute.
                        if (FuncoesDB.cd(cZ,"QuantNormal")<quantValidar) {
                            cZ.close();
                            ret.Description="O documento de facturação não tem quantidade suficiente para esta devolução!";
                            ret.Number=-1;
                            return ret;
                        }

                    }

                    cZ.close();
                }

                // Verificar a quantidade já devolvida desse documento
                pars=new ArrayList<String>();

                // Sums every non-cancelled line of this product and client whose ChaveDevolucao
                // equals the key, built exactly as OK stores it.
                strSql=  "Select Sum(MovProduto.QuantNormal) as Soma from MovProduto  Left Outer Join MovCliente on MovCliente.Tipo=MovProduto.Tipo and MovCliente.Numero=MovProduto.Numero and MovCliente.Ano=MovProduto.Ano " +
                        "Inner Join TabTipoMov on TabTipoMov.Codigo=MovProduto.Tipo " +
                        "Where MovProduto.Codigo=? and ((MovProduto.Terceiro=? and MovProduto.CliFor='C') )  and MovProduto.Estado<>'A' and MovProduto.ChaveDevolucao=? ";

                pars.add(mLinha.getProduto().Codigo);
                pars.add(mCliente);
                pars.add(m_txtTipoDev.getText().toString().trim().toUpperCase()+"/"+m_txtNumeroDev.getText().toString().trim()+"/"+m_txtAnoDev.getText().toString().trim());

                cZ = dbe.Database().rawQuery(strSql, Funcoes.stringarray_ArrayList2Array(pars));

                double DevQuant=0;
                if (cZ != null) {

                    if (cZ.moveToFirst()) {
                        DevQuant=FuncoesDB.cd(cZ,"Soma");
                    }
                    cZ.close();
                }
                // Se estiver a alterar a linha é preciso actualizar a devolução retirando a quantidade existente na linha
                if (mModo.equals("A")) {
                    // When editing, the line's own saved quantity is already in that sum, so it is
                    // taken out. Example: invoiced 10, returns summing 4 including this line's 3,
                    // gives DevQuant 1 and Value 9, so a new quantity of 6 passes.
                    DevQuant-=mLinha.getQuantNormal();
                }

                ret.Value=quant-DevQuant;

                ret.setQuant_dev(DevQuant);

            } catch (Exception e) {} finally {
                if (cZ !=null) cZ.close();
            }

            return(ret);
        }

        /**
         * -1 fails and clears the three fields. -2, a document not in the database, counts as
         * validated. Otherwise the check passes when the remaining quantity covers the typed one,
         * or when no earlier returns were summed; a shortfall with earlier returns fails, with a
         * message that depends on whether any quantity is left.
         */
        @Override
        protected void onPostExecute(Erro erro) {
            super.onPostExecute(erro);
            // Safe to call here because onPostExecute runs only when onPreExecute got past its
            // checks and created the dialog.
            m_dlg_aguarde.dismiss();

            if (erro.Number==-1) {
                Alert dlg=new Alert(mctx);
                VibraSounds.Play_Fail(mctx);
                dlg.ShowInfoAlert("Atenção!",erro.Description,"OK");
                m_validoudevolucao=false;
                if (mBigDisplay) {
                    m_butValidDevolucao.setImageResource(R.drawable.document_stop_64);
                } else {
                    m_butValidDevolucao.setImageResource(R.drawable.document_stop_32);
                }
                m_txtTipoDev.setText("");
                m_txtNumeroDev.setText("");
                m_txtAnoDev.setText("");
            } else {
                if (erro.Number==-2) {
                    m_validoudevolucao=true;
                    if (mBigDisplay) {
                        m_butValidDevolucao.setImageResource(R.drawable.document_ok_64);
                    } else {
                        m_butValidDevolucao.setImageResource(R.drawable.document_ok_32);
                    }
                } else {
                    if (erro.Value<quantValidar) {
                        if (erro.getQuant_dev()!=0) {
                            // Example: with 3 to return, a Value of 2 with earlier returns offers
                            // at most 2.0 in the message, while a Value of 0 or less says the
                            // document was used up by other returns.
                            if (erro.Value<=0) {
                                Alert dlg=new Alert(mctx);
                                VibraSounds.Play_Fail(mctx);
                                dlg.ShowInfoAlert("Atenção!","Este documento não tem quantidade suiciente para efectuar esta devolução!\nJá foi utilizado em outras devoluções.","OK");
                            } else {
                                Alert dlg=new Alert(mctx);
                                VibraSounds.Play_Fail(mctx);
                                dlg.ShowInfoAlert("Atenção!","Não tem quantidade suficiente faturada neste documento para efectuar esta devolução!\nNo máximo pode devolver "+String.valueOf(erro.Value),"OK");
                            }

                            m_validoudevolucao=false;
                            if (mBigDisplay) {
                                m_butValidDevolucao.setImageResource(R.drawable.document_stop_64);
                            } else {
                                m_butValidDevolucao.setImageResource(R.drawable.document_stop_32);
                            }

                            // Only new lines ("N") lose the typed document; an edited line keeps
                            // it.
                            if (mModo.equals("N")) {
                                m_txtTipoDev.setText("");
                                m_txtNumeroDev.setText("");
                                m_txtAnoDev.setText("");
                            }
                        } else {
                            m_validoudevolucao=true;
                            if (mBigDisplay) {
                                m_butValidDevolucao.setImageResource(R.drawable.document_ok_64);
                            } else {
                                m_butValidDevolucao.setImageResource(R.drawable.document_ok_32);
                            }
                        }
                    } else {
                        m_validoudevolucao=true;
                        if (mBigDisplay) {
                            m_butValidDevolucao.setImageResource(R.drawable.document_ok_64);
                        } else {
                            m_butValidDevolucao.setImageResource(R.drawable.document_ok_32);
                        }
                    }
                }
            }
        }
    }

    /**
     * Scroll sequence started from the show listener: a jump to the bottom with focus on the
     * applicator field, a 200 ms wait off the UI thread, then a scroll to the top.
     */
    private class SetScrollTo0 extends AsyncTask<Void,Void,Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            txtFitoFarmaceutico_Aplicador.requestFocus();
            scrParent.fullScroll(ScrollView.FOCUS_DOWN);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            scrParent.fullScroll(ScrollView.FOCUS_UP);
        }
    }

    /**
     * Loads the product's quantity discount tiers for the line's client on a background thread
     * through the shared m_dbe, behind a progress dialog the user cannot cancel. The quantity
     * listener then reads these tiers through GetDescProQuant.
     */
    private class LoadDescQuant extends AsyncTask<Void,Void,Void> {

        ProgressDialog diagAguarde;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            diagAguarde= ProgressDialog.show(mctx,"Aguarde por favor","Carregando dados adicionais",true,false);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            mLinha.getProduto().LoadDescProQuant(m_dbe,mLinha.getCliente().Codigo);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            diagAguarde.dismiss();
        }
    }


    /**
     * Called by OK with true and by Cancel with false; Linha is the edited line itself, updated
     * when OK succeeds.
     */
    public interface onCloseDlgEditProListener {
        void onCloseDlgEditPro(boolean btnOkCancelar,DocLinha Linha);
    }

    /**
     * Builds an extra WHERE fragment from the eight sale and return document types configured for
     * the seller, keeping each one whose AfectaStk equals the given value. Example: if only the
     * VendaCredito and VendaPronto types match, with codes X and Y, the result is " and (
     * MovProduto.Tipo='X' or MovProduto.Tipo='Y')". With no match it returns an empty string,
     * which leaves the query unfiltered by type.
     */
    private String SQLTiposDocumentosVendedor(String NomeTabela,String AfectaStk) {
        StringBuilder sql=new StringBuilder();

        // One CTabTipoMov is reused, and each LoadDB loads the next configured code into it before
        // its AfectaStk is compared.
        CTabTipoMov tipoMov=new CTabTipoMov();

        tipoMov.LoadDB(m_dbe,MainMod.config_ExportVendedores.VendaCredito);
        if (tipoMov.AfectaStk.equals(AfectaStk)) {
            sql.append(NomeTabela+".Tipo='"+tipoMov.Codigo+"'");
        }

        tipoMov.LoadDB(m_dbe,MainMod.config_ExportVendedores.VendaCreditoB);
        if (tipoMov.AfectaStk.equals(AfectaStk)) {
            // The " or " separator is added only once a term has already been written, so the
            // fragment never starts with it.
            if (sql.toString().trim().length()>0) sql.append(" or ");
            sql.append(NomeTabela+".Tipo='"+tipoMov.Codigo+"'");
        }

        tipoMov.LoadDB(m_dbe,MainMod.config_ExportVendedores.VendaPronto);
        if (tipoMov.AfectaStk.equals(AfectaStk)) {
            if (sql.toString().trim().length()>0) sql.append(" or ");
            sql.append(NomeTabela+".Tipo='"+tipoMov.Codigo+"'");
        }

        tipoMov.LoadDB(m_dbe,MainMod.config_ExportVendedores.VendaProntoB);
        if (tipoMov.AfectaStk.equals(AfectaStk)) {
            if (sql.toString().trim().length()>0) sql.append(" or ");
            sql.append(NomeTabela+".Tipo='"+tipoMov.Codigo+"'");
        }

        tipoMov.LoadDB(m_dbe,MainMod.config_ExportVendedores.DVendaCredito);
        if (tipoMov.AfectaStk.equals(AfectaStk)) {
            if (sql.toString().trim().length()>0) sql.append(" or ");
            sql.append(NomeTabela+".Tipo='"+tipoMov.Codigo+"'");
        }

        tipoMov.LoadDB(m_dbe,MainMod.config_ExportVendedores.DVendaCreditoB);
        if (tipoMov.AfectaStk.equals(AfectaStk)) {
            if (sql.toString().trim().length()>0) sql.append(" or ");
            sql.append(NomeTabela+".Tipo='"+tipoMov.Codigo+"'");
        }

        tipoMov.LoadDB(m_dbe,MainMod.config_ExportVendedores.DVendaPronto);
        if (tipoMov.AfectaStk.equals(AfectaStk)) {
            if (sql.toString().trim().length()>0) sql.append(" or ");
            sql.append(NomeTabela+".Tipo='"+tipoMov.Codigo+"'");
        }

        tipoMov.LoadDB(m_dbe,MainMod.config_ExportVendedores.DVendaProntoB);
        if (tipoMov.AfectaStk.equals(AfectaStk)) {
            if (sql.toString().trim().length()>0) sql.append(" or ");
            sql.append(NomeTabela+".Tipo='"+tipoMov.Codigo+"'");
        }

        if (sql.toString().trim().length()>0) {
            return " and ( "+sql.toString()+")";
        } else {
            return "";
        }
    }

}
