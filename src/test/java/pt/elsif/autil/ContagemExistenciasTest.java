/*
 * Robolectric test of the stock count by supplier, from the menu through the import, the counting
 * and the send. The count rows are downloaded into a local file that contagens queries. Sending
 * empties that file and writes both the count and the stock into the back office, which
 * Fixture.backOffice reads. Each test starts from Fixture.fresh() and ends with Fixture.stop().
 */
package pt.elsif.autil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A stock count by supplier, imported, counted and sent through the file-transfer calls. */
@RunWith(RobolectricTestRunner.class)
public class ContagemExistenciasTest {

    @Before
    public void setUp() {
        Fixture.fresh();
    }

    @After
    public void tearDown() {
        Fixture.stop();
    }

    @Test
    public void supplierStockIsImportedCountedAndSent() throws Exception {
        // The extra flag enables only the stock count module in the imported configuration.
        WMenu menu = Fixture.importedMenu("001;", R.id.conf_chkContaExistencias);
        Fixture.signIn(menu, "ADMIN", "V01");
        View botoes = menu.findViewById(R.id.loBotoes);
        assertNotNull(Fixture.find(botoes, "Contagem de Existências"));
        assertNull(Fixture.find(botoes, "Transferências entre Armazéns")); // the other modules are off

        // the screen the button opens once the registration check passes; empty, it opens the import
        frmContagemExistencias c = Fixture.start(frmContagemExistencias.class,
                frmContagemExistencias.GetBaseIntent(menu, MainMod.GetUtilizadorFromLogin(menu, MainMod.Utilizador)));
        Intent ii = shadowOf(c).getNextStartedActivityForResult().intent;
        frmContagemExistenciasImport im = Fixture.start(frmContagemExistenciasImport.class, ii);
        // Selecting before choosing a supplier is refused with a message.
        im.findViewById(R.id.frmcontagemexistenciasimport_butSeleccionar).performClick();
        assertEquals("Tem que selecionar um fornecedor!", TransferenciasTest.message());
        im.findViewById(R.id.frmcontagemexistenciasimport_butFornecedor).performClick();
        Intent fi = shadowOf(im).getNextStartedActivityForResult().intent;
        frmFornecedoresPesquisa fp = Fixture.start(frmFornecedoresPesquisa.class, fi);
        ((EditText) fp.findViewById(R.id.txtPesqCodigo)).setText("F001");
        fp.findViewById(R.id.butPesquisaCodDesc).performClick();
        Fixture.idle();
        // Robolectric does not route results between activities, so the search screen's result is
        // handed to the import screen by hand.
        shadowOf(im).receiveResult(fi, shadowOf(fp).getResultCode(), shadowOf(fp).getResultIntent());
        im.findViewById(R.id.frmcontagemexistenciasimport_butSeleccionar).performClick();
        Fixture.idle();
        // Only the result code matters here; the import has already written its rows.
        shadowOf(c).receiveResult(ii, shadowOf(im).getResultCode(), null);
        Fixture.idle();
        // One row comes in: warehouse 001, P006, location A01, lot Z24, stock 8.
        assertEquals("001 P006 A01 Z24 8", contagens("Select group_concat(Armazem||' '||Codigo||' '||Localizacao||' '||Lote||' '||Existencia, ';') from ProdutosRecolhaCF"));

        View row = c.m_listview.getAdapter().getView(0, null, c.m_listview);
        // Three increments and one decrement leave a count of 2, as the back-office row shows
        // later.
        row.findViewById(R.id.frmcontagemexistencias_row_butMais).performClick();
        row.findViewById(R.id.frmcontagemexistencias_row_butMais).performClick();
        row.findViewById(R.id.frmcontagemexistencias_row_butMais).performClick();
        row.findViewById(R.id.frmcontagemexistencias_row_butMenos).performClick();
        // Importing again is refused while unsent counts remain.
        c.findViewById(R.id.frmContagemExistencias_butImportar).performClick();
        assertEquals("Tem recolhas efectuadas!\nPrimeiro tem que enviar e só depois pode importar. ", TransferenciasTest.message());
        c.findViewById(R.id.frmContagemExistencias_butEnviar).performClick();
        Fixture.idle();
        assertEquals("Exportação terminada com sucesso!", TransferenciasTest.message());
        // A successful send empties the local count table.
        assertEquals("0", contagens("Select count(*) from ProdutosRecolhaCF"));
        assertEquals("P006 2 ADMIN", Fixture.backOffice("Select Codigo||' '||Contagem||' '||Utilizador from ProdutosRecolhaCF"));
        // The back-office stock of P006 becomes the counted 2, replacing 8.
        assertEquals("2", Fixture.backOffice("Select Existencia from ProdutosInventario Where Armazem='001' and Codigo='P006'"));
    }

    /** The first column of the first row of a query on the downloaded count file. */
    static String contagens(String sql) {
        // Opens the count file named by MainMod.DB_ContagemExistencias(), runs the raw query, and
        // closes both cursor and database; returns "" when no rows come back.
        DB_Transf db = new DB_Transf(RuntimeEnvironment.getApplication(), MainMod.DB_ContagemExistencias());
        db.open();
        Cursor c = db.Database().rawQuery(sql, null);
        String r = c.moveToFirst() ? c.getString(0) : "";
        c.close();
        db.close();
        return r;
    }
}
