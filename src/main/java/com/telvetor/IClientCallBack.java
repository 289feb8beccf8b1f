package com.telvetor;

public interface IClientCallBack {

	/**
	 * 蓝牙连接状态改变 Bluetooth connection state changed
	 * 
	 * @param isConnect true when connected
	 */
	void onBtState(boolean isConnect);
}
