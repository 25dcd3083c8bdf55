// Stand-in for org.ksoap2.transport.ServiceConnection of ksoap2-android (not obtainable here):
// the HTTP connection of the last call, which a caller may close.
package org.ksoap2.transport;

import java.io.IOException;

/** The connection used by a transport's last call. */
public interface ServiceConnection {

	/**
	 * Only disconnect is declared in this stub. ksoap2's ServiceConnection also declares connect,
	 * request-property and stream methods.
	 */
	void disconnect() throws IOException;
}
