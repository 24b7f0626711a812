// Stand-in for the phone's SMS stack (JSR-120), written for this project.
// Only what telrinia.sms.SmsSender uses.
package javax.wireless.messaging;

public interface Message {
	/** @return destination, e.g. "sms://+15550100:5000" */
	String getAddress();

	void setAddress( String address );
}
