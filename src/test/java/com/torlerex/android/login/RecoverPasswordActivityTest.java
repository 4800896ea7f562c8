/*
 * Drives password recovery end to end through Robolectric. It goes from the main screen to the
 * tour's sign-in form, then to the recovery screen, with the typed email carried over. A reset for
 * an unknown address is rejected and shown as an error on the email field. A reset for a known
 * address is accepted and shown as a dialog whose neutral button closes the screen.
 */
package com.torlerex.android.login;

import android.app.AlertDialog;
import android.widget.EditText;

import com.torlerex.android.AppTest;
import com.torlerex.android.Backend;
import com.torlerex.android.MainActivity;
import com.torlerex.android.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RecoverPasswordActivityTest extends AppTest {

    @Test
    public void forgotPasswordFromTheSignInForm() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.sign_in_button).performClick();
        // getNextStartedActivity takes the intent off Robolectric's queue, so each screen is built
        // from exactly the intent its predecessor sent.
        TourActivity tour = Robolectric.buildActivity(TourActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        tour.findViewById(R.id.sign_in).performClick();
        ((EditText) tour.findViewById(R.id.email)).setText("nobody@example.com");
        tour.findViewById(R.id.forgot_password).performClick();

        final RecoverPasswordActivity recover = Robolectric.buildActivity(RecoverPasswordActivity.class,
                shadowOf(tour).getNextStartedActivity()).setup().get();
        final EditText email = (EditText) recover.findViewById(R.id.email);
        assertEquals("nobody@example.com", email.getText().toString());

        recover.findViewById(R.id.reset_button).performClick();
        // The reset answer arrives asynchronously, so the test waits on the field error rather
        // than a fixed delay.
        Backend.idleUntil(() -> email.getError() != null);
        assertEquals("No account with this email", email.getError().toString());
        assertTrue(email.hasFocus());
        // An unknown address is reported only on the field, with no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        email.setText("shopper@example.com");
        recover.findViewById(R.id.reset_button).performClick();
        Backend.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Check your email", shadowOf(dialog).getTitle().toString());
        // The screen stays open until the dialog's button is pressed.
        assertFalse(recover.isFinishing());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Backend.idleUntil(recover::isFinishing);
    }
}
