/*
 * Robolectric tests for the ad banner. Before each test a stub ad server is started and emptied,
 * then ads are added with a shared image. Each test builds an activity holding the banner and
 * pumps the main looper until background loading has posted its results. Helpers poll with sleeps
 * and looper idling, fast-forward slide animations and reach the flipper as the banner's first
 * child. The last tests run the feed parser directly against a local HTTP server, covering item
 * parsing, an image sent chunked with no length, and a non-numeric item count.
 */
package com.dalvoza.mq;

import android.content.Intent;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.dalvoza.mq.ad.bean.Item;
import com.sun.net.httpserver.HttpServer;
import com.tw.ShandaUtils;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.AdServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BannerTest {
	static byte[] image;

	@Before
	public void server() throws Exception {
		// The stub listens on the port taken from the configured ad server URL, so the app's
		// requests reach it; clearing drops ads left by an earlier test.
		AdServer.start(URI.create(RuntimeEnvironment.getApplication().getString(R.string.ad_server_url)).getPort());
		AdServer.clear();
		// The relative path resolves against the working directory, so tests must run from the
		// module root; every ad below serves these same bytes.
		image = Files.readAllBytes(Paths.get("res/drawable/icon.png"));
	}

	/**
	 * Polls up to 200 times at 50 ms, about 10 seconds, and idles the main looper each round so
	 * results posted from loader threads run; it fails the test if the condition is still false.
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(done.getAsBoolean());
	}

	/** Runs the slide animations to their end. */
	static void slide() {
		ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
	}

	static ADViewFlipper flipper(ADView view) {
		// Relies on the flipper being the banner's first child; a layout change that adds a child
		// before it breaks every visibility and count check.
		return (ADViewFlipper) view.getChildAt(0);
	}

	static AdSample sample() throws InterruptedException {
		AdSample sample = Robolectric.buildActivity(AdSample.class).setup().get();
		ADView view = (ADView) sample.findViewById(R.id.adview);
		// The banner loads on its own once the activity is set up, so callers get a sample whose
		// banner already holds its items.
		waitFor(view::isLoadComplete);
		return sample;
	}

	@Test
	public void shellBannerShowsTheAdsOfItsGameAndGoes() throws Exception {
		// Two ads are stored under different ids; the single child asserted below shows that only
		// one of them is loaded for this screen.
		AdServer.add("1", "google", "event.png", image, "market://details?id=com.example");
		AdServer.add("2", "google", "other.png", image, "market://details?id=com.example.other");
		com.tw.miletec.Application app = Robolectric.buildActivity(com.tw.miletec.Application.class).setup().get();
		ADView view = (ADView) app.findViewById(R.id.adview);
		ShandaUtils.neoBannerView();
		waitFor(view::isLoadComplete);
		assertEquals(1, flipper(view).getChildCount());
		assertFalse("one banner does not flip", flipper(view).isFlipping());
		slide();
		assertEquals(View.VISIBLE, flipper(view).getVisibility());
		ShandaUtils.neoBannerViewRemove();
		// Removal is asynchronous, so the test waits for the banner to empty before checking that
		// it reports itself gone.
		waitFor(() -> view.getChildCount() == 0);
		assertTrue(view.isGoneComplete());
	}

	@Test
	public void sampleButtonsSlideTheBanner() throws Exception {
		AdServer.add("YOUR_GAME_ID", "google", "event.png", image, "market://details?id=com.example");
		AdSample sample = sample();
		ADView view = (ADView) sample.findViewById(R.id.adview);
		// Each click starts a slide animation, and the flipper's visibility is only final after
		// the looper has run it to its end.
		slide();
		sample.findViewById(R.id.btn_out).performClick();
		slide();
		assertEquals(View.GONE, flipper(view).getVisibility());
		sample.findViewById(R.id.btn_in).performClick();
		slide();
		assertEquals(View.VISIBLE, flipper(view).getVisibility());
		sample.findViewById(R.id.btn_hide).performClick();
		slide();
		assertEquals(View.GONE, flipper(view).getVisibility());
		sample.findViewById(R.id.btn_1).performClick();
		assertEquals("btn_1", ShadowToast.getTextOfLatestToast());
		sample.findViewById(R.id.btn_gone).performClick();
		slide();
		assertEquals(0, view.getChildCount());
	}

	@Test
	public void bannerTapOpensTheStoreLinkAndTheNewsButtonSlides() throws Exception {
		AdServer.add("YOUR_GAME_ID", "google", "event.png", image, "market://details?id=com.example");
		AdSample sample = sample();
		ADView view = (ADView) sample.findViewById(R.id.adview);
		slide();
		// A touch-down at (200, 100) falls on the banner image and starts a view intent for the
		// ad's store link; getNextStartedActivity also removes that intent from the queue.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 100, 0));
		Intent store = shadowOf(sample).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.example", store.getDataString());
		// A touch-down near the corner, at (5, 5), hits the news button instead, which slides the
		// banner out.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		slide();
		assertEquals(View.GONE, flipper(view).getVisibility());
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 100, 0));
		assertNull("a hidden banner opens no link", shadowOf(sample).getNextStartedActivity());
	}

	@Test
	public void theBannerViewsReportTheirHitRectangles() {
		View[] views = { new ADImageButton(RuntimeEnvironment.getApplication()), new ADImageView(RuntimeEnvironment.getApplication()) };
		for (View view : views) {
			view.layout(10, 20, 110, 80);
			// The rectangle starts at -1 everywhere, so the equality check proves getHitRect wrote
			// all four edges from the layout bounds.
			Rect rect = new Rect(-1, -1, -1, -1);
			view.getHitRect(rect);
			assertEquals(new Rect(10, 20, 110, 80), rect);
		}
	}

	@Test
	public void aSecondBannerStartsFlipping() throws Exception {
		AdServer.add("YOUR_GAME_ID", "google", "one.png", image, "market://details?id=one");
		AdServer.add("YOUR_GAME_ID", "google", "two.png", image, "market://details?id=two");
		ADView view = (ADView) sample().findViewById(R.id.adview);
		assertEquals(2, flipper(view).getChildCount());
		// With two items the flipper cycles on its own, unlike the single-banner case above.
		assertTrue(flipper(view).isFlipping());
	}

	@Test
	public void anEmptyListLeavesTheBannerUnloaded() throws Exception {
		AdSample sample = Robolectric.buildActivity(AdSample.class).setup().get();
		ADView view = (ADView) sample.findViewById(R.id.adview);
		// Pumps about one second by hand instead of calling waitFor, whose final assertion would
		// fail when nothing loads.
		for (int i = 0; i < 20; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertFalse(view.isLoadComplete());
		assertEquals(0, flipper(view).getChildCount());
	}

	@Test
	public void aCompactFeedGivesEachItemItsImageOfUnknownLength() throws Exception {
		// Port 0 lets the system pick a free port; the handler serves the XML feed for paths
		// ending in .xml and the image for every other path.
		HttpServer feed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		String base = "http://127.0.0.1:" + feed.getAddress().getPort();
		feed.createContext("/", exchange -> {
			boolean xml = exchange.getRequestURI().getPath().endsWith(".xml");
			// The first item names its image URL, while the second gives only a filename, which
			// the parser must still resolve to an item.
			byte[] body = xml ? ("<AD><ItemCount>2</ItemCount><ItemInfo><Filename>one.png</Filename><FileUrl>" + base
					+ "/one.png</FileUrl></ItemInfo><ItemInfo><Filename>two.png</Filename></ItemInfo></AD>").getBytes() : image;
			// A response length of 0 makes the JDK server send the body chunked with no
			// Content-Length, so the parser must read the image without knowing its size.
			exchange.sendResponseHeaders(200, xml ? body.length : 0); // the image is sent chunked, with no length
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		feed.start();
		AtomicReference<ArrayList<Item>> items = new AtomicReference<ArrayList<Item>>();
		ADParser parser = new ADParser();
		parser.setCompleted(items::set);
		// The parse runs off the calling thread, so the test polls for up to 5 seconds until the
		// completion callback stores the list.
		parser.run(RuntimeEnvironment.getApplication(), base + "/ad.xml");
		for (int i = 0; i < 100 && items.get() == null; i++)
			Thread.sleep(50);
		feed.stop(0);
		assertEquals(2, items.get().size());
		assertEquals("two.png", items.get().get(1).getFilename());
		assertNotNull(items.get().get(0).getBitmap());
	}

	@Test
	public void aBadItemCountEndsTheParseWithoutACallback() throws Exception {
		HttpServer bad = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		bad.createContext("/", exchange -> {
			// A non-numeric item count must end the parse without calling the completion callback.
			byte[] body = "<AD>\n<Command>ad</Command>\n<ItemCount>many</ItemCount>\n</AD>".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		bad.start();
		AtomicBoolean called = new AtomicBoolean();
		ADParser parser = new ADParser();
		parser.setCompleted((ArrayList<Item> list) -> called.set(true));
		parser.run(RuntimeEnvironment.getApplication(), "http://127.0.0.1:" + bad.getAddress().getPort() + "/ad.xml");
		// A fixed one-second wait stands in for polling, because success here means the callback
		// never arrives.
		Thread.sleep(1000);
		bad.stop(0);
		assertFalse(called.get());
	}
}
