/*
 * An IOException subtype that can't be extended and carries only a detail message.
 */
package unnamed;

import java.io.IOException;

public final class DataIOException extends IOException {

	public DataIOException(String detailMessage) {
		super(detailMessage);
	}
}
