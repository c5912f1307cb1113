package ch.dalnelin.privatalk;

import android.app.AlertDialog;
import android.preference.DialogPreference;

import ch.dalnelin.privatalk.feature.profile.ProfileFragment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.RestServer;

import static ch.dalnelin.privatalk.LaunchApp.waitFor;
import static ch.dalnelin.privatalk.ProfileTest.alice;
import static ch.dalnelin.privatalk.ProfileTest.open;
import static ch.dalnelin.privatalk.ProfileTest.profile;
import static org.junit.Assert.assertEquals;

/** Job 15: alice removes her profile photo and sets herself busy from the profile screen. */
@RunWith(RobolectricTestRunner.class)
public class ProfilePhotoPresenceTest {

    private RestServer server;

    @Before
    public void startServer() throws Exception {

        server = RestServer.start(18080);
    }

    @After
    public void stopServer() {

        server.stop();
    }

    @Test
    public void photoRemovedAndPresenceSetReachTheServer() throws Exception {

        uploadPhoto(alice().get("access").getAsString());
        ProfileFragment profile = profile();

        // Items: camera, gallery, remove
        ((AlertDialog) open(profile, "PROFILE_KEYS.PHOTO").getDialog()).getListView().performItemClick(null, 2, 2);
        waitFor("photo removed on the server", () -> alice().get("img512").getAsString().isEmpty());

        // Items: online, busy, away, offline
        DialogPreference presence = open(profile, "PROFILE_KEYS.PRESENCE");
        ((AlertDialog) presence.getDialog()).getListView().performItemClick(null, 1, 1);
        waitFor("alice busy for bob", () -> LaunchApp.api("bob", "contacts", "list").toString().contains("\"presence\":\"busy\""));
        waitFor("busy shown", () -> profile.getString(R.string.title_busy).equals(String.valueOf(presence.getSummary())));
    }

    /** Alice's other device uploads a photo over the stand-in's multipart API. */
    private static void uploadPhoto(String access) throws Exception {

        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18080/").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
        String json = "{\"function\":\"profileimage\",\"action\":\"upload\",\"sip\":\"alice.pt\",\"access\":\"" + access + "\"}";
        try (OutputStream out = c.getOutputStream()) {
            out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"json\"\r\n\r\n" + json + "\r\n--XyZ\r\n"
                    + "Content-Disposition: form-data; name=\"filepath\"; filename=\"me.png\"\r\nContent-Type: image/png\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            out.write("\r\n--XyZ--\r\n".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
    }
}
