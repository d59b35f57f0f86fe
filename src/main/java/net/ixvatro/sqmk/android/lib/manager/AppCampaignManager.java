package net.ixvatro.sqmk.android.lib.manager;

import java.util.ArrayList;
import java.util.List;

import net.ixvatro.sqmk.android.lib.IXVATROApplication;
import net.ixvatro.sqmk.android.lib.api.ApiException;
import net.ixvatro.sqmk.android.lib.api.AppCampDistCd;
import net.ixvatro.sqmk.android.lib.api.AppCampDistCd.AppCampDistCdData;
import net.ixvatro.sqmk.android.lib.api.AppCampDistCd.OnAppCampDistCdEvent;
import net.ixvatro.sqmk.android.lib.api.AppCampInfo;
import net.ixvatro.sqmk.android.lib.api.AppCampInfo.AppCampInfoData;
import net.ixvatro.sqmk.android.lib.api.AppCampInfo.OnAppCampInfoEvent;
import net.ixvatro.sqmk.android.lib.api.AppCampaign;
import net.ixvatro.sqmk.android.lib.api.AppCampaign.AppCampaignData;
import net.ixvatro.sqmk.android.lib.api.AppCampaign.OnAppCampaignEvent;

/**
 * Issues campaign API requests and relays each result to one listener. The event type given to the
 * listener tells which getter fits the handle: APPCAMPAIGN for getAppCampaign, APPCAMPDISTCD for
 * getAppCampDistCd, and APPCAMPINFO for getAppCampInfo.
 */
public class AppCampaignManager extends ApiBaseManager
		implements AppCampDistCd.OnAppCampDistCdEvent,
		AppCampInfo.OnAppCampInfoEvent,
		AppCampaign.OnAppCampaignEvent {
	
	/**
	 * Holds only the listener of the most recent request. Each request replaces it, so a reply to
	 * an earlier request that is still pending goes to the newer listener.
	 */
	private OnAppCampaignManagerEventListener mListener;
	
	/**
	 * api handle: unknown.
	 */
	public static final int EVENT_TYPE_UNKNOWN = 0;
	
	/** event listener: the handle is an instance of AppCampaign. 
	 *  It's for apply() method.
	 */
	public static final int EVENT_TYPE_APPCAMPAIGN = 1;
	
	/** event listener: the handle is an instance of AppCampDistCd. 
	 *  It's for getCampDistCode() method.
	 */
	public static final int EVENT_TYPE_APPCAMPDISTCD = 2;
	
	/** event listener: the handle is an instance of AppCampInfo. 
	 *  It's for getCampaignInfo() method.
	 */
	public static final int EVENT_TYPE_APPCAMPINFO = 3;

	public static final int CAMPAIGN_TYPE_CHECK_PASSCODE = 0;
	public static final int CAMPAIGN_TYPE_DISTRIBUTE_PASSCODE = 1;
	public static final int CAMPAIGN_TYPE_PURCHASE_RIGHT = 2;
	public static final int CAMPAIGN_TYPE_HAVE_RIGHT = 3;

	/**
	 * Status codes are not contiguous: 7, 8 and 12 to 19 are unassigned. Compare with the named
	 * constants, not by range.
	 */
	public static final int STATUS_OK = 1;
	public static final int STATUS_CONFLICTING_PASSCODE = 2;
	public static final int STATUS_USED_PASSCODE = 3;
	public static final int STATUS_CAMPAIGN_IS_OVER = 4;
	public static final int STATUS_CAMPAIGN_NOT_EXISTS = 5;
	public static final int STATUS_CAMPAIGN_EXISTS = 6;
	public static final int STATUS_NG = 9;
	public static final int STATUS_NOT_HAVE_MEMBER_AUTHORITY = 10;
	public static final int STATUS_STOPPING_ACCOUNT = 11;
	public static final int STATUS_ALREADY_APPLIED = 20;
	public static final int STATUS_NOT_HAVE_AUTHORITY = 21;
	public static final int STATUS_OVER_MAX_COUNT = 22;

	/** 
	 * it return no resource. 
	 */
	public static final int RESTYPE_CHECK_ONLY = 0;
	
	/** it return the condition for granting a right to the user. 
	 */
	public static final int RESTYPE_GRANTED_RIGHT = 1;
	
	/** 
	 * it grant points. 
	 */
	public static final int RESTYPE_GRANTED_POINT = 2;
	
	/** 
	 * it return the condition for granting a right to the user. 
	 * it grant points. 
	 */
	public static final int RESTYPE_GRANTED_RIGHT_AND_POINT = 3;
	
	/** 
	 * it return the distribution passcode. 
	 */
	public static final int RESTYPE_DISTRIBUTE_PASSCODE = 4;	
	
	/**
	 * it return the resource group. 
	 */
	public static final int RESTYPE_RETURN_RESOURCE_GROUP = 5;	
	
	public static final int CAMPAIGN_LIST_TYPE_CURRENT = 0;
	public static final int CAMPAIGN_LIST_TYPE_FUTURE = 1;
	public static final int CAMPAIGN_LIST_TYPE_OVER = 2;
	public static final int CAMPAIGN_LIST_TYPE_ALL = 3;

	
	
	private void callListener(int type, ApiHandle handle, Exception ex) {
		// With no listener set, the event is dropped without notice.
		if (mListener == null) {
			return;
		}
		mListener.onReceived(this, type, handle, ex);
	}
	
	/**
	 * apply to AppCampaign. 
	 * @param campDistCode  The campaign code which distributed from IXVATRO.
	 * @param passCode      User passcode for applying.
	 * @param listener      callback when get the result. 
	 */
	public void apply(String passCode, String campDistCode, 
			OnAppCampaignManagerEventListener listener) {
		// Set before the call so that a failure raised during the call below can still be reported
		// to this listener.
		mListener = listener;
		try {
			ApiHandle handle = new ApiHandle(
					this, new AppCampaign(
							campDistCode, passCode, false, this), 
					AppCampaign.class);
			handle.call();
		} catch (ApiException ex) {
			IXVATROApplication.printStackTrace(this, ex);
			// On failure the listener gets a null handle. It must check the exception before
			// passing the handle to a getter.
			callListener(EVENT_TYPE_APPCAMPAIGN, null, ex);
		}		
	}

	/**
	 * get AppCampaign.
	 * @param handle   The apihandle which gotten from onReceived().
	 * @return AppCampaign instance or null if apply() method is not called 
	 */
	public AppCampaign getAppCampaign(ApiHandle handle) {
		// Returns null when the handle was made for another API type, such as a handle from a
		// distribution-code or campaign-info reply.
		return (AppCampaign) handle.getApiBase(AppCampaign.class);
	}

	/**
	 * get list of the campaign details. 
	 * @param handle   The apihandle which gotten from onReceived().
	 * @return Campaign minilize list. It will be empty list if apply() method
	 *         is not called.    
	 */
	public List<AppCampaign.AppCampaignData> getAppCampaignData(ApiHandle handle) {
		// Null means the handle wraps a different API type. A new empty list is returned in that
		// case, never null.
		AppCampaign appCampaign = getAppCampaign(handle);
		if (appCampaign == null) {
			return new ArrayList<AppCampaign.AppCampaignData>(); // zero size
		}
		return appCampaign.getData();
	}
	
	/**
	 * get code distribution information for displaying campaign information.
	 * @param campDistCode   The campaign code which distributed from IXVATRO.
	 * @param listener       callback when get the result. 
	 */
	public void getCampDistCode(String campDistCode, 
			OnAppCampaignManagerEventListener listener) {
		mListener = listener;
		try {
			ApiHandle handle = new ApiHandle(this, 
					new AppCampDistCd(campDistCode, false, this), 
					AppCampaign.class);
			handle.call();
		} catch (ApiException ex) {
			IXVATROApplication.printStackTrace(this, ex);
			callListener(EVENT_TYPE_APPCAMPDISTCD, null, ex);
		}		
	}
	
	/**
	 * get AppCampDistCd.
	 * @param handle   The apihandle which gotten from onReceived().
	 * @return AppCampDistCd instance or null if getCampDistCode() method is not called 
	 */
	public AppCampDistCd getAppCampDistCd(ApiHandle handle) {
		return (AppCampDistCd) handle.getApiBase(AppCampDistCd.class);
	}

	/**
	 * get campaign minilize information list.  
	 * @param handle   The apihandle which gotten from onReceived().
	 * @return campaign minilize list
	 */
	public List<AppCampDistCd.AppCampDistCdData> getAppCampDistCdData(ApiHandle handle) {
		AppCampDistCd appCampDistCd = getAppCampDistCd(handle);
		if (appCampDistCd == null) {
			return new ArrayList<AppCampDistCd.AppCampDistCdData>(); // zero size
		}
		return appCampDistCd.getData();
	}

	/**
	 * get detail information for displaying campaign. 
	 * @param listener       callback when get the result
	 */
	public void getCampaignInfo(int campaignId,
			OnAppCampaignManagerEventListener listener) {
		mListener = listener;
		try {
			ApiHandle handle = new ApiHandle(this, 
					new AppCampInfo(campaignId, false, this), 
					AppCampInfo.class);
			handle.call();
		} catch (ApiException ex) {
			IXVATROApplication.printStackTrace(this, ex);
			callListener(EVENT_TYPE_APPCAMPINFO, null, ex);
		}		
	}

	/**
	 * get AppCampInfo.
	 * @param handle   The apihandle which gotten from onReceived().
	 * @return AppCampInfo instance or null if getCampaignInfo() method is not called 
	 */
	public AppCampInfo getAppCampInfo(ApiHandle handle) {
		return (AppCampInfo) handle.getApiBase(AppCampInfo.class);
	}

	/**
	 * get detailed campaign information.  
	 * @param handle   The apihandle which gotten from onReceived().
	 * @return AppCampInfo details
	 */
	public List<AppCampInfo.AppCampInfoData> getAppCampInfoData(ApiHandle handle) {
		AppCampInfo appCampInfo = getAppCampInfo(handle);
		if (appCampInfo == null) {
			return new ArrayList<AppCampInfo.AppCampInfoData>(); // zero size
		}
		return appCampInfo.getData();
	}

	@Override
	public void onReceived(AppCampInfo base) {
		// A new handle is made for each reply and tagged with the reply's own class, so only
		// getAppCampInfo finds its data. The API's last exception is passed as the listener's
		// exception argument.
		ApiHandle handle = new ApiHandle(this, base, AppCampInfo.class);
		callListener(EVENT_TYPE_APPCAMPINFO, 
				handle, base.getLastException());		
	}

	@Override
	public void onReceived(AppCampDistCd base) {
		// Tagged with AppCampDistCd.class so that getAppCampDistCd, and no other getter, returns
		// this reply.
		ApiHandle handle = new ApiHandle(this, base, AppCampDistCd.class);
		callListener(EVENT_TYPE_APPCAMPDISTCD, 
				handle, base.getLastException());		
	}
	
	@Override
	public void onReceived(AppCampaign base) {
		ApiHandle handle = new ApiHandle(this, base, AppCampaign.class);
		callListener(EVENT_TYPE_APPCAMPAIGN, 
				handle, base.getLastException());		
	}

	/**
	 * Listener of every request of this manager. On failure the handle is null and ex tells why.
	 */
	public interface OnAppCampaignManagerEventListener {
		public void onReceived(AppCampaignManager manager, int eventType, ApiHandle handle, Exception ex);
	}
}
