package at.dratatia.android.listener;

/**
 * Callbacks for taps on a movie or on one of its programs. The program callback also carries the
 * cinema id.
 */
public interface IOnMovieActionListener {
    public boolean onClickMovie(long movieId);

    public boolean onClickProgram(long programId, long cinemaId);
}
