/*
 * Drives a card reader over a Bluetooth link using a request and response protocol. sendCmd clears
 * the receive state and builds a frame with InvsUtil.getCmdData from a command number and the
 * pending mParam. It hands that frame to the subclass's sendCmdData, then polls mResult until a
 * reply status appears or the timeout passes. Received bytes sit in mData, tracked by mPos and
 * mDataLen, and checkData validates their header, length and checksum. Command methods read
 * results from fixed offsets of mData, mostly index 10, and treat 144 as success, so commands must
 * not overlap: each clears and refills the same buffer.
 */
package com.telvetor;

import android.bluetooth.BluetoothAdapter;
import android.os.SystemClock;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class BltBase {

	/**
	 * Status codes for checkData; a bad header is reported as Suc_RecvContinue after clearing, not
	 * as Err_CheckHead.
	 */
	final static protected int Suc_RecvContinue = 0;
	final static protected int Suc_RecvOk = 1;
	final static protected int Err_CheckHead = 2;
	final static protected int Err_CheckCrc = 3;

	public boolean mAbounded = false;
	protected BluetoothAdapter mBltAdapter;
	protected String mAddr = "";
	/**
	 * Reply status polled by recvCmdResult; 0 means no reply yet, and clearData resets it to 0
	 * before each command.
	 */
	protected int mResult = 0;
	/**
	 * Count of bytes currently in mData; checkData needs at least 7 before it can read the length
	 * field.
	 */
	protected int mPos = 0;
	/**
	 * Payload length taken from frame bytes 5 and 6, or 0 while not yet known; payload readers
	 * copy mDataLen - 4 bytes starting at index 10.
	 */
	protected int mDataLen = 0;
	/**
	 * Receive buffer; checkData discards a frame whose declared length plus 7 leading bytes
	 * exceeds its 3000 bytes.
	 */
	protected byte[] mData = new byte[3000];
	public InvsIdCard mInvsIdCard = null;
	protected IClientCallBack mCallback = null;
	/**
	 * Write lock held by clearData while it resets the receive state.
	 */
	protected ReentrantReadWriteLock mRxLock = new ReentrantReadWriteLock();
	/**
	 * Last single-byte reading from readBat, getStandby or testDev.
	 */
	protected int mValue = 0;
	/**
	 * Parameter for the next sendCmd, which consumes and clears it; getKey, getIcSn, getCardId,
	 * getACardId and getPin also store their result here, so that result becomes the parameter of
	 * the following command unless setParam replaces it.
	 */
	protected byte[] mParam = null;
	/**
	 * Photo data of the last successful card read; readPhoto issues a read only when this is null.
	 */
	protected byte[] mWlt = null;
	private byte[] mSamId = new byte[16];

	/**
	 * Worker thread with a cooperative stop flag set by over().
	 */
	public class BaseThread extends Thread {

		public boolean mOver = false;

		public boolean isOver() {
			// interrupted() is the static Thread method: it tests and clears the calling thread's
			// interrupt flag, so a second call returns false unless the thread is interrupted
			// again.
			return interrupted() || mOver;
		}

		public void over() {
			// The result is discarded; the call only clears the calling thread's interrupt flag.
			interrupted();
			mOver = true;
		}
	}

	protected void callOnBtState(boolean tag) {
		if (mCallback != null) {
			mCallback.onBtState(tag);
		}
	}

	/**
	 * 清除读取的数据Clear the data read
	 */
	protected void clearData() {
		// Position, length and status are reset together under the write lock, and the buffer is
		// zeroed so the header and length bytes checked later start as zeros.
		mRxLock.writeLock().lock();
		mPos = 0;
		mDataLen = 0;
		mResult = 0;
		for (int i = 0; i < mData.length; i++) {
			mData[i] = 0;
		}
		mRxLock.writeLock().unlock();
	}

	/**
	 * 校验数据包Verify packet
	 * 
	 * @return 0 未收到完整数据(包头错误时清除数据) 1 数据接收成功 3 校验失败 Not yet complete
	 *         (data is cleared on a bad header), received successfully, checksum
	 *         failed
	 */
	int checkData() {
		// Frame layout as read here: header bytes checked by InvsUtil.checkHead, a big-endian
		// payload length in bytes 5 and 6, then mDataLen bytes from index 7.
		if (mPos < 5) {
			mDataLen = 0;
			return Suc_RecvContinue;
		}
		// The length is parsed once, the first time 7 bytes are present; after that mDataLen stays
		// fixed until clearData runs.
		if (mDataLen == 0 && mPos >= 7) {
			if (!InvsUtil.checkHead(mData)) {
				clearData();
				return Suc_RecvContinue;
			}
			// Example: mData[5]=0x01 and mData[6]=0x04 give 256+4=260, so the frame is complete
			// once mPos reaches 267.
			mDataLen = (0xFF & mData[6]) + ((0xFF & mData[5]) << 8);
			if (mDataLen + 7 > mData.length) {
				clearData();
				return Suc_RecvContinue;
			}
		}
		// While mDataLen is still 0, an mPos of 5 or 6 also lands here, because mPos - 7 is then
		// negative.
		if (mPos - 7 < mDataLen) {
			return Suc_RecvContinue;
		}
		// ChkSum covers the mDataLen+2 bytes from offset 5, that is the two length bytes and the
		// payload; a nonzero result means the frame arrived but is corrupt.
		if (InvsUtil.ChkSum(mData, 5, mDataLen + 2) != 0) {
			return Err_CheckCrc;
		}
		return Suc_RecvOk;
	}

	/**
	 * 接收到命令的结果数据Receive the result data of the command
	 * 
	 * @param millisecond 接收超时时间Receive timeout
	 * @return 命令返回的结果Results returned by command
	 */
	private int recvCmdResult(int millisecond) {
		// Polls every 100 ms and returns the first nonzero mResult, or 0 if none arrived before
		// millisecond elapsed; the wait can overrun by up to one sleep.
		long start = SystemClock.uptimeMillis();
		while (SystemClock.uptimeMillis() - start < millisecond) {
			SystemClock.sleep(100);
			if (mResult != 0) {
				break;
			}
		}
		return mResult;
	}

	/**
	 * 发送读卡器命令Send card reader command
	 * 
	 * @param cmd         发送的命令值Command value
	 * @param millisecond 接收超时时间Receive timeout
	 * @return 命令返回的结果Results returned by command (144 on success, -1 if
	 *         sending failed)
	 */
	protected int sendCmd(int cmd, int millisecond) {
		// Clearing first keeps an mResult from an earlier reply from ending this wait early.
		clearData();
		byte[] data = InvsUtil.getCmdData(cmd, mParam);
		// The parameter is used for this one frame only.
		mParam = null;
		if (!sendCmdData(data)) {
			return -1;
		}
		return recvCmdResult(millisecond);
	}

	/**
	 * Transport-specific write of a complete frame; false makes sendCmd return -1 without waiting.
	 */
	protected abstract boolean sendCmdData(byte[] data);

	// 命令发送Command to send

	// 寻卡findCard
	public int findCardCmd() {
		return sendCmd(4, 500);
	}

	// 选卡Card selection
	public int selCardCmd() {
		return sendCmd(5, 500);
	}

	// 唤醒card唤醒
	public boolean wakeupCmd() {
		return sendCmd(23, 500) == 144;
	}

	// 读取头像wlt contents

	public String readPhoto() {
		// Falls back to a plain card read when no photo is cached; an empty string signals
		// failure.
		if (mWlt == null) {
			if (readCardCmd(false) != 144) {
				return "";
			}
		}
		return (Base64.encodeToString(mWlt, Base64.DEFAULT));
	}

	public int readCardCmd(boolean photo) {
		// Cleared first so a failed read does not leave the previous card's photo for readPhoto.
		mWlt = null;
		byte[] id = null;
		// With photo set, the card id is fetched first and attached to the result; without it the
		// id stays null.
		if (photo) {
			id = getCardId();
			if (id == null) {
				return 0;
			}
		}
		int ret = sendCmd(6, 2500);
		if (ret != 144) {
			return ret;
		}
		// Card fields are parsed from offset 14 of the reply; a null parse is reported as 0 even
		// though the reader returned 144.
		mInvsIdCard = InvsUtil.IdCardByte2String(mData, 14, false);
		if (mInvsIdCard == null) {
			return 0;
		}
		mInvsIdCard.id = id;
		mWlt = mInvsIdCard.wlt;
		return ret;
	}

	public int readDesCardCmd() {
		mWlt = null;
		// Key, SAM id and card SN are gathered before the read; each runs its own command and
		// replaces mData, so they must come before sendCmd(33).
		byte[] idKey = getKey();
		String samid = readSamid();
		if (samid == null) {
			return 0;
		}
		String sn = getIcSn();
		int ret = sendCmd(33, 2500);
		if (ret != 144) {
			return ret;
		}
		mInvsIdCard = InvsUtil.IdCardByte2String(mData, 16, true);
		if (mInvsIdCard == null) {
			return 0;
		}
		mWlt = mInvsIdCard.wlt;
		mInvsIdCard.sam = samid;

		// The input to sm3 is fig_len raw reply bytes from offset 16, followed by the SAM id and
		// SN text; fig_len is 2304 when the parsed card has fingerprint data and 1280 otherwise.
		int fig_len = 2304;
		if (mInvsIdCard.finger == null) {
			fig_len = 1280;
		}
		int arr_len = fig_len + samid.length() + sn.length();
		byte[] sm3_arr = new byte[arr_len];
		System.arraycopy(mData, 16, sm3_arr, 0, fig_len);
		System.arraycopy(samid.getBytes(), 0, sm3_arr, fig_len, samid.length());
		System.arraycopy(sn.getBytes(), 0, sm3_arr, fig_len + samid.length(), sn.length());
		byte[] sm3 = new byte[32];
		// sm3 fills the 32-byte buffer, which sm4enc then processes with idKey into the card's
		// content field.
		invswlt.sm3(sm3_arr, arr_len, sm3);
		invswlt.sm4enc(idKey, sm3, 32, mInvsIdCard.content);
		return ret;
	}

	// 读卡命令 read card command

	public InvsIdCard readCard() {
		if (readCardCmd(false) == 144) {
			return mInvsIdCard;
		}
		return null;
	}

	public InvsIdCard readCard1() {
		if (readCardCmd(true) == 144) {
			return mInvsIdCard;
		}
		return null;
	}

	// 读取指纹卡Reading fingerprint card

	public int readFingerCardCmd() {
		mWlt = null;
		// Same command and offset-16 parse as readDesCardCmd, without the key, SAM id and sm3
		// steps.
		int ret = sendCmd(33, 2500);
		if (ret != 144) {
			return ret;
		}
		mInvsIdCard = InvsUtil.IdCardByte2String(mData, 16, true);
		if (mInvsIdCard == null) {
			return 0;
		}
		mWlt = mInvsIdCard.wlt;
		return ret;
	}

	public int readCard1Cmd() {
		mWlt = null;
		// Same flow as readCardCmd(false), but with command 7.
		int ret = sendCmd(7, 2500);
		if (ret != 144) {
			return ret;
		}
		mInvsIdCard = InvsUtil.IdCardByte2String(mData, 14, false);
		if (mInvsIdCard == null) {
			return 0;
		}
		mWlt = mInvsIdCard.wlt;
		return ret;
	}

	public Map readCert() {
		HashMap<String, Object> map = new HashMap<String, Object>();

		mWlt = null;
		// A key must be readable before the card is read, because it encrypts the resulting text;
		// without a key the failure map is returned.
		byte[] key = getKey();
		if (key == null) {
			map.put("resultFlag", -1);
			map.put("errorMsg", "fail");
			map.put("mac", mAddr);
			map.put("resultContent", null);
			return map;
		}
		if (readCard1Cmd() == 144) {
			map.put("resultFlag", 0);
			map.put("errorMsg", "success");
			map.put("mac", mAddr);
			map.put("org", "INVS");
		} else {
			map.put("resultFlag", -1);
			map.put("errorMsg", "fail");
			map.put("mac", mAddr);
			map.put("resultContent", null);
			return map;
		}
		String certificate = "<certificate>\r\n";
		// certType selection: wgr gives 50 and swaps address and name between partyName and
		// certAddress; otherwise a non-empty nation gives 1; otherwise a txzNo that starts with H,
		// h, M or m, or is exactly 9 characters long, gives 54, and any other gives 55. Example:
		// "H0123456789" gives 54, "12345678" gives 55.
		if (mInvsIdCard.wgr) {
			certificate += "<certType>" + "50" + "</certType>\r\n";
			certificate += "<partyName>" + mInvsIdCard.address + "</partyName>\r\n";
		} else {
			if (mInvsIdCard.nation.length() != 0) {
				certificate += "<certType>" + "1" + "</certType>\r\n";
				certificate += "<partyName>" + mInvsIdCard.name + "</partyName>\r\n";
			} else {
				int id = mInvsIdCard.txzNo.getBytes()[0];
				if (id == 'H' || id == 'h' || id == 'M' || id == 'm' || mInvsIdCard.txzNo.length() == 9) {
					certificate += "<certType>" + 54 + "</certType>\r\n";
					certificate += "<partyName>" + mInvsIdCard.name + "</partyName>\r\n";
				} else {
					certificate += "<certType>" + 55 + "</certType>\r\n";
					certificate += "<partyName>" + mInvsIdCard.name + "</partyName>\r\n";
				}
			}
		}
		// sex is compared, ignoring case, with the string that InvsUtil.byte2Ucs2 builds from the
		// two given bytes; a match writes gender 1, anything else 0.
		if (mInvsIdCard.sex.equalsIgnoreCase(InvsUtil.byte2Ucs2(new byte[] { '7', 'u' }, 0, 2))) {
			certificate += "<gender>" + "1" + "</gender>\r\n";
		} else {
			certificate += "<gender>" + "0" + "</gender>\r\n";
		}
		certificate += "<nation>" + mInvsIdCard.nation + "</nation>\r\n";
		certificate += "<bornDay>" + mInvsIdCard.birth + "</bornDay>\r\n";
		if (mInvsIdCard.wgr) {
			certificate += "<certAddress>" + mInvsIdCard.name + "</certAddress>\r\n";
		} else {
			certificate += "<certAddress>" + mInvsIdCard.address + "</certAddress>\r\n";
		}
		certificate += "<certNumber>" + mInvsIdCard.idNo + "</certNumber>\r\n";

		if (mInvsIdCard.wgr) {// 去掉前两个字符 drop the first two characters
			certificate += "<certOrg>" + mInvsIdCard.police.substring(2) + "</certOrg>\r\n";
		} else {
			certificate += "<certOrg>" + mInvsIdCard.police + "</certOrg>\r\n";
		}

		certificate += "<effDate>" + mInvsIdCard.start + "</effDate>\r\n";
		certificate += "<expDate>" + mInvsIdCard.end + "</expDate>\r\n";
		certificate += "<txzNo>" + mInvsIdCard.txzNo + "</txzNo>\r\n";
		certificate += "<txzCnt>" + mInvsIdCard.txzCnt + "</txzCnt>\r\n";
		certificate += "<identityPic>" + Base64.encodeToString(mInvsIdCard.wlt, Base64.DEFAULT) + "</identityPic>\r\n";
		certificate += "</certificate>\r\n";
		try {
			InvsDes3 invsDes3 = new InvsDes3();
			// Triple-DES in CBC mode with the device key and a null IV argument, then Base64; any
			// exception returns the failure map.
			byte[] encodeData = invsDes3.des3EncodeCBC(key, null, certificate.getBytes("utf8"));
			certificate = Base64.encodeToString(encodeData, Base64.DEFAULT);
		} catch (Exception e) {
			map.put("resultFlag", -1);
			map.put("errorMsg", "fail");
			map.put("mac", mAddr);
			map.put("resultContent", null);
			return map;
		}
		// Only the success path reaches this point; resultFlag 0 was already set before the text
		// was built.
		map.put("resultContent", certificate);
		return map;
	}

	// 读取应用Read application
	public int readAppCmd() {
		return sendCmd(15, 500);
	}

	// 设置秘钥Set up secret key
	public boolean setKey(byte[] parm) {
		// Keys must be exactly 16 bytes; any other length is rejected without sending.
		if (parm.length != 16)
			return false;
		setParam(parm);
		return sendCmd(20, 1500) == 144;
	}

	// 打开指纹仪Open fingerprint instrument
	public boolean openFinger() {
		return sendCmd(40, 1500) == 144;
	}

	// 关闭指纹仪Close fingerprint instrument
	public boolean closeFinger() {
		return sendCmd(44, 1500) == 144;
	}

	// 采集指纹信息Collecting fingerprint information
	public boolean collectFinger() {
		return sendCmd(41, 1500) == 144;
	}

	// 比对指纹Fingerprint
	public boolean matchFinger() {
		return sendCmd(43, 3500) == 144;
	}

	// 下载指纹Download fingerprint
	public boolean downFinger(byte[] finger) {
		if (finger == null || finger.length == 0) {
			// Null or empty input is sent as a zero-length parameter.
			setParam(new byte[0]);
		} else {
			setParam(finger);
		}
		return sendCmd(42, 4500) == 144;
	}

	// 读取pin读取pin Read pin

	public String getPin() {
		if (sendCmd(31, 1500) == 144) {
			// Four bytes from index 10 become the PIN text; the array also stays in mParam for the
			// next command.
			mParam = new byte[4];
			System.arraycopy(mData, 10, mParam, 0, mParam.length);
			return new String(mParam);
		}
		return "";
	}

	// 设置待机时间Set standby time
	public boolean setStandby(int second10) {
		// Only the low 8 bits are sent, so 300 becomes 44.
		setParam(new byte[] { (byte) second10 });
		return sendCmd(24, 1500) == 144;
	}

	public int getStandby() {
		if (sendCmd(25, 1500) == 144) {
			// The byte at index 10 is read unsigned, 0 to 255; -1 means the command failed.
			mValue = mData[10] & 0xFF;
			return mValue;
		}
		return -1;
	}

	// 获得秘钥Get key

	public byte[] getKey() {
		// hasPayload guards the copy of mDataLen - 4 bytes from index 10.
		if (sendCmd(21, 1500) == 144 && hasPayload()) {
			mParam = new byte[mDataLen - 4];
			System.arraycopy(mData, 10, mParam, 0, mParam.length);
			return mParam;
		}
		return null;
	}

	// 获取卡sn Get card SN

	public String getIcSn() {
		if (sendCmd(32, 1500) == 144 && hasPayload()) {
			mParam = new byte[mDataLen - 4];
			System.arraycopy(mData, 10, mParam, 0, mParam.length);
			return new String(mParam);
		}
		return "";
	}

	// 获取卡id Get card ID

	public byte[] getCardId() {
		// Fixed 8-byte id from index 10, with no check of mDataLen.
		if (sendCmd(18, 1500) == 144) {
			mParam = new byte[8];
			System.arraycopy(mData, 10, mParam, 0, 8);
			return mParam;
		}
		return null;
	}

	public byte[] getACardId() {
		if (sendCmd(19, 1500) == 144) {
			mParam = new byte[8];
			System.arraycopy(mData, 10, mParam, 0, 8);
			return mParam;
		}
		return null;
	}

	private String SamID_Caculate(byte[] sdata, int start_i) {
		String samid = "", tmp;

		// The 16 bytes are read little-endian as two 16-bit and three 32-bit unsigned numbers
		// joined by '-', and long keeps the 32-bit values positive. Example: 0x05,0x00 gives "5",
		// and 0xFF,0xFF,0xFF,0xFF gives "4294967295".
		tmp = Long.toString((((long) (sdata[start_i + 0] & 0xFF)) + (((long) (sdata[start_i + 1] & 0xFF)) << 8)));
		samid += tmp;
		samid += "-";

		tmp = Long.toString((((long) (sdata[start_i + 2] & 0xFF)) + (((long) (sdata[start_i + 3] & 0xFF)) << 8)));
		samid += tmp;
		samid += "-";

		tmp = Long.toString((((long) (sdata[start_i + 4] & 0xFF)) + (((long) (sdata[start_i + 5] & 0xFF)) << 8)
				+ (((long) (sdata[start_i + 6] & 0xFF)) << 16) + (((long) (sdata[start_i + 7] & 0xFF)) << 24)));
		samid += tmp;
		samid += "-";

		tmp = Long.toString((((long) (sdata[start_i + 8] & 0xFF)) + (((long) (sdata[start_i + 9] & 0xFF)) << 8)
				+ (((long) (sdata[start_i + 10] & 0xFF)) << 16) + (((long) (sdata[start_i + 11] & 0xFF)) << 24)));
		samid += tmp;
		samid += "-";

		tmp = Long.toString((((long) (sdata[start_i + 12] & 0xFF)) + (((long) (sdata[start_i + 13] & 0xFF)) << 8)
				+ (((long) (sdata[start_i + 14] & 0xFF)) << 16) + (((long) (sdata[start_i + 15] & 0xFF)) << 24)));
		samid += tmp;

		return samid;
	}

	// 读取samid Reading samid

	public String readSamid() {
		if (sendCmd(17, 1500) == 144) {
			// The SAM id starts at index 10 of the reply; null signals failure.
			return SamID_Caculate(mData, 10);
		}
		return null;
	}

	// 获取版本信息Get version
	public String getVer() {
		if (sendCmd(14, 1500) == 144 && hasPayload()) {
			try {
				byte[] temp = new byte[mDataLen - 4];
				System.arraycopy(mData, 10, temp, 0, temp.length);
				// The version payload is decoded as GBK; an unsupported-encoding exception falls
				// through to null.
				return new String(temp, "GBK");
			} catch (UnsupportedEncodingException e) {
			}
		}
		return null;
	}

	// 测试设备test equipment
	public boolean testDev() {
		if (sendCmd(16, 500) == 144) {
			mValue = mData[10] & 0xFF;
			return true;
		}
		return false;
	}

	// 读取电池电量Read battery power
	public int readBat() {
		if (sendCmd(8, 500) == 144) {
			mValue = mData[10] & 0xFF;
			return mValue;
		}
		return -1;
	}

	/**
	 * 断开连接Disconnect
	 */
	protected abstract void disconnectBt();

	public void setCallBack(IClientCallBack callback) {
		this.mCallback = callback;
	}

	public void setParam(byte[] parm) {
		this.mParam = parm;
	}

	private boolean hasPayload() {
		// True when at least 4 payload bytes exist and index 10 plus mDataLen - 4 stays within
		// mData; for example, mDataLen 20 copies 16 bytes, indices 10 to 25.
		return mDataLen >= 4 && mDataLen + 6 <= mData.length;
	}
}
