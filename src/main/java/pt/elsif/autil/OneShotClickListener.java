/*
 * Forwards only the first click to onClicked; later clicks on the same listener instance are
 * ignored.
 */
package pt.elsif.autil;

import android.view.View;

public abstract class OneShotClickListener implements View.OnClickListener
{

    private boolean hasClicked;

    @Override
    public final void onClick(View view)
    {
        if (!hasClicked)
        {
            onClicked(view);
            hasClicked=true;
        }
    }

    public abstract void onClicked(View view);

}
