package pt.elsif.autil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 4: the QR code that fills frmConfig's connection fields. */
@RunWith(RobolectricTestRunner.class)
public class QRCodeConfigTest {

    private static String qr(String xml) {
        return Base64.encodeToString(xml.getBytes(), Base64.DEFAULT);
    }

    @Test
    public void readsPlainFieldsOfItsOwnSectionOnly() {
        String code = qr("<cfg><WEuroGest><WS_Address enc=\"0\">127.0.0.1</WS_Address>"
                + "<WS_Port enc=\"0\">8090</WS_Port></WEuroGest></cfg>");
        QRCodeConfig cfg = new QRCodeConfig("WEuroGest");
        assertTrue(cfg.Init(code));
        assertEquals("127.0.0.1", cfg.getValue("ws_address"));
        assertEquals("8090", cfg.getValue("WS_PORT"));
        assertEquals("", cfg.getValue("SQL_Server"));

        assertFalse(new QRCodeConfig("Outra").Init(code));
        assertFalse(new QRCodeConfig("WEuroGest").Init("not base64 xml"));
    }
}
