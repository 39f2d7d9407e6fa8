/*
 * Font metrics contract: height, average width and string width for a font size and style.
 */
package crl.android.pdfwriter;

public interface FontInterface {
	public float getHeight(float fontSize, boolean bold, boolean italic);
	public float getAvgWidth(float fontSize, boolean bold, boolean italic);
	public float getWidth(String string, float fontSize, boolean bold, boolean italic);
}
