/*
 * Opens the help screen through the main activity's navigation and checks the version shown and
 * the user guide link.
 */
package com.garvavo.ui.help;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.garvavo.AppHarness;
import com.garvavo.ui.main.MainActivity;
import com.garvavo.ui.main.MainActivityTest;
import com.mytelemed.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpFragmentTest extends AppHarness {

    @Test
    public void helpShowsTheAppsVersionAndOpensTheUserGuide() throws Exception {
        MainActivity activity = launchMain("dreyes", "Lantern-Bay-42");
        MainActivityTest.open(activity, R.id.navigationHelp);

        // The version text is compared as shown, so it follows the build's version name.
        assertEquals("Version 1.0.0", ((TextView) activity.findViewById(R.id.textViewVersionSummary)).getText().toString());

        // A PDF viewer is installed
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.vendor.example/docs/mobilehelp/PDF/Android8.pdf"));
        // Registering a handler lets the view intent resolve, so the click can start it.
        installHandlerFor(view);
        activity.findViewById(R.id.user_guide).performClick();
        // Only the data URI of the started intent is compared, not its component.
        assertEquals(view.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }
}
