package valrorel.eft.common;

import java.util.Currency;

/**
 * Stand-in for the EPS host framework: ISO 4217 currency lookup.
 */
public final class EFTLinkCurrency
{
	private final Currency currency;

	private EFTLinkCurrency(Currency currency)
	{
		this.currency = currency;
	}

	public static EFTLinkCurrency getInstance(String isoCode)
	{
		return new EFTLinkCurrency(Currency.getInstance(isoCode));
	}

	public int getNumericCode()
	{
		return currency.getNumericCode();
	}
}
