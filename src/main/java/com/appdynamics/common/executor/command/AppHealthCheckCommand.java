/*
 * Checks the health of one or more services over HTTP and logs a status for each target and an
 * overall result. Targets come from properties files, which give the host and admin port keys, and
 * from host-and-port option values. Each target gets one GET to its admin healthcheck path through
 * a single client that is closed afterwards. The statuses and messages lists get one entry per
 * target, in target order, and reportAndEnd reads them by index. Only responses 200 and 202 count
 * as healthy.
 */
package com.appdynamics.common.executor.command;

import com.appdynamics.common.executor.Arguments;
import com.appdynamics.common.executor.Command;
import com.appdynamics.common.executor.Options;
import com.appdynamics.common.io.IoHelper;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.io.Closeables;
import com.google.common.net.HostAndPort;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.apache.http.HttpEntity;
import org.apache.http.StatusLine;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.config.SocketConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppHealthCheckCommand implements Command {

    private static final Logger log = LoggerFactory.getLogger(AppHealthCheckCommand.class);

    public static final String STATUS_NOT_AVAILABLE = "Not available";
    public static final String STATUS_NOT_HEALTHY = "Not healthy";
    public static final String STATUS_HEALTHY = "Healthy";

    private static final String HEALTH_CHECK_URL_SUFFIX = "/healthcheck?pretty=true";

    /**
     * One shared options instance both selects this command and parses its flags.
     */
    private static final AppHealthCheckOptions HEALTH_CHECK_OPTIONS = new AppHealthCheckOptions();

    @Override
    public Options getOptions() {
        return HEALTH_CHECK_OPTIONS;
    }

    @Override
    public void execute(Arguments arguments) {

        AppHealthCheckOptions.ParsedArguments parsedArguments = HEALTH_CHECK_OPTIONS.parse(arguments);

        try {
            List<HostAndPort> hostAndPorts = new LinkedList<>();

            // Targets from properties files go first in the list, followed by those from the
            // host-and-port options, each in the order given.
            for (String strPathToProperties : parsedArguments.getPathsToProperties()) {
                Path pathToProperties = Paths.get(strPathToProperties);

                Path absolutePathToProperties = pathToProperties.toAbsolutePath();

                CommandHelper.checkFileExists(absolutePathToProperties);

                Properties appProperties = CommandHelper.readProperties(absolutePathToProperties);

                String dwHost = CommandHelper.readProperty(appProperties, "ad.dw.http.host");
                String dwAdminPortString = CommandHelper.readProperty(appProperties, "ad.dw.http.adminPort");
                // A non-numeric admin port makes Integer.parseInt throw NumberFormatException, an
                // IllegalArgumentException, which the outer catch wraps in a RuntimeException
                // before any request is sent.
                int dwAdminPort = Integer.parseInt(dwAdminPortString);

                HostAndPort hostAndPort = HostAndPort.fromParts(dwHost, dwAdminPort);
                hostAndPorts.add(hostAndPort);
            }

            // parseHostAndPortCsv may expand each option value into several targets; all of them
            // are appended.
            for (String hostAndPortString : parsedArguments.getHostsAndPorts()) {
                List<HostAndPort> multipleHostAndPorts = IoHelper.parseHostAndPortCsv(hostAndPortString);
                hostAndPorts.addAll(multipleHostAndPorts);
            }

            // With no targets the command only logs and returns, and reports no overall status.
            if (hostAndPorts.isEmpty()) {
                log.info("No host and port information was provided");
                return;
            }

            List<String> statuses = new ArrayList<>(hostAndPorts.size());
            List<String> messages = new ArrayList<>(hostAndPorts.size());
            // Starts true and is cleared by any status other than 200 or 202, by any exception for
            // a target, or by a failure around the client.
            boolean allOk = true;
            try {
                // Ten-second connect and socket timeouts limit how long a single unresponsive
                // target can hold up the loop.
                RequestConfig requestConfig = RequestConfig.custom()
                        .setSocketTimeout(10 * 1000)
                        .setConnectTimeout(10 * 1000)
                        .build();

                // Retries are disabled, so each target is tried exactly once. The finally block
                // closes the client whatever happens in the loop.
                CloseableHttpClient httpClient = HttpClientBuilder.create()
                        .setDefaultSocketConfig(SocketConfig.custom().setSoReuseAddress(true).build())
                        .setDefaultRequestConfig(requestConfig)
                        .disableAutomaticRetries()
                        .build();
                try {
                    for (HostAndPort hostAndPort : hostAndPorts) {
                        // A target without a port, or with an invalid URL, is reported as not
                        // available, and the next targets are still checked.
                        try (CloseableHttpResponse response = httpClient.execute(new HttpGet(makeHttpUrl(hostAndPort)))) {
                            final HttpEntity entity = response.getEntity();
                            // The whole body is read as UTF-8 and kept for verbose output.
                            final String entityString = EntityUtils.toString(entity, Charsets.UTF_8);

                            StatusLine statusLine = response.getStatusLine();
                            final String status = statusLine.getStatusCode() + " " + statusLine.getReasonPhrase();

                            statuses.add(status);
                            messages.add(entityString);

                            // Example: a 500 response stores "500 Internal Server Error" and
                            // clears allOk, while 202 keeps it set.
                            switch (statusLine.getStatusCode()) {
                                case 200:
                                case 202:
                                    break;
                                default:
                                    allOk = false;
                            }
                        } catch (Throwable t) {
                            // Catching Throwable here records the failure against this target,
                            // which keeps the lists aligned, and the loop moves on to the next
                            // target.
                            allOk = false;
                            statuses.add(STATUS_NOT_AVAILABLE);
                            messages.add(Throwables.getStackTraceAsString(t));
                        }
                    }
                } finally {
                    // The true argument makes Guava log and swallow an IOException from close
                    // instead of throwing it.
                    Closeables.close(httpClient, true);
                }
            } catch (Throwable t) {
                // Covers failures outside the per-target handling, such as building the client.
                // The overall result is then reported as not healthy.
                allOk = false;
                log.error("Error occurred while checking health", t);
            }

            // Reporting runs after the client is closed and uses only the collected lists.
            reportAndEnd(allOk, parsedArguments.isVerbose(), hostAndPorts, statuses, messages);

        } catch (IOException | IllegalArgumentException ex) {
            // Failures while gathering targets, such as an unreadable properties file or a bad
            // port, are wrapped in an unchecked exception because execute declares no checked
            // exceptions.
            throw new RuntimeException(ex);
        }
    }

    private static String makeHttpUrl(HostAndPort hostAndPort) {
        Preconditions.checkArgument(hostAndPort.hasPort(), "Port information was not provided for [%s]", hostAndPort.getHostText());
        return "http://"
                + hostAndPort.getHostText()
                + ":"
                + hostAndPort.getPort()
                + HEALTH_CHECK_URL_SUFFIX;
    }

    private static void reportAndEnd(boolean allOk, boolean verbose, List<HostAndPort> hostAndPorts, List<String> statuses, List<String> messages) {
        log.info("Individual statuses below:");

        // Index i walks statuses and messages in step with the targets, one entry per target.
        int i = 0;
        for (HostAndPort hostAndPort : hostAndPorts) {
            String status = statuses.get(i);
            if (verbose) {
                String message = messages.get(i);
                log.info("[{}] status is [\n{}\n{}]", hostAndPort, status, message);
            } else {
                log.info("[{}] status is [{}]", hostAndPort, status);
            }

            i++;
        }

        // Only the overall line changes level: warn when unhealthy, info when healthy.
        if (!allOk) {
            log.warn("Overall status: " + STATUS_NOT_HEALTHY);
        } else {
            log.info("Overall status " + STATUS_HEALTHY);
        }
    }
}
