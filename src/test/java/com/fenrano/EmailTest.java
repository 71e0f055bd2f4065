/*
 * Sends e-mails through the app and reads them back from the GreenMail server that TestServer
 * supplies. It checks that placeholders are filled from dev's cube data and that a bad entry in a
 * batch does not stop the others from being sent.
 */
package com.fenrano;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import jakarta.mail.internet.MimeMessage;

import java.net.http.HttpResponse;
import java.time.Year;

import org.junit.jupiter.api.Test;

/** E-mails sent through GreenMail, their placeholders filled from the stand-in's cells. */
class EmailTest {

	@Test
	void emailsCarryCellValuesAndABadAddressDoesNotStopTheBatch() throws Exception {
		GreenMail mail = TestServer.mail();
		Client client = TestServer.admin("dev");
		// The rundate placeholder in the subject, and the dbra and dbr placeholders in the body,
		// are resolved before sending. The body should therefore carry the Region attribute Code
		// for Germany and the Units value of the Sales cell.
		assertEquals(200, client.post("/api/email", "{\"toList\":\"anna@example.com\",\"subject\":\"Units [[rundate:yyyy]]\","
				+ "\"body\":\"<p>[[dbra:dev:Region:Germany:Code]] [[dbr:dev:Sales:Germany,Road Bike,Jan,Units]]</p>\"}").statusCode());
		// GreenMail's received count is cumulative. That is why the batch wait below asks for 2:
		// this message plus the batch's one valid message.
		assertTrue(mail.waitForIncomingEmail(10000, 1));
		MimeMessage anna = mail.getReceivedMessagesForDomain("anna@example.com")[0];
		assertEquals("Units " + Year.now().getValue(), anna.getSubject());
		assertTrue(GreenMailUtil.getBody(anna).contains("<p>DE 10</p>"), GreenMailUtil.getBody(anna));

		// The first entry's recipient is not a valid address. The batch answers 500 with that
		// entry's error, but the second entry is still delivered.
		HttpResponse<String> batch = client.post("/api/email/batch?threads=2", "[{\"toList\":\"nobody\",\"subject\":\"Bad\",\"body\":\"x\"},"
				+ "{\"toList\":\"cleo@example.com\",\"subject\":\"Next\",\"body\":\"y\"}]");
		assertEquals(500, batch.statusCode());
		assertTrue(batch.body().contains("Email is not valid: missing recipients"), batch.body());
		assertTrue(mail.waitForIncomingEmail(10000, 2));
		assertEquals("Next", mail.getReceivedMessagesForDomain("cleo@example.com")[0].getSubject());
	}
}
