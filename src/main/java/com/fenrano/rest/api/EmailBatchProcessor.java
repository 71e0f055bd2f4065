/*
 * Expands placeholder tokens in a batch of email items and hands the results to a mailer.
 * batchProcessEmails resets the shared lists and queues the non-null items. It then starts the
 * requested number of threads, all running this same instance, and joins them before sending. Each
 * thread takes the head of the queue through a synchronized method, checks the item's credentials
 * against their instances, and rewrites its dbr, dbra and rundate tokens with fetched values or
 * the current date. It adds the rebuilt item to a synchronized send list, or records the failure
 * message in a shared error list.
 */
package com.fenrano.rest.api;

import com.fenrano.EmailHelper;
import com.fenrano.EmailSender;
import com.fenrano.rest.ApiException;
import com.fenrano.rest.JsonResult;
import com.fenrano.rest.Response;
import com.fenrano.rest.api.pojo.DbrRequest;
import com.fenrano.rest.api.pojo.DbrResponse;
import com.fenrano.scheduler.pojo.Credential;
import com.fenrano.scheduler.pojo.EmailItem;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class EmailBatchProcessor extends DbrActionBase implements Runnable{
	private final Logger logger = LogManager.getLogger("EmailActionBase");
	
	/**
	 * The reluctant .*? ends each match at the first closing brackets, so two tokens on one line
	 * match separately. A dbra token never matches here, because the keyword must be followed only
	 * by optional spaces and a colon.
	 */
	private final String PATTERN_DBR = "\\[\\[\\s*dbr\\s*:.*?\\]\\]";
	private final String PATTERN_DBRA = "\\[\\[\\s*dbra\\s*:.*?\\]\\]";
	private final String PATTERN_DATE = "\\[\\[\\s*rundate\\s*:.*?\\]\\]";
	private final String KEYWORD_SEPARATOR = ":";
	
	/**
	 * Filled only before the workers start, and read and shrunk only through the synchronized
	 * getEmailItemInQueue while they run.
	 */
	private List<EmailItem> emailsToProcess = new ArrayList<EmailItem>();
	// Filled concurrently by the processing threads
	private List<EmailItem> emailsToSend = Collections.synchronizedList(new ArrayList<EmailItem>());
	private List<String> emailProcessingErrors = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Cleared and rebuilt on each call to batchProcessEmails; holds only the threads of the
	 * current batch.
	 */
	private List<Thread> emailProcessingThreads = new ArrayList<Thread>();
	
	/**
	 * Synchronized on this instance so two workers never take the same head item; an empty queue
	 * yields null, which is what ends each worker's loop.
	 */
	private synchronized EmailItem getEmailItemInQueue() {
		EmailItem emailItem = null;
		if(!emailsToProcess.isEmpty()) {
			emailItem = emailsToProcess.get(0);
			emailsToProcess.remove(0);
		}
		return emailItem;
	}

	/**
	 * Calls run() directly, so the mailer works on the calling thread over the whole send list.
	 * Any non-empty error log becomes a bad-request ApiException. The workers must all have been
	 * joined first, or the list could still be growing.
	 */
	protected void sendProcessedEmails() throws Exception {
		try {
			logger.debug("Sending to Mailer...");
			EmailSender sender = new EmailSender(request.getServletContext(),emailsToSend);
			sender.run();
			logger.debug("Sending to Mailer... DONE.");	
			if(sender.getErrorLog()!=null && sender.getErrorLog().length()>0) {
				logger.error("Sending to Mailer... ERROR! - "+sender.getErrorLog());	
				throw new ApiException(JsonResult.error(
						HttpServletResponse.SC_BAD_REQUEST,
						sender.getErrorLog().toString()));
			}
		}catch(Exception e) {throw e;}

	}

	/**
	 * The credential check comes first, so an instance that refuses access aborts the item before
	 * any value is fetched. The item's string form is then rewritten in three passes, dbr, dbra
	 * and rundate, and EmailHelper rebuilds an item from the resulting text.
	 */
	protected EmailItem processEmailRequest(EmailItem emailItem) throws Exception {
		try {
			/** Prepare session credentials */
			logger.debug("Process Email - Preparing session");
			prepareSessionCredentials(emailItem);
			
			/** Check if there is something to convert **/
			logger.debug("Process Email - Checking if there is something to convert");
			StringBuffer formattedRawEmail = new StringBuffer(emailItem.toString());
			logger.debug("Process Email - Formatted Raw Email: "+formattedRawEmail);

			Pattern pDBR = Pattern.compile(PATTERN_DBR);
			Pattern pDBRA = Pattern.compile(PATTERN_DBRA);
			Pattern pDate = Pattern.compile(PATTERN_DATE);

			String matchKey;
			// The matcher scans a snapshot, but each replacement edits the buffer at the first
			// place the same token text occurs, and at most 50 tokens are replaced. Example: a
			// 13-character token found at offset 10 has characters 10 to 23 deleted, and the
			// fetched value is inserted at 10.
			Matcher mDBR = pDBR.matcher(formattedRawEmail.toString());
			for(int x=0; mDBR.find() && x<50; x++){
				matchKey = mDBR.group(0);
				logger.debug("Process Email - DBR key Found: "+matchKey);
				int startIndex = formattedRawEmail.indexOf(matchKey);
				String processedMatchValue = processDBR(matchKey);
				logger.debug("Process Email - processedMatchValue: "+processedMatchValue);
				formattedRawEmail.delete(startIndex, startIndex+matchKey.length());
				formattedRawEmail.insert(startIndex, processedMatchValue);
			}

			// A fresh snapshot is taken after the dbr pass, so it reflects the values already
			// inserted; the same 50-token cap applies.
			Matcher mDBRA = pDBRA.matcher(formattedRawEmail.toString());
			for(int x=0; mDBRA.find() && x<50; x++){
				matchKey = mDBRA.group(0);
				logger.debug("Process Email - DBR key Found: "+matchKey);
				int startIndex = formattedRawEmail.indexOf(matchKey);
				String processedMatchValue = processDBRA(matchKey);
				logger.debug("Process Email - processedMatchValue: "+processedMatchValue);
				formattedRawEmail.delete(startIndex, startIndex+matchKey.length());
				formattedRawEmail.insert(startIndex, processedMatchValue);
			}

			// Date tokens are replaced last, again on a new snapshot and with a cap of 50.
			Matcher mDate= pDate.matcher(formattedRawEmail.toString());
			for(int x=0; mDate.find() && x<50; x++){
				matchKey = mDate.group(0);
				logger.debug("Process Email - Date key Found: "+matchKey);
				int startIndex = formattedRawEmail.indexOf(matchKey);
				String processedMatchValue = processDate(matchKey);
				logger.debug("Process Email - processedMatchValue: "+processedMatchValue);
				formattedRawEmail.delete(startIndex, startIndex+matchKey.length());
				formattedRawEmail.insert(startIndex, processedMatchValue);
			}

			// Only this rebuilt item is returned and later sent; the original item is not queued
			// for sending.
			EmailItem newEmailItem = EmailHelper.recreateEmailItem(request.getServletContext(),emailItem, formattedRawEmail);
			logger.debug("Process Email - Final Email: "+newEmailItem);

			return newEmailItem;
		}catch(Exception e) {throw e;}
	}

	/*
	 * Checks that every credential of the email item can access its instance.
	 * @param emailItem
	 * @throws Exception
	 */
	private void prepareSessionCredentials(EmailItem emailItem) throws Exception{
		try {
			// A null or empty credential list skips the check. Otherwise each credential gets a
			// GET to /Configuration on its instance, and the first unsuccessful response throws
			// 401, leaving the remaining credentials unchecked.
			if(emailItem.getCredentials() != null && emailItem.getCredentials().size() >0) {
				logger.debug("Preparing Credentials");
				for(Credential credential: emailItem.getCredentials()) {
					Response response = executeGet(credential.getInstance(), credential.getEncryptedCredential(), "/Configuration");
					if(!response.isSuccessful()) {
						logger.debug("Preparing Credentials - "+credential.getInstance()+" is NOT OK");
						throw new ApiException(JsonResult.error(HttpServletResponse.SC_UNAUTHORIZED, "Incomplete Authorizations. Check instance: "+credential.getInstance()));
					}else 
						logger.debug("Preparing Credentials - "+credential.getInstance()+" is OK");
				}
			}else 
				logger.debug("Preparing Credentials - NO CREDENTIALS FOUND");		
		}catch(Exception e) {throw e;}
	}

	/*
	* Process dynamic retrieval of dbr 
	* @param matchKey
	* @return
	* @throws Exception
	*/
	private String processDBR(String matchKey) throws Exception{
		try {
			logger.debug("Process DBR matchKey: "+matchKey);

			matchKey = matchKey.trim();
			// Example: "[[dbr:inst:cube:elems]]" becomes "dbr:inst:cube:elems" and splits into
			// keyword, instance, cube and elements. A colon inside a part changes the count to
			// something other than 4 and raises bad request. String.split also drops trailing
			// empty parts, so "dbr:a:b:" gives only 3.
			matchKey = matchKey.substring(2, matchKey.length()-2); // remove the first [[ and the last ]]
			String[] dbrKeys = matchKey.split(KEYWORD_SEPARATOR);
			if(dbrKeys.length != 4)
				throw new ApiException(JsonResult.error(
						HttpServletResponse.SC_BAD_REQUEST,
						"Invalid keyword found (invalid parameter length): " + matchKey));

			DbrRequest request = new DbrRequest();
			request.setCube(StringUtils.trim(dbrKeys[2]));
			request.setElements(StringUtils.trim(dbrKeys[3]));
			request.setInstance(StringUtils.trim(dbrKeys[1]));
			// The single request goes under the fixed id "999", and that id is the key used to
			// read its answer from the response map below.
			request.setId("999");

			List<DbrRequest> dbrRequests = new ArrayList<DbrRequest>();
			dbrRequests.add(request);
			Map<String, DbrResponse> dbrResponses = prepareDbrResponses(dbrRequests);
			batchRequestAndUpdateResponse(dbrRequests, dbrResponses);

			// A JSON null value yields an empty string, so the token disappears from the text.
			if(dbrResponses.get("999").getValue().isJsonNull())
				return "";
			else
				return dbrResponses.get("999").getValue().getAsString();

		}catch(Exception e) {throw e;}
	}

	/*
	* Process dynamic retrieval of alias (dbra) 
	* @param matchKey
	* @return
	* @throws Exception
	*/
	private String processDBRA(String matchKey) throws Exception{
		try {
			logger.debug("Process DBRA matchKey: "+matchKey);

			matchKey = StringUtils.trim(matchKey);
			matchKey = matchKey.substring(2, matchKey.length()-2); // remove the first [[ and the last ]]
			String[] dbrKeys = matchKey.split(KEYWORD_SEPARATOR);
			// Five parts are required. Example: "[[dbra:inst:Region:North:Caption]]" queries cube
			// "}ElementAttributes_Region" with elements "North,Caption" on instance "inst".
			if(dbrKeys.length != 5)
				throw new ApiException(JsonResult.error(
						HttpServletResponse.SC_BAD_REQUEST,
						"Invalid keyword found (invalid parameter length): " + matchKey));

			DbrRequest request = new DbrRequest();
			request.setCube("}ElementAttributes_"+StringUtils.trim(dbrKeys[2]));
			request.setElements(StringUtils.trim(dbrKeys[3])+","+StringUtils.trim(dbrKeys[4]));
			request.setInstance(StringUtils.trim(dbrKeys[1]));
			request.setId("999");

			List<DbrRequest> dbrRequests = new ArrayList<DbrRequest>();
			dbrRequests.add(request);
			Map<String, DbrResponse> dbrResponses = prepareDbrResponses(dbrRequests);
			batchRequestAndUpdateResponse(dbrRequests, dbrResponses);

			if(dbrResponses.get("999").getValue().isJsonNull())
				return "";
			else
				return dbrResponses.get("999").getValue().getAsString();

		}catch(Exception e) {throw e;}
	}

	/*
	* Process dynamic retrieval of date formats 
	* @param matchKey
	* @return
	* @throws Exception
	*/
	private String processDate(String matchKey) throws Exception{
		logger.debug("Process Date matchKey: "+matchKey);
		String dynamicDate = StringUtils.trim(matchKey);
		// The closing brackets are not stripped before splitting. Only the text between the first
		// and second colon is used, minus its last two characters. Example:
		// "[[rundate:yyyy-MM-dd]]" yields pattern "yyyy-MM-dd", which formats the current date. A
		// pattern SimpleDateFormat rejects throws, and run records that as an item error.
		String[] dateKeys = dynamicDate.split(KEYWORD_SEPARATOR);
		dynamicDate = dateKeys[1];
		dynamicDate = dynamicDate.substring(0, dynamicDate.length()-2); // remove the last ]]

		SimpleDateFormat sdf = new SimpleDateFormat(dynamicDate);
		return sdf.format(new Date());
	}


	/**
	 * All state lives in instance fields that this method clears first, so each instance handles
	 * one batch at a time.
	 */
	protected JsonResult batchProcessEmails(List<EmailItem> emailItems, int processingThreadCount) throws Exception{
		try {
			emailsToProcess.clear();
			emailsToSend.clear();
			emailProcessingThreads.clear();
			emailProcessingErrors.clear();
			
			for(EmailItem item: emailItems) {
				// A null item would read as the end of the queue
				if (item != null) {
					emailsToProcess.add(item);
				}
			}

			// A count of zero or less starts no threads, so no item is processed, and sending
			// still runs on the empty send list.
			for(int i = 0; i< processingThreadCount; i++) {
				emailProcessingThreads.add(new Thread(this));
			}
			
			/*** Launch All threads in the background. ***/
			for (Thread t : emailProcessingThreads) {
				logger.debug("[Email Thread Started]");
				t.start();
			}
			
			/*** This will make sure that the main program waits for all the threads to finish ***/
			for (Thread t : emailProcessingThreads) {
				// Joining every thread guarantees the send list is complete before
				// sendProcessedEmails reads it.
				t.join();
			}
			logger.debug("Email Processing Threads have all finished.");
			
			/*** Send the processed Emails **/
			sendProcessedEmails();
			
			// Items that failed do not prevent the successful ones from being sent; their messages
			// are joined into the error result.
			if(emailProcessingErrors.size() > 0)
				return JsonResult.error(HttpServletResponse.SC_BAD_REQUEST, StringUtils.join(emailProcessingErrors));
			else
				return JsonResult.success();
		}catch(Exception e) {throw e;}
		
	}


	/**
	 * Each worker loops until the queue returns null. Failures are caught per item, so one bad
	 * item only adds its message to the error list and is left out of sending, while the thread
	 * moves on.
	 */
	@Override
	public void run(){
		EmailItem emailItem = null;
		
		do {
			emailItem = getEmailItemInQueue();
			if(emailItem != null) {
				try {
					emailsToSend.add(processEmailRequest(emailItem));
				} catch(JsonSyntaxException jcs) {
					logger.error(jcs,jcs.fillInStackTrace());
					emailProcessingErrors.add(jcs.getLocalizedMessage());
				} catch (ApiException apEx) {
					logger.error(apEx, apEx.fillInStackTrace());
					emailProcessingErrors.add(apEx.getLocalizedMessage());
				}catch (IOException ioex) {
					logger.error(ioex, ioex.fillInStackTrace());
					emailProcessingErrors.add(ioex.getLocalizedMessage());
				} catch (Exception ex) {
					logger.error(ex, ex.fillInStackTrace());
					emailProcessingErrors.add(ex.getLocalizedMessage());
				}
			}
		}while(emailItem !=null); 
	}
}
