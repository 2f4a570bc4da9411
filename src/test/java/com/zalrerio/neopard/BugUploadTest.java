/*
 * Starts a local HTTPS bug server as a separate Java process with a freshly generated self-signed
 * key. It points this JVM's trust store at that key, then triggers Debug.upload after choosing the
 * report-bug menu item. The upload's result arrives later, so the test polls the Debug log tag
 * while idling the looper. It then checks that the server stored exactly the lines of the log file
 * that was sent.
 */
package com.zalrerio.neopard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.zalrerio.neopard.activities.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** Debug.upload() sends the captured log to the bug server (the stand-in of stubs/). */
public class BugUploadTest extends NeopardTest {

    /**
     * Runs an external command with this process's stdout and stderr, and fails the test unless
     * the command exits with 0.
     */
    static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).inheritIO().start();
        assertEquals(0, process.waitFor());
    }

    @Test
    public void uploadHandsTheLogToTheBugServer() throws Exception {
        File dir = Files.createTempDirectory("bugserver").toFile();
        String bin = System.getProperty("java.home") + "/bin/";
        File keystore = new File(dir, "bugs.p12");
        // The same PKCS12 file is the server's key store and, below, this JVM's trust store, which
        // lets the client accept the self-signed certificate.
        run(bin + "keytool", "-genkeypair", "-alias", "bugs", "-keyalg", "EC", "-groupname", "secp256r1",
                "-dname", "CN=bugs.example", "-ext", "SAN=dns:bugs.example", "-validity", "2",
                "-keystore", keystore.getPath(), "-storetype", "PKCS12", "-storepass", "neopard");
        File reports = new File(dir, "reports");
        Process server = new ProcessBuilder(bin + "java", "stubs/BugServer.java", "443", keystore.getPath(),
                "neopard", reports.getPath()).redirectErrorStream(true).start();
        try {
            BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
            // Waiting for the server's first line keeps the upload from running before the port is
            // open. redirectErrorStream puts any startup error on this same stream.
            assertTrue(out.readLine().startsWith("listening"));
            System.setProperty("javax.net.ssl.trustStore", keystore.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", "neopard");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

            MainActivity main = launchWithVpnOff();
            selectMenu(main, R.id.action_report_bug);
            Debug debug = (Debug) getField(main, "mDebug");
            debug.upload();
            // Up to 1000 rounds of 10 ms, about 10 s, idling the main looper each round so posted
            // callbacks run, until anything is logged under the Debug tag.
            for (int i = 0; i < 1000 && ShadowLog.getLogsForTag("Neopard-Debug").isEmpty(); i++) {
                Thread.sleep(10);
                idle();
            }
            assertEquals("sendLogcat status code  (200): OK", ShadowLog.getLogsForTag("Neopard-Debug").get(0).msg);
            File report = new File(reports, "report-1.txt");
            List<String> sent = Files.readAllLines(debug.getLogFile().toPath(), StandardCharsets.UTF_8);
            List<String> stored = Files.readAllLines(report.toPath(), StandardCharsets.UTF_8);
            // More than one line makes sure the equality check compares real log content, not an
            // empty or one-line file.
            assertTrue(sent.size() > 1);
            assertEquals(sent, stored);
        } finally {
            // Runs even when an assertion fails, so the server process does not outlive the test
            // and hold the port.
            server.destroy();
        }
    }
}
