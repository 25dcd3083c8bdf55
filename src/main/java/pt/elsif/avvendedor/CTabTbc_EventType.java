/*
 * Builds the list of event types for list controls from the company database, opening and closing
 * its own connection on each call.
 */
package pt.elsif.avvendedor;

import android.content.Context;
import android.database.Cursor;

/**
 * Event types of tobacco traceability (table TBC_EventType: Codigo, Descricao).
 */
public class CTabTbc_EventType {

	public CTabTbc_EventType() {}

	/**
	 * The event types as a list string "Codigo:Descricao;" (MainMod list format), in code order.
	 * ":" and ";" inside a description are replaced so they do not break the format. A company
	 * database without the table (tobacco module not in use) gives "".
	 */
	public String Lista(Context ctx) {
		StringBuilder sb = new StringBuilder();
		DB_Empresa dbe = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
		try {
			dbe.open();
			Cursor c = dbe.Database().rawQuery("Select Codigo, Descricao from TBC_EventType Order by Codigo", null);
			while (c.moveToNext()) {
				String codigo = FuncoesDB.cs(c, "Codigo").trim();
				// Rows with a blank code are skipped, so no entry starts with ":".
				if (codigo.length() == 0) continue;
				String desc = FuncoesDB.cs(c, "Descricao").trim().replace(":", " -").replace(";", ",");
				// For example, code "A:1" with description "Venda; lote" gives "A1:Venda, lote;".
				sb.append(codigo.replace(":", "").replace(";", "")).append(":").append(desc).append(";");
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure gives "", even after some rows were already appended.
			return "";
		} finally {
			try { dbe.close(); } catch (Exception e) {}
		}
		return sb.toString();
	}
}
