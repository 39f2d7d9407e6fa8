/*
 * Builds a PDF through a PDFWriter while callers place text, lines, boxes and images in
 * millimetres measured from the top-left corner of the margin area. Each drawing call adds the
 * left and top margins, flips the vertical axis because PDF coordinates grow upward from the
 * bottom, and converts millimetres to points at 72 per inch. The chosen font is kept in fields so
 * it can be reapplied after each page break and while page numbers are stamped onto earlier pages.
 * PNP starts pages and fires the page listeners; EndDoc stamps numbers, fires the last page-end
 * listener and writes the file.
 */
package crl.android.pdfwriter;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class CPrinter {

    /**
     * Width metrics of the active font family; every text measurement goes through it, so it must
     * be set before any text is fitted or aligned.
     */
    private FontInterface currentFont;

    public static final String fnameCOURIER = "Courier";
    public static final String fnameHELVETICA = "Helvetica";
    public static final String fnameSYMBOL = "Symbol";
    public static final String fnameTIMES_ROMAN = "Times-Roman";
    public static final String fnameZAPDINGBATS = "ZapfDingbats";

    private PDFWriter pdf;

    private Context mctx;
    /**
     * Page count recorded at each segment-numbering pass; the last entry is the first page index
     * of the next segment.
     */
    private ArrayList<Integer> PaginasNumeradas = null;
    /**
     * Set by the first segment-numbering pass; from then on EndDoc numbers only the pages after
     * the last recorded segment instead of the whole document.
     */
    private boolean mPrintPageNumbersNoPNP = false;

    private boolean mPrintPageNumbers = false;
    /**
     * Template where {#pn} becomes the page number and {#pc} the page count, both counted within
     * the range being numbered.
     */
    private String mPageNumbersText = "";
    private float mPageNumbersX = 0;
    private float mPageNumbersY = 0;
    private int mPageNumbersAlign = alignRight;

    private String mLastErrorMsg = "";

    /**
     * Margins in millimetres; drawing offsets start at the left and top ones, while right and
     * bottom only shrink getMX and getMY.
     */
    private float mMarginLeft = 0;
    private float mMarginRight = 0;
    private float mMarginTop = 0;
    private float mMarginBottom = 0;

    /**
     * Metrics objects created on first use by PFont and reused afterwards.
     */
    private FCourier ftCourier = null;
    private FHelvetica ftHelvetica = null;
    private FSymbol ftSymbol = null;
    private FTimesRoman ftTimesRoman = null;
    private FZapfDingbats ftZapfDingbats = null;

    /**
     * Last requested font settings, reapplied by PNP and by page numbering after they change the
     * current page.
     */
    private String mFontName = "";
    private boolean mFontBold = false;
    private boolean mFontItalic = false;
    private float mFontSize = 0;

    /**
     * Page size in millimetres after the orientation swap; the height is what y values are flipped
     * against.
     */
    private float mcurPageHeight = 0;
    private float mcurPageWidth = 0;

    private float inicialLine = 0;
    private float jumpLine = 0;

    public static final int alignLeft = 0;
    public static final int alignCenter = 1;
    public static final int alignRight = 2;
    public static final int alignJust = 3;

    private onPageEndListener pageEnd;
    private onPageBeginListener pageBegin;

    public interface onPageEndListener {
        void onPageEnd();
    }

    public interface onPageBeginListener {
        void onPageBegin();
    }

    public void setInicialLine(float value) {
        inicialLine = value;
    }

    public float getInicialLine() {
        return inicialLine;
    }

    public void setJumpLine(float value) {
        jumpLine = value;
    }

    public float getJumpLine() {
        return jumpLine;
    }

    public void setOnPageEnListener(onPageEndListener p) {
        pageEnd = p;
    }

    public void setOnPageBeginListener(onPageBeginListener p) {
        pageBegin = p;
    }

    public String getLastErrorMsg() {
        return mLastErrorMsg;
    }

    /**
     * y and x use the same margin-relative millimetres as L; only alignLeft, alignCenter and
     * alignRight print anything.
     */
    public void setPrintPageNumbers(
            boolean mPrintPageNumbers,
            String mPageNumbersText,
            float y, float x, int aling
    ) {
        this.mPrintPageNumbers = mPrintPageNumbers;
        this.mPageNumbersText = mPageNumbersText;
        this.mPageNumbersY = y;
        this.mPageNumbersX = x;
        this.mPageNumbersAlign = aling;
    }

    public void setMargens(float mMarginTop, float mMarginBottom, float mMarginLeft, float mMarginRight) {
        this.mMarginTop = mMarginTop;
        this.mMarginBottom = mMarginBottom;
        this.mMarginLeft = mMarginLeft;
        this.mMarginRight = mMarginRight;
    }

    public CPrinter(Context ctx) {
        // init tamaño de hoja A4
        Init(ctx, 210, 297, false);
    }

    public CPrinter(Context ctx, float pageWidth, float pageHeight, boolean horizontal) throws IOException {
        Init(ctx, pageWidth, pageHeight, horizontal);
    }

    public boolean EndDoc(String FileName) {
        return EndDoc(FileName, true);
    }

    /**
     * Numbering and the end listener both run before the PDF text is serialised, so whatever they
     * draw is included in the file.
     */
    public boolean EndDoc(String FileName, boolean printPageNumbers) {
        if (printPageNumbers) {
            if (!mPrintPageNumbersNoPNP)
                PrintPageNumbers(0, pdf.getPageCount());
            else
                PrintPageNumbersNoPNP();
        }
        if (pageEnd != null)
            pageEnd.onPageEnd();
        // ISO-8859-1 turns each char into one byte; getBytes replaces chars outside that set.
        return outputToFile(FileName, pdf.asString(), "ISO-8859-1");
    }

    /**
     * Numbers pages with indexes desde to hasta-1, counting from 1 at desde; with desde 3 and five
     * pages, pages 4 and 5 get {#pn} 1 and 2 and {#pc} 2.
     */
    private void PrintPageNumbers(int desde, int hasta) {
        String s1, s2, texto;
        int pn = hasta;
        if (mPrintPageNumbers) {
            for (int i = desde; i < pn; i++) {
                pdf.setCurrentPage(i);
                // The stored font is reapplied while each earlier page is current before its label
                // is drawn.
                PFont(mFontName, mFontSize, mFontBold, mFontItalic);
                s1 = String.valueOf(i + 1 - desde);
                s2 = String.valueOf(pdf.getPageCount() - desde);
                texto = mPageNumbersText;
                texto = texto.replace("{#pn}", s1);
                texto = texto.replace("{#pc}", s2);
                if (mPageNumbersAlign == alignLeft) {
                    L(texto, mPageNumbersY, mPageNumbersX);
                } else if (mPageNumbersAlign == alignCenter) {
                    C(texto, mPageNumbersY, mPageNumbersX);
                } else if (mPageNumbersAlign == alignRight) {
                    R(texto, mPageNumbersY, mPageNumbersX);
                }
            }
        }
        // The last page is left current even when numbering is off, so later drawing goes to the
        // end of the document.
        pdf.setCurrentPage(pdf.getPageCount() - 1);
    }

    /**
     * Returns true only after all bytes are written; mLastErrorMsg is cleared first and holds the
     * exception message when the older storage path fails.
     */
    private boolean outputToFile(String fileName, String data, String encoding) {
        boolean result = false;
        mLastErrorMsg = "";

        // On Android 11 and later the file goes through MediaStore into the Downloads directory
        // under AUtil, and I/O failures are rethrown as RuntimeException rather than returned as
        // false.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R) {
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.DownloadColumns.DISPLAY_NAME, fileName);
            contentValues.put(MediaStore.DownloadColumns.MIME_TYPE, "application/pdf");
            contentValues.put(MediaStore.DownloadColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/" + "AUtil");
            Uri uri = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
            ContentResolver contentResolver = mctx.getContentResolver();
            Uri contentUri = contentResolver.insert(uri, contentValues);
            try {
                OutputStream stream = contentResolver.openOutputStream(contentUri);
                try {
                    stream.write(data.getBytes(encoding));
                    result = true;
                } finally {
                    stream.close();
                }
            } catch (FileNotFoundException | UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        else{
            // Older versions write straight to external storage under AUtil, creating the folder
            // if needed; I/O failures end up in getLastErrorMsg and a false result.
            String externalStorage = Environment.getExternalStorageDirectory() + "/";
            File appDir = new File(externalStorage + "AUtil");
            if (!appDir.exists()) {
                appDir.mkdirs();
            }
            File file;
            FileOutputStream outputStream;
            String fname= Environment.getExternalStorageDirectory()+"/AUtil/"+fileName;

            file = new File(fname);
            try {
                file.createNewFile();
                try {
                    outputStream = new FileOutputStream(file);
                    try {
                        outputStream.write(data.getBytes(encoding));
                        result = true;
                    } finally {
                        outputStream.close();
                    }
                } catch (FileNotFoundException e) {
                    mLastErrorMsg = e.getMessage();
                }
            } catch (IOException e) {
                mLastErrorMsg = e.getMessage();
            }
        }
        return result;
    }

    /**
     * Horizontal swaps width and height before converting; A4 portrait gives 595 by 842 points
     * (210/25.4*72 and 297/25.4*72, rounded).
     */
    private void Init(Context ctx, float pageWidth, float pageHeight, boolean horizontal) {
        mctx = ctx;
        if (!horizontal)
            pdf = new PDFWriter(convertMMtoPx(pageWidth), convertMMtoPx(pageHeight));
        else
            pdf = new PDFWriter(convertMMtoPx(pageHeight), convertMMtoPx(pageWidth));
        // These must match the PDFWriter page size for the y flip to land in the right place.
        mcurPageHeight = horizontal ? pageWidth : pageHeight;
        mcurPageWidth = horizontal ? pageHeight : pageWidth;
        // Margins are set before the page-number position because that position is derived from
        // getMX and getMY.
        setMargens(6.5f, 0f, 6.5f, 7f);
        if (currentFont == null) {
            PFont(CPrinter.fnameHELVETICA, 10, false, false);
        }
        if (pageBegin != null) {
            pageBegin.onPageBegin();
        }
        // With A4 portrait and default margins the label is right-aligned at x 196.5 and y 280.5
        // mm; it is not recomputed if margins change later.
        setPrintPageNumbers(true, "P\u00e1gina {#pn} de {#pc}",
                this.getMY() - 10,
                this.getMX(),
                alignRight);
    }

    /**
     * Stores the request, picks the metrics object for the family and the matching standard Type1
     * face name, then sets it in the PDF; names are compared exactly.
     */
    public void PFont(String fontname, float fontsize, boolean bold, boolean italic) {
        mFontName = fontname;
        mFontBold = bold;
        mFontItalic = italic;
        mFontSize = fontsize;

        String fname = "";
        if (fontname.equals(fnameCOURIER)) {
            if (ftCourier == null) ftCourier = new FCourier();
            currentFont = ftCourier;
            if (bold && italic) {
                fname = "Courier-BoldOblique";
            } else if (bold) {
                fname = "Courier-Bold";
            } else if (italic) {
                fname = "Courier-Oblique";
            } else {
                fname = fnameCOURIER;
            }
        } else if (fontname.equals(fnameHELVETICA)) {
            if (ftHelvetica == null) ftHelvetica = new FHelvetica();
            currentFont = ftHelvetica;
            if (bold && italic) {
                fname = "Helvetica-BoldOblique";
            } else if (bold) {
                fname = "Helvetica-Bold";
            } else if (italic) {
                fname = "Helvetica-Oblique";
            } else {
                fname = fnameHELVETICA;
            }
        } else if (fontname.equals(fnameSYMBOL)) {
            if (ftSymbol == null) ftSymbol = new FSymbol();
            currentFont = ftSymbol;
            fname = fnameSYMBOL;
            // Symbol and ZapfDingbats have no styled faces, so the stored bold and italic flags
            // are cleared and later measurements use the plain face.
            mFontBold = false;
            mFontItalic = false;
        } else if (fontname.equals(fnameTIMES_ROMAN)) {
            if (ftTimesRoman == null) ftTimesRoman = new FTimesRoman();
            currentFont = ftTimesRoman;
            if (bold && italic) {
                fname = "Times-BoldItalic";
            } else if (bold) {
                fname = "Times-Bold";
            } else if (italic) {
                fname = "Times-Italic";
            } else {
                fname = fnameTIMES_ROMAN;
            }
        } else if (fontname.equals(fnameZAPDINGBATS)) {
            if (ftZapfDingbats == null) ftZapfDingbats = new FZapfDingbats();
            currentFont = ftZapfDingbats;
            fname = fnameZAPDINGBATS;
            mFontBold = false;
            mFontItalic = false;
        }

        pdf.setFont("Type1", fname, "WinAnsiEncoding");
    }

    public void PNP() {
        PNP(false);
    }

    /**
     * Numbering and the end listener run while the old page is current, the begin listener runs on
     * the fresh page, and the font is reapplied last.
     */
    public void PNP(boolean print_page_numbers) {
        if (print_page_numbers) PrintPageNumbersNoPNP();
        if (pageEnd != null)
            pageEnd.onPageEnd();
        pdf.newPage();
        if (pageBegin != null) {
            pageBegin.onPageBegin();
        }

        PFont(mFontName, mFontSize, mFontBold, mFontItalic);
    }

    /**
     * Numbers only pages added since the previous call; called at three pages it gives 1 to 3 of
     * 3, then EndDoc at five pages gives 1 and 2 of 2 for pages four and five.
     */
    private void PrintPageNumbersNoPNP() {
        mPrintPageNumbersNoPNP = true;
        int desde = 0;
        int hasta = pdf.getPageCount();
        if (PaginasNumeradas == null) {
            PaginasNumeradas = new ArrayList<Integer>();
        } else {
            desde = PaginasNumeradas.get(PaginasNumeradas.size() - 1);
        }
        PaginasNumeradas.add(pdf.getPageCount());
        PrintPageNumbers(desde, hasta);
    }

    /**
     * Returns sText unchanged if it fits; otherwise a prefix that, with the suffix appended when
     * that is not blank, fits lineWidth, or an empty string if no candidate fits.
     */
    private String getFitString(String sText, float lineWidth, String vSuffix) {
        float vSLen;
        float vAvgWidth = currentFont.getAvgWidth(mFontSize, mFontBold, mFontItalic);
        String vTmp = sText;
        String vOut = "";
        vSLen = currentFont.getWidth(vTmp, mFontSize, mFontBold, mFontItalic);
        if (vSLen <= lineWidth) return vTmp;
        // The average width guesses whether the cut lies near the end: ten chars of average width
        // 3 against width 10 gives 30 > 5, so the search runs down from the full length instead of
        // up from zero.
        boolean vDown = vTmp.length() * vAvgWidth > lineWidth / 2;
        int i = 0;
        if (vDown) i = vTmp.length();
        while (0 <= lineWidth) {
            vTmp = sText.substring(0, i);
            if (vSuffix.trim().length() != 0)
                vTmp = vTmp.concat(vSuffix);
            vSLen = currentFont.getWidth(vTmp, mFontSize, mFontBold, mFontItalic);
            // vOut keeps the last candidate that fitted; the upward search stops at the first too
            // wide, the downward one at the first strictly narrower than lineWidth.
            if (vSLen <= lineWidth) vOut = vTmp;
            if (!vDown) {
                i++;
                if (vSLen > lineWidth) break;
            } else {
                i--;
                if (vSLen < lineWidth) break;
            }
            // Stopping at zero keeps substring from getting a negative end.
            if (i <= 0) break;
        }
        return vOut;
    }

    /**
     * 72 points per inch over 25.4 mm per inch.
     */
    public float convertPxToMM(int px) {
        return (px / 72f) * 25.4f;
    }

    public int convertMMtoPx(float mm) {
        return round((mm / 25.4f) * 72);
    }

    private int round(float value) {
        return Math.round(value);
    }

    /**
     * Usable width between the left and right margins; M_Return uses it as the default line end.
     */
    public float getMX() {
        return mcurPageWidth - mMarginLeft - mMarginRight;
    }

    public float getMY() {
        return mcurPageHeight - mMarginTop - mMarginBottom;
    }

    public float getStringWidth(String text) {
        return currentFont.getWidth(text, mFontSize, mFontBold, mFontItalic);
    }

    public float getAvgStringWidth() {
        return currentFont.getAvgWidth(mFontSize, mFontBold, mFontItalic);
    }

    public float getStringHeight() {
        return currentFont.getHeight(mFontSize, mFontBold, mFontItalic);
    }

    /**
     * Font widths are subtracted directly from millimetre positions, so they are treated as
     * millimetres; a nonzero fitsTo truncates with the ppp suffix.
     */
    private void PrintString(String text, float y, float x, float fitsTo, String ppp, String align, float p) {
        float x1 = x + mMarginLeft;
        float c = mcurPageHeight;
        float p1 = p + mMarginLeft;
        float y1 = y + mMarginTop;
        float w1;
        if (currentFont == null) {
            PFont(CPrinter.fnameHELVETICA, 10, false, false);
        }
        // y 10 on A4 with top margin 6.5 becomes 297 - 16.5 = 280.5 mm, which is 795 points.
        y1 = c - y1;
        if (fitsTo != 0) {
            text = getFitString(text, fitsTo, ppp);
        }
        // For R, x is the right edge of the text; for C, x is the centre, or with a nonzero p the
        // midpoint between x and p, both shifted by the left margin.
        if (align.equals("R")) {
            w1 = currentFont.getWidth(text, mFontSize, mFontBold, mFontItalic);
            x1 -= w1;
        } else if (align.equals("C")) {
            if (p == 0) {
                w1 = currentFont.getWidth(text, mFontSize, mFontBold, mFontItalic);
            } else {
                w1 = currentFont.getWidth(text, mFontSize, mFontBold, mFontItalic);
                x1 = x1 + (p1 - x1) / 2;
            }
            x1 = x1 - w1 / 2;
        }
        w1 = convertMMtoPx(x1);
        float h1 = convertMMtoPx(y1);
        // The font size is cast to int, so a fractional size is drawn at the whole size below it.
        pdf.addText((int) w1, (int) h1, (int) mFontSize, text);
    }

    /**
     * Imprime una linea, no actualiza el puntero
     *
     * @param text
     * @param y
     * @param x
     */
    public void L(String text, float y, float x) {
        PrintString(text, y, x, 0, "", "L", 0);
    }

    /**
     * Truncates to fitsTo, ending with "..." when cut.
     */
    public void L(String text, float y, float x, float fitsTo) {
        PrintString(text, y, x, fitsTo, "...", "L", 0);
    }

    public void L(String text, float y, float x, float fitsTo, String ppp) {
        PrintString(text, y, x, fitsTo, ppp, "L", 0);
    }

    public void R(String text, float y, float x) {
        PrintString(text, y, x, 0, "", "R", 0);
    }

    public void R(String text, float y, float x, float fitsTo) {
        PrintString(text, y, x, fitsTo, "...", "R", 0);
    }

    public void R(String text, float y, float x, float fitsTo, String ppp) {
        PrintString(text, y, x, fitsTo, ppp, "R", 0);
    }

    public void C(String text, float y, float x) {
        PrintString(text, y, x, 0, "", "C", 0);
    }

    /**
     * Centres the text between x and p rather than around x.
     */
    public void C(String text, float y, float x, float p) {
        PrintString(text, y, x, 0, "", "C", p);
    }

    /**
     * Each endpoint is converted and rounded to points separately, then flipped against the page
     * height in points; w is passed through unchanged.
     */
    public void pLine(float y, float x, float yh, float xh, float w) {
        float y1 = y + mMarginTop;
        float x1 = x + mMarginLeft;
        float yh1 = yh + mMarginTop;
        float xh1 = xh + mMarginLeft;
        y1 = convertMMtoPx(y1);
        yh1 = convertMMtoPx(yh1);
        x1 = convertMMtoPx(x1);
        xh1 = convertMMtoPx(xh1);
        float c = mcurPageHeight;
        y1 = convertMMtoPx(c) - y1;
        yh1 = convertMMtoPx(c) - yh1;
        pdf.addLine((int) x1, (int) y1, (int) xh1, (int) yh1, w);
    }

    /**
     * y, x is the top-left corner; height runs down the page.
     */
    public void PBox(float y, float x, float width, float height, float w) {
        pLine(y, x, y, x + width, w); //up
        pLine(y + height, x, y + height, x + width, w); //down
        pLine(y, x, y + height, x, w); //left
        pLine(y, x + width, y + height, x + width, w); //right
    }

    /**
     * Prints the first line of text at y, x and returns the rest, so callers can loop with
     * increasing y until an empty string comes back; fitsTo 0 means up to the right margin.
     */
    public String M_Return(String text, float y, float x, float fitsTo, int align, boolean vAdicionarPPP) {
        String tmp = "";
        String vSuffix = "";
        String vTmp = "";
        String vOut = "";
        String[] vText;
        boolean vCortada = false;
        // Every line-break form becomes \r\n through a placeholder, so an existing \r\n is not
        // converted twice.
        text = text.replace("\r\n", "<@RN>");
        text = text.replace("\r", "<@RN>");
        text = text.replace("\n", "<@RN>");
        text = text.replace("<@RN>", "\r\n");
        // split drops trailing empty strings, so text made only of line breaks gives no elements
        // and nothing is printed.
        vText = text.split("\r\n");
        if (fitsTo == 0) {
            fitsTo = getMX() - x;
        }
        if (vText.length>0) {
            tmp = vText[0];
            // When the first line is too wide, words are added while they fit; if even the first
            // word is too wide, the line is cut by characters with no suffix.
            if (currentFont.getWidth(tmp, mFontSize, mFontBold, mFontItalic) > fitsTo) {
                vSuffix = "";
                String[] words;
                words = tmp.split(" ");
                for (int i = 0; i < words.length; i++) {
                    if (i > 0) vSuffix = " ";
                    if (currentFont.getWidth(vTmp + vSuffix + words[i], mFontSize, mFontBold, mFontItalic) <= fitsTo)
                        vTmp += vSuffix + words[i];
                    else
                        break;
                }
                if (vTmp.length() == 0) {
                    vTmp = getFitString(tmp, fitsTo, "");
                } else {
                    vTmp = vTmp.trim();
                }
                if (text.length() - vTmp.length() > 0) {
                    // The remainder is taken from the full text, so later lines are kept. A space
                    // after the printed part is skipped.
                    vOut = text.substring(vTmp.length() + (vTmp.length() == 0 || text.charAt(vTmp.length()) == ' ' ? 1 : 0));
                }
                tmp = vTmp;
                // the first line had to be cut to fit, so it may be justified
                vCortada = true;
            } else {
                // The first line fits, so the remainder is the other lines, each followed by \r\n.
                for (int i = 1; i < vText.length; i++) {
                    vOut += vText[i];
                    if (i < vText.length) vOut += "\r\n";
                }
            }
            // With vAdicionarPPP and text left over, the last three characters of the printed line
            // become "...", or the line becomes "..." when shorter.
            if (vOut.trim().length() > 0 && vAdicionarPPP) {
                if (tmp.length() >= 3)
                    tmp = tmp.substring(0, tmp.length() - 3) + "...";
                else
                    tmp = "...";
            }
            if (align == alignLeft) {
                PrintString(tmp, y, x, 0, "", "L", 0);
            } else if (align == alignRight) {
                PrintString(tmp, y, x, 0, "", "R", 0);
            } else if (align == alignCenter) {
                // x + fitsTo is the right bound, so the text is centred in the line box.
                PrintString(tmp, y, x, 0, "", "C", x + fitsTo);
            } else if (align == alignJust) {
                String[] vArrPalabras = tmp.split(" ");
                // Only a line that was cut is justified; a line that ended by itself is left
                // aligned.
                if ((vArrPalabras.length == 0) || (!vCortada)) {
                    PrintString(tmp, y, x, 0, "", "L", 0);
                } else {
                    float[] vArrAnchoPalabras = new float[vArrPalabras.length];
                    float vAnchoLinea = 0.0f;
                    for (int i = 0; i < vArrPalabras.length; i++) {
                        vArrAnchoPalabras[i] = currentFont.getWidth(vArrPalabras[i], mFontSize, mFontBold, mFontItalic);
                        vAnchoLinea += vArrAnchoPalabras[i];
                    }
                    // Spreads the leftover width evenly over the gaps; fitsTo 100 with word widths
                    // 20, 30 and 10 gives gaps of 20, placing the words at x, x+40 and x+90.
                    float vAnchoEspacio = (fitsTo - vAnchoLinea) / (vArrPalabras.length - 1);
                    float vPosInicial = x;
                    for (int z = 0; z < vArrPalabras.length; z++) {
                        PrintString(vArrPalabras[z], y, vPosInicial, 0, "", "L", 0);
                        vPosInicial += vArrAnchoPalabras[z];
                        vPosInicial += vAnchoEspacio;
                    }

                }

            }
        }

        return vOut;
    }

    /**
     * pY, pX is the top-left corner in margin-relative millimetres; y1 - pHeight is the bottom
     * edge after the flip.
     */
    public void PDrawImg(Bitmap pBmp, float pY, float pX, float pHeight, float pWidth, boolean pMantieneRatio) {
        float x1 = pX + mMarginLeft;
        float y1 = pY + mMarginTop;
        float c = mcurPageHeight;
        y1 = c - y1;
        if (pMantieneRatio) {
            // The ratio-keeping call gets the bottom-left corner plus width and height, the other
            // gets the bottom-left and top-right corners.
            pdf.addImageKeepRatio(convertMMtoPx(x1), convertMMtoPx(y1 - pHeight), convertMMtoPx(pWidth), convertMMtoPx(pHeight), pBmp);
        } else {
            pdf.addImage(convertMMtoPx(x1), convertMMtoPx(y1 - pHeight), convertMMtoPx(x1 + pWidth), convertMMtoPx(y1), pBmp);
        }
    }

}
