// Stand-in ops (see Server): uploads whose rows are applied to the store (documents, inventory,
// transfers, counts), the online client and supplier documents, customer-order checks, returns to
// suppliers, events, and the process and user locks kept in memory.
package standin;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OpsWrite {

	final Store st;
	/** Process locks ("opcao|chave") and user locks, with the time they lapse. */
	final Map<String, Long> locks = new ConcurrentHashMap<>();
	static final long LOCK_MS = 30000;

	OpsWrite(Store st) {
		this.st = st;
	}

	static String s(Object o) {
		return o == null ? "" : o.toString();
	}

	static double d(Object o) {
		try {
			return o == null ? 0 : Double.parseDouble(o.toString());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** The uploaded SQLite file of a request (db_data) kept in the file area under a fresh name. */
	File upload(Req r) throws Exception {
		File f = st.file(st.newName("Upload", ".db"));
		Files.write(f.toPath(), r.bytes("db_data"));
		return f;
	}

	/** Moves stock of a product at warehouse/location/lot by qty (a missing stock row is created). */
	void stock(String arm, String prod, String loc, String lote, double qty) throws Exception {
		if (qty == 0 || prod.isEmpty()) return;
		if (st.exec("Update ProdutosInventario set Existencia=Existencia+?, LastSync=? Where Armazem=? and Codigo=? and Localizacao=? and Lote=?",
				qty, Store.now(), arm, prod, loc, lote) == 0)
			st.exec("Insert into ProdutosInventario (Armazem, Codigo, Descricao, Localizacao, Lote, Existencia, Grupo, Familia, Subfamilia, TipoProduto, IvaTabVenda, IvaTabCompra, CtrlExist, CodigoBarras, LastSync)"
					+ " Select ?, Codigo, Descricao, ?, ?, ?, Grupo, Familia, SubFamilia, 'N', '1', '1', 1,"
					+ " IfNull((Select CodigoBarras From ProdutosCodigosBarras Where ProdutoBase=Produtos.Codigo and ActivaQuantidade=0 Limit 1),''), ? From Produtos Where Codigo=?",
					arm, loc, lote, qty, Store.now(), prod);
	}

	/** Stock sign of a movement type: +1 entry, -1 exit, 0 none. */
	int sinal(String tipo) throws Exception {
		String a = st.str("Select AfectaStk From TabTipoMov Where Codigo=?", tipo);
		return a.startsWith("E") || a.equals("S+") ? 1 : a.startsWith("S") ? -1 : 0;
	}

	/** Code of a product given by code, supplier code or barcode ("" when unknown). */
	String produto(String cod) throws Exception {
		String p = st.str("Select Codigo From Produtos Where Codigo=? or CodigoProForneceExterno=? or CodigoProForneceLocal=?", cod, cod, cod);
		return p.isEmpty() ? st.str("Select ProdutoBase From ProdutosCodigosBarras Where CodigoBarras=?", cod) : p;
	}

	// ================= whole-file uploads =================
	public String AUtil_RecolhasDocCli(Req r) throws Exception {
		File f = upload(r);
		synchronized (st) {
			for (Map<String, Object> l : st.uploaded(f, "DocCli")) {
				l.put("enviado", 1);
				l.put("Utilizador", s(l.get("Utilizador")).isEmpty() ? r.s("Utilizador") : l.get("Utilizador"));
				st.insert("DocCli", l);
				stock(s(l.get("Armazem")), s(l.get("Produto")), s(l.get("Localizacao")), s(l.get("LoteC")), sinal(s(l.get("Tipo"))) * d(l.get("Quantidade")));
			}
			for (Map<String, Object> m : st.uploaded(f, "MVO_Movimentos")) st.insert("MVO_Movimentos", m);
		}
		f.delete();
		return "0";
	}

	public String AUtil_RecolhasDocFor(Req r) throws Exception {
		File f = upload(r);
		List<String> encs = new ArrayList<>();
		synchronized (st) {
			for (Map<String, Object> l : st.uploaded(f, "DocFor")) {
				l.put("Enviado", 1);
				st.insert("DocFor", l);
				String enc = s(l.get("NumEnc")), forn = s(l.get("Fornecedor")).isEmpty() ? s(l.get("Fornece")) : s(l.get("Fornecedor"));
				int sg = enc.isEmpty() ? sinal(s(l.get("Tipo"))) : 1;
				stock(s(l.get("Armazem")), s(l.get("Produto")), s(l.get("Localizacao")), s(l.get("LoteC")), sg * d(l.get("Quantidade")));
				if (!enc.isEmpty()) {
					// Received on an order: a 'S' line against the ordered 'P' quantity.
					st.exec("Insert into ForLinEnc (NumEnc, NumOrdem, TipoMov, CodProduto, Descricao, Armazem, Localizacao, Quantidade, PrecoCompra, Fornece) values (?,?,?,?,?,?,?,?,?,?)",
							enc, s(l.get("NumOrdem")), "S", s(l.get("Produto")), s(l.get("Descricao")), s(l.get("Armazem")), s(l.get("Localizacao")), d(l.get("Quantidade")), d(l.get("Preco")), forn);
					if (!encs.contains(enc)) encs.add(enc);
				}
			}
			for (String enc : encs)
				st.exec("Update ForMovEnc set Situacao=case when (Select IfNull(Sum(case TipoMov when 'P' then Quantidade else -Quantidade end),0) From ForLinEnc Where NumEnc=?) <= 0 then 'F' else 'P' end Where NumEnc=?", enc, enc);
			for (Map<String, Object> m : st.uploaded(f, "MVO_Movimentos")) st.insert("MVO_Movimentos", m);
			for (Map<String, Object> m : st.uploaded(f, "TabProdutoLotePreco")) st.insert("TabProdutoLotePreco", m);
			for (Map<String, Object> m : st.uploaded(f, "MedicAlteraPrecos")) {
				String campo = s(m.get("Campo"));
				if (st.columns("Produtos").stream().anyMatch(c -> c.equalsIgnoreCase(campo)))
					st.exec("Update Produtos set " + campo + "=?, LastSync=? Where Codigo=?", d(m.get("PrecoAlt")), Store.now(), s(m.get("Produto")));
				st.insert("MedicAlteraPrecos", m);
			}
		}
		f.delete();
		return encs.isEmpty() ? "0" : "inf_Encomenda(s) " + String.join(", ", encs) + " recebida(s).";
	}

	public String AUtil_RecolhasInventario(Req r) throws Exception {
		File f = upload(r);
		int n = 0;
		synchronized (st) {
			for (Map<String, Object> l : st.uploaded(f, "ProdutosInventario")) {
				if (d(l.get("Inventariado")) != 1) continue;
				String arm = s(l.get("Armazem")), cod = s(l.get("Codigo")), loc = s(l.get("Localizacao")), lote = s(l.get("Lote"));
				double atual = st.num("Select IfNull(Sum(Existencia),0) From ProdutosInventario Where Armazem=? and Codigo=? and Localizacao=? and Lote=?", arm, cod, loc, lote);
				stock(arm, cod, loc, lote, d(l.get("Quantidade")) - atual);
				n++;
			}
		}
		f.delete();
		return n == 0 ? "0" : "inf_" + n + " contagem(ns) registada(s).";
	}

	public String AUtil_Transferencias(Req r) throws Exception {
		List<String> pl = r.all("pl");
		boolean semExist = pl.size() > 1 && pl.get(1).trim().equals("1");
		File f = upload(r);
		List<Map<String, Object>> rows;
		synchronized (st) {
			try {
				rows = st.uploaded(f, "TransferenciasArmazens");
			} catch (Exception e) {
				f.delete();
				return "exx_Ficheiro de transferências ilegível: " + e.getMessage();
			}
			Map<String, List<Map<String, Object>>> pares = new LinkedHashMap<>();
			for (Map<String, Object> l : rows) pares.computeIfAbsent(s(l.get("ArmOri")) + s(l.get("ArmDest")), k -> new ArrayList<>()).add(l);
			StringBuilder erros = new StringBuilder();
			for (Map.Entry<String, List<Map<String, Object>>> p : pares.entrySet()) {
				String falta = "";
				for (Map<String, Object> l : p.getValue()) {
					double ex = st.num("Select IfNull(Sum(Existencia),0) From ProdutosInventario Where Armazem=? and Codigo=? and Localizacao=? and Lote=?",
							s(l.get("ArmOri")), s(l.get("Produto")), s(l.get("LocalizacaoOrigem")), s(l.get("Lote")));
					if (!semExist && ex < d(l.get("Quantidade"))) falta += (falta.isEmpty() ? "" : ", ") + s(l.get("Produto"));
				}
				if (!falta.isEmpty()) {
					erros.append("<#@>").append(p.getKey()).append("exp_Sem existência na origem: ").append(falta);
					continue;
				}
				for (Map<String, Object> l : p.getValue()) {
					double q = d(l.get("Quantidade"));
					stock(s(l.get("ArmOri")), s(l.get("Produto")), s(l.get("LocalizacaoOrigem")), s(l.get("Lote")), -q);
					stock(s(l.get("ArmDest")), s(l.get("Produto")), s(l.get("LocalizacaoDestino")), s(l.get("Lote")), q);
					l.put("Utilizador", r.s("Utilizador"));
					l.put("DataSys", r.s("Data"));
					st.insert("TransferenciasArmazens", l);
				}
			}
			f.delete();
			if (erros.length() > 0 && erros.toString().split("<#@>").length - 1 == pares.size()) return "exx_Nenhuma transferência registada" + erros.toString().replace("<#@>", " | ");
			return erros.length() > 0 ? "exp_" + erros : "0";
		}
	}

	/** Closes the check of one transfer grouping: conferred quantities move, what remains stays open. */
	public String AUtil_ConfTransfArm_FechaProcesso(Req r) throws Exception {
		File f = upload(r);
		String agrup = r.s("agrup");
		synchronized (st) {
			for (Map<String, Object> l : st.uploaded(f, "TransferenciasAbertas")) {
				List<Map<String, Object>> orig = st.rows("Select * From TransferenciasAbertas Where Identifica=? and Agrupamento=?", s(l.get("Identifica")), agrup);
				if (orig.isEmpty()) continue;
				Map<String, Object> o = orig.get(0);
				double resta = Math.max(0, d(l.get("Quantidade"))), movido = d(o.get("Quantidade")) - resta;
				if (movido > 0) {
					stock(s(o.get("ArmazemOrigem")), s(o.get("Produto")), s(o.get("LocalizacaoOrigem")), s(l.get("Lote")).isEmpty() ? s(o.get("Lote")) : s(l.get("Lote")), -movido);
					stock(s(o.get("ArmazemDestino")), s(o.get("Produto")), s(o.get("LocalizacaoDestino")), s(l.get("Lote")).isEmpty() ? s(o.get("Lote")) : s(l.get("Lote")), movido);
				}
				if (resta == 0)
					st.exec("Delete From TransferenciasAbertas Where NumRegisto=?", o.get("NumRegisto"));
				else
					st.exec("Update TransferenciasAbertas set Quantidade=?, AUtil_Memo=?, Conferido=0, AUtil_Utilizador='' Where NumRegisto=?", resta, s(l.get("AUtil_Memo")), o.get("NumRegisto"));
			}
		}
		locks.remove("TRA|" + agrup);
		f.delete();
		return "0";
	}

	/** Integrates the stock counts of a file sent with SendFileChunk. */
	public String Autil_ContagemExistencias2SQL(Req r) throws Exception {
		File f = st.file(r.s("db_filename"));
		if (!f.isFile()) return "exp_Ficheiro inexistente: " + r.s("db_filename");
		synchronized (st) {
			for (Map<String, Object> l : st.uploaded(f, "ProdutosRecolhaCF")) {
				if (d(l.get("contagem")) == 0) continue;
				String arm = s(l.get("Armazem")), cod = s(l.get("Codigo")), loc = s(l.get("Localizacao")), lote = s(l.get("Lote"));
				double atual = st.num("Select IfNull(Sum(Existencia),0) From ProdutosInventario Where Armazem=? and Codigo=? and Localizacao=? and Lote=?", arm, cod, loc, lote);
				stock(arm, cod, loc, lote, d(l.get("contagem")) - atual);
				l.put("Utilizador", r.s("utilizador"));
				st.insert("ProdutosRecolhaCF", l);
			}
		}
		f.delete();
		return "ok";
	}

	// ================= locks =================
	boolean lock(String key) {
		long now = System.currentTimeMillis();
		Long t = locks.get(key);
		if (t != null && t > now) return false;
		locks.put(key, now + LOCK_MS);
		return true;
	}

	boolean checkIn(String key) {
		Long t = locks.get(key);
		if (t == null || t < System.currentTimeMillis()) return false;
		locks.put(key, System.currentTimeMillis() + LOCK_MS);
		return true;
	}

	public String AUtil_OL_LockProcesso(Req r) {
		return lock(r.s("opcao") + "|" + r.s("chaveProcesso")) ? "0" : "exp_Processo " + r.s("chaveProcesso") + " em conferência por outro utilizador.";
	}

	public String AUtil_OL_LockProcessoCheckIn(Req r) {
		return checkIn(r.s("opcao") + "|" + r.s("chaveProcesso")) ? "0" : "exp_O processo " + r.s("chaveProcesso") + " já não está reservado.";
	}

	public String AUtil_OL_UnlockProcesso(Req r) {
		locks.remove(r.s("opcao") + "|" + r.s("chaveProcesso"));
		return "0";
	}

	public String AUtil_OL_LockUser(Req r) {
		return lock("USER|" + r.s("utilizador").toUpperCase()) ? "0" : "exp_O utilizador " + r.s("utilizador") + " já está ligado noutro terminal.";
	}

	public String AUtil_OL_UserCheckIn(Req r) {
		return checkIn("USER|" + r.s("utilizador").toUpperCase()) ? "0" : "exp_A sessão do utilizador " + r.s("utilizador") + " expirou.";
	}

	public String AUtil_OL_UnlockUser(Req r) {
		locks.remove("USER|" + r.s("utilizador").toUpperCase());
		return "0";
	}

	// ================= online client / supplier documents =================
	/** Open documents of a user (C = client, F = supplier) with their totals, plus the movement types. */
	String docAbertos(String ent, String util) throws Exception {
		String col = ent.equals("C") ? "Cliente" : "Fornece", tab = ent.equals("C") ? "Clientes" : "Fornecedores", mod = ent.equals("C") ? "FC" : "FF";
		synchronized (st) {
			try (Store.Export x = st.export(st.newName("AUtilOnlineTransf", ".db"))) {
				x.query("DocAbertos", "Select min(L.NumRegisto) as NumRegisto, L.Tipo, L.Terceiro as " + col + ", IfNull(T.Descricao,'') as Descricao,"
						+ " round(Sum(L.Quantidade*L.Preco),2) as TotalMerc, round(Sum(L.Quantidade*L.Preco*(1-(1-L.Desconto1/100.0)*(1-L.Desconto2/100.0)*(1-L.Desconto3/100.0))),2) as TotalDesc,"
						+ " round(Sum(L.Quantidade*L.Preco*(1-L.Desconto1/100.0)*(1-L.Desconto2/100.0)*(1-L.Desconto3/100.0)*L.IvaTaxa/100.0),2) as TotalIva,"
						+ " round(Sum(L.Quantidade*L.Preco*(1-L.Desconto1/100.0)*(1-L.Desconto2/100.0)*(1-L.Desconto3/100.0)*(1+L.IvaTaxa/100.0)),2) as TotalDoc"
						+ " From Srv_DocLinhas L Left Outer Join " + tab + " T on T.Codigo=L.Terceiro Where L.Entidade=? and L.Utilizador=? Group by L.Tipo, L.Terceiro Order by L.Tipo, L.Terceiro", ent, util);
				x.copy("TabTipoMov", "TabTipoMov", "Where Modulo=?", mod);
				x.copy("TabTipoMovUtilizador", "TabTipoMovUtilizador", "Where Util=?", util);
				return OpsQuery.b64(x.done(0));
			}
		}
	}

	String linhas(String ent, String tipo, String terc, String util) throws Exception {
		synchronized (st) {
			try (Store.Export x = st.export(st.newName("AUtilOnlineTransf", ".db"))) {
				x.query("Linhas", "Select NumRegisto, NumRegisto as NumRegistoMP, Identifica, Produto as Codigo, Descricao, Armazem, Localizacao, Lote, Estacao, Sexo, Referencia, Modelo, Cor,"
						+ " Tamanho, Comprimento, Fornecedor, Quantidade, Preco, Desconto1, Desconto2, Desconto3, IvaTabela, IvaTaxa, PVPAplicado, UnidadeVenda, Vendedor,"
						+ " SAFT_SerialNumber, Observacoes, Tipo, Terceiro From Srv_DocLinhas Where Entidade=? and Tipo=? and Terceiro=? and Utilizador=? Order by NumRegisto", ent, tipo, terc, util);
				return OpsQuery.b64(x.done(0));
			}
		}
	}

	/** Warehouses, locations, parameters and movement types for the line screen. */
	String ins0(String ent, String util) throws Exception {
		synchronized (st) {
			try (Store.Export x = st.export(st.newName("AUtilOnlineTransf1", ".db"))) {
				x.copy("ParamGeral", "ParamGeral", "");
				st.exec("Update x.ParamGeral set AltArmazem=IfNull((Select AltArmazem From UtilConfGeral Where Utilizador=?),AltArmazem),"
						+ " ArmazemDef=IfNull((Select case when ArmazemOrigem<>'' then ArmazemOrigem end From UtilConfGeral Where Utilizador=?),ArmazemDef)", util, util);
				x.copy("Armazens", "Armazens", "Order by Codigo");
				x.copy("Localizacao", "Localizacoes", "Order by Codigo");
				x.copy("TabTipoMov", "TabTipoMov", "Where Modulo=?", ent.equals("C") ? "FC" : "FF");
				x.copy("OutUnidades", "OutUnidades", "");
				return OpsQuery.b64(x.done(0));
			}
		}
	}

	/** One product's stock lines with its prices (table Produto) for a line being written. */
	String ins1(String ent, Req r, String terc) throws Exception {
		String cod = produto(r.s("produto").trim());
		if (cod.isEmpty()) return "exp_Produto " + r.s("produto") + " inexistente.";
		if (st.num("Select Movimenta From Produtos Where Codigo=?", cod) != 1) return "exp_Produto " + cod + " bloqueado.";
		String preco = ent.equals("C") ? "P.PrecoVenda1" : "P.UltPrecoCompra";
		double cbAct = st.num("Select ActivaQuantidade From ProdutosCodigosBarras Where CodigoBarras=?", r.s("produto").trim());
		double cbQt = st.num("Select Quantidade From ProdutosCodigosBarras Where CodigoBarras=?", r.s("produto").trim());
		synchronized (st) {
			try (Store.Export x = st.export(st.newName("AUtilOnlineTransf", ".db"))) {
				x.query("Produto", "Select P.Codigo, P.Descricao, IfNull(PI.IvaTabVenda,'1') as IvaTabVenda, P.IvaTaxaVenda, P.IvaIncluido, IfNull(PI.TipoProduto,'N') as TipoProduto,"
						+ " IfNull(PI.Armazem,?) as Armazem, IfNull(PI.Localizacao,?) as Localizacao, IfNull(PI.Lote,'') as Lote, IfNull(PI.Estacao,'') as Estacao, IfNull(PI.Sexo,'') as Sexo,"
						+ " IfNull(PI.Referencia,'') as Referencia, IfNull(PI.Modelo,'') as Modelo, IfNull(PI.Cor,'') as Cor, IfNull(PI.Tamanho,'') as Tamanho, IfNull(PI.Comprimento,'') as Comprimento,"
						+ " IfNull(PI.Fornecedor,'') as Fornecedor, IfNull(PI.Existencia,0) as Existencia, " + preco + " as PrecoVenda,"
						+ " case when P.IvaIncluido=1 then round(" + preco + "/(1+P.IvaTaxaVenda/100.0),4) else " + preco + " end as PrecoVendaSemIva,"
						+ " P.PrecoVenda1, P.PrecoVenda2, P.PrecoVenda3, P.PrecoVenda4, P.PrecoVenda5, P.PrecoVenda6, P.PrecoVenda7,"
						+ " IfNull((Select PrecoVenda From TabProdutoLotePreco Where Produto=P.Codigo and Lote=PI.Lote Order by NumRegisto desc Limit 1),0) as PrecoLote,"
						+ " '' as PrecoEmPromocao, '' as DescontoEmPromocao, 0 as Desconto1, 0 as Desconto2, 0 as Desconto3, 100 as MaxDesconto1, 100 as MaxDesconto2, 100 as MaxDesconto3,"
						+ " P.UnidadeVenda, ? as Vendedor, P.SAFT_SerialNumber, P.SAFT_SerialNumberT, IfNull(PI.CtrlExist,0) as CtrlExistencia,"
						+ " IfNull(L.DataFabrico,'') as LoteDataFabrico, IfNull(L.DataValidade,'') as LoteDataValidade, 0 as ProdutoDiversos,"
						+ " case when exists(Select 1 From OutUnidades) then 1 else 0 end as ProdutoOutUni, '' as OutUniDefault, P.Servico as ProdutoServicos, 0 as ClienteIRS, 0 as ClienteIRSTaxa,"
						+ " P.UltPrecoCompra as PrecoCompra, P.UltPrecoCusto as PrecoCusto, 0 as DescontoPromocaoValor,"
						+ " case when exists(Select 1 From composicao Where produto=P.Codigo) then 1 else 0 end as ProdutoComposicao, 0 as ProdutoPreco, 0 as InibirMensagemAviso,"
						+ " P.FormulaLote, P.ControlaDataValidade_Fabrico, P.Movimenta, 1 as Movimenta_ClienteProdutos, ? as CodBarras_ActivaQuant, ? as CodBarras_Quant,"
						+ " P.Medic, P.DispositivoMedic, P.DispositivoMedicRepeteSerie, P.MultiplosUnidade, P.Referencia as ProdutoReferencias, P.Lote as ProdutoLotes"
						+ " From Produtos P Left Outer Join ProdutosInventario PI on PI.Codigo=P.Codigo and PI.Armazem=?"
						+ " Left Outer Join TabLotes L on L.Produto=P.Codigo and L.Codigo=PI.Lote Where P.Codigo=?",
						r.s("armazem"), r.s("localizacao"), r.s("vendedor_pda"), cbAct, cbQt, r.s("armazem"), cod);
				x.copy("TabLotes", "TabLotes", "Where Produto=?", cod);
				x.copy("OutUnidades", "OutUnidades", "");
				return OpsQuery.b64(x.done(0));
			}
		}
	}

	/** Inserts (identifica "") or changes a line of an open document. */
	String gravaLinha(String ent, Req r, String terc) throws Exception {
		String tipo = r.s("tipomov"), util = r.s("utilizador"), cod = produto(r.s("produto").trim());
		if (cod.isEmpty()) return "exp_Produto " + r.s("produto") + " inexistente.";
		if (terc.trim().isEmpty() || st.str("Select Codigo From " + (ent.equals("C") ? "Clientes" : "Fornecedores") + " Where Codigo=?", terc).isEmpty())
			return "exp_" + (ent.equals("C") ? "Cliente " : "Fornecedor ") + terc + " inexistente.";
		if (st.str("Select Tipo From TabTipoMovUtilizador Where Util=? and Tipo=? and Tipo in (Select Codigo From TabTipoMov Where Modulo=?)", util, tipo,
				ent.equals("C") ? "FC" : "FF").isEmpty())
			return "exp_Tipo de documento " + tipo + " não permitido ao utilizador " + util + ".";
		if (r.d("quantidade") <= 0) return "exp_Quantidade inválida.";
		Map<String, Object> p = st.rows("Select * From Produtos Where Codigo=?", cod).get(0);
		Map<String, Object> v = Store.map("Entidade", ent, "Utilizador", util, "Tipo", tipo, "Terceiro", terc, "Produto", cod, "Descricao", p.get("Descricao"),
				"Armazem", r.s("armazem"), "Localizacao", r.s("localizacao"), "Lote", r.s("lote"), "LoteDataValidade", r.s("loteDataValidade"),
				"LoteDataFabrico", r.s("loteDataFabrico"), "Estacao", r.s("estacao"), "Sexo", r.s("sexo"), "Referencia", r.s("referencia"), "Modelo", r.s("modelo"),
				"Cor", r.s("cor"), "Tamanho", r.s("tamanho"), "Comprimento", r.s("comprimento"), "RefFornecedor", r.s("ref_fornecedor"), "Quantidade", r.d("quantidade"),
				"Preco", ent.equals("C") ? d(p.get("PrecoVenda1")) : d(p.get("UltPrecoCompra")), "IvaTaxa", d(p.get("IvaTaxaVenda")),
				"IvaTabela", st.str("Select IfNull(Max(IvaTabVenda),'1') From ProdutosInventario Where Codigo=?", cod), "PVPAplicado", d(p.get("PrecoVenda1")),
				"UnidadeVenda", p.get("UnidadeVenda"), "Vendedor", r.s("vendedor"), "OutUniCod", r.s("outunicod"), "OutUniQuant", r.d("outuniquant"),
				"SAFT_SerialNumber", r.s("saft_serialnumber"), "UDI", r.s("udi"), "DataSys", Store.now());
		synchronized (st) {
			String id = r.s("identifica").trim();
			if (id.isEmpty()) {
				long n = st.insert("Srv_DocLinhas", v);
				st.exec("Update Srv_DocLinhas set Identifica=? Where NumRegisto=?", "OL" + ent + n, n);
				return "OL" + ent + n;
			}
			if (st.update("Srv_DocLinhas", v, "Identifica=? and Entidade=?", id, ent) == 0) return "exp_Linha " + id + " inexistente.";
			return id;
		}
	}

	public String AUtil_OL_RecolhaDocCli(Req r) throws Exception {
		return docAbertos("C", r.s("utilizador"));
	}

	public String AUtil_OL_RecolhaDevGuiasFor_0(Req r) throws Exception {
		return docAbertos("F", r.s("utilizador"));
	}

	public String AUtil_OL_RecolhaDocCli_Editar(Req r) throws Exception {
		return linhas("C", r.s("tipo"), r.s("cliente"), r.s("utilizador"));
	}

	public String AUtil_OL_DevGuiasFor_Editar(Req r) throws Exception {
		return linhas("F", r.s("tipo"), r.s("fornece"), r.s("utilizador"));
	}

	public String AUtil_OL_RecolhaDocCli_Ins_0(Req r) throws Exception {
		return ins0("C", r.s("utilizador"));
	}

	public String AUtil_OL_RecolhaDevGuiasFor_Ins_0(Req r) throws Exception {
		return ins0("F", r.s("utilizador"));
	}

	public String AUtil_OL_RecolhaDocCli_Ins_1(Req r) throws Exception {
		return ins1("C", r, r.s("cliente"));
	}

	public String AUtil_OL_RecolhaDevGuiasFor_Ins_1(Req r) throws Exception {
		return ins1("F", r, r.s("fornece"));
	}

	public String AUtil_OL_RecolhaDocCli_Ins_GravaLinha(Req r) throws Exception {
		return gravaLinha("C", r, r.s("cliente"));
	}

	public String AUtil_OL_RecolhaDevGuiasFor_Ins_GravaLinha(Req r) throws Exception {
		return gravaLinha("F", r, r.s("fornece"));
	}

	public String AUtil_OL_RecolhaDocCli_DelDoc(Req r) throws Exception {
		return st.exec("Delete From Srv_DocLinhas Where Entidade='C' and Utilizador=? and Terceiro=? and Tipo=?", r.s("utilizador"), r.s("cliente"), r.s("tipo")) > 0 ? "0"
				: "exp_Documento inexistente.";
	}

	public String AUtil_OL_DevGuiasFor_DelDoc(Req r) throws Exception {
		return st.exec("Delete From Srv_DocLinhas Where Entidade='F' and Utilizador=? and Terceiro=? and Tipo=?", r.s("utilizador"), r.s("fornece"), r.s("tipo")) > 0 ? "0"
				: "exp_Documento inexistente.";
	}

	public String AUtil_OL_RecolhaDocCli_DelLin(Req r) throws Exception {
		return st.exec("Delete From Srv_DocLinhas Where Entidade='C' and Utilizador=? and Identifica=?", r.s("utilizador"), r.s("identifica")) > 0 ? "0" : "exp_Linha inexistente.";
	}

	public String AUtil_OL_DevGuiasFor_DelLin(Req r) throws Exception {
		return st.exec("Delete From Srv_DocLinhas Where Entidade='F' and Utilizador=? and Identifica=?", r.s("utilizador"), r.s("identifica")) > 0 ? "0" : "exp_Linha inexistente.";
	}

	// ================= customer-order checks =================
	/** Registers a conferred quantity, one record per multiple of quantMult: "linha:Identifica" lines. */
	public String AUtil_ConfDocCli_RegistaLinha(Req r) throws Exception {
		String t = r.s("prefac_tipo"), n = r.s("prefac_numero"), a = r.s("prefac_ano"), prod = produto(r.s("produto"));
		if (prod.isEmpty()) return "exp_Produto " + r.s("produto") + " inexistente.";
		double q = r.d("quantrecolher"), mult = r.d("quantMult") <= 0 ? q : r.d("quantMult");
		if (q <= 0) return "exp_Quantidade inválida.";
		synchronized (st) {
			double pedido = st.num("Select IfNull(Sum(Quantidade),0) From MovProduto Where Tipo=? and Numero=? and Ano=? and Codigo=?", t, n, a, prod);
			double feito = st.num("Select IfNull(Sum(Quantidade),0) From Srv_ConfLinhas Where PreFac_Tipo=? and PreFac_Numero=? and PreFac_Ano=? and Produto=?", t, n, a, prod);
			if (pedido == 0) return "exp_O produto " + prod + " não consta do documento.";
			if (feito + q > pedido + 1e-9) return "exp_Quantidade superior à pendente (" + (pedido - feito) + ").";
			StringBuilder out = new StringBuilder();
			for (int i = 1; q > 1e-9; i++) {
				double qi = Math.min(mult, q);
				q -= qi;
				long id = st.insert("Srv_ConfLinhas", Store.map("PreFac_Tipo", t, "PreFac_Numero", n, "PreFac_Ano", a, "Utilizador", r.s("util"), "Produto", prod,
						"Armazem", r.s("pro_arm"), "Localizacao", r.s("pro_loc"), "Lote", r.s("lote"), "Quantidade", qi, "DataSys", Store.now()));
				String ident = "CF" + id;
				st.exec("Update Srv_ConfLinhas set Identifica=? Where NumRegisto=?", ident, id);
				out.append(out.length() > 0 ? "\r\n" : "").append(i).append(":").append(ident);
			}
			st.exec("Update MovConferencia set Estado='U', UtilizadorAUtil=? Where PreFac_Tipo=? and PreFac_Numero=? and PreFac_Ano=? and Estado='P'", r.s("util"), t, n, a);
			return out.toString();
		}
	}

	public String AUtil_ConfDocCli_EliminaLinha(Req r) throws Exception {
		String id = r.s("identifica");
		int n = st.exec("Delete From Srv_ConfLinhas Where Identifica=? and PreFac_Tipo=? and PreFac_Numero=? and PreFac_Ano=?", id, r.s("prefac_tipo"), r.s("prefac_numero"), r.s("prefac_ano"));
		return n > 0 ? "0:" + id : "exp_Linha " + id + " inexistente.";
	}

	public String AUtil_ConfDocCli_FechaProcesso(Req r) throws Exception {
		String t = r.s("prefac_tipo"), n = r.s("prefac_numero"), a = r.s("prefac_ano"), e = r.s("estado").toUpperCase();
		synchronized (st) {
			if (st.str("Select Estado From MovConferencia Where PreFac_Tipo=? and PreFac_Numero=? and PreFac_Ano=?", t, n, a).isEmpty())
				return "exp_Documento " + t + " " + n + "/" + a + " inexistente.";
			double pedido = st.num("Select IfNull(Sum(Quantidade),0) From MovProduto Where Tipo=? and Numero=? and Ano=?", t, n, a);
			double feito = st.num("Select IfNull(Sum(Quantidade),0) From Srv_ConfLinhas Where PreFac_Tipo=? and PreFac_Numero=? and PreFac_Ano=?", t, n, a);
			String estado = e.equals("F") ? "F" : "Z";
			st.exec("Update MovConferencia set Estado=? Where PreFac_Tipo=? and PreFac_Numero=? and PreFac_Ano=?", estado, t, n, a);
			locks.remove("ConfSepCli|" + t + n + a);
			return "inf_Conferência " + (estado.equals("Z") ? "do documento" : "da zona") + " terminada: " + feito + " de " + pedido + " unidades conferidas.";
		}
	}

	public String AUtil_ConfDocCli_SetZonaSep(Req r) throws Exception {
		int n = st.exec("Update MovConferencia set ZonaSeparacao=? Where PreFac_Tipo=? and PreFac_Numero=? and PreFac_Ano=?", r.s("zonasep").toUpperCase(),
				r.s("prefac_tipo"), r.s("prefac_numero"), r.s("prefac_ano"));
		return n > 0 ? "0" : "exp_Documento inexistente.";
	}

	// ================= returns to suppliers =================
	public String AUtil_OL_DevolucoesFornecedores_1(Req r) throws Exception {
		String cod = produto(r.s("produto").trim()), cli = r.s("cliente");
		synchronized (st) {
			try (Store.Export x = st.export(st.newName("AUtilOnlineTransf_vp", ".db"))) {
				x.copy("MovProduto", "MovProduto", "Where Codigo=? and (?='' or Terceiro=? or AfectaSTK='E+')", cod, cli, cli);
				x.copy("Clientes", "Clientes", "");
				x.copy("Fornece", "Fornecedores", "");
				// The product as the screen reads it: its record plus its stock line in the warehouse,
				// purchase VAT, supplier name and the sale/purchase figures under the screen's names.
				x.query("Produtos", "Select P.*, IfNull(PI.IvaTabVenda,'1') as IvaTabVenda, IfNull(PI.TipoProduto,'N') as TipoProduto, P.PrecoVenda1 as PrecoVenda,"
						+ " round(P.PrecoVenda1/(1+P.IvaTaxaVenda/100.0),4) as PrecoVendaSemIva, 0 as PrecoLote, '' as PrecoEmPromocao, '' as DescontoEmPromocao,"
						+ " 0 as Desconto1, 0 as Desconto2, 0 as Desconto3, 100 as MaxDesconto1, 100 as MaxDesconto2, 100 as MaxDesconto3, ? as Vendedor,"
						+ " '' as LoteDataFabrico, '' as LoteDataValidade, 0 as ProdutoDiversos, 0 as ProdutoOutUni, '' as OutUniDefault, P.Servico as ProdutoServicos,"
						+ " 0 as ClienteIRS, 0 as ClienteIRSTaxa, P.UltPrecoCompra as PrecoCompra, P.UltPrecoCusto as PrecoCusto, 0 as DescontoPromocaoValor,"
						+ " 0 as ProdutoComposicao, 0 as ProdutoPreco, 0 as InibirMensagemAviso, 1 as Movimenta_ClienteProdutos, 0 as DescontoCompra1,"
						+ " 0 as DescontoCompra2, 0 as DescontoCompra3, P.PrecoVenda1 as PVP, P.UltPrecoCompra as Preco, IfNull(PI.Localizacao,'') as Localizacao,"
						+ " IfNull(PI.IvaTabCompra,'') as IvaTabCompra, IfNull(I.Descricao,'') as IvaTabCompraDesc, IfNull(F.Descricao,'') as ForneceExternoDescricao,"
						+ " 0 as Medic_Guarda_MC, P.PrecoVenda1 as PrecoPromoCli, 0 as Desconto1PromoCli, 0 as Desconto2PromoCli, 0 as Desconto3PromoCli,"
						+ " 0 as Medic_RetiraIvaCompras From Produtos P Left Outer Join ProdutosInventario PI on PI.NumRegisto=(Select min(NumRegisto) From ProdutosInventario"
						+ " Where Codigo=P.Codigo and (?='' or Armazem=?)) Left Outer Join TabIva I on I.Codigo=PI.IvaTabCompra Left Outer Join Fornecedores F on F.Codigo=P.ForneceExterno"
						+ " Where P.Codigo=?", r.s("vendedor_pda"), r.s("armazem"), r.s("armazem"), cod);
				x.copy("Fornecedores", "Fornecedores", "Where Codigo=(Select ForneceExterno From Produtos Where Codigo=?)", cod);
				x.copy("ProdutosInventario", "ProdutosInventario", "Where Codigo=? and (?='' or Armazem=?)", cod, r.s("armazem"), r.s("armazem"));
				x.copy("TabLotes", "TabLotes", "Where Produto=?", cod);
				x.copy("TabMargensEntidade", "TabMargensEntidade", "");
				x.copy("MVO_TabFornecePro", "MVO_TabFornecePro", "");
				x.copy("ParamGeral", "ParamGeral", "");
				return OpsQuery.b64(x.done(0));
			}
		}
	}

	/** "" (blank) = valid; otherwise the warning about the medicine's serial control (the screen drops its first four characters). */
	public String AUtil_OL_DevolucoesVerificaMVO(Req r) throws Exception {
		String cod = produto(r.s("produto"));
		if (st.num("Select ControloMVO From Produtos Where Codigo=?", cod) == 1 && r.s("codbarras_numserie").trim().isEmpty())
			return "exp_O produto " + cod + " está sujeito a controlo MVO e não foi lido o número de série.";
		return " ";
	}

	public String AUtil_OL_DevolucoesFornecedores_UltObs(Req r) throws Exception {
		String o = st.str("Select ObsLinha From MovTrocas Where Codigo=? and (?='' or Fornece=?) and (?='' or Lote=?) and ObsLinha<>'' Order by NumRegisto desc Limit 1",
				produto(r.s("produto")), r.s("fornece"), r.s("fornece"), r.s("lote"), r.s("lote"));
		return o.isEmpty() ? "VAZIO" : Base64.getEncoder().encodeToString(o.getBytes());
	}

	/** Purchase price for a return: last purchase price, else the PVP without VAT. */
	public String AUtil_OL_DevolucoesFornecedores_CalcularPreco(Req r) throws Exception {
		String cod = produto(r.s("produto"));
		if (cod.isEmpty()) return "exp_Produto inexistente.";
		double p = st.num("Select UltPrecoCompra From Produtos Where Codigo=?", cod);
		if (p <= 0) {
			if (r.d("pvp") <= 0) return "exi_Produto sem preço de compra nem PVP.";
			double iva = st.num("Select Taxa From TabIva Where Codigo=?", r.s("ivacompras"));
			p = r.d("pvp") / (1 + iva / 100.0);
		}
		return String.valueOf(Math.round(p * 10000) / 10000.0);
	}

	public String AUtil_OL_DevolucoesFornecedores_Save(Req r) throws Exception {
		String cod = produto(r.s("produto"));
		if (cod.isEmpty()) return "exp_Produto " + r.s("produto") + " inexistente.";
		if (r.d("quantidade") <= 0) return "ex1_Quantidade inválida.";
		if (st.str("Select Codigo From Fornecedores Where Codigo=?", r.s("fornecedor")).isEmpty()) return "ex1_Fornecedor " + r.s("fornecedor") + " inexistente.";
		Map<String, Object> p = st.rows("Select * From Produtos Where Codigo=?", cod).get(0);
		double q = r.d("quantidade"), preco = r.d("curPrecoCompra");
		double iva = st.num("Select Taxa From TabIva Where Codigo=?", r.s("ivacompras"));
		double bruto = q * preco, liq = bruto * (1 - r.d("curDescC1") / 100) * (1 - r.d("curDescC2") / 100) * (1 - r.d("curDescC3") / 100);
		// A line launched as a house product takes the stock out (AfectaSTK "E-", which the screen's delete asks about).
		Map<String, Object> v = Store.map("Codigo", cod, "Descricao", p.get("Descricao"), "QuantNormal", q, "Preco", preco, "IvaTaxa", iva, "IvaTabela", r.s("ivacompras"),
				"DescontoPer1", r.d("curDescC1"), "DescontoPer2", r.d("curDescC2"), "DescontoPer3", r.d("curDescC3"), "TotalDesconto", Math.round((bruto - liq) * 100) / 100.0,
				"ValorIva", Math.round(liq * iva) / 100.0, "Unidade", p.get("UnidadeVenda"), "ObsLinha", r.s("obslinha"), "Lote", r.s("lote"), "DataFabrico", r.s("data_fabrico"),
				"DataValidade", r.s("data_validade"), "Fornece", r.s("fornecedor"), "Terceiro", r.s("cliente"), "AfectaSTK", r.i("LancaComoProCasa") == 1 ? "E-" : "NA",
				"NumDocCliente_DEV", r.s("numDEVCliente"), "CLI_Numero", r.s("numDEVCliente"), "CLI_AfectaStk", r.i("LancaComoProCasa") == 1 ? "NA" : "E+",
				"DescP1_Vendas", r.d("curDescP1_Vendas"), "DescP2_Vendas", r.d("curDescP2_Vendas"), "DescP3_Vendas", r.d("curDescP3_Vendas"), "PrecoVenda", r.d("curPrecoVenda"),
				"PrecoVendaCaixa", r.d("PrecoVendaCaixa"), "Fechado", "N", "Utilizador", r.s("utilizador"), "DataSys", Store.now(), "Armazem", r.s("armazem"), "Localizacao", r.s("localizacao"));
		for (String k : new String[] { "Arm_Perc", "Arm_Valor", "Farm_Perc", "Farm_Valor", "Farm_Fee", "Farm_INF", "Port1041", "ValorMargem", "PrecoBase", "PVP" }) {
			v.put("FMC_" + k, r.d("curFMC_" + k));
			v.put("CMC_" + k, r.d("curCMC_" + k));
		}
		v.put("FMC_Escalao", r.s("strFMC_Escalao"));
		v.put("CMC_Escalao", r.s("strCMC_Escalao"));
		synchronized (st) {
			long n = st.insert("MovTrocas", v);
			st.exec("Update MovTrocas set Numero=? Where NumRegisto=?", String.valueOf(n), n);
			if (r.i("LancaComoProCasa") == 1) stock(r.s("armazem"), cod, r.s("localizacao"), r.s("lote"), -q);
			try (Store.Export x = st.export(st.newName("AUtilOnlineTransf_mt", ".db"))) {
				x.copy("MovTrocas", "MovTrocas", "Where Fechado='N' and (?='' or Utilizador=?)", r.s("utilizador"), r.s("utilizador"));
				x.query("RespostaMVO", "Select 1 as NumRegisto, ? as Chave, ? as Msg Where ?=1", cod, "Produto sujeito a controlo MVO: confirme a leitura do código.",
						d(p.get("ControloMVO")) == 1 ? 1 : 0);
				return OpsQuery.b64(x.done(0));
			}
		}
	}

	public String AUtil_OL_DevolucoesFornecedores_DelTrocas(Req r) throws Exception {
		synchronized (st) {
			List<Map<String, Object>> l = st.rows("Select * From MovTrocas Where NumRegisto=? and Fechado='N'", r.i("nr"));
			if (l.isEmpty()) return "exp_Movimento " + r.i("nr") + " inexistente ou fechado.";
			Map<String, Object> m = l.get(0);
			if (r.i("eliminamov_stk") == 1 && s(m.get("AfectaSTK")).equals("E-"))
				stock(s(m.get("Armazem")), s(m.get("Codigo")), s(m.get("Localizacao")), s(m.get("Lote")), d(m.get("QuantNormal")));
			st.exec("Delete From MovTrocas Where NumRegisto=?", r.i("nr"));
			return "0";
		}
	}

	// ================= events =================
	public String AUTIL_GravaEvento(Req r) throws Exception {
		int nr = r.i("numRegisto");
		String data = r.s("dataevento"), hora = r.s("horaevento"), lista = r.s("listautilaviso");
		synchronized (st) {
			if (r.b("checkcolisoes") && !lista.trim().isEmpty()) {
				StringBuilder col = new StringBuilder();
				for (Map<String, Object> e : st.rows("Select * From TabEventos Where DataEvento=? and NumRegisto<>? and Executado='N'", data, nr)) {
					double ini = horas(hora), fim = ini + Math.max(r.d("tempoprevisto"), 0.01), i2 = horas(s(e.get("HoraEvento"))), f2 = i2 + Math.max(d(e.get("TempoPrevisto")), 0.01);
					boolean mesmo = false;
					for (String u : lista.split(";"))
						if (!u.trim().isEmpty() && (";" + s(e.get("UtilizadorAviso")).toLowerCase() + ";").contains(";" + u.trim().toLowerCase() + ";")) mesmo = true;
					if (mesmo && ini < f2 && i2 < fim) col.append("\n").append(e.get("HoraEvento")).append(" - ").append(e.get("Assunto"));
				}
				if (col.length() > 0) return "exm_Existem eventos à mesma hora:" + col;
			}
			String cli = r.s("cliente"), forn = r.s("fornece");
			Map<String, Object> v = Store.map("Assunto", r.s("assunto"), "Descricao", r.s("descricao"), "CliFor", !cli.isEmpty() ? "C" : !forn.isEmpty() ? "F" : "",
					"Entidade", !cli.isEmpty() ? cli : forn, "Produto", r.s("produto"), "NumObra", r.s("obra"), "DataRegisto", r.s("dataregisto"), "DataEvento", data,
					"HoraEvento", hora, "DataAviso", r.s("dataaviso"), "HoraAviso", r.s("horaaviso"), "InibirMensagens", r.s("inibirmensagensaviso"),
					"Executado", r.s("eventoexecutado"), "ObservaEXE", r.s("obsexecucao"), "UtilizadorAviso", lista, "TempoPrevisto", r.d("tempoprevisto"), "DataSys", Store.now());
			if (nr == 0) {
				long n = st.insert("TabEventos", v);
				st.exec("Update TabEventos set NumRegOri=NumRegisto, Codigo=NumRegisto Where NumRegisto=?", n);
				return String.valueOf(n);
			}
			return st.update("TabEventos", v, "NumRegisto=?", nr) > 0 ? String.valueOf(nr) : "exp_Evento " + nr + " inexistente.";
		}
	}

	static double horas(String h) {
		try {
			String[] p = h.trim().split(":");
			return Integer.parseInt(p[0]) + (p.length > 1 ? Integer.parseInt(p[1]) / 60.0 : 0);
		} catch (Exception e) {
			return 0;
		}
	}

	public String AUTIL_DeleteEvento(Req r) throws Exception {
		return st.exec("Delete From TabEventos Where NumRegisto=?", r.i("numRegisto")) > 0 ? "0" : "exp_Evento " + r.i("numRegisto") + " inexistente.";
	}
}
