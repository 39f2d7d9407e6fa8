package pt.elsif.autil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Pharmacy returns to suppliers, opened from behind the registration check with the
 *  intent WMenu starts once it passes. */
@RunWith(RobolectricTestRunner.class)
public class DevolucoesFornecedoresTest {

    @Before
    public void setUp() {
        Fixture.fresh();
    }

    @After
    public void tearDown() {
        Fixture.stop();
    }

    /** The menu with the back office holding a medicine of supplier F001 (under MVO control,
     *  with margins of its own) and a margin tier for that supplier; then the returns screen on
     *  warehouse 001, location A01, as the user picks them. */
    static frmDevolucoesFornecedores open() throws Exception {
        WMenu menu = Fixture.importedMenu("001;");
        Fixture.signIn(menu, "ADMIN", "V01");
        Fixture.service.update("Insert into Produtos (Codigo, Descricao, UnidadeVenda, PrecoVenda1, IvaTaxaVenda, IvaTaxaCompra, Movimenta, MultiplosUnidade,"
                + " UltPrecoCompra, UltPrecoCusto, ForneceExterno, Medic, Medic_AplicaMC, Medic_AplicaMCF, ControloMVO)"
                + " values ('M001','Paracetamol 500mg 20 comp','UN',3.5,6,6,1,1,'2.1','2.1','F001',1,1,1,1)");
        Fixture.service.update("Insert into ProdutosInventario (Armazem, Codigo, Descricao, Localizacao, Lote, Existencia, TipoProduto, IvaTabVenda, IvaTabCompra, CtrlExist)"
                + " values ('001','M001','Paracetamol 500mg 20 comp','A01','',50,'N','3','3',1)");
        Fixture.service.update("Insert into TabMargensEntidade (CliFor, Terceiro, Escalao, LimiteMinimo, LimiteMaximo, Arm_Perc, Farm_Perc) values ('F','F001','1',0,999999,8,20)");
        Fixture.pressMenu(menu, "Devoluções a Fornecedores (Medic.)");
        assertEquals("Dispositivo 020000000000 sem registo válido para esta aplicação.", message()); // CheckReg refuses
        frmDevolucoesFornecedores f = Fixture.start(frmDevolucoesFornecedores.class,
                frmDevolucoesFornecedores.GetBaseIntent(menu, MainMod.GetUtilizadorFromLogin(menu, MainMod.Utilizador), MainMod.Vendedor));
        f.eselArmazem.SetChave("001");
        f.eselLocalizacao.SetChave("A01");
        Fixture.idle();
        return f;
    }

    static String message() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog && d.isShowing() ? shadowOf((AlertDialog) d).getMessage().toString() : "";
    }

    static void product(frmDevolucoesFornecedores f, String code) {
        f.txtProduto.setText(code);
        f.butVerProduto.performClick();
        Fixture.idle();
    }

    static String line(String col) throws Exception {
        return Fixture.backOffice("Select " + col + " || '' From MovTrocas Where Codigo='M001'");
    }

    static String stock() throws Exception {
        return Fixture.backOffice("Select Existencia || '' From ProdutosInventario Where Codigo='M001' and Armazem='001'");
    }

    @Test
    public void returnsAClientsMedicineToItsSupplierAndDeletesTheLine() throws Exception {
        frmDevolucoesFornecedores f = open();
        assertEquals("C003 - Cliente Diversos", f.butCliente.getText().toString()); // the "casa" client comes first
        f.butCliente.performClick();
        Fixture.idle();
        Fixture.pick(f, shadowOf(f).getNextStartedActivity(), "C001");
        product(f, "M001");
        assertEquals("Paracetamol 500mg 20 comp", f.tvDescricao.getText().toString());
        assertEquals("F001 - Ferragens do Norte, SA", f.butFornecedores.getText().toString()); // the product's supplier
        f.butMedic.performClick(); // supplier margins, confirmed as shown
        Fixture.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.butContinuar).performClick();
        Fixture.idle();
        f.butMais.performClick();
        f.chkLancaComoProCasa.setChecked(true); // launched as the pharmacy's own product: stock goes out
        f.butGravar.performClick();
        Fixture.idle();
        frmDevolucoesFornecedores_DescCli descCli = (frmDevolucoesFornecedores_DescCli) ShadowDialog.getLatestDialog(); // no history with this client
        descCli.evalD1.setValor(5);
        descCli.evalPVP.setValor(4);
        descCli.butContinuar.performClick();
        Fixture.idle();
        assertEquals("O produto M001 está sujeito a controlo MVO e não foi lido o número de série.", message());
        Fixture.press(AlertDialog.BUTTON_POSITIVE); // Continuar
        assertEquals("Produto sujeito a controlo MVO: confirme a leitura do código.", message());
        assertEquals("C001/F001/1/5/5/2.1", line("Terceiro || '/' || Fornece || '/' || QuantNormal || '/' || DescP1_Vendas || '/' || CMC_Arm_Perc || '/' || FMC_PrecoBase"));
        assertEquals(1, f.lvwMovimentos._getRecordCount());
        assertEquals("49", stock());
        f.butEliminar.performClick();
        Fixture.press(AlertDialog.BUTTON_POSITIVE); // Confirma a eliminação? Sim
        assertEquals("Deseja eliminar o movimento gerado em Stocks?", message());
        Fixture.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("", line("NumRegisto"));
        assertEquals("50", stock());
        assertEquals(0, f.lvwMovimentos._getRecordCount());
    }

    @Test
    public void checksTheQuantityAndLetsTheMvoWarningStopOrGoOnForTheCasaClient() throws Exception {
        frmDevolucoesFornecedores f = open();
        product(f, "M001");
        f.butGravar.performClick(); // no quantity typed
        Fixture.idle();
        assertEquals("Quantidade inválida!", message());
        f.butMais.performClick();
        f.butGravar.performClick();
        Fixture.idle();
        Fixture.press(AlertDialog.BUTTON_NEGATIVE); // MVO warning: Voltar
        assertEquals("", line("NumRegisto"));
        f.butGravar.performClick();
        Fixture.idle();
        assertFalse(ShadowDialog.getLatestDialog() instanceof frmDevolucoesFornecedores_DescCli);
        Fixture.press(AlertDialog.BUTTON_POSITIVE); // MVO warning: Continuar
        assertEquals("C003/1/0", line("Terceiro || '/' || QuantNormal || '/' || DescP1_Vendas"));
    }

    /** A medicine of the same supplier with no entry history, looked up right after one with
     *  history: its line takes the supplier's tier margins, not the first medicine's history; the
     *  tier, with no level column, is for every supplier. */
    @Test
    public void aMedicineWithoutHistoryAfterOneWithHistoryTakesTheTierMargins() throws Exception {
        frmDevolucoesFornecedores f = open();
        Fixture.service.update("Update TabMargensEntidade Set Terceiro='' Where CliFor='F'");
        Fixture.service.update("Insert into MovProduto (Codigo, Terceiro, AfectaSTK, DescontoPer1, MC_Arm_Perc, MC_Farm_Perc) values ('M001','F001','E+',7,3,15)");
        Fixture.service.update("Insert into Produtos (Codigo, Descricao, UnidadeVenda, PrecoVenda1, IvaTaxaVenda, IvaTaxaCompra, Movimenta, MultiplosUnidade,"
                + " ForneceExterno, Medic, Medic_AplicaMC, Medic_AplicaMCF) values ('M002','Ibuprofeno 400mg 20 comp','UN',4,6,6,1,1,'F001',1,1,1)");
        product(f, "M001");
        assertFalse(f.evalD1.isEnabled()); // the history's discounts, locked
        product(f, "M002");
        f.butMais.performClick();
        f.butGravar.performClick();
        Fixture.idle();
        assertEquals("8/20", Fixture.backOffice("Select FMC_Arm_Perc || '/' || FMC_Farm_Perc From MovTrocas Where Codigo='M002'"));
    }
}
