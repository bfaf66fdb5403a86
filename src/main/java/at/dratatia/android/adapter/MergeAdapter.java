package at.dratatia.android.adapter;

import android.database.DataSetObserver;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/*
 * Shows several adapters one after another in one list. When all of them are empty, it shows a
 * single row with the no-items text instead.
 */
public class MergeAdapter extends BaseAdapter {

    private final List<ListAdapter> adapters = new ArrayList<ListAdapter>();
    private String noItemsText;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }
    };

    public void addAdapter(ListAdapter adapter) {
        adapters.add(adapter);
        adapter.registerDataSetObserver(observer);
        notifyDataSetChanged();
    }

    public void setNoItemsText(String text) {
        noItemsText = text;
        notifyDataSetChanged();
    }

    private int getPiecesCount() {
        int count = 0;
        for (ListAdapter piece : adapters) {
            count += piece.getCount();
        }
        return count;
    }

    /**
     * The piece that shows the merged position, or null past the end.
     */
    private ListAdapter pieceAt(int position) {
        for (ListAdapter piece : adapters) {
            if (position < piece.getCount()) {
                return piece;
            }
            position -= piece.getCount();
        }
        return null;
    }

    /**
     * The merged position of the piece's first row.
     */
    private int startOf(ListAdapter piece) {
        int start = 0;
        for (ListAdapter before : adapters.subList(0, adapters.indexOf(piece))) {
            start += before.getCount();
        }
        return start;
    }

    private boolean showsNoItems() {
        return noItemsText != null && getPiecesCount() == 0;
    }

    @Override
    public int getCount() {
        return showsNoItems() ? 1 : getPiecesCount();
    }

    @Override
    public Object getItem(int position) {
        if (showsNoItems()) {
            return noItemsText;
        }
        ListAdapter piece = pieceAt(position);
        return piece == null ? null : piece.getItem(position - startOf(piece));
    }

    @Override
    public long getItemId(int position) {
        if (showsNoItems()) {
            return position;
        }
        ListAdapter piece = pieceAt(position);
        return piece == null ? -1 : piece.getItemId(position - startOf(piece));
    }

    /**
     * The pieces' view types one after another, plus one for the no-items row.
     */
    @Override
    public int getViewTypeCount() {
        int count = 1;
        for (ListAdapter piece : adapters) {
            count += piece.getViewTypeCount();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int typeOffset = 0;
        if (!showsNoItems()) {
            for (ListAdapter piece : adapters) {
                int size = piece.getCount();
                if (position < size) {
                    return typeOffset + piece.getItemViewType(position);
                }
                position -= size;
                typeOffset += piece.getViewTypeCount();
            }
        }
        // the no-items row has the last type
        return getViewTypeCount() - 1;
    }

    @Override
    public boolean areAllItemsEnabled() {
        if (showsNoItems()) {
            return false;
        }
        for (ListAdapter piece : adapters) {
            if (!piece.areAllItemsEnabled()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        if (showsNoItems()) {
            return false;
        }
        ListAdapter piece = pieceAt(position);
        return piece != null && piece.isEnabled(position - startOf(piece));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (showsNoItems()) {
            TextView textView = (TextView) convertView;
            if (textView == null) {
                textView = new TextView(parent.getContext());
                int padding = (int) (16 * parent.getResources().getDisplayMetrics().density);
                textView.setPadding(padding, padding, padding, padding);
                textView.setGravity(Gravity.CENTER);
            }
            textView.setText(noItemsText);
            return textView;
        }
        ListAdapter piece = pieceAt(position);
        return piece == null ? null : piece.getView(position - startOf(piece), convertView, parent);
    }
}
