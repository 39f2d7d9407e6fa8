package pt.elsif.autil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Product labels from the imported data and from the service. */
@RunWith(RobolectricTestRunner.class)
public class EtiquetasTest {

    static final String IMPRESSORA = "00:11:22:33:44:55";

    @Before
    public void setUp() {
        Fixture.fresh();
    }

    @After
    public void tearDown() {
        Fixture.stop();
    }

    /** A group's labels, two each, on the continuous paper the typed settings tick: a
     *  PDF of one label a page in Downloads/AUtil, handed to the PDF printing app. */
    @Test
    public void offlineLabelsOfAGroupGoToAPdf() throws Exception {
        WMenu menu = Fixture.importedMenu("001;002;");
        Fixture.signIn(menu, "ADMIN", "V01");
        Intent it = Fixture.pressMenu(menu, "Etiquetas (Offline)");
        assertFalse(it.getBooleanExtra("online", true));
        frmImpEtiquetas f = Fixture.start(frmImpEtiquetas.class, it);
        assertEquals("©Todos'001©[001] Armazém Central'002©[002] Loja Porto'", ((Esel) f.findViewById(R.id.eselArmazem)).GetLista()); // the user's warehouses
        ((Esel) f.findViewById(R.id.eselGrupo)).SetChave("FER");
        frmImpEtiquetasResult r = search(f);
        assertEquals(3, ((ListView) r.findViewById(R.id.lvwEtiquetasImprimir)).getAdapter().getCount()); // P001, P004, P005

        ((Inteiro) r.findViewById(R.id.eintNumeroEtiq)).setValor(2);
        r.findViewById(R.id.butAtribTodos).performClick();
        SaveSettings.setStringSetting(r, "ModeloImp", "2");
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        shadowOf(r.getContentResolver()).registerOutputStream(Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1"), pdf);
        print(r, "E01");

        ContentValues ficheiro = shadowOf(r.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("Download/AUtil", ficheiro.getAsString(MediaStore.DownloadColumns.RELATIVE_PATH));
        String conteudo = pdf.toString(StandardCharsets.ISO_8859_1);
        assertTrue(conteudo.startsWith("%PDF") && conteudo.contains("/Count 6 "));
        assertTrue(conteudo.contains("(Chave de fendas 6mm)"));
        Intent aberto = shadowOf(r).getNextStartedActivity();
        assertEquals("com.happy2print.premium", aberto.getPackage());
        assertTrue(aberto.getData().getPath().endsWith("/AUtil/" + ficheiro.getAsString(MediaStore.DownloadColumns.DISPLAY_NAME)));
    }

    /** An unknown code is refused; a product checked on the service, its label data
     *  brought from it and two labels sent as ZPL to the Bluetooth printer. */
    @Test
    public void onlineLabelsOfAProductGoToTheZebraPrinter() throws Exception {
        WMenu menu = Fixture.importedMenu("001;");
        Fixture.signIn(menu, "ADMIN", "V01");
        frmImpEtiquetas f = Fixture.start(frmImpEtiquetas.class, Fixture.pressMenu(menu, "Etiquetas (Online)"));
        assertTrue(((Esel) f.findViewById(R.id.eselArmazem)).GetLista().contains("003©[003] Armazém Lisboa")); // the service's list

        EditText produto = f.findViewById(R.id.txtProduto);
        produto.setText("P999");
        f.findViewById(R.id.butVerProduto).performClick();
        Fixture.idle();
        assertEquals("Produto não encontrado!", ShadowToast.getTextOfLatestToast());
        assertEquals("", produto.getText().toString());
        produto.setText("P002");
        f.findViewById(R.id.butVerProduto).performClick();
        Fixture.idle();
        assertEquals("Parafuso M6x30 inox", ((TextView) f.findViewById(R.id.tvDescProd)).getText().toString());

        frmImpEtiquetasResult r = search(f);
        ListView linhas = r.findViewById(R.id.lvwEtiquetasImprimir);
        assertEquals(1, linhas.getAdapter().getCount());
        View mais = linhas.getAdapter().getView(0, null, linhas).findViewById(R.id.butRowMais);
        mais.performClick();
        mais.performClick();
        printer(r, "4");
        print(r, "E01");
        assertEquals("^XA^CI28^PW560^LL296^PON^FO20,20^A0N,28,28^FDParafuso M6x30 inox^FS^FO20,55^A0N,22,22^FDP002^FS"
                + "^FO20,82^A0N,20,20^FD^FS^FO20,110^BY2^BCN,110,Y,N,N^FDP002^FS^PQ2^XZ\r\n", sent());

        linhas.getAdapter().getView(0, null, linhas).findViewById(R.id.eintRowNumeroEtiq)
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0)); // the row's count, edited in its dialog
        AlertDialog contagem = (AlertDialog) ShadowDialog.getLatestDialog();
        Inteiro digitado = (Inteiro) shadowOf(contagem).getView();
        digitado.requestFocus();
        digitado.setText("1500");
        contagem.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // Ok
        Fixture.idle();
        assertEquals(1500, ((Inteiro) linhas.getAdapter().getView(0, null, linhas).findViewById(R.id.eintRowNumeroEtiq)).getValor());
    }

    /** Printing's checks and the other printers: no label asked for, Bluetooth off, then the
     *  Zebra MZ320 (CPCL) and the SPRT L51 (ESC/POS) commands for one label. */
    @Test
    public void printingChecksItsInputAndSpeaksEachPrinterLanguage() throws Exception {
        WMenu menu = Fixture.importedMenu("001;");
        Fixture.signIn(menu, "ADMIN", "V01");
        frmImpEtiquetas f = Fixture.start(frmImpEtiquetas.class, Fixture.pressMenu(menu, "Etiquetas (Offline)"));
        ((EditText) f.findViewById(R.id.txtProduto)).setText("5601234000042"); // P004's barcode
        frmImpEtiquetasResult r = search(f);
        r.findViewById(R.id.butImprimir).performClick();
        assertEquals("Não indicou registos a imprimir", ShadowToast.getTextOfLatestToast());

        ListView linhas = r.findViewById(R.id.lvwEtiquetasImprimir);
        linhas.getAdapter().getView(0, null, linhas).findViewById(R.id.butRowMais).performClick();
        printer(r, "0");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        print(r, "E01");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("O Bluetooth está desligado"));
        assertEquals("", sent());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        print(r, "E01");
        assertEquals("! 0 200 200 296 1\r\nTEXT 5 0 10 10 Chave de fendas 6mm\r\nTEXT 7 0 10 50 P004\r\nTEXT 7 0 10 80 \r\n"
                + "BARCODE-TEXT 7 0 5\r\nBARCODE 128 1 1 100 10 115 P004\r\nFORM\r\nPRINT\r\n", sent());

        ShadowBluetoothDevice.reset(); // a new socket: Robolectric hands out one socket for all devices
        printer(r, "3");
        print(r, "E01");
        assertEquals("\u001B@\u001BE\u0001Chave de fendas 6mm\n\u001BE\u0000P004\n"
                + "\u001Dh\u0050\u001Dw\u0002\u001DH\u0002\u001Dk\u0049\u0006{BP004\u001Bd\u0003", sent());
    }

    /** Pesquisar on the filter screen, then the result screen it starts. */
    static frmImpEtiquetasResult search(frmImpEtiquetas f) {
        f.findViewById(R.id.butPesquisar).performClick();
        Fixture.idle();
        return Fixture.start(frmImpEtiquetasResult.class, shadowOf(f).getNextStartedActivityForResult().intent);
    }

    static void printer(frmImpEtiquetasResult r, String modelo) {
        SaveSettings.setStringSetting(r, "ModeloImp", modelo);
        SaveSettings.setStringSetting(r, "BluAddr", IMPRESSORA);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** Imprimir, then the label format picked in Dlg_SelEtiqueta and its Imprimir. */
    static void print(frmImpEtiquetasResult r, String formato) {
        r.findViewById(R.id.butImprimir).performClick();
        Fixture.idle();
        Dialog d = ShadowDialog.getLatestDialog();
        ((Esel) d.findViewById(R.id.eselModeloEtiqueta)).SetChave(formato);
        d.findViewById(R.id.butImprimir).performClick();
        Fixture.idle();
    }

    /** What reached the printer's Bluetooth socket. */
    static String sent() throws Exception {
        InputStream sink = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(IMPRESSORA)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).getOutputStreamSink();
        byte[] b = new byte[sink.available()];
        sink.read(b);
        return new String(b, StandardCharsets.ISO_8859_1);
    }
}
