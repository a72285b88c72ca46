/*
 * Collects the attributes of an Export section from a pull parser and stops on the closing Export
 * tag without moving past it. Attributes come from each Export-Package start tag inside the
 * section, not from the Export tag itself, and they all go into this parser's one attribute store.
 * End of document also ends the parse, and errors are logged or printed.
 */
package org.synebex;

import java.io.IOException;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ExportHeaderParser extends BaseXml {

    public static String TAG_NAME = "Export";
    /**
     * Used here only for its tag name.
     */
    private ExportPackageHeader exportPackageHeader = new ExportPackageHeader();

    public void parse(KXmlParser parser) {
        if (parser == null) {
            DebugLog.error(this.getClass(), "KXmlParser为空数据解析失败");
            return;
        }
        try {
            isEnd = false;
            while (!isEnd) {
                switch (parser.getEventType()) {
                    case XmlPullParser.START_TAG:
                        // The name checked is Export-Package, so several Export-Package children
                        // each add their attributes to the same store.
                        if (parser.getName().equals(
                                exportPackageHeader.getTagName())) {

                            for (int i = 0; i < parser.getAttributeCount(); i++) {
                                addAttribute(parser.getAttributeName(i),
                                        parser.getAttributeValue(i));
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (parser.getName().equals(getTagName())) {
                            isEnd = true;
                        }
                        break;
                    case XmlPullParser.END_DOCUMENT:
                        isEnd = true;
                        return;
                }

                if (!isEnd) {
                    parser.next();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            DebugLog.error(this.getClass(), "数据解析失败" + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public String getTagName() {
        return TAG_NAME;
    }
}
