package net.ixvatro.sqmk.android.lib.manager;

import net.ixvatro.sqmk.android.lib.api.ApiBase;
import net.ixvatro.sqmk.android.lib.api.ApiException;
import net.ixvatro.sqmk.android.lib.utils.net.NetUtils.GetAsyncHttpException;

/**
 * Base of the managers that issue API requests and hand their results back as handles.
 */
public abstract class ApiBaseManager {

	/**
	 * APIハンドル
	 * 
	 */
	public static class ApiHandle {
		/**
		 * Used as the key in getApiBase(Class); the match there is on this exact class.
		 */
		private Class<? extends ApiBase> mApiClass;
		ApiBase mApiBase;
		final ApiBaseManager manager;

		@SuppressWarnings({ "rawtypes", "unchecked" })
		ApiHandle(ApiBaseManager manager, ApiBase base, Class clazz) {
			this.manager = manager;
			mApiBase = base;
			mApiClass = clazz;
		}

		/**
		 * API要求を発行します。
		 * ApiException以外の例外はApiExceptionに包んで投げます。
		 */
		void call() throws ApiException {
			try {
				mApiBase.call();
			} catch (Exception e) {
				if (e instanceof ApiException) {
					throw (ApiException) e;
				}
				// Any other exception is wrapped with no message of its own; the original stays
				// reachable through getCause().
				ApiException wrapped = new ApiException(null);
				wrapped.initCause(e);
				throw wrapped;
			}
		}

		/**
		 * Get the Base of api. 
		 *
		 * @return instance of ApiBase subclass. 
		 */
		public ApiBase getApiBase() {
			return mApiBase;
		}

		/**
		 * Matches only the exact class given at construction. A subclass or another API type yields
		 * null.
		 */
		ApiBase getApiBase(Class<? extends ApiBase> clazz) {
			if (mApiClass.equals(clazz)) {
				return mApiBase;
			}
			return null;
		}

		GetAsyncHttpException getLastException() {
			if (mApiBase == null) {
				return null;
			}
			return mApiBase.getLastException();
		}
	}

	/**
	 * Whether the handle's API call ended with result 0. A null handle (the call could not be
	 * made) is a failure.
	 */
	public boolean getSuccess(ApiHandle handle) {
		return handle != null && handle.getApiBase() != null && handle.getApiBase().getSuccess();
	}

	/**
	 * The result code of the handle's API call (ApiBase.RESULT_*); -1 when there is no handle.
	 */
	public int getResponceCode(ApiHandle handle) {
		if (handle == null || handle.getApiBase() == null) {
			return -1;
		}
		return handle.getApiBase().getResCode();
	}
}
