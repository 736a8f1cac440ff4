package valrorel.eft.interfaces;

import java.math.BigDecimal;

/**
 * Stand-in for the EPS host framework: wallet (QR code payment) details.
 */
public class EPSWallet
{
	public enum WalletType { ALIPAY, WECHAT_PAY }

	public enum EntryMode { SCAN, UNKNOWN }

	private WalletType name;
	private WalletType walletType;
	private EntryMode walletAccountEntryMode;
	private String walletAccountId;
	private String qrCode;
	private BigDecimal foreignCurrencyAmount;
	private String foreignCurrencyCode;
	private String walletProviderOrderId;
	private String walletRequestId;

	public WalletType getName() { return name; }
	public void setName(WalletType name) { this.name = name; }
	public WalletType getWalletType() { return walletType; }
	public void setWalletType(WalletType walletType) { this.walletType = walletType; }
	public EntryMode getWalletAccountEntryMode() { return walletAccountEntryMode; }
	public void setWalletAccountEntryMode(EntryMode walletAccountEntryMode) { this.walletAccountEntryMode = walletAccountEntryMode; }
	public String getWalletAccountId() { return walletAccountId; }
	public void setWalletAccountId(String walletAccountId) { this.walletAccountId = walletAccountId; }
	public String getQRCode() { return qrCode; }
	public void setQRCode(String qrCode) { this.qrCode = qrCode; }
	public void setForeignCurrencyAmount(BigDecimal foreignCurrencyAmount) { this.foreignCurrencyAmount = foreignCurrencyAmount; }
	public void setForeignCurrencyCode(String foreignCurrencyCode) { this.foreignCurrencyCode = foreignCurrencyCode; }
	public void setWalletProviderOrderId(String walletProviderOrderId) { this.walletProviderOrderId = walletProviderOrderId; }
	public void setWalletRequestId(String walletRequestId) { this.walletRequestId = walletRequestId; }

	@Override
	public String toString()
	{
		return "[name=" + name + ", type=" + walletType + ", entryMode=" + walletAccountEntryMode + ", amount=" + foreignCurrencyAmount
				+ " " + foreignCurrencyCode + ", orderId=" + walletProviderOrderId + ", requestId=" + walletRequestId + "]";
	}
}
