package valrorel.eft.interfaces;

/**
 * Stand-in for the EPS host framework: the host's answer to a DeviceRequest.
 */
public class DeviceResponse
{
	private final boolean successful;
	private String operatorInput;
	private int operatorInputInt;
	private boolean operatorInputBoolean;

	public DeviceResponse(boolean successful)
	{
		this.successful = successful;
	}

	public boolean isSuccessful() { return successful; }
	public String getOperatorInput() { return operatorInput; }
	public void setOperatorInput(String operatorInput) { this.operatorInput = operatorInput; }
	public int getOperatorInputInt() { return operatorInputInt; }
	public void setOperatorInputInt(int operatorInputInt) { this.operatorInputInt = operatorInputInt; }
	public boolean getOperatorInputBoolean() { return operatorInputBoolean; }
	public void setOperatorInputBoolean(boolean operatorInputBoolean) { this.operatorInputBoolean = operatorInputBoolean; }
}
