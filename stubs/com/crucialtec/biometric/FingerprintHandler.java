/*
 * Stand-in for the swipe sensor vendor's SDK (a device); not the vendor's code. Written from the
 * app's call sites. Templates are kept in files/csfp.tpl, one "index=finger" line each, and the
 * app's rows about them in TemplateProvider. The finger comes from the device side through
 * swipe(String); pending requests answer on the main looper.
 */
package com.crucialtec.biometric;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;
import java.util.TreeMap;

/**
 * Device state and the single waiting request are static, so every instance shares them. Each
 * request constructor makes itself the one waiting request, replacing any earlier one, and posts
 * its init callback. swipe() hands the finger to that request, which posts the remaining capture
 * callbacks to the main looper, the last of them carrying the result. cancel() or the result
 * clears the live flag, so callbacks still queued after that do nothing. Verification looks up the
 * finger name among the stored templates. Enrolment needs the same finger at the same index for
 * steps 0 to 3 and saves it only at step 3. The backup and rollback methods copy the template
 * file.
 */
public class FingerprintHandler {

    public static final Uri TEMPLATE_URI = Uri.parse("content://" + TemplateProvider.AUTHORITY + "/template");

    /** Device side: swipes the sensor cannot read, for swipe(). */
    public static final String TOO_FAST = "(too fast)";
    public static final String TOO_SLOW = "(too slow)";
    public static final String SHORT = "(short)";
    public static final String SKEWED = "(skewed)";
    public static final String OFF_CENTRE = "(off centre)";

    public enum RESULT {
        SUCCESS(0),
        USER_CANCEL(-50001),
        UNKNOWN_ERROR(-50002),
        IO_EXCEPTION(-50003),
        OUT_OF_MEMORY(-50004),
        EINVALID_FILE_FORMAT(-50005),
        NOT_FOUND_TEMPLATE(-50006),
        MISMATCH_TEMPLATE(-50007),
        INVALID_FINGERPRINT(-50008),
        ALREADY_ENROLLED(-50009),
        DIFFERENT_FINGER(-50010),
        SWIPE_TOO_FAST(-50011),
        SWIPE_TOO_SLOW(-50012),
        SHORT_SWIPE(-50013),
        OUT_OF_SKEWNESS(-50014),
        ALIGN_CENTER(-50015),
        EXCEED_MAX_RETRY(-50016),
        RETRY(-50017),
        RETRY_SECRET_MODE(-50018),
        IGNORE_NOTIFY(-50020);

        public final int errorCode;

        RESULT(int errorCode) {
            this.errorCode = errorCode;
        }
    }

    /** The steps of one capture, common to every request. */
    public interface OnCaptureEventListener {
        void OnFingerCaptureInit();
        void OnFingerPresent();
        void OnFingerScanning(int progress, int total);
        void OnFingerScanned(int left, int top, int right, int bottom);
        void OnFingerLeave();
        void OnProcess();
    }

    public interface OnVerifyEventListener extends OnCaptureEventListener {
        /** fingerIndex is the matched template's index, or -1. */
        void OnVerify(RESULT result, int fingerIndex);
    }

    public interface OnEnrolEventListener extends OnCaptureEventListener {
        void OnEnrol(RESULT result);
    }

    public interface OnSwipeTestEventListener extends OnCaptureEventListener {
        void OnSwipeTest(RESULT result);
    }

    private static final int ENROL_STEPS = 4;
    private static final int SENSOR_FRAME = 500;
    private static final int VERIFY = 0, ENROL = 1, SWIPE_TEST = 2;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    // Device state.
    private static boolean sSensorOn = true;
    private static boolean sImageCapture = true;
    private static int sNaviMode = 0;
    private static int sSecurityLevel = 3;
    private static Requester sWaiting;
    private static int sEnrolIndex = -1;
    private static String sEnrolFinger;

    private final Context mContext;

    public FingerprintHandler() {
        this(null);
    }

    public FingerprintHandler(Context context) {
        mContext = context == null ? null : context.getApplicationContext();
    }

    /** The flag is for the device's own start-up; the stand-in has nothing to start. */
    public FingerprintHandler(Context context, boolean init) {
        this(context);
    }

    /**
     * Device side: one finger swipes the sensor. A finger is any name; TOO_FAST, TOO_SLOW, SHORT,
     * SKEWED and OFF_CENTRE are swipes it cannot read. Returns false when the sensor is off or no
     * request waits for a finger.
     */
    public static boolean swipe(String finger) {
        Requester request = sWaiting;
        if (!sSensorOn || request == null || !request.live) {
            return false;
        }
        sWaiting = null;
        request.capture(finger);
        return true;
    }

    public static void enableSensor() {
        sSensorOn = true;
    }

    public static void disableSensor() {
        sSensorOn = false;
    }

    public static boolean sensorStatus() {
        return sSensorOn;
    }

    /** In capture mode the sensor hands its image into the caller's bitmap. */
    public static void setImageCaptureMode(boolean capture) {
        sImageCapture = capture;
    }

    public static void startNaviMode(int mode) {
        sNaviMode = mode;
    }

    public static void stopNaviMode() {
        sNaviMode = 0;
    }

    public static int currentNaviMode() {
        return sNaviMode;
    }

    public int getSecurityLevel() {
        return sSecurityLevel;
    }

    public void setSecurityLevel(int level) {
        sSecurityLevel = level;
    }

    /** Gains of the sensor's analogue front end: there is none to set here. */
    public void SetADCValues(int first, int second, int third) {
    }

    public Requester requestVerify(OnVerifyEventListener listener) {
        return requestVerify(listener, null);
    }

    public Requester requestVerify(OnVerifyEventListener listener, Bitmap bitmap) {
        return new Requester(VERIFY, -1, -1, listener, bitmap);
    }

    public Requester requestEnrol(int fingerIndex, int step, OnEnrolEventListener listener) {
        return requestEnrol(fingerIndex, step, listener, null);
    }

    /** Step 0 to 3 of one finger; the fourth good step stores its template at fingerIndex. */
    public Requester requestEnrol(int fingerIndex, int step, OnEnrolEventListener listener, Bitmap bitmap) {
        return new Requester(ENROL, fingerIndex, step, listener, bitmap);
    }

    public Requester requestSwipeTest(OnSwipeTestEventListener listener, Bitmap bitmap) {
        return new Requester(SWIPE_TEST, -1, -1, listener, bitmap);
    }

    public boolean requestDeleteTemplate(int fingerIndex) {
        try {
            TreeMap<Integer, String> templates = load();
            if (templates == null) {
                return false;
            }
            if (templates.remove(fingerIndex) != null) {
                save(templates);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public int getTemplateCount() {
        try {
            TreeMap<Integer, String> templates = load();
            return templates == null ? 0 : templates.size();
        } catch (IOException e) {
            return 0;
        }
    }

    /** Fills list with the enrolled indexes in order, then -1 up to max. */
    public void getEnrolledFingerList(int[] list, int max) {
        TreeMap<Integer, String> templates = null;
        try {
            templates = load();
        } catch (IOException e) {
        }
        int i = 0;
        if (templates != null) {
            for (int index : templates.keySet()) {
                if (i < max) {
                    list[i++] = index;
                }
            }
        }
        while (i < max) {
            list[i++] = -1;
        }
    }

    public void BackupFingerPrint() {
        copy(file("csfp.tpl"), file("csfp.bak"));
    }

    public void RestoreFingerPrint() {
        if (file("csfp.bak").exists()) {
            copy(file("csfp.bak"), file("csfp.tpl"));
        }
    }

    public void CreateFingerPrintRollback() {
        copy(file("csfp.tpl"), file("csfp.rollback"));
    }

    public void RollbackFingerPrint() {
        if (file("csfp.rollback").exists()) {
            copy(file("csfp.rollback"), file("csfp.tpl"));
        }
    }

    public void DeleteRollbackFile() {
        file("csfp.rollback").delete();
    }

    private File file(String name) {
        return new File(mContext.getFilesDir(), name);
    }

    /** A missing source copies as an empty file: no templates. */
    private static void copy(File from, File to) {
        byte[] buffer = new byte[4096];
        try {
            FileOutputStream out = new FileOutputStream(to);
            try {
                if (from.exists()) {
                    FileInputStream in = new FileInputStream(from);
                    try {
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                        }
                    } finally {
                        in.close();
                    }
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            to.delete();
        }
    }

    /** Reads csfp.tpl; null when a line is not "index=finger". */
    private TreeMap<Integer, String> load() throws IOException {
        TreeMap<Integer, String> templates = new TreeMap<Integer, String>();
        File tpl = file("csfp.tpl");
        if (!tpl.exists()) {
            return templates;
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(tpl), "UTF-8"));
        try {
            for (String line; (line = in.readLine()) != null; ) {
                int eq = line.indexOf('=');
                if (eq <= 0 || eq == line.length() - 1) {
                    return null;
                }
                try {
                    templates.put(Integer.parseInt(line.substring(0, eq)), line.substring(eq + 1));
                } catch (NumberFormatException e) {
                    return null;
                }
            }
        } finally {
            in.close();
        }
        return templates;
    }

    private void save(TreeMap<Integer, String> templates) throws IOException {
        Writer out = new OutputStreamWriter(new FileOutputStream(file("csfp.tpl")), "UTF-8");
        try {
            for (Map.Entry<Integer, String> template : templates.entrySet()) {
                out.write(template.getKey() + "=" + template.getValue() + "\n");
            }
        } finally {
            out.close();
        }
    }

    private static RESULT readSwipe(String finger) {
        if (finger == null || finger.length() == 0) return RESULT.INVALID_FINGERPRINT;
        if (TOO_FAST.equals(finger)) return RESULT.SWIPE_TOO_FAST;
        if (TOO_SLOW.equals(finger)) return RESULT.SWIPE_TOO_SLOW;
        if (SHORT.equals(finger)) return RESULT.SHORT_SWIPE;
        if (SKEWED.equals(finger)) return RESULT.OUT_OF_SKEWNESS;
        if (OFF_CENTRE.equals(finger)) return RESULT.ALIGN_CENTER;
        return RESULT.SUCCESS;
    }

    /** Index of the template that holds finger, or -1. */
    private static int find(TreeMap<Integer, String> templates, String finger) {
        for (Map.Entry<Integer, String> template : templates.entrySet()) {
            if (template.getValue().equals(finger)) {
                return template.getKey();
            }
        }
        return -1;
    }

    /** One request to the sensor; it waits for the next swipe until answered or cancelled. */
    public final class Requester {
        private final int mKind;
        private final int mFingerIndex;
        private final int mStep;
        private final OnCaptureEventListener mListener;
        private final Bitmap mBitmap;
        private boolean live = true;
        private boolean mCancelled;
        private int mMatch = -1;

        Requester(int kind, int fingerIndex, int step, OnCaptureEventListener listener, Bitmap bitmap) {
            mKind = kind;
            mFingerIndex = fingerIndex;
            mStep = step;
            mListener = listener;
            mBitmap = bitmap;
            sWaiting = this;
            post(0, null);
        }

        /** Closes the request, answered or not; returns false only when it was already cancelled. */
        public boolean cancel() {
            boolean wasCancelled = mCancelled;
            mCancelled = true;
            live = false;
            if (sWaiting == this) {
                sWaiting = null;
            }
            return !wasCancelled;
        }

        void capture(String finger) {
            for (int stage = 1; stage <= 6; stage++) {
                post(stage, finger);
            }
        }

        private void post(final int stage, final String finger) {
            MAIN.post(new Runnable() {
                public void run() {
                    if (live) {
                        step(stage, finger);
                    }
                }
            });
        }

        private void step(int stage, String finger) {
            Rect area = scanArea();
            switch (stage) {
            case 0:
                mListener.OnFingerCaptureInit();
                break;
            case 1:
                mListener.OnFingerPresent();
                break;
            case 2:
                mListener.OnFingerScanning(100, 100);
                break;
            case 3:
                draw(area, finger);
                mListener.OnFingerScanned(area.left, area.top, area.right, area.bottom);
                break;
            case 4:
                mListener.OnFingerLeave();
                break;
            case 5:
                mListener.OnProcess();
                break;
            default:
                live = false;
                RESULT result = answer(finger);
                if (mKind == VERIFY) {
                    ((OnVerifyEventListener) mListener).OnVerify(result, mMatch);
                } else if (mKind == ENROL) {
                    ((OnEnrolEventListener) mListener).OnEnrol(result);
                } else {
                    ((OnSwipeTestEventListener) mListener).OnSwipeTest(result);
                }
            }
        }

        private RESULT answer(String finger) {
            RESULT read = readSwipe(finger);
            if (read != RESULT.SUCCESS || mKind == SWIPE_TEST) {
                return read;
            }
            try {
                TreeMap<Integer, String> templates = load();
                if (templates == null) {
                    return RESULT.EINVALID_FILE_FORMAT;
                }
                int stored = find(templates, finger);
                if (mKind == VERIFY) {
                    if (templates.isEmpty()) {
                        return RESULT.NOT_FOUND_TEMPLATE;
                    }
                    mMatch = stored;
                    return stored == -1 ? RESULT.MISMATCH_TEMPLATE : RESULT.SUCCESS;
                }
                // The same finger enrols again into its own hand (0-4 left, 5-9 right), not the other.
                if (stored != -1 && stored / 5 != mFingerIndex / 5) {
                    return RESULT.ALREADY_ENROLLED;
                }
                if (mStep == 0 || sEnrolFinger == null || sEnrolIndex != mFingerIndex) {
                    sEnrolIndex = mFingerIndex;
                    sEnrolFinger = finger;
                } else if (!sEnrolFinger.equals(finger)) {
                    return RESULT.DIFFERENT_FINGER;
                }
                if (mStep == ENROL_STEPS - 1) {
                    templates.put(mFingerIndex, finger);
                    save(templates);
                    sEnrolFinger = null;
                }
                return RESULT.SUCCESS;
            } catch (IOException e) {
                return RESULT.IO_EXCEPTION;
            }
        }

        private Rect scanArea() {
            int w = mBitmap != null ? mBitmap.getWidth() : SENSOR_FRAME;
            int h = mBitmap != null ? mBitmap.getHeight() : SENSOR_FRAME;
            return new Rect(w * 3 / 10, h / 10, w * 7 / 10, h * 9 / 10);
        }

        /** Ridges as ovals, placed and spaced after the finger's name. */
        private void draw(Rect area, String finger) {
            if (!sImageCapture || mBitmap == null || mBitmap.isRecycled() || !mBitmap.isMutable()) {
                return;
            }
            int seed = finger == null ? 0 : finger.hashCode();
            mBitmap.eraseColor(Color.TRANSPARENT);
            Canvas canvas = new Canvas(mBitmap);
            canvas.clipRect(area);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3);
            float cx = area.centerX() + seed % 20;
            float cy = area.centerY() + (seed >> 8) % 30;
            for (int r = 6 + ((seed >>> 16) & 7); r < area.height(); r += 9 + ((seed >>> 20) & 3)) {
                canvas.drawOval(new RectF(cx - r, cy - r * 1.4f, cx + r, cy + r * 1.4f), paint);
            }
        }
    }
}
