package pt.elsif.autil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 6: the full data import, from behind the registration check. */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {

    @After
    public void tearDown() {
        Fixture.stop();
    }

    @Test
    public void importBringsTheCompanyDataAndTheMenuLoadsIt() throws Exception {
        WMenu menu = Fixture.importedMenu("001;");
        assertEquals("", WS_FuncoesComuns.lastErrorMsg);
        assertTrue(MainMod.CheckLastVersion());
        DB_Empresa db = new DB_Empresa(menu, MainMod.DB_EmpresaName);
        db.open();
        Cursor c = db.Database().rawQuery("Select count(*) from Produtos", null);
        c.moveToFirst();
        assertTrue(c.getInt(0) > 0);
        c.close();
        db.close();
    }
}
