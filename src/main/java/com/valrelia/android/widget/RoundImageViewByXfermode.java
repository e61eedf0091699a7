/*
 * Draws the ImageView's usual content into an offscreen layer, then draws a cached circle bitmap
 * over it with DST_IN, so only pixels under the circle remain. The result is a circular image
 * centred in the view.
 */
package com.valrelia.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.widget.ImageView;

/** 圆形头像：图片画在图层上，再用圆形遮罩以 DST_IN 裁切 */
public class RoundImageViewByXfermode extends ImageView {
    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap mask;

    public RoundImageViewByXfermode(Context context, AttributeSet attrs) {
        super(context, attrs);
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        if (w == 0 || h == 0) return;
        // Rebuilds the mask only on the first draw or after a size change. For example, a 200x100
        // view gets a circle of radius 50 centred at (100, 50).
        if (mask == null || mask.getWidth() != w || mask.getHeight() != h) {
            mask = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            new Canvas(mask).drawCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, new Paint(Paint.ANTI_ALIAS_FLAG));
        }
        // The layer keeps the DST_IN blend to this view's own pixels; without it, the mask would
        // also clear whatever is already drawn beneath it.
        int layer = canvas.saveLayer(0, 0, w, h, null, Canvas.ALL_SAVE_FLAG);
        super.onDraw(canvas);
        canvas.drawBitmap(mask, 0, 0, maskPaint);
        canvas.restoreToCount(layer);
    }
}
