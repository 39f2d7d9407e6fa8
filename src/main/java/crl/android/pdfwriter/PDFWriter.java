package crl.android.pdfwriter;

import android.graphics.Bitmap;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.zip.Deflater;

/**
 * Builds a PDF in memory, in points with the origin at the bottom-left of the page. Every char of
 * asString() stands for one byte (ISO-8859-1), so text is kept to chars up to U+00FF, which
 * WinAnsiEncoding prints as the same Latin-1 letters.
 */
public class PDFWriter {

	private int mWidth;
	private int mHeight;

	private ArrayList<StringBuilder> mPaginas = new ArrayList<StringBuilder>();
	private int mPaginaActual = 0;

	// One resource dictionary serves every page: fonts as "subtype|basefont|encoding", images as
	// their finished stream objects.
	private ArrayList<String> mFontes = new ArrayList<String>();
	private ArrayList<String> mImagens = new ArrayList<String>();
	private String mFonteActual = "";

	public PDFWriter(int pageWidth, int pageHeight) {
		mWidth = pageWidth;
		mHeight = pageHeight;
		newPage();
	}

	public void newPage() {
		mPaginas.add(new StringBuilder());
		mPaginaActual = mPaginas.size() - 1;
	}

	public void setCurrentPage(int pageNumber) {
		mPaginaActual = pageNumber;
	}

	public int getPageCount() {
		return mPaginas.size();
	}

	public void setFont(String subType, String baseFont, String encoding) {
		String chave = subType + "|" + baseFont + "|" + encoding;
		if (!mFontes.contains(chave)) mFontes.add(chave);
		mFonteActual = "/F" + (mFontes.indexOf(chave) + 1);
	}

	public void addText(int leftPosition, int topPositionFromBottom, int fontSize, String text) {
		if (mFonteActual.length() == 0) setFont("Type1", "Helvetica", "WinAnsiEncoding");
		mPaginas.get(mPaginaActual).append("BT " + mFonteActual + " " + fontSize + " Tf " + leftPosition + " " + topPositionFromBottom + " Td (" + EscapaTexto(text) + ") Tj ET\n");
	}

	public void addLine(int fromLeft, int fromBottom, int toLeft, int toBottom, float width) {
		mPaginas.get(mPaginaActual).append("q " + BaseUtils.double_FormatUS(width) + " w " + fromLeft + " " + fromBottom + " m " + toLeft + " " + toBottom + " l S Q\n");
	}

	/**
	 * Stretches the bitmap over the box with corners (fromLeft, fromBottom) and (toLeft, toBottom).
	 */
	public void addImage(int fromLeft, int fromBottom, int toLeft, int toBottom, Bitmap bitmap) {
		mImagens.add(ImagemXObject(bitmap));
		mPaginas.get(mPaginaActual).append("q " + (toLeft - fromLeft) + " 0 0 " + (toBottom - fromBottom) + " " + fromLeft + " " + fromBottom + " cm /Im" + mImagens.size() + " Do Q\n");
	}

	/**
	 * Fits the bitmap into the width x height box at (fromLeft, fromBottom), keeping its ratio and
	 * its top-left corner on the box's.
	 */
	public void addImageKeepRatio(int fromLeft, int fromBottom, int width, int height, Bitmap bitmap) {
		float escala = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
		int w = Math.round(bitmap.getWidth() * escala);
		int h = Math.round(bitmap.getHeight() * escala);
		addImage(fromLeft, fromBottom + height - h, fromLeft + w, fromBottom + height, bitmap);
	}

	public String asString() {
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n");
		ArrayList<Integer> offsets = new ArrayList<Integer>();
		int nPaginas = mPaginas.size();
		// 1 catalog, 2 pages, 3 resources, then fonts, images, and a page + content pair each.
		int primFonte = 4;
		int primImagem = primFonte + mFontes.size();
		int primPagina = primImagem + mImagens.size();

		StringBuilder kids = new StringBuilder();
		for (int i = 0; i < nPaginas; i++) kids.append((primPagina + i * 2) + " 0 R ");
		StringBuilder recursos = new StringBuilder("<< /ProcSet [/PDF /Text /ImageC] /Font <<");
		for (int i = 0; i < mFontes.size(); i++) recursos.append(" /F" + (i + 1) + " " + (primFonte + i) + " 0 R");
		recursos.append(" >> /XObject <<");
		for (int i = 0; i < mImagens.size(); i++) recursos.append(" /Im" + (i + 1) + " " + (primImagem + i) + " 0 R");
		recursos.append(" >> >>");

		ArrayList<String> objectos = new ArrayList<String>();
		objectos.add("<< /Type /Catalog /Pages 2 0 R >>");
		objectos.add("<< /Type /Pages /Kids [" + kids + "] /Count " + nPaginas + " >>");
		objectos.add(recursos.toString());
		for (String fonte : mFontes) {
			String[] f = fonte.split("\\|");
			objectos.add("<< /Type /Font /Subtype /" + f[0] + " /BaseFont /" + f[1] + " /Encoding /" + f[2] + " >>");
		}
		objectos.addAll(mImagens);
		for (int i = 0; i < nPaginas; i++) {
			objectos.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + mWidth + " " + mHeight + "] /Resources 3 0 R /Contents " + (primPagina + i * 2 + 1) + " 0 R >>");
			objectos.add(Stream("", mPaginas.get(i).toString()));
		}

		for (int i = 0; i < objectos.size(); i++) {
			offsets.add(pdf.length());
			pdf.append((i + 1) + " 0 obj\n" + objectos.get(i) + "\nendobj\n");
		}
		int xref = pdf.length();
		pdf.append("xref\n0 " + (objectos.size() + 1) + "\n0000000000 65535 f \n");
		for (int offset : offsets) pdf.append(String.format("%010d 00000 n \n", offset));
		pdf.append("trailer\n<< /Size " + (objectos.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
		return pdf.toString();
	}

	private static String Stream(String dicionario, String dados) {
		return "<< " + dicionario + "/Length " + dados.length() + " >>\nstream\n" + dados + "\nendstream";
	}

	/**
	 * The bitmap as an 8-bit RGB image, deflated (alpha is dropped).
	 */
	private static String ImagemXObject(Bitmap bitmap) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		byte[] rgb = new byte[w * h * 3];
		for (int i = 0; i < pixels.length; i++) {
			rgb[i * 3] = (byte) (pixels[i] >> 16);
			rgb[i * 3 + 1] = (byte) (pixels[i] >> 8);
			rgb[i * 3 + 2] = (byte) pixels[i];
		}
		Deflater deflater = new Deflater();
		deflater.setInput(rgb);
		deflater.finish();
		byte[] buffer = new byte[8192];
		StringBuilder dados = new StringBuilder();
		while (!deflater.finished()) {
			int n = deflater.deflate(buffer);
			dados.append(new String(buffer, 0, n, StandardCharsets.ISO_8859_1));
		}
		deflater.end();
		return Stream("/Type /XObject /Subtype /Image /Width " + w + " /Height " + h + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode ", dados.toString());
	}

	/**
	 * Escapes the string delimiters; the euro goes to its WinAnsi code and any other char above
	 * U+00FF becomes '?'.
	 */
	private static String EscapaTexto(String text) {
		StringBuilder s = new StringBuilder();
		for (char c : text.toCharArray()) {
			if (c == '\\' || c == '(' || c == ')') s.append('\\').append(c);
			else if (c == '\r') s.append("\\r");
			else if (c == '\n') s.append("\\n");
			else if (c == '\u20ac') s.append('\u0080');
			else if (c > 0xFF) s.append('?');
			else s.append(c);
		}
		return s.toString();
	}
}
