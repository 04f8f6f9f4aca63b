// Stand-in for CommonsWare cwac-merge's com.commonsware.cwac.merge.MergeAdapter (not served): only the members the app calls.
package com.commonsware.cwac.merge;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows added views and adapters one after another in a single list. Views are fixed,
 * non-selectable rows; changes in an added adapter are passed on to this adapter's observers.
 */
public class MergeAdapter extends BaseAdapter {

    private final List<Object> pieces = new ArrayList<>();
    private final DataSetObserver cascade = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };

    public void addAdapter(ListAdapter adapter) {
        pieces.add(adapter);
        adapter.registerDataSetObserver(cascade);
    }

    public void addView(View view) {
        pieces.add(view);
    }

    /** Returns the adapter holding the row, with position turned into its local index in pos[0]. */
    private Object pieceAt(int[] pos) {
        for (Object piece : pieces) {
            int size = piece instanceof View ? 1 : ((ListAdapter) piece).getCount();
            if (pos[0] < size) {
                return piece;
            }
            pos[0] -= size;
        }
        // An out-of-range position yields null here, so getItem, getItemId, getItemViewType,
        // getView and isEnabled throw NullPointerException. cwac-merge's MergeAdapter instead
        // gives null from getItem for such a position.
        return null;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public int getCount() {
        int count = 0;
        for (Object piece : pieces) {
            count += piece instanceof View ? 1 : ((ListAdapter) piece).getCount();
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        int[] pos = {position};
        Object piece = pieceAt(pos);
        return piece instanceof View ? piece : ((ListAdapter) piece).getItem(pos[0]);
    }

    @Override
    public long getItemId(int position) {
        int[] pos = {position};
        Object piece = pieceAt(pos);
        return piece instanceof View ? -1 : ((ListAdapter) piece).getItemId(pos[0]);
    }

    @Override
    public int getItemViewType(int position) {
        int[] pos = {position};
        Object piece = pieceAt(pos);
        if (piece instanceof View) {
            return IGNORE_ITEM_VIEW_TYPE;
        }
        int offset = 0;
        for (Object p : pieces) {
            if (p == piece) {
                break;
            }
            if (p instanceof ListAdapter) {
                offset += ((ListAdapter) p).getViewTypeCount();
            }
        }
        int type = ((ListAdapter) piece).getItemViewType(pos[0]);
        return type < 0 ? type : offset + type;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int[] pos = {position};
        Object piece = pieceAt(pos);
        return piece instanceof View ? (View) piece : ((ListAdapter) piece).getView(pos[0], convertView, parent);
    }

    @Override
    public int getViewTypeCount() {
        int count = 0;
        for (Object piece : pieces) {
            if (piece instanceof ListAdapter) {
                count += ((ListAdapter) piece).getViewTypeCount();
            }
        }
        return Math.max(count, 1);
    }

    @Override
    public boolean isEnabled(int position) {
        int[] pos = {position};
        Object piece = pieceAt(pos);
        return !(piece instanceof View) && ((ListAdapter) piece).isEnabled(pos[0]);
    }
}
