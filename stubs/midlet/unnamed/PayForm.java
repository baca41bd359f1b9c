package unnamed;

import game.main.MainCanvas;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the client library of the payment provider (SMS / URL billing), which is not part
 * of this program and can't be had. It keeps only the members the game calls and always answers
 * unpaid: no phone number is ever found, a payment started with start2 ends at once with a
 * "not paid" result message, and there is never a target URL. Nothing here lets a payment pass.
 */
public class PayForm {

	/** The last run started; null until one starts. */
	public static PayForm instance = null;

	/** The player's phone number as the provider would report it; never found here. */
	public static String phone = "";

	/** Result text of the last payment; "" while there is none to show. */
	public static String resultMsg = "";

	/** True while a run is in progress; every run here ends as soon as it starts. */
	public boolean running = false;

	/** Credentials and channel of the provider account; a stand-in has no use for them. */
	public static void configure(String key, String secret, boolean useProxy, String channel) {
	}

	/** Background run without a screen (phone number lookup); it ends with no number found. */
	public static void startSilently(MIDlet midlet, String code, String extra) {
		instance = new PayForm();
	}

	/** Payment of option paySub; it ends at once, not paid. */
	public static void start2(MIDlet midlet, MainCanvas canvas, String appCode, String paySub, String characterCode) {
		instance = new PayForm();
		resultMsg = "充值未完成:未付费";
	}

	public static String getResultMessage() {
		return resultMsg;
	}

	/** Page the provider asks to open after a payment; there is none. */
	public static String getTargetUrl() {
		return null;
	}
}
