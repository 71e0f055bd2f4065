/*
 * Builds independent EmailItem objects for sending: copyEmailItem duplicates an item field by
 * field, and recreateEmailItem rebuilds one from a tagged text whenever that text no longer
 * matches the item's own string form. Both routes pass credentials through copyCredentials.
 * Attachments are rebuilt as new EmailAttachment objects rather than shared.
 */
package com.fenrano;

import com.fenrano.scheduler.pojo.Credential;
import com.fenrano.scheduler.pojo.EmailAttachment;
import com.fenrano.scheduler.pojo.EmailItem;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public final class EmailHelper {

	private final static Logger log = LogManager.getLogger("EmailHelper");
	
	public static EmailItem copyEmailItem(final EmailItem emailItem) {
		// Recipients, subject and body are passed across as the same values; only the attachment
		// and credential lists get new elements.
		final EmailItem copy = new EmailItem(emailItem.getToList(), emailItem.getSubject(), emailItem.getBody());

		copy.setCcList(emailItem.getCcList());
		copy.setBcList(emailItem.getBcList());
		copy.setPriority(emailItem.getPriority());
		copy.setCredentials(copyCredentials(emailItem));
		
		// A null attachment list is left unset on the copy. Each attachment keeps its name, path
		// and relative path.
		if (emailItem.getAttachments() != null) {
			final List<EmailAttachment> attachs = new ArrayList<EmailAttachment>();
			for(final EmailAttachment ea : emailItem.getAttachments()) {
				attachs.add(new EmailAttachment(ea.getName(), ea.getPath(), ea.getRelativePath()));
			}
			copy.setAttachments(attachs);
		}
		return copy;
	}
	
	/**
	 * Rebuilds the email from the tagged text when it differs from the original.
	 * If an attachment has a relative path, its real path is used for the attachment.
	 */
	public static EmailItem recreateEmailItem(final ServletContext context, final EmailItem emailItemOrig, final StringBuffer s) {
		EmailItem result = emailItemOrig;
		// The comparison ignores case, so a text that differs only in letter case counts as
		// unchanged and the original object is returned.
		if (!s.toString().equalsIgnoreCase(emailItemOrig.toString())) {
			log.debug("recreateEmailItem() Keywords found. Re-creating the email...");
			// Each offset is the length of the opening tag (19 for the subject tag), so the
			// substring starts right after it. Every tag pair must be present: a missing one makes
			// indexOf return -1 and substring throw.
			final String title = s.substring(s.indexOf("<api-email-subject>") + 19, s.indexOf("</api-email-subject>"));
			final String to = s.substring(s.indexOf("<api-email-to>") + 14, s.indexOf("</api-email-to>"));
			final String cc = s.substring(s.indexOf("<api-email-cc>") + 14, s.indexOf("</api-email-cc>"));
			final String bcc = s.substring(s.indexOf("<api-email-bcc>") + 15, s.indexOf("</api-email-bcc>"));
			final String body = s.substring(s.indexOf("<api-email-body>") + 16, s.indexOf("</api-email-body>"));
			
			log.debug("recreateEmailItem() Processing attachment...");
			
			List<EmailAttachment> attachments = null;
			
			if (emailItemOrig.getAttachments() != null) {
				attachments = new ArrayList<EmailAttachment>();
				for(final EmailAttachment ea : emailItemOrig.getAttachments()) {
					if (ea.getRelativePath() != null) {
						log.debug("recreateEmailItem() Relative Path Found.. Getting Real Path of.." + ea.getRelativePath());
						// The relative path is resolved through the servlet context, and the new
						// attachment carries only the name and the resolved path. getRealPath can
						// return null when the container cannot map the path.
						attachments.add(new EmailAttachment(ea.getName(), context.getRealPath(ea.getRelativePath())));
					} else {
						log.debug("recreateEmailItem() Actual Path Found.. Setting Path.." + ea.getPath());
						attachments.add(new EmailAttachment(ea.getName(), ea.getPath()));
					}
				}
			}
			log.debug("recreateEmailItem() Finished processing attachments...");
			result = new EmailItem(to, title, body, attachments);
			result.setCcList(cc);
			result.setBcList(bcc);
			result.setCredentials(copyCredentials(emailItemOrig));
		} else {
			log.debug("recreateEmailItem() No Keywords Found. Returning the same email.");
		}
		return result;
	}

	
	private static List<Credential> copyCredentials(final EmailItem emailItem) {
		List<Credential> credList = null;
		if (emailItem.getCredentials() != null) {
			credList = new ArrayList<Credential>();

			boolean useCam = false;

			for(Credential c : emailItem.getCredentials()) {
				Boolean camSetting = c.getUseCAM();
				// A null UseCAM value is skipped instead of unboxed, which would throw
				// NullPointerException.
				if (camSetting != null) {
					if (c.getUseCAM()) {
						useCam = true;
					}
				}
				credList.add(new Credential(c.getInstance(), c.getCamNamespace(), c.getUserName(), c.getPassword(), c.getEncryptedCredential(), useCam));
			}
		}
		return credList;
	}
}
