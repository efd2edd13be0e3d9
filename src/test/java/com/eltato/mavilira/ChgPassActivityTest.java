/*
 * Robolectric tests of ChgPassActivity against a local WebServer loaded from a data file, whose
 * URL reaches the app through the serverUrl system property. Each test fills the session as a
 * sign-in would, types the three password fields and presses the button through submit, then
 * judges by the toast text and by the password the server now holds. The answer arrives
 * asynchronously, so submit polls for the toast while idling the main looper.
 */
package com.eltato.mavilira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;

import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.WebServer;

@RunWith(RobolectricTestRunner.class)
public class ChgPassActivityTest {
    private WebServer server;
    private ChgPassActivity activity;

    @Before
    public void startServer() throws Exception {
        // The port is passed as 0 and the address read back with url(), so no test relies on a
        // fixed port.
        server = new WebServer(0, Paths.get("stubs", "webserver-data.txt"));
        // Set before any activity is built, so every screen in the test reads this server's
        // address.
        System.setProperty("serverUrl", server.url());
    }

    @After
    public void stopServer() {
        // A new server is made in each @Before, so every test starts from the data file's
        // passwords again.
        server.stop();
    }

    /** Signs in as userID, fills the form, presses the button and waits for the toast. */
    private String submit(String userID, String imei, String oldPass, String newPass, String newPass2) throws Exception {
        GlobalClass session = (GlobalClass) RuntimeEnvironment.getApplication();
        session.setuserID(userID);
        session.setimeiNum(imei);
        // Built after the session is filled, since the screen may read the user ID and IMEI when
        // it is created.
        activity = Robolectric.buildActivity(ChgPassActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.oldPass)).setText(oldPass);
        ((EditText) activity.findViewById(R.id.newPass)).setText(newPass);
        ((EditText) activity.findViewById(R.id.newPass2)).setText(newPass2);
        // Cleared so the poll below stops only on a toast from this submission.
        ShadowToast.reset();
        activity.findViewById(R.id.change).performClick();
        // Up to 200 checks 50 ms apart, about ten seconds, idling the looper each time so a reply
        // posted from another thread can show its toast; returns null if none came.
        for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void validChangeIsMadeOnTheServer() throws Exception {
        assertEquals("Şifreniz değiştirildi. Yeni şifrenizle tekrar giriş yapınız.",
                submit("ayse", "356938035643809", "abc123", "yeni12", "yeni12"));
        assertEquals("yeni12", server.user("ayse").password);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void serverRefusalsAndNoServerAreReported() throws Exception {
        assertEquals("Eski şifreniz doğrulnamadı! Tekrar deneyin.",
                submit("ayse", "356938035643809", "yanlis1", "yeni12", "yeni12"));
        // A wrong old password leaves the stored password unchanged and keeps the screen open for
        // another try.
        assertEquals("abc123", server.user("ayse").password);
        assertFalse(activity.isFinishing());

        // The second user's account is refused as not active, and its password stays.
        assertEquals("Hesabınız aktif değil.", submit("zeynep", "490154203237518", "deniz7", "yeni12", "yeni12"));
        assertEquals("deniz7", server.user("zeynep").password);

        // With the server stopped, the same valid request cannot connect and a server error is
        // reported.
        server.stop();
        assertEquals("Server bağlantı hatası!", submit("ayse", "356938035643809", "abc123", "yeni12", "yeni12"));
    }

    @Test
    public void offlineTheScreenClosesAndSendsNothing() throws Exception {
        // A null active network makes the app see no connection.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        assertEquals("İnternet bağlantısı yok!", submit("ayse", "356938035643809", "abc123", "yeni12", "yeni12"));
        assertTrue(activity.isFinishing());
        // No progress dialog is left showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Half a second plus an idle gives any request sent anyway time to land; the password and
        // the last toast must still be unchanged.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("abc123", server.user("ayse").password);
        assertEquals("İnternet bağlantısı yok!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void localChecksSendNothing() throws Exception {
        // Each row is old password, new, repeat and expected toast: an empty field, five
        // characters, letters only, a space, and a repeat that differs.
        String[][] cases = {
                {"", "yeni12", "yeni12", "Şifre alanları boş olamaz."},
                {"abc123", "yen12", "yen12", "Şifre karakter sayısı 5'den büyük olmalı."},
                {"abc123", "yenisifre", "yenisifre", "Şifre çok zayıf!"},
                {"abc123", "yeni 12", "yeni 12", "Şifre çok zayıf!"},
                {"abc123", "yeni12", "yeni13", "Yeni Şifre ve Yeni Şifre Tekrarı aynı değil."},
        };
        for (String[] c : cases) {
            // Reset per case so getLatestDialog stays null unless this case opened a dialog, which
            // the assertion takes as a request going out.
            ShadowDialog.reset();
            assertEquals(c[3], submit("ayse", "356938035643809", c[0], c[1], c[2]));
            assertNull("no request for " + c[1], ShadowDialog.getLatestDialog());
        }
        assertEquals("abc123", server.user("ayse").password);
    }
}
