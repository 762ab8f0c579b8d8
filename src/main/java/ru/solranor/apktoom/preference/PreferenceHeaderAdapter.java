/*
 * Renders preference headers as list rows with an icon, a title and an optional summary, and hides
 * a toggle behind the help icon. getView recycles rows through a ViewHolder stored as the view tag
 * and sizes text from AppSettings.appFontSize. When themeIcons is on, it swaps light icons for
 * dark ones under a dark theme. Each row's icon gets a fresh HelpLongClickListener, and all of
 * them count into the adapter's single helpClickCount, so long presses on the help icon add up
 * across rows and redraws.
 */
package ru.solranor.apktoom.preference;

import android.content.Context;
import android.preference.PreferenceActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ru.solranor.apktoom.R;

import java.util.List;

import ru.solranor.apktoom.util.AppSettings;
import ru.solranor.apktoom.util.AppUtils;
import ru.solranor.apktoom.util.Toaster;

public class PreferenceHeaderAdapter extends ArrayAdapter<PreferenceActivity.Header> {
    private LayoutInflater inflater;
    private Context context;
    private int layoutResId;
    private boolean themeIcons;
    /**
     * Long presses on the help icon counted so far; every listener shares it, and it goes back to
     * 0 only when it reaches 3.
     */
    private int helpClickCount;

    public PreferenceHeaderAdapter(Context context, List<PreferenceActivity.Header> headers, int layoutResId, boolean themeIcons) {
        super(context, 0, headers);
        helpClickCount = 0;
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.layoutResId = layoutResId;
        this.themeIcons = themeIcons;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Inflating with attachToRoot false lets the list add the row itself; the holder
            // caches the three child views so recycled rows skip findViewById.
            convertView = inflater.inflate(layoutResId, parent, false);
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.summary = (TextView) convertView.findViewById(ru.solranor.apktoom.R.id.summary);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Sizes are set again on every bind, recycled rows included, so a changed
        // AppSettings.appFontSize shows on the next redraw; the summary is 4 sp smaller, e.g. an
        // 18 sp title gives a 14 sp summary.
        holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.appFontSize);
        holder.summary.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.appFontSize - 4);

        PreferenceActivity.Header header = getItem(position);

        if (themeIcons) {
            // A header without an icon (iconRes 0) hides the image view instead of loading
            // resource 0.
            if (header.iconRes == 0) {
                holder.icon.setVisibility(View.GONE);
            } else {
                // With a light theme the light drawable is kept; ids outside the switch pass
                // through unchanged.
                boolean isLight = AppUtils.isLightTheme(context);
                int iconRes = header.iconRes;

                // Light-theme variants are swapped for their dark counterparts
                switch (iconRes) {
                    case ru.solranor.apktoom.R.drawable.ic_edit_light:
                        iconRes = isLight ? iconRes : ru.solranor.apktoom.R.drawable.ic_edit_dark;
                        break;
                    case ru.solranor.apktoom.R.drawable.ic_build_light:
                        iconRes = isLight ? iconRes : ru.solranor.apktoom.R.drawable.ic_build_dark;
                        break;
                    case ru.solranor.apktoom.R.drawable.ic_sign_light:
                        iconRes = isLight ? iconRes : ru.solranor.apktoom.R.drawable.ic_sign_dark;
                        break;
                    case ru.solranor.apktoom.R.drawable.ic_rebuild_light:
                        iconRes = isLight ? iconRes : ru.solranor.apktoom.R.drawable.ic_rebuild_dark;
                        break;
                    case ru.solranor.apktoom.R.drawable.ic_help_light:
                        iconRes = isLight ? iconRes : ru.solranor.apktoom.R.drawable.ic_help_dark;
                        break;
                    case ru.solranor.apktoom.R.drawable.ic_update_light:
                        iconRes = isLight ? iconRes : ru.solranor.apktoom.R.drawable.ic_update_dark;
                        break;
                }

                // Visibility is set back explicitly because a recycled row may have had its icon
                // hidden for an earlier header.
                holder.icon.setVisibility(View.VISIBLE);
                holder.icon.setImageResource(iconRes);
            }
        } else {
            // Without themeIcons the header's icon id is used as is, with no hiding and no theme
            // swap.
            holder.icon.setImageResource(header.iconRes);
        }

        holder.title.setText(header.getTitle(context.getResources()));
        CharSequence summary = header.getSummary(context.getResources());
        // The summary is switched between VISIBLE and GONE on each bind for the same recycling
        // reason.
        if (!Toaster.isEmpty(summary)) {
            holder.summary.setVisibility(View.VISIBLE);
            holder.summary.setText(summary);
        } else {
            holder.summary.setVisibility(View.GONE);
        }

        // A new listener is attached on each bind; it keeps the header rather than the drawn icon,
        // which the id check in onLongClick relies on.
        holder.icon.setOnLongClickListener(new HelpLongClickListener(header));
        return convertView;
    }

    // Three long presses on the help icon toggle the "amdm" preference
    class HelpLongClickListener implements View.OnLongClickListener {
        private final PreferenceHeaderAdapter owner = PreferenceHeaderAdapter.this;
        private final PreferenceActivity.Header header;

        HelpLongClickListener(PreferenceActivity.Header header) {
            this.header = header;
        }

        @Override
        public boolean onLongClick(View view) {
            boolean consumed = false;
            // This compares against the header's original id, which stays ic_help_light even when
            // the dark icon is drawn, so the count works in both themes; other icons return false
            // and leave the long press unconsumed.
            if (this.header.iconRes == ru.solranor.apktoom.R.drawable.ic_help_light) {
                owner.helpClickCount++;
                if (owner.helpClickCount >= 3) {
                    // On the third counted press the stored flag (default false) is flipped; if it
                    // was false it becomes true and the toast reads "DM ON".
                    boolean isDm = AppSettings.getPrefBoolean(owner.context, "amdm", false);
                    AppSettings.setPrefBoolean(owner.context, "amdm", !isDm);
                    Toaster.showToast(owner.context, new StringBuffer().append("DM ").append(isDm ? "OFF" : "ON").toString());
                    owner.helpClickCount = 0;
                }
                consumed = true;
            }
            return consumed;
        }
    }

    private class ViewHolder {
        ImageView icon;
        TextView title;
        TextView summary;

        public ViewHolder() {
        }
    }
}
