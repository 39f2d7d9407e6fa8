package pt.elsif.autil;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

// ******************************************************************************************
// ******************************************************************************************
// Modulo com as variáveis de interface com a classe Main
//
// ******************************************************************************************
// ******************************************************************************************

public class MainMod {
    /**
     * Long-lived handles created by initDBConfig and initDBEmp. Until those methods run, the
     * handles stay null, and dbConfig_IsOpen and dbEmp_IsOpen then report false instead of
     * throwing.
     */
    public static DB_ConfigBase dbConfig;
    public static DB_EmpresaBase dbEmp;

    /**
     * Weekly sync agendas scanned by PodeSincronizar. Type "O" reads lista_agenda_obras and any
     * other type reads lista_agenda_eventos. An empty list matches no window, so PodeSincronizar
     * returns false.
     */
    public static ArrayList<AgendaSync> lista_agenda_obras = new ArrayList<AgendaSync>();
    public static ArrayList<AgendaSync> lista_agenda_eventos = new ArrayList<AgendaSync>();

    //Variaveis para Online
    public static GregorianCalendar LastSyncProdutos = new GregorianCalendar();    //Para manter a ultima altura em que fez o sync de produtos online
    public static String LastSyncEnventos = "";                                    //Para manter o ultimo sincronismo dos eventos
    public static String DBSyncProdutosName = "";
    public static String DBSyncEventos = "";
    public static int OL_SegundosValidade = 30;

    //Controlo de versões
    public static String lastVersion = "";                 //Última versão da aplicação
    /**
     * Compared with lastVersion by CheckLastVersion. The two must be identical strings for the
     * versions to count as matching.
     */
    public static String Mov_AppVersion = "";              //versão da bd da empresa, que está no parâmetro geral
    public static String Msg_lastVersionWarning = "A versão da aplicação é diferente da última registada na base de dados deste equipamento.\n" +
            "Deve importar novamente os dados para que a base de dados do equipamento tenha total compatibilidade com a aplicação.";

    /**
     * Log of the rows touched by ActualizaRegistoTransferencias and ActualizaRegistoInventario.
     * Each entry holds a row number and "N" for an insert or "A" for an update. This class only
     * appends to the list and never removes entries.
     */
    public static ArrayList<CLancEfect> m_nregistos_browse = new ArrayList<>();
    /**
     * Scale factor used by Medidas_Densi. While it is still 0.0, every converted size comes out as
     * 0.
     */
    public static float Densidade_Display = 0.0f;    //Densidade do display do telefone

    public static int BAZ_Height = 0;
    public static int BAZ_Width = 0;

    public static String[] AI = new String[]{"20150721104010", "11111000007E88622F4F7F5D", "000010000000A0C6000000", "00100000007D4ACA41282A35", "00100000007D4ACA3F29B9F1",
            "00100000007D4ACA41266321", "00100000007D4ACA4127C635", "00100000007D4ACA3F2BC9AD", "1111111000B8DA5DAC85E", "00000100001455F2C308991",
            "0000010000140E263EC0F8A", "1111111100144A3FA9A40A4", "1111111100142EAFF61BD9F", "1111111100145AFF7FB1E15", "0000010000140C36C57198E",
            "00000100001468E16581798", "000001000013FFB6C94258E", "1111111100000C4308BC9D", "00000010001458E31F48406", "0000000100680571BE29C2",
            "000000010013FE0E0E234E6", "0000000100142533119C7D7", "0000000100207c8faeb004", "00000001003109F00433908", "0000000100143F55BA09F42",
            "000000010014290E51CF221", "0000010000D059E4042098", "000000010054a050c4b0ed", "000000010014290E52575F0", "11111000007F165A828C75CD",
            "0000000100083D88ADCE43", "0000000100146E13552CED5", "00100000007D4ACA412778DD", "00100000007D4ACA3F2D6D35", "00100000007D4ACA41278625",
            "00100000007D4ACA3F335489", "00100000007D4ACA4F72E5C1", "00100000007D4ACA1FA522F5", "0000011100145BC4E3F9AE3", "00000100001455F2C320F89",
            "01111100007E88622F5114D5", "0000011100E0B9A55317B0", "1000000000143727EC16DE1", "0000011100E0B9A5A1C147", "11110000007E78318C87D8E1",
            "00000100001435D15BB15A7", "11111111001404410FBE314", "00000100001435D15BAB1A9",
            "0000000100d03972e9eb4c", "000000010014290E50A10B9", "000000010014290E52576D6", "000000010014290E52578AD",
            "000000010014290E52577E7", "000000010014290E52578D7"
    };

    public static boolean SQLCipherLoadLibs = false;       //Se esta vars está a false então já foram carregadas as libs da BD encriptada

    public static boolean Util_ValidouPass = false;        //Serve para verificar se foi validada a segurança por password em algumas partes do programa (ex: Para abrir as configurações)

    //******************************************************************************************************
    //Bases de dados
    //******************************************************************************************************
    public static String DB_ConfigName = "AUtilConfig";                //A Princípio nunca se pode alterar este código, para indicar ao programa onde o mesmo vai buscar o caminho da bd
    /**
     * Company database name passed to every DB_Empresa opened in this class, and the prefix of
     * DB_ContagemExistencias(). Changing it redirects all of those helpers to another company.
     */
    public static String DB_EmpresaName = "";                          //Empresa atual
    public static String DB_EmpresaNameTempTransf = "";
    public static String DB_TransfName = "AUtilTransf.db";             // temporária com lotes ficticios para  Transferencia de Armazens
    public static String DB_TransfObras = "AUtilTransObras.db";             // temporária com lotes ficticios para Obras
    public static String DB_TransfMovObras_OL = "AUtilTransMovObras_ol.db";    //Para os lançamentos feitos em online na entrega de materiais a obras
    public static String DB_Online_Transf_Pesq = "AUtilOnlineTransfPesq.db";
    public static String DB_Online_Transf = "AUtilOnlineTransf.db";
    public static String DB_Online_Transf_1 = "";
    public static String DB_Online_Transf_comp = "AUtilOnlineTransfComp.db";
    public static String DB_Online_Init = "AUtilOnlineTransf1.db";
    public static String DB_EtiquetasTransfName = "";
    /**
     * The name is derived from the company on every call. With DB_EmpresaName "Emp01" it returns
     * "Emp01ContagemExistencias.db", so each company has its own stock-count file, and the name
     * follows DB_EmpresaName as soon as that changes.
     */
    public static String DB_ContagemExistencias() {
        return DB_EmpresaName + "ContagemExistencias.db";
    }

    public static int AUtil_AppVer = 101;   //Versão da Aplicação, a Base de dados terá de ter sempre o mesmo código para provar que é esta a versão correcta de BD
    public static String Utilizador = "";
    public static String Vendedor = "";
    public static String Device_ID = "";

    public static int WS_AUtilService_Required = 20150902;        //Versão minima do service
    public static String WS_AUtilService_ServerAddress = "";      //Parâmetro para saber qual o servidor para os serviços
    public static String WS_AUtilService_SQLServer = "";
    public static String WS_AUtilService_SQLLogin = "";
    public static String WS_AUtilService_SQLPassword = "";
    public static String WS_AUtilService_SQLDataBase = "";
    public static String WS_AUtilService_SQLServerLIC = "";
    public static String WS_AUtilService_SQLLoginLIC = "";
    public static String WS_AUtilService_SQLPasswordLIC = "";
    public static boolean LicOK = true;                          //Para bloquear as funcionalidades da aplicação

    /**
     * Feature switches that default to 0; nothing in this class reads them.
     */
    public static int USA_Consultas = 0;
    public static int USA_ConsultasOL = 0;
    public static int USA_Transferencias = 0;
    public static int USA_TransferenciasVend = 0;
    public static int TransferenciasSemExist = 0;
    public static int USA_Inventario = 0;
    public static int USA_FFornecedores = 0;
    public static int USA_FClientes = 0;
    public static int USA_FClientesOL = 0;
    public static int USA_Obras = 0;
    public static int USA_ObrasOL = 0;
    public static int USA_ContagemExistencias = 0;
    public static int USA_ImagensProdutos = 0;
    public static int USA_ImpEtiquetas = 0;
    public static int USA_ImpEtiquetasOL = 0;
    public static int USA_DevolveFor = 0;
    public static int USA_ConfSepCli = 0;
    public static int USA_ConfTransfArm = 0;
    public static int USA_DevGuiasFor = 0;
    public static int USA_ConfEncFor = 0;
    public static int USA_Eventos = 0;
    public static int Config_ImportaProdBloq = 0;   //Define se na importação ou na alteração de artigos pode ser importados artigos efetivamente bloqueados (0- Não, 1- Sim)

    public static int EMP_ZerarProduto = 0;
    public static int EMP_VerLancaRapidoVoltar = 0;
    public static int EMP_ZerarClientes = 0;
    public static int EMP_ZerarFornece = 0;
    public static String Conf_ArmazemDef = "";
    public static String Conf_LocalizacaoDef = "";

    public static int Conf_SyncProdutos = 0;       // Para sincronizar os produtos
    public static int Conf_SyncEventos = 0;       // Para sincronizar os eventos

    //Variaveis referentes ao ParamGeral da empresa que está a ser utilizada
    public static String EMP_NomeEmpresa = "";
    public static String EMP_ContribuinteEmpresa = "";
    public static String EMP_MoradaEmpresa = "";
    public static String EMP_LocalidadeEmpresa = "";
    public static String EMP_CodPostEmpresa = "";
    public static String EMP_CodPostEmpresaDesc = "";
    public static String EMP_PaisEmpresa = "";
    public static double EMP_CapitalSocial = 0;
    public static String EMP_RegistoComercial = "";
    public static String EMP_Certificacao = "";
    public static String EMP_LocalCarga = "";
    public static String EMP_LocalDescarga = "";
    public static String EMP_RodapeObserva = "";
    public static String EMP_NomeEmpresaPrint = "";

    // Literais
    public static String EMP_NomeEstacao = "";
    public static String EMP_NomeSexo = "";
    public static String EMP_NomeReferencia = "";
    public static String EMP_NomeModelo = "";
    public static String EMP_NomeCor = "";
    public static String EMP_NomeTamanho = "";
    public static String EMP_NomeComprimento = "";

    public static int EMP_ControlaProdutoFornecedor = 0;           //Ver se usa o controlo de produtos dos fornecedores
    public static int EMP_InibirLotesMeses = 0;                    //Flag para inibir lançamento de quantidades de produtos lote, quando a data de validade expira

    /**
     * The codes run consecutively from 0 to 69 with no repeats, so a new code needs an unused
     * value to stay distinct from the others.
     */
    public static int FRMCONFIG = 0;
    public static int FRMSELEMPRESAS = 1;
    public static int FRMPESQPRODUTOS = 2;
    public static int FRMCONSULTAPRODUTOS = 3;
    public static int FRMDADOSPRODUTOS = 4;
    public static int FRMTRANSFARMVEND = 5;
    public static int FRMTRANSFARMVENDSCANNER = 6;
    public static int FRMPRODUTOSFILTROS = 7;
    public static int FRMPRODUTOSAZ = 8;
    public static int FRMPRODUTOSAAZZ = 9;
    public static int FRMLANCAPRODUTOS = 10;
    public static int FRMENVIOTRANSFERENCIASARMAZEMSELECIONA = 11;
    public static int FRMRECOLHAINVENTARIO = 12;
    public static int FRMRECOLHAINVENTARIOSCANNER = 13;
    public static int FRMENVIARECOLHASINVENTARIOSELECIONA = 14;
    public static int FRMFORNECEDORESAZ = 15;
    public static int FRMFORNECEDORESAAZZ = 16;
    public static int FRMFORNECEDORESPESQUISA = 17;
    public static int FRMFORNECEDORESPESQUISAFILTROS = 18;
    public static int FRMPRODBASEAZ = 19;
    public static int FRMPRODBASEAAZZ = 20;
    public static int FRMPRODBASEPESQUISA = 21;
    public static int FRMPRODBASEPESQUISAFILTROS = 22;
    public static int FRMRECOLHADOCFOR = 23;
    public static int FRMRECOLHADOCFORADICIONAR = 24;
    public static int FRMRECOLHADOCFOREDITAR = 25;
    public static int FRMCLIENTESAZ = 26;
    public static int FRMCLIENTESAAZZ = 27;
    public static int FRMCLIENTESPESQUISA = 28;
    public static int FRMCLIENTESPESQUISAFILTROS = 29;
    public static int FRMRECOLHADOCCLI = 30;
    public static int FRMRECOLHADOCCLIADICIONAR = 31;
    public static int FRMRECOLHADOCCLIEDITAR = 32;

    public static int FRMPESQUISA_OL_AZ = 33;
    public static int FRMPESQUISA_OL_AAZZ = 34;
    public static int FRMPESQUISA_OL = 35;
    public static int FRMPESQUISA_OL_FILTROS = 36;
    public static int FRMRECOLHA_OL_DOCCLI = 37;
    public static int FRMRECOLHA_OL_DOCCLIADICIONAR = 38;
    public static int FRMRECOLHA_OL_DOCCLIEDITAR = 39;
    public static int FRMRECOLHA_OBRAS = 40;
    public static int FRMRECOLHA_OBRAS_ADICIONAR = 41;
    public static int FRMRECOLHA_OBRAS_MOV = 42;
    public static int FRMRECOLHA_OBRAS_MOV_INS = 43;
    public static int FRMRECOLHAOBRAS_OL = 44;
    public static int FRMRECOLHA_OBRAS_ADICIONAR_OL = 45;
    public static int FRMRECOLHA_OBRAS_MOV_OL = 46;
    public static int FRMRECOLHA_OBRAS_MOV_INS_OL = 47;

    public static int FRMCONTAGEMEXISTENCIAS = 48;
    public static int FRMCONTAGEMEXISTENCIASIMPORT = 49;
    public static int FRMIMPETIQUETAS = 50;
    public static int FRMIMPETIQUETASRESULT = 51;

    public static int FRMBROWSELANCAMENTOS = 52;

    public static int FRMRECOLHA_OL_DOCCLIEDITAR_1 = 53;

    public static int FRMPRODUTOSAAAZZZ = 54;
    public static int FRMPESQUISA_OL_AAAZZZ = 55;
    public static int FRMPRODBASEAAAZZZ = 56;
    public static int FRMCONFERENCIASEPCLI_1_SELDOC = 57;
    public static int FRMDEVOLUCOES_FORNECEDORES = 58;
    public static int FRMCONFERENCIASEPCLI_2_INS = 59;
    public static int FRMCONFERENCIATRANSFARM_1_SELDOC = 60;
    public static int FRMCONFERENCIATRANSFARM_2_INS = 61;
    public static int FRMRECOLHA_OL_DEVGUIASFOR0 = 62;
    public static int FRMRECOLHA_OL_DEVGUIASFOR1_Ins = 63;
    public static int FRMRECOLHA_OL_DEVGUIASFOR_EDITAR = 64;
    public static int FRMCONFERENCIAENCFOR_1_SELDOC = 65;
    public static int FRMCONFERENCIAENCFOR_2_INS = 66;
    public static int FRMEVENTOS = 67;
    public static int FRMEVENTOSINS = 68;

    public static int FRMSCANNER = 69;

    public static String LastUserSelected = "";

    /**
     * Option lists encoded as "value:label;" pairs. The two lists differ only in which pair comes
     * first.
     */
    public static String Lista_SimNao = "1:Sim;0:Não;";
    public static String Lista_NaoSim = "0:Não;1:Sim;";

    public static int Config_CasaDec = 2;                              //No ecran
    public static int Config_CasaDecPreco = 2;                              //Na tabela de movimentos
    public static int Config_CasaDecQuant = 2;                              //Na tabela de movimentos
    public static int Config_MaquinaObrigatorio = 0;                           //Se utiliza máquinas e estas são de utilização obrigatória
    public static int Config_SeccaoObrigatorio = 0;
    public static int Config_ControlaDevol = 0;                                //Se permite ou não realizar moviemntos de devolução
    public static int Config_ObrasVerObservaCliente = 0;                       // Se ao lançar obras, fatura é para cliente (deixa de aparecer o + para inserir a observação)
    public static String Config_ProdutoDiversos1 = "";
    public static String Config_ProdutoDiversos2 = "";
    public static String Config_ProdutoRequisitado1 = "";
    public static String Config_ProdutoRequisitado2 = "";
    public static int Config_ControlEspecifico = 0;                            //Activar ou não o controlo especifico
    public static int Config_Corte1 = 0;
    public static int Config_Corte2 = 0;
    public static double Config_Divisao = 0;
    public static int Config_ControlOficial = 0;
    public static int Config_Prefixo1Preco = 0, Config_Prefixo2Preco = 0, Config_Prefixo1Quant = 0, Config_Prefixo2Quant = 0;
    public static int Config_PrefixoPrecoCorte1 = 0, Config_PrefixoPrecoCorte2 = 0, Config_PrefixoQuantCorte1 = 0, Config_PrefixoQuantCorte2 = 0;
    public static double Config_PrefixoPrecoDivisor = 0, Config_PrefixoQuantDivisor = 0;
    public static int Config_MostraTipoCli = 0;
    public static int PesqProTresNiveis = 0;
    public static int PesqCliCodigo = 0;
    public static int PesqForCodigo = 0;
    public static int UsaQuantCodBarras = 0;
    public static int NaoLancaLoteAuto = 0;
    public static int VeApenasComExist = 1;

    public static int ButPesqAAZZTextSizeBigScr = 20;

    /**
     * Key under which GetArmazemOrigemDefaultFromImportacao reads a setting through
     * Funcoes.GetSettingsUniqueKey_String.
     */
    public static String Armazems_Importacao_Key = "{E60DD507-52D9-44FE-8948-94F9CE0A84CD}";    //Chave para se colaocar os armazens da importação
    public static String ListaArmazens = "";

    /**
     * Single-character separators for ESEL text: one splits fields and the other splits records.
     */
    public static String Esel_SepField = "©";               //Caracter separador de campos
    public static String Esel_SepReg = "'";                 //Caracter separador de registos

    /**
     * Menu action codes 1 to 3, each distinct from the others.
     */
    public static int cmnuInverte = 1;
    public static int cmnuLigaTodos = 2;
    public static int cmnuDesligaTodos = 3;

    public static int RESULT_USER_2 = 2;

    static public int FileGet_ChunkSize = 500000;
    static public byte[] GlobalCache = {'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R', '_', '1'};
    static public byte[] AssemblyKeyP = {'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R', '_', '2'};

    public static boolean Service_is_Online = false;   //Para controlar se o serviço já foi tocado ou não
    public static boolean m_sync_running = false;      //Para indicar se está a sincronizar as obras online
    public static int TempoSyncObrasMins = 0;          //Para definir de quanto em quanto tempo se faz o sync das obras online
    public static String ServiceBroadcast_UpdateParamGeral = "pt.elsif.autil.updateparamgeral";

    // Permissões base a verificar
    public static String[] permissionsToCheck = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CAMERA
    };

    // ******************************************************************************************************************************
    // ******************************************************************************************************************************
    // Funções Públicas
    // ******************************************************************************************************************************
    // ******************************************************************************************************************************
    //Funlção para converter a densidade do francão de ecrã no varor em pixels necessário
    public static int Medidas_Densi(int Medida) {
        // The result is truncated, not rounded: 10 at density 2.75 gives 27.5 and returns 27.
        // Densidade_Display must be set first.
        return (int) (Medida * Densidade_Display);
    }

    //Verificar se a versão da BD está de acordo com a actualmente registada
    public static boolean CheckLastVersion() {
        // A null or blank lastVersion counts as a mismatch. Otherwise the check is an exact,
        // case-sensitive string comparison, so "1.0" and "1.00" do not match.
        if ((lastVersion == null) || (lastVersion.trim().length() == 0)) {
            return false;
        } else {
            return lastVersion.compareTo(Mov_AppVersion) == 0;
        }
    }

    public static void initDBEmp(Context ctx, String path) {
        // Replaces any earlier handle without closing it, and dbEmp_IsOpen then reports on the new
        // handle.
        dbEmp = new DB_EmpresaBase(ctx, path);
    }

    public static boolean dbEmp_IsOpen() {
        boolean Result = false;

        try {
            // Any exception becomes false, including the NullPointerException raised when
            // initDBEmp has not run yet.
            Result = dbEmp.Database().isOpen();
        } catch (Exception e) {
            Result = false;
        }

        return Result;
    }

    public static void initDBConfig(Context ctx, String path) {
        dbConfig = new DB_ConfigBase(ctx, path);
    }

    public static boolean dbConfig_IsOpen() {
        boolean Result = false;

        try {
            // Uses the same fallback as dbEmp_IsOpen: a null dbConfig or a failing Database() call
            // yields false.
            Result = dbConfig.Database().isOpen();
        } catch (Exception e) {
            Result = false;
        }

        return Result;
    }

    public static String FiltraMsgExcep(String Texto) {
        String Result = Texto;

        // Strips a four-character tag. "exp_Erro" and "ex1_Erro" both become "Erro". The second
        // branch takes any text that starts with "e" and has "_" as its fourth character, so
        // "e12_Falha" becomes "Falha". Untagged text comes back unchanged, as does "e12", which
        // has no fourth character. A null Texto throws.
        if (Texto.startsWith("exp_") || Texto.startsWith("ex1_")) {
            Result = Texto.substring(4);
        } else if (Texto.startsWith("e") && (Texto.length() > 3) && (Texto.substring(3, 4).equals("_"))) {
            Result = Texto.substring(4);
        }

        return Result;
    }

    // Ir buscar o armazem associado à aplicação de importação
    public static String GetArmazemOrigemDefaultFromImportacao(Context ctx) {
        String Result = "";

        // The helper's return value is trimmed straight away, so the code expects a non-null
        // string from it.
        Result = Funcoes.GetSettingsUniqueKey_String(ctx, Armazems_Importacao_Key);

        // Se não ficou vazio, então
        if (Result.trim().length() > 0) {
            // Keeps the first three characters of the trimmed value, so "A01 Central" gives "A01".
            // A trimmed value shorter than three characters makes substring throw
            // StringIndexOutOfBoundsException.
            Result = Result.trim().substring(0, 3);
        } else {
            Result = "";
        }

        return Result;
    }

    static public boolean ProdutoValido(Context ctx, String ProdutoCodigo) {
        boolean Result = false;

        try {
            // Opens its own connection on DB_EmpresaName, so it does not depend on the static
            // dbEmp handle being open.
            DB_Empresa db = new DB_Empresa(ctx, DB_EmpresaName);
            db.open();

            Cursor c = db.Database().rawQuery("Select Codigo From Produtos Where Codigo=?", new String[]{ProdutoCodigo});

            if (c != null) {
                // True when at least one Produtos row has exactly this code. A SQLException leaves
                // the result false.
                Result = c.moveToFirst();

                c.close();
            }

            db.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return Result;
    }

    public static void setListViewHeightBasedOnChildren(ListView mListView) {
        // Adds up the measured height of every row the adapter produces and sets that total as the
        // ListView height. Without an adapter, the layout is left untouched.
        ListAdapter listviewadapter = mListView.getAdapter();
        if (listviewadapter == null) {
            return;
        }

        ViewGroup.LayoutParams params;
        // The list's current width is wrapped in an UNSPECIFIED spec, so rows are measured without
        // a width limit. Before the first layout pass, getWidth() is 0.
        int Width = View.MeasureSpec.makeMeasureSpec(mListView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        View view = null;

        for (int i = 0; i < listviewadapter.getCount(); i++) {
            // Passing the previous row back as convertView lets the adapter reuse one view for
            // every measurement. Only the first row gets explicit layout params; reused rows keep
            // them.
            view = listviewadapter.getView(i, view, mListView);

            if (i == 0) {
                view.setLayoutParams(new ViewGroup.LayoutParams(Width, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            view.measure(Width, View.MeasureSpec.UNSPECIFIED);

            totalHeight += view.getMeasuredHeight();
        }

        params = mListView.getLayoutParams();
        // Adds one divider between each pair of rows: three rows of 50 px with a 2 px divider give
        // 150 + 2 * 2 = 154. With no rows the divider term is negative, so the height becomes
        // minus one divider height.
        params.height = totalHeight + (mListView.getDividerHeight() * (listviewadapter.getCount() - 1));
        mListView.setLayoutParams(params);
        mListView.requestLayout();
    }


    //Ir buscar Device ID não a usar
    public static String getDeviceID_SoUsarNoDB_DeviceID(Context mcontext) {
        // Tries several sources in order: the telephony device id, the Wi-Fi MAC from the
        // connection info, the wlan0 hardware address, then ANDROID_ID. The first non-empty value
        // wins, and the method never returns null, because each source's null is turned into "".
        String deviceUniqueIdentifier = "";
        String Temp = "";

        String Result = "";

        //Obter ID do telefene
        TelephonyManager tm = (TelephonyManager) mcontext.getSystemService(Context.TELEPHONY_SERVICE);

        //Tentar obter o ID do dispositivo; sem permissão passa directamente ao ANDROID_ID
        try {
            deviceUniqueIdentifier = tm.getDeviceId();

            if (deviceUniqueIdentifier == null) {
                deviceUniqueIdentifier = "";
            }

            try {
                if (deviceUniqueIdentifier.trim().length() == 0) {
                    // Only runs when the telephony id came back empty.
                    WifiManager manager = (WifiManager) mcontext.getSystemService(Context.WIFI_SERVICE);
                    WifiInfo info = manager.getConnectionInfo();
                    //obtém o MAC ADDRESS
                    deviceUniqueIdentifier = info.getMacAddress();

                    if (deviceUniqueIdentifier == null) {
                        deviceUniqueIdentifier = "";
                    }

                    // Colons are stripped, so six colon-separated hex pairs become twelve hex
                    // digits. That is why the placeholder check below compares against the
                    // twelve-character form.
                    deviceUniqueIdentifier = deviceUniqueIdentifier.replace(":", "");
                }

                // Em alguns dispositivos o Wifi manager não consegue obter o MAC Address e devolve "02:00:00:00:00:00"
                if (deviceUniqueIdentifier.equals("020000000000")) {
                    // getMacAddr6 returns colon-separated uppercase hex, which is stripped the
                    // same way. When it finds no wlan0 interface, it returns the same placeholder
                    // again; that value is non-empty, so the ANDROID_ID fallback below is not
                    // reached either.
                    deviceUniqueIdentifier = getMacAddr6();
                    deviceUniqueIdentifier = deviceUniqueIdentifier.replace(":", "");
                }
            } catch (SecurityException e) {
            }
        } catch (SecurityException e) {
        }

        try {
            //Ir à definições procurar o valor correcto para o ID (Ultima hipótese)
            if (deviceUniqueIdentifier.trim().length() == 0) {
                // Only reached when every earlier source gave an empty value. A SecurityException
                // from getDeviceId also lands here, because the outer catch surrounds the MAC
                // steps.
                Temp = Settings.Secure.getString(mcontext.getContentResolver(), Settings.Secure.ANDROID_ID);

                if (Temp == null) {
                    Temp = "";
                }

                deviceUniqueIdentifier = Temp;
            }

            Result = deviceUniqueIdentifier;
        } catch (SecurityException e) {
            e.printStackTrace();
            Result = deviceUniqueIdentifier;
        }

        return Result;
    }

    // Ir buscar o Mac Address
    public static String getMacAddr6() {
        try {
            // Lists every network interface. A failure while listing falls through to the
            // placeholder return at the end.
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                // Only an interface named wlan0, compared ignoring case, is considered. The method
                // returns on the first one it finds, even when that interface has no hardware
                // address, in which case it returns "".
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    return "";
                }

                StringBuilder res1 = new StringBuilder();
                for (byte b : macBytes) {
                    // %02X prints each byte as two uppercase hex digits, and Formatter treats a
                    // negative byte as unsigned, so (byte) -1 becomes "FF" rather than a signed
                    // value.
                    res1.append(String.format("%02X:", b));
                }

                if (res1.length() > 0) {
                    // Removes the trailing colon left by the loop. An empty address array leaves
                    // nothing to remove and returns "".
                    res1.deleteCharAt(res1.length() - 1);
                }
                return res1.toString();
            }
        } catch (Exception ex) {
        }
        // Reached when there is no wlan0 interface or listing the interfaces throws. It returns
        // the same placeholder that getDeviceID_SoUsarNoDB_DeviceID tests for.
        return "02:00:00:00:00:00";
    }

    // Obter o registo do utilizador de acordo com o login fornecido
    // NOTA: NUNCA coloquem na classe utilizador uma variavel que não seja suportada em todas as bases de dados
    public static Utilizador GetUtilizadorFromLogin(Context ctx, String Login) {
        // Returns null when no UtilConfGeral row has this login; otherwise only the first matching
        // row is used.
        Utilizador RUtilizador = null;

        DB_Empresa dbEmpresa = new DB_Empresa(ctx, DB_EmpresaName);
        dbEmpresa.open();

        // Tabela utilizador geral
        Cursor cUtilizador = dbEmpresa.Database().rawQuery("Select * from UtilConfGeral where Utilizador=?", new String[]{Login});

        if (cUtilizador.moveToNext()) {
            RUtilizador = new Utilizador();
            RUtilizador.ArmazemDestino = cUtilizador.getString(cUtilizador.getColumnIndex("ArmazemDestino"));
            RUtilizador.ArmazemOrigem = cUtilizador.getString(cUtilizador.getColumnIndex("ArmazemOrigem"));
            // Utilizador and Vendedor are copied from this class's static session fields, not from
            // the row or the Login argument, so they reflect whatever MainMod holds at call time.
            RUtilizador.Utilizador = Utilizador;
            RUtilizador.Password = cUtilizador.getString(cUtilizador.getColumnIndex("Password"));
            RUtilizador.Vendedor = MainMod.Vendedor;
            RUtilizador.NaoPermiteLanLoteExpirado = cUtilizador.getInt(cUtilizador.getColumnIndex("NaoPermiteLanLoteExpirado"));
            RUtilizador.NaoPermiteLanLoteExpiradoMeses = cUtilizador.getInt(cUtilizador.getColumnIndex("NaoPermiteLanLoteExpiradoMeses"));
            RUtilizador.Precario = cUtilizador.getString(cUtilizador.getColumnIndex("Precario"));
            RUtilizador.PVP = cUtilizador.getString(cUtilizador.getColumnIndex("PVP"));

            // Acessos
            RUtilizador.MC_AccessoAlteraMargens = cUtilizador.getInt(cUtilizador.getColumnIndex("MC_AccessoAlteraMargens"));
            RUtilizador.MC_AccessoActualizaPV = cUtilizador.getInt(cUtilizador.getColumnIndex("MC_AccessoActualizaPV"));
            RUtilizador.MC_AcessoPermiteUltrapassarMargens = cUtilizador.getInt(cUtilizador.getColumnIndex("MC_AcessoPermiteUltrapassarMargens"));

            // AltArmazem is read in its own try block. When the column is absent, getColumnIndex
            // returns -1 and getInt throws; the exception is caught, so the fields already read
            // are kept and AltArmazem keeps its default.
            try {
                RUtilizador.AltArmazem = cUtilizador.getInt(cUtilizador.getColumnIndex("AltArmazem"));
            } catch (Exception Ex) {
                Ex.printStackTrace();
            }
        }

        // Reached only when the earlier column reads succeed; an exception from one of them
        // propagates to the caller.
        cUtilizador.close();
        dbEmpresa.close();

        return RUtilizador;
    }

    // Teste à exitencia da base de dados da Empresa
    static public boolean ExisteEmpresa(Context ctx) {
        boolean Result = false;

        try {
            DB_Empresa dbEmpresa = new DB_Empresa(ctx, DB_EmpresaName);
            dbEmpresa.open();

            // The query only proves that the ParamGeral table can be opened, and no rows are read.
            // A missing table or a failed open throws, and the method then returns false.
            Cursor cParamGeral = dbEmpresa.Database().rawQuery("Select * from ParamGeral", null);
            cParamGeral.close();
            dbEmpresa.close();

            Result = true;
        } catch (Exception e) {
            Result = false;
        }

        return Result;
    }

    public static boolean ExisteEmpresaConfig(Context ctx) {
        boolean Result = false;
        // This local DB_Config hides the static dbConfig field, so the check opens its own
        // connection to DB_ConfigName.
        DB_Config dbConfig = new DB_Config(ctx,
                DB_ConfigName);
        dbConfig.open();

        try {
            // count(*) always yields one row, so the result is true when Configura has at least
            // one row. A null cursor or an empty cursor also counts as true, while a SQLException
            // leaves the result false.
            Cursor c = dbConfig.Database().rawQuery("Select count(*) as conta from Configura ", null);
            if (c != null) {
                if (c.moveToFirst()) {
                    Result = c.getInt(c.getColumnIndex("conta")) != 0;
                } else {
                    Result = true;
                }
                c.close();
            } else {
                Result = true;
            }
        } catch (SQLException e) {
        }

        dbConfig.close();
        return Result;
    }

    // Actualizar ou criar um novo registo na tabela de transferencia de armazens
    public static void ActualizaRegistoTransferencias(Context context, int TipoDoc, Inventario Produto, double Quantidade, Utilizador utilizador, String ArmazemOrigem, String ArmazemDestino, String LocalizacaoDestino, Produto ProdO, ConteudoCodBarras ContCB) {
        // QuantAnula receives the quantity already stored on the matched line and NumRegisto its
        // row number; both are read before any update.
        String Val_operation = "";
        long NumRegisto = 0;
        double QuantAnula = 0;
        String Val_NumSerieChave = "";
        String Val_Saft_SerialNumber = "";
        String Val_UDI = "";

        try {
            DB_Empresa dbEmpresa = new DB_Empresa(context, DB_EmpresaName);
            dbEmpresa.open();

            // Ir obter o numero de serie do codigo de barras se fornecido, para a chave do registo
            if (ContCB != null) {
                // The barcode's serial number becomes part of the key only for products that
                // forbid repeated serials (see below); for other products it is ignored at this
                // point.
                Val_NumSerieChave = ContCB.getNumSerie();
            }

            String[] ArgValSpecific;

            // Ver se é um produto Dispositivo Medico cujo numero de serie não pode ser repetido
            if ((ProdO.SAFT_SerialNumber.toUpperCase().equals("NOLANCA")) && (ProdO.DispositivoMedic == 1) && (ProdO.DispositivoMedicRepeteSerie == 0)) {
                // Serial-number medical devices, meaning SAFT_SerialNumber "NOLANCA",
                // DispositivoMedic 1 and DispositivoMedicRepeteSerie 0, get a 17-value key with
                // the serial last. Every other product uses the first 16 values. The same test is
                // repeated before each statement, so the argument count always matches the
                // placeholders. ProdO must not be null.
                ArgValSpecific = new String[]{TipoDoc + "", Produto.Produto,
                        ArmazemOrigem, ArmazemDestino, utilizador.Vendedor, Produto.Localizacao, LocalizacaoDestino, Produto.Lote, Produto.Estacao, Produto.Sexo, Produto.Referencia, Produto.Modelo, Produto.Cor, Produto.Tamanho, Produto.Comprimento, Produto.Fornecedor, Val_NumSerieChave
                };
            } else {
                ArgValSpecific = new String[]{TipoDoc + "", Produto.Produto,
                        ArmazemOrigem, ArmazemDestino, utilizador.Vendedor, Produto.Localizacao, LocalizacaoDestino, Produto.Lote, Produto.Estacao, Produto.Sexo, Produto.Referencia, Produto.Modelo, Produto.Cor, Produto.Tamanho, Produto.Comprimento, Produto.Fornecedor
                };
            }

            // A zero quantity deletes the matching line instead of storing 0. Nothing is added to
            // m_nregistos_browse, and the inventory keys are not touched.
            if (Quantidade == 0) {
                // Ver se é um produto Dispositivo Medico cujo numero de serie não pode ser repetido
                if ((ProdO.SAFT_SerialNumber.toUpperCase().equals("NOLANCA")) && (ProdO.DispositivoMedic == 1) && (ProdO.DispositivoMedicRepeteSerie == 0)) {
                    dbEmpresa.Database().execSQL("delete from TransferenciasArmazens Where TipoOpcao=? and Produto=? and ArmOri=? and ArmDest=? and Vendedor=? and LocalizacaoOrigem=? and LocalizacaoDestino=? and Lote=? and Estacao=? and Sexo=? and Referencia=? and Modelo=? and Cor=? and Tamanho=? and Comprimento=? and Fornecedor=? and SAFT_SerialNumber=?", ArgValSpecific);
                } else {
                    dbEmpresa.Database().execSQL("delete from TransferenciasArmazens Where TipoOpcao=? and Produto=? and ArmOri=? and ArmDest=? and Vendedor=? and LocalizacaoOrigem=? and LocalizacaoDestino=? and Lote=? and Estacao=? and Sexo=? and Referencia=? and Modelo=? and Cor=? and Tamanho=? and Comprimento=? and Fornecedor=?", ArgValSpecific);
                }
            } else {
                Cursor cTransferencias;

                // Ver se é um produto Dispositivo Medico cujo numero de serie não pode ser repetido
                if ((ProdO.SAFT_SerialNumber.toUpperCase().equals("NOLANCA")) && (ProdO.DispositivoMedic == 1) && (ProdO.DispositivoMedicRepeteSerie == 0)) {
                    cTransferencias = dbEmpresa.Database().rawQuery("Select NumRegisto,Quantidade from TransferenciasArmazens Where TipoOpcao=? and Produto=? and ArmOri=? and ArmDest=? and Vendedor=? and LocalizacaoOrigem=? and LocalizacaoDestino=? and Lote=? and Estacao=? and Sexo=? and Referencia=? and Modelo=? and Cor=? and Tamanho=? and Comprimento=? and Fornecedor=? and SAFT_SerialNumber=?", ArgValSpecific);
                } else {
                    cTransferencias = dbEmpresa.Database().rawQuery("Select NumRegisto,Quantidade from TransferenciasArmazens Where TipoOpcao=? and Produto=? and ArmOri=? and ArmDest=? and Vendedor=? and LocalizacaoOrigem=? and LocalizacaoDestino=? and Lote=? and Estacao=? and Sexo=? and Referencia=? and Modelo=? and Cor=? and Tamanho=? and Comprimento=? and Fornecedor=?", ArgValSpecific);
                }

                // Os dispositivos medicos têm uma UDI como codigo de barras complementar
                if (ProdO.DispositivoMedic == 1) {
                    if (ContCB != null) {
                        // The UDI and serial collected here are written only when a new line is
                        // inserted; the update path writes just the quantity.
                        Val_UDI = ContCB.getUDI();
                    }
                }

                if (ContCB != null) {
                    // Apenas para produtos de numero de serie
                    if (ProdO.SAFT_SerialNumber.toUpperCase().equals("NOLANCA")) {
                        // Ir buscar o numero de serie
                        Val_Saft_SerialNumber = ContCB.getNumSerie();
                    }
                }

                // Se não encontrou resultados então vou inserir uma nova linha
                if (cTransferencias.getCount() == 0) {
                    // No match means a new line ("N"). With matches, only the first row's quantity
                    // and number are read, but the update below applies to every row that shares
                    // the key.
                    Val_operation = "N";
                } else {
                    if (cTransferencias.moveToFirst()) {
                        QuantAnula = cTransferencias.getDouble(cTransferencias.getColumnIndex("Quantidade"));
                        NumRegisto = cTransferencias.getLong(cTransferencias.getColumnIndex("NumRegisto"));
                    }

                    Val_operation = "A";
                }

                cTransferencias.close();

                //Actualiza os dados totais de um produto
                ContentValues rowData = new ContentValues();

                if (Val_operation.equals("A")) {
                    // Ver se é um produto Dispositivo Medico cujo numero de serie não pode ser repetido
                    if ((ProdO.SAFT_SerialNumber.toUpperCase().equals("NOLANCA")) && (ProdO.DispositivoMedic == 1) && (ProdO.DispositivoMedicRepeteSerie == 0)) {
                        // For serial-number devices the stored quantity stays as it was (0 plus
                        // the existing amount), so scanning the same serial again does not
                        // increase it.
                        rowData.put("quantidade", 0 + QuantAnula);
                    } else {
                        // For other products the new quantity is added to the existing one: a line
                        // holding 3 that receives 2 ends with 5.
                        rowData.put("quantidade", Quantidade + QuantAnula);
                    }

                    // Ver se é um produto Dispositivo Medico cujo numero de serie não pode ser repetido
                    if ((ProdO.SAFT_SerialNumber.toUpperCase().equals("NOLANCA")) && (ProdO.DispositivoMedic == 1) && (ProdO.DispositivoMedicRepeteSerie == 0)) {
                        dbEmpresa.Update("TransferenciasArmazens", rowData, "TipoOpcao=? and Produto=? and ArmOri=? and ArmDest=? and Vendedor=? and LocalizacaoOrigem=? and LocalizacaoDestino=? and Lote=? and Estacao=? and Sexo=? and Referencia=? and Modelo=? and Cor=? and Tamanho=? and Comprimento=? and Fornecedor=? and SAFT_SerialNumber=?", ArgValSpecific);
                    } else {
                        dbEmpresa.Update("TransferenciasArmazens", rowData, "TipoOpcao=? and Produto=? and ArmOri=? and ArmDest=? and Vendedor=? and LocalizacaoOrigem=? and LocalizacaoDestino=? and Lote=? and Estacao=? and Sexo=? and Referencia=? and Modelo=? and Cor=? and Tamanho=? and Comprimento=? and Fornecedor=?", ArgValSpecific);
                    }

                    // Inserir no Array list para o browse
                    m_nregistos_browse.add(new CLancEfect(NumRegisto, "A"));
                } else {
                    rowData.put("TipoOpcao", TipoDoc);
                    rowData.put("Produto", Produto.Produto);
                    rowData.put("IvaTabVenda", Produto.IvaTabVenda);
                    rowData.put("IvaTabCompra", Produto.IvaTabCompra);
                    rowData.put("ArmOri", ArmazemOrigem);
                    rowData.put("ArmDest", ArmazemDestino);
                    rowData.put("Vendedor", utilizador.Vendedor);
                    rowData.put("LocalizacaoOrigem", Produto.Localizacao);
                    rowData.put("LocalizacaoDestino", LocalizacaoDestino);
                    rowData.put("Lote", Produto.Lote);
                    rowData.put("Estacao", Produto.Estacao);
                    rowData.put("Sexo", Produto.Sexo);
                    rowData.put("Referencia", Produto.Referencia);
                    rowData.put("Modelo", Produto.Modelo);
                    rowData.put("Cor", Produto.Cor);
                    rowData.put("Tamanho", Produto.Tamanho);
                    rowData.put("Comprimento", Produto.Comprimento);
                    rowData.put("Fornecedor", Produto.Fornecedor);
                    rowData.put("Quantidade", Quantidade);
                    rowData.put("DataSys", Funcoes.getCurrentDateTime());
                    rowData.put("Utilizador", utilizador.Utilizador);
                    // Each new line gets a fresh UUID, upper-cased and wrapped in braces,
                    // independent of the key fields.
                    rowData.put("Identifica", "{" + java.util.UUID.randomUUID().toString().toUpperCase() + "}");
                    rowData.put("NumRegistoPI", Produto.NumRegisto);
                    rowData.put("Saft_SerialNumber", Val_Saft_SerialNumber);

                    // Os dispositivos medicos têm uma UDI como codigo de barras complementar
                    rowData.put("UDI", Val_UDI);

                    // Insert returns the new row number, which becomes this line's entry in
                    // m_nregistos_browse.
                    NumRegisto = dbEmpresa.Insert("TransferenciasArmazens", rowData);

                    // Inserir no Array list para o browse
                    m_nregistos_browse.add(new CLancEfect(NumRegisto, "N"));

                    // The destination location is written onto the caller's Inventario object
                    // before the inventory check, because ActualizaProdutosInventarioChaves reads
                    // Produto.LocalizacaoDestino to find or create the destination row. This step
                    // runs only on insert, never on update.
                    Produto.LocalizacaoDestino = LocalizacaoDestino;

                    //Actualiza os produtos da tabela de inventário, que conforme as chaves, podem estar a duplicar os registos
                    ActualizaProdutosInventarioChaves(dbEmpresa, Produto, ArmazemOrigem, ArmazemDestino);
                }
            }

            dbEmpresa.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    // Actualizar ou criar um novo registo na tabela de transferencia de armazens  para mais/menos
    public static void ActualizaRegistoTransferenciasMaisMenos(Context context, int TipoDoc, Inventario Produto, double Quantidade, Utilizador utilizador, String ArmazemOrigem, String ArmazemDestino) {
        try {
            DB_Empresa dbEmpresa = new DB_Empresa(context, DB_EmpresaName);
            dbEmpresa.open();

            // This key has 15 values and leaves out LocalizacaoDestino, unlike
            // ActualizaRegistoTransferencias, so there is one line per origin location whatever
            // destination is chosen. The destination is stored as a data column instead.
            String[] Val_ArgSQL = new String[]{TipoDoc + "", Produto.Produto,
                    ArmazemOrigem, ArmazemDestino, utilizador.Vendedor, Produto.Localizacao, Produto.Lote, Produto.Estacao, Produto.Sexo, Produto.Referencia, Produto.Modelo, Produto.Cor, Produto.Tamanho, Produto.Comprimento, Produto.Fornecedor
            };

            // A zero quantity deletes the line and then clears the matching serial numbers in
            // SacoNumSerie before returning.
            if (Quantidade == 0) {
                dbEmpresa.Database().execSQL("delete from TransferenciasArmazens Where TipoOpcao=? and Produto=? and ArmOri=? and ArmDest=? and Vendedor=? and LocalizacaoOrigem=? and Lote=? and Estacao=? and Sexo=? and Referencia=? and Modelo=? and Cor=? and Tamanho=? and Comprimento=? and Fornecedor=?", Val_ArgSQL);


                // Ir perceber se o produto tem de se fazer a limpesa do numero de serie
                Produto ProdutoO = new Produto();
                ProdutoO.LoadProduto(context, Produto.Produto);

                // Variavel interna
                boolean Val_UsaNumSerie = false;

                String Val_CodUDI = "";

                // Serial medical devices marked NOLANCA clear only the serial in
                // Produto.SAFT_SerialNumber, or the whole lot when that is blank. Medical devices
                // without NOLANCA clear nothing. Other products clear the whole lot in the origin
                // warehouse only when ControloMVO is 1.
                if ((ProdutoO.DispositivoMedic == 1) && (ProdutoO.DispositivoMedicRepeteSerie == 0)) {
                    if (ProdutoO.SAFT_SerialNumber.toUpperCase().equals("NOLANCA")) {
                        Val_UsaNumSerie = true;

                        // Ir buscar o UDI
                        Val_CodUDI = Produto.SAFT_SerialNumber;
                    }
                } else {
                    // Ver se usa o controlo MVO Apenas
                    if (ProdutoO.ControloMVO == 1) {
                        // Ir buscar o UDI
                        Val_CodUDI = "";
                        Val_UsaNumSerie = true;
                    }
                }

                // Ir limpar o numero de serie associado
                if (Val_UsaNumSerie) {
                    // Sem código UDI limpa todos os numeros de serie do lote
                    if (Val_CodUDI.trim().length() == 0) {
                        dbEmpresa.Database().execSQL("Delete from SacoNumSerie Where Armazem=? and Produto=? and Lote=? ", new String[]{
                                ArmazemOrigem, ProdutoO.Codigo, Produto.Lote
                        });
                    } else {
                        dbEmpresa.Database().execSQL("Delete from SacoNumSerie Where Armazem=? and Produto=? and Lote=? and NumSerie=?", new String[]{
                                ArmazemOrigem, ProdutoO.Codigo, Produto.Lote, Produto.SAFT_SerialNumber
                        });
                    }
                }

                dbEmpresa.close();
                // Returns early, so a zero quantity writes no line and leaves the inventory keys
                // alone.
                return;
            }

            Cursor cTransferencias = dbEmpresa.Database().rawQuery("Select Quantidade from TransferenciasArmazens Where TipoOpcao=? and Produto=? and ArmOri=? and ArmDest=? and Vendedor=? and LocalizacaoOrigem=? and Lote=? and Estacao=? and Sexo=? and Referencia=? and Modelo=? and Cor=? and Tamanho=? and Comprimento=? and Fornecedor=?", Val_ArgSQL);

            String Val_operation = "";

            // Se não encontrou resultados então vou inserir uma nova linha
            if (cTransferencias.getCount() == 0) {
                Val_operation = "N";
            } else {
                Val_operation = "A";
            }

            cTransferencias.close();

            //Actualiza os dados totais de um produto
            ContentValues rowData = new ContentValues();

            if (Val_operation.equals("A")) {
                // Replaces rather than adds: a line holding 3 that is set to 5 ends with 5, not 8.
                // The destination location is rewritten as well.
                rowData.put("quantidade", Quantidade);
                rowData.put("LocalizacaoDestino", Produto.LocalizacaoDestino);

                dbEmpresa.Update("TransferenciasArmazens", rowData, "TipoOpcao=? and Produto=? and ArmOri=? and ArmDest=? and Vendedor=? and LocalizacaoOrigem=? and Lote=? and Estacao=? and Sexo=? and Referencia=? and Modelo=? and Cor=? and Tamanho=? and Comprimento=? and Fornecedor=?", Val_ArgSQL);
            } else {
                rowData.put("TipoOpcao", TipoDoc);
                rowData.put("Produto", Produto.Produto);
                rowData.put("IvaTabVenda", Produto.IvaTabVenda);
                rowData.put("IvaTabCompra", Produto.IvaTabCompra);
                rowData.put("ArmOri", ArmazemOrigem);
                rowData.put("ArmDest", ArmazemDestino);
                rowData.put("Vendedor", utilizador.Vendedor);
                rowData.put("LocalizacaoOrigem", Produto.Localizacao);
                rowData.put("LocalizacaoDestino", Produto.LocalizacaoDestino);
                rowData.put("Lote", Produto.Lote);
                rowData.put("Estacao", Produto.Estacao);
                rowData.put("Sexo", Produto.Sexo);
                rowData.put("Referencia", Produto.Referencia);
                rowData.put("Modelo", Produto.Modelo);
                rowData.put("Cor", Produto.Cor);
                rowData.put("Tamanho", Produto.Tamanho);
                rowData.put("Comprimento", Produto.Comprimento);
                rowData.put("Fornecedor", Produto.Fornecedor);
                rowData.put("Quantidade", Quantidade);
                rowData.put("DataSys", Funcoes.getCurrentDateTime());
                rowData.put("Utilizador", utilizador.Utilizador);
                rowData.put("Identifica", "{" + java.util.UUID.randomUUID().toString().toUpperCase() + "}");
                rowData.put("NumRegistoPI", Produto.NumRegisto);

                dbEmpresa.Insert("TransferenciasArmazens", rowData);
            }

            // Se a localização de destino está vazia, fica a mesma que a de origem
            if (Produto.LocalizacaoDestino.trim().length() == 0) {
                // The defaulting happens after the line has been written, so a line stored with an
                // empty destination keeps it, while the inventory check below uses the origin
                // location. The change also persists on the caller's Inventario object.
                Produto.LocalizacaoDestino = Produto.Localizacao;
            }

            //Actualiza os produtos da tabela de inventário, que conforme as chaves, podem estar a duplicar os registos
            ActualizaProdutosInventarioChaves(dbEmpresa, Produto, ArmazemOrigem, ArmazemDestino);

            dbEmpresa.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    // Verificar as chaves de um registo e caso não existam adclionar à tabela para depois os lancamentos de transferencias ou inventario reconhecerem os regsitos
    public static void ActualizaProdutosInventarioChaves(DB_Empresa dbEmpresa, Inventario Produto, String ArmazemOrigem, String ArmazemDestino) {
        // Para ir ao registo da tabela cujos campos sejam iguais ao da transferencia
        String Val_Produto = "";
        String Val_LocalizacaoOrigem = "";
        String Val_Lote = "";
        String Val_Estacao = "";
        String Val_Sexo = "";
        String Val_Referencia = "";
        String Val_Modelo = "";
        String Val_Cor = "";
        String Val_Tamanho = "";
        String Val_Comprimento = "";
        String Val_Fornecedor = "";

        // Works on the caller's open DB_Empresa and leaves it open. The same Val_ variables are
        // filled twice: first with the origin location to find the source row, then with the
        // destination location to look for the target row.
        Val_Produto = Produto.Produto;
        Val_LocalizacaoOrigem = Produto.Localizacao;
        Val_Lote = Produto.Lote;
        Val_Estacao = Produto.Estacao;
        Val_Sexo = Produto.Sexo;
        Val_Referencia = Produto.Referencia;
        Val_Modelo = Produto.Modelo;
        Val_Cor = Produto.Cor;
        Val_Tamanho = Produto.Tamanho;
        Val_Comprimento = Produto.Comprimento;
        Val_Fornecedor = Produto.Fornecedor;


        // Para verificar se ja existe no armazem origem
        Cursor c = dbEmpresa.Database().rawQuery("Select * from ProdutosInventario Where Codigo=? and Armazem=? " + " and Localizacao=? and Lote=? and Estacao=? and Sexo=? and Referencia=? and Modelo=? and Cor=? and Tamanho=? and Comprimento=? and Fornecedor=? ", new String[]{Val_Produto, ArmazemOrigem, Val_LocalizacaoOrigem, Val_Lote, Val_Estacao, Val_Sexo, Val_Referencia, Val_Modelo, Val_Cor, Val_Tamanho, Val_Comprimento, Val_Fornecedor});

        // When the product has a source row in ArmazemOrigem, that row's descriptive columns
        // (barcode, VAT tables, description, grouping, units, stock control) are copied into the
        // new destination row. When it has none, those values come from the Inventario object
        // instead.
        if (c != null) {
            // Se existe na origem, procurar o registo na localização destino
            if (c.moveToFirst()) {
                Val_Produto = Produto.Produto;
                Val_LocalizacaoOrigem = Produto.LocalizacaoDestino;
                Val_Lote = Produto.Lote;
                Val_Estacao = Produto.Estacao;
                Val_Sexo = Produto.Sexo;
                Val_Referencia = Produto.Referencia;
                Val_Modelo = Produto.Modelo;
                Val_Cor = Produto.Cor;
                Val_Tamanho = Produto.Tamanho;
                Val_Comprimento = Produto.Comprimento;
                Val_Fornecedor = Produto.Fornecedor;

                // Looks for the destination row with the same product and variant fields, but with
                // ArmazemDestino and the destination location.
                Cursor cProdutosInventario = dbEmpresa.Database().rawQuery("Select NumRegisto from ProdutosInventario Where Codigo=? and Armazem=? " + " and Localizacao=? and Lote=? and Estacao=? and Sexo=? and Referencia=? and Modelo=? and Cor=? and Tamanho=? and Comprimento=? and Fornecedor=? ", new String[]{Val_Produto, ArmazemDestino, Val_LocalizacaoOrigem, Val_Lote, Val_Estacao, Val_Sexo, Val_Referencia, Val_Modelo, Val_Cor, Val_Tamanho, Val_Comprimento, Val_Fornecedor});

                String Val_operation = "";

                // If this cursor is null, Val_operation stays empty and nothing is inserted.
                if (cProdutosInventario != null) {
                    // Ir procurar para ver se vai adicionar ou editar
                    if (cProdutosInventario.moveToNext()) {
                        Val_operation = "A";
                    } else {
                        Val_operation = "N";
                    }

                    cProdutosInventario.close();
                }

                // Se é para adicionar novo registo
                if (Val_operation.equals("N")) {
                    ContentValues rowData = new ContentValues();

                    rowData.put("Codigo", Produto.Produto);
                    // c is still on the first row positioned by moveToFirst above, so these reads
                    // take the source row's values.
                    rowData.put("CodigoBarras", c.getString(c.getColumnIndex("CodigoBarras")));
                    rowData.put("IvaTabVenda", c.getString(c.getColumnIndex("IvaTabVenda")));
                    rowData.put("IvaTabCompra", c.getString(c.getColumnIndex("IvaTabCompra")));
                    rowData.put("Descricao", c.getString(c.getColumnIndex("Descricao")));
                    rowData.put("TipoProduto", c.getString(c.getColumnIndex("TipoProduto")));
                    rowData.put("Grupo", c.getString(c.getColumnIndex("Grupo")));
                    rowData.put("Familia", c.getString(c.getColumnIndex("Familia")));
                    rowData.put("Subfamilia", c.getString(c.getColumnIndex("Subfamilia")));
                    rowData.put("Armazem", ArmazemDestino);
                    rowData.put("Localizacao", Produto.LocalizacaoDestino);
                    rowData.put("Lote", c.getString(c.getColumnIndex("Lote")));
                    rowData.put("Estacao", c.getString(c.getColumnIndex("Estacao")));
                    rowData.put("Sexo", c.getString(c.getColumnIndex("Sexo")));
                    rowData.put("Referencia", c.getString(c.getColumnIndex("Referencia")));
                    rowData.put("Modelo", c.getString(c.getColumnIndex("Modelo")));
                    rowData.put("Cor", c.getString(c.getColumnIndex("Cor")));
                    rowData.put("Tamanho", c.getString(c.getColumnIndex("Tamanho")));
                    rowData.put("Comprimento", c.getString(c.getColumnIndex("Comprimento")));
                    rowData.put("Fornecedor", c.getString(c.getColumnIndex("Fornecedor")));
                    // The new row starts with zero quantity, zero stock and Inventariado 0, so at
                    // first it supplies only a key for later movements.
                    rowData.put("Quantidade", 0);
                    rowData.put("Existencia", 0);
                    rowData.put("Inventariado", 0);
                    rowData.put("OutUnidades", c.getInt(c.getColumnIndex("OutUnidades")));
                    rowData.put("OutUniCod", c.getString(c.getColumnIndex("OutUniCod")));
                    rowData.put("CtrlExist", c.getInt(c.getColumnIndex("CtrlExist")));
                    rowData.put("Identifica", "{" + java.util.UUID.randomUUID().toString().toUpperCase() + "}");

                    dbEmpresa.Insert("ProdutosInventario", rowData);
                }
            } else {
                // Se é para adicionar novo registo

                ContentValues rowData = new ContentValues();

                rowData.put("Codigo", Produto.Produto);
                rowData.put("CodigoBarras", Produto.CodigoBarras);
                rowData.put("IvaTabVenda", Produto.IvaTabVenda);
                rowData.put("IvaTabCompra", Produto.IvaTabCompra);
                rowData.put("Descricao", Produto.ProdutoDescricao);
                rowData.put("TipoProduto", Produto.TipoProduto);
                rowData.put("Grupo", Produto.Grupo);
                rowData.put("Familia", Produto.Familia);
                rowData.put("Subfamilia", Produto.SubFamilia);
                rowData.put("Armazem", ArmazemDestino);
                rowData.put("Localizacao", Produto.LocalizacaoDestino);
                rowData.put("Lote", Produto.Lote);
                rowData.put("Estacao", Produto.Estacao);
                rowData.put("Sexo", Produto.Sexo);
                rowData.put("Referencia", Produto.Referencia);
                rowData.put("Modelo", Produto.Modelo);
                rowData.put("Cor", Produto.Cor);
                rowData.put("Tamanho", Produto.Tamanho);
                rowData.put("Comprimento", Produto.Comprimento);
                rowData.put("Fornecedor", Produto.Fornecedor);
                rowData.put("Quantidade", 0);
                rowData.put("Existencia", 0);
                rowData.put("Inventariado", 0);
                rowData.put("Identifica", "{" + java.util.UUID.randomUUID().toString().toUpperCase() + "}");
                rowData.put("OutUnidades", Produto.OutUnidades);
                rowData.put("OutUniCod", Produto.OutUniCod);
                rowData.put("CtrlExist", Produto.CtrlExistencia);

                // Só insere se ainda não existir o registo no armazem destino
                Cursor cDestino = dbEmpresa.Database().rawQuery("Select NumRegisto from ProdutosInventario Where Codigo=? and Armazem=? " + " and Localizacao=? and Lote=? and Estacao=? and Sexo=? and Referencia=? and Modelo=? and Cor=? and Tamanho=? and Comprimento=? and Fornecedor=? ", new String[]{Produto.Produto, ArmazemDestino, Produto.LocalizacaoDestino, Produto.Lote, Produto.Estacao, Produto.Sexo, Produto.Referencia, Produto.Modelo, Produto.Cor, Produto.Tamanho, Produto.Comprimento, Produto.Fornecedor});

                // In this branch the row is inserted only after confirming that no destination row
                // exists, so repeated calls do not create duplicates.
                boolean Val_ExisteDestino = false;

                if (cDestino != null) {
                    Val_ExisteDestino = cDestino.moveToFirst();
                    cDestino.close();
                }

                if (!Val_ExisteDestino) {
                    dbEmpresa.Insert("ProdutosInventario", rowData);
                }
            }

            // Closed only when c was not null; both branches have finished reading from c by this
            // point.
            c.close();
        }
    }

    // Actualizar a quantidade de um registo da tabela de inventário
    public static void ActualizaRegistoInventario(Context context, Inventario Produto, double Quantidade, Utilizador utilizador) {
        try {
            DB_Empresa dbEmpresa = new DB_Empresa(context, DB_EmpresaName);
            dbEmpresa.open();

            ContentValues rowData;

            rowData = new ContentValues();
            // Overwrites the counted quantity of the row identified by Produto.NumRegisto, and the
            // Inventariado flag below follows that quantity.
            rowData.put("quantidade", Quantidade);

            // Se é zero então não está inventariado
            if (Quantidade == 0) {
                rowData.put("Inventariado", 0);
            } else {
                rowData.put("Inventariado", 1);
            }

            // The update is by row number, not by key, so Produto.NumRegisto must belong to the
            // ProdutosInventario row being counted.
            dbEmpresa.Update("ProdutosInventario", rowData, Produto.NumRegisto);

            // Se a quantidade é zero, então há que limpar os dados associados no caso de ser um numero serie
            if (Quantidade == 0) {
                // Ir perceber se o produto tem de se fazer a limpesa do numero de serie
                Produto ProdutoO = new Produto();
                ProdutoO.LoadProduto(context, Produto.Produto);

                // Variavel interna
                boolean Val_UsaNumSerie = false;

                // Serials are cleared for serial medical devices marked NOLANCA, or, for any other
                // product, when ControloMVO is 1. The whole lot in Produto.Armazem is cleared,
                // never a single serial.
                if ((ProdutoO.DispositivoMedic == 1) && (ProdutoO.DispositivoMedicRepeteSerie == 0)) {
                    Val_UsaNumSerie = ProdutoO.SAFT_SerialNumber.toUpperCase().equals("NOLANCA");
                } else {
                    // Ver se usa o controlo MVO Apenas
                    Val_UsaNumSerie = ProdutoO.ControloMVO == 1;
                }

                // Ir limpar os numeros de serie associados ao lote
                if (Val_UsaNumSerie) {
                    dbEmpresa.Database().execSQL("Delete from SacoNumSerie Where Armazem=? and Produto=? and Lote=? ", new String[]{
                            Produto.Armazem, ProdutoO.Codigo, Produto.Lote
                    });
                }
            }

            // Inserir no Array list para o browse
            m_nregistos_browse.add(new CLancEfect(Produto.NumRegisto, "A"));

            dbEmpresa.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    // Registo depois de inserido
    public static double getQuantidade(Context context, int TipoDoc, Inventario Produto, String ArmazemOrigem, String ArmazemDestino, Utilizador utilizador) {
        // Looks up the line with the same 15-value key used by
        // ActualizaRegistoTransferenciasMaisMenos and returns its quantity from the first matching
        // row.
        double Result = 0;
        DB_Empresa dbEmpresa = new DB_Empresa(context, DB_EmpresaName);
        dbEmpresa.open();

        Cursor cTransferencias = dbEmpresa.Database().rawQuery("Select Quantidade from TransferenciasArmazens Where TipoOpcao=? and Produto=? and ArmOri=? and ArmDest=? and Vendedor=? and LocalizacaoOrigem=? and Lote=? and Estacao=? and Sexo=? and Referencia=? and Modelo=? and Cor=? and Tamanho=? and Comprimento=? and Fornecedor=?", new String[]{TipoDoc + "", Produto.Produto,
                ArmazemOrigem, ArmazemDestino, utilizador.Vendedor, Produto.Localizacao, Produto.Lote, Produto.Estacao, Produto.Sexo, Produto.Referencia, Produto.Modelo, Produto.Cor, Produto.Tamanho, Produto.Comprimento, Produto.Fornecedor
        });

        // 0 is returned both when no line matches and when the matching line holds 0.
        if (cTransferencias.getCount() > 0) {
            if (cTransferencias.moveToNext()) {
                Result = cTransferencias.getDouble(cTransferencias.getColumnIndex("Quantidade"));
            }
        }

        cTransferencias.close();

        dbEmpresa.close();

        return Result;
    }

    /**
     * Uses the same lookup as getQuantidade but returns the stored destination location, or ""
     * when no line matches.
     */
    public static String getLocalizacaoDest(Context context, int TipoDoc, Inventario Produto, String ArmazemOrigem, String ArmazemDestino, Utilizador utilizador) {
        String Result = "";
        DB_Empresa dbEmpresa = new DB_Empresa(context, DB_EmpresaName);
        dbEmpresa.open();

        Cursor cTransferencias = dbEmpresa.Database().rawQuery("Select LocalizacaoDestino from TransferenciasArmazens Where TipoOpcao=? and Produto=? and ArmOri=? and ArmDest=? and Vendedor=? and LocalizacaoOrigem=? and Lote=? and Estacao=? and Sexo=? and Referencia=? and Modelo=? and Cor=? and Tamanho=? and Comprimento=? and Fornecedor=?", new String[]{TipoDoc + "", Produto.Produto,
                ArmazemOrigem, ArmazemDestino, utilizador.Vendedor, Produto.Localizacao, Produto.Lote, Produto.Estacao, Produto.Sexo, Produto.Referencia, Produto.Modelo, Produto.Cor, Produto.Tamanho, Produto.Comprimento, Produto.Fornecedor
        });

        if (cTransferencias.getCount() > 0) {
            if (cTransferencias.moveToNext()) {
                Result = cTransferencias.getString(cTransferencias.getColumnIndex("LocalizacaoDestino"));
            }
        }

        cTransferencias.close();

        dbEmpresa.close();

        return Result;
    }

    public static double getQuantidadeTotalLancada(Context ctx, Inventario Produto, String Armazem) {
        // Nets the movements of one exact product variant at one warehouse and location. Transfer
        // lines of types 1 and 2 with ArmOri equal to Armazem add, and those with ArmDest equal to
        // it subtract. Client documents with AfectaStk S+ add and S- subtract; supplier documents
        // with E+ subtract and E- add; MovObras rows with RegistoLocal 1 add for type S and
        // subtract for type D. Example: 5 out, 2 in, 3 on an S+ document and 1 on an E+ document
        // give 5 - 2 + 3 - 1 = 5.
        double Result = 0;
        DB_Empresa dbEmpresa = new DB_Empresa(ctx, DB_EmpresaName);
        dbEmpresa.open();

        String[] Argumentos;

        // Only transfer types 1 and 2 are counted. Both transfer queries use the same 14
        // arguments, so in the second query the origin location value is matched against
        // LocalizacaoDestino.
        Argumentos = new String[]{1 + "", 2 + "", Produto.Produto, Armazem,
                Produto.Localizacao, Produto.Lote, Produto.Estacao, Produto.Sexo, Produto.Referencia, Produto.Modelo, Produto.Cor, Produto.Tamanho, Produto.Comprimento, Produto.Fornecedor
        };

        // Primeira parte é registos a entrar no armazem > Somar
        Cursor cTransferencias = dbEmpresa.Database().rawQuery("Select Sum(Quantidade) as Total from TransferenciasArmazens Where (TipoOpcao=? or TipoOpcao=?) and Produto=? and ArmOri=? "
                + " and LocalizacaoOrigem=? and Lote=? and Estacao=? and Sexo=? and Referencia=? and Modelo=? and Cor=? and Tamanho=? and Comprimento=? and Fornecedor=?", Argumentos);

        // A Sum over no matching rows still returns one row, so these guards mainly protect
        // against an empty cursor.
        if (cTransferencias.getCount() > 0) {
            if (cTransferencias.moveToNext()) {
                Result += cTransferencias.getDouble(cTransferencias.getColumnIndex("Total"));
            }
        }

        cTransferencias.close();

        // Segunda parte é registos a sair do armazem > Subtrair
        cTransferencias = dbEmpresa.Database().rawQuery("Select Sum(Quantidade) as Total from TransferenciasArmazens Where (TipoOpcao=? or TipoOpcao=?) and Produto=? and ArmDest=? "
                + " and LocalizacaoDestino=? and Lote=? and Estacao=? and Sexo=? and Referencia=? and Modelo=? and Cor=? and Tamanho=? and Comprimento=? and Fornecedor=?", Argumentos);

        if (cTransferencias.getCount() > 0) {
            if (cTransferencias.moveToNext()) {
                Result -= cTransferencias.getDouble(cTransferencias.getColumnIndex("Total"));
            }
        }

        cTransferencias.close();

        // Terceira parte, ir aos documentos de cliente
        Argumentos = new String[]{Produto.Produto, Armazem,
                Produto.Localizacao, Produto.Lote, Produto.Estacao, Produto.Sexo, Produto.Referencia, Produto.Modelo, Produto.Cor, Produto.Tamanho, Produto.Comprimento, Produto.Fornecedor
        };

        // Client documents keep the variant fields in columns ending in C (LoteC, EstacaoC and so
        // on), and the movement type's AfectaStk value decides whether the sum adds or subtracts.
        cTransferencias = dbEmpresa.Database().rawQuery("Select Sum(DocCli.Quantidade) as Total from DocCli "
                + " Inner Join TabTipoMov on TabTipoMov.Codigo=DocCli.Tipo "
                + " Where "
                + " DocCli.Produto=? and DocCli.Armazem=? "
                + " and DocCli.Localizacao=? and DocCli.LoteC=? and DocCli.EstacaoC=? and DocCli.SexoC=? and DocCli.ReferenciaC=? and DocCli.ModeloC=? and DocCli.CorC=? and DocCli.TamanhoC=? and DocCli.ComprimentoC=? and DocCli.Fornecedor=? and TabTipoMov.AfectaStk='S+' ", Argumentos);

        if (cTransferencias.getCount() > 0) {
            if (cTransferencias.moveToNext()) {
                Result += cTransferencias.getDouble(cTransferencias.getColumnIndex("Total"));
            }
        }

        cTransferencias.close();

        cTransferencias = dbEmpresa.Database().rawQuery("Select Sum(DocCli.Quantidade) as Total from DocCli "
                + " Inner Join TabTipoMov on TabTipoMov.Codigo=DocCli.Tipo "
                + " Where "
                + " DocCli.Produto=? and DocCli.Armazem=? "
                + " and DocCli.Localizacao=? and DocCli.LoteC=? and DocCli.EstacaoC=? and DocCli.SexoC=? and DocCli.ReferenciaC=? and DocCli.ModeloC=? and DocCli.CorC=? and DocCli.TamanhoC=? and DocCli.ComprimentoC=? and DocCli.Fornecedor=? and (TabTipoMov.AfectaStk='S-') ", Argumentos);

        if (cTransferencias.getCount() > 0) {
            if (cTransferencias.moveToNext()) {
                Result -= cTransferencias.getDouble(cTransferencias.getColumnIndex("Total"));
            }
        }

        cTransferencias.close();

        // Quarta parte, ir aos documentos de fornecedor
        Argumentos = new String[]{Produto.Produto, Armazem,
                Produto.Localizacao, Produto.Lote, Produto.Estacao, Produto.Sexo, Produto.Referencia, Produto.Modelo, Produto.Cor, Produto.Tamanho, Produto.Comprimento, Produto.Fornecedor
        };

        // Supplier documents name the supplier column Fornece, not Fornecedor, and their signs run
        // opposite to the client documents.
        cTransferencias = dbEmpresa.Database().rawQuery("Select Sum(DocFor.Quantidade) as Total from DocFor "
                + " Inner Join TabTipoMov on TabTipoMov.Codigo=DocFor.Tipo "
                + " Where "
                + " DocFor.Produto=? and DocFor.Armazem=? "
                + " and DocFor.Localizacao=? and DocFor.LoteC=? and DocFor.EstacaoC=? and DocFor.SexoC=? and DocFor.ReferenciaC=? and DocFor.ModeloC=? and DocFor.CorC=? and DocFor.TamanhoC=? and DocFor.ComprimentoC=? and DocFor.Fornece=? and TabTipoMov.AfectaStk='E+' ", Argumentos);

        if (cTransferencias.getCount() > 0) {
            if (cTransferencias.moveToNext()) {
                Result -= cTransferencias.getDouble(cTransferencias.getColumnIndex("Total"));
            }
        }

        cTransferencias.close();

        cTransferencias = dbEmpresa.Database().rawQuery("Select Sum(DocFor.Quantidade) as Total from DocFor "
                + " Inner Join TabTipoMov on TabTipoMov.Codigo=DocFor.Tipo "
                + " Where "
                + " DocFor.Produto=? and DocFor.Armazem=? "
                + " and DocFor.Localizacao=? and DocFor.LoteC=? and DocFor.EstacaoC=? and DocFor.SexoC=? and DocFor.ReferenciaC=? and DocFor.ModeloC=? and DocFor.CorC=? and DocFor.TamanhoC=? and DocFor.ComprimentoC=? and DocFor.Fornece=? and TabTipoMov.AfectaStk='E-' ", Argumentos);

        if (cTransferencias.getCount() > 0) {
            if (cTransferencias.moveToNext()) {
                Result += cTransferencias.getDouble(cTransferencias.getColumnIndex("Total"));
            }
        }

        cTransferencias.close();

        // Gravações de obras  MovObras
        Argumentos = new String[]{Produto.Produto, Armazem,
                Produto.Localizacao, Produto.Lote, Produto.Estacao, Produto.Sexo, Produto.Referencia, Produto.Modelo, Produto.Cor, Produto.Tamanho, Produto.Comprimento, Produto.Fornecedor
        };

        // Only MovObras rows with RegistoLocal 1 are counted, and these are matched by product,
        // warehouse and every variant field.
        cTransferencias = dbEmpresa.Database().rawQuery("Select Sum(MovObras.Quantidade) as Total from MovObras " + " Where " + " MovObras.TipoLancamento='S'"
                + " and MovObras.RegistoLocal=1"
                + " and MovObras.Produto=? and MovObras.Armazem=? " + " and MovObras.Localizacao=? and MovObras.Lote=? and MovObras.Estacao=? and MovObras.Sexo=? and MovObras.Referencia=? and MovObras.Modelo=? and MovObras.Cor=? and MovObras.Tamanho=? and MovObras.Comprimento=? and MovObras.Fornecedor=?", Argumentos);

        if (cTransferencias.getCount() > 0) {
            if (cTransferencias.moveToNext()) {
                Result += cTransferencias.getDouble(cTransferencias.getColumnIndex("Total"));
            }
        }

        cTransferencias.close();

        // Gravações de devoluções de obras ainda por lançar no ERP
        Argumentos = new String[]{Produto.Produto, Armazem,
                Produto.Localizacao, Produto.Lote, Produto.Estacao, Produto.Sexo, Produto.Referencia, Produto.Modelo, Produto.Cor, Produto.Tamanho, Produto.Comprimento, Produto.Fornecedor
        };

        cTransferencias = dbEmpresa.Database().rawQuery("Select Sum(MovObras.Quantidade) as Total from MovObras " + " Where " + "MovObras.TipoLancamento='D' "
                + " and MovObras.RegistoLocal=1"
                + " and MovObras.Produto=? and MovObras.Armazem=? " + " and MovObras.Localizacao=? and MovObras.Lote=? and MovObras.Estacao=? and MovObras.Sexo=? and MovObras.Referencia=? and MovObras.Modelo=? and MovObras.Cor=? and MovObras.Tamanho=? and MovObras.Comprimento=? and MovObras.Fornecedor=?", Argumentos);

        if (cTransferencias.getCount() > 0) {
            if (cTransferencias.moveToNext()) {
                Result -= cTransferencias.getDouble(cTransferencias.getColumnIndex("Total"));
            }
        }

        cTransferencias.close();

        dbEmpresa.close();

        return Result;
    }

    // Quantidade total lançada de um produto num armazem, sem considerar as restantes chaves
    public static double getQuantidadeTotalLancada_Armazem(Context ctx, Inventario Produto, String Armazem) {
        // Nets the same sources as getQuantidadeTotalLancada but matches only product and
        // warehouse, so every location, lot and variant is summed together. This version has no S-
        // client query and no E- supplier query, so those documents do not change the figure.
        double Result = 0;
        DB_Empresa dbEmpresa = new DB_Empresa(ctx, DB_EmpresaName);
        dbEmpresa.open();

        String[] Argumentos;

        Argumentos = new String[]{1 + "", 2 + "", Produto.Produto, Armazem
        };

        // Primeira parte é registos a entrar no armazem > Somar
        Cursor cTransferencias = dbEmpresa.Database().rawQuery("Select Sum(Quantidade) as Total from TransferenciasArmazens Where (TipoOpcao=? or TipoOpcao=?) and Produto=? and ArmOri=? ", Argumentos);

        if (cTransferencias.getCount() > 0) {
            if (cTransferencias.moveToNext()) {
                Result += cTransferencias.getDouble(cTransferencias.getColumnIndex("Total"));
            }
        }

        cTransferencias.close();

        // Segunda parte é registos a sair do armazem > Subtrair
        cTransferencias = dbEmpresa.Database().rawQuery("Select Sum(Quantidade) as Total from TransferenciasArmazens Where (TipoOpcao=? or TipoOpcao=?) and Produto=? and ArmDest=? ", Argumentos);

        if (cTransferencias.getCount() > 0) {
            if (cTransferencias.moveToNext()) {
                Result -= cTransferencias.getDouble(cTransferencias.getColumnIndex("Total"));
            }
        }

        cTransferencias.close();

        // Terceira parte, ir aos documentos de cliente
        Argumentos = new String[]{Produto.Produto, Armazem
        };

        // Matching only on product and warehouse means S+ client lines in any location or lot of
        // Armazem are included.
        cTransferencias = dbEmpresa.Database().rawQuery("Select Sum(DocCli.Quantidade) as Total from DocCli "
                + " Inner Join TabTipoMov on TabTipoMov.Codigo=DocCli.Tipo "
                + " Where "
                + " DocCli.Produto=? and DocCli.Armazem=? "
                + "  and TabTipoMov.AfectaStk='S+' ", Argumentos);

        if (cTransferencias.getCount() > 0) {
            if (cTransferencias.moveToNext()) {
                Result += cTransferencias.getDouble(cTransferencias.getColumnIndex("Total"));
            }
        }

        cTransferencias.close();

        // Quarta parte, ir aos documentos de fornecedor
        Argumentos = new String[]{Produto.Produto, Armazem
        };
        cTransferencias = dbEmpresa.Database().rawQuery("Select Sum(DocFor.Quantidade) as Total from DocFor "
                + " Inner Join TabTipoMov on TabTipoMov.Codigo=DocFor.Tipo "
                + " Where "
                + " DocFor.Produto=? and DocFor.Armazem=? "
                + "  and TabTipoMov.AfectaStk='E+' ", Argumentos);

        if (cTransferencias.getCount() > 0) {
            if (cTransferencias.moveToNext()) {
                Result -= cTransferencias.getDouble(cTransferencias.getColumnIndex("Total"));
            }
        }

        cTransferencias.close();

        // Gravações de obras  MovObras
        Argumentos = new String[]{Produto.Produto, Armazem
        };

        cTransferencias = dbEmpresa.Database().rawQuery("Select Sum(MovObras.Quantidade) as Total from MovObras " + " Where " + " MovObras.TipoLancamento='S'"
                + " and MovObras.RegistoLocal=1"
                + " and MovObras.Produto=? and MovObras.Armazem=? ", Argumentos);

        if (cTransferencias.getCount() > 0) {
            if (cTransferencias.moveToNext()) {
                Result += cTransferencias.getDouble(cTransferencias.getColumnIndex("Total"));
            }
        }

        cTransferencias.close();

        // Gravações de devoluções de obras ainda por lançar no ERP
        Argumentos = new String[]{Produto.Produto, Armazem
        };

        cTransferencias = dbEmpresa.Database().rawQuery("Select Sum(MovObras.Quantidade) as Total from MovObras " + " Where " + "MovObras.TipoLancamento='D' "
                + " and MovObras.RegistoLocal=1"
                + " and MovObras.Produto=? and MovObras.Armazem=? ", Argumentos);

        if (cTransferencias.getCount() > 0) {
            if (cTransferencias.moveToNext()) {
                Result -= cTransferencias.getDouble(cTransferencias.getColumnIndex("Total"));
            }
        }

        cTransferencias.close();

        dbEmpresa.close();

        return Result;
    }

    // Verificar dados para saber se é possivel colocar um artigo com novo iva no documento atual, numero total ja atuais maximos e se o iva a colocar ja la existe
    public static boolean PodeMeterIva(Context ctx, int TipoOperacao, String ArmazemOrigem, String ArmazemDestino, String IVA) {
        // Returns true when the lines for this type and warehouse pair hold fewer than four
        // distinct sales VAT rates, or when IVA is already one of them. Example: with 0, 6, 13 and
        // 23 present, adding 23 is allowed and adding 5 is refused; with only three rates present,
        // any rate is allowed.
        boolean Result = false;

        // ContaIvasTransferencias opens and closes its own connection before this method opens
        // another one for the detailed check.
        int ConTotalIvaAtual = ContaIvasTransferencias(ctx, TipoOperacao, ArmazemOrigem, ArmazemDestino);

        // Como o maximo é 4 ivas, se ainda só tem 3 existentes, pode colocar 1 novo (entre 4 possiveis)

        if (ConTotalIvaAtual < 4) {
            Result = true;
        } else {
            DB_Empresa dbEmpresa = new DB_Empresa(ctx, DB_EmpresaName);
            dbEmpresa.open();

            String[] Argumentos;

            Argumentos = new String[]{TipoOperacao + "", ArmazemOrigem, ArmazemDestino
            };

            // Lists the distinct rates already used on the lines for this type and warehouse pair,
            // and stops at the first one that equals IVA.
            Cursor cTransferencias = dbEmpresa.Database().rawQuery("Select Distinct IvaTabVenda from TransferenciasArmazens Where " + " TipoOpcao=? and ArmOri=? and ArmDest=? ", Argumentos);

            if (cTransferencias.getCount() > 0) {
                // The comparison is exact text equality, so IVA must be passed in the same form
                // that IvaTabVenda stores.
                while (cTransferencias.moveToNext()) {
                    // Se a taxa de iva for igual à selecionada, só pode conitnuar com poder colocar este artigo
                    if (cTransferencias.getString(cTransferencias.getColumnIndex("IvaTabVenda")).equals(IVA)) {
                        Result = true;
                        break;
                    }
                }
            }

            cTransferencias.close();

            dbEmpresa.close();
        }

        return Result;
    }

    public static int ContaIvasTransferencias(Context ctx, int TipoOperacao, String ArmazemOrigem, String ArmazemDestino) {
        int Result = 0;

        DB_Empresa dbEmpresa = new DB_Empresa(ctx, DB_EmpresaName);
        dbEmpresa.open();

        String[] Argumentos;

        Argumentos = new String[]{TipoOperacao + "", ArmazemOrigem, ArmazemDestino
        };

        // Count(Distinct) ignores NULL rates, so lines without a VAT table do not count towards
        // the four-rate limit applied by PodeMeterIva.
        Cursor cTransferencias = dbEmpresa.Database().rawQuery("Select Count (Distinct IvaTabVenda) as Conta from TransferenciasArmazens Where " + " TipoOpcao=? and ArmOri=? and ArmDest=? ", Argumentos);

        if (cTransferencias.getCount() > 0) {
            if (cTransferencias.moveToNext()) {
                Result = cTransferencias.getInt(cTransferencias.getColumnIndex("Conta"));
            }
        }

        cTransferencias.close();

        dbEmpresa.close();

        return Result;
    }

    //Função que recebe uma string com a chave de um ficheiro ESEL e retora o resto da descrição
    public static String TiraChavesDaDescricaoESEL(String chave, String cTexto) {
        String Texto = "";
        // Drops the key plus three more characters, then trims: key "AB1" and text "AB1 - Caixa"
        // give substring(6), which is "Caixa". A blank key returns "", and a text shorter than the
        // key length plus 3 throws.
        int codSize = chave.length();

        if (chave.trim().length() > 0)
            Texto = cTexto.substring(codSize + 3);

        return Texto.trim();
    }

    // Fechar o teclado
    public static void FechaTeclado(Context ctx, EditText Edit1) {
        // ctx must be an Activity, or the cast throws ClassCastException. The keyboard is hidden
        // for the window that holds Edit1.
        InputMethodManager imm = (InputMethodManager) ((Activity) ctx).getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(Edit1.getWindowToken(), 0);
    }

    // Obter as situaões definidas na configuração do utilizador
    public static String sqlSituacoesPesquisa(Context ctx, String Utilizador, String Campo) {
        // Builds a fragment to append to a WHERE clause. For Campo "Situacao" with situations A
        // and B, the loop yields "or Situacao='A' or Situacao='B' ", and the steps below turn it
        // into " and ( Situacao='A' or Situacao='B' )". With no situations, or after an error, it
        // returns "", leaving the caller's query unchanged.
        DB_Empresa dbEmpresa = new DB_Empresa(ctx, DB_EmpresaName);

        StringBuilder SqlSitu = new StringBuilder();

        try {
            dbEmpresa.open();

            // Ir buscar as situações associadas ao utilizador
            Cursor c = dbEmpresa.Database().rawQuery("Select Situacao from UtilConfig_Div Where Utilizador=?", new String[]{Utilizador
            });

            if (c != null) {
                while (c.moveToNext()) {
                    SqlSitu.append("or " + Campo + "='" + c.getString(c.getColumnIndex("Situacao")) + "' ");
                }

                c.close();
            }

            // Ver se ficou por aqui
            if (SqlSitu.length() > 0) {
                // Deleting the first two characters removes the leading "or" that every appended
                // piece starts with.
                SqlSitu.delete(0, 2);

                SqlSitu.insert(0, " and (");
                SqlSitu.append(")");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            // The finally block closes the database even when the query fails.
            dbEmpresa.close();
        }

        return SqlSitu.toString();
    }

    // Contar os registos da contagem de existências
    public static int ContaRegistos(Context ctx) {
        int contagem = 0;

        try {
            // Opens the per-company stock-count file named by DB_ContagemExistencias(), not the
            // company database. Any failure returns 0.
            DB_Transf dbTransf = new DB_Transf(ctx, DB_ContagemExistencias());
            dbTransf.open();

            // Ir obter o numero de registos já associados as contagens
            Cursor cProdsRecolhaCF = dbTransf.Database().rawQuery("Select count(*) from ProdutosRecolhaCF ", null);

            if (cProdsRecolhaCF != null) {
                if (cProdsRecolhaCF.moveToNext()) {
                    contagem = cProdsRecolhaCF.getInt(0);
                }

                cProdsRecolhaCF.close();
            }

            dbTransf.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return contagem;
    }

    // Ir validar os dados associados ao regimo de iva de caixa
    public static Val_Msg_RET IvaCaixa_ValidaIntervenientes(Context ctx,
                                                     String CodEntidade,
                                                     String CodTipoDoc,
                                                     String TipoIntervenienteCodigo // C - Cliente, F - Fornecedor
    ) {
        // Codes returned in Val: 1 means allowed, 0 means refused with a message, and -1 means
        // allowed with a warning. Any TipoIntervenienteCodigo other than "C" is treated as a
        // supplier.
        int Cli_UsarIvaCaixa = 0;
        Val_Msg_RET ret_V = new Val_Msg_RET();

        // Ir buscar os dados da entidade
        if (TipoIntervenienteCodigo.equals("C")) {
            Cliente cliD = new Cliente();
            // The entity is loaded through Cliente or Fornecedor, and only its IvaCaixa value is
            // used afterwards.
            cliD.LoadDBCliente(ctx, CodEntidade);
            Cli_UsarIvaCaixa = cliD.IvaCaixa; // Ir buscar o iva de caixa do cliente ou fornecedor
        } else {
            Fornecedor forD = new Fornecedor();
            forD.LoadDBFornecedor(ctx, CodEntidade);
            Cli_UsarIvaCaixa = forD.IvaCaixa;
        }

        // Ir tambem ao tipo de movimento ver se usa iva de caixa
        TipoMov TipoMov = new TipoMov();
        // The movement type is loaded from the current company database. Its AfectaCli or
        // AfectaFor value decides the early exit below, and its IvaCaixa value takes part in the
        // comparison.
        TipoMov.LoadDB(ctx, CodTipoDoc, DB_EmpresaName);

        ret_V.Val = 1;

        if (TipoIntervenienteCodigo.equals("C")) {
            // Se não afecta, ignorar
            if (TipoMov.AfectaCli.equals("NA")) {
                ret_V.Msg = "";
                ret_V.Val = 1;
                return ret_V;
            }
        } else {
            // Se não afecta, ignorar
            if (TipoMov.AfectaFor.equals("NA")) {
                ret_V.Msg = "";
                ret_V.Val = 1;
                return ret_V;
            }
        }

        // Only a value of exactly 1 counts as using the regime. Entity off with type on gives 0;
        // entity on with type off gives -1; both on gives 1 with an empty message. Both off keeps
        // Val 1 from above and Msg at whatever value Val_Msg_RET starts with.
        boolean Cliente_Usa_ivaCaixa = false;
        boolean Doc_Usa_ivaCaixa = false;

        if (Cli_UsarIvaCaixa == 1) {
            Cliente_Usa_ivaCaixa = true;
        }

        if (TipoMov.IvaCaixa == 1) {
            Doc_Usa_ivaCaixa = true;
        }

        // Se a entidade não usa e o tipo de movimento faz de regime de IVA de caixa, não pode ser usdo
        if ((!Cliente_Usa_ivaCaixa) && (Doc_Usa_ivaCaixa)) {
            ret_V.Val = 0;

            ret_V.Msg = "Não pode Utilizar este Tipo de Movimento para esta Entidade." + "\n\n" + "Tipo: " + TipoMov.Codigo + "\n" + "Entidade: " + CodEntidade;
        }

        // Se a entidade usa e não fizer o tipo de movimento, dar uma mensagem de aviso
        if ((Cliente_Usa_ivaCaixa) && (!Doc_Usa_ivaCaixa)) {
            ret_V.Val = -1;

            ret_V.Msg = "Note que este Tipo de Movimento não está no Regime de IVA de Caixa." + "\n\n" + "Tipo: " + TipoMov.Codigo + "\n" + "Entidade: " + CodEntidade;
        }

        // Se ambas usarem
        if ((Cliente_Usa_ivaCaixa) && (Doc_Usa_ivaCaixa)) {
            ret_V.Val = 1;

            ret_V.Msg = "";
        }

        return ret_V;
    }

    public static boolean MovimentaProdutoCliente(DB_Empresa db, String CodigoCliente, String CodigoProduto) {
        // Returns false when the product is linked to the client in ProdutosCliente, either
        // directly by code or through a product-less row whose group, family and subfamily filters
        // it satisfies. It returns true otherwise, including when the client has no rows or a
        // SQLException occurs.
        boolean Result = true;

        StringBuilder sql_Query = new StringBuilder();
        ArrayList<String> sql_Args = new ArrayList<>();
        try {
            // Ir procurar as restrições do cliente para o produto
            Cursor cProdutosCliente = db.Database().rawQuery("Select Distinct Produto,Grupo,Familia,SubFamilia from ProdutosCliente Where Cliente=? and (Produto=? or Produto='') order by Produto,Grupo,Familia,SubFamilia", new String[]{CodigoCliente, CodigoProduto});

            if (cProdutosCliente != null) {
                while (cProdutosCliente.moveToNext()) {
                    String ctRefcProduto = cProdutosCliente.getString(cProdutosCliente.getColumnIndex("Produto"));
                    String ctRefCGrupo = cProdutosCliente.getString(cProdutosCliente.getColumnIndex("Grupo"));
                    String ctRefCFamilia = cProdutosCliente.getString(cProdutosCliente.getColumnIndex("Familia"));
                    String ctRefCSubFamilia = cProdutosCliente.getString(cProdutosCliente.getColumnIndex("SubFamilia"));

                    // Registo sem produto: restrição por grupo / familia / subfamilia
                    if (!ctRefcProduto.equals(CodigoProduto)) {
                        // Each product-less row becomes one SELECT that checks the product against
                        // that row's non-empty filters. A row whose three filters are all empty
                        // matches any existing product code.
                        StringBuilder sql_ClausulaProduto = new StringBuilder();

                        sql_ClausulaProduto.append(" Select Codigo from Produtos where Codigo=? ");
                        // Arguments are appended in the same order as their placeholders, so the
                        // UNION pieces and sql_Args stay aligned.
                        sql_Args.add(CodigoProduto);

                        if (ctRefCGrupo.trim().length() > 0) {
                            sql_ClausulaProduto.append(" and Grupo=? ");
                            sql_Args.add(ctRefCGrupo);
                        }

                        if (ctRefCFamilia.trim().length() > 0) {
                            sql_ClausulaProduto.append(" and Familia=? ");
                            sql_Args.add(ctRefCFamilia);
                        }

                        if (ctRefCSubFamilia.trim().length() > 0) {
                            sql_ClausulaProduto.append(" and  SubFamilia=? ");
                            sql_Args.add(ctRefCSubFamilia);
                        }

                        // Inserir a nova clásula
                        if (sql_Query.length() == 0) {
                            sql_Query.append(sql_ClausulaProduto);
                        } else {
                            // The pieces are joined with UNION, so a single matching row from any
                            // piece is enough to return false.
                            sql_Query.append(" \nUNION\n ");
                            sql_Query.append(sql_ClausulaProduto);
                        }
                    } else {
                        // O produto está associado directamente ao cliente, não é preciso verificar mais
                        sql_Query = new StringBuilder();
                        // Clearing the query and the arguments stops the later check from running,
                        // because a direct product match already decides the result.
                        sql_Args.clear();

                        Result = false;
                        break;
                    }
                }

                cProdutosCliente.close();
            }

            // Se ainda tem dados para verificar
            if (sql_Query.length() > 0) {
                // The accumulated arguments are converted to an array in insertion order, matching
                // the placeholders across every UNION piece.
                Cursor cVerifica = db.Database().rawQuery(sql_Query.toString(), sql_Args.toArray(new String[0]));

                if (cVerifica != null) {
                    // Se o produto pertence a um dos grupos / familias / subfamilias permitidos
                    if (cVerifica.moveToFirst()) {
                        Result = false;
                    }

                    cVerifica.close();
                }
            }
        } catch (SQLException e) {
            Result = true;
        }

        return Result;
    }

    /**
     * Returns the Codigo of the first TabEstadosObras row for Aplicacao, or the DefaultEstadoObra
     * passed in when no row exists or the query fails. The caller's database must already be open,
     * and this method does not close it.
     */
    public static String Obras_GetEstadoObraDefault(DB_Empresa dbEmpresa, String DefaultEstadoObra, String Aplicacao) {
        try {
            // Obter o estado da obra pré-definido
            Cursor cEstadoObra = dbEmpresa.Database().rawQuery("Select Codigo from TabEstadosObras Where Aplicacao=?", new String[]{Aplicacao});

            if (cEstadoObra.moveToNext()) {
                DefaultEstadoObra = cEstadoObra.getString(cEstadoObra.getColumnIndex("Codigo"));
            }

            cEstadoObra.close();
        } catch (Exception ex) {
        }

        return DefaultEstadoObra;
    }

    // Devolver as permissões que ainda não foram concedidas
    public static String[] checkPermissions(Context mcontext) {
        ArrayList<String> permissionsToRequest = new ArrayList<>();
        String[] Result = null;

        // Before Android 6.0 (API 23) there are no runtime permissions, so an empty array is
        // returned, never null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Result = permissionsToRequest.toArray(new String[permissionsToRequest.size()]);

            return Result;
        }

        ArrayList<String> permissions = new ArrayList<>();

        for (int i = 0; i < MainMod.permissionsToCheck.length; i++) {
            permissions.add(MainMod.permissionsToCheck[i]);
        }

        // Permissão de escrita apenas antes do Android 11
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            // WRITE_EXTERNAL_STORAGE is checked only below API 30.
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        // Greater than R means API 31 and later, where the Bluetooth connect and scan permissions
        // must be granted at runtime.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            permissions.add(Manifest.permission.BLUETOOTH_ADMIN);
            permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
            permissions.add(Manifest.permission.BLUETOOTH_SCAN);
        }

        // The notification permission is requested from TIRAMISU upwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.POST_NOTIFICATIONS);
        }

        // Para todas as permissões
        for (String permission : permissions) {
            // Only permissions not yet granted are returned. Example: on API 33 with only CAMERA
            // granted, the array holds READ_PHONE_STATE, the three Bluetooth permissions and
            // POST_NOTIFICATIONS.
            if (ContextCompat.checkSelfPermission(mcontext, permission) != PackageManager.PERMISSION_GRANTED)
                permissionsToRequest.add(permission);
        }

        Result = permissionsToRequest.toArray(new String[permissionsToRequest.size()]);

        // Returnar
        return Result;
    }

    // Validar o tipo de entidade face ao tipo de movimento
    public static Val_Msg_RET TipoEntidade_TipoMov(Context ctx,
                                            String TipoEntidade,
                                            String CodigoEntidade,
                                            String TipoMovimento
    ) {
        // BoolRet starts true, and only the checks below set it to false, with Msg then carrying
        // the reason. An empty entity code or movement type returns true at once.
        Val_Msg_RET ret_V = new Val_Msg_RET();
        String Val_Sql = "";
        String Val_CodDivesoEntidade = "";
        String ValDocTipoEntidade = "";
        // The entity type is upper-cased here, so "c" and "C" behave the same;
        // TipoEntidade_TipoMov_OL compares it exactly as given.
        String TipoEntidadeCu = TipoEntidade.toUpperCase();

        ret_V.BoolRet = true;

        if ((CodigoEntidade.trim().length() == 0) || (TipoMovimento.trim().length() == 0)) {
            return ret_V;
        }

        if (TipoEntidadeCu.equals("C")) {
            // The left outer join keeps the entity row even when the movement type is unknown.
            // IfNull then gives an empty AfectaCli and a guide flag of 0, which lead into the
            // stock branch below, where no check fires.
            Val_Sql = "Select Clientes.Diversos,Clientes.TipoCli as MTipoEntidade,IfNull(TabTipoMov.AfectaCli,'') as MTabTipoMovAfectaTerc,IfNull(TabTipoMov.GuiaTransp,0) as MTabTipoMovGuiaTransp  From Clientes  "
                    + " Left outer join TabTipoMov on TabTipoMov.Codigo=? "
                    + " Where Clientes.Codigo=? ";
        } else if (TipoEntidadeCu.equals("F")) {
            // For suppliers Diversos is fixed at 0, so only the ParamGeral supplier code can mark
            // a generic supplier.
            Val_Sql = "Select 0 as Diversos,Fornecedores.TipoFor as MTipoEntidade ,IfNull(TabTipoMov.AfectaFor,'') as MTabTipoMovAfectaTerc,IfNull(TabTipoMov.GuiaTransp,0) as MTabTipoMovGuiaTransp  From Fornecedores "
                    + " Left outer join TabTipoMov on TabTipoMov.Codigo=? "
                    + " Where Fornecedores.Codigo=? ";
        }

        // BD Empresa
        DB_Empresa empresa = new DB_Empresa(ctx, DB_EmpresaName);
        try {
            // Ver qual é o código do cliente diversos para saber se se trata ou não deste cliente ou fornecedor
            try {
                // Reads the generic client or supplier code from ParamGeral. Any failure is
                // ignored and leaves the code empty.
                Cursor cParam = empresa.Database().rawQuery("Select CliDiversos, FornDiversos from ParamGeral", null);

                if (cParam.moveToFirst()) {
                    if (TipoEntidadeCu.equals("C")) {
                        Val_CodDivesoEntidade = cParam.getString(cParam.getColumnIndex("CliDiversos"));
                    } else {
                        Val_CodDivesoEntidade = cParam.getString(cParam.getColumnIndex("FornDiversos"));
                    }
                }

                cParam.close();
            } catch (Exception ex) {
            }

            // Tabela dos intervenientes
            try {
                // If the entity code does not exist, no row comes back, so the type and guide
                // values stay at their initial values and the result remains true.
                Cursor cTipoMov = empresa.Database().rawQuery(Val_Sql, new String[]{TipoMovimento, CodigoEntidade
                });

                String ValDocAfectaTerceiros = "";
                String ValDocGuiaTransp = "N";
                String ValDocClienteDiversos = "";

                // Ir buscar os dados da entidade
                if (cTipoMov.moveToFirst()) {
                    ValDocAfectaTerceiros = cTipoMov.getString(cTipoMov.getColumnIndex("MTabTipoMovAfectaTerc"));
                    ValDocTipoEntidade = cTipoMov.getString(cTipoMov.getColumnIndex("MTipoEntidade"));

                    ValDocClienteDiversos = cTipoMov.getString(cTipoMov.getColumnIndex("Diversos"));

                    // Diversos becomes "S" only when it reads "1", and the guide flag is
                    // normalised the same way to "S" or "N".
                    if (ValDocClienteDiversos.trim().equals("1")) {
                        ValDocClienteDiversos = "S";
                    } else {
                        ValDocClienteDiversos = "";
                    }

                    if (cTipoMov.getString(cTipoMov.getColumnIndex("MTabTipoMovGuiaTransp")).trim().equals("1")) {
                        ValDocGuiaTransp = "S";
                    } else {
                        ValDocGuiaTransp = "N";
                    }
                }

                cTipoMov.close();

                // Movimentos que não afectam a conta corrente e não são guias
                if ((!ValDocAfectaTerceiros.equals("D+")) && (!ValDocAfectaTerceiros.equals("D-")) && (!ValDocAfectaTerceiros.equals("C+")) && (!ValDocAfectaTerceiros.equals("C-")) && (!ValDocGuiaTransp.equals("S"))) {
                    // Se afecta stock, verifica se é um cliente que só movimenta a crédito
                    if ((ValDocAfectaTerceiros.equals("S+")) || (ValDocAfectaTerceiros.equals("S-"))) {
                        // In the stock branch (S+ or S-), entity type "X" is refused. Example: a
                        // client with TipoCli "X" on a type whose AfectaCli is "S-" fails.
                        if (ValDocTipoEntidade.equals("X")) {
                            ret_V.BoolRet = false;
                            ret_V.Msg = "Não pode utilizar um cliente que apenas pode movimentar documentos a crédito para um tipo de movimento a pronto!";
                        }
                    }
                } else {
                    // Movimento a crédito ou guia de transporte: verifica se é um cliente diversos
                    if ((CodigoEntidade.equals(Val_CodDivesoEntidade)) || (ValDocClienteDiversos.equals("S"))) {
                        // Credit types (C+, C-, D+, D-) and transport guides refuse the generic
                        // entity, matched either by the ParamGeral code or by the Diversos flag.
                        ret_V.BoolRet = false;

                        if (ValDocGuiaTransp.equals("S")) {
                            ret_V.Msg = "Não pode utilizar um cliente diversos para um tipo com tratamento de guias!";
                        } else {
                            ret_V.Msg = "Não pode utilizar um cliente diversos para um tipo de movimento a crédito!";
                        }
                    }

                    // Verifica se o cliente é a pronto
                    if (ValDocTipoEntidade.equals("D")) {
                        // Entity type "D" is refused in this branch too. When an entity is both
                        // generic and of type "D", this later message replaces the earlier one.
                        ret_V.BoolRet = false;
                        if (ValDocGuiaTransp.equals("S")) {
                            ret_V.Msg = "Não pode utilizar um cliente a pronto para um tipo com tratamento de guias!";
                        } else {
                            ret_V.Msg = "Não pode utilizar um cliente a pronto para um tipo de movimento a crédito!";
                        }
                    }
                }

                // Trocar de palavra para fornecedor caso a mensagem de erro não seja vazia
                if ((!ret_V.BoolRet) && (TipoEntidadeCu.equals("F"))) {
                    // Messages are worded for clients, so for suppliers every lowercase "cliente"
                    // is replaced with "fornecedor".
                    ret_V.Msg = ret_V.Msg.replace("cliente", "fornecedor");
                }
            } catch (Exception Ex) {
                // Any exception during validation becomes a refusal that carries the exception
                // message.
                System.out.println(Ex.getMessage());

                // Colocar a variavel de controlo
                ret_V.BoolRet = false;

                ret_V.Msg = Ex.getMessage();
            }
        } finally {
            // fecha a BD empresa
            if (empresa.Database().isOpen()) {
                // Closes the underlying database if it is open, whether the validation succeeded
                // or threw.
                empresa.Database().close();
            }
        }

        return ret_V;
    }

    // OnLine => Compara o campo TipoCli de uma obra com as regras determinadas para o tipo de documento
    public static Val_Msg_RET TipoEntidade_TipoMov_OL(Context ctx,
                                               String TipoEntidade,
                                               RegistoTabela_OL RegistoObra,
                                               String TipoMovimento) {
        // Applies the same rules as TipoEntidade_TipoMov, but takes the entity's type, generic
        // flag and code from RegistoObra, so only TabTipoMov is queried. Only an empty movement
        // type returns early.
        Val_Msg_RET ret_V = new Val_Msg_RET();
        String Val_Sql = "";
        String Val_CodDivesoEntidade = "";
        String ValDocTipoEntidade = "";

        ret_V.BoolRet = true;

        if (TipoMovimento.trim().length() == 0) {
            return ret_V;
        }

        if (TipoEntidade.equals("C")) {
            Val_Sql = "Select IfNull(TabTipoMov.AfectaCli,'') as MTabTipoMovAfectaTerc,IfNull(TabTipoMov.GuiaTransp,0) as MTabTipoMovGuiaTransp  From TabTipoMov  "
                    + " Where TabTipoMov.Codigo=? ";
        } else if (TipoEntidade.equals("F")) {
            Val_Sql = "Select IfNull(TabTipoMov.AfectaFor,'') as MTabTipoMovAfectaTerc,IfNull(TabTipoMov.GuiaTransp,0) as MTabTipoMovGuiaTransp  From TabTipoMov "
                    + " Where TabTipoMov.Codigo=? ";
        }

        // BD Empresa
        DB_Empresa empresa = new DB_Empresa(ctx, DB_EmpresaName);
        try {
            // Ver qual é o código do cliente diversos para saber se se trata ou não deste cliente ou fornecedor
            try {
                Cursor cParam = empresa.Database().rawQuery("Select CliDiversos, FornDiversos from ParamGeral", null);

                if (cParam.moveToFirst()) {
                    if (TipoEntidade.equals("C")) {
                        Val_CodDivesoEntidade = cParam.getString(cParam.getColumnIndex("CliDiversos"));
                    } else {
                        Val_CodDivesoEntidade = cParam.getString(cParam.getColumnIndex("FornDiversos"));
                    }
                }

                cParam.close();
            } catch (Exception ex) {
            }

            // Tabela dos tipos de movimento
            try {
                // Takes a single argument because this query filters only on the movement type
                // code.
                Cursor cTipoMov = empresa.Database().rawQuery(Val_Sql, new String[]{TipoMovimento});

                // Para uso no caso de cliente ou fornecedor
                String CampoAfectaTerceiro = "";

                CampoAfectaTerceiro = "MTabTipoMovAfectaTerc";

                String ValDocAfectaTerceiros = "";
                String ValDocGuiaTransp = "N";
                String ValDocClienteDiversos = "";

                // Ir buscar os dados da entidade
                if (cTipoMov.moveToFirst()) {
                    ValDocAfectaTerceiros = cTipoMov.getString(cTipoMov.getColumnIndex(CampoAfectaTerceiro));
                    // Entity data from RegistoObra is used only when the movement type exists. If
                    // the type is not found, the affect value stays empty and the guide flag stays
                    // "N", so the stock branch applies and nothing is refused.
                    ValDocTipoEntidade = RegistoObra.TipoCli;

                    if (RegistoObra.Diversos == 1) {
                        ValDocClienteDiversos = "S";
                    } else {
                        ValDocClienteDiversos = "";
                    }

                    if (cTipoMov.getString(cTipoMov.getColumnIndex("MTabTipoMovGuiaTransp")).trim().equals("1")) {
                        ValDocGuiaTransp = "S";
                    } else {
                        ValDocGuiaTransp = "N";
                    }
                }

                cTipoMov.close();

                // Movimentos que não afectam a conta corrente e não são guias
                if ((!ValDocAfectaTerceiros.equals("D+")) && (!ValDocAfectaTerceiros.equals("D-")) && (!ValDocAfectaTerceiros.equals("C+")) && (!ValDocAfectaTerceiros.equals("C-")) && (!ValDocGuiaTransp.equals("S"))) {
                    // Se afecta stock, verifica se é um cliente que só movimenta a crédito
                    if ((ValDocAfectaTerceiros.equals("S+")) || (ValDocAfectaTerceiros.equals("S-"))) {
                        if (ValDocTipoEntidade.equals("X")) {
                            ret_V.BoolRet = false;
                            ret_V.Msg = "Não pode utilizar um cliente que apenas pode movimentar documentos a crédito para um tipo de movimento a pronto!";
                        }
                    }
                } else {
                    // Movimento a crédito ou guia de transporte: verifica se é um cliente diversos
                    if ((RegistoObra.Codigo.equals(Val_CodDivesoEntidade)) || (ValDocClienteDiversos.equals("S"))) {
                        ret_V.BoolRet = false;

                        if (ValDocGuiaTransp.equals("S")) {
                            ret_V.Msg = "Não pode utilizar um cliente diversos para um tipo com tratamento de guias!";
                        } else {
                            ret_V.Msg = "Não pode utilizar um cliente diversos para um tipo de movimento a crédito!";
                        }
                    }

                    // Verifica se o cliente é a pronto
                    if (ValDocTipoEntidade.equals("D")) {
                        ret_V.BoolRet = false;
                        if (ValDocGuiaTransp.equals("S")) {
                            ret_V.Msg = "Não pode utilizar um cliente a pronto para um tipo com tratamento de guias!";
                        } else {
                            ret_V.Msg = "Não pode utilizar um cliente a pronto para um tipo de movimento a crédito!";
                        }
                    }
                }

                // Trocar de palavra para fornecedor caso a mensagem de erro não seja vazia
                if ((!ret_V.BoolRet) && (TipoEntidade.equals("F"))) {
                    ret_V.Msg = ret_V.Msg.replace("cliente", "fornecedor");
                }
            } catch (Exception Ex) {
                System.out.println(Ex.getMessage());

                // Colocar a variavel de controlo
                ret_V.BoolRet = false;

                ret_V.Msg = Ex.getMessage();
            }
        } finally {
            // fecha a BD empresa
            if (empresa.Database().isOpen()) {
                empresa.Database().close();
            }
        }

        return ret_V;
    }

    // Produto de numero de serie com lote: se o lote vier vazio, usa o numero de serie como lote
    static public void SetLoteNS_CodBarras(ConteudoCodBarras CodigoBarras, int Prod_ControlNumSerie, int Prod_UsaLote) {
        // Applies only to products with both lot and serial control: a barcode with lot "" and
        // serial "SN1" ends with lot "SN1". A barcode that already has a lot, or has no serial, is
        // left unchanged, and a null barcode is ignored.
        if ((CodigoBarras != null) && (Prod_UsaLote == 1) && (Prod_ControlNumSerie == 1)) {
            if ((CodigoBarras.getLote().trim().length() == 0) && (CodigoBarras.getNumSerie().trim().length() != 0)) {
                CodigoBarras.setLote(CodigoBarras.getNumSerie());
            }
        }
    }

    // Ir ler a agenda de sincronismo
    public static ArrayList<AgendaSync> ReadAgenda(String Tipo, Cursor cAgendaSync) {
        // Reads one week from the cursor's current row, which must already be positioned. For Tipo
        // "O" and day 2 the columns are Sync_O_2, Sync_O_2_ini, Sync_O_2_fim and Sync_O_2_lig. An
        // exception stops the loop and returns the days read so far, so a missing column on day 3
        // yields two entries.
        ArrayList<AgendaSync> lista_wk = new ArrayList<AgendaSync>();

        try {
            //Tipo:  O = Obras
            //       E = Eventos

            for (int Val_Dia = 1; Val_Dia <= 7; Val_Dia++) {
                AgendaSync Val_Elemento = new AgendaSync();

                String Val_Inicio = cAgendaSync.getString(cAgendaSync.getColumnIndex("Sync_" + Tipo + "_" + Val_Dia + "_ini"));
                String Val_Fim = cAgendaSync.getString(cAgendaSync.getColumnIndex("Sync_" + Tipo + "_" + Val_Dia + "_fim"));

                // A blank start means 00:00 and a blank end means 23:59, covering the whole day in
                // the text comparisons made by PodeSincronizar.
                if (Val_Inicio.trim().length() == 0) {
                    Val_Inicio = "00:00";
                }

                if (Val_Fim.trim().length() == 0) {
                    Val_Fim = "23:59";
                }

                // DiaSemana comes from the stored column value, not from the loop counter, so the
                // stored number decides which weekday the entry applies to.
                Val_Elemento.DiaSemana = cAgendaSync.getInt(cAgendaSync.getColumnIndex("Sync_" + Tipo + "_" + Val_Dia));
                Val_Elemento.Inicio = Val_Inicio;
                Val_Elemento.Fim = Val_Fim;
                Val_Elemento.Ligado = cAgendaSync.getInt(cAgendaSync.getColumnIndex("Sync_" + Tipo + "_" + Val_Dia + "_lig")) == 1; // Se ==1  então verdadeiro

                lista_wk.add(Val_Elemento);
            }
        } catch (Exception ex) {
        }

        return lista_wk;
    }

    // Verificar se pode sincronizar ou não
    public static boolean PodeSincronizar(String Tipo) {
        // Days are numbered as dlgConfigAgendaSync saves them, Monday 1 to Sunday 7. The
        // DiaSemana values read by ReadAgenda must use the same numbering or no entry will
        // ever match. Times are "HH:mm" strings compared as text, which orders correctly only
        // because both sides are zero-padded, and both ends of the window are inclusive. Example:
        // at 09:30 an entry 08:00–18:00 matches, and at 18:00 it still matches. A window that
        // crosses midnight, such as 22:00–02:00, never matches with this comparison. An empty
        // agenda list gives false.
        boolean Result = false;

        // Dia da semana atual, de 1 (segunda) a 7 (domingo)
        int Val_DiaSemana_Hoje = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday. Subtracting one gives Monday 1
        // through Saturday 6 and Sunday 0, and Sunday is then moved to 7.
        if (Val_DiaSemana_Hoje == 0) Val_DiaSemana_Hoje = 7;

        // Hora atual
        String Val_Hora_Hoje = Funcoes.getCurrentTime("HH:mm");

        ArrayList<AgendaSync> lista_agenda;

        // Any type other than "O" uses the event agenda.
        if (Tipo.equals("O")) {
            lista_agenda = lista_agenda_obras;
        } else {
            lista_agenda = lista_agenda_eventos;
        }

        // Stops at the first enabled entry for today whose window contains the current time, so
        // later entries are not examined.
        for (AgendaSync Elemento : lista_agenda) {
            if ((Elemento.DiaSemana == Val_DiaSemana_Hoje) && (Elemento.Ligado)) {
                // Se estiver no intervalo deve sincronizar
                if ((Val_Hora_Hoje.compareTo(Elemento.Inicio) >= 0) && (Val_Hora_Hoje.compareTo(Elemento.Fim) <= 0)) {
                    Result = true;
                    break; // Não interessa continuar
                }
            }
        }

        return Result;
    }

    // Registar a actividade do serviço de sincronismo OnLine (sem efeito)
    public static void RegistaServiceLog(Context ctx, String Processo, String Registo) {
    }

    // Validar a licença OnLine
    public static boolean checkLic(Context ctx) {
        return false;
    }
}
