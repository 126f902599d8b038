package com.evnomex.videoconsulta.utils.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Both lists start empty, so getters return non-null until a setter replaces a list.
 */
public class NetworkQualityValues {
    private List<QualityData> video = new ArrayList<>();
    private List<QualityData> audio = new ArrayList<>();

    public List<QualityData> getVideo() {
        return video;
    }

    public void setVideo(List<QualityData> video) {
        this.video = video;
    }

    public List<QualityData> getAudio() {
        return audio;
    }

    public void setAudio(List<QualityData> audio) {
        this.audio = audio;
    }
}
