/*
 * Accumulates sums on two levels, group and value name, plus one description per group, for a
 * listing's totals block. Callers add with setValue and read back with values and getDesc.
 */
package pt.elsif.avvendedor;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Running totals of a listing, by group (e.g. the document type) and, inside each group, by
 * named value ("total", "iva", ...). Each group also keeps a description for its totals line.
 */
public class CTotalizador {

	// Groups come out in the order of their keys, so the totals block is sorted by group.
	private TreeMap<String, Map<String, Double>> m_valores = new TreeMap<String, Map<String, Double>>();
	private HashMap<String, String> m_descricoes = new HashMap<String, String>();

	/**
	 * Adds valor to the value chave of the group grupo, both created on first use at zero. A
	 * non-empty descricao becomes the group's description; an empty one leaves it as it was.
	 */
	public void setValue(String grupo, String descricao, double valor, String chave) {
		Map<String, Double> grupoValores = m_valores.get(grupo);
		if (grupoValores == null) {
			grupoValores = new HashMap<String, Double>();
			m_valores.put(grupo, grupoValores);
		}
		Double atual = grupoValores.get(chave);
		// For example, ("FT", "Faturas", 10, "total") followed by ("FT", "", 5.5, "total") leaves
		// FT's total at 15.5 and its description as "Faturas".
		grupoValores.put(chave, (atual == null ? 0 : atual) + valor);
		// The first call for a group always stores its description, even when it is ""; later
		// empty ones leave it unchanged.
		if (descricao.length() > 0 || !m_descricoes.containsKey(grupo))
			m_descricoes.put(grupo, descricao);
	}

	/**
	 * The totals, group by group: each group maps its value names to their sums.
	 */
	public Map<String, Map<String, Double>> values() {
		// The live map is returned, so changes made through it change the totals. Group keys are
		// ordered as strings, so "10" comes before "9".
		return m_valores;
	}

	/**
	 * The description of the group, "" when it never got one.
	 */
	public String getDesc(String grupo) {
		String descricao = m_descricoes.get(grupo);
		return descricao == null ? "" : descricao;
	}
}
