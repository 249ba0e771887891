/*
 * IOException subtype for proxy connection failures, built with or without a message.
 */
package quarato.tm6.mgc.oxp.multiplexer;

import java.io.IOException;

public class OxpProxyConnectionException extends IOException {
	public OxpProxyConnectionException() {
		super();
	}

	public OxpProxyConnectionException(String message) {
		super(message);
	}
}
