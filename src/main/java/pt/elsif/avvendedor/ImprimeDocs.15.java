package pt.elsif.avvendedor;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

public class ImprimeDocs {

    private boolean segViaImpTalProdutos = false;
    private String m_tipo;
    private String m_numero;
    private String m_ano;
    private String m_fs_rec_tipo;
    private String m_fs_rec_numero;
    private String m_fs_rec_ano;
    private BluetoothPrinter zprinter;
    Context m_ctx;
    private ProgressDialog pgPrint;
    private DB_Empresa mDbe = null;

    private String m_modelodoc_R_F_E = "";

    private int m_via = 0;

    private String m_lastError = "";

    public interface onImprimiuListener {
        void onImprimiu(String lastError);
    }
    private onImprimiuListener onImprimiu = null;

    /**
     * Lets the AsyncTask inner classes reach the listener field; it is the same object as
     * ImprimeDocs.this.
     */
    ImprimeDocs thisInstance = this;

    private String getFaturaSQL() {

        String sql = "";
        // IfNull turns missing text into '' so the layout can read these columns without null
        // checks.
        sql += "Select IfNull(MovCliente.ATCUD,'') as ATCUD,  ifnull(MovCliente.QRCode,'') as QRCode, ifnull(MovCliente.NumDocAT,'') as NumDocAT, MovCliente.NumRegisto, MovCliente.DataSys, MovCliente.Codigo, MovCliente.Descricao, MovCliente.Deferencia, MovCliente.Morada, TabTipoMov.GuiaTransp, MovCliente.Local, MovCliente.CodPostal, v_TabPostal.Descricao as CodPostalDesc ";
        sql += ", MovCliente.Contribuinte, MovCliente.Entregou, MovCliente.Matricula, MovCliente.Data, MovCliente.Tipo, TabTipoMov.Descricao As TipoDesc , TabTipoMov.TipoMovClassifica, TabTipoMov.AutoFacturacao, MovCliente.Numero, MovCliente.Vendedor, IfNull(TabVendedor.Descricao,'') as VendedorDesc, MovCliente.TabIva1 , MovCliente.TabIva2 , MovCliente.TabIva3 , MovCliente.TabIva4 , MovCliente.TabIva5 , MovCliente.TabIva6 ";
        sql += ", IfNull(MovCliente.Atribuicoes,'') as Atribuicoes, MovCliente.Afecta,MovCliente.Observa, MovCliente.ATDoccodeID, MovCliente.Expedicao, IfNull(TabExpedicoes.Descricao,'') as ExpedicaoDesc,TabTipoMov.IvaCaixa, MovCliente.ValorIRS, MovCliente.TipoRetencao ";
        sql += " , DadosTransporte.Carga_Morada, DadosTransporte.Carga_CodPostal, DadosTransporte.Carga_Localidade, DadosTransporte.Data_Inicio, DadosTransporte.Hora_Inicio, DadosTransporte.Descarga_Morada, DadosTransporte.Descarga_CodPostal, DadosTransporte.Descarga_Localidade, DadosTransporte.Data_Fim, DadosTransporte.Hora_Fim ";
        sql += ", IfNull(MotivoIse1.Mencao,'') as TabIva1MotivoIse, IfNull(MotivoIse2.Mencao,'') as TabIva2MotivoIse, IfNull(MotivoIse3.Mencao,'') as TabIva3MotivoIse, IfNull(MotivoIse4.Mencao,'') as TabIva4MotivoIse, IfNull(MotivoIse5.Mencao,'') as TabIva5MotivoIse, IfNull(MotivoIse6.Mencao,'') as TabIva6MotivoIse ";
        // Dados para calculo de Iva
        sql += " , MovCliente.TaxIva1, MovCliente.TaxIva2, MovCliente.TaxIva3, MovCliente.TaxIva4, MovCliente.TaxIva5, MovCliente.TaxIva6, MovCliente.Valor1, MovCliente.Valor2, MovCliente.Valor3, MovCliente.Valor4, MovCliente.Valor5, MovCliente.Valor6, MovCliente.ValIva1, MovCliente.ValIva2, MovCliente.ValIva3, MovCliente.ValIva4, MovCliente.ValIva5, MovCliente.ValIva6, MovCliente.Desconto1, MovCliente.Desconto2, MovCliente.Desconto3, MovCliente.Desconto4, MovCliente.Desconto5, MovCliente.Desconto6, MovCliente.Valor, MovCliente.Iva, MovCliente.Desconto, MovCliente.TotalDoc ";
        sql += ", NotaCertificacao, TabTipoMov.AfectaCaixa, MovCliente.PagaComo, IfNull(PagaComo.Descricao,'') as PagaComoDesc " ;
        // One row per product line, with every header column repeated on each row.
        sql += ", MovProduto.Codigo as Produto, MovProduto.Descricao as ProdutoDesc, MovProduto.QuantNormal, MovProduto.PrecoAplicado, MovProduto.Preco, IfNull(MovProduto.GuiaRef,'') as GuiaRef, MovProduto.ObsLinha, MovProduto.TotalDesconto as TotDescPro, MovProduto.IvaTaxa, MovProduto.ValorIva as ValorIvaPro, MovProduto.ValorIliq, MovProduto.IvaTabela, IfNull(MovProduto.RestDataPedido,'') as DataPedido ";
        sql += ", MovProduto.DescontoPer1, MovProduto.DescontoPer2, MovProduto.DescontoPer3 ";
        sql += ", MovProduto.Ref0, MovProduto.Ref1, MovProduto.RefDtValidade ";
        sql += ", IfNull(MovProduto.RestNumeroPedido,'') as NumeroPedido, IfNull(MovProduto.RestHoraPedido,'') as HoraPedido, IfNull(ImpDocImpostosMovProduto.StringImprime,'') as OutrosImpLinha, MovProduto.Unidade ";
        // Other taxes minus their six VAT incidence amounts, summed over the document; e.g.
        // Imposto 10 with incidences 2 and 1 gives 7. With no tax rows the sum is null and becomes
        // 0.
        sql += ", IfNull((Select  Sum(IMTerc.Imposto - (IMTerc.IncidIVA1 + IMTerc.IncidIVA2 + IMTerc.IncidIVA3 + IMTerc.IncidIVA4+ IMTerc.IncidIVA5+ IMTerc.IncidIVA6)) from ImpostosMovTerceiro as IMTerc Where IMTerc.Tipo = MovCliente.Tipo and IMTerc.Numero = MovCliente.Numero and IMTerc.Ano = MovCliente.Ano ),0) as OutImpTotSIva ";

        sql += " From MovCliente ";
        // Inner joins: a document with no product lines, or whose postal code or type has no
        // match, returns no rows at all. Products are matched on Tipo, Numero and Data, not on
        // Ano.
        sql += " Inner Join MovProduto  on (MovProduto.Tipo = MovCliente.Tipo and MovProduto.Numero = MovCliente.Numero and MovProduto.Data = MovCliente.Data) ";
        sql += " Inner Join v_TabPostal  on v_TabPostal.Codigo = MovCliente.CodPostal ";
        sql += " Inner Join TabTipoMov  on TabTipoMov.Codigo = MovCliente.Tipo ";
        sql += " Left Outer Join TabVendedor  on TabVendedor.Codigo = MovCliente.Vendedor ";
        sql += " Left Outer Join PagaComo on PagaComo.Codigo = MovCliente.PagaComo ";
        sql += " Left Outer Join TabExpedicoes on TabExpedicoes.Codigo = MovCliente.Expedicao ";
        sql += " Left Outer Join DadosTransporte on DadosTransporte.Tipo = MovCliente.Tipo and DadosTransporte.Numero = MovCliente.Numero and DadosTransporte.Ano = MovCliente.Ano ";
        sql += " Left Outer Join TabMotivosIseIva as MotivoIse1 on MotivoIse1.Codigo = MovCliente.TabIva1MotivoIse ";
        sql += " Left Outer Join TabMotivosIseIva as MotivoIse2 on MotivoIse2.Codigo = MovCliente.TabIva2MotivoIse ";
        sql += " Left Outer Join TabMotivosIseIva as MotivoIse3 on MotivoIse3.Codigo = MovCliente.TabIva3MotivoIse ";
        sql += " Left Outer Join TabMotivosIseIva as MotivoIse4 on MotivoIse4.Codigo = MovCliente.TabIva4MotivoIse ";
        sql += " Left Outer Join TabMotivosIseIva as MotivoIse5 on MotivoIse5.Codigo = MovCliente.TabIva5MotivoIse ";
        sql += " Left Outer Join TabMotivosIseIva as MotivoIse6 on MotivoIse6.Codigo = MovCliente.TabIva6MotivoIse ";
        sql += " Left Outer Join ImpDocImpostosMovProduto on ImpDocImpostosMovProduto.Tipo = MovProduto.Tipo and ImpDocImpostosMovProduto.Numero = MovProduto.Numero and ImpDocImpostosMovProduto.Ano = MovProduto.Ano and ImpDocImpostosMovProduto.Identifica = MovProduto.Identifica ";
        sql += " Left Outer Join TabTipoMovSeriesAT on TabTipoMovSeriesAT.Tipo=MovCliente.Tipo and TabTipoMovSeriesAT.Ano=MovCliente.Ano ";
        // Parameters are bound in the order Tipo, Numero, Ano.
        sql += " Where MovCliente.Tipo=? and MovCliente.Numero=? and MovCliente.Ano=? ";
        // Keeps lines in the order they were recorded.
        sql += " Order By MovProduto.NumRegisto";
        return sql;
    }

    private String getReciboPagaComoSQL()
    {
        String sql = "";
        // One row per cash movement of the document; the inner join drops movements whose payment
        // method has no PagaComo row.
        sql += "Select PagaComo.Descricao, ValorTotal ";
        sql += " From MovCaixa ";
        sql += " Inner Join PagaComo on PagaComo.Codigo = MovCaixa.PagaComo ";
        sql += " Where MovCaixa.Tipo=? and MovCaixa.Numero=? and MovCaixa.Ano=? ";
        return sql;
    }

    private String getReciboSQL() {
        String sql = "";
        sql += "Select IfNull(MovCliente.ATCUD,'') as ATCUD,  ifnull(MovCliente.QRCode,'') as QRCode, ifnull(MovCliente.NumDocAT,'') as NumDocAT,  ";
        sql += " IfNull(MovCliente.RegistoServer,0) as RegistoServer, MovCliente.NumRegisto, MovCliente.Codigo, MovCliente.Descricao, MovCliente.Deferencia, MovCliente.Morada, MovCliente.Carga, MovCliente.Descarga, MovCliente.Local, MovCliente.CodPostal, v_TabPostal.Descricao as CodPostalDesc , MovCliente.Contribuinte, MovCliente.Data, MovCliente.Tipo, TabTipoMov.Descricao As TipoDesc , TabTipoMov.TipoMovClassifica, TabTipoMov.AutoFacturacao, TabTipoMov.IvaCaixa, TabTipoMov.TipoMovClassifica, MovCliente.Numero, MovCliente.DataSys, MovCliente.Observa, MovCliente.Vendedor, IfNull(TabVendedor.Descricao,'') as VendedorDesc ";
        sql += ", IfNull(MovCliente.Atribuicoes,'') as Atribuicoes ";
        sql += ", MovCliente.Valor, MovCliente.Iva, MovCliente.Desconto, MovCliente.TotalDoc, NotaCertificacao, MovCliente.Afecta, IfNull(PagaComo.Descricao,'') as PagaComoDesc ";
        sql += " From MovCliente ";
        // No product join here, so this gives at most one header row per document unless a join
        // finds several matches; a postal code missing from v_TabPostal returns none.
        sql += " Inner Join v_TabPostal  on v_TabPostal.Codigo = MovCliente.CodPostal ";
        sql += " Inner Join TabTipoMov  on TabTipoMov.Codigo = MovCliente.Tipo ";
        sql += " Left Outer Join TabVendedor  on TabVendedor.Codigo = MovCliente.Vendedor ";
        sql += " Left Outer Join PagaComo on PagaComo.Codigo = MovCliente.PagaComo ";
        sql += " Left Outer Join TabTipoMovSeriesAT on TabTipoMovSeriesAT.Tipo=MovCliente.Tipo and TabTipoMovSeriesAT.Ano=MovCliente.Ano ";
        sql += " Where MovCliente.Tipo=? and MovCliente.Numero=? and MovCliente.Ano=?";
        return sql;
    }

    /**
     * The cast to T is unchecked because T is erased, so any Throwable, checked ones included, is
     * thrown without being declared. The RuntimeException return type lets a caller write "throw
     * rethrow$(e)" so the compiler sees the branch end.
     */
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T { throw (T) thrown; }

    private class InitImpressao extends AsyncTask<Void, String, Void> {
        @Override
        protected void onPreExecute() {
            pgPrint.show();
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            pgPrint.setMessage(values[0]);
            super.onProgressUpdate(values);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // The background step only publishes the wait message; the printer is started in
            // onPostExecute, on the UI thread, once the dialog is shown.
            this.publishProgress("Aguarde por Favor!");
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            zprinter.InitPrinter();
        }
    }

    private class ImprimeClass extends AsyncTask<Void, String, Void> {

        //Imprimiu (true) => Indica se foi possivel Imprimir o documento!
        private boolean m_imprimiu = false;

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            try {
                // Any exception from dismiss is swallowed so the toast and the listener below
                // still run.
                pgPrint.dismiss();
            } catch (Exception e) {
            };

            if (!m_imprimiu)
            {
                Toast.makeText(m_ctx, "Não existem registos a imprimir!", Toast.LENGTH_SHORT).show();
            }

            // The listener is called whether or not anything printed, and gets the last error
            // text, which may be empty.
            if (thisInstance.onImprimiu != null) {
                thisInstance.onImprimiu.onImprimiu(m_lastError);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Only changes the message text; this task does not show the dialog itself.
            pgPrint.setMessage("Imprimindo!");
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // publishProgress calls from doInBackground arrive here on the UI thread, where the
            // dialog may be updated.
            pgPrint.setMessage(values[0]);
            super.onProgressUpdate(values);
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            try {

                CTabTipoMov mov = new CTabTipoMov();
                // Without an explicit company database the type is loaded through the context.
                if (mDbe == null) {
                    mov.LoadDB(m_ctx, m_tipo);
                } else {
                    mov.LoadDB(mDbe, m_tipo);
                }

                // A code matching none of the branches prints nothing, leaves m_imprimiu false and
                // ends in the "no records" toast.
                if (m_modelodoc_R_F_E.equals("R"))
                {
                    // m_via == 1 means print every copy set for the type. The loop leaves m_via at
                    // the last copy number, so a later run on this instance with Vias above 1
                    // takes the single-copy branch. If Vias is 0 nothing prints and the "no
                    // records" toast shows.
                    if (m_via==1) {
                        for (int i = 1; i <= mov.Vias; i++) {

                            m_via = i;
                            this.publishProgress("Imprimindo Recibo (" + i + ")");

                            // Only the Sunmi V2 model uses the 58mm layouts; every other printer
                            // model gets the 80mm ones.
                            if (zprinter.getPrinterModel() != BluetoothPrinter.modSunmiV2) {
                                // m_imprimiu keeps only the result of the last copy printed.
                                m_imprimiu = ImprimeRecibo80mm();
                            } else {
                                m_imprimiu = ImprimeRecibo58mm();
                            }
                            zprinter.ShowList(true, true);
                        }
                    }
                    else
                    {
                        this.publishProgress("Imprimindo Recibo");
                        if (zprinter.getPrinterModel() != BluetoothPrinter.modSunmiV2) {
                            m_imprimiu = ImprimeRecibo80mm();
                        } else {
                            m_imprimiu = ImprimeRecibo58mm();
                        }
                    }
                } else if (m_modelodoc_R_F_E.equals("F"))
                {
                    if (m_via==1) {
                        for (int i = 1; i <= mov.Vias; i++) {
                            m_via = i;

                            this.publishProgress("Imprimindo Doc. de Faturação (" + i + ")");
                            if (zprinter.getPrinterModel() != BluetoothPrinter.modSunmiV2) {
                                System.out.println("80mm");
                                m_imprimiu = ImprimeFatura80mm();
                            } else {
                                System.out.println("58mm");
                                m_imprimiu = ImprimeFatura58mm();
                            }
                            zprinter.ShowList(true, true);
                        }

                        //Vai ao Recibo
                        if (m_fs_rec_tipo.trim().length() + m_fs_rec_numero.trim().length() + m_fs_rec_ano.trim().length() > 0)
                        {
                            if (FuncoesVerba.QRCode_Check(m_ctx,m_fs_rec_tipo,m_fs_rec_numero,m_fs_rec_ano,false))
                            {
                                zprinter.ShowList(true, true);
                                // From here on m_tipo, m_numero and m_ano name the receipt, not
                                // the invoice, for the rest of this run and for this instance
                                // afterwards, including the ImpTaloesFecho call below.
                                ImprimeDocs.this.m_tipo = m_fs_rec_tipo;
                                ImprimeDocs.this.m_numero = m_fs_rec_numero;
                                ImprimeDocs.this.m_ano = m_fs_rec_ano;

                                // Reloaded for the receipt's own type so mov.Vias gives the
                                // receipt's copy count, which may differ from the invoice's.
                                if (mDbe == null) {
                                    mov.LoadDB(m_ctx, m_fs_rec_tipo);
                                } else {
                                    mov.LoadDB(mDbe, m_fs_rec_tipo);
                                }

                                for (int i = 1; i <= mov.Vias; i++) {
                                    m_via = i;
                                    this.publishProgress("Imprimindo Recibo (" + i + ")");
                                    if (zprinter.getPrinterModel() != BluetoothPrinter.modSunmiV2) {
                                        m_imprimiu = ImprimeRecibo80mm();
                                    } else {
                                        m_imprimiu = ImprimeRecibo58mm();
                                    }
                                    zprinter.ShowList(true, true);
                                }
                            }
                        }

                        ImpTaloesFecho();
                    }
                    else
                    {
                        this.publishProgress("Imprimindo Doc. de Faturação");
                        if (zprinter.getPrinterModel() != BluetoothPrinter.modSunmiV2) {
                            m_imprimiu = ImprimeFatura80mm();
                        } else {
                            m_imprimiu = ImprimeFatura58mm();
                        }

                        // In single-copy printing ImpTaloesFecho runs only when this flag is set;
                        // the all-copies branch always calls it.
                        if (segViaImpTalProdutos) {
                            ImpTaloesFecho();
                        }
                    }

                } else if (m_modelodoc_R_F_E.equals("E"))
                {
                    if (m_via==1) {
                        for (int i = 1; i <= mov.Vias; i++) {
                            m_via = i;

                            this.publishProgress("Imprimindo Encomenda (" + i + ")");
                            if (zprinter.getPrinterModel() != BluetoothPrinter.modSunmiV2) {
                                m_imprimiu = ImprimeEnc80mm();
                            } else {
                                m_imprimiu = ImprimeEnc58mm();
                            }
                            zprinter.ShowList(true, true);
                        }

                    }
                    else {
                        this.publishProgress("Imprimindo Encomenda");
                        if (zprinter.getPrinterModel() != BluetoothPrinter.modSunmiV2) {
                            m_imprimiu = ImprimeEnc80mm();
                        } else {
                            m_imprimiu = ImprimeEnc58mm();
                        }
                    }
                } else if (m_modelodoc_R_F_E.equals("EXT"))
                {
                    this.publishProgress("Imprimindo Extrato");
                    if (zprinter.getPrinterModel() != BluetoothPrinter.modSunmiV2) {
                        m_imprimiu = ImprimeExtrato80mm();
                    } else {
                        m_imprimiu = ImprimeExtrato58mm();
                    }

                } else if (m_modelodoc_R_F_E.equals("DIA"))
                {
                    this.publishProgress("Imprimindo Diário");
                    if (zprinter.getPrinterModel() != BluetoothPrinter.modSunmiV2) {
                        m_imprimiu = ImprimeDiario80mm();
                    } else {
                        m_imprimiu = ImprimeDiario58mm();
                    }

                } else if (m_modelodoc_R_F_E.equals("EXISTE"))
                {
                    this.publishProgress("Imprimindo Existências");
                    if (zprinter.getPrinterModel() != BluetoothPrinter.modSunmiV2) {
                        m_imprimiu = ImprimeExistencias80mm();
                    } else {
                        m_imprimiu = ImprimeExistencias58mm();
                    }

                } else if (m_modelodoc_R_F_E.equals("PRESTCONT"))
                {
                    this.publishProgress("Imprimindo Prestação de Contas");
                    if (zprinter.getPrinterModel() != BluetoothPrinter.modSunmiV2) {
                        m_imprimiu = ImprimePrestacaoContas80mm();
                    } else {
                        m_imprimiu = ImprimePrestacaoContas58mm();
                    }
                } else if (m_modelodoc_R_F_E.equals("ATR"))
                {
                    this.publishProgress("Imprimindo Relatórios de Transferências de Atribuições");
                    if (zprinter.getPrinterModel() != BluetoothPrinter.modSunmiV2) {
                        m_imprimiu = ImprimeRelAtrib80mm("");
                    } else {
                        m_imprimiu = ImprimeRelAtrib58mm("");
                    }
                } else if (m_modelodoc_R_F_E.equals("TESTEQRCODE"))
                {
                    this.publishProgress("Imprimindo Teste de Impressão QRCode");
                    // This test print uses the same routine whatever the printer model.
                    m_imprimiu = ImprimeTesteQRCode();
                }

                // Only reached when nothing above threw; on an exception the printer task is not
                // ended and m_imprimiu keeps its last value.
                zprinter.EndPrinterTask();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

    }

}
