package stubs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.telephony.SmsManager;

import com.tw.ShandaUtils;
import com.tw.miletec.R;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;

import java.lang.reflect.Method;

import mobilepay.MpActivity;
import mobilepay.MpService;
import mp.MpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starter, not a test: starts the activity named by -Dstart under Robolectric, makes the engine
 * calls named by -Dcalls ("StartMusic 3;ExitGame", ShandaUtils methods), and prints what the
 * screen shows. -Dads="GID STORE IMAGE-FILE STORE-LINK;..." gives the ad server stand-in its ads;
 * -Dpay="SERVICE-ID APP-SECRET SERVICE-XML-FILE [PRODUCT]" gives the payment server stand-in a
 * service and starts the purchase with it; -Dsteps="click 4" are the player's taps on the dialog on
 * top. It settles no payment: the payment server stand-in keeps it pending, and no SMS arrives.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		// The sounds are silent placeholders; the media player plays each as one second long.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		String ads = System.getProperty("ads", "");
		if (!ads.isEmpty()) {
			AdServer.start(URI.create(RuntimeEnvironment.getApplication().getString(R.string.ad_server_url)).getPort());
			for (String ad : ads.split(";")) {
				String[] words = ad.trim().split(" ");
				AdServer.add(words[0], words[1], new File(words[2]).getName(), Files.readAllBytes(Paths.get(words[2])), words[3]);
			}
		}
		String pay = System.getProperty("pay", "");
		Intent request = null;
		if (!pay.isEmpty()) {
			String[] words = pay.trim().split(" ");
			PaymentServer.start();
			PaymentServer.addService(words[0], words[1], new String(Files.readAllBytes(Paths.get(words[2])), "UTF-8"));
			SystemServices.serve(MpService.class);
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MpUtils.permission(RuntimeEnvironment.getApplication()));
			request = new Intent(RuntimeEnvironment.getApplication(), MpActivity.class).putExtra(MpActivity.EXTRA_SERVICE_ID, words[0])
					.putExtra(MpActivity.EXTRA_APP_SECRET, words[1]).putExtra(MpActivity.EXTRA_PRODUCT_NAME, words.length > 3 ? words[3] : null);
		}
		Activity activity = Robolectric.buildActivity(Class.forName(System.getProperty("start", "com.tw.miletec.Application"))
				.asSubclass(Activity.class), request).setup().get();
		for (int i = pay.isEmpty() ? 0 : 20; i >= 0; i--)
			settle();
		if (!pay.isEmpty())
			printDialog();
		String steps = System.getProperty("steps", "");
		for (String step : steps.isEmpty() ? new String[0] : steps.split(";")) {
			step = step.trim();
			System.out.println("player -> " + step);
			if (step.startsWith("click "))
				ShadowDialog.getLatestDialog().findViewById(Integer.parseInt(step.substring(6))).performClick();
			for (int i = 0; i < 20; i++)
				settle();
			printDialog();
		}
		String calls = System.getProperty("calls", "");
		for (String call : calls.isEmpty() ? new String[0] : calls.split(";")) {
			String[] words = call.trim().split(" ");
			System.out.println("engine -> " + call.trim() + " = " + invoke(words));
			settle();
		}
		for (int i = ads.isEmpty() ? 0 : 20; i >= 0; i--)
			settle();
		System.out.println("screen of " + activity.getClass().getName() + ":");
		print(activity.getWindow().getDecorView(), "  ");
		printDialog();
		for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null;)
			System.out.println("started: " + next + " " + next.getExtras());
		SmsManager sms = SmsManager.getDefault();
		if (shadowOf(sms).getLastSentTextMessageParams() != null)
			System.out.println("SMS sent to " + shadowOf(sms).getLastSentTextMessageParams().getDestinationAddress() + ": "
					+ shadowOf(sms).getLastSentTextMessageParams().getText());
		if (activity.isFinishing())
			System.out.println("finished with result " + shadowOf(activity).getResultCode() + " "
					+ (shadowOf(activity).getResultIntent() == null ? "" : shadowOf(activity).getResultIntent().getExtras()));
	}

	private static void printDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("dialog:");
			print(dialog.getWindow().getDecorView(), "  ");
		}
	}

	private static Object invoke(String[] words) throws Exception {
		for (Method m : ShandaUtils.class.getMethods()) {
			if (!m.getName().equals(words[0]) || m.getParameterCount() != words.length - 1)
				continue;
			Object[] args = new Object[words.length - 1];
			for (int i = 0; i < args.length; i++)
				args[i] = m.getParameterTypes()[i] == int.class ? (Object) Integer.parseInt(words[i + 1]) : words[i + 1];
			return m.invoke(null, args);
		}
		throw new IllegalArgumentException("no ShandaUtils." + words[0] + " with " + (words.length - 1) + " arguments");
	}

	/** Lets the threads that ShandaUtils starts post their work, then runs it. */
	private static void settle() throws InterruptedException {
		for (int i = 0; i < 5; i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
			SystemServices.deliverStarts();
		}
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		String id = view.getId() > 0 && view.getId() >>> 24 == 0x7f ? view.getResources().getResourceEntryName(view.getId()) : "";
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		if (!id.isEmpty() || !text.isEmpty() || !(view instanceof ViewGroup))
			System.out.println(indent + view.getClass().getSimpleName() + (id.isEmpty() ? "" : " #" + id) + text);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
	}
}
