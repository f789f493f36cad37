/* Stand-in for the JoyHonest WiFi camera/car module library (native, not rebuilt here); no native
   code is loaded. It plays the car: each 8-byte order {0x66, id, type, code, param low, param high,
   xor, 0x99} is answered with {0x66, id, status}, posted on the EventBus tag "GetWifiSendData" once
   the order's time has passed. A resent order (same id) only asks for a new answer.
   Types: 0 reset (id 0) or turn right 360 (code 4), 1 action (code 1 forward, 2 back, 3 left,
   4 right by param cm/degrees; 7 left sail, 8 right sail, 9 mast, param 1 on / 0 off; param 0
   after a pause = continue the paused action), 2 pause, 3 clear.
   Status bits, numbered as ByteUtils.byteToIntArr does: [7] an order is running, [6] obstacle
   (never seen here), [2] left sail open, [1] right sail open, [0] mast open.
   The module takes and answers orders only between naInit and naStop. log() lets tests read what
   the module was told since naInit: each order it took (hex bytes), then "stop". */
package com.joyhonest.wifination;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.simple.eventbus.EventBus;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class wifination {

    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static int currentId = -1;
    // uptime at which the current order is done
    private static long doneAt;
    // time the paused order still needs
    private static long pausedLeft;
    private static boolean paused;
    // sail and mast bits of the status byte
    private static int sails;
    private static boolean started;
    private static final List<String> log = new ArrayList<>();

    public static synchronized int naSentCmd(byte[] cmd, int len) {
        if (!started) {
            return -1;
        }
        int id = cmd[1] & 0xFF, type = cmd[2], code = cmd[3];
        int param = (cmd[4] & 0xFF) + (cmd[5] & 0xFF) * 256;
        long now = SystemClock.uptimeMillis();
        if (id != currentId) {
            currentId = id;
            StringBuilder hex = new StringBuilder();
            for (byte b : cmd) {
                hex.append(hex.length() > 0 ? " " : "").append(String.format("%02x", b & 0xFF));
            }
            log.add(hex.toString());
            if (type == 2) {
                paused = true;
                pausedLeft = Math.max(0, doneAt - now);
                doneAt = now;
            } else if (type == 1 && param == 0 && paused) {
                paused = false;
                doneAt = now + pausedLeft;
            } else {
                paused = false;
                // 5 ms per cm or degree, at most 2 s; a sail or the mast takes 300 ms
                long time = Math.min(param * 5L, 2000);
                if (type == 1 && code >= 7) {
                    time = 300;
                    int bit = 0x20 << (code - 7);
                    sails = param != 0 ? sails | bit : sails & ~bit;
                }
                doneAt = now + time;
            }
        }
        handler.postAtTime(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(reply(), "GetWifiSendData");
            }
        }, Math.max(now, doneAt));
        return 0;
    }

    private static synchronized byte[] reply() {
        int running = SystemClock.uptimeMillis() < doneAt ? 1 : 0;
        return new byte[]{0x66, (byte) currentId, (byte) (sails | running)};
    }

    public static synchronized List<String> log() {
        return new ArrayList<>(log);
    }

    public static synchronized void naInit(String s) {
        started = true;
        currentId = -1;
        paused = false;
        log.clear();
    }

    // a stopped module neither takes orders nor answers those it had
    public static synchronized void naStop() {
        if (started) {
            log.add("stop");
        }
        started = false;
        handler.removeCallbacksAndMessages(null);
    }

    public static void naStopReadUdp() {
    }

    public static void naSetFlip(boolean flip) {
    }

    // No camera here: the photo is a 1x1 JPEG. 0 = saved.
    public static int naSnapPhoto(String path, int type) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    // No camera here: the recording file is created and stays empty.
    public static void naStartRecord(String path, int type) {
        try {
            new FileOutputStream(path).close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void naStopRecord_All() {
    }
}
