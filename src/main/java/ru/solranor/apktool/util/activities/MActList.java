/*
 * Shows activity entries as a list of rows with icon, label and class name, highlighting entries
 * of a chosen package in bold green and disabled ones in grey italics. addActivities fills both
 * the master list and the adapter's own list; setFilter rebuilds the adapter's list from the
 * master list, so the adapter always holds the visible subset and the master list the full set.
 * setPackage loads the package's activities, which rows are compared against by class name when
 * next bound. A tap launches the entry, and a long press opens a menu of copy actions, shortcut
 * creation and, once enabled, app settings. The shortcut dialog keeps its chosen icon in a
 * one-slot array shared by an image picker, a reset gesture and the OK handler.
 */
package ru.solranor.apktool.util.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.solranor.apktool.CreateShortcut;
import ru.solranor.apktool.util.ApkUtils;
import ru.solranor.apktool.util.BitmapUtil;
import ru.solranor.apktool.util.ColorUtils;
import ru.solranor.apktool.util.FileActions;
import ru.solranor.apktool.util.FileBrowser;
import ru.solranor.apktool.util.IconDrawer;
import ru.solranor.apktool.util.Prefs;
import ru.solranor.apktool.util.Toaster;
import ru.solranor.apktool.view.CustomListView;
import ru.solranor.apktoom.R;

public class MActList extends CustomListView {
	
	private  Context context;
	
	private ActivityAdapter adapter;
	
	/**
	 * items is the unfiltered master list; packageActivities holds only the entries used for
	 * highlighting.
	 */
	private List<ActivityInfo2> items, packageActivities;
	
	private Typeface iconTypeface;
	
	/**
	 * True only when the icon font loaded, which is when the lock glyph can render and is prefixed
	 * to locked labels.
	 */
	private boolean iconFontLoaded;
	
	private IconDrawer themeHelper;
	
	private String lockIconText;
	
	private boolean aboutEnabled;
	
	/**
	 * Dialog whose title setFilter updates with the match count while it is showing; may stay
	 * null.
	 */
	private AlertDialog dialog;
	
	private class ActivityAdapter extends BaseAdapter {

		/**
		 * Kept separate from the master list so a filter can clear and refill it without losing
		 * entries.
		 */
		private List<ActivityInfo2> items = new ArrayList<ActivityInfo2>();
		
		public ActivityAdapter() {
			super();
		}
		
		public List<ActivityInfo2> getItems() {
			return items;
		}
		
		public ActivityInfo2 getActivity(int position) {
			return items != null ? items.get(position) : null;
		}
		
		public void addItems(List<ActivityInfo2> itms) {
			items.addAll(itms);
			notifyDataSetChanged();
		}
		
		public void replaceItems(List<ActivityInfo2> itms) {
			items.clear();
			items.addAll(itms);
			notifyDataSetChanged();
		}
		
		public int getCount() {
			return items != null ? items.size() : 0;
		}
		
		public Object getItem(int position) {
			return getActivity(position);
		}
		
		public long getItemId(int position) {
			return position;
		}
		
		public View getView(int position, View view, ViewGroup parent) {

			ViewHolder holder;
			
			// Inflates a row and caches its views in a ViewHolder only when there is no recycled
			// view to reuse.
			if (view == null) {
				
				view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.files_entry, null);
				
				holder = new ViewHolder();
				
				holder.icon = (ImageView) view.findViewById(R.id.icon);

				holder.name = (TextView) view.findViewById(R.id.name);
				
				holder.details = (TextView) view.findViewById(R.id.details);
				
				view.setTag(holder);
				
			} else holder = (ViewHolder) view.getTag();

			holder.position = position;
			
			ActivityInfo2 item = items.get(position);
			
			if (item != null) {
				
				// Details text is drawn 4sp smaller than the name, e.g. 12sp when Prefs.textSize
				// is 16.
				holder.details.setTextSize(TypedValue.COMPLEX_UNIT_SP, Prefs.textSize - 4);
				
				holder.name.setTextSize(TypedValue.COMPLEX_UNIT_SP, Prefs.textSize);
				
				holder.name.setTypeface(iconTypeface);
				
				holder.details.setTypeface(iconTypeface);
				
				holder.icon.setImageDrawable(item.getIcon());
				
				// For a locked entry labelled "Settings" with the font loaded this gives
				// lockIconText + " Settings"; without the font the bare label is used.
				String label = item.isLocked() && iconFontLoaded ? lockIconText + " " + item.getLabel() : item.getLabel();
				
				// Package membership is checked first, so a disabled activity of the chosen
				// package is still shown green and bold.
				if (isPackageActivity(item)) {
					
					SpannableString text = new SpannableString(label);
					
					text.setSpan(new ForegroundColorSpan(ColorUtils.getColor(context, R.color.dark_green)), 0, label.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					
					text.setSpan(new StyleSpan(Typeface.BOLD), 0, label.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					
					holder.name.setText(text);
					
					text = new SpannableString(item.getClassName());
					
					text.setSpan(new ForegroundColorSpan(ColorUtils.getColor(context, R.color.dark_green)), 0, item.getClassName().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					
					text.setSpan(new StyleSpan(Typeface.BOLD), 0, item.getClassName().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					
					holder.details.setText(text);
					
				} else if (item.isDisabled()) {
					
					SpannableString text = new SpannableString(label);
					
					text.setSpan(new ForegroundColorSpan(Color.GRAY), 0, label.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					
					text.setSpan(new StyleSpan(Typeface.ITALIC), 0, label.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					
					holder.name.setText(text);
					
					text = new SpannableString(item.getClassName());
					
					text.setSpan(new ForegroundColorSpan(Color.GRAY), 0, item.getClassName().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					
					text.setSpan(new StyleSpan(Typeface.ITALIC), 0, item.getClassName().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					
					holder.details.setText(text);
					
				} else {

					holder.name.setText(label);

					holder.details.setText(item.getClassName());
					
				}
				
				// Listeners are reattached on every bind because a recycled row would otherwise
				// still launch the entry it showed before.
				view.setOnClickListener(new ItemClickListener(item));
				
				view.setOnLongClickListener(new ItemLongClickListener(item));
				
			}
			
			return view;
			
		}
		
		class ItemClickListener implements View.OnClickListener {
			
			private ActivityInfo2 info;
			
			ItemClickListener(ActivityInfo2 info) {
				this.info = info;
			}

			public void onClick(View v) {
				// Any failure to start, such as a missing or non-exported activity, is reported
				// with a toast instead of crashing the list.
				try {
					info.launch(context);
				} catch (Exception e) {
					Toaster.showToast(context, R.string.launch_fail);
				}
			}
			
		}

		class ItemLongClickListener implements View.OnLongClickListener {
			
			private ActivityInfo2 info;
			
			ItemLongClickListener(ActivityInfo2 info) {
				this.info = info;
			}
			
			/**
			 * Returning true consumes the long press so no tap launch follows it; the menu is
			 * rebuilt for each press.
			 */
			public boolean onLongClick(View v) {
				
				PopupMenu menu = new PopupMenu(context, v);
				
				// Preference menu_position "0" picks left gravity; anything else, including the
				// default "1", picks right.
				menu.a(Prefs.getString(context, "menu_position", "1").equals("0") ? Gravity.LEFT : Gravity.RIGHT);

				MenuItem copy = menu.a().add(0, 1010, 0, R.string.copy);
				copy.setOnMenuItemClickListener(new CopyItemListener(info));

				MenuItem cpName = menu.a().add(0, 1011, 0, R.string.cp_name);
				cpName.setOnMenuItemClickListener(new CopyNameListener(info));

				MenuItem cpPath = menu.a().add(0, 1012, 0, R.string.copy_path);
				cpPath.setOnMenuItemClickListener(new CopyPathListener(info));

				MenuItem shortcut = menu.a().add(0, 1013, 0, R.string.create_shortcut);
				shortcut.setOnMenuItemClickListener(new CreateShortcutListener(info));

				// The app-settings item appears only after setAboutEnabled(true); it is off by
				// default.
				if (aboutEnabled) {
					MenuItem about = menu.a().add(0, 1014, 0, R.string.about);
					about.setOnMenuItemClickListener(new AboutItemListener(info));
				}

				menu.c();
				
				return true;
			}
			
			class CopyItemListener implements MenuItem.OnMenuItemClickListener {
				
				private ActivityInfo2 info;
				
				CopyItemListener(ActivityInfo2 info) {
					this.info = info;
				}
				
				public boolean onMenuItemClick(MenuItem item) {
					// Copies the full flattened component name.
					Toaster.copyText(context, info.getFullName());
					return true;
				}
				
			}

			class CopyNameListener implements MenuItem.OnMenuItemClickListener {

				private ActivityInfo2 info;

				CopyNameListener(ActivityInfo2 info) {
					this.info = info;
				}

				public boolean onMenuItemClick(MenuItem item) {
					// Copies the display label.
					Toaster.copyText(context, info.getLabel());
					return true;
				}

			}

			class CopyPathListener implements MenuItem.OnMenuItemClickListener {

				private ActivityInfo2 info;

				CopyPathListener(ActivityInfo2 info) {
					this.info = info;
				}

				public boolean onMenuItemClick(MenuItem item) {
					// Copies only the class name, despite the item's path title.
					Toaster.copyText(context, info.getClassName());
					return true;
				}

			}

			class AboutItemListener implements MenuItem.OnMenuItemClickListener {

				private ActivityInfo2 info;

				AboutItemListener(ActivityInfo2 info) {
					this.info = info;
				}

				public boolean onMenuItemClick(MenuItem item) {
					ApkUtils.openAppSettings(context, info.getPackageName());
					return true;
				}

			}
			
			class CreateShortcutListener implements MenuItem.OnMenuItemClickListener {
				
				private ActivityInfo2 info;
				
				CreateShortcutListener(ActivityInfo2 info) {
					this.info = info;
				}
				
				public boolean onMenuItemClick(MenuItem item) {
					
					View layout = LayoutInflater.from(context).inflate(R.layout.act_short, null);
					
					// One-slot array lets the icon listeners replace the chosen drawable and the
					// OK handler read whatever is there when pressed.
					Drawable[] icon = new Drawable[1];
					
					icon[0] = info.getIcon();
					
					EditText shortcutName = (EditText) layout.findViewById(R.id.actshortEditText1);
					
					// Prefilling with the label and also using it as hint keeps the original name
					// visible after the field is cleared.
					shortcutName.setText(info.getLabel());
					
					shortcutName.setHint(info.getLabel());
					
					((TextView) layout.findViewById(R.id.actshortTextView1)).setText(info.getShortName());
					
					ImageView shortcutIcon = (ImageView) layout.findViewById(R.id.actshortImageView1);
					
					shortcutIcon.setImageDrawable(info.getIcon());
					
					shortcutIcon.setClickable(true);
					
					shortcutIcon.setOnClickListener(new IconClickListener(shortcutIcon, icon));
					
					shortcutIcon.setOnLongClickListener(new IconLongClickListener(shortcutIcon, info, icon));
					
					AlertDialog dialog = new AlertDialog.Builder(context)
						.a(R.string.create_shortcut)
						.b(layout)
						.a(R.string.ok, new ShortcutOkListener(icon, info, shortcutName))
						.b(R.string.cancel, null)
						.b();

					// Asks for the soft keyboard to open with the dialog so the name can be typed
					// at once.
					dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
					dialog.setOnShowListener(new ShortcutShowListener(dialog, shortcutName));
					dialog.show();
					
					return true;
				}
				
				class IconLongClickListener implements View.OnLongClickListener {
					
					private ImageView shortcutIcon;
					
					private ActivityInfo2 info;
					
					private Drawable[] icon;
					
					IconLongClickListener(ImageView shortcutIcon, ActivityInfo2 info, Drawable[] icon) {
						this.shortcutIcon = shortcutIcon;
						this.info = info;
						this.icon = icon;
					}

					public boolean onLongClick(View p1) {

						// Long press on the icon resets both the preview and the shared slot to
						// the activity's own icon.
						shortcutIcon.setImageDrawable(info.getIcon());

						icon[0] = info.getIcon();

						return true;
					}
					
				}

				class IconClickListener implements View.OnClickListener {

					private ImageView shortcutIcon;

					private Drawable[] icon;

					IconClickListener(ImageView shortcutIcon, Drawable[] icon) {
						this.shortcutIcon = shortcutIcon;
						this.icon = icon;
					}

					public void onClick(View p1) {

						FileBrowser browser = new FileBrowser(context);

						browser.setCallback(new IconLoadTask(browser, shortcutIcon, icon));

						// Only files with these image extensions are offered for picking.
						browser.setFilter(new String[]{"gif", "png", "jpg", "jpeg", "bmp", "webp"});

						browser.refresh();

						AlertDialog.Builder b = new AlertDialog.Builder(context); 

						b.a(browser.getTitleText());
						b.b(browser);
						b.a(R.string.cancel, null);
						// Neutral button opens a menu of storage roots
						b.a("/...", null);
						b.a(false);
						b.a(new FileDialogKeyListener(browser));

						AlertDialog dialog = b.b();

						dialog.setOnShowListener(new FileDialogShowListener(dialog, browser));

						browser.setDialog(dialog);

						dialog.show();

					}

					class FileDialogKeyListener implements DialogInterface.OnKeyListener {

						private FileBrowser browser;

						FileDialogKeyListener(FileBrowser browser) {
							this.browser = browser;
						}

						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							// Back is handled on key-up only; goBack returning true means the
							// browser moved up a folder, otherwise the dialog closes.
							if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled())
								if (browser.goBack()) return true;
								else dialog.dismiss();
							return false;
						}

					}

					class FileDialogShowListener implements DialogInterface.OnShowListener {

						private AlertDialog dialog;

						private FileBrowser browser;

						FileDialogShowListener(AlertDialog dialog, FileBrowser browser) {
							this.dialog = dialog;
							this.browser = browser;
						}

						public void onShow(DialogInterface dialog) {
							Button btn = this.dialog.a(AlertDialog.BUTTON_NEUTRAL);
							// A listener placed on the button itself makes a press open the volume
							// menu without dismissing the file dialog.
							btn.setOnClickListener(new PathButtonClickListener(browser));
						}

						class PathButtonClickListener implements View.OnClickListener {

							private FileBrowser browser;

							PathButtonClickListener(FileBrowser browser) {
								this.browser = browser;
							}

							public void onClick(View p1) {
								// When no storage volumes are reported, the press does nothing.
								String[] volumes = FileActions.getStorageVolumes(context);
								if (volumes != null) {
									PopupMenu m = new PopupMenu(context, p1);
									m.a(Prefs.getString(context, "menu_position", "1").equals("0") ? Gravity.LEFT : Gravity.RIGHT);
									// Item ids run from 1100 upward, one per volume, and each
									// title is the volume path that PathMenuItemListener reads
									// back.
									for (int i = 0; i < volumes.length; i++)
										m.a().add(0, i + 1100, 0, volumes[i])
											.setOnMenuItemClickListener(new PathMenuItemListener(browser));
									m.c();
								}
							}

							class PathMenuItemListener implements MenuItem.OnMenuItemClickListener {

								private FileBrowser browser;

								PathMenuItemListener(FileBrowser browser) {
									this.browser = browser;
								}

								public boolean onMenuItemClick(MenuItem item) {
									// Turns the tapped item's title back into a directory to
									// browse.
									File out = new File(item.getTitle().toString());
									browser.openDirectory(out);
									return true;
								}

							}

						}

					}

					class IconLoadTask implements Runnable {

						private FileBrowser browser;

						private ImageView shortcutIcon;

						private Drawable[] icon;

						IconLoadTask(FileBrowser browser, ImageView shortcutIcon, Drawable[] icon) {
							this.browser = browser;
							this.shortcutIcon = shortcutIcon;
							this.icon = icon;
						}

						/**
						 * Decodes the image at the browser's current path via BitmapUtil and
						 * stores it in both preview and slot; any failure keeps the previous icon
						 * and shows an error toast.
						 */
						public void run() {
							try {
								Bitmap img = BitmapUtil.loadScaledFromPath(browser.getPath(), 192);
								BitmapDrawable icn = new BitmapDrawable(context.getResources(), img);
								shortcutIcon.setImageDrawable(icn);
								icon[0] = icn;
							} catch (Exception e) {
								Toaster.showToast(context, R.string.error);
							}
						}

					}

				}
				
				class ShortcutOkListener implements DialogInterface.OnClickListener {
					
					private Drawable[] icon;
					
					private ActivityInfo2 info;
					
					private EditText shortcutName;
					
					ShortcutOkListener(Drawable[] icon, ActivityInfo2 info, EditText shortcutName) {
						this.icon = icon;
						this.info = info;
						this.shortcutName = shortcutName;
					}

					public void onClick(DialogInterface dialog, int which) {
						
						try {
							
							// The current slot is turned into a bitmap and sent as PNG bytes; the
							// quality value 100 has no effect for lossless PNG.
							Bitmap icon = BitmapUtil.drawableToBitmap(this.icon[0]);
							
							ByteArrayOutputStream icn = new ByteArrayOutputStream();
							
							icon.compress(Bitmap.CompressFormat.PNG, 100, icn);
							
							// CreateShortcut receives the icon bytes, package, class and the
							// edited name as extras.
							Intent intent = new Intent(context, CreateShortcut.class);
							
							intent.putExtra("shortcutIcon", icn.toByteArray());
							
							intent.putExtra("shortcutPackage", info.getPackageName());
							
							intent.putExtra("shortcutClass", info.getClassName());
							
							intent.putExtra("shortcutName", shortcutName.getText().toString());
							
							context.startActivity(intent);
							
						} catch (Exception e) {
							Toaster.showToast(context, R.string.error);
						}
						
						// Dismiss runs even when building the intent failed, so the dialog never
						// stays open after OK.
						dialog.dismiss();
						
					}
					
				}

				class ShortcutShowListener implements DialogInterface.OnShowListener {
					
					private AlertDialog dialog;
					
					private EditText shortcutName;
					
					ShortcutShowListener(AlertDialog dialog, EditText shortcutName) {
						this.dialog = dialog;
						this.shortcutName = shortcutName;
					}

					public void onShow(DialogInterface dialog) {
						
						Button btn = this.dialog.a(AlertDialog.BUTTON_POSITIVE);
						
						// OK starts disabled when the name is empty, and NameTextWatcher keeps it
						// in step with later edits.
						btn.setEnabled(shortcutName.getText().length() > 0);
						
						shortcutName.requestFocus();
						
						// Selecting all makes the first keystroke replace the prefilled label.
						shortcutName.selectAll();
						
						shortcutName.addTextChangedListener(new NameTextWatcher(btn));
						
					}
					
					class NameTextWatcher implements TextWatcher {

						private Button okButton;

						NameTextWatcher(Button button) {
							this.okButton = button;
						}

						public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

						public void onTextChanged(CharSequence s, int start, int before, int count) {}

						public void afterTextChanged(Editable s) {
							okButton.setEnabled(s.length() > 0);
						}

					}

				}
				
			}
			
		}
				
	}
	
	private class ViewHolder {
		
		public int position;
		
		public ImageView icon;
		
		public TextView name;
		
		public TextView details;
		
	}
	
	/**
	 * Matches by class name alone with a linear scan, so an entry from another package with an
	 * equal class name also counts; an empty list gives false.
	 */
	public boolean isPackageActivity(ActivityInfo2 activity) {
		for (ActivityInfo2 pkg : packageActivities) {
			if (pkg.getClassName().equals(activity.getClassName()))
				return true;
		}
		
		return false;
	}
	
	/**
	 * Case-insensitive substring match over full name, short name, class name and label; "main"
	 * matches class "com.x.MainActivity". A null or empty filter returns the master list itself,
	 * not a copy.
	 */
	public List<ActivityInfo2> filterActivities(String filter) {

    	if (filter == null || filter.length() == 0)
    		return items;
		List<ActivityInfo2> res = new ArrayList<ActivityInfo2>();

		for (ActivityInfo2 activity: items)
			if (activity.getFullName().toLowerCase().contains(filter.toLowerCase()) ||
				activity.getShortName().toLowerCase().contains(filter.toLowerCase()) ||
				activity.getClassName().toLowerCase().contains(filter.toLowerCase()) ||
				activity.getLabel().toLowerCase().contains(filter.toLowerCase()))
				res.add(activity);

		return res;
	}
	
	public MActList(Context  context) {
		super(context);
		init(context);
	}

	public MActList(Context  context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MActList(Context  context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Called by every constructor; it must run before any other method, since it creates the lists
	 * and the adapter they use.
	 */
	@Override
	@SuppressWarnings("deprecation")
	protected void init(Context context) {
		super.init(context);
		setDivider(null);
		setDividerHeight(0);
		setFastScrollEnabled(true);
		this.context = context;
		lockIconText = context.getString(R.string.lock_icon);
		try {
			// A missing or unreadable font asset falls back to the default typeface and disables
			// the lock prefix.
			iconTypeface = Typeface.createFromAsset(context.getAssets(), "icofont.ttf");
			iconFontLoaded = true;
		} catch (Exception e) {
			iconTypeface = Typeface.DEFAULT;
			iconFontLoaded = false;
		}
		aboutEnabled = false;
		themeHelper = new IconDrawer(this.context);
		themeHelper.setTheme(Prefs.theme);
		items = new ArrayList<ActivityInfo2>();
		packageActivities = new ArrayList<ActivityInfo2>();
		adapter = new ActivityAdapter();
		setAdapter(adapter);
	}
	
	/**
	 * New entries go into the adapter unfiltered, so they show even while a filter is active until
	 * the next setFilter call.
	 */
	public void addActivities(List<ActivityInfo2> items) {
		this.items.addAll(items);
		adapter.addItems(items);
	}
	
	public void setAboutEnabled(boolean aboutEnabled) {
		this.aboutEnabled = aboutEnabled;
	}
	
	/**
	 * Returns the adapter's live list, i.e. the currently visible subset, not the master list.
	 */
	public List<ActivityInfo2> getArray() {
    	return adapter.getItems();
	}

	public void setDialog(AlertDialog dialog) {
		this.dialog = dialog;
	}
	
	/**
	 * With three matches the dialog title becomes the act_list string followed by " (3)"; failure
	 * to find or set the title is ignored.
	 */
	public void setFilter(String input) {
		List<ActivityInfo2> items = filterActivities(input);
		if (dialog != null && dialog.isShowing()) {
			try {
				((TextView) dialog.findViewById(R.id.alertTitle)).setText(context.getString(R.string.act_list) + " (" + items.size() + ")");
			} catch (Exception e) {}
		}
		adapter.replaceItems(items);
	}
	
	/**
	 * Any lookup failure leaves an empty list, so no row is highlighted; rows already on screen
	 * restyle only when bound again.
	 */
	public void setPackage(String packageName) {
		try {
			packageActivities = ApkUtils.listLaunchActivitiesFor(context, packageName);
		} catch (Exception e) {
			packageActivities = new ArrayList<ActivityInfo2>();
		}
	}

}
