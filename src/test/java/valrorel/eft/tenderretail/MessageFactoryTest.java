/*
 * Builds requests with MessageFactory and reads fields back from toString at fixed offsets through
 * field. Purchase messages are also turned into their authorised store-and-forward form. The
 * gift-card and receipt-display builders are checked field by field.
 */
package valrorel.eft.tenderretail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** Request layouts at the offsets their builders' comments give. */
class MessageFactoryTest
{
	private static String field(TenderRetailMessage message, int pos, int length)
	{
		// trim drops the padding, so a value shorter than its field compares equal.
		return message.toString().substring(pos, pos + length).trim();
	}

	@Test
	void purchaseLayoutAndItsStoreAndForwardForm()
	{
		TenderRetailMessage message = MessageFactory.getUnknownCardPurchaseMessage("4111", "1229", "12.50", "826", "77", "300", "op");
		// The message starts with its two-character transaction type, 0U, followed by a subtype
		// character, 8.
		assertEquals("0U8", message.toString().substring(0, 3));
		// The message holds 3 + 690 + 2 = 695 characters.
		assertEquals(3 + 690 + 2, message.length());
		assertEquals("4111", field(message, 3, 40));
		assertEquals("1229", field(message, 43, 4));
		assertEquals("12.50", field(message, 47, 10));
		assertEquals("77", field(message, 57, 12));
		assertEquals("300", field(message, 69, 12));
		assertEquals("op", field(message, 204, 16));
		assertTrue(message.encode().endsWith("\r\n"));

		// The call changes the message in place: its type becomes F0, the code lands at 81, and
		// the pan and expiry are replaced. For a refund message it returns false.
		assertTrue(MessageFactory.prepareAuthorizedSAFMessage(message, "123456", "4999", "0130"));
		assertEquals("F0", message.getTransactionType());
		assertEquals("123456", field(message, 81, 10));
		assertEquals("4999", field(message, 3, 40));
		assertEquals("0130", field(message, 43, 4));
		assertFalse(MessageFactory.prepareAuthorizedSAFMessage(MessageFactory.getRefundMessage("0", null, null, "1", "826", "1", "300", null, null), "1", "1", "1"));

		TenderRetailMessage credit = MessageFactory.getCreditCardPurchaseMessage("4111", "1229", "12.50", "826", "77", "300", "op");
		// The credit-card purchase carries the currency code at 91.
		assertEquals("826", field(credit, 91, 3));
	}

	@Test
	void giftCardLayouts()
	{
		TenderRetailMessage givex = MessageFactory.getGivexGiftCardActivate("6000", "user", "pass", null, "25.00", "9", "300", "op", "M");
		assertEquals("6000", field(givex, 3, 40));
		assertEquals("user", field(givex, 43, 10));
		assertEquals("pass", field(givex, 53, 10));
		assertEquals("25.00", field(givex, 83, 13));
		assertEquals("300", field(givex, 113, 12));

		TenderRetailMessage adjustment = MessageFactory.getGivexGiftCardAdjustmentMessage("6000", "user", "pass", "oppw", "7.50", "9", "300", "op");
		assertEquals("oppw", field(adjustment, 63, 10));
		assertEquals("7.50", field(adjustment, 83, 13));

		// The SVS purchase puts the PIN at 53 and the six-character STAN at 96, the form getStan
		// returns.
		TenderRetailMessage svs = MessageFactory.getSVSGiftCardPurchaseMessage("6000", "1234", "5.00", "123001", "300", "826", "op", "9");
		assertEquals("1234", field(svs, 53, 10));
		assertEquals("5.00", field(svs, 83, 13));
		assertEquals("123001", field(svs, 96, 6));
		assertEquals("300", field(svs, 113, 12));
		assertEquals("826", field(svs, 125, 3));
	}

	@Test
	void receiptDisplayCarriesItemsThenThreeTotals()
	{
		TenderRetailMessage display = MessageFactory.getReceiptDisplayMessage("300", true, new ArrayList<String>(Arrays.asList("1 Milk", "2 Bread")),
				"Discount", "Tax", "Total");
		// The true flag shows as 1 at offset 4.
		assertEquals("1", field(display, 4, 1));
		assertEquals("300", field(display, 69, 12));
		// Each item gets a two-digit index and a 41-wide slot starting at 121.
		assertEquals("01 Milk", field(display, 121, 41));
		assertEquals("02 Bread", field(display, 162, 41));
		// The totals follow the items in 41-wide slots, each prefixed by its number. The third
		// total starts at 121 + 4 × 41 = 285, and the message ends at 285 + 41 = 326.
		assertEquals("3Total", field(display, 285, 41));
		assertEquals(326, display.toString().length());
	}
}
