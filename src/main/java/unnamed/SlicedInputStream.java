package unnamed;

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

	public SlicedInputStream(InputStream src, int offset, int length) throws IOException {
		limit = length;
		source = src;
		for (; offset > 0; offset -= src.skip(offset))
			;
	}

	public static Image loadImage(String name) {
		try {
			// Resources ship as plain entries of the jar.
			return Image.createImage(name);
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	public static InputStream openResourceStream(Class owner, String name) {
		if (owner == null || name == null) {
			throw new NullPointerException();
		}
		// A plain entry of the jar, looked up against an application class.
		return SlicedInputStream.class.getResourceAsStream(name);
	}

	// Rethrows any throwable, checked or not, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
