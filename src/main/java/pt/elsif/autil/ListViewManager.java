/*
 * A composite Android view that shows rows from a local SQLite database as a grid of columns, with
 * a row of header buttons, optional check boxes, selection highlighting, sorting by column and
 * page-by-page navigation. Callers add ListViewColumn definitions, set the database name and SQL,
 * then call _Load. Its background task builds Record objects and an ID-to-position map, and swaps
 * them in on the UI thread; rows can also be added, edited or removed directly. The full record
 * list mrecs and idMap, which maps each record ID to its position in mrecs, are the shared state
 * that most methods read and keep in step. The adapter draws from pagerrecs, which holds either
 * all records or only the current page, and it shares the same Record objects with mrecs, so
 * selection and check flags set through either list are seen by both.
 */
package pt.elsif.autil;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * The constructors build the view tree at once, so columns, database, SQL and paging settings are
 * set afterwards and before _Load. Most index parameters address mrecs. ClearAndSelect, the click
 * handlers and the index handed to onListClick and onListLongClick use adapter positions, which
 * are positions in pagerrecs when paging is on.
 */
public class ListViewManager extends LinearLayout {

    /**
     * Receives the adapter position and the record ID; with paging on, the ID is taken from the
     * current page's list.
     */
    public static interface onListLongClickListener { public void onListLongClick(int recordIndex, long recordID); };
    private onListLongClickListener onLongClicou = null;
 
    /**
     * Called after each row view is bound, with the row view and its adapter position, so callers
     * can restyle cells.
     */
    public static interface onCreatedRowListener { public void onCreatedRow(Context ctx, View linha, int recordIndex);};
    private onCreatedRowListener onCreatedRow = null;

    public static interface onListClickListener { public void onListClick(int recordIndex, long recordID);};
    private onListClickListener onClicou = null;

    /**
     * Receives the position in mrecs, the record ID and the new check state.
     */
    public static interface onListCheckListener { public void onListCheck(int recordIndex, long recordID, boolean isChecked);};
    private onListCheckListener onCheck = null;

    /**
     * Called at the end of each load with the number of records loaded.
     */
    public static interface onLoadFinishedListener  { public void onLoadFinished(int nRecords);};
    private onLoadFinishedListener onLoad = null;

    public static interface onLoadStartedListener  { public void onLoadStarted();};
    private onLoadStartedListener onLoadStarted = null;

    private LinearLayout loPager;
    private ImageButton butFirstPage, butPrevPage, butLastPage, butNextPage;
    private TextView txRecs;

    private Context mctx;
    private ListView lvw;
    
    /**
     * Created by _InitAdapter, _notifyAdapter or a finished load; the methods that call
     * notifyDataSetChanged on it expect one of these to have run first.
     */
    private lvwManAdapter madapter = null;

    private LinearLayout loCab, loParent;
    private HorizontalScrollView hs;

    /**
     * The full record list; its positions are the record indices used by most public methods and
     * stored in idMap.
     */
    private ArrayList<Record> mrecs = new ArrayList<ListViewManager.Record>();
    /**
     * What the adapter shows: a copy of mrecs, mrecs itself, or the records of the current page;
     * in every case its elements are the same Record objects as in mrecs.
     */
    private ArrayList<Record> pagerrecs = new ArrayList<ListViewManager.Record>();
    /**
     * Filled by the background load and then swapped in as mrecs.
     */
    private ArrayList<Record> mrecs_temp = new ArrayList<ListViewManager.Record>();
    private ArrayList<Record> pagerrecs_temp = new ArrayList<ListViewManager.Record>();

    /**
     * Maps record ID to position in mrecs. It has to be rebuilt whenever mrecs changes order or
     * length, or lookups by ID reach the wrong row; with duplicate IDs only the last position put
     * is kept.
     */
    private Hashtable<Long, Integer> idMap = new Hashtable<Long, Integer>();

    private int cabHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
    private ArrayList<ListViewColumn> columns = new ArrayList<ListViewColumn>();
    private String sqlStatement = "";
    private String dbName;
    private String[] sqlWherepars = null;
    private int rowHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
    /**
     * -1 leaves the platform text size; header buttons use textSize+1.
     */
    private int textSize = -1;
    private boolean textBold = false;
    private boolean textBoldOnSelect = false;
    private boolean checkBoxes = false;
    /**
     * Each new Record copies textcolor and backcolor when it is created, so later changes to these
     * affect only records created afterwards.
     */
    private int cabbackcolor = Color.LTGRAY, cabtextcolor = Color.BLACK, backcolor = Color.BLACK, textcolor = Color.WHITE;
    private boolean hideselection = false;
    private Bitmap imgChecked = null, imgUnchecked = null;
    LoadListView at_loadlvw;
    /**
     * Column read as the record ID during a load; when it is empty or missing from the query, IDs
     * come from the clock instead.
     */
    private String fieldForRecordID = "NumRegisto";
    /**
     * -1 in both selection fields means no selection.
     */
    private int selectedRecordIndex = -1;
    private long selectedRecordID = -1;
    
    private boolean pager = false;
    /**
     * Page numbers start at 1; recsperpage is used as a divisor in the page arithmetic, so it has
     * to be set to a positive count before paging is used.
     */
    private int recsperpage = -1, TotalPages = 1, CurrentPage = 1;
    private Bitmap imgFirstPage = null, imgFirstPage_gr = null;
    private Bitmap imgPrevPage = null, imgPrevPage_gr = null;
    private Bitmap imgNexPage = null, imgNextPage_gr = null;
    private Bitmap imgLastPage = null, imgLastPage_gr = null;
    
    /**
     * Remembers the last choice made from the check-all header button.
     */
    private String mLastKeyAlert = "";
    
    /**
     * sorted only enables sorting by header click; CompareRecValue sorts descending for any order
     * other than lvwSort_Ascending, and header clicks switch between 0 and 1.
     */
    private boolean sorted = false;
    private String sortkey = "";
    private int sortorder = 0;
    public static int lvwSort_Ascending = 0;
    public static int lvwSort_Descending = -1;

    /**
     * When true, rows start with a transparent background and getView paints the selection colours
     * itself; when false, getView leaves cell colours alone.
     */
    private boolean m_permanentselector = true;

    /**
     * Constructor for creating the view in code.
     */
    public ListViewManager(Context context) {
        super(context);
        mctx = context;
        Init();
    }

    /**
     * Constructor used when the view is inflated from a layout.
     */
    public ListViewManager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mctx = context;
        Init();
    }
    
    /**
     * index is the adapter position; ClearAndSelect fires onListClick and marks the record, and
     * the redraw moves the highlight.
     */
    private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View convertView, int index, long arg3) {
			ClearAndSelect(index);
            madapter.notifyDataSetChanged();
		}
	};

	private AdapterView.OnItemLongClickListener onItemLongClick = new AdapterView.OnItemLongClickListener() {
		
		public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
				int index, long id) {

            if (onLongClicou !=null) {
                // With paging the position belongs to the page list, so the ID comes from there;
                // otherwise it is read from mrecs, with 1 coming back for a position out of range.
                long recid = (pager && index >= 0 && index < pagerrecs.size()) ? pagerrecs.get(index).recordID : _getRecIdFromIndex(index);
          	    onLongClicou.onListLongClick(index, recid);
            }
            // Returning false leaves the long press unconsumed by this listener.
            return false;
		}
	};

    public void setOnLongListClickListener(onListLongClickListener e) {onLongClicou=e;}
    public void setOnCreatedRowListener(onCreatedRowListener e) {onCreatedRow = e;}
    public void setOnListClickListener(onListClickListener e) {onClicou=e;}
    public void setOnCheckListener(onListCheckListener e) {onCheck=e;}
    public void setOnLoadFinishedListener(onLoadFinishedListener e) {onLoad=e;}
    public void setOnLoadStartedListener(onLoadStartedListener e) {onLoadStarted=e;}
    public void _Sort() {}

    /**
     * Scans every record and every column whose fieldName equals FieldName exactly, and compares
     * the cell text trimmed and in lower case, so "abc " matches "ABC". Returns the first matching
     * position in mrecs, or -1 when none matches.
     */
    public int _FindRecords(String FieldName, String Value) {
    	int result = -1;
    	String recValue;
    	int colidx = 0;
    	for (int i=0; i<mrecs.size();i++) {
    		for (int j=0;j<columns.size();j++) {
    			if (columns.get(j).fieldName.equals(FieldName)) {
    				colidx = j;
    				// The column index j doubles as the index into lFields, since each record
    				// holds one Field per column in column order.
    				recValue = mrecs.get(i).lFields.get(colidx).StringValue;
    				if (Value.toLowerCase().trim().equals(recValue.toLowerCase().trim())) {
    					return i;
    				}
    			}
    		}
    	}
    	return result;
    }
    
    /**
     * Creates the adapter only once and attaches it to the ListView.
     */
    public void _InitAdapter() {
        if (madapter==null) madapter = new lvwManAdapter();
        lvw.setAdapter(madapter);
    }

    public void _notifyAdapter(){
    	// Replaces pagerrecs with a shallow copy of the whole list, whether or not paging is on,
    	// so the adapter shows every record.
    	pagerrecs = (ArrayList<Record>) mrecs.clone();
    	 if (madapter==null) madapter = new lvwManAdapter();
         lvw.setAdapter(madapter);
         madapter.notifyDataSetChanged();
    }
    
    /**
     * Re-reads one record's cells from the database by its ID. The filter always uses the
     * NumRegisto column; useSQLWhere is true when sqlStatement already has a WHERE clause, so
     * "select * from T where A=1" becomes "select * from T where A=1 and NumRegisto=42". Each cell
     * is written through _setColumnValue with notify, so the adapter is told once per column.
     */
    public void _update1RecordFromDataSource(int index, boolean useSQLWhere) {

        long recid = _getRecIdFromIndex(index);
        String sqlRecord = "";
        DB_Config db1 = null;
        DB_Empresa db2 = null;
        DB_Transf db3 = null;
        Cursor c;

        if (useSQLWhere) {
            sqlRecord = this.sqlStatement + " and NumRegisto="+ recid;
        } else {
            sqlRecord = this.sqlStatement + " Where NumRegisto="+ recid;
        }
        // Any dbName other than the two named databases is opened as a DB_Transf file with that
        // name, and the same test below chooses which one to close.
        if (dbName.toLowerCase().equals(MainMod.DB_ConfigName.toLowerCase())) {
            db1 = new DB_Config(mctx, MainMod.DB_ConfigName);
            db1.open();
            c = db1.Database().rawQuery(sqlRecord, sqlWherepars);
        } else if (dbName.toLowerCase().equals(MainMod.DB_EmpresaName.toLowerCase())) {
            db2 = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
            db2.open();
            c = db2.Database().rawQuery(sqlRecord, sqlWherepars);
        } else {
            db3 = new DB_Transf(mctx, dbName);
            db3.open();
            c = db3.Database().rawQuery(sqlRecord, sqlWherepars);
        }

        if (c != null) {
            // When the query returns no row, the record keeps its current values.
            if (c.moveToFirst()) {
                for (int i = 0; i < this.columns.size(); i++) {
                    ListViewColumn col = columns.get(i);
                    // Only formats 0 to 4 are re-read here; the cursor method matches the Field
                    // slot each format is stored in.
                    if (col.fieldFormat == 0 || col.fieldFormat == 3||col.fieldFormat == 1 ) {
                        _setColumnValue(index, this.columns.get(i).fieldName, c.getString(c.getColumnIndex(col.fieldName)));
                    } else if (col.fieldFormat == 2) {
                        _setColumnValue(index, this.columns.get(i).fieldName, c.getDouble(c.getColumnIndex(col.fieldName)));
                    } else if (col.fieldFormat == 4) {
                        _setColumnValue(index, this.columns.get(i).fieldName, c.getInt(c.getColumnIndex(col.fieldName)));
                    }
                }
            }
            c.close();
        }

        if (dbName.toLowerCase().equals(MainMod.DB_ConfigName.toLowerCase())) {db1.close();}
        else if (dbName.toLowerCase().equals(MainMod.DB_EmpresaName.toLowerCase())) {db2.close();}
        else {db3.close();}

    }

    /**
     * Joins the Campo text of checked records with Separador, skipping any value found as a
     * substring of NaoPode, and ends with one more separator when anything was added. Checked
     * values "A" and "B" with ";" give "A;B;"; no checked records give "".
     */
    public String _getListaFromCheckedRecords(String Campo, String Separador, String NaoPode) {

        StringBuilder lista = new StringBuilder();

        for (int i=0;i<mrecs.size();i++) {
            if (_getItemChecked(i)) {
                // The test is a substring search, so a value is skipped if it occurs anywhere
                // inside NaoPode.
                if (!NaoPode.contains(_getStringColumnValue(i, Campo))) {
                    if (lista.length() > 0) {lista.append(Separador);}
                    lista.append(_getStringColumnValue(i, Campo));
                }
            }
        }
        if (lista.length() > 0) {lista.append(Separador);}
        return lista.toString();
    }

    /**
     * Marks as checked each record whose campo text occurs anywhere in lista; this is a plain
     * substring search, so a value "1" is found inside "12;". It never clears a check and does not
     * redraw the list.
     */
    public void _checkRecordsFromLista(String lista, String separador, String campo) {

        for (int i=0;i<mrecs.size();i++) {
            for (int y=0;y<this.columns.size();y++) {
                ListViewColumn col = columns.get(y);
                if (col.fieldName.equals(campo)) {
                    if (lista.contains(mrecs.get(i).lFields.get(y).StringValue)) _setItemChecked(i, true);
                }
            }
        }
    }

    public void _setHeightBasedOnNumRecords() {Funcoes.void_setListViewHeightBasedOnChildren(lvw);}

    /**
     * getView reads this flag on every bind, so a change shows once rows are redrawn.
     */
    public void _setPermanentSelector(boolean flag) {
        m_permanentselector = flag;
    }

    public int _getCabHeight() {return cabHeight;}
    public void _setCabHeight(int value) {cabHeight = value;}

    public String _getDbName() {return this.dbName;}
    public void _setDbName(String value) {this.dbName = value;}

    public String _getSQLStatement() {return this.sqlStatement;}
    public void _setSQLStatement(String value) {this.sqlStatement = value;}

    public void _setSQLWherePars(String[] value) {this.sqlWherepars = value;}
    public String[] _getSQLWherePars() {return this.sqlWherepars;}

    public int _getRowHeight() {return rowHeight;}
    public void _setRowHeight(int value) {rowHeight = value;}

    public int _getTextSize() {return textSize;}
    public void _setTextSize(int value) {textSize = value;}

    public boolean _getTextBold() {return textBold;}
    public void _setTextBold(boolean flag) {textBold = flag;}

    public boolean _getTextBoldOnSelect() {return textBoldOnSelect;}
    public void _setTextBoldOnSelect(boolean flag) {textBoldOnSelect = flag;}

    public boolean _getCheckBoxes() {return checkBoxes;}
    /**
     * Loads the default check and uncheck images if none were given, since their width sizes both
     * the header cell and each row's check box.
     */
    public void _setCheckBoxes(boolean value) {

        if (imgChecked == null) {
            imgChecked = BitmapFactory.decodeResource(mctx.getResources(),
                R.drawable.checkbox_48);
        }
        if (imgUnchecked == null) {
            imgUnchecked = BitmapFactory.decodeResource(mctx.getResources(),
                R.drawable.checkbox_unchecked_48);
        }

        // Only switching from off to on rebuilds the header: all header views are removed, the
        // select button goes first so it lines up with the check box that getView places first in
        // each row, and every column label is then added again after it.
        if ((!checkBoxes) && (value)) {
            loCab.removeAllViews();
            ListViewColumn col = new ListViewColumn();
            col.fieldWidth = imgChecked.getWidth();
            col.fieldCaption = " ";
            Button but = new Button(mctx);
            but.setPadding(0,0,0,0);
            but.setBackgroundColor(cabbackcolor);
            but.setTextColor(cabtextcolor);
            but.setTextSize(textSize+1);
            but.setTypeface(Typeface.DEFAULT_BOLD);
            // The width is the check image width taken as dp, the same width getView gives the row
            // check box.
            loCab.addView(but, new LinearLayout.LayoutParams(convertToDIP(imgChecked.getWidth()), android.widget.LinearLayout.LayoutParams.MATCH_PARENT));
            but.setText("S");
            but.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // With no records there is nothing to check or uncheck.
                    if (mrecs.size()==0) return;
                    Alert a = new Alert(mctx);
                    a.setOnRetAlertListener(new Alert.RetAlertListener(){

                        public void RetAlert(Context ctx, int keyCode,
                                String skeyCode, String resposta,
                                String dados) {
                            // Only Button1 acts: key "1" inverts every check, "2" checks all and
                            // "3" clears all, and the key is kept in mLastKeyAlert.
                            if (keyCode == Alert.Button1) {
                                mLastKeyAlert = skeyCode;
                                if (skeyCode.equals("1")) {_checkInverte();}
                                else if (skeyCode.equals("2")) {_checkTodos(true);}
                                else if (skeyCode.equals("3")){_checkTodos(false);}
                            }
                        }
                    });
                    // With no earlier choice, "1" (invert) becomes the remembered key.
                    if (mLastKeyAlert.equals("")) mLastKeyAlert = "1";
                }
            });

            for (int i=0;i<columns.size();i++) {
                AddLabelToCab(columns.get(i));
            }
        }
        // The flag is set after the rebuild so the test above still sees the old value.
        checkBoxes = value;
    }

    public Bitmap _getImgChecked() {return imgChecked;}
    public void _setImgChecked(Bitmap b) {imgChecked = b;}

    public Bitmap _getImgUnchecked() {return imgUnchecked;}
    public void _setImgUnchecked(Bitmap b) {imgUnchecked = b;}

    public int _getCabBackColor() {return cabbackcolor;}
    public void _setCabBackColor(int c) {cabbackcolor = c;}

    public int _getCabTextColor() {return cabtextcolor;}
    public void _setCabTextColor(int c) {cabtextcolor = c;}

    public int _getBackColor() {return backcolor;}
    public void _setBackColor(int c) {backcolor = c;}

    public int _getTextColor() {return textcolor;}
    public void _setTextcolor(int c) {textcolor = c;}

    public boolean _getHideSelection() {return hideselection;}
    public void _setHideSelection(boolean f) {hideselection = f;}

    public ListView _getListView() {return lvw;}

    public String _getFieldForRecordID(){return fieldForRecordID;}
    public void _setFieldForRecordID(String f) {fieldForRecordID = f;}

    public int _getSelectedRecordIndex() {return selectedRecordIndex;}
    /**
     * Clears the old record's selection flag, then stores i and that record's ID; it neither
     * redraws nor scrolls, and i must be a valid position in mrecs or get throws.
     */
    public void _setSelectedRecordIndex(int i) {

        if (selectedRecordIndex != -1) {
            mrecs.get(selectedRecordIndex).isSelectedItem = false;
        }

        selectedRecordIndex = i;
        selectedRecordID = mrecs.get(i).recordID;

    }

    public long _getSelectedRecordID() {return selectedRecordID;}
    /**
     * Acts only when a record is already selected; the new ID is turned into its position in mrecs
     * through idMap and passed to _setSelectedRecordIndex.
     */
    public void _setSelectedRecordID(long recid) {

        int idx;

        if (selectedRecordID != -1) {
            idx = idMap.get(recid);
            mrecs.get(selectedRecordIndex).isSelectedItem = false;
            _setSelectedRecordIndex(idx);
        }
    }

    /**
     * Selects by adapter position, fires onListClick, then scrolls the row near the top.
     */
    public void _setSelectedItemIndex(int index) {
        ClearAndSelect(index);
        moveToSelectedItem();
    }
    
    /**
     * With runEvent false the row is selected without calling onListClick.
     */
    public void _setSelectedItemIndex(int index, boolean runEvent) {
        ClearAndSelect(index, runEvent);
        moveToSelectedItem();
    }

    /**
     * An unknown ID maps to -1, which clears every selection flag and leaves the stored selection
     * fields as they were.
     */
    public void _setSelectedItemId(long recid) {
        int index = this.getPositionFromID(recid);
        ClearAndSelect(index);
        moveToSelectedItem();
    }

    public boolean _getPager() {return pager;}
    /**
     * Each call with true builds the pager bar and the page list; pages are numbered during loads,
     * so this is set before _Load.
     */
    public void _setPager(boolean flag) {pager = flag;PreparePager();}

    public int _getRecsPerPage() {return recsperpage;}
    public void _setRecsPerPage(int value) {recsperpage = value;}

    public Bitmap _getImgFirstPage() {return imgFirstPage;}
    /**
     * Each image setter also keeps a grey-scale copy that enablePagerButtons shows while the
     * button is disabled.
     */
    public void _setImgFirstPage(Bitmap bmp) {imgFirstPage = bmp;imgFirstPage_gr = Funcoes.bitmap_getGrayScaleBitmap(bmp);}

    public Bitmap _getImgPrevPage() {return imgPrevPage;}
    public void _setImgPrevPage(Bitmap bmp) {imgPrevPage = bmp;imgPrevPage_gr = Funcoes.bitmap_getGrayScaleBitmap(bmp);}

    public Bitmap _getImgNexPage() {return imgNexPage;}
    public void _setImgNexPage(Bitmap bmp) {imgNexPage = bmp;imgNextPage_gr = Funcoes.bitmap_getGrayScaleBitmap(bmp);}

    public Bitmap _getImgLasPage() {return imgLastPage;}
    public void _setImgLasPage(Bitmap bmp) {imgLastPage = bmp;imgLastPage_gr = Funcoes.bitmap_getGrayScaleBitmap(bmp);}

    public boolean _getSorted() {return sorted;}
    public void _setSorted(boolean f) {sorted = f;}

    public String _getSortkey() {return sortkey;}
    public void _setSortkey(String s) {sortkey = s;}

    public int _getSortOrder() {return sortorder;}
    public void _setSortOrder(int i) {sortorder = i;}

    public int _getRecordCount() {return mrecs.size();}

    /**
     * Counts checks over all records, not only the current page.
     */
    public int _getCheckedCount() {
        int result = 0;
        for (int i=0;i<mrecs.size();i++) {
            if (mrecs.get(i).isItemChecked) result++;
        }
        return result;
    }

    public Object _getRecordTag(int idx) {
        return mrecs.get(idx).tag;
    }

    public void _setTag(Object obj, int idx) {
        mrecs.get(idx).tag = obj;
    }

    /**
     * Column order is the index into each Record's lFields, so columns are added before any record
     * exists; records created earlier have no Field for the new column.
     */
    public void _addColumn(ListViewColumn col) {
        columns.add(col);
        AddLabelToCab(col);
    }

    /**
     * A call while a load is still running is ignored; an AsyncTask instance runs only once, so
     * each load needs a new task.
     */
    public void _Load() {
            if (at_loadlvw !=null) if (at_loadlvw.getStatus() == AsyncTask.Status.RUNNING) return;
            at_loadlvw = new LoadListView();
            at_loadlvw.execute();
    }

    /**
     * Creates a record (ID 0 takes the current time in milliseconds) and appends it when index is
     * -1, otherwise inserts it at index. With paging, pages are renumbered and the current page
     * rebuilt. Returns the record's position in mrecs.
     */
    public int _addItem(long recordID, int index, boolean notify) {

        Record rec = CreateNewRecord(recordID);

        if (index == -1) {
            // When appending, index becomes the new record's position, size-1: 3 records give
            // size 4 and position 3. That position is stored in idMap and returned.
            mrecs.add(rec);index = mrecs.size()-1;
            idMap.put(rec.recordID, index);
        } else {
            mrecs.add(index, rec);
            // Inserting shifts every later position, so the whole map is rebuilt rather than
            // updated.
            ReindexMap();
        }

        if (pager) {
            setPages();
            BuildPagerRecs();
            enablePagerButtons();setPagerText();
        }
        if (notify){

            if(!pager){
            	// Without paging pagerrecs becomes mrecs itself, so later additions show without a
            	// copy until the next clone or rebuild.
            	pagerrecs = mrecs;
            }
            // The adapter has to exist before a call with notify true.
            madapter.notifyDataSetChanged();}
        return index;
    }

    /**
     * Shorthand forms: a record ID of 0 means a clock-based ID and an index of -1 means append.
     */
    public int _addItem() {return _addItem(0, -1, true);}
    public int _addItem(boolean notify) {return _addItem(0, -1, notify);}
    public int _addItemWithId(long recordID) {return _addItem(recordID, -1, true);}
    public int _addItem(long recordID, int index) {return _addItem(recordID, index, true);}
    public int _addItemWidthPosition(int index) {return _addItem(0, index, true);}

    public void _setColumnValue(int recordIndex, String FieldName, Object newValue) {_setColumnValue0(recordIndex, FieldName, newValue, true);}
    public void _setColumnValue(int recordIndex, String FieldName, Object newValue,boolean notify) {_setColumnValue0(recordIndex, FieldName, newValue, notify);}
    private void _setColumnValue0(int recordIndex, String FieldName, Object newValue, boolean notify) {

        // getColIndex returns columns.size() when no column matches, so the check below leaves
        // unknown field names without effect.
        int colIndex = this.getColIndex(FieldName);

        if (colIndex < columns.size()) {

            try {
                // The runtime type of newValue picks the slot: an Integer written to a format 2
                // column lands in IntValue while getView shows DoubleValue, so the value's type
                // has to match the column format. Types other than the four below are ignored.
                if (newValue instanceof String) {
                    mrecs.get(recordIndex).lFields.get(colIndex).StringValue = (String)newValue;
                } else if (newValue instanceof Double) {
                    mrecs.get(recordIndex).lFields.get(colIndex).DoubleValue = ((Double)newValue).doubleValue();
                } else if (newValue instanceof Integer) {
                    mrecs.get(recordIndex).lFields.get(colIndex).IntValue = ((Integer)newValue).intValue();
                } else if (newValue instanceof Long) {
                    mrecs.get(recordIndex).lFields.get(colIndex).LongValue = ((Long)newValue).longValue();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            if (notify){madapter.notifyDataSetChanged();}

        }

    }
    
    /**
     * Marks a single cell bold; getView applies it on the next redraw, since this method does not
     * notify.
     */
    public void _setBold(int recordIndex, String FieldName, boolean value) {

        int colIndex = this.getColIndex(FieldName);

        if (colIndex < columns.size()) {

            try {
                    mrecs.get(recordIndex).lFields.get(colIndex).Bold = value;
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
    
    /**
     * An unknown ID gives position -1, and the resulting error is caught inside _setColumnValue0.
     */
    public void _setColumnValueByRecId(long recordID, String FieldName, Object newValue) {
        int idx;

        try {
            idx = this.getPositionFromID(recordID);
            _setColumnValue(idx, FieldName, newValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false when the index is out of range.
     */
    public boolean _getItemChecked(int recordIndex) {
        try {
            return mrecs.get(recordIndex).isItemChecked;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    
    /**
     * Returns 0 when the index is out of range, as does the back colour getter below.
     */
    public int _getItemForeColor(int recordIndex) {
        try {
            return mrecs.get(recordIndex).Forecolor;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }
    
    public int _getItemBackColor(int recordIndex) {
        try {
            return mrecs.get(recordIndex).Backcolor;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }
    public boolean _getItemCheckedByRecId(long recordID, String FieldName) {
        return _getItemChecked(this.getPositionFromID(recordID));
    }

    /**
     * Sets the flag without firing onCheck; neither form redraws the list.
     */
    public void _setItemChecked(int recordIndex, boolean value) {_setItemChecked0(recordIndex, value, false);}
    /**
     * With event true, onCheck receives the index, the record ID and the new state.
     */
    public void _setItemChecked(int recordIndex, boolean value, boolean event) {_setItemChecked0(recordIndex, value, event);}
    private void _setItemChecked0(int recordIndex, boolean value, boolean event) {

        try {
            mrecs.get(recordIndex).isItemChecked = value;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        if (event)
            if (onCheck != null) onCheck.onListCheck(recordIndex, _getRecIdFromIndex(recordIndex), value);
    }
    
    /**
     * getView reads these per-record colours when the row is next drawn.
     */
    public void _setItemForeColor(int value,int recordIndex) {
        try {
            mrecs.get(recordIndex).Forecolor = value;
        } catch (Exception e) {e.printStackTrace();return;}
    }
    
    public void _setItemBackColor(int value,int recordIndex) {
        try {
            mrecs.get(recordIndex).Backcolor = value;
        } catch (Exception e) {e.printStackTrace();return;}
    }
    public void _setItemCheckedByRecId(long recordID, boolean value) {
        _setItemChecked(this.getPositionFromID(recordID), value);
    }

    /**
     * Reads from the selected record; with no selection the index is -1 and the result is null.
     */
    public String _getStringColumnValue(String FieldName) {
        return _getStringColumnValue(_getSelectedRecordIndex(), FieldName);
    }

    /**
     * Returns null when the index is out of range or the field name is unknown, since lFields.get
     * then fails on index columns.size().
     */
    public String _getStringColumnValue(int recordIndex, String FieldName) {
        try {
            return mrecs.get(recordIndex).lFields.get(getColIndex(FieldName)).StringValue;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public String _getStringColumnValueByRecId(long recordID, String FieldName) {
        return _getStringColumnValue(this.getPositionFromID(recordID), FieldName);
    }

    public int _getIntColumnValue(String FieldName) {
        return _getIntColumnValue(_getSelectedRecordIndex(), FieldName);
    }
    
    public int _getIntColumnValue(int recordIndex, String FieldName) {
        try {
            return mrecs.get(recordIndex).lFields.get(getColIndex(FieldName)).IntValue;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Integer.MIN_VALUE marks a failed read.
        return Integer.MIN_VALUE;
    }
    
    public long _getLongColumnValue(int recordIndex, String FieldName) {
        try {
            return mrecs.get(recordIndex).lFields.get(getColIndex(FieldName)).LongValue;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Long.MIN_VALUE marks a failed read.
        return Long.MIN_VALUE;
    }

    public double _getDoubleColumnValueByRecId(long recordID, String FieldName) {
        return _getDoubleColumnValue(this.getPositionFromID(recordID), FieldName);
    }

    public double _getDoubleColumnValue(String FieldName) {
        return _getDoubleColumnValue(_getSelectedRecordIndex(), FieldName);
    }
    
    public double _getDoubleColumnValue(int recordIndex, String FieldName) {
        try {
            return mrecs.get(recordIndex).lFields.get(getColIndex(FieldName)).DoubleValue;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Double.MIN_VALUE is the smallest positive double, so a failed read returns a tiny
        // positive number rather than a negative one.
        return Double.MIN_VALUE;
    }

    public int _getIntColumnValueByRecId(long recordID, String FieldName) {
        return _getIntColumnValue(this.getPositionFromID(recordID), FieldName);
    }
    
    public long _getLongColumnValueByRecId(long recordID, String FieldName) {
        return _getLongColumnValue(this.getPositionFromID(recordID), FieldName);
    }

    public int _getIndexFromRecId(long recordID) {
        return this.getPositionFromID(recordID);
    }

    /**
     * Returns 1 when the index is out of range, so a failure looks the same as a record whose ID
     * is 1.
     */
    public long _getRecIdFromIndex(int index) {
        try {
            return mrecs.get(index).recordID;
        } catch (Exception e) {
            return 1;
        }
    }

    public void _clearRecordByID(long recid) {
        try {
            // An unknown ID makes idMap.get return null, the unboxing throws and the catch removes
            // nothing.
            _clearRecords(idMap.get(recid));
        } catch (Exception e) {}
    }
    /**
     * The single-index form removes just that record, since the range below is inclusive at both
     * ends.
     */
    public void _clearRecords() {_clearRecords(0, mrecs.size(), true);}
    public void _clearRecords(int idx) {_clearRecords(idx, idx, true);}
    public void _clearRecords(int idx, int idx2) {_clearRecords(idx, idx2, true);}
    public void _clearRecords(int idx, int idx2, boolean notifyAdapter) {

        // A request for the whole list clears both lists and the map directly; the stored
        // selection fields and page counts are left as they were.
        if ((idx == 0) && (idx2 == mrecs.size())) {
            mrecs.clear();
            pagerrecs.clear();
            idMap.clear();
        } else {

            // Removing from the highest position down keeps lower positions from shifting before
            // they are removed: _clearRecords(1, 3) removes 3, 2, then 1. A position equal to the
            // list size throws and is printed.
            for (int i=idx2;i>=idx;i--) {
                try {
                    mrecs.remove(i);
                } catch (Exception e) {e.printStackTrace();}
            }
            // Positions after the removed range have moved, so the map is rebuilt from scratch.
            ReindexMap();
            if (pager) {
                setPages();
                BuildPagerRecs();
                enablePagerButtons();setPagerText();
            }

            // The selected record is found again by ID because its position may have changed;
            // ClearAndSelect also fires onListClick here.
            if (idMap.containsKey(selectedRecordID)) {
                ClearAndSelect(idMap.get(selectedRecordID));
            } else {
                ClearAndSelect(-1);
            }
        }
        if (notifyAdapter && madapter!=null) {madapter.notifyDataSetChanged();}
    }

    /**
     * FieldName must match a column: otherwise getColIndex returns columns.size() and the
     * comparator's constructor fails on columns.get. Collections.sort is stable, so records with
     * equal keys keep their relative order.
     */
    public void _Sort(String FieldName, int Order) {
        sorted = true;
        sortkey = FieldName;
        sortorder = Order;

        int colIdx = getColIndex(FieldName);
        Collections.sort(mrecs, new CompareRecValue(sortorder,  colIdx));
        ReindexMap();
        
        // Without paging, pagerrecs becomes a shallow copy of the sorted list, so every record
        // shows in the new order; with paging, pages are renumbered and the current page rebuilt.
        if (pager) {
            setPages();
            BuildPagerRecs();
        } else {
            pagerrecs = (ArrayList<Record>) mrecs.clone();
        }
        
        try {
            // If the selected ID is no longer in the map, unboxing null throws and the stored
            // index keeps its old value.
            selectedRecordIndex = idMap.get(selectedRecordID);
        } catch (Exception e) {e.printStackTrace();}
        madapter.notifyDataSetChanged();
        // Needs the adapter to exist, as notifyDataSetChanged runs on it just above.
        ensureVisible(selectedRecordIndex);
    }

    /**
     * Scrolls only for positions from 2 up to the item count less 1. A row above the first visible
     * one is put at the top; a row at or past the last visible one moves into view: with first 5
     * and last 12, vis is 7 and position 15 calls setSelection(9).
     */
    public void ensureVisible(int index) {
        if (lvw==null) return;
        if ((index > 1) && (index < lvw.getCount())) {
            int first = lvw.getFirstVisiblePosition();
            int last = lvw.getLastVisiblePosition();
            int vis = (last-first);
            if (index < first) lvw.setSelection(index);
            else if (index >=last) lvw.setSelection(index+1-vis);
        }
    }

    /**
     * Scrolls to the top, then places the selected row rowHeight/3 pixels below the top edge; with
     * the default WRAP_CONTENT (-2) the offset is 0.
     */
    private void moveToSelectedItem() {

        lvw.setSelection(0);
        lvw.setSelectionFromTop(selectedRecordIndex, rowHeight / 3);

    }

    /**
     * Case-insensitive match on trimmed names; returns columns.size() when nothing matches, so
     * with 3 columns an unknown name gives 3, which callers test against the column count.
     */
    private int getColIndex(String fName) {

        int idx = 0;
        String fieldName = fName.toLowerCase().trim();

        while (idx < columns.size()) {
            if (columns.get(idx).fieldName.trim().toLowerCase().equals(fieldName)) {
                break;
            }
            idx++;
        }

        return idx;
    }

    /**
     * -1 for an unknown ID: idMap.get returns null and the unboxing throws.
     */
    private int getPositionFromID(long recordID) {
        try {
            return idMap.get(recordID);
        } catch (Exception e) {
            return -1;
        }
    }

	/**
	 * Adds one empty Field per existing column, so each lFields index lines up with the column at
	 * the same index.
	 */
	private Record CreateNewRecord(long recordID) {

		Record rec = new Record();

		if (recordID == 0) {
			GregorianCalendar gc = new GregorianCalendar();
			rec.recordID = gc.getTimeInMillis();
		} else {
			rec.recordID = recordID;
		}

		for (int i = 0; i < columns.size(); i++) {
			Field f = new Field();
			rec.lFields.add(f);
		}

		return rec;

	}

    /**
     * Builds a vertical stack: the pager bar, then a horizontal scroll view holding the header row
     * above the ListView, so wide header and rows scroll sideways together.
     */
    private void Init() {

        this.setOrientation(LinearLayout.VERTICAL);

        loPager = new LinearLayout(mctx);
        loPager.setOrientation(LinearLayout.HORIZONTAL);
        addView(loPager, new LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));

        hs = new HorizontalScrollView(mctx);
        // Fill viewport stretches the content to the scroll view's width when the columns are
        // narrower than the screen.
        hs.setFillViewport(true);
        addView(hs, new LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.MATCH_PARENT));

        loParent = new LinearLayout(mctx);
        loParent.setOrientation(LinearLayout.VERTICAL);
        hs.addView(loParent, new LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.MATCH_PARENT));

        loCab = new LinearLayout(mctx);
        loCab.setOrientation(LinearLayout.HORIZONTAL);
        loParent.addView(loCab, new LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));

        lvw = new ListView(mctx);
        loParent.addView(lvw, new LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.MATCH_PARENT));

        // Only the layout editor preview gets two sample columns.
        if (this.isInEditMode()) {

            _addColumn(new ListViewColumn("1", "Coluna Exemplo 1", 200, 0, 0, "", 0));
            _addColumn(new ListViewColumn("1", "Coluna Exemplo 1", 3000, 0, 0, "", 0));
        }

        lvw.setOnItemClickListener(onItemClick);

        lvw.setOnItemLongClickListener(onItemLongClick);
        
        // pager is still false during construction, so the page list is built from the still-empty
        // mrecs.
        if(pager){
        	pagerrecs = mrecs;
        }else{
        	BuildPagerRecs();
        }
   
    }

    /**
     * One cell: every typed slot exists, and the column's fieldFormat decides which slot is read
     * and written.
     */
    private class Field {
    	public boolean Bold=false;
        public String StringValue = "";
        public double DoubleValue = 0;
        public int IntValue = 0;
        public long LongValue = 0;
    }
    
    /**
     * One row. pageNumber is set by a load or by setPages and decides which page the row appears
     * on.
     */
    private class Record {
        public Object tag;
        public ArrayList<Field> lFields = new ArrayList<Field>();
        public long recordID = 0;
        public boolean isSelectedItem = false;
        public boolean isItemChecked = false;
        public int pageNumber = 0;
        public int Forecolor = textcolor;
        public int Backcolor = backcolor;
    }

    /**
     * Inverts every record's check, not only those on the current page; the page list is rebuilt
     * and the list redrawn, which needs the adapter.
     */
    public void _checkInverte() {

        Iterator<Record> itr = mrecs.iterator();
        Record rec;
        while (itr.hasNext()) {
            rec = itr.next();
            rec.isItemChecked = !rec.isItemChecked;
        }
        if (pager) BuildPagerRecs();
        madapter.notifyDataSetChanged();
    }

    /**
     * Sets every record's check to value and redraws in the same way as _checkInverte.
     */
    public void _checkTodos(boolean value) {
        Iterator<Record> itr = mrecs.iterator();
        Record rec;
        while (itr.hasNext()) {
            rec = itr.next();
            rec.isItemChecked = value;
        }
        if (pager) BuildPagerRecs();
        madapter.notifyDataSetChanged();
    }

	private void ClearAndSelect(int index) {
		ClearAndSelect0(index, true);
	}
	
	private void ClearAndSelect(int index,boolean runEvent) {
		ClearAndSelect0(index, runEvent);
	}
	
    /**
     * Clears every selection flag, fires onListClick, then marks the new row. The listener runs
     * before the selection fields change, so reading _getSelectedRecordIndex inside it gives the
     * previous selection. A negative index only clears the flags; with paging, index is a page
     * position turned into an mrecs position through the record ID.
     */
    private void ClearAndSelect0(int index, boolean runevent) {

        Iterator<Record> itr = mrecs.iterator();
        Record rec;
        while (itr.hasNext()) {
        	rec = itr.next();
            rec.isSelectedItem = false;
        }
        if (pager) {
            // LIMPAR SELEÇÃO DO PAGER

            itr = pagerrecs.iterator();
            while (itr.hasNext()) {
            	rec = itr.next();
            	rec.isSelectedItem = false;
            }

        }

        long RecId;
        int posicao;
        if (runevent)
            if (onClicou != null) {
                RecId = (pager && index >= 0 && index < pagerrecs.size()) ? pagerrecs.get(index).recordID : _getRecIdFromIndex(index);
                onClicou.onListClick(index, RecId);
            }

        if (index >= 0) {

            if (pager) {
                //SELECCIONAR NOVO (PAGER)
                pagerrecs.get(index).isSelectedItem = true;
                // SELECCIONAR NOVO ( REGULAR )
                RecId = pagerrecs.get(index).recordID;
                posicao = idMap.get(RecId);
                mrecs.get(posicao).isSelectedItem = true;
    
                selectedRecordID = RecId;
                selectedRecordIndex = posicao;                
            } else {
                try {
                    mrecs.get(index).isSelectedItem = true;
                    selectedRecordID = mrecs.get(index).recordID;
                    selectedRecordIndex = index;
                } catch (Exception e) {
                    // Without paging, a position past the end leaves no selection.
                    selectedRecordID = -1;
                    selectedRecordIndex = -1;
                }
            }
        }
    }

    /**
     * Treats the value as dp and returns rounded pixels for this screen: 48 at density 2.0 gives
     * 96, and 25 at density 1.5 gives 37.5, rounded to 38.
     */
    private int convertToDIP(int pixels) {    
        int dp = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,  
            pixels, this.getResources().getDisplayMetrics()));
        return dp;
    }

    private void AddLabelToCab(ListViewColumn col) {

        // Hidden columns get no header button, so their columnBut stays unset and the loops that
        // touch columnBut skip hidden columns.
        if (col.hiddenColumn) return;

        EButton but = new EButton(mctx);
        but._setAutoResizeImgs(false);
        but.setText(col.fieldCaption);
        // Three width modes: fillToEnd takes the rest of the row, weight 0 uses fieldWidth in dp,
        // and a positive weight takes a share of the row with width 0.
        if (col.fieldWeigth == 0) {
            if (col.fillToEnd) {
                loCab.addView(but, new LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, convertToDIP(cabHeight)));
            } else {
                loCab.addView(but, new LinearLayout.LayoutParams(convertToDIP(col.fieldWidth), convertToDIP(cabHeight)));
            }
        } else {
            loCab.addView(but, new LinearLayout.LayoutParams(col.fieldWidth, cabHeight));
            LinearLayout.LayoutParams prms = (LinearLayout.LayoutParams)but.getLayoutParams();
            prms.height = cabHeight;
            prms.width = 0;
            prms.weight = col.fieldWeigth;
            but.setLayoutParams(prms);
        }

        col.columnBut = but;

        but.setMinHeight(cabHeight);
        int alinhamento = Gravity.CENTER_VERTICAL;
        // Align 0 is left, 1 right and 2 centred; any other value only centres vertically.
        if (col.fieldAlign == 0) alinhamento = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        else if (col.fieldAlign == 2) alinhamento = Gravity.CENTER;
        else if (col.fieldAlign == 1) alinhamento = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        but.setGravity(alinhamento);
        but.setPadding(convertToDIP(col.paddingLeft),0, convertToDIP(col.paddingRight),0);
        but.setBackgroundColor(cabbackcolor);
        but.setTextColor(cabtextcolor);
        // The tag carries the field name that the sort handler reads back.
        but.setTag(col.fieldName);

        if (this.textSize != -1) {but.setTextSize(textSize+1);}
        but.setTypeface(Typeface.DEFAULT_BOLD);
        but.setMaxWidth(convertToDIP(col.fieldWidth));
        but.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
                
                Button b = (Button)v;
                int i;

                // Clears the sort arrow from every visible header before deciding whether to sort.
                for (i=0;i<columns.size();i++) {
                    if (!columns.get(i).hiddenColumn) columns.get(i).columnBut.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    
                }

                // With sorting off, a click only clears the arrows.
                if (!sorted) {
                    return;
                }
                
                String FieldName = v.getTag().toString();
                
                // The new order is 1 minus the current one, so clicks switch between 0 and 1.
                _Sort(FieldName, 1 - sortorder);
                
                // _Sort has already stored the new order, so this tests the new value: an old
                // order of 0 sorts with 1, 1-1 is 0 and the descending arrow is shown.
                if (1-sortorder == 0) {
                    b.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sort_descend, 0,0, 0);
                } else {
                    b.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sort_ascend, 0,0, 0);
                }

                DefineCab();
            }
        });
    }

    /**
     * Resets each visible header's text to its column caption.
     */
    private void DefineCab() {

        ListViewColumn col;
        StringBuilder sb;
        int i;
        for (i=0;i<columns.size();i++) {
            col = columns.get(i);
            if (col.hiddenColumn) continue;
            if (col.fieldName.trim().toLowerCase().equals(sortkey.trim().toLowerCase())) {
                sb = new StringBuilder(col.fieldCaption);
                col.columnBut.setText(sb.toString());
            } else {
                col.columnBut.setText(col.fieldCaption);
            }
        }
    }

    private class LoadListView extends AsyncTask<Void, Void, Void> {

        private ProgressDialog dial;
        /**
         * Built off the UI thread and swapped into idMap together with the records, so the map
         * always matches the list it indexes.
         */
        private Hashtable<Long, Integer> idMapTemp;

        /**
         * Runs on the UI thread, so the lists, map and adapter are replaced here rather than in
         * the background.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        	
        	mrecs = mrecs_temp;
        	idMap = idMapTemp;
        	if (pager) {
        	    // Every load starts on page 1; calcPages then sets the page count for the pager
        	    // text and buttons.
        	    CurrentPage = 1;
        	    BuildPagerRecs();
        	    calcPages();
        	} else {
        	    pagerrecs = (ArrayList<Record>) mrecs.clone();
        	}
        	
            // A new adapter on each load makes the ListView rebuild every row from the new lists.
            madapter = new lvwManAdapter();
            lvw.setAdapter(madapter);
            dial.dismiss();
            if (pager) {enablePagerButtons();setPagerText();}
            if (onLoad != null)
                onLoad.onLoadFinished(mrecs.size());
        }

        @Override
        protected void onPreExecute() {

            // onLoadStarted fires before the progress dialog appears.
            if (onLoadStarted != null) onLoadStarted.onLoadStarted(); 
            dial = new ProgressDialog(mctx, R.style.DialogTheme);
            dial.setTitle("Aguarde por favor");
            dial.setMessage("Carregando registos...");
            dial.setIndeterminate(true);
            dial.show();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            // Each branch sets one database handle and nulls the others, so the close calls below
            // close only the one that was opened.
            Cursor c = null; DB_Config db; DB_Empresa db2; DB_Transf db3;
            
            // Fresh lists on every load: if the query fails, an empty list is swapped in when the
            // load finishes.
            mrecs_temp = new ArrayList<ListViewManager.Record>();
            idMapTemp = new Hashtable<Long, Integer>();
            
            // Named databases are matched case-insensitively; any other name is opened as a
            // DB_Transf file of that name. Query errors are logged and leave the cursor null.
            if (dbName.toLowerCase().equals(MainMod.DB_ConfigName.toLowerCase())) {
                db = new DB_Config(mctx, MainMod.DB_ConfigName);
                db.open();
                try {
                    c = db.Database().rawQuery(sqlStatement, sqlWherepars);
                } catch (Exception ex) {
                    Log.e("ListViewManager", ex.getMessage(), ex);
                }
                db2 = null; db3 = null;
            } else if (dbName.toLowerCase().equals(MainMod.DB_EmpresaName.toLowerCase())) {
                db2 = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
                db2.open();
                try {
                    c = db2.Database().rawQuery(sqlStatement, sqlWherepars);
                } catch (Exception ex) {
                    Log.e("ListViewManager", ex.getMessage(), ex);
                }
                db = null; db3 = null;
            } else if (dbName.toLowerCase().equals(MainMod.DB_TransfName.toLowerCase())) {
                db3 = new DB_Transf(mctx, MainMod.DB_TransfName);
                db3.open();
                try {
                    c = db3.Database().rawQuery(sqlStatement, sqlWherepars);
                } catch (Exception ex) {
                    Log.e("ListViewManager", ex.getMessage(), ex);
                }
                db = null; db2 = null;
            } else if (dbName.toLowerCase().equals(MainMod.DB_Online_Transf.toLowerCase())) {
                db3 = new DB_Transf(mctx, MainMod.DB_Online_Transf);
                db3.open();
                try {
                    c = db3.Database().rawQuery(sqlStatement, sqlWherepars);
                } catch (Exception ex) {
                    Log.e("ListViewManager", ex.getMessage(), ex);
                }
                db = null; db2 = null;
            }else if (dbName.toLowerCase().equals(MainMod.DB_Online_Transf_1.toLowerCase())) {
                db3 = new DB_Transf(mctx, MainMod.DB_Online_Transf_1);
                db3.open();
                try {
                    c = db3.Database().rawQuery(sqlStatement, sqlWherepars);
                } catch (Exception ex) {
                    Log.e("ListViewManager", ex.getMessage(), ex);
                }
                db = null; db2 = null;
            }else if (dbName.toLowerCase().equals("AUtilOnlineTransf_vp.db".toLowerCase())) {
                db3 = new DB_Transf(mctx, "AUtilOnlineTransf_vp.db");
                db3.open();
                try {
                    c = db3.Database().rawQuery(sqlStatement, sqlWherepars);
                } catch (Exception ex) {
                    Log.e("ListViewManager", ex.getMessage(), ex);
                }
                db = null; db2 = null;
            }
            else {
                    db3 = new DB_Transf(mctx, dbName);
                    db3.open();
                    try {
                        c = db3.Database().rawQuery(sqlStatement, sqlWherepars);
                    } catch (Exception ex) {
                        Log.e("ListViewManager", ex.getMessage(), ex);
                    }
                    db = null; db2 = null;
                }

            // Without a cursor there are no rows, so the open database is closed and the load ends
            // with empty lists.
            if (c == null) {
                if (db!=null)db.close();if (db2!=null)db2.close();if (db3!=null)db3.close();
                return null;
            }

            Record rec; int i;
            Field f;
            boolean useID = true;
            ListViewColumn col;
            int recCount = 0, pageNumber = 1;

            if (fieldForRecordID.equals("")) useID = false;

            while (c.moveToNext()) {

                rec = new Record();
                // RECORD ID

                if (useID) {
                    // If the query lacks the ID column, this row and every later one take a
                    // clock-based ID.
                    if (c.getColumnIndex(fieldForRecordID) >= 0) {
                        rec.recordID = c.getLong(c.getColumnIndex(fieldForRecordID));
                    } else {
                        rec.recordID = new GregorianCalendar().getTimeInMillis();
                        useID = false;
                    }
                } else {
                    rec.recordID = new GregorianCalendar().getTimeInMillis();
                }

                rec.pageNumber = pageNumber;

                // CAMPOS
                for (i = 0; i < columns.size(); i++) {
                    col = columns.get(i);
                    f = new Field();
                    // Each column's value is read by name in the cursor method that matches its
                    // format.
                    if (col.fieldFormat == 0 || col.fieldFormat == 3
                                || col.fieldFormat == 1) {
                        f.StringValue = c.getString(c.getColumnIndex(col.fieldName));
                    } else if (col.fieldFormat == 2) {
                        f.DoubleValue = c.getDouble(c.getColumnIndex(col.fieldName));
                    }
                    else if (col.fieldFormat == 4) {
                        f.IntValue = c.getInt(c.getColumnIndex(col.fieldName));
                    }
                    else if (col.fieldFormat == 5) {
                        f.LongValue = c.getLong(c.getColumnIndex(col.fieldName));
                    }
                    rec.lFields.add(f);
                }

                rec.isSelectedItem = false;
                mrecs_temp.add(rec);
                // The map stores the record's position in the new list, which becomes its position
                // in mrecs.
                idMapTemp.put(rec.recordID, mrecs_temp.size() - 1);
                recCount++;
                // Pages are counted as rows arrive: with recsperpage 10, rows 1 to 10 get page 1
                // and row 11 gets page 2. A recsperpage of 0 makes the % throw
                // ArithmeticException.
                if (recCount % recsperpage == 0) pageNumber++;
            }

            c.close();
            if (db!=null)db.close();if (db2!=null)db2.close();if (db3!=null)db3.close();
            
            // The records are handed to the list, and a paged load rebuilds page 1, in onPostExecute.

            return null;
        }
    }
    
    private class lvwManAdapter extends BaseAdapter {
        
        public lvwManAdapter() {
        }

        /**
         * The count and the items come from pagerrecs, so with paging only the current page is
         * listed.
         */
        public int getCount() {
            return pagerrecs.size();
        }

        public Object getItem(int pos) {
            return pagerrecs.get(pos);
        }

        public long getItemId(int pos) {
            return pagerrecs.get(pos).recordID;
        }

        /**
         * Builds or rebinds one row: an optional check box with view id 0, then one TextView per
         * visible column with view id column index + 1, each coloured by selection state and
         * filled from the record's cell by column format.
         */
        public View getView(int pos, View convertView, ViewGroup parent) {

            View v = convertView;

            try {

                LinearLayout loPrincipal;TextView tx;int clidx = 0;ImageButton ch;
                // With paging the row comes from the page list; otherwise from mrecs at the same
                // position.
                Record rec = pager ? pagerrecs.get(pos) : mrecs.get(pos);

                // A new row inflates the base layout; a recycled row already holds its cell views,
                // which are found again by id below.
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) mctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = inflater.inflate(R.layout.gridbase, null);
                    loPrincipal= (LinearLayout) v.findViewById(R.id.gridbase_layoutprincipal);
                    if (m_permanentselector) loPrincipal.setBackgroundColor(getResources().getColor(R.color.transparent));
                } else {
                    loPrincipal = (LinearLayout)convertView.findViewById(R.id.gridbase_layoutprincipal);
                    v = convertView;
                }

                ViewGroup.LayoutParams prms = loPrincipal.getLayoutParams();
                prms.height =convertToDIP(rowHeight);

                if (checkBoxes) {

                    // The check box has view id 0, before the column cells that start at 1.
                    ch = (ImageButton)v.findViewById(clidx);

                    if (ch == null) {

                        ch = new ImageButton(mctx);
                        ch.setId(clidx);
                        LinearLayout.LayoutParams prms2 = new LinearLayout.LayoutParams(convertToDIP(imgChecked.getWidth()), android.widget.LinearLayout.LayoutParams.MATCH_PARENT);
                        loPrincipal.addView(ch, prms2);
                        ch.setBackgroundColor(getResources().getColor(android.R.color.black));
                    }

                    ch.setFocusable(false);
                    // The position travels in the tag because the handler is shared by recycled
                    // rows.
                    ch.setTag(pos);
                    ch.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View v) {
                            int idx = java.lang.Integer.valueOf(v.getTag().toString());

                            // With paging the tag is a page position, so the record is reached
                            // through its ID and idMap before toggling.
                            if (pager) {
                                long recid = pagerrecs.get(idx).recordID;
                                int l = idMap.get(recid);
                                mrecs.get(l).isItemChecked = !mrecs.get(l).isItemChecked;
                            } else {
                                mrecs.get(idx).isItemChecked = !mrecs.get(idx).isItemChecked;
                            }
                            
                            if (onCheck != null) {
                                long recid = pager ? pagerrecs.get(idx).recordID : mrecs.get(idx).recordID;
                                // onCheck gets the position in mrecs, not the page position.
                                int idxFisico = pager ? idMap.get(recid) : idx;
                                onCheck.onListCheck(idxFisico, recid, mrecs.get(idxFisico).isItemChecked);
                            }
                            // Redraw so the check image follows the new flag.
                            notifyDataSetChanged();
                        }
                    });

                    // The image shown follows the record's check flag on every bind.
                    if (rec.isItemChecked) {
                        ch.setImageBitmap(imgChecked);
                    } else {
                        ch.setImageBitmap(imgUnchecked);
                    }
                }

                ListViewColumn col;
                Field f;

                for (int i = 0; i < columns.size(); i++) {

                    col = columns.get(i);

                    if (!col.hiddenColumn) {

                        // o id da vista de cada coluna é o índice da coluna + 1 (0 é a checkbox)
                        clidx = i + 1;

                        // On a recycled row the cell for this column already exists and is reused.
                        tx = (TextView)v.findViewById(clidx);

                        if (tx == null) {

                            tx = new TextView(mctx);
                            if (m_permanentselector) tx.setBackgroundColor(getResources().getColor(R.color.transparent));
                            tx.setId(clidx);
                            // Cell widths follow the same three modes as the header buttons, so
                            // cells stay aligned with their headers.
                            if (col.fillToEnd) {
                                loPrincipal.addView(tx, new LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.MATCH_PARENT));
                            } else if (col.fieldWeigth > 0) {
                                loPrincipal.addView(tx, new LinearLayout.LayoutParams(col.fieldWidth, android.widget.LinearLayout.LayoutParams.MATCH_PARENT));
                                LinearLayout.LayoutParams prm3 = (LinearLayout.LayoutParams)tx.getLayoutParams();
                                prm3.height = android.widget.LinearLayout.LayoutParams.MATCH_PARENT; prm3.width = 0;
                                prm3.weight = col.fieldWeigth;
                                tx.setLayoutParams(prm3);
                            } else {
                                loPrincipal.addView(tx, new LinearLayout.LayoutParams(convertToDIP(col.fieldWidth), android.widget.LinearLayout.LayoutParams.MATCH_PARENT));
                            }

                            // Size and base typeface are set only when the cell is created;
                            // bold-on-select below sets the typeface on every bind.
                            if (textSize != -1) {tx.setTextSize(textSize);}
                            if (!textBoldOnSelect) {
                                if (textBold) tx.setTypeface(Typeface.DEFAULT_BOLD);
                            }

                            tx.setGravity(col.fieldGravity);
                        }

                        tx.setTag(java.lang.Integer.toString(pos));
                        tx.setPadding(convertToDIP(col.paddingLeft), 0, convertToDIP(col.paddingRight), 0);

                        if (m_permanentselector) {
                            if (!hideselection) {
                                // With bold-on-select the selected row is shown in bold; otherwise
                                // it is shown by swapping its fore and back colours.
                                if (textBoldOnSelect) {
                                    if (rec.isSelectedItem) {
                                        tx.setTypeface(Typeface.DEFAULT_BOLD);
                                    } else {
                                        tx.setTypeface(Typeface.DEFAULT);
                                    }
                                }else{
                                	 if (rec.isSelectedItem) {
                                		 tx.setBackgroundColor(rec.Forecolor);
                                		 tx.setTextColor(rec.Backcolor);
                                       
                                     } else {
                                    	 tx.setBackgroundColor(rec.Backcolor);
                                    	 tx.setTextColor(rec.Forecolor);
                                     }
                                	
                                }
                            } else {
                            	// With hideselection every row uses the list's own colours,
                            	// whatever its selection flag or per-record colours.
                            	tx.setBackgroundColor(backcolor);
                           	 	tx.setTextColor(textcolor);
                            }
                        }

                        f = rec.lFields.get(i);

                        // formatos: 0 texto, 1 data, 2 numérico, 3 escolha, 4 inteiro
                        if (col.fieldFormat == 0) {
                            tx.setText(f.StringValue);
                        } else if (col.fieldFormat == 1) {
                            // Formats 1, 2 and 3 go through Funcoes helpers; format 2 uses the
                            // column's fieldNumDec decimals.
                            tx.setText(Funcoes.gData(f.StringValue));
                        }else if (col.fieldFormat == 4){
                        	tx.setText(String.valueOf(f.IntValue));
                        }
                          else if (col.fieldFormat == 2) {
                            tx.setText(Funcoes.FDNum(f.DoubleValue, col.fieldNumDec));
                        } else if (col.fieldFormat == 3) {
                            tx.setText(Funcoes.eselChave(f.StringValue, col.fieldLista));
                        }
                        
                        // A bold cell set by _setBold is applied after the other styling.
                        if(f.Bold){
                        	tx.setTypeface(null,Typeface.BOLD);
                        }
                    }
                }
                
                // Called last so the listener can override any styling done above.
                if (onCreatedRow != null) onCreatedRow.onCreatedRow(mctx,v,pos);

                return v;

            } catch (Exception ex) {
                // On an error the row is returned as far as it was built.
                ex.printStackTrace();
            }
            return v;

        }
    }

    /**
     * Orders records by one column: doubles for format 2, ints for format 4, the display text for
     * format 3, and case-insensitive text otherwise. Descending order swaps the two records.
     */
    private class CompareRecValue implements Comparator<Record> {
        private int SortOrder;
        private int colIndex;
        private ListViewColumn column;

        public CompareRecValue(int sortOrder,  int idxColuna) {
            SortOrder = sortOrder;
            colIndex = idxColuna;
            // The column is looked up once, so an index beyond the column list fails here, before
            // sorting starts.
            column = columns.get(idxColuna);
        }
        
        public int compare(Record rec1, Record rec2) {                  
            
            if (SortOrder == lvwSort_Ascending) {
                if (column.fieldFormat == 2) {
                    if (rec1.lFields.get(colIndex).DoubleValue > rec2.lFields.get(colIndex).DoubleValue) { // Ascending
                        return 1;
                    } else if (rec1.lFields.get(colIndex).DoubleValue == rec2.lFields.get(colIndex).DoubleValue) { // Equal
                        return 0;
                    } else if (rec1.lFields.get(colIndex).DoubleValue < rec2.lFields.get(colIndex).DoubleValue) {
                        return -1;
                    }
                } else if(column.fieldFormat == 4){
                    // The difference of the two ints gives the order; its sign is what
                    // Collections.sort reads.
                    return (rec1.lFields.get(colIndex).IntValue - rec2.lFields.get(colIndex).IntValue);
                } else if (column.fieldFormat == 3) {
                    // Format 3 sorts by the text shown to the user, not by the stored key.
                    String sortA = Funcoes.eselChave(rec1.lFields.get(colIndex).StringValue, column.fieldLista);
                    String sortB = Funcoes.eselChave(rec2.lFields.get(colIndex).StringValue, column.fieldLista);
                    return sortA.compareToIgnoreCase(sortB);
                }  else {
                    return rec1.lFields.get(colIndex).StringValue.compareToIgnoreCase(rec2.lFields.get(colIndex).StringValue); // Ascending
                }    
            } else {
                
                // Every comparison below uses rec2 against rec1, reversing the ascending result.
                if (column.fieldFormat == 2) {
                    if (rec2.lFields.get(colIndex).DoubleValue > rec1.lFields.get(colIndex).DoubleValue) {
                        return 1;
                    } else if (rec2.lFields.get(colIndex).DoubleValue == rec1.lFields.get(colIndex).DoubleValue) { // Equal
                        return 0;
                    } else if (rec2.lFields.get(colIndex).DoubleValue < rec1.lFields.get(colIndex).DoubleValue) {
                        return -1;
                    }
                } else if(column.fieldFormat == 4){
                    return (rec2.lFields.get(colIndex).IntValue - rec1.lFields.get(colIndex).IntValue);
                } else if (column.fieldFormat == 3) {
                    String sortA = Funcoes.eselChave(rec2.lFields.get(colIndex).StringValue, column.fieldLista);
                    String sortB = Funcoes.eselChave(rec1.lFields.get(colIndex).StringValue, column.fieldLista);
                    return sortA.compareToIgnoreCase(sortB);
                } else {
                    return rec2.lFields.get(colIndex).StringValue.compareToIgnoreCase(rec1.lFields.get(colIndex).StringValue);
                }    
                
            }
            // Reached only when a double comparison involves NaN, since all three tests are then
            // false, and such records are treated as equal.
            return 0;
        }
        
    };

	/**
	 * Rebuilds the map from positions in mrecs; with duplicate IDs the later position overwrites
	 * the earlier one.
	 */
	private void ReindexMap() {
		idMap.clear();
		for (int i = 0; i < mrecs.size(); i++) {
			Record rec = mrecs.get(i);
			idMap.put(rec.recordID, i);
		}
	}

    /**
     * Loads default navigation images, with grey copies, if none were set, then adds four buttons
     * and a label to the pager bar. The buttons change CurrentPage with no range check and rely on
     * enablePagerButtons to disable them at the first and last page.
     */
    private void PreparePager() {
        if (pager) {

            if (imgFirstPage == null) {imgFirstPage = BitmapFactory.decodeResource(mctx.getResources(),
            R.drawable.navigate_left2_48);imgFirstPage_gr = Funcoes.bitmap_getGrayScaleBitmap(imgFirstPage);}
            if (imgPrevPage == null) {imgPrevPage = BitmapFactory.decodeResource(mctx.getResources(),
            R.drawable.navigate_left_48);imgPrevPage_gr = Funcoes.bitmap_getGrayScaleBitmap(imgPrevPage);}
            if (imgNexPage == null) {imgNexPage = BitmapFactory.decodeResource(mctx.getResources(),
            R.drawable.navigate_right_48);imgNextPage_gr = Funcoes.bitmap_getGrayScaleBitmap(imgNexPage);}
            if (imgLastPage == null) {imgLastPage = BitmapFactory.decodeResource(mctx.getResources(),
            R.drawable.navigate_right2_48);imgLastPage_gr = Funcoes.bitmap_getGrayScaleBitmap(imgLastPage);}

            // One LayoutParams is shared by the four buttons: 4 × 1.2 = 4.8 plus the label's 5.2
            // sums to 10, so the label takes 52% of the bar's width.
            LinearLayout.LayoutParams prms = new LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 1.2f);

            butFirstPage = new ImageButton(mctx);
            loPager.addView(butFirstPage, prms);
            butFirstPage.setBackgroundColor(getResources().getColor(android.R.color.background_dark));
            butFirstPage.setOnClickListener(new View.OnClickListener() {

                public void onClick(View arg0) {
                    CurrentPage = 1;
                    BuildPagerRecs();
                    // Each button rebuilds the page list and then redraws, which needs the adapter
                    // to exist.
                    madapter.notifyDataSetChanged();
                    enablePagerButtons();setPagerText();
                }
            });

            butPrevPage = new ImageButton(mctx);
            loPager.addView(butPrevPage, prms);
            butPrevPage.setBackgroundColor(getResources().getColor(android.R.color.background_dark));
            butPrevPage.setOnClickListener(new View.OnClickListener() {

                public void onClick(View arg0) {
                    CurrentPage -=1;
                    BuildPagerRecs();
                    madapter.notifyDataSetChanged();
                    enablePagerButtons();setPagerText();
                }
            });

            txRecs = new TextView(mctx);
            txRecs.setGravity(Gravity.CENTER);
            loPager.addView(txRecs, new LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 5.2f));	
            // Replaced by setPagerText at the end of this method.
            txRecs.setText("Testes do Pager");

            butNextPage = new ImageButton(mctx);
            loPager.addView(butNextPage, prms);
            butNextPage.setBackgroundColor(getResources().getColor(android.R.color.background_dark));
            butNextPage.setOnClickListener(new View.OnClickListener() {

                public void onClick(View arg0) {
                    CurrentPage+=1;
                    BuildPagerRecs();
                    madapter.notifyDataSetChanged();
                    enablePagerButtons();setPagerText();
                }
            });

            butLastPage = new ImageButton(mctx);
            loPager.addView(butLastPage, prms);
            butLastPage.setBackgroundColor(getResources().getColor(android.R.color.background_dark));
            butLastPage.setOnClickListener(new View.OnClickListener() {

                public void onClick(View arg0) {
                    CurrentPage = TotalPages;
                    BuildPagerRecs();
                    madapter.notifyDataSetChanged();
                    enablePagerButtons();setPagerText();
                }
            });

            BuildPagerRecs();
            enablePagerButtons();setPagerText();
        }
    }

    /**
     * On page 1 the first and previous buttons are disabled and greyed, and on the last page the
     * next and last buttons; a single page disables all four.
     */
    private void enablePagerButtons() {
    	
        if (CurrentPage==1) {
            butFirstPage.setEnabled(false);
            butPrevPage.setEnabled(false);
            butFirstPage.setImageBitmap(imgFirstPage_gr);
            butPrevPage.setImageBitmap(imgPrevPage_gr);
        } else {
            butFirstPage.setEnabled(true);
            butPrevPage.setEnabled(true);
            butFirstPage.setImageBitmap(imgFirstPage);
            butPrevPage.setImageBitmap(imgPrevPage);
        }

        if (CurrentPage==TotalPages) {
            butNextPage.setEnabled(false);
            butLastPage.setEnabled(false);
            butNextPage.setImageBitmap(imgNextPage_gr);
            butLastPage.setImageBitmap(imgLastPage_gr);
        } else {
            butNextPage.setEnabled(true);
            butLastPage.setEnabled(true);
            butNextPage.setImageBitmap(imgNexPage);
            butLastPage.setImageBitmap(imgLastPage);
            
        }
    }
	
	/**
	 * Numbers pages in list order: with recsperpage 10, positions 0 to 9 get page 1 and 10 to 19
	 * get page 2, because p moves on after each tenth record; the page count is then recomputed.
	 */
	private void setPages(){
		
		int p = 1;
		
		for (int i = 0; i <mrecs.size(); i++) {
            mrecs.get(i).pageNumber = p;
            if ((i + 1) % recsperpage == 0) p++;
        }
		
		calcPages();
		
	}

	/**
	 * Shows "Página X de Y", or "Sem registos" when there are no pages.
	 */
	private void setPagerText() {
        StringBuilder txt = new StringBuilder();
        if (TotalPages != 0) {
            txt.append("Página ");
            txt.append(CurrentPage);
            txt.append(" de ");
            txt.append(TotalPages);
        } else {
            txt.append("Sem registos");
        }
        txRecs.setText(txt.toString());
    }

	/**
	 * Rounds up: 25 records at 10 per page give 25/10 = 2, and 10 × 2 = 20 < 25 raises it to 3; 20
	 * records give exactly 2 and no records give 0.
	 */
	private void calcPages() {

		TotalPages = 0;
		int recs = mrecs.size();
		TotalPages = recs / recsperpage;

		if (recsperpage * TotalPages < mrecs.size()) TotalPages++;

	}

	/**
	 * A new list of the records whose pageNumber equals CurrentPage, in mrecs order; the adapter
	 * reads the field on each call, so replacing the list is enough before notifying it.
	 */
	private void BuildPagerRecs() {

		pagerrecs = new ArrayList<ListViewManager.Record>();
		
		for (int i=0;i<mrecs.size();i++) {
			if (mrecs.get(i).pageNumber == CurrentPage) {
				pagerrecs.add(mrecs.get(i));
			}
		}
	}

	
}
