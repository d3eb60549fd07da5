/*
 * Base AsyncTask that runs a subclass's onTask on a background thread and reports the outcome to a
 * WorkResultListener on the UI thread. onPreExecute can overlay a MegaLoadingView on a root view,
 * and doInBackground first checks the network and, when login checking is on, the service state
 * and login status. Before onTask runs, a missing login triggers a login attempt followed by a
 * bounded wait. Any step that calls loadFail stores an error code and message, and onPostExecute
 * then reports onFail instead of onResult and removes the overlay.
 */
package com.fenvozo.messenger.loader;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;

import com.fenvozo.messenger.listener.WorkResultListener;
import com.fenvozo.messenger.manager.ConnectionManager;
import com.fenvozo.messenger.service.MessengerService;
import com.fenvozo.messenger.state.ActiveState;
import com.fenvozo.messenger.util.PhoneUtils;
import com.fenvozo.messenger.view.MegaLoadingView;

public abstract class MessengerLoadTask<T> extends AsyncTask<Void, Void, T> {

	protected Context mContext;

	private ViewGroup mRootView;

	protected WorkResultListener<T> workResultListener = null;

	private String mErrorString = null;

	private boolean showProgressBar = false;

	private MegaLoadingView mProgressView;

	private boolean isLoginCheck = true;

	/**
	 * Total login wait in milliseconds, spent in 500 ms steps by doInBackground.
	 */
	private long loginTimeout = 10 * 1000;

	public MessengerLoadTask(Context context, boolean isLoginCheck) {
        mContext = context;

        this.isLoginCheck = isLoginCheck;

	}

	/**
	 * Chains to the two-argument constructor and then sets the overlay options. No listener is set
	 * here, so results are dropped unless setOnLoadListener is called before execute.
	 */
	public MessengerLoadTask(Context context, boolean isLoginCheck, boolean showProgresBar, ViewGroup rootView) {
		this(context, isLoginCheck);

		mContext = context;
		mRootView = rootView;
		this.showProgressBar = showProgresBar;

		this.isLoginCheck = isLoginCheck;

	}

	public MessengerLoadTask(Context context, boolean isLoginCheck, WorkResultListener<T> workResultListener) {
		this(context, isLoginCheck);
		mContext = context;
		setOnLoadListener(workResultListener);
	}

	public MessengerLoadTask(Context context, boolean isLoginCheck, WorkResultListener<T> workResultListener, boolean showProgresBar, ViewGroup rootView) {
		this(context, isLoginCheck, workResultListener);
		mContext = context;
		mRootView = rootView;
		this.showProgressBar = showProgresBar;
	}

	public Context getContext() {
		return mContext;
	}

	protected void createProgressBar() {
		// The overlay is added only once per task, and only when a root view was given and that
		// view is currently VISIBLE; otherwise the task runs without it.
		if (mProgressView == null && mRootView != null && mRootView.getVisibility() == View.VISIBLE) {

			mProgressView = new MegaLoadingView(mContext);
			mRootView.addView(mProgressView, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}

	}

	protected void destroyProgressBar() {

		if (mProgressView != null) {
			try {
				mRootView.removeView(mProgressView);
				mProgressView = null;

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	public void setOnLoadListener(WorkResultListener<T> workResultListener) {
		this.workResultListener = workResultListener;
	}

	/**
	 * Error code from the last loadFail; 0 until a failure is recorded.
	 */
	public int mErrorType = 0;

	/**
	 * Failure is signalled by a non-null error string, not by a null result: onPostExecute reports
	 * onFail only when mErrorString is set. A subclass that returns null without calling loadFail
	 * has null delivered through onResult.
	 */
	protected void loadFail(int errorType, String errorString) {
		mErrorType = errorType;
		mErrorString = errorString;
	}

	@Override
	protected void onPreExecute() {
		if (showProgressBar) {
			createProgressBar();
		}
	}

    @Override
    protected void onCancelled() {
		destroyProgressBar();
        super.onCancelled();
    }

    @Override
    protected T doInBackground(Void... params) {

		T result = null;
		// Without a network no further checks are made and onTask is never called.
		if (PhoneUtils.isNetworkConnected(getContext()) == false) {
			loadFail(860004, "Can not connect to the network.");

		} else {

			if (isLoginCheck) {

				if (MessengerService.getActiveState() == ActiveState.ProtocolNotAcceptable) {
					loadFail(860011,"error, Protocl is not acceptable" );
					return result;
				} else if (MessengerService.getActiveState() == ActiveState.Conflict) {
					loadFail(860019,"error, conflict" );
					return result;
				}

				// The retry count is reset before login so this attempt does not inherit earlier
				// failures.
				if (ConnectionManager.getInstance(getContext()).isLogin() == false) {
					ConnectionManager.getInstance(getContext()).resetRetryCount();
					ConnectionManager.getInstance(getContext()).login();

					synchronized (this) {

						// The timeout is reduced before each wait, so with 10000 ms the loop waits
						// at most 19 times (9500 down to 500), about 9.5 s, and breaks when it
						// reaches 0. A timeout of 500 or less means no wait at all. An
						// InterruptedException ends the wait early.
						long timeout = loginTimeout;

						try {
							while (ConnectionManager.getInstance(getContext()).isLogin() == false) {

								timeout -= 500;

								if (timeout <= 0) {
									break;
								}

								this.wait(500);

							}
						} catch (InterruptedException ex) {
							ex.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}

					}

				}

				// Login is checked again because the wait may have ended on timeout or
				// interruption; only a confirmed login runs onTask.
				if (ConnectionManager.getInstance(getContext()).isLogin()) {

					result = onTask();

				} else {

					// The failure code depends on the service state at the time, falling back to a
					// generic login failure.
					if (MessengerService.getActiveState() == ActiveState.ProtocolNotAcceptable) {
						loadFail(860011,"error, Protocl is not acceptable" );
					} else if (MessengerService.getActiveState() == ActiveState.ServiceNotAvailable) {
						loadFail(860017,"503 service not available." );
					} else {
						loadFail(860009, "Login fail");
					}
				}

			} else {

				result = onTask();

			}

		}

		return result;
	}

	/**
	 * A cancelled task only removes the overlay and notifies no one. On success the listener gets
	 * the result before the overlay is removed, while on failure the overlay is removed first.
	 */
	protected void onPostExecute(T result) {
    	if(isCancelled()){
			destroyProgressBar();
    	}else {
		// 그사이 에러가 발생했다면.
		if (mErrorString != null) {
			destroyProgressBar();
			if (workResultListener != null) {
				if(isCancelled()){
					workResultListener.onFail(33003, mErrorString);
				}else {
					workResultListener.onFail(mErrorType, mErrorString);
				}
			}
		} else {
			if (workResultListener != null) {

				workResultListener.onResult(result);
			}
			destroyProgressBar();

		}
		}
	}

	public abstract T onTask();

	@Override
	protected void finalize() throws Throwable {
		try{
			free();
		}finally {
			super.finalize();
		}
	}

	/**
	 * Clears references when the task is finalized; it is not called anywhere else.
	 */
	private void free(){
		mContext = null;
		workResultListener = null;
		mErrorString = null;
		mProgressView = null;
	}

	public boolean isLoginCheck() {
		return isLoginCheck;
	}

	public void setLoginCheck(boolean loginCheck) {
		this.isLoginCheck = loginCheck;
	}

	public void setLoginTimeout(long loginTimeout) {
		this.loginTimeout = loginTimeout;
	}

}
