/*
 * Declares how a generic item type T is counted, walked by child index and bound into title,
 * summary and icon views or a whole view, plus access to a current item and an adapter.
 */
package ru.solranor.apktoom.view;

import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public interface ItemBinder<T> {

	boolean hasItems();

	int getChildCount(T item);

	T getChild(T item, int index);

	void bindViews(TextView titleView, TextView summaryView, ImageView iconView, T item);
	
	void bindView(T item, View view);

	T getCurrent();

	void setAdapter(BaseAdapter adapter);

}
