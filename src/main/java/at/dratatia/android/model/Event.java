package at.dratatia.android.model;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * One event. Cinemas and programs are sets, so a center or program named by several center infos
 * is kept once. aboIds stays null unless the event lists abo ids.
 */
public class Event {
    private long eventId;
    private Calendar startDate;
    private Calendar endDate;
    private Calendar showStart;
    private Calendar showEnd;
    private String title;
    private String shortDescription;
    private String longDescription;
    private String picture;
    private String poster;
    private boolean isAbo;
    /**
     * Abo ids per center id.
     */
    private HashMap<Long, List<String>> aboIds;
    private HashSet<Cinema> cinemas;
    private HashSet<Program> programs;
    private List<CenterInfo> centerInfos;

    public Event() {
        // Created empty and never replaced. Filled through the getters by EventParser.
        cinemas = new HashSet<>();
        programs = new HashSet<>();
        centerInfos = new ArrayList<>();
    }

    public long getEventId() {
        return eventId;
    }

    public void setEventId(long eventId) {
        this.eventId = eventId;
    }

    public Calendar getStartDate() {
        return startDate;
    }

    public void setStartDate(Calendar startDate) {
        this.startDate = startDate;
    }

    public Calendar getEndDate() {
        return endDate;
    }

    public void setEndDate(Calendar endDate) {
        this.endDate = endDate;
    }

    public Calendar getShowStart() {
        return showStart;
    }

    public void setShowStart(Calendar showStart) {
        this.showStart = showStart;
    }

    public Calendar getShowEnd() {
        return showEnd;
    }

    public void setShowEnd(Calendar showEnd) {
        this.showEnd = showEnd;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public void setShortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
    }

    public String getLongDescription() {
        return longDescription;
    }

    public void setLongDescription(String longDescription) {
        this.longDescription = longDescription;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public String getPoster() {
        return poster;
    }

    public void setPoster(String poster) {
        this.poster = poster;
    }

    public boolean isAbo() {
        return isAbo;
    }

    public void setIsAbo(boolean isAbo) {
        this.isAbo = isAbo;
    }

    public HashMap<Long, List<String>> getAboIds() {
        return aboIds;
    }

    public void setAboIds(HashMap<Long, List<String>> aboIds) {
        this.aboIds = aboIds;
    }

    public HashSet<Cinema> getCinemas() {
        return cinemas;
    }

    public HashSet<Program> getPrograms() {
        return programs;
    }

    public List<CenterInfo> getCenterInfos() {
        return centerInfos;
    }
}
