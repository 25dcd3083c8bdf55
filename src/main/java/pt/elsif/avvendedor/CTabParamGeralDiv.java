/*
 * Holds the single set of extra general settings kept in ParamGeralDiv. LoadDB takes an
 * already-open DB_Empresa, selects the whole table without a filter and passes the first row, if
 * any, to Funcoes.void_LoadCursor2Class. An empty table leaves the defaults in place, and nothing
 * signals it.
 */
package pt.elsif.avvendedor;

import android.database.Cursor;

import java.io.Serializable;

public class CTabParamGeralDiv implements Serializable {

	private static final long serialVersionUID = 7706015869155026699L;

	int NumRegisto = 0;

	int NovoUtilObrigaMudaPwd = 0;

	int TipoMovSoTemplate = 0;

	int NaoAlteraDesignaProduto = 0;

	int NaoEliminaFacAtribNC = 0;

	int DocNaoPermiteValNeg = 0;

	int NaoAlteraDesignaProdutoDiv = 0;

	int CtrlTFS = 0;

	int NaoAlteraNumerador = 0;

	int ControlaQuant_Srv = 0;

	int ControlaQuant_Por = 0;

	int ControlaQuant_Div = 0;

	/**
	 * Logotipo starts null, while the other fields start at zero or an empty string.
	 */
	byte[] Logotipo = null;

	int LogotipoAlturaMaxTalao = 0;

	int LogotipoAlinhaTalao = 0;

	String TalCozinhaFont = "";

	String TalCozinhaFontPro = "";

	int TalCozinhaFontSize = 0;

	int TalCozinhaFontSizePro = 0;

	String DC1442015_Informacao = "";

	int DiasEmissao = 0;

	int DiasEmissaoBloqueia = 0;

	int CtF = 0;

	int DocCliRapid2Linhas = 0;

	int ClassificaRGPD_FT = 0;

	int DocCliRapid_ConfImpDescAlt = 0;

	String QRCode_AnoIniValidaSeries = "";
	
	String QRCode_AnoIniQRCode = "";
	

	
	
	public void LoadDB(DB_Empresa DBEmpresa) {
		Cursor c;

		c = DBEmpresa.Database().rawQuery("Select * from ParamGeralDiv ", null);
		if (c != null){
			if (c.moveToFirst())
				Funcoes.void_LoadCursor2Class(this, c);
			c.close();
		}
	}

}
