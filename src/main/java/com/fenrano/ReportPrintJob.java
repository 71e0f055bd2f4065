/*
 * Runs one scheduled configuration's tasks against this web application's own REST API. It may
 * first move itself to a later working day; otherwise it logs in with each credential. Each active
 * task then prints report pages to files and emails or keeps them, waits some seconds, runs a
 * chore, or executes a process, and the job logs out at the end. Report printing fans out: execute
 * expands burst placeholders into many GeneratePDFRequest items on the shared taskItems queue and
 * starts worker threads that run run() on this same instance and drain the queue through
 * extractTaskFromList. execute then joins the workers, retries leftovers through
 * retriggerFailedPrints, and only then sends the emails. execute sets servletContext, appBaseUrl
 * and sessionId before any worker starts, and the workers and applyHeaders read them.
 */
package com.fenrano;

import com.fenrano.rest.Helper;
import com.fenrano.rest.Response;
import com.fenrano.rest.api.MdxQueries;
import com.fenrano.rest.api.pojo.AppBaseUrl;
import com.fenrano.rest.api.pojo.AppSetting;
import com.fenrano.rest.api.pojo.ChromiumPrintConfiguration;
import com.fenrano.rest.api.pojo.Element;
import com.fenrano.rest.api.pojo.ElementRequest;
import com.fenrano.rest.api.pojo.KeyValuePair;
import com.fenrano.rest.api.pojo.MdxResponseOData;
import com.fenrano.rest.api.pojo.Member;
import com.fenrano.rest.api.pojo.ProcessExecuteBody;
import com.fenrano.rest.api.pojo.ProcessExecuteRequest;
import com.fenrano.rest.api.pojo.ProcessParameter;
import com.fenrano.rest.api.pojo.Tuple;
import com.fenrano.rest.api.pojo.ViewAxisSubsetElementOData;
import com.fenrano.rest.api.pojo.ViewElementsOData;
import com.fenrano.scheduler.pojo.Credential;
import com.fenrano.scheduler.pojo.EmailAttachment;
import com.fenrano.scheduler.pojo.EmailItem;
import com.fenrano.scheduler.pojo.GeneratePDFRequest;
import com.fenrano.scheduler.pojo.TaskActionExecutable;
import com.fenrano.scheduler.pojo.TaskChoreExecutable;
import com.fenrano.scheduler.pojo.TaskItem;
import com.fenrano.scheduler.pojo.TaskProcessExecutable;
import com.fenrano.scheduler.pojo.TaskReportAttachment;
import com.fenrano.scheduler.pojo.TaskReportBurstCSVRemoteHoldable;
import com.fenrano.scheduler.pojo.TaskReportBurstItem;
import com.fenrano.scheduler.pojo.TaskReportBurstMDXHoldable;
import com.fenrano.scheduler.pojo.TaskReportBurstSubsetHoldable;
import com.fenrano.scheduler.pojo.TaskReportBurstViewHoldable;
import com.fenrano.scheduler.pojo.TaskReportExecutable;
import com.fenrano.scheduler.pojo.TaskRunConfig;
import com.fenrano.scheduler.pojo.TaskSession;
import com.fenrano.scheduler.pojo.TaskUrl;
import com.fenrano.scheduler.pojo.Trigger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;

import jodd.http.Cookie;
import jodd.http.HttpRequest;
import jodd.http.HttpResponse;

import lombok.SneakyThrows;

import okhttp3.HttpUrl;

import org.apache.commons.lang3.CharUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.TriggerBuilder;

/**
 * Acts as the Quartz job and also as the Runnable for print workers; each worker is built as new
 * Thread(this), so every worker sees this instance's fields.
 */
public class ReportPrintJob implements Runnable, Job {

    /**
     * Output goes to the "TaskRunJob" logger category, not one named after this class.
     */
    private final static Logger log = LogManager.getLogger("TaskRunJob");

    /**
     * Holds the APPBASESESSIONID cookie value taken from the first credential login in execute.
     * applyHeaders sends it as a cookie, fetchOpenSession copies it into sessions, and the
     * printers receive it. It stays null when the job has no credentials or no login returned that
     * cookie, and applyHeaders then sends no session cookie.
     */
    private String sessionId = null;
    /**
     * Taken from the job data at the start of execute, before any helper or worker uses it to
     * resolve WEB-INF paths or to open AppSetting.
     */
    private ServletContext servletContext;
    /**
     * Set in execute before the first applyHeaders call; workers read its protocol for Chromium
     * printing.
     */
    private AppBaseUrl appBaseUrl;
    /**
     * Queue of pending prints: execute appends, workers take from the front, and a Chromium print
     * that keeps failing is appended again at the tail for the retry passes.
     */
    private List<GeneratePDFRequest> taskItems = Collections.synchronizedList(new ArrayList<>());
    /**
     * Workers started so far by this instance. Nothing in this class clears the list between
     * report tasks, so its size counts the workers of every report task handled in this run. Both
     * the retry passes and the threads= parameter of the email batch use that size.
     */
    private List<Thread> pdfRequestThreads = new ArrayList<>();
    /**
     * Counts the workers started for the current report task; it is compared with the task's
     * thread count and reset to 0 after each report task.
     */
    private int currentThreadCount = 0;
    /**
     * Maps a trimmed search term to the regex text built for it. Lookup uses the term as passed
     * and storage uses the trimmed term, so a term with outer spaces is rebuilt on each call.
     */
    private Map<String, String> patternCache;

    /**
     * The get and remove are two calls, so the whole method is synchronized to stop two workers
     * from taking the same head item. The null returned on an empty queue is what ends a worker's
     * loop.
     */
    private synchronized GeneratePDFRequest extractTaskFromList() {

        GeneratePDFRequest item = null;
        if (taskItems.size() > 0) {
            item = taskItems.get(0);
            taskItems.remove(0);
        }

        return item;

    }

    // Replaces a {{placeholder}} case-insensitively, ignoring spaces and non-letter characters of the search term
    private synchronized String searchAndReplace(String content, String searchTerm, String replacement) {

        log.debug("Searching [" + searchTerm + "] from [" + content + "]");
        String finalPattern = "";
        String key = null;

        // The cache is created on first use rather than at construction.
        if(patternCache == null) {
            patternCache = new HashMap<>();
        }

        // Each ASCII letter becomes an upper-or-lower alternation preceded by optional spaces, and
        // every other character is dropped. For "Dept" this gives " *(D|d) *(E|e) *(P|p) *(T|t)
        // *", which matches "{{dept}}" and "{{ D E P T }}". A trailing " *" is added only when the
        // term's last character is a letter. For "Region 1" the digit is dropped and no trailing
        // spaces are allowed, so "{{region}}" matches while "{{region 1}}" does not. A term with
        // no letters yields a pattern that only matches "{{}}".
        if (!patternCache.containsKey(searchTerm)) {
            searchTerm = searchTerm.trim();
            for (int i = 0; i < searchTerm.length(); i++) {
                if (CharUtils.isAsciiAlpha(searchTerm.charAt(i))) {

                    if (i + 1 == searchTerm.length()) {
                        finalPattern += " *(" + searchTerm.substring(i).toUpperCase() + "|" + searchTerm.substring(i).toLowerCase() + ") *";
                    } else {
                        finalPattern += " *(" + searchTerm.substring(i, i + 1).toUpperCase() + "|" + searchTerm.substring(i, i + 1).toLowerCase() + ")";
                    }

                }

            }

            // The braces are escaped because { and } are regex quantifier syntax; the letters
            // inside the groups need no escaping.
            key = "\\{\\{" + finalPattern + "\\}\\}";
            patternCache.put(searchTerm, key);
        }else{
            key  = patternCache.get(searchTerm);
        }

        // quoteReplacement makes $ and \ in the value literal; without it a value such as "$1"
        // would be read as a group reference.
        String finalTestString = content.replaceAll(key, Matcher.quoteReplacement(replacement));

        log.debug("Final Form [" + finalTestString + "]");

        return finalTestString;

    }

    /**
     * Builds the output file path for one print and refuses any path outside WEB-INF/<printName>.
     * Any failure, including that refusal, reaches the caller through sneakyThrow.
     */
    private String getOutputPath(TaskReportExecutable taskItem, TaskReportAttachment attachment, String attachmentName){

        try {

            String outputPath = null;

            log.debug("Retrieving Output Path for " + attachmentName);

            // Report action 2 keeps the file under a readable name. Every other action writes it
            // to a random UUID name, which sendEmails deletes after sending.
            if(taskItem.getEmail().getReportAction() == 2){

                log.debug("Print Output [" + attachmentName + "] will be saved to disk.");

                String relativeFileFolder = "";

                if(StringUtils.isNotEmpty(taskItem.getEmail().getOutputRelativeDir())){
                    relativeFileFolder = taskItem.getEmail().getOutputRelativeDir().trim();
                }

                // The timestamp uses the configured format, or "yyyyMMdd" by default. With
                // relative dir "sales" the folder becomes "sales" + the configured prefix +
                // timestamp + "/", so whether the timestamp forms a subfolder depends on that
                // prefix. With no relative dir the folder is just timestamp + "/".
                if(taskItem.getEmail().isAppendTimestamp()){

                    String timeStamp = null;
                    if(StringUtils.isNotEmpty(taskItem.getEmail().getAppendedTimeFormat())){
                        timeStamp = DateFormatUtils.format(Calendar.getInstance(), taskItem.getEmail().getAppendedTimeFormat());
                    }else{
                        timeStamp = DateFormatUtils.format(Calendar.getInstance(), "yyyyMMdd");
                    }

                    log.debug("Print Output Appending Timestamp [" + timeStamp + "]");

                    if(StringUtils.isNotEmpty(relativeFileFolder)) {
                        relativeFileFolder += AppSetting.open(servletContext).getPrinterOutputFolderAndTimestampPrefix() + timeStamp + "/";
                    }else{
                        relativeFileFolder += timeStamp + "/";
                    }

                }else if(StringUtils.isNotEmpty(relativeFileFolder)){
                    relativeFileFolder += "/";
                }

                outputPath = servletContext.getRealPath("WEB-INF/"+ MdxQueries.printName +"/"+relativeFileFolder + attachmentName);

            }else{
                String absolutePath = "WEB-INF/"+ MdxQueries.printName +"/" + UUID.randomUUID().toString();
                outputPath = servletContext.getRealPath(absolutePath);
                log.debug("Print Output [" + attachmentName + "] will temporarily be saved as - " + outputPath);
            }

            // The output type is appended in both modes, so an attachment named "Q1" of type "pdf"
            // ends as ".../Q1.pdf".
            outputPath += "."+attachment.getOutputType();

            File finalFile = new File(outputPath);
            File rootDir = new File(servletContext.getRealPath("WEB-INF/" + MdxQueries.printName));

            // Canonical paths resolve ".." and links, so an attachment name or relative dir
            // containing "../" is compared by where it really points.
            if(!CanvasSecurityUtils.isAllowedUrl(servletContext, rootDir.getCanonicalPath(), finalFile.getCanonicalPath(), true)){
                log.error(MdxQueries.errorPrefix + ": " + rootDir.getCanonicalPath());
                throw new Exception(MdxQueries.errorPrefix + ": " + rootDir.getCanonicalPath());
            }

            log.debug("Print Output [" + attachmentName + "] final path - " + outputPath);

            return outputPath;

        }catch (Throwable throwable){
            // The Exception thrown just above also passes through here and reaches the caller
            // unchanged, without being declared.
            throw sneakyThrow(throwable);
        }

    }

    /**
     * Adds the session cookie, if known, and the Host, Origin and Referer headers derived from
     * appBaseUrl. It needs appBaseUrl to be set first.
     */
    private void applyHeaders(HttpRequest request){

        if(StringUtils.isNotEmpty(sessionId)) {
            request.cookies(new Cookie("APPBASESESSIONID", sessionId));
        }

        // A default port is given as empty and left out, as in the browser's address
        String port = StringUtils.isEmpty(appBaseUrl.getPort()) ? "" : ":" + appBaseUrl.getPort();
        request.header(MdxQueries.hostHeader, appBaseUrl.getHost() + port);
        request.header(MdxQueries.originHeader, appBaseUrl.getProtocol() + "://" + appBaseUrl.getHost() + port);
        request.header(MdxQueries.refererHeader,  appBaseUrl.getProtocol() + "://" + appBaseUrl.getHost() +
          port + servletContext.getContextPath() + "/");

    }

    /**
     * Pairs every row of B with every row of A, putting B's pairs first, and returns A refilled
     * with the result. A null or empty B returns A untouched, and an empty A returns B itself.
     * Example: A = [[region=N],[region=S]] and B = [[dept=1],[dept=2]] give
     * [[dept=1,region=N],[dept=1,region=S],[dept=2,region=N],[dept=2,region=S]], which is 2×2 = 4
     * rows.
     */
    private static List<List<KeyValuePair>> crossProduct( List<List<KeyValuePair>> A,  List<List<KeyValuePair>> B) {

        if (B == null || B.size() <= 0) {
            return A;
        }

        if (A.isEmpty()) {
            return B;
        }

        List<List<KeyValuePair>> newParameters = new ArrayList<>();

        for (List<KeyValuePair> itemFromB : B) {

            for (List<KeyValuePair> boundedResults : A) {

                List<KeyValuePair> parametersToAdd = new ArrayList<>();
                parametersToAdd.addAll(itemFromB);

                for(KeyValuePair valuesFromResults : boundedResults){
                    parametersToAdd.add(valuesFromResults);
                }

                newParameters.add(parametersToAdd);

            }


        }

        // Refilling A keeps the caller's list object and discards the old rows.
        A.clear();
        A.addAll(newParameters);

        return A;

    }

    /**
     * True only when the first trigger whose cron equals the firing cron, ignoring case, has a
     * cron text different from its proper cron. The loop stops at that first match, so later
     * triggers with the same cron are never looked at.
     */
    private static boolean hasCustomSchedule(TaskRunConfig runConfig, String cron){

        log.debug("Checking if current job running has custom cron: " + cron);

        if (cron == null || cron.length() <= 0 || runConfig == null || runConfig.getTriggers() == null || runConfig.getTriggers().size() <= 0) {
            log.debug("Checking if current job running has custom cron: " + cron + ", FALSE");
            return false;
        }

        for(Trigger trigger : runConfig.getTriggers()){

            if(trigger.getCron().equalsIgnoreCase(cron)){

                if(!trigger.getCron().equalsIgnoreCase(trigger.getProperCron())){
                    log.debug("Checking if current job running has custom cron: " + cron + ", TRUE");
                    return true;
                }

                break;

            }

        }

        log.debug("Checking if current job running has custom cron: " + cron + ", FALSE");

        return false;

    }

    /**
     * Returns the first trigger whose cron equals the given one, ignoring case, or null. It uses
     * the same first-match order as hasCustomSchedule, so both methods agree on the trigger.
     */
    private static Trigger getCurrentTrigger(TaskRunConfig runConfig, String cron){

        log.debug("Retrieving current trigger for: " + cron);

        Trigger currentTriggerFound = null;

        if (cron == null || cron.length() <= 0 || runConfig == null || runConfig.getTriggers() == null || runConfig.getTriggers().size() <= 0) {
            return currentTriggerFound;
        }

        for(Trigger trigger : runConfig.getTriggers()){

            if(trigger.getCron().equalsIgnoreCase(cron)){

                currentTriggerFound = trigger;
                log.debug("Retrieving current trigger for: " + cron + " FOUND - currentTriggerFound: " + currentTriggerFound);
                break;

            }

        }

        return currentTriggerFound;

    }

    /**
     * Opens at most one session per instance for this run. A GET to /api/sec with the CSRF header
     * set to "Fetch" returns a token in that same header, and the token is stored together with
     * the response cookies. On an unsuccessful response nothing is stored, so callers find no
     * session for that instance.
     */
    private void fetchOpenSession(Map<String, TaskSession> sessions, String instanceName, String baseURL){

        if(sessions.get(instanceName) == null) {
            HttpUrl path = HttpUrl.parse(baseURL + "/api/sec?instance=" + instanceName);
            HttpRequest  request = HttpRequest.get(path.toString()
            ).header(MdxQueries.csrfTokenHeader, "Fetch");
            applyHeaders(request);
            HttpResponse  response = request.send();
            Response wrappedResponse = new Response(request, response);

            if(!wrappedResponse.isSuccessful()){
                return;
            }

            // The token read here is later sent on the process execution POST.
            String csrfToken = response.header(MdxQueries.csrfTokenHeader);
            TaskSession session = new TaskSession();
            session.setCsrfToken(csrfToken);

            if(session.getCookies() == null){
                session.setCookies(new ArrayList<>());
            }

            // Response cookies are copied only once each.
            for(Cookie ck : response.cookies()){

                if(!session.getCookies().contains(ck)){
                    log.debug("cookie-added: " + ck);
                    session.getCookies().add(ck);
                }

            }

            // The login session cookie is added too, so requests that carry only these cookies
            // still belong to the job's session.
            if(StringUtils.isNotEmpty(sessionId)){
                session.getCookies().add(new Cookie("APPBASESESSIONID", sessionId));
            }

            sessions.put(instanceName, session);

        }else{
            log.debug("Session already in place.");
        }

    }

    /**
     * Posts all emails of one report task as a single JSON array to /api/email/batch. It then
     * deletes every attachment file whether or not the send succeeded.
     */
    private void sendEmails(List<EmailItem> itemsToSend, String baseURL){

        // The threads parameter is the size of pdfRequestThreads, which may include workers from
        // earlier report tasks in this run.
        HttpUrl path = HttpUrl.parse(baseURL + "/api/email/batch?threads=" + pdfRequestThreads.size());
        HttpRequest request = HttpRequest.post(path.toString());
        applyHeaders(request);

        EmailItem[] itemsArray = new EmailItem[itemsToSend.size()];

        for (int i = 0; i < itemsToSend.size(); i++) {
            itemsArray[i] = itemsToSend.get(i);
        }

        log.info("Sending Email...");

        request.body(Helper.buildGson().toJson(itemsArray));

        HttpResponse response = request.send();
        Response wrappedResponse = new Response(request, response);

        log.info("Sending Email Response Code: " + wrappedResponse.code());
        log.debug("Sending Email Response Body: " + wrappedResponse.body().string());

        if(!wrappedResponse.isSuccessful()){
            log.error("Sending Email(ERROR) THERE WAS AN ISSUE SENDING THE EMAIL");
            log.error("RESPONSE: " + wrappedResponse.body().string());
        }

        // Deletion runs after the response whatever its status. sendEmails is only called for
        // report action 1, so files saved with action 2 are kept.
        for(EmailItem emailItem : itemsArray){

            if(emailItem.getAttachments() != null){
                for(EmailAttachment attachment : emailItem.getAttachments()){
                    File fileToDelete = new File(attachment.getPath());
                    if(fileToDelete.exists()){
                        fileToDelete.delete();
                        log.debug("Sending Email - deleted - " + attachment.getPath());
                    }

                }
            }

        }

    }

    @SneakyThrows
    private List<String> getMDXValues(TaskReportBurstMDXHoldable item, String baseURL){

        List<String> burstValues = new ArrayList<>();
        HttpUrl path = HttpUrl.parse(baseURL + "/api/dimensions/" + item.getInstance() + "/" +
          item.getDimension() + "/mdx");
        log.debug("Retrieval of MDX Elements Path: " + path);

        HttpRequest  request = HttpRequest.post(path.toString());
        applyHeaders(request);

        // The first constructor argument gets a fresh random number as text on every call.
        ElementRequest elementRequest = new ElementRequest(String.valueOf(Math.random()), item.getInstance(), item.getDimension());
        elementRequest.setMdx(item.getMdx());

        log.info("Retrieving MDX Elements...");

        request.body(Helper.buildGson().toJson(elementRequest));
        HttpResponse  response = request.send();
        Response wrappedResponse = new Response(request, response);

        log.info("Retrieval of MDX Elements Response Code: " + wrappedResponse.code());
        log.debug("Retrieval of MDX Elements Response Body: " + wrappedResponse.body().string());

        if(wrappedResponse.isSuccessful()){

            final byte[] responseBody = wrappedResponse.body().bytes();
            Element[] elements = Helper.fromJson(responseBody, Element[].class);

            if(elements != null && elements.length > 0){

                for(Element element : elements){
                    burstValues.add(element.getName());
                }

            }

        }else{
            log.error("Retrieval of MDX Elements (ERROR) UNABLE TO GET ELEMENT DATA");
            log.error("RESPONSE: " + wrappedResponse.body().string());
        }

        log.debug("Retrieval of MDX Elements: " + burstValues);

        return burstValues;

    }

    /**
     * Reads a named subset from /api/dimensions/<instance>/<dimension>/<subset> and returns one
     * burst value per element. The list is empty on failure.
     */
    @SneakyThrows
    private List<String> getSubsetValues(TaskReportBurstSubsetHoldable item, String baseURL){

        List<String> burstValues = new ArrayList<>();
        HttpUrl path = HttpUrl.parse(baseURL + "/api/dimensions/" + item.getInstance() + "/" +
          item.getDimension() + "/" + item.getSubset());
        log.debug("Retrieval of Subset Elements Path: " + path);

        log.info("Retrieving Subset Elements...");

        HttpRequest request = HttpRequest.get(path.toString());
        applyHeaders(request);
        HttpResponse response = request.send();
        Response wrappedResponse = new Response(request, response);

        log.info("Retrieval of Subset Elements Response Code: " + wrappedResponse.code());
        log.debug("Retrieval of Subset Elements Response Body: " + wrappedResponse.body().string());

        if(wrappedResponse.isSuccessful()){

            final byte[] responseBody = wrappedResponse.body().bytes();
            Element[] elements = Helper.fromJson(responseBody, Element[].class);

            if(elements != null && elements.length > 0){

                for(Element element : elements){
                    // An element with exactly one attribute contributes that attribute's value
                    // when it is non-empty, otherwise its name. An element named "1000" with
                    // {Description: "North"} gives "North"; with two or more attributes it gives
                    // "1000".
                    if(element.getAttributes() != null && element.getAttributes().size() == 1){
                        String key = element.getAttributes().keySet().iterator().next();
                        if(StringUtils.isNoneEmpty(element.getAttributes().get(key).getAsString())){
                            burstValues.add(element.getAttributes().get(key).getAsString());
                        }else {
                            burstValues.add(element.getName());
                        }
                    }else{
                        burstValues.add(element.getName());
                    }
                }

            }

        }else{
            log.error("Retrieval of Subset Elements (ERROR) UNABLE TO GET ELEMENT DATA");
            log.error("RESPONSE: " + wrappedResponse.body().string());
        }

        log.debug("Retrieval of Subset Elements: " + burstValues);

        return burstValues;

    }

    /**
     * Executes a cube view, then reads the view's row subsets, and turns each row tuple into a
     * list of pairs keyed by the lowercased row hierarchy name. Each value is the member name, or
     * its alias when the subset has one. Only axis 1 (rows) is read, and a failure of either
     * request leaves the result empty.
     */
    @SneakyThrows
    private List<List<KeyValuePair>> getViewValues(TaskReportBurstViewHoldable item, String baseURL){

        List<List<KeyValuePair>> burstValues = new ArrayList<>();

        HttpUrl path = HttpUrl.parse(baseURL + "/api/cubes/" + item.getInstance() + "/" +
          item.getCube() + "/" + item.getView() + "/execute");
        log.debug("Cube View Element Retrieval Path: " + path);

        log.info("Retrieving Cube View Elements...");
        HttpRequest request = HttpRequest.get(path.toString());
        applyHeaders(request);
        HttpResponse  response = request.send();
        Response wrappedResponse = new Response(request, response);

        log.info("Cube View Element Retrieval Response Code: " + wrappedResponse.code());
        log.debug("Cube View Element Retrieval Response Body: " + wrappedResponse.body().string());

        if(wrappedResponse.isSuccessful()){

            MdxResponseOData data = Helper.fromJson(wrappedResponse.body().bytes(), MdxResponseOData.class);
            String cubeViewUrl = baseURL + "/api/cubes/" + item.getInstance() + "/" +
              item.getCube() + "/" + item.getView();
            // The second request uses OData $expand to fetch, for each row subset, its alias name
            // and its elements with their attributes, which resolveAlias needs.
            String expandedValues = "?$expand=tm1.NativeView/Rows/Subset($select=Alias,UniqueName,Elements;$expand=Elements($select=Name,Attributes))";
            path = HttpUrl.parse(cubeViewUrl + expandedValues);

            request = HttpRequest.get(path.toString());
            applyHeaders(request);
            response = request.send();
            wrappedResponse = new Response(request, response);

            if(wrappedResponse.isSuccessful()){

                ViewElementsOData subsetDetails = Helper.fromJson(wrappedResponse.body().bytes(), ViewElementsOData.class);

                // A result with fewer than two axes or no row tuples gives no burst rows.
                if(data.getAxes().length > 1 && data.getAxes()[1].getTuples().length > 0){

                    for(int x=0; x < data.getAxes()[1].getTuples().length; x++){

                        Tuple tuple = data.getAxes()[1].getTuples()[x];
                        List<KeyValuePair> results = new ArrayList<>();

                        for(int y = 0; y < tuple.getMembers().size(); y++){

                            Member member = tuple.getMembers().get(y);
                            // Position y ties the member to the hierarchy at y and to Rows[y] of
                            // the subset details. With row hierarchies Region and Product and
                            // tuple (North, Widget), the row becomes [region=North,
                            // product=Widget], with aliases substituted where found.
                            KeyValuePair pair = new KeyValuePair(data.getAxes()[1].getHierarchies()[y].getName().toLowerCase(), resolveAlias(subsetDetails, y, member.getName()));
                            results.add(pair);

                        }

                        burstValues.add(results);

                    }

                }

            }

        }else{
            log.error("Cube View Element Retrieval (ERROR) UNABLE TO GET ELEMENT DATA");
            log.error("RESPONSE: " + wrappedResponse.body().string());
        }

        log.debug("CubeViewMap: " + burstValues);

        return burstValues;

    }

    /**
     * Reads a text file through /api/file/text and turns it into burst rows keyed by its
     * lowercased header fields. It sends only the cookies of the session that fetchOpenSession
     * opened for the item's instance. When no session was opened the lookup yields null and the
     * call throws; execute's outer catch logs that and the job stops.
     */
    private static List<List<KeyValuePair>> getRemoteCsvValues(TaskReportBurstCSVRemoteHoldable item, Map<String, TaskSession> sessions, String baseURL){

        try {

            List<List<KeyValuePair>> finalBurstValues = new ArrayList<>();

            HttpUrl path = HttpUrl.parse(baseURL + "/api/file/text?file=" + item.getCsvPath() + "&instance=" + item.getInstance());
            log.debug("Path: " + path);

            log.info("Retrieving File Contents... " + item.getCsvPath());
            HttpRequest request = HttpRequest.get(path.toString());
            request.cookies(sessions.get(item.getInstance()).getCookies().toArray(new Cookie[sessions.get(item.getInstance()).getCookies().size()]));
            HttpResponse  response = request.send();
            Response wrappedResponse = new Response(request, response);

            log.info("Text File Retrieval Response Code: " + wrappedResponse.code());
            log.debug("Text File Retrieval Response Body: " + wrappedResponse.body().string());

            // An empty body is handled like a failed response: it is logged and no rows are
            // returned.
            if(wrappedResponse.isSuccessful() && StringUtils.isNotEmpty(wrappedResponse.body().string())){

                BufferedReader reader = new BufferedReader(new StringReader(wrappedResponse.body().string()));
                String line;
                int currentIndex = 0;
                String[] headers = null;

                while ((line = reader.readLine()) != null) {

                    // Blank lines are skipped and do not count, so the first non-blank line is
                    // always the header.
                    if (StringUtils.isNotEmpty(line)) {

                        if(currentIndex == 0){
                            headers = CanvasSecurityUtils.parseElements(line);
                        }else{

                            String[] results = CanvasSecurityUtils.parseElements(line);
                            List<KeyValuePair> finalResults = new ArrayList<>();

                            // Values beyond the header count are dropped, and a short row gives
                            // fewer pairs. Headers [Region, Dept] with values [North, Sales, X]
                            // give [region=North, dept=Sales].
                            for (int x = 0; x < results.length; x++) {

                                if (x < headers.length) {
                                    finalResults.add(new KeyValuePair(headers[x].toLowerCase(), results[x]));
                                }

                            }

                            finalBurstValues.add(finalResults);

                        }

                        currentIndex++;
                    }

                }

                reader.close();

            }else{
                log.error("ERROR: UNABLE TO GET CSV DATA");
                log.error("RESPONSE: " + wrappedResponse.body().string());
            }

            log.debug("Text File Retrieval: " + finalBurstValues);

            return finalBurstValues;

        }catch (Throwable throwable){
            throw sneakyThrow(throwable);
        }

    }

    /**
     * Looks up the display alias of a row member. It applies only when the row subset at this
     * index names an alias attribute; the element is matched by name, ignoring case. Otherwise, or
     * when the alias value is empty, the member name is returned. With alias "Description" and
     * element "1000" whose Description is "North", it returns "North".
     */
    private static String resolveAlias(ViewElementsOData subsetElements, int index, String memberName){

        String finalMember = memberName;

        if(subsetElements != null && subsetElements.Rows != null && subsetElements.Rows.length > 0 && subsetElements.Rows[index].Subset != null  &&
          StringUtils.isNotEmpty(subsetElements.Rows[index].Subset.Alias)){

            for(ViewAxisSubsetElementOData element : subsetElements.Rows[index].Subset.Elements){

                if(element.Name.equalsIgnoreCase(memberName)){

                    if(element.Attributes != null && element.Attributes.size() > 0 && element.Attributes.containsKey(subsetElements.Rows[index].Subset.Alias) &&
                      StringUtils.isNotEmpty(element.Attributes.get(subsetElements.Rows[index].Subset.Alias).getAsString())){
                        finalMember = element.Attributes.get(subsetElements.Rows[index].Subset.Alias).getAsString();
                    }

                    // Only the first element with a matching name is considered.
                    break;

                }

            }

        }

        log.debug("Alias found for [" + memberName + "] is [" + finalMember + "]");

        return finalMember;

    }

    /**
     * Quartz entry point; it runs the whole configuration once per firing.
     */
    @Override
    public void execute(JobExecutionContext context) {

        JobDataMap dataMap = context.getJobDetail().getJobDataMap();
        // The servlet context and configuration come from the job detail's data keys "context" and
        // "job".
        ServletContext servletContext = (ServletContext) dataMap.get("context");
        TaskRunConfig jobConfig = (TaskRunConfig) dataMap.get("job");
        // Stored on the instance before anything else, because the helpers and the worker threads
        // read it from the field.
        this.servletContext = servletContext;

        log.info("Running job... [" + jobConfig.getName() + "]");

        Map<String, TaskSession> sessions = new HashMap<>();
        String baseURL = null;

        // The firing trigger's data holds the cron that identifies which configured trigger fired.
        String currentCronPattern = (String) context.getTrigger().getJobDataMap().get("cron");

        // For a custom trigger the job runs now only on a weekday with a target workday count of
        // at most 1. For example, count 1 on a weekday runs now, while count 1 on a weekend day or
        // count 3 on any day is moved to a later date.
        if(hasCustomSchedule(jobConfig, currentCronPattern)){

            // This is non-null here because hasCustomSchedule just found the same first matching
            // trigger.
            Trigger currentTrigger = getCurrentTrigger(jobConfig, currentCronPattern);
            boolean needsReschedule = false;
            Calendar today = Calendar.getInstance();

            if(WorkingDayUtils.isWeekday(today) && currentTrigger.getCustomCronTargetWorkdayCount() <= 1) {
                log.debug("Current Trigger needs NOT to be rescheduled.");
                needsReschedule = false;
            }else{
                log.debug("Current Trigger needs to be rescheduled! Not a working day!");
                needsReschedule = true;
            }

            if(needsReschedule){
                log.info("Running job... Rerun... " + currentTrigger.getDescription());
                // A one-shot copy of this job carries the same data. The random suffix keeps its
                // key distinct from other copies made for the same trigger.
                JobDetail job = JobBuilder.newJob(ReportPrintJob.class
                ).withIdentity(jobConfig.getId() + "--" + currentTrigger.getId() + "--" + Math.random()).usingJobData(dataMap).build();

                // The new trigger gets no "cron" entry in its own data. When it fires,
                // hasCustomSchedule therefore sees no cron and the tasks run instead of being
                // moved again.
                TriggerBuilder builder = TriggerBuilder.newTrigger().
                  withSchedule(SimpleScheduleBuilder.simpleSchedule()
                  );

                Date calculatedRunDate = WorkingDayUtils.addWorkingDays(Calendar.getInstance(), currentTrigger.getCustomCronTargetWorkdayCount());
                log.debug("Calculated Next Firing Date: " + calculatedRunDate);

                builder = builder.startAt(calculatedRunDate);
                org.quartz.Trigger trigger = builder.forJob(job).build();

                try {
                    context.getScheduler().scheduleJob(job, trigger);
                    log.info("Job [" + jobConfig.getName() + "] has been succesfully re-scheduled to run on " + trigger.getNextFireTime());
                } catch (SchedulerException sE) {
                    log.error("Unable to reschedule custom job", sE.fillInStackTrace());
                }

                // The tasks are not run in this firing; they run when the rescheduled copy fires.
                return;

            }

        }

        try{

            // With no tasks the job ends before logging in.
            if(jobConfig.getTasks() == null || jobConfig.getTasks().isEmpty()){
                log.info("Running job... [" + jobConfig.getName() + "] DONE");
                return;
            }

            baseURL = jobConfig.getAppBaseUrl().getProtocol() + "://" + jobConfig.getAppBaseUrl().getHost() +
              (StringUtils.isEmpty(jobConfig.getAppBaseUrl().getPort()) ? "" : ":" + jobConfig.getAppBaseUrl().getPort()) + servletContext.getContextPath();

            log.info("Reference base path of requests: " + baseURL);

            appBaseUrl = jobConfig.getAppBaseUrl();

            List<String> authorizedInstances = new ArrayList<>();

            // Logs in once per distinct instance by sending the stored encrypted credential in an
            // "Authorization--<instance>" header. The first APPBASESESSIONID cookie returned
            // becomes sessionId, and applyHeaders sends it on every later login and request, so
            // all instances share that session. Any failed login returns from execute before any
            // task runs.
            if(jobConfig.getCredentials() != null && !jobConfig.getCredentials().isEmpty()){

                // The session is cleared so that it comes from this run's first login.
                sessionId = null;

                for (Credential credential : jobConfig.getCredentials()) {

                    if (!authorizedInstances.contains(credential.getInstance())) {

                        HttpUrl inits = HttpUrl.parse(baseURL + "/api/instances/" + credential.getInstance());
                        log.debug("Init of credentials to use, path: " + inits);

                        HttpRequest initRequest = HttpRequest.get(inits.toString()
                        ).header("Authorization--" + credential.getInstance(), credential.getEncryptedCredential());
                        applyHeaders(initRequest);
                        HttpResponse response = initRequest.send();

                        if (StringUtils.isEmpty(sessionId)) {

                            for (Cookie cookie : response.cookies()) {

                                if (StringUtils.equalsIgnoreCase(cookie.getName(), "APPBASESESSIONID")) {
                                    sessionId = cookie.getValue();
                                    break;
                                }

                            }

                        }

                        Response responseWrapper = new Response(initRequest, response);

                        if (responseWrapper.isSuccessful()) {
                            authorizedInstances.add(credential.getInstance());
                        } else {
                            log.error("Unable to authorize thread. Aborting task.");
                            log.error("RESPONSE: " + responseWrapper.body().string());
                            return;
                        }

                    } else {
                        log.warn("Credentials for instance [" + credential.getInstance() + "] has already been added. " +
                          "Duplicates found.");
                    }

                }

            }

            for(TaskItem taskItem: jobConfig.getTasks()){


                // Inactive tasks are skipped without any request.
                if(!taskItem.isActive()){
                    log.info("Task [" + taskItem.getType() + ":" + taskItem.getName() + "] is NOT ACTIVE. Skipping task....");
                    continue;
                }

                // The worker limit comes from the application settings and replaces the task's own
                // value for every task.
                taskItem.setThreadCount(AppSetting.open(servletContext).getPrinterInstanceCountLimit());

                if(taskItem.getType().equals("report")){ //Report

                    log.info("Running job... Processing Report [" + taskItem.getName() + "]");

                    // The TaskItem is used through its report view here, and through the action,
                    // chore and process views in the other branches.
                    TaskReportExecutable taskReport = taskItem;
                    // With burst send, each print gets its own email; otherwise one email collects
                    // every attachment.
                    boolean needsMultiEmail = taskItem.getEmail().isBurstSend();

                    // A context-wide list of the session ids that are printing now. This session
                    // is added here and removed after the prints finish.
                    if(servletContext.getAttribute(MdxQueries.printingSessionMessage) == null) {
                        servletContext.setAttribute(MdxQueries.printingSessionMessage, new ArrayList<>());
                    }

                    List<String> printingSessionMessage = (List<String> ) servletContext.getAttribute(MdxQueries.printingSessionMessage);
                    printingSessionMessage.add(sessionId);

                    log.debug("Running job... Processing Report [" + taskItem.getName() + "] SessionID Added: " + sessionId);

                    // This email is the template. Its toString text is what placeholders are
                    // replaced in and what recreateEmailItem receives back as the body.
                    EmailItem email = new EmailItem(taskReport.getEmail().getTo(), taskReport.getEmail().getSubject(), taskReport.getEmail().getBody(),
                      new ArrayList<>());
                    email.setCredentials(jobConfig.getCredentials());

                    if (StringUtils.isNotEmpty(taskReport.getEmail().getCc())) {
                        email.setCcList(taskReport.getEmail().getCc());
                    }

                    if (StringUtils.isNotEmpty(taskReport.getEmail().getBcc())) {
                        email.setBcList(taskReport.getEmail().getBcc());
                    }

                    List<EmailItem> emailToSend = new ArrayList<>();

                    // In burst mode emails are added per print further down, so none is added yet.
                    if(!needsMultiEmail){
                        emailToSend.add(email);
                    }

                    // The non-greedy .+? makes "{{a}}-{{b}}" give two matches rather than one
                    // spanning both.
                    Pattern placeholderPattern = Pattern.compile("\\{\\{.+?\\}\\}");
                    List<TaskUrl> taskUrls = new ArrayList<>();

                    if (taskReport.getAttachments() != null && taskReport.getAttachments().size() > 0) {

                        String formattedItemURL = null;
                        TaskUrl taskURL = null;

                        // Every attachment URL must pass isAllowedUrl against baseURL. A refused
                        // URL throws PrintException, which the outer catch logs, ending the whole
                        // job before anything is printed.
                        for (TaskReportAttachment reportAttachment : taskReport.getAttachments()) {

                            taskURL = new TaskUrl(reportAttachment.getFormattedUrl(baseURL));

                            if (!CanvasSecurityUtils.isAllowedUrl(servletContext, baseURL, taskURL.getUrlBase())) {
                                formattedItemURL = "Target URL [" + taskURL.getUrlBase() + "] is on a different domain than this " +
                                  "application [" + baseURL + "] and is NOT ALLOWED.";
                                log.error(formattedItemURL);
                                throw new PrintException(formattedItemURL);
                            }

                            if (reportAttachment.getFormattedUrl(baseURL).contains("{{") && reportAttachment.getFormattedUrl(baseURL).contains("}}")) {
                                taskURL.setParameterized(true);
                            }

                            Matcher matcher = placeholderPattern.matcher(reportAttachment.getFormattedUrl(baseURL));
                            // Up to 20 lowercased placeholder names are recorded per URL, so
                            // "...?r={{Region}}&d={{Dept}}" records [region, dept]. The cap only
                            // limits this list, not the later replacement.
                            int limit = 20;
                            int currentIndex = 0;
                            String placeholderFound = null;

                            while (matcher.find() && currentIndex < limit) {

                                placeholderFound = matcher.group(0);
                                log.debug("Placeholder Match Found: " + placeholderFound);
                                taskURL.getPlaceholders().add(placeholderFound.substring(2, placeholderFound.length() - 2).toLowerCase());
                                currentIndex++;
                            }

                            log.debug("taskUrl processed: " + taskURL);

                            taskUrls.add(taskURL);

                        }

                    }

                    // Each row-shaped burst source keeps only the last item of its type: later
                    // csv, csvRemote or view items replace earlier ones.
                    List<List<KeyValuePair>> cubeViewItemsFound = null;
                    List<List<KeyValuePair>> csvItemsFound = null;
                    List<List<KeyValuePair>> csvRemoteItemsFound = null;

                    List<List<KeyValuePair>> placeholders = null;

                    if (taskReport.getBurstTypes() != null && !taskReport.getBurstTypes().isEmpty()) {

                        // Maps each subset or MDX placeholder, trimmed and lowercased, to its
                        // values. A repeated placeholder keeps the values of its last item.
                        Map<String, List<String>> burstItems = new HashMap<>();

                        for (TaskReportBurstItem typeToBurst : taskReport.getBurstTypes()) {

                            // The same burst item is passed to each loader through the holdable
                            // view for its type.
                            if (typeToBurst.getType().equalsIgnoreCase("subset")) {  // Subsets will be added to the job

                                log.debug("item-subset: " + typeToBurst);
                                List<String> itemsFromURL = getSubsetValues(typeToBurst, baseURL);
                                burstItems.put(typeToBurst.getPlaceholder().trim().toLowerCase(), itemsFromURL);

                            } else if (typeToBurst.getType().equalsIgnoreCase("mdx")) {  // MDX results will be added to the job

                                log.debug("item-mdx: " + typeToBurst);
                                List<String> itemsFromURL = getMDXValues(typeToBurst, baseURL);
                                burstItems.put(typeToBurst.getPlaceholder().trim().toLowerCase(), itemsFromURL);

                            } else if (typeToBurst.getType().equalsIgnoreCase("csv")) {

                                log.debug("item-csv: " + typeToBurst);

                                // Each CSV row is a map from column to value; empty rows and empty
                                // column names are skipped and column names are lowercased.
                                if (typeToBurst.getCsvData().size() > 0) {

                                    csvItemsFound = new ArrayList<>();

                                    for (Map<String, String> csvItem : typeToBurst.getCsvData()) {

                                        log.debug("CSV-Line: " + csvItem);

                                        if (!csvItem.isEmpty()) {

                                            List<KeyValuePair> parameterItems = new ArrayList<>();
                                            KeyValuePair kvp = null;
                                            String itemKey = null;

                                            for (String key : csvItem.keySet()) {

                                                itemKey = key;

                                                if (StringUtils.isNotEmpty(itemKey)) {

                                                    kvp = new KeyValuePair(itemKey.toLowerCase(), csvItem.get(key));
                                                    log.debug("CSV-RowData: " + kvp);

                                                    parameterItems.add(kvp);

                                                }

                                            }

                                            csvItemsFound.add(parameterItems);

                                        }

                                    }

                                    log.debug("final CSV Values: " + csvItemsFound);

                                }

                            } else if (typeToBurst.getType().equalsIgnoreCase("csvRemote")) {

                                log.debug("item-csvRemote: " + typeToBurst);
                                // The remote file is read with that instance's session cookies, so
                                // the session has to be opened first.
                                fetchOpenSession(sessions, typeToBurst.getInstance(), baseURL);
                                csvRemoteItemsFound = getRemoteCsvValues(typeToBurst, sessions, baseURL);

                            } else if (typeToBurst.getType().equalsIgnoreCase("view")) {

                                log.debug("item-view: " + typeToBurst);
                                cubeViewItemsFound = getViewValues(typeToBurst, baseURL);

                            }

                        }

                        // Builds the cartesian product of the single-column values, with the
                        // newest key's pair first in each list. For example, region [N,S] and dept
                        // [A,B,C] give 2×3 = 6 lists. The key order is the HashMap's, so which key
                        // comes first is not fixed.
                        placeholders = new ArrayList<>();

                        for(String placeholder: burstItems.keySet()){

                            List<String> values = burstItems.get(placeholder);

                            // When the product so far is empty, the key starts it afresh. An empty
                            // value list therefore empties the product, the next key starts over
                            // as if it were first, and the keys seen before are lost.
                            if(placeholders.isEmpty()){

                                for(String value: values){

                                    KeyValuePair pair = new KeyValuePair(placeholder, value);
                                    List<KeyValuePair> pairs = new ArrayList<>();
                                    pairs.add(pair);

                                    placeholders.add(pairs);

                                }

                                continue;

                            }

                            List<KeyValuePair> newValues = new ArrayList<>();

                            for(String value: values){

                                KeyValuePair pair = new KeyValuePair(placeholder, value);
                                newValues.add(pair);

                            }

                            List<List<KeyValuePair>> combinedValues = new ArrayList<>();

                            for(List<KeyValuePair> boundedResults : placeholders){

                                for(KeyValuePair newValue : newValues){

                                    List<KeyValuePair> parametersToAdd = new ArrayList<>();
                                    parametersToAdd.add(newValue);

                                    for(KeyValuePair valuesFromResults : boundedResults){
                                        parametersToAdd.add(valuesFromResults);
                                    }

                                    combinedValues.add(parametersToAdd);

                                }

                            }

                            placeholders.clear();
                            placeholders = combinedValues;

                        }

                        // The row-shaped sources are crossed in this order: inline CSV, view, then
                        // remote CSV. If no subset or MDX values exist, the first non-empty source
                        // list itself becomes the product.
                        placeholders = crossProduct(placeholders, csvItemsFound);
                        placeholders = crossProduct(placeholders, cubeViewItemsFound);
                        placeholders = crossProduct(placeholders, csvRemoteItemsFound);

                    }

                    if (taskReport.getAttachments() != null && taskReport.getAttachments().size() > 0) {

                        String outputPath = null;
                        // This is the body text used by the non-burst path; burst mode resets it
                        // for each combination.
                        String copyOfBody = email.toString();

                        for (TaskReportAttachment attachment : taskReport.getAttachments()) {

                            // Finds the first TaskUrl whose base equals this attachment's
                            // formatted URL, ignoring case.
                            for (TaskUrl taskUrl : taskUrls) {

                                if (attachment.getFormattedUrl(baseURL).equalsIgnoreCase(taskUrl.getUrlBase())) {

                                    if (taskUrl.isParameterized()) { //URL is parameterized

                                        // Each placeholder combination yields one print of this
                                        // attachment.
                                        for(List<KeyValuePair> placeholdersToUse : placeholders) {

                                            if(needsMultiEmail){
                                                // Resetting to the template for each combination
                                                // stops substitutions from one recipient's email
                                                // carrying into the next.
                                                copyOfBody = email.toString();
                                            }

                                            String finalUrl = taskUrl.getUrlBase();
                                            String finalAttachmentName = attachment.getName();

                                            for (KeyValuePair placeHolderFromAttachment : placeholdersToUse) {

                                                // SearchAndReplace URL and filename; in the URL the value is encoded.
                                                finalUrl = searchAndReplace(finalUrl, placeHolderFromAttachment.getKey(), Helper.encodeURL(placeHolderFromAttachment.getValue()));

                                                // The file name receives the raw value, not the
                                                // URL-encoded one.
                                                finalAttachmentName = searchAndReplace(finalAttachmentName, placeHolderFromAttachment.getKey(), placeHolderFromAttachment.getValue());

                                                if (needsMultiEmail) {
                                                    copyOfBody = searchAndReplace(copyOfBody, placeHolderFromAttachment.getKey(), placeHolderFromAttachment.getValue());
                                                }

                                            }

                                            log.debug("finalUrl: " + finalUrl);
                                            log.debug("finalAttachmentName: " + finalAttachmentName);

                                            // HttpUrl normalizes the substituted URL before it
                                            // goes to the printer.
                                            HttpUrl url = HttpUrl.parse(finalUrl);
                                            String urlForPDFRequest = url.toString();

                                            log.debug("generating PDF...");
                                            // The path is fixed now, although the file is only
                                            // written later by a worker.
                                            outputPath = getOutputPath(taskReport, attachment, finalAttachmentName);
                                            log.debug("generating PDF... OutputPath: " + outputPath);

                                            // The request is queued before any worker starts, so a
                                            // new worker always finds at least this item.
                                            taskItems.add(new GeneratePDFRequest(jobConfig.getAppBaseUrl().getHost(), jobConfig.getCredentials(), urlForPDFRequest, outputPath, attachment.getOrientation(),
                                              attachment.getPageSize(), attachment.getOutputType()));

                                            log.debug("generating PDF... currentThreadCount: " + currentThreadCount + " vs taskItem.getThreadCount(): " + taskItem.getThreadCount());

                                            // A new worker is started only while fewer than the
                                            // task's thread count have started. Running workers
                                            // take later items from the queue. Items queued after
                                            // every started worker has found the queue empty and
                                            // ended wait for retriggerFailedPrints.
                                            if (currentThreadCount < taskItem.getThreadCount()) {

                                                currentThreadCount++;
                                                Thread  requestThread = new Thread(this);
                                                pdfRequestThreads.add(requestThread);
                                                requestThread.start();

                                            }

                                            log.debug("generating PDF... DONE!");

                                            // In burst mode this print becomes its own email with
                                            // one attachment and the body substituted for this
                                            // combination. Otherwise the attachment is added to
                                            // the single shared email.
                                            if(needsMultiEmail){
                                                EmailItem copyEmail = EmailHelper.copyEmailItem(email);
                                                copyEmail.getAttachments().clear();
                                                copyEmail.getAttachments().add(new EmailAttachment(finalAttachmentName, outputPath));
                                                emailToSend.add(EmailHelper.recreateEmailItem(servletContext, copyEmail, new StringBuffer(copyOfBody)));
                                            }else{
                                                email.getAttachments().add(new EmailAttachment(finalAttachmentName,  outputPath));
                                            }

                                        }

                                    } else { //Non Parameterized

                                        // Without placeholders the attachment is printed once,
                                        // whatever the number of burst combinations.
                                        log.debug("generating PDF...");
                                        outputPath = getOutputPath(taskReport, attachment, attachment.getName());
                                        log.debug("generating PDF... OutputPath: " + outputPath);
                                        taskItems.add(new GeneratePDFRequest(jobConfig.getAppBaseUrl().getHost(), jobConfig.getCredentials(), taskUrl.getUrlBase(), outputPath,
                                          attachment.getOrientation(), attachment.getPageSize(), attachment.getOutputType()));

                                        log.debug("generating PDF... currentThreadCount: " + currentThreadCount + " vs taskItem.getThreadCount(): " +
                                          taskItem.getThreadCount());

                                        if (currentThreadCount < taskItem.getThreadCount()) {

                                            currentThreadCount++;
                                            Thread requestThread = new Thread(this);
                                            pdfRequestThreads.add(requestThread);
                                            requestThread.start();

                                        }

                                        log.debug("generating PDF... DONE!");

                                        // In burst mode each such print still gets its own email,
                                        // but its body is not substituted.
                                        if (needsMultiEmail) {
                                            EmailItem copyEmail = EmailHelper.copyEmailItem(email);
                                            copyEmail.getAttachments().clear();
                                            copyEmail.getAttachments().add(new EmailAttachment(attachment.getName(), outputPath));
                                            emailToSend.add(copyEmail);
                                        } else {
                                            email.getAttachments().add(new EmailAttachment(attachment.getName(), outputPath));
                                        }

                                    }

                                    // One print per attachment, also when another attachment shows the same page
                                    break;

                                }

                            }

                        }

                    } else if (needsMultiEmail) { //NO Attachments , but need multi email. Check email body for placeholders

                        // Burst send without attachments yields one email per combination, each
                        // with its body substituted.
                        log.debug("No attachments found... Checking the body of email for any placeholder variables");
                        String copyOfBody = email.toString();

                        for(List<KeyValuePair> placeholdersToUse : placeholders) {

                            copyOfBody = email.toString();

                            for (KeyValuePair placeHolderFromAttachment : placeholdersToUse) {

                                copyOfBody = searchAndReplace(copyOfBody, placeHolderFromAttachment.getKey(), placeHolderFromAttachment.getValue());

                            }

                            emailToSend.add(EmailHelper.recreateEmailItem(servletContext, EmailHelper.copyEmailItem(email), new StringBuffer(copyOfBody)));

                        }

                        log.debug("No attachments found... Checking the body of email for any placeholder variables.. DONE.");

                    }

                    // In non-burst mode the single email's body is filled from the last
                    // combination only. With three combinations, only the third one's values
                    // appear in the body.
                    if(!needsMultiEmail && placeholders != null && placeholders.size() > 0 && emailToSend.size() == 1){

                        String copyOfBody = emailToSend.get(0).toString();

                        for(KeyValuePair placeHolderFromAttachment : placeholders.get(placeholders.size() - 1)){
                            copyOfBody = searchAndReplace(copyOfBody, placeHolderFromAttachment.getKey(), placeHolderFromAttachment.getValue());

                        }

                        EmailItem newFinalEmail = EmailHelper.recreateEmailItem(servletContext, emailToSend.get(0), new StringBuffer(copyOfBody));

                        emailToSend.clear();
                        emailToSend.add(newFinalEmail);

                    }

                    // All workers must finish before leftovers are checked and before emails refer
                    // to the files.
                    for(Thread thread: pdfRequestThreads){
                        thread.join();
                    }

                    log.info("Running job... Processing Reports - PDFQueueCount: " + taskItems.size() + ", Threads: " + pdfRequestThreads.size());

                    // This throws PrintException when requests remain after the retry passes. The
                    // outer catch then skips the rest of the job, including the emails and the
                    // session-id removal below.
                    retriggerFailedPrints();

                    log.info("Running job... Processing Reports - PrintPDFJobDone");

                    printingSessionMessage.remove(sessionId);
                    log.debug("Running job... Processing Report [" + taskItem.getName() + "] SessionID REMOVED: " + sessionId);

                    if(log.isDebugEnabled()) {
                        log.debug("Running job... Processing Report [" + taskItem.getName() + "] CurrentSessionsPrinting: " +
                          servletContext.getAttribute(MdxQueries.printingSessionMessage));
                    }

                    // Action 1 emails the prints and action 2 keeps them on disk. Any other value
                    // is only logged, and its prints stay at their random names.
                    if (taskReport.getEmail().getReportAction() == 1) {

                        log.debug("Running job... Processing Reports - Sending Email..");
                        sendEmails(emailToSend, baseURL);

                    } else if (taskReport.getEmail().getReportAction() == 2) {

                        log.debug("Running job... Processing Reports - Saving To Disk..");

                    } else {
                        log.error("Running job... Processing Reports - Unknown Report Mode Detected: " + taskReport.getEmail().getReportAction() + ". " +
                          "Supports 1 and 2 only.");
                    }

                    // The reset lets the next report task start its own workers.
                    currentThreadCount = 0;

                    log.info("Running job... Processing Reports - DONE");


                }else if(taskItem.getType().equals("action")){

                    log.info("Running job... Processing Action [" + taskItem.getName() + "]");
                    TaskActionExecutable taskAction = taskItem;

                    // The task's value is a count of seconds. A value of 30 sleeps 30 × 1000 =
                    // 30,000 ms, and the scheduler thread is held for that long.
                    log.info("Running job... Processing Action.. WAIT for " + taskAction.getValue().getAsInt() + " seconds...");
                    Thread.sleep(1000 * taskAction.getValue().getAsInt());
                    log.info("Running job... Processing Action DONE");

                }else if(taskItem.getType().equals("chore")){

                    log.info("Running job... Processing Chore [" + taskItem.getName() + "]");
                    TaskChoreExecutable taskChore = taskItem;

                    // Starts a chore through /api/chores/<instance>/<chore>/execute with the
                    // shared session headers. The status code is logged but does not change what
                    // happens next.
                    String restPathURL = baseURL + "/api/chores/" + taskChore.getInstance() +
                      "/" + taskChore.getChore().getName() + "/execute";

                    log.debug("Path: " + restPathURL);

                    HttpUrl path = HttpUrl.parse(restPathURL);
                    HttpRequest request = HttpRequest.post(path.toString());
                    applyHeaders(request);
                    HttpResponse response = request.send();

                    log.info("Running job... CHORE RESPONSE CODE: " + response.statusCode());
                    response.close();

                    log.info("Running job... Processing Chore DONE");

                }else if(taskItem.getType().equals("process")){ //Process

                    log.info("Running job... Processing Process [" + taskItem.getName() + "]");

                    // Process execution needs the CSRF token and cookies of the instance's
                    // session, so the session is opened or reused first.
                    fetchOpenSession(sessions, taskItem.getInstance(), baseURL);
                    TaskProcessExecutable taskProcess = null;

                    if(sessions.get(taskItem.getInstance()) != null) {
                        taskProcess = taskItem;

                        String processURL = baseURL + "/api/processes";
                        log.debug("Path: " + processURL);

                        ProcessExecuteRequest request = new ProcessExecuteRequest();
                        request.setInstance(taskProcess.getInstance());
                        request.setProcessName(taskProcess.getName());
                        ProcessExecuteBody body = new ProcessExecuteBody();

                        if (taskProcess.getParameters() != null && !taskProcess.getParameters().isEmpty()) {

                            ProcessParameter[] params = new ProcessParameter[taskProcess.getParameters().size()];

                            // Parameters are copied by position as name/value pairs; without
                            // parameters the body is sent with none set.
                            for (int i = 0; i < params.length; i++) {
                                ProcessParameter param = new ProcessParameter(taskProcess.getParameters().get(i).getName(), taskProcess.getParameters().get(i).getValue());
                                params[i] = param;
                            }

                            body.setParameters(params);
                        }

                        request.setProcessExecuteBody(body);

                        HttpUrl procPath = HttpUrl.parse(processURL);
                        HttpRequest procRequest = HttpRequest.post(procPath.toString()
                        ).header(MdxQueries.csrfTokenHeader, sessions.get(taskItem.getInstance()).getCsrfToken());

                        procRequest.body(Helper.buildGson().toJson(request));

                        // This request carries the session's cookies instead of calling
                        // applyHeaders. Those cookies include APPBASESESSIONID when it was known.
                        if(sessions.get(taskItem.getInstance()).getCookies() != null && !sessions.get(taskItem.getInstance()).getCookies().isEmpty()) {
                            procRequest.cookies(sessions.get(taskItem.getInstance()).getCookies().toArray(new Cookie[sessions.get(taskItem.getInstance()).getCookies().size()]));
                        }

                        HttpResponse response = procRequest.send();

                        log.info("Running job... PROCESS RESPONSE CODE: " + response.statusCode());
                        response.close();

                    }else{

                        log.error("UNABLE TO GET SECURITY TOKEN. NO JOB DONE.");

                    }

                    log.info("Running job... Processing Process DONE");

                }

            }

            // Every instance that logged in successfully is logged out. This is reached only when
            // no earlier step threw or returned.
            for (String instance : authorizedInstances) {

                HttpUrl logoutPath = HttpUrl.parse(baseURL + "/api/sessions/" + instance + "/logout");
                log.debug("Logout path: " + logoutPath);

                HttpRequest  logoutRequest = HttpRequest.get(logoutPath.toString());
                applyHeaders(logoutRequest);
                HttpResponse  logoutResponse = logoutRequest.send();
                Response wrappedResponse = new Response(logoutRequest, logoutResponse);

                if(wrappedResponse.isSuccessful()){
                    log.debug("Successfully Logout Task Scheduler Threads");
                }else{
                    log.error("Unable to logout instance..." + instance);
                    log.error("RESPONSE: " + wrappedResponse.body().string());
                }

            }

            log.info("Running job... [" + jobConfig.getName() + "] DONE");

        }catch (Exception e){
            log.error("Unable to execute print job: " + jobConfig.getName(), e);
        }

    }

    /**
     * Makes up to 3 retry passes while requests remain and at least one worker slot exists. Each
     * pass replaces every slot with a fresh worker and waits for all of them. Requests still
     * queued afterwards are logged and a PrintException is thrown. With a worker limit of 0 no
     * worker ever started, so any queued request makes it throw at once.
     */
    private void retriggerFailedPrints(){

        try {

            int requestCount = 0;

            // Each pass ends with every worker joined, so the queue is checked only after all of
            // them have ended.
            while(requestCount < 3 && !taskItems.isEmpty() && !pdfRequestThreads.isEmpty()){

                requestCount++;
                log.warn("Running job... Processing Reports - ReTriggeringPrint - RequestCount: " + requestCount);

                for(int t = 0; t < pdfRequestThreads.size(); t++){
                    // A finished thread cannot be started again, so a fresh one takes its place
                    Thread thread = new Thread(this);
                    pdfRequestThreads.set(t, thread);
                    thread.start();
                }

                for(Thread thread: pdfRequestThreads){
                    thread.join();
                }

                log.warn("Running job... Processing Reports - ReTriggeringPrint - RequestCount: " + requestCount + " ...DONE.");

            }

            if(taskItems.size() > 0){

                log.error("Running job... Processing Reports - PrintPDFJobPending. Requests Still In Queue:");

                for(GeneratePDFRequest request : taskItems){
                    log.error("Running job... Processing Reports - PrintPDFJobPending: " + request);
                }

                // Through sneakyThrow this reaches execute's catch, which stops the rest of the
                // job.
                throw new PrintException("Unable to print all requests on queue!");

            }

        }catch (Throwable throwable){
            throw sneakyThrow(throwable);
        }

    }

    /**
     * Worker loop: it takes requests from the shared queue until the queue is empty. Printer
     * version "1" uses PdfPrinter; any other value uses ChromiumPrinter.
     */
    @Override
    public void run() {

        log.debug("[PDF Thread Started... Current Count is " + currentThreadCount + "]");

        boolean useAdvanceChromiumPrinter = true;
        PdfPrinter printer = null;
        // Read once per worker; it is the number of Chromium attempts per request.
        int printingAttemptsCount = AppSetting.open(servletContext).getTaskPrintPdfRetry();

        // Printer version "1" selects the legacy printer engine instead of Chromium
        if(StringUtils.equals(AppSetting.open(servletContext).getPrinterVersion(), "1")){

            useAdvanceChromiumPrinter = false;
            printer = new PdfPrinter(servletContext);

            log.debug("Using the First Printer Engine..");

        }

        GeneratePDFRequest currentTaskFromThread = null;

        // The loop ends on the first null from the queue, even if another thread adds a request
        // right afterwards.
        do{

            currentTaskFromThread = extractTaskFromList();

            log.debug("Request to Generate PDF retrieved: " + currentTaskFromThread);

            if(currentTaskFromThread != null){

                try {

                    if(useAdvanceChromiumPrinter) {

                        ChromiumPrinter chromiumPrinter = null;
                        ChromiumPrintConfiguration chromiumPrintConfiguration = new ChromiumPrintConfiguration();
                        // Host, output settings and session are taken per request. The protocol
                        // and session id come from the fields execute set before this worker
                        // started.
                        chromiumPrintConfiguration.Domain = currentTaskFromThread.getHost();
                        chromiumPrintConfiguration.Protocol = this.appBaseUrl.getProtocol();
                        chromiumPrintConfiguration.SessionID = this.sessionId;
                        chromiumPrintConfiguration.OutputPath = currentTaskFromThread.getOutputPath();
                        chromiumPrintConfiguration.PageOrientation = currentTaskFromThread.getOrientation().name();
                        chromiumPrintConfiguration.PageSize = currentTaskFromThread.getPageSize().name();
                        chromiumPrintConfiguration.OutputType = currentTaskFromThread.getOutputType();

                        int failCounter = 0;
                        boolean pdfGenerated = false;

                        // The do-while makes at least one attempt. With the retry setting 3 the
                        // attempts run at counts 0, 1 and 2; with 0 there is still exactly one.
                        // Each attempt creates a new ChromiumPrinter, and the four listed
                        // exception types are logged and retried.
                        do {
                            try {
                                chromiumPrinter = ChromiumPrinter.create(this.servletContext, chromiumPrintConfiguration);
                                pdfGenerated = chromiumPrinter.printPage(currentTaskFromThread.getUrl());
                                if (pdfGenerated) {
                                    log.debug("PDF Generated Successfully: " + chromiumPrintConfiguration);
                                    break;
                                } else {
                                    log.warn("PDF Was Not Generated. Will Retry Again.");
                                }

                            }catch (PrintException printException){
                                log.error("GeneratePDFError.PrinterException: " + printException, printException.fillInStackTrace());
                            } catch (URISyntaxException uriSyntaxException) {
                                log.error("GeneratePDFError.URISyntaxException: " + uriSyntaxException, uriSyntaxException.fillInStackTrace());
                            } catch (InterruptedException interruptedException) {
                                log.error("GeneratePDFError.InterruptedException: " + interruptedException, interruptedException.fillInStackTrace());
                            } catch (ExecutionException executionException) {
                                log.error("GeneratePDFError.ExecutionException: " + executionException, executionException.fillInStackTrace());
                            }


                        } while (++failCounter < printingAttemptsCount);

                        // A request still unprinted after all attempts goes back on the queue.
                        if (!pdfGenerated) {
                            // Back on the queue for the retry passes that follow, and this thread stops
                            taskItems.add(currentTaskFromThread);
                            // Returning ends this worker even if the queue holds more requests.
                            // Other workers or the retry passes serve them.
                            return;
                        }

                    }else {

                        // The finally block clears printer after every request, so a new
                        // PdfPrinter is created for each request after the first.
                        if (printer == null) {
                            printer = new PdfPrinter(servletContext);
                        }
                        printer.print(currentTaskFromThread.getUrl(), currentTaskFromThread.getOutputPath(), currentTaskFromThread.getHost(), this.sessionId, currentTaskFromThread.getOrientation(),
                          currentTaskFromThread.getPageSize());

                    }

                } catch (PrintException printException) {

                    // A failed legacy print is logged and not put back on the queue, so the retry
                    // passes never see it.
                    log.error(printException, printException.fillInStackTrace());
                    printer = null;

                } catch (DpiAwarenessException dea){

                    log.error(dea, dea.fillInStackTrace());
                    printer = null;

                } finally {

                    printer = null;

                }

            }else{
                log.debug("No more PDF Request in the Queue.");
            }

        }while(currentTaskFromThread != null);

    }

    // Rethrows any throwable without having to declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // Type erasure removes the cast to T, so the original throwable is rethrown unchanged. The
        // RuntimeException return type lets callers write "throw sneakyThrow(t)" to end the
        // method.
        throw (T) throwable;
    }
}
