/*
 * Draws up to three annotation texts over the view and moves each one to a new random position
 * every ten seconds. setWms copies the first three annotations into WatermarkEntry slots, converts
 * their dp sizes into pixel paints, places them once and starts the repeating moveTask, which lays
 * them out again and redraws. reset cancels the task and empties the slots. Positions keep each
 * text inside the padded area: the baseline is at least one text size below the top, and the
 * font's bottom stays above the lower edge.
 */
package com.ralronia.aegis.player.internal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import java.util.Locale;

/**
 * View that draws up to three watermark texts and moves them to random positions periodically.
 */
public class WatermarkView extends View {

  /**
   * Per-annotation drawing state: pixel size, width and bottom are filled in by applyTextSizes,
   * and the position by layoutWatermarks.
   */
  private static class WatermarkEntry {
    private int posX = 0;
    private int posY = 0;
    private TextPaint paint = new TextPaint();

    private String text;
    private int color;
    private int alpha;
    private int textSizeDp;
    private float textSizePx;
    private float textWidth;
    private float textBottom;

    private int displayTime; // not used

    private WatermarkEntry(Annotation source) {
      paint.setFlags(Paint.ANTI_ALIAS_FLAG);
      paint.setTextAlign(Paint.Align.LEFT);

      this.text = source.text;
      this.color = source.color;
      this.alpha = source.alpha;
      this.textSizeDp = source.textSize;
      this.displayTime = source.displayTime;
    }
  }

  /**
   * Stored in pixels; getWmDimensionDp converts it back to dp with rounding.
   */
  private float wmDimensionPx = 0;
  private WatermarkEntry[] watermarks;
  private boolean prepared = false;
  private boolean scheduled = false;

  private final int moveIntervalMs = 10000;
  private final int maxWatermarks = 3;

  public WatermarkView(Context context) {
    super(context);
    initWatermarks();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    // draw wms
    int paddingLeft = getPaddingLeft();
    int paddingTop = getPaddingTop();
    int paddingRight = getPaddingRight();
    int paddingBottom = getPaddingBottom();

    int contentWidth = getWidth() - paddingLeft - paddingRight;
    int contentHeight = getHeight() - paddingTop - paddingBottom;

    for (WatermarkEntry entry : watermarks) {
      if (entry != null)
        canvas.drawText(entry.text, entry.posX, entry.posY, entry.paint);
    }
  }

  public void reset() {
    DebugLog.debug("VO", "cleanUp");
    removeCallbacks(moveTask);
    // New empty slots, so entries from earlier annotations are no longer drawn.
    watermarks = new WatermarkEntry[maxWatermarks];
    prepared = false;
    scheduled = false;
    invalidate();
  }

  public void setWms(Annotation[] annotations) {
    DebugLog.debug("VO", "setting wms");
    if (annotations == null) return;

    // Annotations past the third are ignored, and a shorter array leaves later slots as they were,
    // so entries from a previous call remain unless reset ran.
    for (int i = 0 ; i < maxWatermarks && i < annotations.length ; i++) {
      watermarks[i] = new WatermarkEntry(annotations[i]);
    }

    applyTextSizes();
    // prepared is cleared so setReady lays out at once, and the old move task is removed before
    // rescheduling so only one repeating chain runs.
    prepared = false;
    setReady();
    removeCallbacks(moveTask);
    scheduled = false;
    scheduleMove();
  }

  public int getWmDimensionDp() {
    // Rounds to the nearest dp: 32 px at density 1.5 is 21.33 dp, which gives 21.
    return (int) ((wmDimensionPx / getResources().getDisplayMetrics().density) + 0.5f);
  }

  public void setWmDimensionDp(int wmDimDp) {
    this.wmDimensionPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
        wmDimDp, getResources().getDisplayMetrics());
    DebugLog.debug("VO", "dim px = " + wmDimensionPx);
    applyTextSizes();
    invalidate();
  }

  private void initWatermarks() {
    watermarks = new WatermarkEntry[maxWatermarks];

    applyTextSizes();
  }

  private void applyTextSizes() {
    for (WatermarkEntry wm : watermarks) {
      if (wm == null) {
        continue;
      }

      // Converts dp to px for this display; for example, 16 dp at density 2.0 gives 32 px.
      wm.textSizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
          wm.textSizeDp, getResources().getDisplayMetrics());

      DebugLog.debug("VO", wm.textSizeDp + " -> " + wm.textSizePx + " px");
      wm.paint.setTextSize(wm.textSizePx);
      wm.paint.setColor(wm.color);
      wm.paint.setAlpha(wm.alpha);

      // The width and font bottom bound the random position so the whole text fits inside the
      // view.
      wm.textWidth = wm.paint.measureText(wm.text);

      Paint.FontMetrics tmet = wm.paint.getFontMetrics();
      wm.textBottom = tmet.bottom;
      DebugLog.debug("VO", String.format(Locale.US, "tadbl [%f, %f, %f, %f, %f]",
          tmet.top, tmet.ascent, tmet.descent, tmet.bottom, tmet.leading));
    }
  }

  private Runnable moveTask = new Runnable() {

    @Override
    public void run() {
      layoutWatermarks();
      invalidate();
      try {
        // Reposts itself, so moves repeat every moveIntervalMs until reset or setWms removes the
        // callback.
        postDelayed(this, moveIntervalMs);
      } catch (Exception e) {
        DebugLog.debug("VO", Log.getStackTraceString(e));
      }
    }
  };

  private void scheduleMove() {
    // The flag prevents a second chain of move tasks from starting.
    if (!scheduled) {
      DebugLog.debug("VO", "start rand");
      try {
        this.postDelayed(moveTask, moveIntervalMs);
        scheduled = true;
      } catch (Exception e) {
        DebugLog.debug("VO", Log.getStackTraceString(e));
      }
    }
  }

  private void setReady() {
    if (prepared) return;

    prepared = true;
    layoutWatermarks();
    invalidate();
  }

  private void layoutWatermarks() {
    int paddingLeft = getPaddingLeft();
    int paddingTop = getPaddingTop();
    int paddingRight = getPaddingRight();
    int paddingBottom = getPaddingBottom();

    int contentWidth = getWidth() - paddingLeft - paddingRight;
    int contentHeight = getHeight() - paddingTop - paddingBottom;

    int xStart = paddingLeft;
    int yStart = paddingTop;

    for (WatermarkEntry wm : watermarks) {
      if (wm == null) {
        continue;
      }
      // x runs from the left padding to where the text would reach the right padding; y is a
      // baseline, so its lower bound adds the text size to keep the top of the text inside.
      wm.posX = randomPosition(xStart, (int) (xStart + contentWidth - wm.textWidth));
      wm.posY = randomPosition((int) (yStart + wm.textSizePx),
          ((int) (yStart + contentHeight - wm.textBottom)));
    }
  }

  private static int randomPosition(int left, int right) {
    // Returns a value from left + 1 to right - 1; a range below 2, such as on a zero-width view,
    // gives left + 1. For example, left 10 and right 20 yields 11 to 19.
    int range = right - left;

    if (range < 2) {
      // invalid range
      return left + 1;
    }

    // range >= 2

    int startFrom = left + 1;
    return startFrom + (int) (Math.random() * (range - 1));
  }
}
