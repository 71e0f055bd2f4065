/*
 * Prints a web page to a PDF, JPEG or PNG file by starting a headless Chromium process and driving
 * it over the DevTools protocol. create() reserves a port from a shared pool, starts the browser
 * through initChromiumWithPort() and startChrome(), and copies tuning values from the application
 * settings. printPage() gets the browser's websocket address over HTTP, opens a tab via
 * createPageEndpoint(), and sends numbered JSON commands through sendCommand(), which blocks on
 * each reply. The base64 result is decoded into the output path, and cleanup closes the browser,
 * releases the port and stops the executor.
 */
package com.fenrano;

import com.fenrano.rest.Helper;
import com.fenrano.rest.api.pojo.AppSetting;
import com.fenrano.rest.api.pojo.ChromiumBrowser;
import com.fenrano.rest.api.pojo.ChromiumMessage;
import com.fenrano.rest.api.pojo.ChromiumPage;
import com.fenrano.rest.api.pojo.ChromiumPrintConfiguration;
import com.fenrano.rest.api.pojo.ChromiumResponseResult;
import com.fenrano.rest.api.pojo.ChromiumResponseResultDetail;
import com.fenrano.scheduler.pojo.ChromiumWebSocketEndpoint;
import com.google.gson.Gson;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContext;

import jodd.http.HttpException;
import jodd.http.HttpRequest;
import jodd.http.HttpResponse;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Each instance drives one headless Chromium process on one debugging port. Instances come only
 * from create(), and printPage() is meant to be called once per instance: its finally block
 * closes the browser and frees the port.
 */
public final class ChromiumPrinter {
	private static final Logger logger = LogManager.getLogger("ChromiumPrinter");

	/**
	 * Runs the response tasks that sendCommand() submits; it is shut down at the end of
	 * printPage(), so an instance cannot send commands after one print.
	 */
	private ExecutorService executor = Executors.newFixedThreadPool(2);

	/**
	 * Ports of all live printers, shared across instances. Reads and writes happen under the class
	 * lock in create(), but printPage() removes entries under the instance lock only, so each
	 * change is made under the list's own lock as well.
	 */
	private static volatile List<Integer> usedPorts = Collections.synchronizedList(new ArrayList<Integer>());
	/**
	 * Handle to the launched Chromium; stays null when initChromiumWithPort() found the port busy
	 * or failed before launch, which is why cleanup checks it before isAlive().
	 */
	private Process printerProcess;
	/**
	 * Set by create() only after a successful start; printPage() tags its log lines with it and
	 * removes it from usedPorts during cleanup.
	 */
	private Integer port;
	private String baseUrl;
	private ChromiumPrintConfiguration printConfiguration;
	/**
	 * Id counter shared by every command this instance sends, including those from
	 * createPageEndpoint(), so each request in the session carries a distinct id.
	 */
	private int nextId = 0;
	/**
	 * Default poll budget handed to each ChromiumResponseTask; create() overwrites it and the
	 * other tuning fields below from the application settings.
	 */
	private int pollerIntervalMaxRetry = 600;
	private Integer pollerInterval;
	private Integer pauseBeforePrint = 200; // Default Sleep time BeforePrint (ms)
	private Integer pauseBeforeForceShutdown = 500; // Default Sleep time Before Shutting The Printer (ms)
	private Integer maxPageSizeInMB = 10; // in MB, default to 10MB
	private Integer browserHandleRetryWait = 1000; // in ms, default to 1000ms
	/**
	 * Text the Page.navigate reply must contain before navigation counts as done; it is passed as
	 * the expected response in place of result.
	 */
	private String keyword;

	public static String pdfExtension = "pdf";
	public static String jpegExtension = "jpeg";
	public static String pngExtension = "png";
	public static String pdfContentType = "application/pdf";
	public static String jpegContentType = "image/jpeg";
	public static String pngContentType = "image/png";
	
	private ChromiumPrinter() {
	}

	/**
	 * Waits up to about 30 seconds (10 checks, 3 s apart) for a free slot when maxPrinterInstance
	 * printers are already in use, then throws. Holding the class lock while sleeping blocks every
	 * other create() call for that time.
	 */
	@SneakyThrows
	public static synchronized ChromiumPrinter create(ServletContext context, ChromiumPrintConfiguration printConfiguration) {
		int maxPrinterInstance = AppSetting.open(context).getPrinterMaxInstance();
		// A missing scale is filled from the application default before the configuration is
		// stored, so the PDF branch of printPage() has a value to send.
		if (printConfiguration.PageScale==null) {
			printConfiguration.setScale(AppSetting.open(context).getPrinterScale());
		}

		// Example: with maxPrinterInstance 3 and three ports in usedPorts, this waits. A slot
		// frees only when some printPage() removes its port, which can happen meanwhile because
		// printPage() does not take the class lock.
		if (usedPorts.size() >= maxPrinterInstance) {
			logger.debug("SlotAndPortUnavailable... Going to wait until there is one...");
			int count = 0;
			while (count < 10) {
				Thread.sleep(3000);
				if (usedPorts.size() < maxPrinterInstance) {
					break;
				}
				logger.debug("SlotAndPortUnavailable... Going to check again...");
				count++;
			}
			if (usedPorts.size() >= maxPrinterInstance) {
				logger.error("NoSlotsAndPortsAvailable: " + usedPorts);
				throw new PrintException("Unable to allocate a printer for this job! There could be a long-running print job still running.");
			}
		}
			
		int startingPort = findFreePort(AppSetting.open(context).getPrinterStartingPort(), maxPrinterInstance);
		logger.debug("SlotAndPortFound: " + startingPort);

		ChromiumPrinter printer = new ChromiumPrinter();
		printer.printConfiguration = printConfiguration;
		
		printer.maxPageSizeInMB = AppSetting.open(context).getPrinterMaxPageSizeInMB();
		printer.pollerIntervalMaxRetry = AppSetting.open(context).getPrinterPollerIntervalMaxRetry();
		printer.pollerInterval = AppSetting.open(context).getPrinterPollerInterval();
		printer.pauseBeforePrint = AppSetting.open(context).getPrinterPauseBeforePrint();
		printer.pauseBeforeForceShutdown = AppSetting.open(context).getPrinterPauseBeforeForceShutdown();

		printer.keyword = AppSetting.open(context).getPrinterOnPageNavigationWaitForKeyword();
		printer.browserHandleRetryWait = AppSetting.open(context).getPrinterBrowserHandleRetryWait();

		// Each pass tries one port. A PrintException means something already answers there, so the
		// port is recorded in usedPorts to keep later searches off it and the next free port is
		// tried; a true or false result ends the loop.
		boolean result = false;
		for (int i = 1; i <= maxPrinterInstance; i++) {
			try {
				result = printer.initChromiumWithPort(context, String.valueOf(startingPort));
				logger.debug("[" + startingPort + "] Initializing with port [" + startingPort + "] has status as [" + result
						+ "]");
			} catch (PrintException ex) {
				logger.warn("[" + startingPort + "] Cannot initialize with port [" + startingPort + "] as it is still in use.");
				usedPorts.add(startingPort);
				startingPort = findFreePort(AppSetting.open(context).getPrinterStartingPort(), maxPrinterInstance);
				continue;
			}
			break;
		}
		
		// Only a started browser claims its port here; a false result adds nothing beyond the
		// ports marked busy in the loop.
		if(result) {
			printer.port=startingPort;
			usedPorts.add(startingPort);
			return printer;
		}

		throw new PrintException("Unable to start Printer! Check the logs.");
	}

	/**
	 * Returns the lowest port from startPort to startPort + maxPrinterInstance - 1 that is not in
	 * usedPorts, otherwise throws PrintException. Example: start 9222, max 3, used [9222] gives
	 * 9223; used [9222, 9223, 9224] throws.
	 */
	private static int findFreePort(int startPort, int maxPrinterInstance) throws PrintException {
		int portToUse = -1;

		if (usedPorts.size() < maxPrinterInstance) {
			for (int i = 0; i < maxPrinterInstance; i++) {
				if (!usedPorts.contains(startPort+i)) {
					portToUse = startPort+i;
					break;
				}
			}
		}
		
		if (portToUse == -1) {
			throw new PrintException("Ports are still maxed out! Used ports are: " + usedPorts);
		}

		return portToUse;
	}

	/**
	 * Sends a plain GET and returns the body, or null when the request throws HttpException;
	 * callers treat a null or empty body as no Chromium listening at that address.
	 */
	private String getResponse(String url) {
		logger.debug("[" + this.port + "] GetResponse URL: " + url);
		String result = null;
		HttpRequest request;
		HttpResponse response = null;
		try {
			request = HttpRequest.get(url);
			response = request.send();
			logger.debug("[" + this.port + "] GetResponse Status: " + response.statusCode());
			result = response.body();
		} catch (HttpException ex) {
			logger.debug(
					"[" + this.port + "] Chromium is not yet running..." + ex.getLocalizedMessage());
		} finally {
			if (response != null) {
				response.close();
			}
		}
		return result;
	}

	/**
	 * Launches chrome.exe from the given folder with remote debugging on the port. Caller-supplied
	 * parameters replace the built-in flag set instead of adding to it; the built-in set is used
	 * only when the list is null or empty. A missing executable raises FileNotFoundException,
	 * which initChromiumWithPort() catches and turns into a false result.
	 */
	@SneakyThrows
	private void startChrome(String path, String port, List<String> additionalParameters) {
		logger.debug("[" + port + "] initHeadlessChrome()");

		String exe = path + "/chrome.exe";
		List<String> list = new ArrayList<>();
		list.add(exe);
		list.add("--remote-debugging-port=" + port);
		list.add("--headless");

		if (additionalParameters != null && additionalParameters.size() > 0) {
			for (String item : additionalParameters) {
				list.add(item);
			}
		} else {
			list.add("--disable-gpu");
			list.add("--window-size=1920,1080");
			list.add("--allow-running-insecure-content");
			list.add("--hide-scrollbars");
			list.add("--proxy-bypass-list=*");
			list.add("--proxy-server='direct://'");
		}

		String[] commands = new String[list.size()];
		int i = 0;
		for (String item : list) {
			commands[i] = item;
			logger.debug("[" + port + "] initHeadlessChrome() param: " + item);
			i++;
		}

		File file = new File(exe);
		if (file.exists()) {
			logger.debug("[" + port + "] File printer located at: " + file.getCanonicalFile());

			// The process starts without waiting for it to be ready; printPage() later confirms
			// readiness by polling /json/version with retries.
			this.printerProcess = Runtime.getRuntime().exec(commands);
			logger.debug("[" + port + "] initHeadlessChrome() RUNNING");
		} else {
			logger.error("[" + port + "] Unable to find the printer at: " + file.getCanonicalFile());
			throw new FileNotFoundException("Printer executable not found! Check the logs for more info.");
		}
	}

	/**
	 * Waits for the reply by default.
	 */
	private String sendCommand(ChromiumWebSocketEndpoint chromeClient, String command, String expectedResponse)
			throws InterruptedException, ExecutionException {
		return sendCommand(chromeClient, command, expectedResponse, true);
	}

	/**
	 * Submits a ChromiumResponseTask and blocks on its Future, so commands run strictly one after
	 * another even with two executor threads. The expected text is wrapped in double quotes, so it
	 * is looked for as a quoted JSON token such as "result".
	 */
	private String sendCommand(ChromiumWebSocketEndpoint chromeClient, String command, String expectedResponse,
			boolean waitForResponse) throws InterruptedException, ExecutionException {
		Map<String, Object> properties = new HashMap<>();
		properties.put("waitForResponse", waitForResponse);
		properties.put("pollerInterval", this.pollerInterval);
		properties.put("pollerIntervalMaxRetry", this.pollerIntervalMaxRetry);
		ChromiumResponseTask task = new ChromiumResponseTask(chromeClient, command, "\""+expectedResponse+"\"", properties);
		Future<String> chromeResponse = executor.submit(task);
		properties.clear();
		return chromeResponse.get();
	}

	/**
	 * Loads document in a new tab and writes the capture to printConfiguration.OutputPath,
	 * returning true only when that file exists afterwards. Exceptions from any step propagate
	 * once the finally block has run its cleanup.
	 */
	@SneakyThrows
	public final synchronized boolean printPage(String document)
			throws PrintException, URISyntaxException, InterruptedException, ExecutionException {
        boolean fileCreated=false;
		logger.info("[" + this.port + "] PrintPageRequest: [" + document + "]");
		ChromiumWebSocketEndpoint chromeClient = null;
		ChromiumMessage chromeMessage = new ChromiumMessage();

		Gson gson = Helper.buildGson();

		try {
			// baseUrl is empty when initChromiumWithPort() did not start a browser; then no
			// command is sent and false is returned.
			if (!StringUtils.isEmpty(this.baseUrl)) {
				// Get websocket browser
				int browserInitErrorRetry = 3;
				// Up to three attempts, browserHandleRetryWait ms apart, because a freshly
				// launched process may not answer /json/version yet; on the third failure the
				// process is killed and the error rethrown.
				for (int attempt=0;attempt<browserInitErrorRetry;attempt++) {
					try {
						String versionBody = getResponse(this.baseUrl + "/json/version");
						if (StringUtils.isEmpty(versionBody)) {
							if(printerProcess!=null && printerProcess.isAlive()) {
								logger.error("[" + this.port + "] Printer is running but unable to get version info. The thread is still alive.");
							}
							logger.error("[" + this.port + "] Printer may not be accessible. Check this URL: " + this.baseUrl + "/json/version");
							throw new PrintException("Printer instance maybe not accessible. Please check logs.");
						} else {
							ChromiumBrowser chromiumBrowser = gson.fromJson(versionBody, ChromiumBrowser.class);
							logger.debug("[" + this.port + "] Retrieved browser info: " + chromiumBrowser);
							// This websocket addresses the browser itself and is used for creating
							// the tab and for Browser.close; page commands go over the tab's own
							// socket.
							chromeClient = new ChromiumWebSocketEndpoint(new URI(chromiumBrowser.webSocketDebuggerUrl), this.maxPageSizeInMB);
							logger.debug("[" + this.port + "] Retrieved browser handle: " + chromeClient);
						}
					} catch(PrintException ex) {
						logger.error("[" + this.port + "] BrowserInitError");
						if (attempt>=(browserInitErrorRetry-1)) {
							logger.error("[" + this.port + "] BrowserInitErrorTooManyRetry");
							logger.error("[" + this.port + "] Printer is still running after retries, so forcibly shutting it down.");
							printerProcess.destroyForcibly();
							throw new PrintException(ex.getLocalizedMessage());
						} else {
							logger.error("[" + this.port + "] BrowserInitError Retry After " + this.browserHandleRetryWait + "ms");
							TimeUnit.MILLISECONDS.sleep(this.browserHandleRetryWait);
						}
					}
					if (chromeClient!=null) {
						break;
					} else {
						logger.debug("[" + this.port + "] BrowserInitErrorRetry");
					}
				}
				
				// Open a new tab so that we can work with it
				ChromiumWebSocketEndpoint pageClient = createPageEndpoint(chromeClient, gson, this.baseUrl);

				// Enable Page Events
				chromeMessage.reset();
				// Each command below takes a fresh id and is sent only after the previous reply
				// has arrived, because sendCommand() blocks.
				chromeMessage.id = nextId++;
				chromeMessage.method = "Page.setLifecycleEventsEnabled";
				chromeMessage.addParam("enabled", new JsonPrimitive(true));
				this.sendCommand(pageClient, gson.toJson(chromeMessage), "result");

				// Enable Page Events
				chromeMessage.reset();
				chromeMessage.id = nextId++;
				chromeMessage.method = "Page.enable";
				this.sendCommand(pageClient, gson.toJson(chromeMessage), "result");

				// Enable Network events
				chromeMessage.reset();
				chromeMessage.id = nextId++;
				chromeMessage.method = "Network.enable";
				this.sendCommand(pageClient, gson.toJson(chromeMessage), "result");

				// Enable Runtime events
				chromeMessage.reset();
				chromeMessage.id = nextId++;
				chromeMessage.method = "Runtime.enable";
				this.sendCommand(pageClient, gson.toJson(chromeMessage), "result");

				// Enable Security events
				chromeMessage.reset();
				chromeMessage.id = nextId++;
				chromeMessage.method = "Security.enable";
				this.sendCommand(pageClient, gson.toJson(chromeMessage), "result");

				// Enable Performance events
				chromeMessage.reset();
				chromeMessage.id = nextId++;
				chromeMessage.method = "Performance.enable";
				this.sendCommand(pageClient, gson.toJson(chromeMessage), "result");

				// Enable Log events
				chromeMessage.reset();
				chromeMessage.id = nextId++;
				chromeMessage.method = "Log.enable";
				this.sendCommand(pageClient, gson.toJson(chromeMessage), "result");

				// Set CookieSessionId
				chromeMessage.reset();
				chromeMessage.id = nextId++;
				// The session cookie is set before Page.navigate so the page request carries it;
				// SessionID and Domain come from the print configuration.
				chromeMessage.method = "Network.setCookie";
				chromeMessage.addParam("name", new JsonPrimitive("APPBASESESSIONID"));
				chromeMessage.addParam("value", new JsonPrimitive(this.printConfiguration.SessionID));
				chromeMessage.addParam("domain", new JsonPrimitive(this.printConfiguration.Domain));
				chromeMessage.addParam("path", new JsonPrimitive("/"));
				this.sendCommand(pageClient, gson.toJson(chromeMessage), "result");

				// Navigate to page
				if (document.indexOf("?")!=-1) {
					document+="&print";
				} else {
					document+="?print";
				}
				chromeMessage.reset();
				chromeMessage.id = nextId++;
				chromeMessage.method = "Page.navigate";
				chromeMessage.addParam("url", new JsonPrimitive(document));
				// Waits for the configured keyword rather than result, so this call returns only
				// once a reply containing that text is seen.
				this.sendCommand(pageClient, gson.toJson(chromeMessage), this.keyword);

				// Apply Emulated Media Type
				chromeMessage.reset();
				chromeMessage.id = nextId++;
				chromeMessage.method = "Emulation.setEmulatedMedia";
				// Print media emulation applies the page's print styles to both the PDF and the
				// screenshot branches.
				chromeMessage.addParam("media", new JsonPrimitive("print"));
				this.sendCommand(pageClient, gson.toJson(chromeMessage), "result");

				// Validate print Configuration
				this.printConfiguration.validate();
				logger.debug("[" + this.port + "] Current PrintConfiguration Before Printing... " + this.printConfiguration);
				
				// Wait before printing
				TimeUnit.MILLISECONDS.sleep(pauseBeforePrint);
				logger.debug("[" + this.port + "] Waited " + this.pauseBeforePrint + "ms Before Printing.");

				String data = null;
				// OutputType pdf, in any letter case, selects printToPDF; any other value goes to
				// the screenshot branch and is sent as its format, e.g. jpeg or png.
				if (StringUtils.equalsIgnoreCase(this.printConfiguration.OutputType, pdfExtension)) {
					chromeMessage.reset();
					chromeMessage.id = nextId++;
					chromeMessage.method = "Page.printToPDF";
					chromeMessage.addParam("scale", new JsonPrimitive(this.printConfiguration.PageScale));
					if (StringUtils.isNotEmpty(this.printConfiguration.PageOrientation)) {
						if (StringUtils.equalsIgnoreCase(this.printConfiguration.PageOrientation, "landscape")) {
							chromeMessage.addParam("landscape", new JsonPrimitive(true));
						}
					}
					if (StringUtils.isNotEmpty(this.printConfiguration.PageSize)) {
						// Paper sizes are given in inches, the unit printToPDF uses: A4 is 8.3 by
						// 11.7. An unrecognised PageSize sends no size, leaving Chromium's default
						// paper.
						if (StringUtils.equalsIgnoreCase(this.printConfiguration.PageSize, "a3")) {
							chromeMessage.addParam("paperWidth", new JsonPrimitive(11.7));
							chromeMessage.addParam("paperHeight", new JsonPrimitive(16.5));
						} else if (StringUtils.equalsIgnoreCase(this.printConfiguration.PageSize, "a4")) {
							chromeMessage.addParam("paperWidth", new JsonPrimitive(8.3));
							chromeMessage.addParam("paperHeight", new JsonPrimitive(11.7));
						} else if (StringUtils.equalsIgnoreCase(this.printConfiguration.PageSize, "a5")) {
							chromeMessage.addParam("paperWidth", new JsonPrimitive(5.8));
							chromeMessage.addParam("paperHeight", new JsonPrimitive(8.3));
						} else if (StringUtils.equalsIgnoreCase(this.printConfiguration.PageSize, "tabloid")) {
							chromeMessage.addParam("paperWidth", new JsonPrimitive(11));
							chromeMessage.addParam("paperHeight", new JsonPrimitive(17));
						}
					}

					// Expecting data makes the call wait for the reply that carries the base64
					// payload.
					data = this.sendCommand(pageClient, gson.toJson(chromeMessage), "data");
				} else {
					// Get layout metrics
					chromeMessage.reset();
					chromeMessage.id = nextId++;
					chromeMessage.method = "Page.getLayoutMetrics";
					// The page's full contentSize is read so the viewport can be enlarged to it
					// and the screenshot covers the whole page rather than only the window.
					ChromiumResponseResultDetail chromeResult = gson.fromJson(
							this.sendCommand(pageClient, gson.toJson(chromeMessage), "result"),
							ChromiumResponseResultDetail.class);

					// Set viewport according to contentSize
					chromeMessage.reset();
					chromeMessage.id = nextId++;
					chromeMessage.method = "Emulation.setDeviceMetricsOverride";
					chromeMessage.addParam("width", chromeResult.result.get("contentSize").get("width"));
					chromeMessage.addParam("height", chromeResult.result.get("contentSize").get("height"));
					chromeMessage.addParam("deviceScaleFactor", new JsonPrimitive(0));
					chromeMessage.addParam("mobile", new JsonPrimitive(false));
					this.sendCommand(pageClient, gson.toJson(chromeMessage), "result");

					// Capture Screenshot
					chromeMessage.reset();
					chromeMessage.id = nextId++;
					chromeMessage.method = "Page.captureScreenshot";
					chromeMessage.addParam("format", new JsonPrimitive(this.printConfiguration.OutputType));
					chromeMessage.addParam("quality", new JsonPrimitive(100));
					data = this.sendCommand(pageClient, gson.toJson(chromeMessage), "data");
				}

				logger.debug("[" + this.port + "] PrintPageData(size): " + data.length());

				// Convert to File
				ChromiumResponseResult chromeResult = gson.fromJson(data, ChromiumResponseResult.class);

				// The reply's result.data field holds base64 file content; decoding yields the raw
				// PDF or image bytes.
				byte[] bytes = Base64.getDecoder().decode(chromeResult.result.get("data").getAsString());
				String filePath = this.printConfiguration.OutputPath;
				File outputFile = new File(filePath);
				// Any old file is removed first so that the exists() check after writing reflects
				// this run only.
				if (outputFile.exists()) {
					outputFile.delete();
				}

				FileUtils.writeByteArrayToFile(outputFile, bytes);

				if (!outputFile.exists()) {
					logger.error("[" + this.port + "] FileNotCreated: " + this.printConfiguration.OutputPath);
				} else {
					logger.debug("[" + this.port + "] FileCreatedSuccessfully: " + this.printConfiguration.OutputPath);
					fileCreated=true;
				}

				// Only the tab's socket is closed here; the browser socket is closed during
				// cleanup.
				pageClient.closeSocket();

				logger.debug("[" + this.port + "] Done printing.");
			} else {
				logger.error("[" + this.port + "] Unable to print.");
			}

		} finally {
			// Cleanup runs on success, on failure and on the empty-baseUrl path alike.
			if (chromeClient != null) {
				// Close the browser
				chromeMessage.reset();
				chromeMessage.id = nextId++;
				chromeMessage.method = "Browser.close";
				// Browser.close goes over the browser-level socket, not the tab's, and is sent
				// with waitForResponse false.
				this.sendCommand(chromeClient, gson.toJson(chromeMessage), "Inspector.detached", false);

				// Close socket
				chromeClient.closeSocket();
			} else {
				logger.error("[" + this.port + "] BrowserHandleNotFound");
			}
			// port is an Integer, so this calls List.remove(Object) and removes the value, not the
			// element at that index.
			usedPorts.remove(port);
			logger.debug("[" + port + "] PortRemoved");
			// After shutdown no further tasks can be submitted, which is why one instance serves
			// one printPage() call.
			executor.shutdown();
			if(printerProcess!=null && printerProcess.isAlive()) {
				logger.debug("[" + this.port + "] PrintThreadStillAlive");
				
				// Force shutdown if process is not terminated
				TimeUnit.MILLISECONDS.sleep(this.pauseBeforeForceShutdown);
				if (printerProcess.isAlive()) {
					logger.warn("[" + this.port + "] PrintThreadForceShutDown");
					printerProcess.destroyForcibly();
				}
				logger.debug("[" + this.port + "] PrintThreadClosed");
			}
			if (fileCreated) {
				logger.info("[" + this.port + "] PrintPageRequest: [" + document + "], Completed: ["+fileCreated+"], PortsStillInUse: "+usedPorts);
			} else {
				logger.warn("[" + this.port + "] PrintPageRequest: [" + document + "], Completed: ["+fileCreated+"], PortsStillInUse: "+usedPorts);
			}
		}
		return fileCreated;
	}

	/**
	 * Opens an about:blank tab over the browser socket, then finds its targetId in the /json/list
	 * array, matching ids case-insensitively, to get the tab's own websocket URL. The returned
	 * endpoint carries every page command in printPage().
	 */
	@SneakyThrows
	private ChromiumWebSocketEndpoint createPageEndpoint(ChromiumWebSocketEndpoint chromeClient, Gson gson, String baseUrl) {
		// Create a new page
		ChromiumMessage chromeMessage = new ChromiumMessage();
		chromeMessage.reset();
		chromeMessage.id = nextId++;
		chromeMessage.method = "Target.createTarget";
		chromeMessage.addParam("url", new JsonPrimitive("about:blank"));

		ChromiumResponseResult page = gson.fromJson(this.sendCommand(chromeClient, gson.toJson(chromeMessage), "result"),
				ChromiumResponseResult.class);

		// Retrieve page connection details
		ChromiumPage chromiumPage = null;
		String body = this.getResponse(baseUrl + "/json/list");

		// ChromiumPageListType supplies the generic List<ChromiumPage> type, which Gson cannot get
		// from a class literal.
		List<ChromiumPage> chromiumPages = gson.fromJson(body, new ChromiumPageListType().getType());

		for (ChromiumPage ct : chromiumPages) {
			if (StringUtils.equalsIgnoreCase(ct.id, page.result.get("targetId").getAsString())) {
				chromiumPage = ct;
				break;
			}
		}

		ChromiumWebSocketEndpoint clientEndpoint = new ChromiumWebSocketEndpoint(new URI(chromiumPage.webSocketDebuggerUrl),
				this.maxPageSizeInMB);
		clientEndpoint.setPageInfo(chromiumPage);
		return clientEndpoint;
	}

	/**
	 * Returns true after launching Chromium on a port where nothing answers, storing the URL in
	 * baseUrl. Throws PrintException when the port already answers; any other failure is logged
	 * and yields false with baseUrl set to null.
	 */
	@SneakyThrows
	private boolean initChromiumWithPort(ServletContext context, String port) throws PrintException {
		String result = null;
		try {
			logger.debug("[" + port + "] InitChromiumWithPort " + port);
			String localUrl = "http://localhost:" + port;

			// Override URL if not empty
			String configuredUrl = AppSetting.open(context).getPrinterBaseUrl();
			if (StringUtils.isNotEmpty(configuredUrl)) {
				try {
					URL url = new URL(configuredUrl);
					localUrl = url.getProtocol() + "://" + url.getHost() + ":" + port;
					logger.debug("[" + port + "] Utilizing custom URL: " + localUrl);
				} catch(Exception ex) {
					logger.error("[" + port + "] PrintPage(ERROR) Chromium URL is not usable [" + configuredUrl
							+ "]. Reverting to default.", ex.fillInStackTrace());
				}
			}
			
			logger.debug("[" + port + "] PrintPage baseUrl: " + localUrl);

			String versionBody = this.getResponse(localUrl + "/json/version");

			// An empty response means no one is listening, so a new Chromium is started here. Any
			// reply means the port is taken, and a PrintException tells create() to move to
			// another port.
			if (StringUtils.isEmpty(versionBody)) {
				String printerPath = AppSetting.open(context).getPrinterPath();
				// Relative paths are resolved against the web application's root: ./chromium
				// becomes the real path of / followed by ./chromium.
				if (printerPath.startsWith(".")) {
					printerPath = context.getRealPath("/") + printerPath;
				}
				this.startChrome(printerPath, port, AppSetting.open(context).getPrinterAdditionalParameters());
				result = localUrl;
			} else {
				logger.error("[" + port + "] There was another instance of the printer already running at port "+port+". Try to use a different base port instead for the printer.");
				throw new PrintException("Printer Port Already In Use.");
			}
		} catch (PrintException ex) {
			throw ex;
		} catch (Exception ex) {
			logger.error("[" + port + "] Unable to start Chromium", ex.fillInStackTrace());
		}

		this.baseUrl = result;
		return StringUtils.isNotEmpty(result);
	}
}
