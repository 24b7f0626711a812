// Stand-in for the phone's SMS stack (JSR-120), written for this project.
// Only what telrinia.sms.SmsSender uses.
package javax.wireless.messaging;

public interface TextMessage extends Message {
	String getPayloadText();

	void setPayloadText( String text );
}
