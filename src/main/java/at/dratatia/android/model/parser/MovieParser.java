/*
 * Turns a JSON response holding a "movieList" array into a map of Movie objects keyed by main id,
 * and looks up genre and FSK names in the maps given to the constructor. parseJSON walks the array
 * and hands each element to parseMovie. parseMovie copies every field that is present and builds
 * one Trailer per "trailerList" entry, reusing values already set on the movie. A JSONException
 * inside one movie drops only that movie. An error on the outer object returns the movies
 * collected before it. Fields missing from the JSON keep whatever value Movie starts with.
 */
package at.dratatia.android.model.parser;

import android.util.Log;

import at.dratatia.android.Util.CommonUtils;
import at.dratatia.android.model.Movie;
import at.dratatia.android.model.Trailer;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MovieParser {
    private static final String TAG = MovieParser.class.getSimpleName();

    /**
     * Genre id to genre name lookup used for "mainGenre". The constructor stores the caller's map
     * itself, so later changes to that map are seen by this parser.
     */
    private final HashMap<Long, String> genreList;
    /**
     * FSK id to name lookup used for "countryFsk", stored by reference like genreList.
     */
    private final HashMap<Long, String> fskList;

    public MovieParser(HashMap<Long, String> genreList, HashMap<Long, String> fskList) {
        this.genreList = genreList;
        this.fskList = fskList;
    }

    /**
     * Never returns null. Malformed JSON or a missing "movieList" key gives an empty map.
     */
    public HashMap<Long, Movie> parseJSON(String json) {
        HashMap<Long, Movie> movies = new HashMap<>();

        try {
            JSONObject obj = new JSONObject(json);

            if (obj != null && obj.has("movieList")) {
                JSONArray movieListJSON = obj.getJSONArray("movieList");
                for (int i = 0; i < movieListJSON.length(); i++) {
                    // Logs each raw element before parsing it. This getJSONObject call sits
                    // outside the inner try, so an element that is not an object ends the whole
                    // loop through the outer catch, and the movies parsed so far are returned.
                    Log.i(TAG, movieListJSON.getJSONObject(i).toString());
                    try {
                        Movie movie = parseMovie(movieListJSON.getJSONObject(i));
                        // Keyed by main id, so a later entry with the same id replaces an earlier
                        // one.
                        movies.put(movie.getMainId(), movie);
                    } catch (JSONException e) {
                        Log.e(TAG, "movie parser error: ", e);
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "movie parser error: ", e);
        } catch (NullPointerException e) {
            Log.e(TAG, "movieList null");
        }

        return movies;
    }

    /**
     * Every key is optional. A key that is present but holds the wrong type throws JSONException,
     * which abandons this movie in parseJSON.
     */
    private Movie parseMovie(JSONObject movieJSON) throws JSONException {
        Movie movie = new Movie();

        if (movieJSON.has("mainId")) {
            movie.setMainId(movieJSON.getInt("mainId"));
        }

        if (movieJSON.has("title")) {
            movie.setTitle(movieJSON.getString("title"));
        }

        if (movieJSON.has("originalTitle")) {
            movie.setOriginalTitle(movieJSON.getString("originalTitle"));
        }

        if (movieJSON.has("startDate")) {
            Calendar startDate = Calendar.getInstance();
            // startDate is read as milliseconds since the epoch and placed in a Calendar in the
            // device's default time zone. For example, 0 becomes midnight on 1 January 1970 UTC,
            // shown in local time.
            startDate.setTime(new Date(movieJSON.getLong("startDate")));
            movie.setStartDate(startDate);
        }

        if (movieJSON.has("genreIds")) {
        }

        if (movieJSON.has("mainGenre")) {
            // The id is stored first and then used as the lookup key, so an id missing from
            // genreList leaves the genre name null.
            movie.setMainGenreId(movieJSON.getLong("mainGenre"));
            movie.setMainGenre(genreList.get(movie.getMainGenreId()));
        }

        if (movieJSON.has("countryFsk")) {
            movie.setCountryFSKId(movieJSON.getLong("countryFsk"));
            // As with the genre, an FSK id missing from fskList yields a null name.
            movie.setCountryFSK(fskList.get(movie.getCountryFSKId()));
        }

        if (movieJSON.has("stateFsks")) {
            JSONArray stateFsks = movieJSON.getJSONArray("stateFsks");
            for (int i = 0;  i < stateFsks.length(); i++) {
                JSONObject stateFsk = stateFsks.getJSONObject(i);
                if (stateFsk.has("stateId") && stateFsk.has("fskId")) {
                    // Maps state id to FSK id. Entries lacking either key are skipped silently
                    // instead of failing the movie.
                    movie.getStateFsks().put(stateFsk.getString("stateId"), stateFsk.getLong("fskId"));
                }
            }
        }

        if (movieJSON.has("technologies")) {
            JSONArray technologiesJSON = movieJSON.getJSONArray("technologies");
            for (int i = 0; i < technologiesJSON.length(); i++) {
                // Technology ids are appended in array order. A non-numeric entry throws and drops
                // the movie.
                long technologyId  = technologiesJSON.getLong(i);
                movie.getTechnologies().add(technologyId);
            }
        }

        if (movieJSON.has("longDescription")) {
            movie.setLongDescription(movieJSON.getString("longDescription"));
        }

        if (movieJSON.has("shortDescription")) {
            movie.setShortDescription(movieJSON.getString("shortDescription"));
        }

        if (movieJSON.has("imageSmall")) {
            // Image paths go through CommonUtils.buildUrl before they are stored.
            movie.setImageSmall(CommonUtils.buildUrl(movieJSON.getString("imageSmall")));
        }

        if (movieJSON.has("imageLarge")) {
            movie.setImageLarge(CommonUtils.buildUrl(movieJSON.getString("imageLarge")));
        }

        // Unlike imageSmall and imageLarge, the landscape pictures are skipped when the string is
        // empty, so no URL is built from an empty path.
        if (movieJSON.has("landscapePicture") && !movieJSON.getString("landscapePicture").isEmpty()) {
            movie.setImageLandscape(CommonUtils.buildUrl(movieJSON.getString("landscapePicture")));
        }

        if (movieJSON.has("bigLandscapePicture") && !movieJSON.getString("bigLandscapePicture").isEmpty()) {
            movie.setImageLandscapeBig(CommonUtils.buildUrl(movieJSON.getString("bigLandscapePicture")));
        }

        if (movieJSON.has("rating")) {
            // Read as a double and narrowed to float, so some precision can be lost.
            movie.setRating((float)movieJSON.getDouble("rating"));
        }

        if (movieJSON.has("director")) {
            movie.setDirector(movieJSON.getString("director"));
        }

        if (movieJSON.has("actors")) {
            movie.setActors(movieJSON.getString("actors"));
        }

        // An empty productionYear is ignored, leaving Movie's default.
        if (movieJSON.has("productionYear") && !movieJSON.getString("productionYear").isEmpty()) {
            movie.setProductionYear(movieJSON.getString("productionYear"));
        }

        if (movieJSON.has("productionCountry")) {
            movie.setProductionCountry(movieJSON.getString("productionCountry"));
        }

        if (movieJSON.has("movieLength")) {
            movie.setLength(movieJSON.getInt("movieLength"));
        }

        if (movieJSON.has("apaId")) {
            // The "apaId" value is stored as the movie's guid.
            movie.setGuid(movieJSON.getString("apaId"));
        }

        // This block must stay after title, mainGenre, mainId and startDate are parsed, because
        // each trailer copies those values from the movie. Moving it earlier would give the
        // trailers Movie's default values.
        if (movieJSON.has("trailerList")) {
            JSONArray trailerListJSON = movieJSON.getJSONArray("trailerList");
            for (int i = 0; i < trailerListJSON.length(); i++) {
                Trailer trailer = new Trailer();

                JSONObject trailerJSON = trailerListJSON.getJSONObject(i);

                trailer.setName(movie.getTitle());
                trailer.setMainGenreId(movie.getMainGenreId());
                trailer.setMovieId(movie.getMainId());

                if (trailerJSON.has("apaImage")) {
                    trailer.setImage(CommonUtils.buildUrl(trailerJSON.getString("apaImage")));
                }

                if (trailerJSON.has("apaUrlSmall")) {
                    trailer.setApaUrlSmall(CommonUtils.buildUrl(trailerJSON.getString("apaUrlSmall")));
                }

                if (trailerJSON.has("apaUrlMedium")) {
                    trailer.setApaUrlMedium(CommonUtils.buildUrl(trailerJSON.getString("apaUrlMedium")));
                }

                if (trailerJSON.has("apaUrlLarge")) {
                    trailer.setApaUrlLarge(CommonUtils.buildUrl(trailerJSON.getString("apaUrlLarge")));
                }

                if (trailerJSON.has("uploadDate")) {
                    Calendar uploadDate = Calendar.getInstance();
                    uploadDate.setTime(new Date(trailerJSON.getLong("uploadDate")));
                    trailer.setUploadDate(uploadDate);
                }

                // The trailer gets the movie's start date, or whatever Movie returns when
                // "startDate" was absent.
                trailer.setStartDate(movie.getStartDate());

                movie.getTrailers().add(trailer);
            }
        }

        return movie;
    }
}
