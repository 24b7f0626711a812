// Stand-in for the phone's SMS stack (JSR-120), written for this project.
// Only what telrinia.sms.SmsSender uses.
package javax.wireless.messaging;

import java.io.IOException;

public interface MessageConnection extends javax.microedition.io.Connection {
	/** type for newMessage: a text message */
	String TEXT_MESSAGE = "text";

	Message newMessage( String type );

	void send( Message msg ) throws IOException;
}
