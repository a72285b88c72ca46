/*
 * Authorization check that reads one meta-data entry from the host package, decodes and decrypts
 * it with Codec and AuthKeys, and parses the result as JSON. It then compares two JSON fields with
 * the host package name and the literal "true". The shared AppState enabled flag is set to true
 * only when both match. Every other path, including each caught exception, sets the flag to false.
 */
package org.synebex;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import org.json.JSONObject;

class AuthCheckerImpl2 implements AuthChecker2{
	final AuthBundleActivator activator;
	private String metaDataKey;
	
	AuthCheckerImpl2(AuthBundleActivator _activator){
		this.activator=_activator;
		// The meta-data key is built from bytes once per instance and kept in metaDataKey.
		byte[] p2ctx =new byte[]{97,112,107,112,108,117,103,45,116,104,101,109,101,45,97,117,116,104};
		metaDataKey=new String(p2ctx);
	}

	@Override
	public void checkAuthorization() {
		try {
			PackageManager localPackageManager =
					activator.oscar.getContext().getPackageManager();  
			ApplicationInfo localApplicationInfo  = localPackageManager.getApplicationInfo(activator.oscar.getContext().getPackageName(),
						PackageManager.GET_META_DATA);  
			try{
				String key=metaDataKey;
				String value=localApplicationInfo.metaData.getString(key);
				if(value!=null){
					value=Codec.decode(value);
					byte[] skey=new AuthKeys().getDecryptKey();
					String ekey=new String(skey);
					value=new String(Codec.decrypt(value, ekey));
					JSONObject jb=new JSONObject(value);
					byte[] p1=new AuthKeys().getPackageNameKey();
					String keypn=new String(p1);
					value=jb.getString(keypn);
					byte[] p2=new AuthKeys().getEnabledKey();
					String keyen=new String(p2);
					String enable=jb.getString(keyen);
					if(value!=null&&enable!=null){
						if(value.equals(activator.oscar.getContext().getPackageName())){
							if(enable.equals("true")){
								AppState.getInstance().setEnabled(true);
							}else{
								AppState.getInstance().setEnabled(false);
							}
						}else{
							AppState.getInstance().setEnabled(false);
						}
					}else{
						AppState.getInstance().setEnabled(false);
					}
				}else{
					AppState.getInstance().setEnabled(false);
				}
			}catch (Exception e2) {
				// Any failure during decoding, decryption or parsing disables the flag and is
				// reported. This includes a missing JSON key, which makes JSONObject.getString
				// throw, and a package with no meta-data at all.
				AppState.getInstance().setEnabled(false);
				new ExceptionReporter(e2);
			}
		}catch (PackageManager.NameNotFoundException e1) {
			AppState.getInstance().setEnabled(false);
			new ExceptionReporter(e1);
		} 
	}

}
