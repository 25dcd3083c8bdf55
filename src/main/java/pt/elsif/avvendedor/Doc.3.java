package pt.elsif.avvendedor;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;
import java.util.ArrayList;

public class Doc implements Serializable {

    private DB_Empresa mDbe;

    private CTabTipoMov TipoMov;

    private CTabClientes Cliente;

    private onPreparaDadosTransporteListener onPreparaDadosTransporte;
    private onDocCloseListener onDocClose;
    private onDeleteListener onDelete;
    private onSimulaTotaisCompletedListener onSimulaTotais;
    /**
     * DescFinPer and DescFinVal hold the percentage and the summed value of the last general
     * discount applied.
     */
    private double TotIliq, TotDesc, TotDoc, TotImpostosSIva, DescFinPer, DescFinVal;
    private String  mRetMsg_DescFinal = "";
    private CTabClientesMoradas m_ClientesMorada_Fact = new CTabClientesMoradas();
    private ArrayList<DocIva> mResIva;
    private ArrayList<DocLinha> mlinhas;

    /**
     * Re-applies PercentDescFinal to the selected lines from index i onward and recalculates the
     * document totals. Returns the index of the last selected line, or 0 when none is selected.
     */
    private int CalculaOutraVez(int i, double PercentDescFinal) {
        int retVal;

        retVal = 0;

        for (int i1 = i; i1 < mlinhas.size(); i1++) {
            if (mlinhas.get(i1).getSelecFecha().equals("1")) {
                DocLinha Linha = mlinhas.get(i1);
                double descVal1 = Linha.getValorIliq()*(Linha.getDescPer1()/100);
                double descVal2 = (Linha.getValorIliq() - descVal1)*(Linha.getDescPer2()/100);
                double descVal3 = (Linha.getValorIliq() - descVal1 - descVal2)*(Linha.getDescPer3()/100);
                // The general discount is taken from what remains after the three line discounts.
                double descValGeral = (Linha.getValorIliq() - descVal1 - descVal2 - descVal3)*(PercentDescFinal/100);
                double TotalDesconto = descVal1+descVal2+descVal3;
                double ValorIliq = Linha.getValorIliq() - (TotalDesconto+descValGeral);
                // VAT is taken on the unrounded net value; the discounts are rounded only when
                // stored.
                double ValorIva = Linha.getIvaTaxa() * ValorIliq / 100;
                double ValorIRS = 0;
                double IncidIRS = 0;
                // IRS applies only to products whose Servico is "1"; other lines keep zero
                // incidence and value.
                if (Linha.getProduto().Servico.equals("1")){
                    ValorIRS = Funcoes.double_Arredonda(Linha.getIRSTaxa() * ValorIliq / 100, 2);
                    IncidIRS = ValorIliq;
                }

                IncidIRS = Funcoes.double_Arredonda(IncidIRS,MainMod.config_ParamGeral.CasaDec);
                ValorIRS = Funcoes.double_Arredonda(ValorIRS,MainMod.config_ParamGeral.CasaDec);
                descValGeral = Funcoes.double_Arredonda(descValGeral,MainMod.config_ParamGeral.CasaDec);
                ValorIva = Funcoes.double_Arredonda(ValorIva,MainMod.config_ParamGeral.CasaDec);

                Linha.setIRSIncid(IncidIRS);
                Linha.setIRSVal(ValorIRS);
                Linha.setDescVal1(Funcoes.double_Arredonda(descVal1, MainMod.config_ParamGeral.CasaDec));
                Linha.setDescVal2(Funcoes.double_Arredonda(descVal2, MainMod.config_ParamGeral.CasaDec));
                Linha.setDescVal3(Funcoes.double_Arredonda(descVal3, MainMod.config_ParamGeral.CasaDec));
                Linha.setDescValGeral(descValGeral);
                Linha.setIvaVal(ValorIva);
                // The stored total includes the general discount, which TotalDesconto above did
                // not.
                TotalDesconto = TotalDesconto+descValGeral;
                TotalDesconto = Funcoes.double_Arredonda(TotalDesconto, MainMod.config_ParamGeral.CasaDec);

                Linha.setDescPerGeral(PercentDescFinal,false);
                Linha.setDescValGeral(descValGeral);
                Linha.setDescTotal(TotalDesconto);

                retVal = i1;
            }
        }

        CalcValoresDoc();

        return retVal;
    }

    public CTabClientesMoradas getM_ClientesMorada_Fact() {
        return m_ClientesMorada_Fact;
    }

    public void setM_ClientesMorada_Fact(CTabClientesMoradas m_ClientesMorada_Fact) {
        this.m_ClientesMorada_Fact = m_ClientesMorada_Fact;
    }

    /**
     * Stops at the first match; every line's tag must be non-null.
     */
    public boolean Linhas_ContainsTag(String Lin_TAG)
    {
        boolean retVal;

        retVal = false;
        for (DocLinha Lin_Tmp : mlinhas) {
            if (Lin_Tmp.getTag().equals(Lin_TAG)) {
                retVal = true;
                break;
            }
        }

        return retVal;
    }

    /**
     * Returns the first line with the tag, or null when none matches.
     */
    public DocLinha getLinhaByTag(String LinTAG_ForSearch)
    {
        DocLinha retVal;
        retVal = null;

        for (DocLinha Linha_tmp: mlinhas) {
            if (Linha_tmp.getTag().equals(LinTAG_ForSearch)) {
                retVal = Linha_tmp;
                break;
            }
        }

        return retVal;
    }

    //region LinhaDeComposicao
    public void GravaLinhasAsync(Context context, String tipoDocumento) {
        new GravaLinhasAsync(context, tipoDocumento).execute();
    }

    /**
     * Adds one line per component marked Lanca == 1, linked to the parent through its identifier,
     * with line discounts zeroed. Quantity is the parent quantity times the component quantity: 3
     * × 2 = 6.
     */
    public void GravaLinhasComposicao(DocLinha docLinha) {

        DocLinha docLinhaComposicao;
        CTabProdutos produto;

        for (int j = 0; j < docLinha.getListaProComp().ProdLanca.size(); j++) {
            if (docLinha.getListaProComp().ProdLanca.get(j).Lanca == 1) {
                produto = new CTabProdutos();
                produto.LoadDB(mDbe, docLinha.getListaProComp().ProdLanca.get(j).Produto, true);

                docLinhaComposicao = new DocLinha();
                docLinhaComposicao.setProduto(produto);
                docLinhaComposicao.setIdentificaProPrinc(docLinha.getIdentifica());
                docLinhaComposicao.LoadValoresProduto(mDbe,getCliente(),getData(),getTipoMov().Codigo);
                docLinhaComposicao.setDescPer1(0,false);
                docLinhaComposicao.setDescPer2(0,false);
                docLinhaComposicao.setDescPer3(0,false);
                docLinhaComposicao.setQuantNormal(docLinha.getQuantNormal()*docLinha.getListaProComp().ProdLanca.get(j).Quantidade, true);
                docLinhaComposicao.setPrecoAplicado(docLinha.getListaProComp().ProdLanca.get(j).PrecoValor,true);

                // When PrecoVigora is 1, codes "1" to "4" take the product's matching sale price.
                // "D" or any other code keeps PrecoValor.
                if (docLinha.getListaProComp().ProdLanca.get(j).PrecoVigora == 1) {
                    String PreVenCod = docLinha.getListaProComp().ProdLanca.get(j).Preco;
                    if (PreVenCod.equals("D")) {
                        docLinhaComposicao.setPrecoAplicado(docLinha.getListaProComp().ProdLanca.get(j).PrecoValor,true);
                    } else if (PreVenCod.equals("1")) {
                        docLinhaComposicao.setPrecoAplicado(produto.PrecoVenda1,true);
                    } else if (PreVenCod.equals("2")) {
                        docLinhaComposicao.setPrecoAplicado(produto.PrecoVenda2,true);
                    } else if (PreVenCod.equals("3")) {
                        docLinhaComposicao.setPrecoAplicado(produto.PrecoVenda3,true);
                    } else if (PreVenCod.equals("4")) {
                        docLinhaComposicao.setPrecoAplicado(produto.PrecoVenda4,true);
                    }
                }
                AddLinhaToDoc("F",docLinhaComposicao,true,false);

            }
        }

    }
    //endregion

    //region SimulaTotais

    public void SimulaTotaisAssync(Context context, double valorDescGeralPercent, double valorDescGeralVal, double valorLimiteTransacao){
        new SimulaTotais(context, valorDescGeralPercent, valorDescGeralVal, valorLimiteTransacao).execute();
    }

    /**
     * Applies a general discount to the selected lines, writing both MovProduto rows and the
     * in-memory lines. A target total (ValDocFinal) wins over a discount value, which wins over
     * PercDescFinal. Returns true only if at least one selected line was updated.
     */
    private boolean DescontoGeralDocAberto(Context context, DB_Empresa mDbe, double PercDescFinal, double ValJaCalculadoDescFinal, double ValDocFinal)
    {
        boolean AplicouDesconto = false;

        // Cleared first. An early return leaves them at zero, with the line discounts already
        // reset below.
        DescFinPer = 0;
        DescFinVal = 0;

        // Limpar desconto geral antes de fazer a actualizacao
        for (DocLinha Linha_tmp : mlinhas) {
            Linha_tmp.setDescTotal(0);
            Linha_tmp.ActValoresLinha(false);
        }

        // Calcular...
        CalcValoresDoc();

        // Total after the reset but before any general discount; it is the reference for the
        // target total.
        double tmpTotDoc = TotDoc;

        // Verificar os 2 casos
        // 1 - valor final do documento
        // 2 - valor do desconto final
        if ((ValDocFinal > 0) || (ValJaCalculadoDescFinal > 0)) {
            // With a value or target, lines are recomputed without the general discount, so the
            // conversion below starts from undiscounted totals.
            CalculaValoresParaDescGeral();
        }

        // Taxes subject to VAT are kept out of the discountable base in the conversions below.
        double TmpImpostoSujIva = 0;
        double TmpImpostoSujIvaValIva = 0;
        for (DocLinha Doc_Linha : mlinhas) {
            TmpImpostoSujIva += Doc_Linha.getTotalImpostos_ImpostosSujIva();
            TmpImpostoSujIvaValIva += Doc_Linha.getTotalImpostos_ImpostosSujIvaValIva();
        }

        if (ValDocFinal > 0) {
            // A target above the current total is ignored: tmpTotDoc stays at the current total,
            // so the difference is zero.
            if (!(ValDocFinal > tmpTotDoc)) {
                tmpTotDoc = ValDocFinal;
            }

            // converte a diferenca para o valor final pretendido num valor de desconto sem impostos
            ValJaCalculadoDescFinal = (TotDoc - tmpTotDoc) * ((TotIliq - TotDesc  - TmpImpostoSujIva) / (TotDoc - TotImpostosSIva - TmpImpostoSujIva - TmpImpostoSujIvaValIva));
            ValJaCalculadoDescFinal = FuncoesVerba.ArredondaValores_Cli(Cliente, ValJaCalculadoDescFinal, 8, false);
        } else {

            // With no target, tmpTotDoc takes ValDocFinal, which is zero or less. That skips the
            // VAT rebuild and final-total adjustment further down, and allows the LimitDescFinanc
            // cap when it is zero.
            tmpTotDoc = ValDocFinal;

        }

        // valor do desconto final ainda por distribuir pelas linhas
        double ValDescFinalPorDistribuir;

        if (ValJaCalculadoDescFinal > 0) {
            // se negativo para, valor errado
            if (ValJaCalculadoDescFinal < 0) {
                return false;
            }

            // se total descontos + este desconto > total iliquido para... nao faz sentido
            if ((TotDesc + ValJaCalculadoDescFinal) > TotIliq) {
                return false;
            }

            if (ValJaCalculadoDescFinal > (TotIliq - TotDesc)) {
                return false;
            }

            // agora calcula a percentagem que da...
            double PercDescFinalCalc = (ValJaCalculadoDescFinal * 100) / (TotIliq - TotDesc - TmpImpostoSujIva);

            // nao pode dar menor que 0
            if (PercDescFinalCalc < 0) {
                return false;
            }

            // limita a 100%
            if (PercDescFinalCalc > 100) {
                PercDescFinalCalc = 100;
            }

            PercDescFinal = Funcoes.double_Arredonda(PercDescFinalCalc, 4);
            ValDescFinalPorDistribuir = ValJaCalculadoDescFinal;
        } else {
            // A percentage-only discount leaves nothing to distribute, so the last line is never
            // adjusted for it.
            ValDescFinalPorDistribuir = 0;
        }

        // Returns false without writing anything when no discount remains to apply.
        if (PercDescFinal <= 0) {
            return false;
        }

        // limita a 100%
        if (PercDescFinal > 100) {
            PercDescFinal = 100;
        }

        // The configured cap applies only without a target total and with a context. Capping
        // leaves the message in mRetMsg_DescFinal.
        if (tmpTotDoc == 0 && context != null) {
            if (MainMod.config_UtilConfGeral.LimitDescFinanc > 0) {
                if (PercDescFinal > MainMod.config_UtilConfGeral.LimitDescFinanc) {
                    PercDescFinal = MainMod.config_UtilConfGeral.LimitDescFinanc;

                    mRetMsg_DescFinal = "A percentagem máxima do desconto final é " + String.valueOf(MainMod.config_UtilConfGeral.LimitDescFinanc) + "%";

                }
            }
        }

        ArrayList<Integer> mlinhasId = new ArrayList<>();

        // Linhas selecionadas, ordenadas pelo valor liquido e pelo numero de registo;
        // a ultima linha recebe o acerto dos arredondamentos
        Cursor cursor_PesqLinhas = mDbe.Database().rawQuery(
                "Select NumRegisto From MovProduto Where Tipo=? and Numero =? and Ano = Ano and Terceiro = ? and SelecFecha=? Order By (ValorIliq - TotalDesconto), NumRegisto",
                new String[]{TipoMov.Codigo, "", Cliente.Codigo, "1"});

        while (cursor_PesqLinhas.moveToNext()) {

            // Keeps only query rows matching an in-memory line, in query order, so the last index
            // is the line that takes the adjustments.
            for (int i2 = 0; i2 < mlinhas.size(); i2++) {
                if (mlinhas.get(i2).getNumRegisto() == cursor_PesqLinhas.getInt(cursor_PesqLinhas.getColumnIndex("NumRegisto"))) {
                    mlinhasId.add(i2);
                    break;
                }
            }
        }

        cursor_PesqLinhas.close();

        ArrayList<DocIva> ResIvaTmp = new ArrayList<>();

        DocIva DocItemIvaTmp;

        //Limpo valores do Iva para fazer calculo mais tarde, guardo tudo numa lista temporaria
        for (DocIva DocItemIva : mResIva) {

            DocItemIvaTmp = new DocIva();

            DocItemIvaTmp.Codigo = DocItemIva.Codigo;
            DocItemIvaTmp.Incluido = DocItemIva.Incluido;
            DocItemIvaTmp.MotivoIse = DocItemIva.MotivoIse;
            DocItemIvaTmp.Taxa = DocItemIva.Taxa;

            ResIvaTmp.add(DocItemIvaTmp);
        }

        double TotImpostosNSIva = 0;
        double TotIrsValor = 0;
        double TotIncidenciaIva = 0;
        double TotDescontoIva = 0;
        double TotValIva = 0;

        for (int i = 0; i < mlinhasId.size(); i++) {

            DocLinha Linha = mlinhas.get(mlinhasId.get(i));

            int iIva;
            // Linear search by VAT code. A selected line whose IvaTab is not in mResIva leaves
            // iIva equal to the list size, and the get below then throws.
            for (iIva = 0; iIva < ResIvaTmp.size() && !ResIvaTmp.get(iIva).Codigo.equals(Linha.getIvaTab()); iIva++) {}

            // Line discounts cascade, each on what is left. 100 with 10%, 5% and 2% gives 10 + 4.5
            // + 1.71 = 16.21.
            double pValorIliq = FuncoesVerba.ArredondaValores_Cli(Cliente, Linha.getQuantNormal() * Linha.getPreco(), 4, false);
            double pValDesconto1 = Linha.getDescPer1() * pValorIliq / 100;
            double pValorAposDesc1 = pValorIliq - pValDesconto1;
            double pValDesconto2 = Linha.getDescPer2() * pValorAposDesc1 / 100;
            double pValDesconto3 = (pValorAposDesc1 - pValDesconto2) * Linha.getDescPer3() / 100;
            double pDescontosLinha = pValDesconto1 + pValDesconto2 + pValDesconto3;

            // The general discount applies after the three line discounts, rounded to 4 decimals.
            double pValDescontoGeral_averdade = Funcoes.double_Arredonda((pValorIliq - pDescontosLinha) * (PercDescFinal / 100), 4);
            double pTotalDesconto = FuncoesVerba.ArredondaValores_Cli(Cliente, pDescontosLinha + pValDescontoGeral_averdade, 5, false);

            DocIva ItemIva = ResIvaTmp.get(iIva);
            double pValorIva = ItemIva.Taxa / 100 * (pValorIliq - pTotalDesconto);
            pValorIva = FuncoesVerba.ArredondaValores_Cli(Cliente, pValorIva, 6, false);

            ValDescFinalPorDistribuir -= pValDescontoGeral_averdade;

            // na ultima linha acerta a diferenca de arredondamento do valor de desconto pedido
            if ((ValJaCalculadoDescFinal > 0) && (i == mlinhasId.size() - 1 && ValDescFinalPorDistribuir != 0 && Math.abs(ValDescFinalPorDistribuir) < 0.1)) {
                double TmpD = pTotalDesconto + ValDescFinalPorDistribuir;

                if (TmpD <= Linha.getValorIliq()) {
                    pTotalDesconto = FuncoesVerba.ArredondaValores_Cli(Cliente, TmpD, 5, false);
                    pValDescontoGeral_averdade = FuncoesVerba.ArredondaValores_Cli(Cliente, (pValDescontoGeral_averdade + ValDescFinalPorDistribuir), 5, false);
                }
            }

            double pValorIRS_Incidencia;
            double pValorIRS_Valor;

            // IRS is charged only where the line's rate is non-zero, on the value after all
            // discounts.
            if (Linha.getIRSTaxa() != 0) {
                pValorIRS_Incidencia = pValorIliq - pTotalDesconto;

                pValorIRS_Valor = Linha.getIRSTaxa() * pValorIRS_Incidencia / 100;

                pValorIRS_Valor = FuncoesVerba.ArredondaValores_Cli(Cliente, pValorIRS_Valor, 6, false);
            } else {
                pValorIRS_Valor = 0;
                pValorIRS_Incidencia = 0;
            }

            ContentValues values = new ContentValues();
            values.put("ValorIliq", pValorIliq);
            values.put("ValDesconto1", pValDesconto1);
            values.put("ValDesconto2", pValDesconto2);
            values.put("ValDesconto3", pValDesconto3);
            values.put("TotalDesconto", pTotalDesconto);
            values.put("ValorIva", pValorIva);
            values.put("DescontoPerGeral", PercDescFinal);
            values.put("ValDescontoGeral", pValDescontoGeral_averdade);
            values.put("IncidIRS", pValorIRS_Incidencia);
            values.put("ValorIRS", pValorIRS_Valor);

            // The database row is written before the in-memory line; both must hold the same
            // values.
            mDbe.Database().update("MovProduto", values, "NumRegisto=?", new String[]{String.valueOf(Linha.getNumRegisto())});

            Linha.setValorIliq(pValorIliq);
            Linha.setDescVal1(pValDesconto1);
            Linha.setDescVal2(pValDesconto2);
            Linha.setDescVal3(pValDesconto3);
            Linha.setDescTotal(pTotalDesconto);
            Linha.setIvaVal(pValorIva);
            Linha.setDescPerGeral(PercDescFinal, false);
            Linha.setDescValGeral(pValDescontoGeral_averdade);
            Linha.setIRSIncid(pValorIRS_Incidencia);
            Linha.setIRSVal(pValorIRS_Valor);

            DescFinVal += pValDescontoGeral_averdade;

            // The VAT summary and the total check are built only when a target total exists.
            if (tmpTotDoc > 0) {

                double IncidenciaValIVA = Linha.getTotalImpostos_ImpostosSujIva();
                double ValIvaValIVA = Linha.getTotalImpostos_ImpostosSujIvaValIva();
                double ImpostosNSujIva = Linha.getTotalImpostos_ImpostosNSujIva();

                ItemIva.Incidencia += (pValorIliq + IncidenciaValIVA);
                ItemIva.Desconto += pTotalDesconto;
                ItemIva.ValIva += (pValorIva + ValIvaValIVA);
                TotImpostosNSIva += ImpostosNSujIva;
                TotIrsValor += pValorIRS_Valor;

                // na ultima linha recalcula o total do documento e acerta a diferenca para o valor pretendido
                if (i == mlinhasId.size() - 1) {

                    for (DocIva docIva : ResIvaTmp) {

                        docIva.Incidencia = FuncoesVerba.ArredondaValores_Cli(Cliente, docIva.Incidencia, 1, false);
                        docIva.Desconto = FuncoesVerba.ArredondaValores_Cli(Cliente, docIva.Desconto, 2, false);
                        docIva.ValIva = FuncoesVerba.ArredondaValores_Cli(Cliente, docIva.ValIva, 3, false);

                        // With FormulaIVA 1 each VAT group is recomputed from its totals. A
                        // VAT-included group without discount takes its base from the gross: gross
                        // 123 at 23% gives base 100 and VAT 23.
                        if (Cliente.FormulaIVA == 1) {
                            if ((docIva.Incluido == 1) && (docIva.Desconto == 0)) {
                                // Recalcula o valor de Base Incidencia

                                double ValIncidComIva = (docIva.Incidencia + docIva.ValIva);
                                docIva.Incidencia = ValIncidComIva / (docIva.Taxa / 100 + 1);
                                docIva.Incidencia = FuncoesVerba.ArredondaValores_Cli(Cliente, docIva.Incidencia, 1, false);

                                docIva.ValIva = ValIncidComIva - docIva.Incidencia;

                            } else {
                                // Otherwise VAT is charged on the group's base minus its discount.
                                docIva.ValIva = (docIva.Incidencia - docIva.Desconto) * (docIva.Taxa / 100);
                            }

                            docIva.ValIva = FuncoesVerba.ArredondaValores_Cli(Cliente, docIva.ValIva, 3, false);

                        }

                        TotIncidenciaIva += docIva.Incidencia;
                        TotDescontoIva += docIva.Desconto;
                        TotValIva += docIva.ValIva;

                    }

                    TotIncidenciaIva = FuncoesVerba.ArredondaValores_Cli(Cliente, TotIncidenciaIva, 7, false);
                    TotDescontoIva = FuncoesVerba.ArredondaValores_Cli(Cliente, TotDescontoIva, 8, false);
                    TotValIva = FuncoesVerba.ArredondaValores_Cli(Cliente, TotValIva, 9, false);

                    // Total = base − discount + VAT + taxes not subject to VAT − IRS withheld.
                    double CalcTotDoc = FuncoesVerba.ArredondaValores_Cli(Cliente, (TotIncidenciaIva - TotDescontoIva + TotValIva + TotImpostosNSIva - TotIrsValor), 10, false);

                    if (CalcTotDoc != tmpTotDoc) {

                        double valtmpdoc = (CalcTotDoc - tmpTotDoc);

                        // verificar se pode alterar valores na linha
                        if (Math.abs(valtmpdoc) <= 0.1) {

                            double pTotalDescontoAcerto = pTotalDesconto + valtmpdoc;

                            if (pTotalDescontoAcerto <= pValorIliq) {

                                double pValDescontoGeralAcerto = pValDescontoGeral_averdade + valtmpdoc;

                                ContentValues values1 = new ContentValues();
                                values1.put("TotalDesconto", pTotalDescontoAcerto);
                                values1.put("ValDescontoGeral", pValDescontoGeralAcerto);

                                mDbe.Database().update("MovProduto", values1, "NumRegisto=?", new String[]{String.valueOf(Linha.getNumRegisto())});

                                Linha.setDescTotal(pTotalDescontoAcerto);
                                Linha.setDescValGeral(pValDescontoGeralAcerto);

                                DescFinVal += valtmpdoc;
                            }

                        }
                    }
                }
            }

            // Set once any selected line is processed. With none selected it stays false, yet
            // DescFinPer is still set and totals recalculated.
            AplicouDesconto = true;
        }

        DescFinPer = PercDescFinal;

        CalcValoresDoc();

        return AplicouDesconto;
    }

    /**
     * Recomputes every line, selected or not, without the general discount. It changes only the
     * in-memory totals, VAT and IRS, not the database or DescVal1..3.
     */
    private void CalculaValoresParaDescGeral()
    {
        double pValorIliq;
        double pValorAposDesc1;
        double pValDesconto1;
        double pValDesconto2;
        double pValDesconto3;
        double pValDescontoGeral_averdade;
        double pTotalDesconto;
        double pValorBase;
        double pValorIva;

        double pValorIRS_Incidencia;
        double pValorIRS_Valor;

        // recalcula as linhas sem desconto geral
        for (DocLinha Linha_tmp: mlinhas) {

            pValDescontoGeral_averdade = 0;

            pValorIliq = Linha_tmp.getQuantNormal()*Linha_tmp.getPreco();

            pValorIliq = FuncoesVerba.ArredondaValores_Cli(Cliente, pValorIliq, 4, false);

            pValDesconto1 = Linha_tmp.getDescPer1() * pValorIliq / 100;
            pValorAposDesc1 = pValorIliq - pValDesconto1;
            pValDesconto2 = Linha_tmp.getDescPer2() * pValorAposDesc1 / 100;
            pValDesconto3 = (pValorAposDesc1 - pValDesconto2) * Linha_tmp.getDescPer3() / 100;

            pTotalDesconto = FuncoesVerba.ArredondaValores_Cli(Cliente, pValDesconto1 + pValDesconto2 + pValDesconto3 + pValDescontoGeral_averdade, 5, false);

            pValorBase = pValorIliq - pTotalDesconto;

            pValorIva = Linha_tmp.getIvaTaxa() / 100 * pValorBase;
            pValorIva = FuncoesVerba.ArredondaValores_Cli(Cliente, pValorIva, 6, false);

            pValorIRS_Incidencia = 0;
            pValorIRS_Valor = 0;

            if (Linha_tmp.getIRSTaxa() != 0) {

                pValorIRS_Valor = Linha_tmp.getIRSTaxa() * pValorBase / 100;
                pValorIRS_Valor = FuncoesVerba.ArredondaValores_Cli(Cliente, pValorIRS_Valor, 6, false);
                pValorIRS_Incidencia = pValorBase;

            }

            Linha_tmp.setValorIliq(pValorIliq);
            Linha_tmp.setDescTotal(pTotalDesconto);
            Linha_tmp.setIvaVal(pValorIva);
            Linha_tmp.setIRSIncid(pValorIRS_Incidencia);
            Linha_tmp.setIRSVal(pValorIRS_Valor);

        }

        CalcValoresDoc();
    }

    public interface onSimulaTotaisCompletedListener {
        void onSimulaTotais(boolean success, String desrMsg);
    }

    public void setDescFinPer(double d){
    }
    // endregion
    public void setDescFinVal(double d)
    {
    }

    public interface onGravaLinhasAsyncListener {
        void onGravaLinhasAsync(boolean success, String msg);
    }

    public interface onPreparaDadosTransporteListener {
        void onPreparaDadosTransporte(boolean success);
    }

    public interface onDocCloseListener {
        void onDocClose(boolean success, boolean state, String msg, String detail);
    }

    public interface onDeleteListener {
        void onDelete(boolean success, boolean state, long value);
    }

    public interface onChangeClienteTipoMovListener {
        void onChangeClienteTipoMov(boolean success, boolean changed, String msg);
    }

}
