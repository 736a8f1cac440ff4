/*
 * Feeds hand-built answer frames to TenderRetailResponse.decode and checks what convertToEPSResult
 * and getReceipts make of them. It also runs the sample in TenderRetailResponse.main, whose result
 * is only visible in what it writes to System.err. The frames are built from the InternalConstants
 * markers, so they keep the element layout a live answer has.
 */
package valrorel.eft.tenderretail;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.interfaces.EPSRequest;
import valrorel.eft.interfaces.EPSResult;

/** Decoding of MCM answers, as TenderRetailConnection.receive hands them over (FS read as the file separator). */
class TenderRetailResponseTest implements InternalConstants
{
	/**
	 * One approved answer, split into elements. It holds the acknowledgement and answer text, then
	 * one TAG:value element per field, then the receipt lines. RESPONSE_ESC stands between the
	 * merchant and customer copies, and RESPONSE_ETX closes the frame.
	 */
	static final String[] APPROVED = {
			RESPONSE_ACK + "Request received" + RESPONSE_ANSWER + " AAPPROVED                                000",
			RESPONSE_RCP + "RES:[49]", "AMT:12.50", "AAM:12.50", "CRN:************1111", "CRT:VISA [50]", "SWP:ICC [53]",
			"AUT:654321", "INV:7", "SEQ:000001", "FBK:0", "DSP:APPROVED", "TOK:4123451111",
			RESPONSE_RCT + "Trans Type   : PURCHASE   ", "         *** MERCHANT COPY ***   ",
			RESPONSE_ESC, "         *** CUSTOMER COPY ***" + RESPONSE_ETX };

	@Test
	void sampleOfMainDecodesAsDeclined()
	{
		// System.err is swapped for a buffer and put back in finally, so later tests write to the
		// real stream even if main throws.
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setErr(new PrintStream(log, true));
		try
		{
			TenderRetailResponse.main();
		}
		finally
		{
			System.setErr(err);
		}
		String logged = log.toString();
		// The sample is a decline. It gives error code 2 with the display text as operator
		// message, and its SEQ, FBK and DSP fields are gathered into miscData.
		assertTrue(logged.contains("errorCode=2, operatorMessage=INVALID EXP DATE205"), logged);
		assertTrue(logged.contains("miscData=SEQ=000242,FBK=0,DSP=INVALID EXP DATE205"), logged);
	}

	@Test
	void approvedAnswerGivesTenderCardTypeAndEntryMode()
	{
		EPSRequest request = new EPSRequest();
		request.setAction(1);
		request.setCurrency("GBP");
		// With action 1 the result must have error code 0 and carry the AMT, AUT, CRT and TOK
		// values. CRT:VISA [50] splits into name VISA and type 50, and this frame is expected to
		// give entryMode=3.
		EPSResult result = TenderRetailResponse.decode(APPROVED, new EPSProperties()).convertToEPSResult(request);
		assertEquals(0, result.getErrorCode());
		String text = result.toString();
		assertTrue(text.contains("tender=12.50"), text);
		assertTrue(text.contains("authorisationCode=654321"), text);
		assertTrue(text.contains("name=VISA, type=50"), text);
		assertTrue(text.contains("entryMode=3"), text);
		assertTrue(text.contains("token=4123451111"), text);
	}

	@Test
	void receiptsSplitIntoMerchantAndCustomerCopies() throws Exception
	{
		Vector<?> receipts = TenderRetailResponse.decode(APPROVED, new EPSProperties()).getReceipts();
		assertEquals(2, receipts.size());
		// Trailing blanks of each line are dropped but leading ones are kept. The element holding
		// only RESPONSE_ESC starts the customer copy as an empty line.
		assertArrayEquals(new String[] { "Trans Type   : PURCHASE", "         *** MERCHANT COPY ***" }, (String[]) receipts.get(0));
		assertArrayEquals(new String[] { "", "         *** CUSTOMER COPY ***" }, (String[]) receipts.get(1));
	}

	@Test
	void nakAndUnparsableAnswersAreErrors()
	{
		String[] nak = { RESPONSE_NAK + "busy" };
		// A NAK gives error code 2, and an ACK with answer text but no receipt data gives 10. Both
		// decode with a null request.
		assertEquals(2, TenderRetailResponse.decode(nak, new EPSProperties()).convertToEPSResult(null).getErrorCode());
		String[] noReceiptData = { RESPONSE_ACK + "ok" + RESPONSE_ANSWER + " AAPPROVED" };
		assertEquals(10, TenderRetailResponse.decode(noReceiptData, new EPSProperties()).convertToEPSResult(null).getErrorCode());
	}
}
