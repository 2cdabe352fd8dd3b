package org.quatanor.android.keleshtracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.google.android.material.chip.Chip;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Before
    public void setUp() throws Exception {
        TestPhone.setUp();
    }

    @Test
    public void openingTheAppShowsTheStatusPanelAndChips() throws Exception {
        TestPhone.report(TestPhone.ME, "Me", 51.5, -0.12);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        MainActivity activity = TestPhone.<MainActivity>launch(launch).get();
        TestPhone.settle();
        assertTrue(((Chip) activity.findViewById(R.id.chipMine)).isChecked());
        assertEquals("Tracking: Mixed", ((TextView) activity.findViewById(R.id.statusTitle)).getText().toString());
    }
}
