package pt.elsif.autil;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** An inventory count, collected and sent. */
@RunWith(RobolectricTestRunner.class)
public class InventarioTest {

    @Before
    public void setUp() {
        Fixture.fresh();
        // A static collection of MainMod, emptied as Fixture.fresh empties the other static state,
        // so that no entries from an earlier test remain.
        MainMod.m_nregistos_browse.clear();
    }

    @After
    public void tearDown() {
        Fixture.stop();
    }

    @Test
    public void countIsCollectedInThePresetLocations() throws Exception {
        WMenu menu = Fixture.importedMenu("001;002;003;");
        Fixture.signIn(menu, "ADMIN", "V01");
        // pressMenu answers the password dialog if one opens and returns the intent that starts
        // this screen.
        frmRecolhaInventario f = Fixture.start(frmRecolhaInventario.class, Fixture.pressMenu(menu, "Recolha de Inventário"));
        f.eselArmazem.SetChave("001");
        f.butPesqProdutos.performClick();
        Fixture.idle();
        Dialog locais = ShadowDialog.getLatestDialog(); // the locations preset for 001 and V01, all ticked
        // Inverte unticks every preset location, so OK is refused; a second Inverte ticks them
        // back.
        locais.findViewById(R.id.dlg_inv_armloc_butInverte).performClick();
        locais.findViewById(R.id.dlg_inv_armloc_butOk).performClick();
        assertEquals("Tem de selecionar pelo menos uma localização !", TransferenciasTest.message());
        locais.findViewById(R.id.dlg_inv_armloc_butInverte).performClick();
        locais.findViewById(R.id.dlg_inv_armloc_butOk).performClick();
        // With both locations ticked, OK starts frmLancaProdutos for a result, filtered to those
        // locations.
        Intent li = shadowOf(f).getNextStartedActivityForResult().intent;
        assertEquals("A01;A02;", li.getStringExtra("filtrolocalizacoes"));

        frmLancaProdutos lp = Fixture.start(frmLancaProdutos.class, li);
        // The product is reached by pressing "C" in two letter screens; AAZZ's result goes to AZ,
        // then AZ's result goes to frmLancaProdutos.
        lp.butSelProdutos.performClick();
        Intent i1 = shadowOf(lp).getNextStartedActivityForResult().intent;
        frmProdutosAZ az = Fixture.start(frmProdutosAZ.class, i1);
        Fixture.find(az.getWindow().getDecorView(), "C").performClick();
        Intent i2 = shadowOf(az).getNextStartedActivityForResult().intent;
        frmProdutosAAZZ aazz = Fixture.start(frmProdutosAAZZ.class, i2);
        Fixture.find(aazz.getWindow().getDecorView(), "C").performClick();
        shadowOf(az).receiveResult(i2, shadowOf(aazz).getResultCode(), shadowOf(aazz).getResultIntent());
        shadowOf(lp).receiveResult(i1, shadowOf(az).getResultCode(), shadowOf(az).getResultIntent());
        Fixture.idle();
        // Two presses of plus on the first row make the quantity 2, which is the P004 line checked
        // below.
        View row = lp.m_listview.getAdapter().getView(0, null, lp.m_listview);
        row.findViewById(R.id.invlista_butMais).performClick();
        row.findViewById(R.id.invlista_butMais).performClick();
        lp.finish();
        shadowOf(f).receiveResult(li, Activity.RESULT_OK, null);

        // The scanner route asks for the locations again; OK keeps them all ticked.
        f.butScanner.performClick();
        Fixture.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.dlg_inv_armloc_butOk).performClick();
        Intent si = shadowOf(f).getNextStartedActivityForResult().intent;
        frmRecolhaInventarioScanner s = Fixture.start(frmRecolhaInventarioScanner.class, si);
        Fixture.scan("[)>06<|>9NP006<|>1TZ24<|>SSN001");
        // The second scan repeats serial SN001 and is refused with an alert; after it is
        // dismissed, SN002 is accepted.
        Fixture.scan("[)>06<|>9NP006<|>1TZ24<|>SSN001");
        assertEquals("Já efectuou recolha desse número de série!", TransferenciasTest.message());
        Fixture.press(AlertDialog.BUTTON_POSITIVE);
        Fixture.scan("[)>06<|>9NP006<|>1TZ24<|>SSN002");
        s.finish();
        shadowOf(f).receiveResult(si, Activity.RESULT_OK, null);

        frmBrowseLancamentos b = Fixture.start(frmBrowseLancamentos.class, shadowOf(f).getNextStartedActivityForResult().intent);
        assertEquals(2, b.m_listview._getRecordCount());
        assertEquals("Alt.", b.m_listview._getStringColumnValue(0, "Modo"));
        // P004 at A02 counts 2 from the plus presses; P006 at A01, lot Z24, counts 2 from the two
        // serials.
        assertEquals("P004 A02 2;P006 A01 Z24 2", TransferenciasTest.local("Select group_concat(Codigo||' '||trim(Localizacao||' '||Lote)||' '||Quantidade, ';') from ProdutosInventario Where Inventariado=1"));
        assertEquals("SN001 SN002", TransferenciasTest.local("Select group_concat(NumSerie, ' ') from SacoNumSerie Where Armazem='001' and Produto='P006' and Lote='Z24'"));
    }

    @Test
    public void sentCountsAreResetAndThePresetLocationsClosed() throws Exception {
        WMenu menu = Fixture.importedMenu("001;002;003;");
        Fixture.signIn(menu, "ADMIN", "V01");
        // Counts are written here without the screens, through the same MainMod call that
        // frmLancaProdutos uses.
        Utilizador u = MainMod.GetUtilizadorFromLogin(menu, "ADMIN");
        count(u, "P004", "001", 7);
        count(u, "P001", "002", 4);
        ContentValues serie = new ContentValues(); // a serial the scanner counted
        serie.put("Armazem", "001");
        serie.put("Produto", "P006");
        serie.put("Lote", "Z24");
        serie.put("NumSerie", "SN001");
        DB_Empresa db = new DB_Empresa(menu, MainMod.DB_EmpresaName);
        db.open();
        db.Insert("SacoNumSerie", serie);
        db.close();
        // frmRecolhaInventario is only needed for the vendor and user it carries into the send
        // screen.
        frmRecolhaInventario f = Fixture.start(frmRecolhaInventario.class, Fixture.pressMenu(menu, "Recolha de Inventário"));

        // the screen "Enviar" opens once the service and registration checks pass
        frmEnviaRecolhasInventarioSeleciona e = Fixture.start(frmEnviaRecolhasInventarioSeleciona.class,
                frmEnviaRecolhasInventarioSeleciona.GetBaseIntent(f, f.m_vendedor, f.m_utilizador));
        option(e, 0, "Desliga Todos");
        e.butEnviar.performClick();
        Fixture.idle();
        assertEquals("Não tem selecionou recolhas para enviar!", TransferenciasTest.message());
        // Row 1 holds warehouse 002's count; deleting it, once confirmed, leaves only 001 to send.
        option(e, 1, "Eliminar Toda a Recolha"); // 002
        Fixture.press(AlertDialog.BUTTON_POSITIVE);
        e.butEnviar.performClick();
        Fixture.idle();
        // Preset locations exist for V01 and 001, so sending first warns that the count will close
        // them; confirming sends one count.
        assertEquals("Tem localizações pré-definidas para a combinação vendedor/armazém.\nAo enviar, será dada como concluída a inventariação para cada armazém.", TransferenciasTest.message());
        Fixture.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("1 contagem(ns) registada(s).", TransferenciasTest.message());
        Fixture.press(AlertDialog.BUTTON_POSITIVE);

        assertEquals(true, e.isFinishing());
        // The back office now holds the 7 that was sent, and P001 in 002 keeps 6, not the deleted
        // 4.
        assertEquals("7", Fixture.backOffice("Select Existencia from ProdutosInventario Where Armazem='001' and Codigo='P004'"));
        assertEquals("6", Fixture.backOffice("Select Existencia from ProdutosInventario Where Armazem='002' and Codigo='P001'"));
        // Locally, the sent P004 row is marked 2 with its quantity reset, and the deleted P001 row
        // is back to 0 0.
        assertEquals("P001 0 0;P004 2 0", TransferenciasTest.local("Select group_concat(Codigo||' '||Inventariado||' '||Quantidade, ';') from (Select * from ProdutosInventario Where (Armazem='001' and Codigo='P004') or (Armazem='002' and Codigo='P001') Order by Codigo)"));
        // Sending also empties the serial table and marks the preset locations processed with S.
        assertEquals("0 S", TransferenciasTest.local("Select (Select count(*) from SacoNumSerie)||' '||group_concat(Processado) from InventarioArmLoc"));
    }

    /** A count as frmLancaProdutos keeps it. */
    static void count(Utilizador u, String produto, String armazem, double quantidade) {
        Inventario p = new Inventario();
        // The row is found by product and warehouse through its NumRegisto, then updated with the
        // quantity for this user.
        p.LoadDBRegisto(RuntimeEnvironment.getApplication(), Integer.parseInt(TransferenciasTest.local("Select NumRegisto from ProdutosInventario Where Codigo=? and Armazem=?", produto, armazem)));
        MainMod.ActualizaRegistoInventario(RuntimeEnvironment.getApplication(), p, quantidade, u);
    }

    /** Long-presses a row of the send list and picks an option of the menu it opens. */
    static void option(frmEnviaRecolhasInventarioSeleciona e, int row, String text) {
        // getChildAt counts visible children, so the row must be laid out on screen.
        e.m_listview.getChildAt(row).performLongClick();
        Fixture.idle();
        Fixture.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text).performClick();
        Fixture.idle();
    }
}
