/*
 * Everything CAFSwipeController reports: the device callbacks of BlueStateListener, the firmware
 * update's progress (a fraction up to 1.0), success and error codes, and the results of the card,
 * PIN, key, display and parameter features.
 */
package com.zenrebex.pos.library.inter;

import java.util.ArrayList;
import java.util.Map;

public interface AFSwipeControllerListener extends BlueStateListener {
	void onUpdataFirmwareProcess(float progress);

	void onUpdataFirmwareSuccess();

	void onError(int errorCode);

	void onAIDUpdatedSuccess();

	void onCancelSwiper();

	void onDetectedCard(AFCardType cardType, boolean b, int i, int i1);

	void onDeviceBatteryParam(Map<String, Integer> map);

	void onDeviceCurrentTime(String s);

	void onEMVErrorCode(String s);

	void onGenerateQRCodeSuccess();

	void onGetEMVTlvDataList(String s);

	void onGetESignatureData(String s);

	void onLoadCaFail();

	void onLoadCaSuccess();

	void onLoadParameterFail();

	void onLoadParameterSuccess();

	void onModifyBluetoothNameSuccess();

	void onModifyDeviceKsnSuccess();

	void onModifyDeviceTitleNameSuccess();

	void onNeedInsertICCard();

	void onPBOCTwo(int i, String s);

	void onPressCancelKey();

	void onReturnCardInfo(Map<String, String> map);

	void onReturnChangeBankCardPin(int i, String s);

	void onReturnDeviceInfo(Map<String, String> map);

	void onReturnDeviceLog(ArrayList<String> arrayList);

	void onReturnMoney(String s);

	void onReturnPinBlock(Map<String, String> map);

	void onSetDateTimeSuccess();

	void onSetEMVTlvDataSuccess();

	void onTimeout(int i);

	void onWaitingForCardSwipe();
}
