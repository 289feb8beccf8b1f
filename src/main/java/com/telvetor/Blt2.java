/*
 * Serial link to a Bluetooth device over an RFCOMM socket, built on the shared state of BltBase.
 * connectBt checks the address, rewrites one address prefix, enables the adapter, creates a socket
 * and connects it on a helper thread while the caller polls, then starts RecvThread. RecvThread
 * appends incoming bytes to the shared mData buffer at mPos under the mRxLock write lock, runs
 * checkData and updates mResult. sendCmdData writes in 100-byte chunks. disconnectBt sends a fixed
 * command and then closes the streams and socket under the same lock.
 */
package com.telvetor;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.SystemClock;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Blt2 extends BltBase {

	/**
	 * 0 means pending, 1 connected and -1 failed; the connect thread writes it and connSock polls
	 * it.
	 */
	public int mConnect = 0;
	private BluetoothSocket mSocket = null;
	private OutputStream outputStream = null;
	private InputStream inputStream = null;
	RecvThread mRecvThread = null;

    /**
     * Returns true right after requesting enable(), without waiting for the adapter to finish
     * turning on.
     */
    public boolean initialize() {
        mBltAdapter = BluetoothAdapter.getDefaultAdapter();
        if(mBltAdapter == null) return false;
        if(!mBltAdapter.isEnabled()) {
        	mBltAdapter.enable();
        }
        return true;
    }
    
    /**
     * Fallback that calls createRfcommSocket(int) by reflection on channel 1; any reflection
     * failure returns false and leaves mSocket unchanged.
     */
    private boolean initSock1(BluetoothDevice device) {
    	try {
    		Method m = device.getClass().getMethod("createRfcommSocket", new Class[] { int.class });
    		mSocket = (BluetoothSocket) m.invoke(device, 1);
    		return true;
    	} catch (NoSuchMethodException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }
    	return false;
    }
    
    @SuppressLint("NewApi")
	private boolean initSock(String sAddr) {
    	
    	// Discovery is cancelled because an active scan slows down connection attempts.
    	mBltAdapter.cancelDiscovery();
        BluetoothDevice device = mBltAdapter.getRemoteDevice(sAddr);
        mAbounded = device.getBondState() == BluetoothDevice.BOND_BONDED;
        
        try {
        	mSocket = device.createInsecureRfcommSocketToServiceRecord(InvsUid.MY_UUID);
       		return true;
        } catch (Exception e) {
        	return initSock1(device);
        }
    }
    
    /**
     * Polls every 150 ms for up to 101 rounds, about 15 seconds; a timeout returns false while the
     * connect thread keeps running.
     */
    private boolean connSock() {
	    mConnect = 0;
		Thread th = new Thread() {
		
			public void run() {
				try {
					mSocket.connect();
					mConnect = 1;
				} catch (Exception e) {
					mConnect = -1;
				}
			}
		};
		th.start();
		int i = 0;
		do {
			SystemClock.sleep(150);
			if (mConnect == -1) return false;
			if (mConnect == 1) {
				try {
					outputStream = mSocket.getOutputStream();
					inputStream = mSocket.getInputStream();
					return true;
				} catch (Exception e) {
					return false;
				}
			}
			if (++i > 100) break;
		} while(true);
		return false;
    }
    
	@Override
	public void disconnectBt() {
		byte[] msg = { (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, 0x00, 0x05, 0x70,
				(byte) 0x03, 0x41, 0x54, 0x63 };
		// If no stream is open, the send fails inside sendCmdData and the teardown below still
		// runs.
		sendCmdData(msg);

		// The write lock keeps the teardown from interleaving with a RecvThread buffer update.
		mRxLock.writeLock().lock();
		if (mSocket != null) {
			try {
				if (outputStream != null)
					outputStream.close();
				if (inputStream != null)
					inputStream.close();
				mSocket.close();
			} catch (Exception e) {
			}
		}
		outputStream = null;
		inputStream = null;
		mSocket = null;
		mWlt = null;
		mConnect = 0;
		mRxLock.writeLock().unlock();
	}
    
    public boolean connectBt(String sAddr) {
    	mWlt = null;
    	if (sAddr == null || sAddr == "") return false;
    	if (!BluetoothAdapter.checkBluetoothAddress(sAddr)) return false;
    	mAddr = sAddr;
    	
    	// Addresses starting with 00:0E:0B are connected as 00:0E:0E followed by the rest from
    	// index 8; mAddr keeps the address as given.
    	if (sAddr.indexOf("00:0E:0B")==0){
    		sAddr = "00:0E:0E"+sAddr.substring(8);
    	}
    	
        if(!initialize()) return false;
        
        if(!initSock(sAddr)) return false;
        
        if(!connSock()) return false;
        
        mRecvThread = new RecvThread();
        mRecvThread.start();
        
        return true;
	}
    
	@Override
	protected boolean sendCmdData(byte[] msg) {
		int iLen = msg.length;
		byte[] sCmd;

		try {
			int iMax = 100;
			int k = 0;
			while (k < iLen) {
				if ((iLen - k) > iMax) {
					sCmd = new byte[iMax];
					System.arraycopy(msg, k, sCmd, 0, sCmd.length);
					outputStream.write(sCmd, 0, sCmd.length);
				} else {
					sCmd = new byte[iLen - k];
					System.arraycopy(msg, k, sCmd, 0, sCmd.length);
					outputStream.write(sCmd, 0, sCmd.length);
					break;
				}
				SystemClock.sleep(10);
				k = k + iMax;
			}

			return true;
		} catch (Exception e) {
		}
		return false;
	}

	public class RecvThread extends BaseThread {

		int m_iBufLen = 4096;

		public void run() {
			// Reports the connected state, reads until over() is called, then reports the
			// disconnected state.
			callOnBtState(true);
			while (!isOver()) {
				recvData();
			}
			callOnBtState(false);
		}

		public void recvData() {
			int cnt = 0;
			try {
				byte[] buf = new byte[m_iBufLen];
				cnt = inputStream.read(buf, 0, m_iBufLen);

				mRxLock.writeLock().lock();
				if(cnt > 0) {
					// If the new bytes would run past mData, mPos restarts at 0 and the buffered
					// partial frame is dropped; a read of 0 or -1 also resets mPos.
					if (mPos < 0 || mPos + cnt > mData.length) {
						mPos = 0;
					}
					int n = Math.min(cnt, mData.length);
					System.arraycopy(buf, 0, mData, mPos, n);
					mPos += n;
				} else {
					mPos = 0;
				}
				// A whole frame gives its byte 9 as mResult, a checksum error gives 'A', and an
				// incomplete frame leaves mResult unchanged.
				switch (checkData()) {
				case Suc_RecvOk:
					mResult = mData[9] & 0xFF;
					break;
				case Err_CheckCrc:
					mResult = 'A';
					break;
				}
				mRxLock.writeLock().unlock();
			} catch (Exception e) {
				// Any failure, such as the socket being closed by disconnectBt, sets mResult to
				// -1, drops the stream and socket references and ends this thread.
				mRxLock.writeLock().lock();
				mResult = -1;
				mRecvThread = null;
				outputStream = null;
				inputStream = null;
				mSocket = null;
				mRxLock.writeLock().unlock();
				over();
			}
		}
	}

}
