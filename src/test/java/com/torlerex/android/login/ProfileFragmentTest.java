/*
 * Tests the signed-in profile screen inside MainActivity. It covers loading the profile and saving
 * name and e-mail when a field loses focus. It also covers the subscription and alert switches,
 * password changes with a confirmation, and checks made before saving. Further tests cover server
 * errors placed on fields, taking or picking a photo, and signing out. setUp signs in through
 * Backend, opens the profile from the drawer header and keeps the three text fields that each test
 * drives. queuedProfileUpdates counts queued PUT requests to prove that nothing was sent.
 * nextDialog waits for an alert dialog and clears it, so that a later call sees only a newer one.
 */
package com.torlerex.android.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.onesignal.OneSignal;
import com.torlerex.android.AppTest;
import com.torlerex.android.Backend;
import com.torlerex.android.BlackFridayApplication;
import com.torlerex.android.MainActivity;
import com.torlerex.android.R;
import com.torlerex.android.model.Session;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileFragmentTest extends AppTest {
    /**
     * The signed-in session from setUp; tests read its profile and token to see the server's
     * answers.
     */
    private Session session;
    private MainActivity main;
    private EditText name;
    private EditText email;
    private EditText password;

    /** Signs in, starts the main screen and opens the profile from the drawer header. */
    @Before
    public void setUp() {
        session = Backend.signIn();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final View header = main.findViewById(R.id.drawer_item_profile);
        // The header only shows once sign-in has reached the drawer. The fields are kept only
        // after the e-mail holds text, meaning the profile has loaded.
        Backend.idleUntil(() -> header.getVisibility() == View.VISIBLE);
        header.performClick();
        Backend.idleUntil(() -> main.findViewById(R.id.email) != null
                && ((EditText) main.findViewById(R.id.email)).length() > 0);
        name = (EditText) main.findViewById(R.id.name);
        email = (EditText) main.findViewById(R.id.email);
        password = (EditText) main.findViewById(R.id.password);
    }

    private static int queuedProfileUpdates() {
        final int[] count = {0};
        // cancelAll runs the filter over every queued request, and count[0]++ < 0 is false from 0
        // upward, so each PUT is counted and none is cancelled.
        BlackFridayApplication.getInstance().getRequestQueue().cancelAll(r -> r.getMethod() == Request.Method.PUT && count[0]++ < 0);
        return count[0];
    }

    private static AlertDialog nextDialog() {
        Backend.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // reset clears the latest dialog, so the next call waits for a new one.
        ShadowAlertDialog.reset();
        return dialog;
    }

    @Test
    public void profileLoadsAndNameAndEmailAreSavedWhenTheFieldLosesFocus() {
        assertEquals("Sam Shopper", name.getText().toString());
        assertEquals("shopper@example.com", email.getText().toString());
        assertTrue(((CheckBox) main.findViewById(R.id.email_subscribe)).isChecked());
        TextView message = (TextView) main.findViewById(R.id.email_subscribe_message);

        // Moving focus from the name field to the e-mail field saves the new name, which the
        // drawer header then shows.
        name.requestFocus();
        name.setText("Samantha");
        email.requestFocus();
        final TextView drawerName = (TextView) main.findViewById(R.id.drawer_item_profile).findViewById(R.id.name);
        // The save reloads the profile, which must be back before the e-mail is typed.
        Backend.idleUntil(() -> "Samantha".contentEquals(drawerName.getText()) && Backend.pendingRequests() == 0);

        email.requestFocus();
        email.setText("sam@example.com");
        // Leaving the changed e-mail field saves it, and the subscribed profile answers with a
        // verification dialog and a new subscribe message.
        name.requestFocus();
        // A subscriber's new address has to be verified.
        assertEquals("We sent a verification email to sam@example.com. Follow its link to confirm your address.",
                shadowOf(nextDialog()).getMessage().toString());
        assertEquals("Please verify your email address to receive deal alerts.", message.getText().toString());
    }

    @Test
    public void subscribingAsksToVerifyTheMessageAsksAgainAndAlertsSetTheTag() {
        CheckBox subscribe = (CheckBox) main.findViewById(R.id.email_subscribe);
        final TextView message = (TextView) main.findViewById(R.id.email_subscribe_message);
        // The box starts checked, so the first click unsubscribes and opens no dialog. The second
        // click subscribes again and asks for verification, and tapping the message asks once
        // more.
        subscribe.performClick();
        Backend.idleUntil(() -> !session.getProfile().isSubscribed());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        subscribe.performClick();
        assertEquals("Verification email sent", shadowOf(nextDialog()).getTitle().toString());
        assertEquals("Please verify your email address to receive deal alerts.", message.getText().toString());
        message.performClick();
        assertEquals("Verification email sent", shadowOf(nextDialog()).getTitle().toString());

        CheckBox alerts = (CheckBox) main.findViewById(R.id.alerts_subscribe);
        // The expected tag is the state after the click: 1 if the box was unchecked before, 0 if
        // checked. OneSignal.getTags answers through a callback, hence the wait.
        String unchecked = alerts.isChecked() ? "0" : "1";
        alerts.performClick();
        final String[] tag = new String[1];
        OneSignal.getTags(tags -> tag[0] = tags.optString("alerts"));
        Backend.idleUntil(() -> tag[0] != null);
        assertEquals(unchecked, tag[0]);
    }

    @Test
    public void aNewPasswordIsSavedOnlyWhenTheConfirmationMatches() {
        String oldToken = session.getToken();
        password.setText("newpass");
        // Done on the password field starts the save, which first asks for the new password again
        // in a dialog.
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AlertDialog confirm = nextDialog();
        assertEquals("Confirm your new password", shadowOf(confirm).getTitle().toString());
        ((EditText) shadowOf(confirm).getView()).setText("newpas");
        // A confirmation one letter short puts an error on the password field and queues no PUT.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Backend.idleUntil(() -> password.getError() != null);
        assertEquals("The passwords don't match", password.getError().toString());
        assertEquals(0, queuedProfileUpdates());

        // Done again brings a fresh dialog. With matching text the password is saved, the field is
        // emptied and the session gets a new token.
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        confirm = nextDialog();
        ((EditText) shadowOf(confirm).getView()).setText("newpass");
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The server starts a new session for the new password.
        Backend.idleUntil(() -> password.length() == 0 && !oldToken.equals(session.getToken()));
        assertNull(password.getError());
    }

    @Test
    public void saveChecksMarkTheFieldAndSendNothing() {
        // Three characters fail the length check, which marks and focuses the password field while
        // the e-mail stays free of error.
        password.setText("abc");
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("The password must have at least 4 characters", password.getError().toString());
        assertTrue(password.hasFocus());
        assertNull(email.getError());

        // With the e-mail emptied and the short password still present, the e-mail error is the
        // one shown and focused.
        email.setText("");
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("This field is required", email.getError().toString());
        assertTrue(email.hasFocus());

        // The password is cleared so that only the e-mail format is at fault; none of these checks
        // sends a request or opens a dialog.
        password.setText("");
        email.setText("shopper.example.com");
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("This email address is invalid", email.getError().toString());
        assertEquals(0, queuedProfileUpdates());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void serverMessagesGoToTheirField() throws Exception {
        // handleFailure is private, so it is called by reflection with a VolleyError whose body is
        // JSON with an error field.
        Method handleFailure = ProfileFragment.class.getDeclaredMethod("handleFailure", VolleyError.class);
        handleFailure.setAccessible(true);
        String[] messages = {"Name can't be blank", "Email and password don't match", "Password is too short", "Try later"};
        EditText[] fields = {name, email, password, null};
        // Messages about the name, e-mail or password become errors on that field and focus it.
        // Try later matches none of them and shows in a dialog instead.
        for (int i = 0; i < messages.length; i++) {
            // Away from the name and e-mail fields, whose focus loss saves the form.
            password.requestFocus();
            handleFailure.invoke(main.getCurrentFragment(), new VolleyError(new NetworkResponse(
                    ("{\"error\":\"" + messages[i] + "\"}").getBytes("UTF-8"))));
            if (fields[i] != null) {
                assertEquals(messages[i], fields[i].getError().toString());
                assertTrue(fields[i].hasFocus());
                assertNull(ShadowAlertDialog.getLatestAlertDialog());
            }
        }
        assertEquals("Try later", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPhotoIsScaledRotatedCroppedUploadedAndShown() throws Exception {
        main.findViewById(R.id.image).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        // The chooser's first initial intent is the camera, and its EXTRA_OUTPUT names the file
        // the photo is written to.
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        File file = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // The camera's landscape photo, left half red and right half blue, taken turned.
        Bitmap photo = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        // The whole 800 x 600 picture is painted blue, then clipped to the left 400 columns and
        // painted red.
        canvas.drawColor(Color.BLUE);
        canvas.clipRect(0, 0, 400, 600);
        canvas.drawColor(Color.RED);
        FileOutputStream out = new FileOutputStream(file);
        photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
        ExifInterface exif = new ExifInterface(file.getPath());
        // The EXIF orientation says the picture must be turned 90 degrees clockwise to stand
        // upright, which carries its red left half to the top.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // The camera answers with an intent that carries no data.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent());

        // Turned upright, the red half is on top; the square is cut from the middle.
        Bitmap square = BitmapFactory.decodeFile(file.getPath());
        // The file is overwritten in place with a square. From 600 pixels on the short side, it
        // must have been scaled to between 200 and 599.
        assertEquals(square.getWidth(), square.getHeight());
        assertTrue(square.getWidth() >= 200 && square.getWidth() < 600);
        assertRedOverBlue(square);

        final ImageView image = (ImageView) main.findViewById(R.id.image);
        final ImageView drawerImage = (ImageView) main.findViewById(R.id.drawer_item_profile).findViewById(R.id.image);
        // The uploaded picture appears both on the profile and in the drawer header, and each gets
        // the same red-over-blue check.
        Backend.idleUntil(() -> bitmapOf(image) != null && bitmapOf(drawerImage) != null);
        assertRedOverBlue(bitmapOf(image));
        assertRedOverBlue(bitmapOf(drawerImage));
    }

    /** A picture provider that finds nothing. */
    public static class NoPictures extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // An empty cursor with the requested columns, so any lookup finds no row.
            return new MatrixCursor(projection);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void aPickedPictureTheProviderCannotFindIsRefused() {
        // Registers NoPictures under the authority pictures.example, so the content URI picked
        // below resolves to it.
        Robolectric.buildContentProvider(NoPictures.class).create("pictures.example");
        main.findViewById(R.id.image).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://pictures.example/1")));
        // A picture the provider cannot find ends in the invalid-image error dialog.
        assertEquals(main.getString(R.string.error_invalid_image), shadowOf(nextDialog()).getMessage().toString());
    }

    private static Bitmap bitmapOf(ImageView view) {
        // Null unless the view shows a BitmapDrawable.
        Drawable drawable = view.getDrawable();
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    private static void assertRedOverBlue(Bitmap bitmap) {
        // Samples the middle column two pixels in from the top and bottom, with loose thresholds
        // that leave room for JPEG blur and scaling.
        int top = bitmap.getPixel(bitmap.getWidth() / 2, 2);
        int bottom = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() - 3);
        assertTrue(Color.red(top) > 200 && Color.blue(top) < 60);
        assertTrue(Color.blue(bottom) > 200 && Color.red(bottom) < 60);
    }

    @Test
    public void signOutEmptiesTheSessionAndOpensTheTour() {
        // Signing out empties the session, swaps the drawer's profile header for the sign-in item
        // and opens the tour; the profile fragment is replaced some time after.
        main.findViewById(R.id.sign_out_button).performClick();

        assertFalse(session.isSignedIn());
        assertEquals(View.VISIBLE, main.findViewById(R.id.drawer_item_signin).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.drawer_item_profile).getVisibility());
        assertEquals(TourActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        Backend.idleUntil(() -> !(main.getCurrentFragment() instanceof ProfileFragment));
    }
}
