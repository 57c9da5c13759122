/*
 * Shows a splash video inside a parent FrameLayout and tells a listener when it ends. The
 * constructor posts creation of the SplashVideoView to the main looper after 200 ms. The view
 * reports back through OnSplashVideoViewStatusChanged, which records the status in a static field
 * and turns error and complete into OnSplashComplete. Pause, Resume and Release act only on an
 * existing view, and bReleased cancels a creation still pending.
 */
package com.evrivel.ue4;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

public class SplashManager implements SplashVideoView.Callback{

	/**
	 * Only these two reported states end the splash; other values are just stored.
	 */
	private static final int kSplashVideoStateComplete = 3;
	private static final int kSplashVideoStateError    = 4;

	/**
	 * Static, so the latest status is shared by all instances and readable without one. It is 0
	 * until the first status callback.
	 */
	public static int mSplashVideoState;

	public interface Callback{
		void OnSplashComplete(boolean result);
	}

	private Context mContext;
	private int mScaleMode;
	private FrameLayout mParentLayout;
	private SplashVideoView mVideoSplashView;
	private SplashManager.Callback mListener;
	private boolean bSplashComplete = false;
	private boolean bSplashFail = false;
	private boolean bReleased = false;

	public SplashManager(Context context, FrameLayout parent, int scaleMode) {
		LogInner("initial.");
		this.mContext = context;
		this.mParentLayout = parent;
		this.mScaleMode = scaleMode;

		// create the video view on the main thread after a short delay
		SplashManager self = this;
		Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// If Release ran before the 200 ms delay elapsed, the view is never created or
				// added.
				if (bReleased) return;
				LogInner("create Splash Video View.");
				mVideoSplashView = new SplashVideoView(mContext,mScaleMode, self);
				mParentLayout.addView(mVideoSplashView);
			}
		},200);
	}

	/**
	 * A null listener is ignored and the previous one kept. A listener set after completion is not
	 * called for it.
	 */
	public void SetCallbackListener(SplashManager.Callback listener) {
		LogInner("set callback listener.");
		if(listener != null) {
			mListener = listener;
		}
	}

	public boolean IsSplashComplete() {
		return bSplashComplete;
	}

	public static int GetSplashVideoState(){
		return mSplashVideoState;
	}

	private void OnHandleVideoComplete() {
		LogInner("OnHandleVideoComplete");
		DoSplashComplete(false);
	}

	private void OnHandleVideoFail() {
		LogInner("OnHandleVideoFail");
		bSplashFail = true;
		DoSplashComplete(true);
	}

	/**
	 * result is true for a failure and false for normal completion.
	 */
	private void DoSplashComplete(boolean result) {
		LogInner("Do splash complete");
		bSplashComplete = true;
		if(mListener != null) {
			mListener.OnSplashComplete(result);
		}
	}

	public void Pause() {
		LogInner("Pause.");
		// After a failure, Pause and Resume leave the view alone.
		if(!bSplashFail && mVideoSplashView != null) {
			mVideoSplashView.Pause();
		}
	}

	public void Resume() {
		LogInner("Resume.");
		if(!bSplashFail && mVideoSplashView != null) {
			Handler handler = new Handler(Looper.getMainLooper());
			// Deferred by 300 ms and rechecked, since ReleaseInner may have nulled the view in the
			// meantime.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (mVideoSplashView != null)
						mVideoSplashView.Resume();
				}
			}, 300);
		}
	}

	public void Release() {
		LogInner("Release.");
		bReleased = true;
		// After a failure, removal waits 100 ms on the main looper. Otherwise it happens at once
		// on the calling thread.
		if(bSplashFail) {
			Handler handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					ReleaseInner();
				}
			}, 100);
		} else {
			ReleaseInner();
		}
	}

	/**
	 * Removes the view from its parent before releasing it, then nulls the field so repeat calls
	 * and pending Resume runnables do nothing.
	 */
	private void ReleaseInner() {
		if(mVideoSplashView != null) {
			mParentLayout.removeView(mVideoSplashView);
			mVideoSplashView.Release();
			mVideoSplashView = null;
		}
	}

	@Override
	public void OnSplashVideoViewStatusChanged(@NonNull SplashVideoView splashVideoView, int status) {
		LogInner("OnSplashVideoViewStatusChanged status: " + status);
		mSplashVideoState = status;
		if(status == kSplashVideoStateError) {
			OnHandleVideoFail();
		} else if(status == kSplashVideoStateComplete) {
			OnHandleVideoComplete();
		}

	}

	private void LogInner(String log) {
	}
}
