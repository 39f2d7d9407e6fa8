// Stand-in ops (see Server): works (obras), their movements and budgets, online and synced.
package standin;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OpsObras {

	final Store st;

	OpsObras(Store st) {
		this.st = st;
	}

	static String s(Object o) {
		return OpsWrite.s(o);
	}

	static double d(Object o) {
		return OpsWrite.d(o);
	}

	/** Stock move of a works movement: 'S' takes from stock, 'D' gives back. */
	void stockMov(Map<String, Object> m, int sentido) throws Exception {
		double q = d(m.get("Quantidade"));
		// The sign is + for 'D' and - otherwise, and sentido -1 reverses it: an 'S' of 5 with
		// sentido 1 moves -5, and with -1 moves +5.
		int sg = s(m.get("TipoLancamento")).equalsIgnoreCase("D") ? 1 : -1;
		new OpsWrite(st).stock(s(m.get("Armazem")), s(m.get("Produto")), s(m.get("Localizacao")), s(m.get("Lote")), sentido * sg * q);
	}

	boolean aberta(String obra) throws Exception {
		String e = st.str("Select Estado From Obras Where Codigo=?", obra);
		// An unknown obra reads as an empty Estado, so it counts as closed, just like Estado 'E'.
		return !e.isEmpty() && !e.equalsIgnoreCase("E");
	}

	public String AUtil_Obras_Sync0(Req r) throws Exception {
		synchronized (st) {
			try (Store.Export x = st.export(st.newName("AUtilTransObras", ".db"))) {
				x.empty("Obras", "Obras").empty("MovObras", "MovObras").empty("MovOrcamentoProdutos", "MovOrcamentoProdutos");
				return OpsQuery.b64(x.done(0));
			}
		}
	}

	public String AUtil_Obras_IsEncerrada(Req r) throws Exception {
		return aberta(r.s("numobra")) ? "0" : "1";
	}

	public String AUtil_Obras_RegistoExistente(Req r) throws Exception {
		return st.str("Select recid From MovObras Where recid=? or identifica=?", r.s("identifica"), r.s("identifica")).isEmpty() ? "0" : "1";
	}

	public String AUTIL_CheckCliente(Req r) throws Exception {
		return st.num("Select count(*) From Clientes Where Codigo=? and Movimenta=1 and Situacao<>'B'", r.s("cliente")) > 0 ? "1" : "0";
	}

	public String AUTIL_Obras_OL(Req r) throws Exception {
		synchronized (st) {
			try (Store.Export x = st.export(st.newName("AUtilOnlineTransf", ".db"))) {
				x.query("Obras", "Select O.*, IfNull(C.Movimenta,0) as ClienteMovimenta, IfNull(C.Observa,'') as ClienteObs, IfNull(T.Descricao,'') as TipoObraDesc,"
						+ " IfNull(V.Descricao,'') as VendedorDesc, (Select ObrasVerObservaCliente From ParamGeral Limit 1) as VerObservaCliente"
						+ " From Obras O Left Outer Join Clientes C on C.Codigo=O.Cliente Left Outer Join TabTipoObra T on T.Codigo=O.TipoObra"
						+ " Left Outer Join ProdutosInventarioTabelas V on V.Tabela='Vendedores' and V.Codigo=O.Vendedor"
						+ " Where O.Estado<>'E' and (?='' or O.Vendedor=?) Order by O.Codigo", r.s("vendedor"), r.s("vendedor"));
				return OpsQuery.b64(x.done(0));
			}
		}
	}

	public String AUTIL_Obras_Mov_OL(Req r) throws Exception {
		synchronized (st) {
			try (Store.Export x = st.export(st.newName("AUtilOnlineTransf", ".db"))) {
				x.query("MovObra", "Select M.NumRegisto, M.identifica as Identifica, M.Produto, IfNull(P.Descricao,'') as Descricao, IfNull(P.UnidadeVenda,'') as UnidadeVenda,"
						+ " M.Armazem, M.Localizacao, M.Lote, M.Estacao, M.Sexo, M.Referencia, M.Modelo, M.Cor, M.Tamanho, M.Comprimento, M.Fornecedor, M.Quantidade,"
						+ " M.TipoLancamento, M.Fase, M.Auto, M.Seccao, M.Observacoes, M.Data, M.Utilizador"
						+ " From MovObras M Left Outer Join Produtos P on P.Codigo=M.Produto Where M.Obra=? Order by M.NumRegisto", r.s("numobra"));
				return OpsQuery.b64(x.done(0));
			}
		}
	}

	public String AUTIL_Obras_Mov_OL1(Req r) throws Exception {
		synchronized (st) {
			try (Store.Export x = st.export(st.newName("AUtilTransMovObras_ol", ".db"))) {
				x.empty("MovObras", "MovObras");
				return OpsQuery.b64(x.done(0));
			}
		}
	}

	public String AUTIL_Obras_Mov_Ins_OL(Req r) throws Exception {
		if (!aberta(r.s("numobra"))) return "exp_Obra inexistente ou já encerrada!";
		synchronized (st) {
			try (Store.Export x = st.export(st.newName("AUtilOnlineTransf1", ".db"))) {
				x.copy("Armazens", "Armazens", "Order by Codigo");
				x.copy("Localizacao", "Localizacoes", "Order by Codigo");
				x.copy("TabFasesObra", "TabFasesObra", "");
				x.copy("TabAutos", "TabAutos", "");
				x.copy("TabSeccoesObra", "TabSeccoesObra", "");
				x.copy("ParamGeral", "ParamGeral", "");
				x.copy("OutUnidades", "OutUnidades", "");
				x.copy("Obras", "Obras", "Where Codigo=?", r.s("numobra"));
				x.query("MovObras", "Select M.*, IfNull(P.Descricao,'') as Descricao, IfNull(P.UnidadeVenda,'') as UnidadeVenda From MovObras M"
						+ " Left Outer Join Produtos P on P.Codigo=M.Produto Where M.Obra=? and (?='' or M.identifica=?)", r.s("numobra"), r.s("identifica"), r.s("identifica"));
				return OpsQuery.b64(x.done(0));
			}
		}
	}

	/** One product for a works movement: Produtos (first Codigo = found), stock, lots, units. */
	public String AUTIL_Obras_Mov_Ins1_OL(Req r) throws Exception {
		OpsWrite w = new OpsWrite(st);
		String cod = w.produto(r.s("produto").trim()), arm = r.s("armazem");
		double act = st.num("Select ActivaQuantidade From ProdutosCodigosBarras Where CodigoBarras=?", r.s("produto").trim());
		double qt = st.num("Select Quantidade From ProdutosCodigosBarras Where CodigoBarras=?", r.s("produto").trim());
		synchronized (st) {
			try (Store.Export x = st.export(st.newName("AUtilOnlineTransf", ".db"))) {
				x.copy("Produtos", "Produtos", "Where Codigo=? and Movimenta=1", cod);
				st.exec("Update x.Produtos set CodBarras_ActivaQuant=?, CodBarras_Quant=?", act, qt);
				x.copy("ProdutosInventario", "ProdutosInventario", "Where Codigo=? and (?='' or Armazem=?)", cod, arm, arm);
				x.copy("TabLotes", "TabLotes", "Where Produto=?", cod);
				x.copy("OutUnidades", "OutUnidades", "");
				x.copy("composicao", "composicao", "Where produto=? and (?='' or (DataInicial<=? and Datafinal>=?))", cod, r.s("data"), r.s("data"), r.s("data"));
				x.copy("MovObras", "MovObras", "Where Obra=? and Produto=?", r.s("numobra"), cod);
				x.copy("ParamGeral", "ParamGeral", "");
				return OpsQuery.b64(x.done(0));
			}
		}
	}

	public String AUTIL_Obras_Adicionar_OL0(Req r) throws Exception {
		synchronized (st) {
			try (Store.Export x = st.export(st.newName("AUtilOnlineTransf", ".db"))) {
				x.copy("TabEstadosObras", "TabEstadosObras", "");
				x.copy("TabTipoObra", "TabTipoObra", "");
				x.copy("TabMaquinas", "TabMaquinas", "");
				x.copy("TabResponsaveis", "TabResponsaveis", "");
				x.copy("ProdutosInventarioTabelas", "ProdutosInventarioTabelas", "Where Tabela='Vendedores'");
				x.copy("Obras", "Obras", "Where Estado<>'E'");
				x.copy("Clientes", "Clientes", "Where Movimenta=1");
				x.copy("ParamGeral", "ParamGeral", "");
				return OpsQuery.b64(x.done(0));
			}
		}
	}

	/** " " when the quantity fits the obra's budget; otherwise a question (or exp_ when the obra is closed). */
	public String AUTIL_Obras_OL_ValidaProdutoProducao(Req r) throws Exception {
		String obra = r.s("numobra"), prod = new OpsWrite(st).produto(r.s("produto"));
		if (!aberta(obra)) return "exp_Obra inexistente ou já encerrada!";
		List<Map<String, Object>> o = st.rows("Select NumeroDoc, AnoDoc From Obras Where Codigo=?", obra);
		List<Map<String, Object>> orc = st.rows("Select Sum(Quantidade) as Q, Max(CtrlQty) as C From MovOrcamentoProdutos Where NumeroDoc=? and AnoDoc=? and Produto=?",
				o.get(0).get("NumeroDoc"), o.get(0).get("AnoDoc"), prod);
		// With no budget rows, Sum gives null, so nothing is checked and " " is returned.
		if (orc.get(0).get("Q") == null) return " ";
		double lancado = st.num("Select IfNull(Sum(case TipoLancamento when 'D' then -Quantidade else Quantidade end),0) From MovObras Where Obra=? and Produto=? and identifica<>?",
				obra, prod, r.s("idaltera"));
		double orcado = d(orc.get(0).get("Q"));
		// The check only applies when CtrlQty is 1. For example, 8 already entered plus 3 against
		// a budget of 10 gives 11 > 10, so the question is returned; 1e-9 absorbs rounding.
		if (d(orc.get(0).get("C")) == 1 && lancado + r.d("quantlancar") > orcado + 1e-9)
			return "A quantidade lançada (" + (lancado + r.d("quantlancar")) + ") ultrapassa a orçamentada (" + orcado + ") para o produto " + prod + ". Deseja continuar?";
		return " ";
	}

	/** Stores new works and movements of a device; answers "name|size" of the current state. */
	public String AUtil_Obras_SendObras(Req r) throws Exception {
		File f = st.file(st.newName("UploadObras", ".db"));
		Files.write(f.toPath(), r.bytes("db_data"));
		List<Object> codigos = new ArrayList<>();
		String name = st.newName("AUtilTransObras", ".db");
		File out;
		synchronized (st) {
			for (Map<String, Object> o : st.uploaded(f, "Obras")) {
				String cod = s(o.get("Codigo")).trim(), id = s(o.get("id"));
				if (cod.isEmpty() && !id.isEmpty()) cod = st.str("Select Codigo From Obras Where id=?", id);
				if (cod.isEmpty()) {
					// The next code is the largest numeric Codigo plus 1; codes that are not
					// numeric cast to 0.
					cod = String.valueOf((long) st.num("Select IfNull(Max(cast(Codigo as integer)),0)+1 From Obras"));
					o.put("Codigo", cod);
					o.put("NumObra", cod);
					o.put("NumeroDoc", cod);
					o.put("AnoDoc", Store.today().substring(0, 4));
					o.put("Estado", s(o.get("Estado")).isEmpty() ? "A" : o.get("Estado"));
					o.put("SyncStatus", "");
					st.insert("Obras", o);
				} else {
					o.put("SyncStatus", "");
					for (String k : new String[] { "Codigo", "NumObra", "NumeroDoc", "AnoDoc", "Estado", "id" })
						o.remove(k);
					st.update("Obras", o, "Codigo=?", cod);
				}
				codigos.add(cod);
			}
			for (Map<String, Object> m : st.uploaded(f, "MovObras")) {
				String obra = s(m.get("Obra"));
				if (obra.isEmpty()) obra = st.str("Select Codigo From Obras Where id=?", s(m.get("id")));
				// Movements for a missing or closed obra are skipped without an error, and a recid
				// already stored is neither inserted again nor moved in stock.
				if (obra.isEmpty() || !aberta(obra)) continue;
				m.put("Obra", obra);
				m.put("Enviado", 1);
				m.put("SyncStatus", "");
				if (s(m.get("identifica")).isEmpty()) m.put("identifica", m.get("recid"));
				if (st.str("Select recid From MovObras Where recid=?", s(m.get("recid"))).isEmpty()) {
					st.insert("MovObras", m);
					stockMov(m, 1);
				}
				if (!codigos.contains(obra)) codigos.add(obra);
			}
			for (Map<String, Object> b : st.uploaded(f, "MovOrcamentoProdutos"))
				if (st.num("Select count(*) From MovOrcamentoProdutos Where NumeroDoc=? and AnoDoc=? and Produto=?", s(b.get("NumeroDoc")), s(b.get("AnoDoc")), s(b.get("Produto"))) == 0)
					st.insert("MovOrcamentoProdutos", b);
			f.delete();
			boolean uma = r.i("umasoapenas") == 1;
			// The leading '' keeps the list valid when it is empty; two codes give in ('',?,?),
			// with the codes bound in order.
			String filtro = uma ? "Where Codigo in (''" + ",?".repeat(codigos.size()) + ")" : "Where Estado<>'E'";
			Object[] a = uma ? codigos.toArray() : new Object[0];
			try (Store.Export x = st.export(name)) {
				x.copy("Obras", "Obras", filtro, a);
				x.copy("MovObras", "MovObras", "Where Obra in (Select Codigo From Obras " + filtro + ")", a);
				x.copy("MovOrcamentoProdutos", "MovOrcamentoProdutos", "Where NumeroDoc||'/'||AnoDoc in (Select NumeroDoc||'/'||AnoDoc From Obras " + filtro + ")", a);
				out = x.done(0);
			}
		}
		return name + "|" + out.length();
	}

	/** Inserts or changes the one movement in the uploaded file. */
	public String AUtil_Obras_Mov_Ins_OL_Grava(Req r) throws Exception {
		File f = st.file(st.newName("UploadMovObra", ".db"));
		Files.write(f.toPath(), r.bytes("db_data"));
		synchronized (st) {
			try {
				List<Map<String, Object>> l = st.uploaded(f, "MovObras");
				if (l.isEmpty()) return "exp_Sem movimento a gravar.";
				Map<String, Object> m = l.get(0);
				if (!aberta(s(m.get("Obra")))) return "exp_Obra inexistente ou já encerrada!";
				if (st.str("Select Codigo From Produtos Where Codigo=?", s(m.get("Produto"))).isEmpty()) return "exp_Produto " + s(m.get("Produto")) + " inexistente.";
				String ident = r.s("identifica").trim();
				m.put("Utilizador", r.s("utilizador"));
				m.put("Enviado", 1);
				if (!ident.isEmpty()) {
					List<Map<String, Object>> old = st.rows("Select * From MovObras Where identifica=?", ident);
					if (old.isEmpty()) return "exp_Movimento " + ident + " inexistente.";
					// An edit first reverses the old stock move, then reapplies it from the row as
					// stored after the update.
					stockMov(old.get(0), -1);
					m.remove("identifica");
					m.remove("recid");
					st.update("MovObras", m, "identifica=?", ident);
					stockMov(st.rows("Select * From MovObras Where identifica=?", ident).get(0), 1);
					return ident;
				}
				if (s(m.get("recid")).isEmpty()) m.put("recid", "{" + java.util.UUID.randomUUID().toString().toUpperCase() + "}");
				m.put("identifica", m.get("recid"));
				m.put("id", st.str("Select id From Obras Where Codigo=?", s(m.get("Obra"))));
				st.insert("MovObras", m);
				stockMov(m, 1);
				return s(m.get("identifica"));
			} finally {
				f.delete();
			}
		}
	}

	public String AUTIL_Obras_Adicionar_OL_Gravar(Req r) throws Exception {
		if (r.s("descricao").trim().isEmpty()) return "exp_Descrição em falta.";
		if (st.str("Select Codigo From Clientes Where Codigo=?", r.s("cliente")).isEmpty()) return "exp_Cliente " + r.s("cliente") + " inexistente.";
		Map<String, Object> v = Store.map("Descricao", r.s("descricao"), "DataInicio", r.s("datainicio"), "HoraInicio", r.s("horainicio"), "DataPrevista", r.s("dataprevista"),
				"HoraPrevista", r.s("horaprevista"), "Vendedor", r.s("vendedor"), "TipoObra", r.s("tipoobra"), "Maquina", r.s("maquina"), "MaquinaAno", r.s("maquinaano"),
				"Observacoes", r.s("observacoes"), "Cliente", r.s("cliente"), "DescCliente", r.s("desccliente"), "DesCliente", r.s("desccliente"),
				"NumRequisicao", r.s("numrequisicao"), "AguardarRequisicao", r.i("aguardarrequisicao"), "Estado", r.s("estadoobra").isEmpty() ? "A" : r.s("estadoobra"),
				"Responsavel", r.s("responsavel"), "SyncStatus", "");
		synchronized (st) {
			if (r.s("modo").equalsIgnoreCase("A"))
				return st.update("Obras", v, "Codigo=?", r.s("numobra")) > 0 ? r.s("numobra") : "exp_Obra " + r.s("numobra") + " inexistente.";
			String cod = String.valueOf((long) st.num("Select IfNull(Max(cast(Codigo as integer)),0)+1 From Obras"));
			v.put("Codigo", cod);
			v.put("NumObra", cod);
			v.put("NumeroDoc", cod);
			v.put("AnoDoc", Store.today().substring(0, 4));
			v.put("id", "{" + java.util.UUID.randomUUID().toString().toUpperCase() + "}");
			st.insert("Obras", v);
			return cod;
		}
	}

	public String AUTIL_Obras_OL_Del(Req r) throws Exception {
		synchronized (st) {
			// An obra with any movement cannot be deleted.
			if (st.num("Select count(*) From MovObras Where Obra=?", r.s("numobra")) > 0) return "exp_A obra " + r.s("numobra") + " tem movimentos e não pode ser eliminada.";
			return st.exec("Delete From Obras Where Codigo=?", r.s("numobra")) > 0 ? "0" : "exp_Obra " + r.s("numobra") + " inexistente.";
		}
	}

	public String AUTIL_Obras_Mov_DelLin_OL(Req r) throws Exception {
		synchronized (st) {
			List<Map<String, Object>> l = st.rows("Select * From MovObras Where Obra=? and (recid=? or identifica=?)", r.s("numobra"), r.s("id"), r.s("id"));
			if (l.isEmpty()) return "exp_Movimento inexistente.";
			stockMov(l.get(0), -1);
			st.exec("Delete From MovObras Where NumRegisto=?", l.get(0).get("NumRegisto"));
			return "0";
		}
	}
}
