/*
 * Runs a touch screen for picking products into a sales document for one client and movement type,
 * which arrive as intent extras. LoadGrupos fills a row of group buttons, then starts
 * LoadFamilias, which fills the family buttons and calls ActProdutos to load the product grid.
 * Tapping a product either adds or increments a line in mDocumento, or opens a dialog first. Each
 * path checks stock with CtrlExistencia and the client permission with
 * MainMod.MovimentaProdutoCliente. The bottom panel and the review list (lvwConfAdapter, shown
 * through the ViewFlipper) edit the same line list, and the back key saves the lines
 * asynchronously before finishing.
 */
package pt.elsif.avvendedor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.UUID;

public class frmFacturaTouch_SelPro extends Activity{
	/**
	 * Builds the launch intent; the three extra keys must stay identical to the ones onCreate
	 * reads, or the fields keep their empty defaults.
	 */
	public static Intent getBaseIntent(Context ctx,String pCliente,String pTipoMov, String pTipoAfs){
		Intent i = new Intent(ctx, frmFacturaTouch_SelPro.class);

		Bundle b = new Bundle();

		b.putString("cliente", pCliente);
		b.putString("tipomov", pTipoMov);
		b.putString("tipoafstk", pTipoAfs);
		
		i.putExtras(b);
		
		return i;
	}

	private Context mctx;
	/**
	 * Opened in onCreate, onResume and onActivityResult; closed in onPause, onBackPressed and when
	 * the asynchronous save ends.
	 */
	private DB_Empresa m_dbe;
	
	/**
	 * Document being built; its line list is the single store that the product grid captions, the
	 * selected-product panel and the review list all read from.
	 */
	private Doc mDocumento;
	
	private TextView tvTitle;
	
	private RadioGroup radGrupos;
	private RadioGroup radFamilias;
	private CT_ButListView lvwProdutos;

	private ViewFlipper vFlip;
	private EButton butFlipToConf;
	private ListView lvwConf;

	private ImageButton butProdSel;
	/**
	 * Bottom panel showing the last touched line; hidden until a line is added or incremented, and
	 * hidden again when that line reaches quantity zero.
	 */
	private RelativeLayout loProdSel;
	private TextView tvProdSelDescricao;
	private TextView tvProdSelQuant;
	private TextView tvProdSelObs;
	private EButton butProdSelDiminuir;
	private EButton butProdSelAumentar;
	private EButton butProdSelCancelar;
	
	/**
	 * Created when the asynchronous save starts and dismissed when it reports its end.
	 */
	private ProgressDialog pgSave;
	
	/**
	 * Set once the save of the lines has started, so later key presses are swallowed instead of
	 * starting a second save.
	 */
	private boolean mBack = false;
	
	/**
	 * Chooses the tablet layouts, both for the activity in onCreate and for the review rows in the
	 * adapter.
	 */
	private boolean mBigDisplay=false;
	/**
	 * Placeholder images, loaded only when the "Produtos do Dia" or "Favoritos" pseudo-groups
	 * exist, and used as the single family entry of those groups.
	 */
	private Bitmap mImgEmpty;
	private Bitmap mImgEmptyHi;

	/**
	 * Shared by LoadGrupos, LoadFamilias and ActProdutos; a task that finds it set returns without
	 * loading, and ActProdutos waits until it clears.
	 */
	private boolean mLoading = false;
	/**
	 * Code of the checked group, or "PRODIA"/"PROFAV" for the pseudo-groups; when empty, the first
	 * group button added becomes checked.
	 */
	private String mLastGrupoSel="";
	/**
	 * Code of the checked family; for a pseudo-group it holds the group code instead.
	 */
	private String mLastFamSel="";
	/**
	 * Left margin, in pixels, given to each group and family radio button.
	 */
	private int mMarginLeft = 4;
	private String mCliente="";
	private String mTipoMov = "";
	private String mTipoAfStk = "";
	
	/**
	 * Rebuilt on each flip to the review view and detached when flipping back.
	 */
	private lvwConfAdapter mAdapter=null;
	/**
	 * Tag of the line the bottom panel works on; UpdateProdSel sets it, and Cancelar clears it
	 * after zeroing that line.
	 */
	private String mLastChaveProSel="";

	@Override
	protected void onResume() {
		super.onResume();

		//reabre a base de dados do sistema
		m_dbe.open();
	}

	@Override
	protected void onPause() {
		super.onPause();

		//fechar a base de dados do sistema
		FuncoesDB.DbEmp_Close(m_dbe);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		m_dbe.open();
	}
	
	@Override
	public void onBackPressed() {
		//fechar a base de dados do sistema
		FuncoesDB.DbEmp_Close(m_dbe);
		
		super.onBackPressed();
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The assignment stores the display check in mBigDisplay while it also picks the layout.
		if (mBigDisplay = Funcoes.boolean_IsBigDisplay()) {
			setContentView(R.layout.frmfacturatouch_selpro_tab);
		}else{
			setContentView(R.layout.frmfacturatouch_selpro);
		}
		
		mctx = this;

	    //cria ou abre a base de dados do programa
		m_dbe = new DB_Empresa(mctx,MainMod.DB_EmpresaName);
		m_dbe.open();
		
		// Keys that are absent leave the matching field as an empty string.
		Bundle b= getIntent().getExtras();
		if (b.containsKey("cliente")) mCliente = b.getString("cliente");
		if (b.containsKey("tipomov")) mTipoMov = b.getString("tipomov");
		if (b.containsKey("tipoafstk")) mTipoAfStk = b.getString("tipoafstk");
		
		// Movement type and client are loaded from the database by code and attached to the new
		// document, with today's date as the document date.
		CTabTipoMov tm = new CTabTipoMov();
		tm.LoadDB(m_dbe,mTipoMov);
		
		CTabClientes cli = new CTabClientes();
		cli.LoadDB(m_dbe,mCliente);
		
		
		
		mDocumento = new Doc();
		mDocumento.setDBEmpresa(m_dbe);
		mDocumento.setCliente(cli);
		mDocumento.setTipoMov(tm);
		mDocumento.setData(Funcoes.string_getCurrentDateAMD());
		
		// Called once with pFim false when the save starts and once with true when it ends.
		// pMsgException is trimmed, so it must not be null at the end call; after any alert the
		// activity still returns RESULT_OK and finishes.
		mDocumento.setOnGravaLinhasAsyncListener(new Doc.onGravaLinhasAsyncListener(){
			@Override
			public void onGravaLinhasAsync(boolean pFim, String pMsgException) {
				if (!pFim) {
					pgSave = new ProgressDialog(mctx);
					pgSave.setIndeterminate(true);
					pgSave.setCancelable(false);
					pgSave.setTitle("Aguarde por favor!");
					pgSave.setMessage("Guardando linhas do documento.");
					pgSave.show();
				}else{
					pgSave.dismiss();
					if (pMsgException.trim().length()>0) {
						new Alert(mctx).ShowInfoAlert("Ocorreu uma excepção ao guardar o Documento!",pMsgException,"Ok");
					}

					//fechar
					setResult(RESULT_OK);
					FuncoesDB.DbEmp_Close(m_dbe);
					finish();
				}
			}
		});
		
		
		
		radGrupos = (RadioGroup)findViewById(R.id.radGrupos);
		radFamilias = (RadioGroup)findViewById(R.id.radFamilias);
		lvwProdutos = (CT_ButListView)findViewById(R.id.lvProdutos);
		tvTitle = (TextView)findViewById(R.id.tvTitle);
		
		// Reloading the grid clears the quantity captions, so they are rebuilt from the document
		// lines each time a load finishes.
		lvwProdutos.setOnLoadFinishedListener(new CT_ButListView.OnLoadListFinishedListener() {
			public void onLoadFinished() {
				actTextAboveProdutos();
			}
		});
		
		
		// pKey is the product code and pTagComplete is the CompRef column built in ActProdutos:
		// component count, ControloRef, OutUnidades, FitoFarmaceutico and the serial number,
		// joined with "-".
		lvwProdutos.setOnListImageClickListener(new CT_ButListView.OnListImageClickListener(){
			@Override
			public void onListImageClick(String pKey,String pDesc, String pTagComplete) {
				String pTag = pKey;
				
				//formato: composicao-controloRef-outrasUnidades-fitoFarmaceutico[-serialNumber]
				String[] tTagsComplete = pTagComplete.split("-");
				
				// These four parses run outside any try, so the first four parts must be integers.
				// A serial containing "-" is cut at its first dash, because only part 4 is read.
				int ctrlComposicao =  Integer.valueOf(tTagsComplete[0]); //numero de componentes da composicao
				int controloRef =  Integer.valueOf(tTagsComplete[1]);
				int outrasUnidades = Integer.valueOf(tTagsComplete[2]);
				int ctrFitoFarmaceutico =  Integer.valueOf(tTagsComplete[3]);
				String codigoFarmaida ="";
				if (tTagsComplete.length>4) codigoFarmaida = tTagsComplete[4];
				
				// Example: a product with ControloRef 2 follows the same reference path as
				// ControloRef 1.
				if (controloRef > 1) controloRef=1; //qualquer outro valor de controloRef é tratado como 1
				
				// The edit dialog is forced for client returns, for products flagged OutUnidades
				// or FitoFarmaceutico, and when part 4 is "NOLANCA". Example: "0-0-1-0-" opens the
				// dialog even though the product has no composition.
				boolean bLancaDirecto = isDevolucao() ? true : outrasUnidades==1 ? true : ctrFitoFarmaceutico==1 ? true : false;
				bLancaDirecto = codigoFarmaida.equals("NOLANCA") ? true : bLancaDirecto; 
				
				if (bLancaDirecto) {
					//abre o dialogo de edicao do produto antes de o lançar
					DB_Empresa pDBEmp = m_dbe;
					CTabProdutos pro = new CTabProdutos();
					try {
						//cria o tag para a linha (serve para saber qual a linha a modificar)
						String tagLinha = (controloRef != 1 && !isDevolucao()) ? pTag : UUID.randomUUID().toString();
						
						pro.LoadDB(pDBEmp,pKey,true);
						pro.LoadDescProQuant(pDBEmp,mCliente);	//carrega descontos por quantidades associadas ao produto

						DocLinha lin = new DocLinha();
						lin.setDBEmpresa(m_dbe);
						lin.setProduto(pro);
						// A quantity of 1 lets CtrlExistencia test one unit before the dialog is
						// shown.
						lin.setQuantNormal(1,false);
						
						if (!CtrlExistencia(lin, 0)) {
							Toast.makeText(mctx, "Produto sem existência!", Toast.LENGTH_SHORT).show();
							return;
						}

						if (!MainMod.MovimentaProdutoCliente(pDBEmp,mDocumento.getCliente().Codigo, lin.getProduto().Codigo)) {
							Toast.makeText(mctx, "Não pode movimentar este produto para este cliente!", Toast.LENGTH_SHORT).show();
							return;
						}
						
						lin.setTag(tagLinha);
						// Product values are loaded for this client, document date and movement
						// type only after the tag is set and both checks pass.
						lin.LoadValoresProduto(pDBEmp, mDocumento.getCliente(), mDocumento.getData(), mDocumento.getTipoMov().Codigo);
						
						frmFacturaTouch_DlgEditPro df = new frmFacturaTouch_DlgEditPro(mctx, lin, mTipoMov,mTipoAfStk,"N",mDocumento.getCliente().Codigo,mDocumento.getTipoMov().AfectaCli);
						df.setOnCloseDlgEditProListener(new frmFacturaTouch_DlgEditPro.onCloseDlgEditProListener() {
							@Override
							public void onCloseDlgEditPro(boolean pUpdate, DocLinha pLinha) {
								// Stock is checked again because the dialog may have changed the
								// quantity or the reference.
								if (pUpdate) {
									if (CtrlExistencia(pLinha, 0)) {
										if (mDocumento.AddLinhaToDoc("F", pLinha,false,false)<0) {
											Toast.makeText(mctx, "Falha ao adicionar a linha ao Documento!\n"+ mDocumento.LastErrorMsg, Toast.LENGTH_SHORT).show();
										}else{
											loProdSel.setVisibility(View.VISIBLE);
											UpdateProdSel(pLinha);
										}
									}else{
										Toast.makeText(mctx, "Produto sem existência!", Toast.LENGTH_SHORT).show();
									}
								}
							}
						});
						df.show();
					} catch (Exception e) {
						System.out.println(e.getMessage());
					}
					return;
				}

				// Simple products are counted on one line keyed by product code. A second tap adds
				// 1 to that line when stock allows. Example: total stock 3, line at 2 and no other
				// lines: 3 - 0 < 1 + 2 is false, so it becomes 3. The next tap gives 3 < 4, so it
				// is refused.
				if (ctrlComposicao == 0 && controloRef==0) { //produto sem composicao nem referencia é lançado directamente
					if (mDocumento.Linhas_ContainsTag(pTag)) {
						final DocLinha lin = mDocumento.getLinhaByTag(pTag);
						
						if (!CtrlExistencia(lin, 1)) {
							Toast.makeText(mctx, "Produto sem existência!", Toast.LENGTH_SHORT).show();
							return;
						}
						
						if (!MainMod.MovimentaProdutoCliente(m_dbe,mDocumento.getCliente().Codigo, lin.getProduto().Codigo)) {
							Toast.makeText(mctx, "Não pode movimentar este produto para este cliente!", Toast.LENGTH_SHORT).show();
						}else{
							lin.setQuantNormal(lin.getQuantNormal()+1,false);
							// The discount tier is chosen from the new quantity; when the tier's
							// ChaveDescricao is blank, the line keeps its current discounts.
							if (lin.Promocao_PodeAlterarDescontos) {
								CTabDescProQuant dq = lin.getProduto().GetDescProQuant(lin.getQuantNormal());
								if (dq.ChaveDescricao.trim().length()>0) {
									lin.setDescPer1(dq.PerDesc1, false);
									lin.setDescPer2(dq.PerDesc2, false);
									lin.setDescPer3(dq.PerDesc3, true);
								}
							}
							loProdSel.setVisibility(View.VISIBLE);
							UpdateProdSel(lin);
						}
					}else{
						DB_Empresa pDBEmp = m_dbe;
						CTabProdutos pro = new CTabProdutos();
						
						try {
							final String codPro = pTag;
							pro.LoadDB(pDBEmp,codPro,true);
							pro.LoadDescProQuant(pDBEmp,mCliente);	//carrega descontos por quantidades associadas ao produto
							
							// The first tap on a simple product creates its line with quantity 1
							// and tags it with the product code.
							DocLinha lin = new DocLinha();
							lin.setProduto(pro);
							lin.setQuantNormal(1,false);

							if (!CtrlExistencia(lin, 0)) {
								Toast.makeText(mctx, "Produto sem existência!", Toast.LENGTH_SHORT).show();
								return;
							}

							//adiciona a linha ao documento
							if (!MainMod.MovimentaProdutoCliente(pDBEmp,mDocumento.getCliente().Codigo, lin.getProduto().Codigo)) {
								Toast.makeText(mctx, "Não pode movimentar este produto para este cliente!", Toast.LENGTH_SHORT).show();
							}else{
								lin.setTag(pTag);
								lin.LoadValoresProduto(pDBEmp, mDocumento.getCliente(), mDocumento.getData(), mDocumento.getTipoMov().Codigo);
								
								if (mDocumento.AddLinhaToDoc("F", lin,false,false)<0) {
									Toast.makeText(mctx, "Falha ao adicionar a linha ao Documento!\n"+ mDocumento.LastErrorMsg, Toast.LENGTH_SHORT).show();
								}else{
									loProdSel.setVisibility(View.VISIBLE);
									UpdateProdSel(lin);
								}
							}
						} catch (Exception e) {
							System.out.println(e.getMessage());
						}
					}
				}else{
					//produto com composicao ou com referencia
					DB_Empresa pDBEmp = m_dbe;
					CTabProdutos pro = new CTabProdutos();
					
					try {
						pro.LoadDB(pDBEmp,pTag,true);
					
						DocLinha lin = new DocLinha();
						lin.setProduto(pro);
						lin.setQuantNormal(1,false);

						// For reference products, stock depends on the chosen reference, so the
						// check waits until the reference dialog returns.
						if (controloRef==0 && !CtrlExistencia(lin, 0)) { //com referencia a existencia é controlada apos a escolha da referencia
							Toast.makeText(mctx, "Produto sem existência!", Toast.LENGTH_SHORT).show();
							return;
						}
						
						//com referencia ou em devolução cada lançamento tem a sua propria linha
						String tagLinha = (controloRef==1 || isDevolucao()) ? UUID.randomUUID().toString() : pTag;
						
						if (!MainMod.MovimentaProdutoCliente(pDBEmp,mDocumento.getCliente().Codigo, lin.getProduto().Codigo)) {
							Toast.makeText(mctx, "Não pode movimentar este produto para este cliente!", Toast.LENGTH_SHORT).show();
							return;
						}
						
						lin.setTag(tagLinha);
						lin.LoadValoresProduto(pDBEmp, mDocumento.getCliente(), mDocumento.getData(), mDocumento.getTipoMov().Codigo);
						
						// A composition is chosen first. If the product also uses references, the
						// reference dialog follows, and only its result is added to the document.
						if (ctrlComposicao>0){
							//quer dizer que é composição
							frmFacturaTouch_DlgComp df = new frmFacturaTouch_DlgComp(mctx,lin);
							df.setOnDialogResultListener(new frmFacturaTouch_DlgComp.OnDialogComposicaoResultListener(){

								@Override
								public void OnDialogComposicao(boolean pOk, DocLinha pLinhaComp, CComposicao pListaComposicao) {
									if (pOk) {
										pLinhaComp.setListaProComp(pListaComposicao);
										
										// This tests the product's own ControloRef, not the
										// clamped local value, so only a stored value of exactly 1
										// leads to the reference dialog.
										if (pLinhaComp.getProduto().ControloRef!=1){
											if (mDocumento.AddLinhaToDoc("F", pLinhaComp,false,false)<0) {
												Toast.makeText(mctx, "Falha ao adicionar a linha ao Documento!\n"+ mDocumento.LastErrorMsg, Toast.LENGTH_SHORT).show();
											}else{
												loProdSel.setVisibility(View.VISIBLE);
												UpdateProdSel(pLinhaComp);
											}
										} else {
											//selecciona a referencia
											frmFacturaDlgSelRef df = new frmFacturaDlgSelRef(mctx,pLinhaComp,"N",mTipoAfStk,mDocumento.getData());
											df.SetOnSelectListener(new frmFacturaDlgSelRef.onSelectListener() {
												@Override
												public void onSelect(boolean pOk, DocLinha pLinhaRef,double pCTop) {
													if (pOk) {
														// The line now carries the chosen reference, so
														// stock is checked against that reference's
														// quantity.
														if (!CtrlExistencia(pLinhaRef, 0)) {
															Toast.makeText(mctx, "Produto sem existência!", Toast.LENGTH_SHORT).show();
														}else{
															if (mDocumento.AddLinhaToDoc("F", pLinhaRef,false,false)<0) {
																Toast.makeText(mctx, "Falha ao adicionar a linha ao Documento!\n"+ mDocumento.LastErrorMsg, Toast.LENGTH_SHORT).show();
															}else{
																loProdSel.setVisibility(View.VISIBLE);
																UpdateProdSel(pLinhaRef);
															}		
														}
													}
												}
											});
											df.show();
										}
									}
								}});
							df.show();
						}else if (controloRef==1){
							//quer dizer que é por referencia
							frmFacturaDlgSelRef df = new frmFacturaDlgSelRef(mctx,lin,"N",mTipoAfStk,mDocumento.getData());
							df.SetOnSelectListener(new frmFacturaDlgSelRef.onSelectListener() {
								@Override
								public void onSelect(boolean pOk, DocLinha pLinhaRef,double pCTop) {
									if (pOk) {
										if (!CtrlExistencia(pLinhaRef, 0)) {
											Toast.makeText(mctx, "Produto sem existência!", Toast.LENGTH_SHORT).show();
										}else{
											if (mDocumento.AddLinhaToDoc("F", pLinhaRef,false,false)<0) {
												Toast.makeText(mctx, "Falha ao adicionar a linha ao Documento!\n"+ mDocumento.LastErrorMsg, Toast.LENGTH_SHORT).show();
											}else{
												loProdSel.setVisibility(View.VISIBLE);
												UpdateProdSel(pLinhaRef);
											}		
										}
									}
								}
							});
							df.show();
						}
					} catch (Exception e) {
						System.out.println(e.getMessage());
					}
				}
			}
		});
		
		vFlip = (ViewFlipper)findViewById(R.id.vFlipper);
		// Fade animations for the switch between the product grid and the review list.
		vFlip.setOutAnimation(mctx, android.R.anim.fade_out);
		vFlip.setInAnimation(mctx, android.R.anim.fade_in);
		
		butFlipToConf = (EButton)findViewById(R.id.butFlip);
		butFlipToConf._setAutoResizeImgs(false);
		butFlipToConf.setOnClickListener(new View.OnClickListener() {
			// -1 never equals a child index, so this button always toggles between the two views.
			public void onClick(View v) {
				switchFlipper(-1);
			}});
		
		//*******************
		//PROD SEL
		loProdSel = (RelativeLayout)findViewById(R.id.loProdSel);
		// The panel stays hidden until UpdateProdSel shows a line with a positive quantity.
		loProdSel.setVisibility(View.GONE);
		
		butProdSel = (ImageButton)findViewById(R.id.butProdSel);
		butProdSel.setOnClickListener(new View.OnClickListener() {
			// Opens the edit dialog for the panel's line. The quantity and reference values are
			// captured first so they can be restored if the edited line fails the stock check.
			public void onClick(View v) {
				
				DocLinha lin = mDocumento.getLinhaByTag(mLastChaveProSel);
				
				final double quantIni = lin.getQuantNormal(); //guarda o valor para reiniciar se não houver stock
				final String ref0Ini = lin.getRef0();
				final String ref1Ini = lin.getRef1();
				final String refDtValidadeIni = lin.getRefDtValidade();
				
				frmFacturaTouch_DlgEditPro df = new frmFacturaTouch_DlgEditPro(mctx,lin,mTipoMov,mTipoAfStk,"N",mDocumento.getCliente().Codigo,mDocumento.getTipoMov().AfectaCli);
				df.setOnCloseDlgEditProListener(new frmFacturaTouch_DlgEditPro.onCloseDlgEditProListener(){
					@Override
					public void onCloseDlgEditPro(boolean pUpdate,DocLinha pLinha) {
						if (pUpdate) {
							// The stock check fails, so the line goes back to its values from
							// before the dialog, and the panel is refreshed either way.
							if (!CtrlExistencia(pLinha, 0)) { //reinicia o valor
								pLinha.setQuantNormal(quantIni,false);
								pLinha.setRef0(ref0Ini);
								pLinha.setRef1(ref1Ini);
								pLinha.setRefDtValidade(refDtValidadeIni);
								Toast.makeText(mctx, "Produto sem existência!", Toast.LENGTH_SHORT).show();
							}
							UpdateProdSel(pLinha);	
						}
					}
				});
				df.show();
			}
		});
		
		butProdSelDiminuir = (EButton)findViewById(R.id.butProdSelDiminuir);
		butProdSelDiminuir._setAutoResizeImgs(false);
		// Lowers the panel's line by one; a quantity already below 1 is left as it is.
		butProdSelDiminuir.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					DocLinha lin = mDocumento.getLinhaByTag(mLastChaveProSel);

					if (lin.getQuantNormal()<1) {
						return;
					}
					
					// With pQuantAdd -1 the check is stock - others < quantity - 1. Example: stock
					// 5, no other lines, line at 4: 5 < 3 is false, so it passes.
					if (!CtrlExistencia(lin, -1)) {
						Toast.makeText(mctx, "Produto sem existência!", Toast.LENGTH_SHORT).show();
					}else{
						lin.setQuantNormal(lin.getQuantNormal()-1,false);
						if (lin.Promocao_PodeAlterarDescontos) {
							CTabDescProQuant dq = lin.getProduto().GetDescProQuant(lin.getQuantNormal());
							if (dq.ChaveDescricao.trim().length()>0) {
								lin.setDescPer1(dq.PerDesc1, false);
								lin.setDescPer2(dq.PerDesc2, false);
								lin.setDescPer3(dq.PerDesc3, true);
							}
						}
						
						// The panel is refreshed before the line is removed, so at quantity zero
						// its caption is cleared and the panel hidden while the line is still
						// found.
						UpdateProdSel(lin);
						
						// A line that reaches zero is removed by tag; only the first match is
						// removed.
						if (lin.getQuantNormal()==0) {
							for (int i = 0; i < mDocumento.getLinhas().size(); i++) {
								if (mDocumento.getLinhas().get(i).getTag().equals(lin.getTag())) {
									mDocumento.getLinhas().remove(i);
									break;
								}
							}
						}
					}
				} catch (Exception e) {
					Toast.makeText(mctx, "Não foi possível localizar o Lançamento indicado!", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		butProdSelAumentar = (EButton)findViewById(R.id.butProdSelAumentar);
		butProdSelAumentar._setAutoResizeImgs(false);
		butProdSelAumentar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					DocLinha lin = mDocumento.getLinhaByTag(mLastChaveProSel);
					// Adds one unit only when the stock check allows the line quantity plus 1.
					if (!CtrlExistencia(lin, 1)) {
						Toast.makeText(mctx, "Produto sem existência!", Toast.LENGTH_SHORT).show();
					}else{
						lin.setQuantNormal(lin.getQuantNormal()+1,false);
						if (lin.Promocao_PodeAlterarDescontos) {
							CTabDescProQuant dq = lin.getProduto().GetDescProQuant(lin.getQuantNormal());
							if (dq.ChaveDescricao.trim().length()>0) {
								lin.setDescPer1(dq.PerDesc1, false);
								lin.setDescPer2(dq.PerDesc2, false);
								lin.setDescPer3(dq.PerDesc3, true);
							}
						}
						UpdateProdSel(lin);
					}
				} catch (Exception e) {
					Toast.makeText(mctx, "Não foi possível localizar o Lançamento indicado!", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		butProdSelCancelar = (EButton)findViewById(R.id.butProdSelCancelar);
		butProdSelCancelar._setAutoResizeImgs(false);
		butProdSelCancelar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Cancelar zeroes the line instead of removing it; zero lines are dropped by
				// switchFlipper when the view changes.
				try {
					DocLinha lin = mDocumento.getLinhaByTag(mLastChaveProSel);
					lin.setQuantNormal(0,false);
					UpdateProdSel(lin);
					
					// Cleared after UpdateProdSel, which would otherwise leave the cancelled
					// line's tag as the panel's line.
					mLastChaveProSel="";
				} catch (Exception e) {
					Toast.makeText(mctx, "Não foi possível localizar o Lançamento indicado!", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		tvProdSelDescricao = (TextView)findViewById(R.id.tvProdSelDescricao);
		tvProdSelQuant = (TextView)findViewById(R.id.tvProdSelQuant);
		tvProdSelObs = (TextView)findViewById(R.id.tvProdSelObs);
		
		
		lvwConf = (ListView)findViewById(R.id.lvwConf);
		
		// Starts the chain LoadGrupos, then LoadFamilias, then ActProdutos.
		new LoadGrupos().execute();
	}

	
	@Override
	public boolean onKeyDown(int keycode, KeyEvent e) {
		//evita que o evento seja executado 2 vezes
		if (mBack) return true;

		switch (keycode) {
		case KeyEvent.KEYCODE_BACK:
			if (e.getAction() == KeyEvent.ACTION_DOWN) {
				if (mDocumento.getLinhas().size()>0){
					//poe o numero de registo das linhas a zero
					for (DocLinha dl : mDocumento.getLinhas()) {
						// Each line's NumRegisto is set to 0 before the lines are written.
						dl.setNumRegisto(0);
					}
					//grava as linhas
					mDocumento.GravaLinhasAsync(mctx, "F");
					//ignora as teclas seguintes
					mBack = true;
					return true;
				}else{
					setResult(RESULT_CANCELED);
					finish();
				}
			}
			break;
		}
		return super.onKeyDown(keycode, e);
	}

	/**
	 * pChild is compared with the shown child index; the only call passes -1, which always
	 * toggles.
	 */
	private void switchFlipper(int pChild){
		if (vFlip.getDisplayedChild() == pChild) {
			return;
		}
		
		//APAGA LINHAS
		for (int i = mDocumento.getLinhas().size() - 1; i >= 0; i--) {
			if (mDocumento.getLinhas().get(i).getQuantNormal()==0) {
				mDocumento.getLinhas().remove(i);
			}
		}

		// Child 0 is the product grid; going forward builds a fresh adapter over the current
		// lines.
		if (vFlip.getDisplayedChild() == 0) {
			//forward
			vFlip.showNext();
			tvTitle.setText("Conferência de Lançamentos");
			mAdapter = new lvwConfAdapter();
			lvwConf.setAdapter(mAdapter);
		}else{
			//backward
			vFlip.showPrevious();
			tvTitle.setText("Lançamento de Produtos");

			//recarrega o cliente e o tipo mov
			CTabClientes cl = new CTabClientes();
			cl.LoadDB(m_dbe, mCliente);
			
			CTabTipoMov tm = new CTabTipoMov();
			tm.LoadDB(m_dbe, mTipoMov);
			
			// Captions are reset and rebuilt because lines may have been edited or removed in the
			// review list. The panel is hidden since its line may no longer exist.
			lvwConf.setAdapter(null);
			lvwProdutos.ResetTextAbove(); // Repoe os TextAbove
			
			//Actualiza o TextAbove com a quantidade lançada dos produtos
			actTextAboveProdutos();
			
			loProdSel.setVisibility(View.GONE);
			
		}
	}
	
	/**
	 * Loads the group buttons: onPreExecute clears them on the UI thread, doInBackground reads
	 * groups and images, and onPostExecute builds the radio buttons.
	 */
	private class LoadGrupos extends AsyncTask<Void, Void, Void> {
		private ArrayList<CodDesc> mGrupos = new ArrayList<CodDesc>();
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			radGrupos.removeAllViews();
			radFamilias.setEnabled(false);
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// Another load is running, so this one returns with an empty list and onPostExecute
			// adds no buttons.
			if (mLoading) {
				return null;
			}
			mLoading = true;
			// Cleared so the first button added in onPostExecute becomes the checked group.
			mLastGrupoSel = "";
			
			// An empty filter shows every product. A filter code keeps only products whose group,
			// family and subfamily each have a Config_POSProdutosGFS row for that code, with
			// ChaveTab G, F and S.
			String filtro = MainMod.config_UtilConfGeral.POS_FiltroPro;
			
			DB_Empresa pDBEmp = m_dbe;
			try {
				mGrupos = new ArrayList<CodDesc>();
				
				String sql = "";
				ArrayList<String> args = new ArrayList<String>();
				
				String DataAtual = Funcoes.string_getCurrentDateAMD();
				
				//Produtos do dia - inicio
				if (filtro.equals("")) {
					sql = "Select Count(NumRegisto) as Contagem from ProdutosDia Where Data=?";
					args.add(DataAtual);
				}else{
					//tem filtro, conta dos produtos e seleciona o grupo
					args.add(filtro);
					args.add(filtro);
					args.add(filtro);
					
					sql = "Select Count(ProdutosDia.NumRegisto) as Contagem from ProdutosDia ";
					sql += "Inner Join Produtos on Produtos.Codigo = ProdutosDia.Produto ";
					sql += "Inner Join Config_POSProdutosGFS as ConfigGrupo on ConfigGrupo.Codigo=? and ConfigGrupo.ChaveTab='G' and ConfigGrupo.ChaveCodigo = Produtos.Grupo ";
					sql += "Inner Join Config_POSProdutosGFS as ConfigFam on ConfigFam.Codigo=? and ConfigFam.ChaveTab='F' and ConfigFam.ChaveCodigo = Produtos.Familia ";
					sql += "Inner Join Config_POSProdutosGFS as ConfigSubFam on ConfigSubFam.Codigo=? and ConfigSubFam.ChaveTab='S' and ConfigSubFam.ChaveCodigo = Produtos.SubFamilia ";
					sql += "Where ProdutosDia.Data=?";
					
					args.add(DataAtual);
				}
				

				Cursor cur = pDBEmp.Database().rawQuery(sql, args.toArray(new String[args.size()]));
				
				boolean containsProDia=false;
				boolean containsFavoritos = false;
				if (cur.moveToNext()) {
					if (cur.getInt(cur.getColumnIndex("Contagem"))>0) {
						//Adiciona Produtos Do Dia
						cur.close();
						// The "Produtos do Dia" button is added only if it has images in ImgAux.
						cur = pDBEmp.Database().rawQuery("Select Img, ImgHi from ImgAux Where Chave=?", new String[]{"PRODIA"});
						if (cur.moveToNext()) {
							containsProDia=true;
							byte[] b = cur.getBlob(cur.getColumnIndex("Img"));
							Bitmap img_nor = BitmapFactory.decodeByteArray(b, 0, b.length);
							
							byte[] b_hi = cur.getBlob(cur.getColumnIndex("ImgHi"));
							Bitmap img_pressed = BitmapFactory.decodeByteArray(b_hi, 0, b_hi.length);
							
							mGrupos.add(new CodDesc("PRODIA", "Produtos do Dia", img_nor, img_pressed, null));
						}
					}
				}
				cur.close();
				//Produtos do dia - fim
								
				//Produtos Favoritos - inicio
				if (MainMod.config_UtilConfGeral.RestUsaFav==1) {
					args.clear();
					if (filtro.equals("")) {
						sql = "Select Count(NumRegisto) as Contagem from ProdutosFav ";
					}else{
						//tem filtro, conta dos produtos
						sql = "Select Count(Config_POSProdutosFAV.NumRegisto) as Contagem From Config_POSProdutosFAV Where Config_POSProdutosFAV.Codigo = ?";
						
						args.add(filtro);
					}
					Cursor cur2 = pDBEmp.Database().rawQuery(sql, args.toArray(new String[args.size()]));

					if (cur2.moveToNext()) {
						if (cur2.getInt(cur2.getColumnIndex("Contagem"))>0) {
							//Adiciona Favoritos
							cur2.close();
							cur2 = pDBEmp.Database().rawQuery("Select Img, ImgHi from ImgAux Where Chave=?", new String[]{"PROFAV"});
							if (cur2.moveToNext()) {
								containsFavoritos=true;
								byte[] b = cur2.getBlob(cur2.getColumnIndex("Img"));
								Bitmap img_nor = BitmapFactory.decodeByteArray(b, 0, b.length);
								
								byte[] b_hi = cur2.getBlob(cur2.getColumnIndex("ImgHi"));
								Bitmap img_pressed = BitmapFactory.decodeByteArray(b_hi, 0, b_hi.length);
								
								mGrupos.add(new CodDesc("PROFAV", "Favoritos", img_nor, img_pressed, null));
							}
						}
					}
					cur2.close();
				}
				//Produtos Favoritos - Fim
				
				if (containsProDia==true || containsFavoritos==true) {
					//Carrega a imagem vazia
					cur = pDBEmp.Database().rawQuery("Select Img, ImgHi from ImgAux Where Chave=''", null);
					if (cur.moveToNext()) {
						byte[] b = cur.getBlob(cur.getColumnIndex("Img"));
						mImgEmpty = BitmapFactory.decodeByteArray(b, 0, b.length);
	
						byte[] b_hi = cur.getBlob(cur.getColumnIndex("ImgHi"));
						mImgEmptyHi = BitmapFactory.decodeByteArray(b_hi, 0, b_hi.length);
					}
					cur.close();
				}
				
				//Preenche a lista de Grupos
				args.clear();
				// Distinct groups that have at least one product, excluding groups or families
				// flagged IgnoraPOS (null counts as 0) and ordered by description. They follow the
				// pseudo-groups, which were added first.
				if (filtro.equals("")) {
					sql = "Select distinct TabGrupoPro.Codigo as Codigo, TabGrupoPro.Descricao as Descricao, TabGrupoPro.Img, TabGrupoPro.ImgHi ";
					sql += "From TabGrupoPro Inner Join Produtos on Produtos.Grupo = TabGrupoPro.Codigo ";
					sql += "Inner Join TabFamPro on Produtos.Familia = TabFamPro.Codigo ";
					sql += " Where IfNull(TabGrupoPro.IgnoraPOS,0)=0 and IfNull(TabFamPro.IgnoraPOS,0) = 0";
					sql += " Order By Descricao ";
				}else{
					//tem filtro 
					args.add(filtro);
					args.add(filtro);
					args.add(filtro);
					
					sql = "Select distinct TabGrupoPro.Codigo as Codigo, TabGrupoPro.Descricao as Descricao, TabGrupoPro.Img, TabGrupoPro.ImgHi ";
					sql += "From TabGrupoPro ";
					sql += "Inner Join Produtos on Produtos.Grupo = TabGrupoPro.Codigo ";
					sql += "Inner Join TabFamPro on Produtos.Familia = TabFamPro.Codigo ";
					sql += "Inner Join Config_POSProdutosGFS as ConfigGrupo on ConfigGrupo.Codigo=? and ConfigGrupo.ChaveTab='G' and ConfigGrupo.ChaveCodigo = Produtos.Grupo ";
					sql += "Inner Join Config_POSProdutosGFS as ConfigFam on ConfigFam.Codigo=? and ConfigFam.ChaveTab='F' and ConfigFam.ChaveCodigo = Produtos.Familia ";
					sql += "Inner Join Config_POSProdutosGFS as ConfigSubFam on ConfigSubFam.Codigo=? and ConfigSubFam.ChaveTab='S' and ConfigSubFam.ChaveCodigo = Produtos.SubFamilia ";		
					sql += " Where IfNull(TabGrupoPro.IgnoraPOS,0)=0 and IfNull(TabFamPro.IgnoraPOS,0) = 0";
					sql += " Order By Descricao ";
				}

				cur = pDBEmp.Database().rawQuery(sql, args.toArray(new String[args.size()]));
				
				while (cur.moveToNext()) {
					//Busca a Imagem
					byte[] b = cur.getBlob(cur.getColumnIndex("Img"));
					Bitmap img_nor = BitmapFactory.decodeByteArray(b, 0, b.length);
					
					byte[] b_hi = cur.getBlob(cur.getColumnIndex("ImgHi"));
					Bitmap img_pressed = BitmapFactory.decodeByteArray(b_hi, 0, b_hi.length);
					
					mGrupos.add(new CodDesc(cur.getString(cur.getColumnIndex("Codigo")),cur.getString(cur.getColumnIndex("Descricao")), img_nor, img_pressed, null));
				}
				cur.close();
			} catch (Exception e) {
				// On an error the groups gathered so far are still shown.
				e.printStackTrace();
			}

			mLoading = false;
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// StateListDrawable uses the first state that matches, so the pressed, focused and
			// checked images come before the empty-state default.
			for (int i = 0; i < mGrupos.size(); i++) {
				
		        StateListDrawable states = new StateListDrawable();
		        states.addState(new int[]{android.R.attr.state_pressed}, Funcoes.drawable_bitmap2Drawable(mctx,mGrupos.get(i).getImg_pressed()));
		        states.addState(new int[]{android.R.attr.state_focused}, Funcoes.drawable_bitmap2Drawable(mctx,mGrupos.get(i).getImg_pressed()));
		        states.addState(new int[]{android.R.attr.state_checked}, Funcoes.drawable_bitmap2Drawable(mctx,mGrupos.get(i).getImg_pressed()));
		        states.addState(new int[] {}, Funcoes.drawable_bitmap2Drawable(mctx,mGrupos.get(i).getImg_nor()));

		        RadioButton rbGrp = new RadioButton(mctx);   
		        rbGrp.setButtonDrawable(states);
		        rbGrp.setTag(mGrupos.get(i).getCodigo());
		        // Each button is sized to its normal image.
		        RadioGroup.LayoutParams rprms = new RadioGroup.LayoutParams(mGrupos.get(i).getImg_nor().getWidth(),mGrupos.get(i).getImg_nor().getHeight());
		        rprms.setMargins(mMarginLeft, 0, 0, 0);
		        radGrupos.addView(rbGrp,rprms);
		        
		        // The first button is checked before its listener is attached, so this check does
		        // not start LoadFamilias; the explicit call after the loop does.
		        if (mLastGrupoSel.trim().length()==0) {
		        	rbGrp.setChecked(true);
		        	mLastGrupoSel = mGrupos.get(i).getCodigo();
				}
		        
		        rbGrp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked) {
							mLastGrupoSel=buttonView.getTag().toString(); 
							new LoadFamilias().execute();
						}
					}});
			}

	        radFamilias.setEnabled(true);
	        new LoadFamilias().execute();
	        
			// Emptied once the buttons exist; the buttons keep only their code as a tag.
			mGrupos.clear();
		}
	}

	/**
	 * Loads the family buttons of mLastGrupoSel, then the products of the checked family.
	 */
	private class LoadFamilias extends AsyncTask<Void, Void, Void> {
		private ArrayList<CodDesc> mFamilias = new ArrayList<CodDesc>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// The grid and families are cleared and disabled while loading; onPostExecute enables
			// them again.
			lvwProdutos.Clear();
			radFamilias.removeAllViews();
			
			mLastFamSel = "";

			radFamilias.setEnabled(false);
			lvwProdutos.setEnabled(false);
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (mLoading) {
				return null;
			}
			mLoading = true;
			
			// A pseudo-group has no families; a single entry with the group code and the
			// placeholder images stands in for one.
			if (mLastGrupoSel.equals("PRODIA") || mLastGrupoSel.equals("PROFAV")) { //Produtos do dia  ou Produtos favoritos
				mFamilias.add(new CodDesc(mLastGrupoSel, "", mImgEmpty, mImgEmptyHi, null));
			} else { //Restantes grupos			
				DB_Empresa pDBEmp = m_dbe;
				try {
					
					String filtro = MainMod.config_UtilConfGeral.POS_FiltroPro;

					mFamilias = new ArrayList<CodDesc>();
					
					String sql = "";
					ArrayList<String> args = new ArrayList<String>();
					
					//Preenche a lista de Familias
					if (filtro.equals("")) {
						sql = "Select distinct TabFamPro.Codigo as Codigo, TabFamPro.Descricao as Descricao, TabFamPro.Img, TabFamPro.ImgHi ";
						sql += "From TabFamPro ";
						sql += "Inner Join Produtos on Produtos.Familia = TabFamPro.Codigo ";
						// Families that have at least one product in the selected group and are
						// not flagged IgnoraPOS.
						sql += "Where IfNull(TabFamPro.IgnoraPOS,0)=0 and Produtos.Grupo=? ";
						sql += "Order By Descricao ";
						
						args.add(mLastGrupoSel);
					}else{
						//tem filtro 
						args.add(filtro);
						args.add(filtro);
						args.add(filtro);
						
						sql = "Select distinct TabFamPro.Codigo as Codigo, TabFamPro.Descricao as Descricao, TabFamPro.Img, TabFamPro.ImgHi ";
						sql += "From TabFamPro ";
						sql += "Inner Join Produtos on Produtos.Familia = TabFamPro.Codigo ";
						sql += "Inner Join Config_POSProdutosGFS as ConfigGrupo on ConfigGrupo.Codigo=? and ConfigGrupo.ChaveTab='G' and ConfigGrupo.ChaveCodigo = Produtos.Grupo ";
						sql += "Inner Join Config_POSProdutosGFS as ConfigFam on ConfigFam.Codigo=? and ConfigFam.ChaveTab='F' and ConfigFam.ChaveCodigo = Produtos.Familia ";
						sql += "Inner Join Config_POSProdutosGFS as ConfigSubFam on ConfigSubFam.Codigo=? and ConfigSubFam.ChaveTab='S' and ConfigSubFam.ChaveCodigo = Produtos.SubFamilia ";
						sql += " Where IfNull(TabFamPro.IgnoraPOS,0)=0 and Produtos.Grupo=? ";
						sql += "Order By Descricao ";
						// The group code is added last, after the three filter codes, matching the
						// placeholder order.
						args.add(mLastGrupoSel);
					}

					Cursor cur = pDBEmp.Database().rawQuery(sql, args.toArray(new String[args.size()]));
					
					while (cur.moveToNext()) {
						//Busca a Imagem
						byte[] b = cur.getBlob(cur.getColumnIndex("Img"));
						Bitmap img_nor = BitmapFactory.decodeByteArray(b, 0, b.length);
						
						byte[] b_hi = cur.getBlob(cur.getColumnIndex("ImgHi"));
						Bitmap img_pressed = BitmapFactory.decodeByteArray(b_hi, 0, b_hi.length);
						
						mFamilias.add(new CodDesc(cur.getString(cur.getColumnIndex("Codigo")),cur.getString(cur.getColumnIndex("Descricao")), img_nor, img_pressed, null));
					}
					cur.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			mLoading = false;
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// A pseudo-group hides the family row (INVISIBLE keeps its space) and loads the
			// products directly, using the group code as the family.
			if (mLastGrupoSel.equals("PROFAV") || mLastGrupoSel.equals("PRODIA")) { //Produtos do dia ou Favoritos 	
				//Invisibilidade da lista de familias de produtos
				radFamilias.setVisibility(View.INVISIBLE);
				mLastFamSel = mLastGrupoSel;
				
				ActProdutos();
				lvwProdutos.setEnabled(true);
				
			}else {
				radFamilias.setVisibility(View.VISIBLE);
				
				for (int i = 0; i < mFamilias.size(); i++) {
					
			        StateListDrawable states = new StateListDrawable();
			        states.addState(new int[]{android.R.attr.state_pressed}, Funcoes.drawable_bitmap2Drawable(mctx,mFamilias.get(i).getImg_pressed()));
			        states.addState(new int[]{android.R.attr.state_focused}, Funcoes.drawable_bitmap2Drawable(mctx,mFamilias.get(i).getImg_pressed()));
			        states.addState(new int[]{android.R.attr.state_checked}, Funcoes.drawable_bitmap2Drawable(mctx,mFamilias.get(i).getImg_pressed()));
			        states.addState(new int[] {}, Funcoes.drawable_bitmap2Drawable(mctx,mFamilias.get(i).getImg_nor()));

			        RadioButton rbGrp = new RadioButton(mctx);   
			        rbGrp.setButtonDrawable(states);
			        rbGrp.setTag(mFamilias.get(i).getCodigo());
			        RadioGroup.LayoutParams rprms = new RadioGroup.LayoutParams(mFamilias.get(i).getImg_nor().getWidth(),mFamilias.get(i).getImg_nor().getHeight());
			        rprms.setMargins(mMarginLeft, 0, 0, 0);
			        radFamilias.addView(rbGrp,rprms);
			        // Here the listener is attached before the first button is checked, so that
			        // check itself calls ActProdutos, before the call after the loop.
			        rbGrp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
						@Override
						public void onCheckedChanged(
								CompoundButton buttonView,
								boolean isChecked) {
							if (isChecked) {
								mLastFamSel = buttonView.getTag().toString();
								ActProdutos();
							}
						}});
			        
			        if (mLastFamSel.trim().length()==0) {
			        	mLastFamSel = mFamilias.get(i).getCodigo();
			        	rbGrp.setChecked(true);
	             	}
				}
				
				//Activa listas de produtos
				ActProdutos();

				lvwProdutos.setEnabled(true);
				radFamilias.setEnabled(true);

				mFamilias.clear();
			}
		}

	}

	/**
	 * Builds the product query for the current group and family and hands it to the grid. It runs
	 * on the calling thread and waits in 1-second sleeps while mLoading is set.
	 */
	private void ActProdutos(){

		
		ArrayList<String> args = new ArrayList<String>();

		//aguarda que termine o carregamento em curso
		while (mLoading) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		String filtro = MainMod.config_UtilConfGeral.POS_FiltroPro;

		String sql = "";

		//Monta a query dos produtos
		if(mLastGrupoSel.equals("PROFAV")){//Produtos Favoritos
			// Favourites follow ProdutosFav.Ordem. When Rest_UsaOutraDescPro is non-zero,
			// DescricaoAgeMar replaces Descricao unless its length is 0.
			if (filtro.equals("")) {
				sql = "Select Produtos.Codigo, ";
				if(MainMod.config_UtilConfGeral.Rest_UsaOutraDescPro!=0){
					sql+="(Case Length(Produtos.DescricaoAgeMar) ";
					sql+=" When 0 Then Produtos.Descricao ";
					sql+=" Else Produtos.DescricaoAgeMar End ) as Descricao, ";
				}else{
					sql += " Produtos.Descricao, ";
				}
				sql += "Produtos.Img, Produtos.ImgHi, ";
				sql += "Produtos.PoeCaption, ";
				// CompRef is the dash-joined tag string that the image click handler splits into
				// its four flags and the serial.
				sql += "(Select Count(Composicao.NumRegisto) from Composicao Where Composicao.Produto = Produtos.Codigo) || '-' || ";
				sql += "Produtos.ControloRef || '-' || Produtos.OutUnidades || '-' || Produtos.FitoFarmaceutico || '-' ||  Produtos.SAFT_SerialNumber as CompRef ";
				sql += "From Produtos ";
				sql += "Inner Join ProdutosFav on ProdutosFav.Produto = Produtos.Codigo ";
				sql += " Order By ProdutosFav.Ordem";
			}else{

					//tem filtro 
					args.add(filtro);
					args.add(filtro);
					args.add(filtro);
					args.add(filtro);
					
					sql = "Select Produtos.Codigo, Produtos.Descricao, Produtos.Img, Produtos.ImgHi, ";
					sql += "Produtos.PoeCaption, ";
					sql += "(Select Count(Composicao.NumRegisto) from Composicao Where Composicao.Produto = Produtos.Codigo) || '-' || ";
					sql += "Produtos.ControloRef || '-' || Produtos.OutUnidades || '-' || Produtos.FitoFarmaceutico || '-' ||  Produtos.SAFT_SerialNumber as CompRef ";
					sql += "From Produtos ";
					sql += "Inner Join Config_POSProdutosFAV as ProdutosFav on ProdutosFav.Codigo = ? and ProdutosFav.Produto = Produtos.Codigo ";
					sql += "Inner Join Config_POSProdutosGFS as ConfigGrupo on ConfigGrupo.Codigo=? and ConfigGrupo.ChaveTab='G' and ConfigGrupo.ChaveCodigo = Produtos.Grupo ";
					sql += "Inner Join Config_POSProdutosGFS as ConfigFam on ConfigFam.Codigo=? and ConfigFam.ChaveTab='F' and ConfigFam.ChaveCodigo = Produtos.Familia ";
					sql += "Inner Join Config_POSProdutosGFS as ConfigSubFam on ConfigSubFam.Codigo=? and ConfigSubFam.ChaveTab='S' and ConfigSubFam.ChaveCodigo = Produtos.SubFamilia ";
					sql += "Order By ProdutosFav.Ordem";
			}
		}else if(mLastGrupoSel.equals("PRODIA")){ //Produtos do Dia
			if (filtro.equals("")) {
				sql = "Select Produtos.Codigo, ";
				if(MainMod.config_UtilConfGeral.Rest_UsaOutraDescPro!=0){
					sql+="(Case Length(Produtos.DescricaoAgeMar) ";
					sql+=" When 0 Then Produtos.Descricao ";
					sql+=" Else Produtos.DescricaoAgeMar End ) as Descricao, ";
				}else{
					sql += " Produtos.Descricao, ";
				}
				sql += "Produtos.Img, Produtos.ImgHi, ";
				sql += "Produtos.PoeCaption, ";
				sql += "(Select Count(Composicao.NumRegisto) from Composicao Where Composicao.Produto = Produtos.Codigo) || '-' || ";
				sql += "Produtos.ControloRef || '-' || Produtos.OutUnidades || '-' || Produtos.FitoFarmaceutico || '-' ||  Produtos.SAFT_SerialNumber as CompRef ";
				sql += "From Produtos ";
				sql += "Inner Join ProdutosDia on ProdutosDia.Produto = Produtos.Codigo ";
				sql += " Order By Produtos.Rest_Ordena ";
			}else{
				// In this filtered branch an empty group or family selection loads nothing.
				if (mLastGrupoSel.equals("")) return;
				if (mLastFamSel.equals("")) return;

				//tem filtro
				sql = "Select Produtos.Codigo, ";
				if(MainMod.config_UtilConfGeral.Rest_UsaOutraDescPro!=0){
					sql+="(Case Length(Produtos.DescricaoAgeMar) ";
					sql+=" When 0 Then Produtos.Descricao ";
					sql+=" Else Produtos.DescricaoAgeMar End ) as Descricao, ";
				}else{
					sql += " Produtos.Descricao, ";
				}
				sql += "Produtos.Img, Produtos.ImgHi, ";
				sql += "Produtos.PoeCaption, ";
				sql += "(Select Count(Composicao.NumRegisto) from Composicao Where Composicao.Produto = Produtos.Codigo) || '-' || ";
				sql += "Produtos.ControloRef || '-' || Produtos.OutUnidades || '-' || Produtos.FitoFarmaceutico || '-' ||  Produtos.SAFT_SerialNumber as CompRef ";
				sql += "From Produtos ";
				sql += "Inner Join ProdutosDia on ProdutosDia.Produto = Produtos.Codigo ";
				sql += "Inner Join Config_POSProdutosGFS as ConfigGrupo on ConfigGrupo.Codigo=? and ConfigGrupo.ChaveTab='G' and ConfigGrupo.ChaveCodigo = Produtos.Grupo ";
				sql += "Inner Join Config_POSProdutosGFS as ConfigFam on ConfigFam.Codigo=? and ConfigFam.ChaveTab='F' and ConfigFam.ChaveCodigo = Produtos.Familia ";
				sql += "Inner Join Config_POSProdutosGFS as ConfigSubFam on ConfigSubFam.Codigo=? and ConfigSubFam.ChaveTab='S' and ConfigSubFam.ChaveCodigo = Produtos.SubFamilia ";
							
				args.add(filtro);
				args.add(filtro);
				args.add(filtro);
				
				sql += "Order By Produtos.Rest_Ordena ";
			}
		}else{
			if (filtro.equals("")) {
				sql = "Select Produtos.Codigo, ";
				if(MainMod.config_UtilConfGeral.Rest_UsaOutraDescPro!=0){
					sql+="(Case Length(Produtos.DescricaoAgeMar) ";
					sql+=" When 0 Then Produtos.Descricao ";
					sql+=" Else Produtos.DescricaoAgeMar End ) as Descricao, ";
				}else{
					sql += " Produtos.Descricao, ";
				}
				sql += "Produtos.Img, Produtos.ImgHi, ";
				sql += "Produtos.PoeCaption, ";
				sql += "(Select Count(Composicao.NumRegisto) from Composicao Where Composicao.Produto = Produtos.Codigo) || '-' || ";
				sql += "Produtos.ControloRef || '-' || Produtos.OutUnidades || '-' || Produtos.FitoFarmaceutico || '-' ||  Produtos.SAFT_SerialNumber as CompRef ";
				sql += "From Produtos ";
				// Regular groups list only the products of the checked group and family, in
				// Rest_Ordena order.
				sql += "Where Produtos.Grupo=? and Produtos.Familia=?";
				sql += "Order By Produtos.Rest_Ordena";
			}else{
				
				//tem filtro
				sql = "Select Produtos.Codigo, ";
				if(MainMod.config_UtilConfGeral.Rest_UsaOutraDescPro!=0){
					sql+="(Case Length(Produtos.DescricaoAgeMar) ";
					sql+=" When 0 Then Produtos.Descricao ";
					sql+=" Else Produtos.DescricaoAgeMar End ) as Descricao, ";
				}else{
					sql += " Produtos.Descricao, ";
				}
				sql += "Produtos.Img, Produtos.ImgHi, ";
				sql += "Produtos.PoeCaption, ";
				sql += "(Select Count(Composicao.NumRegisto) from Composicao Where Composicao.Produto = Produtos.Codigo) || '-' || ";
				sql += "Produtos.ControloRef || '-' || Produtos.OutUnidades || '-' || Produtos.FitoFarmaceutico || '-' ||  Produtos.SAFT_SerialNumber as CompRef ";
				sql += "From Produtos ";
				sql += "Inner Join Config_POSProdutosGFS as ConfigGrupo on ConfigGrupo.Codigo=? and ConfigGrupo.ChaveTab='G' and ConfigGrupo.ChaveCodigo = Produtos.Grupo ";
				sql += "Inner Join Config_POSProdutosGFS as ConfigFam on ConfigFam.Codigo=? and ConfigFam.ChaveTab='F' and ConfigFam.ChaveCodigo = Produtos.Familia ";
				sql += "Inner Join Config_POSProdutosGFS as ConfigSubFam on ConfigSubFam.Codigo=? and ConfigSubFam.ChaveTab='S' and ConfigSubFam.ChaveCodigo = Produtos.SubFamilia ";
				sql += "Where Produtos.Grupo=?  and Produtos.Familia=?";
				sql += " Order By Produtos.Rest_Ordena";
				
				args.add(filtro);
				args.add(filtro);
				args.add(filtro);
			}
		
			// Group and family come after any filter codes, matching the placeholder order in both
			// queries.
			args.add(mLastGrupoSel);
			args.add(mLastFamSel);
		}

		// The column names given here must match the query aliases Codigo, Descricao, PoeCaption,
		// Img, ImgHi and CompRef.
		lvwProdutos.LoadCtrls(
				"Codigo", "Descricao", "PoeCaption", "Img", "ImgHi", "", "Produtos", "Carregando Produtos", MainMod.config_ImgSize, MainMod.config_ImgSize, 
				sql, 
				args.toArray(new String[args.size()]),
				"CompRef");
	}


	/**
	 * Actualiza o TextAbove com a quantidade lançada dos produtos
	 */
	private void actTextAboveProdutos(){
		for (DocLinha lin: mDocumento.getLinhas()) {
			//Actualiza o TextAbove com a quantidade lançada dos produtos
			if(lin.getQuantNormal() != 0){
				lvwProdutos.ChangeTextAbove(lin.getProduto().Codigo, "x "+ Funcoes.string_FDNum(lin.getQuantNormal(),MainMod.config_ParamGeral.CasaDecQuant), false);
			}
		}
		lvwProdutos.NotifyDataSetChanged();
	}


	/**
	 * Shows the line in the bottom panel and records its tag as the panel's line, even when the
	 * quantity is zero. A positive quantity updates the grid caption; zero clears it and hides the
	 * panel.
	 */
	private void UpdateProdSel(DocLinha pLinha){
		butProdSel.setBackgroundColor(getResources().getColor(R.color.transparent));
		butProdSel.setImageBitmap(pLinha.getProduto().Imagens.Img);
		tvProdSelDescricao.setText(pLinha.getProduto().Descricao);
		tvProdSelQuant.setText(Funcoes.string_FDNum(pLinha.getQuantNormal(),MainMod.config_ParamGeral.CasaDecQuant));
		tvProdSelObs.setText(pLinha.getObsLinha());

		if (pLinha.getQuantNormal()>0) {
			lvwProdutos.ChangeTextAbove(pLinha.getProduto().Codigo, "x "+ Funcoes.string_FDNum(pLinha.getQuantNormal(),MainMod.config_ParamGeral.CasaDecQuant), true);

			// In a client return the +/- buttons are disabled; quantities then change only through
			// the edit dialog.
			if (isDevolucao()) {
				butProdSelAumentar.setEnabled(false);
				butProdSelDiminuir.setEnabled(false);
			}
		}else{
			lvwProdutos.ChangeTextAbove(pLinha.getProduto().Codigo, "", true);
			loProdSel.setVisibility(View.GONE);
		}
		
		mLastChaveProSel = pLinha.getTag();
	}
	

	/**
	 * Rows for the review list. Counts and items are read from mDocumento on every call, so each
	 * change to the lines must be followed by notifyDataSetChanged.
	 */
	private class lvwConfAdapter extends BaseAdapter{
		public int getCount() {
			return mDocumento.getLinhas().size();
		}

		public Object getItem(int position) {
			return mDocumento.getLinhas().get(position);
		}

		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View vi=convertView;
			// Rows are inflated only when none is recycled; every view below is rebound on each
			// call, so a recycled row always acts on its current line.
			if (convertView==null){
				LayoutInflater inflater = (LayoutInflater) mctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
				if (mBigDisplay) {
					vi = inflater.inflate(R.layout.frmfacturatouch_selpro_lstver_list_tab, null);
				}else{
					vi = inflater.inflate(R.layout.frmfacturatouch_selpro_lstver_list, null);
				}
				
				vi.setId(position);
			}

			final DocLinha lin = mDocumento.getLinhas().get(position);

			TextView tvProdDesc = (TextView) vi.findViewById(R.id.tvProdDesc);
			tvProdDesc.setText(lin.getProduto().Descricao);

			ImageButton butEdit = (ImageButton)vi.findViewById(R.id.butEditProduto); 
			butEdit.setImageBitmap(lin.getProduto().Imagens.Img);
			// Buttons carry the line tag and look the line up at click time, so they do not rely
			// on the row position after lines are removed.
			butEdit.setTag(lin.getTag());
			butEdit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DocLinha lin = mDocumento.getLinhaByTag(v.getTag().toString());
					
					final double quantIni = lin.getQuantNormal(); //guarda o valor para reiniciar se não houver stock
					final String ref0Ini = lin.getRef0();
					final String ref1Ini = lin.getRef1();
					final String refDtValidadeIni = lin.getRefDtValidade();
					
					frmFacturaTouch_DlgEditPro df = new frmFacturaTouch_DlgEditPro(mctx,lin,mTipoMov,mTipoAfStk,"N",mDocumento.getCliente().Codigo,mDocumento.getTipoMov().AfectaCli);
					df.setOnCloseDlgEditProListener(new frmFacturaTouch_DlgEditPro.onCloseDlgEditProListener(){
						@Override
						public void onCloseDlgEditPro(boolean pUpdate,DocLinha pLinha) {
							if (pUpdate) {
								// On a failed stock check the quantity and reference return to
								// their values from before the dialog; the list is refreshed in
								// both cases.
								if (!CtrlExistencia(pLinha, 0)) {
									Toast.makeText(mctx, "Produto sem existência!", Toast.LENGTH_SHORT).show();
									//reinicia o valor
									pLinha.setQuantNormal(quantIni,false);
									pLinha.setRef0(ref0Ini);
									pLinha.setRef1(ref1Ini);
									pLinha.setRefDtValidade(refDtValidadeIni);
								}
								lvwConfAdapter.this.notifyDataSetChanged();
							}
						}
					});
					df.show();
				}});
			
			//quantidade (textboxtouch)
            TextView tvQuantDoc = (TextView) vi.findViewById(R.id.tvQuant); 
            tvQuantDoc.setText(Funcoes.string_FDNum(lin.getQuantNormal(),MainMod.config_ParamGeral.CasaDecQuant));

			
			TextView tvObsLinha = (TextView) vi.findViewById(R.id.tvObsLinha); 
			tvObsLinha.setText(lin.getObsLinha());
			
			EButton butMenos = (EButton)vi.findViewById(R.id.butMenos);
			butMenos._setAutoResizeImgs(false);
			butMenos.setTag(lin.getTag());
			butMenos.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					DocLinha lin = mDocumento.getLinhaByTag(v.getTag().toString());
					
					// A quantity of 1 or less is refused. Example: 2 becomes 1, but 1 stays at 1.
					if (lin.getQuantNormal()<=1) {
						Toast.makeText(mctx, "A quantidade não pode ser zero!", Toast.LENGTH_SHORT).show();
					}else{
						lin.setQuantNormal(lin.getQuantNormal()-1,false);
						
						if (lin.Promocao_PodeAlterarDescontos) {
							CTabDescProQuant dq = lin.getProduto().GetDescProQuant(lin.getQuantNormal());
							if (dq.ChaveDescricao.trim().length()>0) {
								lin.setDescPer1(dq.PerDesc1, false);
								lin.setDescPer2(dq.PerDesc2, false);
								lin.setDescPer3(dq.PerDesc3, true);
							}
						}
						if (lin.getQuantNormal()==0) {
							String tag = v.getTag().toString();
							for (int i = 0; i < mDocumento.getLinhas().size(); i++) {
								if (mDocumento.getLinhas().get(i).getTag().equals(tag)) {
									mDocumento.getLinhas().remove(i);
									break;
								}
							}
						}
						
						lvwConfAdapter.this.notifyDataSetChanged();
					}
				}});
			
			EButton butRem = (EButton)vi.findViewById(R.id.butDel);
			butRem._setAutoResizeImgs(false);
			butRem.setTag(lin.getTag());
			butRem.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Removes the first line with this tag, whatever its quantity.
					String tag = v.getTag().toString();
					for (int i = 0; i < mDocumento.getLinhas().size(); i++) {
						if (mDocumento.getLinhas().get(i).getTag().equals(tag)) {
							mDocumento.getLinhas().remove(i);
							break;
						}
					}
					
					lvwConfAdapter.this.notifyDataSetChanged();
				}});
			
			EButton butMais = (EButton)vi.findViewById(R.id.butMais);
			butMais._setAutoResizeImgs(false);
			butMais.setTag(lin.getTag());
			butMais.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					DocLinha lin = mDocumento.getLinhaByTag(v.getTag().toString());
					// Adds a unit only when the stock check allows the current quantity plus 1.
					if (!CtrlExistencia(lin, 1)) {
						Toast.makeText(mctx, "Produto sem existência!", Toast.LENGTH_SHORT).show();
					}else{
						lin.setQuantNormal(lin.getQuantNormal()+1,false);
						if (lin.Promocao_PodeAlterarDescontos) {
							CTabDescProQuant dq = lin.getProduto().GetDescProQuant(lin.getQuantNormal());
							if (dq.ChaveDescricao.trim().length()>0) {
								lin.setDescPer1(dq.PerDesc1, false);
								lin.setDescPer2(dq.PerDesc2, false);
								lin.setDescPer3(dq.PerDesc3, true);
							}
						}
						
						lvwConfAdapter.this.notifyDataSetChanged();
					}
				}});

			// Client returns keep their quantities fixed in the review list.
			if (isDevolucao()) {
				butMais.setEnabled(false);
				butMenos.setEnabled(false);
			}
			
			return vi;
		}
	}
	
	
	//verifica se existe stock suficiente para a quantidade da linha mais pQuantAdd
	private boolean CtrlExistencia(DocLinha pLinha,double pQuantAdd){
		boolean result = true;
		if (pLinha.getProduto().CtrlExistencia.equals("1") && mTipoAfStk.equals("S+")) {
			if (pLinha.getProduto().ControloRef==1) {
				//verifica a referencia do produto
				double qStkRef = pLinha.getProduto().get_Existencia(pLinha.getRef0(), pLinha.getRef1(), pLinha.getRefDtValidade());
				double qDoc = 0;
				
				// Excluding the line's own tag lets it be tested whether or not it is already in
				// the document.
				for (DocLinha doc : mDocumento.getLinhas()) {
					if (!doc.getTag().equals(pLinha.getTag())) {
						if (doc.getProduto().Codigo.equals(pLinha.getProduto().Codigo) && 
							doc.getRef0().equals(pLinha.getRef0()) &&
							doc.getRef1().equals(pLinha.getRef1()) &&
							doc.getRefDtValidade().equals(pLinha.getRefDtValidade())) {
							qDoc+=doc.getQuantNormal();
						}
					}
				}
				if (qStkRef-qDoc<pQuantAdd+pLinha.getQuantNormal()) {
					result=false;
				}
			}else{
				double qStk = pLinha.getProduto().get_ExistenciaTotal();
				double qDoc = 0;	
				for (DocLinha doc : mDocumento.getLinhas()) {
					if (!doc.getTag().equals(pLinha.getTag())) {
						if (doc.getProduto().Codigo.equals(pLinha.getProduto().Codigo)) {
							qDoc+=doc.getQuantNormal();
						}
					}
				}
				if (qStk-qDoc<pQuantAdd+pLinha.getQuantNormal()) {
					result=false;
				}
			}
		}
		return result;
	}
	
	//indica se o tipomov setado é o de devolução a cliente
	private boolean isDevolucao(){
		// True when the stock effect is "S-" and the movement type's AfectaCli is anything other
		// than "NA".
		if (mTipoAfStk.equals("S-") && !mDocumento.getTipoMov().AfectaCli.equals("NA")) {
			return true;
		}else{
			return false;
		}
	}
}
