/*
 * Plays video in an activity either from a local file through MediaPlayer or from an RTSP stream
 * through native methods, with pause, record, capture, full-screen and pan-tilt-zoom controls. For
 * a stream, a worker thread steps through native init, connect and play, then loops fetching raw
 * frames, putting a bitmap header in front, decoding them and drawing them on the SurfaceView. A
 * monitor thread polls about every 100 ms for play time, storage while recording, the data timeout
 * and network loss. Worker threads report only by posting messages to hHandler, whose codes are
 * resource ids from the Intent extras, and the UI thread acts on them.
 */
package com.zj.pub.mcu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zj.pub.mcu.util.JniPictureProcess;
import com.zj.pub.mcu.util.McuHelper;
import com.zj.pub.mcu.util.McuUtil;
import com.zj.pub.mcu.util.PTZInfoClass;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;

public class JniRealtimePlayer extends Activity implements View.OnClickListener, View.OnTouchListener, SurfaceHolder.Callback {

    /**
     * Replaced in initValues by the "isnative" extra, which defaults to false when absent; true
     * selects MediaPlayer on a file, false the native RTSP path.
     */
    private boolean bIsNative = true;	//default play local video media.
    /**
     * Shared by the UI, play, capture and monitor threads: clearing it ends the draw loop in
     * ShowBitmap, stops the clock messages and marks a pause. It is volatile so the other threads
     * see each change.
     */
    private volatile boolean bIsPlaying = true;
    /**
     * True between rp_startRecord and rp_stopRecord; stopRecording reads it so that every teardown
     * path ends an open recording first.
     */
    private boolean bIsRecording = false;
    private boolean bIsNetworkAvailable = false;
    private boolean bIsFullScreen = false;
    /**
     * Set only by the MediaPlayer completion callback; goToPause reads it to rebuild the player
     * and start the file from the beginning instead of resuming.
     */
    private boolean bIsComplete = false;
    /**
     * Gates the clock text: while false, the time message shows 00:00:00 rather than the computed
     * values.
     */
    private boolean bIsStartCount = false;

    /**
     * While true, the monitor measures lTimeout as now minus GetDataStartTime. The play thread
     * sets it before connecting and clears it once the first frame arrives, and the monitor clears
     * it itself after reporting a timeout.
     */
    private boolean bGetDataStart = false;
    /**
     * Reset at each successful stage of the stream setup, so the 20000 ms limit applies to each
     * stage on its own rather than to the whole setup.
     */
    private long GetDataStartTime;
    private long GetDataEndTime;

    /**
     * Pause bookkeeping for local files: localStopTime is taken on pause and localStartTime on
     * resume. The monitor adds their gap to localAdd and then zeroes both, so paused time is left
     * out of the clock.
     */
    private long localStartTime;
    private long localStopTime;
    private long localAdd = 0;

    private String rtspUrl;
    private String puName = null;
    private String videoPath;

    private MediaPlayer mpMediaPlayer = null;

    private TextView tvLoadStatus1, tvLoadStatus2, tvLoadStatus3, tvLoadStatus4, tvLoadStatus5;
    /**
     * Base time of the clock; it is reset when frames start drawing, when a local file starts and
     * when a finished file restarts.
     */
    private long starttime = System.currentTimeMillis();

    private PTZInfoClass PTZControl;

    private Canvas cCanvas = null;
    private Paint pPaint = new Paint();

    /**
     * The last wait the monitor measured, in milliseconds. It is written only while bGetDataStart
     * is true and is compared with 20000 both in the first-frame wait and in the draw loop.
     */
    private long lTimeout;
    /**
     * Frame buffers written by the play thread: tmpbytearray holds the flag byte plus pixels from
     * rp_getData, and bmpByteArray holds the same pixels behind a 54-byte header for decoding.
     */
    private byte[] tmpbytearray;
    private byte[] bmpByteArray;

    /** The newest play thread; an older one leaves its draw loop. */
    private volatile Thread tPlayRtsp;
    /**
     * Started at the end of onCreate and interrupted in onDestroy, so it runs for the life of the
     * activity.
     */
    private MonitorThread tMonitor;

    public String Username;
    public long second;
    public long minute;
    public long hour;
    /**
     * Elapsed play time in milliseconds from the last monitor pass, split into hour, minute and
     * second for the clock text.
     */
    public long playtime = 0;

    private String vauPtzAdd = null;
    private String vauPtzPort = null;
    private String userId = null;
    private String puIdChannelNo = null;
    /**
     * Speeds read from the "usersetting" preferences, 3 when unset; cameraRate goes with the four
     * move commands and ptzRate with the zoom and lens commands.
     */
    private int cameraRate;
    private int ptzRate;
    /**
     * Value from McuHelper.getPuProperty on the stream address. Only 1 lets the PTZ buttons be
     * shown, whether by the record toggle, the full-screen return or goToEptz.
     */
    private int ptzControlValue;

    /**
     * Display size measured once in initScreen; the full-screen layout and scale factors use it
     * with width and height swapped for landscape.
     */
    private int screenWidth;
    private int screenHeight;

    private PowerManager powerManager;
    private PowerManager.WakeLock powerManagerWakeLock;

    private MediaPlayer cmCameramedia = null;	// shutter sound for capture
    /**
     * These ints are all resource ids read from the Intent extras in onCreate, and layouts, views,
     * drawables and strings are looked up through them. Several string ids also serve as
     * Message.what codes, so the handler can pass the same id straight to getString or
     * showErrorMsg. If two of them were equal, the first matching branch of the handler would take
     * both.
     */
    public int mcu_pic_f;
    public int web_hm_sdcardfull;
    public int web_hm_unconnect;
    public int web_hm_loadexception;
    public int web_hm_timeout;
    public int web_hm_errorurl;
    public int web_hm_unknowerror;
    public int web_hm_finishload;
    public int web_nosdcard;
    public int player;
    public int camera;
    public int play_ib_exit;
    public int play_ll_up;
    public int play_ib_left;
    public int play_ib_right;
    public int play_ib_up;
    public int play_ib_down;
    public int play_ib_zoom;
    public int play_ib_zoomout;
    public int play_ib_lenzoom;
    public int play_ib_lenzoomout;
    public int dialog_info;
    public int dialog_to_dial;
    public int mcu_pic;
    public int mcu_set;
    public int dialog_ok;
    public int dialog_cancel;
    public int dialog_exit_browser;
    public int dialog_exit_jnirealplay;
    public int play_ib_pause;
    public int play_ib_record;
    public int play_ib_capture;
    public int play_ib_eptz;
    public int play_ib_fs;
    public int play_ib_return;
    public int play_tv_load1;
    public int play_tv_load2;
    public int play_tv_load3;
    public int play_tv_load4;
    public int play_tv_load5;
    public int play_tv_puname;
    public int play_tv_playtime;
    public int play_sv_play;
    public int mcu_rp_fs;
    public int mcu_rp_pause;
    public int mcu_rp_play;
    public int mcu_rp_return;
    public int mcu_rp_recording;
    public int mcu_rp_record;
    public int mcu_rp_capturef;
    public int mcu_rp_capture;
    public int mcu_rp_pausef;
    public int mcu_rp_leftf;
    public int mcu_rp_left;
    public int mcu_rp_rightf;
    public int mcu_rp_right;
    public int mcu_rp_upf;
    public int mcu_rp_up;
    public int mcu_rp_downf;
    public int mcu_rp_down;
    public int mcu_rp_zoomf;
    public int mcu_rp_zoom;
    public int mcu_rp_zoomoutf;
    public int mcu_rp_zoomout;
    public int mcu_rp_lenzoomf;
    public int mcu_rp_lenzoom;
    public int mcu_rp_lenzoomoutf;
    public int mcu_rp_lenzoomout;
    public int mcu_rp_ptz;
    public int mcu_rp_eptz;
    public int mcu_rp_fs_f;
    public int mcu_rp_returnf;
    public int play_status_1_1;
    public int play_status_2_1;
    public int play_status_3_1;
    public int play_status_4_1;
    public int play_status_1_2;
    public int play_status_3_2;
    public int play_status_4_2;
    public int play_status_5;
    public int play_hidestatus;
    public int play_getdatatimeout;
    public int play_unconnect;
    public int play_hm_networkunavailable;
    public int play_hm_recordtoast;
    public int play_hm_capturefailed;
    public int play_hm_capturetoast;
    public int play_hm_nosdcard;
    public int play_hm_sdcardfull;
    public int play_hm_time;
    public int play_over;
    public int play_getdatafailed;
    public int toast;
    public int content;
    public int webbrowser;
    public int webbrowser_ib_exit;
    public int webbrowser_ib_pic;
    public int webbrowser_ib_back;
    public int webbrowser_browser;
    public int webbrowser_pb;
    public int webbrowser_tv_status;
    public int alert_dialog_ok;
    public Bundle bundle;

    private Dialog alertdialog;

    /**
     * Created in initListener on the UI thread, so every message the worker threads send is
     * handled there; it must exist before any of those threads starts.
     */
    public Handler hHandler;

    private ImageButton ibExit;
    private LinearLayout llUp;
    private ImageButton ibLeft;
    private ImageButton ibRight;
    private ImageButton ibUp;
    private ImageButton ibDown;
    private ImageButton ibZoom;
    private ImageButton ibZoomOut;
    private ImageButton ibLensZoom;
    private ImageButton ibLensZoomOut;
    private ImageButton ibPause;
    private ImageButton ibRecord;
    private ImageButton ibCapture;
    private ImageButton ibFullscreen;
    private ImageButton ibEptz;
    private ImageButton ibReturn;
    private SurfaceView svSurfaceView;
    private SurfaceHolder shSurfaceHolder;
    private TextView tvTime;
    private TextView tvPlayStatus;
    private TextView tvPuname;
    private SharedPreferences setting;
    private TextView tvEptz;

    /**
     * The decoded frame and its scaled copy; the draw loop drops both references after each post,
     * so one frame's bitmaps are not held into the next.
     */
    private Bitmap bBitmap;
    private Bitmap bFSBitmap;

    // load lib
    static {
        try {
            // Loads the native library when the class is first loaded, before any of the native
            // methods below can be called.
            System.loadLibrary("mcuplay");
        } catch (Exception e) {
            Log.d("Load so exception:------", e.getMessage());
        }
    }

    /**
     * Callers treat a return of 1 as success here and from rp_createRtspConn_fj and rp_capture,
     * but a return of 0 as success from rp_play_fj. PlayRtspThread passes 320 and 240 as the
     * sizes.
     */
    public native int rp_initilaze2(int nMaxVideoWidth, int nMaxVideoHeight);

    // ----------------------------------------------------
    /* 输入rtsp的url,并创建RTSP连接 */
    public native int rp_createRtspConn_fj(String rtspUrl);
    // ----------------------------------------------------

    /* 对播放进行预处理 */
    public native int rp_play_fj();

    /* 停止播放，停止声音 */
    public native int rp_stop();

    /* 主流程里，功能为抓拍功能 */
    public native int rp_capture(String saveFileName);

    /* 主流程里，功能为打开录像功能 */
    public native int rp_startRecord(String saveFileName);

    /* 主流程里，功能为关闭录像功能 */
    public native int rp_stopRecord();

    /**
     * Fetch the next frame data; byte 0 is a flag that is 1 when a frame is available.
     */
    public native byte[] rp_getData();

    /* 播放完毕，销毁播放器对象 */
    public native int rp_destroy();

    /* 获取当前播放图片的大小信息 */
    public native int rp_playWidth();

    /**
     * Read once by the play thread after the first frame, together with rp_playWidth, to size the
     * frame copy and the scale factors.
     */
    public native int rp_playHeight();

    @Override
    protected void onResume() {
        super.onResume();

        if (!bIsNative) {
            if (rtspUrl == null) {
                finish();
            }

            // Playback is started again only when bIsPlaying is false, as onPause leaves it.
            // onRestart may already have set it to true, so one play thread is started, not two.
            if (!bIsPlaying) {
                bIsPlaying = true;
                PlayRtspThread();
            }
        } else {
            if (videoPath == null) {
                finish();
            }

            if (!bIsPlaying) {
                bIsPlaying = true;
                playLocalVideo();
            }
        }
    }

    @Override
    protected void onPause() {
        // Both branches release playback fully rather than pausing it, so a later onResume builds
        // a new player or a new native session.
        super.onPause();
        if (alertdialog != null) {
            if (alertdialog.isShowing())
                alertdialog.dismiss();
        }
        if (bIsNative) {
            if (mpMediaPlayer != null) {
                mpMediaPlayer.stop();
                mpMediaPlayer.release();
            }
            bIsPlaying = false;
            bIsStartCount = false;
        } else {
            // Clearing bGetDataStart first keeps the monitor from reporting a timeout for the
            // session being torn down. stopRecording runs before rp_stop, so an open recording is
            // closed while the native player still exists.
            bGetDataStart = false;
            bIsPlaying = false;
            stopRecording();
            rp_stop();
            rp_destroy();
            System.gc();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onRestart runs before onResume, so setting bIsPlaying here makes the check in onResume
        // false and only one play thread starts. Local files are restarted only by onResume.
        if (!bIsNative) {
            if (rtspUrl == null) {
                finish();
            }

            if (!bIsPlaying) {
                bIsPlaying = true;
                PlayRtspThread();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Interrupting ends the monitor loop, either at its Thread.interrupted check or through
        // the sleep throwing. The wake lock taken in onCreate is released once and the field
        // cleared.
        tMonitor.interrupt();
        if (powerManagerWakeLock != null) {
            powerManagerWakeLock.release();
            powerManagerWakeLock = null;
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key opens the same exit dialog as the exit button; value 1 leaves the return
        // button's icon alone.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goToBack(1);
        }
        if (keyCode == KeyEvent.KEYCODE_CALL) {
            // The call key asks before leaving. On confirm, a local file player is released and
            // the activity finishes, while a stream is torn down through the native calls before
            // the dialer opens.
            new AlertDialog.Builder(JniRealtimePlayer.this).setTitle(dialog_info).setMessage(
                    dialog_to_dial).setPositiveButton(dialog_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (bIsNative) {
                        if (mpMediaPlayer != null) {
                            mpMediaPlayer.stop();
                            mpMediaPlayer.release();
                            mpMediaPlayer = null;
                        }
                        System.gc();
                        startActivity(new Intent(Intent.ACTION_DIAL, null));
                        finish();
                    } else {
                        bIsPlaying = false;
                        stopRecording();
                        rp_stop();
                        rp_destroy();
                        System.gc();
                        Intent intent = new Intent(Intent.ACTION_DIAL, null);
                        startActivity(intent);
                    }
                }
            }).setNegativeButton(dialog_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            }).show();
        }
        // Every key returns false, these included, and the superclass handler is not called.
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                || keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                || keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_SEARCH) {
            return false;
        }
        return false;
    }

    /******************************
     * decode bundle
     ******************************/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reads every resource id from the extras first, since initScreen and everything after it
        // look up views and drawables through these fields. The extras must be present; getInt
        // returns 0 for a missing key.
        super.onCreate(savedInstanceState);
        bundle = this.getIntent().getExtras();
        dialog_info = bundle.getInt("dialog_info");
        Username = bundle.getString("Username");
        player = bundle.getInt("player");
        camera = bundle.getInt("camera");
        puName = bundle.getString("puname");
        play_ib_exit = bundle.getInt("play_ib_exit");
        play_ll_up = bundle.getInt("play_ll_up");
        play_ib_left = bundle.getInt("play_ib_left");
        play_ib_right = bundle.getInt("play_ib_right");
        play_ib_up = bundle.getInt("play_ib_up");
        play_ib_down = bundle.getInt("play_ib_down");
        play_ib_zoom = bundle.getInt("play_ib_zoom");
        play_ib_zoomout = bundle.getInt("play_ib_zoomout");
        play_ib_lenzoom = bundle.getInt("play_ib_lenzoom");
        play_ib_lenzoomout = bundle.getInt("play_ib_lenzoomout");
        dialog_info = bundle.getInt("dialog_info");
        dialog_ok = bundle.getInt("dialog_ok");
        dialog_cancel = bundle.getInt("dialog_cancel");
        dialog_exit_browser = bundle.getInt("dialog_exit_browser");
        dialog_exit_jnirealplay = bundle.getInt("dialog_exit_jnirealplay");
        dialog_to_dial = bundle.getInt("dialog_to_dial");
        play_ib_pause = bundle.getInt("play_ib_pause");
        play_ib_record = bundle.getInt("play_ib_record");
        play_ib_capture = bundle.getInt("play_ib_capture");
        play_ib_eptz = bundle.getInt("play_ib_eptz");
        play_ib_fs = bundle.getInt("play_ib_fs");
        play_ib_return = bundle.getInt("play_ib_return");
        play_tv_load1 = bundle.getInt("play_tv_load1");
        play_tv_load2 = bundle.getInt("play_tv_load2");
        play_tv_load3 = bundle.getInt("play_tv_load3");
        play_tv_load4 = bundle.getInt("play_tv_load4");
        play_tv_load5 = bundle.getInt("play_tv_load5");
        play_tv_puname = bundle.getInt("play_tv_puname");
        play_tv_playtime = bundle.getInt("play_tv_playtime");
        play_sv_play = bundle.getInt("play_sv_play");
        mcu_pic_f = bundle.getInt("mcu_pic_f");
        mcu_pic = bundle.getInt("mcu_pic");
        mcu_rp_fs = bundle.getInt("mcu_rp_fs");
        mcu_rp_pause = bundle.getInt("mcu_rp_pause");
        mcu_rp_play = bundle.getInt("mcu_rp_play");
        mcu_rp_return = bundle.getInt("mcu_rp_return");
        mcu_rp_recording = bundle.getInt("mcu_rp_recording");
        mcu_rp_record = bundle.getInt("mcu_rp_record");
        mcu_rp_capturef = bundle.getInt("mcu_rp_capturef");
        mcu_rp_capture = bundle.getInt("mcu_rp_capture");
        mcu_rp_pausef = bundle.getInt("mcu_rp_pausef");
        mcu_rp_leftf = bundle.getInt("mcu_rp_leftf");
        mcu_rp_left = bundle.getInt("mcu_rp_left");
        mcu_rp_rightf = bundle.getInt("mcu_rp_rightf");
        mcu_rp_right = bundle.getInt("mcu_rp_right");
        mcu_rp_upf = bundle.getInt("mcu_rp_upf");
        mcu_rp_up = bundle.getInt("mcu_rp_up");
        mcu_rp_downf = bundle.getInt("mcu_rp_downf");
        mcu_rp_down = bundle.getInt("mcu_rp_down");
        mcu_rp_zoomf = bundle.getInt("mcu_rp_zoomf");
        mcu_rp_zoom = bundle.getInt("mcu_rp_zoom");
        mcu_rp_zoomoutf = bundle.getInt("mcu_rp_zoomoutf");
        mcu_rp_zoomout = bundle.getInt("mcu_rp_zoomout");
        mcu_rp_lenzoomf = bundle.getInt("mcu_rp_lenzoomf");
        mcu_rp_lenzoom = bundle.getInt("mcu_rp_lenzoom");
        mcu_rp_lenzoomoutf = bundle.getInt("mcu_rp_lenzoomoutf");
        mcu_rp_lenzoomout = bundle.getInt("mcu_rp_lenzoomout");
        mcu_rp_ptz = bundle.getInt("mcu_rp_ptz");
        mcu_rp_eptz = bundle.getInt("mcu_rp_eptz");
        mcu_rp_fs_f = bundle.getInt("mcu_rp_fs_f");
        mcu_rp_returnf = bundle.getInt("mcu_rp_returnf");
        play_status_1_1 = bundle.getInt("play_status_1_1");
        play_status_2_1 = bundle.getInt("play_status_2_1");
        play_status_3_1 = bundle.getInt("play_status_3_1");
        play_status_4_1 = bundle.getInt("play_status_4_1");
        play_status_1_2 = bundle.getInt("play_status_1_2");
        play_status_3_2 = bundle.getInt("play_status_3_2");
        play_status_4_2 = bundle.getInt("play_status_4_2");
        play_status_5 = bundle.getInt("play_status_5");
        play_hidestatus = bundle.getInt("play_hidestatus");
        play_getdatatimeout = bundle.getInt("play_getdatatimeout");
        play_unconnect = bundle.getInt("play_unconnect");
        play_hm_networkunavailable = bundle.getInt("play_hm_networkunavailable");
        play_hm_recordtoast = bundle.getInt("play_hm_recordtoast");
        play_hm_capturefailed = bundle.getInt("play_hm_capturefailed");
        play_hm_capturetoast = bundle.getInt("play_hm_capturetoast");
        play_hm_nosdcard = bundle.getInt("play_hm_nosdcard");
        play_hm_sdcardfull = bundle.getInt("play_hm_sdcardfull");
        play_hm_time = bundle.getInt("play_hm_time");
        play_over = bundle.getInt("play_over");
        play_getdatafailed = bundle.getInt("play_getdatafailed");
        toast = bundle.getInt("toast");
        content = bundle.getInt("content");
        web_hm_sdcardfull = bundle.getInt("web_hm_sdcardfull");
        web_hm_unconnect = bundle.getInt("web_hm_unconnect");
        web_hm_loadexception = bundle.getInt("web_hm_loadexception");
        web_hm_timeout = bundle.getInt("web_hm_timeout");
        web_hm_errorurl = bundle.getInt("web_hm_errorurl");
        web_hm_unknowerror = bundle.getInt("web_hm_unknowerror");
        web_nosdcard = bundle.getInt("web_nosdcard");
        webbrowser = bundle.getInt("webbrowser");
        webbrowser_ib_exit = bundle.getInt("webbrowser_ib_exit");
        webbrowser_ib_pic = bundle.getInt("webbrowser_ib_pic");
        webbrowser_ib_back = bundle.getInt("webbrowser_ib_back");
        webbrowser_browser = bundle.getInt("webbrowser_browser");
        webbrowser_pb = bundle.getInt("webbrowser_pb");
        webbrowser_tv_status = bundle.getInt("webbrowser_tv_status");
        alert_dialog_ok = bundle.getInt("alert_dialog_ok");
        // Orientation is fixed without the sensor and the title bar is dropped before
        // setContentView runs in initScreen, which requestWindowFeature requires.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Order matters: initScreen finds the views that initValues uses, and initListener creates
        // hHandler, which the play thread and the monitor post to.
        initScreen();
        initValues();
        initListener();

        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A full wake lock keeps the screen and CPU on while the player is open; it is released in
        // onDestroy.
        powerManagerWakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Tag");
        powerManagerWakeLock.acquire();

        // Playback starts only after the handler exists, and the monitor starts last.
        if (bIsNative)
            playLocalVideo();
        else
            PlayRtspThread();
        tMonitor = new MonitorThread();
        tMonitor.start();
    }


    /******************************
     * Create Player UI
     ******************************/
    public void initScreen() {
        // The layout id comes from the extras, so every findViewById below depends on those ids
        // matching this layout.
        setContentView(player);

        //get the screen resolution
        screenHeight = getWindow().getWindowManager().getDefaultDisplay().getHeight();// full screen should change
        screenWidth = getWindow().getWindowManager().getDefaultDisplay().getWidth();// full screen should change

        ibExit = (ImageButton) findViewById(play_ib_exit);
        llUp = (LinearLayout) findViewById(play_ll_up);
        ibLeft = (ImageButton) findViewById(play_ib_left);
        ibRight = (ImageButton) findViewById(play_ib_right);
        ibUp = (ImageButton) findViewById(play_ib_up);
        ibDown = (ImageButton) findViewById(play_ib_down);
        ibZoom = (ImageButton) findViewById(play_ib_zoom);
        ibZoomOut = (ImageButton) findViewById(play_ib_zoomout);
        ibLensZoom = (ImageButton) findViewById(play_ib_lenzoom);
        ibLensZoomOut = (ImageButton) findViewById(play_ib_lenzoomout);
        ibPause = (ImageButton) findViewById(play_ib_pause);
        // Each of the six bottom buttons gets one sixth of the screen width, for example 80 px
        // each on a display 480 px wide.
        ibPause.setLayoutParams(new LinearLayout.LayoutParams(screenWidth / 6, LinearLayout.LayoutParams.FILL_PARENT));
        ibRecord = (ImageButton) findViewById(play_ib_record);
        ibRecord.setLayoutParams(new LinearLayout.LayoutParams(screenWidth / 6, LinearLayout.LayoutParams.FILL_PARENT));
        ibCapture = (ImageButton) findViewById(play_ib_capture);
        ibCapture.setLayoutParams(new LinearLayout.LayoutParams(screenWidth / 6, LinearLayout.LayoutParams.FILL_PARENT));
        ibEptz = (ImageButton) findViewById(play_ib_eptz);
        ibEptz.setLayoutParams(new LinearLayout.LayoutParams(screenWidth / 6, LinearLayout.LayoutParams.FILL_PARENT));
        ibFullscreen = (ImageButton) findViewById(play_ib_fs);
        ibFullscreen.setLayoutParams(new LinearLayout.LayoutParams(screenWidth / 6, LinearLayout.LayoutParams.FILL_PARENT));
        ibReturn = (ImageButton) findViewById(play_ib_return);
        ibReturn.setLayoutParams(new LinearLayout.LayoutParams(screenWidth / 6, LinearLayout.LayoutParams.FILL_PARENT));
        tvLoadStatus1 = (TextView) findViewById(play_tv_load1);
        tvLoadStatus2 = (TextView) findViewById(play_tv_load2);
        tvLoadStatus3 = (TextView) findViewById(play_tv_load3);
        tvLoadStatus4 = (TextView) findViewById(play_tv_load4);
        tvLoadStatus5 = (TextView) findViewById(play_tv_load5);
        // The first four load-status lines are the connection steps shown by outputConnStatus; the
        // fifth shows the pause and end text and is not recolored.
        tvLoadStatus1.setTextColor(Color.YELLOW);
        tvLoadStatus2.setTextColor(Color.YELLOW);
        tvLoadStatus3.setTextColor(Color.YELLOW);
        tvLoadStatus4.setTextColor(Color.YELLOW);
        tvPuname = (TextView) findViewById(play_tv_puname);
        tvTime = (TextView) findViewById(play_tv_playtime);
        svSurfaceView = (SurfaceView) findViewById(play_sv_play);
    }

    /******************************
     * check wether the stream is local video or rtsp stream
     ******************************/
    private void initValues() {
        // This preference file supplies the camera and PTZ speeds.
        setting = getSharedPreferences("usersetting", Context.MODE_PRIVATE);
        Bundle bundData = getIntent().getExtras();
        // getBoolean returns false when "isnative" is absent, so a missing extra selects the
        // stream path.
        bIsNative = bundData.getBoolean("isnative");
        shSurfaceHolder = svSurfaceView.getHolder();
        shSurfaceHolder.addCallback(this);

        // PTZ buttons and connection lines start hidden; the PTZ buttons come back only for a
        // stream whose property value is 1.
        ButtonStatus(1);
        ButtonStatus(3);	//hide PTZ buttons and loading status
        if (bIsNative) {
            getWindow().setFormat(PixelFormat.TRANSPARENT);
            // Local playback draws through MediaPlayer, so the surface gets a fixed 160 by 128
            // buffer and the push-buffers type, which MediaPlayer output needed on early platform
            // versions and which later ones ignore. Recording, capture and PTZ go through the
            // native player, so their buttons are hidden.
            shSurfaceHolder.setFixedSize(160, 128);
            shSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            videoPath = bundData.getString("videoname");
            ibEptz.setVisibility(View.INVISIBLE);
            ibCapture.setVisibility(View.INVISIBLE);
            ibRecord.setVisibility(View.INVISIBLE);
        } else {
            // The stream address carries everything the PTZ link needs; McuHelper takes the unit
            // name, channel, user, PTZ host, port and property value out of it.
            rtspUrl = bundData.getString("playurl");
            cameraRate = setting.getInt("camera_setting", 3);
            ptzRate = setting.getInt("ptz_setting", 3);
            System.out.println("puname0 is " + puName);
            System.out.println("rtspurl is" + rtspUrl.substring(50));

            puName = McuHelper.getPuName(rtspUrl);
            System.out.println("puname1 is " + puName);
            puIdChannelNo = McuHelper.getPuIdChannelNo(rtspUrl);
            userId = McuHelper.getUserId(rtspUrl);
            vauPtzAdd = McuHelper.getVauPtzAdd(rtspUrl);
            vauPtzPort = McuHelper.getVauPtzPort(rtspUrl);
            ptzControlValue = McuHelper.getPuProperty(rtspUrl);
            // 1 means the device supports PTZ control
            if (ptzControlValue == 1) {
                ButtonStatus(2);
            }
            // When the address yields no name, the "puname" extra is used instead.
            if (puName == null || puName.isEmpty()) {
                puName = bundData.getString("puname");
            }

            if (puName != null) {
                try {
                    // The name is URL-decoded and then cut to its first 10 characters; for
                    // example, a 14-character decoded name keeps characters 0 to 9. tvPuname is
                    // set only when decoding succeeds.
                    puName = URLDecoder.decode(puName, "UTF-8");
                    //to avoid the puname length is larger than the player's length.
                    if (puName.length() > 10)
                        puName = puName.substring(0, 10);	// cut offset
                    tvPuname.setText(puName);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            System.out.println("puname is " + puName);
            // PTZ commands go through this object. vauPtzPort must be a decimal number, since
            // parseInt throws on null or on any other text.
            PTZControl = new PTZInfoClass(puIdChannelNo, userId, vauPtzAdd, Integer.parseInt(vauPtzPort));
        }
    }

    /******************************
     * Create Listener
     ******************************/
    public void initListener() {
        // Mode buttons react on click, while the eight PTZ buttons use touch, so a command is sent
        // on press and a stop on release.
        ibPause.setOnClickListener(this);
        ibRecord.setOnClickListener(this);
        ibCapture.setOnClickListener(this);
        ibFullscreen.setOnClickListener(this);
        ibEptz.setOnClickListener(this);
        ibReturn.setOnClickListener(this);
        ibExit.setOnClickListener(this);
        ibLeft.setOnTouchListener(this);
        ibRight.setOnTouchListener(this);
        ibUp.setOnTouchListener(this);
        ibDown.setOnTouchListener(this);
        ibZoom.setOnTouchListener(this);
        ibZoomOut.setOnTouchListener(this);
        ibLensZoom.setOnTouchListener(this);
        ibLensZoomOut.setOnTouchListener(this);
        // A tap on the video matters only in full screen: it undoes goToFullScreen by showing the
        // controls again, shrinking the surface to 320 by 240, clearing the full-screen flag and
        // turning back to portrait.
        svSurfaceView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (bIsFullScreen) {
                    ButtonStatus(5);	//prepare to show all button and return full screen
                    tvLoadStatus5.setVisibility(View.VISIBLE);
                    if (ptzControlValue == 1) {
                        ButtonStatus(2);
                    }
                    ibFullscreen.setBackgroundResource(mcu_rp_fs);
                    //return full
                    svSurfaceView.setLayoutParams(new LinearLayout.LayoutParams(320, 240));

                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                    bIsFullScreen = false;
                    // ButtonStatus(5) shows every button, so the ones a local file cannot use are
                    // hidden again.
                    if (bIsNative) {
                        ibRecord.setVisibility(View.INVISIBLE);
                        ibCapture.setVisibility(View.INVISIBLE);
                        ibEptz.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });
        // Dispatches on msg.what against the resource ids, in order, and every branch runs on the
        // UI thread.
        hHandler = new Handler() {		// 更新UI线程 user interface thread
            @Override
            public void handleMessage(Message msg) {
                //time thread
                if (msg.what == play_hm_time) {
                    // Pads each field to two digits, so 1 h 2 min 5 s shows as 01:02:05.
                    String strHour = null;
                    String strMinutes = null;
                    String strSecond = null;
                    if (bIsStartCount) {
                        strHour = String.valueOf(hour);
                        strMinutes = String.valueOf(minute);
                        strSecond = String.valueOf(second);
                        if (hour < 10)
                            strHour = "0" + hour;
                        if (minute < 10)
                            strMinutes = "0" + minute;
                        if (second < 10)
                            strSecond = "0" + second;
                    } else {
                        strHour = "00";
                        strMinutes = "00";
                        strSecond = "00";
                    }
                    tvTime.setText(strHour + ":" + strMinutes + ":" + strSecond + " ");
                }
                //network is unavailable
                else if (msg.what == play_hm_networkunavailable) {
                    // The monitor posts this after it clears bIsPlaying. The native session is
                    // destroyed, and only the pause button, now showing play, remains to restart
                    // it.
                    bIsPlaying = false;
                    stopRecording();
                    rp_stop();
                    rp_destroy();
                    System.gc();
                    ibPause.setBackgroundResource(mcu_rp_play);
                    ButtonStatus(1);//hidePTZ
                    ibRecord.setVisibility(View.INVISIBLE);
                    ibCapture.setVisibility(View.INVISIBLE);
                    ibFullscreen.setVisibility(View.INVISIBLE);
                    ibEptz.setVisibility(View.INVISIBLE);
                }
                //some status
                else if (msg.what == play_status_1_1)
                    outputConnStatus(1);
                else if (msg.what == play_status_2_1)
                    outputConnStatus(2);
                else if (msg.what == play_status_3_1)
                    outputConnStatus(3);
                else if (msg.what == play_status_4_1)
                    outputConnStatus(4);
                else if (msg.what == play_hidestatus)
                    ButtonStatus(3);
                else if (msg.what == play_hm_capturetoast) {
                    // The toast text is the string with the same id as the message, and the
                    // capture icon pressed on click is restored here.
                    showToast(getString(play_hm_capturetoast));
                    ibCapture.setBackgroundResource(mcu_rp_capture);
                } else if (msg.what == play_hm_recordtoast) {
                    // Posted when a recording stops; the record icon is reset here as well.
                    showToast(getString(play_hm_recordtoast));
                    ibRecord.setBackgroundResource(mcu_rp_record);
                } else if (msg.what == play_getdatafailed)
                    showErrorMsg(play_getdatafailed, true);
                else if (msg.what == play_hm_capturefailed)
                    showErrorMsg(play_hm_capturefailed, false);
                else if (msg.what == play_hm_nosdcard)
                    showErrorMsg(play_hm_nosdcard, false);
                else if (msg.what == play_hm_sdcardfull)
                    showErrorMsg(play_hm_sdcardfull, false);
                else if (msg.what == play_status_1_2)
                    showErrorMsg(play_status_1_2, true);
                else if (msg.what == play_status_3_2)
                    showErrorMsg(play_status_3_2, true);
                else if (msg.what == play_status_4_2)
                    showErrorMsg(play_status_4_2, true);
                else if (msg.what == play_getdatatimeout)
                    showErrorMsg(play_getdatatimeout, true);
            }
        };
    }

    /******************************
     * Control the player operation
     ******************************/
    public void onClick(View v) {
        // Buttons are matched against the ids from the extras, since the views are only known at
        // run time.
        if (v.getId() == play_ib_pause)
        {
            goToPause();
        } else if (v.getId() == play_ib_record)
        {
            if (bIsPlaying)//如果正在播放中才能录像
            {
                // Recording needs a playing stream and McuUtil.strVideoRecord equal to "1". The
                // button shows the recording icon at once and is put back if the SD check fails.
                if (McuUtil.strVideoRecord.equals("1"))//录像按钮是否可用
                {
                    ibRecord.setBackgroundResource(mcu_rp_recording);
                    if (!bIsRecording) {
                        // CheckSD posts its own message when it fails, so only the icon is reset
                        // here.
                        if (!CheckSD()) {
                            ibRecord.setBackgroundResource(mcu_rp_record); //改回录像图标
                        } else {
                            // Type 2 gives a .3gp name under the mcu folder.
                            String filename_record = getSaveFilename(2);
                            rp_startRecord(filename_record);
                            ibRecord.setBackgroundResource(mcu_rp_recording);
                            bIsRecording = true;

                            // hide the PTZ buttons while recording
                            if (ptzControlValue == 1 && ibLeft.isShown())
                                ButtonStatus(1);
                        }
                    } else {
                        // The toast message is queued before rp_stopRecord runs, but the handler
                        // shows it only after this click returns.
                        Message recordover = new Message();
                        recordover.what = play_hm_recordtoast;
                        hHandler.sendMessage(recordover);
                        rp_stopRecord();
                        ibRecord.setBackgroundResource(mcu_rp_record);
                        bIsRecording = false;

                        // show the PTZ buttons again when recording stops
                        if (ptzControlValue == 1 && !ibLeft.isShown())
                            ButtonStatus(2);
                    }
                }//end record is usable
            }
        } else if (v.getId() == play_ib_capture)
        {
            System.out.println("to capture image");
            // The pressed icon stays until the toast message from CaptureThread arrives, or is
            // reset at once if the SD check fails.
            ibCapture.setBackgroundResource(mcu_rp_capturef);
            if (!CheckSD()) {
                ibCapture.setBackgroundResource(mcu_rp_capture);
            } else {
                // Capture runs off the UI thread because it plays a sound and sleeps for a second.
                new CaptureThread().start();
            }
        } else if (v.getId() == play_ib_eptz)
        {
            goToEptz();
        } else if (v.getId() == play_ib_fs)
        {
            goToFullScreen();
        } else if (v.getId() == play_ib_return)
        {
            goToBack(0);
        } else if (v.getId() == play_ib_exit)
        {
            goToBack(1);
        }
    }

    /******************************
     * Control the player operation
     ******************************/
    public boolean onTouch(View v, MotionEvent event) {
        // Each PTZ button maps a press to a move command and a release to PTZ(9), and other
        // actions are ignored. Returning false leaves the event to the view, so its own touch
        // handling still runs.
        int eventaction = event.getAction();
        if (v.getId() == play_ib_left)
        {
            switch (eventaction) {
                case MotionEvent.ACTION_DOWN:
                    ibLeft.setBackgroundResource(mcu_rp_leftf);
                    try {
                        // An IOException from the PTZ call is only printed, and the icon still
                        // shows pressed.
                        PTZ(3);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    ibLeft.setBackgroundResource(mcu_rp_left);
                    try {
                        PTZ(9);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        } else if (v.getId() == play_ib_right)
        {
            switch (eventaction) {
                case MotionEvent.ACTION_DOWN:
                    ibRight.setBackgroundResource(mcu_rp_rightf);
                    try {
                        PTZ(4);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    ibRight.setBackgroundResource(mcu_rp_right);
                    try {
                        PTZ(9);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        } else if (v.getId() == play_ib_up)
        {
            switch (eventaction) {
                case MotionEvent.ACTION_DOWN:
                    ibUp.setBackgroundResource(mcu_rp_upf);
                    try {
                        PTZ(1);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    ibUp.setBackgroundResource(mcu_rp_up);
                    try {
                        PTZ(9);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        } else if (v.getId() == play_ib_down)
        {
            switch (eventaction) {
                case MotionEvent.ACTION_DOWN:
                    ibDown.setBackgroundResource(mcu_rp_downf);
                    try {
                        PTZ(2);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    ibDown.setBackgroundResource(mcu_rp_down);
                    try {
                        PTZ(9);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        } else if (v.getId() == play_ib_zoom)
        {
            switch (eventaction) {
                case MotionEvent.ACTION_DOWN:
                    ibZoom.setBackgroundResource(mcu_rp_zoomf);
                    try {
                        PTZ(5);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    ibZoom.setBackgroundResource(mcu_rp_zoom);
                    try {
                        PTZ(9);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        } else if (v.getId() == play_ib_zoomout)
        {
            switch (eventaction) {
                case MotionEvent.ACTION_DOWN:
                    ibZoomOut.setBackgroundResource(mcu_rp_zoomoutf);
                    try {
                        PTZ(6);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    ibZoomOut.setBackgroundResource(mcu_rp_zoomout);
                    try {
                        PTZ(9);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        } else if (v.getId() == play_ib_lenzoom)
        {
            switch (eventaction) {
                case MotionEvent.ACTION_DOWN:
                    ibLensZoom.setBackgroundResource(mcu_rp_lenzoomf);
                    try {
                        PTZ(7);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    ibLensZoom.setBackgroundResource(mcu_rp_lenzoom);
                    try {
                        PTZ(9);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        } else if (v.getId() == play_ib_lenzoomout)
        {
            switch (eventaction) {
                case MotionEvent.ACTION_DOWN:
                    ibLensZoomOut.setBackgroundResource(mcu_rp_lenzoomoutf);
                    try {
                        PTZ(8);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    ibLensZoomOut.setBackgroundResource(mcu_rp_lenzoomout);
                    try {
                        PTZ(9);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }

        return false;
    }
    /******************************
     * Play Thread:get data and play
     ******************************/

    private void PlayRtspThread() {

        // Each status message is its own Message object, because a Message that has been sent
        // cannot be sent again.
        Runnable r = new Runnable() {

            public void run() {

                Message playErrMsg = new Message();
                Message hideMsg = new Message();
                Message connStaMsg1 = new Message();
                Message connStaMsg2 = new Message();
                Message connStaMsg3 = new Message();
                Message connStaMsg4 = new Message();
                connStaMsg1.what = play_status_1_1;
                // Statuses 1 to 4 each make one load line visible as the setup steps pass. A
                // failure posts the matching _2 code, whose dialog ends the activity.
                hHandler.sendMessage(connStaMsg1);

                //get timeout
                bGetDataStart = true;
                // The monitor starts timing from here, and each successful step below resets the
                // start time.
                GetDataStartTime = System.currentTimeMillis();
                if (rp_initilaze2(320, 240) == 1) {
                    Log.d("jni real time player", "rp_initilaze2 success");
                    GetDataStartTime = System.currentTimeMillis();
                    connStaMsg2.what = play_status_2_1;
                    hHandler.sendMessage(connStaMsg2);
                    // The address is re-read from its ISO-8859-1 bytes as UTF-8 before the native
                    // connect.
                    if (rp_createRtspConn_fj(ISOToUTF(rtspUrl)) == 1) {
                        GetDataStartTime = System.currentTimeMillis();

                        connStaMsg3.what = play_status_3_1;
                        hHandler.sendMessage(connStaMsg3);
                        // rp_play_fj reports success as 0, unlike the two calls above.
                        if (rp_play_fj() == 0)
                        {
                            //get timeout
                            GetDataStartTime = System.currentTimeMillis();

                            connStaMsg4.what = play_status_4_1;
                            hHandler.sendMessage(connStaMsg4);
                            // wait for the first frame or the timeout
                            do {

                                try {
                                    // Sleeping 0 ms only yields. The loop polls rp_getData until
                                    // the flag byte is 1 or the lTimeout measured by the monitor
                                    // passes 20000 ms; by then the monitor has already posted
                                    // play_getdatatimeout.
                                    Thread.sleep(0);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                tmpbytearray = rp_getData();

                            } while (tmpbytearray[0] != 1 && lTimeout <= 20000);
                            //get timeout
                            bGetDataStart = false;
                            // The first-frame array is dropped, and ShowBitmap fetches frames
                            // afresh.
                            if (tmpbytearray.length != 0)
                                tmpbytearray = null;
                            // Hides the connection lines only if they are still showing.
                            if (tvLoadStatus1.isShown()) {
                                hideMsg.what = play_hidestatus;
                                hHandler.sendMessage(hideMsg);
                            }

                            // This blocks the worker thread until bIsPlaying turns false or a
                            // newer play thread starts. The frame size is read once here, so a
                            // size change later in the stream is not picked up.
                            ShowBitmap(rp_playWidth(), rp_playHeight());
                        } else {
                            // Each failure clears bIsPlaying, so a later press of the pause button
                            // starts a new thread.
                            bIsPlaying = false;
                            Log.d("error", "play_status_4_2 error 1");
                            playErrMsg.what = play_status_4_2;
                            hHandler.sendMessage(playErrMsg);
                        }

                    } else {
                        bIsPlaying = false;

                        playErrMsg.what = play_status_3_2;
                        hHandler.sendMessage(playErrMsg);
                    }
                } else {
                    bIsPlaying = false;
                    playErrMsg.what = play_status_1_2;
                    hHandler.sendMessage(playErrMsg);
                }
            }
        };
        // The field is replaced before start, so the draw loop of any older thread sees it is no
        // longer current and leaves.
        tPlayRtsp = new Thread(r);
        tPlayRtsp.start();

    }
    /******************************
     * Capture Thread
     ******************************/

    class CaptureThread extends Thread {
        /**
         * The native call writes the snapshot to the .jpg path. A return of 1 means success and
         * plays the shutter sound from the camera resource for about a second.
         */
        public void run() {
            super.run();
            String filename = "";
            try {
                filename = getSaveFilename(1);
                if (1 == rp_capture(filename))	//capture success
                {
                    // cmCameramedia is a field, so it is released below on both outcomes, after
                    // the toast message is posted.
                    cmCameramedia = MediaPlayer.create(JniRealtimePlayer.this, camera);
                    cmCameramedia.start();

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    // On failure, both the failure dialog and the capture toast are posted, since
                    // the toast message below is always sent.
                    Message captureFailed = new Message();
                    captureFailed.what = play_hm_capturefailed;
                    hHandler.sendMessage(captureFailed);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // This message also restores the capture icon in the handler.
            Message clickcapture = new Message();
            clickcapture.what = play_hm_capturetoast;
            hHandler.sendMessage(clickcapture);

            if (cmCameramedia != null) {
                cmCameramedia.stop();
                cmCameramedia.release();
                cmCameramedia = null;
            }
        }
    }
    /******************************
     * Show picture function
     ******************************/
    private void ShowBitmap(int width, int height) {
        // full-screen scale factors: the screen is turned to landscape, so height and width swap
        float scaleWidth = (float) (screenHeight * 1.0 / width);
        // Example: a 352 by 288 frame on a 480 by 800 portrait display gives 800/352 ≈ 2.27 across
        // and 480/288 ≈ 1.67 down. That fills the landscape surface that goToFullScreen sizes to
        // screenHeight by screenWidth.
        float scaleHeight = (float) (screenWidth * 1.0 / height);
        // The helper builds the bitmap header for this frame size, and its 54 bytes are copied in
        // front of every frame.
        JniPictureProcess jpp = new JniPictureProcess(width, height);
        // 设置完这些就开始统计时间
        starttime = System.currentTimeMillis();
        bIsStartCount = true;

        Message playErrMsg = new Message();
        // Three bytes per pixel; for example, 320 by 240 gives 230400 pixel bytes and a
        // 230454-byte buffer with the header.
        int picsize = width * height * 3;
        // Runs until bIsPlaying is cleared or a newer play thread replaces tPlayRtsp.
        while (bIsPlaying && tPlayRtsp == Thread.currentThread()) {
            try {
                tmpbytearray = rp_getData();
                if (tmpbytearray[0] == 1)//draw only when the flag byte is 1
                {
                    if (bmpByteArray != null)
                        bmpByteArray = null;

                    bmpByteArray = new byte[picsize + 54];
                    System.arraycopy(jpp.AddBitmapHeader(), 0, bmpByteArray, 0, 54);
                    // Pixels start after the flag byte, at index 1; an array shorter than picsize
                    // plus one makes the copy throw, which is handled below.
                    System.arraycopy(tmpbytearray, 1, bmpByteArray, 54, picsize);
                    if (tmpbytearray != null) {
                        tmpbytearray = null;
                    }
                    // The canvas is locked before decoding and posted after drawing; if it is
                    // null, the draw throws a NullPointerException, which is handled below.
                    cCanvas = shSurfaceHolder.lockCanvas();

                    // BitmapFactory decodes the header plus pixels as a bitmap file.
                    bBitmap = BitmapFactory.decodeByteArray(bmpByteArray, 0, picsize + 54);
                    if (bmpByteArray != null)
                        bmpByteArray = null;
                    // bIsFullScreen is read for every frame, so a change of mode takes effect on
                    // the next frame.
                    if (bIsFullScreen) {
                        Matrix matrix = new Matrix();
                        matrix.postScale(scaleWidth, scaleHeight);
                        bFSBitmap = Bitmap.createBitmap(bBitmap, 0, 0, width, height, matrix, true);
                        cCanvas.drawBitmap(bFSBitmap, 0, 0, pPaint);
                    } else {
                        //320x240的图片直接显示
                        if (width == 320 && height == 240) {
                            cCanvas.drawBitmap(bBitmap, 0, 0, pPaint);
                        } else {
                            // Other sizes are scaled into the 320 by 240 surface; for example, 352
                            // by 288 uses 320/352 ≈ 0.91 and 240/288 ≈ 0.83.
                            float scaleWidth_normal = (float) (320 * 1.0 / width);
                            float scaleHeight_normal = (float) (240 * 1.0 / height);

                            Matrix matrix = new Matrix();
                            matrix.postScale(scaleWidth_normal, scaleHeight_normal);
                            bFSBitmap = Bitmap.createBitmap(bBitmap, 0, 0, width, height, matrix, true);
                            cCanvas.drawBitmap(bFSBitmap, 0, 0, pPaint);
                        }
                    }

                    shSurfaceHolder.unlockCanvasAndPost(cCanvas);
                    // Clearing cCanvas after the post keeps the finally block from posting the
                    // same canvas a second time.
                    cCanvas = null;

                    if (bFSBitmap != null)
                        bFSBitmap = null;
                    if (bBitmap != null)
                        bBitmap = null;
                }
                //no frame yet: only give up after the data timeout
                else if (lTimeout > 20000) {
                    // lTimeout here is the value the monitor last wrote while bGetDataStart was
                    // true.
                    bIsPlaying = false;
                    Message playMsg = new Message();
                    Log.d("error", "play_status_4_2 error 2");
                    playMsg.what = play_status_4_2;
                    hHandler.sendMessage(playMsg);
                    break;
                }
            } catch (NullPointerException e) {
                // Both catches end the loop, as the timeout does, so play_status_4_2 is posted
                // once.
                Log.d("error", "play_status_4_2 error 3");
                bIsPlaying = false;
                playErrMsg.what = play_status_4_2;
                hHandler.sendMessage(playErrMsg);
            } catch (ArrayIndexOutOfBoundsException e) {
                Log.d("error", "play_status_4_2 error 4");
                bIsPlaying = false;
                playErrMsg.what = play_status_4_2;
                hHandler.sendMessage(playErrMsg);
            } finally {
                // A frame that failed after lockCanvas still posts the canvas, so the surface
                // is not left locked.
                if (cCanvas != null) {
                    shSurfaceHolder.unlockCanvasAndPost(cCanvas);
                    cCanvas = null;
                }
            }
        }

    }
    /******************************
     * start to play local video file
     ******************************/
    private void playLocalVideo() {
        // Builds a new player on each call, drawing into the surface holder set before playback
        // starts.
        try {
            mpMediaPlayer = new MediaPlayer();
            mpMediaPlayer.setDisplay(shSurfaceHolder);
            mpMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    return false;
                }
            });
            mpMediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                public void onBufferingUpdate(MediaPlayer mp, int percent) {

                }
            });
            mpMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {//回調事件
                public void onCompletion(MediaPlayer mp) {
                    // Completion marks the file as finished, so the next press of the pause button
                    // restarts it, and it stops the clock messages.
                    bIsComplete = true;
                    bIsPlaying = false;
                    ibPause.setBackgroundResource(mcu_rp_play);
                    tvLoadStatus5.setText(play_over);
                }
            });
            mpMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {
                }
            });
            // prepare and start the player off the UI thread
            Runnable r = new Runnable() {
                // prepare blocks, so data source, prepare and start run on a worker thread, and
                // the clock starts only once start returns.
                public void run() {
                    try {

                        // If the path cannot be set, the wrapper releases and clears
                        // mpMediaPlayer, so the next call fails too. Either way, the catch below
                        // posts play_getdatafailed, whose dialog ends the activity.
                        setDataSource(videoPath);
                        Thread.sleep(500);
                        mpMediaPlayer.prepare();
                        mpMediaPlayer.start();
                        starttime = System.currentTimeMillis();
                        bIsStartCount = true;
                    } catch (Exception e) {
                        Message nativeplayfailed = new Message();
                        nativeplayfailed.what = play_getdatafailed;
                        hHandler.sendMessage(nativeplayfailed);
                        if (mpMediaPlayer != null) {
                            mpMediaPlayer.release();
                            mpMediaPlayer = null;
                        }
                    }
                }
            };
            new Thread(r).start();
        } catch (Exception e) {
            // This covers only building the player and its listeners; failures in the worker are
            // handled inside it.
            if (mpMediaPlayer != null) {
                mpMediaPlayer.release();
                mpMediaPlayer = null;
            }
        }
    }
    /******************************
     * when click capture/recording button,auto generate the SavingFileName
     ******************************/
    private String getSaveFilename(int type) {
        // Files go into the mcu folder under a fixed folder on external storage, which is created
        // along with any missing parents.
        File sdCardDir = Environment.getExternalStorageDirectory();
        String mPath = sdCardDir.getPath() + "/megaeye";
        File filemcu = new File(mPath + "/mcu");
        if (!filemcu.exists()) {
            filemcu.mkdirs();
        }

        // The name starts with a 14-digit local timestamp to the second, followed by puName when
        // it is set; type 1 ends in .jpg and type 2 in .3gp.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        Date currentTime = new Date(System.currentTimeMillis());
        String dateString = sdf.format(currentTime);
        String filename = null;
        if (puName != null) {
            if (type == 1)
                filename = dateString + puName + ".jpg";
            else if (type == 2)
                filename = dateString + puName + ".3gp";
        } else {
            if (type == 1)
                filename = dateString + ".jpg";
            else if (type == 2)
                filename = dateString + ".3gp";
        }

        // The name is rebuilt from the timestamp alone when puName would put the file outside the
        // mcu folder. Example: a puName of "/../../x" resolves into megaeye.
        if (filename != null && !isInsideFolder(filemcu, new File(filemcu, filename))) {
            if (type == 1)
                filename = dateString + ".jpg";
            else if (type == 2)
                filename = dateString + ".3gp";
        }

        // The returned path is absolute and is used as it is by the native capture and record
        // calls.
        filename = mPath + "/mcu/" + filename;
        System.out.println("------filemname-----" + filename);
        return filename;
    }

    /**
     * Compares canonical paths, so .. segments and links are resolved first. The separator
     * appended to the folder keeps a sibling such as mcu2 from passing as inside mcu. A path that
     * cannot be resolved counts as outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }
    /******************************
     * Exceptions show
     ******************************/
    public void showErrorMsg(int errorMsg, final boolean bReturn) {
        // Every error opens a dialog. With bReturn true, OK also releases playback and finishes;
        // with false, it just closes the dialog. The message is the string whose id is given, the
        // same id used as the message code.
        new AlertDialog.Builder(JniRealtimePlayer.this).setTitle(dialog_info).setMessage(
                getText(errorMsg)).setPositiveButton(dialog_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (bReturn) {
                    if (bIsNative)
                    {
                        if (mpMediaPlayer != null) {
                            mpMediaPlayer.stop();
                            mpMediaPlayer.release();	//player destroy
                            mpMediaPlayer = null;
                        }
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        bIsPlaying = false;
                        stopRecording();
                        rp_stop();
                        rp_destroy();
                        System.gc();
                        finish();
                    }
                }
            }
        }).show();
    }
    /*show the toast*/
    private void showToast(String str) {
        // Inflates the custom toast layout from the toast id in the extras and writes the text
        // into its content view.
        LayoutInflater vi = (LayoutInflater) getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View view1 = vi.inflate(toast, null);

        TextView tv = (TextView) view1.findViewById(content);
        tv.setText(str);

        // The local name shadows the toast resource field, which was already used above.
        Toast toast = new Toast(this);
        toast.setView(view1);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }
    /******************************
     * before capture and recording: check SDCARD and SDcard size
     ******************************/
    private boolean CheckSD() {
        // Called on the UI thread before capture and recording. A failure posts its own message,
        // so the handler shows the dialog, and the missing-card case is checked before free space.
        boolean bflag = true;
        long sdSize = McuHelper.getSDSize();
        Message sdcardmsg = new Message();
        if (!McuHelper.checkSDCard()) {
            sdcardmsg.what = play_hm_nosdcard;
            hHandler.sendMessage(sdcardmsg);
            bflag = false;
        } else if (sdSize < 1024 * 1024) {
            sdcardmsg.what = play_hm_sdcardfull;
            hHandler.sendMessage(sdcardmsg);
            bflag = false;
        }
        return bflag;
    }
    /**
     * Convert ISO to UTF format.
     */
    private static String ISOToUTF(String str) {
        // Null passes through unchanged.
        if (str == null)
            return str;
        try {
            // Each char up to U+00FF becomes one byte, and those bytes are decoded as UTF-8; for
            // example, the two chars Ã and © (0xC3 0xA9) become é.
            str = new String(str.getBytes("ISO-8859-1"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return str;
    }
    /*连接提示*/
    public void outputConnStatus(int nConnectionStatus) {
        // Makes one connection line visible per step, and values outside 1 to 4 do nothing.
        // ButtonStatus(3) hides the lines again all together.
        switch (nConnectionStatus) {
            case 1:
                tvLoadStatus1.setVisibility(View.VISIBLE);
                break;
            case 2:
                tvLoadStatus2.setVisibility(View.VISIBLE);
                break;
            case 3:
                tvLoadStatus3.setVisibility(View.VISIBLE);
                break;
            case 4:
                tvLoadStatus4.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }

    }
    /******************************
     * control the button status
     ******************************/
    private void ButtonStatus(int status) {
        // Visibility presets: 1 and 2 hide or show the eight PTZ buttons, 3 hides the four
        // connection lines, 4 hides the controls for full screen and 5 shows them. Hiding the PTZ
        // buttons uses GONE, so the layout closes the gap, while the connection lines use
        // INVISIBLE and keep their space.
        switch (status) {
            case 1: // hide PTZ
                ibLeft.setVisibility(View.GONE);
                ibRight.setVisibility(View.GONE);
                ibUp.setVisibility(View.GONE);
                ibDown.setVisibility(View.GONE);
                ibZoom.setVisibility(View.GONE);
                ibZoomOut.setVisibility(View.GONE);
                ibLensZoom.setVisibility(View.GONE);
                ibLensZoomOut.setVisibility(View.GONE);
                break;
            case 2:	// show PTZ
                ibLeft.setVisibility(View.VISIBLE);
                ibRight.setVisibility(View.VISIBLE);
                ibUp.setVisibility(View.VISIBLE);
                ibDown.setVisibility(View.VISIBLE);
                ibZoom.setVisibility(View.VISIBLE);
                ibZoomOut.setVisibility(View.VISIBLE);
                ibLensZoom.setVisibility(View.VISIBLE);
                ibLensZoomOut.setVisibility(View.VISIBLE);
                break;
            case 3:	// hide status
                tvLoadStatus1.setVisibility(View.INVISIBLE);
                tvLoadStatus2.setVisibility(View.INVISIBLE);
                tvLoadStatus3.setVisibility(View.INVISIBLE);
                tvLoadStatus4.setVisibility(View.INVISIBLE);
                break;
            case 4: // hide all
                ibPause.setVisibility(View.GONE);
                ibCapture.setVisibility(View.GONE);
                ibRecord.setVisibility(View.GONE);
                ibEptz.setVisibility(View.GONE);
                ibFullscreen.setVisibility(View.GONE);
                ibReturn.setVisibility(View.GONE);
                ibExit.setVisibility(View.GONE);
                tvTime.setVisibility(View.GONE);
                tvPuname.setVisibility(View.GONE);
                tvLoadStatus5.setVisibility(View.GONE);
                break;
            case 5:	//appear all for return from full screen
                ibPause.setVisibility(View.VISIBLE);
                ibCapture.setVisibility(View.VISIBLE);
                ibRecord.setVisibility(View.VISIBLE);
                ibEptz.setVisibility(View.VISIBLE);
                ibFullscreen.setVisibility(View.VISIBLE);
                ibReturn.setVisibility(View.VISIBLE);
                ibExit.setVisibility(View.VISIBLE);
                tvTime.setVisibility(View.VISIBLE);
                tvPuname.setVisibility(View.VISIBLE);
                tvLoadStatus5.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }
    /******************************
     * pause/play
     ******************************/
    private void goToPause() {
        // The pressed icon is shown first, and each branch below sets the final icon.
        ibPause.setBackgroundResource(mcu_rp_pausef);
        if (bIsNative) {
            // Local files have three states: finished, playing and paused.
            if (bIsComplete)
            //play completed
            {
                // A finished file restarts from scratch: the clock and the pause total are reset
                // and a new player is built.
                starttime = System.currentTimeMillis();
                localAdd = 0;
                tvLoadStatus5.setText("");
                if (mpMediaPlayer != null) {
                    mpMediaPlayer.stop();
                    mpMediaPlayer.release();	//destroy player
                    mpMediaPlayer = null;
                }
                ibPause.setBackgroundResource(mcu_rp_pause);
                bIsComplete = false;
                bIsPlaying = true;
                playLocalVideo();
            } else if (bIsPlaying) {
                // localStopTime marks the pause for the monitor's paused-time total.
                mpMediaPlayer.pause();
                localStopTime = System.currentTimeMillis();
                bIsPlaying = false; // mark pause
                bIsStartCount = false;
                ibPause.setBackgroundResource(mcu_rp_play);
                tvLoadStatus5.setText(play_status_5);
            } else {
                // localStartTime marks the resume, and the monitor adds the gap to localAdd on its
                // next pass.
                localStartTime = System.currentTimeMillis();
                if (mpMediaPlayer != null) {
                    mpMediaPlayer.start();
                    bIsPlaying = true;
                    bIsStartCount = true;
                    ibPause.setBackgroundResource(mcu_rp_pause);
                    tvLoadStatus5.setText("");
                }
            }
        } else {
            // A stream with no network only shows a dialog and leaves the play state alone.
            if (!McuHelper.isNetworkAvailable(getApplicationContext())) {
                new AlertDialog.Builder(this).setTitle(dialog_info).setMessage(
                        play_unconnect).setPositiveButton(dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ibPause.setBackgroundResource(mcu_rp_play);
                    }
                }).show();
            } else if (bIsPlaying) // PAUSE
            {
                // Pausing a stream destroys the native session, so resuming reconnects from the
                // start through a new play thread.
                ibPause.setBackgroundResource(mcu_rp_play);
                bIsPlaying = false;
                stopRecording();
                rp_stop();
                rp_destroy();
                bIsStartCount = false;
                tvLoadStatus5.setText(play_status_5);
            } else	// PLAY
            {
                ibPause.setBackgroundResource(mcu_rp_pause);
                bIsPlaying = true;
                tvLoadStatus5.setText("");
                PlayRtspThread();
            }
        }
    }
    /**
     * Ends a recording before the native player is stopped, so its file is finished and the
     * record button is back.
     */
    private void stopRecording() {
        if (bIsRecording) {
            rp_stopRecord();
            bIsRecording = false;
            ibRecord.setBackgroundResource(mcu_rp_record);
        }
    }
    /******************************
     * switch to PTZ status
     ******************************/
    private void goToEptz() {
        // Toggles the PTZ buttons only when McuUtil.strPTZ is "1" and the device property is 1;
        // the visibility of ibLeft stands for the whole group.
        if (McuUtil.strPTZ.equals("1")) {
            if (ptzControlValue == 1) {
                if (ibLeft.isShown()) {
                    ibEptz.setBackgroundResource(mcu_rp_ptz);
                    ButtonStatus(1);
                } else {
                    ibEptz.setBackgroundResource(mcu_rp_eptz);
                    ButtonStatus(2);
                }
            }
        }//end if get the ptz
    }
    /******************************
     * switch to full screen status
     ******************************/
    private void goToFullScreen() {
        //全屏按钮是否可用
        if (McuUtil.strVideoFullScreen.equals("1")) {
            // Set before the layout change, so the draw loop scales the next frame to the full
            // screen.
            bIsFullScreen = true;
            ibFullscreen.setBackgroundResource(mcu_rp_fs_f);
            if (ibLeft.isShown()) {
                ButtonStatus(1);
            }
            ButtonStatus(4);	//hide all
            ButtonStatus(3);	//hide the load status
            // The force-not-fullscreen flag overrides the full-screen flag, so it is cleared
            // first.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            // In landscape, the long side of the display runs across, so the surface takes
            // screenHeight as its width and screenWidth as its height.
            svSurfaceView.setLayoutParams(new LinearLayout.LayoutParams(screenHeight, screenWidth));
        }// if Videofullscreen is usable
    }
    /******************************
     * back to the browser
     ******************************/
    private void goToBack(int value) {
        // Value 0 comes from the return button and marks it pressed; 1 comes from the exit button
        // and the back key.
        if (value == 0)
            ibReturn.setBackgroundResource(mcu_rp_returnf);
        AlertDialog alertdialog2 = new AlertDialog.Builder(JniRealtimePlayer.this).setTitle(dialog_info).setMessage(
                dialog_exit_jnirealplay).setPositiveButton(dialog_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (bIsNative)
                {
                    if (mpMediaPlayer != null) {
                        mpMediaPlayer.stop();
                        mpMediaPlayer.release();	//destroy player
                        mpMediaPlayer = null;
                    }
                    setResult(RESULT_OK);
                    finish();
                } else {
                    // Exiting a stream clears the connection lines and the timeout watch before
                    // tearing down the native session and finishing.
                    if (tvLoadStatus1.isShown()) {
                        ButtonStatus(3);
                    }
                    bGetDataStart = false;
                    bIsPlaying = false;
                    stopRecording();
                    rp_stop();
                    rp_destroy();
                    System.gc();
                    finish();
                }
            }
        }).setNegativeButton(dialog_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (value == 0)
                    ibReturn.setBackgroundResource(mcu_rp_return);
            }
        }).create();
        // The dismiss listener restores the return icon whichever button closed the dialog.
        alertdialog2.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface arg0) {
                ibReturn.setBackgroundResource(mcu_rp_return);
            }
        });
        alertdialog2.show();
    }


    /**
     * Ids 1 to 4 send the same digit as the command string, with cameraRate. Ids 5 to 8 send "7",
     * "8", "5" and "6", with ptzRate. Id 9, sent on every button release, sends "15" with speed 0,
     * and any other id sends nothing. PTZControl is set only on the stream path.
     */
    public void PTZ(int id) throws IOException {
        if (id == 1)//move up
            PTZControl.PTZ("1", Integer.toString(cameraRate), "0");
        else if (id == 2)//move down
            PTZControl.PTZ("2", Integer.toString(cameraRate), "0");
        else if (id == 3)//move left
            PTZControl.PTZ("3", Integer.toString(cameraRate), "0");
        else if (id == 4)//move right
            PTZControl.PTZ("4", Integer.toString(cameraRate), "0");
        else if (id == 5)//move zoom in
            PTZControl.PTZ("7", Integer.toString(ptzRate), "0");
        else if (id == 6)//move zoom out
            PTZControl.PTZ("8", Integer.toString(ptzRate), "0");
        else if (id == 7)//move far change
            PTZControl.PTZ("5", Integer.toString(ptzRate), "0");
        else if (id == 8)//move Near change
            PTZControl.PTZ("6", Integer.toString(ptzRate), "0");
        else if (id == 9)//half stop
            PTZControl.PTZ("15", "0", "0");
    }

    /******************************
     * monitor the status: play time, SDcard, data timeout and network
     ******************************/
    class MonitorThread extends Thread {
        /**
         * Loops about every 100 ms for the life of the activity, reading flags that the UI and
         * play threads write and reporting only through hHandler.
         */
        public void run() {
            super.run();
            try {
                do {
                    long endtime = System.currentTimeMillis();

                    if (bIsNative) {
                        // Example: a pause at 10000 ms and a resume at 15000 ms add 5000 ms to
                        // localAdd once, since both times are zeroed just after.
                        if (localStartTime - localStopTime > 0)
                            localAdd = localStartTime - localStopTime + localAdd;
                        // A pause total larger than the time since starttime would give a negative
                        // value, which is clamped to zero.
                        playtime = endtime - starttime - localAdd;
                        if (playtime < 0)
                            playtime = 0;
                        if (localStartTime != 0) {
                            localStartTime = 0;
                            localStopTime = 0;
                        }
                    } else
                        playtime = endtime - starttime;
                    // This splits the elapsed time into units. Example: 3725000 ms gives 3725 s,
                    // 62 min and 1 h in all, shown as 01:02:05.
                    long totalSeconds = playtime / 1000;
                    long totalMinutes = totalSeconds / 60;
                    long totalHours = totalMinutes / 60;
                    // second and minute are remainders of the totals, each from 0 to 59.
                    second = totalSeconds - totalMinutes * 60;
                    minute = totalMinutes - totalHours * 60;
                    if (minute > 60)
                        minute = minute - 60; //hour add by 1,minute minus 60
                    hour = totalHours;
                    //send time message
                    Thread.sleep(100);
                    Message m = new Message();
                    m.what = play_hm_time;
                    // Time messages go out only while playing, so the clock freezes on pause.
                    if (bIsNative) {
                        if (bIsPlaying)
                            hHandler.sendMessage(m);
                    } else if (bIsPlaying)
                        hHandler.sendMessage(m);

                    // While recording, low space posts the full-card dialog on each pass for as
                    // long as it stays low.
                    if (bIsRecording) {
                        long sdSize = McuHelper.getSDSize();
                        if (sdSize < 1024 * 1024) {
                            Message sdcardFull = new Message();
                            sdcardFull.what = play_hm_sdcardfull;
                            hHandler.sendMessage(sdcardFull);
                        }
                    }

                    //get data timeout
                    if (bGetDataStart == true) {
                        // Example: a start at 1000 ms and a current time of 21500 ms give 20500
                        // ms, which is over the limit, so one timeout is posted and timing stops.
                        GetDataEndTime = System.currentTimeMillis();
                        lTimeout = GetDataEndTime - GetDataStartTime;
                        if (lTimeout > 20000)//get timeout
                        {
                            bGetDataStart = false;	// report it once
                            Message timeout = new Message();
                            timeout.what = play_getdatatimeout;
                            hHandler.sendMessage(timeout);
                        }
                    }
                    // Only a playing stream is torn down, once: the message follows the stop
                    // of bIsPlaying. Local files play on without the network.
                    if (!bIsNative && bIsPlaying && !McuHelper.isNetworkAvailable(getApplicationContext()))//if net work is not available hide the pause button
                    {
                        bIsNetworkAvailable = false;
                        bIsPlaying = false;
                        //hide other buttons
                        Message networkUnavailable = new Message();
                        networkUnavailable.what = play_hm_networkunavailable;
                        hHandler.sendMessage(networkUnavailable);
                    }
                } while (!Thread.interrupted());

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Wraps MediaPlayer.setDataSource; a failure shows a dialog, then releases and clears
     * mpMediaPlayer instead of rethrowing.
     */
    private void setDataSource(String strPath) throws Exception {
        try {
            mpMediaPlayer.setDataSource(strPath);

        } catch (Exception e) {
            new AlertDialog.Builder(JniRealtimePlayer.this).setTitle(dialog_info).setMessage(
                    play_getdatafailed).show();
            if (mpMediaPlayer != null) {
                mpMediaPlayer.release();
                mpMediaPlayer = null;
            }
        }
    }

    /**
     * The SurfaceHolder callbacks take no action; drawing relies on lockCanvas in the draw loop
     * and on the holder given to MediaPlayer.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    public void surfaceCreated(SurfaceHolder holder) {
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
    }

}
