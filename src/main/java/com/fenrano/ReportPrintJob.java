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

public class ReportPrintJob implements Runnable, Job {

    private final static Logger log = LogManager.getLogger("TaskRunJob");

    private String sessionId = null;
    private ServletContext servletContext;
    private AppBaseUrl appBaseUrl;
    private List<GeneratePDFRequest> taskItems = Collections.synchronizedList(new ArrayList<>());
    private List<Thread> pdfRequestThreads = new ArrayList<>();
    private int currentThreadCount = 0;
    private Map<String, String> patternCache;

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

        log.debug(new StringBuilder("Searching [").append(searchTerm).append("] from [").append(content).append("]").toString());
        String finalPattern = "";
        String key = null;

        if(patternCache == null) {
            patternCache = new HashMap<>();
        }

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

            key = new StringBuilder("\\{\\{").append(finalPattern).append("\\}\\}").toString();
            patternCache.put(searchTerm, key);
        }else{
            key  = patternCache.get(searchTerm);
        }

        String finalTestString = content.replaceAll(key, Matcher.quoteReplacement(replacement));

        log.debug(new StringBuilder("Final Form [").append(finalTestString).append("]").toString());

        return finalTestString;

    }

    private String getOutputPath(TaskReportExecutable taskItem, TaskReportAttachment attachment, String attachmentName){

        try {

            String outputPath = null;

            log.debug(new StringBuilder("Retrieving Output Path for ").append(attachmentName).toString());

            if(taskItem.getEmail().getReportAction() == 2){

                log.debug(new StringBuilder("Print Output [").append(attachmentName).append("] will be saved to disk.").toString());

                String relativeFileFolder = "";

                if(StringUtils.isNotEmpty(taskItem.getEmail().getOutputRelativeDir())){
                    relativeFileFolder = taskItem.getEmail().getOutputRelativeDir().trim();
                }

                if(taskItem.getEmail().isAppendTimestamp()){

                    String timeStamp = null;
                    if(StringUtils.isNotEmpty(taskItem.getEmail().getAppendedTimeFormat())){
                        timeStamp = DateFormatUtils.format(Calendar.getInstance(), taskItem.getEmail().getAppendedTimeFormat());
                    }else{
                        timeStamp = DateFormatUtils.format(Calendar.getInstance(), "yyyyMMdd");
                    }

                    log.debug(new StringBuilder("Print Output Appending Timestamp [").append(timeStamp).append("]").toString());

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
                log.debug(new StringBuilder("Print Output [").append(attachmentName).append("] will temporarily be saved as - ").append(outputPath).toString());
            }

            outputPath += "."+attachment.getOutputType();

            File finalFile = new File(outputPath);
            File rootDir = new File(servletContext.getRealPath("WEB-INF/" + MdxQueries.printName));

            if(!CanvasSecurityUtils.isAllowedUrl(servletContext, rootDir.getCanonicalPath(), finalFile.getCanonicalPath(), true)){
                log.error(new StringBuilder(MdxQueries.errorPrefix).append(": ").append(rootDir.getCanonicalPath()).toString());
                throw new Exception(new StringBuilder(MdxQueries.errorPrefix).append(": ").append(rootDir.getCanonicalPath()).toString());
            }

            log.debug(new StringBuilder("Print Output [").append(attachmentName).append("] final path - ").append(outputPath).toString());

            return outputPath;

        }catch (Throwable throwable){
            throw sneakyThrow(throwable);
        }

    }

    private void applyHeaders(HttpRequest request){

        if(StringUtils.isNotEmpty(sessionId)) {
            request.cookies(new Cookie("APPBASESESSIONID", sessionId));
        }

        // A default port is given as empty and left out, as in the browser's address
        String port = StringUtils.isEmpty(appBaseUrl.getPort()) ? "" : ":" + appBaseUrl.getPort();
        request.header(MdxQueries.hostHeader, new StringBuilder(String.valueOf(appBaseUrl.getHost())).append(port).toString());
        request.header(MdxQueries.originHeader, new StringBuilder(String.valueOf(appBaseUrl.getProtocol())).append("://").append(appBaseUrl.getHost()).
          append(port).toString());
        request.header(MdxQueries.refererHeader,  new StringBuilder(String.valueOf(appBaseUrl.getProtocol())).append("://").append(appBaseUrl.getHost()).
          append(port).append(servletContext.getContextPath()).append("/").toString());

    }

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

        A.clear();
        A.addAll(newParameters);

        return A;

    }

    private static boolean hasProperCustomSchedule2(TaskRunConfig runConfig, String cron){

        log.debug(new StringBuilder("Checking if current job running has custom cron: ").append(cron).toString());

        if (cron == null || cron.length() <= 0 || runConfig == null || runConfig.getTriggers() == null || runConfig.getTriggers().size() <= 0) {
            log.debug(new StringBuilder("Checking if current job running has custom cron: ").append(cron).append(", FALSE").toString());
            return false;
        }

        for(Trigger trigger : runConfig.getTriggers()){

            if(trigger.getCron().equalsIgnoreCase(cron)){

                if(!trigger.getCron().equalsIgnoreCase(trigger.getProperCron())){
                    log.debug(new StringBuilder("Checking if current job running has custom cron: ").append(cron).append(", TRUE").toString());
                    return true;
                }

                break;

            }

        }

        log.debug(new StringBuilder("Checking if current job running has custom cron: ").append(cron).append(", FALSE").toString());

        return false;

    }

    private static Trigger getCurrentTrigger(TaskRunConfig runConfig, String cron){

        log.debug(new StringBuilder("Retrieving current trigger for: ").append(cron).toString());

        Trigger currentTriggerFound = null;

        if (cron == null || cron.length() <= 0 || runConfig == null || runConfig.getTriggers() == null || runConfig.getTriggers().size() <= 0) {
            return currentTriggerFound;
        }

        for(Trigger trigger : runConfig.getTriggers()){

            if(trigger.getCron().equalsIgnoreCase(cron)){

                currentTriggerFound = trigger;
                log.debug(new StringBuilder("Retrieving current trigger for: ").append(cron).append(" FOUND - currentTriggerFound: ").append(currentTriggerFound).toString());
                break;

            }

        }

        return currentTriggerFound;

    }

    private void fetchOpenSession(Map<String, TaskSession> sessions, String instanceName, String baseURL){

        if(sessions.get(instanceName) == null) {
            HttpUrl path = HttpUrl.parse(new StringBuilder(baseURL).append("/api/sec?instance=").append(instanceName).toString());
            HttpRequest  request = HttpRequest.get(path.toString()
            ).header(MdxQueries.csrfTokenHeader, "Fetch");
            applyHeaders(request);
            HttpResponse  response = request.send();
            Response wrappedResponse = new Response(request, response);

            if(!wrappedResponse.isSuccessful()){
                return;
            }

            String csrfToken = response.header(MdxQueries.csrfTokenHeader);
            TaskSession session = new TaskSession();
            session.setCsrfToken(csrfToken);

            if(session.getCookies() == null){
                session.setCookies(new ArrayList<>());
            }

            for(Cookie ck : response.cookies()){

                if(!session.getCookies().contains(ck)){
                    log.debug(new StringBuilder("cookie-added: ").append(ck).toString());
                    session.getCookies().add(ck);
                }

            }

            if(StringUtils.isNotEmpty(sessionId)){
                session.getCookies().add(new Cookie("APPBASESESSIONID", sessionId));
            }

            sessions.put(instanceName, session);

        }else{
            log.debug("Session already in place.");
        }

    }

    private void sendEmails(List<EmailItem> itemsToSend, String baseURL){

        HttpUrl path = HttpUrl.parse(new StringBuilder(baseURL).append("/api/email/batch?threads=").append(pdfRequestThreads.size()).toString());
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

        log.info(new StringBuilder("Sending Email Response Code: ").append(wrappedResponse.code()).toString());
        log.debug(new StringBuilder("Sending Email Response Body: ").append(wrappedResponse.body().string()).toString());

        if(!wrappedResponse.isSuccessful()){
            log.error("Sending Email(ERROR) THERE WAS AN ISSUE SENDING THE EMAIL");
            log.error(new StringBuilder("RESPONSE: ").append(wrappedResponse.body().string()).toString());
        }

        for(EmailItem emailItem : itemsArray){

            if(emailItem.getAttachments() != null){
                for(EmailAttachment attachment : emailItem.getAttachments()){
                    File fileToDelete = new File(attachment.getPath());
                    if(fileToDelete.exists()){
                        fileToDelete.delete();
                        log.debug(new StringBuilder("Sending Email - deleted - ").append(attachment.getPath()).toString());
                    }

                }
            }

        }

    }

    @SneakyThrows
    private List<String> getMDXValues(TaskReportBurstMDXHoldable item, String baseURL){

        List<String> burstValues = new ArrayList<>();
        HttpUrl path = HttpUrl.parse(new StringBuilder(baseURL).append("/api/dimensions/").append(item.getInstance()).append("/")
          .append(item.getDimension()).append("/mdx").toString());
        log.debug(new StringBuilder("Retrieval of MDX Elements Path: ").append(path).toString());

        HttpRequest  request = HttpRequest.post(path.toString());
        applyHeaders(request);

        ElementRequest elementRequest = new ElementRequest(String.valueOf(Math.random()), item.getInstance(), item.getDimension());
        elementRequest.setMdx(item.getMdx());

        log.info("Retrieving MDX Elements...");

        request.body(Helper.buildGson().toJson(elementRequest));
        HttpResponse  response = request.send();
        Response wrappedResponse = new Response(request, response);

        log.info(new StringBuilder("Retrieval of MDX Elements Response Code: ").append(wrappedResponse.code()).toString());
        log.debug(new StringBuilder("Retrieval of MDX Elements Response Body: ").append(wrappedResponse.body().string()).toString());

        if(wrappedResponse.isSuccessful()){

            final byte[] responseBody = wrappedResponse.body().bytes();;
            Element[] elements = (Element[]) Helper.toJson(responseBody, Element[].class);

            if(elements != null && elements.length > 0){

                for(Element element : elements){
                    burstValues.add(element.getName());
                }

            }

        }else{
            log.error("Retrieval of MDX Elements (ERROR) UNABLE TO GET ELEMENT DATA");
            log.error(new StringBuilder("RESPONSE: ").append(wrappedResponse.body().string()).toString());
        }

        log.debug(new StringBuilder("Retrieval of MDX Elements: ").append(burstValues).toString());

        return burstValues;

    }

    @SneakyThrows
    private List<String> getSubsetValues(TaskReportBurstSubsetHoldable item, String baseURL){

        List<String> burstValues = new ArrayList<>();
        HttpUrl path = HttpUrl.parse(new StringBuilder(baseURL).append("/api/dimensions/").append(item.getInstance()).append("/")
          .append(item.getDimension()).append("/").append(item.getSubset()).toString());
        log.debug(new StringBuilder("Retrieval of Subset Elements Path: ").append(path).toString());

        log.info("Retrieving Subset Elements...");

        HttpRequest request = HttpRequest.get(path.toString());
        applyHeaders(request);
        HttpResponse response = request.send();
        Response wrappedResponse = new Response(request, response);

        log.info(new StringBuilder("Retrieval of Subset Elements Response Code: ").append(wrappedResponse.code()).toString());
        log.debug(new StringBuilder("Retrieval of Subset Elements Response Body: ").append(wrappedResponse.body().string()).toString());

        if(wrappedResponse.isSuccessful()){

            final byte[] responseBody = wrappedResponse.body().bytes();;
            Element[] elements = (Element[]) Helper.toJson(responseBody, Element[].class);

            if(elements != null && elements.length > 0){

                for(Element element : elements){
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
            log.error(new StringBuilder("RESPONSE: ").append(wrappedResponse.body().string()).toString());
        }

        log.debug(new StringBuilder("Retrieval of Subset Elements: ").append(burstValues).toString());

        return burstValues;

    }

    @SneakyThrows
    private List<List<KeyValuePair>> getViewValues(TaskReportBurstViewHoldable item, String baseURL){

        List<List<KeyValuePair>> burstValues = new ArrayList<>();

        HttpUrl path = HttpUrl.parse(new StringBuilder(baseURL).append("/api/cubes/").append(item.getInstance()).append("/")
          .append(item.getCube()).append("/").append(item.getView()).append("/execute").toString());
        log.debug(new StringBuilder("Cube View Element Retrieval Path: ").append(path).toString());

        log.info("Retrieving Cube View Elements...");
        HttpRequest request = HttpRequest.get(path.toString());
        applyHeaders(request);
        HttpResponse  response = request.send();
        Response wrappedResponse = new Response(request, response);

        log.info(new StringBuilder("Cube View Element Retrieval Response Code: ").append(wrappedResponse.code()).toString());
        log.debug(new StringBuilder("Cube View Element Retrieval Response Body: ").append(wrappedResponse.body().string()).toString());

        if(wrappedResponse.isSuccessful()){

            MdxResponseOData data = (MdxResponseOData) Helper.toJson(wrappedResponse.body().bytes(), MdxResponseOData.class);
            String cubeViewUrl = new StringBuilder(baseURL).append("/api/cubes/").append(item.getInstance()).append("/")
              .append(item.getCube()).append("/").append(item.getView()).toString();
            String expandedValues = "?$expand=tm1.NativeView/Rows/Subset($select=Alias,UniqueName,Elements;$expand=Elements($select=Name,Attributes))";
            path = HttpUrl.parse(new StringBuilder(cubeViewUrl).append(expandedValues).toString());

            request = HttpRequest.get(path.toString());
            applyHeaders(request);
            response = request.send();
            wrappedResponse = new Response(request, response);

            if(wrappedResponse.isSuccessful()){

                ViewElementsOData subsetDetails = (ViewElementsOData) Helper.toJson(wrappedResponse.body().bytes(), ViewElementsOData.class);

                if(data.getAxes().length > 1 && data.getAxes()[1].getTuples().length > 0){

                    for(int x=0; x < data.getAxes()[1].getTuples().length; x++){

                        Tuple tuple = data.getAxes()[1].getTuples()[x];
                        List<KeyValuePair> results = new ArrayList<>();

                        for(int y = 0; y < tuple.getMembers().size(); y++){

                            Member member = tuple.getMembers().get(y);
                            KeyValuePair pair = new KeyValuePair(data.getAxes()[1].getHierarchies()[y].getName().toLowerCase(), resolveAlias(subsetDetails, y, member.getName()));
                            results.add(pair);

                        }

                        burstValues.add(results);

                    }

                }

            }

        }else{
            log.error("Cube View Element Retrieval (ERROR) UNABLE TO GET ELEMENT DATA");
            log.error(new StringBuilder("RESPONSE: ").append(wrappedResponse.body().string()).toString());
        }

        log.debug(new StringBuilder("CubeViewMap: ").append(burstValues).toString());

        return burstValues;

    }

    private static List<List<KeyValuePair>> getRemoteCsvValues(TaskReportBurstCSVRemoteHoldable item, Map<String, TaskSession> sessions, String baseURL){

        try {

            List<List<KeyValuePair>> finalBurstValues = new ArrayList<>();

            HttpUrl path = HttpUrl.parse(new StringBuilder(baseURL).append("/api/file/text?file=").append(item.getCsvPath()).append("&instance=").append(item.getInstance()).toString());
            log.debug(new StringBuilder("Path: ").append(path).toString());

            log.info(new StringBuilder("Retrieving File Contents... ").append(item.getCsvPath()).toString());
            HttpRequest request = HttpRequest.get(path.toString());
            request.cookies(sessions.get(item.getInstance()).getCookies().toArray(new Cookie[sessions.get(item.getInstance()).getCookies().size()]));
            HttpResponse  response = request.send();
            Response wrappedResponse = new Response(request, response);

            log.info(new StringBuilder("Text File Retrieval Response Code: ").append(wrappedResponse.code()).toString());
            log.debug(new StringBuilder("Text File Retrieval Response Body: ").append(wrappedResponse.body().string()).toString());

            if(wrappedResponse.isSuccessful() && StringUtils.isNotEmpty(wrappedResponse.body().string())){

                BufferedReader reader = new BufferedReader(new StringReader(wrappedResponse.body().string()));
                String line;
                int currentIndex = 0;
                String[] headers = null;

                while ((line = reader.readLine()) != null) {

                    if (StringUtils.isNotEmpty(line)) {

                        if(currentIndex == 0){
                            headers = CanvasSecurityUtils.parseElements(line);
                        }else{

                            String[] results = CanvasSecurityUtils.parseElements(line);
                            List<KeyValuePair> finalResults = new ArrayList<>();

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
                log.error(new StringBuilder("RESPONSE: ").append(wrappedResponse.body().string()).toString());
            }

            log.debug(new StringBuilder("Text File Retrieval: ").append(finalBurstValues).toString());

            return finalBurstValues;

        }catch (Throwable throwable){
            throw sneakyThrow(throwable);
        }

    }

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

                    break;

                }

            }

        }

        log.debug(new StringBuilder("Alias found for [").append(memberName).append("] is [").append(finalMember).append("]").toString());

        return finalMember;

    }

    @Override
    public void execute(JobExecutionContext context) {

        JobDataMap dataMap = context.getJobDetail().getJobDataMap();
        ServletContext servletContext = (ServletContext) dataMap.get("context");
        TaskRunConfig jobConfig = (TaskRunConfig) dataMap.get("job");
        this.servletContext = servletContext;

        log.info(new StringBuilder("Running job... [").append(jobConfig.getName()).append("]").toString());

        Map<String, TaskSession> sessions = new HashMap<>();
        String baseURL = null;

        String currentCronPattern = null;

        currentCronPattern = (String) context.getTrigger().getJobDataMap().get("cron");

        if(hasProperCustomSchedule2(jobConfig, currentCronPattern)){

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
                log.info(new StringBuilder("Running job... Rerun... ").append(currentTrigger.getDescription()).toString());
                JobDetail job = JobBuilder.newJob(ReportPrintJob.class
                ).withIdentity(jobConfig.getId() + "--" + currentTrigger.getId() + "--" + Math.random()).usingJobData(dataMap).build();

                TriggerBuilder builder = TriggerBuilder.newTrigger().
                  withSchedule(SimpleScheduleBuilder.simpleSchedule()
                  );

                Date calculatedRunDate = WorkingDayUtils.addWorkingDays(Calendar.getInstance(), currentTrigger.getCustomCronTargetWorkdayCount());
                log.debug(new StringBuilder("Calculated Next Firing Date: ").append(calculatedRunDate).toString());

                builder = builder.startAt(calculatedRunDate);
                org.quartz.Trigger trigger = builder.forJob(job).build();

                try {
                    context.getScheduler().scheduleJob(job, trigger);
                    log.info(new StringBuilder("Job [").append(jobConfig.getName()).append("] has been succesfully re-scheduled to run on ").append(trigger.getNextFireTime()).toString());
                } catch (SchedulerException sE) {
                    log.error("Unable to reschedule custom job", sE.fillInStackTrace());
                }

                return;

            }

        }

        try{

            if(jobConfig.getTasks() == null || jobConfig.getTasks().isEmpty()){
                log.info(new StringBuilder("Running job... [").append(jobConfig.getName()).append("] DONE").toString());
                return;
            }

            baseURL = new StringBuilder(String.valueOf(jobConfig.getAppBaseUrl().getProtocol())).append("://").append(jobConfig.getAppBaseUrl().getHost()).
              append(StringUtils.isEmpty(jobConfig.getAppBaseUrl().getPort()) ? "" : ":" + jobConfig.getAppBaseUrl().getPort()).append(servletContext.getContextPath()).toString();

            log.info(new StringBuilder("Reference base path of requests: ").append(baseURL).toString());

            appBaseUrl = jobConfig.getAppBaseUrl();

            List<String> authorizedInstances = new ArrayList<>();

            if(jobConfig.getCredentials() != null && !jobConfig.getCredentials().isEmpty()){

                sessionId = null;

                for (Credential credential : jobConfig.getCredentials()) {

                    if (!authorizedInstances.contains(credential.getInstance())) {

                        HttpUrl inits = HttpUrl.parse(new StringBuilder(baseURL).append("/api/instances/").append(credential.getInstance()).toString());
                        log.debug(new StringBuilder("Init of credentials to use, path: ").append(inits).toString());

                        HttpRequest initRequest = HttpRequest.get(inits.toString()
                        ).header(new StringBuilder("Authorization--").append(credential.getInstance()).toString(), credential.getEncryptedCredential());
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
                            log.error(new StringBuilder("RESPONSE: ").append(responseWrapper.body().string()).toString());
                            return;
                        }

                    } else {
                        log.warn(new StringBuilder("Credentials for instance [").append(credential.getInstance()).append("] has already been added. ")
                          .append("Duplicates found.").toString());
                    }

                }

            }

            for(TaskItem taskItem: jobConfig.getTasks()){


                if(!taskItem.isActive()){
                    log.info(new StringBuilder("Task [").append(taskItem.getType()).append(":").append(taskItem.getName()).append("] is NOT ACTIVE. Skipping task....").toString());
                    continue;
                }

                taskItem.setThreadCount(AppSetting.open(servletContext).getPrinterInstanceCountLimit());

                if(taskItem.getType().equals("report")){ //Report

                    log.info(new StringBuilder("Running job... Processing Report [").append(taskItem.getName()).append("]").toString());

                    TaskReportExecutable taskReport = taskItem;
                    boolean needsMultiEmail = taskItem.getEmail().isBurstSend();

                    if(servletContext.getAttribute(MdxQueries.printingSessionMessage) == null) {
                        servletContext.setAttribute(MdxQueries.printingSessionMessage, new ArrayList<>());
                    }

                    List<String> printingSessionMessage = (List<String> ) servletContext.getAttribute(MdxQueries.printingSessionMessage);
                    printingSessionMessage.add(sessionId);

                    log.debug(new StringBuilder("Running job... Processing Report [").append(taskItem.getName()).append("] SessionID Added: ").append(sessionId).toString());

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

                    if(!needsMultiEmail){
                        emailToSend.add(email);
                    }

                    Pattern placeholderPattern = Pattern.compile("\\{\\{.+?\\}\\}");
                    List<TaskUrl> taskUrls = new ArrayList<>();

                    if (taskReport.getAttachments() != null && taskReport.getAttachments().size() > 0) {

                        String formattedItemURL = null;
                        TaskUrl taskURL = null;

                        for (TaskReportAttachment reportAttachment : taskReport.getAttachments()) {

                            taskURL = new TaskUrl(reportAttachment.getFormattedUrl(baseURL));

                            if (!CanvasSecurityUtils.isAllowedUrl(servletContext, baseURL, taskURL.getUrlBase())) {
                                formattedItemURL = new StringBuilder("Target URL [").append(taskURL.getUrlBase()).append("] is on a different domain than this ")
                                  .append("application [").append(baseURL).append("] and is NOT ALLOWED.").toString();
                                log.error(formattedItemURL);
                                throw new PrintException(formattedItemURL);
                            }

                            if (reportAttachment.getFormattedUrl(baseURL).contains("{{") && reportAttachment.getFormattedUrl(baseURL).contains("}}")) {
                                taskURL.setParameterized(true);
                            }

                            Matcher matcher = placeholderPattern.matcher(reportAttachment.getFormattedUrl(baseURL));
                            int limit = 20;
                            int currentIndex = 0;
                            String placeholderFound = null;

                            while (matcher.find() && currentIndex < limit) {

                                placeholderFound = matcher.group(0);
                                log.debug(new StringBuilder("Placeholder Match Found: ").append(placeholderFound).toString());
                                taskURL.getPlaceholders().add(placeholderFound.substring(2, placeholderFound.length() - 2).toLowerCase());
                                currentIndex++;
                            }

                            log.debug(new StringBuilder("taskUrl processed: ").append(taskURL).toString());

                            taskUrls.add(taskURL);

                        }

                    }

                    List<List<KeyValuePair>> cubeViewItemsFound = null;
                    List<List<KeyValuePair>> csvItemsFound = null;
                    List<List<KeyValuePair>> csvRemoteItemsFound = null;

                    List<List<KeyValuePair>> placeholders = null;

                    if (taskReport.getBurstTypes() != null && !taskReport.getBurstTypes().isEmpty()) {

                        Map<String, List<String>> burstItems = new HashMap<>();

                        for (TaskReportBurstItem typeToBurst : taskReport.getBurstTypes()) {

                            if (typeToBurst.getType().equalsIgnoreCase("subset")) {  // Subsets will be added to the job

                                log.debug(new StringBuilder("item-subset: ").append(typeToBurst).toString());
                                List<String> itemsFromURL = getSubsetValues((TaskReportBurstSubsetHoldable) typeToBurst, baseURL);
                                burstItems.put(typeToBurst.getPlaceholder().trim().toLowerCase(), itemsFromURL);

                            } else if (typeToBurst.getType().equalsIgnoreCase("mdx")) {  // MDX results will be added to the job

                                log.debug(new StringBuilder("item-mdx: ").append(typeToBurst).toString());
                                List<String> itemsFromURL = getMDXValues((TaskReportBurstMDXHoldable) typeToBurst, baseURL);
                                burstItems.put(typeToBurst.getPlaceholder().trim().toLowerCase(), itemsFromURL);

                            } else if (typeToBurst.getType().equalsIgnoreCase("csv")) {

                                log.debug(new StringBuilder("item-csv: ").append(typeToBurst).toString());

                                if (typeToBurst.getCsvData().size() > 0) {

                                    csvItemsFound = new ArrayList<>();

                                    for (Map<String, String> csvItem : typeToBurst.getCsvData()) {

                                        log.debug(new StringBuilder("CSV-Line: ").append(csvItem).toString());

                                        if (!csvItem.isEmpty()) {

                                            List<KeyValuePair> parameterItems = new ArrayList<>();
                                            KeyValuePair kvp = null;
                                            String itemKey = null;

                                            for (String key : csvItem.keySet()) {

                                                itemKey = key;

                                                if (StringUtils.isNotEmpty(itemKey)) {

                                                    kvp = new KeyValuePair(itemKey.toLowerCase(), csvItem.get(key));
                                                    log.debug(new StringBuilder("CSV-RowData: ").append(kvp).toString());

                                                    parameterItems.add(kvp);

                                                }

                                            }

                                            csvItemsFound.add(parameterItems);

                                        }

                                    }

                                    log.debug(new StringBuilder("final CSV Values: ").append(csvItemsFound).toString());

                                }

                            } else if (typeToBurst.getType().equalsIgnoreCase("csvRemote")) {

                                log.debug(new StringBuilder("item-csvRemote: ").append(typeToBurst).toString());
                                fetchOpenSession(sessions, typeToBurst.getInstance(), baseURL);
                                csvRemoteItemsFound = getRemoteCsvValues(typeToBurst, sessions, baseURL);

                            } else if (typeToBurst.getType().equalsIgnoreCase("view")) {

                                log.debug(new StringBuilder("item-view: ").append(typeToBurst).toString());
                                cubeViewItemsFound = getViewValues((TaskReportBurstViewHoldable) typeToBurst, baseURL);

                            }

                        }

                        placeholders = new ArrayList<>();

                        for(String placeholder: burstItems.keySet()){

                            List<String> values = burstItems.get(placeholder);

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

                                for(KeyValuePair values2 : newValues){

                                    List<KeyValuePair> parametersToAdd = new ArrayList<>();
                                    parametersToAdd.add(values2);

                                    for(KeyValuePair valuesFromResults : boundedResults){
                                        parametersToAdd.add(valuesFromResults);
                                    }

                                    combinedValues.add(parametersToAdd);

                                }

                            }

                            placeholders.clear();
                            placeholders = combinedValues;

                        }

                        placeholders = crossProduct(placeholders, csvItemsFound);
                        placeholders = crossProduct(placeholders, cubeViewItemsFound);
                        placeholders = crossProduct(placeholders, csvRemoteItemsFound);

                    }

                    if (taskReport.getAttachments() != null && taskReport.getAttachments().size() > 0) {

                        String outputPath = null;
                        String copyOfBody = email.toString();

                        for (TaskReportAttachment attachment : taskReport.getAttachments()) {

                            for (TaskUrl taskUrl : taskUrls) {

                                if (attachment.getFormattedUrl(baseURL).equalsIgnoreCase(taskUrl.getUrlBase())) {

                                    if (taskUrl.isParameterized()) { //URL is parameterized

                                        for(List<KeyValuePair> placeholdersToUse : placeholders) {

                                            if(needsMultiEmail){
                                                copyOfBody = email.toString();
                                            }

                                            String finalUrl = taskUrl.getUrlBase();
                                            String finalAttachmentName = attachment.getName();

                                            for (KeyValuePair placeHolderFromAttachment : placeholdersToUse) {

                                                // SearchAndReplace URL and filename; in the URL the value is encoded.
                                                finalUrl = searchAndReplace(finalUrl, placeHolderFromAttachment.getKey(), Helper.encodeURL(placeHolderFromAttachment.getValue()));

                                                finalAttachmentName = searchAndReplace(finalAttachmentName, placeHolderFromAttachment.getKey(), placeHolderFromAttachment.getValue());

                                                if (needsMultiEmail) {
                                                    copyOfBody = searchAndReplace(copyOfBody, placeHolderFromAttachment.getKey(), placeHolderFromAttachment.getValue());
                                                }

                                            }

                                            log.debug(new StringBuilder("finalUrl: ").append(finalUrl).toString());
                                            log.debug(new StringBuilder("finalAttachmentName: ").append(finalAttachmentName).toString());

                                            HttpUrl url = HttpUrl.parse(finalUrl);
                                            String urlForPDFRequest = url.toString();

                                            log.debug("generating PDF...");
                                            outputPath = getOutputPath(taskReport, attachment, finalAttachmentName);
                                            log.debug(new StringBuilder("generating PDF... OutputPath: ").append(outputPath).toString());

                                            taskItems.add(new GeneratePDFRequest(jobConfig.getAppBaseUrl().getHost(), jobConfig.getCredentials(), urlForPDFRequest, outputPath, attachment.getOrientation(),
                                              attachment.getPageSize(), attachment.getOutputType()));

                                            log.debug(new StringBuilder("generating PDF... currentThreadCount: ").append(currentThreadCount).append(" vs taskItem.getThreadCount(): ").append(taskItem.getThreadCount()).toString());

                                            if (currentThreadCount < taskItem.getThreadCount()) {

                                                currentThreadCount++;
                                                Thread  requestThread = new Thread(this);
                                                pdfRequestThreads.add(requestThread);
                                                requestThread.start();

                                            }

                                            log.debug("generating PDF... DONE!");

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

                                        log.debug("generating PDF...");
                                        outputPath = getOutputPath(taskReport, attachment, attachment.getName());
                                        log.debug(new StringBuilder("generating PDF... OutputPath: ").append(outputPath).toString());
                                        taskItems.add(new GeneratePDFRequest(jobConfig.getAppBaseUrl().getHost(), jobConfig.getCredentials(), taskUrl.getUrlBase(), outputPath,
                                          attachment.getOrientation(), attachment.getPageSize(), attachment.getOutputType()));

                                        log.debug(new StringBuilder("generating PDF... currentThreadCount: ").append(currentThreadCount).append(" vs taskItem.getThreadCount(): ")
                                          .append(taskItem.getThreadCount()).toString());

                                        if (currentThreadCount < taskItem.getThreadCount()) {

                                            currentThreadCount++;
                                            Thread requestThread = new Thread(this);
                                            pdfRequestThreads.add(requestThread);
                                            requestThread.start();

                                        }

                                        log.debug("generating PDF... DONE!");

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

                    if(!needsMultiEmail && placeholders != null && placeholders.size() > 0 && emailToSend.size() == 1){

                        String copyOfBody = emailToSend.get(0).toString();

                        for(KeyValuePair placeHolderFromAttachment : placeholders.get(placeholders.size() - 1)){
                            copyOfBody = searchAndReplace(copyOfBody, placeHolderFromAttachment.getKey(), placeHolderFromAttachment.getValue());

                        }

                        EmailItem newFinalEmail = EmailHelper.recreateEmailItem(servletContext, emailToSend.get(0), new StringBuffer(copyOfBody));

                        emailToSend.clear();
                        emailToSend.add(newFinalEmail);

                    }

                    for(Thread thread: pdfRequestThreads){
                        thread.join();
                    }

                    log.info(new StringBuilder("Running job... Processing Reports - PDFQueueCount: ").append(taskItems.size()).append(", Threads: ").append(pdfRequestThreads.size()).toString());

                    retriggerFailedPrints();

                    log.info("Running job... Processing Reports - PrintPDFJobDone");

                    printingSessionMessage.remove(sessionId);
                    log.debug(new StringBuilder("Running job... Processing Report [").append(taskItem.getName()).append("] SessionID REMOVED: ").append(sessionId).toString());

                    if(log.isDebugEnabled()) {
                        log.debug(new StringBuilder("Running job... Processing Report [").append(taskItem.getName()).append("] CurrentSessionsPrinting: ")
                          .append(servletContext.getAttribute(MdxQueries.printingSessionMessage)).toString());
                    }

                    if (taskReport.getEmail().getReportAction() == 1) {

                        log.debug("Running job... Processing Reports - Sending Email..");
                        sendEmails(emailToSend, baseURL);

                    } else if (taskReport.getEmail().getReportAction() == 2) {

                        log.debug("Running job... Processing Reports - Saving To Disk..");

                    } else {
                        log.error(new StringBuilder("Running job... Processing Reports - Unknown Report Mode Detected: ").append(taskReport.getEmail().getReportAction()).append(". ")
                          .append("Supports 1 and 2 only.").toString());
                    }

                    currentThreadCount = 0;

                    log.info("Running job... Processing Reports - DONE");


                }else if(taskItem.getType().equals("action")){

                    log.info(new StringBuilder("Running job... Processing Action [").append(taskItem.getName()).append("]").toString());
                    TaskActionExecutable taskAction = taskItem;

                    log.info(new StringBuilder("Running job... Processing Action.. WAIT for ").append(taskAction.getValue().getAsInt()).append(" seconds...").toString());
                    Thread.sleep(1000 * taskAction.getValue().getAsInt());
                    log.info("Running job... Processing Action DONE");

                }else if(taskItem.getType().equals("chore")){

                    log.info(new StringBuilder("Running job... Processing Chore [").append(taskItem.getName()).append("]").toString());
                    TaskChoreExecutable taskChore = taskItem;

                    String restPathURL = new StringBuilder(baseURL).append("/api/chores/").append(taskChore.getInstance())
                      .append("/").append(taskChore.getChore().getName()).append("/execute").toString();

                    log.debug(new StringBuilder("Path: ").append(restPathURL).toString());

                    HttpUrl path = HttpUrl.parse(restPathURL);
                    HttpRequest request = HttpRequest.post(path.toString());
                    applyHeaders(request);
                    HttpResponse response = request.send();

                    log.info(new StringBuilder("Running job... CHORE RESPONSE CODE: ").append(response.statusCode()).toString());
                    response.close();

                    log.info("Running job... Processing Chore DONE");

                }else if(taskItem.getType().equals("process")){ //Process

                    log.info(new StringBuilder("Running job... Processing Process [").append(taskItem.getName()).append("]").toString());

                    fetchOpenSession(sessions, taskItem.getInstance(), baseURL);
                    TaskProcessExecutable taskProcess = null;

                    if(sessions.get(taskItem.getInstance()) != null) {
                        taskProcess = taskItem;

                        String processURL = new StringBuilder(baseURL).append("/api/processes").toString();
                        log.debug(new StringBuilder("Path: ").append(processURL).toString());

                        ProcessExecuteRequest request = new ProcessExecuteRequest();
                        request.setInstance(taskProcess.getInstance());
                        request.setProcessName(taskProcess.getName());
                        ProcessExecuteBody body = new ProcessExecuteBody();

                        if (taskProcess.getParameters() != null && !taskProcess.getParameters().isEmpty()) {

                            ProcessParameter[] params = new ProcessParameter[taskProcess.getParameters().size()];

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

                        if(sessions.get(taskItem.getInstance()).getCookies() != null && !sessions.get(taskItem.getInstance()).getCookies().isEmpty()) {
                            procRequest.cookies(sessions.get(taskItem.getInstance()).getCookies().toArray(new Cookie[sessions.get(taskItem.getInstance()).getCookies().size()]));
                        }

                        HttpResponse response = procRequest.send();

                        log.info(new StringBuilder("Running job... PROCESS RESPONSE CODE: ").append(response.statusCode()).toString());
                        response.close();

                    }else{

                        log.error("UNABLE TO GET SECURITY TOKEN. NO JOB DONE.");

                    }

                    log.info("Running job... Processing Process DONE");

                }

            }

            for (String instance : authorizedInstances) {

                HttpUrl logoutPath = HttpUrl.parse(new StringBuilder(baseURL).append("/api/sessions/").append(instance).append("/logout").toString());
                log.debug(new StringBuilder("Logout path: ").append(logoutPath).toString());

                HttpRequest  logoutRequest = HttpRequest.get(logoutPath.toString());
                applyHeaders(logoutRequest);
                HttpResponse  logoutResponse = logoutRequest.send();
                Response wrappedResponse = new Response(logoutRequest, logoutResponse);

                if(wrappedResponse.isSuccessful()){
                    log.debug("Successfully Logout Task Scheduler Threads");
                }else{
                    log.error(new StringBuilder("Unable to logout instance...").append(instance).toString());
                    log.error(new StringBuilder("RESPONSE: ").append(wrappedResponse.body().string()).toString());
                }

            }

            log.info(new StringBuilder("Running job... [").append(jobConfig.getName()).append("] DONE").toString());

        }catch (Exception e){
            log.error(new StringBuilder("Unable to execute print job: ").append(jobConfig.getName()).toString(), e);
        }

    }

    private void retriggerFailedPrints(){

        try {

            int requestCount = 0;

            while(requestCount < 3 && !taskItems.isEmpty() && !pdfRequestThreads.isEmpty()){

                requestCount++;
                log.warn(new StringBuilder("Running job... Processing Reports - ReTriggeringPrint - RequestCount: ").append(requestCount).toString());

                for(int t = 0; t < pdfRequestThreads.size(); t++){
                    // A finished thread cannot be started again, so a fresh one takes its place
                    Thread thread = new Thread(this);
                    pdfRequestThreads.set(t, thread);
                    thread.start();
                }

                for(Thread thread: pdfRequestThreads){
                    thread.join();
                }

                log.warn(new StringBuilder("Running job... Processing Reports - ReTriggeringPrint - RequestCount: ").append(requestCount).append(" ...DONE.").toString());

            }

            if(taskItems.size() > 0){

                log.error("Running job... Processing Reports - PrintPDFJobPending. Requests Still In Queue:");

                for(GeneratePDFRequest request : taskItems){
                    log.error(new StringBuilder("Running job... Processing Reports - PrintPDFJobPending: ").append(request).toString());
                }

                throw new PrintException("Unable to print all requests on queue!");

            }

        }catch (Throwable throwable){
            throw sneakyThrow(throwable);
        }

    }

    @Override
    public void run() {

        log.debug(new StringBuilder("[PDF Thread Started... Current Count is ").append(currentThreadCount).append("]").toString());

        boolean useAdvanceChromiumPrinter = true;
        PdfPrinter printer = null;
        int printingAttemptsCount = AppSetting.open(servletContext).getTaskPrintPdfRetry();

        // Printer version "1" selects the legacy printer engine instead of Chromium
        if(StringUtils.equals(AppSetting.open(servletContext).getPrinterVersion(), "1")){

            useAdvanceChromiumPrinter = false;
            printer = new PdfPrinter(servletContext);

            log.debug("Using the First Printer Engine..");

        }

        GeneratePDFRequest currentTaskFromThread = null;

        do{

            currentTaskFromThread = extractTaskFromList();

            log.debug(new StringBuilder("Request to Generate PDF retrieved: ").append(currentTaskFromThread).toString());

            if(currentTaskFromThread != null){

                try {

                    if(useAdvanceChromiumPrinter) {

                        ChromiumPrinter printerValue = null;
                        ChromiumPrintConfiguration chromiumPrintConfiguration = new ChromiumPrintConfiguration();
                        chromiumPrintConfiguration.Domain = currentTaskFromThread.getHost();
                        chromiumPrintConfiguration.Protocol = this.appBaseUrl.getProtocol();
                        chromiumPrintConfiguration.SessionID = this.sessionId;
                        chromiumPrintConfiguration.OutputPath = currentTaskFromThread.getOutputPath();
                        chromiumPrintConfiguration.PageOrientation = currentTaskFromThread.getOrientation().name();
                        chromiumPrintConfiguration.PageSize = currentTaskFromThread.getPageSize().name();
                        chromiumPrintConfiguration.OutputType = currentTaskFromThread.getOutputType();

                        int failCounter = 0;
                        boolean pdfGenerated = false;

                        do {
                            try {
                                printerValue = ChromiumPrinter.create(this.servletContext, chromiumPrintConfiguration);
                                pdfGenerated = printerValue.printPage(currentTaskFromThread.getUrl());
                                if (pdfGenerated) {
                                    log.debug(new StringBuilder("PDF Generated Successfully: ").append(chromiumPrintConfiguration).toString());
                                    break;
                                } else {
                                    log.warn("PDF Was Not Generated. Will Retry Again.");
                                }

                            }catch (PrintException printException){
                                log.error(new StringBuilder("GeneratePDFError.PrinterException: ").append(printException).toString(), printException.fillInStackTrace());
                            } catch (URISyntaxException uTtE) {
                                log.error(new StringBuilder("GeneratePDFError.URISyntaxException: ").append(uTtE).toString(), uTtE.fillInStackTrace());
                            } catch (InterruptedException iTtE) {
                                log.error(new StringBuilder("GeneratePDFError.InterruptedException: ").append(iTtE).toString(), iTtE.fillInStackTrace());
                            } catch (ExecutionException eExE) {
                                log.error(new StringBuilder("GeneratePDFError.ExecutionException: ").append(eExE).toString(), eExE.fillInStackTrace());
                            }


                        } while (++failCounter < printingAttemptsCount);

                        if (!pdfGenerated) {
                            // Back on the queue for the retry passes that follow, and this thread stops
                            taskItems.add(currentTaskFromThread);
                            return;
                        }

                    }else {

                        if (printer == null) {
                            printer = new PdfPrinter(servletContext);
                        }
                        printer.print(currentTaskFromThread.getUrl(), currentTaskFromThread.getOutputPath(), currentTaskFromThread.getHost(), this.sessionId, currentTaskFromThread.getOrientation(),
                          currentTaskFromThread.getPageSize());

                    }

                } catch (PrintException price) {

                    log.error(price, price.fillInStackTrace());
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
        throw (T) throwable;
    }
}
