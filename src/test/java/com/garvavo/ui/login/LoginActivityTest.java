package com.garvavo.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.garvavo.AppHarness;
import com.mytelemed.android.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends AppHarness {

    @Test
    public void launchShowsTheSignInFormAfterTheSplash() {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity activity = controller.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frame_layout) instanceof LoginFragment);
        assertTrue(activity.findViewById(R.id.editTextUsername) instanceof EditText);
        assertTrue(activity.findViewById(R.id.editTextPassword) instanceof EditText);
    }
}
