/*
 * Stand-in (stubs/) for the cards library's card base, which no registry here serves: a card
 * that builds its views into a CardViewNative. Only what the app calls.
 */
package cards;

import android.content.Context;
import android.view.ViewGroup;

public abstract class CardBase {
    protected final Context context;

    public CardBase(Context context) {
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
