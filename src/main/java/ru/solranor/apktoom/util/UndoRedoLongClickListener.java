/*
 * Long-press handler for the editor's save, undo and redo buttons: save opens a save-as dialog for
 * the current page, while undo or redo start a runnable that keeps applying the action, faster
 * each time. A touch listener put on the pressed view stops the repetition when the finger lifts
 * and restores the 300 ms interval. The handler and lastInterval fields are shared by the outer
 * listener and both inner classes.
 */
package ru.solranor.apktoom.util;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import ru.solranor.apktoom.MainActivity;
import ru.solranor.apktoom.R;
import ru.solranor.apktoom.fragment.editor.EditorPagerAdapter;
import ru.solranor.apktoom.view.EditorPager;

public class UndoRedoLongClickListener implements View.OnLongClickListener {
	
	private EditorPager pager;
	/**
	 * Milliseconds between repeats; falls by 20 per step, 300, 280 and so on, until it reaches 100
	 * after ten steps and stays there.
	 */
	private long lastInterval;
	private Handler handler;

	public UndoRedoLongClickListener(EditorPager pager) {
		this.pager = pager;
		lastInterval = 300;
	}

	@Override
	public boolean onLongClick(View view) {
		int id = view.getId();
		int pagerPosition = pager.getCurrentItem();
		if (id == R.id.save) {
			EditorPagerAdapter.INSTANCE.showSaveAsDialog(pagerPosition);
		} else {
			// The page position is captured at press time, so the repetition keeps acting on that
			// page even if the pager moves.
			Runnable r = new RepeatRunnable(id, pagerPosition);
			view.setOnTouchListener(new TouchStopListener(view));
			handler = new Handler();
			handler.postDelayed(r, 0);
		}
		return true;
	}
	
	class TouchStopListener implements View.OnTouchListener {

		private final View view;
		
		TouchStopListener(View view) {
			this.view = view;
		}
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL: {
					// A null handler means the repetition has already stopped.
					if (handler == null) {
						return true;
					} else {
						handler.removeCallbacksAndMessages(null);
						handler = null;
						lastInterval = 300;
						view.setOnTouchListener((View.OnTouchListener) null);
						// Rebuilds the options menu so it reflects the new undo and redo state.
						MainActivity.getInstance().invalidateOptionsMenu();
					}
				}
			}
			// Returning false lets the view go on handling the touch normally.
			return false;
		}
		
	}
	
	class RepeatRunnable implements Runnable {
		
		private final int action;
		private final int pagerPosition;
		
		RepeatRunnable(int action, int pagerPosition) {
			this.action = action;
			this.pagerPosition = pagerPosition;
		}

		@Override
		public void run() {
			boolean can = false;
			switch (action) {
				case R.id.undo: {
					can = EditorPagerAdapter.INSTANCE.canUndo(pagerPosition);
					break;
				}
				case R.id.redo: {
					can = EditorPagerAdapter.INSTANCE.canRedo(pagerPosition);
					break;
				}
			}
			// The repetition stops by itself once nothing is left to undo or redo; handler stays
			// set until the touch is released.
			if (can) {
				switch (action) {
					case R.id.undo:
						EditorPagerAdapter.INSTANCE.undo(pagerPosition);
						break;
					case R.id.redo:
						EditorPagerAdapter.INSTANCE.redo(pagerPosition);
						break;
					default:
						return;
				}
				// Speed up repetition while the button stays pressed
				if (lastInterval > 100) {
					lastInterval = lastInterval - 20;
				}
				handler.postDelayed(this, lastInterval);
			}
		}
		
	}
	
}
