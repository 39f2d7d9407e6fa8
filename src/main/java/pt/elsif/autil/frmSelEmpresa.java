/*
 * Lists the company configurations stored in the Configura table and lets the user create,
 * activate, edit or delete one, clear preferences, or export a company's local database. Loading
 * runs in LoadEmpresasClass, which reads the rows off the UI thread and then binds a new
 * EmpresaAdapter. Selecting, deleting, and returning from the config screen with RESULT_OK all
 * call RefreshEmpresas to reload. A long press stores the pressed row in mLastEmpresaSelected,
 * which every context action and the export task then read. Export copies the company's database
 * file, passes the copy through FuncoesDB.decryptDB with the device ID, and uploads it in chunks.
 */
package pt.elsif.autil;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

public class frmSelEmpresa extends Activity {
	/**
	 * Menu item ids. onContextItemSelected and onOptionsItemSelected dispatch on these values, so
	 * they must stay distinct.
	 */
	private static int mnuActivar=4;
	private static int mnuCriar=1;
	private static int mnuEditar=2;
	private static int mnuEliminar=3;
	private static int mnuLimpaSettings=5;
	private static int mnuExportar=6;
	Context mctx;
	private ListView lvwEmpresas;
	private EmpresaAdapter m_adapter=null;

	private ArrayList<Empresa> m_empresas=null;

	/**
	 * Set when the context menu is built, before any of its actions can run.
	 */
	private Empresa mLastEmpresaSelected;
	
	/**
	 * Lets the creation screen open automatically on an empty list only once, so cancelling it
	 * does not reopen it on every reload.
	 */
	private boolean mFirstSel=true;
	/**
	 * Chooses the tablet layouts for the screen and its rows, and the icon sizes in getView.
	 */
	private boolean bigscr=false;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// Computed before setContentView because it decides which layout is inflated.
		bigscr=Funcoes.IsBigDisplay(frmSelEmpresa.this);	
		mctx=this;
		if (bigscr ){
			setContentView(R.layout.selempresas_tab);
		}else{
			setContentView(R.layout.selempresas);
		};
		
		TextView tvID=(TextView)findViewById(R.id.tvCabID);
		String xid=tvID.getText().toString();
		// Appends the device ID to the header text; the same ID is passed to decryptDB during
		// export.
		tvID.setText(xid+"\r\nID: "+MainMod.Device_ID);
		
		lvwEmpresas=(ListView) this.findViewById(R.id.selempresas_lvwEmpresas);
		
		lvwEmpresas.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				// The adapter position indexes m_empresas directly, since getItem and getItemId
				// map positions one to one onto that list.
				int idx= ((AdapterView.AdapterContextMenuInfo)menuInfo).position;
				mLastEmpresaSelected=m_empresas.get(idx);
				menu.setHeaderTitle("Opções diversas");
				menu.add(0, mnuActivar, 1, "Selecionar Empresa");
				menu.add(0, mnuEditar, 2, "Alterar Config. Empresa");
				menu.add(0,mnuEliminar,3,"Eliminar Empresa");
				menu.add(0,mnuLimpaSettings,4,"Limpar Preferências");
				menu.add(0,mnuExportar,5,"Exportar Base de Dados Local");
				
				// The menu is shown through a custom dialog that forwards the selection
				ContextMenuDialog dlgcontext=new ContextMenuDialog(mctx,"Opções diversas");
				dlgcontext.setonMenuListener(new ContextMenuDialog.onMenuSel() {
					@Override
					public void onMenu(MenuItem item) { 
						
						onContextItemSelected(item);
					}
				});
				// The dialog gets the filled menu, and its listener sends the chosen item back
				// through onContextItemSelected.
				dlgcontext.PrepareDialog(menu);
				
				
			}
		});
		
		
		
		mFirstSel=true;
		RefreshEmpresas();
	}

	/**
	 * Each call starts a new task that rereads every row and replaces the adapter.
	 */
	private void RefreshEmpresas(){
		LoadEmpresasClass loadempsclass=new LoadEmpresasClass();
		loadempsclass.execute();		
	}
	

	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent dados){
		// Only a config screen that ends with RESULT_OK triggers a reload; a cancel leaves the
		// list as it is.
		if (requestCode== MainMod.FRMCONFIG){
			if (resultCode==RESULT_OK){
				RefreshEmpresas();
			}
		}
		super.onActivityResult(requestCode, resultCode, dados);
	}
	
	
	/**
	 * Deletes the chosen row inside a transaction. If that row was active, the row flagged
	 * LastActivo becomes active again. If no row is active after that, the first remaining row is
	 * made active. Example: A is active and B has LastActivo=1; deleting A makes B active.
	 */
	private void EliminaEmpresa(){
		DB_Config mDBConfig=new DB_Config(mctx,MainMod.DB_ConfigName);
		mDBConfig.open();
		mDBConfig.Database().beginTransaction();
		
		try {
			String[] whereArgs={""+mLastEmpresaSelected.getNumRegisto()};
			mDBConfig.Database().delete("Configura", "NumRegisto=?",whereArgs);
			
		
			if (mLastEmpresaSelected.getActivo()==1){ mDBConfig.ExecSQL("Update Configura Set Activo=1 Where LastActivo=1");
			mDBConfig.ExecSQL("Update Configura Set LastActivo=0"); };
			// Apaga BD Fisica
			
			File f=new File("//data/data/"+mctx.getPackageName()+"/databases/"+mLastEmpresaSelected.getFileName());
			// File.delete reports failure by returning false, which is ignored here, so a missing
			// file does not stop the row deletion.
			try {
				f.delete();	
			} catch (Exception e) {
			}
			
			 
			// Counts the active rows left after the delete and restore steps.
			Cursor rc=mDBConfig.Database().rawQuery("Select count(*) as conta from Configura where Activo=1", null);
			int conta = 0;
			if(rc != null)
			{
				if (rc.moveToFirst())
				{
					conta = rc.getInt(rc.getColumnIndex("conta"));
				};
				rc.close();
			}
			
			if (conta==0) {
				  Cursor rcx=mDBConfig.Database().rawQuery("Select NumRegisto from Configura Limit 1",null);
				  if (rcx != null)
				{
					// If no rows remain, ID stays 0 and the update targets NumRegisto 0.
					int ID = 0;
					if (rcx.moveToFirst()){
						ID = rcx.getInt(rcx.getColumnIndex("NumRegisto"));
					}
					rcx.close();
					
					ContentValues newRegEmpresa=new ContentValues();
				    newRegEmpresa.put("Activo", 1);
				    String[] whereArgs2= {String.valueOf(ID)};
				    mDBConfig.Database().update("Configura", newRegEmpresa, "NumRegisto=?", whereArgs2);	
				};
			}
			// Only reached when nothing threw; otherwise endTransaction rolls back the row changes
			// and the toast shows the message.
			mDBConfig.Database().setTransactionSuccessful();
			
			
			
			
		} catch (Exception e) {
			Toast.makeText(mctx,e.getMessage(), Toast.LENGTH_LONG).show();
		
		}
		mDBConfig.Database().endTransaction();
		mDBConfig.close();
		RefreshEmpresas();
		
	};
	
	/**
	 * Runs four updates in a fixed order. LastActivo is cleared and then copied from Activo before
	 * Activo is cleared, so the previously active row is remembered for EliminaEmpresa. Example: A
	 * is active and B is chosen; A ends with LastActivo=1 and B with Activo=1.
	 */
	private void SetEmpresaSeleccionada(){
		DB_Config mDBConfig=new DB_Config(mctx,MainMod.DB_ConfigName);
		mDBConfig.open();
		
		try {
			mDBConfig.Database().beginTransaction();
			mDBConfig.Database().execSQL("Update Configura Set LastActivo=0");
			mDBConfig.Database().execSQL("Update Configura Set LastActivo=Activo");
			mDBConfig.Database().execSQL("Update Configura Set Activo=0");
			mDBConfig.Database().execSQL("Update Configura Set Activo=1 Where NumRegisto="+mLastEmpresaSelected.getNumRegisto());
			mDBConfig.Database().setTransactionSuccessful();
		} catch (SQLiteException e) {
			e.printStackTrace();
			
		} catch (Exception e){
			e.printStackTrace();	
		};
		mDBConfig.Database().endTransaction();
		mDBConfig.close();

		RefreshEmpresas();
	}
	
	/**
	 * params[0] is the company's database file name. lasterror carries any failure to
	 * onPostExecute.
	 */
	private class EnviaDBTOSrv extends AsyncTask<String,String,Void>{
		
		private final ProgressDialog dialog=new ProgressDialog(frmSelEmpresa.this);
		String lasterror="";
		FileInputStream fis=null;
		@Override
		protected void onPreExecute() {
			dialog.setTitle("Exportar DB ("+mLastEmpresaSelected.getNomeEmpresa()+")");
			
			
			dialog.setMessage("Enviando Base de Dados Local");
			dialog.show();
			
			super.onPreExecute();
		}
		
		 @Override
	        protected Void doInBackground(String... params){
			 // Closes the shared company database held by MainMod before its file is copied.
			 if (MainMod.dbEmp_IsOpen()){
				 MainMod.dbEmp.close();
			 }
			 
			 String sourcename=params[0];
			 String sFile="";
			 WS_FuncoesComuns.KillFile(sourcename);
			 publishProgress("Preparando dados para enviar");
			 sFile="//data/data/"+mctx.getPackageName()+"/databases/"+sourcename;
			 // Works on a copy with the _seg suffix; decryptDB is given that copy's name, so the
			 // original file is left as it was.
			 String sFileSEG=sFile+"_seg";
			 File f=new File(sFile);
			 try {
				Funcoes.CopyFile(mctx,sFile, sFileSEG);
				FuncoesDB.decryptDB(mctx, sourcename+"_seg", MainMod.Device_ID);
		
				 
			} catch (Exception e) {
				e.printStackTrace();
				lasterror=e.getMessage();
				// Returning early leaves lasterror set, which onPostExecute shows in an alert.
				return null;
			}
			File ft=new File(sFile+"_seg");	
			try {
				 
				fis=null;
				 
				// The buffer size is the smaller of the file length and FileGet_ChunkSize.
				// Example: with a chunk size of 65536 and a 100000-byte file, reads return 65536
				// and then 34464 bytes.
				int chunk_size= (int) (ft.length() > MainMod.FileGet_ChunkSize? MainMod.FileGet_ChunkSize: ft.length());
				long TotalLength=ft.length();
				byte[] upd_buffer=new byte[chunk_size];
				
				
				long readed=0;
				long readed_total=0;
				long offset=0;
				
				fis=new FileInputStream(ft);
				
				
				
				// Sends the decrypted copy in chunks; a non-empty reply is an error message
				while((readed=fis.read(upd_buffer))!=-1){
					// position and TotalLength are longs, so the division truncates. Example:
					// position 65536 of 100000 gives 6553600/100000 = 65, shown as "65.0%".
					readed_total=fis.getChannel().position()*100;
					double percent=readed_total/TotalLength;
					publishProgress("Enviando ("+percent+"%)");
					// offset is where this chunk starts in the file. readed is sent because the
					// last chunk can be shorter than the buffer, whose tail still holds older
					// bytes.
					lasterror=WS_FuncoesComuns.SendFileChuk(sourcename,offset, readed, upd_buffer);
					offset+=readed;
					// A reply longer than one character after trimming is treated as an error
					// message and stops the upload.
					if (lasterror.trim().length()>1){
						break;
					 };
				};
				
				fis.close();
			
			} catch (Exception e) {
				lasterror=e.getMessage();
			} finally{
				// Runs on success and on failure: the stream is closed again and the _seg copy is
				// deleted.
				try {
					try { if (fis!=null) fis.close(); } catch (Exception e2) { }
					publishProgress("Concluíndo processo de envio!");
					ft.delete();	
				} catch (Exception e) {
					lasterror=e.getMessage();	
				}
				
			}
			
			 
			return null;
		 }
		 
		 
		 
		 @Override
			protected void onProgressUpdate(String... values) {
				 
				dialog.show();
				dialog.setMessage(values[0]);			
				
				super.onProgressUpdate(values);
			}
		 
		 @Override
		protected void onPostExecute(Void result) {
			 
			super.onPostExecute(result);
			
			dialog.dismiss();
			 
			// Uses the same rule as the upload loop: text longer than one character is an error.
			if (lasterror.trim().length()>1){
				Alert al=new Alert(mctx);
				al.ShowInfoAlert("ERRO", lasterror, "OK");			 
			}
		}
			
		
	}
	
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item;
		// The options menu offers only company creation; the other actions are on the list's
		// context menu.
		item=menu.add(0,mnuCriar,1,"Criar Nova Empresa");
		item.setIcon(R.drawable.data_48);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId()==mnuCriar){
			// Mode "N" with id 0 opens a new company. Editing passes "A" with the row's
			// NumRegisto. Both use FRMCONFIG so that onActivityResult reloads the list.
			Intent ifrmCriaEmpresa=frmConfig.GetBaseIntent(mctx, "N", 0);
			startActivityForResult(ifrmCriaEmpresa,MainMod.FRMCONFIG);
		};
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId()==mnuActivar){
			SetEmpresaSeleccionada();		
		}else if (item.getItemId()==mnuEditar){
			Intent ifrmEditaEmpresa=frmConfig.GetBaseIntent(mctx, "A", mLastEmpresaSelected.getNumRegisto());
			startActivityForResult(ifrmEditaEmpresa,MainMod.FRMCONFIG);
		}else if (item.getItemId()==mnuEliminar){
			Alert alt=new Alert(mctx);
			alt.Show2ButtonAlert("ELIMINAR EMPRESA","Confirma a eliminação da empresa selecionada?","Sim","Não");
			alt.setOnRetAlertListener(new Alert.RetAlertListener() {
				@Override
				public void RetAlert(Context ctx, int return_value, String fld3, String fld4, String fld5) {
					// The row is deleted only when the alert returns 1.
					if (return_value==1) EliminaEmpresa();
					
				}
			});
		}else if (item.getItemId()==mnuLimpaSettings){
			Alert alt=new Alert(mctx);
			alt.Show2ButtonAlert("Limpar Preferências","Confirma a limpeza  das preferências na empresa selecionada?","Sim","Não");
			alt.setOnRetAlertListener(new Alert.RetAlertListener() {
				@Override
				public void RetAlert(Context ctx, int return_value, String fld3, String fld4, String fld5) {
					 if (return_value==1){
						 DB_Config mDBConfig=new DB_Config(mctx,MainMod.DB_ConfigName);
						 mDBConfig.open();
						 // Deletes every row of the settings table in the config database.
						 mDBConfig.Database().execSQL("delete from settings");
						 mDBConfig.close();
					 }
					
				}
			});
		} else if (item.getItemId()==mnuExportar){
			Alert alt=new Alert(mctx);
			alt.Show2ButtonAlert("Exportar Base de Dados","Confirma a exportação da empresa selecionada?","Sim","Não");
			alt.setOnRetAlertListener(new Alert.RetAlertListener() {
				@Override
				public void RetAlert(Context ctx, int return_value, String fld3, String fld4, String fld5) {
					 if (return_value==1){
						 EnviaDBTOSrv enviadbtosrv=new EnviaDBTOSrv();
						 enviadbtosrv.execute(mLastEmpresaSelected.getFileName());
					 }
					
				}
			});
		}
		
		return super.onContextItemSelected(item);
	}
	
	/**
	 * Reads m_empresas directly, so each reload creates a new adapter after the field is replaced.
	 */
	private class EmpresaAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			
			return m_empresas.size();
		}

		@Override
		public Object getItem(int position) {
			return m_empresas.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v=convertView;
			
			// A recycled row view is reused; a new one is inflated only when convertView is null.
			if (v==null){
				 LayoutInflater vi=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				 

				if (bigscr){
					v=vi.inflate(R.layout.selempresascols_tab,null);
				}else{
					v=vi.inflate(R.layout.selempresascols,null);
				}
			}
			
			Empresa e=m_empresas.get(position);
			
			// The label is NomeEmpresa when it is non-empty; otherwise it is SQLServer and
			// SQLDatabase joined by a dot, for example "srv01.GEST".
			if (e!=null){
				StringBuilder info=new StringBuilder();
				try {
					if (e.getNomeEmpresa()!=null){
						if (e.getNomeEmpresa().length()==0){
							info.append(e.getSQLServer());
							info.append(".");
							info.append(e.getSQLDatabase());
						}else{
							info.append(e.getNomeEmpresa());	
						};
					}else{
						info.append(e.getSQLServer());
						info.append(".");
						info.append(e.getSQLDatabase());
					};
				} catch (Exception e2) {
				}
				
				TextView tpt=(TextView)v.findViewById(R.id.toptext);
				TextView bpt=(TextView)v.findViewById(R.id.bottomtext);
				
				ImageView iview=(ImageView) v.findViewById(R.id.icon);
				if (tpt!=null){tpt.setText("Empresa: "+info.toString());}
				// Active rows get the "ok" icon; the size variant follows bigscr.
				if (e.getActivo()==1){
					if (iview!=null){
						if (bigscr){
							iview.setImageResource(R.drawable.data_ok_48);	
						}else{
							iview.setImageResource(R.drawable.data_ok_64);
						}
						
					};
				}else{
					if (iview!=null){
						if (bigscr){
							iview.setImageResource(R.drawable.data_48);
						}else{
							iview.setImageResource(R.drawable.data_64);
						}
						
					
					};
				};
			};						
			return v;
			
		}
	}
	
	private class LoadEmpresasClass extends AsyncTask<Void, Void, Void>{

		ProgressDialog pgdial;
		ArrayList<Empresa> lista;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pgdial = ProgressDialog.show(mctx, "Aguarde por favor!", "Carregando Empresas...");	
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			CarregaEmpresas();
			
			return null;
		}
		
		
		@Override
		protected void onPostExecute(Void result) {
			
			
			super.onPostExecute(result);
			
			// Runs on the UI thread, so the list and adapter are swapped only there, after the
			// background read has finished.
			m_empresas=lista;
			m_adapter=new EmpresaAdapter();
			lvwEmpresas.setAdapter(m_adapter);
			pgdial.dismiss();
			
			// Opens the creation screen automatically when the first load finds no companies.
			if (m_empresas.size()==0 && mFirstSel){
				mFirstSel=false;
				Intent ifrmCriaEmpresa=frmConfig.GetBaseIntent(mctx, "N", 0);
				startActivityForResult(ifrmCriaEmpresa,MainMod.FRMCONFIG);	
			}
			
			
		}

		private void CarregaEmpresas(){
			
			DB_Config mDBConfig=new DB_Config(mctx,MainMod.DB_ConfigName);
			
			
			try {
				
			
			// Carrega todas as empresas registadas
			
			lista=new ArrayList<Empresa>();
			mDBConfig.open();
			Empresa emp;
			
			// Reads every company row. The columns are fetched by name, so their order in the
			// SELECT does not matter.
			Cursor rc=mDBConfig.Database().rawQuery("Select rowid _id,SQLServer,SQLDatabase,Activo,NomeEmpresa,NumRegisto, FileName from Configura", null);
			
		
			while(rc.moveToNext()){
				emp=new Empresa();
				emp.setSQLServer(rc.getString(rc.getColumnIndex("SQLServer")));	
				emp.setSQLDatabase(rc.getString(rc.getColumnIndex("SQLDatabase")));
				emp.setActivo(rc.getInt(rc.getColumnIndex("Activo")));
				emp.setNumRegisto(rc.getInt(rc.getColumnIndex("NumRegisto")));
				emp.setNomeEmpresa(rc.getString(rc.getColumnIndex("NomeEmpresa")));	
				emp.setFileName(rc.getString(rc.getColumnIndex("FileName")));
				lista.add(emp);
			};

			rc.close();
			
			
			mDBConfig.close();
			
			
			
		} catch (Exception e) {
		}	finally{
			// Closes the config database on every path; exceptions from the read are swallowed,
			// leaving whatever was added to lista.
			mDBConfig.close();}
		}	
	}
	
}
