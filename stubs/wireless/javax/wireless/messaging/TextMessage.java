/*
 * Stand-in for the phone's SMS API (JSR 120, javax.wireless.messaging), which is not served on Maven Central.
 * Only the members the suite calls.
 */
package javax.wireless.messaging;

/**
 * JSR 120 also declares getPayloadText.
 */
public interface TextMessage extends Message
{
	void setPayloadText(String text);
}
