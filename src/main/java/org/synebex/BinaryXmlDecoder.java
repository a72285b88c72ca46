/*
 * Reads chunk after chunk, stepping a position by each chunk's declared size and dispatching on
 * its type. The string pool must come before any chunk that refers to strings, because names and
 * values are indexes into it. Namespace prefixes pushed before a tag are written as xmlns
 * attributes on that tag, and an end tag closes the group that its start tag opened.
 */
package org.synebex;

import android.util.TypedValue;

import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Turns Android binary XML, as a compiled AndroidManifest.xml, back into XML text: the string pool,
 * the namespace declarations (kept on a GroupStack), start and end tags with their typed attribute
 * values, and text. References are written as decimal resource ids. A file that ends early throws
 * EOFException.
 */
class BinaryXmlDecoder {
	/**
	 * Each constant holds a chunk's header size in the high 16 bits and its type in the low 16
	 * bits, matching what readInt returns for those two fields.
	 */
	private static final int XML = 0x00080003;
	private static final int STRING_POOL = 0x001C0001;
	private static final int START_NAMESPACE = 0x00100100;
	private static final int END_NAMESPACE = 0x00100101;
	private static final int START_TAG = 0x00100102;
	private static final int END_TAG = 0x00100103;
	private static final int TEXT = 0x00100104;

	static String decode(ZipFile zip, ZipEntry entry) throws IOException {
		IntStreamReader in = new IntStreamReader(zip.getInputStream(entry), false);
		try {
			return decode(in);
		} finally {
			in.close();
		}
	}

	static String decode(IntStreamReader in) throws IOException {
		if (in.readInt() != XML) {
			throw new IOException("Not a binary XML file");
		}
		// The size covers the whole file, including the 8 header bytes already read, so the loop
		// starts counting at 8.
		int fileSize = in.readInt();
		String[] strings = new String[0];
		GroupStack namespaces = new GroupStack();
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
		for (int position = 8; position < fileSize; ) {
			int type = in.readInt();
			int chunkSize = in.readInt();
			// The position moves on before the body is read, so every branch must consume exactly
			// chunkSize bytes or the next chunk header is read out of step.
			position += chunkSize;
			if (type == STRING_POOL) {
				strings = readStrings(in, chunkSize);
				continue;
			}
			if (type != START_NAMESPACE && type != END_NAMESPACE && type != START_TAG
					&& type != END_TAG && type != TEXT) {
				// The 8 header bytes are already consumed, so only the body is skipped.
				in.skip(chunkSize - 8);
				continue;
			}
			in.skip(8); // line number and comment
			if (type == START_NAMESPACE) {
				int prefix = in.readInt();
				namespaces.push(prefix, in.readInt());
			} else if (type == END_NAMESPACE) {
				// Skips the prefix and uri fields; nothing from them is written.
				in.skip(8);
				namespaces.pop();
			} else if (type == START_TAG) {
				xml.append('<').append(name(strings, namespaces, in.readInt(), in.readInt()));
				int attributeStart = in.readBytesAsInt(2);
				int attributeSize = in.readBytesAsInt(2);
				int attributeCount = in.readBytesAsInt(2);
				// Skips the three 2-byte index fields, plus any gap when attributes start beyond
				// offset 20; with attributeStart 20 it skips 6.
				in.skip(6 + attributeStart - 20);
				int declared = namespaces.countUpTo(namespaces.getDepth());
				// Writes the entries from declared minus currentCount() up to declared, which are
				// the ones pushed since the last group was opened.
				for (int i = declared - namespaces.currentCount(); i < declared; i++) {
					xml.append(" xmlns:").append(strings[namespaces.keyAt(i)]).append("=\"")
							.append(escape(strings[namespaces.valueAt(i)])).append('"');
				}
				// Opened after the xmlns attributes are written, so namespaces declared inside
				// this element go into a new group.
				namespaces.openGroup();
				for (int i = 0; i < attributeCount; i++) {
					String name = name(strings, namespaces, in.readInt(), in.readInt());
					int raw = in.readInt();
					// The top byte of the typed value's header word is its data type.
					int dataType = in.readInt() >>> 24;
					int data = in.readInt();
					// Each attribute record is 20 bytes as read here; any larger attributeSize is
					// skipped.
					in.skip(attributeSize - 20);
					xml.append(' ').append(name).append("=\"").append(escape(value(strings, raw, dataType, data)))
							.append('"');
				}
				// Skips whatever follows the attributes; a 96-byte chunk with attributeStart 20
				// and three 20-byte attributes leaves 96 - 16 - 20 - 60 = 0.
				in.skip(chunkSize - 16 - attributeStart - attributeCount * attributeSize);
				xml.append('>');
			} else if (type == END_TAG) {
				xml.append("</").append(name(strings, namespaces, in.readInt(), in.readInt())).append('>');
				namespaces.closeGroup();
			} else {
				// Reads the text's string index, then skips its 8-byte typed value: 20 bytes are
				// consumed before the skip.
				xml.append(escape(strings[in.readInt()]));
				in.skip(chunkSize - 20);
			}
		}
		return xml.toString();
	}

	private static String name(String[] strings, GroupStack namespaces, int uri, int name) {
		// A uri of -1 means the name has no namespace; keyOf gives -1 when the uri has no prefix
		// on the stack.
		int prefix = (uri == -1) ? -1 : namespaces.keyOf(uri);
		return (prefix == -1) ? strings[name] : strings[prefix] + ":" + strings[name];
	}

	private static String value(String[] strings, int raw, int dataType, int data) {
		if (dataType == TypedValue.TYPE_STRING) {
			// Uses the raw string index when present and falls back to the data field.
			return strings[raw != -1 ? raw : data];
		}
		if (dataType == TypedValue.TYPE_REFERENCE) {
			// For example 0x7f040001 is written as 2130968577.
			return Integer.toString(data);
		}
		String text = TypedValue.coerceToString(dataType, data);
		// Types that coerceToString cannot render become an empty value.
		return (text == null) ? "" : text;
	}

	private static String escape(String text) {
		// The ampersand is replaced first so that the entities added afterwards are not escaped
		// again.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * The pool's strings, UTF-8 or UTF-16 as its flags say.
	 */
	private static String[] readStrings(IntStreamReader in, int chunkSize) throws IOException {
		int count = in.readInt();
		int styleCount = in.readInt();
		// The 0x100 flag marks a UTF-8 pool; without it the strings are UTF-16.
		boolean utf8 = (in.readInt() & 0x100) != 0;
		int stringsStart = in.readInt();
		int stylesStart = in.readInt();
		int[] offsets = in.readIntArray(count);
		// The pool header and offsets take 28 + 4 * count bytes; the style offsets up to
		// stringsStart are skipped.
		in.skip(stringsStart - 28 - 4 * count);
		// Covers the string data up to the styles, or up to the end of the chunk when there are
		// none.
		byte[] data = new byte[(stylesStart == 0 ? chunkSize : stylesStart) - stringsStart];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) in.readBytesAsInt(1);
		}
		in.skip(chunkSize - stringsStart - data.length);
		String[] strings = new String[count];
		for (int i = 0; i < count; i++) {
			int at = offsets[i];
			if (utf8) {
				// A UTF-8 entry starts with its length in characters, one byte or two when the
				// high bit is set; that length is skipped.
				at += (data[at] & 0x80) != 0 ? 2 : 1;
				int length = data[at] & 0xFF;
				if ((length & 0x80) != 0) {
					// Bytes 0x81 and 0x05 give (1 << 8) | 5 = 261 bytes.
					length = ((length & 0x7F) << 8) | (data[++at] & 0xFF);
				}
				strings[i] = new String(data, at + 1, length, "UTF-8");
			} else {
				int length = (data[at] & 0xFF) | (data[at + 1] & 0xFF) << 8;
				if ((length & 0x8000) != 0) {
					// A set high bit marks a 32-bit length in 16-bit units; the extra two bytes
					// move the start along.
					length = ((length & 0x7FFF) << 16) | (data[at + 2] & 0xFF) | (data[at + 3] & 0xFF) << 8;
					at += 2;
				}
				// The length counts 16-bit units, so the byte count is doubled.
				strings[i] = new String(data, at + 2, length * 2, "UTF-16LE");
			}
		}
		return strings;
	}
}
