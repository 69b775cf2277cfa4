package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class SlicedInputStream extends InputStream {
	private int position;
	private int limit;
	private InputStream source;

	public int available() {
		return limit - position;
	}

	public void close() throws IOException {
		source.close();
	}

	public int read() throws IOException {
		if (position < limit) {
			position++;
			return source.read();
		}
		return -1;
	}

	public SlicedInputStream(InputStream src, int i, int j) throws IOException {
		limit = j;
		source = src;
		for (; i > 0; i -= src.skip(i))
			;
	}

	public static Image loadImage(String name) {
		try {
			if (name.length() != 0) {
				if (name.charAt(0) != '/')
					name = "".concat(String.valueOf(name));
				name = name.replace('\\', '/');
				int i;
				while ((i = name.indexOf("")) != -1)
					name = name.substring(0, i)
							.concat(String.valueOf(name.substring(i + 2)));
				while ((i = name.indexOf("")) != -1) {
					if (i == 0) {
						throw new IOException();
					}
					int j = name.substring(0, i).lastIndexOf('/');
					name = name.substring(0, j)
							.concat(String.valueOf(name.substring(i + 3)));
				}
			}
			int start = 0;
			int nameLength = name.length();
			int pos;
			while ((pos = "".indexOf(name, start + 1)) != -1) {
				start = pos;
				if ("".charAt(pos - 1) != '\000') {
					continue;
				}
				// the next search continues behind the matched name
				start = pos + nameLength;
				char c = "".charAt(nameLength + pos);
				if ("".charAt(nameLength + pos + 1) != '\000') {
					continue;
				}
				if (c == '\001') {
					return Image.createImage(name);
				}
				pos = (c - 2) * 3;
				c = "".charAt(pos + 2);
				int nameStart = 1 + "".charAt(0) * c;
				int nameEnd = "".indexOf('\000', nameStart);
				String archive = "".substring(nameStart, nameEnd);
				InputStream stream = name.getClass()
						.getResourceAsStream(archive);
				DataInputStream dataStream = new DataInputStream(stream);
				dataStream.skipBytes("".charAt(pos));
				int size = "".charAt(pos + 1);
				byte data[] = new byte[size];
				dataStream.readFully(data);
				dataStream.close();
				return Image.createImage(data, 0, size);
			}
			throw new IOException();
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	public static InputStream openResourceStream(Class owner, String s) {
		if (owner != null && s != null) {
			if (s.length() != 0) {
				if (s.charAt(0) != '/') {
					String className = owner.getName();
					int i = className.lastIndexOf('.');
					s = "".concat(String.valueOf(className.substring(0, i + 1)
							.replace('.', '/').concat(String.valueOf(s))));
				}
				s = s.replace('\\', '/');
				int j;
				while ((j = s.indexOf("")) != -1)
					s = s.substring(0, j).concat(
							String.valueOf(s.substring(j + 2)));
				do {
					if ((j = s.indexOf("")) == -1) {
						break;
					}
					if (j == 0) {
						return null;
					}
					String head = s.substring(0, j);
					int k = head.lastIndexOf('/');
					s = head.substring(0, k).concat(
							String.valueOf(s.substring(j + 3)));
				} while (true);
			}
		} else {
			throw new NullPointerException();
		}
		int start = 0;
		int pathLength = s.length();
		int pos;
		while ((pos = "".indexOf(s, start + 1)) != -1) {
			start = pos;
			if ("".charAt(pos - 1) != '\000') {
				continue;
			}
			// the next search continues behind the matched path
			start = pos + pathLength;
			char c = "".charAt(pathLength + pos);
			if ("".charAt(pathLength + pos + 1) != '\000') {
				continue;
			}
			if (c == '\001') {
				return owner.getResourceAsStream(s);
			}
			try {
				pos = (c - 2) * 3;
				c = "".charAt(pos + 2);
				int nameStart = 1 + "".charAt(0) * c;
				int nameEnd = "".indexOf('\000', nameStart);
				String archive = "".substring(nameStart, nameEnd);
				InputStream stream = owner
						.getResourceAsStream(archive);
				return new SlicedInputStream(stream,
						"".charAt(pos), "".charAt(pos + 1));
			} catch (IOException e) {
				break;
			}
		}
		return null;
	}

	// Rethrows any throwable, checked or not, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
