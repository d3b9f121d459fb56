package tv.quavetra.player.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Content card record with every value kept as a String; child cards nest in data.
 */
public class CardData {
    /**
     * Starts empty, but the constructor or setData can make it null; addData recreates it.
     */
    private List<CardData> data = new ArrayList<CardData>();
    private List<Map> subtitleList = new ArrayList<Map>();

    private String concertColor;
    private String contentIdx, concertIdx, language, familyIdx, entryIdx;
    private String contentType, openType;
    private String title, subTitle, content;
    private String contentUrl, thumbUrl;
    private String displayWidth, displayHeight;
    private String filesize, outputSeq, subSeq;
    private String insertDate, updateDate;
    private String likeCount;
    private String viewCount;
    private String startDate;
    private String endDate;
    private String elapsedTime;
    private String elapsedTimeEnd;

    public CardData() {

    }

    /**
     * Counts, dates, concertColor and subtitleList are not set here. Width and height are assigned
     * directly, so null or "" are kept rather than turned into "0" as their setters do.
     */
    public CardData(String contentIdx, String concertIdx, String language, String familyIdx, String entryIdx
            , String contentType, String openType, String title, String subTitle, String content, String contentUrl
            , String thumbUrl, String displayWidth, String displayHeight, String filesize, String providerState
            , String outputSeq, String subSeq, String insertDate, String updateDate, List<CardData> data) {
        this.contentIdx = contentIdx;
        this.concertIdx = concertIdx;
        this.language = language;
        this.familyIdx = familyIdx;
        this.entryIdx = entryIdx;
        this.contentType = contentType;
        this.openType = openType;
        this.title = title;
        this.subTitle = subTitle;
        this.content = content;
        this.contentUrl = contentUrl;
        this.thumbUrl = thumbUrl;
        this.displayWidth = displayWidth;
        this.displayHeight = displayHeight;
        this.filesize = filesize;
        this.outputSeq = outputSeq;
        this.subSeq = subSeq;
        this.insertDate = insertDate;
        this.updateDate = updateDate;
        // Stores the caller's list itself, so later changes to that list show here.
        this.data = data;
    }
    /**
     * @return the contentIdx
     */
    public String getContentIdx() {
        return contentIdx;
    }
    /**
     * @param contentIdx the contentIdx to set
     */
    public void setContentIdx(String contentIdx) {
        this.contentIdx = contentIdx;
    }
    /**
     * @return the concertIdx
     */
    public String getConcertIdx() {
        return concertIdx;
    }
    /**
     * @param concertIdx the concertIdx to set
     */
    public void setConcertIdx(String concertIdx) {
        this.concertIdx = concertIdx;
    }
    /**
     * @return the language
     */
    public String getLanguage() {
        return language;
    }
    /**
     * @param language the language to set
     */
    public void setLanguage(String language) {
        this.language = language;
    }
    /**
     * @return the familyIdx
     */
    public String getFamilyIdx() {
        return familyIdx;
    }
    /**
     * @param familyIdx the familyIdx to set
     */
    public void setFamilyIdx(String familyIdx) {
        this.familyIdx = familyIdx;
    }
    /**
     * @return the entryIdx
     */
    public String getEntryIdx() {
        return entryIdx;
    }
    /**
     * @param entryIdx the entryIdx to set
     */
    public void setEntryIdx(String entryIdx) {
        this.entryIdx = entryIdx;
    }
    /**
     * @return the contentType
     */
    public String getContentType() {
        return contentType;
    }
    /**
     * @param contentType the contentType to set
     */
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }
    /**
     * @return the openType
     */
    public String getOpenType() {
        return openType;
    }
    /**
     * @param openType the openType to set
     */
    public void setOpenType(String openType) {
        this.openType = openType;
    }
    /**
     * @return the title
     */
    public String getTitle() {
        return title;
    }
    /**
     * @param title the title to set
     */
    public void setTitle(String title) {
        this.title = title;
    }
    /**
     * @return the subTitle
     */
    public String getSubTitle() {
        return subTitle;
    }
    /**
     * @param subTitle the subTitle to set
     */
    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }
    /**
     * @return the content
     */
    public String getContent() {
        // Null is replaced with "" and kept, so this never returns null.
        if (content == null) {
            content = "";
        }
        return content;
    }
    /**
     * @param content the content to set
     */
    public void setContent(String content) {
        this.content = content;
    }
    /**
     * @return the contentUrl
     */
    public String getContentUrl() {
        return contentUrl;
    }
    /**
     * @param contentUrl the contentUrl to set
     */
    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }
    /**
     * @return the thumbUrl
     */
    public String getThumbUrl() {
        return thumbUrl;
    }
    /**
     * @param thumbUrl the thumbUrl to set
     */
    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }
    /**
     * @return the displayWidth
     */
    public String getDisplayWidth() {
        return displayWidth;
    }
    /**
     * @param displayWidth the displayWidth to set
     */
    public void setDisplayWidth(String displayWidth) {
        // Null or "" become "0"; a blank " " is kept as given.
        this.displayWidth = (displayWidth==null || displayWidth.isEmpty()?"0":displayWidth);
    }
    /**
     * @return the displayHeight
     */
    public String getDisplayHeight() {
        return displayHeight;
    }
    /**
     * @param displayHeight the displayHeight to set
     */
    public void setDisplayHeight(String displayHeight) {
        // Same null-or-empty to "0" rule as the width.
        this.displayHeight = (displayHeight==null || displayHeight.isEmpty()?"0":displayHeight);
    }
    /**
     * @return the filesize
     */
    public String getFilesize() {
        return filesize;
    }
    /**
     * @param filesize the filesize to set
     */
    public void setFilesize(String filesize) {
        this.filesize = filesize;
    }
    /**
     * @return the outputSeq
     */
    public String getOutputSeq() {
        return outputSeq;
    }
    /**
     * @param outputSeq the outputSeq to set
     */
    public void setOutputSeq(String outputSeq) {
        this.outputSeq = outputSeq;
    }
    /**
     * @return the subSeq
     */
    public String getSubSeq() {
        return subSeq;
    }
    /**
     * @param subSeq the subSeq to set
     */
    public void setSubSeq(String subSeq) {
        this.subSeq = subSeq;
    }
    /**
     * @return the insertDate
     */
    public String getInsertDate() {
        return insertDate;
    }
    /**
     * @param insertDate the insertDate to set
     */
    public void setInsertDate(String insertDate) {
        this.insertDate = insertDate;
    }
    /**
     * @return the updateDate
     */
    public String getUpdateDate() {
        return updateDate;
    }
    /**
     * @param updateDate the updateDate to set
     */
    public void setUpdateDate(String updateDate) {
        this.updateDate = updateDate;
    }

    /**
     * @return the data
     */
    public List<CardData> getData() {
        // Returns the live list, not a copy; it may be null after setData(null) or the
        // constructor.
        return data;
    }

    /**
     * @param data
     *            the data to set
     */
    public void setData(List<CardData> data) {
        // Null is allowed; addData creates a fresh list on its next use.
        this.data = data;
    }

    /**
     * Works after setData(null) too; a null card is added as given.
     */
    public void addData(CardData data) {
        if (this.data == null) {
            this.data = new ArrayList<CardData>();
        }
        this.data.add(data);
    }

    public String getConcertColor() {
        return concertColor;
    }

    public void setConcertColor(String concertColor) {
        this.concertColor = concertColor;
    }

    public String getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(String likeCount) {
        // Null or "" become "0"; before any call, the getter returns null.
        this.likeCount = (likeCount==null || likeCount.isEmpty()?"0":likeCount);
    }

    public String getViewCount() {
        return viewCount;
    }

    public void setViewCount(String viewCount) {
        // Same rule as likeCount: the value defaults to "0" only once this is called.
        this.viewCount = (viewCount==null || viewCount.isEmpty()?"0":viewCount);
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getElapsedTime() {
        return elapsedTime;
    }

    public void setElapsedTime(String elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    public String getElapsedTimeEnd() {
        return elapsedTimeEnd;
    }

    public void setElapsedTimeEnd(String elapsedTimeEnd) {
        this.elapsedTimeEnd = elapsedTimeEnd;
    }

    public List<Map> getSubtitleList() {
        // Returns the live list, not a copy.
        return subtitleList;
    }

    public void setSubtitleList(List<Map> subtitleList) {
        // Null is accepted and replaces the empty default.
        this.subtitleList = subtitleList;
    }
}
