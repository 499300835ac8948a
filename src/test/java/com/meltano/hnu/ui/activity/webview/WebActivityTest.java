/*
 * Drives WebActivity under Robolectric. Most tests log in and tap the second app on the home grid
 * to reach it. They then inspect the shadow WebView's last loaded URL, the JavaScript object
 * registered as "android", started activities and the custom toast. Together they cover the SSO
 * token and cookie put on the app URL, and a payment that creates an order on the test server and
 * returns through the pay entry screen. They also cover a picked photo that is uploaded and passed
 * back to the page, an OAuth link rewritten with the user's open id, and back-key handling.
 */
package com.meltano.hnu.ui.activity.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.widget.GridView;
import android.widget.TextView;

import com.meltano.hnu.AppTest;
import com.meltano.hnu.R;
import com.meltano.hnu.dataengine.DES;
import com.meltano.hnu.ui.activity.main.MainActivity;
import com.meltano.hnu.ui.activity.message.DevicePhotoActivity;
import com.meltano.hnu.uitls.cookie.CsuURLCode;
import com.meltano.hnu.uitls.cookie.OpenIdUtil;
import com.meltano.hnu.wxapi.WXPayEntryActivity;
import com.meltano.msc.pwdjni.StoreJNI;

import appserver.AppCommands;

public class WebActivityTest extends AppTest {

	/** Logs in and opens 校园缴费 from the home tab. */
	private ActivityController<WebActivity> payPage() throws Exception {
		MainActivity main = login("T1001", "pass1001").get();
		waitFor(() -> main.findViewById(R.id.gv_apps) != null);
		GridView home = (GridView) main.findViewById(R.id.gv_apps);
		// Grid position 1 is the second app, which these tests expect to be the pay page.
		home.performItemClick(home.getChildAt(1), 1, 1);
		return next(main, WebActivity.class);
	}

	private static MyWebView page(WebActivity web) {
		return (MyWebView) web.findViewById(R.id.web_mainView);
	}

	private static WebActivity.IJavascriptHandler android(WebActivity web) {
		// Fetches the object the activity registered on the WebView under the name "android", i.e.
		// what page JavaScript calls.
		return (WebActivity.IJavascriptHandler) shadowOf(page(web)).getJavascriptInterface("android");
	}

	private static String toast() {
		// The app's toasts carry a custom view, so the text is read from its toast_txt view.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_txt)).getText().toString();
	}

	@Test
	public void aWebAppOpensWithTheUserFilledInAndItsCookieAndCloses() throws Exception {
		WebActivity web = payPage().get();
		String url = shadowOf(page(web)).getLastLoadedUrl();
		assertTrue(url, url.startsWith("http://app-server.example/fe/apps/pay.html?user=T1001&ssoToken="));
		// Adding 9, the length of "ssoToken=", leaves just the token that ends the URL.
		String token = url.substring(url.indexOf("ssoToken=") + 9);
		// The token is URL-decoded with CsuURLCode and then decrypted with the key from StoreJNI;
		// it must yield the login name.
		assertEquals("T1001", DES.decryptDES(CsuURLCode.decode(token), StoreJNI.stringFromJNI2()));
		// The cookie value is the open id built for user u1001 with no public id.
		assertEquals("CSU_P2P_TOKEN=" + OpenIdUtil.createOpenId("u1001", null), CookieManager.getInstance().getCookie(url));
		web.findViewById(R.id.lin_common_right_function).performClick();
		assertTrue(web.isFinishing());
	}

	@Test
	public void payingOrdersOnTheServerAndWeChatAnswersUnpaid() throws Exception {
		ActivityController<WebActivity> controller = payPage();
		WebActivity web = controller.get();
		android(web).doPay("T100", "一卡通充值", "1", "5000", "127.0.0.1", "");
		// Waits until the payment flow has started its next activity; by then the order is on the
		// server.
		waitFor(() -> shadowOf(web).peekNextStartedActivity() != null);
		// The order is stored under the first argument given to doPay.
		Map<String, Object> order = server.commands.area(AppCommands.class).orders.get("T100");
		assertEquals("u1001", order.get("userId"));
		assertEquals("unpaid", order.get("state"));
		// The pay entry activity finishes at once, and the unpaid answer shows up as a failure
		// toast.
		assertTrue(next(web, WXPayEntryActivity.class).get().isFinishing());
		assertEquals("支付失败", toast());
		// Pausing and resuming the page after the failed payment is what makes it finish.
		controller.pause().resume();
		assertTrue(web.isFinishing());
	}

	@Test
	public void aPhotoPickedForThePageIsUploadedAndHandedToIt() throws Exception {
		WebActivity web = payPage().get();
		// Calling showToast with an empty string is what starts the photo picker here, as the next
		// assertion shows.
		android(web).showToast("");
		IntentForResult pick = shadowOf(web).getNextStartedActivityForResult();
		assertEquals(DevicePhotoActivity.class.getName(), pick.intent.getComponent().getClassName());
		File photo = new File(app().getCacheDir(), "receipt.png");
		// Three bytes, matching the size "3" the fake media provider reports.
		Files.write(photo.toPath(), new byte[] { 1, 2, 3 });
		// Any query on the "media" authority returns one row with the photo's path and size, so
		// the activity can locate the file behind the content URI.
		ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
			@Override
			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
				MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA, MediaStore.Images.Media.SIZE });
				cursor.addRow(new Object[] { photo.getAbsolutePath(), "3" });
				return cursor;
			}

			// no other calls are made
			@Override public boolean onCreate() { return true; }
			@Override public String getType(Uri uri) { return null; }
			@Override public Uri insert(Uri uri, ContentValues values) { return null; }
			@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
			@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
		});
		shadowOf(web).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		// Upload completes asynchronously; the page is then handed a javascript:uploadImage call
		// whose argument starts with /upload/.
		waitFor(() -> shadowOf(page(web)).getLastLoadedUrl().startsWith("javascript:uploadImage('/upload/"));
	}

	@Test
	public void anOAuthLinkCarriesTheUsersOpenIdForTheAppOpened() throws Exception {
		login("T1001", "pass1001");
		// Starts WebActivity directly with a page URL and a public id, rather than through the
		// home grid.
		WebActivity web = Robolectric.buildActivity(WebActivity.class,
				new Intent().putExtra("url", "http://app-server.example/fe/apps/score.html").putExtra("publicId", "PUB_2")).setup().get();
		String link = "http://auth.example/connect/oauth2/authorize?appid=PUB_2#wechat_redirect";
		// Feeds the link to the page's WebViewClient as if the page had navigated to it.
		shadowOf(page(web)).getWebViewClient().shouldOverrideUrlLoading(page(web), link);
		// The #wechat_redirect fragment is dropped, and REMARK carries the open id of u1001 for
		// the public id PUB_2.
		assertEquals("http://auth.example/connect/oauth2/authorize?appid=PUB_2&REMARK=" + OpenIdUtil.createOpenId("u1001", "PUB_2"),
				shadowOf(page(web)).getLastLoadedUrl());
	}

	@Test
	public void backGoesBackInThePageElseClosesIt() throws Exception {
		WebActivity web = payPage().get();
		// Two history entries give the page somewhere to go back to.
		shadowOf(page(web)).pushEntryToHistory("http://app-server.example/fe/apps/pay.html");
		shadowOf(page(web)).pushEntryToHistory("http://app-server.example/fe/apps/paid.html");
		// The first back press goes back inside the page and keeps the activity open.
		web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(web.isFinishing());
		assertEquals(1, shadowOf(page(web)).getGoBackInvocations());
		web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(web.isFinishing());
	}
}
