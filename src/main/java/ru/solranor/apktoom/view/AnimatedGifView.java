/*
 * Plays a GIF file frame by frame inside this image view. play() sets the shared playing flag and
 * starts GifLoadTask on the thread pool executor. The task decodes the file with GifDecoder, then
 * walks the frames, storing each frame and a clamped scale in fields and sleeping for each frame's
 * delay. After every frame it posts the one shared FrameUpdater to the Handler, which shows the
 * stored frame on the handler's thread. Clearing playing, either on detach or after an error, ends
 * the loop.
 */
package ru.solranor.apktoom.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import com.d.a.a.k;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.RejectedExecutionException;

public class AnimatedGifView extends k {

    private GifDecoder decoder;
    private Bitmap frame;
    private boolean playing;
    private Context context;
    /**
     * Read from the view on each frame and clamped to 1 to 10, then reapplied after every new
     * bitmap so each frame is shown at the current scale.
     */
    private float scale = 1.0f;
    private ProgressBar progressBar;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the view, so
     * FrameUpdater runs there and not on the decoding thread.
     */
    private final Handler handler = new Handler();
    /**
     * One runnable is posted for every frame and reads frame only when it runs, so a slow UI
     * thread shows the latest stored frame rather than each one in turn.
     */
    private final Runnable frameUpdater = new FrameUpdater();

    public AnimatedGifView(Context context) {
        this(context, null, 0);
        this.context = context;
        playing = false;
    }

    public AnimatedGifView(Context context, AttributeSet set, int defStyle) {
        super(context, set, defStyle);
        this.context = context;
        playing = false;
    }

    /**
     * progressBar must not be null, because FrameUpdater reads it on every post; a rejected
     * submission is silently ignored.
     */
    public void play(File file, ProgressBar progressBar) {
        this.progressBar = progressBar;
        playing = true;
        try {
            new GifLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, file);
        } catch (RejectedExecutionException e) {}
    }

    public boolean isPlaying() {
        return playing;
    }

    /**
     * A removed page or a closed screen ends playback, so the task of a GIF that loops forever
     * stops too.
     */
    @Override
    protected void onDetachedFromWindow() {
        playing = false;
        super.onDetachedFromWindow();
    }

    class FrameUpdater implements Runnable {

        private final AnimatedGifView owner = AnimatedGifView.this;

        @Override
        public void run() {
            // Hides the bar the first time a frame is posted; the error paths post too, so the bar
            // also disappears when decoding fails.
            if (owner.progressBar.getVisibility() == View.VISIBLE) owner.progressBar.setVisibility(ProgressBar.GONE);
            // frame is still null if decoding failed before the first frame, and a recycled bitmap
            // cannot be drawn.
            if (owner.frame != null && !owner.frame.isRecycled()) {
                owner.setImageBitmap(owner.frame);
                owner.setScale(owner.scale);
            }
        }

    }

    public class GifLoadTask extends AsyncTask<File, Void, Void> {

        private final AnimatedGifView owner = AnimatedGifView.this;

        @Override
        protected Void doInBackground(File... params) {
            // A view detached before the task starts never opens the file.
            if (!owner.playing) return null;
            InputStream in = null;
            try {
                in = new FileInputStream(params[0]);
                owner.decoder = new GifDecoder();
                // A non-OK status is turned into an exception so the catch below hides the
                // progress bar and stops playback.
                if (owner.decoder.read(in) != GifDecoder.STATUS_OK) throw new Exception("Bad gif, break task...");
                final int count = owner.decoder.getFrameCount(), repeat = owner.decoder.getLoopCount();
                int i = 0;
                // a loop count of 0 keeps playing until the view is detached
                while (owner.playing && i <= repeat) {
                    for (int j = 0; j < count; ++j) {
                        // Clamps the view's current scale, so 0.5 becomes 1.0 and 12 becomes 10.0.
                        owner.scale = Math.max(1.0f, Math.min(owner.getScale(), 10.0f));
                        owner.frame = owner.decoder.getFrame(j);
                        int t = owner.decoder.getDelay(j);
                        // A zero or negative delay becomes 100 ms, so a file without delays plays
                        // at about ten frames a second instead of spinning.
                        if (t <= 0) t = 100;
                        publishProgress();
                        Thread.sleep(t);
                    }
                    // With repeat 2, i takes 0, 1 and 2, so the frames play three times before i
                    // reaches 3.
                    if (repeat != 0) i++;
                }
            } catch (OutOfMemoryError e) {
                publishProgress();
                owner.playing = false;
            } catch (Exception e) {
                publishProgress();
                owner.playing = false;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ie) {}
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... v) {
            publishFrame(v);
        }

        protected void publishFrame(Void[] v) {
            owner.handler.post(owner.frameUpdater);
        }

    }

}
