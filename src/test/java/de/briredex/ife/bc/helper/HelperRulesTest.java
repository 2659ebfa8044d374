/*
 * Calls the Helper XPath readers, the form validators and CCValidator with the inputs the app
 * gives them, and asserts their results, under the Robolectric runner. Each test stands alone and
 * shares no state with the others.
 */
package de.briredex.ife.bc.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/** The rules the requests and the shop forms rest on, called as the app calls them. */
@RunWith(RobolectricTestRunner.class)
public class HelperRulesTest {

	@Test
	public void xpathReadsEntriesAsTheRequestsDo() throws Exception {
		// parsed as BaseXmlRequest does
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream((
				"<feed><entry><id>a</id><title>Fish &amp; chips</title></entry>"
				+ "<entry><id>b</id><content><Video/></content><Token id='PED' token='T1'/></entry></feed>").getBytes("UTF-8")));
		// normalize() joins adjacent text nodes, so the title's text, entity included, is one node
		// for text().
		doc.getDocumentElement().normalize();
		// The absolute path searches the whole document and returns both entries in document
		// order.
		NodeList entries = Helper.getResultByXpath(doc, "//entry");
		assertEquals(2, entries.getLength());
		// The "./" path is evaluated relative to the second entry, so it gives that entry's own
		// id, "b".
		assertEquals("b", Helper.getFirstItemValue(Helper.getResultByXpath(entries.item(1), "./id/text()")));
		assertEquals("Fish & chips", Helper.getFirstItemValue(Helper.getResultByXpath(entries.item(0), "./title/text()")));
		// The second entry has no title, so no text node matches and the first-item reader gives
		// null.
		assertNull(Helper.getFirstItemValue(Helper.getResultByXpath(entries.item(1), "./title/text()")));
		assertEquals("Video", Helper.getRawDataByXPath(entries.item(1), "./content/*").getNodeName());
		// The predicate picks the Token whose id attribute is PED, and the path ends on its token
		// attribute, so the string result is "T1".
		assertEquals("T1", Helper.getResultByXpathAsString(doc, "//Token[@id='PED']/@token"));
		// ScmRequest reads a missing setting as "", which makeValidation takes as "no rule"
		String missing = Helper.getResultByXpathAsString(entries.item(0), "./PhoneValidationRegex/text()");
		// A path that matches nothing gives an empty string here, not null.
		assertEquals("", missing);
		assertTrue(Helper.makeValidation("anything", missing));
	}

	@Test
	public void deliveryFormRules() {
		// a configured pattern with doubled backslashes, collapsed as ShopActivity does
		String phone = "^\\\\+?[0-9 ]{6,}$".replace("\\\\", "\\");
		assertTrue(Helper.makeValidation("+49 171 555", phone));
		// The hyphen is neither a digit nor a space, so "0171-555" fails.
		assertFalse(Helper.makeValidation("0171-555", phone));
		// An empty value is checked against the pattern like any other, and {3,10} needs at least
		// three characters.
		assertFalse(Helper.makeValidation("", "^[0-9A-Za-z -]{3,10}$"));
		assertTrue(Helper.checkEmail("jane.doe@example.org"));
		// A domain without a dot is rejected.
		assertFalse(Helper.checkEmail("jane.doe@example"));
		assertFalse(Helper.checkEmail(""));
	}

	@Test
	public void cardRules() throws Exception {
		// Luhn worked example: from the right, every second digit is doubled; the seven doubled 1s
		// give 14 and the doubled 4 gives 8, the eight undoubled 1s give 8, 30 in all, a multiple
		// of 10.
		assertTrue(Helper.isLuhn("4111111111111111"));
		assertTrue(Helper.isLuhn("5500005555555559"));
		// Changing the last digit to 2 makes the sum 31, so the check fails.
		assertFalse(Helper.isLuhn("4111111111111112"));
		// Spaces make the number fail, so card numbers must be passed as digits only.
		assertFalse(Helper.isLuhn("4111 1111 1111 1111"));
		assertFalse(Helper.isLuhn(""));
		// The month validator gives the month as a number, or -1 when it is outside 1 to 12.
		assertEquals(7, CCValidator.MONTH.validate("07"));
		assertEquals(-1, CCValidator.MONTH.validate("13"));
		assertEquals(-1, CCValidator.MONTH.validate("0"));
		assertEquals(29, CCValidator.YEAR.validate("29"));
		// Single-digit and empty years are rejected with -1; only two-digit years are accepted.
		assertEquals(-1, CCValidator.YEAR.validate("9"));
		assertEquals(-1, CCValidator.YEAR.validate(""));
		// the flight date as the shop's receipt parses it
		String flight = "15.06.2024 10:00:00.000 +0000";
		// A card expiring in the flight's own month (June 2024) still passes; a later month passes
		// as well.
		assertTrue(CCValidator.validateCCDateAgainstCurrentFlightDate(6, 24, flight));
		assertTrue(CCValidator.validateCCDateAgainstCurrentFlightDate(1, 25, flight));
		// An expiry month before the flight's month fails, also across a year boundary.
		assertFalse(CCValidator.validateCCDateAgainstCurrentFlightDate(5, 24, flight));
		assertFalse(CCValidator.validateCCDateAgainstCurrentFlightDate(12, 23, flight));
	}
}
