/*
 * Records microphone audio on its own thread into a fixed 3GPP file under Constants.DATA_DIR and
 * reports progress to an optional Handler. The caller sets the handler and, if needed, a maximum
 * length, then starts the thread. run() prepares the MediaRecorder and sends the elapsed time
 * about every 100 ms. It stops when stopRecording() is called, the time limit passes, or the
 * recorder reports its own limit. The final message tells whether the take was long enough
 * (AUDIO_RECORD_FINISHED) or too short (AUDIO_DURATION_ERROR); getAudioFile() then gives the file.
 */
package com.obdato.mblog.radio.util;

import android.content.Context;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.obdato.mblog.utils.Constants;
import com.obdato.mblog.utils.LogUtil;

import java.io.File;

/**
 * 录音线程
 * 
 * 
 */
public class AudioRecorderThread extends Thread {

	private Handler handler;
    private MediaRecorder recorder = null;
    /**
     * Volatile because it is cleared from other threads, by stopRecording() and by the
     * MediaRecorder info listener, while the loop in run() polls it.
     */
    private volatile boolean isRecording = false;

    private boolean isStarted = false;

    /**
     * Despite the name, holds the start time in epoch milliseconds; every elapsed-time check
     * subtracts it from the current clock.
     */
    private long audioDuration = 0;
    
    private File audioFile;
    
    private Context context;
    private Uri data;
    
    public static final int AUDIO_RECORDER_LOADING = 9996;
    public static final int AUDIO_RECORD_FINISHED = 9997;
    public static final int AUDIO_DURATION_ERROR = 9998;
    public static final int REFRESH_AUDIO_TIME = 9999;
    public static final int AUDIO_CREATE_FILE_ERROR = 9993;  // 创建录音文件错误
    public static final int AUDIO_CLEAR_QUEUE = 9995;
    public static final int AUDIO_RECORDER_NOT_STARTED = 9994;

    public static final int AUDIO_RECORD_REACH_MAX = 99;    // 录音达到最长时间


    /**
     * 默认 sleep时间
     */
    private static final long DEFAULT_SLEEP_TIME = 100;

    /**
     * 最短录音时间
     */
    private long minDuration = 1000;

    /**
     * 最长录音时间
     */
    public static final int MAX_DURATION = 60 * 1000;
    private int mMaxDuration = MAX_DURATION;
    
    @Override
    public void run() {
        try {
            super.run();
            isRecording = true;
            
            // -------------开始录音----------------
            startRecording();
            
            audioDuration = System.currentTimeMillis();

            // Checks the limit before sleeping, so the thread ends at most about one 100 ms step
            // late. With the default 60000 ms limit, a check at 60050 ms elapsed sends
            // AUDIO_RECORD_REACH_MAX and exits.
            while(isRecording) {
                // 时间达到最长极限则 跳出循环
                if (System.currentTimeMillis() - audioDuration >= mMaxDuration) {
                    isRecording = false;
                    if (handler != null) {
                        handler.sendEmptyMessage(AUDIO_RECORD_REACH_MAX);
                    }
                    break;
                }

                Thread.sleep(DEFAULT_SLEEP_TIME);
                if(handler != null) {
                    Message msg = Message.obtain();
                    // arg2 carries the elapsed milliseconds, for example 3200 about 3.2 seconds
                    // in.
                    Long time = (System.currentTimeMillis() - audioDuration);

                    msg.arg2 = time.intValue();
                    msg.what = REFRESH_AUDIO_TIME;
                    handler.sendMessage(msg);
                }
            }

            // If startRecording failed, the loop is skipped and stop() throws here. The catch
            // below then sends nothing more, as startRecording already reported the failure.
            recorder.stop();
            recorder.release();

            if (handler != null) {
                // Strictly greater, so a take of exactly 1000 ms, or one stopped at 800 ms, gets
                // AUDIO_DURATION_ERROR instead. A take that hit the maximum also reaches this
                // point and gets AUDIO_RECORD_FINISHED after its REACH_MAX message.
                if ((System.currentTimeMillis() - audioDuration) > minDuration) {
                    handler.sendEmptyMessage(AUDIO_RECORD_FINISHED);
                } else {
                    if (isStarted) {
                        handler.sendEmptyMessage(AUDIO_DURATION_ERROR);
                        isStarted = false;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A recording that started and then failed, for example in stop(), is reported as
            // an error so the caller leaves its recording state.
            if (handler != null && isStarted) {
                handler.sendEmptyMessage(AUDIO_RECORDER_NOT_STARTED);
            }
        } finally {
            if (recorder != null) {
                recorder.release();
            }
        }
    }

    /**
     * 开始录音
     *
     */
	private void startRecording() {
		try {
            if(handler != null) {
                handler.sendEmptyMessage(AUDIO_RECORDER_LOADING);
            }

			// MediaRecorder needs the audio source before the output format, the format before the
			// encoder and output file, and prepare() before start(); a call out of order throws
			// IllegalStateException.
			recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);  // 总是使用3gp
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

            // The recorder enforces the same limit itself. When it fires, the info listener below
            // clears isRecording, so the loop in run() exits without sending
            // AUDIO_RECORD_REACH_MAX.
            recorder.setMaxDuration(mMaxDuration);   // 设置最长录音时间
			// 设置监听
			recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {

				@Override
				public void onInfo(MediaRecorder mr, int what, int extra) {
					switch (what) {
					case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
						isRecording = false;
						break;
					default:
						break;
					}

				}
			});

            recorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                @Override
                public void onError(MediaRecorder mr, int what, int extra) {
                    LogUtil.debug("录音错误·····error what: " + what + " extra： " + extra);
                }
            });

            // Every take uses the same path, so each recording overwrites the last one and
            // getAudioFile() points at the latest.
            audioFile = new File(Constants.DATA_DIR + "hRecCache" + ".3gpp");  // 使用3gpp格式
            File dir = audioFile.getParentFile();
            // A directory that cannot be created is only logged, and setup continues.
            if (!dir.exists() && !dir.mkdirs()) {
                LogUtil.warn("录音缓存文件创建失败！");
            }
            
			recorder.setOutputFile(audioFile.getAbsolutePath());
			recorder.prepare();
			recorder.start();
			isStarted = true;
		} catch (Exception e) {
			e.printStackTrace();
            // Runtime exceptions from prepare() or start() are reported here like an IOException.
            isStarted = false;
			
			isRecording = false;
			
			handler.sendEmptyMessage(AUDIO_RECORDER_NOT_STARTED);
		}
    }

    public File getAudioFile() {
        return audioFile;
    }

    /**
     * 停止录音
     */
	public void stopRecording() {
		isRecording = false;
	}

	public boolean isRecord() {
		return isRecording;
	}

    /**
     * 设置最长录音时间
     * @param maxDuration
     */
    public void setMaxDuration(int maxDuration) {
        // Values below minDuration (1000 ms) throw, so 500 is rejected and 1000 accepted. Call
        // this before start() so that both the loop and the recorder's own limit use the new
        // value.
        if (maxDuration < minDuration) {
            throw new IllegalArgumentException("");
        }

        mMaxDuration = maxDuration;
    }

    public int getMaxDuration() {
        return mMaxDuration;
    }

    public void setHandler(Handler handler) {
		this.handler = handler;
	}

}
