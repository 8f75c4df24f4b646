/*
 * Stand-in (stubs/) for the cards library's card header: a title and the layout that shows it,
 * filled by setupInnerViewElements. Only what the app calls.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class CardHeader {
    protected final Context context;
    protected final int innerLayout;
    protected String headerTitle;

    public CardHeader(Context context, int innerLayout) {
        this.context = context;
        this.innerLayout = innerLayout;
    }

    /**
     * Never shown here, since setupInnerViewElements is empty; in the cards library,
     * setupInnerViewElements shows it as the header title.
     */
    public void setTitle(String title) {
        headerTitle = title;
    }

    public int getInnerLayout() {
        return innerLayout;
    }

    /**
     * Fills the inflated header layout; subclasses bind their views here.
     */
    public void setupInnerViewElements(ViewGroup parent, View view) {
    }
}
