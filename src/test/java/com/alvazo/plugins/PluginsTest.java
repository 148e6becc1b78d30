/*
 * Tests UnityAndroidPermissions and AlvazoEditText under Robolectric. request() starts a camera
 * and microphone request whose callbacks record each answer as a line in answers, and answer()
 * returns the player's choice as the result of the activity started for that request; the main
 * looper is idled after each so the fragment can act. The tests check one callback per permission
 * and the fragment's removal, delivery after the activity is recreated, that a result with another
 * request code is ignored while an empty result cancels, and that multiline submit clears the
 * no-enter-action flag.
 */
package com.alvazo.plugins;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
    private static final String[] NAMES = {CAMERA, RECORD_AUDIO};

    /**
     * Each callback appends one line in call order, so the tests compare the whole sequence.
     */
    private final List<String> answers = new ArrayList<>();
    private ActivityController<Activity> controller;
    private Activity activity;

    @Before
    public void setUp() {
        // The controller is kept so a test can recreate the activity, as a configuration change
        // would.
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
    }

    @Test
    public void eachPermissionIsAnsweredAndTheFragmentRemoved() {
        request();
        answer(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);

        assertEquals(List.of("granted " + CAMERA, "denied " + RECORD_AUDIO), answers);
        assertTrue(activity.getFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void theAnswerReachesTheCallbacksAfterTheActivityIsRecreated() {
        request();
        // The field now refers to the new instance, and the pending request is answered on it.
        activity = controller.recreate().get();
        answer(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);

        assertEquals(List.of("granted " + CAMERA, "granted " + RECORD_AUDIO), answers);
    }

    @Test
    public void anInterruptedRequestIsCanceledAndOtherRequestsAreIgnored() {
        request();
        // A result with request code 1 is ignored, as the empty answers show, and the request
        // stays open.
        activity.getFragmentManager().getFragments().get(0).onRequestPermissionsResult(1, NAMES, new int[] {0, 0});
        assertEquals(List.of(), answers);

        // An empty result, as Android gives when the dialog is interrupted, cancels the whole
        // request with all names in one call.
        answer();
        assertEquals(List.of("canceled " + CAMERA + "," + RECORD_AUDIO), answers);
        assertTrue(activity.getFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void multilineSubmitKeepsTheEnterAction() {
        AlvazoEditText editText = new AlvazoEditText(activity);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        EditorInfo editorInfo = new EditorInfo();
        editText.onCreateInputConnection(editorInfo);
        // A multiline text field gets IME_FLAG_NO_ENTER_ACTION by default, so Enter inserts a
        // newline.
        assertTrue((editorInfo.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0);

        editText.SetMulitlineSubmit(true);
        editorInfo = new EditorInfo();
        editText.onCreateInputConnection(editorInfo);
        assertFalse((editorInfo.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0);
    }

    private void request() {
        UnityAndroidPermissions.RequestPermissionAsync(activity, NAMES, new UnityAndroidPermissions.IPermissionRequestResult() {
            public void OnPermissionGranted(String name) { answers.add("granted " + name); }
            public void OnPermissionDenied(String name) { answers.add("denied " + name); }
            public void OnPermissionCanceled(String[] names) { answers.add("canceled " + String.join(",", names)); }
        });
        // Runs the fragment's commit, so the fragment exists and has launched its request before
        // any answer.
        shadowOf(getMainLooper()).idle();
    }

    /** The player's answer, delivered as Android delivers it: as the result of the fragment's request. */
    private void answer(int... results) {
        // getNextStartedActivityForResult takes the pending request off the list, so each call of
        // answer consumes one request.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, NAMES)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        shadowOf(getMainLooper()).idle();
    }
}
