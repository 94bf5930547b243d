/*
 * Renders a full-screen watch view that guides a ROM transfer: a QR code or network name to join,
 * a progress ring or spinner, a title and a rotating status or hint line. RomInbox events reach it
 * through the object built by listener(), whose callbacks call the public setters. Each setter
 * updates shared fields (url, qr, hotspot, step, progress, installing, status) and invalidates,
 * and onDraw derives everything it paints from those fields. Taps and long presses are sent back
 * to the inbox given to bind() and do nothing before that call or while a percentage is shown. The
 * spinner animator and the 3.5-second hint timer run only while the view is attached to a window.
 */
package net.bradalin.smw.wear;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.provider.Settings;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;

import java.io.File;
import java.util.Locale;

public class RomTransferView extends View {

    public interface OnReceived {
        void onReceived(File rom);
    }

    static final int OK = 0xFF66F28C;
    static final int ERR = 0xFFFF7366;

    private static final int GREY = 0xFFB4B4B4;

    /**
     * Language is read once at construction for the drawn texts, while the static okText and
     * failText read the locale again on every call through isPt.
     */
    private final boolean pt = Locale.getDefault().getLanguage().equals("pt");
    private final int accent = RomInboxConfig.ACCENT;
    private final Paint background = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint qrPaint = new Paint();
    private final Paint card = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint title = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint urlPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint statusPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringTrack = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint big = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint chip = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    /**
     * False when the system animator duration scale is zero; the spinner is then never started, so
     * spin stays 0 and the arc is drawn still, starting at the top.
     */
    private final boolean animate;
    private final ValueAnimator spinner;
    private final GestureDetector gestures;

    private String url;
    private boolean[][] qr;
    private boolean hotspot;
    private String ssid;
    private boolean[][] joinQr;
    /**
     * Selects the hotspot screen: 1 shows joinQr and the SSID, 2 shows qr and the URL; it has no
     * effect while hotspot is false.
     */
    private int step = 1;
    private String status;
    private int statusColor = GREY;
    /**
     * Wall-clock time in ms after which onDraw drops the status; 0 means the status never expires.
     */
    private long statusUntil;
    /**
     * Percent 0-100 while a transfer is shown; -1 means no progress ring and no percentage.
     */
    private int progress = -1;
    private float spin;
    private int hintIndex;
    private boolean installing;
    private RomInbox inbox;
    /**
     * Moves the hint rotation on every 3.5 seconds by reposting itself; its invalidate also lets
     * onDraw notice an expired error, so when nothing else redraws, an error may stay up to one
     * tick past its 9 seconds.
     */
    private final Runnable hintTick = new Runnable() {
        @Override
        public void run() {
            hintIndex++;
            invalidate();
            postDelayed(this, 3500);
        }
    };

    public RomTransferView(Context context) {
        super(context);
        setKeepScreenOn(true);
        animate = !reducedMotion(context);
        background.setColor(0xFF000000);
        qrPaint.setColor(0xFF000000);
        qrPaint.setAntiAlias(false);
        card.setColor(0xFFFFFFFF);
        title.setColor(accent);
        title.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        title.setTextAlign(Paint.Align.CENTER);
        title.setLetterSpacing(0.04f);
        urlPaint.setColor(0xFFFFFFFF);
        urlPaint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        urlPaint.setTextAlign(Paint.Align.CENTER);
        statusPaint.setTextAlign(Paint.Align.CENTER);
        big.setColor(0xFFFFFFFF);
        big.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        big.setTextAlign(Paint.Align.CENTER);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeCap(Paint.Cap.ROUND);
        ring.setColor(accent);
        ringTrack.setStyle(Paint.Style.STROKE);
        ringTrack.setColor(0xFF262626);
        chip.setColor(accent);
        chip.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        chip.setTextAlign(Paint.Align.CENTER);

        spinner = ValueAnimator.ofFloat(0f, 360f);
        spinner.setDuration(1400);
        spinner.setRepeatCount(ValueAnimator.INFINITE);
        spinner.setInterpolator(new LinearInterpolator());
        spinner.addUpdateListener(a -> {
            spin = (float) a.getAnimatedValue();
            // Redraws only when onDraw actually paints the spinner arc (no QR and no progress, or
            // installing), so a static QR screen is not redrawn on every animation frame.
            if ((currentQr() == null && progress < 0) || installing) invalidate();
        });

        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true claims the gesture so the detector goes on to report taps and
                // long presses.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (inbox == null || progress >= 0) return true;
                // On the hotspot screens a tap flips between step 1 and step 2; without a hotspot,
                // a tap starts one only while no Wi-Fi QR exists, matching the "No Wi-Fi? Tap"
                // hint.
                if (hotspot) {
                    step = step == 1 ? 2 : 1;
                    invalidate();
                } else if (qr == null) {
                    toggleHotspot();
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (inbox == null || progress >= 0) return;
                performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                // Toggles the hotspot whether or not a Wi-Fi QR is shown, matching the "Hold:
                // watch network" hint.
                toggleHotspot();
            }
        });
    }

    private void toggleHotspot() {
        if (inbox != null) inbox.toggleHotspot();
    }

    /**
     * Maps each RomInbox callback to one setter; the hotspot password is not kept, onServerLost
     * clears both URL and QR so the spinner and hints return, and onReceived may be null.
     */
    public RomInbox.Listener listener(OnReceived onReceived) {
        return new RomInbox.Listener() {
            @Override
            public void onServerReady(String url, boolean[][] qr) {
                setQrCode(url, qr);
            }

            @Override
            public void onProgress(int percent) {
                setProgress(percent);
            }

            @Override
            public void onError(String message) {
                setStatus(message, ERR);
            }

            @Override
            public void onStatus(String message) {
                setInfo(message);
            }

            @Override
            public void onHotspot(String ssid, String password, boolean[][] joinQr) {
                setHotspot(ssid, joinQr);
            }

            @Override
            public void onHotspotOff() {
                clearHotspot();
            }

            @Override
            public void onServerLost() {
                setQrCode(null, null);
            }

            @Override
            public void onFileReceived(File rom) {
                // The success text is set in the OK colour before the caller receives the file.
                setStatus(okText(), OK);
                if (onReceived != null) onReceived.onReceived(rom);
            }
        };
    }

    /**
     * Taps and long presses do nothing until this is called, because both handlers return early
     * while inbox is null.
     */
    public void bind(RomInbox inbox) {
        this.inbox = inbox;
    }

    private static boolean reducedMotion(Context context) {
        try {
            // Reads the global animator duration scale, defaulting to 1 when unset; any failure to
            // read it counts as motion allowed.
            return Settings.Global.getFloat(context.getContentResolver(),
                    Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (animate) spinner.start();
        // The self-reposting hint runnable is removed again on detach so it does not keep running
        // without a window.
        postDelayed(hintTick, 3500);
    }

    @Override
    protected void onDetachedFromWindow() {
        spinner.cancel();
        removeCallbacks(hintTick);
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestures.onTouchEvent(event);
        // Always consumes the event so the view keeps receiving the rest of the gesture the
        // detector needs.
        return true;
    }

    private static boolean isPt() {
        return Locale.getDefault().getLanguage().equals("pt");
    }

    public static String okText() {
        return isPt() ? "ROM recebida! Abrindo o jogo..." : "ROM received! Starting game...";
    }

    public static String failText() {
        return isPt() ? "Arquivo recusado. Envie outra ROM." : "File refused. Send another ROM.";
    }

    public void setQrCode(String url, boolean[][] qr) {
        this.url = url;
        this.qr = qr;
        invalidate();
    }

    public void setHotspot(String ssid, boolean[][] joinQr) {
        hotspot = true;
        this.ssid = ssid;
        this.joinQr = joinQr;
        // Entering hotspot mode restarts at step 1 and clears any status so the step hint shows
        // instead.
        step = 1;
        status = null;
        invalidate();
    }

    public void clearHotspot() {
        hotspot = false;
        joinQr = null;
        ssid = null;
        invalidate();
    }

    public void setProgress(int percent) {
        // Clamped, e.g. 130 becomes 100 and -5 becomes 0, so progress stays non-negative until
        // setInfo or a reddish setStatus puts it back to -1; it also leaves the installing state.
        progress = Math.max(0, Math.min(100, percent));
        installing = false;
        invalidate();
    }

    public void setInfo(String status) {
        // A message beginning with the localized "installing" text switches to the "Preparing"
        // screen with the spinner and hides the percentage.
        if (status != null && status.startsWith(Page.t(
                Locale.getDefault().getLanguage(), "installing"))) {
            installing = true;
            progress = -1;
        }
        this.status = status;
        statusColor = GREY;
        // Info messages are grey and never expire, which also cancels any pending error timeout.
        statusUntil = 0;
        invalidate();
    }

    public void setStatus(String status, int color) {
        this.status = status;
        statusColor = color;
        // Only the exact ERR colour gets the 9-second timeout; other colours, OK included, stay
        // until replaced.
        statusUntil = color == ERR ? System.currentTimeMillis() + 9000 : 0;
        // error and reddish colours end any progress or "preparing" display
        if (color == ERR || Color.red(color) > Color.green(color)) {
            progress = -1;
            installing = false;
        }
        invalidate();
    }

    private boolean[][] currentQr() {
        // Step 2 shows the download URL QR, which may still be null and then brings back the
        // spinner.
        if (hotspot) return step == 1 ? joinQr : qr;
        return qr;
    }

    private String hint() {
        if (hotspot) {
            if (step == 1) return pt ? "1/2 Conecte o celular · toque: passo 2"
                    : "1/2 Join with your phone · tap: step 2";
            return pt ? "2/2 Abra no navegador · toque: voltar"
                    : "2/2 Open in a browser · tap: back";
        }
        // Three waiting hints rotate with hintIndex; e.g. hintIndex 4 gives 4 % 3 = 1, the second
        // entry.
        if (qr == null) return pt
                ? new String[]{"Procurando Wi-Fi...", "Sem Wi-Fi? Toque: rede do relógio",
                "Ou use o app do celular (Bluetooth)"}[hintIndex % 3]
                : new String[]{"Looking for Wi-Fi...", "No Wi-Fi? Tap: watch network",
                "Or use the phone app (Bluetooth)"}[hintIndex % 3];
        return pt
                ? new String[]{"Escaneie ou digite no navegador", "Ou use o app do celular (Bluetooth)",
                "Sem roteador? Segure: rede do relógio"}[hintIndex % 3]
                : new String[]{"Scan or type it in a browser", "Or use the phone app (Bluetooth)",
                "No router? Hold: watch network"}[hintIndex % 3];
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        if (w == 0 || h == 0) return;
        canvas.drawRect(0, 0, w, h, background);
        float cx = w / 2f;
        float cy = h / 2f;
        // outer is the radius of the largest centred circle and every size below scales with it; a
        // 450 x 450 screen gives 225.
        float outer = Math.min(w, h) / 2f;
        boolean round = getResources().getConfiguration().isScreenRound();
        boolean[][] code = currentQr();

        // Thickness is 3% of outer but at least 3 px (225 gives 6.75), and ringR is inset by 1.2
        // thicknesses so the stroke stays on screen.
        float thick = Math.max(3f, outer * 0.03f);
        ring.setStrokeWidth(thick);
        ringTrack.setStrokeWidth(thick);
        float ringR = outer - thick * 1.2f;
        rect.set(cx - ringR, cy - ringR, cx + ringR, cy + ringR);
        if (progress >= 0) {
            canvas.drawArc(rect, 0, 360, false, ringTrack);
            // Starts at the top (-90 degrees) and sweeps clockwise 3.6 degrees per percent, so 50%
            // draws a half circle.
            canvas.drawArc(rect, -90, 3.6f * progress, false, ring);
        } else if (code == null || installing) {
            // The spinning 70-degree arc appears while nothing scannable is shown or during
            // installing; a QR screen gets no ring.
            canvas.drawArc(rect, spin - 90, 70, false, ring);
        }

        String heading = RomInboxConfig.GAME.toUpperCase(Locale.ROOT);
        // Width budget is 88% of the circle's chord at 0.67 of the radius from centre, about 1.31
        // outer on a round screen, so the title clears the curved edge.
        fitText(title, heading, chord(outer, 0.67f, round) * 0.88f, outer * 0.085f);
        canvas.drawText(heading, cx, cy - outer * 0.585f, title);

        float qrSize = outer * 0.98f;
        float left = cx - qrSize / 2f;
        float top = cy - qrSize / 2f;
        if (progress >= 0 || installing) {
            big.setTextSize(outer * (installing ? 0.16f : 0.42f));
            canvas.drawText(installing ? (pt ? "Preparando" : "Preparing") : progress + "%",
                    cx, top + qrSize / 2f + outer * (installing ? 0.05f : 0.15f), big);
        } else if (code != null) {
            float pad = qrSize * 0.06f;
            rect.set(left, top, left + qrSize, top + qrSize);
            canvas.drawRoundRect(rect, pad, pad, card);
            int count = code.length;
            // Module size is floored to whole pixels so all squares are equal and sharp; e.g.
            // qrSize 220.5, pad 13.23 and 25 modules give 7.76, floored to 7, a 175 px code
            // centred in the card. Codes too dense for 1 px modules keep the fractional size.
            float cell = (qrSize - pad * 2f) / count;
            cell = (float) Math.floor(cell);
            if (cell < 1f) cell = (qrSize - pad * 2f) / count;
            float size = cell * count;
            // Rounding the origin keeps module edges on pixel boundaries.
            float ox = Math.round(cx - size / 2f);
            float oy = Math.round(top + qrSize / 2f - size / 2f);
            for (int r = 0; r < count; r++) {
                boolean[] row = code[r];
                for (int c = 0; c < count; c++) {
                    if (row[c]) canvas.drawRect(ox + c * cell, oy + r * cell,
                            ox + (c + 1) * cell, oy + (r + 1) * cell, qrPaint);
                }
            }
        } else {
            statusPaint.setColor(0xFF8A8A8A);
            statusPaint.setTextSize(outer * 0.075f);
            canvas.drawText(hotspot ? (pt ? "Rede do relógio" : "Watch network")
                    : "Wi-Fi · Bluetooth", cx, cy, statusPaint);
        }

        float afterQr = cy + outer * 0.635f;
        String shown = null;
        if (hotspot && step == 1 && ssid != null) shown = ssid;
        else if (url != null && (!hotspot || step == 2)) shown = url.replace("http://", "");
        if (shown != null && progress < 0 && !installing) {
            fitText(urlPaint, shown, chord(outer, 0.66f, round) * 0.9f, outer * 0.11f);
            canvas.drawText(shown, cx, afterQr, urlPaint);
        }

        String text = status;
        int color = statusColor;
        // An expired error is cleared here while drawing, not by a timer of its own.
        if (text != null && statusUntil > 0 && System.currentTimeMillis() > statusUntil) {
            text = null;
            status = null;
        }
        if (text == null) {
            text = hint();
            color = GREY;
        }
        statusPaint.setColor(color);
        float statusY = cy + outer * 0.785f;
        float statusSize = outer * 0.066f;
        float budget = chord(outer, 0.82f, round) * 0.9f;
        statusPaint.setTextSize(statusSize);
        // long text wraps onto two lines at a space near the middle
        int split = -1;
        // Splits only when the text is wider than 1.25 times the budget, at the last space at or
        // before four characters past the middle; with no such space split is -1 (or 0 for a
        // leading space) and the text is shrunk onto one line instead.
        if (statusPaint.measureText(text) > budget * 1.25f) {
            int mid = text.length() / 2;
            split = text.lastIndexOf(' ', mid + 4);
        }
        if (split > 0) {
            String first = text.substring(0, split);
            String second = text.substring(split + 1);
            float smaller = statusSize * 0.9f;
            fitText(statusPaint, first, budget, smaller);
            float firstSize = statusPaint.getTextSize();
            // The lower line gets the narrower chord at 0.9 of the radius (about 0.78 outer on a
            // round screen against 1.03 for the first line), and both lines take the smaller
            // fitted size so they match.
            fitText(statusPaint, second, chord(outer, 0.9f, round) * 0.9f, smaller);
            float lineSize = Math.min(firstSize, statusPaint.getTextSize());
            statusPaint.setTextSize(lineSize);
            canvas.drawText(first, cx, statusY - lineSize * 0.15f, statusPaint);
            canvas.drawText(second, cx, statusY + lineSize * 1.05f, statusPaint);
        } else {
            fitText(statusPaint, text, budget, statusSize);
            canvas.drawText(text, cx, statusY, statusPaint);
        }
    }

    /**
     * Width of the circle of radius r at y radii from centre, 2r·sqrt(1-y²); e.g. y 0.67 gives
     * about 1.48 r. Non-round screens get the full 2r.
     */
    private static float chord(float r, float y, boolean round) {
        if (!round) return r * 2f;
        return 2f * r * (float) Math.sqrt(Math.max(0.0, 1.0 - y * y));
    }

    /**
     * Shrinks the size in proportion to the overflow but never below 45% of maxSize, so very long
     * text can still overflow; e.g. maxSize 20 with width 300 against 200 gives 13.3.
     */
    private static void fitText(Paint paint, String text, float maxWidth, float maxSize) {
        paint.setTextSize(maxSize);
        float width = paint.measureText(text);
        if (width > maxWidth && width > 0) {
            paint.setTextSize(Math.max(maxSize * 0.45f, maxSize * maxWidth / width));
        }
    }
}
