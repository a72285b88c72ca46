/*
 * Parses XML from a stream or a UTF-8 string into a tree rooted at an XmlNode, using one
 * KXmlParser per document. Each constructor sets the parser input as UTF-8 and parses at once, so
 * getRootNode is filled after construction, or null if setting the input failed. The rootNode
 * initializer runs before either constructor body, even though it appears below them, so it does
 * not erase the parsed tree.
 */
package org.synebex;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlDocument extends BaseXml {

	private KXmlParser parser =new KXmlParser();

	/**
	 * 解析XML结构
	 */
	public void parse(KXmlParser xmlParser) {
		// Reads from the parser field rather than its argument. After a failed stream setup that
		// field is null, so later calls log and return without touching rootNode.
		if (parser == null) {
			DebugLog.error(getClass(), "KXmlParser为空数据解析失败");
			return;
		} else {
			// new一个XmlNode
			if (rootNode == null) {
				rootNode = new XmlNode();
			}
		}
		rootNode.parse(parser);

	}

	/**
	 * 构造函数，传入InputStream，字节流和XMl数据获取
	 */
	public XmlDocument(InputStream inputStream) {
		try {
			parser.setInput(inputStream, "utf-8");
			parse(parser);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			parser=null;
		}
	}

	/**
	 * 构造函数，传入数据流源
	 */
	public XmlDocument(String backDate) {
		InputStream inputStream=new ByteArrayInputStream(backDate.getBytes(StandardCharsets.UTF_8));
		try {
			parser.setInput(inputStream, "utf-8");
			parse(parser);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			DebugLog.error(getClass(), "数据解析失败");

		}
	}

	/**
	 * 根结点
	 */
	XmlNode rootNode = null;

	public XmlNode getRootNode() {
		return rootNode;
	}

}
