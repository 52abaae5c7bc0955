/*
 * Stand-in for the phone's SMS radio: MicroEmulator's Connector opens this class for "sms://<number>".
 * Sending writes the number and the text to the emulator's console; an address that is not a phone
 * number is refused, as a radio would.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection
{
	private String address;

	public javax.microedition.io.Connection open(String name) throws IOException
	{
		String number = name.substring(name.indexOf("//") + 2);
		if (!number.matches("\\+?[0-9]+"))
			throw new IOException("not a phone number: " + name);
		address = name;
		return this;
	}

	public Message newMessage(String type)
	{
		// The type is ignored: JSR 120 gives a BinaryMessage for "binary" and rejects unknown
		// types, while this always gives text.
		return new Text();
	}

	public void send(Message message) throws IOException
	{
		if (address == null)
			throw new IOException("connection closed");
		System.out.println("SMS " + address + ": " + ((Text) message).text);
	}

	public void close()
	{
		address = null;
	}

	private static final class Text implements TextMessage
	{
		String text;

		public void setPayloadText(String text)
		{
			this.text = text;
		}
	}
}
