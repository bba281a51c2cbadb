/*
 * Keeps two lists of strokes: the drawn strokes, painted in order by onDraw over the background,
 * and the undone strokes that redo can bring back. A touch down starts a new stroke with the
 * current colour and width and empties the undone list; moves and the lift extend the last stroke.
 * Undo and redo move the newest stroke from one list to the other and redraw, and clear empties
 * both lists.
 */
package cordova.plugin.sumtotal.sketch.socialsharing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The sketch's drawing surface: finger strokes drawn as paths, in the paint colour and width of
 * the moment, over an optional background picture. Undo and redo move whole strokes.
 */
public class CanvasView extends View {

    private final List<Stroke> strokes = new ArrayList<Stroke>();
    private final List<Stroke> undoneStrokes = new ArrayList<Stroke>();
    /**
     * Width and colour apply only to strokes started after they change; each earlier stroke keeps
     * the paint it was given.
     */
    private float strokeWidth = 8f;
    private int strokeColor;
    private Bitmap background;

    public CanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPaintStrokeWidth(float width) {
        strokeWidth = width;
    }

    public void setPaintStrokeColor(int color) {
        strokeColor = color;
    }

    public void drawBitmap(Bitmap bitmap) {
        background = bitmap;
        invalidate();
    }

    public void clear() {
        strokes.clear();
        undoneStrokes.clear();
        invalidate();
    }

    public void undo() {
        move(strokes, undoneStrokes);
    }

    public void redo() {
        move(undoneStrokes, strokes);
    }

    /**
     * Nothing happens when the source list is empty, so extra undo or redo taps do nothing.
     */
    private void move(List<Stroke> from, List<Stroke> to) {
        if (!from.isEmpty()) {
            to.add(from.remove(from.size() - 1));
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A recycled bitmap is skipped instead of drawn.
        if (background != null && !background.isRecycled()) {
            // The picture fits the view, centred, keeping its proportions.
            float scale = Math.min((float) getWidth() / background.getWidth(), (float) getHeight() / background.getHeight());
            float width = background.getWidth() * scale;
            float height = background.getHeight() * scale;
            float left = (getWidth() - width) / 2;
            float top = (getHeight() - height) / 2;
            canvas.drawBitmap(background, null, new RectF(left, top, left + width, top + height), null);
        }
        for (Stroke stroke : strokes) {
            canvas.drawPath(stroke.path, stroke.paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Stroke stroke = new Stroke();
                stroke.paint.setStyle(Paint.Style.STROKE);
                stroke.paint.setStrokeJoin(Paint.Join.ROUND);
                stroke.paint.setStrokeCap(Paint.Cap.ROUND);
                stroke.paint.setColor(strokeColor);
                stroke.paint.setStrokeWidth(strokeWidth);
                stroke.path.moveTo(event.getX(), event.getY());
                strokes.add(stroke);
                // A new stroke ends the redo history, so undone strokes can no longer come back.
                undoneStrokes.clear();
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // A move or lift without an earlier down is not consumed.
                if (strokes.isEmpty()) {
                    return false;
                }
                strokes.get(strokes.size() - 1).path.lineTo(event.getX(), event.getY());
                break;
            default:
                // Other actions, such as a cancel, are not consumed and cause no redraw.
                return false;
        }
        invalidate();
        return true;
    }

    /** One finger stroke and the paint it was drawn with. */
    private static class Stroke {
        final Path path = new Path();
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }
}
