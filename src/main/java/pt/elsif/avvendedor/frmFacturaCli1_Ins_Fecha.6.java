package pt.elsif.avvendedor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;

/*
 * Background loaders of the invoice closing screen: one that fills the plate list,
 * one that reloads the customer data from the last movement, and one that loads
 * the taxpayer list for the search.
 */
public class frmFacturaCli1_Ins_Fecha extends Activity {

	CTabClientes m_Cliente;
	CTabTipoMov m_TipoMov;

	Doc m_documento;

	ECheckBox m_chkCarregaDadosUltMov;

	CTabPesqDefault m_ctabPesqPais;
	CTabPesqPostal m_ctabPesqCodPostal;

	DB_Empresa m_dbe;


	ETextBox m_txtContribuinte;
	ETextBox m_txtNome;
	ETextBox m_txtNomePesquisa;
	ETextBox m_txtDeferencia;
	ETextBox m_txtMorada;
	ETextBox m_txtLocal;

	Esel m_eselSujPassivo;

	ListViewManager m_lvwContribuintes;

	Context m_ctx;
	boolean m_msg10registos = false;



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
		String newcliente;


		boolean transfmov = false;
		boolean mtransferecliente;

		@Override
		protected void onPreExecute() {
			// Cancelling in onPreExecute stops the task before it starts, so neither
			// doInBackground nor onPostExecute runs. The task only goes ahead when the box is
			// ticked, the current client is a "Diversos" one and a taxpayer number was typed.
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
					// A "Diversos" record with this number counts as not found, so it is never
					// offered as a transfer target.
					xcodigocli = "";
				}

				if (xcodigocli.trim().length() == 0)
				{
					// The last-movement lookup runs only when the typed number differs from the
					// current client's own number.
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
					// Any non-"Diversos" client with this number switches the task to the transfer
					// path, and the fields are then filled from that client's record.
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
							// Clientes keeps the postal code in CodPost, while MovCliente names it
							// CodPostal.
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
				Log.e("CarregaDadosUltMov", erro.getMessage());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The box is checked again here because it can be unticked while the query runs.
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
							// Only button 1 ("Sim") sets the transfer flag.
							mtransferecliente = BtnPressed == 1;
						}
					});
				}

                DB_Empresa dbe =m_dbe;


				// When no row was found, mcontribuinte keeps the typed value and the other fields
				// stay null.
				m_txtContribuinte.setText(mcontribuinte);
				m_txtDeferencia.setText(mdeferencia);
				m_txtLocal.setText(mlocal);
				m_txtMorada.setText(mmorada);
				m_txtNome.setText(mnomecli);
				m_eselSujPassivo._setChave(msujpassivo);

                m_ctabPesqCodPostal._setConteudo(dbe,mcodpost);
                m_ctabPesqPais._setConteudo(dbe,mpais);

				// The current client is replaced, and the document retyped, only when the transfer
				// flag is set and the new client loads.
				if (mtransferecliente)
				{
					if (m_Cliente.LoadDB(m_dbe, newcliente))
					{
						m_documento.ChangeClienteTipo(m_ctx,m_Cliente,m_TipoMov);
					}
				}
			}

			super.onPostExecute(result);
		}
	}


	class LoadContribuintes extends AsyncTask<Void, Void, Void>
        {

            ProgressDialog pgdialog;
            int conta = 0;
            StringBuilder sql;
            ArrayList<String> args;

            @Override
            protected void onPreExecute() {


               	// This runs on the UI thread, and the list is emptied before any early exit, so a
               	// cancelled search leaves it empty.
               	m_lvwContribuintes._clearRecords();

                pgdialog = ProgressDialog.show(m_ctx, "Aguarde por Favor!", "Carregando Contribuintes ", true);


                String xpais = m_ctabPesqPais._getConteudo().Codigo;
                String xnumfiscal = m_txtContribuinte.getText().toString();
                String xnome = m_txtNomePesquisa.getText().toString();

                // A search needs at least 3 characters in the number or in the name. For example
                // "12" with "Jo" is cancelled, while "123" with an empty name runs.
                if (xnumfiscal.trim().length()<3)
                {
                    if (xnome.trim().length()<3) {
						m_lvwContribuintes._clearRecords();
                        pgdialog.dismiss();
                        cancel(true);
                        return;
                    }

                }


                if (xpais.trim().equals("PT"))
                {
					// For a PT final-consumer number with no name, the list stays empty. 999999990
					// is never used as a filter below.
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

                // Only one load runs at a time. The flag is cleared only in onPostExecute, and the
                // exits above return before it is set.
                if (m_isLoading) {
                    pgdialog.dismiss();
                    cancel(true);
                    return;
                }

                m_isLoading = true;

                sql = new StringBuilder();
                args = new ArrayList<String>();

                sql.append("Select distinct MovCliente.Pais as Pais,MovCliente.Contribuinte as Contribuinte, MovCliente.Morada as Morada,MovCliente.Local as Local ,MovCliente.Deferencia as Deferencia ,MovCliente.CodPostal as CodPost,");

                // Each row shows the name from the newest movement for the same country and
                // taxpayer.
                sql.append(" (Select mv.Descricao from MovCliente as mv Where mv.Pais=MovCliente.Pais and mv.Contribuinte=MovCliente.Contribuinte order by mv.Data desc Limit 1) as Descricao");

                sql.append(" From MovCliente");

                sql.append(" Where MovCliente.NumRegisto>0 ");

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
                // UNION drops rows that are the same in both halves. The second half adds its
                // arguments in the same order (country, number, name), which must keep matching
                // the placeholders.
                sql.append(" Union ");

                sql.append(" Select distinct Clientes.[Pais] as Pais,Clientes.[Contribuinte] as Contribuinte, Clientes.Morada as Morada,Clientes.Local as Local,Clientes.deferencia as Deferencia,Clientes.CodPost as CodPost,");

                // Clients with no movements under their code show their own Descricao.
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

                // The name filter repeats the CASE from the select list so that it tests the name
                // actually shown.
                if (xnome.trim().length() > 0) {
                    sql.append(" and ");
                    sql.append(" (Case (Select Count(NumRegisto) from MovCliente Where MovCliente.Codigo = Clientes.Codigo) ");
                    sql.append(" When 0 Then Clientes.Descricao ");
                    sql.append(" Else (Select Mv.Descricao from MovCliente as Mv  Where Mv.Pais = Clientes.Pais and Mv.Contribuinte = Clientes.Contribuinte Order By Mv.Data Desc Limit 1)");
                    sql.append(" End) Like ?");
                    args.add("%" + xnome.trim() + "%");
                }

                // The limit of 10 applies to the whole union. Reaching it (checked at conta == 10)
                // means there may be more matches.
                sql.append(" Order By Pais, Contribuinte Limit 10");


                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... params) {
                Cursor movcliente;

                try {
                    movcliente = m_dbe.Database().rawQuery(sql.toString(), Funcoes.stringarray_ArrayList2Array(args));

                    if (movcliente != null) {
                        while (movcliente.moveToNext()) {
                            // m_stopLoad ends the row loop early. Rows read before the stop stay
                            // in the list.
                            if (m_stopLoad) break;
                            conta++;

                            // Rows are added in the background without refreshing the list. The
                            // adapter is notified once in onPostExecute.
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

                if (conta == 10) {
                    // The ten-result warning is shown at most once while this activity instance
                    // exists.
                    if (m_msg10registos == false) {
                        Alert alerta = new Alert(m_ctx);
                        alerta.ShowInfoAlert("Aten\u00e7\u00e3o", "Foram apenas carregado 10 resultados na lista.\n" +
                                "Caso o que pretenda n\u00e3o esteja na lista, refine a pesquisa por favor!\n" +
                                "Esta mensagem n\u00e3o sera mais apresentada nesta sess\u00e3o de fecho deste documento.", "OK");
                        m_msg10registos = true;
                    }

                }



				m_isLoading = false;


                super.onPostExecute(result);
            }
        }

	/**
	 * Fills the first combo passed to execute with every distinct plate from MovCliente, in sorted
	 * order. Any further combos are ignored.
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
						params[0]._addItem(matricula, matricula);
					}
					cx.close();
				}

			} catch (Exception erro) {

			}
			return null;
		}
	}


	/**
	 * These flags are shared by all LoadContribuintes runs on this screen.
	 */
	boolean m_isLoading = false;
	boolean m_stopLoad = false;




}
