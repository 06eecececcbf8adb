/*
 * Robolectric tests of the account flows: each opens an AccountDialogs dialog on a ConfigActivity
 * and drives it through submit, which fills fields, presses the button and returns the toast or
 * new alert that answers. They then check the local prefs, the backend through server and Peer,
 * and which activity starts next. Each test logs in first through AppTest.login.
 */
package com.evrivio.panda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.evrivio.panda.activity.ConfigActivity;
import com.evrivio.panda.activity.SignupActivity;
import com.evrivio.panda.controller.LogoffController;
import com.evrivio.panda.database.dao.RoomsDAO;
import com.evrivio.panda.dialogs.AccountDialogs;
import com.evrivio.panda.utils.PrefsUtils;
import com.evrivio.panda.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTest {

    @Test
    public void userSetsAPasswordChangesItAndTheEmailThenRemovesTheAccount() throws Exception {
        // The returned code is kept to check later that the backend forgot this user.
        String code = login("Ana");
        ConfigActivity host = Robolectric.buildActivity(ConfigActivity.class).setup().get();

        AccountDialogs.changeTypeDialog(host);
        assertEquals(text(R.string.account_type_dlg_success),
                submit(R.id.type_email, "ana@mail.org", R.id.type_pass1, "one", R.id.type_pass2, "one"));
        AccountDialogs.changePassDialog(host);
        // "two" against "tow" fails locally; the dialog stays up, so the next submit corrects only
        // the confirmation field and keeps the other fields.
        assertEquals(text(R.string.account_pass_dlg_not_confirm), submit(R.id.old_pass, "one", R.id.new_pass1, "two", R.id.new_pass2, "tow"));
        assertEquals(text(R.string.account_pass_dlg_success), submit(R.id.new_pass2, "two"));
        // Only the hash of the new password is stored under login_pass, not its text.
        assertEquals(Utils.generateHash("two"), PrefsUtils.getString(ctx, "login_pass", null));
        // A Google account on the device gives the email dialog an address to offer.
        shadowOf(AccountManager.get(ctx)).addAccount(new Account("ana@gmail.com", "com.google"));
        AccountDialogs.changeEmailDialog(host);
        assertEquals(text(R.string.account_email_dlg_success), submit(R.id.old_pass, "two"));
        // The address is now taken on the server.
        assertEquals(-3, new Peer("Caio").call("account/changeToTM", "email", "ana@gmail.com", "pass", "x").getInt("c"));

        AccountDialogs.removeDialog(host);
        // "one" is no longer the password, so the account stays and a fresh dialog is needed for
        // the right one.
        assertEquals(text(R.string.account_remove), submit(R.id.old_pass, "one"));
        AccountDialogs.removeDialog(host);
        // No answer text is checked: submit's wait also ends once the app logs out.
        submit(R.id.old_pass, "two");
        // Removal clears the user on the backend and locally, closes the screen and sends the user
        // to signup.
        assertNull(server.userNick(code));
        assertNull(Utils.getUserCode(ctx));
        assertTrue(host.isFinishing());
        assertEquals(SignupActivity.class.getName(), shadowOf(ctx).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logoffEndsTheSessionAndWipesTheDevice() throws Exception {
        // A nick no other test uses, as the backend lives as long as the test run.
        String nick = "Leo" + System.nanoTime();
        login(nick);
        Peer peer = new Peer("Mia");
        // A stored friend room, checked below to be wiped by logoff.
        new RoomsDAO(ctx).add(room(5, "F", null, null));
        // The nick is unique, so exactly one online user matches before logoff.
        assertEquals(1, online(peer, nick));

        ConfigActivity host = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        new LogoffController(host).confirmLogoff();
        // Logoff finishes asynchronously; waitFor pumps the main looper until the login flag
        // drops.
        waitFor(() -> !Utils.isLogin(ctx));
        assertEquals(0, online(peer, nick));
        assertNull(Utils.getUserNick(ctx));
        assertNull(new RoomsDAO(ctx).get(5));
        assertTrue(host.isFinishing());
        Intent signup = shadowOf(ctx).getNextStartedActivity();
        assertEquals(SignupActivity.class.getName(), signup.getComponent().getClassName());
        // Signup starts with FLAG_ACTIVITY_CLEAR_TASK, so no earlier screen stays in the back
        // stack.
        assertTrue((signup.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void serverErrorCodesShowTheirMessages() throws Exception {
        login("Bia");
        new Peer("Caio").call("account/changeToTM", "email", "caio@mail.org", "pass", "x");
        shadowOf(AccountManager.get(ctx)).addAccount(new Account("caio@mail.org", "com.google"));
        // A second device account whose name is not an email address.
        shadowOf(AccountManager.get(ctx)).addAccount(new Account("bia", "com.google"));

        // -1: no password yet (a Facebook login): the screen closes.
        ConfigActivity host = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        AccountDialogs.changeEmailDialog(host);
        // A user without a password gets the generic error, is marked as a Facebook login and the
        // screen closes.
        assertEquals(text(R.string.error), submit(R.id.old_pass, "any"));
        assertEquals("FB", PrefsUtils.getString(ctx, "login_source", null));
        assertTrue(host.isFinishing());

        // The previous host finished, so a new one carries the remaining dialogs.
        host = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        AccountDialogs.changeTypeDialog(host);
        // An address without "@" gives the invalid-address answer.
        assertEquals(text(R.string.account_type_dlg_invalid), submit(R.id.type_email, "bia", R.id.type_pass1, "p", R.id.type_pass2, "p"));
        AccountDialogs.changeTypeDialog(host);
        assertEquals(text(R.string.account_type_dlg_exist), submit(R.id.type_email, "caio@mail.org", R.id.type_pass1, "p", R.id.type_pass2, "p"));
        AccountDialogs.changeTypeDialog(host);
        assertEquals(text(R.string.account_type_dlg_success), submit(R.id.type_email, "bia@mail.org", R.id.type_pass1, "p", R.id.type_pass2, "p"));
        AccountDialogs.changePassDialog(host);
        assertEquals(text(R.string.account_pass_dlg_equals), submit(R.id.old_pass, "q", R.id.new_pass1, "r", R.id.new_pass2, "r"));
        AccountDialogs.changeEmailDialog(host);
        // "q" is not the password set just above ("p"), so the email change is refused.
        assertEquals(text(R.string.account_email_dlg_invalid_p), submit(R.id.old_pass, "q"));
        AccountDialogs.changeEmailDialog(host);
        // With the right password, the spinner's default entry gives the exists answer.
        assertEquals(text(R.string.account_email_dlg_exists), submit(R.id.old_pass, "p"));
        AccountDialogs.changeEmailDialog(host);
        ((Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.new_email)).setSelection(1);
        // Choosing the second entry gives the invalid-email answer.
        assertEquals(text(R.string.account_email_dlg_invalid_e), submit(R.id.old_pass, "p"));
    }

    private String text(int res) {
        return ctx.getString(res);
    }

    /**
     * Counts online users matching nick through the backend search, reading the total under "d"
     * from page 1 of up to 40.
     */
    private int online(Peer peer, String nick) throws Exception {
        return peer.call("search/search", "txt", nick, "online", "true", "pag", "1", "amount", "40")
                .getJSONObject("d").getInt("total");
    }

    /** Fills the dialog on screen, presses its button and returns the toast or alert in answer. */
    private String submit(Object... idsAndTexts) throws Exception {
        Dialog d = ShadowDialog.getLatestDialog();
        for (int i = 0; i < idsAndTexts.length; i += 2) {
            ((EditText) d.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
        }
        // Toast count and latest alert are taken before the click, so only answers to this press
        // are returned.
        final int toasts = ShadowToast.shownToastCount();
        final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        d.findViewById(R.id.btn).performClick();
        // Logout also ends the wait, since removal and some server errors end the session.
        waitFor(() -> ShadowToast.shownToastCount() > toasts || alert(before) != null || !Utils.isLogin(ctx));
        if (ShadowToast.shownToastCount() > toasts) {
            return ShadowToast.getTextOfLatestToast();
        }
        // Null when neither a new toast nor a new alert appeared, as after a logout.
        return alert(before) == null ? null : shadowOf(alert(before)).getMessage().toString();
    }

    private static AlertDialog alert(AlertDialog before) {
        AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
        // The progress dialog is an AlertDialog too and is skipped; an unchanged latest alert
        // means no new answer.
        return a != before && !(a instanceof ProgressDialog) ? a : null;
    }
}
