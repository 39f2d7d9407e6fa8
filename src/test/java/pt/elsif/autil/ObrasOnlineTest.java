/*
 * Tests the online works screens, which write straight to the back office instead of the local
 * database. openOnlineWorks lets the menu's registration check refuse, then starts the works list
 * from the intent GetBaseIntent builds, so every test begins behind that check. The tests add,
 * edit and delete works and movements and read the outcome through Fixture.backOffice. They also
 * show that each action first asks the service whether the record still exists, by making the
 * service unreachable or by deleting or changing rows beneath the open screens. The navigation
 * helpers come from ObrasOfflineTest.
 */
package pt.elsif.autil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Works online and their material movements, from behind the registration check. */
@RunWith(RobolectricTestRunner.class)
public class ObrasOnlineTest {

    @Before
    public void setUp() {
        Fixture.fresh();
    }

    @After
    public void tearDown() {
        Fixture.stop();
    }

    @Test
    public void worksAreListedCreatedEditedAndDeletedInTheBackOffice() throws Exception {
        frmRecolhaObras_OL list = openOnlineWorks();
        assertEquals(1, list.m_tabela.size()); // V01's open work

        list.findViewById(R.id.frmrecolha_obras_butAdicionar).performClick();
        Intent add = shadowOf(list).getNextStartedActivityForResult().intent;
        ActivityController<frmRecolhaObras_Adicionar_OL> c = ObrasOfflineTest.open(frmRecolhaObras_Adicionar_OL.class, add);
        frmRecolhaObras_Adicionar_OL form = c.get();
        form.findViewById(R.id.frmrecolha_obras_adicionar_butGravar).performClick();
        assertEquals("Tem que selecionar o Cliente !", ObrasOfflineTest.alertMessage());
        Fixture.press(AlertDialog.BUTTON_POSITIVE);
        form.findViewById(R.id.frmrecolha_obras_adicionar_butCliente).performClick();
        // Fixture.pick completes the client search, started by the button, with code C002.
        Fixture.pick(form, shadowOf(form).getNextStartedActivityForResult().intent, "C002");
        form.findViewById(R.id.frmrecolha_obras_adicionar_butTipoObra).performClick();
        // The second type row is CON, which the back office row must show.
        ObrasOfflineTest.pick(1);
        Fixture.type(form, R.id.frmrecolha_obras_adicionar_txtDescricao, "Vedação do parque");
        form.findViewById(R.id.frmrecolha_obras_adicionar_butGravar).performClick();
        Fixture.idle();
        assertTrue(form.isFinishing());
        ObrasOfflineTest.close(c);
        String codigo = Fixture.backOffice("Select Codigo from Obras Where Descricao='Vedação do parque'");
        // The back office keeps the client's name in DesCliente next to its code. The vendor is
        // the signed-in V01 and the Estado is A.
        assertEquals("C002|Maria Fernandes|CON|V01|A", Fixture.backOffice("Select Cliente||'|'||DesCliente||'|'||TipoObra||'|'||Vendedor||'|'||Estado from Obras Where Codigo=?", codigo));

        shadowOf(list).receiveResult(add, Activity.RESULT_OK, null);
        Fixture.idle();
        assertEquals(2, list.m_tabela.size());
        // The row is looked up by code because the list's order is not assumed here.
        int pos = position(list, codigo);
        ObrasOfflineTest.contextMenu(list, R.id.frmrecolha_obras_lvwObras, pos, "Editar Obra");
        Intent edit = shadowOf(list).getNextStartedActivityForResult().intent;
        c = ObrasOfflineTest.open(frmRecolhaObras_Adicionar_OL.class, edit);
        Fixture.type(c.get(), R.id.frmrecolha_obras_adicionar_txtDescricao, "Vedação do parque norte");
        c.get().findViewById(R.id.frmrecolha_obras_adicionar_butGravar).performClick();
        Fixture.idle();
        ObrasOfflineTest.close(c);
        // Only the description changed. The type picked at creation is still CON.
        assertEquals("Vedação do parque norte|CON", Fixture.backOffice("Select Descricao||'|'||TipoObra from Obras Where Codigo=?", codigo));

        shadowOf(list).receiveResult(edit, Activity.RESULT_OK, null);
        Fixture.idle();
        ObrasOfflineTest.contextMenu(list, R.id.frmrecolha_obras_lvwObras, position(list, codigo), "Eliminar Obra");
        // A positive answer to the confirmation deletes the work in the back office.
        Fixture.press(AlertDialog.BUTTON_POSITIVE); // "Sim"
        assertEquals("0", Fixture.backOffice("Select count(*) from Obras Where Codigo=?", codigo));
        // The list reloads without the deleted work, back to one row.
        assertEquals(1, list.m_tabela.size());
    }

    @Test
    public void aMovementOrWorkGoneFromTheBackOfficeIsRefused() throws Exception {
        frmRecolhaObras_OL list = openOnlineWorks();
        tap(list, 0);
        Fixture.press(AlertDialog.BUTTON_POSITIVE); // the client's note
        frmRecolhaObras_Mov_OL mov = Fixture.start(frmRecolhaObras_Mov_OL.class, shadowOf(list).getNextStartedActivityForResult().intent);
        // The address is kept so it can be restored, because the field is static and would
        // otherwise leak into later steps.
        String address = MainMod.WS_AUtilService_ServerAddress;
        MainMod.WS_AUtilService_ServerAddress = "http://127.0.0.1:1/AndroidImportService"; // nothing listens: the checks fail
        ObrasOfflineTest.contextMenu(mov, R.id.frmrecolha_obras_mov_lvwObraMov, 0, "Editar Lançamento");
        assertTrue(ObrasOfflineTest.alertMessage().startsWith("Ocorreu um erro")); // not "Registo inexistente !"
        Fixture.press(AlertDialog.BUTTON_POSITIVE);
        // Tapping a work also checks with the service first, so the client's note never appears
        // while the service is down.
        tap(list, 0);
        assertTrue(ObrasOfflineTest.alertMessage().startsWith("Ocorreu um erro")); // not the client's note on the way in
        Fixture.press(AlertDialog.BUTTON_POSITIVE);
        MainMod.WS_AUtilService_ServerAddress = address;
        // The movements are removed beneath the open screen, so the next edit finds its record
        // gone.
        Fixture.service.update("Delete From MovObras Where Obra='1'");
        ObrasOfflineTest.contextMenu(mov, R.id.frmrecolha_obras_mov_lvwObraMov, 0, "Editar Lançamento");
        assertEquals("Registo inexistente !", ObrasOfflineTest.alertMessage());
        Fixture.press(AlertDialog.BUTTON_POSITIVE); // the lines are asked again
        // After the alert the movements are fetched again and none are left.
        assertEquals(0, mov.m_tabela.size());

        // With the work's Estado changed to E, adding a movement is refused and the movements
        // screen finishes.
        Fixture.service.update("Update Obras set Estado='E' Where Codigo='1'");
        mov.findViewById(R.id.frmrecolha_obras_mov_butAdicionar).performClick();
        Fixture.idle();
        assertEquals("Obra inexistente ou já encerrada!", ObrasOfflineTest.alertMessage());
        Fixture.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(mov.isFinishing());
        tap(list, 0);
        assertEquals("Obra inexistente ou já encerrada!", ObrasOfflineTest.alertMessage());
        Fixture.press(AlertDialog.BUTTON_POSITIVE); // the list is asked again
        // After this alert the list is fetched again and the work no longer appears.
        assertEquals(0, list.m_tabela.size());
    }

    @Test
    public void movementIsAddedEditedAndDeletedInTheBackOffice() throws Exception {
        frmRecolhaObras_OL list = openOnlineWorks();
        tap(list, 0);
        // The client's note shows before the movements screen opens and must be dismissed.
        assertTrue(ObrasOfflineTest.alertMessage().contains("Pagamento a 30 dias")); // the client's note first
        Fixture.press(AlertDialog.BUTTON_POSITIVE);
        frmRecolhaObras_Mov_OL mov = Fixture.start(frmRecolhaObras_Mov_OL.class, shadowOf(list).getNextStartedActivityForResult().intent);
        assertEquals(1, mov.m_tabela.size());

        mov.findViewById(R.id.frmrecolha_obras_mov_butAdicionar).performClick();
        Fixture.idle();
        Intent ii = shadowOf(mov).getNextStartedActivityForResult().intent;
        ActivityController<frmRecolhaObras_Mov_Ins_OL> c = ObrasOfflineTest.open(frmRecolhaObras_Mov_Ins_OL.class, ii);
        frmRecolhaObras_Mov_Ins_OL ins = c.get();
        ins.findViewById(R.id.frmRecolha_obras_mov_ins_butGravar).performClick();
        assertEquals("Tem que preencher o produto !", ObrasOfflineTest.alertMessage());
        Fixture.press(AlertDialog.BUTTON_POSITIVE);
        Fixture.type(ins, R.id.frmRecolha_obras_mov_ins_txtProduto, "P004");
        ins.findViewById(R.id.frmRecolha_obras_mov_ins_butVerProduto).performClick();
        Fixture.idle();
        // One Mais takes the quantity from 1 to 2.
        ins.findViewById(R.id.frmRecolha_obras_mov_ins_butMais).performClick(); // 2
        ins.findViewById(R.id.frmRecolha_obras_mov_ins_butGravar).performClick();
        Fixture.idle();
        ObrasOfflineTest.close(c);
        assertEquals("002|A01|S|2|ADMIN", Fixture.backOffice("Select Armazem||'|'||Localizacao||'|'||TipoLancamento||'|'||Quantidade||'|'||Utilizador from MovObras Where Obra='1' and Produto='P004'"));
        // The stock of P004 in warehouse 002 falls from 25 to 23 when the movement of 2 is saved.
        assertEquals("23", Fixture.backOffice("Select Existencia from ProdutosInventario Where Armazem='002' and Codigo='P004'"));

        shadowOf(mov).receiveResult(ii, Activity.RESULT_OK, null);
        Fixture.idle();
        assertEquals(2, mov.m_tabela.size());
        // The new movement is in one of the two rows, and the other row is the one present from
        // the start.
        int pos = mov.m_tabela.get(0).Produto.equals("P004") ? 0 : 1;
        ObrasOfflineTest.contextMenu(mov, R.id.frmrecolha_obras_mov_lvwObraMov, pos, "Editar Lançamento");
        Intent edit = shadowOf(mov).getNextStartedActivityForResult().intent;
        c = ObrasOfflineTest.open(frmRecolhaObras_Mov_Ins_OL.class, edit);
        // One Mais takes the loaded quantity 2 to 3.
        c.get().findViewById(R.id.frmRecolha_obras_mov_ins_butMais).performClick(); // 3
        c.get().findViewById(R.id.frmRecolha_obras_mov_ins_butGravar).performClick();
        Fixture.idle();
        assertTrue(c.get().isFinishing());
        ObrasOfflineTest.close(c);
        assertEquals("3", Fixture.backOffice("Select Quantidade from MovObras Where Obra='1' and Produto='P004'"));

        shadowOf(mov).receiveResult(edit, Activity.RESULT_OK, null);
        Fixture.idle();
        ObrasOfflineTest.contextMenu(mov, R.id.frmrecolha_obras_mov_lvwObraMov, pos, "Eliminar Lançamento");
        Fixture.press(AlertDialog.BUTTON_POSITIVE); // "Sim"
        assertEquals("0", Fixture.backOffice("Select count(*) from MovObras Where Obra='1' and Produto='P004'"));
        // After the delete the stock is back at 25. With the quantity at 3 it would be 22 just
        // before, so the delete returns the whole last quantity.
        assertEquals("25", Fixture.backOffice("Select Existencia from ProdutosInventario Where Armazem='002' and Codigo='P004'"));
        assertEquals(1, mov.m_tabela.size());
    }

    // ---- helpers ----

    /** WMenu's button asks the registration check, which refuses; the screen it opens once the
     *  check passes, with the same intent, is started from behind it. */
    static frmRecolhaObras_OL openOnlineWorks() throws Exception {
        WMenu menu = Fixture.importedMenu("001;002;");
        Fixture.signIn(menu, "ADMIN", "V01");
        // The refused check starts nothing, so pressMenu gives null and an alert explains why.
        assertNull(Fixture.pressMenu(menu, "Recolha de Obras (Online)"));
        assertFalse(ObrasOfflineTest.alertMessage().isEmpty()); // the refusal
        Fixture.press(AlertDialog.BUTTON_POSITIVE);
        // GetBaseIntent builds the intent the menu would use once the check passed, for the
        // signed-in user and vendor.
        Intent i = frmRecolhaObras_OL.GetBaseIntent(menu, MainMod.GetUtilizadorFromLogin(menu, MainMod.Utilizador), MainMod.Vendedor);
        return Fixture.start(frmRecolhaObras_OL.class, i);
    }

    static void tap(frmRecolhaObras_OL list, int pos) {
        ListView lv = list.findViewById(R.id.frmrecolha_obras_lvwObras);
        // A real row view is passed so the item listener is called as for a user's tap.
        lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
        Fixture.idle();
    }

    static int position(frmRecolhaObras_OL list, String codigo) {
        // Returns the index of the first work with this code, or -1 when none has it.
        for (int i = 0; i < list.m_tabela.size(); i++)
            if (list.m_tabela.get(i).Codigo.equals(codigo)) return i;
        return -1;
    }
}
