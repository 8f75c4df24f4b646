/*
 * Stand-in (stubs/) for the cards library's card view: a vertical layout that shows one card.
 */
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import cards.CardBase;

public class CardViewNative extends LinearLayout {
    private CardBase card;

    public CardViewNative(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public CardBase getCard() {
        return card;
    }

    public void setCard(CardBase card) {
        this.card = card;
        removeAllViews();
        card.setupViews(this);
    }

    /**
     * Shows another card in place of the current one.
     */
    public void replaceCard(CardBase card) {
        setCard(card);
    }
}
