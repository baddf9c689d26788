/*
 * Reads barcode text from a scanner on a serial port and rebroadcasts each read as a
 * "com.zkc.scancode" intent with the text in the "code" extra. onCreate opens the port, sets the
 * power pin and starts a read thread that loops while isOpen. Each read is decoded as UTF-8 and
 * sent to handler on the main thread, which broadcasts it and beeps or vibrates according to the
 * ringer mode. Activities call the static openScan to trigger a scan, and onDestroy clears isOpen
 * and closes the port.
 */
package com.qs.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;

import com.qs.device.ScannerDevice;

import java.io.UnsupportedEncodingException;

public class ScanService extends Service {
	/**
	 * The read thread asks for at most this many bytes per read, into a buffer one byte larger.
	 */
	private final int MAX_RECV_BUF_SIZE = 512; //最大接收长度

	private byte[] recv;
	private String strRead; //读串口数据

	private static String powerPin = "78";
	private static String scanPin = "86";
	private static final int SHOW_RECV_DATA = 1;

	/** 扫描震动*/
	Vibrator vibrator;
	AudioManager audio;
	/** 扫描声音*/

	public static ServiceBeepManager beepManager;

	/*屏幕开关广播接收*/
	ScreenOnReceiver screenOnReceiver;

	static boolean isScanEnd = false;
	static int sleepTime = 0;
	static Handler myHandler = new Handler();
	static Runnable run = new Runnable(){
		@Override
		public void run() {
			if(sleepTime>=3){
				if(isScanEnd==false){
				}
				myHandler.removeCallbacks(run);
				sleepTime = 0;
				return;
			}
			else{
				sleepTime++;
			}
			myHandler.postDelayed(run, 1000);  //每秒执行一次runnable.
		}
	};

	@Override
	public IBinder onBind(Intent arg0) {
		// No binding is offered; the service runs only when started.
		return null;
	}

	@Override
	public void onCreate() {
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		beepManager = new ServiceBeepManager();
		initGPIO();
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	private void readData() {

		Thread readThread = new Thread() {
			@Override
			public void run() {
				// isOpen is false from the start when the port failed to open, so no read is
				// tried; onDestroy sets it false so the loop ends at its next check.
				while (isOpen) {
					byte[] buf = new byte[MAX_RECV_BUF_SIZE + 1];
					int ret = ScannerDevice.read(mComFd, buf, MAX_RECV_BUF_SIZE);
					// A failed or empty read waits one second and tries again instead of ending
					// the loop.
					if (ret <= 0) {
						Log.d("", "read failed!!!! ret:" + ret);
						try {
							sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						continue;
					}
					// Only the ret bytes actually read are copied, so a 13-byte read yields a
					// string built from exactly those 13 bytes.
					recv = new byte[ret];
					System.arraycopy(buf, 0, recv, 0, ret);
					try {
						strRead = new String(recv, "utf-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

					if (strRead != null) {
						// Passed to the main-thread handler, which broadcasts the text and plays
						// the beep from there.
						Message msg = handler.obtainMessage(SHOW_RECV_DATA);
						msg.obj = strRead;
						msg.sendToTarget();
					}
				}
			}
		};
		readThread.start();
	}

	private boolean isOpen = false;
	private int mComFd = -1;

	public static void openScan() {
		ScannerDevice.setGpio(scanPin, 1);
	}

	public static void open() {
		ScannerDevice.setGpio(powerPin, 1);
	}

	private void initGPIO(){
		// A negative descriptor marks a failed open and leaves isOpen false.
		mComFd = ScannerDevice.openPort("/dev/ttyMT1", 9600);
		isOpen = mComFd >= 0;
		open();
		readData();
	}


	@Override
	public void onDestroy() {
		isOpen = false;
		ScannerDevice.closePort(mComFd);
		if (screenOnReceiver != null) {
			unregisterReceiver(screenOnReceiver);
		}
		super.onDestroy();
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case SHOW_RECV_DATA:
					//使用intent提交广播
					String barCodeStr = (String) msg.obj;
					if (barCodeStr != "") {
						Intent intentBroadcast = new Intent();
						intentBroadcast.setAction("com.zkc.scancode");
						// The text is trimmed before sending, so surrounding whitespace from the
						// read does not reach the receiving field.
						intentBroadcast.putExtra("code", barCodeStr.trim());
						Log.e("","\u0268\ufffd\ufffd\ufffd\ufffd\u03e2\ufffd\ufffd"+barCodeStr);
						sendBroadcast(intentBroadcast);
						sleepTime = 0;
						isScanEnd = true;
						audio = (AudioManager) getSystemService(AUDIO_SERVICE);
						int ringerMode = audio.getRingerMode();
						long[] pattern = {100, 200}; // 停止 开启
						// Silent mode gives neither sound nor vibration, vibrate mode gives only
						// the vibration, and other modes give both; the pattern waits 100 ms and
						// then vibrates once for 200 ms.
						if (ringerMode != AudioManager.RINGER_MODE_SILENT) {
							if (beepManager != null && ringerMode != AudioManager.RINGER_MODE_VIBRATE) {
								beepManager.playBeepSoundAndVibrate();
							}
							//震动  -1 不重复   0 一直震
							vibrator.vibrate(pattern, -1);
						}
					}
					break;

				default:
					break;
			}
		}
	};

	class ScreenOnReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
			}
		}
	}

}
