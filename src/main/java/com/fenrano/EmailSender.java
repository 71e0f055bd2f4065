/*
 * Sends a list of email items one at a time over SMTP, as a Runnable. The constructor reuses a
 * Mailer cached in the servlet context under "CACHE-MAILERKEY". If none is cached, it builds one
 * from application settings, using TLS or plain transport and credentials or anonymous access, and
 * caches it, so later senders keep the SMTP settings read on that first build. run() builds each
 * message from its recipients, attachments, subject and HTML body, sends it, and pauses between
 * items. A failure on one item is logged and appended to errorLog, and the loop goes on to the
 * next item, so callers read getErrorLog() once run has finished.
 */
package com.fenrano;

import com.fenrano.rest.api.MdxQueries;
import com.fenrano.rest.api.pojo.AppSetting;
import com.fenrano.scheduler.pojo.EmailAttachment;
import com.fenrano.scheduler.pojo.EmailItem;

import java.io.File;
import java.util.List;

import javax.activation.FileDataSource;
import javax.mail.Message.RecipientType;
import javax.servlet.ServletContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.simplejavamail.email.Email;
import org.simplejavamail.mailer.Mailer;
import org.simplejavamail.mailer.config.ServerConfig;
import org.simplejavamail.mailer.config.TransportStrategy;

public final class EmailSender implements Runnable {
	private final Logger logger = LogManager.getLogger("Emailer");
	private List<EmailItem> emailItems;
	private String fromAddress;
	private String smtpPassword;
	private Mailer mailer;
	/**
	 * Holds one entry per failed item: the exception text in brackets, followed by its root-cause
	 * stack trace lines.
	 */
	private StringBuffer errorLog;
	/**
	 * The default of 2 is always replaced by the configured gap in the constructor.
	 */
	private int sendGapSeconds = 2;

	/**
	 * Construct email sender
	 * @param servletContext Servlet Context
	 * @param emailItems Collection of email items
	 */
	public EmailSender(final ServletContext servletContext, final List<EmailItem> emailItems) {
		this.emailItems = emailItems;

		// Get Mail Sender
		this.mailer = (Mailer) servletContext.getAttribute("CACHE-MAILERKEY");

		AppSetting appSetting = AppSetting.open(servletContext);
		this.errorLog = new StringBuffer();

		this.fromAddress = appSetting.getSmtpEmailFrom();

		// Once a Mailer is cached, changed SMTP settings are not read again for as long as that
		// cached instance stays in the context.
		if (this.mailer == null) {
			// Smtp
			TransportStrategy transportStrategy = TransportStrategy.SMTP_PLAIN;

			// Perform Initialisation and Configuration during Runtime
			// SMTP Encryption - Transport Strategy
			if (appSetting.isSmtpSSL() == true) {
				transportStrategy = TransportStrategy.SMTP_TLS;
			} else {
				transportStrategy = TransportStrategy.SMTP_PLAIN;
			}

			ServerConfig serverConfig;

			// SMTP server, port, user and password
			if (StringUtils.isNotEmpty(appSetting.getSmtpUser())) {
				// Non-anonymous service
				smtpPassword = appSetting.getSmtpPassword();
				// A password without the marker prefix is passed to the server config as stored.
				if (appSetting.getSmtpPassword() != null && appSetting.getSmtpPassword().startsWith(MdxQueries.doubleAt)) {
					// Stored password is encrypted behind a two-character prefix
					smtpPassword = CanvasSecurityUtils.decrypt(appSetting.getSmtpPassword().substring(2));
				}
				serverConfig = new ServerConfig(appSetting.getSmtpServer(), Integer.valueOf(appSetting.getSmtpPort()), appSetting.getSmtpUser(), smtpPassword);
			} else {
				// Anonymous service
				serverConfig = new ServerConfig(appSetting.getSmtpServer(), Integer.valueOf(appSetting.getSmtpPort()));
			}


			this.mailer = new Mailer(serverConfig, transportStrategy);

			// Cache Mailer Sender for Future Use
			servletContext.setAttribute("CACHE-MAILERKEY", mailer);
		}

		// This is read on every construction, even when the Mailer came from the cache.
		this.sendGapSeconds = appSetting.getSmtpEmailSendGap();

	}

	@Override
	public final void run() {
		Email email = null;
		// Counts the items taken so far; the pause check compares it with the list size to skip
		// sleeping after the last item.
		int i = 0;

		for(EmailItem emailItem: this.emailItems){
			// The try covers one item, so an error while building, attaching, sending or sleeping
			// skips only that item.
			try{
				i +=1;
				// Create Email
				email = new Email();

				email.addHeader("X-Priority", emailItem.getPriority());

				email.setFromAddress(this.fromAddress, this.fromAddress);

				// Set recipients       
				String[] addressArray = StringUtils.split(emailItem.getToList(), ",");
				logger.debug("Sending To: " + addressArray);
				// split drops empty tokens between adjacent commas but does not trim, so spaces
				// around an address stay in it. A null to-list makes split return null, and the
				// loop then throws; the per-item catch records that.
				for(String address: addressArray){
					if(address.trim() != ""){
						//Check if email address OK
						if(address.contains("@")){
							// Add to Recipient List
							try{
								// The address serves as both display name and address. A rejected
								// address is logged and skipped, and the message still goes to the
								// rest.
								email.addRecipient(address, address, RecipientType.TO);
							} catch(Exception e){
								logger.error("Error adding email address: " + address, e);
							}           		
						}
					}
				}

				// Set CC Recipients
				if(emailItem.getCcList() != null && emailItem.getCcList().length() > 0){
					// CC is processed only when the list is non-null and non-empty.
					addressArray = StringUtils.split(emailItem.getCcList(), ",");
					logger.debug("Sending Cc: " + addressArray);
					for(String address: addressArray){
						if(address.trim() !=""){
							//Check if email address OK
							if(address.contains("@")){
								// Add to Recipient List
								try{
									email.addRecipient(address, address, RecipientType.CC);
								} catch(Exception e){
									logger.error("Error adding email address: " + address, e);
								}
							}
						}
					}
				}

				// Set BCC Recipients
				if(emailItem.getBcList() != null && emailItem.getBcList().length() > 0){
					// BCC follows the same rule as CC.
					addressArray = StringUtils.split(emailItem.getBcList(), ",");
					logger.debug("Sending B: " + addressArray);
					for(String address: addressArray){
						if(address.trim() !=""){
							//Check if email address OK
							if(address.contains("@")){
								// Add to Recipient List
								try{
									email.addRecipient(address, address, RecipientType.BCC);
								} catch(Exception e){
									logger.error("Error adding email address: " + address, e);
								}
							}
						}
					}
				}

				// Attach After Adding Recipients
				if(emailItem.getAttachments() != null) {
					logger.debug("Email Attachment(s) found.");
					for(EmailAttachment attachment: emailItem.getAttachments()){
						logger.debug("Email Attaching..." + attachment.getPath());
						File file = new File(attachment.getPath()); 
						// A missing file is skipped with only a debug message; the email is still
						// sent without it.
						if(file.exists() == true){
							// Default if no filename given
							String filename = file.getName();
							// A non-empty attachment name replaces the file name. For example,
							// path /tmp/r1.pdf with an empty name is attached as r1.pdf.
							if(StringUtils.isEmpty(attachment.getName()) == false){
								filename = attachment.getName();
							}

							logger.debug("Email Attachment DONE for..." + attachment.getPath());

							email.addAttachment(filename, new FileDataSource(attachment.getPath()));
						} else{
							logger.debug("Could not attach..." + attachment.getPath());
						}
					}
				} else {
					logger.debug("Email has NO ATTACHMENT");
				}

				email.setSubject(emailItem.getSubject());

				email.setTextHTML(emailItem.getBody());

				logger.debug("Sending Email...");
				// Send Mail Here
				mailer.sendMail(email);

				logger.debug("Sending Email... DONE.");

				//Pause..
				if(sendGapSeconds > 0 && i < this.emailItems.size()){
					logger.debug("Sleeping for [" + sendGapSeconds  + "] seconds before sending the next email.");

					Thread.sleep(sendGapSeconds * 1000);

					logger.debug("Done sleeping. Checking for Next Email to Process..");
				}
			} catch(Exception e){
				logger.error("Email was not sent using SMTP Server: " + null, e);
				// The root-cause trace lines follow this bracket, each ending in a newline.
				errorLog.append("[" + e + "]");

				for (String error : ExceptionUtils.getRootCauseStackTrace(e)) {
					errorLog.append(error + "\n");
				}
			}
		}
	}

	/**
	 * Returns the same buffer that run appends to.
	 */
	public final StringBuffer getErrorLog() {
		return this.errorLog;
	}

}
