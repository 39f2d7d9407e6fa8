package pt.elsif.autil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Product look-up on the imported data and on the service; the menu's gates. */
@RunWith(RobolectricTestRunner.class)
public class ConsultaProdutosTest {

    @Before
    public void setUp() {
        Fixture.fresh();
    }

    @After
    public void tearDown() {
        Fixture.stop();
    }

    /** A typed part of a code lists the matches; a scan opens the product's prices and stock. */
    @Test
    public void offlineLookupListsTypedCodesAndOpensAScannedProduct() throws Exception {
        WMenu menu = Fixture.importedMenu("001;002;");
        Fixture.signIn(menu, "ADMIN", "V01");
        frmPesqProdutos p = Fixture.start(frmPesqProdutos.class, Fixture.pressMenu(menu, "Consultas de Produtos (Offline)"));

        EditText codigo = p.findViewById(R.id.pesqprodutos_txtCodigo);
        codigo.setText("P00");
        p.findViewById(R.id.pesqprodutos_butPesquisar).performClick();
        Fixture.idle();
        ListView lista = p.findViewById(R.id.pesqprodutos_lvwProdutos);
        assertTrue(lista.getAdapter().getCount() > 1);
        for (int i = 0; i < lista.getAdapter().getCount(); i++)
            assertTrue(((Produto) lista.getAdapter().getItem(i)).Codigo.contains("P00"));
        assertEquals("", codigo.getText().toString()); // several hits: a list to pick from, the fields cleared

        Fixture.scan("0123"); // starts with "01" but holds no whole GTIN: searched as it is
        assertEquals("0123", codigo.getText().toString()); // no hit: the field keeps the code
        assertEquals(0, lista.getAdapter().getCount());

        Fixture.scan("5601234000011"); // P001's barcode
        frmDadosProdutos f = Fixture.start(frmDadosProdutos.class, shadowOf(p).getNextStartedActivityForResult().intent);
        assertEquals("P001 - Martelo de carpinteiro 500g", text(f, R.id.frmdadosprodutos_DescricaoProduto));
        assertEquals("12.50€", text(f, R.id.frmdadosprodutos_Preco1));
        assertEquals("23.00% Exc.", text(f, R.id.frmdadosprodutos_IvaIncluido));
        assertEquals("6.20€", text(f, R.id.tvUPCompra)); // ADMIN sees costs
        f.findViewById(R.id.frmdadosprodutos_chkIVA).performClick();
        assertEquals("15.38€", text(f, R.id.frmdadosprodutos_Preco1));
        assertEquals("001=40.0 002=6.0", stock(f));
    }

    /** The button stops at the refused registration; behind it, the search asks for a
     *  text, then lists the service's products with stock in the chosen warehouse and opens one. */
    @Test
    public void onlineLookupRunsBehindTheRegistrationCheck() throws Exception {
        WMenu menu = Fixture.importedMenu("001;002;");
        Fixture.signIn(menu, "ADMIN", "V01");
        assertNull(Fixture.pressMenu(menu, "Consultas de Produtos (Online)"));
        assertTrue(alert().contains("sem registo válido"));

        frmPesqProdutos p = Fixture.start(frmPesqProdutos.class, frmPesqProdutos.GetBaseIntent(menu, false));
        p.findViewById(R.id.pesqprodutos_butPesquisar).performClick();
        Fixture.idle();
        assertEquals("Tem que introduzir pelo menos 1 caractere na pesquisa", alert());

        p.findViewById(R.id.butSelArmazem).performClick();
        Fixture.idle();
        Dialog armazens = ShadowDialog.getLatestDialog();
        shadowOf((ListView) armazens.findViewById(R.id.frmpesqprodutos_importaarm_lvwArmazens)).performItemClick(1); // 002
        armazens.findViewById(R.id.frmpesqprodutos_importaarm_butSelecionar).performClick();
        assertEquals("Apenas produtos com exist.: 002; ", ((TextView) p.findViewById(R.id.butSelArmazem)).getText().toString());

        ((EditText) p.findViewById(R.id.pesqprodutos_txtCodigo)).setText("P00");
        p.findViewById(R.id.pesqprodutos_butPesquisar).performClick();
        Fixture.idle();
        ListView lista = p.findViewById(R.id.pesqprodutos_lvwProdutos);
        assertEquals(2, lista.getAdapter().getCount());
        assertEquals("P004", ((Produto) lista.getAdapter().getItem(0)).Codigo);
        assertEquals("P001", ((Produto) lista.getAdapter().getItem(1)).Codigo);

        shadowOf(lista).performItemClick(0);
        frmDadosProdutos f = Fixture.start(frmDadosProdutos.class, shadowOf(p).getNextStartedActivityForResult().intent);
        assertEquals("P004 - Chave de fendas 6mm", text(f, R.id.frmdadosprodutos_DescricaoProduto));
        assertEquals("4.75€", text(f, R.id.frmdadosprodutos_Preco1));
        assertEquals("001=60.0 002=25.0", stock(f));

        Fixture.scan("5601234000042"); // P004's EAN: the service finds the product by its barcode
        f = Fixture.start(frmDadosProdutos.class, shadowOf(p).getNextStartedActivityForResult().intent);
        assertEquals("P004 - Chave de fendas 6mm", text(f, R.id.frmdadosprodutos_DescricaoProduto));
    }

    /** WMenu: labels need a user; data imported by another version block the offline look-up
     *  and offline labels, while online labels need no version check. */
    @Test
    public void menuChecksTheUserAndTheVersionOfTheData() throws Exception {
        WMenu menu = Fixture.importedMenu("001;");
        assertNull(Fixture.pressMenu(menu, "Etiquetas (Offline)"));
        assertEquals("Não definiu o utilizador!", alert());

        Fixture.signIn(menu, "ADMIN", "V01");
        MainMod.lastVersion = "00010000"; // as WMenu reads it from the data of an older version
        assertNull(Fixture.pressMenu(menu, "Consultas de Produtos (Offline)"));
        assertEquals(MainMod.Msg_lastVersionWarning, alert());
        assertNull(Fixture.pressMenu(menu, "Etiquetas (Offline)"));
        Intent online = Fixture.pressMenu(menu, "Etiquetas (Online)");
        assertTrue(online.getBooleanExtra("online", false));
    }

    static String alert() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog && d.isShowing() ? shadowOf((AlertDialog) d).getMessage().toString() : "";
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The warehouses frmDadosProdutos lists, "code=stock" each. */
    static String stock(frmDadosProdutos f) {
        ListView l = f.findViewById(R.id.frmdadosproduto_lvwarmazens);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            Armazem a = (Armazem) l.getAdapter().getItem(i);
            s.append(i == 0 ? "" : " ").append(a.Codigo).append('=').append(a.Existencia);
        }
        return s.toString();
    }

}
