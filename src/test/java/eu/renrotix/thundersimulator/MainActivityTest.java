package eu.renrotix.thundersimulator;

import static org.junit.Assert.*;

import android.app.Dialog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void firstStartShowsHelp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
    }
}
