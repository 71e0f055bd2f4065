/*
 * Takes a page-view log posted as JSON and fills in server-side context: the servlet session id,
 * the current time, the first logged-in user and the names of the instances that have sessions. It
 * can then append the log to a CSV file and forward it to a pulse endpoint for each instance.
 * logToPulse drives the whole flow and calls writeToLog and sendToPulse in that order. Both
 * helpers serialize with the same JSON date format. Failures in the main path become a 500
 * ApiException, while file write errors are only logged.
 */
package com.fenrano.rest.api;

import com.fenrano.MessageBundle;
import com.fenrano.rest.ApiException;
import com.fenrano.rest.HttpProxySession;
import com.fenrano.rest.JsonResult;
import com.fenrano.rest.api.pojo.AppSetting;
import com.fenrano.rest.api.pojo.Instance;
import com.fenrano.rest.api.pojo.LogRequest;
import com.fenrano.rest.api.pojo.TM1User;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jodd.madvoc.meta.MadvocAction;
import jodd.madvoc.meta.RestAction;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

@MadvocAction("/api/logs")
public class LogAction extends ActionBase{
	
	final Logger logger = LogManager.getLogger("LogAction");
	
	@RestAction(value = "page", method = "POST")
	public JsonResult logToPulse(){
        
        try{
        	LogRequest log = body(LogRequest.class);
            if(log != null){
            	
            	// Session id and open time are always set here, so any values the client sent in
            	// these fields are overwritten.
            	log.setSessionId(request.getSession().getId());
            	log.setOpenTime(new Date(System.currentTimeMillis()));
            	
            	
            	HttpProxySession session = getSession();
        		if(session != null) {
        			if(session.getUserLogins().size() > 0) {
        				// When several logins exist, only the first value the map's iterator
        				// returns is used, so which user is chosen depends on the map's iteration
        				// order.
        				TM1User user = session.getUserLogins().values().iterator().next();
        				
        				log.setUserName(user.getName());
        				log.setUserFriendlyName(user.getFriendlyName());
        			}
        			
        			// All instance names with sessions are joined, e.g. keys A and B give "A, B".
        			// With no sessions the name becomes empty. With no HttpProxySession at all,
        			// the client-sent values are left untouched.
        			if(session.getUserSessions().size() > 0) {
        				log.setInstanceName(StringUtils.join(session.getUserSessions().keySet(), ", "));
        			}else {
        				log.setInstanceName("");
        			}
        		}
            	
            	AppSetting settings = getSettings();
            	// File logging runs before forwarding, and writeToLog catches its own IOException,
            	// so a file failure does not stop the pulse send.
            	if(settings.getLogToFile()) {
            		writeToLog(log);
            		
            	}
            	
            	// Forwarding needs a global pulse address and at least one instance session. One
            	// send is made per instance key, each with the same log object.
            	if(!StringUtils.isEmpty(settings.getLogPulseAddress()) && session != null && session.getUserSessions().size() > 0) {
            		for(String instanceName : session.getUserSessions().keySet()) {
            			String pulseEndPoint = settings.getLogPulseAddress();
            			
            			Instance instance = getInstance(instanceName);
            			
            			// A non-empty pulse address on the instance replaces the global address
            			// for that instance only.
            			if(!StringUtils.isEmpty(instance.pulseAddress)) {
            				pulseEndPoint = instance.pulseAddress;
            			}
            			
            			sendToPulse(pulseEndPoint, log);
            		
                	}
            	}
            	

            }
            
        	
        	
        	// Success is also returned when the body is null, in which case nothing is logged or
        	// sent.
        	return JsonResult.success();
            
        }catch(Exception e){
        	logger.error("Unable to send logs to Pulse: " + e.getLocalizedMessage(), e);
            throw new ApiException(JsonResult.error(500, MessageBundle.getMessage(request.getServletContext(), "PULSELOGGINGERROR") + e.getLocalizedMessage()));
        }
        
    }
	
	private static final String JSONFORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
	/**
	 * Column order here must match the order in which writeToLog adds the data fields.
	 */
	private static final Object [] FILE_HEADER = {"Page Name", "Page URL", "Parameters", "Instance", "User Name", "Friendly Name"};
	
	private void writeToLog(LogRequest log) {
		
		
		Gson gson = new GsonBuilder().setDateFormat(JSONFORMAT).create();
		
		if(log == null) {
			return;
		}
		
		// The CSV lives under the web application's WEB-INF/logs folder, resolved through the
		// servlet context.
		String logLocation = request.getServletContext().getRealPath("WEB-INF/logs/page-logs.csv");
		
		File logFile = new File(logLocation);
		
		boolean newFile = false;
		
		// Existence must be checked before the stream opens, because opening in append mode
		// creates the file and the header would then never be written.
		if(!logFile.exists()) {
			newFile = true;
		}
        
		CSVFormat csvFormat = CSVFormat.DEFAULT.withRecordSeparator(System.lineSeparator());

		
		// The stream appends and uses UTF-8. Try-with-resources closes the printer, which flushes
		// the record to disk.
		try (CSVPrinter csvFilePrinter = new CSVPrinter(new OutputStreamWriter(new FileOutputStream(logFile, true), StandardCharsets.UTF_8), csvFormat);) {

		
			 if (newFile) {
				 csvFilePrinter.printRecord(FILE_HEADER);
			 }
			 
			 List<String> data = new ArrayList<String>();
			 
			 data.add(log.getPageName());
			 data.add(log.getPageUrl());
			 // Parameters are stored as a JSON string in a single cell. CSVPrinter quotes it,
			 // since JSON contains commas and quotes.
			 data.add(gson.toJson(log.getParameters()));
			 data.add(log.getInstanceName());
			 data.add(log.getUserName());
			 data.add(log.getUserFriendlyName());
			 
			 csvFilePrinter.printRecord(data);
			
		            
		           
		} catch (IOException e) {
			logger.error("Unable to write logs to file: " + e.getLocalizedMessage(), e);
		}
		
		
	}
	
	private void sendToPulse(String pulseAddress, LogRequest log) {
		
		Gson gson = new GsonBuilder().setDateFormat(JSONFORMAT).create();
        String jsonData = gson.toJson(log);
        // The id is computed by digest over the exact JSON payload that is sent.
        String id = digest(jsonData);
        
        // Either form of the base ends up with a single slash, e.g. "base/" and "base" both become
        // "base/canvaslog?id=<id>".
        if(pulseAddress.endsWith("/")) {
        	pulseAddress = pulseAddress + "canvaslog?id=" + id;
        }else {
        	pulseAddress = pulseAddress + "/canvaslog?id=" + id;
        }
        

        // No result is read back after start(), so the caller's success response does not depend
        // on whether delivery succeeded.
        PulseLogSender sender = new PulseLogSender(this, pulseAddress, jsonData);
        sender.start();
        
	}
	
	
}
