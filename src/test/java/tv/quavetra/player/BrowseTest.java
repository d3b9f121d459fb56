/*
 * Drives the app's browsing screens under Robolectric against the groups, concerts and counts that
 * StandInServer holds. openHome starts LogoActivity, takes the intent it fires, builds
 * HomeActivity from that intent and waits for its data. openConcert taps the first row and builds
 * MainActivity the same way. Most checks read views that the adapters build afresh, and they poll
 * with waitUntil because the server answers asynchronously. MainActivity.mCardList is static and
 * outlives each activity, and one test swaps ApplicationImpl.mHttpClient and the default Locale,
 * restoring both in finally blocks.
 */
package tv.quavetra.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;
import tv.quavetra.player.data.EntireData;
import tv.quavetra.player.view.TypeGalleryView;
import tv.quavetra.player.view.TypeImageView;
import tv.quavetra.player.view.TypeLinkView;
import tv.quavetra.player.view.TypeLiveView;
import tv.quavetra.player.view.TypeReplayView;
import tv.quavetra.player.view.TypeVodView;
import tv.quavetra.player.view.TypeWebView;

/**
 * Browsing against the stand-in server: splash to home, the category drawer, the concert screen
 * and its cards, likes and views, and the live card's play button.
 */
public class BrowseTest extends ServerTestCase {

	@Test
	public void splashOpensHomeWithSeedGroupsAndMenu() throws Exception {
		HomeActivity home = openHome();

		// row asks the adapter for a new view at a position, so rows can be checked without being
		// laid out on screen.
		ListView list = (ListView) home.findViewById(R.id.list_view);
		assertEquals("Nova Tide - Harbor Lights Tour", text(row(list, 0), R.id.title));
		assertEquals("Autumn Strings Live", text(row(list, 1), R.id.title));
		assertEquals("Spring Garden Fan Meeting", text(row(list, 2), R.id.title));
		assertEquals(home.getString(R.string.live), text(row(list, 0), R.id.event_type));
		assertEquals(home.getString(R.string.onair), text(row(list, 2), R.id.event_type));
		// badge: D-day block on the day (concert 11), days left for a future event (13), none once past (12)
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.circle_dday).getVisibility());
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.elapsed_time).getVisibility());
		assertEquals(View.GONE, row(list, 1).findViewById(R.id.circle_dday).getVisibility());
		assertEquals("03", text(row(list, 1), R.id.elapsed_time));
		assertEquals(View.GONE, row(list, 2).findViewById(R.id.pink_circle).getVisibility());

		ListView menu = (ListView) home.findViewById(R.id.menu_list);
		// The drawer test selects menu row 1 by position, so that row's title is not checked here.
		assertEquals(3, menu.getAdapter().getCount());
		assertEquals("Concerts", text(row(menu, 0), R.id.title));
		assertEquals("Behind the scenes", text(row(menu, 2), R.id.title));
	}

	@Test
	public void drawerCategoryFiltersGroupsAndHomeShowsAll() throws Exception {
		HomeActivity home = openHome();
		ListView list = (ListView) home.findViewById(R.id.list_view);
		// The click only starts the drawer sliding open.
		home.findViewById(R.id.btn_menu).performClick();
		DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.drawer_layout);
		// Robolectric draws nothing, so the drawer's slide advances only when computeScroll is called
		waitUntil(() -> {
			drawer.computeScroll();
			return drawer.isDrawerOpen(GravityCompat.START);
		});

		ListView menu = (ListView) home.findViewById(R.id.menu_list);
		// Selecting the second category reloads the groups from the server, so the filtered result
		// is awaited rather than asserted at once.
		menu.performItemClick(row(menu, 1), 1, 0);
		waitUntil(() -> home.mDataList.size() == 1);
		assertEquals("Spring Garden Fan Meeting", text(row(list, 0), R.id.title));

		// The home button drops the category filter, bringing back all three seeded groups.
		home.findViewById(R.id.home).performClick();
		waitUntil(() -> home.mDataList.size() == 3);
	}

	@Test
	public void homeAppendsTheNextPageAtTheEndOfTheList() throws Exception {
		// 53 more groups (GROUP_IDX 100 to 152) make a full first page of 50 and a second of 6
		for (int i = 100; i < 152; i++) {
			// The loop adds 52 groups (100 to 151) to concert 12, each with a 1280x720 display
			// size. The bare group 152 below makes 53, and the three seeded groups bring the total
			// to 56.
			Map<String, Object> group = new HashMap<String, Object>();
			group.put("GROUP_IDX", String.valueOf(i));
			group.put("CONCERT_IDX", "12");
			group.put("SUB_TITLE", "Extra " + i);
			group.put("DISPLAY_WIDTH", "1280");
			group.put("DISPLAY_HEIGHT", "720");
			StandInServer.addGroup(group);
		}
		// the newest has neither a width nor an elapsed time: no badge, an empty image
		Map<String, Object> bare = new HashMap<String, Object>();
		bare.put("GROUP_IDX", "152");
		bare.put("CONCERT_IDX", "12");
		bare.put("SUB_TITLE", "No size");
		bare.put("ELAPSED_TIME", "");
		StandInServer.addGroup(bare);

		HomeActivity home = openHome();
		ListView list = (ListView) home.findViewById(R.id.list_view);
		// Groups come newest first, so GROUP_IDX 152 heads the first page of 50.
		assertEquals(50, home.mDataList.size());
		assertEquals("No size", text(row(list, 0), R.id.title));
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.pink_circle).getVisibility());

		// Selecting row 49, the last one loaded, reaches the end of the list, which asks for the
		// next page.
		list.setSelection(49);
		waitUntil(() -> home.mDataList.size() == 56);
		// Row 0 keeps its group and the concert-11 group sits after the 53 added ones at position
		// 53, so the 6 new rows were appended, not swapped in.
		assertEquals("No size", text(row(list, 0), R.id.title));
		assertEquals("Nova Tide - Harbor Lights Tour", text(row(list, 53), R.id.title));
	}

	@Test
	public void groupRowOpensConcertWithEveryCardType() throws Exception {
		MainActivity main = openConcert(openHome());

		// Card 0 is the title card, built from the concert's own fields and its view and like
		// counts.
		View title = card(main, 0);
		assertEquals("Harbor Lights Tour", text(title, R.id.main_title1));
		assertEquals("Nova Tide", text(title, R.id.main_title2));
		assertEquals("Live from the harbour stage.", text(title, R.id.main_content));
		assertEquals("1520", text(title, R.id.btn_view));
		assertEquals("310", text(title, R.id.btn_like));

		// the three gallery entries make one card: title + 9 cards
		assertEquals(10, MainActivity.mCardList.size());
		// These are the expected classes of cards 1 to 9, in the order the server lists them. Card
		// 6 (index 5) is the on-air live card used in the later tests.
		Class<?>[] types = {TypeVodView.class, TypeGalleryView.class, TypeImageView.class, TypeLiveView.class,
				TypeLiveView.class, TypeLiveView.class, TypeReplayView.class, TypeLinkView.class, TypeWebView.class};
		for (int i = 0; i < types.length; i++) {
			assertEquals(types[i], card(main, i + 1).getClass());
		}
		assertEquals("Rehearsal cut", text(card(main, 1), R.id.title));
		assertEquals("Tuning up before the show.", text(card(main, 2), R.id.content));
		assertEquals("Tour goods", text(card(main, 8), R.id.type_b_title));
		assertEquals(View.VISIBLE, main.findViewById(R.id.btn_fab).getVisibility());
	}

	@Test
	public void galleryViewAndLikeRaiseCountsOnScreenAndServer() throws Exception {
		// Logging in before the concert opens means the gallery's view and the like below are made
		// with a session.
		logIn(EMAIL, PASSWORD);
		MainActivity main = openConcert(openHome());

		// scroll the gallery card (list position 3, after the spacer) into view so its pager fills
		ListView list = (ListView) main.findViewById(R.id.list_view);
		list.setSelection(3);
		// getChildAt takes an index among the visible children, so list position 3 is shifted by
		// the first visible position.
		waitUntil(() -> list.getChildAt(3 - list.getFirstVisiblePosition()) instanceof TypeGalleryView);
		View gallery = list.getChildAt(3 - list.getFirstVisiblePosition());
		ViewPager pager = (ViewPager) gallery.findViewById(R.id.type_c_pager);
		// pages are added at index 0, so the first page instantiated (page 0) is the last child
		pager.getChildAt(pager.getChildCount() - 1).findViewById(R.id.special_photo_View).performClick();

		// Opening a photo starts GalleryActivity with the photo's CONTENT_IDX and also raises the
		// card's view count.
		Intent started = nextStarted();
		assertEquals("1103", started.getStringExtra("CONTENT_IDX"));
		waitUntil(() -> "96".equals(text(gallery, R.id.btn_view)));

		// Building the gallery from the captured intent gives it the same extras that the concert
		// screen sent.
		GalleryActivity photos = Robolectric.buildActivity(GalleryActivity.class, started).setup().get();
		assertEquals("40", text(photos.getWindow().getDecorView(), R.id.btn_like));
		photos.findViewById(R.id.like_action).performClick();
		waitUntil(() -> "41".equals(text(photos.getWindow().getDecorView(), R.id.btn_like)));

		// a reload rebuilds the cards from the server's counts
		Object before = MainActivity.mCardList.get(2);
		main.onRefresh();
		waitUntil(() -> MainActivity.mCardList.size() == 10 && MainActivity.mCardList.get(2) != before);
		assertEquals("41", text(card(main, 2), R.id.btn_like));
		assertEquals("96", text(card(main, 2), R.id.btn_view));

		// a card that is not a photo gives the gallery nothing to show: it closes
		Intent notPhotos = new Intent(started).putExtra("CONTENT_IDX_FIRST", MainActivity.mCardList.get(1).getContentIdx());
		assertTrue(Robolectric.buildActivity(GalleryActivity.class, notPhotos).setup().get().isFinishing());
	}

	@Test
	public void concertAnswerAfterLeavingOrWithoutColourBreaksNothing() throws Exception {
		// The concert request is answered only after the activity is destroyed. The static card
		// list and mEntireData must stay empty and null.
		answered(() -> Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("CONCERT_IDX", "11")).create().destroy());
		assertTrue(MainActivity.mCardList.isEmpty());
		assertNull(MainActivity.mEntireData);

		// a concert without a member colour still gives its cards
		Map<String, Object> concert = new HashMap<String, Object>();
		concert.put("CONCERT_IDX", "11");
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("CONCERT", concert);
		// The map carries nothing but CONCERT_IDX, so parsing must cope with every other field
		// being absent.
		EntireData parsed = new EntireData();
		parsed.parse(data);
		assertEquals("11", parsed.getConcertIdx());
	}

	@Test
	public void livePlayButtonFollowsServerState() throws Exception {
		MainActivity main = openConcert(openHome());
		// Cards 4, 5 and 6 are the three live cards, named after the state the server gives each.
		View soon = card(main, 4), onAir = card(main, 5), ended = card(main, 6);

		// logged out: a message and no request
		List<String> posted = new ArrayList<String>();
		AsyncHttpClient realClient = ApplicationImpl.mHttpClient;
		// The replacement client only records each posted URL and returns no handle. Any request
		// the logged-out press made would show up in posted.
		ApplicationImpl.mHttpClient = new AsyncHttpClient() {
			@Override
			public RequestHandle post(String url, RequestParams params, ResponseHandlerInterface handler) {
				posted.add(url);
				return null;
			}
		};
		try {
			onAir.findViewById(R.id.type_b_play).performClick();
		} finally {
			// The real client is put back even if the click throws, because every later request
			// goes through this shared field.
			ApplicationImpl.mHttpClient = realClient;
		}
		assertEquals(main.getString(R.string.msg_need_login), ShadowToast.getTextOfLatestToast());
		assertTrue(posted.isEmpty());

		logIn(EMAIL, PASSWORD);
		// The server reports this card as not yet started, so the press only shows a toast.
		soon.findViewById(R.id.type_b_play).performClick();
		waitUntil(() -> main.getString(R.string.live_coming_soon).equals(ShadowToast.getTextOfLatestToast()));

		onAir.findViewById(R.id.type_b_play).performClick();
		// Only the on-air card starts an activity, LiveActivity, with the stream address as the
		// URL extra.
		Intent live = nextStarted();
		assertEquals(LiveActivity.class.getName(), live.getComponent().getClassName());
		assertEquals("https://api.media-host.example/files/harbor-night1.m3u8", live.getStringExtra("URL"));
		// opening the live card counts a view
		waitUntil(() -> "2046".equals(text(onAir, R.id.btn_view)));

		ended.findViewById(R.id.type_b_play).performClick();
		waitUntil(() -> main.getString(R.string.live_finished).equals(ShadowToast.getTextOfLatestToast()));

		Locale locale = Locale.getDefault();
		// With a Japanese default locale, the same on-air card is refused with live_ban_country.
		// The original locale is restored in finally, so later tests keep it.
		Locale.setDefault(Locale.JAPANESE);
		try {
			onAir.findViewById(R.id.type_b_play).performClick();
			waitUntil(() -> main.getString(R.string.live_ban_country).equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			Locale.setDefault(locale);
		}
		// The only intent started here was already taken by nextStarted, so the presses that were
		// refused started nothing.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	/** Starts the launcher activity and opens the screen it hands on to, once its list is loaded. */
	private static HomeActivity openHome() throws Exception {
		// The controller is not kept, since only the intent that LogoActivity starts is needed.
		Robolectric.buildActivity(LogoActivity.class).setup();
		Intent next = nextStarted();
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
		ListView list = (ListView) home.findViewById(R.id.list_view);
		waitUntil(() -> !home.mDataList.isEmpty());
		return home;
	}

	/** Taps the first group row (concert 11) and opens the concert screen it starts. */
	private static MainActivity openConcert(HomeActivity home) throws Exception {
		ListView list = (ListView) home.findViewById(R.id.list_view);
		// Position 0 is the concert-11 group, as the expected CONCERT_IDX below confirms.
		list.performItemClick(row(list, 0), 0, 0);
		Intent next = nextStarted();
		assertEquals("11", next.getStringExtra("CONCERT_IDX"));
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		// mCardList is static and shared by every MainActivity, so this waits on the class field,
		// not on the instance.
		waitUntil(() -> MainActivity.mCardList.size() > 0);
		return main;
	}

	private static Intent nextStarted() throws InterruptedException {
		// peek waits without removing the intent, and get then removes it, so each call hands back
		// each started intent once.
		waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static View row(ListView list, int position) {
		// With a null convertView the adapter inflates a new view. Clicks on it act on that view,
		// not on the list's on-screen child.
		return list.getAdapter().getView(position, null, list);
	}

	/** The concert screen's card view at a card index (the list has a spacer header first). */
	private static View card(MainActivity main, int index) {
		ListView list = (ListView) main.findViewById(R.id.list_view);
		// Adding 1 skips the spacer header at list position 0.
		return list.getAdapter().getView(index + 1, null, list);
	}

	private static String text(View parent, int id) {
		// The id must belong to a TextView inside parent. Otherwise the cast or findViewById's
		// null result makes the call throw.
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
