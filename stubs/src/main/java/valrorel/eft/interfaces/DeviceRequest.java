package valrorel.eft.interfaces;

import java.awt.Point;

/**
 * Stand-in for the EPS host framework: a core's request to the host's operator devices. Type 3
 * asks the operator to accept a captured signature, 4 shows a menu of labels, 6 asks for input
 * (action 5 makes it alphanumeric).
 */
public class DeviceRequest
{
	private final int type;
	private String text;
	private String[] labels;
	private int timeout;
	private int action;
	private int minLength;
	private int maxLength;
	private Point[] signature;

	public DeviceRequest(int type)
	{
		this.type = type;
	}

	public DeviceRequest(int type, String text)
	{
		this.type = type;
		this.text = text;
	}

	public int getType() { return type; }
	public String getText() { return text; }
	public void setText(String text) { this.text = text; }
	public String[] getLabels() { return labels; }
	public void setLabels(String[] labels) { this.labels = labels; }
	public int getTimeout() { return timeout; }
	public void setTimeout(int timeout) { this.timeout = timeout; }
	public int getAction() { return action; }
	public void setAction(int action) { this.action = action; }
	public int getMinLength() { return minLength; }
	public void setMinLength(int minLength) { this.minLength = minLength; }
	public int getMaxLength() { return maxLength; }
	public void setMaxLength(int maxLength) { this.maxLength = maxLength; }
	public Point[] getSignature() { return signature; }
	public void setSignature(Point[] signature) { this.signature = signature; }
}
