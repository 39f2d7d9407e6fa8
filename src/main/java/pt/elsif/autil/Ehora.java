/*
 * A button that shows a time of day and edits it in a custom dialog with plus and minus buttons
 * for hours, minutes and optionally seconds. The committed time is kept in m_hor, m_min and m_seg,
 * with -1 meaning not set. Opening the dialog copies it, or the current time, into t_hor, t_min
 * and t_seg; the step buttons change only those copies, and OK writes them back. FormataHora
 * redraws the button from the committed fields. _setHoraHH_MM and _getHoraHH_MM convert them to
 * and from HH:mm or HH:mm:ss text, and the alert listener receives that text after OK or clear.
 */
package pt.elsif.autil;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class Ehora extends EButton {
    private Context mctx;

    /**
     * Set to this in Init; the dialog's OK and clear handlers reach the listener through it.
     */
    Ehora thisInstance;

    GradientDrawable.Orientation m_grad_ori;
    private int m_cor_normal = 0;
    private int m_cor_pressed = 0;
    private int m_cor_gra_ini = 0;
    private int m_cor_grad_fim = 0;
    private int m_raio = 0;
    private int m_borderwidth = 0;
    private int m_shape = 0;

    /**
     * Committed hour, minute and second; -1 in these fields means no time is set.
     */
    private int m_hor = -1;
    private int m_min = -1;
    private int m_seg = -1;

    /**
     * Working copies edited while the dialog is open; they reach the committed fields only when OK
     * is pressed.
     */
    private int t_hor = -1;
    private int t_min = -1;
    private int t_seg = -1;

    TextView txtTitulo ;
    /**
     * Whether the dialog's clear button is shown; read each time the dialog opens.
     */
    private boolean m_limpar = true;
    private String m_titulo = "titulo";

    private String m_horaHHMM = "";

    /**
     * Chooses between HH:mm and HH:mm:ss for display, parsing and the listener text, and whether
     * the seconds row is shown.
     */
    private boolean m_comsegundos = false;

    public Ehora(Context context) {
        super(context);
        mctx = context;
        Init();
    }
    public Ehora(Context context, AttributeSet attrs){
        super(context,attrs);
        mctx = context;
        Init();
        initAttributes(context, attrs);
    }
    public Ehora(Context context, AttributeSet attrs, int defStyle){
        super(context,attrs,defStyle);
        mctx = context;
        Init();
        initAttributes(context, attrs);
    }

    public interface onEhoraAlertListener{
        void onEhoraAlert(String sHoraHHMM);
    }

    private onEhoraAlertListener onEhoraAlert = null;

    /**
     * Keeps one listener; it is called only from the dialog's OK and clear buttons, not from
     * _setHoraHH_MM.
     */
    public void setOnEhoraAlertListener(onEhoraAlertListener eonEhoraAlert) {
        onEhoraAlert = eonEhoraAlert;
    }

    public void setEnableLimpar( boolean enblimpar){
        m_limpar = enblimpar;
    }

    private void initAttributes(Context context, AttributeSet attrs)
    {
    }

    private boolean m_copycolor2dialog = false;

    private void Init(){
        thisInstance = this;
        // In the layout editor no focus setup or click handler is installed and no initial text is
        // drawn.
        if( this.getRootView().isInEditMode()){
            return;
        }
        setFocusable(true);
        requestFocusFromTouch();

        // The result is discarded, and any exception is ignored, including the cast failing when
        // the context is not an Activity.
        try {
            Funcoes.IsBigDisplay((Activity)mctx);
        }catch (Exception ex){}

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Without seconds the second counts as 0, so an unset time sums to -2 (or -3 with
                // seconds), while a time whose fields are all 0 or more sums to 0 or more. A
                // negative sum makes the dialog start from the current time.
                int seg = m_seg;
                if( m_comsegundos == false )
                    seg = 0;

                t_hor=m_hor;
                t_min=m_min;
                t_seg=seg;

                int from_time = t_hor+t_min+t_seg;
                if (from_time < 0) {
                    GregorianCalendar dt = new GregorianCalendar();
                    t_hor = dt.get(Calendar.HOUR_OF_DAY);
                    t_min = dt.get(Calendar.MINUTE);
                    t_seg = dt.get(Calendar.SECOND);
                }

                Dialog dialog = new Dialog( mctx );
                // Not cancelable, so the back key does not close it; the OK, clear and cancel
                // buttons dismiss it.
                dialog.setCancelable(false);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.ehoradlg);

                LinearLayout loSegundos = (LinearLayout) dialog.findViewById(R.id.loSegundos);
                if( m_comsegundos ) {
                    loSegundos.setVisibility( View.VISIBLE );
                }else {
                    loSegundos.setVisibility( View.GONE );
                }

                // This local view shadows the txtTitulo field; the title takes the button's
                // current text colour.
                final TextView txtTitulo = (TextView) dialog.findViewById(R.id.txtTitulo);
                txtTitulo.setText( m_titulo );
                txtTitulo.setTextColor( Ehora.this.getCurrentTextColor());

                final EditText txtHora = (EditText) dialog.findViewById(R.id.txt_hor);
                // The fields are display-only; values change only through the step buttons.
                txtHora.setFocusable(false);
                txtHora.setEnabled(false);
                txtHora.setGravity(Gravity.CENTER_HORIZONTAL);
                txtHora.setText(String.valueOf(t_hor));

                final ImageButton butHoraMais = (ImageButton) dialog.findViewById(R.id.butmais_hor);
                butHoraMais.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        t_hor++;
                        // Hours wrap from 23 to 0 and from 0 to 23 without touching the minutes.
                        if (t_hor > 23)
                            t_hor = 0;
                        // FormataHora reads the committed fields, not the t_ copies, so the button
                        // itself keeps showing the committed time while editing.
                        FormataHora();
                        txtHora.setText(Funcoes.Zerar("" + t_hor, 2));
                    }
                });
                final ImageButton butHoraMenos = (ImageButton) dialog.findViewById(R.id.butmenos_hor);
                butHoraMenos.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        t_hor--;
                        if (t_hor < 0)
                            t_hor = 23;
                        FormataHora();
                        txtHora.setText(Funcoes.Zerar("" + t_hor, 2));
                    }
                });

                final EditText txtMin = (EditText) dialog.findViewById(R.id.txt_min);
                txtMin.setFocusable(false);
                txtMin.setEnabled(false);
                txtMin.setGravity(Gravity.CENTER_HORIZONTAL);
                txtMin.setText(String.valueOf(t_min));
                final ImageButton butminmais = (ImageButton) dialog.findViewById(R.id.butmais_min);
                butminmais.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        t_min++;
                        // Minute overflow carries into the hour by clicking the hour-plus button,
                        // so 10:59 plus one minute becomes 11:00.
                        if (t_min > 59) {
                            t_min = 0;
                            butHoraMais.performClick();
                        }
                        FormataHora();
                        txtMin.setText(Funcoes.Zerar("" + t_min, 2));
                    }
                });

                final ImageButton butminmenos = (ImageButton) dialog.findViewById(R.id.butmenos_min);
                butminmenos.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        t_min--;
                        // Minute underflow borrows from the hour the same way, so 11:00 minus one
                        // minute becomes 10:59.
                        if (t_min < 0) {
                            t_min = 59;
                            butHoraMenos.performClick();
                        }
                        FormataHora();
                        txtMin.setText(Funcoes.Zerar("" + t_min, 2));
                    }
                });

                final EditText txtSeg = (EditText) dialog.findViewById(R.id.txt_seg);
                txtSeg.setFocusable(false);
                txtSeg.setEnabled(false);
                txtSeg.setGravity( Gravity.CENTER_HORIZONTAL );
                txtSeg.setText(String.valueOf(t_seg));

                final ImageButton butsegsmais = (ImageButton) dialog.findViewById(R.id.butmais_seg);
                butsegsmais.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        t_seg++;
                        // Second overflow clicks the minute-plus button, which can in turn click
                        // the hour-plus one: 23:59:59 plus one second gives 00:00:00.
                        if (t_seg > 59) {
                            t_seg = 0;
                            butminmais.performClick();
                        }
                        FormataHora();
                        txtSeg.setText(Funcoes.Zerar("" + t_seg, 2));
                    }
                });
                final ImageButton butsegsmenos = (ImageButton) dialog.findViewById(R.id.butmenos_seg);
                butsegsmenos.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        t_seg--;
                        if (t_seg < 0) {
                            t_seg = 59;
                            butminmenos.performClick();
                        }
                        FormataHora();
                        txtSeg.setText(Funcoes.Zerar("" + t_seg, 2));
                    }
                });

                // Redraws all three fields after the listeners are wired, with the same formatting
                // the step buttons use.
                txtHora.setText(Funcoes.Zerar("" + t_hor, 2));
                txtMin.setText(Funcoes.Zerar("" + t_min, 2));
                txtSeg.setText(Funcoes.Zerar("" + t_seg, 2));

                EButton butCancelar = (EButton) dialog.findViewById(R.id.ehora_butCancelar);
                EButton butLimpar = (EButton) dialog.findViewById(R.id.ehora_butLimpar);

                // INVISIBLE rather than GONE keeps the clear button's space in the layout.
                if(m_limpar == false){
                    butLimpar.setVisibility(View.INVISIBLE);
                }else{
                    butLimpar.setVisibility(View.VISIBLE);
                }

                EButton butOK = (EButton) dialog.findViewById(R.id.ehora_butOK);
                butOK.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Commits the working copy; without seconds the second is stored as -1, so
                        // the committed time carries only hour and minute.
                        m_hor = t_hor;
                        m_min = t_min;
                        m_seg = t_seg;
                        if( !m_comsegundos )
                            m_seg = -1;
                        FormataHora();

                        // The listener gets the committed time as text from _getHoraHH_MM.
                        if( Ehora.this.thisInstance.onEhoraAlert != null )
                            Ehora.this.thisInstance.onEhoraAlert.onEhoraAlert( Ehora.this._getHoraHH_MM() );

                        dialog.dismiss();
                    }
                });

                butLimpar.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clearing sets all fields to -1, so the button shows the undefined text
                        // and the listener receives an empty string.
                        m_hor = -1;
                        m_min = -1;
                        m_seg = -1;
                        FormataHora();

                        if( Ehora.this.thisInstance.onEhoraAlert != null )
                            Ehora.this.thisInstance.onEhoraAlert.onEhoraAlert( Ehora.this._getHoraHH_MM() );

                        dialog.dismiss();
                    }
                });
                butCancelar.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });
        FormataHora();
    }

    /**
     * Null is ignored, with no redraw. Text starting with "-" is replaced by the current time. The
     * strict parse rejects out-of-range values; the digits are then read at fixed positions, so
     * each field must have two digits: "09:05" stores 9 and 5. Any failure sets all three fields
     * to -1. The pattern depends on m_comsegundos, so _comSegundos must be called first; without
     * seconds, a successful call leaves m_seg as it was.
     */
    public void _setHoraHH_MM( String hhmm){
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        if( m_comsegundos )
            sdf = new SimpleDateFormat("HH:mm:ss");

        if( hhmm != null){
            try{
                if( hhmm.startsWith("-") ){
                    if( m_comsegundos )
                        hhmm = Funcoes.getCurrentTime("HH:mm:ss");
                    else
                        hhmm = Funcoes.getCurrentTime("HH:mm");
                }
                sdf.setLenient(false);
                sdf.parse(hhmm);
                m_hor = Integer.parseInt(hhmm.substring( 0, 2));
                m_min = Integer.parseInt(hhmm.substring( 3, 5));
                if( m_comsegundos )
                    m_seg = Integer.parseInt(hhmm.substring( 6, 8));
            }
            catch(Exception ex){
                m_hor = -1;
                m_min = -1;
                m_seg = -1;
            }
            FormataHora();
        }
    }

    /**
     * Returns "" when the time is unset, using the same sum test as the click handler. Otherwise
     * it formats the committed fields on a cleared calendar, so hour 7 and minute 5 give "07:05".
     */
    public String _getHoraHH_MM(){
        int seg = m_seg;
        if( m_comsegundos == false )
            seg = 0;
        int from_time = m_hor+m_min+seg;
        if( from_time > -1 ) {
            GregorianCalendar dt = new GregorianCalendar();
            dt.clear();
            dt.set(Calendar.HOUR_OF_DAY, m_hor);
            dt.set(Calendar.MINUTE, m_min);
            if( m_comsegundos )
                dt.set(Calendar.SECOND, m_seg);

            if( m_comsegundos )
                return new SimpleDateFormat("HH:mm:ss").format(dt.getTime());
            else
                return new SimpleDateFormat("HH:mm").format(dt.getTime());
        }
        else
            return "";
    }
    /**
     * Uses the same set/unset test and formatting as _getHoraHH_MM, but writes the result, or "Não
     * Definida", to the button text.
     */
    private void FormataHora(){
        int seg = m_seg;
        if( m_comsegundos == false )
            seg = 0;
        int from_time = m_hor+m_min+seg;
        if( from_time > -1 ){
            DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
            GregorianCalendar dt = new GregorianCalendar();
            dt.clear();
            dt.set(Calendar.HOUR_OF_DAY, m_hor);
            dt.set(Calendar.MINUTE, m_min);
            if( m_comsegundos )
                dt.set(Calendar.SECOND, m_seg);
            if( m_comsegundos )
                setText( new SimpleDateFormat("HH:mm:ss"). format(dt.getTime()));
            else
                setText( new SimpleDateFormat("HH:mm"). format(dt.getTime()));
        }
        else{
            setText("Não Definida");
        }
    }
    /**
     * Takes effect the next time the dialog opens.
     */
    public void _setTitulo( String titulo ){
        m_titulo = titulo;
    }

    /**
     * Only stores the flag; the button text is not redrawn until the next FormataHora call, for
     * example from _setHoraHH_MM or the dialog.
     */
    public void _comSegundos(boolean comSegundos){
        m_comsegundos = comSegundos;
    }

}
