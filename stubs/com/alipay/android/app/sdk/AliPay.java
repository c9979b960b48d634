package com.alipay.android.app.sdk;

import android.app.Activity;
import android.os.Handler;

/**
 * Stand-in for the Alipay payment SDK. There is no payment service here: pay() answers that the
 * order is unpaid. Only a test's own call to setAnswerPaidForTest makes it answer paid.
 * The answer is "status=<paid|unpaid>;memo=<text>", which Result parses.
 */
public class AliPay {
	private static volatile boolean answerPaid = false;

	public AliPay(Activity activity, Handler handler) {
	}

	/** For tests only. */
	public static void setAnswerPaidForTest(boolean paid) {
		answerPaid = paid;
	}

	public String pay(String orderInfo) {
		if (answerPaid) {
			return "status=paid;memo=支付成功";
		}
		return "status=unpaid;memo=支付未完成";
	}
}
