package pt.elsif.autil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.os.AsyncTask;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Constructor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The full data import, from behind the registration check. */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {

    private final int chunk = MainMod.FileGet_ChunkSize;

    @Before
    public void setUp() {
        Fixture.fresh();
        MainMod.FileGet_ChunkSize = 65536; // the company's file comes in several chunks
    }

    @After
    public void tearDown() {
        Fixture.stop();
        MainMod.FileGet_ChunkSize = chunk;
    }

    @Test
    public void importBringsTheChosenWarehousesAndTheMenuLoadsThem() throws Exception {
        WMenu menu = Fixture.companyMenu(null, f -> { }); // nothing imported
        Dialog d = warehouses(menu);
        ListView lv = d.findViewById(R.id.frmwmenu_importaarm_lvwArmazens);
        option(lv, "Liga Todos");
        lv.performItemClick(null, 1, 1); // 002 off
        option(lv, "Inverte"); // only 002 on
        d.findViewById(R.id.frmwmenu_importaarm_butImportar).performClick();
        Fixture.idle();
        assertEquals("Importação Terminada!", message()); // after the upload template (WUtilTempTransf.db)
        Fixture.press(AlertDialog.BUTTON_POSITIVE); // the menu reloads
        assertEquals("", WS_FuncoesComuns.lastErrorMsg);
        assertTrue(MainMod.CheckLastVersion());
        assertEquals("002;", Funcoes.GetSettings_String(menu, MainMod.Armazems_Importacao_Key));
        assertEquals("002", company(menu, "Select group_concat(distinct Armazem) from ProdutosInventario"));
        assertEquals("Empresa Demonstração, Lda", ((TextView) menu.findViewById(R.id.txtEmpresa)).getText().toString());

        // a count not yet sent: the import is refused and the company's data stays
        DB_Empresa db = new DB_Empresa(menu, MainMod.DB_EmpresaName);
        db.open();
        db.Database().execSQL("Update ProdutosInventario set Inventariado=1 Where Codigo='P001'");
        db.close();
        menu.new ImportaDados().execute("001;");
        Fixture.idle();
        assertTrue(message().contains("recolha de inventário"));
        assertEquals("1", company(menu, "Select Inventariado from ProdutosInventario Where Codigo='P001'"));
        assertEquals("002;", Funcoes.GetSettings_String(menu, MainMod.Armazems_Importacao_Key));
    }

    @Test
    public void noWarehouseTickedImportsNothing() throws Exception {
        WMenu menu = Fixture.companyMenu(null, f -> { }); // nothing imported
        Dialog d = warehouses(menu);
        ListView lv = d.findViewById(R.id.frmwmenu_importaarm_lvwArmazens);
        option(lv, "Liga Todos");
        option(lv, "Desliga Todos");
        d.findViewById(R.id.frmwmenu_importaarm_butImportar).performClick();
        Fixture.idle();
        assertEquals("Não Selecionou nenhum armazém!", message());
        assertEquals("", Funcoes.GetSettings_String(menu, MainMod.Armazems_Importacao_Key));
    }

    /** What WMenu starts once the service and registration checks pass: the warehouse list from
     *  the service, then the dialog to choose them. */
    @SuppressWarnings("unchecked")
    private static Dialog warehouses(WMenu menu) throws Exception {
        Constructor<?> c = Class.forName("pt.elsif.autil.WMenu$GetData_OL_Armazens").getDeclaredConstructor(WMenu.class);
        c.setAccessible(true);
        ((AsyncTask<Void, Void, Boolean>) c.newInstance(menu)).execute();
        Fixture.idle();
        return ShadowDialog.getLatestDialog();
    }

    /** A long press on the list, then one of the options it offers. */
    private static void option(ListView lv, String text) {
        lv.performLongClick();
        Fixture.idle();
        Fixture.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text).performClick();
        Fixture.idle();
    }

    private static String message() {
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    /** The first column of the first row of a query on the company database ("" if none). */
    private static String company(WMenu menu, String sql) {
        DB_Empresa db = new DB_Empresa(menu, MainMod.DB_EmpresaName);
        db.open();
        Cursor c = db.Database().rawQuery(sql, null);
        String s = c.moveToFirst() && !c.isNull(0) ? c.getString(0) : "";
        c.close();
        db.close();
        return s;
    }
}
