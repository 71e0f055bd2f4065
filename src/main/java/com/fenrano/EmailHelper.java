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
	
	/**
	 * Builds a new item with fresh attachment and credential lists; address strings and other
	 * fields are reused as they are.
	 */
	public static EmailItem copyEmailItem(final EmailItem emailItem) {
		final EmailItem emailItem2 = new EmailItem(emailItem.getToList(), emailItem.getSubject(), emailItem.getBody());

		emailItem2.setCcList(emailItem.getCcList());
		emailItem2.setBcList(emailItem.getBcList());
		emailItem2.setPriority(emailItem.getPriority());
		emailItem2.setCredentials(copyCredentials(emailItem));
		
		if (emailItem.getAttachments() != null) {
			final List<EmailAttachment> attachs = new ArrayList<EmailAttachment>();
			for(final EmailAttachment ea : emailItem.getAttachments()) {
				attachs.add(new EmailAttachment(ea.getName(), ea.getPath(), ea.getRelativePath()));
			}
			emailItem2.setAttachments(attachs);
		}
		return emailItem2;
	}
	
	/**
	 * Rebuilds the email from the tagged text when it differs from the original.
	 * If an attachment has a relative path, its real path is used for the attachment.
	 */
	public static EmailItem recreateEmailItem2(final ServletContext context, final EmailItem emailItemOrig, final StringBuffer s) {
		EmailItem emailItem2Ret = emailItemOrig;
		if (!s.toString().equalsIgnoreCase(emailItemOrig.toString())) {
			log.debug("recreateEmailItem() Keywords found. Re-creating the email...");
			// The offsets added are the lengths of each opening tag, e.g. 19 for
			// "<api-email-subject>".
			final String title = s.substring(s.indexOf("<api-email-subject>") + 19, s.indexOf("</api-email-subject>"));
			final String to = s.substring(s.indexOf("<api-email-to>") + 14, s.indexOf("</api-email-to>"));
			final String cc = s.substring(s.indexOf("<api-email-cc>") + 14, s.indexOf("</api-email-cc>"));
			final String bcc = s.substring(s.indexOf("<api-email-bcc>") + 15, s.indexOf("</api-email-bcc>"));
			final String body2 = s.substring(s.indexOf("<api-email-body>") + 16, s.indexOf("</api-email-body>"));
			
			log.debug("recreateEmailItem() Processing attachment...");
			
			List<EmailAttachment> attachs1 = null;
			
			if (emailItemOrig.getAttachments() != null) {
				attachs1 = new ArrayList<EmailAttachment>();
				for(final EmailAttachment attachment : emailItemOrig.getAttachments()) {
					final EmailAttachment ea = attachment;
					// Relative attachment paths are resolved against the web app root when the
					// email is rebuilt.
					if (ea.getRelativePath() != null) {
						log.debug("recreateEmailItem() Relative Path Found.. Getting Real Path of.." + ea.getRelativePath());
						attachs1.add(new EmailAttachment(ea.getName(), context.getRealPath(ea.getRelativePath())));
					} else {
						log.debug("recreateEmailItem() Actual Path Found.. Setting Path.." + ea.getPath());
						attachs1.add(new EmailAttachment(ea.getName(), ea.getPath()));
					}
				}
			}
			log.debug("recreateEmailItem() Finished processing attachments...");
			emailItem2Ret = new EmailItem(to, title, body2, attachs1);
			emailItem2Ret.setCcList(cc);
			emailItem2Ret.setBcList(bcc);
			emailItem2Ret.setCredentials(copyCredentials(emailItemOrig));
		} else {
			log.debug("recreateEmailItem() No Keywords Found. Returning the same email.");
		}
		return emailItem2Ret;
	}

	
	/**
	 * Once any credential enables CAM, that credential and every later copy get CAM on; earlier
	 * ones keep false.
	 */
	private static List<Credential> copyCredentials(final EmailItem emailItem) {
		List<Credential> credList = null;
		if (emailItem.getCredentials() != null) {
			credList = new ArrayList<Credential>();

			boolean useCam = false;

			for(Credential c : emailItem.getCredentials()) {
				Boolean camSetting = c.getUseCAM();
				// The null check avoids unboxing a missing setting.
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
