// Stands in for the app's native C library behind SmartDialTW (file access, licence server, hidden strings), absent here.
package gpc.myweb.hinet.net.SmartDialTW;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = SmartDialTW.class, isInAndroidSdk = false)
public class ShadowSmartDialTW {

	@Implementation
	protected static String fRead(String path) {
		try {
			return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	@Implementation
	protected static int fWrite(String path, String data, long offset) {
		String text = offset > 0 && offset < data.length() ? data.substring(0, (int) offset) : data;
		try (FileOutputStream out = new FileOutputStream(path)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
			return text.length();
		} catch (Exception e) {
			return -1;
		}
	}

	/** The licence check's server: it always refuses. */
	@Implementation
	protected static String getCode(String code, String path, Object obj, int mode) {
		return null;
	}

	/** A string the library hides: none is decoded here. */
	@Implementation
	protected static String getString2(int a) {
		return null;
	}
}
