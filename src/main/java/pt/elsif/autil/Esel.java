/*
 * Provides a Spinner that keeps parallel lists of keys and display texts parsed from one delimited
 * string, shows the texts and reports the key of the chosen row. SetLista splits the string into
 * items and each item into key and text, then installs an ArrayAdapter over the texts. The
 * selection listener set in the two-argument constructor records the chosen position and fires the
 * OnSelClick callback. GetChave and GetTexto read both lists at that position, and SetChave
 * selects a row by its key.
 */
package pt.elsif.autil;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;

public class Esel extends Spinner {
    /**
     * chaves and Textos are parallel: the same index holds one item's key and its text.
     */
    ArrayList<String> chaves = new ArrayList<String>();
    ArrayList<String> Textos = new ArrayList<String>();
    Spinner sp;
    /**
     * Index of the current row, starting at 0; it is set by the selection listener and by
     * SetChave.
     */
    int actualpos;
    int ItemResourceID;
    /**
     * The last list string given to SetLista, returned unchanged by GetLista.
     */
    String m_lista="";
    public interface OnSelClickListener
    {
        void onSelClick();
    }


    OnSelClickListener onSelClicou = null;

    public Esel(Context context) {
        this(context, null);
    }

    public Esel(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This constructor, also reached from the context-only one, sets sp and the selection
        // listener that keeps actualpos in step with the user's choice.
        sp=this;
        this.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                actualpos = position;
                if(onSelClicou!=null) onSelClicou.onSelClick();

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    public Esel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnSelClickListener(OnSelClickListener listener)
    {
        onSelClicou=listener;
    }

    /**
     * Fires the callback without changing the selection.
     */
    public void performOnSelClick()
    {
        if(onSelClicou!=null) onSelClicou.onSelClick();
    }

    /**
     * Returns "" instead of throwing when the list is empty or actualpos is out of range.
     */
    public String GetChave()
    {
        try{
            return(chaves.get(actualpos));
        }
        catch (Exception ignored)
        {
        }
        return("");
    }

    public String GetTexto()
    {
        try
        {
            return(Textos.get(actualpos));
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return("");
    }

    /**
     * An unknown key is ignored and the selection is left as it was; with duplicate keys the first
     * match wins.
     */
    public void SetChave(String chave)
    {
        if(chaves.contains(chave))
        {
            int posicao = chaves.indexOf(chave);
            sp.setSelection(posicao);
            // Set directly as well, so GetChave reflects the new key without waiting for the
            // selection listener to fire.
            actualpos=posicao;
        }
    }

    public String GetLista(){ return(m_lista);}

    public void SetLista(String lista, String Separador1, String Separador2)
     {
         // Uses R.layout.spinneradapter as the item layout.
         SetLista0(lista, Separador1, Separador2, R.layout.spinneradapter);
     }

    public void SetLista(String lista, String Separador1, String Separador2, int ItemTextResource)
    {
        SetLista0(lista, Separador1, Separador2, ItemTextResource);
    }

     /**
      * Both separators are regular expressions, since String.split takes a regex. For example,
      * "1;Lisboa|2;Porto" with ";" and "\\|" gives chaves ["1","2"] and Textos ["Lisboa","Porto"].
      */
     private void SetLista0(String lista, String Separador1, String Separador2, int ItemTextResource)
     {
         int contador;
         m_lista=lista;
         sp = this;
         // A blank or whitespace-only string clears both lists, so the spinner shows no rows.
         if(lista.trim().length()==0)
         {
             Textos = new ArrayList<>();
             chaves = new ArrayList<>();

         }
         else {
             String[] items = lista.split(Separador2);

             sp = this;
             String chave = "";
             String texto = "";
             chaves = new ArrayList<String>();
             Textos = new ArrayList<String>();

             for (contador = 0; contador < items.length; contador++) {
                 String[] itemlista = items[contador].split(Separador1);

                 try {
                     chave = itemlista[0];
                 } catch (Exception ex) {
                     ex.printStackTrace();
                     chave = "";
                 }
                 try {
                     // An item with no Separador1 has no second part, so the caught index
                     // exception leaves its text as "".
                     texto = itemlista[1];
                 } catch (Exception ex) {
                     ex.printStackTrace();
                     texto = "";
                 }
                 chaves.add(chave);
                 Textos.add(texto);


             }
         }
         // A resource ID of 0 falls back to the default spinneradapter layout.
         if(ItemTextResource==0) {
             ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                     getContext(), R.layout.spinneradapter, Textos);

             sp.setAdapter(adapter);

         }else{
             ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                     getContext(), ItemTextResource, Textos);
             sp.setAdapter(adapter);
         }
     }

}
