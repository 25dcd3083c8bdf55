/*
 * Holds a button's code, description and optional normal and pressed bitmaps, with getters and no
 * setters.
 */
package pt.elsif.avvendedor;

import android.graphics.Bitmap;

/**
 * Code and description of a touch-screen button (group, family, document type), with its normal
 * and pressed images. The images are null for text-only buttons.
 */
public class CodDesc {

	private String m_codigo = "";

	private String m_descricao = "";

	private Bitmap m_img_nor = null;

	private Bitmap m_img_pressed = null;

	/**
	 * This constructor leaves both images null, which is the text-only case.
	 */
	public CodDesc(String Codigo, String Descricao) {
		m_codigo = Codigo;
		m_descricao = Descricao;
	}

	/**
	 * Img_checked is not kept: the screens pass null and draw the checked state with the pressed
	 * image.
	 */
	public CodDesc(String Codigo, String Descricao, Bitmap Img_nor, Bitmap Img_pressed, Bitmap Img_checked) {
		// Code and description go through the two-argument constructor, so both constructors store
		// the text the same way.
		this(Codigo, Descricao);
		m_img_nor = Img_nor;
		m_img_pressed = Img_pressed;
	}

	public String getCodigo() {
		return m_codigo;
	}

	public String getDescricao() {
		return m_descricao;
	}

	public Bitmap getImg_nor() {
		return m_img_nor;
	}

	public Bitmap getImg_pressed() {
		return m_img_pressed;
	}
}
