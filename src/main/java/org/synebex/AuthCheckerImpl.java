/*
 * Checks the host application's license. It reads a string from the host's manifest metadata,
 * decodes and decrypts it with a key from KeyProvider, parses the result as JSON and compares one
 * field with the framework property apkplugstartrun. A match sets the shared StatusHolder to
 * ACTIVATED. Each failure sets it to EXPIRED through owner.verify: missing metadata, a decode,
 * decrypt or parse error, a mismatch, or a missing host package.
 */
package org.synebex;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import org.json.JSONObject;
import org.osgi.framework.BundleContext;

class AuthCheckerImpl implements AuthChecker {
    private final BundleContext context;
    final LicenseCheckBundle owner;
    private String metaKey;

    AuthCheckerImpl(LicenseCheckBundle owner, BundleContext context) {
        this.owner = owner;
        this.context = context;
        // The metadata key name is built from these bytes once, at construction, and is reused by
        // each verify call.
        byte[] bytes = new byte[]{97, 112, 107, 112, 108, 117, 103, 45, 97, 117, 116, 104};
        this.metaKey = new String(bytes);
    }


    @Override
    public void verify() {
        try {
            // 验证是否已授权
            ApplicationInfo applicationInfo = owner.oscar.getHostContext().getPackageManager().getApplicationInfo(owner.oscar.getHostContext().getPackageName(), PackageManager.GET_META_DATA);
            String text = null;
            try {
                text = applicationInfo.metaData.getString(metaKey);
            } catch (Exception e) {
                owner.verify(context);
                new ExceptionReporter(e);
            }

            if (text != null) {
                try {
                    byte[] encryptedText = CipherUtils.decodeString(text);

                    byte[] decryptedJson = CipherUtils.decrypt(encryptedText, new String(new KeyProvider().getKey()));

                    // json解析
                    text = new String(decryptedJson);
                    // Malformed text makes parsing throw, and the field lookup below throws when
                    // the KeyProvider field is absent; the catch turns both into EXPIRED.
                    JSONObject json = new JSONObject(text);

                    // key校验
                    if (json.getString(new String(new KeyProvider().getFieldName())).equals(owner.oscar.getProperty("apkplugstartrun"))) {
                        StatusHolder.getInstance().setStatus(context, StatusHolder.ACTIVATED);
                    } else {
                        //验证失败！
                        owner.verify(context);
                    }
                } catch (Exception ce) {
                    owner.verify(context);
                    new ExceptionReporter(ce);
                }
            } else {
                // 用户未授权
                owner.verify(context);
            }
        } catch (PackageManager.NameNotFoundException e1) {
            // 宿主application丢失
            owner.verify(context);
            new ExceptionReporter(e1);
        }
    }
}
