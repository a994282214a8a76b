/*
 * Stand-in for the V2Ray core, on a phone a native library that no registry serves: it hands on
 * to Debian's v2ray program, run as `v2ray -config FILE` with the given JSON config.
 */
package v2raycore;

import org.json.JSONObject;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class V2rayCore {

    private static Process process;
    private static int socksPort;

    /** Starts v2ray and waits until the config's first (SOCKS) inbound listens; false when it does not. */
    public static synchronized boolean start(String config) {
        stop();
        try {
            socksPort = new JSONObject(config).getJSONArray("inbounds").getJSONObject(0).getInt("port");
            File configFile = File.createTempFile("v2ray", ".json");
            configFile.deleteOnExit();
            Files.write(configFile.toPath(), config.getBytes(StandardCharsets.UTF_8));
            process = new ProcessBuilder("v2ray", "-config", configFile.getPath())
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            for (int i = 0; i < 100 && process.isAlive(); i++)
                try (Socket ignored = new Socket(InetAddress.getLoopbackAddress(), socksPort)) {
                    return true;
                } catch (Exception e) {
                    Thread.sleep(50);
                }
        } catch (Exception e) {
            System.err.println("V2rayCore: " + e);
        }
        stop();
        return false;
    }

    public static synchronized void stop() {
        if (process == null)
            return;
        process.destroy();
        try {
            process.waitFor();
        } catch (InterruptedException ignored) {
        }
        process = null;
    }

    /** An HTTP GET of url through the SOCKS inbound: its time in ms, or -1 on failure. */
    public static long measureDelay(String url) {
        long start = System.currentTimeMillis();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(
                    new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(InetAddress.getLoopbackAddress(), socksPort)));
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            int code = connection.getResponseCode();
            connection.disconnect();
            return code < 400 ? System.currentTimeMillis() - start : -1;
        } catch (Exception e) {
            return -1;
        }
    }
}
