/*
 * Holds one user's settings row as plain fields with defaults of "" or 0. LoadDB overwrites them
 * from that user's UtilConfGeral row, on a connection the caller opens and keeps.
 */
package pt.elsif.avvendedor;

import android.database.Cursor;

import java.io.Serializable;

/**
 * The settings of one user (table UtilConfGeral, keyed by Utilizador): which document fields the
 * user may change (Para*), default values, discount limits, cash box and load/unload times.
 * Fields are filled by column name; a flag read with equals("1") is text, the others numbers.
 */
public class CTabUtilConfGeral implements Serializable {

	private static final long serialVersionUID = 3286619094158277401L;

	String Caixa = "";
	String DocAberto = "";
	String VendDef = "";
	String VendedorUtil = "";
	double QuantDef = 0;
	String MensagCli = "";
	int BloqueiaCliente = 0;
	int MostraCliDiverso = 0;
	int PedeConfirmaDoc = 0;
	int AlteraCAE = 0;

	// Descontos
	String Descontos = "";
	String DescGeral = "";
	int LimitaDescontos = 0;
	double LimitDesc1 = 0;
	double LimitDesc2 = 0;
	double LimitDesc3 = 0;
	double LimitDescFinanc = 0;
	int FC_FixaPrecoDescCli = 0;

	// Campos que o utilizador pode alterar
	String ParaPreco = "";
	String ParaQuant = "";
	String ParaDesc1 = "";
	String ParaDesc2 = "";
	String ParaDesc3 = "";
	String ParaDescGeral = "";
	int paradescGeralTotal = 0;
	String ParaIva = "";
	String ParaUniVenda = "";
	String ParaData = "";
	int ParaObsLin = 0;
	int ParaObsGerais = 0;
	int ParaObsExtrato = 0;
	int ParaFormaPag = 0;
	int paraCondPag = 0;
	int ParaMatricula = 0;

	// Cargas e descargas
	String ParaCargas = "";
	int ParaCargas_DH = 0;
	int ParaDescargas = 0;
	String Carga_DH = "";
	String Carga_LD = "";
	int Carga_DH_AddHora = 0;
	int Carga_IniTransp_AddMinutos = 0;
	String Carga_DataDifHoraIniTransp = "";
	String Descarga_HoraDefault = "";
	int DesvioHorario = 0;

	// Atribuições
	String ActivaAtribuicoes = "";
	int ObrigaAtribuir = 0;
	int NaoPermiteLanRefExpirada = 0;
	/** Months ahead in which a lot's expiry date is warned about when it is chosen (0 = no warning). */
	int ControloDataRefNumMeses = 0;

	// Ecrãs touch
	String POS_FiltroPro = "";
	int RestUsaFav = 0;
	int Rest_UsaOutraDescPro = 0;

	public CTabUtilConfGeral() {}

	/**
	 * Loads the settings of user Utilizador (the seller's ConfiguraExportVendedores.UtilAssoc).
	 * When the table has no row for the user, the fields keep their values.
	 */
	public void LoadDB(DB_Empresa mDB, String Utilizador) {
		// Only the first row for the user is read. The cursor is closed here, but the connection
		// is left open for the caller.
		Cursor c = mDB.Database().rawQuery("Select * from UtilConfGeral Where Utilizador=?", new String[] {Utilizador});
		if (c != null) {
			// With no row nothing is copied, so a second LoadDB for a user without settings keeps
			// the values of the user loaded before.
			if (c.moveToFirst())
				Funcoes.void_LoadCursor2Class(this, c);
			c.close();
		}
	}
}
