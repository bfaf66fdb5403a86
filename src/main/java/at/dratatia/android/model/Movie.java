package at.dratatia.android.model;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * One movie. director, productionYear, productionCountry and guid can be set but are not read
 * back through this class.
 */
public class Movie {
    private long mainId;
    private String title;
    private String originalTitle;
    private Calendar startDate;
    private long mainGenreId;
    private String mainGenre;
    private long countryFSKId;
    private String countryFSK;
    /**
     * FSK id per state id.
     */
    private HashMap<String, Long> stateFsks;
    private List<Long> technologies;
    private String longDescription;
    private String shortDescription;
    private String imageSmall;
    private String imageLarge;
    private String imageLandscape;
    private String imageLandscapeBig;
    private float rating;
    private String director;
    private String actors;
    private String productionYear;
    private String productionCountry;
    private int length;
    private String guid;
    private List<Trailer> trailers;
    /**
     * Programs of the last DataStore.getFilteredMovies run.
     */
    private List<Program> programs;

    public Movie() {
        // Created empty and never replaced. Filled through the getters.
        stateFsks = new HashMap<>();
        technologies = new ArrayList<>();
        trailers = new ArrayList<>();
        programs = new ArrayList<>();
    }

    public long getMainId() {
        return mainId;
    }

    public void setMainId(long mainId) {
        this.mainId = mainId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getOriginalTitle() {
        return originalTitle;
    }

    public void setOriginalTitle(String originalTitle) {
        this.originalTitle = originalTitle;
    }

    public Calendar getStartDate() {
        return startDate;
    }

    public void setStartDate(Calendar startDate) {
        this.startDate = startDate;
    }

    public long getMainGenreId() {
        return mainGenreId;
    }

    public void setMainGenreId(long mainGenreId) {
        this.mainGenreId = mainGenreId;
    }

    public String getMainGenre() {
        return mainGenre;
    }

    public void setMainGenre(String mainGenre) {
        this.mainGenre = mainGenre;
    }

    public long getCountryFSKId() {
        return countryFSKId;
    }

    public void setCountryFSKId(long countryFSKId) {
        this.countryFSKId = countryFSKId;
    }

    public String getCountryFSK() {
        return countryFSK;
    }

    public void setCountryFSK(String countryFSK) {
        this.countryFSK = countryFSK;
    }

    public HashMap<String, Long> getStateFsks() {
        return stateFsks;
    }

    public List<Long> getTechnologies() {
        return technologies;
    }

    public String getLongDescription() {
        return longDescription;
    }

    public void setLongDescription(String longDescription) {
        this.longDescription = longDescription;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public void setShortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
    }

    public String getImageSmall() {
        return imageSmall;
    }

    public void setImageSmall(String imageSmall) {
        this.imageSmall = imageSmall;
    }

    public String getImageLarge() {
        return imageLarge;
    }

    public void setImageLarge(String imageLarge) {
        this.imageLarge = imageLarge;
    }

    public String getImageLandscape() {
        return imageLandscape;
    }

    public void setImageLandscape(String imageLandscape) {
        this.imageLandscape = imageLandscape;
    }

    public String getImageLandscapeBig() {
        return imageLandscapeBig;
    }

    public void setImageLandscapeBig(String imageLandscapeBig) {
        this.imageLandscapeBig = imageLandscapeBig;
    }

    public float getRating() {
        return rating;
    }

    public void setRating(float rating) {
        this.rating = rating;
    }

    public void setDirector(String director) {
        this.director = director;
    }

    public String getActors() {
        return actors;
    }

    public void setActors(String actors) {
        this.actors = actors;
    }

    public void setProductionYear(String productionYear) {
        this.productionYear = productionYear;
    }

    public void setProductionCountry(String productionCountry) {
        this.productionCountry = productionCountry;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public List<Trailer> getTrailers() {
        return trailers;
    }

    public List<Program> getPrograms() {
        return programs;
    }
}
