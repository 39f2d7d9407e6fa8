// Stand-in ops (see Server): gates, licence refusals, the file-transfer protocol, the full company
// import and its upload template, the app self-update and whole-database uploads.
package standin;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

public class OpsFiles {

	final Store st;

	/** Tables of the company database that hold the device's own unsent work: exported empty. */
	static final List<String> LOCAL = Arrays.asList("doccli", "docfor", "transferenciasarmazens", "mvo_movimentos",
			"medicalteraprecos", "tabprodutolotepreco", "saconumserie", "produtosrecolhacf");

	OpsFiles(Store st) {
		this.st = st;
	}

	/** The service is up. */
	public String Teste(Req r) {
		return "ok";
	}

	// ---- licence: always refused ----
	public String CheckReg(Req r) {
		return "exp_Dispositivo " + r.s("did") + " sem registo válido para esta aplicação.";
	}

	public String WELIC_Init(Req r) {
		// WELIC_Init, WELIC_LicCheckIn and WELIC_LicLogoff ignore their request and always answer
		// the fixed "-1", and no licence state is kept.
		return "-1";
	}

	public String WELIC_IsAlive(Req r) {
		return "exp_Sem licença activa.";
	}

	public String WELIC_LicCheckIn(Req r) {
		return "-1";
	}

	public String WELIC_LicLogoff(Req r) {
		return "-1";
	}

	public String CRY_getPars(Req r) {
		return "exp_Parâmetros de licenciamento indisponíveis.";
	}

	// ---- file transfer ----
	public String CheckFile_New(Req r) {
		File f = st.file(r.s("fn"));
		return f.isFile() ? f.getName() + "|" + f.length() : "exp_Ficheiro inexistente: " + r.s("fn");
	}

	public String GetFileSize(Req r) {
		File f = st.file(r.s("db_filename"));
		return f.isFile() ? String.valueOf(f.length()) : "exp_Ficheiro inexistente: " + r.s("db_filename");
	}

	public String GetFileChunk_New(Req r) throws Exception {
		File f = st.file(r.s("db_filename"));
		if (!f.isFile()) return "exp_Ficheiro inexistente: " + r.s("db_filename");
		long start = r.l("StartIndex");
		// The length is clamped to the bytes left after StartIndex. For example, with a 1000-byte
		// file, StartIndex 900 and Length 500, it reads 100 bytes; a StartIndex past the end gives
		// 0 bytes and an empty answer.
		int len = (int) Math.max(0, Math.min(r.l("Length"), f.length() - start));
		byte[] b = new byte[len];
		try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
			raf.seek(start);
			raf.readFully(b);
		}
		return Base64.getEncoder().encodeToString(b);
	}

	public String KillFile(Req r) {
		// "0" comes back whether or not the file existed or was deleted.
		st.file(r.s("db_filename")).delete();
		return "0";
	}

	public String SendFileChunk(Req r) throws Exception {
		byte[] data = r.bytes("data");
		// Only min(Length, decoded size) bytes are written at StartIndex, and a later offset
		// extends the file.
		int len = (int) Math.min(r.l("Length"), data.length);
		try (RandomAccessFile raf = new RandomAccessFile(st.file(r.s("db_filename")), "rw")) {
			raf.seek(r.l("StartIndex"));
			raf.write(data, 0, len);
		}
		return "0";
	}

	/** Keeps a copy of a device's database in the file area. */
	public String DeviceDBToSRV(Req r) throws Exception {
		Files.write(st.file("DeviceDB_" + r.s("did") + "_" + new File(r.s("db_filename")).getName()).toPath(), r.bytes("db_data"));
		return "0";
	}

	// ---- full import ----
	/** The whole company database for the device: a token for CheckFile_New/GetFileChunk_New. */
	public String SQLToSQLite_AUtil(Req r) throws Exception {
		String arms = r.s("listaarmazens");
		boolean allArms = arms.trim().isEmpty() || arms.startsWith("@");
		boolean bloq = r.i("prodbloq") == 1;
		String name = st.newName(r.s("i_db").isEmpty() ? "Empresa" : r.s("i_db").replaceAll("\\W", ""), ".db");
		synchronized (st) {
			try (Store.Export x = st.export(name)) {
				for (java.util.Map<String, Object> t : st.rows("Select name from main.sqlite_master Where type='table' and name not like 'sqlite%' and name not like 'Srv!_%' escape '!' Order by name")) {
					String n = (String) t.get("name");
					if (LOCAL.contains(n.toLowerCase()))
						x.empty(n, n);
					else if (n.equalsIgnoreCase("EtiqProdutos")) { // shaped as the store's table, whose columns ignore case
						x.empty(n, n);
						st.exec("Insert into x.EtiqProdutos (NumRegisto, Codigo, Descricao, Grupo, Familia, SubFamilia, Referencia, Lote, Fornece)"
								+ " Select NumRegisto, Codigo, Descricao, Grupo, Familia, SubFamilia, Referencia, Lote, ForneceExterno From Produtos Where ? or Movimenta=1", bloq);
					}
					else if (n.equalsIgnoreCase("Produtos"))
						x.copy(n, n, bloq ? "" : "Where Movimenta=1");
					else if (n.equalsIgnoreCase("ProdutosInventario"))
						x.copy(n, n, "Where (? or charindex(Armazem || ';', ?) > 0) and (? or Codigo in (Select Codigo from Produtos Where Movimenta=1))",
								allArms, arms, bloq);
					else
						x.copy(n, n, "");
				}
				st.exec("Update x.ProdutosInventario set Quantidade=0, Inventariado=0");
				st.exec("Update x.ParamGeral set LastSync=?", Store.now());
				if (r.i("IMG") != 1) st.exec("Update x.Produtos set Foto=''");
				x.done(1);
			}
		}
		return name;
	}

	/** The empty upload template WUtilTempTransf.db: "name|size" of a file in the file area. */
	public String SQLToSQLite_AUtilTempTransf(Req r) throws Exception {
		String name = st.newName("WUtilTempTransf", ".db");
		File f;
		synchronized (st) {
			try (Store.Export x = st.export(name)) {
				for (String t : new String[] { "DocCli", "DocFor", "MVO_Movimentos", "ProdutosInventario", "TransferenciasArmazens",
						"TabProdutoLotePreco", "MedicAlteraPrecos", "SacoNumSerie" })
					x.empty(t, t);
				st.exec("Create Table x.Configura (NumRegisto INTEGER PRIMARY KEY AUTOINCREMENT, Comando TEXT COLLATE NOCASE DEFAULT '')");
				f = x.done(0);
			}
		}
		return name + "|" + f.length();
	}

	// ---- app self-update ----
	public String AUtil_CheckUpdate(Req r) throws Exception {
		String pkg = r.s("apppackage").trim();
		if (pkg.isEmpty()) return "exp_Pacote da aplicação em falta";
		File dir = new File(System.getProperty("standin.packages", "stubs/server/packages"));
		File apk = new File(dir, pkg + ".apk"), ver = new File(dir, pkg + ".version");
		if (!apk.isFile() || !ver.isFile()) return "exi_Sem actualizações";
		String v = new String(Files.readAllBytes(ver.toPath()), "UTF-8").trim();
		if (compareVersions(v, r.s("appversion").trim()) <= 0) return "exi_Sem actualizações";
		String name = st.newName(pkg, ".apk");
		Files.copy(apk.toPath(), st.file(name).toPath(), StandardCopyOption.REPLACE_EXISTING);
		return name + "|" + st.file(name).length();
	}

	static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			// Missing parts count as 0, so "1.2" equals "1.2.0", and "1.10" is newer than "1.9"
			// (10 > 9).
			long p = i < x.length ? num(x[i]) : 0, q = i < y.length ? num(y[i]) : 0;
			if (p != q) return p < q ? -1 : 1;
		}
		return 0;
	}

	static long num(String s) {
		// Only the leading digits are kept, so "3rc1" gives 3 and "rc" gives 0.
		String d = s.replaceAll("\\D.*$", "");
		return d.isEmpty() ? 0 : Long.parseLong(d);
	}
}
