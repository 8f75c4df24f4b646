/*
 * Stand-in (stubs/) for the cards library's card, which no registry here serves: a card
 * that builds its views into a CardViewNative. Only what the app calls.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.ViewGroup;

public abstract class Card {
    protected final Context context;

    public Card(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Adds the card's views to the card view.
     */
    public abstract void setupViews(ViewGroup cardView);
}
