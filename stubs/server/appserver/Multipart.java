/* Part of the replacement server (see AppServer): reads a multipart/form-data body. */
package appserver;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

class Multipart {

	/** The parts by field name; each value is the part's raw content. */
	static Map<String, byte[]> parse(byte[] body, String boundary) throws UnsupportedEncodingException {
		Map<String, byte[]> parts = new HashMap<String, byte[]>();
		byte[] delimiter = ("--" + boundary).getBytes("UTF-8");
		int start = indexOf(body, delimiter, 0);
		while (start >= 0) {
			int headerStart = start + delimiter.length + 2;
			int next = indexOf(body, delimiter, headerStart);
			if (next < 0) {
				break;
			}
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes("UTF-8"), headerStart);
			String header = new String(body, headerStart, headerEnd - headerStart, "UTF-8");
			int nameAt = header.indexOf("name=\"") + 6;
			String name = header.substring(nameAt, header.indexOf('"', nameAt));
			parts.put(name, Arrays.copyOfRange(body, headerEnd + 4, next - 2));
			start = next;
		}
		return parts;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
