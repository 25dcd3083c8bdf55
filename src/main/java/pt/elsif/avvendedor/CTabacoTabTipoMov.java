/*
 * Reads the two tobacco events of a document type from the company database into Evento1 and
 * Evento2. It also checks whether a document's client is a registered economic operator. Each
 * method opens and closes its own connection.
 */
package pt.elsif.avvendedor;

import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

/**
 * Tobacco traceability settings of one document type, from TBC_TabTipoMov: the two events
 * (Evento1, Evento2) that frmTabaco records for documents of that type.
 */
public class CTabacoTabTipoMov implements Serializable {

	private static final long serialVersionUID = 7702519860334851224L;

	String Evento1 = "";

	String Evento2 = "";

	/**
	 * True only when the type has a row, i.e. it is set up for tobacco readings. Otherwise the
	 * fields keep their previous values.
	 */
	public boolean LoadDB(Context acontext, String PToTipo) {
		boolean BoolResult = false;
		DB_Empresa DBEmpresa = new DB_Empresa(acontext, MainMod.DB_EmpresaName);
		DBEmpresa.open();
		// Only the first row for the type is copied.
		Cursor c = DBEmpresa.Database().rawQuery("Select * from TBC_TabTipoMov Where Tipo=? ", new String[] {PToTipo});
		if (c != null) {
			if (c.moveToFirst()) {
				Funcoes.void_LoadCursor2Class(this, c);
				BoolResult = true;
			}
			c.close();
		}
		DBEmpresa.close();

		return BoolResult;
	}

	/**
	 * True when the client of the document (MovCliente Tipo, Numero, Ano) is a registered
	 * economic operator, with an EO_ID in TBC_RegistosEO. Only such sales take tobacco events; a
	 * sale to a consumer, or a document not found, gives false.
	 */
	public boolean CheckCliente(Context acontext, String PToTipo, String PToNumero, String PToAno) {
		boolean BoolResult = false;
		DB_Empresa DBEmpresa = new DB_Empresa(acontext, MainMod.DB_EmpresaName);
		DBEmpresa.open();
		// The join goes through the document's client code. IfNull turns a null EO_ID into '', so
		// both null and empty IDs are excluded, and a client with several TBC_RegistosEO rows
		// needs only one with an EO_ID.
		Cursor c = DBEmpresa.Database().rawQuery(
				"Select TBC_RegistosEO.EO_ID from MovCliente "
						+ "Inner Join TBC_RegistosEO on TBC_RegistosEO.Cliente=MovCliente.Codigo "
						+ "Where MovCliente.Tipo=? and MovCliente.Numero=? and MovCliente.Ano=? "
						+ "and IfNull(TBC_RegistosEO.EO_ID,'')<>''",
				new String[] {PToTipo, PToNumero, PToAno});
		if (c != null) {
			// One row is enough; its EO_ID value is not read.
			BoolResult = c.moveToFirst();
			c.close();
		}
		DBEmpresa.close();

		return BoolResult;
	}
}
