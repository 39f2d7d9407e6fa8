/*
 * Shows the stock-count rows of the local table ProdutosRecolhaCF in a list, where the user
 * raises, lowers or types each counted quantity. Each change is written at once to the database by
 * record number. LoadProdutos reads the rows in the background, sorted by Descricao, into the
 * shared list m_tabela. It also sets the veLocalizacao and veLote flags, which the headers and
 * every row read to show or hide those columns. Import is refused while any row has a nonzero
 * count. A successful send deletes every row and reloads, and an empty table opens the import
 * screen on its own.
 */
package pt.elsif.autil;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class frmContagemExistencias extends Activity {

	/**
	 * Replaced by a new list on each load; the adapter keeps this same reference, so clearing it
	 * after a send empties what the list shows.
	 */
	ArrayList<ContagemExistencias>	m_tabela;
	private ContagemExistenciasAdapter	m_adapter;
	ListView						m_listview;
	private Context 				m_ctx;
	private boolean 				bigscr;
	private ProgressDialog			dialog;
	private Utilizador 				m_utilizador;
	private Button 					butImportar;
	private Button 					butEnviar;
	private TextView 				txtCabLocalizacao;
	/**
	 * Set during each load and read both by the header in onPostExecute and by each row in
	 * getView, so the header and the row columns hide together.
	 */
	private boolean 				veLocalizacao=true;
	private TextView 				txtCabLote;
	private boolean 				veLote=true;
	
	// Passa o Utilizador ao activity
	public static Intent GetBaseIntent(Context ctx,
			Utilizador _utilizador) {
		// The user is carried as a Serializable under the key "utilizador", which onCreate reads
		// back.
		Intent Intencao = new Intent(ctx, frmContagemExistencias.class);

		Bundle params = new Bundle();
		params.putSerializable("utilizador", _utilizador);
		
		Intencao.putExtras(params);
		return Intencao;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		m_ctx = this;

		// Both branches set the same layout; the assigned flag is reused in getView, where both
		// branches likewise inflate the same row.
		if (bigscr = Funcoes.IsBigDisplay(this))
			setContentView(R.layout.frmcontagemexistencias);
		else
			setContentView(R.layout.frmcontagemexistencias);

		// ler no intent
		Bundle params = getIntent().getExtras();
		// Without extras m_utilizador stays null; the send path below takes its user from the
		// login instead.
		if (params != null) {
			if (params.containsKey("utilizador"))
				m_utilizador=(Utilizador) params.getSerializable("utilizador");
		}
		
		// Actualiza Titulo
		setTitle("Contagem de Existências");

		// Caixa de Dialogo
		dialog = new ProgressDialog(m_ctx);

		// Binds
		m_listview = (ListView)findViewById(R.id.frmcontagemexistencias_lvwProdutos);
		txtCabLocalizacao=(TextView) findViewById(R.id.frmcontagemexistencias_cab_Localizacao);
		txtCabLote=(TextView) findViewById(R.id.frmcontagemexistencias_cab_Lote);
		
		// Importar produtos a recolher
		butImportar=(Button) findViewById(R.id.frmContagemExistencias_butImportar);
		butImportar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// ContaRegistos counts rows with a nonzero count, so unsent counting blocks a new
				// import that could replace it.
				if(ContaRegistos()>0){
					Alert alerta=new Alert(m_ctx);
					VibraSounds.Play_Fail(m_ctx);
					alerta.ShowInfoAlert("Atenção!", "Tem recolhas efectuadas!\nPrimeiro tem que enviar e só depois pode importar. ", "OK");
				}else{
					Intent inte=frmContagemExistenciasImport.GetBaseIntent(m_ctx);
					// The result comes back in onActivityResult, which reloads only on RESULT_OK.
					startActivityForResult(inte, MainMod.FRMCONTAGEMEXISTENCIASIMPORT);
				}
			}
		});
		
		// Enviar recolha
		butEnviar=(Button) findViewById(R.id.frmContagemExistencias_butEnviar);
		butEnviar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Enviar
				ContagemExistenciasSendRec ers=new ContagemExistenciasSendRec(m_ctx);
				ers.setOnTerminouListener(new ContagemExistenciasSendRec.onTerminouListener() {
					
					@Override
					public void onTerminou(boolean sucesso, String msg) {
						// On success every row is deleted, including zero counts. Once the alert
						// is answered, LoadProdutos finds an empty table and onPostExecute clicks
						// the import button.
						if(sucesso){
							// APAGA TUDO
							try {
								DB_Transf tabela = new DB_Transf(m_ctx, MainMod.DB_ContagemExistencias());
								tabela.open();
								tabela.ExecSQL("delete from ProdutosRecolhaCF");
								tabela.close();
								m_tabela.clear();
								m_adapter.notifyDataSetChanged();
								
								// Limpa dados e informa utilizador
								Alert alerta=new Alert(m_ctx);
								VibraSounds.Play_Fail(m_ctx);
								// The reload listener is attached after show(), so the reload
								// depends on the alert calling it when it is dismissed.
								alerta.ShowInfoAlert("Atenção!", "Exportação terminada com sucesso!", "OK").show();
								alerta.setOnRetAlertListener(new Alert.RetAlertListener() {
									
									@Override
									public void RetAlert(Context mContext, int idmsg, String title, String msg, String tagu) {
										new LoadProdutos().execute();
									}
								});
								
							} catch (Exception e) {
								e.printStackTrace();
							}
						}else{
							// A failure with a blank message is silent.
							if(msg.trim().length()>0){
								Alert alerta=new Alert(m_ctx);
								VibraSounds.Play_Fail(m_ctx);
								alerta.ShowInfoAlert("Atenção!", msg, "OK").show();
							}
						}
					}
				});
				// The exported user comes from the login, not from m_utilizador passed in the
				// intent.
				ers.Exporta(MainMod.GetUtilizadorFromLogin(m_ctx, MainMod.Utilizador).Utilizador);
			}
		});

		// Carrega produtos
		new LoadProdutos().execute();
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        	// ==========
        	// Importacao
			// ==========
			if(requestCode==MainMod.FRMCONTAGEMEXISTENCIASIMPORT){
				
				// A cancelled import leaves the current list untouched.
				if(resultCode==Activity.RESULT_OK){new LoadProdutos().execute();}
			}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	
	/**
	 * Writes only the Contagem column of the row whose record number is nrreg, opening and closing
	 * the database for each change; only SQLException is caught.
	 */
	private void ActualizaRegistoContagem(Context mContext,int nrreg,double nrcont){
		try {
			// Abre Base de Dados
			DB_Transf tabela = new DB_Transf(mContext, MainMod.DB_ContagemExistencias());
			tabela.open();

			ContentValues Registo = new ContentValues();
			Registo.put("Contagem",nrcont);

			tabela.Update("ProdutosRecolhaCF",Registo,nrreg);
			tabela.close();
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns 0 when the query fails, which lets the import go ahead.
	 */
	private int ContaRegistos(){
		int ret=0;
		try {
			DB_Transf tabela = new DB_Transf(m_ctx, MainMod.DB_ContagemExistencias());
			tabela.open();
			// Example: three rows counted 0, 2 and 0 give 1, which blocks import.
			Cursor cursor= tabela.Database().rawQuery("Select Count(*) from ProdutosRecolhaCF Where Contagem<>0 ", null);
			if(cursor!=null){
				if(cursor.moveToNext()){ret=cursor.getInt(0);}
				cursor.close();
			}
			tabela.close();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ret;
	}

	
        // aqui refresco todos os dados na listagem
        private class LoadProdutos extends AsyncTask<Void, Void, Void> {
                @Override
                protected void onPreExecute(){
                        dialog.setMessage("Aguarde por Favor");
                        dialog.show();
                        super.onPreExecute();
                }

                @Override
                protected Void doInBackground(Void... voids) {
                	Cursor cursor;
                	try {
						// A fresh list is built on each run; if an exception stops the read
						// midway, the rows added so far remain.
						m_tabela = new ArrayList<ContagemExistencias>();
						
						// Abre Base de Dados
						DB_Transf tabela = new DB_Transf(m_ctx, MainMod.DB_ContagemExistencias());
						tabela.open();

						// Verifica se ha mais de uma localizacao distinta
						cursor = tabela.Database().rawQuery("Select count(distinct localizacao) as conta from ProdutosRecolhaCF", null);
						if (cursor != null) {
							if (cursor.moveToFirst()) {
								veLocalizacao = (cursor.getInt(cursor.getColumnIndex("conta")) > 1);
							}
							cursor.close();
						}
						
						// Verifica se ha mais de um lote distinto
						cursor = tabela.Database().rawQuery("Select count(distinct lote) as conta from ProdutosRecolhaCF", null);
						if (cursor != null) {
							if (cursor.moveToFirst()) {
								veLote = (cursor.getInt(cursor.getColumnIndex("conta")) > 1);
							}
							cursor.close();
						}
						
						// Procura registos
						cursor = tabela.Database().rawQuery(
								"Select * from ProdutosRecolhaCF Order by Descricao  ", null);
						// The do/while reads the current row before moving, so it needs the count
						// check to guarantee at least one row.
						if (cursor != null && cursor.getCount() > 0) {
							
							cursor.moveToFirst();
							do {
								ContagemExistencias t=new ContagemExistencias();
								t.NumRegisto=cursor.getInt(cursor.getColumnIndex("NumRegisto"));
								t.Codigo=cursor.getString(cursor.getColumnIndex("Codigo"));
								t.Descricao=cursor.getString(cursor.getColumnIndex("Descricao"));
								t.Armazem=cursor.getString(cursor.getColumnIndex("Armazem"));
								t.Localizacao=cursor.getString(cursor.getColumnIndex("Localizacao"));
								t.Lote=cursor.getString(cursor.getColumnIndex("Lote"));
								t.Contagem=cursor.getDouble(cursor.getColumnIndex("Contagem"));
								t.Existencia=cursor.getDouble(cursor.getColumnIndex("Existencia"));
								
								m_tabela.add(t);
							} while (cursor.moveToNext());
						}
						if (cursor != null) {
							cursor.close();
						}
						
						// Fecha BD
						tabela.close();

					} catch (Exception e) {
						e.printStackTrace();
					}
					return null;
                }

                @Override
                protected void onPostExecute(Void unused) {
                        super.onPostExecute(unused);
                        
                        // Seccao de Localizacao
                        if(veLocalizacao){
                        	txtCabLocalizacao.setVisibility(View.VISIBLE);
                        }else{
                        	txtCabLocalizacao.setVisibility(View.GONE);
                        }

                        // Seccao de Lote
                        if(veLote){
                        	txtCabLote.setVisibility(View.VISIBLE);
                        }else{
                        	txtCabLote.setVisibility(View.GONE);
                        }
                        
                        dialog.dismiss();
                        // trata resultados
                        if(m_tabela.size()==0){
                        	butImportar.performClick();
                        }else{
	                        // A new adapter is built on each non-empty load; until then m_adapter
	                        // is null.
	                        m_adapter = new ContagemExistenciasAdapter(m_ctx,m_tabela);
	                        m_listview.setAdapter(m_adapter);
                        }
                }
        }

	// adapter para Produtos
	public class ContagemExistenciasAdapter extends BaseAdapter {
		private ArrayList<ContagemExistencias> elements;
		private Context context;
		
		//Construtor
		public ContagemExistenciasAdapter(Context context,
				ArrayList<ContagemExistencias> elements) {
			super();
			// Keeps the caller's list reference, so changes to m_tabela appear after
			// notifyDataSetChanged.
			this.elements = elements;
			this.context = context;
		}
		public int getCount() {
			return elements.size();
		}
		public Object getItem(int i) {
			return elements.get(i);
		}
		public long getItemId(int i) {
			// The id is just the position.
			return i;
		}

		// Actualiza a Lista
		public void Remove(int index) {
			notifyDataSetChanged();
		}
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v=convertView;
			// Final so the button listeners below update this row's object.
			final ContagemExistencias t = elements.get(position);

			// Recycled views are reused, so every text and both visibilities are set on each call
			// to keep no stale values from another row.
			if(v==null){
				LayoutInflater vi=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				if(bigscr)
					v=vi.inflate(R.layout.frmcontagemexistencias_row, null);
				else
					v=vi.inflate(R.layout.frmcontagemexistencias_row, null);
			}
			// Preenche dados
			((TextView) v.findViewById(R.id.frmcontagemexistencias_row_Codigo)).setText(t.Codigo);
			((TextView) v.findViewById(R.id.frmcontagemexistencias_row_Descricao)).setText(t.Descricao);
			((TextView) v.findViewById(R.id.frmcontagemexistencias_row_Armazem)).setText(t.Armazem);
			
			// Localizacao
			TextView txtLocalizacao=(TextView) v.findViewById(R.id.frmcontagemexistencias_row_Localizacao);
			if(veLocalizacao){
				txtLocalizacao.setText(t.Localizacao);
				txtLocalizacao.setVisibility(View.VISIBLE);
			}else{
				txtLocalizacao.setVisibility(View.GONE);
			}
			
			// Lote
			TextView txtLote=(TextView) v.findViewById(R.id.frmcontagemexistencias_row_Lote);
			if(veLote){
				txtLote.setText(t.Lote);
				txtLote.setVisibility(View.VISIBLE);
			}else{
				txtLote.setVisibility(View.GONE);
			}

			// Existencias
			((TextView) v.findViewById(R.id.frmcontagemexistencias_row_Existencia)).setText(Funcoes.FDNum(t.Existencia, MainMod.Config_CasaDecQuant));

			// Valor de quantidade
			final Valor tvQuantidade=(Valor) v.findViewById(R.id.frmcontagemexistencias_row_evalQuantidade);
			// Decimal places follow MainMod.Config_CasaDecQuant, the same setting used for the
			// stock figure above.
			tvQuantidade.setNumDec(MainMod.Config_CasaDecQuant);
			tvQuantidade.setEnabled(false);
			tvQuantidade.setEditOnAlert(true);
			tvQuantidade.setValor(t.Contagem);

			// Aumenta
			ImageButton butMais=(ImageButton) v.findViewById(R.id.frmcontagemexistencias_row_butMais);
			// Only the quantity field's tag is read, in the alert listener; these button tags are
			// not read here.
			butMais.setTag(position);
			butMais.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Updates the object, then the database, then the display; there is no upper
					// limit.
					double qq=t.Contagem+1;
					t.Contagem=qq;

					ActualizaRegistoContagem(m_ctx,t.NumRegisto,qq);
					// mete na coluna de quantidades
					tvQuantidade.setValor(qq);
				}
			});
			
			// Menos
			ImageButton butMenos=(ImageButton) v.findViewById(R.id.frmcontagemexistencias_row_butMenos);
			butMenos.setTag(position);
			butMenos.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					double qq=t.Contagem-1;
					
					// Counts stop at zero. For example, 0 gives -1, which is ignored. 0.5 gives
					// -0.5 and is also ignored, so counts below 1 cannot be lowered with this
					// button.
					if(qq>=0){
						t.Contagem=qq;
						ActualizaRegistoContagem(m_ctx,t.NumRegisto,qq);
						tvQuantidade.setValor(qq);
					}
				}
			});
			
			// Quantidade com Alert
			tvQuantidade.setTag(position);
			tvQuantidade.setOnValorAlertWithTagListener(new Valor.onValorAlertWithTagListener() {

				@Override
				public void onValorAlertWithTag(double value, Object tag) {
					
					// Trava negativos
					ContagemExistencias cont=m_tabela.get((Integer)tag);

					// A negative entry restores the previous count and warns; nothing is saved.
					if(value<0){
						tvQuantidade.setValor(cont.Contagem);
						VibraSounds.Play_Fail(m_ctx);
						new Alert(m_ctx).ShowInfoAlert("Atenção!", "Não pode introduzir quantidades negativas!","OK").show();
					}else{	
						// An accepted value is stored in memory, saved by record number and shown,
						// in the same order as the buttons.
						cont.Contagem=value;
						ActualizaRegistoContagem(m_ctx,cont.NumRegisto,value);
						tvQuantidade.setValor(value);
					}
				}
			});
			return v;
		}
	}
	

}
