/*
 * Robolectric tests of stock transfers between warehouses. Vendor transfers are scanned in
 * frmTransArmVendScanner and then browsed. Warehouse transfers are picked from frmLancaProdutos
 * through the filter and letter screens. Sending in frmEnvioTransferenciasArmazemSeleciona posts
 * the ticked pairs that the back office accepts and moves their stock. Each child screen is
 * started from the intent its parent recorded, and its result is handed back with receiveResult.
 * The static helpers write transfer lines directly, walk the letter pickers, tick send rows, read
 * the latest alert and query the company database.
 */
package pt.elsif.autil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Transfers between warehouses, collected and sent. */
@RunWith(RobolectricTestRunner.class)
public class TransferenciasTest {

    @Before
    public void setUp() {
        Fixture.fresh();
        // A static list held by MainMod outlives a single test in the same process, so it is
        // emptied first.
        MainMod.m_nregistos_browse.clear();
    }

    @After
    public void tearDown() {
        Fixture.stop();
    }

    @Test
    public void vendorTransfersAreScannedAndBrowsed() throws Exception {
        // Three warehouses are imported so that origin, destination and a third warehouse all
        // exist.
        WMenu menu = Fixture.importedMenu("001;002;003;");
        Fixture.signIn(menu, "ADMIN", "V01");
        frmTranfArmVend f = Fixture.start(frmTranfArmVend.class, Fixture.pressMenu(menu, "Transferências entre Armazéns de Vendedores"));
        assertEquals("001", f.eselArmOri.GetChave());
        assertEquals("002", f.eselArmDest.GetChave()); // the user's destination, locked
        assertFalse(f.eselArmDest.isEnabled());

        f.butScanner.performClick();
        // The scanner's start intent is kept so its result can be delivered back to the same
        // request.
        Intent si = shadowOf(f).getNextStartedActivityForResult().intent;
        frmTransArmVendScanner s = Fixture.start(frmTransArmVendScanner.class, si);
        Fixture.scan("5601234000011"); // the hammer: its stock line is picked and confirmed
        ListView lv = s.m_lvwReferencias;
        // Clicking the first stock line opens a confirmation, and its OK posts the line.
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
        Fixture.press(AlertDialog.BUTTON_POSITIVE);
        // Sets the quantity before the next scan, so the lot-coded product is posted with 3
        // instead of the 1 the hammer got.
        s.evalQuantidade.setValor(3);
        Fixture.scan("[)>06<|>9NP006<|>1TZ24<|>SSN001"); // lot and serial in the code: posted at once
        s.finish();
        // Ending the scanner with RESULT_OK makes the transfer screen open the browse list for a
        // result.
        shadowOf(f).receiveResult(si, Activity.RESULT_OK, null);

        frmBrowseLancamentos b = Fixture.start(frmBrowseLancamentos.class, shadowOf(f).getNextStartedActivityForResult().intent);
        assertEquals(2, b.m_listview._getRecordCount());
        assertEquals("Ins.", b.m_listview._getStringColumnValue(0, "Modo"));
        // The first line has an empty lot, so its trailing space is removed by trim; the second
        // line carries lot Z24 read from the code.
        assertEquals("P001 1 001 002 V01 A01;P006 3 001 002 V01 A01 Z24", local("Select group_concat(Produto||' '||Quantidade||' '||ArmOri||' '||ArmDest||' '||Vendedor||' '||trim(LocalizacaoOrigem||' '||Lote), ';') from TransferenciasArmazens Where TipoOpcao='1'"));
        // The serial number from the code is stored with the origin warehouse, the product and the
        // lot.
        assertEquals("001 P006 Z24 SN001", local("Select Armazem||' '||Produto||' '||Lote||' '||NumSerie from SacoNumSerie"));
    }

    @Test
    public void warehouseTransfersArePickedFromTheList() throws Exception {
        WMenu menu = Fixture.importedMenu("001;002;003;");
        Fixture.signIn(menu, "ADMIN", "V01");
        frmTranfArmVend f = Fixture.start(frmTranfArmVend.class, Fixture.pressMenu(menu, "Transferências entre Armazéns"));
        shadowOf(f).getNextStartedActivityForResult(); // the menu's start of this screen
        // With the same origin and destination, the product search opens nothing and shows a
        // toast.
        f.eselArmOri.SetChave("001");
        f.eselArmDest.SetChave("001");
        f.butPesqPro.performClick();
        assertNull(shadowOf(f).getNextStartedActivityForResult());
        assertEquals("O Armazem Origem não pode ser igual ao de Destino!", ShadowToast.getTextOfLatestToast());

        f.eselArmDest.SetChave("003");
        f.butPesqPro.performClick();
        frmLancaProdutos lp = Fixture.start(frmLancaProdutos.class, shadowOf(f).getNextStartedActivityForResult().intent);
        lp.butFiltros.performClick();
        Intent fi = shadowOf(lp).getNextStartedActivityForResult().intent;
        // Replaces the filter's warehouse with 002, where no product matches "parafuso". The
        // screen then shows a message and sets no result.
        frmProdutosFiltros none = Fixture.start(frmProdutosFiltros.class, new Intent(fi).putExtra("armazem", "002"));
        Fixture.type(none, R.id.invsel_txtDescricao, "parafuso"); // kept in 001 and 003 only
        none.findViewById(R.id.invsel_butSeleccionar).performClick();
        assertEquals("Não existem produtos nestas condições!", message());
        assertNull(shadowOf(none).getResultIntent());
        // The unchanged filter intent searches warehouse 001 for "martelo".
        frmProdutosFiltros fl = Fixture.start(frmProdutosFiltros.class, fi);
        Fixture.type(fl, R.id.invsel_txtDescricao, "martelo");
        fl.findViewById(R.id.invsel_butSeleccionar).performClick();
        shadowOf(lp).receiveResult(fi, Activity.RESULT_OK, shadowOf(fl).getResultIntent()); // the letters open
        pick(lp, "M", "MA", "MAR");
        // After the letters M, MA and MAR, only the hammer is left in the list.
        assertEquals(1, lp.m_tabela.size());

        View row = lp.m_listview.getAdapter().getView(0, null, lp.m_listview);
        // Each plus press adds one unit, so two presses record quantity 2.
        row.findViewById(R.id.invlista_butMais).performClick();
        row.findViewById(R.id.invlista_butMais).performClick();
        assertEquals("P001 2 001 003 1", local("Select group_concat(Produto||' '||Quantidade||' '||ArmOri||' '||ArmDest||' '||IvaTabVenda, ';') from TransferenciasArmazens Where TipoOpcao='2'"));
    }

    @Test
    public void sendMovesTheStockOfTheAcceptedPairsOnly() throws Exception {
        // Imported with the config option conf_chkTransferenciasSemExist passed to the fixture.
        WMenu menu = Fixture.importedMenu("001;002;003;", R.id.conf_chkTransferenciasSemExist);
        Fixture.signIn(menu, "ADMIN", "V01");
        Utilizador u = MainMod.GetUtilizadorFromLogin(menu, "ADMIN");
        // Writes four lines in four different origin and destination pairs; the send screen lists
        // them ordered by origin and then destination.
        transfer(u, "P001", "001", "002", 5);
        transfer(u, "P004", "001", "003", 2);
        transfer(u, "P004", "002", "001", 1);
        transfer(u, "P001", "002", "003", 1);
        frmTranfArmVend f = Fixture.start(frmTranfArmVend.class, Fixture.pressMenu(menu, "Transferências entre Armazéns"));
        assertEquals("Tem 4 transferências para enviar!", f.butEnviarTransf.getText().toString());
        Fixture.service.update("Update ProdutosInventario set Existencia=1 Where Armazem='001' and Codigo='P004'"); // sold meanwhile

        // the screen "Enviar" opens once the service and registration checks pass
        frmEnvioTransferenciasArmazemSeleciona e = Fixture.start(frmEnvioTransferenciasArmazemSeleciona.class,
                frmEnvioTransferenciasArmazemSeleciona.GetBaseIntent(f, 2, f.m_utilizador));
        ListView lv = e.m_listview;
        // Row 3 is the last pair, 002→003, which is removed through its long-press menu and then
        // confirmed.
        lv.getChildAt(3).performLongClick(); // 002->003 deleted
        Fixture.idle();
        Fixture.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Eliminar Transferência").performClick();
        Fixture.press(AlertDialog.BUTTON_POSITIVE);
        // With no row ticked, the send is refused with a message.
        e.butEnviar.performClick();
        Fixture.idle();
        assertEquals("Tem que selecionar pelo menos uma transferência para enviar!", message());

        // Row 0, 001→002, gets an observation, and the send date is set before rows 0 and 1 are
        // ticked.
        lv.getChildAt(0).performLongClick();
        Fixture.idle();
        Fixture.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Editar Observações").performClick();
        ((EditText) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView()).setText("Entrega urgente");
        Fixture.press(AlertDialog.BUTTON_POSITIVE);
        e.edatDataEnvio.setDataAMD("2024-06-28");
        tick(lv, 0);
        tick(lv, 1);
        e.butEnviar.performClick();
        Fixture.idle();
        assertEquals(2, e.m_tabela.size()); // the refused pair and the one not ticked stay
        // 001→003 is refused because it needs 2 of P004 at the origin, which now holds only 1.
        assertEquals("001 003 Sem existência na origem: P004", e.m_tabela.get(0).ArmOri + " " + e.m_tabela.get(0).ArmDest + " " + e.m_tabela.get(0).MsgErro);
        // The other row left is 002→001, which was never ticked and so has no error.
        assertEquals("", e.m_tabela.get(1).MsgErro);
        assertFalse(e.isFinishing());
        assertEquals("001003;002001", local("Select group_concat(ArmOri||ArmDest, ';') from (Select distinct ArmOri, ArmDest from TransferenciasArmazens Order by ArmOri, ArmDest)"));
        // 5 of P001 moved: 40 minus 5 leaves 35 in 001, and 002 goes from 6 to 11.
        assertEquals("35 11", local("Select group_concat(Existencia, ' ') from (Select Existencia from ProdutosInventario Where Codigo='P001' and Localizacao='A01' and Armazem in ('001','002') Order by Armazem)"));
        // The back office received the sent line with the chosen date and the observation.
        assertEquals("P001 5 001 002 2024-06-28 Entrega urgente", Fixture.backOffice("Select group_concat(Produto||' '||Quantidade||' '||ArmOri||' '||ArmDest||' '||DataSys||' '||Observacoes, ';') from TransferenciasArmazens"));
        assertEquals("35", Fixture.backOffice("Select Existencia from ProdutosInventario Where Armazem='001' and Codigo='P001'"));

        // restocked: the refused pair, still ticked, is sent again and now accepted
        Fixture.service.update("Update ProdutosInventario set Existencia=60 Where Armazem='001' and Codigo='P004'");
        // The refused row is still ticked, so pressing send again posts it, and this time it is
        // accepted.
        e.butEnviar.performClick();
        Fixture.idle();
        assertEquals(1, e.m_tabela.size());
        assertEquals("002001", local("Select group_concat(ArmOri||ArmDest, ';') from (Select distinct ArmOri, ArmDest from TransferenciasArmazens Order by ArmOri, ArmDest)"));
        // 2 of P004 moved: 60 minus 2 is 58 in 001, and 2 arrive in 003.
        assertEquals("58 2", local("Select group_concat(Existencia, ' ') from (Select Existencia from ProdutosInventario Where Codigo='P004' and Localizacao='A02' and Armazem in ('001','003') Order by Armazem)"));
    }

    @Test
    public void withoutTheStockOptionQuantitiesStopAtTheFreeStock() throws Exception {
        WMenu menu = Fixture.importedMenu("001;002;003;", R.id.conf_chkTransferenciasSemExist);
        Fixture.signIn(menu, "ADMIN", "V01");
        transfer(MainMod.GetUtilizadorFromLogin(menu, "ADMIN"), "P001", "001", "002", 38); // 2 of 40 left
        frmTranfArmVend f = Fixture.start(frmTranfArmVend.class, Fixture.pressMenu(menu, "Transferências entre Armazéns"));
        f.eselArmOri.SetChave("001");
        f.eselArmDest.SetChave("003");
        f.butPesqPro.performClick();
        frmLancaProdutos lp = Fixture.start(frmLancaProdutos.class, shadowOf(f).getNextStartedActivityForResult().intent);
        // Picks the hammer in the list for 001→003 after 38 of its 40 units were already moved
        // elsewhere.
        pick(lp, "M", "MA", "MAR");
        View row = lp.m_listview.getAdapter().getView(0, null, lp.m_listview);
        // Three plus presses try to reach 3, but only the 2 free units are recorded.
        for (int i = 0; i < 3; i++) row.findViewById(R.id.invlista_butMais).performClick();
        Valor quantidade = row.findViewById(R.id.invlista_evalQuantidade);
        // Lifting a touch on the quantity opens a dialog for typing it; 3 is typed and refused
        // there too.
        quantidade.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        ((Valor) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView()).setValor(3);
        Fixture.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Não pode introduzir quantidades superiores à existência!", message());
        // The stored line keeps quantity 2.
        assertEquals("2", local("Select Quantidade from TransferenciasArmazens Where ArmDest='003'"));
    }

    @Test
    public void aScannedLineIsCheckedInTheUnitsItIsRecordedIn() throws Exception {
        WMenu menu = Fixture.importedMenu("001;002;003;", R.id.conf_chkTransferenciasSemExist);
        // Each unit of P006 counts three, so the 3 typed below mean 9 against the stock.
        new DB_Empresa(menu, MainMod.DB_EmpresaName).open().Database().execSQL("Update Produtos set MultiplosUnidade=3 Where Codigo='P006'");
        Fixture.signIn(menu, "ADMIN", "V01");
        frmTranfArmVend f = Fixture.start(frmTranfArmVend.class, Fixture.pressMenu(menu, "Transferências entre Armazéns de Vendedores"));
        f.butScanner.performClick();
        frmTransArmVendScanner s = Fixture.start(frmTransArmVendScanner.class, shadowOf(f).getNextStartedActivityForResult().intent);
        s.evalQuantidade.setValor(3); // 9 units, 8 in stock
        Fixture.scan("[)>06<|>9NP006<|>1TZ24<|>SSN001");
        // 9 is more than the 8 in stock, so the scan posts nothing.
        assertEquals("Não pode lançar mais do que o stock existente\n(Existência:8.0) !", message());
        // No line exists, so local returns an empty string.
        assertEquals("", local("Select Quantidade from TransferenciasArmazens"));
    }

    /** A line as frmLancaProdutos keeps it: a stock row of the origin moved to the same location. */
    static void transfer(Utilizador u, String produto, String ori, String dest, double quantidade) {
        // Finds the stock row of the product in the origin warehouse, loads it and keeps the same
        // location as its destination. It then posts the quantity with option 2, which the queries
        // here read back as TipoOpcao '2'.
        Inventario p = new Inventario();
        p.LoadDBRegisto(RuntimeEnvironment.getApplication(), Integer.parseInt(local("Select NumRegisto from ProdutosInventario Where Codigo=? and Armazem=?", produto, ori)));
        p.LocalizacaoDestino = p.Localizacao;
        MainMod.ActualizaRegistoTransferenciasMaisMenos(RuntimeEnvironment.getApplication(), 2, p, quantidade, u, ori, dest);
    }

    /** Opens the letter pickers from a product list and presses a letter on each. */
    static void pick(frmLancaProdutos lp, String l1, String l2, String l3) {
        // Walks the three letter screens in order. Results are returned innermost first, so each
        // screen has its child's result before its own result is read and passed up to the next.
        lp.butSelProdutos.performClick();
        Intent i1 = shadowOf(lp).getNextStartedActivityForResult().intent;
        frmProdutosAZ az = Fixture.start(frmProdutosAZ.class, i1);
        Fixture.find(az.getWindow().getDecorView(), l1).performClick();
        Intent i2 = shadowOf(az).getNextStartedActivityForResult().intent;
        frmProdutosAAZZ aazz = Fixture.start(frmProdutosAAZZ.class, i2);
        Fixture.find(aazz.getWindow().getDecorView(), l2).performClick();
        Intent i3 = shadowOf(aazz).getNextStartedActivityForResult().intent;
        frmProdutosAAAZZZ aaa = Fixture.start(frmProdutosAAAZZZ.class, i3);
        Fixture.find(aaa.getWindow().getDecorView(), l3).performClick();
        shadowOf(aazz).receiveResult(i3, shadowOf(aaa).getResultCode(), shadowOf(aaa).getResultIntent());
        shadowOf(az).receiveResult(i2, shadowOf(aazz).getResultCode(), shadowOf(aazz).getResultIntent());
        shadowOf(lp).receiveResult(i1, shadowOf(az).getResultCode(), shadowOf(az).getResultIntent());
        Fixture.idle();
    }

    /**
     * Ticks a row's send box; getChildAt works only on laid-out rows, so pos counts visible rows.
     */
    static void tick(ListView lv, int pos) {
        lv.getChildAt(pos).findViewById(R.id.EnvioTransferenciasSelecionar_row_chkSel).performClick();
    }


    /**
     * The message of the latest dialog, which must be an AlertDialog or the cast fails.
     */
    static String message() {
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    /** The first column of the first row of a query on the company database. */
    static String local(String sql, String... args) {
        // The arguments bind in order to the query's ? marks; no row or a NULL value gives an
        // empty string, and the database is closed each time.
        DB_Empresa db = new DB_Empresa(RuntimeEnvironment.getApplication(), MainMod.DB_EmpresaName);
        db.open();
        Cursor c = db.Database().rawQuery(sql, args);
        String r = c.moveToFirst() && !c.isNull(0) ? c.getString(0) : "";
        c.close();
        db.close();
        return r;
    }
}
