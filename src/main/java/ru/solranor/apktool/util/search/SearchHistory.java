/*
 * Keeps a list of search strings per id in a private SharedPreferences file and shows it as a
 * pop-up list under a search field. Entries live under keys item_0, item_1 and onward, oldest
 * first; getItems reads them back in that order and every change is written through the one shared
 * editor. The pop-up lists the newest first; tapping a row's label fills the EditText and raises
 * the keyboard, while tapping its detail view deletes that entry.
 */
package ru.solranor.apktool.util.search;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.ListPopupWindow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.solranor.apktool.util.Toaster;
import ru.solranor.apktoom.R;

public class SearchHistory {

    private Context context;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    /**
     * Together with the id this names the preferences file, e.g. "search_history_global" for the
     * one-argument constructor.
     */
    private String prefix = "search_history_";
    /**
     * Upper bound on stored entries; getItems only reads keys item_0 to item_49, so nothing beyond
     * them is ever seen.
     */
    private int maxSize = 50;
    private InputMethodManager inputMethod;
    private ImageView anchorView;

    public SearchHistory(Context context) {
        this(context, "global");
    }

    public SearchHistory(Context context, String id) {
        this.context = context;
        inputMethod = (InputMethodManager) this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
        this.prefs = context.getSharedPreferences(prefix + id, Context.MODE_PRIVATE);
        this.editor = prefs.edit();
    }

    /**
     * anchorView is kept so that deleting the last entry in the pop-up can hide it; nothing is
     * shown when the history is empty, and the items are reversed so the most recent search is
     * listed first.
     */
    public void show(ImageView anchorView, EditText find) {
        this.anchorView = anchorView;
        List<String> items = getItems();
        if (!items.isEmpty()) {
            Collections.reverse(items);
            ListPopupWindow popup = new ListPopupWindow(context);
            HistoryAdapter adapter = new HistoryAdapter(popup, items, find);
            popup.a(adapter);
            popup.b(find);
            popup.a(true);
            popup.b_();
        }
    }

    public boolean isEmpty() {
        return getItems().isEmpty();
    }

    /**
     * Returns false only for a string Toaster.isEmpty rejects; otherwise the string ends up as the
     * last, newest entry.
     */
    public boolean add(String str) {
        if (Toaster.isEmpty(str)) return false;
        List<String> items = getItems();
        int count = items.size();
        boolean moveToLast = false;
        if (items.contains(str)) {
            // shift the following entries down and put the existing one at the end
            for (int i = 0; i < count - 1 ; i++) {
                // Example with items [a, b, c] and str "a": i=0 matches and item_0 becomes b, i=1
                // sets item_1 to c, then item_2 becomes a, giving [b, c, a].
                if (items.get(i).equals(str)) moveToLast = true;
                if (moveToLast) editor.putString("item_" + i, items.get(i + 1));
            }
            editor.putString("item_" + (count - 1), str);
            editor.commit();
            return true;
        }
        if (count >= maxSize) {
            // history is full: drop the oldest entry
            editor.putString("item_" + (maxSize - 1), str);
            editor.commit();
            // The new string goes to the last slot first, then each earlier slot takes its
            // successor from the snapshot read above, so item_0 is lost: [s0 … s49] becomes [s1 …
            // s49, str].
            for (int i = 0; i < maxSize - 1; i++) {
                editor.putString("item_" + i, items.get(i + 1));
                editor.commit();
            }
            return true;
        }
        // With room left the string takes the next index; this relies on keys being contiguous
        // from item_0, which remove keeps by rewriting them all.
        editor.putString("item_" + (count), str);
        editor.commit();
        return true;
    }

    /**
     * Missing keys are skipped rather than ending the scan, so gaps still yield a compact list.
     */
    public List<String> getItems() {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < maxSize; i++) {
            String text = prefs.getString("item_" + i, null);
            if (text == null) continue;
            items.add(text);
        }
        return items;
    }

    /**
     * Only the first occurrence is removed; the whole preferences file is cleared and the
     * remaining items are rewritten from item_0 so the indexes stay contiguous.
     */
    public void remove(String str) {
        List<String> items = getItems();
        if (!items.isEmpty() && items.contains(str)) {
            items.remove(str);
            clear();
            for (int i = 0; i < items.size(); i++) {
                editor.putString("item_" + i, items.get(i));
                editor.commit();
            }
        }
    }

    public void clear() {
        editor.clear();
        editor.commit();
    }

    private class HistoryAdapter extends BaseAdapter {

        private List<String> items = null;
        private ListPopupWindow popup;
        private EditText find;

        public HistoryAdapter(ListPopupWindow popup, List<String> list, EditText find) {
            this.popup = popup;
            items = list;
            this.find = find;
        }

        public String getString(int position) {
            return items != null ? items.get(position) : null;
        }

        @Override
        public int getCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return getString(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ViewHolder holder;
            if (v == null) {
                LayoutInflater vi;
                vi = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.history_item, null);
                holder = new ViewHolder();
                holder.label = (TextView) v.findViewById(R.id.historyitemTextView1);
                holder.detail = (TextView) v.findViewById(R.id.historyitemTextView2);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }
            holder.position = position;
            final String string = items.get(position);
            if (string != null) {
                holder.label.setText(string);
                // Listeners are recreated on each bind, so a reused row acts on the string it
                // currently shows.
                holder.label.setOnClickListener(new TextClickListener(string));
                holder.detail.setOnClickListener(new DeleteClickListener(string));
            }
            return v;
        }

        class TextClickListener implements View.OnClickListener {

            private final String text;
            TextClickListener(String text) {
                this.text = text;
            }
            @Override
            public void onClick (View v) {
                popup.c();
                find.setText(text);
                find.requestFocus();
                find.setSelection(text.length());
                // The keyboard request is posted 100 ms after requestFocus rather than made at
                // once.
                new Handler().postDelayed(new ShowKeyboard(), 100);
            }

            class ShowKeyboard implements Runnable {
                @Override
                public void run() {
                    inputMethod.showSoftInput(find, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        }

        class DeleteClickListener implements View.OnClickListener {

            private final String text;
            DeleteClickListener(String text) {
                this.text = text;
            }
            @Override
            public void onClick (View v) {
                // Deletes from storage and from the adapter's own reversed copy; when nothing
                // remains the anchor view is hidden, otherwise the list is refreshed.
                remove(text);
                items.remove(text);
                if (items.isEmpty()) {
                    popup.c();
                    anchorView.setVisibility(View.GONE);
                } else notifyDataSetChanged();
            }
        }
    }

    private class ViewHolder {
        public int position;
        public TextView label;
        public TextView detail;
    }
}
