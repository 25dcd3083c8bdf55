package pt.elsif.avvendedor;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.os.AsyncTask;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Holds the open lines of one document for a client and a movement type. It loads them from the
 * company database in the background and notifies listeners when loading starts and when it
 * finishes.
 */
public class Doc implements Serializable
{
    // Trabalhar com a BD da empresa
    private DB_Empresa mDbe=null;

    // # Variáveis Globais
    private Doc thisInstance;
    private onLoadDocListener onLoadDoc=null;
    private onValoresActListener onValoresAct=null;
    /**
     * onLoadDoc receives false when a load starts and true after the totals have been
     * recalculated.
     */
    public interface onLoadDocListener
    {
        public void onLoadDoc(boolean complete);
    }
    public interface onValoresActListener
    {
        public void onValoresAct();
    }
    // Linhas
    private ArrayList<DocLinha> mlinhas=null;

    /**
     * Loads lines and their taxes off the UI thread. onPreExecute and onPostExecute run on the UI
     * thread, so listeners may touch views.
     */
    private class LoadDoc extends AsyncTask<Object, Void, Boolean>
    {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (thisInstance.onLoadDoc!=null){
                onLoadDoc.onLoadDoc(false);
            }
        }

        @Override
        protected Boolean doInBackground(Object... params)
        {
            // The arguments must be Context, String and Boolean, in that order. The casts sit
            // outside the try, so a missing or mistyped argument is not caught by the handlers
            // below.
            Context context=(Context)params[0];
            String doccomplete=(String)params[1];
            boolean fullLoad=(boolean)params[2];
            try
            {
                // Criar string sql
                String sql="";
                mDbe.open();
                // Faturação
                if (doccomplete.equals("F")){
                    // Only lines not yet closed (fechado='N') are loaded. Lines whose IvaTabela
                    // has no row in TabIva are dropped by the inner join. The left join with
                    // IfNull makes SAFT_Reason and SAFT_SerialNumber an empty string when no extra
                    // data exists.
                    sql="Select MovProduto.NumRegisto, MovProduto.Identifica, MovProduto.Codigo, MovProduto.Descricao, MovProduto.Terceiro, MovProduto.QuantNormal, MovProduto.Preco, MovProduto.PrecoAplicado, MovProduto.IvaTabela, MovProduto.IvaTaxa, TabIva.Incluido, TabIva.TaxaInerente, MovProduto.ValorIva, MovProduto.DescontoPer1, MovProduto.DescontoPer2, MovProduto.DescontoPer2, MovProduto.DescontoPer3, MovProduto.ValDesconto1, MovProduto.ValDesconto2, MovProduto.ValDesconto3, MovProduto.DescontoPerGeral, MovProduto.ValDescontoGeral, MovProduto.TotalDesconto, MovProduto.ValorIliq, MovProduto.PVPAplicado, MovProduto.Unidade, MovProduto.Vendedor, MovProduto.ProdDiversos, MovProduto.Localizacao, MovProduto.Promocao, MovProduto.IncidIRS, MovProduto.ValorIRS, MovProduto.TaxaIRS, MovProduto.Ref0, MovProduto.Ref1, MovProduto.RefDtValidade, MovProduto.FitoFarmaceutico_Aplicador, MovProduto.SelecFecha, MovProduto.DataDisposicao, MovProduto.IDEnc, MovProduto.IDLinhaEnc, MovProduto.OutUniCod, MovProduto.OutUniQuant, MovProduto.IdentificaProPrinc, MovProduto.CodigoBarras, MovProduto.ChaveDevolucao, MovProduto.TipoGuia, MovProduto.NumGuia, MovProduto.DataGuia, MovProduto.NumPontosTroca, MovProduto.ObsLinha, IfNull(MovProdutoOutrosDados.SAFT_Reason,'') as SAFT_Reason, IfNull(MovProdutoOutrosDados.SAFT_SerialNumber,'') as SAFT_SerialNumber " +
                            "From MovProduto Inner Join TabIva on TabIva.Codigo = MovProduto.IvaTabela " +
                            " Left Outer Join MovProdutoOutrosDados on MovProdutoOutrosDados.IdentificaMP = MovProduto.Identifica " +
                            " where MovProduto.terceiro=? And MovProduto.CliFor='C' and MovProduto.tipo=? and MovProduto.utilizador=? and MovProduto.fechado='N' order by MovProduto.numregisto ";
                }   // Encomenda
                else{
                    // The SAFT columns are selected as '' so the column lookups after the query
                    // work for both tables. Numero='' limits the result to order lines not yet
                    // given a number.
                    sql="Select MovEncLin.NumRegisto, MovEncLin.Identifica, MovEncLin.Codigo, MovEncLin.Descricao, MovEncLin.Terceiro, MovEncLin.QuantNormal, MovEncLin.Preco, MovEncLin.PrecoAplicado, MovEncLin.IvaTabela, MovEncLin.IvaTaxa, TabIva.Incluido, TabIva.TaxaInerente, MovEncLin.ValorIva, MovEncLin.DescontoPer1, MovEncLin.DescontoPer2, MovEncLin.DescontoPer2, MovEncLin.DescontoPer3, MovEncLin.ValDesconto1, MovEncLin.ValDesconto2, MovEncLin.ValDesconto3, MovEncLin.DescontoPerGeral, MovEncLin.ValDescontoGeral, MovEncLin.TotalDesconto, MovEncLin.ValorIliq, MovEncLin.PVPAplicado, MovEncLin.Unidade, MovEncLin.Vendedor, MovEncLin.ProdDiversos, MovEncLin.Localizacao, MovEncLin.Promocao, MovEncLin.IncidIRS, MovEncLin.ValorIRS, MovEncLin.TaxaIRS, MovEncLin.Ref0, MovEncLin.Ref1, MovEncLin.RefDtValidade, MovEncLin.IDEnc, MovEncLin.ObsLinha, '' as SAFT_Reason, '' as SAFT_SerialNumber " +
                            "From MovEncLin Inner Join TabIva on TabIva.Codigo = MovEncLin.IvaTabela " +
                            "where MovEncLin.terceiro=? And MovEncLin.CliFor='C' and MovEncLin.tipo=? and MovEncLin.utilizador=? and MovEncLin.Numero='' order by MovEncLin.numregisto ";
                }
                // Limpar dados
                mlinhas.clear();

                // Consultar BD
                Cursor cursor = mDbe.Database().rawQuery(sql,new String[]{Cliente.Codigo,TipoMov.Codigo,MainMod.config_ExportVendedores.UtilAssoc});
                // Lines are added in numregisto order, so mlinhas keeps the stored sequence.
                DocLinha ldl;
                while (cursor.moveToNext())
                {
                    ldl=new DocLinha();
                    // Produto
                    CTabProdutos prod=new CTabProdutos();
                    prod.Codigo=cursor.getString(cursor.getColumnIndex("Codigo"));
                    prod.Descricao=cursor.getString(cursor.getColumnIndex("Descricao"));
                    // This runs one product lookup per line on the worker thread. fullLoad is
                    // passed through unchanged.
                    prod.LoadDB(mDbe, prod.Codigo, fullLoad);
                    ldl.setProduto(prod);
                    ldl.setNumRegisto(cursor.getInt(cursor.getColumnIndex("NumRegisto")));
                    ldl.setIdentifica(cursor.getString(cursor.getColumnIndex("Identifica")));
                    // Every line shares the same Cliente object.
                    ldl.setCliente(Cliente);
                    ldl.setQuantNormal(cursor.getDouble(cursor.getColumnIndex("QuantNormal")),false);
                    ldl.setPreco_DR(cursor.getDouble(cursor.getColumnIndex("Preco")));
                    ldl.setPrecoAplicado(cursor.getDouble(cursor.getColumnIndex("PrecoAplicado")),false);
                    ldl.setIvaTab_Cod(cursor.getString(cursor.getColumnIndex("IvaTabela")));
                    ldl.setIvaTaxa_Tx(cursor.getDouble(cursor.getColumnIndex("IvaTaxa")));
                    ldl.setIvaInc_In(cursor.getInt(cursor.getColumnIndex("Incluido")));
                    ldl.setIvaVal(cursor.getDouble(cursor.getColumnIndex("ValorIva")));
                    ldl.setIvaTaxaInerente(cursor.getDouble(cursor.getColumnIndex("TaxaInerente")));
                    ldl.setDescPer1(cursor.getDouble(cursor.getColumnIndex("DescontoPer1")),false);
                    ldl.setDescPer2(cursor.getDouble(cursor.getColumnIndex("DescontoPer2")),false);
                    ldl.setDescPer3(cursor.getDouble(cursor.getColumnIndex("DescontoPer3")),false);
                    ldl.setDescVal1(cursor.getDouble(cursor.getColumnIndex("ValDesconto1")));
                    ldl.setDescVal2(cursor.getDouble(cursor.getColumnIndex("ValDesconto2")));
                    ldl.setDescVal3(cursor.getDouble(cursor.getColumnIndex("ValDesconto3")));
                    ldl.setDescPerGeral(cursor.getDouble(cursor.getColumnIndex("DescontoPerGeral")),false);
                    ldl.setDescValGeral(cursor.getDouble(cursor.getColumnIndex("ValDescontoGeral")));
                    ldl.setDescTotal(cursor.getDouble(cursor.getColumnIndex("TotalDesconto")));
                    ldl.setValorIliq(cursor.getDouble(cursor.getColumnIndex("ValorIliq")));
                    ldl.setPVPAplicado(cursor.getString(cursor.getColumnIndex("PVPAplicado")));
                    ldl.setUnidade(cursor.getString(cursor.getColumnIndex("Unidade")));
                    ldl.setVendedor(cursor.getString(cursor.getColumnIndex("Vendedor")));
                    ldl.setProdDiversos(cursor.getString(cursor.getColumnIndex("ProdDiversos")));
                    ldl.setLocalizacao(cursor.getString(cursor.getColumnIndex("Localizacao")));
                    ldl.setPromocao(cursor.getString(cursor.getColumnIndex("Promocao")));
                    ldl.setIRSIncid(cursor.getDouble(cursor.getColumnIndex("IncidIRS")));
                    ldl.setIRSVal(cursor.getDouble(cursor.getColumnIndex("ValorIRS")));
                    ldl.setIRSTaxa(cursor.getDouble(cursor.getColumnIndex("TaxaIRS")),false);
                    ldl.setRef0(cursor.getString(cursor.getColumnIndex("Ref0")));
                    ldl.setRef1(cursor.getString(cursor.getColumnIndex("Ref1")));
                    ldl.setRefDtValidade(cursor.getString(cursor.getColumnIndex("RefDtValidade")));
                    ldl.setIDEnc(cursor.getString(cursor.getColumnIndex("IDEnc")));
                    ldl.setObsLinha(cursor.getString(cursor.getColumnIndex("ObsLinha")));
                    ldl.setSAFT_SerialNumber(cursor.getString(cursor.getColumnIndex("SAFT_SerialNumber")));
                    ldl.setSAFT_Reason(cursor.getString(cursor.getColumnIndex("SAFT_Reason")));
                    // These columns exist only in the invoice query. In the order query
                    // getColumnIndex would not find them, so the else branch fills neutral values
                    // instead.
                    if (doccomplete.equals("F")) {
                        ldl.setFitoFarmaceutico_Aplicador(cursor.getString(cursor.getColumnIndex("FitoFarmaceutico_Aplicador")));
                        ldl.setSelecFecha(cursor.getString(cursor.getColumnIndex("SelecFecha")));
                        ldl.setDataDisposicao(cursor.getString(cursor.getColumnIndex("DataDisposicao")));
                        ldl.setIDLinhaEnc(cursor.getString(cursor.getColumnIndex("IDLinhaEnc")));
                        ldl.setOutUniCod(cursor.getString(cursor.getColumnIndex("OutUniCod")));
                        ldl.setOutUniQuant(cursor.getDouble(cursor.getColumnIndex("OutUniQuant")));
                        ldl.setIdentificaProPrinc(cursor.getString(cursor.getColumnIndex("IdentificaProPrinc")));
                        ldl.setCodigoBarras(cursor.getString(cursor.getColumnIndex("CodigoBarras")));
                        ldl.setChaveDevolucao(cursor.getString(cursor.getColumnIndex("ChaveDevolucao")));
                        ldl.setTipoGuia(cursor.getString(cursor.getColumnIndex("TipoGuia")));
                        ldl.setNumGuia(cursor.getString(cursor.getColumnIndex("NumGuia")));
                        ldl.setDataGuia(cursor.getString(cursor.getColumnIndex("DataGuia")));
                        ldl.setNumPontosTroca(cursor.getInt(cursor.getColumnIndex("NumPontosTroca")));
                    }
                    else {
                        ldl.setFitoFarmaceutico_Aplicador("");
                        ldl.setSelecFecha("");
                        ldl.setDataDisposicao("");
                        ldl.setIDLinhaEnc("");
                        ldl.setOutUniCod("");
                        ldl.setOutUniQuant(0);
                        ldl.setIdentificaProPrinc("");
                        ldl.setCodigoBarras("");
                        ldl.setChaveDevolucao("");
                        ldl.setTipoGuia("");
                        ldl.setNumGuia("");
                        ldl.setDataGuia("");
                        ldl.setNumPontosTroca(0);
                    }

                    // Adicionar
                    mlinhas.add(ldl);
                }
                // The tax query below matches rows against mlinhas, so it must run after the line
                // loop has finished.
                cursor.close();

                // Impostos
                // Faturação
                if (doccomplete.equals("F")){

                    // This uses the same filters as the line query, so taxes are read only for
                    // lines that can be in mlinhas.
                    sql="Select ImpostosMovProduto.Identifica, ImpostosMovProduto.CodigoImposto, ImpostosMovProduto.Imposto, ImpostosMovProduto.TabIVA, ImpostosMovProduto.TaxaIVA, ImpostosMovProduto.ValorIVA from ImpostosMovProduto Inner Join MovProduto on MovProduto.Identifica = ImpostosMovProduto.Identifica Where MovProduto.Terceiro=? and MovProduto.CliFor='C' and MovProduto.tipo=? and MovProduto.Utilizador=? and MovProduto.Fechado ='N' Order By ImpostosMovProduto.NumRegisto";
                }   // Encomenda
                else{
                    // This query has no Numero='' filter, so it can return taxes of numbered order
                    // lines. Those rows match no loaded Identifica and are ignored.
                    sql="Select ImpostosMovProduto.Identifica, ImpostosMovProduto.CodigoImposto, ImpostosMovProduto.Imposto, ImpostosMovProduto.TabIVA, ImpostosMovProduto.TaxaIVA, ImpostosMovProduto.ValorIVA from ImpostosMovProduto Inner Join MovEncLin on MovEncLin.Identifica = ImpostosMovProduto.Identifica Where MovEncLin.Terceiro=? and MovEncLin.CliFor='C' and MovEncLin.tipo=? and MovEncLin.Utilizador=?  Order By ImpostosMovProduto.NumRegisto";
                }
                // Consultar BD
                cursor=mDbe.Database().rawQuery(sql,new String[]{Cliente.Codigo,TipoMov.Codigo,MainMod.config_ExportVendedores.UtilAssoc});
                DocLinhaImposto docImp=null;
                // Each tax row is compared with every loaded line. With 50 lines and 100 tax rows
                // that is 5000 comparisons.
                while (cursor.moveToNext())
                {
                    // Procurar a linha associada
                    for (DocLinha lin : mlinhas)
                    {
                        // The loop does not stop at the first match. A tax row is attached to
                        // every line that shares its Identifica, and a row with no matching line
                        // is discarded.
                        if (lin.getIdentifica().equals(cursor.getString(cursor.getColumnIndex("Identifica"))))
                        {
                            // Criar objecto de impostos
                            docImp=new DocLinhaImposto();
                            docImp.CodigoImposto=cursor.getString(cursor.getColumnIndex("CodigoImposto"));
                            docImp.Imposto=cursor.getDouble(cursor.getColumnIndex("Imposto"));
                            docImp.IvaTab=cursor.getString(cursor.getColumnIndex("TabIVA"));
                            docImp.IvaVal=cursor.getDouble(cursor.getColumnIndex("ValorIVA"));
                            docImp.IvaTaxa=cursor.getDouble(cursor.getColumnIndex("TaxaIVA"));
                            // Adicionar imposto à linha respectiva
                            lin.getImpostos().add(docImp);
                        }
                    }
                }
                cursor.close();
            }// try
            catch (SQLException ex){ex.printStackTrace();}
            catch (Exception e){e.printStackTrace();}
            // The result is always null, and exceptions above are only printed. onPostExecute
            // therefore runs the same way after a failed or partial load.
            return null;
        }

        /**
         * The totals are recalculated before the listener hears true, so the listener sees values
         * that match the loaded lines.
         */
        @Override
        protected void onPostExecute(Boolean result)
        {
            super.onPostExecute(result);
            // Recalcular valores
            CalcValoresDoc();
            // Avisar listener
            if (thisInstance.onLoadDoc!=null){onLoadDoc.onLoadDoc(true);}
        }
    }


    // Tipo de Movimento
    private CTabTipoMov TipoMov=null;
    // Cliente
    private CTabClientes Cliente=null;
}
