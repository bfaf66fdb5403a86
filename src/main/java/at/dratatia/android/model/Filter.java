/*
 * Holds the current filter selection (cinema, movie, date, time, technology, genre, trailer
 * filter, version type) alongside sets of the values still possible for each. The constructor
 * creates every possible-value set, and each getter returns that same live set, so callers fill
 * and clear them in place; no setter replaces them. For id fields, 0 (the default of an unset
 * long) means nothing is selected, and the isCinemasSelected and isDateSelected checks rely on
 * that.
 */
package at.dratatia.android.model;

import at.dratatia.android.adapter.filter.TrailerSpinnerAdapter;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Objects;

public class Filter {
    private long cinemaId;
    private long movieId;
    private Calendar date;
    private Calendar time;
    private long technologyId;

    private long genreId;
    private TrailerSpinnerAdapter.TrailerFilter trailerFilter;

    private String versionType;

    /**
     * None of these sets is ever null after construction. Ids are held as Long, while dates, times
     * and version types are held as String.
     */
    private HashSet<Long> possibleCinemas;
    private HashSet<Long> possibleMovies;
    private HashSet<String> possibleDates;
    private HashSet<String> possibleTimes;
    private HashSet<Long> possibleTechnologies;
    private HashSet<String> possibleVersionTypes;

    /**
     * Program does not override equals or hashCode, so this set tells entries apart by object
     * identity, not by program id.
     */
    private HashSet<Program> possiblePrograms;
    private HashSet<Long> possibleGenres;

    public Filter() {
        possibleCinemas = new HashSet<>();
        possibleMovies = new HashSet<>();
        possibleDates = new HashSet<>();
        possibleTimes = new HashSet<>();
        possibleTechnologies = new HashSet<>();
        possibleVersionTypes = new HashSet<>();

        possiblePrograms = new HashSet<>();
        possibleGenres = new HashSet<>();
    }

    public long getCinemaId() {
        return cinemaId;
    }

    public void setCinemaId(long cinemaId) {
        this.cinemaId = cinemaId;
    }

    public long getMovieId() {
        return movieId;
    }

    public void setMovieId(long movieId) {
        this.movieId = movieId;
    }

    public Calendar getDate() {
        return date;
    }

    public void setDate(Calendar date) {
        this.date = date;
    }

    public Calendar getTime() {
        return time;
    }

    public void setTime(Calendar time) {
        this.time = time;
    }

    public long getTechnologyId() {
        return technologyId;
    }

    public void setTechnologyId(long technologyId) {
        this.technologyId = technologyId;
    }

    public HashSet<Long> getPossibleCinemas() {
        return possibleCinemas;
    }

    public HashSet<Long> getPossibleMovies() {
        return possibleMovies;
    }

    public HashSet<String> getPossibleDates() {
        return possibleDates;
    }

    public HashSet<String> getPossibleTimes() {
        return possibleTimes;
    }

    public HashSet<Long> getPossibleTechnologies() {
        return possibleTechnologies;
    }

    @Override
    public int hashCode() {
        // The fields are combined with bitwise AND, so any one field equal to 0 makes the whole
        // hash 0; for example, cinemaId 3 (binary 011) and movieId 5 (binary 101) leave only bit
        // 1. Objects.hashCode(null) is 0, so an unset date or time also gives 0. Genre, trailer
        // filter, version type and the sets do not affect the hash.
        return (int) (cinemaId & movieId & technologyId & Objects.hashCode(date) & Objects.hashCode(time));
    }


    public long getGenreId() {
        return genreId;
    }

    public void setGenreId(long genreId) {
        this.genreId = genreId;
    }

    public TrailerSpinnerAdapter.TrailerFilter getTrailerFilter() {
        return trailerFilter;
    }

    public void setTrailerFilter(TrailerSpinnerAdapter.TrailerFilter trailerFilter) {
        this.trailerFilter = trailerFilter;
    }

    public HashSet<Long> getPossibleGenres() {
        return possibleGenres;
    }

    public HashSet<Program> getPossiblePrograms() {
        return possiblePrograms;
    }


    public boolean isCinemasSelected() {
        // An unset id (0) or a negative id counts as no cinema selected.
        return getCinemaId() > 0;
    }

    public boolean isDateSelected() {
        return getDate() != null;
    }

    public String getVersionType() {
        return versionType;
    }

    public void setVersionType(String versionType) {
        this.versionType = versionType;
    }

    public HashSet<String> getPossibleVersionTypes() {
        return possibleVersionTypes;
    }



}
