/*
 * A ListView that puts its vertical scrollbar on the side chosen in AppSettings and reports every
 * data-change pass to an optional listener.
 */
package ru.solranor.apktoom.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import ru.solranor.apktoom.util.AppSettings;

public class CustomListView extends ListView {

    public CustomListView(Context context) {
        super(context);
        applyScrollbarPosition(context);
    }

    public CustomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyScrollbarPosition(context);
    }

    public CustomListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyScrollbarPosition(context);
    }

    protected void applyScrollbarPosition(Context context) {
        // The setting is read only in the constructors, so a later change to scrollbarLeft affects
        // only views created afterwards.
        if (AppSettings.scrollbarLeft) this.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);
        else this.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_RIGHT);
    }

    public static interface DataChangedListener {

        void onDataChanged();

    }

    private DataChangedListener dataChangedListener;

    @Override
    protected void handleDataChanged() {
        super.handleDataChanged();
        // The listener runs after ListView has processed the change; when it is null, nothing
        // extra happens.
        if (dataChangedListener != null) dataChangedListener.onDataChanged();
    }

    public void setHandleDataChangedListener(DataChangedListener listener) {
        // Holds a single listener: a new one replaces the old, and null removes it.
        dataChangedListener = listener;
    }

}
