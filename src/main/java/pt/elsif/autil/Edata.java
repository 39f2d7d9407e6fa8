/*
 * A button that shows a chosen calendar date and lets the user pick it through the platform date
 * picker. The date lives in three int fields: year, zero-based month and day, where all three at
 * zero means no date. Init derives a display pattern from the locale and wires the click handler.
 * The picker and the set methods write the fields, and each change goes through FormataData, which
 * redraws the text and notifies the listener. getDataAMD and setDataAMD exchange the date as
 * yyyy-MM-dd text.
 */
package pt.elsif.autil;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class Edata extends Button {
    private Context mctx;

    /**
     * Year, month (zero-based, as Calendar uses it) and day of the current date; the all-zero
     * triple is the no-date state, tested by summing the three.
     */
    private int m_ano = 0;
    private int m_mes = 0;
    private int m_dia = 0;

    /**
     * SimpleDateFormat pattern built in Init from the locale's short date style; it stays empty in
     * edit mode.
     */
    private String m_format = "";

    public Edata(Context context) {
        super(context);
        mctx = context;
        Init();
    }
    public Edata(Context context, AttributeSet attrs){
        super(context,attrs);
        mctx = context;
        Init();
    }
    public Edata(Context context, AttributeSet attrs, int defStyle){
        super(context,attrs,defStyle);
        mctx = context;
        Init();
    }

    public  interface onSelDataListener{
        void onSelData();
    }

    private onSelDataListener mOnSelDataListener = null;

    /**
     * Only one listener is kept, and a later call replaces it. It fires from FormataData, so it is
     * not called for the text drawn during construction, because the constructor runs before any
     * listener can be set.
     */
    public void setonSelDataListener(onSelDataListener listener) {
        mOnSelDataListener = listener;
    }

    private void Init(){
        // In the layout editor nothing below runs: no pattern, no click handler and no initial
        // text.
        if( this.getRootView().isInEditMode()){
            return;
        }
        // Derive the locale's short date pattern from a known date
        GregorianCalendar gc = new GregorianCalendar(1989,11,31);

        m_format = DateFormat.getDateInstance(DateFormat.SHORT).format(gc.getTime());
        // Each field of the reference date is a distinct string, so each replace hits only its own
        // field; a short form of "31/12/89" becomes "dd/MM/yyyy".
        m_format = m_format.replace("31","dd");
        m_format = m_format.replace( "12","MM" );

        // The four-digit year is replaced before the two-digit one; in the other order "1989"
        // would end up as "19yyyy".
        m_format = m_format.replace( "1989","yyyy" );
        m_format = m_format.replace("89","yyyy");

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                int a =m_ano;
                int m =m_mes;
                int d =m_dia;
                // Opens the picker on today's date when no date is set, otherwise on the stored
                // one.
                if( (m_ano+m_mes+m_dia) == 0 ) {
                    final Calendar c = new GregorianCalendar();
                    a = c.get(Calendar.YEAR);
                    m = c.get(Calendar.MONTH);
                    d = c.get(Calendar.DAY_OF_MONTH);
                }
                DatePickerDialog dp = new DatePickerDialog(mctx,
                new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year,
                          int monthOfYear, int dayOfMonth) {
                        m_ano = year;
                        m_mes = monthOfYear;
                        m_dia = dayOfMonth;
                        FormataData();
                    }
                }, a, m, d);

                // The negative button has an empty handler, so cancelling only closes the dialog
                // and leaves the stored date unchanged.
                dp.setButton(DialogInterface.BUTTON_NEGATIVE,"Cancelar",
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                // Clearing returns the fields to the all-zero state, so the button shows the
                // undefined text and the listener fires.
                dp.setButton(DialogInterface.BUTTON_NEUTRAL, "Limpar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        m_ano=0;
                        m_mes=0;
                        m_dia=0;
                        FormataData();
                    }
                });
                dp.show();
            }
        });
        FormataData();
    }
    private void FormataData(){
        // Any exception while formatting is written into the button text instead of propagating.
        if ( (m_ano+m_mes+m_dia) == 0 ){
            setText("Não Definida");
        }
        else {
            try {
                GregorianCalendar mdata = new GregorianCalendar(m_ano, m_mes, m_dia);
                SimpleDateFormat sdf = new SimpleDateFormat( m_format );
                setText(sdf.format(mdata.getTime()));

            } catch (Exception e) {
                setText(e.toString());
            }
        }
        // The listener is notified after every redraw, whether the date was set, cleared or failed
        // to format.
        if( mOnSelDataListener != null )
            mOnSelDataListener.onSelData();
    }

    /**
     * Returns "" when no date is set; otherwise the stored date as yyyy-MM-dd, or the exception
     * text if building it fails.
     */
    public String getDataAMD(){
        String amd = "";
        if( (m_ano+m_dia+m_mes) != 0 ){
            try
            {
                GregorianCalendar mdata = new GregorianCalendar( m_ano, m_mes, m_dia );
                amd = (String) android.text.format.DateFormat.format("yyyy-MM-dd", mdata);
            }
            catch (Exception ex)
            {
                amd = ex.toString();
            }
        }
        return amd;
    }

    /**
     * Builds today's date as yyyy-MM-dd, adding 1 to the zero-based month and padding month and
     * day to two digits so setDataAMD's fixed-position reading finds them.
     */
    public void SetDataNow(){
        GregorianCalendar dt = new GregorianCalendar();
        String ano = String.valueOf(dt.get(Calendar.YEAR));
        String mes = String.valueOf((dt.get(Calendar.MONTH) + 1));
        String dia = String.valueOf( dt.get(Calendar.DAY_OF_MONTH));
        if( mes.length() < 2)
            mes = "0" + mes;
        if( dia.length() < 2)
            dia = "0" + dia;
        setDataAMD(ano + "-" + mes + "-" + dia);
    }

    /**
     * The first parse only zeroes the fields on failure; the second block then reads the digits at
     * positions 0-4, 5-7 and 8-10 in every case, so it decides the result. For "1989-12-31" it
     * stores year 1989, month 11 and day 31; text that is too short or has non-digits there, or
     * null, leaves all three at zero.
     */
    public void setDataAMD(String amd){
        try
        {
            SimpleDateFormat s = new SimpleDateFormat( "yyyy-MM-dd" );
            s.parse(amd);
        }
        catch (Exception ex)
        {
            m_ano=0;
            m_mes=0;
            m_dia=0;
        }
        try
        {
            String strano = amd.substring(0, 4);
            String strmes = amd.substring(5, 7);
            String strdia = amd.substring(8, 10);
            m_ano = Integer.parseInt(strano);
            // Converts the one-based month in the text to Calendar's zero-based month.
            m_mes = Integer.parseInt(strmes) - 1;
            m_dia = Integer.parseInt( strdia);
        }
        catch (Exception ex)
        {
            m_ano=0;
            m_mes=0;
            m_dia=0;
        }
        FormataData();
    }
}
