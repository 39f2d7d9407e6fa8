/*
 * A non-cancelable dialog for editing a weekly schedule, with one row per weekday: a start time
 * widget, an end time widget and an on/off checkbox. The constructor binds all views, wires the
 * two buttons and then calls CarregaDados, which fills the rows from the list passed in, or from
 * an all-day, all-enabled default when that list is null or empty. Continuar rebuilds a new list
 * of seven AgendaSync entries from the current widget state and passes it to the listener with
 * true. Cancelar passes false and null. The listener is read only when a button is clicked, so it
 * can be set after construction but before the user acts.
 */
package pt.elsif.autil;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

public class dlgConfigAgendaSync extends Dialog
{
    /**
     * Callback for the dialog's outcome: continuar is true with a seven-entry list ordered by
     * DiaSemana 1 to 7, or false with a null list.
     */
    public interface onSelecionouListener
    {
        void onSelecionou(Boolean continuar, ArrayList<AgendaSync> agendaSync);
    }
    //-
    private onSelecionouListener onSelecionou = null;
    //-
    Context m_ctx;
    dlgConfigAgendaSync thisInstance = this;
    //-
    Ehora eh_seg_ini;
    Ehora eh_seg_fim;
    //-
    Ehora eh_ter_ini;
    Ehora eh_ter_fim;
    //-
    Ehora eh_qua_ini;
    Ehora eh_qua_fim;
    //-
    Ehora eh_qui_ini;
    Ehora eh_qui_fim;
    //-
    Ehora eh_sex_ini;
    Ehora eh_sex_fim;
    //-
    Ehora eh_sab_ini;
    Ehora eh_sab_fim;
    //-
    Ehora eh_dom_ini;
    Ehora eh_dom_fim;
    //-
    CheckBox chk_seg;
    CheckBox chk_ter;
    CheckBox chk_qua;
    CheckBox chk_qui;
    CheckBox chk_sex;
    CheckBox chk_sab;
    CheckBox chk_dom;
    //-
    Button butContinuar;
    Button butCancelar;
    //-
    public void setOnSelecionouListener(onSelecionouListener listener)
    {
        this.onSelecionou = listener;
    }
    //-
    public dlgConfigAgendaSync(Context context, String pTitulo, ArrayList<AgendaSync> AgendaSync)
    {
        super(context);
        m_ctx = context;
        //-
        setCancelable(false);
        //-
        setContentView(R.layout.frmconfig_agenda_sync);
        setTitle(pTitulo);
        //-
        TextView titleText = (TextView)findViewById(getContext().getResources().getIdentifier("title", "id", "android"));
        if (titleText != null) titleText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        //-
        eh_seg_ini = (Ehora)findViewById(R.id.eh_seg_ini); eh_seg_ini._comSegundos(false);
        eh_seg_ini.setEnableLimpar(false);
        //-
        eh_seg_fim = (Ehora)findViewById(R.id.eh_seg_fim); eh_seg_fim._comSegundos(false);
        eh_seg_fim.setEnableLimpar(false);
        //-
        eh_ter_ini = (Ehora)findViewById(R.id.eh_ter_ini); eh_ter_ini._comSegundos(false);
        eh_ter_ini.setEnableLimpar(false);
        //-
        eh_ter_fim = (Ehora)findViewById(R.id.eh_ter_fim); eh_ter_fim._comSegundos(false);
        eh_ter_fim.setEnableLimpar(false);
        //-
        eh_qua_ini = (Ehora)findViewById(R.id.eh_qua_ini); eh_qua_ini._comSegundos(false);
        eh_qua_ini.setEnableLimpar(false);
        //-
        eh_qua_fim = (Ehora)findViewById(R.id.eh_qua_fim); eh_qua_fim._comSegundos(false);
        eh_qua_fim.setEnableLimpar(false);
        //-
        eh_qui_ini = (Ehora)findViewById(R.id.eh_qui_ini); eh_qui_ini._comSegundos(false);
        eh_qui_ini.setEnableLimpar(false);
        //-
        eh_qui_fim = (Ehora)findViewById(R.id.eh_qui_fim); eh_qui_fim._comSegundos(false);
        eh_qui_fim.setEnableLimpar(false);
        //-
        eh_sex_ini = (Ehora)findViewById(R.id.eh_sex_ini); eh_sex_ini._comSegundos(false);
        eh_sex_ini.setEnableLimpar(false);
        //-
        eh_sex_fim = (Ehora)findViewById(R.id.eh_sex_fim); eh_sex_fim._comSegundos(false);
        eh_sex_fim.setEnableLimpar(false);
        //-
        eh_sab_ini = (Ehora)findViewById(R.id.eh_sab_ini); eh_sab_ini._comSegundos(false);
        eh_sab_ini.setEnableLimpar(false);
        //-
        eh_sab_fim = (Ehora)findViewById(R.id.eh_sab_fim); eh_sab_fim._comSegundos(false);
        eh_sab_fim.setEnableLimpar(false);
        //-
        eh_dom_ini = (Ehora)findViewById(R.id.eh_dom_ini); eh_dom_ini._comSegundos(false);
        eh_dom_ini.setEnableLimpar(false);
        //-
        eh_dom_fim = (Ehora)findViewById(R.id.eh_dom_fim); eh_dom_fim._comSegundos(false);
        eh_dom_fim.setEnableLimpar(false);
        //-
        chk_seg = (CheckBox)findViewById(R.id.chk_seg);
        chk_ter = (CheckBox)findViewById(R.id.chk_ter);
        chk_qua = (CheckBox)findViewById(R.id.chk_qua);
        chk_qui = (CheckBox)findViewById(R.id.chk_qui);
        chk_sex = (CheckBox)findViewById(R.id.chk_sex);
        chk_sab = (CheckBox)findViewById(R.id.chk_sab);
        chk_dom = (CheckBox)findViewById(R.id.chk_dom);
        //-
        butContinuar = (Button)findViewById(R.id.btGravar);
        butCancelar = (Button)findViewById(R.id.btCancelar);
        //-
        butContinuar.setOnClickListener((View v) -> {
            //-
            dismiss();
            // The list is always built fresh with seven entries, whatever list the constructor
            // received and in whatever order its entries were.
            ArrayList<AgendaSync> listaAgenda = new ArrayList<>();
            //- Segunda-feira
            AgendaSync item = new AgendaSync();
            item.DiaSemana = 1;
            item.Inicio = eh_seg_ini._getHoraHH_MM();
            item.Fim = eh_seg_fim._getHoraHH_MM();
            item.Ligado = chk_seg.isChecked();
            listaAgenda.add(item);
            //- Terça-feira
            item = new AgendaSync();
            item.DiaSemana = 2;
            item.Inicio = eh_ter_ini._getHoraHH_MM();
            item.Fim = eh_ter_fim._getHoraHH_MM();
            item.Ligado = chk_ter.isChecked();
            listaAgenda.add(item);
            //- Quarta-feira
            item = new AgendaSync();
            item.DiaSemana = 3;
            item.Inicio = eh_qua_ini._getHoraHH_MM();
            item.Fim = eh_qua_fim._getHoraHH_MM();
            item.Ligado = chk_qua.isChecked();
            listaAgenda.add(item);
            //- Quinta-feira
            item = new AgendaSync();
            item.DiaSemana = 4;
            item.Inicio = eh_qui_ini._getHoraHH_MM();
            item.Fim = eh_qui_fim._getHoraHH_MM();
            item.Ligado = chk_qui.isChecked();
            listaAgenda.add(item);
            //- Sexta-feira
            item = new AgendaSync();
            item.DiaSemana = 5;
            item.Inicio = eh_sex_ini._getHoraHH_MM();
            item.Fim = eh_sex_fim._getHoraHH_MM();
            item.Ligado = chk_sex.isChecked();
            listaAgenda.add(item);
            //- Sábado
            item = new AgendaSync();
            item.DiaSemana = 6;
            item.Inicio = eh_sab_ini._getHoraHH_MM();
            item.Fim = eh_sab_fim._getHoraHH_MM();
            item.Ligado = chk_sab.isChecked();
            listaAgenda.add(item);
            //- Domingo
            item = new AgendaSync();
            item.DiaSemana = 7;
            item.Inicio = eh_dom_ini._getHoraHH_MM();
            item.Fim = eh_dom_fim._getHoraHH_MM();
            item.Ligado = chk_dom.isChecked();
            listaAgenda.add(item);
            //- Dispara o evento
            if (onSelecionou != null)
            {
                onSelecionou.onSelecionou(true, listaAgenda);
            }
        });
        //-
        butCancelar.setOnClickListener((View v) -> {
            dismiss();
            if (onSelecionou != null)
            {
                onSelecionou.onSelecionou(false, null);
            }
        });
        //-
        CarregaDados(AgendaSync);
    }
    //-
    private void CarregaDados(ArrayList<AgendaSync> AgendaSync)
    {
        if (AgendaSync == null || AgendaSync.size()==0)
        {
            //- Cria o array de AgendaSync com tudo ativado, das 00:00 às 23:59
            //-
            AgendaSync = new ArrayList<>();
            //- Segunda-feira
            AgendaSync item = new AgendaSync();
            item.DiaSemana = 1;
            item.Inicio = "00:00";
            item.Fim = "23:59";
            item.Ligado = true;
            AgendaSync.add(item);
            //- Terça-feira
            item = new AgendaSync();
            item.DiaSemana = 2;
            item.Inicio = "00:00";
            item.Fim = "23:59";
            item.Ligado = true;
            AgendaSync.add(item);
            //- Quarta-feira
            item = new AgendaSync();
            item.DiaSemana = 3;
            item.Inicio = "00:00";
            item.Fim = "23:59";
            item.Ligado = true;
            AgendaSync.add(item);
            //- Quinta-feira
            item = new AgendaSync();
            item.DiaSemana = 4;
            item.Inicio = "00:00";
            item.Fim = "23:59";
            item.Ligado = true;
            AgendaSync.add(item);
            //- Sexta-feira
            item = new AgendaSync();
            item.DiaSemana = 5;
            item.Inicio = "00:00";
            item.Fim = "23:59";
            item.Ligado = true;
            AgendaSync.add(item);
            //- Sábado
            item = new AgendaSync();
            item.DiaSemana = 6;
            item.Inicio = "00:00";
            item.Fim = "23:59";
            item.Ligado = true;
            AgendaSync.add(item);
            //- Domingo
            item = new AgendaSync();
            item.DiaSemana = 7;
            item.Inicio = "00:00";
            item.Fim = "23:59";
            item.Ligado = true;
            AgendaSync.add(item);
        }
        //-
        for(AgendaSync item : AgendaSync)
        {
            switch (item.DiaSemana) {
                case 1:
                    chk_seg.setChecked(item.Ligado);
                    eh_seg_ini._setHoraHH_MM(item.Inicio);
                    eh_seg_fim._setHoraHH_MM(item.Fim);
                    break;
                case 2:
                    chk_ter.setChecked(item.Ligado);
                    eh_ter_ini._setHoraHH_MM(item.Inicio);
                    eh_ter_fim._setHoraHH_MM(item.Fim);
                    break;
                case 3:
                    chk_qua.setChecked(item.Ligado);
                    eh_qua_ini._setHoraHH_MM(item.Inicio);
                    eh_qua_fim._setHoraHH_MM(item.Fim);
                    break;
                case 4:
                    chk_qui.setChecked(item.Ligado);
                    eh_qui_ini._setHoraHH_MM(item.Inicio);
                    eh_qui_fim._setHoraHH_MM(item.Fim);
                    break;
                case 5:
                    chk_sex.setChecked(item.Ligado);
                    eh_sex_ini._setHoraHH_MM(item.Inicio);
                    eh_sex_fim._setHoraHH_MM(item.Fim);
                    break;
                case 6:
                    chk_sab.setChecked(item.Ligado);
                    eh_sab_ini._setHoraHH_MM(item.Inicio);
                    eh_sab_fim._setHoraHH_MM(item.Fim);
                    break;
                case 7:
                    chk_dom.setChecked(item.Ligado);
                    eh_dom_ini._setHoraHH_MM(item.Inicio);
                    eh_dom_fim._setHoraHH_MM(item.Fim);
                    break;
            }
        }
    }
}
