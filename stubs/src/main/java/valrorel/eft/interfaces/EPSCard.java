package valrorel.eft.interfaces;

/**
 * Stand-in for the EPS host framework: card details of a request or a result.
 */
public class EPSCard
{
	private String name;
	private int type;
	private boolean fallback;
	private String pan;
	private String track2;
	private String expiryMMYY;
	private int entryMode;
	private String token;
	private String cardholder;

	public void setName(String name, boolean lookup) { this.name = name; }
	public int getType() { return type; }
	public void setType(int type) { this.type = type; }
	public void setFallback(boolean fallback) { this.fallback = fallback; }
	public String getPan() { return pan; }
	public void setPan(String pan) { this.pan = pan; }
	public void setTrack2(String track2) { this.track2 = track2; }
	public String getExpiryMMYY() { return expiryMMYY; }
	public void setExpiryMMYY(String expiryMMYY) { this.expiryMMYY = expiryMMYY; }
	public int getEntryMode() { return entryMode; }
	public void setEntryMode(int entryMode) { this.entryMode = entryMode; }
	public String getToken() { return token; }
	public void setToken(String token) { this.token = token; }
	public void setCardholder(String cardholder) { this.cardholder = cardholder; }

	@Override
	public String toString()
	{
		return "[name=" + name + ", type=" + type + ", pan=" + pan + ", expiry=" + expiryMMYY + ", entryMode=" + entryMode
				+ ", fallback=" + fallback + ", token=" + token + (track2 != null ? ", track2=" + track2 : "")
				+ (cardholder != null ? ", cardholder=" + cardholder : "") + "]";
	}
}
