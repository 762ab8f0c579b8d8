/*
 * A scrolling list of activities with icons, text filtering and per-row actions. addActivities
 * feeds both the master list and the adapter. setFilter recomputes a subset from the master list,
 * pushes it into the adapter and updates an optional dialog title with the match count. setPackage
 * loads one package's launch activities so that matching rows are highlighted. Tapping a row
 * launches its activity. A long press opens a menu to copy names, open app settings, or build a
 * shortcut whose name and icon the user can edit before CreateShortcut is started.
 */
package ru.solranor.apktoom.util.activities;

import android.app.Dialog;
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

import ru.solranor.apktoom.CreateShortcut;
import ru.solranor.apktoom.R;
import ru.solranor.apktoom.util.AppSettings;
import ru.solranor.apktoom.util.AppUtils;
import ru.solranor.apktoom.util.BitmapUtils;
import ru.solranor.apktoom.util.ColorUtils;
import ru.solranor.apktoom.util.FileBrowserList;
import ru.solranor.apktoom.util.FileUtils;
import ru.solranor.apktoom.util.IconCache;
import ru.solranor.apktoom.util.Toaster;
import ru.solranor.apktoom.view.CustomListView;

public class MActList extends CustomListView {

	/**
	 * Captured in applyScrollbarPosition and used by the adapter and by every listener below.
	 */
	private Context context;

	/**
	 * Either the icofont asset or the default typeface. fontLoaded records which one, and the lock
	 * prefix is only prepended when the asset font loaded.
	 */
	private Typeface typeface; 
	private IconCache iconCache;
    private AlertDialog dialog;
	private boolean fontLoaded, showAbout;
	/**
	 * String resource prepended, with a space, to the labels of locked activities.
	 */
	private String lockPrefix;
	private ActivityAdapter adapter = null;
	/**
	 * Unfiltered master list. filterActivities always searches this list, so the adapter may show
	 * only a subset of it.
	 */
	private List<ActivityInfo2> allActivities = null;
	/**
	 * Launch activities of the package given to setPackage. Rows whose class name matches one of
	 * these are drawn green and bold.
	 */
	private List<ActivityInfo2> packageActivities = null;
	
    /**
     * Each constructor calls applyScrollbarPosition after super() returns, which is also after
     * this class's field initializers have run. The lists and adapter it creates are therefore the
     * ones that stay.
     */
    public MActList(Context ctx) {
		super(ctx);
		applyScrollbarPosition(ctx);
	}
	
    public MActList(Context ctx, AttributeSet attr) {
		super(ctx, attr);
		applyScrollbarPosition(ctx);
	}
	
	public MActList(Context ctx, AttributeSet attr, int defStyle) {
		super(ctx, attr, defStyle);
		applyScrollbarPosition(ctx);
	}
	
	/**
	 * An empty or null filter returns the master list itself, not a copy. Otherwise matching is a
	 * case-insensitive substring test against the full name, short name, class name and label, and
	 * any one hit keeps the entry. For example, "main" keeps class "com.a.MainActivity".
	 */
	public List<ActivityInfo2> filterActivities(String filter) {
		if (filter == null || filter.length() == 0) {
			return allActivities;	
		}
		List<ActivityInfo2> activities = new ArrayList<ActivityInfo2>();
		for (ActivityInfo2 activity : allActivities) {
			if (activity.getFullName().toLowerCase().contains(filter.toLowerCase()) || activity.getShortName().toLowerCase().contains(filter.toLowerCase()) || activity.getClassName().toLowerCase().contains(filter.toLowerCase()) || activity.getLabel().toLowerCase().contains(filter.toLowerCase())) {
				activities.add(activity);
			} 
		}
		return activities;	
	}
	
	@Override
	protected void applyScrollbarPosition(Context ctx) {
		super.applyScrollbarPosition(ctx);
		setDivider(null);
		setDividerHeight(0);
		setFastScrollEnabled(true);
		context = ctx;
		lockPrefix = ctx.getString(R.string.lock_icon);
		// createFromAsset throws if the asset cannot be loaded. The fallback to the default
		// typeface, with fontLoaded false, also stops lock glyph prefixes from being shown.
		try {
			typeface = Typeface.createFromAsset(ctx.getAssets(), "icofont.ttf");
			fontLoaded = true;
		} catch (Exception e) {
			typeface = Typeface.DEFAULT;
			fontLoaded = false;
		}
		showAbout = false;
		iconCache = new IconCache(context);
		iconCache.setRoundIcons(AppSettings.roundIcons);
		allActivities = new ArrayList<ActivityInfo2>();
		packageActivities = new ArrayList<ActivityInfo2>();
		adapter = new ActivityAdapter();
		setAdapter(adapter);
	}
	
	/**
	 * Appends to both the master list and the displayed list without checking for duplicates. Any
	 * active filter is not reapplied, so new entries show even if they would not match it.
	 */
	public void addActivities(List<ActivityInfo2> activities) {
		allActivities.addAll(activities);
		adapter.addItems(activities);
	}	
	
	public void setShowAbout(boolean value) {
		showAbout = value;
	}
		
	/**
	 * Caches a row's child views in the row's tag, so recycled rows skip the findViewById lookups.
	 */
	private class ViewHolder {
		public TextView name;
		public TextView details;
		public ImageView icon;
    public int position;
	}
	
	/**
	 * Linear scan that compares class names only; the package name is ignored. It runs once for
	 * every row that is bound.
	 */
	public boolean isPackageActivity(ActivityInfo2 info) {
		for (ActivityInfo2 pkg: packageActivities) {
			if (pkg.getClassName().equals(info.getClassName())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns the adapter's live list, which holds the currently displayed (possibly filtered)
	 * items rather than the master list.
	 */
	public List<ActivityInfo2> getArray() {
		return adapter.getItems();
	}
	
	public void setDialog(AlertDialog dlg) {
		dialog = dlg;
	}
	
	/**
	 * The count shown in the title is the size of the filtered result. For example, 12 matches
	 * give "<act_list text> (12)". Any failure while finding or setting the title view is
	 * swallowed, so the list itself still updates.
	 */
	public void setFilter(String pFilter) {
		List<ActivityInfo2> activities = filterActivities(pFilter);
		if (dialog != null && dialog.isShowing()) {
			try {
				TextView tv = (TextView) dialog.findViewById(R.id.alertTitle);
				tv.setText(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(context.getString(R.string.act_list)).append(" (").toString()).append(activities.size()).toString()).append(")").toString());
			} catch (Exception e) { }
		}
		adapter.replaceItems(activities);
	}
	
	/**
	 * If the lookup fails, the list becomes empty and no row is highlighted. The adapter is not
	 * refreshed here, so highlighting changes only when rows are next bound.
	 */
	public void setPackage(String packageName) {
		try {
			packageActivities = AppUtils.getLaunchActivitiesOf(context, packageName);
		} catch (Exception e) {
			packageActivities = new ArrayList<ActivityInfo2>();
		}
	}
	
	/**
	 * Owns its own item list, separate from allActivities. Filtering replaces the contents of this
	 * list, never the master list.
	 */
	private class ActivityAdapter extends BaseAdapter {

		private List<ActivityInfo2> items = new ArrayList<ActivityInfo2>();		

		public List<ActivityInfo2> getItems() {
			return items;
		}

		/**
		 * The items list is created at declaration and only cleared or appended to. An
		 * out-of-range position throws from List.get.
		 */
		public ActivityInfo2 getActivity(int position) {
			return items != null ? items.get(position) : null;
		}

		public void addItems(List<ActivityInfo2> itms) {
			items.addAll(itms);
			notifyDataSetChanged();
		}

		/**
		 * Clearing first means the result holds exactly the given entries, in their order.
		 */
		public void replaceItems(List<ActivityInfo2> itms) {
			items.clear();
			items.addAll(itms);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return items != null ? items.size() : 0;
		}

		@Override
		public Object getItem(int location) {
			return getActivity(location);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			ViewHolder holder;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.files_entry, null);
				holder = new ViewHolder();
				holder.icon = (ImageView)v.findViewById(R.id.icon);
				holder.name = (TextView)v.findViewById(R.id.name);
				holder.details = (TextView)v.findViewById(R.id.details);
				v.setTag(holder);
			} 
			else
				holder = (ViewHolder) v.getTag();
      holder.position = position;
			ActivityInfo2 activity = items.get(position);
			if (activity != null) {
				// The details line is 4sp smaller than the name. With appFontSize 16 the name is
				// 16sp and the details 12sp.
				holder.details.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.appFontSize - 4);
				holder.name.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.appFontSize);					
				holder.name.setTypeface(typeface);
				holder.details.setTypeface(typeface);
				holder.icon.setImageDrawable(activity.getIcon());
				String actName = null;
				if (activity.isLocked() && fontLoaded) {
					actName = new StringBuffer().append(new StringBuffer().append(lockPrefix).append(" ").toString()).append(activity.getLabel()).toString();
				} else {
					actName = activity.getLabel();
				}
				// Package highlighting is checked first, so an activity that is both in the
				// selected package and disabled is shown green and bold rather than grey and
				// italic.
				if (isPackageActivity(activity)) {
					SpannableString sName = new SpannableString(actName);
					sName.setSpan(new ForegroundColorSpan(ColorUtils.getColor(context, R.color.dark_green)), 0, actName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
					sName.setSpan(new StyleSpan(Typeface.BOLD), 0, actName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
					holder.name.setText(sName);
					SpannableString sPackage = new SpannableString(activity.getClassName());
					sPackage.setSpan(new ForegroundColorSpan(ColorUtils.getColor(context, R.color.dark_green)), 0, activity.getClassName().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
					sPackage.setSpan(new StyleSpan(Typeface.BOLD), 0, activity.getClassName().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
					holder.details.setText(sPackage);				
				} else if (activity.isDisabled()) {
					SpannableString sName = new SpannableString(actName);
					sName.setSpan(new ForegroundColorSpan(Color.GRAY), 0, actName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
					sName.setSpan(new StyleSpan(Typeface.ITALIC), 0, actName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
					holder.name.setText(sName);
					SpannableString sPackage = new SpannableString(activity.getClassName());
					sPackage.setSpan(new ForegroundColorSpan(Color.GRAY), 0, activity.getClassName().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
					sPackage.setSpan(new StyleSpan(Typeface.ITALIC), 0, activity.getClassName().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
					holder.details.setText(sPackage);				
				} else {
					holder.name.setText(actName);
					holder.details.setText(activity.getClassName());
				}
				// Listeners are attached again on every bind, so a recycled row always acts on the
				// activity it currently shows.
				v.setOnClickListener(new ItemClickListener(activity));
				v.setOnLongClickListener(new ItemLongClickListener(activity));
			}  
			return v;
		}	

		/**
		 * Launches the bound activity. Any exception from the launch is caught and reported with a
		 * launch-failure toast instead of propagating.
		 */
		class ItemClickListener implements View.OnClickListener {
			private final ActivityInfo2 info;

			ItemClickListener(ActivityInfo2 activityInfo) {
				info = activityInfo;								
			}

			@Override
			public void onClick(View v) {
				try {
					info.launch(context);
				} catch (Exception e) {
					Toaster.show(context, R.string.launch_fail);
				}
			}			
		}
		
		class ItemLongClickListener implements View.OnLongClickListener {
			private final ActivityInfo2 info;

			ItemLongClickListener(ActivityInfo2 activityInfo) {
				info = activityInfo;								
			}

			@Override
			public boolean onLongClick(View v) {
				// A menu_position preference of "0" puts the menu on the left. Any other value,
				// including the default "1", puts it on the right. Returning true consumes the
				// long press so no click follows.
				PopupMenu menu = new PopupMenu(context, v);
				int menuPos = AppSettings.getPrefString(context, "menu_position", "1").equals("0") ? Gravity.LEFT : Gravity.RIGHT;
				menu.setGravity(menuPos);                
				menu.getMenu().add(0, 1010, 0, R.string.copy).setOnMenuItemClickListener(new CopyMenuListener(info));
				menu.getMenu().add(0, 1011, 0, R.string.cp_name).setOnMenuItemClickListener(new CopyNameListener(info));
				menu.getMenu().add(0, 1012, 0, R.string.copy_path).setOnMenuItemClickListener(new CopyPathListener(info));
				menu.getMenu().add(0, 1013, 0, R.string.create_shortcut).setOnMenuItemClickListener(new ShortcutMenuListener(info));
				// The settings entry appears only after setShowAbout(true).
				if (showAbout) {		
					menu.getMenu().add(0, 1014, 0, R.string.about).setOnMenuItemClickListener(new AboutMenuListener(info));
				}
				menu.show();
				return true;
			}	
			
			class CopyMenuListener implements MenuItem.OnMenuItemClickListener {
				private final ActivityInfo2 info;

				CopyMenuListener(ActivityInfo2 activityInfo) {
					info = activityInfo;								
				}

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					// Copies the flattened "package/class" form.
					Toaster.copyToClipboard(context, info.getFullName());
					return true;
				}				
			}
			
			class CopyNameListener implements MenuItem.OnMenuItemClickListener {
				private final ActivityInfo2 info;

				CopyNameListener(ActivityInfo2 activityInfo) {
					info = activityInfo;								
				}

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					// Copies the display label.
					Toaster.copyToClipboard(context, info.getLabel());
					return true;
				}				
			}
			
			class CopyPathListener implements MenuItem.OnMenuItemClickListener {
				private final ActivityInfo2 info;

				CopyPathListener(ActivityInfo2 activityInfo) {
					info = activityInfo;								
				}

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					// Copies the fully qualified class name.
					Toaster.copyToClipboard(context, info.getClassName());
					return true;
				}				
			}

      class ShortcutMenuListener implements MenuItem.OnMenuItemClickListener {
        private final ActivityInfo2 info;

        ShortcutMenuListener(ActivityInfo2 activityInfo) {
          info = activityInfo;								
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
          LayoutInflater li = LayoutInflater.from(context);
          View dialogView = li.inflate(R.layout.act_short, null);
          final Drawable[] drawables = new Drawable[]{ info.getIcon() };
          final EditText et = (EditText) dialogView.findViewById(R.id.actshortEditText1);
          et.setText(info.getLabel());
          et.setHint(info.getLabel());
          final TextView tv2 = (TextView) dialogView.findViewById(R.id.actshortTextView1);
          tv2.setText(info.getShortName());
          final ImageView icon = (ImageView) dialogView.findViewById(R.id.actshortImageView1);
          icon.setImageDrawable(info.getIcon());
          icon.setClickable(true);
          icon.setOnClickListener(new IconPickListener(icon, drawables));
          icon.setOnLongClickListener(new IconLongClickListener(icon, info, drawables));
          AlertDialog.Builder builder = new AlertDialog.Builder(context);				
          builder.setTitle(R.string.create_shortcut)
            .setView(dialogView)
            .setPositiveButton(R.string.ok, new ShortcutConfirmListener(drawables, info, et))
            .setNegativeButton(R.string.cancel, null);
          AlertDialog dialog = builder.create();
          // Asks for the soft keyboard to be shown as soon as the dialog appears, so the name can
          // be edited right away.
          dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);   
          dialog.setOnShowListener(new ShortcutShowListener(dialog, et));
          dialog.show();
          return true;
        }

        class IconPickListener implements View.OnClickListener {
          private final ShortcutMenuListener outer = ShortcutMenuListener.this;
          private final ImageView icon;
          private final Drawable[] drawables;

          IconPickListener(ImageView ico, Drawable[] draw) {
            icon = ico;           
            drawables = draw;
          }

          @Override
          public void onClick(View v) {
            final FileBrowserList picker = new FileBrowserList(context);
            picker.setCallback(new IconLoader(picker, icon, drawables));
            picker.setFilter(new String[]{ "gif", "png", "jpg", "jpeg", "bmp", "webp" });
            picker.reload();
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(picker.getFileName());
            builder.setView(picker); 
            builder.setPositiveButton(R.string.cancel, null);
            builder.setNeutralButton("/...", null);
            builder.setCancelable(false);
            builder.setOnKeyListener(new IconKeyListener(picker));
            AlertDialog dialog = builder.create();
            dialog.setOnShowListener(new IconDialogShowListener(dialog, picker));
            picker.setDialog(dialog);
            dialog.show();
          }		

          class IconLoader implements Runnable {
            private final IconPickListener outer = IconPickListener.this;
            private final FileBrowserList file;
            private final ImageView icon;	
            private final Drawable[] drawables;		

            IconLoader(FileBrowserList pick, ImageView ico, Drawable[] draw) {
              file = pick;
              icon = ico;
              drawables = draw;
            }

            @Override
            public void run() {
              try {
                Bitmap mBitmap = BitmapUtils.loadScaledBitmap(file.getPath(), 192);
                BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), mBitmap);
                icon.setImageDrawable(bitmapDrawable);
                drawables[0] = bitmapDrawable;					
              } catch (Exception e) {
                Toaster.show(context, R.string.error);
              }

            }

          }

          class IconKeyListener implements DialogInterface.OnKeyListener {
            private final IconPickListener outer = IconPickListener.this;
            private final FileBrowserList picker;              


            IconKeyListener(FileBrowserList pick) {
              picker = pick;              
            }

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
              boolean res = false;
              if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_UP  && !event.isCanceled()) {
                res = picker.goUp();
                if (!res) {
                  dialog.dismiss();  
                }
              }
              return res;
            }

          }
          class IconDialogShowListener implements DialogInterface.OnShowListener {
            private final IconPickListener outer = IconPickListener.this;
            private final AlertDialog dialog;
            private final FileBrowserList picker;

            IconDialogShowListener(AlertDialog dlg, FileBrowserList pick) {
              dialog = dlg;
              picker = pick;
            }

            @Override
            public void onShow(DialogInterface ds) {							
              Button btnSd = (Button) dialog.getButton(Dialog.BUTTON_NEUTRAL);
              btnSd.setOnClickListener(new DirectoryClickListener(picker));
            }

            class DirectoryClickListener implements View.OnClickListener {
              private final IconDialogShowListener outer = IconDialogShowListener.this;		
              private final FileBrowserList picker;

              DirectoryClickListener(FileBrowserList pick) {
                picker = pick;
              }

              @Override
              public void onClick(View v) {
                String[] volumes = FileUtils.getStorageVolumePaths(context);
                if (volumes != null) {
                  PopupMenu menu = new PopupMenu(context, v);
                  int menuPos = AppSettings.getPrefString(context, "menu_position", "1").equals("0") ? Gravity.LEFT : Gravity.RIGHT;
                  menu.setGravity(menuPos);
                  for (int i = 0; i < volumes.length; i++) {
                    menu.getMenu().add(0, 1100 + i, 0, volumes[i]).setOnMenuItemClickListener(new FileSelectListener(picker));
                  }
                  menu.show();
                }								
              }

              class FileSelectListener implements MenuItem.OnMenuItemClickListener {
                private final DirectoryClickListener outer = DirectoryClickListener.this;
                private final FileBrowserList picker;

                FileSelectListener(FileBrowserList pick) {
                  picker = pick;
                }

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                  File file = new File(item.getTitle().toString());
                  picker.open(file);							
                  return true;
                }		

              }

            }

          }

        }

        class IconLongClickListener implements View.OnLongClickListener {
          private final ShortcutMenuListener outer = ShortcutMenuListener.this;
          private final ActivityInfo2 info;
          private final ImageView icon;	
          private final Drawable[] drawables;		

          IconLongClickListener(ImageView ico, ActivityInfo2 inf, Drawable[] draw) {
            icon = ico;	
            info = inf;
            drawables = draw;
          }

          @Override
          public boolean onLongClick(View v) {
            icon.setImageDrawable(info.getIcon());
            drawables[0] = info.getIcon();
            return true;
          }

        }

        class ShortcutConfirmListener implements DialogInterface.OnClickListener {
          private final ShortcutMenuListener outer = ShortcutMenuListener.this;
          private final EditText et;
          private final Drawable[] drawables;
          private final ActivityInfo2 info;

          ShortcutConfirmListener(Drawable[] draw, ActivityInfo2 inf, EditText edt) {
            drawables = draw;
            info = inf;
            et = edt;
          }

          @Override
          public void onClick(DialogInterface dialog, int which) {
            try {
              Bitmap bmp = BitmapUtils.drawableToBitmap(drawables[0]);
              ByteArrayOutputStream stream = new ByteArrayOutputStream();
              bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, stream);
                Intent intent = new Intent(context, CreateShortcut.class);
                intent.putExtra("shortcutIcon", stream.toByteArray());
								intent.putExtra("shortcutPackage", info.getPackageName());
								intent.putExtra("shortcutClass", info.getClassName());
								intent.putExtra("shortcutName", et.getText().toString());
                context.startActivity(intent);
            } catch (Exception e) {
              Toaster.show(context, R.string.error);
            } 
            dialog.dismiss();
          }

        }

        class ShortcutShowListener implements DialogInterface.OnShowListener {
          private final ShortcutMenuListener outer = ShortcutMenuListener.this;
          private final AlertDialog dialog;
          private final EditText et;

          ShortcutShowListener(AlertDialog dlg, EditText edt) {
            dialog = dlg;
            et = edt;
          }

          @Override
          public void onShow(DialogInterface ds) {
            Button button = dialog.getButton(Dialog.BUTTON_POSITIVE);
            button.setEnabled(et.getText().length() > 0);
            et.requestFocus();
            et.selectAll();
            et.addTextChangedListener(new NameWatcher(button));
          }

          class NameWatcher implements TextWatcher {
            private final ShortcutShowListener outer = ShortcutShowListener.this;
            private final Button button;

            NameWatcher(Button btn) {
              button = btn;
            }

            @Override
            public void afterTextChanged(Editable s) {
              button.setEnabled(s.length() > 0);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

          }
        }

      }
			
			class AboutMenuListener implements MenuItem.OnMenuItemClickListener {
				private final ActivityInfo2 info;

				AboutMenuListener(ActivityInfo2 activityInfo) {
					info = activityInfo;								
				}

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					AppUtils.openAppSettings(context, info.getPackageName());
					return true;
				}				
			}			
		}

	}

}
