/*
 * Public client for the card reader: each reader call delegates to one Blt2 instance, and the
 * client registers itself as that instance's state callback. State changes reach the user callback
 * indirectly, through a broadcast with action "invs.blt1" that mBltReceiver forwards before
 * unregistering itself. connectBt and disconnectBt return at once when mYibu is set. Otherwise
 * they poll mbConState, which onBtState sets, with the user callback detached so that change
 * schedules no broadcast.
 */
package com.telvetor;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class BtReaderClient implements IClientCallBack {

	/**
	 * 接口类Interface class
	 * <p>
	 * 使用说明Instructions:
	 * <p>
	 * 1、初始化init 使用public BtReaderClient(Context context)方法初始化
	 * 2、连接蓝牙 Connect Bluetooth 需要传入蓝牙的mac Connect to a bluetooth device with
	 * its mac address 3、断开蓝牙 Disconnect Bluetooth
	 * 4、注册监听器需使用setCallBack(IClientCallBack callBack)方法注册
	 * 监听器，即实现IClientCallback接口,蓝牙连接状态改变时会调用onBtState方法
	 * Use setCallBack(IClientCallBack callback) to register a listener that
	 * implements IClientCallBack; onBtState is called when the Bluetooth
	 * connection state changes.
	 */
	private Context mContext = null;
	private Blt2 mBlt2 = null;
	private String mPin = "";
	/**
	 * Card from the last readCardCmd, readCardCmd1, readFingerCard or readDesCard call on this
	 * client.
	 */
	public InvsIdCard mInvsIdCard = null;

	protected IClientCallBack mCallback = null;
	/**
	 * Last state reported by onBtState, replayed by the delayed broadcast.
	 */
	protected boolean mis_connect = false;
	protected Timer mTimer = null;
	protected TimerTask mTimerTask = null;

	/**
	 * When set, connect and disconnect return without waiting, and each state report is broadcast
	 * directly.
	 */
	protected boolean mYibu = false;
	/**
	 * Set by onBtState on any report, connected or not; connectBt and disconnectBt clear it and
	 * then poll it.
	 */
	protected boolean mbConState = false;
	private final BroadcastReceiver mBltReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Forwards the flag to the user callback, swallowing its exceptions, then unregisters,
			// so sendMsg must register the receiver again before each broadcast.
			if ("invs.blt1".equals(action)) {
				boolean blnConnected = intent.getBooleanExtra("tag", false);
				if (mCallback != null) {
					try {
						mCallback.onBtState(blnConnected);
					} catch (Exception e) {
					}
				}
				mContext.unregisterReceiver(mBltReceiver);
			}
		}
	};

	public BtReaderClient(Context context) {
		mContext = context;
		mBlt2 = new Blt2();
		// Blt2 reports its state changes to this client's onBtState.
		mBlt2.setCallBack(this);
	}

	public boolean openFinger() {
		return mBlt2.openFinger();
	}

	public boolean closeFinger() {
		return mBlt2.closeFinger();
	}

	public boolean collectFinger() {
		return mBlt2.collectFinger();
	}

	public boolean matchFinger() {
		return mBlt2.matchFinger();
	}

	public boolean downFinger(byte[] finger) {
		return mBlt2.downFinger(finger);
	}

	public boolean setKey(byte[] key) {
		return mBlt2.setKey(key);
	}

	public byte[] getKey() {
		return mBlt2.getKey();
	}

	public String getVer() {
		return mBlt2.getVer();
	}

	public int readBat() {
		return mBlt2.readBat();
	}

	public int getStandby() {
		return mBlt2.getStandby();
	}

	public boolean setStandby(int secondX10) {
		return mBlt2.setStandby(secondX10);
	}

	public byte[] getCardId() {
		return mBlt2.getCardId();
	}

	public byte[] getACardId() {
		return mBlt2.getACardId();
	}

	public InvsIdCard readCard() {
		return mBlt2.readCard();
	}

	public InvsIdCard readCard1() {
		return mBlt2.readCard1();
	}

	public Map readCert() {
		return mBlt2.readCert();
	}

	public String readPhoto() {
		return mBlt2.readPhoto();
	}

	void setParam(byte[] parm) {
		mBlt2.setParam(parm);
	}

	public void setCallBack(IClientCallBack callback) {
		this.mCallback = callback;
	}

	// 寻卡findCard
	public int findCardCmd() {
		return mBlt2.findCardCmd();
	}

	// 选卡Card selection
	public int selCardCmd() {
		return mBlt2.selCardCmd();
	}

	// 唤醒card唤醒
	public boolean wakeupCmd() {
		return mBlt2.wakeupCmd();
	}

	// 读取应用Read application
	public int readAppCmd() {
		return mBlt2.readAppCmd();
	}

	// 读取samid Reading samid

	public String readSamid() {
		return mBlt2.readSamid();
	}

	public int readCardCmd() {
		// mInvsIdCard is copied even when ret is not 144, and a failed read leaves Blt2's previous
		// card in place, so callers should check ret first.
		int ret = mBlt2.readCardCmd(false);
		mInvsIdCard = mBlt2.mInvsIdCard;
		return ret;
	}

	public int readCardCmd1() {
		int ret = mBlt2.readCardCmd(true);
		mInvsIdCard = mBlt2.mInvsIdCard;
		return ret;
	}

	public InvsIdCard readFingerCard() {
		int ret = mBlt2.readFingerCardCmd();
		if (144 != ret) {
			return null;
		}
		mInvsIdCard = mBlt2.mInvsIdCard;
		return mInvsIdCard;
	}

	public InvsIdCard readDesCard() {
		int ret = mBlt2.readDesCardCmd();
		if (144 != ret) {
			return null;
		}
		mInvsIdCard = mBlt2.mInvsIdCard;
		return mInvsIdCard;
	}

	public void sendMsg(boolean tag) {
		Intent msg = new Intent();
		msg.setAction("invs.blt1");
		msg.putExtra("tag", tag);
		try {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("invs.blt1");
			// Registering before sending puts the receiver in place for this broadcast; any
			// registration or send exception is dropped.
			mContext.registerReceiver(mBltReceiver, intentFilter);
			mContext.sendBroadcast(msg);
		} catch (Exception e) {
		}
	}

	/**
	 * 设置连接的PIN密钥Set the connected PIN key
	 * <p>
	 * pin密钥位数为4位 Pin key has 4 characters
	 * 
	 * @param pin pin key
	 * @return true if the pin has 4 characters
	 */
	public boolean setPin(String pin) {
		mPin = pin;
		// The PIN is stored whatever its length; the result only reports whether it has 4
		// characters.
		return mPin.length() == 4;
	}

	/**
	 * connect bt
	 * 
	 * @param btMac mac address
	 * @return true on success
	 */
	public boolean connectBt(String btMac) {
		mbConState = false;
		// Rejects null and addresses that checkBluetoothAddress refuses.
		if (btMac == null || btMac == "" || !BluetoothAdapter.checkBluetoothAddress(btMac)) {
			return false;
		}
		IClientCallBack btCallBack = mCallback;
		// The user callback is detached while connecting and restored on every exit path.
		mCallback = null;
		if (!mBlt2.connectBt(btMac)) {
			mCallback = btCallBack;
			return false;
		}

		if (mYibu) {
			mCallback = btCallBack;
			return true;
		}
		int i = 0;
		// Polls every 50 ms for up to 301 checks, about 15 s; any state report ends the wait with
		// true, whether or not it says connected.
		while (true) {
			SystemClock.sleep(50);
			if (mbConState) {
				if (mBlt2.mAbounded) {
					mCallback = btCallBack;
					return true;
				} else {
					mCallback = btCallBack;
					return true;
				}
			}
			i++;
			if (i > 300) {
				SystemClock.sleep(80);
				mCallback = btCallBack;
				return false;
			}
		}
	}

	/**
	 * 断开连接Disconnect
	 * 
	 * @return always true
	 */
	public boolean disconnectBt() {
		// Does nothing unless Blt2 reports mConnect equal to 1.
		if (mBlt2.mConnect != 1) {
			return true;
		}
		IClientCallBack btCallBack = mCallback;
		mCallback = null;
		mbConState = false;
		mBlt2.disconnectBt();
		if (mYibu) {
			mCallback = btCallBack;
			return true;
		}
		int i = 0;
		// Waits up to 201 checks of 50 ms, about 10 s, and returns true whether or not a state
		// report arrived.
		while (true) {
			SystemClock.sleep(50);
			if (mbConState) {
				SystemClock.sleep(80);
				mCallback = btCallBack;
				return true;
			}
			i++;
			if (i > 200) {
				SystemClock.sleep(80);
				mCallback = btCallBack;
				return true;
			}
		}
	}

	@Override
	public void onBtState(boolean isConnect) {
		// In mYibu mode each report is broadcast immediately.
		if (mYibu) {
			this.sendMsg(isConnect);
		} else {
			mis_connect = isConnect;
			mbConState = true;
			if (mCallback != null) {
				// A 20 ms daemon Timer delays the broadcast; it is scheduled only when a user
				// callback is attached at report time, and the task cancels and clears its own
				// timer.
				mTimer = new Timer(true);
				mTimerTask = new TimerTask() {

					@Override
					public void run() {
						mTimerTask.cancel();
						mTimer.cancel();
						mTimer = null;
						mTimerTask = null;
						// The callback is checked again because connect or disconnect may have
						// detached it during the delay.
						if (mCallback != null) {
							sendMsg(mis_connect);
						}
					}
				};
				mTimer.schedule(mTimerTask, 20);
			}
		}
	}
}
