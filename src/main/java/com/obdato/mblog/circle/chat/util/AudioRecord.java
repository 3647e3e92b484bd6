/*
 * Records microphone audio into a new cache file as AMR-NB inside a 3GP container, and reports
 * progress through an optional Handler. startRecording sends the loading code, then prepares and
 * starts the MediaRecorder, notes the start time and posts timeRunnable. That runnable sends the
 * elapsed time every 100 ms and stops the recording once it reaches one minute. stopRecording ends
 * the session and can be called by that runnable or by the owner. If the start fails, the file is
 * deleted and AUDIO_RECORDER_NOT_STARTED is sent instead. The send flag is cleared by each start
 * and set when getAudioFile hands out the file.
 */
package com.obdato.mblog.circle.chat.util;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;

import com.obdato.mblog.utils.Constants;
import com.obdato.mblog.utils.LogUtil;

import java.io.File;

public class AudioRecord {

    public final static int AUDIO_DEVICE_ERROR = 9995 ;//录音设备错误
    public final static int AUDIO_RECORD_FINISHED = 9997 ;//录音已自动结束
    public final static int AUDIO_RECORDER_LOADING = 9996 ;//录音即将开始
    public final static int AUDIO_DURATION_ERROR = 9998 ;//无效录音时长
    public final static int AUDIO_RECORDER_NOT_STARTED = 9994 ;//录音未进行
    public final static int REFRESH_AUDIO_TIME = 9999 ;//刷新录音时间

    /**
     * Milliseconds between timeRunnable ticks, so a full one-minute recording produces about 600
     * REFRESH_AUDIO_TIME messages.
     */
    private static final long DEFAULT_SLEEP_TIME = 100 ;
    public static final int MAX_DURATION = 60 * 1000; //1分钟
    public static final int AUDIO_RECORD_REACH_MAX = 99;//录音已达60秒

    private MediaRecorder recorder = null ;
    private boolean isRecording = false ;
    private File audioFile;
    /**
     * Holds the wall-clock time in milliseconds at which recording started, not a length;
     * timeRunnable subtracts it from the current time to get the elapsed time.
     */
    private long audioDuration = 0 ;
    private Handler mHandler ;
    /**
     * Cleared at the end of each startRecording, set by getAudioFile or setHasSend, and read
     * through hasSend.
     */
    private boolean send = false ;
    public AudioRecord(Handler mHandler){
        this.mHandler = mHandler ;
    }

    public void startRecording(){
        try {
        	if(mHandler != null)
        		mHandler.sendEmptyMessage(AUDIO_RECORDER_LOADING) ;

            // The setters below follow the order MediaRecorder requires: audio source, then output
            // format, then encoder, then output file, all before prepare and start.
            recorder = new MediaRecorder() ;
            /* 设置麦克风为音频源 */
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            /* 设置3GP格式输出 */
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            /* 设置AMR音频编码格式 */
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                @Override
                public void onError(MediaRecorder mr, int what, int extra) {
                    LogUtil.debug("录音错误·····error what: "+what+" extra： "+extra);
                }
            });
            
            // The file name is the voice cache directory constant plus the current time in
            // milliseconds, with no extension. A missing parent directory is created; if mkdirs
            // fails this is only logged, and createNewFile then throws into the catch below.
            audioFile = new File(Constants.CACHE_VOICE + System.currentTimeMillis()) ;
            File parentFile = audioFile.getParentFile() ;
            if(!parentFile.exists()){
            	if(!parentFile.mkdirs())
               		LogUtil.warn("录音缓存文件创建失败！");
            }
            audioFile.createNewFile() ;
            
            recorder.setOutputFile(audioFile.getAbsolutePath());
            recorder.prepare();
            recorder.start();

            // The start time and isRecording are set only after start succeeds, so the tick loop
            // and stopRecording work only with a running recorder.
            audioDuration = System.currentTimeMillis() ;
            isRecording = true ;
            if(mHandler != null)
            	mHandler.post(timeRunnable) ;

        } catch (Exception e) {
            // On any failure the recorder is released, the partial file is removed and the Handler
            // is told the recording did not start; no ticks are posted.
            e.printStackTrace();
            recorder.release() ;
            isRecording = false ;
            deleteAudioFile() ;

            if(mHandler != null)
                mHandler.sendEmptyMessage(AUDIO_RECORDER_NOT_STARTED);

        }
        // Runs on both success and failure, so a new attempt never reports the previous file as
        // sent.
        send = false ;
    }
    
    private void deleteAudioFile(){
    	if(audioFile != null && audioFile.exists()){
    		audioFile.delete() ;
    	}
    }
    
    /**
     * Handing out the file marks it as sent; the next startRecording replaces both the file and
     * the flag.
     */
    public File getAudioFile(){
    	send = true ;
    	return audioFile ;
    }

    public void stopRecording(){
        try {
            // stop and release run only after a successful start. Anything thrown by stop is
            // caught below, and release and clearing isRecording always run.
            if(isRecording) {
                recorder.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(isRecording) {
                recorder.release() ;
            }
            isRecording = false ;
        }
    }

    private Runnable timeRunnable = new Runnable() {
        @Override
        public void run() {
            if(mHandler != null){
                Message msg = Message.obtain() ;
                // Elapsed milliseconds go in arg2; for example, 2,350 ms after start the Handler
                // receives what=REFRESH_AUDIO_TIME with arg2=2350.
                Long tempDuration = System.currentTimeMillis() - audioDuration ;
                msg.arg2 = tempDuration.intValue() ;
                msg.what = REFRESH_AUDIO_TIME ;
                mHandler.sendMessage(msg) ;

                // At 60,000 ms or more the recording is stopped, and AUDIO_RECORD_REACH_MAX
                // follows the last time refresh. stopRecording clears isRecording, so the check
                // below then ends the loop.
                if(System.currentTimeMillis() - audioDuration >= MAX_DURATION){
                    stopRecording() ;

                    mHandler.sendEmptyMessage(AUDIO_RECORD_REACH_MAX);
                }

                // The runnable reposts itself only while recording, so a stopRecording called from
                // outside also ends the loop at the next tick.
                if(isRecording) {
                    mHandler.postDelayed(timeRunnable, DEFAULT_SLEEP_TIME);
                }
            }
        }
    };

    public void setHasSend(boolean hasSend){
    	this.send = hasSend ;
    }
    
    public boolean hasSend(){
    	return this.send ;
    }
}
