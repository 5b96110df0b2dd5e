/*
 * Finger signature view: touches build one path that onDraw strokes in black. isEmpty and clear
 * track whether anything was drawn, and getPng renders the same path onto a white bitmap as PNG
 * bytes.
 */
package velrivo.ubipost_courses.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;

/**
 * Pad on which the recipient signs with a finger.
 */
public class SignaturePad extends View {

    /**
     * All strokes share one path; each touch down starts a new sub-path.
     */
    private Path path = new Path();
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean empty = true;

    /**
     * Two-argument constructor used when the view is inflated from a layout.
     */
    public SignaturePad(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        // Stroke width in pixels.
        paint.setStrokeWidth(5f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                path.moveTo(event.getX(), event.getY());
                // Set on the first touch down, so the pad counts as signed.
                empty = false;
                break;
            case MotionEvent.ACTION_MOVE:
                path.lineTo(event.getX(), event.getY());
                break;
        }
        // Redraws after each event so that the stroke follows the finger.
        invalidate();
        // Answering true for the down event is needed to receive the moves that follow.
        return true;
    }

    public boolean isEmpty() {
        return empty;
    }

    public void clear() {
        // Drops every stroke; isEmpty then answers true.
        path.reset();
        empty = true;
        invalidate();
    }

    /**
     * The signature in black on white, as PNG.
     */
    public byte[] getPng() {
        // At least 1 by 1, since a bitmap can't have a zero size before the view is laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // White fill first, so the transparent bitmap becomes black on white.
        canvas.drawColor(Color.WHITE);
        canvas.drawPath(path, paint);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }
}
