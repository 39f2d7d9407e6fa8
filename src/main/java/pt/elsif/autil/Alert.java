/*
 * Shows Android alert dialogs built from plain strings. A dialog can be a message with up to two
 * buttons, a single-choice list or a multi-choice list, and each list is parsed from
 * "key:text;key:text". Every public Show method delegates to ShowAlert0, which resets this
 * instance's selection state, builds and shows the dialog, and returns it. The list click handlers
 * write the current choice into fields of this instance. The button handlers read those fields at
 * click time and pass them to whichever listeners are set, so one Alert holds the state of the
 * dialog it showed last.
 */
package pt.elsif.autil;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class Alert {

    /**
     * Codes passed as whichButton to the listeners: 1 for the positive button and 2 for the
     * negative, in place of the code Android reports for the click.
     */
    public final static int Button1 = 1;
    public final static int Button2 = 2;

    private Context ctx;
    private AlertDialog.Builder alert;

    /**
     * Opaque value given to the constructor and passed back unchanged, only to the tagged
     * listener.
     */
    private Object mtag;

    /**
     * True only while the last dialog shown has a multi-choice list; buildListaSelectedItems
     * checks it so that other dialogs report an empty list.
     */
    private boolean monmultisel = false;
    /**
     * Parallel arrays from the last parsed list, holding the key and the display text of each item
     * at the same index.
     */
    private String[] mchaves, mlista;
    /**
     * Current checked state of each multi-choice item, with the same length and order as mchaves.
     */
    private boolean[] mchecked;
    /**
     * Single-selection result read by the button callbacks. ShowAlert0 clears it for each
     * single-selection list, so only keys of the current list are returned.
     */
    private String mselkey = "";
    private String mseltext = "";
    /**
     * Drawable resource id; 0 means no icon is set on the builder.
     */
    private int micon = 0;

    // region RetAlertListener
    public interface RetAlertListener {
        /**
         * Called from either button. SingleSelectedKey and SingleSelectedText hold the
         * single-choice pick, and MultiSelectedList holds the checked keys joined by ";".
         */
        void RetAlert(Context ctx, int whichButton, String SingleSelectedKey, String SingleSelectedText, String MultiSelectedList);
    }

    RetAlertListener onRetAlert = null;

    /**
     * Set Listener para o Retorno da Class
     */
    public void setOnRetAlertListener(RetAlertListener listener) {
        onRetAlert = listener;
    }
    // endregion


    // region RetAlertListenerWithTag
    public interface RetAlertListenerWithTag {
        /**
         * Receives the same values as RetAlert plus the tag from the constructor; if both
         * listeners are set, both are called, the plain one first.
         */
        void RetAlertWithTag(Context ctx, int whichButton, String SingleSelectedKey, String SingleSelectedText, String MultiSelectedList, Object Tag);
    }

    RetAlertListenerWithTag onRetAlertWithTag = null;

    /**
     * Set Listener para o Retorno da Class
     */
    public void setOnRetAlertListenerWithTag(RetAlertListenerWithTag listener) {
        onRetAlertWithTag = listener;
    }
    // endregion


    //region Constructors

    public Alert(Context ctx) {
        this.ctx = ctx;
    }

    public Alert(Context ctx, Object Tag) {
        this.ctx = ctx;
        this.mtag = Tag;
    }


    //endregion

    // region Properties

    /**
     * Define icon para a Janela (R.drawable.ic_launcher)
     */
    public void setIcon(int id) {
        micon = id;
    }

    /**
     * Obtem o Id do icon da Janela
     */
    public int getIcon() {
        return micon;
    }

    // endregion

    // region ShowInfoAlert
    public AlertDialog ShowInfoAlert(String Title, String Message, String Ok_Button) {
        return ShowAlert0(Title, Message, Ok_Button, "", "", "", "");
    }
    // endregion

    // region ShowOkCancelAlert
    public AlertDialog ShowOkCancelAlert(String Title, String Message) {
        // The captions are fixed to Ok and Cancelar, and pressing Cancelar reports Button2.
        return ShowAlert0(Title, Message, "Ok", "Cancelar", "", "", "");
    }
    // endregion

    // region Show2ButtonAlert
    public AlertDialog Show2ButtonAlert(String Title, String Message, String CaptionButton1, String CaptionButton2) {
        return ShowAlert0(Title, Message, CaptionButton1, CaptionButton2, "", "", "");
    }
    // endregion

    // region ShowSingleSelDialog
    // SingleSelListItems - Ex: var1:Descricao1; var2:Descricao2;
    public AlertDialog ShowSingleSelDialog(String Title, String CaptionButton1, String CaptionButton2, String SingleSelListItems, String DefaultSingleSelItem) {
        // SingleSelListItems is parsed by ShowAlert0, and DefaultSingleSelItem names a key that is
        // compared without regard to case.
        return ShowAlert0(Title, "", CaptionButton1, CaptionButton2, SingleSelListItems, "", DefaultSingleSelItem);
    }
    // endregion


    // region ShowMultiSelDialog
    public AlertDialog ShowMultiSelDialog(String Title, String CaptionButton1, String CaptionButton2, String MultiSelListItems, String DefaultmultiSelItems) {
        // DefaultmultiSelItems is a ";"-separated list of keys to check at the start, e.g. "a;c".
        return ShowAlert0(Title, "", CaptionButton1, CaptionButton2, "", MultiSelListItems, DefaultmultiSelItems);
    }
    // endregion

    // region private ShowSingleSelDialog
    private AlertDialog ShowAlert0(String Title, String Message, String CaptionButton1, String CaptionButton2, String SingleSelListItems, String MultiSelListItems, String DefaultSel) {
        // Cleared first so that a dialog without a multi-choice list never reports keys checked in
        // an earlier dialog.
        monmultisel = false;

        // A new builder is made on each call, so no buttons or lists from an earlier dialog carry
        // over.
        alert = new AlertDialog.Builder(ctx);

        if (micon != 0)
            alert.setIcon(micon);

        alert.setTitle(Title);
        if (!"".equals(Message))
            alert.setMessage(Message);

        // An empty caption leaves that button out, which is how ShowInfoAlert gets a single
        // button.
        if (!"".equals(CaptionButton1)) {
            alert.setPositiveButton(CaptionButton1, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // The key, text and list are read when the button is pressed, so they reflect
                    // the user's last clicks on the list.
                    if (onRetAlert != null)
                        onRetAlert.RetAlert(ctx, Button1, mselkey, mseltext, buildListaSelectedItems());

                    if (onRetAlertWithTag != null)
                        onRetAlertWithTag.RetAlertWithTag(ctx, Button1, mselkey, mseltext, buildListaSelectedItems(), mtag);
                }
            });
        }

        if (!"".equals(CaptionButton2)) {
            alert.setNegativeButton(CaptionButton2, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (onRetAlert != null)
                        onRetAlert.RetAlert(ctx, Button2, mselkey, mseltext, buildListaSelectedItems());
                    if (onRetAlertWithTag != null)
                        onRetAlertWithTag.RetAlertWithTag(ctx, Button2, mselkey, mseltext, buildListaSelectedItems(), mtag);
                }
            });
        }

        if (!"".equals(SingleSelListItems)) {
            // Java's split drops trailing empty strings, so "a:Alfa;b:Beta;" yields two items.
            String rem[] = SingleSelListItems.split(";");

            mselkey = "";
            mseltext = "";

            mchaves = new String[rem.length];
            mlista = new String[rem.length];
            int sel = -1;

            for (int p = 0; p < rem.length; p++) {
                String par[] = rem[p].split(":");
                try {
                    // An item with no ":" fails at par[1]; the exception is swallowed, leaving its
                    // key set and its text null.
                    mchaves[p] = par[0];
                    mlista[p] = par[1];

                    // Example: items "a:Alfa;b:Beta" with default "B" give mselkey b, mseltext
                    // Beta and sel 1, so Beta shows as checked.
                    if (par[0].toLowerCase().equals(DefaultSel.toLowerCase())) {
                        mselkey = mchaves[p];
                        mseltext = mlista[p];
                        sel = p;
                    }
                } catch (Exception e) {
                }
            }

            if (mselkey == null) {
                mselkey = mchaves[0];
                mseltext = mlista[0];
            }

            // When no default matched, the first item becomes the result if a button is pressed
            // before any pick, while sel stays -1 so the list shows nothing checked.
            if ((mselkey == "")) {
                mselkey = mchaves[0];
                mseltext = mlista[0];
            }

            alert.setSingleChoiceItems(mlista, sel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only a non-negative which is an item position, so only a real item click
                    // updates the pick.
                    if (which >= 0) {
                        mselkey = mchaves[which];
                        mseltext = mlista[which];
                    }
                }
            });
        }


        if (!"".equals(MultiSelListItems)) {
            // Set here so that buildListaSelectedItems reports this list's keys when a button is
            // pressed.
            monmultisel = true;

            String rem[] = MultiSelListItems.split(";");

            mchaves = new String[rem.length];
            mlista = new String[rem.length];
            mchecked = new boolean[rem.length];
            // defsel seeds the dialog's initial checks; mchecked starts equal to it and is then
            // updated by each toggle, giving the button handlers the current state.
            boolean defsel[] = new boolean[rem.length];

            for (int p = 0; p < rem.length; p++) {
                String par[] = rem[p].split(":");
                try {
                    mchaves[p] = par[0];
                    mlista[p] = par[1];
                } catch (Exception e) {
                }

                // Whole-key test on the defaults without regard to case, e.g. "a;c" checks keys a and c.
                if (containsKey(DefaultSel, mchaves[p])) {
                    defsel[p] = true;
                    mchecked[p] = true;
                } else {
                    defsel[p] = false;
                    mchecked[p] = false;
                }
            }

            alert.setMultiChoiceItems(mlista, defsel, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    mchecked[which] = isChecked;
                }
            });
        }

        // The dialog is created and shown here, and it is returned so the caller can keep or
        // dismiss it.
        AlertDialog alertd = alert.create();
        alertd.show();

        return alertd;
    }
    // endregion

    // region buildListaSelectedItems - Gera Lista dos Items Selecionados (Multi Select)
    private String buildListaSelectedItems() {
        String lista = "";

        // Plain and single-choice dialogs report an empty list.
        if (monmultisel == false)
            return "";

        // Example: keys a, b and c with a and c checked build "a;c;", and the trailing separator
        // is then cut to give "a;c"; with none checked the result is "".
        for (int p = 0; p < mchecked.length; p++) {
            if (mchecked[p] == true)
                lista = lista.concat(mchaves[p]).concat(";");
        }

        if (lista.endsWith(";"))
            lista = lista.substring(0, lista.length() - 1);

        return lista;
    }
    // endregion

    private static boolean containsKey(String list, String key) {
        // Each entry is trimmed and compared without regard to case, so " A ;c" contains key a,
        // but "ab" does not.
        for (String k : list.split(";")) {
            if (k.trim().equalsIgnoreCase(key.trim()))
                return true;
        }
        return false;
    }

}
