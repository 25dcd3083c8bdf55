package pt.elsif.avvendedor;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.os.AsyncTask;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.UUID;

/**
 * This holds one sales document while it is being built: header totals, lines, IVA summary,
 * payments and transport. FechaDocDirecto writes it to the company database in a single
 * transaction and clears it afterwards.
 */
public class Doc implements Serializable {

    //Util
    //------------------------------------------------------------------------------------
    private CDadosTransporte dadosTransp;
    /**
     * When true, step 8 writes mCliRGPD to the client's RGPD column during the close.
     */
    private boolean mUpdateCliRGPD = false;

    private int mCliRGPD = 0;

    //Erro no client
    //------------------------------------------------------------------------------------
    public String LastErrorMsg = "";

    //Recibos de FS
    //------------------------------------------------------------------------------------
    private boolean ProcessaReciboFS = false;
    /**
     * These identify the receipt issued together with the document. The number and year are filled
     * in only after a successful receipt.
     */
    private String TipoReciboFS = "";
    private String NumeroReciboFS = "";
    private String AnoReciboFS = "";

    //Cabeçalho
    //------------------------------------------------------------------------------------
    private String Data = "";  //Data do movimento

    private double TotIliq = 0.0;      //Total ilíquido
    private double TotDesc = 0.0;      //Total dos descontos
    private double TotIva = 0.0;       //Total do iva
    private double TotIRS = 0.0;       //Total das retenções de IRS
    private double IncidIRS = 0.0;     //Incidencia das retenções de IRS
    private double TotDoc = 0.0;       //Total do documento

    /**
     * Amount handed over by the client, stored in MovCliente.Entregou as is.
     */
    private double Entregou = 0.0;             //Total entregue
    private double DescFinPer = 0.0;           //DF percentagem
    private double DescFinVal = 0.0;           //DF valor
    private double DescontoPP = 0.0;

    /**
     * Used as the document number only when the movement type allows editing the number.
     */
    private String NumFechar = "";            //Numero para fecho quando o tipo de movimento permite mexer no numero
    private String ModoExpedicao = "";
    /**
     * The activity code is taken from MainMod.CAEPrinc when the object is created.
     */
    private String CAE = MainMod.CAEPrinc;

    //Rodapé
    //------------------------------------------------------------------------------------
    private String Matricula = ""; // matricula da viatura usada para o documento
    private String ObservaExt = "";
    private String Observa = "";
    //Rodapé encomenda
    //---------------------------------
    private String Enc_ObservaInt = "";
    private String Enc_Tecnico = "";
    private String Enc_DataEntrega = "";
    private String Enc_HoraEntrega = "";
    //Desconto fim do doc
    private double mDescFinal_Perc = 0.0; //% de desconto no final do documento
    private double mDescFinal_Val = 0.0;  //valor de desconto no final do documento
    private double mDescFinal_TotDoc = 0.0; //valor total do doc para o desconto no final do documento

    //Recebimentos
    //-----------------------------------------------------------------------------
    private ArrayList<CTabFormasPagSelRec> PagaComo = null;  //recebimento do doc
    /**
     * Read only when ProcessaReciboFS is set. Its first entry's code goes into the receipt header,
     * and each entry becomes a cash row.
     */
    private ArrayList<CTabFormasPagSelRec> PagaComoRecFS = null; //recebimento dos recibos de FS

    //Morada de faturação do cliente (se for a morada principal
    //	ficar com o codigo = "", caso contrário codigo = "CodigoMorada" em CTabClientesMoradas.
    //-----------------------------------------------------------------------------
    private CTabClientesMoradas m_ClientesMorada_Fact = new CTabClientesMoradas();

    //Totais por iva
    //-----------------------------------------------------------------------------
    private ArrayList<DocIva> mResIva = null;

    //impostos por terceiros
    //-----------------------------------------------------------------------------
    private HashMap<String, DocImpostoMovTerceiro> mimpostos = null;
    //Linhas de produtos
    //-----------------------------------------------------------------------------
    private ArrayList<DocLinha> mlinhas = null;
    private CTabTipoMov TipoMov;
    private CTabClientes Cliente;

    /**
     * A blank value means no MB WAY payment is tied to the document.
     */
    private String m_MBWAY_transactionID = "";
    //codigo de morada de transporte; quando indicado (e diferente de "000") substitui o CodigoMorada gravado na conta corrente
    private String mCodigoMoradaTransporte = "";
    //------------------------------------------------------------------------------------------------------------
    //-------------------------------------------------------
    //FUNÇÕES INTERNAS AUXILIARES
    //-------------------------------------------------------
    //------------------------------------------------------------------------------------------------------------
    private class CloseDoc extends AsyncTask<Context, String, Boolean>
    {
        private String NumResult="";
        /**
         * Validates the document, then writes the header, transport, lines, taxes, cash and an
         * optional receipt in one transaction. It returns true only after everything succeeds. On
         * false, LastErrorMsg holds the reason and nothing written remains.
         */
        public boolean FechaDocDirecto (Context context, DB_Empresa empresa){
            try {
                // An empty date defaults to today, in the year-month-day form the checks below
                // rely on.
                if (Data.equals(""))
                    Data = Funcoes.string_getCurrentDateAMD();

                // o TipoMov do objecto tem de estar preenchido.
                if (TipoMov.Codigo.equals("")) {
                    LastErrorMsg = "O Tipo de Movimento não se encontra definido";
                    return false;
                }

                // o Cliente do objecto tem de estar preenchido.
                if (Cliente.Codigo.equals("")) {
                    LastErrorMsg = "O Cliente não se encontra definido";
                    return false;
                }

                // AfectaCaixa "NA" means the document moves no cash. In that case PagaComo is
                // replaced by one empty entry, so the PagaComo.get(0) calls when building the
                // header row still find an element.
                if (!TipoMov.AfectaCaixa.equals("NA"))
                {
                    // se tiver de ter pagamento verificar se existe pelo menos 1 forma; se só houver uma sem valor, atribui-lhe o total do doc
                    if (PagaComo.size() == 0) {
                        LastErrorMsg = "Não pode encerrar documentos sem indicar pelo menos uma forma de pagamento!";
                        return false;
                    }
                    else if (PagaComo.size() == 1){
                        CTabFormasPagSelRec t= PagaComo.get(0);
                        if (t.getValor()==0)
                            t.setValor(TotDoc);
                    }
                }
                else {
                    PagaComo = new ArrayList<CTabFormasPagSelRec>();
                    PagaComo.add(new CTabFormasPagSelRec("", 0.0));
                }

                // Remover do cliente os dados de IRS se o cliente não tiver retenção.
                if (Cliente.ClienteIRS == 0) {
                    Cliente.TipoRetencao = "";
                    Cliente.MotivoRetencao = "";
                }

                // Only module FC requires at least one line. Other modules may close with an empty
                // mlinhas.
                if (TipoMov.Modulo.equals("FC") && mlinhas.size() == 0) {
                    LastErrorMsg = "Não existem produtos lançados!";
                    return false;
                }

                // verificar se é possivel continuar com o tipo de movimento em função da sua modalidade e da data do movimento
                if (Data.compareTo("2017-01-01") <= 0) {
                    if ((TipoMov.TipoMovClassifica.equals("CM"))
                            || (TipoMov.TipoMovClassifica.equals("FO"))
                            || (TipoMov.TipoMovClassifica.equals("NE"))
                            || (TipoMov.TipoMovClassifica.equals("OU"))
                            || (TipoMov.TipoMovClassifica.equals("OR"))
                            || (TipoMov.TipoMovClassifica.equals("PF"))) {
                        LastErrorMsg = "O Tipo de movimento selecionado só pode ser movimentado até 31/12/2016!";
                        return false;
                    }
                } else if (Data.compareTo("2017-06-30") > 0) {
                    if (TipoMov.TipoMovClassifica.equals("DC")) {
                        LastErrorMsg = "Os documentos indicados como documentos de conferência só podem ser movimentados até 30/06/2017!";
                        return false;
                    }
                }

                // inicializações
                String Ano = Data.substring(0, 4);

                // obter as novas sequencias de numeração como forma de impedir a reutilização da numeração
                TipoMov.LoadDBForMov(empresa, TipoMov.Codigo, Data);

                String NumDoc;
                // When the type allows editing the number, the value typed into NumFechar is used
                // as is. That is why the existence check below is needed before writing anything.
                if (TipoMov.Mov_PodeMexerNumero)
                    NumDoc = NumFechar;
                else
                    NumDoc = TipoMov.Mov_ProxNumero;

                // The IVA-caixa parameters are loaded only for types with IVACaixa equal to 1.
                // Otherwise a default object is passed when computing IVACaixa_DataVenc.
                CTabParamGeral_IvaCaixa ivaCaixa = new CTabParamGeral_IvaCaixa();
                if (TipoMov.IVACaixa == 1)
                    ivaCaixa.LoadDB(empresa, Data);

                boolean result = false;
                try {
                    // obter um ID unico para este documento
                    String myID = UUID.randomUUID().toString();
                    // obter a lista de colunas da tabela MovProduto, para que a injecção de registos seja dinamica
                    Cursor cursor = empresa.Database().rawQuery("Select * from MovProduto Limit 0", null);
                    String[] MovProdutoColumns = cursor.getColumnNames();
                    cursor.close();

                    //-------------------------------------------------------------------------------------------------
                    // 1. verificar se o DOC já existe
                    //-------------------------------------------------------------------------------------------------
                    String TabelaBD;
                    // Orders (module EC) are checked against MovEnc and every other module against
                    // MovCliente. The check runs before any transaction is opened.
                    if (TipoMov.Modulo.equals("EC")) TabelaBD = "MovEnc"; else TabelaBD = "MovCliente";
                    cursor = empresa.Database().rawQuery("Select Count(NumRegisto) as Contagem from " + TabelaBD + " Where Tipo=? and Numero=? and Ano=?", new String[]{TipoMov.Codigo, NumDoc, Ano});
                    if (cursor.moveToFirst()) {
                        if (cursor.getInt(cursor.getColumnIndex("Contagem")) > 0) {
                            cursor.close();
                            LastErrorMsg = "O número indicado já existe para o Tipo / Ano indicados!";
                            return false;
                        }
                    }
                    cursor.close();

                    // obter a morada de transporte - Entre Data 1 - Carga Mercadoria - resumindo
                    //--------------------------------------------------------------------------
                    String moradaCarga = dadosTransp.Carga_Morada;
                    moradaCarga = moradaCarga + " - " + Funcoes.string_gData(dadosTransp.Data_Inicio).replace("/", "-") + " " + dadosTransp.Hora_Inicio;

                    // obter a morada de transporte - Entre Data 2 - Descarga Mercadoria - resumindo
                    //--------------------------------------------------------------------------------
                    String moradaDescarga = dadosTransp.Descarga_Morada;
                    // The date and time are appended to the unload address only when an end date
                    // is set.
                    if (dadosTransp.Data_Fim.trim().length() != 0)
                        moradaDescarga = moradaDescarga + " - " + Funcoes.string_gData(dadosTransp.Data_Fim).replace("/", "-") + " " + dadosTransp.Hora_Fim;

                    // data de vencimento e saldo do documento
                    //--------------------------------------------------------------------------------
                    GregorianCalendar myData = Funcoes.gregoriancalendar_GetCalendarFromDataAMD(Data);
                    // The due date is Data plus CondPag days, with any fraction of CondPag
                    // truncated by the int cast. For example, CondPag 30 gives a date thirty days
                    // after Data, and CondPag 0 gives Data itself.
                    String Vencimento = Funcoes.string_GetAMDFromCalendar(Funcoes.gregoriancalendar_DateAdd("d", (int) Cliente.CondPag, myData));
                    // SaldoDoc starts as the full total. Types whose AfectaCli is S+ or S- store a
                    // balance of zero instead. For example, with TotDoc 100 and AfectaCli S+,
                    // SaldoDoc is 0.
                    double Entregue = TotDoc;
                    if (TipoMov.AfectaCli.equals("S+"))
                        Entregue = 0.0;
                    else if (TipoMov.AfectaCli.equals("S-"))
                        Entregue = 0.0;

                    //-----------------------------------------------------------------------------------------
                    // Codigo de assinatura digital dos documentos
                    //-----------------------------------------------------------------------------------------
                    GregorianCalendar myCal = new GregorianCalendar();
                    publishProgress("Gerando Assinaturas");
                    // The signature hash is chained to Mov_UltHash, the previous document of the
                    // series. ActualizaUltMov in step 6b stores this hash as the new last one, so
                    // the two must stay paired and inside the same transaction.
                    String hash = FuncoesVerba.GeraHash(context, TipoMov.TipoMovClassifica, TipoMov.Codigo, NumDoc, Data, myCal, TotDoc, TotIRS, TipoMov.Mov_UltHash);
                    String notaCert = FuncoesVerba.GeraNotaCert(TipoMov, hash, "", "");

                    // versão ELSIF(Hashelsif)
                    String hashElsif = FuncoesVerba.GeraHashElsif(context, TipoMov.Codigo, NumDoc, notaCert, Cliente.Codigo, Cliente.Descricao,
                                                            Cliente.Contribuinte, Cliente.Morada, Cliente.Local, Cliente.CodPost, Cliente.Pais,
                                                            TipoMov.AfectaCli, TipoMov.Modulo, MainMod.config_ExportVendedores.UtilAssoc,
                                                            Matricula, moradaCarga, moradaDescarga, notaCert,
                                                            MainMod.Mov_AppVersion, mResIva.get(0).Codigo, mResIva.get(1).Codigo, mResIva.get(2).Codigo,
                                                            mResIva.get(3).Codigo, mResIva.get(4).Codigo, mResIva.get(5).Codigo,

                                                            mResIva.get(0).Taxa, mResIva.get(1).Taxa, mResIva.get(2).Taxa, mResIva.get(3).Taxa,
                                                            mResIva.get(4).Taxa, mResIva.get(5).Taxa,

                                                            mResIva.get(0).Incidencia, mResIva.get(1).Incidencia, mResIva.get(2).Incidencia,
                                                            mResIva.get(3).Incidencia, mResIva.get(4).Incidencia, mResIva.get(5).Incidencia,

                                                            mResIva.get(0).Desconto, mResIva.get(1).Desconto, mResIva.get(2).Desconto,
                                                            mResIva.get(3).Desconto, mResIva.get(4).Desconto, mResIva.get(5).Desconto,

                                                            mResIva.get(0).ValIva, mResIva.get(1).ValIva, mResIva.get(2).ValIva,
                                                            mResIva.get(3).ValIva, mResIva.get(4).ValIva, mResIva.get(5).ValIva, 0.0,

                                                            IncidIRS, TotIRS, DescFinPer, DescFinVal, DescontoPP, 0.0, 0.0, TotIliq,
                                                            TotIva, TotDesc, TotDoc);

                    //-----------------------------------------------------------------------------------------
                    //Gerar numDoc Fiscal e de ATCUD
                    //-----------------------------------------------------------------------------------------
                    String numdoc_at = FuncoesVerba.GetNumDocAT(TipoMov.TipoMovClassifica, TipoMov.Codigo, NumDoc, Data.substring(0, 4));
                    String ATCUD = FuncoesVerba.GetATCUD(empresa, TipoMov.Codigo, NumDoc, Data);

                    ContentValues values = new ContentValues();
                    if (!TipoMov.Modulo.equals("FC") && !TipoMov.Modulo.equals("CL")) {
                        //-----------------------------------------------------------------
                        // 2.1 MovEnc
                        //-----------------------------------------------------------------
                        if (TipoMov.Modulo.equals("EC")) {
                            values.put("IDEnc", myID);
                            values.put("CliFor", "C");
                            values.put("Codigo", Cliente.Codigo);
                            values.put("Descricao", Cliente.Descricao);
                            //sem morada alternativa
                            if (m_ClientesMorada_Fact.Codigo.trim().equals("")) {
                                values.put("Morada", Cliente.Morada);
                                values.put("Local", Cliente.Local);
                                values.put("CodPostal", Cliente.CodPost);
                                values.put("Deferencia", Cliente.Deferencia);
                                values.put("CodigoMorada", "000");
                            }
                            //Com Morada alternativa
                            else {
                                values.put("Morada", m_ClientesMorada_Fact.Morada);
                                values.put("Local", m_ClientesMorada_Fact.Local);
                                values.put("CodPostal", m_ClientesMorada_Fact.CodPost);
                                values.put("Deferencia", m_ClientesMorada_Fact.Deferencia);
                                values.put("CodigoMorada", m_ClientesMorada_Fact.Codigo);
                            }
                            values.put("Contribuinte", Cliente.Contribuinte);
                            values.put("Pais", Cliente.Pais);
                            values.put("Tipo", TipoMov.Codigo);
                            values.put("Numero", NumDoc);
                            values.put("Ano", Ano);
                            values.put("Data", Data);
                            values.put("Valor", TotIliq);
                            values.put("Desconto", TotDesc);
                            values.put("Iva", TotIva);
                            values.put("TotalDoc", TotDoc);
                            values.put("TabIva1", mResIva.get(0).Codigo);
                            values.put("TaxIva1", mResIva.get(0).Taxa);
                            values.put("TabIva1MotivoIse", mResIva.get(0).MotivoIse);
                            values.put("Valor1", mResIva.get(0).Incidencia);
                            values.put("Desconto1", mResIva.get(0).Desconto);
                            values.put("ValIva1", mResIva.get(0).ValIva);
                            values.put("TabIva2", mResIva.get(1).Codigo);
                            values.put("TaxIva2", mResIva.get(1).Taxa);
                            values.put("TabIva2MotivoIse", mResIva.get(1).MotivoIse);
                            values.put("Valor2", mResIva.get(1).Incidencia);
                            values.put("Desconto2", mResIva.get(1).Desconto);
                            values.put("ValIva2", mResIva.get(1).ValIva);
                            values.put("TabIva3", mResIva.get(2).Codigo);
                            values.put("TaxIva3", mResIva.get(2).Taxa);
                            values.put("TabIva3MotivoIse", mResIva.get(2).MotivoIse);
                            values.put("Valor3", mResIva.get(2).Incidencia);
                            values.put("Desconto3", mResIva.get(2).Desconto);
                            values.put("ValIva3", mResIva.get(2).ValIva);
                            values.put("TabIva4", mResIva.get(3).Codigo);
                            values.put("TaxIva4", mResIva.get(3).Taxa);
                            values.put("TabIva4MotivoIse", mResIva.get(3).MotivoIse);
                            values.put("Valor4", mResIva.get(3).Incidencia);
                            values.put("Desconto4", mResIva.get(3).Desconto);
                            values.put("ValIva4", mResIva.get(3).ValIva);
                            values.put("TabIva5", mResIva.get(4).Codigo);
                            values.put("TaxIva5", mResIva.get(4).Taxa);
                            values.put("TabIva5MotivoIse", mResIva.get(4).MotivoIse);
                            values.put("Valor5", mResIva.get(4).Incidencia);
                            values.put("Desconto5", mResIva.get(4).Desconto);
                            values.put("ValIva5", mResIva.get(4).ValIva);
                            values.put("TabIva6", mResIva.get(5).Codigo);
                            values.put("TaxIva6", mResIva.get(5).Taxa);
                            values.put("TabIva6MotivoIse", mResIva.get(5).MotivoIse);
                            values.put("Valor6", mResIva.get(5).Incidencia);
                            values.put("Desconto6", mResIva.get(5).Desconto);
                            values.put("ValIva6", mResIva.get(5).ValIva);
                            values.put("Observa", Observa);
                            values.put("ObservaInt", Enc_ObservaInt);//encomenda
                            values.put("Cambio", MainMod.config_ParamGeral.CambioDef);

                            values.put("ValCambio", 1.0);
                            // Retention type and reason are stored only when there is some IRS
                            // incidence or value. Otherwise both are written empty, whatever the
                            // client holds.
                            if ((IncidIRS == 0.0) & (TotIRS == 0.0)) {
                                values.put("TipoRetencao", "");
                                values.put("MotivoRetencao", "");
                            } else {
                                values.put("TipoRetencao", Cliente.TipoRetencao);
                                values.put("MotivoRetencao", Cliente.MotivoRetencao);
                            }
                            //IRS
                            values.put("IncidIRS", IncidIRS);
                            values.put("ValorIRS", TotIRS);
                            //encomenda
                            values.put("Expedicao", ModoExpedicao);
                            values.put("Hash", hash);
                            values.put("HashControl", 1);
                            values.put("NotaCertificacao", notaCert);
                            values.put("VersaoApp", MainMod.config_Actualiza.Versao);
                            //fixo a zero
                            values.put("CtrlTFS", 0);
                            values.put("Estado", "N");
                            values.put("Estado_DataSys", Funcoes.string_getCalendarDate(myCal, "yyyy-MM-dd HH:mm:ss"));
                            values.put("Estado_Utilizador", MainMod.config_ExportVendedores.UtilAssoc);
                            values.put("Estado_Motivo", "");
                            values.put("HoraPedido", Funcoes.string_getCalendarDate(myCal, "HH:mm"));
                            values.put("DataPrevEntrega", Enc_DataEntrega);
                            values.put("HoraPrevEntrega", Enc_HoraEntrega);
                            values.put("PagaComo", PagaComo.get(0).getCodigo());
                            values.put("DataSys", Funcoes.string_getCalendarDate(myCal, "yyyy-MM-dd HH:mm:ss"));
                            values.put("Utilizador", MainMod.config_ExportVendedores.UtilAssoc);
                            values.put("Telefone", Cliente.Telefone);
                            values.put("Telemovel", Cliente.Telemovel);
                            values.put("Entregar", 0.0);
                            values.put("Tecnico", Enc_Tecnico);
                            values.put("ATDocCodeID", "");
                            values.put("AT_Enviou", 0);
                            values.put("Vendedor", Cliente.Vendedor);
                            values.put("Exportou", (String) null);
                            values.put("PodeMandarCozinha", 0);
                            values.put("Hash_Elsif", hashElsif);
                            values.put("Modulo", TipoMov.Modulo);
                            values.put("CustomerID", (String) null);
                            //IVA
                            values.put("Saft_IvaIseRegiao", MainMod.config_ParamGeral.Saft_IvaIseRegiao);
                            values.put("CAE", CAE);
                            values.put("TipoMovClassifica", TipoMov.TipoMovClassifica);
                            //QR_Code
                            values.put("QRCode", "");
                            //Numero do documento AT que não é saft
                            values.put("NumDocAt",numdoc_at);
                            values.put("ATCUD",ATCUD);

                            // For orders the transaction is opened only after all header values
                            // are built, so the checks above need no rollback.
                            empresa.Database().beginTransaction();
                            publishProgress("Registo no histórico de encomendas");
                            empresa.Database().insertOrThrow("MovEnc", null, values);
                        }
                    } else {//-----------------------------------------------------------------
                        // 2.1 MovCliente
                        //-----------------------------------------------------------------
                        // Insert valores
                        //---------------------------------------------------------------------------------------------------------------------------------------------
                        values = new ContentValues();
                        values.put("Codigo", Cliente.Codigo);
                        values.put("Descricao", Cliente.Descricao);
                        //Morada
                        if (m_ClientesMorada_Fact.Codigo.trim().equals("")) {
                            values.put("Morada", Cliente.Morada);
                            values.put("Local", Cliente.Local);
                            values.put("CodPostal", Cliente.CodPost);
                            values.put("Deferencia", Cliente.Deferencia);
                            values.put("CodigoMorada", "000");
                        }
                        //Morada Alt
                        else {
                            values.put("Morada", m_ClientesMorada_Fact.Morada);
                            values.put("Local", m_ClientesMorada_Fact.Local);
                            values.put("CodPostal", m_ClientesMorada_Fact.CodPost);
                            values.put("Deferencia", m_ClientesMorada_Fact.Deferencia);
                            values.put("CodigoMorada", m_ClientesMorada_Fact.Codigo);
                        }
                        // se foi indicada uma morada de transporte, é essa que fica gravada
                        if (mCodigoMoradaTransporte.trim().length() > 0) {
                            if (!mCodigoMoradaTransporte.equals("000")) {
                                values.remove("CodigoMorada");
                                values.put("CodigoMorada", mCodigoMoradaTransporte);
                            }
                        }
                        values.put("Contribuinte", Cliente.Contribuinte);
                        values.put("Data", Data);
                        values.put("Tipo", TipoMov.Codigo);
                        values.put("Numero", NumDoc);
                        values.put("Ano", Ano);
                        values.put("Vendedor", MainMod.config_ExportVendedores.Vendedor);
                        values.put("CondPag", Cliente.CondPag);
                        values.put("DataVenc", Vencimento);
                        values.put("DescFinPer", DescFinPer);
                        values.put("DescFinVal", DescFinVal);
                        values.put("Valor", TotIliq);
                        values.put("Iva", TotIva);
                        values.put("TotalDoc", TotDoc);
                        values.put("SaldoDoc", Entregue * 1.0);
                        values.put("Entregou", Entregou);
                        values.put("Afecta", TipoMov.AfectaCli);
                        values.put("Modulo", TipoMov.Modulo);
                        values.put("PagaComo", PagaComo.get(0).getCodigo());
                        values.put("Valor1", mResIva.get(0).Incidencia);
                        values.put("Valor2", mResIva.get(1).Incidencia);
                        values.put("Valor3", mResIva.get(2).Incidencia);
                        values.put("Valor4", mResIva.get(3).Incidencia);
                        values.put("Valor5", mResIva.get(4).Incidencia);
                        values.put("Valor6", mResIva.get(5).Incidencia);
                        values.put("Desconto1", mResIva.get(0).Desconto);
                        values.put("Desconto2", mResIva.get(1).Desconto);
                        values.put("Desconto3", mResIva.get(2).Desconto);
                        values.put("Desconto4", mResIva.get(3).Desconto);
                        values.put("Desconto5", mResIva.get(4).Desconto);
                        values.put("Desconto6", mResIva.get(5).Desconto);
                        values.put("ValIva1", mResIva.get(0).ValIva);
                        values.put("ValIva2", mResIva.get(1).ValIva);
                        values.put("ValIva3", mResIva.get(2).ValIva);
                        values.put("ValIva4", mResIva.get(3).ValIva);
                        values.put("ValIva5", mResIva.get(4).ValIva);
                        values.put("ValIva6", mResIva.get(5).ValIva);
                        values.put("TaxIva1", mResIva.get(0).Taxa);
                        values.put("TaxIva2", mResIva.get(1).Taxa);
                        values.put("TaxIva3", mResIva.get(2).Taxa);
                        values.put("TaxIva4", mResIva.get(3).Taxa);
                        values.put("TaxIva5", mResIva.get(4).Taxa);
                        values.put("TaxIva6", mResIva.get(5).Taxa);
                        values.put("Tabiva1", mResIva.get(0).Codigo);
                        values.put("Tabiva2", mResIva.get(1).Codigo);
                        values.put("Tabiva3", mResIva.get(2).Codigo);
                        values.put("Tabiva4", mResIva.get(3).Codigo);
                        values.put("Tabiva5", mResIva.get(4).Codigo);
                        values.put("Tabiva6", mResIva.get(5).Codigo);
                        values.put("ObservaExt", ObservaExt);
                        values.put("Observa", Observa);
                        values.put("Cambio", MainMod.config_ParamGeral.CambioDef);
                        values.put("ValCambio", 1.0);
                        values.put("Utilizador", MainMod.config_ExportVendedores.UtilAssoc);
                        values.put("DataSys", Funcoes.string_getCalendarDate(myCal, "yyyy-MM-dd HH:mm:ss"));
                        values.put("Desconto", TotDesc);
                        values.put("Carga", moradaCarga);
                        values.put("Descarga", moradaDescarga);
                        values.put("Portes", 0.0);
                        values.put("DataVencComb", "");
                        values.put("ObsVencComb", "");
                        values.put("Matricula", Matricula);
                        values.put("IncidIRS", IncidIRS);
                        values.put("ValorIRS", TotIRS);
                        //Caixa
                        values.put("Caixa", MainMod.config_UtilConfGeral.Caixa);
                        values.put("IvaIntra1", mResIva.get(0).ValIntra);
                        values.put("IvaIntra2", mResIva.get(1).ValIntra);
                        values.put("IvaIntra3", mResIva.get(2).ValIntra);
                        values.put("IvaIntra4", mResIva.get(3).ValIntra);
                        values.put("IvaIntra5", mResIva.get(4).ValIntra);
                        values.put("IvaIntra6", mResIva.get(5).ValIntra);
                        values.put("Expedicao", ModoExpedicao);
                        values.put("Pais", Cliente.Pais);
                        values.put("DescontoPP", DescontoPP);
                        values.put("DescontoFinanceiroPerc", 0.0);
                        values.put("DescontoFinanceiro", 0.0);
                        values.put("Hash", hash);
                        values.put("HashControl", 1);
                        values.put("NotaCertificacao", notaCert);
                        values.put("VersaoApp", MainMod.config_Actualiza.Versao);
                        values.put("Hash_Elsif", hashElsif);
                        values.put("ValorVencComb", 0.0);
                        values.put("NumeroRecuperado", "");
                        values.put("CustomerID", (String) null);
                        values.put("SerieRecuperado", "");
                        values.put("Exportou", 0);
                        values.put("TabIva1MotivoIse", mResIva.get(0).MotivoIse);
                        values.put("TabIva2MotivoIse", mResIva.get(1).MotivoIse);
                        values.put("TabIva3MotivoIse", mResIva.get(2).MotivoIse);
                        values.put("TabIva4MotivoIse", mResIva.get(3).MotivoIse);
                        values.put("TabIva5MotivoIse", mResIva.get(4).MotivoIse);
                        values.put("TabIva6MotivoIse", mResIva.get(5).MotivoIse);
                        values.put("EnviouAT", 0);
                        values.put("RetornoAT", 0);
                        values.put("SujeitoPassivo", Cliente.SujeitoPassivo);
                        values.put("Atribuicoes", "");
                        values.put("AT_Enviou", 0);
                        values.put("AT_RetError", 0);
                        values.put("AT_RetMsg", "");
                        values.put("FormCaption", "AVVendedor - Faturação de clientes");

                        // retenção
                        if ((IncidIRS != 0.0) || (TotIRS != 0.0)) {
                            values.put("TipoRetencao", Cliente.TipoRetencao);
                            values.put("MotivoRetencao", Cliente.MotivoRetencao);
                        } else {
                            values.put("TipoRetencao", "");
                            values.put("MotivoRetencao", "");
                        }

                        values.put("ATDocCodeID", "");
                        values.put("CAE", CAE);
                        values.put("ModeloFact", "");
                        values.put("ModeloFactDocID", "");
                        values.put("Saft_IvaIseRegiao", MainMod.config_ParamGeral.Saft_IvaIseRegiao);
                        values.put("IVACaixa_DataVenc", FuncoesVerba.IvaCaixa_DataVenc(ivaCaixa, TipoMov, Data));
                        values.put("CtrlTFS", 0);
                        values.put("Estado", "N");
                        values.put("Estado_DataSys", Funcoes.string_getCalendarDate(myCal, "yyyy-MM-dd HH:mm:ss"));
                        values.put("Estado_Utilizador", MainMod.config_ExportVendedores.UtilAssoc);
                        values.put("Estado_Motivo", "");
                        values.put("ReferenciaMB", FuncoesVerba.GetReferenciaMultibanco(NumDoc, TotDoc, Ano));
                        values.put("DataPrint", "");
                        values.put("TotalDocPrint", 0.0);
                        values.put("TipoMovClassifica", TipoMov.TipoMovClassifica);
                        values.put("SAFT_MovementComments", "");
                        values.put("QRCode", "");
                        values.put("NumDocAt",numdoc_at);
                        values.put("ATCUD",ATCUD);

                        // Opening the transaction before applying the end-of-document discount
                        // means any changes that call makes are rolled back if a later step fails.
                        empresa.Database().beginTransaction();
                        // aplicar o desconto no final do documento, se existir
                        if ((mDescFinal_Perc + mDescFinal_Val + mDescFinal_TotDoc) > 0) {
                            DescontoGeralDocAberto(null, empresa, mDescFinal_Perc, mDescFinal_Val, mDescFinal_TotDoc);
                        }

                        publishProgress("Registo na conta corrente do cliente");
                        empresa.Database().insertOrThrow("MovCliente", null, values);
                    }

                    //-------------------------------------------------------------------------------------------------
                    // 3. Dados de transporte
                    //-------------------------------------------------------------------------------------------------
                    ContentValues valuesTransp = new ContentValues();
                    valuesTransp.put("Tipo", TipoMov.Codigo);
                    valuesTransp.put("Numero", NumDoc);
                    valuesTransp.put("Ano", Ano);
                    valuesTransp.put("Terceiro", Cliente.Codigo);
                    valuesTransp.put("CliFor", "C");
                    valuesTransp.put("Data_Inicio", dadosTransp.Data_Inicio);
                    valuesTransp.put("Hora_Inicio", dadosTransp.Hora_Inicio);
                    valuesTransp.put("Data_Fim", dadosTransp.Data_Fim);
                    valuesTransp.put("Hora_Fim", dadosTransp.Hora_Fim);
                    valuesTransp.put("Data_Recepcao", dadosTransp.Data_Recepcao);
                    valuesTransp.put("Data_Entrega", dadosTransp.Data_Entrega);
                    valuesTransp.put("Carga_EntregaID", dadosTransp.Carga_EntregaID);
                    valuesTransp.put("Carga_ArmazemDescricao", dadosTransp.Carga_ArmazemDescricao);
                    valuesTransp.put("Carga_Localizacao", dadosTransp.Carga_Localizacao);
                    valuesTransp.put("Carga_CodPostal", dadosTransp.Carga_CodPostal);
                    valuesTransp.put("Carga_Rua", dadosTransp.Carga_Rua);
                    // The police number is cut to at most 10 characters before it is stored.
                    valuesTransp.put("Carga_Policia", Funcoes.Mid(dadosTransp.Carga_Policia, 0, 10));
                    valuesTransp.put("Carga_Morada", dadosTransp.Carga_Morada);
                    valuesTransp.put("Carga_Localidade", dadosTransp.Carga_Localidade);
                    valuesTransp.put("Carga_Distrito", dadosTransp.Carga_Distrito);
                    valuesTransp.put("Carga_Pais", dadosTransp.Carga_Pais);
                    valuesTransp.put("Descarga_EntregaID", dadosTransp.Descarga_EntregaID);
                    valuesTransp.put("Descarga_ArmazemDescricao", dadosTransp.Descarga_ArmazemDescricao);
                    valuesTransp.put("Descarga_Localizacao", dadosTransp.Descarga_Localizacao);
                    valuesTransp.put("Descarga_CodPostal", dadosTransp.Descarga_CodPostal);
                    valuesTransp.put("Descarga_Rua", dadosTransp.Descarga_Rua);
                    valuesTransp.put("Descarga_Policia", Funcoes.Mid(dadosTransp.Descarga_Policia, 0, 10));
                    valuesTransp.put("Descarga_Morada", dadosTransp.Descarga_Morada);
                    valuesTransp.put("Descarga_Localidade", dadosTransp.Descarga_Localidade);
                    valuesTransp.put("Descarga_Distrito", dadosTransp.Descarga_Distrito);
                    valuesTransp.put("Descarga_Pais", dadosTransp.Descarga_Pais);
                    // notas de crédito e de conta corrente são a débito, os restantes a crédito
                    if (TipoMov.TipoMovClassifica.equals("NC") || TipoMov.TipoMovClassifica.equals("CC"))
                        valuesTransp.put("SAFT_Afecta", "D");
                    else
                        valuesTransp.put("SAFT_Afecta", "C");
                    publishProgress("Registo dos Dados de Transporte");
                    empresa.Database().insertOrThrow("DadosTransporte", null, valuesTransp);

                    //-------------------------------------------------------------------------------------------------
                    // 4. marcar as linhas a fechar
                    //-------------------------------------------------------------------------------------------------
                    ContentValues valuesFecha = new ContentValues();
                    valuesFecha.put("Numero", NumDoc);
                    valuesFecha.put("Data", Data);
                    valuesFecha.put("Ano", Ano);
                    publishProgress("Marcando linhas a fechar");
                    // For non-order modules this closes only this user's open, unnumbered lines
                    // for this client and type that have SelecFecha=1. They receive the new
                    // number, date and year, and Fechado becomes "S".
                    if (!TipoMov.Modulo.equals("EC")) {
                        valuesFecha.put("Fechado", "S");
                        empresa.Database().update("MovProduto", valuesFecha,
                                "Terceiro=? and CliFor='C' and Tipo=? and Utilizador=? and Fechado='N' and Numero='' and SelecFecha=1",
                                new String[]{Cliente.Codigo, TipoMov.Codigo, MainMod.config_ExportVendedores.UtilAssoc});

                        ContentValues valuesAtrib = new ContentValues();
                        // These calls take the new number and year, so they must follow the update
                        // that stamps the lines with that number.
                        String ListaAtrib = FuncoesVerba.GetListaAtribuicoes(empresa, TipoMov.Codigo, NumDoc, Ano);
                        String ListaAtribNova = FuncoesVerba.GetListaAtribuicoesNova(empresa, TipoMov.Codigo, NumDoc, Ano);
                        int NumAtribuicoes = FuncoesVerba.ContaListaAtribuicoes(empresa, TipoMov.Codigo, NumDoc, Ano);
                        valuesAtrib.put("Atribuicoes", ListaAtribNova);
                        empresa.Database().update("MovCliente", valuesAtrib, "Tipo=? and Numero=? and Ano=?",
                                new String[]{TipoMov.Codigo, NumDoc, Ano});

                        // com uma única atribuição e sem afectar o saldo, abater o valor ao documento de origem
                        if (NumAtribuicoes == 1 && !TipoMov.AfectaCli.startsWith("S")) {
                            double ValorAtrib = TotDoc;
                            // ListaAtrib is read by fixed positions. The type is at 0 with length
                            // 3, the year at 4 with length 4, and the number at 9 with length 8.
                            // For a layout like TTT?YYYY?NNNNNNNN, that yields TTT, YYYY and
                            // NNNNNNNN.
                            String TipoOrig = Funcoes.Mid(ListaAtrib, 0, 3);
                            String NumOrig = Funcoes.Mid(ListaAtrib, 9, 8);
                            String AnoOrig = Funcoes.Mid(ListaAtrib, 4, 4);
                            CTabTipoMov TipoMovOrig = new CTabTipoMov();
                            TipoMovOrig.LoadDB(empresa, TipoOrig);
                            if (!TipoMovOrig.AfectaCli.startsWith("S")) {
                                ContentValues valuesAtribui = new ContentValues();
                                valuesAtribui.put("Tipo0", TipoMov.Codigo);
                                valuesAtribui.put("Ano0", Ano);
                                valuesAtribui.put("Num0", NumDoc);
                                valuesAtribui.put("Data0", Data);
                                valuesAtribui.put("Tipo1", TipoOrig);
                                valuesAtribui.put("Ano1", AnoOrig);
                                valuesAtribui.put("Num1", NumOrig);
                                valuesAtribui.put("Data1", "");
                                valuesAtribui.put("Avalor", ValorAtrib);
                                valuesAtribui.put("CliFor", "C");
                                valuesAtribui.put("Terceiro", Cliente.Codigo);
                                valuesAtribui.put("Utilizador", MainMod.config_ExportVendedores.UtilAssoc);
                                valuesAtribui.put("DataSys", Funcoes.string_getCalendarDate(myCal, "yyyy-MM-dd HH:mm:ss"));
                                valuesAtribui.put("DocManual", 0);
                                valuesAtribui.put("Identifica", "");
                                valuesAtribui.put("Estado", "N");
                                valuesAtribui.put("Estado_DataSys", Funcoes.string_getCalendarDate(myCal, "yyyy-MM-dd HH:mm:ss"));
                                valuesAtribui.put("Estado_Utilizador", MainMod.config_ExportVendedores.UtilAssoc);
                                empresa.Database().insertOrThrow("Atribui", null, valuesAtribui);
                                // The origin's open balance drops by the whole document total. For
                                // example, an origin SaldoDoc of 150 with TotDoc 40 becomes 110.
                                empresa.Database().execSQL("Update MovCliente Set SaldoDoc=SaldoDoc-? Where Tipo=? and Numero=? and Ano=?",
                                        new Object[]{ValorAtrib, TipoOrig, NumOrig, AnoOrig});
                            }
                        }
                    } else {
                        // For orders, unnumbered lines in MovEncLin are linked to the header
                        // through the same UUID written as IDEnc, together with the number and
                        // year.
                        valuesFecha.put("IDEnc", myID);
                        empresa.Database().update("MovEncLin", valuesFecha,
                                "Terceiro=? and CliFor='C' and Tipo=? and Utilizador=? and Numero='' ",
                                new String[]{Cliente.Codigo, TipoMov.Codigo, MainMod.config_ExportVendedores.UtilAssoc});
                    }

                    // atualizar as linhas do documento
                    for (int i = 0; i < mlinhas.size(); i++) {
                        DocLinha linha = mlinhas.get(i);
                        // When the type is the configured order type, every line in mlinhas is
                        // processed. Otherwise only lines whose SelecFecha is "1" are processed.
                        if (TipoMov.Codigo.equals(MainMod.config_ExportVendedores.Encomenda) || linha.getSelecFecha().equals("1")) {
                            ContentValues valuesLinha = new ContentValues();
                            // Totals, IRS and IVA on the line are rewritten only when a general
                            // discount applies. In that case those values change with the
                            // discount.
                            if (linha.getDescPerGeral() != 0.0 || linha.getDescValGeral() != 0.0) {
                                valuesLinha.put("TotalDesconto", linha.getDescTotal());
                                valuesLinha.put("DescontoPerGeral", linha.getDescPerGeral());
                                valuesLinha.put("ValDescontoGeral", linha.getDescValGeral());
                                valuesLinha.put("IncidIRS", linha.getIRSIncid());
                                valuesLinha.put("ValorIRS", linha.getIRSVal());
                                valuesLinha.put("ValorIva", linha.getIvaVal());
                            }
                            if (TipoMov.GuiaTransp == 1) {
                                // The guide order number comes from the position in mlinhas,
                                // zero-padded to 8. Index 0 becomes "00000001". Skipped unselected
                                // lines leave gaps in the sequence.
                                valuesLinha.put("NumOrdemGuias", Funcoes.string_Zerar(String.valueOf(i + 1), 8));
                            }
                            // An update with an empty ContentValues throws in Android SQLite, so
                            // the update is skipped when there is nothing to change.
                            if (valuesLinha.size() > 0) {
                                empresa.Database().update("MovProduto", valuesLinha, "NumRegisto=?",
                                        new String[]{String.valueOf(linha.getNumRegisto())});
                            }
                            if (mlinhas.get(i).getImpostos().size() > 0) {
                                ContentValues valuesImp = new ContentValues();
                                valuesImp.put("Numero", NumDoc);
                                valuesImp.put("Ano", Ano);
                                empresa.Database().update("ImpostosMovProduto", valuesImp, "Identifica=?",
                                        new String[]{linha.getIdentifica()});
                            }
                            ContentValues valuesOutros = new ContentValues();
                            valuesOutros.put("Tipo", TipoMov.Codigo);
                            valuesOutros.put("Numero", NumDoc);
                            valuesOutros.put("Ano", Ano);
                            empresa.Database().update("MovProdutoOutrosDados", valuesOutros, "IdentificaMP=?",
                                    new String[]{linha.getIdentifica()});
                        }
                    }

                    // impostos por terceiros (completar sempre até 6 taxas de iva)
                    for (DocImpostoMovTerceiro terceiro : mimpostos.values()) {
                        ArrayList<DocIva> ivas = new ArrayList<>();
                        ivas.addAll(terceiro.Ivas.values());
                        while (ivas.size() < 6) {
                            ivas.add(new DocIva());
                        }
                        ContentValues valuesImpTerc = new ContentValues();
                        valuesImpTerc.put("Tipo", TipoMov.Codigo);
                        valuesImpTerc.put("Numero", NumDoc);
                        valuesImpTerc.put("Ano", Ano);
                        valuesImpTerc.put("CliFor", "C");
                        valuesImpTerc.put("Terceiro", Cliente.Codigo);
                        valuesImpTerc.put("CodigoImposto", terceiro.CodigoImposto);
                        valuesImpTerc.put("Incidencia", terceiro.Incidencia);
                        valuesImpTerc.put("Imposto", terceiro.Imposto);
                        valuesImpTerc.put("ValorIVA", terceiro.ValorIva);
                        valuesImpTerc.put("Utilizador", MainMod.config_ExportVendedores.UtilAssoc);
                        valuesImpTerc.put("DataSys", Funcoes.string_getCalendarDate(myCal, "yyyy-MM-dd HH:mm:ss"));
                        valuesImpTerc.put("TabIVA1", ivas.get(0).Codigo);
                        valuesImpTerc.put("TabIVA2", ivas.get(1).Codigo);
                        valuesImpTerc.put("TabIVA3", ivas.get(2).Codigo);
                        valuesImpTerc.put("TabIVA4", ivas.get(3).Codigo);
                        valuesImpTerc.put("TabIVA5", ivas.get(4).Codigo);
                        valuesImpTerc.put("TabIVA6", ivas.get(5).Codigo);
                        valuesImpTerc.put("TaxaIVA1", ivas.get(0).Taxa);
                        valuesImpTerc.put("TaxaIVA2", ivas.get(1).Taxa);
                        valuesImpTerc.put("TaxaIVA3", ivas.get(2).Taxa);
                        valuesImpTerc.put("TaxaIVA4", ivas.get(3).Taxa);
                        valuesImpTerc.put("TaxaIVA5", ivas.get(4).Taxa);
                        valuesImpTerc.put("TaxaIVA6", ivas.get(5).Taxa);
                        valuesImpTerc.put("IncidIVA1", ivas.get(0).Incidencia);
                        valuesImpTerc.put("IncidIVA2", ivas.get(1).Incidencia);
                        valuesImpTerc.put("IncidIVA3", ivas.get(2).Incidencia);
                        valuesImpTerc.put("IncidIVA4", ivas.get(3).Incidencia);
                        valuesImpTerc.put("IncidIVA5", ivas.get(4).Incidencia);
                        valuesImpTerc.put("IncidIVA6", ivas.get(5).Incidencia);
                        valuesImpTerc.put("ValIVA1", ivas.get(0).ValIva);
                        valuesImpTerc.put("ValIVA2", ivas.get(1).ValIva);
                        valuesImpTerc.put("ValIVA3", ivas.get(2).ValIva);
                        valuesImpTerc.put("ValIVA4", ivas.get(3).ValIva);
                        valuesImpTerc.put("ValIVA5", ivas.get(4).ValIva);
                        valuesImpTerc.put("ValIVA6", ivas.get(5).ValIva);
                        valuesImpTerc.put("Estado", "N");
                        valuesImpTerc.put("Estado_DataSys", Funcoes.string_getCalendarDate(myCal, "yyyy-MM-dd HH:mm:ss"));
                        valuesImpTerc.put("Estado_Utilizador", MainMod.config_ExportVendedores.UtilAssoc);
                        valuesImpTerc.put("Estado_Motivo", "");
                        empresa.Database().insertOrThrow("ImpostosMovTerceiro", null, valuesImpTerc);
                    }

                    //-------------------------------------------------------------------------------------------------
                    // 5. Reflexão em caixa
                    //-------------------------------------------------------------------------------------------------
                    if (!TipoMov.AfectaCaixa.equals("NA")) {
                        // One cash row is written per payment form, using that form's own value.
                        // The per-rate columns are all zero, and only ValorTotal carries the
                        // amount.
                        publishProgress("Reflexão em Caixa");
                        for (int i = 0; i < PagaComo.size(); i++) {
                            CTabFormasPagSelRec rec = PagaComo.get(i);
                            ContentValues valuesCaixa = new ContentValues();
                            valuesCaixa.put("Caixa", MainMod.config_UtilConfGeral.Caixa);
                            valuesCaixa.put("Data", Data);
                            valuesCaixa.put("Tipo", TipoMov.Codigo);
                            valuesCaixa.put("Numero", NumDoc);
                            valuesCaixa.put("Ano", Ano);
                            valuesCaixa.put("PagaComo", rec.getCodigo());
                            valuesCaixa.put("Cambio", MainMod.config_ParamGeral.CambioDef);
                            valuesCaixa.put("Observa", "");
                            valuesCaixa.put("Valor1", 0.0);
                            valuesCaixa.put("Valor2", 0.0);
                            valuesCaixa.put("Valor3", 0.0);
                            valuesCaixa.put("Valor4", 0.0);
                            valuesCaixa.put("Valor5", 0.0);
                            valuesCaixa.put("Valor6", 0.0);
                            valuesCaixa.put("Desconto1", 0.0);
                            valuesCaixa.put("Desconto2", 0.0);
                            valuesCaixa.put("Desconto3", 0.0);
                            valuesCaixa.put("Desconto4", 0.0);
                            valuesCaixa.put("Desconto5", 0.0);
                            valuesCaixa.put("Desconto6", 0.0);
                            valuesCaixa.put("ValIva1", 0.0);
                            valuesCaixa.put("ValIva2", 0.0);
                            valuesCaixa.put("ValIva3", 0.0);
                            valuesCaixa.put("ValIva4", 0.0);
                            valuesCaixa.put("ValIva5", 0.0);
                            valuesCaixa.put("ValIva6", 0.0);
                            valuesCaixa.put("TaxIva1", 0.0);
                            valuesCaixa.put("TaxIva2", 0.0);
                            valuesCaixa.put("TaxIva3", 0.0);
                            valuesCaixa.put("TaxIva4", 0.0);
                            valuesCaixa.put("TaxIva5", 0.0);
                            valuesCaixa.put("TaxIva6", 0.0);
                            valuesCaixa.put("Afecta", TipoMov.AfectaCaixa);
                            valuesCaixa.put("ValorTotal", rec.getValor());
                            valuesCaixa.put("Utilizador", MainMod.config_ExportVendedores.UtilAssoc);
                            valuesCaixa.put("DataSys", Funcoes.string_getCalendarDate(myCal, "yyyy-MM-dd HH:mm:ss"));
                            valuesCaixa.put("Tabiva1", "");
                            valuesCaixa.put("Tabiva2", "");
                            valuesCaixa.put("Tabiva3", "");
                            valuesCaixa.put("Tabiva4", "");
                            valuesCaixa.put("Tabiva5", "");
                            valuesCaixa.put("Tabiva6", "");
                            valuesCaixa.put("ValCambio", 1.0);
                            valuesCaixa.put("NomeEntidade", Cliente.Descricao);
                            valuesCaixa.put("IvaIntra1", 0.0);
                            valuesCaixa.put("IvaIntra2", 0.0);
                            valuesCaixa.put("IvaIntra3", 0.0);
                            valuesCaixa.put("IvaIntra4", 0.0);
                            valuesCaixa.put("IvaIntra5", 0.0);
                            valuesCaixa.put("IvaIntra6", 0.0);
                            valuesCaixa.put("Hora", Funcoes.string_getCalendarDate(myCal, "HH:mm"));
                            valuesCaixa.put("Exportou", 0);
                            valuesCaixa.put("HoraSys", Funcoes.string_getCalendarDate(myCal, "HH:mm:ss"));
                            valuesCaixa.put("Estado", "N");
                            valuesCaixa.put("Estado_DataSys", Funcoes.string_getCalendarDate(myCal, "yyyy-MM-dd HH:mm:ss"));
                            valuesCaixa.put("Estado_Utilizador", MainMod.config_ExportVendedores.UtilAssoc);
                            valuesCaixa.put("Estado_Motivo", "");
                            empresa.Database().insertOrThrow("MovCaixa", null, valuesCaixa);
                        }
                    }

                    //-------------------------------------------------------------------------------------------------
                    // 6. Histórico de guias (copia das linhas com todas as colunas exceto NumRegisto)
                    //-------------------------------------------------------------------------------------------------
                    if (TipoMov.GuiaTransp == 1) {
                        StringBuilder colunas = new StringBuilder();
                        for (int i = 0; i < MovProdutoColumns.length; i++) {
                            // NumRegisto is excluded so the history table assigns its own key. The
                            // comparison ignores case, so "NUMREGISTO" is excluded as well.
                            if (!MovProdutoColumns[i].toLowerCase().equals("numregisto")) {
                                if (colunas.length() > 0) {
                                    colunas.append(", ");
                                }
                                colunas.append(MovProdutoColumns[i]);
                            }
                        }
                        // The same column list is used for both the insert and the select, so
                        // values land in matching columns by position.
                        String sqlGuias = "Insert Into HistoricoGuias (" + colunas.toString() + ")\n Select " + colunas.toString()
                                + " from MovProduto Where Tipo=? and Numero=? and Ano=?";
                        empresa.Database().execSQL(sqlGuias, new String[]{TipoMov.Codigo, NumDoc, Ano});
                    }

                    // This records the new number and hash as the last of the series for this type
                    // and year. It runs after every insert of the document, so a rollback also
                    // undoes it and the next close sees the previous values.
                    CTabTipoMov.ActualizaUltMov(empresa, TipoMov.Codigo, Ano, hash, Data, NumDoc);
                    // Cleared here so these fields describe a receipt only when step 7 actually
                    // issues one in this close.
                    NumeroReciboFS = "";
                    AnoReciboFS = "";

                    // numero usado no pagamento MB WAY e na referencia MB
                    String NumPagamento = NumDoc;

                    //-------------------------------------------------------------------------------------------------
                    // 7. Recibo da FS
                    //-------------------------------------------------------------------------------------------------
                    if (ProcessaReciboFS) {
                        CTabTipoMov TipoMovRec = new CTabTipoMov();
                        // The receipt type has its own numbering and hash chain, loaded for the
                        // same date as the document.
                        TipoMovRec.LoadDBForMov(empresa, TipoReciboFS, Data);
                        String NumRec = TipoMovRec.Mov_ProxNumero;
                        CTabClientes CliRec = new CTabClientes();
                        CliRec = getCliente();
                        try {
                            cursor = empresa.Database().rawQuery("Select Count(NumRegisto) as Contagem from MovCliente Where Tipo=? and Numero=? and Ano=?",
                                    new String[]{TipoMovRec.Codigo, NumRec, Ano});
                            if (cursor.moveToFirst()) {
                                if (cursor.getInt(cursor.getColumnIndex("Contagem")) > 0) {
                                    cursor.close();
                                    LastErrorMsg = "O número indicado já existe para o Tipo / Ano indicados!";
                                    // Returning here happens inside the open transaction. The
                                    // finally block then ends it without setTransactionSuccessful,
                                    // so the invoice rows already inserted above are rolled back
                                    // along with the receipt.
                                    return false;
                                }
                            }
                            cursor.close();

                            String numdoc_atRec = FuncoesVerba.GetNumDocAT(TipoMovRec.TipoMovClassifica, TipoMovRec.Codigo, NumRec, Data.substring(0, 4));
                            String ATCUDRec = FuncoesVerba.GetATCUD(empresa, TipoMovRec.Codigo, NumRec, Data.substring(0, 4));
                            // The receipt hash chains to the last hash of the receipt type, not
                            // the document's. It uses the document total with zero IRS.
                            String hashRec = FuncoesVerba.GeraHash(context, TipoMovRec.TipoMovClassifica, TipoMovRec.Codigo, NumRec, Data, myCal, TotDoc, 0.0, TipoMovRec.Mov_UltHash);
                            String notaCertRec = FuncoesVerba.GeraNotaCert(TipoMovRec, hashRec, "", "");
                            String hashElsifRec = FuncoesVerba.GeraHashElsif(context, TipoMovRec.Codigo, NumRec, notaCertRec, CliRec.Codigo, CliRec.Descricao,
                                    CliRec.Contribuinte, CliRec.Morada, CliRec.Local, CliRec.CodPost, CliRec.Pais,
                                    TipoMovRec.AfectaCli, TipoMovRec.Modulo, MainMod.config_ExportVendedores.UtilAssoc,
                                    Matricula, moradaCarga, moradaDescarga, notaCertRec,
                                    MainMod.Mov_AppVersion, "", "", "", "", "", "",
                                    0.0, 0.0, 0.0, 0.0, 0.0, 0.0,
                                    0.0, 0.0, 0.0, 0.0, 0.0, 0.0,
                                    0.0, 0.0, 0.0, 0.0, 0.0, 0.0,
                                    0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0,
                                    0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, TotDoc,
                                    0.0, 0.0, TotDoc);

                            ContentValues valuesRec = new ContentValues();
                            valuesRec.put("Codigo", CliRec.Codigo);
                            valuesRec.put("Descricao", CliRec.Descricao);
                            valuesRec.put("Morada", CliRec.Morada);
                            valuesRec.put("Local", CliRec.Local);
                            valuesRec.put("CodPostal", CliRec.CodPost);
                            valuesRec.put("Deferencia", CliRec.Deferencia);
                            valuesRec.put("Contribuinte", CliRec.Contribuinte);
                            valuesRec.put("Data", Data);
                            valuesRec.put("Tipo", TipoMovRec.Codigo);
                            valuesRec.put("Numero", NumRec);
                            valuesRec.put("Ano", Ano);
                            valuesRec.put("Vendedor", MainMod.config_ExportVendedores.Vendedor);
                            valuesRec.put("CondPag", CliRec.CondPag);
                            valuesRec.put("DataVenc", Vencimento);
                            valuesRec.put("DescFinPer", 0);
                            valuesRec.put("DescFinVal", 0);
                            valuesRec.put("Valor", TotDoc);
                            valuesRec.put("Iva", 0);
                            valuesRec.put("TotalDoc", TotDoc);
                            // The receipt row's SaldoDoc receives the same Entregue value computed
                            // for the document.
                            valuesRec.put("SaldoDoc", Entregue);
                            valuesRec.put("Entregou", 0);
                            valuesRec.put("Afecta", TipoMovRec.AfectaCli);
                            valuesRec.put("Modulo", TipoMovRec.Modulo);
                            // Only the first receipt payment form's code goes into the receipt
                            // header, so PagaComoRecFS must hold at least one entry when
                            // ProcessaReciboFS is set.
                            valuesRec.put("PagaComo", PagaComoRecFS.get(0).getCodigo());
                            valuesRec.put("Valor1", 0);
                            valuesRec.put("Valor2", 0);
                            valuesRec.put("Valor3", 0);
                            valuesRec.put("Valor4", 0);
                            valuesRec.put("Valor5", 0);
                            valuesRec.put("Valor6", 0);
                            valuesRec.put("Desconto1", 0);
                            valuesRec.put("Desconto2", 0);
                            valuesRec.put("Desconto3", 0);
                            valuesRec.put("Desconto4", 0);
                            valuesRec.put("Desconto5", 0);
                            valuesRec.put("Desconto6", 0);
                            valuesRec.put("ValIva1", 0);
                            valuesRec.put("ValIva2", 0);
                            valuesRec.put("ValIva3", 0);
                            valuesRec.put("ValIva4", 0);
                            valuesRec.put("ValIva5", 0);
                            valuesRec.put("ValIva6", 0);
                            valuesRec.put("TaxIva1", 0);
                            valuesRec.put("TaxIva2", 0);
                            valuesRec.put("TaxIva3", 0);
                            valuesRec.put("TaxIva4", 0);
                            valuesRec.put("TaxIva5", 0);
                            valuesRec.put("TaxIva6", 0);
                            valuesRec.put("Tabiva1", "");
                            valuesRec.put("Tabiva2", "");
                            valuesRec.put("Tabiva3", "");
                            valuesRec.put("Tabiva4", "");
                            valuesRec.put("Tabiva5", "");
                            valuesRec.put("Tabiva6", "");
                            valuesRec.put("ObservaExt", ObservaExt);
                            valuesRec.put("Observa", "");
                            valuesRec.put("Cambio", MainMod.config_ParamGeral.CambioDef);
                            valuesRec.put("ValCambio", 1.0);
                            valuesRec.put("Utilizador", MainMod.config_ExportVendedores.UtilAssoc);
                            valuesRec.put("DataSys", Funcoes.string_getCalendarDate(myCal, "yyyy-MM-dd HH:mm:ss"));
                            valuesRec.put("Desconto", 0);
                            valuesRec.put("Carga", moradaCarga);
                            valuesRec.put("Descarga", moradaDescarga);
                            valuesRec.put("Portes", 0.0);
                            valuesRec.put("DataVencComb", "");
                            valuesRec.put("ObsVencComb", "");
                            valuesRec.put("Matricula", Matricula);
                            valuesRec.put("IncidIRS", 0);
                            valuesRec.put("ValorIRS", 0);
                            valuesRec.put("Caixa", MainMod.config_UtilConfGeral.Caixa);
                            valuesRec.put("IvaIntra1", 0);
                            valuesRec.put("IvaIntra2", 0);
                            valuesRec.put("IvaIntra3", 0);
                            valuesRec.put("IvaIntra4", 0);
                            valuesRec.put("IvaIntra5", 0);
                            valuesRec.put("IvaIntra6", 0);
                            valuesRec.put("CodigoMorada", "000");
                            valuesRec.put("Expedicao", ModoExpedicao);
                            valuesRec.put("Pais", CliRec.Pais);
                            valuesRec.put("DescontoPP", 0);
                            valuesRec.put("DescontoFinanceiroPerc", 0.0);
                            valuesRec.put("DescontoFinanceiro", 0.0);
                            valuesRec.put("Hash", hashRec);
                            valuesRec.put("HashControl", 1);
                            valuesRec.put("NotaCertificacao", notaCertRec);
                            valuesRec.put("VersaoApp", MainMod.config_Actualiza.Versao);
                            valuesRec.put("Hash_Elsif", hashElsifRec);
                            valuesRec.put("ValorVencComb", 0.0);
                            valuesRec.put("NumeroRecuperado", "");
                            valuesRec.put("CustomerID", (String) null);
                            valuesRec.put("SerieRecuperado", "");
                            valuesRec.put("Exportou", 0);
                            valuesRec.put("TabIva1MotivoIse", "");
                            valuesRec.put("TabIva2MotivoIse", "");
                            valuesRec.put("TabIva3MotivoIse", "");
                            valuesRec.put("TabIva4MotivoIse", "");
                            valuesRec.put("TabIva5MotivoIse", "");
                            valuesRec.put("TabIva6MotivoIse", "");
                            valuesRec.put("EnviouAT", 0);
                            valuesRec.put("RetornoAT", 0);
                            valuesRec.put("SujeitoPassivo", CliRec.SujeitoPassivo);
                            // The receipt's attribution list holds the document's fiscal number.
                            valuesRec.put("Atribuicoes", "" + numdoc_at);
                            valuesRec.put("AT_Enviou", 0);
                            valuesRec.put("AT_RetError", 0);
                            valuesRec.put("AT_RetMsg", "");
                            valuesRec.put("FormCaption", "AVVendedor - Emissao de Recibos");
                            valuesRec.put("TipoRetencao", "");
                            valuesRec.put("MotivoRetencao", "");
                            valuesRec.put("ATDocCodeID", "");
                            valuesRec.put("CAE", MainMod.CAEPrinc);
                            valuesRec.put("ModeloFact", "");
                            valuesRec.put("ModeloFactDocID", "");
                            valuesRec.put("Saft_IvaIseRegiao", MainMod.config_ParamGeral.Saft_IvaIseRegiao);
                            valuesRec.put("IVACaixa_DataVenc", "");
                            valuesRec.put("CtrlTFS", 0);
                            valuesRec.put("Estado", "N");
                            valuesRec.put("Estado_DataSys", Funcoes.string_getCalendarDate(myCal, "yyyy-MM-dd HH:mm:ss"));
                            valuesRec.put("Estado_Utilizador", MainMod.config_ExportVendedores.UtilAssoc);
                            valuesRec.put("Estado_Motivo", "");
                            valuesRec.put("ReferenciaMB", FuncoesVerba.GetReferenciaMultibanco(NumRec, TotDoc, Data.substring(0, 4)));
                            // Types with Recibo equal to 1 are stored as already printed, with
                            // Data and the full total. All others keep these fields empty.
                            if (TipoMovRec.Recibo != 1) {
                                valuesRec.put("DataPrint", "");
                                valuesRec.put("TotalDocPrint", 0.0);
                            } else {
                                valuesRec.put("DataPrint", Data);
                                valuesRec.put("TotalDocPrint", TotDoc);
                            }
                            valuesRec.put("QRCode", "");
                            valuesRec.put("NumDocAt", numdoc_atRec);
                            valuesRec.put("ATCUD", ATCUDRec);
                            valuesRec.put("TipoMovClassifica", TipoMovRec.TipoMovClassifica);
                            empresa.Database().insertOrThrow("MovCliente", null, valuesRec);

                            // atribuição do recibo ao documento
                            double ValorRec = TotDoc;
                            ContentValues valuesAtribRec = new ContentValues();
                            valuesAtribRec.put("Tipo0", TipoMovRec.Codigo);
                            valuesAtribRec.put("Ano0", Ano);
                            valuesAtribRec.put("Num0", NumRec);
                            valuesAtribRec.put("Data0", Data);
                            valuesAtribRec.put("Tipo1", TipoMov.Codigo);
                            valuesAtribRec.put("Ano1", Ano);
                            valuesAtribRec.put("Num1", NumDoc);
                            valuesAtribRec.put("Data1", Data);
                            valuesAtribRec.put("Avalor", ValorRec);
                            valuesAtribRec.put("CliFor", "C");
                            valuesAtribRec.put("Terceiro", CliRec.Codigo);
                            valuesAtribRec.put("Utilizador", MainMod.config_ExportVendedores.UtilAssoc);
                            valuesAtribRec.put("DataSys", Funcoes.string_getCalendarDate(myCal, "yyyy-MM-dd HH:mm:ss"));
                            valuesAtribRec.put("DocManual", 0);
                            valuesAtribRec.put("Identifica", "");
                            valuesAtribRec.put("Estado", "N");
                            valuesAtribRec.put("Estado_DataSys", Funcoes.string_getCalendarDate(myCal, "yyyy-MM-dd HH:mm:ss"));
                            valuesAtribRec.put("Estado_Utilizador", MainMod.config_ExportVendedores.UtilAssoc);
                            empresa.Database().insertOrThrow("Atribui", null, valuesAtribRec);
                            empresa.Database().execSQL("Update MovCliente Set SaldoDoc=SaldoDoc-? Where Tipo=? and Numero=? and Ano=?",
                                    new Object[]{ValorRec, TipoMov.Codigo, NumDoc, Ano});

                            // Receipt cash rows follow the receipt type's AfectaCaixa,
                            // independently of the document's own cash rows written in step 5.
                            if (!TipoMovRec.AfectaCaixa.equals("NA")) {
                                for (int i = 0; i < PagaComoRecFS.size(); i++) {
                                    CTabFormasPagSelRec rec = PagaComoRecFS.get(i);
                                    ContentValues valuesCaixa = new ContentValues();
                                    valuesCaixa.put("Caixa", MainMod.config_UtilConfGeral.Caixa);
                                    valuesCaixa.put("Data", Data);
                                    valuesCaixa.put("Tipo", TipoMovRec.Codigo);
                                    valuesCaixa.put("Numero", NumRec);
                                    valuesCaixa.put("Ano", Ano);
                                    valuesCaixa.put("PagaComo", rec.getCodigo());
                                    valuesCaixa.put("Cambio", MainMod.config_ParamGeral.CambioDef);
                                    valuesCaixa.put("Observa", "");
                                    valuesCaixa.put("Valor1", 0.0);
                                    valuesCaixa.put("Valor2", 0.0);
                                    valuesCaixa.put("Valor3", 0.0);
                                    valuesCaixa.put("Valor4", 0.0);
                                    valuesCaixa.put("Valor5", 0.0);
                                    valuesCaixa.put("Valor6", 0.0);
                                    valuesCaixa.put("Desconto1", 0.0);
                                    valuesCaixa.put("Desconto2", 0.0);
                                    valuesCaixa.put("Desconto3", 0.0);
                                    valuesCaixa.put("Desconto4", 0.0);
                                    valuesCaixa.put("Desconto5", 0.0);
                                    valuesCaixa.put("Desconto6", 0.0);
                                    valuesCaixa.put("ValIva1", 0.0);
                                    valuesCaixa.put("ValIva2", 0.0);
                                    valuesCaixa.put("ValIva3", 0.0);
                                    valuesCaixa.put("ValIva4", 0.0);
                                    valuesCaixa.put("ValIva5", 0.0);
                                    valuesCaixa.put("ValIva6", 0.0);
                                    valuesCaixa.put("TaxIva1", 0.0);
                                    valuesCaixa.put("TaxIva2", 0.0);
                                    valuesCaixa.put("TaxIva3", 0.0);
                                    valuesCaixa.put("TaxIva4", 0.0);
                                    valuesCaixa.put("TaxIva5", 0.0);
                                    valuesCaixa.put("TaxIva6", 0.0);
                                    valuesCaixa.put("Afecta", TipoMovRec.AfectaCaixa);
                                    valuesCaixa.put("ValorTotal", rec.getValor());
                                    valuesCaixa.put("Utilizador", MainMod.config_ExportVendedores.UtilAssoc);
                                    valuesCaixa.put("DataSys", Funcoes.string_getCalendarDate(myCal, "yyyy-MM-dd HH:mm:ss"));
                                    valuesCaixa.put("Tabiva1", "");
                                    valuesCaixa.put("Tabiva2", "");
                                    valuesCaixa.put("Tabiva3", "");
                                    valuesCaixa.put("Tabiva4", "");
                                    valuesCaixa.put("Tabiva5", "");
                                    valuesCaixa.put("Tabiva6", "");
                                    valuesCaixa.put("ValCambio", 1.0);
                                    valuesCaixa.put("NomeEntidade", CliRec.Descricao);
                                    valuesCaixa.put("IvaIntra1", 0.0);
                                    valuesCaixa.put("IvaIntra2", 0.0);
                                    valuesCaixa.put("IvaIntra3", 0.0);
                                    valuesCaixa.put("IvaIntra4", 0.0);
                                    valuesCaixa.put("IvaIntra5", 0.0);
                                    valuesCaixa.put("IvaIntra6", 0.0);
                                    valuesCaixa.put("Hora", Funcoes.string_getCalendarDate(myCal, "HH:mm"));
                                    valuesCaixa.put("Exportou", 0);
                                    valuesCaixa.put("HoraSys", Funcoes.string_getCalendarDate(myCal, "HH:mm:ss"));
                                    valuesCaixa.put("Estado", "N");
                                    valuesCaixa.put("Estado_DataSys", Funcoes.string_getCalendarDate(myCal, "yyyy-MM-dd HH:mm:ss"));
                                    valuesCaixa.put("Estado_Utilizador", MainMod.config_ExportVendedores.UtilAssoc);
                                    valuesCaixa.put("Estado_Motivo", "");
                                    empresa.Database().insertOrThrow("MovCaixa", null, valuesCaixa);
                                }
                            }

                            // dados de transporte do recibo (reaproveita os valores do documento)
                            valuesTransp.put("Tipo", TipoMovRec.Codigo);
                            valuesTransp.put("Numero", NumRec);
                            valuesTransp.put("Ano", Ano);
                            valuesTransp.put("Terceiro", CliRec.Codigo);
                            valuesTransp.put("CliFor", "C");
                            valuesTransp.put("Data_Inicio", getDadosTransp().Data_Inicio);
                            valuesTransp.put("Hora_Inicio", getDadosTransp().Hora_Inicio);
                            valuesTransp.put("Data_Fim", getDadosTransp().Data_Fim);
                            valuesTransp.put("Hora_Fim", getDadosTransp().Hora_Fim);
                            valuesTransp.put("Data_Recepcao", getDadosTransp().Data_Recepcao);
                            valuesTransp.put("Data_Entrega", getDadosTransp().Data_Entrega);
                            valuesTransp.put("Carga_EntregaID", getDadosTransp().Carga_EntregaID);
                            valuesTransp.put("Carga_ArmazemDescricao", getDadosTransp().Carga_ArmazemDescricao);
                            valuesTransp.put("Carga_Localizacao", getDadosTransp().Carga_Localizacao);
                            valuesTransp.put("Carga_CodPostal", getDadosTransp().Carga_CodPostal);
                            valuesTransp.put("Carga_Rua", getDadosTransp().Carga_Rua);
                            valuesTransp.put("Carga_Policia", Funcoes.Mid(getDadosTransp().Carga_Policia, 0, 10));
                            valuesTransp.put("Carga_Morada", getDadosTransp().Carga_Morada);
                            valuesTransp.put("Carga_Localidade", getDadosTransp().Carga_Localidade);
                            valuesTransp.put("Carga_Distrito", getDadosTransp().Carga_Distrito);
                            valuesTransp.put("Carga_Pais", getDadosTransp().Carga_Pais);
                            valuesTransp.put("Descarga_EntregaID", getDadosTransp().Descarga_EntregaID);
                            valuesTransp.put("Descarga_ArmazemDescricao", getDadosTransp().Descarga_ArmazemDescricao);
                            valuesTransp.put("Descarga_Localizacao", getDadosTransp().Descarga_Localizacao);
                            valuesTransp.put("Descarga_CodPostal", getDadosTransp().Descarga_CodPostal);
                            valuesTransp.put("Descarga_Rua", getDadosTransp().Descarga_Rua);
                            valuesTransp.put("Descarga_Policia", Funcoes.Mid(getDadosTransp().Descarga_Policia, 0, 10));
                            valuesTransp.put("Descarga_Morada", getDadosTransp().Descarga_Morada);
                            valuesTransp.put("Descarga_Localidade", getDadosTransp().Descarga_Localidade);
                            valuesTransp.put("Descarga_Distrito", getDadosTransp().Descarga_Distrito);
                            valuesTransp.put("Descarga_Pais", getDadosTransp().Descarga_Pais);
                            empresa.Database().insertOrThrow("DadosTransporte", null, valuesTransp);
                            CTabTipoMov.ActualizaUltMov(empresa, TipoMovRec.Codigo, Ano, hashRec, Data, NumRec);
                        } catch (SQLException e) {
                            LastErrorMsg = e.getMessage();
                            e.printStackTrace();
                            // The exception is rethrown rather than swallowed so that
                            // setTransactionSuccessful is never reached and the whole close,
                            // invoice included, is rolled back. The outer catch sets LastErrorMsg
                            // again to the same message.
                            throw e;
                        }
                        // These are set only after every receipt insert succeeded. Callers can
                        // read them after a successful close.
                        NumeroReciboFS = NumRec;
                        AnoReciboFS = Ano;
                        NumPagamento = NumRec;
                    }

                    //-------------------------------------------------------------------------------------------------
                    // 8. RGPD, MB WAY e referencia MB
                    //-------------------------------------------------------------------------------------------------
                    if (mUpdateCliRGPD) {
                        ContentValues valuesRGPD = new ContentValues();
                        valuesRGPD.put("RGPD", mCliRGPD);
                        empresa.Database().update("Clientes", valuesRGPD, " Codigo=?", new String[]{Cliente.Codigo});
                    }
                    // A blank transaction ID means no MB WAY payment is linked. Otherwise the
                    // local payment record is stamped with the type, number and year used for
                    // payment.
                    if (m_MBWAY_transactionID.trim().length() > 0) {
                        ContentValues valuesMBWay = new ContentValues();
                        valuesMBWay.put("Tipo", TipoMov.Codigo);
                        valuesMBWay.put("Numero", NumPagamento);
                        valuesMBWay.put("Ano", Ano);
                        empresa.Database().update("ECU4_EPagamentos_Transactions", valuesMBWay, " TransactionID=?",
                                new String[]{m_MBWAY_transactionID});
                        // The cast requires context to be an Activity. Any other context throws,
                        // the generic catch records the message, and the whole close rolls back.
                        new ServiceConnect((Activity) context, context, MainMod.WS_Service_ServerAddress)
                                .Final_Pagamento_MBWAY(TipoMov.Codigo, NumPagamento, Ano, m_MBWAY_transactionID);
                    }
                    MainMod.Referencia_MB(context, TipoMov.Codigo, NumPagamento, Data, Vencimento, TotDoc);
                    publishProgress("Fim da transacção");
                    // This only marks the transaction as successful. The actual commit happens
                    // when endTransaction runs in the finally block, so nothing is durable before
                    // that point.
                    empresa.Database().setTransactionSuccessful();
                    // NumResult holds the closed number only on success. Otherwise it keeps its
                    // previous value.
                    NumResult = NumDoc;
                    result = true;

                    // limpar o documento
                    mlinhas = new ArrayList<>();
                    mResIva = new ArrayList<>();
                    mimpostos = new HashMap<>();
                    dadosTransp = new CDadosTransporte();
                    PagaComo = new ArrayList<>();
                    TipoMov.Mov_ProxNumero = "";
                    TipoMov.Mov_DataLoad = "";
                    TipoMov.Mov_UltHash = "";
                } catch (SQLException e) {
                    LastErrorMsg = e.getMessage();
                } catch (Exception e) {
                    LastErrorMsg = e.getMessage();
                } finally {
                    // Ending a transaction that was never marked successful rolls it back. Every
                    // early return and every caught exception after beginTransaction therefore
                    // undoes all rows written so far: the header, lines, transport, cash and
                    // receipt. The isOpen and inTransaction checks cover the early returns that
                    // happen before any transaction is opened.
                    if (empresa.Database().isOpen())
                        if (empresa.Database().inTransaction())
                            empresa.Database().endTransaction();
                }
                return result;
            } catch (Throwable undeclared$) {
                throw rethrow$(undeclared$);
            }
        }

}
}
