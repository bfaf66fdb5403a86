/*
 * Mutable data holder for one reservation. It holds the reservation, film, program, cinema and vip
 * ids, the movie name, the price, the start time, seat and row text, a plan string, a seat count,
 * the technology, the reductions and an online ticket id. The reductions list is created empty in
 * the constructor and has no setter, so callers add to the list returned by getReductions. Object
 * fields stay null and ids stay 0 until their setters are called.
 */
package at.dratatia.android.model;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Reservation {
    private long reservationId;
    private long filmId;
    private String movieName;
    /**
     * Kept as text; this class does no numeric parsing of the price.
     */
    private String price;
    private Calendar startTime;
    /**
     * Seats and rows are each held as a single string, exactly as they are set, with no splitting
     * or validation here.
     */
    private String seats;
    private String rows;
    private String plan;
    private int seatCount;
    private long programId;
    private String technology;
    /**
     * Never null after construction.
     */
    private List<Reduction> reductions;
    private long cinemaId;
    private long vipId;
    private String onlineTicketId;

    public Reservation() {
        this.reductions = new ArrayList<>();
    }

    public long getReservationId() {
        return reservationId;
    }

    public void setReservationId(long reservationId) {
        this.reservationId = reservationId;
    }

    public void setFilmId(long filmId) {
        this.filmId = filmId;
    }

    public String getMovieName() {
        return movieName;
    }

    public void setMovieName(String movieName) {
        this.movieName = movieName;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public Calendar getStartTime() {
        return startTime;
    }

    public void setStartTime(Calendar startTime) {
        this.startTime = startTime;
    }

    public String getSeats() {
        return seats;
    }

    public void setSeats(String seats) {
        this.seats = seats;
    }

    public String getRows() {
        return rows;
    }

    public void setRows(String rows) {
        this.rows = rows;
    }

    public String getPlan() {
        return plan;
    }

    public void setPlan(String plan) {
        this.plan = plan;
    }

    public void setSeatCount(int seatCount) {
        this.seatCount = seatCount;
    }

    public long getProgramId() {
        return programId;
    }

    public void setProgramId(long programId) {
        this.programId = programId;
    }

    public String getTechnology() {
        return technology;
    }

    public void setTechnology(String technology) {
        this.technology = technology;
    }

    public List<Reduction> getReductions() {
        return reductions;
    }

    public long getCinemaId() {
        return cinemaId;
    }

    public void setCinemaId(long cinemaId) {
        this.cinemaId = cinemaId;
    }

    public long getVipId() {
        return vipId;
    }

    public void setVipId(long vipId) {
        this.vipId = vipId;
    }

    public String getOnlineTicketId() {
        return onlineTicketId;
    }

    public void setOnlineTicketId(String onlineTicketId) {
        this.onlineTicketId = onlineTicketId;
    }
}
