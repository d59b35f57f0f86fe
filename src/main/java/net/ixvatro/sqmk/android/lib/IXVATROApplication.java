/*
 * An Application subclass that sets up LogAdapter with the library package name when constructed.
 * It keeps a string-keyed map of objects held by the application object, and clears
 * ResourceManager's resources in onTerminate.
 */
package net.ixvatro.sqmk.android.lib;

import android.app.Application;

import java.util.HashMap;
import java.util.Map;

import net.ixvatro.sqmk.android.lib.manager.ResourceManager;
import net.ixvatro.sqmk.android.lib.utils.LogAdapter;

public class IXVATROApplication extends Application{
	
	public static final String LIB_PACK_NAME = "net.ixvatro.lib";
	private static final String ERROR_TAG = LIB_PACK_NAME + ".ERROR";
	private Map<String, Object> mPersistents;
	
	public IXVATROApplication() {
		super();
		LogAdapter.init(LIB_PACK_NAME, false);
		mPersistents = new HashMap<String, Object>();
	}

	@Override
	public void onTerminate() {
		ResourceManager.clearResources();
	}
	
	public static void printStackTrace( Object src , Exception e ) {
	}
	
	public void removeObject( String key ) {
		mPersistents.remove(key);
	}
	
	/**
	 * Putting an existing key replaces its previous object, and getObject returns null for a key
	 * that is absent.
	 */
	public void addObject( String key, Object object ) {
		mPersistents.put(key, object);
	}
	
	public Object getObject( String key ) {
		return mPersistents.get( key );
	}

}
