/*
 * Mutable holder for a movie id, a center id, a program id and a long date, all of which start at
 * 0. The date can be set but has no getter in this class.
 */
package at.dratatia.android.model;

public class CenterInfo {
    private long movieId;
    private long centerId;
    private long programId;
    private long date;

    public CenterInfo() {
    }

    public long getMovieId() {
        return movieId;
    }

    public void setMovieId(long movieId) {
        this.movieId = movieId;
    }

    public long getCenterId() {
        return centerId;
    }

    public void setCenterId(long centerId) {
        this.centerId = centerId;
    }

    public long getProgramId() {
        return programId;
    }

    public void setProgramId(long programId) {
        this.programId = programId;
    }

    public void setDate(long date) {
        this.date = date;
    }
}
