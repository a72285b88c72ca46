package org.synebex;

import android.content.Context;

import org.apkplug.app.FrameworkFactory;

/**
 * The context from the first call is kept, and contexts passed later are ignored.
 */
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

    public String getString(int something) {

        ApkSettings.init();
        // When the native path is on, every id is resolved through JNI and the Java table is
        // skipped.
        if(ApkSettings.useNative){
            return FrameworkFactory.FromJNI(something);
        }

        // Ids 0 to 13 come from StringTable, and 14 and 15 are literal attribute names. Any other
        // id returns the fallback text.
        if (something == 0) {
            return new StringTable(this).string0();
        } else if (something == 1) {
            return new StringTable(this).string1();
        } else if (something == 2) {
            return new StringTable(this).string2();
        } else if (something == 3) {
            return new StringTable(this).string3();
        } else if (something == 4) {
            return new StringTable(this).string4();
        } else if (something == 5) {
            return new StringTable(this).string5();
        } else if (something == 6) {
            return new StringTable(this).string6();
        } else if (something == 7) {
            return new StringTable(this).string7();
        } else if (something == 8) {
            return new StringTable(this).string8();
        } else if (something == 9) {
            return new StringTable(this).string9();
        } else if (something == 10) {
            return new StringTable(this).string10();
        } else if (something == 11) {
            return new StringTable(this).string11();
        } else if (something == 12) {
            return new StringTable(this).string12();
        } else if (something == 13) {
            return new StringTable(this).string13();
        }else if (something == 14) {
            return "package";
        }else if (something == 15) {
            return "theme";
        }
        return "有错误";
    }
}
