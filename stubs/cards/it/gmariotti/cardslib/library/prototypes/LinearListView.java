/*
 * Stand-in (stubs/) for the cards library's LinearListView: rows stacked in a vertical
 * LinearLayout, a tap on a row handed to its item's click listener.
 */
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

public class LinearListView extends LinearLayout {
    public LinearListView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public void addRow(View row, final int position, final CardWithList.ListObject item) {
        row.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (item.getOnItemClickListener() != null) {
                    item.getOnItemClickListener().onItemClick(LinearListView.this, view, position, item);
                }
            }
        });
        addView(row);
    }
}
