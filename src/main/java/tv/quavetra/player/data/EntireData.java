/*
 * Holds one concert record plus its content and market lists, filled from a decoded response map
 * by parse. parse copies the CONCERT sub-map into scalar fields. It refills each list in place
 * only when that list's key is present, so the list objects returned by the getters stay the same
 * across calls. Several getters replace a null field with an empty or zero string and store it
 * back.
 */
package tv.quavetra.player.data;

import java.util.ArrayList;
import java.util.Map;

public class EntireData {
	
	public static final String CONCERT_IDX = "CONCERT_IDX";
	public static final String MOVIE_URL = "MOVIE_URI";
	public static final String PHOTO_ID = "CONTENT_IDX";
	public static final String MOVIE_TITLE = "MOVIE_TITLE";

	private ArrayList  mContentsList = new ArrayList();
	private ArrayList<Map> mMarketList = new ArrayList<>();

	private String viewCount;
	private String likeCount;
	private String concertIdx;
	private String concertDate;
	private String categoryIdx;
	/**
	 * This default lasts only until parse sees a CONCERT entry, which overwrites it even when the
	 * key is missing.
	 */
	private String subtitleType = "1";	// 자막 타입
	private String concertColor = "#00000000";
	private String shopUrl;


	public EntireData() {
	}

	public void parse(Map map) {
		// All CONCERT fields are assigned together, so a key absent from this map resets its field
		// to null even if it was set before.
		Map conketsMap = (Map) map.get("CONCERT");
		if(conketsMap != null){
			this.categoryIdx = (String) conketsMap.get("CATEGORY_IDX");
			this.concertIdx = (String) conketsMap.get("CONCERT_IDX");
			this.subtitleType = (String) conketsMap.get("SUBTITLE_TYPE");
			this.concertDate = (String) conketsMap.get("CONCERT_TIME");
			this.shopUrl = (String) conketsMap.get("SHOP_URL");
			String memberColor = (String) conketsMap.get("MEMBER_COLOR");
			// Every 0x occurrence becomes #, not just a leading one; for example, 0xFF3366 becomes
			// #FF3366.
			this.concertColor = memberColor == null ? null : memberColor.replace("0x", "#").trim();
			this.viewCount = (String) conketsMap.get("VIEW_COUNT");
			this.likeCount = (String) conketsMap.get("LIKE_COUNT");
		}

		ArrayList contentsList = (ArrayList) map.get("CONTENTS");
		if (contentsList != null) {
			// Clearing first makes a repeated parse replace the contents rather than append, while
			// a missing key keeps the earlier list.
			mContentsList.clear();
			mContentsList.addAll(contentsList);
		}

		ArrayList marketList = (ArrayList) map.get("MARKETS");
		if (marketList != null) {
			mMarketList.clear();
			mMarketList.addAll(marketList);
		}
	}

	public String getConcertIdx() {

		if(concertIdx == null) {
			concertIdx = "";
		}

		return concertIdx;
	}

	public void setConcertIdx(String concertIdx) {

		this.concertIdx = concertIdx;
	}

	public String getConcertDate() {

		if(concertDate == null) {
			concertDate = "";
		}

		return concertDate;
	}

	public String getConcertColor() {

		return concertColor;
	}

	public ArrayList getContentsList() {

		return mContentsList;
	}

	public String getShopUrl() {

		return shopUrl;
	}

	public ArrayList<Map> getMarketList() {

		if(mMarketList == null) {
			mMarketList = new ArrayList<>();
		}

		return mMarketList;
	}

	public String getViewCount() {

		// The "0" is stored back, so it persists until a setter or parse changes the field.
		if(viewCount == null) {
			viewCount = "0";
		}

		return viewCount;
	}

	public void setViewCount(String viewCount) {
		this.viewCount = viewCount;
	}

	public String getLikeCount() {

		if(likeCount == null) {
			likeCount = "0";
		}

		return likeCount;
	}

	public void setLikeCount(String likeCount) {
		this.likeCount = likeCount;
	}

	public String getCategoryIdx() {
		return categoryIdx;
	}
}
