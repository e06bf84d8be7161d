/*
 * Shows a toast through DTToastModule and uses Robolectric's ShadowToast to check its text and
 * that the LONG constant gives Toast.LENGTH_LONG.
 */
package xin.dayukeji.rn.toast;

import static org.junit.Assert.assertEquals;

import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import xin.dayukeji.rn.JsHost;

@RunWith(RobolectricTestRunner.class)
public class DTToastModuleTest {

    @Test
    public void showsTheMessage() {
        DTToastModule toast = new JsHost().module(new DTToastPackage());
        // getConstants returns Objects, hence the Integer cast.
        toast.show("Saved", (Integer) toast.getConstants().get("LONG"));

        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }
}
