package com.prirotia.applock;

import android.content.Intent;
import android.widget.TextView;

import com.prirotia.applock.activities.MainActivity;
import com.prirotia.applock.activities.lock.LockDeleget;
import com.prirotia.applock.activities.settings.SetFirstPasswordActivity;
import com.prirotia.applock.model.AppSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OwnLockTest extends AppTestCase {

    @Test
    public void freshInstallSetsFirstPasswordThenOpensMain() {
        LockDeleget launcher = Robolectric.buildActivity(LockDeleget.class,
                new Intent(Intent.ACTION_MAIN)).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(SetFirstPasswordActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.isFinishing());

        SetFirstPasswordActivity first = Robolectric.buildActivity(SetFirstPasswordActivity.class, next).setup().get();
        first.findViewById(R.id.passowrd1).requestFocus();
        type(first, "1234");
        first.findViewById(R.id.passowrd).requestFocus();
        type(first, "1234K");
        assertEquals("1234", AppSettings.getInstance(RuntimeEnvironment.getApplication())
                .getStringValue("com.prirotia.applock.password"));
        assertEquals(MainActivity.class.getName(),
                shadowOf(first).getNextStartedActivity().getComponent().getClassName());
    }
}
