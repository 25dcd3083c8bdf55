/*
 * Lets the user choose which component products of one document line's composition get posted,
 * with the products grouped by how they may be chosen. The constructor opens the company database
 * and starts a background load. The load reads today's composition rows and builds two things: the
 * grouped records shown in the list, and a parallel CComposicao result with one entry per row. The
 * list adapter changes the Lanca flags of the grouped records in place, and confirming copies
 * those flags into the result by product code. Cancel, OK and an automatic skip each close the
 * database, call the listener once and dismiss the dialog.
 */
package pt.elsif.avvendedor;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.SQLException;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The dialog decides for itself whether to appear, in onPostExecute after loading, so the listener
 * should be registered right after construction, before the load completes on the UI thread.
 */
public class frmFacturaTouch_DlgComp extends Dialog {
	private frmFacturaTouch_DlgComp thisInstance;
	private Context mctx;
	private DB_Empresa m_dbe;
	private DocLinha mLinha;

	private ListView lvwComposicao;
	private TextView tvComposicaoDesc;
	private ImageButton butCancelar, butOk;

	/**
	 * Read from every composition row and overwritten each time, so the last row's value wins; if
	 * the line's normal quantity is below it, the dialog is skipped.
	 */
	private double mQtyCtrl = 0;
	/**
	 * Also overwritten by each row; a value of 1 skips the dialog and applies the default
	 * selection without asking.
	 */
	private int mInibirMsgAviso = 0;
	private boolean mShowDialog = true;
	private boolean mLoadingComp = true;
	private OnDialogComposicaoResultListener mResultListener = null;

	// Controle de Retorno
	private boolean mRet = false;
	/**
	 * Handed to the listener on every exit. The load fills its price mode, its final value and one
	 * product entry per row with Lanca 0. Those entries only get the user's choices when
	 * getListaProLanca runs.
	 */
	private CComposicao mRetComposicao = new CComposicao();

	// Controle de Tabela
	private ArrayList<AgrupComposicao> mrecs;

	/**
	 * ret is true after OK or an automatic skip and false after Cancel, Back or a touch outside;
	 * docLinha is the same line given to the constructor.
	 */
	public interface OnDialogComposicaoResultListener {
		public abstract void OnDialogComposicao(boolean ret, DocLinha docLinha, CComposicao composicao);
	}

	/**
	 * Constructing the dialog is enough to run the query and, in the end, the listener callback;
	 * no separate start call is needed.
	 */
	public frmFacturaTouch_DlgComp(Context context, DocLinha linha) {
		super(context);

		mctx = context;
		thisInstance = this;
		m_dbe = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
		mLinha = linha;

		InitDialog();
	}

	public void setOnDialogResultListener(OnDialogComposicaoResultListener resultListener) {
		mResultListener = resultListener;
	}

	private void InitDialog() {
		// Opened here. Cancel, OK and a skipped dialog close it before reporting.
		m_dbe.open();

		setContentView(R.layout.frmfacturatouch_dlgcomp);

		this.butCancelar = (ImageButton) this.findViewById(R.id.butCancelar);
		this.butOk = (ImageButton) this.findViewById(R.id.butOk);
		this.lvwComposicao = (ListView) this.findViewById(R.id.lvwComposicao);
		this.tvComposicaoDesc = (TextView) this.findViewById(R.id.tvComposicaoDesc);

		// Info
		tvComposicaoDesc.setText(mLinha.getProduto().Descricao);

		// Event Listener
		butCancelar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mRet = false;
				// Closes the database before reporting, so the listener sees it already closed.
				FuncoesDB.DbEmp_Close(m_dbe);
				if (thisInstance.mResultListener != null) {
					thisInstance.mResultListener.OnDialogComposicao(mRet, mLinha, mRetComposicao);
				}
				dismiss();
			}
		});

		butOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Verificar se o agrupamento Obrigatório está selecionado
				if (!CheckProLanca()) {
					// CheckProLanca failed: the dialog and the database stay open so the user can
					// correct the selection.
					new Alert(mctx).ShowInfoAlert("Seleção de Produtos da Composição",
							"Existem agrupamentos obrigatórios sem produtos indicados!", "Voltar");
					return;
				}

				// Popular a lista de produtos a lancar
				getListaProLanca();

				// Fecha a BD
				FuncoesDB.DbEmp_Close(m_dbe);

				// Retorna valor de Sucesso
				mRet = true;

				if (thisInstance.mResultListener != null) {
					thisInstance.mResultListener.OnDialogComposicao(mRet, mLinha, mRetComposicao);
				}

				dismiss();
			}
		});

		// Back or a touch outside ends the dialog as Cancel does.
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				butCancelar.performClick();
			}
		});

		// Background Task
		LoadComposicao task = new LoadComposicao();
		task.execute();
	}

	/**
	 * The price step depends on PrecoVigora from the first composition row: when it is 0, the
	 * line's applied price becomes the composition's ValorFinal. After that, the selection flags
	 * are copied into the result.
	 */
	private void getListaProLanca() {

		if (mRetComposicao.PrecoVigora == 0) {
			mLinha.setPrecoAplicado(mRetComposicao.ValorFinal, true);
		}

		// Produtos selecionados
		for (int i = 0; i < mrecs.size(); i++) {
			// Matches by product code across all groups, so a code listed in two groups takes the
			// flag of the later group in sorted order. For example, if X has Lanca 1 in group A
			// and 0 in group B, every ProdLanca entry for X ends with 0.
			for (int j = 0; j < mrecs.get(i).prodComp.size(); j++) {
				for (int k = 0; k < mRetComposicao.ProdLanca.size(); k++) {

					if (mRetComposicao.ProdLanca.get(k).Produto.equals(mrecs.get(i).prodComp.get(j).Codigo)) {
						mRetComposicao.ProdLanca.get(k).Lanca = mrecs.get(i).prodComp.get(j).Lanca;
					}
				}
			}
		}
	}

	/**
	 * Fails only for groups with AgrupOp 2: it returns false at the first such group where no
	 * product has Lanca set. Groups of any other operativity are never checked, and an empty list
	 * passes.
	 */
	private boolean CheckProLanca() {
		boolean result = false;

		for (int i = 0; i < mrecs.size(); i++) {
			if (mrecs.get(i).AgrupOp == 2) { // Operativa
				int cont = 0;
				for (int j = 0; j < mrecs.get(i).prodComp.size(); j++) {
					// Lanca is kept at 0 or 1, so the sum counts the selected products.
					cont += mrecs.get(i).prodComp.get(j).Lanca;
				}

				if (cont == 0) {
					return result;
				}
			}
		}

		return true;
	}

	private lvwProAdapter madapter;

	/**
	 * Builds one list row per group and, inside it, one subrow per product. The checkboxes and
	 * radio buttons write straight into the shared mrecs records.
	 */
	private class lvwProAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mrecs.size();
		}

		@Override
		public Object getItem(int position) {
			return mrecs.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			LinearLayout mainRow = null;

			// Limpar Linha antes de criar de novo
			if (row != null) {
				mainRow = (LinearLayout) row;
				mainRow.removeAllViews();
				mainRow = null;
				row = null;
			}

			if (row == null) {
				LayoutInflater inflater = (LayoutInflater) mctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(R.layout.frmfacturatouch_dlgcomp_rowagrup, null);
				row.setId(position);
			}

			// Recebe a linha
			final AgrupComposicao recAgrup = mrecs.get(position);

			// Agrupamento
			row.setBackgroundColor(Funcoes.VBColorConvert(recAgrup.AgrupBack));
			TextView tvAgrup = (TextView) row.findViewById(R.id.tvRowAgrupDesc);
			tvAgrup.setTextColor(Funcoes.VBColorConvert(recAgrup.AgrupFore));
			String str = "";
			// Builds the group label. For example, AgrupOp 1 with a blank name shows
			// "(Facultativo)", and with a name shows the name, a line break and "(Facultativo)".
			// AgrupOp 4 gets an empty label.
			if (recAgrup.AgrupOp == 0)
				str = "Obrigatórios";
			else if (recAgrup.AgrupOp == 1) {
				if (recAgrup.Agrup.trim().length() == 0)
					str = "(Facultativo)";
				else
					str = recAgrup.Agrup + "\r\n(Facultativo)";
			} else if (recAgrup.AgrupOp == 2)
				str = recAgrup.Agrup + "\r\n(Obrigatório - Escolha um do grupo)";
			else if (recAgrup.AgrupOp == 3) {
				if (recAgrup.Agrup.trim().length() == 0)
					str = "(Escolha um do grupo)";
				else
					str = recAgrup.Agrup + "\r\n(Escolha um do grupo)";
			}

			tvAgrup.setText(str.toString());

			// Preencher os Produtos da Composição
			LinearLayout rowCompAgrup = (LinearLayout) row.findViewById(R.id.rowCompAgrup);

			for (int j = 0; j < recAgrup.prodComp.size(); j++) {
				// Recebe a linha
				final RecComposicao recProd = recAgrup.prodComp.get(j);

				// Posição
				String id1 = Funcoes.string_Zerar(String.valueOf(position), 10);
				String id2 = Funcoes.string_Zerar(String.valueOf(j), 10);
				int id = (int) Long.parseLong(id1 + id2);

				// Linha
				LinearLayout rowProduto;
				// Reuses a product subrow already present under this id, otherwise inflates one
				// and appends it.
				LinearLayout subRow = (LinearLayout) rowCompAgrup.findViewById(id);
				if (subRow == null) {
					LayoutInflater inflater = (LayoutInflater) mctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					subRow = (LinearLayout) inflater.inflate(R.layout.frmfacturatouch_dlgcomp_rowproduto, null);
					subRow.setId(id);
					rowProduto = subRow;

					rowCompAgrup.addView(rowProduto);
				} else {
					rowProduto = subRow;
				}

				// CheckBox
				final CheckBox chk = (CheckBox) rowProduto.findViewById(R.id.rowCompCheck);
				chk.setTextColor(Funcoes.VBColorConvert(recAgrup.AgrupFore));
				// RadioButon
				final RadioButton rb = (RadioButton) rowProduto.findViewById(R.id.rowCompOpt);
				rb.setTextColor(Funcoes.VBColorConvert(recAgrup.AgrupFore));

				// Quantidade
				TextView tvQtyProd = (TextView) rowProduto.findViewById(R.id.rowCompTvQty);
				tvQtyProd.setText(Funcoes.string_FDNum(recProd.Quant, MainMod.config_ParamGeral.CasaDecQuant));
				tvQtyProd.setTextColor(Funcoes.VBColorConvert(recAgrup.AgrupFore));

				// Checked states are set before the listeners below are attached, so filling the
				// row changes no Lanca flag. AgrupOp 0 uses a disabled checkbox, 2 uses a radio
				// button, and 1, 3 and 4 use enabled checkboxes.
				if (recAgrup.AgrupOp == 0) { // Obrigatório
					rb.setVisibility(View.GONE);
					chk.setVisibility(View.VISIBLE);
					chk.setChecked(Funcoes.boolean_IntToBool(recProd.Lanca));
					chk.setEnabled(false);
					chk.setText(recProd.Codigo + " " + recProd.Descricao);
				} else if (recAgrup.AgrupOp == 1) { // Facultativo
					rb.setVisibility(View.GONE);
					chk.setVisibility(View.VISIBLE);
					chk.setChecked(Funcoes.boolean_IntToBool(recProd.Lanca));
					chk.setEnabled(true);
					chk.setText(recProd.Codigo + " " + recProd.Descricao);
				} else if (recAgrup.AgrupOp == 2) { // Operativa
					chk.setVisibility(View.GONE);
					rb.setVisibility(View.VISIBLE);
					rb.setChecked(Funcoes.boolean_IntToBool(recProd.Lanca));
					rb.setEnabled(true);
					rb.setText(recProd.Codigo + " " + recProd.Descricao);
				} else if (recAgrup.AgrupOp == 3) { // Escolha
					rb.setVisibility(View.GONE);
					chk.setVisibility(View.VISIBLE);
					chk.setChecked(Funcoes.boolean_IntToBool(recProd.Lanca));
					chk.setEnabled(true);
					chk.setText(recProd.Codigo + " " + recProd.Descricao);
				}
				// Bonus
				else if (recAgrup.AgrupOp == 4) { // Obrigatório Bonus
					rb.setVisibility(View.GONE);
					chk.setVisibility(View.VISIBLE);
					chk.setChecked(Funcoes.boolean_IntToBool(recProd.Lanca));
					chk.setEnabled(true);
					chk.setText(recProd.Codigo + " " + recProd.Descricao);
				}

				// Events Listeners
				chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

						// Faculativo
						if (recAgrup.AgrupOp == 1) {
							recProd.Lanca = Funcoes.int_BoolToInt(isChecked);
						}
						// Escolha
						else if (recAgrup.AgrupOp == 3) {
							// Choice groups clear every flag in the group and then set this one,
							// so at most one product stays selected. The redraw unchecks the other
							// boxes.
							for (int g = 0; g < recAgrup.prodComp.size(); g++) {
								recAgrup.prodComp.get(g).Lanca = 0;
							}
							recProd.Lanca = Funcoes.int_BoolToInt(isChecked);
							lvwProAdapter.this.notifyDataSetChanged();
						}
						// Obrigatório Bônus
						else if (recAgrup.AgrupOp == 4) {
							// Counts the products already selected in this bonus group before
							// accepting a new one.
							int ct = 0;
							for (int g = 0; g < recAgrup.prodComp.size(); g++) {
								if (recAgrup.prodComp.get(g).Lanca == 1)
									ct++;
							}

							// Verificar o número máximo de seleção de produtos
							if (isChecked) {
								// For example, with a maximum of 2 and two already selected, a
								// third check leaves Lanca at 0 and shows the toast; the
								// setChecked below then unticks the box again.
								if (ct < recAgrup.ProdutoCompNumMaxSel) {
									recProd.Lanca = 1;
								} else {
									Toast.makeText(mctx,
											("O agrupamento só suporta a seleção de " + String.valueOf(recAgrup.ProdutoCompNumMaxSel))
													+ " produtos\r\nVerifique a sua seleção.", Toast.LENGTH_SHORT).show();
								}
							} else {
								recProd.Lanca = 0;
							}

							// Keeps the box in step with the flag, which undoes a refused check.
							buttonView.setChecked(Funcoes.boolean_IntToBool(recProd.Lanca));
						}
					}
				});

				// Exclusivity among the radio buttons comes from clearing every flag in the group
				// and redrawing, not from the widgets themselves.
				rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						for (int g = 0; g < recAgrup.prodComp.size(); g++) {
							recAgrup.prodComp.get(g).Lanca = 0;
						}

						recProd.Lanca = Funcoes.int_BoolToInt(isChecked);

						lvwProAdapter.this.notifyDataSetChanged();

					}

				});

			}

			// Return
			return row;
		}
	}

	private class LoadComposicao extends AsyncTask<Void, Void, Void> {

		private ProgressDialog diag = null;

		@Override
		protected void onPreExecute() {
			// Not cancelable, so the user cannot reach the list before mrecs is complete.
			diag = new ProgressDialog(mctx);
			diag.setCancelable(false);
			diag.setTitle("Aguarde por favor");
			diag.setMessage("Carregand Produtos");
			diag.show();

			madapter = null;
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// Replaced on each load and filled on the background thread; the adapter only reads it
			// after onPostExecute.
			mrecs = new ArrayList<AgrupComposicao>();
			DB_Empresa dbe_ = m_dbe;

			Cursor c = null;
			boolean firstRec = true;
			try {
				String sDCorr = Funcoes.string_getCurrentDateAMD();
				String Sql = "";
				Sql = Sql
						+ "Select Composicao.QtyCtrl, Composicao.InibirMensagemAviso, "
						+ " Composicao.NumRegisto, Composicao.ProdutoComp, Produtos.Descricao as ProdutoCompDesc, "
						+ " Produtos.PrecoVenda1, Produtos.PrecoVenda2, Produtos.PrecoVenda3, Produtos.PrecoVenda4,"
						+ " Composicao.Quantidade, Composicao.PrecoVigora_Comp, Composicao.PrecoVigora,"
						+ " Composicao.PrecoValor, Composicao.Preco, "
						+ " Composicao.ProdutoCompOp, Composicao.ProdutoCompAgrup, "
						+ " ProdutoCompAgrupBackCor, ProdutoCompAgrupForeCor, Composicao.ValorFinal, ProdutoCompNumMaxSel ";
				Sql = Sql + "  From Composicao"
						+ " Inner Join Produtos on Produtos.Codigo = Composicao.ProdutoComp";
				// Only rows whose DataInicial to Datafinal range contains the current date, or
				// that have both dates empty, belong to the composition.
				Sql = Sql + " Where Composicao.Produto=? "
						+ " and ((DataInicial<=? and Datafinal>=?) or (DataInicial='' and Datafinal=''))";

				c = dbe_.Database().rawQuery(Sql, new String[] { mLinha.getProduto().Codigo, sDCorr, sDCorr });
				while (c.moveToNext()) {

					// The price mode and final value of the whole composition come from the first
					// row returned.
					if (firstRec) {
						// Tipo de Preço de Venda e valor final da composição
						mRetComposicao.PrecoVigora = c.getInt(c.getColumnIndex("PrecoVigora"));
						mRetComposicao.ValorFinal = c.getDouble(c.getColumnIndex("ValorFinal"));
						firstRec = false;
					}

					// Popular a lista de produtos a lancar
					CComposicaoProd prodCompLanca = new CComposicaoProd();
					prodCompLanca.Produto = c.getString(c.getColumnIndex("ProdutoComp"));
					prodCompLanca.PrecoVigora = c.getInt(c.getColumnIndex("PrecoVigora_Comp"));
					prodCompLanca.Preco = c.getString(c.getColumnIndex("Preco"));
					prodCompLanca.PrecoValor = c.getDouble(c.getColumnIndex("PrecoValor"));
					prodCompLanca.Quantidade = c.getDouble(c.getColumnIndex("Quantidade"));
					prodCompLanca.Lanca = 0;

					mRetComposicao.ProdLanca.add(prodCompLanca);

					mQtyCtrl = c.getDouble(c.getColumnIndex("QtyCtrl"));
					mInibirMsgAviso = c.getInt(c.getColumnIndex("InibirMensagemAviso"));

					RecComposicao rec = new RecComposicao();
					rec.Codigo = c.getString(c.getColumnIndex("ProdutoComp"));
					rec.Descricao = c.getString(c.getColumnIndex("ProdutoCompDesc"));
					double qty = c.getDouble(c.getColumnIndex("Quantidade"));
					// The displayed quantity is per-unit quantity times the line quantity; for
					// example, 2 per unit on a line of 3 shows 6.
					rec.Quant = qty * mLinha.getQuantNormal();
					// The default is 1. The branches below leave AgrupOp 0 selected, end AgrupOp 1
					// selected, and start AgrupOp 2, 3 and 4 unselected.
					rec.Lanca = 1;

					// Operatividade - 0=Obriatório,1=Facultativo,2=Por
					// Operativa,3=Escolha,4=Obrigatório
					// Bônus
					int operatividade = c.getInt(c.getColumnIndex("ProdutoCompOp"));
					String agrupamento = c.getString(c.getColumnIndex("ProdutoCompAgrup"));

					// Chave de Ordenação
					String sortKey = "";
					// Letter prefixes order the groups among themselves by String.compareTo: A for
					// operativa, B for bonus, C for facultative and choice. Blank group names use
					// a fixed fill.
					if (operatividade == 0) { // Obrigatório
						sortKey = Funcoes.string_Zerar("0", 35);
					} else if (operatividade == 1) { // Facultativo
						if (agrupamento.trim().equals("")) {
							sortKey = "C" + Funcoes.string_Zerar("", 35, "x") + "P";
							rec.Lanca = 1;
						} else {
							sortKey = "C" + Funcoes.string_Zerar(agrupamento.toLowerCase().trim(), 35);
							rec.Lanca = 0;
						}
						rec.Lanca = 1;
					} else if (operatividade == 2) { // Operativa
						sortKey = "A" + Funcoes.string_Zerar(agrupamento.toLowerCase().trim(), 35) + "P";
						rec.Lanca = 0;
					} else if (operatividade == 3) { // Escolha
						rec.Lanca = 0;
						if (agrupamento.trim().equals(""))
							sortKey = "C" + Funcoes.string_Zerar("", 35, "z") + "P";
						else
							sortKey = "C" + Funcoes.string_Zerar(agrupamento.toLowerCase().trim(), 35);
					} else if (operatividade == 4) { // Obrigatório Bônus
						rec.Lanca = 0;
						if (agrupamento.trim().equals(""))
							sortKey = "B" + Funcoes.string_Zerar("", 35, "z") + "P";
						else
							sortKey = "B" + Funcoes.string_Zerar(agrupamento.toLowerCase().trim(), 35);
					}

					// Verificar se já o agrupamento já está inserido
					AgrupComposicao recAgrup = null;
					// A row joins an existing group only when both key and operativity match. So a
					// facultative group and a choice group with the same name stay separate even
					// though their keys are equal.
					for (AgrupComposicao rec_chk : mrecs) {
						if (rec_chk.sortKey.equals(sortKey) && rec_chk.AgrupOp == operatividade) {
							recAgrup = rec_chk;
							break;
						}
					}

					// Se não existe inserir uma novo
					if (recAgrup == null) {
						recAgrup = new AgrupComposicao();
						recAgrup.Agrup = agrupamento;
						recAgrup.AgrupOp = operatividade;
						// Colours and the maximum selection come from the first row that creates
						// the group.
						recAgrup.AgrupBack = c.getInt(c.getColumnIndex("ProdutoCompAgrupBackCor"));
						recAgrup.AgrupFore = c.getInt(c.getColumnIndex("ProdutoCompAgrupForeCor"));
						recAgrup.sortKey = sortKey;
						recAgrup.ProdutoCompNumMaxSel = c.getInt(c.getColumnIndex("ProdutoCompNumMaxSel"));

						mrecs.add(recAgrup);
					}

					// Adiciona o produto
					recAgrup.prodComp.add(rec);

				}
				c.close();

				// Com mais de um agrupamento, os facultativos iniciam desmarcados
				if (mrecs.size() > 1) {
					for (AgrupComposicao recAgrup : mrecs) {
						// Faculativo
						if (recAgrup.AgrupOp == 1) {
							for (RecComposicao rec : recAgrup.prodComp) {
								rec.Lanca = 0;
							}
						}
					}
				}

				// Ordenar
				Collections.sort(mrecs);
				for (AgrupComposicao recAgrup : mrecs) {
					Collections.sort(recAgrup.prodComp);
				}

			} catch (SQLException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// Adapter
			madapter = new lvwProAdapter();
			// The adapter is attached on the UI thread, once mrecs is complete.
			lvwComposicao.setAdapter(madapter);

			// Fecha dialog
			diag.dismiss();

			mShowDialog = true;
			// For example, with QtyCtrl 5 and a line quantity of 2, the dialog never appears and
			// the initial flags are reported as the selection.
			if (mLinha.getQuantNormal() < mQtyCtrl) {
				mShowDialog = false;
			} else if (mInibirMsgAviso == 1) {
				mShowDialog = false;
			}

			mLoadingComp = false;

			if (mShowDialog)
				show();
			else {
				// Popular a lista de produtos a lancar
				getListaProLanca();

				// Fecha a BD
				FuncoesDB.DbEmp_Close(m_dbe);

				// Retorna um sucesso
				mRet = true;
				// The skip path reports success with the same steps as OK but without the
				// CheckProLanca test.
				if (thisInstance.mResultListener != null)
					thisInstance.mResultListener.OnDialogComposicao(mRet, mLinha, mRetComposicao);

				dismiss();
			}
		}
	}

	/**
	 * Holds one product inside a group. Lanca is 1 when the product is to be posted, and products
	 * sort by code.
	 */
	private class RecComposicao implements Comparable<RecComposicao> {
		public String Codigo = "";
		public String Descricao = "";
		public double Quant = 0;
		public int Lanca = 1;

		@Override
		public int compareTo(RecComposicao another) {
			return this.Codigo.compareTo(another.Codigo);
		}
	}

	/**
	 * Holds one group of component products. AgrupOp selects the widget type and the selection
	 * rules, and sortKey fixes the display order.
	 */
	private class AgrupComposicao implements Comparable<AgrupComposicao> {
		public String Agrup = "";
		public int AgrupOp = 0;
		public int AgrupBack = 0;
		public int AgrupFore = 0;
		public String sortKey = "";
		public int ProdutoCompNumMaxSel = 0;
		public ArrayList<RecComposicao> prodComp = new ArrayList<RecComposicao>();

		@Override
		public int compareTo(AgrupComposicao another) {
			return sortKey.compareTo(another.sortKey);
		}
	}

}
