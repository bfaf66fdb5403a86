/*
 * Mutable data holder for one program entry. It holds ids for the center, main entry, program,
 * event and technology, plus the technology name, a dBox flag, a single Calendar holding both date
 * and time, a plan string and the original version type. It does not override equals or hashCode,
 * so collections such as Filter's set of possible programs compare Program objects by identity.
 * Object fields stay null and numeric fields stay 0 until their setters are called.
 */
package at.dratatia.android.model;

import java.util.Calendar;

public class Program {
    private long centerId;
    private long mainId;
    private long programId;
    private String technology;
    private long eventId;
    private long technologyId;
    private boolean dBox;
    private Calendar dateTime;
    private String plan;
    private String originalVersionType;

    public long getCenterId() {
        return centerId;
    }

    public void setCenterId(long centerId) {
        this.centerId = centerId;
    }

    public long getMainId() {
        return mainId;
    }

    public void setMainId(long mainId) {
        this.mainId = mainId;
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

    public long getEventId() {
        return eventId;
    }

    public boolean isdBox() {
        return dBox;
    }

    public long getTechnologyId() {
        return technologyId;
    }

    public void setTechnologyId(long technologyId) {
        this.technologyId = technologyId;
    }

    public void setdBox(boolean dBox) {
        this.dBox = dBox;
    }

    public Calendar getDateTime() {
        return dateTime;
    }

    public void setDateTime(Calendar dateTime) {
        this.dateTime = dateTime;
    }

    public String getPlan() {
        return plan;
    }

    public void setPlan(String plan) {
        this.plan = plan;
    }

    public String getOriginalVersionType() {
        return originalVersionType;
    }

    public void setOriginalVersionType(String originalVersionType) {
        this.originalVersionType = originalVersionType;
    }
}
