// Stand-in ops (see Server): reads that the app downloads as SQLite files built from the store:
// product sync, event check, product lists and data, searches, labels, stock counts and the
// online table lists (OL_GetTabelasLista) whose SQL Server filter fragments are run on the store.
package standin;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class OpsQuery {

	final Store st;

	OpsQuery(Store st) {
		this.st = st;
	}

	/** Pattern B: the whole file as base64 (the file is removed from the file area). */
	static String b64(File f) throws Exception {
		byte[] b = Files.readAllBytes(f.toPath());
		f.delete();
		return Base64.getEncoder().encodeToString(b);
	}

	static String like(String s) {
		return "%" + s.trim() + "%";
	}

	/** Warehouse list "001;002;" as a filter value: "" means every warehouse. */
	static String arms(String l) {
		return l == null || l.trim().startsWith("@") ? "" : l.trim();
	}

	// ---- background syncs ----
	/** Products, lots, barcodes and stock changed since lastDateSync: a token, or exi_ when none. */
	public String AUtil_SincronizaDadosPro(Req r) throws Exception {
		String since = r.s("lastDateSync").replace('T', ' ');
		String arm = arms(r.s("listaArm"));
		synchronized (st) {
			if (st.num("Select count(*) from Produtos Where LastSync > ?", since) + st.num("Select count(*) from TabLotes Where LastSync > ?", since)
					+ st.num("Select count(*) from ProdutosCodigosBarras Where LastSync > ?", since)
					+ st.num("Select count(*) from ProdutosInventario Where LastSync > ? and (?='' or charindex(Armazem || ';', ?) > 0)", since, arm, arm) == 0)
				return "exi_Sem alterações desde " + since;
			String name = st.newName(r.s("dbName") + "_ProdutosSync", ".db3");
			try (Store.Export x = st.export(name)) {
				x.copy("Produtos", "Produtos", "Where LastSync > ?", since);
				x.copy("TabLotes", "TabLotes", "Where LastSync > ?", since);
				x.copy("ProdutosCodigosBarras", "ProdutosCodigosBarras", "Where LastSync > ?", since);
				x.copy("ProdutosInventario", "ProdutosInventario",
						"Where Codigo in (Select Codigo from ProdutosInventario Where LastSync > ?) and (?='' or charindex(Armazem || ';', ?) > 0)", since, arm, arm);
				x.done(0);
			}
			return name;
		}
	}

	/** DataSys of the newest event the user is warned of. */
	public String AUTIL_CheckEventos(Req r) throws Exception {
		String u = r.s("utilaviso").trim().toLowerCase();
		String d = st.str("Select max(DataSys) from TabEventos Where Executado='N' and (UtilizadorAviso='' or ?='' or (';' || lower(UtilizadorAviso) || ';') like ?)",
				u, "%;" + u + ";%");
		return d.isEmpty() ? "0001-01-01 00:00:00.000" : d;
	}

	// ---- products ----
	public String GetAUtilListaProdutos(Req r) throws Exception {
		String cod = r.s("Codigo").trim(), desc = r.s("Descricao").trim(), arm = arms(r.s("lstarm"));
		boolean exact = r.b("codexacto");
		String where = "Where Movimenta=1 and (?='' or Codigo in (Select ProdutoBase from ProdutosCodigosBarras Where CodigoBarras=?)"
				+ " or (? and Codigo=?) or (not ? and Codigo like ?)) and (?='' or Descricao like ? or DescricaoAgeMar like ?)";
		Object[] a = { cod, cod, exact, cod, exact, like(cod), desc, like(desc), like(desc) };
		synchronized (st) {
			try (Store.Export x = st.export(st.newName("AUtilTransf", ".db"))) {
				List<Object> b = new ArrayList<>(List.of(a));
				b.add(arm);
				b.add(arm);
				// a warehouse list keeps only the products with stock in one of them
				x.copy("Produtos", "Produtos", where + " and (?='' or Codigo in (Select Codigo from ProdutosInventario Where Existencia>0 and charindex(Armazem || ';', ?) > 0))", b.toArray());
				x.copy("ProdutosInventario", "ProdutosInventario", "Where Codigo in (Select Codigo from Produtos " + where + ") and (?='' or charindex(Armazem || ';', ?) > 0)", b.toArray());
				return b64(x.done(0));
			}
		}
	}

	public String GetAUtilDadosProduto(Req r) throws Exception {
		String p = r.s("Produto").trim();
		synchronized (st) {
			try (Store.Export x = st.export(st.newName("AUtilTransf", ".db"))) {
				x.query("Produto", "Select Produtos.*, IvaTaxaVenda as TaxaIva From Produtos Where Codigo=?", p);
				x.copy("ProdutosImpostos", "ProdutosImpostos", "Where Produto=?", p);
				x.query("Lotes", "Select PI.Armazem, PI.Lote, PI.Localizacao, IfNull(L.DataFabrico,'') as DataFabrico, IfNull(L.DataValidade,'') as DataValidade,"
						+ " Sum(PI.Existencia) as Existencia From ProdutosInventario PI Left Outer Join TabLotes L on L.Produto=PI.Codigo and L.Codigo=PI.Lote"
						+ " Where PI.Codigo=? and PI.Lote<>'' Group by PI.Armazem, PI.Lote, PI.Localizacao, L.DataFabrico, L.DataValidade", p);
				x.query("Armazens", "Select A.Codigo, A.Descricao, IfNull((Select Sum(Existencia) From ProdutosInventario Where Codigo=? and Armazem=A.Codigo),0) as Existencia"
						+ " From Armazens A Where A.Codigo in (Select Armazem From ProdutosInventario Where Codigo=?) Order by A.Codigo", p, p);
				x.query("Referencias", "Select Armazem, Localizacao, Estacao, Sexo, Referencia, Modelo, Cor, Tamanho, Comprimento, Fornecedor as Fornece,"
						+ " Sum(Existencia) as Existencia From ProdutosInventario Where Codigo=?"
						+ " Group by Armazem, Localizacao, Estacao, Sexo, Referencia, Modelo, Cor, Tamanho, Comprimento, Fornecedor", p);
				return b64(x.done(0));
			}
		}
	}

	public String AUtil_OL_Armazens(Req r) throws Exception {
		synchronized (st) {
			try (Store.Export x = st.export(st.newName("Armazens", ".db3"))) {
				x.copy("Armazens", "Armazens", "Order by Codigo");
				return b64(x.done(0));
			}
		}
	}

	// ---- searches ----
	/** Clients, suppliers or products shaped as TabelaResult, filtered by the search parameters. */
	static String entidades(String tabela) {
		switch (tabela.toLowerCase()) {
		case "fornece":
		case "fornecedores":
			return "Select NumRegisto, Codigo, Descricao, TipoFor as TipoCli, 0 as Diversos, Observa, Contribuinte, Movimenta, IvaCaixa, Grupo, Familia, SubFamilia, '' as DescricaoAgeMar From Fornecedores";
		case "produtos":
			return "Select NumRegisto, Codigo, Descricao, '' as TipoCli, 0 as Diversos, Observa, '' as Contribuinte, Movimenta, 0 as IvaCaixa, Grupo, Familia, SubFamilia, DescricaoAgeMar From Produtos";
		default:
			return "Select NumRegisto, Codigo, Descricao, TipoCli, Diversos, Observa, Contribuinte, Movimenta, IvaCaixa, grupo as Grupo, familia as Familia, subfamilia as SubFamilia, '' as DescricaoAgeMar From Clientes";
		}
	}

	static String pesqWhere = " Where (?='' or Codigo like ?) and (?='' or Descricao like ? or DescricaoAgeMar like ?) and (?='' or Grupo=?) and (?='' or Familia=?)"
			+ " and (?='' or SubFamilia=?) and (?='' or Contribuinte like ?) and (?<>'1' or Codigo in (Select Cliente From Obras Where Estado<>'E'))";

	static Object[] pesqArgs(Req r) {
		String c = r.s("cod").trim(), d = r.s("desc").trim(), g = r.s("gru").trim(), f = r.s("fam").trim(), s = r.s("sub").trim(), n = r.s("contrib").trim();
		return new Object[] { c, like(c), d, like(d), like(d), g, g, f, f, s, s, n, like(n), r.s("obrascli").trim() };
	}

	public String AUtil_OL_PesquisaInit(Req r) throws Exception {
		String base = "Select * From (" + entidades(r.s("tabela")) + ") E" + pesqWhere;
		Object[] a = pesqArgs(r);
		synchronized (st) {
			try (Store.Export x = st.export(st.newName("AUtilOnlineTransfPesq", ".db"))) {
				x.query("AZ", "Select distinct upper(substr(Descricao,1,1)) as Letra From (" + base + ") Where Descricao<>'' Order by 1", a);
				x.query("AAZZ", "Select distinct upper(substr(Descricao,1,2)) as Letra From (" + base + ") Where Descricao<>'' Order by 1", a);
				x.query("AAAZZZ", "Select distinct upper(substr(Descricao,1,3)) as Letra From (" + base + ") Where Descricao<>'' Order by 1", a);
				return b64(x.done(0));
			}
		}
	}

	public String AUtil_OL_PesquisaResult(Req r) throws Exception {
		List<Object> a = new ArrayList<>(List.of(pesqArgs(r)));
		a.add(r.s("letra").trim() + "%");
		synchronized (st) {
			try (Store.Export x = st.export(st.newName("AUtilOnlineTransfPesq", ".db"))) {
				x.query("TabelaResult", "Select * From (" + entidades(r.s("tabela")) + ") E" + pesqWhere + " and Descricao like ? Order by Descricao", a.toArray());
				return b64(x.done(0));
			}
		}
	}

	public String AUtil_OL_PesquisaFiltros(Req r) throws Exception {
		String t = r.s("tabela").toLowerCase(), suf = t.startsWith("fornece") ? "For" : t.startsWith("produto") ? "Pro" : "Cli";
		synchronized (st) {
			try (Store.Export x = st.export(st.newName("AUtilOnlineTransfPesq", ".db"))) {
				x.query("Grupos", "Select Codigo, Descricao From ProdutosInventarioTabelas Where Tabela=? Order by Descricao", "Grupo" + suf);
				x.query("Familias", "Select Codigo, Descricao From ProdutosInventarioTabelas Where Tabela=? Order by Descricao", "Fam" + suf);
				x.query("SubFamilias", "Select Codigo, Descricao From ProdutosInventarioTabelas Where Tabela=? Order by Descricao", "SubFam" + suf);
				x.copy("Armazens", "Armazens", "Order by Codigo");
				x.copy("Localizacao", "Localizacoes", "Order by Codigo");
				return b64(x.done(0));
			}
		}
	}

	// ---- labels ----
	public String SQLToSQLite_AUtil_Etiquetas_OL(Req r) throws Exception {
		String arm = r.s("armazem").trim(), loc = r.s("localizacao").trim(), g = r.s("grupo").trim(), f = r.s("familia").trim(), s = r.s("subfamilia").trim(),
				p = r.s("produto").trim();
		String w = "Where Movimenta=1 and (?='' or Codigo=?) and (?='' or Grupo=?) and (?='' or Familia=?) and (?='' or SubFamilia=?)";
		Object[] a = { p, p, g, g, f, f, s, s };
		String name = st.newName("AUtilEtiqTransf", ".db");
		File out;
		synchronized (st) {
			try (Store.Export x = st.export(name)) {
				x.empty("EtiqProdutos", "EtiqProdutos"); // shaped as the store's table, whose columns ignore case
				st.exec("Insert into x.EtiqProdutos (NumRegisto, Codigo, Descricao, Grupo, Familia, SubFamilia, Referencia, Lote, Fornece)"
						+ " Select NumRegisto, Codigo, Descricao, Grupo, Familia, SubFamilia, Referencia, Lote, ForneceExterno From Produtos " + w, a);
				List<Object> b = new ArrayList<>(List.of(a));
				b.addAll(List.of(arm, arm, loc, loc));
				x.copy("ProdutosInventario", "ProdutosInventario", "Where Codigo in (Select Codigo From Produtos " + w + ") and (?='' or Armazem=?) and (?='' or Localizacao=?)", b.toArray());
				x.copy("TabLotes", "TabLotes", "Where Produto in (Select Codigo From Produtos " + w + ")", a);
				x.copy("Etiq", "Etiq", "");
				x.copy("Clientes", "Clientes", "Where Movimenta=1");
				out = x.done(0);
			}
		}
		return name + "|" + out.length();
	}

	// ---- stock counts ----
	/** Stock rows to count (ProdutosRecolhaCF), filtered by supplier, group, family, subfamily, situation. */
	public String AUTIL_ContagemExistencias2Dev(Req r) throws Exception {
		String fo = r.s("fornecedor").trim(), g = r.s("grupo").trim(), f = r.s("fam").trim(), s = r.s("subfam").trim(), si = r.s("situacao").trim();
		String name = st.newName("ContagemExistencias", ".db");
		synchronized (st) {
			try (Store.Export x = st.export(name)) {
				x.empty("ProdutosRecolhaCF", "ProdutosRecolhaCF");
				st.exec("Insert into x.ProdutosRecolhaCF (Armazem, Codigo, Descricao, localizacao, lote, Existencia, contagem, Utilizador)"
						+ " Select PI.Armazem, PI.Codigo, P.Descricao, PI.Localizacao, PI.Lote, PI.Existencia, 0, ? From ProdutosInventario PI"
						+ " Inner Join Produtos P on P.Codigo=PI.Codigo Where P.Movimenta=1 and (?='' or P.ForneceExterno=? or PI.Fornecedor=?)"
						+ " and (?='' or P.Grupo=?) and (?='' or P.Familia=?) and (?='' or P.SubFamilia=?) and (?='' or P.Situacao=?) Order by P.Descricao",
						r.s("utilizador"), fo, fo, fo, g, g, f, f, s, s, si, si);
				x.done(0);
			}
		}
		return name;
	}

	// ---- online table lists ----
	static final Map<String, String[]> TABELAS = new LinkedHashMap<>();
	static {
		// requested name -> { store table, name the fragments use for it }
		TABELAS.put("fornece", new String[] { "Fornecedores", "Fornece" });
		TABELAS.put("localizacao", new String[] { "Localizacoes", "Localizacao" });
		TABELAS.put("tabivac", new String[] { "TabIva", "TabIva" });
		TABELAS.put("clientecasa", new String[] { "Clientes", "Clientes" });
		TABELAS.put("produtosinventario", new String[] { "ProdutosInventario", "PRDT" });
	}

	/** Rewrites a SQL Server filter fragment into SQLite. */
	static String tsql(String s) {
		s = s.replaceAll("(?i)\\s*with\\s*\\(\\s*nolock\\s*\\)", " ");
		s = s.replaceAll("(?i)convert\\s*\\(\\s*datetime\\s*,\\s*('[^']*')\\s*(,\\s*\\d+\\s*)?\\)", "$1");
		s = s.replaceAll("(?i)\\bisnull\\s*\\(", "IfNull(");
		s = s.replaceAll("(?i)\\bgetdate\\s*\\(\\s*\\)", "datetime('now','localtime')");
		s = s.replaceAll("(?i)\\blen\\s*\\(", "length(");
		s = s.replaceAll("\\+\\s*(?=')", "|| ").replaceAll("(?<=')\\s*\\+", " ||");
		return s;
	}

	/** "table:fragment<@>..." -> fragments per table (an item with no "table:" goes on with the previous table). */
	static Map<String, List<String>> fragmentos(String lista) {
		Map<String, List<String>> m = new LinkedHashMap<>();
		String cur = null;
		Pattern p = Pattern.compile("^\\s*(\\w+)\\s*:(.*)$", Pattern.DOTALL);
		for (String item : lista.split("<@>", -1)) {
			if (item.trim().isEmpty()) continue;
			Matcher mt = p.matcher(item);
			String frag = item;
			if (mt.matches()) {
				cur = mt.group(1).toLowerCase();
				frag = mt.group(2);
			}
			if (cur != null && !frag.trim().isEmpty()) m.computeIfAbsent(cur, k -> new ArrayList<>()).add(frag.trim());
		}
		return m;
	}

	public String SQLToSQLite_AUtil_OL_GetTabelasLista(Req r) throws Exception {
		Map<String, List<String>> joins = fragmentos(r.s("listatabinner")), wheres = fragmentos(r.s("listatabwhere"));
		String name = st.newName("AUtilOnlineTransf_" + r.s("opname").replaceAll("\\W", ""), ".db");
		File f;
		synchronized (st) {
			try (Store.Export x = st.export(name)) {
				List<String> done = new ArrayList<>();
				// Addresses come with their clients and a movement's other data with its lines: the
				// options that list clientes or movproduto filter and read ClientesMoradas and
				// MovProdutoOutrosDados (ConferenciaSepCli, CEventosSync) without listing them.
				String lista = r.s("listatab").replaceAll("(?i)(^|;)\\s*(clientes|movproduto)\\s*(?=;|$)", "$1$2;$2+")
						.replace("clientes+", "clientesmoradas").replace("movproduto+", "movprodutooutrosdados");
				for (String t : lista.split(";")) {
					t = t.trim().toLowerCase();
					if (t.isEmpty() || done.contains(t)) continue;
					done.add(t);
					String[] map = TABELAS.get(t);
					String src = map != null ? map[0] : st.str("Select name From main.sqlite_master Where type='table' and name=? COLLATE NOCASE and name not like 'Srv!_%' escape '!'", t);
					if (src.isEmpty()) continue;
					String alias = map != null ? map[1] : src;
					StringBuilder w = new StringBuilder();
					for (String c : wheres.getOrDefault(t, new ArrayList<>())) {
						String c2 = c.replaceFirst("(?i)^\\s*(where|and)\\b", "").trim();
						if (!c2.isEmpty()) w.append(w.length() == 0 ? " Where (" : " and (").append(c2).append(")");
					}
					// the "casa" client of the returns (frmDevolucoesFornecedores): the client ConfigTrocas names
					if (t.equals("clientecasa")) w.append(w.length() == 0 ? " Where " : " and ").append("Codigo in (Select Cliente From ConfigTrocas)");
					// "fornece" arrives as Fornecedores, the name its readers (ConferenciaEncFor, CEventosSync) open
					String out = map != null && !t.equals("produtosinventario") && !t.equals("fornece") ? alias : src;
					String sql = tsql("Select distinct " + alias + ".* From " + src + " as " + alias + " " + String.join(" ", joins.getOrDefault(t, new ArrayList<>())) + w);
					// A fragment may name a table its joins do not bring in (MovProduto in the stock
					// lists): that name is read as the listed table itself.
					for (int i = 0;; i++) {
						try {
							x.query(out, sql);
							break;
						} catch (SQLException e) {
							Matcher m = Pattern.compile("no such column: (\\w+)\\.").matcher(String.valueOf(e.getMessage()));
							if (i > 5 || !m.find()) throw new SQLException("Tabela " + t + ": " + e.getMessage() + " [" + sql + "]");
							sql = sql.replaceAll("\\b" + m.group(1) + "\\.", alias + ".");
						}
					}
				}
				f = x.done(0);
			}
		}
		if (r.s("zip").equalsIgnoreCase("zip")) {
			String zname = name.replace(".db", ".zip");
			try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(st.file(zname)))) {
				z.putNextEntry(new ZipEntry(name));
				z.write(Files.readAllBytes(f.toPath()));
				z.closeEntry();
			}
			f.delete();
			return zname;
		}
		return name;
	}
}
