/*
 * Checks that the on/off home-screen widget flips the global enabled setting on each tap and swaps
 * its image to match, using Robolectric's app widget shadow to create the widget and read its
 * views.
 */
package de.melvanex.whoscalling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.widget.ImageView;

import de.melvanex.whoscalling.widgets.OnOffWidgetProvider;

import org.junit.Test;
import org.robolectric.shadows.ShadowAppWidgetManager;

public class WidgetTest extends AppTestBase {

    @Test
    public void tappingTheWidgetSwitchesTheAppOffAndOn() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(OnOffWidgetProvider.class, R.layout.widget_onoff);
        // A freshly created widget must show the on image before any tap.
        assertEquals(R.drawable.widget_on, image(widgets, id));

        widgets.getViewFor(id).findViewById(R.id.widgetImage).performClick();
        idle();
        assertFalse(settings.isGlobalEnabled());
        assertEquals(R.drawable.widget_off, image(widgets, id));

        // A second tap must undo the first: the setting goes back on and the on image returns.
        widgets.getViewFor(id).findViewById(R.id.widgetImage).performClick();
        idle();
        assertTrue(settings.isGlobalEnabled());
        assertEquals(R.drawable.widget_on, image(widgets, id));
    }

    /**
     * Returns the drawable resource ID the widget's image was built from, as Robolectric's
     * drawable shadow records it, so images compare as plain ints.
     */
    private static int image(ShadowAppWidgetManager widgets, int id) {
        ImageView view = widgets.getViewFor(id).findViewById(R.id.widgetImage);
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }
}
