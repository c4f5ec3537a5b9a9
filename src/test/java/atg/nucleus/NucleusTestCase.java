package atg.nucleus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Base of the tests that run components in a Nucleus built on a config directory of their own.
 */
public abstract class NucleusTestCase {
    /**
     * Each test gets a fresh root that is deleted afterwards, so config files never carry over
     * between tests.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    protected Nucleus mNucleus;

    protected File configDir() {
        File dir = new File(mFolder.getRoot(), "config");
        // mkdirs is a no-op when the directory exists, so files can be written before and after
        // startNucleus.
        dir.mkdirs();
        return dir;
    }

    /** Writes a file of the config directory, one line an argument. */
    protected File configFile(String pPath, String... pLines) throws IOException {
        File file = new File(configDir(), pPath);
        file.getParentFile().mkdirs();
        // Written as ISO-8859-1, one byte per character; characters outside Latin-1 become '?'.
        Files.write(file.toPath(), String.join("\n", pLines).getBytes(StandardCharsets.ISO_8859_1));
        return file;
    }

    /** Writes the component pPath of the config directory. */
    protected void component(String pPath, String... pLines) throws IOException {
        configFile(pPath + ".properties", pLines);
    }

    protected Nucleus startNucleus() {
        // Shuts down the previous Nucleus first, so a restart test never leaves two running over
        // one config directory.
        if (mNucleus != null) {
            mNucleus.shutdown();
        }
        mNucleus = new Nucleus(configDir().getPath());
        return mNucleus;
    }

    @After
    public void shutdownNucleus() {
        if (mNucleus != null) {
            mNucleus.shutdown();
        }
    }

    /** Sends a request to the Nucleus' HTTP server; a POST body is form-encoded text. */
    protected byte[] http(String pMethod, String pPath, String pBody) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + mNucleus.getHttpPort() + pPath).openConnection();
        conn.setRequestMethod(pMethod);
        if (pBody != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(pBody.getBytes(StandardCharsets.UTF_8));
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // For 4xx and 5xx the error stream is read, so the error page body is returned instead of
        // getInputStream throwing.
        try (InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream()) {
            in.transferTo(bytes);
        }
        return bytes.toByteArray();
    }

    /** Polls pCondition for up to ten seconds. */
    protected static boolean waitFor(java.util.function.BooleanSupplier pCondition) throws InterruptedException {
        // The condition is checked every 50 ms; false comes back only after 10000 ms pass with it
        // still false.
        long end = System.currentTimeMillis() + 10000;
        while (!pCondition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(50);
        }
        return true;
    }
}
