/*
 * Holds separate video and audio Quality lists that start empty. Getters return the stored list
 * itself, and setters keep the passed reference, so a null list stays null.
 */
package com.evnomex.videoconsulta.utils.model;

import java.util.ArrayList;
import java.util.List;

public class NetworkQualityValues {
    private List<Quality> video = new ArrayList<>();
    private List<Quality> audio = new ArrayList<>();

    public List<Quality> getVideo() {
        return video;
    }

    public void setVideo(List<Quality> video) {
        this.video = video;
    }

    public List<Quality> getAudio() {
        return audio;
    }

    public void setAudio(List<Quality> audio) {
        this.audio = audio;
    }
}
