/*
 * Reads a plugin-features element. It collects the element's own attributes and hands description
 * and Export children to sub-parsers, created on first use, that share the same pull parser. The
 * loop advances before each switch, so the event current on entry is skipped. The loop ends at the
 * closing plugin-features tag or at end of document.
 */
package org.synebex;

import java.io.IOException;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlNode extends BaseXml {

	public static String TAG_NAME = "plugin-features";

	DescriptionParser descriptionParser = null ;
	ExportHeaderParser exportParser =null;

	public XmlNode() {

	}


	public void parse(KXmlParser parser) {
		if (parser == null) {
			DebugLog.error(this.getClass(), "KXmlParser为空数据解析失败");
			return;
		}
		try {
			isEnd = false;
			while (!isEnd) {
				// Sub-parsers return while positioned on their own end tag, and this next() steps
				// past it.
				parser.next();
				switch (parser.getEventType()) {
				case XmlPullParser.START_TAG:
					if (parser.getName().equals(getTagName())) {

						for(int i=0;i<parser.getAttributeCount();i++){
							addAttribute(parser.getAttributeName(i), parser.getAttributeValue(i));
						}
					}
					else if(parser.getName().equals( DescriptionParser.TAG_NAME)){
						// The sub-parser is reused for repeated children, so a second description
						// adds to the same parser's attributes.
						if(descriptionParser == null){
							descriptionParser = new DescriptionParser();
						}
						descriptionParser.parse(parser);
					}else if(parser.getName().equals( ExportHeaderParser.TAG_NAME)){
						if(exportParser == null){
							exportParser = new ExportHeaderParser();
						}
						exportParser.parse(parser);
					}
					break;
				case XmlPullParser.END_TAG:
					if (parser.getName().equals(getTagName())) {
						isEnd = true;
					}
					break;
				case XmlPullParser.END_DOCUMENT:
					isEnd = true;
					break;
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
