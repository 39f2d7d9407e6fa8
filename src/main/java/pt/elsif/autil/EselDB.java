/*
 * Provides a selector widget: a full-width button shows the current record, and tapping it opens a
 * dialog listing key/value records, where picking one updates the button and calls the click
 * listener. Records come from one of two sources. The first is a delimited string parsed at once
 * by _setLista. The second is an SQL query that _setListaDB runs on a background task behind a
 * progress dialog, followed by the finished-load callback. The list m_recs and the selection
 * m_selected are shared by the loaders, the adapter, the item click handler and the getters.
 */
package pt.elsif.autil;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class EselDB extends LinearLayout  {			
	ProgressDialog dialog;

	/**
	 * Row layout resource for the adapter, set by PrepareDialog; each click prepares the dialog
	 * before the adapter is built, so rows never inflate with 0.
	 */
	int layout_res_base_row=0;	
	
	/**
	 * Set in Init; picks larger text sizes and a narrower dialog.
	 */
	boolean m_bigscr=false;
		
	private Button m_but;	

	/**
	 * Empty means the MainMod defaults are used at the next string load; String.split treats both
	 * as regular expressions, so characters such as | or . must be escaped.
	 */
	private String m_sepreg="",m_sepfield="";
	
	private String m_title="";
	
	/**
	 * A fraction, not a percentage; Init overwrites it with .70 or .80, so a custom width must be
	 * set after construction.
	 */
	private float m_dialogwidth=.80f; // Percentagem Janela de Seleção
	
	private onClicouListener onClicou = null;
	
	private onFinishedLoadListener onFinishedLoad = null;
	

		
	/**
	 * When true, entries read "[key] value", e.g. key "A1", value "Lisboa" gives "[A1] Lisboa".
	 */
	boolean m_show_key=false;
		
	
	public void setOnClicouListener(onClicouListener listener) {
		onClicou = listener;
	}
	
	public void setOnFinishedLoadListener(onFinishedLoadListener listener) {
		onFinishedLoad = listener;
	}
	
	/**
	 * Forwards the state to the inner button so a disabled widget cannot open the dialog.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		m_but.setEnabled(enabled);
		super.setEnabled(enabled);
	}

	/**
	 * The position indexes m_recs directly because the adapter wraps that same list; the button is
	 * updated before the listener is told.
	 */
	private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) { 		
			m_selected=m_recs.get(position);
			m_dialog.dismiss();
			ShowSelected(m_selected);
			if(thisInstance.onClicou!=null)
				thisInstance.onClicou.onClicou(m_selected);
			
		}
	};
	

	/**
	 * Lets the inner classes reach this widget's listeners.
	 */
	EselDB  thisInstance;
	Context m_ctx;

	class Record
		{
		public String key="";
		public String value="";
		}
	
	ImageButton butBack,butAZ,butFiltros,butClose;
	
	/**
	 * Both constructors run DesignView then Init; the context must be an Activity, since it is
	 * cast to one later.
	 */
	public EselDB(Context ctx) {
		super(ctx);
		m_ctx=ctx;
	    thisInstance=this;
	    DesignView();
	    Init();		
	}

	public EselDB(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);		
	    m_ctx=ctx;
	    thisInstance=this;
	    DesignView();	    
	    Init();
	 
	}
	
	/**
	 * Only inside the layout editor, shows a placeholder button labelled with the view's id and
	 * tag.
	 */
	private void DesignView() {
		if (isInEditMode()) {				
			Button but;
			but=new Button(m_ctx);					
			but.setText("Esel "+this.getId()+" "+this.getTag());													
			this.addView(but,new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		}	
	}


	public void _setDialogWidthPerc(float perc) {
		m_dialogwidth=perc;		
	}
	
	/**
	 * Used for the dialog title and the loading message, on the next open or load.
	 */
	public void _setTitle(String title,boolean show_key) {
		m_show_key=show_key;
		m_title=title;
	}
		
	
	/**
	 * Applies to the next _setLista(String) call.
	 */
	public void _setSeparadores(String sepfield,String sepreg) {
		m_sepfield=sepfield;
		m_sepreg=sepreg;
	}


	/**
	 * Example: with sepreg ";" and sepfield "#", "1#A;2#B" gives two records and shows "A". A
	 * blank list returns before clearing, so earlier records stay. Every entry must contain the
	 * field separator.
	 */
	private void setLista0(String lista) {
		if (m_sepfield.trim().length()==0) m_sepfield= MainMod.Esel_SepField;
		if (m_sepreg.trim().length()==0) m_sepreg= MainMod.Esel_SepReg;
		
		if (lista.trim().length()==0) return;
		
		String[] sl=lista.split(m_sepreg);
		
		if (m_recs!=null)
			m_recs.clear(); 
		else
			m_recs=new ArrayList<Record>();
		String[] f;
		Record r;	
		for (int i=0;i<sl.length;i++) {				
			// The -1 limit keeps trailing empty fields, so "3#" gives value "".
			f=sl[i].split(m_sepfield, -1);	
			r=new Record();
			r.key=f[0];
			r.value=f[1];		
			m_recs.add(r);
		}
		// The first record becomes the default selection.
		m_selected=m_recs.get(0);
		ShowSelected(m_selected);
		
	}
	

	public void _setLista(String lista) {
		setLista0(lista);
	}
	
	
	/**
	 * These separators stay in effect for later loads.
	 */
	public void _setLista(String lista,String sepfield,String sepreg) {
		m_sepfield=sepfield;
		m_sepreg=sepreg;
		setLista0(lista);
	}



	/**
	 * The arguments travel as one array; curkey comes back from the background step and is
	 * selected once loading ends.
	 */
	public void _setListaDB(String empresa_name, String sql, String field_key,String field_value, String curkey,String inikey, String inidesc) {
			new LoadDB(inikey, inidesc).execute(new String[] { empresa_name,sql, field_key, field_value,curkey }); // Assíncrono	
		
	}


	/**
	 * Valid only after a load or a click has set m_selected.
	 */
	public String _getChave() {		
		return m_selected.key;
	}
	
	public String _getTexto() {		
		return m_selected.value;
	}	

	/**
	 * First matching key wins; with no match the previous selection stays and the button is simply
	 * redrawn.
	 */
	public void _setChave(String key) {
		for (Record r : m_recs) {
			if (r.key.equals(key)) {
				m_selected=r;
				break;
			}			
		}
		ShowSelected(m_selected);
	}
	

	public interface onClicouListener {
        public abstract void onClicou(Record r);

         

       }
	
	public interface onFinishedLoadListener {
        public abstract void onFinishedLoad();
       }

	
	Dialog m_dialog;
	/**
	 * The single list shared by loaders, adapter and click handler; loaders clear it in place
	 * rather than replacing it.
	 */
	ArrayList<Record> m_recs=new ArrayList<Record>(); 	
	Record m_selected;

	String m_lista="";
	private void Init()
		{
		if (isInEditMode()) return;
		
		// Created once and reused for every database load.
		dialog = new ProgressDialog(m_ctx);
							
		m_bigscr=Funcoes.IsBigDisplay((Activity) m_ctx);
					
		m_but=new Button(m_ctx);			
		// Puts the drawable at the right end of the button.
		m_but.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.navigate_close_32,0);
		m_but.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));		
		m_but.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		if (m_bigscr) {
		   m_but.setTextSize(25);
	       m_dialogwidth=.70f;
		   } else {
		   m_but.setTextSize(15);
		   m_dialogwidth=.80f;
		   }
		this.addView(m_but);
					
		// Each click builds a fresh dialog and list view, then a new adapter over m_recs, so the
		// dialog always shows the current records.
		m_but.setOnClickListener(new Button.OnClickListener() { 			
			public void onClick(View v) { 				
				PrepareDialog();			 					 				
				m_adapter = new TabelaAdapter(m_ctx, m_recs);				
				m_listview.setAdapter(m_adapter);
				m_dialog.show();
	 			}
		});
							         						
		}

	
	
	LinearLayout m_layout_pagina;
	ListView m_listview;
	TabelaAdapter m_adapter;
		
	/**
	 * onPreExecute shows the progress dialog, doInBackground fills m_recs and returns the key to
	 * select, and onPostExecute applies it on the UI thread.
	 */
	private class LoadDB extends AsyncTask<String, String, String> {		
		
		String  m_inikey,m_inidesc;
		
		public LoadDB(String inikey, String inidesc) {
			super();
			m_inikey=inikey;
			m_inidesc=inidesc;			
		}
		

		@Override
	  	protected void onPreExecute() {
		dialog.setMessage("Aguarde por Favor!\nCarregando "+m_title);
		dialog.show();        
	    super.onPreExecute();
		}
		
		@Override
	  	protected void onPostExecute(String f) {
			try{						
				// A blank key selects the first record; any exception here, such as an empty list,
				// is only printed, and the progress dialog is still dismissed and the listener
				// still called.
				if  (f.trim().length()>0)
					_setChave(f);
				else {
					m_selected=m_recs.get(0);
					ShowSelected(m_selected);					
					}
			}catch (Exception e) {
		        e.printStackTrace();
		    }    				
			dialog.dismiss();
			if (thisInstance.onFinishedLoad!=null) thisInstance.onFinishedLoad.onFinishedLoad();
		super.onPostExecute(f);				
		}
	
		@Override
	  	protected void onProgressUpdate(String... p) {
			super.onProgressUpdate(p);
		}
		
		
		@Override
	 	protected String doInBackground(String... p) {
			if (m_recs!=null) 
				m_recs.clear();				
			else
				m_recs=new ArrayList<Record>();
			
			// The optional initial record is added when either part is non-blank; it sits at index
			// 0, so it is the default when no key is given.
			if  (m_inikey.trim().length()>0 || m_inidesc.trim().length()>0)
				{
				Record r=new Record();
				r.key=m_inikey;
				r.value=m_inidesc;		
				m_recs.add(r);
				}
			
		
	 		// p holds, in order: database name, SQL, key column, value column, key to select.
	 		DB_Empresa db=new DB_Empresa(m_ctx, p[0]);
	 		db.open();
	 	
	 		Cursor ctemp=db.Database().rawQuery(p[1], null);	
	 		if(ctemp!=null) 	 			
	 			{ 			
	 			 while(ctemp.moveToNext())
	 			 	{
	 				Record r=new Record();
	 				// Columns are looked up by name and read as strings.
	 				r.key=ctemp.getString(ctemp.getColumnIndex(p[2]));
	 				r.value=ctemp.getString(ctemp.getColumnIndex(p[3]));
	 				m_recs.add(r);						     
	 			 	}
	 			 ctemp.close();
	 			} 	        
		db.close();			 				 		
		return p[4]; 		
		}
	}


	private void ShowSelected(Record r) {	
		String s = m_show_key ? "[" + r.key + "] " + r.value : r.value;
		m_but.setText(s);
	}
	
	private void PrepareDialog() {			
		m_dialog = new Dialog(this.m_ctx);
	
		m_listview = new ListView(this.m_ctx);
	
	    
		m_dialog.setTitle(m_title);    
	    m_dialog.addContentView(m_listview,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
	    
	    Activity act=(Activity) m_ctx;
	    // The title view may not exist under every dialog theme, hence the null check.
	    TextView tTitle = (TextView) m_dialog.findViewById(android.R.id.title);
	    if (tTitle!=null)    	
	    	{
	       tTitle.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
	       tTitle.setTextSize(25);
	    	}
	    layout_res_base_row=R.layout.gridbase;
		    
		//  Dimensões da Janela de Selecção
		  Rect mRect = new Rect();	    										    
	  	  // Sized from the activity's decor view: 90% of its height and m_dialogwidth of its
	  	  // width, e.g. 1080x1920 at .80 gives 864x1728.
	  	  act.getWindow().getDecorView().getDrawingRect(mRect);	  	  	   	  	
	  	  WindowManager.LayoutParams mParams=m_dialog.getWindow().getAttributes();
	      mParams.height=(int) (mRect.height()*.9f);
	      mParams.width=(int) (mRect.width()*this.m_dialogwidth);	  	  
	      m_dialog.getWindow().setAttributes(mParams);
	    
	    m_listview.setOnItemClickListener(listener);	    			  
	}
	
	/**
	 * Wraps the shared record list; an item's id is its position.
	 */
	public class TabelaAdapter extends BaseAdapter {
		// -----------------------------------------------------ANDROID CLASS (BASE ADAPTER)------------------------------------------
			
			private ArrayList<Record> elements;
			private Context c;
			
			public TabelaAdapter(Context c,ArrayList<Record> elements) {
				this.elements = elements;
				this.c= c;
			}
			
			@Override
			public int getCount() {
				return elements.size();
			}

			@Override
			public Object getItem(int position) {
				return elements.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			public void Remove(int pos) 
				{			
				notifyDataSetChanged();
				}	
						
			@Override
			public View getView(int position, View convertView, ViewGroup parent)	{									
				Record rec = elements.get(position);
							
					// Reuses a recycled row when given; otherwise inflates the layout chosen in
					// PrepareDialog.
					if (convertView == null) 	{
						LayoutInflater vi = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						convertView = vi.inflate(layout_res_base_row, null);
						}
					   
			        ViewID viewid=new ViewID();
			        int id=viewid.getUniqueId();
			        // If the row has no view with this id, a TextView is created with it and
			        // appended to the row, whose root must be a LinearLayout.
			        TextView myTV= (TextView)  convertView.findViewById(id);
			        if (myTV==null) 
			        	{
		 	            myTV= new TextView(m_ctx);
		 	            myTV.setId(id);					        
									        
					    // Both branches use height 50; only the text size differs.
					    if (m_bigscr) {
					        	myTV.setHeight(50); // altura do item
					        	myTV.setTextSize(20);
					        	}
					        else{
					        	myTV.setHeight(50);
					        	myTV.setTextSize(15);
					        	}
					        ((LinearLayout) convertView).addView(myTV,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));			  			            
			        	}
					// Layout parameters and the 20-pixel left margin are reset on every call, for
					// new and recycled rows alike.
					myTV.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
					((LinearLayout.LayoutParams) myTV.getLayoutParams()).setMargins(20, 0, 0, 0);
					myTV.setGravity(Gravity.CENTER_VERTICAL);
			        	        			      	        				
					// Same text format as the button.
					String s = m_show_key ? "[" + rec.key + "] " + rec.value : rec.value;
					myTV.setText(s);
				return convertView;
			}				
		  }	


  }
