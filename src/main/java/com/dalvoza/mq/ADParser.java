/*
 * Downloads an XML document from a URL on a background thread and pulls it apart with
 * XmlPullParser. Header tags fill one shared Result, and each ItemInfo block becomes an Item added
 * to itemInfo. Each Item's image is fetched from its FileUrl while parsing continues on the same
 * thread. Callers register a Callback with setCompleted before run, and it receives the list once
 * the document has been read without error.
 */
package com.dalvoza.mq;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dalvoza.mq.ad.bean.Item;
import com.dalvoza.mq.ad.bean.Result;
import com.dalvoza.mq.common.Debug;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ADParser {

	/**
	 * Header fields from the response. Each TEXT event under a matching tag overwrites them, so
	 * the last occurrence wins.
	 */
	private Result result = new Result();
	/**
	 * The Item being filled. It is replaced at each opening ItemInfo tag and set to null when that
	 * block closes.
	 */
	private Item item = new Item();

	/**
	 * Items are appended here as each ItemInfo closes. The same list object goes to the callback
	 * and to getItemInfos.
	 */
	private ArrayList<Item> itemInfo = new ArrayList<Item>();

	public Callback cb;

	public interface Callback {
		public void completed(ArrayList<Item> params);
	}

	public void setCompleted(Callback cb) {
		this.cb = cb;
	}

	public Result getResult() {
		return result;
	}

	public ArrayList<Item> getItemInfos() {
		return itemInfo;
	}

	private ProgressDialog progressDialog;

	/**
	 * Returns at once. Parsing, the image downloads and the callback all run on the new thread, so
	 * a callback that touches views must post back to the UI thread itself.
	 */
	public void run(final Context context, final String ipAddr) {

		Thread t = new Thread() {

			public void run() {
				InputStream in = null;
				try {

					Debug.i("URL", ipAddr);

					URL url = new URL(ipAddr);

					XmlPullParserFactory parserCreator = XmlPullParserFactory.newInstance();
					XmlPullParser parser = parserCreator.newPullParser();

					in = url.openStream();
					// A null encoding lets the pull parser detect the encoding from the stream.
					parser.setInput(in, null);

					int parserEvent = parser.getEventType();
					// Holds the most recently opened tag so TEXT events know which field they
					// belong to. It is cleared on every END_TAG, so whitespace between elements
					// matches nothing. For example, in "<Gid>7</Gid>\n<Filename>", the newline
					// arrives with an empty name and is ignored.
					String parserTagName = "";

					while (parserEvent != XmlPullParser.END_DOCUMENT) {
						switch (parserEvent) {
						case XmlPullParser.START_TAG:// 시작 태그를 만나면 실행
							parserTagName = parser.getName();

							// Each ItemInfo gets a fresh Item when it opens, whatever text follows.
							if (parserTagName.equals("ItemInfo")) {
								item = new Item();
							}
							break;

						case XmlPullParser.TEXT:
							

							if (parserTagName.equals("Command"))
								result.setCommand(parser.getText());
							

							// parseInt throws on non-numeric text. The outer catch then ends the
							// whole parse, and the callback is not called.
							if (parserTagName.equals("ResultCode"))
								result.setResultCode(Integer.parseInt(parser.getText()));
							

							if (parserTagName.equals("ResultType"))
								result.setResultType(parser.getText());
							

							if (parserTagName.equals("ResultMessage"))
								result.setResultMessage(parser.getText());
							

							if (parserTagName.equals("ItemCount"))
								result.setItemCount(Integer.parseInt(parser.getText()));
							

							if (parserTagName.equals("Gid")) {
								Debug.i("XmlPullParser.TEXT.Gid", parser.getText());
								item.setGid(parser.getText());
							}

							if (parserTagName.equals("Filename")) {
								Debug.i("XmlPullParser.TEXT", parser.getText());
								item.setFilename(parser.getText());
							}

							// The image download blocks this thread, so each item's bitmap is
							// loaded before the next tag is read. A failed download leaves the
							// bitmap null, not an exception.
							if (parserTagName.equals("FileUrl")) {
								Debug.i("XmlPullParser.TEXT", parser.getText());
								item.setFileUrl(parser.getText());

								Bitmap bitmap = GetImageFromURL(item.getFileUrl());

								if (bitmap == null)
									Debug.i("XmlPullParser.TEXT", "bitmap is null");
								else
									Debug.i("XmlPullParser.TEXT", "bitmap is not null");
								
								item.setBitmap(bitmap);

							}

							if (parserTagName.equals("Language"))
								item.setLanguage(parser.getText());
							
							if (parserTagName.equals("StoreType"))
								item.setStoreType(parser.getText());

							if (parserTagName.equals("StoreLink"))
								item.setStoreLink(parser.getText());
							
							// Keywords text is stored in the item's message field.
							if (parserTagName.equals("Keywords"))
								item.setMessage(parser.getText());
							
							if (parserTagName.equals("RegDate"))
								item.setRegDate(parser.getText());
							
							if (parserTagName.equals("StartDate"))
								item.setStartDate(parser.getText());
							
							if (parserTagName.equals("EndDate"))
								item.setEndDate(parser.getText());

							break;

						case XmlPullParser.END_TAG:
							

							// Only the closing ItemInfo commits the current item to the list.
							if (parser.getName().equals("ItemInfo")) {
								itemInfo.add(item);
								item = null;
							}
								

							parserTagName = "";
							
							break;

						}
						parserEvent = parser.next();
					}

					Debug.i("files.size()", itemInfo.size() + "");

					for (int i = 0; i < itemInfo.size(); i++) {
						item = itemInfo.get(i);
						Debug.i("file.size()", "Filename:" + item.getFilename());
					}

					// Reached only if the whole document parsed without an exception.
					if (cb != null)
						cb.completed(itemInfo);

				} catch (Exception e) {
					Debug.i("Exception", e.toString());
					e.printStackTrace();

				} finally {
					close(in);
				}
			}

		};

		t.start();

	}

	/**
	 * Returns null on any failure, because exceptions are caught here and leave imgBitmap null.
	 * decodeStream also yields null for data it cannot decode.
	 */
	private Bitmap GetImageFromURL(String strImageURL) {
		Bitmap imgBitmap = null;
		BufferedInputStream bis = null;

		try {
			URL url = new URL(strImageURL);
			URLConnection conn = url.openConnection();
			conn.connect();

			// getContentLength is -1 when the length is unknown; the default buffer serves then.
			int nSize = conn.getContentLength();
			// For a known length, the buffer is sized to hold the whole image.
			bis = nSize > 0 ? new BufferedInputStream(conn.getInputStream(), nSize)
					: new BufferedInputStream(conn.getInputStream());
			imgBitmap = BitmapFactory.decodeStream(bis);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(bis);
		}

		if (imgBitmap == null)
			System.out.println("imgBitmap is null");
		else
			System.out.println("imgBitmap is not null");

		return imgBitmap;
	}

	/**
	 * Accepts null, so a stream that was never opened can be passed. Close errors are printed and
	 * otherwise ignored.
	 */
	private static void close(InputStream in) {
		try {
			if (in != null)
				in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
