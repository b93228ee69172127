package co.peldenex.dafprofessional;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

/**
 * Bar meter of the latest input volume. It runs a VolumePollTask while attached to a window.
 */
public class VolumeMeterView extends View {

    private Paint paint;
    private VolumePollTask task;
    private final Rect bounds = new Rect();
    private short volume = 0;
    /**
     * Shared by all instances, so the service is bound once while a meter is attached.
     */
    static ServiceConnector connector = null;

    public VolumeMeterView(Context context) {
        super(context);

        initPaint();
    }

    /**
     * Scaled by 10, so a tenth of Short.MAX_VALUE already fills the bar. Example: 1638 gives about
     * 0.5.
     */
    public static float volumeToLevel(short volume) {
        // Scale level between 0 and 1 to draw at view size
        return Math.min((float)volume / Short.MAX_VALUE * 10f, 1f);
    }

    /**
     * Example: 0.5 gives 1638.
     */
    public static int levelToVolume(float level) {
        // Inverse of volumeToLevel, without the clamping
        return (int)((level / 10) * Short.MAX_VALUE);
    }

    private void initPaint() {
        paint = new Paint();
        paint.setColor(Color.DKGRAY);
    }

    @Override
    protected void onAttachedToWindow () {
        super.onAttachedToWindow();

        task = new VolumePollTask(this);
        task.execute();

        // An attach with no binding starts and binds the service.
        if(connector == null) {
            DAFService.requestServiceStart(getContext());
            connector = new ServiceConnector();
            connector.bind(getContext());
        }
    }

    @Override
    protected void onDetachedFromWindow () {
        super.onDetachedFromWindow();

        if(task != null) {
          // cancel(false) lets a running poll finish instead of interrupting it.
          task.cancel(false);
          task = null;
        }

        // Cleared after unbinding, so a later attach binds again.
        if(connector != null) {
          connector.unbind(getContext());
          connector = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.getClipBounds(bounds);
        float level = volumeToLevel(volume);
        canvas.drawColor(Color.LTGRAY);
        canvas.drawRect(
                bounds.left,
                bounds.top,
                bounds.left + (level * bounds.width()),
                bounds.bottom, paint);
    }

    /**
     * postInvalidate makes this callable from a non-UI thread.
     */
    void setVolume(short newVolume)
    {
        volume = newVolume;
        postInvalidate();
    }
}
