package valrorel.eft.interfaces;

import valrorel.eft.opi.messages.OPISaleStateNotificationSession;

/**
 * Stand-in for the EPS host framework: what a core may ask of the host that loaded it.
 */
public interface EPSHost
{
	void display(String text);

	void display(String text, boolean wait);

	void print(String[] lines);

	/** @return 1 for yes */
	int getOperatorConfirmation(String question);

	/** @return the 1-based selection */
	int getOperatorSelection(String question, String[] options);

	DeviceResponse deviceAccess(DeviceRequest request);

	OPISaleStateNotificationSession getSession();

	boolean reprintLastEftReceipt(String header, String footer);
}
