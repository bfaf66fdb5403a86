/*
 * Holds trailer metadata (name, movie id, main genre id, start and upload dates, an image string)
 * and three video URLs, one for each quality. getUrl chooses among the three on every call, using
 * CommonUtils.decideTrailerQuality, so the same Trailer can return different URLs as that decision
 * changes. Each URL is set separately and stays null until its setter runs.
 */
package at.dratatia.android.model;

import at.dratatia.android.Util.CommonUtils;

import java.util.Calendar;

public class Trailer {
    private static final String TAG = Trailer.class.getSimpleName();


    private String apaUrlLarge;
    private String apaUrlMedium;
    private String apaUrlSmall;

    private String image;

    private long mainGenreId;
    private long movieId;

    private Calendar startDate;
    private String name;
    private Calendar uploadDate;

    public Trailer() {
    }

    public void setApaUrlSmall(String urlSmall) {
        this.apaUrlSmall = urlSmall;
    }

    public void setApaUrlMedium(String urlMedium) {
        this.apaUrlMedium = urlMedium;
    }

    public void setApaUrlLarge(String urlLarge) {
        this.apaUrlLarge = urlLarge;
    }


    public void setImage(String image) {
        this.image = image;
    }


    /**
     * Returns whichever URL matches the quality, even if it is null; there is no fallback to
     * another size.
     */
    public String getUrl() {
        String apaUrl;
        CommonUtils.QUALITY videoQuality = CommonUtils.decideTrailerQuality();
        if (videoQuality.equals(CommonUtils.QUALITY.SMALL)) {
            apaUrl = apaUrlSmall;
        } else if (videoQuality.equals(CommonUtils.QUALITY.MEDIUM)) {
            apaUrl = apaUrlMedium;
        } else {
            // Any quality other than SMALL or MEDIUM falls through to the large URL.
            apaUrl = apaUrlLarge;
        }
        return apaUrl;
    }


    public Calendar getUploadDate() {
        return uploadDate;
    }

    public void setUploadDate(Calendar uploadDate) {
        this.uploadDate = uploadDate;
    }

    public long getMovieId() {
        return movieId;
    }

    public void setMovieId(long movieId) {
        this.movieId = movieId;
    }

    public Calendar getStartDate() {
        return startDate;
    }

    public void setStartDate(Calendar startDate) {
        this.startDate = startDate;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getMainGenreId() {
        return mainGenreId;
    }

    public void setMainGenreId(long mainGenreId) {
        this.mainGenreId = mainGenreId;
    }



}
