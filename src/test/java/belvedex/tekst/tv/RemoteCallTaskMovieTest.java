/*
 * Checks RemoteCallTaskMovie by giving it the file: URI of a temporary file, so no server is
 * involved, and pumping the main looper until its listener has run.
 */
package belvedex.tekst.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** RemoteCallTaskMovie hands its listener the JSON document at an address. */
@RunWith(RobolectricTestRunner.class)
public class RemoteCallTaskMovieTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    JSONObject[] received;

    JSONObject fetch(String text) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        // Reset before each fetch. The listener wraps its argument in an array, so a null document
        // still marks the call as done, and only a listener that never runs makes waitFor time
        // out.
        received = null;
        new RemoteCallTaskMovie(new RemoteCallTaskMovie.RemoteCallTaskMovieListener() {
            @Override
            public void onRemoteCallTaskMovieComplete(JSONObject jsonObject) {
                received = new JSONObject[] {jsonObject};
            }
        }).execute(file.toURI().toString());
        StubServer.waitFor(() -> received != null);
        return received[0];
    }

    @Test
    public void documentReachesTheListenerParsed() throws Exception {
        JSONObject movie = fetch("{\"titel\": \"Nyheder\", \"varighed\": 25}");
        assertEquals("Nyheder", movie.getString("titel"));
        assertEquals(25, movie.getInt("varighed"));
    }

    @Test
    public void textThatIsNoJsonGivesNull() throws Exception {
        // Text that is not JSON reaches the listener as null, not as an exception.
        assertNull(fetch("<html>ikke json</html>"));
    }
}
