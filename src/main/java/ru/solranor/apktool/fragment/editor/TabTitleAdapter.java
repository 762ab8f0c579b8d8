/*
 * Feeds a title list from whatever PagerAdapter the ViewPager currently holds. It listens for
 * adapter swaps, moves its data observer from the old adapter to the new one, and relays each
 * change or invalidation as its own. This keeps the titles, including the asterisk on edited tabs,
 * in step with the pager.
 */
package ru.solranor.apktool.fragment.editor;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ru.solranor.apktool.fragment.EditorFragment;
import ru.solranor.apktoom.R;

public class TabTitleAdapter extends BaseAdapter implements ViewPager.OnAdapterChangeListener {

	private final DataSetObserver observer = new AdapterObserver();

	private final EditorFragment fragment;

	private PagerAdapter adapter;

	public TabTitleAdapter(EditorFragment fragment, ViewPager pager) {
		this.fragment = fragment;
		// Empty until the pager reports an adapter, so getCount returns 0 before then.
		adapter = null;
		pager.addOnAdapterChangeListener(this);
	}

	@Override
	public void onAdapterChanged(ViewPager vp, PagerAdapter oldAdapter, PagerAdapter newAdapter) {
		adapter = newAdapter;
		if (oldAdapter != null) oldAdapter.unregisterDataSetObserver(observer);
		if (newAdapter != null) newAdapter.registerDataSetObserver(observer);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return adapter == null ? 0 : adapter.getCount();
	}

	@Override
	public Object getItem(int position) {
		return adapter.getPageTitle(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses a recycled row when one is given, otherwise inflates the title layout; the text
		// is re-read from the pager adapter each time.
		if (convertView == null) {
			convertView = fragment.getLayoutInflater().inflate(R.layout.title, parent, false);
		}
		((TextView) convertView.findViewById(R.id.name)).setText(adapter.getPageTitle(position));
		return convertView;
	}

	class AdapterObserver extends DataSetObserver {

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
