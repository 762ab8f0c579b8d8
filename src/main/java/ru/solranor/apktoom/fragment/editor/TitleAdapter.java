/*
 * Feeds a list widget with the page titles of whichever PagerAdapter the given ViewPager holds. As
 * the pager's adapter-change listener, it moves its DataSetObserver from the old pager adapter to
 * the new one. Page changes are then forwarded as notifyDataSetChanged or
 * notifyDataSetInvalidated, and rows are inflated with the fragment's layout inflater.
 */
package ru.solranor.apktoom.fragment.editor;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ru.solranor.apktoom.R;
import ru.solranor.apktoom.fragment.EditorFragment;

// Lists the titles of the pager's current adapter and follows adapter changes
public class TitleAdapter extends BaseAdapter implements androidx.viewpager.widget.ViewPager.OnAdapterChangeListener {
    
    private androidx.viewpager.widget.PagerAdapter dataSource;
    private final DataSetObserver observer = new SourceChangeObserver();
    private final EditorFragment fragment;
    
    public TitleAdapter(EditorFragment fragment, androidx.viewpager.widget.ViewPager data) {
        this.fragment = fragment;
        // Stays null until the pager reports an adapter through onAdapterChanged, so getCount
        // returns 0 until then.
        dataSource = null;
        data.addOnAdapterChangeListener(this);
    }
    
    @Override
    public void onAdapterChanged(androidx.viewpager.widget.ViewPager sender, androidx.viewpager.widget.PagerAdapter oldData, androidx.viewpager.widget.PagerAdapter newData) {
        dataSource = newData;
        // The observer is unregistered from the old adapter before being registered on the new
        // one, so it listens to one adapter at a time.
        if (oldData != null) oldData.unregisterDataSetObserver(observer);
        if (newData != null) newData.registerDataSetObserver(observer);
        notifyDataSetChanged();
    }
    
    @Override
    public int getCount() {
        return dataSource == null ? 0 : dataSource.getCount();
    }
    
    @Override
    public Object getItem(int i) {
        // Expects dataSource to be set, which holds whenever getCount is above 0.
        return dataSource.getPageTitle(i);
    }
    
    @Override
    public long getItemId(int i) {
        // Every row reports id 0.
        return 0;
    }
    
    @Override
    public View getView(int i, View view, ViewGroup parent) {
        if (view == null) {
            view = fragment.getLayoutInflater().inflate(R.layout.title, parent, false);
        }
        TextView view1 = view.findViewById(R.id.name);
        view1.setText(dataSource.getPageTitle(i));
        return view;
    }
    
    class SourceChangeObserver extends DataSetObserver {
        
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }
        
        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
        
    }
    
}
