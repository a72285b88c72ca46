/*
 * Maps small integer ids to strings, through FrameworkFactory.FromJNI when ApkSettings.useNative
 * is set, otherwise through StringTable methods and two fixed literals. One instance is shared:
 * the first Context given to getInstance is kept and later ones are ignored.
 */
package org.synebex;

import android.content.Context;

import org.apkplug.app.FrameworkFactory;

public class StringResolver {
    private static StringResolver instance = null;
    private Context mContext = null;

    private StringResolver(Context context) {
        instance = this;
        this.mContext = context;
    }

    public static synchronized StringResolver getInstance(Context context) {
        if (instance == null) {
            instance = new StringResolver(context);
        }
        return instance;
    }

    public String getString(int id) {

        // ApkSettings.init runs on every lookup, before useNative is read.
        ApkSettings.init();
        if(ApkSettings.useNative){
            return FrameworkFactory.FromJNI(id);
        }

        // Ids 0 to 13 each build a fresh StringTable bound to this resolver and call its matching
        // method; 14 and 15 return fixed attribute names.
        if (id == 0) {
            return new StringTable(this).string0();
        } else if (id == 1) {
            return new StringTable(this).string1();
        } else if (id == 2) {
            return new StringTable(this).string2();
        } else if (id == 3) {
            return new StringTable(this).string3();
        } else if (id == 4) {
            return new StringTable(this).string4();
        } else if (id == 5) {
            return new StringTable(this).string5();
        } else if (id == 6) {
            return new StringTable(this).string6();
        } else if (id == 7) {
            return new StringTable(this).string7();
        } else if (id == 8) {
            return new StringTable(this).string8();
        } else if (id == 9) {
            return new StringTable(this).string9();
        } else if (id == 10) {
            return new StringTable(this).string10();
        } else if (id == 11) {
            return new StringTable(this).string11();
        } else if (id == 12) {
            return new StringTable(this).string12();
        } else if (id == 13) {
            return new StringTable(this).string13();
        }else if (id == 14) {
            return "package";
        }else if (id == 15) {
            return "theme";
        }
        // Any other id, negative ones included, gets a fixed error text.
        return "有错误";
    }
}
