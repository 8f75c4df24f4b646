/*
 * Stand-in (stubs/) for the cards library's card view: a vertical layout that shows one card.
 */
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import it.gmariotti.cardslib.library.internal.Card;

public class CardViewNative extends LinearLayout {
    private Card card;

    public CardViewNative(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public Card getCard() {
        return card;
    }

    public void setCard(Card card) {
        this.card = card;
        removeAllViews();
        card.setupViews(this);
    }

    /**
     * Shows another card in place of the current one.
     */
    public void replaceCard(Card card) {
        setCard(card);
    }
}
