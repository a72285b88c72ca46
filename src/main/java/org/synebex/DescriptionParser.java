/*
 * Collects the attributes of a description element from a pull parser that is already positioned
 * on it. It reads the current event before advancing, and it stops on the matching end tag without
 * moving past it, so the caller's next() continues after the element. IO and parse errors are
 * logged or printed and end the parse early.
 */
package org.synebex;

import java.io.IOException;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DescriptionParser extends BaseXml  {
	public static String TAG_NAME = "description";
	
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
					if (parser.getName().equals(getTagName())) {
						
						for(int i=0;i<parser.getAttributeCount();i++){
							addAttribute(parser.getAttributeName(i), parser.getAttributeValue(i));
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
			DebugLog.error(this.getClass(), "数据解析失败"+e.getMessage());
			e.printStackTrace();
		}
	}
	@Override
	public String getTagName() {
		return TAG_NAME;
	}
}
