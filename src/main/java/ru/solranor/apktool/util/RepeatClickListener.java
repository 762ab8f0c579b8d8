/*
 * Makes a held undo or redo button repeat its action faster and faster, and turns a long press on
 * save into the save-as dialog. A long press posts a RepeatRunnable on a new Handler and puts a
 * ReleaseTouchListener on the same view. Both share the handler and repeatDelay fields, and
 * lifting the finger stops the repeats and restores the starting delay.
 */
package ru.solranor.apktool.util;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import ru.solranor.apktool.MainActivity;
import ru.solranor.apktool.fragment.editor.EditorTabAdapter;
import ru.solranor.apktool.view.EditorPager;
import ru.solranor.apktoom.R;

public class RepeatClickListener implements View.OnLongClickListener {
	private long repeatDelay;
	private Handler handler;
	private EditorPager editorPager;
	
	public RepeatClickListener(EditorPager pager) {
		editorPager = pager;
		repeatDelay = 300;
	}
	
	@Override
	public boolean onLongClick(View view) {
		int id = view.getId();
		int position = editorPager.getCurrentItem();
		
		if(id == R.id.save) {
			EditorTabAdapter.instance.showSaveAsDialog(position);
		} else {
			RepeatRunnable repeatRunnable = new RepeatRunnable(id, position);
			// Installed now so that the ACTION_UP or ACTION_CANCEL ending this press stops the
			// repeats.
			view.setOnTouchListener(new ReleaseTouchListener(view));
			handler = new Handler();
			// A delay of 0 runs the first action at once, on the thread whose looper the new
			// Handler uses.
			handler.postDelayed(repeatRunnable, 0);
		}
		return true;
	}
	
	class ReleaseTouchListener implements View.OnTouchListener {
		private final View view;
		private final RepeatClickListener owner = RepeatClickListener.this;
		
		ReleaseTouchListener(View view) {
			this.view = view;
		}
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean ourselves = false;
			
			switch(event.getAction()) {
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
				// With no repeat running the event is consumed; otherwise cleanup runs and false
				// lets the view handle the release as usual.
				if(owner.handler == null) {
					ourselves = true;
				} else {
					owner.handler.removeCallbacksAndMessages(null);
					owner.handler = null;
					owner.repeatDelay = 300;
					// Removing itself keeps later ordinary touches away from this listener.
					view.setOnTouchListener(null);
					MainActivity.getInstance().invalidateOptionsMenu();
				}
				break;
			}
			
			return ourselves;
		}
	}
	
	class RepeatRunnable implements Runnable {
		private final int id, position;
		private final RepeatClickListener owner = RepeatClickListener.this;
		
		RepeatRunnable(int id, int position) {
			this.id = id;
			this.position = position;
		}
		
		/**
		 * Performs one undo or redo only while the adapter reports it possible; otherwise nothing
		 * is reposted, and repeating stops until the next long press.
		 */
		@Override
		public void run() {
			boolean canDo;
			
			switch(id) {
				case R.id.undo:
				canDo = EditorTabAdapter.instance.canUndo(position);
				break;
				case R.id.redo:
				canDo = EditorTabAdapter.instance.canRedo(position);
				break;
				default:
				canDo = false;
				break;
			}
			
			if(canDo) {
				switch(id) {
					case R.id.undo:
				    EditorTabAdapter.instance.undo(position);
				    break;
					case R.id.redo:
					EditorTabAdapter.instance.redo(position);
					break;
					default:
					return;
				}
				// speed up the repetition while the button is held
				if(owner.repeatDelay > 100) owner.repeatDelay-=20;
				// After the decrement above, delays run 280, 260 and so on down to 100 ms, reached
				// after ten repeats, and then stay at 100.
				owner.handler.postDelayed(this, owner.repeatDelay);
			}
		}
	}
}
