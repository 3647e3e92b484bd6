/*
 * Shows a picture, plays a voice clip, or both, in one full-screen view. If the intent carries a
 * data URI, the file is opened locally as either an image or a voice clip. Otherwise image and
 * voice URLs come from extras: cached files are used when present, and ImageDownloadTask or
 * VoiceDownloadTask downloads them into the cache when not. Playback state lives in the player
 * field and the isPlay/isPause flags, which playVoice toggles and updateVoiceProgress reads every
 * 250 ms. onStop releases the player and onDestroy cancels downloads still running.
 */
package com.obdato.mblog.radio;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obdato.mblog.R;
import com.obdato.mblog.http.HttpUtil;
import com.obdato.mblog.utils.Constants;
import com.obdato.mblog.utils.FileUtils;
import com.obdato.mblog.utils.LogUtil;
import com.obdato.mblog.utils.MD5Util;
import com.obdato.mblog.utils.SpaceUtils;
import com.obdato.mblog.widget.ZoomDragImageView;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.text.DecimalFormat;

public class MultiImageViewActivity extends Activity implements View.OnClickListener {
    /**
     * Set only when the intent has no data URI; imageUrl is read again by the save button to find
     * the cached file.
     */
    private String imageUrl, voiceUrl;

    private ZoomDragImageView mZoomDragImageView;
    /**
     * In data-URI mode exactly one of these is set; a non-null mVoiceFileUri makes the play button
     * toggle playback instead of starting a download.
     */
    private Uri mImageFileUri, mVoiceFileUri;
    private ProgressBar mImageDownloadProgress;

    private Button mVoicePlayBtn;
    private TextView mVoicePlayTime;
    private SeekBar mVoicePlaySeekBar;
    private LinearLayout mVoicePlayLayout, mImageControlLayout;

    private Button mZoomIn, mZoomOut, mSaveOrDel;

    private MediaPlayer mp;
    /**
     * playVoice uses isPlay and isPause to pick pause, resume or a fresh start, and every
     * assignment keeps them from both being true; isDownloadVoice makes play taps do nothing while
     * a voice download runs.
     */
    private boolean isPlay, isPause, isDownloadVoice;
    /**
     * Built during construction on the UI thread, so the progress updates posted to it run where
     * views may be touched.
     */
    Handler handler = new Handler();
    /**
     * Pads minutes and seconds to two digits, e.g. 5 becomes "05".
     */
    DecimalFormat df = new DecimalFormat("00");

    private LinearLayout mImageDownloadLayout;
    private TextView mImageSizeCurrent, mImageSizeTotal;
    private ImageDownloadTask mImageDownloadTask;
    private VoiceDownloadTask mVoiceDownloadTask;

    /**
     * When true in data-URI image mode, the save button is relabelled as delete and only returns
     * RESULT_OK to the caller.
     */
    public static final String SPEECH_VIEW = "speechView";
    public static final String EXTRA_PIC = "image_extra";
    public static final String EXTRA_VOICE = "voice_extra";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.multi_image_view);
        setupViews();
        
        Intent intent = getIntent();
        // A data URI takes priority: the URL extras are never read in that mode because of the
        // return below.
        Uri inData = intent.getData();
        if (inData != null) {
        	String absFilePath = FileUtils.queryFileAbsolutePath(this, inData);
        	BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
        	// Decodes only the header, so outMimeType is filled without building a bitmap; a file
        	// that does not decode as an image leaves it null and is treated as voice.
        	bitmapFactoryOptions.inJustDecodeBounds = true;
        	BitmapFactory.decodeFile(absFilePath, bitmapFactoryOptions);
        	if (bitmapFactoryOptions.outMimeType != null &&
        			bitmapFactoryOptions.outMimeType.toLowerCase().startsWith("image")) {
        		mImageFileUri = inData;
        	} else {
        		mVoiceFileUri = inData;
        	}
        	
        	// A local file needs no download, so the progress strip is hidden.
        	mImageDownloadLayout.setVisibility(View.GONE);
        	if (mVoiceFileUri == null) {
        		mZoomDragImageView.setImageURI(mImageFileUri);
            	boolean view = intent.getBooleanExtra(SPEECH_VIEW, false);
            	if (view) {
            		mSaveOrDel.setText(R.string.delete);
            		mSaveOrDel.setVisibility(View.VISIBLE);
            	}
            	mImageControlLayout.setVisibility(View.VISIBLE);
            	mVoicePlayLayout.setVisibility(View.GONE);
        	} else {
        		mZoomDragImageView.setVisibility(View.GONE);
        		mImageControlLayout.setVisibility(View.GONE);
        		this.findViewById(R.id.voice_box).setVisibility(View.VISIBLE);
        		// The clip starts playing at once; later taps on the play button pause and resume
        		// it.
        		playVoice(mVoiceFileUri);
        	}
        	return;
        }

        imageUrl = intent.getStringExtra(EXTRA_PIC);
        voiceUrl = intent.getStringExtra(EXTRA_VOICE);
        // The same cache file is handed to ImageDownloadTask, so a successful download makes the
        // exists check here succeed on the next open.
        File imageFile = SpaceUtils.getCacheImageFile(imageUrl);
        if (imageFile != null && imageFile.exists()) {
            mImageDownloadLayout.setVisibility(View.GONE);
            mZoomDragImageView.setImageURI(Uri.fromFile(imageFile));
            mImageControlLayout.setVisibility(View.VISIBLE);
            mSaveOrDel.setVisibility(View.VISIBLE);
        } else
            mImageDownloadTask =
            (ImageDownloadTask) new ImageDownloadTask(imageFile)
            .execute(SpaceUtils.getOriginalUrl(imageUrl));

        // A missing or empty voice URL hides the player controls; the image part still works.
        if (TextUtils.isEmpty(voiceUrl)) {
            mVoicePlayLayout.setVisibility(View.GONE);
        } else {
            File voiceFile = SpaceUtils.getVoiceCache(voiceUrl);
            if (voiceFile != null && voiceFile.exists()) {
                mVoiceFileUri = Uri.fromFile(voiceFile);
                playVoice(mVoiceFileUri);
            } else
                mVoiceDownloadTask = (VoiceDownloadTask) new VoiceDownloadTask().
                        execute(voiceUrl);
        }
    }

	private void setupViews() {
    	mZoomDragImageView = (ZoomDragImageView) findViewById(R.id.zoom_view);
        mImageDownloadProgress = (ProgressBar) findViewById(R.id.pic_download_progress);
        mVoicePlaySeekBar = (SeekBar) findViewById(R.id.voice_play_progress);
        mVoicePlaySeekBar.setThumbOffset(5);
        mImageDownloadLayout = (LinearLayout) findViewById(R.id.pic_download_layout);
        mVoicePlayLayout = (LinearLayout) findViewById(R.id.multi_play_layout);
        mImageControlLayout = (LinearLayout) findViewById(R.id.image_control_layout);
        findViewById(R.id.multi_back).setOnClickListener(this);

        // init voice play layout.
        mVoicePlayBtn = (Button) findViewById(R.id.multi_play);
        mVoicePlayBtn.setOnClickListener(this);
        mVoicePlayTime = (TextView) findViewById(R.id.voice_time_increase);

        mZoomIn = (Button) findViewById(R.id.multi_zoom_in);
        mZoomOut = (Button) findViewById(R.id.multi_zoom_out);
        mSaveOrDel = (Button) findViewById(R.id.multi_save_del);
        mZoomIn.setOnClickListener(this);
        mZoomOut.setOnClickListener(this);
        mSaveOrDel.setOnClickListener(this);

        // Seeks only when the thumb is released, so dragging does not issue a seek for every step;
        // progress is in milliseconds because playVoice sets the maximum to the clip duration.
        mVoicePlaySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (mp != null) {
					try {
						// An IllegalStateException from the player is caught and logged so a tap
						// cannot crash the screen.
						mp.seekTo(seekBar.getProgress());
					} catch (IllegalStateException e) {
						e.printStackTrace();
					}
				}
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
			}
		});

        // the image download progress layout init.
        mImageSizeTotal = (TextView) findViewById(R.id.download_total);
        mImageSizeCurrent = (TextView) findViewById(R.id.download_size);
    }

    /**
     * Acts as a toggle: a playing clip is paused, a paused clip resumes, and otherwise any old
     * player is released and a new one is built from the URI and started.
     */
    private void playVoice(Uri mediaUri) {
        if (mp != null) {
            if (isPlay) {
                mp.pause();
                mVoicePlayBtn.setBackgroundResource(R.drawable.voice_btn_play);
                isPause = true;
                isPlay = false;
                return;
            } else if (isPause) {
                mp.start();
                updateVoiceProgress();
                mVoicePlayBtn.setBackgroundResource(R.drawable.btn_voice_pause);
                isPause = false;
                isPlay = true;
                return;
            }
            // Reached when the player exists but is neither playing nor paused, e.g. after
            // completion, so the old instance is released before a new one is created.
            mp.release();
            mp = null;
            isPause = false;
            isPlay = false;
        }
        // create prepares synchronously and returns null when the source cannot be prepared, which
        // leads to the failure toast.
        mp = MediaPlayer.create(this, mediaUri);
        LogUtil.debug(mediaUri.getPath());
        if (mp == null) {
            Toast.makeText(getApplicationContext(), R.string.play_failure, Toast.LENGTH_SHORT).show();
            if (mp != null) {
                mp.release();
                mp = null;
            }
        } else {
            mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Returning false lets the player go on to call the completion listener after
                    // an error.
                    Log.d("EN_MP", "what = " + what + "extra = " + extra);
                    if (mp != null)
                        mp.release();
                    return false;
                }
            });

            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mplayer) {
                    // Resets the controls to their start state; isPause is already false, so the
                    // next tap takes the create path in playVoice.
                    isPlay = false;
                    if (mplayer != null)
                        mplayer.release();
                    mVoicePlayBtn.setBackgroundResource(R.drawable.voice_btn_play);
                    mVoicePlaySeekBar.setProgress(0);
                    mVoicePlaySeekBar.setEnabled(false);
                    mVoicePlayTime.setText("00:00");
                }
            });

            mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mp) {
                    LogUtil.debug("onSeekCompleted!");
                }
            });

            if (mp != null) {
                mp.start();
                mVoicePlaySeekBar.setEnabled(true);
                isPlay = true;
                // Using the duration in milliseconds as the seek bar maximum makes progress values
                // and seekTo share units.
                int msec = mp.getDuration();
                mVoicePlaySeekBar.setMax(msec);
                mVoicePlayBtn.setBackgroundResource(R.drawable.btn_voice_pause);
                updateVoiceProgress();
            } else {
                Toast.makeText(getApplicationContext(), R.string.play_failure, Toast.LENGTH_SHORT).show();
            }
        }
	}

    /**
     * Formats the current position as mm:ss, e.g. 75300 ms gives 1 minute and 15 seconds, shown as
     * "01:15". It reposts itself every 250 ms only while the player reports playing, so pausing or
     * finishing ends the loop. Any exception, such as from a null player after onStop, also ends
     * the loop and clears isPlay.
     */
    private void updateVoiceProgress() {
        try {
            int currentPosition = mp.getCurrentPosition();
            int minute = currentPosition / 60000;
            int second = (currentPosition % 60000) /1000;
            mVoicePlayTime.setText(df.format(minute) + ":" + df.format(second));
            mVoicePlaySeekBar.setProgress(currentPosition);
            if (mp.isPlaying()) {
                Runnable updator = new Runnable() {
                    @Override
                    public void run() {
                        updateVoiceProgress();
                    }
                };
                handler.postDelayed(updator, 250);
            }
        } catch (Exception e) {
            LogUtil.warn(e.getMessage(), e);
            isPlay = false;
        }
    }

    /**
     * Accepts null and logs close errors, so a finally block can close both streams even when one
     * was never opened or the first close fails.
     */
    private void closeStream(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

	@Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.multi_save_del:
            	// The button text decides the action; it reads as delete only in SPEECH_VIEW mode.
            	String saveOrDel = mSaveOrDel.getText().toString();
            	if (saveOrDel.equals(getString(R.string.delete))) {
            		// Only reports the choice to the caller with RESULT_OK; no file is removed
            		// here.
            		setResult(RESULT_OK);
            		finish();
            		break;
            	}
            	
            	File orgImageFile = SpaceUtils.getCacheImageFile(imageUrl);
            	if (orgImageFile != null && orgImageFile.exists()) {
            		// The copy gets ".jpg" added to the cache file name, e.g. a cache file "abc"
            		// is saved as "sdcard/obdato/abc.jpg".
            		String fileName = orgImageFile.getName() + ".jpg";
            		File saveImageFile = new File("sdcard/obdato/" + fileName);
            		File parentFile = saveImageFile.getParentFile();
            		if (parentFile != null && !parentFile.exists()) {
            			parentFile.mkdir();
            		}
            		if (FileUtils.copyFile(orgImageFile, saveImageFile)) {
            			Toast.makeText(
            					MultiImageViewActivity.this,
            					getString(R.string.pic_save_success, saveImageFile.getAbsolutePath()),
        						Toast.LENGTH_SHORT).show();
            		} else {
            			Toast.makeText(
            					MultiImageViewActivity.this,
            					R.string.pic_save_failure,
        						Toast.LENGTH_SHORT).show();
            		}
            	} else {
            		Toast.makeText(
            				MultiImageViewActivity.this,
            				R.string.unknown_picture,
    						Toast.LENGTH_SHORT).show();
            	}
                break;

            case R.id.multi_back:
                finish();
                break;

            case R.id.multi_zoom_out:
                mZoomDragImageView.ZoomOut();
                break;

            case R.id.multi_zoom_in:
                mZoomDragImageView.ZoomIn();
                break;

            case R.id.multi_play:
                // Taps during a voice download do nothing. A new download starts only when none
                // exists or the last one has finished, so a failed download can be retried with
                // another tap.
                if (!isDownloadVoice) {
                    if (mVoiceFileUri != null)
                        playVoice(mVoiceFileUri);
                    else
                        if (mVoiceDownloadTask == null ||
                        mVoiceDownloadTask.getStatus() == AsyncTask.Status.FINISHED)
                            mVoiceDownloadTask = (VoiceDownloadTask) new VoiceDownloadTask().
                                execute(voiceUrl);
                }
                break;
            default:
                break;
        }
        
    }

    /**
     * Streams the image into the cache file given to the constructor. Progress is published as a
     * (total, size) pair of byte counts.
     */
    private class ImageDownloadTask extends AsyncTask<String, Integer, Uri> {
        File mImageFile;
        public ImageDownloadTask(File imageFile) {
            mImageFile = imageFile;
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected Uri doInBackground(String... param) {
            boolean success = false;
            HttpURLConnection conn = null;
            int total = 0, size = 0;
            InputStream is = null;
            FileOutputStream os = null;
            try {
                conn = HttpUtil.getURLConnection(param[0]);
                conn.setRequestProperty("User-Agent", "ObdaToHttpClient");
                if (total > 0)
                    conn.setRequestProperty("RANGE", "bytes=" + total + "-");
                conn.setConnectTimeout(20000);
                conn.setReadTimeout(20000);
                // getContentLength returns -1 when the length is unknown; onProgressUpdate only
                // sets the maximum for positive values.
                total = conn.getContentLength();
                // The first update carries the total with size 0, and later updates send 0 as the
                // total so only the size changes.
                publishProgress(total, 0);

                if(conn.getResponseCode() == 404)
                    throw new IOException("fail!");
                is = conn.getInputStream();
                // false means an existing file is overwritten, not appended to.
                os = new FileOutputStream(mImageFile, false);
                byte[] buffer = new byte[2048];
                int readsize = 0;
                while((readsize = is.read(buffer)) > 0) {
                    os.write(buffer, 0, readsize);
                    size += readsize;
                    publishProgress(0, size);
                }

                success = true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (conn != null)
                    conn.disconnect();
                closeStream(is);
                closeStream(os);
                // An empty file counts as a failure and is removed, so onCreate's exists check
                // never takes an empty cache file as a cached image.
                if (mImageFile != null && mImageFile.exists() && mImageFile.length() < 1) {
                    success = false;
                    mImageFile.delete();
                }
            }

            return success ? Uri.fromFile(mImageFile) : null;
        }

        protected void onPostExecute(Uri result) {
            if (result == null) {
                // Deleting the file here keeps a partly written download from being shown as
                // cached next time.
                Toast.makeText(getApplicationContext(), R.string.download_failure, Toast.LENGTH_SHORT).show();
                if (mImageFile != null)
                    mImageFile.delete();
            } else {
                mZoomDragImageView.setImageURI(result);
                mImageDownloadLayout.setVisibility(View.GONE);
                mImageControlLayout.setVisibility(View.VISIBLE);
                mSaveOrDel.setVisibility(View.VISIBLE);
            }
        }

        /**
         * A cancelled download removes its partly written file.
         */
        protected void onCancelled() {
            if (mImageFile != null)
                mImageFile.delete();
            super.onCancelled();
        }

        /**
         * Byte counts are shown in whole kilobytes by integer division, e.g. 150000 bytes shows as
         * 146K.
         */
        protected void onProgressUpdate(Integer... param) {
            if (param[0] > 0) {
                mImageDownloadProgress.setMax(param[0]);
                int total = param[0] / 1024;
                mImageSizeTotal.setText("/" + total +"K");
            }
            mImageDownloadProgress.setProgress(param[1]);
            int size = param[1] / 1024;
            mImageSizeCurrent.setText(size + "K");
        }
    }

    /**
     * Downloads the voice clip into the voice cache directory under the MD5 of its URL, then
     * starts playback. While it runs, the seek bar's secondary progress shows the bytes received.
     */
    private class VoiceDownloadTask extends AsyncTask<String, Integer, Uri> {
        @Override
        protected void onPreExecute() {
            // Blocks play taps until the download ends; the flag is cleared when the download
            // finishes, whether it succeeded or failed.
            isDownloadVoice = true;
            mVoicePlayTime.setText(R.string.downloading);
            super.onPreExecute();
        }
        
        @Override
        protected Uri doInBackground(String... params) {
            boolean success = false;
            HttpURLConnection conn = null;
            int total = 0, size = 0;
            InputStream is = null;
            FileOutputStream os = null;
            
            // Naming the file by the MD5 of the URL gives each URL its own cache file.
            File voiceFile = new File(Constants.CACHE_VOICE + MD5Util.encoder(params[0]));
            try {
                conn = HttpUtil.getURLConnection(SpaceUtils.getOriginalUrl(params[0]));
                conn.setRequestProperty("User-Agent", "ObdaToHttpClient");
                if (total > 0)
                    conn.setRequestProperty("RANGE", "bytes=" + total + "-");
                conn.setConnectTimeout(20000);
                conn.setReadTimeout(20000);

                total = conn.getContentLength();
                publishProgress(total, 0);
                if(conn.getResponseCode() == 404) {
                    String info = "Http 404 error! The voice file is not exists on the server!";
                    throw new Exception(info);
                }
                is = conn.getInputStream();

                // Creates the whole cache directory path if it is missing before the output stream
                // is opened.
                File parentFile = voiceFile.getParentFile();
                if (!parentFile.exists())
                    parentFile.mkdirs();
                os = new FileOutputStream(voiceFile, false);

                byte[] buffer = new byte[2048];
                int readsize = 0;
                while((readsize = is.read(buffer)) > 0) {
                    os.write(buffer, 0, readsize);
                    size += readsize;
                    publishProgress(0, size);
                }
                success = true;

            } catch (Exception e) {
                LogUtil.warn(e.getMessage(), e);
            } finally {
                if (conn != null)
                    conn.disconnect();
                closeStream(is);
                closeStream(os);
            }

            Uri uri = null;
            // The file is kept only when it is non-empty and the transfer finished without an
            // exception; in every other case it is deleted and null reports the failure.
            if (voiceFile != null && voiceFile.exists()) {
                if (voiceFile.length() < 1) {
                    voiceFile.delete();
                } else {
                    if (success)
                        uri = Uri.fromFile(voiceFile);
                    else
                        voiceFile.delete();
                }
            }
            return uri;
        }

        @Override
        protected void onPostExecute(Uri result) {
            if (result != null) {
                // Keeping the URI makes later play taps toggle playback instead of downloading
                // again.
                mVoiceFileUri = result;
                playVoice(mVoiceFileUri);
                isDownloadVoice = false;
            } else {
                isDownloadVoice = false;
                mVoicePlayTime.setText(R.string.download_failure);
            }
        }
        
        @Override
        protected void onProgressUpdate(Integer... values) {
            // During download the maximum is the byte count; playVoice replaces it with the clip
            // duration once playback starts.
            if (values[0] > 0)
                mVoicePlaySeekBar.setMax(values[0]);
            mVoicePlaySeekBar.setSecondaryProgress(values[1]);
        }
    }

    /**
     * Releases the player when the screen leaves view; a later play tap finds the player null and
     * builds a new one, and a pending progress update hits the null player, is caught, and stops.
     */
    @Override
    protected void onStop() {
        if (mp != null) {
            try {
                mp.release();
                mp = null;
            } catch (Exception e) {
                LogUtil.warn(e.getMessage(), e);
            }
        }
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Cancels with interruption only tasks still running; the image task's onCancelled then
     * deletes its partly written file.
     */
    @Override
    protected void onDestroy() {
        if (mVoiceDownloadTask != null &&
                mVoiceDownloadTask.getStatus() == AsyncTask.Status.RUNNING) {
            mVoiceDownloadTask.cancel(true);
            mVoiceDownloadTask = null;
        }
        if (mImageDownloadTask != null &&
                mImageDownloadTask.getStatus() == AsyncTask.Status.RUNNING) {
            mImageDownloadTask.cancel(true);
            mImageDownloadTask = null;
        }
        super.onDestroy();
    }

}
