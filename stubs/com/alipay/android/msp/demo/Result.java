package com.alipay.android.msp.demo;

/**
 * Stand-in for the Alipay demo's result parser. It reads the answer of the AliPay stand-in,
 * "status=<paid|unpaid>;memo=<text>": the memo is the text shown, and only "paid" counts as a
 * verified payment.
 */
public class Result {
	private final String answer;
	private String status = "";
	private String memo = "";

	public Result(String answer) {
		this.answer = answer;
	}

	public void parseResult() {
		if (answer == null) {
			return;
		}
		for (String part : answer.split(";")) {
			int eq = part.indexOf('=');
			if (eq < 0) {
				continue;
			}
			String key = part.substring(0, eq);
			if ("status".equals(key)) {
				status = part.substring(eq + 1);
			} else if ("memo".equals(key)) {
				memo = part.substring(eq + 1);
			}
		}
	}

	public String getResult() {
		return memo;
	}

	public boolean getisSignOk() {
		return "paid".equals(status);
	}
}
