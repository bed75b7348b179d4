/*
 * Stand-in for the four feed sites that MovieUpdatesService reads (yts.mx, rarbg.to, 1337x.to and
 * www.ettv.to), which no machine here reaches. With -Djava.protocol.handler.pkgs=feedsites, as the
 * build sets for the test JVM, every https address opens here: it serves the file named by the
 * address's host from the folder that the system property feedsites.dir names, whatever the path.
 * A host with no file there is unreachable, as a site that is down.
 */
package feedsites.https;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class Handler extends URLStreamHandler {
    @Override
    protected URLConnection openConnection(URL url) {
        // Returns a plain URLConnection, unlike the JDK's https handler, which gives an
        // HttpsURLConnection, so code that casts the connection to HttpURLConnection would fail
        // here.
        return new URLConnection(url) {
            private Path feed() throws IOException {
                String folder = System.getProperty("feedsites.dir", "");
                Path feed = Paths.get(folder, url.getHost());
                if (folder.isEmpty() || !Files.isRegularFile(feed)) {
                    throw new ConnectException(url.getHost() + " is unreachable");
                }
                return feed;
            }

            @Override
            public void connect() throws IOException {
                feed();
                connected = true;
            }

            @Override
            public InputStream getInputStream() throws IOException {
                return Files.newInputStream(feed());
            }
        };
    }
}
