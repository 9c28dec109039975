/*
 * Lists and returns log files through an API. Each request must first pass the update gate and an
 * API-key check, and then an admin capability check for its specific action. getLogs with a known
 * type returns that logger's current log and its sorted remote log names. getLog and downloadLog
 * map a log name to a type by substring, check the matching capability, and read the file only if
 * the name appears in that logger's remote list. Any other combination of parameters gets the
 * invalid-request response.
 */
package io.github.mivivia.iptvboss.server;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.utils.loggers.Logger;
import io.github.mivivia.iptvboss.utils.loggers.LoggerManager;
import io.javalin.http.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

final class JavalinLogsApiHandler {

    /**
     * The order matters for getLogType, because the first type contained in a name wins. A name
     * containing both IPTVBoss and XCServer maps to IPTVBoss.
     */
    private static final String[] LOG_TYPES = {"IPTVBoss", "NoGUI", "XCServer", "AdvEPGDummy"};
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    void handle(Context ctx) throws IOException {
        // These checks run in order, and the handler writes nothing further once one of them
        // fails.
        if (XCRequestSupport.rejectIfUpdating(ctx)) {
            return;
        }

        Map<String, String> requestParams = XCRequestSupport.getRequestParams(ctx);
        if (!XCRequestSupport.hasValidApiKey(ctx, requestParams)) {
            return;
        }

        String action = requestParams.get("action");
        String type = requestParams.get("type");

        if ("getLogs".equals(action) && type != null) {
            // An unknown type falls through to the invalid-request response at the end of this
            // branch, not to the later actions.
            if (Arrays.asList(LOG_TYPES).contains(type)) {
                if (!XCRequestSupport.hasValidBossAdminAccess(ctx, requestParams, XCRequestSupport.BossCapability.LOG_VIEWING)) {
                    return;
                }
                Logger logger = LoggerManager.getInstance().getLogger(type);
                List<String> logList = logger.getRemoteLogsList();
                // The list returned by the logger is sorted in place, lexicographically.
                logList.sort(String::compareTo);
                ObjectNode response = OBJECT_MAPPER.createObjectNode();
                response.put("currentLog", logger.getCurrentLog());
                response.set("logs", OBJECT_MAPPER.valueToTree(logList));
                ctx.contentType("application/json; charset=utf-8");
                ctx.result(OBJECT_MAPPER.writeValueAsString(response));
                return;
            }

            XCRequestSupport.sendInvalidRequest(ctx);
            return;
        }

        if (("getLog".equals(action) || "downloadLog".equals(action)) && requestParams.get("log") != null) {
            String logName = requestParams.get("log");
            String logType = getLogType(logName);
            if (logType == null) {
                XCRequestSupport.sendInvalidRequest(ctx);
                return;
            }

            // Downloading and viewing are gated by separate capabilities, so an admin may be
            // allowed to view a log but not download it.
            XCRequestSupport.BossCapability capability = "downloadLog".equals(action)
                    ? XCRequestSupport.BossCapability.LOG_DOWNLOADING
                    : XCRequestSupport.BossCapability.LOG_VIEWING;
            if (!XCRequestSupport.hasValidBossAdminAccess(ctx, requestParams, capability)) {
                return;
            }

            Logger logger = LoggerManager.getInstance().getLogger(logType);
            // Only names that this logger lists reach the file path built below. Any other request
            // parameter is rejected here.
            if (!logger.getRemoteLogsList().contains(logName)) {
                XCRequestSupport.sendInvalidRequest(ctx);
                return;
            }

            String logPath = IPTVBoss.getMainFolder() + "logs" + File.separator + logName;
            ctx.contentType("text/plain; charset=utf-8");
            if ("downloadLog".equals(action)) {
                // Only downloads get an attachment header; getLog returns the same text without
                // one.
                ctx.header("Content-Disposition", "attachment; filename=\"" + logName + "\"");
            }
            ctx.result(readLogFile(new File(logPath)));
            return;
        }

        XCRequestSupport.sendInvalidRequest(ctx);
    }

    /**
     * Reads the file line by line and appends the platform line separator after each line, so the
     * original line endings are not preserved. On an IOException it returns whatever was read so
     * far, which is empty if the file could not be opened. FileReader decodes with the platform
     * default charset.
     */
    private String readLogFile(File logFile) {
        StringBuilder contentBuilder = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new FileReader(logFile))) {
            String line;
            while ((line = br.readLine()) != null) {
                contentBuilder.append(line).append(System.lineSeparator());
            }
        } catch (IOException ignored) {
            // return partial content or an empty string
        }
        return contentBuilder.toString();
    }

    /**
     * Returns null when no known type occurs anywhere in the name, which the caller turns into an
     * invalid request.
     */
    private String getLogType(String logName) {
        for (String type : LOG_TYPES) {
            if (logName.contains(type)) {
                return type;
            }
        }
        return null;
    }
}
