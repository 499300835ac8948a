/*
 * Plays an audio file with a MediaPlayer and reports playback to two optional observers: an
 * OnStateChangedListener, and a Handler that gets a message with the caller's what code, the
 * status in arg1 and the View in obj. Each startPlay first stops and releases any current player,
 * so observers see STATUS_END before STATUS_START. Completion and player errors also end playback
 * through stopPlay. The Message overload downloads the file on a worker thread and passes its
 * local path to an internal handler, which calls the path-based startPlay.
 */
package com.meltano.hnu.uitls.voice;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.meltano.hnu.dataengine.CloudEngine;
import com.meltano.hnu.uitls.download.DownloadFile;

import java.io.IOException;

public class VoicePlay implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	public static final int NO_ERROR = 0;
	public static final int STORAGE_ACCESS_ERROR = 1;// 存储器访问错误，或不存在
	public static final int INTERNAL_ERROR = 2;
	
	public static final int STATUS_START = 100;
	public static final int STATUS_END = 101;
	
	private MediaPlayer mPlayer = null;

	private int status = -1;

	private View view = null;

	private Handler  handler= null;

	private OnStateChangedListener mOnStateChangedListener = null;
	private int what;

	/**
	 * Runs on the thread that created this object, so the download thread's path is played from
	 * there; msg.obj must hold a path.
	 */
	private Handler mhandler=new Handler(){
		@Override
		public void handleMessage(android.os.Message msg) {
			startPlay(msg.obj.toString());
		};
	};

	
	public VoicePlay() {
	}
	
	public VoicePlay(View v, Handler handler, int what) {
		this.view = v;
		this.handler = handler;
		this.what = what;
	}
	
	public VoicePlay(Handler handler, int what) {
		this(null, handler, what);
	}
	
	public interface OnStateChangedListener {
		public void onStateChanged(int state);

		public void onError(int error);
	}

	public void setStatus(int status) {
		this.status = status;
		if (mOnStateChangedListener != null)
			mOnStateChangedListener.onStateChanged(this.status);

		sendMsgToMaster(status);
	}

	private void sendMsgToMaster(int status) {
		if (handler != null) {
			Message msg = Message.obtain(handler, what);
			msg.arg1 = status;
			msg.obj = view;
			msg.sendToTarget();
		}
	}

	public void setOnStateChangedListener(OnStateChangedListener onStateChangedListener) {
		this.mOnStateChangedListener = onStateChangedListener;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		stopPlay();
		setError(STORAGE_ACCESS_ERROR);
		// Returning true marks the error as handled, so the completion callback does not also run.
		return true;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		stopPlay();
	}

	
	public void startPlay(String file_path) {
		// Releases any earlier player and signals STATUS_END, even when nothing was playing.
		stopPlay();
		mPlayer = new MediaPlayer();
		try {
			mPlayer.setDataSource(file_path);
			mPlayer.setOnCompletionListener(this);
			mPlayer.setOnErrorListener(this);
			mPlayer.prepare();
			mPlayer.start();
			setStatus(STATUS_START);
		} catch (IllegalArgumentException e) {
			setError(INTERNAL_ERROR);
			// Dropping the reference means stopPlay has no unprepared player to stop.
			mPlayer = null;
		} catch (IOException e) {
			setError(STORAGE_ACCESS_ERROR);
			mPlayer = null;
		}
	}
	public void stopPlay() {
		setStatus(STATUS_END);
		if (mPlayer != null) {
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}
	}

	public void setError(int error) {
		if (mOnStateChangedListener != null)
			mOnStateChangedListener.onError(error);
	}

	// Downloads the audio in the background, stores it, then plays it on the handler thread
	public void startPlay(final com.meltano.hnu.uitls.ormLite.Message msg) {
		if (msg==null) {
			return;
		}
		final String file_path=msg.text;
		new Thread(new Runnable() {
			public void run() {
				com.meltano.hnu.uitls.ormLite.Message.saveMediaFile("audio",
						new DownloadFile().download(CloudEngine.getfileHostURL()+file_path));
				android.os.Message ms=android.os.Message.obtain(mhandler, 1);
                ms.obj=com.meltano.hnu.uitls.ormLite.Message.getMediaFile("audio").getAbsolutePath();
                ms.sendToTarget();
			}
		}).start();
	}
}
