/*
 * Checks StartActivity's onboarding pager and its two buttons, and that an account already marked
 * active is sent on to LoginActivity during setup. No server is involved, and every check runs
 * synchronously right after setup.
 */
package com.quatavio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.quatavio.signup.AccountActivation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start screen's carousel and its two ways on. */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Test
    public void carouselThenSignInOrActivate() {
        StartActivity a = Robolectric.buildActivity(StartActivity.class).setup().get();
        ViewPager pager = a.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, ((LinearLayout) a.findViewById(R.id.layout_dots)).getChildCount());
        assertEquals("Enabling farmers view their supplies history.", ((TextView) a.findViewById(R.id.title)).getText().toString());
        // After moving to the third page (index 2), the brief view found by id shows that page's
        // text.
        pager.setCurrentItem(2);
        assertEquals("Macadamia", ((TextView) a.findViewById(R.id.brief)).getText().toString());

        a.findViewById(R.id.sign_in).performClick();
        assertEquals(SignInActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // A second fresh instance is built for the activate button, so its intent is read from its
        // own started-activity queue.
        StartActivity b = Robolectric.buildActivity(StartActivity.class).setup().get();
        b.findViewById(R.id.btnActivate).performClick();
        assertEquals(AccountActivation.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void activeAccountGoesToPinLogin() {
        // The value must be committed before the activity is built, because the redirect to
        // LoginActivity happens during setup.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putInt("AccountActive", 2).commit();
        StartActivity a = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
