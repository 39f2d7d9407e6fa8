/*
 * Checks the static helpers of Funcoes directly: rounding, number formatting and parsing, padding
 * and cutting codes, date arithmetic, and the check on lots near their expiry. Each test builds
 * its own inputs and shares no state with the others. Only the formatting step depends on the
 * default locale, and it restores the previous one afterwards.
 */
package pt.elsif.autil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.GregorianCalendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The shared rules of Funcoes that data collection rests on. */
@RunWith(RobolectricTestRunner.class)
public class FuncoesTest {

    @Test
    public void numbersRoundFormatAndParse() {
        // plain rounding takes a tie to the even digit; mode 1 (RND_MODE_POINT5) always up
        assertEquals(2.66, Funcoes.Arredonda(2.665, 2), 0);
        assertEquals(2.67, Funcoes.Arredonda(2.665, 2, 1), 0);

        // FDNum and FDNumWEG follow the default locale, so the test fixes US and puts the previous
        // locale back in finally, which keeps later tests in the same JVM unaffected.
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.US);
        try {
            // FDNum groups thousands and pads to the given decimals, while FDNumWEG writes the
            // same value with no grouping.
            assertEquals("1,234.50", Funcoes.FDNum(1234.5, 2));
            assertEquals("1234.500", Funcoes.FDNumWEG(1234.5, 3));
        } finally {
            Locale.setDefault(before);
        }

        // ParseInt trims the spaces, and a null or a non-numeric text gives 0 instead of an
        // exception.
        assertEquals(120, Funcoes.ParseInt(" 120 "));
        assertEquals(0, Funcoes.drint(null));
        assertEquals(0, Funcoes.ParseLong("12a"));
        // 12 by 2 gives 24, and a zero first value still yields 2.
        assertEquals(24, Funcoes.Produto_MultiplosUnidade(12, 2), 0);
        assertEquals(2, Funcoes.Produto_MultiplosUnidade(0, 2), 0);
    }

    @Test
    public void codesArePaddedCutAndCleaned() {
        // Zerar pads with zeros on the left up to 15 characters, and a 16-digit input comes back
        // whole, not cut.
        assertEquals("000000000000123", Funcoes.Zerar("123", 15));
        assertEquals("1234567890123456", Funcoes.Zerar("1234567890123456", 15));
        assertEquals("L1   ", Funcoes.ZerarD("L1", 5, " "));
        // The start index is zero-based: 2 in "12345" gives "345", and the length 10 is clipped to
        // the end; a start past the end gives "".
        assertEquals("345", Funcoes.cSubString("12345", 2, 10, false));
        assertEquals("", Funcoes.cSubString("12", 5, 2, false));
        assertEquals("5601234", Funcoes.LimpaStringsChrEsp("5601234\r\n"));
        assertEquals("O\u00b4Neill", Funcoes.ReplacePelicula("O'Neill"));
        // The key is matched without regard to case in a "key:value;" list, and an unknown key
        // gives "".
        assertEquals("Fornecedor", Funcoes.eselChave("f", "C:Cliente;F:Fornecedor;"));
        assertEquals("", Funcoes.eselChave("X", "C:Cliente;F:Fornecedor;"));
    }

    @Test
    public void datesFormatAddAndDiff() throws Exception {
        assertEquals("31-03-2025", Funcoes.gData("2025-03-31 10:00:00"));
        assertEquals("", Funcoes.gData(""));

        // HIBC julian dates: day count added to 1 January of a two-digit year
        assertEquals("2025-02-15", Funcoes.GetAMDFromCalendar(Funcoes.DateAdd("d", 45, "25-01-01")));

        // Ten seconds before midnight, plus 15 seconds, crosses into the next day and month, and
        // the difference in seconds gives back 15.
        GregorianCalendar t = Funcoes.getDateFromDateTime("2025-03-31T23:59:50", "");
        GregorianCalendar t2 = Funcoes.DateAdd("s", 15, t);
        assertEquals("2025-03-31 23:59:50", Funcoes.getCalendarDate(t));
        assertEquals("2025-04-01 00:00:05", Funcoes.getCalendarDate(t2));
        assertEquals(15, Funcoes.int_DateDiff("s", t, t2));

        // months count calendar boundaries, days ignored
        assertEquals(1, Funcoes.int_DateDiff("m", "2024-01-31", "2024-02-01"));
        assertEquals(0, Funcoes.int_DateDiff("m", "", "2024-01-31"));
    }

    @Test
    public void lotExpiringWithinTheUsersMonthsAsksFirst() {
        // A user who may not post lots that expire within 3 months.
        Utilizador u = new Utilizador();
        u.NaoPermiteLanLoteExpiradoMeses = 3;
        String in2Months = Funcoes.GetAMDFromCalendar(Funcoes.DateAdd("m", 2, new GregorianCalendar()));
        String in4Months = Funcoes.GetAMDFromCalendar(Funcoes.DateAdd("m", 4, new GregorianCalendar()));

        // At 2 months the lot is inside the window, so Val is 0 and the message shows the date as
        // gData writes it; at 4 months Val is 1.
        Val_Msg_RET r = Funcoes.ControloDataLoteNumMeses("P1", "Prod", u, "L1", in2Months);
        assertEquals(0, r.Val);
        assertTrue(r.Msg.contains(Funcoes.gData(in2Months)));
        assertEquals(1, Funcoes.ControloDataLoteNumMeses("P1", "Prod", u, "L1", in4Months).Val);

        // A setting of 0 turns the check off, so the same 2-month lot passes.
        u.NaoPermiteLanLoteExpiradoMeses = 0;
        assertEquals(1, Funcoes.ControloDataLoteNumMeses("P1", "Prod", u, "L1", in2Months).Val);
    }
}
