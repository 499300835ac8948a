package com.meltano.hnu.uitls.other;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.meltano.hnu.ui.extend.CustomProgressDialog;

/**
 * 功能：后台任务工具
 * 
 * Creating an instance starts the task at once: backDataProcess runs on a worker thread with
 * paraData as its only parameter, then backResult gets its return value on the UI thread. With
 * showDialog a loading dialog with dialogText stays up meanwhile; if cancelable, backing out of
 * the dialog cancels the task and backResult is not called.
 */
public abstract class AsyncTaskUtil {
	private CustomProgressDialog progressDialog;
	private InnerTask task;

	public AsyncTaskUtil(Context context, String dialogText, boolean showDialog,
			boolean cancelable, Object paraData) {
		// task is set before the cancel listener can fire.
		task = new InnerTask();
		if (showDialog) {
			progressDialog = CustomProgressDialog.createDialog(context);
			progressDialog.setMessage(dialogText);
			progressDialog.setCancelable(cancelable);
			// Only back cancels; touching outside never does, even when cancelable.
			progressDialog.setCanceledOnTouchOutside(false);
			if (cancelable) {
				progressDialog
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// cancel(true) interrupts the worker. onCancelled then runs
								// instead of onPostExecute.
								task.cancel(true);
							}
						});
			}
			progressDialog.show();
		}
		// The shared pool, so one slow load does not hold up the tasks of other screens.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, paraData);
	}

	/**
	 * 后台线程中处理数据
	 * 
	 * @param params
	 *            构造时传入的paraData（params[0]）
	 * @return 交给backResult的结果
	 */
	protected abstract Object backDataProcess(Object... params);

	/**
	 * UI线程中处理后台返回的结果
	 */
	protected abstract Object backResult(Object result);

	private void closeDialog() {
		// Dismissing can throw if the host window has already gone.
		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private class InnerTask extends AsyncTask<Object, Void, Object> {

		@Override
		protected Object doInBackground(Object... params) {
			// params is the varargs array with paraData at index 0. backResult's return value is
			// ignored.
			return backDataProcess(params);
		}

		@Override
		protected void onPostExecute(Object result) {
			// The dialog closes first, so an exception in backResult still leaves it closed.
			closeDialog();
			backResult(result);
		}

		@Override
		protected void onCancelled() {
			closeDialog();
		}
	}
}
