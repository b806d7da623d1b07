/*
 * Holds a ready flag and an integer level; the no-argument constructor leaves ready false and
 * level 0.
 */
package com.example.earpick.event;

public class CameraState {
    private boolean ready = false;
    private int level;

    public CameraState() {
    }

    public int getLevel() {
        return level;
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public CameraState(boolean ready, int level) {
        this.ready = ready;
        this.level = level;
    }
}
