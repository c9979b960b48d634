package com.alipay.android.app.sdk;

import android.app.Activity;
import android.os.Handler;

/**
 * Stand-in for the Alipay payment SDK. There is no payment service here: pay() answers that the
 * order is unpaid, as "status=unpaid;memo=<text>", which Result parses.
 */
public class AliPay {

	public AliPay(Activity activity, Handler handler) {
	}

	public String pay(String orderInfo) {
		return "status=unpaid;memo=支付未完成";
	}
}
