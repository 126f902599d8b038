/*
 * Holds one quality level with a kbps figure and a loss value; loss is a boxed Double that stays
 * null until set, while the two ints default to 0.
 */
package com.evnomex.videoconsulta.utils.model;

public class Quality {
    private int kbps;
    private Double loss;
    private int quality;

    public int getKbps() {
        return kbps;
    }

    public void setKbps(int kbps) {
        this.kbps = kbps;
    }

    public Double getLoss() {
        return loss;
    }

    public void setLoss(Double loss) {
        this.loss = loss;
    }

    public int getQuality() {
        return quality;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }
}
