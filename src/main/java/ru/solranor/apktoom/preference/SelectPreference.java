/*
 * Lets the user edit the output directory preference in a dialog holding a text field and a browse
 * button. onClick fills the field from the "output_directory" shared preference and shows the
 * dialog. The browse button opens a second, file-browser dialog, and SetPathRunnable writes its
 * chosen path back into that field. The path is stored only by DirectoryDialogClickListener on the
 * positive button, using whatever the field holds at that moment. The inner listeners reach the
 * field through the outer instance, so they use the field of the most recently opened dialog.
 */
package ru.solranor.apktoom.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;

import ru.solranor.apktoom.R;
import ru.solranor.apktoom.util.AppSettings;
import ru.solranor.apktoom.util.FileBrowserList;
import ru.solranor.apktoom.util.IconCache;

public class SelectPreference extends CustomPreference {
    /**
     * This is reassigned on each onClick; the save, focus and path callbacks all read it from here
     * rather than keeping their own reference.
     */
    private EditText directoryInput;
    private ImageButton browseButton;
    /**
     * One listener serves both dialog buttons and tells them apart by the button constant.
     */
    private DialogInterface.OnClickListener dialogListener;

    public SelectPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        dialogListener = new DirectoryDialogClickListener();
    }

    @Override
    protected void onClick() {
        Context context = getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.select_dir, null);
        IconCache iconCache = new IconCache(context);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        builder.setTitle(R.string.output_directory);
        builder.setNegativeButton(R.string.cancel, dialogListener);
        builder.setPositiveButton(R.string.save, dialogListener);

        // The folder icon tint follows AppSettings.lightTheme: dark gray on a light theme, black
        // otherwise.
        int iconColor = AppSettings.lightTheme ? Color.DKGRAY : Color.BLACK;
        Bitmap folderIcon = iconCache.getTintedIcon(iconColor, R.drawable.ic_folder, 24, 16, 0);

        directoryInput = (EditText) view.findViewById(R.id.selectdirEditText1);
        SharedPreferences prefs = getSharedPreferences();
        // An unset preference shows an empty field.
        String currentPath = prefs.getString("output_directory", "");
        directoryInput.setText(currentPath);

        browseButton = (ImageButton) view.findViewById(R.id.selectdirImageButton1);
        browseButton.setImageBitmap(folderIcon);
        browseButton.setOnClickListener(new BrowseClickListener(context));

        AlertDialog dialog = builder.create();
        // Asks for the soft keyboard to appear with the dialog so a path can be typed at once.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.setOnShowListener(new FocusOnShowListener(currentPath));
        dialog.show();
    }

    class FocusOnShowListener implements DialogInterface.OnShowListener {
        private final SelectPreference owner = SelectPreference.this;
        private final String currentPath;

        FocusOnShowListener(String currentPath) {
            this.currentPath = currentPath;
        }

        @Override
        public void onShow(DialogInterface dialog) {
            owner.directoryInput.requestFocus();
            // Puts the cursor at the end of the prefilled text; the length matches because the
            // field was set to this same string before showing, e.g. a 12-character path puts the
            // cursor after its 12th character.
            owner.directoryInput.setSelection(currentPath.length());
        }
    }

    class BrowseClickListener implements View.OnClickListener {
        private final SelectPreference owner = SelectPreference.this;
        private final Context context;

        BrowseClickListener(Context context) {
            this.context = context;
        }

        @Override
        public void onClick(View view) {
            // The same SetPathRunnable is given to the browser as its callback and to the confirm
            // button, so both copy the browser's current path into the text field.
            FileBrowserList browser = new FileBrowserList(context);
            SetPathRunnable setPath = new SetPathRunnable(browser);
            browser.setCallback(setPath);
            browser.reload();

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // The title is read from the browser after reload has run.
            builder.setTitle(browser.getFileName());
            builder.setView(browser);
            builder.setPositiveButton(R.string.mselect, new ConfirmClickListener(setPath));
            builder.setNegativeButton(R.string.cancel, null);
            // The dialog is not cancelable, so back does not close it on its own; BackKeyListener
            // decides instead.
            builder.setCancelable(false);
            builder.setOnKeyListener(new BackKeyListener(browser));

            AlertDialog dialog = builder.create();
            // The browser is handed the created dialog before it is shown.
            browser.setDialog(dialog);
            dialog.show();
        }

        // Back navigates up in the browser; the dialog closes only when it cannot go further up
        class BackKeyListener implements DialogInterface.OnKeyListener {
            private final BrowseClickListener outer = BrowseClickListener.this;
            private final FileBrowserList browser;

            BackKeyListener(FileBrowserList browser) {
                this.browser = browser;
            }

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean handled = false;
                // Only the key-up of an uncanceled back press counts, so one press acts once,
                // moving up one level at most.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                    handled = browser.goUp();
                    if (!handled) {
                        // goUp returned false, so there is no level left to go up to; the dialog
                        // is closed by hand since it is not cancelable.
                        dialog.dismiss();
                    }
                }
                return handled;
            }
        }

        class ConfirmClickListener implements DialogInterface.OnClickListener {
            private final BrowseClickListener outer = BrowseClickListener.this;
            private final Runnable onConfirm;

            ConfirmClickListener(Runnable onConfirm) {
                this.onConfirm = onConfirm;
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Copies the path before dismissing; this only updates the text field, and nothing
                // is stored until the outer dialog's save button is pressed.
                onConfirm.run();
                dialog.dismiss();
            }
        }

        class SetPathRunnable implements Runnable {
            private final BrowseClickListener outer = BrowseClickListener.this;
            private final FileBrowserList browser;

            SetPathRunnable(FileBrowserList browser) {
                this.browser = browser;
            }

            @Override
            public void run() {
                // Writes into the text field of the outer preference, reached through two
                // enclosing instances.
                outer.owner.directoryInput.setText(browser.getPath());
            }
        }
    }

    class DirectoryDialogClickListener implements DialogInterface.OnClickListener {
        private final SelectPreference owner = SelectPreference.this;

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The negative button matches neither branch, so cancel leaves the stored path
            // unchanged.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                SharedPreferences.Editor editor = owner.getSharedPreferences().edit();
                editor.putString("output_directory", owner.directoryInput.getText().toString());
                // commit writes synchronously, so the new value is persisted before the dialog
                // closes.
                editor.commit();
            } else if (which == DialogInterface.BUTTON_NEUTRAL) {
                SharedPreferences.Editor editor = owner.getSharedPreferences().edit();
                editor.putString("output_directory", "");
                editor.commit();
            }
        }
    }
}
