/*
 * Plays one audio file in a dialog with a seek bar, a time readout and play/pause and close
 * buttons. The constructor prepares a MediaPlayer. Once the dialog is shown, ShowListener wires
 * the buttons, starts playback and starts ProgressUpdater, which reposts itself on the handler to
 * keep the readout and bar in step with the player. SeekListener sends user drags back to the
 * player, and CompletionListener rewinds at the end. Cancelling sets the shared stopped flag,
 * which ends the update loop, and then releases the player.
 */
package ru.solranor.apktool.util;

import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;

import ru.solranor.apktoom.R;

public class AudioPlayerDialog {

    private File file;
    private TextView progressText;
    private MediaPlayer player;
    private Context context;
    private SeekBar seekBar;
    private Button playButton;
    private Handler handler;
    /**
     * Delay in milliseconds between progress refreshes, so the readout updates about 66 times a
     * second.
     */
    private final int delayMs = 15;
    /**
     * This flag never goes back to false, so once the dialog is cancelled this object's update
     * loop cannot restart.
     */
    private boolean stopped = false;
    private Runnable progressUpdater = new ProgressUpdater();

    public AudioPlayerDialog(Context context, File file) {
        this.context = context;
        this.file = file;
        this.handler = new Handler();
        // MediaPlayer.create returns null if the file cannot be opened or prepared, so the
        // completion listener is attached only to a real player. With a null player, the calls in
        // onShow and PlayPauseListener throw, and their catch blocks show the error text.
        this.player = MediaPlayer.create(this.context, Uri.fromFile(this.file));
        if (this.player != null) {
            this.player.setOnCompletionListener(new CompletionListener());
        }
    }

    /**
     * Rewinds and resets the bar and label so the next press plays from the start. The progress
     * loop keeps running and shows position zero.
     */
    class CompletionListener implements MediaPlayer.OnCompletionListener {

        @Override 
        public void onCompletion(MediaPlayer mediaPlayer) {
            try {
                AudioPlayerDialog.this.player.seekTo(0);
                AudioPlayerDialog.this.seekBar.setProgress(0);
                AudioPlayerDialog.this.playButton.setText(R.string.play);
            } catch (Exception e) {}
        }
    }

    class CancelListener implements DialogInterface.OnCancelListener {

        @Override 
        public void onCancel(DialogInterface dialog) {
            // The flag is set before release, so the next scheduled ProgressUpdater run returns
            // without touching the released player.
            AudioPlayerDialog.this.stopped = true;
            try {
                if (AudioPlayerDialog.this.player.isPlaying()) {
                    AudioPlayerDialog.this.player.stop();
                }
                AudioPlayerDialog.this.player.release();
            } catch (Exception w) {}
        }
    }

    public void showDialog() {
        View v = LayoutInflater.from(this.context).inflate(R.layout.player, null);
        TextView t = v.findViewById(R.id.playerTextView1);
        this.progressText = v.findViewById(R.id.playerTextView2);
        this.seekBar = v.findViewById(R.id.playerSeekBar1);
        this.seekBar.setOnSeekBarChangeListener(new SeekListener());
        t.setText(this.file.getName());
        // The click listeners passed here are null. ShowListener sets the real handlers on the
        // buttons once the dialog is shown.
        AlertDialog d = new AlertDialog.Builder(this.context)
            .a(R.string.player)
            .b(v)
            .a(false)
            .a(R.string.play, (DialogInterface.OnClickListener) null)
            .c(R.string.close_cur, (DialogInterface.OnClickListener) null)
            .b();
        // Both listeners are set before show() so that onShow fires and cancelling always cleans
        // up.
        d.setOnShowListener(new ShowListener(d));
        d.setOnCancelListener(new CancelListener());
        d.show();
    }

    class SeekListener implements SeekBar.OnSeekBarChangeListener {
        /**
         * This is true only between touch start and stop. As a result, seekTo runs for drags and
         * not for the setProgress calls made by ProgressUpdater.
         */
        private boolean tracking = false;

        @Override 
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            try {
                if (this.tracking && fromUser) {
                    // Progress is in milliseconds, because onShow sets the bar's max to the player
                    // duration. Dragging to 30000 seeks 30 s in.
                    AudioPlayerDialog.this.player.seekTo(progress);
                }
            } catch (Exception e) {}
        }

        @Override 
        public void onStartTrackingTouch(SeekBar seekBar) {
            this.tracking = true;
        }

        @Override 
        public void onStopTrackingTouch(SeekBar seekBar) {
            this.tracking = false;
        }
    }

    class ProgressUpdater implements Runnable {

        @Override 
        public void run() {
            if (!AudioPlayerDialog.this.stopped) {
                try {
                    // Both values are milliseconds from MediaPlayer, shown as "position /
                    // duration".
                    long maxDuration = AudioPlayerDialog.this.player.getDuration();
                    long currentPosition = AudioPlayerDialog.this.player.getCurrentPosition();
                    AudioPlayerDialog.this.progressText.setText(
                        new StringBuffer()
                        .append(
                            new StringBuffer()
                            .append(ApkUtils.formatDurationPrecise(currentPosition, false))
                            .append(" / ")
                        .toString()
                        )
                        .append(
                            ApkUtils.formatDurationPrecise(maxDuration, false)
                        )
                        .toString()
                    );
                    AudioPlayerDialog.this.seekBar.setProgress((int) currentPosition);
                    // The repost sits inside the try, so any exception ends the loop for good.
                    // Otherwise the loop runs every delayMs until stopped is set, including while
                    // playback is paused.
                    AudioPlayerDialog.this.handler.postDelayed(this, AudioPlayerDialog.this.delayMs);
                } catch (Exception e) {}
            }
        }
    }

    class ShowListener implements DialogInterface.OnShowListener {
        private final AlertDialog dialog;

        ShowListener(AlertDialog dialog) {
            this.dialog = dialog;
        }

        class CancelClickListener implements View.OnClickListener {
            private final AlertDialog dialog;

            CancelClickListener(AlertDialog dialog) {
                this.dialog = dialog;
            }

            @Override 
            public void onClick(View v) {
                // cancel() is used rather than dismiss() so that CancelListener runs and stops and
                // releases the player.
                this.dialog.cancel();
            }
        }

        class PlayPauseListener implements View.OnClickListener {

            @Override 
            public void onClick(View v) {
                try {
                    // The toggle follows the player's own state, not the button label, and each
                    // press brings the label back in line.
                    if (AudioPlayerDialog.this.player.isPlaying()) {
                        AudioPlayerDialog.this.player.pause();
                        AudioPlayerDialog.this.playButton.setText(R.string.play);
                    } else {
                        AudioPlayerDialog.this.player.start();
                        AudioPlayerDialog.this.playButton.setText(R.string.pause);
                    }
                } catch (Exception e) {
                    // A failure shows a toast and puts the message in red in place of the time
                    // readout.
                    String result = AudioPlayerDialog.this.context.getString(R.string.error);
                    Toaster.show(AudioPlayerDialog.this.context, result);
                    SpannableString s = new SpannableString(result);
                    s.setSpan(new ForegroundColorSpan(ColorUtils.getColor(AudioPlayerDialog.this.context, R.color.dark_red)), 0, result.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    AudioPlayerDialog.this.progressText.setText(s);
                }
            }
        }

        @Override 
        public void onShow(DialogInterface dialog) {
            AudioPlayerDialog.this.playButton = this.dialog.a(AlertDialog.BUTTON_POSITIVE);
            AudioPlayerDialog.this.playButton.setOnClickListener(new PlayPauseListener());
            Button cancelButton = this.dialog.a(AlertDialog.BUTTON_NEUTRAL);
            cancelButton.setOnClickListener(new CancelClickListener(this.dialog));
            try {
                AudioPlayerDialog.this.player.start();
                // The bar is reset and sized to the duration, which matches the positions
                // ProgressUpdater writes. The loop starts only after start() succeeds, so a failed
                // start leaves no loop running.
                AudioPlayerDialog.this.seekBar.setProgress(0);
                AudioPlayerDialog.this.seekBar.setMax(AudioPlayerDialog.this.player.getDuration());
                AudioPlayerDialog.this.handler.postDelayed(AudioPlayerDialog.this.progressUpdater, AudioPlayerDialog.this.delayMs);
                AudioPlayerDialog.this.playButton.setText(R.string.pause);
            } catch (Exception e) {
                String result = AudioPlayerDialog.this.context.getString(R.string.error);
                Toaster.show(AudioPlayerDialog.this.context, result);
                SpannableString s = new SpannableString(result);
                s.setSpan(new ForegroundColorSpan(ColorUtils.getColor(AudioPlayerDialog.this.context, R.color.dark_red)), 0, result.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                AudioPlayerDialog.this.progressText.setText(s);
            }
        }
    }
}
