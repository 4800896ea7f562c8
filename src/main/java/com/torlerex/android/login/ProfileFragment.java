/*
 * Runs the account settings screen. It fetches the profile, shows it in a form, saves edits, and
 * uploads a new profile picture. A fetch goes through createRequest, then onResponse stores the
 * profile in the fragment and the session, then loadProfile fills the views. Edits go through
 * saveProfile for validation, then confirmPassword when a new password was typed, then
 * performSave. The field updateRequest blocks a second save while one is in flight. A picture goes
 * from the chooser to onActivityResult, then setProfileImage, then resizeImage (subsample, EXIF
 * rotate, square crop), then uploadProfileImage, and a success triggers a new profile fetch.
 */
package com.torlerex.android.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.torlerex.android.Analytics;
import com.torlerex.android.BlackFridayApplication;
import com.torlerex.android.MainActivity;
import com.torlerex.android.R;
import com.torlerex.android.model.Profile;
import com.torlerex.android.model.Session;
import com.torlerex.android.navigation.NavigationFragment;
import com.torlerex.android.net.API;
import com.torlerex.android.net.APIRequest;
import com.torlerex.android.net.MultipartRequest;
import com.torlerex.android.util.ImageUtils;
import com.onesignal.OneSignal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The fragment itself is both the success and the error listener of the profile fetch built in
 * createRequest.
 */
public class ProfileFragment extends NavigationFragment implements Response.Listener<Profile>, Response.ErrorListener {

    private static final String TAG = "SettingsFragment";
    /**
     * Single file in Pictures/BlackFriday used twice: the camera writes its full photo here, and
     * resizeImage writes the resized upload copy here.
     */
    private static final String PROFILE_IMAGE_NAME = "profile.jpg";
    /**
     * Target edge in pixels for subsampling in loadScaledImage. Subsampling only reduces by whole
     * factors, so the decoded image is usually larger than this.
     */
    private static final int UPLOAD_IMAGE_SIZE = 200;
    /**
     * Request code that onActivityResult matches to tell the picture chooser result from other
     * results.
     */
    private static final int ACTION_REQUEST_IMAGE = 100;

    private SwipeRefreshLayout swipeLayout;
    private NetworkImageView imageView;
    private Drawable defaultImageDrawable;
    private EditText nameView;
    private EditText emailView;
    private EditText passwordView;
    private CheckBox emailSubscribeCheckBox;
    private TextView emailSubscribeMessage;
    private CheckBox alertsSubscribeCheckBox;

    private Profile profile;

    private ProgressDialog progressDialog;
    /**
     * Non-null while a profile update is in flight. saveProfile does nothing until the success
     * callback or handleFailure resets it to null.
     */
    private APIRequest<Map> updateRequest;

    public ProfileFragment() {
        // Retaining the instance keeps profile and updateRequest across activity recreation. Only
        // the views are rebuilt, in onCreateView.
        setRetainInstance(true);
    }

    @Override
    public void configureInActivity(MainActivity activity) {
        activity.getSupportActionBar().setTitle(R.string.title_fragment_settings);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        if (view != null) {
            swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
            swipeLayout.setColorSchemeResources(R.color.bf_blue, R.color.price_green, R.color.bf_blue, R.color.price_green);
            // loaded is the inherited flag set in onResponse, so the spinner appears only until
            // the first profile has arrived.
            if (!loaded) {
                swipeLayout.setRefreshing(true);
            }
            // The pull gesture is disabled. The refresh indicator serves only as a busy spinner
            // for fetches and uploads.
            swipeLayout.setEnabled(false);

            defaultImageDrawable = getActivity().getResources().getDrawable(R.drawable.ic_user_grey);
            imageView = (NetworkImageView) view.findViewById(R.id.image);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dispatchTakePictureIntent();
                }
            });

            nameView = (EditText) view.findViewById(R.id.name);
            // Name and email are saved when focus leaves the field, not on each keystroke.
            nameView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        saveProfile();
                    }
                }
            });

            emailView = (EditText) view.findViewById(R.id.email);
            emailView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        saveProfile();
                    }
                }
            });

            passwordView = (EditText) view.findViewById(R.id.password);
            passwordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                    saveProfile();
                    // Every editor action triggers a save. Only the done action and IME_NULL (the
                    // Enter key) are consumed, so other actions keep their default behaviour.
                    if (id == R.id.done_action || id == EditorInfo.IME_NULL) {
                        return true;
                    }
                    return false;
                }
            });

            emailSubscribeCheckBox = (CheckBox) view.findViewById(R.id.email_subscribe);
            emailSubscribeCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveProfile();
                }
            });

            emailSubscribeMessage = (TextView) view.findViewById(R.id.email_subscribe_message);
            emailSubscribeMessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the verify message asks the server to resend the verification email,
                    // and on success shows the same dialog used after a subscribed save.
                    APIRequest<Map> request = API.verifyRequest(
                            new Response.Listener<Map>() {
                                @Override
                                public void onResponse(Map response) {
                                    showVerifyEmailSent();
                                }
                            },
                            null);
                    BlackFridayApplication.addRequest(request);
                }
            });

            alertsSubscribeCheckBox = (CheckBox) view.findViewById(R.id.alerts_subscribe);
            alertsSubscribeCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveProfile();
                }
            });

            final Button signOutButton = (Button) view.findViewById(R.id.sign_out_button);
            signOutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Analytics.trackEvent("ui_action", "button_press", "profile_sign_out");
                    signOut();
                }
            });

            // The tags arrive asynchronously. A missing alerts tag makes optString return an empty
            // string, so the box stays unchecked. Only the exact value "1" checks it, matching
            // what performSave sends.
            OneSignal.getTags(new OneSignal.GetTagsHandler() {
                @Override
                public void tagsAvailable(JSONObject tags) {
                    boolean alertsSubscribed = tags.optString(MainActivity.PUSH_CATEGORY.alerts.toString()).equals("1");
                    alertsSubscribeCheckBox.setChecked(alertsSubscribed);
                }
            });

            // Refills the new views from a profile kept by the retained instance. Before the first
            // fetch returns, profile is null and nothing is filled.
            loadProfile();
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        // Nulling the image view is what lets loadProfile detect that the view is gone when a late
        // response arrives.
        imageView = null;
        super.onDestroyView();
    }

    @Override
    protected void finishRequest() {
        // Stops the spinner before the base class finishes its own request handling.
        swipeLayout.setRefreshing(false);
        super.finishRequest();
    }

    @Override
    public void cancelRequest() {
        swipeLayout.setRefreshing(false);
        super.finishRequest();
    }

    @Override
    protected APIRequest createRequest(boolean reload) {
        // The reload flag is ignored, so every fetch, including the one after an image upload, is
        // the same profile request.
        return API.profileRequest(this, this);
    }
    
    @Override
    public void onErrorResponse(VolleyError error) {
        // On a failed fetch, the error is reported and finishRequest still runs so the spinner
        // stops.
        API.handleError(getActivity(), error);
        finishRequest();
    }

    @Override
    public void onResponse(Profile profile) {
        // Stored before loadProfile runs, because loadProfile reads this field rather than its
        // argument.
        this.profile = profile;

        Session session = BlackFridayApplication.getInstance().getSession();
        // Hands the fetched profile to the shared session and notifies its listeners, so other
        // screens see the same data.
        session.setProfile(profile);
        session.notifyNewProfile(profile, false);

        loaded = true;
        loadProfile();
        finishRequest();
    }

    private void loadProfile() {
        // Responses can arrive after the fragment is detached, when getActivity() is null, or
        // after its view is destroyed, when imageView is null.
        if (profile != null && getActivity() != null && imageView != null) {
            Map<Integer,String> urls = profile.getPictureURLs();
            if (urls != null) {
                // The size passed is the pixel size of the profile_image_size dimension, so
                // ImageUtils can choose among the server's picture URLs.
                int targetSize = getActivity().getResources().getDimensionPixelSize(R.dimen.profile_image_size);
                String url = ImageUtils.getPictureURLForSize(urls, targetSize);
                imageView.setImageUrl(url, BlackFridayApplication.getInstance().getImageLoader());
            } else {
                imageView.setImageDrawable(defaultImageDrawable);
            }

            nameView.setText(profile.getName());
            emailView.setText(profile.getEmail());
            emailSubscribeCheckBox.setChecked(profile.isSubscribed());
            // The verify prompt appears only for a subscribed but unverified address. For every
            // other case the text is cleared, so a stale prompt never remains.
            if (profile.isSubscribed() && !profile.isEmailVerified()) {
                emailSubscribeMessage.setText(R.string.message_verify);
            } else {
                emailSubscribeMessage.setText("");
            }
        }
    }

    /**
     * Validates the form and then saves, either directly or after password confirmation. The whole
     * method is skipped while updateRequest is pending, so rapid focus changes and clicks do not
     * start overlapping updates.
     */
    private void saveProfile() {
        if (updateRequest == null) {
            boolean cancel = false;
            View focusView = null;

            String newPassword = passwordView.getText().toString();
            // An empty password means keep the current one. A non-empty one needs at least 4
            // characters, so "abc" is rejected and "abcd" passes.
            if (!TextUtils.isEmpty(newPassword) && newPassword.length() < 4) {
                passwordView.setError(getString(R.string.error_invalid_password));
                focusView = passwordView;
                cancel = true;
            }

            // The email check runs after the password check. When both fail, focusView ends on the
            // email field and the password error stays visible.
            String newEmail = emailView.getText().toString();
            if (TextUtils.isEmpty(newEmail)) {
                emailView.setError(getString(R.string.error_field_required));
                focusView = emailView;
                cancel = true;
            } else if (!newEmail.contains("@")) {
                emailView.setError(getString(R.string.error_invalid_email));
                focusView = emailView;
                cancel = true;
            }

            if (cancel) {
                focusView.requestFocus();
            } else {
                // A typed password goes through the confirmation dialog. Without one, the save
                // happens at once.
                if (!TextUtils.isEmpty(newPassword)) {
                    confirmPassword();
                } else {
                    performSave();
                }
            }
        }
    }

    /**
     * Asks the user to retype the new password in a dialog. On OK it compares the input with the
     * password field as it is at that moment. An empty confirmation always counts as a mismatch,
     * and a mismatch puts the error on the password field instead of saving.
     */
    private void confirmPassword() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.message_title_confirm_password);
        final EditText input = new EditText(getActivity());
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        builder.setView(input);
        builder.setPositiveButton(getString(R.string.action_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String confirmation = input.getText().toString();
                if (!TextUtils.isEmpty(confirmation) && confirmation.equals(passwordView.getText().toString())) {
                    performSave();
                } else {
                    passwordView.setError(getString(R.string.error_passwords_dont_match));
                    passwordView.requestFocus();
                }
            }
        });
        builder.setNegativeButton(getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        final AlertDialog dialog = builder.show();
        // Forces the keyboard open so the user can type into the dialog's field at once.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    private void performSave() {
        // The alerts push tag is sent before and independently of the server update, so it changes
        // even if the profile update later fails.
        OneSignal.sendTag(MainActivity.PUSH_CATEGORY.alerts.toString(), alertsSubscribeCheckBox.isChecked() ? "1" : "0");

        // Earlier validation errors are cleared before sending, so only errors from this attempt
        // remain.
        nameView.setError(null);
        nameView.clearFocus();
        emailView.setError(null);
        emailView.clearFocus();
        passwordView.setError(null);
        passwordView.clearFocus();

        final String newName = nameView.getText().toString();
        final String newEmail = emailView.getText().toString();
        final String newPassword = passwordView.getText().toString();
        final boolean newSubscribed = emailSubscribeCheckBox.isChecked();
        // Computed before sending because the callback changes profile. Example: the stored
        // profile is subscribed with a@x, and the user switches to b@x with the box checked, which
        // gives true. If the box is unchecked, the result is always false.
        final boolean needsToVerify = newSubscribed && (profile == null || !profile.isSubscribed() || !newEmail.equals(profile.getEmail()));

        updateRequest = API.updateProfileRequest(newName, newEmail, newPassword, newSubscribed, new Response.Listener<Map>() {
            @Override
            public void onResponse(Map response) {
                hideProgressDialog();

                // The local profile is patched from the values captured when the request was sent,
                // not fetched again.
                if (profile != null) {
                    profile.setName(newName);
                    profile.setEmail(newEmail);
                    profile.setSubscribed(newSubscribed);
                }

                // Clearing the password means the next save neither resends it nor asks for
                // confirmation again.
                passwordView.setText("");

                if (needsToVerify) {
                    showVerifyEmailSent();
                    if (profile != null) {
                        profile.setEmailVerified(false);
                    }
                }

                // The response map is passed to API.handleSessionToken before the session
                // listeners are told about the changed profile.
                API.handleSessionToken(response);

                Session session = BlackFridayApplication.getInstance().getSession();
                if (session != null && profile != null) {
                    session.notifyNewProfile(profile, false);
                }

                loadProfile();

                // Reset last, so no new save can start until this callback has finished updating
                // the views.
                updateRequest = null;
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                handleFailure(error);
            }
        });
        BlackFridayApplication.addRequest(updateRequest);
    }

    /**
     * Resets the in-flight guard so the user can retry. The parsed server message is routed to a
     * field by keyword, checking name, then email, then password. Example: "Email has already been
     * taken" goes to the email field. A message mentioning both name and email goes to the name
     * field. A null or unmatched message falls back to the generic error handler.
     */
    private void handleFailure(VolleyError e) {
        Log.w("BF", "Failed to update profile", e);
        updateRequest = null;
        hideProgressDialog();

        String message = API.parseError(e);
        if (message != null && (message.contains("Name") || message.contains("name"))) {
            nameView.setError(message);
            nameView.requestFocus();
        } else if (message != null && (message.contains("Email") || message.contains("email"))) {
            emailView.setError(message);
            emailView.requestFocus();
        } else if (message != null && (message.contains("Password") || message.contains("password"))) {
            passwordView.setError(message);
            passwordView.requestFocus();
        } else {
            API.handleError(getActivity(), e);
        }
    }

    private void showVerifyEmailSent() {
        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setTitle(R.string.message_title_verification_sent);
        // The message is formatted with the email field's current text, which after a save is the
        // newly submitted address.
        alertDialog.setMessage(String.format(getString(R.string.message_verification_sent), emailView.getText()));
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.action_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        alertDialog.show();
    }

    /**
     * Shows the first message listed under field in a server error map, prefixed with the field
     * name. Example: field "email" mapped to ["is invalid"] sets "email is invalid". It returns
     * whether a message was set, so callers can combine results and focus only the first failing
     * field.
     */
    private boolean showErrors(Map errors, String field, EditText view, boolean focus) {
        boolean hasErrors = false;
        List<String> fieldErrors = (List<String>)errors.get(field);
        if (fieldErrors != null && fieldErrors.size() > 0) {
            view.setError(field + " " + fieldErrors.get(0));
            if (focus) {
                view.requestFocus();
            }
            hasErrors = true;
        }
        return hasErrors;
    }

    /**
     * Each call creates a new indeterminate dialog and stores it for hideProgressDialog to
     * dismiss.
     */
    private void showProgressDialog() {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.label_updating));
        progressDialog.show();
    }

    /**
     * Can be called when no dialog is showing, as the save callbacks do, and repeated calls are
     * harmless.
     */
    private void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Ends the shared session and then switches the navigation drawer to its signed-out items and
     * the sign-in screen.
     */
    private void signOut() {
        Session session = BlackFridayApplication.getInstance().getSession();
        session.signOut();

        MainActivity.getNavigationDrawer().showSignedOutItems();
        MainActivity.getNavigationDrawer().showSignIn();
    }
    
    /**
     * Offers the gallery pick as the chooser's main intent and camera capture as an extra entry.
     * The camera is told to write its full-size photo to the profile image file, which
     * setProfileImage reads back.
     */
    private void dispatchTakePictureIntent() {
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        galleryIntent.setType("image/*");
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, getProfileImageUri(PROFILE_IMAGE_NAME));

        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        Intent[] intentArray =  {cameraIntent};
        chooserIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.title_picture_chooser));
        chooserIntent.putExtra(Intent.EXTRA_INTENT, galleryIntent);
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

        startActivityForResult(chooserIntent, ACTION_REQUEST_IMAGE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Cancelled results and other request codes go only to the superclass.
        if (requestCode == ACTION_REQUEST_IMAGE && resultCode == Activity.RESULT_OK) {
            setProfileImage(intent);
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private void setProfileImage(Intent intent) {
        Uri chosenImageUri;
        if (intent != null && intent.getData() != null) {
            chosenImageUri = getMediaFileUri(intent.getData());
        } else {
            // A camera capture returns no intent or one without data, since the photo went to the
            // EXTRA_OUTPUT file, so read it back from there.
            chosenImageUri = getProfileImageUri(PROFILE_IMAGE_NAME);
        }

        // Only the gallery branch can yield null here, via getMediaFileUri. The camera branch
        // always builds a Uri.
        if (chosenImageUri == null) {
            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            alertDialogBuilder.setTitle(R.string.prompt_error);
            alertDialogBuilder.setIcon(R.drawable.ic_menu_logo);
            alertDialogBuilder.setMessage(R.string.error_invalid_image);
            alertDialogBuilder.setNeutralButton(R.string.action_ok, null);

            final AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        } else if (resizeImage(chosenImageUri, getProfileImageUri(PROFILE_IMAGE_NAME))) {
            uploadProfileImage(getProfileImageFile(PROFILE_IMAGE_NAME), "image/jpeg");
        }
    }

    /**
     * Decodes a subsampled bitmap, rotates it by EXIF orientation, and crops it to a centred
     * square, then writes it as JPEG. After each step the previous bitmap is recycled only when
     * the step returned a different instance, because createBitmap can hand back its input. It
     * returns false when decoding fails or the file cannot be written.
     */
    private boolean resizeImage(Uri sourceUri, Uri destUri) {
        boolean resized = false;
        // Both sources reach here as file URIs or parsed plain paths, so getPath gives a file
        // system path.
        File sourceFile = new File(sourceUri.getPath());
        Bitmap bitmap = loadScaledImage(sourceFile);
        if (bitmap != null) {
            Bitmap newBitmap = rotateBitmap(sourceFile, bitmap);
            if (newBitmap != bitmap) {
                bitmap.recycle();
                bitmap = newBitmap;
            }

            if (bitmap != null) {
                newBitmap = cropBitmap(bitmap);
                if (newBitmap != bitmap) {
                    bitmap.recycle();
                    bitmap = newBitmap;
                }

                if (bitmap != null) {
                    File destFile = new File(destUri.getPath());
                    try {
                        FileOutputStream outStream = new FileOutputStream(destFile);
                        // JPEG quality 90 on a 0 to 100 scale.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outStream);
                        outStream.close();
                    } catch (IOException e) {
                        Log.i(TAG, "Error saving resized profile image", e);
                        // On a write failure the method returns false, so no upload is attempted.
                        return resized;
                    }
                    bitmap.recycle();
                    resized = true;
                }
            }
        }
        return resized;
    }

    private Bitmap loadScaledImage(File file) {
        // Target dimensions of the uploaded image
        int targetW = UPLOAD_IMAGE_SIZE;
        int targetH = UPLOAD_IMAGE_SIZE;

        // Get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight and allocates
        // no pixels.
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bmOptions);
        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;

        // Determine how much to scale down the image
        int scaleFactor = Math.min(photoW/targetW, photoH/targetH);

        // Decode the image file into a subsampled Bitmap
        bmOptions.inJustDecodeBounds = false;
        bmOptions.inSampleSize = scaleFactor;
        // inPurgeable lets the system reclaim the pixel memory on older Android versions; newer
        // ones ignore it.
        bmOptions.inPurgeable = true;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), bmOptions);
    }

    private Bitmap rotateBitmap(File sourceFile, Bitmap bitmap) {
        // No EXIF data, an unreadable file or an unlisted orientation keeps angle 0, so no
        // rotation happens.
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        try {
            ExifInterface exif = new ExifInterface(sourceFile.getPath());
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            // keep the normal orientation
        }

        int angle = 0;
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
            angle = 90;
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
            angle = 180;
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
            angle = 270;
        }

        // Example: ORIENTATION_ROTATE_90 on a 408x306 bitmap yields a new 306x408 bitmap.
        // Filtering is on to smooth the rotated pixels.
        if (angle != 0) {
            Matrix mat = new Matrix();
            mat.postRotate(angle);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat, true);
        }
        return bitmap;
    }

    /**
     * Cuts the largest centred square. Example: 408x306 gives x = 204 - 153 = 51, y = 0, size 306.
     * A 306x408 bitmap gives x = 0, y = 51.
     */
    private Bitmap cropBitmap(Bitmap bitmap) {
        int x,y,size;
        if (bitmap.getWidth() >= bitmap.getHeight()) {
            x = bitmap.getWidth()/ 2 - bitmap.getHeight() / 2;
            y = 0;
            size = bitmap.getHeight();
        } else {
            x = 0;
            y = bitmap.getHeight() / 2 - bitmap.getWidth()/ 2;
            size = bitmap.getWidth();
        }
        return Bitmap.createBitmap(bitmap, x, y, size, size);
    }

    /**
     * Sends the image as a multipart upload and shows the spinner while it is in flight. On
     * success the spinner stops and performRequest(true) runs, which through createRequest is
     * another profile fetch. On failure the error is only logged and the spinner stops.
     */
    private void uploadProfileImage(File imageFile, String mimetype) {
        MultipartRequest<Map> request = API.profileImageRequest(imageFile, mimetype, new Response.Listener<Map>() {
            @Override
            public void onResponse(Map response) {
                Log.d(TAG, "Profile image uploaded");
                swipeLayout.setRefreshing(false);
                performRequest(true);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "Profile image failed to upload: " + error.getMessage());
                swipeLayout.setRefreshing(false);
            }
        });
        BlackFridayApplication.addRequest(request);
        swipeLayout.setRefreshing(true);
    }

    /**
     * Wraps the profile image file as a file URI. This is what the camera writes to and
     * resizeImage writes back into.
     */
    private Uri getProfileImageUri(String filename) {
        return Uri.fromFile(getProfileImageFile(filename));
    }

    /**
     * Turns a gallery content URI into a plain file path URI by querying the MediaStore DATA
     * column.
     */
    @Nullable
    private Uri getMediaFileUri(Uri mediaStoreUri) {
        Uri uri = null;
        String[] filePathColumn = { MediaStore.Images.Media.DATA };
        Cursor cursor = getActivity().getContentResolver().query(mediaStoreUri, filePathColumn, null, null, null);
        if (cursor != null) {
            boolean found = cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            // No row, no DATA column or an empty path yields null, and setProfileImage then shows
            // the invalid-image dialog.
            String filePath = found && columnIndex != -1 ? cursor.getString(columnIndex) : null;
            cursor.close();
            // No row, no DATA column or an empty path yields null, and setProfileImage then shows
            // the invalid-image dialog.
            if (!TextUtils.isEmpty(filePath)) {
                uri = Uri.parse(filePath);
            }
        }
        return uri;
    }

    private File getProfileImageFile(String filename) {
        // All profile images live under the public Pictures directory in a BlackFriday folder.
        File directory = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "BlackFriday");

        // Create the storage directory if it does not exist
        if (! directory.exists()){
            // A failed mkdirs is only logged. The File is still returned, so later writes there
            // fail and resizeImage returns false.
            if (! directory.mkdirs()){
                Log.e(TAG , "Unable to create camera directory");
            }
        }

        return new File(directory.getPath() + File.separator + filename);
    }
}
