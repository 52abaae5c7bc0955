/*
 * Stand-in for the phone's SMS API (JSR 120, javax.wireless.messaging), which is not served on Maven Central.
 * Only the members the suite calls.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Lacks JSR 120's receive, setMessageListener, numberOfSegments, two-argument newMessage and
 * message-type constants.
 */
public interface MessageConnection extends Connection
{
	Message newMessage(String type);

	void send(Message message) throws IOException;
}
