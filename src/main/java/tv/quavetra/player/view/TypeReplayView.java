/*
 * Builds one replay card from view_type_replay. init fills the date, counts, titles and a
 * screen-width thumbnail from the CardData, then styles the play button from the elapsed and end
 * fields. A tap by a logged-in user posts the content index, and the reply's STATE picks either a
 * toast or, when playable, a view hit through httpView plus LiveActivity launched with the URL and
 * title. httpView pushes the returned view count into this card and into the matching entries of
 * MainActivity.mCardList.
 */
package tv.quavetra.player.view;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;

import tv.quavetra.player.ApplicationImpl;
import tv.quavetra.player.LiveActivity;
import tv.quavetra.player.MainActivity;
import tv.quavetra.player.R;
import tv.quavetra.player.common.Utils;
import tv.quavetra.player.data.CardData;

public class TypeReplayView extends LinearLayout {

	private CardData mCardData;
	/**
	 * mView stays a field because the httpView reply rewrites the view count shown here.
	 */
	private TextView mDate, mLike, mView;
	private View mLikeLayout;
	/**
	 * Must be a MainActivity when a play reply arrives, since its application is reached through
	 * that cast.
	 */
	private Context mContext;

	public TypeReplayView(final Context context, CardData data) {
		super(context);

		mContext = context;
		mCardData = data;

		init();
	}

	private void init() {
		final LayoutInflater li = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot true makes v this same view, so every lookup below finds the inflated
		// children.
		final View v = li.inflate(R.layout.view_type_replay, this, true);

		mDate = (TextView) v.findViewById(R.id.event_date);
		mLikeLayout = v.findViewById(R.id.like_layout);
		mLike = (TextView) v.findViewById(R.id.btn_like);
		mView = (TextView) v.findViewById(R.id.btn_view);

		String familyIdx = mCardData.getFamilyIdx();
		String likeCount = mCardData.getLikeCount();
		String viewCount = mCardData.getViewCount();
		String date = mCardData.getStartDate();

		// The converted start date is shown only when non-null; otherwise the layout's own text
		// stays.
		date = Utils.convertCurrentTimeZone(date);
		
		String timeLeft = mCardData.getElapsedTime();
		String endDate = mCardData.getElapsedTimeEnd();

		if (date != null) 
			mDate.setText(date);

		// A null or "0" family index hides the counters. This matches httpView, which never posts
		// for such cards.
		if (familyIdx != null && !"0".equals(familyIdx)) {
			mLike.setText(likeCount);
			mView.setText(viewCount);
		} else {
			mLikeLayout.setVisibility(View.GONE);
		}

		ImageView thumb = (ImageView) v.findViewById(R.id.type_b_thumb);

		TextView titleType = (TextView) v.findViewById(R.id.title_type);
		TextView title = (TextView) v.findViewById(R.id.title);
		TextView content = (TextView) v.findViewById(R.id.type_b_subtitle);

		titleType.setText(mCardData.getSubTitle());
		title.setText(mCardData.getTitle());
		content.setText(mCardData.getContent());

		String photoUrl = mCardData.getThumbUrl();

		String realWidth = mCardData.getDisplayWidth();
		String realHeight = mCardData.getDisplayHeight();

		// A null or empty size becomes "0"; a zero width gives height 0 instead of dividing by zero.
		realWidth = (null != realWidth && !realWidth.isEmpty()) ? realWidth : "0";
		realHeight = (null != realHeight && !realHeight.isEmpty()) ? realHeight : "0";
		int realW = Integer.parseInt(realWidth);
		int realH = Integer.parseInt(realHeight);

		// For example, a 1920x1080 source on a 720-pixel-wide screen gives 720*1080/1920 = 405
		// pixels tall.
		int baseW = mContext.getResources().getDisplayMetrics().widthPixels;
		int baseH = realW > 0 ? (baseW * realH) / realW : 0;

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) thumb
				.getLayoutParams();
		params.width = baseW;
		params.height = baseH;

		final ProgressBar pb = (ProgressBar) v.findViewById(R.id.loadingBar);

		ApplicationImpl.displayImage(photoUrl, thumb, pb);

		TextView playBt = (TextView) v.findViewById(R.id.type_b_play);

		// parseInt needs a numeric elapsed time and throws on null or other text; its sign chooses
		// the button style below.
		int etime = Integer.parseInt(timeLeft);

		playBt.setVisibility(View.VISIBLE);
		// Zero means started: the button gets card_btn_nodday, swapped for card_btn_nodday_grey
		// when the end value is positive.
		if (etime == 0) {
			playBt.setBackgroundResource(R.drawable.card_btn_nodday);

			// 시작 됨
			// end time 확인
			if (endDate != null && !endDate.isEmpty()) {
				int eTime = Integer.parseInt(endDate);
				if (eTime > 0) {
					// 종료됨. PLAY 불가능 표시.
					playBt.setBackgroundResource(R.drawable.card_btn_nodday_grey);
				}
			}
		} else if (etime < 0) {
			// 예정되었거나 끝났음
			if (endDate != null && !endDate.isEmpty()) {
				// For a negative elapsed time, a present end value decides: positive gives the
				// grey button and anything else the normal one. An empty end value keeps the
				// inflated background.
				if (Integer.parseInt(endDate) > 0) {
					// 종료됨. PLAY 불가능 표시
					playBt.setBackgroundResource(R.drawable.card_btn_nodday_grey);
				} else {
					playBt.setBackgroundResource(R.drawable.card_btn_nodday);
				}
			}
		} else {
			// A positive elapsed time is shown as text through Utils.pad, and the background is
			// left as inflated.
			timeLeft = Utils.pad(etime);
			playBt.setText(timeLeft);
		}

		playBt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// No request is sent until a user is logged in; only a toast appears.
				if (ApplicationImpl.mUserData == null) {
					ApplicationImpl.showToast(R.string.msg_need_login);
				} else {
					String contentIdx = mCardData.getContentIdx();
					httpRequestPlayableUrl(contentIdx);
				}
			}
		});
	}

	/**
	 * Posts the content index with the device language and app index. The reply is handled only on
	 * success, and failures show nothing.
	 */
	private void httpRequestPlayableUrl(final String contentIdx) {
		RequestParams params = new RequestParams();
		params.put("content_idx", contentIdx);
		params.put("language", Locale.getDefault().getLanguage());
		params.put("app_idx", ApplicationImpl.APP_IDX);

		ApplicationImpl.mHttpClient.post("https://api.media-host.example/vod/playerRequestPlayableUrl.action", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] response) {
						String strResp = new String(response);
						Gson gson = new Gson();
						// Gson yields an untyped map whose nested objects are maps too, which is
						// why DATA is cast to Map.
						Map rst = gson.fromJson(strResp, HashMap.class);
						if (rst != null) {
							// The server's LOGIN flag refreshes the application's login state
							// before STATE is examined.
							String isLogin = (String) rst.get("LOGIN");
							((ApplicationImpl)((MainActivity) mContext).getApplication()).revalidateLogin(isLogin);

							Map data = (Map) rst.get("DATA");
							String state = (String) data.get("STATE");

							// ===================================
							// STATE 값
							// 0 - 재생 불가능 (예정)
							// 1 - 재생 가능
							// 2 - 재생 종료
							// 3 - Play Not Available By Country
							// ====================================

							if ("0".equals(state)) {
								// Coming Soon
								ApplicationImpl.showToast(R.string.live_coming_soon);
							} else if ("1".equals(state)) { // Playable
								String familyIdx = mCardData.getFamilyIdx();
								if (familyIdx != null && !familyIdx.isEmpty()) {
									// View Update
									httpView(familyIdx);
								}
								// The URL is read from the top level of the reply. LiveActivity
								// receives it as MOVIE_URI together with the title and both
								// indexes.
								String url = (String) rst.get("URL");
								Intent i = new Intent(mContext, LiveActivity.class);
								i.putExtra("MOVIE_URI", url);
								i.putExtra("MOVIE_TITLE", mCardData.getTitle());
								i.putExtra("CONCERT_IDX", mCardData.getConcertIdx());
								i.putExtra("CONTENT_IDX", mCardData.getContentIdx());
								mContext.startActivity(i);
							} else if ("2".equals(state)) { // Expire
								ApplicationImpl.showToast(R.string.live_finished);
							} else if ("3".equals(state)) { // Ban Country
								ApplicationImpl.showToast(R.string.live_ban_country);
							}
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
					}
				});
	}

	/**
	 * Does nothing for a null or "0" family, or without a logged-in user; otherwise posts a view
	 * hit for the family.
	 */
	private void httpView(final String familyIdx) {

		if (familyIdx == null || "0".equals(familyIdx)) {
			return;
		}

		if (ApplicationImpl.mUserData == null) {
			return;
		}

		RequestParams params = new RequestParams();
		params.put("language", Locale.getDefault().getLanguage());
		params.put("app_idx", ApplicationImpl.APP_IDX);
		params.put("family_idx", familyIdx);

		ApplicationImpl.mHttpClient.post("https://api.media-host.example/vod/playerViewContent.action", params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] response) {
						String strResp = new String(response);
						Gson gson = new Gson();
						Map rst = gson.fromJson(strResp, HashMap.class);
						if (rst != null) {
							String code = (String) rst.get("CODE");
							if ("SUCCESS".equals(code)) {
								// The returned count string replaces the visible counter and this
								// card's count. It then replaces the count of every list card with
								// the same family index and of each of its sub-cards.
								String data = (String) rst.get("DATA");
								mView.setText(data);

								mCardData.setViewCount(data);

								// CARD DATA UPDATE
								for (CardData cardData : MainActivity.mCardList) {
									if (familyIdx.equals(cardData.getFamilyIdx())) {
										cardData.setViewCount(data);

										if (cardData.getData() != null) {
											for (CardData subData : cardData.getData()) {
												subData.setViewCount(data);
											}
										}
									}
								}

							}
						}
					}

					// A failed view hit leaves all counts as they were.
					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable e) {

					}
				});
	}
}
