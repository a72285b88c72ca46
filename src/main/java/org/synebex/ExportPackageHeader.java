/*
 * Names the Export-Package tag that ExportHeaderParser matches start tags against.
 */
package org.synebex;

public class ExportPackageHeader extends BaseXml {

    public static String TAG_NAME = "Export-Package";

    @Override
    public String getTagName() {
        return TAG_NAME;
    }

}
