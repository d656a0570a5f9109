/*
 * Tests URLToFile against a real HTTP server on a free local port that serves files from a
 * temporary folder, with the remote base URL pointing at its srv subfolder. Before each test the
 * Maven working folder and the served folder are emptied, the static remote version is reset, and
 * a local base.txt and version.txt (version 1) are written. Each test then places remote files
 * with serve, calls URLToFile's static members, and checks local files, return values or printed
 * output.
 */
package urltofile;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/* Serves a temporary folder over HTTP; the working folder is target/work (see pom.xml). */
public class URLToFileTest {
    static HttpServer server;
    /**
     * Request paths resolve under this folder after the leading slash is dropped, so /srv/a.txt
     * maps to root/srv/a.txt.
     */
    static Path root;
    /**
     * Ends in /srv, so root/outside.txt sits one level above the remote base and is reachable as
     * ../outside.txt from it.
     */
    static String base;

    @BeforeAll
    static void start_server() throws IOException {
        root = Files.createTempDirectory("urltofile-server");
        // Port 0 lets the OS choose a free port; the real port is read back after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // substring(1) strips the leading slash so resolve treats the path as relative rather
            // than absolute.
            Path p = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if( Files.isRegularFile(p) ) {
                byte[] body = Files.readAllBytes(p);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } else {
                // A length of -1 sends a 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/srv";
    }

    @AfterAll
    static void stop_server() throws IOException {
        server.stop(0);
        FileUtils.deleteDirectory(root.toFile());
    }

    @BeforeEach
    void clean_work_dir() throws IOException {
        File work = new File("").getAbsoluteFile();
        // cleanDirectory deletes everything in the current folder, so this check stops the tests
        // from wiping any folder not named work.
        assertEquals("work", work.getName(), "run the tests through Maven");
        FileUtils.cleanDirectory(work);
        FileUtils.cleanDirectory(root.toFile());
        // The static survives between tests, so a value left by an earlier test could skew version
        // checks.
        URLToFile.version_remote = "";
        write("base.txt", base + "\n");
        write("version.txt", "version=1\n");
    }

    static void write(String path, String text) throws IOException {
        FileUtils.writeStringToFile(new File(path), text, StandardCharsets.UTF_8);
    }

    static void serve(String path, String text) throws IOException {
        FileUtils.writeStringToFile(root.resolve(path).toFile(), text, StandardCharsets.UTF_8);
    }

    static String read(String path) throws IOException {
        return FileUtils.readFileToString(new File(path), StandardCharsets.UTF_8);
    }

    @Test
    void main_upgrades_the_folder_then_finds_it_latest() throws IOException {
        write("app.txt", "old app\n");
        new URLToFile();
        // With no remote version.txt served yet, no upgrade happens.
        assertFalse(URLToFile.doFullUpgrade());

        serve("srv/version.txt", "version=2\n");
        serve("srv/app.txt", "new app\n");
        serve("srv/sub/dir/new.txt", "new file\n");
        serve("outside.txt", "must not be written\n");
        // The list holds an empty line and a path climbing above the working folder; the asserts
        // below expect only the in-folder entries to be written.
        serve("srv/updates.txt", "app.txt\n\nsub/dir/new.txt\n../outside.txt\nversion.txt\n");
        // Relative to work this is its parent folder; deleting it first means the later exists
        // check reflects only this run.
        File outside = new File("../outside.txt").getAbsoluteFile();
        outside.delete();

        URLToFile.main(new String[0]);

        assertEquals("new app\n", read("app.txt"));
        assertEquals("new file\n", read("sub/dir/new.txt"));
        assertEquals("version=2\n", read("version.txt"));
        assertFalse(outside.exists());

        // Remote app.txt changes but the remote version stays 2, equal to the now-local 2, so main
        // must report the latest version and leave app.txt as it was.
        serve("srv/app.txt", "newer app\n");
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            URLToFile.main(new String[0]);
        } finally {
            // Restored in finally so a failing run does not leave System.out redirected for later
            // tests.
            System.setOut(stdout);
        }
        assertTrue(printed.toString().contains("Already Latest Version"));
        assertEquals("new app\n", read("app.txt"));
    }

    @Test
    void check_if_upgradable_compares_versions() throws IOException {
        new URLToFile();
        assertFalse(URLToFile.check_if_upgradable());
        serve("srv/version.txt", "version=2\n");
        assertTrue(URLToFile.check_if_upgradable());
        serve("srv/version.txt", "version=1\n");
        assertFalse(URLToFile.check_if_upgradable());
    }

    @Test
    void fetch_versions_keeps_later_lines_as_enforcements() throws IOException {
        write("version.txt", "version=3\n");
        serve("srv/version.txt", "version=4\nmin=2\nforce=yes\n");
        new URLToFile();

        assertTrue(URLToFile.fetch_versions());

        assertEquals("3", URLToFile.version_local);
        assertEquals("4", URLToFile.version_remote);
        // Lines after the first version line fill enforcements in order; copying three slots also
        // checks that the slot after them stays null.
        assertArrayEquals(new String[] { "min=2", "force=yes", null },
            Arrays.copyOf(URLToFile.enforcements, 3));
    }

    @Test
    void downloadFile_creates_folders_and_fails_without_touching_dst() throws IOException {
        serve("srv/a.txt", "a\n");
        // downloadFile takes its source and target from these statics rather than from parameters.
        URLToFile.link = base + "/a.txt";
        URLToFile.dst = "new/dir/a.txt";
        assertTrue(URLToFile.downloadFile());
        assertEquals("a\n", read("new/dir/a.txt"));

        write("keep.txt", "kept\n");
        URLToFile.link = base + "/missing.txt";
        URLToFile.dst = "keep.txt";
        // The server answers 404 here, and the existing keep.txt must keep its content.
        assertFalse(URLToFile.downloadFile());
        assertEquals("kept\n", read("keep.txt"));

        URLToFile.link = "not a url";
        assertFalse(URLToFile.downloadFile());
        assertEquals("kept\n", read("keep.txt"));
    }
}
