/*
 * Tests the sketch plugin. Sketch.open starts TouchDrawActivity for a result, and the tests draw
 * on its canvas view with synthetic touch strokes. They then check pixels either in the PNG shared
 * through FileProvider or in a rendering of the canvas. Native graphics mode makes drawing produce
 * real pixels, so stroke placement can be checked to the pixel. The request field ties open to
 * answer, which hands the activity's result back to the host. Options are written with unquoted
 * keys and single quotes.
 */
package cordova.plugin.sumtotal.sketch.socialsharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.samsung.plus.mobile.CordovaApp;
import com.samsung.plus.mobile.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SketchTest {
    // The canvas is 320x414 here; a 4x3 picture fills 320x240 of it, from y 87 to 327.
    private final CordovaApp app = new CordovaApp();
    /**
     * The intent from the latest open; answer passes it back with the result so it matches that
     * request.
     */
    private Intent request;

    /** androidx's FileProvider keeps each authority's roots in a static map; each test has its own cache dir. */
    @Before
    public void forgetEarlierCacheDirs() throws Exception {
        // The field is private, so it is reached by reflection and made accessible before its map
        // is cleared.
        Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** Sketch.open as the front end calls it; returns the started TouchDrawActivity. */
    private TouchDrawActivity open(String options) throws Exception {
        app.exec("Sketch", "open", "cb1", "[" + options + "]");
        request = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(TouchDrawActivity.class, request).setup().get();
    }

    /** Hands the activity's result to the plug-in; returns what the front end gets. */
    private String answer(Activity activity) throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        shadowOf(app.activity).receiveResult(request, shadow.getResultCode(), shadow.getResultIntent());
        return app.messages();
    }

    private String pictureUrl() throws Exception {
        File png = new File(RuntimeEnvironment.getApplication().getFilesDir(), "picture.png");
        // A 4x3 yellow picture scaled to the 320-wide canvas becomes 320x240, centred vertically
        // at (414 - 240) / 2 = 87.
        Bitmap picture = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.YELLOW);
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(png).toString();
    }

    private static void stroke(View canvas, float y) {
        // Down at x 20, move to 160 and up at 300, all on one y, so the line crosses x 160 where
        // the pixels are read.
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, y, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 160, y, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 300, y, 0));
    }

    /** Taps Share; returns the PNG's URI that the chooser's send intent carries. */
    private static Uri share(Activity activity) {
        activity.findViewById(R.id.sketch_share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // ACTION_CHOOSER wraps the actual send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.samsung.plus.mobile.sumtotal.sketch.socialsharing.fileprovider", uri.getAuthority());
        return uri;
    }

    private static Bitmap read(Activity activity, Uri uri) throws Exception {
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    private static Bitmap render(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void drawsOverThePictureSharesThePngAndBackCancels() throws Exception {
        TouchDrawActivity activity = open("{background_image_type:1, background_image_url:'" + pictureUrl()
                + "', stroke_width:12, alert_title:'Leave?', alert_msg:'Drop it?', cancel_text:'Stay', ok_text:'Drop'}");
        stroke(activity.findViewById(R.id.canvasView), 200);
        Uri uri = share(activity);
        // The pattern allows 36 characters, the length of a hyphenated UUID, so each share gets a
        // fresh name.
        assertTrue(uri.getLastPathSegment(), uri.getLastPathSegment().matches("sketch-[0-9a-f-]{36}\\.png"));
        assertTrue(new File(activity.getCacheDir(), uri.getLastPathSegment()).isFile());
        Bitmap shared = read(activity, uri);
        // A blue stroke 12 wide over the yellow picture.
        assertEquals(Color.BLUE, shared.getPixel(160, 205));
        assertEquals(Color.YELLOW, shared.getPixel(160, 208));
        assertEquals(Color.YELLOW, shared.getPixel(160, 150));

        // Back asks with the front end's texts; Stay keeps drawing, Drop cancels.
        activity.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Leave? Drop it? Stay Drop", ((TextView) dialog.findViewById(R.id.alert_title)).getText() + " "
                + ((TextView) dialog.findViewById(R.id.alert_msg)).getText() + " "
                + ((TextView) dialog.findViewById(R.id.cancel_button)).getText() + " "
                + ((TextView) dialog.findViewById(R.id.ok_button)).getText());
        dialog.findViewById(R.id.cancel_button).performClick();
        // Stay only dismisses the dialog; the activity keeps running.
        assertTrue(!dialog.isShowing() && !activity.isFinishing());
        activity.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
        // Drop finishes the activity, and the host receives the cancellation for cb1.
        assertTrue(answer(activity).endsWith(" F09 cb1 scancelled"));
    }

    @Test
    public void theDefaultColourBackgroundOpensABlankCanvasAndSharesTheStroke() throws Exception {
        // With no background options the canvas has no picture behind the stroke.
        TouchDrawActivity activity = open("{}");
        assertFalse(activity.isFinishing());
        stroke(activity.findViewById(R.id.canvasView), 200);
        Bitmap shared = read(activity, share(activity));
        assertEquals(Color.BLUE, shared.getPixel(160, 200));
        // Away from the stroke the PNG stays transparent.
        assertEquals(Color.TRANSPARENT, shared.getPixel(160, 150));
    }

    @Test
    public void popupsSetColourAndSizeAndButtonsUndoRedoClear() throws Exception {
        TouchDrawActivity activity = open("{background_image_type:1, background_image_url:'" + pictureUrl() + "'}");
        View canvas = activity.findViewById(R.id.canvasView);
        stroke(canvas, 150);
        activity.findViewById(R.id.sketch_popup).performClick();
        // Picks red from the colour popup; the next stroke uses it.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.red_color).performClick();
        activity.findViewById(R.id.sketch_font_size).performClick();
        // The large size widens the stroke: the red one drawn at y 250 must still cover y 257.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.large_font).performClick();
        stroke(canvas, 250);
        Bitmap both = render(canvas);
        assertEquals(Color.BLUE, both.getPixel(160, 150));
        assertEquals(Color.RED, both.getPixel(160, 257));

        // Undo removes the last stroke, the red one, so y 250 shows the picture while the blue
        // stroke stays.
        activity.findViewById(R.id.sketch_undo).performClick();
        Bitmap undone = render(canvas);
        assertEquals(Color.BLUE, undone.getPixel(160, 150));
        assertEquals(Color.YELLOW, undone.getPixel(160, 250));
        // Redo brings the red stroke back.
        activity.findViewById(R.id.sketch_redo).performClick();
        assertEquals(Color.RED, render(canvas).getPixel(160, 250));
        // Clear drops the strokes and what undo put aside.
        activity.findViewById(R.id.sketch_undo).performClick();
        activity.findViewById(R.id.sketch_erase).performClick();
        // This redo after erase checks that the stroke undone just before was dropped as well, so
        // both rows show only the picture.
        activity.findViewById(R.id.sketch_redo).performClick();
        Bitmap cleared = render(canvas);
        assertEquals(Color.YELLOW, cleared.getPixel(160, 150));
        assertEquals(Color.YELLOW, cleared.getPixel(160, 250));
    }

    @Test
    public void badBackgroundsEndWithTheActivitysError() throws Exception {
        // A file URI of the same form, pointing to a file that was never written.
        String missing = pictureUrl().replace("picture.png", "missing.png");
        // Each open builds a new activity that finishes at once, and the expected tail of each
        // message is that activity's error text.
        assertTrue(answer(open("{background_image_type:1}")).endsWith(
                " F09 cb1 sBackground image url not given (and background image type != colour)"));
        // An http URL is refused because of its scheme.
        assertTrue(answer(open("{background_image_type:1, background_image_url:'http://127.0.0.1/a.png'}")).endsWith(
                " F09 cb1 sinvalid scheme: http://127.0.0.1/a.png"));
        // The error names the missing file's path, taken from the URI.
        assertTrue(answer(open("{background_image_type:1, background_image_url:'" + missing + "'}")).endsWith(
                " F09 cb1 sFile not found: " + Uri.parse(missing).getPath()));
    }
}
