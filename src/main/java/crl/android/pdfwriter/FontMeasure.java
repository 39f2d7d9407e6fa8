/*
 * One width-table entry holding a char code, a width and a string; FZapfDingbats reads only the
 * width.
 */
package crl.android.pdfwriter;

public class FontMeasure {

	public int chr_code;
	public float chr_w;
	public String chr_str;
	
	public FontMeasure(int codepoint, float width, String code)
	{
		this.chr_code = codepoint;
		this.chr_w = width;
		this.chr_str = code;
	}
	
}
