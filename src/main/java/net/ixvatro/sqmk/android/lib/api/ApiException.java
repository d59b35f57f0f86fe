package net.ixvatro.sqmk.android.lib.api;

/**
 * An API request could not be issued. Unchecked, as ApiBase.call throws it undeclared; the
 * cause holds the reason.
 */
public class ApiException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/** The API that failed, or null. */
	private final ApiBase mApiBase;

	public ApiException(ApiBase apiBase) {
		super();
		mApiBase = apiBase;
	}

	public ApiBase getApiBase() {
		return mApiBase;
	}
}
