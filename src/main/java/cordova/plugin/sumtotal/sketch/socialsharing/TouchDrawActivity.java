/*
 * Hosts a full-screen drawing canvas over either a plain background or an image file, with all
 * settings read from intent extras in onCreate. Toolbar taps, colour swatches and stroke-size
 * options all go through the single onClick switch, which updates the CanvasView's paint or runs
 * its undo, redo and clear. Sharing writes the canvas to a PNG in the cache directory and hands a
 * FileProvider URI to a send chooser. Each failure path ends through finish() with
 * RESULT_TOUCHDRAW_ERROR and a DRAWING_RESULT_ERROR message, and a confirmed back press ends with
 * RESULT_CANCELED. onCreate must validate extras before initViews, and initViews must run before
 * anything touches canvasView.
 */
package cordova.plugin.sumtotal.sketch.socialsharing;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.samsung.plus.mobile.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.UUID;

public class TouchDrawActivity extends Activity implements View.OnClickListener {
    /**
     * Intent extra keys; BACKGROUND_IMAGE_TYPE carries the int ordinal of BackgroundImageType, not
     * its name.
     */
    public static final String BACKGROUND_IMAGE_TYPE = "background_image_type";
    public static final String BACKGROUND_IMAGE_URL = "background_image_url";
    public static final String BACKGROUND_COLOUR = "background_colour";
    public static final String STROKE_WIDTH = "stroke_width";
    public static final String DRAWING_RESULT_ENCODING_TYPE = "drawing_encoding_type";
    public static final String DRAWING_RESULT_ERROR = "drawing_error";
    /**
     * Value 1 keeps error results apart from RESULT_OK (-1) and RESULT_CANCELED (0).
     */
    public static final int RESULT_TOUCHDRAW_ERROR = 1;

    /**
     * Background image, set only for non-COLOUR types and released in finish().
     */
    private Bitmap mBitmap;
    /**
     * Default width from the extras, equal to the "small" preset chosen in onClick.
     */
    private int mStrokeWidth = 8;
    private CanvasView canvasView;
    private LinearLayout footer_section;
    private BackgroundImageType mBackgroundImageType = BackgroundImageType.COLOUR;
    /**
     * Mirrors the canvas paint colour so the stroke-size popup can paint its swatches in the
     * current colour.
     */
    private int sketchColor = Color.BLUE;
    /**
     * Created on each colour popup and reversed by closePopUp; they stay null until the colour
     * popup has been shown once.
     */
    private ObjectAnimator redColorAnim,blueColorAnim,blackColorAnim,greenColorAnim;
    /**
     * Holds whichever popup was shown last; the colour and size menus both overwrite it.
     */
    private PopupWindow popupWindow;
    private Typeface opensansfont;


    /**
     * Extras pass the ordinal, so the order of these constants is part of the contract: ordinal 1
     * means FILE_URL, and an out-of-range ordinal makes the values() lookup throw.
     */
    public enum BackgroundImageType {
        DATA_URL,
        FILE_URL,
        COLOUR
    }

    /**
     * Must be non-empty for any non-COLOUR type, or onCreate finishes with an error.
     */
    private String mBackgroundImageUrl = "";

    private ImageView sketch_popup;
    private static final int SHARE_REQUEST_CODE = 4096;
    private String alert_title;
    private String alert_msg;
    private String cancel_text;
    private String ok_text;
    /**
     * Flips the sign of the horizontal popup margins.
     */
    private boolean isRTL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //animation
        overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);

        // Must precede setContentView, since window features can't be requested once content is
        // set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.touch_draw_activity);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mBackgroundImageType = BackgroundImageType.values()[extras.getInt(BACKGROUND_IMAGE_TYPE,
                    BackgroundImageType.COLOUR.ordinal())];
            mBackgroundImageUrl = extras.getString(BACKGROUND_IMAGE_URL, mBackgroundImageUrl);
            mStrokeWidth = extras.getInt(STROKE_WIDTH, mStrokeWidth);
            alert_title = extras.getString("alert_title",getString(R.string.alert_title));
            alert_msg = extras.getString("alert_msg",getString(R.string.touch_screen_back_msg));
            cancel_text = extras.getString("cancel_text",getString(R.string.cancel));
            ok_text = extras.getString("ok_text",getString(R.string.ok));
            isRTL = extras.getBoolean("isInRTL",false);
        }

        // Validation runs before any view is set up. A DATA_URL type with a URL still gets past
        // this check, but loadBitmap then rejects any scheme other than "file".
        if (mBackgroundImageType != BackgroundImageType.COLOUR && mBackgroundImageUrl.isEmpty()) {
            Intent intent = new Intent();
            intent.putExtra(DRAWING_RESULT_ERROR,
                    "Background image url not given (and background image type != colour)");
            setResult(RESULT_TOUCHDRAW_ERROR, intent);
            finish();
            // Stops setup from running on an activity that is already finishing.
            return;
        }
        initViews();
        initCtrls();
        // Applies the initial blue to the paint and the toolbar icon; popupWindow is still null
        // here, so the close step does nothing.
        assignAndClosePopup(Color.BLUE);
    }


    private void initCtrls() {
        ImageView sketch_share = findViewById(R.id.sketch_share);
        ImageView sketch_erase = findViewById(R.id.sketch_erase);
        ImageView sketch_textSize = findViewById(R.id.sketch_font_size);
        ImageView sketch_redoBtn = findViewById(R.id.sketch_redo);
        ImageView sketch_undoBtn = findViewById(R.id.sketch_undo);

        sketch_share.setOnClickListener(this);
        sketch_erase.setOnClickListener(this);
        sketch_textSize.setOnClickListener(this);
        sketch_redoBtn.setOnClickListener(this);
        sketch_undoBtn.setOnClickListener(this);
    }

    /**
     * Each swatch slides up by a growing multiple of one margin: blue 1x, black 2x, green 3x, red
     * 4x. With a 40px margin, red ends at -160px, fanning the swatches into a column.
     */
    private void showPopupMenu(View v) {
        LayoutInflater layoutinflater = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = layoutinflater.inflate(R.layout.sketch_list_items, null);
        // Tapping the popup outside a swatch closes it through the same reverse animation as
        // picking a colour.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closePopUp();
            }
        });
        TextView blueText = layout.findViewById(R.id.blue_color);
        TextView blackText = layout.findViewById(R.id.black_color);
        TextView greenText = layout.findViewById(R.id.green_color);
        TextView redText = layout.findViewById(R.id.red_color);

        blueColorAnim = setTranslation(blueText,(getResources().getDimension(R.dimen.color_translate_margin)));
        blackColorAnim = setTranslation(blackText,(getResources().getDimension(R.dimen.color_translate_margin) * 2));
        greenColorAnim = setTranslation(greenText, (getResources().getDimension(R.dimen.color_translate_margin) * 3));
        redColorAnim = setTranslation(redText, (getResources().getDimension(R.dimen.color_translate_margin) * 4));

        blueText.setTypeface(opensansfont);
        blackText.setTypeface(opensansfont);
        greenText.setTypeface(opensansfont);
        redText.setTypeface(opensansfont);

        blueText.setOnClickListener(this);
        blackText.setOnClickListener(this);
        greenText.setOnClickListener(this);
        redText.setOnClickListener(this);
        // The final true makes the popup focusable, so it takes touches and the back key while
        // shown.
        popupWindow = new PopupWindow(
                layout,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                true);
        popupWindow.setAnimationStyle(android.R.anim.cycle_interpolator);
        // The x offset is the anchor width minus the RTL margin, or plus the LTR margin; y is 0
        // from the bottom edge.
        if (isRTL) {
            popupWindow.showAtLocation(v, Gravity.BOTTOM, v.getWidth() - (int)getResources().getDimension(R.dimen.color_popup_margin_rtl), 0);
        } else {
            popupWindow.showAtLocation(v, Gravity.BOTTOM, v.getWidth() + (int)getResources().getDimension(R.dimen.color_popup_margin), 0);
        }



    }

    /**
     * Starts at once, moving from 0 to -value over 300ms, and returns the animator so closePopUp
     * can play it backwards.
     */
    private ObjectAnimator setTranslation(TextView colorText,float value) {
        ObjectAnimator anim =
                ObjectAnimator.ofFloat(colorText, "translationY", 0f, -value);
        anim.setDuration(300);
        anim.setRepeatMode(ObjectAnimator.REVERSE);
        anim.start();
        return anim;
    }

    /**
     * Stroke-size menu: each row's swatch takes sketchColor, and taps go to onClick, which maps
     * the rows to 8, 12, 16 and 20. The y offset of footer_section's height places the popup above
     * the footer.
     */
    private void showPopupMenuFontSize(View v) {
        LayoutInflater layoutinflater = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout) layoutinflater.inflate(R.layout.menu_item, null);

        LinearLayout small = layout.findViewById(R.id.small_font);
        LinearLayout medium = layout.findViewById(R.id.medium_font);
        LinearLayout large = layout.findViewById(R.id.large_font);
        LinearLayout extralarge = layout.findViewById(R.id.extra_large_font);
        small.setOnClickListener(this);
        medium.setOnClickListener(this);
        large.setOnClickListener(this);
        extralarge.setOnClickListener(this);

        View smallView = layout.findViewById(R.id.small_font_view);
        smallView.setBackgroundColor(sketchColor);

        View mediumView = layout.findViewById(R.id.medium_font_view);
        mediumView.setBackgroundColor(sketchColor);

        View largeView = layout.findViewById(R.id.large_font_view);
        largeView.setBackgroundColor(sketchColor);

        View extraLargeView = layout.findViewById(R.id.extra_large_font_view);
        extraLargeView.setBackgroundColor(sketchColor);

        popupWindow = new PopupWindow(
                layout,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                true);
        popupWindow.setAnimationStyle(android.R.anim.cycle_interpolator);
        if (isRTL) {
            popupWindow.showAtLocation(v, Gravity.BOTTOM, v.getWidth() - (int)getResources().getDimension(R.dimen.font_popup_margin_rtl), footer_section.getHeight());
        } else {
            popupWindow.showAtLocation(v, Gravity.BOTTOM, v.getWidth() + (int)getResources().getDimension(R.dimen.font_popup_margin), footer_section.getHeight());
        }
    }

    /**
     * Applies the extras' stroke width and blue to the canvas, and loads the background only for
     * image types. If loadBitmap fails, the activity is already finishing when the font loads.
     */
    private void initViews() {
        sketch_popup = findViewById(R.id.sketch_popup);
        sketch_popup.setOnClickListener(this);
        canvasView = findViewById(R.id.canvasView);
        footer_section = findViewById(R.id.footer_section);
        canvasView.setPaintStrokeWidth(mStrokeWidth);
        canvasView.setPaintStrokeColor(Color.BLUE);
        if (mBackgroundImageType != BackgroundImageType.COLOUR) loadBitmap();
        opensansfont = Typeface.createFromAsset(getApplicationContext().getAssets(),"www/assets/fonts/OpenSansRegular.ttf");
    }

    /**
     * Parses the URL, decodes it, and sends a parse error or a read error to its matching result.
     * The bitmap is drawn onto the canvas only on success.
     */
    private void loadBitmap() {
        try {
            mBitmap = loadMutableBitmapFromFileURI( new URI(mBackgroundImageUrl));
            // decodeFile returns null for data it can't decode, so that case is turned into an
            // IOException here.
            if (mBitmap == null)
                throw new IOException("Failed to read file: " + mBackgroundImageUrl);
        } catch (URISyntaxException e) {
            handleFileUriError(e);
            return;
        } catch (IOException e) {
            handleFileIOError(e);
            return;
        }
        canvasView.drawBitmap(mBitmap);
    }

    /**
     * Called from the back-press dialog's OK button; the result intent carries no extras.
     */
    public void cancelDrawing() {
        Intent intent = new Intent();
        setResult(RESULT_CANCELED, intent);
        finish();
        overridePendingTransition(R.anim.left_slide_in, R.anim.left_slide_out);
    }

    /**
     * Used when saving or sharing the output fails; the caller's text becomes the
     * DRAWING_RESULT_ERROR extra.
     */
    public void errorInDrawing(String error) {
        Intent intent = new Intent();
        intent.putExtra(DRAWING_RESULT_ERROR, error);
        setResult(RESULT_TOUCHDRAW_ERROR, intent);
        finish();
        overridePendingTransition(R.anim.left_slide_in, R.anim.left_slide_out);
    }

    /**
     * Asks for confirmation using the texts from the extras. OK cancels the drawing and Cancel
     * only closes the dialog, leaving the activity open.
     */
    @Override
    public void onBackPressed() {
        final Dialog dialog;
        Button cancel_button,ok_button;
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_dialog);
        cancel_button = dialog.findViewById(R.id.cancel_button);
        ok_button = dialog.findViewById(R.id.ok_button);
        TextView alert_title_text = dialog.findViewById(R.id.alert_title);
        TextView alert_msg_text = dialog.findViewById(R.id.alert_msg);
        alert_title_text.setText(alert_title);
        alert_msg_text.setText(alert_msg);
        ok_button.setText(ok_text);
        cancel_button.setText(cancel_text);
        cancel_button.setTypeface(opensansfont);
        alert_title_text.setTypeface(opensansfont);
        alert_msg_text.setTypeface(opensansfont);
        ok_button.setTypeface(opensansfont);
        ok_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                cancelDrawing();
            }
        });
        cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();

    }


    /**
     * Each exit path in this class calls finish(), so the background bitmap is released however
     * the activity ends.
     */
    @Override
    public void finish() {
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
            System.gc();
        }
        super.finish();
    }

    private Bitmap loadMutableBitmapFromFileURI(URI uri) throws FileNotFoundException, URISyntaxException {
        if (!"file".equals(uri.getScheme()))
            throw new URISyntaxException(mBackgroundImageUrl, "invalid scheme");

        // Strip any query string before turning the URI into a File
        if (uri.getQuery() != null) {
            uri = new URI(uri.toString().split("\\?")[0]);
        }

        File file = new File(uri);
        // Checked first so that a missing file yields a clear message instead of a null decode.
        if (!file.exists())
            throw new FileNotFoundException("File not found: " + file.getAbsolutePath());

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    /**
     * The message is the reason, then the input, such as "invalid scheme: " followed by the given
     * URL.
     */
    private void handleFileUriError(URISyntaxException e) {
        Intent intent = new Intent();
        intent.putExtra(DRAWING_RESULT_ERROR, e.getReason() + ": " + e.getInput());
        setResult(RESULT_TOUCHDRAW_ERROR, intent);
        finish();
    }

    private void handleFileIOError(IOException e) {
        Intent intent = new Intent();
        intent.putExtra(DRAWING_RESULT_ERROR, e.getLocalizedMessage());
        setResult(RESULT_TOUCHDRAW_ERROR, intent);
        finish();
    }

    /**
     * A single dispatcher for the toolbar, the colour swatches and the stroke-size rows, told
     * apart by view id.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.blue_color:
               assignAndClosePopup(Color.BLUE);
                break;
            case R.id.black_color:
                assignAndClosePopup(Color.BLACK);
                break;
            case R.id.green_color:
                assignAndClosePopup(Color.GREEN);
                break;
            case R.id.red_color:
                assignAndClosePopup(Color.RED);
                break;
            case R.id.sketch_popup:
                showPopupMenu(v);
                break;
            case R.id.sketch_share:
                saveDrawing();
                break;
            case R.id.sketch_erase:
                canvasView.clear();
                break;
            case R.id.sketch_font_size:
                showPopupMenuFontSize(v);
                break;
            case R.id.sketch_redo:
                canvasView.redo();
                break;
            case R.id.sketch_undo:
                canvasView.undo();
                break;
            // Each size row dismisses the popup before applying its width: 8, 12, 16 or 20.
            case R.id.small_font:
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
                canvasView.setPaintStrokeWidth(8f);
                break;
            case R.id.medium_font:
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
                canvasView.setPaintStrokeWidth(12f);
                break;
            case R.id.large_font:
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
                canvasView.setPaintStrokeWidth(16f);
                break;
            case R.id.extra_large_font:
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
                canvasView.setPaintStrokeWidth(20f);
                break;
        }
    }

    /**
     * Keeps the canvas paint, the tint of the toolbar's colour icon and sketchColor in step.
     */
    private void assignAndClosePopup(int color) {
        canvasView.setPaintStrokeColor(color);
        ImageView sketch_popup = findViewById(R.id.sketch_popup);
        sketch_popup.setColorFilter(color);
        sketchColor = color;
        closePopUp();
    }

    /**
     * Runs only once both a popup and the colour animators exist. Dismissal waits until the red
     * swatch, which moves farthest, finishes its reverse slide.
     */
    private void closePopUp() {
        if(popupWindow != null) {
            if (blueColorAnim != null) {
                blueColorAnim.reverse();
                blackColorAnim.reverse();
                greenColorAnim.reverse();
                redColorAnim.reverse();
                redColorAnim.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        popupWindow.dismiss();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
            }
        }
    }


    /**
     * Writes sketch-<random UUID>.png to the cache directory, so each save makes a new file. Any
     * exception, including one from FileProvider, ends the activity with an error result.
     */
    private void saveDrawing() {
        try {
            String filename = String.format( "sketch-%s.%s", UUID.randomUUID(), "png");
            File file = new File(getCacheDir(), filename);
            // The drawing cache must be enabled before getDrawingCache can return the canvas
            // contents.
            canvasView.setDrawingCacheEnabled(true);
            FileOutputStream fOut = new FileOutputStream(file);
            try {
                Bitmap bitmap = Bitmap.createBitmap(canvasView.getDrawingCache());
                // PNG is lossless, so the quality value of 100 has no effect for this format.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                canvasView.setDrawingCacheEnabled(false);
            } finally {
                // Closes the stream even when compression throws.
                fOut.close();
            }

            // The authority is the package name plus a fixed suffix; it must match a FileProvider
            // registered under that authority, or getUriForFile throws.
            Uri photoURI = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() +".sumtotal.sketch.socialsharing.fileprovider", file);

            shareAnImageFile(photoURI);
        }
        catch (Exception e) {
            e.printStackTrace();
            errorInDrawing("Failed to generate output from drawing: " + e.getMessage());
        }
    }

    private void shareAnImageFile(Uri fileUri) {
        try {

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
            shareIntent.setType("image/*");
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            startActivityForResult(Intent.createChooser(shareIntent, "Share image File"), SHARE_REQUEST_CODE);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
