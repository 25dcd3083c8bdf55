/*
 * Pairs an item's key with the text shown for it; both fields are public.
 */
package pt.elsif.avvendedor;

/**
 * One item of an ECombo, as passed to ECombo.onClicou.
 */
public class ComboRecord {
	public String key;
	public String text;

	public ComboRecord(String key, String text) {
		this.key = key;
		this.text = text;
	}
}
