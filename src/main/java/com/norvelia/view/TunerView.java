/*
 * Draws a tuner screen for a four-string instrument and animates its needle and its digital
 * readout. Measured pitches arrive through setCurrentFrequency, which retargets two tweens:
 * frequencyTweened drives the needle and digitalMeterTweened drives the numeric readout. In
 * auto-tune mode the same call also picks the string index from the pitch. A background thread
 * started at construction posts a TweenManager update and an invalidate to the UI thread about
 * every 30 ms, so onDraw renders the current tween values. The string buttons and the helper
 * buttons are created in onSizeChanged; setTuning or setAutoTuning then relabels them from a
 * Tuning, and button clicks report the chosen string to the listener.
 */
package com.norvelia.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenManager;
import aurelienribon.tweenengine.equations.Linear;
import aurelienribon.tweenengine.primitives.MutableFloat;

import com.norvelia.R;
import com.norvelia.TunerActivity;
import com.norvelia.logic.Constants;
import com.norvelia.logic.Tuning;
import com.norvelia.logic.Utils;

public class TunerView extends RelativeLayout {
    /**
     * Whole-view bounds, refreshed in onSizeChanged and filled first in every onDraw.
     */
    private final Rect rect = new Rect();
    private Paint bgPaint;
    private Paint textPaint;
    private Paint meterPaint;
    private Paint meterCalquePaint;
    private Paint meterBgPaint;
    private Paint digitPaint;
    private Bitmap wave;
    private Bitmap se;
    private Bitmap seg;
    private Bitmap sm;
    private Bitmap smg;
    private Bitmap arrow;
    private Bitmap ukulele;
    private Bitmap digit;
    /**
     * Shared transform for the tick marks and the needle; each use rebuilds it from setScale, so
     * no state carries over between draws.
     */
    private final Matrix matrix = new Matrix();
    /**
     * Upper meter area: full width, with height equal to the width divided by getHeightDivider.
     */
    private final Rect meterRect = new Rect();
    private final Rect waveBgRect = new Rect();
    /**
     * Square box whose inscribed circle has a diameter equal to the view width and its centre at
     * the bottom-centre of meterRect; the arcs in onDraw are cut from it.
     */
    private final RectF meterBgRectF = new RectF();
    private final Rect meterWaveRect = new Rect();
    private final Rect ukuleleRect = new Rect();
    /**
     * Bottom strip holding the digital readout, from the ukulele image's bottom (or 90% of the
     * height, whichever is higher) to the view bottom.
     */
    private final Rect digitRect = new Rect();
    private float digitTextY;
    private float digitTextX;

    /**
     * Y where the meter circle's top edge lies: meter height minus half the width. The tick scale
     * also derives from it.
     */
    private float top;

    /**
     * Selected string, 0 to 3. It indexes the Tuning lists, chords and buttons, so it must stay
     * below the size of each.
     */
    private int index = 0;

    /**
     * Scratch rects reused for text bounds and bitmap source areas, so drawing allocates none of
     * them.
     */
    private final Rect tmp = new Rect();
    private final Rect tmp2 = new Rect();
    private boolean showAdditions;

    /**
     * Set while readings are at or below minFrequency; it stops the drift toward the low end from
     * restarting on each further low reading.
     */
    private boolean measureError;

    private Typeface fontTypefaceSans;
    /**
     * True while the needle's value lies within 2.5 Hz of the target; onDraw recomputes it and
     * uses it to tint the readout.
     */
    private boolean isGreenRange;
    private int width;
    private int height;
    public ImageView speakerButton;
    public ImageView helpButton;
    /**
     * While true, the needle is pinned at its left end and the digital readout is not drawn.
     */
    public boolean isSpeakerClicked;
    private View.OnClickListener speakerClickListener;
    private View.OnClickListener helpClickListener;

    // offset between different lines to display
    private final float linesOffset = 4f;

    /**
     * Only updated on the UI thread through the ticker's posted runnable; every tween in this view
     * is started on it.
     */
    private final TweenManager tweenManager = new TweenManager();
    /**
     * Value the needle shows, in Hz. Tweens move it toward a target, and isNewString snaps it
     * directly.
     */
    private final MutableFloat frequencyTweened = new MutableFloat(0);
    private Tween tweenInterval;
    private Tween tweenMeter;
    /**
     * Value shown by the digital readout, in Hz, tweened toward each valid reading over 0.1125 s.
     */
    private final MutableFloat digitalMeterTweened = new MutableFloat(0);

    /** Last measured frequency, kept on the meter while a new one falls outside the string's range */
    float savedFreq;
    private int errorColor;
    private Typeface fontTypefaceMusic;
    private Typeface fontTypefaceSansBold;
    private int mainAreaColor;
    private Paint meterBasicPaint;
    private Paint bluePaint;
    private int bgBottomColor;

    /**
     * The ticker loop started in init runs until the view leaves its window.
     */
    private volatile boolean isAnimationRunning = true;
    /**
     * Horizontal shift subtracted from every meter rect and text x position.
     */
    private float dx = 0f;

    public TunerView(Context context) {
        super(context);
        init();
    }

    public TunerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TunerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Base text size. It is rebuilt in onSizeChanged as 6.5% of the meter height and scales the
     * labels and button sizes.
     */
    private float bigTextSize = 40f;
    /**
     * Computed once from the initial bigTextSize of 40, giving 43.6 and about 36.36 px. They do
     * not follow later changes to bigTextSize.
     */
    private final float buttonTextSize = (float) (bigTextSize * 1.09);
    private final float longButtonTextSize = (float) (bigTextSize / 1.1);

    /**
     * Filled by madeButton on the first size change, so each method that reads buttons[0] checks
     * it for null first.
     */
    private final ToggleButton[] buttons = new ToggleButton[4];

    /**
     * Runs after the field initializers, so the assignment to minFrequency here replaces its
     * initial 40.
     */
    private void init() {
        // ViewGroups skip onDraw by default; without this the meter would never be painted.
        setWillNotDraw(false);

        Resources resources = getContext().getResources();
        int bgColor = resources.getColor(R.color.tuner_view_bg_color);
        mainAreaColor = resources.getColor(R.color.tuner_iareabg);
        errorColor = resources.getColor(R.color.tuner_error_color);
        bgBottomColor = resources.getColor(R.color.tuner_view_bottom_bg_color);

        wave = BitmapFactory.decodeResource(resources, R.drawable.wave_1);
        se = BitmapFactory.decodeResource(resources, R.drawable.se);
        seg = BitmapFactory.decodeResource(resources, R.drawable.seg);
        sm = BitmapFactory.decodeResource(resources, R.drawable.sm);
        smg = BitmapFactory.decodeResource(resources, R.drawable.smg);

        arrow = BitmapFactory.decodeResource(resources, R.drawable.arrow);
        ukulele = BitmapFactory.decodeResource(resources, R.drawable.ukulele);
        digit = BitmapFactory.decodeResource(resources, R.drawable.digit);

        bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgPaint.setStyle(Paint.Style.FILL);
        bgPaint.setColor(bgColor);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.WHITE);
        fontTypefaceSans = Typeface.createFromAsset(getContext().getAssets(), "OpenSans-Regular.ttf");
        fontTypefaceMusic = Typeface.createFromAsset(getContext().getAssets(), "MusiSync.ttf");
        fontTypefaceSansBold = Typeface.createFromAsset(getContext().getAssets(), "OpenSans-Bold.ttf");
        textPaint.setTypeface(fontTypefaceSans);
        textPaint.setTextAlign(Paint.Align.CENTER);
        meterBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        meterBgPaint.setColor(Color.WHITE);
        meterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        meterPaint.setColor(Color.WHITE);
        meterPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        meterPaint.setStrokeWidth(1f);
        meterCalquePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        meterCalquePaint.setColor(Color.WHITE);
        meterBasicPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bluePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bluePaint.setStyle(Paint.Style.FILL);
        bluePaint.setColor(resources.getColor(R.color.tuner_bluearea));
        digitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        digitPaint.setStyle(Paint.Style.FILL);
        digitPaint.setColor(resources.getColor(R.color.gr_1));
        // The threshold sits 10 Hz under the constant's minimum; readings at or below it take the
        // error path in setCurrentFrequency.
        minFrequency = Constants.getMinFreq() - 10f;

        // The ticker thread measures real elapsed time and lets the UI thread advance the tweens,
        // so animation speed does not depend on how often frames are drawn.
        Thread thread = new Thread(new Runnable() {
            private long lastMillis = -1;
            @Override
            public void run() {
                while (isAnimationRunning) {
                    // The first pass only stamps the time. After that, a 30 ms sleep yields a
                    // delta of roughly 0.03 s per update.
                    if (lastMillis > 0) {
                        final long currentMillis = System.currentTimeMillis();
                        final float delta = ((currentMillis - lastMillis) / 1000f);
                        // The update and the invalidate run on the UI thread through post, so
                        // tween values change only on the thread that reads them in onDraw.
                        post(() -> {
                            try{
                                tweenManager.update(delta);
                                invalidate();
                            }
                            catch (Exception ignore){
                            }
                        });
                        lastMillis = currentMillis;
                    } else {
                        lastMillis = System.currentTimeMillis();
                    }

                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException ignore) {
                    }
                }
            }
        });
        // Raised above the default priority 5 so the ticks keep coming under load; the loop ends
        // once onDetachedFromWindow clears isAnimationRunning.
        thread.setPriority(8);
        thread.start();
    }

    /**
     * Builds the string button at position 0 to 3, once. Its margins come from the first layout's
     * sizes.
     */
    private void madeButton(final int position, float widthDiv) {
        // The initial label is just the position number; setTuningButtons replaces it with note
        // names. Clearing textOn and textOff keeps the toggle from swapping the label when
        // checked.
        buttons[position] = new ToggleButton(getContext());
        buttons[position].setText(position + "");
        buttons[position].setSoundEffectsEnabled(false);
        buttons[position].setTypeface(fontTypefaceSansBold);
        buttons[position].setTextOn(null);
        buttons[position].setTextOff(null);
        buttons[position].setBackgroundResource(R.drawable.circled_button_drawable);
        buttons[position].setTextColor(getResources().getColor(R.color.tuner_btn_text));
        buttons[position].setPadding(4, 4, 4, 4);
        buttons[position].setGravity(Gravity.CENTER);
        buttons[position].setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)buttonTextSize);
        // The cast requires the hosting Context to be a TunerActivity; in manual mode a click
        // calls shutIdleApp on it.
        buttons[position].setOnClickListener(v -> {
            if(!autoTuning){
                ((TunerActivity)getContext()).shutIdleApp();
            }
            if(buttonsListener != null){
                buttonsListener.setIndex(position);
                buttonsListener.onClick(v);
                postInvalidate();
            }
            // Keeps a single button checked: every other button is unchecked and recoloured, and
            // the clicked one gets the selected text colour.
            for (int i = 0; i < buttons.length; i++) {

                if (i != position) {
                    buttons[i].setChecked(false);
                    buttons[i].setTextColor(getResources().getColor(R.color.tuner_btn_text));
                } else {
                    buttons[i].setTextColor(getResources().getColor(R.color.tuner_btn_textselected));
                }
                buttons[i].setTextOn(null);
                buttons[i].setTextOff(null);
            }
            // Passing isNewString true kills running tweens and snaps the needle to 0 for the new
            // string.
            setCurrentFrequency(0, true);
        });

        // Buttons are squares of 3.5 × bigTextSize; btnSize below is half that, used to centre
        // them.
        LayoutParams btnBigParams = new LayoutParams((int) (bigTextSize * 3.5f), (int) (bigTextSize * 3.5f));
        // wholeSpace is the gap left of the ukulele image. With a 1000 px width: ukulele.left 250,
        // oneSpace 125. If bigTextSize is 40, btnSize is 70, so buttons 0 and 1 get leftMargin 55,
        // and buttons 2 and 3 shift by 250 + 500 to 805.
        float wholeSpace = ukuleleRect.left - meterRect.left;
        float oneSpace = wholeSpace/2;
        float btnSize = bigTextSize*3.5f/2;
        float shiftRight = position > 1 ? wholeSpace + ukuleleRect.width() : 0;
        btnBigParams.leftMargin = (int) (oneSpace - btnSize + shiftRight);
        // Positions 1 and 2 sit higher, at 22.26% of the ukulele height, and 0 and 3 lower, at
        // 48.62%, offset from the ukulele top edge before the raise.
        float shift = meterRect.height()-widthDiv + (position % 3 != 0 ? (ukuleleRect.height() * 0.222618f) : (ukuleleRect.height() * 0.486197f));
        btnBigParams.topMargin = (int) (shift - bigTextSize*3.5f/2);
        // The centred top margin is then pulled up by 3%.
        btnBigParams.topMargin = (int) (btnBigParams.topMargin * 0.97f);
        addView(buttons[position], btnBigParams);
    }

    /**
     * Creates the speaker button or the help button. The click listener is bound now, so a
     * listener set after the latest size change is not attached to the current button.
     */
    private void addHelperButton(boolean isSpeaker, float oneSpace) {
        ImageView button = new ImageView(getContext());
        button.setSoundEffectsEnabled(false);
        button.setPadding(4, 4, 4, 4);
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        button.setBackgroundResource(R.drawable.oval_button_drawable);
        if (isSpeaker){
            button.setImageResource(R.drawable.speaker);
            button.setOnClickListener(speakerClickListener);
        }
        else {
            button.setImageResource(R.drawable.question_mark);
            button.setOnClickListener(helpClickListener);
        }

        // Square side of 8% of the view height; e.g. 1920 px gives about 153 px.
        float speakBtnSize = height * 0.1f * 0.8f;

        // Half of the leftover digit-strip height is added to its top, centring the button
        // vertically in the strip.
        float btnSize = digitRect.height()-speakBtnSize;
        LayoutParams helpBtnParams = new LayoutParams((int) speakBtnSize, (int) speakBtnSize);
        // Both buttons reuse button 0's left margin, the speaker from the left edge and help from
        // the right edge, so they mirror each other. buttons[0] must already exist.
        if (isSpeaker) {
            helpBtnParams.leftMargin = ((LayoutParams) buttons[0].getLayoutParams()).leftMargin;
        }
        else {
            helpBtnParams.rightMargin = ((LayoutParams) buttons[0].getLayoutParams()).leftMargin;
            helpBtnParams.addRule(ALIGN_PARENT_RIGHT);
        }
        helpBtnParams.topMargin = (int)(digitRect.top + (btnSize/2));
        if (isSpeaker) {
            speakerButton = button;
            addView(button, helpBtnParams);
        }
        else {
            helpButton = button;
            addView(button, helpBtnParams);
        }
    }
    public Button getButton(int buttonIndex) {
        return buttons[buttonIndex];
    }
    /**
     * chords is filled only by setTuningButtons, so this is null until a tuning has been applied.
     */
    public String getSelectedString() {
        return chords[index];
    }

    /**
     * Rebuilds all geometry from the new size. Example with 1080 × 1920: the ratio 1.78 picks
     * divider 1.5, so the meter is 720 px tall, bigTextSize about 46.8, waveBgRect spans y
     * 120–600, top is 180, and meterBgRectF spans y 180–1260.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
        rect.set(0, 0, w, h);
        // The getHeightDivider parameters are named in the opposite order; the view height is
        // passed first here, as the code expects.
        float waveWidthToHeight = getHeightDivider(height, width);
        dx = (w - width) / 2f;

        meterRect.set((int)-dx, 0, (int)-dx+w, (int)((float)w / waveWidthToHeight));


        bigTextSize = meterRect.height()*0.065f;

        waveBgRect.set((int) -dx, meterRect.height() / 6, (int)-dx + meterRect.width(), meterRect.height() / 6 * 5);

        top = meterRect.height()-meterRect.width()/2;

        meterBgRectF.set((int)-dx, top, (int)-dx+meterRect.width(), meterRect.height()*2-top);

        // The ukulele image is drawn half the view width wide, keeping its aspect ratio.
        float ukuleleHeight = (float)ukulele.getHeight()/ukulele.getWidth()*meterRect.width()/2;

        // Tenth of the ukulele height, used as the gap between the ukulele top edge and the meter
        // bottom, and reused for the button positions.
        float widthDiv = ukuleleHeight/10;
        float distance = (-dx + (float)meterRect.width() / 4 * 3) - (-dx + meterRect.width() / 4f);
        // tan 10° times a quarter of the centre span over 1.44545. With 1080 px: 540 / 1.44545 / 2
        // ≈ 186.8, times 0.1763 ≈ 32.9 px of extra height above the ukulele.
        float ukuleleRaise = (float)(Math.sin(Math.toRadians(10f)) * ((double)distance / 1.44545f / 2) / Math.sin(Math.toRadians(80f)));
        ukuleleRect.set((int) (-dx + (float) meterRect.width() / 4), (int)(meterRect.height()-widthDiv-ukuleleRaise),
                (int) (-dx + (float)meterRect.width() / 4 * 3), (int)(meterRect.height()-widthDiv+ukuleleHeight));
        float digitProportions = (float)digit.getHeight()/digit.getWidth();
        float digitWidth = meterRect.width()/1.4f;
        float digitHeight = digitProportions * digitWidth + 100f;
        // if digit is too low - set max top position
        if(ukuleleRect.bottom > (int) (height*0.9f)){
            digitRect.set(0, (int) (height*0.9f), width, height);
        }
        else{
            digitRect.set(0, ukuleleRect.bottom, width, height);
        }

        // Centre of the digit strip, used as the anchor for the readout text.
        digitTextY = (digitRect.bottom+digitRect.top)/2f;
        digitTextX = width/2f;

        // Buttons are built once and keep their first margins. The helper buttons below are
        // removed and rebuilt on every size change.
        if(buttons[0] == null) {
            for (int i = 0; i < 4; i++) {
                madeButton(i, widthDiv);
            }
        }
        removeView(speakerButton);
        removeView(helpButton);
        helpButton = null;
        speakerButton = null;
        addHelperButton(true, bigTextSize*3.5f);
        addHelperButton(false, bigTextSize*3.5f);

        LinearGradient shader = new LinearGradient(waveBgRect.width()/2,
                waveBgRect.top,
                waveBgRect.width()/2,
                waveBgRect.bottom,
                0xff,
                0x00,
                Shader.TileMode.CLAMP);

        meterBgPaint.setShader(shader);
        meterBgPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

        // The meter wedge fades from gr_1 at the circle top to gr_2 halfway down the box's bottom
        // edge, e.g. y 180 to 630 for the 1080 px example.
        LinearGradient meterShader =
                new LinearGradient(meterBgRectF.width()/2f,
                        meterBgRectF.top,
                        meterBgRectF.width()/2f,
                        meterBgRectF.bottom/2f,
                        getResources().getColor(R.color.gr_1),
                        getResources().getColor(R.color.gr_2),
                        Shader.TileMode.CLAMP);

        meterPaint.setShader(meterShader);
        meterPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

        // Wave image box: x from 1/20 to 19/20 of the width, y from half to 5/6 of the meter
        // height, e.g. 54–1026 by 360–600.
        meterWaveRect.set((int) ((float)meterRect.width()/20f),
                (int)((float)meterRect.height()/2f),
                (int) (((float)meterRect.width()/20f)*19f),
                (int) (((float)(meterRect.height()/6f))*5f));
        meterPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        // Posted so the layout request runs after the current size pass, letting the freshly added
        // buttons be measured.
        new Handler().post(this::requestLayout);
    }

    /**
     * Stops the ticker loop; it exits after its current sleep and posts no further updates.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        isAnimationRunning = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The layout editor gets a plain fill, since the fonts, bitmaps and ticker are not meant
        // for that preview.
        if (isInEditMode()) {
            bgPaint.setColor(Color.BLUE);
            canvas.drawRect(rect, bgPaint);
            return;
        }

        // bgPaint is shared with the meter contour below, so its colour is restored after the
        // bottom-colour fill.
        int rememberColor = bgPaint.getColor();
        bgPaint.setColor(bgBottomColor);
        canvas.drawRect(rect, bgPaint);
        bgPaint.setColor(rememberColor);

        // contourShift is (w/2)·tan 10° and md is (w/2)/cos 10°; for 1080 px, about 95.2 and
        // 548.3. Integer division halves the width first.
        double contourShift = (double)(width/2) * Math.sin(Math.toRadians(10f)) / Math.sin(Math.toRadians(80f));
        double md = (double)(width/2) * Math.sin(Math.toRadians(90f)) / Math.sin(Math.toRadians(80f));
        // Covers the meter area down to contourShift above its bottom with the base colour.
        Rect waveFirstContour = new Rect(meterRect);
        waveFirstContour.bottom -= contourShift;
        canvas.drawRect(waveFirstContour, bgPaint);

        // Widens the arc box by md − w/2 on each side (about 8.3 px at 1080). The filled wedge
        // from 190° sweeping 160° then spans the meter's top part.
        RectF waveBigCircle = new RectF(meterBgRectF);
        waveBigCircle.left = (float)md - (float) width/2f;
        waveBigCircle.left *= -1f;
        waveBigCircle.right -= waveBigCircle.left;
        canvas.drawArc(waveBigCircle, 180+10f, 180-20f, true, meterPaint);

        canvas.drawBitmap(wave, null, meterWaveRect, meterPaint);

        int meterCalqueColor = meterCalquePaint.getColor();
        meterCalquePaint.setColor(mainAreaColor);
        // A 10° wedge centred on 270°, straight up on screen, marks the in-tune zone in
        // mainAreaColor.
        canvas.drawArc(meterBgRectF, 90+180-5f, 10f, true, meterCalquePaint);
        meterCalquePaint.setColor(meterCalqueColor);

        float cx = -dx + (float) meterRect.width() / 2;
        float cy = (float) meterRect.height();
        // Ticks are scaled so a se bitmap is top/3 tall and are placed on a circle 4 px outside
        // half the width, centred at the meter bottom.
        float scale = (top/3f)/(se.getHeight());
        float r = (float) meterRect.width() / 2 + linesOffset;

        // 21 ticks from 220° to 320° in 5° steps, ±50° around straight up. Rotating by a − 90
        // turns each bitmap to point outward from the centre.
        for (int a = 220; a <= 320; a += 5) {
            float x = (float) (cx + r * Math.cos(Math.toRadians(a)));
            float y = (float) (cy + r * Math.sin(Math.toRadians(a)));

            matrix.setScale(scale, scale);
            matrix.postRotate(a - 90);
            matrix.postTranslate(x, y);
            // Tick kind by angle: seg at the centre, smg at both ends, se every 10°, and sm for
            // the remaining odd multiples of 5.
            if (a == 270) {
                canvas.drawBitmap(seg, matrix, meterBasicPaint);
            } else if (a == 220 || a == 320) {
                canvas.drawBitmap(smg, matrix, meterBasicPaint);
            } else if (a % 10 == 0) {
                canvas.drawBitmap(se, matrix, meterBasicPaint);
            } else if (a % 5 == 0) {
                canvas.drawBitmap(sm, matrix, meterBasicPaint);
            }
        }

        // draw the flat/sharp signs on both sides of the meter
        textPaint.setTypeface(fontTypefaceMusic);
        textPaint.setFakeBoldText(false);
        textPaint.setTextSize(bigTextSize*2.8f);
        canvas.drawText("B", (int)(-dx+(float) meterRect.width()/4*3), (float)meterRect.height()/4*3, textPaint);
        canvas.drawText("b", (int)(-dx+(float) meterRect.width()/4), (float)meterRect.height()/4*3, textPaint);
        textPaint.setTextSize(bigTextSize*2f);
        textPaint.setTypeface(fontTypefaceSans);
        if(tuning != null) {
            // frequency of the selected string
            float freqTextSize = bigTextSize/4f*3f;
            float hzTextSize = freqTextSize/4f*3f;
            textPaint.setTextSize(freqTextSize);
            textPaint.setFakeBoldText(false);
            String freq = "" + this.tuning.f.get(index);
            textPaint.getTextBounds(freq, 0, freq.length(), tmp);
            textPaint.getTextBounds("Hz", 0, 2, tmp2);
            float offY = 20f;
            // Height of the band behind the frequency and Hz lines, filled blue only when the
            // extra low and high labels are on.
            float blBottom = (tmp.height() + tmp2.height() + offY);
            if (showAdditions) {
                canvas.drawRect((int) -dx, 0, (int) (-dx+(float) meterRect.width()), blBottom, bluePaint);
            }
            // draw central freq
            int fry = 12;
            canvas.drawText(freq, (int) (-dx+((float) meterRect.width() / 2)), tmp.height() + fry, textPaint);
            textPaint.setTextSize(hzTextSize);
            float hzTop = tmp.height() + fry + 4;
            canvas.drawText("Hz", (int) (-dx+((float) meterRect.width() / 2)), hzTop + tmp2.height(), textPaint);
            textPaint.setTextSize(freqTextSize);
            if (showAdditions) {
                // draw low freq
                canvas.drawText("" + this.tuning.fLow.get(index), (int) (-dx+((float) meterRect.width() / 10)), fry + tmp.height(), textPaint);
                // draw high freq
                canvas.drawText("" + this.tuning.fHigh.get(index), (int) (-dx+((float) meterRect.width() / 10) * 9), fry + tmp.height(), textPaint);
            }

            textPaint.setTextSize(bigTextSize);
            textPaint.setFakeBoldText(true);
            // The selected string's note name goes 2 text-heights below the tick circle's top,
            // i.e. y = meterHeight − r + 2h.
            String selectedFreq = this.tuning.getNotationFrequencies().get(index);
            textPaint.getTextBounds(selectedFreq, 0, selectedFreq.length(), tmp);
            canvas.drawText(selectedFreq, (int) (-dx+((float) meterRect.width() / 2)), ((float) meterRect.height()) - r + tmp.height()*2, textPaint);
            textPaint.setTextSize(bigTextSize);
            textPaint.setFakeBoldText(true);

            if (showAdditions) {
                String low = this.tuning.getNotationLowFrequencies().get(index);
                textPaint.getTextBounds(low, 0, low.length(), tmp);
                textPaint.setTextSize(hzTextSize);
                canvas.drawText(low, (int) (-dx+((float) meterRect.width() / 10)), hzTop + tmp2.height(), textPaint);
                String high = this.tuning.getNotationHighFrequencies().get(index);
                textPaint.getTextBounds(high, 0, high.length(), tmp);
                canvas.drawText(high, (int) (-dx+((float) meterRect.width() / 10) * 9), hzTop + tmp2.height(), textPaint);
            }
        }
        else{
            textPaint.setTextSize(bigTextSize);
            textPaint.setFakeBoldText(true);
        }
        tmp.set(0, 0, ukulele.getWidth(), ukulele.getHeight());
        canvas.drawBitmap(ukulele, tmp, ukuleleRect, bgPaint);

        // Without a tuning the needle stays at 180°, the middle position.
        float arrowPercent = 0f;
        float angle = 180f;

        if(tuning != null) {
            float c = tuning.f.get(index).floatValue();
            float min = tuning.fLow.get(index).floatValue();
            float max = tuning.fHigh.get(index).floatValue();
            float distance = max - min;
            // Example: low 380, high 400, needle value 395 gives 0.75, so the angle is 180 + 75 −
            // 50 = 205°.
            arrowPercent = (frequencyTweened.floatValue() - min) / distance;
            // frequency records this string's target and is read later in this draw by the
            // readout's ±5 Hz check.
            isGreenRange = Math.abs(frequencyTweened.floatValue() - c) < 2.5f;
            frequency = c;

            // Any value outside the 0–1 range pins the needle at 130° or 230°, the same ±50° span
            // as the ticks.
            if(isSpeakerClicked){
                angle = 130f;
            }
            else if (arrowPercent < 0){
                angle = 130f;
            }
            else if (arrowPercent > 1){
                angle = 230f;
            }

            else{
                angle = 180f + (100 * arrowPercent - 50);
            }
        }

        // The needle is scaled to reach 80 px past the tick radius.
        float arrowScale = (r + 80) / arrow.getHeight();

        float x = cx - ((float) arrow.getWidth() / 2) * arrowScale + 5;
        float y = 25 / arrowScale;
        matrix.setScale(arrowScale, arrowScale);
        // Rotating about (half width · scale, y) and then translating by (x, cy − y) puts the
        // pivot at (cx + 5, cy), the meter's bottom centre.
        matrix.postRotate(angle, ((float) arrow.getWidth() / 2) * arrowScale, y);
        matrix.postTranslate(x, cy - y);

        canvas.drawBitmap(arrow, matrix, meterBasicPaint);

        tmp.set(0, 0, digit.getWidth(), digit.getHeight());
        // The strip is filled on every frame, including frames where the speaker hides the
        // readout.
        canvas.drawRect(digitRect, digitPaint);
        textPaint.setTypeface(fontTypefaceSans);
        textPaint.setTextSize(bigTextSize*1.3f);

        if(!isSpeakerClicked){
            int tColor;
            if(measureError){
                textPaint.setTextAlign(Paint.Align.CENTER);
                textPaint.getTextBounds("", 0, 0, tmp);
                float shift = tmp.height()/2f;
                float textX = digitTextX;
                tColor = textPaint.getColor();
                textPaint.setColor(errorColor);
                canvas.drawText("", textX, digitTextY + shift, textPaint);
            }
            else {
                // tColor always captures the paint colour before any tint, so the restore after
                // the branch undoes it.
                if(isGreenRange) {
                    tColor = textPaint.getColor();
                    textPaint.setColor(mainAreaColor);
                }
                else{
                    tColor = textPaint.getColor();
                }

                textPaint.getTextBounds("Hz", 0, 2, tmp);
                canvas.drawRect(tmp, meterCalquePaint);
                // The integer part with its point is right-aligned and the decimals left-aligned
                // at the same x, half a "00." width right of centre. The decimal point therefore
                // stays in place as the digits change.
                textPaint.setTextAlign(Paint.Align.RIGHT);
                textPaint.getTextBounds("00.", 0, 3, tmp);
                float shift = tmp.height()/20f;
                float textX = digitTextX + tmp.width()/2f;
                // The tweened value is lowered by 0.1 and passed to Utils.round with one place
                // before display.
                float readout = Utils.round(digitalMeterTweened.floatValue() - 0.1f, 1);

                // Example: target 392 and readout 380.4 are not within ±5, so the decimals keep
                // the base colour. Since 380.4 < 387, the left-side "raise" hint is drawn.
                boolean isNearTarget = readout >= frequency-5f && readout <= frequency+5f;
                textPaint.setTypeface(fontTypefaceSansBold);
                canvas.drawText(((int) readout) + ".", textX, digitTextY + shift, textPaint);
                String text = readout + "";
                // The decimals come from the float's string form after its '.'.
                String fDecimal = text.substring(text.indexOf('.') + 1);
                textPaint.setTextAlign(Paint.Align.LEFT);
                if(isNearTarget){
                    textPaint.setColor(mainAreaColor);
                }
                canvas.drawText(fDecimal, textX, digitTextY + shift, textPaint);
                textPaint.getTextBounds("0", 0, 1, tmp);
                textPaint.setTextSize(bigTextSize*0.8f);
                textPaint.getTextBounds(" Hz", 0, 3, tmp);
                textPaint.setTextAlign(Paint.Align.CENTER);
                textPaint.setTypeface(fontTypefaceSans);
                // The " Hz" label is centred in the strip, one text-height plus 20% of the strip
                // height below the digits.
                canvas.drawText(" Hz", (digitRect.width()/2f), digitTextY + shift + tmp.height() + (float) digitRect.height()*0.2f, textPaint);

                float arrowTop = shift + 25;
                // A readout of exactly 0 draws no hint, so no hint appears right after a string
                // change resets the value.
                if(!isNearTarget && readout != 0){
                    if(readout < frequency-5f){
                        drawArrow(canvas, getWidth()*0.1f, arrowTop, false);
                    }
                    if(readout > frequency+5f){
                        drawArrow(canvas, getWidth()*0.68f, arrowTop, true);
                    }
                }
            }

            textPaint.setColor(tColor);
            textPaint.setTypeface(fontTypefaceSans);
            textPaint.setTextAlign(Paint.Align.CENTER);
        }

    }

    /**
     * out is true when the reading is too high. Draws the icon with its top-left at (x, y) and a
     * two-line hint beside it.
     */
    private void drawArrow(Canvas canvas, float x, float y, boolean out) {
        // Flag true (reading too high) picks arrow_left and the "Lower" text; false picks
        // arrow_right and the "Raise" text.
        int resId;
        if(out){
            resId = R.drawable.arrow_left;
        }
        else {
            resId = R.drawable.arrow_right;
        }

        Drawable icon = getResources().getDrawable(resId);
        icon.setBounds((int)x, (int)y, (int)(x+icon.getIntrinsicWidth()), (int)(y+icon.getIntrinsicHeight()));
        icon.draw(canvas);
        // draw help text
        Paint helpPaint = new Paint();
        // The text starts 70 px right of x, left-aligned, or ends 150 px right of x,
        // right-aligned.
        float buff;
        if(out){buff = 70;}
        else{buff = 150;}
        x += buff;
        // Centres the two 28 px lines on a point 50 px below the icon's middle. Example: y 40 and
        // icon height 60 give 120, then 92; baselines land at 92 and 120.
        y += 50 + icon.getIntrinsicHeight() / 2f;
        String helpText = out ? "Lower\nthe pitch" : "Raise\nthe pitch";

        helpPaint.setColor(Color.WHITE);
        helpPaint.setTextSize(28f);
        helpPaint.setTextAlign(out ? Paint.Align.LEFT : Paint.Align.RIGHT);
        String[] helpTextLines = helpText.split("\n");

        // shift y to center within 2 lines
        y -= (helpTextLines.length * helpPaint.getTextSize()) / 2;
        for (int i = 0; i < helpTextLines.length; i++) {
            canvas.drawText(helpTextLines[i], x, y + i * helpPaint.getTextSize(), helpPaint);
        }
    }

    /**
     * Called from a runnable posted to the UI thread whenever auto-tuning assigns a string from a
     * reading.
     */
    public interface AutoTuneListener {
        void onTuningChange(Tuning tuning, int index);
    }

    /**
     * Target of the selected string, written by onDraw and read by the readout hints.
     */
    private float frequency = 0;

    private Tuning tuning;
    private final String[] chords = new String[4];

    /**
     * True makes setCurrentFrequency choose the string from each reading above minFrequency.
     */
    private boolean autoTuning = false;

    private AutoTuneListener autoTuneListener = null;

    /**
     * A null tuning switches auto-tuning on. A non-null one relabels the buttons and selects the
     * first string's button.
     */
    public void setTuning(Tuning tuning) {
        autoTuning = tuning == null;
        this.tuning = tuning;
        setTuningButtons(tuning, tuning != null);
    }

    /**
     * setIndex is called before onClick, so the listener knows the position when handling the
     * click.
     */
    public interface TunerViewButtonsListener extends View.OnClickListener {
        void onClick(View v);
        void setIndex(int position);
    }
    private TunerViewButtonsListener buttonsListener;

    /**
     * Relabels the buttons, keeping the current index checked.
     */
    public void setAutoTuning(boolean autoTuning) {
        this.autoTuning = autoTuning;
        setTuningButtons(tuning, false);
    }

    public void setAutotuningListener(AutoTuneListener autoTuneListener) {
        this.autoTuneListener = autoTuneListener;
    }

    /**
     * Only the field changes; the buttons and display update on later calls or redraws.
     */
    public void setStringIndex(int idx) {
        this.index = idx;
    }

    private float minFrequency = 40f;

    /**
     * Feeds one reading. isNewString snaps the needle. Readings at or below minFrequency start a
     * slow drift under the string's low bound. Other readings tween the readout and the needle,
     * and out-of-range readings hold the needle at the previous reading.
     */
    public void setCurrentFrequency(final float frequency, boolean isNewString) {
        try {
            boolean isChanged = false;

            // Auto-detection runs before the tween logic so the range checks below use the newly
            // chosen index. Button and listener updates are posted to the UI thread.
            if (autoTuning && frequency > minFrequency) {
                int idx = detectTuning(tuning, frequency);
                isChanged = this.index != idx;
                this.index = idx;
                post(() -> {
                    setTuningButtons(tuning, false);
                    if (autoTuneListener != null) {
                        autoTuneListener.onTuningChange(tuning, idx);
                    }
                });

            }

            // The digital readout is left as is; only the needle jumps.
            if(isNewString){
                if(tweenManager != null){
                    tweenManager.killAll();
                }
                if(tweenInterval != null){
                    tweenInterval.free();
                    tweenInterval = null;
                }
                if(tweenMeter != null){
                    tweenMeter.free();
                    tweenMeter = null;
                }
                frequencyTweened.setValue(frequency);
            }
            else if(frequency <= minFrequency){
                if(!measureError) {
                    if (tweenManager != null) {
                        tweenManager.killAll();
                    }
                    if (tweenInterval != null) {
                        tweenInterval.free();
                        tweenInterval = null;
                    }
                    if (tweenMeter != null) {
                        tweenMeter.free();
                        tweenMeter = null;
                    }
                    float c = tuning.fLow.get(index).floatValue() - 5f;
                    frequencyTweened.setValue(digitalMeterTweened.floatValue());
                    tweenInterval = Tween.to(frequencyTweened, 0, 4f)
                            .target(c)
                            .ease(Linear.INOUT)
                            .build().start(tweenManager);
                }
                measureError = true;
            }
            else {
                if (tweenManager != null){
                    tweenManager.killAll();
                }
                if (tweenInterval != null){
                    tweenInterval.free();
                    tweenInterval = null;
                }
                if (tweenMeter != null){
                    tweenMeter.free();
                    tweenMeter = null;
                }
                measureError = false;
                // The readout follows each valid reading in 0.1125 s.
                tweenMeter = Tween.to(digitalMeterTweened, 0, 0.1125f)
                        .target(frequency)
                        .ease(Linear.INOUT)
                        .start(tweenManager);

                // Example with range 380–400: reading 395 shows 395, then a reading of 410 keeps
                // screenF at 395 while savedFreq becomes 410.
                float screenF = frequency;
                float lowF = tuning.fLow.get(index).floatValue();
                float highF = tuning.fHigh.get(index).floatValue();
                if (frequency < lowF || frequency > highF) {
                    screenF = savedFreq;
                }

                savedFreq = frequency;

                // When auto-detection switched strings, the needle jumps instead of sweeping from
                // the old string's value.
                if(isChanged) {
                    frequencyTweened.setValue(screenF);
                }
                else {
                    // A held value eases over 4.1125 s; in-range readings move the needle in
                    // 0.1125 s.
                    if (screenF != frequency) {
                        tweenInterval = Tween.to(frequencyTweened, 0, 4.1125f)
                                .target(screenF)
                                .ease(Linear.INOUT)
                                .start(tweenManager);
                    } else {
                        tweenInterval = Tween.to(frequencyTweened, 0, 0.1125f)
                                .target(screenF)
                                .ease(Linear.INOUT)
                                .start(tweenManager);
                    }
                }
                postInvalidate();

            }
        }
        catch (Exception e){
            e.getLocalizedMessage();
        }
    }

    /**
     * Returns the first string whose open interval (fLow, fHigh) contains the frequency, e.g. 390
     * with bounds 380–400 at index 2 gives 2. An exact boundary value matches no interval.
     */
    private int detectTuning(Tuning tuning, float frequency) {
        for (int i = 0; i < tuning.fLow.size(); i++) {
            if (frequency > tuning.fLow.get(i).doubleValue() && frequency < tuning.fHigh.get(i).doubleValue()) {
                return i;
            }
        }

        // A frequency above the last string's fHigh maps to the last index, and any other miss
        // maps to 0.
        if (frequency > tuning.fHigh.get(tuning.fHigh.size() - 1).doubleValue()) {
            return tuning.fHigh.size() - 1;
        }
        return 0;
    }

    /**
     * Does nothing until the buttons exist and a tuning is given. The loop reads exactly four
     * entries from each tuning list.
     */
    public void setTuningButtons(Tuning tuning, boolean first) {
        if (buttons[0] != null && tuning != null) {
            for (int i = 0; i < 4; i++) {
                buttons[i].setText(tuning.getNotationFrequencies().get(i));
                // Labels of 4 or more characters use the smaller size, about 36 px; shorter ones
                // use 43 px.
                if(buttons[i].getText().length() >= 4){
                    buttons[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)longButtonTextSize);
                }
                else if (buttons[i].getText().length() >= 6){
                    buttons[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(buttonTextSize/1.1));
                }
                else{
                    buttons[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(buttonTextSize));
                }
                chords[i] = Tuning.parseDoublePairNotes(tuning.frequencies.get(i));
                buttons[i].setChecked(false);
                buttons[i].setTextColor(getResources().getColor(R.color.tuner_btn_text));
            }

            // first forces button 0 as the selection, matching setTuning, which passes true for a
            // new tuning.
            if (first) {
                buttons[0].setChecked(true);
                buttons[0].setTextColor(getResources().getColor(R.color.tuner_btn_textselected));
            } else {
                buttons[index].setChecked(true);
                buttons[index].setTextColor(getResources().getColor(R.color.tuner_btn_textselected));
            }
        }
    }

    public void setButtonsListener(TunerViewButtonsListener listener) {
        this.buttonsListener = listener;
    }
    public void setSpeakerClickListener(OnClickListener listener) {
        this.speakerClickListener = listener;
    }
    public void setHelpClickListener(OnClickListener listener) {
        this.helpClickListener = listener;
    }
    public Tuning getTuning() {
        return tuning;
    }
    public boolean isAutoTune() {
        return autoTuning;
    }

    /**
     * Toggles the blue band and the low and high labels beside the central frequency.
     */
    public void setAdditions(boolean flag) {
        this.showAdditions = flag;
        postInvalidate();
    }

    /**
     * Picks the meter's width-to-height divisor from the aspect ratio: h/w below 1.2 gives 1.82,
     * 1.2 up to 1.28 gives 1.66, and anything taller gives 1.5.
     */
    private float getHeightDivider(float maxHeight, float width) {
        if (maxHeight/width < 1.2) {
            return 1.82f;
        }
        else if (maxHeight/width>= 1.2 && maxHeight/width < 1.28) {
            return 1.66f;
        }
        else {
            return 1.5f;
        }
    }
}
