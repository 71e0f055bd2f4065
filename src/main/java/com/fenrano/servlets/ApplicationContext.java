/*
 * Runs once at web application startup and prepares shared services in a fixed order. It first
 * attaches a console appender and a rolling file appender to the root log4j logger, so every later
 * message reaches both. It then logs JVM and server details, sets SSL trust, loads the license,
 * reloads scheduled print jobs, and registers a Windows negotiate authentication filter when any
 * configured instance asks for it. The license, job and Windows filter steps each have their own
 * try block, so a failure in one is logged and the next still runs. Nothing is undone on shutdown.
 */
package com.fenrano.servlets;

import com.fenrano.LicenseInfo;
import com.fenrano.LicenseValidator;
import com.fenrano.ScheduleManager;
import com.fenrano.SslTrustConfigurer;
import com.fenrano.rest.api.InstanceAction;
import com.fenrano.rest.api.MdxQueries;
import com.fenrano.rest.api.pojo.Instance;

import java.io.File;
import java.io.IOException;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.FilterRegistration;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.catalina.util.ServerInfo;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

import waffle.servlet.NegotiateSecurityFilter;

public class ApplicationContext implements ServletContextListener {

    private final Logger logger = LogManager.getLogger("InitContextListener");

    @Override
    public void contextDestroyed(ServletContextEvent sce) {
        // nothing to do
    }

    @Override
    public void contextInitialized(ServletContextEvent sce) {
        ServletContext servletContext = sce.getServletContext();
        // Appenders go on the root logger, so loggers already created, such as the named one
        // above, also write to them.
        ConsoleAppender console = new ConsoleAppender(); // create console appender

        String PATTERN = "%d{yyyy-MM-dd HH:mm:ss} %C %-5p %c{1}:%L - %m%n";
        console.setLayout(new PatternLayout(PATTERN));
        console.activateOptions();
        Logger.getRootLogger().addAppender(console);

        RollingFileAppender rfa = new RollingFileAppender();
        rfa.setName("FileLogger");
        rfa.setFile(servletContext.getRealPath("WEB-INF/logs/application.log"));
        PATTERN = "%d{yyyy-MM-dd HH:mm:ss}\t%C\t%-5p\t%c{1}:%L\t%m%n";
        rfa.setLayout(new PatternLayout(PATTERN));
        rfa.setThreshold(Level.DEBUG);
        // A 1MB size limit with five backups keeps at most about 6MB of file log: application.log
        // plus five rolled files.
        rfa.setMaxFileSize("1MB");
        rfa.setMaxBackupIndex(5);
        rfa.setAppend(true);
        // activateOptions runs after all setters because log4j applies the settings and opens the
        // file only at this point.
        rfa.activateOptions();

        Logger.getRootLogger().addAppender(rfa);

        // Failures while reading JVM or server details are swallowed so startup continues.
        try {
            logger.info("JVM-Version: " + System.getProperty("java.runtime.version"));
            logger.info("JVM-Vendor: " + System.getProperty("java.vm.vendor"));
            logger.info("Server: " + ServerInfo.getServerInfo());
            logger.info("Server-Build: " + ServerInfo.getServerBuilt());
        } catch (Exception e) {
        }

        logger.info("Setting SSL certificate trust");
        SslTrustConfigurer.configure(true);

        File file = null;

        logger.info("Validating the license file");
        try {
            // WEB-INF/License.xml is tried first. If it is absent, the path switches to
            // conf/Canvas.xml two levels above the application root. The fallback is not checked
            // for existence, so a missing file shows up as an exception from loadLicense and is
            // logged below.
            String licFile = sce.getServletContext().getRealPath("/WEB-INF/License.xml");
            file = new File(licFile);
            if (file.exists() == false) {
                licFile = sce.getServletContext().getRealPath("../../conf/Canvas.xml");
            }

            LicenseInfo licInfo = LicenseValidator.loadLicense(licFile);
            // The parsed license is stored on the servlet context under "CACHE-Verify". If loading
            // fails, the attribute stays unset.
            sce.getServletContext().setAttribute("CACHE-Verify", licInfo);
            logger.info("License file is valid");
        } catch (Exception e) {
            logger.error("Unable to validate the license: " + e.getMessage());

        }

        try {
            logger.info("Scheduling print jobs");
            // Job scheduling runs whatever the license step's result was.
            ScheduleManager.reloadJobs(sce.getServletContext());
            logger.info("Scheduling of print jobs complete");
        } catch (Exception e) {
            logger.error("Unable to schedule print jobs", e);
        }

        // Check if Windows integrated security will be used
        boolean useNtlm = false;
        try {
            // Only IOException is caught here, so a runtime exception from the instance lookup
            // leaves contextInitialized at this point.
            Instance[] instances = InstanceAction.instancesByServletContext(sce.getServletContext());

            for (Instance instance : instances) {
                // One instance with Windows single sign-on is enough to register the filter, and
                // it then serves every instance.
                if (instance.useSSOWithWindowsAuthentication == true) {
                    useNtlm = true;
                    break;
                }
            }

            /*
             * here we will be using 'waffle.servlet.NegotiateSecurityFilter' to
             * intercept any call to our login and fetch the authentication
             */
            if (useNtlm) {
                logger.info("Windows Authentication is available for ALL INSTANCES");
                NegotiateSecurityFilter filter = new NegotiateSecurityFilter();
                // Impersonation is on, principals use the fully qualified name format, and roles
                // use both formats.
                filter.setImpersonate(true);
                filter.setPrincipalFormat("fqn");
                filter.setRoleFormat("both");

                FilterRegistration.Dynamic dynamicNegotiateSecurityFilter = servletContext.addFilter("WindowsAuthFilter", filter);
                // The filter matches only direct requests to the login-wia endpoint.
                // isMatchAfter=false places it before filters mapped in the deployment descriptor.
                dynamicNegotiateSecurityFilter.addMappingForUrlPatterns(EnumSet.of(DispatcherType.REQUEST), false, "/api/sessions/login-wia");
            }
        } catch (IOException e) {
            logger.error("Unable to activate Windows Authentication Filter", e);
        }

        logger.info("Canvas API: " + MdxQueries.version);
        logger.info("Application startup is complete");
    }
}
