/*
 * Plays one audio file inside a dialog with a play/pause button, a close button, a seek bar and a
 * "current / total" time label. The constructor prepares the MediaPlayer up front, and showDialog
 * builds the views. Playback starts only once the dialog is shown, which is also when the buttons
 * are wired. While the dialog is open, a Handler loop refreshes the label and seek bar every 15
 * ms, and dragging the seek bar seeks the player. Closing cancels the dialog, which ends the loop
 * and releases the player, so one instance serves one playback session.
 */
package ru.solranor.apktoom.util;

import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;

import ru.solranor.apktoom.R;

public class AudioPlayerDialog {

	private Context context;

	private File file;

	private Button playButton;

	private TextView timeLabel;
	private SeekBar seekBar;

	private Handler handler;

	/**
	 * Null when MediaPlayer.create cannot open the file. Later calls on it then throw and land in
	 * the catch blocks, and the one in onShow puts the error text in the time label.
	 */
	private MediaPlayer mediaPlayer;

	public AudioPlayerDialog(Context ctx, File wav){
		this.context = ctx;
		this.file = wav;
		handler = new Handler();
		mediaPlayer = MediaPlayer.create(context, Uri.fromFile(file));
		if (mediaPlayer != null) {
			mediaPlayer.setOnCompletionListener(new CompletionListener());
		}
	}

	public void showDialog(){
		View root = LayoutInflater.from(context).inflate(R.layout.player, (ViewGroup) null);
		TextView fileName = root.findViewById(R.id.playerTextView1);
		timeLabel = root.findViewById(R.id.playerTextView2);
		seekBar = root.findViewById(R.id.playerSeekBar1);
		seekBar.setOnSeekBarChangeListener(new SeekBarListener());
		fileName.setText(file.getName());
		// The buttons get null listeners here and their real listeners in onShow, because
		// getButton only returns them once the dialog is shown. A listener set directly on the
		// button view also stops a click from dismissing the dialog. setCancelable(false) blocks
		// back-press cancelling, so in this code the close button is the way to reach
		// CancelListener.
		AlertDialog dialog = new AlertDialog.Builder(context)
			.setTitle(R.string.player)
			.setView(root)
			.setCancelable(false)
			.setPositiveButton(R.string.play, (DialogInterface.OnClickListener) null)
			.setNeutralButton(R.string.close_cur, (DialogInterface.OnClickListener) null)
			.create();
		dialog.setOnShowListener(new ShowListener(dialog));
		dialog.setOnCancelListener(new CancelListener());
		dialog.show();
	}
	
	/**
	 * Set once by CancelListener and checked at the start of each updater run, so a run that is
	 * already queued does nothing after close.
	 */
	private boolean stopped = false;
	private Runnable progressUpdater = new ProgressUpdater();

	/**
	 * Poll period in milliseconds for the label and seek bar, and also the delay before the first
	 * update.
	 */
	private final int updateIntervalMs = 15;
	
	class ProgressUpdater implements Runnable {
		@Override
		public void run() {
			if (stopped){
				return;
			}
			try {
				long total = mediaPlayer.getDuration();
				long current = mediaPlayer.getCurrentPosition();
				// Both values are in milliseconds, and the seek bar's maximum is set to the same
				// duration in onShow.
				timeLabel.setText(new StringBuffer().append(new StringBuffer().append(AppUtils.formatDuration(current, false)).append(" / ").toString()).append(AppUtils.formatDuration(total, false)).toString());
				seekBar.setProgress((int) current);
				// The updater reposts itself here. An exception skips this line, so the loop ends
				// for good after its first failure.
				handler.postDelayed(this, updateIntervalMs);
			} catch (Exception e) {
			}
		}
	}

	class CompletionListener implements MediaPlayer.OnCompletionListener {
		@Override
		public void onCompletion(MediaPlayer p1) {
			try {
				// Rewinds so that the next play press starts from the beginning. The updater keeps
				// running and shows position 0.
				mediaPlayer.seekTo(0);
				seekBar.setProgress(0);
				playButton.setText(R.string.play);
			} catch (Exception e) {
			}
		}
	}

	class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
		private boolean tracking = false;
		@Override
		public void onProgressChanged(SeekBar p1, int p2, boolean p3) {
			try {
				// Seeks only during a user drag. The updater's setProgress calls report fromUser
				// as false, so they never feed back into seekTo.
				if (tracking && p3) {
					mediaPlayer.seekTo(p2);
				}
			} catch (Exception e) {
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar p1) {
			tracking = true;
		}

		@Override
		public void onStopTrackingTouch(SeekBar p1) {
			tracking = false;
		}
	
	}
	
	class ShowListener implements DialogInterface.OnShowListener {
		private final AlertDialog dialog;

		ShowListener(AlertDialog dialog){
			this.dialog = dialog;
		}

		@Override
		public void onShow(DialogInterface di) {
			playButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
			playButton.setOnClickListener(new PlayPauseClickListener());
			dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new CancelClickListener(dialog));
			try {
				mediaPlayer.start();
				seekBar.setProgress(0);
				// With the maximum equal to the duration in milliseconds, progress values can be
				// passed straight to seekTo.
				seekBar.setMax(mediaPlayer.getDuration());
				handler.postDelayed(progressUpdater, updateIntervalMs);
				playButton.setText(R.string.pause);
			} catch (Exception e) {
				String st = context.getString(R.string.error);
				Toaster.showError(context, st);
				SpannableString ss = new SpannableString(st);
				ss.setSpan(new ForegroundColorSpan(ColorUtils.getColor(context, R.color.dark_red)), 0, st.length(), 33);
				timeLabel.setText(ss);
			}
		}
		
		class PlayPauseClickListener implements View.OnClickListener {

			@Override
			public void onClick(View v) {
				try {
					if (mediaPlayer.isPlaying()) {
						mediaPlayer.pause();
						playButton.setText(R.string.play);
					} else {
						mediaPlayer.start();
						playButton.setText(R.string.pause);
					}
				} catch (Exception e) {
					String st = context.getString(R.string.error);
					Toaster.showError(context, st);
					SpannableString ss = new SpannableString(st);
					ss.setSpan(new ForegroundColorSpan(ColorUtils.getColor(context, R.color.dark_red)), 0, st.length(), 33);
					timeLabel.setText(ss);
				}
			}

		}
		
		class CancelClickListener implements View.OnClickListener {
			private final AlertDialog dialog;

			CancelClickListener(AlertDialog dialog){
				this.dialog = dialog;
			}

			@Override
			public void onClick(View p1) {
				dialog.cancel();	
			}
			
		}

	}
	
	class CancelListener implements DialogInterface.OnCancelListener {

		@Override
		public void onCancel(DialogInterface p1) {
			// Ends the updater loop. The player is stopped if it is playing, then released.
			stopped = true;
			// Setting stopped and removing the queued runnable together ensure that no later
			// update touches the released player.
			handler.removeCallbacks(progressUpdater);
			try {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
				}
				mediaPlayer.release();
			} catch (Exception e) {
			}

		}

	}
	
}
