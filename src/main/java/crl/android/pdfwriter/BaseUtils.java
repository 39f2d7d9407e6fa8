/*
 * Formats a double with a US decimal point and no digit grouping, whatever the device locale.
 */
package crl.android.pdfwriter;

import java.text.NumberFormat;
import java.util.Locale;

public class BaseUtils {

    static String double_FormatUS(double value) {
        NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
        nf.setGroupingUsed(false);
        return nf.format(value);
    }
}
