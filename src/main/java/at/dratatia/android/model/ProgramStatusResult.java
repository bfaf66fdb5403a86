/*
 * Wraps a map from Long keys to status strings; the map starts empty and its getter returns it
 * live.
 */
package at.dratatia.android.model;

import java.util.HashMap;

public class ProgramStatusResult {
    private HashMap<Long, String> status;

    public ProgramStatusResult() {
        this.status = new HashMap<>();
    }


    public HashMap<Long, String> getStatus() {
        return status;
    }
}
