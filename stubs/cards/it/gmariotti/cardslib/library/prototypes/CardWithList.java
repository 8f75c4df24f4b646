/*
 * Stand-in (stubs/) for the cards library's list card: a header and one row per child item, each
 * row inflated from getChildLayoutId(), bound by setupChildView and reporting taps to its item's
 * listener. Only what the app calls.
 */
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

public abstract class CardWithList extends Card {
    public interface ListObject {
        OnItemClickListener getOnItemClickListener();
    }

    public interface OnItemClickListener {
        void onItemClick(LinearListView parent, View view, int position, ListObject cardItem);
    }

    public static class DefaultListObject implements ListObject {
        public final Card parentCard;
        private OnItemClickListener onItemClickListener;

        public DefaultListObject(Card parentCard) {
            this.parentCard = parentCard;
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            onItemClickListener = listener;
        }

        @Override
        public OnItemClickListener getOnItemClickListener() {
            return onItemClickListener;
        }
    }

    protected CardHeader cardHeader;
    protected List<ListObject> children;

    public CardWithList(Context context) {
        super(context);
    }

    public abstract int getChildLayoutId();

    public abstract CardHeader initCardHeader();

    public abstract void initCard();

    public abstract List<ListObject> initChildren();

    public abstract View setupChildView(int position, ListObject cardItem, View convertView, ViewGroup parent);

    /**
     * Builds the header and the children.
     */
    public void init() {
        cardHeader = initCardHeader();
        initCard();
        children = initChildren();
    }

    @Override
    public void setupViews(ViewGroup cardView) {
        LayoutInflater inflater = LayoutInflater.from(context);
        if (cardHeader != null) {
            View header = inflater.inflate(cardHeader.getInnerLayout(), cardView, false);
            cardHeader.setupInnerViewElements(cardView, header);
            cardView.addView(header);
        }
        LinearListView list = new LinearListView(context);
        for (int i = 0; i < children.size(); i++) {
            View row = setupChildView(i, children.get(i), inflater.inflate(getChildLayoutId(), list, false), list);
            list.addRow(row, i, children.get(i));
        }
        cardView.addView(list);
    }
}
