/*
 * Plays voice clips either one at a time (playString, playFile) or through an ordered list
 * (setPlayList, then playVoiceInOrder). A clip is played from the local cache when SpaceUtils
 * reports a non-empty file; otherwise a VoiceDownloadTask fetches it and plays the result in
 * onPostExecute. Only one MediaPlayer is held at a time, and each new start releases the previous
 * one. mRepeatMode is set by the last entry point used and decides what completion, playback
 * errors and download failures do: ORDER moves to the next list entry, while ONE stops and reports
 * to the listener. The listener receives each event together with the current position.
 */
package com.obdato.mblog.radio.util;

import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import com.obdato.mblog.BlogApplication;
import com.obdato.mblog.R;
import com.obdato.mblog.utils.Constants;
import com.obdato.mblog.utils.HttpDownloader;
import com.obdato.mblog.utils.LogUtil;
import com.obdato.mblog.utils.MD5Util;
import com.obdato.mblog.utils.SpaceUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 语音播放控制器.
 */
public class RadioVoicePlayControler implements MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {

    /**
     * Values for mRepeatMode: playString sets ONE and playVoiceInOrder sets ORDER, while playFile
     * leaves the current mode unchanged.
     */
    public final static int REPEAT_MODE_ONE = 1;
    public final static int REPEAT_MODE_ORDER = 2;
    /** 当前播放位置 */
    public int curPos = 0;
    private final static String TAG = "VoicePlayer";
    /**
     * At most one download is tracked, and cancelDownload is called before a new one replaces it.
     */
    private VoiceDownloadTask mDownloadTask;
    /**
     * The single active player, or null when nothing is loaded.
     */
    private MediaPlayer mp;
    /**
     * Path last given to setDataSource in play or playFile, which onError reuses to retry.
     */
    private String mCurFile;
    private boolean mIsPlaying;
    private boolean mIsPause = false;
    /**当前语音播放顺序*/
    private int mPlayOrder;
    /**
     * Maps a list position to the voice string used for the cache lookup and the download.
     */
    private SparseArray<String> mVoiceUrlMap = new SparseArray<String>();
    /**
     * List positions in play order, indexed by mPlayOrder, and each a key into mVoiceUrlMap.
     */
    private ArrayList<Integer> mPositionMap = new ArrayList<Integer>();
    /**当前语音播放模式*/
    private int mRepeatMode;
	/**
	 * May be null, and every callback is guarded.
	 */
	private VoicePlayListener mVoicePlayListener;

    /**
     * 循环播放列表中的语音
     */
    public void playVoiceInOrder() {
        mRepeatMode = REPEAT_MODE_ORDER;
        int voiceCount = mPositionMap.size();
        // The list is finished once the index passes the end, for example mPlayOrder 3 with 3
        // entries. The listener gets the last curPos, the index goes back to 0 so the next call
        // starts over, and the player is released.
        if (mPlayOrder > (voiceCount - 1)) {
            mIsPlaying = false;
			if (mVoicePlayListener != null) {
				mVoicePlayListener.onAllCompleted(curPos);
			}
            mPlayOrder = 0;
            if (mp != null) {
                mp.release();
                mp = null;
            }
        } else {
            // Post-increment means the next call moves on: with mPlayOrder 0 it plays entry 0 and
            // leaves 1.
            curPos = mPositionMap.get(mPlayOrder++);
            String voiceStr = mVoiceUrlMap.get(curPos);
            File cache = SpaceUtils.getVoiceCache(voiceStr);
			if (mVoicePlayListener != null) {
				mVoicePlayListener.onStartPlay(curPos);
			}
            // An empty cached file counts as missing and is downloaded again.
            if (cache != null && cache.length() > 0) {
                String voice = cache.getAbsolutePath();
                play(voice);
            } else {
                // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so an earlier
                // download cannot start a stale clip.
                cancelDownload();
                mDownloadTask = (VoiceDownloadTask) new VoiceDownloadTask()
                        .execute(voiceStr);
            }
        }

    }

    private void play(String filePath) {
        // A null path does nothing at all.
        if (filePath != null) {
            // Releasing first keeps only one player alive.
            if (mp != null) {
                mp.release();
                mp = null;
            }
            mp = new MediaPlayer();
            try {
                mp.setDataSource(filePath);
                mCurFile = filePath;
                mp.setOnCompletionListener(this);
                mp.setOnErrorListener(this);
                // prepare is synchronous, so loading blocks the calling thread.
                mp.prepare();
                mp.start();
                mIsPlaying = true;

            } catch (IllegalArgumentException e) {
                LogUtil.warn(e.getMessage(), e);
            } catch (IllegalStateException e) {
                LogUtil.warn(e.getMessage(), e);
            } catch (IOException e) {
                // 如果播放音频失败，删除缓存文件，标识为未下载
                Toast.makeText(BlogApplication.getContext(),
                        R.string.play_failure, Toast.LENGTH_SHORT).show();
                // The unplayable cache file is deleted, so the next cache lookup for it finds
                // nothing and downloads again.
                File invalidFile = new File(filePath);
                invalidFile.delete();
                LogUtil.warn(e.getMessage(), e);
                // ORDER mode skips the failed clip and goes to the next entry, while ONE mode ends
                // and reports.
                if (mRepeatMode == REPEAT_MODE_ORDER) {
                    playVoiceInOrder();
                } else {
					if (mVoicePlayListener != null) {
						mVoicePlayListener.onAllCompleted(curPos);
					}
                }

            }
        }
    }

    public void onCompletion(MediaPlayer mp) {
        Log.d(TAG, "onCompletion~ ==========>play()");

        // Continues the list; play() releases this finished player before it makes the next one.
        if (mRepeatMode == REPEAT_MODE_ORDER) {
            playVoiceInOrder();
        } else {
            mIsPlaying = false;
            // Single-clip mode ends here: the player is released and the listener told.
            if (mp != null) {
                mp.release();
            }
			if (mVoicePlayListener != null) {
				mVoicePlayListener.onAllCompleted(curPos);
			}
        }
    }

    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(TAG, "onError--- what=" + what + "extra =" + extra);
        if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
            // Only the extra code -10 leads to a reset and a replay of mCurFile from the start.
            // Returning true marks the error as handled.
            if (extra == -10) {
                if (mp != null && mCurFile != null) {
                    mp.reset();
                    try {
                        mp.setDataSource(mCurFile);
                        mp.prepare();
                        mp.start();
                        LogUtil.debug("an error happened,media player restart play!");
                        return true;
                    } catch (IOException e) {
                        LogUtil.warn(e.getMessage(), e);
                    } catch (IllegalStateException e) {
                        LogUtil.warn(e.getMessage(), e);
                    }
                }
            }
        } else if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            if (mp != null) {
                mp.release();
            }
            // The field is cleared only when the failing player is the current one.
            if (mp == this.mp) {
                this.mp = null;
            }
            mIsPause = false;
            mIsPlaying = false;
            if (mRepeatMode == REPEAT_MODE_ORDER) {
                playVoiceInOrder();
            } else if (mVoicePlayListener != null) {
                mVoicePlayListener.onAllCompleted(curPos);
            }
            return true;
        }
        // For any other error, or a failed retry, returning false makes MediaPlayer call
        // onCompletion, which then advances the list or notifies according to the mode.
        mIsPause = false;
        mIsPlaying = false;
        Toast.makeText(BlogApplication.getContext(), R.string.play_failure,
                Toast.LENGTH_SHORT).show();
        return false;
    }

    public boolean isPlay() {
        return mIsPlaying;
    }

    public boolean isPause() {
        return mIsPause;
    }

    public void pause() {
        // mIsPlaying is cleared even when the player was not actually playing, but mIsPause is set
        // only when a real pause happened.
        if (mp != null && mIsPlaying) {
            if (mp.isPlaying()) {
                mp.pause();
                mIsPause = true;
            }
            mIsPlaying = false;
        }
    }

    public boolean isPaused() {
        return mIsPause;
    }

    public void continuePlay() {

        // Resumes only after a real pause, and mIsPause is cleared in every case.
        if (mp != null && mIsPause) {
            mIsPause = false;
            mp.start();
            mIsPlaying = true;
        }
        mIsPause = false;
    }

    /**
     * 设置语音播放列表，用于播放模式是ORDER的时候使用.
     *
     * @param voiceMap 位置与语音地址的映射
     * @param indexMap 按播放顺序排列的位置
     */
    public void setPlayList(SparseArray<String> voiceMap,
            ArrayList<Integer> indexMap) {
        // Keeps the caller's own lists, without copying them. mPlayOrder is not reset here, so use
        // setPlayOrder to choose the start.
        mPositionMap = indexMap;
        mVoiceUrlMap = voiceMap;
    }

    private void cancelDownload() {
        // Only unfinished tasks are cancelled. cancel(true) may interrupt the background thread,
        // and onCancelled then removes any downloaded file.
        if (mDownloadTask != null
                && mDownloadTask.getStatus() != AsyncTask.Status.FINISHED) {
            mDownloadTask.cancel(true);
            mDownloadTask = null;
        }
    }

    public void stopPlay() {
        cancelDownload();
        if (mp != null) {
            // The listener is told only if audio was playing, so a paused player is released
            // without a callback.
            if (mIsPlaying) {
                mp.stop();
				if (mVoicePlayListener != null) {
					mVoicePlayListener.onAllCompleted(curPos);
				}
            }
            mp.release();
            mp = null;
        }
        mIsPause = false;
        mIsPlaying = false;
    }

    /**
     * 播放语音文件.
     *
     * @param position 当前语音播放位置
     * @return 返回该条语音是否已经下载
     */
    public boolean playString(String voiceStr, int position) {
		if (mVoicePlayListener != null) {
			mVoicePlayListener.onStartSpecified(position);
		}
        curPos = position;
        // Switches to single-clip mode, so completion or failure does not advance the list.
        mRepeatMode = REPEAT_MODE_ONE;
        boolean voiceDownloaded = false;
        cancelDownload();
        File cache = SpaceUtils.getVoiceCache(voiceStr);
        if (cache != null && cache.length() > 0) {
            // Returns true whenever a cached file existed, even if play then fails.
            voiceDownloaded  = true;
            play(cache.getAbsolutePath());
        } else {
            // Without a cache hit the clip is downloaded and played later, and the method returns
            // false.
            mDownloadTask = (VoiceDownloadTask) new VoiceDownloadTask().execute(voiceStr);
        }
        return voiceDownloaded;
    }
    /**
     * 播放语音文件.
     *
     * @param position 当前语音播放位置
     */
    public void playFile(File cacheFile, int position) {
		if (mVoicePlayListener != null) {
			mVoicePlayListener.onStartSpecified(position);
		}
        curPos = position;
		// Plays the given file without a cache lookup and without cancelling a running download.
		// On IOException it neither deletes the file nor advances the list; it only reports
		// onAllCompleted.
		if (mp != null) {
			mp.release();
			mp = null;
		}
		mp = new MediaPlayer();
		try {
			mp.setDataSource(cacheFile.getAbsolutePath());
			mCurFile = cacheFile.getAbsolutePath();
			mp.setOnCompletionListener(this);
			mp.setOnErrorListener(this);
			mp.prepare();
			mp.start();
			mIsPlaying = true;
			
		} catch (IllegalArgumentException e) {
			LogUtil.warn(e.getMessage(), e);
		} catch (IllegalStateException e) {
			LogUtil.warn(e.getMessage(), e);
		} catch (IOException e) {
			Toast.makeText(BlogApplication.getContext(),
					R.string.play_failure, Toast.LENGTH_SHORT).show();
			LogUtil.warn(e.getMessage(), e);
			if (mVoicePlayListener != null) {
				mVoicePlayListener.onAllCompleted(curPos);
			}
			
		}

    }

    /**
     * 语音是否正在下载.
     *
     * @return 下载任务正在运行时返回true
     */
    public boolean isDownload() {
        // A task that is still PENDING or already FINISHED counts as not downloading.
        if (mDownloadTask != null && mDownloadTask.getStatus() == AsyncTask.Status.RUNNING) {
            return true;
        } else {
            return false;
        }
    }

	public int getPlayPosition() {
		return curPos;
	}

	public void setPlayOrder(int position) {
		// Index into the play-order list for the next playVoiceInOrder; for example, 2 starts from
		// the third entry.
		mPlayOrder = position;
	}
    
    
	public void setPlayListener(VoicePlayListener playListener) {
		this.mVoicePlayListener = playListener;
	}

    /**
     * 异步下载语音原声线程.
     */
    private class VoiceDownloadTask extends AsyncTask<String, Integer, String> {
        /**
         * Set only when the download passes the size check, and used by the failure and cancel
         * paths to remove the file.
         */
        private File mCacheFile;
        private final String FILE_PATH = Constants.CACHE_VOICE;

        @Override
        protected void onPreExecute() {
			// Runs on the UI thread before the background work, reporting the curPos in effect
			// when the task was executed.
			if (mVoicePlayListener != null) {
				mVoicePlayListener.onStartDownload(curPos);
			}
        }

        @Override
        protected String doInBackground(String... params) {
            String retStr = null;
            String originalUrl;
            // With no argument the task returns null and takes the failure path in onPostExecute.
            if (params == null || params.length < 1) {
                return retStr;
            } else if (params[0].contains("http://")) {
                // 兼容未被处理的录音原声地址
                originalUrl = params[0];
            } else {
                originalUrl = SpaceUtils.getOriginalUrl(params[0]);
            }
            HttpDownloader http = new HttpDownloader();
            // The file name comes from MD5Util.encoder of the raw input string, not of the mapped
            // URL, so the same string always gives the same file name.
            File f = http.downloadFile(originalUrl, FILE_PATH, MD5Util.encoder(params[0]));
            Log.d(TAG, "download voice :" + originalUrl);
            if (f != null) {
                // A file of 100 bytes or fewer is deleted and treated as a failed download.
                if (f.exists() && f.length() > 100) {
                    mCacheFile = f;
                    retStr = f.getAbsolutePath();
                } else {
                    f.delete();
                }
            }
            return retStr;
        }

        @Override
        protected void onPostExecute(String result) {
            if (result == null) {
                Toast.makeText(BlogApplication.getContext(),
                        R.string.download_failure, Toast.LENGTH_SHORT)
                        .show();
                if (mCacheFile != null && mCacheFile.exists()) {
                    mCacheFile.delete();
                }
                // A failed download in ORDER mode skips to the next entry, while in ONE mode it
                // stops and reports onDownloadFailed.
                if (mRepeatMode == REPEAT_MODE_ORDER) {
                    playVoiceInOrder();
                } else {
                    mIsPlaying = false;
                    if (mp != null) {
                        mp.release();
                        mp = null;
                    }
					if (mVoicePlayListener != null) {
						mVoicePlayListener.onDownloadFailed(curPos);
					}
                }
            } else {
				if (mVoicePlayListener != null) {
					mVoicePlayListener.onVoiceDownloaded(curPos);
				}
                // Plays the downloaded file through the normal path, so an unplayable file is
                // deleted there.
                play(result);
            }
        }

        @Override
        protected void onCancelled() {
            // Handles a cancel that came after the file was already saved, so no partial clip is
            // left behind.
            if (mCacheFile != null && mCacheFile.exists()) {
                mCacheFile.delete();
            }
            super.onCancelled();
        }

		
    }
    
    /**
	 * 语音播放监听者
	 */
	public interface VoicePlayListener {
		/**
		 * 开始下载语音
		 * 
		 * @param position
		 */
		void onStartDownload(int position);

		/**
		 * 完成语音下载
		 * 
		 * @param position
		 */
		void onVoiceDownloaded(int position);

		/**
		 * 开始播放
		 * 
		 * @param position
		 */
		void onStartPlay(int position);

		/**
		 * 完成播放
		 * 
		 * @param position
		 */
		void onAllCompleted(int position);

		/**
		 * 开始播放指定位置语音
		 * 
		 * @param position
		 */
		void onStartSpecified(int position);

		/**
		 * 语音下载失败
		 */
		void onDownloadFailed(int position);
	}
	
	/**
	 * 空实现的语音播放监听者
	 */
	public static class SimpleVoicePlayListener implements VoicePlayListener{

		/**
		 * All six callbacks do nothing, so a subclass overrides only the ones it needs.
		 */
		@Override
		public void onStartDownload(int position) {
			
		}

		@Override
		public void onVoiceDownloaded(int position) {
			
		}

		@Override
		public void onStartPlay(int position) {
			
		}

		@Override
		public void onAllCompleted(int position) {
			
		}

		@Override
		public void onStartSpecified(int position) {
			
		}

		@Override
		public void onDownloadFailed(int position) {
			
		}
		
	}
}
